import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpeve 
extends MIDlet 
implements Runnable {
    private static boolean running;
    protected static GameCanvas canvas;
    private static AppTHQpeve instance;
    private static int frameIndex;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] levelData = new int[72];
    private static final int[] buffer = new int[16];
    private static LayoutData[] entries = new LayoutData[11];
    private static CacheSlot[] activeCells = new CacheSlot[1];
    private static boolean loaded;
    private static int[] channelMap = { 0, 1, 0 };
    private static int[] depthWeights = { 0, 1, 0 };
    private static boolean[] flags2 = new boolean[3];
    private static int pageIndex;
    private static int[] sineTable = new int[129];
    private static int[] stats;
    private static int audioOffset;
    private static byte[][] tileRows;
    private static byte[] paletteBytes;
    private static short[][] glyphRanges;
    private static long elapsedTime2;
    private static byte[] bgData;
    private static byte[][] animRows;
    private GameTask gameTask;
    private static int depth;
    private static String fileSuffix;
    private static int clipWidth;
    private static int maxLineWidth;
    private static int lastKey;
    private static int hudLeft;
    private static int hudRight;
    private static int counterA;
    private static Image[] icons;
    static int animPhase;
    private static int[] counterArray;
    private static int counterSelector;
    private static int[] queueItems;
    private static int[] itemTypes;
    private static int counterDefault;
    private static int gridWidth;
    private static int gridHeight;
    private static int originX;
    private static int originY;
    static StringBuffer textBuffer;
    private static boolean musicOn;
    private static int[] frameOffsetX;
    private static int[] frameOffsetY;
    private static byte[] byteBuffer;
    private static boolean dirtyFlag;
    static boolean debugEnabled;
    private static int barHeight;
    private static int barWidth;
    private static char[] numberChars;
    private static int cachedTextWidth;
    private static int altValue;
    private static int highlightCount;
    private static boolean hasLeftOption;
    private static boolean hasRightOption;
    private static boolean[] flagArray;
    private static int optionIdA;
    private static int optionIdB;
    private static int optionIdC;
    private static boolean allowConfirm;
    private static int leftSlot;
    private static int rightSlot;
    private static boolean leftDisabled;
    private static boolean rightDisabled;
    private static int maxVisibleRows;
    private static int pendingPulseX;
    private static int idleFrames;
    private static int pulseTimer;
    private static int lastAnimValue;
    private static byte delayTicks;
    private static int offsetX;
    private static int offsetY;
    static int avatarOffset;
    static int arrowDir;
    private static int indexQ;
    private static int indexR;
    private static int altModeIndex;
    private static int scrollTarget;
    private static int dragVelocity;
    private static int scrollDelta;
    private static boolean showTitle;
    private static boolean listDone;
    private static String titleText;
    private static String gameLinkUrl;
    private static boolean gameLinkEnabled;
    
    /**
     * Draws the option carousel: the selected row sits at x 63, later rows step right by 22 and
     * earlier rows step left, all clipped to a 66 x 16 strip.
     */
    private static void drawOptionList(final int n, final boolean b) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        final int visibleRows = getVisibleRows();
        final int selectedIndex;
        // Wrapping below uses visibleRows as the row count, so the selected index must stay within
        // 0 to visibleRows - 1.
        final int n2 = selectedIndex = getSelectedIndex();
        drawButton(23, 106, 82, 21, true);
        // The caption box grows upward as the text gets taller, because its bottom edge stays
        // fixed.
        if (showTitle) {
            final String label = debugEnabled ? getString(153 + getSelectedIndex()) : getString(167 + getSelectedIndex());
            // The box is never shorter than 24. With max 24 it sits at y 75 with height 31, and
            // with max 40 it moves up to y 59 with height 47.
            final int max = max(24, measureLines(74, 48, label, 0, 1) + getFontHeight(1) / 2);
            final int n3 = max + 7;
            final int n4 = 24 - max;
            drawBevelBox(23, n4 + 75, 82, n3, false);
            setClipRect(27, n4 + 79, 74, max);
            drawWrappedText(screenGraphics, 0, 0, screenWidth, screenHeight, label, 0, 1, 3);
            // Balances the setClipRect call above so that later drawing is not clipped to the
            // caption.
            popState();
        }
        drawButton(51, 100, 24, 27, true);
        // The left arrow shows only when there is an earlier row, and the right arrow only when
        // there is a later row.
        if (n2 > 0) {
            drawSpriteFrame(screenGraphics, 7, 26, 116, 0);
        }
        if (n2 < visibleRows - 1) {
            drawSpriteFrame(screenGraphics, 7, 101, 116, 1);
        }
        drawSpriteFrame(screenGraphics, 7, 63, 104, 3);
        final int n5 = 0;
        final int n6 = n;
        final int n7 = visibleRows;
        final int n8 = n2;
        final Graphics screenGraphics2 = screenGraphics;
        saveClip(screenGraphics2);
        clipGraphics(screenGraphics2, 31, 108 - n5, 66, 16);
        final int n9 = 116 - n5;
        // Forward pass from the selection. With 5 rows and selection 2, it draws row 2 at x 63 and
        // row 3 at x 85, then stops because row 4 would start at x 107, past 97.
        for (int i = 0; i < n7 - n8; ++i) {
            // Here n8 + i is always below n7, so the modulo never wraps.
            final int n10 = (n8 + i) % n7;
            final int n11;
            if ((n11 = 63 + i * 22) > 97) {
                break;
            }
            drawSprite(screenGraphics2, 5, n11, n9);
            drawSpriteFrame(screenGraphics2, n6, n11, n9, n10);
            // The marker sprite comes from a different source per mode: isAllowedTarget in normal
            // mode, flagArray in debug mode.
            if (!debugEnabled && isAllowedTarget(n10)) {
                drawSprite(screenGraphics2, 45, n11, n9);
            }
            else if (debugEnabled && AppTHQpeve.flagArray[n10]) {
                drawSprite(screenGraphics2, 45, n11, n9);
            }
        }
        // Backward pass. It draws from the row before the selection down to row 0 and stops once x
        // would go below -18.
        for (int j = 1; n8 - j >= 0; ++j) {
            // Adding n7 * 100 keeps the dividend non-negative. Because the loop keeps n8 - j at 0
            // or more, the result equals n8 - j.
            final int n12 = (n7 * 100 + n8 - j) % n7;
            final int n13;
            if ((n13 = 63 - j * 22) < -18) {
                break;
            }
            drawSprite(screenGraphics2, 5, n13, n9);
            drawSpriteFrame(screenGraphics2, n6, n13, n9, n12);
            if (!debugEnabled && isAllowedTarget(n12)) {
                drawSprite(screenGraphics2, 45, n13, n9);
            }
            else if (debugEnabled && AppTHQpeve.flagArray[n12]) {
                drawSprite(screenGraphics2, 45, n13, n9);
            }
        }
        restoreClip(screenGraphics2);
    }
    
    /**
     * Applies the pending scroll step to the selection, clamps it to 0 to visibleRows - 1, and
     * then clears both the step and the drag velocity so the same step is not applied twice.
     */
    private static void commitScrollOffset() {
        final int visibleRows = getVisibleRows();
        // scrollTarget keeps the index from before the move. For example, with 5 rows, index 3 and
        // a delta of +4, scrollTarget becomes 3 and the new index becomes 4.
        int n = (scrollTarget = getSelectedIndex()) + AppTHQpeve.scrollDelta;
        if (AppTHQpeve.scrollDelta > 0) {
            if (n > visibleRows - 1) {
                n = visibleRows - 1;
            }
        }
        else if (AppTHQpeve.scrollDelta < 0 && n < 0) {
            n = 0;
        }
        // Each mode keeps its own selection, so switching modes does not lose the other mode's
        // position.
        if (debugEnabled) {
            AppTHQpeve.indexR = n;
        }
        else {
            altModeIndex = n;
        }
        AppTHQpeve.scrollDelta = 0;
        AppTHQpeve.dragVelocity = 0;
    }
    
    private static int getSelectedIndex() {
        int indexR;
        if (debugEnabled) {
            indexR = AppTHQpeve.indexR;
        }
        else {
            indexR = altModeIndex;
        }
        return indexR;
    }
    
    /**
     * Debug mode lists 4 rows and normal mode lists 5. Both the carousel wrap and the scroll clamp
     * depend on this count.
     */
    private static int getVisibleRows() {
        int n;
        if (debugEnabled) {
            n = 4;
        }
        else {
            n = 5;
        }
        return n;
    }
    
    private static String getItemText(final int n) {
        String s = null;
        switch (counterSelector) {
            case 13: {
                s = getString(n + 135);
                break;
            }
            case 76: {
                s = getString(n + 139);
                break;
            }
            // Builds every locale name on each call and then picks one, so n must be below depth.
            case 73: {
                final int n2 = n;
                final String[] array = new String[depth];
                for (int n4 = 0; n4 < depth; ++n4) {
                    array[n4] = localeName(n4);
                }
                s = array[n2];
                break;
            }
            default: {
                // n must be a valid index into itemTypes.
                s = lookupString(itemTypes[n]);
                break;
            }
        }
        String string = s;
        // s must be non-null at this point. Text matching string 64 is replaced by titleText,
        // which is set only by readGameLinkProperties when a GameLinkName property is present.
        if (s.equals(getString(64))) {
            string = titleText;
        }
        setText(string);
        // Fills the first argument slot with string 186 or 187, depending on channelMap[1].
        replaceArg(AppTHQpeve.textBuffer, 0, getString((channelMap[1] != 0) ? 186 : 187));
        return AppTHQpeve.textBuffer.toString();
    }
    
    private static void drawBackdrop() {
        final Graphics screenGraphics;
        setColorArgb(screenGraphics = AppTHQpeve.screenGraphics, 10730519);
        fillRectangle(screenGraphics, 0, 0, 128, 128);
    }
    
    private static void drawFrameBorder(final Graphics graphics) {
        setColorArgb(graphics, 10730519);
        fillRectangle(graphics, 0, 0, 128, 128);
        setColorArgb(graphics, 9216532);
        fillRectangle(graphics, 0, 0, 128, 42);
        setColorArgb(graphics, 10335014);
        fillRectangle(graphics, 0, 25, 128, 2);
        fillRectangle(graphics, 0, 29, 128, 7);
        fillRectangle(graphics, 0, 37, 128, 2);
    }
    
    /**
     * Draws n3 wobbling sprites in columns of four. When n4 is above zero and pulseTimer has
     * passed 255, it also plays a one-off pulse.
     */
    private static void drawScrollingRows(final boolean b, final int n, final int n2, final int n3, final int n4) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        // The sine phase is frozen at 0 while the game is active, so the rows stop wobbling.
        int n5 = isGameActive() ? 0 : (AppTHQpeve.animPhase * 100);
        for (int i = 0; i < n3; ++i) {
            // Later sprites wobble more: the amplitude is 2 + i / 2.
            final int n6 = sinScaled(n5 / 2 + (i << 7) + (n << 1), 2 + i / 2);
            final int n7 = i / 4;
            final int n8 = i % 4;
            // Even columns are raised 4 and odd columns 6. For example, i = 5 is column 1, row 1,
            // which gives x + 4 and y - 10.
            drawSprite(screenGraphics, 46, n + n6 + (n7 << 3) / 2, n2 - (n8 * 6 << 1) / 3 - ((n7 % 2 == 0) ? 4 : 6));
        }
        if (n4 > 0 && AppTHQpeve.pulseTimer > 255) {
            final int n9;
            // The pulse animates only while pulseTimer is between 257 and 605. At exactly 256, or
            // at 606 and above, it ends at once.
            if ((n9 = AppTHQpeve.pulseTimer - 256) > 0 && n9 < 350) {
                drawSpriteFrame(screenGraphics, 76, n, n2, n5 / 50);
                return;
            }
            // Ending the pulse resets the timer and uses up one pending pulse on that side.
            // drawScrollBars then draws one more sprite there.
            AppTHQpeve.pulseTimer = 0;
            if (b) {
                --AppTHQpeve.pendingPulseX;
            }
            else {
                --AppTHQpeve.idleFrames;
            }
        }
    }
    
    /**
     * A null title shows the logo instead of a bar. The n argument is not read.
     */
    private static void drawTitleBar(final String s, final int n) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        if (s == null) {
            drawSprite(screenGraphics, 0, 64, 17);
            if (AppTHQpeve.musicOn) {
                final String string = getString(78);
                int n2 = 0;
                int n3 = 24;
                final int n4;
                // Text taller than 19 lines of pixels no longer fits under y 24, so it is moved up
                // to 45 minus its height. A height of 30 gives y 15.
                if ((n4 = 43 - measureLines(128, 26, string, 0, 0)) < 24) {
                    n2 = 1;
                    n3 = n4 + 2;
                }
                drawWrappedText(screenGraphics, 0, n3, 128, 26, string, n2, n2, 17);
            }
            return;
        }
        drawButton(0, 0, 128, 13, false);
        drawWrappedText(screenGraphics, 0, 0, 128, 13, s, 0, 0, 3);
    }
    
    private static void drawOptionPanel(final int n, final int n2, final boolean b, final boolean b2) {
        // The panel is anchored above grid cell 0's on-screen position.
        int n3 = AppTHQpeve.frameOffsetY[0] + AppTHQpeve.originY + AppTHQpeve.offsetY - AppTHQpeve.gridHeight / 2 - 37 - 27 - 12;
        n3 -= 8;
        drawSelectionBox(packState(1, n3, 128, 27), n2, b, false);
        if (!b2) {
            final Graphics screenGraphics = AppTHQpeve.screenGraphics;
            pushState(packState(1, n3 - 14 + 14, 128, 27), 0, 0);
            final boolean b3 = AppTHQpeve.counterSelector == 40;
            // This is the number of icons. In debug mode with selector 40, it is the smaller of
            // the options offered and the slots filled. In other debug modes it is the count of
            // option ids that are not -1. In normal mode it is 1 for selector 50 and
            // countRemaining() otherwise.
            int n6 = 0;
            if (debugEnabled) {
                if (AppTHQpeve.counterSelector == 40) {
                    if (AppTHQpeve.hasLeftOption) {
                        ++n6;
                    }
                    if (AppTHQpeve.hasRightOption) {
                        ++n6;
                    }
                    int n7 = 0;
                    if (AppTHQpeve.leftSlot != -1) {
                        ++n7;
                    }
                    if (AppTHQpeve.rightSlot != -1) {
                        ++n7;
                    }
                    n6 = min(n7, n6);
                }
                else {
                    if (AppTHQpeve.optionIdA != -1) {
                        ++n6;
                    }
                    if (AppTHQpeve.optionIdB != -1) {
                        ++n6;
                    }
                    if (AppTHQpeve.optionIdC != -1) {
                        ++n6;
                    }
                }
            }
            else {
                if (AppTHQpeve.counterSelector == 50) {
                    n6 = 1;
                }
                else {
                    n6 = countRemaining();
                }
            }
            final int width = getSpriteWidth(n);
            final int n11 = getTextWidth(0, "?") + 2;
            // When set, every icon gets "+" and one extra "?" follows the row.
            final int n12 = (b3 && countLivePieces() > 0) ? 1 : 0;
            // the trailing "?" only takes room when it is shown
            final int n13 = screenWidth / 2 - n6 * (width + n11) / 2 - ((n12 != 0) ? n11 : 0) / 2;
            // Icons appear one at a time, one every 400 units of getTimeLeft(). listDone skips
            // this delay once the whole row has been shown.
            final int n14 = getTimeLeft();
            for (int i = 0; i < n6; ++i) {
                if (AppTHQpeve.listDone || n14 >= (i + 1) * 400) {
                    if (i == n6 - 1) {
                        AppTHQpeve.listDone = true;
                    }
                    String s;
                    if (i == n6 - 1 && n12 == 0) {
                        if (debugEnabled && !b3 && AppTHQpeve.allowConfirm) {
                            s = "?";
                        }
                        else {
                            s = "!";
                        }
                    }
                    else {
                        s = "+";
                    }
                    int n15;
                    if (debugEnabled && !b3 && AppTHQpeve.highlightCount > i) {
                        n15 = 42;
                    }
                    else {
                        n15 = n;
                    }
                    int n18 = 0;
                    resolved: {
                        noSlot: {
                            if (debugEnabled && AppTHQpeve.counterSelector != 40) {
                                switch (i) {
                                    case 2: {
                                        n18 = AppTHQpeve.optionIdC;
                                        break resolved;
                                    }
                                    case 1: {
                                        n18 = AppTHQpeve.optionIdB;
                                        break resolved;
                                    }
                                    case 0: {
                                        n18 = AppTHQpeve.optionIdA;
                                        break resolved;
                                    }
                                }
                                break noSlot;
                            }
                            if (AppTHQpeve.counterSelector == 50) {
                                n18 = AppTHQpeve.altValue;
                                break resolved;
                            }
                            switch (i) {
                                case 0: {
                                    if (!AppTHQpeve.leftDisabled) {
                                        n18 = AppTHQpeve.leftSlot;
                                        break resolved;
                                    }
                                    // a disabled left slot falls through to the right one
                                }
                                case 1: {
                                    if (!AppTHQpeve.rightDisabled) {
                                        n18 = AppTHQpeve.rightSlot;
                                        break resolved;
                                    }
                                    break;
                                }
                            }
                        }
                        // -1 is the frame used when no slot applies.
                        n18 = -1;
                    }
                    // Icon i is centered at n13 + i * (width + n11) + width / 2. With width 16,
                    // n11 8, three icons and a 128-wide area, n13 is 28 and the centers are 36, 60
                    // and 84.
                    drawSpriteFrame(screenGraphics, n15, n13 + i * (width + n11) + width / 2, screenHeight / 2, n18);
                    drawString(0, s, n13 + i * (width + n11) + width + n11 * 11 / 20, screenHeight / 2, 3);
                }
                else {
                    break;
                }
            }
            // The trailing "?" waits until the time passes n6 * 400, which is one step after the
            // last icon could appear.
            if (n12 != 0 && n14 > n6 * 400) {
                drawString(0, "?", n13 + n6 * (width + n11) + (n11 << 2) / 5, screenHeight / 2, 3);
            }
            popState();
        }
    }
    
    /**
     * Draws four nested borders inside the packed rectangle. The pointer sprite is drawn only when
     * n2 is within that rectangle's horizontal span, inclusive, and it uses frame 1 when b is set.
     */
    private static void drawSelectionBox(final long n, final int n2, final boolean b, final boolean b2) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        pushState(n, 0, 0);
        setColorArgb(screenGraphics, 6255753);
        drawThickBorder(screenGraphics, 0, 0, screenWidth, screenHeight, 2);
        setColorArgb(screenGraphics, 9155031);
        drawThickBorder(screenGraphics, 0, 0, screenWidth - 2, screenHeight * 3 / 4, 2);
        setColorArgb(screenGraphics, 2964287);
        drawThickBorder(screenGraphics, 3, 10, screenWidth - 3, screenHeight - 10, 2);
        setColorArgb(screenGraphics, 16777215);
        drawThickBorder(screenGraphics, 2, 2, screenWidth - 4, screenHeight - 4, 2);
        popState();
        if (unpackType(n) <= n2 && n2 <= unpackType(n) + unpackY(n)) {
            drawSpriteFrame(screenGraphics, 43, n2, unpackIndex(n) + ((int)n & 0xFFFF) - 2, b ? 1 : 0);
        }
    }
    
    private static void drawStatusBar() {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        drawBevelBox(1, 0, 42, 14, false);
        drawSpriteFrame(screenGraphics, 50, 8, 7, 0);
        final boolean b;
        // The stage is shifted down by maxVisibleRows only while it is drawn, then shifted back.
        // These two calls must stay paired.
        if ((b = (AppTHQpeve.maxVisibleRows != 0))) {
            GameState.setDisplayedStage(GameState.stage - AppTHQpeve.maxVisibleRows);
        }
        // At least one digit is drawn, so a zero value still shows.
        final int max = max(1, GameState.displayValue);
        drawText(0, screenGraphics, GameState.counterDigits, 3 - max, max, 41, 0, 24);
        if (b) {
            GameState.setDisplayedStage(GameState.stage + AppTHQpeve.maxVisibleRows);
        }
        drawButton(43, 0, 42, 14, false);
        // -1000 is the level that shows a k/5 counter instead of the timer.
        if (GameState.level != -1000) {
            drawString(0, GameState.getTimerPrefix(), 64, 0, 24);
            drawText(0, screenGraphics, GameState.timerDigits, 0, 2, 65, 0, 20);
        }
        else {
            drawSprite(screenGraphics, 49, 50, 7);
            // The number shown is 6 - delayTicks, so delayTicks 1 shows "5/5" and delayTicks 5
            // shows "1/5".
            final StringBuffer sb;
            (sb = new StringBuffer()).append(5 - AppTHQpeve.delayTicks + 1);
            sb.append("/5");
            drawString(0, sb.toString(), 83, 0, 24);
        }
        drawBevelBox(85, 0, 42, 14, false);
        final int statusValue = GameState.isStatusOk() ? 0 : AppTHQpeve.maxVisibleRows;
        final boolean b2;
        if ((b2 = (statusValue != 0))) {
            drawSpriteFrame(screenGraphics, 76, 91, 7, isGameActive() ? 1 : AppTHQpeve.animPhase);
            // Offsets the cached number for drawing. The matching call below with -statusValue
            // undoes it.
            refreshTextWidth(statusValue);
        }
        else {
            drawSpriteFrame(screenGraphics, 76, 91, 7, 1);
        }
        final int max2 = max(1, AppTHQpeve.cachedTextWidth);
        drawText(0, screenGraphics, AppTHQpeve.numberChars, 3 - max2, max2, 125, 0, 24);
        if (b2) {
            refreshTextWidth(-statusValue);
        }
    }
    
    /**
     * Style 2 is used only when n is 2. The box is at least 31 high plus 4.
     */
    private static void drawDialogText(final int n, final String s) {
        final int n2 = (n == 2) ? 2 : 1;
        final int max = max(31, measureLines(118, 62, s, 0, n2) + getFontHeight(1) / 2);
        final int n3 = max + 4;
        // Boxes up to 69 high start at y 46, and taller boxes move up but never above 0. For
        // example, max 70 gives a box height of 74 at y 41.
        setClipRect(0, max(0, min(0, 69 - n3) + 46), 128, n3);
        drawFrame(0, 0, screenWidth, n3);
        setClipRect(5, 2, 118, max);
        drawWrappedText(screenGraphics, 0, 0, screenWidth, screenHeight, s, 0, n2, 3);
        popState();
        popState();
    }
    
    /**
     * Soft keys are hidden while the game is active.
     */
    private static void drawSoftKeys() {
        if (isGameActive()) {
            return;
        }
        // rectangles are packed into a long; the low 16 bits hold the height
        pushState(493929627661L, 0, 0);
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        final int itemIndex = AppTHQpeve.counterArray[AppTHQpeve.counterSelector];
        // -128 marks an empty item. Indexes at or beyond counterDefault count as empty.
        final int itemType = (AppTHQpeve.counterDefault <= itemIndex) ? -128 : AppTHQpeve.itemTypes[itemIndex];
        // Only item type 32 sets the top nibble to 0x1. That forces string 41 as the left label.
        final int flags = (itemType == 32) ? (0x10000000 | AppTHQpeve.channelMap[1]) : 0;
        String s;
        if ((flags & 0xF0000000) != 536870912 && (flags & 0xF0000000) != 268435456) {
            int n;
            // Empty queue slots hold -128. The left label falls back from slot 0 to slot 5, and
            // the right label from slot 1 to slot 3.
            if ((n = AppTHQpeve.queueItems[0]) == -128) {
                n = AppTHQpeve.queueItems[5];
            }
            s = (n == -128) ? null : lookupString(n);
        }
        else {
            s = getString(41);
        }
        final String s2 = s;
        int n2;
        if ((n2 = AppTHQpeve.queueItems[1]) == -128) {
            n2 = AppTHQpeve.queueItems[3];
        }
        final String s3 = (n2 == -128) ? null : lookupString(n2);
        if (s2 != null) {
            pushState(281968902144012L, 0, 0);
            // Labels are drawn as text only when dirtyFlag is set or the selector is 53. Otherwise
            // sprite 6 arrows are drawn.
            if (!AppTHQpeve.dirtyFlag && AppTHQpeve.counterSelector != 53) {
                drawSpriteFrame(screenGraphics, 6, 0, 0, 0);
            }
            else {
                drawString(0, s2, 0, screenHeight / 2, 6);
            }
            popState();
        }
        if (s3 != null) {
            pushState(18296367411494924L, 0, 0);
            if (!AppTHQpeve.dirtyFlag && AppTHQpeve.counterSelector != 53) {
                drawSpriteFrame(screenGraphics, 6, screenWidth - 11, 0, 1);
            }
            else {
                drawString(0, s3, screenWidth, screenHeight / 2, 10);
            }
            popState();
        }
        popState();
    }
    
    private static void drawMessageBox(final String s) {
        pushState(4503814382092300L, 0, 0);
        final String s2 = s;
        if (s2 != null) {
            drawString(0, s2, screenWidth >> 1, screenHeight >> 1, 3);
        }
        popState();
        int n5 = AppTHQpeve.stats[1];
        int n6;
        // A zero total, or progress above the total, draws the bar full, which also avoids
        // dividing by zero.
        if ((n6 = AppTHQpeve.stats[0]) == 0 || n5 > n6) {
            n5 = 1;
            n6 = 1;
        }
        // Multiplying before dividing keeps precision. One of two gives 9 + 32 = 41, and full
        // gives 9 + 65 = 74, which still fits inside the 81-wide box starting at x 27.
        final int n7 = 9 + n5 * 75 * 7 / 8 / n6;
        drawBevelBox(24, 64, 81, 10, false);
        final Graphics screenGraphics;
        (screenGraphics = AppTHQpeve.screenGraphics).setColor(4471328);
        fillRectangle(screenGraphics, 27, 67, n7, 4);
    }
    
    private static void showMessage(final String s, final int n) {
        drawTopBanner(n, true);
        drawTitleBar(s, 0);
        drawSoftKeys();
    }
    
    private static void showAlert(final String s, final int n, final int n2, final boolean b, final boolean b2) {
        final int counterSelector = AppTHQpeve.counterSelector;
        // Selectors 32 and 33 always redraw everything together.
        if (counterSelector != 32 && counterSelector != 33) {
            if (isReady()) {
                drawTopBanner(n, b2);
                if (n == 6) {
                    drawTitleBar(s, 0);
                }
                if (n != 6) {
                    drawTitleBar(s, 0);
                }
                drawSoftKeys();
                drawListItems(1, b);
                return;
            }
            // When the screen is not ready, only the list area is redrawn, and the clip is then
            // reset to the full 128 x 128 screen.
            if (AppTHQpeve.indexQ != 0) {
                clipGraphics(AppTHQpeve.screenGraphics, 3, 38, 122, 70);
                drawFrameBorder(AppTHQpeve.screenGraphics);
                drawListItems(1, b);
                clipGraphics(AppTHQpeve.screenGraphics, 0, 0, 128, 128);
            }
        }
        else if (isReady() || AppTHQpeve.indexQ != 0) {
            drawTopBanner(n, b2);
            drawTitleBar(s, 0);
            drawSoftKeys();
            drawListItems(1, b);
        }
    }
    
    private static void drawMainMenu(final boolean b) {
        renderFrame();
        drawStatusBar();
        drawSoftKeys();
        drawOptionPanel(41, cellX(6, 16) + 10, false, b);
        drawScrollBars(b);
        drawOptionList(40, false);
    }
    
    private static void drawDetailScreen(final boolean b) {
        renderFrame();
        drawStatusBar();
        drawSoftKeys();
        final Layer currentLayer;
        if ((currentLayer = getCurrentLayer()) != null) {
            final int n = AppTHQpeve.frameOffsetY[0] + AppTHQpeve.originY + AppTHQpeve.offsetY - AppTHQpeve.gridHeight / 2 - 34 - 12;
            final int n2 = n - 8;
            // The label box is capped at 29 plus 8 padding and placed directly above the anchor.
            final int n3 = min(29, measureLines(105, 29, Layer.getLabel(), 0, 1)) + 8;
            final int n4;
            final int n5 = (n4 = n2 - n3) - 32;
            boolean b2 = true;
            final int n6;
            // The pointer uses frame 0 when its raw x falls left of 25.
            if ((n6 = AppTHQpeve.frameOffsetX[0] + AppTHQpeve.originX + AppTHQpeve.offsetX - AppTHQpeve.gridWidth / 2 - 10) < 25) {
                b2 = false;
            }
            // The pointer x is kept between 25 and 102.
            final int n7 = clamp(n6, 25, 102);
            long packState = 0L;
            drawSelectionBox(packState = packState(0, n4, 128, n3), n7, b2, true);
            if (!b) {
                drawLayers(2251950144421917L, n5, 31806835577585669L, 31806917181964293L);
            }
        }
        drawScrollBars(b);
    }
    
    private static void drawScrollBars(final boolean b) {
        final int n = AppTHQpeve.animPhase * 100;
        // pulseTimer advances by the change in animPhase * 100 since the last frame.
        AppTHQpeve.pulseTimer += n - AppTHQpeve.lastAnimValue;
        AppTHQpeve.lastAnimValue = n;
        // The visible count is barWidth / 10 minus the pending pulses. For example, 70 and 2 draw
        // 5 sprites. When b is set, no pulse plays.
        drawScrollingRows(true, cellX(7, 13) + 10, cellY(7, 13) - 15, AppTHQpeve.barWidth / 10 - AppTHQpeve.pendingPulseX, b ? 0 : AppTHQpeve.pendingPulseX);
        drawScrollingRows(false, AppTHQpeve.frameOffsetX[1] + AppTHQpeve.originX + AppTHQpeve.offsetX - AppTHQpeve.gridWidth / 2 + 10, AppTHQpeve.frameOffsetY[1] + AppTHQpeve.originY + AppTHQpeve.offsetY - AppTHQpeve.gridHeight / 2 - 29, AppTHQpeve.barHeight / 10 - AppTHQpeve.idleFrames, b ? 0 : AppTHQpeve.idleFrames);
    }
    
    private static void drawListScreen(final boolean b, final boolean b2) {
        renderFrame();
        drawStatusBar();
        drawSoftKeys();
        drawOptionPanel(44, cellX(4, 14) - 10, true, b);
        drawScrollBars(b);
    }
    
    private static void drawPanelScreen(final boolean b) {
        drawListScreen(b, false);
        drawOptionList(44, false);
    }
    
    private static void drawTopBanner(final int n, final boolean b) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        if (b) {
            drawFrameBorder(screenGraphics);
        }
        else {
            renderFrame();
            if (n != -1) {
                drawFrame(0, 33, 128, 80);
            }
        }
    }
    
    private static void drawLabeledRow(final String s, final int n, final boolean b, final boolean b2) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        if (isReady()) {
            if (b2) {
                drawFrameBorder(screenGraphics);
            }
            else {
                drawTopBanner(n, b);
            }
            drawTitleBar(s, 0);
        }
        // packed rectangle
        final long packState = 55842963558L;
        // The frame is drawn even when the screen is not ready, so a partial redraw still
        // refreshes it.
        drawFrame(unpackType(packState), unpackIndex(packState), unpackY(packState), (int)packState & 0xFFFF);
    }
    
    private static void drawLabeledFooter(final String s, final int n, final boolean b, final boolean b2) {
        final Graphics screenGraphics = AppTHQpeve.screenGraphics;
        if (isReady()) {
            if (b2) {
                drawFrameBorder(screenGraphics);
            }
            else {
                drawTopBanner(n, b);
            }
            drawTitleBar(s, 0);
            drawSoftKeys();
            drawFrame(0, 13, 128, 102);
            drawLayers(1407465085599829L, 0, 17170042299351045L, 17170428846407685L);
        }
    }
    
    private static void drawItemRow(final String s, final int n, final boolean b) {
        if (isReady()) {
            drawTopBanner(n, b);
            drawTitleBar(s, 0);
            drawSoftKeys();
        }
        // packed rectangle
        final long packState = 197576884259L;
        drawFrame(unpackType(packState), unpackIndex(packState), unpackY(packState), (int)packState & 0xFFFF);
    }
    
    private static void drawNamedItem(final String s, final int n, final int n2, final String s2, final boolean b) {
        if (isReady()) {
            drawTopBanner(n, b);
            drawTitleBar(s, 0);
            drawSoftKeys();
            drawDialogText(n2, s2);
        }
    }
    
    private static void drawStatusText(final String s) {
        if (isReady()) {
            drawBackdrop();
        }
        drawMessageBox(s);
    }
    
    private static void drawDivider(final boolean b) {
        if (b) {
            final int n = 10730519;
            pushState(493929627661L, 0, 0);
            fillBackground(n);
            popState();
        }
        else {
            drawTopBanner(-1, false);
        }
    }
    
    /**
     * Needs instance to be set. getAppProperty reads the MIDlet's descriptor or manifest
     * attributes.
     */
    private static void readGameLinkProperties() {
        final String appProperty = AppTHQpeve.instance.getAppProperty("GameLinkEnabled");
        // Only the exact, case-sensitive value "TRUE" enables the link.
        if (appProperty != null && "TRUE".equals(appProperty)) {
            AppTHQpeve.gameLinkEnabled = true;
            final String fileSuffix = AppTHQpeve.fileSuffix;
            // Java string concatenation turns a null fileSuffix into "null" in the key.
            AppTHQpeve.gameLinkUrl = AppTHQpeve.instance.getAppProperty("GameUrl-" + fileSuffix);
            final String appProperty2;
            // titleText stays unchanged when the name property is absent.
            if ((appProperty2 = AppTHQpeve.instance.getAppProperty("GameLinkName-" + fileSuffix)) != null) {
                AppTHQpeve.titleText = unescape(appProperty2);
            }
        }
        else {
            AppTHQpeve.gameLinkEnabled = false;
        }
    }
    
    private static String getSoftKeyLabel() {
        String s;
        if (debugEnabled) {
            s = getString(9);
        }
        else {
            s = getString(10);
        }
        return s;
    }
}
