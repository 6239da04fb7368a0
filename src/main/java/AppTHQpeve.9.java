import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQpeve extends MIDlet implements Runnable {
	private static boolean initDone;
	private static Display display;
	private static AppTHQpeve instance;
	private static Object lock = new Object();
	private static byte[] dataBuffer;
	private static int tick;
	private static Graphics graphics;
	private static int mode;
	private static int subMode;
	private static int timer;
	private static int[] intTable = new int[72];
	private static int frameCounter;
	private static final int[] keyBuffer = new int[16];
	protected static final Object[] loadedObjects = new Object[11];
	private static ResourceEntry[] resourceEntries = new ResourceEntry[11];
	private static boolean running;
	private static int[] channelStates = {0, 1, 0};
	private static int[] defaultChannelStates = {0, 1, 0};
	private static boolean[] channelActive = new boolean[3];
	private static int[] channelIds = {-1, -1, -1};
	private static int[] lookupTable = new int[129];
	private static int lastTime;
	private static int frameTime;
	private static byte[][] tileRows;
	private static byte[][] paletteData;
	private static int imageCount;
	private static short[][] frameShorts;
	private static short[][] barData;
	private static String title;
	private static byte[] particleRows;
	private static int loadStep;
	private static int loadTotal;
	static int animPhase;
	private static boolean soundEnabled;
	private static byte[][] levelData;
	private static int stageId;
	private static int gridWidth;
	private static int gridHeight;
	private static int originX;
	private static int originY;
	private static int baseOffsetY;
	private static int[] frameOffsetX;
	private static int[] frameOffsetY;
	private static byte[] codeBytes;
	private static byte[] byteBuffer;
	private static byte[][] frameData2;
	private static int frameCount;
	private static byte[] frameParamA;
	private static byte[] frameParamB;
	static int cycleCounter;
	private static int screenMode;
	private static int elapsedTime;
	private static int altValue;
	private static int choice;
	private static int targetIndex;
	private static int offsetX;
	private static int offsetY;
	static int avatarId;
	static int avatarOffset;
	static int iconBase;
	static int iconVariants;
	static boolean showBonus;
	static int arrowDir;

	/**
	 * Draws one frame: a fixed scene when GameState.level is -1000, otherwise the play field and
	 * its overlays. The pushState at the start and the popState at the end bracket all of it, and
	 * no path returns between them.
	 */
	private static void renderFrame() {
		final long stateFlags = 8388736L;

		pushState(8388736L, 0, 0);

		if (GameState.level == -1000) {
			final Graphics g = AppTHQpeve.graphics;
			offsetX = 64;
			offsetY = baseOffsetY;

			setColorArgb(g, 10282485);
			fillRectangle(g, 0, 0, 128, 42);

			setColorArgb(g, 13665327);
			fillRectangle(g, 0, 42, 128, 86);

			drawSpokes(g, 16748800, 63, -13, 109, 73, true);
			drawSpokes(g, 16759552, 64, -13, 109, 73, false);
			drawSpokes(g, 12897202, 84, 14, 27, 36, false);
			drawSpokes(g, 15128479, 86, 18, 23, 30, false);
			drawSpokes(g, 16711159, 88, 22, 19, 24, false);

			setColorArgb(g, 15128479);
			drawVerticalLine(g, 96, 23, 51);
			drawVerticalLine(g, 97, 23, 51);
			drawVerticalLine(g, 98, 23, 51);

			drawSpokes(g, 16412934, 82, 12, 31, 9, false);

			// frames are drawn back to front
			for (int i = 0; i < frameCount; i++) {
				final int n = frameCount - i - 1;
				final int x = frameOffsetX[n] + originX + offsetX - gridWidth / 2;
				int y = frameOffsetY[n] + originY + offsetY - gridHeight / 2;

				final byte type;
				int spriteId;
				int drawY;
				int frame;
				// A byteBuffer value of -127 marks a layered figure. Any other value is the frame
				// index, and codeBytes is read unsigned (0..255) as the sprite id.
				if ((type = byteBuffer[n]) != -127) {
					spriteId = codeBytes[n] & 0xff;
					drawY = y;
					frame = type;
				} else {
					// composite figure built from several sprite layers
					final byte[] data = frameData2[n];

					final boolean flag = frameParamB[n] < 0;
					final boolean idle = n > 0 && altValue == 0;
					final boolean still = n > 0 && !flag && !idle;
					// A negative frameParamB freezes the figure on frame 0, because k stays 0.
					// Otherwise it follows cycleCounter.
					final int k = flag ? 0 : cycleCounter;
					final boolean first = n == 0;

					y -= 4;
					final byte byte0 = frameParamA[n];
					final byte byte1 = data[0];

					drawSprite(g, 32, x, y - 6);

					// This is a 1-pixel bob on odd steps: k=1 or 3 gives 1, and k=0 or 2 gives 0.
					// In Java a negative k leaves remainder -1 or -3, which gives no bob.
					final int i5;
					if (k % 4 == 1 || k % 4 == 3)
						i5 = 1;
					else
						i5 = 0;

					// The layer order below is the stacking order, since later sprites cover
					// earlier ones. Ids are base + (byte1<<1) + byte0. For example, byte1=1 and
					// byte0=1 give 23 from base 20.
					drawSpriteFrame(g, (byte1 == 1 ? 30 : 28) + byte0, x, y, k);
					drawSpriteFrame(g, 20 + (byte1 << 1) + byte0, x, y + i5, data[4]);

					if (first) {
						drawSprite(g, byte0 + 33, x, y + i5 - (byte1 == 1 ? 1 : 0));
					}
					drawSprite(g, byte0 + 8, x, y + i5);
					drawSpriteFrame(g, byte0 + 14, x, y + i5, data[2]);
					drawSpriteFrame(g, 16 + (byte1 << 1) + byte0, x, y + i5, data[3]);
					drawSpriteFrame(g, 10 + (byte1 << 1) + byte0, x, y + i5, data[1]);

					spriteId = 24 + (byte1 << 1) + byte0;
					drawY = y;
					frame = still ? 0 : k;
				}
				drawSpriteFrame(g, spriteId, x, drawY, frame);
			}

			final int markerX = cellX(7, 13);
			final int markerY = cellY(7, 13) - (altValue == 0 ? 3 : 7);
			drawSprite(g, 32, markerX, markerY - 1 - (altValue == 0 ? 3 : 1));
			drawSpriteFrame(g, getStateCode(-1), markerX, markerY, 0);

		} else {

			final Graphics g = AppTHQpeve.graphics;
			setColorArgb(g, GameState.backgroundColor);
			fillRectangle(g, 0, 0, 128, 128);

			if (GameState.level == 4) {
				// Positions are fixed-point with 12 fraction bits. For example, 0x34000 >> 12 = 52
				// px.
				final int cx = GameState.cursorX >> 12;
				final int cy = GameState.cursorY >> 12;
				// The four boxes mirror each other around a 4-px gap. With left=40, w=22: the left
				// box spans 40..62 and the right box spans 66..88 = 128-left. Once a shot exists,
				// lockedY replaces the cursor row.
				final int left = min(52, cx);
				final int top = min(73, GameState.shotCount == 0 ? cy : GameState.lockedY >> 12);
				final int w = 62 - left;
				final int h = 83 - top;
				final int color = 1140850688;
				fillClippedTriangles(g, left, top, w, h, color);
				fillClippedTriangles(g, 66, top, w, h, color);
				fillClippedTriangles(g, left, 87, w, h, color);
				fillClippedTriangles(g, 66, 87, w, h, color);
			}

			int i = GameState.targetCount;
			// Targets are walked from last to first, so target 0 is painted over the others.
			while (--i >= 0) {
				final int j = i;
				final boolean done = GameState.shotDone[j];
				final int x = GameState.shotX[j] >> 12;
				final int y = GameState.shotY[j] >> 12;
				final int now = AppTHQpeve.elapsedTime;

				// drawPiecesFirst decides whether a piece goes under the icon (here) or over it
				// (below).
				if (drawPiecesFirst() && !done && GameState.isTargetVisible(j)) {
					drawPiece(g, j, x, y);
				}
				// Frames advance every 100 ms, shifted by j so neighbours are out of step. For
				// example, elapsedTime 1250 and j=2 give frame 14.
				int k = showBonus && AppTHQpeve.elapsedTime < GameState.getTimeLimit()
						? AppTHQpeve.elapsedTime / 100 + j : 0;
				final int j4 = getSpriteWidth(avatarId);

				if (GameState.level == 2 && GameState.selectedIndex == j) {
					drawSpriteFrame(g, avatarId, x, y, 0);
					final int age;
					// The black disc grows over 250 ms, e.g. j4=20 and age=125 give r=5. It stays
					// at full size until 3650 ms.
					if ((age = now - GameState.firstShotTime) < 250) {
						final int r = age * j4 / 2 / 250;
						setColorArgb(g, 0);
						fillArcShape(g, x - r, y - r, r << 1, r << 1, 0, 360);
					} else if (age < 3650) {
						final int r = j4 / 2;
						setColorArgb(g, 0);
						fillArcShape(g, x - r, y - r, r << 1, r << 1, 0, 360);
					}
				}

				// Breaking out skips only the icon. A shot target is shown only under revealAll,
				// under revealSelected for the selected one, or for 500 ms after the shot on
				// levels -3, -5 and -6. An unshot target needs hasBonus.
				drawTarget: {
					if (done) {
						if (!GameState.revealAll && (!GameState.revealSelected || GameState.selectedIndex != j)) {
							boolean fading;
							if (GameState.level == -3 || GameState.level == -6 || GameState.level == -5) {
								final int sinceShot = AppTHQpeve.elapsedTime - GameState.shotTime;
								fading = GameState.selectedIndex == j && sinceShot < 500;
							} else {
								fading = false;
							}
							if (!fading) {
								break drawTarget;
							}
						}
					} else if (!GameState.hasBonus) {
						break drawTarget;
					}

					if (GameState.level != 2) {
						if (GameState.level == 1) {
							boolean highlighted;
							if (targetIndex >= 0) {
								if (targetIndex == 0) {
									highlighted = getStateCode(-1) % GameState.targetCount == j;
								} else {
									highlighted = j % 2 == 0;
								}
							} else {
								highlighted = false;
							}
							if (highlighted) {
								boolean flag4;
								switch (altValue) {
								case 0:
									flag4 = choice == 0;
									break;
								case 1:
									flag4 = choice == 2;
									break;
								case 2:
									flag4 = false;
									break;
								case 3:
									flag4 = choice == 4 || choice == 1;
									break;
								default:
									flag4 = false;
									break;
								}
								if (!done) {
									drawSprite(g, iconBase, x, y);
								}
								if (done) {
									if (flag4) {
										drawSprite(g, iconBase, x, y);
										drawSpriteFrame(g, 55, x, y, k);
									} else {
										drawSpriteFrame(g, iconBase, x, y, targetIndex + 1);
									}
								}
							} else if (!done) {
								drawSprite(g, iconBase, x, y);
							}
						} else if (GameState.level == 4) {
							drawSprite(g, iconBase + (done ? 1 : 0), x, y);
						} else if (GameState.level != -2 && GameState.level != -4) {
							if (GameState.level == -3) {
								// Each phase lasts 2000 ms, giving a 12000 ms cycle, and targets
								// are staggered by 1650 ms. Phase 0 rises through the clip box,
								// 1-2 hold, 3 sinks, and 4-5 draw nothing. For example, t=1000
								// gives offset 7, so the sprite is drawn at y+8.
								final int t = now + j * 1650;
								final int pulseFrame = t / 2000 % 6;
								final int offset = t % 2000 * 15 / 2000;

								saveClip(g);
								setClipRect(g, x - 6, y - 15, 12, 15);
								if (pulseFrame == 0) {
									drawSpriteFrame(g, iconBase, x, y - offset + 15, k);
								} else if (pulseFrame == 1 || pulseFrame == 2) {
									drawSpriteFrame(g, iconBase, x, y, k);
								} else if (pulseFrame == 3) {
									drawSpriteFrame(g, iconBase, x, y + offset, k);
								}
								restoreClip(g);
							} else if (iconVariants > 0) {
								drawSpriteFrame(g, iconBase + (iconVariants > 1 ? j : 0), x, y, k);
							}
						} else {
							final int j2 = iconBase + (GameState.level == -4 && altValue == 3 ? 2 : 0);
							// Only odd targets are drawn on levels -2 and -4. On -2, the first
							// pair uses frame 0 and the last two use frame 2.
							if (j % 2 == 1) {
								k = 1;
								if (GameState.level == -2) {
									if (j <= 1)
										k = 0;
									else if (j >= GameState.targetCount - 2)
										k = 2;
								}
								int i2 = 0;
								if (GameState.level == -4) {
									i2 = -5;
									if (j == 1) {
										drawSpriteFrame(g, j2, x - 22, y + 22 + 11 - i2, 0);
										drawSpriteFrame(g, j2, x, y + 22 - i2, 1);
									} else if (j == GameState.targetCount - 1) {
										drawSpriteFrame(g, j2, x, y + 22 - i2, 1);
										drawSpriteFrame(g, j2, x + 22, y + 22 - 11 - i2, 1);
										drawSpriteFrame(g, j2, x + 44, y + 22 - 22 - i2, 1);
										drawSpriteFrame(g, j2, x + 66, y + 22 - 33 - i2, 1);
										drawSpriteFrame(g, j2, x + 88, y + 22 - 44 - i2, 1);
									}
								}
								saveClip(g);
								// The plain piece is drawn before the clip is set. The shot
								// version is then wiped in over it at 1 px per 10 ms, reaching
								// full width (88) after 880 ms.
								if (j == GameState.shotCount - 1) {
									drawSpriteFrame(g, j2, x, y + 22 - i2, k);
									// the latest piece is revealed gradually
									setClipRect(g, x - 33, y + 22 - 22, min(88, (now - GameState.shotTime) / 10), 44);
								}
								if (GameState.level == -4 && done) {
									drawSpriteFrame(g, j2 + 1, x, y + 22 - i2, k);
									if (altValue != 3) {
										drawSpriteFrame(g, j2 + 1, x + 11, y + 22 - 5 - i2, k);
									}
								} else {
									drawSpriteFrame(g, j2 + (done ? 1 : 0), x, y + 22 - i2, k);
								}
								restoreClip(g);
							}
						}
					}
				}

				if (GameState.level == 4) {
					if (GameState.endTime == 0 || now < GameState.endTime + 1200) {
						drawPiece(g, j, x, y);
					}
				} else if (!drawPiecesFirst() && (!done || GameState.isSpecialStage()) && GameState.isTargetVisible(j)
						&& (!GameState.isSpecialStage() || j == 0)) {
					drawPiece(g, j, x, y);
				}

				if (GameState.level == -5 && GameState.selectedIndex == j) {
					final int growTime = AppTHQpeve.elapsedTime - GameState.firstShotTime;
					final int maxRadius = GameState.splashRadius >> 12;
					final int radius;
					// The radius grows by growTime*14/4096 px, e.g. 1000 ms gives 3 px, and is
					// capped at twice splashRadius. The hint appears once it passes splashRadius.
					if ((radius = min(maxRadius << 1, growTime * 14 >> 12)) > maxRadius) {
						GameState.hint = getText(179);
					}
					final int px = GameState.shotX[j] >> 12;
					final int py = GameState.shotY[j] >> 12;
					setColorArgb(g, 16777215);
					// The splash is an ellipse half as tall as it is wide.
					fillArcShape(g, px - radius, py - radius / 2, radius << 1, (radius << 1) / 2, 0, 360);
					drawPiece(g, j, px, py);
				}

				if (GameState.level == 2 && GameState.selectedIndex == j) {
					final int age;
					// Timeline after 1950 ms: for 1700 ms sprite 77 is shown, then for 250 ms a
					// shrinking disc, then nothing.
					if ((age = now - GameState.firstShotTime) > 1950) {
						final int fade;
						if ((fade = age - 250 - 1700) <= 1700) {
							drawSpriteFrame(g, 77, x, y, j != 0 && isWaveMode() ? 1 : 0);
							continue;
						}
						if (1700 < fade && fade < 1950) {
							final int r = (1950 - fade) * j4 / 2 / 250;
							setColorArgb(g, 0);
							fillArcShape(g, x - r, y - r, r << 1, r << 1, 0, 360);
						}
						continue;
					}
					if (age > 250) {
						if (j == 0) {
							drawSpriteFrame(g, iconBase, x, y, k);
							continue;
						}
						// two interleaved wave lines across the sprite
						for (int j1 = -j4 / 3; j1 < j4 / 3; j1++) {
							final int wave = scaledCos((j1 * (isWaveMode() ? 3 : 1)
									+ AppTHQpeve.elapsedTime / (isWaveMode() ? 10 : 20) << 9) / j4, j4) / 8;
							if (isWaveMode()) {
								final int spread = stageId == 29 && !isGameActive() ? randomMod(j4 / 8)
										: waveHeight(j1 % 4);
								setColorArgb(g, 255);
								fillRectangle(g, x + j1, y + wave - spread, 2, 2 + (spread << 1));
								setColorArgb(g, 65535);
								fillRectangle(g, x + j1 + 2, y - wave / 2 - spread, 2, 2 + (spread << 1));
							} else {
								setColorArgb(g, 255);
								fillRectangle(g, x + j1, y + wave, 2, 2);
								setColorArgb(g, 65535);
								fillRectangle(g, x + j1 + 2, y + wave / 2, 2, 2);
							}
						}
					}
				}
			}

			final int now = AppTHQpeve.elapsedTime;
			final int x = GameState.cursorX >> 12;
			final int y = GameState.cursorY >> 12;

			// The cannon sits avatarOffset px from the cursor along the angle.
			final int cannonX = x + scaledSin(GameState.angle, avatarOffset);
			final int cannonY = y - scaledCos(GameState.angle, avatarOffset);

			if ((GameState.isMovingStage() || GameState.level == -4)
					&& (!GameState.isSpecialStage() || GameState.shotCount < 1)) {
				drawSprite(g, 48, x - 1, y + 6);
			}

			if (GameState.canFire() || (GameState.isSpecialStage() && now < 60000)) {
				// (angle+16)*16/512 = (angle+16)/32, so one frame covers 32 angle units and the
				// +16 rounds to the nearest frame.
				drawSpriteFrame(g, 47, cannonX, cannonY, (GameState.angle + 16 << 4) / 512);
			}

			if (GameState.level == 2) {

				if (GameState.canFire() || now > 60000) {
					drawSpriteFrame(g, avatarId, x, y, 0);
				}

			} else {

				final int diffTime = now - GameState.shotTime;

				// The avatar recoils 1 px per 100 ms down-left for up to 500 ms.
				final boolean recoiling = !((GameState.isSpecialStage() && GameState.shotCount < 2)
						|| !GameState.isMovingStage() || GameState.selectedIndex == -1 || diffTime >= 500);

				if (recoiling) {
					drawSpriteFrame(g, avatarId, x - diffTime / 100, y + diffTime / 100, 0);

				} else if (GameState.isSpecialStage() && GameState.shotCount > 1 && diffTime > 500) {
					drawSpriteFrame(g, avatarId, x - 5, y + 5, 0);

				} else if (!isGameActive() && stageId == 29 && GameState.isSpecialStage()
						&& GameState.shotCount > 0 && GameState.shakeActive) {
					final int offsetX2 = randomMod(4) - randomMod(4);
					final int offsetY2 = randomMod(4) - randomMod(4);
					drawSpriteFrame(g, avatarId, x + offsetX2, y - offsetY2, 0);

				} else if (GameState.level != 4 || GameState.endTime == 0 || now < GameState.endTime + 1200) {
					drawSpriteFrame(g, avatarId, x, y, 0);
				}
			}

			if (GameState.level == 4 && stageId == 29 && !isGameActive()) {
				final int flashTime = AppTHQpeve.elapsedTime;
				// Between 1200 and 2200 ms after the end, the screen flashes white and black on
				// alternating animPhase values.
				if (GameState.endTime != 0 && flashTime > GameState.endTime + 1200
						&& flashTime < GameState.endTime + 2200) {
					if (AppTHQpeve.animPhase % 2 == 0)
						setColorArgb(g, 16777215);
					else
						setColorArgb(g, 0);
					fillRectangle(g, 0, 0, 128, 128);
				}
			}

			// Drawn a second time so the cannon also sits above the avatar and the flash.
			if (GameState.canFire() || (GameState.isSpecialStage() && now < 60000)) {
				drawSpriteFrame(g, 47, cannonX, cannonY, (GameState.angle + 16 << 4) / 512);
			}

			if (GameState.level == 3 || GameState.level == 4) {
				final int boxTime = AppTHQpeve.elapsedTime;
				// The result box appears 2200 ms after the end.
				if (GameState.endTime != 0 && boxTime >= GameState.endTime + 2200) {
					final int boxWidth = min(126, scaledSize(84, 80));
					// Subtraction binds before >>, so this centres the box: width 100 gives boxX
					// 14.
					final int boxX = 128 - boxWidth >> 1;

					setColorArgb(g, 4865827);
					drawBorder(g, boxX, 13, boxWidth, 101);

					setColorArgb(g, 7099411);
					drawBorder(g, boxX + 4, 17, boxWidth - 8, 93);

					final int i1 = boxWidth - 26;
					final int pageX = boxX + 13;
					setColorArgb(g, 16777215);
					fillRectangle(g, pageX, 27, i1, 73);

					// folded page corner
					setColorArgb(g, 16054007);
					// Each of the 36 lines is one pixel longer than the one above, forming a
					// triangle in the lower right of the page.
					final int i3 = pageX + i1 - 36 - 1;
					int j3 = 36;
					while (--j3 >= 0) {
						drawLine(g, i3 + 36, 98 - j3, i3 + j3 - 1, 98 - j3);
					}

					setColorArgb(g, 13554646);
					drawVerticalLine(g, pageX + i1 / 10, 27, 99);

					if (GameState.level == 4) {
						if (i1 - 4 > 56) {
							setColorArgb(g, 4603241);
							drawBorder(g, pageX + 6, 36, i1 - 12, 55);
							setColorArgb(g, 1774646);
							drawBorder(g, pageX + 8, 38, i1 - 16, 51);
						} else {
							setColorArgb(g, 1774646);
							drawBorder(g, pageX + 1, 28, i1 - 2, 71);
						}

						drawSpriteFrame(g, 61, 36, 63, 0);
						drawSpriteFrame(g, 61, 64, 63, 1);

						final int i2 = boxX + boxWidth / 2;
						final boolean correct;
						switch (altValue) {
						case 0:
							correct = choice == 5;
							break;
						case 1:
							correct = choice == 7 || choice == 4;
							break;
						case 2:
							correct = choice == 6;
							break;
						case 3:
							correct = choice == 6 || choice == 7;
							break;
						default:
							correct = false;
							break;
						}
						if (correct) {
							drawSpriteFrame(g, 62, boxX + boxWidth / 2 + arrowDir, 63, arrowDir < 0 ? 0 : 1);
							drawSpriteFrame(g, 77, i2, 46, 1);
						} else {
							drawSpriteFrame(g, 77, i2, 46, 0);
						}
					} else {
						drawHorizontalLine(g, pageX + (i1 << 1) / 10, 39, pageX + i1 * 7 / 10);
						drawHorizontalLine(g, pageX + (i1 << 1) / 10, 43, pageX + i1 * 7 / 10);
						drawHorizontalLine(g, pageX + (i1 << 1) / 10, 48, pageX + i1 * 7 / 10);
						drawRectangle(g, pageX + i1 - i1 * 5 / 20, 39, i1 * 3 / 20, i1 * 3 / 20);

						// The three row marks appear 500, 1000 and 1500 ms after the box.
						if (boxTime >= GameState.endTime + 2200 + 500) {
							final int j4 = pageX + i1 - i1 * 6 / 40;
							final boolean markerVisible;
							switch (altValue) {
							case 0:
								markerVisible = choice == 1 || choice == 7;
								break;
							case 1:
								markerVisible = choice == 1;
								break;
							case 2:
								markerVisible = choice == 5 || choice == 1;
								break;
							case 3:
								markerVisible = choice == 0;
								break;
							default:
								markerVisible = false;
								break;
							}
							drawSpriteFrame(g, 77, j4, 44, markerVisible ? 1 : 0);
						}

						drawHorizontalLine(g, pageX + (i1 << 1) / 10, 57, pageX + i1 * 7 / 10);
						drawHorizontalLine(g, pageX + (i1 << 1) / 10, 61, pageX + i1 * 7 / 10);
						drawHorizontalLine(g, pageX + (i1 << 1) / 10, 66, pageX + i1 * 7 / 10);
						drawRectangle(g, pageX + i1 - i1 * 5 / 20, 57, i1 * 3 / 20, i1 * 3 / 20);

						if (boxTime >= GameState.endTime + 2200 + 1000) {
							final boolean flag3 = altValue == 3 && (choice == 2 || choice == 3);
							drawSpriteFrame(g, 77, pageX + i1 - i1 * 6 / 40, 62, flag3 ? 1 : 0);
						}

						drawHorizontalLine(g, pageX + (i1 << 1) / 10, 75, pageX + i1 * 7 / 10);
						drawHorizontalLine(g, pageX + (i1 << 1) / 10, 79, pageX + i1 * 7 / 10);
						drawHorizontalLine(g, pageX + (i1 << 1) / 10, 84, pageX + i1 * 7 / 10);
						drawRectangle(g, pageX + i1 - i1 * 5 / 20, 75, i1 * 3 / 20, i1 * 3 / 20);

						if (boxTime >= GameState.endTime + 2200 + 1500) {
							drawSpriteFrame(g, 77, pageX + i1 - i1 * 6 / 40, 81, 0);
						}
					}
				}
			}

			final int captionTime = AppTHQpeve.elapsedTime;
			drawCaption(captionTime - GameState.shotTime, 350, 700, 350, 85, 0, GameState.message);

			if (GameState.level == -5) {
				drawCaption(captionTime - GameState.pendingTime, 350, 700, 350, 51, 0, GameState.hint);
			}

			if (GameState.level == -5) {
				// After 60000 ms with unshot targets left, the status caption is timed from the
				// 60000 mark.
				if (captionTime > 60000 && GameState.shotCount < GameState.targetCount) {
					drawCaption(captionTime - 60000, 700, 700, -1, 64, 0, GameState.statusText);
				} else if (GameState.pendingTime > 0) {
					drawCaption(captionTime - GameState.pendingTime, 700, 700, -1, 64, 0, GameState.statusText);
				}
			} else {

				int time;
				if (captionTime < GameState.getTimeLimit()) {
					time = captionTime - GameState.shotTime;
				} else {
					time = captionTime - GameState.endTime;
				}
				final boolean flag = GameState.level == 3 || GameState.level == 4;
				if (GameState.level == 2 && GameState.shotCount > 0) {
					// On level 2 the status caption is held back 3400 ms after a shot.
					time = captionTime - GameState.shotTime - 3400;
				}

				drawCaption(time, 700, 700, flag ? 350 : -1, 64, 0, GameState.statusText);
			}

			// The spinner appears 4900 ms plus the stage timeout after the end, except on stage 33
			// or in screenMode 2.
			if (stageId != 33 && GameState.endTime != 0
					&& AppTHQpeve.elapsedTime > GameState.endTime + GameState.getStageTimeout() + 700 + 1200 + 3000
					&& screenMode != 2) {
				drawSpinner(true, true);
			}
		}
		popState();
	}
}
