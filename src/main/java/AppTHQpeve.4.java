import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQpeve extends MIDlet implements Runnable {
	private static boolean initialized;
	protected static GameCanvas gameCanvas;
	private static Object lock = new Object();
	private static byte[] saveData;
	private static int frameIndex;
	private static int loadStep;
	private static int menuItem;
	private static final int[] scratchInts = new int[16];
	private static boolean[] channelEnabled = {false, true, false};
	private static int[] channelMap = {0, 1, 0};
	private static int[] channelTargets = {0, 1, 0};
	private static boolean[] channelChanged = new boolean[3];
	private static int screenId;
	private static String[] stringTable = new String[191];
	private static int[] valueTable = new int[129];
	private static byte[] dataBlock;
	private static DataInputStream resourceStream;
	private static int listOffset;
	private static int listSize;
	private static boolean soundOn;
	private static boolean vibraOn;
	private static boolean paintPending;
	private static long startTime;
	private static byte[][] imageData;
	private static byte[] fontWidths;
	private static int fontHeight;
	private static byte[][] tileMaps;
	private static short[][] tileOffsets;
	private static String statusText;
	private static int charIndex;
	private static int offsetY2;
	private static long flagBits;
	private static long checksum;
	private static long elapsedTime2;
	private static byte[] bgData;
	private static byte[] stateBuffer;
	private static byte[] aliveBuffer;
	private static int lastTime3;
	private static int levelA;
	private static int bank;
	private static int chunk;
	private static byte[][] animFrames;
	private static byte[][] animData;
	private static short[] sampleLengths;
	private Timer timer;
	private static String fileSuffix;
	private static int highlightRow;
	private static int adlerSeed;
	private static int adlerLow;
	private static int adlerHigh;
	private static String[] labels;
	private static final Clock clock;
	private static int selector;
	private static int triggerId;
	private static int[] keyCodes;
	private static boolean cheatsEnabled;
	private static boolean cheatUsed;
	static boolean restricted;
	private static byte[] animStepsA;
	private static byte[] animStepsB;
	private static int barHeight;
	private static int bonus;
	private static int altValue;
	private static int stateTicks;
	private static int cycleIndex;
	private static boolean levelsUnlocked;
	private static boolean levelsShown;
	private static boolean extrasUnlocked;
	private static boolean extrasShown;
	private static boolean hasProgress;
	private static boolean hasSavedGame;
	private static byte stateCode;
	private static boolean gameDataLoaded;
	private static byte[] nameTable;
	private static int[] scoreTable;
	private static boolean savedOption;
	private static boolean[] enabledFlags;
	private static boolean[] seenFlags;
	private static boolean[] completedFlags;
	static byte modeByte;
	private static int progress;

	static final void keyPressed(int keyCode) {
		synchronized(lock) {
			if (keyCode == 0) return;
			lastTime3 = clock.elapsed();

			// Set state buffer (bits -127 to 127)
			if (keyCode >= -127 && keyCode <= 127) {
				// The mask folds negative key codes into the upper half, giving indexes 0 to 31,
				// so each buffer needs at least 32 bytes. Example: -6 becomes 250, which is index
				// 31, bit 2.
				int index = (keyCode & 255) >> 3;
				int bit = keyCode & 7;
				stateBuffer[index] |= 1 << bit;
				bgData[index] |= 1 << bit;
				aliveBuffer[index] &= ~(1 << bit);
			}

			boolean handled;

			// Handle active game state
			if (isGameActive()) {
				// While a game is active every key is consumed here. -6 also calls delayStart.
				if (keyCode == -6) {
					delayStart();
				}
				handled = true;
			} else {
				if (keyCode == -6) {
					handled = isActive(0) ? true : isActive(5);
				} else if (keyCode == -7) {
					handled = isActive(1) ? true : isActive(3);
				} else if (keyCode == 0) {
					handled = isActive(3);
				} else {
					handled = false;
				}
			}

			if (handled) return;

			int gameAction = toGameAction(keyCode);
			// A FIRE action from the canvas is dropped, and action 8 is kept only for keys that
			// isKeyMapped accepts.
			if (gameAction == 8) gameAction = 0;
			if (isKeyMapped(keyCode)) gameAction = 8;
			if (gameAction != 0) {
				checksum |= 1L << gameAction;
				flagBits |= 1L << gameAction;
				elapsedTime2 &= ~(1L << gameAction);
			}

			// Cheat codes: '*' clears, each digit adds a nibble, '#' applies the code
			if (keyCode == 42) {
				offsetY2 = 0;
			} else if (keyCode == 35) {
				if (cheatsEnabled) {
					boolean recognized = true;
					switch (offsetY2) {
					case 14664:
						if (selector == 29) {
							GameState.setDisplayedStage(GameState.maxStage);
							triggerId = 49;
						}
						break;
					case 17539:
						if (selector != 24 && selector != 45) break;
						bonus += 10;
						barHeight += 10;
						refreshTextWidth(0);
						break;
					case 25496:
					case 34631:
						break;
					case 25700:
						if (++cycleIndex >= 8) cycleIndex = 0;
						break;
					case 26228:
						if (selector == 24) {
							levelsUnlocked = true;
							levelsShown = true;
							triggerId = 50;
						}
						break;
					case 26230:
						cycleIndex = -1;
						break;
					case 26679:
						if (selector == 29) {
							GameState.setDisplayedStage(0);
							triggerId = 49;
						}
						break;
					case 34610:
						if (selector != 24 && selector != 45) break;
						restricted = false;
						levelsUnlocked = true;
						levelsShown = true;
						extrasUnlocked = true;
						extrasShown = true;
						barHeight += 60;
						refreshTextWidth(0);
						triggerId = 51;
						break;
					default:
						recognized = false;
						break;
					}
					cheatUsed |= recognized;
				}

				// These codes are checked whether or not cheatsEnabled is set.
				if (offsetY2 == 2168) {
					if (saveData == null) {
						saveData = new byte[2048];
					} else {
						saveData = null;
					}
					frameIndex = clock.elapsed();
					markAllDirty(true);
				} else if (offsetY2 == 1927 && fileSuffix != null) {
					getFrameState();
				} else if (offsetY2 == 872) {
					nextFont();
				} else if (offsetY2 == 13954) {
					charIndex++;
				} else if (offsetY2 == 13960) {
					charIndex--;
				}
				offsetY2 = -1;
			} else if (keyCode >= 48 && keyCode <= 57) {
				// Each digit shifts in one hex nibble, so pressing 1 then 2 after '*' gives 0x12 =
				// 18. After '#' the value is -1 and stays negative as digits are shifted in, so a
				// code can only match when it starts with '*'.
				offsetY2 = offsetY2 << 4 | keyCode - 48;
			}

			if (triggerPending()) {
				return;
			}
			if (gameAction != 0) {
				if (gameAction == 8 && triggerSlot(5) || gameAction == -8 && triggerSlot(4) || activateSlot(-gameAction)) {
					return;
				}
			}
			activateSlot(48);
		}
	}

	static final void keyReleased(int keyCode) {
		synchronized(lock)
		{
			if (keyCode == 0) return;

			levelA = clock.elapsed();

			// Release Key Buffer (-127 to 127)
			if (keyCode >= -127 && keyCode <= 127) {
				int index = (keyCode & 255) >> 3;
				int bit = keyCode & 7;
				// While the press bit is still set, the release is only recorded in aliveBuffer
				// and bgData stays set. bgData is cleared directly only when no press is pending.
				if ((stateBuffer[index] & 1 << bit) != 0) {
					aliveBuffer[index] |= 1 << bit;
				} else {
					bgData[index] &= ~(1 << bit);
				}
			}

			int gameAction = toGameAction(keyCode);
			if (gameAction == 8) gameAction = 0;
			if (isKeyMapped(keyCode)) gameAction = 8;

			if (gameAction != 0) {
				// Same latch rule as the key buffer, using one bit per game action in a 64-bit
				// mask. That is why the shifts use 1L.
				boolean isPressed = (checksum & 1L << gameAction) != 0L;
				if (isPressed) {
					elapsedTime2 |= 1L << gameAction;
				} else {
					flagBits &= ~(1L << gameAction);
				}
			}

		}
	}


	private static int toGameAction(int keyCode) {
		int result = 8;
		if (keyCode == 0) {
			result = (int) 8;
		} else if (keyCode == -6) {
			result = (int) 0;
		} else if (keyCode == -7) {
			result = (int) 0;
		} else {
			result = (int) ((FullCanvas) gameCanvas).getGameAction(keyCode);
		}
		return result;
	}


	private static void loadRecord(String name) {
		String recordName = new StringBuffer().append("peve").append(name).toString();
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
			if (rs == null) {
				dispatchCode(name);
				return;
			}

			if (rs.getNumRecords() == 0) {
				dispatchCode(name);
				return;
			}
			// The byte layout must mirror saveRecord exactly. A full gd record is 86 bytes.
			rs.getRecord(1, dataBlock, 0);
			byte[] data = dataBlock;
			int offset = 0;

			if (name.equals("la")) {
				highlightRow = data[offset++];
			} else if (name.equals("gd")) {
				hasProgress = readBoolean(data, offset++);
				hasSavedGame = readBoolean(data, offset++);
				stateCode = (byte) (data[offset++]);

				int i;
				for (i = 0; i < 10; i++) {
					nameTable[i] = (byte) (data[offset++]);
				}

				for (i = 0; i < 10; i++) {
					scoreTable[i] = (int) readInt(data, offset);
					offset += 4;
				}
				savedOption = readBoolean(data, offset++);

				for (i = 0; i < 4; i++) {
					enabledFlags[i] = readBoolean(data, offset++);
				}

				for (i = 0; i < 5; i++) {
					seenFlags[i] = readBoolean(data, offset++);
				}

				for (i = 0; i < 4; i++) {
					completedFlags[i] = readBoolean(data, offset++);
				}

				for (i = 0; i < 5; i++) {
					animStepsA[i] = (byte) (data[offset++]);
				}

				byte level = data[offset++];
				// channel 1 is switched on or off when its stored value changes
				if (channelMap[1] != level) {
					int current = channelMap[1];
					if (level == 0 && current != 0) {
						setChannelEnabled(false, 1);
						channelMap[1] = level;
					} else if (level != 0 && current == 0) {
						channelTargets[1] = level;
						setChannelEnabled(true, 1);
					} else {
						channelChanged[1] = true;
						channelMap[1] = level;
					}
				}

				for (i = 0; i < 5; i++) {
					animStepsB[i] = (byte) (data[offset++]);
				}

				altValue = readInt(data, offset);
				offset += 4;

				stateTicks = readInt(data, offset);
				offset += 4;

				gameDataLoaded = true;
			}
			else if (name.equals("pevegf")) {
				// The pevegf fields are read only when the gd flags already loaded allow it, so gd
				// must be loaded first.
				if(hasSavedGame && hasProgress) {
					cheatUsed = readBoolean(data, offset++);
					modeByte = (byte) (data[offset++]);
					progress = (int) readInt(data, offset);
					offset += 4;
				} else {
					resetFlags();
				}


			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// Any failure, including a missing store, falls back to dispatchCode.
			dispatchCode(name);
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
				data[offset++] = (byte) (highlightRow);
				dataLen = offset;
			} else if (name.equals("gd")) {
				offset = writeBoolean(data, offset, hasProgress);
				offset = writeBoolean(data, offset, hasSavedGame);
				offset = writeByte(data, offset, stateCode);

				int i;
				for (i = 0; i < 10; i++) {
					offset = writeByte(data, offset, nameTable[i]);
				}

				for (i = 0; i < 10; i++) {
					offset = writeInt(data, offset, scoreTable[i]);
				}
				offset = writeBoolean(data, offset, savedOption);

				for (i = 0; i < 4; i++) {
					offset = writeBoolean(data, offset, enabledFlags[i]);
				}

				for (i = 0; i < 5; i++) {
					offset = writeBoolean(data, offset, seenFlags[i]);
				}

				for (i = 0; i < 4; i++) {
					offset = writeBoolean(data, offset, completedFlags[i]);
				}

				for (i = 0; i < 5; i++) {
					offset = writeByte(data, offset, animStepsA[i]);
				}

				offset = writeByte(data, offset, (byte) channelMap[1]);


				for (i = 0; i < 5; i++) {
					offset = writeByte(data, offset, animStepsB[i]);
				}

				offset = writeInt(data, offset, altValue);
				offset = writeInt(data, offset, stateTicks);

				dataLen = offset;
			} else if (name.equals("pevegf")) {
				// With no saved game an empty record is written.
				if(hasSavedGame) {
					offset = writeBoolean(data, offset, cheatUsed);
					offset = writeByte(data, offset, modeByte);
					offset = writeInt(data, offset, progress);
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


	private static int readTableByte(int tableIndex, int rowIndex, int cellIndex) {
		byte[] data = animFrames[tableIndex];
		int rowStride = sampleLengths[tableIndex] & 65535;
		byte[] layout = animData[tableIndex];
		byte cellSize = layout[cellIndex];
		int offset = 0;

		// Accumulate offset
		for(int i = 0; i < cellIndex; i++) {
			// Columns are stored one after another. Each column takes rowStride times its cell
			// size bytes. Example: layout {1,2,4} with rowStride 10 puts column 2 at 30, and row 3
			// of it at 42.
			offset += rowStride * layout[i];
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

		short value;
		// dbmeta skips 3 bytes, then holds the two table counts. Each table follows as a length
		// byte, that many layout bytes and a 2-byte row stride.
		int pos = 3;

		bank = dataBlock[pos++] & 255;
		chunk = dataBlock[pos++] & 255;

		int total = bank + chunk;
		animData = new byte[total][];
		sampleLengths = new short[total];

		for(int i = 0; i < total; i++) {
			int len = dataBlock[pos++] & 255;
			byte[] arr = new byte[len];

			for(int j = 0; j < len; j++) {
				arr[j] = dataBlock[pos++];
			}

			animData[i] = arr;

			// signed short stored as two bytes
			value = (short)((dataBlock[pos++] & 255) << 8 | dataBlock[pos++] & 255);
			sampleLengths[i] = value;
		}

		animFrames = new byte[total][];
		boolean loaded = false;
		// /db holds 2-byte length-prefixed blocks starting at offset 4. Only the first bank tables
		// get data, and the chunk tables stay null.
		int cursor = 4;

		for(int i = 0; i < bank; i++) {
			if(animFrames[i + 0] == null) {
				if(!loaded) {
					loadResource("/db");
					loaded = true;
					for(int j = 0; j < i; j++) {
						// Skips the blocks of the tables before i, so cursor lines up with block
						// i.
						cursor += 2 + readUnsignedShort(dataBlock, cursor);
					}
				}

				int dlen = readUnsignedShort(dataBlock, cursor);
				byte[] chunk = new byte[dlen];

				System.arraycopy(dataBlock, cursor + 2, chunk, 0, dlen);
				animFrames[i + 0] = chunk;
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
		int bpp = (colorType & 3) == 1 || (colorType & 3) == 3 ? 1 : 0;
		int rowBytes = bpp != 0 ? height : width;
		int rows = bpp != 0 ? width : height;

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
		adlerSeed = 1;
		adlerLow = adlerSeed & 0xFFFF;
		adlerHigh = adlerSeed >>> 16;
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


	private static void fillClippedTriangles(Graphics g, int x, int y, int w, int h, int triType) {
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
				setClipRect(g, 0,0,128,128);
				com.nokia.mid.ui.DirectGraphics dg;
				dg = DirectUtils.getDirectGraphics(g);
				// The two triangles cover the clipped rectangle, widened one pixel to the left.
				// triType is passed as the ARGB colour.
				dg.fillTriangle(x - 1, y, x + w, y, x + w, y + h, triType);
				dg.fillTriangle(x - 1, y, x + w, y + h, x - 1, y + h, triType);
				setClipRect(g, cx, cy, cw, ch);
			}

			g.translate(tx, ty);
		}
	}


	private void changeState(int writeLanguage) {
		// Fonts and offsets are reloaded, and all 191 stringTable entries cleared, only when
		// fileSuffix was already set before the change.
		boolean updateText = fileSuffix == null;
		setLocaleIndex(writeLanguage);
		saveRecord("la");
		if(!updateText) {
			loadFonts();
			loadOffsets();
			for(int i = 0; i < 191; i++) {
				stringTable[i] = null;
			}
			System.gc();
		}

	}

	private static String getLocalizedText(int lineIndex) {
		int localeIdx;
		// With no suffix the first field of the label is used.
		if (fileSuffix == null) {
			localeIdx = 0;
		} else {
			localeIdx = indexOfItem("en,de,es,fr,it", fileSuffix);
		}
		return splitField(labels[lineIndex], localeIdx, ',');
	}



}
