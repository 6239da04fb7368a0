import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpeve extends MIDlet implements Runnable {
    private static boolean running;
    private static AppTHQpeve instance;
    private static int frameIndex;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int cursorY;
    private static final int[] buffer = new int[16];
    private static boolean[] flags = {false, true, false};
    private static boolean loaded;
    private static int[] channelMap = {0, 1, 0};
    private static int[] depthWeights = {0, 1, 0};
    private static int pageIndex;
    private static String[] texts = new String[191];
    private static String currentText;
    private static int[] valueTable = new int[129];
    private static int[] stats;
    private static byte[] dataBlock;
    private static DataInputStream audioStream;
    private static int resourceIndex;
    private static int audioPosition;
    private static int audioOffset;
    private static long lastTime2;
    private static byte[][] frameData;
    private static byte[][] tileRows;
    private static byte[][] paletteData;
    private static Image[] images;
    private static byte[] frameCounts;
    private static int imageCount;
    private static boolean dirtyFlag2;
    private static byte[] paletteBytes;
    private static int frameCount2;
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
    private static String instruction;
    private static int count;
    private static int previewOffset;
    private static long flagBits;
    private static byte[] bgData;
    private static int levelA;
    private static int levelThreshold;
    private static byte[] decodeBuffer;
    private static int depth;
    private static int highlightRow;
    private static final Layer[] layers;
    private static final Clock clock;

    private static boolean loadImages() {
        boolean didWork = false;
        // At most one image is created per call, so decoding is spread over several calls. Entries
        // that produce no image are consumed in the same call.
        while (audioPosition < imageCount && !didWork) {
            didWork = loadNextFrame();
        }
        // This returns true only once every entry has been consumed, after closing the stream.
        if (audioPosition == imageCount) {
            try {
                audioStream.close();
            } catch (Exception e) {
            }
            audioStream = null;
            return true;
        }
        return false;
    }

    private static boolean loadNextFrame() {
        byte[] in;
        int p;
        boolean ret = false;
        try {
            // Open the image stream on first use.
            if (audioStream == null) {
                audioStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                audioStream.skipBytes(5);
            }
            int fgn = getFrameTag(audioPosition);
            // When the group changes, skip the pixel block that was not consumed.
            if (audioPosition != 0 && fgn != getFrameTag(audioPosition - 1)) {
                cacheValid = false;
                if (dirtyFlag2) {
                    // Read the frameCount2, frameHeight.
                    frameCount2 = audioStream.readUnsignedShort();
                    frameHeight = audioStream.readUnsignedShort();
                    // Skip over it.
                    audioStream.skipBytes(frameCount2 * frameHeight);
                }
                dirtyFlag2 = true;
            }
            // cacheValid was just cleared on a group change, so the first image of a new group
            // always reads its own block.
            boolean c = hasCachedFrame(fgn, audioPosition);
            // Decode the image if it is flagged and not yet created.
            if (frameCounts[audioPosition] == 1 && images[audioPosition] == null) {
                dirtyFlag2 = false;
                // Reuse the pixel data of an earlier image of the same group when possible.
                if (!c) {
                    // Read the frameCount2, frameHeight.
                    frameCount2 = audioStream.readUnsignedShort();
                    frameHeight = audioStream.readUnsignedShort();
                    cacheValid = true;
                    // Read the pixel data into the shared buffer.
                    paletteBytes = dataBlock;
                    readInto(audioStream, paletteBytes, 0, frameCount2 * frameHeight);
                }
                // Palette for this image.
                in = paletteData[((tileRows[audioPosition][0] & 0xff) << 8) | (tileRows[audioPosition][1] & 0xff)];
                // Build the encoded image data.
                p = encodePng(decodeBuffer, paletteBytes, frameCount2, frameHeight, in, (tileRows[audioPosition][2] & 0xff));
                // Generate image from the encoded data.
                Image image = DirectUtils.createImage(decodeBuffer, 0, p);
                stats[1]++;
                images[audioPosition] = image;
                ret = true;
            }
        } catch (Exception e) {
        }
        // The position advances even when decoding throws, so a failed entry is left without an
        // image and is not retried.
        audioPosition++;
        return ret;
    }

    private static boolean hasCachedFrame(int fgn, int frame) {
        // A cached block is only usable while the previous entries belong to the same group and no
        // group change cleared the cache. The search walks back until it finds an entry whose
        // image was created.
        if (!cacheValid || frame <= 0 || fgn != getFrameTag(frame - 1)) {
            return false;
        }
        // The previous image of the group already holds the pixel data.
        if (images[frame - 1] != null) {
            return true;
        }
        return hasCachedFrame(fgn, frame - 1);
    }

    private static int getFrameTag(int frame) {
        return ((tileRows[frame][3] & 0xff) << 8) | (tileRows[frame][4] & 0xff);
    }

    private static int getEntryOffset(int frame) {
        byte[] data = frameData[frame];
        // A 9-byte header and getFrameCount(frame) entries of 4 bytes come first; the big-endian
        // entry count follows them.
        int pos = 9 + (getFrameCount(frame) << 2);
        // High byte << 8 + low byte.
        return ((data[pos] & 255) << 8) | (data[pos + 1] & 255);
    }

    private static int getIndexedValue(int frame, int index) {
        byte[] data = frameData[frame];
        int fc = getFrameCount(frame) << 2;
        int len = ((data[9 + fc]&255) << 8 | (data[9 + fc + 1]&255));
        // The entry count must be non-zero. The index wraps around it, so with 4 entries index 6
        // reads entry 2.
        index %= len;
        return ((data[9 + fc + 2 + (index << 1)]&255) << 8 | (data[9 + fc + 2 + (index << 1) + 1]&255));
    }

    private static int drawString(int c, String s, int x, int y, int anchor) {
        return drawText(c, screenGraphics, s, 0, s.length(), x, y, anchor);
    }

    private static int drawText(int c, Graphics g, Object text, int offset, int len, int x, int y, int anchor) {
        byte textRenderer = flagRows[c][0];
        if (textRenderer == 0) {
            if (len == 0) {
                return 0;
            }
            // Set text color.
            setColorArgb(g, (((flagRows[c][2]&255) << 16) | ((flagRows[c][3]&255) << 8) | (flagRows[c][4] &255)));
            // Select FONT.
            Font font = fonts[c];
            g.setFont(font);
            if ((anchor & Graphics.VCENTER) != 0) {
                // MIDP text drawing does not accept VCENTER, so it is swapped for TOP and the
                // half-height shift does the centring instead.
                anchor = anchor ^ Graphics.VCENTER | Graphics.TOP;
                // Move y so the text is centred vertically.
                y -= getFontHeight(c) / 2;
            }
            // Apply the vertical offset.
            y += flagRows[c][6];
            int dx, padding;
            boolean isString = text instanceof String;
            if ((padding = flagRows[c][5]) != 0) {
                // When padding is set draw character by character.
                int sw = dx = x;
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
                return dx - sw - padding;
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
            byte[] fp = flagRows[c];
            boolean isString = text instanceof String;
            int width = 0;
            int dx;
            char ch;
            int animFrame;
            int sw;
            // Top of the glyph row.
            int leftBound = y + fp[3];

            // Obtain the sprite sets of the glyphs and of their second layer.
            int frame = getLeftBearing(fp);
            int dw = getAdvanceWidth(fp);
            boolean plot = fp[9] != 0;
            int fh = getLineHeight(c);
            int fw = getSpriteWidth(frame);
            byte moveBack = fp[6];
            // If text aligned to right then subtract the string width
            // from pos x to align the string to right.
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= measureRichText(c, text, offset, len);
            } else if ((anchor & Graphics.HCENTER) > 0) {
                // If string aligned in the middle then only subtract half
                // of the total string width.
                x -= measureRichText(c, text, offset, len) >> 1;
            }
            if ((anchor & Graphics.BOTTOM) > 0) {
                // Aligned from the bottom.
                leftBound -= fh;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                leftBound -= fh >> 1;
            } else if ((anchor & Graphics.BASELINE) > 0) {
                // The baseline sits fp[4] pixels above the bottom of the line.
                leftBound -= fh - fp[4];
            }
            sw = x;
            for (int p = offset; p < offset + len; p++) {
                // Calculate the x position.
                dx = x + width;
                // Obtain character.
                ch = isString ? ((String) text).charAt(p) : ((char[]) text)[p];
                animFrame = getGlyphValue(c, ch);

                width = getGlyphPadding(c, ch);
                // -2 marks a character mapped as missing and is shown as a box of sprite width by
                // line height. -1 draws nothing but still advances.
                if (animFrame == -2) {
                    // Fill rectangle in red.
                    setColorArgb(g, 0xff0000);
                    fillRectangle(g, dx, leftBound, fw, fh);
                } else if (animFrame != -1) {
                    // Draw sprite frame at position dx, y.
                    drawSpriteFrame(g, frame, dx, leftBound, animFrame);
                    // Check if draw second layer
                    if (plot) {
                        char cc = ch;
                        byte frameLayer = flagRows[c][13];

                        // Obtain range index.
                        int rangeIndex = findRangeIndex(frameShorts[frameLayer], cc);
                        // Obtain 2nd layer animation frame if possible.
                        byte layerFrame = rangeIndex < 0 ? -1 : glyphWidths[frameLayer][(cc - ((frameShorts[frameLayer][rangeIndex * 3]))) + ((frameShorts[frameLayer][rangeIndex * 3 + 2]))];
                        // If animation frame exist 2nd layer draw the sprite frame.
                        if (layerFrame != -1) {
                            // The second layer comes from the set at bytes 10 and 11, shifted down
                            // by fp[6].
                            drawSpriteFrame(g, dw, dx, leftBound + moveBack, layerFrame);
                        }
                    }
                }
                // Advance by the glyph's advance width.
                x = dx + getGlyphAdvance(c, ch);
                // A trailing character without a frame keeps its padding.
                if (animFrame == -1) {
                    if (p == offset + len - 1) {
                        x += width;
                    }
                }
            }
            return len == 0 ? 0 : x - sw;
        }

        return 0;
    }

    private static int getCharWidth(int c, char ch) {
        byte textRenderer = flagRows[c][0];
        if (textRenderer == 0) {
            Font font = fonts[c];
            return font.charWidth(ch);
        } else if (textRenderer == 1) {
            return getGlyphAdvance(c, ch);
        }

        return 0;
    }

    private static int getTextWidth(int c, Object text) {
        if ((text instanceof String)) {
            return getTextWidth(c, text, 0, ((String) text).length());
        }
        char[] str = (char[]) text;
        return getTextWidth(c, text, 0, str.length);
    }

    private static int getTextWidth(int c, Object data, int i, int len) {
        byte textRenderer = flagRows[c][0];
        if (textRenderer == 0) {
            if (len == 0) {
                return 0;
            }
            boolean isString = data instanceof String;
            char ch;
            int end = i + len;
            // Skip leading {...} markup blocks.
            boolean opened = (isString ? ((String) data).charAt(i) : ((char[]) data)[i]) == '{';
            // Skipping stops at the first character that does not open another block, so only
            // blocks directly at the start are skipped.
            while (i < end && opened) {
                i++;
                ch = isString ? ((String) data).charAt(i) : ((char[]) data)[i];
                opened = ch != '}';
                if (!opened && ++i < end) {
                    ch = isString ? ((String) data).charAt(i) : ((char[]) data)[i];
                    opened = ch == '{';
                }
            }

            int visible = end - i;
            // A trailing space is not measured.
            if ((isString ? ((String) data).charAt(i + visible - 1) : ((char[]) data)[i + visible - 1]) == ' ') {
                visible--;
            }
            byte padding = flagRows[c][5];
            int textWidth;
            if (data instanceof String) {
                textWidth = fonts[c].substringWidth((String) data, i, visible);
            } else {
                textWidth = fonts[c].charsWidth((char[]) data, i, visible);
            }
            // This matches the width returned by the per-character path in drawText: four
            // characters with padding 2 add 6.
            return textWidth + padding * (visible - 1);

        } else if (textRenderer == 1) {
            return measureRichText(c, data, i, len);
        }

        return 0;
    }

    final static int getFontHeight(int c) {
        byte textRenderer = flagRows[c][0];
        if (textRenderer == 0) {
            Font font = fonts[c];
            return font.getHeight();
        } else if (textRenderer == 1) {
            // Glyph height plus the top and bottom offsets.
            return getLineHeight(c);
        }

        return 0;
    }

    private static boolean hasMissingGlyph(String text, int c) {
        char ch;
        for (int i = 0, len = text.length(); i < len; i++) {
            // Markup, separator, soft hyphen and zero-width space characters are never reported as
            // missing.
            if ((char) (ch = text.charAt(i)) == '{' || (char) ch == '}'
                || (char) ch == '|' || (char) ch == 0x00AD || (char) ch == 0x200b) {
                continue;
            }
            if (getGlyphValue(c, ch) == -2) {
                return true;
            }
        }
        return false;
    }

    // The range table holds up to 8 (first, last, offset) triples, then the range count
    // and the lowest and highest covered character.
    private final static int loadGlyphTable(int i, byte[][] data, short[][] ranges, int pos) {
        // The first short is the total number of data bytes; zero leaves both arrays null.
        int type = readShort2(dataBlock, pos);
        pos += 2;
        // Only a non-empty table gets its arrays.
        if (type > 0) {
            // Eight (first, last, offset) triples fill indices 0 to 23. Index 24 holds the count,
            // 25 the start of the first range and 26 the end of the last, so ranges are expected
            // in ascending order and at least one must exist.
            ranges[i] = new short[27];
            data[i] = new byte[type];
            int start = 0, len;
            short st, en;
            byte rc = dataBlock[pos++];
            for (int j = 0; j < rc; j++) {
                // Obtain the range.
                st = readShort2(dataBlock, pos);
                pos += 2;
                en = readShort2(dataBlock, pos);
                pos += 2;
                // Ranges are inclusive.
                len = (en - st) + 1;
                // Copy the linked glyph data.
                System.arraycopy(dataBlock, pos, data[i], start, len);
                // Adjust the position and start offset.
                pos += len;
                // Record the range and its start offset.
                ranges[i][j * 3] = st;
                ranges[i][j * 3 + 1] = en;
                ranges[i][j * 3 + 2] = (short) start;
                start += len;
            }
            ranges[i][24] = (short) rc;
            ranges[i][25] = ranges[i][0];
            ranges[i][26] = ranges[i][3 * (rc - 1) + 1];
        }
        return pos;
    }

    private static void loadFonts() {
        // Load font data.
        loadResource("/fnt");
        // Three header bytes come before the container count.
        int pos = 3;
        int pp = 0;
        // Obtain the number of range containers.
        byte rcl = dataBlock[pos++];
        glyphRanges = new short[rcl][];
        glyphValues = new byte[rcl][];
        frameShorts = new short[rcl][];
        glyphWidths = new byte[rcl][];
        // Add the glyph container #1.
        for (int x = 0; x < rcl; x++) {
            // Skip the two-byte field.
            pos += 2;
            // Glyph frame values.
            pos = loadGlyphTable(x, glyphValues, glyphRanges, pos);
            // Glyph width values.
            pos = loadGlyphTable(x, glyphWidths, frameShorts, pos);
            // Per-row overrides; only the highlighted row is applied.
            for (int p = 0; p < depth; p++) {
                pp = dataBlock[pos++];
                for (int cp = 0; cp < pp; cp++) {
                    if (p == highlightRow) {
                        // Each override is 4 bytes: a character, its frame value and its width
                        // value.
                        char index = (char) ((dataBlock[pos++]) << 8 | (dataBlock[pos++]&255));
                        // First value is value data 2nd is width data.
                        byte value = dataBlock[pos++];
                        byte width = dataBlock[pos++];
                        // Change the value.
                        int rngIndex = findRangeIndex(glyphRanges[x], index);
                        glyphValues[x][(index - (glyphRanges[x][rngIndex * 3])) + (glyphRanges[x][rngIndex * 3 + 2])] = value;
                        rngIndex = findRangeIndex(frameShorts[x], index);
                        glyphWidths[x][(index - (frameShorts[x][rngIndex * 3])) + (frameShorts[x][rngIndex * 3 + 2])] = width;
                    } else {
                        pos += pp << 2;
                    }
                }
            }
        }
        // Read bars count.
        rcl = dataBlock[pos++];
        // Allocate RANGE container 2's length.
        barData = new short[rcl][];
        kerningValues = new byte[rcl][];
        // Add the glyph container #2.
        for (int x = 0; x < rcl; x++) {
            // Skip the two-byte field.
            pos += 2;
            // Obtain dataLength.
            int dataLength = readShort2(dataBlock, pos);
            pos += 2;
            flagRows[x] = new byte[dataLength];
            System.arraycopy(dataBlock, pos, flagRows[x], 0, dataLength);
            pos += flagRows[x].length;
            // Glyph styles with the flag at index 12 carry a kerning table.
            if (flagRows[x][0] == 1 && flagRows[x][12] == 1) {
                pos = loadGlyphTable(x, kerningValues, barData, pos);
            }
        }
        // Create system fonts for the first three styles.
        for (int p = 0; p < 3; p++) {
            // Only the first three styles can get a system font, so fonts must hold at least three
            // entries.
            if (flagRows[p][0] == 0) {
                // Attempt to obtain the system font face.
                fonts[p] = Font.getFont(flagRows[p][1] & 96, flagRows[p][1] & 7, flagRows[p][1] & 24);
            }
        }
    }

    private static final int getAdvanceWidth(byte[] fp) {
        // This is a little-endian 16-bit value from bytes 10 and 11. Masking the shifted high byte
        // stops sign extension, so bytes 0x34, 0x12 give 0x1234.
        return (((fp[10] & 255) | (fp[11] << 8) & 65280));
    }

    private static final int getLeftBearing(byte[] fp) {
        // This uses the same layout from bytes 7 and 8; it selects the sprite set the glyphs
        // themselves are drawn from.
        return (((fp[7] & 255) | (fp[8] << 8) & 65280));
    }

    private static int findRangeIndex(short[] range, char target) {
        for (int i = 0; i < (range[24]); i++) {
            if (target >= range[i * 3] && target <= range[i * 3 + 1]) {
                return i;
            }
        }
        return -1;
    }

    private static final int getGlyphValue(int c, char ch) {
        byte rangeIndex = flagRows[c][13];
        int sn;
        if ((sn = findRangeIndex(glyphRanges[rangeIndex], ch)) >= 0) {
            return glyphValues[rangeIndex][(ch - (glyphRanges[rangeIndex][(sn * 3)])) + (glyphRanges[rangeIndex][(sn * 3 + 2)])];
        } else {
            return -1;
        }
    }

    private static final int getGlyphAdvance(int c, char ch) {
        byte[] fp = flagRows[c];
        short[] rangeData = glyphRanges[fp[13]];
        short[] sn = barData[c];
        if (ch >= rangeData[25] && ch <= rangeData[26]) {
            int r2 = -1;
            if (fp[12] != 0 && (r2 = findRangeIndex(sn, ch)) >= 0) {
                // A kerning entry is the full pitch of the character. With value 10, fp[1] = 8 and
                // a sprite width of 6, this returns 8, and adding the padding of 2 gives back 10.
                return kerningValues[c][(ch - (sn[(r2 * 3)])) + (sn[(r2 * 3 + 2)])] - fp[1] + getSpriteWidth(getLeftBearing(fp));
            }
            return getSpriteWidth(getLeftBearing(fp));
        } else {
            return 0;
        }
    }

    private static final int getGlyphPadding(int c, char ch) {
        byte[] fp = flagRows[c];
        short[] rangeData = glyphRanges[fp[13]];
        byte padding;
        if (ch >= rangeData[25] && ch <= rangeData[26]) {
            // Inside the glyph range the advance plus this padding always equals fp[1]. With fp[1]
            // = 8 and a sprite width of 6, the advance is 6 and the padding 2. Outside the range,
            // a negative fp[2] falls back to the sprite width.
            return fp[1] - getSpriteWidth(getLeftBearing(fp));
        } else if ((padding = fp[2]) < 0) {
            return getSpriteWidth(getLeftBearing(fp));
        } else {
            return fp[2];
        }
    }

    private static final int measureRichText(int c, Object text, int offset, int len) {
        if (len == 0) {
            return 0;
        }
        int dw = 0;
        char ch;
        // Obtain the string object reader (using string class and char array class).
        String str = null;
        char[] charc = null;
        if ((text instanceof String)) {
            str = (String) text;
        } else {
            charc = (char[]) text;
        }
        // Walk backwards; padding is added only before the last visible character.
        int p = -1;
        for (int i = len - 1; i >= 0; i--) {
            ch = str == null ? charc[offset + i] : str.charAt(offset + i);
            if (ch != '|') {
                if (ch == '}') {
                    // Skip a {...} markup block.
                    do {
                        i--;
                    } while ((str == null ? charc[offset + i] : str.charAt(offset + i)) != '{' && i >= 0);
                    continue;
                }
                if (ch != 0x00AD && ch != 0x200b) {
                    if (p == -1) {
                        p = i;
                    }
                } else {
                    i--;
                }
                dw += getGlyphAdvance(c, ch);
                // The last visible character adds no padding, which keeps this equal to the width
                // drawText returns.
                if (i < p) {
                    dw += getGlyphPadding(c, ch);
                }
            }
        }
        return dw;
    }

    private static final int getLineHeight(int c) {
        byte[] fp = flagRows[c];
        return getSpriteHeight(getLeftBearing(fp)) + fp[3] + fp[4];
    }

    // Next font glyph set.
    private static void nextFont() {
        count++;
        previewOffset = 0;
        // Styles cycle 0 to 2; after the last, the list is cleared and a repaint is requested.
        if (count >= 3) {
            count = -1;
            instruction = null;
            requestRepaint(true);
        } else {
            // Only glyph fonts whose sprite sets are available are listed; others are skipped.
            if (flagRows[count][0] != 1
                || getFrameImage(getLeftBearing(flagRows[count]), 0) == null || getFrameImage(getAdvanceWidth(flagRows[count]), 0) == null) {
                // The recursion ends because count reaches 3 within at most three calls.
                nextFont();
            } else {
                short[] rc = glyphRanges[flagRows[count][13]];
                StringBuffer buffer = new StringBuffer();
                int animFrame;
                for (int x = 0; x < rc[24]; x++) {
                    for (int cp = rc[x * 3]; cp <= rc[x * 3 + 1]; cp++) {
                        // Keep only characters that have a frame.
                        if (((animFrame = getGlyphValue(count, (char) cp)) != -1 && animFrame != -2)) {
                            buffer.append((char) cp);
                        }
                    }
                }
                instruction = buffer.toString();
            }
        }
    }

    final static int getCurrentValue() {
        return getKeyAction(false);
    }

    private static boolean isBitSet(int i) {
        if (i < -127 || i > 127) {
            return false;
        }
        // Negative values wrap through i & 255 into the upper half: -1 tests byte 31, bit 7, the
        // last bit cleared by clearBitmap.
        if ((bgData[(i & 255) >> 3] & (1 << (i & 7))) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlagSet(int i) {
        if ((flagBits & (1L << i)) > 0) {
            return true;
        }
        return false;
    }

    private static void clearBitmap() {
        // 32 bytes hold the 256 bits that isBitSet can address.
        int x = 32;
        while (--x >= 0) {
            bgData[x] = 0;
        }
    }

    final static int checkTimeout(int alarmResult, int mode) {
        int tmp = clock.currentTime();
        // The level is returned negated when alarmResult matches it and it is either below the
        // threshold or the clock is less than 800 units past it; otherwise it is returned
        // unchanged.
        if (alarmResult == levelA && (levelA < levelThreshold || (tmp - levelA) < 800)) {
            return -levelA;
        }
        return levelA;
    }
}
