public abstract class MiniGame {
    public static final int AIR_FRICTION = AppTHQpeve.fixedRatio(85, 100);
    public static int g_gameType = -1000;
    public static int g_leftTimes;
    public static char g_leftTimes_str_cache[] = { '6', '0' };
    public static int g_gamescore;
    public static char g_gamescore_str_cache[] = { '0', '0', '0' };
    public static int g_gamescore_cache_pos;
    public static int g_cur_x;
    public static int g_cur_y;
    public static int g_startCurRotateLine;
    public static int g_adjustSpeed;
    public static int g_startturnline;
    public static int g_startTurnTime;
    public static int g_spaceLen;
    public static int g_CurRotate;
    public static int g_add;
    public static int g_ballNum;
    public static int g_minspace;
    public static boolean g_ring4;
    public static int g_region[] = new int[4];
    public static int g_startY[] = new int[4];
    public static boolean g_starsForTime;
    public static boolean g_timeBonus;
    public static boolean g_shortSpace;
    public static int g_first;
    public static int g_depositX[] = new int[10];
    public static int g_depositY[] = new int[10];
    public static boolean g_isVisitedPoint[] = new boolean[10];
    public static int g_thisTimeScore;
    public static int g_thisTurnTime;
    public static int g_rateTime;
    public static int g_gainedX;
    public static int g_gainedY;
    public static String g_tipsstr;
    public static String g_ratestr;
    public static String g_resultStr;
    public static boolean g_hasTouchRight;
    public static int g_g;
    public static boolean g_outTime;
    public static int g_combo;
    public static int g_pressTotal;
    public static int g_allCnt;
    public static int g_restore_score;
    public static boolean g_displayVictoryWindow;
    public static boolean g_finished;
    public static int g_bonus;
    public static char g_bonus_str_cache[] = { '0', '0', '0' };
    public static int g_bonus_str_cache_pos;
    public static int g_hitX;
    public static int g_hitY;
    public static int g_lastBounds;
    public static byte g_hadHit[] = new byte[3];
    public static byte g_successmode[] = new byte[10];
    public static boolean g_keyHeld;
    public static String g_bonus_str;
    public static String g_stationstr;
    public static String g_infoStr;
    public static int g_spare;
    public static int difficulty;
    private static long openList[];
    private static long closeList[];
    private static int openNum;
    private static int closeNum;

    /**
     * Returns the bit index of the j-th set bit, counting from 0. For 0b10110 with j = 1 that
     * gives 2. If there are too few set bits it gives the highest set bit, and -1 for zero.
     */
    public static final int nthSetBit(int i, int j) {
        int k = -1;
        for (int l = 0; l < 32 && j >= 0; l++)
            if ((i & 1 << l) != 0) {
                k = l;
                j--;
            }

        return k;
    }

    /**
     * Each type maps to one bit from 32 to 16384, and -6 shares 4096 with -3. Unknown types,
     * including the initial -1000, give -1.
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
     * them, init places the stations, and gainScore then places the cursor away from those
     * stations.
     */
    public static final void create() {
        if (AppTHQpeve.needsFullInit)
            AppTHQpeve.create();
        else
        if (!AppTHQpeve.g_goldenGolf)
            AppTHQpeve.InitGameData();
        Initiallize();
        initgamedata();
        init(false);
        clearVisited();
        AppTHQpeve.redraw(AppTHQpeve.screenBuffer.getGraphics());
        gainScore();
    }

    public static final void game() {
        handleInput();
    }

    /**
     * Returns true while a shot may still be taken. That means time remains and targets are left,
     * or for type 0 bonus presses remain or the key is held. Type 2 also blocks shots for 3900 ms
     * after the first turn starts, and rings block shots after the first hit. Type -5 always
     * allows a shot until the game has ended.
     */
    public static final boolean isOver() {
        if (g_gameType == -5 && g_restore_score == 0)
            return true;
        int i = AppTHQpeve.getGameTime();
        boolean flag = true;
        boolean flag1 = true;
        boolean flag2 = true;
        if (g_gameType == 0) {
            if (g_bonus <= 0 && !g_keyHeld || i >= g_ratesort())
                flag = false;
        } else
        if (i >= g_ratesort() || g_first >= g_ballNum && g_ballNum != 0)
            flag = false;
        if (g_gameType == 2 && g_startTurnTime > 0 && i - g_startTurnTime <= 3900)
            flag1 = false;
        if (isring() && g_first >= 1)
            flag2 = false;
        return flag && flag1 && flag2;
    }

    public static final void update() {
        int i = AppTHQpeve.getGameTime();
        if (g_restore_score == 0 && i < g_ratesort()) {
            leftTimes(i);
            checkHits();
        }
        checkEnd();
        // After the end stamp, the victory window opens at half of 1200 + isinterval() ms and the
        // game closes at the full time. For type 0 that is 1850 ms and 3700 ms.
        int j = 0x4b0 + isinterval();
        // g_restore_score holds the game time at which the game ended, and zero means it is still
        // running.
        if (g_restore_score != 0) {
            if (i - g_restore_score > j) {
                g_finished = true;
                AppTHQpeve.endMiniGame();
                return;
            }
            if (i - g_restore_score > j >> 1 && !g_displayVictoryWindow) {
                g_displayVictoryWindow = true;
                if (g_gameType != 0)
                    if (AppTHQpeve.g_won) {
                        AppTHQpeve.playEffect(10);
                        AppTHQpeve.playSoundEffect(9, 100, 0);
                    }
            }
        }
    }

    /**
     * The time limit in ms: 60 s normally and 180000 ms (180 s) in golden golf.
     */
    public static final int g_ratesort() {
        return !AppTHQpeve.g_goldenGolf ? 60000 : 0x2bf20;
    }

    public static final String leftTimes() {
        // Minutes of the remaining time. 180 s gives "03:".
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
     * The clock freezes once type 0 runs out of bonus presses or every station has been hit.
     */
    private static final void leftTimes(int i) {
        if (g_gameType == 0) {
            if (g_bonus == 0)
                return;
        } else
        if (g_first >= g_ballNum)
            return;
        int j = (g_ratesort() - i) / 1000;
        if (j != g_leftTimes) {
            AppTHQpeve.formatNumber(g_leftTimes_str_cache, j % 60);
            g_leftTimes = j;
        }
    }

    public static final void setScore(int i) {
        if (i != g_gamescore) {
            g_gamescore_cache_pos = AppTHQpeve.formatNumber(g_gamescore_str_cache, i);
            g_gamescore = i;
        }
    }

    public static final boolean isOverEffect() {
        if (AppTHQpeve.g_won || g_resultStr == AppTHQpeve.getString(204))
            return true;
        else
            return false;
    }

    public static final void setBonus(int i) {
        if (i != g_bonus) {
            g_bonus_str_cache_pos = AppTHQpeve.formatNumber(g_bonus_str_cache, i);
            g_bonus = i;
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

    private static final int getLevel() {
        byte byte0 = AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerCourse : AppTHQpeve.g_currentCourse;
        byte byte1 = AppTHQpeve.g_courseLevel[byte0];
        // For types -2 and -4, levels below 3 collapse to 0 and higher levels to 2.
        if (g_gameType == -2 || g_gameType == -4)
            if (byte1 < 3)
                byte1 = 0;
            else
                byte1 = 2;
        return byte1;
    }

    private static final void Initiallize() {
        initstation();
        AppTHQpeve.g_showBonus = false;
        switch (g_gameType) {
        case -5:
            g_ballNum = 2 + getLevel();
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
            g_ballNum = 4 + getLevel();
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
            g_ballNum = 2 + getLevel();
            g_ring4 = false;
            g_starsForTime = true;
            g_timeBonus = false;
            g_shortSpace = false;
            AppTHQpeve.g_stationImage = 115;
            AppTHQpeve.g_stationImage2 = 116;
            AppTHQpeve.g_stationFrames = 1;
            AppTHQpeve.g_animateStation = true;
            AppTHQpeve.g_targetImage = gettempx();
            break;

        case -2:
            g_ballNum = 6 + getLevel();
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
            g_ballNum = 2;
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
            g_ballNum = 5;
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
            setBonus(10);
            g_lastBounds = -1;
            initstation();
            AppTHQpeve.initBonusRound();
            break;

        case 1:
            g_ballNum = 2 + getLevel();
            g_ring4 = false;
            g_starsForTime = true;
            g_timeBonus = true;
            g_shortSpace = false;
            AppTHQpeve.g_stationImage = 97;
            AppTHQpeve.g_stationImage2 = getNextDegree();
            AppTHQpeve.g_stationFrames = 2;
            AppTHQpeve.g_animateStation = true;
            AppTHQpeve.g_targetImage = gettempx();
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
            AppTHQpeve.g_targetImage = gettempx();
            g_ballNum = 2;
            break;

        case 3:
            g_ballNum = 2;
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
            g_ballNum = 2;
            g_ring4 = true;
            g_starsForTime = false;
            g_timeBonus = false;
            g_shortSpace = false;
            AppTHQpeve.g_stationImage = 107;
            AppTHQpeve.g_stationImage2 = 0;
            AppTHQpeve.g_stationFrames = 0;
            AppTHQpeve.g_animateStation = false;
            AppTHQpeve.g_targetImage = gettempx();
            g_spare = 0;
            break;

        default:
            (new StringBuffer()).append("Unimplemented mini game: ").append(g_gameType).toString();
            break;
        }
        // This must follow the switch because the station image is chosen there.
        g_spaceLen = AppTHQpeve.toFixed(AppTHQpeve.getImageHeight(AppTHQpeve.g_stationImage));
        AppTHQpeve.invalidate();
    }

    public static void initstation() {
        g_hitX = AppTHQpeve.toFixed(80);
        g_hitY = AppTHQpeve.toFixed(127);
    }

    public static void CleanStations() {
        for (int i = 0; i < 10; i++) {
            g_depositX[i] = 0;
            g_depositY[i] = 0;
        }

    }

    private static final void initgamedata() {
        int i = g_ratesort() / 1000;
        AppTHQpeve.formatNumber(g_leftTimes_str_cache, i % 60);
        g_leftTimes = i;
        g_startturnline = -1;
        g_startTurnTime = -1;
        // Golden golf always uses the settings of course 0.
        byte byte0 = AppTHQpeve.g_goldenGolf ? (byte) 0 : AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerCourse : AppTHQpeve.g_currentCourse;
        g_add = getRotateStep(byte0);
        g_minspace = getMinSpace(byte0);
        g_g = 768;
        g_outTime = false;
        g_CurRotate = 0;
        g_first = 0;
        g_combo = 0;
        g_pressTotal = 0;
        g_thisTimeScore = 0;
        g_thisTurnTime = -1;
        g_rateTime = -1;
        g_tipsstr = null;
        g_ratestr = null;
        g_resultStr = null;
        g_stationstr = null;
        g_infoStr = null;
        setScore(0);
        g_restore_score = 0;
        g_displayVictoryWindow = false;
        g_finished = false;
        // The maximum total score is 7 points per station.
        g_allCnt = g_ballNum * (getSize() + 2);
        AppTHQpeve.g_margin = AppTHQpeve.getImageHeight(AppTHQpeve.g_stationImage) * 7 / 10;
    }

    private static final int getRotateStep(int i) {
        // Level 1 gives 12, and each level above adds 3.
        return 12 + (AppTHQpeve.g_rotateSpeedLevel[i] - 1) * 3;
    }

    private static final int getMinSpace(int i) {
        // Level 1 gives 57344, and each level above removes 4096. For example level 3 gives 49152.
        return 57344 - (AppTHQpeve.g_targetSizeLevel[i] - 1) * 4096;
    }

    public static final void init(boolean flag) {
        if (g_ring4) {
            if (isring()) {
                TriangleFirst(1, flag);
                int i = g_depositX[0];
                int j = g_depositY[0];
                for (int l = 1; l < g_ballNum; l++) {
                    g_depositX[l] = i;
                    g_depositY[l] = j;
                }

                return;
            }
            if (g_gameType == 4) {
                AppTHQpeve.g_starGap = 31 + AppTHQpeve.random(15);
                AppTHQpeve.g_starGap = AppTHQpeve.random(2) < 1 ? -AppTHQpeve.g_starGap : AppTHQpeve.g_starGap;
                g_depositX[0] = AppTHQpeve.toFixed(120);
                g_depositY[0] = AppTHQpeve.toFixed(128);
                g_depositX[1] = AppTHQpeve.toFixed(26);
                g_depositY[1] = AppTHQpeve.toFixed(213);
                return;
            }
            int k1 = 0;
            byte byte0;
            byte byte1;
            if (g_gameType == -4) {
                byte0 = 2;
                byte1 = 2;
            } else {
                byte0 = 0;
                byte1 = 0;
            }
            k1 = 160;
            byte byte2 = 11;
            k1 -= byte2 * byte1;
            for (int j1 = 0; j1 < g_ballNum; j1++) {
                int k = 120 + (j1 - 4 + byte0) * 22;
                k = AppTHQpeve.toFixed(k);
                int l = AppTHQpeve.toFixed((j1 % 2 != 0 ? k1 : 248) - j1 * byte2 - (j1 / 2) * 0);
                g_depositX[j1] = k;
                g_depositY[j1] = l;
            }

            return;
        }
        if (g_gameType == 2) {
            int i1 = AppTHQpeve.toFixed(80);
            int l1 = AppTHQpeve.toFixed(168);
            int i2 = AppTHQpeve.toFixed(192);
            int j2 = AppTHQpeve.toFixed(148);
            g_depositX[0] = i1;
            g_depositY[0] = i2;
            g_depositX[1] = l1;
            g_depositY[1] = j2;
            return;
        } else {
            TriangleFirst(g_ballNum, flag);
            return;
        }
    }

    private static void TriangleFirst(int i, boolean flag) {
        int j = 0;
        for (int k = 0; j < i;) {
            int l;
            // In type 0 the second station uses column 4, so it sits at the far side.
            if (g_gameType == 0 && j == 1)
                l = 4;
            else
                l = j;
            // An x of zero marks an empty slot. Stations already placed are kept, which is why
            // CleanStations zeroes the slots before a respawn.
            if (g_depositX[j] != 0) {
                j++;
                k = 0;
                continue;
            }
            int i1 = AppTHQpeve.fromFixed(g_minspace * 2);
            // Column width: with i1 = 28 and i = 5 it is (240 - 28) / 5 = 42. The x is then 14 +
            // column × 42 plus a random jitter of up to 42.
            int j1 = (240 - (i1 + (i != 1 ? 0 : i1))) / i;
            int k1 = i != 1 ? i1 >> 1 : i1;
            int l1 = AppTHQpeve.toFixed(k1 + l * j1 + (j1 >= i1 ? AppTHQpeve.random(j1) : j1 >> 1));
            int i2 = g_gameType != 0 ? g_spaceLen : g_spaceLen >> 1;
            int j2 = AppTHQpeve.toFixed(320);
            j2 = AppTHQpeve.min(j2, g_startY[2]);
            int k2 = g_startY[0];
            int l2 = j2 - k2 - i2;
            // Even stations land in the lowest quarter of the band and odd ones in the upper three
            // quarters, so neighbours alternate in height.
            int i3 = k2 + (j % 2 == 0 ? l2 * 3 / 4 + AppTHQpeve.random(l2 >> 2) : AppTHQpeve.random(l2 * 3 / 4));
            if (!canPlaceStation(j, l1, i3, k)) {
                // after too many failed attempts, drop a station and retry
                if (k >= 200 && g_ballNum > 3) {
                    g_ballNum--;
                    i--;
                    k = 0;
                    continue;
                }
                k++;
                continue;
            }
            g_depositX[j] = l1;
            g_depositY[j] = i3;
            if (g_gameType == 0 && !flag)
                g_successmode[j] = (byte)AppTHQpeve.random(3);
            j++;
            k = 0;
        }

    }

    public static final void gainScore() {
        if (g_startturnline == -1) {
            int i = 0;
            do {
                // After 50 tries the distance check is dropped, but the bounds check is not. The
                // loop ends only once a point inside the bounds is drawn.
                int j = AppTHQpeve.toFixed(AppTHQpeve.g_margin + AppTHQpeve.random(240 - AppTHQpeve.g_margin * 2));
                int k = AppTHQpeve.toFixed(320);
                k = AppTHQpeve.min(k, g_startY[2]);
                k -= AppTHQpeve.random(g_spaceLen);
                if (!canPlaceCursor(g_ballNum, j, k, i)) {
                    i++;
                    continue;
                }
                g_cur_x = j;
                g_cur_y = k;
                break;
            } while (true);
        } else {
            g_cur_x = g_depositX[g_startturnline];
            g_cur_y = g_depositY[g_startturnline];
        }
        g_startCurRotateLine = 0;
        g_adjustSpeed = 0;
    }

    private static final boolean canPlaceCursor(int i, int j, int k, int l) {
        if (!IsReachBounds(j, k))
            return false;
        if (l < 50) {
            for (int i1 = 0; i1 < i; i1++) {
                int j1 = AppTHQpeve.fromFixed(j);
                int k1 = AppTHQpeve.fromFixed(k);
                int l1 = AppTHQpeve.fromFixed(g_depositX[i1]);
                int i2 = AppTHQpeve.fromFixed(g_depositY[i1]);
                if (inEllipse(j1, k1, l1, i2, AppTHQpeve.fromFixed(g_minspace)))
                    return false;
            }

        }
        return true;
    }

    private static final boolean canPlaceStation(int i, int j, int k, int l) {
        if (!IsReachBounds(j, k))
            return false;
        // After 50 failed tries only the bounds test remains, and each station is checked only
        // against the stations placed before it.
        if (l < 50) {
            for (int i1 = 0; i1 < i; i1++)
                if (AppTHQpeve.circlesOverlap(j, k, g_depositX[i1], g_depositY[i1], g_minspace * 2))
                    return false;

        }
        return true;
    }

    /**
     * The point must lie inside all four edges of the quad formed by g_region and g_startY, taken
     * corner by corner. It must also fit 0..240 × (station height or half height)..320 in pixels.
     */
    private static final boolean IsReachBounds(int i, int j) {
        for (int k = 0; k < 4; k++)
            if (!AppTHQpeve.isInsideEdge(g_region[k], g_startY[k], g_region[(k + 1) % 4], g_startY[(k + 1) % 4], i, j))
                return false;

        int l;
        if (!isball() && g_gameType != -2 && g_gameType != -5)
            l = AppTHQpeve.getImageHeight(AppTHQpeve.g_stationImage);
        else
            l = AppTHQpeve.getImageHeight(AppTHQpeve.g_stationImage) / 2;
        int i1 = AppTHQpeve.fromFixed(i);
        int j1 = AppTHQpeve.fromFixed(j);
        if (i1 < 0 || i1 > 240 || j1 < l || j1 > 320)
            return false;
        else
            return true;
    }

    private static final void clearVisited() {
        for (int i = 0; i < 10; i++)
            g_isVisitedPoint[i] = false;

    }

    public static final void resetSpeed() {
        g_adjustSpeed = 0;
    }

    private static final void moveCursor(int i, int j) {
        // The x component uses the angle plus 128, a quarter of the 512-step turn. y is negated
        // because screen y grows downward.
        int k = AppTHQpeve.sinMul(i + 128, j);
        int l = -AppTHQpeve.sinMul(i, j);
        int i1 = g_cur_x + k;
        int j1 = g_cur_y + l;
        AppTHQpeve.g_moveDirection = AppTHQpeve.getDirection(k, l);
        // A blocked move first tries to slide along x alone and then along y alone, so the cursor
        // glides along an edge instead of stopping dead.
        if (IsReachBounds(i1, j1)) {
            g_cur_x = i1;
            g_cur_y = j1;
        } else
        if (IsReachBounds(i1, g_cur_y))
            g_cur_x = i1;
        else
        if (IsReachBounds(g_cur_x, j1))
            g_cur_y = j1;
        g_cur_x = AppTHQpeve.clamp(g_cur_x, 0, AppTHQpeve.toFixed(240 - (g_gameType != -4 && g_gameType != -3 && g_gameType != -6 && !isring() ? 0 : 15)));
    }

    private static final void handleInput() {
        g_keyHeld = false;
        if (g_gameType != 0 && g_adjustSpeed != 0) {
            moveCursor(g_startCurRotateLine, g_adjustSpeed);
            // The speed is scaled by AIR_FRICTION with a 12-bit shift on each call, so a shot
            // slows to zero over several frames.
            g_adjustSpeed = (int) ((long) g_adjustSpeed * AIR_FRICTION >> 12);
        }
        if (isPressed()) {
            if (!g_hasTouchRight) {
                g_hasTouchRight = true;
                g_combo++;
                g_pressTotal++;
                if (g_gameType == 0) {
                    if (g_bonus > 0)
                        setBonus(g_bonus - 1);
                    else
                        g_hasTouchRight = false;
                }
            } else {
                g_keyHeld = true;
            }
            // Timed rating for type -5 uses elapsed ms × 14 since the turn began. Below the inner
            // radius it is rated too early (201), up to g_minspace it scores +3 (202), and after
            // that the last hit's score is taken back once, guarded by g_rateTime.
            if (g_gameType == -5 && g_startturnline != -1) {
                int k1 = AppTHQpeve.getGameTime();
                int j1 = (k1 - g_startTurnTime) * 14;
                if (j1 < getFullgotPar()) {
                    g_ratestr = AppTHQpeve.getString(201);
                    g_rateTime = k1;
                } else
                if (j1 <= g_minspace) {
                    setScore(g_gamescore + 3);
                    g_ratestr = AppTHQpeve.getString(202);
                    g_rateTime = k1;
                } else
                if (g_rateTime == -1) {
                    setScore(g_gamescore - g_thisTimeScore);
                    g_ratestr = AppTHQpeve.getString(200);
                    g_rateTime = k1;
                }
            }
            // Despite the name, isOver() answers whether a shot may be taken now. Type 0 moves the
            // cursor at once, while other types add to a speed that is capped at 12288.
            if (isOver()) {
                g_startturnline = -1;
                g_startTurnTime = -1;
                if (g_gameType != 0) {
                    g_startCurRotateLine = g_CurRotate;
                    g_adjustSpeed += AppTHQpeve.fixedRatio(3, 5);
                    if (g_adjustSpeed > 12288)
                        g_adjustSpeed = 12288;
                } else {
                    moveCursor(g_CurRotate, 12288);
                    g_adjustSpeed = 0;
                }
                if (AppTHQpeve.g_frame % 2 == 0)
                    AppTHQpeve.g_shotCount++;
            }
        } else {
            // This drains g_g by |g_add| on each frame with the key up. Starting at 768 with g_add
            // = 12, it reaches 0 after 64 frames and goes negative on the 65th, which sets
            // g_outTime. That costs a point in calcScore.
            if (!g_outTime) {
                int l = g_add;
                g_g -= l >= 0 ? l : -l;
                if (g_g < 0)
                    g_outTime = true;
            }
            // The press flag is still set on the first frame after a release, so every release
            // reverses the sweep direction.
            if (g_hasTouchRight)
                g_add = -g_add;
            if (!isring() || g_first < 2)
                g_CurRotate = (g_CurRotate + (512 + g_add)) % 512;
            g_hasTouchRight = false;
            if (g_gameType == -5 && g_startturnline != -1 && g_rateTime == -1) {
                int l1 = AppTHQpeve.getGameTime();
                int k2 = (l1 - g_startTurnTime) * 14;
                if (k2 >= g_minspace) {
                    setScore(g_gamescore - g_thisTimeScore);
                    g_ratestr = AppTHQpeve.getString(200);
                    g_rateTime = l1;
                }
            }
        }
    }

    public static boolean isExitSuit() {
        if (g_gameType == -5 || g_gameType == -3 || g_gameType == -6 || g_gameType == -1 || g_gameType == 3)
            return true;
        else
            return false;
    }

    private static final void checkHits() {
        g_bonus_str = null;
        if (g_first >= g_ballNum) {
            if (g_gameType == 0)
                checkBonusStation();
            return;
        }
        // Ring4 games check only the next target in order (index g_first). Other games check every
        // station on each frame.
        if (g_ring4) {
            if (isring() && g_first > 0)
                checkRingHit(g_first);
            else
                checkStation(g_first);
            return;
        }
        for (int i = 0; i < g_ballNum; i++)
            checkStation(i);

    }

    private static final void checkEnd() {
        if (g_restore_score != 0)
            return;
        int i = AppTHQpeve.getGameTime();
        if (g_gameType == 0) {
            // Type 0 ends when no bonus presses are left and the key is up, or when time runs out.
            // Time running out with bonus left gives 204, otherwise 203.
            if (g_bonus == 0 && !isPressed() || i > g_ratesort()) {
                g_restore_score = i;
                g_thisTimeScore = 0;
                g_resultStr = AppTHQpeve.getString(g_bonus != 0 ? 204 : 203);
                g_thisTurnTime = i;
            }
        } else
        if (g_first >= g_ballNum && g_ballNum > 0 || i > g_ratesort()) {
            // Type -5 waits until elapsed × 14 exceeds twice g_minspace after the last turn, so
            // the late rating can still apply before the end is stamped.
            if (g_gameType == -5) {
                int j = (i - g_startTurnTime) * 14;
                if (j > g_minspace << 1)
                    g_restore_score = i;
            } else {
                g_restore_score = i;
            }
            if (i > g_ratesort() && g_resultStr == null)
                g_resultStr = AppTHQpeve.getString(204);
        }
    }

    private static final void checkStation(int i) {
        if (g_isVisitedPoint[i])
            return;
        if (isPressed() || !g_isinGoalX(i))
            return;
        int j = g_depositX[i];
        int k = g_depositY[i];
        int l = hitTest(j, k);
        if (l == 0)
            return;
        if (g_gameType == 0) {
            if (g_lastBounds == -1)
                g_lastBounds = 0;
            g_hadHit[g_lastBounds] = g_successmode[i];
            g_lastBounds++;
            if (g_lastBounds == 3) {
                byte byte0 = g_hadHit[0];
                byte byte1 = g_hadHit[1];
                byte byte2 = g_hadHit[2];
                // Three hits of the same mode give +1 bonus, three different modes give +2, and a
                // pair gives nothing. The pattern is saved and the count restarts either way.
                if (byte0 == byte1 && byte0 == byte2) {
                    setBonus(g_bonus + 1);
                    g_bonus_str = " +1";
                } else
                if (byte0 != byte1 && byte0 != byte2 && byte1 != byte2) {
                    setBonus(g_bonus + 2);
                    g_bonus_str = " +2";
                }
                saveHitPattern(byte0, byte1, byte2);
                g_lastBounds = 0;
            }
        } else
        if (g_gameType == 4 && g_first == 0)
            g_spare = g_cur_y;
        onHit(i, j, k, l);
    }

    private static final void checkBonusStation() {
        if (isPressed())
            return;
        int i = g_hitX;
        int j = g_hitY;
        int k = hitTest(i, j);
        if (k != 0) {
            onHit(-1, i, j, k);
            // A bonus hit with presses left starts a harder round. The sweep becomes |g_add| + 3,
            // the targets shrink by 4096, and the stations respawn.
            if (g_gameType == 0 && g_bonus > 0) {
                int l = g_add;
                g_add = (l < 0 ? -l : l) + 3;
                g_minspace -= 4096;
                CleanStations();
                init(false);
                clearVisited();
                g_first = 0;
                AppTHQpeve.redraw(AppTHQpeve.screenBuffer.getGraphics());
            }
        }
    }

    private static final void saveHitPattern(int i, int j, int k) {
        boolean flag = false;
        byte byte0 = AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerHitPattern[0] : AppTHQpeve.g_hitPattern[0];
        byte byte1 = AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerHitPattern[1] : AppTHQpeve.g_hitPattern[1];
        byte byte2 = AppTHQpeve.g_careerMode ? AppTHQpeve.g_careerHitPattern[2] : AppTHQpeve.g_hitPattern[2];
        boolean flag1 = byte0 != byte1 && byte0 != byte2 && byte1 != byte2;
        // An all-same triple is saved unless the stored one is all-different. A mixed triple is
        // saved when the career pattern state is 0 or the stored one is also mixed. An
        // all-different triple is always saved.
        if (i == j || i == k) {
            if (i == j && i == k) {
                if (!flag1)
                    flag = true;
            } else {
                boolean flag2 = byte0 == byte1 && byte0 == byte2;
                if (AppTHQpeve.g_careerPatternState == 0 || !flag2 && !flag1)
                    flag = true;
            }
        } else {
            flag = true;
        }
        if (flag) {
            if (AppTHQpeve.g_careerMode) {
                AppTHQpeve.g_careerHitPattern[0] = (byte)i;
                AppTHQpeve.g_careerHitPattern[1] = (byte)j;
                AppTHQpeve.g_careerHitPattern[2] = (byte)k;
                AppTHQpeve.g_careerPatternState = 3;
            } else {
                AppTHQpeve.g_hitPattern[0] = (byte)i;
                AppTHQpeve.g_hitPattern[1] = (byte)j;
                AppTHQpeve.g_hitPattern[2] = (byte)k;
                AppTHQpeve.g_patternState = 2;
            }
        }
    }

    public static boolean g_isinGoalX(int i) {
        if (g_gameType == -3) {
            // Type -3 stations are live only in phases 1 to 3 of a 6-phase, 12 s cycle, which is 6
            // s on. Each station index shifts the cycle by 1650 ms.
            int j = ((AppTHQpeve.getGameTime() + i * 1650) / 2000) % 6;
            if (j < 1 || j > 3)
                return false;
        }
        return true;
    }

    private static void onHit(int i, int j, int k, int l) {
        if (g_gameType == 0 && l == 2 && g_combo <= 1 && !g_outTime) {
            setBonus(g_bonus + 1);
            // g_bonus_str is only ever set to null or to string literals, and Java interns
            // literals, so reference comparison matches here. Each perfect hit steps the suffix
            // up, from +1 to +2 to +3.
            if (g_bonus_str == " +2")
                g_bonus_str = " +3";
            else
            if (g_bonus_str == " +1")
                g_bonus_str = " +2";
            else
                g_bonus_str = " +1";
        }
        // i is -1 for the type 0 bonus station, which has no visited slot.
        if (i >= 0) {
            g_isVisitedPoint[i] = true;
            AppTHQpeve.invalidate();
            AppTHQpeve.redraw(AppTHQpeve.screenBuffer.getGraphics());
        }
        g_rateTime = -1;
        resetSpeed();
        int i1 = getSize();
        g_thisTimeScore = calcScore(l, i1);
        g_thisTurnTime = AppTHQpeve.getGameTime();
        g_gainedX = AppTHQpeve.fromFixed(j);
        g_gainedY = AppTHQpeve.fromFixed(k);
        AppTHQpeve.setText(getRating(g_thisTimeScore, i1 + 2));
        if (g_gameType == 0 && g_bonus_str != null)
            AppTHQpeve.g_textBuffer.append(g_bonus_str);
        g_tipsstr = AppTHQpeve.g_textBuffer.toString();
        setScore(g_gamescore + g_thisTimeScore);
        g_combo = 0;
        g_first++;
        g_g = 768;
        g_outTime = false;
        g_startturnline = i;
        if (g_startTurnTime == -1) {
            g_startTurnTime = g_thisTurnTime;
            // On the first hit in short-space types, the station moves to where the cursor is.
            // Rings also copy it into slot 1, the second target.
            if (g_shortSpace) {
                g_depositX[i] = g_cur_x;
                g_depositY[i] = g_cur_y;
                if (isring()) {
                    g_depositX[1] = g_cur_x;
                    g_depositY[1] = g_cur_y;
                }
            }
        }
        if ((!AppTHQpeve.g_goldenGolf || difficulty == 2) && g_first == g_ballNum)
            g_resultStr = AppTHQpeve.getString(199);
    }

    private static final void checkRingHit(int i) {
        if (g_isVisitedPoint[i])
            return;
        int j;
        if (isPressed())
            if ((j = matchZone()) != 0) {
                int l = g_depositX[i];
                int k2 = g_depositY[i];
                onHit(i, l, k2, j);
            }
    }

    private static final int matchZone() {
        int k = g_CurRotate;
        int i1;
        // The angle runs 0..511. 312 to 328 scores 2 and 288 to 352 scores 1, both centred on 320.
        if (k >= 312 && k <= 328) {
            i1 = 2;
        } else
        if (k >= 288 && k <= 352) {
            i1 = 1;
        } else {
            i1 = 0;
        }
        return i1;
    }

    private static final int hitTest(int i, int j) {
        if (g_gameType == 4) {
            // Type 4 tests rectangles, wide before the first hit and tall after it. With a 14 px
            // target, k = 9: first the inner area is |dx| <= 53 and |dy| <= 4, and the outer is
            // |dx| <= 60 and |dy| <= 9.
            int k = AppTHQpeve.fromFixed(g_minspace) * 2 / 3;
            int l = AppTHQpeve.min(240, 320) / 2;
            int i1 = g_first == 0 ? l : k << 1;
            int j1 = g_first == 0 ? k << 1 : l;
            int k1 = g_first == 0 ? i1 - 14 : k - k % 2;
            int l1 = g_first == 0 ? k - k % 2 : j1 - 14;
            int i2 = i - g_cur_x;
            int j2 = AppTHQpeve.fromFixed(i2 < 0 ? -i2 : i2);
            int k2 = j - g_cur_y;
            int l2 = AppTHQpeve.fromFixed(k2 < 0 ? -k2 : k2);
            if (j2 <= k1 / 2 && l2 <= l1 / 2)
                return 2;
            if (j2 <= i1 / 2 && l2 <= j1 / 2)
                return 1;
        } else
        if (inEllipse(AppTHQpeve.fromFixed(g_cur_x), AppTHQpeve.fromFixed(g_cur_y), AppTHQpeve.fromFixed(i), AppTHQpeve.fromFixed(j), AppTHQpeve.fromFixed(getFullgotPar())))
            return 2;
        else
        if (inEllipse(AppTHQpeve.fromFixed(g_cur_x), AppTHQpeve.fromFixed(g_cur_y), AppTHQpeve.fromFixed(i), AppTHQpeve.fromFixed(j), AppTHQpeve.fromFixed(g_minspace)))
            return 1;
        return 0;
    }

    /**
     * The inner target for a perfect hit has half the outer radius.
     */
    public static final int getFullgotPar() {
        return g_minspace / 2;
    }

    // ellipse with horizontal radius i1 + 2 and vertical radius half of that
    private static final boolean inEllipse(int i, int j, int k, int l, int i1) {
        i1 += 2;
        long l1 = i1;
        l1 *= l1;
        long l2 = i1 / 2;
        l2 *= l2;
        long l3 = k - i;
        long l4 = l - j;
        l3 *= l3;
        l4 *= l4;
        long l5 = l3 * l2 + l4 * l1 - l1 * l2;
        return l5 <= 0L;
    }

    /**
     * The base is j (5 from getSize). A first-press hit loses 1 when out of time, except in type
     * -5. Extra presses subtract the combo count but never go below 1. A perfect hit (i == 2) adds
     * 2, so the maximum is 7.
     */
    private static final int calcScore(int i, int j) {
        int k;
        if (g_combo <= 1)
            k = j - (!g_outTime || g_gameType == -5 ? 0 : 1);
        else
            k = AppTHQpeve.max(1, j - g_combo);
        if (i == 2)
            k += 2;
        return k;
    }

    public static final String g_scoreString() {
        AppTHQpeve.setText(AppTHQpeve.getString(205));
        AppTHQpeve.insertValue(AppTHQpeve.g_textBuffer, 0, String.valueOf(g_gamescore));
        return AppTHQpeve.g_textBuffer.toString();
    }

    public static final String g_BossName() {
        int i = AppTHQpeve.calcReward(g_gamescore);
        if (i > 0) {
            AppTHQpeve.setText(AppTHQpeve.getString(206));
            AppTHQpeve.insertValue(AppTHQpeve.g_textBuffer, 0, String.valueOf(i));
            String s = AppTHQpeve.g_textBuffer.toString();
            return s;
        } else {
            return null;
        }
    }

    /**
     * With j = 7 the thresholds are 4, 3, 2 and 1. So 7 gives 198, 4 to 6 give 197, 3 gives 196, 2
     * gives 195, 1 gives 194 and 0 gives 193.
     */
    private static final String getRating(int i, int j) {
        if (i == j)
            return AppTHQpeve.getString(198);
        if (i >= j * 7 / 10)
            return AppTHQpeve.getString(197);
        if (i >= j * 5 / 10)
            return AppTHQpeve.getString(196);
        if (i >= j * 4 / 10)
            return AppTHQpeve.getString(195);
        if (i >= j * 2 / 10)
            return AppTHQpeve.getString(194);
        else
            return AppTHQpeve.getString(193);
    }

    private static final int getSize() {
        return 5;
    }

    private static final int gettempx() {
        return 100 + AppTHQpeve.getLevelOffset();
    }

    private static final int getNextDegree() {
        return 98 + AppTHQpeve.getLevelOffset();
    }

    private static final boolean isPressed() {
        return AppTHQpeve.isKeyPressed();
    }

    public static final int isinterval() {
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
    public static final int findPath(int i, int j, int k, int l, int i1) {
        // When start and goal are the same, the path has length 0 and its single entry is the
        // goal.
        if (j == l && k == i1) {
            AppTHQpeve.g_pathLength[i] = 0;
            AppTHQpeve.g_pathX[i][0] = (byte)l;
            AppTHQpeve.g_pathY[i][0] = (byte)i1;
            return 1;
        }
        if (openList == null) {
            openList = new long[70];
        }
        if (closeList == null) {
            closeList = new long[70];
        }
        openNum = 0;
        closeNum = 0;
        addOpen(-1, j, k, j, k, l, i1);
        while (true) {
            int j1 = findLowest(openList, openNum);
            if (j1 == -1) {
                return 0;
            }
            int k1 = getNodeX(openList, j1);
            int l1 = getNodeY(openList, j1);
            int i2 = moveToClosed(j1);
            if (i2 == -1) {
                int k2 = closeNum - 1;
                buildPath(i, j, k, getNodeX(closeList, k2), getNodeY(closeList, k2));
                return 2;
            }
            int j2 = getNodeF(closeList, i2);
            if (j2 > 70) {
                buildPath(i, j, k, k1, l1);
                return 2;
            }
            if (k1 == l && l1 == i1) {
                buildPath(i, j, k, k1, l1);
                return 1;
            }
            boolean flag = true;
            // Neighbours are tried in the order up, right, down, left, and expansion stops at the
            // first one that cannot be queued.
            if (flag)
                flag = checkNeighbor(i, i2, k1, l1, k1, l1 - 1, l, i1);
            if (flag)
                flag = checkNeighbor(i, i2, k1, l1, k1 + 1, l1, l, i1);
            if (flag)
                flag = checkNeighbor(i, i2, k1, l1, k1, l1 + 1, l, i1);
            if (flag)
                flag = checkNeighbor(i, i2, k1, l1, k1 - 1, l1, l, i1);
            if (!flag) {
                buildPath(i, j, k, k1, l1);
                return 2;
            }
        }
    }

    private static final void buildPath(int i, int j, int k, int l, int i1) {
        int j1 = 0;

        for (int l1 = l; (l1 != j || i1 != k) && j1 < 70; j1++) {
            AppTHQpeve.g_pathX[i][j1] = (byte)l1;
            AppTHQpeve.g_pathY[i][j1] = (byte)i1;
            int i2 = findNode(closeList, closeNum, l1, i1);
            int j2 = getNodeDir(closeList, i2);
            // The bits are read as a step back toward the parent: 2 means +x, 8 means -x, 4 means
            // +y and 1 means -y. The walk runs from the end node to the start and writes at most
            // 70 entries.
            l1 += ((j2 & 2) == 0 ? 0 : 1) + ((j2 & 8) == 0 ? 0 : -1);
            i1 += ((j2 & 4) == 0 ? 0 : 1) + ((j2 & 1) == 0 ? 0 : -1);
        }

        // The stored length is one less than the entries written, and the start cell itself is
        // never written.
        j1--;
        AppTHQpeve.g_pathLength[i] = (byte)j1;
    }

    /**
     * Returns false only when the open list is full. Closed or blocked neighbours are skipped and
     * still return true.
     */
    private static final boolean checkNeighbor(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        int i2 = findNode(closeList, closeNum, i1, j1);
        if (i2 != -1)
            return true;
        if (!AppTHQpeve.isBlocked(i, i1, j1)) {
            int j2 = findNode(openList, openNum, i1, j1);
            if (j2 == -1) {
                boolean flag = addOpen(j, k, l, i1, j1, k1, l1);
                if (!flag)
                    return false;
            } else {
                int i3 = getNodeG(openList, j2);
                int k2 = getNodeG(closeList, j) + 2;
                if (k2 < i3) {
                    long l2 = getNodeH(openList, j2);
                    long l4 = AppTHQpeve.directionCode(k - i1, l - j1);
                    // The + binds tighter than <<, so f is stored as (k2 + l2) << 20. The node
                    // keeps its h and gets a fresh direction toward the new parent j.
                    openList[j2] = (long)i1 << 36 | (long)j1 << 28 | k2 + l2 << 20 | k2 << 12 | l2 << 4 | l4;
                }
            }
        }
        return true;
    }

    // node layout: x << 36 | y << 28 | f << 20 | g << 12 | h << 4 | direction
    private static final boolean addOpen(int i, int j, int k, int l, int i1, int j1, int k1) {
        if (openNum == 70)
            return false;
        // The root node gets g = 0 and each step adds 2. h is the Manhattan distance to the goal,
        // for example (3,4) to (6,1) gives 3 + 3 = 6.
        long l2 = i == -1 ? 0L : getNodeG(closeList, i) + 2;
        int l1 = l - j1;
        int i2 = i1 - k1;
        long l3 = (l1 < 0 ? -l1 : l1) + (i2 < 0 ? -i2 : i2);
        long l4 = l2 + l3;
        long l5 = AppTHQpeve.directionCode(j - l, k - i1);
        // Each field is 8 bits, so x, y, f, g and h must stay below 256 or they spill into the
        // next field up. The low 4 bits hold the direction from this node back to its parent.
        openList[openNum] = (long)l << 36 | (long)i1 << 28 | l4 << 20 | l2 << 12 | l3 << 4 | l5;
        openNum++;
        return true;
    }

    /**
     * The scan runs from the last slot down and only a strictly lower f replaces the best. On a
     * tie the newest node wins.
     */
    private static final int findLowest(long al[], int i) {
        int j = 0x7fffffff;
        int k = -1;
        int l = i - 1;
        do {
            if (l < 0)
                break;
            int i1 = getNodeF(al, l);
            if (i1 < j) {
                j = i1;
                k = l;
            }
            l--;
        } while (true);
        return k;
    }

    /**
     * Returns -1 and leaves the open list untouched when the closed list is full. Otherwise the
     * slot is removed by shifting the tail down, which keeps openList packed from index 0.
     */
    private static final int moveToClosed(int i) {
        if (closeNum == 70)
            return -1;
        long l = openList[i];
        if (openNum > i + 1) {
            System.arraycopy(openList, i + 1, openList, i, openNum - i - 1);
        }
        openNum--;
        closeList[closeNum] = l;
        closeNum++;
        return closeNum - 1;
    }

    private static final int findNode(long al[], int i, int j, int k) {
        for (int l = i - 1; l >= 0; l--)
            if (getNodeX(al, l) == j && getNodeY(al, l) == k)
                return l;

        return -1;
    }

    private static final int getNodeX(long al[], int i) {
        long l = al[i] & 0xff000000000L;
        l >>= 36;
        return (int)l;
    }

    private static final int getNodeY(long al[], int i) {
        long l = al[i] & 0xff0000000L;
        l >>= 28;
        return (int)l;
    }

    private static final int getNodeF(long al[], int i) {
        long l = al[i] & 0xff00000L;
        l >>= 20;
        return (int)l;
    }

    private static final int getNodeG(long al[], int i) {
        long l = al[i] & 0xff000L;
        l >>= 12;
        return (int)l;
    }

    private static final int getNodeH(long al[], int i) {
        long l = al[i] & 0xff0L;
        l >>= 4;
        return (int)l;
    }

    private static final int getNodeDir(long al[], int i) {
        long l = al[i] & 15L;
        return (int)l;
    }
}
