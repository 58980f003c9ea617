/*
 * Runs the game's screens on a Canvas: the main menu, level selection and in-game play, plus
 * restoring a saved game from records. Each screen handler takes a phase code. Phase 0 sets the
 * screen up, 1 reads keys and advances state each frame, 2 paints, 3 stores the menu cursor, and 4
 * asks for a repaint. Handlers never switch screens directly: they put a request in pendingAction
 * and nextState and call updateTransition, or they call setScreenMode. All state is held in static
 * fields shared by every handler, including the records named NOVA_COMMON, NOVA_RECORD,
 * NOVA_MESSAGE and NOVA_ACTOR.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {

    /**
     * Handlers check this on entry to tell where play came from. The game screen treats 4 as a new
     * game, and 25 or 27 as the case where the first frames are blacked out.
     */
    private static int lastKey;
    public static int currentScreen;
    private static int frameCounter;
    private static boolean flag;
    private static int[] scratchInt;
    private static String[] labels;
    /**
     * Indexed by the level number held in keyFireCode. A value of 2 turns on the extra stage
     * fields in the saved record and the stage-timer reset while frozen.
     */
    static final int[] gridStates;
    private static String[] textLines;
    private static byte[] byteBuffer;
    /**
     * Holds the bytes of the NOVA_ACTOR record, read in sequence from readOffset while actors are
     * restored. The main menu clears it on entry.
     */
    public static byte[] actorData;
    /**
     * Read position in actorData. Each restored field moves it forward by the field's size, so
     * fields must be read in exactly the order they were written.
     */
    private static int readOffset;
    /**
     * Holds the NOVA_MESSAGE record as 6-byte entries. Byte 0 holds an owner id and bytes 2 to 5
     * hold a value restored into that owner's slot 16.
     */
    private static byte[] recordBuffer;
    private static int[] currentMenu2;
    /**
     * Target screen for a transition requested through pendingAction. updateTransition consumes
     * both values.
     */
    private static int nextState;
    private static byte[] initData;
    /**
     * Used as the current level index for LevelInfo.shortFrameCounts, gridStates and byte 6 of the
     * common record. Menu entry 36 sets it to -1.
     */
    public static int keyFireCode;
    /**
     * Indexed by World.profileIndex. The value is the highest level selectable for that profile,
     * and the value written to the profile's byte of the common record.
     */
    private static int[] bufferOffsets;
    private static int difficultyLevel;
    private static int[] dirTable;
    private static int[] helpMenu;
    private static int[] levelMenu;
    /**
     * Stores cursor positions per screen. Index 0 belongs to the main menu and index 2 to level
     * select. Indexes 1, 3, 6 and 13 are reset to 0 before moving to other screens.
     */
    private static int[] cursorPositions;
    private static int[] controlMenu;
    /**
     * Entries of the menu on screen, indexed by cursor. Flag bits sit above the low 28 bits, so
     * comparisons mask with 0xfffffff.
     */
    private static int[] buildQueue;
    private static int cursor;
    private static int pendingAction;
    private static boolean hasUnlockedLevels;
    private static boolean drawOverlay;
    private static boolean confirmed;
    /**
     * Set when a prompt has been answered. dialogMessageId says which prompt it was, and a
     * dialogParam of 1 is the affirmative answer acted on below.
     */
    private static boolean actionPending;
    private static int dialogMessageId;
    private static String currentPrompt;
    private static int dialogParam;
    private static int[] dataTable;
    private static int headerHeight;
    /**
     * Pixel offset of the header ticker. It grows by 2 each frame and wraps at headerHeight.
     */
    private static int fogColor;
    private static int scrollLine;
    private static int targetLine;
    private static int accentColor;
    private static Graphics backBufferGraphics;
    /**
     * Id of the label last built for the ticker. A different colorSeedB forces a rebuild and a
     * clear of the back buffer.
     */
    private static int clearMarker;
    private static boolean tickerEnabled;
    static int frameCount;
    private static boolean assetsReady;
    private static int colorSeedB;
    public static int frameLimit;
    public static int exitCode;
    static int playerEnergy;
    static boolean dirty;
    public static Object[] cachedObject;
    /**
     * The player actor. Slot 0 is an int array whose entries 7 and 8 hold the position used to
     * place the camera.
     */
    static Object[] currentSave;
    static Object[] hitTarget;
    public static boolean debugMode;
    private static boolean hasBonus;
    private static boolean followCamera;
    private static boolean restoreRequested;
    private static boolean buildPreview;
    private static boolean hasPlayed;
    public static boolean animating2;
    public static int targetRange;
    private static String[] stringKeys;
    private static int[] stepIndex;
    private static int[] animCounter;
    private static int animStart;
    public static long elapsedTicks;
    public static int eventCounter;
    private static int actionCount;
    private static boolean chatOpen;
    private static boolean frozen;
    private static boolean musicMuted;
    private static int fadeTarget;
    private static boolean fastMode;
    public static BitmapFont[] sprites;
    private static BitmapFont overlaySprite;
    private static String messageText;
    private static int cursorX;
    private static int cursorY2;
    private static short[] charWidths;
    private static boolean needsRepaint;
    public static boolean gameOver;
    public static Graphics graphics = null;
    private static int loopState;
    static boolean forceRepaint;
    /**
     * Default screen size, used to reset the clip after a menu is drawn.
     */
    private static int screenWidth2 = 176;
    private static int screenHeight = 220;
    private static MIDlet midlet;
    static int frameStep;
    private static Random random;

    /**
     * Main menu handler. It shows or hides entries according to ExtraMenu and the bonus state,
     * handles the quit and delete-save prompts, and maps the selected entry to a screen
     * transition.
     */
    private void updateMainMenu(int switchParam) {
        if (switchParam == 0) {
            setMenuItems(0, dirTable, 5);
            setSoftKeys(0, 54, false);
            cursorX = 1;
            cursorY2 = 0;
            needsRepaint = true;
            // Dropping the restored record buffers on entering the menu means a later continue has
            // to read them again from storage.
            recordBuffer = null;
            actorData = null;
            if (lastKey == 4 || lastKey == 9) {
                triggerEvent(0, 0, false);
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
            if (hasBonus) {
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
                cursorY2 = 0;
                cursorX = 1;
                // Prompt 21 answered yes sets loopState to -1 and returns before updateTransition,
                // with no repaint.
                if (dialogMessageId == 21 && dialogParam == 1) {
                    loopState = -1;
                    needsRepaint = false;
                    return;
                }
                // Prompt 58 answered yes comes from entry 88 while hasBonus is set. It deletes the
                // save and resets the common record. It then starts level 0 through screen 17 when
                // debugMode is set, or else goes straight to screen 7.
                if (dialogMessageId == 58 && dialogParam == 1) {
                    deleteSavedGame();
                    resetCommonRecord();
                    if (debugMode) {
                        pendingAction = 1;
                        nextState = 17;
                        currentMenu2 = scratchInt;
                        keyFireCode = 0;
                        debugMode = true;
                        cursorPositions[1] = 0;
                        return;
                    }
                    setScreenMode(7);
                    keyFireCode = 0;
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
                        stopSound();
                        return;
                    }
                    // the top bits of a menu entry carry flags, the rest is the entry id
                    if ((buildQueue[cursor] & 0xfffffff) == 88) {
                        // When a game has already been started (hasBonus), entry 88 asks prompt 58
                        // before it starts fresh. The yes answer is handled above.
                        if (hasBonus) {
                            debugMode = true;
                            pendingAction = 2;
                            showPrompt(58, 0, false);
                        } else {
                            pendingAction = 1;
                            nextState = 17;
                            currentMenu2 = scratchInt;
                            keyFireCode = 0;
                            debugMode = true;
                            cursorPositions[1] = 0;
                        }
                    } else if ((buildQueue[cursor] & 0xfffffff) == 64) {
                        pendingAction = 1;
                        nextState = 17;
                        currentMenu2 = scratchInt;
                        String recordKey = "NOVA_COMMON";
                        byte[] record;
                        byte level;
                        if ((record = readRecord("NOVA_COMMON")) != null && record.length >= 13 && record[0] == 1) {
                            World.profileIndex = record[12];
                            level = record[6];
                        } else {
                            resetCommonRecord();
                            level = 0;
                        }
                        keyFireCode = level;
                        restoreRequested = true;
                        cursorPositions[1] = 0;
                    } else if ((buildQueue[cursor] & 0xfffffff) == 44) {
                        debugMode = false;
                        pendingAction = 4;
                        nextState = 7;
                        keyFireCode = 0;
                        cursorPositions[1] = 0;
                    } else if ((buildQueue[cursor] & 0xfffffff) == 45) {
                        pendingAction = 4;
                        nextState = 9;
                        stopSound();
                    } else if ((buildQueue[cursor] & 0xfffffff) == 46) {
                        // Entry 46 opens ExtraMenu and paints it at once, without a pending
                        // transition.
                        stopSound();
                        ExtraMenu.open();
                        ExtraMenu.paint(graphics);
                    } else if ((buildQueue[cursor] & 0xfffffff) == 49) {
                        pendingAction = 4;
                        nextState = 11;
                        cursorPositions[6] = 0;
                    } else if ((buildQueue[cursor] & 0xfffffff) == 50) {
                        pendingAction = 4;
                        nextState = 31;
                        cursorPositions[3] = 0;
                    } else if ((buildQueue[cursor] & 0xfffffff) == 123) {
                        pendingAction = 4;
                        nextState = 32;
                        cursorPositions[13] = 0;
                    } else if ((buildQueue[cursor] & 0xfffffff) == 36) {
                        pendingAction = 4;
                        nextState = 7;
                        keyFireCode = -1;
                    }
                    // Every confirm key press fires this event after dispatch, including presses
                    // on rows that match no entry.
                    triggerEvent(0, 17, false);
                }
                if (key == 19) {
                    triggerEvent(0, 17, false);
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
                triggerEvent(0, 0, false);
            }
            drawDialogBox(graphics, -1);
            if (!confirmed) {
                drawMenu(20);
                setClip(0, 0, screenWidth2, screenHeight);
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
            int startLevel = bufferOffsets[World.profileIndex];
            setMenuItems(2, helpMenu, 4);
            for (int slot = 0; slot < helpMenu.length; slot++) {
                // With startLevel 2, slots 0, 1 and 2 stay visible and later ones are hidden.
                // Slots above 6 are always hidden, whatever the limit.
                if (slot > startLevel || slot > 6) {
                    hideMenuItem(helpMenu[slot], true);
                }
            }
            if (startLevel == 0) {
                hasUnlockedLevels = false;
            }
            setSoftKeys(0, 2, false);
            cursorX = 1;
            cursorY2 = 0;
            needsRepaint = true;
            cursor = 0;
        }
        if (switchParam == 3) {
            cursorPositions[2] = cursor;
        }
        if (switchParam == 1) {
            if (actionPending) {
                actionPending = false;
                cursorY2 = 0;
                cursorX = 1;
                // Prompt 112 answered yes starts the highlighted level. keyFireCode takes the
                // cursor row, and nextState 17 is set before setScreenMode(4).
                if (dialogMessageId == 112 && dialogParam == 1) {
                    nextState = 17;
                    currentMenu2 = scratchInt;
                    keyFireCode = cursor;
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
                        triggerEvent(0, 16, false);
                        pendingAction = 4;
                        nextState = 7;
                    }
                } else {
                    pendingAction = 2;
                    showPrompt(112, 0, true);
                    triggerEvent(0, 17, false);
                }
            }
            updateTransition(true);
        }
        if (switchParam == 2 && (needsRepaint || forceRepaint)) {
            drawDialogBox(graphics, -1);
            if (!confirmed) {
                drawMenu(15);
                setClip(0, 0, screenWidth2, screenHeight);
            }
        }
        if (switchParam == 4) {
            needsRepaint = true;
        }
    }

    /**
     * Rebuilds the scene from World.scratchBuffer, actorData and recordBuffer when the saved
     * header is non-zero. Otherwise it sets up the level from scratch. The loop works as a jump:
     * with normalLogic false, or a zero header, it clears once more and breaks out to the
     * fresh-level code.
     */
    private static void restoreSavedGame(boolean normalLogic) {
        while (true) {
            stopSound();
            World.clearScene();
            clearTransient();
            if (!normalLogic) {
                break;
            }
            Events.reset();
            actionCount++;
            playerEnergy = 0;
            dirty = false;
            short recordLen;
            // A non-zero short at offset 0 marks a saved game. Offsets 2, 4 and 6 restore player
            // slots 7 to 9, and offset 10 is the flag passed to placePlayer.
            if ((recordLen = readShort(World.scratchBuffer, 0)) != 0) {
                ((int[]) currentSave[0])[7] = readShort(World.scratchBuffer, 2);
                ((int[]) currentSave[0])[8] = readShort(World.scratchBuffer, 4);
                ((int[]) currentSave[0])[9] = readShort(World.scratchBuffer, 6);
                // Levels of type 2 restore stage fields from offsets 27 to 43. Any other type
                // resets stage and trigger state instead.
                if (gridStates[keyFireCode] == 2) {
                    World.stageSwitch = readShort(World.scratchBuffer, 27) == 1;
                    World.stageCounter = readShort(World.scratchBuffer, 29);
                    World.stageGateOpen = readShort(World.scratchBuffer, 31) == 1;
                    World.stageLeverPulled = readShort(World.scratchBuffer, 33) == 1;
                    World.stageTrapArmed = readShort(World.scratchBuffer, 35) == 1;
                    World.lockedTargetId = -86065491;
                    World.lockedTargetStamp = -86065491L;
                    World.stageExitOpen = readShort(World.scratchBuffer, 41) == 1;
                    World.stageTimer = readShort(World.scratchBuffer, 43);
                }
                if (gridStates[keyFireCode] != 2) {
                    World.resetStage();
                    World.resetTriggers();
                }
                World.placePlayer(currentSave, readShort(World.scratchBuffer, 10) == 1);
                Object[] node = World.frames[1];
                // actor state is stored after a fixed-size header in the actor record
                readOffset = 191;
                while (node != null) {
                    // For a node with flag 2097152, node moves to its successor and state 1 is set
                    // on that successor's slot 3. The walk then goes on from the successor and
                    // reads no actor bytes.
                    if (World.hasFlag(node, 2097152)) {
                        Object[] item = (Object[]) (node = (Object[]) node[2])[3];
                        World.setState(item, 1);
                        continue;
                    }
                    // Restores actors with a positive slot 6 other than the player. cachedObject
                    // passes this test but is excluded by the next check, as is any actor with
                    // flag 8192.
                    if (((int[]) node[0])[6] > 0 && node != currentSave || node == cachedObject) {
                        Object[] item = node;
                        if (!World.hasFlag(node, 8192) && item != cachedObject) {
                            short flags;
                            // Bits of saveFlags for the actor type decide which blocks were saved.
                            // Flags 0x06, for example, read 4 bytes of position and 8 bytes of
                            // bounds, which moves readOffset by 12.
                            if (((flags = Config.saveFlags[((int[]) item[0])[5]]) & 2) != 0) {
                                World.setX(item, readShort(actorData, readOffset));
                                readOffset += 2;
                                World.setY(item, readShort(actorData, readOffset));
                                readOffset += 2;
                            } else {
                                World.setX(item, ((int[]) item[7])[1]);
                                World.setY(item, ((int[]) item[7])[2]);
                            }
                            // Bit 0x10 reads both ints of slots 16 and 17. Without it, the
                            // defaults in item[7] are used, and the 0x8300 bits already set in
                            // slot 16 are kept.
                            if ((flags & 0x10) != 0) {
                                ((int[]) item[0])[16] = readInt(actorData, readOffset);
                                readOffset += 4;
                                ((int[]) item[0])[17] = readInt(actorData, readOffset);
                                readOffset += 4;
                            } else {
                                int mask = ((int[]) item[0])[16] & 0x8300;
                                ((int[]) item[0])[16] = ((int[]) item[7])[4];
                                ((int[]) item[0])[16] |= mask;
                                ((int[]) item[0])[17] = ((int[]) item[7])[5];
                            }
                            // Each bounds value is stored as a short and shifted left by 8 to
                            // regain the in-memory scale. A stored 3 becomes 768.
                            if ((flags & 4) != 0) {
                                ((int[]) item[0])[12] = readShort(actorData, readOffset) << 8;
                                readOffset += 2;
                                ((int[]) item[0])[13] = readShort(actorData, readOffset) << 8;
                                readOffset += 2;
                                ((int[]) item[0])[10] = readShort(actorData, readOffset) << 8;
                                readOffset += 2;
                                ((int[]) item[0])[11] = readShort(actorData, readOffset) << 8;
                                readOffset += 2;
                            } else {
                                World.resetBounds(item);
                            }
                            // Reads one int for each element of item[6]. If item[6] is null, the
                            // bits are set but no bytes are read.
                            if ((flags & 8) != 0 && (int[]) item[6] != null) {
                                for (int idx = 0; idx < ((int[]) item[6]).length; idx++) {
                                    ((int[]) item[6])[idx] = readInt(actorData, readOffset);
                                    readOffset += 4;
                                }
                            }
                            // Animation block: an animation id, a frame and a packed int. The
                            // marker -86065491 chooses plain setAnimation with flag 4194304, and
                            // any other value chooses a linked animation split into high and low
                            // halves.
                            if ((flags & 0x40) != 0) {
                                short posX = readShort(actorData, readOffset);
                                readOffset += 2;
                                short posY = readShort(actorData, readOffset);
                                readOffset += 2;
                                int packedPos = readInt(actorData, readOffset);
                                readOffset += 4;
                                int tileHi = packedPos & 0xFFFF0000;
                                int tileLo = packedPos & 0xFFFF;
                                if (packedPos != -86065491) {
                                    ((int[]) item[0])[4] = packedPos;
                                    World.clearFlag(item, 4194304);
                                    World.setLinkedAnimation(item, posX, tileHi, tileLo);
                                    ((Animator) item[10]).setFrame(posY);
                                } else {
                                    ((int[]) item[0])[4] = packedPos;
                                    World.setFlag(item, 4194304);
                                    World.setAnimation(item, posX);
                                    ((Animator) item[10]).setFrame(posY);
                                }
                            } else {
                                if ((Animator) item[10] != null) {
                                    World.setAnimation(item, ((int[]) item[7])[3]);
                                }
                                ((int[]) item[0])[4] = -86065491;
                            }
                            ((int[]) item[0])[18] = 0;
                            ((int[]) item[0])[19] = 0;
                            ((int[]) item[0])[21] = 0;
                            ((int[]) item[0])[22] = 0;
                            // The motion block is always read when its bit is set, so that
                            // readOffset stays aligned. It is applied only if the actor has no
                            // flag 4096.
                            if ((flags & 0x20) != 0) {
                                short posX = readShort(actorData, readOffset);
                                readOffset += 2;
                                short posY = readShort(actorData, readOffset);
                                readOffset += 2;
                                int packedVel = readInt(actorData, readOffset);
                                readOffset += 4;
                                int packedAcc = readInt(actorData, readOffset);
                                readOffset += 4;
                                if (!World.hasFlag(item, 4096)) {
                                    World.setMotion(item, posX, posY);
                                    ((int[]) item[0])[21] = packedVel;
                                    ((int[]) item[0])[22] = packedAcc;
                                }
                            }
                            byte flagByte;
                            // Read only under bit 0x80. A non-zero byte sets flag 4096, and then
                            // the restore event posted below is skipped.
                            if ((flags & 0x80) != 0 && (flagByte = actorData[readOffset++]) != 0) {
                                World.setFlag(item, 4096);
                            }
                            if (!World.hasFlag(item, 4096)) {
                                Events.post(item, -2, 0, 0);
                            }
                        }
                    }
                    node = (Object[]) node[2];
                }
                Object[] list;
                if ((list = World.frames[2]) != null) {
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
                applyCamera();
                Events.post(currentSave, -2, -1, -1);
                setScreenMode(17);
                return;
            }
            normalLogic = false;
        }
        // Setting up a fresh level spawns types 501 and 500 with the same arguments and keeps the
        // 500 actor as cachedObject. The init script runs after that, and the event gets the
        // level's frame count.
        World.resetLevel();
        World.loadLevel();
        World.startLevel();
        int[] allocArgs = {-10, 0, 0, -1, 768, 0};
        World.spawn(501, allocArgs);
        cachedObject = World.spawn(500, allocArgs);
        parseScript(initData);
        eventCounter = 0;
        setScreenMode(17);
        int spriteFrames = LevelInfo.shortFrameCounts[keyFireCode];
        int zero = 0;
        triggerEvent(0, spriteFrames, false);
        World.forceMove = false;
    }

    /**
     * In-game handler. Entry restores or records progress. Each update maps keys into World input
     * flags, steps and collides the actors, and advances the caption and ticker. Painting blacks
     * out the first frames.
     */
    private void updateGameScreen(int switchParam) {
        if (switchParam == 0) {
            currentMenu2 = null;
            // A new game resets the timers and counters. It sets hasBonus, which later lets the
            // main menu offer entry 64.
            if (lastKey == 4) {
                elapsedTicks = 0L;
                eventCounter = 0;
                actionCount = 0;
                fadeTarget = 0;
                assetsReady = false;
                targetRange = 0;
                animating2 = false;
                if (lastKey != 14) {
                    int frameIndex = LevelInfo.shortFrameCounts[keyFireCode];
                    int zero = 0;
                    triggerEvent(0, frameIndex, false);
                }
                World.forceMove = false;
                hasBonus = true;
            }
            if (isPromptActive()) {
                if (musicMuted) {
                    setSoftKeys(-2, 5, false);
                } else {
                    setSoftKeys(-2, -1, false);
                }
                if (tickerEnabled) {
                    messageText = buildLabel(1, clearMarker);
                    charWidths = sprites[69].layout(messageText, ScreenLayout.scrollEdgeX, headerHeight);
                }
            } else {
                setSoftKeys(-2, -1, false);
            }
            // Runs once per continue request. Without a saved record with a non-zero header, play
            // starts with an empty 64-byte scratch buffer.
            if (restoreRequested) {
                String recordKey = "NOVA_RECORD";
                if ((World.scratchBuffer = readRecord("NOVA_RECORD")) != null && readShort(World.scratchBuffer, 0) != 0) {
                    String messageKey = "NOVA_MESSAGE";
                    recordBuffer = readRecord("NOVA_MESSAGE");
                    String actorKey = "NOVA_ACTOR";
                    actorData = readRecord("NOVA_ACTOR");
                    restoreSavedGame(true);
                } else {
                    World.scratchBuffer = new byte[64];
                }
                restoreRequested = false;
            } else if (lastKey == 4) {
                World.scratchBuffer = new byte[64];
                resetGameRecords();
                String recordKey = "NOVA_COMMON";
                byte[] record;
                // When the common record is missing or invalid, it is rewritten and read back, so
                // record is expected to be valid from here on.
                if ((record = readRecord("NOVA_COMMON")) == null || record.length < 13 || record[0] != 1) {
                    resetCommonRecord();
                    String messageKey = "NOVA_COMMON";
                    record = readRecord("NOVA_COMMON");
                }
                // Byte 6 holds the level, capped at 6, so level 8 is stored as 6. Per-profile
                // bytes start at 7, and difficulty follows at byte 10, so profile indexes 0 to 2
                // don't overlap it.
                record[6] = (byte) keyFireCode;
                if (record[6] > 6) {
                    record[6] = 6;
                }
                if (!hasBonus) {
                    record[7 + World.profileIndex] = 0;
                } else {
                    record[7 + World.profileIndex] = (byte) bufferOffsets[World.profileIndex];
                }
                if (record[7 + World.profileIndex] > 6) {
                    record[7 + World.profileIndex] = 6;
                }
                record[12] = (byte) World.profileIndex;
                record[10] = (byte) difficultyLevel;
                record[11] = hasBonus ? (byte) 1 : (byte) 0;
                writeRecord("NOVA_COMMON", record);
            }
        }
        if (switchParam == 1) {
            // The game clock stops only while a prompt is up with musicMuted set. Otherwise it
            // grows by frameStep each frame.
            if (!isPromptActive() || !musicMuted) {
                elapsedTicks += (long) frameStep;
            }
            if (tickerEnabled) {
                if (backBufferGraphics == null) {
                    backBufferGraphics = Animator.bufferGraphics(0);
                }
                if (clearMarker != colorSeedB) {
                    messageText = buildLabel(1, colorSeedB);
                    charWidths = sprites[69].layout(messageText, ScreenLayout.scrollEdgeX, headerHeight);
                    clearMarker = colorSeedB;
                    fogColor = 0;
                    scrollLine = 0;
                    targetLine = 0;
                    accentColor = 0;
                    backBufferGraphics.setColor(0);
                    backBufferGraphics.fillRect(0, 0, ScreenLayout.screenWidth, headerHeight);
                }
                // The ticker offset moves 2 pixels per frame. With a headerHeight of 42 it wraps
                // after 21 frames, and scrollLine runs from 0 to 2.
                if ((fogColor += 2) >= headerHeight) {
                    fogColor = 0;
                }
                // 14 pixels per text line
                scrollLine = fogColor / 14;
                if (targetLine == headerHeight / 14) {
                    targetLine = 0;
                }
                // A text line is drawn only on the frame where the scrolled line index matches
                // targetLine. targetLine goes back to 0 once it reaches the number of lines the
                // header holds.
                if (scrollLine == targetLine) {
                    drawTextLine(69);
                }
            }
            frameCount++;
            if (isPromptActive()) {
                // While frozen on a type-2 level, a showing prompt holds the stage timer and
                // counter at zero.
                if (gridStates[keyFireCode] == 2 && frozen) {
                    World.stageTicks = 0;
                    World.stageCounter = 0;
                }
                updateFrame();
            }
            if (!frozen) {
                if (World.resetPending) {
                    World.resetPending = false;
                    Events.reset();
                } else {
                    // Key codes are reassigned every frame before input is sampled. Diagonals
                    // count as held either through their own key or through left or right held
                    // together with up or down.
                    World.keyUpLeft = 7;
                    World.keyDownLeft = 13;
                    World.keyDownRight = 15;
                    World.keyUpRight = 9;
                    World.keyUp = 1;
                    World.keyDown = 2;
                    World.upPressed = isKeyPressed(World.keyUp) || isKeyPressed(8);
                    World.downPressed = isKeyPressed(World.keyDown) || isKeyPressed(14) || isKeyPressed(13) || isKeyPressed(15);
                    World.upHeld = isKeyHeld(World.keyUp) || isKeyHeld(8);
                    World.downHeld = isKeyHeld(World.keyDown) || isKeyHeld(14);
                    World.actionHeld = isKeyHeld(World.keyAction);
                    World.actionPressed = isKeyPressed(World.keyAction);
                    World.upLeftPressed = isKeyPressed(World.keyUpLeft);
                    World.upRightPressed = isKeyPressed(World.keyUpRight);
                    World.upLeftHeld = isKeyHeld(World.keyUpLeft) || isKeyHeld(3) && isKeyHeld(1);
                    World.upRightHeld = isKeyHeld(World.keyUpRight) || isKeyHeld(4) && isKeyHeld(1);
                    World.leftHeld = isKeyHeld(3) || isKeyHeld(10);
                    World.rightHeld = isKeyHeld(4) || isKeyHeld(12);
                    World.leftPressed = isKeyPressed(3) || isKeyPressed(10);
                    World.rightPressed = isKeyPressed(4) || isKeyPressed(12);
                    World.firePressed = isKeyPressed(5) || isKeyPressed(11);
                    World.fireHeld = isKeyHeld(5) || isKeyHeld(11);
                    World.downLeftHeld = isKeyHeld(World.keyDownLeft) || isKeyHeld(3) && isKeyHeld(2);
                    World.downRightHeld = isKeyHeld(World.keyDownRight) || isKeyHeld(4) && isKeyHeld(2);
                    World.downLeftPressed = isKeyPressed(World.keyDownLeft);
                    World.downRightPressed = isKeyPressed(World.keyDownRight);
                }
                World.beginFrame();
                int count = 0;
                // Both loops scan World.actors until the first null. activeActors gets a null
                // after the last entry so readers can stop there.
                for (int i = 0; i < World.actors.length && World.actors[i] != null; i++) {
                    Object[] obj;
                    if (!World.hasFlag(obj = World.actors[i], 32) && !World.hasFlag(obj, 4096) && !World.hasFlag(obj, 8192)
                            && (((int[]) obj[0])[5] < 201 && ((int[]) obj[0])[5] != 8)) {
                        World.activeActors[count++] = obj;
                    }
                }
                World.activeActors[count] = null;
                int flag = 1;
                for (int j = 0; j < World.actors.length && World.actors[j] != null; j++) {
                    Object[] obj;
                    if (!World.hasFlag(obj = World.actors[j], 32) && !World.hasFlag(obj, 4096)) {
                        int moveFlag;
                        // This evaluates to 0 only for type 500 or 501 actors that have neither
                        // flag 256 nor flag 32768. Those actors are not stepped, and they are
                        // marked 1024 unless flagged 512.
                        if ((moveFlag = !World.hasFlag(obj, 256) && !World.hasFlag(obj, 32768) && (World.hasFlag(obj, 32768) && hitTarget != null
                                || ((int[]) obj[0])[5] == 501 || ((int[]) obj[0])[5] == 500) ? 0 : 1) != 0) {
                            if (World.isStunned(obj)) {
                                World.stepStunned(obj, false);
                                Events.post(obj, 11, -1, -1);
                            } else {
                                World.step(obj);
                            }
                        } else if (!World.hasFlag(obj, 512)) {
                            World.setFlag(obj, 1024);
                        }
                    } else {
                        World.setFlag(obj, 1024);
                        if (World.hasFlag(obj, 2097152)) {
                            continue;
                        }
                    }
                    // Flag 16384 gives a removed actor one frame of grace. The first pass clears
                    // it, and the next pass sets 4096 and state 1.
                    if (World.hasFlag(obj, 8192)) {
                        if (World.hasFlag(obj, 16384)) {
                            World.clearFlag(obj, 16384);
                        } else {
                            World.setFlag(obj, 4096);
                            Object[] node = obj;
                            World.setState(obj, 1);
                        }
                    }
                }
                World.resolveCollisions();
                World.endFrame();
            } else {
                // While frozen, only queued events are processed, and no actor moves.
                Events.process(1);
            }
            if (chatOpen) {
                // Blocks inside the update, running prompt frames until the prompt closes or
                // chatOpen clears.
                while (isPromptActive() && chatOpen) {
                    updateFrame();
                }
                chatOpen = false;
            }
            // Every targetRange frames the caption shows three lines at a time. Each line's layout
            // value sits at index line times 3 plus 1. With 5 lines, the first tick sets
            // animCounter to steps[7] and the next moves stepIndex to 3. On that last page the
            // threshold becomes steps[13], and once it is reached the next string begins.
            if (animating2 && targetRange != 0 && frameCounter != 0 && frameCounter % targetRange == 0) {
                short[] steps;
                short count;
                short threshold;
                if ((count = (steps = sprites[69].layout(stringKeys[animStart], ScreenLayout.captionWidth, -1))[0]) > stepIndex[0] + 3) {
                    threshold = steps[(stepIndex[0] + 3 - 1) * 3 + 1];
                } else {
                    threshold = steps[(count - 1) * 3 + 1];
                }
                if (stepIndex[0] < count - 3) {
                    if (animCounter[0] >= threshold) {
                        stepIndex[0] = stepIndex[0] + 3;
                        animCounter[0] = 0;
                    } else {
                        animCounter[0] = threshold;
                    }
                } else if (animCounter[0] >= threshold) {
                    animStart++;
                    stepIndex[0] = 0;
                    animCounter[0] = 0;
                } else {
                    animCounter[0] = threshold;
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
                    stopSound();
                    setScreenMode(14);
                }
            }
        }
        if (switchParam == 2) {
            // Coming from screen 25 or 27 on a level not of type 2, frames with frameCounter up to
            // 3 draw the game, cover it in black and set gameOver.
            if ((lastKey == 25 || lastKey == 27) && frameCounter <= 3 && gridStates[keyFireCode] != 2) {
                drawGame();
                flag = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.displayHeight);
                gameOver = true;
                return;
            }
            // The first two update frames show black only, before the scene is drawn.
            if (frameCount <= 2) {
                graphics.setColor(0);
                fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.displayHeight);
                return;
            }
            drawGame();
            if (fadeTarget > 0) {
                return;
            }
        }
        if (switchParam == 4) {
            fastMode = false;
            if (!tickerEnabled) {
                flag = true;
            }
        }
        // Sets fastMode, the same flag the pause path sets before it switches to screen 14.
        if (switchParam == 5) {
            fastMode = true;
        }
    }
}
