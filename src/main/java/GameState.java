/**
 * Runs one timed aiming mini game chosen by miniGameId, keeping all round state in static fields.
 * resetGame configures the mode and places the targets and then the cursor. Each frame,
 * updateFrame turns fire presses into cursor launches along a rotating angle, and updateShots
 * scores hits and runs the 60000 ms clock. Once the round ends and a stage delay passes,
 * updateShots calls AppTHQpeve.finishMiniGame. Positions are fixed-point values on a 128-unit
 * field, converted with toFixed and fromFixed, and targets live in three parallel ten-slot arrays
 * used up to targetCount.
 */
abstract class GameState {
	/**
	 * -1000 matches no case, so until a mode is set getLoadMask returns -1 and getStageTimeout
	 * returns 0.
	 */
	static int miniGameId = -1000;
	/**
	 * Each mode maps to a single bit; modes -6 and -3 share 4096.
	 */
	static final int getLoadMask() {
		switch (miniGameId) {
			case -6: return 4096;
			case -5: return 16384;
			case -4: return 8192;
			case -3: return 4096;
			case -2: return 2048;
			case -1: return 1024;
			case 0: return 32;
			case 1: return 64;
			case 2: return 128;
			case 3: return 256;
			case 4: return 512;
			default:   return -1;
		}
	}

	/**
	 * Fixed-point quotient of 85 and 100, multiplied into cursorSpeed on each frame the cursor
	 * moves.
	 */
	private static int slowdownFactor = AppTHQpeve.divFixed(85, 100);

	static int cursorX;
	static int cursorY;
	/**
	 * Aim direction, kept in 0..511 by the modulo in updateFrame.
	 */
	static int angle;
	/**
	 * Copied from angle on every frame that fire charges a launch.
	 */
	private static int launchAngle;
	/**
	 * Fixed-point speed, capped at 12288; zero means the cursor is at rest.
	 */
	private static int cursorSpeed;
	/**
	 * Signed; its sign flips on each press, so the aim sweeps back and forth.
	 */
	private static int angleStep;
	/**
	 * A zero x marks a slot that placeTargets still has to fill.
	 */
	static int[] targetCenterX = new int[10];
	static int[] targetCenterY = new int[10];
	static boolean[] targetHit = new boolean[10]; 
	static int targetCount;
	private static int timerSeconds;
	static int hitRadius; 
	/**
	 * Drained by the size of angleStep on each released frame and reset to 768 on each hit;
	 * running out costs one point on a first-press hit.
	 */
	private static int energy;
	private static boolean energyDepleted;
	/**
	 * Presses since the last hit; more presses give a lower hitScore.
	 */
	private static int pressCount;
	private static int totalTouches;
	static boolean finishDelayHalfOver; 
	private static int avatarHeight; 
	/**
	 * Seconds part of the countdown; the minutes come from getTimerPrefix.
	 */
	static char[] timerDigits = {'6', '0'};
	static int roundScore; 
	static char[] roundScoreDigits = {'0', '0', '0'};
	static int lastHitTime; 
	static int hintTime; 
	static int displayX;
	static int displayY;
	static int endTime; 
	static int firstHitTime; 
	static int maxRoundScore; 
	static int lastHitIndex; 
	static boolean miniGameFinished; 
	static int hitScore; 
	static String gradeText; 
	static String hint; 
	static String statusText; 
	static boolean sequentialTargets;
	static boolean showUnhitIcons;
	static boolean showHitIcons;
	static boolean snapTargetToCursor;
	static boolean wasPressed; 
	static String lastLabel; 
	static int savedY; 
	static int backgroundColor; 
	static int hitCount;  
	static int roundScoreDigitCount; 

	/**
	 * Must run before updateFrame and updateShots for a new round. It records the menu choice,
	 * configures the mode, resets the round counters, and places targets before the cursor,
	 * because placeCursor avoids the targets.
	 */
	static final void resetGame() {
	    
	    if(AppTHQpeve.examMode){
	    AppTHQpeve.recordExamChoice();
	    }else{
	    AppTHQpeve.recordTreatmentChoice();
	    }
        // placeTargets only fills slots whose x is 0, so the slots must be cleared first.
        for (int i = 0; i < 10; ++i) {
            targetCenterX[i] = 0;
            targetCenterY[i] = 0;
        }
        // Each mode sets the target count, whether targets must be hit in order, the icon flags,
        // and the sprite ids stored in AppTHQpeve.
        switch (miniGameId) {
            case 0: 
            case 1: 
                // For example, an extraTargetCount of 2 gives 4 targets.
                targetCount = 2 + extraTargetCount();
                sequentialTargets = false;
                showUnhitIcons = true;
                showHitIcons = true;
                snapTargetToCursor = false;
                AppTHQpeve.avatarId = 53;
                AppTHQpeve.iconBase = 54;
                AppTHQpeve.targetIconStyle = 2;
                AppTHQpeve.animateTargetIcons = true;
                break;
            case 2: 
                targetCount = 2;
                sequentialTargets = false;
                showUnhitIcons = false;
                showHitIcons = false;
                snapTargetToCursor = true;
                AppTHQpeve.avatarId = 56;
                AppTHQpeve.iconBase = 57;
                AppTHQpeve.targetIconStyle = 1;
                AppTHQpeve.animateTargetIcons = true;
                break;
            case 3: 
                targetCount = 2;
                sequentialTargets = true;
                showUnhitIcons = false;
                showHitIcons = false;
                snapTargetToCursor = true;
                AppTHQpeve.avatarId = 58;
                AppTHQpeve.iconBase = 0;
                AppTHQpeve.targetIconStyle = 0;
                AppTHQpeve.animateTargetIcons = false;
                break;
            case 4: 
                targetCount = 2;
                sequentialTargets = true;
                showUnhitIcons = false;
                showHitIcons = false;
                snapTargetToCursor = false;
                AppTHQpeve.avatarId = 59;
                AppTHQpeve.iconBase = 0;
                AppTHQpeve.targetIconStyle = 0;
                AppTHQpeve.animateTargetIcons = false;
                savedY = 0;
                break;
            case -1: 
                targetCount = 2;
                sequentialTargets = true;
                showUnhitIcons = false;
                showHitIcons = false;
                snapTargetToCursor = true;
                AppTHQpeve.avatarId = 63;
                AppTHQpeve.iconBase = 0;
                AppTHQpeve.targetIconStyle = 0;
                AppTHQpeve.animateTargetIcons = false;
                break;
            case -2: 
                targetCount = 6 + extraTargetCount();
                sequentialTargets = true;
                showUnhitIcons = true;
                showHitIcons = true;
                snapTargetToCursor = false;
                AppTHQpeve.avatarId = 64;
                AppTHQpeve.iconBase = 65;
                AppTHQpeve.targetIconStyle = 1;
                AppTHQpeve.animateTargetIcons = false;
                break;
            case -3: 
                targetCount = 2 + extraTargetCount();
                sequentialTargets = false;
                showUnhitIcons = true;
                showHitIcons = false;
                snapTargetToCursor = false;
                AppTHQpeve.avatarId = 67;
                AppTHQpeve.iconBase = 68;
                AppTHQpeve.targetIconStyle = 1;
                AppTHQpeve.animateTargetIcons = true;
                break;
            case -4: 
                targetCount = 4 + extraTargetCount();
                sequentialTargets = true;
                showUnhitIcons = true;
                showHitIcons = true;
                snapTargetToCursor = false;
                AppTHQpeve.avatarId = 69;
                AppTHQpeve.iconBase = 70;
                AppTHQpeve.targetIconStyle = 1;
                AppTHQpeve.animateTargetIcons = false;
                break;
            case -5: 
                targetCount = 2 + extraTargetCount();
                sequentialTargets = false;
                showUnhitIcons = true;
                showHitIcons = false;
                snapTargetToCursor = false;
                AppTHQpeve.avatarId = 74;
                AppTHQpeve.iconBase = 75;
                AppTHQpeve.targetIconStyle = 1;
                AppTHQpeve.animateTargetIcons = false;
                break;
            default:{
                    new StringBuffer().append("Unimplemented mini game: ").append(miniGameId).toString();
                    break;   
                }
        }

	        // avatarHeight must be set before targets and cursor are placed, since both use it.
	        avatarHeight = AppTHQpeve.toFixed(AppTHQpeve.getSpriteHeight(AppTHQpeve.avatarId));
	        AppTHQpeve.formatInt(timerDigits, 0);
	        timerSeconds = 60;
	        // Subtraction binds before the shift: a table value of 3 gives 57344 - (2 << 12) =
	        // 49152.
	        hitRadius = 57344 - (AppTHQpeve.hitRadiusByDifficulty[AppTHQpeve.difficulty] - 1 << 12);    
	        // For example, a sprite height of 40 gives 28, which placeCursor keeps as a margin
	        // from each side.
	        AppTHQpeve.avatarOffset = AppTHQpeve.getSpriteHeight(AppTHQpeve.avatarId) * 7 / 10;
	        // A table value of 2 gives a step of 15 angle units per frame.
	        angleStep = 12 + (AppTHQpeve.angleStepByDifficulty[AppTHQpeve.difficulty] - 1) * 3;
	        energy = 768;
	        energyDepleted = false;
	        pressCount = 0;
	        totalTouches = 0;
	        hitScore = 0;
	        lastHitTime = -1;
	        hintTime = -1;

	        gradeText = null;
	        hint = null;
	        statusText = null;
	        lastHitIndex = -1;
	        firstHitTime = -1;
	        angle = 0;
	        hitCount = 0;
	        miniGameFinished = false;
	        endTime = 0;
	        setRoundScore(0);
	        finishDelayHalfOver = false;
	        // For example, 4 targets give a maximum of 28.
	        maxRoundScore = targetCount * 7;
	        // Modes without their own case fall to the default color.
	        switch (miniGameId) {
	            case -6:
	            case -3:
	            case 1:
	            case 2:
	            case 4: {
	                backgroundColor = 11318199;
	                break;
	            }
	            case -4: {
	                backgroundColor = 13880245;
	                break;
	            }
	            case 0: {
	                backgroundColor = 10730519;
	                break;
	            }
	            default: {
	                backgroundColor = 15645576;
	                break;
	            }
	        }
	        // generateTargets can lower targetCount when placement fails, and placeCursor then
	        // checks only the remaining targets.
	        generateTargets(false);
	        clearTargetHits();
	        placeCursor();
	    }
        

	/**
	 * Runs once per frame. It first moves the cursor along launchAngle with decaying speed, then
	 * handles the fire key: holding it charges a launch, and releasing it rotates the aim.
	 */
	static final void updateFrame() {
		
		if (cursorSpeed != 0) {
			int dx = AppTHQpeve.cosScaled(launchAngle, cursorSpeed);
			int dy = -AppTHQpeve.sinScaled(launchAngle, cursorSpeed);
			int nx = cursorX + dx;
			int ny = cursorY + dy;
			// These modes narrow the right bound by 8.
			int offset = (isSpecialStage() || miniGameId == -4 || miniGameId == -3 || miniGameId == -6) ? 8 : 0;
			// Tries the full step first, then x alone, then y alone, so the cursor slides along a
			// boundary instead of stopping dead.
			if (isValidPosition(nx, ny, true)) {
				cursorX = nx;
				cursorY = ny;
			} else if (isValidPosition(nx, cursorY, true)) {
				cursorX = nx;
			} else if (isValidPosition(cursorX, ny, true)) {
				cursorY = ny;
			}
			// For example, an offset of 8 clamps x to at most toFixed(120).
			cursorX = AppTHQpeve.clamp(cursorX, 0, AppTHQpeve.toFixed(128 - offset));
			// Each frame scales the speed by slowdownFactor, so the cursor slows down.
			cursorSpeed = AppTHQpeve.mulFixed(cursorSpeed, slowdownFactor);
		}

		if (AppTHQpeve.isFireHeld()) {
			// Counts a press once, on its first held frame.
			if (!wasPressed) { 
				wasPressed = true; 
				++pressCount; 
				++totalTouches; 
			}
			if (miniGameId == -5) {
				if (lastHitIndex != -1) {
					int now = AppTHQpeve.getMiniGameTime();
					// Mode -5 follow-up: the time since the first hit, times 14, is measured
					// against hitRadius. Under half changes nothing, up to hitRadius adds 3, and
					// later subtracts the last hitScore.
					int elapsed = (now - firstHitTime) * 14;
					if (elapsed < hitRadius / 2) { 
						hint = AppTHQpeve.getString(180); 
						hintTime = now; 
					} else if (elapsed <= hitRadius) { 
						setRoundScore(roundScore + 3); 
						hint = AppTHQpeve.getString(181); 
						hintTime = now; 
					} else if (hintTime == -1) { 
						setRoundScore(roundScore - hitScore); 
						hint = AppTHQpeve.getString(179); 
						hintTime = now; 
					}
				}
			}
			// Each held frame adds divFixed(3, 5), up to 12288, so a longer hold gives a faster
			// launch. In mode -5 the follow-up check above runs first, so a press is judged before
			// lastHitIndex is cleared.
			if (canFire()) {
				lastHitIndex = -1;
				firstHitTime = -1;
				launchAngle = angle;
				cursorSpeed += AppTHQpeve.divFixed(3, 5);
				if (cursorSpeed > 12288) {
					cursorSpeed = 12288;
				}
				if (AppTHQpeve.animPhase % 2 == 0) {
					++AppTHQpeve.cycleCounter;
				}
			}
		} else {
			if (!energyDepleted) { 
				// At a step of 15, the energy of 768 drops below zero on the 52nd released frame,
				// which later costs one score point.
				energy -= AppTHQpeve.abs(angleStep); 
				if (energy < 0) { 
					energyDepleted = true; 
				} 
			}
			if (wasPressed) { 
				angleStep = -angleStep; 
			}
			// In special stages the aim stops rotating after two hits.
			if (!isSpecialStage() || hitCount < 2) { 
				// Adding 512 before the modulo keeps the angle in 0..511 when angleStep is
				// negative.
				angle = (angle + (512 + angleStep)) % 512; 
			}
			wasPressed = false;

			// Mode -5: if no second press comes, the deduction still happens once the window has
			// passed.
			if (miniGameId == -5 && lastHitIndex != -1 && hintTime == -1) {
				int now = AppTHQpeve.getMiniGameTime();
				int elapsed = (now - firstHitTime) * 14;
				if (elapsed >= hitRadius) { 
					setRoundScore(roundScore - hitScore); 
					hint = AppTHQpeve.getString(179); 
					hintTime = now; 
				}
			}
		}
	}

	/**
	 * Runs once per frame. It refreshes the countdown digits and tests for hits while the round
	 * runs. It sets endTime when all targets are hit or time is up, then finishes the mini game
	 * after the stage delay.
	 */
	static final void updateShots() {
		int now = AppTHQpeve.getMiniGameTime();

		// getMiniGameTime is a millisecond clock here, and the round lasts 60000 of it.
		if (endTime == 0 && now < 60000 && hitCount < targetCount) {
			// For example, now = 12345 gives 47 seconds left.
			int secLeft = (60000 - now) / 1000;
			if (secLeft != timerSeconds) {
				AppTHQpeve.formatInt(timerDigits, secLeft % 60);
				timerSeconds = secLeft;
			}
		}

		if (endTime == 0 && now < 60000 && hitCount < targetCount) {
			// Sequential modes test only the target at index hitCount; other modes test every
			// target.
			if (sequentialTargets) {
				// After the first hit, special stages score by the aim angle while fire is held:
				// 312..328 is a perfect hit and 288..352 a plain one, so an angle of 300 gives
				// type 1.
				if (isSpecialStage() && hitCount > 0) {
					if (!targetHit[hitCount] && AppTHQpeve.isFireHeld()) {
						int type = (angle >= 312 && angle <= 328) ? 2 : ((angle >= 288 && angle <= 352) ? 1 : 0);
						if (type != 0) {
							recordHit(hitCount, targetCenterX[hitCount], targetCenterY[hitCount], type);
						}
					}
				} else {
					tryHitTarget(hitCount);
				}
			} else {
				for (int i = 0; i < targetCount; ++i) {
					tryHitTarget(i);
				}
			}
		}

		if (endTime == 0) {
			int later = AppTHQpeve.getMiniGameTime();
			if ((hitCount >= targetCount && targetCount > 0) || later > 60000) {
				// Mode -5 holds off endTime until the scaled time since the first hit passes twice
				// hitRadius, so the follow-up can finish; a hitRadius of 49152 needs more than
				// 7021 ms.
				if (miniGameId == -5) {
					int elapsed = (later - firstHitTime) * 14;
					if (elapsed > hitRadius << 1) {
						endTime = later;
					}
				} else {
					endTime = later;
				}
				if (later > 60000 && statusText == null) {
					statusText = AppTHQpeve.getString(182);
				}
			}
		}

		// For example, mode 0 waits 1200 + 2500 = 3700 ms after endTime and sets
		// finishDelayHalfOver after 1850 ms.
		int timeout = 1200 + getStageTimeout();
		if (endTime != 0) {
			if (now - endTime > timeout) {
				miniGameFinished = true;
				AppTHQpeve.finishMiniGame();
				return;
			}
			if (now - endTime > timeout >> 1 && !finishDelayHalfOver) {
				finishDelayHalfOver = true;
			}
		}
	}

	private static void generateTargets(boolean firstCall) {
		if (sequentialTargets) {
			// Special stages place one target and copy it into every other slot, so all hits land
			// on one spot.
			if (isSpecialStage()) {
				placeTargets(1);
				int x = targetCenterX[0];
				int y = targetCenterY[0];
				for (int i = 1; i < targetCount; ++i) {
					targetCenterX[i] = x;
					targetCenterY[i] = y;
				}
				return;
			}
			// Mode 4 uses two fixed targets and sets arrowDir to 14 plus randomMod(7), negated
			// when randomMod(2) gives 0.
			if (miniGameId == 4) {
				AppTHQpeve.arrowDir = 14 + AppTHQpeve.randomMod(7);
				if (AppTHQpeve.randomMod(2) < 1) {
					AppTHQpeve.arrowDir = -AppTHQpeve.arrowDir;
				}
				int targetY = 51;
				int targetX = 64;
				targetCenterX[0] = AppTHQpeve.toFixed(targetX);
				targetCenterY[0] = AppTHQpeve.toFixed(targetY);
				targetCenterX[1] = AppTHQpeve.toFixed(14);
				targetCenterY[1] = AppTHQpeve.toFixed(85);
				return;
			}
			// Other sequential modes lay targets out 11 apart from left to right, alternating
			// between two rows that both rise with the index. For example, in mode -2 target 0
			// sits at (20, 104) and target 1 at (31, 59).
			int startY = 104;
			int oddStartY = 64 - 5 * (miniGameId == -4 ? 2 : 0);
			for (int i = 0; i < targetCount; ++i) {
				int tx = 64 + (i - 4 + (miniGameId == -4 ? 2 : 0)) * 11;
				int ty = (i % 2 == 0 ? startY : oddStartY) - i * 5 - i / 2;
				targetCenterX[i] = AppTHQpeve.toFixed(tx);
				targetCenterY[i] = AppTHQpeve.toFixed(ty);
			}
		} else if (miniGameId == 2) {
			targetCenterX[0] = AppTHQpeve.toFixed(42);
			targetCenterY[0] = AppTHQpeve.toFixed(58);
			targetCenterX[1] = AppTHQpeve.toFixed(86);
			targetCenterY[1] = AppTHQpeve.toFixed(36);
		} else {
			placeTargets(targetCount);
		}
	}

	/**
	 * Tries random spots until count slots are filled, giving each slot its own horizontal column
	 * so targets spread across the field.
	 */
	private static void placeTargets(int count) {
		int attempts = 0;
		int i = 0;
		while (i < count) {
			if (targetCenterX[i] == 0) {
				int fixedRadius = hitRadius << 1;
				int radius = AppTHQpeve.fromFixed(fixedRadius);
				int margins = radius + (count == 1 ? radius : 0);
				int totalSpace = 128 - margins;
				int spacing = totalSpace / count;
				// For example, if the radius comes to 24 and count is 4, spacing is 104 / 4 = 26,
				// and slot i gets x = 26 * i + 12 + randomMod(26).
				int baseX = AppTHQpeve.toFixed(spacing * i + (count == 1 ? radius : radius >> 1) + (spacing < radius ? spacing >> 1 : AppTHQpeve.randomMod(spacing)));
				int height = AppTHQpeve.toFixed(128) - avatarHeight;
				int baseY = height * 3 / 4;
				// Even slots draw y from the last quarter of 0..height, and odd slots from the
				// first three quarters.
				baseY = i % 2 == 0 ? baseY + AppTHQpeve.randomMod(height >> 2) : AppTHQpeve.randomMod(baseY);
				boolean ok = isValidPosition(baseX, baseY, false);
				// Distance from earlier targets is enforced only for the first 50 attempts.
				if (ok && attempts < 50) {
					for (int j = 0; j < i; ++j) {
						if (AppTHQpeve.isWithinCircle(baseX, baseY, targetCenterX[j], targetCenterY[j], fixedRadius)) {
							ok = false;
							break;
						}
					}
				}
				if (ok) {
					targetCenterX[i] = baseX;
					targetCenterY[i] = baseY;
					++i;
					attempts = 0;
					continue;
				}
				// With three or fewer targets placement keeps retrying; with more, 200 failures
				// give up one target and its slot.
				if (attempts < 200 || targetCount <= 3) {
					++attempts;
					continue;
				}
				// Too many failed attempts: drop one target
				--count;
				--targetCount;
				attempts = 0;
				continue;
			}
			// Slots that already have an x are kept as they are.
			++i;
			attempts = 0;
		}
	}

	private static void placeCursor() {
		// A round starts with lastHitIndex at -1, so the cursor is placed at random; otherwise it
		// starts on the last hit target.
		if (lastHitIndex == -1) {
			boolean placed = false;
			for (int attempt = 0; !placed; ++attempt) {
				// The cursor starts at least avatarOffset from either side and within avatarHeight of
				// the bottom. After 50 attempts it may overlap a target.
				int cx = AppTHQpeve.toFixed(AppTHQpeve.avatarOffset + AppTHQpeve.randomMod(128 - (AppTHQpeve.avatarOffset << 1)));
				int cy = AppTHQpeve.toFixed(128) - AppTHQpeve.randomMod(avatarHeight);
				placed = isValidPosition(cx, cy, true);
				if (placed && attempt < 50) {
					for (int t = 0; t < targetCount; ++t) {
						// Rejects a start inside any target's outer hit ellipse.
						if (isInsideEllipse(AppTHQpeve.fromFixed(cx), AppTHQpeve.fromFixed(cy),
								AppTHQpeve.fromFixed(targetCenterX[t]), AppTHQpeve.fromFixed(targetCenterY[t]),
								AppTHQpeve.fromFixed(hitRadius))) {
							placed = false;
							break;
						}
					}
				}
				if (placed) {
					cursorX = cx;
					cursorY = cy;
					break;
				}
			}
		} else {
			cursorX = targetCenterX[lastHitIndex];
			cursorY = targetCenterY[lastHitIndex];
		}
		launchAngle = 0;
		cursorSpeed = 0;
	}

	private static final boolean isValidPosition(int fx, int fy, boolean useMargin) {
		int spriteHeight = AppTHQpeve.getSpriteHeight(AppTHQpeve.avatarId);
		// For example, a sprite height of 40 gives a minimum y of 24 with the margin in modes 1, 2
		// and 4, and 34 otherwise.
		int minY = 14 + (useMargin && (miniGameId == 1 || miniGameId == 2 || miniGameId == 4) ? spriteHeight >> 2 : spriteHeight >> 1);
		int px = AppTHQpeve.fromFixed(fx);
		int py = AppTHQpeve.fromFixed(fy);
		return px >= 0 && px <= 128 && py >= minY && py <= 128;
	}

	private static final void clearTargetHits() {
		for (int i = 0; i < 10; ++i) {
			targetHit[i] = false;
		}
	}
	static boolean isMovingStage() {
	    return miniGameId == -5 || miniGameId == -3 || miniGameId == -6 || miniGameId == -1 || miniGameId == 3;
	}

	/**
	 * A hit counts only while fire is released, so a target is scored as the launched cursor
	 * passes over it.
	 */
	private static final void tryHitTarget(int index) {
		if (targetHit[index]) return;
		if (AppTHQpeve.isFireHeld()) return;
		if (!isTargetVisible(index)) return;
		int tx = targetCenterX[index];
		int ty = targetCenterY[index];
		int hitType = 0;

		// Mode 4 uses rectangles: a wide one for the first target and a tall one for the second.
		// With fromFixed(hitRadius) = 12, w = 8, so the first target is perfect within 25 by 4 of
		// its center and a hit within 32 by 8.
		if (miniGameId == 4) {
			int w = (AppTHQpeve.fromFixed(hitRadius) << 1) / 3;
			int longSide = AppTHQpeve.min(128, 128) / 2;
			int outerWidth = hitCount == 0 ? longSide : w << 1;
			int outerHeight = hitCount == 0 ? (w << 1) : longSide;
			int innerWidth = hitCount == 0 ? (outerWidth - 14) : (w - w % 2);
			int innerHeight = hitCount == 0 ? (w - w % 2) : (outerHeight - 14);
			int dx = AppTHQpeve.fromFixed(AppTHQpeve.abs(tx - cursorX));
			int dy = AppTHQpeve.fromFixed(AppTHQpeve.abs(ty - cursorY));
			if (dx <= innerWidth / 2 && dy <= innerHeight / 2) {
				hitType = 2;
			} else if (dx <= outerWidth / 2 && dy <= outerHeight / 2) {
				hitType = 1;
			}
		} else {
			// A hit is perfect inside the ellipse of half hitRadius and plain inside the full one.
			if (isInsideEllipse(AppTHQpeve.fromFixed(cursorX), AppTHQpeve.fromFixed(cursorY),
					AppTHQpeve.fromFixed(tx), AppTHQpeve.fromFixed(ty),
					AppTHQpeve.fromFixed(hitRadius / 2))) {
				hitType = 2;
			} else if (isInsideEllipse(AppTHQpeve.fromFixed(cursorX), AppTHQpeve.fromFixed(cursorY),
					AppTHQpeve.fromFixed(tx), AppTHQpeve.fromFixed(ty),
					AppTHQpeve.fromFixed(hitRadius))) {
				hitType = 1;
			}
		}

		if (hitType == 0) return;
		if (miniGameId == 4 && hitCount == 0) {
			savedY = cursorY;
		}
		recordHit(index, tx, ty, hitType);
	}

	static boolean isTargetVisible(int index) {
	    if (miniGameId == -3) {
	        // The offset of 1650 per index staggers the targets. Each is shown for phases 1 to 3
	        // of a 12000 ms cycle; target 0 is visible at 2500 ms and hidden at 8000 ms.
	        int t = AppTHQpeve.getMiniGameTime() + index * 1650;
	        int phase = t / 2000 % 6;
	        return !(phase < 1 || phase > 3);
	    }
	    return true;
	}

	private static void recordHit(int index, int fx, int fy, int hitType) {
		if (index >= 0) {
			targetHit[index] = true;
		}
		hintTime = -1;
		cursorSpeed = 0;
		int baseCombo = 5;
		// Scoring: a hit on the first press gives 5, or 4 if energy ran out outside mode -5. After
		// three presses it gives max(1, 5 - 3) = 2, and a perfect hit adds 2, for at most 7.
		if (pressCount <= 1) {
			hitScore = baseCombo - (energyDepleted && miniGameId != -5 ? 1 : 0);
		} else {
			hitScore = AppTHQpeve.max(1, baseCombo - pressCount);
		}
		if (hitType == 2) {
			hitScore += 2;
		}
		lastHitTime = AppTHQpeve.getMiniGameTime();
		displayX = AppTHQpeve.fromFixed(fx);
		displayY = AppTHQpeve.fromFixed(fy);
		// Grades are chosen at thresholds 7, 4, 3, 2 and 1.
		String grade = hitScore == 7 ? AppTHQpeve.getString(177) :
			(hitScore >= 7 * 7 / 10 ? AppTHQpeve.getString(176) :
				(hitScore >= 7 * 5 / 10 ? AppTHQpeve.getString(175) :
					(hitScore >= (7 << 2) / 10 ? AppTHQpeve.getString(174) :
						(hitScore >= (7 << 1) / 10 ? AppTHQpeve.getString(173) : AppTHQpeve.getString(172)))));
		AppTHQpeve.setText(grade);
		gradeText = AppTHQpeve.textBuffer.toString();
		setRoundScore(roundScore + hitScore);
		pressCount = 0;
		++hitCount;
		energy = 768;
		energyDepleted = false;
		lastHitIndex = index;
		// Only the first hit sets firstHitTime and may move the target onto the cursor; in special
		// stages slot 1 moves too, keeping both targets together.
		if (firstHitTime == -1) {
			firstHitTime = lastHitTime;
			if (snapTargetToCursor) {
				targetCenterX[index] = cursorX;
				targetCenterY[index] = cursorY;
				if (isSpecialStage()) {
					targetCenterX[1] = cursorX;
					targetCenterY[1] = cursorY;
				}
			}
		}
		if (hitCount == targetCount) {
			statusText = AppTHQpeve.getString(178);
		}
	}

	static final void setRoundScore(int newScore) {
		// Digits are reformatted only on change, so resetting to 0 while roundScore is already 0 leaves
		// roundScoreDigits as they were.
		if (newScore != roundScore) {
			roundScoreDigitCount = AppTHQpeve.formatInt(roundScoreDigits, newScore);
			roundScore = newScore;
		}
	}

	static final boolean isSpecialStage() {
		return miniGameId == 3 || miniGameId == -1;
	}

	static final String getTimerPrefix() {
		switch (timerSeconds / 60) {
			case 1: return "01:";
			case 2: return "02:";
			case 3: return "03:";
			default:   return "00:";
		}
	}

	static final int getTimeLimit() {
		return 60000;
	}

	/**
	 * Compares by reference with the string getString(182) returned when updateShots stored it at
	 * time-up.
	 */
	static final boolean isRoundFailed() {
		return AppTHQpeve.wrongExamPicked || statusText == AppTHQpeve.getString(182);
	}

	/**
	 * Mode -5 may fire until endTime is set. Other modes need time and targets left; mode 2 also
	 * waits 3900 ms after the first hit, and special stages allow launches only before the first
	 * hit.
	 */
	static final boolean canFire() {
		if (miniGameId == -5 && endTime == 0) {
			return true;
		}
		int now = AppTHQpeve.getMiniGameTime();
		boolean timeOk = now < 60000 && (hitCount < targetCount || targetCount == 0);
		boolean cooldownOk = miniGameId != 2 || firstHitTime <= 0 || now - firstHitTime > 3900;
		boolean specialOk = !isSpecialStage() || hitCount < 1;
		return timeOk && cooldownOk && specialOk;
	}

	/**
	 * For example, a table value of 3 gives 2 extra targets in every mode, while a value of 1
	 * gives 0 in modes -2 and -4 and 1 elsewhere.
	 */
	private static final int extraTargetCount() {
		int key = AppTHQpeve.extraTargetsByDifficulty[AppTHQpeve.difficulty];
		if (miniGameId == -2 || miniGameId == -4) {
			return key < 3 ? 0 : 2;
		}
		return AppTHQpeve.max(1, key - 1);
	}

	/**
	 * Matches the perfect-hit ellipse used by tryHitTarget.
	 */
	static final int getPerfectRadius() {
		return hitRadius / 2;
	}

	/**
	 * Extra milliseconds after endTime, added to 1200 in updateShots.
	 */
	static final int getStageTimeout() {
		switch (miniGameId) {
			case 0: return 2500;
			case 2: return 1800;
			case -1:
			case 4:
			case -5: return 1700;
			case 1:
			case -2:
			case -6:
			case -4:
			case -3: return 700;
			case 3: return 3000;
			default:   return 0;
		}
	}

	// True if (fx, fy) lies in the ellipse around (cx, cy) with half-width r and half-height r / 2.
	private static final boolean isInsideEllipse(int cx, int cy, int fx, int fy, int r) {
		long rSq = r * r;
		long halfRSq = r / 2 * (r / 2);
		long dx = fx - cx;
		long dy = fy - cy;
		// The test is dx² / r² + dy² / (r/2)² <= 1 with the denominators cleared. For r = 10, dx =
		// 8 and dy = 3 it gives 25 * 64 + 100 * 9 - 2500 = 0, a point on the edge that counts as
		// inside.
		return halfRSq * (dx * dx) + rSq * (dy * dy) - rSq * halfRSq <= 0L;
	}
}
