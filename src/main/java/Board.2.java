/*
 * Runs one phase of the current screen: the static state field picks a case, and the event
 * argument picks enter, update, paint, leave, hide or show inside it. Enter phases allocate the
 * sprites, strings and menus that the update and paint phases of the same screen read, so enter
 * has to run first. Screens pass data through shared static fields. Menus read controlMenu and
 * cursor, and prompt answers arrive through actionPending, dialogMessageId and dialogParam.
 * Deferred switches store pendingAction 4 with a target in nextState, while immediate switches
 * call setScreenMode. Most paint phases draw only when needsRepaint or forceRepaint is set, and
 * several states hand whole phases to update methods defined elsewhere in the class.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas that keeps all its screen, menu and loading data in static fields, so every call shares
 * one set of values; the implemented interfaces supply the layout constants, such as
 * ScreenLayout.SCREEN_WIDTH and ViewBounds.PROGRESS_WIDTH, that the screens draw with.
 */
public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {

    /**
     * Holds a state number: it is compared with 2, 15, 28 and 29, and when it equals 28 it is
     * copied straight into nextState, so several screens change their layout or exit target by its
     * value.
     */
    private static int lastKey;
    /**
     * Selects the case of handleState that runs; a value with no case falls to the default and
     * does nothing.
     */
    public static int state;
    public static int currentScreen;
    /**
     * States 2, 25 and 27 act only once this passes 2 or 3, so those screens stay put until it has
     * counted that far.
     */
    private static int frameCounter;
    /**
     * State 2 compares this with 4000: above 4000, and with frameCounter above 2, one script op
     * runs per update; at 4000 or more, with both save flags set, the screen moves to state 4.
     */
    private static int heroIndex;
    private static boolean needsReset;
    /**
     * menuIds, buildingIds, scratchInts, bonusOrder and altOrder are compared with currentMenu2 by
     * reference, not by content, so assigning one of them to currentMenu2 selects which variant of
     * the state 4 loading screen runs.
     */
    private static int[] menuIds;
    private static int[] buildingIds;
    private static int[] scratchInts;
    private static int[] bonusOrder;
    private static int[] altOrder;
    private static String[] labels;
    /**
     * Indexed by keyFireCode in states 25 and 27; an entry equal to 2 skips the GameState reset or
     * reload before state 17 starts.
     */
    static final int[] gridStates;
    private static byte[] blankBytes;
    public static byte[] actorData;
    /**
     * Marker for state 4: scratchInts or altOrder give the variant with scrolling wrapped text and
     * a key prompt; any other marker calls finishLoading right after each script op while hasSaveB
     * is false.
     */
    private static int[] currentMenu2;
    /**
     * Target of a deferred switch, always set together with pendingAction 4 instead of a
     * setScreenMode call; state 31 also reads it on leave to tell which screen comes next.
     */
    private static int nextState;
    /**
     * Shared by two screens: in state 4 it is the index of the current script step that feeds the
     * progress bar, and in state 18 it is the scroll position of the text, starting below the
     * visible window.
     */
    private static int cursorY;
    /**
     * Number of script steps; every progress formula in state 4 divides by it, so it must be
     * non-zero whenever that screen paints.
     */
    private static int scriptLength;
    /**
     * When both hasSaveA and hasSaveB are true state 2 moves on; hasSaveB alone decides in state 4
     * whether script ops still run or the screen waits for a key.
     */
    private static boolean hasSaveA;
    private static boolean hasSaveB;
    /**
     * When fireDown is set and requestTotal is above zero, the progress bar advances inside a
     * script step by scrollStep shares of that step, as traced at the progress calculation.
     */
    private static boolean fireDown;
    private static int scrollStep;
    private static int requestTotal;
    /**
     * Wall-clock time at which state 4 was entered; paint subtracts it from the current time to
     * get the elapsed milliseconds that add bonus points to the percentage.
     */
    private static long elapsedTicks2;
    private static long lastTickMillis;
    /**
     * Added to string ids 81 and 37 to pick the loading screen's message and header, and used as
     * the index into gridStates; state 32 sets it to 0 or -1 before moving to state 7.
     */
    public static int keyFireCode;
    private static byte[] dataBuffer;
    private static short[] levelShorts;
    private static byte[] fileFlags;
    private static int[] costIds;
    private static int[] dirTable;
    private static int[] offsetTable;
    private static int[] helpMenu;
    private static int[] creditsMenu;
    private static int[] pauseMenu;
    private static int[] attackTable;
    private static int[] moveTable;
    private static int[] levelMenu;
    private static int[] cursorPositions;
    private static int[] buildQueue;
    /**
     * Items of the active menu; every lookup ANDs an entry with 268435455 (0x0FFFFFFF), so only
     * the low 28 bits are the item id and the top four bits are ignored.
     */
    private static int[] controlMenu;
    /**
     * Row of controlMenu under the highlight; menus copy it into cursorPositions on leave so the
     * row can be restored later.
     */
    private static int cursor;
    /**
     * Written as 2 when a prompt is opened and as 4 when nextState holds a screen to switch to;
     * handleState never reads it back.
     */
    private static int pendingAction;
    private static boolean flagS2;
    private static boolean flagT2;
    private static boolean flagU2;
    private static boolean drawOverlay;
    /**
     * While true, states 11, 14 and 31 skip drawMenu and leave only the dialog box or background
     * on screen.
     */
    private static boolean confirmed;
    /**
     * Set when a prompt has an answer; the screen clears it, acts on dialogMessageId and
     * dialogParam, and skips normal menu input for that update.
     */
    private static boolean actionPending;
    /**
     * dialogMessageId is the id given to showPrompt and dialogParam the answer; every branch here
     * treats 1 as yes, and state 24 handles 0 and 2 alike.
     */
    private static int dialogMessageId;
    private static int dialogParam;
    /**
     * Two flags toggled by items 11 and 12 in states 11 and 15; state 1 clears both, a yes to
     * prompt 10 sets both, and hasRightSlot picks the first row of the pauseMenu screens.
     */
    private static boolean hasLeftSlot;
    private static boolean hasRightSlot;
    private static int[] dataTable;
    /**
     * fogColor, columnA, charCount and accentColor drive the state 18 scroller: fogColor advances
     * by the scroll speed and wraps at CREDITS_HEIGHT, columnA is fogColor divided by 14, and a
     * text line is drawn whenever columnA equals charCount.
     */
    private static int fogColor;
    private static int columnA;
    private static int charCount;
    private static int accentColor;
    /**
     * Graphics of logoImage, the off-screen image that state 18 draws text into; both are created
     * on enter and set to null on leave so they can be collected.
     */
    private static Graphics backBufferGraphics;
    static int frameCount;
    private static boolean assetsReady;
    public static int cameraX;
    public static int frameLimit;
    public static int exitCode;
    private static boolean exiting;
    static boolean dirty;
    private static boolean audioReady;
    public static Object[] savedGames;
    static Object[] currentSave;
    public static boolean debugMode;
    private static boolean hasBonus;
    private static boolean followCamera;
    private static boolean buildPreview;
    private static boolean difficultyBonus;
    private static boolean hasPlayed;
    private static boolean showingCredits;
    private static boolean pendingRedraw;
    private static Image logoImage;
    /**
     * In state 18 this is the first element returned by wrapText; the text stops scrolling once
     * cursorY reaches its negative, and accentColor wraps to 0 at it plus 5.
     */
    private static int stateCounter;
    /**
     * Latched in state 18 while Keys.isPressed(0) is true; once the key is up, or on forceRepaint,
     * triggerEvent(0, 0, false) runs once and the latch clears. Enter sets it, so the call also
     * happens on the first update.
     */
    private static boolean loadingFlag;
    /**
     * State 24 passes message 91 as the second id only while this is set, and clears it right
     * after.
     */
    private static boolean fadeIn;
    /**
     * Chooses where back leads from state 14: state 28 when true, state 17 otherwise.
     */
    public static boolean isLoaded;
    private static boolean flagR;
    private static String[] stringTable;
    public static long elapsedTicks;
    private static int actionCount;
    private static boolean flagS;
    private static boolean animating;
    private static boolean flagV;
    private static boolean isPaused;
    private static int cancelTicks;
    /**
     * Cleared when state 1 enters; hide clears it and show sets it in states 1 and 18.
     */
    private static boolean fastMode;
    public static SpriteSheet[] sprites;
    private static SpriteSheet overlaySprite;
    /**
     * messageText and charWidths belong together: charWidths is what wrapText returned for
     * messageText, and drawWrapped receives both, so a new message has to be wrapped again before
     * it is painted.
     */
    private static String messageText;
    private static int cursorX;
    private static int cursorY2;
    private static short[] charWidths;
    /**
     * Together with forceRepaint this gates most paint phases; several hide handlers set it so the
     * screen redraws when shown again.
     */
    private static boolean needsRepaint;
    private static boolean alertShown;
    private static String playerName;
    private static long nextSpawnTime;
    public static boolean hasDpad;
    /**
     * Vertical position of the wrapped text in the state 4 text variant; it starts at 172, the
     * bottom edge of the panel band.
     */
    private static int barY;
    public static boolean gameOver;
    /**
     * Every paint phase draws through this; handleState never assigns it, so it must hold a
     * Graphics before any paint event arrives.
     */
    public static Graphics graphics = null;
    private static int pendingOption;
    static boolean forceRepaint;
    /**
     * Size used by most fills and clips, 176 by 220; some screens use the ScreenLayout constants
     * instead.
     */
    private static int screenWidth2 = 176;
    private static int screenHeight = 220;
    private static Display display;
    private static MIDlet midlet;
    /**
     * Set to 1 while state 4 is active and back to -1 when it leaves.
     */
    private static int currentMenu = -1;
    private static String encoding;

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
                        sprites = new SpriteSheet[72];
                        dataBuffer = new byte[72];
                        levelShorts = new short[72];
                        fileFlags = new byte[25];
                        hasLeftSlot = false;
                        hasRightSlot = false;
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
                        // Both sprites are created between loadResource and releaseResource, which
                        // bracket the resource they are read from; System.gc() then reclaims the
                        // memory that was freed.
                        loadResource("/4");
                        sprites[67] = createSprite(0, 1, true, true);
                        sprites[68] = createSprite(1, 1, true, true);
                        releaseResource();
                        System.gc();
                        needsRepaint = true;
                        currentMenu2 = menuIds;
                        startScript();
                    }
                    if (event == 1) {
                        // A script op runs only once heroIndex is above 4000 and frameCounter
                        // above 2, and only until both save flags are set; after that the update
                        // just requests a repaint.
                        if (heroIndex > 4000 && frameCounter > 2) {
                            if (hasSaveA && hasSaveB) {
                                needsRepaint = true;
                            } else {
                                executeScriptOp();
                            }
                        }
                        // This test uses >= while the guard above uses >, so at exactly 4000 with
                        // both flags set the screen leaves without another op; buildingIds becomes
                        // the marker the loading screen checks.
                        if (hasSaveA && hasSaveB && heroIndex >= 4000) {
                            currentMenu2 = buildingIds;
                            setScreenMode(4);
                        }
                    }
                    // Black screen with sprite 67 drawn at the centre, halving the width and
                    // height by shifting right one bit.
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        fillRect(0, 0, screenWidth2, screenHeight);
                        sprites[67].drawAt(graphics, 0, screenWidth2 >> 1, screenHeight >> 1, 0);
                    }
                    if (event == 4) {
                        // When hidden before both save flags are set, the script restarts from
                        // step 0 so it runs again from the start on return; clearKeyStates runs
                        // either way.
                        if (!hasSaveA || !hasSaveB) {
                            cursorY = 0;
                            startScript();
                        }
                        clearKeyStates();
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
                    // turns both flags on and anything else turns only hasRightSlot off, and then
                    // requests state 5.
                    if (event == 0) {
                        setSoftKeys(-1, -1, false);
                        showPrompt(10, 1, false);
                        confirmed = true;
                        cursorX = 1;
                        cursorY2 = 0;
                    }
                    if (event == 1) {
                        if (actionPending) {
                            actionPending = false;
                            if (dialogMessageId == 10) {
                                if (dialogParam == 1) {
                                    hasRightSlot = true;
                                    hasLeftSlot = true;
                                } else {
                                    hasRightSlot = false;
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
                // a key once hasSaveB is set.
                case 4:
                    if (event == 0) {
                        // Text variants start their message at y 172, the bottom edge of the panel
                        // band drawn in paint.
                        if (currentMenu2 == scratchInts || currentMenu2 == altOrder) {
                            barY = 172;
                        }
                        hasDpad = false;
                        elapsedTicks2 = System.currentTimeMillis();
                        setSoftKeys(-1, -1, false);
                        needsRepaint = true;
                        startScript();
                        currentMenu = 1;
                        flushAll();
                        if (currentMenu2 == scratchInts || currentMenu2 == altOrder) {
                            // The message id and the header id (37 + keyFireCode) both shift with
                            // keyFireCode; the text wraps to 8 pixels less than the screen width.
                            messageText = getChunkString(81 + keyFireCode);
                            charWidths = sprites[69].wrapText(messageText, ScreenLayout.SCREEN_WIDTH - 8, 0);
                        }
                    }
                    if (event == 3) {
                        currentMenu = -1;
                        elapsedTicks = 0L;
                    }
                    if (event == 1) {
                        // Until hasSaveB is set, one script op runs per update and non-text
                        // variants call finishLoading every time; after it is set, the screen
                        // finishes only when key 5 or 11 is released.
                        if (!hasSaveB) {
                            executeScriptOp();
                            if (currentMenu2 != scratchInts && currentMenu2 != altOrder) {
                                finishLoading();
                            }
                        } else {
                            int key = findJustReleased();
                            if (key == 5 || key == 11) {
                                finishLoading();
                            }
                        }
                        if (currentMenu2 == scratchInts || currentMenu2 == altOrder) {
                            // Messages wider than 144 pixels scroll up 3 pixels per update until
                            // barY is at or above a quarter of their width over the top, then
                            // restart 18 pixels below the screen; a width of 200 scrolls until
                            // barY <= -50. Narrower messages stay fixed at y 95.
                            int lineWidth = sprites[69].lineWidth(charWidths[0]);
                            if (lineWidth > 144) {
                                if (barY > -lineWidth / 4) {
                                    barY -= 3;
                                } else {
                                    barY = ScreenLayout.SCREEN_HEIGHT + 18;
                                }
                            } else {
                                barY = 95;
                            }
                        }
                    }
                    if (event == 2) {
                        setClip(0, 0, screenWidth2, screenHeight);
                        graphics.setColor(0);
                        fillRect(0, 0, screenWidth2, screenHeight);
                        // Unless lastKey is 2, a panel band fills y 18 to 172, edged by one-pixel
                        // lines at 15 and 18 above and at 172 and 175 below.
                        if (lastKey != 2) {
                            graphics.setColor(410995);
                            fillRect(0, 18, screenWidth2, 154);
                            graphics.setColor(3389937);
                            drawRect(0, 18, screenWidth2, 0);
                            drawRect(0, 172, screenWidth2, 0);
                            graphics.setColor(1997210);
                            drawRect(0, 15, screenWidth2, 0);
                            drawRect(0, 175, screenWidth2, 0);
                        }
                        // Progress is a length out of PROGRESS_WIDTH for cursorY + 1 finished
                        // steps of scriptLength; inside a step with requests it adds perRequest
                        // for each scrollStep + 1, capped at the end of the next step. With a
                        // width of 100, scriptLength 10, cursorY 3, requestTotal 5 and scrollStep
                        // 2: start 40, end 50, perRequest 2, progress 40 + 6 = 46.
                        int progress;
                        if (fireDown && requestTotal > 0) {
                            // The next step is capped at scriptLength, so on the last step the cap
                            // is the full width.
                            int nextStep = cursorY + 2 < scriptLength ? cursorY + 2 : scriptLength;
                            int stepStart = ViewBounds.PROGRESS_WIDTH * (cursorY + 1) / scriptLength;
                            int stepEnd = ViewBounds.PROGRESS_WIDTH * nextStep / scriptLength;
                            int perRequest = (stepEnd - stepStart) / requestTotal;
                            if ((progress = ViewBounds.PROGRESS_WIDTH * (cursorY + 1) / scriptLength + perRequest * (scrollStep + 1)) > stepEnd) {
                                progress = stepEnd;
                            }
                        } else {
                            progress = ViewBounds.PROGRESS_WIDTH * (cursorY + 1) / scriptLength;
                        }
                        // Clamped so the bar never passes the full width, even when cursorY + 1
                        // exceeds scriptLength.
                        if (progress > ViewBounds.PROGRESS_WIDTH) {
                            progress = ViewBounds.PROGRESS_WIDTH;
                        }
                        // The ring is hidden only on text variants once hasSaveB is set, when the
                        // key prompt takes over.
                        if (!hasSaveB || currentMenu2 != scratchInts && currentMenu2 != altOrder) {
                            // nextSpawnTime here is the milliseconds since state 4 entered, and
                            // lastTickMillis keeps the current time.
                            nextSpawnTime = (lastTickMillis = System.currentTimeMillis()) - elapsedTicks2;
                            // Integer division scales the length to 0–100, so 46 of 100 gives 46.
                            // Every threshold passed from 1 s to 19 s then adds one point, ten at
                            // most, and never beyond 100: at 12 s a reading of 97 passes six
                            // thresholds but stops at 100.
                            int percent = progress * 100 / ViewBounds.PROGRESS_WIDTH;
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
                                sprites[69].drawText(graphics, new StringBuffer().append("").append(percent).toString(), ScreenLayout.SPINNER_X + 12 + 1, ScreenLayout.SPINNER_Y + 12 + 2, 3);
                            } else {
                                sprites[69].drawText(graphics, new StringBuffer().append("").append(percent).toString(), ScreenLayout.SPINNER_X + 12 + 1, ScreenLayout.SPINNER_Y + 12 + 2, 3);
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
                        if (hasSaveB && (currentMenu2 == scratchInts || currentMenu2 == altOrder) && (System.currentTimeMillis() & 0x200L) != 0L) {
                            sprites[69].drawText(graphics, getChunkString(79), ScreenLayout.CENTER_X, (172 + ViewBounds.PROMPT_OFFSET >> 1) + 10, 3);
                        }
                        if (currentMenu2 == scratchInts || currentMenu2 == altOrder) {
                            setClip(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                            // Sprite 69 is the font every screen here uses, so its alignment is
                            // saved, set to 3 only around drawWrapped, and restored; the clip
                            // keeps the text between y 23 and 166, inside the panel.
                            int alignment = sprites[69].getAlignment();
                            sprites[69].setAlignment(3);
                            setClip(0, 23, ScreenLayout.SCREEN_WIDTH, 144);
                            sprites[69].drawWrapped(graphics, messageText, charWidths, ScreenLayout.CENTER_X, barY, 0, -1, 3);
                            sprites[69].setAlignment(alignment);
                            if (currentMenu2 == scratchInts || currentMenu2 == altOrder) {
                                // Clips to the top 18 rows so the header string at 37 +
                                // keyFireCode is drawn above the panel.
                                setClip(0, 0, ScreenLayout.SCREEN_WIDTH, 18);
                            }
                            sprites[69].drawText(graphics, getChunkString(37 + keyFireCode), 5, 9, 6);
                        }
                    }
                    if (event == 4) {
                        // For the buildingIds marker, hiding before hasSaveB is set restarts the
                        // script from step 0.
                        if (!hasSaveB && currentMenu2 == buildingIds) {
                            cursorY = 0;
                            startScript();
                        }
                        clearKeyStates();
                    }
                    if (event == 5) {
                        System.gc();
                    }
                    break;
                case 5:
                    // Enter fires triggerEvent(0, 0, false); releasing key 5 or 11 fires event 17
                    // and switches to state 6.
                    if (event == 0) {
                        setSoftKeys(-1, -1, false);
                        cursorX = 1;
                        cursorY2 = 0;
                        triggerEvent(0, 0, false);
                    }
                    if (event == 1) {
                        int key = findJustReleased();
                        if (key == 5 || key == 11) {
                            triggerEvent(0, 17, false);
                            setScreenMode(6);
                        }
                    }
                    if (event == 2) {
                        // A forced repaint repeats the triggerEvent(0, 0, false) call made on
                        // enter.
                        if (forceRepaint) {
                            triggerEvent(0, 0, false);
                        }
                        // overlaySprite sits in the middle of the screen, label 25 is 15 pixels
                        // above the bottom, and prompt 79 blinks on the same 512 ms clock bit as
                        // the loading screen.
                        overlaySprite.drawAt(graphics, 0, ScreenLayout.SCREEN_WIDTH / 2, ScreenLayout.SCREEN_HEIGHT / 2, 0);
                        drawLabel(69, 0, getChunkString(25), screenWidth2 >> 1, screenHeight - 15, 3);
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            setClip(0, 0, screenWidth2, screenHeight);
                            drawLabel(69, 0, getChunkString(79), screenWidth2 >> 1, ScreenLayout.PROMPT_Y, 3);
                        }
                    }
                    break;
                case 6:
                    updateMainMenu(event);
                    break;
                case 7:
                    updateSettings(event);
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
                                code = 32;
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
                    // states 31 and 18. hideMenuItem for item 55 is called only when hasBonus is
                    // false.
                    if (event == 0) {
                        setMenuItems(6, moveTable, 4);
                        if (!hasBonus) {
                            hideMenuItem(55, hasBonus);
                        }
                        setSoftKeys(0, 2, false);
                        cursorX = 1;
                        cursorY2 = 0;
                        needsRepaint = true;
                    }
                    if (event == 3) {
                        cursorPositions[6] = cursor;
                    }
                    if (event == 1) {
                        if (actionPending) {
                            actionPending = false;
                            cursorY2 = 0;
                            cursorX = 1;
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
                                flagS2 = false;
                            }
                        } else {
                            moveCursor();
                            int key = findJustReleased();
                            // Keys 18, 5 and 11 select and fire event 17; key 19 fires event 16
                            // and queues state 6.
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    triggerEvent(0, 16, false);
                                    pendingAction = 4;
                                    nextState = 6;
                                }
                            } else {
                                hasPlayed = true;
                                boolean doTriggerEvent = true;
                                // Item 55 only opens prompt 58 and clears hasPlayed; its effect
                                // comes on a later update, when actionPending is set.
                                if ((controlMenu[cursor] & 268435455) == 55) {
                                    hasPlayed = false;
                                    pendingAction = 2;
                                    showPrompt(58, 0, false);
                                } else if ((controlMenu[cursor] & 268435455) == 11) {
                                    hasPlayed = false;
                                    // The assignment inside the condition toggles the flag, and
                                    // flushAll runs only when hasLeftSlot becomes true.
                                    if (hasLeftSlot = !hasLeftSlot) {
                                        flushAll();
                                    }
                                } else if ((controlMenu[cursor] & 268435455) == 12) {
                                    hasPlayed = false;
                                    // Item 12 skips the usual event 17: turning it on calls
                                    // triggerEvent(0, 0, false) and turning it off calls flushAll.
                                    hasRightSlot = !hasRightSlot;
                                    doTriggerEvent = false;
                                    if (!hasRightSlot) {
                                        flushAll();
                                    } else {
                                        triggerEvent(0, 0, false);
                                    }
                                    needsRepaint = true;
                                } else if ((controlMenu[cursor] & 268435455) == 50) {
                                    pendingAction = 4;
                                    nextState = 31;
                                    // The menu of state 31 saves its row in cursorPositions[2], so
                                    // this reset to row 0 targets a different entry.
                                    cursorPositions[3] = 0;
                                } else if ((controlMenu[cursor] & 268435455) == 52) {
                                    pendingAction = 4;
                                    nextState = 18;
                                }
                                if (doTriggerEvent) {
                                    triggerEvent(0, 17, false);
                                }
                            }
                        }
                        // Runs on every update, including updates that only handle a prompt
                        // answer.
                        updateMenuScroll(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        drawDialogBox(graphics, -1);
                        if (!confirmed) {
                            drawMenu(15);
                            setClip(0, 0, screenWidth2, screenHeight);
                        }
                    }
                    if (event == 4) {
                        needsRepaint = true;
                    }
                    break;
                case 13:
                    // Menu on pauseMenu that starts on row 0 when hasRightSlot is set and on row 1
                    // otherwise; selecting and going back both queue state 11, and only selecting
                    // fires event 17.
                    if (event == 0) {
                        setMenuItems(-1, pauseMenu, 4);
                        cursor = hasRightSlot ? 0 : 1;
                        setSoftKeys(0, 2, false);
                        cursorX = 1;
                        cursorY2 = 0;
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
                            triggerEvent(0, 17, false);
                        }
                        updateMenuScroll(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        drawDialogBox(graphics, 11);
                        drawMenu(10);
                        setClip(0, 0, screenWidth2, screenHeight);
                    }
                    break;
                case 14:
                    // Menu on creditsMenu; enter fires event 17 unless lastKey is 15, calls
                    // flushAll when option 3 is on, and keeps item 127 only if alertShown, hiding
                    // it otherwise.
                    if (event == 0) {
                        GameState.hintsEnabled = false;
                        setMenuItems(7, creditsMenu, 4);
                        setSoftKeys(0, 2, false);
                        cursorX = 1;
                        cursorY2 = 0;
                        needsRepaint = true;
                        if (isOptionEnabled(3)) {
                            flushAll();
                        }
                        if (lastKey != 15) {
                            triggerEvent(0, 17, false);
                        }
                        if (alertShown) {
                            replaceMenuItem(127, 127);
                        } else {
                            hideMenuItem(127, true);
                        }
                    }
                    if (event == 3) {
                        // Leaving resets the saved row of this menu to 0 and sets needsReset.
                        flagU2 = false;
                        cursorPositions[7] = 0;
                        needsReset = true;
                    }
                    if (event == 1) {
                        // Item 70 is hidden again on every update while hasDpad is false.
                        if (!hasDpad) {
                            hideMenuItem(70, true);
                        }
                        // Prompt answers: yes to 67 opens the loading screen with bonusOrder and
                        // queues state 6; yes to 70 restores the saved game with true and resets
                        // the soft keys; yes to 66 restores with false, sets level 1 and clears
                        // the counters before state 17; yes to 21 sets pendingOption to -1.
                        if (actionPending) {
                            actionPending = false;
                            cursorY2 = 0;
                            cursorX = 1;
                            if (dialogMessageId == 67 && dialogParam == 1) {
                                currentMenu2 = bonusOrder;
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
                                currentMenu2 = bonusOrder;
                                nextState = 6;
                                setScreenMode(4);
                                return;
                            }
                            if (dialogMessageId == 66 && dialogParam == 1) {
                                hasDpad = false;
                                restoreSavedGame(false);
                                GameState.level = 1;
                                needsRepaint = false;
                                actionCount = 0;
                                elapsedTicks = 0L;
                                setScreenMode(17);
                                return;
                            }
                            if (dialogMessageId == 21 && dialogParam == 1) {
                                pendingOption = -1;
                                needsRepaint = false;
                                return;
                            }
                        } else {
                            moveCursor();
                            int key = findJustReleased();
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    pendingAction = 4;
                                    nextState = isLoaded ? 28 : 17;
                                    triggerEvent(0, 16, false);
                                }
                            } else {
                                // Item 127 passes playerName to platformRequest, 65 queues state
                                // 28 when lastKey is 28 and state 17 otherwise, 70, 66, 35 and 54
                                // open prompts 70, 66, 67 and 21, and 49 queues state 15.
                                if ((controlMenu[cursor] & 268435455) == 127) {
                                    platformRequest(playerName);
                                } else if ((controlMenu[cursor] & 268435455) == 65) {
                                    pendingAction = 4;
                                    if (lastKey == 28) {
                                        nextState = lastKey;
                                    } else {
                                        nextState = 17;
                                    }
                                } else if ((controlMenu[cursor] & 268435455) == 70) {
                                    pendingAction = 2;
                                    showPrompt(70, 0, false);
                                } else if ((controlMenu[cursor] & 268435455) == 66) {
                                    pendingAction = 2;
                                    showPrompt(66, 0, false);
                                } else if ((controlMenu[cursor] & 268435455) == 49) {
                                    pendingAction = 4;
                                    nextState = 15;
                                } else if ((controlMenu[cursor] & 268435455) == 35) {
                                    pendingAction = 2;
                                    showPrompt(67, 0, false);
                                } else if ((controlMenu[cursor] & 268435455) == 54) {
                                    pendingAction = 2;
                                    showPrompt(21, 0, false);
                                }
                                triggerEvent(0, 17, false);
                            }
                            // Unlike the other menus, the scroll update here runs only when no
                            // prompt answer was handled.
                            updateMenuScroll(true);
                        }
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                        if (!confirmed) {
                            // pendingRedraw skips drawMenu for exactly one frame, clearing the
                            // flag as it does so.
                            if (!pendingRedraw) {
                                drawMenu(0);
                            } else {
                                pendingRedraw = false;
                            }
                            setClip(0, 0, screenWidth2, screenHeight);
                        }
                    }
                    break;
                case 15:
                    // Second menu, on attackTable: enter sets flagU2, starts on row 0 and calls
                    // hideMenuItem(55, true); back fires event 16 and queues state 14.
                    if (event == 0) {
                        flagU2 = true;
                        setMenuItems(6, attackTable, 4);
                        cursor = 0;
                        hideMenuItem(55, true);
                        setSoftKeys(0, 2, false);
                        cursorX = 1;
                        cursorY2 = 0;
                        needsRepaint = true;
                    }
                    if (event == 1) {
                        moveCursor();
                        int key = findJustReleased();
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                pendingAction = 4;
                                nextState = 14;
                                triggerEvent(0, 16, false);
                            }
                        } else {
                            boolean doTriggerEvent2 = true;
                            if ((controlMenu[cursor] & 268435455) == 11) {
                                if (hasLeftSlot = !hasLeftSlot) {
                                    flushAll();
                                }
                            } else if ((controlMenu[cursor] & 268435455) == 12) {
                                hasRightSlot = !hasRightSlot;
                                doTriggerEvent2 = false;
                                if (!hasRightSlot) {
                                    flushAll();
                                } else {
                                    // Turning item 12 on here fires triggerEvent(0, 3, false),
                                    // where state 11 uses (0, 0).
                                    triggerEvent(0, 3, false);
                                }
                                needsRepaint = true;
                            } else if ((controlMenu[cursor] & 268435455) == 50) {
                                pendingAction = 4;
                                nextState = 31;
                                cursorPositions[3] = 0;
                                // showingCredits tells state 31 to return here and to draw its own
                                // full frame instead of the dialog box.
                                showingCredits = true;
                            }
                            if (doTriggerEvent2) {
                                triggerEvent(0, 17, false);
                            }
                        }
                        updateMenuScroll(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                        drawTitle(49);
                        drawMenu(10);
                        setClip(0, 0, screenWidth2, screenHeight);
                    }
                    break;
                case 16:
                    // Same pauseMenu rows as state 13, but every exit queues state 15 and paint
                    // clears to black before calling drawMenu with MENU_TOP plus half of
                    // MENU_HEIGHT.
                    if (event == 0) {
                        setMenuItems(-1, pauseMenu, 4);
                        cursor = hasRightSlot ? 0 : 1;
                        setSoftKeys(0, 2, false);
                        cursorX = 1;
                        cursorY2 = 0;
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
                            triggerEvent(0, 17, false);
                        }
                        updateMenuScroll(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                        drawMenu(ButtonLayout.MENU_TOP + (ButtonLayout.MENU_HEIGHT >> 1));
                        setClip(0, 0, screenWidth2, screenHeight);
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
                        logoImage = Image.createImage(ScreenLayout.SCREEN_WIDTH, ScreenLayout.CREDITS_HEIGHT);
                        backBufferGraphics = logoImage.getGraphics();
                        backBufferGraphics.setColor(0);
                        backBufferGraphics.fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.CREDITS_HEIGHT);
                        fogColor = 0;
                        columnA = 0;
                        charCount = 0;
                        accentColor = 0;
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
                        stateCounter = (charWidths = sprites[69].wrapText(messageText, ScreenLayout.CREDITS_WIDTH, 0))[0];
                        // The text starts just below the window, whose top is at y 30 and whose
                        // height is CREDITS_HEIGHT, and scrolls up into view.
                        cursorY = 30 + ScreenLayout.CREDITS_HEIGHT;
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
                                    Effects.clear();
                                }
                            } else {
                                setScreenMode(11);
                                Effects.clear();
                            }
                            triggerEvent(0, 16, false);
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
                        if (accentColor >= stateCounter + 5) {
                            accentColor = 0;
                        }
                        // fogColor wraps to 0 at CREDITS_HEIGHT, and columnA is its 14-pixel row,
                        // so 30 gives row 2; a line is drawn when that row equals charCount, and
                        // charCount wraps at CREDITS_HEIGHT / 14.
                        if ((fogColor += speed) >= ScreenLayout.CREDITS_HEIGHT) {
                            fogColor = 0;
                        }
                        columnA = fogColor / 14;
                        if (charCount == ScreenLayout.CREDITS_HEIGHT / 14) {
                            charCount = 0;
                        }
                        if (columnA == charCount) {
                            drawTextLine(69);
                        }
                        if (Keys.isPressed(0)) {
                            loadingFlag = true;
                        }
                        if (loadingFlag && !Keys.isPressed(0) || forceRepaint) {
                            loadingFlag = false;
                            triggerEvent(0, 0, false);
                        }
                    }
                    if (event == 2) {
                        graphics.setColor(0);
                        fillRect(0, 0, screenWidth2, ScreenLayout.SCREEN_HEIGHT);
                        drawTitle(52);
                        setClip(0, 30, ScreenLayout.SCREEN_WIDTH, ScreenLayout.CREDITS_HEIGHT);
                        // The image is copied inside the clip at y 30, with a frame line at y 44
                        // and another at the bottom of the window, and a triangle 14 pixels above
                        // the screen bottom.
                        drawScrollingImage(logoImage, 0, 30, ScreenLayout.SCREEN_WIDTH, ScreenLayout.CREDITS_HEIGHT);
                        graphics.setColor(1997210);
                        graphics.drawRect(0, 44, ScreenLayout.SCREEN_WIDTH, 0);
                        graphics.drawRect(0, 30 + ScreenLayout.CREDITS_HEIGHT, ScreenLayout.SCREEN_WIDTH, 0);
                        graphics.setColor(-1);
                        drawTriangle(ScreenLayout.SCREEN_WIDTH / 2, ScreenLayout.SCREEN_HEIGHT - 14, 1, 5);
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
                        charWidths = sprites[69].wrapText(messageText, ScreenLayout.SCREEN_WIDTH, 0);
                        needsRepaint = true;
                    }
                    if (event == 1) {
                        int key = findJustPressed();
                        if (key == 18 || key == 5 || key == 11) {
                            setScreenMode(9);
                            triggerEvent(0, 17, false);
                        }
                    }
                    if (event == 2 && (needsRepaint || forceRepaint)) {
                        graphics.setColor(0);
                        fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                        sprites[69].setMode(0);
                        sprites[69].drawWrapped(graphics, messageText, charWidths, ScreenLayout.CENTER_X, ScreenLayout.CENTER_Y, 0, -1, 3);
                    }
                    break;
                case 24:
                    // Enter chooses a dialog: when lastKey is 29 it shows message 73 (debugMode
                    // set) or 90, the latter paired with 91 when fadeIn is set; otherwise it shows
                    // message 22 when the level limit is reached, and prompt 69 when not.
                    if (event == 0) {
                        needsReset = true;
                        int levelLimit = GameState.levelCounts[GameState.gameMode];
                        pendingAction = 2;
                        if (lastKey == 29) {
                            if (debugMode) {
                                showMessage(73, -1);
                                debugMode = false;
                            } else {
                                showMessage(90, fadeIn ? 91 : -1);
                                fadeIn = false;
                            }
                        } else {
                            // A limit equal to -86065491 turns the check off; any other limit ends
                            // play once GameState.level has reached it.
                            if (levelLimit != -86065491 && GameState.level >= levelLimit) {
                                showMessage(22, -1);
                            } else {
                                showPrompt(69, 1, false);
                                GameState.savePending = false;
                            }
                            triggerEvent(0, 1, false);
                        }
                        cursorX = 0;
                    }
                    if (event == 1) {
                        if (actionPending) {
                            actionPending = false;
                            if (dialogMessageId == 69) {
                                // Answer 0 or 2 to prompt 69 returns to state 6 through the
                                // loading screen; yes restores the saved game, advances
                                // GameState.level and continues to the checks below.
                                if (dialogParam == 0 || dialogParam == 2) {
                                    currentMenu2 = bonusOrder;
                                    nextState = 6;
                                    setScreenMode(4);
                                    return;
                                }
                                if (dialogParam == 1) {
                                    restoreSavedGame(true);
                                    GameState.level++;
                                    resetSoftKeys();
                                }
                            }
                            if (dialogMessageId == 22) {
                                currentMenu2 = bonusOrder;
                                nextState = 6;
                                setScreenMode(4);
                                return;
                            }
                            // With lastKey 29, settings are reset and followCamera is set before
                            // state 18 is queued, so state 18 uses the soft keys of its
                            // followCamera branch.
                            if (lastKey == 29) {
                                resetSettings();
                                followCamera = true;
                                currentMenu2 = bonusOrder;
                                nextState = 18;
                                setScreenMode(4);
                                return;
                            }
                            // Ends the update after an answer is handled, so updateMenuScroll runs
                            // only on updates without one.
                            break;
                        }
                        updateMenuScroll(true);
                    }
                    break;
                case 25:
                    // Waits until frameCounter passes 3, then resets and reinitialises GameState
                    // unless gridStates[keyFireCode] is 2, switches to state 17 and calls
                    // moveCamera.
                    if (event == 1) {
                        if (frameCounter > 3) {
                            if (gridStates[keyFireCode] != 2) {
                                GameState.reset();
                                GameState.init();
                            }
                            setScreenMode(17);
                            moveCamera();
                            return;
                        }
                        break;
                    }
                    if (event == 2) {
                        // Until then paint prepares effects and draws a frame, then covers the
                        // whole screen with the current colour; enter, leave, hide and show go to
                        // updateGameScreen.
                        Effects.prepare(1);
                        drawFrame();
                        graphics.fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                        return;
                    }
                    updateGameScreen(event);
                    break;
                case 27:
                    // Enter only sets exiting. After frame 3, an update loads GameState from
                    // currentSave, whose element 9 is an int array: index 3 is used when
                    // GameState.checkpoint is above 0 and index 1 otherwise.
                    if (event == 0) {
                        exiting = true;
                        return;
                    }
                    if (event == 1) {
                        if (frameCounter > 3) {
                            if (gridStates[keyFireCode] != 2) {
                                if (GameState.checkpoint > 0) {
                                    GameState.load(GameState.unpack(currentSave), ((int[]) currentSave[9])[3]);
                                } else {
                                    GameState.load(GameState.unpack(currentSave), ((int[]) currentSave[9])[1]);
                                }
                                GameState.init();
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
                        Effects.prepare(1);
                        drawFrame();
                        graphics.fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                        return;
                    }
                    // Leave, hide and show release GameState before passing the event on.
                    GameState.release();
                    updateGameScreen(event);
                    break;
                case 28:
                    updateCredits(event);
                    return;
                case 29:
                    updatePause(event);
                    break;
                case 30:
                    handleMenuAction(event);
                    break;
                case 31:
                    // Menu on offsetTable whose row is saved in cursorPositions[2]; back queues
                    // state 15 when showingCredits is set and state 11 otherwise; selecting always
                    // queues state 30.
                    if (event == 0) {
                        setMenuItems(3, offsetTable, 4);
                        setSoftKeys(0, 2, false);
                        cursorX = 1;
                        cursorY2 = 0;
                        needsRepaint = true;
                    }
                    if (event == 3) {
                        cursorPositions[2] = cursor;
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
                                triggerEvent(0, 16, false);
                            }
                        } else {
                            pendingAction = 4;
                            nextState = 30;
                            // isPaused records whether the chosen item is 97, and
                            // cursorPositions[1] is reset so state 30 opens on its first row.
                            isPaused = (controlMenu[cursor] & 268435455) == 97;
                            cursorPositions[1] = 0;
                            triggerEvent(0, 17, false);
                        }
                        updateMenuScroll(true);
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
                                setClip(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                                fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                                graphics.setColor(0);
                                graphics.fillRect(0, 24, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT - 24 - 20);
                                graphics.setColor(1997210);
                                graphics.drawRect(0, 24, ScreenLayout.SCREEN_WIDTH, 0);
                                graphics.drawRect(0, ScreenLayout.SCREEN_HEIGHT - 20, ScreenLayout.SCREEN_WIDTH, 0);
                            }
                            if (showingCredits) {
                                drawTitle(50);
                            }
                            drawMenu(10);
                            setClip(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
                        }
                    }
                    break;
                case 32:
                    // Menu on costIds: item 44 sets audioReady, clears debugMode, zeroes
                    // keyFireCode and queues state 7; item 36 clears flagT2, sets keyFireCode to
                    // -1 and queues state 7; back queues state 6.
                    if (event == 0) {
                        audioReady = false;
                        setMenuItems(13, costIds, 3);
                        setSoftKeys(0, 54, false);
                        cursorX = 1;
                        cursorY2 = 0;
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
                                if ((controlMenu[cursor] & 268435455) == 44) {
                                    audioReady = true;
                                    debugMode = false;
                                    pendingAction = 4;
                                    nextState = 7;
                                    keyFireCode = 0;
                                    cursorPositions[1] = 0;
                                } else if ((controlMenu[cursor] & 268435455) == 36) {
                                    flagT2 = false;
                                    pendingAction = 4;
                                    nextState = 7;
                                    keyFireCode = -1;
                                }
                                triggerEvent(0, 17, false);
                            }
                            if (key == 19) {
                                triggerEvent(0, 16, false);
                                pendingAction = 4;
                                nextState = 6;
                            }
                        }
                        updateMenuScroll(true);
                    }
                    if (event == 2 && (needsRepaint || forceRepaint) && (needsRepaint || forceRepaint)) {
                        drawDialogBox(graphics, -1);
                        if (!confirmed) {
                            drawMenu(-10);
                            setClip(0, 0, screenWidth2, screenHeight);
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
}
