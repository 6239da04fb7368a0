import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpeve extends MIDlet implements Runnable {
	private static boolean running;
	static int maxWaitMs = 60;
	protected static GameCanvas canvas;
	private static Display display;
	private static AppTHQpeve instance;
	private static byte[] buffer2;
	private static int screenHeight;
	private static int cursorY;
	private static final int[] buffer = new int[16];
	protected static final Object[] slots = new Object[11];
	private static CacheSlot[] channels = new CacheSlot[1];
	private static boolean loaded;
	private static int[] channelMap = { 0, 1, 0 };
	private static int[] stats;
	private static DataInputStream audioStream;
	private static int count;
	private static int audioPosition;
	private static int audioOffset;
	private static int[] counterValues;
	private static boolean loaded2;
	private static boolean imagesReady;
	private static boolean audioReady;
	private static boolean hasPendingFrame;
	private static long lastTime2;
	private static boolean started;
	private static boolean buttonDown;
	private static byte[][] frameData;
	private static byte[][] tileRows;
	private static Image[] images;
	private static byte[] frameCounts;
	private static int imageCount;
	private static boolean dirtyFlag2;
	private static int bank;
	private static int chunk;
	private static int depth;
	private static int counterA;
	private static int counterB;
	private static int pendingEvent;
	private static boolean[] flags3;
	private static int pendingMask;
	private static int eventMask;

	// Handles the lowest pending event bit; returns true once no events are left.
	private boolean processEvents() {
		for (int bit = 0; bit < 32; bit++) {
			int flag = 1 << bit;
			boolean pending;
			if (pending = (pendingMask & flag) != 0) {
				// The bit is cleared before its handler runs, so the same event is not handled
				// again on the next call.
				pendingMask &= ~flag;
				stats[1]++;
			}

			if (pending) {
				switch (flag) {
				case 1:
					saveRecord("gd");
					break;
				case 2:
					loadRecord("gd");
					break;
				case 4:
					saveRecord("pevegf");
					break;
				case 8:
					resetCounters();
					break;
				case 16:
					loadRecord("pevegf");
					break;
				case 64:
					resetFlags();
					resetState();
					saveRecord("pevegf");
					saveRecord("gd");
					break;
				case 128:
					this.changeState(counterB);
					readGameLinkProperties();
				}
				// Only the lowest pending bit is handled per call, so each call does at most one
				// save, load or reset; the loading loop calls again until the mask is empty.
				break;
			}
		}

		return pendingMask == 0;
	}

	private static void resetStats() {
		stats[1] = 0;
		queueCommand(1000);
	}

	// Advances loading for the given step; returns true once everything is ready.
	private static boolean runLoadStep(int step, int mask) {
		eventMask = mask;

		boolean busy = false;
		for (int n = 0; n < 1; ++n) {
			if (channels[n] != null && channels[n].isBusy(true)) {
				busy = true;
				break;
			}
		}

		// While a channel is busy, loading makes no progress and the progress counters restart.
		if (busy) {
			stats[0] = 1;
			stats[1] = 0;
		} else {
			long start = Clock.now();
			if (!started) {
				lastTime2 = start;
				int events = 0;
				int bits;
				// Only the low 24 bits of the mask become events; higher bits are ignored here.
				if ((bits = eventMask & 16777215) != 0) {
					pendingMask |= bits;

					// count the set bits
					for (int rest = bits; rest != 0; rest &= rest - 1) {
						++events;
					}
				}

				// With no events queued, event handling counts as already finished.
				hasPendingFrame = events == 0;
				if (!hasPendingFrame) {
					stats[0] = events;
					stats[1] = 0;
				}

				started = true;
			} else {
				boolean changed = true;
				if (!buttonDown && step == count) {
					int[] expected = null;
					int[] current = counterValues;
					if (expected != null && current != null) {
						changed = expected.length != current.length;
						for (int n = expected.length - 1; !changed && n >= 0; --n) {
							changed = expected[n] != current[n];
						}
					} else {
						changed = !(expected == null && current == null);
					}
				}

				if (!changed) {
					if (loaded2 && imagesReady && audioReady && hasPendingFrame) {
						// Even when everything is ready, completion waits until at least 1000 ms
						// have passed since loading began; clearing started makes the next call
						// begin a fresh run.
						if (start - lastTime2 >= 1000L) {
							started = false;
							eventMask = 0;
							pendingEvent = 55;
							running = false;
							return true;
						}
					} else {
						int budget = maxWaitMs;
						boolean progressed;
						// One stage advances per pass, in the order images, audio, index entries,
						// events; the do-while makes at least one pass per call, then stops once
						// maxWaitMs is used.
						do {
							progressed = false;
							if (!imagesReady) {
								imagesReady = loadImages();
								progressed = true;
							} else if (!audioReady) {
								if (audioStream == null) {
									Class cls = instance.getClass();
									audioStream = new DataInputStream(cls.getResourceAsStream("/audio"));
									audioOffset = 0;
									audioPosition = 0;
								}

								audioReady = loadNextSound();
								progressed = true;
							} else if (!loaded2) {
								openIndex();
								loaded2 = readEntries();
								progressed = true;
							} else if (!hasPendingFrame) {
								hasPendingFrame = instance.processEvents();
								progressed = true;
							}
						} while (progressed && Clock.now() - start < budget);
					}
				} else {
					buttonDown = false;
					count = step;
					counterValues = null;
					if (hasPendingFrame) {
						stats[0] = 0;
						stats[1] = 0;
					}

					int missingImages = 0;

					// frameCounts is reused as a per-image "needed" mark, so it must be cleared
					// before marking.
					for (int n = 0; n < imageCount; ++n) {
						frameCounts[n] = 0;
					}

					// mark every image used by the entries needed for this step
					for (int entry = 0; entry < 78; ++entry) {
						boolean needed = false;
						if (frameData[entry] != null) {
							// An entry is needed when its table byte shares a bit with the current
							// step.
							if ((readTableByte(6, entry, 0) & count) != 0) {
								needed = true;
							} else if (counterValues != null) {
								for (int n = counterValues.length - 1; n >= 0; --n) {
									if (counterValues[n] == entry) {
										needed = true;
										break;
									}
								}
							}
						}

						if (needed) {
							int total = getEntryOffset(entry);

							for (int n = 0; n < total; ++n) {
								int image = getIndexedValue(entry, n);
								frameCounts[image] = 1;
							}
						}
					}

					// Unneeded images are dropped; needed ones not yet loaded count as missing.
					for (int n = 0; n < imageCount; ++n) {
						if (frameCounts[n] == 0) {
							images[n] = null;
						} else if (images[n] == null) {
							++missingImages;
						}
					}

					audioPosition = 0;
					dirtyFlag2 = true;
					imagesReady = missingImages == 0;
					int missingSounds = 0;

					for (int slot = 0; slot < 11; ++slot) {
						boolean needed;
						if (needed = isAudioAvailable(slot)) {
							++missingSounds;
						}

						// A sound that is no longer needed is cleared, and any channel holding it
						// is released.
						if (!needed) {
							slots[slot] = null;

							for (int n = 0; n < 1; ++n) {
								if (channels[n] != null && channels[n].getLayout() != null) {
									LayoutData layout;
									if ((layout = channels[n].getLayout()).index == slot) {
										channels[n].release();
										channels[n].handle = null;
									}
								}
							}
						}
					}

					audioReady = missingSounds == 0;
					int pending;
					loaded2 = (pending = countPending()) == 0;
					stats[0] += missingImages + missingSounds + pending;
				}
			}
		}

		return false;
	}
}
