/**
 * Runs a family of timed aiming mini-games chosen by g_gameType. Stations are laid out on screen,
 * and a rotating aim angle sweeps while the key is up; pressing moves the cursor along that angle,
 * and landing on a station scores through onHit, calcScore and getRating. Every piece of state is
 * a static field shared with AppTHQpeve, so create must lay out the stations and reset counters
 * before game (input, once per frame) and update (timer, hits, end) run. Type 0 adds a bonus-press
 * counter, a three-hit pattern bonus and a repeatable bonus round. A separate grid A* search,
 * findPath, packs each node into one long and keeps the nodes in two fixed lists of 70.
 */
public abstract class MiniGame {
    /**
     * In handleInput the moving speed is multiplied by this and shifted right by 12, so each frame
     * keeps only this fraction of the speed.
     */
    public static final int AIR_FRICTION = AppTHQpeve.fixedRatio(85, 100);
    /**
     * This value matches no case in the type switches: getMode gives -1, getEndDelay gives 0, and
     * Initiallize falls to its default branch until a real type is set.
     */
    public static int g_gameType = -1000;
    public static int g_leftTimes;
    /**
     * Holds two digits. leftTimes(int) and initgamedata fill it with seconds % 60, and leftTimes()
     * supplies the minutes prefix.
     */
    public static char g_leftTimes_str_cache[] = { '6', '0' };
    public static int g_gamescore;
    /**
     * Filled by setScore through formatNumber, which returns the position that is kept in
     * g_gamescore_cache_pos.
     */
    public static char g_gamescore_str_cache[] = { '0', '0', '0' };
    public static int g_gamescore_cache_pos;
    public static int g_cur_x;
    public static int g_cur_y;
    /**
     * Angle in the same 0..511 circle as g_CurRotate. It is copied from g_CurRotate on each
     * shooting frame and drives moveCursor while g_moveSpeed is nonzero.
     */
    public static int g_moveAngle;
    /**
     * Grows by fixedRatio(3, 5) on each frame a shot is allowed, is capped at 12288, decays
     * through AIR_FRICTION, and is zeroed by resetSpeed on every hit.
     */
    public static int g_moveSpeed;
    /**
     * Index of the station hit since the last shot. It is -1 after a shot, at start, or after a
     * bonus-station hit, and placeCursor treats -1 as a request for a random position.
     */
    public static int g_lastHitStation;
    /**
     * Game time of the first hit after a shot, or -1. The type 2 shot cooldown and the type -5
     * timed rating both measure from it.
     */
    public static int g_startTurnTime;
    public static int g_stationHeight;
    public static int g_CurRotate;
    /**
     * Added to g_CurRotate on each frame the key is up. Its sign flips on the release that follows
     * a press, and its magnitude also drains g_idleBudget.
     */
    public static int g_sweepStep;
    public static int g_stationCount;
    /**
     * Outer hit radius in fixed units. getInnerRadius halves it for perfect hits, station spacing
     * uses twice it, and each bonus round shrinks it by 4096.
     */
    public static int g_targetRadius;
    /**
     * When set, checkHits tests only station g_hitCount, so targets must be hit in index order.
     */
    public static boolean g_ring4;
    /**
     * Corner lists of the playable quad that IsReachBounds tests edge by edge. Station and cursor
     * placement read index 0's y as the top and index 2's y as the bottom.
     */
    public static int g_boundsX[] = new int[4];
    public static int g_boundsY[] = new int[4];
    public static boolean g_starsForTime;
    public static boolean g_timeBonus;
    public static boolean g_shortSpace;
    public static int g_hitCount;
    /**
     * Room for at most 10 stations. Placement treats an x of 0 as a free slot, so CleanStations
     * must run before stations are re-laid.
     */
    public static int g_stationX[] = new int[10];
    public static int g_stationY[] = new int[10];
    public static boolean g_isVisitedPoint[] = new boolean[10];
    public static int g_lastHitScore;
    public static int g_lastHitTime;
    public static int g_rateTime;
    public static int g_gainedX;
    public static int g_gainedY;
    public static String g_hitRatingText;
    public static String g_ratestr;
    public static String g_resultStr;
    public static boolean g_wasPressed;
    /**
     * Frames of key-up sweeping allowed before g_outTime is set. It is refilled to 768 by
     * initgamedata and by every hit.
     */
    public static int g_idleBudget;
    public static boolean g_outTime;
    /**
     * Presses since the last hit. calcScore lowers the score as this grows, and onHit resets it to
     * 0.
     */
    public static int g_pressesSinceHit;
    public static int g_pressTotal;
    public static int g_maxScore;
    public static int g_endTime;
    public static boolean g_displayVictoryWindow;
    public static boolean g_finished;
    public static int g_bonus;
    public static char g_bonus_str_cache[] = { '0', '0', '0' };
    public static int g_bonus_str_cache_pos;
    public static int g_bonusStationX;
    public static int g_bonusStationY;
    public static int g_modeCount;
    /**
     * The modes of the last three type 0 hits. g_modeCount indexes it, with -1 meaning no hit has
     * been recorded yet.
     */
    public static byte g_lastHitModes[] = new byte[3];
    /**
     * Random mode 0..2 per station in type 0, drawn when the station is placed unless placement
     * was asked to keep modes.
     */
    public static byte g_successmode[] = new byte[10];
    /**
     * Cleared each frame and set only on the second and later frames of a held key. canShoot uses
     * it to let a held key keep shooting in type 0.
     */
    public static boolean g_keyHeld;
    public static String g_bonus_str;
    public static String g_stationstr;
    public static String g_infoStr;
    public static int g_spare;
    public static int difficulty;
    /**
     * A* node lists, allocated on first use with 70 slots each and reused by every findPath call.
     * openNum and closeNum count the live entries.
     */
    private static long openList[];
    private static long closeList[];
    private static int openNum;
    private static int closeNum;

    /**
     * Returns the bit index of the n-th set bit, counting from 0. For 0b10110 with n = 1 that
     * gives 2. If there are too few set bits it gives the highest set bit, and -1 for zero.
     */
    public static final int nthSetBit(int bits, int n) {
        int found = -1;
        // The loop stops right after the (n+1)-th set bit, because that hit drives n below zero.
        for (int bit = 0; bit < 32 && n >= 0; bit++)
            if ((bits & 1 << bit) != 0) {
                found = bit;
                n--;
            }

        return found;
    }

    /**
     * Maps each game type to a distinct power of two, except -6 and -3, which share 4096. Unknown
     * types give -1.
     */
    public static final int getMode() {
        switch (g_gameType) {
        case -6:
            return 4096;

        case -5:
            return 16384;

        case -4:
            return 8192;

        case -3:
            return 4096;

        case -2:
            return 2048;

        case -1:
            return 1024;

        case 0:
            return 32;

        case 1:
            return 64;

        case 2:
            return 128;

        case 3:
            return 256;

        case 4:
            return 512;
        }
        return -1;
    }

    /**
     * Order matters. Initiallize picks the images and counts, initgamedata derives the sizes from
     * them, init places the stations, and placeCursor then places the cursor away from those
     * stations.
     */
    public static final void create() {
        // Performs a full app init when one is pending. Otherwise it reloads game data, except in
        // golden golf mode.
        if (AppTHQpeve.needsFullInit)
            AppTHQpeve.create();
        else
        if (!AppTHQpeve.g_goldenGolf)
            AppTHQpeve.InitGameData();
        Initiallize();
        initgamedata();
        init(false);
        clearVisited();
        // Paints the newly placed stations into the screen buffer before the cursor is positioned.
        AppTHQpeve.redraw(AppTHQpeve.screenBuffer.getGraphics());
        placeCursor();
    }

    public static final void game() {
        handleInput();
    }

    /**
     * Type -5 may shoot freely until the end is stamped. Type 0 needs bonus presses left or a held
     * key within the time limit; the press that spends the last bonus point cannot shoot on its
     * first frame, but it can on later held frames. Other types stop when time is up or every
     * station is hit, and a station count of 0 never blocks. Type 2 waits 3900 ms after the turn
     * began, and ring types allow no shot after their first hit.
     */
    public static final boolean canShoot() {
        if (g_gameType == -5 && g_endTime == 0)
            return true;
        int now = AppTHQpeve.getGameTime();
        boolean shotsLeft = true;
        boolean cooldownOver = true;
        boolean ringAllows = true;
        if (g_gameType == 0) {
            if (g_bonus <= 0 && !g_keyHeld || now >= getTimeLimit())
                shotsLeft = false;
        } else
        if (now >= getTimeLimit() || g_hitCount >= g_stationCount && g_stationCount != 0)
            shotsLeft = false;
        if (g_gameType == 2 && g_startTurnTime > 0 && now - g_startTurnTime <= 3900)
            cooldownOver = false;
        if (isring() && g_hitCount >= 1)
            ringAllows = false;
        return shotsLeft && cooldownOver && ringAllows;
    }

    public static final void update() {
        // The countdown and hit checks run only while no end is stamped and time remains. checkEnd
        // runs on every frame so it can stamp the end.
        int now = AppTHQpeve.getGameTime();
        if (g_endTime == 0 && now < getTimeLimit()) {
            leftTimes(now);
            checkHits();
        }
        checkEnd();
        // After the end stamp, the victory window opens at half of 1200 + getEndDelay() ms and the
        // game closes at the full time. For type 0 that is 1850 ms and 3700 ms.
        int closeDelay = 0x4b0 + getEndDelay();
        // g_endTime holds the game time at which the game ended, and zero means it is still
        // running.
        if (g_endTime != 0) {
            if (now - g_endTime > closeDelay) {
                g_finished = true;
                AppTHQpeve.endMiniGame();
                return;
            }
            if (now - g_endTime > closeDelay >> 1 && !g_displayVictoryWindow) {
                g_displayVictoryWindow = true;
                // Only types other than 0 play the win effect and sound, and only when
                // AppTHQpeve.g_won is set.
                if (g_gameType != 0)
                    if (AppTHQpeve.g_won) {
                        AppTHQpeve.playEffect(10);
                        AppTHQpeve.playSoundEffect(9, 100, 0);
                    }
            }
        }
    }

    public static final int getTimeLimit() {
        // 60 s normally and 180 s (0x2bf20 ms) in golden golf mode.
        return !AppTHQpeve.g_goldenGolf ? 60000 : 0x2bf20;
    }

    /**
     * Gives the minutes part as a fixed string for 0 to 3 minutes, so the 180 s limit shows "03:".
     * Values of 4 minutes or more also fall back to "00:".
     */
    public static final String leftTimes() {
        switch (g_leftTimes / 60) {
        case 0:
            return "00:";

        case 1:
            return "01:";

        case 2:
            return "02:";

        case 3:
            return "03:";
        }
        return "00:";
    }

    /**
     * Freezes the countdown once type 0 runs out of bonus presses or another type has hit every
     * station. Example: at now = 12345 with a 60000 limit, secondsLeft is 47, and the digits are
     * reformatted only when that value changes.
     */
    private static final void leftTimes(int now) {
        if (g_gameType == 0) {
            if (g_bonus == 0)
                return;
        } else
        if (g_hitCount >= g_stationCount)
            return;
        int secondsLeft = (getTimeLimit() - now) / 1000;
        if (secondsLeft != g_leftTimes) {
            AppTHQpeve.formatNumber(g_leftTimes_str_cache, secondsLeft % 60);
            g_leftTimes = secondsLeft;
        }
    }

    public static final void setScore(int score) {
        // Skips the reformatting when the score is unchanged. This is what keeps the cached digits
        // in step with g_gamescore.
        if (score != g_gamescore) {
            g_gamescore_cache_pos = AppTHQpeve.formatNumber(g_gamescore_str_cache, score);
            g_gamescore = score;
        }
    }

    public static final boolean isOverEffect() {
        // The == compares object identity, so this matches only when g_resultStr holds the same
        // object getString(204) returned in checkEnd.
        if (AppTHQpeve.g_won || g_resultStr == AppTHQpeve.getString(204))
            return true;
        else
            return false;
    }

    public static final void setBonus(int bonus) {
        if (bonus != g_bonus) {
            g_bonus_str_cache_pos = AppTHQpeve.formatNumber(g_bonus_str_cache, bonus);
            g_bonus = bonus;
        }
    }

    public static final boolean isball() {
        if (g_gameType == 1 || g_gameType == 2 || g_gameType == 4)
            return true;
        else
            return false;
    }

    public static final boolean isring() {
        if (g_gameType == 3 || g_gameType == -1)
            return true;
        else
            return false;
    }

    /**
     * Reads the level of the career course or of the current course. Types -2 and -4 collapse it:
     * levels below 3 become 0, and all others become 2.
     */
    private static final int getLevel() {
        byte course = AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerCourse : AppTHQpeve.g_currentCourse;
        byte level = AppTHQpeve.g_courseLevel[course];
        if (g_gameType == -2 || g_gameType == -4)
            if (level < 3)
                level = 0;
            else
                level = 2;
        return level;
    }

    /**
     * Sets, per type, the station count, placement and scoring flags, and the images used. The
     * station count often grows with getLevel, for example 6 + level for type -2. The station
     * height must be derived last because it depends on the image chosen here.
     */
    private static final void Initiallize() {
        resetBonusStation();
        AppTHQpeve.g_showBonus = false;
        switch (g_gameType) {
        case -5:
            g_stationCount = 2 + getLevel();
            g_ring4 = false;
            g_starsForTime = true;
            g_timeBonus = false;
            g_shortSpace = false;
            AppTHQpeve.g_stationImage = 0x79;
            AppTHQpeve.g_stationImage2 = 0x7a;
            AppTHQpeve.g_stationFrames = 1;
            AppTHQpeve.g_animateStation = false;
            AppTHQpeve.g_targetImage = 106;
            break;

        case -4:
            g_stationCount = 4 + getLevel();
            g_ring4 = true;
            g_starsForTime = true;
            g_timeBonus = true;
            g_shortSpace = false;
            AppTHQpeve.g_stationImage = 117;
            AppTHQpeve.g_stationImage2 = 118;
            AppTHQpeve.g_stationFrames = 1;
            AppTHQpeve.g_animateStation = false;
            AppTHQpeve.g_targetImage = 120;
            break;

        case -3:
            g_stationCount = 2 + getLevel();
            g_ring4 = false;
            g_starsForTime = true;
            g_timeBonus = false;
            g_shortSpace = false;
            AppTHQpeve.g_stationImage = 115;
            AppTHQpeve.g_stationImage2 = 116;
            AppTHQpeve.g_stationFrames = 1;
            AppTHQpeve.g_animateStation = true;
            AppTHQpeve.g_targetImage = getTargetImageId();
            break;

        case -2:
            g_stationCount = 6 + getLevel();
            g_ring4 = true;
            g_starsForTime = true;
            g_timeBonus = true;
            g_shortSpace = false;
            AppTHQpeve.g_stationImage = 112;
            AppTHQpeve.g_stationImage2 = 113;
            AppTHQpeve.g_stationFrames = 1;
            AppTHQpeve.g_animateStation = false;
            AppTHQpeve.g_targetImage = 106;
            break;

        case -1:
            g_stationCount = 2;
            g_ring4 = true;
            g_starsForTime = false;
            g_timeBonus = false;
            g_shortSpace = true;
            AppTHQpeve.g_stationImage = 111;
            AppTHQpeve.g_stationImage2 = 0;
            AppTHQpeve.g_stationFrames = 0;
            AppTHQpeve.g_animateStation = false;
            AppTHQpeve.g_targetImage = 106;
            break;

        case 0:
            g_stationCount = 5;
            g_ring4 = false;
            g_starsForTime = true;
            g_timeBonus = false;
            g_shortSpace = false;
            AppTHQpeve.g_showBonus = true;
            AppTHQpeve.g_stationImage = 22;
            AppTHQpeve.g_stationImage2 = 93;
            AppTHQpeve.g_stationFrames = 1;
            AppTHQpeve.g_animateStation = false;
            AppTHQpeve.g_targetImage = 94;
            // Type 0 starts with 10 bonus presses, and each new press spends one in handleInput.
            setBonus(10);
            g_modeCount = -1;
            resetBonusStation();
            AppTHQpeve.initBonusRound();
            break;

        case 1:
            g_stationCount = 2 + getLevel();
            g_ring4 = false;
            g_starsForTime = true;
            g_timeBonus = true;
            g_shortSpace = false;
            AppTHQpeve.g_stationImage = 97;
            AppTHQpeve.g_stationImage2 = getStationImage2Id();
            AppTHQpeve.g_stationFrames = 2;
            AppTHQpeve.g_animateStation = true;
            AppTHQpeve.g_targetImage = getTargetImageId();
            break;

        case 2:
            g_ring4 = false;
            g_starsForTime = false;
            g_timeBonus = false;
            g_shortSpace = true;
            AppTHQpeve.g_stationImage = 101;
            AppTHQpeve.g_stationImage2 = 102;
            AppTHQpeve.g_stationFrames = 1;
            AppTHQpeve.g_animateStation = true;
            AppTHQpeve.g_targetImage = getTargetImageId();
            g_stationCount = 2;
            break;

        case 3:
            g_stationCount = 2;
            g_ring4 = true;
            g_starsForTime = false;
            g_timeBonus = false;
            g_shortSpace = true;
            AppTHQpeve.g_stationImage = 105;
            AppTHQpeve.g_stationImage2 = 0;
            AppTHQpeve.g_stationFrames = 0;
            AppTHQpeve.g_animateStation = false;
            AppTHQpeve.g_targetImage = 106;
            break;

        case 4:
            g_stationCount = 2;
            g_ring4 = true;
            g_starsForTime = false;
            g_timeBonus = false;
            g_shortSpace = false;
            AppTHQpeve.g_stationImage = 107;
            AppTHQpeve.g_stationImage2 = 0;
            AppTHQpeve.g_stationFrames = 0;
            AppTHQpeve.g_animateStation = false;
            AppTHQpeve.g_targetImage = getTargetImageId();
            g_spare = 0;
            break;

        default:
            (new StringBuffer()).append("Unimplemented mini game: ").append(g_gameType).toString();
            break;
        }
        g_stationHeight = AppTHQpeve.toFixed(AppTHQpeve.getImageHeight(AppTHQpeve.g_stationImage));
        AppTHQpeve.invalidate();
    }

    public static void resetBonusStation() {
        // The bonus station sits at pixel (80, 127), kept in fixed form like the other positions.
        g_bonusStationX = AppTHQpeve.toFixed(80);
        g_bonusStationY = AppTHQpeve.toFixed(127);
    }

    /**
     * Zeroes every slot so that placeStationsInColumns treats all of them as free and places them
     * afresh.
     */
    public static void CleanStations() {
        for (int i = 0; i < 10; i++) {
            g_stationX[i] = 0;
            g_stationY[i] = 0;
        }

    }

    /**
     * Resets timer, score, turn and rating state for a new game. Example: g_maxScore =
     * g_stationCount × (5 + 2), so 5 stations allow 35.
     */
    private static final void initgamedata() {
        int seconds = getTimeLimit() / 1000;
        AppTHQpeve.formatNumber(g_leftTimes_str_cache, seconds % 60);
        g_leftTimes = seconds;
        g_lastHitStation = -1;
        g_startTurnTime = -1;
        // Golden golf always takes its rotate and target size settings from course 0.
        byte course = AppTHQpeve.g_goldenGolf ? (byte) 0 : AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerCourse : AppTHQpeve.g_currentCourse;
        g_sweepStep = getRotateStep(course);
        g_targetRadius = getMinSpace(course);
        g_idleBudget = 768;
        g_outTime = false;
        g_CurRotate = 0;
        g_hitCount = 0;
        g_pressesSinceHit = 0;
        g_pressTotal = 0;
        g_lastHitScore = 0;
        g_lastHitTime = -1;
        g_rateTime = -1;
        g_hitRatingText = null;
        g_ratestr = null;
        g_resultStr = null;
        g_stationstr = null;
        g_infoStr = null;
        setScore(0);
        g_endTime = 0;
        g_displayVictoryWindow = false;
        g_finished = false;
        g_maxScore = g_stationCount * (getBaseScore() + 2);
        // The margin is 70% of the station image height, and placeCursor keeps the cursor x that
        // far from each side.
        AppTHQpeve.g_margin = AppTHQpeve.getImageHeight(AppTHQpeve.g_stationImage) * 7 / 10;
    }

    private static final int getRotateStep(int course) {
        // Level 1 gives a sweep of 12 per frame, and each further level adds 3, so level 3 gives
        // 18.
        return 12 + (AppTHQpeve.g_rotateSpeedLevel[course] - 1) * 3;
    }

    private static final int getMinSpace(int course) {
        // Level 1 gives 57344, and each further level removes 4096, so level 3 gives 49152. The
        // bonus round shrinks it by the same step.
        return 57344 - (AppTHQpeve.g_targetSizeLevel[course] - 1) * 4096;
    }

    public static final void init(boolean keepModes) {
        // Ring types place one station and copy it into every index, so each ring shares one
        // point. Type 4 uses two fixed stations and a random star gap of 31 plus random(15),
        // negated when random(2) gives 0.
        if (g_ring4) {
            if (isring()) {
                placeStationsInColumns(1, keepModes);
                int firstX = g_stationX[0];
                int firstY = g_stationY[0];
                for (int l = 1; l < g_stationCount; l++) {
                    g_stationX[l] = firstX;
                    g_stationY[l] = firstY;
                }

                return;
            }
            if (g_gameType == 4) {
                AppTHQpeve.g_starGap = 31 + AppTHQpeve.random(15);
                AppTHQpeve.g_starGap = AppTHQpeve.random(2) < 1 ? -AppTHQpeve.g_starGap : AppTHQpeve.g_starGap;
                g_stationX[0] = AppTHQpeve.toFixed(120);
                g_stationY[0] = AppTHQpeve.toFixed(128);
                g_stationX[1] = AppTHQpeve.toFixed(26);
                g_stationY[1] = AppTHQpeve.toFixed(213);
                return;
            }
            int oddRowY = 0;
            byte columnShift;
            byte rowShift;
            if (g_gameType == -4) {
                columnShift = 2;
                rowShift = 2;
            } else {
                columnShift = 0;
                rowShift = 0;
            }
            oddRowY = 160;
            byte stepY = 11;
            oddRowY -= stepY * rowShift;
            for (int station = 0; station < g_stationCount; station++) {
                // Stations step 22 px right, with even indices in a row starting at y = 248 and
                // odd ones starting at oddRowY, both rising 11 px per index. For type -2, stations
                // 0 and 1 land at (32, 248) and (54, 149). Type -4 shifts two columns right and
                // its odd row 22 px up, so station 1 is at (98, 127).
                int x = 120 + (station - 4 + columnShift) * 22;
                x = AppTHQpeve.toFixed(x);
                int l = AppTHQpeve.toFixed((station % 2 != 0 ? oddRowY : 248) - station * stepY - (station / 2) * 0);
                g_stationX[station] = x;
                g_stationY[station] = l;
            }

            return;
        }
        // Type 2 has two fixed stations, at pixels (80, 192) and (168, 148).
        if (g_gameType == 2) {
            int x0 = AppTHQpeve.toFixed(80);
            int x1 = AppTHQpeve.toFixed(168);
            int y0 = AppTHQpeve.toFixed(192);
            int y1 = AppTHQpeve.toFixed(148);
            g_stationX[0] = x0;
            g_stationY[0] = y0;
            g_stationX[1] = x1;
            g_stationY[1] = y1;
            return;
        } else {
            placeStationsInColumns(g_stationCount, keepModes);
            return;
        }
    }

    /**
     * Places stations by rejection sampling: each gets a random x inside its column and a random
     * y, and is retried until it passes canPlaceStation. Slots whose x is already nonzero are kept
     * as they are. Type 0 puts station 1 into column 4.
     */
    private static void placeStationsInColumns(int count, boolean keepModes) {
        int station = 0;
        for (int tries = 0; station < count;) {
            int column;
            if (g_gameType == 0 && station == 1)
                column = 4;
            else
                column = station;
            if (g_stationX[station] != 0) {
                station++;
                tries = 0;
                continue;
            }
            int spacing = AppTHQpeve.fromFixed(g_targetRadius * 2);
            // Column width: with spacing = 28 and count = 5 it is (240 - 28) / 5 = 42. The x is
            // then 14 + column × 42 plus a random jitter of up to 42.
            int columnWidth = (240 - (spacing + (count != 1 ? 0 : spacing))) / count;
            int startX = count != 1 ? spacing >> 1 : spacing;
            int x = AppTHQpeve.toFixed(startX + column * columnWidth + (columnWidth >= spacing ? AppTHQpeve.random(columnWidth) : columnWidth >> 1));
            // Type 0 leaves only half the station height as headroom when the vertical band is
            // computed.
            int stationHeight = g_gameType != 0 ? g_stationHeight : g_stationHeight >> 1;
            int bottom = AppTHQpeve.toFixed(320);
            bottom = AppTHQpeve.min(bottom, g_boundsY[2]);
            int top = g_boundsY[0];
            int band = bottom - top - stationHeight;
            // Even indices land in the last quarter of the band below the top, and odd ones in the
            // first three quarters, so neighbouring stations alternate between low and high.
            int y = top + (station % 2 == 0 ? band * 3 / 4 + AppTHQpeve.random(band >> 2) : AppTHQpeve.random(band * 3 / 4));
            // Passes the current index as the count, so a new station is tested only against the
            // stations already placed before it.
            if (!canPlaceStation(station, x, y, tries)) {
                // after too many failed attempts, drop a station and retry
                if (tries >= 200 && g_stationCount > 3) {
                    g_stationCount--;
                    count--;
                    tries = 0;
                    continue;
                }
                tries++;
                continue;
            }
            g_stationX[station] = x;
            g_stationY[station] = y;
            if (g_gameType == 0 && !keepModes)
                g_successmode[station] = (byte)AppTHQpeve.random(3);
            station++;
            tries = 0;
        }

    }

    /**
     * With no station hit since the last shot, the cursor gets a random x inside the margins and a
     * y up to one station height above the bottom, drawn until canPlaceCursor accepts it.
     * Otherwise it snaps onto the station just hit. In both cases motion is cleared.
     */
    public static final void placeCursor() {
        if (g_lastHitStation == -1) {
            int tries = 0;
            do {
                int x = AppTHQpeve.toFixed(AppTHQpeve.g_margin + AppTHQpeve.random(240 - AppTHQpeve.g_margin * 2));
                int y = AppTHQpeve.toFixed(320);
                y = AppTHQpeve.min(y, g_boundsY[2]);
                y -= AppTHQpeve.random(g_stationHeight);
                if (!canPlaceCursor(g_stationCount, x, y, tries)) {
                    tries++;
                    continue;
                }
                g_cur_x = x;
                g_cur_y = y;
                break;
            } while (true);
        } else {
            g_cur_x = g_stationX[g_lastHitStation];
            g_cur_y = g_stationY[g_lastHitStation];
        }
        g_moveAngle = 0;
        g_moveSpeed = 0;
    }

    /**
     * Rejects a point outside the bounds, or one inside the hit ellipse of any station. After 50
     * tries only the bounds test remains, so the loop in placeCursor can end even when the
     * stations crowd the area.
     */
    private static final boolean canPlaceCursor(int count, int x, int y, int tries) {
        if (!IsReachBounds(x, y))
            return false;
        if (tries < 50) {
            for (int i = 0; i < count; i++) {
                int pixelX = AppTHQpeve.fromFixed(x);
                int pixelY = AppTHQpeve.fromFixed(y);
                int stationX = AppTHQpeve.fromFixed(g_stationX[i]);
                int stationY = AppTHQpeve.fromFixed(g_stationY[i]);
                if (inEllipse(pixelX, pixelY, stationX, stationY, AppTHQpeve.fromFixed(g_targetRadius)))
                    return false;
            }

        }
        return true;
    }

    /**
     * Stations must be at least twice g_targetRadius apart until 50 tries have failed, after which
     * only the bounds apply.
     */
    private static final boolean canPlaceStation(int count, int x, int y, int tries) {
        if (!IsReachBounds(x, y))
            return false;
        if (tries < 50) {
            for (int i = 0; i < count; i++)
                if (AppTHQpeve.circlesOverlap(x, y, g_stationX[i], g_stationY[i], g_targetRadius * 2))
                    return false;

        }
        return true;
    }

    /**
     * The point must lie inside all four edges of the quad formed by g_boundsX and g_boundsY, taken
     * corner by corner. It must also fit 0..240 × (station height or half height)..320 in pixels.
     */
    private static final boolean IsReachBounds(int x, int y) {
        for (int corner = 0; corner < 4; corner++)
            if (!AppTHQpeve.isInsideEdge(g_boundsX[corner], g_boundsY[corner], g_boundsX[(corner + 1) % 4], g_boundsY[(corner + 1) % 4], x, y))
                return false;

        int minY;
        if (!isball() && g_gameType != -2 && g_gameType != -5)
            minY = AppTHQpeve.getImageHeight(AppTHQpeve.g_stationImage);
        else
            minY = AppTHQpeve.getImageHeight(AppTHQpeve.g_stationImage) / 2;
        int pixelX = AppTHQpeve.fromFixed(x);
        int pixelY = AppTHQpeve.fromFixed(y);
        if (pixelX < 0 || pixelX > 240 || pixelY < minY || pixelY > 320)
            return false;
        else
            return true;
    }

    private static final void clearVisited() {
        for (int i = 0; i < 10; i++)
            g_isVisitedPoint[i] = false;

    }

    public static final void resetSpeed() {
        g_moveSpeed = 0;
    }

    /**
     * The x step uses the angle shifted by 128, a quarter of the 512-step circle that g_CurRotate
     * wraps in, and the y step is negated. When the full move leaves the bounds it tries x alone,
     * then y alone, so the cursor slides along an edge instead of stopping.
     */
    private static final void moveCursor(int angle, int speed) {
        int dx = AppTHQpeve.sinMul(angle + 128, speed);
        int dy = -AppTHQpeve.sinMul(angle, speed);
        int newX = g_cur_x + dx;
        int newY = g_cur_y + dy;
        AppTHQpeve.g_moveDirection = AppTHQpeve.getDirection(dx, dy);
        if (IsReachBounds(newX, newY)) {
            g_cur_x = newX;
            g_cur_y = newY;
        } else
        if (IsReachBounds(newX, g_cur_y))
            g_cur_x = newX;
        else
        if (IsReachBounds(g_cur_x, newY))
            g_cur_y = newY;
        // x is also clamped to 0..240 px, or to 0..225 px for types -4, -3, -6 and ring types.
        g_cur_x = AppTHQpeve.clamp(g_cur_x, 0, AppTHQpeve.toFixed(240 - (g_gameType != -4 && g_gameType != -3 && g_gameType != -6 && !isring() ? 0 : 15)));
    }

    /**
     * Runs once per frame. It first lets any motion coast with friction, then handles a pressed
     * key (counting presses, timed rating, shooting) or a released key (sweep, idle budget, late
     * rating).
     */
    private static final void handleInput() {
        g_keyHeld = false;
        if (g_gameType != 0 && g_moveSpeed != 0) {
            moveCursor(g_moveAngle, g_moveSpeed);
            // The product is taken in long before the shift, and truncation drives small speeds to
            // exactly 0, which then stops the coasting.
            g_moveSpeed = (int) ((long) g_moveSpeed * AIR_FRICTION >> 12);
        }
        if (isPressed()) {
            // Only the first frame of a press counts toward the press totals and spends a bonus
            // press.
            if (!g_wasPressed) {
                g_wasPressed = true;
                g_pressesSinceHit++;
                g_pressTotal++;
                if (g_gameType == 0) {
                    if (g_bonus > 0)
                        setBonus(g_bonus - 1);
                    else
                        g_wasPressed = false;
                }
            } else {
                g_keyHeld = true;
            }
            // Timed rating for type -5 uses elapsed ms × 14 since the turn began. Below the inner
            // radius it is rated too early (201), up to g_targetRadius it scores +3 (202), and after
            // that the last hit's score is taken back once, guarded by g_rateTime.
            if (g_gameType == -5 && g_lastHitStation != -1) {
                int now = AppTHQpeve.getGameTime();
                int radius = (now - g_startTurnTime) * 14;
                if (radius < getInnerRadius()) {
                    g_ratestr = AppTHQpeve.getString(201);
                    g_rateTime = now;
                } else
                if (radius <= g_targetRadius) {
                    setScore(g_gamescore + 3);
                    g_ratestr = AppTHQpeve.getString(202);
                    g_rateTime = now;
                } else
                if (g_rateTime == -1) {
                    setScore(g_gamescore - g_lastHitScore);
                    g_ratestr = AppTHQpeve.getString(200);
                    g_rateTime = now;
                }
            }
            // canShoot() answers whether a shot may be taken now. Type 0 moves the
            // cursor at once, while other types add to a speed that is capped at 12288.
            if (canShoot()) {
                g_lastHitStation = -1;
                g_startTurnTime = -1;
                if (g_gameType != 0) {
                    g_moveAngle = g_CurRotate;
                    // This runs on every pressed frame that canShoot allows, not just the first,
                    // so holding the key keeps adding speed up to the 12288 cap.
                    g_moveSpeed += AppTHQpeve.fixedRatio(3, 5);
                    if (g_moveSpeed > 12288)
                        g_moveSpeed = 12288;
                } else {
                    moveCursor(g_CurRotate, 12288);
                    g_moveSpeed = 0;
                }
                // The shot counter rises only on even frames while shooting is allowed.
                if (AppTHQpeve.g_frame % 2 == 0)
                    AppTHQpeve.g_shotCount++;
            }
        } else {
            // This drains g_idleBudget by |g_sweepStep| on each frame with the key up. Starting at 768 with g_sweepStep
            // = 12, it reaches 0 after 64 frames and goes negative on the 65th, which sets
            // g_outTime. That costs a point in calcScore.
            if (!g_outTime) {
                int step = g_sweepStep;
                g_idleBudget -= step >= 0 ? step : -step;
                if (g_idleBudget < 0)
                    g_outTime = true;
            }
            // Releasing after a press reverses the sweep, so each press makes the aim swing back
            // the other way.
            if (g_wasPressed)
                g_sweepStep = -g_sweepStep;
            // Ring types freeze the aim after their second hit. Adding 512 before the modulo keeps
            // the result non-negative: 5 with a step of -12 gives 505.
            if (!isring() || g_hitCount < 2)
                g_CurRotate = (g_CurRotate + (512 + g_sweepStep)) % 512;
            g_wasPressed = false;
            if (g_gameType == -5 && g_lastHitStation != -1 && g_rateTime == -1) {
                int now = AppTHQpeve.getGameTime();
                int radius = (now - g_startTurnTime) * 14;
                if (radius >= g_targetRadius) {
                    setScore(g_gamescore - g_lastHitScore);
                    g_ratestr = AppTHQpeve.getString(200);
                    g_rateTime = now;
                }
            }
        }
    }

    /**
     * True for types -5, -3, -6, -1 and 3.
     */
    public static boolean isExitSuit() {
        if (g_gameType == -5 || g_gameType == -3 || g_gameType == -6 || g_gameType == -1 || g_gameType == 3)
            return true;
        else
            return false;
    }

    private static final void checkHits() {
        // Cleared on every frame so that the pattern suffix shows only on the frame of the hit
        // that earned it.
        g_bonus_str = null;
        // Once every station is hit, only type 0 goes on to test its bonus station, and other
        // types test nothing more.
        if (g_hitCount >= g_stationCount) {
            if (g_gameType == 0)
                checkBonusStation();
            return;
        }
        // Ring4 games check only the next target in order (index g_hitCount). Other games check every
        // station on each frame.
        if (g_ring4) {
            if (isring() && g_hitCount > 0)
                checkRingHit(g_hitCount);
            else
                checkStation(g_hitCount);
            return;
        }
        for (int i = 0; i < g_stationCount; i++)
            checkStation(i);

    }

    /**
     * Stamps g_endTime once. Type 0 ends when its bonus presses are used up and the key is up, or
     * when time runs out, and the result text tells these two cases apart. Other types end when
     * every station is hit or on timeout.
     */
    private static final void checkEnd() {
        if (g_endTime != 0)
            return;
        int now = AppTHQpeve.getGameTime();
        if (g_gameType == 0) {
            if (g_bonus == 0 && !isPressed() || now > getTimeLimit()) {
                g_endTime = now;
                g_lastHitScore = 0;
                g_resultStr = AppTHQpeve.getString(g_bonus != 0 ? 204 : 203);
                g_lastHitTime = now;
            }
        } else
        if (g_hitCount >= g_stationCount && g_stationCount > 0 || now > getTimeLimit()) {
            // Type -5 waits until elapsed × 14 exceeds twice g_targetRadius after the last turn, so
            // the late rating can still apply before the end is stamped.
            if (g_gameType == -5) {
                int radius = (now - g_startTurnTime) * 14;
                if (radius > g_targetRadius << 1)
                    g_endTime = now;
            } else {
                g_endTime = now;
            }
            // A timeout sets the result text only if none was set already, so onHit's all-hit
            // result (199) is kept.
            if (now > getTimeLimit() && g_resultStr == null)
                g_resultStr = AppTHQpeve.getString(204);
        }
    }

    private static final void checkStation(int station) {
        if (g_isVisitedPoint[station])
            return;
        // Stations are hit only while the key is up, so the cursor must come to rest over a
        // station, and only while the station is active.
        if (isPressed() || !isStationActive(station))
            return;
        int x = g_stationX[station];
        int y = g_stationY[station];
        int hitLevel = hitTest(x, y);
        if (hitLevel == 0)
            return;
        if (g_gameType == 0) {
            // Type 0 collects the modes of three hits. All three equal gives +1 bonus press, all
            // three different gives +2, and a mix gives nothing. Every triple is offered to
            // saveHitPattern before the count restarts.
            if (g_modeCount == -1)
                g_modeCount = 0;
            g_lastHitModes[g_modeCount] = g_successmode[station];
            g_modeCount++;
            if (g_modeCount == 3) {
                byte firstMode = g_lastHitModes[0];
                byte secondMode = g_lastHitModes[1];
                byte thirdMode = g_lastHitModes[2];
                if (firstMode == secondMode && firstMode == thirdMode) {
                    setBonus(g_bonus + 1);
                    g_bonus_str = " +1";
                } else
                if (firstMode != secondMode && firstMode != thirdMode && secondMode != thirdMode) {
                    setBonus(g_bonus + 2);
                    g_bonus_str = " +2";
                }
                saveHitPattern(firstMode, secondMode, thirdMode);
                g_modeCount = 0;
            }
        } else
        if (g_gameType == 4 && g_hitCount == 0)
            g_spare = g_cur_y;
        onHit(station, x, y, hitLevel);
    }

    private static final void checkBonusStation() {
        // Like stations, the bonus station can only be hit while the key is up.
        if (isPressed())
            return;
        int x = g_bonusStationX;
        int y = g_bonusStationY;
        int hitLevel = hitTest(x, y);
        if (hitLevel != 0) {
            onHit(-1, x, y, hitLevel);
            // A bonus hit with presses left starts a harder round. The sweep becomes |g_sweepStep| + 3,
            // the targets shrink by 4096, and the stations respawn.
            if (g_gameType == 0 && g_bonus > 0) {
                int step = g_sweepStep;
                g_sweepStep = (step < 0 ? -step : step) + 3;
                g_targetRadius -= 4096;
                CleanStations();
                init(false);
                clearVisited();
                g_hitCount = 0;
                AppTHQpeve.redraw(AppTHQpeve.screenBuffer.getGraphics());
            }
        }
    }

    /**
     * A triple whose first mode differs from both others is always saved. An all-equal triple is
     * saved unless the stored one is all different. A triple whose first mode matches exactly one
     * other is saved when g_careerPatternState is 0 or the stored triple is neither all equal nor
     * all different.
     */
    private static final void saveHitPattern(int firstMode, int secondMode, int thirdMode) {
        boolean save = false;
        byte savedFirst = AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerHitPattern[0] : AppTHQpeve.g_hitPattern[0];
        byte savedSecond = AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerHitPattern[1] : AppTHQpeve.g_hitPattern[1];
        byte savedThird = AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerHitPattern[2] : AppTHQpeve.g_hitPattern[2];
        boolean savedAllDifferent = savedFirst != savedSecond && savedFirst != savedThird && savedSecond != savedThird;
        if (firstMode == secondMode || firstMode == thirdMode) {
            if (firstMode == secondMode && firstMode == thirdMode) {
                if (!savedAllDifferent)
                    save = true;
            } else {
                boolean savedAllSame = savedFirst == savedSecond && savedFirst == savedThird;
                if (AppTHQpeve.g_careerPatternState == 0 || !savedAllSame && !savedAllDifferent)
                    save = true;
            }
        } else {
            save = true;
        }
        if (save) {
            if (AppTHQpeve.g_careerMode) {
                AppTHQpeve.g_careerHitPattern[0] = (byte)firstMode;
                AppTHQpeve.g_careerHitPattern[1] = (byte)secondMode;
                AppTHQpeve.g_careerHitPattern[2] = (byte)thirdMode;
                // Saving sets the pattern state to 3 in career mode and 2 otherwise.
                AppTHQpeve.g_careerPatternState = 3;
            } else {
                AppTHQpeve.g_hitPattern[0] = (byte)firstMode;
                AppTHQpeve.g_hitPattern[1] = (byte)secondMode;
                AppTHQpeve.g_hitPattern[2] = (byte)thirdMode;
                AppTHQpeve.g_patternState = 2;
            }
        }
    }

    public static boolean isStationActive(int station) {
        if (g_gameType == -3) {
            // In type -3, stations blink on a 12000 ms cycle and are active for phases 1 to 3,
            // which is 6000 ms of it, with each index offset by 1650 ms. Station 0 is inactive at
            // time 0 and becomes active at 2000 ms. Station 1 becomes active at 350 ms.
            int phase = ((AppTHQpeve.getGameTime() + station * 1650) / 2000) % 6;
            if (phase < 1 || phase > 3)
                return false;
        }
        return true;
    }

    /**
     * Handles every hit the same way: it may award the type 0 quick-hit bonus, marks the station
     * as visited, scores the hit and builds its rating text, resets the per-hit counters, and
     * records the start of the turn.
     */
    private static void onHit(int station, int x, int y, int hitLevel) {
        // A perfect type 0 hit made with at most one press, before the idle budget ran out, earns
        // another bonus press. The suffix chains on the pattern bonus, so " +2" becomes " +3". The
        // == works here because string literals are shared objects in Java.
        if (g_gameType == 0 && hitLevel == 2 && g_pressesSinceHit <= 1 && !g_outTime) {
            setBonus(g_bonus + 1);
            if (g_bonus_str == " +2")
                g_bonus_str = " +3";
            else
            if (g_bonus_str == " +1")
                g_bonus_str = " +2";
            else
                g_bonus_str = " +1";
        }
        // station is -1 for the type 0 bonus station, which has no visited slot.
        if (station >= 0) {
            g_isVisitedPoint[station] = true;
            AppTHQpeve.invalidate();
            AppTHQpeve.redraw(AppTHQpeve.screenBuffer.getGraphics());
        }
        g_rateTime = -1;
        resetSpeed();
        int base = getBaseScore();
        // calcScore reads g_pressesSinceHit and g_outTime, so it must run before they are reset
        // further down in this method.
        g_lastHitScore = calcScore(hitLevel, base);
        g_lastHitTime = AppTHQpeve.getGameTime();
        g_gainedX = AppTHQpeve.fromFixed(x);
        g_gainedY = AppTHQpeve.fromFixed(y);
        // The rating is measured against base + 2, which is the best possible score for a single
        // hit.
        AppTHQpeve.setText(getRating(g_lastHitScore, base + 2));
        if (g_gameType == 0 && g_bonus_str != null)
            AppTHQpeve.g_textBuffer.append(g_bonus_str);
        g_hitRatingText = AppTHQpeve.g_textBuffer.toString();
        setScore(g_gamescore + g_lastHitScore);
        g_pressesSinceHit = 0;
        g_hitCount++;
        g_idleBudget = 768;
        g_outTime = false;
        g_lastHitStation = station;
        // Only the first hit after a shot starts the turn. Types with g_shortSpace move the hit
        // station to the cursor, and rings also move station 1, which is the next ring.
        if (g_startTurnTime == -1) {
            g_startTurnTime = g_lastHitTime;
            if (g_shortSpace) {
                g_stationX[station] = g_cur_x;
                g_stationY[station] = g_cur_y;
                if (isring()) {
                    g_stationX[1] = g_cur_x;
                    g_stationY[1] = g_cur_y;
                }
            }
        }
        // Reaching every station sets result 199, but in golden golf mode this happens only at
        // difficulty 2.
        if ((!AppTHQpeve.g_goldenGolf || difficulty == 2) && g_hitCount == g_stationCount)
            g_resultStr = AppTHQpeve.getString(199);
    }

    /**
     * Unlike stations, rings are hit while the key is pressed, by the aim angle rather than by
     * position.
     */
    private static final void checkRingHit(int station) {
        if (g_isVisitedPoint[station])
            return;
        int hitLevel;
        if (isPressed())
            if ((hitLevel = matchZone()) != 0) {
                int x = g_stationX[station];
                int y = g_stationY[station];
                onHit(station, x, y, hitLevel);
            }
    }

    private static final int matchZone() {
        int angle = g_CurRotate;
        int hitLevel;
        // Within the 512-step circle, a perfect hit needs 312..328, 8 steps around 320, and a
        // plain hit needs 288..352, 32 steps around 320.
        if (angle >= 312 && angle <= 328) {
            hitLevel = 2;
        } else
        if (angle >= 288 && angle <= 352) {
            hitLevel = 1;
        } else {
            hitLevel = 0;
        }
        return hitLevel;
    }

    /**
     * Returns 2 for a perfect hit, 1 for a plain hit and 0 for a miss. All types except 4 compare
     * pixel positions against the inner ellipse first and then the outer one.
     */
    private static final int hitTest(int x, int y) {
        if (g_gameType == 4) {
            // Type 4 tests rectangles, wide before the first hit and tall after it. With a 14 px
            // target, thickness = 9: first the inner area is |dx| <= 53 and |dy| <= 4, and the
            // outer is |dx| <= 60 and |dy| <= 9.
            int thickness = AppTHQpeve.fromFixed(g_targetRadius) * 2 / 3;
            // This evaluates to 120, so before the first hit the outer box is 120 px wide.
            int halfScreen = AppTHQpeve.min(240, 320) / 2;
            int outerWidth = g_hitCount == 0 ? halfScreen : thickness << 1;
            int outerHeight = g_hitCount == 0 ? thickness << 1 : halfScreen;
            int innerWidth = g_hitCount == 0 ? outerWidth - 14 : thickness - thickness % 2;
            int innerHeight = g_hitCount == 0 ? thickness - thickness % 2 : outerHeight - 14;
            int dx = x - g_cur_x;
            int distX = AppTHQpeve.fromFixed(dx < 0 ? -dx : dx);
            int dy = y - g_cur_y;
            int distY = AppTHQpeve.fromFixed(dy < 0 ? -dy : dy);
            if (distX <= innerWidth / 2 && distY <= innerHeight / 2)
                return 2;
            if (distX <= outerWidth / 2 && distY <= outerHeight / 2)
                return 1;
        } else
        if (inEllipse(AppTHQpeve.fromFixed(g_cur_x), AppTHQpeve.fromFixed(g_cur_y), AppTHQpeve.fromFixed(x), AppTHQpeve.fromFixed(y), AppTHQpeve.fromFixed(getInnerRadius())))
            return 2;
        else
        if (inEllipse(AppTHQpeve.fromFixed(g_cur_x), AppTHQpeve.fromFixed(g_cur_y), AppTHQpeve.fromFixed(x), AppTHQpeve.fromFixed(y), AppTHQpeve.fromFixed(g_targetRadius)))
            return 1;
        return 0;
    }

    public static final int getInnerRadius() {
        // Half the target radius. It sets the perfect-hit zone and the type -5 early-press limit.
        return g_targetRadius / 2;
    }

    // ellipse with horizontal radius radius + 2 and vertical radius half of that
    private static final boolean inEllipse(int x, int y, int centerX, int centerY, int radius) {
        // Example: radius 14 gives rx = 16 and ry = 8. A point 16 px to the side gives 0 and
        // counts as inside, while one 9 px below gives 81 × 256 − 16384 > 0 and is outside. The
        // products are taken in long so large offsets cannot overflow int.
        radius += 2;
        long rxSquared = radius;
        rxSquared *= rxSquared;
        long rySquared = radius / 2;
        rySquared *= rySquared;
        long dx = centerX - x;
        long dy = centerY - y;
        dx *= dx;
        dy *= dy;
        long value = dx * rySquared + dy * rxSquared - rxSquared * rySquared;
        return value <= 0L;
    }

    /**
     * The base score is base (5 from getBaseScore). A first-press hit loses 1 when out of time, except
     * in type -5. Extra presses subtract the combo count but never go below 1. A perfect hit
     * (hitLevel == 2) adds 2, so the maximum is 7.
     */
    private static final int calcScore(int hitLevel, int base) {
        int score;
        // A press count of 0 or 1 scores as a first press. Example: a perfect hit after 3 presses
        // scores max(1, 5 − 3) + 2 = 4.
        if (g_pressesSinceHit <= 1)
            score = base - (!g_outTime || g_gameType == -5 ? 0 : 1);
        else
            score = AppTHQpeve.max(1, base - g_pressesSinceHit);
        if (hitLevel == 2)
            score += 2;
        return score;
    }

    public static final String g_scoreString() {
        // Inserts the score at offset 0 of text 205 in the shared text buffer.
        AppTHQpeve.setText(AppTHQpeve.getString(205));
        AppTHQpeve.insertValue(AppTHQpeve.g_textBuffer, 0, String.valueOf(g_gamescore));
        return AppTHQpeve.g_textBuffer.toString();
    }

    public static final String getRewardText() {
        // Returns null when the reward for this score is zero or less, so that case can show
        // nothing.
        int reward = AppTHQpeve.calcReward(g_gamescore);
        if (reward > 0) {
            AppTHQpeve.setText(AppTHQpeve.getString(206));
            AppTHQpeve.insertValue(AppTHQpeve.g_textBuffer, 0, String.valueOf(reward));
            String text = AppTHQpeve.g_textBuffer.toString();
            return text;
        } else {
            return null;
        }
    }

    /**
     * With maxScore = 7 the thresholds are 4, 3, 2 and 1. So 7 gives 198, 4 to 6 give 197, 3 gives
     * 196, 2 gives 195, 1 gives 194 and 0 gives 193.
     */
    private static final String getRating(int score, int maxScore) {
        if (score == maxScore)
            return AppTHQpeve.getString(198);
        if (score >= maxScore * 7 / 10)
            return AppTHQpeve.getString(197);
        if (score >= maxScore * 5 / 10)
            return AppTHQpeve.getString(196);
        if (score >= maxScore * 4 / 10)
            return AppTHQpeve.getString(195);
        if (score >= maxScore * 2 / 10)
            return AppTHQpeve.getString(194);
        else
            return AppTHQpeve.getString(193);
    }

    private static final int getBaseScore() {
        return 5;
    }

    private static final int getTargetImageId() {
        return 100 + AppTHQpeve.getLevelOffset();
    }

    private static final int getStationImage2Id() {
        return 98 + AppTHQpeve.getLevelOffset();
    }

    private static final boolean isPressed() {
        return AppTHQpeve.isKeyPressed();
    }

    /**
     * Extra ms added to the 1200 ms base in update. It decides when the victory window opens and
     * when the game closes.
     */
    public static final int getEndDelay() {
        switch (g_gameType) {
        case -6:
            return 700;

        case -5:
            return 1700;

        case -4:
            return 700;

        case -3:
            return 700;

        case -2:
            return 700;

        case -1:
            return 1700;

        case 0:
            return 2500;

        case 1:
            return 700;

        case 2:
            return 1800;

        case 3:
            return 3000;

        case 4:
            return 1700;
        }
        return 0;
    }

    // A* search on the grid; returns 1 when the goal was reached, 2 for a partial path, 0 when none was found
    public static final int findPath(int pathId, int startX, int startY, int goalX, int goalY) {
        // When start equals goal, only the goal cell is written, with length 0.
        if (startX == goalX && startY == goalY) {
            AppTHQpeve.g_pathLength[pathId] = 0;
            AppTHQpeve.g_pathX[pathId][0] = (byte)goalX;
            AppTHQpeve.g_pathY[pathId][0] = (byte)goalY;
            return 1;
        }
        if (openList == null) {
            openList = new long[70];
        }
        if (closeList == null) {
            closeList = new long[70];
        }
        // The static lists are reused, so only the counts are reset, and stale entries past them
        // are ignored.
        openNum = 0;
        closeNum = 0;
        addOpen(-1, startX, startY, startX, startY, goalX, goalY);
        while (true) {
            int best = findLowest(openList, openNum);
            if (best == -1) {
                return 0;
            }
            int x = getNodeX(openList, best);
            int y = getNodeY(openList, best);
            // When the closed list is full, the node stays in the open list, and the path is built
            // to the last node that was closed instead.
            int closed = moveToClosed(best);
            if (closed == -1) {
                int last = closeNum - 1;
                buildPath(pathId, startX, startY, getNodeX(closeList, last), getNodeY(closeList, last));
                return 2;
            }
            int f = getNodeF(closeList, closed);
            // A node with f above 70 stops the search early and yields a partial path to that
            // node.
            if (f > 70) {
                buildPath(pathId, startX, startY, x, y);
                return 2;
            }
            if (x == goalX && y == goalY) {
                buildPath(pathId, startX, startY, x, y);
                return 1;
            }
            // Neighbours are tried in the order up (y − 1), right, down, left, and each runs only
            // while the previous one did not fail. A full open list ends the search with a partial
            // path to the current node.
            boolean queued = true;
            if (queued)
                queued = checkNeighbor(pathId, closed, x, y, x, y - 1, goalX, goalY);
            if (queued)
                queued = checkNeighbor(pathId, closed, x, y, x + 1, y, goalX, goalY);
            if (queued)
                queued = checkNeighbor(pathId, closed, x, y, x, y + 1, goalX, goalY);
            if (queued)
                queued = checkNeighbor(pathId, closed, x, y, x - 1, y, goalX, goalY);
            if (!queued) {
                buildPath(pathId, startX, startY, x, y);
                return 2;
            }
        }
    }

    /**
     * Walks from the end cell back toward the start, following the direction bits of each closed
     * node and writing cells from index 0 upward, so index 0 holds the end and the start itself is
     * never written. Example: end (5,3) and start (3,3) write (5,3) and (4,3), count becomes 2,
     * and the stored length is 1, the last index written. An end equal to the start stores −1.
     */
    private static final void buildPath(int pathId, int startX, int startY, int endX, int y) {
        int count = 0;

        for (int x = endX; (x != startX || y != startY) && count < 70; count++) {
            AppTHQpeve.g_pathX[pathId][count] = (byte)x;
            AppTHQpeve.g_pathY[pathId][count] = (byte)y;
            int node = findNode(closeList, closeNum, x, y);
            int dir = getNodeDir(closeList, node);
            // Bit 2 steps x by +1 and bit 8 by −1, while bit 4 steps y by +1 and bit 1 by −1.
            x += ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
            y += ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
        }

        count--;
        AppTHQpeve.g_pathLength[pathId] = (byte)count;
    }

    /**
     * Returns false only when the open list has no room. Closed and blocked cells are skipped as
     * successes.
     */
    private static final boolean checkNeighbor(int pathId, int parent, int parentX, int parentY, int x, int y, int goalX, int goalY) {
        int closed = findNode(closeList, closeNum, x, y);
        if (closed != -1)
            return true;
        if (!AppTHQpeve.isBlocked(pathId, x, y)) {
            int open = findNode(openList, openNum, x, y);
            if (open == -1) {
                boolean added = addOpen(parent, parentX, parentY, x, y, goalX, goalY);
                if (!added)
                    return false;
            } else {
                int oldG = getNodeG(openList, open);
                // Each step costs 2 in g, while h counts 1 per cell of Manhattan distance.
                int newG = getNodeG(closeList, parent) + 2;
                if (newG < oldG) {
                    long h = getNodeH(openList, open);
                    long dir = AppTHQpeve.directionCode(parentX - x, parentY - y);
                    // The + binds tighter than <<, so f is stored as (newG + h) << 20. The node
                    // keeps its h and gets a fresh direction toward the new parent.
                    openList[open] = (long)x << 36 | (long)y << 28 | newG + h << 20 | newG << 12 | h << 4 | dir;
                }
            }
        }
        return true;
    }

    // node layout: x << 36 | y << 28 | f << 20 | g << 12 | h << 4 | direction
    private static final boolean addOpen(int parent, int parentX, int parentY, int x, int y, int goalX, int goalY) {
        // A full open list refuses the node, and checkNeighbor passes the failure back to end the
        // search.
        if (openNum == 70)
            return false;
        // Example: a start at (2,3) with goal (5,7) gets g = 0, h = 3 + 4 = 7 and f = 7. Each
        // field is read back through an 8-bit mask, so coordinates and costs must stay within
        // 0..255.
        long g = parent == -1 ? 0L : getNodeG(closeList, parent) + 2;
        int dx = x - goalX;
        int dy = y - goalY;
        long h = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
        long f = g + h;
        long dir = AppTHQpeve.directionCode(parentX - x, parentY - y);
        openList[openNum] = (long)x << 36 | (long)y << 28 | f << 20 | g << 12 | h << 4 | dir;
        openNum++;
        return true;
    }

    /**
     * Scans from the last entry down and replaces only on a strictly lower f, so on ties the most
     * recently added node wins. An empty list gives -1.
     */
    private static final int findLowest(long list[], int count) {
        int lowestF = 0x7fffffff;
        int lowest = -1;
        int index = count - 1;
        do {
            if (index < 0)
                break;
            int f = getNodeF(list, index);
            if (f < lowestF) {
                lowestF = f;
                lowest = index;
            }
            index--;
        } while (true);
        return lowest;
    }

    /**
     * Removes the node from the open list by shifting later entries left, which keeps their order,
     * then appends it to the closed list and returns its new index. Returns -1 and leaves both
     * lists untouched when the closed list is full.
     */
    private static final int moveToClosed(int index) {
        if (closeNum == 70)
            return -1;
        long node = openList[index];
        if (openNum > index + 1) {
            System.arraycopy(openList, index + 1, openList, index, openNum - index - 1);
        }
        openNum--;
        closeList[closeNum] = node;
        closeNum++;
        return closeNum - 1;
    }

    /**
     * Linear search from the newest entry. Returns -1 when no node has those coordinates.
     */
    private static final int findNode(long list[], int count, int x, int y) {
        for (int index = count - 1; index >= 0; index--)
            if (getNodeX(list, index) == x && getNodeY(list, index) == y)
                return index;

        return -1;
    }

    private static final int getNodeX(long list[], int index) {
        // Bits 36..43 hold x. The y, f, g and h getters read 8-bit fields at 28, 20, 12 and 4 in
        // the same way.
        long value = list[index] & 0xff000000000L;
        value >>= 36;
        return (int)value;
    }

    private static final int getNodeY(long list[], int index) {
        long value = list[index] & 0xff0000000L;
        value >>= 28;
        return (int)value;
    }

    private static final int getNodeF(long list[], int index) {
        long value = list[index] & 0xff00000L;
        value >>= 20;
        return (int)value;
    }

    private static final int getNodeG(long list[], int index) {
        long value = list[index] & 0xff000L;
        value >>= 12;
        return (int)value;
    }

    private static final int getNodeH(long list[], int index) {
        long value = list[index] & 0xff0L;
        value >>= 4;
        return (int)value;
    }

    private static final int getNodeDir(long list[], int index) {
        // The low 4 bits hold the direction code that buildPath follows back toward the parent.
        long value = list[index] & 15L;
        return (int)value;
    }
}
