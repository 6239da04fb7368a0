import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class
 */
public class AppTHQpeve extends MIDlet implements Runnable {

    private static boolean running;

    /** The display for this MIDlet */
    private static Display display;

    private static int frameIndex;

    private static int anchorX;

    private static int anchorY;

    private static final int[] buffer = new int[16];

    private static int counter;

    private static LayoutData[] entries = new LayoutData[11];

    private static boolean loaded;

    private static int[] channelMap = {0, 1, 0};

    private static int pageIndex;

    private static byte[][] tileRows;

    private static byte[][] paletteData;

    private static boolean dirtyFlag2;

    private static boolean cacheValid;

    private static byte[][] glyphValues, glyphWidths;

    private static byte[][] flagRows;

    private static int charIndex;

    private static int offsetY;

    private static byte[] keyBitmap;

    private static int waitEndTime;

    private static int levelA;

    private static int bank;

    private static int chunk;

    private static byte[][] levelRows;

    private static short[] sampleLengths;

    private static byte[] levelFlags;

    private GameTask task;

    private static int depth;

    private static String fileSuffix;

    private static int highlightRow, clipX, clipY;

    private static SceneItem[] layers;

    private static char cursorChar;

    private static int[] levelIndex;

    private static boolean destroyed;

    private static byte[][] particleRows;

    private static int[] counterArray;

    private static int counterSelector;

    private static int[] queueItems;

    private static int[] itemTypes;

    private static int counterDefault;

    private static SceneItem activeItem;

    private static boolean sceneDirty;

    private static int lastStateCode;

    static StringBuffer textBuffer;

    private static boolean firstRun;

    private static int[] frameOffsetX;

    private static int[] frameOffsetY;

    private static byte[] codeBytes;
    private static byte[] byteBuffer;
    private static byte[][] frameData2;
    private static int frameCount;
    private static byte[] frameParamA;
    private static byte[] frameParamB;
    private static byte[] frameParamC;

    static int cycleCounter;

    private static boolean introDone;

    private static byte[] startLevels;

    private static int[] highScores;

    private static int comboCount;

    private static int elapsedTime;

    private static boolean hasTarget;

    private static boolean hasFocus;

    static boolean debugEnabled;

    private static boolean inMenu;

    private static byte[] animStepsA;

    private static byte[] animStepsB;

    private static int barWidth, barHeight;

    private static int cachedTextKey;

    private static char[] digitBuffer;

    private static int cachedTextWidth;

    private static int altValue;

    private static int stateTicks;

    private static int choice;

    private static int resumeFlag;

    private static int moveCount;

    static boolean processing;

    private static int slotA, slotB;
    private static boolean hasLeftOption, hasRightOption;

    private static boolean showDetails;

    private static int leftSlot, rightSlot;
    private static boolean leftDisabled;
    private static boolean rightDisabled;

    private static int maxTotal;

    private static boolean pauseRequested, resetRequested;

    private static byte delayTicks;

    private static boolean skipInit;

    private static byte[] nameTable;

    private static int[] scoreTable;

    private static boolean hintHidden;

    private static boolean[] enabledFlags;

    private static boolean[] seenFlags;

    private static boolean[] completedFlags;

    static byte modeByte;

    private static int progress;

    static int bonusA;

    static int focusIndex;

    private static int indexQ;
    private static int indexR;

    private static int altModeIndex;

    /**
     * Get the code of the first matching key.
     *
     * @param fire Not used.
     * @return 1, 4, 8 or 2 for the first matching key, 0 if none.
     */
    private static int getKeyAction(final boolean fire) {
        // Keys are checked in a fixed order and the first match wins, so if several are held, 1
        // beats 4, 4 beats 8 and 8 beats 2.
        if (isFlagSet(1) || isBitSet(50)) {
            return 1;
        }
        if (isFlagSet(6) || isBitSet(56)) {
            return 4;
        }
        if (isFlagSet(2) || isBitSet(52)) {
            return 8;
        }
        if (isFlagSet(5) || isBitSet(54)) {
            return 2;
        }

        return 0;
    }

    /**
     * Check whether an action is pressed.
     * @return Whether an action is pressed.
     */
    static boolean isActionPressed() {
        return isFlagSet(8) || isBitSet(53);
    }

    private static boolean isKeyMapped(final int keys) {
        // Matches when the key maps to action 8 or when the raw key code is 53.
        return toGameAction(keys) == 8 || keys == 53;
    }

    
    private static void updateFromItem() {
        if (activeItem == null) {
            return;
        }

        final int stateValue = activeItem.getState();
        // -128 means no item. dequeueItem ignores it, so both slots can be released even when they
        // are empty.
        if (lastStateCode != stateValue) {
            // Remove previous queue items
            dequeueItem(queueItems[0]);
            dequeueItem(queueItems[5]);

            if (stateValue != -128) {
                lastStateCode = stateValue;
                enqueueItem(stateValue);
            } else {
                // lastStateCode is set before applyState. That way, the updateFromItem call at the
                // end of refreshQueues sees no change while the state is still -128, and does not
                // recurse.
                lastStateCode = -128;
                applyState();
            }
            
            requestRepaint(true);
        }
    }

    /* Rebuild the queues when a cell's queued state no longer matches its value. */
    static final void applyState() {
        // While the scene is marked dirty, the queues are left as they are.
        if (sceneDirty) {
            return;
        }

        final byte[] rowBytes = particleRows[counterSelector];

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
                    if (isTileOpen(getCellValue(cell) & 0xff)) {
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

    /* Returns the value registered for a cell of the current selection, 0 if none. */
    private static final int getCellValue(final int cell) {
        // The cell goes in the high half and the selection in the low half. For example, cell 3
        // with selection 2 gives 0x30002.
        final int key = cell << 16 | counterSelector;
        int foundIndex = -1;
        // The short count is read as unsigned, so up to 65535 rows are searched.
        for (int i = 0, c = sampleLengths[4] & 0xffff; i < c; i++) {
            if (readTableByte(4, i, 0) == key) {
                foundIndex = i;
                break;
            }
        }

        if (foundIndex == -1) {
            return 0;
        }

        return readTableByte(4, foundIndex, 1);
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
            rowBytes = particleRows[counterSelector];
            for (int i = 0; i < 6; i++) {
                final byte rowByte = rowBytes[i];
                cell = i * 8;
                for (int bit = 0; bit < 8; ++bit, ++cell) {
                    if ((rowByte & 1 << bit) != 0) {
                        final boolean has = (readTableByte(1, cell, 0) == 2);
                        if ((special && has) || (!special && !has)) {
                            if (isTileOpen(getCellValue(cell) & 0xff)) {
                                enqueueItem(cell);
                            }
                        }
                    }
                }
            }

            if (special) {
                // Keep the stored counter within the list size
                int s1;
                // A positive counter is capped at the last list index. A zero or negative counter
                // is left unchanged.
                if ((s1 = counterArray[counterSelector]) > 0) {
                    if (s1 > counterDefault - 1) {
                        counterArray[counterSelector] = counterDefault - 1;
                    }
                }
            }
        }

        // Any state other than -128 is now seen as new, so the next call re-enqueues it.
        lastStateCode = -128; // Force a state update
        updateFromItem();
    }

    /** Add an item in queue. */
    private static void enqueueItem(final int i1) {
        final int c1;
        // Type 2 items are appended to the itemTypes list. Other types hold one slot each, indexed
        // by type, and a new item replaces the old one. The list must have room for another entry.
        if ((c1 = readTableByte(1, i1, 0)) == 2) {
            itemTypes[counterDefault++] = i1;
        } else {
            queueItems[c1] = i1;
        }
    }

    /** Remove an item from queue. */
    private static void dequeueItem(final int i1) {
        if (i1 == -128) {
            return; // Invalid item
        }

        final int c1;
        // Only the first match is removed. The tail shifts left one place, and the stale last
        // element lies past counterDefault, so it is ignored.
        if ((c1 = readTableByte(1, i1, 0)) == 2) {
            // Remove from list
            for (int i = 0; i < counterDefault; ++i) {
                if (itemTypes[i] == i1) {
                    System.arraycopy(itemTypes, i + 1, itemTypes, i,
                            itemTypes.length - (i + 1));
                    counterDefault--;
                    return;
                }
            }
        } else {
            queueItems[c1] = -128;
        }
    }

    /** Whether the item is queued; type 2 items count as queued when absent from the list. */
    private static final boolean isQueued(final int i1) {
        final int c1;
        // For type 2 the result is inverted: an item counts as queued when it is absent from the
        // list.
        if ((c1 = readTableByte(1, i1, 0)) == 2) {
            boolean found = false;
            for (int i = 0; i < counterDefault; ++i) {
                if (itemTypes[i] == i1) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return true;
            }
        } else if (queueItems[c1] == i1) {
            return true;
        }

        return false;
    }

    /** Clear item queues. */
    private static final void clearQueues() {
        // The list is emptied by length alone. Slots are reset to -128, the empty marker tested in
        // dequeueItem.
        counterDefault = 0;
        for (int i = 0; i < queueItems.length; ++i) {
            queueItems[i] = -128;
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

    /** Queue the first command and add an event if the first entry has type 1. */
    private static void updateFirstEntry() {
        queueCommand(10);
        boolean eventValidated = true;
        final LayoutData entry;
        // The event is added only when the first entry exists and has type 1.
        if (entries[0] != null && (entry = entries[0]).type == 1) {
            eventValidated = false;
        }
        
        if (!eventValidated) {
            addEvent(2, 0, 100, 1000);
        }
    }

    /**
     * Reset the stored tables and flags.
     */
    private static void resetBase() {
        pauseRequested = false;
        resetRequested = false;
        for (int i = 0; i < 10; i++) {
            nameTable[i] = 1;
        }
        for (int i = 0; i < 10; i++) {
            scoreTable[i] = highScores[i];
        }
        hintHidden = false;
        for (int i = 0; i < 4; i++) {
            enabledFlags[i] = false;
        }
        for (int i = 0; i < 5; i++) {
            seenFlags[i] = false;
        }
                
        for (int i = 0; i < 4; i++) {
            completedFlags[i] = false;
        }
        
        for (int i = 0; i < 5; i++) {
            if (i == 3) {
                // The byte cast wraps. For example, startLevels[1] of 10 gives 8.
                animStepsA[i] = (byte) (startLevels[1] - 2);
            } else {
                animStepsA[i] = 0;
            }
        }
        for (int i = 0; i < 5; i++) {
            animStepsB[i] = 0;
        }
        altValue = 0;
        stateTicks = 0;
    }

    /**
     * Reset everything for a new game.
     */
    private static void resetFlags() {
        introDone = false;
        resetCounters();
        modeByte = 0;
    }

    /**
     * Reset progress and delay.
     */
    private static void resetCounters() {
        progress = 0;
        delayTicks = 5;
    }

    /**
     * Initialize frame table. The parameters are not used.
     */
    private static void initFrames(int width, int height, final int width1, final int height1) {
        frameCount = 0;
            // These are two frames with data arrays, then a third with code 39 and no array.
            addFrame(4, 14, animStepsA, 1);
            addFrame(6, 16, (byte[])animStepsB, 0);
            codeBytes[frameCount] = 39;
            byteBuffer[frameCount] = 0;
            addFrameOffset(6, 14);
    }

private static void addFrame(int col, int row, byte[] depth, int level) {
        // The index is captured first because addFrameOffset advances frameCount.
        final int c = frameCount;
        byteBuffer[c] = -127;
        frameData2[c] = depth;
        addFrameOffset(col, row);
        // Without an array, the parameter bytes keep whatever this index held before.
        if (depth != null) {
            frameParamB[c] = -1;
            frameParamA[c] = (byte)level;
            frameParamC[c] = (byte)level;
        }
}

    /* Convert cell coordinates to an X/Y offset. */
    private static void addFrameOffset(final int x1, final int y1) {
        final int w = 12, h = 6;
// Cells are projected at 12 by 6 pixels per step: x = 12*(col+row), y = 6*(row-col). For example,
// (4,14) gives x 216, y 60, and (6,14) gives x 240, y 48.
final int x = w * x1 + w * y1;
final int z1 = y1 - x1;
final int y = h * z1;
        frameOffsetX[frameCount] = x;
        frameOffsetY[frameCount] = y;
        frameCount++;
    }

    /**
     * Insert a score in high scores.
     *
     * @param score1 Score to insert.
     */
    private static void insertScore(final int score1) {
        int vValues[] = null;
        byte vNames[] = null;
        // The tables are used only when hasTarget is set.
        if (hasTarget) {
            vValues = scoreTable;
            vNames = nameTable;
        }

        int s = 10;
        // This walks up from the last place, shifting each score not above the new one down a
        // place; the old last entry falls off. The new score goes where the place above is
        // strictly greater, so it ranks above equal scores. Inserting 40 into 50,40,30 gives
        // 50,40,40,30. A score below the last place changes nothing. The tables must already be in
        // descending order.
        while (--s >= 0) {
            final int score = vValues[s];
            if (score1 >= score) { // Insert score & player name
                if (s < 9) {
                    vValues[s + 1] = score;
                    vNames[s + 1] = vNames[s];
                }
                if (s == 0 || vValues[s - 1] > score1) {
                    vValues[s] = score1;
                    vNames[s] = 0;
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
    static final int getTotalScore() {
        return elapsedTime;
    }

    /**
     * Reset playing info for a level.
     */
    private static void resetRound() {
        // -1000 is the level value for a round that has not started.
        GameState.level = -1000;
        elapsedTime = 0;
        comboCount = 0;
        // The debug flag takes precedence over the menu flag.
        if (debugEnabled) {
            enabledFlags[indexR] = true;
        } else if (inMenu) {
            seenFlags[altModeIndex] = true;
        }
    }

    /* Flag player has finished this level. */
    private static void markFinished() {
        hasFocus = true;
        indexQ = 0;
    }

    /**
     * Get number of free slots.
     *
     * @return The number of free slots. [0,2]
     */
    private static int countLivePieces() {
        int v = 2;
        // A slot is not free when it is unset (-1) or its option is already taken.
        if (slotA == -1 || hasLeftOption) {
            v--;
        }
        if (slotB == -1 || hasRightOption) {
            v--;
        }
        return v;
    }

    /**
     * Get number of slots still in use.
     *
     * @return The number of slots still in use. [0,2]
     */
    private static int countRemaining() {
        int v = 2;
        if (leftSlot == -1 || leftDisabled) {
            v--;
        }
        if (rightSlot == -1 || rightDisabled) {
            v--;
        }

        return v;
    }

    /**
     * Get number of disabled sides.
     *
     * @return The number of disabled sides. [0,2]
     */
    private static int countPressed() {
        int v = 0;
        if (leftDisabled) {
            v++;
        }
        if (rightDisabled) {
            v++;
        }
        return v;
    }

    /** Update the slot options for the current index. */
    static final void updateSelection() {
        // A new move is counted only when the current index matches neither slot.
        if (slotA != indexR && slotB != indexR) {
            moveCount++; // New move
            processing = true;
        }

        showDetails = false;

        if (countLivePieces() == 1) { // Only 1 free slot
            final boolean setA = hasLeftOption == false && slotA == indexR, setB = hasRightOption == false && slotB == indexR;

            if (setA) {
                hasLeftOption = true;
                showDetails = true;
            }
            if (setB) {
                hasRightOption = true;
                showDetails = true;
            }

            // With one free slot left, claiming it marks both options, so no free slot remains.
            if (showDetails) { // When one is set, both are set
                hasLeftOption = hasRightOption = true;
            }
        } else {
            final boolean setA = hasLeftOption == false && slotA == indexR, setB = hasRightOption == false && slotB == indexR;

            if (setA) {
                hasLeftOption = true;
                showDetails = true;
            }
            if (setB) {
                hasRightOption = true;
                showDetails = true;
            }
        }
    }

    /* Disable a side whose slot matches the current index. */
    static final void updateHeld() {
        // Once disabled, a side stays disabled here. Only resetting elsewhere clears it.
        leftDisabled = leftDisabled ? true : leftSlot == altModeIndex;
        rightDisabled = rightDisabled ? true : rightSlot == altModeIndex;
    }

    /**
     * Check whether a move is allowed in the current state.
     *
     * @return Whether a move is allowed.
     */
    private static boolean canMoveInState() {
        switch (altValue) {
            case 0:
                return choice == 6;
            case 1:
                return choice == 0 || choice == 1;
            case 2:
                return choice == 0 || choice == 1;
            case 3:
                // State 3, and any unknown state, never allows a move.
                break;
        }

        return false;
    }

    /**
     * Check whether a jump is allowed in the current state.
     *
     * @return Whether a jump is allowed.
     */
    private static boolean canJumpInState() {
        switch (altValue) {
            case 0:
                return choice == 7;
            case 1:
                return choice == 4;
            case 3:
                return choice == 6;
        }

        return false;
    }

    /**
     * Return current state code.
     *
     * @param attack Not used.
     * @return The state code, -1 if unknown state.
     */
    private static int getStateCode(final int attack) {
        switch (altValue) {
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
     * Whether a slot is allowed to be filled in the current state.
     *
     * @param slot Slot to check
     * @return Whether a fill is allowed
     */
    private static boolean isAllowedTarget(final int slot) {
        if (canJumpInState()) {
            // While a jump is allowed, the first disabled side frees only the right slot, and the
            // second frees only the left. With both disabled, the general rule below applies.
            if (countPressed() == 0) {
                return slot != leftSlot; // All but left
            } else if (countPressed() == 1) {
                return slot != rightSlot; // All but right
            }
        }

        return (slot != leftSlot && slot != rightSlot // No slot taken
                || (slot == leftSlot && leftDisabled) // Left but disabled
                || (slot == rightSlot && rightDisabled)); // Right but disabled
    }

    /**
     * Get progress in this round for the progress indicator.
     *
     * @return Progress in percent.
     */
    private static int getProgressPercent() {
        // Multiplying before dividing keeps the precision. Starting bars of 30 and 30 with
        // maxTotal 120 give 50. maxTotal must be nonzero.
        return (barWidth + barHeight)
                * 100 / maxTotal;
    }

    /**
     * Reset status for a new round.
     */
    private static final void initRound() {
        if (skipInit) {
            return;
        }

        // The random state is used only after the first run, and only when resumeFlag is negative.
        if (firstRun) {
            altValue = 0;
        } else if (resumeFlag >= 0) {
            altValue = 0;
        } else {
            altValue = randomMod(4);
        }
        stateTicks = 0;

        barWidth = 30;
        barHeight = 30;

        for (int i = 4; i >= 0; --i) {
            final int h = randomMod(startLevels[i]);
            animStepsB[i] = (byte) h;
        }
    }

    /**
     * Refresh text width if one of its components has changed.
     *
     * @param total Value added to the bar sizes.
     */
    private static void refreshTextWidth(final int total) {
        // Each term is truncated on its own. Total 25 with bars of 30 and 30 gives 2+3+3 = 8. The
        // digits are reformatted only when this key changes.
        final int key = total / 10 + (barHeight / 10
                + barWidth / 10);

        if (key != cachedTextKey) {
            cachedTextWidth = formatInt(digitBuffer, key);
            cachedTextKey = key;
        }
    }
}
