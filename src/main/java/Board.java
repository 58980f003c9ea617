/*
 * Holds the game's shared state as static fields on one Canvas subclass, so every part of the
 * program reads and writes the same screen, pause, menu, camera, asset and save variables without
 * passing them around. The initializers fill in lookup arrays, sizes and flags once, in
 * declaration order, when the class is first loaded. The only logic here is setScreenMode, which
 * switches the current screen and sets the pause and game-over flags that the rest of the program
 * reads.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Being a Canvas lets an instance be shown on a Display and receive paint and key callbacks, and
 * being Runnable lets it be handed to a Thread; constants from the implemented interfaces, such as
 * ScreenLayout.CANVAS_HEIGHT and BASE_STRIDE, are used directly in field initializers below.
 */
public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {
    private static int lastKey;
    public static int state;
    public static int currentScreen;
    public static boolean paused;
    private static boolean paused2;
    private static int frameCounter;
    private static int heroIndex;
    /**
     * Starts true while paused and paused2 default to false, so the three pause flags do not begin
     * in step.
     */
    private static boolean paused3 = true;
    /**
     * fadeTarget and fadeCurrent both start at -1, so the two are equal before any fade value is
     * assigned.
     */
    private static int fadeTarget = -1;
    private static int fadeCurrent = -1;
    private static boolean gameOver2 = false;
    private static int[] levelCells = null;
    private static int[] menuIds = new int[]{30, 1, 31, 32, 0};
    private static int[] buildingIds = new int[]{52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
    private static int[] scratchInts = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55,
                                                 2, 41, 40, 0, 55, 9, 53, 0, 42};
    private static int[] bonusOrder = new int[]{24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
    private static int[] altOrder = new int[]{24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55,
                                              7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
    /**
     * Eight slash-prefixed names, while imageNames below has seven; the two arrays differ in
     * length and cannot be indexed with the same range.
     */
    private static String[] labels = new String[]{"/14", "/15", "/16", "/17", "/19", "/20", "/22", "/23"};
    /**
     * Seven entries, the same count as imageNames, and package-visible and final, so other classes
     * can read and change its elements but not replace the array.
     */
    static final int[] gridStates = new int[]{0, 0, 1, 1, 4, 4, 1};
    /**
     * Names repeat: indices 0 and 5 are both "/10", 1 and 4 are both "/11", and 2 and 6 are both
     * "/12", so different indices can refer to the same name.
     */
    private static String[] imageNames = new String[]{"/10", "/11", "/12", "/13", "/11", "/10", "/12"};
    /**
     * Thirty-five entries, all zero.
     */
    private static byte[] blankBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static byte[] actorData;
    private static int gravityLimit = 191;
    private static byte[] recordBuffer = null;
    private static int mapWidth;
    private static int[] currentMenu2;
    private static int nextState;
    private static int cursorX;
    private static int cursorY;
    private static boolean hasSaveA;
    private static boolean hasSaveB;
    private static boolean fireDown;
    private static int scrollStep;
    private static int requestTotal;
    private static long elapsedTicks2;
    private static long lastTickMillis;
    private static byte[] initData;
    /**
     * Eight slots, each null until a Sprite is stored, so any read before assignment must allow
     * for null.
     */
    private static Sprite[] attackRange = new Sprite[8];
    public static int keyLeftCode;
    public static int keyRightCode;
    public static int keyFireCode;
    private static int[] bufferOffsets = new int[3];
    /**
     * Starts at 1, not 0.
     */
    private static int difficultyLevel = 1;
    private static byte[] dataBuffer;
    private static short[] levelShorts;
    private static byte[] fileFlags;
    private static int[] angleTable = new int[]{29, 30, 31};
    private static int[] cellTypeIds = new int[]{104, 105, 106, 107, 109};
    private static int[] hotkeyCodes = new int[]{98, 99, 100, 101, 102, 103};
    private static int[] costIds = new int[]{44, 36};
    private static int[] dirTable = new int[]{88, 123, 49, 45, 46};
    private static int[] offsetTable = new int[]{97, 51};
    private static int[] helpMenu = new int[]{37, 38, 39, 40, 41, 42, 43};
    private static int[] creditsMenu = new int[]{127, 70, 66, 49, 35, 54};
    private static int[] pauseMenu = new int[]{16, 17};
    private static int[] attackTable = new int[]{12, 11, 50};
    private static int[] moveTable = new int[]{12, 11, 55, 50, 52};
    private static int[] levelMenu = new int[]{0};
    private static int[] cursorPositions = new int[14];
    private static int[] controlMenu;
    private static int[] buildQueue = new int[20];
    private static int cursor;
    private static int queueTail;
    private static int itemCount;
    private static int unitTotal;
    private static int pendingAction;
    private static boolean flagS2 = true;
    private static boolean flagT2 = false;
    private static boolean flagU2 = false;
    private static boolean drawOverlay = false;
    private static boolean confirmed;
    private static boolean actionPending;
    private static int dialogType;
    private static int dialogMessageId;
    private static String currentPrompt;
    private static String currentHint;
    private static int dialogParam;
    private static boolean canSkip;
    private static int dialogStartTime;
    private static boolean dragActive = false;
    private static boolean fireHeld = false;
    private static int lastMenuCursor = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int drawColor;
    private static boolean hasLeftSlot;
    private static boolean hasRightSlot;
    public static long frameDeadline = -1L;
    /**
     * Twenty-five entries where each value equals its index, so dataTable[7] is 7 until an element
     * is overwritten.
     */
    private static int[] dataTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                                               16, 17, 18, 19, 20, 21, 22, 23, 24};
    /**
     * Computed once at class load from the interface constant; for example, a CANVAS_HEIGHT of 220
     * gives 160, and later changes to screenHeight do not change it.
     */
    private static int headerHeight = ScreenLayout.CANVAS_HEIGHT - 60;
    private static int fogColor;
    private static int columnA;
    private static int charCount;
    private static int accentColor;
    private static Graphics backBufferGraphics = null;
    /**
     * The same negative literal also seeds colorSeedB and bannerX, so all three start with equal
     * values.
     */
    private static int clearMarker = -86065491;
    private static boolean blankScreen = false;
    static int frameCount;
    private static boolean assetsReady = false;
    private static int colorSeedB = -86065491;
    public static int cameraX;
    public static int cameraY;
    private static int lastTouchY;
    private static int doubleTapTicks;
    private static int holdTicks;
    private static int swipeDelta;
    public static int menuFocus;
    public static int frameLimit;
    public static int[] cursorCells = new int[4];
    /**
     * exitCode, scrollStep2, moveMode, flagSlot and slotFive start at 1 through 5 in order, but
     * they are ordinary mutable statics, so those values hold only until one is reassigned.
     */
    public static int exitCode = 1;
    public static int scrollStep2 = 2;
    public static int moveMode = 3;
    private static int flagSlot = 4;
    private static int slotFive = 5;
    public static int slotTwo;
    public static int[] colorTable = new int[5];
    private static int shakeTimer;
    private static boolean exiting = false;
    static int playerEnergy;
    static boolean dirty;
    static int shakeAmplitude;
    static int shakeTotal;
    private static boolean audioReady = false;
    public static Object[] cachedObject = null;
    static Object[] currentSave;
    static Object[] hitTarget;
    public static boolean debugMode = false;
    private static boolean hasBonus = false;
    private static boolean followCamera = false;
    private static boolean restoreRequested = false;
    /**
     * Sixty-seven ints, all zero at class load.
     */
    private static int[] levelFlags = new int[67];
    /**
     * Fifty entries but only forty-nine distinct values, because 26 appears twice.
     */
    private static int[] skippedOpcodes = new int[]{16, 23, 26, 31, 71, 46, 58, 55, 48, 22, 50, 38, 44, 26, 28, 36, 35,
                                                    37, 39, 40, 41, 43, 45, 47, 51, 53, 52, 60, 61, 66, 73, 76, 78, 14,
                                                    20, 69, 68, 80, 65, 72, 64, 74, 201, 202, 79, 82, 83, 84, 75, 54};
    private static int mapWidth2;
    private static int mapHeight;
    private static boolean buildPreview = false;
    private static boolean difficultyBonus = false;
    private static boolean hasPlayed = false;
    private static boolean showingCredits = false;
    private static boolean pendingRedraw = false;
    private static Image logoImage = null;
    private static int stateCounter;
    private static boolean loadingFlag = false;
    private static boolean fadeIn = false;
    public static boolean isLoaded = false;
    public static boolean animating2 = false;
    public static int targetRange;
    private static boolean swapRequested = false;
    private static int soundVolume;
    /**
     * Twice BASE_STRIDE, computed by a left shift of one; a BASE_STRIDE of 88 gives 176.
     */
    private static int bufferStride = ScreenLayout.BASE_STRIDE << 1;
    public static Counter animation;
    /**
     * stringKeys, unitAttacks and unitDefense each have 17 entries, so one index in 0..16 is valid
     * for all three.
     */
    private static String[] stringKeys = new String[17];
    private static int[] unitAttacks = new int[17];
    private static int[] unitDefense = new int[17];
    private static int[] stepIndex = new int[2];
    private static int[] animCounter = new int[2];
    private static int animStart;
    private static int animTarget;
    private static String[] stringTable = null;
    public static long elapsedTicks;
    public static int eventCounter;
    private static int actionCount;
    private static boolean flagS = false;
    private static byte[][][] chunkData;
    private static short[] shortTableA;
    private static short[] shortTableB;
    private static int[][] intTable;
    private static boolean animating;
    private static boolean chatOpen;
    private static int chatLines;
    private static boolean flagV;
    private static boolean musicMuted = true;
    private static boolean upPressed = true;
    private static int lastIndex = -1;
    private static boolean downPressed = false;
    private static int listCursor = -1;
    /**
     * Ten entries, matching menuKeyCount, menuLabels and menuPositions.
     */
    private static int[] menuKeyOrder = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 6};
    private static int menuKeyCount = 10;
    private static Object[][] menuLabels = new Object[10][];
    /**
     * Sized from menuKeyCount, which only works because that field is declared and set to 10 above
     * this line; if this line moved above it, the array would get length 0, since static fields
     * are initialized in textual order.
     */
    private static int[] menuPositions = new int[menuKeyCount];
    private static int fadeTarget2;
    private static int fadeCurrent2;
    private static int fadeStep2;
    private static boolean confirmPending = false;
    private static int cancelTicks;
    private static boolean fadeActive;
    public static Sprite[] sprites;
    private static Sprite overlaySprite = null;
    private static Sprite enemyPlayer = null;
    private static String messageText;
    private static int messageX;
    private static int messageY;
    private static short[] shortValues;
    private static boolean messageShown;
    private static boolean messagePending;
    private static String titleText;
    public static boolean optionEnabled;
    private static long messageTime;
    public static boolean hasDpad = false;
    public static boolean pausedByUser = false;
    private static int loadingDuration = 10;
    private static int loadingTimer;
    private static int flashTimer = -1;
    private static boolean firstRun = true;
    private static byte[] dataBuffer2;
    private static int barY;
    private static long lastPaintTime;
    public static int displayedCount;
    private static int lastTopValue;
    private static int lastBottomValue;
    private static int lastCount;
    public static boolean gameOver = false;
    private static Object[] data = null;
    public static int bannerLife;
    public static int bannerX = -86065491;
    public static Graphics graphics = null;
    private static Graphics activeGraphics = null;
    private static Graphics imageGraphics = null;
    static boolean canvasReady;
    private static int loopState;
    private static long lastPaintMillis;
    static boolean forceRepaint;
    /**
     * screenWidth2 and screenHeight start at 176 by 220 and are not final, so they can be
     * reassigned later.
     */
    private static int screenWidth2 = 176;
    private static int screenHeight = 220;
    private static Display display;
    private static boolean displayShown;
    private static MIDlet midlet;
    private static int fontHeight = 111;
    private long lastTick;
    private static int currentMenu = -1;
    private static Image gameImage = null;
    private static Graphics titleGraphics = null;
    private static boolean musicPlaying = true;
    static int bannerSpeed;
    private static long idleTime;
    private static int nextLevelIndex;
    static Board instance;
    private static byte[] compressedA;
    private static byte[] compressedB;
    /**
     * A negative value, so it can never equal a valid array index.
     */
    private static int noSelectionIndex = -9999;
    private static Hashtable cache;
    private static Hashtable keyMapSecondary;
    private static int keyCount = 24;
    private static int fixedOne = 256;
    private static Random random;
    private static int[] animTableA;
    private static int[] animTableB;
    private static int angleUnit = 1024;
    /**
     * These four are not compile-time constants; they are computed by calling degreesToAngle once
     * during class initialization, so at that point every field declared above already holds its
     * initial value and every field declared below still holds its default.
     */
    static final int angle90 = degreesToAngle(90);
    static final int angle180 = degreesToAngle(180);
    static final int angle270 = degreesToAngle(270);
    static final int angle360 = degreesToAngle(360);
    static final int maxAngle = 804;
    private static String bundleName;
    private static InputStream assetStream;
    private static int assetOffset;
    private static byte[] assetBuffer;
    private static int assetLength;
    private static int assetCursor;
    private static short lastChunkSize;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex2;
    static int lastByte;
    private static boolean readFlag;
    private static byte[] paletteBytes;
    private static byte[][] frameBytes;
    /**
     * Starts at 0, alongside the default encoding string on the next line.
     */
    private static int encodingIndex = 0;
    private static String encoding = "UTF-8";
    /**
     * Fifteen separate String fields, label0 through label14, rather than an array, so they cannot
     * be chosen by an index such as encodingIndex without explicit code for each one.
     */
    private static String label0 = "EN";
    private static String label1 = "DE";
    private static String label2 = "FR";
    private static String label3 = "IT";
    private static String label4 = "ES";
    private static String label5 = "BR";
    private static String label6 = "PT";
    private static String label7 = "JP";
    private static String label8 = "CN";
    private static String label9 = "KR";
    private static String label10 = "RU";
    private static String label11 = "TR";
    private static String label12 = "PL";
    private static String label13 = "CZ";
    private static String label14 = "NL";
    private static int[] chunkIndex;
    private static byte[][] chunkData2;
    private static int[] chunkLength;
    private static int[][] chunkOffsets2;
    private static RecordStore recordStore;
    private static boolean savePending = false;
    static final boolean strictMode = false;
    private static boolean soundReady = false;
    private static int pageSlot = 0;
    private static int[][] frameColors = null;
    private static Image iconImage = null;
    private static Graphics iconGraphics = null;
    private static int iconSlot = 0;
    private static int iconOffset = 0;

    static {
        // Profiler section names and hex digits; never used.
        char[][] profilerLabels = {"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(),
                "prept".toCharArray(), "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "aerUpd".toCharArray(),
                "aerPnt".toCharArray(), "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(),
                "tmp".toCharArray(), "tmp2".toCharArray()};
        // Sixteen entries giving the lowercase hex character for each value 0 through 15; like
        // profilerLabels it is a local of the static block and cannot be reached once class
        // initialization ends.
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    /**
     * Records the requested screen and sets paused every time, whatever the mode; gameOver is only
     * ever set, never cleared, here, so after setScreenMode(17) a later call with any other mode,
     * say 3, leaves gameOver true.
     */
    public static void setScreenMode(int screenMode) {
        currentScreen = screenMode;
        paused = true;

        // Only mode 17 sets gameOver; for example, setScreenMode(16) changes currentScreen and
        // paused but leaves gameOver as it was.
        if (screenMode == 17)
            gameOver = true;

        // Cleared on every call, so any switch of screen, including one to the current screen,
        // resets hasPlayed to false.
        hasPlayed = false;
    }

}
