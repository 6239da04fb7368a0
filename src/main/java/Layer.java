import javax.microedition.lcdui.Graphics;

/**
 * A text layer: wraps the label of a screen into its rectangle and shows it a page at a time.
 * While more text lies below, its "next page" cell stands in the soft-key queue (getState), and
 * activating that cell turns the page (advance). The static members act on the layer whose label
 * was set last.
 */
final class Layer {
    private static Layer current;

    boolean enabled;
    private int width;
    private int height;
    private int normalFont;
    private int headingFont;
    private int nextCell;
    private String label;
    private short[] lines = new short[8];
    private int lineCount;
    private int firstLine;
    private int shownLines;

    Layer(int firstLine) {
        this.firstLine = firstLine;
    }

    void setup(long rect, int normalFont, int headingFont, int nextCell) {
        width = AppTHQpeve.rectWidth(rect);
        height = AppTHQpeve.rectHeight(rect);
        this.normalFont = normalFont;
        this.headingFont = headingFont;
        this.nextCell = nextCell;
    }

    /** Breaks the text into lines and shows it from the top. */
    void setLabel(String text) {
        current = this;
        label = text;
        lineCount = 0;
        firstLine = 0;
        int font = -1;
        for (int pos = 0, length; text != null && pos < text.length(); pos += length) {
            font = AppTHQpeve.lineFont(font, text, pos, headingFont, normalFont);
            if ((length = AppTHQpeve.findLineBreak(font, width, text, pos)) == 0) {
                break;
            }
            if (lineCount == lines.length) {
                short[] grown = new short[lineCount * 2];
                System.arraycopy(lines, 0, grown, 0, lineCount);
                lines = grown;
            }
            lines[lineCount++] = (short) length;
        }
        countShownLines();
    }

    /** Counts the lines from firstLine that fit into the height; at least one. */
    private void countShownLines() {
        int used = 0;
        int font = -1;
        int pos = offsetOf(firstLine);
        shownLines = 0;
        while (firstLine + shownLines < lineCount) {
            font = AppTHQpeve.lineFont(font, label, pos, headingFont, normalFont);
            used += AppTHQpeve.getFontHeight(font);
            if (used > height && shownLines > 0) {
                break;
            }
            pos += lines[firstLine + shownLines++];
        }
    }

    private int offsetOf(int line) {
        int offset = 0;
        for (int i = 0; i < line; i++) {
            offset += lines[i];
        }
        return offset;
    }

    void paint(Graphics g) {
        if (label != null && enabled) {
            AppTHQpeve.drawTextLines(g, 0, 0, label, offsetOf(firstLine), lines, -1, firstLine, shownLines, headingFont,
                    normalFont, Graphics.TOP | Graphics.HCENTER, AppTHQpeve.hasSoftBreaks(label));
        }
    }

    int getId() {
        return nextCell;
    }

    /** Turns to the next page. */
    void advance() {
        if (firstLine + shownLines < lineCount) {
            firstLine += shownLines;
            countShownLines();
        }
    }

    /** The "next page" cell while more text lies below, else -128 (none). */
    int getState() {
        return firstLine + shownLines < lineCount ? nextCell : -128;
    }

    static boolean canScrollDown() {
        return current != null && current.firstLine + current.shownLines < current.lineCount;
    }

    static boolean canScrollUp() {
        return current != null && current.firstLine > 0;
    }

    static String getLabel() {
        return current == null || current.label == null ? "" : current.label;
    }

    /** Frees the text of the current layer when its screen is left. */
    static void release() {
        if (current != null) {
            current.label = null;
            current.lineCount = 0;
            current.shownLines = 0;
            current = null;
        }
    }
}
