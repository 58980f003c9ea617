/*
 * Draws each game frame's world and overlays, and keeps a camera that follows a queued target
 * through a level. Callers ask for camera moves with queueMove or setTargetPosition, which write
 * into colorTable. moveCamera then reads that request, eases or snaps cameraX and cameraY, clamps
 * them to the level, adds shake, publishes the visible rectangle and clears the request.
 * drawOverlay reads the same static state to paint the clipped world, the HP bar, fade bars and
 * the blinking banner. parseScript and loadOpcodeFlags walk the same byte layout of level records:
 * parseScript builds the objects, and loadOpcodeFlags only marks which object types occur.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: draws the HUD and overlays, moves the camera and parses level records.
 */
public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {

	//<editor-fold desc="Global State">

    /** Current state index. */
    public static int state;

    public static int currentScreen;

    public static boolean paused;

    /** Frame counter. */
    private static int frameCounter;

    /** When {@code true}, the HUD bar is redrawn on the next frame. */
    private static boolean redrawFlag;

    private static int[] scratchInts;
    private static int[] bonusOrder;

    static int[] gridStates;

    /**
     * Sized once by parseScript to 191 bytes plus each created object's per-type byte need.
     */
    public static byte[] actorData;

    /**
     * Sized once by parseScript to six bytes per type 18 or 20 record.
     */
    private static byte[] recordBuffer;

    /** Level records scanned by {@link #loadOpcodeFlags()}. */
    private static byte[] initData;

    public static int keyFireCode;

    private static byte[] fileFlags;
    private static String currentPrompt;

    private static int headerHeight;

    private static int fogColor;

    private static int columnA;

    private static int charCount;

    private static int accentColor;

    private static Graphics backBufferGraphics;

    private static int clearMarker;

    /** If {@code true}, the whole screen is cleared to black instead of drawing the HUD. */
    private static boolean blankScreen;

    private static boolean assetsReady;

    /** Camera X position. */
    public static int cameraX;
    public static int cameraY;
    /**
     * moveCamera copies the pending target X, target Y and speed out of colorTable into
     * lastTouchY, doubleTapTicks and menuFocus.
     */
    private static int lastTouchY;
    private static int doubleTapTicks;
    /**
     * holdTicks and swipeDelta are this frame's X and Y camera steps; they are zeroed when the
     * camera hits a level edge.
     */
    private static int holdTicks;
    private static int swipeDelta;
    public static int menuFocus;

    public static int frameLimit;

    /** Visible area: [0]=left, [1]=top, [2]=right, [3]=bottom. */
    public static int[] cursorCells;

    public static int exitCode;
    public static int slotTwo;
    public static int moveMode;
    private static int flagSlot;
    public static int scrollStep2;
    /**
     * Holds the pending camera request: target X at index 0, then target Y, speed, priority (which
     * also selects the move mode) and forcePause at the indices held in exitCode, slotTwo,
     * moveMode and flagSlot.
     */
    public static int[] colorTable;
    private static int shakeTimer;
    private static boolean exiting;
    /**
     * playerEnergy counts the shake frames left, and shakeTotal keeps the starting count so the
     * decaying shake can scale its amplitude.
     */
    static int playerEnergy;
    static boolean dirty;
    static int shakeAmplitude;
    static int shakeTotal;
    private static boolean audioReady;
    static Object[] currentSave;
    static Object[] hitTarget;
    /**
     * One entry per slot of Config.slotMap, 67 in all, set to 1 by loadOpcodeFlags for each object
     * type the level needs.
     */
    private static int[] levelFlags;
    private static int[] skippedOpcodes;
    private static int mapWidth2;
    private static int mapHeight;
    private static boolean fadeIn;
    public static boolean animating2;
    private static int[] animCounter;
    private static int animStart;
    private static int animTarget;
    private static String[] stringTable;
    /**
     * fadeTarget is the wanted height of the black bars; fadeCurrent follows it at up to 20 pixels
     * per frame.
     */
    private static int fadeTarget;
    private static int fadeCurrent;
    public static Sprite[] sprites;

    private static Sprite overlaySprite;
    private static String messageText;
    private static short[] charWidths;
    private static boolean needsRepaint;
    public static boolean pausedByUser;
    private static int loadingDuration;
    private static int loadingTimer;
    private static byte[] dataBuffer2;
    public static int displayedCount;

    /** Last top value drawn on HUD. Used to avoid redrawing unchanged values. */
    private static int lastTopValue;

    /** Last bottom value drawn on HUD. */
    private static int lastBottomValue;

    /** Last value drawn in the HUD bar. */
    private static int lastCount;

    public static boolean gameOver;

    private static Object[] data;
    public static int bannerLife;
    public static int bannerX;
    public static Graphics graphics = null;
    static boolean pendingFlag;
    static boolean fullScreenView;
    static int bannerDecay;
    private static boolean extraFlag;
    private static boolean spareFlag;

//</editor-fold>

    //<editor-fold desc="Frame Setup">

		/**
		 * Draws the world, the HUD bar, fades and banners for the current frame.
		 */
		private static void drawOverlay()
		{
				needsRepaint = true;
				// In overlay mode the world is drawn without highlights or markers.
				if (isOverlayMode())
				{
						GameState.drawHighlights = false;
						GameState.drawMarkers = false;
				}
				if (blankScreen)
				{
						setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						graphics.setColor(0);
						graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
				}
				else
				{
						// The world clip is the full screen in overlay full view, a band 170
						// pixels high starting at y 60 in state 28, and otherwise everything below
						// the 24 pixel HUD bar.
						if (isOverlayMode() && fullScreenView)
						{
								setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						}
						else if (state == 28)
						{
								setClipRect(0, 60, ScreenLayout.screenWidth, 170);
						}
						else
						{
								setClipRect(0, 24, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 24);
						}
						GameState.drawAllLayered();
						setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						// A full-screen world draw paints over the HUD bar, so the bar is marked
						// to be redrawn.
						if (fullScreenView)
						{
								redrawFlag = true;
						}
						Graphics g = graphics;
						// The HUD is skipped while fade bars are wanted, unless hudRefresh forces
						// it.
						if (fadeTarget <= 0 || GameState.hudRefresh)
						{
								Object[] player;
								int filled;
								// Each bar segment stands for 80 HP, and any positive HP shows at
								// least one segment: 50 HP gives 0, bumped to 1, and 400 HP gives
								// 5.
								if ((filled = GameState.getHp(player = currentSave) / 80) < 0)
								{
										filled = 0;
								}
								if (GameState.getHp(player) > 0 && filled == 0)
								{
										filled = 1;
								}
								// Redraws only when forced or when HP or slot 10 or 36 of
								// currentSave[6] differ from the values cached at the last redraw.
								if (redrawFlag || GameState.hudDirtyTicks > 0 || lastCount != GameState.getHp(player)
										|| ((int[]) currentSave[6])[10] != lastTopValue || ((int[]) currentSave[6])[36] != lastBottomValue
										|| GameState.hudRefresh)
								{
										lastCount = GameState.getHp(player);
										// gameOver is cleared further down, so the black band, the
										// icon and the top number are drawn only on the first
										// redraw after it is set.
										if (gameOver)
										{
												graphics.setColor(0);
												fillBox(0, 0, ScreenLayout.screenWidth, 24);
												graphics.setColor(585976);
												g.drawLine(0, 23, ScreenLayout.screenWidth, 23);
										}
										// Segments are 7 pixels wide from x 10, so a max HP of 800
										// gives 10 segments and puts the end cap at x 80.
										int total = GameState.getMaxHp(player) / 80;
										if (gameOver)
										{
												sprites[26].drawFrame(g, 1, ScreenLayout.hudIconX, 10, 0);
										}
										g.setColor(0);
										g.setClip(10, 6, ScreenLayout.barWidth, 12);
										g.fillRect(10, 6, ScreenLayout.barWidth, 12);
										graphics.setColor(585976);
										sprites[31].drawFrame(g, 1, 10, 6, 0);
										sprites[31].drawFrame(g, 1, 10 + total * 7, 6, 1);
										sprites[31].drawFrame(g, 2, 10, 6, 0);
										// Clipping to filled * 7 pixels makes the fill frame show
										// only the filled part, for example 21 pixels for 3
										// segments.
										g.setClip(10, 6, filled * 7, 12);
										if (filled * 7 > 1 && !GameState.hudRefresh)
										{
												sprites[31].drawFrame(g, 3, 10, 6, 0);
										}
										g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
										displayedCount = filled;
										if (gameOver)
										{
												sprites[69].drawNumber(g, ((int[]) currentSave[6])[10], 0, ScreenLayout.hudIconX - 5, 12, 10);
												lastTopValue = ((int[]) currentSave[6])[10];
										}
										Sprite.setOrigin(-1, -1);
										int frame;
										// Slot 35 of currentSave[6] picks the icon: 0 gives frame
										// 3, 1 gives frame 0 and any other value gives frame 2.
										if (((int[]) currentSave[6])[35] == 0)
										{
												frame = 3;
										}
										else if (((int[]) currentSave[6])[35] == 1)
										{
												frame = 0;
										}
										else
										{
												frame = 2;
										}
										// The palette is saved and restored, so forcing palette 0
										// here does not change later draws of the same sprite.
										int palette = sprites[66].getPalette();
										sprites[66].setPalette(0);
										g.setColor(0);
										g.fillRect(ScreenLayout.barWidth - sprites[66].getFrameWidth(frame) - 3,
												12 - (sprites[66].getFrameHeight(frame) >> 1) - 3, sprites[66].getFrameWidth(frame),
												sprites[66].getFrameHeight(frame));
										sprites[66].drawFrame(g, frame, ScreenLayout.barWidth - sprites[66].getFrameWidth(frame),
												12 - (sprites[66].getFrameHeight(frame) >> 1), 0);
										sprites[66].setPalette(palette);
										gameOver = false;
										// The number is shown only when slot 35 is nonzero, but
										// lastBottomValue is always updated so the change test
										// above stays correct.
										if (((int[]) currentSave[6])[35] != 0)
										{
												g.setColor(0);
												g.fillRect(ScreenLayout.barWidth + 3 - 3, 5, 23, 15);
												sprites[69].drawNumber(g, ((int[]) currentSave[6])[36], 0, ScreenLayout.barWidth + 3, 8, 0);
										}
										lastBottomValue = ((int[]) currentSave[6])[36];
										redrawFlag = false;
								}
						}
						Object[] pending;
						// The pending entity is still drawn on the frame in which flag 32 or 4096
						// clears it; only type 56 has an overlay.
						if ((pending = data) != null)
						{
								if (GameState.testFlag(pending, 32) || GameState.testFlag(pending, 4096))
								{
										data = null;
								}
								switch (((int[]) pending[0])[5])
								{
										case 56:
												GameState.drawEntityOverlay(pending);
												break;
										default:
												break;
								}
						}
						// The message stays up for loadingDuration + 1 frames: with a duration of
						// 2 the timer passes 0, 1 and 2, then reaches 3, resets and ends the
						// pause.
						if (pausedByUser && loadingTimer++ <= loadingDuration)
						{
								int palette = sprites[69].getPalette();
								sprites[69].setPalette(3);
								sprites[69].drawString(graphics, getChunkString(129), ScreenLayout.screenWidth / 2,
										ScreenLayout.screenHeight / 2, 3);
								sprites[69].setPalette(palette);
								if (loadingTimer > loadingDuration)
								{
										loadingTimer = 0;
										pausedByUser = false;
								}
						}
				}
				// The scrolled header shows only when assets are ready in overlay mode; otherwise
				// the message scroll state is reset.
				if (assetsReady)
				{
						if (isOverlayMode())
						{
								drawScrolledImage(Counter.getLayerImage(0), 0, 30, ScreenLayout.screenWidth, headerHeight);
						}
				}
				else
				{
						assetsReady = false;
						fogColor = 0;
						columnA = 0;
						charCount = 0;
						accentColor = 0;
						blankScreen = false;
						clearMarker = -86065491;
				}
				// The animation stops once animStart reaches animTarget and forces a HUD redraw.
				// In states 14 to 16, each frame also takes one from frameCounter and from
				// animCounter[0] while that counter is positive.
				if (animating2)
				{
						if (animStart == animTarget)
						{
								animating2 = false;
								redrawFlag = true;
						}
						else
						{
								if ((state == 14 || state == 15 || state == 16) && animCounter[0] > 0)
								{
										frameCounter--;
										animCounter[0]--;
								}
								advanceAnimation();
						}
				}
				if (fadeTarget > 0)
				{
						// With a target of 100 and current 0, the bars go 20, 40, 60, 80, 100; a
						// gap under 20 snaps straight to the target.
						if (fadeTarget != fadeCurrent)
						{
								// Move the bars towards the target by at most 20 pixels per frame
								int diff;
								if ((diff = fadeTarget - fadeCurrent) > -20 && diff < 20)
								{
										fadeCurrent = fadeTarget;
								}
								else
								{
										fadeCurrent += diff > 0 ? 20 : -20;
								}
						}
						setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						// Bars grow from the top and bottom edges, with a 1 pixel line on their
						// inner edges until they pass half the screen height.
						if (fadeCurrent > 0)
						{
								graphics.setColor(0);
								fillBox(0, 0, ScreenLayout.canvasWidth, fadeCurrent);
								fillBox(0, ScreenLayout.canvasHeight - fadeCurrent, ScreenLayout.canvasWidth, fadeCurrent);
								if (fadeCurrent <= ScreenLayout.screenHeight >> 1)
								{
										graphics.setColor(9221549);
										fillBox(0, fadeCurrent, ScreenLayout.canvasWidth, 1);
										fillBox(0, ScreenLayout.canvasHeight - fadeCurrent, ScreenLayout.canvasWidth, 1);
								}
						}
				}
				// The banner text blinks off on every fifth frame and moves 7 pixels per frame. On
				// reaching the screen width, bannerX is reset to the same constant this test
				// excludes, which ends the banner.
				if (bannerX != -86065491 && bannerLife > 0)
				{
						if (frameCounter % 5 != 0)
						{
								sprites[69].drawString(graphics, getChunkString(89), ScreenLayout.halfWidth, 60, 17);
						}
						if ((bannerX += 7) >= ScreenLayout.screenWidth)
						{
								bannerX = -86065491;
						}
						bannerLife -= bannerDecay;
				}
		}

		/**
		 * Clears a 16 pixel band at row fogColor and draws messageText at row columnA * 14;
		 * accentColor, passed to drawText, and charCount both advance by one per call.
		 */
		private static void drawMessageLine(int line)
		{
				if (backBufferGraphics != null)
				{
						Graphics g = backBufferGraphics;
						g.setColor(0);
						backBufferGraphics.fillRect(0, fogColor, ScreenLayout.screenWidth, 16);
						sprites[69].setPalette(0);
						sprites[69].drawText(backBufferGraphics, messageText, charWidths, ScreenLayout.screenWidth / 2,
								columnA * 14, accentColor, 1, 17);
						accentColor++;
						charCount++;
				}
		}

		/**
		 * Draws the image twice, one copy below the other, scrolled up by {@link #fogColor}.
		 */
		private static void drawScrolledImage(Image image, int x, int y, int width, int height)
		{
				// Two copies, height pixels apart and shifted up by fogColor, make the scroll wrap
				// without a gap; anchor 20 is TOP | LEFT.
				if (backBufferGraphics != null)
				{
						graphics.setClip(0, 44, width, height - 14);
						graphics.drawImage(image, 0, 30 - fogColor, 20);
						graphics.drawImage(image, 0, 30 + (height - fogColor), 20);
						graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
				}
		}

		/**
		 * Centres the point horizontally and puts it three quarters of the way down: with
		 * halfHeight 160 the camera top is y - 240. Priority 3 makes moveCamera jump there at
		 * once.
		 */
		public static void setTargetPosition(int x, int y)
		{
				queueMove(
						x - ScreenLayout.halfWidth, y - ScreenLayout.halfHeight - (ScreenLayout.halfHeight >> 1), -1, 3,
						2);
		}

		/**
		 * Stores a camera target if its priority is at least that of the pending one.
		 */
		public static void queueMove(int x, int y, int speed, int priority, int forcePause)
		{
				// A request of equal or higher priority replaces the pending one. resetMoveSlots
				// drops the priority to 0 after every camera update, so the first request of a
				// frame always wins.
				if (priority >= colorTable[moveMode])
				{
						colorTable[0] = x;

						colorTable[exitCode] = y;

						colorTable[slotTwo] = speed;

						colorTable[moveMode] = priority;

						colorTable[flagSlot] = forcePause;
				}
		}

		/**
		 * Resets the pending camera target to the current camera position.
		 */
		public static void resetMoveSlots()
		{
				// With the target equal to the camera and priority 0, a frame without requests
				// leaves the camera still.
				colorTable[0]         = cameraX;
				colorTable[exitCode]  = cameraY;
				colorTable[slotTwo]   = 0;
				colorTable[moveMode]  = 0;
				colorTable[flagSlot] = 0;
		}
    //</editor-fold>


    //<editor-fold desc="Game Loop">

		public static void updateCamera()
		{
				moveCamera();
		}

		/**
		 * Moves the camera towards the pending target, keeps it inside the level,
		 * applies screen shake and then resets the pending target.
		 */
		public static void moveCamera()
		{
				// When exiting is set, one camera update is skipped, including the reset of the
				// pending request.
				if (exiting)
				{
						exiting = false;
						return;
				}
				// 20 is the largest vertical step per frame; it drops to 7 while shakeTimer runs.
				int lY = 20;
				lastTouchY  = colorTable[0];
				doubleTapTicks = colorTable[exitCode];
				menuFocus   = colorTable[slotTwo];
				// Modes 0, 1, 2, 5 and 6 ease toward the target, and modes 3 and 4 jump to it.
				// Mode 1 then snaps X, mode 2 snaps Y, mode 5 scrolls X by scrollStep2 inside
				// hitTarget's range, and mode 6 scrolls Y with a floor. Any other mode moves
				// nothing but still clamps.
				switch (colorTable[moveMode])
				{
						case 0:



						case 1:



						case 2:



						case 5:



						case 6:
								if (shakeTimer > 0)
								{
										lY = 7;
										--shakeTimer;
								}
								// Example: a gap of 50 with speed 20 is halved to 25 and then
								// capped to 20.
								holdTicks      = clampStep(lastTouchY - cameraX, menuFocus);
								swipeDelta = clampStep(doubleTapTicks - cameraY, lY);
								if (colorTable[moveMode] == 5)
								{
										cameraX += scrollStep2;
										if (cameraX < ((int[])hitTarget[7])[1])
										{
												cameraX = ((int[])hitTarget[7])[1];
										}
										else if (cameraX + ScreenLayout.screenWidth > ((int[])hitTarget[7])[1] +
												((int[])hitTarget[7])[8])
										{
												cameraX = ((int[])hitTarget[7])[1] + ((int[])hitTarget[7])[8] -
														ScreenLayout.screenWidth;
										}
								}
								else
								{
										cameraX += holdTicks;
								}
								if (colorTable[moveMode] == 6)
								{
										cameraY += scrollStep2;
										if (cameraY < ((int[])hitTarget[7])[2])
										{
												cameraY = ((int[])hitTarget[7])[2];
										}
								}
								else
								{
										cameraY += swipeDelta;
								}
								if (colorTable[moveMode] == 1)cameraX = lastTouchY;
								else if (colorTable[moveMode] == 2)cameraY = doubleTapTicks;
								break;



						case 3:



						case 4:
								cameraX = lastTouchY;
								cameraY = doubleTapTicks;
								break;
				}
				// Clamping happens before shake, so shake can move the camera past the level
				// edges.
				int stageWidth = Counter.getLevelWidth(0);
				int stageHeight = Counter.getLevelHeight(0);
				if (cameraX < 0)
				{
						cameraX      = 0;
						holdTicks = 0;
				}
				else if (cameraX > stageWidth - ScreenLayout.canvasWidth)
				{
						cameraX = stageWidth - ScreenLayout.canvasWidth;
						holdTicks = 0;
				}
				if (cameraY < 0)
				{
						cameraY      = 0;
						swipeDelta = 0;
				}
				else if (cameraY > stageHeight - ScreenLayout.canvasHeight)
				{
						cameraY      = stageHeight - ScreenLayout.canvasHeight;
						swipeDelta = 0;
				}
				// A dirty shake alternates plus and minus the amplitude by frame parity and never
				// counts down here. Otherwise it decays: with amplitude 8 over 4 frames the
				// offsets are +8, -6, +4, -2.
				if (playerEnergy > 0)
				{
						if (dirty)
						{
								cameraY += frameCounter % 2 == 1 ? shakeAmplitude : -shakeAmplitude;
						}
						else
						{
								int shakeDelta = shakeTotal == 0 ? shakeAmplitude : shakeAmplitude *
										playerEnergy / shakeTotal;
								cameraY += (playerEnergy & 1) != 0 ? -shakeDelta : shakeDelta;
								--playerEnergy;
						}
				}
				// Publishes the visible rectangle; only layer 0 receives the viewport.
				cursorCells[0] = cameraX;
				cursorCells[1] = cameraY;
				cursorCells[2] = cameraX + ScreenLayout.canvasWidth;
				cursorCells[3] = cameraY + ScreenLayout.canvasHeight;
				for (int k = 0; k < 2; ++k)
				{
						if (k == 1)continue;
						Counter.setViewport(k, cameraX, cameraY);
				}
				// Clearing the request here makes each queued move last for one update only.
				resetMoveSlots();
		}

		private static int clampStep(int delta, int maxStep)
		{
				// The step is halved unless gridStates[keyFireCode] is 2, then capped to plus or
				// minus maxStep; Java division truncates, so -9 becomes -4.
				if (gridStates[keyFireCode] != 2)
						delta /= 2;
				if (delta > maxStep)
						delta = maxStep;
				else if (delta < -maxStep)
						delta = -maxStep;
				return delta;
		}

		static void startShake(int duration, int amplitude, boolean dirty)
		{
				Board.dirty   = dirty;
				// The sign of duration is dropped, and shakeTotal keeps the starting count for the
				// decay in moveCamera.
				playerEnergy = Math.abs(duration);
				shakeAmplitude = amplitude;
				shakeTotal = playerEnergy;
		}

		/**
		 * Marks in levelFlags the object types that appear in initData, plus the ones always needed.
		 */
		private static void loadOpcodeFlags()
		{
				// Each record is a type byte. Types other than 18 and 20 are followed by three
				// shorts, a count byte and count shorts; types 18 and 20 by one short, a count
				// byte and count shorts. parseScript reads the same layout.
				for (int k = 0; k < 67; ++k)
				{
						levelFlags[k] = 0;
				}
				int idx = 0;
				while (idx < initData.length)
				{
						int d = initData[idx] & 255;
						++idx;
						if (d != 18 && d != 20)
						{
								idx += 2;
								idx += 2;
								idx += 2;
								int count = initData[idx] & 255;
								++idx;
								for (int k5 = 3; k5 < count + 3; ++k5)idx += 2;
								// A type is not marked when it falls outside slotMap, maps to -1
								// or is skipped.
								if (d >= Config.slotMap.length || Config.slotMap[d] == -1 || isSkippedOpcode(d))
								{
										continue;
								}
								levelFlags[Config.slotMap[d]] = 1;
						}
						else
						{
								idx += 2;
								int count = initData[idx] & 255;
								++idx;
								for (int k5 = 1; k5 < count + 1; ++k5)idx += 2;
						}
				}
				// Some entries are always set, 17 and 18 follow 7, 65 follows 64, 28 also takes
				// 29, 47 depends on keyFireCode being 0, and 52 is always cleared.
				levelFlags[6] = 1;
				levelFlags[9] = 1;
				levelFlags[10] = 1;
				levelFlags[11] = 1;
				levelFlags[13] = 1;
				levelFlags[31] = 1;
				levelFlags[26] = 1;
				levelFlags[47] = keyFireCode == 0 ? 1 : 0;
				levelFlags[17] = levelFlags[7];
				levelFlags[18] = levelFlags[7];
				levelFlags[28] |= levelFlags[29];
				levelFlags[21] = 1;
				levelFlags[52] = 0;
				levelFlags[65] = levelFlags[64];
				levelFlags[66] = 1;
		}

		/**
		 * Parses level records, creates their objects and sizes the actor and record buffers.
		 *
		 * @param buf the level records
		 */
		private static void parseScript(byte[] buf)
		{
				// off starts at 191 bytes, and p counts type 18 or 20 records for recordBuffer.
				int idx = 0;
				int off       = 191;
				int p       = 0;
				int cacheIdx = 0;
				while (idx < buf.length)
				{
						int d = buf[idx] & 255;
						++idx;
						int id = readShort(buf, idx) & 65535;
						idx += 2;
						if (d != 18 && d != 20)
						{
								short eid       = readShort(buf, idx);
								idx             += 2;
								short curtId = readShort(buf, idx);
								idx += 2;
								int k = buf[idx] & 255;
								++idx;
								int buflen;
								// The parameter array always has at least 6 slots: with k = 1 it
								// has length 6 and slots 4 and 5 stay 0.
								if ((buflen = k + 3) < 6)
								{
										buflen = 6;
								}
								int[] buf2;
								(buf2 = new int[buflen])[0] = id;
								buf2[1]                     = eid;
								buf2[2]                     = curtId;
								for (int j1 = 3; j1 < k + 3; ++j1)
								{
										buf2[j1] = readShort(buf, idx);
										idx += 2;
								}
								// Skipped records are still fully read, so idx stays aligned, but
								// they create no object and add no bytes.
								if (isSkippedOpcode(d))
								{
										continue;
								}
								Object[] n = GameState.allocateWithPath(d, buf2);
								int i2      = off;
								short o       = Config.opcodeFlags[d];
								int l       = 0;
								// Each flag bit adds bytes for the object. For example, bits 2, 16
								// and 128 add 4 + 8 + 1 = 13, and bit 8 adds 4 per table entry.
								if ((o & 2) != 0)
								{
										l += 4;
								}
								if ((o & 16) != 0)
								{
										l += 8;
								}
								if ((o & 32) != 0)
								{
										l += 12;
								}
								if ((o & 4) != 0)
								{
										l += 8;
								}
								if ((o & 8) != 0 && Sprites.getTableValueB(d, 16) > 0)
								{
										l += Sprites.getTableValueB(d, 16) << 2;
								}
								if ((o & 64) != 0)
								{
										l += 8;
								}
								if ((o & 128) != 0)
								{
										++l;
								}
								off = i2 + l;
								// Entity ids are cached only for type 17 objects whose slot 10 of
								// n[7] is 0 and that lack flag 256, and only when
								// gridStates[keyFireCode] is not 2; the list is ended with -1.
								if (gridStates[keyFireCode] == 2 || d != 17)
								{
										continue;
								}
								if (((int[])n[7])[10] != 0)
								{
										continue;
								}
								if (GameState.hasFlag(n, 256))
								{
										continue;
								}
								GameState.cachedEntityIds[cacheIdx] = ((int[])n[0])[6];
								++cacheIdx;
						}
						else
						{
								int k = buf[idx] & 255;
								++idx;
								// After storing the record id at index 0, the id variable is
								// reused as the loop index.
								int[] as = new int[k + 1];
								for (as[0] = id, id = 1; id < k + 1; ++id)
								{
										as[id] = readShort(buf, idx);
										idx += 2;
								}
								GameState.createOfType(d, as);
								++p;
						}
				}
				if (gridStates[keyFireCode] != 2)
				{
						GameState.cachedEntityIds[cacheIdx] = -1;
				}
				Object[] m;
				// The next link is read before the handler runs; objects with flag 4096 get no
				// event.
				for (Object[] n = GameState.frames[1]; n != null; n = m)
				{
						m = (Object[])n[2];
						if (GameState.testFlag(n, 4096))
						{
								continue;
						}
						Sprites.handleEvent(n, -1, 0, 0);
				}
				if (gridStates[keyFireCode] != 2)
				{
						GameState.findFirstHit();
						GameState.rebuildVisibleList();
				}
				// Both buffers keep their size from the first parse.
				if (actorData == null)
				{
						actorData = new byte[off];
				}
				if (recordBuffer == null)recordBuffer = new byte[p * 6];
		}

		/**
		 * A linear scan; each level record is checked once here during parsing.
		 */
		private static boolean isSkippedOpcode(int code)
		{
				for (int j = 0; j < skippedOpcodes.length; ++j)
				{
						if (code == skippedOpcodes[j])return true;
				}
				return false;
		}

		public static int getTileMoveCost(int tileX, int tileY)
		{
				// Cells outside the map, and cells holding 255, cost 20.
				if (tileX < 0 || tileY < 0 || tileX >= mapWidth2 || tileY >= mapHeight)
				{
						return 20;
				}
				int i = Counter.getCellValue(0, tileX, tileY) & 255;
				if (i == 255)return 20;
				// The cell value indexes dataBuffer2 and the switch maps that entry to a cost, so
				// an entry of 18 returns 23; unmapped entries return 0.
				switch (dataBuffer2[i])
				{
						case 17:
								i = 20;
								break;



						case 18:
								i = 23;
								break;



						case 19:
								i = 21;
								break;



						case 20:
								i = 28;
								break;



						case 21:
								i = 12;
								break;



						case 22:
								i = 13;
								break;



						case 23:
								i = 16;
								break;



						case 24:
								i = 17;
								break;



						case 25:
								i = 14;
								break;



						case 26:
								i = 15;
								break;



						case 33:
								i = 27;
								break;



						default:
								i = 0;
				}
				return i;
		}
    //</editor-fold>
}
