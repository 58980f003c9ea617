public final class GameState implements Settings, ScreenLayout, Config {
	static Object[][] frames = new Object[4][];

	static Object[] activeState;

	/**
	 * Reused by updateBattleUnit as the current camera window {left, top, right, bottom}.
	 */
	static int[] counters = new int[4];

	static Object[][] candidateObjects = new Object[25][];

	static Object[][] pendingObjects = new Object[25][];

	public static int cellSize2 = 15;

	public static int edgeMargin = 9;

	public static int stepSize = 1;

	public static boolean actionHeld;

	public static boolean dirty2;

	public static boolean dirtyFlag;

	public static boolean optionFlag;

	public static boolean modeFlag;

	public static boolean stateFlag;

	public static int lastIndex = -1;

	static int[] cellMap = new int[150];

	static byte[] bitmapBytes;

	/**
	 * Reused by updateBattleUnit as the proposed camera window.
	 */
	static int[] moveOffsetsY = new int[4];

	static int counterA;

	static int frameCount;

	static int counterB;

	static int downBlocked;

	static int bufferSize;

	static int frameIndex;

	static boolean fastScrollRequested = false;

	public static int elapsedTicks;

	public static int offsetSteps;

	public static boolean isEnabled = true;

	public static boolean debugMode = false;

	public static int defaultTimeout = -86065491;

	public static long randomSeed = -86065491L;

	public static boolean delayExpired = false;

	public static int bufferSize2 = 1024;

	static boolean inputLocked = false;

	static boolean isReady = false;

	static boolean cameraFrozen = false;

	static boolean isRunning = false;

	static int baseLevel = 0x300;

	static boolean bonusActive = false;

	public static boolean toggleFlag = false;

	static Object[] activeSprite = null;

	public static byte[] scratchBuffer = new byte[64];

	static int[] tempRect = new int[4];

	public static boolean isScoreShown;

	static long startTime = -1L;

	/**
	 * Orders each axis in place so rect[0] <= rect[2] and rect[1] <= rect[3]; a rect that is
	 * already ordered is left unchanged.
	 */
	static void normalizeRect(int[] rect) {
		if (rect[0] > rect[2]) {
			int tmp = rect[0];
			rect[0] = rect[2];
			rect[2] = tmp;
		}
		if (rect[1] > rect[3]) {
			int tmp = rect[1];
			rect[1] = rect[3];
			rect[3] = tmp;
		}
	}

	/**
	 * Shifts the local box by the entity position in slots 7 and 8. Only the low three bits of
	 * slot 16 are passed on as draw flags. The caller's array is filled in and returned.
	 */
	public static int[] updateFrame(Object[] entity, int[] rect, int offset) {
		computeRect(entity, getSprite(entity), rect, ((Animation) entity[10]).getAnimation(),
				((Animation) entity[10]).getFrame(), offset, ((int[]) entity[0])[16] & 0x7);
		rect[0] = rect[0] + ((int[]) entity[0])[7];
		rect[1] = rect[1] + ((int[]) entity[0])[8];
		rect[2] = rect[2] + ((int[]) entity[0])[7];
		rect[3] = rect[3] + ((int[]) entity[0])[8];

		return rect;
	}

	public static int[] updateFrameAt(Object[] entity, int[] rect, int x,
			int y, int offset) {
		computeRect(entity, getSprite(entity), rect, x, y, offset,
				((int[]) entity[0])[16] & 0x7);
		rect[0] = rect[0] + ((int[]) entity[0])[7];
		rect[1] = rect[1] + ((int[]) entity[0])[8];
		rect[2] = rect[2] + ((int[]) entity[0])[7];
		rect[3] = rect[3] + ((int[]) entity[0])[8];

		return rect;
	}

	public static boolean isTransitionDone(Object[] entity) {
		return ((Animation) entity[10]).isFinished();
	}

	public static boolean isAtLastPage(Object[] entity) {
		if (((Animation) entity[10]).getFrame() == ((Animation) entity[10]).getFrameCount() - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Fills rect with {left, top, right, bottom} for box number offset of the given animation x
	 * and frame y, relative to the entity origin. An offset at or beyond the box count gives an
	 * all-zero rect, and -1 asks for the whole frame bounds instead.
	 */
	static void computeRect(Object[] entity, Sprite sprite, int[] rect, int x,
			int y, int offset, int flags) {
		int frame = sprite.getFrameId(x, y);
		int frameCount = sprite.getBoxCount(frame);
		if (frameCount <= offset) {
			for (int k = 0; k < 4; k++) {
				rect[k] = 0;
			}
			return;
		}
		if (offset != -1) {
			sprite.getBox(x, y, offset, rect, flags);
			int rx0 = rect[0];
			int ry0 = rect[1];
			int rw = rect[2];
			int rh = rect[3];
			int baseX = sprite.getFrameFlags(x, y);
			int dx = sprite.getOffsetX(x, y);
			int dy = sprite.getOffsetY(x, y);
			if (testFlag(entity, 1)) {
				dx = -dx;
			}
			if (testFlag(entity, 2)) {
				dy = -dy;
			}
			// bit 4: the frame is drawn rotated by a quarter turn
			if ((baseX & 4) != 0) {
				rect[0] = rx0;
				rect[2] = rx0 + rw;
				rect[1] = ry0;
				rect[3] = ry0 + rh;
				// Quarter turn: the corners (x0, y0, x0+w, y0+h) become (-(y0+h), x0, -y0, x0+w).
				// For example x0=2, y0=3, w=4, h=5 gives (-8, 2, -3, 6).
				int swap = rect[3];
				rect[3] = rect[2];
				rect[2] = -rect[1];
				rect[1] = rect[0];
				rect[0] = -swap;
				if (testFlag(entity, 1)) {
					// The rx0 terms cancel, so this reflects about zero: the new left is minus the
					// old right, and the new right is minus the old left.
					int t = rect[0];
					rect[0] = -(rect[2] - rx0) - rx0;
					rect[2] = -(t - rx0) - rx0;
				}
				if (testFlag(entity, 2)) {
					int t = rect[1];
					rect[1] = -(rect[3] - ry0) - ry0;
					rect[3] = -(t - ry0) - ry0;
				}
				rect[0] += dx;
				rect[2] += dx;
				rect[1] += dy;
				rect[3] += dy;
				return;
			}
			rect[0] = rx0 + dx;
			rect[2] = rx0 + rw + dx;
			rect[1] = ry0 + dy;
			rect[3] = ry0 + rh + dy;

			return;
		}
		sprite.getBounds(rect, x, y, 0, 0, flags);
	}

	public static void revealBelow(Object[] entity) {
		computeHitbox(entity);
		// The shift binds looser than +, so this is (left + right) / 2.
		int cx = ((int[]) entity[9])[0] + ((int[]) entity[9])[2] >> 1;
		int cy = ((int[]) entity[9])[3] + 1;
		// Steps in whole 15-pixel rows until a solid tile or the map bottom. If no solid tile is
		// found, the last row tested is still used.
		while (cy < Board.mapHeight
				&& !Sprites.isSolidTile(cellIndex(cx, cy))) {
			cy += 15;
		}
		// base is the distance from the position to the hitbox bottom. The bottom ends 1 px above
		// the found row's top. For example y=100, bottom=110, cy=137 gives a row top of 135,
		// end=124 and a new bottom of 134.
		int base = ((int[]) entity[0])[8] - ((int[]) entity[9])[3];
		int start = cy;
		int end = base + cy / 15 * 15 - 1;
		setPositionXY(entity, ((int[]) entity[0])[7], end);
		clearVelocityY(entity);
	}

	public static void revealAbove(Object[] entity) {
		computeHitbox(entity);
		int cx = ((int[]) entity[9])[0] + ((int[]) entity[9])[2] >> 1;
		int cy = ((int[]) entity[9])[1] - 1;
		while (cy > 0
				&& !Sprites.isSolidTile(cellIndex(cx, cy))) {
			cy -= 15;
		}
		int base = ((int[]) entity[0])[8] - ((int[]) entity[9])[1];
		int start = cy;
		// Puts the hitbox top 16 px below the start of the found row, which is one pixel past that
		// row's 15-pixel extent.
		int end = base + cy / 15 * 15 + 15 + 1;
		setPositionXY(entity, ((int[]) entity[0])[7], end);
	}

	/**
	 * Java division truncates toward zero, so -7 gives 0, not -15.
	 */
	public static int alignToCell(int value) {
		return value / 15 * 15;
	}

	public static int cellIndex(int x, int y) {
		return Board.tileAt(
				x / 15, y / 15);
	}

	static boolean isTypeA(int type) {
		if (type != 13 && type != 17 && type != 16) {
			return false;
		}
		return true;
	}

	static boolean isTypeB(int type) {
		if (type != 12 && type != 14 && type != 15) {
			return false;
		}
		return true;
	}

	public static boolean isSpecialType(int type) {
		if (!isTypeA(type) && !isTypeB(type)) {
			return false;
		}
		return true;
	}

	private static boolean isKnownType(int type) {
		if (bufferSize != type && frameIndex != type && frameCount != type
				&& counterA != type && counterB != type && downBlocked != type
				&& cellIndex(
						((int[]) activeState[0])[7], ((int[]) activeState[0])[8]) != type) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the hitbox in entity[9] without refreshing it, so computeHitbox must have run this
	 * frame. The sign of baseLevel picks which side is probed, and slot 13 moving the other way
	 * returns false.
	 */
	static boolean canScrollFurther(Object[] entity) {
		if (baseLevel >= 0) {
			if (((int[]) entity[0])[13] < 0) {
				return false;
			}
			return isNear(((int[]) entity[0])[7], ((int[]) entity[9])[3] + 1);
		}
		if (((int[]) entity[0])[13] > 0) {
			return false;
		}
		return isNear(((int[]) entity[0])[7], ((int[]) entity[9])[1] - 1);
	}

	public static void update(Object[] entity, Object[] target) {
		updateBattleUnit(entity, target, 0);
	}

	// Moves the camera to follow the target; the player gets extra handling
	// for auto-scroll mode and nearby blocking objects.
	private static void updateBattleUnit(Object[] entity, Object[] target,
			int action) {
		if (target == Board.player) {
			int actionCopy = action;
			Object[] player = Board.player;
			if (Board.level != null) {
				boolean notSolid = isNotSolid(player);
				int x = ((int[]) player[0])[7]
						- (notSolid ? Board.viewWidth() * 3 / 4 : Board.viewWidth() / 4);
				int y = ((int[]) player[0])[8] - Board.viewHeight() * 3 / 4;
				int speed;
				if (Board.lastTargetX != ((int[]) player[0])[7]) {
					int k = 1;
					// Step 3 instead of 1 when |slot 12| exceeds 2048 or requestRedraw ran since
					// the last call. The request flag is cleared below.
					if (Math.abs(((int[]) player[0])[12]) > 2048 || fastScrollRequested) {
						k = 3;
					}
					speed = advanceCounter(k);
				} else {
					speed = 7;
				}
				switch (((int[]) player[0])[18]) {
				case 524288:
					if (actionCopy != 3) {
						// -86065491 is the "no timer pending" sentinel. Once the timer runs out,
						// the scroll axis in debugMode flips and the easing state is reset.
						if (defaultTimeout != -86065491) {
							if (Board.currentTime()
									- randomSeed >= defaultTimeout) {
								debugMode = !debugMode;
								defaultTimeout = -86065491;
								delayExpired = false;
								elapsedTicks = 0;
							} else {
								delayExpired = true;
							}
						} else {
							randomSeed = Board.currentTime();
						}
						int range = bufferSize2;
						if (bonusActive) {
							range = bufferSize2 >> 1;
						}
						if (debugMode) {
							int lastY = Board.cameraY;
							int k;
							if (delayExpired) {
								k = 0;
							} else {
								k = range;
								k = range >> 8;
							}
							y = lastY + k;
						} else {
							int k = Board.cameraX
									+ Board.viewWidth();
							int m = range;
							// Auto-scroll advances range >> 8 px per frame. The default 1024 gives
							// 4, or 2 when bonusActive halves it.
							x = k + (range >> 8);
						}
						if (isEnabled) {
							if (debugMode) {
								int k = Board.viewRect[0]
										+ (Board.viewRect[2] - Board.viewRect[0])
										/ 2;
								int m = Board.viewRect[0]
										+ (Board.viewRect[2] - Board.viewRect[0])
										/ 2;
								int v = -86065491;
								// Scans pixel by pixel along the view's middle row until a tile of
								// value 4 is hit on each side. The view is then centred between
								// them: k=100, m=300, width 240 gives x=80.
								while (v != 4 && k > 0) {
									int scanX = k;
									int scanY = Board.cameraY
											+ Board.viewHeight()
											/ 2;
									v = cellIndex(
											scanX, scanY);
									k = scanX - 1;
								}
								v = -86065491;
								while (v != 4 && m < Board.mapWidth) {
									int scanY = Board.cameraY
											+ Board.viewHeight()
											/ 2;
									int scanX = m++;
									v = cellIndex(
											scanX, scanY);
								}
								x = k
										+ (m - k)
										/ 2
										- Board.viewWidth()
										/ 2;
								if (elapsedTicks == 0
										|| (!delayExpired && randomSeed != Board
												.currentTime())) {
									elapsedTicks = x;
								}
								if (x != elapsedTicks
										&& offsetSteps != 0) {
									offsetSteps = 0;
								}
								if (offsetSteps == 0
										&& elapsedTicks != 0) {
									// When the centred target moves, the jump is stored in
									// offsetSteps and paid back 1 px per frame. Going from 80 to
									// 86 yields 80, 81, ... 86 instead of a jump.
									offsetSteps = elapsedTicks - x;
									elapsedTicks = x;
								}
								if (offsetSteps != 0) {
									x = x + offsetSteps;
									if (offsetSteps > 0
											&& --offsetSteps <= 0) {
										offsetSteps = 0;
									}
									if (offsetSteps < 0
											&& ++offsetSteps >= 0) {
										offsetSteps = 0;
									}
								}
							} else {
								int k = ((int[]) player[0])[8];
								int m = ((int[]) player[0])[8];
								int v = -86065491;
								while (v != 4 && k > 0) {
									int scanY = k;
									int scanX = Board.cameraX
											+ Board.viewWidth()
											/ 2;
									v = cellIndex(
											scanX, scanY);
									k = scanY - 1;
								}
								v = -86065491;
								while (v != 4 && m < Board.mapHeight) {
									int scanX = Board.cameraX
											+ Board.viewWidth()
											/ 2;
									int scanY = m++;
									v = cellIndex(
											scanX, scanY);
								}
								y = k + (m - k) / 2 - Board.viewHeight() / 2;
								if (elapsedTicks == 0
										|| (!delayExpired && randomSeed != Board
												.currentTime())) {
									elapsedTicks = y;
								}
								if (y != elapsedTicks
										&& offsetSteps != 0) {
									offsetSteps = 0;
								}
								if (offsetSteps == 0
										&& elapsedTicks != 0) {
									offsetSteps = elapsedTicks - y;
									elapsedTicks = y;
								}
								if (offsetSteps != 0) {
									y = y + offsetSteps;
									if (offsetSteps > 0
											&& --offsetSteps < 1) {
										offsetSteps = 0;
									}
									if (offsetSteps < 0
											&& ++offsetSteps >= 0) {
										offsetSteps = 0;
									}
								}
							}
						} else {
							if (debugMode) {
								x = elapsedTicks;
							} else {
								y = elapsedTicks;
							}
							offsetSteps = 0;
						}
						// Scroll speed follows the step size, and is 0 while the timer is still
						// running.
						int absRange = Board.abs(bufferSize2);
						speed = absRange >> 8;
						if (bonusActive) {
							speed = speed >> 1;
						}
						actionCopy = 0;
						if (delayExpired) {
							speed = 0;
						}
					}
					break;
				default:
					switch (((int[]) player[0])[19]) {
					case 20:
						x = ((int[]) player[0])[7] - (Board.viewWidth() >> 1);
						break;
					case 206:
						x = ((int[]) player[0])[7]
								- (((int[]) activeState[0])[12] < 0
										? Board.viewWidth() * 3 / 4
										: Board.viewWidth() / 4);
						break;
					case 302:
					case 303:
					case 304:
					case 305:
						y -= 0x8;
						break;
					}
					break;
				}
				fastScrollRequested = false;
				Object[] block0 = null;
				Object[] block2 = null;
				Object[] closestLeft = null;
				Object[] closestRight = null;
				int[] windowA = counters;
				windowA[0] = Board.cameraX;
				windowA[1] = Board.cameraY;
				windowA[2] = Board.cameraX + ScreenLayout.screenWidth;
				windowA[3] = Board.cameraY + ScreenLayout.screenHeight;
				int[] windowB = moveOffsetsY;
				windowB[0] = x;
				windowB[1] = y;
				windowB[2] = x + ScreenLayout.screenWidth;
				windowB[3] = y + ScreenLayout.screenHeight;
				// candidateObjects is null-terminated; the first null ends the scan.
				for (int k = 0; k < candidateObjects.length; k++) {
					Object[] other = candidateObjects[k];
					if (other == null) {
						break;
					}
					int flag = (((int[]) other[0])[5] == 11
							|| ((int[]) other[0])[5] == 56) ? 1 : 0;
					if (flag != 0 && isBlocking(other)) {
						boolean inA = false;
						boolean inB = false;
						computeHitbox(other);
						if (((int[]) other[0])[7] < ((int[]) activeState[0])[7]) {
							// windowB is rebuilt for each object, on the side facing it, so
							// earlier objects are tested against a different window.
							windowB[0] = ((int[]) player[0])[7]
									- Board.viewWidth() * 3 / 4;
						} else {
							windowB[0] = ((int[]) player[0])[7]
									- Board.viewWidth() / 4;
						}
						windowB[2] = windowB[0] + ScreenLayout.screenWidth;
						inA = rectsIntersect(windowA, (int[]) other[9]);
						inB = rectsIntersect(windowB, (int[]) other[9]);
						// Only types 11 and 56 that are blocking count. Type 56 counts at any
						// height, and others only within 75 px vertically of the player.
						if ((inA || inB) && (Math
								.abs(((int[]) other[0])[8]
										- ((int[]) player[0])[8]) < 75
								|| ((int[]) other[0])[5] == 56)) {
							if (((int[]) other[0])[7] > ((int[]) player[0])[7]) {
								if (closestLeft == null
										|| ((int[]) closestLeft[9])[0] > ((int[]) other[9])[0]) {
									closestLeft = other;
								}
								if (closestRight == null
										|| ((int[]) closestRight[9])[2] < ((int[]) other[9])[2]) {
									closestRight = other;
								}
							} else {
								if (block0 == null
										|| ((int[]) block0[9])[2] < ((int[]) other[9])[2]) {
									block0 = other;
								}
								if (block2 == null
										|| ((int[]) block2[9])[0] > ((int[]) other[9])[0]) {
									block2 = other;
								}
							}
						}
					}
				}
				Object[] chosen;
				// With blockers on one side only, that side's outermost object is chosen. With
				// both sides present, the choice is made below.
				chosen = (closestRight == null) ? block2
						: (block2 == null) ? closestRight : null;
				if (closestLeft != null && block0 != null) {
					// Width between the inner edges plus 10 px margins. If it fits on screen, the
					// camera frames both sides instead of following one.
					int m = ((int[]) closestLeft[9])[0] + 10
							- (((int[]) block0[9])[2] - 10);
					if (m <= ScreenLayout.screenWidth) {
						chosen = null;
						if (rectsIntersect(windowA,
								(int[]) closestLeft[9])
								&& rectsIntersect(windowA,
										(int[]) block0[9])) {
							x = Board.cameraX;
						} else {
							if (rectsIntersect(windowB,
									(int[]) closestLeft[9])
									&& rectsIntersect(windowB,
											(int[]) block0[9])) {
								speed = advanceCounter(1);
							} else {
								int gap = ((int[]) closestLeft[9])[2] - ((int[]) block0[9])[0];
								// With at least 40 px to spare, one side is kept 20 px inside the
								// screen; otherwise the camera centres between the inner edges.
								if (ScreenLayout.screenWidth
										- gap >= 40) {
									int n;
									x = n = isSolid(
											player)
													? ((int[]) block0[9])[0] - 20
													: ((int[]) closestLeft[9])[2] + 20
															- ScreenLayout.screenWidth;
									speed = advanceCounter(1);
								} else {
									int n2;
									int n;
									n2 = n = ((int[]) closestLeft[9])[0]
											+ ((int[]) block0[9])[2] >> 1;
									x = n2 - ScreenLayout.halfWidth;
									speed = advanceCounter(1);
								}
							}
						}
					} else {
						chosen = distanceBetween(closestLeft,
								player) < distanceBetween(block0,
										player)
												? ((closestRight == null)
														? closestLeft
														: closestRight)
												: ((block2 == null)
														? block0
														: block2);
					}
				}
				if (chosen != null) {
					int k = ((int[]) chosen[0])[7] > ((int[]) player[0])[7]
							? ((int[]) player[0])[7] - Board.viewWidth() / 4
							: ((int[]) player[0])[7]
									- Board.viewWidth()
											* 3 / 4;
					// >> binds tighter than <, so this compares against a quarter of the view
					// width. A close object, or type 55, is centred instead of offset.
					if (Board.abs(
							((int[]) chosen[0])[7] - ((int[]) player[0])[7]) < Board
									.viewWidth() >> 2) {
						k = ((int[]) chosen[0])[7] - ScreenLayout.halfWidth;
					}
					if (((int[]) chosen[0])[5] == 55) {
						k = ((int[]) chosen[0])[7] - ScreenLayout.halfWidth;
					}
					x = k;
					speed = advanceCounter(1);
				}
				Board.lastTargetX = ((int[]) player[0])[7];
				// Auto-scroll on the vertical axis always scrolls with action 3.
				if (((int[]) player[0])[18] == 524288 && debugMode) {
					Board.scrollTo(x, y, speed, 3, 0);
				} else {
					Board.scrollTo(x, y, speed, actionCopy, 0);
				}
			}
		} else if (Board.level != null) {
			if (target == Board.player) {
				((int[]) entity[0])[7] = ((int[]) target[0])[7] - (testFlag(target, 1)
						? Board.viewWidth() * 3 / 4 : Board.viewWidth() / 4);
			} else {
				((int[]) entity[0])[7] = ((int[]) target[0])[7] - Board.viewWidth() * 3 / 4;
			}
			((int[]) entity[0])[8] = ((int[]) target[0])[8] - Board.viewHeight() * 3 / 4;
			int speed;
			if (Board.lastTargetX != ((int[]) target[0])[7]) {
				if (Board.scrollSpeed < 20) {
					speed = ++Board.scrollSpeed;
				} else {
					speed = 20;
				}
			} else {
				speed = 7;
			}
			if (((int[]) target[0])[12] == 0 && target == Board.player) {
				speed = 0;
			}
			Board.lastTargetX = ((int[]) target[0])[7];
			Board.scrollTo(((int[]) entity[0])[7], ((int[]) entity[0])[8], speed, action, 0);
		}
	}

	public static void requestRedraw() {
		fastScrollRequested = true;
	}

	/**
	 * Ramps Board.scrollSpeed by step while it is below 20 and returns the new value, so it can
	 * exceed 20 by up to step-1 (19+3 gives 22). At 20 or above it returns 20 and leaves the speed
	 * unchanged.
	 */
	static int advanceCounter(int step) {
		int result;
		if (Board.scrollSpeed < 20) {
			result = Board.scrollSpeed += step;
		} else {
			result = 20;
		}
		return result;
	}

	private static void setYThreshold(int value) {
		baseLevel = value;
	}

	/**
	 * Refuses, and leaves isReady unchanged, while the active state's slot 18 holds 458752.
	 */
	static boolean markStateJ() {
		if (((int[]) activeState[0])[18] == 458752) {
			return false;
		}
		isReady = true;
		return true;
	}

	static void setStateK() {
		cameraFrozen = true;
	}

	static void setStateL() {
		isRunning = true;
	}

	static void setStateI() {
		inputLocked = true;
	}
}
