/*
 * Drives the whole game from one canvas. A background thread paces frames and forces a synchronous
 * repaint each time. paint takes a snapshot of the key counters, runs any pending state switch,
 * feeds input either to the active modal dialog or to the current state, then draws. The state's
 * logic and drawing live in updateState, which paint calls with a phase number. Key events only
 * update live per-action counters, which the next frame reads. Shared static helpers provide 8.8
 * fixed-point maths, table-based trigonometry and square roots, and a reader that seeks to
 * numbered entries in resource files split into chunks.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {
    private static int previousState;
    public static int state;
    public static int nextState;
    /**
     * Set together with nextState to ask for a state switch; paint carries out the switch at the
     * start of the next frame rather than in the middle of one.
     */
    public static boolean stateChangePending;
    private static boolean stateInitPending;
    private static int frameCounter;
    private static int stateTime;
    private static boolean resumedInGame;
    private static int softkeyLeft;
    private static int softkeyRight;
    private static boolean softkeysVisible;
    private static int values[];
    private static String labels[];
    private static byte byteData[];
    private static long timestamp;
    private static Sprite extraSprites[];
    public static int selectedIndex;
    private static byte recordData[];
    private static int valueTable[];
    private static int rowValues[];
    private static int columnValues[];
    private static int dialogExitDelay;
    private static boolean drawOverlay;
    private static boolean dialogVisible;
    private static boolean dialogClosed;
    private static int dialogType;
    private static int dialogMessageId;
    private static String currentPrompt;
    private static String currentHint;
    private static int dialogChoice;
    private static boolean dialogCancelable;
    private static int dialogTextHeight;
    private static boolean dialogFullyOpen;
    private static boolean selectPressed;
    private static int dialogResult;
    public static long gameTime;
    private static int offsets[];
    static int counterValue;
    public static int progress;
    public static int flags[];
    public static Object cachedObject[];
    static Object pendingObjects[];
    private static boolean firstOption;
    private static boolean secondOption;
    private static boolean thirdOption;
    private static boolean fourthOption;
    private static Image logoImage;
    private static boolean isLoaded;
    public static boolean paused;
    private static boolean redrawAll;
    public static Counter animation;
    private static String texts[];
    public static Sprite sprites[];
    private static Sprite iconSprite;
    private static Sprite enemyPlayer;
    private static String messageText;
    /**
     * Numerator over 30 for the dialog's opening width, so a value of 30 gives the full screen
     * width.
     */
    private static int dialogOpenStep;
    private static short shortTable[];
    private static boolean fullRedraw;
    public static boolean optionEnabled;
    public static boolean optionChanged;
    /**
     * Countdown in the same units as bannerSpeed; while it is positive every frame forces
     * fullRedraw, and once it runs out it rests at -1.
     */
    private static int redrawTimer;
    private static boolean landscape;
    private static byte readBuffer[];
    private static long lastPaintTime;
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
    static boolean justResumed;
    /**
     * Screen size used to centre and clip dialogs; sizeChanged overwrites both values, and
     * startGame resets them.
     */
    private static int screenWidth2 = 176;
    private static int screenHeight = 220;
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
    private static int fontHeight = 111;
    private long lastTick;
    /**
     * When zero or more, this overrides frame pacing: 0 only yields the thread, and any other
     * value is a fixed sleep in milliseconds.
     */
    private static int currentMenu = -1;
    /**
     * Fixed time step added to stateTime and counted off redrawTimer once per frame, whatever the
     * real elapsed time was; paint resets it to 111 every frame.
     */
    static int bannerSpeed;
    private static long idleTime;
    private static int nextLevelIndex;
    /**
     * Per-action key snapshot that game logic reads during a frame: 0 means up, 1 means pressed
     * this frame, a larger positive value means held for that many frames, and a negative value
     * means released since the previous frame.
     */
    private static byte compressedA[];
    /**
     * Live per-action counters written by keyPressed and keyReleased; paint copies them into
     * compressedA at the start of each frame and then ages them.
     */
    private static byte compressedB[];
    /**
     * Primary key-code-to-action map, looked up before keyMapSecondary; bindKey writes into it.
     */
    private static Hashtable cache;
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
    private static int animTableA[];
    private static int animTableB[];
    /**
     * Steps in a full turn. It must stay declared above angle90 to angle360, because static
     * initialisers run in textual order and those constants would otherwise be computed from 0.
     */
    private static int angleUnit = 1024;
    static final int angle90 = degreesToAngle( 90 );
    static final int angle180 = degreesToAngle( 180 );
    static final int angle270 = degreesToAngle( 270 );
    static final int angle360 = degreesToAngle( 360 );
    private static String resourceName;
    private static InputStream resourceStream;
    private static int sourceType;
    private static byte sourceBytes[];
    private static int sourceOffset;
    /**
     * Where the open stream is currently positioned, in the same units as entryOffsets;
     * closeStream resets it to 0, and seekEntry compares it with an entry's start to decide
     * whether to skip forward or reopen.
     */
    private static int streamPosition;
    private static short totalEntries;
    /**
     * Start positions for the current chunk's entries, with one extra element at the end so that
     * entry i's length is entryOffsets[i+1] - entryOffsets[i].
     */
    private static int entryOffsets[];
    private static short chunkCount;
    /**
     * Index of the first entry held in each chunk, in ascending order; seekEntry searches it to
     * find the chunk that holds an entry.
     */
    private static short chunkStarts[];
    private static int currentChunk;
    /**
     * First byte of the entry most recently opened by seekEntry; it is left unchanged when that
     * entry is empty.
     */
    static int entryHeader;
    private static boolean readPending;
    private static byte cachedBlocks[][];

    /**
     * Draws one menu button centred on centerX. Without a button sprite, or when drawOverlay is
     * set, it fills a coloured rectangle; otherwise it draws sprite frame 1 when selected and
     * frame 0 when not.
     */
    private static void drawButton( int centerX, int y, int width, int height, boolean selected, boolean outlined, boolean dimmed ) {
        if ( enemyPlayer == null || drawOverlay ) {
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
                enemyPlayer.drawFrame( graphics, 0x1, centerX - ( width >> 1 ), y, 0 );
            }
            else
                enemyPlayer.drawFrame( graphics, 0, centerX - ( width >> 1 ), y, 0 );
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
        screenWidth2 = 176;
        screenHeight = 220;
        compressedA = new byte[keyCount];
        compressedB = new byte[keyCount];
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
            justResumed = true;
            if ( !painting ) {
                repaint();
            }
            // Drops key states left over from before the suspension, so a key released while
            // suspended does not look held.
            clearKeys();
        }
    }

    public final void sizeChanged( int width, int height ) {
        screenWidth2 = width;
        screenHeight = height;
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
                    justResumed = false;
                    long now = System.currentTimeMillis();
                    // Guards against the clock going backwards; without this, now - lastTick could
                    // go negative and stretch the sleep.
                    lastTick = Math.min( lastTick, now );
                    if ( currentMenu >= 0 ) {
                        if ( currentMenu == 0 ) {
                            Thread.yield();
                        }
                        else {
                            Thread.sleep( currentMenu );
                        }
                    }
                    else {
                        // Example: with the target of 111 and 40 ms taken since lastTick, the
                        // thread sleeps 71 ms; a frame that took longer than 111 still sleeps at
                        // least 1 ms.
                        Thread.sleep( Math.max( 1L, fontHeight - ( now - lastTick ) ) );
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
        compressedA = null;
        compressedB = null;
        cachedBlocks = null;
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
                compressedA[i] = compressedB[i];
                if ( compressedB[i] != 0 ) {
                    if ( compressedB[i] < 0 ) {
                        compressedB[i] = 0;
                    }
                    else if ( compressedB[i] < 126 ) {
                        compressedB[i]++;
                        // keys from index 18 on are released automatically after one frame
                        if ( i >= 18 ) {
                            // For these slots the snapshot shows 1 once, and the following frame
                            // shows a release, even if the key is still physically down.
                            compressedB[i] = (byte) -compressedB[i];
                        }
                    }
                }
            }
            lastFrameTime = System.currentTimeMillis();
            nextLevelIndex++;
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
                    onLandscape();
                    Graphics screen = graphics;
                    screen.setColor( 0 );
                    int width = getWidth();
                    int height = getHeight();
                    screen.setClip( 0, 0, width, height );
                    screen.fillRect( 0, 0, width, height );
                    screen.setColor( 0xffffff );
                    int centerX = width >> 1;
                    int centerY = height >> 1;
                    screen.drawString( "The game is", centerX, centerY - 75, 17 );
                    screen.drawString( "not supported in", centerX, centerY - 45, 17 );
                    screen.drawString( "landscape mode.", centerX, centerY - 15, 17 );
                    screen.drawString( "Please turn", centerX, centerY + 15, 17 );
                    screen.drawString( "your handset to", centerX, centerY + 45, 17 );
                    screen.drawString( "portrait mode.", centerX, centerY + 75, 17 );
                }
                else {
                    // Rotating back to portrait runs the same hide/show handling as a long pause.
                    if ( landscape ) {
                        landscape = false;
                        hideNotify();
                        showNotify();
                    }
                    bannerSpeed = 111;
                    // Phase 3 runs while state still holds the old value. Phase 0 then runs once
                    // for the new state, with frameCounter and stateTime reset to 0.
                    if ( stateChangePending ) {
                        updateState( 3 );
                        stateChangePending = false;
                        stateInitPending = true;
                        previousState = state;
                        state = nextState;
                        nextState = -1;
                    }
                    if ( stateInitPending ) {
                        stateInitPending = false;
                        frameCounter = 0;
                        stateTime = 0;
                        updateState( 0 );
                    }
                    // While a dialog is visible, input goes to the dialog and the state's phase-1
                    // update is skipped. It runs again only in the frame where the dialog closes.
                    if ( dialogVisible ) {
                        handleKeys: {
                            int key = releasedKey();
                            // 18, 5 and 11 confirm the dialog
                            if ( key == 18 || key == 5 || key == 11 ) {
                                // In state 24 with message 90, only action 18 may confirm;
                                // breaking out of the labelled block also skips updateDialog for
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
                                dialogResult = dialogChoice = ( dialogChoice + 1 ) % 2;
                                fullRedraw = true;
                            }
                            // Confirming plays sound 16 for choice 0 and 17 for choice 1, except
                            // for message 10, which is confirmed silently.
                            if ( key == 18 || key == 5 || key == 11 ) {
                                if ( dialogMessageId != 10 ) {
                                    int sound = 17;
                                    if ( dialogChoice == 0 ) {
                                        sound = 16;
                                    }
                                    playSound( 0, sound, false );
                                }
                                dialogExitDelay = 3;
                                dialogClosed = true;
                            }
                            // Cancelling is possible only when the dialog allows it. It reports
                            // choice 2, so callers can tell it apart from either button.
                            if ( dialogType == 1 && dialogCancelable && key == 19 ) {
                                playSound( 0, 16, false );
                                dialogClosed = true;
                                dialogExitDelay = 3;
                                dialogChoice = 2;
                            }
                            updateDialog( true );
                        }
                        // Once the dialog has closed, keys are cleared so the confirming press
                        // does not also reach the state. The state's update then runs in this same
                        // frame.
                        if ( !dialogVisible ) {
                            clearKeys();
                            updateState( 1 );
                        }
                    }
                    else {
                        updateState( 1 );
                    }
                    frameCounter++;
                    stateTime += bannerSpeed;
                    Counter.updateAll();
                    // Records that play resumed while in state 17.
                    if ( justResumed && state == 17 ) {
                        resumedInGame = true;
                    }
                    if ( dialogVisible ) {
                        // The dialog is drawn only when a redraw is requested or after a resume,
                        // over a fresh phase-2 draw of the state behind it.
                        if ( fullRedraw || justResumed ) {
                            updateState( 2 );
                            fullRedraw = true;
                            // Example: on a 176-pixel screen, step 15 gives a width of 88. Nothing
                            // is drawn below step 10, which is a width of 58, and at step 30 the
                            // dialog is fully open and accepts choice input.
                            int boxWidth = screenWidth2 * dialogOpenStep / 30;
                            if ( dialogOpenStep >= 10 ) {
                                // The clip is centred: subtraction binds tighter than the shift,
                                // so x is (screenWidth2 - boxWidth) / 2.
                                setClip( screenWidth2 - boxWidth >> 1, 0, boxWidth, screenHeight );
                                if ( boxWidth < ScreenLayout.SCREEN_WIDTH ) {
                                    dialogFullyOpen = false;
                                }
                                else {
                                    dialogFullyOpen = true;
                                }
                                int titleY = ButtonLayout.TITLE_Y;
                                int boxHeight = dialogTextHeight + 32;
                                if ( dialogType == 0 ) {
                                    // A message dialog resets the clip to the full screen, so the
                                    // widening clip set above has no effect on it.
                                    setClip( 0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT );
                                    if ( isBackgroundAnimated() ) {
                                        if ( animation == null ) {
                                            animation = new Counter( sprites[13], 0, 0 );
                                        }
                                        animation.setAnimation( 20, -1 );
                                        animation.setPosition( ButtonLayout.BANNER_X, ButtonLayout.BANNER_Y );
                                        animation.update( bannerSpeed );
                                        animation.draw();
                                    }
                                    else {
                                        graphics.setColor( 0x143d57 );
                                        fillRect( 0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT );
                                    }
                                    sprites[69].drawParagraph( graphics, messageText, screenWidth2 >> 1, titleY, 3 );
                                }
                                else if ( dialogType == 1 ) {
                                    // A two-choice dialog is 110 pixels taller, to fit the two
                                    // buttons and the arrows.
                                    boxHeight += 110;
                                    graphics.setColor( 0 );
                                    fillRect( 0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT );
                                    int top = titleY - ( boxHeight >> 1 ) + 16 + ( dialogTextHeight >> 1 );
                                    sprites[69].drawParagraph( graphics, messageText, screenWidth2 >> 1, top + 15, 3 );
                                    // The first button, text 6, is highlighted for choice 1; the
                                    // second, 35 pixels lower, is text 7 and is highlighted for
                                    // choice 0.
                                    int buttonY = top + ( ( dialogTextHeight >> 1 ) + 20 + 35 );
                                    graphics.setColor( -1 );
                                    drawArrow( screenWidth2 >> 1, buttonY - 20, 0, 5 );
                                    sprites[69].setText( getText( 6 ) );
                                    // A drawn rectangle is placed 10 pixels above buttonY so that
                                    // the 20-pixel-high box centres on the label; the sprite
                                    // button is drawn at buttonY itself.
                                    if ( enemyPlayer == null ) {
                                        drawButton( screenWidth2 >> 1, buttonY - 10, 90, 20, dialogChoice == 1, true, false );
                                    }
                                    else {
                                        drawButton( screenWidth2 >> 1, buttonY, 0, 0, dialogChoice == 1, true, false );
                                    }
                                    sprites[69].setPalette( dialogChoice == 1 ? 3 : 0 );
                                    sprites[69].drawString( graphics, getText( 6 ), screenWidth2 >> 1, buttonY, 3 );
                                    buttonY += 35;
                                    if ( enemyPlayer == null ) {
                                        drawButton( screenWidth2 >> 1, buttonY - 10, 90, 20, dialogChoice == 0, true, false );
                                    }
                                    else {
                                        drawButton( screenWidth2 >> 1, buttonY, 0, 0, dialogChoice == 0, true, false );
                                    }
                                    sprites[69].setPalette( dialogChoice == 0 ? 3 : 0 );
                                    sprites[69].drawString( graphics, getText( 7 ), screenWidth2 >> 1, buttonY, 3 );
                                    graphics.setColor( -1 );
                                    drawArrow( screenWidth2 >> 1, buttonY + 20, 1, 5 );
                                }
                            }
                            fullRedraw = true;
                            // The state's softkeys are saved, replaced with the dialog's own pair
                            // for drawing, and restored afterwards, so the state does not lose its
                            // settings.
                            int savedLeft = softkeyLeft;
                            int savedRight = softkeyRight;
                            boolean savedVisible = softkeysVisible;
                            if ( dialogType == 1 ) {
                                if ( dialogCancelable ) {
                                    setSoftkeys( 0, 2, true );
                                }
                                else {
                                    setSoftkeys( 0, -1, true );
                                }
                            }
                            else {
                                setSoftkeys( 1, -1, true );
                            }
                            drawSoftkeys();
                            // With SWAP_SOFT_KEYS the saved pair is passed back in reverse order.
                            if ( Settings.SWAP_SOFT_KEYS ) {
                                setSoftkeys( savedRight, savedLeft, savedVisible );
                            }
                            else {
                                setSoftkeys( savedLeft, savedRight, savedVisible );
                            }
                            // fullRedraw is cleared only here, so the dialog is redrawn only when
                            // something asks for it again.
                            fullRedraw = false;
                        }
                    }
                    else {
                        updateState( 2 );
                        drawSoftkeys();
                    }
                    // Example: a timer of 300 forces redraws in three frames (300, 189, 78), then
                    // reaches -33 and rests at -1.
                    if ( redrawTimer > 0 ) {
                        fullRedraw = true;
                        redrawTimer -= bannerSpeed;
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
        if ( compressedB == null ) {
            return;
        }
        if ( compressedB[action] > 0 ) {
            return;
        }
        // A press that arrives before the previous release has been seen overwrites that release,
        // so the frame sees a fresh press.
        if ( compressedB[action] < 0 ) {
            compressedB[action] = 0;
        }
        if ( compressedB[action] < 126 ) {
            compressedB[action]++;
        }
    }

    /**
     * Only a held key can be released. Negating keeps the hold count, and the next frame reports
     * it once.
     */
    protected final void keyReleased( int keyCode ) {
        byte action = keyToAction( keyCode );
        if ( compressedB == null ) {
            return;
        }
        // a negative value marks a key released since the last frame
        if ( compressedB[action] > 0 ) {
            compressedB[action] = (byte) -compressedB[action];
        }
    }

    /**
     * Maps one key code to an action; any earlier binding for the same code is removed first.
     */
    private static void bindKey( boolean flag, int keyCode, int action ) {
        Integer key = new Integer( keyCode );
        Hashtable table = cache;
        if ( table.get( key ) != null ) {
            table.remove( key );
        }
        table.put( key, new Integer( action ) );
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
        if ( cache == null ) {
            return 0;
        }
        Integer action = (Integer) cache.get( key );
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
        if ( compressedA != null && compressedB != null ) {
            for ( int i = 0; i < keyCount; i++ ) {
                compressedA[i] = 0;
                compressedB[i] = 0;
            }
        }
    }

    /**
     * True on the pressed frame and while held; false in the frame that reports a release.
     */
    public static boolean isKeyDown( int action ) {
        if ( compressedA[action] > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Scans from the highest action down, so when several keys are pressed in the same frame the
     * highest index is returned; -1 if there is none.
     */
    private static int firstJustPressedKey() {
        int i = keyCount;
        while ( --i >= 0 ) {
            if ( compressedA[i] == 1 ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Also scans downward, so the dialog handler sees at most one release per frame, the highest
     * action first.
     */
    private static int releasedKey() {
        int i = keyCount;
        while ( --i >= 0 ) {
            if ( compressedA[i] < 0 ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only in the first frame after a press. A press and release within one frame shows only
     * as a release.
     */
    public static boolean isKeyJustPressed( int action ) {
        if ( compressedA[action] == 1 ) {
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
        // quadrant and returns -animTableA[88].
        int index = angle & ( angle360 - 1 );
        if ( index <= angle90 ) {
            return animTableA[index];
        }
        if ( index < angle180 ) {
            return -animTableA[angle180 - index];
        }
        if ( index <= angle270 ) {
            return -animTableA[index - angle180];
        }
        return animTableA[angle360 - index];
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
                        return animTableB[value >> 24] << 8;
                    }
                    return animTableB[value >> 22] << 7;
                }
                if ( value >= 67108864 ) {
                    return animTableB[value >> 20] << 6;
                }
                return animTableB[value >> 18] << 5;
            }
            if ( value >= 1048576 ) {
                if ( value >= 4194304 ) {
                    return animTableB[value >> 16] << 4;
                }
                return animTableB[value >> 14] << 3;
            }
            if ( value >= 262144 ) {
                return animTableB[value >> 12] << 2;
            }
            return animTableB[value >> 10] << 1;
        }
        if ( value >= 256 ) {
            if ( value >= 4096 ) {
                if ( value >= 16384 ) {
                    return animTableB[value >> 8];
                }
                return animTableB[value >> 6] >> 1;
            }
            if ( value >= 1024 ) {
                return animTableB[value >> 4] >> 2;
            }
            return animTableB[value >> 2] >> 3;
        }
        // Small inputs index the table directly and divide by 16; negative inputs give 0.
        if ( value >= 0 ) {
            return animTableB[value] >> 4;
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
            resourceStream = openStream( resourceName );
            totalEntries = (short) readShort();
            chunkStarts = new short[chunkCount = (short) readShort()];
            for ( int i = 0; i < chunkCount; i++ ) {
                chunkStarts[i] = (short) readShort();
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
        if ( resourceStream != null ) {
            try {
                resourceStream.close();
            }
            catch ( Exception e ) {}
            resourceStream = null;
        }
        streamPosition = 0;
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
                resourceStream = openStream( new StringBuffer().append( resourceName ).append( "." ).append( currentChunk ).toString() );
                readChunkOffsets();
            }
        }
        else if ( resourceStream == null ) {
            if ( currentChunk == 0 ) {
                String name = resourceName;
                resourceName = null;
                openResource( name );
            }
            else {
                resourceStream = openStream( new StringBuffer().append( resourceName ).append( "." ).append( currentChunk ).toString() );
            }
        }
        // The entry's start and length come from the offset table, relative to the chunk's first
        // entry.
        int local = index - chunkStarts[currentChunk];
        int start = entryOffsets[local];
        int length = entryOffsets[local + 1] - entryOffsets[local];
        int skip = start;
        if ( streamPosition != skip ) {
            // Streams only move forward, so an entry that lies behind the current position means
            // reopening the file from the start and skipping the full offset.
            if ( streamPosition > skip ) {
                closeStream();
                if ( currentChunk == 0 ) {
                    resourceStream = openStream( resourceName );
                }
                else {
                    resourceStream = openStream( new StringBuffer().append( resourceName ).append( "." ).append( currentChunk ).toString() );
                }
            }
            else {
                // Otherwise only the gap from the current position is skipped.
                skip -= streamPosition;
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
}
