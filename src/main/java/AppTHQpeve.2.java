import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static; the instance is used only to get a class for resource lookups.
 */
public class AppTHQpeve extends MIDlet implements Runnable
{
	private static final int			TOTAL_STRINGS		= 191;

	private static boolean				destroyed;
	private static AppTHQpeve			instance;
	private static byte[]				dataBlock;
	private static int					frameIndex;
	private static Graphics				screenGraphics;
	private static int					screenWidth;
	private static int					screenHeight;
	private static int					cursorY;
	private static int[]				levelData			= new int[72];
	private static int					counter;
	private static final int[]			buffer				= new int[16];
	private static int					seed;
	protected static final Object[]		resources			= new Object[11];
	private static LayoutData[]			layouts				= new LayoutData[11];
	private static CacheSlot[]			activeCells			= new CacheSlot[1];
	private static boolean[]			flags				= { false, true, false };
	private static boolean				channelsChanged;
	private static int[]				channelMap			= { 0, 1, 0 };
	private static int[]				depthWeights		= { 0, 1, 0 };
	private static boolean[]			flags2				= new boolean[3];
	private static String[]				stringTable			= new String[TOTAL_STRINGS];
	private static final int[]			itemSlots			= new int[TOTAL_STRINGS];
	private static String				currentText;
	private static int[]				sineTable			= new int[129];
	private static int[]				g_loaded;
	private static byte[]				dataBlock2;
	private static DataInputStream		audioStream;
	private static int					count;
	private static int					audioPosition;
	private static int					audioOffset;
	private static byte[][]				frameData;
	private static byte[][]				tileRows;
	private static byte[][]				paletteData;
	private static Image[]				images;
	private static byte[]				frameCounts;
	private static int					imageCount;
	private static byte[][]				flagRows;
	private static long					lastTime;
	private static int					stepCount;
	private static String				fileSuffix;

	/**
	 * Only the first slot is searched, because activeCells holds a single entry.
	 */
	private static final CacheSlot findEntry(final int id)
	{
		LayoutData layout;
		CacheSlot slot;

		for (int i = 0; i < 1; i++)
			if ((slot = activeCells[i]) != null && slot.getLayout() != null && (layout = slot.getLayout()).id == id && slot.matches(true))
				return slot; // Populated

		return null;
	}

	/**
	 * Does nothing when the flag already has the requested value.
	 */
	private static final void setToggle(final boolean set, final int which)
	{
		LayoutData layout;

		if (set != flags[which])
		{
			// Set the flag according to the toggle
			flags[which] = set;

			if (set)
			{
				// Re-activate all cell regions on this channel, if it's currently populated
				channelMap[which] = depthWeights[which] != 0 ? depthWeights[which] : 1;

				// When a channel is switched on, its saved weight comes back, or 1 if none was
				// saved. Channel 0 has no cells, so it returns without touching them.
				if (which != 0)
				{
					for (int i = 0; i < 1; i++)
						if (activeCells[i] != null && activeCells[i].getLayout() != null && (layout = activeCells[i].getLayout()).channel == which)
						{
							activeCells[i].activate();
							flags2[which] = true;
						}
				}
				else
					return;
			}
			else
			{
				// De-activate all cell regions on this channel
				depthWeights[which] = channelMap[which];
				channelMap[which] = 0;

				// When a channel is switched off, its weight is saved for the next switch-on.
				// Channel 0 posts an event instead of changing cells.
				if (which == 0)
				{
					addEvent(4, 63, 0, 0);
				}
				else
				{
					for (int i = 0; i < 1; i++)
						if (activeCells[i] != null && activeCells[i].getLayout() != null && (layout = activeCells[i].getLayout()).channel == which)
						{
							activeCells[i].setActive(false);
							flags2[which] = false;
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
	private static void loadOffsets()
	{
		try
		{
			final Class cls = instance.getClass();
			final String fileName = "/peve" + fileSuffix;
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
				itemSlots[key] = offset;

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
	 * Drops strings whose table byte has no bit in common with count. Returns how many allowed
	 * strings are still unloaded and have a file position.
	 */
	private static int countPending()
	{
		int resPending = 0;

		for (int i = 0; i < TOTAL_STRINGS; i++)
			if ((readTableByte(5, i, 0) & AppTHQpeve.count) == 0)
				stringTable[i] = null;
			else if (stringTable[i] == null && itemSlots[i] != 0)
				resPending++;

		return resPending;
	}

	/**
	 * Does nothing if the stream is already open. Position -1 makes skipToValid land on the first
	 * loadable index.
	 */
	private static void openIndex()
	{
		if (audioStream == null)
		{
			final Class cls = instance.getClass();
			final String fileName = "/peve" + fileSuffix;

			audioStream = new DataInputStream(cls.getResourceAsStream(fileName));
			audioOffset = 0;
			audioPosition = -1;
			skipToValid();
		}
	}

	/**
	 * Loads at most one string per call. Returns true once every index has been passed and the
	 * stream is closed.
	 */
	private static boolean readEntries()
	{
		boolean doneOne = false;

		while (audioPosition < TOTAL_STRINGS && !doneOne)
		{
			try
			{
				// skipBytes only moves forward, so this relies on file positions increasing with
				// index.
				audioStream.skipBytes(itemSlots[audioPosition] - audioOffset);

				final int utfLength = audioStream.readUnsignedShort();

				if (stringTable[audioPosition] == null)
				{
					stringTable[audioPosition] = audioStream.readUTF();
					doneOne = true;
					g_loaded[1]++;
				}
				else
				{
					// Skip
					audioStream.skipBytes(utfLength);
				}

				// Offset just past this entry
				audioOffset = itemSlots[audioPosition] + 2 + utfLength;

				skipToValid();
			}
			catch (final Exception e)
			{
			}
		}

		if (audioPosition == TOTAL_STRINGS)
		{
			try
			{
				audioStream.close();
			}
			catch (final Exception e)
			{
			}

			audioStream = null;
			return true;
		}

		return false;
	}

	/**
	 * Each call alternates between clearing a shown result and running the check again. The check
	 * needs every string in memory, then reloads with the real mask.
	 */
	private static void runCheck()
	{
		if (currentText != null)
		{
			currentText = null;
			requestRepaint(true);
		}
		else
		{
			boolean errorLevel;
			int c;

			// Load every string, ignoring the availability mask
			c = AppTHQpeve.count;
			// Any nonzero table byte ANDed with -1 stays nonzero, so every string with a file
			// position passes.
			AppTHQpeve.count = -1;
			countPending();
			openIndex();

			do
			{
				errorLevel = readEntries();
			}
			while (!errorLevel);

			final StringBuffer results = new StringBuffer();
			final StringBuffer msg = new StringBuffer();

			try
			{
				// Format: a short string id (-1 ends the list), a row count, then per row a mode
				// byte, a limit key, a font byte, and one more byte when the mode is nonzero.
				final DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

				for (short fi = dis.readShort(); fi != -1; fi = dis.readShort())
				{
					final String str = getString(fi);
					final byte rows = dis.readByte();

					msg.setLength(0);

					// Check string #fi
					for (int sin = 0; sin < rows; sin++)
					{
						final byte range = dis.readByte();
						final int left = dis.readUnsignedByte();
						final byte ta = dis.readByte();
						final byte font = ta;

						// Mode 0 checks a single line. Mode 2 also selects the all-caps line
						// limit.
						if (range != 0)
							dis.readByte();

						if (str != null)
						{
							int result = 0;

							final int posi = left;

							boolean allCaps = range == 2;
							final boolean firstChar = range != 0;

							// Low 16 bits: height limit, high 16 bits: width limit
							long method;
							switch (posi)
							{
								case 33:
									method = 8388621L;
									break;
								case 18:
									method = 4503814382092300L;
									break;
								case 15:
									method = 281968902144012L;
									break;
								case 5:
									method = 8388736L;
									break;
								case 49:
									method = 844609621721105L;
									break;
								case 60:
									method = 1407465085599829L;
									break;
								case 6:
									method = 1407581049716767L;
									break;
								case 27:
									method = 2251950144421917L;
									break;
								// -1L masks to 0xFFFF for both limits. Unknown keys therefore
								// allow up to 65535.
								default:
									method = -1L;
							}

							final int top = (int) (method & 0xFFFF);
							final int width = (int) ((method >> 16) & 0xFFFF);

							// Result codes: 2 missing glyph, 3 bad line break, 4 too wide, 5 too
							// tall, 6 too many lines.
							if (flagRows[ta][0] == 1 && hasMissingGlyph(str, ta))
								result = 2;
							else if (flagRows[font][0] == 1 && hasMissingGlyph(str, font))
								result = 2;
							else if (firstChar)
							{
								int size;

								if (!allCaps && (size = measureLines(width, top, str, ta, font)) > top)
									result = 5;
								else if ((size = checkWrap(str, width, ta, font, allCaps)) != 0)
									result = size;
								else if ((size = getFontHeight(str.indexOf("{h}") >= 0 ? ta : font)) > top && top > 0)
									result = 5;
							}
							else
							{
								if (getTextWidth(font, str) > width && width > 0)
									result = 4;
								else if (getFontHeight(font) > top && top > 0)
									result = 5;
							}

							if (result != 0)
							{
								if (msg.length() != 0)
									msg.append(",");

								msg.append(sin);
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

						results.append(fi);
						results.append("=");
						results.append(msg);
					}
				}

				dis.close();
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
			}

			// Restores the real mask and reloads, so only allowed strings stay in memory.
			AppTHQpeve.count = c;
			countPending();
			openIndex();

			do
			{
				errorLevel = readEntries();
			}
			while (!errorLevel);

			currentText = results.toString();
		}
	}

	/**
	 * A non-empty report is drawn word-wrapped in white on red. An empty report fills the top half
	 * green. Null draws nothing.
	 */
	private static void drawResult(final Graphics g, final int portWidth, final int portHeight)
	{
		if (currentText != null)
			if (currentText.length() > 0)
			{
				setColorArgb(g, 0xFF0000);
				fillRectangle(g, 0, 0, portWidth, portHeight);

				// Draw the string
				setColorArgb(g, 0xFFFFFF);

				final int maxLen = currentText.length();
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

					lineLen = maxLen - lastSpace;
					nextSpace = currentText.indexOf(' ', lastSpace);

					// Lines break just after a space. With no space left, the rest of the text
					// goes on one line even if it is wider than the port.
					if (nextSpace >= 0)
						while (fnt.substringWidth(currentText, lastSpace, nextSpace - lastSpace) < portWidth && nextSpace < maxLen)
						{
							lineLen = nextSpace - lastSpace + 1;
							nextSpace = currentText.indexOf(' ', nextSpace + 1);

							if (nextSpace < 0)
							{
								// Last word of the string
								nextSpace = maxLen;

								if (fnt.substringWidth(currentText, lastSpace, nextSpace - lastSpace) < portWidth)
								{
									lineLen = maxLen - lastSpace;
									break;
								}
							}
						}

					g.drawSubstring(currentText, done, lineLen, 0, i * lineHeight, 0);
					done += lineLen;
					i++;
				}
			}
			else
			{
				// GREEN = passed
				setColorArgb(g, 0x00FF00);
				fillRectangle(g, 0, 0, portWidth, portHeight >> 1);
			}
	}

	/**
	 * Advances at least once. It stops on an index whose mask bit is set and whose file position
	 * is nonzero, or on TOTAL_STRINGS.
	 */
	private static void skipToValid()
	{
		audioPosition++;

		while (audioPosition < TOTAL_STRINGS && ((readTableByte(5, audioPosition, 0) & AppTHQpeve.count) == 0 || itemSlots[audioPosition] == 0))
			audioPosition++;
	}

	/**
	 * Returns 0 when the text wraps cleanly, 3 when a line ends mid-word, and 6 when there are too
	 * many lines.
	 */
	private static final int checkWrap(final String text, final int width, final int font1, final int font2, final boolean allCaps)
	{
		final int strLength = text.length();
		int totalLength = 0;
		int prev = -1;
		int lines = 0;

		while (totalLength < strLength)
		{
			prev = getCharAdvance(prev, text, totalLength, font1, font2);

			final int incrWidth = findLineBreak(prev, width, text, totalLength);

			if (incrWidth == 0)
				break;

			lines++;

			totalLength += incrWidth;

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
		final StringBuffer temp = new StringBuffer();

		if (input != null)
		{
			int spot = input.indexOf("\\u");
			// -2 means no escape has been seen yet.
			int lastPos = -2;
			short ch;

			final int last = input.length();

			while (spot < last && spot >= 0)
			{
				if (spot > 0)
					temp.append(input.substring(lastPos >= 0 ? lastPos + 6 : 0, spot));

				ch = Short.parseShort(input.substring(spot + 2, spot + 6).trim(), 16);
				temp.append(String.valueOf((char) ch));

				lastPos = spot;
				spot = input.indexOf("\\u", spot + 1);
			}

			if (lastPos >= 0)
				temp.append(input.substring(lastPos + 6));
			else if (lastPos == -2)
				temp.append(input);
		}

		return temp.toString();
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
		int p, d, argNum, i;

		for (p = 0; p < s.length(); p++)
			if (s.charAt(p) == '{')
			{
				argNum = 0;

				// Handle {1}, {2}, etc.
				for (i = p + 1; i < p + 1 + 3 && i < s.length(); i++)
				{
					d = s.charAt(i) - '0';

					if (d >= 0 && d < 10)
						argNum = argNum * 10 + d;
					else
					{
						// d is the char minus '0', so 'M' (77) matches '}' (125).
						if (d == 'M' && argNum == res)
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

		while (start < len - 1)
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

			amtRead = in.read(dataBlock2);

			in.close();
		}
		catch (final Exception e)
		{
		}

		return amtRead;
	}

	// Returns number of bytes read
	private static int readInto(final DataInputStream dis, final byte[] buffer, final int start, final int len) throws IOException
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
	 * frameData layout: bytes 0-7 are the header (2 anchor, 3 duration, 4-5 offset, 6-7 cell
	 * size), 8 is the record count, then 4-byte records, then a 2-byte count and 2-byte image
	 * indexes.
	 */
	private static void drawSpriteFrame(final Graphics g, final int spriteID, final int x, final int y, final int frameID)
	{
		final byte[] data = frameData[spriteID];

		// Initial coordinates. Will alter for orientation modes.
		int xf = x + frameData[spriteID][4];
		int yf = y + frameData[spriteID][5];

		final int width = getSpriteWidth(spriteID);
		final int height = getSpriteHeight(spriteID);

		final byte mod = data[2];

		final int count = getFrameCount(spriteID);
		final byte metaFrames = data[3];
		int staticCount;

		// Frame duration; the high bit means it is given in tens
		if ((metaFrames & 0x80) != 0)
			staticCount = (metaFrames & 0x7F) * 10;
		else
			staticCount = metaFrames & 0x7F;

		byte rot = 0;
		int id = frameID;

		if (count > 0)
		{
			// With a duration of 30 and 4 records, frameID 95 selects record 3 at byte 21. Sprites
			// with records need a nonzero duration.
			final int iterator = 9 + (frameID / staticCount % count << 2);
			rot = data[iterator + 1];
			xf += data[iterator + 2];
			yf += data[iterator + 3];
			id = data[iterator] & 0xFF;
		}

		Image img = null;
		boolean tiled = true;

		// A frame with at most one image index may be a cell of a larger sheet
		if (data.length <= 9 + (count << 2) + 2 + 3)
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
			// mod is a Graphics anchor (8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER). The sheet is
			// drawn top-left, so the anchor is applied by hand.
			if ((mod & 8) > 0)
				xf -= width;
			else if ((mod & 1) > 0)
				xf -= width >> 1;

			if ((mod & 0x20) > 0)
				yf -= height;
			else if ((mod & 2) > 0)
				yf -= height >> 1;

			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipWidth = g.getClipWidth();
			final int clipHeight = g.getClipHeight();

			final int imgW = img.getWidth();
			final int imgH = img.getHeight();
			final int cols = imgW / width;

			// For a 64-wide sheet with 16-wide cells, cols is 4 and id 6 starts at x 32, one row
			// down.
			int srcX = id % cols * width;
			int srcY = id / cols * height % imgH;

			// Clip to the cell
			final int cx = max(xf, clipX);
			final int cy = max(yf, clipY);
			setClip(g, cx, cy, min(xf + width, clipX + clipWidth) - cx, min(yf + height, clipY + clipHeight) - cy);

			boolean swapped = false;
			int t;

			// Maps the cell's source position into the rotated sheet. Drawing the whole sheet
			// through the clip then shows only that cell at xf, yf.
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
					drawX = xf - (swapped ? imgH - (srcX + height) : imgW - (srcX + width));
					drawY = yf - srcY;
					break;
				case 8:
					drawX = xf - srcX;
					drawY = yf - (swapped ? imgW - (srcY + width) : imgH - (srcY + height));
					break;
				case 12:
					drawX = xf - (swapped ? imgH - (srcX + height) : imgW - (srcX + width));
					drawY = yf - (swapped ? imgW - (srcY + width) : imgH - (srcY + height));
					break;
				default:
					drawX = xf - srcX;
					drawY = yf - srcY;
					break;
			}

			// Quarter turns times 90 form the low bits, and the flip bits move to 0x2000 and
			// 0x4000. For example, rot 5 gives 90 | 0x2000.
			final int mrz = (rot & 3) * 90 | (rot & 0xC) << 11;

			if (mrz == 0)
				g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			else
				drawDirectImage(g, img, drawX, drawY, Graphics.TOP | Graphics.LEFT, mrz);

			setClip(g, clipX, clipY, clipWidth, clipHeight);
			return;
		}

		final Image i = getFrameImage(spriteID, id);
		final int mrz = (rot & 3) * 90 | (rot & 0xC) << 11;

		// Draw image with flipping
		if (mrz == 0)
			g.drawImage(i, xf, yf, mod);
		else
			drawDirectImage(g, i, xf, yf, mod, mrz);
	}

	private static int getFrameCount(final int spriteID)
	{
		return frameData[spriteID][8] & 0xFF;
	}

	private static int getSpriteWidth(final int spriteID)
	{
		return frameData[spriteID][6] & 0xFF;
	}

	static final int getSpriteHeight(final int spriteID)
	{
		return frameData[spriteID][7] & 0xFF;
	}

	private static Image getFrameImage(final int spriteID, final int id)
	{
		final int assetID = getIndexedValue(spriteID, id);

		return images[assetID];
	}

	/**
	 * frameData must already be sized to at least the sprite count. Read failures are swallowed,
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
			tileRows = new byte[imageCount][];
			frameCounts = new byte[imageCount];
			images = new Image[imageCount];

			for (i = 0; i < imageCount; i++)
			{
				// Bytes 2-4 come from the file. Bytes 0-1 are filled below from the header of a
				// sprite that uses this image.
				final byte[] row = new byte[5];
				readInto(dis, row, 2, 3);
				tileRows[i] = row;
			}

			final int frameCount = dis.readUnsignedShort();
			dis.readByte();

			for (i = 0; i < frameCount; i++)
			{
				final byte[] zeroes = new byte[8];
				readInto(dis, zeroes, 0, 8);

				final int offsetCount = dis.readByte() & 0xFF;

				// Per-frame records: image index, rotation, x and y offset
				final byte[] offsets = new byte[offsetCount * 4];
				readInto(dis, offsets, 0, offsetCount * 4);

				final int total = dis.readUnsignedShort();
				final byte[] indices = new byte[total << 1];
				readInto(dis, indices, 0, total << 1);

				// Packs the header, records and index list into the layout that drawSpriteFrame
				// reads.
				final byte[] dump = new byte[9 + offsetCount * 4 + 2 + (total << 1)];
				frameData[i] = dump;

				// Header
				System.arraycopy(zeroes, 0, dump, 0, 8);
				dump[8] = (byte) offsetCount;

				System.arraycopy(offsets, 0, dump, 9, offsetCount * 4);

				// Image index count and indices
				dump[9 + offsetCount * 4] = (byte) (total >> 8);
				dump[9 + offsetCount * 4 + 1] = (byte) total;
				System.arraycopy(indices, 0, dump, 9 + offsetCount * 4 + 2, total << 1);

				final int frameTotal = getEntryOffset(i);

				// Copy the header's first two bytes to every image this sprite uses
				for (int j = 0; j < frameTotal; j++)
				{
					final int tile = getIndexedValue(i, j);
					tileRows[tile][0] = zeroes[0];
					tileRows[tile][1] = zeroes[1];
				}
			}

			// get palette count
			paletteData = new byte[dis.readUnsignedShort()][];

			for (i = 0; i < paletteData.length; i++)
			{
				int pairs = dis.readUnsignedShort();
				final byte[] pairList = new byte[pairs * 3];
				readInto(dis, pairList, 0, pairs * 3);
				paletteData[i] = pairList;
			}

			dis.close();
		}
		catch (final Exception e)
		{
		}
	}

}
