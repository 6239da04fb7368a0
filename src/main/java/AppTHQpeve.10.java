import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQpeve extends MIDlet implements Runnable {
	private static boolean running;
	protected static GameCanvas canvas;
	private static Display display;
	private static int tick;
	private static Graphics graphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int keyState;
	private static int[] spriteData = new int[72];
	private static final int[] keyMap = new int[16];
	private static LayoutData[] layouts = new LayoutData[11];
	private static boolean paused;
	private static int[] modeCycle = new int[] { 0, 1, 0 };
	private static boolean[] optionFlags = new boolean[3];
	private static int[] sineTable = ((int[]) new int[129]);

	private static int selection;

	private static byte[][] imageData;
	private static byte[][] paletteData;
	private static byte[] levelData;
	private static short[][] frameTables;
	private static short[][] frameOffsets;
	private static byte[] fontWidths;
	private GameTask task;

	private static int loadStep;
	private static int loadTotal;
	private static int menuIndex;
	private static int menuTop;
	private static int statusIndex;
	private static int subtitleIndex;
	static int frameCount;
	private static final Clock clock;

	private static int viewWidth;
	private static int viewHeight;
	private static int originX;
	private static int originY;
	static StringBuffer textBuffer;
	private static StringBuffer lineBuffer;
	private static String cachedText;
	private static byte[] saveData;
	static final byte[] headerBytes;
	private static byte[] rankThresholds;
	private static String defaultName;
	private static int elapsedTime;
	static boolean showOutcome;
	private static int world;
	private static int level;
	private static int pendingUnlocks;
	private static boolean levelCleared;
	private static int shownCount;
	private static int penaltyCount;
	private static int mistakeCount;
	private static int finishTime;
	private static boolean flawless;
	private static byte[] scoreFlags;
	private static int[] highScores;
	private static boolean unlocksSeen;
	private static boolean[] levelUnlocked;
	private static boolean[] levelCompleted;
	private static boolean[] worldIntroSeen;
	private static int offsetX;
	private static int offsetY;
	static int pieceSize;
	static int liveCount;
	private static int cachedStatusIndex;
	private static String statusText;
	private static int outcomeIndex;
	private static int hintIndex;
	private static String highlightText;
	private static String inputText;

	/**
	 * Values in fixed point carry 12 fractional bits, so toFixed(3) is 12288 and 1.0 is 4096.
	 */
	static final int toFixed(int n1) {
		return n1 << 12;
	}

	/**
	 * The arithmetic shift rounds toward negative infinity, so fromFixed(-1) is -1, not 0.
	 */
	static final int fromFixed(int n1) {
		return n1 >> 12;
	}

	private static int cellX(int col, int row) {
		return originX + row * 12 + col * 12 + offsetX - viewWidth / 2;
	}

	private static int cellY(int col, int row) {
		return originY + 78 - 42 + offsetY - viewHeight / 2;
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
			// Once the caption has gone, the message is dropped, except in state -5, where it is
			// kept.
			if (GameState.state != -5) {
				GameState.message = null;
			}
		}
	}

	private static final void drawSlantedBlock(Graphics gfx, int color, int x, int y, int count, int length, boolean flip) {
		setColor(gfx, color);

		// Each column sits i / 2 pixels lower than the first, which gives a slope of one pixel per
		// two columns. A flip mirrors it to the left, and a count of 0 or less draws nothing.
		int i = count;

		while (--i >= 0) {
			drawVLine(gfx, x + (flip ? -i : i), y + i / 2, y + i / 2 + length);
		}
	}

	private static void drawSpinner(boolean sleep, boolean maxTime) {
		Graphics g = graphics;

		// One cycle lasts 4000 ms in 100 ms steps. Steps 3 to 23 show frame 111, the steps either
		// side of that ramp through 109 and 110, and the rest show 108.
		int what = (maxTime ? elapsedTime : getTimeLeft()) / 100 % 40;
		int ang = 0;

		if (what == 1 || what == 25) {
			ang = 1;
		} else if (what == 2 || what == 24) {
			ang = 2;
		} else if (what >= 3 && what <= 23) {
			ang = 3;
		}

		drawSpriteFrame(g, 7, 6, 108 + ang % 4, 3);
	}

	private static final boolean isStateResumable() {
		return GameState.state == -3 || GameState.state == -6;
	}

	private static void drawPiece(Graphics g, int colour, int x, int y) {
		// This return also keeps the divide by targetCount further down from ever seeing zero.
		if (GameState.targetCount == 0) {
			return;
		}

		int time = elapsedTime;

		if (GameState.isSpecialStage() && GameState.shotCount > 0) {
			// Capping the time freezes the pulse phase after 60 s instead of letting it run on.
			if (time > 60000) {
				time = 60000;
			}

			// The radius is four thirds of pieceSize, with a floor of 28 pixels. A pieceSize of 18
			// gives 24, raised to 28, and 30 gives 40.
			int ballRadius_fixed = (pieceSize << 2) / 3;
			int ballRadius = max(ballRadius_fixed, 114688 >> 12);
			// Each piece's phase is offset by colour * 512 / targetCount, so the pieces pulse out
			// of step with one another.
			int radius = ballRadius + sinScaled((time >> 1) + colour * 512 / GameState.targetCount, 4);
			setColor(g, 284303);
			// This darker arc is 12 pixels wider and is shifted up and left, so it shows as an
			// offset rim behind the ball.
			fillArc(g, x - radius - 3, y - radius - 9, (radius << 1) + 12, (radius << 1) + 12, 202, 45);
			setColor(g, 10282485);
			fillArc(g, x - radius, y - radius, radius << 1, radius << 1, 202, 45);
			setColor(g, 16777215);
			fillArc(g, x - radius, y - radius, (radius << 1) - 1, (radius << 1) - 1, 219, 11);
		} else if (GameState.state == 4) {
			final int ballRadius = GameState.hitRadius;
			// The bar thickness is two thirds of the hit radius in pixels, so a hitRadius of 36 <<
			// 12 gives 72 / 3 = 24.
			int w_pixels = fromFixed(ballRadius) << 1;
			w_pixels /= 3;
			int h_pixels = w_pixels;
			int bolt_w, bolt_h, bolt_x, bolt_y;

			bolt_h = min(128, 128) / 2;
			// Colour 0 lays the bar out horizontally, with a length of 64 and a thickness of 2 *
			// h_pixels. Any other colour swaps the two.
			bolt_w = colour == 0 ? bolt_h : h_pixels << 1;
			bolt_h = colour == 0 ? h_pixels << 1 : bolt_h;
			bolt_x = colour == 0 ? x - bolt_w / 2 : x - w_pixels;
			bolt_y = colour == 0 ? y - h_pixels : y - bolt_h / 2;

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
						drawVLine(g, bolt_x + i, bolt_y + 7, bolt_y + bolt_h - 7 - 1);
						drawVLine(g, bolt_x + bolt_w - i - 1, bolt_y + 7, bolt_y + bolt_h - 7 - 1);
					}

					if (bolt_w > 7 * 2) {
						drawHLine(g, bolt_x + 7, bolt_y + i, bolt_x + bolt_w - 7 - 1);
						drawHLine(g, bolt_x + 7, bolt_y + bolt_h - i - 1, bolt_x + bolt_w - 7 - 1);
					}
				} else {
					drawRect(g, bolt_x + i, bolt_y + i, bolt_w - (i << 1) - 1, bolt_h - (i << 1) - 1);
				}
			}

			drawSpriteFrame(g, 60, bolt_x, bolt_y, 0);
			drawSpriteFrame(g, 60, bolt_x + bolt_w - 7, bolt_y, 1);
			drawSpriteFrame(g, 60, bolt_x, bolt_y + bolt_h - 7, 2);
			drawSpriteFrame(g, 60, bolt_x + bolt_w - 7, bolt_y + bolt_h - 7, 3);
			bolt_x = colour == 0 ? x - bolt_w / 2 + 7 : x - w_pixels / 2;
			bolt_y = colour == 0 ? y - h_pixels / 2 : y - bolt_h / 2 + 7;
			// The inner thickness is forced even, so 25 becomes 24.
			bolt_w = colour == 0 ? bolt_w - 7 * 2 : h_pixels - h_pixels % 2;
			bolt_h = colour == 0 ? h_pixels - h_pixels % 2 : bolt_h - 7 * 2;
			setColor(g, 30618);
			drawBorder(g, bolt_x, bolt_y, bolt_w, bolt_h);
			setColor(g, 41167);
			fillRect(g, bolt_x + 1, bolt_y + 1, bolt_w - 2, bolt_h - 2);

			final int bolt_gap = colour == 0 ? bolt_w / 6 : bolt_h / 6;

			// The clip keeps the sweeping bands inside the bar. Every saveClip must be matched by
			// restoreClip before the clip changes again.
			saveClip(g);
			setClipRect(g, bolt_x + 1, bolt_y + 1, bolt_w - 2, bolt_h - 2);

			if (colour == GameState.shotCount) {
				final int bolt_offset = sinScaled(elapsedTime >> 2, colour == 0 ? bolt_w : bolt_h) - bolt_gap * 3;

				setColor(g, 50687);

				if (colour == 0) {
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
			final int bolt_start = ((colour == 0 ? bolt_w : bolt_h) - (bolt_gap * 6 - bolt_gap / 2)) / 2;

			int i = 6;

			while (--i >= 0) {
				if (colour == 0) {
					fillRect(g, bolt_x + bolt_start + i * bolt_gap, bolt_y + 1, bolt_gap / 2, bolt_h - 2);
				} else {
					fillRect(g, bolt_x + 1, bolt_y + bolt_start + i * bolt_gap, bolt_w - 2, bolt_gap / 2);
				}
			}
		} else {
			boolean lastShot = GameState.singleShot && colour != GameState.shotCount;
			final int ballRadius = GameState.getHitRadius();
			int radius = fromFixed(ballRadius);
			final int smallBallRadius = GameState.hitRadius;
			int smallBallRadius_pixels = fromFixed(smallBallRadius);
			int arctime = 0;
			int addshock = 0;

			if (lastShot) {
				g.setColor(16777215);
			} else {
				// The shimmer and jitter run only while the game is not active and the time limit
				// has not passed.
				arctime = !isActive() && time <= GameState.getTimeLimit()
						? (frameCount * 66 % 360)
						: 0;
				addshock = !isActive() && time <= GameState.getTimeLimit()
						? sinScaled(frameCount * 50, 1)
						: 0;
				g.setColor(2523306);
			}

			// Half the height draws the ring as a flattened ellipse, which reads as lying on the
			// floor.
			drawArc(g, x - smallBallRadius_pixels - addshock, y - smallBallRadius_pixels / 2 - addshock,
					(smallBallRadius_pixels << 1) + (addshock << 1), smallBallRadius_pixels + (addshock << 1)
					, arctime, 360);
			setColor(g, 16777215);
			drawArc(g, x - radius, y - radius / 2, radius << 1, radius, 0, 360);
		}
	}

	private static void drawBevelBox(int x, int y, int w, int h, boolean push) {
		final Graphics g = graphics;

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
		Graphics g = graphics;

		final int darkColor = mask ? 4471328 : 16304928;
		final int lightColor = mask ? 6770706 : 16767560;

		setColor(g, darkColor);
		drawBorder(g, x, y, w, h);
		setColor(g, lightColor);
		drawBorder(g, x + 1, y + 1, w - 2, h - 2);
		setColor(g, darkColor);
		drawBorder(g, x + 1, y + h / 3 - 1, w - 2, h * 2 / 3);
	}

	private static void drawFrame(int x, int y, int width, int height) {
		Graphics g = graphics;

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

	private static void drawBorder(Graphics g, int x, int y, int w, int h) {
		drawThickBorder(g, x, y, w, h, 1);
	}

	private static void drawThickBorder(Graphics g, int x, int y, int w, int h, int t)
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

	private static void drawScoreList() {
		renderFrame();
		drawStatusBar();
		drawSoftKeys();
		drawScrollBars(false);

		final int count = GameState.stage;
		final Graphics g = graphics;

		int t = getTimeLeft();

		if (GameState.isStatusOk()) {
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

				// When the radius reaches 64 the item counts as shown. shownCount only ever rises,
				// and only until finishTime is set.
				if (radius < 64) {
					drawSpriteFrame(g, 52, 8 + offset, radius > 7 ? radius : 7, frameCount);
				} else {
					if (radius < 76) {
						final int tts = 10000 - t;

						setColor(g, 10282485);

						for (int j = 0; j < 6; j++) {
							final int ang = j * 360 / 6;
							int p1 = tts + sinScaled(j * 47 + i * 7, 40);

							if (p1 >= 40) {
								p1 %= 40;
								p1 = p1 * 50 / 40;

								final int px = 8 + cosScaled(ang, p1);
								final int py = radius + sinScaled(ang, p1);

								drawVLine(g, px, py - 2, py + 2);
								drawHLine(g, px - 2, py, px + 2);
							}
						}
					}

					int rem_items = (count - i);

					if (finishTime == -1 && rem_items > shownCount) {
						shownCount = rem_items;
					}
				}
			}

			if (finishTime == -1) {
				// This fires once 7 + t / 8 exceeds 128, which happens from t = 976 on. It is
				// recorded once, because finishTime stays set.
				if (7 + t / 8 > 128) {
					finishTime = clock.now();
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

					if (finishTime == -1 && rem_items > shownCount) {
						shownCount = rem_items;
					}
				}
			}

			if (finishTime == -1) {
				// Item 0 trails the others, so the list is finished when that item passes 92.
				if (y + t / 7 > 92) {
					finishTime = clock.now();
				}
			}
		}
	}

	private static void drawHeader(boolean mid) {
		renderFrame();
		drawStatusBar();
		drawSoftKeys();
		drawScrollBars(false);

		final int time = getTimeLeft();

		// The flawless flag is only ever set here and is never cleared.
		if (time >= 2000 && penaltyCount == 0 && mistakeCount == 0) {
			flawless = true;
		}

		final int percent = getProgressPercent();
		int range = -1;

		// The first threshold exceeded wins, so the order of rankThresholds sets priority. If no
		// threshold is exceeded, range stays -1 and string 178 is used.
		for (int i = 0; i < 4; i++) {
			if (percent > rankThresholds[i]) {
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
		final Layer layer = getCurrentLayer();
		if (layer == null) {
			return;
		}
		// Each drawSprite pushes a state that the popState after it must undo. Skipping a pop
		// leaves the offsets of later drawing wrong.
		drawSprite(layerState, 0, offsetY);
		layer.paint(graphics);

		popState();

		final Graphics g = graphics;

		drawSprite(downArrowState, 0, offsetY);

		if (Layer.canScrollDown()) {
			drawSpriteFrame(g, 7, screenWidth / 2, screenHeight / 2, 3);
		}

		popState();

		drawSprite(upArrowState, 0, offsetY);

		if (Layer.canScrollUp()) {
			drawSpriteFrame(g, 7, screenWidth / 2, screenHeight / 2, 2);
		}

		popState();
	}

	private static String buildStatusText() {
		// The text is rebuilt only when the index differs from the cached one.
		if (statusIndex != cachedStatusIndex) {
			setText("{h}");
			textBuffer.append(getString(135 + statusIndex));
			statusText = textBuffer.toString();
		}

		return statusText;
	}

	private static String buildScoreText() {
		setText(getString(83));
		textBuffer.append('|');

		final int[] score_table = AppTHQpeve.highScores;
		final byte[] name_table = AppTHQpeve.scoreFlags;

		// Both score arrays must hold at least 10 entries. Lines are separated by '|', with none
		// after the last.
		for (int i = 0; i < 10; i++) {
			lineBuffer.setLength(0);
			lineBuffer.append(getString(84));

			// A zero flag shows the default name.
			final String name = name_table[i] == 0 ? defaultName : getString(85);
			final int score = score_table[i];

			replaceArg(lineBuffer, 0, String.valueOf(i + 1));
			replaceArg(lineBuffer, 1, name);
			replaceArg(lineBuffer, 2, String.valueOf(score));

			textBuffer.append(lineBuffer.toString());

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
		return getString(139 + subtitleIndex);
	}

	private static String getModeText() {
		if (showOutcome) {
			return getString(149 + outcomeIndex);
		} else {
			return getString(162 + hintIndex);
		}
	}

	private static String buildHintText() {
		boolean hasIntro = !worldIntroSeen[world];

		if (hasIntro) {
			setText(getString(128 + world));
		}

		// The unlock notice is added after the world intro, or replaces the text entirely when the
		// intro has already been seen.
		if (pendingUnlocks > 0 && !unlocksSeen) {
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
		if (levelCleared) {
			// World 2, level 5 uses the string of the next world.
			setText(getString(91 + (world == 2 && level == 5 ? world + 1 : world)));

			// Two separators leave a blank line before the remaining-pieces note.
			if (countLivePieces() > 0) {
				textBuffer.append('|');
				textBuffer.append('|');
				textBuffer.append(getString(86));
			}
		} else {
			setText(getString(87 + outcomeIndex));
		}

		return textBuffer.toString();
	}

	private static String getRankText() {
		int offset;

		switch (world) {

			case 0:
				offset = level;
				break;

			case 1:
				offset = 8 + level;
				break;

			case 2:
				offset = 16 + level;
				break;

			case 3:
				offset = 23 + level;
				break;

			default:
				offset = 0;
				break;
		}

		return getString(97 + offset);
	}

	private static void drawListItems(int scroll, boolean right) {
		final int items = getCounterLimit();

		if (items < 1) {
			return;
		}

		final Graphics g = graphics;
		final int j = 8;
		final int fs = 1;
		final int fh = getFontHeight(fs);
		final int iy = 60;
		final int row_h = fh + 2;
		// As many rows are shown as fit in 43 pixels, plus one.
		final int num_rows = 43 / row_h + 1;
		final int list_h = (num_rows - 1) * row_h + j * 2 + 1;
		final int current = getCounter();
		final int top_gap = (iy - ((num_rows - 1) * (fh + 2)) - j * 2 - 1) / 2;
		final int yy = top_gap + 43 + scroll * (fh + 2);
		final int xx = right ? 121 : 7;
		final int margin = (right) ? 10 : 6;

		saveClip(g);
		setClipRect(g, 7, top_gap + 43, 100 + 2 * 7, list_h);

		for (int i = 0; i <= current; i++) {
			final String item = getItemText(current - i);
			getTextWidth(fs, (Object) item);
			final int y = yy - i * row_h;

			checkHighlight(item);
			drawString(fs, item, xx, y + row_h / 2, margin);
		}

		final int below = items - current;

		for (int i = 0; i < below; i++) {
			final String item = getItemText(current + i);
			getTextWidth(fs, (Object) item);
			final int y = yy + j * 2 + 1 + (i - 1) * row_h;

			checkHighlight(item);
			drawString(fs, item, xx, y + row_h / 2, margin);
		}

		restoreClip(g);

		final int gap = 4;
		final int textw = getTextWidth(0, (Object) getItemText(current));

		// The box height is j * 2 + 1 = 17, matching the gap left for the selected row.
		drawBevelBox(right ? (xx - textw - gap) : 3, yy, textw + 2 * gap, j * 2 + 1, true);

		final String selected = getItemText(current);

		checkHighlight(selected);
		saveClip(g);
		setClipRect(g, 7, yy + 2, 100 + 2 * 7, 13);
		getFontHeight(0);
		drawString(0, selected, xx, yy + j, margin);
		restoreClip(g);

		// The arrows appear only when there are items beyond the current one in that direction.
		if (current > 0) {
			final long sp = !right ? packState(7, 38, 8, 5) : 31806835577585669L;

			drawSprite(sp, 0, 0);
			drawSpriteFrame(g, 7, screenWidth / 2, screenHeight / 2, 2);
			popState();
		}

		if (current < items - 1) {
			final long sp = !right ? packState(7, 103, 8, 5) : 31807114750459909L;

			drawSprite(sp, 0, 0);
			drawSpriteFrame(g, 7, screenWidth / 2, screenHeight / 2, 3);
			popState();
		}
	}

	private static final void checkHighlight(String text) {
		text.equals(highlightText);
	}

}
