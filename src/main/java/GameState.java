public final class GameState implements Settings, ScreenLayout, Config{

    /**
     * Slot layout: 0 int state, 1 boolean flags, 2/3 next/prev in a frame list, 4/5 next/prev in a
     * removal list, 6 values, 7 config, 8 children, 9 hitbox, 10 Counter.
     */
    public static Object[] createEmptyEntry(){
        Object[] entry = new Object[11];
        entry[0] = new int[23];
        ((int[])entry[0])[0] = 1;
        entry[1] = new boolean[1];
        ((int[])entry[0])[4] = -86065491;
        entry[7] = null;
        entry[8] = null;
        ((boolean[])entry[1])[0] = false;
        return entry;
    }

    static void resetPointerState() {
        // The target is kept only while it still contains the player's position.
        if (Board.targetEntity != null && !pointInRect(((int[])Board.playerEntity[0])[7], ((int[])Board.playerEntity[0])[8], (int[])Board.targetEntity[9])) {
            clearPendingInput();
            Board.targetEntity = null;
        }

        isPending = false;
        clearFlag(Board.selectedEntity, 16);
    }

    static void updateObjects() {
        if (hasFlag(Board.targetEntity, 4)) {
            Object[] created = createAllocated(-6, 0, 0);
            ((int[])created[0])[18] = 0;
        }

        if (hasFlag(Board.targetEntity, 64)) {
            Board.enableInput();
        } else {
            Board.disableInput();
        }

        // An object flagged 16 and 4096 whose config point lies in the target's hitbox is rebuilt
        // from its own type and config. This needs a target whenever such an object exists.
        for(Object[] obj = frames[1]; obj != null; obj = (Object[])obj[2]) {
            if (testFlag(obj, 16) && pointInRect(((int[])obj[7])[1], ((int[])obj[7])[2], (int[])Board.targetEntity[9]) && testFlag(obj, 4096)) {
                Sprites.handleEvent(obj, 9, 0, 0);
                int[] state = (int[])obj[0];
                ((int[])obj[0])[19] = 0;
                state[18] = 0;
                int type = ((int[])obj[0])[5];
                int[] config = (int[])obj[7];
                spawnObject(obj, type, config, null);
                Sprites.handleEvent(obj, -1, 0, 0);
            }
        }

    }

    static void clearPendingInput() {
        if (hasFlag(Board.targetEntity, 4)) {
            Object[] created = createAllocated(-6, 0, 0);
            ((int[])created[0])[18] = 0;
        }

        clearFlag(Board.selectedEntity, 2);
        clearFlag(Board.selectedEntity, 4);
        Board.turnCounter = 0;
    }

    /**
     * Reads counters as the rect. Types 2, 17 and 57 also match by hitbox overlap, not just by
     * position.
     */
    private static boolean isOverlappingHit(Object[] obj) {
        int[] rect = counters;
        if (pointInRect(((int[])obj[0])[7], ((int[])obj[0])[8], rect)) {
            return true;
        } else {
            int type = ((int[])obj[0])[5];
            boolean wide = type == 2 || type == 17 || type == 57;
            return wide ? rectsIntersect(rect, (int[])obj[9]) : false;
        }
    }

    public static boolean hitTestEntity(Object[] obj) {
        // counters is shared scratch and is overwritten here with the on-screen rect, so callers
        // must not rely on its earlier contents.
        int[] rect;
        (rect = counters)[0] = Board.cursorX;
        rect[1] = Board.cursorY;
        rect[2] = Board.cursorX + screenWidth;
        rect[3] = Board.cursorY + screenHeight;
        int[] hitRect;
        // When getHitRect returns null, the stored hitbox in obj[9] is used instead.
        if ((hitRect = getHitRect(obj)) == null && (int[])obj[9] != null) {
            hitRect = (int[])obj[9];
        }

        if (hitRect == null) {
            return false;
        } else {
            return rectsIntersect(rect, hitRect);
        }
    }

    /**
     * Rebuilds removalLists[1] as a doubly linked list in ascending packPosition order from
     * candidateObjects, then finishes its entries. Objects flagged 1024 are skipped for this pass
     * only, and objects flagged 128 are never listed.
     */
    static void sortPendingLists() {
        removalLists[1] = null;

        for(int i = 0; i < candidateObjects.length && candidateObjects[i] != null; ++i) {
            Object[] obj;
            if (testFlag(obj = candidateObjects[i], 1024)) {
                disableFlag(obj, 1024);
            } else if (!testFlag(obj, 128)) {
                // The old links are cleared because the list head was dropped above without
                // unlinking former members.
                obj[5] = null;
                obj[4] = null;
                int listId = 1;
                Object[] prev = null;

                // insert in ascending packPosition order
                Object[] next;
                // The walk stops at the first entry whose key is not smaller, so a new object goes
                // before any entries with an equal key.
                for(next = removalLists[listId]; next != null && packPosition(obj) > packPosition(next); next = (Object[])next[4]) {
                    prev = next;
                }

                obj[5] = prev;
                obj[4] = next;
                if (prev == null) {
                    removalLists[listId] = obj;
                } else {
                    prev[4] = obj;
                }

                if (next != null) {
                    next[5] = obj;
                }
            }
        }

        int listId = 1;

        for(Object[] obj = removalLists[listId]; obj != null; obj = (Object[])obj[4]) {
            Sprites.finishEvent(obj);
        }

        // frames[3] keeps the same one-pass skip: 1024 is cleared instead of finishing.
        for(Object[] obj = frames[3]; obj != null; obj = (Object[])obj[2]) {
            if (testFlag(obj, 1024)) {
                disableFlag(obj, 1024);
            } else {
                Sprites.finishEvent(obj);
            }
        }

    }

    static void updateVolume(Object[] obj) {
        // The active state gets visibleMask once, and the mask then returns to 256.
        if (obj == activeState) {
            applyVolume(obj, visibleMask);
            visibleMask = 256;
        } else {
            applyVolume(obj, 256);
        }

    }

    /**
     * scale is out of 256, and bonusActive forces 128. A panelHeight of 40 with scale 128 gives
     * 20.
     */
    private static void applyVolume(Object[] obj, int scale) {
        if (bonusActive) {
            scale = 128;
        }

        if ((Counter)obj[10] != null) {
            int height = scale == 256 ? ScreenLayout.panelHeight : ScreenLayout.panelHeight * scale >> 8;
            ((Counter)obj[10]).setHeight(height);
        }

    }

    /** Deletes every object from every list. */
    static void flushAllLists(){
        for(int list = 0; list < 4; ++list){
            // Frame lists are emptied first. Removing an object that has no frame predecessor
            // writes frames[listId] = obj[2], which is harmless only once that list is already
            // empty.
            for(int listId = list; frames[listId] != null; removeFromList(frames[listId], listId)) {}
            for(int listId = list; removalLists[listId] != null; removeFromList(removalLists[listId], listId)) { }
        }
    }

    /**
     * Negative ids never match. Searches frames[1] only and returns the first match.
     */
    public static Object[] findById(int id){
        if (id >= 0) {
            for(Object[] obj = frames[1]; obj != null; obj = (Object[])obj[2]) {
                if (((int[])obj[0])[6] == id) {
                    return obj;
                }
            }
        }

        return null;
    }

    /**
     * Unlinks obj from both its frame list (links 2/3) and its removal list (links 4/5) and clears
     * all four links. A null predecessor is read as "obj is the head", so obj must belong to list
     * listId or that list's head is overwritten.
     */
    static void removeFromList(Object[] obj, int listId){
        Sprites.handleEvent(obj, 9, 0, 0);
        // frameCounter counts only 8192-flagged objects with ids below -1000.
        if (testFlag(obj, 8192) && ((int[])obj[0])[6] < -1000) {
            --frameCounter;
        }

        ((int[])obj[0])[16] |= 4096;
        if ((Object[])obj[3] != null) {
            ((Object[])obj[3])[2] = (Object[])obj[2];
        } else {
            frames[listId] = (Object[])obj[2];
        }

        if ((Object[])obj[2] != null) {
            ((Object[])obj[2])[3] = (Object[])obj[3];
        }

        obj[2] = null;
        obj[3] = null;
        if ((Object[])obj[5] != null) {
            ((Object[])obj[5])[4] = (Object[])obj[4];
        } else {
            removalLists[listId] = (Object[])obj[4];
        }

        if ((Object[])obj[4] != null) {
            ((Object[])obj[4])[5] = (Object[])obj[5];
        }

        obj[4] = null;
        obj[5] = null;
    }

    
    /**
     * Fills candidateObjects, null terminated. It has 25 slots, so at most 24 objects may qualify
     * to leave room for the null.
     */
    public static void collectVisible() {
        int count = 0;
        Object[] visible = frames[1];
        // The search rect extends a quarter screen past each edge. With screenWidth 240 and
        // cursorX 0 it spans -60 to 300. It must be set before the loops because isOverlappingHit
        // reads counters.
        counters[0] = Board.cursorX - screenWidth / 4;
        counters[1] = Board.cursorY - screenHeight / 4;
        counters[2] = Board.cursorX + 5 * screenWidth / 4;
        counters[3] = Board.cursorY + 5 * screenHeight / 4;
        if (Board.isBusy() || Board.unitKinds[Board.currentPlayer] == 2 || forceMove) {
            for (; visible != null; visible = (Object[])visible[2]) {
                if (isOverlappingHit(visible) || ((int[])visible[0])[5] == 0 || ((int[])visible[0])[5] == 13 || ((int[])visible[0])[5] == 501
                        || ((int[])visible[0])[5] == 500
                        || ((int[])visible[0])[5] == 3 && (((int[])visible[7])[10] == 41 || ((int[])visible[7])[10] == 42)) {
                    candidateObjects[count++] = visible;
                }
            }
        } else {
            for(int i = 0; i < enemyStates.length && enemyStates[i] != null; ++i) {
                Object[] obj = enemyStates[i];
                // Type 17 whose hitbox meets the widened view, or type 56, is always kept.
                if ((((int[])obj[0])[5] != 17 || !rectsIntersect(counters, (int[])obj[9])) && ((int[])obj[0])[5] != 56) {
                    if (((int[])obj[0])[5] != 0 && !isOverlappingHit(obj) && ((int[])obj[0])[5] != 501 && ((int[])obj[0])[5] != 500 && ((int[])obj[0])[5] != 5 && (((int[])obj[0])[5] != 3 || ((int[])obj[7])[10] != 41 && ((int[])obj[7])[10] != 42)) {
                        // A rejected type 59 has its first child's movement reset unless that
                        // child is flagged 4096.
                        if (((int[])obj[0])[5] == 59 && ((Object[][])obj[8])[0] != null && !testFlag(((Object[][])obj[8])[0], 4096)) {
                            resetMovement(((Object[][])obj[8])[0]);
                        }
                    } else {
                        candidateObjects[count++] = obj;
                    }
                } else {
                    candidateObjects[count++] = obj;
                }
            }
        }

        candidateObjects[count] = null;
    }

    static void updateQueuedObjects() {
        Object[] next;
        for(Object[] obj = frames[3]; obj != null; obj = next) {
            // The successor is saved first because removeFromList clears obj[2].
            next = (Object[])obj[2];
            if (hitTestEntity(obj) || ((int[])obj[0])[5] == -7) {
                flushState(obj);
            }

            // Type -13 objects stay in the list and are flushed on every pass. Others get one
            // extra pass per 16384 flag, then are marked 4096 and removed.
            if (((int[])obj[0])[5] != -13) {
                if (testFlag(obj, 16384)) {
                    disableFlag(obj, 16384);
                } else {
                    enableFlag(obj, 4096);
                    removeFromList(obj, 3);
                }
            } else {
                flushState(obj);
            }
        }

    }

    static void findFirstHit() {
        // cachedEntityIds ends at the first -1. activeActor is left unchanged when nothing
        // contains the player's position.
        for(int i = 0; i < cachedEntityIds.length && cachedEntityIds[i] != -1; ++i) {
            Object[] obj;
            if ((obj = findById(cachedEntityIds[i])) != null && pointInRect(((int[])Board.playerEntity[0])[7], ((int[])Board.playerEntity[0])[8], (int[])obj[9])) {
                activeActor = obj;
                return;
            }
        }

    }

    static void findObjectAt(int x, int y) {
        for(int i = 0; i < cachedEntityIds.length && cachedEntityIds[i] != -1; ++i) {
            Object[] obj;
            if ((obj = findById(cachedEntityIds[i])) != null && pointInRect(x, y, (int[])obj[9])) {
                activeActor = obj;
                // Unlike findFirstHit, the match also becomes the board target.
                Board.targetEntity = obj;
                return;
            }
        }

    }

    /**
     * Requires activeActor to be set. enemyStates holds 40 slots and is null terminated, so at
     * most 39 objects may match.
     */
    static void rebuildVisibleList() {
        int count = 0;

        for(Object[] obj = frames[1]; obj != null; obj = (Object[])obj[2]) {
            if (((int[])obj[0])[5] == 17 && rectsIntersect((int[])activeActor[9], computeHitbox(obj)) || pointInRect(((int[])obj[0])[7], ((int[])obj[0])[8], (int[])activeActor[9]) || ((int[])obj[0])[5] == 501 || ((int[])obj[0])[5] == 500 || ((int[])obj[0])[5] == 0) {
                enemyStates[count++] = obj;
            } else if (((int[])obj[0])[5] == 13) {
                // Type 13 is tested as a one-pixel-wide column at its x. With x 30, config[2] 10,
                // config[7] 0 and config[9] 45 the rect is 30,10 to 31,55. This overwrites
                // counters.
                counters[0] = ((int[])obj[0])[7];
                counters[1] = ((int[])obj[7])[7] + ((int[])obj[7])[2];
                counters[2] = ((int[])obj[0])[7] + 1;
                counters[3] = ((int[])obj[7])[9] + ((int[])obj[7])[2];
                if (rectsIntersect((int[])activeActor[9], counters)) {
                    enemyStates[count++] = obj;
                }
            }
        }

        enemyStates[count] = null;
    }

    public static void spawnObject(Object[] obj, int type, int[] config, Sprite sprite){
        setupObject(obj, type, config, sprite, true);
    }

    /** @param obj object to update
     *  @param type type value to map object
     *  @param config configuration data for object
     *  @param sprite image to use for object
     *  @param firstSetup if this is the first time setting the object (e.g. ensure minimum arrays exist) */
    public static void setupObject(Object[] obj, int type, int[] config, Sprite sprite, boolean firstSetup){
        ((int[])obj[0])[5] = type;
        ((int[])obj[0])[6] = config[0];
        ((int[])obj[0])[0] = ((int[])obj[0])[7] = config[1];
        ((int[])obj[0])[1] = ((int[])obj[0])[8] = config[2];
        ((int[])obj[0])[14] = ((int[])obj[0])[7] << 8;
        ((int[])obj[0])[15] = ((int[])obj[0])[8] << 8;
        initState(obj);
        ((int[])obj[0])[16] = config[4];
        ((int[])obj[0])[17] = config[5];
        ((int[])obj[0])[9] = 200;
        obj[7] = config;
        // Child and value arrays are only allocated on first setup and are kept on later setups.
        if (firstSetup) {
            int childCount = Sprites.getTableValueA(((int[])obj[0])[5], 16);
            int valueCount = Sprites.getTableValueB(((int[])obj[0])[5], 16);
            if (childCount > 0) {
                obj[8] = new Object[childCount][];
            }

            if (valueCount > 0) {
                obj[6] = new int[valueCount];
            }
        }

        Sprite resolved = sprite;
        short spriteId;
        // Only types 0 to 499 use the sprite index, and -1 there means no sprite.
        if (sprite == null && ((int[])obj[0])[5] > -1 && ((int[])obj[0])[5] < 500 && (spriteId = spriteIndex[((int[])obj[0])[5]]) != -1) {
            resolved = Board.spriteTable[spriteId];
        }

        if (resolved != null) {
            // A later setup with a sprite requires obj[10] to already hold a Counter.
            if (firstSetup) {
                obj[10] = new Counter(resolved, ((int[])obj[0])[7], ((int[])obj[0])[8]);
            } else {
                ((Counter)obj[10]).setSprite(resolved);
            }

            if ((Counter)obj[10] != null) {
                setHeightFor(obj, config[3]);
            }
        }

        computeHitbox(obj);
        if (((int[])obj[0])[5] > -1 && ((int[])obj[0])[5] < 500) {
            moveTo(obj, 0, 0);
        }

        // Nothing follows the switch, so return and break end the method the same way.
        switch (((int[])obj[0])[5]) {
            case -11:
            case -8:
            case -2:
                enableFlag(obj, 32768);
                ((int[])obj[0])[9] = 202;
                break;
            case -6:
                enableFlag(obj, 768);
                ((int[])obj[0])[9] = 1000;
                return;
            case -4:
                enableFlag(obj, 512);
                setStateWithParam(obj, getCurrentX(obj), -1);
                return;
            case 0:
                Board.playerEntity = obj;
                activeState = obj;
                ((int[])obj[0])[9] = 201;
                ((int[])obj[0])[16] |= 256;
                if (Board.unitKinds[Board.currentPlayer] == 2) {
                    moveTo(obj, 524288, 0);
                } else {
                    moveTo(obj, 65536, 0);
                    // This override comes after moveTo and before revealBelow, so revealBelow
                    // works from the fixed position.
                    if (Board.finalStage && Board.currentPlayer == 0) {
                        ((int[])obj[0])[7] = 120;
                        ((int[])obj[0])[8] = 245;
                    }

                    revealBelow(obj);
                }
                return;
            case 1:
                ((int[])obj[0])[9] = 30;
                return;
            case 9:
                computeHitbox(obj);
                // A side counts as solid only when both of its corners are on cell 20, or on cell
                // 1 for unit kind 2.
                boolean leftSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[1]) == 20 && cellIndex(((int[])obj[9])[0], ((int[])obj[9])[3]) == 20;
                boolean rightSolid = cellIndex(((int[])obj[9])[2], ((int[])obj[9])[1]) == 20 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[3]) == 20;
                boolean topSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[1]) == 20 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[1]) == 20;
                boolean bottomSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[3]) == 20 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[3]) == 20;
                if (Board.unitKinds[Board.currentPlayer] == 2) {
                    leftSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[1]) == 1 && cellIndex(((int[])obj[9])[0], ((int[])obj[9])[3]) == 1;
                    rightSolid = cellIndex(((int[])obj[9])[2], ((int[])obj[9])[1]) == 1 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[3]) == 1;
                    topSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[1]) == 1 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[1]) == 1;
                    bottomSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[3]) == 1 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[3]) == 1;
                }

                // Snaps to the 15-pixel grid on the open side. Only the first matching case
                // applies: with x 37 a solid left gives 45 and a solid right gives 30.
                if (leftSolid && !rightSolid) {
                    setX(obj, ((int[])obj[0])[7] / 15 * 15 + 15);
                    return;
                }

                if (!leftSolid && rightSolid) {
                    setX(obj, ((int[])obj[0])[7] / 15 * 15);
                    return;
                }

                if (topSolid && !bottomSolid) {
                    setFlag(obj, 2);
                    setY(obj, ((int[])obj[0])[8] / 15 * 15 + 15);
                    return;
                }
                break;
            case 12:
                ((int[])obj[0])[9] = ((int[])obj[7])[12];
                return;
            case 44:
                ((int[])obj[0])[9] = 1000;
                return;
            case 48:
                ((int[])obj[0])[9] = 50;
                return;
            case 60:
                ((int[])obj[0])[9] = 11;
                return;
            case 76:
                ((int[])obj[0])[9] = 31;
                enableFlag(obj, 32768);
                return;
            case 500:
                ((int[])obj[0])[9] = 0;
                return;
            case 501:
                ((int[])obj[0])[9] = 20;
                Counter.showEffect(0, ((int[])obj[0])[7], ((int[])obj[0])[8]);
                return;
            case 503:
                ((int[])obj[0])[9] = 31;
                Counter.showEffect(1, ((int[])obj[0])[7], ((int[])obj[0])[8]);
                return;
            default:
                break;
        }

    }
    /**
     * Heads of four object lists, linked through slots 2 and 3.
     */
    static Object[][] frames = new Object[4][];
    /**
     * Heads of the sorted lists, linked through slots 4 and 5.
     */
    private static Object[][] removalLists = new Object[4][];
    static Object[] activeState;
    
    /**
     * Scratch rect as left, top, right, bottom, shared by several methods.
     */
    static int[] counters = new int[4];
    static Object[][] objectSlots = new Object[25][];
    static Object[][] candidateObjects = new Object[25][];
    static int[] cachedEntityIds = new int[25];
    static Object[][] enemyStates = new Object[40][];
    private static Object[] activeActor;
    static boolean dirty = false;
    public static int baseSpeed = 7;
    
    public static int attackRange = 13;
    public static int cellSize2 = 15;
    public static int edgeMargin = 9;
    public static int stepSize = 1;
    public static int frameTime = 2;
    public static int cooldownFrames = 6;
    public static boolean hasTarget;
    public static boolean actionHeld;
    public static boolean climbing;
    public static boolean hoverEnabled;
    public static boolean isDead;
    public static boolean dirty2;
    public static boolean grounded;
    public static boolean isActive;
    public static boolean isHidden;
    public static boolean isLocked;
    public static boolean ducking;
    public static boolean dirtyFlag;
    public static boolean isVisible;
    public static boolean hurt;
    public static boolean dying;
    public static boolean isBlocked;
    public static boolean isActive2;
    public static boolean isRetreating;
    public static boolean flashing;
    public static boolean cursorFlag;
    public static int lastIndex = -1;
    
    
    private static int frameCounter;
    private static int activeCount;
    static Object[][][] animationFrames = new Object[15][][];
    static int[] cameraOffset = new int[4];
    static int[] cellMap = new int[150];
    private static int[] blockFlags = null;
    static byte[] byteDataA;
    static byte[] bitmapBytes;
    static int[] rectBuffer = new int[4];
    static int[] moveOffsetsY = new int[4];
    static int counterA;
    static int frameCount;
    static int counterB;
    static int downBlocked;
    static int bufferSize;
    static int frameIndex;
    static boolean isRunning2;
    static boolean facingLeft;
    static boolean facingRight;
    static boolean hasNewLevel;
    static boolean debugMode2 = false;
    public static int elapsedTicks;
    public static int offsetSteps;
    public static boolean isEnabled = true;
    public static boolean isMuted = false;
    public static boolean debugMode = false;
    public static int defaultTimeout = -86065491;
    public static long randomSeed = -86065491L;
    public static boolean delayExpired = false;
    public static int bufferSize2 = 1024;
    public static boolean isFrozenState = false;
    public static int defaultCost = -86065491;
    public static int spawnDelay = -86065491;
    public static int spawnOffset = -86065491;
    static int animIndex = 0;
    private static int[] speedSteps = new int[]{300, 400, 500};
    static int currentPhase = 1;
    static final int[] sentinelValues = new int[]{-86065491, -86065491, 5};
    

    static boolean isPaused = false;
    static boolean isQuitting = false;
    static boolean exitRequested = false;
    static boolean inputLocked = false;
    static boolean isReady = false;
    static boolean cameraFrozen = false;
    static boolean isRunning = false;
    static int clientRevision;
    static boolean isChanged = false;
    

    private static int visibleMask = 256;
    
    public static boolean fastMode = false;
    
    static boolean isPending = false;
    static boolean isPlaceMode = false;
    static int baseLevel = 768;
    
    static int cursorX;
    static boolean bonusActive = false;
    private static int mainCounter;
    private static int pendingFlags;
    private static int lockFlags;
    public static boolean uiEnabled = false;
    public static int cursorY;
    public static int climbCount;
    static int blinkTimer;
    static Object[] activeSprite = null;
    static Object[] cachedOrder = null;
    static Object[] hitSprite = null;
    static Object[][] entityTable = new Object[15][];
    static Object[] hoverEntity = null;
    static int dirtyLeft;
    static int dirtyTop;
    static int dirtyRight;
    static int dirtyBottom;
    public static byte[] scratchBuffer = new byte[64];
    static int[] boundsBuffer = new int[4];
    

    
    public static int flags = -1;
    
    static int lastAction = -1;
    static final int initialDelay = Board.tileOf(15);
    static final int[] collisionTable = new int[]{3, 0, 30, 2, 30, 65, 1, 65, 80, 0, 80, 170};
    public static boolean isScoreShown;
    public static int baseSize = ScreenLayout.unitSize * 18 / 10;
    public static final int[] bounds = new int[]{ScreenLayout.unitSize * 18 / 10, ScreenLayout.unitSize * 18 / 10, ScreenLayout.unitSize * 18 / 10};
    

    
    static int timerTicks;
    static long startTime = -1L;
    static boolean isSuspended = false;
    

    
    static boolean fallQueued = false;
    static boolean forceMove = false;
    static final int[] kernelTable = new int[]{2, 1, 0, 3, 3, 0, 4, 1, 0, 1, 0, 0};
    static final int[] lookupB = new int[]{2, 3, 4};
    static final int[] lookupC = new int[]{1001, 1, 0, 1002, 0, 0};
    private static int aliveCount;
    private static boolean isCompact;
    static final int[] rectB = new int[]{3, 0, 100, 1, 0, 240};
    public static boolean isInitDone;

}
