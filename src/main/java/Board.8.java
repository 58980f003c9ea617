/*
 * Runs a keyframe script interpreter for the game canvas, along with a paged item menu and the
 * MIDP show/hide hooks. On each tick it advances per-group byte scripts, moving the camera or
 * actors toward targets and firing one-shot events. All state is static and shared: chunkData
 * holds the scripts, shortTableB the tick of each group, intTable the read offset into each
 * script, and menuLabels/menuPositions/menuTimer the actors that running scripts currently hold.
 * updateFrame adds actors to that list as their scripts run, and removeEntry releases them once a
 * script reaches its end. handleMenu is driven in phases (0 set up, 1 input, 2 draw, 3 save
 * cursor), and the constructor must run first because it sets the instance, display and key maps
 * used elsewhere.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config

{
	
	
	private static int lastSelected;

	public static int state; // 状态

	public static int currentScreen;

	public static boolean paused;

	private static boolean paused2;

	private static int frameCounter; // 计数器

	private static int heroIndex; // 英雄索引

	private static boolean pendingFlag; // 标志

	private  static int[] buildingIds; // 建筑

	private static int[] scratchInts; // 暂存整数数

	static final int[] constTable;

	private static byte[] blankBytes; // 空字节数

	public static byte[] actorData; // 数据

	private static int nextState; // 下一状态

	public static int mapWidth;

	public static int mapHeight;

	public static int stageIndex;

	private static int[] cellTypeIds; // 格子类

	private static int[] hotkeyCodes; // 快捷键

	private static int[] dirTable; // 方向表

	private static int[] cursorPositions; // 指针位置

	/**
	 * Per-item flags for the paged menu; entries with the top bit set are skipped when the cursor
	 * moves.
	 */
	private static int[] buildQueue; // 队列

	/**
	 * Index of the selected item in the paged menu, kept within 0..itemCount-1 by handleMenu.
	 */
	private static int cursor;

	/**
	 * First visible item of the menu window; it scrolls so the cursor stays within
	 * queueTail..queueTail+unitTotal-1.
	 */
	private static int queueTail; // 队列尾

	private static int itemCount; // 项目数

	private static int unitTotal; // 单位数量

	private static int pendingAction;

	private  static boolean confirmed; // 确认

	private static int dialogMessageId; // 对话

	private static int dialogParam;

	private static boolean dragActive; // 拖动

	private static int lastMenuCursor; // 光标

	private static int[] dataTable; // 数据表

	private static boolean blankScreen; // 空屏幕


	static int frameCount; // 帧计数

	private static boolean paused3;

	private static int colorSeedB; // 颜色片段

	public static int cameraX; // 相机X

	public static int cameraY; // 相机Y

	private static int holdTicks;

	private static int swipeDelta;

	public static int menuFocus; // 菜单聚焦

	public static int slotTwo; // 角色槽

	public static Object[] cachedObject; // 缓存对象

	public static boolean debugMode; // 调试

	private static boolean menuLocked; // 菜单锁定

	private static boolean restoreRequested; // 记录状态

	private static boolean fadeIn; // 渐入

	private static String[] stringTable; // 字符串

	/**
	 * chunkData[i][j] is script j of group i. Byte 0 is the kind, bytes 2–3 are a little-endian
	 * actor or script id, and the last two bytes hold the offset that a finished group rewinds to.
	 */
	private static byte[][][] chunkData; // 块数据

	private static short[] shortTableA; // 整形id

	/**
	 * Tick of each group, post-incremented every frame; a negative value leaves the group idle.
	 */
	private static short[] shortTableB; // 整形

	/**
	 * intTable[i][j] is the current read offset into script chunkData[i][j]; at script.length - 2
	 * or beyond, the script counts as ended.
	 */
	private static int[][] intTable; // 整形数组

	private static boolean chatOpen; // 聊天

	private static int chatLines;

	private static boolean musicMuted; // 音乐

	private static boolean upPressed;

	private static int lastIndex;

	private static boolean downPressed;

	private static int listCursor; // 列表光标

	private static int[] menuKeyOrder; // 菜单组

	/**
	 * Capacity of menuLabels/menuPositions; once menuTimer reaches it, no more actors are tracked.
	 */
	private static int menuKeyCount;

	/**
	 * Actors held by running scripts, packed into slots 0..menuTimer-1; each carries flag 65536
	 * while held.
	 */
	private static Object[][] menuLabels;

	/**
	 * Script index j that claimed the actor in the same slot of menuLabels, used by removeEntry to
	 * find it.
	 */
	private static int[] menuPositions;

	private static int menuTimer;

	private static int fadeTarget;

	private static boolean confirmPending; // 确认

	public static Sprite[] sprites; // 精灵

	private static Sprite overlaySprite; // 遮罩

	private static String messageText;

	private static int cursorX; // 光标X

	private static int cursorY2; // 光标Y

	private static short[] charWidths;

	private static boolean needsRepaint; // 重绘

	public static  boolean hasDpad; // 上下左右

	private static int flashTimer; // 闪烁时间

	private static Object[] data; // 数据

	public static Graphics graphics = null; // 画笔

	private static int loopState;

	static boolean forceRepaint; // 重绘

	private static Display display; // 显示

	private static boolean displayShown; // 显示

	private static MIDlet midlet; // 主类

	private long lastTick; // 最后一帧时间

	private static long idleTime; // 空闲时间

	static Board instance; // 当前实例

	/**
	 * Maps MIDP key codes to the internal key indices used by the input code.
	 */
	private static Hashtable cache; // 按键映射

	private static Hashtable keyMapSecondary;
	
	/**
	 * Advances every active script group by one tick. For each script it reads the keyframe block
	 * at its current offset: a little-endian start tick, a command count, then the commands.
	 * Commands of 100 or more fire once when the tick equals the start. Lower ones either set
	 * targets that are approached in even steps until the start tick, or apply actions and flags
	 * once the start is reached.
	 */
	private static void updateFrame() { // 逻辑更新
		holdTicks = 0;
		swipeDelta = 0;
		Object[] pending = null;
		// With musicMuted set, holding key 19 turns on chatOpen, which suppresses shakes, text,
		// the screen switch and the end-of-group listing below.
		if (musicMuted && isKeyHeld(19)) {
			chatOpen = true;
			clearKeyStates();
		}
		for (int i = 0; i < shortTableA.length; ++i) {
			if (shortTableB[i] >= 0) {
				// Stays 1 only if every script in the group has ended; any unfinished script
				// clears it.
				int running = 1;
				final byte[][] chunk = chunkData[i];
				// tick is the value before the increment, so a group starting at 0 sees tick 0 on
				// its first pass.
				final short tick = shortTableB[i]++;
				for (int j = 0; j < chunk.length; ++j) {
				
					Object[] job = null;
					final byte[] script = chunk[j];
					// The final two bytes hold the rewind offset, so reaching length - 2 means the
					// script has ended and its held actor is released.
					if (intTable[i][j] >= script.length - 2) {
						removeEntry(j);
					} else {
						byte kind;
						switch (kind = script[0]) {
						case 0: {
							if (lastIndex > 0 && currentKeyCode() == menuKeyOrder[lastIndex] && !downPressed) {
								downPressed = true;
							}
							break;
						}
						case 2: {
							// Kind 2 scripts drive the actor whose id is stored in bytes 2–3; if
							// no such actor exists, the script is skipped this tick.
							final int k = (script[2] & 0xFF) + ((script[3] & 0xFF) << 8);
							if ((job = Actor.findById(k)) == null) {
								continue;
							}
							break;
						}
						case 3: {
							// 高16位为脚本id, 低位为块和脚本序号
							final int key = (((short) ((script[2] & 0xFF) + ((script[3] & 0xFF) << 8))) << 16) + (i << 8) + j;
							// Kind 3 scripts target an already held actor whose field 6 equals
							// this key; for example, id 5 in group 1, script 2 gives 0x50102.
							Object[] found = null;
							for (int k = 0; k < menuTimer; k++) {
								if (menuLabels[k] != null && ((int[]) menuLabels[k][0])[6] == key) {
									found = menuLabels[k];
									break;
								}
							}
							job = found;
							if (found != null) {
								break;
							}
							continue;
						}
						default:
							break;
						}
						// A found actor is activated, marked with flag 65536 and added once to the
						// held list together with script j, so removeEntry can release it later;
						// when the list is full, the actor is driven but not tracked.
						if (job != null) {
							Actor.setActive(job, true);
							Actor.addFlags(job, 65536);
							boolean listed = false;
							for (int k = 0; k < menuTimer; k++) {
								if (menuLabels[k] == job) {
									listed = true;
									break;
								}
							}
							if (!listed && menuTimer < menuKeyCount) {
								menuPositions[menuTimer] = j;
								menuLabels[menuTimer++] = job;
							}
						}
						int currentOffset = intTable[i][j];
						int targetX = 0, targetY = 0;
						// vcol and frameEnd stay -1 unless a target command is still pending this
						// tick, and that gates the interpolation after the command loop.
						short frame = 0, vcol = -1, frameEnd = -1;
						final short start = (short) ((script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8));
						currentOffset +=2;
						final byte cmd = script[currentOffset++];
						for (int idx = 0; idx < cmd; ++idx) {
							byte p = script[currentOffset++];
							if (p >= 100) {
								// 命令码 >= 100: 只在起始帧执行一次
								final int argStart = currentOffset;
								final int size2 = columnFor(p);
								if (tick == start) {
									int argPos = currentOffset;
									switch (p) {
									case 101: {
										final int l = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										// A value of -2 acts as a one-shot marker: the next 101
										// only resets chatLines to -1 instead of resolving an
										// index.
										if (chatLines == -2)
											chatLines = -1;
										else
											chatLines = resolveIndex(l);
										break;
									}
									case 102: {
										final int eventId = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										if (eventId < 0) {
											if (eventId == -1) {
												flushStorage(0);
											} else if (eventId == -2) {
												flushStorage(0);
											}
										} else if (eventId < 7) {
											int m = 0;
											triggerEvent(						m, eventId, (m != 0));
										} else {
											triggerEvent(0, eventId, false);
										}
										break;
										}
									case 103: {
										flushAll();
										break;
									}
									case 104: {
										final short x = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										argPos += 2;
										final short y = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										argPos += 2;
										if (!chatOpen) {
											startShake(x, y, (script[argPos] & 0xFF) == 0);
										}
										break;
									}
									case 105: {
										fadeIn = (((short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8))) == 1);
										argPos += 2;
										final short first = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										argPos += 2;
										final short second = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										// Screen mode 28 is entered only outside chat, when
										// checkTrigger accepts the two ids for the current stage
										// and either debugMode is off or a d-pad is present.
										if (!chatOpen && (!debugMode || hasDpad) && checkTrigger(0, 1 + stageIndex, first, second)) {
											setScreenMode(28);
										}
										break;
									}
									case 106: {
                                        final short x = (short)((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
                                        argPos += 2;
                                        final short y = (short)((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
                                        argPos += 2;
                                        final short z = (short)((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
                                        argPos += 2;
                                        final short w = (short)((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
                                        Actor.applyParams(job, x, y, z, w, job);
										break;
									}
									case 108: {
										final short g = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										if (!chatOpen) {
											showText(lookupString(1 + stageIndex, g));
											confirmed = true;
										}
										break;
									}
             						case 109: {
										lastIndex = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										argPos += 2;
										final short mode = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										// Mode 1 clears lastIndex so kind 0 scripts stop arming
										// downPressed, and it opens the listing only if the
										// matching key had armed downPressed; in every case the
										// armed state is dropped.
										if (mode == 1) {
											lastIndex = -1;
										}
										argPos += 2;
										listCursor = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										if (mode == 1) {
											if (downPressed) {
												setMenuState(0);
												openListing(resolveIndex(listCursor), musicMuted, ((fadeTarget == 30)), upPressed);
											}
											downPressed = false;
										} else {
											downPressed = false;
										}
										break;
									}
									default:
										break;
									}
								}
								currentOffset = argStart + size2;
							} else {
								switch (p) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41: {
									final short dstX = (short) ((script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8));
									currentOffset += 2;
									final short dstY = (short) ((script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8));
									currentOffset += 2;
									// Targets are taken while the block is at or before its start
									// tick; vcol records the tick by which the move must arrive.
									if (tick <= start) {
										targetX = dstX;
										targetY = dstY;
										// For opcode 21, a negative coordinate keeps the actor's
										// current x or y (fields 7 and 8).
										if (p == 21) {
											if (dstX < 0)
												targetX = ((int[]) job[0])[7];
											if (dstY < 0)
												targetY = ((int[]) job[0])[8];
										}
										// Opcode 12 gives a point to centre on, so half the view
										// is subtracted. Opcodes 11 and 12 are then clamped to
										// keep the view inside the map; for example, target x 900
										// on a 1000-wide map with LEVEL_WIDTH 240 becomes 760.
										if (p == 12) {
											targetX -= halfWidth;
											targetY -= halfHeight;
										}
										if (p == 11 || p == 12) {
											if (targetX < 0) {
												targetX = 0;
											} else if (targetX > mapWidth - LEVEL_WIDTH) {
												targetX = mapWidth - LEVEL_WIDTH;
											}
											if (targetY < 0) {
												targetY = 0;
											} else if (targetY > mapHeight - LEVEL_HEIGHT) {
												targetY = mapHeight - LEVEL_HEIGHT;
											}
										}
										vcol = start;
									}
									// A kind 3 script whose first block starts at tick 0 places
									// its actor at the point at once.
									if (kind == 3 && tick == 0 && start == 0) {
										Actor.setPosition(job, dstX, dstY);
										Actor.refresh(job);
									}
									continue;
								}
								case 22:
								case 32:
								case 42: {
									if (start <= tick) {
										// Opcodes 32 and 42 read one byte, and a negative byte
										// gets 256 added, so -1 becomes 255. Opcode 22 reads two
										// bytes instead.
										int value = script[currentOffset];
										if (p == 22) {
											value = (short) ((script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8));
										}
										if (value < 0) {
											value += 256;
										}
										Actor.setAction(job, value);
									}
									if (p == 22) {
										currentOffset += 2;
										continue;
									}
									++currentOffset;
									continue;
								}
								case 23:
								case 43: {
									if (start <= tick) {
										// The 32-bit mask is stored little-endian over four bytes.
										// It is applied on the tick the block is consumed, and the
										// four bytes are skipped either way.
										Actor.addFlags(job, (script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8)
												+ ((script[currentOffset + 2] & 0xFF) << 16)
												+ ((script[currentOffset + 3] & 0xFF) << 24));
									}
									currentOffset += 4;
									continue;
								}
								case 24:
								case 44: {
									if (start <= tick) {
										Actor.clearFlags(job, (script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8)
												+ ((script[currentOffset + 2] & 0xFF) << 16)
												+ ((script[currentOffset + 3] & 0xFF) << 24));
									}
									currentOffset += 4;
									continue;
								}
								case 25: {
									final short value = (short) ((script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8));
									currentOffset += 2;
									// Opcode 25 sets a speed target that must be reached by
									// frameEnd, the block's start tick.
									if (tick <= start) {
										frame = value;
										frameEnd = start;
									}
									continue;
								}
								case 34:
								case 35:
								case 36: {
									final int offset = (script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8);
									currentOffset += 2;
									pending = Actor.findById(offset);
									break;
								}
								case 37:
								case 38:
								case 39:
									break;
								default:
									// Unknown opcodes below 100 consume no argument bytes here.
									continue;
								}
								// 34~39: 参数个数为 (p - 34) % 3 + 1
								final int count = (p - 34) % 3 + 1;
								int second = -1;
								int first = -1;
								if (count >= 1) {
									first = (script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8);
									currentOffset += 2;
								}
								if (count >= 2) {
									second = (script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8);
									currentOffset += 2;
								}
								if (count >= 3) {
									currentOffset += 2;
								}
								// For 34–36, when the looked-up actor exists, the parsed arguments
								// are dropped and pending is cleared; only 37–39, or 34–36 with a
								// missing actor, reach the settings below.
								if (pending != null) {
									pending = null;
								} else if (start == tick) {
									// Only the two-argument forms (35, 38) act, and only on the
									// start tick. first picks the fade target (0 gives half the
									// screen height, 1 gives 30, 2 gives 0), while 7 or 8 pause
									// and blank the scene with second as the colour seed.
									if (count == 2) {
										switch (first) {
										case 0:
											fadeTarget = screenHeight >> 1;
											break;
										case 1:
											fadeTarget = 30;
											break;
										case 2:
											fadeTarget = 0;
											break;
										case 7:
											paused3 = true;
											colorSeedB = second;
											blankScreen = true;
											break;
										case 8:
											paused3 = true;
											colorSeedB = second;
											blankScreen = true;
											break;
										default:
											break;
										}
									}
								}
							}
						}
						// Once the start tick is reached or passed, the block is consumed and the
						// next tick reads the following block; before that, the offset stays put
						// and the same block is re-read.
						if (start == tick) {
							intTable[i][j] = currentOffset;
						} else if (start < tick) {
							intTable[i][j] = currentOffset;
						}
						if (intTable[i][j] < script.length - 2) {
							running = 0;
						}
						// Kind 1 scripts move the camera and record the step in holdTicks and
						// swipeDelta; other kinds move their actor, starting from fields 7 and 8.
						if (vcol >= 0) {
							if (kind == 1) {
								// Each tick covers an equal share of the remaining distance. With
								// camera x 0, target 100, vcol 10 and tick 6, the divisor is 5 and
								// the step 20; at tick 10 the divisor is 1, so the target is hit
								// exactly. The divisor is at least 1 because vcol is only set when
								// tick <= start.
								holdTicks = (targetX - cameraX) / (vcol - tick + 1);
								cameraX += holdTicks;
								swipeDelta = (targetY - cameraY) / (vcol - tick + 1);
								cameraY += swipeDelta;
								moveCamera(cameraX, cameraY, 0, 3, 2);
							} else if (job != null) {
								Actor.setPosition(job, ((int[]) job[0])[7] + (targetX - ((int[]) job[0])[7]) / (vcol - tick + 1),
										((int[]) job[0])[8] + (targetY - ((int[]) job[0])[8]) / (vcol - tick + 1));
							}
						}
						if (frameEnd >= 0 && job != null) {
							// Speed approaches the target in the same way: the remaining
							// difference divided by the ticks left until frameEnd.
							Actor.setSpeed(job, Actor.getSpeed(job) + (frame - Actor.getSpeed(job)) / (frameEnd - tick + 1));
						}
					}
				}
				// When every script in the group has ended, the group is passed to setMenuState.
				// If chatLines holds an index and chat is off, the listing opens and each script
				// rewinds to the offset stored in its last two bytes.
				if (running != 0) {
					setMenuState(i);
					if (chatLines >= 0 && !chatOpen) {
						final int cat = chatLines;
						openListing(cat, true, true, true);
						final byte[][] array4 = chunkData[i];
						for (int m = 0; m < array4.length; ++m) {
							final byte[] array5 = array4[m];
							intTable[i][m] = (array5[array5.length - 2] & 0xFF)
									+ ((array5[array5.length - 2 + 1] & 0xFF) << 8);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Returns the argument byte length of a one-shot opcode; op must be 100 or more, so 105 reads
	 * columnOrder[5].
	 */
	private static int columnFor(final int op) {
		return columnOrder[op - 100];
	}

	/**
	 * Releases the first held actor recorded for this script index and closes the gap, keeping
	 * held actors packed. With no matching slot it does nothing, so calling it on every tick for
	 * an ended script releases the actor only once.
	 */
	private static void removeEntry(int script) {
		for (int i = 0; i < menuTimer; i++) {
			if (menuPositions[i] == script) {
			    Actor.clearFlags(menuLabels[i], 65536);
		        // Field 4 packs a state as high and low 16-bit halves, and unless it holds the
		        // marker value checked here, the actor returns to that state. Otherwise, when
		        // field 18 is 65536 or 131072, the player loses its target and has its y corrected
		        // by computeOffset.
		        if (((int[])menuLabels[i][0])[4] != -86065491) {
		            Actor.changeState(menuLabels[i], Actor.getState(menuLabels[i]), (((int[])menuLabels[i][0])[4] & -65536), (((int[])menuLabels[i][0])[4] & 65535));
		        } else if (menuLabels[i] == Actor.player && (((int[])Actor.player[0])[18] == 65536 || ((int[])Actor.player[0])[18] == 131072)) {
		            Actor.setTarget(menuLabels[i], -1);
		            int offsetValue = UnitStateMachine.computeOffset(menuLabels[i]);
		            Actor.setY(menuLabels[i], (((int[])menuLabels[i][0])[8] - offsetValue));
		            Actor.refresh(menuLabels[i]);
		            Actor.setAnimation(menuLabels[i], 65536, 0);
		        }
		        if (Actor.hasAttribute(menuLabels[i], 14)) {
		            Actor.setSpeed(menuLabels[i], 0);
		        }
				// Shifts later slots down by one; at the last slot of capacity there is no j + 1
				// to copy, so that slot is cleared instead.
				for (int j = i; j < menuTimer; j++) {
					if (j == menuKeyCount - 1) {
						menuLabels[j] = null;
						menuPositions[j] = 0;
						break;
					}
					menuLabels[j] = menuLabels[j + 1];
					menuPositions[j] = menuPositions[j + 1];
				}
				menuTimer--;
				menuLabels[menuTimer] = null;
				return;
			}
		}
	}

	/**
	 * Releases held actors from the back; each removeEntry call drops one slot, so the loop ends
	 * after menuTimer calls.
	 */
	public static void clearEntries() {
		while (menuTimer > 0) {
			removeEntry(menuPositions[menuTimer - 1]);
		}
		menuTimer = 0;
	}

	/**
	 * Paged item menu driven by phase. Phase 0 builds the items from cellTypeIds when
	 * confirmPending is set, or from hotkeyCodes otherwise, and lays out the first description.
	 * Phase 1 handles input, phase 2 redraws, and phase 3 saves the cursor into
	 * cursorPositions[2].
	 */
	private static void handleMenu(int script) { // 处理控制状态
		if (script == 0) {
			setMenuItems(5, confirmPending ? cellTypeIds : hotkeyCodes, 4);
			setSoftKeys(-1, 2, false);
			cursorX = 1;
			cursorY2 = 0;
			needsRepaint = true;
			messageText = getChunkString(confirmPending ? cellTypeIds[cursor] : hotkeyCodes[cursor]);
			charWidths = sprites[69].layoutText(messageText, textWidth, 0);
		}
		if (script == 3)
			cursorPositions[2] = cursor;
		if (script == 1) {
			int key = findJustPressed();
			// Keys 3 and 10 move up, and keys 4 and 12 move down. The cursor clamps at the ends,
			// event 18 fires only when it actually moved, and the loop repeats while the item it
			// landed on has its top bit set.
			if (key == 3 || key == 10) {
				// 跳过最高位被置位的项
				do {
					if (--cursor < 0) {
						cursor = 0;
					} else {
						triggerEvent(0, 18, false);
					}
					if (cursor < queueTail) {
						queueTail--;
					}
				} while ((buildQueue[cursor] & 0x80000000) == Integer.MIN_VALUE);
				needsRepaint = true;
			}
			if (key == 4 || key == 12) {
				do {
					if (++cursor >= itemCount) {
						cursor = itemCount - 1;
					} else {
						triggerEvent(0, 18, false);
					}
					// Scrolls the window to keep the cursor in view: with queueTail 0 and
					// unitTotal 4, moving to item 4 makes queueTail 1.
					if (cursor > queueTail + unitTotal - 1) {
						queueTail++;
					}
				} while ((buildQueue[cursor] & 0x80000000) == Integer.MIN_VALUE);
				needsRepaint = true;
			}

			// The description is laid out again on every input pass so it matches the cursor after
			// any move.
			messageText = getChunkString(confirmPending ? cellTypeIds[cursor] : hotkeyCodes[cursor]);
			charWidths = sprites[69].layoutText(messageText, textWidth, 0);
			if (key == 19) {
				// Key 19 confirms by queuing state 31 and event 16 once; while pendingAction is
				// already 4, a repeat press returns before handleState.
				if (pendingAction == 4) {
					return;
				}
				pendingAction = 4;
				nextState = 31;
				triggerEvent(0, 16, false);
			}
			handleState(true);
		}
		if (script == 2 && (needsRepaint || forceRepaint)) {
			graphics.setColor(0);
			fillRect(0, 0, screenWidth, screenHeight);
			drawTitle(confirmPending ? 97 : 51);
			// The values read here are passed back to setSpacing and setAlign after the text is
			// drawn, undoing the temporary settings of 4.
			int indexSize = sprites[69].getWidth();
			int lefter = sprites[69].getHeight();
			sprites[69].setSpacing(4);
			sprites[69].setAlign(4);
			sprites[69].drawText(graphics, messageText, charWidths, screenWidth / 2, (buttonInsetY + 15) / 2, 0, -1, 3);
			// Shows the 1-based position, so cursor 2 of 5 items reads 3/5.
			sprites[69].drawTextAt(graphics, new StringBuffer().append("").append(cursor + 1).append("/").append(itemCount).toString(), screenWidth / 2, buttonInsetY, 3);
			sprites[69].setSpacing(indexSize);
			sprites[69].setAlign(lefter);
			
			graphics.setColor(-1);
			// An arrow is drawn only when there is an item on that side.
			if (cursor > 0) {
				drawTriangle(leftPanelX, buttonInsetY, 2, 5);
			}
			if (cursor + 1 < itemCount) {
				drawTriangle(rightPanelCenterX, buttonInsetY, 3, 5);
			}
			setClip(0, 0, screenWidth, screenHeight);
		}
	}
	

	
	/**
	 * Takes the MIDlet and its Display, registers this object as the shared instance, and sets up
	 * the key maps and start state. It must run before any static method that uses instance,
	 * display or the key tables.
	 */
	Board(final Object o, final Object o2) {
		Board.instance = this;
		loopState = -1;
		displayShown = true;
		Board.midlet = (MIDlet) o;
		Board.display = (Display) o2;
		this.activate();
		Board.keyMapSecondary = new Hashtable();
		Board.cache = new Hashtable();
		// Key codes 48–57, 35 and 42 are the MIDP codes for the digit, pound and star keys; each
		// is mapped to an internal key index.
		Board.cache.put(new Integer(48), new Integer(6));
		Board.cache.put(new Integer(49), new Integer(7));
		Board.cache.put(new Integer(50), new Integer(1));
		Board.cache.put(new Integer(51), new Integer(9));
		Board.cache.put(new Integer(52), new Integer(3));
		Board.cache.put(new Integer(53), new Integer(5));
		Board.cache.put(new Integer(54), new Integer(4));
		Board.cache.put(new Integer(55), new Integer(13));
		Board.cache.put(new Integer(56), new Integer(2));
		Board.cache.put(new Integer(57), new Integer(15));
		Board.cache.put(new Integer(35), new Integer(17));
		Board.cache.put(new Integer(42), new Integer(16));
		Board.cache.put(new Integer(6), new Integer(18));
		Board.cache.put(new Integer(7), new Integer(19));
		keyMapSecondary.put(new Integer(5), new Integer(5));
		keyMapSecondary.put(new Integer(1), new Integer(1));
		keyMapSecondary.put(new Integer(2), new Integer(2));
		keyMapSecondary.put(new Integer(3), new Integer(3));
		keyMapSecondary.put(new Integer(4), new Integer(4));
		// lastTick and idleTime start from the same moment, so the first frame is measured from
		// construction.
		this.lastTick = Board.idleTime = System.currentTimeMillis();
		// Digits 2, 4, 6, 8 and 5 are also bound through setKeyMapping to indices 8, 10, 12, 14
		// and 11.
		setKeyMapping(false, 50, 8);
		setKeyMapping(false, 52, 10);
		setKeyMapping(false, 54, 12);
		setKeyMapping(false, 56, 14);
		setKeyMapping(false, 53, 11);
		Board.state = 1;
		Board.lastSelected = -1;
		Board.currentScreen = -1;
		Board.paused = false;
		Board.paused2 = true;
		Board.frameCounter = 0;
		Board.heroIndex = 0;
		Sprite.setDefaultMode(2);
	}

	/**
	 * Called by MIDP when the canvas leaves the screen; it sets flashTimer to 8000 and reports
	 * state 5.
	 */
	public final void hideNotify() { // 暂停
		Board.flashTimer = 8000;
		initOnce();
		notifyState(5);
	}

	/**
	 * Called by MIDP when the canvas returns; it forces a full repaint and then chooses
	 * dialogParam. The value is 1 for messages 69 and 10, the saved lastMenuCursor when a
	 * confirmation was shown without a drag, and 0 otherwise; the method then resumes and reports
	 * state 4.
	 */
	public final void showNotify() { // 启动
		Board.needsRepaint = true;
		if (Board.dialogMessageId == 69 || Board.dialogMessageId == 10)
			Board.dialogParam = 1;
		else if (!Board.dragActive && Board.confirmed)
			Board.dialogParam = Board.lastMenuCursor;
		else
			Board.dialogParam = 0;
		resume();
		notifyState(4);
	}

	/**
	 * Stores the given array reference in data, replacing any earlier one.
	 */
	public static void setData(final Object[] data2) {
		Board.data = data2;
	}


}
