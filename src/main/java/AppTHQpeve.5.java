import com.nokia.mid.ui.DirectUtils;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpeve extends MIDlet implements Runnable {
    private static boolean running;
    protected static GameCanvas gc;
    private static Display display;
    private static AppTHQpeve instance;
    private static Object lock = new Object();
    private static int screenWidth;
    private static int screenHeight;
    private static int tick;
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    private static final int[] keyStates = new int[16];
    private static int pressedKeys;
    private static boolean inputBlocked;
    private static int[] menuSelection = {0, 1, 0};
    private static int[] menuDefaults = {0, 1, 0};
    private static int[] menuTargets = {-1, -1, -1};
    private static int menuIndex;
    private static final int[] stateData = new int[191];
    private static int[] eventQueue = new int[129];
    private static byte[] saveData;
    private static int saveSize;
    private static int[] palette;
    private static boolean soundEnabled;
    private static boolean vibraEnabled;
    private static boolean musicEnabled;
    private static Image[] images;
    private static int imageCount;
    private static byte[] resourceData;
    private static int resourceOffset;
    private static short[][] frameData;
    private static byte[][] spriteData;
    private static byte[][] fontData;
    private static Font[] fonts;
    private static long startTime;
    private static long lastFrameTime;
    private static byte[][] levelData;
    private static short[] textOffsets;
    private Timer timer;
    private GameTask task;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String languageCodes;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final Layer[] layers;
    private static short[] lineLengths;
    private static char textAlign;
    private static int maxLineWidth;
    private static int[] crcTable;
    private static int qualitySetting;
    private static int languageSetting;
    private static int soundSetting;
    private static Thread[] threads;
    private static String[] systemTexts;
    private static volatile int appState;
    private static boolean destroyed;
    private static volatile boolean loaded;
    private static int[] optionValues;
    private static final Clock clock;
    private static int currentOption;
    private static int defaultOptionCount;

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
        languageIndex = -1;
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

        languageIndex = index;
        languageCode = splitField(languageCodes, languageIndex, ',');
    }

    private static void saveState(Graphics graphics) {
        // Only one clip is kept; a second saveState before restoreState overwrites the first.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    private static void restoreState(Graphics graphics) {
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

    private static void fillRectangle(Graphics graphics, int x, int y, int width, int height) {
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
        int entry = readTableEntry(0, currentOption, 2);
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
        boolean softBreaks = hasSoftHyphen(text);
        int textHeight = measureLines(width, height, text, headingFont, normalFont);
        int offset = 0;
        int font = -1;
        short length;

        for (int line = 0; line < 20 && (length = lineLengths[line]) >= 0; line++) {
            int lineHeight = fontHeight(font = lineFont(font, text, offset, headingFont, normalFont));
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
            int lineHeight = fontHeight(font);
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
            int width = 'i' == textAlign ? 12 : 0;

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
                spacing = fontData[font][0] == 1 ? charSpacing(font, ch) : 0;
                width = base + charWidth(font, ch);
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
                        width -= charWidth(font, ch) + spacing;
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
                    rectWidth((top = clipStackTop) < 6 ? packRect(0, 0, 128, 128)
                            : packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1])));
            y += fontHeight(font);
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

    static final boolean hasSoftHyphen(String text) {
        boolean hasSoftHyphen = false;
        // 173 is U+00AD soft hyphen and 8203 is U+200B zero-width space.
        if (text.indexOf(173) >= 0 || text.indexOf(8203) >= 0) {
            hasSoftHyphen = true;
        }

        return hasSoftHyphen;
    }

    private static final void drawTextLine(Graphics graphics, int font, String text, int textOffset, int length, int trimLength, int x, int y, int anchor, boolean softBreaks, int areaWidth) {
        int fullLength = length;
        if (trimLength >= 0) {
            length = trimLength;
        }

        // Trailing spaces, tabs and '|' are not drawn. fullLength keeps the untrimmed count for
        // centering.
        while (length > 0) {
            char charAt = text.charAt(textOffset + length - 1);
            if (charAt != ' ' && charAt != '\t' && charAt != '|') {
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
                char charAt = text.charAt(textOffset + index);
                if (charAt != '\u00ad' && charAt != '\u200b') {
                    sb.append(charAt);
                } else if (index == length - 1) {
                    if (charAt == '\u00ad') {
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
        if (textAlign != '\0') {
            if (textAlign == 'c') {
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (textAlign == 'i') {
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
            x += areaWidth - textWidth(font, text, textOffset, fullLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += areaWidth;
        }

        int segmentStart = textOffset;
        // Text between tags is drawn piece by piece, and x advances by each drawn width. A {t} tag
        // moves x to the next multiple of 12 counted from x 0, not from the line start.
        for (int brace = text.indexOf(123, segmentStart); brace >= 0 && brace < contentEnd; brace = text.indexOf(123, segmentStart)) {
            x += drawSubstring(font, graphics, text, segmentStart, brace - segmentStart, x, y, anchor);
            if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= contentEnd) {
                segmentStart = contentEnd;
                break;
            }

            if (text.charAt(segmentStart - 1) == 't') {
                x = (x / 12 + 1) * 12;
            }

            segmentStart++;
        }

        drawSubstring(font, graphics, text, segmentStart, contentEnd - segmentStart, x, y, anchor);
        if (contentEnd < textOffset + length) {
            // the text after an {r} marker is drawn right-aligned without the line style
            char savedStyle = textAlign;
            textAlign = '\0';
            drawTextLine(graphics, font, text, contentEnd, length + textOffset - contentEnd, trimLength, 0, y, 24, softBreaks, areaWidth);
            textAlign = savedStyle;
        }
    }

    /**
     * Sets textAlign from the nearest {l}, {c} or {i} at or before startIndex within the same
     * paragraph. Finding a '|' first, finding no tag, or a negative startIndex gives '\0'.
     */
    private static final void updateTextStyle(String text, int startIndex) {
        for (int index = startIndex; index >= 0; index--) {
            char ch;
            if ((ch = text.charAt(index)) == '|') {
                textAlign = '\0';
                return;
            }

            char style;
            if (ch == '}' && index > 1 && text.charAt(index - 2) == '{'
                    && ((style = text.charAt(index - 1)) == 'l' || style == 'c' || style == 'i')) {
                textAlign = style;
                return;
            }
        }

        textAlign = '\0';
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
        // Options 13, 73 and 76 live in their own fields; all others are looked up in optionValues
        // by option number.
        switch (currentOption) {
            case 13:
                return qualitySetting;
            case 73:
                return languageSetting;
            case 76:
                return soundSetting;
            default:
                return optionValues[currentOption];
        }
    }

    private static void setOptionValue(int value) {
        // The old value is read first so onOptionChanged runs only on a real change. Only values
        // kept in optionValues are written with saveOptions here.
        int oldValue = getOptionValue();
        switch (currentOption) {
            case 13:
                qualitySetting = value;
                break;
            case 73:
                languageSetting = value;
                break;
            case 76:
                soundSetting = value;
                break;
            default:
                optionValues[currentOption] = value;
                saveOptions(false);
                break;
        }

        if (value != oldValue) {
            onOptionChanged();
        }
    }

    private static int getOptionCount() {
        switch (currentOption) {
            case 13:
                return 4;
            case 73:
                return languageCount;
            case 76:
                return 2;
            default:
                return defaultOptionCount;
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
                // 100 of 3000 remain by elapsedTime().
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
                    prepareLayers();
                    prepareAudio();

                    for (int remaining = 3000 - elapsedTime(); remaining >= 100; remaining = 3000 - elapsedTime()) {
                        try {
                            sleepFor(remaining);
                        } catch (Exception ignored) {
                        }
                    }

                    // The state change and loaded are set together under lock, so destroyApp sees
                    // both or neither. Any exception while loading leaves loaded false.
                    synchronized (lock) {
                        setState(54);
                        loaded = true;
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
        int start = (int) Clock.now();
        // Sleeps the full time even if Thread.sleep returns early or is interrupted.
        for (int remaining = start + millis - (int) Clock.now(); remaining >= 0; remaining = start + millis - (int) Clock.now()) {
            try {
                Thread.sleep(remaining);
            } catch (Exception ignored) {
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        synchronized (lock) {
            clock.stop();
            if (task != null) {
                task.cancel();
                task = null;
            }

            // Before loading finishes, nothing is saved or released and destroyed stays false.
            if (!loaded) {
                return;
            }

            saveProgress();
            releaseResources();
            destroyed = true;
        }
    }

    public void startApp() {
        synchronized (lock) {
            // Setup runs only on the first call; later calls do nothing here. instance must be set
            // before any startThread call, since new threads run this object.
            if (appState == 0) {
                appState = 2;
                instance = this;
                display = Display.getDisplay(this);
                gc = new GameCanvas();
                // Each text holds one comma-separated entry per language, in the order en, de, es,
                // fr, it, the same as in languageName. Entries therefore cannot contain commas.
                systemTexts[3] = "Resume,Weiter,Seguir,Retour,Riprendi";
                systemTexts[0] = "Paused,Pausiert,En pausa,Pause,In pausa";
                systemTexts[2] = "Exit,Been.,Salir,Quit.,Esci";
                systemTexts[1] = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
                systemTexts[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota il display per continuare.";
                this.timer = new Timer();
                loadSettings();
                resumeApp(true);
                display.setCurrent(gc);
                startMainLoop();
            }
        }
    }
}
