import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet driven by tables of script entries: processCode reads each entry, checkCondition tests
 * its condition and runCommand carries out its command. Almost all state is static and reached
 * through instance.
 */
public class AppTHQpeve extends MIDlet implements Runnable {
    protected static GameCanvas canvas;
    private static AppTHQpeve instance;
    private static int[] levelData = new int[72];
    private static final int[] buffer = new int[16];
    private static int counter;
    private static LayoutData[] entries = new LayoutData[11];
    private static CacheSlot[] activeCells = new CacheSlot[1];
    private static boolean[] flags = {false, true, false};
    private static boolean loaded;
    private static int[] channelMap = {0, 1, 0};
    private static int[] depthWeights = {0, 1, 0};
    private static boolean[] flags2 = new boolean[3];
    private static int[] lanes = {-1, -1, -1};
    private static int pageIndex;
    private static final int[] itemSlots = new int[191];
    private static int[] sineTable = new int[129];
    private static int[] stats;
    private static int count;
    private static int intensityGain;
    private static int animPhase;
    private static int[] counterValues;
    private static boolean loaded2;
    private static boolean imagesReady;
    private static boolean hasPendingFrame;
    private static boolean buttonDown;
    private static byte[][] tileRows;
    private static int imageCount;
    private static byte[] paletteBytes;
    private static byte[][] glyphWidths;
    private static short[][] barData;
    private static long flagBits;
    private static byte[] stateBuffer;
    private static byte[] aliveBuffer;
    private static int lastTime3;
    private static int levelA;
    private static byte[][] animFrames;
    private static byte[][] animData;
    private GameTask gameTask;
    private static int depth;
    private static int highlightRow;
    private static String currentLabel;
    private static int clipX;
    private static int clipY;
    private static final Layer[] layers;
    private static int maxLineWidth;
    private static int[] crcTable;
    private static int counterA;
    private static int counterB;
    private static Image[] icons;
    private static boolean destroyed;
    private static int[] counterArray;
    private static final Clock clock;
    private static int counterSelector;
    private static int pendingEvent;
    private static int[] itemTypes;
    private static int[] links;
    static StringBuffer textBuffer;
    private static boolean firstRun;
    private static boolean sfxOn;
    private static String currentText2;
    private static boolean isAlt;
    private static byte[] byteBuffer;
    private static byte[][] frameData2;
    private static boolean soundPlaying;
    private static byte[] costTable;
    private static int[] speedTable;
    private static int comboCount;
    private static int elapsedTime;
    private static boolean hasSelection;
    private static boolean scoreTableReady;
    private static boolean dirtyFlag;
    static boolean debugEnabled;
    private static boolean hasCredits;
    private static int barHeight;
    private static int barWidth;
    private static int extraDelta;
    private static int altValue;
    private static int choice;
    private static int resumeFlag;
    private static int moveCount;
    static boolean processing;
    private static int highlightCount;
    private static int targetIndex;
    private static int slotA;
    private static int slotB;
    private static boolean hasLeftOption;
    private static boolean hasRightOption;
    private static boolean[] flags3;
    private static int optionIdA;
    private static int optionIdB;
    private static int optionIdC;
    private static boolean allowConfirm;
    private static int leftSlot;
    private static int rightSlot;
    private static boolean leftDisabled;
    private static boolean rightDisabled;
    private static int maxTotal;
    private static int maxVisibleRows;
    private static int pendingPulseX;
    private static int idleFrames;
    private static int pulseTimer;
    private static int lastAnimValue;
    private static int lastRowMarker;
    private static boolean hasReachedMilestone;
    private static boolean pauseRequested;
    private static boolean optionsShown;
    private static boolean resetRequested;
    private static byte delayTicks;
    private static boolean skipInit;
    private static boolean hintHidden;
    private static boolean[] enabledFlags;
    private static boolean[] seenFlags;
    private static boolean[] completedFlags;
    private static int totalScore;
    static byte modeByte;
    private static int progress;
    static int gap;
    private static int requestTimer;
    private static int indexQ;
    private static int indexR;
    private static int altModeIndex;
    private static int scrollDelta;
    private static int lastTimestamp;
    private static boolean showTitle;
    private static boolean listDone;
    private static String gameLinkUrl;
    private static boolean gameLinkEnabled;
    private static boolean showVersion;

    /**
     * Runs one numbered command from a script entry. Numbers without a case, and 13, 35 and 45, do
     * nothing.
     */
    private static final void runCommand(int i) {
        switch (i) {
            case 1:
                sfxOn = true;
                return;
            case 2: {
                AppTHQpeve app = instance;
                resetStats();
                // Set after resetStats so the reset does not overwrite it.
                stats[0] = 2000;
                return;
            }
            case 3:
                stats[1] = getTimeLeft();
                return;
            case 4: {
                MIDlet app2 = instance;
                requestTimer = 0;
                try {
                    // platformRequest returns true when the MIDlet must exit before the request
                    // can be served. A thrown exception leaves isAlt unchanged.
                    isAlt = app2.platformRequest(currentText2);
                    return;
                } catch(Exception x) {
                    return;
                }
            }
            case 5:
                requestTimer = 0;
                return;
            case 6:
                dirtyFlag = false;
                GameState.resetGame();
                return;
            case 7:
                elapsedTime = 0;
                comboCount = 1;
                flagBits = 0L;
                clearBitmap();
                return;
            case 8:
                comboCount = 2;
                return;
            case 9:
                dirtyFlag = false;
                comboCount = 1;
                return;
            case 10:
                resetRound();
                return;
            case 11:
                elapsedTime += 60;
                GameState.updateFrame();
                GameState.updateShots();
                return;
            case 12: {
                AppTHQpeve app3 = instance;
                flagBits = 0L;
                clearBitmap();
                dirtyFlag = false;
                if(GameState.level == -1000) updateFirstEntry();
                return;
            }
            case 13:
                return;
            case 14: {
                AppTHQpeve app4 = instance;
                markFinished();
                queueCommand(10);
                return;
            }
            case 15: {
                AppTHQpeve app5 = instance;
                if(GameState.level != -1000) resetRound();
                dirtyFlag = true;
                scoreTableReady = false;
                return;
            }
            case 16:
                initFrames(4, 14, 6, 16);
                return;
            case 17: {
                int value2 = 52;
                pendingEvent = 52;
                return;
            }
            case 18: {
                AppTHQpeve app6 = instance;
                listDone = false;
                dirtyFlag = false;
                debugEnabled = true;
                hasCredits = false;
                barHeight = 30;
                barWidth = 30;
                // barHeight was just set to 30, so maxTotal starts at 60.
                maxTotal = (30 + barHeight);
                extraDelta = 0;
                GameState.setDisplayedStage(0);
                int i2 = (8 + altValue);
                int l2 = 0;
                int span;
                // span is the number of rows of table i2 to pick from: 8, or 7 when altValue is 2.
                switch(altValue) {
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
                if(firstRun) {
                    choice = randomMod(2) != 0 ? 3 : 2;
                }
                else {
                    // A row is taken only if its column 0 is at most costTable[modeByte] - 1; with
                    // a cost of 3, rows whose column 0 is 2 or less qualify. Picks whose column 1
                    // is 0 are re-rolled one time in three. l1 starts at 5, so the loop runs
                    // whenever l2 is below 5 and then needs at least one qualifying row to end.
                    // When l2 is 5 or more, choice keeps its previous value.
                    int l1 = 5;
                    l2 = costTable[modeByte] - 1;
                    while(l1 > l2) {
                        choice = randomMod(span);
                        l1 = readTableByte(i2, choice, 0);
                        int i1;
                        if((i1 = readTableByte(i2, choice, 1)) == 0 && randomMod(3) == 0) l1 = 5;
                    }
                }
                // A stored resumeFlag overrides the random pick.
                if(scoreTableReady && resumeFlag >= 0) choice = resumeFlag;
                targetIndex = readTableByte(i2, choice, 4);
                slotA = readTableByte(i2, choice, 1);
                slotB = readTableByte(i2, choice, 2);
                hasLeftOption = false;
                hasRightOption = false;
                for(int j1 = 4; --j1 >= 0;) flags3[j1] = false;
                optionIdA = readTableByte(i2, choice, 7);
                optionIdB = readTableByte(i2, choice, 8);
                optionIdC = readTableByte(i2, choice, 9);
                allowConfirm = readTableByte(i2, choice, 10) != 0;
                highlightCount = 0;
                // highlightCount ends between 0 and 2, each step with a one-in-five chance. With
                // both option ids set and l2 of 3 or more there is one chance, plus a second at l2
                // of 4 or more. Otherwise there is a single chance, only at l2 of 4 or more.
                if(optionIdA != -1 && optionIdB != -1 && l2 >= 3) {
                    if(randomMod(5) < 1) highlightCount++;
                    if(l2 >= 4 && randomMod(5) < 1) highlightCount++;
                }
                else if(l2 >= 4 && randomMod(5) < 1) highlightCount++;
                leftSlot = readTableByte(i2, choice, 5);
                rightSlot = readTableByte(i2, choice, 6);
                leftDisabled = false;
                rightDisabled = false;
                moveCount = 0;
                refreshTextWidth(0);
                updateFirstEntry();
                return;
            }
            case 19: {
                initFrames(4, 14, 6, 16);
                processing = false;
                completedFlags[altValue] = true;
                if(highlightCount > 0) hintHidden = true;
                int l = 0;
                int j = -1;
                // indexR becomes the first of the four entries not yet marked in flags3, or -1
                // when all are marked.
                for(; l < 4; l++) {
                    if(flags3[l]) continue;
                    j = l;
                    break;
                }

                indexR = j;
                commitScrollOffset();
                return;
            }
            case 20: {
                AppTHQpeve app9 = instance;
                maxVisibleRows = 0;
                lastRowMarker = -1;
                initFrames(4, 14, 6, 16);
                if(!processing) updateFirstEntry();
                return;
            }
            case 21: {
                int j3 = clock.now();
                // A lastRowMarker of -1 means no marker is set, and case 20 resets it. Event 52 is
                // raised only after more than 100 clock units.
                if(lastRowMarker != -1 && j3 - lastRowMarker > 100) {
                    int value1 = 52;
                    pendingEvent = 52;
                }
                return;
            }
            case 22:
                if(GameState.isStatusOk()) {
                    // Success shrinks barHeight by 10 but never below 0; otherwise the stage and
                    // time budget are added to the totals.
                    barHeight -= 10;
                    barHeight = max(0, barHeight);
                }
                else {
                    maxTotal += GameState.timeBudget;
                    extraDelta += GameState.stage;
                    barHeight += GameState.stage;
                }
                maxVisibleRows = 0;
                GameState.setDisplayedStage(0);
                refreshTextWidth(0);
                return;
            case 23:
                pendingPulseX = 0;
                idleFrames = 0;
                pulseTimer = 0;
                lastAnimValue = 0;
                return;
            case 24:
                if(GameState.endTime <= GameState.getTimeLimit()) barWidth += GameState.stage;
                maxTotal += GameState.timeBudget;
                extraDelta += GameState.stage;
                refreshTextWidth(0);
                GameState.setDisplayedStage(0);
                maxVisibleRows = 0;
                return;
            case 25:
                hasReachedMilestone = false;
                return;
            case 26:
                if(hasReachedMilestone) {
                    int value = 52;
                    pendingEvent = 52;
                }
                return;
            case 27:
                if(hasReachedMilestone) {
                    int value1 = 52;
                    pendingEvent = 52;
                }
                return;
            case 28: {
                // l3 is the bonus shown in the label, j4 is added to barWidth and k3 to barHeight.
                // Example: no moves and one highlight give l3 = 3, j4 = 20, k3 = 10 and a maxTotal
                // 30 higher. No moves and two highlights give " +5". Only 1, 2, 3 and 5 get a
                // label; any other l3 leaves it null.
                int l3 = 0;
                int j4 = 0;
                int k3 = 0;
                extraDelta = 0;
                maxTotal += 10;
                if(moveCount == 0) {
                    l3++;
                    k3 += 10;
                }
                if(highlightCount == 1) {
                    maxTotal += 20;
                    if(moveCount == 0) {
                        l3 += 2;
                        j4 += 20;
                    }
                    else {
                        l3++;
                        j4 += 10;
                    }
                }
                else
                if(highlightCount > 1) {
                    maxTotal += 40;
                    if(moveCount == 0) {
                        l3 += 4;
                        j4 += 40;
                    }
                    else {
                        l3++;
                        j4 += 10;
                    }
                }
                String s = null;
                if(!GameState.isStatusOk()) {
                    switch(l3) {
                        case 1:
                            s = " +1";
                            break;
                        case 2:
                            s = " +2";
                            break;
                        case 3:
                            s = " +3";
                            break;
                        case 5:
                            s = " +5";
                            break;
                    }
                    if(s != null) {
                        setText(getString(185));
                        replaceArg(textBuffer, 0, s);
                        s = textBuffer.toString();
                    }
                }
                else {
                    s = null;
                }
                GameState.lastLabel = s;
                // The pulse and idle counts are the bonuses in tens: j4 = 40 gives pendingPulseX =
                // 4.
                pendingPulseX = j4 / 10;
                pulseTimer = 0;
                lastAnimValue = 0;
                idleFrames = k3 / 10;
                barWidth += j4;
                barHeight += k3;
                refreshTextWidth(0);
                return;
            }
            case 29: {
                AppTHQpeve app10 = instance;
                initFrames(4, 14, 6, 16);
                if(processing) updateFirstEntry();
                return;
            }
            case 30:
                debugEnabled = false;
                hasCredits = true;
                return;
            case 31: {
                int k1 = 0;
                listDone = false;
                initFrames(4, 14, 6, 16);
                int j = -1;
                // altModeIndex becomes the first of the five targets for which isAllowedTarget is
                // false, or -1 when there is none.
                for(; k1 < 5; k1++) {
                    if(isAllowedTarget(k1)) continue;
                    j = k1;
                    break;
                }

                altModeIndex = j;
                commitScrollOffset();
                return;
            }
            case 32: {
                int i3 = 0;
                hasReachedMilestone = false;
                // Each bar is rounded down to a multiple of 10 before adding, so 47 and 23 add 60
                // to progress. The label shows progress in tens.
                i3 = barWidth / 10 * 10 + barHeight / 10 * 10;
                progress += i3;
                setText(getString(185));
                replaceArg(textBuffer, 0, (new StringBuffer()).append(" ").append(String.valueOf(progress / 10)).toString());
                GameState.lastLabel = textBuffer.toString();
                return;
            }
            case 33: {
                int l4 = 0;
                listDone = false;
                l4 = getProgressPercent();
                // Keeps modeByte within 0 to 15. Above 95 percent it jumps by 3, but only from 12
                // or lower; otherwise above 80 it rises by 1, and below 60 it falls by 1. From 12
                // at 97 percent it becomes 15, and from 14 only 15.
                if(modeByte < 13 && l4 > 95) modeByte += 3;
                else
                if(modeByte < 15 && l4 > 80) modeByte++;
                else
                if(modeByte > 0 && l4 < 60) modeByte--;
                skipInit = false;
                totalScore += maxTotal;
                return;
            }
            case 34:
                delayTicks--;
                initRound();
                pauseRequested = true;
                return;
            case 35:
                return;
            case 36:
                dirtyFlag = true;
                return;
            case 37: {
                AppTHQpeve app18 = instance;
                insertScore(progress / 10);
                resetRequested = false;
                resetCounters();
                return;
            }
            case 38:
                icons = null;
                return;
            case 39:
                startWorker(3);
                return;
            case 40:
                scoreTableReady = true;
                return;
            case 41:
                skipInit = false;
                initRound();
                return;
            case 42:
                markFinished();
                return;
            case 43: {
                AppTHQpeve app24 = instance;
                dirtyFlag = true;
                debugEnabled = false;
                hasCredits = false;
                updateFirstEntry();
                return;
            }
            case 44: {
                AppTHQpeve app25 = instance;
                int j5 = getKeyAction(false);
                int k4 = getCounter();
                int l3;
                if((l3 = dirOffset(j5)) != 0) {
                    // The counter stays within 0 to getCounterLimit() - 1. indexQ records when it
                    // last moved, and is 0 when no direction was pressed.
                    setCounter(clamp(k4 + l3, 0, getCounterLimit() - 1));
                    clearBitmap();
                    flagBits = 0L;
                    indexQ = clock.now();
                }
                else {
                    indexQ = 0;
                }
                return;
            }
            case 45:
                return;
            case 46:
                lastTimestamp = clock.now();
                return;
            case 47: {
                AppTHQpeve app28 = instance;
                int k5 = getKeyAction(false);
                int l4 = 0;
                int j3 = k5;
                int l5 = 0;
                int k6 = 0;
                // Bit 2 scrolls one way and bit 8 the other; pressing both cancels out.
                if((j3 & 2) != 0) k6++;
                if((j3 & 8) != 0) k6--;
                l4 = k6;
                k6 = 0;
                int i7 = 0;
                int i5 = l4;
                int l7 = 0;
                int j7 = clock.now();
                if(i5 != 0) {
                    showTitle = false;
                    if((l5 = getVisibleRows()) != 0) {
                        i7 = i5;
                        k6 = j7;
                        scrollDelta = i7;
                        lastTimestamp = k6;
                        commitScrollOffset();
                        clearBitmap();
                        flagBits = 0L;
                        applyState();
                    }
                }
                // After 3000 clock units without scrolling the title is shown again. A
                // lastTimestamp of -1, as set by case 48, counts as 0.
                if(i5 == 0 && (l7 = j7 - max(0, lastTimestamp)) >= 3000) {
                    showTitle = true;
                    return;
                } else {
                    return;
                }
            }
            case 48:
                showTitle = false;
                lastTimestamp = -1;
                commitScrollOffset();
                clearBitmap();
                flagBits = 0L;
                return;
            case 49: {
                AppTHQpeve app32 = instance;
                instance.changeState(highlightRow);
                return;
            }
            case 50: {
                AppTHQpeve app33 = instance;
                int i6 = dirOffset(getKeyAction(false));
                if(i6 != 0) {
                    setLocaleIndex(highlightRow + i6);
                    clearBitmap();
                    flagBits = 0L;
                    requestRepaint(true);
                    return;
                } else {
                    return;
                }
            }
            case 51:
                hasSelection = false;
                return;
            case 52: {
                AppTHQpeve app35 = instance;
                optionsShown = false;
                resetRequested = false;
                if(runLoadStep(count, 64)) updateFirstEntry();
                return;
            }
            case 53:
                if(runLoadStep(count, 1)) return;
                else
                return;
            case 54:
                if(runLoadStep(count, 128)) return;
                else
                return;
            case 55:
                if(runLoadStep(count, 0)) return;
                else
                return;
            case 56:
                queueReset();
                buttonDown = true;
                return;
            case 57: {
                AppTHQpeve app41 = instance;
                indexQ = 0;
                setCounter(highlightRow);
                return;
            }
            case 58: {
                AppTHQpeve app42 = instance;
                updateFirstEntry();
                return;
            }
            case 59:
                if(runLoadStep(1, 2)) return;
                else
                return;
            case 60:
                dirtyFlag = true;
                return;
            case 61:
                if(runLoadStep(3, 16)) return;
                else
                return;
            case 62:
                setToggle(true, 1);
                return;
            case 63:
                setToggle(false, 1);
                return;
            case 64:
                hasSelection = true;
                return;
            case 65:
                // setToggle receives true only when none of the three flags is set.
                setToggle(((!flags[1] && !flags[2] && !flags[0]) ? 0 : 1) == 0, 1);
                requestRepaint(false);
                return;
            case 66: {
                AppTHQpeve app49 = instance;
                String text5;
                // A property counts only when its trimmed value is exactly "TRUE". A missing
                // property or any other spelling, including lower case, gives false.
                soundPlaying = (text5 = instance.getAppProperty("Enable-Cheats")) != null && "TRUE".equals(text5.trim());
                resumeFlag = -1;
                String text6;
                firstRun = (text6 = instance.getAppProperty("Demo-Mode")) != null && "TRUE".equals(text6.trim());
                sfxOn = false;
                currentText2 = instance.getAppProperty("Demo-URL");
                readGameLinkProperties();
                int ai[] = {
                    620, 590, 560, 530, 510, 490, 460, 420, 360, 300
                };
                speedTable = (new int[] {
                    72, 68, 65, 62, 60, 57, 54, 50, 41, 30
                });
                int ai1[] = {
                    130, 115, 102, 95, 86, 77, 68, 58, 50, 38
                };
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
                if(scoreTableReady) resetRequested = true;
                if(runLoadStep(5, 5)) return;
                else
                return;
            case 71:
                resetRequested = true;
                skipInit = false;
                if(runLoadStep(5, 41)) return;
                else
                return;
            case 72:
                if(scoreTableReady) resetRequested = true;
                if(runLoadStep(5, 0)) return;
                else
                return;
            case 73:
                resetRequested = true;
                if(runLoadStep(5, 48)) return;
                else
                return;
            case 74:
                // The OR with 17 always sets bits 0 and 4 of the board size value.
                if(runLoadStep(GameState.getBoardSize() | 17, 1)) return;
                else
                return;
            case 75:
                resetStats();
                return;
            case 76: {
                AppTHQpeve app59 = instance;
                if(debugEnabled) {
                    // Debug mode stores a positive level and the other mode a negative one. Both
                    // are offset by one, so index 0 never gives level 0. Elsewhere in this class
                    // -1000 is tested as its own case.
                    GameState.level = indexR + 1;
                    flags3[indexR] = true;
                } else {
                    GameState.level = -(altModeIndex + 1);
                }
                resetStats();
                return;
            }
            case 77: {
                MIDlet app60 = instance;
                try {
                    showVersion = app60.platformRequest(gameLinkUrl);
                    return;
                } catch(Exception x1) {
                    return;
                }
            }
            case 78: {
                queueReset();
                boolean flag4 = true;
                destroyed = true;
                return;
            }
            case 79: {
                AppTHQpeve app65 = instance;
                boolean flag5 = false;
                destroyed = false;
                updateFirstEntry();
                return;
            }
        }
	}

	/**
	 * Returns false only for code 0. -3 does nothing, -2 activates the item picked by
	 * counterSelector, -1 shuts the MIDlet down, -4 follows the link for counterSelector, and
	 * codes of 103 and up run a script. Every other value, including other negatives, goes to
	 * changeScene.
	 */
	private static final boolean processCode(int code) {
		if(code == 0) return false;
		if(code == -3) return true;
		if(code == -2) {
			int i = counterArray[counterSelector];
			activateSlot(itemTypes[i]);
		} else if(code == -1) {
			counterSelector = 0;
			clearQueues();
			// destroyApp(true) only runs the app's own cleanup; notifyDestroyed is what tells the
			// platform the MIDlet has ended, so both are needed, in this order.
			instance.destroyApp(true);
			((MIDlet) instance).notifyDestroyed();
		} else if(code == -4) {
			changeScene(links[counterSelector], true);
		} else {
			if(code >= 103) {
				int i = 0;
				// Table 2 maps script number code - 103 to the index of its first entry in table
				// 3.
				int j = readTableByte(2, code - 103, i);
				int flags;
				// walk the script entries until one whose condition holds
				do {
					// Each entry packs three fields: bits 0-7 hold the condition for
					// checkCondition, bits 8-15 the command for runCommand, and bits 16 and up the
					// code to process next. For example 0x2A0B05 tests condition 5, runs command
					// 11, then processes code 42.
					flags = readTableByte(3, j, i);
					if(checkCondition(flags & 0xff)) {
						runCommand(flags >> 8 & 0xff);
						// The unsigned shift keeps the next code non-negative. A next code of 0
						// ends the chain, and one of 103 or more starts another script
						// recursively.
						processCode(flags >>> 16);
						return true;
					}
					j++;
				} while(true);
			}

			changeScene(code, false);
		}
		return true;
	}

	/**
	 * Only the low seven bits pick the test, so callers pass values from 0 to 255. Unlisted tests
	 * leave flag true, and tests 6, 7, 16, 22 and 27 are always false before negation. Example:
	 * 0x85 is test 5 negated, which is always false.
	 */
	private static final boolean checkCondition(int i) {
		boolean flag = true;
		switch(i & 0x7f) {
			case 1: // '\001'
				flag = firstRun;
				break;

			case 2: // '\002'
				flag = sfxOn;
				break;

			case 3: // '\003'
				flag = GameState.level != -1000;
				break;

			case 4: // '\004'
				flag = GameState.timedOut;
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
				flag = scoreTableReady;
				break;

			case 9: // '\t'
				// True while the level for altValue is not completed, or while highlights remain
				// and the hint has not been hidden.
				flag = !completedFlags[altValue] || highlightCount > 0 && !hintHidden ? true : false;
				break;

			case 10: // '\n'
				flag = debugEnabled && countLivePieces() > 0;
				break;

			case 11: // '\013'
				flag = debugEnabled && countLivePieces() == 0;
				break;

			case 12: // '\f'
				int j = 0;
				if(hasLeftOption) j++;
				if(hasRightOption) j++;
				int k = j;
				flag = k > 0 && countLivePieces() > 0;
				break;

			case 13: // '\r'
				flag = !flags3[indexR];
				break;

			case 14: // '\016'
				// When canJumpInState holds, a press count of 0 matches the left slot and 1 the
				// right slot, and any other count fails. Otherwise either slot matches as long as
				// it is not disabled.
				if(canJumpInState() ? countPressed() == 0 ? altModeIndex == leftSlot : countPressed() == 1 ? altModeIndex == rightSlot : false : (altModeIndex == leftSlot && !leftDisabled) || (altModeIndex == rightSlot && !rightDisabled))
					flag = true;
				else
					flag = false;
				break;
				
			case 15: // '\017'
				flag = delayTicks == 1;
				break;

			case 16: // '\020'
				flag = false;
				break;

			case 17: // '\021'
				int l;
				if(debugEnabled)
					l = enabledFlags[indexR] ? 0 : 1;
				else
					l = seenFlags[altModeIndex] ? 0 : 1;
				flag = l != 0;
				break;

			case 18: // '\022'
				flag = GameState.statusText == getString(182);
				break;

			case 19: // '\023'
				flag = countLivePieces() == 0;
				break;

			case 20: // '\024'
				flag = countRemaining() == 0;
				break;

			case 21: // '\025'
				flag = scoreTableReady ? resetRequested : false;
				break;

			case 22: // '\026'
				flag = false;
				break;

			case 23: // '\027'
				String s;
				if((s = instance.getAppProperty("Multi-Language-Options")) == null) {
					currentLabel = "en,de,es,fr,it";
				} else {
					// Only entries of the property that are also in the built-in list are kept, in
					// the property's order. Without the property the full built-in list is used.
					int l1 = countItems(s = s.trim());
					StringBuffer stringbuffer = new StringBuffer();
					for(int i1 = 0; i1 < l1; i1++) {
						String s1 = splitField(s, i1, ',');
						if(indexOfItem("en,de,es,fr,it", s1) != -1) {
							if(stringbuffer.length() != 0)
								stringbuffer.append(",");
							stringbuffer.append(s1);
						}
					}

					currentLabel = stringbuffer.toString();
				}
				depth = countItems(currentLabel);
				// highlightRow is cleared first, so unless loadRecord leaves a value in 0..depth-1
				// the locale list is shown and the condition is true.
				highlightRow = -1;
				// A single language is applied directly and no choice is offered.
				if(depth == 1) {
					setLocaleIndex(0);
					flag = false;
				} else {
					loadRecord("la");
					if(highlightRow < 0 || highlightRow >= depth) {
						selectLocale();
						if(highlightRow == -1)
							setLocaleIndex(0);
						flag = true;
					} else {
						setLocaleIndex(highlightRow);
						flag = false;
					}
				}
				break;

			case 24: // '\030'
				flag = hasSelection;
				break;

			case 25: // '\031'
				flag = depth > 1;
				break;

			case 26: // '\032'
				flag = instance.getCounter() != highlightRow;
				break;

			case 27: // '\033'
				flag = false;
				break;

			case 28: // '\034'
				flag = gameLinkEnabled;
				break;
		}
		// codes above 127 negate the condition
		if(i > 127)
			flag = !flag;
		return flag;
	}
    
}
