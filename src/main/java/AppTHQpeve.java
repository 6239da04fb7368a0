import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpeve extends MIDlet implements Runnable {
    private static boolean running;
    static int maxWaitMs = 60;
    protected static GameCanvas canvas;
    private static Display display;
    private static AppTHQpeve instance;
    private static Object lock = new Object();
    private static byte[] rawData;
    private static int frameIndex;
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
    private static int[] depthWeights = {0, 1, 0};
    private static boolean[] channelFlags = new boolean[3];
    /**
     * -1 means the channel has no active sample.
     */
    private static int[] activeSamples = {-1, -1, -1};
    private static int pageIndex;
    private static String[] stringTable = new String[191];
    private static final int[] itemSlots = new int[191];
    private static String currentText;
    private static int[] sineTable = new int[129];
    private static int[] loadProgress;
    private static byte[] dataBlock;
    private static DataInputStream audioStream;
    private static int loadMask;
    private static int loadIndex;
    private static int audioStreamPos;
    private static int[] counterValues;
    private static boolean pixelsLoaded;
    private static boolean imagesReady;
    private static boolean audioReady;
    private static boolean hasPendingFrame;
    private static long lastFrameTime;
    private static boolean started;
    private static boolean buttonDown;
    private static byte[][] frameData;
    private static byte[][] tileRows;
    private static byte[][] paletteData;
    private static Image[] images;
    private static byte[] frameCounts;
    private static int imageCount;
    private static boolean needsRedraw;
    private static byte[] paletteBytes;
    private static int frameWidth;
    private static int frameHeight;
    private static boolean cacheValid;
    private static byte[][] glyphValues;
    private static short[][] glyphRanges;
    private static byte[][] glyphWidths;
    private static short[][] frameShorts;
    private static byte[][] flagRows;
    private static byte[][] kerningValues;
    private static short[][] barData;
    private static Font[] fonts;
    private static String pendingText;
    private static int cursorX;
    private static int charIndex;
    private static int textOffsetY;
    private static long startTime;
    private static long lastTime;
    private static long pauseTime;
    private static byte[] keyBuffer;
    private static byte[] stateBuffer;
    private static byte[] aliveBuffer;
    private static int tickCount;
    private static int levelIndex;
    private static int bank;
    private static int chunk;
    private static byte[][] animFrames;
    private static byte[][] animData;
    private static short[] sampleLengths;
    private static byte[] decodeBuffer;
    private Timer timer;
    private GameTask gameTask;
    private static int depth;
    private static String fileSuffix;
    private static int highlightRow;
    private static String currentLabel;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final Layer[] layers;
    private static short[] lineBreaks;
    private static char cursorChar;
    private static int maxLineWidth;
    private static int[] crcTable;
    private static int lastKey;
    private static int hudLeft;
    private static int hudRight;
    private static int spawnCounter;
    private static int waveCounter;
    private static int stepCounter;
    private static Thread[] threads;
    private static String[] labels;
    private static Image[] icons;
    private static int splashIndex;
    private static int repeatCount;
    static int screenScale;
    private static volatile int gameState;
    private static boolean destroyed;
    private static volatile boolean ready;
    private static byte[][] particleRows;
    private static int[] particleTimers;
    private static final SharedState sharedState;
    private static int selectedIndex;
    private static int previousIndex;
    private static int[] slotValues;
    private static int[] historyValues;
    private static int scrollX;
    private static int scrollY;
    private static int nearestDistance;
    private static int nearestIndex;
    private static boolean menuOpen;
    private static boolean menuChanged;
    private static boolean dialogOpen;
    private static Layer activeLayer;
    private static int dialogX;
    private static int dialogY;
    private static boolean showHud;
    private static boolean showCursor;
    private static boolean blinkOn;
    private static boolean paused;
    private static int fadeLevel;
    private static int[] particleStates;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutLeft;
    private static int layoutTop;
    private static int layoutBottom;
    static StringBuffer textBuffer;
    private static StringBuffer numberBuffer;
    private static boolean textDirty;
    private static boolean textWrapped;
    private static String messageText;
    private static boolean messageShown;
    private static int[] petStates;
    private static int[] petTimers;
    private static byte[] petTypes;
    private static byte[] petMoods;
    private static byte[][] petNeeds;
    private static int petCount;
    private static byte[] toolIds;
    private static byte[] toolLevels;
    private static byte[] toolUses;
    static int currentDay;
    private static byte[] treatmentSteps;
    private static boolean treatmentActive;
    private static boolean treatmentDone;
    private static byte[] stepTable;
    static final byte[] tierTableLow;
    static final byte[] tierTableMid;
    static final byte[] tierTableHigh;
    private static byte[] stepLimits;
    private static byte[] gradeThresholds;
    private static String gameTitle;
    private static int[] scoreHistory;
    private static int scoreIndex;
    private static int scoreTotal;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean hintsOn;
    static boolean demoMode;
    private static boolean saveDirty;
    private static byte[] unlockedItems;
    private static byte[] itemCounts;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static char[] digitChars;
    private static int animStart;
    private static int animEnd;
    private static int animStep;
    private static int animDelay;
    private static int animTimer;
    private static int animLoop;
    static boolean animating;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static boolean touchActive;
    private static boolean touchMoved;
    private static boolean[] directionKeys;
    private static int selectionRow;
    private static int selectionColumn;
    private static int selectionCount;
    private static boolean selectionLocked;
    private static boolean selectionChanged;
    private static int popupTimer;
    private static int popupType;
    private static boolean popupVisible;
    private static boolean popupClosing;
    private static int statHealth;
    private static int statHappiness;
    private static int statHunger;
    private static int statHygiene;
    private static int statEnergy;
    private static int statMax;
    private static int statTimer;
    private static boolean healthWarned;
    private static boolean happinessWarned;
    private static boolean hungerWarned;
    private static boolean hygieneWarned;
    private static byte patientIndex;
    private static boolean patientReady;
    private static byte[] queueTypes;
    private static int[] queueTimes;
    private static byte[] queueStates;
    private static int[] queueScores;
    private static boolean queueFull;
    private static boolean[] roomUsed;
    private static boolean[] awardsEarned;
    private static boolean[] tutorialSeen;
    private static byte[] saveBytes;
    private static int saveSize;
    static byte difficulty;
    private static int menuItem;
    private static int menuTop;
    private static int menuSize;
    static int viewX;
    static int viewY;
    static int viewRight;
    static int viewBottom;
    static boolean viewChanged;
    static int viewMode;
    private static int transitionStep;
    private static int transitionTarget;
    private static String titleText;
    private static int scrollTextX;
    private static int scrollTextWidth;
    private static int scrollTextSpeed;
    private static int creditsY;
    private static int creditsHeight;
    private static int creditsSpeed;
    private static int creditsLine;
    private static boolean creditsActive;
    private static boolean creditsDone;
    private static String statusText;
    private static String footerText;
    private static boolean footerLeft;
    private static boolean footerRight;
    private static int softKeyLeft;
    private static int softKeyRight;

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
        started = false;
        frameData = new byte[78][];
        flagRows = new byte[3][];
        fonts = new Font[3];
        cursorX = -1;
        charIndex = 0;
        textOffsetY = -1;
        keyBuffer = new byte[32];
        stateBuffer = new byte[32];
        aliveBuffer = new byte[32];
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        decodeBuffer = new byte[5199];
        layers = new Layer[4];
        lineBreaks = new short[20];
        threads = new Thread[4];
        labels = new String[5];
        gameState = 0;
        particleRows = new byte[103][6];
        particleTimers = new int[103];
        sharedState = new SharedState(null);
        selectedIndex = 0;
        previousIndex = -1;
        slotValues = new int[6];
        historyValues = new int[16];
        nearestDistance = Integer.MAX_VALUE;
        paused = false;
        fadeLevel = -128;
        particleStates = new int[103];
        layoutWidth = 128;
        layoutHeight = 128;
        // With layoutWidth and layoutHeight of 128, layoutLeft is 64 - 220 - 22 = -178 and
        // layoutTop is 64 - 44 + 22 = 42.
        layoutLeft = layoutWidth / 2 - 220 - 22;
        layoutTop = layoutHeight / 2 - 44 + 22;
        layoutBottom = scaleCoord(98, 106) - 22;
        textBuffer = new StringBuffer(500);
        numberBuffer = new StringBuffer(40);
        petStates = new int[3];
        petTimers = new int[3];
        petTypes = new byte[3];
        petMoods = new byte[3];
        petNeeds = new byte[3][5];
        toolIds = new byte[2];
        toolLevels = new byte[2];
        toolUses = new byte[2];
        treatmentSteps = new byte[5];
        stepTable = new byte[]{1, 1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5};
        tierTableLow = new byte[]{1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4};
        tierTableMid = new byte[]{1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5};
        tierTableHigh = new byte[]{1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 4};
        stepLimits = new byte[]{2, 10, 10, 10, 10};
        byte[] sizeTable = {6, 4, 4, 5};
        byte[] offsetTable = {0, 3, 0, 5, 3, 0};
        byte[] stepOrder = {0, 1, 0, 5};
        byte[] stageOrder = {0, 2, 3, 5};
        byte[] phaseOrder = {0, 2, 4, 2, 1};
        gradeThresholds = new byte[]{99, 90, 70, -1};
        byte[] roundLengths = {3, 4, 3, 3, 4, 5, 3, 4, 4, 5};
        gameTitle = "Pet Vet";
        unlockedItems = new byte[5];
        itemCounts = new byte[5];
        digitChars = new char[]{'0', '0', '0'};
        directionKeys = new boolean[4];
        queueTypes = new byte[10];
        queueTimes = new int[10];
        queueStates = new byte[10];
        queueScores = new int[10];
        roomUsed = new boolean[4];
        awardsEarned = new boolean[5];
        tutorialSeen = new boolean[4];
        saveBytes = null;
        transitionStep = 0;
        transitionTarget = -1;
    }

    /**
     * Unrecognised commands are ignored.
     */
    private static void handleCommand(String command) {
        if (command.equals("la")) {
            highlightRow = -1;
            return;
        }
        if (command.equals("gd")) {
            handleGdCommand();
            return;
        }
        if (command.equals("pevegf")) {
            handlePevegfCommand();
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

    private static final void stopAllChannels() {
        for (int index = 0; index < 1; index++) {
            if (channels[0] != null && channels[0].isPlaying(true)) {
                channels[0].stop();
            }
        }
        activeSamples[1] = -1;
    }

    /**
     * Channels 1 and 2 record their sample in activeSamples; channel 0 never does. An unknown
     * sample index returns true at once.
     */
    private static final boolean executeCommand(int command) {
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
                if (channel != 0 && activeSamples[channel] != -1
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
                                        || queuedType == playingKind + 4 && (queuedSample == -1 || queuedSample == playingId)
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
                Class appClass = ((Object) instance).getClass();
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
     * audioStream only moves forward, and audioStreamPos must equal its current byte position. A
     * dataOffset behind that position skips nothing, so blocks must be requested in ascending
     * offset order. Any failure returns null.
     */
    private static final byte[] readSampleData(LayoutData sample) {
        try {
            audioStream.skipBytes(sample.dataOffset - audioStreamPos);
            int length;
            byte[] data = new byte[length = audioStream.readInt()];
            readFully(audioStream, data, 0, length);
            // This is the position after the 4-byte length and the block: dataOffset 11 with
            // length 100 gives 115.
            audioStreamPos = sample.dataOffset + 4 + length;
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
            if (audioStream != null) {
                try {
                    audioStream.close();
                } catch (Exception ignored) {}
                audioStream = null;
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
        if (sampleInfos[index] != null && (soundFlags(7, index, 0) & loadMask) != 0) {
            return true;
        }
        return false;
    }
}
