import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQpeve extends MIDlet implements Runnable {
    private static boolean running;
    static int maxWaitMs = 60;
    protected static GameCanvas canvas;
    private static Display display;
    private static AppTHQpeve instance;
    private static Object lock = new Object();
    private static byte[] rawData;
    private static int rawDataToggleTime;
    private static Graphics screenGraphics;
    private static int viewWidth;
    private static int viewHeight;
    private static int originX;
    private static int originY;
    // Saved clip frames, six ints each: x, y, offsetX, offsetY, width, height
    private static int[] clipStack = new int[72];
    /**
     * Counts ints, not frames, so it is a multiple of six between calls.
     */
    private static int clipStackSize;
    private static final int[] soundQueue = new int[16];
    private static int soundQueueSize;
    protected static final Object[] soundData = new Object[11];
    private static LayoutData[] sampleInfos = new LayoutData[11];
    /**
     * A single playback slot, so the channel loops only ever touch index 0.
     */
    private static CacheSlot[] channels = new CacheSlot[1];
    /**
     * Indexed by channel 0..2, and only channel 1 starts enabled. A channel also needs a non-zero
     * channelVolumes entry to play.
     */
    private static boolean[] soundEnabled = {false, true, false};
    private static boolean audioLoaded;
    private static boolean stopped;
    private static int[] channelVolumes = {0, 1, 0};
    private static int[] savedVolumes = {0, 1, 0};
    private static boolean[] channelFlags = new boolean[3];
    /**
     * -1 means the channel has no active sample.
     */
    private static int[] activeSamples = {-1, -1, -1};
    private static int pageIndex;
    private static final int TOTAL_STRINGS = 191;
    private static String[] stringTable = new String[TOTAL_STRINGS];
    private static final int[] stringOffsets = new int[TOTAL_STRINGS];
    private static String checkReport;
    private static int[] sineTable = new int[129];
    private static int[] loadProgress;
    private static byte[] dataBlock;
    private static DataInputStream resourceStream;
    private static int loadMask;
    private static int loadIndex;
    private static int resourceStreamPos;
    private static int[] extraSprites;
    private static boolean stringsReady;
    private static boolean imagesReady;
    private static boolean audioReady;
    private static boolean loadEventsDone;
    private static long loadStartTime;
    private static boolean loadStarted;
    private static boolean reloadRequested;
    private static byte[][] spriteData;
    private static byte[][] imageInfo;
    private static byte[][] paletteData;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int imageCount;
    private static boolean pixelBlockPending;
    private static byte[] pixelData;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean cacheValid;
    private static byte[][] glyphValues;
    private static short[][] glyphRanges;
    private static byte[][] layerFrames;
    private static short[][] layerRanges;
    private static byte[][] textStyles;
    private static byte[][] kerningValues;
    private static short[][] kerningRanges;
    private static Font[] fonts;
    private static String glyphPreviewText;
    private static int glyphPreviewFont;
    private static int glyphPreviewScroll;
    private static int keypadCode;
    private static long heldActions;
    private static long pressedActions;
    private static long releasedActions;
    private static byte[] heldKeys;
    private static byte[] pressedKeys;
    private static byte[] releasedKeys;
    private static int keyPressTime;
    private static int keyReleaseTime;
    private static int tableCount;
    private static int chunk;
    private static byte[][] tableData;
    private static byte[][] tableColumnWidths;
    private static short[] tableRowCounts;
    private static byte[] decodeBuffer;
    private Timer timer;
    private GameTask gameTask;
    private static int languageCount;
    private static String languageCode;
    private static int currentLanguage;
    private static String languageCodes;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final Layer[] layers;
    private static short[] lineLengths;
    private static char lineStyle;
    private static int maxLineWidth;
    private static int[] crcTable;
    private static int choiceCursor;
    private static int languageCursor;
    private static int typeCursor;
    private static int adlerStart;
    private static int adlerLow;
    private static int adlerHigh;
    private static Thread[] threads;
    private static String[] labels;
    private static Image[] icons;
    private static int splashIndex;
    private static int repeatCount;
    static int animPhase;
    private static volatile int gameState;
    private static boolean destroyed;
    private static volatile boolean ready;
    private static byte[][] stateCellMasks;
    private static int[] listPositions;
    private static final SharedState sharedState;
    private static int currentState;
    private static int pendingCell;
    private static int[] slotCells;
    private static int[] listCells;
    private static int listLength;
    private static int stateEnterTime;
    private static int stateDeadline;
    private static int nearestIndex;
    private static boolean repaintPending;
    private static boolean fullRepaintPending;
    private static boolean fullRepaintInProgress;
    private static Layer activeLayer;
    private static int optionCount;
    private static int optionIndex;
    private static boolean onceCommandRun;
    private static boolean timeLimitFired;
    private static boolean blinkOn;
    private static boolean switchingState;
    private static int queuedPageCell;
    private static int[] parentStates;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutLeft;
    private static int layoutTop;
    private static int layoutBottom;
    static StringBuffer textBuffer;
    private static StringBuffer scoreLineBuffer;
    private static boolean textDirty;
    private static boolean textWrapped;
    private static String messageText;
    private static boolean messageShown;
    private static int[] figureX;
    private static int[] figureY;
    private static byte[] figureSpriteIds;
    private static byte[] figureFrames;
    private static byte[][] figureLooks;
    private static int figureCount;
    private static byte[] figureSpriteOffsets;
    private static byte[] figureFreezeFlags;
    private static byte[] toolUses;
    static int cycleCounter;
    private static byte[] treatmentSteps;
    private static boolean cheatsEnabled;
    private static boolean cheatUsed;
    private static byte[] caseCostByDifficulty;
    static final byte[] hitRadiusByDifficulty;
    static final byte[] angleStepByDifficulty;
    static final byte[] extraTargetsByDifficulty;
    private static byte[] lookChoiceCounts;
    private static byte[] gradeThresholds;
    private static String gameTitle;
    private static int[] defaultHighScores;
    private static int scoreIndex;
    private static int miniGameTime;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean softKeysAsText;
    static boolean examMode;
    private static boolean treatmentMode;
    private static byte[] firstFigureLook;
    private static byte[] secondFigureLook;
    private static int examBar;
    private static int treatmentBar;
    private static int shownCaseScore;
    private static int roundScoreSum;
    private static char[] caseScoreDigits;
    private static int caseScoreDigitCount;
    private static int patientKind;
    private static int animStep;
    private static int caseRow;
    private static int forcedCaseRow;
    private static int wrongExamPicks;
    static boolean wrongExamPicked;
    private static int bonusIconCount;
    private static int targetHighlightMode;
    private static int firstFindingRow;
    private static int secondFindingRow;
    private static boolean firstFindingFound;
    private static boolean secondFindingFound;
    private static boolean[] examRowsUsed;
    private static int firstCaseIcon;
    private static int secondCaseIcon;
    private static int thirdCaseIcon;
    private static boolean questionMarkAfterIcons;
    private static boolean newFindingFound;
    private static int firstTreatmentRow;
    private static int secondTreatmentRow;
    private static boolean firstTreatmentDone;
    private static boolean secondTreatmentDone;
    private static int maxBarTotal;
    private static int countedPoints;
    private static int treatmentBarPulses;
    private static int examBarPulses;
    private static int pulseTimer;
    private static int lastPhaseTime;
    private static int pointsCountedTime;
    private static boolean resultDone;
    private static boolean anyPatientDone;
    private static boolean hungerWarned;
    private static boolean gameInProgress;
    private static byte patientsLeft;
    private static boolean patientReady;
    private static byte[] highScoreNameFlags;
    private static int[] highScores;
    private static byte[] queueStates;
    private static int[] queueScores;
    private static boolean unlockNoticeSeen;
    private static boolean[] examsEverPlayed;
    private static boolean[] treatmentsEverPlayed;
    private static boolean[] tutorialSeen;
    private static byte[] saveBytes;
    private static int maxBarTotalSum;
    static byte difficulty;
    private static int gamePoints;
    private static int sceneOffsetX;
    private static int sceneOffsetY;
    static int avatarId;
    static int avatarOffset;
    static int iconBase;
    static int targetIconStyle;
    static boolean animateTargetIcons;
    static int arrowDir;
    private static int titleTextChoice;
    private static int cursorMoveTime;
    private static String titleText;
    private static int examRow;
    private static int treatmentRow;
    private static int previousCarouselRow;
    private static int creditsY;
    private static int carouselStep;
    private static int carouselScrollTime;
    private static int creditsLine;
    private static boolean captionShown;
    private static boolean panelIconsShown;
    private static String gameLinkName;
    private static String gameLinkUrl;
    private static boolean gameLinkEnabled;
    private static boolean gameLinkMustExit;
    private static int pendingLoadEvents;
    private static int loadStepEvents;

    static {
        // Quarter sine wave scaled to 65536, built by an incremental rotation in 24-bit fixed point
        long sin = 0L;
        // 16777216 is 1.0 in 24-bit fixed point, so the rotation starts at angle 0 with sin 0.
        long cos = 16777216L;
        long versineStep = 1263L;
        long sineStep = 205882L;
        for (int step = 0; step < 128; step++) {
            // The sine update needs cos from before this step; using the updated value would skew
            // every later entry.
            long previousCos = cos;
            cos -= (versineStep * cos >> 24) + (sineStep * sin >> 24);
            sin += (sineStep * previousCos >> 24) - (versineStep * sin >> 24);
            // Shifting by 8 rescales from 2^24 to 65536. Entry 0 stays 0 from the array default,
            // and entries 1..128 run up to the quarter turn.
            sineTable[step + 1] = (int) (sin >> 8);
        }
        loadProgress = new int[2];
        dataBlock = new byte[4998];
        loadStarted = false;
        spriteData = new byte[78][];
        textStyles = new byte[3][];
        fonts = new Font[3];
        glyphPreviewFont = -1;
        glyphPreviewScroll = 0;
        keypadCode = -1;
        heldKeys = new byte[32];
        pressedKeys = new byte[32];
        releasedKeys = new byte[32];
        decodeBuffer = new byte[5199];
        layers = new Layer[4];
        lineLengths = new short[20];
        threads = new Thread[4];
        labels = new String[5];
        gameState = 0;
        stateCellMasks = new byte[103][6];
        listPositions = new int[103];
        sharedState = new SharedState();
        currentState = 0;
        pendingCell = -1;
        slotCells = new int[6];
        listCells = new int[16];
        stateDeadline = Integer.MAX_VALUE;
        switchingState = false;
        queuedPageCell = -128;
        parentStates = new int[103];
        layoutWidth = 128;
        layoutHeight = 128;
        // With layoutWidth and layoutHeight of 128, layoutLeft is 64 - 220 - 22 = -178 and
        // layoutTop is 64 - 44 + 22 = 42.
        layoutLeft = layoutWidth / 2 - 220 - 22;
        layoutTop = layoutHeight / 2 - 44 + 22;
        layoutBottom = scaleCoord(98, 106) - 22;
        textBuffer = new StringBuffer(500);
        scoreLineBuffer = new StringBuffer(40);
        figureX = new int[3];
        figureY = new int[3];
        figureSpriteIds = new byte[3];
        figureFrames = new byte[3];
        figureLooks = new byte[3][5];
        figureSpriteOffsets = new byte[2];
        figureFreezeFlags = new byte[2];
        toolUses = new byte[2];
        treatmentSteps = new byte[5];
        caseCostByDifficulty = new byte[]{1, 1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5};
        hitRadiusByDifficulty = new byte[]{1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4};
        angleStepByDifficulty = new byte[]{1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5};
        extraTargetsByDifficulty = new byte[]{1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 4};
        lookChoiceCounts = new byte[]{2, 10, 10, 10, 10};
        gradeThresholds = new byte[]{99, 90, 70, -1};
        gameTitle = "Pet Vet";
        firstFigureLook = new byte[5];
        secondFigureLook = new byte[5];
        caseScoreDigits = new char[]{'0', '0', '0'};
        examRowsUsed = new boolean[4];
        highScoreNameFlags = new byte[10];
        highScores = new int[10];
        queueStates = new byte[10];
        queueScores = new int[10];
        examsEverPlayed = new boolean[4];
        treatmentsEverPlayed = new boolean[5];
        tutorialSeen = new boolean[4];
        saveBytes = null;
        titleTextChoice = 0;
        cursorMoveTime = -1;
    }

    /**
     * Unrecognised commands are ignored.
     */
    private static void applyRecordDefaults(String command) {
        if (command.equals("la")) {
            currentLanguage = -1;
            return;
        }
        if (command.equals("gd")) {
            resetGdFields();
            return;
        }
        if (command.equals("pevegf")) {
            resetSavedGame();
        }
    }

    /**
     * With originX 30 and a packed x of 50, offsetX is 20, so the area starts 20 + x to the right
     * of the current frame.
     */
    static final void pushClipRect(long rect, int x, int y) {
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        int offsetY = ((int) (rect >> 32) & 0xffff) - originY;
        int offsetX = ((int) (rect >> 48) & 0xffff) - originX;
        pushClipArea(offsetX + x, offsetY + y, width, height, offsetX, offsetY);
    }

    private static void pushClip(int x, int y, int width, int height) {
        pushClipArea(x, y, width, height, x, y);
    }

    /**
     * At least one frame must stay beneath the one being popped, because the restored width and
     * height are read from the enclosing frame's last two slots. Popping the outermost frame would
     * index -1.
     */
    static final void popClip() {
        // Skips the popped frame's own width and height, then reads its offsets and position in
        // reverse push order.
        clipStackSize -= 2;
        int offsetY = clipStack[--clipStackSize];
        int offsetX = clipStack[--clipStackSize];
        int translateY = clipStack[--clipStackSize];
        int translateX = clipStack[--clipStackSize];
        int height = viewHeight = clipStack[clipStackSize - 1];
        int width = viewWidth = clipStack[clipStackSize - 2];
        // Undoes the push translation, then sets the clip to the enclosing frame's full size.
        // setClip replaces the clip; clipRect could only narrow it further.
        screenGraphics.translate(-translateX, -translateY);
        setClip(screenGraphics, 0, 0, width, height);
        originX -= offsetX;
        originY -= offsetY;
    }

    private static void fillClip(int color) {
        setColor(screenGraphics, color);
        fillRect(screenGraphics, 0, 0, viewWidth, viewHeight);
    }

    // Packs x, y, width and height into 16 bits each
    private static long packRect(int x, int y, int width, int height) {
        // Each field must lie in 0..65535, or it spills into the next field. Width must stay below
        // 32768 because its shift is done in int and would sign-extend over x and y. For example,
        // packRect(10, 20, 100, 50) gives 0x000A001400640032.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    private static int rectX(long rect) {
        return (int) (rect >> 48) & 0xffff;
    }

    private static int rectY(long rect) {
        return (int) (rect >> 32) & 0xffff;
    }

    static final int rectWidth(long rect) {
        return (int) (rect >> 16) & 0xffff;
    }

    static final int rectHeight(long rect) {
        return (int) rect & 0xffff;
    }

    /**
     * Each push takes six ints, so the 72-int stack holds at most 12 nested frames.
     */
    private static final void pushClipArea(int x, int y, int width, int height, int offsetX, int offsetY) {
        clipStack[clipStackSize++] = x;
        clipStack[clipStackSize++] = y;
        clipStack[clipStackSize++] = offsetX;
        clipStack[clipStackSize++] = offsetY;
        clipStack[clipStackSize++] = width;
        viewWidth = width;
        clipStack[clipStackSize++] = height;
        viewHeight = height;
        // Translating first puts the clip rectangle at (0, 0) on the new local origin. clipRect
        // intersects with the current clip, so a nested frame never draws outside its parent.
        screenGraphics.translate(x, y);
        screenGraphics.clipRect(0, 0, width, height);
        // originX and originY add up the offsets of all open frames. pushClipRect subtracts them
        // to turn absolute packed coordinates into local ones.
        originX += offsetX;
        originY += offsetY;
    }

    private static void queueMusicStop(int param) {
        queueSoundCommand(5, 63, 0, param);
    }

    private static void queueStopAll() {
        queueSoundCommand(7, 63, 0, 0);
    }

    static final boolean isSoundEnabled() {
        return soundEnabled[1];
    }

    /**
     * Types 1..3 play on channel type - 1, types 4..6 stop kind type - 4, and type 7 stops
     * everything.
     */
    private static final void queueSoundCommand(int type, int sample, int volume, int param) {
        int command = packCommand(type, sample, volume, param);
        // Once 16 commands are queued, further ones are dropped without notice.
        if (soundQueueSize < 16) {
            soundQueue[soundQueueSize++] = command;
        }
    }

    // Command layout: type in bits 28-31, sample in 22-27, volume in 15-21, parameter in 0-14
    private static final int packCommand(int type, int sample, int volume, int param) {
        // The type must stay within 1..7, because the decoders shift the masked top nibble
        // arithmetically and 8 or more would read back negative. Volume holds 0..127 and param
        // holds 0..32767. Sample 63, all six bits set, means every sample of a kind in stop
        // commands.
        return type << 28 | sample << 22 | volume << 15 | param;
    }

    /**
     * Only the first count entries are examined. Matches are overwritten with 0 in place, so the
     * queue length and order stay the same. A type or sample of -1 matches any value.
     */
    private static final void clearCommands(int count, int type, int sample) {
        for (int index = 0; index < count; index++) {
            if ((type == -1 || (soundQueue[index] & 0xf0000000) >> 28 == type)
                    && (sample == -1 || (soundQueue[index] & 0xfc00000) >> 22 == sample)) {
                soundQueue[index] = 0;
            }
        }
    }

    /**
     * Runs the queued sound commands in order, one pass per tick. A stop first cancels the plays
     * queued before it; a play that cannot start yet stays queued for the next pass.
     */
    private static final void runSoundQueue() {
        int kept = 0;
        for (int index = 0; index < soundQueueSize; index++) {
            int command = soundQueue[index];
            int type = (command & 0xf0000000) >> 28;
            int sample = (command & 0xfc00000) >> 22;
            if (type == 7) {
                clearCommands(kept, -1, -1);
                stopAllChannels();
            } else if (type >= 4) {
                clearCommands(kept, type - 3, sample == 63 ? -1 : sample);
                executeStop(command);
            } else if (type >= 1 && !executePlay(command)) {
                soundQueue[kept++] = command;
            }
        }
        soundQueueSize = 0;
        for (int index = 0; index < kept; index++) {
            if (soundQueue[index] != 0) {
                soundQueue[soundQueueSize++] = soundQueue[index];
            }
        }
    }

    private static final void stopAllChannels() {
        for (int index = 0; index < 1; index++) {
            if (channels[0] != null && channels[0].isPlaying(true)) {
                channels[0].stop();
            }
        }
        activeSamples[1] = -1;
        activeSamples[2] = -1;
    }

    /**
     * Channels 1 and 2 record their sample in activeSamples; channel 0 never does. An unknown
     * sample index returns true at once.
     */
    private static final boolean executePlay(int command) {
        int sampleIndex = (command & 0xfc00000) >> 22;
        int volume = (command & 0x3f8000) >> 15;
        int param = command & 0x7fff;
        int type = (command & 0xf0000000) >> 28;
        int channel = type - 1;
        if (sampleInfos[sampleIndex] == null) {
            return true;
        }
        if (type == 1) {
            if (stopped) {
                return true;
            }
        } else {
            // A sample already active on channel 1 or 2 only has its volume changed and is not
            // restarted.
            if (sampleIndex == activeSamples[1] || sampleIndex == activeSamples[2]) {
                if (stopped) {
                    return false;
                }
                CacheSlot slot;
                if ((slot = findChannel(sampleIndex)) != null) {
                    slot.setVolume(volume);
                    return true;
                }
                return false;
            }
            // A sample already sounding in the slot also just gets the new volume and becomes this
            // channel's active sample.
            for (int index = 0; index < 1; index++) {
                if (channels[0] != null && channels[0].isPlaying(true)
                        && channels[0].getSample().sampleId == sampleIndex) {
                    findChannel(sampleIndex).setVolume(volume);
                    activeSamples[channel] = sampleIndex;
                    return true;
                }
            }
        }
        if (!stopped) {
            if (soundEnabled[channel] && channelVolumes[channel] != 0) {
                // On channels 1 and 2 the request is dropped, returning true, once the current
                // sample's elapsed time exceeds the new sample's priority.
                if (channel != 0 && activeSamples[channel] != -1 && findChannel(activeSamples[channel]) != null
                        && findChannel(activeSamples[channel]).getElapsed() > sampleInfos[sampleIndex].priority) {
                    return true;
                }
                CacheSlot freeSlot = null;
                for (int index = 0; index < 1; index++) {
                    CacheSlot slot;
                    // An idle slot is reused. If it already holds this sample, it plays without
                    // setting the sample again.
                    if ((slot = channels[0]) != null && !slot.isPlaying(true)) {
                        if (slot.getSample() == sampleInfos[sampleIndex]) {
                            if (slot.tryPlay(param, volume)) {
                                if (channel != 0) {
                                    activeSamples[channel] = sampleIndex;
                                }
                                return true;
                            }
                            return false;
                        }
                        freeSlot = slot;
                    }
                }
                if (freeSlot == null) {
                    LayoutData sample = sampleInfos[sampleIndex];
                    int priority = sample.priority;
                    int kind = sample.kind;
                    int victim = -1;
                    int best = Integer.MAX_VALUE;
                    for (int index = 0; index < 1; index++) {
                        if (channels[0] != null && channels[0].isPlaying(true)) {
                            int elapsed = channels[0].getElapsed();
                            int playingKind = channels[0].getSample().kind;
                            // A playing kind-0 sample yields when elapsed <= the new priority. A
                            // playing non-zero kind yields to a kind-0 request only when elapsed <
                            // priority, and to a non-zero kind when elapsed <= priority.
                            if (playingKind == 0 && elapsed <= priority && elapsed <= best
                                    || playingKind != 0 && kind == 0 && elapsed < priority && elapsed < best
                                    || playingKind != 0 && kind != 0 && elapsed <= priority && elapsed < best) {
                                victim = 0;
                            }
                        }
                    }
                    CacheSlot chosen;
                    if (victim != -1) {
                        boolean looping = channels[0].getSample().looping;
                        int playingId = channels[0].getSample().sampleId;
                        int playingKind = channels[0].getSample().kind;
                        int playingVolume = channels[0].vol;
                        executeStop(packCommand(playingKind + 4, playingId, 0, 0));
                        // A looping sample displaced by a different kind is queued to play again
                        // at its old volume. This is skipped if the queue already holds a
                        // stop-all, a stop for its kind, or a play of that same sample.
                        if (looping && playingKind != kind) {
                            boolean requeue = true;
                            for (int index = 0; index < soundQueueSize; index++) {
                                int queuedType = (soundQueue[index] & 0xf0000000) >> 28;
                                int queuedSample = (soundQueue[index] & 0xfc00000) >> 22;
                                if (queuedType == 7
                                        || queuedType == playingKind + 4 && (queuedSample == 63 || queuedSample == playingId)
                                        || queuedType == playingKind + 1 && queuedSample == playingId) {
                                    requeue = false;
                                    break;
                                }
                            }
                            if (requeue) {
                                queueSoundCommand(playingKind + 1, playingId, playingVolume, 0);
                            }
                        }
                        chosen = channels[0];
                    } else {
                        chosen = null;
                    }
                    freeSlot = chosen;
                }
                if (freeSlot != null) {
                    freeSlot.setSample(sampleInfos[sampleIndex]);
                    if (freeSlot.tryPlay(param, volume)) {
                        if (channel != 0) {
                            activeSamples[channel] = sampleIndex;
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }
        // Reached when sound is stopped, the channel is disabled or its volume is 0. A one-shot
        // returns true here and a looping sample returns false.
        if (!sampleInfos[sampleIndex].looping) {
            return true;
        }
        return false;
    }

    private static final void executeStop(int command) {
        int sampleIndex = (command & 0xfc00000) >> 22;
        int type = (command & 0xf0000000) >> 28;
        // Sample 63 matches every sample of the kind. Channel 0 keeps no active sample, so only
        // channels 1 and 2 are cleared.
        int channel = type - 4;
        for (int index = 0; index < 1; index++) {
            if (channels[0] != null && channels[0].isPlaying(true) && channels[0].getSample().kind == channel
                    && (sampleIndex == 63 || channels[0].getSample().sampleId == sampleIndex)) {
                channels[0].stop();
            }
        }
        if (channel != 0) {
            activeSamples[channel] = -1;
        }
    }

    /**
     * The audio resource has 3 skipped bytes and a count byte, which must not exceed 11. Each
     * entry then has a presence flag, followed when set by looping, kind, group, priority, preload
     * and source.
     */
    private static void loadAudioIndex() {
        if (!audioLoaded) {
            try {
                Class appClass = instance.getClass();
                InputStream input = appClass.getResourceAsStream("/audio");
                DataInputStream stream;
                (stream = new DataInputStream(input)).skipBytes(3);
                int count = stream.readUnsignedByte();
                // offset tracks the absolute byte position. The first entry's flag moves it to 5
                // and its six fields to 11, which becomes the dataOffset of its length prefix; a
                // 100-byte block then brings it to 115.
                int offset = 4;
                for (int index = 0; index < count; index++) {
                    offset++;
                    if (stream.readBoolean()) {
                        boolean looping = stream.readBoolean();
                        int kind = stream.readUnsignedByte();
                        int group = stream.readUnsignedByte();
                        int priority = stream.readUnsignedByte();
                        boolean preload = stream.readBoolean();
                        byte source = stream.readByte();
                        offset += 6;
                        // A source other than -1 must name a present entry with a lower index,
                        // whose dataOffset is shared. Otherwise the lookup throws.
                        int dataIndex = source;
                        if (source == -1) {
                            dataIndex = index;
                        }
                        int dataOffset = offset;
                        if (dataIndex != index) {
                            dataOffset = sampleInfos[dataIndex].dataOffset;
                        }
                        sampleInfos[index] = new LayoutData(index, kind, group, priority, looping,
                                preload, dataIndex, dataOffset);
                        // Samples with their own data are followed by a length-prefixed block
                        if (source == -1) {
                            int length = stream.readInt();
                            stream.skipBytes(length);
                            offset += length + 4;
                        }
                    }
                }
                stream.close();
                for (int index = 0; index < 1; index++) {
                    channels[index] = new BasicCacheSlot();
                }
            } catch (Exception ignored) {}
            audioLoaded = true;
        }
    }

    /**
     * resourceStream only moves forward, and resourceStreamPos must equal its current byte position. A
     * dataOffset behind that position skips nothing, so blocks must be requested in ascending
     * offset order. Any failure returns null.
     */
    private static final byte[] readSampleData(LayoutData sample) {
        try {
            resourceStream.skipBytes(sample.dataOffset - resourceStreamPos);
            int length;
            byte[] data = new byte[length = resourceStream.readInt()];
            readFully(resourceStream, data, 0, length);
            // This is the position after the 4-byte length and the block: dataOffset 11 with
            // length 100 gives 115.
            resourceStreamPos = sample.dataOffset + 4 + length;
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static final boolean sharesData(int source, int index) {
        if (soundData[index] == null && sampleInfos[index] != null && sampleInfos[index].arrayId == source) {
            return true;
        }
        return false;
    }

    /**
     * Handles at most one sample per call. Returns true once all 11 are done, and on every call
     * after that.
     */
    private static boolean loadNextSample() {
        if (loadIndex < 11) {
            boolean wanted = shouldLoadSample(loadIndex);
            boolean loadOwn = soundData[loadIndex] == null && wanted;
            int current = loadIndex;
            boolean shared = false;
            // Later samples that point at this block get the same array here, wanted or not, so
            // the forward-only stream never has to seek back for them.
            for (int next = current + 1; next < 11; next++) {
                if (sharesData(current, next)) {
                    shared = true;
                    break;
                }
            }
            if (loadOwn || shared) {
                Object data;
                // Inside this branch !loadOwn implies shared, so data already loaded is handed to
                // the sharers instead of reading the block again.
                if (!loadOwn && (!shared || soundData[loadIndex] != null)) {
                    data = soundData[loadIndex];
                } else {
                    data = readSampleData(sampleInfos[loadIndex]);
                }
                if (loadOwn) {
                    soundData[loadIndex] = data;
                }
                if (shared) {
                    for (int next = loadIndex + 1; next < 11; next++) {
                        if (sharesData(loadIndex, next)) {
                            soundData[next] = data;
                        }
                    }
                }
            }
            // loadProgress[1] counts every sample selected by loadMask, including ones whose data
            // was already present.
            if (wanted) {
                loadProgress[1]++;
            }
            loadIndex++;
        }
        if (loadIndex == 11) {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Exception ignored) {}
                resourceStream = null;
            }
            return true;
        }
        return false;
    }

    /**
     * A stop for the whole kind is queued ahead of the replay, and a one-shot is only stopped.
     * With a full queue, either command may be lost.
     */
    static final void restartChannel(int channel) {
        if (channel != 1 && channel != 2) {
            return;
        }
        int sampleIndex;
        if ((sampleIndex = activeSamples[channel]) == -1) {
            return;
        }
        LayoutData sample;
        if ((sample = sampleInfos[sampleIndex]) == null) {
            return;
        }
        CacheSlot slot;
        if ((slot = findChannel(sampleIndex)) == null) {
            return;
        }
        int volume = slot.vol;
        queueSoundCommand(channel + 4, 63, 0, 0);
        if (sample.looping) {
            queueSoundCommand(channel + 1, sampleIndex, volume, 0);
        }
    }

    private static boolean shouldLoadSample(int index) {
        if (sampleInfos[index] != null && (readTableCell(7, index, 0) & loadMask) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Only the first slot is searched, because channels holds a single entry.
     */
    private static final CacheSlot findChannel(final int id)
    {
        CacheSlot slot;

        for (int i = 0; i < 1; i++)
            if ((slot = channels[i]) != null && slot.getSample() != null && slot.getSample().sampleId == id && slot.isPlaying(true))
                return slot; // Populated

        return null;
    }

    /**
     * Does nothing when the flag already has the requested value.
     */
    private static final void setChannelEnabled(final boolean enabled, final int channel)
    {
        if (enabled != soundEnabled[channel])
        {
            // Set the flag according to the toggle
            soundEnabled[channel] = enabled;

            if (enabled)
            {
                // Re-activate all playing samples on this channel, if it's currently populated
                channelVolumes[channel] = savedVolumes[channel] != 0 ? savedVolumes[channel] : 1;

                // When a channel is switched on, its saved volume comes back, or 1 if none was
                // saved. Channel 0 has no samples, so it returns without touching them.
                if (channel != 0)
                {
                    for (int i = 0; i < 1; i++)
                        if (channels[i] != null && channels[i].getSample() != null && channels[i].getSample().kind == channel)
                        {
                            channels[i].resume();
                            channelFlags[channel] = true;
                        }
                }
                else
                    return;
            }
            else
            {
                // De-activate all playing samples on this channel
                savedVolumes[channel] = channelVolumes[channel];
                channelVolumes[channel] = 0;

                // When a channel is switched off, its volume is saved for the next switch-on.
                // Channel 0 queues a stop instead of pausing samples.
                if (channel == 0)
                {
                    queueSoundCommand(4, 63, 0, 0);
                }
                else
                {
                    for (int i = 0; i < 1; i++)
                        if (channels[i] != null && channels[i].getSample() != null && channels[i].getSample().kind == channel)
                        {
                            channels[i].pause(true);
                            channelFlags[channel] = false;
                        }
                }
            }
        }
    }

    final static String getString(final int id)
    {
        // Negative ids give null. An id of TOTAL_STRINGS or more throws
        // ArrayIndexOutOfBoundsException.
        return id < 0 ? null : stringTable[id];
    }

    private static String lookupString(final int id)
    {
        // Ids from 44 up go to getLocalizedText starting at 1, so 44 gives 1. Lower ids are
        // shifted up by 23 in stringTable.
        return id >= 44 ? getLocalizedText(id + 1 - 44) : stringTable[id + 23];
    }

    /**
     * Records, for each string key, the file position of its length field. Read failures are
     * swallowed, leaving the remaining slots at 0.
     */
    private static void loadStringOffsets()
    {
        try
        {
            final Class cls = instance.getClass();
            final String fileName = "/peve" + languageCode;
            final DataInputStream in = new DataInputStream(cls.getResourceAsStream(fileName));
            int i;

            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();

            // Pairs of #string - length
            final int total = in.readUnsignedShort();

            // The 3 skipped bytes plus the 2-byte count give 5.
            int offset = 5;

            for (i = 0; i < total; i++)
            {
                final int key = in.readUnsignedShort();
                offset += 2;

                // For example, the first key sits at 5 and 6, so its slot is 7. A length of 10
                // puts the next key at 19. No entry can start below 7, so a slot of 0 means the
                // string is not in the file.
                stringOffsets[key] = offset;

                final int len = in.readUnsignedShort();
                in.skipBytes(len);

                offset += len + 2;
            }

            in.close();
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Drops strings whose table byte has no bit in common with loadMask. Returns how many allowed
     * strings are still unloaded and have a file position.
     */
    private static int countPending()
    {
        int pending = 0;

        for (int i = 0; i < TOTAL_STRINGS; i++)
            if ((readTableCell(5, i, 0) & AppTHQpeve.loadMask) == 0)
                stringTable[i] = null;
            else if (stringTable[i] == null && stringOffsets[i] != 0)
                pending++;

        return pending;
    }

    /**
     * Does nothing if the stream is already open. Position -1 makes skipToNextString land on the first
     * loadable index.
     */
    private static void openStringFile()
    {
        if (resourceStream == null)
        {
            final Class cls = instance.getClass();
            final String fileName = "/peve" + languageCode;

            resourceStream = new DataInputStream(cls.getResourceAsStream(fileName));
            resourceStreamPos = 0;
            loadIndex = -1;
            skipToNextString();
        }
    }

    /**
     * Loads at most one string per call. Returns true once every index has been passed and the
     * stream is closed.
     */
    private static boolean loadNextString()
    {
        boolean doneOne = false;

        while (loadIndex < TOTAL_STRINGS && !doneOne)
        {
            try
            {
                // skipBytes only moves forward, so this relies on file positions increasing with
                // index.
                resourceStream.skipBytes(stringOffsets[loadIndex] - resourceStreamPos);

                final int utfLength = resourceStream.readUnsignedShort();

                if (stringTable[loadIndex] == null)
                {
                    stringTable[loadIndex] = resourceStream.readUTF();
                    doneOne = true;
                    loadProgress[1]++;
                }
                else
                {
                    // Skip
                    resourceStream.skipBytes(utfLength);
                }

                // Offset just past this entry
                resourceStreamPos = stringOffsets[loadIndex] + 2 + utfLength;

                skipToNextString();
            }
            catch (final Exception e)
            {
                // A missing file or a failed read gives up this entry and moves on to the next.
                skipToNextString();
            }
        }

        if (loadIndex == TOTAL_STRINGS)
        {
            try
            {
                resourceStream.close();
            }
            catch (final Exception e)
            {
            }

            resourceStream = null;
            return true;
        }

        return false;
    }

    /**
     * Each call alternates between clearing a shown result and running the check again. The check
     * needs every string in memory, then reloads with the real mask.
     */
    private static void toggleStringCheck()
    {
        if (checkReport != null)
        {
            checkReport = null;
            requestRepaint(true);
        }
        else
        {
            boolean finished;
            int savedMask;

            // Load every string, ignoring the availability mask
            savedMask = AppTHQpeve.loadMask;
            // Any nonzero table byte ANDed with -1 stays nonzero, so every string with a file
            // position passes.
            AppTHQpeve.loadMask = -1;
            countPending();
            openStringFile();

            do
            {
                finished = loadNextString();
            }
            while (!finished);

            final StringBuffer results = new StringBuffer();
            final StringBuffer msg = new StringBuffer();

            try
            {
                // Format: a short string id (-1 ends the list), a row count, then per row a mode
                // byte, a limit key, a font byte, and one more byte when the mode is nonzero.
                final DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

                for (short stringId = in.readShort(); stringId != -1; stringId = in.readShort())
                {
                    final String text = getString(stringId);
                    final byte rows = in.readByte();

                    msg.setLength(0);

                    // Check string #stringId
                    for (int row = 0; row < rows; row++)
                    {
                        final byte mode = in.readByte();
                        final int limitKey = in.readUnsignedByte();
                        final byte headingFont = in.readByte();
                        final byte font = headingFont;

                        // Mode 0 checks a single line. Mode 2 also selects the all-caps line
                        // limit.
                        if (mode != 0)
                            in.readByte();

                        if (text != null)
                        {
                            int result = 0;

                            boolean allCaps = mode == 2;
                            final boolean multiLine = mode != 0;

                            // Low 16 bits: height limit, high 16 bits: width limit
                            long limits;
                            switch (limitKey)
                            {
                                case 33:
                                    limits = 8388621L;
                                    break;
                                case 18:
                                    limits = 4503814382092300L;
                                    break;
                                case 15:
                                    limits = 281968902144012L;
                                    break;
                                case 5:
                                    limits = 8388736L;
                                    break;
                                case 49:
                                    limits = 844609621721105L;
                                    break;
                                case 60:
                                    limits = 1407465085599829L;
                                    break;
                                case 6:
                                    limits = 1407581049716767L;
                                    break;
                                case 27:
                                    limits = 2251950144421917L;
                                    break;
                                // -1L masks to 0xFFFF for both limits. Unknown keys therefore
                                // allow up to 65535.
                                default:
                                    limits = -1L;
                            }

                            final int height = (int) (limits & 0xFFFF);
                            final int width = (int) ((limits >> 16) & 0xFFFF);

                            // Result codes: 2 missing glyph, 3 bad line break, 4 too wide, 5 too
                            // tall, 6 too many lines.
                            if (textStyles[headingFont][0] == 1 && hasMissingGlyph(text, headingFont))
                                result = 2;
                            else if (textStyles[font][0] == 1 && hasMissingGlyph(text, font))
                                result = 2;
                            else if (multiLine)
                            {
                                int size;

                                if (!allCaps && (size = measureLines(width, height, text, headingFont, font)) > height)
                                    result = 5;
                                else if ((size = checkWrap(text, width, headingFont, font, allCaps)) != 0)
                                    result = size;
                                else if ((size = getFontHeight(text.indexOf("{h}") >= 0 ? headingFont : font)) > height && height > 0)
                                    result = 5;
                            }
                            else
                            {
                                if (getTextWidth(font, text) > width && width > 0)
                                    result = 4;
                                else if (getFontHeight(font) > height && height > 0)
                                    result = 5;
                            }

                            if (result != 0)
                            {
                                if (msg.length() != 0)
                                    msg.append(",");

                                msg.append(row);
                                msg.append(":");
                                msg.append(result);
                            }
                        }
                    }

                    // The report reads "id=row:code,row:code; id=...". It is empty when every row
                    // passes.
                    if (msg.length() != 0)
                    {
                        if (results.length() != 0)
                            results.append("; ");

                        results.append(stringId);
                        results.append("=");
                        results.append(msg);
                    }
                }

                in.close();
                System.gc();
                try
                {
                    Thread.sleep(50);
                }
                catch (final Exception e)
                {
                }
            }
            catch (final Exception e)
            {
                // A missing or cut-short /$check shows as an error, never as a pass.
                if (results.length() != 0)
                    results.append("; ");

                results.append(e);
            }

            // Restores the real mask and reloads, so only allowed strings stay in memory.
            AppTHQpeve.loadMask = savedMask;
            countPending();
            openStringFile();

            do
            {
                finished = loadNextString();
            }
            while (!finished);

            checkReport = results.toString();
        }
    }

    /**
     * A non-empty report is drawn word-wrapped in white on red. An empty report fills the top half
     * green. Null draws nothing.
     */
    private static void drawCheckReport(final Graphics g, final int portWidth, final int portHeight)
    {
        if (checkReport != null)
            if (checkReport.length() > 0)
            {
                setColor(g, 0xFF0000);
                fillRect(g, 0, 0, portWidth, portHeight);

                // Draw the string
                setColor(g, 0xFFFFFF);

                final int maxLen = checkReport.length();
                int done = 0;
                int lineLen;
                int i = 0;

                final Font fnt = g.getFont();
                final int lineHeight = fnt.getHeight();

                while (done < maxLen)
                {
                    // Find the end of the current line
                    int lastSpace = done;
                    int nextSpace;

                    nextSpace = checkReport.indexOf(' ', lastSpace);
                    lineLen = nextSpace >= 0 ? nextSpace - lastSpace + 1 : maxLen - lastSpace;

                    // Lines break just after a space, and a word wider than the port gets a line of
                    // its own. With no space left, the rest of the text goes on one line even if it
                    // is wider than the port.
                    if (nextSpace >= 0)
                        while (fnt.substringWidth(checkReport, lastSpace, nextSpace - lastSpace) < portWidth && nextSpace < maxLen)
                        {
                            lineLen = nextSpace - lastSpace + 1;
                            nextSpace = checkReport.indexOf(' ', nextSpace + 1);

                            if (nextSpace < 0)
                            {
                                // Last word of the string
                                nextSpace = maxLen;

                                if (fnt.substringWidth(checkReport, lastSpace, nextSpace - lastSpace) < portWidth)
                                {
                                    lineLen = maxLen - lastSpace;
                                    break;
                                }
                            }
                        }

                    g.drawSubstring(checkReport, done, lineLen, 0, i * lineHeight, 0);
                    done += lineLen;
                    i++;
                }
            }
            else
            {
                // GREEN = passed
                setColor(g, 0x00FF00);
                fillRect(g, 0, 0, portWidth, portHeight >> 1);
            }
    }

    /**
     * Advances at least once. It stops on an index whose mask bit is set and whose file position
     * is nonzero, or on TOTAL_STRINGS.
     */
    private static void skipToNextString()
    {
        loadIndex++;

        while (loadIndex < TOTAL_STRINGS && ((readTableCell(5, loadIndex, 0) & AppTHQpeve.loadMask) == 0 || stringOffsets[loadIndex] == 0))
            loadIndex++;
    }

    /**
     * Returns 0 when the text wraps cleanly, 3 when a line ends mid-word, and 6 when there are too
     * many lines.
     */
    private static final int checkWrap(final String text, final int width, final int font1, final int font2, final boolean allCaps)
    {
        final int strLength = text.length();
        int totalLength = 0;
        int font = -1;
        int lines = 0;

        while (totalLength < strLength)
        {
            font = lineFont(font, text, totalLength, font1, font2);

            final int lineLength = findLineBreak(font, width, text, totalLength);

            if (lineLength == 0)
                break;

            lines++;

            totalLength += lineLength;

            if (totalLength >= strLength)
                break;

            final char ch = text.charAt(totalLength - 1);

            // A line must end on a space, hyphen, soft hyphen, zero-width space or page break
            if (!(ch == ' ' || ch == '-' || ch == '\u00ad' || ch == '\u200b' || ch == '|'))
                return 3;
        }

        // All-caps text may use up to 128 lines. Other text may use up to 20.
        if (allCaps && lines > 128 || !allCaps && lines > 20)
            // Too many lines
            return 6;

        return 0;
    }

    private static String unescape(final String input)
    {
        final StringBuffer result = new StringBuffer();

        if (input != null)
        {
            int spot = input.indexOf("\\u");
            // -2 means no escape has been seen yet.
            int lastPos = -2;
            int ch;

            final int last = input.length();

            while (spot < last && spot >= 0)
            {
                if (spot > 0)
                    result.append(input.substring(lastPos >= 0 ? lastPos + 6 : 0, spot));

                ch = Integer.parseInt(input.substring(spot + 2, spot + 6).trim(), 16);
                result.append(String.valueOf((char) ch));

                lastPos = spot;
                spot = input.indexOf("\\u", spot + 1);
            }

            if (lastPos >= 0)
                result.append(input.substring(lastPos + 6));
            else if (lastPos == -2)
                result.append(input);
        }

        return result.toString();
    }

    static final int abs(final int a)
    {
        return a < 0 ? -a : a;
    }

    static final int max(final int a, final int b)
    {
        return a > b ? a : b;
    }

    static final int min(final int a, final int b)
    {
        return a < b ? a : b;
    }

    static final int clamp(final int val, final int lower, final int upper)
    {
        if (val < lower)
            return lower;

        if (val > upper)
            return upper;

        return val;
    }

    /**
     * A length laid out for a size of base, scaled to the 128-pixel screen.
     */
    private static int scaleCoord(int length, int base) {
        return length * 128 / base;
    }

    /**
     * The still height of a wave bar at a phase of -3 to 3, used where no random jitter runs.
     */
    private static int waveHeight(int phase) {
        return abs(phase);
    }

    /**
     * cosine function (fixed point)
     * 
     * @param theta
     *            in 512ths
     * @return m times the cosine
     */
    static final int cosScaled(final int theta, final int m)
    {
        return sinScaled(theta + 128, m);
    }

    /**
     * sine function (fixed point)
     * 
     * @param theta
     *            in 512ths
     * @return m times the sine
     */
    static final int sinScaled(final int theta, final int m)
    {
        // The table holds a quarter wave, so indexes run 0..128. The other quadrants mirror or
        // negate it. For example, theta 384 gives -sineTable[128].
        final int idx = theta & 511;
        final int quad = idx >> 7;

        long sine = 0L;

        switch (quad)
        {
            // Q1
            case 0:
                sine = sineTable[idx];
                break;
            // Q2
            case 1:
                sine = sineTable[256 - idx];
                break;
            // Q3
            case 2:
                sine = -sineTable[idx - 256];
                break;
            // Q4
            case 3:
                sine = -sineTable[512 - idx];
                break;
            default:
        }

        // Table values are 16.16 fixed point, so the product is shifted down by 16.
        return (int) (sine * m >> 16);
    }

    /**
     * returns a random integer from 0 to arg-1
     * 
     * @param arg
     *            the max bound for the random number
     * @return an int from 0 to arg-1
     */
    static final int randomMod(final int arg)
    {
        return abs(RandomSource.next()) % arg;
    }

    /**
     * Fills the whole buffer right-aligned with leading zeros, dropping digits that do not fit.
     * For a 4-char buffer and 42, it writes "0042" and returns 2. Zero returns 1.
     */
    static final int formatInt(final char[] buffer, int val)
    {
        int i;
        int digits = 0;

        for (i = buffer.length - 1; i >= 0; i--)
        {
            if (val > 0)
                digits++;

            buffer[i] = (char) ('0' + val % 10);
            val /= 10;
        }

        return max(1, digits);
    }

    /**
     * Replaces every "{n}" whose number equals res with str. n may be empty, or one or two digits.
     * Scanning resumes after the inserted text, so it is never substituted again.
     */
    private static void replaceArg(final StringBuffer s, final int res, final String str)
    {
        int p, digit, argNum, i;

        for (p = 0; p < s.length(); p++)
            if (s.charAt(p) == '{')
            {
                argNum = 0;

                // Handle {1}, {2}, etc.
                for (i = p + 1; i < p + 1 + 3 && i < s.length(); i++)
                {
                    digit = s.charAt(i) - '0';

                    if (digit >= 0 && digit < 10)
                        argNum = argNum * 10 + digit;
                    else
                    {
                        // digit is the char minus '0', so 'M' (77) matches '}' (125).
                        if (digit == 'M' && argNum == res)
                        {
                            s.delete(p, i + 1);
                            s.insert(p, str);
                            p += str.length() - 1;
                        }

                        break;
                    }
                }
            }
    }

    /**
     * Returns the comma-separated field with that 0-based index, or null when there are fewer
     * fields.
     */
    private static String splitField(final String in, int field, final char delim)
    {
        final int comma = ',';
        final int len = in.length();
        int start = 0;
        int stop = 0;

        while (start < len)
        {
            stop = in.indexOf(comma, start);

            if (stop == -1)
                stop = len;

            if (field == 0)
                return in.substring(start, stop);

            field--;
            start = stop + 1;
        }

        return null;
    }

    /**
     * Bit 4 gives +1 and bit 1 gives -1. Both together cancel to 0.
     */
    private static int dirOffset(final int flags)
    {
        return ((flags & 4) == 0 ? 0 : 1) + ((flags & 1) == 0 ? 0 : -1);
    }

    /**
     * A single read can return fewer bytes than the resource holds. It returns 0 if opening or
     * reading throws.
     */
    private static int loadResource(final String id)
    {
        int amtRead = 0;

        try
        {
            final Class cls = instance.getClass();
            final DataInputStream in = new DataInputStream(cls.getResourceAsStream(id));

            amtRead = in.read(dataBlock);

            in.close();
        }
        catch (final Exception e)
        {
        }

        return amtRead;
    }

    // Returns number of bytes read
    private static int readFully(final DataInputStream dis, final byte[] buffer, final int start, final int len) throws IOException
    {
        // readFully throws EOFException on a short stream, so len is always the true count.
        dis.readFully(buffer, start, len);
        return len;
    }

    private static void drawSprite(final Graphics g, final int frameIndex, final int x, final int y)
    {
        drawSpriteFrame(g, frameIndex, x, y, 0);
    }

    /**
     * spriteData layout: bytes 0-7 are the header (2 anchor, 3 duration, 4-5 offset, 6-7 cell
     * size), 8 is the record count, then 4-byte records, then a 2-byte count and 2-byte image
     * indexes.
     */
    private static void drawSpriteFrame(final Graphics g, final int spriteID, final int x, final int y, final int frameID)
    {
        final byte[] data = spriteData[spriteID];

        // Initial coordinates. Will alter for orientation modes.
        int frameX = x + spriteData[spriteID][4];
        int frameY = y + spriteData[spriteID][5];

        final int width = getSpriteWidth(spriteID);
        final int height = getSpriteHeight(spriteID);

        final byte anchor = data[2];

        final int recordCount = getFrameCount(spriteID);
        final byte durationByte = data[3];
        int frameDuration;

        // Frame duration; the high bit means it is given in tens
        if ((durationByte & 0x80) != 0)
            frameDuration = (durationByte & 0x7F) * 10;
        else
            frameDuration = durationByte & 0x7F;

        byte rot = 0;
        int cell = frameID;

        if (recordCount > 0)
        {
            // With a duration of 30 and 4 records, frameID 95 selects record 3 at byte 21. Sprites
            // with records need a nonzero duration.
            final int recordPos = 9 + (frameID / frameDuration % recordCount << 2);
            rot = data[recordPos + 1];
            frameX += data[recordPos + 2];
            frameY += data[recordPos + 3];
            cell = data[recordPos] & 0xFF;
        }

        Image img = null;
        boolean tiled = true;

        // A frame with at most one image index may be a cell of a larger sheet
        if (data.length <= 9 + (recordCount << 2) + 2 + 3)
        {
            img = getFrameImage(spriteID, 0);

            final int imgW = img.getWidth();
            final int imgH = img.getHeight();

            // The image is drawn whole when the cell size is unset or the image fits the cell in
            // either orientation.
            if (width == 0 || height == 0 || imgW <= width && imgH <= height || imgH <= width && imgW <= height)
                tiled = false;
        }
        else
            tiled = false;

        if (tiled)
        {
            // anchor is a Graphics anchor (8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER). The sheet is
            // drawn top-left, so the anchor is applied by hand.
            if ((anchor & 8) > 0)
                frameX -= width;
            else if ((anchor & 1) > 0)
                frameX -= width >> 1;

            if ((anchor & 0x20) > 0)
                frameY -= height;
            else if ((anchor & 2) > 0)
                frameY -= height >> 1;

            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipWidth = g.getClipWidth();
            final int clipHeight = g.getClipHeight();

            final int imgW = img.getWidth();
            final int imgH = img.getHeight();
            final int cols = imgW / width;

            // For a 64-wide sheet with 16-wide cells, cols is 4 and cell 6 starts at x 32, one row
            // down.
            int srcX = cell % cols * width;
            int srcY = cell / cols * height % imgH;

            // Clip to the cell
            final int cx = max(frameX, clipX);
            final int cy = max(frameY, clipY);
            setClip(g, cx, cy, min(frameX + width, clipX + clipWidth) - cx, min(frameY + height, clipY + clipHeight) - cy);

            boolean swapped = false;
            int t;

            // Maps the cell's source position into the rotated sheet. Drawing the whole sheet
            // through the clip then shows only that cell at frameX, frameY.
            switch (rot & 3)
            {
                case 1:
                    t = srcY;
                    srcY = imgW - srcX - width;
                    srcX = t;
                    swapped = true;
                    break;
                case 2:
                    srcX = imgW - srcX - width;
                    srcY = imgH - srcY - height;
                    break;
                case 3:
                    t = imgH - srcY - height;
                    srcY = srcX;
                    srcX = t;
                    swapped = true;
                    break;
                default:
                    break;
            }

            int drawX;
            int drawY;

            switch (rot & 0xC)
            {
                case 4:
                    drawX = frameX - (swapped ? imgH - (srcX + height) : imgW - (srcX + width));
                    drawY = frameY - srcY;
                    break;
                case 8:
                    drawX = frameX - srcX;
                    drawY = frameY - (swapped ? imgW - (srcY + width) : imgH - (srcY + height));
                    break;
                case 12:
                    drawX = frameX - (swapped ? imgH - (srcX + height) : imgW - (srcX + width));
                    drawY = frameY - (swapped ? imgW - (srcY + width) : imgH - (srcY + height));
                    break;
                default:
                    drawX = frameX - srcX;
                    drawY = frameY - srcY;
                    break;
            }

            // Quarter turns times 90 form the low bits, and the flip bits move to 0x2000 and
            // 0x4000. For example, rot 5 gives 90 | 0x2000.
            final int manipulation = (rot & 3) * 90 | (rot & 0xC) << 11;

            if (manipulation == 0)
                g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            else
                drawDirectImage(g, img, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation);

            setClip(g, clipX, clipY, clipWidth, clipHeight);
            return;
        }

        final Image image = getFrameImage(spriteID, cell);
        final int manipulation = (rot & 3) * 90 | (rot & 0xC) << 11;

        // Draw image with flipping
        if (manipulation == 0)
            g.drawImage(image, frameX, frameY, anchor);
        else
            drawDirectImage(g, image, frameX, frameY, anchor, manipulation);
    }

    private static int getFrameCount(final int spriteID)
    {
        return spriteData[spriteID][8] & 0xFF;
    }

    private static int getSpriteWidth(final int spriteID)
    {
        return spriteData[spriteID][6] & 0xFF;
    }

    static final int getSpriteHeight(final int spriteID)
    {
        return spriteData[spriteID][7] & 0xFF;
    }

    private static Image getFrameImage(final int spriteID, final int id)
    {
        final int assetID = getImageIndex(spriteID, id);

        return images[assetID];
    }

    /**
     * spriteData must already be sized to at least the sprite count. Read failures are swallowed,
     * leaving later data unset.
     */
    private static void loadSpriteData()
    {
        try
        {
            final Class cls = instance.getClass();
            final String fileName = "/outfits";
            final DataInputStream dis = new DataInputStream(cls.getResourceAsStream(fileName));

            int i;

            dis.skipBytes(3);

            imageCount = dis.readUnsignedShort();
            imageInfo = new byte[imageCount][];
            imageNeeded = new byte[imageCount];
            images = new Image[imageCount];

            for (i = 0; i < imageCount; i++)
            {
                // Bytes 2-4 come from the file. Bytes 0-1 are filled below from the header of a
                // sprite that uses this image.
                final byte[] row = new byte[5];
                readFully(dis, row, 2, 3);
                imageInfo[i] = row;
            }

            final int frameCount = dis.readUnsignedShort();
            dis.readByte();

            for (i = 0; i < frameCount; i++)
            {
                final byte[] header = new byte[8];
                readFully(dis, header, 0, 8);

                final int recordCount = dis.readByte() & 0xFF;

                // Per-frame records: image index, rotation, x and y offset
                final byte[] records = new byte[recordCount * 4];
                readFully(dis, records, 0, recordCount * 4);

                final int indexCount = dis.readUnsignedShort();
                final byte[] indices = new byte[indexCount << 1];
                readFully(dis, indices, 0, indexCount << 1);

                // Packs the header, records and index list into the layout that drawSpriteFrame
                // reads.
                final byte[] packed = new byte[9 + recordCount * 4 + 2 + (indexCount << 1)];
                spriteData[i] = packed;

                // Header
                System.arraycopy(header, 0, packed, 0, 8);
                packed[8] = (byte) recordCount;

                System.arraycopy(records, 0, packed, 9, recordCount * 4);

                // Image index count and indices
                packed[9 + recordCount * 4] = (byte) (indexCount >> 8);
                packed[9 + recordCount * 4 + 1] = (byte) indexCount;
                System.arraycopy(indices, 0, packed, 9 + recordCount * 4 + 2, indexCount << 1);

                final int usedImages = getSpriteImageCount(i);

                // Copy the header's first two bytes to every image this sprite uses
                for (int j = 0; j < usedImages; j++)
                {
                    final int imageIndex = getImageIndex(i, j);
                    imageInfo[imageIndex][0] = header[0];
                    imageInfo[imageIndex][1] = header[1];
                }
            }

            // get palette count
            paletteData = new byte[dis.readUnsignedShort()][];

            for (i = 0; i < paletteData.length; i++)
            {
                int colorCount = dis.readUnsignedShort();
                final byte[] palette = new byte[colorCount * 3];
                readFully(dis, palette, 0, colorCount * 3);
                paletteData[i] = palette;
            }

            dis.close();
        }
        catch (final Exception e)
        {
        }
    }


    private static boolean loadImages() {
        boolean didWork = false;
        // At most one image is created per call, so decoding is spread over several calls. Entries
        // that produce no image are consumed in the same call.
        while (loadIndex < imageCount && !didWork) {
            didWork = loadNextImage();
        }
        // This returns true only once every entry has been consumed, after closing the stream.
        if (loadIndex == imageCount) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
            return true;
        }
        return false;
    }

    private static boolean loadNextImage() {
        byte[] palette;
        int pngLength;
        boolean created = false;
        try {
            // Open the image stream on first use.
            if (resourceStream == null) {
                resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                resourceStream.skipBytes(5);
            }
            int group = getImageGroup(loadIndex);
            // When the group changes, skip the pixel block that was not consumed.
            if (loadIndex != 0 && group != getImageGroup(loadIndex - 1)) {
                cacheValid = false;
                if (pixelBlockPending) {
                    // Read the imageWidth, imageHeight.
                    imageWidth = resourceStream.readUnsignedShort();
                    imageHeight = resourceStream.readUnsignedShort();
                    // Skip over it.
                    resourceStream.skipBytes(imageWidth * imageHeight);
                }
                pixelBlockPending = true;
            }
            // cacheValid was just cleared on a group change, so the first image of a new group
            // always reads its own block.
            boolean cached = hasCachedPixels(group, loadIndex);
            // Decode the image if it is flagged and not yet created.
            if (imageNeeded[loadIndex] == 1 && images[loadIndex] == null) {
                pixelBlockPending = false;
                // Reuse the pixel data of an earlier image of the same group when possible.
                if (!cached) {
                    // Read the imageWidth, imageHeight.
                    imageWidth = resourceStream.readUnsignedShort();
                    imageHeight = resourceStream.readUnsignedShort();
                    cacheValid = true;
                    // Read the pixel data into the shared buffer.
                    pixelData = dataBlock;
                    readFully(resourceStream, pixelData, 0, imageWidth * imageHeight);
                }
                // Palette for this image.
                palette = paletteData[((imageInfo[loadIndex][0] & 0xff) << 8) | (imageInfo[loadIndex][1] & 0xff)];
                // Build the encoded image data.
                pngLength = encodePng(decodeBuffer, pixelData, imageWidth, imageHeight, palette, (imageInfo[loadIndex][2] & 0xff));
                // Generate image from the encoded data.
                Image image = DirectUtils.createImage(decodeBuffer, 0, pngLength);
                loadProgress[1]++;
                images[loadIndex] = image;
                created = true;
            }
        } catch (Exception e) {
        }
        // The position advances even when decoding throws, so a failed entry is left without an
        // image and is not retried.
        loadIndex++;
        return created;
    }

    private static boolean hasCachedPixels(int group, int frame) {
        // A cached block is only usable while the previous entries belong to the same group and no
        // group change cleared the cache. The search walks back until it finds an entry whose
        // image was created.
        if (!cacheValid || frame <= 0 || group != getImageGroup(frame - 1)) {
            return false;
        }
        // The previous image of the group already holds the pixel data.
        if (images[frame - 1] != null) {
            return true;
        }
        return hasCachedPixels(group, frame - 1);
    }

    private static int getImageGroup(int frame) {
        return ((imageInfo[frame][3] & 0xff) << 8) | (imageInfo[frame][4] & 0xff);
    }

    private static int getSpriteImageCount(int frame) {
        byte[] data = spriteData[frame];
        // A 9-byte header and getFrameCount(frame) entries of 4 bytes come first; the big-endian
        // entry count follows them.
        int pos = 9 + (getFrameCount(frame) << 2);
        // High byte << 8 + low byte.
        return ((data[pos] & 255) << 8) | (data[pos + 1] & 255);
    }

    private static int getImageIndex(int frame, int index) {
        byte[] data = spriteData[frame];
        int recordBytes = getFrameCount(frame) << 2;
        int len = ((data[9 + recordBytes]&255) << 8 | (data[9 + recordBytes + 1]&255));
        // The entry count must be non-zero. The index wraps around it, so with 4 entries index 6
        // reads entry 2.
        index %= len;
        return ((data[9 + recordBytes + 2 + (index << 1)]&255) << 8 | (data[9 + recordBytes + 2 + (index << 1) + 1]&255));
    }

    private static int drawString(int style, String s, int x, int y, int anchor) {
        return drawText(style, screenGraphics, s, 0, s.length(), x, y, anchor);
    }

    private static int drawText(int style, Graphics g, Object text, int offset, int len, int x, int y, int anchor) {
        byte textRenderer = textStyles[style][0];
        if (textRenderer == 0) {
            if (len == 0) {
                return 0;
            }
            // Set text color.
            setColor(g, (((textStyles[style][2]&255) << 16) | ((textStyles[style][3]&255) << 8) | (textStyles[style][4] &255)));
            // Select FONT.
            Font font = fonts[style];
            g.setFont(font);
            if ((anchor & Graphics.VCENTER) != 0) {
                // MIDP text drawing does not accept VCENTER, so it is swapped for TOP and the
                // half-height shift does the centring instead.
                anchor = anchor ^ Graphics.VCENTER | Graphics.TOP;
                // Move y so the text is centred vertically.
                y -= getFontHeight(style) / 2;
            }
            // Apply the vertical offset.
            y += textStyles[style][6];
            int dx, padding;
            boolean isString = text instanceof String;
            if ((padding = textStyles[style][5]) != 0) {
                // When padding is set draw character by character.
                int startX = dx = x;
                for (; 0 < len; len--) {
                    // Get the char.
                    char ch;
                    if (isString) {
                        ch = ((String) text).charAt(offset);
                    } else {
                        ch = ((char[]) text)[offset];
                    }
                    // Draw character.
                    g.drawChar(ch, dx, y, anchor);
                    // Calculate next drawing position.
                    dx += font.charWidth(ch) + padding;
                    offset++;
                }
                // The padding after the last character is not part of the width. Three 5-pixel
                // characters with padding 2 end at x + 21 and report 19.
                return dx - startX - padding;
            } else {
                // Draw the string directly onto the screen.
                if (isString) {
                    g.drawSubstring((String) text, offset, len, x, y, anchor);
                    return font.substringWidth((String) text, offset, len);
                } else {
                    g.drawChars((char[]) text, offset, len, x, y, anchor);
                    return font.charsWidth((char[]) text, offset, len);
                }
            }
        } else if (textRenderer == 1) {
            if (len == 0) {
                return 0;
            }
            byte[] styleData = textStyles[style];
            boolean isString = text instanceof String;
            int padding = 0;
            int dx;
            char ch;
            int animFrame;
            int startX;
            // Top of the glyph row.
            int glyphTop = y + styleData[3];

            // Obtain the sprite sets of the glyphs and of their second layer.
            int glyphSprite = getGlyphSprite(styleData);
            int layerSprite = getLayerSprite(styleData);
            boolean hasLayer = styleData[9] != 0;
            int lineHeight = getLineHeight(style);
            int glyphWidth = getSpriteWidth(glyphSprite);
            byte layerOffset = styleData[6];
            // If text aligned to right then subtract the string width
            // from pos x to align the string to right.
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= measureRichText(style, text, offset, len);
            } else if ((anchor & Graphics.HCENTER) > 0) {
                // If string aligned in the middle then only subtract half
                // of the total string width.
                x -= measureRichText(style, text, offset, len) >> 1;
            }
            if ((anchor & Graphics.BOTTOM) > 0) {
                // Aligned from the bottom.
                glyphTop -= lineHeight;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                glyphTop -= lineHeight >> 1;
            } else if ((anchor & Graphics.BASELINE) > 0) {
                // The baseline sits styleData[4] pixels above the bottom of the line.
                glyphTop -= lineHeight - styleData[4];
            }
            startX = x;
            for (int p = offset; p < offset + len; p++) {
                // Calculate the x position.
                dx = x + padding;
                // Obtain character.
                ch = isString ? ((String) text).charAt(p) : ((char[]) text)[p];
                animFrame = getGlyphValue(style, ch);

                padding = getGlyphPadding(style, ch);
                // -2 marks a character mapped as missing and is shown as a box of sprite width by
                // line height. -1 draws nothing but still advances.
                if (animFrame == -2) {
                    // Fill rectangle in red.
                    setColor(g, 0xff0000);
                    fillRect(g, dx, glyphTop, glyphWidth, lineHeight);
                } else if (animFrame != -1) {
                    // Draw sprite frame at position dx, y.
                    drawSpriteFrame(g, glyphSprite, dx, glyphTop, animFrame);
                    // Check if draw second layer
                    if (hasLayer) {
                        byte glyphTable = textStyles[style][13];

                        // Obtain range index.
                        int rangeIndex = findRangeIndex(layerRanges[glyphTable], ch);
                        // Obtain 2nd layer animation frame if possible.
                        byte layerFrame = rangeIndex < 0 ? -1 : layerFrames[glyphTable][(ch - ((layerRanges[glyphTable][rangeIndex * 3]))) + ((layerRanges[glyphTable][rangeIndex * 3 + 2]))];
                        // If animation frame exist 2nd layer draw the sprite frame.
                        if (layerFrame != -1) {
                            // The second layer comes from the set at bytes 10 and 11, shifted down
                            // by styleData[6].
                            drawSpriteFrame(g, layerSprite, dx, glyphTop + layerOffset, layerFrame);
                        }
                    }
                }
                // Advance by the glyph's advance width.
                x = dx + getGlyphAdvance(style, ch);
                // A trailing character without a frame keeps its padding.
                if (animFrame == -1) {
                    if (p == offset + len - 1) {
                        x += padding;
                    }
                }
            }
            return len == 0 ? 0 : x - startX;
        }

        return 0;
    }

    private static int getCharWidth(int style, char ch) {
        byte textRenderer = textStyles[style][0];
        if (textRenderer == 0) {
            Font font = fonts[style];
            return font.charWidth(ch);
        } else if (textRenderer == 1) {
            return getGlyphAdvance(style, ch);
        }

        return 0;
    }

    private static int getTextWidth(int style, Object text) {
        if ((text instanceof String)) {
            return getTextWidth(style, text, 0, ((String) text).length());
        }
        char[] chars = (char[]) text;
        return getTextWidth(style, text, 0, chars.length);
    }

    private static int getTextWidth(int style, Object data, int offset, int len) {
        byte textRenderer = textStyles[style][0];
        if (textRenderer == 0) {
            if (len == 0) {
                return 0;
            }
            boolean isString = data instanceof String;
            char ch;
            int end = offset + len;
            // Skip leading {...} markup blocks.
            boolean opened = (isString ? ((String) data).charAt(offset) : ((char[]) data)[offset]) == '{';
            // Skipping stops at the first character that does not open another block, so only
            // blocks directly at the start are skipped.
            while (offset < end && opened) {
                offset++;
                ch = isString ? ((String) data).charAt(offset) : ((char[]) data)[offset];
                opened = ch != '}';
                if (!opened && ++offset < end) {
                    ch = isString ? ((String) data).charAt(offset) : ((char[]) data)[offset];
                    opened = ch == '{';
                }
            }

            int visible = end - offset;
            // A trailing space is not measured.
            if ((isString ? ((String) data).charAt(offset + visible - 1) : ((char[]) data)[offset + visible - 1]) == ' ') {
                visible--;
            }
            byte padding = textStyles[style][5];
            int textWidth;
            if (data instanceof String) {
                textWidth = fonts[style].substringWidth((String) data, offset, visible);
            } else {
                textWidth = fonts[style].charsWidth((char[]) data, offset, visible);
            }
            // This matches the width returned by the per-character path in drawText: four
            // characters with padding 2 add 6.
            return textWidth + padding * (visible - 1);

        } else if (textRenderer == 1) {
            return measureRichText(style, data, offset, len);
        }

        return 0;
    }

    final static int getFontHeight(int style) {
        byte textRenderer = textStyles[style][0];
        if (textRenderer == 0) {
            Font font = fonts[style];
            return font.getHeight();
        } else if (textRenderer == 1) {
            // Glyph height plus the top and bottom offsets.
            return getLineHeight(style);
        }

        return 0;
    }

    private static boolean hasMissingGlyph(String text, int style) {
        char ch;
        for (int i = 0, len = text.length(); i < len; i++) {
            // Markup, separator, soft hyphen and zero-width space characters are never reported as
            // missing.
            if ((ch = text.charAt(i)) == '{' || ch == '}'
                || ch == '|' || ch == 0x00AD || ch == 0x200b) {
                continue;
            }
            if (getGlyphValue(style, ch) == -2) {
                return true;
            }
        }
        return false;
    }

    // The range table holds up to 8 (first, last, offset) triples, then the range count
    // and the lowest and highest covered character.
    private final static int loadGlyphTable(int i, byte[][] data, short[][] ranges, int pos) {
        // The first short is the total number of data bytes; zero leaves both arrays null.
        int dataLength = readShort(dataBlock, pos);
        pos += 2;
        // Only a non-empty table gets its arrays.
        if (dataLength > 0) {
            // Eight (first, last, offset) triples fill indices 0 to 23. Index 24 holds the count,
            // 25 the start of the first range and 26 the end of the last, so ranges are expected
            // in ascending order and at least one must exist.
            ranges[i] = new short[27];
            data[i] = new byte[dataLength];
            int start = 0, len;
            short first, last;
            byte rangeCount = dataBlock[pos++];
            for (int j = 0; j < rangeCount; j++) {
                // Obtain the range.
                first = readShort(dataBlock, pos);
                pos += 2;
                last = readShort(dataBlock, pos);
                pos += 2;
                // Ranges are inclusive.
                len = (last - first) + 1;
                // Copy the linked glyph data.
                System.arraycopy(dataBlock, pos, data[i], start, len);
                // Adjust the position and start offset.
                pos += len;
                // Record the range and its start offset.
                ranges[i][j * 3] = first;
                ranges[i][j * 3 + 1] = last;
                ranges[i][j * 3 + 2] = (short) start;
                start += len;
            }
            ranges[i][24] = (short) rangeCount;
            ranges[i][25] = ranges[i][0];
            ranges[i][26] = ranges[i][3 * (rangeCount - 1) + 1];
        }
        return pos;
    }

    private static void loadFonts() {
        // Load font data.
        loadResource("/fnt");
        // Three header bytes come before the container count.
        int pos = 3;
        int overrideCount = 0;
        // Obtain the number of range containers.
        byte count = dataBlock[pos++];
        glyphRanges = new short[count][];
        glyphValues = new byte[count][];
        layerRanges = new short[count][];
        layerFrames = new byte[count][];
        // Add the glyph container #1.
        for (int i = 0; i < count; i++) {
            // Skip the two-byte field.
            pos += 2;
            // Glyph frame values.
            pos = loadGlyphTable(i, glyphValues, glyphRanges, pos);
            // Second-layer frame values.
            pos = loadGlyphTable(i, layerFrames, layerRanges, pos);
            // Per-language overrides; only the current language is applied.
            for (int row = 0; row < languageCount; row++) {
                overrideCount = dataBlock[pos++];
                for (int entry = 0; entry < overrideCount; entry++) {
                    if (row == currentLanguage) {
                        // Each override is 4 bytes: a character, its frame value and its width
                        // value.
                        char ch = (char) ((dataBlock[pos++]) << 8 | (dataBlock[pos++]&255));
                        // First value is value data 2nd is width data.
                        byte value = dataBlock[pos++];
                        byte width = dataBlock[pos++];
                        // Change the value.
                        int rangeIndex = findRangeIndex(glyphRanges[i], ch);
                        glyphValues[i][(ch - (glyphRanges[i][rangeIndex * 3])) + (glyphRanges[i][rangeIndex * 3 + 2])] = value;
                        rangeIndex = findRangeIndex(layerRanges[i], ch);
                        layerFrames[i][(ch - (layerRanges[i][rangeIndex * 3])) + (layerRanges[i][rangeIndex * 3 + 2])] = width;
                    } else {
                        pos += 4;
                    }
                }
            }
        }
        // Read style count.
        count = dataBlock[pos++];
        // Allocate RANGE container 2's length.
        kerningRanges = new short[count][];
        kerningValues = new byte[count][];
        // Add the glyph container #2.
        for (int i = 0; i < count; i++) {
            // Skip the two-byte field.
            pos += 2;
            // Obtain dataLength.
            int dataLength = readShort(dataBlock, pos);
            pos += 2;
            textStyles[i] = new byte[dataLength];
            System.arraycopy(dataBlock, pos, textStyles[i], 0, dataLength);
            pos += textStyles[i].length;
            // Glyph styles with the flag at index 12 carry a kerning table.
            if (textStyles[i][0] == 1 && textStyles[i][12] == 1) {
                pos = loadGlyphTable(i, kerningValues, kerningRanges, pos);
            }
        }
        // Create system fonts for the first three styles.
        for (int i = 0; i < 3; i++) {
            // Only the first three styles can get a system font, so fonts must hold at least three
            // entries.
            if (textStyles[i][0] == 0) {
                // Attempt to obtain the system font face.
                fonts[i] = Font.getFont(textStyles[i][1] & 96, textStyles[i][1] & 7, textStyles[i][1] & 24);
            }
        }
    }

    private static final int getLayerSprite(byte[] styleData) {
        // This is a little-endian 16-bit value from bytes 10 and 11. Masking the shifted high byte
        // stops sign extension, so bytes 0x34, 0x12 give 0x1234.
        return (((styleData[10] & 255) | (styleData[11] << 8) & 65280));
    }

    private static final int getGlyphSprite(byte[] styleData) {
        // This uses the same layout from bytes 7 and 8; it selects the sprite set the glyphs
        // themselves are drawn from.
        return (((styleData[7] & 255) | (styleData[8] << 8) & 65280));
    }

    private static int findRangeIndex(short[] range, char target) {
        for (int i = 0; i < (range[24]); i++) {
            if (target >= range[i * 3] && target <= range[i * 3 + 1]) {
                return i;
            }
        }
        return -1;
    }

    private static final int getGlyphValue(int style, char ch) {
        byte glyphTable = textStyles[style][13];
        int rangeIndex;
        if ((rangeIndex = findRangeIndex(glyphRanges[glyphTable], ch)) >= 0) {
            return glyphValues[glyphTable][(ch - (glyphRanges[glyphTable][(rangeIndex * 3)])) + (glyphRanges[glyphTable][(rangeIndex * 3 + 2)])];
        } else {
            return -1;
        }
    }

    private static final int getGlyphAdvance(int style, char ch) {
        byte[] styleData = textStyles[style];
        short[] rangeData = glyphRanges[styleData[13]];
        short[] kernRanges = kerningRanges[style];
        if (ch >= rangeData[25] && ch <= rangeData[26]) {
            int rangeIndex = -1;
            if (styleData[12] != 0 && (rangeIndex = findRangeIndex(kernRanges, ch)) >= 0) {
                // A kerning entry is the full pitch of the character. With value 10, styleData[1] = 8 and
                // a sprite width of 6, this returns 8, and adding the padding of 2 gives back 10.
                return kerningValues[style][(ch - (kernRanges[(rangeIndex * 3)])) + (kernRanges[(rangeIndex * 3 + 2)])] - styleData[1] + getSpriteWidth(getGlyphSprite(styleData));
            }
            return getSpriteWidth(getGlyphSprite(styleData));
        } else {
            return 0;
        }
    }

    private static final int getGlyphPadding(int style, char ch) {
        byte[] styleData = textStyles[style];
        short[] rangeData = glyphRanges[styleData[13]];
        if (ch >= rangeData[25] && ch <= rangeData[26]) {
            // Inside the glyph range the advance plus this padding always equals styleData[1]. With styleData[1]
            // = 8 and a sprite width of 6, the advance is 6 and the padding 2. Outside the range,
            // a negative styleData[2] falls back to the sprite width.
            return styleData[1] - getSpriteWidth(getGlyphSprite(styleData));
        } else if (styleData[2] < 0) {
            return getSpriteWidth(getGlyphSprite(styleData));
        } else {
            return styleData[2];
        }
    }

    private static final int measureRichText(int font, Object text, int offset, int len) {
        if (len == 0) {
            return 0;
        }
        int width = 0;
        char ch;
        // Obtain the string object reader (using string class and char array class).
        String str = null;
        char[] chars = null;
        if ((text instanceof String)) {
            str = (String) text;
        } else {
            chars = (char[]) text;
        }
        // Walk backwards; padding is added only before the last visible character.
        int lastVisible = -1;
        for (int i = len - 1; i >= 0; i--) {
            ch = str == null ? chars[offset + i] : str.charAt(offset + i);
            if (ch != '|') {
                if (ch == '}') {
                    // Skip a {...} markup block.
                    do {
                        i--;
                    } while (i >= 0 && (str == null ? chars[offset + i] : str.charAt(offset + i)) != '{');
                    continue;
                }
                if (ch != 0x00AD && ch != 0x200b) {
                    if (lastVisible == -1) {
                        lastVisible = i;
                    }
                } else {
                    i--;
                }
                width += getGlyphAdvance(font, ch);
                // The last visible character adds no padding, which keeps this equal to the width
                // drawText returns.
                if (i < lastVisible) {
                    width += getGlyphPadding(font, ch);
                }
            }
        }
        return width;
    }

    private static final int getLineHeight(int font) {
        byte[] fontInfo = textStyles[font];
        return getSpriteHeight(getGlyphSprite(fontInfo)) + fontInfo[3] + fontInfo[4];
    }

    // Next font glyph set.
    private static void nextGlyphPreviewFont() {
        glyphPreviewFont++;
        glyphPreviewScroll = 0;
        // Styles cycle 0 to 2; after the last, the list is cleared and a repaint is requested.
        if (glyphPreviewFont >= 3) {
            glyphPreviewFont = -1;
            glyphPreviewText = null;
            requestRepaint(true);
        } else {
            // Only glyph fonts whose sprite sets are available are listed; others are skipped.
            if (textStyles[glyphPreviewFont][0] != 1
                || getFrameImage(getGlyphSprite(textStyles[glyphPreviewFont]), 0) == null || getFrameImage(getLayerSprite(textStyles[glyphPreviewFont]), 0) == null) {
                // The recursion ends because glyphPreviewFont reaches 3 within at most three calls.
                nextGlyphPreviewFont();
            } else {
                short[] ranges = glyphRanges[textStyles[glyphPreviewFont][13]];
                StringBuffer buffer = new StringBuffer();
                int glyph;
                for (int range = 0; range < ranges[24]; range++) {
                    for (int code = ranges[range * 3]; code <= ranges[range * 3 + 1]; code++) {
                        // Keep only characters that have a frame.
                        if (((glyph = getGlyphValue(glyphPreviewFont, (char) code)) != -1 && glyph != -2)) {
                            buffer.append((char) code);
                        }
                    }
                }
                glyphPreviewText = buffer.toString();
            }
        }
    }

    final static int getCurrentValue() {
        return getHeldDirection(false);
    }

    private static boolean isKeyHeld(int keyCode) {
        if (keyCode < -127 || keyCode > 127) {
            return false;
        }
        // Negative values wrap through keyCode & 255 into the upper half: -1 tests byte 31, bit 7,
        // the last bit cleared by clearHeldKeys.
        if ((heldKeys[(keyCode & 255) >> 3] & (1 << (keyCode & 7))) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isActionHeld(int gameAction) {
        if ((heldActions & (1L << gameAction)) != 0) {
            return true;
        }
        return false;
    }

    private static void clearHeldKeys() {
        // 32 bytes hold the 256 bits that isKeyHeld can address.
        int index = 32;
        while (--index >= 0) {
            heldKeys[index] = 0;
        }
    }

    final static int checkTimeout(int pressTime, int mode) {
        int now = sharedState.elapsed();
        // The press time is returned negated when pressTime matches it and it is either below the
        // release time or the clock is less than 800 units past it; otherwise it is returned
        // unchanged.
        if (pressTime == keyPressTime && (keyPressTime < keyReleaseTime || (now - keyPressTime) < 800)) {
            return -keyPressTime;
        }
        return keyPressTime;
    }


    static final void keyPressed(int keyCode) {
        synchronized(lock) {
            if (keyCode == 0) return;
            keyPressTime = sharedState.elapsed();

            // Set pressed keys (bits -127 to 127)
            if (keyCode >= -127 && keyCode <= 127) {
                // The mask folds negative key codes into the upper half, giving indexes 0 to 31,
                // so each buffer needs at least 32 bytes. Example: -6 becomes 250, which is index
                // 31, bit 2.
                int index = (keyCode & 255) >> 3;
                int bit = keyCode & 7;
                pressedKeys[index] |= 1 << bit;
                heldKeys[index] |= 1 << bit;
                releasedKeys[index] &= ~(1 << bit);
            }

            boolean handled;

            // Handle paused game state
            if (isPaused()) {
                // While paused every key is consumed here, and -6 resumes the game.
                if (keyCode == -6) {
                    resume(true);
                }
                handled = true;
            } else {
                if (keyCode == -6) {
                    handled = pressKeySlot(0) ? true : pressKeySlot(5);
                } else if (keyCode == -7) {
                    handled = pressKeySlot(1) ? true : pressKeySlot(3);
                } else if (keyCode == 0) {
                    handled = pressKeySlot(3);
                } else {
                    handled = false;
                }
            }

            if (handled) return;

            int gameAction = toGameAction(keyCode);
            // A FIRE action from the canvas is dropped, and action 8 is kept only for keys that
            // isFireKey accepts.
            if (gameAction == 8) gameAction = 0;
            if (isFireKey(keyCode)) gameAction = 8;
            if (gameAction != 0) {
                pressedActions |= 1L << gameAction;
                heldActions |= 1L << gameAction;
                releasedActions &= ~(1L << gameAction);
            }

            // Cheat codes: '*' clears, each digit adds a nibble, '#' applies the code
            if (keyCode == 42) {
                keypadCode = 0;
            } else if (keyCode == 35) {
                if (cheatsEnabled) {
                    boolean recognized = true;
                    switch (keypadCode) {
                    case 14664:
                        if (currentState == 29) {
                            GameState.setRoundScore(GameState.maxRoundScore);
                            pendingCell = 49;
                        }
                        break;
                    case 17539:
                        if (currentState != 24 && currentState != 45) break;
                        treatmentBar += 10;
                        examBar += 10;
                        updateCaseScoreDigits(0);
                        break;
                    case 25496:
                    case 34631:
                        break;
                    case 25700:
                        if (++forcedCaseRow >= 8) forcedCaseRow = 0;
                        break;
                    case 26228:
                        if (currentState == 24) {
                            firstFindingFound = true;
                            secondFindingFound = true;
                            pendingCell = 50;
                        }
                        break;
                    case 26230:
                        forcedCaseRow = -1;
                        break;
                    case 26679:
                        if (currentState == 29) {
                            GameState.setRoundScore(0);
                            pendingCell = 49;
                        }
                        break;
                    case 34610:
                        if (currentState != 24 && currentState != 45) break;
                        examMode = false;
                        firstFindingFound = true;
                        secondFindingFound = true;
                        firstTreatmentDone = true;
                        secondTreatmentDone = true;
                        examBar += 60;
                        updateCaseScoreDigits(0);
                        pendingCell = 51;
                        break;
                    default:
                        recognized = false;
                        break;
                    }
                    cheatUsed |= recognized;
                }

                // These codes are checked whether or not cheatsEnabled is set.
                if (keypadCode == 2168) {
                    if (rawData == null) {
                        rawData = new byte[2048];
                    } else {
                        rawData = null;
                    }
                    rawDataToggleTime = sharedState.elapsed();
                    requestRepaint(true);
                } else if (keypadCode == 1927 && languageCode != null) {
                    toggleStringCheck();
                } else if (keypadCode == 872) {
                    nextGlyphPreviewFont();
                } else if (keypadCode == 13954) {
                    glyphPreviewScroll++;
                } else if (keypadCode == 13960) {
                    glyphPreviewScroll--;
                }
                keypadCode = -1;
            } else if (keyCode >= 48 && keyCode <= 57) {
                // Each digit shifts in one hex nibble, so pressing 1 then 2 after '*' gives 0x12 =
                // 18. After '#' the value is -1 and stays negative as digits are shifted in, so a
                // code can only match when it starts with '*'.
                keypadCode = keypadCode << 4 | keyCode - 48;
            }

            if (triggerPending()) {
                return;
            }
            if (gameAction != 0) {
                if (gameAction == 8 && triggerSlot(5) || gameAction == -8 && triggerSlot(4) || activateCell(-gameAction)) {
                    return;
                }
            }
            activateCell(48);
        }
    }

    static final void keyReleased(int keyCode) {
        synchronized(lock)
        {
            if (keyCode == 0) return;

            keyReleaseTime = sharedState.elapsed();

            // Release Key Buffer (-127 to 127)
            if (keyCode >= -127 && keyCode <= 127) {
                int index = (keyCode & 255) >> 3;
                int bit = keyCode & 7;
                // While the press bit is still set, the release is only recorded in releasedKeys
                // and heldKeys stays set. heldKeys is cleared directly only when no press is pending.
                if ((pressedKeys[index] & 1 << bit) != 0) {
                    releasedKeys[index] |= 1 << bit;
                } else {
                    heldKeys[index] &= ~(1 << bit);
                }
            }

            int gameAction = toGameAction(keyCode);
            if (gameAction == 8) gameAction = 0;
            if (isFireKey(keyCode)) gameAction = 8;

            if (gameAction != 0) {
                // Same latch rule as the key buffer, using one bit per game action in a 64-bit
                // mask. That is why the shifts use 1L.
                boolean isPressed = (pressedActions & 1L << gameAction) != 0L;
                if (isPressed) {
                    releasedActions |= 1L << gameAction;
                } else {
                    heldActions &= ~(1L << gameAction);
                }
            }

        }
    }


    private static int toGameAction(int keyCode) {
        int result = 8;
        if (keyCode == 0) {
            result = 8;
        } else if (keyCode == -6) {
            result = 0;
        } else if (keyCode == -7) {
            result = 0;
        } else {
            result = ((FullCanvas) canvas).getGameAction(keyCode);
        }
        return result;
    }


    private static void loadRecord(String name) {
        String recordName = new StringBuffer().append("peve").append(name).toString();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, false);
            if (rs == null) {
                applyRecordDefaults(name);
                return;
            }

            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                applyRecordDefaults(name);
                return;
            }
            // The byte layout must mirror saveRecord exactly. A full gd record is 86 bytes.
            rs.getRecord(1, dataBlock, 0);
            byte[] data = dataBlock;
            int offset = 0;

            if (name.equals("la")) {
                currentLanguage = data[offset++];
            } else if (name.equals("gd")) {
                anyPatientDone = readBoolean(data, offset++);
                gameInProgress = readBoolean(data, offset++);
                patientsLeft = data[offset++];

                int i;
                for (i = 0; i < 10; i++) {
                    highScoreNameFlags[i] = data[offset++];
                }

                for (i = 0; i < 10; i++) {
                    highScores[i] = readInt(data, offset);
                    offset += 4;
                }
                unlockNoticeSeen = readBoolean(data, offset++);

                for (i = 0; i < 4; i++) {
                    examsEverPlayed[i] = readBoolean(data, offset++);
                }

                for (i = 0; i < 5; i++) {
                    treatmentsEverPlayed[i] = readBoolean(data, offset++);
                }

                for (i = 0; i < 4; i++) {
                    tutorialSeen[i] = readBoolean(data, offset++);
                }

                for (i = 0; i < 5; i++) {
                    firstFigureLook[i] = data[offset++];
                }

                byte volume = data[offset++];
                // channel 1 is switched on or off when its stored value changes
                if (channelVolumes[1] != volume) {
                    int current = channelVolumes[1];
                    if (volume == 0 && current != 0) {
                        setChannelEnabled(false, 1);
                        channelVolumes[1] = volume;
                    } else if (volume != 0 && current == 0) {
                        savedVolumes[1] = volume;
                        setChannelEnabled(true, 1);
                    } else {
                        channelFlags[1] = true;
                        channelVolumes[1] = volume;
                    }
                }

                for (i = 0; i < 5; i++) {
                    secondFigureLook[i] = data[offset++];
                }

                patientKind = readInt(data, offset);
                offset += 4;

                animStep = readInt(data, offset);
                offset += 4;

                patientReady = true;
            }
            else if (name.equals("pevegf")) {
                // The pevegf fields are read only when the gd flags already loaded allow it, so gd
                // must be loaded first.
                if(gameInProgress && anyPatientDone) {
                    cheatUsed = readBoolean(data, offset++);
                    difficulty = data[offset++];
                    gamePoints = readInt(data, offset);
                    offset += 4;
                } else {
                    resetSavedGame();
                }


            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure, including a missing store, falls back to applyRecordDefaults.
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {}
            applyRecordDefaults(name);
            return;
        }
    }


    private static void saveRecord(String name) {
        String recordName = new StringBuffer().append("peve").append(name).toString();
        RecordStore rs;
        try {
            byte[] data = dataBlock;
            int offset = 0;
            int dataLen = 0;

            if (name.equals("la")) {
                data[offset++] = (byte) (currentLanguage);
                dataLen = offset;
            } else if (name.equals("gd")) {
                offset = writeBoolean(data, offset, anyPatientDone);
                offset = writeBoolean(data, offset, gameInProgress);
                offset = writeByte(data, offset, patientsLeft);

                int i;
                for (i = 0; i < 10; i++) {
                    offset = writeByte(data, offset, highScoreNameFlags[i]);
                }

                for (i = 0; i < 10; i++) {
                    offset = writeInt(data, offset, highScores[i]);
                }
                offset = writeBoolean(data, offset, unlockNoticeSeen);

                for (i = 0; i < 4; i++) {
                    offset = writeBoolean(data, offset, examsEverPlayed[i]);
                }

                for (i = 0; i < 5; i++) {
                    offset = writeBoolean(data, offset, treatmentsEverPlayed[i]);
                }

                for (i = 0; i < 4; i++) {
                    offset = writeBoolean(data, offset, tutorialSeen[i]);
                }

                for (i = 0; i < 5; i++) {
                    offset = writeByte(data, offset, firstFigureLook[i]);
                }

                offset = writeByte(data, offset, (byte) channelVolumes[1]);


                for (i = 0; i < 5; i++) {
                    offset = writeByte(data, offset, secondFigureLook[i]);
                }

                offset = writeInt(data, offset, patientKind);
                offset = writeInt(data, offset, animStep);

                dataLen = offset;
            } else if (name.equals("pevegf")) {
                // With no saved game an empty record is written.
                if(gameInProgress) {
                    offset = writeBoolean(data, offset, cheatUsed);
                    offset = writeByte(data, offset, difficulty);
                    offset = writeInt(data, offset, gamePoints);
                }
                dataLen = offset;
            }

            rs = RecordStore.openRecordStore(recordName, true);
            // The first addRecord creates record id 1, which later saves overwrite.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(dataBlock, 0, dataLen);
            } else {
                rs.setRecord(1, dataBlock, 0, dataLen);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }


    private static boolean readBoolean(byte[] buf, int pos) {
        if (buf[pos] != 0) {
            return true;
        }
        return false;
    }

    private static int readInt(byte[] buf, int pos) {
        // The first byte is left unmasked so the sign carries. Example: bytes FF FF FF FE read as
        // -2.
        return buf[pos] << 24 | (buf[pos + 1] & 0xff) << 16 | (buf[pos + 2] & 0xff) << 8 | buf[pos + 3] & 0xff;
    }

    private static short readShort(byte[] buf, int pos) {
        return (short) (buf[pos] << 8 | buf[pos + 1] & 0xff);
    }

    private static int readUnsignedShort(byte[] buf, int pos) {
        // Both bytes are masked. Example: FF FE reads as 65534.
        return (buf[pos] & 0xff) << 8 | buf[pos + 1] & 0xff;
    }

    private static int writeBoolean(byte[] buf, int pos, boolean value) {
        buf[pos++] = (byte) (value ? 1 : 0);
        return pos;
    }

    private static int writeByte(byte[] buf, int pos, int value) {
        buf[pos++] = (byte)value;
        return pos;
    }

    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte)(value >> 24);
        buf[pos++] = (byte)(value >> 16);
        buf[pos++] = (byte)(value >> 8);
        buf[pos++] = (byte)value;
        return pos;
    }


    private static int readTableCell(int tableIndex, int rowIndex, int cellIndex) {
        byte[] data = tableData[tableIndex];
        int rowCount = tableRowCounts[tableIndex] & 65535;
        byte[] layout = tableColumnWidths[tableIndex];
        byte cellSize = layout[cellIndex];
        int offset = 0;

        // Accumulate offset
        for(int i = 0; i < cellIndex; i++) {
            // Columns are stored one after another. Each column takes rowCount times its cell
            // size bytes. Example: layout {1,2,4} with rowCount 10 puts column 2 at 30, and row 3
            // of it at 42.
            offset += rowCount * layout[i];
        }

        offset += rowIndex * cellSize;

        // Read bytes big-endian. First byte raw, subsequent masked.
        int result = 0;
        for(int i = 0; i < cellSize; i++) {
            // Only the first byte is sign-extended, so multi-byte cells read as signed values.
            result = (result << 8) | (i > 0 ? (data[offset + i] & 255) : data[offset + i]);
        }

        return result;
    }


    private static void loadDatabase() {
        loadResource("/dbmeta");

        short rowCount;
        // dbmeta skips 3 bytes, then holds the two table counts. Each table follows as a length
        // byte, that many layout bytes and a 2-byte row count.
        int pos = 3;

        tableCount = dataBlock[pos++] & 255;
        chunk = dataBlock[pos++] & 255;

        int total = tableCount + chunk;
        tableColumnWidths = new byte[total][];
        tableRowCounts = new short[total];

        for(int i = 0; i < total; i++) {
            int len = dataBlock[pos++] & 255;
            byte[] layout = new byte[len];

            for(int j = 0; j < len; j++) {
                layout[j] = dataBlock[pos++];
            }

            tableColumnWidths[i] = layout;

            // signed short stored as two bytes
            rowCount = (short)((dataBlock[pos++] & 255) << 8 | dataBlock[pos++] & 255);
            tableRowCounts[i] = rowCount;
        }

        tableData = new byte[total][];
        boolean loaded = false;
        // /db holds 2-byte length-prefixed blocks starting at offset 4. Only the first tableCount tables
        // get data, and the chunk tables stay null.
        int cursor = 4;

        for(int i = 0; i < tableCount; i++) {
            if(tableData[i + 0] == null) {
                if(!loaded) {
                    loadResource("/db");
                    loaded = true;
                    for(int j = 0; j < i; j++) {
                        // Skips the blocks of the tables before i, so cursor lines up with block
                        // i.
                        cursor += 2 + readUnsignedShort(dataBlock, cursor);
                    }
                }

                int blockLength = readUnsignedShort(dataBlock, cursor);
                byte[] block = new byte[blockLength];

                System.arraycopy(dataBlock, cursor + 2, block, 0, blockLength);
                tableData[i + 0] = block;
            }

            if(!loaded) continue;
            cursor += 2 + readUnsignedShort(dataBlock, cursor);
        }

    }


    static final int mulFixed(int value, int factor) {
        // 20.12 fixed point: 6144 (1.5) times 8192 (2.0) gives 12288 (3.0).
        int result = (int) ((long) value * factor >> 12);
        return result;
    }

    static final int divFixed(int value, int divisor) {
        // value is shifted as a 32-bit int before widening, so it must stay within about plus or
        // minus 2^19. Example: 12288 / 8192 (3.0 / 2.0) gives 6144 (1.5). A divisor of 0 throws.
        int result = (int) (((long) (value <<= 12) << 32) / ((long) divisor << 32));
        return result;
    }

    // Circle math (inline, zero alloc)
    static final boolean isWithinCircle(int x, int y, int cx, int cy, int radius) {
        boolean result = false;
        // The squares are taken in long so large distances do not overflow. Points on the edge
        // count as inside.
        long dx = x - cx;
        long dy = y - cy;

        // This checks if x/y is within the circle
        long r = radius;
        if (dx * dx + dy * dy <= r * r)
            result = true;

        return result;
    }


    private static Image loadImage(String path) {
        Image result = null;

        try {
            int len = loadResource(path);
            result = DirectUtils.createImage(dataBlock, 0, len);
        } catch (Exception e) {
        }

        return result;
    }

    private static void drawDirectImage(Graphics g, Image image, int x, int y, int anchor, int manipulation) {
        com.nokia.mid.ui.DirectGraphics dg;
        dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
        dg.drawImage(image, x, y, anchor, manipulation);
    }


    private static final int encodePng(byte[] out, byte[] src, int width, int height, byte[] palette, int colorType) {
        // transforms 1 and 3 swap width and height
        int swapped = (colorType & 3) == 1 || (colorType & 3) == 3 ? 1 : 0;
        int rowBytes = swapped != 0 ? height : width;
        int rows = swapped != 0 ? width : height;

        // PNG signature and IHDR chunk (8-bit indexed colour)
        int ihdrStart = writeInt(out, writeInt(out, writeInt(out, 0, -1991225785), 218765834), 13);
        int pos = writeInt(out, writeInt(out, writeInt(out, writeInt(out, ihdrStart, 1229472850), rowBytes), rows), 134414336);
        // This is the interlace byte, the 13th IHDR data byte.
        out[pos++] = 0;
        // Each chunk start points at its type field, so every CRC covers type and data but not the
        // length. out needs 93 + palette.length + rawLen bytes. Example: 16x16 with a 48-byte
        // palette gives rawLen 272 and 413 bytes.
        int palStart = writeInt(out, writeInt(out, pos, (int) crc32(out, ihdrStart, pos - ihdrStart)), palette.length);

        // write palette chunk
        pos = writeInt(out, palStart, 1347179589);
        for (int i = 0; i < palette.length; i++) {
            out[pos++] = palette[i];
        }

        // write tRNS chunk: palette entry 0 is transparent
        int trnsStart = writeInt(out, writeInt(out, pos, (int) crc32(out, palStart, pos - palStart)), 1);
        pos = writeInt(out, trnsStart, 1951551059);
        out[pos++] = 0x00;
        pos = writeInt(out, pos, (int) crc32(out, trnsStart, pos - trnsStart));

        // write IDAT chunk: zlib header, one stored block, adler32
        int rawLen = rowBytes * rows + rows;
        // The 11 extra bytes are the 2-byte zlib header, the 5-byte block header and the 4-byte
        // adler32.
        int idatStart = writeInt(out, pos, rawLen + 11);
        pos = writeInt(out, idatStart, 1229209940);
        out[pos++] = 0x78;
        out[pos++] = (byte)0xDA;
        out[pos++] = 0x1;
        // LEN is written low byte first, followed by its ones' complement NLEN.
        out[pos++] = (byte)rawLen;
        out[pos++] = (byte)(rawLen >>> 8);
        out[pos++] = (byte)(rawLen ^ 0xFF);
        out[pos++] = (byte)(rawLen >>> 8 ^ 0xFF);

        // scanlines, each with filter byte 0
        int dataStart = pos;
        for (int row = 0; row < rows; row++) {
            out[pos++] = 0;
            System.arraycopy(src, row * rowBytes, out, pos, rowBytes);
            pos += rowBytes;
        }
        int dataEnd = pos;
        int adlerLen = dataEnd - dataStart;

        // inline adler32
        int idx = dataStart;
        adlerStart = 1;
        adlerLow = adlerStart & 0xFFFF;
        adlerHigh = adlerStart >>> 16;
        while (adlerLen > 0) {
            // 5552 is the largest run whose sums cannot overflow 32 bits before the modulo by
            // 65521.
            int chunk = adlerLen < 5552 ? adlerLen : 5552;
            adlerLen -= chunk;
            while (--chunk >= 0) {
                adlerLow += out[idx++] & 0xFF;
                adlerHigh += adlerLow;
            }
            adlerLow %= 65521;
            adlerHigh %= 65521;
        }

        pos = writeInt(out, dataEnd, adlerHigh << 16 | adlerLow);

        // write CRC for IDAT, then IEND chunk
        int iendStart = writeInt(out, writeInt(out, pos, (int) crc32(out, idatStart, pos - idatStart)), 0);
        pos = writeInt(out, iendStart, 1229278788);
        // Returns the total PNG length.
        return writeInt(out, pos, (int) crc32(out, iendStart, pos - iendStart));
    }


    private static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int color) {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // Translation is removed so the clip and the coordinates share absolute space. It is
        // restored on both paths.
        g.translate(-tx, -ty);
        x += tx;
        y += ty;

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int cx2 = cw + cx;
        int cy2 = ch + cy;
        int x2 = x + w;
        int y2 = y + h;
        if(x >= cx2 || y >= cy2 || x2 <= cx || y2 <= cy) {
            g.translate(tx, ty);
        } else {
            if(x < cx) x = cx;
            if(y < cy) y = cy;
            if(x2 > cx2) x2 = cx2;
            if(y2 > cy2) y2 = cy2;
            w = x2 - x;
            h = y2 - y;
            if(w > 0 && h > 0) {

                // The clip is widened to the full 128x128 area while drawing, then the saved clip
                // is put back.
                setClip(g, 0,0,128,128);
                com.nokia.mid.ui.DirectGraphics dg;
                dg = DirectUtils.getDirectGraphics(g);
                // The two triangles cover the clipped rectangle, widened one pixel to the left.
                // color is passed as the ARGB colour.
                dg.fillTriangle(x - 1, y, x + w, y, x + w, y + h, color);
                dg.fillTriangle(x - 1, y, x + w, y + h, x - 1, y + h, color);
                setClip(g, cx, cy, cw, ch);
            }

            g.translate(tx, ty);
        }
    }


    private void changeLanguage(int languageIndex) {
        // Fonts and offsets are reloaded, and all 191 stringTable entries cleared, only when
        // languageCode was already set before the change.
        boolean languageUnset = languageCode == null;
        setLanguage(languageIndex);
        saveRecord("la");
        if(!languageUnset) {
            loadFonts();
            loadStringOffsets();
            for(int i = 0; i < TOTAL_STRINGS; i++) {
                stringTable[i] = null;
            }
            System.gc();
        }

    }

    private static String getLocalizedText(int lineIndex) {
        int localeIdx;
        // With no languageCode the first field of the label is used.
        if (languageCode == null) {
            localeIdx = 0;
        } else {
            localeIdx = indexOfField("en,de,es,fr,it", languageCode);
        }
        return splitField(labels[lineIndex], localeIdx, ',');
    }


    private static String languageName(int index) {
        // The two fixed lists must stay in the same order, since a code's position selects the
        // display name.
        return splitField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfField("en,de,es,fr,it", splitField(languageCodes, index, ',')), ',');
    }

    private static int indexOfField(String fullString, String target) {
        int count = countFields(fullString);
        for (int pos = 0; pos < count; pos++) {
            if (splitField(fullString, pos, ',').equals(target)) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Returns the number of commas plus one, because the final -1 from indexOf is counted too:
     * "en,de,es" gives 3. A comma at index 0 is not counted.
     */
    private static int countFields(String str) {
        int count = 0;
        int pos = -1;

        do {
            pos = str.indexOf(",", pos + 1);
            if (pos != 0) {
                ++count;
            }
        } while (pos != -1);

        return count;
    }

    private static void detectLanguage() {
        String lang = systemLanguage();

        if (lang != null) {
            for (int index = 0; index < languageCount; ++index) {
                String code = splitField(languageCodes, index, ',');
                if (code.equals(lang)) {
                    setLanguage(index);
                    return;
                }
            }
        }

        // -1 marks no match; languageCode is left unchanged.
        currentLanguage = -1;
    }

    private static String systemLanguage() {
        String name = null;

        try {
            // Any exception is treated as no locale.
            name = System.getProperty("microedition.locale");
        } catch (Exception ignored) {
        }

        if (name != null && !name.equals("")) {
            // cut the region part off, e.g. "de-DE" or "de_DE"
            int pos = name.indexOf(45);
            if (pos == -1) {
                pos = name.indexOf(95);
            }

            if (pos != -1) {
                name = name.substring(0, pos);
            }

            if (!name.equals("") && "en,de,es,fr,it".indexOf(name) != -1) {
                if (name.equals("ml")) {
                    name = "en";
                }

                return name;
            }
        }

        return null;
    }

    private static void setLanguage(int index) {
        // Out-of-range indices wrap so that stepping by one cycles: -1 goes to the last language,
        // and languageCount goes to 0.
        if (index < 0) {
            index = languageCount - 1;
        }

        if (index >= languageCount) {
            index = 0;
        }

        currentLanguage = index;
        languageCode = splitField(languageCodes, currentLanguage, ',');
    }

    private static void saveClip(Graphics graphics) {
        // Only one clip is kept; a second saveClip before restoreClip overwrites the first.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    private static void restoreClip(Graphics graphics) {
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void setColor(Graphics graphics, int newColor) {
        DirectUtils.getDirectGraphics(graphics).setARGBColor(~newColor);
        graphics.setColor(newColor);
    }

    private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        // Zero or negative sizes draw nothing.
        if (width > 0 && height > 0) {
            graphics.fillRect(x, y, width, height);
        }
    }

    private static void drawCircleOutline(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        // arcAngle is ignored; the full 360-degree outline is always drawn.
        graphics.drawArc(x, y, width, height, startAngle, 360);
    }

    private static void fillArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    private static void drawHorizontalLine(Graphics graphics, int x1, int y, int x2) {
        graphics.drawLine(x1, y, x2, y);
    }

    private static void drawVerticalLine(Graphics graphics, int x, int y1, int y2) {
        graphics.drawLine(x, y1, x, y2);
    }

    private static Layer currentLayer() {
        int entry = readTableCell(0, currentState, 2);
        // Only entries whose low byte is 1 name a layer, and bits 8 to 15 hold its index in
        // layers. Any other entry gives null.
        if ((entry & 0xff) != 1) {
            return null;
        }
        return layers[entry >> 8 & 0xff];
    }

    private static void registerLayer(Layer layer, int index, long data, int mode, int variant, int flags) {
        layer.setup(data, mode, variant, 14);
        layers[index] = layer;
    }

    /**
     * The second argument is not read; lines are drawn at x 0, and width is the area used for
     * breaking and centering.
     */
    private static void drawWrappedText(Graphics graphics, int unused, int y, int width, int height, String text, int headingFont, int normalFont, int anchor) {
        boolean softBreaks = hasSoftBreaks(text);
        int textHeight = measureLines(width, height, text, headingFont, normalFont);
        int offset = 0;
        int font = -1;
        short length;

        for (int line = 0; line < 20 && (length = lineLengths[line]) >= 0; line++) {
            int lineHeight = getFontHeight(font = lineFont(font, text, offset, headingFont, normalFont));
            // Anchor bits are those of Graphics. VCENTER (2) centers the block in height and
            // BOTTOM (0x20) puts it against height. Example: height 100, textHeight 40 and
            // lineHeight 10 move y down by 35 when centered, and set y to 70 at the bottom,
            // replacing the given y.
            if (line == 0) {
                if ((anchor & 2) != 0) {
                    y = y + (height >> 1) - (textHeight >> 1) + (lineHeight >> 1);
                } else if ((anchor & 0x20) != 0) {
                    y = height - textHeight + lineHeight;
                }
            }

            updateTextStyle(text, offset + length - 2);
            drawTextLine(graphics, font, text, offset, length, -1, 0, y, anchor, softBreaks, width);
            y += lineHeight;
            offset += length;
        }
    }

    private static int measureLines(int maxWidth, int maxHeight, String text, int headingFont, int normalFont) {
        int totalHeight = 0;
        int totalChars = 0;
        int lineCount = 0;
        int font = -1;
        int length = text.length();
        // Height is checked before a line is added, so the last line may overshoot: maxHeight 25
        // with 10-pixel lines gives three lines and a height of 30.
        while (lineCount < 20 && totalChars < length && totalHeight < maxHeight) {
            font = lineFont(font, text, totalChars, headingFont, normalFont);
            int lineHeight = getFontHeight(font);
            lineLengths[lineCount] = (short) findLineBreak(font, maxWidth, text, totalChars);
            totalHeight += lineHeight;
            totalChars += lineLengths[lineCount];
            lineCount++;
        }

        // Reaching 20 lines is reported as overflow with maxHeight + 1, even if the text ended
        // exactly there. lineLengths then has no -1 terminator, so readers must stop at 20.
        if (lineCount >= 20) {
            return maxHeight + 1;
        }
        // The -1 entries end the line loop in drawWrappedText.
        for (; lineCount < 20; lineCount++) {
            lineLengths[lineCount] = -1;
        }
        return totalHeight;
    }

    static final int findLineBreak(int font, int maxWidth, String text, int startPos) {
        int textLength;

        if ((textLength = text.length()) >= 1 && startPos < textLength) {
            int breakPos = -1;
            boolean forcedBreak = false;
            int pos = startPos;
            int spacing = 0;

            updateTextStyle(text, startPos - 2);
            // Lines under an {i} style start 12 pixels in, matching the indent drawTextLine adds.
            int width = 'i' == lineStyle ? 12 : 0;

            // Loop state: width is the pixel width up to pos, spacing is the gap owed after the
            // last measured character, and breakPos is the last position the line may end after.
            // maxLineWidth only ever grows here.
            while (!forcedBreak && width < maxWidth && pos < textLength) {
                char ch;
                if ((ch = text.charAt(pos)) == '{') {
                    // skip a markup tag; {t} advances to the next tab stop
                    ++pos;
                    for (; ch != '}' && pos < textLength; pos++) {
                        if ((ch = text.charAt(pos)) == 't') {
                            // Tab stops are every 12 pixels: width 30 becomes 36, width 36 becomes
                            // 48.
                            width = (width / 12 + 1) * 12;
                        }
                    }
                    continue;
                }

                int base = width + spacing;
                // Only fonts whose first data byte is 1 carry per-character spacing. The gap is
                // added before the next character, so no trailing gap counts toward the width.
                spacing = textStyles[font][0] == 1 ? getGlyphPadding(font, ch) : 0;
                width = base + getCharWidth(font, ch);
                if (ch != ' ' && ch != '\t') {
                    // A break after a hyphen is allowed only when the hyphen follows a visible
                    // character; the hyphen itself stays on this line.
                    if (pos > 0 && ch == '-' && width < maxWidth) {
                        char prev;
                        if ((prev = text.charAt(pos - 1)) != ' ' && prev != '}') {
                            breakPos = pos;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }

                        ++pos;
                        continue;
                    }
                    // Soft hyphens and zero-width spaces are break points that take no width here;
                    // drawTextLine shows them only at the end of a line.
                    if ((ch == '\u00ad' || ch == '\u200b') && width < maxWidth) {
                        breakPos = pos;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }

                        ++pos;
                        width -= getCharWidth(font, ch) + spacing;
                        continue;
                    }
                    // '|' ends the line and is counted as part of it.
                    if (ch == '|') {
                        forcedBreak = true;
                        ++pos;
                        continue;
                    }
                    // A visible character is taken only while the line still fits. One that
                    // reaches maxWidth stays for the next line, so a character wider than the
                    // whole area gives a line of length 0.
                    if (0 < width && width < maxWidth) {
                        ++pos;
                    }
                    continue;
                }

                // A space allows a break unless the next character is ':', '?' or '!', or the
                // space sits between two digits. So "1 000" stays on one line while "page 12" may
                // break.
                if (pos < textLength - 1) {
                    char next;
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = text.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakPos = pos;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakPos = pos;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                    }
                } else {
                    breakPos = pos;
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                }

                ++pos;
            }

            if (!forcedBreak && pos < textLength) {
                char ch;
                if ((ch = text.charAt(pos)) == ' ' || ch == '\t') {
                    while ((ch == ' ' || ch == '\t') && pos < textLength) {
                        ch = text.charAt(pos);
                        ++pos;
                    }
                } else if (breakPos > -1) {
                    // A line that ran into a word is cut back to just after the last break point.
                    // With no break point, the word is split at pos.
                    pos = breakPos + 1;
                }
            }

            if (width < maxWidth && width > maxLineWidth) {
                maxLineWidth = width;
            }

            // Returns the number of characters the line takes, including a closing '|'. Returns 0
            // for empty text or a start at or past the end.
            return pos - startPos;
        }
        return 0;
    }

    static final void drawTextLines(Graphics graphics, int unused, int y, String text, int offset, short[] lengths, int trimLength,
            int firstLine, int lineCount, int headingFont, int normalFont, int anchor, boolean softBreaks) {
        int pos = offset;
        int font = -1;
        for (int line = 0; line < lineCount; line++) {
            short length = lengths[firstLine + line];
            updateTextStyle(text, pos + length - 2);
            font = lineFont(font, text, pos, headingFont, normalFont);
            int top;
            // The area width comes from the top six-int clip stack entry, or from a 0, 0, 128, 128
            // rectangle when the stack holds fewer than six ints.
            drawTextLine(graphics, font, text, pos, length, trimLength, 0, y, anchor, softBreaks,
                    rectWidth((top = clipStackSize) < 6 ? packRect(0, 0, 128, 128)
                            : packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1])));
            y += getFontHeight(font);
            pos += length;
        }
    }

    /**
     * A line uses headingFont when its paragraph (text after a '|' or the start of text) begins
     * with {h}. With no previous font it scans back to the paragraph start. Otherwise the previous
     * font carries over unless position starts a new paragraph.
     */
    static final int lineFont(int previousFont, String text, int position, int headingFont, int normalFont) {
        int textLength = text.length();

        if (previousFont < 0) {
            if (textLength - position > 2) {
                char second = text.charAt(position + 1);
                char third = text.charAt(position + 2);

                // search backwards for a {h} tag at the start of the current line
                for (int index = position; index >= 0; --index) {
                    char first = text.charAt(index);
                    if (first == '{' && second == 'h' && third == '}'
                            && (index == 0 || text.charAt(index - 1) == '|')) {
                        return headingFont;
                    }
                    if (first == '|') {
                        return normalFont;
                    }
                    third = second;
                    second = first;
                }
            }
            return normalFont;
        }
        if (position > 0 && text.charAt(position - 1) != '|') {
            return previousFont;
        }
        if (textLength - position > 2 && text.charAt(position) == '{' && text.charAt(position + 1) == 'h' && text.charAt(position + 2) == '}') {
            return headingFont;
        }
        return normalFont;
    }

    /**
     * Finds a complete "{" markerChar "}" tag whose closing brace lies before endPos; 123 is '{'.
     * Returns -1 when there is none.
     */
    static final int findMarker(String text, char markerChar, int startPos, int endPos) {
        int index = text.indexOf(123, startPos);

        while (index >= startPos && index < endPos - 2) {
            if (text.charAt(index + 1) == markerChar && text.charAt(index + 2) == '}') {
                return index;
            }

            index = text.indexOf(123, index + 3);
        }

        return -1;
    }

    static final boolean hasSoftBreaks(String text) {
        boolean hasSoftBreak = false;
        // 173 is U+00AD soft hyphen and 8203 is U+200B zero-width space.
        if (text.indexOf(173) >= 0 || text.indexOf(8203) >= 0) {
            hasSoftBreak = true;
        }

        return hasSoftBreak;
    }

    private static final void drawTextLine(Graphics graphics, int font, String text, int textOffset, int length, int trimLength, int x, int y, int anchor, boolean softBreaks, int areaWidth) {
        int fullLength = length;
        if (trimLength >= 0) {
            length = trimLength;
        }

        // Trailing spaces, tabs and '|' are not drawn. fullLength keeps the untrimmed count for
        // centering.
        while (length > 0) {
            char ch = text.charAt(textOffset + length - 1);
            if (ch != ' ' && ch != '\t' && ch != '|') {
                break;
            }

            --length;
        }

        // Soft breaks are dropped from the drawn copy, except as the last character, where a soft
        // hyphen shows as '-' and a zero-width space as ' '. The copy replaces text, so all
        // offsets below refer to it.
        if (softBreaks) {
            StringBuffer sb = new StringBuffer();

            for (int index = 0; index < length; index++) {
                char ch = text.charAt(textOffset + index);
                if (ch != '\u00ad' && ch != '\u200b') {
                    sb.append(ch);
                } else if (index == length - 1) {
                    if (ch == '\u00ad') {
                        sb.append('-');
                    } else {
                        sb.append(' ');
                    }
                }
            }

            text = sb.toString();
            textOffset = 0;
            fullLength = length = text.length();
        }

        int contentEnd = textOffset + length;
        // Text up to and including an {r} tag is drawn here. The rest is drawn by the recursive
        // call below with anchor 24 (RIGHT | TOP).
        int marker = findMarker(text, 'r', textOffset, contentEnd);
        if (marker >= textOffset) {
            contentEnd = marker + 3;
        }

        // {c} sets HCENTER and clears LEFT and RIGHT; {l} and {i} set LEFT. {i} lines move 12
        // pixels right unless the line holds an {i} tag that does not directly follow another tag.
        if (lineStyle != '\0') {
            if (lineStyle == 'c') {
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (lineStyle == 'i') {
                    int iMarker = text.indexOf("{i}", textOffset);
                    boolean hasMarker = textOffset < iMarker && iMarker < textOffset + length
                            && text.charAt(iMarker - 1) != '}';
                    if (!hasMarker) {
                        x += 12;
                    }
                }
            }
        }

        // HCENTER becomes LEFT with x moved by half the free space: areaWidth 120 and a text width
        // of 80 add 20. RIGHT anchors at the area's right edge.
        if ((anchor & 1) != 0) {
            x += areaWidth - getTextWidth(font, text, textOffset, fullLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += areaWidth;
        }

        int segmentStart = textOffset;
        // Text between tags is drawn piece by piece, and x advances by each drawn width. A {t} tag
        // moves x to the next multiple of 12 counted from x 0, not from the line start.
        for (int brace = text.indexOf(123, segmentStart); brace >= 0 && brace < contentEnd; brace = text.indexOf(123, segmentStart)) {
            x += drawText(font, graphics, text, segmentStart, brace - segmentStart, x, y, anchor);
            if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= contentEnd) {
                segmentStart = contentEnd;
                break;
            }

            if (text.charAt(segmentStart - 1) == 't') {
                x = (x / 12 + 1) * 12;
            }

            segmentStart++;
        }

        drawText(font, graphics, text, segmentStart, contentEnd - segmentStart, x, y, anchor);
        if (contentEnd < textOffset + length) {
            // the text after an {r} marker is drawn right-aligned without the line style
            char savedStyle = lineStyle;
            lineStyle = '\0';
            drawTextLine(graphics, font, text, contentEnd, length + textOffset - contentEnd, trimLength, 0, y, 24, softBreaks, areaWidth);
            lineStyle = savedStyle;
        }
    }

    /**
     * Sets lineStyle from the nearest {l}, {c} or {i} at or before startIndex within the same
     * paragraph. Finding a '|' first, finding no tag, or a negative startIndex gives '\0'.
     */
    private static final void updateTextStyle(String text, int startIndex) {
        for (int index = startIndex; index >= 0; index--) {
            char ch;
            if ((ch = text.charAt(index)) == '|') {
                lineStyle = '\0';
                return;
            }

            char style;
            if (ch == '}' && index > 1 && text.charAt(index - 2) == '{'
                    && ((style = text.charAt(index - 1)) == 'l' || style == 'c' || style == 'i')) {
                lineStyle = style;
                return;
            }
        }

        lineStyle = '\0';
    }

    private static Layer createLayer() {
        Layer layer = new Layer(0);
        layer.enabled = true;
        return layer;
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320, as used by zip; "123456789" gives
     * 0xCBF43926. The table is built on first use. The result is returned unsigned in a long, and
     * length 0 gives 0.
     */
    private static long crc32(byte[] data, int offset, int length) {
        int crc = -1;

        if (crcTable == null) {
            crcTable = new int[256];

            for (int n = 0; n < 256; n++) {
                int value = n;

                for (int bit = 7; bit >= 0; bit--) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }

                crcTable[n] = value;
            }
        }

        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }

        return ~crc & 0xffffffffL;
    }

    private static int getOptionValue() {
        // Options 13, 73 and 76 live in their own fields; all others are looked up in listPositions
        // by option number.
        switch (currentState) {
            case 13:
                return choiceCursor;
            case 73:
                return languageCursor;
            case 76:
                return typeCursor;
            default:
                return listPositions[currentState];
        }
    }

    private static void setOptionValue(int value) {
        // The old value is read first so recheckCellConditions runs only on a real change. Only values
        // kept in listPositions also request a repaint here.
        int oldValue = getOptionValue();
        switch (currentState) {
            case 13:
                choiceCursor = value;
                break;
            case 73:
                languageCursor = value;
                break;
            case 76:
                typeCursor = value;
                break;
            default:
                listPositions[currentState] = value;
                requestRepaint(false);
                break;
        }

        if (value != oldValue) {
            recheckCellConditions();
        }
    }

    private static int getOptionCount() {
        switch (currentState) {
            case 13:
                return 4;
            case 73:
                return languageCount;
            case 76:
                return 2;
            default:
                return listLength;
        }
    }

    public final void run() {
        int slot = -1;

        // Each thread finds its slot by identity. A thread not in the table ends at once, which is
        // why startThread stores it before start().
        synchronized (threads) {
            Thread current = Thread.currentThread();

            for (int index = 0; index < 4; index++) {
                if (threads[index] == current) {
                    slot = index;
                    break;
                }
            }

            if (slot == -1) {
                return;
            }
        }

        try {
            switch (slot) {
                // Only slot 3 does work. It loads everything, then keeps sleeping until fewer than
                // 100 of 3000 remain by getElapsed().
                case 3:
                    // background loading thread
                    try {
                        sleepFor(500);
                    } catch (Exception ignored) {
                    }

                    prepareData();
                    prepareGraphics();
                    registerLayer(createLayer(), 0, 1407465085599829L, 1, 0, 14);
                    registerLayer(createLayer(), 1, 2251950144421917L, 1, 0, 14);
                    registerLayer(createLayer(), 2, 1407581049716767L, 1, 0, 14);
                    registerLayer(createLayer(), 3, 1407465085599829L, 2, 2, 14);
                    markStateCells();
                    loadAudioIndex();

                    for (int remaining = 3000 - getElapsed(); remaining >= 100; remaining = 3000 - getElapsed()) {
                        try {
                            sleepFor(remaining);
                        } catch (Exception ignored) {
                        }
                    }

                    // The state change and ready are set together under lock, so destroyApp sees
                    // both or neither. Any exception while loading leaves ready false.
                    synchronized (lock) {
                        processCode(54);
                        ready = true;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }

        // The slot is cleared only if it still holds this thread, so a thread started meanwhile
        // into the same slot is kept.
        synchronized (threads) {
            if (!isNotCurrentThread(slot)) {
                synchronized (threads) {
                    threads[slot] = null;
                }
            }
        }
    }

    private static boolean isNotCurrentThread(int slot) {
        boolean notCurrent;
        synchronized (threads) {
            notCurrent = threads[slot] != Thread.currentThread();
        }
        return notCurrent;
    }

    private static void startThread(int slot) {
        Thread thread = new Thread(instance);
        // Priority 1 is Thread.MIN_PRIORITY. The thread is stored before start() so its run()
        // finds its slot.
        thread.setPriority(1);
        synchronized (threads) {
            threads[slot] = thread;
        }

        thread.start();
    }

    private static void sleepFor(int millis) {
        int start = (int) SharedState.now();
        // Sleeps the full time even if Thread.sleep returns early or is interrupted.
        for (int remaining = start + millis - (int) SharedState.now(); remaining >= 0; remaining = start + millis - (int) SharedState.now()) {
            try {
                Thread.sleep(remaining);
            } catch (Exception ignored) {
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        synchronized (lock) {
            sharedState.stop();
            if (gameTask != null) {
                gameTask.cancel();
                gameTask = null;
            }

            // Before loading finishes, nothing is saved or released and destroyed stays false.
            if (!ready) {
                return;
            }

            saveProgress();
            releaseResources();
            destroyed = true;
        }
    }

    public void pauseApp() {
        pause();
    }

    /**
     * Reads the tables from /db before the first key can reach them, and empties the queues.
     */
    private static void initStateMachine() {
        loadDatabase();
        clearQueues();
    }

    /**
     * Picks the language, as condition 23 does from Multi-Language-Options and the "la" record,
     * and reads where its strings lie.
     */
    private static void prepareData() {
        checkCondition(23);
        loadStringOffsets();
    }

    private static void prepareGraphics() {
        loadSpriteData();
        loadFonts();
    }

    /**
     * Marks, for each state, the cells 0 to 47 that the cell map (table 4) gives it. The queues
     * of a state are built from these marks.
     */
    private static void markStateCells() {
        for (int row = tableRowCounts[4] & 0xffff; --row >= 0;) {
            int key = readTableCell(4, row, 0);
            int cell = key >>> 16;
            if (cell < 48) {
                stateCellMasks[key & 0xffff][cell >> 3] |= 1 << (cell & 7);
            }
        }
    }

    private static void saveProgress() {
        saveRecord("gd");
        saveRecord("pevegf");
    }

    private static void releaseResources() {
        stopAllChannels();
        for (int index = 0; index < 1; index++) {
            if (channels[index] != null) {
                channels[index].release();
                channels[index].handle = null;
            }
        }
        for (int index = 0; index < 11; index++) {
            soundData[index] = null;
        }
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {}
            resourceStream = null;
        }
    }

    /**
     * The canvas is shown again. A paused game stays paused until the left soft key resumes it;
     * keys held while hidden are forgotten and the screen is drawn anew.
     */
    static void onCanvasShown() {
        synchronized (lock) {
            heldActions = 0L;
            clearHeldKeys();
            requestRepaint(true);
        }
    }

    public void startApp() {
        synchronized (lock) {
            // Setup runs only on the first call; later calls do nothing here. instance must be set
            // before any startThread call, since new threads run this object.
            if (gameState == 0) {
                gameState = 2;
                instance = this;
                display = Display.getDisplay(this);
                canvas = new GameCanvas();
                // Each text holds one comma-separated entry per language, in the order en, de, es,
                // fr, it, the same as in languageName. Entries therefore cannot contain commas.
                labels[3] = "Resume,Weiter,Seguir,Retour,Riprendi";
                labels[0] = "Paused,Pausiert,En pausa,Pause,In pausa";
                labels[2] = "Exit,Been.,Salir,Quit.,Esci";
                labels[1] = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
                labels[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota il display per continuare.";
                this.timer = new Timer();
                initStateMachine();
                resume(true);
                display.setCurrent(canvas);
                startThread(3);
            }
        }
    }


    /**
     * True only while the game is paused (gameState 2).
     */
    private static boolean isPaused()
    {
        if ( gameState == 2 )
        {
            return true;
        }
        return false;
    }

    /**
     * Input flags and the bitmap are cleared on every call, but the clock, timer, channels and
     * repaint are restored only when coming back from the paused state.
     */
    private static void resume( boolean repaint )
    {
        AppTHQpeve.heldActions = 0L;

        AppTHQpeve.clearHeldKeys();

        // GAME TASK
        if ( AppTHQpeve.gameState == 2 )
        {
            // GAME IS RUNNING
            AppTHQpeve.gameState = 1;

            // RESTORE CLOCK
            AppTHQpeve.sharedState.resume();

            // TIMER TASK RESUME
            AppTHQpeve self = AppTHQpeve.instance;
            // A cancelled TimerTask cannot be scheduled again, so resuming always needs a fresh
            // GameTask. It runs after maxWaitMs and then every maxWaitMs (60 ms by default).
            self.gameTask = new GameTask();
            self.timer.schedule( self.gameTask, AppTHQpeve.maxWaitMs, AppTHQpeve.maxWaitMs );

            AppTHQpeve.stopped = false;

            // CHANNELS RESUME
            for ( int i = 0; i < 1; i++ )
            {
                if ( AppTHQpeve.channels[ 0 ] != null )
                    AppTHQpeve.channels[ 0 ].resume();
            }

            // CANVAS REPAINT
            AppTHQpeve.requestRepaint( true );
            AppTHQpeve.canvas.repaint();
        }
    }

    /**
     * Does nothing once destroyed or when not running, so calling it twice is harmless.
     */
    static void pause()
    {
        if ( AppTHQpeve.destroyed )
            return;

        // PAUSE GAME IF IT'S RUNNING
        if ( AppTHQpeve.gameState == 1 )
        {
            // SUPRESS EVENT
            AppTHQpeve.gameState = 2;

            try
            {
                // The state flips to paused before this sleep and before anything is cleared. An
                // interrupted sleep is ignored, so the pause still completes.
                Thread.sleep( 500L );
            }
            catch ( Exception e )
            {
                // DO NOTHING
            }

            AppTHQpeve.heldActions = 0L;

            AppTHQpeve.clearHeldKeys();

            AppTHQpeve.stopped = true;

            // PAUSE ALL CHANNELS
            for ( int i = 0; i < 1; i++ )
                if ( AppTHQpeve.channels[ 0 ] != null )
                    AppTHQpeve.channels[ 0 ].pause( true );

            AppTHQpeve.requestRepaint( true );

            // DEACTIVE CLOCK
            AppTHQpeve.sharedState.pause();

            // Nulling the task here is what lets resume tell a stopped timer from a live one.
            if ( AppTHQpeve.instance.gameTask != null )
            {
                AppTHQpeve.instance.gameTask.cancel();

                AppTHQpeve.instance.gameTask = null;
            }

            // REPAINT
            AppTHQpeve.canvas.repaint();
        }
    }

    /**
     * One tick of the game, run by GameTask every maxWaitMs while the game runs: the state's
     * once-per-visit command and its per-tick command, its time limit (cell 47), the pending
     * event and the sound queue. Then the key latches of this tick are released and a repaint is
     * asked for, outside the lock, since painting takes it too.
     */
    static final void tick() {
        synchronized (lock) {
            if (gameState != 1) {
                return;
            }
            animPhase++;
            if (ready) {
                if (!onceCommandRun) {
                    onceCommandRun = true;
                    runCommand(readTableCell(0, currentState, 0) >>> 24);
                }
                runCommand(readTableCell(0, currentState, 0) & 0xFF);
                if (!timeLimitFired && sharedState.elapsed() >= stateDeadline) {
                    timeLimitFired = true;
                    activateCell(47);
                }
                triggerPending();
                runSoundQueue();
            }
            // A key released before this tick saw its press counts as held for this one tick.
            boolean pressed = false;
            for (int index = 0; index < 32; index++) {
                pressed |= pressedKeys[index] != 0;
                heldKeys[index] &= ~releasedKeys[index];
                releasedKeys[index] = 0;
                pressedKeys[index] = 0;
            }
            // A key pressed in this tick may change texts that partial redraws leave out.
            requestRepaint(pressed);
            heldActions &= ~releasedActions;
            releasedActions = 0L;
            pressedActions = 0L;
        }
        canvas.repaint();
    }

    static final int getElapsed()
    {
        return AppTHQpeve.sharedState.elapsed();
    }

    /**
     * Returns the time spent in the current state, capped at its time limit. Example: stateEnterTime
     * 1000, stateDeadline 4000, now 5200 gives min(4200, 3000) = 3000.
     */
    private static int getTimeInState()
    {
        return min( AppTHQpeve.sharedState.elapsed() - AppTHQpeve.stateEnterTime, AppTHQpeve.stateDeadline - AppTHQpeve.stateEnterTime );
    }

    private static boolean triggerSlot( int slot )
    {
        int code;
        // -128 marks an empty slot
        if ( ( code = slotCells[ slot ] ) == -128 )
            return false;
        AppTHQpeve.activateCell( code );
        return true;
    }

    static final void requestRepaint( boolean invalidate )
    {
        repaintPending = true;
        // A full invalidate stays requested until it is consumed. A later call with false does not
        // clear it.
        fullRepaintPending = fullRepaintPending || invalidate;
    }

    static final boolean needsFullRedraw()
    {
        // Ready when fullRepaintInProgress is set or while paused.
        if ( !fullRepaintInProgress && !AppTHQpeve.isPaused() )
        {
            return false;
        }
        return true;
    }

    /**
     * parentStates forms a back chain, with 0 meaning no parent. Entering a state already on the
     * chain unwinds to it, back pops the current state, and any other entry links the target to
     * the state being left.
     */
    private static final void gotoState( int state, boolean back )
    {
        int previousState = currentState;

        if ( !back )
        {
            if ( parentStates[ state ] != 0 )
            {
                // target already on the chain: unlink everything above it
                int next;
                // Example: with parentStates[5]=3 and parentStates[3]=1, going from 5 to 3 clears
                // parentStates[5] and stops at 3, which keeps its parent 1.
                for ( int s = previousState; s != state && s != 0; s = next )
                {
                    next = parentStates[ s ];
                    parentStates[ s ] = 0;
                }
            }
            else
            {
                parentStates[ state ] = previousState;
            }
        }
        else
        {
            parentStates[ previousState ] = 0;
        }

        // Stays true for the whole transition so code called from here can tell it is mid-switch.
        switchingState = true;

        // leave the current state
        int stateSpec = readTableCell( 0, currentState, 0 );
        // The top byte of the leaving state's spec is emitted at most once per state, and skipped
        // if it was already sent while in it.
        if ( !onceCommandRun )
        {
            runCommand( stateSpec >>> 24 );
            onceCommandRun = true;
        }
        runCommand( stateSpec >> 8 & 0xFF );

        if ( activeLayer != null )
        {
            Layer.release();
        }
        activeLayer = null;

        optionCount = 0;
        optionIndex = 0;

        clearQueues();

        AppTHQpeve.keyPressTime = 0;
        keyReleaseTime = 0;

        // enter the new state
        currentState = state;
        // Per-state "already sent" flags start clear for the entered state.
        onceCommandRun = false;
        blinkOn = false;
        timeLimitFired = false;

        // On entry, byte 2 of the new state's spec is emitted. On leaving, byte 1 is emitted.
        runCommand( readTableCell( 0, currentState, 0 ) >> 16 & 0xFF );

        int screenType;
        // Type 1 builds a labelled screen and type 2 is a menu. Other types set up neither.
        if ( ( screenType = readTableCell( 0, currentState, 2 ) & 0xFF ) == 1 )
        {
            Layer screen = currentLayer();
            activeLayer = screen;

            // A label id of 0 selects the per-state text below. Any other id maps to string id +
            // 66.
            int labelId = readTableCell( 0, currentState, 2 ) >> 16 & 0xFF;
            String label;
            if ( labelId == 0 )
            {
                // has custom text
                switch ( currentState )
                {
                    case 3:
                        label = getString( 81 );
                        break;
                    case 15:
                        label = getString( 68 + choiceCursor );
                        break;
                    case 17:
                        label = examMode ? getString( 69 ) : getString( 70 );
                        break;
                    case 19:
                        label = buildHintText();
                        break;
                    case 21:
                        label = buildDetailText();
                        break;
                    case 22:
                        label = buildDetailText();
                        break;
                    case 26:
                        label = buildHintText();
                        break;
                    case 31:
                        label = getString( 67 );
                        break;
                    case 36:
                        label = buildStatusText();
                        break;
                    case 37:
                        label = buildStatusText();
                        break;
                    case 42:
                        label = buildScoreText();
                        break;
                    case 43:
                        label = buildScoreText();
                        break;
                    case 48:
                        label = getString( 96 );
                        break;
                    case 49:
                        label = getString( 96 );
                        break;
                    case 52:
                    {
                        setText( getString( 95 ) );
                        // Example: gamePoints 1234 gives a shown score of 123, the score that
                        // insertScore puts into the table.
                        int score = gamePoints / 10;
                        replaceArg( textBuffer, 0, String.valueOf( score ) );

                        // rank is the first threshold reached, 1-based
                        int rank = -1;
                        // The rank is the 1-based index of the first threshold the score reaches.
                        // If none is reached, rank stays -1 and no rank suffix is added.
                        for ( int k = 0; k < 10; k++ )
                        {
                            if ( score >= highScores[ k ] )
                            {
                                rank = k + 1;
                                break;
                            }
                        }

                        if ( rank > 0 )
                        {
                            textBuffer.append( ' ' );
                            textBuffer.append( getString( 184 ) );
                            textBuffer.append( '.' );
                            // Placeholder 0 is used again here for the rank, after the score was
                            // already substituted into the same buffer.
                            replaceArg( textBuffer, 0, String.valueOf( rank ) );
                        }
                        label = textBuffer.toString();
                        break;
                    }
                    case 53:
                        label = getString( 76 );
                        break;
                    case 54:
                        label = getString( 76 );
                        break;
                    case 62:
                    {
                        String version;
                        // getAppProperty returns null when the attribute is absent from the
                        // descriptor and manifest, hence the fallback text.
                        if ( ( version = AppTHQpeve.instance.getAppProperty( "MIDlet-Version" ) ) == null )
                        {
                            version = "Not available";
                        }
                        String name;
                        if ( ( name = AppTHQpeve.instance.getAppProperty( "MIDlet-Name" ) ) == null )
                        {
                            name = "Not available";
                        }
                        StringBuffer buffer = new StringBuffer( getString( 82 ) );
                        replaceArg( buffer, 0, version );
                        replaceArg( buffer, 1, name );
                        label = buffer.toString();
                        break;
                    }
                    case 70:
                        label = getString( 76 );
                        break;
                    case 72:
                        label = getString( 76 );
                        break;
                    case 78:
                        label = getString( 142 + typeCursor );
                        break;
                    case 87:
                        label = getRankText();
                        break;
                    case 92:
                        label = getString( 76 );
                        break;
                    case 99:
                        label = getString( 76 );
                        break;
                    case 101:
                        setText( null );
                        if ( gameLinkMustExit )
                        {
                            textBuffer.append( getString( 189 ) );
                        }
                        else
                        {
                            textBuffer.append( getString( 188 ) );
                        }
                        replaceArg( textBuffer, 0, gameLinkUrl );
                        label = textBuffer.toString();
                        break;
                    default:
                        label = null;
                        break;
                }
            }
            else
            {
                label = getString( labelId + 66 );
            }

            screen.setLabel( label );
        }
        else if ( screenType == 2 )
        {
            optionCount = getOptionCount();
            // A stored menu position past the end is clamped to the last entry and written back.
            if ( ( optionIndex = getOptionValue() ) >= optionCount )
                setOptionValue( optionIndex = optionCount - 1 );
        }

        refreshQueues();

        // stateEnterTime marks the entry time of this state. getTimeInState and stateDeadline are measured from
        // it.
        AppTHQpeve.sharedState.reset();
        stateEnterTime = AppTHQpeve.sharedState.elapsed();

        // stateDeadline is set only when slot 47 is valid. Otherwise it keeps its value from an earlier
        // state.
        if ( checkCondition( getCellValue( 47 ) & 0xFF ) )
        {
            int timeLimit;
            // The unsigned shift keeps the limit non-negative. A limit of 0 means no time limit.
            if ( ( timeLimit = readTableCell( 0, currentState, 1 ) >>> 16 ) > 0 )
            {
                stateDeadline = stateEnterTime + timeLimit;
            }
            else
            {
                stateDeadline = Integer.MAX_VALUE;
            }
        }

        switchingState = false;
        // A full invalidate is requested only when the state actually changed.
        requestRepaint( previousState != state );
    }

    /**
     * Returns true for any non-empty slot, even if the activation itself fails.
     */
    private static final boolean pressKeySlot( int slotId )
    {
        if ( slotCells[ slotId ] != -128 )
        {
            triggerSlot( slotId );
            clearHeldKeys();
            return true;
        }
        return false;
    }

    private static boolean triggerPending()
    {
        if ( pendingCell != -1 )
        {
            return activateCell( pendingCell );
        }
        return false;
    }

    private static boolean activateCell( int code )
    {
        // Cleared first, so a pending slot fires at most once even when activation fails.
        pendingCell = -1;

        // Targeting the screen already shown advances it instead of re-entering the state.
        if ( activeLayer != null && activeLayer.getId() == code )
        {
            // SAME SCREEN
            activeLayer.advance();

            AppTHQpeve.syncPageCell();

            return true;
        }

        int previousState = currentState;

        int spec;
        if ( !AppTHQpeve.checkCondition( ( spec = getCellValue( code ) ) & 0xFF ) )
        {
            return false;
        }

        AppTHQpeve.runCommand( spec >> 8 & 0xFF );

        // processCode runs only if the state is unchanged after the byte was emitted. Otherwise the
        // call reports false.
        if ( previousState == AppTHQpeve.currentState )
        {
            return AppTHQpeve.processCode( spec >> 16 );
        }

        return false;
    }


    /**
     * Runs one numbered command from a script entry. Numbers without a case, and 13, 35 and 45, do
     * nothing.
     */
    private static final void runCommand(int command) {
        switch (command) {
            case 1:
                textWrapped = true;
                return;
            case 2: {
                resetLoadProgress();
                // Set after resetLoadProgress so the reset does not overwrite it.
                loadProgress[0] = 2000;
                return;
            }
            case 3:
                loadProgress[1] = getTimeInState();
                return;
            case 4: {
                MIDlet app2 = instance;
                titleTextChoice = 0;
                try {
                    // platformRequest returns true when the MIDlet must exit before the request
                    // can be served. A thrown exception leaves messageShown unchanged.
                    messageShown = app2.platformRequest(messageText);
                    return;
                } catch(Exception x) {
                    return;
                }
            }
            case 5:
                titleTextChoice = 0;
                return;
            case 6:
                softKeysAsText = false;
                GameState.resetGame();
                return;
            case 7:
                miniGameTime = 0;
                scoreIndex = 1;
                heldActions = 0L;
                clearHeldKeys();
                return;
            case 8:
                scoreIndex = 2;
                return;
            case 9:
                softKeysAsText = false;
                scoreIndex = 1;
                return;
            case 10:
                resetRound();
                return;
            case 11:
                miniGameTime += 60;
                GameState.updateFrame();
                GameState.updateShots();
                return;
            case 12: {
                heldActions = 0L;
                clearHeldKeys();
                softKeysAsText = false;
                if(GameState.miniGameId == -1000) restartTitleMusic();
                return;
            }
            case 13:
                return;
            case 14: {
                markFinished();
                queueMusicStop(10);
                return;
            }
            case 15: {
                if(GameState.miniGameId != -1000) resetRound();
                softKeysAsText = true;
                vibrationOn = false;
                return;
            }
            case 16:
                initFigures(4, 14, 6, 16);
                return;
            case 17: {
                pendingCell = 52;
                return;
            }
            case 18: {
                panelIconsShown = false;
                softKeysAsText = false;
                examMode = true;
                treatmentMode = false;
                examBar = 30;
                treatmentBar = 30;
                // examBar was just set to 30, so maxBarTotal starts at 60.
                maxBarTotal = (30 + examBar);
                roundScoreSum = 0;
                GameState.setRoundScore(0);
                int tableId = (8 + patientKind);
                int maxCost = 0;
                int span;
                // span is the number of rows of table tableId to pick from: 8, or 7 when patientKind is
                // 2.
                switch(patientKind) {
                    case 0:
                    default:
                        span = 8;
                        break;
                    case 1:
                        span = 8;
                        break;
                    case 2:
                        span = 7;
                        break;
                }
                if(textDirty) {
                    caseRow = randomMod(2) != 0 ? 3 : 2;
                }
                else {
                    // A row is taken only if its column 0 is at most caseCostByDifficulty[difficulty] - 1; with
                    // a cost of 3, rows whose column 0 is 2 or less qualify. Picks whose column 1
                    // is 0 are re-rolled one time in three. rowCost starts at 5, so the loop runs
                    // whenever maxCost is below 5 and then needs at least one qualifying row to
                    // end. When maxCost is 5 or more, caseRow keeps its previous value.
                    int rowCost = 5;
                    maxCost = caseCostByDifficulty[difficulty] - 1;
                    while(rowCost > maxCost) {
                        caseRow = randomMod(span);
                        rowCost = readTableCell(tableId, caseRow, 0);
                        if(readTableCell(tableId, caseRow, 1) == 0 && randomMod(3) == 0) rowCost = 5;
                    }
                }
                // A stored forcedCaseRow overrides the random pick.
                if(vibrationOn && forcedCaseRow >= 0) caseRow = forcedCaseRow;
                targetHighlightMode = readTableCell(tableId, caseRow, 4);
                firstFindingRow = readTableCell(tableId, caseRow, 1);
                secondFindingRow = readTableCell(tableId, caseRow, 2);
                firstFindingFound = false;
                secondFindingFound = false;
                for(int key = 4; --key >= 0;) examRowsUsed[key] = false;
                firstCaseIcon = readTableCell(tableId, caseRow, 7);
                secondCaseIcon = readTableCell(tableId, caseRow, 8);
                thirdCaseIcon = readTableCell(tableId, caseRow, 9);
                questionMarkAfterIcons = readTableCell(tableId, caseRow, 10) != 0;
                bonusIconCount = 0;
                // bonusIconCount ends between 0 and 2, each step with a one-in-five chance. With
                // both option ids set and maxCost of 3 or more there is one chance, plus a second
                // at maxCost of 4 or more. Otherwise there is a single chance, only at maxCost of 4
                // or more.
                if(firstCaseIcon != -1 && secondCaseIcon != -1 && maxCost >= 3) {
                    if(randomMod(5) < 1) bonusIconCount++;
                    if(maxCost >= 4 && randomMod(5) < 1) bonusIconCount++;
                }
                else if(maxCost >= 4 && randomMod(5) < 1) bonusIconCount++;
                firstTreatmentRow = readTableCell(tableId, caseRow, 5);
                secondTreatmentRow = readTableCell(tableId, caseRow, 6);
                firstTreatmentDone = false;
                secondTreatmentDone = false;
                wrongExamPicks = 0;
                updateCaseScoreDigits(0);
                restartTitleMusic();
                return;
            }
            case 19: {
                initFigures(4, 14, 6, 16);
                wrongExamPicked = false;
                tutorialSeen[patientKind] = true;
                if(bonusIconCount > 0) unlockNoticeSeen = true;
                int row = 0;
                int unmarkedRow = -1;
                // The carousel row becomes the first of the four entries not yet marked in
                // examRowsUsed, or row 0 when all are marked.
                for(; row < 4; row++) {
                    if(examRowsUsed[row]) continue;
                    unmarkedRow = row;
                    break;
                }

                examRow = max(0, unmarkedRow);
                moveCarousel();
                return;
            }
            case 20: {
                countedPoints = 0;
                pointsCountedTime = -1;
                initFigures(4, 14, 6, 16);
                if(!wrongExamPicked) restartTitleMusic();
                return;
            }
            case 21: {
                int now = sharedState.elapsed();
                // A pointsCountedTime of -1 means no marker is set, and case 20 resets it. Event 52 is
                // raised only after more than 100 clock units.
                if(pointsCountedTime != -1 && now - pointsCountedTime > 100) {
                    pendingCell = 52;
                }
                return;
            }
            case 22:
                if(GameState.isRoundFailed()) {
                    // A failed round shrinks examBar by 10 but never below 0; otherwise the round
                    // score and its maximum are added to the totals.
                    examBar -= 10;
                    examBar = max(0, examBar);
                }
                else {
                    maxBarTotal += GameState.maxRoundScore;
                    roundScoreSum += GameState.roundScore;
                    examBar += GameState.roundScore;
                }
                countedPoints = 0;
                GameState.setRoundScore(0);
                updateCaseScoreDigits(0);
                return;
            case 23:
                treatmentBarPulses = 0;
                examBarPulses = 0;
                pulseTimer = 0;
                lastPhaseTime = 0;
                return;
            case 24:
                if(GameState.endTime <= GameState.getTimeLimit()) treatmentBar += GameState.roundScore;
                maxBarTotal += GameState.maxRoundScore;
                roundScoreSum += GameState.roundScore;
                updateCaseScoreDigits(0);
                GameState.setRoundScore(0);
                countedPoints = 0;
                return;
            case 25:
                resultDone = false;
                return;
            case 26:
                if(resultDone) {
                    pendingCell = 52;
                }
                return;
            case 27:
                if(resultDone) {
                    pendingCell = 52;
                }
                return;
            case 28: {
                // labelBonus is the bonus shown in the label, iconBonus is added to treatmentBar
                // and noMissBonus to examBar. Example: no misses and one icon give labelBonus =
                // 3, iconBonus = 20, noMissBonus = 10 and a maxBarTotal 30 higher. No misses and
                // two icons give " +5". Only 1, 2, 3 and 5 get a label; any other labelBonus
                // leaves it null.
                int labelBonus = 0;
                int iconBonus = 0;
                int noMissBonus = 0;
                roundScoreSum = 0;
                maxBarTotal += 10;
                if(wrongExamPicks == 0) {
                    labelBonus++;
                    noMissBonus += 10;
                }
                if(bonusIconCount == 1) {
                    maxBarTotal += 20;
                    if(wrongExamPicks == 0) {
                        labelBonus += 2;
                        iconBonus += 20;
                    }
                    else {
                        labelBonus++;
                        iconBonus += 10;
                    }
                }
                else
                if(bonusIconCount > 1) {
                    maxBarTotal += 40;
                    if(wrongExamPicks == 0) {
                        labelBonus += 4;
                        iconBonus += 40;
                    }
                    else {
                        labelBonus++;
                        iconBonus += 10;
                    }
                }
                String label = null;
                if(!GameState.isRoundFailed()) {
                    switch(labelBonus) {
                        case 1:
                            label = " +1";
                            break;
                        case 2:
                            label = " +2";
                            break;
                        case 3:
                            label = " +3";
                            break;
                        case 5:
                            label = " +5";
                            break;
                    }
                    if(label != null) {
                        setText(getString(185));
                        replaceArg(textBuffer, 0, label);
                        label = textBuffer.toString();
                    }
                }
                else {
                    label = null;
                }
                GameState.lastLabel = label;
                // The treatment and exam pulses are the bonuses in tens: iconBonus = 40 gives
                // treatmentBarPulses = 4.
                treatmentBarPulses = iconBonus / 10;
                pulseTimer = 0;
                lastPhaseTime = 0;
                examBarPulses = noMissBonus / 10;
                treatmentBar += iconBonus;
                examBar += noMissBonus;
                updateCaseScoreDigits(0);
                return;
            }
            case 29: {
                initFigures(4, 14, 6, 16);
                if(wrongExamPicked) restartTitleMusic();
                return;
            }
            case 30:
                examMode = false;
                treatmentMode = true;
                return;
            case 31: {
                int target = 0;
                panelIconsShown = false;
                initFigures(4, 14, 6, 16);
                int blockedTarget = -1;
                // treatmentRow becomes the first of the five targets for which isTreatmentNotDue is
                // false, or -1 when there is none.
                for(; target < 5; target++) {
                    if(isTreatmentNotDue(target)) continue;
                    blockedTarget = target;
                    break;
                }

                treatmentRow = blockedTarget;
                moveCarousel();
                return;
            }
            case 32: {
                int roundedBars = 0;
                resultDone = false;
                // Each bar is rounded down to a multiple of 10 before adding, so 47 and 23 add 60
                // to gamePoints. The label shows gamePoints in tens.
                roundedBars = treatmentBar / 10 * 10 + examBar / 10 * 10;
                gamePoints += roundedBars;
                setText(getString(185));
                replaceArg(textBuffer, 0, (new StringBuffer()).append(" ").append(String.valueOf(gamePoints / 10)).toString());
                GameState.lastLabel = textBuffer.toString();
                return;
            }
            case 33: {
                int percent = 0;
                panelIconsShown = false;
                percent = getProgressPercent();
                // Keeps difficulty within 0 to 15. Above 95 percent it jumps by 3, but only from 12
                // or lower; otherwise above 80 it rises by 1, and below 60 it falls by 1. From 12
                // at 97 percent it becomes 15, and from 14 only 15.
                if(difficulty < 13 && percent > 95) difficulty += 3;
                else
                if(difficulty < 15 && percent > 80) difficulty++;
                else
                if(difficulty > 0 && percent < 60) difficulty--;
                patientReady = false;
                maxBarTotalSum += maxBarTotal;
                return;
            }
            case 34:
                patientsLeft--;
                initPatient();
                anyPatientDone = true;
                return;
            case 35:
                return;
            case 36:
                softKeysAsText = true;
                return;
            case 37: {
                insertScore(gamePoints / 10);
                gameInProgress = false;
                resetCounters();
                return;
            }
            case 38:
                icons = null;
                return;
            case 39:
                startThread(3);
                return;
            case 40:
                vibrationOn = true;
                return;
            case 41:
                patientReady = false;
                initPatient();
                return;
            case 42:
                markFinished();
                return;
            case 43: {
                softKeysAsText = true;
                examMode = false;
                treatmentMode = false;
                restartTitleMusic();
                return;
            }
            case 44: {
                int keyAction = getHeldDirection(false);
                int optionValue = getOptionValue();
                int offset;
                if((offset = dirOffset(keyAction)) != 0) {
                    // The counter stays within 0 to getOptionCount() - 1. cursorMoveTime records
                    // when it last moved, and is 0 when no direction was pressed.
                    setOptionValue(clamp(optionValue + offset, 0, getOptionCount() - 1));
                    clearHeldKeys();
                    heldActions = 0L;
                    cursorMoveTime = sharedState.elapsed();
                }
                else {
                    cursorMoveTime = 0;
                }
                return;
            }
            case 45:
                return;
            case 46:
                carouselScrollTime = sharedState.elapsed();
                return;
            case 47: {
                int keyAction = getHeldDirection(false);
                int direction = 0;
                // Bit 2 scrolls one way and bit 8 the other; pressing both cancels out.
                if((keyAction & 2) != 0) direction++;
                if((keyAction & 8) != 0) direction--;
                int now = sharedState.elapsed();
                if(direction != 0) {
                    captionShown = false;
                    if(getCarouselRowCount() != 0) {
                        carouselStep = direction;
                        carouselScrollTime = now;
                        moveCarousel();
                        clearHeldKeys();
                        heldActions = 0L;
                        recheckCellConditions();
                    }
                }
                // After 3000 clock units without scrolling the title is shown again. A
                // carouselScrollTime of -1, as set by case 48, counts as 0.
                if(direction == 0 && now - max(0, carouselScrollTime) >= 3000) {
                    captionShown = true;
                    return;
                } else {
                    return;
                }
            }
            case 48:
                captionShown = false;
                carouselScrollTime = -1;
                moveCarousel();
                clearHeldKeys();
                heldActions = 0L;
                return;
            case 49: {
                instance.changeLanguage(currentLanguage);
                return;
            }
            case 50: {
                int offset = dirOffset(getHeldDirection(false));
                if(offset != 0) {
                    setLanguage(currentLanguage + offset);
                    clearHeldKeys();
                    heldActions = 0L;
                    requestRepaint(true);
                    return;
                } else {
                    return;
                }
            }
            case 51:
                soundOn = false;
                return;
            case 52: {
                hungerWarned = false;
                gameInProgress = false;
                if(runLoadStep(loadMask, 64)) restartTitleMusic();
                return;
            }
            case 53:
                if(runLoadStep(loadMask, 1)) return;
                else
                return;
            case 54:
                if(runLoadStep(loadMask, 128)) return;
                else
                return;
            case 55:
                if(runLoadStep(loadMask, 0)) return;
                else
                return;
            case 56:
                queueStopAll();
                reloadRequested = true;
                return;
            case 57: {
                cursorMoveTime = 0;
                setOptionValue(currentLanguage);
                return;
            }
            case 58: {
                restartTitleMusic();
                return;
            }
            case 59:
                if(runLoadStep(1, 2)) return;
                else
                return;
            case 60:
                softKeysAsText = true;
                return;
            case 61:
                if(runLoadStep(3, 16)) return;
                else
                return;
            case 62:
                setChannelEnabled(true, 1);
                return;
            case 63:
                setChannelEnabled(false, 1);
                return;
            case 64:
                soundOn = true;
                return;
            case 65:
                // setChannelEnabled receives true only when none of the three flags is set.
                setChannelEnabled(((!soundEnabled[1] && !soundEnabled[2] && !soundEnabled[0]) ? 0 : 1) == 0, 1);
                requestRepaint(false);
                return;
            case 66: {
                String cheatsProperty;
                // A property counts only when its trimmed value is exactly "TRUE". A missing
                // property or any other spelling, including lower case, gives false.
                cheatsEnabled = (cheatsProperty = instance.getAppProperty("Enable-Cheats")) != null && "TRUE".equals(cheatsProperty.trim());
                forcedCaseRow = -1;
                String text6;
                textDirty = (text6 = instance.getAppProperty("Demo-Mode")) != null && "TRUE".equals(text6.trim());
                textWrapped = false;
                messageText = instance.getAppProperty("Demo-URL");
                readGameLinkProperties();
                defaultHighScores = (new int[] {
                    72, 68, 65, 62, 60, 57, 54, 50, 41, 30
                });
                return;
            }
            case 67:
                // The garbage collector runs only when this load step reports true.
                if(runLoadStep(32768, 1)) System.gc();
                return;
            case 68:
                if(runLoadStep(3, 0)) return;
                else
                return;
            case 69:
                if(runLoadStep(3, 1)) return;
                else
                return;
            case 70:
                if(vibrationOn) gameInProgress = true;
                if(runLoadStep(5, 5)) return;
                else
                return;
            case 71:
                gameInProgress = true;
                patientReady = false;
                if(runLoadStep(5, 41)) return;
                else
                return;
            case 72:
                if(vibrationOn) gameInProgress = true;
                if(runLoadStep(5, 0)) return;
                else
                return;
            case 73:
                gameInProgress = true;
                if(runLoadStep(5, 48)) return;
                else
                return;
            case 74:
                // The OR with 17 always sets bits 0 and 4 of the load mask value.
                if(runLoadStep(GameState.getLoadMask() | 17, 1)) return;
                else
                return;
            case 75:
                resetLoadProgress();
                return;
            case 76: {
                if(examMode) {
                    // Exam mode stores a positive level and treatment mode a negative one. Both
                    // are offset by one, so index 0 never gives level 0. Elsewhere in this class
                    // -1000 is tested as its own case.
                    GameState.miniGameId = examRow + 1;
                    examRowsUsed[examRow] = true;
                } else {
                    GameState.miniGameId = -(treatmentRow + 1);
                }
                resetLoadProgress();
                return;
            }
            case 77: {
                MIDlet midlet = instance;
                try {
                    gameLinkMustExit = midlet.platformRequest(gameLinkUrl);
                    return;
                } catch(Exception e) {
                    return;
                }
            }
            case 78: {
                queueStopAll();
                destroyed = true;
                return;
            }
            case 79: {
                destroyed = false;
                restartTitleMusic();
                return;
            }
        }
    }

    /**
     * Returns false only for code 0. -3 does nothing, -2 activates the item picked by
     * currentState, -1 shuts the MIDlet down, -4 follows the link for currentState, and
     * codes of 103 and up run a script. Every other value, including other negatives, goes to
     * gotoState.
     */
    private static final boolean processCode(int code) {
        if(code == 0) return false;
        if(code == -3) return true;
        if(code == -2) {
            int position = listPositions[currentState];
            activateCell(listCells[position]);
        } else if(code == -1) {
            currentState = 0;
            clearQueues();
            // destroyApp(true) only runs the app's own cleanup; notifyDestroyed is what tells the
            // platform the MIDlet has ended, so both are needed, in this order.
            instance.destroyApp(true);
            ((MIDlet) instance).notifyDestroyed();
        } else if(code == -4) {
            gotoState(parentStates[currentState], true);
        } else {
            if(code >= 103) {
                int column = 0;
                // Table 2 maps script number code - 103 to the index of its first entry in table
                // 3.
                int entryIndex = readTableCell(2, code - 103, column);
                int flags;
                // walk the script entries until one whose condition holds
                do {
                    // Each entry packs three fields: bits 0-7 hold the condition for
                    // checkCondition, bits 8-15 the command for runCommand, and bits 16 and up the
                    // code to process next. For example 0x2A0B05 tests condition 5, runs command
                    // 11, then processes code 42.
                    flags = readTableCell(3, entryIndex, column);
                    if(checkCondition(flags & 0xff)) {
                        runCommand(flags >> 8 & 0xff);
                        // The unsigned shift keeps the next code non-negative. A next code of 0
                        // ends the chain, and one of 103 or more starts another script
                        // recursively.
                        processCode(flags >>> 16);
                        return true;
                    }
                    entryIndex++;
                } while(true);
            }

            gotoState(code, false);
        }
        return true;
    }

    /**
     * Only the low seven bits pick the test, so callers pass values from 0 to 255. Unlisted tests
     * leave flag true, and tests 6, 7, 16, 22 and 27 are always false before negation. Example:
     * 0x85 is test 5 negated, which is always false.
     */
    private static final boolean checkCondition(int condition) {
        boolean flag = true;
        switch(condition & 0x7f) {
            case 1: // '\001'
                flag = textDirty;
                break;

            case 2: // '\002'
                flag = textWrapped;
                break;

            case 3: // '\003'
                flag = GameState.miniGameId != -1000;
                break;

            case 4: // '\004'
                flag = GameState.miniGameFinished;
                break;

            case 5: // '\005'
                flag = true;
                break;

            case 6: // '\006'
                flag = false;
                break;

            case 7: // '\007'
                flag = false;
                break;

            case 8: // '\b'
                flag = vibrationOn;
                break;

            case 9: // '\t'
                // True while the tutorial for patientKind is unseen, or while bonus icons exist
                // and the unlock notice has not been seen.
                flag = !tutorialSeen[patientKind] || bonusIconCount > 0 && !unlockNoticeSeen ? true : false;
                break;

            case 10: // '\n'
                flag = examMode && countFindingsLeft() > 0;
                break;

            case 11: // '\013'
                flag = examMode && countFindingsLeft() == 0;
                break;

            case 12: // '\f'
                int taken = 0;
                if(firstFindingFound) taken++;
                if(secondFindingFound) taken++;
                flag = taken > 0 && countFindingsLeft() > 0;
                break;

            case 13: // '\r'
                flag = !examRowsUsed[examRow];
                break;

            case 14: // '\016'
                // When hasOrderedTreatments holds, a done count of 0 matches the first treatment and 1 the
                // second, and any other count fails. Otherwise either treatment matches as long as
                // it is not done yet.
                if(hasOrderedTreatments() ? countTreatmentsDone() == 0 ? treatmentRow == firstTreatmentRow : countTreatmentsDone() == 1 ? treatmentRow == secondTreatmentRow : false : (treatmentRow == firstTreatmentRow && !firstTreatmentDone) || (treatmentRow == secondTreatmentRow && !secondTreatmentDone))
                    flag = true;
                else
                    flag = false;
                break;

            case 15: // '\017'
                flag = patientsLeft == 1;
                break;

            case 16: // '\020'
                flag = false;
                break;

            case 17: // '\021'
                int notDone;
                if(examMode)
                    notDone = examsEverPlayed[examRow] ? 0 : 1;
                else
                    notDone = treatmentsEverPlayed[treatmentRow] ? 0 : 1;
                flag = notDone != 0;
                break;

            case 18: // '\022'
                flag = GameState.statusText == getString(182);
                break;

            case 19: // '\023'
                flag = countFindingsLeft() == 0;
                break;

            case 20: // '\024'
                flag = countTreatmentsLeft() == 0;
                break;

            case 21: // '\025'
                flag = vibrationOn ? gameInProgress : false;
                break;

            case 22: // '\026'
                flag = false;
                break;

            case 23: // '\027'
                String languages;
                if((languages = instance.getAppProperty("Multi-Language-Options")) == null) {
                    languageCodes = "en,de,es,fr,it";
                } else {
                    // Only entries of the property that are also in the built-in list are kept, in
                    // the property's order. Without the property the full built-in list is used.
                    int fieldCount = countFields(languages = languages.trim());
                    StringBuffer kept = new StringBuffer();
                    for(int i = 0; i < fieldCount; i++) {
                        String language = splitField(languages, i, ',');
                        if(indexOfField("en,de,es,fr,it", language) != -1) {
                            if(kept.length() != 0)
                                kept.append(",");
                            kept.append(language);
                        }
                    }

                    languageCodes = kept.toString();
                }
                languageCount = countFields(languageCodes);
                // currentLanguage is cleared first, so unless loadRecord leaves a value in 0..languageCount-1
                // the locale list is shown and the condition is true.
                currentLanguage = -1;
                // A single language is applied directly and no choice is offered.
                if(languageCount == 1) {
                    setLanguage(0);
                    flag = false;
                } else {
                    loadRecord("la");
                    if(currentLanguage < 0 || currentLanguage >= languageCount) {
                        detectLanguage();
                        if(currentLanguage == -1)
                            setLanguage(0);
                        flag = true;
                    } else {
                        setLanguage(currentLanguage);
                        flag = false;
                    }
                }
                break;

            case 24: // '\030'
                flag = soundOn;
                break;

            case 25: // '\031'
                flag = languageCount > 1;
                break;

            case 26: // '\032'
                flag = getOptionValue() != currentLanguage;
                break;

            case 27: // '\033'
                flag = false;
                break;

            case 28: // '\034'
                flag = gameLinkEnabled;
                break;
        }
        // codes above 127 negate the condition
        if(condition > 127)
            flag = !flag;
        return flag;
    }


    /**
     * Get the code of the first matching key.
     *
     * @param fire Not used.
     * @return 1, 4, 8 or 2 for the first matching key, 0 if none.
     */
    private static int getHeldDirection(final boolean fire) {
        // Keys are checked in a fixed order and the first match wins, so if several are held, 1
        // beats 4, 4 beats 8 and 8 beats 2.
        if (isActionHeld(1) || isKeyHeld(50)) {
            return 1;
        }
        if (isActionHeld(6) || isKeyHeld(56)) {
            return 4;
        }
        if (isActionHeld(2) || isKeyHeld(52)) {
            return 8;
        }
        if (isActionHeld(5) || isKeyHeld(54)) {
            return 2;
        }

        return 0;
    }

    /**
     * Check whether the fire key is held.
     * @return Whether the fire key is held.
     */
    static boolean isFireHeld() {
        return isActionHeld(8) || isKeyHeld(53);
    }

    private static boolean isFireKey(final int keyCode) {
        // Matches when the key maps to action 8 or when the raw key code is 53.
        return toGameAction(keyCode) == 8 || keyCode == 53;
    }


    private static void syncPageCell() {
        if (activeLayer == null) {
            return;
        }

        final int stateValue = activeLayer.getState();
        // -128 means no item. dequeueItem ignores it, so both slots can be released even when they
        // are empty.
        if (queuedPageCell != stateValue) {
            // Remove previous queue items
            dequeueItem(slotCells[0]);
            dequeueItem(slotCells[5]);

            if (stateValue != -128) {
                queuedPageCell = stateValue;
                enqueueItem(stateValue);
            } else {
                // queuedPageCell is set before recheckCellConditions. That way, the syncPageCell call at the
                // end of refreshQueues sees no change while the state is still -128, and does not
                // recurse.
                queuedPageCell = -128;
                recheckCellConditions();
            }

            requestRepaint(true);
        }
    }

    /* Rebuild the queues when a cell's queued state no longer matches its value. */
    static final void recheckCellConditions() {
        // While the state is switching, the queues are left as they are.
        if (switchingState) {
            return;
        }

        final byte[] rowBytes = stateCellMasks[currentState];

        boolean changedSurface = false;
        // The six row bytes cover 48 cells. Bit b of byte i is cell i*8+b, so byte 2 bit 3 is cell
        // 19. The first mismatch ends both loops: break leaves the inner loop, and the flag stops
        // the outer one.
        for (int i = 0, cell; i < 6 && !changedSurface; i++) {
            final byte rowByte = rowBytes[i];
            cell = i * 8;
            for (int bit = 0; bit < 8; ++bit, ++cell) {
                if ((rowByte & 1 << bit) != 0) {
                    // Only the low byte of the cell value is tested.
                    if (checkCondition(getCellValue(cell) & 0xff)) {
                        if (!isQueued(cell)) {
                            changedSurface = true;
                            break;
                        }
                    } else if (isQueued(cell)) {
                        changedSurface = true;
                        break;
                    }
                }
            }
        }

        if (!changedSurface) {
            return; // Nothing's different, ignore
        }

        clearQueues();
        refreshQueues();
        requestRepaint(true);
    }

    /* Returns the value registered for a cell of the current state, 0 if none. */
    private static final int getCellValue(final int cell) {
        // The cell goes in the high half and the state in the low half. For example, cell 3
        // with state 2 gives 0x30002.
        final int key = cell << 16 | currentState;
        int foundIndex = -1;
        // The short count is read as unsigned, so up to 65535 rows are searched.
        for (int i = 0, c = tableRowCounts[4] & 0xffff; i < c; i++) {
            if (readTableCell(4, i, 0) == key) {
                foundIndex = i;
                break;
            }
        }

        if (foundIndex == -1) {
            return 0;
        }

        return readTableCell(4, foundIndex, 1);
    }

    /** Refresh stored item lists. */
    private static final void refreshQueues() {
        byte[] rowBytes;
        int cell;
        boolean special;

        for (int pass = 0; pass < 2; pass++) {
            // Type 2 cells are enqueued before the others, so the list length is final before the
            // stored counter is clamped below.
            special = pass == 0; // First pass enqueues type 2 cells, second pass the others
            rowBytes = stateCellMasks[currentState];
            for (int i = 0; i < 6; i++) {
                final byte rowByte = rowBytes[i];
                cell = i * 8;
                for (int bit = 0; bit < 8; ++bit, ++cell) {
                    if ((rowByte & 1 << bit) != 0) {
                        final boolean listType = (readTableCell(1, cell, 0) == 2);
                        if ((special && listType) || (!special && !listType)) {
                            if (checkCondition(getCellValue(cell) & 0xff)) {
                                enqueueItem(cell);
                            }
                        }
                    }
                }
            }

            if (special) {
                // Keep the stored counter within the list size
                int counter;
                // A positive counter is capped at the last list index. A zero or negative counter
                // is left unchanged.
                if ((counter = listPositions[currentState]) > 0) {
                    if (counter > listLength - 1) {
                        listPositions[currentState] = listLength - 1;
                    }
                }
            }
        }

        // Any state other than -128 is now seen as new, so the next call re-enqueues it.
        queuedPageCell = -128; // Force a state update
        syncPageCell();
    }

    /** Add an item in queue. */
    private static void enqueueItem(final int item) {
        final int type;
        // Type 2 items are appended to the listCells list. Other types hold one slot each, indexed
        // by type, and a new item replaces the old one. The list must have room for another entry.
        if ((type = readTableCell(1, item, 0)) == 2) {
            listCells[listLength++] = item;
        } else {
            slotCells[type] = item;
        }
    }

    /** Remove an item from queue. */
    private static void dequeueItem(final int item) {
        if (item == -128) {
            return; // Invalid item
        }

        final int type;
        // Only the first match is removed. The tail shifts left one place, and the stale last
        // element lies past listLength, so it is ignored.
        if ((type = readTableCell(1, item, 0)) == 2) {
            // Remove from list
            for (int i = 0; i < listLength; ++i) {
                if (listCells[i] == item) {
                    System.arraycopy(listCells, i + 1, listCells, i,
                            listCells.length - (i + 1));
                    listLength--;
                    return;
                }
            }
        } else {
            slotCells[type] = -128;
        }
    }

    /** Whether the item is queued; type 2 items count as queued when absent from the list. */
    private static final boolean isQueued(final int item) {
        final int type;
        // For type 2 the result is inverted: an item counts as queued when it is absent from the
        // list.
        if ((type = readTableCell(1, item, 0)) == 2) {
            boolean found = false;
            for (int i = 0; i < listLength; ++i) {
                if (listCells[i] == item) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return true;
            }
        } else if (slotCells[type] == item) {
            return true;
        }

        return false;
    }

    /** Clear item queues. */
    private static final void clearQueues() {
        // The list is emptied by length alone. Slots are reset to -128, the empty marker tested in
        // dequeueItem.
        listLength = 0;
        for (int i = 0; i < slotCells.length; ++i) {
            slotCells[i] = -128;
        }
    }

    /**
     * Set the text buffer's content.
     *
     * @param s The text, or null for none.
     */
    static final void setText(final String s) {
        textBuffer.setLength(0);
        // With null, the buffer is left empty.
        if (s != null) {
            textBuffer.append(s);
        }
    }

    /** Queue a music stop and replay sample 0 if that sample has kind 1. */
    private static void restartTitleMusic() {
        queueMusicStop(10);
        boolean skipEvent = true;
        // The replay is queued only when sample 0 exists and has kind 1.
        if (sampleInfos[0] != null && sampleInfos[0].kind == 1) {
            skipEvent = false;
        }

        if (!skipEvent) {
            queueSoundCommand(2, 0, 100, 1000);
        }
    }

    /**
     * Reset the stored tables and flags.
     */
    private static void resetGdFields() {
        anyPatientDone = false;
        gameInProgress = false;
        for (int i = 0; i < 10; i++) {
            highScoreNameFlags[i] = 1;
        }
        for (int i = 0; i < 10; i++) {
            highScores[i] = defaultHighScores[i];
        }
        unlockNoticeSeen = false;
        for (int i = 0; i < 4; i++) {
            examsEverPlayed[i] = false;
        }
        for (int i = 0; i < 5; i++) {
            treatmentsEverPlayed[i] = false;
        }

        for (int i = 0; i < 4; i++) {
            tutorialSeen[i] = false;
        }

        for (int i = 0; i < 5; i++) {
            if (i == 3) {
                // The byte cast wraps. For example, lookChoiceCounts[1] of 10 gives 8.
                firstFigureLook[i] = (byte) (lookChoiceCounts[1] - 2);
            } else {
                firstFigureLook[i] = 0;
            }
        }
        for (int i = 0; i < 5; i++) {
            secondFigureLook[i] = 0;
        }
        patientKind = 0;
        animStep = 0;
    }

    /**
     * Reset everything for a new game.
     */
    private static void resetSavedGame() {
        cheatUsed = false;
        resetCounters();
        difficulty = 0;
    }

    /**
     * Reset progress and delay.
     */
    private static void resetCounters() {
        gamePoints = 0;
        patientsLeft = 5;
        // No patient of this game is done yet, so "pevegf" holds nothing of it.
        anyPatientDone = false;
    }

    /**
     * Initialize figure table. The parameters are not used.
     */
    private static void initFigures(int col1, int row1, final int col2, final int row2) {
        figureCount = 0;
            // These are two figures with data arrays, then a third with sprite 39 and no array.
            addLayeredFigure(4, 14, firstFigureLook, 1);
            addLayeredFigure(6, 16, secondFigureLook, 0);
            figureSpriteIds[figureCount] = 39;
            figureFrames[figureCount] = 0;
            addFigureAt(6, 14);
    }

private static void addLayeredFigure(int col, int row, byte[] data, int level) {
        // The index is captured first because addFigureAt advances figureCount.
        final int index = figureCount;
        figureFrames[index] = -127;
        figureLooks[index] = data;
        addFigureAt(col, row);
        // Without an array, the parameter bytes keep whatever this index held before.
        if (data != null) {
            figureFreezeFlags[index] = -1;
            figureSpriteOffsets[index] = (byte)level;
            toolUses[index] = (byte)level;
        }
}

    /* Convert cell coordinates to an X/Y offset. */
    private static void addFigureAt(final int col, final int row) {
        final int w = 12, h = 6;
// Cells are projected at 12 by 6 pixels per step: x = 12*(col+row), y = 6*(row-col). For example,
// (4,14) gives x 216, y 60, and (6,14) gives x 240, y 48.
final int x = w * col + w * row;
final int rowMinusCol = row - col;
final int y = h * rowMinusCol;
        figureX[figureCount] = x;
        figureY[figureCount] = y;
        figureCount++;
    }

    /**
     * Insert a score in high scores.
     *
     * @param newScore Score to insert.
     */
    private static void insertScore(final int newScore) {
        int scores[] = null;
        byte names[] = null;
        // The tables are used only when vibrationOn is set.
        if (vibrationOn) {
            scores = highScores;
            names = highScoreNameFlags;
        }

        int place = 10;
        // This walks up from the last place, shifting each score not above the new one down a
        // place; the old last entry falls off. The new score goes where the place above is
        // strictly greater, so it ranks above equal scores. Inserting 40 into 50,40,30 gives
        // 50,40,40,30. A score below the last place changes nothing. The tables must already be in
        // descending order.
        while (--place >= 0) {
            final int score = scores[place];
            if (newScore >= score) { // Insert score & player name
                if (place < 9) {
                    scores[place + 1] = score;
                    names[place + 1] = names[place];
                }
                if (place == 0 || scores[place - 1] > newScore) {
                    scores[place] = newScore;
                    names[place] = 0;
                    break;
                }
            }
        }
    }

    /**
     * Return the elapsed time value.
     *
     * @return The elapsed time value.
     */
    static final int getMiniGameTime() {
        return miniGameTime;
    }

    /**
     * Reset playing info for a level.
     */
    private static void resetRound() {
        // -1000 is the level value for a round that has not started.
        GameState.miniGameId = -1000;
        miniGameTime = 0;
        scoreIndex = 0;
        // The exam flag takes precedence over the treatment flag.
        if (examMode) {
            examsEverPlayed[examRow] = true;
        } else if (treatmentMode) {
            treatmentsEverPlayed[treatmentRow] = true;
        }
    }

    /**
     * Ends the mini game as its cheat codes do: the end event 49 fires on the next tick.
     */
    static final void finishMiniGame() {
        pendingCell = 49;
    }

    /* Flag player has finished this level. */
    private static void markFinished() {
        softKeysAsText = true;
        cursorMoveTime = 0;
    }

    /**
     * Get number of findings not yet found.
     *
     * @return The number of findings left. [0,2]
     */
    private static int countFindingsLeft() {
        int left = 2;
        // A finding does not count when it is unset (-1) or already found.
        if (firstFindingRow == -1 || firstFindingFound) {
            left--;
        }
        if (secondFindingRow == -1 || secondFindingFound) {
            left--;
        }
        return left;
    }

    /**
     * Get number of treatments still to do.
     *
     * @return The number of treatments left. [0,2]
     */
    private static int countTreatmentsLeft() {
        int left = 2;
        if (firstTreatmentRow == -1 || firstTreatmentDone) {
            left--;
        }
        if (secondTreatmentRow == -1 || secondTreatmentDone) {
            left--;
        }

        return left;
    }

    /**
     * Get number of treatments done.
     *
     * @return The number of treatments done. [0,2]
     */
    private static int countTreatmentsDone() {
        int done = 0;
        if (firstTreatmentDone) {
            done++;
        }
        if (secondTreatmentDone) {
            done++;
        }
        return done;
    }

    /** Records the exam picked at examRow against the case's findings. */
    static final void recordExamChoice() {
        // A wrong pick is counted only when examRow matches neither finding row.
        if (firstFindingRow != examRow && secondFindingRow != examRow) {
            wrongExamPicks++;
            wrongExamPicked = true;
        }

        newFindingFound = false;

        if (countFindingsLeft() == 1) { // Only 1 finding left
            final boolean setA = firstFindingFound == false && firstFindingRow == examRow, setB = secondFindingFound == false && secondFindingRow == examRow;

            if (setA) {
                firstFindingFound = true;
                newFindingFound = true;
            }
            if (setB) {
                secondFindingFound = true;
                newFindingFound = true;
            }

            // With one finding left, finding it marks both findings, so no finding remains.
            if (newFindingFound) { // When one is set, both are set
                firstFindingFound = secondFindingFound = true;
            }
        } else {
            final boolean setA = firstFindingFound == false && firstFindingRow == examRow, setB = secondFindingFound == false && secondFindingRow == examRow;

            if (setA) {
                firstFindingFound = true;
                newFindingFound = true;
            }
            if (setB) {
                secondFindingFound = true;
                newFindingFound = true;
            }
        }
    }

    /* Marks the case's treatment at treatmentRow done. */
    static final void recordTreatmentChoice() {
        // Once done, a treatment stays done here. Only resetting elsewhere clears it.
        firstTreatmentDone = firstTreatmentDone ? true : firstTreatmentRow == treatmentRow;
        secondTreatmentDone = secondTreatmentDone ? true : secondTreatmentRow == treatmentRow;
    }

    /**
     * Check whether a move is allowed in the current state.
     *
     * @return Whether a move is allowed.
     */
    private static boolean canMoveInState() {
        switch (patientKind) {
            case 0:
                return caseRow == 6;
            case 1:
                return caseRow == 0 || caseRow == 1;
            case 2:
                return caseRow == 0 || caseRow == 1;
            case 3:
                // State 3, and any unknown state, never allows a move.
                break;
        }

        return false;
    }

    /**
     * Check whether the current case orders its treatments.
     *
     * @return Whether treatments are ordered.
     */
    private static boolean hasOrderedTreatments() {
        switch (patientKind) {
            case 0:
                return caseRow == 7;
            case 1:
                return caseRow == 4;
            case 3:
                return caseRow == 6;
        }

        return false;
    }

    /**
     * Return the patient sprite id.
     *
     * @param attack Not used.
     * @return The sprite id, -1 if unknown kind.
     */
    private static int getPatientSprite(final int attack) {
        switch (patientKind) {
            case 0:
                return 35;
            case 1:
                return 36;
            case 2:
                return 37;
            case 3:
                return 38;
        }
        return -1;
    }

    /**
     * Whether a row is not a treatment still to do in the current case.
     *
     * @param row Row to check
     * @return Whether the row is not due
     */
    private static boolean isTreatmentNotDue(final int row) {
        if (hasOrderedTreatments()) {
            // When the treatments go in order, only the first is due until one is done, then only
            // the second. With both done, the general rule below applies.
            if (countTreatmentsDone() == 0) {
                return row != firstTreatmentRow; // All but the first
            } else if (countTreatmentsDone() == 1) {
                return row != secondTreatmentRow; // All but the second
            }
        }

        return (row != firstTreatmentRow && row != secondTreatmentRow // Not a treatment of the case
                || (row == firstTreatmentRow && firstTreatmentDone) // First, done
                || (row == secondTreatmentRow && secondTreatmentDone)); // Second, done
    }

    /**
     * Get progress in this round for the progress indicator.
     *
     * @return Progress in percent.
     */
    private static int getProgressPercent() {
        // Multiplying before dividing keeps the precision. Starting bars of 30 and 30 with
        // maxBarTotal 120 give 50. maxBarTotal must be nonzero.
        return (examBar + treatmentBar)
                * 100 / maxBarTotal;
    }

    /**
     * Reset status for a new round.
     */
    private static final void initPatient() {
        if (patientReady) {
            return;
        }

        // The random state is used only after the first run, and only when forcedCaseRow is negative.
        if (textDirty) {
            patientKind = 0;
        } else if (forcedCaseRow >= 0) {
            patientKind = 0;
        } else {
            patientKind = randomMod(4);
        }
        animStep = 0;

        examBar = 30;
        treatmentBar = 30;

        for (int i = 4; i >= 0; --i) {
            final int count = randomMod(lookChoiceCounts[i]);
            secondFigureLook[i] = (byte) count;
        }
    }

    /**
     * Refresh the case score digits if one of its components has changed.
     *
     * @param total Value added to the bar sizes.
     */
    private static void updateCaseScoreDigits(final int total) {
        // Each term is truncated on its own. Total 25 with bars of 30 and 30 gives 2+3+3 = 8. The
        // digits are reformatted only when this key changes.
        final int key = total / 10 + (treatmentBar / 10
                + examBar / 10);

        if (key != shownCaseScore) {
            caseScoreDigitCount = formatInt(caseScoreDigits, key);
            shownCaseScore = key;
        }
    }


    /**
     * Draws one frame: a fixed scene when GameState.miniGameId is -1000, otherwise the play field and
     * its overlays. The pushClipRect at the start and the popClip at the end bracket all of it, and
     * no path returns between them.
     */
    private static void renderFrame() {
        pushClipRect(8388736L, 0, 0);

        if (GameState.miniGameId == -1000) {
            final Graphics g = AppTHQpeve.screenGraphics;
            sceneOffsetX = 64;
            sceneOffsetY = layoutBottom;

            setColor(g, 10282485);
            fillRect(g, 0, 0, 128, 42);

            setColor(g, 13665327);
            fillRect(g, 0, 42, 128, 86);

            drawSlantedBlock(g, 16748800, 63, -13, 109, 73, true);
            drawSlantedBlock(g, 16759552, 64, -13, 109, 73, false);
            drawSlantedBlock(g, 12897202, 84, 14, 27, 36, false);
            drawSlantedBlock(g, 15128479, 86, 18, 23, 30, false);
            drawSlantedBlock(g, 16711159, 88, 22, 19, 24, false);

            setColor(g, 15128479);
            drawVerticalLine(g, 96, 23, 51);
            drawVerticalLine(g, 97, 23, 51);
            drawVerticalLine(g, 98, 23, 51);

            drawSlantedBlock(g, 16412934, 82, 12, 31, 9, false);

            // figures are drawn back to front
            for (int i = 0; i < figureCount; i++) {
                final int petIndex = figureCount - i - 1;
                final int x = figureX[petIndex] + layoutLeft + sceneOffsetX - layoutWidth / 2;
                int y = figureY[petIndex] + layoutTop + sceneOffsetY - layoutHeight / 2;

                final byte petFrame;
                int spriteId;
                int drawY;
                int frame;
                // A figureFrames value of -127 marks a layered figure. Any other value is the frame
                // index, and figureSpriteIds is read unsigned (0..255) as the sprite id.
                if ((petFrame = figureFrames[petIndex]) != -127) {
                    spriteId = figureSpriteIds[petIndex] & 0xff;
                    drawY = y;
                    frame = petFrame;
                } else {
                    // composite figure built from several sprite layers
                    final byte[] data = figureLooks[petIndex];

                    final boolean frozen = figureFreezeFlags[petIndex] < 0;
                    final boolean idle = petIndex > 0 && patientKind == 0;
                    final boolean still = petIndex > 0 && !frozen && !idle;
                    // A negative figureFreezeFlags freezes the figure on frame 0, because cycle stays 0.
                    // Otherwise it follows cycleCounter.
                    final int cycle = frozen ? 0 : cycleCounter;
                    final boolean first = petIndex == 0;

                    y -= 4;
                    final byte toolId = figureSpriteOffsets[petIndex];
                    final byte variant = data[0];

                    drawSprite(g, 32, x, y - 6);

                    // This is a 1-pixel bob on odd steps: cycle=1 or 3 gives 1, and cycle=0 or 2
                    // gives 0. In Java a negative cycle leaves remainder -1 or -3, which gives no
                    // bob.
                    final int bob;
                    if (cycle % 4 == 1 || cycle % 4 == 3)
                        bob = 1;
                    else
                        bob = 0;

                    // The layer order below is the stacking order, since later sprites cover
                    // earlier ones. Ids are base + (variant<<1) + toolId. For example, variant=1
                    // and toolId=1 give 23 from base 20.
                    drawSpriteFrame(g, (variant == 1 ? 30 : 28) + toolId, x, y, cycle);
                    drawSpriteFrame(g, 20 + (variant << 1) + toolId, x, y + bob, data[4]);

                    if (first) {
                        drawSprite(g, toolId + 33, x, y + bob - (variant == 1 ? 1 : 0));
                    }
                    drawSprite(g, toolId + 8, x, y + bob);
                    drawSpriteFrame(g, toolId + 14, x, y + bob, data[2]);
                    drawSpriteFrame(g, 16 + (variant << 1) + toolId, x, y + bob, data[3]);
                    drawSpriteFrame(g, 10 + (variant << 1) + toolId, x, y + bob, data[1]);

                    spriteId = 24 + (variant << 1) + toolId;
                    drawY = y;
                    frame = still ? 0 : cycle;
                }
                drawSpriteFrame(g, spriteId, x, drawY, frame);
            }

            final int markerX = cellX(7, 13);
            final int markerY = cellY(7, 13) - (patientKind == 0 ? 3 : 7);
            drawSprite(g, 32, markerX, markerY - 1 - (patientKind == 0 ? 3 : 1));
            drawSpriteFrame(g, getPatientSprite(-1), markerX, markerY, 0);

        } else {

            final Graphics g = AppTHQpeve.screenGraphics;
            setColor(g, GameState.backgroundColor);
            fillRect(g, 0, 0, 128, 128);

            if (GameState.miniGameId == 4) {
                // Positions are fixed-point with 12 fraction bits. For example, 0x34000 >> 12 = 52
                // px.
                final int cx = GameState.cursorX >> 12;
                final int cy = GameState.cursorY >> 12;
                // The four boxes mirror each other around a 4-px gap. With left=40, w=22: the left
                // box spans 40..62 and the right box spans 66..88 = 128-left. Once a shot exists,
                // savedY replaces the cursor row.
                final int left = min(52, cx);
                final int top = min(73, GameState.hitCount == 0 ? cy : GameState.savedY >> 12);
                final int w = 62 - left;
                final int h = 83 - top;
                final int color = 1140850688;
                fillAlphaRect(g, left, top, w, h, color);
                fillAlphaRect(g, 66, top, w, h, color);
                fillAlphaRect(g, left, 87, w, h, color);
                fillAlphaRect(g, 66, 87, w, h, color);
            }

            int i = GameState.targetCount;
            // Targets are walked from last to first, so target 0 is painted over the others.
            while (--i >= 0) {
                final boolean done = GameState.targetHit[i];
                final int x = GameState.targetCenterX[i] >> 12;
                final int y = GameState.targetCenterY[i] >> 12;
                final int now = AppTHQpeve.miniGameTime;

                // isPieceUnderIcon decides whether a piece goes under the icon (here) or over it
                // (below).
                if (isPieceUnderIcon() && !done && GameState.isTargetVisible(i)) {
                    drawPiece(g, i, x, y);
                }
                // Frames advance every 100 ms, shifted by i so neighbours are out of step. For
                // example, miniGameTime 1250 and i=2 give frame 14.
                int frame = animateTargetIcons && AppTHQpeve.miniGameTime < GameState.getTimeLimit()
                        ? AppTHQpeve.miniGameTime / 100 + i : 0;
                final int avatarWidth = getSpriteWidth(avatarId);

                if (GameState.miniGameId == 2 && GameState.lastHitIndex == i) {
                    drawSpriteFrame(g, avatarId, x, y, 0);
                    final int age;
                    // The black disc grows over 250 ms, e.g. avatarWidth=20 and age=125 give r=5.
                    // It stays at full size until 3650 ms.
                    if ((age = now - GameState.firstHitTime) < 250) {
                        final int r = age * avatarWidth / 2 / 250;
                        setColor(g, 0);
                        fillArc(g, x - r, y - r, r << 1, r << 1, 0, 360);
                    } else if (age < 3650) {
                        final int r = avatarWidth / 2;
                        setColor(g, 0);
                        fillArc(g, x - r, y - r, r << 1, r << 1, 0, 360);
                    }
                }

                // Breaking out skips only the icon. A hit target is shown only under showHitIcons,
                // under snapTargetToCursor for the last hit one, or for 500 ms after the hit on
                // levels -3, -5 and -6. A target not yet hit needs showUnhitIcons.
                drawTarget: {
                    if (done) {
                        if (!GameState.showHitIcons && (!GameState.snapTargetToCursor || GameState.lastHitIndex != i)) {
                            boolean fading;
                            if (GameState.miniGameId == -3 || GameState.miniGameId == -6 || GameState.miniGameId == -5) {
                                final int sinceShot = AppTHQpeve.miniGameTime - GameState.lastHitTime;
                                fading = GameState.lastHitIndex == i && sinceShot < 500;
                            } else {
                                fading = false;
                            }
                            if (!fading) {
                                break drawTarget;
                            }
                        }
                    } else if (!GameState.showUnhitIcons) {
                        break drawTarget;
                    }

                    if (GameState.miniGameId != 2) {
                        if (GameState.miniGameId == 1) {
                            boolean highlighted;
                            if (targetHighlightMode >= 0) {
                                if (targetHighlightMode == 0) {
                                    highlighted = getPatientSprite(-1) % GameState.targetCount == i;
                                } else {
                                    highlighted = i % 2 == 0;
                                }
                            } else {
                                highlighted = false;
                            }
                            if (highlighted) {
                                boolean showOverlay;
                                switch (patientKind) {
                                case 0:
                                    showOverlay = caseRow == 0;
                                    break;
                                case 1:
                                    showOverlay = caseRow == 2;
                                    break;
                                case 2:
                                    showOverlay = false;
                                    break;
                                case 3:
                                    showOverlay = caseRow == 4 || caseRow == 1;
                                    break;
                                default:
                                    showOverlay = false;
                                    break;
                                }
                                if (!done) {
                                    drawSprite(g, iconBase, x, y);
                                }
                                if (done) {
                                    if (showOverlay) {
                                        drawSprite(g, iconBase, x, y);
                                        drawSpriteFrame(g, 55, x, y, frame);
                                    } else {
                                        drawSpriteFrame(g, iconBase, x, y, targetHighlightMode + 1);
                                    }
                                }
                            } else if (!done) {
                                drawSprite(g, iconBase, x, y);
                            }
                        } else if (GameState.miniGameId == 4) {
                            drawSprite(g, iconBase + (done ? 1 : 0), x, y);
                        } else if (GameState.miniGameId != -2 && GameState.miniGameId != -4) {
                            if (GameState.miniGameId == -3) {
                                // Each phase lasts 2000 ms, giving a 12000 ms cycle, and targets
                                // are staggered by 1650 ms. Phase 0 rises through the clip box,
                                // 1-2 hold, 3 sinks, and 4-5 draw nothing. For example, t=1000
                                // gives offset 7, so the sprite is drawn at y+8.
                                final int t = now + i * 1650;
                                final int pulseFrame = t / 2000 % 6;
                                final int offset = t % 2000 * 15 / 2000;

                                saveClip(g);
                                setClip(g, x - 6, y - 15, 12, 15);
                                if (pulseFrame == 0) {
                                    drawSpriteFrame(g, iconBase, x, y - offset + 15, frame);
                                } else if (pulseFrame == 1 || pulseFrame == 2) {
                                    drawSpriteFrame(g, iconBase, x, y, frame);
                                } else if (pulseFrame == 3) {
                                    drawSpriteFrame(g, iconBase, x, y + offset, frame);
                                }
                                restoreClip(g);
                            } else if (targetIconStyle > 0) {
                                drawSpriteFrame(g, iconBase + (targetIconStyle > 1 ? i : 0), x, y, frame);
                            }
                        } else {
                            final int pieceSprite = iconBase + (GameState.miniGameId == -4 && patientKind == 3 ? 2 : 0);
                            // Only odd targets are drawn on levels -2 and -4. On -2, the first
                            // pair uses frame 0 and the last two use frame 2.
                            if (i % 2 == 1) {
                                frame = 1;
                                if (GameState.miniGameId == -2) {
                                    if (i <= 1)
                                        frame = 0;
                                    else if (i >= GameState.targetCount - 2)
                                        frame = 2;
                                }
                                int lift = 0;
                                if (GameState.miniGameId == -4) {
                                    lift = -5;
                                    if (i == 1) {
                                        drawSpriteFrame(g, pieceSprite, x - 22, y + 22 + 11 - lift, 0);
                                        drawSpriteFrame(g, pieceSprite, x, y + 22 - lift, 1);
                                    } else if (i == GameState.targetCount - 1) {
                                        drawSpriteFrame(g, pieceSprite, x, y + 22 - lift, 1);
                                        drawSpriteFrame(g, pieceSprite, x + 22, y + 22 - 11 - lift, 1);
                                        drawSpriteFrame(g, pieceSprite, x + 44, y + 22 - 22 - lift, 1);
                                        drawSpriteFrame(g, pieceSprite, x + 66, y + 22 - 33 - lift, 1);
                                        drawSpriteFrame(g, pieceSprite, x + 88, y + 22 - 44 - lift, 1);
                                    }
                                }
                                saveClip(g);
                                // The plain piece is drawn before the clip is set. The shot
                                // version is then wiped in over it at 1 px per 10 ms, reaching
                                // full width (88) after 880 ms.
                                if (i == GameState.hitCount - 1) {
                                    drawSpriteFrame(g, pieceSprite, x, y + 22 - lift, frame);
                                    // the latest piece is revealed gradually
                                    setClip(g, x - 33, y + 22 - 22, min(88, (now - GameState.lastHitTime) / 10), 44);
                                }
                                if (GameState.miniGameId == -4 && done) {
                                    drawSpriteFrame(g, pieceSprite + 1, x, y + 22 - lift, frame);
                                    if (patientKind != 3) {
                                        drawSpriteFrame(g, pieceSprite + 1, x + 11, y + 22 - 5 - lift, frame);
                                    }
                                } else {
                                    drawSpriteFrame(g, pieceSprite + (done ? 1 : 0), x, y + 22 - lift, frame);
                                }
                                restoreClip(g);
                            }
                        }
                    }
                }

                if (GameState.miniGameId == 4) {
                    if (GameState.endTime == 0 || now < GameState.endTime + 1200) {
                        drawPiece(g, i, x, y);
                    }
                } else if (!isPieceUnderIcon() && (!done || GameState.isSpecialStage()) && GameState.isTargetVisible(i)
                        && (!GameState.isSpecialStage() || i == 0)) {
                    drawPiece(g, i, x, y);
                }

                if (GameState.miniGameId == -5 && GameState.lastHitIndex == i) {
                    final int growTime = AppTHQpeve.miniGameTime - GameState.firstHitTime;
                    final int maxRadius = GameState.hitRadius >> 12;
                    final int radius;
                    // The radius grows by growTime*14/4096 px, e.g. 1000 ms gives 3 px, and is
                    // capped at twice hitRadius. The hint appears once it passes hitRadius.
                    if ((radius = min(maxRadius << 1, growTime * 14 >> 12)) > maxRadius) {
                        GameState.hint = getString(179);
                    }
                    final int px = GameState.targetCenterX[i] >> 12;
                    final int py = GameState.targetCenterY[i] >> 12;
                    setColor(g, 16777215);
                    // The splash is an ellipse half as tall as it is wide.
                    fillArc(g, px - radius, py - radius / 2, radius << 1, (radius << 1) / 2, 0, 360);
                    drawPiece(g, i, px, py);
                }

                if (GameState.miniGameId == 2 && GameState.lastHitIndex == i) {
                    final int age;
                    // Timeline after 1950 ms: for 1700 ms sprite 77 is shown, then for 250 ms a
                    // shrinking disc, then nothing.
                    if ((age = now - GameState.firstHitTime) > 1950) {
                        final int fade;
                        if ((fade = age - 250 - 1700) <= 1700) {
                            drawSpriteFrame(g, 77, x, y, i != 0 && canMoveInState() ? 1 : 0);
                            continue;
                        }
                        if (1700 < fade && fade < 1950) {
                            final int r = (1950 - fade) * avatarWidth / 2 / 250;
                            setColor(g, 0);
                            fillArc(g, x - r, y - r, r << 1, r << 1, 0, 360);
                        }
                        continue;
                    }
                    if (age > 250) {
                        if (i == 0) {
                            drawSpriteFrame(g, iconBase, x, y, frame);
                            continue;
                        }
                        // two interleaved wave lines across the sprite
                        for (int dx = -avatarWidth / 3; dx < avatarWidth / 3; dx++) {
                            final int wave = cosScaled((dx * (canMoveInState() ? 3 : 1)
                                    + AppTHQpeve.miniGameTime / (canMoveInState() ? 10 : 20) << 9) / avatarWidth, avatarWidth) / 8;
                            if (canMoveInState()) {
                                final int spread = currentState == 29 && !isPaused() ? randomMod(avatarWidth / 8)
                                        : waveHeight(dx % 4);
                                setColor(g, 255);
                                fillRect(g, x + dx, y + wave - spread, 2, 2 + (spread << 1));
                                setColor(g, 65535);
                                fillRect(g, x + dx + 2, y - wave / 2 - spread, 2, 2 + (spread << 1));
                            } else {
                                setColor(g, 255);
                                fillRect(g, x + dx, y + wave, 2, 2);
                                setColor(g, 65535);
                                fillRect(g, x + dx + 2, y + wave / 2, 2, 2);
                            }
                        }
                    }
                }
            }

            final int now = AppTHQpeve.miniGameTime;
            final int x = GameState.cursorX >> 12;
            final int y = GameState.cursorY >> 12;

            // The cannon sits avatarOffset px from the cursor along the angle.
            final int cannonX = x + cosScaled(GameState.angle, avatarOffset);
            final int cannonY = y - sinScaled(GameState.angle, avatarOffset);

            if ((GameState.isMovingStage() || GameState.miniGameId == -4)
                    && (!GameState.isSpecialStage() || GameState.hitCount < 1)) {
                drawSprite(g, 48, x - 1, y + 6);
            }

            if (GameState.canFire() || (GameState.isSpecialStage() && now < 60000)) {
                // (angle+16)*16/512 = (angle+16)/32, so one frame covers 32 angle units and the
                // +16 rounds to the nearest frame.
                drawSpriteFrame(g, 47, cannonX, cannonY, (GameState.angle + 16 << 4) / 512);
            }

            if (GameState.miniGameId == 2) {

                if (GameState.canFire() || now > 60000) {
                    drawSpriteFrame(g, avatarId, x, y, 0);
                }

            } else {

                final int diffTime = now - GameState.lastHitTime;

                // The avatar recoils 1 px per 100 ms down-left for up to 500 ms.
                final boolean recoiling = !((GameState.isSpecialStage() && GameState.hitCount < 2)
                        || !GameState.isMovingStage() || GameState.lastHitIndex == -1 || diffTime >= 500);

                if (recoiling) {
                    drawSpriteFrame(g, avatarId, x - diffTime / 100, y + diffTime / 100, 0);

                } else if (GameState.isSpecialStage() && GameState.hitCount > 1 && diffTime > 500) {
                    drawSpriteFrame(g, avatarId, x - 5, y + 5, 0);

                } else if (!isPaused() && currentState == 29 && GameState.isSpecialStage()
                        && GameState.hitCount > 0 && GameState.finishDelayHalfOver) {
                    final int shakeX = randomMod(4) - randomMod(4);
                    final int shakeY = randomMod(4) - randomMod(4);
                    drawSpriteFrame(g, avatarId, x + shakeX, y - shakeY, 0);

                } else if (GameState.miniGameId != 4 || GameState.endTime == 0 || now < GameState.endTime + 1200) {
                    drawSpriteFrame(g, avatarId, x, y, 0);
                }
            }

            if (GameState.miniGameId == 4 && currentState == 29 && !isPaused()) {
                final int flashTime = AppTHQpeve.miniGameTime;
                // Between 1200 and 2200 ms after the end, the screen flashes white and black on
                // alternating animPhase values.
                if (GameState.endTime != 0 && flashTime > GameState.endTime + 1200
                        && flashTime < GameState.endTime + 2200) {
                    if (AppTHQpeve.animPhase % 2 == 0)
                        setColor(g, 16777215);
                    else
                        setColor(g, 0);
                    fillRect(g, 0, 0, 128, 128);
                }
            }

            // Drawn a second time so the cannon also sits above the avatar and the flash.
            if (GameState.canFire() || (GameState.isSpecialStage() && now < 60000)) {
                drawSpriteFrame(g, 47, cannonX, cannonY, (GameState.angle + 16 << 4) / 512);
            }

            if (GameState.miniGameId == 3 || GameState.miniGameId == 4) {
                final int boxTime = AppTHQpeve.miniGameTime;
                // The result box appears 2200 ms after the end.
                if (GameState.endTime != 0 && boxTime >= GameState.endTime + 2200) {
                    final int boxWidth = min(126, scaleCoord(84, 80));
                    // Subtraction binds before >>, so this centres the box: width 100 gives boxX
                    // 14.
                    final int boxX = 128 - boxWidth >> 1;

                    setColor(g, 4865827);
                    fillRoundedRect(g, boxX, 13, boxWidth, 101);

                    setColor(g, 7099411);
                    fillRoundedRect(g, boxX + 4, 17, boxWidth - 8, 93);

                    final int pageWidth = boxWidth - 26;
                    final int pageX = boxX + 13;
                    setColor(g, 16777215);
                    fillRect(g, pageX, 27, pageWidth, 73);

                    // folded page corner
                    setColor(g, 16054007);
                    // Each of the 36 lines is one pixel longer than the one above, forming a
                    // triangle in the lower right of the page.
                    final int cornerX = pageX + pageWidth - 36 - 1;
                    int line = 36;
                    while (--line >= 0) {
                        drawLine(g, cornerX + 36, 98 - line, cornerX + line - 1, 98 - line);
                    }

                    setColor(g, 13554646);
                    drawVerticalLine(g, pageX + pageWidth / 10, 27, 99);

                    if (GameState.miniGameId == 4) {
                        if (pageWidth - 4 > 56) {
                            setColor(g, 4603241);
                            fillRoundedRect(g, pageX + 6, 36, pageWidth - 12, 55);
                            setColor(g, 1774646);
                            fillRoundedRect(g, pageX + 8, 38, pageWidth - 16, 51);
                        } else {
                            setColor(g, 1774646);
                            fillRoundedRect(g, pageX + 1, 28, pageWidth - 2, 71);
                        }

                        drawSpriteFrame(g, 61, 36, 63, 0);
                        drawSpriteFrame(g, 61, 64, 63, 1);

                        final int centerX = boxX + boxWidth / 2;
                        final boolean correct;
                        switch (patientKind) {
                        case 0:
                            correct = caseRow == 5;
                            break;
                        case 1:
                            correct = caseRow == 7 || caseRow == 4;
                            break;
                        case 2:
                            correct = caseRow == 6;
                            break;
                        case 3:
                            correct = caseRow == 6 || caseRow == 7;
                            break;
                        default:
                            correct = false;
                            break;
                        }
                        if (correct) {
                            drawSpriteFrame(g, 62, boxX + boxWidth / 2 + arrowDir, 63, arrowDir < 0 ? 0 : 1);
                            drawSpriteFrame(g, 77, centerX, 46, 1);
                        } else {
                            drawSpriteFrame(g, 77, centerX, 46, 0);
                        }
                    } else {
                        drawHorizontalLine(g, pageX + (pageWidth << 1) / 10, 39, pageX + pageWidth * 7 / 10);
                        drawHorizontalLine(g, pageX + (pageWidth << 1) / 10, 43, pageX + pageWidth * 7 / 10);
                        drawHorizontalLine(g, pageX + (pageWidth << 1) / 10, 48, pageX + pageWidth * 7 / 10);
                        drawRect(g, pageX + pageWidth - pageWidth * 5 / 20, 39, pageWidth * 3 / 20, pageWidth * 3 / 20);

                        // The three row marks appear 500, 1000 and 1500 ms after the box.
                        if (boxTime >= GameState.endTime + 2200 + 500) {
                            final int markX = pageX + pageWidth - pageWidth * 6 / 40;
                            final boolean markerVisible;
                            switch (patientKind) {
                            case 0:
                                markerVisible = caseRow == 1 || caseRow == 7;
                                break;
                            case 1:
                                markerVisible = caseRow == 1;
                                break;
                            case 2:
                                markerVisible = caseRow == 5 || caseRow == 1;
                                break;
                            case 3:
                                markerVisible = caseRow == 0;
                                break;
                            default:
                                markerVisible = false;
                                break;
                            }
                            drawSpriteFrame(g, 77, markX, 44, markerVisible ? 1 : 0);
                        }

                        drawHorizontalLine(g, pageX + (pageWidth << 1) / 10, 57, pageX + pageWidth * 7 / 10);
                        drawHorizontalLine(g, pageX + (pageWidth << 1) / 10, 61, pageX + pageWidth * 7 / 10);
                        drawHorizontalLine(g, pageX + (pageWidth << 1) / 10, 66, pageX + pageWidth * 7 / 10);
                        drawRect(g, pageX + pageWidth - pageWidth * 5 / 20, 57, pageWidth * 3 / 20, pageWidth * 3 / 20);

                        if (boxTime >= GameState.endTime + 2200 + 1000) {
                            final boolean markerVisible = patientKind == 3 && (caseRow == 2 || caseRow == 3);
                            drawSpriteFrame(g, 77, pageX + pageWidth - pageWidth * 6 / 40, 62, markerVisible ? 1 : 0);
                        }

                        drawHorizontalLine(g, pageX + (pageWidth << 1) / 10, 75, pageX + pageWidth * 7 / 10);
                        drawHorizontalLine(g, pageX + (pageWidth << 1) / 10, 79, pageX + pageWidth * 7 / 10);
                        drawHorizontalLine(g, pageX + (pageWidth << 1) / 10, 84, pageX + pageWidth * 7 / 10);
                        drawRect(g, pageX + pageWidth - pageWidth * 5 / 20, 75, pageWidth * 3 / 20, pageWidth * 3 / 20);

                        if (boxTime >= GameState.endTime + 2200 + 1500) {
                            drawSpriteFrame(g, 77, pageX + pageWidth - pageWidth * 6 / 40, 81, 0);
                        }
                    }
                }
            }

            final int captionTime = AppTHQpeve.miniGameTime;
            drawCaption(captionTime - GameState.lastHitTime, 350, 700, 350, 85, 0, GameState.gradeText);

            if (GameState.miniGameId == -5) {
                drawCaption(captionTime - GameState.hintTime, 350, 700, 350, 51, 0, GameState.hint);
            }

            if (GameState.miniGameId == -5) {
                // After 60000 ms with unshot targets left, the status caption is timed from the
                // 60000 mark.
                if (captionTime > 60000 && GameState.hitCount < GameState.targetCount) {
                    drawCaption(captionTime - 60000, 700, 700, -1, 64, 0, GameState.statusText);
                } else if (GameState.hintTime > 0) {
                    drawCaption(captionTime - GameState.hintTime, 700, 700, -1, 64, 0, GameState.statusText);
                }
            } else {

                int time;
                if (captionTime < GameState.getTimeLimit()) {
                    time = captionTime - GameState.lastHitTime;
                } else {
                    time = captionTime - GameState.endTime;
                }
                final boolean slidesOut = GameState.miniGameId == 3 || GameState.miniGameId == 4;
                if (GameState.miniGameId == 2 && GameState.hitCount > 0) {
                    // On level 2 the status caption is held back 3400 ms after a shot.
                    time = captionTime - GameState.lastHitTime - 3400;
                }

                drawCaption(time, 700, 700, slidesOut ? 350 : -1, 64, 0, GameState.statusText);
            }

            // The continue arrow appears 4900 ms plus the stage timeout after the end, except in state 33
            // or in scoreIndex 2.
            if (currentState != 33 && GameState.endTime != 0
                    && AppTHQpeve.miniGameTime > GameState.endTime + GameState.getStageTimeout() + 700 + 1200 + 3000
                    && scoreIndex != 2) {
                drawContinueArrow(true, true);
            }
        }
        popClip();
    }


    /**
     * Values in fixed point carry 12 fractional bits, so toFixed(3) is 12288 and 1.0 is 4096.
     */
    static final int toFixed(int value) {
        return value << 12;
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so fromFixed(-1) is -1, not 0.
     */
    static final int fromFixed(int value) {
        return value >> 12;
    }

    private static int cellX(int col, int row) {
        return layoutLeft + row * 12 + col * 12 + sceneOffsetX - layoutWidth / 2;
    }

    private static int cellY(int col, int row) {
        return layoutTop + row * 6 - col * 6 + sceneOffsetY - layoutHeight / 2;
    }

    private static void drawCaption(int time, int fadein, int hold, int fadeout, int y, int font, String text) {
        if (text == null) {
            return;
        }
        if (time < fadein) {
            // The shift binds looser than the subtraction, so this is (fadein - time) << 7. The
            // text slides in from x = 192 to 64; with fadein 400 and time 100 it sits at 64 +
            // 38400 / 400 = 160.
            drawString(0, text, 64 + (fadein - time << 7) / fadein, y, 3);
        } else if (time < fadein + 700 || fadeout == -1) {
            drawString(0, text, 64, y, 3);
        } else if (time < fadein + 700 + fadeout) {
            // The text slides out leftward, from 64 toward -64, over fadeout ms.
            drawString(0, text, 64 - (time - fadein - 700 << 7) / fadeout, y, 3);
        } else {
            // Once the caption has gone, the grade text is dropped, except in state -5, where it is
            // kept.
            if (GameState.miniGameId != -5) {
                GameState.gradeText = null;
            }
        }
    }

    private static final void drawSlantedBlock(Graphics gfx, int color, int x, int y, int count, int length, boolean flip) {
        setColor(gfx, color);

        // Each column sits i / 2 pixels lower than the first, which gives a slope of one pixel per
        // two columns. A flip mirrors it to the left, and a count of 0 or less draws nothing.
        int i = count;

        while (--i >= 0) {
            drawVerticalLine(gfx, x + (flip ? -i : i), y + i / 2, y + i / 2 + length);
        }
    }

    private static void drawContinueArrow(boolean sleep, boolean useGameClock) {
        Graphics g = screenGraphics;

        // One cycle lasts 4000 ms in 100 ms steps. Steps 3 to 23 show frame 111, the steps either
        // side of that ramp through 109 and 110, and the rest show 108.
        int step = (useGameClock ? miniGameTime : getTimeInState()) / 100 % 40;
        int drop = 0;

        if (step == 1 || step == 25) {
            drop = 1;
        } else if (step == 2 || step == 24) {
            drop = 2;
        } else if (step >= 3 && step <= 23) {
            drop = 3;
        }

        drawSpriteFrame(g, 7, 6, 108 + drop % 4, 3);
    }

    private static final boolean isPieceUnderIcon() {
        return GameState.miniGameId == -3 || GameState.miniGameId == -6;
    }

    private static void drawPiece(Graphics g, int index, int x, int y) {
        // This return also keeps the divide by targetCount further down from ever seeing zero.
        if (GameState.targetCount == 0) {
            return;
        }

        int time = miniGameTime;

        if (GameState.isSpecialStage() && GameState.hitCount > 0) {
            // Capping the time freezes the pulse phase after 60 s instead of letting it run on.
            if (time > 60000) {
                time = 60000;
            }

            // The radius is four thirds of avatarOffset, with a floor of 28 pixels. An avatarOffset of 18
            // gives 24, raised to 28, and 30 gives 40.
            int baseRadius = (avatarOffset << 2) / 3;
            int ballRadius = max(baseRadius, 114688 >> 12);
            // Each piece's phase is offset by index * 512 / targetCount, so the pieces pulse out
            // of step with one another.
            int radius = ballRadius + sinScaled((time >> 1) + index * 512 / GameState.targetCount, 4);
            setColor(g, 284303);
            // This darker arc is 12 pixels wider and is shifted up and left, so it shows as an
            // offset rim behind the ball.
            fillArc(g, x - radius - 3, y - radius - 9, (radius << 1) + 12, (radius << 1) + 12, 202, 45);
            setColor(g, 10282485);
            fillArc(g, x - radius, y - radius, radius << 1, radius << 1, 202, 45);
            setColor(g, 16777215);
            fillArc(g, x - radius, y - radius, (radius << 1) - 1, (radius << 1) - 1, 219, 11);
        } else if (GameState.miniGameId == 4) {
            // The bar thickness is two thirds of the hit radius in pixels, so a hitRadius of 36 <<
            // 12 gives 72 / 3 = 24.
            int thickness = fromFixed(GameState.hitRadius) << 1;
            thickness /= 3;
            int bolt_w, bolt_h, bolt_x, bolt_y;

            bolt_h = min(128, 128) / 2;
            // Index 0 lays the bar out horizontally, with a length of 64 and a thickness of 2 *
            // thickness. Any other index swaps the two.
            bolt_w = index == 0 ? bolt_h : thickness << 1;
            bolt_h = index == 0 ? thickness << 1 : bolt_h;
            bolt_x = index == 0 ? x - bolt_w / 2 : x - thickness;
            bolt_y = index == 0 ? y - thickness : y - bolt_h / 2;

            for (int i = 0; i < 5; i++) {
                switch (i) {
                    case 0:
                        setColor(g, 7566709);
                        break;

                    case 1:
                        setColor(g, 14213344);
                        break;

                    case 2:
                        setColor(g, 11649473);
                        break;

                    case 3:
                        setColor(g, 16777215);
                        break;

                    case 4:
                        setColor(g, 5263440);
                        break;

                    default:
                }

                // Rings 0 and 1 draw only the straight edges between the 7-pixel corners, which
                // come from sprite 60 below. A side of 14 or less gets no edge, which avoids
                // inverted spans.
                if (i < 2) {
                    if (bolt_h > 7 * 2) {
                        drawVerticalLine(g, bolt_x + i, bolt_y + 7, bolt_y + bolt_h - 7 - 1);
                        drawVerticalLine(g, bolt_x + bolt_w - i - 1, bolt_y + 7, bolt_y + bolt_h - 7 - 1);
                    }

                    if (bolt_w > 7 * 2) {
                        drawHorizontalLine(g, bolt_x + 7, bolt_y + i, bolt_x + bolt_w - 7 - 1);
                        drawHorizontalLine(g, bolt_x + 7, bolt_y + bolt_h - i - 1, bolt_x + bolt_w - 7 - 1);
                    }
                } else {
                    drawRect(g, bolt_x + i, bolt_y + i, bolt_w - (i << 1) - 1, bolt_h - (i << 1) - 1);
                }
            }

            drawSpriteFrame(g, 60, bolt_x, bolt_y, 0);
            drawSpriteFrame(g, 60, bolt_x + bolt_w - 7, bolt_y, 1);
            drawSpriteFrame(g, 60, bolt_x, bolt_y + bolt_h - 7, 2);
            drawSpriteFrame(g, 60, bolt_x + bolt_w - 7, bolt_y + bolt_h - 7, 3);
            bolt_x = index == 0 ? x - bolt_w / 2 + 7 : x - thickness / 2;
            bolt_y = index == 0 ? y - thickness / 2 : y - bolt_h / 2 + 7;
            // The inner thickness is forced even, so 25 becomes 24.
            bolt_w = index == 0 ? bolt_w - 7 * 2 : thickness - thickness % 2;
            bolt_h = index == 0 ? thickness - thickness % 2 : bolt_h - 7 * 2;
            setColor(g, 30618);
            fillRoundedRect(g, bolt_x, bolt_y, bolt_w, bolt_h);
            setColor(g, 41167);
            fillRect(g, bolt_x + 1, bolt_y + 1, bolt_w - 2, bolt_h - 2);

            final int bolt_gap = index == 0 ? bolt_w / 6 : bolt_h / 6;

            // The clip keeps the sweeping bands inside the bar. Every saveClip must be matched by
            // restoreClip before the clip changes again.
            saveClip(g);
            setClip(g, bolt_x + 1, bolt_y + 1, bolt_w - 2, bolt_h - 2);

            if (index == GameState.hitCount) {
                final int bolt_offset = sinScaled(miniGameTime >> 2, index == 0 ? bolt_w : bolt_h) - bolt_gap * 3;

                setColor(g, 50687);

                if (index == 0) {
                    // The bands are painted widest first, 24, then 16, 8 and 4 gaps wide, so each
                    // narrower, brighter band overlays the one before.
                    fillRect(g, bolt_x + bolt_offset, bolt_y + 1, bolt_gap * 24, bolt_h - 2);
                    setColor(g, 4642303);
                    fillRect(g, bolt_x + bolt_offset + (bolt_gap << 2), bolt_y + 1, bolt_gap << 4, bolt_h - 2);
                    setColor(g, 10676991);
                    fillRect(g, bolt_x + bolt_offset + bolt_gap * 6, bolt_y + 1, bolt_gap << 3, bolt_h - 2);
                    setColor(g, 12778751);
                    fillRect(g, bolt_x + bolt_offset + (bolt_gap << 3), bolt_y + 1, bolt_gap << 2, bolt_h - 2);
                } else {
                    fillRect(g, bolt_x + 1, bolt_y + bolt_offset, bolt_w - 2, bolt_gap * 24);
                    setColor(g, 4642303);
                    fillRect(g, bolt_x + 1, bolt_y + bolt_offset + (bolt_gap << 2), bolt_w - 2, bolt_gap << 4);
                    setColor(g, 10676991);
                    fillRect(g, bolt_x + 1, bolt_y + bolt_offset + bolt_gap * 6, bolt_w - 2, bolt_gap << 3);
                    setColor(g, 12778751);
                    fillRect(g, bolt_x + 1, bolt_y + bolt_offset + (bolt_gap << 3), bolt_w - 2, bolt_gap << 2);
                }
            }

            restoreClip(g);
            setColor(g, 30618);

            // This centres six slots, each gap / 2 wide, on a gap pitch. With a length of 60 the
            // gap is 10, the span is 55 and the start is 2.
            final int bolt_start = ((index == 0 ? bolt_w : bolt_h) - (bolt_gap * 6 - bolt_gap / 2)) / 2;

            int i = 6;

            while (--i >= 0) {
                if (index == 0) {
                    fillRect(g, bolt_x + bolt_start + i * bolt_gap, bolt_y + 1, bolt_gap / 2, bolt_h - 2);
                } else {
                    fillRect(g, bolt_x + 1, bolt_y + bolt_start + i * bolt_gap, bolt_w - 2, bolt_gap / 2);
                }
            }
        } else {
            boolean lastShot = GameState.sequentialTargets && index != GameState.hitCount;
            final int ballRadius = GameState.getPerfectRadius();
            int radius = fromFixed(ballRadius);
            int smallBallRadius_pixels = fromFixed(GameState.hitRadius);
            int arcStart = 0;
            int jitter = 0;

            if (lastShot) {
                g.setColor(16777215);
            } else {
                // The shimmer and jitter run only while the game is not paused and the time limit
                // has not passed.
                arcStart = !isPaused() && time <= GameState.getTimeLimit()
                        ? (animPhase * 66 % 360)
                        : 0;
                jitter = !isPaused() && time <= GameState.getTimeLimit()
                        ? sinScaled(animPhase * 50, 1)
                        : 0;
                g.setColor(2523306);
            }

            // Half the height draws the ring as a flattened ellipse, which reads as lying on the
            // floor.
            drawCircleOutline(g, x - smallBallRadius_pixels - jitter, y - smallBallRadius_pixels / 2 - jitter,
                    (smallBallRadius_pixels << 1) + (jitter << 1), smallBallRadius_pixels + (jitter << 1)
                    , arcStart, 360);
            setColor(g, 16777215);
            drawCircleOutline(g, x - radius, y - radius / 2, radius << 1, radius, 0, 360);
        }
    }

    private static void drawBevelBox(int x, int y, int w, int h, boolean push) {
        final Graphics g = screenGraphics;

        setColor(g, 16304928);
        fillRect(g, x + 2, y + 2, w - 3, h - 3);
        setColor(g, 14001962);
        drawLine(g, x + 1, y, x + w - 2, y);
        drawLine(g, x, y + 1, x, y + h - 2);
        drawLine(g, x + w - 1, y + 1, x + w - 1, y + h - 2);
        fillRect(g, x + 1, y + 1, 1, 1);
        fillRect(g, x + 1, y + h - 2, 1, 1);
        fillRect(g, x + w - 2, y + 1, 1, 1);
        fillRect(g, x + w - 2, y + h - 2, 1, 1);
        setColor(g, 16772779);
        drawLine(g, x + 2, y + 1, x + w - 3, y + 1);
        drawLine(g, x + 1, y + 2, x + 1, y + h - 3);
        setColor(g, 11963678);
        drawLine(g, x + 1, y + h - 1, x + w - 2, y + h - 1);

        if (push) {
            drawButton(x + 3, y + 3, w - 6, h - 6, false);
        }
    }

    private static void drawButton(int x, int y, int w, int h, boolean mask) {
        Graphics g = screenGraphics;

        final int darkColor = mask ? 4471328 : 16304928;
        final int lightColor = mask ? 6770706 : 16767560;

        setColor(g, darkColor);
        fillRoundedRect(g, x, y, w, h);
        setColor(g, lightColor);
        fillRoundedRect(g, x + 1, y + 1, w - 2, h - 2);
        setColor(g, darkColor);
        fillRoundedRect(g, x + 1, y + h / 3 - 1, w - 2, h * 2 / 3);
    }

    private static void drawFrame(int x, int y, int width, int height) {
        Graphics g = screenGraphics;

        setColor(g, 16304928);
        fillRect(g, x, y + 1, width - 1, height - 3);
        setColor(g, 16772779);
        drawLine(g, x + 1, y, x + width - 3, y);
        drawLine(g, x + 1, y + height - 3, x + width - 4, y + height - 3);
        drawLine(g, x, y + 1, x, y + height - 4);
        drawLine(g, x + width - 3, y + 1, x + width - 3, y + height - 4);
        setColor(g, 14001962);
        drawLine(g, x + 2, y + 1, x + width - 3, y + 1);
        drawLine(g, x + 1, y + height - 2, x + width - 3, y + height - 2);
        drawLine(g, x + 1, y + 2, x + 1, y + height - 4);
        drawLine(g, x + width - 2, y + 2, x + width - 2, y + height - 3);
        setColor(g, 4865827);
        drawLine(g, x + 1, y + height - 1, x + width - 3, y + height - 1);
        drawLine(g, x + width - 1, y + 3, x + width - 1, y + height - 3);
        fillRect(g, x, y + height - 2, 1, 1);
        fillRect(g, x + width - 2, y + height - 2, 1, 1);
    }

    private static void fillRoundedRect(Graphics g, int x, int y, int w, int h) {
        fillRoundedRectWithCorner(g, x, y, w, h, 1);
    }

    private static void fillRoundedRectWithCorner(Graphics g, int x, int y, int w, int h, int t)
    {
        // The outer rows are shortened by one pixel per step toward the edge, which rounds the
        // corners. This needs h >= 2 * t, or the fill height goes negative.
        for (int step = t; step > 0; step--)
        {
            drawLine(g, x + step, y + t - step, x + w - step - 1, y + t - step);
            drawLine(g, x + step, y + h - t + step - 1, x + w - step - 1, y + h - t + step - 1);
        }

        fillRect(g, x, y + t, w, h - 2 * t);
    }

    private static void drawPointsAnimation() {
        renderFrame();
        drawStatusBar();
        drawSoftKeys();
        drawCaseBars(false);

        final int count = GameState.roundScore;
        final Graphics g = screenGraphics;

        int t = getTimeInState();

        if (GameState.isRoundFailed()) {
            for (int i = 0; i < count; i++) {
                int offset = 0;
                // Each item starts 100 ms after the one before it.
                int fade_in = i * 100;
                int radius = 7 + (t - fade_in > 0 ? t - fade_in : 0) / 8;

                if (t >= fade_in && t < fade_in + 1000) {
                    int grow = radius - 7;

                    if (grow > 0) {
                        int ratio = divFixed(t - fade_in, 1000);

                        // This eases the growth over the first 1000 ms of each item, and after
                        // that the radius grows linearly at t / 8.
                        radius = 7 + fromFixed(mulFixed(toFixed(grow), mulFixed(ratio, ratio)));
                    }
                } else if (t < fade_in) {
                    radius = 7;
                }

                if (radius > 7) {
                    offset = sinScaled((t >> 2) + (i << 5), 6);
                }

                // When the radius reaches 64 the item counts as shown. countedPoints only ever rises,
                // and only until pointsCountedTime is set.
                if (radius < 64) {
                    drawSpriteFrame(g, 52, 8 + offset, radius > 7 ? radius : 7, animPhase);
                } else {
                    if (radius < 76) {
                        final int countdown = 10000 - t;

                        setColor(g, 10282485);

                        for (int j = 0; j < 6; j++) {
                            final int ang = j * 360 / 6;
                            int distance = countdown + sinScaled(j * 47 + i * 7, 40);

                            if (distance >= 40) {
                                distance %= 40;
                                distance = distance * 50 / 40;

                                final int px = 8 + cosScaled(ang, distance);
                                final int py = radius + sinScaled(ang, distance);

                                drawVerticalLine(g, px, py - 2, py + 2);
                                drawHorizontalLine(g, px - 2, py, px + 2);
                            }
                        }
                    }

                    int rem_items = (count - i);

                    if (pointsCountedTime == -1 && rem_items > countedPoints) {
                        countedPoints = rem_items;
                    }
                }
            }

            if (pointsCountedTime == -1) {
                // This fires once 7 + t / 8 exceeds 128, which happens from t = 976 on. It is
                // recorded once, because pointsCountedTime stays set.
                if (7 + t / 8 > 128) {
                    pointsCountedTime = sharedState.elapsed();
                }
            }
        } else {
            // The items are spaced 16 pixels apart, since 33 / 2 is 16, start left of x = 8, and
            // move one pixel every 7 ms.
            int y = 8 - count * 11 * 3 / 2;

            for (int i = 0; i < count; i++) {
                int x = y + i * 11 * 3 / 2 + t / 7;

                if (x > 8 && x < 92) {
                    // Over the 84-pixel window from 8 to 92 the sine scale maps x onto a 256-unit
                    // phase, which gives the arc its height.
                    drawSpriteFrame(g, 51, x, 7 + sinScaled((x - 8 << 8) / 84, 40), 0);
                } else if (x > 92) {
                    int rem_items = (count - i);

                    if (pointsCountedTime == -1 && rem_items > countedPoints) {
                        countedPoints = rem_items;
                    }
                }
            }

            if (pointsCountedTime == -1) {
                // Item 0 trails the others, so the list is finished when that item passes 92.
                if (y + t / 7 > 92) {
                    pointsCountedTime = sharedState.elapsed();
                }
            }
        }
    }

    private static void drawCaseResult(boolean mid) {
        renderFrame();
        drawStatusBar();
        drawSoftKeys();
        drawCaseBars(false);

        final int time = getTimeInState();

        // The resultDone flag is only ever set here and is never cleared.
        if (time >= 2000 && treatmentBarPulses == 0 && examBarPulses == 0) {
            resultDone = true;
        }

        final int percent = getProgressPercent();
        int range = -1;

        // The first threshold exceeded wins, so the order of gradeThresholds sets priority. If no
        // threshold is exceeded, range stays -1 and string 178 is used.
        for (int i = 0; i < 4; i++) {
            if (percent > gradeThresholds[i]) {
                range = i;
                break;
            }
        }

        drawString(0, getString(177 - range), 64, 42, 3);

        if (GameState.lastLabel != null) {
            drawString(0, GameState.lastLabel, 64, 112, 3);
        }
    }

    private static void drawLayers(long layerState, int offsetY, long upArrowState, long downArrowState) {
        final Layer layer = currentLayer();
        if (layer == null) {
            return;
        }
        // Each pushClipRect pushes a frame that the popClip after it must undo. Skipping a pop
        // leaves the offsets of later drawing wrong.
        pushClipRect(layerState, 0, offsetY);
        layer.paint(screenGraphics);

        popClip();

        final Graphics g = screenGraphics;

        pushClipRect(downArrowState, 0, offsetY);

        if (Layer.canScrollDown()) {
            drawSpriteFrame(g, 7, viewWidth / 2, viewHeight / 2, 3);
        }

        popClip();

        pushClipRect(upArrowState, 0, offsetY);

        if (Layer.canScrollUp()) {
            drawSpriteFrame(g, 7, viewWidth / 2, viewHeight / 2, 2);
        }

        popClip();
    }

    private static String buildStatusText() {
        // The text is built on first use and rebuilt only when the index differs from the cached
        // one.
        if (titleText == null || choiceCursor != titleTextChoice) {
            titleTextChoice = choiceCursor;
            setText("{h}");
            textBuffer.append(getString(135 + choiceCursor));
            titleText = textBuffer.toString();
        }

        return titleText;
    }

    private static String buildScoreText() {
        setText(getString(83));
        textBuffer.append('|');

        final int[] score_table = AppTHQpeve.highScores;
        final byte[] name_table = AppTHQpeve.highScoreNameFlags;

        // Both score arrays must hold at least 10 entries. Lines are separated by '|', with none
        // after the last.
        for (int i = 0; i < 10; i++) {
            scoreLineBuffer.setLength(0);
            scoreLineBuffer.append(getString(84));

            // A zero flag shows the default name.
            final String name = name_table[i] == 0 ? gameTitle : getString(85);
            final int score = score_table[i];

            replaceArg(scoreLineBuffer, 0, String.valueOf(i + 1));
            replaceArg(scoreLineBuffer, 1, name);
            replaceArg(scoreLineBuffer, 2, String.valueOf(score));

            textBuffer.append(scoreLineBuffer.toString());

            if (i < 9) {
                textBuffer.append('|');
            }
        }

        return textBuffer.toString();
    }

    private static String getTitleText() {
        return getString(45 + 2);
    }

    private static String getSubtitleText() {
        return getString(139 + typeCursor);
    }

    private static String getModeText() {
        if (examMode) {
            return getString(149 + examRow);
        } else {
            return getString(162 + treatmentRow);
        }
    }

    private static String buildHintText() {
        boolean hasIntro = !tutorialSeen[patientKind];

        if (hasIntro) {
            setText(getString(128 + patientKind));
        }

        // The unlock notice is added after the patient kind's intro, or replaces the text entirely when the
        // intro has already been seen.
        if (bonusIconCount > 0 && !unlockNoticeSeen) {
            if (hasIntro) {
                textBuffer.append(getString(132));
            } else {
                setText(getString(133));
            }

            textBuffer.append(' ');
            textBuffer.append(getString(134));
        }

        return textBuffer.toString();
    }

    private static String buildDetailText() {
        if (newFindingFound) {
            // Patient kind 2, case row 5 uses the string of the next kind.
            setText(getString(91 + (patientKind == 2 && caseRow == 5 ? patientKind + 1 : patientKind)));

            // Two separators leave a blank line before the remaining-findings note.
            if (countFindingsLeft() > 0) {
                textBuffer.append('|');
                textBuffer.append('|');
                textBuffer.append(getString(86));
            }
        } else {
            setText(getString(87 + examRow));
        }

        return textBuffer.toString();
    }

    private static String getRankText() {
        int offset;

        switch (patientKind) {

            case 0:
                offset = caseRow;
                break;

            case 1:
                offset = 8 + caseRow;
                break;

            case 2:
                offset = 16 + caseRow;
                break;

            case 3:
                offset = 23 + caseRow;
                break;

            default:
                offset = 0;
                break;
        }

        return getString(97 + offset);
    }

    private static void drawListItems(int scroll, boolean right) {
        final int items = getOptionCount();

        if (items < 1) {
            return;
        }

        final Graphics g = screenGraphics;
        final int halfBox = 8;
        final int font = 1;
        final int fontHeight = getFontHeight(font);
        final int areaHeight = 60;
        final int rowHeight = fontHeight + 2;
        // As many rows are shown as fit in 43 pixels, plus one.
        final int numRows = 43 / rowHeight + 1;
        final int listHeight = (numRows - 1) * rowHeight + halfBox * 2 + 1;
        final int current = getOptionValue();
        final int topGap = (areaHeight - ((numRows - 1) * (fontHeight + 2)) - halfBox * 2 - 1) / 2;
        final int selectedY = topGap + 43 + scroll * (fontHeight + 2);
        final int textX = right ? 121 : 7;
        final int anchor = (right) ? 10 : 6;

        saveClip(g);
        setClip(g, 7, topGap + 43, 100 + 2 * 7, listHeight);

        for (int i = 0; i <= current; i++) {
            final String item = getItemText(current - i);
            getTextWidth(font, item);
            final int y = selectedY - i * rowHeight;

            checkHighlight(item);
            drawString(font, item, textX, y + rowHeight / 2, anchor);
        }

        final int below = items - current;

        for (int i = 0; i < below; i++) {
            final String item = getItemText(current + i);
            getTextWidth(font, item);
            final int y = selectedY + halfBox * 2 + 1 + (i - 1) * rowHeight;

            checkHighlight(item);
            drawString(font, item, textX, y + rowHeight / 2, anchor);
        }

        restoreClip(g);

        final int gap = 4;
        final int textWidth = getTextWidth(0, getItemText(current));

        // The box height is halfBox * 2 + 1 = 17, matching the gap left for the selected row.
        drawBevelBox(right ? (textX - textWidth - gap) : 3, selectedY, textWidth + 2 * gap, halfBox * 2 + 1, true);

        final String selected = getItemText(current);

        checkHighlight(selected);
        saveClip(g);
        setClip(g, 7, selectedY + 2, 100 + 2 * 7, 13);
        getFontHeight(0);
        drawString(0, selected, textX, selectedY + halfBox, anchor);
        restoreClip(g);

        // The arrows appear only when there are items beyond the current one in that direction.
        if (current > 0) {
            final long arrowRect = !right ? packRect(7, 38, 8, 5) : 31806835577585669L;

            pushClipRect(arrowRect, 0, 0);
            drawSpriteFrame(g, 7, viewWidth / 2, viewHeight / 2, 2);
            popClip();
        }

        if (current < items - 1) {
            final long arrowRect = !right ? packRect(7, 103, 8, 5) : 31807114750459909L;

            pushClipRect(arrowRect, 0, 0);
            drawSpriteFrame(g, 7, viewWidth / 2, viewHeight / 2, 3);
            popClip();
        }
    }

    private static final void checkHighlight(String text) {
        text.equals(gameLinkName);
    }


    /**
     * Draws the option carousel: the selected row sits at x 63, later rows step right by 22 and
     * earlier rows step left, all clipped to a 66 x 16 strip.
     */
    private static void drawCarousel(final int spriteId, final boolean unused) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        final int visibleRows = getCarouselRowCount();
        // Wrapping below uses visibleRows as the row count, so the selected index must stay within
        // 0 to visibleRows - 1.
        final int selected = getCarouselRow();
        drawButton(23, 106, 82, 21, true);
        // The caption box grows upward as the text gets taller, because its bottom edge stays
        // fixed.
        if (captionShown) {
            final String label = examMode ? getString(153 + getCarouselRow()) : getString(167 + getCarouselRow());
            // The box is never shorter than 24. With captionHeight 24 it sits at y 75 with height 31,
            // and with captionHeight 40 it moves up to y 59 with height 47.
            final int captionHeight = max(24, measureLines(74, 48, label, 0, 1) + getFontHeight(1) / 2);
            final int boxHeight = captionHeight + 7;
            final int shiftUp = 24 - captionHeight;
            drawBevelBox(23, shiftUp + 75, 82, boxHeight, false);
            pushClip(27, shiftUp + 79, 74, captionHeight);
            drawWrappedText(screenGraphics, 0, 0, viewWidth, viewHeight, label, 0, 1, 3);
            // Balances the pushClip call above so that later drawing is not clipped to the
            // caption.
            popClip();
        }
        drawButton(51, 100, 24, 27, true);
        // The left arrow shows only when there is an earlier row, and the right arrow only when
        // there is a later row.
        if (selected > 0) {
            drawSpriteFrame(screenGraphics, 7, 26, 116, 0);
        }
        if (selected < visibleRows - 1) {
            drawSpriteFrame(screenGraphics, 7, 101, 116, 1);
        }
        drawSpriteFrame(screenGraphics, 7, 63, 104, 3);
        final int yOffset = 0;
        saveClip(screenGraphics);
        setClip(screenGraphics, 31, 108 - yOffset, 66, 16);
        final int rowY = 116 - yOffset;
        // Forward pass from the selection. With 5 rows and selection 2, it draws row 2 at x 63 and
        // row 3 at x 85, then stops because row 4 would start at x 107, past 97.
        for (int i = 0; i < visibleRows - selected; ++i) {
            // Here selected + i is always below visibleRows, so the modulo never wraps.
            final int row = (selected + i) % visibleRows;
            final int x;
            if ((x = 63 + i * 22) > 97) {
                break;
            }
            drawSprite(screenGraphics, 5, x, rowY);
            drawSpriteFrame(screenGraphics, spriteId, x, rowY, row);
            // The marker sprite comes from a different source per mode: isTreatmentNotDue in treatment
            // mode, examRowsUsed in exam mode.
            if (!examMode && isTreatmentNotDue(row)) {
                drawSprite(screenGraphics, 45, x, rowY);
            }
            else if (examMode && AppTHQpeve.examRowsUsed[row]) {
                drawSprite(screenGraphics, 45, x, rowY);
            }
        }
        // Backward pass. It draws from the row before the selection down to row 0 and stops once x
        // would go below -18.
        for (int j = 1; selected - j >= 0; ++j) {
            // Adding visibleRows * 100 keeps the dividend non-negative. Because the loop keeps
            // selected - j at 0 or more, the result equals selected - j.
            final int row = (visibleRows * 100 + selected - j) % visibleRows;
            final int x;
            if ((x = 63 - j * 22) < -18) {
                break;
            }
            drawSprite(screenGraphics, 5, x, rowY);
            drawSpriteFrame(screenGraphics, spriteId, x, rowY, row);
            if (!examMode && isTreatmentNotDue(row)) {
                drawSprite(screenGraphics, 45, x, rowY);
            }
            else if (examMode && AppTHQpeve.examRowsUsed[row]) {
                drawSprite(screenGraphics, 45, x, rowY);
            }
        }
        restoreClip(screenGraphics);
    }

    /**
     * Applies the pending scroll step to the selection, clamps it to 0 to visibleRows - 1, and
     * then clears both the step and the drag velocity so the same step is not applied twice.
     */
    private static void moveCarousel() {
        final int visibleRows = getCarouselRowCount();
        // previousCarouselRow keeps the index from before the move. For example, with 5 rows, index 3 and
        // a delta of +4, previousCarouselRow becomes 3 and the new index becomes 4.
        int index = (previousCarouselRow = getCarouselRow()) + AppTHQpeve.carouselStep;
        if (AppTHQpeve.carouselStep > 0) {
            if (index > visibleRows - 1) {
                index = visibleRows - 1;
            }
        }
        else if (AppTHQpeve.carouselStep < 0 && index < 0) {
            index = 0;
        }
        // Each mode keeps its own selection, so switching modes does not lose the other mode's
        // position.
        if (examMode) {
            AppTHQpeve.examRow = index;
        }
        else {
            treatmentRow = index;
        }
        AppTHQpeve.carouselStep = 0;
        AppTHQpeve.creditsY = 0;
    }

    private static int getCarouselRow() {
        int index;
        if (examMode) {
            index = AppTHQpeve.examRow;
        }
        else {
            index = treatmentRow;
        }
        return index;
    }

    /**
     * Exam mode lists 4 rows and treatment mode lists 5. Both the carousel wrap and the scroll clamp
     * depend on this count.
     */
    private static int getCarouselRowCount() {
        int rows;
        if (examMode) {
            rows = 4;
        }
        else {
            rows = 5;
        }
        return rows;
    }

    private static String getItemText(final int index) {
        String text = null;
        switch (currentState) {
            case 13: {
                text = getString(index + 135);
                break;
            }
            case 76: {
                text = getString(index + 139);
                break;
            }
            // Builds every locale name on each call and then picks one, so index must be below languageCount.
            case 73: {
                final String[] names = new String[languageCount];
                for (int i = 0; i < languageCount; ++i) {
                    names[i] = languageName(i);
                }
                text = names[index];
                break;
            }
            default: {
                // index must be a valid index into listCells.
                text = lookupString(listCells[index]);
                break;
            }
        }
        String label = text;
        // text must be non-null at this point. Text matching string 64 is replaced by gameLinkName,
        // which is set only by readGameLinkProperties when a GameLinkName property is present.
        if (text.equals(getString(64))) {
            label = gameLinkName;
        }
        setText(label);
        // Fills the first argument slot with string 186 or 187, depending on channelVolumes[1].
        replaceArg(AppTHQpeve.textBuffer, 0, getString((channelVolumes[1] != 0) ? 186 : 187));
        return AppTHQpeve.textBuffer.toString();
    }

    private static void drawBackdrop() {
        final Graphics screenGraphics;
        setColor(screenGraphics = AppTHQpeve.screenGraphics, 10730519);
        fillRect(screenGraphics, 0, 0, 128, 128);
    }

    private static void drawMenuBackground(final Graphics graphics) {
        setColor(graphics, 10730519);
        fillRect(graphics, 0, 0, 128, 128);
        setColor(graphics, 9216532);
        fillRect(graphics, 0, 0, 128, 42);
        setColor(graphics, 10335014);
        fillRect(graphics, 0, 25, 128, 2);
        fillRect(graphics, 0, 29, 128, 7);
        fillRect(graphics, 0, 37, 128, 2);
    }

    /**
     * Draws count wobbling sprites in columns of four. When pulses is above zero and pulseTimer
     * has passed 255, it also plays a one-off pulse.
     */
    private static void drawBarStack(final boolean first, final int x, final int y, final int count, final int pulses) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        // The sine phase is frozen at 0 while the game is paused, so the rows stop wobbling.
        int phase = isPaused() ? 0 : (AppTHQpeve.animPhase * 100);
        for (int i = 0; i < count; ++i) {
            // Later sprites wobble more: the amplitude is 2 + i / 2.
            final int wobble = sinScaled(phase / 2 + (i << 7) + (x << 1), 2 + i / 2);
            final int column = i / 4;
            final int row = i % 4;
            // Even columns are raised 4 and odd columns 6. For example, i = 5 is column 1, row 1,
            // which gives x + 4 and y - 10.
            drawSprite(screenGraphics, 46, x + wobble + (column << 3) / 2, y - (row * 6 << 1) / 3 - ((column % 2 == 0) ? 4 : 6));
        }
        if (pulses > 0 && AppTHQpeve.pulseTimer > 255) {
            final int pulseTime;
            // The pulse animates only while pulseTimer is between 257 and 605. At exactly 256, or
            // at 606 and above, it ends at once.
            if ((pulseTime = AppTHQpeve.pulseTimer - 256) > 0 && pulseTime < 350) {
                drawSpriteFrame(screenGraphics, 76, x, y, phase / 50);
                return;
            }
            // Ending the pulse resets the timer and uses up one pending pulse of that bar.
            // drawCaseBars then draws one more sprite there.
            AppTHQpeve.pulseTimer = 0;
            if (first) {
                --AppTHQpeve.treatmentBarPulses;
            }
            else {
                --AppTHQpeve.examBarPulses;
            }
        }
    }

    /**
     * A null title shows the logo instead of a bar. The unused argument is not read.
     */
    private static void drawTitleBar(final String title, final int unused) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        if (title == null) {
            drawSprite(screenGraphics, 0, 64, 17);
            if (AppTHQpeve.textDirty) {
                final String text = getString(78);
                int font = 0;
                int textY = 24;
                final int fitY;
                // Text taller than 19 lines of pixels no longer fits under y 24, so it is moved up
                // to 45 minus its height. A height of 30 gives y 15.
                if ((fitY = 43 - measureLines(128, 26, text, 0, 0)) < 24) {
                    font = 1;
                    textY = fitY + 2;
                }
                drawWrappedText(screenGraphics, 0, textY, 128, 26, text, font, font, 17);
            }
            return;
        }
        drawButton(0, 0, 128, 13, false);
        drawWrappedText(screenGraphics, 0, 0, 128, 13, title, 0, 0, 3);
    }

    private static void drawCasePanel(final int iconSprite, final int pointerX, final boolean altPointer, final boolean hideIcons) {
        // The panel is anchored above figure 0's on-screen position.
        int panelY = AppTHQpeve.figureY[0] + AppTHQpeve.layoutTop + AppTHQpeve.sceneOffsetY - AppTHQpeve.layoutHeight / 2 - 37 - 27 - 12;
        panelY -= 8;
        drawPointerBox(packRect(1, panelY, 128, 27), pointerX, altPointer, false);
        if (!hideIcons) {
            final Graphics screenGraphics = AppTHQpeve.screenGraphics;
            pushClipRect(packRect(1, panelY - 14 + 14, 128, 27), 0, 0);
            final boolean selector40 = AppTHQpeve.currentState == 40;
            // This is the number of icons. In exam mode with selector 40, it is the smaller of
            // the findings found and the treatments set. Otherwise in exam mode it is the count of
            // case icons that are not -1. In treatment mode it is 1 for selector 50 and
            // countTreatmentsLeft() otherwise.
            int iconCount = 0;
            if (examMode) {
                if (AppTHQpeve.currentState == 40) {
                    if (AppTHQpeve.firstFindingFound) {
                        ++iconCount;
                    }
                    if (AppTHQpeve.secondFindingFound) {
                        ++iconCount;
                    }
                    int treatmentsSet = 0;
                    if (AppTHQpeve.firstTreatmentRow != -1) {
                        ++treatmentsSet;
                    }
                    if (AppTHQpeve.secondTreatmentRow != -1) {
                        ++treatmentsSet;
                    }
                    iconCount = min(treatmentsSet, iconCount);
                }
                else {
                    if (AppTHQpeve.firstCaseIcon != -1) {
                        ++iconCount;
                    }
                    if (AppTHQpeve.secondCaseIcon != -1) {
                        ++iconCount;
                    }
                    if (AppTHQpeve.thirdCaseIcon != -1) {
                        ++iconCount;
                    }
                }
            }
            else {
                if (AppTHQpeve.currentState == 50) {
                    iconCount = 1;
                }
                else {
                    iconCount = countTreatmentsLeft();
                }
            }
            final int width = getSpriteWidth(iconSprite);
            final int signWidth = getTextWidth(0, "?") + 2;
            // When set, every icon gets "+" and one extra "?" follows the row.
            final int trailing = (selector40 && countFindingsLeft() > 0) ? 1 : 0;
            // the trailing "?" only takes room when it is shown
            final int startX = viewWidth / 2 - iconCount * (width + signWidth) / 2 - ((trailing != 0) ? signWidth : 0) / 2;
            // Icons appear one at a time, one every 400 units of getTimeInState(). panelIconsShown skips
            // this delay once the whole row has been shown.
            final int elapsed = getTimeInState();
            for (int i = 0; i < iconCount; ++i) {
                if (AppTHQpeve.panelIconsShown || elapsed >= (i + 1) * 400) {
                    if (i == iconCount - 1) {
                        AppTHQpeve.panelIconsShown = true;
                    }
                    String sign;
                    if (i == iconCount - 1 && trailing == 0) {
                        if (examMode && !selector40 && AppTHQpeve.questionMarkAfterIcons) {
                            sign = "?";
                        }
                        else {
                            sign = "!";
                        }
                    }
                    else {
                        sign = "+";
                    }
                    int sprite;
                    if (examMode && !selector40 && AppTHQpeve.bonusIconCount > i) {
                        sprite = 42;
                    }
                    else {
                        sprite = iconSprite;
                    }
                    int frame = 0;
                    resolved: {
                        noSlot: {
                            if (examMode && AppTHQpeve.currentState != 40) {
                                switch (i) {
                                    case 2: {
                                        frame = AppTHQpeve.thirdCaseIcon;
                                        break resolved;
                                    }
                                    case 1: {
                                        frame = AppTHQpeve.secondCaseIcon;
                                        break resolved;
                                    }
                                    case 0: {
                                        frame = AppTHQpeve.firstCaseIcon;
                                        break resolved;
                                    }
                                }
                                break noSlot;
                            }
                            if (AppTHQpeve.currentState == 50) {
                                frame = AppTHQpeve.patientKind;
                                break resolved;
                            }
                            switch (i) {
                                case 0: {
                                    if (!AppTHQpeve.firstTreatmentDone) {
                                        frame = AppTHQpeve.firstTreatmentRow;
                                        break resolved;
                                    }
                                    // a done first treatment falls through to the second one
                                }
                                case 1: {
                                    if (!AppTHQpeve.secondTreatmentDone) {
                                        frame = AppTHQpeve.secondTreatmentRow;
                                        break resolved;
                                    }
                                    break;
                                }
                            }
                        }
                        // -1 is the frame used when no slot applies.
                        frame = -1;
                    }
                    // Icon i is centered at startX + i * (width + signWidth) + width / 2. With width
                    // 16, signWidth 8, three icons and a 128-wide area, startX is 28 and the centers
                    // are 36, 60 and 84.
                    drawSpriteFrame(screenGraphics, sprite, startX + i * (width + signWidth) + width / 2, viewHeight / 2, frame);
                    drawString(0, sign, startX + i * (width + signWidth) + width + signWidth * 11 / 20, viewHeight / 2, 3);
                }
                else {
                    break;
                }
            }
            // The trailing "?" waits until the time passes iconCount * 400, which is one step after
            // the last icon could appear.
            if (trailing != 0 && elapsed > iconCount * 400) {
                drawString(0, "?", startX + iconCount * (width + signWidth) + (signWidth << 2) / 5, viewHeight / 2, 3);
            }
            popClip();
        }
    }

    /**
     * Fills four nested rounded boxes inside the packed rectangle. The pointer sprite is drawn only when
     * pointerX is within that rectangle's horizontal span, inclusive, and it uses frame 1 when
     * altPointer is set.
     */
    private static void drawPointerBox(final long rect, final int pointerX, final boolean altPointer, final boolean unused) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        pushClipRect(rect, 0, 0);
        setColor(screenGraphics, 6255753);
        fillRoundedRectWithCorner(screenGraphics, 0, 0, viewWidth, viewHeight, 2);
        setColor(screenGraphics, 9155031);
        fillRoundedRectWithCorner(screenGraphics, 0, 0, viewWidth - 2, viewHeight * 3 / 4, 2);
        setColor(screenGraphics, 2964287);
        fillRoundedRectWithCorner(screenGraphics, 3, 10, viewWidth - 3, viewHeight - 10, 2);
        setColor(screenGraphics, 16777215);
        fillRoundedRectWithCorner(screenGraphics, 2, 2, viewWidth - 4, viewHeight - 4, 2);
        popClip();
        if (rectX(rect) <= pointerX && pointerX <= rectX(rect) + rectWidth(rect)) {
            drawSpriteFrame(screenGraphics, 43, pointerX, rectY(rect) + ((int)rect & 0xFFFF) - 2, altPointer ? 1 : 0);
        }
    }

    private static void drawStatusBar() {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        drawBevelBox(1, 0, 42, 14, false);
        drawSpriteFrame(screenGraphics, 50, 8, 7, 0);
        final boolean scoreShifted;
        // The round score is shifted down by countedPoints only while it is drawn, then shifted back.
        // These two calls must stay paired.
        if ((scoreShifted = (AppTHQpeve.countedPoints != 0))) {
            GameState.setRoundScore(GameState.roundScore - AppTHQpeve.countedPoints);
        }
        // At least one digit is drawn, so a zero value still shows.
        final int digitCount = max(1, GameState.roundScoreDigitCount);
        drawText(0, screenGraphics, GameState.roundScoreDigits, 3 - digitCount, digitCount, 41, 0, 24);
        if (scoreShifted) {
            GameState.setRoundScore(GameState.roundScore + AppTHQpeve.countedPoints);
        }
        drawButton(43, 0, 42, 14, false);
        // -1000 is the level that shows a k/5 counter instead of the timer.
        if (GameState.miniGameId != -1000) {
            drawString(0, GameState.getTimerPrefix(), 64, 0, 24);
            drawText(0, screenGraphics, GameState.timerDigits, 0, 2, 65, 0, 20);
        }
        else {
            drawSprite(screenGraphics, 49, 50, 7);
            // The number shown is 6 - patientsLeft, so patientsLeft 1 shows "5/5" and patientsLeft 5
            // shows "1/5".
            final StringBuffer sb;
            (sb = new StringBuffer()).append(5 - AppTHQpeve.patientsLeft + 1);
            sb.append("/5");
            drawString(0, sb.toString(), 83, 0, 24);
        }
        drawBevelBox(85, 0, 42, 14, false);
        final int statusValue = GameState.isRoundFailed() ? 0 : AppTHQpeve.countedPoints;
        final boolean statusShown;
        if ((statusShown = (statusValue != 0))) {
            drawSpriteFrame(screenGraphics, 76, 91, 7, isPaused() ? 1 : AppTHQpeve.animPhase);
            // Offsets the cached number for drawing. The matching call below with -statusValue
            // undoes it.
            updateCaseScoreDigits(statusValue);
        }
        else {
            drawSpriteFrame(screenGraphics, 76, 91, 7, 1);
        }
        final int statusDigitCount = max(1, AppTHQpeve.caseScoreDigitCount);
        drawText(0, screenGraphics, AppTHQpeve.caseScoreDigits, 3 - statusDigitCount, statusDigitCount, 125, 0, 24);
        if (statusShown) {
            updateCaseScoreDigits(-statusValue);
        }
    }

    /**
     * Font 2 is used only when textStyle is 2. The box is at least 31 high plus 4.
     */
    private static void drawDialogText(final int textStyle, final String text) {
        final int font = (textStyle == 2) ? 2 : 1;
        final int textHeight = max(31, measureLines(118, 62, text, 0, font) + getFontHeight(1) / 2);
        final int boxHeight = textHeight + 4;
        // Boxes up to 69 high start at y 46, and taller boxes move up but never above 0. For
        // example, textHeight 70 gives a box height of 74 at y 41.
        pushClip(0, max(0, min(0, 69 - boxHeight) + 46), 128, boxHeight);
        drawFrame(0, 0, viewWidth, boxHeight);
        pushClip(5, 2, 118, textHeight);
        drawWrappedText(screenGraphics, 0, 0, viewWidth, viewHeight, text, 0, font, 3);
        popClip();
        popClip();
    }

    /**
     * Soft keys are hidden while the game is paused.
     */
    private static void drawSoftKeys() {
        if (isPaused()) {
            return;
        }
        // rectangles are packed into a long; the low 16 bits hold the height
        pushClipRect(493929627661L, 0, 0);
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        final int itemIndex = AppTHQpeve.listPositions[AppTHQpeve.currentState];
        // -128 marks an empty item. Indexes at or beyond listLength count as empty.
        final int itemType = (AppTHQpeve.listLength <= itemIndex) ? -128 : AppTHQpeve.listCells[itemIndex];
        // Only item type 32 sets the top nibble to 0x1. That forces string 41 as the left label.
        final int flags = (itemType == 32) ? (0x10000000 | AppTHQpeve.channelVolumes[1]) : 0;
        String leftLabel;
        if ((flags & 0xF0000000) != 536870912 && (flags & 0xF0000000) != 268435456) {
            int leftId;
            // Empty queue slots hold -128. The left label falls back from slot 0 to slot 5, and
            // the right label from slot 1 to slot 3.
            if ((leftId = AppTHQpeve.slotCells[0]) == -128) {
                leftId = AppTHQpeve.slotCells[5];
            }
            leftLabel = (leftId == -128) ? null : lookupString(leftId);
        }
        else {
            leftLabel = getString(41);
        }
        int rightId;
        if ((rightId = AppTHQpeve.slotCells[1]) == -128) {
            rightId = AppTHQpeve.slotCells[3];
        }
        final String rightLabel = (rightId == -128) ? null : lookupString(rightId);
        if (leftLabel != null) {
            pushClipRect(281968902144012L, 0, 0);
            // Labels are drawn as text only when softKeysAsText is set or the selector is 53. Otherwise
            // sprite 6 arrows are drawn.
            if (!AppTHQpeve.softKeysAsText && AppTHQpeve.currentState != 53) {
                drawSpriteFrame(screenGraphics, 6, 0, 0, 0);
            }
            else {
                drawString(0, leftLabel, 0, viewHeight / 2, 6);
            }
            popClip();
        }
        if (rightLabel != null) {
            pushClipRect(18296367411494924L, 0, 0);
            if (!AppTHQpeve.softKeysAsText && AppTHQpeve.currentState != 53) {
                drawSpriteFrame(screenGraphics, 6, viewWidth - 11, 0, 1);
            }
            else {
                drawString(0, rightLabel, viewWidth, viewHeight / 2, 10);
            }
            popClip();
        }
        popClip();
    }

    private static void drawProgressBox(final String text) {
        pushClipRect(4503814382092300L, 0, 0);
        if (text != null) {
            drawString(0, text, viewWidth >> 1, viewHeight >> 1, 3);
        }
        popClip();
        int loaded = AppTHQpeve.loadProgress[1];
        int total;
        // A zero total, or progress above the total, draws the bar full, which also avoids
        // dividing by zero.
        if ((total = AppTHQpeve.loadProgress[0]) == 0 || loaded > total) {
            loaded = 1;
            total = 1;
        }
        // Multiplying before dividing keeps precision. One of two gives 9 + 32 = 41, and full
        // gives 9 + 65 = 74, which still fits inside the 81-wide box starting at x 27.
        final int barWidth = 9 + loaded * 75 * 7 / 8 / total;
        drawBevelBox(24, 64, 81, 10, false);
        final Graphics screenGraphics;
        (screenGraphics = AppTHQpeve.screenGraphics).setColor(4471328);
        fillRect(screenGraphics, 27, 67, barWidth, 4);
    }

    private static void showMessage(final String title, final int bannerType) {
        drawScreenBackground(bannerType, true);
        drawTitleBar(title, 0);
        drawSoftKeys();
    }

    private static void drawMenuScreen(final String title, final int bannerType, final int unused, final boolean right, final boolean borderOnly) {
        final int selector = AppTHQpeve.currentState;
        // Selectors 32 and 33 always redraw everything together.
        if (selector != 32 && selector != 33) {
            if (needsFullRedraw()) {
                drawScreenBackground(bannerType, borderOnly);
                if (bannerType == 6) {
                    drawTitleBar(title, 0);
                }
                if (bannerType != 6) {
                    drawTitleBar(title, 0);
                }
                drawSoftKeys();
                drawListItems(1, right);
                return;
            }
            // When the redraw is not full, only the list area is redrawn, and the clip is then
            // reset to the full 128 x 128 screen.
            if (AppTHQpeve.cursorMoveTime != 0) {
                setClip(AppTHQpeve.screenGraphics, 3, 38, 122, 70);
                drawMenuBackground(AppTHQpeve.screenGraphics);
                drawListItems(1, right);
                setClip(AppTHQpeve.screenGraphics, 0, 0, 128, 128);
            }
        }
        else if (needsFullRedraw() || AppTHQpeve.cursorMoveTime != 0) {
            drawScreenBackground(bannerType, borderOnly);
            drawTitleBar(title, 0);
            drawSoftKeys();
            drawListItems(1, right);
        }
    }

    private static void drawExamScreen(final boolean hideExtras) {
        renderFrame();
        drawStatusBar();
        drawSoftKeys();
        drawCasePanel(41, cellX(6, 16) + 10, false, hideExtras);
        drawCaseBars(hideExtras);
        drawCarousel(40, false);
    }

    private static void drawDetailScreen(final boolean hideExtras) {
        renderFrame();
        drawStatusBar();
        drawSoftKeys();
        final Layer layer;
        if ((layer = currentLayer()) != null) {
            final int anchorY = AppTHQpeve.figureY[0] + AppTHQpeve.layoutTop + AppTHQpeve.sceneOffsetY - AppTHQpeve.layoutHeight / 2 - 34 - 12;
            final int boxBottom = anchorY - 8;
            // The label box is capped at 29 plus 8 padding and placed directly above the anchor.
            final int boxHeight = min(29, measureLines(105, 29, Layer.getLabel(), 0, 1)) + 8;
            final int boxY;
            final int layersY = (boxY = boxBottom - boxHeight) - 32;
            boolean altPointer = true;
            final int rawPointerX;
            // The pointer uses frame 0 when its raw x falls left of 25.
            if ((rawPointerX = AppTHQpeve.figureX[0] + AppTHQpeve.layoutLeft + AppTHQpeve.sceneOffsetX - AppTHQpeve.layoutWidth / 2 - 10) < 25) {
                altPointer = false;
            }
            // The pointer x is kept between 25 and 102.
            final int pointerX = clamp(rawPointerX, 25, 102);
            drawPointerBox(packRect(0, boxY, 128, boxHeight), pointerX, altPointer, true);
            if (!hideExtras) {
                drawLayers(2251950144421917L, layersY, 31806835577585669L, 31806917181964293L);
            }
        }
        drawCaseBars(hideExtras);
    }

    private static void drawCaseBars(final boolean noPulse) {
        final int phaseTime = AppTHQpeve.animPhase * 100;
        // pulseTimer advances by the change in animPhase * 100 since the last frame.
        AppTHQpeve.pulseTimer += phaseTime - AppTHQpeve.lastPhaseTime;
        AppTHQpeve.lastPhaseTime = phaseTime;
        // The visible count is treatmentBar / 10 minus the pending pulses. For example, 70 and 2 draw
        // 5 sprites. When noPulse is set, no pulse plays.
        drawBarStack(true, cellX(7, 13) + 10, cellY(7, 13) - 15, AppTHQpeve.treatmentBar / 10 - AppTHQpeve.treatmentBarPulses, noPulse ? 0 : AppTHQpeve.treatmentBarPulses);
        drawBarStack(false, AppTHQpeve.figureX[1] + AppTHQpeve.layoutLeft + AppTHQpeve.sceneOffsetX - AppTHQpeve.layoutWidth / 2 + 10, AppTHQpeve.figureY[1] + AppTHQpeve.layoutTop + AppTHQpeve.sceneOffsetY - AppTHQpeve.layoutHeight / 2 - 29, AppTHQpeve.examBar / 10 - AppTHQpeve.examBarPulses, noPulse ? 0 : AppTHQpeve.examBarPulses);
    }

    private static void drawTreatmentScene(final boolean hideExtras, final boolean unused) {
        renderFrame();
        drawStatusBar();
        drawSoftKeys();
        drawCasePanel(44, cellX(4, 14) - 10, true, hideExtras);
        drawCaseBars(hideExtras);
    }

    private static void drawTreatmentScreen(final boolean hideExtras) {
        drawTreatmentScene(hideExtras, false);
        drawCarousel(44, false);
    }

    private static void drawScreenBackground(final int bannerType, final boolean borderOnly) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        if (borderOnly) {
            drawMenuBackground(screenGraphics);
        }
        else {
            renderFrame();
            if (bannerType != -1) {
                drawFrame(0, 33, 128, 80);
            }
        }
    }

    private static void drawLabeledRow(final String title, final int bannerType, final boolean borderOnly, final boolean forceBorder) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        if (needsFullRedraw()) {
            if (forceBorder) {
                drawMenuBackground(screenGraphics);
            }
            else {
                drawScreenBackground(bannerType, borderOnly);
            }
            drawTitleBar(title, 0);
        }
        // packed rectangle
        final long rect = 55842963558L;
        // The frame is drawn even when the redraw is not full, so a partial redraw still
        // refreshes it.
        drawFrame(rectX(rect), rectY(rect), rectWidth(rect), (int)rect & 0xFFFF);
    }

    private static void drawTextPage(final String title, final int bannerType, final boolean borderOnly, final boolean forceBorder) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        if (needsFullRedraw()) {
            if (forceBorder) {
                drawMenuBackground(screenGraphics);
            }
            else {
                drawScreenBackground(bannerType, borderOnly);
            }
            drawTitleBar(title, 0);
            drawSoftKeys();
            drawFrame(0, 13, 128, 102);
            drawLayers(1407465085599829L, 0, 17170042299351045L, 17170428846407685L);
        }
    }

    private static void drawItemRow(final String title, final int bannerType, final boolean borderOnly) {
        if (needsFullRedraw()) {
            drawScreenBackground(bannerType, borderOnly);
            drawTitleBar(title, 0);
            drawSoftKeys();
        }
        // packed rectangle
        final long rect = 197576884259L;
        drawFrame(rectX(rect), rectY(rect), rectWidth(rect), (int)rect & 0xFFFF);
    }

    private static void drawDialogScreen(final String title, final int bannerType, final int textStyle, final String text, final boolean borderOnly) {
        if (needsFullRedraw()) {
            drawScreenBackground(bannerType, borderOnly);
            drawTitleBar(title, 0);
            drawSoftKeys();
            drawDialogText(textStyle, text);
        }
    }

    private static void drawLoadingScreen(final String text) {
        if (needsFullRedraw()) {
            drawBackdrop();
        }
        drawProgressBox(text);
    }

    private static void eraseSoftKeys(final boolean keysOnly) {
        if (keysOnly) {
            final int color = 10730519;
            pushClipRect(493929627661L, 0, 0);
            fillClip(color);
            popClip();
        }
        else {
            drawScreenBackground(-1, false);
        }
    }

    /**
     * Paints the screen of the current state: the splash until loading is done, then the
     * state's own screen, or the pause screen while paused, with the debug reports over it. The
     * layout is 128 x 128 at the top left; a smaller canvas shows the "rotate your display" text.
     */
    static final void paintFrame(Graphics g, int width, int height) {
        synchronized (lock) {
            screenGraphics = g;
            fullRepaintInProgress = fullRepaintPending;
            fullRepaintPending = false;
            repaintPending = false;
            clipStackSize = 0;
            originX = 0;
            originY = 0;
            // The root frame is never popped: popClip needs a frame below the one it pops.
            pushClip(0, 0, width, height);
            if (width < 128 || height < 128) {
                fillClip(10730519);
                if (ready) {
                    drawWrappedText(g, 0, 0, width, height, getLocalizedText(4), 0, 0, 17);
                }
            } else if (!ready) {
                drawMenuBackground(g);
            } else if (isPaused()) {
                showMessage(getLocalizedText(0), 0);
                pushClipRect(493929627661L, 0, 0);
                pushClipRect(281968902144012L, 0, 0);
                drawString(0, getLocalizedText(3), 0, viewHeight / 2, 6);
                popClip();
                popClip();
            } else {
                switch (currentState) {
                    case 3:
                        drawDialogScreen(lookupString(9), 0, 1, getString(81), true);
                        break;
                    case 4:
                        drawTextPage(lookupString(3), 0, false, true);
                        break;
                    case 42:
                    case 52:
                        drawTextPage(lookupString(4), 0, false, true);
                        break;
                    case 62:
                        drawTextPage(lookupString(5), 0, false, true);
                        break;
                    case 24:
                        drawExamScreen(false);
                        break;
                    case 45:
                        drawTreatmentScreen(false);
                        break;
                    case 29:
                        renderFrame();
                        drawStatusBar();
                        drawSoftKeys();
                        break;
                    case 6:
                        drawPointsAnimation();
                        break;
                    case 7:
                        drawCaseResult(false);
                        break;
                    case 32:
                    case 33:
                        drawMenuScreen(null, 0, 0, false, false);
                        break;
                    default:
                        // Lists (items of type 2, or the option lists 13, 73 and 76), else a
                        // loading screen.
                        if (listLength > 0 || (readTableCell(0, currentState, 2) & 0xFF) == 2) {
                            drawMenuScreen(null, 0, 0, false, true);
                        } else {
                            drawLoadingScreen(getString(76));
                        }
                        break;
                }
                if (glyphPreviewFont >= 0 && glyphPreviewText != null) {
                    int offset = 0;
                    for (int line = 0; line < glyphPreviewScroll && offset < glyphPreviewText.length(); line++) {
                        offset += max(1, findLineBreak(glyphPreviewFont, 128, glyphPreviewText, offset));
                    }
                    fillClip(0xFFFFFF);
                    drawWrappedText(g, 0, 0, 128, 128, glyphPreviewText.substring(min(offset, glyphPreviewText.length())), glyphPreviewFont, glyphPreviewFont, 20);
                }
                drawCheckReport(g, 128, 128);
            }
            fullRepaintInProgress = false;
        }
    }

    /**
     * Needs instance to be set. getAppProperty reads the MIDlet's descriptor or manifest
     * attributes.
     */
    private static void readGameLinkProperties() {
        final String linkEnabled = AppTHQpeve.instance.getAppProperty("GameLinkEnabled");
        // Only the exact, case-sensitive value "TRUE" enables the link.
        if (linkEnabled != null && "TRUE".equals(linkEnabled)) {
            AppTHQpeve.gameLinkEnabled = true;
            final String languageCode = AppTHQpeve.languageCode;
            // Java string concatenation turns a null languageCode into "null" in the key.
            AppTHQpeve.gameLinkUrl = AppTHQpeve.instance.getAppProperty("GameUrl-" + languageCode);
            final String linkName;
            // gameLinkName stays unchanged when the name property is absent.
            if ((linkName = AppTHQpeve.instance.getAppProperty("GameLinkName-" + languageCode)) != null) {
                AppTHQpeve.gameLinkName = unescape(linkName);
            }
        }
        else {
            AppTHQpeve.gameLinkEnabled = false;
        }
    }

    private static String getSoftKeyLabel() {
        String label;
        if (examMode) {
            label = getString(9);
        }
        else {
            label = getString(10);
        }
        return label;
    }


    // Handles the lowest pending event bit; returns true once no events are left.
    private boolean processEvents() {
        for (int bit = 0; bit < 32; bit++) {
            int flag = 1 << bit;
            boolean pending;
            if (pending = (pendingLoadEvents & flag) != 0) {
                // The bit is cleared before its handler runs, so the same event is not handled
                // again on the next call.
                pendingLoadEvents &= ~flag;
                loadProgress[1]++;
            }

            if (pending) {
                switch (flag) {
                case 1:
                    saveRecord("gd");
                    break;
                case 2:
                    loadRecord("gd");
                    break;
                case 4:
                    saveRecord("pevegf");
                    break;
                case 8:
                    resetCounters();
                    break;
                case 16:
                    loadRecord("pevegf");
                    break;
                case 64:
                    resetSavedGame();
                    resetGdFields();
                    saveRecord("pevegf");
                    saveRecord("gd");
                    break;
                case 128:
                    this.changeLanguage(languageCursor);
                    readGameLinkProperties();
                }
                // Only the lowest pending bit is handled per call, so each call does at most one
                // save, load or reset; the loading loop calls again until the mask is empty.
                break;
            }
        }

        return pendingLoadEvents == 0;
    }

    private static void resetLoadProgress() {
        loadProgress[1] = 0;
        queueMusicStop(1000);
    }

    // Advances loading for the given step; returns true once everything is ready.
    private static boolean runLoadStep(int step, int mask) {
        loadStepEvents = mask;

        boolean busy = false;
        for (int i = 0; i < 1; ++i) {
            if (channels[i] != null && channels[i].isBusy(true)) {
                busy = true;
                break;
            }
        }

        // While a channel is busy, loading makes no progress and the progress counters restart.
        if (busy) {
            loadProgress[0] = 1;
            loadProgress[1] = 0;
        } else {
            long start = SharedState.now();
            if (!loadStarted) {
                loadStartTime = start;
                int events = 0;
                int bits;
                // Only the low 24 bits of the mask become events; higher bits are ignored here.
                if ((bits = loadStepEvents & 16777215) != 0) {
                    pendingLoadEvents |= bits;

                    // count the set bits
                    for (int rest = bits; rest != 0; rest &= rest - 1) {
                        ++events;
                    }
                }

                // With no events queued, event handling counts as already finished.
                loadEventsDone = events == 0;
                if (!loadEventsDone) {
                    loadProgress[0] = events;
                    loadProgress[1] = 0;
                }

                loadStarted = true;
            } else {
                boolean changed = true;
                if (!reloadRequested && step == loadMask) {
                    int[] expected = null;
                    int[] current = extraSprites;
                    if (expected != null && current != null) {
                        changed = expected.length != current.length;
                        for (int i = expected.length - 1; !changed && i >= 0; --i) {
                            changed = expected[i] != current[i];
                        }
                    } else {
                        changed = !(expected == null && current == null);
                    }
                }

                if (!changed) {
                    if (stringsReady && imagesReady && audioReady && loadEventsDone) {
                        // Even when everything is ready, completion waits until at least 1000 ms
                        // have passed since loading began; clearing loadStarted makes the next call
                        // begin a fresh run.
                        if (start - loadStartTime >= 1000L) {
                            loadStarted = false;
                            loadStepEvents = 0;
                            pendingCell = 55;
                            running = false;
                            return true;
                        }
                    } else {
                        int budget = maxWaitMs;
                        boolean progressed;
                        // One stage advances per pass, in the order images, audio, index entries,
                        // events; the do-while makes at least one pass per call, then stops once
                        // maxWaitMs is used.
                        do {
                            progressed = false;
                            if (!imagesReady) {
                                imagesReady = loadImages();
                                progressed = true;
                            } else if (!audioReady) {
                                if (resourceStream == null) {
                                    Class cls = instance.getClass();
                                    resourceStream = new DataInputStream(cls.getResourceAsStream("/audio"));
                                    resourceStreamPos = 0;
                                    loadIndex = 0;
                                }

                                audioReady = loadNextSample();
                                progressed = true;
                            } else if (!stringsReady) {
                                openStringFile();
                                stringsReady = loadNextString();
                                progressed = true;
                            } else if (!loadEventsDone) {
                                loadEventsDone = instance.processEvents();
                                progressed = true;
                            }
                        } while (progressed && SharedState.now() - start < budget);
                    }
                } else {
                    reloadRequested = false;
                    loadMask = step;
                    extraSprites = null;
                    if (loadEventsDone) {
                        loadProgress[0] = 0;
                        loadProgress[1] = 0;
                    }

                    int missingImages = 0;

                    // imageNeeded is reused as a per-image "needed" mark, so it must be cleared
                    // before marking.
                    for (int i = 0; i < imageCount; ++i) {
                        imageNeeded[i] = 0;
                    }

                    // mark every image used by the entries needed for this step
                    for (int entry = 0; entry < 78; ++entry) {
                        boolean needed = false;
                        if (spriteData[entry] != null) {
                            // An entry is needed when its table byte shares a bit with the current
                            // step.
                            if ((readTableCell(6, entry, 0) & loadMask) != 0) {
                                needed = true;
                            } else if (extraSprites != null) {
                                for (int i = extraSprites.length - 1; i >= 0; --i) {
                                    if (extraSprites[i] == entry) {
                                        needed = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (needed) {
                            int total = getSpriteImageCount(entry);

                            for (int i = 0; i < total; ++i) {
                                int image = getImageIndex(entry, i);
                                imageNeeded[image] = 1;
                            }
                        }
                    }

                    // Unneeded images are dropped; needed ones not yet loaded count as missing.
                    for (int i = 0; i < imageCount; ++i) {
                        if (imageNeeded[i] == 0) {
                            images[i] = null;
                        } else if (images[i] == null) {
                            ++missingImages;
                        }
                    }

                    loadIndex = 0;
                    pixelBlockPending = true;
                    imagesReady = missingImages == 0;
                    int missingSounds = 0;

                    for (int slot = 0; slot < 11; ++slot) {
                        boolean needed;
                        if (needed = shouldLoadSample(slot)) {
                            ++missingSounds;
                        }

                        // A sound that is no longer needed is cleared, and any channel holding it
                        // is released.
                        if (!needed) {
                            soundData[slot] = null;

                            for (int i = 0; i < 1; ++i) {
                                if (channels[i] != null && channels[i].getSample() != null) {
                                    if (channels[i].getSample().sampleId == slot) {
                                        channels[i].release();
                                        channels[i].handle = null;
                                    }
                                }
                            }
                        }
                    }

                    audioReady = missingSounds == 0;
                    int pending;
                    stringsReady = (pending = countPending()) == 0;
                    loadProgress[0] += missingImages + missingSounds + pending;
                }
            }
        }

        return false;
    }
}
