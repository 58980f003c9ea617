/*
 * Holds the game's shared state as static fields on one Canvas subclass, so every part of the
 * program reads and writes the same screen, pause, menu, camera, asset and save variables without
 * passing them around. The initializers fill in lookup arrays, sizes and flags once, in
 * declaration order, when the class is first loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStoreException;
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
 * ScreenLayout.canvasHeight and halfWidth, are used directly in field initializers below.
 */
public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {
    /**
     * Holds a state number: it is compared with 2, 15, 28 and 29, and when it equals 28 it is
     * copied straight into nextState, so several screens change their layout or exit target by its
     * value.
     * Handlers check this on entry to tell where play came from. The game screen treats 4 as a new
     * game, and 25 or 27 as the case where the first frames are blacked out.
     */
    private static int previousState;
    /**
     * Selects the case of handleState that runs; a value with no case falls to the default and
     * does nothing.
     * Current state index.
     */
    public static int state;
    public static int currentScreen;
    /**
     * Set together with currentScreen to ask for a state switch; paint carries out the switch at the
     * start of the next frame rather than in the middle of one.
     */
    public static boolean paused;
    private static boolean stateInitPending;
    /**
     * States 2, 25 and 27 act only once this passes 2 or 3, so those screens stay put until it has
     * counted that far.
     * Frame counter.
     */
    private static int frameCounter;
    /**
     * State 2 compares this with 4000: above 4000, and with frameCounter above 2, one script op
     * runs per update; at 4000 or more, with both save flags set, the screen moves to state 4.
     */
    private static int stateTime;
    /**
     * When {@code true}, the HUD bar is redrawn on the next frame.
     */
    private static boolean redrawFlag = true;
    /**
     * leftSoftKey and rightSoftKey both start at -1, so the two are equal before any soft-key value is
     * assigned.
     * Left soft-key selector: -1 draws nothing, -2 draws the HUD-positioned icon, and any other
     * value draws the normal left icon.
     */
    private static int leftSoftKey = -1;
    /**
     * Right soft-key selector, with the same -1 and -2 meanings as leftSoftKey.
     */
    private static int rightSoftKey = -1;
    private static boolean dialogSoftKeys = false;
    private static int[] levelCells = null;
    /**
     * menuIds, buildingIds, scratchInts, bonusOrder and altOrder are compared with scriptOps by
     * reference, not by content, so assigning one of them to scriptOps selects which variant of
     * the state 4 loading screen runs.
     */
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
     * Indexed by levelIndex in states 25 and 27; an entry equal to 2 skips the GameState reset or
     * reload before state 17 starts.
     * Indexed by levelIndex in refreshSlot; when that entry is 2, sprite 9 is given animation 153
     * on every refresh.
     * Indexed by the level number held in levelIndex. A value of 2 turns on the extra stage
     * fields in the saved record and the stage-timer reset while frozen.
     * Indexed by levelIndex on the results screen; a value of 2 selects the stricter time-bonus
     * table.
     */
    static final int[] levelTypes = new int[]{0, 0, 1, 1, 4, 4, 1};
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
    /**
     * Byte buffer filled by writeEntityRecord from offset actorOffset onward; it has no bounds
     * check, so it must be large enough for every entity written.
     * Sized once by parseLevelObjects to 191 bytes plus each created object's per-type byte need.
     * Holds the bytes of the NOVA_ACTOR record, read in sequence from actorOffset while actors are
     * restored. The main menu clears it on entry.
     */
    public static byte[] actorData;
    /**
     * Next write offset into actorData. clearActorData resets it to 191, so the first 191 bytes
     * are never written by writeEntityRecord.
     * Read position in actorData. Each restored field moves it forward by the field's size, so
     * fields must be read in exactly the order they were written.
     */
    private static int actorOffset = 191;
    /**
     * Holds six-byte records from writeMessageRecord; record n starts at byte n * 6.
     * Sized once by parseLevelObjects to six bytes per type 18 or 20 record.
     * Holds the NOVA_MESSAGE record as 6-byte entries. Byte 0 holds an owner id and bytes 2 to 5
     * hold a value restored into that owner's slot 16.
     */
    private static byte[] recordBuffer = null;
    /**
     * Number of records in recordBuffer, which is also the slot the next writeMessageRecord fills.
     */
    private static int messageCount;
    /**
     * Marker for state 4: scratchInts or altOrder give the variant with scrolling wrapped text and
     * a key prompt; any other marker calls finishScript right after each script op while scriptDone
     * is false.
     * Opcode list that executeScriptOp walks, one entry per step.
     */
    private static int[] scriptOps;
    /**
     * Target of a deferred switch, always set together with pendingAction 4 instead of a
     * setScreenMode call; state 31 also reads it on leave to tell which screen comes next.
     * Screen that finishScript switches to when the script ends; it is set back to -1 after
     * use.
     * Target screen for a transition requested through pendingAction. updateTransition consumes
     * both values.
     */
    private static int nextState;
    /**
     * Shared by two screens: in state 4 it is the index of the current script step that feeds the
     * progress bar, and in state 18 it is the scroll position of the text, starting below the
     * visible window.
     * Index of the opcode that executeScriptOp runs next.
     */
    private static int cursorY;
    /**
     * Number of script steps; every progress formula in state 4 divides by it, so it must be
     * non-zero whenever that screen paints.
     * Snapshot of scriptOps.length, taken by startScript.
     */
    private static int scriptLength;
    /**
     * When both scriptRunning and scriptDone are true state 2 moves on; scriptDone alone decides in state 4
     * whether script ops still run or the screen waits for a key.
     * True from startScript until finishScript has applied nextState.
     */
    private static boolean scriptRunning;
    /**
     * True once the cursor has passed the last opcode.
     */
    private static boolean scriptDone;
    /**
     * When opBusy is set and requestTotal is above zero, the progress bar advances inside a
     * script step by opRepeats shares of that step, as traced at the progress calculation.
     * Set by a batch opcode that still has work to do; while it is set the cursor does not
     * advance.
     */
    private static boolean opBusy;
    /**
     * Number of extra calls the current opcode has taken; it goes back to 0 when the cursor moves
     * on.
     */
    private static int opRepeats;
    private static int requestTotal;
    /**
     * Wall-clock time at which state 4 was entered; paint subtracts it from the current time to
     * get the elapsed milliseconds that add bonus points to the percentage.
     */
    private static long loadStartTime;
    private static long lastTickMillis;
    /**
     * Level records scanned by {@link #loadOpcodeFlags()}.
     */
    private static byte[] initData;
    /**
     * Eight slots, each null until a Sprite is stored, so any read before assignment must allow
     * for null.
     * Slots 0 to 4 are cleared together by releaseSprites; slot 1 gets the sprite built by
     * createSpriteSet.
     */
    private static Sprite[] frameSprites = new Sprite[8];
    public static int keyLeftCode;
    public static int keyRightCode;
    /**
     * Added to string ids 81 and 37 to pick the loading screen's message and header, and used as
     * the index into levelTypes; state 32 sets it to 0 or -1 before moving to state 7.
     * Index into labels and imageNames and row number in blankBytes, whose rows are five bytes long.
     * Used as the current level index for FrameTable.shortFrameCounts, levelTypes and byte 6 of the
     * common record. Menu entry 36 sets it to -1.
     */
    public static int levelIndex;
    /**
     * Indexed by GameState.difficultyIndex. The value is the highest level selectable for that profile,
     * and the value written to the profile's byte of the common record.
     */
    private static int[] unlockedLevels = new int[3];
    /**
     * Starts at 1, not 0.
     */
    private static int difficultyLevel = 1;
    /**
     * Per-slot command byte: bit value 1 requests creation, 2 requests an update or release, 4
     * only marks a change, and 8, 16 and 32 are creation options. findNextSlot and
     * countActiveSlots scan 72 entries.
     */
    private static byte[] spriteRequests;
    /**
     * Per-slot parameter that goes with spriteRequests: the createSprite argument for a creation, or a
     * 16-bit frame mask for an update, where all bits set (65535) means release.
     */
    private static short[] spriteRequestParams;
    /**
     * Per-entry file request flags for 25 entries: bits 1 and 4 ask for a Counter write, bits 2
     * and 8 ask for a delete, and zero means nothing is pending.
     */
    private static byte[] soundRequests;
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
    /**
     * Stores cursor positions per screen. Index 0 belongs to the main menu and index 2 to level
     * select. Indexes 1, 3, 6 and 13 are reset to 0 before moving to other screens.
     */
    private static int[] cursorPositions = new int[14];
    private static int[] controlMenu;
    /**
     * Items of the active menu; every lookup ANDs an entry with 268435455 (0x0FFFFFFF), so only
     * the low 28 bits are the item id and the top four bits are ignored.
     * Working copy of the current menu ids; the high bit 0x80000000 marks an entry as disabled,
     * and the low 28 bits (mask 0xfffffff) hold the string id.
     * Entries of the menu on screen, indexed by cursor. Flag bits sit above the low 28 bits, so
     * comparisons mask with 0xfffffff.
     */
    private static int[] menuItems = new int[20];
    /**
     * Row of menuItems under the highlight; menus copy it into cursorPositions on leave so the
     * row can be restored later.
     * Index of the highlighted entry in menuItems.
     * Index of the selected item in the paged menu, kept within 0..itemCount-1 by handleMenu.
     */
    private static int cursor;
    /**
     * Index of the first visible menu row, which acts as the scroll position; rows firstVisibleRow to
     * firstVisibleRow + visibleRows - 1 are shown.
     */
    private static int firstVisibleRow;
    private static int itemCount;
    /**
     * Number of menu rows that fit on screen at once.
     */
    private static int visibleRows;
    /**
     * Written as 2 when a prompt is opened and as 4 when nextState holds a screen to switch to;
     * handleState never reads it back.
     * Action to run when the banner finishes retracting: 1 or 4 change screen, while 2 or 3 set
     * confirmed and extend the banner again; 0 means none.
     */
    private static int pendingAction;
    private static boolean showArrows = true;
    private static boolean promptShown = false;
    private static boolean returnFromSubmenu = false;
    private static boolean drawOverlay = false;
    /**
     * While true, states 11, 14 and 31 skip drawMenu and leave only the dialog box or background
     * on screen.
     */
    private static boolean confirmed;
    /**
     * Set when a prompt has an answer; the screen clears it, acts on dialogMessageId and
     * dialogParam, and skips normal menu input for that update.
     * Set when a prompt has been answered. dialogMessageId says which prompt it was, and a
     * dialogParam of 1 is the affirmative answer acted on below.
     */
    private static boolean actionPending;
    private static int dialogType;
    /**
     * dialogMessageId is the id given to showPrompt and dialogParam the answer; every branch here
     * treats 1 as yes, and state 24 handles 0 and 2 alike.
     */
    private static int dialogMessageId;
    private static String currentPrompt;
    private static String currentHint;
    private static int dialogParam;
    private static boolean dialogCancelable;
    private static int dialogStartTime;
    private static boolean dialogFullyOpen = false;
    private static boolean selectPressed = false;
    private static int lastMenuCursor = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int drawColor;
    /**
     * Two flags toggled by items 11 and 12 in states 11 and 15; state 1 clears both, a yes to
     * prompt 10 sets both, and musicOn picks the first row of the pauseMenu screens.
     */
    private static boolean soundOn;
    private static boolean musicOn;
    public static long frameDeadline = -1L;
    /**
     * Twenty-five entries where each value equals its index, so dataTable[7] is 7 until an element
     * is overwritten.
     */
    private static int[] dataTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                                               16, 17, 18, 19, 20, 21, 22, 23, 24};
    /**
     * Computed once at class load from the interface constant; for example, a canvasHeight of 220
     * gives 160, and later changes to displayHeight do not change it.
     */
    private static int headerHeight = ScreenLayout.canvasHeight - 60;
    /**
     * scrollOffset, scrollRow, drawRow and textLine drive the state 18 scroller: scrollOffset advances
     * by the scroll speed and wraps at listRowHeight, scrollRow is scrollOffset divided by 14, and a
     * text line is drawn whenever scrollRow equals drawRow.
     * Pixel offset of the header ticker. It grows by 2 each frame and wraps at headerHeight.
     */
    private static int scrollOffset;
    private static int scrollRow;
    private static int drawRow;
    private static int textLine;
    /**
     * Graphics of logoImage, the off-screen image that state 18 draws text into; both are created
     * on enter and set to null on leave so they can be collected.
     */
    private static Graphics backBufferGraphics = null;
    /**
     * The same negative literal also seeds tickerTextId and bannerX, so all three start with equal
     * values.
     * Id of the label last built for the ticker. A different tickerTextId forces a rebuild and a
     * clear of the back buffer.
     */
    private static int tickerTextShown = -86065491;
    /**
     * If {@code true}, the whole screen is cleared to black instead of drawing the HUD.
     */
    private static boolean blankScreen = false;
    static int frameCount;
    private static boolean assetsReady = false;
    private static int tickerTextId = -86065491;
    /**
     * Camera X position.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera follow state that GameState resets and ramps: scrollSpeed climbs by one per frame up to
     * 20, lastTargetX is the followed actor's last x.
     */
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static boolean scrolling;
    static int lastTargetX;
    static Object[] pendingEntry;
    /**
     * moveCamera copies the pending target X, target Y and speed out of cameraRequest into
     * cameraTargetX, cameraTargetY and cameraSpeed.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * cameraStepX and cameraStepY are this frame's X and Y camera steps; they are zeroed when the
     * camera hits a level edge.
     */
    private static int cameraStepX;
    private static int cameraStepY;
    public static int cameraSpeed;
    public static int frameLimit;
    /**
     * Visible area: [0]=left, [1]=top, [2]=right, [3]=bottom.
     */
    public static int[] viewRect = new int[4];
    /**
     * targetYIndex, speedIndex, priorityIndex, pauseIndex and slotFive start at 1 through 5 in order, but
     * they are ordinary mutable statics, so those values hold only until one is reassigned.
     */
    public static int targetYIndex = 1;
    public static int speedIndex = 2;
    public static int priorityIndex = 3;
    private static int pauseIndex = 4;
    private static int slotFive = 5;
    public static int autoScrollStep;
    /**
     * Holds the pending camera request: target X at index 0, then target Y, speed, priority (which
     * also selects the move mode) and forcePause at the indices held in targetYIndex, speedIndex,
     * priorityIndex and pauseIndex.
     */
    public static int[] cameraRequest = new int[5];
    private static int shakeTimer;
    private static boolean exiting = false;
    /**
     * shakeFrames counts the shake frames left, and shakeTotal keeps the starting count so the
     * decaying shake can scale its amplitude.
     */
    static int shakeFrames;
    static boolean shakeAlternates;
    static int shakeAmplitude;
    static int shakeTotal;
    private static boolean audioReady = false;
    public static Object[] cachedObject = null;
    /**
     * The player actor. Slot 0 is an int array whose entries 7 and 8 hold the position used to
     * place the camera.
     */
    static Object[] currentSave;
    static Object[] hitTarget;
    static Object[] unitList;
    /** Where a type -3 follower snaps when its request starts or stops; nothing sets it. */
    static Object[] anchor;
    /**
     * Shared result of UnitStateMachine.tracePath: [0] is the cell count, then packed cells.
     */
    static int[] pathBuffer = new int[100];
    /**
     * The tiles found by the last ground probe in UnitStateMachine.
     */
    static int tileStart;
    static int tileEnd;
    static int tileEndLeft;
    static int tileEndRight;
    public static boolean debugMode = false;
    private static boolean gameStarted = false;
    private static boolean followCamera = false;
    private static boolean restoreRequested = false;
    /**
     * Sixty-seven ints, all zero at class load.
     * Only the first 67 entries are read; a nonzero entry makes applyLevelFlags set that slot's
     * state.
     * One entry per slot of Config.slotMap, 67 in all, set to 1 by loadOpcodeFlags for each object
     * type the level needs.
     */
    private static int[] levelFlags = new int[67];
    /**
     * Fifty entries but only forty-nine distinct values, because 26 appears twice.
     */
    private static int[] skippedOpcodes = new int[]{16, 23, 26, 31, 71, 46, 58, 55, 48, 22, 50, 38, 44, 26, 28, 36, 35,
                                                    37, 39, 40, 41, 43, 45, 47, 51, 53, 52, 60, 61, 66, 73, 76, 78, 14,
                                                    20, 69, 68, 80, 65, 72, 64, 74, 201, 202, 79, 82, 83, 84, 75, 54};
    private static int mapWidth;
    private static int mapHeight;
    private static boolean buildPreview = false;
    private static boolean difficultyBonus = false;
    private static boolean hasPlayed = false;
    private static boolean showingCredits = false;
    private static boolean pendingRedraw = false;
    private static Image logoImage = null;
    /**
     * In state 18 this is the first element returned by wrapText; the text stops scrolling once
     * cursorY reaches its negative, and textLine wraps to 0 at it plus 5.
     */
    private static int stateCounter;
    /**
     * Latched in state 18 while isKeyHeld(0) is true; once the key is up, or on forceRepaint,
     * playSound(0, 0, false) runs once and the latch clears. Enter sets it, so the call also
     * happens on the first update.
     */
    private static boolean loadingFlag = false;
    /**
     * State 24 passes message 91 as the second id only while this is set, and clears it right
     * after.
     */
    private static boolean fadeIn = false;
    /**
     * Chooses where back leads from state 14: state 28 when true, state 17 otherwise.
     */
    public static boolean inDialogue = false;
    public static boolean dialogueAnimating = false;
    public static int targetRange;
    private static boolean refreshPending = false;
    /**
     * Running horizontal scroll offset of the dialogue backdrop; it is folded back into the entries
     * once it reaches bufferStride.
     */
    private static int backdropScroll;
    /**
     * Twice halfWidth, computed by a left shift of one; a halfWidth of 88 gives 176.
     */
    private static int bufferStride = ScreenLayout.halfWidth << 1;
    public static Counter animation;
    /**
     * dialogLines, speakerIds and unitDefense each have 17 entries, so one index in 0..16 is valid
     * for all three.
     */
    private static String[] dialogLines = new String[17];
    /**
     * Holds the first digit of each loaded dialogue line, which picks the speaker name from
     * speakerNames, so it must be 0 to 4.
     */
    private static int[] speakerIds = new int[17];
    private static int[] unitDefense = new int[17];
    /**
     * Element 0 is the first triplet of the current page in the frames array and advances by 3 per
     * page.
     */
    private static int[] pageStart = new int[2];
    /**
     * Element 0 is the reveal position of the current page; once it reaches the page limit, the
     * next press turns the page.
     */
    private static int[] revealPos = new int[2];
    /**
     * Index of the dialogue line being shown; the dialogue is finished when it equals dialogLineCount.
     */
    private static int dialogLine;
    /**
     * Number of lines loaded by the last loadStringRange call.
     */
    private static int dialogLineCount;
    private static String[] speakerNames = null;
    public static long elapsedTicks;
    public static int eventCounter;
    private static int actionCount;
    private static boolean resultsShown = false;
    /**
     * Per slot, per entry: the raw entry bytes copied from the loaded buffer plus two trailing
     * bytes of header length.
     */
    private static byte[][][] slotScripts;
    /**
     * Slot ids read from the buffer, in file order; findSlotIndex maps an id back to its position.
     */
    private static short[] slotIds;
    /**
     * Slot states: -1 idle, 0 active after activateSlot, -2 retired by retireSlot.
     */
    private static short[] slotStates;
    /**
     * Per slot and entry, the offset from the entry start to its opcode blocks; refreshSlotTable
     * and retireSlot reset it from the entry's trailing bytes.
     */
    private static int[][] scriptOffsets;
    private static boolean animating;
    private static boolean chatOpen;
    private static int chatLines;
    private static boolean playerFrozen;
    private static boolean musicMuted = true;
    private static boolean runOnce = true;
    private static int lastIndex = -1;
    private static boolean downPressed = false;
    private static int listCursor = -1;
    /**
     * Ten entries, matching heldCapacity, heldActors and heldScripts.
     */
    private static int[] menuKeyOrder = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 6};
    /**
     * Capacity of heldActors/heldScripts; once heldCount reaches it, no more actors are tracked.
     */
    private static int heldCapacity = 10;
    /**
     * Actors held by running scripts, packed into slots 0..heldCount-1; each carries flag 65536
     * while held.
     */
    private static Object[][] heldActors = new Object[10][];
    /**
     * Sized from heldCapacity, which only works because that field is declared and set to 10 above
     * this line; if this line moved above it, the array would get length 0, since static fields
     * are initialized in textual order.
     * Script index j that claimed the actor in the same slot of heldActors, used by releaseHeldActor to
     * find it.
     */
    private static int[] heldScripts = new int[heldCapacity];
    private static int heldCount;
    /**
     * fadeTarget is the wanted height of the black bars; fadeCurrent follows it at up to 20 pixels
     * per frame.
     */
    private static int fadeTarget;
    private static int fadeCurrent;
    private static boolean confirmPending = false;
    private static int cancelTicks;
    /**
     * Cleared when state 1 enters; hide clears it and show sets it in states 1 and 18.
     */
    private static boolean fastMode;
    public static Sprite[] sprites;
    private static Sprite menuSprite = null;
    private static Sprite buttonSprite = null;
    /**
     * messageText and charWidths belong together: charWidths is what wrapText returned for
     * messageText, and drawWrapped receives both, so a new message has to be wrapped again before
     * it is painted.
     */
    private static String messageText;
    /**
     * Banner direction used by updateTransition: positive extends, negative retracts, zero is
     * idle.
     */
    private static int bannerDirection;
    /**
     * Banner offset in pixels, kept between 0 and 30.
     * Numerator over 30 for the dialog's opening width, so a value of 30 gives the full screen
     * width.
     */
    private static int bannerOffset;
    private static short[] charWidths;
    /**
     * Together with forceRepaint this gates most paint phases; several hide handlers set it so the
     * screen redraws when shown again.
     */
    private static boolean needsRepaint;
    private static boolean alertShown;
    private static String playerName;
    public static boolean hasBlood;
    private static long nextSpawnTime;
    public static boolean hasDpad = false;
    public static boolean pausedByUser = false;
    private static int loadingDuration = 10;
    private static int loadingTimer;
    /**
     * Countdown in the same units as frameStep; while it is positive every frame forces
     * needsRepaint, and once it runs out it rests at -1.
     */
    private static int redrawTimer = -1;
    private static boolean landscape = true;
    private static byte[] tileTerrain;
    /**
     * Vertical position of the wrapped text in the state 4 text variant; it starts at 172, the
     * bottom edge of the panel band.
     */
    private static int barY;
    private static long lastPaintTime;
    public static int displayedCount;
    /**
     * Last top value drawn on HUD. Used to avoid redrawing unchanged values.
     */
    private static int lastTopValue;
    /**
     * Last bottom value drawn on HUD.
     */
    private static int lastBottomValue;
    /**
     * Last value drawn in the HUD bar.
     */
    private static int lastCount;
    public static boolean gameOver = false;
    private static Object[] data = null;
    public static int bannerLife;
    public static int bannerX = -86065491;
    /**
     * Every paint phase draws through this; handleState never assigns it, so it must hold a
     * Graphics before any paint event arrives.
     * Target of all drawing helpers that take no Graphics argument; it stays null until assigned,
     * so calling those helpers earlier throws.
     */
    public static Graphics graphics = null;
    private static Graphics currentGraphics = null;
    private static Graphics paintGraphics = null;
    static boolean suspended;
    /**
     * The run loop keeps going while this is zero or more; a negative value means the loop is not
     * running or must end, and startGame only starts a thread from a negative value.
     */
    private static int loopState;
    private static long lastFrameTime;
    static boolean forceRepaint;
    /**
     * displayWidth and displayHeight start at 176 by 220 and are not final, so they can be
     * reassigned later.
     * Size used by most fills and clips, 176 by 220; some screens use the ScreenLayout constants
     * instead.
     * Default size handed to DeviceInfo and Counter.setupFrame, unless something else changes it
     * first.
     * Default screen size, used to reset the clip after a menu is drawn.
     * Screen size used to centre and clip dialogs; sizeChanged overwrites both values, and
     * startGame resets them.
     * Default canvas size of 176 by 220, returned by getScreenWidth and getScreenHeight.
     */
    private static int displayWidth = 176;
    private static int displayHeight = 220;
    private static Display display;
    /**
     * Re-entry guard: a paint call that arrives while a frame is still being processed is ignored,
     * and run also checks it before repainting.
     */
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * Target frame interval in milliseconds for run's pacing; the sleep is shortened by however
     * long the last frame took.
     */
    private static int frameInterval = 111;
    private long lastTick;
    /**
     * Set to 1 while state 4 is active and back to -1 when it leaves.
     * When zero or more, this overrides frame pacing: 0 only yields the thread, and any other
     * value is a fixed sleep in milliseconds.
     */
    private static int frameSleepOverride = -1;
    private static Image gameImage = null;
    private static Graphics titleGraphics = null;
    private static boolean musicPlaying = true;
    /**
     * Fixed time step added to stateTime and counted off redrawTimer once per frame, whatever the
     * real elapsed time was; paint resets it to 111 every frame.
     */
    static int frameStep;
    private static long idleTime;
    /**
     * Reveal counter for the results screen: rows appear once it passes 15, 30, 45 and 60. A key
     * press before the last row sets it to 200 to show everything at once.
     */
    private static int resultsRevealTicks;
    static int phase;
    static byte[] levelData;
    static boolean overlayHidden;
    static int overlayColor;
    static int overlayAlpha;
    static Board instance;
    /**
     * Per-action key snapshot that game logic reads during a frame: 0 means up, 1 means pressed
     * this frame, a larger positive value means held for that many frames, and a negative value
     * means released since the previous frame.
     */
    private static byte[] keySnapshot;
    /**
     * Live per-action counters written by keyPressed and keyReleased; paint copies them into
     * keySnapshot at the start of each frame and then ages them.
     */
    private static byte[] keyCounters;
    /**
     * A negative value, so it can never equal a valid array index.
     */
    private static int noSelectionIndex = -9999;
    /**
     * Primary key-code-to-action map, looked up before keyMapSecondary; bindKey writes into it.
     */
    private static Hashtable keyMapPrimary;
    private static Hashtable keyMapSecondary;
    /**
     * Number of action slots, and so the length of both key arrays; every action value must be
     * below it.
     */
    private static int keyCount = 24;
    /**
     * One in 8.8 fixed point; half of it (128) is the rounding term in fixedToInt and fixedMul.
     */
    private static int fixedOne = 256;
    private static Random random;
    private static int[] cosTable;
    private static int[] sqrtTable;
    /**
     * Steps in a full turn. It must stay declared above angle90 to angle360, because static
     * initialisers run in textual order and those constants would otherwise be computed from 0.
     */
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
    private static String resourceName;
    private static InputStream assetStream;
    /**
     * A value of 3 makes skipBytes use the stream's own skip instead of reading and discarding.
     */
    private static int sourceType;
    private static byte[] sourceBytes;
    private static int sourceOffset;
    /**
     * Where the open stream is currently positioned, in the same units as entryOffsets;
     * closeStream resets it to 0, and seekEntry compares it with an entry's start to decide
     * whether to skip forward or reopen.
     * Running count of bytes consumed from assetStream; each reader adds to it whether or not the
     * read actually succeeded.
     */
    private static int assetCursor;
    private static short totalEntries;
    /**
     * Start positions for the current chunk's entries, with one extra element at the end so that
     * entry i's length is entryOffsets[i+1] - entryOffsets[i].
     */
    private static int[] entryOffsets;
    private static short chunkCount;
    /**
     * Index of the first entry held in each chunk, in ascending order; seekEntry searches it to
     * find the chunk that holds an entry.
     */
    private static short[] chunkStarts;
    private static int currentChunk;
    /**
     * First byte of the entry most recently opened by seekEntry; it is left unchanged when that
     * entry is empty.
     */
    static int entryHeader;
    private static boolean readPending;
    /**
     * Scratch buffer of up to 256 bytes that skipBytes reads into and throws away.
     */
    private static byte[] skipBuffer;
    /**
     * Raw UTF-8 bytes of each string loaded by loadStrings, indexed by string number.
     */
    private static byte[][] stringBytes;
    /**
     * Starts at 0, alongside the default encoding string on the next line.
     * Byte counter used by readValue and its helpers, reset before each decode so the total can
     * be added to assetCursor.
     */
    private static int decodedBytes = 0;
    private static String encoding = "UTF-8";
    /**
     * Fifteen separate String fields, languageEn through languageNl, rather than an array, so they cannot
     * be chosen by an index such as decodedBytes without explicit code for each one.
     */
    private static String languageEn = "EN";
    private static String languageDe = "DE";
    private static String languageFr = "FR";
    private static String languageIt = "IT";
    private static String languageEs = "ES";
    private static String languageBr = "BR";
    private static String languagePt = "PT";
    private static String languageJp = "JP";
    private static String languageCn = "CN";
    private static String languageKr = "KR";
    private static String languageRu = "RU";
    private static String languageTr = "TR";
    private static String languagePl = "PL";
    private static String languageCz = "CZ";
    private static String languageNl = "NL";
    /**
     * Maps a channel (0 to 31) to the chunk id loaded for it, or -1 when that channel is empty.
     */
    private static int[] channelChunks;
    private static byte[][] stringData;
    private static int[] stringCounts;
    /**
     * Per chunk, an offset table with one more entry than strings; entry 0 stays 0, so string i
     * spans offsets i to i+1.
     */
    private static int[][] stringOffsets;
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


    /*
     * Runs one phase of the current screen: the static state field picks a case, and the event
     * argument picks enter, update, paint, leave, hide or show inside it. Enter phases allocate the
     * sprites, strings and menus that the update and paint phases of the same screen read, so enter
     * has to run first. Screens pass data through shared static fields. Menus read menuItems and
     * cursor, and prompt answers arrive through actionPending, dialogMessageId and dialogParam.
     * Deferred switches store pendingAction 4 with a target in nextState, while immediate switches
     * call setScreenMode. Most paint phases draw only when needsRepaint or forceRepaint is set, and
     * several states hand whole phases to update methods defined elsewhere in the class.
     */
    /**
     * A Canvas that keeps all its screen, menu and loading data in static fields, so every call shares
     * one set of values; the implemented interfaces supply the layout constants, such as
     * ScreenLayout.screenWidth and ViewBounds.panelWidth, that the screens draw with.
     */

    // event: 0 enter, 1 update, 2 paint, 3 leave, 4 hide, 5 show
    private void handleState(int event) {
        // Any exception in a phase is caught and dropped at the end of the method, so a failing
        // step ends that call early and the remaining lines of the phase do not run.
        try {
            switch (state) {
                // Startup screen: enter allocates the 72-entry sprite, byte and short tables and
                // the 25 file flags that later screens index into, and the first update switches
                // to state 2.
                case 1:
                    if (event == 0) {
                        encoding = "UTF-8";
                        sprites = new Sprite[72];
                        spriteRequests = new byte[72];
                        spriteRequestParams = new short[72];
                        soundRequests = new byte[25];
                        soundOn = false;
                        musicOn = false;
                        fastMode = false;
                        cancelTicks = levelMenu[0];
                    }
                    if (event == 1) {
                        setScreenMode(2);
                    }
                    if (event == 4) {
                        fastMode = false;
                    }
                    if (event == 5) {
                        fastMode = true;
                    }
                    break;
                case 2:
                    if (event == 0) {
                        // Both sprites are created between openResource and closeResource, which
                        // bracket the resource they are read from; System.gc() then reclaims the
                        // memory that was freed.
                        openResource("/4");
                        sprites[67] = createSprite(0, 1, true, true);
                        sprites[68] = createSprite(1, 1, true, true);
                        closeResource();
                        System.gc();
                        needsRepaint = true;
                        scriptOps = menuIds;
                        startScript();
                    }
                    if (event == 1) {
                        // A script op runs only once stateTime is above 4000 and frameCounter
                        // above 2, and only until both save flags are set; after that the update
                        // just requests a repaint.
                        if (stateTime > 4000 && frameCounter > 2) {
                            if (scriptRunning && scriptDone) {
                                needsRepaint = true;
                            } else {
                                executeScriptOp();
                            }
                        }
                        // This test uses >= while the guard above uses >, so at exactly 4000 with
                        // both flags set the screen leaves without another op; buildingIds becomes
                        // the marker the loading screen checks.
                        if (scriptRunning && scriptDone && stateTime >= 4000) {
                            scriptOps = buildingIds;
                            setScreenMode(4);
                        }
                    }
                    // Black screen with sprite 67 drawn at the centre, halving the width and
                    // height by shifting right one bit.
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        fillRect(0, 0, displayWidth, displayHeight);
                        sprites[67].drawFrame(graphics, 0, displayWidth >> 1, displayHeight >> 1, 0);
                    }
                    if (event == 4) {
                        // When hidden before both save flags are set, the script restarts from
                        // step 0 so it runs again from the start on return; clearKeys runs
                        // either way.
                        if (!scriptRunning || !scriptDone) {
                            cursorY = 0;
                            startScript();
                        }
                        clearKeys();
                    }
                    if (event == 5) {
                        System.gc();
                    }
                    if (event == 3) {
                        // Leaving drops only sprite 67; sprite 68 stays in the table.
                        sprites[67] = null;
                    }
                    break;
                case 3:
                    // Enter opens prompt 10; each update applies an available answer, where yes
                    // turns both flags on and anything else turns only musicOn off, and then
                    // requests state 5.
                    if (event == 0) {
                        setSoftKeys(-1, -1, false);
                        showPrompt(10, 1, false);
                        confirmed = true;
                        bannerDirection = 1;
                        bannerOffset = 0;
                    }
                    if (event == 1) {
                        if (actionPending) {
                            actionPending = false;
                            if (dialogMessageId == 10) {
                                if (dialogParam == 1) {
                                    musicOn = true;
                                    soundOn = true;
                                } else {
                                    musicOn = false;
                                }
                            }
                        }
                        setScreenMode(5);
                    }
                    if (event == 4) {
                        needsRepaint = true;
                    }
                    break;
                // Loading screen: it runs script ops under a percentage ring, and for the
                // scratchInts and altOrder markers it also scrolls a wrapped message and waits for
                // a key once scriptDone is set.
                case 4:
                    if (event == 0) {
                        // Text variants start their message at y 172, the bottom edge of the panel
                        // band drawn in paint.
                        if (scriptOps == scratchInts || scriptOps == altOrder) {
                            barY = 172;
                        }
                        hasDpad = false;
                        loadStartTime = System.currentTimeMillis();
                        setSoftKeys(-1, -1, false);
                        needsRepaint = true;
                        startScript();
                        frameSleepOverride = 1;
                        flushAll();
                        if (scriptOps == scratchInts || scriptOps == altOrder) {
                            // The message id and the header id (37 + levelIndex) both shift with
                            // levelIndex; the text wraps to 8 pixels less than the screen width.
                            messageText = getChunkString(81 + levelIndex);
                            charWidths = sprites[69].wrapText(messageText, ScreenLayout.screenWidth - 8, 0);
                        }
                    }
                    if (event == 3) {
                        frameSleepOverride = -1;
                        elapsedTicks = 0L;
                    }
                    if (event == 1) {
                        // Until scriptDone is set, one script op runs per update and non-text
                        // variants call finishScript every time; after it is set, the screen
                        // finishes only when key 5 or 11 is released.
                        if (!scriptDone) {
                            executeScriptOp();
                            if (scriptOps != scratchInts && scriptOps != altOrder) {
                                finishScript();
                            }
                        } else {
                            int key = findJustReleased();
                            if (key == 5 || key == 11) {
                                finishScript();
                            }
                        }
                        if (scriptOps == scratchInts || scriptOps == altOrder) {
                            // Messages taller than 144 pixels scroll up 3 pixels per update until
                            // barY is at or above a quarter of their height over the top, then
                            // restart 18 pixels below the screen; a height of 200 scrolls until
                            // barY <= -50. Shorter messages stay fixed at y 95.
                            int textHeight = sprites[69].linesHeight(charWidths[0]);
                            if (textHeight > 144) {
                                if (barY > -textHeight / 4) {
                                    barY -= 3;
                                } else {
                                    barY = ScreenLayout.screenHeight + 18;
                                }
                            } else {
                                barY = 95;
                            }
                        }
                    }
                    if (event == 2) {
                        setClip(0, 0, displayWidth, displayHeight);
                        graphics.setColor(0);
                        fillRect(0, 0, displayWidth, displayHeight);
                        // Unless previousState is 2, a panel band fills y 18 to 172, edged by one-pixel
                        // lines at 15 and 18 above and at 172 and 175 below.
                        if (previousState != 2) {
                            graphics.setColor(410995);
                            fillRect(0, 18, displayWidth, 154);
                            graphics.setColor(3389937);
                            drawRect(0, 18, displayWidth, 0);
                            drawRect(0, 172, displayWidth, 0);
                            graphics.setColor(1997210);
                            drawRect(0, 15, displayWidth, 0);
                            drawRect(0, 175, displayWidth, 0);
                        }
                        // Progress is a length out of panelWidth for cursorY + 1 finished
                        // steps of scriptLength; inside a step with requests it adds perRequest
                        // for each opRepeats + 1, capped at the end of the next step. With a
                        // width of 100, scriptLength 10, cursorY 3, requestTotal 5 and opRepeats
                        // 2: start 40, end 50, perRequest 2, progress 40 + 6 = 46.
                        int progress;
                        if (opBusy && requestTotal > 0) {
                            // The next step is capped at scriptLength, so on the last step the cap
                            // is the full width.
                            int nextStep = cursorY + 2 < scriptLength ? cursorY + 2 : scriptLength;
                            int stepStart = ViewBounds.panelWidth * (cursorY + 1) / scriptLength;
                            int stepEnd = ViewBounds.panelWidth * nextStep / scriptLength;
                            int perRequest = (stepEnd - stepStart) / requestTotal;
                            if ((progress = ViewBounds.panelWidth * (cursorY + 1) / scriptLength + perRequest * (opRepeats + 1)) > stepEnd) {
                                progress = stepEnd;
                            }
                        } else {
                            progress = ViewBounds.panelWidth * (cursorY + 1) / scriptLength;
                        }
                        // Clamped so the bar never passes the full width, even when cursorY + 1
                        // exceeds scriptLength.
                        if (progress > ViewBounds.panelWidth) {
                            progress = ViewBounds.panelWidth;
                        }
                        // The ring is hidden only on text variants once scriptDone is set, when the
                        // key prompt takes over.
                        if (!scriptDone || scriptOps != scratchInts && scriptOps != altOrder) {
                            // nextSpawnTime here is the milliseconds since state 4 entered, and
                            // lastTickMillis keeps the current time.
                            nextSpawnTime = (lastTickMillis = System.currentTimeMillis()) - loadStartTime;
                            // Integer division scales the length to 0–100, so 46 of 100 gives 46.
                            // Every threshold passed from 1 s to 19 s then adds one point, ten at
                            // most, and never beyond 100: at 12 s a reading of 97 passes six
                            // thresholds but stops at 100.
                            int percent = progress * 100 / ViewBounds.panelWidth;
                            // nudge the percentage forward as time passes
                            if (nextSpawnTime > 1000L && percent < 100) {
                                percent++;
                            }
                            if (nextSpawnTime > 3000L && percent < 100) {
                                percent++;
                            }
                            if (nextSpawnTime > 5000L && percent < 100) {
                                percent++;
                            }
                            if (nextSpawnTime > 7000L && percent < 100) {
                                percent++;
                            }
                            if (nextSpawnTime > 9000L && percent < 100) {
                                percent++;
                            }
                            if (nextSpawnTime > 11000L && percent < 100) {
                                percent++;
                            }
                            if (nextSpawnTime > 13000L && percent < 100) {
                                percent++;
                            }
                            if (nextSpawnTime > 15000L && percent < 100) {
                                percent++;
                            }
                            if (nextSpawnTime > 17000L && percent < 100) {
                                percent++;
                            }
                            if (nextSpawnTime > 19000L && percent < 100) {
                                percent++;
                            }
                            if (percent != 100) {
                                // The number is drawn 13 and 14 pixels in from the ring's top-left
                                // corner, about the middle of the 24-pixel circle.
                                sprites[69].drawString(graphics, new StringBuffer().append("").append(percent).toString(), ScreenLayout.SPINNER_X + 12 + 1, ScreenLayout.SPINNER_Y + 12 + 2, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                sprites[69].drawString(graphics, new StringBuffer().append("").append(percent).toString(), ScreenLayout.SPINNER_X + 12 + 1, ScreenLayout.SPINNER_Y + 12 + 2, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            // Two nested circles, 24 and 22 pixels wide, give a two-pixel ring; at
                            // 100 they are drawn 27 and 25 pixels wide, so the ring turns into an
                            // oval.
                            if (percent != 100) {
                                graphics.setColor(-15545347);
                                graphics.drawArc(ScreenLayout.SPINNER_X, ScreenLayout.SPINNER_Y, 24, 24, 0, 360);
                                graphics.drawArc(ScreenLayout.SPINNER_X + 1, ScreenLayout.SPINNER_Y + 1, 22, 22, 0, 360);
                            } else {
                                graphics.setColor(-15545347);
                                graphics.drawArc(ScreenLayout.SPINNER_X, ScreenLayout.SPINNER_Y, 27, 24, 0, 360);
                                graphics.drawArc(ScreenLayout.SPINNER_X + 1, ScreenLayout.SPINNER_Y + 1, 25, 22, 0, 360);
                            }
                        }
                        // blinking prompt
                        if (scriptDone && (scriptOps == scratchInts || scriptOps == altOrder) && (System.currentTimeMillis() & 0x200L) != 0L) {
                            sprites[69].drawString(graphics, getChunkString(79), ScreenLayout.canvasHalfWidth, (172 + ViewBounds.panelBottomY >> 1) + 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (scriptOps == scratchInts || scriptOps == altOrder) {
                            setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                            // Sprite 69 is the font every screen here uses, so its line spacing is
                            // saved, set to 3 only around drawWrapped, and restored; the clip
                            // keeps the text between y 23 and 166, inside the panel.
                            int lineSpacing = sprites[69].getLineSpacing();
                            sprites[69].setLineSpacing(3);
                            setClip(0, 23, ScreenLayout.screenWidth, 144);
                            sprites[69].drawWrapped(graphics, messageText, charWidths, ScreenLayout.canvasHalfWidth, barY, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                            sprites[69].setLineSpacing(lineSpacing);
                            if (scriptOps == scratchInts || scriptOps == altOrder) {
                                // Clips to the top 18 rows so the header string at 37 +
                                // levelIndex is drawn above the panel.
                                setClip(0, 0, ScreenLayout.screenWidth, 18);
                            }
                            sprites[69].drawString(graphics, getChunkString(37 + levelIndex), 5, 9, Graphics.LEFT | Graphics.VCENTER);
                        }
                    }
                    if (event == 4) {
                        // For the buildingIds marker, hiding before scriptDone is set restarts the
                        // script from step 0.
                        if (!scriptDone && scriptOps == buildingIds) {
                            cursorY = 0;
                            startScript();
                        }
                        clearKeys();
                    }
                    if (event == 5) {
                        System.gc();
                    }
                    break;
                case 5:
                    // Enter fires playSound(0, 0, false); releasing key 5 or 11 fires event 17
                    // and switches to state 6.
                    if (event == 0) {
                        setSoftKeys(-1, -1, false);
                        bannerDirection = 1;
                        bannerOffset = 0;
                        playSound(0, 0, false);
                    }
                    if (event == 1) {
                        int key = findJustReleased();
                        if (key == 5 || key == 11) {
                            playSound(0, 17, false);
                            setScreenMode(6);
                        }
                    }
                    if (event == 2) {
                        // A forced repaint repeats the playSound(0, 0, false) call made on
                        // enter.
                        if (forceRepaint) {
                            playSound(0, 0, false);
                        }
                        // menuSprite sits in the middle of the screen, label 25 is 15 pixels
                        // above the bottom, and prompt 79 blinks on the same 512 ms clock bit as
                        // the loading screen.
                        menuSprite.drawFrame(graphics, 0, ScreenLayout.screenWidth / 2, ScreenLayout.screenHeight / 2, 0);
                        drawLabel(69, 0, getChunkString(25), displayWidth >> 1, displayHeight - 15, 3);
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            setClip(0, 0, displayWidth, displayHeight);
                            drawLabel(69, 0, getChunkString(79), displayWidth >> 1, ScreenLayout.bottomRowY, 3);
                        }
                    }
                    break;
                case 6:
                    updateMainMenu(event);
                    break;
                case 7:
                    handleMenuEvent(event);
                    break;
                case 8:
                    updateLevelSelect(event);
                    break;
                case 9:
                    // NoticeBoard screen: enter shows string 18 and sets buildPreview; each update
                    // translates the released key into a code for NoticeBoard.handleKey, and a
                    // true result returns to state 6.
                    if (event == 0) {
                        setSoftKeys(-1, -1, false);
                        flushAll();
                        NoticeBoard.show(getChunkString(18), 0);
                        buildPreview = true;
                    }
                    if (event == 1) {
                        int key = findJustReleased();
                        // Two or three key codes map to each code, and unlisted keys, including no
                        // key, pass 0.
                        int code = 0;
                        switch (key) {
                            case 1:
                            case 8:
                                code = 21;
                                break;
                            case 2:
                            case 14:
                                code = 22;
                                break;
                            case 3:
                            case 10:
                                code = 23;
                                break;
                            case 4:
                            case 12:
                                code = 24;
                                break;
                            case 5:
                            case 11:
                            case 18:
                                code = 25;
                                break;
                            case 19:
                                code = 26;
                                break;
                            default:
                                break;
                        }
                        if (NoticeBoard.handleKey(code)) {
                            setScreenMode(6);
                        }
                    }
                    if (event == 2) {
                        NoticeBoard.paint(graphics);
                    }
                    // Hide and show switch NoticeBoard off and on, so it is inactive while the
                    // screen is hidden.
                    if (event == 4) {
                        NoticeBoard.setActive(false);
                    }
                    if (event == 5) {
                        NoticeBoard.setActive(true);
                    }
                    break;
                case 11:
                    // Menu on moveTable whose row is saved in cursorPositions[6]: item 55 opens
                    // prompt 58, items 11 and 12 toggle the two flags, and items 50 and 52 queue
                    // states 31 and 18. hideMenuItem for item 55 is called only when gameStarted is
                    // false.
                    if (event == 0) {
                        setMenuItems(6, moveTable, 4);
                        if (!gameStarted) {
                            hideMenuItem(55, gameStarted);
                        }
                        setSoftKeys(0, 2, false);
                        bannerDirection = 1;
                        bannerOffset = 0;
                        needsRepaint = true;
                    }
                    if (event == 3) {
                        cursorPositions[6] = cursor;
                    }
                    if (event == 1) {
                        if (actionPending) {
                            actionPending = false;
                            bannerOffset = 0;
                            bannerDirection = 1;
                            // A yes to prompt 58 saves and then resets settings, shows text 59,
                            // calls hideMenuItem(55, false), puts the cursor on row 1 and moves
                            // the saved row of menu 0 up by one.
                            if (dialogMessageId == 58 && dialogParam == 1) {
                                saveSettings();
                                resetSettings();
                                showText(getChunkString(59));
                                confirmed = true;
                                hideMenuItem(55, false);
                                cursor = 1;
                                cursorPositions[0]--;
                                showArrows = false;
                            }
                        } else {
                            moveCursor();
                            int key = findJustReleased();
                            // Keys 18, 5 and 11 select and fire event 17; key 19 fires event 16
                            // and queues state 6.
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    playSound(0, 16, false);
                                    pendingAction = 4;
                                    nextState = 6;
                                }
                            } else {
                                hasPlayed = true;
                                boolean doTriggerEvent = true;
                                // Item 55 only opens prompt 58 and clears hasPlayed; its effect
                                // comes on a later update, when actionPending is set.
                                if ((menuItems[cursor] & 268435455) == 55) {
                                    hasPlayed = false;
                                    pendingAction = 2;
                                    showPrompt(58, 0, false);
                                } else if ((menuItems[cursor] & 268435455) == 11) {
                                    hasPlayed = false;
                                    // The assignment inside the condition toggles the flag, and
                                    // flushAll runs only when soundOn becomes true.
                                    if (soundOn = !soundOn) {
                                        flushAll();
                                    }
                                } else if ((menuItems[cursor] & 268435455) == 12) {
                                    hasPlayed = false;
                                    // Item 12 skips the usual event 17: turning it on calls
                                    // playSound(0, 0, false) and turning it off calls flushAll.
                                    musicOn = !musicOn;
                                    doTriggerEvent = false;
                                    if (!musicOn) {
                                        flushAll();
                                    } else {
                                        playSound(0, 0, false);
                                    }
                                    needsRepaint = true;
                                } else if ((menuItems[cursor] & 268435455) == 50) {
                                    pendingAction = 4;
                                    nextState = 31;
                                    // The menu of state 31 opens on row 0.
                                    cursorPositions[3] = 0;
                                } else if ((menuItems[cursor] & 268435455) == 52) {
                                    pendingAction = 4;
                                    nextState = 18;
                                }
                                if (doTriggerEvent) {
                                    playSound(0, 17, false);
                                }
                            }
                        }
                        // Runs on every update, including updates that only handle a prompt
                        // answer.
                        updateTransition(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        drawDialogBox(graphics, -1);
                        if (!confirmed) {
                            drawMenu(15);
                            setClip(0, 0, displayWidth, displayHeight);
                        }
                    }
                    if (event == 4) {
                        needsRepaint = true;
                    }
                    break;
                case 13:
                    // Menu on pauseMenu that starts on row 0 when musicOn is set and on row 1
                    // otherwise; selecting and going back both queue state 11, and only selecting
                    // fires event 17.
                    if (event == 0) {
                        setMenuItems(-1, pauseMenu, 4);
                        cursor = musicOn ? 0 : 1;
                        setSoftKeys(0, 2, false);
                        bannerDirection = 1;
                        bannerOffset = 0;
                        needsRepaint = true;
                    }
                    if (event == 1) {
                        moveCursor();
                        int key = findJustReleased();
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                pendingAction = 4;
                                nextState = 11;
                            }
                        } else {
                            pendingAction = 4;
                            nextState = 11;
                            playSound(0, 17, false);
                        }
                        updateTransition(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        drawDialogBox(graphics, 11);
                        drawMenu(10);
                        setClip(0, 0, displayWidth, displayHeight);
                    }
                    break;
                case 14:
                    // Menu on creditsMenu; enter fires event 17 unless previousState is 15, calls
                    // flushAll when option 3 is on, and keeps item 127 only if alertShown, hiding
                    // it otherwise.
                    if (event == 0) {
                        GameState.hintsEnabled = false;
                        setMenuItems(7, creditsMenu, 4);
                        setSoftKeys(0, 2, false);
                        bannerDirection = 1;
                        bannerOffset = 0;
                        needsRepaint = true;
                        if (isRightSlotEquipped(3)) {
                            flushAll();
                        }
                        if (previousState != 15) {
                            playSound(0, 17, false);
                        }
                        if (alertShown) {
                            replaceMenuItem(127, 127);
                        } else {
                            hideMenuItem(127, true);
                        }
                    }
                    if (event == 3) {
                        // Leaving resets the saved row of this menu to 0 and sets redrawFlag.
                        returnFromSubmenu = false;
                        cursorPositions[7] = 0;
                        redrawFlag = true;
                    }
                    if (event == 1) {
                        // Item 70 is hidden again on every update while hasDpad is false.
                        if (!hasDpad) {
                            hideMenuItem(70, true);
                        }
                        // Prompt answers: yes to 67 opens the loading screen with bonusOrder and
                        // queues state 6; yes to 70 restores the saved game with true and resets
                        // the soft keys; yes to 66 restores with false, sets level 1 and clears
                        // the counters before state 17; yes to 21 sets loopState to -1.
                        if (actionPending) {
                            actionPending = false;
                            bannerOffset = 0;
                            bannerDirection = 1;
                            if (dialogMessageId == 67 && dialogParam == 1) {
                                scriptOps = bonusOrder;
                                nextState = 6;
                                needsRepaint = false;
                                setScreenMode(4);
                                return;
                            }
                            if (dialogMessageId == 70 && dialogParam == 1) {
                                if (dialogParam != 0 && dialogParam != 2) {
                                    if (dialogParam == 1) {
                                        pendingRedraw = true;
                                        GameState.savePending = false;
                                        restoreSavedGame(true);
                                        resetSoftKeys();
                                    }
                                    return;
                                }
                                scriptOps = bonusOrder;
                                nextState = 6;
                                setScreenMode(4);
                                return;
                            }
                            if (dialogMessageId == 66 && dialogParam == 1) {
                                hasDpad = false;
                                restoreSavedGame(false);
                                GameState.attemptNumber = 1;
                                needsRepaint = false;
                                actionCount = 0;
                                elapsedTicks = 0L;
                                setScreenMode(17);
                                return;
                            }
                            if (dialogMessageId == 21 && dialogParam == 1) {
                                loopState = -1;
                                needsRepaint = false;
                                return;
                            }
                        } else {
                            moveCursor();
                            int key = findJustReleased();
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    pendingAction = 4;
                                    nextState = inDialogue ? 28 : 17;
                                    playSound(0, 16, false);
                                }
                            } else {
                                // Item 127 passes playerName to platformRequest, 65 queues state
                                // 28 when previousState is 28 and state 17 otherwise, 70, 66, 35 and 54
                                // open prompts 70, 66, 67 and 21, and 49 queues state 15.
                                if ((menuItems[cursor] & 268435455) == 127) {
                                    platformRequest(playerName);
                                } else if ((menuItems[cursor] & 268435455) == 65) {
                                    pendingAction = 4;
                                    if (previousState == 28) {
                                        nextState = previousState;
                                    } else {
                                        nextState = 17;
                                    }
                                } else if ((menuItems[cursor] & 268435455) == 70) {
                                    pendingAction = 2;
                                    showPrompt(70, 0, false);
                                } else if ((menuItems[cursor] & 268435455) == 66) {
                                    pendingAction = 2;
                                    showPrompt(66, 0, false);
                                } else if ((menuItems[cursor] & 268435455) == 49) {
                                    pendingAction = 4;
                                    nextState = 15;
                                } else if ((menuItems[cursor] & 268435455) == 35) {
                                    pendingAction = 2;
                                    showPrompt(67, 0, false);
                                } else if ((menuItems[cursor] & 268435455) == 54) {
                                    pendingAction = 2;
                                    showPrompt(21, 0, false);
                                }
                                playSound(0, 17, false);
                            }
                            // Unlike the other menus, the scroll update here runs only when no
                            // prompt answer was handled.
                            updateTransition(true);
                        }
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        if (!confirmed) {
                            // pendingRedraw skips drawMenu for exactly one frame, clearing the
                            // flag as it does so.
                            if (!pendingRedraw) {
                                drawMenu(0);
                            } else {
                                pendingRedraw = false;
                            }
                            setClip(0, 0, displayWidth, displayHeight);
                        }
                    }
                    break;
                case 15:
                    // Second menu, on attackTable: enter sets returnFromSubmenu, starts on row 0 and calls
                    // hideMenuItem(55, true); back fires event 16 and queues state 14.
                    if (event == 0) {
                        returnFromSubmenu = true;
                        setMenuItems(6, attackTable, 4);
                        cursor = 0;
                        hideMenuItem(55, true);
                        setSoftKeys(0, 2, false);
                        bannerDirection = 1;
                        bannerOffset = 0;
                        needsRepaint = true;
                    }
                    if (event == 1) {
                        moveCursor();
                        int key = findJustReleased();
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                pendingAction = 4;
                                nextState = 14;
                                playSound(0, 16, false);
                            }
                        } else {
                            boolean doTriggerEvent = true;
                            if ((menuItems[cursor] & 268435455) == 11) {
                                if (soundOn = !soundOn) {
                                    flushAll();
                                }
                            } else if ((menuItems[cursor] & 268435455) == 12) {
                                musicOn = !musicOn;
                                doTriggerEvent = false;
                                if (!musicOn) {
                                    flushAll();
                                } else {
                                    // Turning item 12 on here fires playSound(0, 3, false),
                                    // where state 11 uses (0, 0).
                                    playSound(0, 3, false);
                                }
                                needsRepaint = true;
                            } else if ((menuItems[cursor] & 268435455) == 50) {
                                pendingAction = 4;
                                nextState = 31;
                                cursorPositions[3] = 0;
                                // showingCredits tells state 31 to return here and to draw its own
                                // full frame instead of the dialog box.
                                showingCredits = true;
                            }
                            if (doTriggerEvent) {
                                playSound(0, 17, false);
                            }
                        }
                        updateTransition(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        drawTitle(49);
                        drawMenu(10);
                        setClip(0, 0, displayWidth, displayHeight);
                    }
                    break;
                case 16:
                    // Same pauseMenu rows as state 13, but every exit queues state 15 and paint
                    // clears to black before calling drawMenu with menuTop plus half of
                    // menuSpan.
                    if (event == 0) {
                        setMenuItems(-1, pauseMenu, 4);
                        cursor = musicOn ? 0 : 1;
                        setSoftKeys(0, 2, false);
                        bannerDirection = 1;
                        bannerOffset = 0;
                        needsRepaint = true;
                    }
                    if (event == 1) {
                        moveCursor();
                        int key = findJustReleased();
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                pendingAction = 4;
                                nextState = 15;
                            }
                        } else {
                            pendingAction = 4;
                            nextState = 15;
                            playSound(0, 17, false);
                        }
                        updateTransition(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        drawMenu(ButtonLayout.menuTop + (ButtonLayout.menuSpan >> 1));
                        setClip(0, 0, displayWidth, displayHeight);
                    }
                    break;
                case 17:
                    updateGameScreen(event);
                    break;
                case 18:
                    // Scrolling text screen: enter creates an off-screen image the size of the
                    // window and wraps message 71; updates move the text and draw new lines into
                    // that image; paint shows the image in a window starting at y 30.
                    if (event == 0) {
                        logoImage = Image.createImage(ScreenLayout.screenWidth, ScreenLayout.listRowHeight);
                        backBufferGraphics = logoImage.getGraphics();
                        backBufferGraphics.setColor(0);
                        backBufferGraphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.listRowHeight);
                        scrollOffset = 0;
                        scrollRow = 0;
                        drawRow = 0;
                        textLine = 0;
                        // Soft keys depend on followCamera and, with it set, on whether
                        // NoticeBoard has content.
                        if (followCamera) {
                            if (NoticeBoard.hasContent()) {
                                setSoftKeys(4, -1, false);
                            } else {
                                setSoftKeys(-1, 8, false);
                            }
                        } else {
                            setSoftKeys(-1, 2, false);
                        }
                        messageText = getChunkString(71);
                        // MIDlet-Version is read from the application descriptor through
                        // getAppProperty and substituted into the message by formatMessage.
                        messageText = formatMessage(messageText, new String[]{midlet.getAppProperty("MIDlet-Version")});
                        stateCounter = (charWidths = sprites[69].wrapText(messageText, ScreenLayout.menuEdgeX, 0))[0];
                        // The text starts just below the window, whose top is at y 30 and whose
                        // height is listRowHeight, and scrolls up into view.
                        cursorY = 30 + ScreenLayout.listRowHeight;
                        needsRepaint = true;
                        loadingFlag = true;
                    }
                    if (event == 1) {
                        int key = findJustPressed();
                        int speed = 2;
                        // Back with followCamera leaves for state 6 only when NoticeBoard is empty
                        // and otherwise stays; without followCamera it goes to state 11. Event 16
                        // fires in every case.
                        if (key == 19) {
                            if (followCamera) {
                                if (!NoticeBoard.hasContent()) {
                                    setScreenMode(6);
                                    followCamera = false;
                                    Sprites.resetFlags();
                                }
                            } else {
                                setScreenMode(11);
                                Sprites.resetFlags();
                            }
                            playSound(0, 16, false);
                        }
                        // Holding key 2 or 14 doubles the speed to 4 pixels per update; otherwise
                        // key 18, with followCamera and notice content, switches to state 23.
                        if (!isKeyHeld(2) && !isKeyHeld(14)) {
                            if (key == 18 && followCamera && NoticeBoard.hasContent()) {
                                setScreenMode(23);
                                followCamera = false;
                            }
                        } else {
                            speed = 4;
                        }
                        // Scrolling stops once cursorY reaches -stateCounter, and at speed 4 it
                        // can pass it: with stateCounter 300, cursorY -298 moves to -302 and then
                        // stops.
                        if (cursorY > -stateCounter) {
                            cursorY -= speed;
                        }
                        if (textLine >= stateCounter + 5) {
                            textLine = 0;
                        }
                        // scrollOffset wraps to 0 at listRowHeight, and scrollRow is its 14-pixel row,
                        // so 30 gives row 2; a line is drawn when that row equals drawRow, and
                        // drawRow wraps at listRowHeight / 14.
                        if ((scrollOffset += speed) >= ScreenLayout.listRowHeight) {
                            scrollOffset = 0;
                        }
                        scrollRow = scrollOffset / 14;
                        if (drawRow == ScreenLayout.listRowHeight / 14) {
                            drawRow = 0;
                        }
                        if (scrollRow == drawRow) {
                            drawMessageLine(69);
                        }
                        if (isKeyHeld(0)) {
                            loadingFlag = true;
                        }
                        if (loadingFlag && !isKeyHeld(0) || forceRepaint) {
                            loadingFlag = false;
                            playSound(0, 0, false);
                        }
                    }
                    if (event == 2) {
                        graphics.setColor(0);
                        fillRect(0, 0, displayWidth, ScreenLayout.screenHeight);
                        drawTitle(52);
                        setClip(0, 30, ScreenLayout.screenWidth, ScreenLayout.listRowHeight);
                        // The image is copied inside the clip at y 30, with a frame line at y 44
                        // and another at the bottom of the window, and a triangle 14 pixels above
                        // the screen bottom.
                        drawScrolledImage(logoImage, 0, 30, ScreenLayout.screenWidth, ScreenLayout.listRowHeight);
                        graphics.setColor(1997210);
                        graphics.drawRect(0, 44, ScreenLayout.screenWidth, 0);
                        graphics.drawRect(0, 30 + ScreenLayout.listRowHeight, ScreenLayout.screenWidth, 0);
                        graphics.setColor(-1);
                        drawTriangle(ScreenLayout.screenWidth / 2, ScreenLayout.screenHeight - 14, 1, 5);
                        needsRepaint = true;
                        drawSoftKeys();
                    }
                    if (event == 3) {
                        // Leaving drops the image, its Graphics and the wrapped text, then calls
                        // System.gc() so the memory can be reclaimed.
                        backBufferGraphics = null;
                        logoImage = null;
                        charWidths = null;
                        messageText = null;
                        System.gc();
                    }
                    if (event == 4) {
                        fastMode = false;
                    }
                    if (event == 5) {
                        fastMode = true;
                    }
                    break;
                case 23:
                    // Shows message 110 wrapped to the full width and centred; key 18, 5 or 11
                    // switches to state 9 and fires event 17.
                    if (event == 0) {
                        setSoftKeys(1, -1, false);
                        messageText = getChunkString(110);
                        charWidths = sprites[69].wrapText(messageText, ScreenLayout.screenWidth, 0);
                        needsRepaint = true;
                    }
                    if (event == 1) {
                        int key = findJustPressed();
                        if (key == 18 || key == 5 || key == 11) {
                            setScreenMode(9);
                            playSound(0, 17, false);
                        }
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        sprites[69].setPalette(0);
                        sprites[69].drawWrapped(graphics, messageText, charWidths, ScreenLayout.canvasHalfWidth, ScreenLayout.canvasHalfHeight, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 24:
                    // Enter chooses a dialog: when previousState is 29 it shows message 73 (debugMode
                    // set) or 90, the latter paired with 91 when fadeIn is set; otherwise it shows
                    // message 22 when the level limit is reached, and prompt 69 when not.
                    if (event == 0) {
                        redrawFlag = true;
                        int levelLimit = GameState.continueLimits[GameState.difficultyIndex];
                        pendingAction = 2;
                        if (previousState == 29) {
                            if (debugMode) {
                                showMessage(73, -1);
                                debugMode = false;
                            } else {
                                showMessage(90, fadeIn ? 91 : -1);
                                fadeIn = false;
                            }
                        } else {
                            // A limit equal to -86065491 turns the check off; any other limit ends
                            // play once GameState.attemptNumber has reached it.
                            if (levelLimit != -86065491 && GameState.attemptNumber >= levelLimit) {
                                showMessage(22, -1);
                            } else {
                                showPrompt(69, 1, false);
                                GameState.savePending = false;
                            }
                            playSound(0, 1, false);
                        }
                        bannerDirection = 0;
                    }
                    if (event == 1) {
                        if (actionPending) {
                            actionPending = false;
                            if (dialogMessageId == 69) {
                                // Answer 0 or 2 to prompt 69 returns to state 6 through the
                                // loading screen; yes restores the saved game, advances
                                // GameState.attemptNumber and continues to the checks below.
                                if (dialogParam == 0 || dialogParam == 2) {
                                    scriptOps = bonusOrder;
                                    nextState = 6;
                                    setScreenMode(4);
                                    return;
                                }
                                if (dialogParam == 1) {
                                    restoreSavedGame(true);
                                    GameState.attemptNumber++;
                                    resetSoftKeys();
                                }
                            }
                            if (dialogMessageId == 22) {
                                scriptOps = bonusOrder;
                                nextState = 6;
                                setScreenMode(4);
                                return;
                            }
                            // With previousState 29, settings are reset and followCamera is set before
                            // state 18 is queued, so state 18 uses the soft keys of its
                            // followCamera branch.
                            if (previousState == 29) {
                                resetSettings();
                                followCamera = true;
                                scriptOps = bonusOrder;
                                nextState = 18;
                                setScreenMode(4);
                                return;
                            }
                            // Ends the update after an answer is handled, so updateTransition runs
                            // only on updates without one.
                            break;
                        }
                        updateTransition(true);
                    }
                    break;
                case 25:
                    // Waits until frameCounter passes 3, then resets and reinitialises GameState
                    // unless levelTypes[levelIndex] is 2, switches to state 17 and calls
                    // moveCamera.
                    if (event == 1) {
                        if (frameCounter > 3) {
                            if (levelTypes[levelIndex] != 2) {
                                GameState.findFirstHit();
                                GameState.rebuildVisibleList();
                            }
                            setScreenMode(17);
                            moveCamera();
                            return;
                        }
                        break;
                    }
                    if (event == 2) {
                        // Until then paint marks the units off screen and draws a frame, then covers
                        // the whole screen with the current colour; enter, leave, hide and show go
                        // to updateGameScreen.
                        Sprites.processAll(1);
                        drawFrame();
                        graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        return;
                    }
                    updateGameScreen(event);
                    break;
                case 27:
                    // Enter only sets exiting. After frame 3, an update loads GameState from
                    // currentSave, whose element 9 is an int array: index 3 is used when
                    // GameState.gravity is above 0 and index 1 otherwise.
                    if (event == 0) {
                        exiting = true;
                        return;
                    }
                    if (event == 1) {
                        if (frameCounter > 3) {
                            if (levelTypes[levelIndex] != 2) {
                                if (GameState.gravity > 0) {
                                    GameState.findObjectAt(GameState.getCenterX(currentSave), ((int[]) currentSave[9])[3]);
                                } else {
                                    GameState.findObjectAt(GameState.getCenterX(currentSave), ((int[]) currentSave[9])[1]);
                                }
                                GameState.rebuildVisibleList();
                            }
                            setScreenMode(17);
                        }
                        // These lines run on every update, even before frame 3, so loaded and
                        // exiting are set before the game screen handles that update.
                        GameState.loaded = true;
                        exiting = true;
                        updateGameScreen(event);
                        return;
                    }
                    if (event == 2) {
                        Sprites.processAll(1);
                        drawFrame();
                        graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        return;
                    }
                    // Leave, hide and show release GameState before passing the event on.
                    GameState.release();
                    updateGameScreen(event);
                    break;
                case 28:
                    handleDialogEvent(event);
                    return;
                case 29:
                    handleResultEvent(event);
                    break;
                case 30:
                    handleMenu(event);
                    break;
                case 31:
                    // Menu on offsetTable whose row is saved in cursorPositions[3]; back queues
                    // state 15 when showingCredits is set and state 11 otherwise; selecting always
                    // queues state 30.
                    if (event == 0) {
                        setMenuItems(3, offsetTable, 4);
                        setSoftKeys(0, 2, false);
                        bannerDirection = 1;
                        bannerOffset = 0;
                        needsRepaint = true;
                    }
                    if (event == 3) {
                        cursorPositions[3] = cursor;
                        // Leaving toward state 14 or 15 clears showingCredits and sets the saved
                        // row of menu 7 to 3.
                        if (nextState == 14 || nextState == 15) {
                            showingCredits = false;
                            cursorPositions[7] = 3;
                        }
                    }
                    if (event == 1) {
                        moveCursor();
                        int key = findJustReleased();
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                pendingAction = 4;
                                if (showingCredits) {
                                    nextState = 15;
                                } else {
                                    nextState = 11;
                                }
                                playSound(0, 16, false);
                            }
                        } else {
                            pendingAction = 4;
                            nextState = 30;
                            // confirmPending records whether the chosen item is 97, and
                            // cursorPositions[1] is reset so state 30 opens on its first row.
                            confirmPending = (menuItems[cursor] & 268435455) == 97;
                            cursorPositions[1] = 0;
                            playSound(0, 17, false);
                        }
                        updateTransition(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        // Without showingCredits the dialog box for 50 is drawn; with it, a full
                        // frame is drawn with a black body between y 24 and 20 pixels above the
                        // bottom, edged by two lines, plus title 50.
                        if (!showingCredits) {
                            drawDialogBox(graphics, 50);
                        }
                        if (!confirmed) {
                            if (showingCredits) {
                                graphics.setColor(1326423);
                                setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(0, 24, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 24 - 20);
                                graphics.setColor(1997210);
                                graphics.drawRect(0, 24, ScreenLayout.screenWidth, 0);
                                graphics.drawRect(0, ScreenLayout.screenHeight - 20, ScreenLayout.screenWidth, 0);
                            }
                            if (showingCredits) {
                                drawTitle(50);
                            }
                            drawMenu(10);
                            setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        }
                    }
                    break;
                case 32:
                    // Menu on costIds: item 44 sets audioReady, clears debugMode, zeroes
                    // levelIndex and queues state 7; item 36 clears promptShown, sets levelIndex to
                    // -1 and queues state 7; back queues state 6.
                    if (event == 0) {
                        audioReady = false;
                        setMenuItems(13, costIds, 3);
                        setSoftKeys(0, 54, false);
                        bannerDirection = 1;
                        bannerOffset = 0;
                        needsRepaint = true;
                    }
                    if (event == 3) {
                        cursorPositions[13] = cursor;
                    }
                    if (event == 1) {
                        // While an answer is pending, menu input is skipped, but the flag is never
                        // cleared in this state.
                        if (!actionPending) {
                            moveCursor();
                            int key = findJustReleased();
                            if (key == 18 || key == 5 || key == 11) {
                                hasPlayed = true;
                                if ((menuItems[cursor] & 268435455) == 44) {
                                    audioReady = true;
                                    debugMode = false;
                                    pendingAction = 4;
                                    nextState = 7;
                                    levelIndex = 0;
                                    cursorPositions[1] = 0;
                                } else if ((menuItems[cursor] & 268435455) == 36) {
                                    promptShown = false;
                                    pendingAction = 4;
                                    nextState = 7;
                                    levelIndex = -1;
                                }
                                playSound(0, 17, false);
                            }
                            if (key == 19) {
                                playSound(0, 16, false);
                                pendingAction = 4;
                                nextState = 6;
                            }
                        }
                        updateTransition(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        drawDialogBox(graphics, -1);
                        if (!confirmed) {
                            drawMenu(-10);
                            setClip(0, 0, displayWidth, displayHeight);
                        }
                    }
                    if (event == 4) {
                        needsRepaint = true;
                    }
                    break;
                // States with no case, such as 0, 10, 12, 19 to 22 and 26, ignore every event.
                default:
                    return;
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * Runs a step-by-step loading script on a MIDP Canvas and holds the shared static state of the
     * screens it leads to. startScript primes a cursor over the opcode array scriptOps. Each
     * executeScriptOp call then runs one opcode, and finishScript switches to nextState once the
     * cursor has passed the end. The ops load resources, read objects and byte arrays from them, build
     * sprites and tables, and release them again. The class also draws soft-key icons from sprites[68]
     * and packs entity fields into the actorData and recordBuffer byte buffers, whose write offsets
     * are actorOffset and messageCount.
     */

    // Assigns both soft keys, in the order the settings ask for.
    private static void setSoftKeys(int right, int left, boolean forDialog) {
        // With the setting on, each argument goes to its matching field; otherwise the two are
        // swapped, so right ends up in leftSoftKey.
        if (Settings.isReleaseBuild) {
            leftSoftKey = left;
            rightSoftKey = right;
        } else {
            leftSoftKey = right;
            rightSoftKey = left;
        }
        dialogSoftKeys = forDialog;
    }

    /**
     * Does nothing unless the sprite array and sprites[69] exist and needsRepaint is set. It
     * resets sprites[69] to palette 0, then draws the left icon and then the right icon from
     * sprites[68].
     */
    private static void drawSoftKeys() {

        if (sprites == null || sprites[69] == null || !needsRepaint) {
            return;
        }
        sprites[69].setPalette(0);

        if (leftSoftKey != -1) {
            if (leftSoftKey == -2) {
                // The -2 case reads the first int array of currentSave, so currentSave must be
                // non-null whenever a selector holds -2.
                if (((int[]) currentSave[0])[18] != 458752 && state != 25) {
                    sprites[68].drawFrame(graphics, 6, 2, ScreenLayout.hudBottomY - 10, 0);

                }
            } else if (state == 28) {
                sprites[68].drawFrame(graphics, 6, 2, ScreenLayout.hudBottomY - 10, 0);
            } else {
                // Left icons sit at x 2; the normal one sits 17 pixels above screenHeight.
                sprites[68].drawFrame(graphics, 0, 2, ScreenLayout.screenHeight - 17, 0);
            }
        }
        if (rightSoftKey != -1) {
            if (rightSoftKey == -2) {

                if (((int[]) currentSave[0])[18] != 458752 && state != 25) {
                    // Right icons are placed from screenWidth: for a width of 176, the -2 icon
                    // sits at x 162 and the others at x 151.
                    sprites[68].drawFrame(graphics, 6, ScreenLayout.screenWidth - 10 - 4, ScreenLayout.hudBottomY - 10, 0);
                }

            } else if (state == 28) {
                sprites[68].drawFrame(graphics, 3, ScreenLayout.screenWidth - 25, ScreenLayout.screenHeight - 17, 0);
            } else {
                // Screen 6 draws index 4 in place of index 1 for the right key.
                if (state == 6) {
                    sprites[68].drawFrame(graphics, 4, ScreenLayout.screenWidth - 25, ScreenLayout.screenHeight - 17, 0);
                } else {
                    sprites[68].drawFrame(graphics, 1, ScreenLayout.screenWidth - 25, ScreenLayout.screenHeight - 17, 0);
                }
            }
        }
    }

    private static void resetSoftKeys() {
        // -1 in both selectors makes drawSoftKeys skip both icons.
        rightSoftKey = -1;
        leftSoftKey = -1;
        dialogSoftKeys = false;
    }

    /**
     * Must run after scriptOps is set. If the list is empty, the first executeScriptOp indexes
     * past the end, the exception is swallowed and the cursor moves to 1, which ends the script at
     * once.
     */
    private static void startScript() {
        scriptDone = false;
        scriptRunning = true;
        cursorY = 0;
        scriptLength = scriptOps.length;
        opBusy = false;
    }

    /**
     * Returns true only once per script, when it is both started and finished. scriptRunning is then
     * cleared, so later calls return false until startScript runs again, while scriptDone stays
     * true.
     */
    private static boolean finishScript() {
        if (scriptRunning && scriptDone) {
            setScreenMode(nextState);
            scriptRunning = false;
            nextState = -1;
            return true;
        }
        return false;
    }

    // Runs the current step of the loading script; a step that reports more work stays current.
    private static void executeScriptOp() {
        // Any exception thrown by an opcode is swallowed and the cursor logic below still runs. If
        // a batch opcode throws after setting opBusy on its first call, opBusy stays set and
        // the opcode is retried on the next call.
        try {

            // Opcodes not listed fall to default, do nothing, and are still stepped past.
            switch (scriptOps[cursorY]) {
                // 0x00
                case 0:
                    // Ops that read objects or byte arrays rely on a resource loaded by an earlier
                    // op; op 0 releases it.
                    closeResource();
                    break;
                case 1:
                    openResource("/2");
                    break;
                case 2:
                    openResource(labels[levelIndex]);
                    break;
                case 6:
                    openResource("/7");
                    break;
                case 7:
                    openResource(imageNames[levelIndex]);
                    break;
                case 8:
                    openResource("/9");
                    break;
                case 9:
                    openResource("/8");
                    break;
                // 0x14
                case 20:
                    // Every one of the first 67 slots whose spriteRequests entry has both 0x44 bits
                    // clear is set first; then each slot reported by findNextSlot is refreshed.
                    // The loop ends only when findNextSlot returns -1.
                    for (int i = 0; i < 67; i++) {
                        if ((spriteRequests[i] & 0x44) == 0) {
                            setSlotState(i, 65535, 1, 0);
                        }
                    }
                    int slot = findNextSlot(0);
                    while (slot != -1) {
                        refreshSlot(slot);
                        slot = findNextSlot(slot);

                    }
                    break;
                // 0x15
                case 21:
                    Counter.releaseSlot(0);
                    Counter.releaseSlot(1);
                    releaseSprites();
                    break;
                // 0x16
                case 22:
                    // After this op currentSave is null, so a -2 soft-key selector must not be
                    // drawn until currentSave is set again.
                    GameState.flushAllLists();
                    GameState.clearCaches();
                    currentSave = null;
                    Sprite.flushCaches(1);
                    Sprite.flushCaches(1);
                    for (int i = 0; i < GameState.candidateObjects.length; i++) {
                        GameState.candidateObjects[i] = null;
                    }
                    for (int i = 0; i < GameState.enemyStates.length; i++) {
                        GameState.enemyStates[i] = null;
                    }
                    for (int i = 0; i < GameState.animationFrames.length; i++) {
                        GameState.animationFrames[i] = null;
                    }
                    break;
                // 0x17
                case 23:
                    debugMode = false;
                    slotScripts = null;
                    slotIds = null;
                    slotStates = null;
                    scriptOffsets = null;
                    break;
                // 0x18
                case 24:
                    System.gc();
                    break;
                // 0x1E
                case 30:
                    // Loads the chunk named by the label of cancelTicks into layer 0.
                    loadChunk("/" + Board.getLanguageCode(cancelTicks), 0);
                    break;
                // 0x1F
                case 31:
                    // Builds sprites[69] from array 0 of the loaded resource. Op 32 needs it to
                    // set the palette table, and drawSoftKeys needs it to draw at all.
                    sprites[69] = Board.createSprite(0, 7, false, false);
                    Sprite.setMaxCache(0, 35);
                    sprites[69].buildCache(0);
                    break;
                // 0x20
                case 32:
                    short[] paletteTable = (short[]) Board.readObject(2);
                    sprites[69].setPaletteTable(paletteTable);
                    break;
                // 0x21
                case 33:
                    // Load, read and release in one op, so the two menu sprites outlive the
                    // resource; op 46 drops them.
                    openResource("/5");
                    menuSprite = Board.createSprite(0, 1, true, true);
                    buttonSprite = Board.createSprite(1, 1, true, true);
                    Board.closeResource();
                    break;
                // 0x22
                case 34:
                    DeviceInfo.loadSystemInfo(GloftNV3M.instance, instance, displayWidth, displayHeight);
                    break;
                // 0x23
                case 35:
                    // Each flag is turned on by any property value other than absent or "0", so
                    // "1" turns it on. playerName keeps the raw string of the second property.
                    hasBlood = false;
                    String blood = midlet.getAppProperty("HAS-BLOOD");
                    if (blood != null && !blood.equals("0")) {
                        hasBlood = true;
                    }
                    alertShown = false;
                    playerName = midlet.getAppProperty("URL-SUPPORT");
                    if (playerName != null && !playerName.equals("0")) {
                        alertShown = true;
                    }
                    break;
                // 0x24
                case 36:
                    // When this script finishes, finishScript switches to screen 5.
                    nextState = 5;
                    musicOn = true;
                    soundOn = true;
                    nextState = 5;
                    break;
                // 0x25
                case 37:
                    openResource("/1");
                    cosTable = (int[]) Board.readObject(0);
                    sqrtTable = (int[]) Board.readObject(1);
                    closeResource();

                    // Builds the per-row zone offset tables, horizontal first, then vertical.
                    if (GameState.byteDataA == null || GameState.bitmapBytes == null) {
                        int i;
                        // One byte per zone plus a trailing byte per row. With 8 zoneExtents
                        // entries there are (8 + 1) / 2 = 4 zones, so the stride is 5; rows run
                        // from -14 to rowCount - 1, which gives rowCount + 14 rows.
                        int stride = (Config.zoneExtents.length + 1) / 2 + 1;

                        GameState.byteDataA = new byte[(Config.rowCount + 14) * stride];
                        GameState.bitmapBytes = new byte[(Config.rowCount + 14) * stride];
                        for (int rowId = -14; rowId < Config.rowCount; rowId++) {
                            // Negative ids are mapped after the normal rows. With rowCount 10, id
                            // -1 goes to row 10 and id -14 to row 23, so every row is used exactly
                            // once.
                            int row = rowId >= 0 ? rowId : (-rowId + Config.rowCount) - 1;
                            int pixelOffset = 0;
                            // zoneOrigins is read as triples of id, x and y; only the first triple
                            // matching the id counts, and this pass adds its x.
                            for (i = 0; i < Config.zoneOrigins.length; i += 3) {
                                if (rowId == Config.zoneOrigins[i]) {
                                    pixelOffset += Config.zoneOrigins[i + 1];
                                    break;
                                }
                            }
                            int endOffset = pixelOffset;
                            for (i = 0; i < (Config.zoneExtents.length + 1) / 2; i++) {
                                // Only zones 0 to 14 add to the trailing byte; later zones still
                                // get per-zone entries below.
                                if (16 > i + 1) {
                                    for (int k = 0; k < Config.zoneMembers[i + 1].length; k++) {
                                        if (Config.zoneMembers[i + 1][k] == rowId) {
                                            endOffset += Config.zoneExtents[i * 2];
                                            break;
                                        }
                                    }
                                }
                            }
                            int origin = 0;
                            for (i = 0; i < Config.zoneOrigins.length; i += 3) {
                                if (rowId == Config.zoneOrigins[i]) {
                                    origin += Config.zoneOrigins[i + 1];
                                    break;
                                }
                            }
                            int extentOffset = 0;
                            for (int zone = 0; zone < (Config.zoneExtents.length + 1) / 2; zone++) {
                                // A zone that does not list this id keeps -1. A listed zone gets
                                // its origin plus the extents of the earlier listed zones. For
                                // origin x 4 in zones 0 and 2 with extents 6 and 3, the bytes are
                                // 4, -1, 10 and a trailing 13.
                                GameState.byteDataA[(row * stride) + zone] = (byte) -1;
                                for (int k = 0; k < Config.zoneMembers[zone + 1].length; k++) {
                                    if (Config.zoneMembers[zone + 1][k] == rowId) {
                                        GameState.byteDataA[(row * stride) + zone] = (byte) (origin + extentOffset);
                                        extentOffset += Config.zoneExtents[(zone * 2) + 0];
                                        break;
                                    }
                                }
                            }
                            GameState.byteDataA[(row * stride) + stride - 1] = (byte) endOffset;
                        }
                        // Same layout as the pass above, but it uses the y of each triple and the
                        // second value of each extent pair, and fills bitmapBytes.
                        for (int rowId = -14; rowId < Config.rowCount; rowId++) {
                            int row = rowId >= 0 ? rowId : (-rowId + Config.rowCount) - 1;
                            int pixelOffset = 0;
                            for (i = 0; i < Config.zoneOrigins.length; i += 3) {
                                if (rowId == Config.zoneOrigins[i]) {
                                    pixelOffset += Config.zoneOrigins[i + 2];
                                    break;
                                }
                            }

                            int endOffset = pixelOffset;
                            for (i = 0; i < (Config.zoneExtents.length + 1) / 2; i++) {
                                if (16 > i + 1) {
                                    for (int k = 0; k < Config.zoneMembers[i + 1].length; k++) {
                                        if (Config.zoneMembers[i + 1][k] == rowId) {
                                            endOffset += Config.zoneExtents[(i * 2) + 1];
                                            break;
                                        }
                                    }
                                }
                            }

                            int origin = 0;
                            for (i = 0; i < Config.zoneOrigins.length; i += 3) {
                                if (rowId == Config.zoneOrigins[i]) {
                                    origin += Config.zoneOrigins[i + 2];
                                    break;
                                }
                            }
                            int extentOffset = 0;
                            for (int zone = 0; zone < (Config.zoneExtents.length + 1) / 2; zone++) {
                                GameState.bitmapBytes[(row * stride) + zone] = (byte) -1;
                                for (int k = 0; k < Config.zoneMembers[zone + 1].length; k++) {
                                    if (Config.zoneMembers[zone + 1][k] == rowId) {
                                        GameState.bitmapBytes[(row * stride) + zone] = (byte) (origin + extentOffset);
                                        extentOffset += Config.zoneExtents[(zone * 2) + 1];
                                        break;
                                    }
                                }

                            }
                            GameState.bitmapBytes[(row * stride) + stride - 1] = (byte) endOffset;
                        }
                    }
                    // Runs on every pass through op 37, even when the tables were already built.
                    GameState.buildBlockFlags();
                    break;
                // 0x26
                case 38:
                    byte[] commonRecord;
                    try {
                        // The record is used only if it is at least 13 bytes long and byte 0 is 1.
                        // Otherwise saveSettings runs; a read that throws skips it.
                        if ((commonRecord = readRecord("NOVA_COMMON")) != null && commonRecord.length >= 13 && commonRecord[0] == 1) {
                            cancelTicks = commonRecord[1];
                            // A positive byte 11 sets gameStarted; zero or a negative value clears
                            // it.
                            gameStarted = commonRecord[11] > 0;
                            cancelTicks = levelMenu[0];
                            unlockedLevels[0] = commonRecord[7];
                            unlockedLevels[1] = commonRecord[8];
                            unlockedLevels[2] = commonRecord[9];
                            difficultyLevel = commonRecord[10];
                            try {
                                Counter.setVolume(commonRecord[3]);
                                break;
                            } catch (Exception e) {
                                // A failing payload load is ignored and the settings are not
                                // rewritten.
                                break;
                            }
                        }
                        saveSettings();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                // 0x27
                case 39:
                    loadStrings("/0");
                    Counter.initSounds(25);
                    Counter.setVolume(100);

                    // Marks the flag of each of the first 25 payload entries that reads false;
                    // entries that read true leave their flag as it was.
                    for (int i = 0; i < 25; i++) {
                        if (!Counter.isSoundLoaded(i)) {
                            soundRequests[i] = 1;
                        }
                    }
                    break;
                // 0x28
                case 40:
                    byte[] initChunk = Board.readByteArray(0);
                    byte[] slotData = Board.readByteArray(1);
                    // Kept for op 42, whose parseLevelObjects needs it; op 54 can replace it later.
                    initData = initChunk;
                    Board.loadOpcodeFlags();
                    Board.loadSlotData(slotData);
                    // Loads the chunk at layer levelIndex + 1, so it never goes into the layer 0
                    // used by op 30.
                    loadChunk("/" + Board.getLanguageCode(cancelTicks), levelIndex + 1);
                    GameState.attemptNumber = 1;
                    break;
                // 0x29
                case 41:
                    byte[] mapData = Board.readByteArray(2);
                    Counter.initLayer(0, mapData, Board.readByteArray(3), null, frameSprites[1], true, 16, 0, 0);
                    mapWidth = Board.readShort(mapData, 0);
                    mapHeight = Board.readShort(mapData, 2);
                    // Map size in cells times 15; a width of 20 gives 300.
                    keyLeftCode = mapWidth * 15;
                    keyRightCode = mapHeight * 15;
                    tileTerrain = Board.readByteArray(4);
                    break;
                // 0x2A
                case 42:
                    int flags = 768;
                    int zero = 0;
                    int[] descriptor = new int[]{-10, zero, zero, -1, flags, zero};
                    GameState.allocateWithPath(501, descriptor);
                    // Both calls share one descriptor, and only the second result is kept.
                    // writeEntityRecord skips that cached object.
                    cachedObject = GameState.allocateWithPath(500, descriptor);
                    parseLevelObjects(initData);
                    break;
                // 0x2B
                case 43:
                    Board.createSpriteSet();
                    break;
                // 0x2C
                case 44:
                    Board.applyLevelFlags();
                    break;
                // 0x2E
                case 46:
                    GameState.resetState();
                    menuSprite = null;
                    buttonSprite = null;
                    break;
                // 0x32
                case 50:
                    if (sprites[2] != null) {
                        sprites[2].setPaletteData(0, Board.readByteArray(0));
                    }
                    break;
                // 0x33
                case 51:
                    if (sprites[3] != null) {
                        sprites[3].setPaletteData(0, Board.readByteArray(1));
                    }
                    break;
                // 0x35
                case 53:
                    if (sprites[1] != null) {
                        sprites[1].setPaletteData(0, Board.readByteArray(2));
                        sprites[1].setPaletteData(1, Board.readByteArray(3));
                    }
                    break;
                // 0x36
                case 54:
                    initData = Board.readByteArray(0);
                    Board.loadOpcodeFlags();
                    break;
                // 0x37
                case 55:
                    System.gc();
                    break;
                // 0x38
                case 56:
                    // The frame is 24 pixels shorter than the screen, so the default height of 220
                    // gives 196.
                    Counter.setupFrame(displayWidth, displayHeight - 24, 15, 15);
                    Counter.initLayer(0, new byte[]{1, 1, 1, 1}, null, null, null, true, 16, 0, 0);
                    break;
                case 0x8C: // 140
                    // Only the first call of this batch counts the slots; later calls just
                    // continue processSpriteRequests, whose result decides whether the op stays
                    // current.
                    if (!opBusy) {
                        opBusy = true;
                        requestTotal = countActiveSlots();
                        new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SPRITE REQUESTS");
                    }

                    opBusy = processSpriteRequests();
                    break;
                case 0x8D:
                    // Same pattern as op 0x8C, but it counts pending files and runs processSoundRequests.
                    if (!opBusy) {
                        opBusy = true;
                        requestTotal = countPendingFiles();
                        new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SOUND REQUESTS");
                    }
                    opBusy = processSoundRequests();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Calls after the end still reach the switch, where the out-of-range index throws and is
        // swallowed; this return keeps the cursor from moving.
        if (scriptDone) {
            return;
        }
        if (opBusy) {
            opRepeats++;
            return;
        }
        // With three opcodes, the third step moves cursorY to 3, which is not less than 3, so the
        // script is marked finished.
        cursorY++;
        opRepeats = 0;
        if (cursorY >= scriptLength) {
            scriptDone = true;
        }
    }

    /**
     * Loads array index of the current resource into a new Sprite and builds one layer per set bit
     * of layerMask, so mask 5 builds layers 0 and 2. layerMask must be non-negative, because an
     * arithmetic shift of a negative value never reaches zero. Layers are built only if
     * buildLayers is set, and rotations only if both flags are set.
     */
    private static Sprite createSprite(int index, int layerMask, boolean buildLayers, boolean rotate) {
        int frame = -1;
        Sprite sprite = new Sprite();
        byte[] spriteData = Board.readByteArray(index);
        sprite.load(spriteData, 0);
        for (int bit = 0; (layerMask >> bit) != 0; bit++) {
            if ((((layerMask >> bit) & 1) != 0) && buildLayers) {
                sprite.buildLayer(bit, 0, frame, frame);
            }
        }
        if (buildLayers && rotate) {
            sprite.buildRotations();
        }
        return sprite;
    }

    /**
     * Raises sprite cache 1 to 70 entries, then sets the state of each flagged slot among the first 67.
     * Most slots get a final value of 8 or 24; slot 2 gets 16, slot 52 gets 48, and slot 37 also
     * passes 7 in place of 1.
     */
    private static void applyLevelFlags() {
        Sprite.setMaxCache(1, 70);
        for (int i = 0; i < 67; i++) {
            if (levelFlags[i] != 0) {
                switch (i) {
                    case 1:
                        setSlotState(i, 1, 0, 8);
                        break;
                    case 2:
                        setSlotState(i, 1, 0, 16);
                        break;
                    case 3:
                        setSlotState(i, 1, 0, 24);
                        break;
                    case 9:
                        setSlotState(i, 1, 0, 8);
                        break;
                    case 10:
                        setSlotState(i, 1, 0, 8);
                        break;
                    case 22:
                    case 23:
                    case 24:
                    case 28:
                    case 29:
                    case 40:
                    case 42:
                    case 43:
                    case 46:
                    case 49:
                    case 51:
                        setSlotState(i, 1, 0, 8);
                        break;
                    case 25:
                        setSlotState(i, 1, 0, 24);
                        break;
                    case 26:
                        setSlotState(i, 1, 0, 24);
                        break;
                    case 37:
                        setSlotState(i, 7, 0, 24);
                        break;
                    case 52:
                        setSlotState(i, 1, 0, 48);
                        break;
                    default:
                        setSlotState(i, 1, 0, 24);
                        break;
                }
            }
        }
    }

    /**
     * Byte 1 of row levelIndex packs four 2-bit fields; this picks bits 0 and 1. For 0xE4 the
     * fields from low to high are 0, 1, 2 and 3, so the palette here is 0.
     */
    public static void applySpriteFlags() {
        byte patternByte = blankBytes[levelIndex * 5 + 1];
        int palette = patternByte & 3;
        if (frameSprites[1] != null) {
            frameSprites[1].setPalette(palette);
        }
    }

    /**
     * Uses bits 6 and 7. Unlike applySpriteFlags it has no null check, so frameSprites[1] must
     * already exist.
     */
    public static void applySpriteFlagsHigh() {
        byte patternByte = blankBytes[levelIndex * 5 + 1];
        int palette = (patternByte >> 6) & 3;
        frameSprites[1].setPalette(palette);
    }

    /**
     * Uses bits 2 and 3, with the same need for frameSprites[1] as applySpriteFlagsHigh.
     */
    public static void applySpriteFlagsMid() {
        byte patternByte = blankBytes[levelIndex * 5 + 1];
        int palette = (patternByte >> 2) & 3;
        frameSprites[1].setPalette(palette);
    }

    /**
     * Sets one mask bit per distinct value among the four 2-bit fields, so only the layers those
     * fields can select are built. 0xE4 yields fields 0, 1, 2 and 3 and mask 15, while 0x05 yields
     * 1, 1, 0 and 0 and mask 3. The sprite then starts on the low field.
     */
    private static void createSpriteSet() {
        byte patternByte = blankBytes[levelIndex * 5 + 1];
        int palette0 = patternByte & 3;
        int palette1 = (patternByte >> 2) & 3;
        int palette2 = (patternByte >> 4) & 3;
        int palette3 = (patternByte >> 6) & 3;
        int mask = 0;
        for (int i = 0; i < 4; i++) {
            if (i == palette0 || i == palette3 || i == palette1 || i == palette2) {
                mask |= 1 << i;
            }
        }
        frameSprites[1] = createSprite(0, mask, true, true);
        frameSprites[1].setPalette(palette0);
        System.gc();
    }

    /**
     * Clears all five frame sprites and the back buffer; the applySpriteFlags methods need
     * createSpriteSet to run again before they are used.
     */
    private static void releaseSprites() {
        frameSprites[1] = null;
        frameSprites[2] = null;
        frameSprites[3] = null;
        frameSprites[4] = null;
        frameSprites[0] = null;
        backBufferGraphics = null;
        Counter.assignSprite(0, true);
        System.gc();
    }

    /**
     * Zeroes the whole buffer and puts the write offset back at 191.
     */
    static void clearActorData() {
        for (int i = 0; i < actorData.length; i++) {
            actorData[i] = 0;
        }
        actorOffset = 191;
    }

    /**
     * Appends the fields chosen by the typeFlags entry of the entity's type, in a fixed bit order
     * that a reader must follow. Entities with flag 8192 or 2097152, and cachedObject, are
     * skipped. For example, flags 2 and 4 write 4 + 8 = 12 bytes.
     */
    public static void writeEntityRecord(Object[] entity) {
        if (!GameState.testFlag(entity, 8192) && !GameState.testFlag(entity, 2097152) && entity != cachedObject) {
            short flags = Config.typeFlags[((int[]) entity[0])[5]];
            if ((flags & 2) != 0) {
                writeShort(actorData, actorOffset, (short) ((int[]) entity[0])[7]);
                actorOffset += 2;
                writeShort(actorData, actorOffset, (short) ((int[]) entity[0])[8]);
                actorOffset += 2;
            }
            if ((flags & 16) != 0) {
                writeInt(actorData, actorOffset, ((int[]) entity[0])[16]);
                actorOffset += 4;
                writeInt(actorData, actorOffset, ((int[]) entity[0])[17]);
                actorOffset += 4;
            }
            if ((flags & 4) != 0) {
                // These four fields drop their low 8 bits before being stored as shorts, so 0x1280
                // becomes 0x12. The order is fields 12, 13, 10, 11.
                writeShort(actorData, actorOffset, (short) (((int[]) entity[0])[12] >> 8));
                actorOffset += 2;

                writeShort(actorData, actorOffset, (short) (((int[]) entity[0])[13] >> 8));
                actorOffset += 2;

                writeShort(actorData, actorOffset, (short) (((int[]) entity[0])[10] >> 8));
                actorOffset += 2;

                writeShort(actorData, actorOffset, (short) (((int[]) entity[0])[11] >> 8));
                actorOffset += 2;

            }
            // Writes every int of entity[6] and nothing when it is null; the byte count depends on
            // its length.
            if ((flags & 8) != 0 && ((int[]) entity[6]) != null) {
                for (int i = 0; i < ((int[]) entity[6]).length; i++) {
                    writeInt(actorData, actorOffset, ((int[]) entity[6])[i]);
                    actorOffset += 4;
                }
            }
            if ((flags & 64) != 0) {
                writeShort(actorData, actorOffset, (short) GameState.getCurrentAnimation(entity));
                actorOffset += 2;
                writeShort(actorData, actorOffset, (short) ((Counter) entity[10]).getFrame());
                actorOffset += 2;
                writeInt(actorData, actorOffset, ((int[]) entity[0])[4]);
                actorOffset += 4;
            }
            if ((flags & 32) != 0) {
                writeShort(actorData, actorOffset, (short) ((int[]) entity[0])[18]);
                actorOffset += 2;
                writeShort(actorData, actorOffset, (short) ((int[]) entity[0])[19]);
                actorOffset += 2;
                writeInt(actorData, actorOffset, (short) ((int[]) entity[0])[21]);
                actorOffset += 4;
                writeInt(actorData, actorOffset, (short) ((int[]) entity[0])[22]);
                actorOffset += 4;
            }
            if ((flags & 128) != 0) {
                // Post-increment: the byte goes at the old offset and actorOffset moves one past
                // it.
                actorData[actorOffset++] = (byte) (GameState.testFlag(entity, 4096) ? 1 : 0);
            }
        }
    }

    /**
     * Zeroes the buffer and sets the record count back to 0.
     */
    static void clearRecordBuffer() {
        for (int i = 0; i < recordBuffer.length; i++) {
            recordBuffer[i] = 0;
        }
        messageCount = 0;
    }

    /**
     * Record layout: field 6 as a short at byte 0, then the low 16 bits of field 16, sign-extended
     * into a four-byte int at byte 2. The third record fills bytes 12 to 17 and leaves messageCount at
     * 3.
     */
    public static void writeMessageRecord(Object[] entity) {
        byte[] record = new byte[6];
        writeShort(record, 0, (short) ((int[]) entity[0])[6]);
        writeInt(record, 2, (short) ((int[]) entity[0])[16]);
        System.arraycopy(record, 0, recordBuffer, messageCount++ * 6, 6);

    }

    /**
     * Refreshes slots in findNextSlot order from 0 and stops at the first refresh that returns
     * false or when no slot is left. It returns true only if it stopped early with a later slot
     * still found. For slots 3, 5 and 8, a failing refresh of 5 returns true, and the next call
     * starts again from slot 0.
     */
    private static boolean processSpriteRequests() {
        int slot;
        boolean completed = false;
        slot = findNextSlot(0);
        if (slot == -1) {
            completed = true;
        }
        while (!completed) {
            boolean cancelled = false;
            if (!completed && refreshSlot(slot)) {
                cancelled = false;
            } else {
                cancelled = true;
            }
            slot = findNextSlot(slot + 1);
            if (completed || slot == -1 || cancelled) {
                completed = true;
            } else {
                completed = false;
            }
        }
        return slot >= 0;
    }

    /*
     * Runs a MIDP game screen whose members are all static, so every method reads and writes one
     * shared set of fields. Sprite slots are driven by a command byte in spriteRequests and a parameter in
     * spriteRequestParams: setSlotState records a request, findNextSlot locates pending ones and refreshSlot
     * applies them. A parallel queue in soundRequests is walked by processSoundRequests, which stores or deletes
     * Counter entries. Menus are copied into menuItems by setMenuItems, then moveCursor steps through
     * them and drawMenu renders them. Dialog text, a sliding banner in updateTransition, clip saving
     * and the settings record round out the screen's drawing and persistence.
     */

    /**
     * Applies the request stored for one slot. A creation runs only while the slot is empty, and
     * slot 1 and the scoreTable slots ignore the option bits and start in state 1. An update
     * either releases the sprite or resets selected frames. The result is true for an update or a
     * bit-4 mark and false after a creation, so callers can tell when the slot's existing sprite
     * changed.
     */
    private static boolean refreshSlot(int slot) {
        boolean changed = false;

        if ((spriteRequests[slot] & 1) != 0) {
            if (sprites[slot] == null) {
                boolean shuffle = ((spriteRequests[slot] & 8) != 0);
                boolean reverse = ((spriteRequests[slot] & 16) != 0);
                boolean fade = ((spriteRequests[slot] & 32) != 0);

                if (slot == 1) {
                    fade = false;
                    reverse = false;
                    shuffle = false;
                }
                if (isProtectedSlot(slot)) {
                    fade = false;
                    reverse = false;
                    shuffle = false;
                }

                sprites[slot] = createSprite(slot, spriteRequestParams[slot], shuffle, reverse);

                // Clears only the three request bits, so the option bits stay in the byte and the
                // creation is not repeated on the next call.
                spriteRequests[slot] &= ~7;
                if (slot == 1) {
                    Sprite.setMaxCache(1, 70);
                    sprites[1].setPalette(1);
                }

                if (isProtectedSlot(slot)) {
                    sprites[slot].setPalette(1);
                }

            }
        } else if ((spriteRequests[slot] & 2) != 0) {
            // A parameter of all ones (the short -1) means release: the sprite is freed and the
            // whole command byte is zeroed.
            if ((spriteRequestParams[slot] & 0xffff) == 65535) {
                sprites[slot].release();
                sprites[slot] = null;
                spriteRequests[slot] = 0;
            } else {
                // Only frames set both in the parameter and in the sprite's current flags are
                // reset. For example, parameter 0x0005 with mask 0x0004 resets frame 2 alone.
                int mask = getSlotMask(slot);
                for (int i = 0; i < 16; i++) {
                    if ((mask & spriteRequestParams[slot] & 1 << i) != 0)
                        sprites[slot].dropLayer(i, -1);
                }

                spriteRequests[slot] &= ~2;
            }
            spriteRequestParams[slot] = 0;
            changed = true;
        } else if ((spriteRequests[slot] & 4) != 0) {
            changed = true;
        }

        // Runs on every call whatever the slot, and needs sprite 9 to exist.
        if (sprites[9] != null && levelTypes[levelIndex] == 2) {
            sprites[9].setAnimation(0, 153);
        }

        return changed;
    }

    /**
     * Records a request: tag 0 gives bit 1 (create), tag 1 gives bit 2 (update) and tag 2 gives
     * bit 4, flag supplies option bits, and val becomes the parameter. A tag 0 request is dropped
     * when the sprite exists and neither val nor flag adds anything new. For example, a current
     * mask of 0x3 with val 0x1 gives ~mask & val = 0. A tag 1 request first cancels a pending
     * creation, then is dropped if there is no sprite.
     */
    private static void setSlotState(int slot, int val, int tag, int flag) {
        // If there is nothing to update, don't update the slot
        if (tag == 0) {
            boolean updateSlot = (~getSlotMask(slot) & val) != 0;
            boolean updateTag = (~(spriteRequests[slot] & ~7) & flag) != 0;
            if (sprites[slot] != null && !updateSlot && !updateTag)
                return;
        } else if (tag == 1) {
            if ((spriteRequests[slot] & 1) != 0)
                spriteRequests[slot] = (byte) 0;
            if (sprites[slot] == null)
                return;
        }

        // Mark the slot with the requested action and its parameter.
        spriteRequests[slot] = (byte) ((1 << tag) | flag);
        spriteRequestParams[slot] = (short) val;
    }

    /**
     * Returns the first slot at or after the given index with a create or update request, or -1.
     * Callers continue a scan by passing the last result plus one. Slots marked only with bit 4
     * are not returned.
     */
    private static int findNextSlot(int slot) {
        for (int i = slot; i < 72; i++) {
            if ((spriteRequests[i] & 3) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts slots whose create bit is still set. refreshSlot clears that bit once it builds a
     * sprite, so created slots drop out of the count.
     */
    private static int countActiveSlots() {
        int count = 0;
        for (int i = 0; i < 72; i++) {
            if ((spriteRequests[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a 16-bit mask with bit i set when the slot's sprite reports frame i flagged. An empty
     * slot gives 0, so setSlotState treats every requested frame as new for it.
     */
    private static int getSlotMask(int slot) {
        if (sprites[slot] == null) {
            return 0;
        }
        int mask = 0;
        for (int i = 0; i < 16; i++) {
            if (!sprites[slot].isLayerBuilt(i)) {
                if ((spriteRequests[slot] & 32) != 0) {
                }
            } else {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * True when the slot appears anywhere in ScreenLayout.scoreTable.
     */
    private static boolean isProtectedSlot(int slot) {
        for (int i = ScreenLayout.scoreTable.length - 1; i >= 0; i--) {
            if (slot == ScreenLayout.scoreTable[i])
                return true;
        }
        return false;
    }

    /**
     * Walks pending entries in index order and stops at the first one processFile rejects. The
     * next index is looked up before the stop test, so the result is true exactly when another
     * pending entry remains after the stopping point. For example, with entries 3 and 7 pending
     * and entry 3 rejected, index becomes 7 and the result is true.
     */
    private static boolean processSoundRequests() {
        int index = findNextFile(0);
        boolean done = index == -1;
        int status = 0;
        while (!done) {
            status = done ? 1 : processFile(index) ? 0 : 1;
            index = findNextFile(index + 1);
            done = status != 0 || index == -1;
        }
        return index >= 0;
    }

    /**
     * Returns true when the entry needs nothing more and false after a write. A successful write
     * therefore ends processSoundRequests for that call. Write and delete exceptions are swallowed, and
     * the flags still decide the result.
     */
    private static boolean processFile(int slot) {
        boolean result = false;

        if (soundRequests[slot] == 0)
            return true;
        else if ((soundRequests[slot] & 5) != 0) {
            if (Counter.isSoundLoaded(slot)) {
                // Already stored.
                return true;
            }
            try {
                Counter.loadSound("/3", slot);
                // Only bit 1 is cleared, so countPendingFiles stops counting the entry, while any
                // bit 4 keeps it visible to findNextFile.
                soundRequests[slot] = (byte) (soundRequests[slot] & 0xfe);
            } catch (Exception ignored) {
            }
            result = false;
        } else if ((soundRequests[slot] & 0xa) != 0) {
            if (!Counter.isSoundLoaded(slot)) {
                // Already removed.
                return true;
            }
            try {
                Counter.unloadSound(slot);
            } catch (Exception ignored) {
            }
            result = true;
        }
        return result;
    }

    private static int findNextFile(int index) {
        for (int i = index; i < 25; i++) {
            if (soundRequests[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts entries still carrying bit 1, which means entries not yet written.
     */
    private static int countPendingFiles() {
        int count = 0;
        for (int i = 0; i < 25; i++) {
            if ((soundRequests[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Loads a menu: it copies the ids, scrolls to the top and picks the start cursor from
     * cursorPositions[slot], or 0 when slot is negative. menuItems must already be at least
     * items.length long.
     */
    private static void setMenuItems(int slot, int[] items, int maxVisible) {
        controlMenu = items;
        itemCount = items.length;
        for (int i = 0; i < itemCount; i++) {
            menuItems[i] = items[i];
        }
        firstVisibleRow = 0;
        visibleRows = maxVisible;
        cursor = slot < 0 ? 0 : cursorPositions[slot];

        // State 14 overrides the stored position: 0 unless returnFromSubmenu is set; otherwise 3 or 2
        // with alertShown, and 2 or 1 without it, the higher value being chosen when hasDpad is
        // set.
        if (state == 14) {
            if (!returnFromSubmenu) {
                cursor = 0;
            } else if (alertShown) {
                if (hasDpad)
                    cursor = 3;
                else
                    cursor = 2;
            } else if (hasDpad)
                cursor = 2;
            else
                cursor = 1;
        }

        if (cursor >= itemCount)
            cursor = 0;
        // make sure we are not at bottom of screen.
        if (cursor > (visibleRows - 1) && state != 6)
            firstVisibleRow = cursor - (visibleRows - 1);
        showArrows = true;
        // no scroll arrows in state 6
        if (state == 6)
            showArrows = false;
    }

    /**
     * Disables every entry equal to item by setting the high bit. With erase, each entry from the
     * first match onward takes the value of its successor, which removes the entry and shortens
     * the list. For example, [5,7,9] with 7 erased becomes [5,9] and itemCount becomes 2.
     */
    private static void hideMenuItem(int item, boolean erase) {
        int shifting = 0;
        for (int i = 0; i < itemCount; i++) {
            if (menuItems[i] == item) {
                menuItems[i] |= 0x80000000;
                if (erase)
                    shifting = 1;
            }
            if (shifting != 0)
                menuItems[i] = menuItems[i + 1];
        }
        if (shifting != 0) {
            itemCount--;
            if (cursor >= itemCount)
                cursor = 0;
            // make sure we are not at bottom of screen.
            if (cursor > (visibleRows - 1))
                firstVisibleRow = cursor - (visibleRows - 1);
        }
    }

    /**
     * Replaces only the first exact match. An entry with the high bit set never equals a plain id,
     * so disabled entries are not replaced this way.
     */
    private static void replaceMenuItem(int oldItem, int newItem) {
        for (int i = 0; i < itemCount; i++) {
            if (menuItems[i] == oldItem) {
                menuItems[i] = newItem;
                return;
            }
        }
    }

    /**
     * Key codes 1 or 8 move to the previous entry and 2 or 14 to the next, and each move fires
     * event 18 through playSound. Nothing moves while hasPlayed is set. The do-while skips
     * disabled entries, so at least one entry must stay enabled.
     */
    private static void moveCursor() {
        int key = findJustReleased();
        if (hasPlayed)
            return;
        if (key == 1 || key == 8) {
            playSound(0, 18, false);
            do {
                cursor--;
                if (state == 6) {
                    if (cursor < firstVisibleRow)
                        firstVisibleRow--;
                    if (cursor < 0) {
                        cursor = itemCount - 1;
                        // Wrapping from the top to the last entry shows the final page. For
                        // example, 7 items with 4 rows gives firstVisibleRow 3; with fewer items than
                        // rows it stays 0.
                        firstVisibleRow = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
                    }
                } else {
                    if (cursor < firstVisibleRow)
                        firstVisibleRow--;
                    if (cursor < 0) {
                        cursor = itemCount - 1;
                        firstVisibleRow = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
                    }
                }
            } while ((menuItems[cursor] & 0x80000000) == 0x80000000);
            // flag that we need to repaint.
            needsRepaint = true;
        }
        if (key == 2 || key == 14) {
            playSound(0, 18, false);
            do {
                cursor++;
                if (state == 6) {
                    // Scrolls one row once the cursor passes the last visible row; stepping past
                    // the end wraps to the first entry and the top of the list.
                    if (cursor > firstVisibleRow + visibleRows - 1)
                        firstVisibleRow++;
                    if (cursor == itemCount) {
                        cursor = 0;
                        firstVisibleRow = 0;
                    }
                } else {
                    if (cursor > firstVisibleRow + visibleRows - 1)
                        firstVisibleRow++;
                    if (cursor == itemCount) {
                        cursor = 0;
                        firstVisibleRow = 0;
                    }
                }
            } while ((menuItems[cursor] & 0x80000000) == 0x80000000);
            needsRepaint = true; // flag for new cursor position.
        }
    }

    /**
     * Advances the banner by frameStep per call and returns true on the call where a slide ends.
     * A pending action starts a retraction when the banner is idle. For example, with speed 8 an
     * extension reads 8, 16, 24, then clamps 32 to 30 on the fourth call.
     */
    private static boolean updateTransition(boolean skip) {

        if (pendingAction != 0 && bannerDirection == 0)
            bannerDirection = -1;

        if (bannerDirection > 0) {
            bannerOffset += frameStep;
            needsRepaint = true;
            if (bannerOffset > 30) {
                bannerOffset = 30;
                bannerDirection = 0;
                return true;
            }
        } else if (bannerDirection < 0) {
            bannerOffset -= frameStep;
            needsRepaint = true;
            if (bannerOffset <= 0) {
                bannerOffset = 0;
                bannerDirection = 0;

                // The action runs only once the banner is fully retracted. Actions 2 and 3 record
                // the choice in confirmed and immediately start extending the banner again.
                if (pendingAction == 4)
                    setScreenMode(nextState);
                else if (pendingAction == 1)
                    setScreenMode(4);
                else if (pendingAction == 2) {
                    confirmed = true;
                    bannerDirection = 1;
                } else if (pendingAction == 3) {
                    confirmed = false;
                    bannerDirection = 1;
                    selectPressed = false;
                }
                pendingAction = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the uppercased string centred at y 15 in palette 5. The getPalette value read
     * first is passed back to setPalette afterwards.
     */
    private static void drawTitle(int strId) {
        int palette = sprites[69].getPalette();
        sprites[69].setPalette(5);
        String s = getChunkString(strId).toUpperCase();
        sprites[69].drawString(graphics,
                s,
                screenWidth / 2,
                15,
                Graphics.HCENTER | Graphics.VCENTER);
        sprites[69].setPalette(palette);
    }

    private static void drawMenu(int offsetY) {
        // Centres the visible rows on halfHeight at a 32-pixel pitch. For example, 3 rows start at
        // halfHeight - 32 and sit at -32, 0 and +32 around it, shifted by offsetY.
        int y = halfHeight - (((itemCount < visibleRows ? itemCount : visibleRows) - 1) << 4) + offsetY;

        if (state == 32)
            y += 15;
        if (state == 6) {

        }
        if (state == 11) {

        }
        int rowGap = 0;
        int shiftX = 0;

        // When buttonSprite is set, the list shifts 23 pixels right and buttons are drawn with zero
        // size.
        if (buttonSprite != null)
            shiftX = 23;

        if (showArrows) {
            graphics.setColor(-1);
            drawTriangle(screenWidth / 2 + shiftX,
                    y - 20,
                    0,
                    5);
        }

        for (int i = 0; i < (itemCount < visibleRows ? itemCount : visibleRows); i++) {
            // Row i shows entry firstVisibleRow + i, taken modulo itemCount.
            int itemPos = (firstVisibleRow + i) % itemCount;
            if (itemPos >= 0) {
                // Ids 45 and 46 are left out of the list because state 6 draws them as separate
                // bottom buttons. The continue also skips the y step, so later rows close the gap.
                if ((menuItems[itemPos] & 0xfffffff) == 45
                        || (menuItems[itemPos] & 0xfffffff) == 46)
                    continue;
                String s;
                if (controlMenu != null) {
                    s = getChunkString(menuItems[itemPos] & 0xfffffff);
                } else {
                    s = new StringBuffer().append(getChunkString(0)).append(" ").append(itemPos + 1).toString();
                }
                // Ids 12 and 11 get a suffix from string 16 or 17, chosen by musicOn and
                // soundOn respectively.
                if ((menuItems[itemPos] & 0xfffffff) == 12) {
                    s = new StringBuffer().append(s).append(":").append(
                            musicOn ? getChunkString(16) : getChunkString(17)).toString();
                } else if ((menuItems[itemPos] & 0xfffffff) == 11) {
                    s = new StringBuffer().append(s).append(":").append(
                            soundOn ? getChunkString(16) : getChunkString(17)).toString();
                }
                sprites[69].measureText(s.toUpperCase());

                // Disabled rows use colour 2, the cursor row 3 and all others 0.
                if ((menuItems[itemPos] & 0x80000000) == 0x80000000)
                    sprites[69].setPalette(2);
                else if ((i + firstVisibleRow) == cursor)
                    sprites[69].setPalette(3);
                else
                    sprites[69].setPalette(0);

                if (state == 6)
                    rowGap = 5;
                else
                    rowGap = 0;

                if (buttonSprite == null) {
                    if (state == 14)
                        drawButton((displayWidth >> 1),
                                y - 12,
                                140, 24,
                                (i + firstVisibleRow) == cursor, true,
                                ((menuItems[itemPos] & 0x80000000) == 0x80000000));
                    else
                        drawButton((displayWidth >> 1) + shiftX,
                                y - 12,
                                120, 24,
                                (i + firstVisibleRow) == cursor, true,
                                ((menuItems[itemPos] & 0x80000000) == 0x80000000));
                } else {
                    if (state == 14)
                        drawButton((displayWidth >> 1),
                                y, 0, 0,
                                (i + firstVisibleRow) == cursor, true,
                                ((menuItems[itemPos] & 0x80000000) == 0x80000000));
                    else
                        drawButton((displayWidth >> 1) + shiftX,
                                y, 0, 0,
                                (i + firstVisibleRow) == cursor, true,
                                ((menuItems[itemPos] & 0x80000000) == 0x80000000));
                }

                // draw centered menu text

                sprites[69].drawString(
                        graphics,
                        s.toUpperCase(),
                        ButtonLayout.menuCenterX + shiftX,
                        y, Graphics.HCENTER | Graphics.VCENTER);
            }
            y += rowGap + 32;
        }

        // Steps back to the last drawn row so the down arrow sits 20 pixels below it.
        y -= 32;

        // Bottom buttons for strings 45 and 46 are highlighted when the cursor is 3 or 4, with
        // colours inverted relative to the list rows. The second button appears only on large
        // screens.
        if (state == 6 && DeviceInfo.supportsExtendedMenu()) {
            int yBot;
            if (DeviceInfo.isLargeScreen())
                yBot = ScreenLayout.screenHeight - 25;
            else
                yBot = ScreenLayout.screenHeight - 2;
            drawOverlay = true;
            boolean hilight = (cursor == 3);
            if (hilight)
                sprites[69].setPalette(0);
            else
                sprites[69].setPalette(3);
            drawButton(screenWidth >> 1, yBot - 15,
                    (screenWidth - 70), 15,
                    hilight, false, false);
            sprites[69].drawString(graphics, getChunkString(45), screenWidth >> 1,
                    yBot - 7, Graphics.HCENTER | Graphics.VCENTER);

            if (DeviceInfo.isLargeScreen()) {
                yBot = ScreenLayout.screenHeight - 2;
                drawOverlay = true;
                hilight = (cursor == 4);
                if (hilight)
                    sprites[69].setPalette(0);
                else
                    sprites[69].setPalette(3);
                drawButton(
                        screenWidth >> 1,
                        yBot - 15,
                        screenWidth - 70, 15,
                        hilight, false,
                        false);
                sprites[69].drawString(graphics, getChunkString(46),
                        screenWidth >> 1,
                        yBot - 7,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (showArrows) {
            graphics.setColor(-1);
            drawTriangle(screenWidth / 2 + shiftX,
                    y + 20,
                    1,
                    5);
        }
    }

    /**
     * Shows an information dialog (type 0). The prompt comes from string messageId; when detailId is not
     * -1, string detailId is added after a blank line. The text is wrapped to menuRightX - 12
     * pixels, and dialogStartTime gets its height, which sizes the dialog box.
     */
    private static void showMessage(int messageId, int detailId) {
        dialogType = 0;
        dialogMessageId = messageId;
        currentPrompt = getChunkString(messageId);
        currentHint = (detailId != -1) ? getChunkString(detailId) : null;
        messageText = sprites[69].wrapText(detailId == -1 ? currentPrompt : new StringBuffer()
                        .append(currentPrompt).append("\n\n").append(currentHint).toString(),
                ButtonLayout.menuRightX - 12);
        sprites[69].measureText(messageText);
        dialogStartTime = Sprite.getTextHeight();
        needsRepaint = true;
    }

    /**
     * Same as showMessage for literal text; a dialogMessageId of -1 marks that no string id is
     * attached.
     */
    private static void showText(String s) {
        dialogType = 0;
        dialogMessageId = -1;
        currentPrompt = s;
        messageText = sprites[69].wrapText(currentPrompt, ButtonLayout.menuRightX - 12);
        sprites[69].measureText(messageText);
        dialogStartTime = Sprite.getTextHeight();
        needsRepaint = true;
    }

    /**
     * Opens a type 1 dialog. Only the prompt is shown; param is kept in dialogParam, and cancelable
     * sets dialogCancelable. Message 66 gets " ?" appended.
     */
    private static void showPrompt(int messageId, int param, boolean cancelable) {
        dialogType = 1;
        dialogCancelable = cancelable;
        dialogMessageId = messageId;
        currentPrompt = getChunkString(messageId);
        if (dialogMessageId == 66)
            currentPrompt = new StringBuffer().append(currentPrompt).append(" ?").toString();
        dialogParam = param;
        messageText = sprites[69].wrapText(currentPrompt, ButtonLayout.menuRightX - 12);
        sprites[69].measureText(messageText);

        dialogStartTime = Sprite.getTextHeight();
        needsRepaint = true;
    }

    public static final String getString(int index) {
        return getChunkString(index);
    }

    static long getCurrentTime() {
        return java.lang.System.currentTimeMillis();
    }

    /**
     * Holds a single saved rectangle, so saves do not nest; restoreClip puts back whatever the
     * last saveClip recorded.
     */
    public static void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    public static void restoreClip() {
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void setDrawColor(int value) {
        drawColor = value;
    }

    /**
     * Uses the colour last given to setDrawColor and sets it on g just before filling.
     */
    public static void fillShape(Graphics g, int x, int y, int width, int height) {
        g.setColor(drawColor);
        fillRect(g, x, y, width, height);
    }

    /**
     * Writes a 13-byte "NOVA_COMMON" record. Byte 0 is 1, bytes 1 to 3 hold cancelTicks,
     * musicOn and Counter.volumePercent, and bytes 4 and 5 stay zero. Byte 6 holds levelIndex,
     * bytes 7 to 9 the offsets, and bytes 10 to 12 the difficulty, bonus flag and GameState.difficultyIndex. Any
     * exception drops the write silently.
     */
    private static void saveSettings() {
        try {
            byte[] buffer = new byte[13];
            buffer[0] = 1;
            buffer[1] = (byte) cancelTicks;
            buffer[2] = (byte) (musicOn ? 1 : 0);
            buffer[3] = (byte) Counter.volumePercent;
            buffer[7] = (byte) unlockedLevels[0];
            buffer[8] = (byte) unlockedLevels[1];
            buffer[9] = (byte) unlockedLevels[2];
            // unlockedLevels has three entries, so GameState.difficultyIndex must be 0 to 2. Its byte is zeroed
            // without the bonus and otherwise capped at 6.
            if (!gameStarted)
                buffer[7 + GameState.difficultyIndex] = 0;
            else
                buffer[7 + GameState.difficultyIndex] = (byte) unlockedLevels[GameState.difficultyIndex];
            if (buffer[7 + GameState.difficultyIndex] > 6)
                buffer[7 + GameState.difficultyIndex] = 6;
            // State 29 stores the next value. For example, levelIndex 6 becomes 7 and the cap
            // then stores 6.
            if (state == 29)
                buffer[6] = (byte) (levelIndex + 1);
            else
                buffer[6] = (byte) levelIndex;
            if (buffer[6] > 6)
                buffer[6] = 6;
            buffer[11] = gameStarted ? (byte) 1 : (byte) 0;
            buffer[12] = (byte) GameState.difficultyIndex;

            buffer[10] = (byte) difficultyLevel;

            writeRecord("NOVA_COMMON", buffer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears bonus and offsets, sets difficulty 1 and GameState.difficultyIndex 0, then persists at once so the
     * stored record matches.
     */
    private static void resetSettings() {
        gameStarted = false;
        unlockedLevels[0] = 0;
        unlockedLevels[1] = 0;
        unlockedLevels[2] = 0;
        difficultyLevel = 1;
        GameState.difficultyIndex = 0;
        saveSettings();
    }

    private static void saveRecord() {
        try {
            writeRecord("NOVA_RECORD", GameState.scratchBuffer);
        } catch (Exception ignored) {
        }
    }

    // A zero header at offset 0 marks "no saved game" (see restoreSavedGame).
    private static void deleteSavedGame() {
        writeRecord("NOVA_RECORD", new byte[64]);
    }

    /**
     * Draw string centered on textX,textY in the default text colour.
     */
    private static void drawLabel(int x, int y, String s, int textX, int textY, int style) {
        // Leaves sprite 69 in colour 0 afterwards; nothing restores the earlier colour.
        sprites[69].setPalette(0);

        sprites[69].drawString(graphics, s, textX, textY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draw a small triangle used in menus, pointing up (0), down (1),
     * left (2) or right (any other type).
     */
    private static void drawTriangle(int x, int y, int type, int height) {
        // Each step draws one line and shrinks it by a pixel at both ends. The result is 6 lines
        // running from an 11-pixel base to a single-pixel tip 5 pixels away, in the colour the
        // caller set.
        if (type != 0 && type != 1) {
            int xx = x;
            int y1 = y - 5;
            int y2 = y + 5;
            while (y1 <= y2) {
                drawLine(xx, y1, xx, y2);
                y1++;
                y2--;

                if (type == 2)
                    xx--;
                else
                    xx++;
            }
        } else {
            int x1 = x - 5;
            int x2 = x + 5;
            int yy = y;
            while (x1 <= x2) {
                drawLine(x1, yy, x2, yy);
                x1++;
                x2--;
                if (type == 0)
                    yy--;
                else
                    yy++;
            }
        }
    }

    private static void drawDialogBox(Graphics g, int promptId) {
        // Box height is twice 20 (with arrows) or 10, plus 35 per visible row, plus 20 with a
        // prompt. For example, arrows, 3 rows and a prompt give 40 + 105 + 20 = 165, and the box
        // top is (displayHeight - 165) / 2.
        menuSprite.drawFrame(g, 0, screenWidth / 2, displayHeight / 2, 0);
        graphics.setColor(0);
        int height = ((showArrows ? 20 : 10) << 1) + ((itemCount < visibleRows ? itemCount : visibleRows) * 35);
        if (promptId != -1)
            height += 20;
        if (promptId != -1) {
            int palette = sprites[69].getPalette();
            sprites[69].setPalette(0);
            String s = getChunkString(promptId).toUpperCase();
            // The title is centred at three quarters of the width, 20 pixels below the box top. A
            // 2-pixel rule on the right half below it is filled in one colour and then outlined in
            // another.
            sprites[69].drawString(g, s, (screenWidth >> 1) + (screenWidth >> 2),
                    ((displayHeight - height) / 2) + 20, Graphics.HCENTER | Graphics.VCENTER);
            sprites[69].setPalette(palette);
            g.setColor(3141852);
            g.fillRect((screenWidth >> 1), ((displayHeight - height) / 2) + 20 + 5,
                    screenWidth >> 1, 2);
            graphics.setColor(1997210);
            drawRect((screenWidth >> 1), ((displayHeight - height) / 2) + 20 + 5,
                    screenWidth >> 1, 2);
        }
    }

    private static boolean isMusicCode(int slot) {
        // Left codes are 0 to 6 and right codes 7 to 24, so the two ranges are disjoint and cover
        // 0 to 24.
        if (slot >= 0 && slot < 7)
            return true;
        return false;
    }

    /**
     * Checks if the code lies in the right slot range.
     */
    private static boolean isEffectCode(int slot) {
        if (slot >= 7 && slot < 25)
            return true;
        return false;
    }

    /**
     * triggers an event with the eventCode
     */
    public static void playEffect(int index) {
        playSound(0, index, false);
    }

    /**
     * triggers an event with the eventCode
     */
    private static void playSound(int key, int code, boolean remove) {
        // The code must appear in dataTable. Right-range codes are dropped while soundOn is
        // false, and left-range codes while musicOn is false. A code is also dropped when
        // Counter slot 0 already holds that same code, as checked by the equipped tests. Accepted
        // codes go to Counter slot 0 with value 1, or 0 when remove is set.
        boolean valid = false;

        //checks if we have a valid eventCode
        for (int i = 0; i < dataTable.length; i++) {
            if (dataTable[i] == code) {
                valid = true;
                break;
            }
        }

        if (!valid)
            return;
        if (!soundOn && isEffectCode(code)) {
            return;
        }
        if (!musicOn && isMusicCode(code)) {
            return;
        }
        if (isMusicCode(code) && isRightSlotEquipped(code)) {
            return;
        }
        if (isEffectCode(code) && isLeftSlotEquipped(code)) {
            return;
        }
        Counter.playSound(0, code, remove ? 0 : 1, 100, FrameTable.frameCounts[code]);
    }

    private static void stopSound(int storageIndex) {
        // Releases Counter slot 0 only when it is in use; exceptions are ignored.
        try {
            if (Counter.isSlotUsed(0)) {
                Counter.releaseSlot(0);
            }
        } catch (Exception ignored) {
        }
    }

    private static void flushAll() {
        stopSound(0);
        stopSound(0);
    }

    static void stopSounds() {
        flushAll();
    }

    /**
     * Checks if the left slot currently holds the given code.
     */
    private static boolean isLeftSlotEquipped(int code) {
        // False for left-range codes, when soundOn is off, or on any exception; otherwise true
        // exactly when Counter slot 0 is in use and holds this code.
        if (isMusicCode(code))
            return false;
        try {
            if (!soundOn)
                return false;
            if (Counter.isSlotUsed(0)) {
                if (Counter.getSlotSound(0) == code) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks if the right slot currently holds the given code.
     */
    private static boolean isRightSlotEquipped(int code) {

        // Mirror of isLeftSlotEquipped: false for right-range codes, when musicOn is off, or
        // on error.
        if (isEffectCode(code))
            return false;
        try {
            if (!musicOn)
                return false;

            if (Counter.isSlotUsed(0)) {
                if (Counter.getSlotSound(0) == code) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /*
     * Draws each game frame's world and overlays, and keeps a camera that follows a queued target
     * through a level. Callers ask for camera moves with queueMove or setTargetPosition, which write
     * into cameraRequest. moveCamera then reads that request, eases or snaps cameraX and cameraY, clamps
     * them to the level, adds shake, publishes the visible rectangle and clears the request.
     * drawFrame reads the same static state to paint the clipped world, the HP bar, fade bars and
     * the blinking banner. parseLevelObjects and loadOpcodeFlags walk the same byte layout of level records:
     * parseLevelObjects builds the objects, and loadOpcodeFlags only marks which object types occur.
     */

		/**
		 * Draws the world, the HUD bar, fades and banners for the current frame.
		 */
		private static void drawFrame()
		{
				needsRepaint = true;
				// In overlay mode the world is drawn without highlights or markers.
				if (hasActiveSlots())
				{
						GameState.drawHighlights = false;
						GameState.drawMarkers = false;
				}
				if (blankScreen)
				{
						setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						graphics.setColor(0);
						graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
				}
				else
				{
						// The world clip is the full screen in overlay full view, a band 170
						// pixels high starting at y 60 in state 28, and otherwise everything below
						// the 24 pixel HUD bar.
						if (hasActiveSlots() && forceRepaint)
						{
								setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						}
						else if (state == 28)
						{
								setClip(0, 60, ScreenLayout.screenWidth, 170);
						}
						else
						{
								setClip(0, 24, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 24);
						}
						GameState.sortPendingLists();
						setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						// A full-screen world draw paints over the HUD bar, so the bar is marked
						// to be redrawn.
						if (forceRepaint)
						{
								redrawFlag = true;
						}
						// The HUD is skipped while fade bars are wanted, unless hudRefresh forces
						// it.
						if (fadeTarget <= 0 || GameState.hudRefresh)
						{
								Object[] player;
								int filled;
								// Each bar segment stands for 80 HP, and any positive HP shows at
								// least one segment: 50 HP gives 0, bumped to 1, and 400 HP gives
								// 5.
								if ((filled = GameState.getTileValue(player = currentSave) / 80) < 0)
								{
										filled = 0;
								}
								if (GameState.getTileValue(player) > 0 && filled == 0)
								{
										filled = 1;
								}
								// Redraws only when forced or when HP or slot 10 or 36 of
								// currentSave[6] differ from the values cached at the last redraw.
								if (redrawFlag || GameState.hudDirtyTicks > 0 || lastCount != GameState.getTileValue(player)
										|| ((int[]) currentSave[6])[10] != lastTopValue || ((int[]) currentSave[6])[36] != lastBottomValue
										|| GameState.hudRefresh)
								{
										lastCount = GameState.getTileValue(player);
										// A new top number is drawn on a cleared band.
										gameOver |= ((int[]) currentSave[6])[10] != lastTopValue;
										// gameOver is cleared further down, so the black band, the
										// icon and the top number are drawn only on the first
										// redraw after it is set.
										if (gameOver)
										{
												graphics.setColor(0);
												fillRect(0, 0, ScreenLayout.screenWidth, 24);
												graphics.setColor(585976);
												graphics.drawLine(0, 23, ScreenLayout.screenWidth, 23);
										}
										// Segments are 7 pixels wide from x 10, so a max HP of 800
										// gives 10 segments and puts the end cap at x 80.
										int total = GameState.getTileValueNext(player) / 80;
										if (gameOver)
										{
												sprites[26].drawFrame(graphics, 1, ScreenLayout.hudRightX, 10, 0);
										}
										graphics.setColor(0);
										graphics.setClip(10, 6, ScreenLayout.innerRight, 12);
										graphics.fillRect(10, 6, ScreenLayout.innerRight, 12);
										graphics.setColor(585976);
										sprites[31].drawFrame(graphics, 1, 10, 6, 0);
										sprites[31].drawFrame(graphics, 1, 10 + total * 7, 6, 1);
										sprites[31].drawFrame(graphics, 2, 10, 6, 0);
										// Clipping to filled * 7 pixels makes the fill frame show
										// only the filled part, for example 21 pixels for 3
										// segments.
										graphics.setClip(10, 6, filled * 7, 12);
										if (filled * 7 > 1 && !GameState.hudRefresh)
										{
												sprites[31].drawFrame(graphics, 3, 10, 6, 0);
										}
										graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
										displayedCount = filled;
										if (gameOver)
										{
												sprites[69].drawNumber(graphics, ((int[]) currentSave[6])[10], 0, ScreenLayout.hudRightX - 5, 12, Graphics.VCENTER | Graphics.RIGHT);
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
										graphics.setColor(0);
										graphics.fillRect(ScreenLayout.innerRight - sprites[66].getFrameWidth(frame) - 3,
												12 - (sprites[66].getFrameHeight(frame) >> 1) - 3, sprites[66].getFrameWidth(frame),
												sprites[66].getFrameHeight(frame));
										sprites[66].drawFrame(graphics, frame, ScreenLayout.innerRight - sprites[66].getFrameWidth(frame),
												12 - (sprites[66].getFrameHeight(frame) >> 1), 0);
										sprites[66].setPalette(palette);
										gameOver = false;
										// The number is shown only when slot 35 is nonzero, but
										// lastBottomValue is always updated so the change test
										// above stays correct.
										if (((int[]) currentSave[6])[35] != 0)
										{
												graphics.setColor(0);
												graphics.fillRect(ScreenLayout.innerRight + 3 - 3, 5, 23, 15);
												sprites[69].drawNumber(graphics, ((int[]) currentSave[6])[36], 0, ScreenLayout.innerRight + 3, 8, 0);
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
												GameState.drawHealthBar(pending);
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
										ScreenLayout.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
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
						if (hasActiveSlots())
						{
								drawScrolledImage(Counter.getLayerImage(0), 0, 30, ScreenLayout.screenWidth, headerHeight);
						}
				}
				else
				{
						assetsReady = false;
						scrollOffset = 0;
						scrollRow = 0;
						drawRow = 0;
						textLine = 0;
						blankScreen = false;
						tickerTextShown = -86065491;
				}
				// The animation stops once dialogLine reaches dialogLineCount and forces a HUD redraw.
				// In states 14 to 16, each frame also takes one from frameCounter and from
				// revealPos[0] while that counter is positive.
				if (dialogueAnimating)
				{
						if (dialogLine == dialogLineCount)
						{
								dialogueAnimating = false;
								redrawFlag = true;
						}
						else
						{
								if ((state == 14 || state == 15 || state == 16) && revealPos[0] > 0)
								{
										frameCounter--;
										revealPos[0]--;
								}
								drawDialogueLine();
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
						setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						// Bars grow from the top and bottom edges, with a 1 pixel line on their
						// inner edges until they pass half the screen height.
						if (fadeCurrent > 0)
						{
								graphics.setColor(0);
								fillRect(0, 0, ScreenLayout.canvasWidth, fadeCurrent);
								fillRect(0, ScreenLayout.canvasHeight - fadeCurrent, ScreenLayout.canvasWidth, fadeCurrent);
								if (fadeCurrent <= ScreenLayout.screenHeight >> 1)
								{
										graphics.setColor(9221549);
										fillRect(0, fadeCurrent, ScreenLayout.canvasWidth, 1);
										fillRect(0, ScreenLayout.canvasHeight - fadeCurrent, ScreenLayout.canvasWidth, 1);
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
								sprites[69].drawString(graphics, getChunkString(89), ScreenLayout.halfWidth, 60, Graphics.HCENTER | Graphics.TOP);
						}
						if ((bannerX += 7) >= ScreenLayout.screenWidth)
						{
								bannerX = -86065491;
						}
						bannerLife -= frameStep;
				}
		}

		/**
		 * Clears a 16 pixel band at row scrollOffset and draws messageText at row scrollRow * 14;
		 * textLine, passed to drawWrapped, and drawRow both advance by one per call.
		 */
		private static void drawMessageLine(int line)
		{
				if (backBufferGraphics != null)
				{
						backBufferGraphics.setColor(0);
						backBufferGraphics.fillRect(0, scrollOffset, ScreenLayout.screenWidth, 16);
						sprites[69].setPalette(0);
						sprites[69].drawWrapped(backBufferGraphics, messageText, charWidths, ScreenLayout.screenWidth / 2,
								scrollRow * 14, textLine, 1, Graphics.HCENTER | Graphics.TOP);
						textLine++;
						drawRow++;
				}
		}

		/**
		 * Draws the image twice, one copy below the other, scrolled up by {@link #scrollOffset}.
		 */
		private static void drawScrolledImage(Image image, int x, int y, int width, int height)
		{
				// Two copies, height pixels apart and shifted up by scrollOffset, make the scroll wrap
				// without a gap.
				if (backBufferGraphics != null)
				{
						graphics.setClip(0, 44, width, height - 14);
						graphics.drawImage(image, 0, 30 - scrollOffset, Graphics.TOP | Graphics.LEFT);
						graphics.drawImage(image, 0, 30 + (height - scrollOffset), Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
				}
		}

		// Message dialogs animate sprite 13 behind the text once that sprite is loaded.
		private static boolean isBackgroundAnimated()
		{
				return sprites[13] != null;
		}

		// No low-detail mode is chosen anywhere, so extras such as shadows are always drawn.
		static boolean isLowQuality()
		{
				return false;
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
				if (priority >= cameraRequest[priorityIndex])
				{
						cameraRequest[0] = x;

						cameraRequest[targetYIndex] = y;

						cameraRequest[speedIndex] = speed;

						cameraRequest[priorityIndex] = priority;

						cameraRequest[pauseIndex] = forcePause;
				}
		}

		/**
		 * Resets the pending camera target to the current camera position.
		 */
		public static void resetMoveSlots()
		{
				// With the target equal to the camera and priority 0, a frame without requests
				// leaves the camera still.
				cameraRequest[0]         = cameraX;
				cameraRequest[targetYIndex]  = cameraY;
				cameraRequest[speedIndex]   = 0;
				cameraRequest[priorityIndex]  = 0;
				cameraRequest[pauseIndex] = 0;
		}

		public static void updateCamera()
		{
				moveCamera();
		}

		/**
		 * Gravity direction set by GameState: inverted while GameState.gravity is negative.
		 */
		static boolean inverted;

		static void setInverted()
		{
				inverted = true;
		}

		static void setUpright()
		{
				inverted = false;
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
				int maxStepY = 20;
				cameraTargetX  = cameraRequest[0];
				cameraTargetY = cameraRequest[targetYIndex];
				cameraSpeed   = cameraRequest[speedIndex];
				// Modes 0, 1, 2, 5 and 6 ease toward the target, and modes 3 and 4 jump to it.
				// Mode 1 then snaps X, mode 2 snaps Y, mode 5 scrolls X by autoScrollStep inside
				// hitTarget's range, and mode 6 scrolls Y with a floor. Any other mode moves
				// nothing but still clamps.
				switch (cameraRequest[priorityIndex])
				{
						case 0:



						case 1:



						case 2:



						case 5:



						case 6:
								if (shakeTimer > 0)
								{
										maxStepY = 7;
										--shakeTimer;
								}
								// Example: a gap of 50 with speed 20 is halved to 25 and then
								// capped to 20.
								cameraStepX      = clampStep(cameraTargetX - cameraX, cameraSpeed);
								cameraStepY = clampStep(cameraTargetY - cameraY, maxStepY);
								if (cameraRequest[priorityIndex] == 5)
								{
										cameraX += autoScrollStep;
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
										cameraX += cameraStepX;
								}
								if (cameraRequest[priorityIndex] == 6)
								{
										cameraY += autoScrollStep;
										if (cameraY < ((int[])hitTarget[7])[2])
										{
												cameraY = ((int[])hitTarget[7])[2];
										}
								}
								else
								{
										cameraY += cameraStepY;
								}
								if (cameraRequest[priorityIndex] == 1)cameraX = cameraTargetX;
								else if (cameraRequest[priorityIndex] == 2)cameraY = cameraTargetY;
								break;



						case 3:



						case 4:
								cameraX = cameraTargetX;
								cameraY = cameraTargetY;
								break;
				}
				// Clamping happens before shake, so shake can move the camera past the level
				// edges.
				int stageWidth = Counter.getLevelWidth(0);
				int stageHeight = Counter.getLevelHeight(0);
				if (cameraX < 0)
				{
						cameraX      = 0;
						cameraStepX = 0;
				}
				else if (cameraX > stageWidth - ScreenLayout.canvasWidth)
				{
						cameraX = stageWidth - ScreenLayout.canvasWidth;
						cameraStepX = 0;
				}
				if (cameraY < 0)
				{
						cameraY      = 0;
						cameraStepY = 0;
				}
				else if (cameraY > stageHeight - ScreenLayout.canvasHeight)
				{
						cameraY      = stageHeight - ScreenLayout.canvasHeight;
						cameraStepY = 0;
				}
				// With shakeAlternates set, the shake alternates plus and minus the amplitude by frame parity and never
				// counts down here. Otherwise it decays: with amplitude 8 over 4 frames the
				// offsets are +8, -6, +4, -2.
				if (shakeFrames > 0)
				{
						if (shakeAlternates)
						{
								cameraY += frameCounter % 2 == 1 ? shakeAmplitude : -shakeAmplitude;
						}
						else
						{
								int shakeDelta = shakeTotal == 0 ? shakeAmplitude : shakeAmplitude *
										shakeFrames / shakeTotal;
								cameraY += (shakeFrames & 1) != 0 ? -shakeDelta : shakeDelta;
								--shakeFrames;
						}
				}
				// Publishes the visible rectangle; only layer 0 receives the viewport.
				viewRect[0] = cameraX;
				viewRect[1] = cameraY;
				viewRect[2] = cameraX + ScreenLayout.canvasWidth;
				viewRect[3] = cameraY + ScreenLayout.canvasHeight;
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
				// The step is halved unless levelTypes[levelIndex] is 2, then capped to plus or
				// minus maxStep; Java division truncates, so -9 becomes -4.
				if (levelTypes[levelIndex] != 2)
						delta /= 2;
				if (delta > maxStep)
						delta = maxStep;
				else if (delta < -maxStep)
						delta = -maxStep;
				return delta;
		}

		static void startShake(int duration, int amplitude, boolean shakeAlternates)
		{
				Board.shakeAlternates   = shakeAlternates;
				// The sign of duration is dropped, and shakeTotal keeps the starting count for the
				// decay in moveCamera.
				shakeFrames = Math.abs(duration);
				shakeAmplitude = amplitude;
				shakeTotal = shakeFrames;
		}

		/**
		 * Marks in levelFlags the object types that appear in initData, plus the ones always needed.
		 */
		private static void loadOpcodeFlags()
		{
				// Each record is a type byte. Types other than 18 and 20 are followed by three
				// shorts, a count byte and count shorts; types 18 and 20 by one short, a count
				// byte and count shorts. parseLevelObjects reads the same layout.
				for (int k = 0; k < 67; ++k)
				{
						levelFlags[k] = 0;
				}
				int idx = 0;
				while (idx < initData.length)
				{
						int type = initData[idx] & 255;
						++idx;
						if (type != 18 && type != 20)
						{
								idx += 2;
								idx += 2;
								idx += 2;
								int count = initData[idx] & 255;
								++idx;
								for (int k5 = 3; k5 < count + 3; ++k5)idx += 2;
								// A type is not marked when it falls outside slotMap, maps to -1
								// or is skipped.
								if (type >= Config.slotMap.length || Config.slotMap[type] == -1 || isSkippedOpcode(type))
								{
										continue;
								}
								levelFlags[Config.slotMap[type]] = 1;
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
				// 29, 47 depends on levelIndex being 0, and 52 is always cleared.
				levelFlags[6] = 1;
				levelFlags[9] = 1;
				levelFlags[10] = 1;
				levelFlags[11] = 1;
				levelFlags[13] = 1;
				levelFlags[31] = 1;
				levelFlags[26] = 1;
				levelFlags[47] = levelIndex == 0 ? 1 : 0;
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
		private static void parseLevelObjects(byte[] buf)
		{
				// off starts at 191 bytes, and recordCount counts type 18 or 20 records for recordBuffer.
				int idx = 0;
				int off       = 191;
				int recordCount       = 0;
				int cacheIdx = 0;
				while (idx < buf.length)
				{
						int type = buf[idx] & 255;
						++idx;
						int id = readShort(buf, idx) & 65535;
						idx += 2;
						if (type != 18 && type != 20)
						{
								short x       = readShort(buf, idx);
								idx             += 2;
								short y = readShort(buf, idx);
								idx += 2;
								int count = buf[idx] & 255;
								++idx;
								int buflen;
								// The parameter array always has at least 6 slots: with count = 1 it
								// has length 6 and slots 4 and 5 stay 0.
								if ((buflen = count + 3) < 6)
								{
										buflen = 6;
								}
								int[] params;
								(params = new int[buflen])[0] = id;
								params[1]                     = x;
								params[2]                     = y;
								for (int j1 = 3; j1 < count + 3; ++j1)
								{
										params[j1] = readShort(buf, idx);
										idx += 2;
								}
								// Skipped records are still fully read, so idx stays aligned, but
								// they create no object and add no bytes.
								if (isSkippedOpcode(type))
								{
										continue;
								}
								Object[] obj = GameState.allocateWithPath(type, params);
								int start      = off;
								short flags       = Config.opcodeFlags[type];
								int size       = 0;
								// Each flag bit adds bytes for the object. For example, bits 2, 16
								// and 128 add 4 + 8 + 1 = 13, and bit 8 adds 4 per table entry.
								if ((flags & 2) != 0)
								{
										size += 4;
								}
								if ((flags & 16) != 0)
								{
										size += 8;
								}
								if ((flags & 32) != 0)
								{
										size += 12;
								}
								if ((flags & 4) != 0)
								{
										size += 8;
								}
								if ((flags & 8) != 0 && Sprites.intSlotOffset(type, 16) > 0)
								{
										size += Sprites.intSlotOffset(type, 16) << 2;
								}
								if ((flags & 64) != 0)
								{
										size += 8;
								}
								if ((flags & 128) != 0)
								{
										++size;
								}
								off = start + size;
								// Entity ids are cached only for type 17 objects whose slot 10 of
								// obj[7] is 0 and that lack flag 256, and only when
								// levelTypes[levelIndex] is not 2; the list is ended with -1.
								if (levelTypes[levelIndex] == 2 || type != 17)
								{
										continue;
								}
								if (((int[])obj[7])[10] != 0)
								{
										continue;
								}
								if (GameState.hasFlag(obj, 256))
								{
										continue;
								}
								GameState.cachedEntityIds[cacheIdx] = ((int[])obj[0])[6];
								++cacheIdx;
						}
						else
						{
								int count = buf[idx] & 255;
								++idx;
								// After storing the record id at index 0, the id variable is
								// reused as the loop index.
								int[] params = new int[count + 1];
								for (params[0] = id, id = 1; id < count + 1; ++id)
								{
										params[id] = readShort(buf, idx);
										idx += 2;
								}
								GameState.createOfType(type, params);
								++recordCount;
						}
				}
				if (levelTypes[levelIndex] != 2)
				{
						GameState.cachedEntityIds[cacheIdx] = -1;
				}
				Object[] next;
				// The next link is read before the handler runs; objects with flag 4096 get no
				// event.
				for (Object[] n = GameState.frames[1]; n != null; n = next)
				{
						next = (Object[])n[2];
						if (GameState.testFlag(n, 4096))
						{
								continue;
						}
						Sprites.handleEvent(n, -1, 0, 0);
				}
				if (levelTypes[levelIndex] != 2)
				{
						GameState.findFirstHit();
						GameState.rebuildVisibleList();
				}
				// Both buffers keep their size from the first parse.
				if (actorData == null)
				{
						actorData = new byte[off];
				}
				if (recordBuffer == null)recordBuffer = new byte[recordCount * 6];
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
				if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight)
				{
						return 20;
				}
				int i = Counter.getCellValue(0, tileX, tileY) & 255;
				if (i == 255)return 20;
				// The cell value indexes tileTerrain and the switch maps that entry to a cost, so
				// an entry of 18 returns 23; unmapped entries return 0.
				switch (tileTerrain[i])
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

		/**
		 * The map cell at a tile position, read like getTileMoveCost; cells outside the map read 0.
		 */
		static int tileAt(int tileX, int tileY)
		{
				if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight)return 0;
				return Counter.getCellValue(0, tileX, tileY) & 255;
		}

		/**
		 * Tiles are 15 pixels square.
		 */
		static int toTile(int pixel)
		{
				return pixel / 15;
		}

    /*
     * Runs the game's screens on a Canvas: the main menu, level selection and in-game play, plus
     * restoring a saved game from records. Each screen handler takes a phase code. Phase 0 sets the
     * screen up, 1 reads keys and advances state each frame, 2 paints, 3 stores the menu cursor, and 4
     * asks for a repaint. Handlers never switch screens directly: they put a request in pendingAction
     * and nextState and call updateTransition, or they call setScreenMode. All state is held in static
     * fields shared by every handler, including the records named NOVA_COMMON, NOVA_RECORD,
     * NOVA_MESSAGE and NOVA_ACTOR.
     */

    /**
     * Main menu handler. It shows or hides entries according to ExtraMenu and the bonus state,
     * handles the quit and delete-save prompts, and maps the selected entry to a screen
     * transition.
     */
    private void updateMainMenu(int switchParam) {
        if (switchParam == 0) {
            setMenuItems(0, dirTable, 5);
            setSoftKeys(0, 54, false);
            bannerDirection = 1;
            bannerOffset = 0;
            needsRepaint = true;
            // Dropping the restored record buffers on entering the menu means a later continue has
            // to read them again from storage.
            recordBuffer = null;
            actorData = null;
            if (previousState == 4 || previousState == 9) {
                playSound(0, 0, false);
            }
            // The replacement values passed here and below keep the entry id in their low bits,
            // the same layout the selection code masks for.
            if (ExtraMenu.isFirstEntryEnabled()) {
                replaceMenuItem(45, 1610612781);
            } else {
                hideMenuItem(45, true);
            }
            if (!ExtraMenu.isSecondEntryEnabled()) {
                hideMenuItem(46, true);
            } else {
                replaceMenuItem(46, 536870958);
            }
            if (gameStarted) {
                replaceMenuItem(88, 64);
            }
            // Happens only once: the saved cursor moves to the row of entry 45 in controlMenu. If
            // no row holds 45, cursorPositions[0] keeps its value.
            if (buildPreview) {
                cursor = 0;
                while (cursor < controlMenu.length) {
                    if (controlMenu[cursor] == 45) {
                        cursorPositions[0] = cursor;
                        break;
                    }
                    cursor++;
                }
                buildPreview = false;
            }
        }
        if (switchParam == 3) {
            cursorPositions[0] = cursor;
        }
        // Prompt results are handled first and skip key reading for that frame. Otherwise the
        // cursor moves and a confirm key (18, 5 or 11) or back key (19) is acted on.
        if (switchParam == 1) {
            if (actionPending) {
                actionPending = false;
                bannerOffset = 0;
                bannerDirection = 1;
                // Prompt 21 answered yes sets loopState to -1 and returns before updateTransition,
                // with no repaint.
                if (dialogMessageId == 21 && dialogParam == 1) {
                    loopState = -1;
                    needsRepaint = false;
                    return;
                }
                // Prompt 58 answered yes comes from entry 88 while gameStarted is set. It deletes the
                // save and resets the common record. It then starts level 0 through screen 17 when
                // debugMode is set, or else goes straight to screen 7.
                if (dialogMessageId == 58 && dialogParam == 1) {
                    deleteSavedGame();
                    resetSettings();
                    if (debugMode) {
                        pendingAction = 1;
                        nextState = 17;
                        scriptOps = scratchInts;
                        levelIndex = 0;
                        debugMode = true;
                        cursorPositions[1] = 0;
                        return;
                    }
                    setScreenMode(7);
                    levelIndex = 0;
                    cursorPositions[1] = 0;
                    return;
                }
            } else {
                moveCursor();
                int key;
                if ((key = findJustReleased()) == 18 || key == 5 || key == 11) {
                    hasPlayed = true;
                    // Row 3 always leads to screen 9 through pending action 4, whatever entry sits
                    // there. This is the same transition entry 45 gives.
                    if (cursor == 3) {
                        pendingAction = 4;
                        nextState = 9;
                        flushAll();
                        return;
                    }
                    // the top bits of a menu entry carry flags, the rest is the entry id
                    if ((menuItems[cursor] & 0xfffffff) == 88) {
                        // When a game has already been started (gameStarted), entry 88 asks prompt 58
                        // before it starts fresh. The yes answer is handled above.
                        if (gameStarted) {
                            debugMode = true;
                            pendingAction = 2;
                            showPrompt(58, 0, false);
                        } else {
                            pendingAction = 1;
                            nextState = 17;
                            scriptOps = scratchInts;
                            levelIndex = 0;
                            debugMode = true;
                            cursorPositions[1] = 0;
                        }
                    } else if ((menuItems[cursor] & 0xfffffff) == 64) {
                        pendingAction = 1;
                        nextState = 17;
                        scriptOps = scratchInts;
                        byte[] record;
                        byte level;
                        if ((record = readRecord("NOVA_COMMON")) != null && record.length >= 13 && record[0] == 1) {
                            GameState.difficultyIndex = record[12];
                            level = record[6];
                        } else {
                            resetSettings();
                            level = 0;
                        }
                        levelIndex = level;
                        restoreRequested = true;
                        cursorPositions[1] = 0;
                    } else if ((menuItems[cursor] & 0xfffffff) == 44) {
                        debugMode = false;
                        pendingAction = 4;
                        nextState = 7;
                        levelIndex = 0;
                        cursorPositions[1] = 0;
                    } else if ((menuItems[cursor] & 0xfffffff) == 45) {
                        pendingAction = 4;
                        nextState = 9;
                        flushAll();
                    } else if ((menuItems[cursor] & 0xfffffff) == 46) {
                        // Entry 46 opens ExtraMenu and paints it at once, without a pending
                        // transition.
                        flushAll();
                        ExtraMenu.open();
                        ExtraMenu.paint(graphics);
                    } else if ((menuItems[cursor] & 0xfffffff) == 49) {
                        pendingAction = 4;
                        nextState = 11;
                        cursorPositions[6] = 0;
                    } else if ((menuItems[cursor] & 0xfffffff) == 50) {
                        pendingAction = 4;
                        nextState = 31;
                        cursorPositions[3] = 0;
                    } else if ((menuItems[cursor] & 0xfffffff) == 123) {
                        pendingAction = 4;
                        nextState = 32;
                        cursorPositions[13] = 0;
                    } else if ((menuItems[cursor] & 0xfffffff) == 36) {
                        pendingAction = 4;
                        nextState = 7;
                        levelIndex = -1;
                    }
                    // Every confirm key press fires this event after dispatch, including presses
                    // on rows that match no entry.
                    playSound(0, 17, false);
                }
                if (key == 19) {
                    playSound(0, 17, false);
                    pendingAction = 2;
                    showPrompt(21, 0, false);
                }
            }
            // Runs every update frame, prompt or not, so a queued pendingAction and nextState take
            // effect here.
            updateTransition(true);
        }
        // Paints only when a repaint was asked for. When confirmed is set, the menu is not drawn
        // under the dialog.
        if (switchParam == 2 && (needsRepaint || forceRepaint)) {
            if (forceRepaint) {
                playSound(0, 0, false);
            }
            drawDialogBox(graphics, -1);
            if (!confirmed) {
                drawMenu(20);
                setClip(0, 0, displayWidth, displayHeight);
            }
        }
        if (switchParam == 4) {
            needsRepaint = true;
        }
    }

    /**
     * Level select handler. Only levels up to the profile's unlocked limit are shown, and at most
     * seven. A confirmed choice becomes the level index and play starts through screen 4.
     */
    private void updateLevelSelect(int switchParam) {
        if (switchParam == 0) {
            int startLevel = unlockedLevels[GameState.difficultyIndex];
            setMenuItems(2, helpMenu, 4);
            for (int slot = 0; slot < helpMenu.length; slot++) {
                // With startLevel 2, slots 0, 1 and 2 stay visible and later ones are hidden.
                // Slots above 6 are always hidden, whatever the limit.
                if (slot > startLevel || slot > 6) {
                    hideMenuItem(helpMenu[slot], true);
                }
            }
            if (startLevel == 0) {
                showArrows = false;
            }
            setSoftKeys(0, 2, false);
            bannerDirection = 1;
            bannerOffset = 0;
            needsRepaint = true;
            cursor = 0;
        }
        if (switchParam == 3) {
            cursorPositions[2] = cursor;
        }
        if (switchParam == 1) {
            if (actionPending) {
                actionPending = false;
                bannerOffset = 0;
                bannerDirection = 1;
                // Prompt 112 answered yes starts the highlighted level. levelIndex takes the
                // cursor row, and nextState 17 is set before setScreenMode(4).
                if (dialogMessageId == 112 && dialogParam == 1) {
                    nextState = 17;
                    scriptOps = scratchInts;
                    levelIndex = cursor;
                    cursorPositions[1] = 0;
                    confirmed = false;
                    setScreenMode(4);
                    return;
                }
            } else {
                moveCursor();
                int key;
                // A confirm key opens prompt 112 instead of starting at once. Key 19 returns to
                // screen 7.
                if ((key = findJustReleased()) != 18 && key != 5 && key != 11) {
                    if (key == 19) {
                        playSound(0, 16, false);
                        pendingAction = 4;
                        nextState = 7;
                    }
                } else {
                    pendingAction = 2;
                    showPrompt(112, 0, true);
                    playSound(0, 17, false);
                }
            }
            updateTransition(true);
        }
        if (switchParam == 2 && (needsRepaint || forceRepaint)) {
            drawDialogBox(graphics, -1);
            if (!confirmed) {
                drawMenu(15);
                setClip(0, 0, displayWidth, displayHeight);
            }
        }
        if (switchParam == 4) {
            needsRepaint = true;
        }
    }

    /**
     * Rebuilds the scene from GameState.scratchBuffer, actorData and recordBuffer when the saved
     * header is non-zero. Otherwise it sets up the level from scratch. The loop works as a jump:
     * with normalLogic false, or a zero header, it clears once more and breaks out to the
     * fresh-level code.
     */
    private static void restoreSavedGame(boolean normalLogic) {
        while (true) {
            flushAll();
            refreshSlotTable();
            if (!normalLogic) {
                GameState.flushAllLists();
                break;
            }
            Sprites.resetFlags();
            actionCount++;
            shakeFrames = 0;
            shakeAlternates = false;
            short recordLen;
            // A non-zero short at offset 0 marks a saved game. Offsets 2, 4 and 6 restore player
            // slots 7 to 9, and offset 10 is the player's facing flag 1.
            if ((recordLen = readShort(GameState.scratchBuffer, 0)) != 0) {
                ((int[]) currentSave[0])[7] = readShort(GameState.scratchBuffer, 2);
                ((int[]) currentSave[0])[8] = readShort(GameState.scratchBuffer, 4);
                ((int[]) currentSave[0])[9] = readShort(GameState.scratchBuffer, 6);
                // Levels of type 2 restore stage fields from offsets 27 to 43. Any other type
                // resets stage and trigger state instead.
                if (levelTypes[levelIndex] == 2) {
                    GameState.loopScroll = readShort(GameState.scratchBuffer, 27) == 1;
                    GameState.centreOffset = readShort(GameState.scratchBuffer, 29);
                    GameState.autoCentre = readShort(GameState.scratchBuffer, 31) == 1;
                    GameState.isMuted = readShort(GameState.scratchBuffer, 33) == 1;
                    GameState.scrollVertical = readShort(GameState.scratchBuffer, 35) == 1;
                    GameState.axisFlipDelay = -86065491;
                    GameState.axisFlipStart = -86065491L;
                    GameState.scrollPaused = readShort(GameState.scratchBuffer, 41) == 1;
                    GameState.autoScrollSpeed = readShort(GameState.scratchBuffer, 43);
                }
                if (levelTypes[levelIndex] != 2) {
                    GameState.resetStage();
                    GameState.resetTriggers();
                }
                GameState.setFlipped(currentSave, readShort(GameState.scratchBuffer, 10) == 1);
                Object[] node = GameState.frames[1];
                // actor state is stored after a fixed-size header in the actor record
                actorOffset = 191;
                while (node != null) {
                    // For a node with flag 2097152, node moves to its successor and state 1 is set
                    // on that successor's slot 3. The walk then goes on from the successor and
                    // reads no actor bytes.
                    if (GameState.testFlag(node, 2097152)) {
                        Object[] item = (Object[]) (node = (Object[]) node[2])[3];
                        GameState.changeState(item, 1);
                        continue;
                    }
                    // Restores actors with a positive slot 6 other than the player. cachedObject
                    // passes this test but is excluded by the next check, as is any actor with
                    // flag 8192.
                    if (((int[]) node[0])[6] > 0 && node != currentSave || node == cachedObject) {
                        if (!GameState.testFlag(node, 8192) && node != cachedObject) {
                            short flags;
                            // Bits of saveFlags for the actor type decide which blocks were saved.
                            // Flags 0x06, for example, read 4 bytes of position and 8 bytes of
                            // bounds, which moves actorOffset by 12.
                            if (((flags = Config.saveFlags[((int[]) node[0])[5]]) & 2) != 0) {
                                GameState.setX(node, readShort(actorData, actorOffset));
                                actorOffset += 2;
                                GameState.setY(node, readShort(actorData, actorOffset));
                                actorOffset += 2;
                            } else {
                                GameState.setX(node, ((int[]) node[7])[1]);
                                GameState.setY(node, ((int[]) node[7])[2]);
                            }
                            // Bit 0x10 reads both ints of slots 16 and 17. Without it, the
                            // defaults in node[7] are used, and the 0x8300 bits already set in
                            // slot 16 are kept.
                            if ((flags & 0x10) != 0) {
                                ((int[]) node[0])[16] = readInt(actorData, actorOffset);
                                actorOffset += 4;
                                ((int[]) node[0])[17] = readInt(actorData, actorOffset);
                                actorOffset += 4;
                            } else {
                                int mask = ((int[]) node[0])[16] & 0x8300;
                                ((int[]) node[0])[16] = ((int[]) node[7])[4];
                                ((int[]) node[0])[16] |= mask;
                                ((int[]) node[0])[17] = ((int[]) node[7])[5];
                            }
                            // Each speed and acceleration value is stored as a short and shifted
                            // left by 8 to regain the in-memory scale. A stored 3 becomes 768.
                            if ((flags & 4) != 0) {
                                ((int[]) node[0])[12] = readShort(actorData, actorOffset) << 8;
                                actorOffset += 2;
                                ((int[]) node[0])[13] = readShort(actorData, actorOffset) << 8;
                                actorOffset += 2;
                                ((int[]) node[0])[10] = readShort(actorData, actorOffset) << 8;
                                actorOffset += 2;
                                ((int[]) node[0])[11] = readShort(actorData, actorOffset) << 8;
                                actorOffset += 2;
                            } else {
                                GameState.clearVelocity(node);
                            }
                            // Reads one int for each element of node[6]. If node[6] is null, the
                            // bits are set but no bytes are read.
                            if ((flags & 8) != 0 && (int[]) node[6] != null) {
                                for (int idx = 0; idx < ((int[]) node[6]).length; idx++) {
                                    ((int[]) node[6])[idx] = readInt(actorData, actorOffset);
                                    actorOffset += 4;
                                }
                            }
                            // Animation block: an animation id, a frame and a packed int. The
                            // marker -86065491 chooses plain setAnimation with flag 4194304, and
                            // any other value chooses a linked animation split into high and low
                            // halves.
                            if ((flags & 0x40) != 0) {
                                short animId = readShort(actorData, actorOffset);
                                actorOffset += 2;
                                short frame = readShort(actorData, actorOffset);
                                actorOffset += 2;
                                int packed = readInt(actorData, actorOffset);
                                actorOffset += 4;
                                int high = packed & 0xFFFF0000;
                                int low = packed & 0xFFFF;
                                if (packed != -86065491) {
                                    ((int[]) node[0])[4] = packed;
                                    GameState.disableFlag(node, 4194304);
                                    GameState.setState(node, animId, high, low);
                                    ((Counter) node[10]).setFrame(frame);
                                } else {
                                    ((int[]) node[0])[4] = packed;
                                    GameState.enableFlag(node, 4194304);
                                    GameState.resetState(node, animId);
                                    ((Counter) node[10]).setFrame(frame);
                                }
                            } else {
                                if ((Counter) node[10] != null) {
                                    GameState.resetState(node, ((int[]) node[7])[3]);
                                }
                                ((int[]) node[0])[4] = -86065491;
                            }
                            ((int[]) node[0])[18] = 0;
                            ((int[]) node[0])[19] = 0;
                            ((int[]) node[0])[21] = 0;
                            ((int[]) node[0])[22] = 0;
                            // The motion block is always read when its bit is set, so that
                            // actorOffset stays aligned. It is applied only if the actor has no
                            // flag 4096.
                            if ((flags & 0x20) != 0) {
                                short posX = readShort(actorData, actorOffset);
                                actorOffset += 2;
                                short posY = readShort(actorData, actorOffset);
                                actorOffset += 2;
                                int packedVel = readInt(actorData, actorOffset);
                                actorOffset += 4;
                                int packedAcc = readInt(actorData, actorOffset);
                                actorOffset += 4;
                                if (!GameState.testFlag(node, 4096)) {
                                    GameState.changeModeAndState(node, posX, posY);
                                    ((int[]) node[0])[21] = packedVel;
                                    ((int[]) node[0])[22] = packedAcc;
                                }
                            }
                            byte flagByte;
                            // Read only under bit 0x80. A non-zero byte sets flag 4096, and then
                            // the restore event posted below is skipped.
                            if ((flags & 0x80) != 0 && (flagByte = actorData[actorOffset++]) != 0) {
                                GameState.enableFlag(node, 4096);
                            }
                            if (!GameState.testFlag(node, 4096)) {
                                Sprites.handleEvent(node, -2, 0, 0);
                            }
                        }
                    }
                    node = (Object[]) node[2];
                }
                Object[] list;
                if ((list = GameState.frames[2]) != null) {
                    // Each qualifying owner in frames[2] takes slot 16 from bytes 2 to 5 of the
                    // first 6-byte entry whose byte 0 matches its slot 6. When no entry matches,
                    // entry stays all zero and slot 16 becomes 0.
                    for (; list != null; list = (Object[]) list[2]) {
                        if (((int[]) list[0])[6] > 0 && list != currentSave || list == cachedObject) {
                            Object[] owner = list;
                            // message records are 6 bytes, keyed by the owner's id in the first byte
                            byte[] entry = new byte[6];
                            for (int idx = 0; idx < recordBuffer.length; idx += 6) {
                                if (recordBuffer[idx] == ((int[]) owner[0])[6]) {
                                    System.arraycopy(recordBuffer, idx, entry, 0, 6);
                                    break;
                                }
                            }
                            ((int[]) owner[0])[16] = readInt(entry, 2);
                        }
                    }
                }
                // The camera target is set to the player, then a move toward cachedObject is
                // queued, before the scene goes to screen 17.
                setTargetPosition(((int[]) currentSave[0])[7], ((int[]) currentSave[0])[8]);
                queueMove(((int[]) cachedObject[0])[7], ((int[]) cachedObject[0])[8], 20, 3, 0);
                updateCamera();
                Sprites.handleEvent(currentSave, -2, -1, -1);
                setScreenMode(17);
                return;
            }
            normalLogic = false;
        }
        // Setting up a fresh level spawns types 501 and 500 with the same arguments and keeps the
        // 500 actor as cachedObject. The init script runs after that, and the event gets the
        // level's frame count.
        GameState.resetState();
        GameState.loadLevel();
        GameState.startLevel();
        int[] allocArgs = {-10, 0, 0, -1, 768, 0};
        GameState.allocateWithPath(501, allocArgs);
        cachedObject = GameState.allocateWithPath(500, allocArgs);
        parseLevelObjects(initData);
        eventCounter = 0;
        setScreenMode(17);
        int eventCode = FrameTable.shortFrameCounts[levelIndex];
        playSound(0, eventCode, false);
        GameState.forceMove = false;
    }

    /**
     * In-game handler. Entry restores or records progress. Each update maps keys into GameState input
     * flags, steps and collides the actors, and advances the caption and ticker. Painting blacks
     * out the first frames.
     */
    private void updateGameScreen(int switchParam) {
        if (switchParam == 0) {
            scriptOps = null;
            // A new game resets the timers and counters. It sets gameStarted, which later lets the
            // main menu offer entry 64.
            if (previousState == 4) {
                elapsedTicks = 0L;
                eventCounter = 0;
                actionCount = 0;
                fadeTarget = 0;
                assetsReady = false;
                targetRange = 0;
                dialogueAnimating = false;
                if (previousState != 14) {
                    int eventCode = FrameTable.shortFrameCounts[levelIndex];
                    playSound(0, eventCode, false);
                }
                GameState.forceMove = false;
                gameStarted = true;
            }
            if (hasActiveSlots()) {
                if (musicMuted) {
                    setSoftKeys(-2, 5, false);
                } else {
                    setSoftKeys(-2, -1, false);
                }
                if (blankScreen) {
                    messageText = getStringAt(1, tickerTextShown);
                    charWidths = sprites[69].wrapText(messageText, ScreenLayout.scrollEdgeX, headerHeight);
                }
            } else {
                setSoftKeys(-2, -1, false);
            }
            // Runs once per continue request. Without a saved record with a non-zero header, play
            // starts with an empty 64-byte scratch buffer.
            if (restoreRequested) {
                if ((GameState.scratchBuffer = readRecord("NOVA_RECORD")) != null && readShort(GameState.scratchBuffer, 0) != 0) {
                    recordBuffer = readRecord("NOVA_MESSAGE");
                    actorData = readRecord("NOVA_ACTOR");
                    restoreSavedGame(true);
                } else {
                    GameState.scratchBuffer = new byte[64];
                }
                restoreRequested = false;
            } else if (previousState == 4) {
                GameState.scratchBuffer = new byte[64];
                saveRecord();
                byte[] record;
                // When the common record is missing or invalid, it is rewritten and read back, so
                // record is expected to be valid from here on.
                if ((record = readRecord("NOVA_COMMON")) == null || record.length < 13 || record[0] != 1) {
                    resetSettings();
                    record = readRecord("NOVA_COMMON");
                }
                // Byte 6 holds the level, capped at 6, so level 8 is stored as 6. Per-profile
                // bytes start at 7, and difficulty follows at byte 10, so profile indexes 0 to 2
                // don't overlap it.
                record[6] = (byte) levelIndex;
                if (record[6] > 6) {
                    record[6] = 6;
                }
                if (!gameStarted) {
                    record[7 + GameState.difficultyIndex] = 0;
                } else {
                    record[7 + GameState.difficultyIndex] = (byte) unlockedLevels[GameState.difficultyIndex];
                }
                if (record[7 + GameState.difficultyIndex] > 6) {
                    record[7 + GameState.difficultyIndex] = 6;
                }
                record[12] = (byte) GameState.difficultyIndex;
                record[10] = (byte) difficultyLevel;
                record[11] = gameStarted ? (byte) 1 : (byte) 0;
                writeRecord("NOVA_COMMON", record);
            }
        }
        if (switchParam == 1) {
            // The game clock stops only while a prompt is up with musicMuted set. Otherwise it
            // grows by frameStep each frame.
            if (!hasActiveSlots() || !musicMuted) {
                elapsedTicks += (long) frameStep;
            }
            if (blankScreen) {
                if (backBufferGraphics == null) {
                    backBufferGraphics = Counter.getLayerImage(0).getGraphics();
                }
                if (tickerTextShown != tickerTextId) {
                    messageText = getStringAt(1, tickerTextId);
                    charWidths = sprites[69].wrapText(messageText, ScreenLayout.scrollEdgeX, headerHeight);
                    tickerTextShown = tickerTextId;
                    scrollOffset = 0;
                    scrollRow = 0;
                    drawRow = 0;
                    textLine = 0;
                    backBufferGraphics.setColor(0);
                    backBufferGraphics.fillRect(0, 0, ScreenLayout.screenWidth, headerHeight);
                }
                // The ticker offset moves 2 pixels per frame. With a headerHeight of 42 it wraps
                // after 21 frames, and scrollRow runs from 0 to 2.
                if ((scrollOffset += 2) >= headerHeight) {
                    scrollOffset = 0;
                }
                // 14 pixels per text line
                scrollRow = scrollOffset / 14;
                if (drawRow == headerHeight / 14) {
                    drawRow = 0;
                }
                // A text line is drawn only on the frame where the scrolled line index matches
                // drawRow. drawRow goes back to 0 once it reaches the number of lines the
                // header holds.
                if (scrollRow == drawRow) {
                    drawMessageLine(69);
                }
            }
            frameCount++;
            if (hasActiveSlots()) {
                // While frozen on a type-2 level, a showing prompt holds the stage timer and
                // counter at zero.
                if (levelTypes[levelIndex] == 2 && playerFrozen) {
                    GameState.centredPos = 0;
                    GameState.centreOffset = 0;
                }
                updateScripts();
            }
            if (!playerFrozen) {
                if (GameState.resetPending) {
                    GameState.resetPending = false;
                    Sprites.resetFlags();
                } else {
                    // Key codes are reassigned every frame before input is sampled. Diagonals
                    // count as held either through their own key or through left or right held
                    // together with up or down.
                    GameState.keyUpLeft = 7;
                    GameState.keyDownLeft = 13;
                    GameState.keyDownRight = 15;
                    GameState.keyUpRight = 9;
                    GameState.keyUp = 1;
                    GameState.keyDown = 2;
                    GameState.keyUpPressed = isKeyPressed(GameState.keyUp) || isKeyPressed(8);
                    GameState.keyDownPressed = isKeyPressed(GameState.keyDown) || isKeyPressed(14) || isKeyPressed(13) || isKeyPressed(15);
                    GameState.keyUpHeld = isKeyHeld(GameState.keyUp) || isKeyHeld(8);
                    GameState.keyDownHeld = isKeyHeld(GameState.keyDown) || isKeyHeld(14);
                    GameState.keyActionHeld = isKeyHeld(GameState.keyAction);
                    GameState.keyActionPressed = isKeyPressed(GameState.keyAction);
                    GameState.keyUpLeftPressed = isKeyPressed(GameState.keyUpLeft);
                    GameState.keyUpRightPressed = isKeyPressed(GameState.keyUpRight);
                    GameState.keyUpLeftHeld = isKeyHeld(GameState.keyUpLeft) || isKeyHeld(3) && isKeyHeld(1);
                    GameState.keyUpRightHeld = isKeyHeld(GameState.keyUpRight) || isKeyHeld(4) && isKeyHeld(1);
                    GameState.keyLeftHeld = isKeyHeld(3) || isKeyHeld(10);
                    GameState.keyRightHeld = isKeyHeld(4) || isKeyHeld(12);
                    GameState.keyLeftPressed = isKeyPressed(3) || isKeyPressed(10);
                    GameState.keyRightPressed = isKeyPressed(4) || isKeyPressed(12);
                    GameState.keyFirePressed = isKeyPressed(5) || isKeyPressed(11);
                    GameState.keyFireHeld = isKeyHeld(5) || isKeyHeld(11);
                    GameState.keyDownLeftHeld = isKeyHeld(GameState.keyDownLeft) || isKeyHeld(3) && isKeyHeld(2);
                    GameState.keyDownRightHeld = isKeyHeld(GameState.keyDownRight) || isKeyHeld(4) && isKeyHeld(2);
                    GameState.keyDownLeftPressed = isKeyPressed(GameState.keyDownLeft);
                    GameState.keyDownRightPressed = isKeyPressed(GameState.keyDownRight);
                }
                GameState.collectVisible();
                int count = 0;
                // Both loops scan GameState.candidateObjects until the first null. objectSlots gets a
                // null after the last entry so readers can stop there.
                for (int i = 0; i < GameState.candidateObjects.length && GameState.candidateObjects[i] != null; i++) {
                    Object[] obj;
                    if (!GameState.testFlag(obj = GameState.candidateObjects[i], 32) && !GameState.testFlag(obj, 4096) && !GameState.testFlag(obj, 8192)
                            && (((int[]) obj[0])[5] < 201 && ((int[]) obj[0])[5] != 8)) {
                        GameState.objectSlots[count++] = obj;
                    }
                }
                GameState.objectSlots[count] = null;
                for (int j = 0; j < GameState.candidateObjects.length && GameState.candidateObjects[j] != null; j++) {
                    Object[] obj;
                    if (!GameState.testFlag(obj = GameState.candidateObjects[j], 32) && !GameState.testFlag(obj, 4096)) {
                        int moveFlag;
                        // This evaluates to 0 only for type 500 or 501 actors that have neither
                        // flag 256 nor flag 32768. Those actors are not stepped, and they are
                        // marked 1024 unless flagged 512.
                        if ((moveFlag = !GameState.testFlag(obj, 256) && !GameState.testFlag(obj, 32768) && (GameState.testFlag(obj, 32768) && hitTarget != null
                                || ((int[]) obj[0])[5] == 501 || ((int[]) obj[0])[5] == 500) ? 0 : 1) != 0) {
                            if (GameState.isFrozen(obj)) {
                                GameState.setFrozen(obj, false);
                                Sprites.handleEvent(obj, 11, -1, -1);
                            } else {
                                GameState.updateUnit(obj);
                            }
                        } else if (!GameState.testFlag(obj, 512)) {
                            GameState.enableFlag(obj, 1024);
                        }
                    } else {
                        GameState.enableFlag(obj, 1024);
                        if (GameState.testFlag(obj, 2097152)) {
                            continue;
                        }
                    }
                    // Flag 16384 gives a removed actor one frame of grace. The first pass clears
                    // it, and the next pass sets 4096 and state 1.
                    if (GameState.testFlag(obj, 8192)) {
                        if (GameState.testFlag(obj, 16384)) {
                            GameState.disableFlag(obj, 16384);
                        } else {
                            GameState.enableFlag(obj, 4096);
                            GameState.changeState(obj, 1);
                        }
                    }
                }
                GameState.resetPointerState();
                GameState.updateQueuedObjects();
            } else {
                // While frozen, units are only marked off screen, and no actor moves.
                Sprites.processAll(1);
            }
            if (chatOpen) {
                // Blocks inside the update, running prompt frames until the prompt closes or
                // chatOpen clears.
                while (hasActiveSlots() && chatOpen) {
                    updateScripts();
                }
                chatOpen = false;
            }
            // Every targetRange frames the caption shows three lines at a time. Each line's layout
            // value sits at index line times 3 plus 1. With 5 lines, the first tick sets
            // revealPos to steps[7] and the next moves pageStart to 3. On that last page the
            // threshold becomes steps[13], and once it is reached the next string begins.
            if (dialogueAnimating && targetRange != 0 && frameCounter != 0 && frameCounter % targetRange == 0) {
                short[] steps;
                short count;
                short threshold;
                if ((count = (steps = sprites[69].wrapText(dialogLines[dialogLine], ScreenLayout.scrollEdgeX, -1))[0]) > pageStart[0] + 3) {
                    threshold = steps[(pageStart[0] + 3 - 1) * 3 + 1];
                } else {
                    threshold = steps[(count - 1) * 3 + 1];
                }
                if (pageStart[0] < count - 3) {
                    if (revealPos[0] >= threshold) {
                        pageStart[0] = pageStart[0] + 3;
                        revealPos[0] = 0;
                    } else {
                        revealPos[0] = threshold;
                    }
                } else if (revealPos[0] >= threshold) {
                    dialogLine++;
                    pageStart[0] = 0;
                    revealPos[0] = 0;
                } else {
                    revealPos[0] = threshold;
                }
            }
            int key;
            // Key 18 pauses to screen 14 unless player slot 18 equals 458752. Screen 24 is reached
            // only through forceRepaint while fastMode is off.
            if ((key = findJustReleased()) == 18 && ((int[]) currentSave[0])[18] != 458752 || forceRepaint && !fastMode) {
                if (((int[]) currentSave[0])[18] == 458752) {
                    setScreenMode(24);
                } else {
                    fastMode = true;
                    flushAll();
                    setScreenMode(14);
                }
            }
        }
        if (switchParam == 2) {
            // Coming from screen 25 or 27 on a level not of type 2, frames with frameCounter up to
            // 3 draw the game, cover it in black and set gameOver.
            if ((previousState == 25 || previousState == 27) && frameCounter <= 3 && levelTypes[levelIndex] != 2) {
                drawFrame();
                redrawFlag = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                gameOver = true;
                return;
            }
            // The first two update frames show black only, before the scene is drawn.
            if (frameCount <= 2) {
                graphics.setColor(0);
                fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                return;
            }
            drawFrame();
            if (fadeTarget > 0) {
                return;
            }
        }
        if (switchParam == 4) {
            fastMode = false;
            if (!blankScreen) {
                redrawFlag = true;
            }
        }
        // Sets fastMode, the same flag the pause path sets before it switches to screen 14.
        if (switchParam == 5) {
            fastMode = true;
        }
    }

    /*
     * Runs several game screens and a table of scripted slots from shared static state on one Canvas.
     * Each screen handler takes an event code: 0 sets up, 1 reads keys and updates, 2 draws, 3 tears
     * down, and the menu also uses 4 to force a repaint. loadStringRange fills the dialogue arrays
     * (dialogLines, speakerIds, unitDefense); handleDialogEvent and drawDialogueLine then page through
     * them using dialogLine, pageStart and revealPos. loadSlotData splits a packed byte buffer into
     * per-slot entry arrays and resets every slot to idle. activateSlot, retireSlot and hasActiveSlots
     * then move slots between the states -1, 0 and -2 kept in slotStates.
     */

   /**
    * Drives the dialogue screen: paging through loaded lines on confirm keys, skipping with key 19
    * or 18, scrolling the backdrop entries while lines remain, and drawing the text box.
    */
   private void handleDialogEvent(int event) {
      if(event == 0) {
         // Event 0 marks the screen loaded and clears the input flags before the first update.
         setSoftKeys(4, 5, false);
         needsRepaint = true;
         inDialogue = true;
         Sprites.resetFlags();
      }

      if(event == 3) {
         // Event 3 keeps inDialogue only when leaving toward screen 14.
         redrawFlag = true;
         refreshPending = false;
         if(currentScreen != 14) {
            inDialogue = false;
         }
      }

      int step;
      int key;
      if(event == 1) {
         // Keys 11 and 5 advance the text; the page limit is taken from the frames array of the
         // current line.
         key = findJustReleased();
         if(key == 11 || key == 5) {
            // frames[0] is a count of triplets and the limit is the second short of a triplet.
            // With frames[0] = 7 and pageStart[0] = 0 the limit is frames[7]; at pageStart[0] = 6
            // the page holds fewer than three triplets, so the last one, frames[19], is used.
            short[] frames = sprites[69].wrapText(dialogLines[dialogLine],
                                                      scrollEdgeX,
                                                      -1);
            short limit;
            if(frames[0] > pageStart[0] + 3) {
               limit = frames[(pageStart[0] + 3 - 1) * 3 + 1];
            } else {
               limit = frames[(frames[0] - 1) * 3 + 1];
            }

            // first press reveals the page, the next one turns it
            if(pageStart[0] < frames[0] - 3) {
               if(revealPos[0] >= limit) {
                  pageStart[0] += 3;
                  revealPos[0] = 0;
               } else {
                  revealPos[0] = limit;
               }
            } else if(revealPos[0] >= limit) {
               ++dialogLine;
               pageStart[0] = 0;
               revealPos[0] = 0;
            } else {
               revealPos[0] = limit;
            }

            playSound(0, 18, false);
         }

         // Key 19 jumps past all remaining lines, reopens chat and switches to screen 17 at once,
         // returning before any scrolling.
         if(key == 19) {
            dialogLine = dialogLineCount;
            chatOpen = true;
            playSound(0, 17, false);
            setScreenMode(17);
            clearKeys();
            return;
         }

         // Key 18 flushes state and leaves for screen 14 but still falls through to the checks
         // below in this update.
         if(key == 18) {
            fastMode = true;
            flushAll();
            setScreenMode(14);
         }

         // Running out of lines switches to screen 17 on the same update as the last page turn.
         if(dialogLine == dialogLineCount) {
            setScreenMode(17);
         }

         if(dialogLine != dialogLineCount && refreshPending) {
            // The step starts at 25 and turns to -25 at the first non-solid entry whose field 5 is
            // 73 or 0. Each entry is shifted by the step in force when it is visited, and the walk
            // stops at the first null slot.
            step = 25;

            int index;
            Object[] entry;
            for(index = 0; index < heldActors.length; ++index) {
               entry = heldActors[index];
               if(entry == null) {
                  break;
               }

               if(entry != null && GameState.isFacingLeft(entry)
                  && (((int[])entry[0])[5] == 73 || ((int[])entry[0])[5] == 0)) {
                  step = -25;
               }

               if(entry != null) {
                  GameState.setX(entry,
                                 ((int[])entry[0])[7] + step);
               }

               if(entry != null) {
                  GameState.updateVolume(entry);
               }
            }

            // cameraX follows the same step so the backdrop and camera move together.
            backdropScroll += step;
            cameraX += step;
            int distance = Math.abs(backdropScroll);
            // once the scroll offset is large enough, shift everything back
            if(distance >= bufferStride) {
               cameraX -= backdropScroll;

               for(index = 0; index < heldActors.length; ++index) {
                  entry = heldActors[index];
                  if(entry == null) {
                     break;
                  }

                  if(entry != null) {
                     GameState.setX(entry,
                                    ((int[])entry[0]
                                    )[7]
                                    - backdropScroll);
                  }
               }

               backdropScroll = 0;
            }

            moveCamera();
         } else {
            // When the dialogue is done or refreshPending is off, the scroll offset is dropped
            // without moving anything.
            backdropScroll = 0;
         }
      }

      if(event == 2) {
         // Event 2 always takes this branch. It draws nothing once every line is consumed, and
         // forceRepaint also leaves for screen 14 after drawing.
         needsRepaint = true;
         if(true || forceRepaint) {
            if(dialogLine == dialogLineCount) {
               return;
            }

            Sprites.processAll(1);
            drawFrame();
            drawDialogueLine();
            if(forceRepaint) {
               fastMode = true;
               flushAll();
               setScreenMode(14);
            }
         }
      }

   }

   /**
    * Draws the dialogue box for the current line. It also sets revealPos[0] to the page limit,
    * so any page drawn here counts as fully revealed and the next confirm press turns it.
    */
   private static void drawDialogueLine() {
      Sprite font = sprites[69];
      String text = dialogLines[dialogLine];
      short[] frames = font.wrapText(text, scrollEdgeX, -1);
      short limit;
      if(frames[0] > pageStart[0] + 3) {
         limit = frames[(pageStart[0] + 3 - 1) * 3 + 1];
      } else {
         limit = frames[(frames[0] - 1) * 3 + 1];
      }

      revealPos[0] = limit;
      graphics.setColor(3167327);
      // The box is rightLimit wide, centred horizontally and 60 pixels tall from the top edge,
      // with its outline one pixel narrower so it stays inside the fill.
      graphics.fillRect((screenWidth - rightLimit) / 2, 0, rightLimit, 60);
      graphics.setColor(7597807);
      drawRect((screenWidth - rightLimit) / 2, 0, rightLimit - 1, 60);
      // The text is drawn from triplet pageStart[0], three triplets per page, up to the reveal
      // position in revealPos[0].
      font.drawWrapped(graphics, text, frames, 5, 6, pageStart[0], 3, Graphics.TOP | Graphics.LEFT, revealPos[0]);
      font.resetClip();
      font.endFrame();
      // blinking "more" marker
      if((System.currentTimeMillis() & 512L) != 0L) {
         sprites[68].drawFrame(graphics, 5, screenWidth - 12, 48, 0);
      }

   }

   /**
    * Loads dialogue lines first..last of a string group and resets paging. It returns false only
    * when first is -1. The receiving arrays must hold at least last - first + 1 entries.
    */
   public static boolean loadStringRange(int reserved, int group, int first, int last) {
      if(first == -1) {
         return false;
      } else {
         int index;
         // The five speaker names come from chunk strings 92 to 96 and are loaded once, on first
         // use.
         if(speakerNames == null) {
            speakerNames = new String[5];

            for(index = 0; index < speakerNames.length; ++index) {
               speakerNames[index] = getChunkString(index + 92);
            }
         }

         // A range given backwards collapses to the single line at first.
         if(last < first) {
            last = first;
         }

         dialogLineCount = last - first + 1;

         // each line starts with two digits, the first selects the speaker name
         for(index = 0; index < dialogLineCount; ++index) {
            String line = getStringAt(group, first + index);
            speakerIds[index] = line.charAt(0) - 48;
            unitDefense[index] = line.charAt(1) - 48;
            dialogLines[index] = speakerNames[speakerIds[index]] + " : " + line.substring(2, line.length()).trim();
         }

         dialogLine = 0;

         // Both slots of the paging counters are cleared, not just the one the dialogue screen
         // uses.
         for(index = 0; index < 2; ++index) {
            revealPos[index] = 0;
            pageStart[index] = 0;
         }

         cameraStepX = 0;
         cameraStepY = 0;
         return true;
      }
   }

   /**
    * Packs the group into the bits above the low ten, so group 3, index 5 becomes 3077; index must
    * stay below 1024 or it spills into the group bits.
    */
   static String getStringAt(int group, int index) {
      return getChunkString(group << 10 | index);
   }

   /**
    * Fills full-width two-pixel bands from y to y + height, fading fromColor to toColor given as
    * 0xRRGGBB. The bands always start at x = 0, and a height below 2 makes rowCount zero and the
    * division throws ArithmeticException.
    */
   private static void drawGradient(Graphics target, int x, int y, int width, int height, int fromColor, int toColor,
      int steps, int lineHeight) {
      int fromRed = fromColor >> 16 & 255;
      int fromGreen = fromColor >> 8 & 255;
      int fromBlue = fromColor & 255;
      int toRed = toColor >> 16 & 255;
      int toGreen = toColor >> 8 & 255;
      int toBlue = toColor & 255;
      int deltaRed = toRed - fromRed;
      int deltaGreen = toGreen - fromGreen;
      int deltaBlue = toBlue - fromBlue;
      int bottom = y + height;
      int red = fromRed << 16;
      int green = fromGreen << 16;
      int blue = fromBlue << 16;
      int rowCount = (bottom - y) / 2;
      // For red going from 0 to 255 over height 100: rowCount is 50 and the step is 16711680 / 50
      // = 334233. After 50 steps red is 16711650 >> 16 = 254, so the final band lands just short
      // of the target.
      int stepRed = (deltaRed << 16) / rowCount;
      int stepGreen = (deltaGreen << 16) / rowCount;
      int stepBlue = (deltaBlue << 16) / rowCount;

      // colours are stepped in 16.16 fixed point, one band every two rows
      for(int row = y; row <= bottom; row += 2) {
         setColorRgb(red >> 16, green >> 16, blue >> 16);
         target.fillRect(0, row, width, 2);
         red += stepRed;
         green += stepGreen;
         blue += stepBlue;
      }

   }

   /**
    * Runs the stage results screen: event 0 records progress and saves, event 1 fast-forwards or
    * continues, and event 2 draws timed rows ending in a score and grade.
    */
   private static void handleResultEvent(int event) {
      int index;
      if(event == 0) {
         gameStarted = true;
         // Clearing stage 6 on GameState.difficultyIndex 1 unlocks the next difficulty, capped at 2.
         if(levelIndex == 6 && difficultyLevel < 2 && GameState.difficultyIndex == 1) {
            ++difficultyLevel;
            fadeIn = true;
         }

         // Progress only grows: with levelIndex 3 and a stored 2 it becomes 4, and it never
         // exceeds 6.
         if(unlockedLevels[GameState.difficultyIndex] <= levelIndex) {
            unlockedLevels[GameState.difficultyIndex] = levelIndex + 1 > 6
                                                 ? 6
                                                 : levelIndex + 1;
         }

         for(index = 0; index < GameState.scratchBuffer.length; ++index) {
            GameState.scratchBuffer[index] = 0;
         }

         setSoftKeys(-1, -1, false);
         needsRepaint = true;
         recordBuffer = null;
         actorData = null;
         // Restarting the reveal counter at 0 and clearing resultsShown makes the rows appear one
         // by one again.
         resultsRevealTicks = 0;
         resultsShown = false;
         index = 0;
         playSound(0, 2, false);
         saveRecord();
         saveSettings();
         clearKeys();
         releaseSprites();
      }

      if(event == 1) {
         int key = findJustReleased();
         if(key == 5 || key == 11) {
            // The first press shows all rows. Only after a draw has reached the grade does a press
            // move on, to the next stage on screen 4 or to screen 24 after stage 6.
            if(!resultsShown) {
               resultsRevealTicks = 200;
            } else {
               if(levelIndex != 6) {
                  nextState = 17;
                  scriptOps = altOrder;
                  ++levelIndex;
                  setScreenMode(4);
               } else {
                  setScreenMode(24);
               }

            }
         }
      }

      if(event == 2) {
         if(paused) {
            return;
         }

         int rightX = hudRightX;
         bannerOffset = 30;
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, displayHeight);
         drawGradient(graphics, 0, 20, displayWidth, (displayHeight >> 1) - 20,
                      881025, 0, 32, 2);
         drawGradient(graphics, 0, displayHeight >> 1, displayWidth,
                      (displayHeight >> 1) - 20, 0, 881025, 32, 2);
         graphics.setColor(16777215);
         graphics.drawLine(0, 20, screenWidth, 20);
         graphics.drawLine(0, 22, screenWidth, 22);
         graphics.drawLine(0, bottomInsetY - 20 - 10, screenWidth,
                           bottomInsetY - 20 - 10);
         graphics.drawLine(0, bottomInsetY - 20 - 10 - 2, screenWidth,
                           bottomInsetY - 20 - 10 - 2);
         graphics.drawLine(0, displayHeight - 20, screenWidth, displayHeight - 20);
         graphics.drawLine(0, displayHeight - 20 - 2, screenWidth,
                           displayHeight - 20 - 2);
         sprites[69].setPalette(0);
         sprites[69].drawString(graphics, getChunkString(74), 3, 44, Graphics.LEFT | Graphics.VCENTER);
         // elapsedTicks is in milliseconds: 125000 gives minutes 2 and seconds 5, drawn as "02 :
         // 05".
         int minutes = (int)(elapsedTicks / 60L / 1000L);
         int seconds;
         seconds = (int)(elapsedTicks / 1000L % 60L);
         sprites[69].drawString(graphics,
                                (minutes < 10 ? "0" : "")
                                + minutes
                                + " : "
                                + (seconds < 10 ? "0" : "")
                                + seconds, rightX, 44, Graphics.HCENTER | Graphics.VCENTER);
         // the lines appear one after another while resultsRevealTicks counts up
         if(resultsRevealTicks <= 15) {
            return;
         }

         sprites[69].drawString(graphics, getChunkString(75), 3, 67, Graphics.LEFT | Graphics.VCENTER);
         sprites[69].drawString(graphics,
                                "" + ((int[]) currentSave[6])[10],
                                rightX, 67, Graphics.HCENTER | Graphics.VCENTER);
         if(resultsRevealTicks <= 30) {
            return;
         }

         sprites[69].drawString(graphics, getChunkString(76), 3, 90, Graphics.LEFT | Graphics.VCENTER);
         sprites[69].drawString(graphics, "" + eventCounter, rightX, 90, Graphics.HCENTER | Graphics.VCENTER);
         if(resultsRevealTicks <= 45) {
            return;
         }

         sprites[69].drawString(graphics, getChunkString(77), 3, 113, Graphics.LEFT | Graphics.VCENTER);
         sprites[69].drawString(graphics, "" + actionCount, rightX, 113, Graphics.HCENTER | Graphics.VCENTER);
         if(resultsRevealTicks <= 60) {
            return;
         }

         long totalSeconds = elapsedTicks / 1000L;
         int timeBonus = 0;
         // With levelTypes 2: up to 150 s earns 200, up to 180 s earns 100, and anything slower
         // earns 0. Otherwise the bands are 250 up to 90 s, 200 up to 150 s, 180 up to 180 s, and
         // 130 beyond that.
         if(levelTypes[levelIndex] == 2) {
            if(totalSeconds <= 150L) {
               timeBonus = 200;
            } else if(totalSeconds <= 180L) {
               timeBonus += 100;
            }
         } else if(totalSeconds <= 90L) {
            timeBonus = 250;
         } else if(totalSeconds <= 150L && totalSeconds > 90L) {
            timeBonus = 200;
         } else if(totalSeconds <= 180L && totalSeconds > 150L) {
            timeBonus = 180;
         } else {
            timeBonus = 130;
         }

         // score is the average of the three parts minus a penalty per action
         int total = timeBonus + ((int[]) currentSave[6])[10] + eventCounter;
         int average = total / 3;
         int score = average - actionCount * 30;
         String grade;
         if(score > 90) {
            grade = "S";
         } else if(score > 70 && score <= 90) {
            grade = "A";
         } else if(score > 60 && score <= 70) {
            grade = "B";
         } else {
            grade = "C";
         }

         sprites[69].drawString(graphics, getChunkString(128), 3, 165, Graphics.LEFT | Graphics.VCENTER);
         sprites[69].drawString(graphics, getChunkString(78), 3, 188, Graphics.LEFT | Graphics.VCENTER);
         int previousStyle = sprites[69].getPalette();
         sprites[69].setPalette(3);
         // A negative score is shown as 0 but still grades C.
         sprites[69].drawString(graphics,
                                "" + ((score < 0) ? 0 : score), rightX, 165, Graphics.HCENTER | Graphics.VCENTER);
         sprites[69].drawString(graphics, grade, rightX, 188, Graphics.HCENTER | Graphics.VCENTER);
         sprites[69].setPalette(previousStyle);
         // The prompt is visible on three of every five frames.
         if(frameCounter % 5 < 3) {
            sprites[69].drawString(graphics, getChunkString(79), halfWidth,
                                   displayHeight - 10 + 2, Graphics.HCENTER | Graphics.VCENTER);
         }

         // Set only when a draw reaches the last row, which is what lets the next key press leave
         // the screen.
         resultsShown = true;
      }

   }

   /**
    * Runs the slot selection menu. Items beyond difficultyLevel are hidden; choosing one either
    * asks to overwrite or continue progress, or starts fresh at stage 0 through screen 4.
    */
   private void handleMenuEvent(int event) {
      int index;
      if(event == 0) {
         setMenuItems(4, angleTable, 4);
         setSoftKeys(0, 2, false);
         bannerDirection = 1;
         bannerOffset = 0;
         needsRepaint = true;

         // With difficultyLevel 1, items 2 and up are hidden.
         for(index = 0; index < angleTable.length; ++index) {
            if(index > difficultyLevel) {
               hideMenuItem(angleTable[index], false);
            }
         }
      }

      if(event == 3) {
         // Event 3 remembers the cursor so the menu can reopen on it.
         cursorPositions[2] = cursor;
      }

      if(event == 1) {
         // While a prompt answer is pending, this update consumes it. A reply of 1 to message 111
         // also wipes the slot's saved progress before starting from stage 0.
         if(actionPending) {
            actionPending = false;
            bannerOffset = 0;
            bannerDirection = 1;
            if(
                (dialogMessageId == 111 || dialogMessageId == 112)
                 && dialogParam == 1) {
               if(dialogMessageId == 111) {
                  unlockedLevels[GameState.difficultyIndex] = 0;
                  saveSettings();
               }

               nextState = 17;
               scriptOps = scratchInts;
               levelIndex = 0;
               cursorPositions[1] = 0;
               confirmed = false;
               setScreenMode(4);
               return;
            }
         } else {
            moveCursor();
            int key = findJustReleased();
            if(key == 18 || key == 5 || key == 11) {
               // The cursor index becomes the active slot for every later progress read and write.
               GameState.difficultyIndex = cursor;
               if(!audioReady) {
                  if(promptShown) {
                     pendingAction = 2;
                     showPrompt(levelIndex >= 0 ? 111 : 112, 0, true);
                  } else {
                     pendingAction = 4;
                     nextState = 8;
                  }
               } else {
                  audioReady = false;
                  // pendingAction 1 returns before updateTransition and the sound trigger, so
                  // nothing else happens on this update.
                  if(pendingAction == 1) {
                     return;
                  }

                  // With earlier progress the player is asked first: 111 when levelIndex is
                  // non-negative, otherwise 112.
                  if(gameStarted) {
                     pendingAction = 2;
                     showPrompt(levelIndex >= 0 ? 111 : 112, 0, true);
                     promptShown = true;
                  } else {
                     pendingAction = 1;
                     nextState = 17;
                     scriptOps = scratchInts;
                     levelIndex = 0;
                     cursorPositions[1] = 0;
                  }
               }

               playSound(0, 17, false);
            }

            // Key 19 backs out toward state 32.
            if(key == 19) {
               playSound(0, 16, false);
               pendingAction = 4;
               nextState = 32;
            }
         }

         // Runs on every update that does not return early, so transitions begin on the same
         // update as the key press.
         updateTransition(true);
      }

      if(event == 2) {
         if(needsRepaint || forceRepaint) {
            // The menu list is skipped while scriptOps still refers to scratchInts, and the
            // clip is restored to the full 176 x 220 area after drawing.
            drawDialogBox(graphics, -1);
            if(!confirmed) {
               if(scriptOps != scratchInts) {
                  drawMenu(10);
               }

               setClip(0, 0, displayWidth, displayHeight);
            }
         }
      }

      if(event == 4) {
         needsRepaint = true;
      }

   }

   /**
    * While set, the next activateSlot zeroes four fields of currentSave[0]; hasActiveSlots clears
    * it once no slot is active.
    */
   public static void freezePlayer() {
      playerFrozen = true;
   }

   // Lets updateGameScreen read the keys again.
   static void enableInput() {
      playerFrozen = false;
   }

   /**
    * Parses a packed slot buffer. The slot count is a signed byte, so it must be 0 to 127. Each
    * slot has a little-endian id, an entry count and two skipped bytes, followed by its entries. A
    * null buffer leaves the tables untouched.
    */
   private static void loadSlotData(byte[] data) {
      if(data != null) {
         int first = 0;
         int pos = first + 1;
         short slotCount = (short)data[first];
         slotScripts = new byte[slotCount][][];
         slotIds = new short[slotCount];
         scriptOffsets = new int[slotCount][];

         int length;
         for(int slot = 0; slot < slotCount; ++slot) {
            // little-endian slot id, entry count, two skipped bytes
            slotIds[slot] =
            (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            byte entryCount = data[pos++];
            pos += 2;
            slotScripts[slot] = new byte[entryCount][];
            scriptOffsets[slot] = new int[entryCount];

            for(int entry = 0; entry < entryCount; ++entry) {
               int start = pos;
               // Entry header: a type byte, one skipped byte, two more bytes for types 2 and 3,
               // then a little-endian block count. The header is therefore 6 bytes for types 2 and
               // 3 and 4 bytes otherwise.
               byte type = data[pos++];
               pos++;
               switch(type) {
               case 2:
                  pos += 2;
                  break;
               case 3:
                  pos += 2;
               }

               short blockCount = (short)((data[pos] & 255) + ((
                                                         data[pos + 1] & 255)
                                                         << 8));
               pos += 2;
               int bodyStart = pos;

               // walk the opcodes only to find where this entry ends
               for(int block = 0; block < blockCount; ++block) {
                  // Each block has two leading bytes, an op count, and then the ops.
                  pos += 2;
                  byte opCount = data[pos++];

                  for(int op = 0; op < opCount; ++op) {
                     byte opcode = data[pos++];
                     // Opcodes 100 and above take their length from argLengthFor. Any opcode not
                     // listed below has no operand bytes, so an unknown code silently misaligns
                     // every later entry.
                     if(opcode >= 100) {
                        pos += argLengthFor(opcode);
                     } else {
                        switch(opcode) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                           pos += 2;
                           pos += 2;
                           break;
                        case 22:
                           pos += 2;
                           break;
                        default:
                           break;
                        case 23:
                        case 24:
                        case 43:
                        case 44:
                           pos += 4;
                           break;
                        case 25:
                           pos += 2;
                           break;
                        case 32:
                        case 42:
                           ++pos;
                           break;
                        case 34:
                        case 35:
                        case 36:
                           // Opcodes 34, 35 and 36 take 4, 6 and 8 bytes.
                           pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                           break;
                        case 37:
                        case 38:
                        case 39:
                           // Opcodes 37, 38 and 39 take 2, 4 and 6 bytes, since (opcode - 34) % 3
                           // + 1 is 1, 2 and 3 before the shift.
                           pos += (opcode - 34) % 3 + 1 << 1;
                        }
                     }
                  }
               }

               // copy the entry and append the header length as two trailing bytes
               length = pos - start;
               slotScripts[slot][entry] = new byte[length + 2];
               scriptOffsets[slot][entry] = bodyStart - start;
               System.arraycopy(data, start, slotScripts[slot][entry], 0, length);
               slotScripts[slot][entry][length] =
               (byte)scriptOffsets[slot][entry];
               slotScripts[slot][entry][length + 1] =
               (byte)(scriptOffsets[slot][entry] >> 8);
            }
         }

         // Slot states are allocated only after parsing, and refreshSlotTable sets them all to
         // idle.
         slotStates = new short[slotCount];
         refreshSlotTable();
      }
   }

   /**
    * Sets every slot state to idle and clears the animating and chat markers. It then rewrites
    * each entry's scriptOffsets value from the two trailing bytes stored with that entry.
    */
   private static void refreshSlotTable() {
      animating = false;
      chatLines = -1;
      int index;
      if(slotStates != null) {
         for(index = 0; index < slotStates.length; ++index) {
            slotStates[index] = -1;
         }
      }

      if(slotIds != null) {
         for(index = 0; index < slotIds.length; ++index) {
            byte[][] entries = slotScripts[index];

            for(int entry = 0; entry < entries.length; ++entry) {
               byte[] bytes = entries[entry];
               scriptOffsets[index][entry] =
               (bytes[bytes.length - 2] & 255)
               + (bytes[bytes.length - 1] << 8 & 255);
            }
         }
      }

   }

   /**
    * Activates a slot with the mute, fade and hold flags all set.
    */
   public static void wakeSlot(int slot) {
      activateSlot(slot, true, true, true);
   }

   /**
    * Marks a slot active; a negative slot is ignored. mute or fade sets fadeTarget to 30. hold
    * decides whether retireSlot later returns the slot to idle. The second soft key is 5 only
    * while muted and not in debug mode.
    */
   public static void activateSlot(int slot, boolean mute, boolean fade,
      boolean hold) {
      if(slot >= 0) {
         musicMuted = mute;
         runOnce = hold;
         if(playerFrozen) {
            ((int[]) currentSave[0])[10] = 0;
            ((int[]) currentSave[0])[12] = 0;
            ((int[]) currentSave[0])[11] = 0;
            ((int[]) currentSave[0])[13] = 0;
         }

         if(mute || fade) {
            fadeTarget = 30;
         }

         slotStates[slot] = 0;
         // A chat bound to another slot is broken by setting chatLines to -2.
         if(chatLines >= 0 && slot != chatLines) {
            chatLines = -2;
         }

         if(musicMuted && !debugMode) {
            setSoftKeys(-2, 5, false);
         } else {
            setSoftKeys(-2, -1, false);
         }

         assetsReady = false;
      }
   }

   /**
    * Marks a slot retired and sets fadeTarget to 0 when no slot remains active. Without the hold
    * flag from the last activation, the slot goes back to idle with its entry values rewritten, so
    * it can run again.
    */
   private static void retireSlot(int slot) {
      boolean allDone = true;
      slotStates[slot] = -2;

      for(int index = 0; index < slotStates.length; ++index) {
         int state = slotStates[index];
         if(state >= 0) {
            allDone = false;
         }
      }

      if(allDone) {
         fadeTarget = 0;
      }

      releaseHeldActors();
      if(!runOnce) {
         slotStates[slot] = -1;
         byte[][] entries = slotScripts[slot];

         for(int entry = 0; entry < entries.length; ++entry) {
            byte[] bytes = entries[entry];
            scriptOffsets[slot][entry] =
            (bytes[bytes.length - 2] & 255)
            + (bytes[bytes.length - 1] << 8 & 255);
         }
      }

      setSoftKeys(-2, -1, false);
      redrawFlag = true;
      blankScreen = false;
      backBufferGraphics = null;
   }

   /**
    * Linear search through the slot ids in file order, returning -1 when the id is absent.
    * loadSlotData must have run first or the null table throws.
    */
   public static int findSlotIndex(int id) {
      for(int index = 0; index < slotIds.length; ++index) {
         if(slotIds[index] == id) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Returns true if any slot is active. Otherwise it also clears playerFrozen, including when no
    * slots are loaded.
    */
   public static boolean hasActiveSlots() {
      int index;
      if(slotStates != null) {
         for(index = 0; index < slotStates.length; ++index) {
            short state = slotStates[index];
            if(state >= 0) {
               return true;
            }
         }
      }

      playerFrozen = false;
      return false;
   }

    /*
     * Runs a keyframe script interpreter for the game canvas, along with a paged item menu and the
     * MIDP show/hide hooks. On each tick it advances per-group byte scripts, moving the camera or
     * actors toward targets and firing one-shot events. All state is static and shared: slotScripts
     * holds the scripts, slotStates the tick of each group, scriptOffsets the read offset into each
     * script, and heldActors/heldScripts/heldCount the actors that running scripts currently hold.
     * updateScripts adds actors to that list as their scripts run, and releaseHeldActor releases them once a
     * script reaches its end. handleMenu is driven in phases (0 set up, 1 input, 2 draw, 3 save
     * cursor), and the constructor must run first because it sets the instance, display and key maps
     * used elsewhere.
     */

	/**
	 * Advances every active script group by one tick. For each script it reads the keyframe block
	 * at its current offset: a little-endian start tick, a command count, then the commands.
	 * Commands of 100 or more fire once when the tick equals the start. Lower ones either set
	 * targets that are approached in even steps until the start tick, or apply actions and flags
	 * once the start is reached.
	 */
	private static void updateScripts() { // 逻辑更新
		cameraStepX = 0;
		cameraStepY = 0;
		Object[] pending = null;
		// With musicMuted set, holding key 19 turns on chatOpen, which suppresses shakes, text,
		// the screen switch and the end-of-group listing below.
		if (musicMuted && isKeyHeld(19)) {
			chatOpen = true;
			clearKeys();
		}
		for (int i = 0; i < slotIds.length; ++i) {
			if (slotStates[i] >= 0) {
				// Stays 1 only if every script in the group has ended; any unfinished script
				// clears it.
				int running = 1;
				final byte[][] chunk = slotScripts[i];
				// tick is the value before the increment, so a group starting at 0 sees tick 0 on
				// its first pass.
				final short tick = slotStates[i]++;
				for (int j = 0; j < chunk.length; ++j) {
				
					Object[] job = null;
					final byte[] script = chunk[j];
					// The final two bytes hold the rewind offset, so reaching length - 2 means the
					// script has ended and its held actor is released.
					if (scriptOffsets[i][j] >= script.length - 2) {
						releaseHeldActor(j);
					} else {
						byte kind;
						switch (kind = script[0]) {
						case 0: {
							if (lastIndex > 0 && findJustPressed() == menuKeyOrder[lastIndex] && !downPressed) {
								downPressed = true;
							}
							break;
						}
						case 2: {
							// Kind 2 scripts drive the actor whose id is stored in bytes 2–3; if
							// no such actor exists, the script is skipped this tick.
							final int actorId = (script[2] & 0xFF) + ((script[3] & 0xFF) << 8);
							if ((job = GameState.findById(actorId)) == null) {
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
							for (int k = 0; k < heldCount; k++) {
								if (heldActors[k] != null && ((int[]) heldActors[k][0])[6] == key) {
									found = heldActors[k];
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
						// held list together with script j, so releaseHeldActor can release it later;
						// when the list is full, the actor is driven but not tracked.
						if (job != null) {
							GameState.setFlipped(job, true);
							GameState.enableFlag(job, 65536);
							boolean listed = false;
							for (int k = 0; k < heldCount; k++) {
								if (heldActors[k] == job) {
									listed = true;
									break;
								}
							}
							if (!listed && heldCount < heldCapacity) {
								heldScripts[heldCount] = j;
								heldActors[heldCount++] = job;
							}
						}
						int currentOffset = scriptOffsets[i][j];
						int targetX = 0, targetY = 0;
						// moveTick and speedTick stay -1 unless a target command is still pending this
						// tick, and that gates the interpolation after the command loop.
						short targetSpeed = 0, moveTick = -1, speedTick = -1;
						final short start = (short) ((script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8));
						currentOffset +=2;
						final byte commandCount = script[currentOffset++];
						for (int idx = 0; idx < commandCount; ++idx) {
							byte opcode = script[currentOffset++];
							if (opcode >= 100) {
								// 命令码 >= 100: 只在起始帧执行一次
								final int argStart = currentOffset;
								final int argLength = argLengthFor(opcode);
								if (tick == start) {
									int argPos = currentOffset;
									switch (opcode) {
									case 101: {
										final int slotId = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										// A value of -2 acts as a one-shot marker: the next 101
										// only resets chatLines to -1 instead of resolving an
										// index.
										if (chatLines == -2)
											chatLines = -1;
										else
											chatLines = findSlotIndex(slotId);
										break;
									}
									case 102: {
										final int eventId = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										if (eventId < 0) {
											if (eventId == -1) {
												stopSound(0);
											} else if (eventId == -2) {
												stopSound(0);
											}
										} else {
											playSound(0, eventId, false);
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
										// loadStringRange accepts the two ids for the current stage
										// and either debugMode is off or a d-pad is present.
										if (!chatOpen && (!debugMode || hasDpad) && loadStringRange(0, 1 + levelIndex, first, second)) {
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
                                        GameState.dispatchCommand(job, x, y, z, w, job);
										break;
									}
									case 108: {
										final short textId = (short) ((script[argPos] & 0xFF) + ((script[argPos + 1] & 0xFF) << 8));
										if (!chatOpen) {
											showText(getStringAt(1 + levelIndex, textId));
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
												retireSlot(0);
												activateSlot(findSlotIndex(listCursor), musicMuted, ((fadeTarget == 30)), runOnce);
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
								currentOffset = argStart + argLength;
							} else {
								switch (opcode) {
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
									// tick; moveTick records the tick by which the move must arrive.
									if (tick <= start) {
										targetX = dstX;
										targetY = dstY;
										// For opcode 21, a negative coordinate keeps the actor's
										// current x or y (fields 7 and 8).
										if (opcode == 21) {
											if (dstX < 0)
												targetX = ((int[]) job[0])[7];
											if (dstY < 0)
												targetY = ((int[]) job[0])[8];
										}
										// Opcode 12 gives a point to centre on, so half the view
										// is subtracted. Opcodes 11 and 12 are then clamped to
										// keep the view inside the map; for example, target x 900
										// on a 1000-wide map with canvasWidth 240 becomes 760.
										if (opcode == 12) {
											targetX -= halfWidth;
											targetY -= halfHeight;
										}
										if (opcode == 11 || opcode == 12) {
											if (targetX < 0) {
												targetX = 0;
											} else if (targetX > keyLeftCode - canvasWidth) {
												targetX = keyLeftCode - canvasWidth;
											}
											if (targetY < 0) {
												targetY = 0;
											} else if (targetY > keyRightCode - canvasHeight) {
												targetY = keyRightCode - canvasHeight;
											}
										}
										moveTick = start;
									}
									// A kind 3 script whose first block starts at tick 0 places
									// its actor at the point at once.
									if (kind == 3 && tick == 0 && start == 0) {
										GameState.setPosition(job, dstX, dstY);
										GameState.syncToListener(job);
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
										if (opcode == 22) {
											value = (short) ((script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8));
										}
										if (value < 0) {
											value += 256;
										}
										GameState.resetState(job, value);
									}
									if (opcode == 22) {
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
										GameState.enableFlag(job, (script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8)
												+ ((script[currentOffset + 2] & 0xFF) << 16)
												+ ((script[currentOffset + 3] & 0xFF) << 24));
									}
									currentOffset += 4;
									continue;
								}
								case 24:
								case 44: {
									if (start <= tick) {
										GameState.disableFlag(job, (script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8)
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
									// speedTick, the block's start tick.
									if (tick <= start) {
										targetSpeed = value;
										speedTick = start;
									}
									continue;
								}
								case 34:
								case 35:
								case 36: {
									final int actorId = (script[currentOffset] & 0xFF) + ((script[currentOffset + 1] & 0xFF) << 8);
									currentOffset += 2;
									pending = GameState.findById(actorId);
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
								// 34~39: 参数个数为 (opcode - 34) % 3 + 1
								final int count = (opcode - 34) % 3 + 1;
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
											fadeTarget = displayHeight >> 1;
											break;
										case 1:
											fadeTarget = 30;
											break;
										case 2:
											fadeTarget = 0;
											break;
										case 7:
											assetsReady = true;
											tickerTextId = second;
											blankScreen = true;
											break;
										case 8:
											assetsReady = true;
											tickerTextId = second;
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
							scriptOffsets[i][j] = currentOffset;
						} else if (start < tick) {
							scriptOffsets[i][j] = currentOffset;
						}
						if (scriptOffsets[i][j] < script.length - 2) {
							running = 0;
						}
						// Kind 1 scripts move the camera and record the step in cameraStepX and
						// cameraStepY; other kinds move their actor, starting from fields 7 and 8.
						if (moveTick >= 0) {
							if (kind == 1) {
								// Each tick covers an equal share of the remaining distance. With
								// camera x 0, target 100, moveTick 10 and tick 6, the divisor is 5 and
								// the step 20; at tick 10 the divisor is 1, so the target is hit
								// exactly. The divisor is at least 1 because moveTick is only set when
								// tick <= start.
								cameraStepX = (targetX - cameraX) / (moveTick - tick + 1);
								cameraX += cameraStepX;
								cameraStepY = (targetY - cameraY) / (moveTick - tick + 1);
								cameraY += cameraStepY;
								queueMove(cameraX, cameraY, 0, 3, 2);
							} else if (job != null) {
								GameState.setPosition(job, ((int[]) job[0])[7] + (targetX - ((int[]) job[0])[7]) / (moveTick - tick + 1),
										((int[]) job[0])[8] + (targetY - ((int[]) job[0])[8]) / (moveTick - tick + 1));
							}
						}
						if (speedTick >= 0 && job != null) {
							// Speed approaches the target in the same way: the remaining
							// difference divided by the ticks left until speedTick.
							GameState.setOffsetX(job, GameState.getSpeed(job) + (targetSpeed - GameState.getSpeed(job)) / (speedTick - tick + 1));
						}
					}
				}
				// When every script in the group has ended, the group is passed to retireSlot.
				// If chatLines holds an index and chat is off, the listing opens and each script
				// rewinds to the offset stored in its last two bytes.
				if (running != 0) {
					retireSlot(i);
					if (chatLines >= 0 && !chatOpen) {
						activateSlot(chatLines, true, true, true);
						final byte[][] groupScripts = slotScripts[i];
						for (int m = 0; m < groupScripts.length; ++m) {
							final byte[] scriptBytes = groupScripts[m];
							scriptOffsets[i][m] = (scriptBytes[scriptBytes.length - 2] & 0xFF)
									+ ((scriptBytes[scriptBytes.length - 2 + 1] & 0xFF) << 8);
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
	private static int argLengthFor(final int op) {
		return columnOrder[op - 100];
	}

	/**
	 * Releases the first held actor recorded for this script index and closes the gap, keeping
	 * held actors packed. With no matching slot it does nothing, so calling it on every tick for
	 * an ended script releases the actor only once.
	 */
	private static void releaseHeldActor(int script) {
		for (int i = 0; i < heldCount; i++) {
			if (heldScripts[i] == script) {
			    GameState.disableFlag(heldActors[i], 65536);
		        // Field 4 packs a state as high and low 16-bit halves, and unless it holds the
		        // marker value checked here, the actor returns to that state. Otherwise, when
		        // field 18 is 65536 or 131072, the player loses its target and has its y corrected
		        // by computeOffset.
		        if (((int[])heldActors[i][0])[4] != -86065491) {
		            GameState.setState(heldActors[i], GameState.getCurrentAnimation(heldActors[i]), (((int[])heldActors[i][0])[4] & -65536), (((int[])heldActors[i][0])[4] & 65535));
		        } else if (heldActors[i] == currentSave && (((int[])currentSave[0])[18] == 65536 || ((int[])currentSave[0])[18] == 131072)) {
		            GameState.resetState(heldActors[i], -1);
		            int offsetValue = UnitStateMachine.computeOffset(heldActors[i]);
		            GameState.setY(heldActors[i], (((int[])heldActors[i][0])[8] - offsetValue));
		            GameState.syncToListener(heldActors[i]);
		            GameState.changeModeAndState(heldActors[i], 65536, 0);
		        }
		        if (GameState.isBlockedAt(heldActors[i], 14)) {
		            GameState.setOffsetX(heldActors[i], 0);
		        }
				// Shifts later slots down by one; at the last slot of capacity there is no j + 1
				// to copy, so that slot is cleared instead.
				for (int j = i; j < heldCount; j++) {
					if (j == heldCapacity - 1) {
						heldActors[j] = null;
						heldScripts[j] = 0;
						break;
					}
					heldActors[j] = heldActors[j + 1];
					heldScripts[j] = heldScripts[j + 1];
				}
				heldCount--;
				heldActors[heldCount] = null;
				return;
			}
		}
	}

	/**
	 * Releases held actors from the back; each releaseHeldActor call drops one slot, so the loop ends
	 * after heldCount calls.
	 */
	public static void releaseHeldActors() {
		while (heldCount > 0) {
			releaseHeldActor(heldScripts[heldCount - 1]);
		}
		heldCount = 0;
	}

	/**
	 * Paged item menu driven by phase. Phase 0 builds the items from cellTypeIds when
	 * confirmPending is set, or from hotkeyCodes otherwise, and lays out the first description.
	 * Phase 1 handles input, phase 2 redraws, and phase 3 saves the cursor into
	 * cursorPositions[2].
	 */
	private static void handleMenu(int event) { // 处理控制状态
		if (event == 0) {
			setMenuItems(5, confirmPending ? cellTypeIds : hotkeyCodes, 4);
			setSoftKeys(-1, 2, false);
			bannerDirection = 1;
			bannerOffset = 0;
			needsRepaint = true;
			messageText = getChunkString(confirmPending ? cellTypeIds[cursor] : hotkeyCodes[cursor]);
			charWidths = sprites[69].wrapText(messageText, buttonInsetX, 0);
		}
		if (event == 3)
			cursorPositions[2] = cursor;
		if (event == 1) {
			int key = findJustPressed();
			// Keys 3 and 10 move up, and keys 4 and 12 move down. Event 18 fires only when the
			// cursor actually moved, and the loop repeats while the item it landed on has its top
			// bit set; at an end it goes back to where it started.
			int from = cursor;
			int top = firstVisibleRow;
			if (key == 3 || key == 10) {
				// 跳过最高位被置位的项
				do {
					if (--cursor < 0) {
						cursor = from;
						firstVisibleRow = top;
						break;
					} else {
						playSound(0, 18, false);
					}
					if (cursor < firstVisibleRow) {
						firstVisibleRow--;
					}
				} while ((menuItems[cursor] & 0x80000000) == Integer.MIN_VALUE);
				needsRepaint = true;
			}
			if (key == 4 || key == 12) {
				do {
					if (++cursor >= itemCount) {
						cursor = from;
						firstVisibleRow = top;
						break;
					} else {
						playSound(0, 18, false);
					}
					// Scrolls the window to keep the cursor in view: with firstVisibleRow 0 and
					// visibleRows 4, moving to item 4 makes firstVisibleRow 1.
					if (cursor > firstVisibleRow + visibleRows - 1) {
						firstVisibleRow++;
					}
				} while ((menuItems[cursor] & 0x80000000) == Integer.MIN_VALUE);
				needsRepaint = true;
			}

			// The description is laid out again on every input pass so it matches the cursor after
			// any move.
			messageText = getChunkString(confirmPending ? cellTypeIds[cursor] : hotkeyCodes[cursor]);
			charWidths = sprites[69].wrapText(messageText, buttonInsetX, 0);
			if (key == 19) {
				// Key 19 confirms by queuing state 31 and event 16 once; while pendingAction is
				// already 4, a repeat press returns before handleState.
				if (pendingAction == 4) {
					return;
				}
				pendingAction = 4;
				nextState = 31;
				playSound(0, 16, false);
				// The help menu reads releases, so the release of this press is dropped, as the
				// scrolling text drops it through Sprites.resetFlags.
				clearKeys();
			}
			updateTransition(true);
		}
		if (event == 2 && (needsRepaint || forceRepaint)) {
			graphics.setColor(0);
			fillRect(0, 0, screenWidth, displayHeight);
			drawTitle(confirmPending ? 97 : 51);
			// The values read here are passed back to setLineSpacing after the text is
			// drawn, undoing the temporary settings of 4.
			int savedSpacing = sprites[69].getLineSpacing();
			int savedSpacingAgain = sprites[69].getLineSpacing();
			sprites[69].setLineSpacing(4);
			sprites[69].setLineSpacing(4);
			sprites[69].drawWrapped(graphics, messageText, charWidths, screenWidth / 2, (buttonInsetY + 15) / 2, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
			// Shows the 1-based position, so cursor 2 of 5 items reads 3/5.
			sprites[69].drawString(graphics, new StringBuffer().append("").append(cursor + 1).append("/").append(itemCount).toString(), screenWidth / 2, buttonInsetY, Graphics.HCENTER | Graphics.VCENTER);
			sprites[69].setLineSpacing(savedSpacing);
			sprites[69].setLineSpacing(savedSpacingAgain);
			
			graphics.setColor(-1);
			// An arrow is drawn only when there is an item on that side.
			if (cursor > 0) {
				drawTriangle(leftPanelX, buttonInsetY, 2, 5);
			}
			if (cursor + 1 < itemCount) {
				drawTriangle(rightPanelCenterX, buttonInsetY, 3, 5);
			}
			setClip(0, 0, screenWidth, displayHeight);
		}
	}

	/**
	 * Takes the MIDlet and its Display, registers this object as the shared instance, and sets up
	 * the key maps and start state. It must run before any static method that uses instance,
	 * display or the key tables.
	 */
	Board(final Object midletObject, final Object displayObject) {
		Board.instance = this;
		loopState = -1;
		painting = true;
		Board.midlet = (MIDlet) midletObject;
		Board.display = (Display) displayObject;
		this.setFullScreenMode(true);
		Board.keyMapSecondary = new Hashtable();
		Board.keyMapPrimary = new Hashtable();
		// The digit, pound and star keys are each mapped to an internal key index.
		Board.keyMapPrimary.put(new Integer(KEY_NUM0), new Integer(6));
		Board.keyMapPrimary.put(new Integer(KEY_NUM1), new Integer(7));
		Board.keyMapPrimary.put(new Integer(KEY_NUM2), new Integer(1));
		Board.keyMapPrimary.put(new Integer(KEY_NUM3), new Integer(9));
		Board.keyMapPrimary.put(new Integer(KEY_NUM4), new Integer(3));
		Board.keyMapPrimary.put(new Integer(KEY_NUM5), new Integer(5));
		Board.keyMapPrimary.put(new Integer(KEY_NUM6), new Integer(4));
		Board.keyMapPrimary.put(new Integer(KEY_NUM7), new Integer(13));
		Board.keyMapPrimary.put(new Integer(KEY_NUM8), new Integer(2));
		Board.keyMapPrimary.put(new Integer(KEY_NUM9), new Integer(15));
		Board.keyMapPrimary.put(new Integer(KEY_POUND), new Integer(17));
		Board.keyMapPrimary.put(new Integer(KEY_STAR), new Integer(16));
		Board.keyMapPrimary.put(new Integer(6), new Integer(18));
		Board.keyMapPrimary.put(new Integer(7), new Integer(19));
		keyMapSecondary.put(new Integer(5), new Integer(5));
		keyMapSecondary.put(new Integer(1), new Integer(1));
		keyMapSecondary.put(new Integer(2), new Integer(2));
		keyMapSecondary.put(new Integer(3), new Integer(3));
		keyMapSecondary.put(new Integer(4), new Integer(4));
		// lastTick and idleTime start from the same moment, so the first frame is measured from
		// construction.
		this.lastTick = Board.idleTime = System.currentTimeMillis();
		// Digits 2, 4, 6, 8 and 5 are also bound through bindKey to indices 8, 10, 12, 14
		// and 11.
		bindKey(false, KEY_NUM2, 8);
		bindKey(false, KEY_NUM4, 10);
		bindKey(false, KEY_NUM6, 12);
		bindKey(false, KEY_NUM8, 14);
		bindKey(false, KEY_NUM5, 11);
		Board.state = 1;
		Board.previousState = -1;
		Board.currentScreen = -1;
		Board.paused = false;
		Board.stateInitPending = true;
		Board.frameCounter = 0;
		Board.stateTime = 0;
		Sprite.setDefaultMode(2);
	}

	/**
	 * Called by MIDP when the canvas leaves the screen; it sets redrawTimer to 8000 and reports
	 * state 5.
	 */
	public final void hideNotify() { // 暂停
		Board.redrawTimer = 8000;
		pauseGame();
		handleState(5);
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
		else if (!Board.selectPressed && Board.confirmed)
			Board.dialogParam = Board.lastMenuCursor;
		else
			Board.dialogParam = 0;
		resumeGame();
		handleState(4);
	}

	/**
	 * Stores the given array reference in data, replacing any earlier one.
	 */
	public static void setData(final Object[] values) {
		Board.data = values;
	}

    /*
     * Drives the whole game from one canvas. A background thread paces frames and forces a synchronous
     * repaint each time. paint takes a snapshot of the key counters, runs any pending state switch,
     * feeds input either to the active modal dialog or to the current state, then draws. The state's
     * logic and drawing live in handleState, which paint calls with a phase number. Key events only
     * update live per-action counters, which the next frame reads. Shared static helpers provide 8.8
     * fixed-point maths, table-based trigonometry and square roots, and a reader that seeks to
     * numbered entries in resource files split into chunks.
     */

    /**
     * Draws one menu button centred on centerX. Without a button sprite, or when drawOverlay is
     * set, it fills a coloured rectangle; otherwise it draws sprite frame 1 when selected and
     * frame 0 when not.
     */
    private static void drawButton( int centerX, int y, int width, int height, boolean selected, boolean outlined, boolean dimmed ) {
        if ( buttonSprite == null || drawOverlay ) {
            if ( selected )
                graphics.setColor( 0xe82000 );
            else
                if ( dimmed )
                    graphics.setColor( 0x909898 );
                else
                    graphics.setColor( 0x064573 );

            // The fill colour comes from selected first, then dimmed; selected wins when both are
            // set.
            graphics.fillRect( centerX - ( width >> 1 ), y, width, height );
            if ( drawOverlay ) {
                if ( selected ) {
                    graphics.setColor( 0xffffff );
                }
                else
                    graphics.setColor( 0x1e799a );

                // In overlay mode the rectangle gets a one-pixel border, and outlined adds a
                // second border 2 pixels further out on every side.
                drawRect( centerX - ( width >> 1 ), y, width - 1, height - 1 );
                if ( outlined ) {
                    drawRect( centerX - ( width >> 1 ) - 2, y - 2, width + 3, height + 3 );
                }
            }
            else {
                // Outside overlay mode, a 16-pixel triangle is added at the top right and another
                // at the bottom left, which turns the rectangle into a slanted parallelogram.
                graphics.fillTriangle( centerX - ( width >> 1 ) + width, y, centerX - ( width >> 1 ) + width, y + height - 1, centerX - ( width >> 1 ) + width + 16, y );
                graphics.fillTriangle( centerX - ( width >> 1 ), y, centerX - ( width >> 1 ), y + height - 1, centerX - ( width >> 1 ) - 16, y + height - 1 );
            }
        }
        else {
            if ( selected ) {
                buttonSprite.drawFrame( graphics, 0x1, centerX - ( width >> 1 ), y, 0 );
            }
            else
                buttonSprite.drawFrame( graphics, 0, centerX - ( width >> 1 ), y, 0 );
        }

        // drawOverlay affects only one call, so callers must set it again before each button that
        // needs the outlined style.
        drawOverlay = false;
    }

    /**
     * Does nothing while the loop runs, so a second call cannot start a second thread. It
     * allocates the key arrays before the thread starts, because keyPressed and paint depend on
     * them.
     */
    protected final void startGame() {
        if ( loopState >= 0 ) {
            return;
        }
        displayWidth = 176;
        displayHeight = 220;
        keySnapshot = new byte[keyCount];
        keyCounters = new byte[keyCount];
        long now = System.currentTimeMillis();
        // A new seed from the current time on every start, so each session gets different random
        // numbers.
        if ( random == null ) {
            random = new Random( now );
        }
        else {
            random.setSeed( now );
        }
        loopState = 0;
        new Thread( this ).start();
    }

    /**
     * Repeated calls are ignored, so Counter.pauseAll runs only once per suspension.
     */
    protected static void pauseGame() {
        if ( !suspended ) {
            suspended = true;
            Counter.pauseAll();
        }
    }

    /**
     * Resets every timestamp to now, so time spent suspended is not counted as one long frame by
     * the pacing or by paint's 3-second gap check.
     */
    protected final void resumeGame() {
        if ( suspended ) {
            long now = System.currentTimeMillis();
            lastFrameTime = now;
            idleTime = now;
            lastTick = now;
            suspended = false;
            showFullScreen();
            forceRepaint = true;
            if ( !painting ) {
                repaint();
            }
            // Drops key states left over from before the suspension, so a key released while
            // suspended does not look held.
            clearKeys();
        }
    }

    public final void sizeChanged( int width, int height ) {
        displayWidth = width;
        displayHeight = height;
    }

    private void showFullScreen() {
        setFullScreenMode( true );
        if ( display != null && display.getCurrent() != this ) {
            display.setCurrent( this );
        }
    }

    /**
     * Only sets the flag; run finishes its current pass, then frees the key buffers and ends the
     * MIDlet.
     */
    protected static final void stopGame() {
        loopState = -1;
    }

    /**
     * Frame loop. Each pass repaints and waits for paint to finish through serviceRepaints, then
     * sleeps long enough to keep the target frame interval. While suspended it spins with 1 ms
     * sleeps and paints nothing.
     */
    public final void run() {
        try {
            showFullScreen();
            painting = false;
            while ( loopState >= 0 ) {
                if ( !suspended ) {
                    repaint();
                    serviceRepaints();
                    forceRepaint = false;
                    long now = System.currentTimeMillis();
                    // Guards against the clock going backwards; without this, now - lastTick could
                    // go negative and stretch the sleep.
                    lastTick = Math.min( lastTick, now );
                    if ( frameSleepOverride >= 0 ) {
                        if ( frameSleepOverride == 0 ) {
                            Thread.yield();
                        }
                        else {
                            Thread.sleep( frameSleepOverride );
                        }
                    }
                    else {
                        // Example: with the target of 111 and 40 ms taken since lastTick, the
                        // thread sleeps 71 ms; a frame that took longer than 111 still sleeps at
                        // least 1 ms.
                        Thread.sleep( Math.max( 1L, frameInterval - ( now - lastTick ) ) );
                    }
                    lastTick = System.currentTimeMillis();
                    continue;
                }
                // Keeps lastTick from lying in the future while suspended; resumeGame sets it
                // again when play continues.
                lastTick = Math.min( lastTick, System.currentTimeMillis() );
                Thread.sleep( 1L );
            }
        }
        catch ( Exception e ) {
            // Any exception, an interrupted sleep included, ends the loop and falls through to the
            // same cleanup as a normal stop.
            loopState = -1;
        }
        keySnapshot = null;
        keyCounters = null;
        stringBytes = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * One frame. The order is: snapshot and age keys, then leave the old state and enter the new
     * one if a switch is pending, then update either the dialog or the state, then draw. It is
     * skipped while suspended or while a frame is already running.
     */
    public final void paint( Graphics g ) {
        paintGraphics = g;
        if ( !suspended && !painting ) {
            painting = true;
            // Example of one key's life: press gives live 1. The next frame sees 1 and the live
            // value becomes 2. Holding keeps counting, capped at 126. Release makes it negative.
            // The next frame sees the negative value once, and the live value returns to 0.
            for ( int i = 0; i < keyCount; i++ ) {
                keySnapshot[i] = keyCounters[i];
                if ( keyCounters[i] != 0 ) {
                    if ( keyCounters[i] < 0 ) {
                        keyCounters[i] = 0;
                    }
                    else if ( keyCounters[i] < 126 ) {
                        keyCounters[i]++;
                        // keys from index 18 on are released automatically after one frame
                        if ( i >= 18 ) {
                            // For these slots the snapshot shows 1 once, and the following frame
                            // shows a release, even if the key is still physically down.
                            keyCounters[i] = (byte) -keyCounters[i];
                        }
                    }
                }
            }
            lastFrameTime = System.currentTimeMillis();
            resultsRevealTicks++;
            try {
                currentGraphics = g;
                graphics = g;
                long elapsed = System.currentTimeMillis() - lastPaintTime;
                lastPaintTime = System.currentTimeMillis();
                // A gap of more than 3 seconds between paints is handled as if the canvas had been
                // hidden and shown again.
                if ( elapsed > 3000L ) {
                    hideNotify();
                    showNotify();
                }
                // A landscape canvas only shows the rotate message; the state machine is frozen
                // until the screen is taller than it is wide again.
                if ( getHeight() < getWidth() ) {
                    landscape = true;
                    pauseGame();
                    graphics.setColor( 0 );
                    int width = getWidth();
                    int height = getHeight();
                    graphics.setClip( 0, 0, width, height );
                    graphics.fillRect( 0, 0, width, height );
                    graphics.setColor( 0xffffff );
                    int centerX = width >> 1;
                    int centerY = height >> 1;
                    graphics.drawString( "The game is", centerX, centerY - 75, Graphics.TOP | Graphics.HCENTER );
                    graphics.drawString( "not supported in", centerX, centerY - 45, Graphics.TOP | Graphics.HCENTER );
                    graphics.drawString( "landscape mode.", centerX, centerY - 15, Graphics.TOP | Graphics.HCENTER );
                    graphics.drawString( "Please turn", centerX, centerY + 15, Graphics.TOP | Graphics.HCENTER );
                    graphics.drawString( "your handset to", centerX, centerY + 45, Graphics.TOP | Graphics.HCENTER );
                    graphics.drawString( "portrait mode.", centerX, centerY + 75, Graphics.TOP | Graphics.HCENTER );
                }
                else {
                    // Rotating back to portrait runs the same hide/show handling as a long pause.
                    if ( landscape ) {
                        landscape = false;
                        hideNotify();
                        showNotify();
                    }
                    frameStep = 111;
                    // Phase 3 runs while state still holds the old value. Phase 0 then runs once
                    // for the new state, with frameCounter and stateTime reset to 0.
                    if ( paused ) {
                        handleState( 3 );
                        paused = false;
                        stateInitPending = true;
                        previousState = state;
                        state = currentScreen;
                        currentScreen = -1;
                    }
                    if ( stateInitPending ) {
                        stateInitPending = false;
                        frameCounter = 0;
                        stateTime = 0;
                        handleState( 0 );
                    }
                    // While a dialog is visible, input goes to the dialog and the state's phase-1
                    // update is skipped. It runs again only in the frame where the dialog closes.
                    if ( confirmed ) {
                        handleKeys: {
                            int key = findJustReleased();
                            // 18, 5 and 11 confirm the dialog
                            if ( key == 18 || key == 5 || key == 11 ) {
                                // In state 24 with message 90, only action 18 may confirm;
                                // breaking out of the labelled block also skips updateTransition for
                                // that frame.
                                if ( state == 24 && dialogMessageId == 90 && ( key == 5 || key == 11 ) ) {
                                    break handleKeys;
                                }
                                selectPressed = true;
                            }
                            // Only a two-choice dialog that has fully opened accepts these
                            // actions. Each one flips the choice, 0 to 1 and 1 to 0, and forces a
                            // redraw so the highlight moves.
                            if ( dialogType == 1 && !selectPressed && ( key == 2 || key == 14 || key == 1 || key == 8 ) && dialogFullyOpen ) {
                                playSound( 0, 18, false );
                                // Example: choice 0 becomes (0+1)%2 = 1, and pressing again gives
                                // 0.
                                lastMenuCursor = dialogParam = ( dialogParam + 1 ) % 2;
                                needsRepaint = true;
                            }
                            // Confirming plays sound 16 for choice 0 and 17 for choice 1, except
                            // for message 10, which is confirmed silently.
                            if ( key == 18 || key == 5 || key == 11 ) {
                                if ( dialogMessageId != 10 ) {
                                    int sound = 17;
                                    if ( dialogParam == 0 ) {
                                        sound = 16;
                                    }
                                    playSound( 0, sound, false );
                                }
                                pendingAction = 3;
                                actionPending = true;
                            }
                            // Cancelling is possible only when the dialog allows it. It reports
                            // choice 2, so callers can tell it apart from either button.
                            if ( dialogType == 1 && dialogCancelable && key == 19 ) {
                                playSound( 0, 16, false );
                                actionPending = true;
                                pendingAction = 3;
                                dialogParam = 2;
                            }
                            updateTransition( true );
                        }
                        // Once the dialog has closed, keys are cleared so the confirming press
                        // does not also reach the state. The state's update then runs in this same
                        // frame.
                        if ( !confirmed ) {
                            clearKeys();
                            handleState( 1 );
                        }
                    }
                    else {
                        handleState( 1 );
                    }
                    frameCounter++;
                    stateTime += frameStep;
                    Counter.updateAll();
                    // Records that play resumed while in state 17.
                    if ( forceRepaint && state == 17 ) {
                        redrawFlag = true;
                    }
                    if ( confirmed ) {
                        // The dialog is drawn only when a redraw is requested or after a resume,
                        // over a fresh phase-2 draw of the state behind it.
                        if ( needsRepaint || forceRepaint ) {
                            handleState( 2 );
                            needsRepaint = true;
                            // Example: on a 176-pixel screen, step 15 gives a width of 88. Nothing
                            // is drawn below step 10, which is a width of 58, and at step 30 the
                            // dialog is fully open and accepts choice input.
                            int boxWidth = displayWidth * bannerOffset / 30;
                            if ( bannerOffset >= 10 ) {
                                // The clip is centred: subtraction binds tighter than the shift,
                                // so x is (displayWidth - boxWidth) / 2.
                                setClip( displayWidth - boxWidth >> 1, 0, boxWidth, displayHeight );
                                if ( boxWidth < ScreenLayout.screenWidth ) {
                                    dialogFullyOpen = false;
                                }
                                else {
                                    dialogFullyOpen = true;
                                }
                                int titleY = ButtonLayout.menuCenterY;
                                int boxHeight = dialogStartTime + 32;
                                if ( dialogType == 0 ) {
                                    // A message dialog resets the clip to the full screen, so the
                                    // widening clip set above has no effect on it.
                                    setClip( 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight );
                                    if ( isBackgroundAnimated() ) {
                                        if ( animation == null ) {
                                            animation = new Counter( sprites[13], 0, 0 );
                                        }
                                        animation.setAnimation( 20, -1 );
                                        animation.setPosition( ButtonLayout.menuMidX, ButtonLayout.menuMidY );
                                        animation.update( frameStep );
                                        animation.draw();
                                    }
                                    else {
                                        graphics.setColor( 0x143d57 );
                                        fillRect( 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight );
                                    }
                                    sprites[69].drawString( graphics, messageText, displayWidth >> 1, titleY, Graphics.HCENTER | Graphics.VCENTER );
                                }
                                else if ( dialogType == 1 ) {
                                    // A two-choice dialog is 110 pixels taller, to fit the two
                                    // buttons and the arrows.
                                    boxHeight += 110;
                                    graphics.setColor( 0 );
                                    fillRect( 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight );
                                    int top = titleY - ( boxHeight >> 1 ) + 16 + ( dialogStartTime >> 1 );
                                    sprites[69].drawString( graphics, messageText, displayWidth >> 1, top + 15, Graphics.HCENTER | Graphics.VCENTER );
                                    // The first button, text 6, is highlighted for choice 1; the
                                    // second, 35 pixels lower, is text 7 and is highlighted for
                                    // choice 0.
                                    int buttonY = top + ( ( dialogStartTime >> 1 ) + 20 + 35 );
                                    graphics.setColor( -1 );
                                    drawTriangle( displayWidth >> 1, buttonY - 20, 0, 5 );
                                    sprites[69].measureText( getString( 6 ) );
                                    // A drawn rectangle is placed 10 pixels above buttonY so that
                                    // the 20-pixel-high box centres on the label; the sprite
                                    // button is drawn at buttonY itself.
                                    if ( buttonSprite == null ) {
                                        drawButton( displayWidth >> 1, buttonY - 10, 90, 20, dialogParam == 1, true, false );
                                    }
                                    else {
                                        drawButton( displayWidth >> 1, buttonY, 0, 0, dialogParam == 1, true, false );
                                    }
                                    sprites[69].setPalette( dialogParam == 1 ? 3 : 0 );
                                    sprites[69].drawString( graphics, getString( 6 ), displayWidth >> 1, buttonY, Graphics.HCENTER | Graphics.VCENTER );
                                    buttonY += 35;
                                    if ( buttonSprite == null ) {
                                        drawButton( displayWidth >> 1, buttonY - 10, 90, 20, dialogParam == 0, true, false );
                                    }
                                    else {
                                        drawButton( displayWidth >> 1, buttonY, 0, 0, dialogParam == 0, true, false );
                                    }
                                    sprites[69].setPalette( dialogParam == 0 ? 3 : 0 );
                                    sprites[69].drawString( graphics, getString( 7 ), displayWidth >> 1, buttonY, Graphics.HCENTER | Graphics.VCENTER );
                                    graphics.setColor( -1 );
                                    drawTriangle( displayWidth >> 1, buttonY + 20, 1, 5 );
                                }
                            }
                            needsRepaint = true;
                            // The state's softkeys are saved, replaced with the dialog's own pair
                            // for drawing, and restored afterwards, so the state does not lose its
                            // settings.
                            int savedLeft = leftSoftKey;
                            int savedRight = rightSoftKey;
                            boolean savedVisible = dialogSoftKeys;
                            if ( dialogType == 1 ) {
                                if ( dialogCancelable ) {
                                    setSoftKeys( 0, 2, true );
                                }
                                else {
                                    setSoftKeys( 0, -1, true );
                                }
                            }
                            else {
                                setSoftKeys( 1, -1, true );
                            }
                            drawSoftKeys();
                            // With isReleaseBuild the saved pair is passed back in reverse order.
                            if ( Settings.isReleaseBuild ) {
                                setSoftKeys( savedRight, savedLeft, savedVisible );
                            }
                            else {
                                setSoftKeys( savedLeft, savedRight, savedVisible );
                            }
                            // needsRepaint is cleared only here, so the dialog is redrawn only when
                            // something asks for it again.
                            needsRepaint = false;
                        }
                    }
                    else {
                        handleState( 2 );
                        drawSoftKeys();
                    }
                    // Example: a timer of 300 forces redraws in three frames (300, 189, 78), then
                    // reaches -33 and rests at -1.
                    if ( redrawTimer > 0 ) {
                        needsRepaint = true;
                        redrawTimer -= frameStep;
                    }
                    else {
                        redrawTimer = -1;
                    }
                }
            }
            catch ( Exception e ) {
                loopState = -1;
            }
            // Collects garbage early once free memory falls below 10000 bytes, instead of waiting
            // for an allocation to fail.
            if ( Runtime.getRuntime().freeMemory() < 10000 ) {
                System.gc();
            }
            painting = false;
            paintGraphics = null;
        }
    }

    /**
     * Ignored until startGame has allocated the arrays. Auto-repeat events do nothing while the
     * key is already counted as held.
     */
    protected final void keyPressed( int keyCode ) {
        byte action = keyToAction( keyCode );
        if ( keyCounters == null ) {
            return;
        }
        if ( keyCounters[action] > 0 ) {
            return;
        }
        // A press that arrives before the previous release has been seen overwrites that release,
        // so the frame sees a fresh press.
        if ( keyCounters[action] < 0 ) {
            keyCounters[action] = 0;
        }
        if ( keyCounters[action] < 126 ) {
            keyCounters[action]++;
        }
    }

    /**
     * Only a held key can be released. Negating keeps the hold count, and the next frame reports
     * it once.
     */
    protected final void keyReleased( int keyCode ) {
        byte action = keyToAction( keyCode );
        if ( keyCounters == null ) {
            return;
        }
        // a negative value marks a key released since the last frame
        if ( keyCounters[action] > 0 ) {
            keyCounters[action] = (byte) -keyCounters[action];
        }
    }

    /**
     * Maps one key code to an action; any earlier binding for the same code is removed first.
     */
    private static void bindKey( boolean flag, int keyCode, int action ) {
        Integer key = new Integer( keyCode );
        if ( keyMapPrimary.get( key ) != null ) {
            keyMapPrimary.remove( key );
        }
        keyMapPrimary.put( key, new Integer( action ) );
    }

    /**
     * Looks in the primary map, then the secondary map. Unmapped codes, and every code before the
     * primary map exists, go to action 0.
     */
    private static byte keyToAction( int keyCode ) {
        // Negative codes are folded onto their positive value, so -6 and 6 map to the same action.
        if ( keyCode < 0 ) {
            keyCode = -keyCode;
        }
        Integer key = new Integer( keyCode );
        if ( keyMapPrimary == null ) {
            return 0;
        }
        Integer action = (Integer) keyMapPrimary.get( key );
        if ( action != null ) {
            return action.byteValue();
        }
        Integer secondary = (Integer) keyMapSecondary.get( key );
        if ( secondary != null ) {
            return secondary.byteValue();
        }
        return 0;
    }

    /**
     * Clears both the snapshot and the live counters, so nothing pressed before the call counts as
     * held or as released.
     */
    public static void clearKeys() {
        if ( keySnapshot != null && keyCounters != null ) {
            for ( int i = 0; i < keyCount; i++ ) {
                keySnapshot[i] = 0;
                keyCounters[i] = 0;
            }
        }
    }

    /**
     * True on the pressed frame and while held; false in the frame that reports a release.
     */
    public static boolean isKeyHeld( int action ) {
        if ( keySnapshot[action] > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Scans from the highest action down, so when several keys are pressed in the same frame the
     * highest index is returned; -1 if there is none.
     */
    private static int findJustPressed() {
        int i = keyCount;
        while ( --i >= 0 ) {
            if ( keySnapshot[i] == 1 ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Also scans downward, so the dialog handler sees at most one release per frame, the highest
     * action first.
     */
    private static int findJustReleased() {
        int i = keyCount;
        while ( --i >= 0 ) {
            if ( keySnapshot[i] < 0 ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only in the first frame after a press. A press and release within one frame shows only
     * as a release.
     */
    public static boolean isKeyPressed( int action ) {
        if ( keySnapshot[action] == 1 ) {
            return true;
        }
        return false;
    }

    // rounds an 8.8 fixed-point value to an integer
    static final int fixedToInt( int value ) {
        // Adds one half before shifting. Example: 384 (1.5) becomes 512 >> 8 = 2, and 383 becomes
        // 1.
        return value + ( fixedOne >> 1 ) >> 8;
    }

    static final int dot( int x1, int y1, int x2, int y2 ) {
        return x1 * x2 + y1 * y2;
    }

    /**
     * Returns a value from min up to max - 1, or max when the two are equal; the absolute value of
     * nextInt feeds the modulo.
     */
    static int randomRange( int min, int max ) {
        if ( max != min ) {
            int next = random.nextInt();
            if ( next < 0 ) {
                next = -next;
            }
            // Example: min 3 and max 7 give 3 plus a remainder of 0 to 3, so the result is 3 to 6.
            return min + next % ( max - min );
        }
        return max;
    }

    /**
     * With 1024 steps per turn: 90 becomes 256, 180 becomes 512, and 360 becomes 1024.
     */
    static final int degreesToAngle( int degrees ) {
        return degrees * angleUnit / 360;
    }

    /**
     * Uses sin(a) = cos(90° - a), so both functions share the one table.
     */
    static final int sin( int angle ) {
        return cos( angle90 - angle );
    }

    // looks up the quarter-wave table and mirrors it into the other quadrants
    static int cos( int angle ) {
        // Cosine is even, so negative angles are mirrored; the mask then wraps any angle into one
        // turn, which works because 1024 is a power of two.
        if ( angle < 0 ) {
            angle = -angle;
        }
        // The table must hold 257 entries, indices 0 to 256. Example: 600 falls in the third
        // quadrant and returns -cosTable[88].
        int index = angle & ( angle360 - 1 );
        if ( index <= angle90 ) {
            return cosTable[index];
        }
        if ( index < angle180 ) {
            return -cosTable[angle180 - index];
        }
        if ( index <= angle270 ) {
            return -cosTable[index - angle180];
        }
        return cosTable[angle360 - index];
    }

    /**
     * The result is sin/cos in 8.8 fixed point, whatever scale the table uses; at zero cosine it
     * returns Integer.MAX_VALUE instead of dividing.
     */
    static int tan( int angle ) {
        int cosine = cos( angle );
        if ( cosine == 0 ) {
            return Integer.MAX_VALUE;
        }
        return ( sin( angle ) << 8 ) / cosine;
    }

    // table-based square root, scaling the input into the table range
    static int sqrt( int value ) {
        // Each branch shifts the input right by an even count 2k, bringing it into table indices
        // 64 to 255, and shifts the entry by k the other way. That only gives consistent results
        // if entry i holds about 16·√i.
        if ( value >= 65536 ) {
            if ( value >= 16777216 ) {
                if ( value >= 268435456 ) {
                    if ( value >= 1073741824 ) {
                        // Example: 1000000 falls in the 262144 branch; 1000000 >> 12 = 244, an
                        // entry near 250, shifted left by 2, gives about 1000.
                        return sqrtTable[value >> 24] << 8;
                    }
                    return sqrtTable[value >> 22] << 7;
                }
                if ( value >= 67108864 ) {
                    return sqrtTable[value >> 20] << 6;
                }
                return sqrtTable[value >> 18] << 5;
            }
            if ( value >= 1048576 ) {
                if ( value >= 4194304 ) {
                    return sqrtTable[value >> 16] << 4;
                }
                return sqrtTable[value >> 14] << 3;
            }
            if ( value >= 262144 ) {
                return sqrtTable[value >> 12] << 2;
            }
            return sqrtTable[value >> 10] << 1;
        }
        if ( value >= 256 ) {
            if ( value >= 4096 ) {
                if ( value >= 16384 ) {
                    return sqrtTable[value >> 8];
                }
                return sqrtTable[value >> 6] >> 1;
            }
            if ( value >= 1024 ) {
                return sqrtTable[value >> 4] >> 2;
            }
            return sqrtTable[value >> 2] >> 3;
        }
        // Small inputs index the table directly and divide by 16; negative inputs give 0.
        if ( value >= 0 ) {
            return sqrtTable[value] >> 4;
        }
        return 0;
    }

    /**
     * Edges are inclusive: rectangles that only touch count as overlapping.
     */
    static final boolean rectsOverlap( int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2 ) {
        if ( right1 < left2 ) {
            return false;
        }
        if ( left1 > right2 ) {
            return false;
        }
        if ( bottom1 < top2 ) {
            return false;
        }
        if ( top1 > bottom2 ) {
            return false;
        }
        return true;
    }

    // A rectangle with no extent, as GameState.rectsIntersect tests it.
    static boolean isZeroRect( int[] rect ) {
        return rect[0] == rect[2] && rect[1] == rect[3];
    }

    /**
     * The 64-bit product avoids overflow before rounding. Example: 512 (2.0) times 384 (1.5) gives
     * (196608 + 128) >> 8 = 768 (3.0).
     */
    static int fixedMul( int a, int b ) {
        return (int) ( (long) a * b + ( fixedOne >> 1 ) >> 8 );
    }

    /**
     * Divides with one extra bit of precision, adds 1, then halves, which rounds. Example: 256 /
     * 768 gives 131072 / 768 = 170, then 171 >> 1 = 85, about 0.33. A b of zero throws
     * ArithmeticException.
     */
    static int fixedDiv( int a, int b ) {
        return (int) ( ( (long) a << 8 << 1 ) / b + 1L ) >> 1;
    }

    static final int abs( int value ) {
        return Math.abs( value );
    }

    /**
     * The result is never below 560.
     */
    static final int clampMinimum( int value, int other ) {
        return Math.max( value, 560 );
    }

    /**
     * Reads the current chunk's offset table from the stream: one more offset than it has entries,
     * so the last entry's length is known.
     */
    private static void readChunkOffsets() {
        int count;
        // Example: with 50 entries and chunk starts {0, 20, 35}, chunk 1 holds 15 entries and
        // reads 16 offsets, and the last chunk also holds 15.
        if ( currentChunk == chunkCount - 1 ) {
            count = totalEntries - chunkStarts[currentChunk];
        }
        else {
            count = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        entryOffsets = new int[count + 1];
        for ( int i = 0; i < count + 1; i++ ) {
            // Each offset is four bytes, least significant first.
            entryOffsets[i] = readByte() & 0xff | ( readByte() & 0xff ) << 8 | ( ( readByte() & 0xff ) << 16 | ( readByte() & 0xff ) << 24 );
        }
    }

    /**
     * Opens a class-path resource and reads its header: entry total, chunk count, each chunk's
     * first entry index, then chunk 0's offsets. It does nothing if the same name is already open,
     * so callers can call it again without cost.
     */
    static final void openResource( String name ) {
        sourceType = 1;
        // A null name on either side always forces a reopen; seekEntry relies on this by clearing
        // resourceName first.
        if ( resourceName == null || name == null || name.compareTo( resourceName ) != 0 ) {
            closeResource();
            resourceName = name;
            sourceBytes = null;
            sourceOffset = 0;
            assetStream = openStream( resourceName );
            totalEntries = (short) readUnsignedShort();
            chunkStarts = new short[chunkCount = (short) readUnsignedShort()];
            for ( int i = 0; i < chunkCount; i++ ) {
                chunkStarts[i] = (short) readUnsignedShort();
            }
            currentChunk = 0;
            readChunkOffsets();
        }
    }

    /**
     * Type 3 reads from sourceBytes starting at sourceOffset; type 1 loads a class-path resource.
     * Any other type gives null.
     */
    private static InputStream openStream( String name ) {
        InputStream stream = null;
        if ( sourceType == 3 ) {
            stream = new ByteArrayInputStream( sourceBytes, sourceOffset, sourceBytes.length - sourceOffset );
        }
        else if ( sourceType != 2 && sourceType == 1 ) {
            stream = "".getClass().getResourceAsStream( name );
        }
        return stream;
    }

    /**
     * Closes the stream and, for the byte-array source, drops the array so it can be collected.
     */
    private static void closeResource() {
        closeStream();
        if ( sourceType == 3 ) {
            sourceBytes = null;
        }
        System.gc();
    }

    /**
     * Close failures are ignored; the reference and position are reset either way.
     */
    private static final void closeStream() {
        if ( assetStream != null ) {
            try {
                assetStream.close();
            }
            catch ( Exception e ) {}
            assetStream = null;
        }
        assetCursor = 0;
    }

    // positions the stream at the given entry and returns its remaining length
    private static int seekEntry( int index ) {
        int chunk;
        // Finds the last chunk whose first entry is at or below index. Example: starts {0, 20, 35}
        // with index 27 give chunk 1, local entry 7.
        for ( chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > index; chunk-- ) {}
        // Switching chunks reloads the offset table. Chunk 0 goes through openResource to read the
        // main header again; every other chunk lives in its own resource named with a "." and the
        // chunk number, which begins directly with its offset table.
        if ( currentChunk != chunk ) {
            currentChunk = chunk;
            closeResource();
            if ( currentChunk == 0 ) {
                String name = resourceName;
                resourceName = null;
                openResource( name );
            }
            else {
                assetStream = openStream( new StringBuffer().append( resourceName ).append( "." ).append( currentChunk ).toString() );
                readChunkOffsets();
            }
        }
        else if ( assetStream == null ) {
            if ( currentChunk == 0 ) {
                String name = resourceName;
                resourceName = null;
                openResource( name );
            }
            else {
                assetStream = openStream( new StringBuffer().append( resourceName ).append( "." ).append( currentChunk ).toString() );
            }
        }
        // The entry's start and length come from the offset table, relative to the chunk's first
        // entry.
        int local = index - chunkStarts[currentChunk];
        int start = entryOffsets[local];
        int length = entryOffsets[local + 1] - entryOffsets[local];
        int skip = start;
        if ( assetCursor != skip ) {
            // Streams only move forward, so an entry that lies behind the current position means
            // reopening the file from the start and skipping the full offset.
            if ( assetCursor > skip ) {
                closeStream();
                if ( currentChunk == 0 ) {
                    assetStream = openStream( resourceName );
                }
                else {
                    assetStream = openStream( new StringBuffer().append( resourceName ).append( "." ).append( currentChunk ).toString() );
                }
            }
            else {
                // Otherwise only the gap from the current position is skipped.
                skip -= assetCursor;
            }
            skipBytes( skip );
        }
        readPending = false;
        // The entry's first byte is consumed into entryHeader and left out of the returned length;
        // an empty entry returns 0 without reading anything.
        if ( length > 0 ) {
            entryHeader = readByte() & 0xff;
            length--;
        }
        return length;
    }

    /*
     * Gathers the static services the rest of the program relies on: a little-endian reader over a
     * shared asset stream, a recursive decoder for typed nested arrays, string tables held in numbered
     * chunks, a single-record save slot, and thin wrappers over the shared Graphics, plus a
     * fixed-point gradient filler. Reading goes through the shared assetStream field, with assetCursor
     * and decodedBytes counting consumed bytes, so readers must run in stream order; loadStrings
     * swaps the stream out and back. Chunk strings are looked up by a packed key that picks a chunk
     * and an entry in its offset table. Every drawing helper targets the static graphics field, which
     * must be set before any of them runs.
     */

     /**
      * Allocates an array of the length that seekEntry returns, then fills it from the asset
      * stream.
      */
     static final byte[] readByteArray(int entry) {
        int len = seekEntry(entry);
        byte[] b;
        readFully(b = new byte[len], 0, b.length);
        return b;
     }

     /**
      * Zero returns at once; otherwise the bytes are either skipped on the stream or read in
      * 256-byte pieces into a scratch buffer. Example: count 600 reads 256, then 256, then 88.
      */
     private static void skipBytes(int count) {
        if (count == 0) {
           return;
        }

        if (sourceType == 3) {
           // The cursor moves by the full count before skipping, so it advances even if a skip
           // fails.
           assetCursor += count;

           try {
              do {
                 if (count <= 0) {
                    return;
                 }

                 // skip may move fewer bytes than asked for, so the loop repeats until count
                 // reaches zero.
                 count -= (int)assetStream.skip((long)count);
              } while (true);
           } catch (Exception e) {
              return;
           }
        }

        if (skipBuffer == null) {
           skipBuffer = new byte[256];
        }

        while (count > 256) {
           readFully(skipBuffer, 0, 256);
           count -= 256;
        }

        if (count > 0) {
           readFully(skipBuffer, 0, count);
        }
     }

     /**
      * Any I/O error is swallowed and 0 is returned; at end of stream the value is -1. The cursor
      * advances by one either way.
      */
     private static int readByte() {
        int value = 0;

        try {
           value = assetStream.read();
        } catch (Exception e) {
        }

        assetCursor++;
        return value;
     }

     /**
      * Little-endian: the first byte read is the low byte, because Java evaluates the left operand
      * first. Example: bytes 0x34 then 0x12 give 0x1234.
      */
     private static int readUnsignedShort() {
        return readByte() & 0xff | (readByte() & 255) << 8;
     }

     /**
      * Loops because a single read may return fewer bytes than asked for; the cursor advances by
      * len even when an error stops the loop early.
      */
     private static int readFully(byte[] b, int off, int len) {
        int o = 0;
        int l = len;

        try {
           while (l > 0) {
              int n = assetStream.read(b, o, l);
              l -= n;
              o += n;
           }
        } catch (Exception e) {
        }

        assetCursor += len;
        return len;
     }

     /**
      * Positions the stream through seekEntry, then decodes one value with readValue, adding the
      * bytes it counted to assetCursor so the cursor stays in step with the stream.
      */
     private static Object readObject(int entry) {
        seekEntry(entry);
        decodedBytes = 0;

        Object value = readValue(assetStream);
        assetCursor += decodedBytes;
        return value;
     }

     /**
      * Loads only once: after stringBytes is set, later calls do nothing, even with a different
      * file. The table format is a count byte, then for each entry a length byte and that many
      * bytes, so there are at most 255 entries of at most 255 bytes each.
      */
     private static void loadStrings(String file) {
        InputStream oldAsset;
        if (stringBytes == null) {
           oldAsset = assetStream;
           // The readers always use assetStream, so the file's stream is swapped in here and the
           // previous one is put back after closing.
           assetStream = openStream(file);

           stringBytes = new byte[readByte()][];
           int count;
           for (int i = 0; i < (count = stringBytes.length); i++) {
              stringBytes[i] = new byte[readByte()];
              readFully(stringBytes[i], 0, stringBytes[i].length);
           }

           try {
              assetStream.close();
           } catch (Exception e) {
           }

           assetStream = oldAsset;
        }
     }

     /**
      * Requires loadStrings to have run. An index at or past the end, or a decoding failure,
      * yields an empty string rather than null.
      */
     static String getString2(int index) {
        if (index >= stringBytes.length) {
           return "";
        } else {
           try {
              return new String(stringBytes[index], "UTF-8");
           } catch (Exception e) {
              return "";
           }
        }
     }

     static final int getScreenWidth() {
        return displayWidth;
     }

     static final int getScreenHeight() {
        return displayHeight;
     }

     static final void collectGarbage() {
        System.gc();
     }

     static final void setColor(int rgb) {
        graphics.setColor(rgb);
     }

     /**
      * Packs the components into an opaque ARGB value; each must lie in 0 to 255 or its bits spill
      * into the next channel. Example: 255, 128, 0 gives 0xFFFF8000.
      */
     private static void setColorRgb(int r, int g, int b) {
        graphics.setColor(0xff000000 | (r << 16) | (g << 8) | b);
     }

     static final void setClip(int x, int y, int width, int height) {
        setClipRect(graphics, x, y, width, height);
     }

     static final int getClipX2(Graphics g) {
        return g.getClipX();
     }

     static final int getClipY2(Graphics g) {
        return g.getClipY();
     }

     static final int getClipWidth2(Graphics g) {
        return g.getClipWidth();
     }

     static final int getClipHeight2(Graphics g) {
        return g.getClipHeight();
     }

     static final void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
     }

     static final void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
     }

     static final boolean isNotNull(Graphics g) {
        return g != null;
     }

     private static void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
     }

     static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
     }

     static final void fillRect(int x, int y, int width, int height) {
        fillRect(graphics, x, y, width, height);
     }

     static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
     }

     static final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
     }

     static final void fillArc(int x, int y, int width, int height, int start, int angle) {
        graphics.fillArc(x, y, width, height, start, angle);
     }

     static final void drawArc(int x, int y, int width, int height, int start, int angle) {
        graphics.drawArc(x, y, width, height, start, angle);
     }

     static final void drawImage(Graphics g, Image img, int x, int y, int align) {
        // the align argument is ignored; images are always anchored top-left
        try {
           g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
     }

     /**
      * Thin wrapper over the MIDP RGB image factory; processAlpha decides whether the top byte of
      * each pixel is used as transparency.
      */
     static final Image createImage(int[] imageData, int imageWidth, int imageHeight, boolean processAlpha) {
        return Image.createRGBImage(imageData, imageWidth, imageHeight, processAlpha);
     }

     /**
      * With a nonzero transform, the pixels are first passed through Sprite.transformPixels;
      * without one, the caller's scan length is used unchanged.
      */
     static final void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean usePalette, int transform) {
        int h = height;
        int w = width;
        int s = scanlength;
        int[] pixels = rgbData;
        if (transform != 0) {
           if ((transform & 4) != 0) {
              // transforms with this bit swap width and height
              int oldWidth = w;
              w = h;
              h = oldWidth;
              // The transformed buffer has no padding, so the scan length becomes the new width.
              s = w;
           }

           pixels = Sprite.transformPixels(pixels, w, h, transform);
        }

        // The translation is removed, the pixels are drawn at coordinates shifted by it, and then
        // it is restored, so they land at the same spot relative to the caller's origin and the
        // caller's translation is left unchanged.
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);
        g.drawRGB(pixels, offset, s, x + tx, y + ty, w, h, processAlpha);
        g.translate(tx, ty);
     }

     /**
      * Returns the MIDlet's answer, or false if the request throws.
      */
     private static boolean platformRequest(String url) {
        try {
           return midlet.platformRequest(url);
        } catch (Exception e) {
           return false;
        }
     }

     /**
      * Stores the value low byte first and returns the offset just past it, so calls can be
      * chained.
      */
     static int writeShort(byte[] data, int offset, short val) {
        int o = offset;
        data[o++] = (byte)val;
        data[o++] = (byte)(val >>> 8);
        return o;
     }

     /**
      * Little-endian, returning the next offset. Example: 0x01020304 at offset 0 writes 04 03 02
      * 01 and returns 4.
      */
     static int writeInt(byte[] data, int offset, int val) {
        int o = offset;
        data[o++] = (byte)val;
        data[o++] = (byte)(val >>> 8);
        data[o++] = (byte)(val >>> 16);
        data[o++] = (byte)(val >>> 24);
        return o;
     }

     /**
      * The cast to short sign-extends, so bytes FF FF read back as -1.
      */
     static short readShort(byte[] data, int offset) {
        int o = offset;
        return (short)((data[o++] & 255) | (data[o] & 255) << 8);
     }

     static int readInt(byte[] data, int offset) {
        int o = offset;
        return data[o++] & 255
            | (data[o++] & 255) << 8
            | (data[o++] & 255) << 16
            | (data[o] & 255) << 24;
     }

     /**
      * Decodes one self-describing array. Example: header 0x21 gives element width 2 and kind 1
      * with a one-byte count, so it reads that many 16-bit little-endian shorts. Any exception
      * makes the whole value, or that nested element, null.
      */
     private static Object readValue(InputStream is) {
        int count = 0;

        try {
           // header: high nibble is the element width, bit 3 selects a two-byte count,
           // the low bits select the kind of array
           int header = readUnsignedByte(is);
           int width = header >> 4;
           int kind = header & 7;
           if ((header & 8) != 0) {
              count = readStreamShort(is);
           } else {
              count = readUnsignedByte(is);
           }

           int s;
           // Kind 0 always reads plain bytes whatever the width. Kind 1 reads sign-extended bytes
           // when the width is 0 and shorts otherwise. Kind 2 reads bytes, shorts or 32-bit ints
           // for widths 0, 1 and other values.
           switch (kind) {
              case 0:
                 byte[] b = new byte[count];
                 for (s = 0; s < b.length; s++) {
                    b[s] = (byte)readUnsignedByte(is);
                 }

                 return b;
              case 1:
                 short[] sh = new short[count];
                 if (width == 0) {
                    for (s = 0; s < sh.length; s++) {
                       sh[s] = (short)((byte)readUnsignedByte(is));
                    }
                 } else {
                    for (s = 0; s < sh.length; s++) {
                       sh[s] = (short)readStreamShort(is);
                    }
                 }

                 return sh;
              case 2:
                 int[] intArray = new int[count];
                 if (width == 0) {
                    for (s = 0; s < intArray.length; s++) {
                       intArray[s] = (byte)readUnsignedByte(is);
                    }
                 } else if (width == 1) {
                    for (s = 0; s < intArray.length; s++) {
                       intArray[s] = (short)readStreamShort(is);
                    }
                 } else {
                    for (s = 0; s < intArray.length; s++) {
                       intArray[s] = readStreamInt(is);
                    }
                 }

                 return intArray;
              default:
                 Object[] outer;
                 // Kinds 3 to 7 build an outer array whose element type comes from the low two
                 // bits: 0 for bytes, 1 for shorts, 2 or 3 for ints. Width 2 makes it
                 // two-dimensional and any other width three-dimensional.
                 switch (kind & 3) {
                    case 0:
                       if (width == 2) {
                          byte[][] bytes;
                          outer = bytes = new byte[count][];
                       } else {
                          byte[][][] bytes;
                          outer = bytes = new byte[count][][];
                       }
                       break;
                    case 1:
                       if (width == 2) {
                          short[][] shorts;
                          outer = shorts = new short[count][];
                       } else {
                          short[][][] shorts;
                          outer = shorts = new short[count][][];
                       }
                       break;
                    default:
                       if (width == 2) {
                          int[][] ints;
                          outer = ints = new int[count][];
                       } else {
                          int[][][] ints;
                          outer = ints = new int[count][][];
                       }
                 }

                 for (int i = 0; i < outer.length; i++) {
                    // Each element is a complete value with its own header, read recursively.
                    outer[i] = readValue(is);
                 }

                 return outer;
           }
        } catch (Exception ex) {
           return null;
        }
     }

     /**
      * Counts only bytes actually read; at end of stream it returns -1 without counting.
      */
     private static int readUnsignedByte(InputStream is) throws IOException {
        int c;
        if ((c = is.read()) >= 0) {
           decodedBytes++;
        }

        return c;
     }

     private static int readStreamShort(InputStream is) throws IOException {
        return readUnsignedByte(is) & 0xff
            | (readUnsignedByte(is) & 255) << 8;
     }

     private static int readStreamInt(InputStream is) throws IOException {
        return readUnsignedByte(is) & 0xff
            | (readUnsignedByte(is) & 255) << 8
            | (readUnsignedByte(is) & 255) << 16
            | (readUnsignedByte(is) & 255) << 24;
     }

     /**
      * Adds len to the counter even when the read stops early.
      */
     private static int readStreamFully(InputStream is, byte[] b, int off, int len) {
        int l = len;

        try {
           int o = 0;
           while (l > 0) {
              int n = is.read(b, o, l);
              l -= n;
              o += n;
           }
        } catch (Exception e) {
        }

        decodedBytes += len;
        return len;
     }

     /**
      * Indices outside 0 to 14 yield null.
      */
     private static String getLanguageCode(int index) {
        switch (index) {
           case 0: return languageEn;
           case 1: return languageDe;
           case 2: return languageFr;
           case 3: return languageIt;
           case 4: return languageEs;
           case 5: return languageBr;
           case 6: return languagePt;
           case 7: return languageJp;
           case 8: return languageCn;
           case 9: return languageKr;
           case 10: return languageRu;
           case 11: return languageTr;
           case 12: return languagePl;
           case 13: return languageCz;
           case 14: return languageNl;
        }

        return null;
     }

     /**
      * Reads a chunk id byte, a 32-bit string count capped at 1024, that many end offsets, then a
      * data block sized by the last offset. It returns the id, which is 0 if the first read
      * failed.
      */
     private static int readChunk(InputStream is) {
        int chunk = 0;

        try {
           chunk = readUnsignedByte(is);
           stringCounts[chunk] = readStreamInt(is);
           // The cap matches the 10-bit string index used by getChunkString.
           if (stringCounts[chunk] > 1024) {
              stringCounts[chunk] = 1024;
           }

           stringOffsets[chunk] = new int[stringCounts[chunk] + 1];

           for (int i = 1; i < stringCounts[chunk] + 1; i++) {
              stringOffsets[chunk][i] = readStreamInt(is);
           }

           stringData[chunk] = new byte[stringOffsets[chunk][stringCounts[chunk]]];
           readStreamFully(is, stringData[chunk], 0, stringData[chunk].length);
        } catch (Exception e) {
        }

        return chunk;
     }

     /**
      * Any chunk already on this channel is released first. The channel tables are created on
      * first use with every slot set to -1.
      */
     private static void loadChunk(String file, int channel) {
        releaseChunk(channel);
        openResource(file);
        seekEntry(channel);
        if (channelChunks == null) {
           channelChunks = new int[32];

           for (int j = 0; j < 32; j++) {
              channelChunks[j] = -1;
           }

           stringData = new byte[32][];
           stringOffsets = new int[32][];
           stringCounts = new int[32];
        }

        channelChunks[channel] = readChunk(assetStream);
        closeResource();
     }

     /**
      * Decodes one-, two- and three-byte UTF-8 sequences into chars. A malformed or truncated
      * sequence makes the whole result an empty string. The char array needs no more than length
      * slots because each char uses at least one byte.
      */
     private static String decodeUtf8(byte[] buffer, int offset, int length) {
        char[] chars = new char[length];
        int used = 0;

        int p;
        for (p = offset; p < offset + length; used++) {
           if ((buffer[p] & 128) == 0) {
              chars[used] = (char)buffer[p++];
           } else if ((buffer[p] & 224) == 224 && p + 2 < offset + length && (buffer[p + 1] & 192) == 128 && (buffer[p + 2] & 192) == 128) {
              chars[used] = (char)(((buffer[p] & 15) << 12) | ((buffer[p + 1] & 63) << 6) | (buffer[p + 2] & 63));
              p += 3;
           } else {
              if ((buffer[p] & 192) != 192 || p + 1 >= offset + length || (buffer[p + 1] & 192) != 128) {
                 return "";
              }

              chars[used] = (char)(((buffer[p] & 31) << 6) | (buffer[p + 1] & 63));
              p += 2;
           }
        }

        return new String(chars, 0, used);
     }

     /**
      * The key packs the chunk id above bit 10 and the string index in the low 10 bits. Example:
      * 2051 is chunk 2, string 3. A zero-length entry, or any failure such as an unloaded chunk,
      * returns null.
      */
     private static String getChunkString(int key) {
        int c = key >> 10;
        int i = key & 1023;

        try {
           int length;
           if ((length = stringOffsets[c][i + 1] - stringOffsets[c][i]) == 0) {
              return null;
           } else if (!encoding.equals("UTF-8")) {
              return new String(stringData[c], stringOffsets[c][i], length, encoding);
           } else {
              return decodeUtf8(stringData[c], stringOffsets[c][i], length);
           }
        } catch (Exception localException) {
           return null;
        }
     }

     /**
      * Drops the chunk's arrays so they can be collected and marks the channel empty; an empty
      * channel, or tables never created, is left alone.
      */
     private static void releaseChunk(int channel) {
        if (channelChunks != null) {
           int chunk;
           if ((chunk = channelChunks[channel]) == -1) {
              return;
           }

           stringOffsets[chunk] = null;
           stringData[chunk] = null;
           stringCounts[chunk] = 0;
           channelChunks[channel] = -1;
        }
     }

     /**
      * Replaces each %sN, where N is a digit from 0 to 9, with arguments[N]. Example: "Hit %s0 of
      * %s1" with {"3","5"} gives "Hit 3 of 5". A % not followed by s and a digit is kept as it is,
      * and a pattern with no % is returned unchanged.
      */
     private static String formatMessage(String pattern, String[] arguments) {
        String result = "";
        int start = 0;
        int i;
        if ((i = pattern.indexOf('%')) < 0) {
           return pattern;
        } else {
           do {
              // With no more markers, or a % as the last character, the rest of the pattern after
              // the last replacement is appended.
              if ((i = pattern.indexOf('%', i)) < 0 || i == pattern.length() - 1) {
                 result = result + pattern.substring(start);
                 break;
              }

              if (pattern.charAt(i + 1) != 's') {
                 i++;
                 continue;
              }

              int j = -1;
              if (i + 2 < pattern.length()) {
                 j = pattern.charAt(i + 2) - '0';
              }

              if (j < 0 || j > 9) {
                 i++;
              } else {
                 result = result + pattern.substring(start, i);
                 result = result + arguments[j];
                 // Skips the three marker characters, and the next literal run starts after them.
                 start = i = i + 3;
              }
           } while (i >= 0);

           return result;
        }
     }

     /**
      * The field is cleared even if closing fails, so the next open starts fresh.
      */
     private static void closeStore() {
        if (recordStore == null) {
           return;
        }

        try {
           recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        recordStore = null;
     }

     private static void openStore(String recordStoreName) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(recordStoreName, true);
     }

     /**
      * Opens the store, creating it if it is missing, and returns record 1 if there are any
      * records, or null otherwise. The store is always closed afterwards.
      */
     private static byte[] readRecord(String recordStoreName) {
        byte[] record = null;

        try {
           openStore(recordStoreName);
           if (recordStore.getNumRecords() > 0) {
              record = recordStore.getRecord(1);
           }
        } catch (RecordStoreException e) {
           record = null;
        }

        closeStore();
        return record;
     }

     /**
      * Overwrites record 1 when the store has records and adds a new one otherwise; failures are
      * swallowed and the store is always closed.
      */
     private static void writeRecord(String recordStoreName, byte[] data) {
        int len = data.length;
        int off = 0;

        try {
           openStore(recordStoreName);
           if (recordStore.getNumRecords() > 0) {
              recordStore.setRecord(1, data, off, len);
           } else {
              recordStore.addRecord(data, off, len);
           }
        } catch (RecordStoreException e) {
        }

        closeStore();
     }

     /**
      * Fills the area with one line per row or column, stepping each color channel in 16.16 fixed
      * point. Direction 4 runs right to left, 8 left to right, 16 bottom to top and 32 top to
      * bottom; any other value draws nothing. Example: red from 0 to 255 over 256 columns gives
      * 255 steps of 65536, so the red value rises by 1 per column.
      */
     public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int direction) {
        int sr = startColor >> 16 & 0xff;
        int sg = startColor >> 8 & 0xff;
        int sb = startColor & 0xff;
        int er = endColor >> 16 & 0xff;
        int eg = endColor >> 8 & 0xff;
        int eb = endColor & 0xff;
        int dr = er - sr;
        int dg = eg - sg;
        int db = eb - sb;
        int right = x + width - 1;
        int bottom = y + height - 1;
        int fr = sr << 16;
        int fg = sg << 16;
        int fb = sb << 16;
        switch (direction) {
           case 4: {
              int steps = right - x;
              // Steps is the extent minus one, so the area must be at least 2 pixels along the
              // gradient or this division throws.
              int sdr = (dr << 16) / steps;
              int sdg = (dg << 16) / steps;
              int sdb = (db << 16) / steps;

              // Loops steps plus one times, and integer division can leave the last line slightly
              // short of the end color.
              for (int ix = right; ix >= x; fb += sdb) {
                 setColorRgb(fr >> 16, fg >> 16, fb >> 16);
                 drawLine(ix, y, ix, bottom);
                 ix--;
                 fr += sdr;
                 fg += sdg;
              }
              break;
           }
           case 8: {
              int steps = right - x;
              int sdr = (dr << 16) / steps;
              int sdg = (dg << 16) / steps;
              int sdb = (db << 16) / steps;

              for (int ix = x; ix <= right; fb += sdb) {
                 setColorRgb(fr >> 16, fg >> 16, fb >> 16);
                 drawLine(ix, y, ix, bottom);
                 ix++;
                 fr += sdr;
                 fg += sdg;
              }
              break;
           }
           case 16: {
              int steps = bottom - y;
              int sdr = (dr << 16) / steps;
              int sdg = (dg << 16) / steps;
              int sdb = (db << 16) / steps;

              for (int iy = bottom; iy >= y; fb += sdb) {
                 setColorRgb(fr >> 16, fg >> 16, fb >> 16);
                 drawLine(x, iy, right, iy);
                 iy--;
                 fr += sdr;
                 fg += sdg;
              }
              break;
           }
           case 32: {
              int steps = bottom - y;
              int sdr = (dr << 16) / steps;
              int sdg = (dg << 16) / steps;
              int sdb = (db << 16) / steps;

              for (int iy = y; iy <= bottom; fb += sdb) {
                 setColorRgb(fr >> 16, fg >> 16, fb >> 16);
                 drawLine(x, iy, right, iy);
                 iy++;
                 fr += sdr;
                 fg += sdg;
              }
           }
        }
     }

   /**
    * Pointer presses, releases and drags are accepted and have no effect.
    */
   protected final void pointerReleased(int x, int y) {
   }

   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerDragged(int x, int y) {
   }
}
