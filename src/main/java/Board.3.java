/*
 * Runs a step-by-step loading script on a MIDP Canvas and holds the shared static state of the
 * screens it leads to. startScript primes a cursor over the opcode array currentMenu2. Each
 * executeScriptOp call then runs one opcode, and processPendingOp switches to nextState once the
 * cursor has passed the end. The ops load resources, read objects and byte arrays from them, build
 * sprites and tables, and release them again. The class also draws soft-key icons from sprites[68]
 * and packs entity fields into the actorData and recordBuffer byte buffers, whose write offsets
 * are gravityLimit and mapWidth.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {

    private static int frameCount;
    public static int currentScreen;
    public static int lastScreen;
    /**
     * Left soft-key selector: -1 draws nothing, -2 draws the HUD-positioned icon, and any other
     * value draws the normal left icon.
     */
    private static int leftSoftKey;
    /**
     * Right soft-key selector, with the same -1 and -2 meanings as leftSoftKey.
     */
    private static int focusSlot;
    private static boolean gameOver2;
    private static int[] scratchInts;
    private static int[] auxInts;
    private static String[] labels;
    private static String[] imageNames;
    private static byte[] dirTable;
    /**
     * Byte buffer filled by writeEntityRecord from offset gravityLimit onward; it has no bounds
     * check, so it must be large enough for every entity written.
     */
    public static byte[] actorData;
    /**
     * Next write offset into actorData. clearStatBuffer resets it to 191, so the first 191 bytes
     * are never written by writeEntityRecord.
     */
    private static int gravityLimit;
    /**
     * Holds six-byte records from writeRecord; record n starts at byte n * 6.
     */
    private static byte[] recordBuffer;
    /**
     * Number of records in recordBuffer, which is also the slot the next writeRecord fills.
     */
    private static int mapWidth;
    /**
     * Opcode list that executeScriptOp walks, one entry per step.
     */
    private static int[] currentMenu2;
    /**
     * Screen that processPendingOp switches to when the script ends; it is set back to -1 after
     * use.
     */
    private static int nextState;
    /**
     * Index of the opcode that executeScriptOp runs next.
     */
    private static int cursorY;
    /**
     * Snapshot of currentMenu2.length, taken by startScript.
     */
    private static int scriptLength;
    /**
     * True from startScript until processPendingOp has applied nextState.
     */
    private static boolean hasSaveA;
    /**
     * True once the cursor has passed the last opcode.
     */
    private static boolean hasSaveB;
    /**
     * Set by a batch opcode that still has work to do; while it is set the cursor does not
     * advance.
     */
    private static boolean fireDown;
    /**
     * Number of extra calls the current opcode has taken; it goes back to 0 when the cursor moves
     * on.
     */
    private static int scrollStep;
    private static int requestTotal;
    private static long startTime;
    private static long lastTime;
    private static byte[] initData;
    /**
     * Slots 0 to 4 are cleared together by releaseSprites; slot 1 gets the sprite built by
     * createSpriteSet.
     */
    private static Sprite[] frameSprites;
    public static int keyLeftCode;
    public static int keyRightCode;
    /**
     * Index into labels and imageNames and row number in dirTable, whose rows are five bytes long.
     */
    public static int keyFireCode;
    private static int[] bufferOffsets;
    private static int difficultyLevel;
    private static byte[] dataBuffer;
    private static byte[] fileFlags;
    private static int[] slotValues;
    private static int[] slotLimits;
    private static int[] slotOffsets;
    private static int[] slotSpeeds;
    private static int[] slotWidths;
    private static int[] slotHeights;
    private static int[] slotTimers;
    private static int[] labelIds;
    private static int[] slotCounters;
    private static boolean hasLeftSlot;
    private static boolean hasRightSlot;
    private static Graphics backBufferGraphics;
    private static boolean paused;
    public static Object[] cachedObject;
    static Object[] currentSave;
    public static boolean debugMode;
    private static boolean hasBonus;
    /**
     * Only the first 67 entries are read; a nonzero entry makes applyLevelFlags set that slot's
     * state.
     */
    private static int[] levelFlags;
    private static int mapWidth2;
    private static int mapHeight;
    private static byte[][][] chunkData;
    private static short[] shortTableA;
    private static short[] shortTableB;
    private static int[][] intTable;
    private static Object[][] objectTables;
    private static int cancelTicks;
    public static Sprite[] sprites;
    private static Sprite menuSprite;
    private static Sprite menuSpriteAlt;
    private static boolean needsRepaint;
    private static boolean alertShown;
    private static String playerName;
    public static boolean hasBlood;
    private static byte[] dataBuffer2;

    public static Graphics graphics = null;
    /**
     * Default size handed to DeviceInfo and Counter.setupFrame, unless something else changes it
     * first.
     */
    private static int screenWidth2 = 176;
    private static int screenHeight = 220;
    private static MIDlet midlet;
    static Board instance;
    private static Random random;
    private static int[] animTableA;
    private static int[] animTableB;

    // Assigns both soft keys, in the order the settings ask for.
    private static void setSoftKeys(int focus, int left, boolean gameOver) {
        // With the setting on, each argument goes to its matching field; otherwise the two are
        // swapped, so focus ends up in leftSoftKey.
        if (Settings.reverseSoftKeys) {
            leftSoftKey = left;
            focusSlot = focus;
        } else {
            leftSoftKey = focus;
            focusSlot = left;
        }
        gameOver2 = gameOver;
    }

    /**
     * Does nothing unless the sprite array and sprites[69] exist and needsRepaint is set. It
     * resets sprites[69] to camera index 0, then draws the left icon and then the right icon from
     * sprites[68].
     */
    private static void drawSoftKeys() {

        if (sprites == null || sprites[69] == null || !needsRepaint) {
            return;
        }
        sprites[69].setCameraIndex(0);

        if (leftSoftKey != -1) {
            if (leftSoftKey == -2) {
                // The -2 case reads the first int array of currentSave, so currentSave must be
                // non-null whenever a selector holds -2.
                if (((int[]) currentSave[0])[18] != 458752 && currentScreen != 25) {
                    sprites[68].drawScaledRegion(graphics, 6, 2, ScreenLayout.hudBottomY - 10, 0);

                }
            } else if (currentScreen == 28) {
                sprites[68].drawScaledRegion(graphics, 6, 2, ScreenLayout.hudBottomY - 10, 0);
            } else {
                // Left icons sit at x 2; the normal one sits 17 pixels above displayHeight.
                sprites[68].drawScaledRegion(graphics, 0, 2, ScreenLayout.displayHeight - 17, 0);
            }
        }
        if (focusSlot != -1) {
            if (focusSlot == -2) {

                if (((int[]) currentSave[0])[18] != 458752 && currentScreen != 25) {
                    // Right icons are placed from screenWidth: for a width of 176, the -2 icon
                    // sits at x 162 and the others at x 151.
                    sprites[68].drawScaledRegion(graphics, 6, ScreenLayout.screenWidth - 10 - 4, ScreenLayout.hudBottomY - 10, 0);
                }

            } else if (currentScreen == 28) {
                sprites[68].drawScaledRegion(graphics, 3, ScreenLayout.screenWidth - 25, ScreenLayout.displayHeight - 17, 0);
            } else {
                // Screen 6 draws index 4 in place of index 1 for the right key.
                if (currentScreen == 6) {
                    sprites[68].drawScaledRegion(graphics, 4, ScreenLayout.screenWidth - 25, ScreenLayout.displayHeight - 17, 0);
                } else {
                    sprites[68].drawScaledRegion(graphics, 1, ScreenLayout.screenWidth - 25, ScreenLayout.displayHeight - 17, 0);
                }
            }
        }
    }

    private static void resetSoftKeys() {
        // -1 in both selectors makes drawSoftKeys skip both icons.
        focusSlot = -1;
        leftSoftKey = -1;
        gameOver2 = false;
    }

    /**
     * Must run after currentMenu2 is set. If the list is empty, the first executeScriptOp indexes
     * past the end, the exception is swallowed and the cursor moves to 1, which ends the script at
     * once.
     */
    private static void startScript() {
        hasSaveB = false;
        hasSaveA = true;
        cursorY = 0;
        scriptLength = currentMenu2.length;
        fireDown = false;
    }

    /**
     * Returns true only once per script, when it is both started and finished. hasSaveA is then
     * cleared, so later calls return false until startScript runs again, while hasSaveB stays
     * true.
     */
    private static boolean processPendingOp() {
        if (hasSaveA && hasSaveB) {
            setScreenMode(nextState);
            hasSaveA = false;
            nextState = -1;
            return true;
        }
        return false;
    }

    // Runs the current step of the loading script; a step that reports more work stays current.
    private static void executeScriptOp() {
        // Any exception thrown by an opcode is swallowed and the cursor logic below still runs. If
        // a batch opcode throws after setting fireDown on its first call, fireDown stays set and
        // the opcode is retried on the next call.
        try {

            // Opcodes not listed fall to default, do nothing, and are still stepped past.
            switch (currentMenu2[cursorY]) {
                // 0x00
                case 0:
                    // Ops that read objects or byte arrays rely on a resource loaded by an earlier
                    // op; op 0 releases it.
                    releaseResource();
                    break;
                case 1:
                    loadResource("/2");
                    break;
                case 2:
                    loadResource(labels[keyFireCode]);
                    break;
                case 6:
                    loadResource("/7");
                    break;
                case 7:
                    loadResource(imageNames[keyFireCode]);
                    break;
                case 8:
                    loadResource("/9");
                    break;
                case 9:
                    loadResource("/8");
                    break;
                // 0x14
                case 20:
                    // Every one of the first 67 slots whose dataBuffer entry has both 0x44 bits
                    // clear is set first; then each slot reported by findNextSlot is refreshed.
                    // The loop ends only when findNextSlot returns -1.
                    for (int i = 0; i < 67; i++) {
                        if ((dataBuffer[i] & 0x44) == 0) {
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
                    Counter.unloadPayload(0);
                    Counter.unloadPayload(1);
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
                    chunkData = null;
                    shortTableA = null;
                    shortTableB = null;
                    intTable = null;
                    break;
                // 0x18
                case 24:
                    System.gc();
                    break;
                // 0x1E
                case 30:
                    // Loads the chunk named by the label of cancelTicks into layer 0.
                    loadChunk("/" + Board.getLabel(cancelTicks), 0);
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
                    short[] csABPaths2 = (short[]) Board.readObject(2);
                    sprites[69].setPaletteTable(csABPaths2);
                    break;
                // 0x21
                case 33:
                    // Load, read and release in one op, so the two menu sprites outlive the
                    // resource; op 46 drops them.
                    loadResource("/5");
                    menuSprite = Board.createSprite(0, 1, true, true);
                    menuSpriteAlt = Board.createSprite(1, 1, true, true);
                    Board.releaseResource();
                    break;
                // 0x22
                case 34:
                    DeviceInfo.loadSystemInfo(GloftNV3M.instance, instance, screenWidth2, screenHeight);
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
                    // When this script finishes, processPendingOp switches to screen 5.
                    nextState = 5;
                    hasRightSlot = true;
                    hasLeftSlot = true;
                    nextState = 5;
                    break;
                // 0x25
                case 37:
                    loadResource("/1");
                    animTableA = (int[]) Board.readObject(0);
                    animTableB = (int[]) Board.readObject(1);
                    releaseResource();

                    // Builds the per-row zone offset tables, horizontal first, then vertical.
                    if (GameState.byteDataA == null || GameState.bitmapBytes == null) {
                        int i;
                        // One byte per zone plus a trailing byte per row. With 8 zoneExtents
                        // entries there are (8 + 1) / 2 = 4 zones, so the stride is 5; rows run
                        // from -14 to rowCount - 1, which gives rowCount + 14 rows.
                        int stride = (Config.zoneExtents.length + 1) / 2 + 1;

                        GameState.byteDataA = new byte[(Config.rowCount + 14) * stride];
                        GameState.bitmapBytes = new byte[(Config.rowCount + 14) * stride];
                        for (int currentPass = -14; currentPass < Config.rowCount; currentPass++) {
                            int zoneIdx = currentPass;
                            // Negative ids are mapped after the normal rows. With rowCount 10, id
                            // -1 goes to row 10 and id -14 to row 23, so every row is used exactly
                            // once.
                            int row = currentPass >= 0 ? currentPass : (-currentPass + Config.rowCount) - 1;
                            int pixelOffset = 0;
                            // zoneOrigins is read as triples of id, x and y; only the first triple
                            // matching the id counts, and this pass adds its x.
                            for (i = 0; i < Config.zoneOrigins.length; i += 3) {
                                if (zoneIdx == Config.zoneOrigins[i]) {
                                    pixelOffset += Config.zoneOrigins[i + 1];
                                    break;
                                }
                            }
                            int yOffset0 = pixelOffset;
                            for (i = 0; i < (Config.zoneExtents.length + 1) / 2; i++) {
                                // Only zones 0 to 14 add to the trailing byte; later zones still
                                // get per-zone entries below.
                                if (16 > i + 1) {
                                    for (int k = 0; k < Config.zoneMembers[i + 1].length; k++) {
                                        if (Config.zoneMembers[i + 1][k] == zoneIdx) {
                                            yOffset0 += Config.zoneExtents[i * 2];
                                            break;
                                        }
                                    }
                                }
                            }
                            int currentX0 = 0;
                            for (i = 0; i < Config.zoneOrigins.length; i += 3) {
                                if (currentPass == Config.zoneOrigins[i]) {
                                    currentX0 += Config.zoneOrigins[i + 1];
                                    break;
                                }
                            }
                            int widthOffset = 0;
                            for (int zone = 0; zone < (Config.zoneExtents.length + 1) / 2; zone++) {
                                // A zone that does not list this id keeps -1. A listed zone gets
                                // its origin plus the extents of the earlier listed zones. For
                                // origin x 4 in zones 0 and 2 with extents 6 and 3, the bytes are
                                // 4, -1, 10 and a trailing 13.
                                GameState.byteDataA[(row * stride) + zone] = (byte) -1;
                                for (int k = 0; k < Config.zoneMembers[zone + 1].length; k++) {
                                    if (Config.zoneMembers[zone + 1][k] == currentPass) {
                                        GameState.byteDataA[(row * stride) + zone] = (byte) (currentX0 + widthOffset);
                                        widthOffset += Config.zoneExtents[(zone * 2) + 0];
                                        break;
                                    }
                                }
                            }
                            GameState.byteDataA[(row * stride) + stride - 1] = (byte) yOffset0;
                        }
                        // Same layout as the pass above, but it uses the y of each triple and the
                        // second value of each extent pair, and fills bitmapBytes.
                        for (int currentPass = -14; currentPass < Config.rowCount; currentPass++) {
                            int zoneIdx = currentPass;
                            int row = currentPass >= 0 ? currentPass : (-currentPass + Config.rowCount) - 1;
                            int pixelOffset = 0;
                            for (i = 0; i < Config.zoneOrigins.length; i += 3) {
                                if (zoneIdx == Config.zoneOrigins[i]) {
                                    pixelOffset += Config.zoneOrigins[i + 2];
                                    break;
                                }
                            }

                            int yOffset0 = pixelOffset;
                            for (i = 0; i < (Config.zoneExtents.length + 1) / 2; i++) {
                                if (16 > i + 1) {
                                    for (int k = 0; k < Config.zoneMembers[i + 1].length; k++) {
                                        if (Config.zoneMembers[i + 1][k] == zoneIdx) {
                                            yOffset0 += Config.zoneExtents[(i * 2) + 1];
                                            break;
                                        }
                                    }
                                }
                            }

                            int currentX0 = 0;
                            for (i = 0; i < Config.zoneOrigins.length; i += 3) {
                                if (currentPass == Config.zoneOrigins[i]) {
                                    currentX0 += Config.zoneOrigins[i + 2];
                                    break;
                                }
                            }
                            int widthOffset = 0;
                            for (int zone = 0; zone < (Config.zoneExtents.length + 1) / 2; zone++) {
                                GameState.bitmapBytes[(row * stride) + zone] = (byte) -1;
                                for (int k = 0; k < Config.zoneMembers[zone + 1].length; k++) {
                                    if (Config.zoneMembers[zone + 1][k] == currentPass) {
                                        GameState.bitmapBytes[(row * stride) + zone] = (byte) (currentX0 + widthOffset);
                                        widthOffset += Config.zoneExtents[(zone * 2) + 1];
                                        break;
                                    }
                                }

                            }
                            GameState.bitmapBytes[(row * stride) + stride - 1] = (byte) yOffset0;
                        }
                    }
                    // Runs on every pass through op 37, even when the tables were already built.
                    GameState.buildBlockFlags();
                    break;
                // 0x26
                case 38:
                    byte[] bArr;
                    try {
                        // The record is used only if it is at least 13 bytes long and byte 0 is 1.
                        // Otherwise saveSettings runs; a read that throws skips it.
                        if ((bArr = readRecord("NOVA_COMMON")) != null && bArr.length >= 13 && bArr[0] == 1) {
                            cancelTicks = bArr[1];
                            // A positive byte 11 sets hasBonus; zero or a negative value clears
                            // it.
                            hasBonus = bArr[11] > 0;
                            cancelTicks = labelIds[0];
                            bufferOffsets[0] = bArr[7];
                            bufferOffsets[1] = bArr[8];
                            bufferOffsets[2] = bArr[9];
                            difficultyLevel = bArr[10];
                            try {
                                Counter.loadScriptPayload(bArr[3]);
                                break;
                            } catch (Exception e) {
                                // A failing payload load is ignored and the settings are not
                                // rewritten.
                                break;
                            }
                        }
                        saveSettings();
                        break;
                    } catch (Exception e2) {
                        break;
                    }
                // 0x27
                case 39:
                    loadStrings("/0");
                    Counter.scriptReadBool(25);
                    Counter.loadScriptPayload(100);

                    // Marks the flag of each of the first 25 payload entries that reads false;
                    // entries that read true leave their flag as it was.
                    for (int i = 0; i < 25; i++) {
                        if (!Counter.getPayload(i)) {
                            fileFlags[i] = 1;
                        }
                    }
                    break;
                // 0x28
                case 40:
                    int layers = keyFireCode;
                    byte[] initChunk = Board.readByteArray(0);
                    byte[] playerChunk = Board.readByteArray(1);
                    // Kept for op 42, whose parseScript needs it; op 54 can replace it later.
                    initData = initChunk;
                    Board.loadOpcodeFlags();
                    Board.applyBytes(playerChunk);
                    // Loads the chunk at layer keyFireCode + 1, so it never goes into the layer 0
                    // used by op 30.
                    loadChunk("/" + Board.getLabel(cancelTicks), layers + 1);
                    GameState.currentPhase = 1;
                    break;
                // 0x29
                case 41:
                    byte[] mapPaths = Board.readByteArray(2);
                    Counter.initLayer(0, mapPaths, Board.readByteArray(3), null, frameSprites[1], true, 16, 0, 0);
                    mapWidth2 = Board.readShort(mapPaths, 0);
                    mapHeight = Board.readShort(mapPaths, 2);
                    // Map size in cells times 15; a width of 20 gives 300.
                    keyLeftCode = mapWidth2 * 15;
                    keyRightCode = mapHeight * 15;
                    dataBuffer2 = Board.readByteArray(4);
                    break;
                // 0x2A
                case 42:
                    int rectSize = 768;
                    int rectList = 0;
                    int[] rectOffsets = new int[]{-10, rectList, rectList, -1, rectSize, rectList};
                    GameState.allocate(501, rectOffsets);
                    // Both calls share one descriptor, and only the second result is kept.
                    // writeEntityRecord skips that cached object.
                    cachedObject = GameState.allocate(500, rectOffsets);
                    parseScript(initData);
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
                    menuSpriteAlt = null;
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
                    Counter.setupFrame(screenWidth2, screenHeight - 24, 15, 15);
                    Counter.initLayer(0, new byte[]{1, 1, 1, 1}, null, null, null, true, 16, 0, 0);
                    break;
                case 0x8C: // 140
                    // Only the first call of this batch counts the slots; later calls just
                    // continue processSpriteRequests, whose result decides whether the op stays
                    // current.
                    if (!fireDown) {
                        fireDown = true;
                        requestTotal = countActiveSlots();
                        new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SPRITE REQUESTS");
                    }

                    fireDown = processSpriteRequests();
                    break;
                case 0x8D:
                    // Same pattern as op 0x8C, but it counts pending files and runs processFiles.
                    if (!fireDown) {
                        fireDown = true;
                        requestTotal = countPendingFiles();
                        new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SOUND REQUESTS");
                    }
                    fireDown = processFiles();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Calls after the end still reach the switch, where the out-of-range index throws and is
        // swallowed; this return keeps the cursor from moving.
        if (hasSaveB) {
            return;
        }
        if (fireDown) {
            scrollStep++;
            return;
        }
        // With three opcodes, the third step moves cursorY to 3, which is not less than 3, so the
        // script is marked finished.
        cursorY++;
        scrollStep = 0;
        if (cursorY >= scriptLength) {
            hasSaveB = true;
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
        byte[] currentPaths = Board.readByteArray(index);
        sprite.load(currentPaths, 0);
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
     * Raises cache 1 to 70 entries, then sets the state of each flagged slot among the first 67.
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
     * Byte 1 of row keyFireCode packs four 2-bit fields; this picks bits 0 and 1. For 0xE4 the
     * fields from low to high are 0, 1, 2 and 3, so the camera index here is 0.
     */
    public static void applySpriteFlags() {
        byte patternByte = dirTable[keyFireCode * 5 + 1];
        int p1 = patternByte & 3;
        if (frameSprites[1] != null) {
            frameSprites[1].setCameraIndex(p1);
        }
    }

    /**
     * Uses bits 6 and 7. Unlike applySpriteFlags it has no null check, so frameSprites[1] must
     * already exist.
     */
    public static void applySpriteFlagsHigh() {
        byte patternByte = dirTable[keyFireCode * 5 + 1];
        int p1 = (patternByte >> 6) & 3;
        frameSprites[1].setCameraIndex(p1);
    }

    /**
     * Uses bits 2 and 3, with the same need for frameSprites[1] as applySpriteFlagsHigh.
     */
    public static void applySpriteFlagsMid() {
        byte patternByte = dirTable[keyFireCode * 5 + 1];
        int p1 = (patternByte >> 2) & 3;
        frameSprites[1].setCameraIndex(p1);
    }

    /**
     * Sets one mask bit per distinct value among the four 2-bit fields, so only the layers those
     * fields can select are built. 0xE4 yields fields 0, 1, 2 and 3 and mask 15, while 0x05 yields
     * 1, 1, 0 and 0 and mask 3. The sprite then starts on the low field.
     */
    private static void createSpriteSet() {
        byte demoMask = dirTable[keyFireCode * 5 + 1];
        int slotNumber = demoMask & 3;
        int demoY = (demoMask >> 2) & 3;
        int demoFlag = (demoMask >> 4) & 3;
        int demoType = (demoMask >> 6) & 3;
        int mask = 0;
        for (int i = 0; i < 4; i++) {
            if (i == slotNumber || i == demoType || i == demoY || i == demoFlag) {
                mask |= 1 << i;
            }
        }
        frameSprites[1] = createSprite(0, mask, true, true);
        frameSprites[1].setCameraIndex(slotNumber);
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
    static void clearStatBuffer() {
        for (int i = 0; i < actorData.length; i++) {
            actorData[i] = 0;
        }
        gravityLimit = 191;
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
                writeShort(actorData, gravityLimit, (short) ((int[]) entity[0])[7]);
                gravityLimit += 2;
                writeShort(actorData, gravityLimit, (short) ((int[]) entity[0])[8]);
                gravityLimit += 2;
            }
            if ((flags & 16) != 0) {
                writeInt(actorData, gravityLimit, ((int[]) entity[0])[16]);
                gravityLimit += 4;
                writeInt(actorData, gravityLimit, ((int[]) entity[0])[17]);
                gravityLimit += 4;
            }
            if ((flags & 4) != 0) {
                // These four fields drop their low 8 bits before being stored as shorts, so 0x1280
                // becomes 0x12. The order is fields 12, 13, 10, 11.
                writeShort(actorData, gravityLimit, (short) (((int[]) entity[0])[12] >> 8));
                gravityLimit += 2;

                writeShort(actorData, gravityLimit, (short) (((int[]) entity[0])[13] >> 8));
                gravityLimit += 2;

                writeShort(actorData, gravityLimit, (short) (((int[]) entity[0])[10] >> 8));
                gravityLimit += 2;

                writeShort(actorData, gravityLimit, (short) (((int[]) entity[0])[11] >> 8));
                gravityLimit += 2;

            }
            // Writes every int of entity[6] and nothing when it is null; the byte count depends on
            // its length.
            if ((flags & 8) != 0 && ((int[]) entity[6]) != null) {
                for (int i = 0; i < ((int[]) entity[6]).length; i++) {
                    writeInt(actorData, gravityLimit, ((int[]) entity[6])[i]);
                    gravityLimit += 4;
                }
            }
            if ((flags & 64) != 0) {
                writeShort(actorData, gravityLimit, (short) GameState.getCurrentX(entity));
                gravityLimit += 2;
                writeShort(actorData, gravityLimit, (short) ((Counter) entity[10]).getOpcode());
                gravityLimit += 2;
                writeInt(actorData, gravityLimit, ((int[]) entity[0])[4]);
                gravityLimit += 4;
            }
            if ((flags & 32) != 0) {
                writeShort(actorData, gravityLimit, (short) ((int[]) entity[0])[18]);
                gravityLimit += 2;
                writeShort(actorData, gravityLimit, (short) ((int[]) entity[0])[19]);
                gravityLimit += 2;
                writeInt(actorData, gravityLimit, (short) ((int[]) entity[0])[21]);
                gravityLimit += 4;
                writeInt(actorData, gravityLimit, (short) ((int[]) entity[0])[22]);
                gravityLimit += 4;
            }
            if ((flags & 128) != 0) {
                // Post-increment: the byte goes at the old offset and gravityLimit moves one past
                // it.
                byte[] bArr = actorData;
                int i3 = gravityLimit;
                gravityLimit = i3 + 1;
                bArr[i3] = (byte) (GameState.testFlag(entity, 4096) ? 1 : 0);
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
        mapWidth = 0;
    }

    /**
     * Record layout: field 6 as a short at byte 0, then the low 16 bits of field 16, sign-extended
     * into a four-byte int at byte 2. The third record fills bytes 12 to 17 and leaves mapWidth at
     * 3.
     */
    public static void writeRecord(Object[] entity) {
        byte[] bArr = new byte[6];
        writeShort(bArr, 0, (short) ((int[]) entity[0])[6]);
        writeInt(bArr, 2, (short) ((int[]) entity[0])[16]);
        System.arraycopy(bArr, 0, recordBuffer, mapWidth++ * 6, 6);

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
}
