/*
 * Runs the game's entities, each an Object[] whose slot 0 holds int fields such as type, id,
 * position, two flag words, mode and state, and whose later slots hold list links, values, config,
 * children, the world box and an animation Counter. setupObject fills them in, and the frames
 * lists they are linked into are walked by collectVisible, sortPendingLists and
 * updateQueuedObjects. State changes pass through applyModeAndState, where Sprites.handleEvent can
 * veto, and commitPendingMove applies a queued change once an animation ends. handleState drives
 * the hero and the camera from the key flags, and dispatchCommand runs numbered commands. Scratch
 * arrays are shared between methods.
 */
import javax.microedition.lcdui.Graphics;
public final class GameState implements Settings, ScreenLayout, Config{

    /**
     * Builds a blank entity. Slot 0 gets the 23 int fields, with field 0 set to 1 and field 4 set
     * to the sentinel that commitPendingMove reads as no queued move. Slot 1 gets a one-element
     * boolean array. Fields 18 and 19 start at 0, so the changeModeAndState(obj, 0, 0) that
     * setupObject makes on a fresh entry finds the pair unchanged and fires no events. The other
     * slots stay null until setupObject and computeHitbox fill the ones the type needs.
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

    /**
     * Drops the hit target once the hero's position, fields 7 and 8 of Board.currentSave, is no
     * longer inside its box. The pending input is cleared first, while the target is still set,
     * because clearPendingInput reads Board.hitTarget. isPending and bit 16 of
     * Board.cachedObject's field 17 are cleared on every call, with or without a target.
     */
    static void resetPointerState() {
        if (Board.hitTarget != null && !pointInRect(((int[])Board.currentSave[0])[7], ((int[])Board.currentSave[0])[8], (int[])Board.hitTarget[9])) {
            clearPendingInput();
            Board.hitTarget = null;
        }

        isPending = false;
        clearFlag(Board.cachedObject, 16);
    }

    /** Hero death (state 701): keys held at that moment are dropped on the next frame. */
    static void onHeroDeath() {
        resetPending = true;
    }

    /** Leaving, hiding or showing the load screen (27) clears what its updates set. */
    static void release() {
        loaded = false;
    }

    /**
     * Board.hitTarget must be set, since its flags and box are read. Field-17 bit 4 spawns a pool
     * object of type -6 whose mode field is zeroed directly, without events. Bit 64 chooses
     * between Board.enableInput and Board.freezePlayer. Then every retired object of list 1 whose
     * spawn point lies inside the target box is brought back.
     */
    static void updateObjects() {
        if (hasFlag(Board.hitTarget, 4)) {
            Object[] created = allocateDefault(-6, 0, 0);
            ((int[])created[0])[18] = 0;
        }

        if (hasFlag(Board.hitTarget, 64)) {
            Board.enableInput();
        } else {
            Board.freezePlayer();
        }

        // An object is revived when field-16 bit 16 is set, its config position ([7][1] and
        // [7][2], the x and y it was spawned at) lies inside the target box, and bit 4096 marks it
        // retired. Event 9, the one removeFromList also fires, runs first. Mode and state are then
        // zeroed without events, spawnObject rebuilds the entity from its own type and config, and
        // event -1 registers it again.
        for(Object[] obj = frames[1]; obj != null; obj = (Object[])obj[2]) {
            if (testFlag(obj, 16) && pointInRect(((int[])obj[7])[1], ((int[])obj[7])[2], (int[])Board.hitTarget[9]) && testFlag(obj, 4096)) {
                Sprites.handleEvent(obj, 9, 0, 0);
                ((int[])obj[0])[19] = 0;
                ((int[])obj[0])[18] = 0;
                int type = ((int[])obj[0])[5];
                int[] config = (int[])obj[7];
                spawnObject(obj, type, config, null);
                Sprites.handleEvent(obj, -1, 0, 0);
            }
        }

    }

    /**
     * Spawns the same type -6 pool object as updateObjects when the hit target's field-17 bit 4 is
     * set. It then clears bits 2 and 4 of Board.cachedObject's field 17 and zeroes
     * Board.frameLimit, which the state-3 branch of handleState(entity, state, force) waits on.
     * Board.hitTarget must be non-null here.
     */
    static void clearPendingInput() {
        if (hasFlag(Board.hitTarget, 4)) {
            Object[] created = allocateDefault(-6, 0, 0);
            ((int[])created[0])[18] = 0;
        }

        clearFlag(Board.cachedObject, 2);
        clearFlag(Board.cachedObject, 4);
        Board.frameLimit = 0;
    }

    /**
     * Reads scratchRect as the rect. Types 2, 17 and 57 also match by hitbox overlap, not just by
     * position.
     */
    private static boolean isOverlappingHit(Object[] obj) {
        int[] rect = scratchRect;
        if (pointInRect(((int[])obj[0])[7], ((int[])obj[0])[8], rect)) {
            return true;
        } else {
            // The position test uses fields 7 and 8, the integer origin. An entity whose origin is
            // off the rect but whose box reaches into it is therefore missed unless its type is
            // one of the three tested by box. The box is read from obj[9] as it stands, so it must
            // already have been computed.
            int type = ((int[])obj[0])[5];
            boolean wide = type == 2 || type == 17 || type == 57;
            return wide ? rectsIntersect(rect, (int[])obj[9]) : false;
        }
    }

    public static boolean hitTestEntity(Object[] obj) {
        // scratchRect is shared scratch and is overwritten here with the on-screen rect, so callers
        // must not rely on its earlier contents.
        int[] rect;
        (rect = scratchRect)[0] = Board.cameraX;
        rect[1] = Board.cameraY;
        rect[2] = Board.cameraX + screenWidth;
        rect[3] = Board.cameraY + screenHeight;
        // getHitRect gives the current frame's bounds in world space, written into the shared
        // rectBuffer, or Board.viewRect for type 9 in states 2 to 4. It returns null when there is
        // no sprite, and the stored box in obj[9] is used instead. With neither, the entity counts
        // as off screen. Edges are inclusive, so a box that only touches the screen edge still
        // counts.
        int[] hitRect;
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
     * Builds this frame's draw order from candidateObjects, which collectVisible filled and ended
     * with null. Each candidate is linked into the chain at removalLists[1] through slot 4 (next)
     * and slot 5 (previous), sorted by packPosition. The chain is drawn first and list 3 after it.
     * Field-16 bit 1024 skips an entity for exactly one pass: the bit is cleared and the entity is
     * neither linked nor drawn. Bit 128 keeps a candidate out of the chain without clearing
     * anything.
     */
    static void sortPendingLists() {
        removalLists[1] = null;

        for(int i = 0; i < candidateObjects.length && candidateObjects[i] != null; ++i) {
            Object[] obj;
            if (testFlag(obj = candidateObjects[i], 1024)) {
                disableFlag(obj, 1024);
            } else if (!testFlag(obj, 128)) {
                // Both links are cleared before the search, so links left over from the previous
                // frame's chain, whose head was dropped above, never leak into this one.
                obj[5] = null;
                obj[4] = null;
                int listId = 1;
                Object[] prev = null;

                // insert in ascending packPosition order
                Object[] next;
                // This is a linear search for the first entry whose key is not smaller. An equal
                // key stops the loop, so among candidates with equal keys the later one is
                // inserted first and drawn first.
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
            Sprites.drawUnit(obj);
        }

        // List 3 is drawn after the sorted chain and is not sorted itself. Entities there with bit
        // 1024 are skipped once and lose the bit.
        for(Object[] obj = frames[3]; obj != null; obj = (Object[])obj[2]) {
            if (testFlag(obj, 1024)) {
                disableFlag(obj, 1024);
            } else {
                Sprites.drawUnit(obj);
            }
        }

    }

    /**
     * The active state uses visibleMask, which applyFlags sets to 128 or 256. The mask goes back
     * to 256 after that one use, so a reduced value lasts only until the next call for
     * activeState. Every other entity uses 256.
     */
    static void updateVolume(Object[] obj) {
        if (obj == activeState) {
            applyVolume(obj, visibleMask);
            visibleMask = 256;
        } else {
            applyVolume(obj, 256);
        }

    }

    /**
     * scale is an 8.8 fraction of ScreenLayout.panelHeight, passed to the Counter's setSpeed. 256
     * passes the height unchanged and 128 halves it, so a panelHeight of 20 would give 10.
     * bonusActive forces 128 for every entity. Entities without a Counter are left alone.
     */
    private static void applyVolume(Object[] obj, int scale) {
        if (bonusActive) {
            scale = 128;
        }

        if ((Counter)obj[10] != null) {
            int height = scale == 256 ? ScreenLayout.panelHeight : ScreenLayout.panelHeight * scale >> 8;
            ((Counter)obj[10]).setSpeed(height);
        }

    }

    /** Deletes every object from every list. */
    static void flushAllLists(){
        // removeFromList relinks the list head to the removed entity's next link and gives the new
        // head a null previous link, so each inner loop pops the head until the list is empty.
        // Every removal fires event 9 and marks the entity retired. Both the main lists and the
        // sorted chains are emptied.
        for(int list = 0; list < 4; ++list){
            for(int listId = list; frames[listId] != null; removeFromList(frames[listId], listId)) {}
            for(int listId = list; removalLists[listId] != null; removeFromList(removalLists[listId], listId)) { }
        }
    }

    /**
     * Only list 1 is searched, and the first match wins. Negative ids return null at once, so
     * entities given ids of -1000 and below by allocateFromPool are never found here.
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
     * The caller must pass the list the entity is in, because the list heads are rewritten through
     * listId when the entity is first in its chain. Event 9 fires before anything is unlinked, so
     * handlers still see the links. Entities with field-16 bit 8192 and an id below -1000 lower
     * frameCounter, which allocateFromPool raises for each entity it hands out. Bit 4096 is
     * written straight into field 16 rather than through enableFlag, so event 3 does not fire.
     * Both the main links (slots 2 and 3) and the chain links (slots 4 and 5) are cleared.
     */
    static void removeFromList(Object[] obj, int listId){
        Sprites.handleEvent(obj, 9, 0, 0);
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

    
    public static void collectVisible() {
        int count = 0;
        Object[] candidate = frames[1];
        // The search rect extends a quarter screen past each edge. With screenWidth 240 and
        // cameraX 0 it spans -60 to 300. It must be set before the loops because isOverlappingHit
        // reads scratchRect.
        scratchRect[0] = Board.cameraX - screenWidth / 4;
        scratchRect[1] = Board.cameraY - screenHeight / 4;
        scratchRect[2] = Board.cameraX + 5 * screenWidth / 4;
        scratchRect[3] = Board.cameraY + 5 * screenHeight / 4;
        // Candidates are collected in one of two ways. When Board.hasActiveSlots is true, the
        // level type is 2, or forceMove is set, all of list 1 is scanned. Otherwise only
        // enemyStates, the list rebuildVisibleList made, is filtered. candidateObjects has 25
        // slots and is ended with null below, so at most 24 entries fit.
        if (Board.hasActiveSlots() || Board.levelTypes[Board.levelIndex] == 2 || forceMove) {
            for (; candidate != null; candidate = (Object[])candidate[2]) {
                // Types 0, 13, 500 and 501, and type 3 with config[10] 41 or 42, are taken whether
                // or not they are near the screen. Every other type needs isOverlappingHit against
                // the widened rect.
                if (isOverlappingHit(candidate) || ((int[])candidate[0])[5] == 0 || ((int[])candidate[0])[5] == 13 || ((int[])candidate[0])[5] == 501
                        || ((int[])candidate[0])[5] == 500
                        || ((int[])candidate[0])[5] == 3 && (((int[])candidate[7])[10] == 41 || ((int[])candidate[7])[10] == 42)) {
                    candidateObjects[count++] = candidate;
                }
            }
        } else {
            for(int i = 0; i < enemyStates.length && enemyStates[i] != null; ++i) {
                Object[] obj = enemyStates[i];
                // In this branch type 56, and type 17 whose box meets the widened rect, are always
                // taken. The inner test then takes types 0, 5, 500 and 501, type 3 with config[10]
                // 41 or 42, and anything overlapping. A rejected type 59 retires the child in its
                // slot 0 through resetMovement, unless that child is already retired.
                if ((((int[])obj[0])[5] != 17 || !rectsIntersect(scratchRect, (int[])obj[9])) && ((int[])obj[0])[5] != 56) {
                    if (((int[])obj[0])[5] != 0 && !isOverlappingHit(obj) && ((int[])obj[0])[5] != 501 && ((int[])obj[0])[5] != 500 && ((int[])obj[0])[5] != 5 && (((int[])obj[0])[5] != 3 || ((int[])obj[7])[10] != 41 && ((int[])obj[7])[10] != 42)) {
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

    /**
     * Walks list 3 once per frame, reading the next link first, because removeFromList clears
     * obj[2]. Entities touching the screen, and every type -7 entity, get their per-tick update
     * through flushState. Type -13 is always updated and never removed here. Any other entity
     * survives only while field-16 bit 16384 is set; markIdle sets that bit and this loop clears
     * it, so an entity must call markIdle each tick to stay. allocateFromPool starts entities with
     * 16384 set through config[4] = 24576, which gives each one a first pass.
     */
    static void updateQueuedObjects() {
        Object[] next;
        for(Object[] obj = frames[3]; obj != null; obj = next) {
            next = (Object[])obj[2];
            if (hitTestEntity(obj) || ((int[])obj[0])[5] == -7) {
                flushState(obj);
            }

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

    /**
     * Scans cachedEntityIds up to the first -1 and makes activeActor the first listed entity whose
     * box contains the hero's position. activeActor keeps its old value when nothing matches, and
     * ids that findById cannot resolve are skipped.
     */
    static void findFirstHit() {
        for(int i = 0; i < cachedEntityIds.length && cachedEntityIds[i] != -1; ++i) {
            Object[] obj;
            if ((obj = findById(cachedEntityIds[i])) != null && pointInRect(((int[])Board.currentSave[0])[7], ((int[])Board.currentSave[0])[8], (int[])obj[9])) {
                activeActor = obj;
                return;
            }
        }

    }

    /**
     * Same scan for an arbitrary point. The match also becomes Board.hitTarget, which
     * resetPointerState and updateObjects then read.
     */
    static void findObjectAt(int x, int y) {
        for(int i = 0; i < cachedEntityIds.length && cachedEntityIds[i] != -1; ++i) {
            Object[] obj;
            if ((obj = findById(cachedEntityIds[i])) != null && pointInRect(x, y, (int[])obj[9])) {
                activeActor = obj;
                Board.hitTarget = obj;
                return;
            }
        }

    }

    /**
     * Collects into enemyStates the list-1 entities inside activeActor's box, so activeActor must
     * be set; collectVisible's second branch reads the result. Type 17 is tested by box overlap,
     * with its box refreshed by computeHitbox, and other types by position. Types 0, 500 and 501
     * are always taken. enemyStates has 40 slots, including the null written at the end.
     */
    static void rebuildVisibleList() {
        int count = 0;

        for(Object[] obj = frames[1]; obj != null; obj = (Object[])obj[2]) {
            if (((int[])obj[0])[5] == 17 && rectsIntersect((int[])activeActor[9], computeHitbox(obj)) || pointInRect(((int[])obj[0])[7], ((int[])obj[0])[8], (int[])activeActor[9]) || ((int[])obj[0])[5] == 501 || ((int[])obj[0])[5] == 500 || ((int[])obj[0])[5] == 0) {
                enemyStates[count++] = obj;
            } else if (((int[])obj[0])[5] == 13) {
                // Type 13 is tested as a one-pixel-wide column at its x. With x 30, config[2] 10,
                // config[7] 0 and config[9] 45 the rect is 30,10 to 31,55. This overwrites
                // scratchRect.
                scratchRect[0] = ((int[])obj[0])[7];
                scratchRect[1] = ((int[])obj[7])[7] + ((int[])obj[7])[2];
                scratchRect[2] = ((int[])obj[0])[7] + 1;
                scratchRect[3] = ((int[])obj[7])[9] + ((int[])obj[7])[2];
                if (rectsIntersect((int[])activeActor[9], scratchRect)) {
                    enemyStates[count++] = obj;
                }
            }
        }

        enemyStates[count] = null;
    }

    /**
     * Always runs a first setup, so a fresh Counter and fresh child and value arrays are made.
     * Reuse of a pooled entity goes through setupObject with firstSetup false instead.
     */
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
        // The assignments above read config as id, x and y, and then take the two flag words from
        // [4] and [5]; [3] is the animation that resetState starts further down. Fields 14 and 15
        // hold the position with 8 fractional bits, so an x of 30 is stored as 7680. Velocity and
        // offsets are cleared so that a reused entity starts still.
        clearVelocity(obj);
        ((int[])obj[0])[16] = config[4];
        ((int[])obj[0])[17] = config[5];
        ((int[])obj[0])[9] = 200;
        // The config array itself is kept, not a copy. Later writes to it, such as
        // allocateFromPool refilling a reused entity, change what this entity reads as config.
        obj[7] = config;
        // Only a first setup sizes the child array (slot 8) and the value array (slot 6), from
        // what Sprites reports for the type. A reused entity keeps its arrays and their old
        // contents. A type for which Sprites reports 0 gets no array, so indexing that slot for it
        // fails.
        if (firstSetup) {
            int childCount = Sprites.childSlotOffset(((int[])obj[0])[5], 16);
            int valueCount = Sprites.intSlotOffset(((int[])obj[0])[5], 16);
            if (childCount > 0) {
                obj[8] = new Object[childCount][];
            }

            if (valueCount > 0) {
                obj[6] = new int[valueCount];
            }
        }

        // Without an explicit sprite, types 0 to 499 look up slotMap for an index into
        // Board.sprites. A value of -1 there means no sprite, and negative or higher types never
        // get one this way.
        Sprite resolved = sprite;
        short spriteId;
        if (sprite == null && ((int[])obj[0])[5] > -1 && ((int[])obj[0])[5] < 500 && (spriteId = slotMap[((int[])obj[0])[5]]) != -1) {
            resolved = Board.sprites[spriteId];
        }

        // A first setup creates the Counter at the entity's position. Reuse swaps the sprite into
        // the existing Counter, so a reused entity must already have one. The starting animation
        // is config[3].
        if (resolved != null) {
            if (firstSetup) {
                obj[10] = new Counter(resolved, ((int[])obj[0])[7], ((int[])obj[0])[8]);
            } else {
                ((Counter)obj[10]).setSprite(resolved);
            }

            if ((Counter)obj[10] != null) {
                resetState(obj, config[3]);
            }
        }

        // The box is computed before the mode change so that handlers run by events 1 and 2 see a
        // current box. On a fresh entry, mode and state are already 0, so this call returns false
        // without events. On a reused entity of these types it resets the previous pair and fires
        // them.
        computeHitbox(obj);
        if (((int[])obj[0])[5] > -1 && ((int[])obj[0])[5] < 500) {
            changeModeAndState(obj, 0, 0);
        }

        // Per-type setup sets the draw layer in field 9, which packPosition sorts by first. Type 0
        // is the hero: it becomes Board.currentSave and activeState, starts in mode 0x80000 on
        // level type 2 or 0x10000 elsewhere, and in the second case is then dropped onto the
        // floor.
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
                setStateWithParam(obj, getCurrentAnimation(obj), -1);
                return;
            case 0:
                Board.currentSave = obj;
                activeState = obj;
                ((int[])obj[0])[9] = 201;
                ((int[])obj[0])[16] |= 256;
                if (Board.levelTypes[Board.levelIndex] == 2) {
                    changeModeAndState(obj, 524288, 0);
                } else {
                    changeModeAndState(obj, 65536, 0);
                    // This override comes after changeModeAndState and before snapToFloor, so snapToFloor
                    // works from the fixed position.
                    if (Board.debugMode && Board.levelIndex == 0) {
                        ((int[])obj[0])[7] = 120;
                        ((int[])obj[0])[8] = 245;
                    }

                    snapToFloor(obj);
                }
                return;
            case 1:
                ((int[])obj[0])[9] = 30;
                return;
            case 9:
                computeHitbox(obj);
                // Type 9 checks the tile value at its box corners. A side is solid when both of
                // its corners read 20, or 1 on level type 2. One solid side pushes x onto the
                // 15-unit cell line away from it, so with x 37 a solid left side gives 45 and a
                // solid right side gives 30. A solid top with an open bottom sets field-17 bit 2
                // and moves y down onto the next line.
                boolean leftSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[1]) == 20 && cellIndex(((int[])obj[9])[0], ((int[])obj[9])[3]) == 20;
                boolean rightSolid = cellIndex(((int[])obj[9])[2], ((int[])obj[9])[1]) == 20 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[3]) == 20;
                boolean topSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[1]) == 20 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[1]) == 20;
                boolean bottomSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[3]) == 20 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[3]) == 20;
                if (Board.levelTypes[Board.levelIndex] == 2) {
                    leftSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[1]) == 1 && cellIndex(((int[])obj[9])[0], ((int[])obj[9])[3]) == 1;
                    rightSolid = cellIndex(((int[])obj[9])[2], ((int[])obj[9])[1]) == 1 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[3]) == 1;
                    topSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[1]) == 1 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[1]) == 1;
                    bottomSolid = cellIndex(((int[])obj[9])[0], ((int[])obj[9])[3]) == 1 && cellIndex(((int[])obj[9])[2], ((int[])obj[9])[3]) == 1;
                }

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
                Counter.setViewport(0, ((int[])obj[0])[7], ((int[])obj[0])[8]);
                return;
            case 503:
                ((int[])obj[0])[9] = 31;
                Counter.setViewport(1, ((int[])obj[0])[7], ((int[])obj[0])[8]);
                return;
            default:
                break;
        }

    }
    /**
     * Heads of four entity lists, linked through slot 2 (next) and slot 3 (previous). List 1 is
     * the one that findById, collectVisible and dispatchCommand search. List 3 is walked by
     * updateQueuedObjects and drawn after the sorted chain.
     */
    static Object[][] frames = new Object[4][];
    /**
     * Heads of the draw chains, linked through slot 4 (next) and slot 5 (previous).
     * sortPendingLists rebuilds index 1 every frame, and removeFromList unlinks entities from
     * them.
     */
    private static Object[][] removalLists = new Object[4][];
    /**
     * entity that the others look for
     */
    static Object[] activeState;
    
    /**
     * Scratch rect as left, top, right, bottom, shared by several methods.
     * Reused by cameraFollow as the current camera window {left, top, right, bottom}.
     */
    static int[] scratchRect = new int[4];
    /**
     * Null-terminated list read by cameraFollow, updateTurn, command 45 and the loop shift in the
     * 0x80000 branch; clearCaches empties it.
     */
    static Object[][] objectSlots = new Object[25][];
    /**
     * Null-terminated output of collectVisible, consumed by sortPendingLists.
     */
    static Object[][] candidateObjects = new Object[25][];
    /**
     * Ids ended by -1, resolved through findById by findFirstHit and findObjectAt.
     */
    static int[] cachedEntityIds = new int[25];
    /**
     * Null-terminated output of rebuildVisibleList, read by collectVisible and isIdle.
     */
    static Object[][] enemyStates = new Object[40][];
    /**
     * Set by findFirstHit or findObjectAt; rebuildVisibleList reads its box and needs it set.
     */
    private static Object[] activeActor;
    static boolean dirty = false;
    public static int keyUpLeft = 7;
    
    public static int keyDownLeft = 13;
    public static int keyDownRight = 15;
    public static int keyUpRight = 9;
    public static int keyUp = 1;
    public static int keyDown = 2;
    public static int keyAction = 6;
    /**
     * The Pressed flags can be consumed by consumeInput, which clears them when asked to. The Held
     * flags are only read in this class, apart from flushState dropping keyFireHeld.
     */
    public static boolean keyUpPressed;
    public static boolean keyDownPressed;
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean keyActionHeld;
    public static boolean keyActionPressed;
    public static boolean keyLeftPressed;
    public static boolean keyRightPressed;
    public static boolean keyUpLeftPressed;
    public static boolean keyUpRightPressed;
    public static boolean keyUpLeftHeld;
    public static boolean keyUpRightHeld;
    public static boolean keyDownLeftHeld;
    public static boolean keyDownRightHeld;
    public static boolean keyDownLeftPressed;
    public static boolean keyDownRightPressed;
    public static boolean keyFirePressed;
    public static boolean keyFireHeld;
    public static int lastIndex = -1;
    
    
    /**
     * Counts the entities handed out by allocateFromPool that removeFromList has not yet taken
     * back, as far as their ids are below -1000. activeCount supplies the next id as -1000 -
     * activeCount. It is wound back to frameCounter when no such entity is live or when it passes
     * 1024.
     */
    private static int frameCounter;
    private static int activeCount;
    /**
     * Reuse pools for allocateFromPool, indexed by the negated type, with type 32 sharing index 0.
     * Each pool holds up to 10 entities, packed from index 0.
     */
    static Object[][][] animationFrames = new Object[15][][];
    /**
     * Shared output buffer. rotateVector and readPosition both return it, so a caller must read
     * the pair before calling either again. updateCameraFollow reads index 2.
     */
    static int[] cameraOffset = new int[4];
    static int[] cellMap = new int[150];
    /**
     * Built by buildBlockFlags: for each type, one bit per group in Config.TYPE_GROUPS, with
     * negative types stored after the non-negative ones.
     */
    private static int[] blockFlags = null;
    static byte[] byteDataA;
    static byte[] bitmapBytes;
    /**
     * used for collision calculations
     */
    static int[] rectBuffer = new int[4];
    /**
     * Reused by cameraFollow as the proposed camera window.
     */
    static int[] proposedWindow = new int[4];
    /**
     * Tile states around the hero, recomputed only in the 0x80000 branch of handleState and read
     * by touchesCellType and the wall and slope tests. Other modes see the last values written.
     */
    static int cellAbove;
    static int cellBelow;
    static int cellLeft;
    static int cellRight;
    static int bufferSize;
    static int cellRightBottom;
    static boolean topBlocked;
    static boolean blockedLeft;
    static boolean blockedRight;
    static boolean hasNewLevel;
    static boolean airControl;
    static boolean airJumpAvailable;
    static boolean fastScrollRequested = false;
    public static int centredPos;
    public static int centreOffset;
    public static boolean autoCentre = true;
    public static boolean isMuted = false;
    public static boolean scrollVertical = false;
    static boolean drawHighlights = true;
    static boolean drawMarkers = true;
    /**
     * Command 51 sets axisFlipDelay, and cameraFollow flips scrollVertical once that delay,
     * measured from axisFlipStart, has passed. The sentinel means no flip is pending.
     */
    public static int axisFlipDelay = -86065491;
    public static long axisFlipStart = -86065491L;
    public static boolean scrollPaused = false;
    /**
     * Auto-scroll step with 8 fractional bits, so 1024 moves 4 units a tick. Commands 50 and 69
     * set it from arg1 or arg2 shifted left by 8, and command 51 sets its sign.
     */
    public static int autoScrollSpeed = 1024;
    /**
     * Set by command 65. While loopScroll is on, the 0x80000 branch of handleState shifts
     * everything back by the camera's drift from loopAnchor each time that drift reaches
     * loopDistance, and lowers loopsLeft until it reaches 0.
     */
    public static boolean loopScroll = false;
    public static int loopsLeft = -86065491;
    public static int loopDistance = -86065491;
    public static int loopAnchor = -86065491;
    static int difficultyIndex = 0;
    /**
     * Per-difficulty 8.8 multipliers that addTileValue applies to the hero's losses: 300, 400 and
     * 500 multiply by about 1.17, 1.56 and 1.95.
     */
    private static int[] damageScales = new int[]{300, 400, 500};
    static int attemptNumber = 1;
    static int[] continueLimits = new int[]{-86065491, -86065491, 5};
    

    static boolean isPaused = false;
    static boolean isQuitting = false;
    static boolean exitRequested = false;
    static boolean inputLocked = false;
    static boolean isReady = false;
    static boolean cameraFrozen = false;
    static boolean isRunning = false;
    static int clientRevision;
    static boolean isChanged = false;
    static boolean charging;
    static boolean chainActive;
    

    private static int visibleMask = 256;
    
    public static boolean fastMode = false;
    
    static boolean isPending = false;
    static boolean blocking;
    static boolean isPlaceMode = false;
    /**
     * Gravity in 8.8 fixed point, so 768 is 3 units. Its sign chooses the floor side for
     * isOnGround, snapToFloor, getHeadY and the other gravity-aware methods. applyFlags sets it
     * from commandArg1.
     */
    static int gravity = 768;
    
    static int cursorX;
    /**
     * Halves the auto-scroll step, forces the half Counter speed in applyVolume and skips every
     * other shot in fireAtTarget. applyFlags sets it on bit 0x80, and it is cleared when bit 4 or
     * 0x80 ends.
     */
    static boolean bonusActive = false;
    /**
     * pendingFlags holds the flags set during this tick; previousFlags holds the previous tick's set,
     * kept for edge detection.
     */
    private static int mainCounter;
    private static int pendingFlags;
    private static int previousFlags;
    public static boolean stateSoundPending = false;
    public static int cursorY = 3;
    public static int climbCount;
    static int blinkTimer;
    static Object[] activeSprite = null;
    static Object[] cachedOrder = null;
    static Object[] hitSprite = null;
    static Object[][] entityTable = new Object[15][];
    static Object[] commandSource = null;
    /**
     * Copies of the last dispatchCommand call. Hit handlers such as applyHit and handleState's
     * events 1002 and 1017 read commandArg1 as the amount to subtract.
     */
    static int lastCommand;
    static int commandArg1;
    static int commandArg2;
    static int commandArg3;
    public static byte[] scratchBuffer = new byte[64];
    static int[] boundsBuffer = new int[4];
    static boolean resetPending;
    static boolean savePending;
    static boolean slowMotion;
    static boolean triggersDisabled;
    

    
    public static int launchExit = -1;
    
    static int launchAngle = -1;
    static final int angleStep = Board.degreesToAngle(15);
    /**
     * Triples of result, minimum and exclusive maximum, read by findZoneIndex.
     */
    static final int[] distanceZones = new int[]{3, 0, 30, 2, 30, 65, 1, 65, 80, 0, 80, 170};
    public static boolean isScoreShown;
    /** Read by Board's HUD: forces the HUD while fade bars are wanted and hides the bar fill. */
    public static boolean hudRefresh;
    /** Read by Board's HUD: while above 0 the HUD is redrawn every frame. */
    public static int hudDirtyTicks;
    public static int baseSize = ScreenLayout.unitSize * 18 / 10;
    /**
     * Multiplying before dividing keeps precision: a unitSize of 16 gives 288/10 = 28, not 1*18.
     * Each value is 1.8 times unitSize using integer division. For example, unitSize 20 gives 36.
     */
    public static final int[] baseSizes = new int[]{ScreenLayout.unitSize * 18 / 10, ScreenLayout.unitSize * 18 / 10, ScreenLayout.unitSize * 18 / 10};
    

    
    static int timerTicks;
    static long startTime = -1L;
    static boolean isSuspended = false;
    /** Cleared by Board when the credits menu opens. */
    static boolean hintsEnabled;
    /** Set by Board on every update of the load screen (27). */
    static boolean loaded;
    

    
    static boolean fallQueued = false;
    static boolean forceMove = false;
    static final int[] kernelTable = new int[]{2, 1, 0, 3, 3, 0, 4, 1, 0, 1, 0, 0};
    static final int[] lookupB = new int[]{2, 3, 4};
    static final int[] lookupC = new int[]{1001, 1, 0, 1002, 0, 0};
    private static int sparkCount;
    private static boolean isCompact;
    static final int[] rectB = new int[]{3, 0, 100, 1, 0, 240};
    public static boolean isInitDone;



    /**
     * Per-tick update of one entity in a fixed order. Sprites.updatePosition moves it,
     * computeHitbox refreshes the box from the new position, and only then does event 0 run the
     * entity's handler, so the handler sees this tick's box. While Board.hasActiveSlots is true,
     * the fire press and hold are dropped first, so no handler sees them.
     */
    static void flushState(Object entity[])
    {
        if(Board.hasActiveSlots())
        {
            keyFirePressed = false;
            keyFireHeld = false;
        }
        Sprites.updatePosition(entity);
        computeHitbox(entity);
        Sprites.handleEvent(entity, 0, -1, -1);
    }

    public static void setDefaultIndex(int value)
    {
        lastIndex = 4;
    }

    /**
     * Changes only the state and keeps the current mode in field 18. Returns false when the state
     * is already current, when event 1 vetoes it, or when event 2 returns false.
     */
    static boolean changeState(Object entity[], int state)
    {
        return applyModeAndState(entity, ((int[])entity[0])[18], state, -1, -86065491, -86065491);
    }

    static boolean changeModeAndState(Object entity[], int mode, int state)
    {
        return applyModeAndState(entity, mode, state, -1, -86065491, -86065491);
    }

    private static boolean applyModeAndState(Object entity[],
                                int mode, int state,
                                int yStart, int startX, int startY)
    {
        // An unchanged pair returns before any event fires or any field is touched.
        if(((int[])entity[0])[18] == mode && ((int[])entity[0])[19] == state)
            return false;

        // Event 1 can veto the change, and it runs before any field is written.
        if(!Sprites.handleEvent(entity, 1, mode, state))
            return false;

        // Past the veto, the change always happens. Fields 21 and 22, which the state handlers
        // read as counters for the current state, restart at 0. Field 4, the move
        // commitPendingMove would apply, goes back to the sentinel.
        int reportedMode = mode;
        int reportedState = state;

        // A part that did not change is reported to event 2 as -1.
        if(((int[])entity[0])[18] == reportedMode)
            reportedMode = -1;
        if(((int[])entity[0])[19] == reportedState)
            reportedState = -1;

        // Field 20 keeps the sum of the old mode and state.
        ((int[])entity[0])[20] =
                ((int[])entity[0])[18]
                + ((int[])entity[0])[19];

        // The new mode and state.
        ((int[])entity[0])[18] = mode;
        ((int[])entity[0])[19] = state;

        ((int[])entity[0])[21] = 0;
        ((int[])entity[0])[22] = 0;

        ((int[])entity[0])[4] = -86065491;

        // By the time event 2 runs, the pair is already written. A false return here does not
        // roll it back.
        if(!Sprites.handleEvent(entity, 2, reportedMode, reportedState))
            return false;

        return true;
    }

    /**
     * Applies the move queued in field 4 once the current animation has finished. Without a
     * Counter, or with the sentinel in field 4, nothing happens. setState queues the value as high
     * | low & 0xffff, so the mode comes back from the upper bits and the state from the low 16:
     * 0x10002 becomes mode 0x10000 and state 2.
     */
    static void commitPendingMove(Object entity[])
    {
        if((Counter)entity[10] == null)
            return;

        if(((int[])entity[0])[4] == -86065491)
            return;

        if(!isAnimationDone(entity))
            return;

        int pending = ((int[])entity[0])[4];
        // mode keeps the upper bits in place and is not shifted down. state is the low 16 bits.
        int mode = pending & ~0xffff;
        int state = pending & 0xffff;

        // applyModeAndState returns false when the target equals the current pair. Nudging state by
        // one makes a pending change to the same pair still run and fire its events.
        if(mode == ((int[])entity[0])[18] && state == ((int[])entity[0])[19])
            ((int[])entity[0])[19]--;

        ((int[])entity[0])[4] = -86065491;

        changeModeAndState(entity, mode, state);
    }

    /**
     * Sets the per-tick offsets from a forward amount and a downward amount. dx is negated when
     * the entity faces left, and dy when field-16 bit 2, the upside-down bit that computeHitbox
     * mirrors by, is set. Facing left, a dx of 1024 gives an x offset of -1024.
     */
    static void setMoveDelta(Object entity[], int dx, int dy)
    {
        int moveY = dy;
        int moveX = dx;

        if(isFacingLeft(entity))
            moveX = -moveX;

        if(testFlag(entity, 2))
            moveY = -moveY;

        setOffsets(entity, moveX, moveY);
    }

    static void syncToListener(Object[] entity)
    {
	if((Counter)entity[10] != null)
	{
	    // The screen position is measured from the camera, not from the board.
	    int dx = ((int[])entity[0])[7] - Board.cameraX;
	    int dy = ((int[])entity[0])[8] - Board.cameraY;
	    ((Counter)entity[10]).setPosition(dx, dy);
	    ((Counter)entity[10]).update();
	}
    }

    /**
     * Draw sort key. The layer in field 9 fills the bits from 20 up, then comes Board.toTile of y
     * shifted left by 10, then the tile x. Layer 200 with tiles y 3 and x 5 gives 209715200 + 3072
     * + 5. Any layer-200 entity sorts before any layer-201 entity, and within a layer rows come
     * before columns, as long as each tile coordinate fits in 10 bits.
     */
    private static int packPosition(Object[] entity)
    {
	int packed = (((int[])entity[0])[9] << 20) + (Board.toTile(((int[])entity[0])[8]) << 10) + Board.toTile(((int[])entity[0])[7]);
	return packed;
    }

    /**
     * Skips the work when both coordinates are unchanged. Otherwise setX and setY each refresh the
     * box, so a move on both axes computes it twice.
     */
    static void setPositionXY(Object[] entity, int x, int y)
    {
	if(x == ((int[])entity[0])[7] && y == ((int[])entity[0])[8])
	    return;
	setX(entity, x);
	setY(entity, y);
    }

    /**
     * Type-2 door (event 1004) whose id names a unit: the player is moved onto that unit. The
     * door's options 2, 4 and 8 are passed along; nothing here reads them yet.
     */
    static void moveHeroOnto(Object[] target, boolean flag2, boolean flag4, boolean flag8)
    {
	if(target != null)
	    setPositionXY(Board.currentSave, ((int[])target[0])[7], ((int[])target[0])[8]);
    }

    /**
     * Moves the entity so that the point fromX lands on targetX. With x 100, a right edge at 110
     * and a target of 105, x becomes 95 and the edge sits exactly on 105.
     */
    static void shiftX(Object[] entity, int targetX, int fromX)
    {
	int oldX = ((int[])entity[0])[7];
	// The new x is old - fromX + targetX.
	setX(entity, oldX - fromX + targetX);
    }

    static void shiftY(Object[] entity, int targetY, int fromY)
    {
	int oldY = ((int[])entity[0])[8];
	setY(entity, oldY - fromY + targetY);
    }

    /**
     * Writes the integer x into fields 7 and 0 and the fixed copy (x << 8) into field 14 together,
     * so the three agree; an x of 30 stores 7680. An unchanged x returns without touching
     * anything, and the box is refreshed only if one was already computed.
     */
    static void setX(Object[] entity, int x)
    {
	if(x == ((int[])entity[0])[7])
	    return;
	((int[])entity[0])[7] = x;
	((int[])entity[0])[0] = x;
	((int[])entity[0])[14] = x << 8;
	refreshIfPresent(entity);
    }

    static void setY(Object[] entity, int y)
    {
	if(y == ((int[])entity[0])[8])
	    return;
	((int[])entity[0])[8] = y;
	((int[])entity[0])[1] = y;
	((int[])entity[0])[15] = y << 8;
	refreshIfPresent(entity);
    }

    /**
     * Moves x to the centre of the current frame bounds from getHitRect and keeps y; bounds from
     * 90 to 110 put x at 100. getHitRect must return a rect here, which needs a sprite, and the
     * result sits in the shared rectBuffer.
     */
    public static void alignToCenter(Object[] entity, boolean flagX, boolean flagY)
    {
	int[] hitbox = getHitRect(entity);
        int right = hitbox[2];
        int centerX = hitbox[0] + right >> 1;
        
        setPositionXY(entity, centerX, ((int[])entity[0])[8]);
    }

    /**
     * Fields 12 and 13 hold the offsets set here, and fields 10 and 11 are what setVelocity
     * writes; clearVelocity zeroes all four. getSpeed reads field 12 back.
     */
    static void setOffsetX(Object[] entity, int velX)
    {
	((int[])entity[0])[12] = velX;
    }

    static int getSpeed(Object[] entity)
    {
	return ((int[])entity[0])[12];
    }

    static void setOffsetY(Object[] entity, int velY)
    {
	((int[])entity[0])[13] = velY;
    }

    /**
     * Takes a position with 8 fractional bits. The fixed copies go into fields 14 and 15 and the
     * integer parts into 7, 8, 0 and 1; x 7800 gives 30, since 7800 >> 8 is 30. The early return
     * compares against the fixed copies, so a call that changes only the fraction still writes.
     */
    private static void setFixedPosition(Object[] entity, int x, int y)
    {
	if(x == ((int[])entity[0])[14] && y == ((int[])entity[0])[15])
	    return;

	((int[])entity[0])[7] = x;
	((int[])entity[0])[14] = x;
	((int[])entity[0])[15] = y;

	((int[])entity[0])[0] = ((int[])entity[0])[7] = x >> 8;
	((int[])entity[0])[1] = ((int[])entity[0])[8] = y >> 8;

	refreshIfPresent(entity);
    }

    private static void refreshIfPresent(Object[] entity)
    {
	if((int[])entity[9] != null)
	    computeHitbox(entity);
    }

    static void setOffsets(Object[] entity, int offsetX, int offsetY)
    {
	setOffsetX(entity, offsetX);
	setOffsetY(entity, offsetY);
    }

    static void setVelocity(Object[] entity, int velX, int velY)
    {
	((int[])entity[0])[10] = velX;
	((int[])entity[0])[11] = velY;
    }

    static void setVelocityWithBias(Object[] entity, int velX, int velY)
    {
	setVelocity(entity,
		((int[])entity[0])[10],
		((int[])entity[0])[11] + 768);
    }

    /**
     * Stops horizontal motion by zeroing both the velocity (field 10) and the offset (field 12).
     * clearVelocityY does the same for fields 11 and 13.
     */
    static void clearVelocityX(Object[] entity)
    {
	((int[])entity[0])[10] = 0;
	((int[])entity[0])[12] = 0;
    }

    static void clearVelocityY(Object[] entity)
    {
	((int[])entity[0])[11] = 0;
	((int[])entity[0])[13] = 0;
    }

    static void clearVelocity(Object[] entity)
    {
	((int[])entity[0])[10] = 0;
	((int[])entity[0])[11] = 0;
	((int[])entity[0])[12] = 0;
	((int[])entity[0])[13] = 0;
    }

    /**
     * Field 20 is old mode plus old state, and modes here are multiples of 0x10000, so the low 16
     * bits give back the old state when it is below 0x10000. Mode 0x10000 with state 110 stores
     * 0x1006E, and 110 comes back.
     */
    static int getPreviousState(Object entity[])
    {
	// applyModeAndState stores the previous mode + state in field 20. Only its low 16 bits are returned here.
	return ((int[])entity[0])[20] & 0xffff;
    }

    public static Object[] allocate(int type, int[] data, Sprite sprite)
    {
        return allocateWithMode(type, 1, data, sprite);
    }

    public static Object[] allocateWithPath(int type, int[] data)
    {
	return allocateWithMode(type, 1, data, null);
    }

    public static Object[] allocateDefault(int type, int mode, int extra)
    {
        return allocateFromPool(-6, 0, 0, 0, 0, null);
    }

    /**
     * Hands out an entity of the given type from a pool of up to 10 kept per type. The first
     * pooled entity with field-16 bit 4096 (retired) is reused: its links are detached, its config
     * is refilled in place, setupObject reruns without first-time allocation, and it is inserted
     * again under list 3. With no retired one, a new entity is created through allocateWithMode
     * with 3 and stored while the pool has room. Once 10 are stored, extra entities are made but
     * not kept. config[4] = 24576 sets field-16 bits 16384 and 8192.
     */
    public static Object[] allocateFromPool(int type, int x, int y, int state, int speed, Sprite sprite)
    {
        // Ids are numbered by activeCount. When no entity counted by frameCounter is live, or the
        // counter has passed 1024, numbering restarts at frameCounter. With 2 live entities and
        // activeCount 1025, the next id is -1002.
        if(frameCounter == 0 || activeCount > 1024)
            activeCount = frameCounter;

        int slotKey = -1000 - activeCount;

        // The pool index is the negated type, so type -4 uses pool 4. Only types -14 to 0, and
        // type 32, which shares pool 0, fit the 15 pools.
        boolean sharesPoolZero = type == 32;
        int poolSlot = sharesPoolZero ? 0 : -type;

        if(animationFrames[poolSlot] == null)
        {
            if(sharesPoolZero)
                animationFrames[0] = new Object[10][];
            else
                animationFrames[poolSlot] = new Object[10][];
        }

        Object[] found = null;
        // used counts the stored entries. Entries are only ever stored at index used, so they are
        // packed from 0 and the count is also the first free index.
        int used = 0;

        for(int i = 0; i < 10; i++)
        {
            Object[] candidate;
            if(animationFrames[poolSlot][i] == null)
                continue;

            used++;

            if(testFlag(candidate = animationFrames[poolSlot][i], 4096))
            {
                found = animationFrames[poolSlot][i];
                break;
            }
        }

        Object[] result;

        if(found == null)
        {
            if(used < 10)
            {
                Object[] created = allocateWithMode(
                        type,
                        3,
                        new int[]{
                                slotKey,
                                x,
                                y,
                                state,
                                24576,
                                0
                        },
                        sprite);
                animationFrames[poolSlot][used] = created;
                result = created;
            }
            else
            {
                result = allocateWithMode(
                        type,
                        3,
                        new int[]{
                                slotKey,
                                x,
                                y,
                                state,
                                24576,
                                0
                        },
                        sprite);
            }
        }
        else
        {
            int[] ints;
            Sprites.detachLinks(found);
            ints = (int[])found[7];
            ints[0] = slotKey;
            ints[1] = x;
            ints[2] = y;
            ints[3] = state;
            ints[4] = 24576;
            ints[5] = 0;
            setupObject(found, type, ints, sprite, false);
            Sprites.insertSorted(found, 3);
            result = found;
        }

        frameCounter++;
        activeCount++;

        return result;
    }

    /**
     * Creates a fresh entity, runs its first setup and passes it to Sprites.insertSorted under
     * mode: 1 from allocate and allocateWithPath, 3 from allocateFromPool.
     */
    public static Object[] allocateWithMode(int type, int mode, int[] data, Sprite sprite)
    {
	Object[] entity;
	spawnObject(entity = createEmptyEntry(), type, data, sprite);
	Sprites.insertSorted(entity, mode);
	return entity;
    }

    /**
     * hasFlag, setFlag and clearFlag work on field 17, while testFlag, enableFlag and disableFlag
     * work on field 16. The same bit number means different things in the two words. For example,
     * bit 2 of field 17 is what spawnChild sets, while bit 2 of field 16 is the upside-down bit.
     */
    public static boolean hasFlag(Object[] entity, int flag)
    {
	if((((int[])entity[0])[17] & flag) != 0)
	    return true;
	return false;
    }

    public static void setFlag(Object[] entity, int flag)
    {
	((int[])entity[0])[17] |= flag;
    }

    public static void clearFlag(Object[] entity, int flag)
    {
	((int[])entity[0])[17] &= ~flag;
    }

    public static boolean testFlag(Object[] entity, int flag)
    {
	if((((int[])entity[0])[16] & flag) != 0)
	    return true;
	return false;
    }

    /**
     * Besides setting the bit, enabling bit 32 or bit 4096 fires event 3 with the bit as the first
     * parameter. Enabling a bit that is already set fires the event again.
     */
    public static void enableFlag(Object[] entity, int flag)
    {
	((int[])entity[0])[16] |= flag;
	if(flag == 32)
	    Sprites.handleEvent(entity, 3, flag, 0);
	else if(flag == 4096)
	    Sprites.handleEvent(entity, 3, flag, 0);
    }

    /**
     * Only clearing bit 32 fires an event (event 4). Clearing bit 4096 or any other bit is silent.
     */
    public static void disableFlag(Object[] entity, int flag)
    {
	((int[])entity[0])[16] &= ~flag;
	if(flag == 32)
	    Sprites.handleEvent(entity, 4, flag, 0);
    }

    /**
     * Full reset for a restart. resetFields runs first, then clearCaches, and then frameCount and
     * the 64-byte scratchBuffer are zeroed.
     */
    static void resetState()
    {
	resetFields();
	clearCaches();
	
	Board.frameCount = 0;
	
	
	for(int i = 0; i < scratchBuffer.length; i++)
	    scratchBuffer[i] = 0;
    }

    /**
     * Puts the board and scroll fields back to their start values and retires every pooled entity
     * through resetMovement. Pool entities have negative types or type 32, which none of
     * resetMovement's drop cases match, so no drops are spawned. gravity returns to 768 only when
     * Board.levelData is loaded.
     */
    static void resetFields()
    {
        Board.resetMoveSlots();
        
	Board.currentSave = null;
	Board.pendingEntry = null;
	Board.scrollX = 0;
	Board.scrollY = 0;
	Board.scrollSpeed = 0;
	Board.scrolling = false;
	Board.shakeFrames = 0;
	Board.bannerX = -86065491;
	activeSprite = null;
	clientRevision = 0;
	Board.releaseHeldActors();
	mainCounter = 0;
	autoCentre = true;
	isMuted = false;
	scrollVertical = false;
	scrollPaused = false;
	autoScrollSpeed = 1024;
	centreOffset = 0;
	centredPos = 0;
	loopScroll = false;
        Board.setData(null);
	
	for(int i = 0; i < animationFrames.length; i++)
	{
	    if(animationFrames[i] == null)
		continue;
	    for(int j = 0; j < animationFrames[i].length; j++)
	    {
		if(animationFrames[i][j] == null)
		    continue;
		resetMovement(animationFrames[i][j]);
	    }
	}
	
        if(Board.levelData != null)
	    gravity = 768;
    }

    /** The stage fields that a saved game restores on levels of type 2 (offsets 27 to 43), back to their start values. */
    static void resetStage()
    {
	loopScroll = false;
	centreOffset = 0;
	autoCentre = true;
	isMuted = false;
	scrollVertical = false;
	axisFlipDelay = -86065491;
	axisFlipStart = -86065491L;
	scrollPaused = false;
	autoScrollSpeed = 1024;
    }

    static void resetTriggers()
    {
	triggersDisabled = false;
    }

    // The level's data stays loaded from the loading screen, and resetState has already cleared
    // the play state, so a restart has nothing more to load or start here.
    static void loadLevel()
    {
    }

    static void startLevel()
    {
    }

    /**
     * Empties entityTable and objectSlots, forgets the active entities, and retires and detaches
     * every pooled entity so each can be reused. The pools themselves stay allocated with their
     * entities in place.
     */
    static void clearCaches()
    {
        for(int i = 0; i < entityTable.length; i++)
            entityTable[i] = null;
        
        for(int i = 0; i < objectSlots.length; i++)
            objectSlots[i] = null;
        
        commandSource = null;
        activeState = null;
        
        Board.releaseHeldActors();
        Board.cachedObject = null;
        Board.currentSave = null;
        
        for(int i = 0; i < animationFrames.length; i++)
        {
            if(animationFrames[i] == null)
                continue;
            for(int j = 0; j < animationFrames[i].length; j++)
            {
                if(animationFrames[i][j] == null)
                    continue;
        	resetMovement(animationFrames[i][j]);
        	Object[] entity = animationFrames[i][j];
        	Sprites.detachLinks(entity);
            }
        }
    }

    /**
     * Types 18 and 20 take their id from data[0] and keep data as their config; every other type
     * stays a blank entry. The entity is passed to Sprites.insertSorted under 2 and is not set up,
     * so it has no box or Counter.
     */
    public static Object[] createOfType(int type, int[] data)
    {
        Object[] entity = createEmptyEntry();
        switch(type)
        {
            case 18:
            case 20:
                ((int[])entity[0])[6] = data[0];
                entity[7] = data;
                break;
        }
        Sprites.insertSorted(entity, 2);
        return entity;
    }

    public static boolean isFlipped(Object[] entity)
    {
        return testFlag(entity, 1);
    }

    public static void setFlipped(Object[] entity, boolean flag)
    {
        if(flag)
            enableFlag(entity, 1);
        else
            disableFlag(entity, 1);
    }

    public static void faceRight(Object[] entity)
    {
	disableFlag(entity, 1);
    }

    public static void faceLeft(Object[] entity)
    {
	enableFlag(entity, 1);
    }

    /**
     * Field-16 bit 1 means facing right for types 1, 10 and 59 and facing left for every other
     * type. faceRight and faceLeft set the bit directly, so on those three types they give the
     * opposite facing. turnAround and faceTowards toggle the bit, and they work for every type.
     */
    public static boolean isFacingRight(Object[] entity)
    {
	if(((int[])entity[0])[5] != 1 && ((int[])entity[0])[5] != 10 && ((int[])entity[0])[5] != 59)
	    if(!testFlag(entity, 1))
		return true;
	    else
		return false;
	return testFlag(entity, 1);
    }

    public static boolean isFacingLeft(Object[] entity)
    {
        if(!isFacingRight(entity))
            return true;
        return false;
    }

    /**
     * True when other faces toward entity's centre. Equal centres count as faced from either side.
     * Both boxes must be computed.
     */
    public static boolean isFacedBy(Object[] entity, Object[] other)
    {
	if(isFacingRight(other) && getCenterX(other) <= getCenterX(entity))
	    return true;
	if(isFacingLeft(other) && getCenterX(other) >= getCenterX(entity))
	    return true;
	return false;
    }

    public static boolean isFacing(Object[] entity, Object[] other)
    {
	return isFacedBy(other, entity);
    }

    /**
     * Turns entity to face other when it does not already, by toggling bit 1, so it works whatever
     * the bit means for entity's type.
     */
    static void faceTowards(Object[] entity, Object[] other)
    {
	if(!isFacedBy(other, entity))
        {
	    setFlipped(entity, !testFlag(entity, 1));
	}
    }

    static void turnAround(Object[] entity)
    {
	setFlipped(entity, !testFlag(entity, 1));
    }

    public static void setFrozen(Object[] entity, boolean flag)
    {
        if(flag)
            enableFlag(entity, 2048);
        else
            disableFlag(entity, 2048);
    }

    public static boolean isFrozen(Object[] entity)
    {
        return testFlag(entity, 2048);
    }

    /**
     * Retires the entity. Bit 4096 marks it reusable and fires event 3, and bit 1024 keeps it out
     * of the next draw pass. Types 11, 27, 29, 30, 54 and 59 also spawn a drop with 15 rolls.
     */
    public static void resetMovement(Object[] entity)
    {
	enableFlag(entity, 4096);
	enableFlag(entity, 1024);
        
        switch(((int[])entity[0])[5])
        {
            case 29:
            case 30:
            case 54:
            case 11:
            case 59:
            case 27:
                spawnDrop(entity, 15);
                break;

            default:
        }
    }

    public static void clearBlocked(Object[] entity)
    {
        disableFlag(entity, 32);
    }

    public static void setBlocked(Object[] entity)
    {
        enableFlag(entity, 32);
    }

    /**
     * Keeps a list-3 entity alive for one more updateQueuedObjects pass by setting field-16 bit
     * 16384, which that pass clears. A retired entity is not revived.
     */
    public static void markIdle(Object[] entity)
    {
        if(!testFlag(entity, 4096))
            enableFlag(entity, 16384);
    }

    // Called as a platform (type 6) or block (type 7) gives way and as the hero finishes dying
    // (706). The callers unlink riders and stop the unit themselves; nothing else is held.
    static void release(Object[] entity)
    {
    }

    public static boolean hasFlag65536(Object[] entity)
    {
        return testFlag(entity, 65536);
    }

    /**
     * Tile values of 12 and above count as solid. The isTypeA and isTypeB values (12 to 17) and
     * the 20 that tryEngage tests for are all inside that range.
     */
    public static boolean isSolidAt(int x, int y)
    {
        if(cellIndex(x, y) >= 12)
            return true;
        return false;
    }

    public static boolean isOnGround(Object[] entity)
    {
        // A non-negative gravity checks one past hitbox index 3. Otherwise it checks one before
        // index 1.
        if(gravity >= 0)
            return isSolidAt(((int[])entity[0])[7], ((int[])entity[9])[3] + 1);
        else
            return isSolidAt(((int[])entity[0])[7], ((int[])entity[9])[1] - 1);
    }

    /**
     * Fills blockFlags so that bit j of a type's entry is set when the type is listed in row j of
     * Config.TYPE_GROUPS, for rows 0 to 15. Negative types -1 to -14 go to entries TYPE_COUNT to
     * TYPE_COUNT + 13, which is why the array has 14 extra slots. Bits are only ORed in, so
     * running it again gives the same table. It must run before isBlockedAt is called.
     */
    public static boolean buildBlockFlags()
    {
        if(blockFlags == null)
            blockFlags = new int[14 + Config.TYPE_COUNT];
        int tableSize = Config.TYPE_COUNT;
        for(int i = -14; i < tableSize; i++)
        {
            int idx = i < 0 ? -i + (tableSize - 1) : i;
            for(int j = 0; j < 16; j++)
            {
                for(int k = 0; k < Config.TYPE_GROUPS[j].length; k++)
                    if(Config.TYPE_GROUPS[j][k] == i)
                        blockFlags[idx] |= 1 << j;

            }

        }

        return false;
    }

    /**
     * Maps the type the same way buildBlockFlags does, so with a TYPE_COUNT of 80, type -2 reads
     * entry 81. A type below -14 falls past the table and returns false.
     */
    public static boolean isBlockedAt(Object[] entity, int position)
    {
        int idx = ((int[])entity[0])[5];
        idx = idx < 0 ? -idx + (Config.TYPE_COUNT - 1) : idx;
        if(idx >= 14 + Config.TYPE_COUNT)
            return false;
        if((blockFlags[idx] & 1 << position) != 0)
            return true;
        return false;
    }

    // приближённая длина вектора: примерно 0.96 * max + 0.4 * min
    public static final int approxDistance(int dx, int dy)
    {
        // The shift weights give (246 max + 102 min) / 256, so dx 3 and dy 4 give (984 + 306) >> 8
        // = 5. The final shift applies to the whole sum, because + and - bind tighter than >>. max
        // << 8 stays within int range only while max is below 8388608.
        int max, min;
        if(dx < 0) dx = -dx;
        if(dy < 0) dy = -dy;
        if(dx < dy)
        {
            min = dx;
            max = dy;
        }
        else
        {
            min = dy;
            max = dx;
        }
        
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + 
        	(min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    static boolean moveTowardsTarget(Object[] entity, int x, int y, int speed, boolean useX, boolean useY)
    {
	// The arrival range is |speed|/2 + |speed|/8 + 1. For example, speed = 256 gives 128 + 32 + 1 = 161.
	// Because it is always at least 1, tryStep never divides by a zero distance.
	return tryStep(entity, x, y, speed, (Math.abs(speed) >> 1) + (Math.abs(speed) >> 3) + 1, useX, useY, ((int[])entity[0])[14], ((int[])entity[0])[15]);
    }

    static boolean moveTowardsTargetWithinRange(Object[] entity, int x, int y, int speed, int range, boolean useX, boolean useY)
    {
	return tryStep(entity, x, y, speed, range, useX, useY, ((int[])entity[0])[14], ((int[])entity[0])[15]);
    }

    static boolean moveToward(Object[] entity, int x, int y, int speed, int startX, int startY)
    {
	return tryStep(entity, x, y, speed, (Math.abs(speed) >> 1) + (Math.abs(speed) >> 3) + 1, true, true, startX, startY);
    }

    /**
     * Measures from the origin to the target. The origin is the entity's fixed position (fields 14
     * and 15) unless a start point is given, and an axis is left out when its use flag is false.
     * Out of range, the offsets point at the target with length speed, scaled by dx and dy over
     * the distance through Board.fixedMul and Board.fixedDiv. In range, type 6 gets the remaining
     * delta as its offsets, while every other type stops and is placed on the target at once.
     * Returns whether it arrived.
     */
    private static boolean tryStep(Object[] entity, int x, int y, int speed, int range, boolean useX, boolean useY, int originX, int originY)
    {
	int dx = x - originX;
	int dy = y - originY;
	
	int distance = approxDistance(useX ? dx : 0, useY ? dy : 0);
        boolean inRange = distance <= range;
	if(!inRange)
	{
	    // Bit 524288 means the previous step was out of range. If it was already set and
	    // Board.dot comes out negative, the step counts as arrived even though the distance
	    // is still above range.
	    if(testFlag(entity, 524288))
            {
                int offsetX = useX ? (originX >> 8) - (x >> 8) : 0;
                int offsetY = useY ? (originY >> 8) - (y >> 8) : 0;
                int originXField = ((int[]) entity[0])[14];
                int originYField = ((int[]) entity[0])[15];
                int dotProduct = Board.dot(offsetX, offsetY, ((int[]) entity[0])[0] - (originXField >> 8),
                        ((int[]) entity[0])[1] - (originYField >> 8));
                if(dotProduct < 0)
                    inRange = true;
            }
	    enableFlag(entity, 524288);
	}
	
	if(inRange)
	    disableFlag(entity, 524288);
	if(inRange)
	    switch(((int[])entity[0])[5])
	    {
		case 6:
		    if(useX)
			setOffsetX(entity, dx);
		    if(useY)
			setOffsetY(entity, dy);
		    break;

		default:
		    clearVelocity(entity);
		    if(useX)
			setFixedPosition(entity, x + ((int[])entity[0])[14] - originX, ((int[])entity[0])[15]);
		    if(useY)
			setFixedPosition(entity, ((int[])entity[0])[14], y + ((int[])entity[0])[15] - originY);
		    break;
	    }
	else
	{
	    if(dx != 0 && useX)
		setOffsetX(entity, Board.fixedDiv(Board.fixedMul(speed, dx), distance));
	    if(dy != 0 && useY)
		setOffsetY(entity, Board.fixedDiv(Board.fixedMul(speed, dy), distance));
	}
	return inRange;
    }

    /**
     * Horizontal gap between the two boxes, measured on the side other lies on: boxes 0 to 20 and
     * 30 to 50 give 10. Overlapping boxes give a negative gap that Math.abs turns positive, so an
     * overlap of 5 reads like a gap of 5. A null other gives 0.
     */
    static int distanceBetween(Object[] entity, Object[] other)
    {
	if(other == null)
	    return 0;
	
	int distance;
	if(getCenterX(other) > getCenterX(entity))
	    distance = ((int[])other[9])[0] - ((int[])entity[9])[2];
	else
	    distance = ((int[])entity[9])[0] - ((int[])other[9])[2];
	return Math.abs(distance);
    }

    /**
     * Keeps x inside the patrol span from config[7] to config[8], both taken relative to the spawn
     * x in config[1]. A spawn x of 100 with -40 and 60 allows 60 to 160. isOutsideRange and
     * isOutsideBounds use the same span, inclusive at both ends.
     */
    static void clampToPath(Object[] entity)
    {
	if(((int[])entity[0])[7] < ((int[])entity[7])[7] + ((int[])entity[7])[1])
	    setX(entity, ((int[])entity[7])[7] + ((int[])entity[7])[1]);
	else if(((int[])entity[0])[7] > ((int[])entity[7])[8] + ((int[])entity[7])[1])
	    setX(entity, ((int[])entity[7])[8] + ((int[])entity[7])[1]);
    }


    static {
        // Indexed by difficultyIndex, which must stay within 0 to 2.
        damageScales = new int[]{300, 400, 500};
        continueLimits = new int[]{-86065491, -86065491, 5};

        isRunning = false;
        isPlaceMode = false;
        gravity = 768;
        bonusActive = false;
        stateSoundPending = false;

        activeSprite = null;
        cachedOrder = null;

        entityTable = new Object[15][];
        boundsBuffer = new int[4];
    }

    static boolean isOutsideRange(final Object[] entity, final int x) {
        if (x < ((int[])entity[7])[7] + ((int[])entity[7])[1] ||
            x > ((int[])entity[7])[8] + ((int[])entity[7])[1]) {
            return true;
        }

        return false;
	
    }

    static boolean isOutsideBounds(final Object[] entity) {
        if (((int[])entity[0])[7] < ((int[])entity[7])[7] + ((int[])entity[7])[1] ||
            ((int[])entity[0])[7] > ((int[])entity[7])[8] + ((int[])entity[7])[1]) {
            return true;
        }

        return false;
	
    }

    /**
     * The position of the value slot in slot 6 depends on the type, through
     * Sprites.intSlotOffset(type, 9). The slot after it holds the maximum, which collectPickup
     * caps at and drawHealthBar divides by.
     */
    public static int getTileValue(final Object[] entity)
    {
        return ((int[])entity[6])[Sprites.intSlotOffset(((int[])entity[0])[5], 9)];
    }

    public static void setTileValue(final Object[] entity, final int value) {
        ((int[])entity[6])[Sprites.intSlotOffset(((int[])entity[0])[5], 9)] = value;
	
    }

    /**
     * Only the active state's losses are scaled and time-stamped. [6][34] gets the frame of the
     * last loss, which handleState compares against to delay regeneration. Other entities, and all
     * gains, change the value by the exact amount.
     */
    public static void addTileValue(final Object[] entity, int amount) {
        final int tileValueIndex = Sprites.intSlotOffset(((int[])entity[0])[5], 9);
        
        if (entity == activeState) {
            // negative changes to the active state are scaled by the current speed step
            if (amount < 0) {
                ((int[])entity[6])[34] = Board.frameCount;
                final int unscaled = amount;
                
                // damageScales are 8.8 fixed-point factors, so 300 scales by about 1.17; for example
                // -600 * 300 >> 8 = -704, since the shift rounds toward negative infinity.
                amount = amount * damageScales[difficultyIndex] >> 8;
                
                // When scaling pushes a change that was above -640 to -640 or below, the unscaled
                // amount passed through Board.clampMinimum with 560 is used instead.
                if (amount <= -640 && unscaled > -640) {
                    amount = -Board.clampMinimum(-unscaled, 560);
                }
            }
            
            ((int[])entity[6])[tileValueIndex] += amount;
        }
        else {
            ((int[])entity[6])[tileValueIndex] += amount;
        }
    }

    public static int getTileValueNext(final Object[] entity) {
        return ((int[])entity[6])[Sprites.intSlotOffset(((int[])entity[0])[5], 9) + 1];
    }

    /**
     * Sets the maximum and the value together, so the entity starts full.
     */
    public static void setNextTileValue(final Object[] entity, final int value) {
        ((int[])entity[6])[Sprites.intSlotOffset(((int[])entity[0])[5], 9) + 1] = value;

        setTileValue(entity, value);
	
    }

    /**
     * Type 30 reads the slot laid out for type 59, so the two share one layout for this value.
     * updateFrameTimer and applyHit use it as a countdown.
     */
    public static int getTileValueAlt(final Object[] entity) {
        int index;
        
        if (((int[])entity[0])[5] == 30) {
            index = 59;
        }
        else {
            index = ((int[])entity[0])[5];
        }

        return ((int[])entity[6])[Sprites.intSlotOffset(index, 11)];
	
    }

    public static void setTileValueAlt(final Object[] entity, final int value)
    {
        int index;
        
        if (((int[])entity[0])[5] == 30) {
            index = 59;
        }
        else {
            index = ((int[])entity[0])[5];
        }

        ((int[])entity[6])[Sprites.intSlotOffset(index, 11)] = value;
	
    }

    public static int getTileValue12(final Object[] entity) {
        return ((int[])entity[6])[Sprites.intSlotOffset(((int[])entity[0])[5], 12)];
    }

    public static void setTileValue12(final Object[] entity, final int value) {
        ((int[])entity[6])[Sprites.intSlotOffset(((int[])entity[0])[5], 12)] = value;
    }

    public static void updateFrameTimer(final Object[] entity, final int i, final int palette) {
        final int timer = getTileValueAlt(entity);

        if (isBlocking(entity) && timer > 0) {
            setTileValueAlt(entity, timer - 1);

            // While the timer counts down, odd values flash with palette and even values clear it, so
            // the flash alternates on each call.
            if (timer % 2 == 1) {
                ((Counter)entity[10]).setPalette(palette);
            }
            else {
                ((Counter)entity[10]).setPalette(0);
            }
        }
        else {
            ((Counter)entity[10]).setPalette(0);
        }
    }

    public static void updateMovement(final Object[] entity) {
        // The sign of gravity sets which way the entity falls; state 119 or 120 is switched to
        // when flag 2 does not match that direction.
        if (gravity < 0) {
            if (!testFlag(entity, 2) && isBlocking(entity)) {
                changeModeAndState(entity, ((int[])entity[0])[18], 119);
            }
        }
        else {
            if (testFlag(entity, 2) && isBlocking(entity)) {
                changeModeAndState(entity, ((int[])entity[0])[18], 120);
            }
        }
        
        final boolean supported = isOnGround(entity);
        
        // Probes the cell one unit past slot 1 on the side gravity points to.
        final boolean blocked = Sprites.isBlocked(GameState.cellIndex(getCenterX(entity), ((int[])entity[0])[1] + (gravity >= 0 ? 1 : -1)));
        
        if (!supported) {
            GameState.setVelocity(entity, 0, gravity);
        }
        else {
            GameState.clearVelocityY(entity);
        }
        
        if ((!supported || !blocked) && Sprites.isBlocked(GameState.cellIndex(GameState.getCenterX(entity), ((int[])entity[0])[8] + (gravity > 0 ? 10 : -10)))) {
            GameState.setY(entity, ((int[])entity[0])[1]);

            if (gravity > 0) {
                GameState.snapToFloor(entity);
            }
            else {
                // snapToCeiling runs before Y is set to slot 8 minus 1, so it sees Y at slot 1.
                GameState.snapToCeiling(entity);
                GameState.setY(entity, ((int[])entity[0])[8] - 1);
            }

            GameState.clearVelocityY(entity);
        }
    }

    /**
     * Edges are inclusive, so boxes spanning 0 to 10 and 10 to 20 intersect. A rect whose left
     * equals its right and whose top equals its bottom is a single point and never intersects
     * anything, and null on either side gives false. A rect with zero width but some height is
     * still tested normally.
     */
    static boolean rectsIntersect(final int[] rectA, final int[] rectB) {
        if (rectA != null && rectB != null) {
            if (rectA[0] > rectB[2]) return false;
            if (rectA[2] < rectB[0]) return false;
            if (rectA[1] > rectB[3]) return false;
            if (rectA[3] < rectB[1]) return false;
            if (rectA[0] == rectA[2] && rectA[1] == rectA[3]) return false;
            if (rectB[0] == rectB[2] && rectB[1] == rectB[3]) return false;

            return true;
        }

        return false;
    }

    /**
     * Inclusive on all four edges; a null rect contains nothing.
     */
    static boolean pointInRect(final int x, final int y, final int[] rect) {
        if (rect == null) return false;
        if (x < rect[0]) return false;
        if (x > rect[2]) return false;
        if (y < rect[1]) return false;
        if (y > rect[3]) return false;

        return true;
    }

    /**
     * Checks if a rectangle is at least partially in the currently visible
     * screen view.
     */
    static boolean rectInBounds(final int[] rect) {
        if (rect == null) return false;

        rectBuffer[0] = Board.cameraX;
        rectBuffer[1] = Board.cameraY;
        rectBuffer[2] = rectBuffer[0] + ScreenLayout.screenWidth;
        rectBuffer[3] = rectBuffer[1] + ScreenLayout.screenHeight;

        return rectsIntersect(rectBuffer, rect);
    }

    /**
     * Checks if all four corners of a rectangle lie in the currently visible
     * screen view.
     */
    static boolean rectFullyInBounds(int[] rect) {
        if (rect == null) return false;

        rectBuffer[0] = Board.cameraX;
        rectBuffer[1] = Board.cameraY;
        rectBuffer[2] = rectBuffer[0] + ScreenLayout.screenWidth;
        rectBuffer[3] = rectBuffer[1] + ScreenLayout.screenHeight;

        if (!pointInRect(rect[0], rect[1], rectBuffer)) {
            return false;
        }
        if (!pointInRect(rect[0], rect[3], rectBuffer)) {
            return false;
        }
        if (!pointInRect(rect[2], rect[1], rectBuffer)) {
            return false;
        }
        if (!pointInRect(rect[2], rect[3], rectBuffer)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts the bounds in either order, both inclusive, so isBetween(5, 10, 0) is true.
     */
    static boolean isBetween(final int value, final int boundA, final int boundB) {
        if ((value >= boundA && value <= boundB) ||
            (value >= boundB && value <= boundA)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the angle index from a start point to an end point.
     */
    public static int angleBetween(final int x1, final int y1,
                                   final int x2, final int y2) {
        final int x = x2 - x1;
        final int y = y2 - y1;

        return computeAngleIndex(x, y);
    }

    /**
     * Compute the angle index from one coordinate to another
     */
    static int computeAngleIndex(int x, int y) {
        // x == 0 is handled first so the slope division below never divides by zero; (0, 0) gives
        // Board.angle90.
        if (x == 0) {

            if (y >= 0) {
                return Board.angle90;
            }
            else {
                return Board.angle270;
            }
        }

        boolean flippedX;

        if (x < 0) {
            flippedX = true;
            x = -x;
        }
        else {
            flippedX = false;
        }

        boolean flippedY;
        if (y < 0) {
            flippedY = true;
            y = -y;
        }
        else {
            flippedY = false;
        }

        int ratio;
        // ratio is the slope y/x with 8 fractional bits, so x equal to y gives 256. The search
        // narrows low and high until they are adjacent indices, with Board.tan(low) below ratio.
        // It relies on Board.tan rising from 0 to angle90.
        final int slope = ratio = (y << 8) / x;

        // binary search in the tangent table of the first quadrant
        int low = 0;
        int high = Board.angle90;
        while (low + 1 < high) {
            final int mid = (low + high) >> 1;
            if (ratio > Board.tan(mid)) {
                low = mid;
            }
            else {
                high = mid;
            }
        }

        final int found;
        if (ratio >= Board.tan(high)) {
            found = high;
        }
        else {
            found = low;
        }

        int angle = found;

        if (flippedX) {
            angle = Board.angle180 - found;

            if (slope != Board.tan(found)) {
                angle--;
            }
        }

        // Mirrors into the lower half as Board.angle360 - angle, stepping one further index down when
        // the match was inexact.
        if (flippedY) {
            angle = -angle;

            if (slope != Board.tan(found)) {
                angle--;
            }

            angle += Board.angle360;
        }

        return angle;
    }

    /**
     * Converts a length and an angle index into a vector and returns it in a
     * shared buffer.
     */
    public static int[] rotateVector(final int length, final int angle) {
        // computes the (x, y) of the vector
        final int x =  (length * Board.cos(angle)) >> 8;
        // y is negated, so a positive sine gives a negative, upward offset on a screen whose y
        // grows downward. The pair is written into cameraOffset, which readPosition also returns.
        final int y = -(length * Board.sin(angle)) >> 8;

        cameraOffset[0] = x;
        cameraOffset[1] = y;

        return cameraOffset;
    }

    static int getCurrentAnimation(final Object[] entity) {
        return ((Counter)entity[10]).getAnimation();
    }

    private static int getCurrentFrame(final Object[] entity) {
        return ((Counter)entity[10]).getFrame();
    }

    static void resetState(final Object[] entity, final int state) {
        setState(entity, state, -86065491, -86065491);
    }

    static void resetWith(final Object[] entity, final int state) {
        ((Counter)entity[10]).setAnimation(-1, -1);
        resetState(entity, state);
        Sprites.handleEvent(entity, 6, 0, 0);
    }

    /**
     * With a param other than the sentinel, setState starts the animation with a loop count of 1
     * and queues param in field 4 together with the current mode. commitPendingMove then switches
     * to state param once the animation ends, so setStateWithParam(entity, 1, 2) plays animation 1
     * and then enters state 2. With the sentinel, the loop count is -1 and nothing is queued.
     */
    public static void setStateWithParam(final Object[] entity, final int state, final int param) {
        if (param != -86065491) {
            setState(entity, state, ((int[])entity[0])[18], param);
        }
        else {
            resetState(entity, state);
        }
    }

    /**
     * When both high and low are set, they are packed into entity[0][4]
     * before the new state is applied.
     */
    public static void setState(final Object[] entity, final int state, final int high, final int low) {
        final int previous = ((Counter)entity[10]).getAnimation();
        
        int loops = -1;
        // -86065491 in either argument means no packed value: the animation is then started with loops
        // = -1 and flag 0x400000 is set instead.
        if (high != -86065491 && low != -86065491) {
            ((Counter)entity[10]).setAnimation(-1, -1);
            ((int[])entity[0])[4] = high | low & 0xffff;
            loops = 1;
        }

        if (previous == state && !testFlag(entity, 0x400000) && loops == -1) {
            ((Counter)entity[10]).setAnimation(-1, -1);
        }
        
        if (loops == -1) {
            enableFlag(entity, 0x400000);
        }
        else {
            disableFlag(entity, 0x400000);
        }
        
        ((Counter)entity[10]).setAnimation(state, loops);
        // A new animation also resets the Counter's speed to panelHeight, and only after that is
        // the box refreshed, since box sizes depend on the frame. Repeating the current animation
        // changes neither.
        if (previous != state && state != -1) {
            ((Counter)entity[10]).setSpeed(ScreenLayout.panelHeight);
        }
        
        if (previous == state || state == -1) {
            return;
        }
        
        refreshIfPresent(entity);
    	
    }

    /**
     * Drops any queued move and passes through animation -1 first, so state starts again even when
     * it is already playing.
     */
    public static void setStateWithFlag(final Object[] entity, final int state) {
        ((int[])entity[0])[4] = -86065491;

        resetState(entity, -1);
        resetState(entity, state);
    }

    public static void setStateAndParam(final Object[] entity, final int state, final int param) {
        ((int[])entity[0])[4] = -86065491;

        resetState(entity, -1);
        setStateWithParam(entity, state, param);
    }

    public static Sprite getSprite(final Object[] entity) {
        return (entity[10] != null ? ((Counter)entity[10]).sprite : null);
    }

    public static int getCenterX(final Object[] entity) {
        return (((int[])entity[9])[0] + ((int[])entity[9])[2]) >> 1;
    }

    public static int getCenterY(final Object[] entity) {
        return (((int[])entity[9])[1] + ((int[])entity[9])[3]) >> 1;
    }

    public static int centerX(final int[] rect) {
        return (rect[0] + rect[2]) >> 1;
    }

    public static int centerY(final int[] rect) {
        return (rect[1] + rect[3]) >> 1;
    }

    /**
     * Type 9 in states 2 to 4 is treated as covering the whole view. Any other result is the frame
     * bounds computed by computeRect with box -1 and the flip bits of field 16, moved to the
     * entity position. The result lives in rectBuffer, so the next user of that buffer overwrites
     * it.
     */
    private static int[] getHitRect(final Object[] entity) {
        switch(((int[])entity[0])[5])
        {
            default:
                break;

            case 9:
                if (((int[])entity[0])[19] == 0x4 || ((int[])entity[0])[19] == 0x3 || ((int[])entity[0])[19] == 0x2) {
                    return Board.viewRect;
                }
        }

        final int[] hitRect = rectBuffer;

        final Sprite sprite = getSprite(entity);
        
        if (sprite == null) {
            return null;
        }

        computeRect(entity, sprite, hitRect,
            ((Counter)entity[10]).getAnimation(), ((Counter)entity[10]).getFrame(),
            -1, ((int[])entity[0])[16] & 7);

        hitRect[0] += ((int[])entity[0])[7];
        hitRect[1] += ((int[])entity[0])[8];
        hitRect[2] += ((int[])entity[0])[7];
        hitRect[3] += ((int[])entity[0])[8];

        return hitRect;
	
    }

    /**
     * Computes the entity's bounds in world space into entity[9], or returns
     * null when they cannot be computed.
     */
    public static int[] computeHitbox(final Object[] entity) {
        boolean boxSet = false;

        if ((int[])entity[9] == null) {
            entity[9] = new int[4];
        }

        // Fixed-size types get a box relative to their origin. The hero's usual box, -7 to 7 by
        // -44 to 0, is 14 wide and 44 tall with the origin at its bottom centre. Unlisted types,
        // and type 1 frames that carry boxes, fall back to the sprite frame below.
        switch (((int[])entity[0])[5])
        {
            default: 
                boxSet = false;
            break; 
            
            // Type -2 reads its box from value slots 0 to 3, which spawnShot fills with -3 to 3.
            case -2:
                ((int[])entity[9])[0] =  ((int[])entity[6])[0];
                ((int[])entity[9])[1] =  ((int[])entity[6])[1];
                ((int[])entity[9])[2] =  ((int[])entity[6])[2];
                ((int[])entity[9])[3] =  ((int[])entity[6])[3];
                    
                boxSet = true;
            break; 

            case 0:
                switch (((int[])entity[0])[18])
                {
                    case 65536:
                    case 196608:
                        switch (((int[])entity[0])[19])
                        {
                            // For this value of slot 19 boxSet stays false, so the box comes from
                            // the sprite frame instead.
                            case 5:
                                boxSet = false;
                            break;

                            case 9:
                            case 10: {
                                final int anim = ((Counter)entity[10]).getAnimation();
                                final int frame = ((Counter)entity[10]).getFrame();
                                computeRect(entity, getSprite(entity), (int[])entity[9], anim, frame, -1, 0);
                                ((int[])entity[9])[1] = -24;
                                ((int[])entity[9])[3] = 0;

                                boxSet = true;
                            }
                            break;

                            case 301:
                            case 302:
                            case 304:
                            case 305:
                                if (getCurrentAnimation(entity) != 65 && ((int[])entity[0])[19] != 302 && ((int[])entity[0])[19] != 305) {
                                    ((int[])entity[9])[0] = -7;
                                    ((int[])entity[9])[1] = -44;
                                    ((int[])entity[9])[2] = 7;
                                    ((int[])entity[9])[3] = 0;
                                }
                                else {
                                    ((int[])entity[9])[0] = -18;
                                    ((int[])entity[9])[1] = -44;
                                    ((int[])entity[9])[2] = -6;
                                    ((int[])entity[9])[3] = 0;
                                }

                                boxSet = true;
                            break;

                            default:
                                ((int[])entity[9])[0] = -7;
                                ((int[])entity[9])[1] = -44;
                                ((int[])entity[9])[2] = 7;
                                ((int[])entity[9])[3] = 0;

                                boxSet = true;
                            break;
                        }
                    break;

                    case 131072:
                    default:
                        ((int[])entity[9])[0] = -7;
                        ((int[])entity[9])[1] = -44;
                        ((int[])entity[9])[2] = 7;
                        ((int[])entity[9])[3] = 0;

                        boxSet = true;
                    break;
                }
            break;
            
            case 10:
            case 2:
            case 57:
            case 4:
            case 3:
            case 76:
                ((int[])entity[9])[0] =  0;
                ((int[])entity[9])[1] =  0;
                ((int[])entity[9])[2] =  (((int[])entity[7])[6]);
                ((int[])entity[9])[3] =  (((int[])entity[7])[7]);

                boxSet = true;
            break;

            case 63:
            case 11:
                ((int[])entity[9])[0] = -7;
                ((int[])entity[9])[1] = -44;
                ((int[])entity[9])[2] = 7;
                ((int[])entity[9])[3] = 0;

                boxSet = true;
            break;

            // Type 17 takes all four edges from config[6] to config[9].
            case 17:
                ((int[])entity[9])[0] =  (((int[])entity[7])[6]);
                ((int[])entity[9])[1] =  (((int[])entity[7])[7]);
                ((int[])entity[9])[2] =  (((int[])entity[7])[8]);
                ((int[])entity[9])[3] =  (((int[])entity[7])[9]);

                boxSet = true;
            break;

            case 8:
            case 54:
                ((int[])entity[9])[0] =  0;
                ((int[])entity[9])[1] =  0;
                ((int[])entity[9])[2] =  1;
                ((int[])entity[9])[3] =  1;
                    
                boxSet = true;
            break;

            case 9:
                ((int[])entity[9])[0] = -8;
                ((int[])entity[9])[1] = -8;
                ((int[])entity[9])[2] = 8;
                ((int[])entity[9])[3] = 8;

                boxSet = true;
            break;

            // Type 12 takes its box from config. When it has a carrier in child slot 1, the box
            // moves by how far the carrier now is from its own spawn point: a carrier spawned at
            // 100 and now at 130 shifts the box 30 to the right.
            case 12:
                ((int[])entity[9])[0] =  (((int[])entity[7])[6]);
                ((int[])entity[9])[1] =  (((int[])entity[7])[7]);
                ((int[])entity[9])[2] =  (((int[])entity[7])[6] + ((int[])entity[7])[8]);
                ((int[])entity[9])[3] =  (((int[])entity[7])[7] + ((int[])entity[7])[9]);

                if (((Object[][])entity[8])[1] != null) {
                    final Object[] other;
                    final int offsetX = ((int[])(other = ((Object[][])entity[8])[1])[0])[7] - ((int[])other[7])[1];
                    final int offsetY = ((int[])other[0])[8] - ((int[])other[7])[2];
                    ((int[])entity[9])[0] += (offsetX);
                    ((int[])entity[9])[1] += (offsetY);
                    ((int[])entity[9])[2] += (offsetX);
                    ((int[])entity[9])[3] += (offsetY);
                }

                boxSet = true;
            break;

            case 56:
                if (((int[])entity[0])[19] != 1) {
                    ((int[])entity[9])[0] =  -12;
                    ((int[])entity[9])[1] =  -51;
                    ((int[])entity[9])[2] =  12;
                    ((int[])entity[9])[3] =  4;
                }
                else {
                    ((int[])entity[9])[0] =  0;
                    ((int[])entity[9])[1] =  0;
                    ((int[])entity[9])[2] =  0;
                    ((int[])entity[9])[3] =  0;
                }
                    
                boxSet = true;
            break;
            
            case 30:
                ((int[])entity[9])[0] =  -20;
                ((int[])entity[9])[1] =  -15;
                ((int[])entity[9])[2] =  20;
                ((int[])entity[9])[3] =  15;
                    
                boxSet = true;
            break;

            case 1:
                // A frame that has boxes leaves boxSet false, so the box comes from the sprite frame
                // further down.
                if (getSprite(entity).getBoxCount(getSprite(entity).getFrameId(((Counter)entity[10]).getAnimation(), ((Counter)entity[10]).getFrame())) != 0) {
                    break;
                }
                else {
                    ((int[])entity[9])[0] =  0;
                    ((int[])entity[9])[1] =  0;
                    ((int[])entity[9])[2] =  0;
                    ((int[])entity[9])[3] =  0;
                    boxSet = true;
                    break;
                }

            case 59:
                ((int[])entity[9])[0] = -11;
                ((int[])entity[9])[1] = -23;
                ((int[])entity[9])[2] =  11;
                ((int[])entity[9])[3] =  0;

                boxSet = true;
        }

        // Flag 1 mirrors the box horizontally (not for type 10) and boxSet 2 vertically; for example
        // -18..-6 becomes 6..18.
        if (boxSet) {
            if (((int[])entity[0])[5] == 10 || !testFlag(entity, 1)) {
            }
            else {
                final int temp = ((int[])entity[9])[0];
                ((int[])entity[9])[0] = -((int[])entity[9])[2];
                ((int[])entity[9])[2] = -temp;
            }
            
            if (testFlag(entity, 2)) {
                final int temp = ((int[])entity[9])[1];
                ((int[])entity[9])[1] = -((int[])entity[9])[3];
                ((int[])entity[9])[3] = -temp; 
            }
        }
        else {
            boolean hasCounter = true;

            if ((Counter)entity[10] == null) {
                hasCounter = false;
            }
            else {
                if ((int[])entity[9] == null) {
                    entity[9] = new int[4];
                }
    
                final Sprite sprite = getSprite(entity);
    
                final int anim = ((Counter)entity[10]).getAnimation();
                final int frame = ((Counter)entity[10]).getFrame();
                
                if (sprite.getBoxCount(sprite.getFrameId(anim, frame)) <= 0) {
                    computeRect(entity, sprite, (int[])entity[9], anim, frame, -1,
                        ((int[])entity[0])[16] & 7);
                }
                else {
                    computeRect(entity, sprite, (int[])entity[9], anim, frame, 0,
                        ((int[])entity[0])[16] & 7);
                }
            }
            if (!hasCounter) {
                return null;
            }
        }

        ((int[])entity[9])[0] += ((int[])entity[0])[7];
        ((int[])entity[9])[1] += ((int[])entity[0])[8];
        ((int[])entity[9])[2] += ((int[])entity[0])[7];
        ((int[])entity[9])[3] += ((int[])entity[0])[8];

        // Mirroring or frame offsets can leave the edges reversed, so they are put back in order,
        // with left at most right and top at most bottom.
        normalizeRect((int[])entity[9]);

        return (int[])entity[9];
	
    }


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
	 * Box number box of the current frame in world space, written into rect, which the caller
	 * supplies and gets back. updateFrameAt does the same for a given animation and frame.
	 */
	public static int[] updateFrame(Object[] entity, int[] rect, int box) {
		computeRect(entity, getSprite(entity), rect, ((Counter) entity[10]).getAnimation(),
				((Counter) entity[10]).getFrame(), box, ((int[]) entity[0])[16] & 0x7);
		rect[0] = rect[0] + ((int[]) entity[0])[7];
		rect[1] = rect[1] + ((int[]) entity[0])[8];
		rect[2] = rect[2] + ((int[]) entity[0])[7];
		rect[3] = rect[3] + ((int[]) entity[0])[8];

		return rect;
	}

	public static int[] updateFrameAt(Object[] entity, int[] rect, int anim,
			int frame, int box) {
		computeRect(entity, getSprite(entity), rect, anim, frame, box,
				((int[]) entity[0])[16] & 0x7);
		rect[0] = rect[0] + ((int[]) entity[0])[7];
		rect[1] = rect[1] + ((int[]) entity[0])[8];
		rect[2] = rect[2] + ((int[]) entity[0])[7];
		rect[3] = rect[3] + ((int[]) entity[0])[8];

		return rect;
	}

	public static boolean isAnimationDone(Object[] entity) {
		return ((Counter) entity[10]).isFinished();
	}

	public static boolean isAtLastFrame(Object[] entity) {
		if (((Counter) entity[10]).getFrame() == ((Counter) entity[10]).getFrameCount() - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Fills rect with {left, top, right, bottom} for box number box of the given anim and
	 * frame, relative to the entity origin. A box at or beyond the box count gives an
	 * all-zero rect, and -1 asks for the whole frame bounds instead.
	 */
	static void computeRect(Object[] entity, Sprite sprite, int[] rect, int anim,
			int frame, int box, int flags) {
		int frameId = sprite.getFrameId(anim, frame);
		int boxCount = sprite.getBoxCount(frameId);
		if (boxCount <= box) {
			for (int k = 0; k < 4; k++) {
				rect[k] = 0;
			}
			return;
		}
		if (box != -1) {
			// getBox fills in x, y, width and height. The lines below turn these into edges and
			// add the frame offset, which is mirrored along with the entity.
			sprite.getBox(anim, frame, box, rect, flags);
			int rx0 = rect[0];
			int ry0 = rect[1];
			int rw = rect[2];
			int rh = rect[3];
			int frameFlags = sprite.getFrameFlags(anim, frame);
			int dx = sprite.getOffsetX(anim, frame);
			int dy = sprite.getOffsetY(anim, frame);
			if (testFlag(entity, 1)) {
				dx = -dx;
			}
			if (testFlag(entity, 2)) {
				dy = -dy;
			}
			// bit 4: the frame is drawn rotated by a quarter turn
			if ((frameFlags & 4) != 0) {
				// The rotation maps a box of x 2 to 6 and y -10 to 0 onto x 0 to 10 and y 2 to 6.
				// The new left and right are the negated old bottom and top, and the new top and
				// bottom are the old left and right.
				rect[0] = rx0;
				rect[2] = rx0 + rw;
				rect[1] = ry0;
				rect[3] = ry0 + rh;
				int swap = rect[3];
				rect[3] = rect[2];
				rect[2] = -rect[1];
				rect[1] = rect[0];
				rect[0] = -swap;
				if (testFlag(entity, 1)) {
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
		sprite.getBounds(rect, anim, frame, 0, 0, flags);
	}

	/**
	 * Searches down from one unit below the box, a cell at a time along the box's centre column,
	 * until it meets a blocked cell or reaches Board.keyRightCode. It then puts the box bottom one
	 * unit above that cell's top. With the bottom at 100 and a blocked cell found at 116, the
	 * bottom ends at 104, since 116 / 15 * 15 is 105. Vertical speed is cleared as well.
	 */
	public static void snapToFloor(Object[] entity) {
		computeHitbox(entity);
		int cx = ((int[]) entity[9])[0] + ((int[]) entity[9])[2] >> 1;
		int cy = ((int[]) entity[9])[3] + 1;
		while (cy < Board.keyRightCode
				&& !Sprites.isBlocked(cellIndex(cx, cy))) {
			cy += 15;
		}
		int base = ((int[]) entity[0])[8] - ((int[]) entity[9])[3];
		int end = base + cy / 15 * 15 - 1;
		setPositionXY(entity, ((int[]) entity[0])[7], end);
		clearVelocityY(entity);
	}

	/**
	 * Mirror of snapToFloor for negative gravity: it searches up from one unit above the box and
	 * puts the box top just under the blocked cell. A blocked cell spanning 30 to 44 leaves the
	 * top at 46. Vertical speed is not cleared here.
	 */
	public static void snapToCeiling(Object[] entity) {
		computeHitbox(entity);
		int cx = ((int[]) entity[9])[0] + ((int[]) entity[9])[2] >> 1;
		int cy = ((int[]) entity[9])[1] - 1;
		while (cy > 0
				&& !Sprites.isBlocked(cellIndex(cx, cy))) {
			cy -= 15;
		}
		int base = ((int[]) entity[0])[8] - ((int[]) entity[9])[1];
		int end = base + cy / 15 * 15 + 15 + 1;
		setPositionXY(entity, ((int[]) entity[0])[7], end);
	}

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

	private static boolean touchesCellType(int type) {
		if (bufferSize != type && cellRightBottom != type && cellBelow != type
				&& cellAbove != type && cellLeft != type && cellRight != type
				&& cellIndex(
						((int[]) activeState[0])[7], ((int[]) activeState[0])[8]) != type) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the hitbox in entity[9] without refreshing it, so computeHitbox must have run this
	 * frame. The sign of gravity picks which side is probed, and slot 13 moving the other way
	 * returns false.
	 */
	static boolean canScrollFurther(Object[] entity) {
		if (gravity >= 0) {
			if (((int[]) entity[0])[13] < 0) {
				return false;
			}
			return isSolidAt(((int[]) entity[0])[7], ((int[]) entity[9])[3] + 1);
		}
		if (((int[]) entity[0])[13] > 0) {
			return false;
		}
		return isSolidAt(((int[]) entity[0])[7], ((int[]) entity[9])[1] - 1);
	}

	public static void update(Object[] entity, Object[] target) {
		cameraFollow(entity, target, 0);
	}

	// Moves the camera to follow target, with extra rules for auto-scroll mode and nearby blocking objects.
	private static void cameraFollow(Object[] entity, Object[] target,
			int action) {
		if (target == Board.currentSave) {
			int actionCopy = action;
			Object[] player = Board.currentSave;
			if (Board.cachedObject != null) {
				boolean notSolid = isFacingLeft(player);
				int x = ((int[]) player[0])[7]
						- (notSolid ? Board.getScreenWidth() * 3 / 4 : Board.getScreenWidth() / 4);
				int y = ((int[]) player[0])[8] - Board.getScreenHeight() * 3 / 4;
				int speed;
				if (Board.lastTargetX != ((int[]) player[0])[7]) {
					int step = 1;
					// Step 3 instead of 1 when |slot 12| exceeds 2048 or requestFastScroll ran since
					// the last call. The request flag is cleared below.
					if (Math.abs(((int[]) player[0])[12]) > 2048 || fastScrollRequested) {
						step = 3;
					}
					speed = rampScrollSpeed(step);
				} else {
					speed = 7;
				}
				switch (((int[]) player[0])[18]) {
				case 524288:
					if (actionCopy != 3) {
						// -86065491 is the "no timer pending" sentinel. Once the timer runs out,
						// the scroll axis in scrollVertical flips and the easing state is reset.
						if (axisFlipDelay != -86065491) {
							if (Board.getCurrentTime()
									- axisFlipStart >= axisFlipDelay) {
								scrollVertical = !scrollVertical;
								axisFlipDelay = -86065491;
								scrollPaused = false;
								centredPos = 0;
							} else {
								scrollPaused = true;
							}
						} else {
							axisFlipStart = Board.getCurrentTime();
						}
						int range = autoScrollSpeed;
						if (bonusActive) {
							range = autoScrollSpeed >> 1;
						}
						if (scrollVertical) {
							int step;
							if (scrollPaused) {
								step = 0;
							} else {
								step = range >> 8;
							}
							y = Board.cameraY + step;
						} else {
							x = Board.cameraX + (range >> 8);
						}
						if (autoCentre) {
							if (scrollVertical) {
								int left = Board.viewRect[0]
										+ (Board.viewRect[2] - Board.viewRect[0])
										/ 2;
								int right = Board.viewRect[0]
										+ (Board.viewRect[2] - Board.viewRect[0])
										/ 2;
								int tile = -86065491;
								// Scans pixel by pixel along the view's middle row until a tile of
								// value 4 is hit on each side. The view is then centred between
								// them: left=100, right=300, width 240 gives x=80.
								while (tile != 4 && left > 0) {
									int scanX = left;
									int scanY = Board.cameraY
											+ Board.getScreenHeight()
											/ 2;
									tile = cellIndex(
											scanX, scanY);
									left = scanX - 1;
								}
								tile = -86065491;
								while (tile != 4 && right < Board.keyLeftCode) {
									int scanY = Board.cameraY
											+ Board.getScreenHeight()
											/ 2;
									int scanX = right++;
									tile = cellIndex(
											scanX, scanY);
								}
								x = left
										+ (right - left)
										/ 2
										- Board.getScreenWidth()
										/ 2;
								if (centredPos == 0
										|| (!scrollPaused && axisFlipStart != Board
												.getCurrentTime())) {
									centredPos = x;
								}
								if (x != centredPos
										&& centreOffset != 0) {
									centreOffset = 0;
								}
								if (centreOffset == 0
										&& centredPos != 0) {
									// When the centred target moves, the jump is stored in
									// centreOffset and paid back 1 px per frame. Going from 80 to
									// 86 yields 80, 81, ... 86 instead of a jump.
									centreOffset = centredPos - x;
									centredPos = x;
								}
								if (centreOffset != 0) {
									x = x + centreOffset;
									if (centreOffset > 0
											&& --centreOffset <= 0) {
										centreOffset = 0;
									}
									if (centreOffset < 0
											&& ++centreOffset >= 0) {
										centreOffset = 0;
									}
								}
							} else {
								int top = ((int[]) player[0])[8];
								int bottom = ((int[]) player[0])[8];
								int tile = -86065491;
								while (tile != 4 && top > 0) {
									int scanY = top;
									int scanX = Board.cameraX
											+ Board.getScreenWidth()
											/ 2;
									tile = cellIndex(
											scanX, scanY);
									top = scanY - 1;
								}
								tile = -86065491;
								while (tile != 4 && bottom < Board.keyRightCode) {
									int scanX = Board.cameraX
											+ Board.getScreenWidth()
											/ 2;
									int scanY = bottom++;
									tile = cellIndex(
											scanX, scanY);
								}
								y = top + (bottom - top) / 2 - Board.getScreenHeight() / 2;
								if (centredPos == 0
										|| (!scrollPaused && axisFlipStart != Board
												.getCurrentTime())) {
									centredPos = y;
								}
								if (y != centredPos
										&& centreOffset != 0) {
									centreOffset = 0;
								}
								if (centreOffset == 0
										&& centredPos != 0) {
									centreOffset = centredPos - y;
									centredPos = y;
								}
								if (centreOffset != 0) {
									y = y + centreOffset;
									if (centreOffset > 0
											&& --centreOffset < 1) {
										centreOffset = 0;
									}
									if (centreOffset < 0
											&& ++centreOffset >= 0) {
										centreOffset = 0;
									}
								}
							}
						} else {
							if (scrollVertical) {
								x = centredPos;
							} else {
								y = centredPos;
							}
							centreOffset = 0;
						}
						int absRange = Board.abs(autoScrollSpeed);
						speed = absRange >> 8;
						if (bonusActive) {
							speed = speed >> 1;
						}
						actionCopy = 0;
						if (scrollPaused) {
							speed = 0;
						}
					}
					break;
				default:
					switch (((int[]) player[0])[19]) {
					case 20:
						x = ((int[]) player[0])[7] - (Board.getScreenWidth() >> 1);
						break;
					case 206:
						x = ((int[]) player[0])[7]
								- (((int[]) activeState[0])[12] < 0
										? Board.getScreenWidth() * 3 / 4
										: Board.getScreenWidth() / 4);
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
				Object[] nearestLeft = null;
				Object[] farthestLeft = null;
				Object[] nearestRight = null;
				Object[] farthestRight = null;
				int[] windowA = scratchRect;
				windowA[0] = Board.cameraX;
				windowA[1] = Board.cameraY;
				windowA[2] = Board.cameraX + ScreenLayout.screenWidth;
				windowA[3] = Board.cameraY + ScreenLayout.screenHeight;
				int[] windowB = proposedWindow;
				windowB[0] = x;
				windowB[1] = y;
				windowB[2] = x + ScreenLayout.screenWidth;
				windowB[3] = y + ScreenLayout.screenHeight;
				// objectSlots is null-terminated; the first null ends the scan.
				for (int k = 0; k < objectSlots.length; k++) {
					Object[] other = objectSlots[k];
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
							windowB[0] = ((int[]) player[0])[7]
									- Board.getScreenWidth() * 3 / 4;
						} else {
							windowB[0] = ((int[]) player[0])[7]
									- Board.getScreenWidth() / 4;
						}
						windowB[2] = windowB[0] + ScreenLayout.screenWidth;
						inA = rectsIntersect(windowA, (int[]) other[9]);
						inB = rectsIntersect(windowB, (int[]) other[9]);
						if ((inA || inB) && (Math
								.abs(((int[]) other[0])[8]
										- ((int[]) player[0])[8]) < 75
								|| ((int[]) other[0])[5] == 56)) {
							if (((int[]) other[0])[7] > ((int[]) player[0])[7]) {
								if (nearestRight == null
										|| ((int[]) nearestRight[9])[0] > ((int[]) other[9])[0]) {
									nearestRight = other;
								}
								if (farthestRight == null
										|| ((int[]) farthestRight[9])[2] < ((int[]) other[9])[2]) {
									farthestRight = other;
								}
							} else {
								if (nearestLeft == null
										|| ((int[]) nearestLeft[9])[2] < ((int[]) other[9])[2]) {
									nearestLeft = other;
								}
								if (farthestLeft == null
										|| ((int[]) farthestLeft[9])[0] > ((int[]) other[9])[0]) {
									farthestLeft = other;
								}
							}
						}
					}
				}
				Object[] chosen;
				chosen = (farthestRight == null) ? farthestLeft
						: (farthestLeft == null) ? farthestRight : null;
				if (nearestRight != null && nearestLeft != null) {
					int innerWidth = ((int[]) nearestRight[9])[0] + 10
							- (((int[]) nearestLeft[9])[2] - 10);
					if (innerWidth <= ScreenLayout.screenWidth) {
						chosen = null;
						if (rectsIntersect(windowA,
								(int[]) nearestRight[9])
								&& rectsIntersect(windowA,
										(int[]) nearestLeft[9])) {
							x = Board.cameraX;
						} else {
							if (rectsIntersect(windowB,
									(int[]) nearestRight[9])
									&& rectsIntersect(windowB,
											(int[]) nearestLeft[9])) {
								speed = rampScrollSpeed(1);
							} else {
								int outerWidth = ((int[]) nearestRight[9])[2] - ((int[]) nearestLeft[9])[0];
								if (ScreenLayout.screenWidth
										- outerWidth >= 40) {
									x = isFacingRight(
											player)
													? ((int[]) nearestLeft[9])[0] - 20
													: ((int[]) nearestRight[9])[2] + 20
															- ScreenLayout.screenWidth;
									speed = rampScrollSpeed(1);
								} else {
									int mid = ((int[]) nearestRight[9])[0]
											+ ((int[]) nearestLeft[9])[2] >> 1;
									x = mid - ScreenLayout.halfWidth;
									speed = rampScrollSpeed(1);
								}
							}
						}
					} else {
						chosen = distanceBetween(nearestRight,
								player) < distanceBetween(nearestLeft,
										player)
												? ((farthestRight == null)
														? nearestRight
														: farthestRight)
												: ((farthestLeft == null)
														? nearestLeft
														: farthestLeft);
					}
				}
				if (chosen != null) {
					int targetX = ((int[]) chosen[0])[7] > ((int[]) player[0])[7]
							? ((int[]) player[0])[7] - Board.getScreenWidth() / 4
							: ((int[]) player[0])[7]
									- Board.getScreenWidth()
											* 3 / 4;
					if (Board.abs(
							((int[]) chosen[0])[7] - ((int[]) player[0])[7]) < Board
									.getScreenWidth() >> 2) {
						targetX = ((int[]) chosen[0])[7] - ScreenLayout.halfWidth;
					}
					if (((int[]) chosen[0])[5] == 55) {
						targetX = ((int[]) chosen[0])[7] - ScreenLayout.halfWidth;
					}
					x = targetX;
					speed = rampScrollSpeed(1);
				}
				Board.lastTargetX = ((int[]) player[0])[7];
				if (((int[]) player[0])[18] == 524288 && scrollVertical) {
					Board.queueMove(x, y, speed, 3, 0);
				} else {
					Board.queueMove(x, y, speed, actionCopy, 0);
				}
			}
		} else if (Board.cachedObject != null) {
			if (target == Board.currentSave) {
				((int[]) entity[0])[7] = ((int[]) target[0])[7] - (testFlag(target, 1)
						? Board.getScreenWidth() * 3 / 4 : Board.getScreenWidth() / 4);
			} else {
				((int[]) entity[0])[7] = ((int[]) target[0])[7] - Board.getScreenWidth() * 3 / 4;
			}
			((int[]) entity[0])[8] = ((int[]) target[0])[8] - Board.getScreenHeight() * 3 / 4;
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
			if (((int[]) target[0])[12] == 0 && target == Board.currentSave) {
				speed = 0;
			}
			Board.lastTargetX = ((int[]) target[0])[7];
			Board.queueMove(((int[]) entity[0])[7], ((int[]) entity[0])[8], speed, action, 0);
		}
	}

	public static void requestFastScroll() {
		fastScrollRequested = true;
	}

	/** Drops the fire press latched in isChanged, so no queued shot follows. */
	static void stopCharge() {
		isChanged = false;
	}

	static int rampScrollSpeed(int step) {
		int result;
		if (Board.scrollSpeed < 20) {
			result = Board.scrollSpeed += step;
		} else {
			result = 20;
		}
		return result;
	}

	private static void setGravity(int value) {
		gravity = value;
	}

	static boolean skipStateUpdate() {
		if (((int[]) activeState[0])[18] == 458752) {
			return false;
		}
		isReady = true;
		return true;
	}

	static void setCameraFrozen() {
		cameraFrozen = true;
	}

	static void skipMovement() {
		isRunning = true;
	}

	static void setInputLocked() {
		inputLocked = true;
	}


  /**
   * Event dispatcher for one unit. -2 restores a saved unit and then falls into -1, which
   * registers the unit. 0 is the per-tick update. 1 is a query whose boolean result can veto an
   * action. 2 goes to Sprites.applyState, and every other event goes to BattleAi.handleEvent.
   */
  static boolean handleState(Object[] unit,int event,int param1,int param2)
  {
    switch(event)
    {
      case -2:  {   // restore the saved unit state
        ((int[])unit[0])[18]=0;
        ((int[])unit[0])[19]=0;

        if(Board.levelTypes[Board.levelIndex]==2)
          changeModeAndState(unit,0x80000,0);
        else
          changeModeAndState(unit,0x10000,0);
        computeHitbox(unit);
        clearFlag(unit,0x80000000);

        // stop all animation slots and clear their frame/index tables
        Board.phase=8;
        for(int k=0; k<((Object[][])unit[8]).length; k++)
          ((Object[][])unit[8])[k]=null;
        for(int k=0; k<((int[])unit[6]).length; k++)
          ((int[])unit[6])[k]=0;
        // read saved state into activeState (42 ints)
        for(int k=0; k<42;k++)
          ((int[])activeState[6])[k]=Board.readInt(Board.actorData,0+(k<<2));
        ((int[])activeState[0])[16]=Board.readInt(Board.actorData,168);
        ((int[])activeState[0])[17]=Board.readInt(Board.actorData,172);
        pendingFlags=Board.readInt(Board.actorData,176);
        previousFlags=Board.readInt(Board.actorData,180);
        Board.cameraX=Board.readInt(Board.actorData,184);
        Board.cameraY=Board.readShort(Board.actorData,188);

        if(Board.levelTypes[Board.levelIndex]==2)
          changeModeAndState(unit,0x80000,0);
        else
          changeModeAndState(unit,0x10000,0);

        computeHitbox(unit);
        ((int[])unit[6])[37]=0;
        // fallthrough
      }
      case -1:
        cameraFollow(Board.unitList,unit,3);

        setNextTileValue(unit,640);
        setTileValue(unit,640);

        // On the restore path this overwrites the pendingFlags value just read from the save data;
        // only previousFlags keeps its loaded value.
        pendingFlags=0;
        disableFlag(unit,2);
        break;
      case 0:  {
        isChanged|=keyFirePressed;

        cachedOrder=null;
        hitSprite=null;

        if(!isRunning && ((int[])unit[0])[18]!=0x50000 && ((int[])unit[0])[18]!=0x70000)
          Sprites.updateMovement(unit,true);

        if(touchesCellType(28))
        {
          stateSoundPending=true;
          changeModeAndState(activeState,0x70000,701);
        }
        else if(touchesCellType(2))
        {
          stateSoundPending=true;
          changeModeAndState(activeState,0x70000,703);
        }

        isRunning=false;
        if(!isReady)
        {
          // Tile value regenerates once the ticks since [6][34] exceed laneOffsets[difficultyIndex]. On
          // level type 2 the threshold is doubled: << binds tighter than >, so 30 becomes 60. The
          // sentinel value turns regeneration off.
          if(ScreenLayout.laneOffsets[difficultyIndex]!=-86065491 && (Board.levelTypes[Board.levelIndex]!=2 && Board.frameCount-((int[])unit[6])[34]>ScreenLayout.laneOffsets[difficultyIndex] || Board.levelTypes[Board.levelIndex]==2 && Board.frameCount-((int[])unit[6])[34]>ScreenLayout.laneOffsets[difficultyIndex]<<1) && getTileValue(unit)<640)
          {
            if(getTileValue(unit)+ScreenLayout.tileCount<640)
            {
              addTileValue(unit,ScreenLayout.tileCount);
            }
            else
            {
              setTileValue(unit,640);
            }
          }
          switch(((int[])unit[0])[18])
          {
            case 0x10000: {
              BattleAi.findNearestTarget(unit,true);
              switch(((int[])unit[0])[19])
              {
                case 0:
                case 4:
                case 17: {
                  isPlaceMode=false;
                  if(blinkTimer>0)
                    blinkTimer--;
                  Object[] other=getPrimarySlot(unit);
                  if(!isOnGround(unit) && other==null)
                  {
                    changeModeAndState(unit,0x20000,204);
                    break;
                  }
                  if(((int[])unit[0])[19]==0 && Board.levelIndex==17 && ((int[])unit[0])[4]==-86065491 && cachedOrder!=null && isBlocking(cachedOrder))
                  {
                    int dist;
                    if((dist=projectCoord(Sprites.getEdgeCoord(cachedOrder)-getCenterX2(unit),pickSpawnY(cachedOrder)-getHeadY(activeState),40,Board.degreesToAngle(15)))<40)
                    {
                      int nearby=(cachedOrder!=null && alignToCell(((int[])cachedOrder[9])[3]+1)==alignToCell(((int[])unit[9])[3]+1))?1:0;
                      if(nearby!=0)
                        dist+=20;
                    }
                    if(dist>=34 && dist<=39)
                      dist=findBestSlot(unit,dist);
                    resetState(unit,dist);
                  }
                  if((keyFirePressed||keyFireHeld)&&(((int[])unit[6])[35]==0||Board.frameCount-((int[])unit[6])[37]>getRangeForType(unit,0)))
                  {
                    if(isAdjacentTarget(unit))
                    {
                      changeState(unit,14);
                      Board.playEffect(23);
                    }
                    else
                    {
                      if(blinkTimer==0)
                      {
                        changeModeAndState(unit,0x10000,3);
                      }
                    }
                  }
                  else
                  {
                    // Target and duck flags win over keyRightHeld, keyLeftHeld and keyDownPressed, and forceMove
                    // suppresses all of them. startTime starts at -1, so the 300 ms check passes
                    // on first use.
                    if((keyUpPressed || keyUpLeftPressed || keyUpRightPressed)&&!forceMove&&System.currentTimeMillis()-startTime>300L)
                    {
                      changeModeAndState(unit,0x20000,200);
                    }
                    else if(keyRightHeld&&!forceMove)
                    {
                      changeModeAndState(unit,0x10000,1);
                    }
                    else if(keyLeftHeld&&!forceMove)
                    {
                      changeModeAndState(unit,0x10000,1);
                    }
                    else if(!keyActionHeld && keyDownPressed && !forceMove)
                    {
                      changeState(unit,9);
                    }
                  }
                  break;
                }
                case 1:
                  if(!keyUpPressed && !keyUpLeftPressed && !keyUpRightPressed)
                  {
                    if(keyFirePressed||keyFireHeld)
                    {
                      if(isAdjacentTarget(unit))
                      {
                        changeState(unit,14);
                        Board.playEffect(23);
                      }
                      else if((!keyRightHeld||!isFacingRight(unit))&&(!keyLeftHeld||!isFacingLeft(unit)))
                      {
                        if(((int[])unit[6])[35]!=0&&Board.frameCount-((int[])unit[6])[37]<=getRangeForType(unit,0))
                        {
                          changeModeAndState(unit,0x10000,0);
                        }
                        else
                        {
                          changeModeAndState(unit,0x10000,3);
                        }
                      }
                    }
                    else if(keyDownPressed)
                    {
                      if(!forceMove)
                        changeState(unit,9);
                    }
                    else if((!keyRightHeld||!isFacingRight(unit))&&(!keyLeftHeld||!isFacingLeft(unit)))
                    {
                      changeModeAndState(unit,0x10000,17);
                    }
                    if(!isOnGround(unit)&&getPrimarySlot(unit)==null)
                    {
                      if(Sprites.isBlocked(cursorX))
                      {
                        if(gravity>=0)
                        {
                          // The sign of gravity picks the side things fall to: 0 or above uses the
                          // bottom bound [9][3], below 0 uses the top bound [9][1].
                          setY(unit,alignToCell(((int[])unit[9])[3]+15-1));
                        }
                        else
                        {
                          setY(unit,alignToCell(((int[])unit[9])[1]-15+1)+15);
                        }
                      }
                      if(!isOnGround(unit))
                      {
                        changeModeAndState(unit,0x20000,204);
                      }
                    }
                    else
                    {
                      Sprites.tryGrabLedge(unit);
                    }
                  }
                  else
                  {
                    changeModeAndState(unit,0x20000,200);
                  }
                  break;
                case 3:
                  if(!isOnGround(unit)&&getPrimarySlot(unit)==null)
                  {
                    changeModeAndState(unit,0x20000,204);
                    break;
                  }
                  // && binds tighter than ||, so the first term is ([10]!=0 and |[12]| within
                  // tickBudget). Either facing test or a same-sign velocity also stops the unit.
                  if(((int[])unit[0])[10]!=0&&Math.abs(((int[])unit[0])[12])<=ScreenLayout.tickBudget||(isFacingLeft(unit)?blockedLeft:blockedRight)||Sprites.sameSign(((int[])unit[0])[12],((int[])unit[0])[10]))
                  {
                    setVelocity(unit,0,((int[])unit[0])[11]);
                    clearVelocity(unit);
                  }

                  if(keyDownPressed)
                  {
                    if(!forceMove)
                      changeState(unit,9);
                  }
                  else if(!keyUpPressed && !keyUpLeftPressed && !keyUpRightPressed)
                  {
                    if(keyRightHeld||keyRightPressed)
                    {
                      faceRight(unit);
                      changeModeAndState(unit,0x10000,1);
                    }
                    else if(keyLeftHeld||keyLeftPressed)
                    {
                      faceLeft(unit);
                      changeModeAndState(unit,0x10000,1);
                    }
                    else
                    {
                      if(((int[])unit[6])[35]!=0 || blinkTimer!=0)
                      {
                        changeState(unit,0);
                      }
                      else
                      {
                        int hold=(isChanged||keyFireHeld)?1:0;

                        int angle=-86065491;
                        int range=27;

                        if(activeSprite!=cachedOrder && cachedOrder!=null && isBlocking(cachedOrder))
                        {
                          int dist;
                          if((dist=projectCoord(Sprites.getEdgeCoord(cachedOrder)-getCenterX2(unit),pickSpawnY(cachedOrder)-getHeadY(activeState),range,Board.degreesToAngle(15)))<range)
                          {
                            int nearby=(cachedOrder!=null && alignToCell(((int[])cachedOrder[9])[3]+1)==alignToCell(((int[])unit[9])[3]+1))?1:0;
                            if(nearby!=0)
                              dist+=range;
                          }
                          setStateWithParam(unit,dist,angle);
                        }
                        fireAtTarget(unit,0,27,getCurrentAnimation(unit),((Counter)unit[10]).getFrame(),12);

                        if(hold!=0)
                        {
                          if(((int[])unit[0])[21]>=4)
                          {
                            isChanged=false;
                            ((int[])unit[0])[21]=0;
                          }
                        }
                        else
                          changeState(unit,0);
                      }
                    }
                  }
                  else
                  {
                    changeModeAndState(unit,0x20000,200);
                  }
                  break;
                case 5:
                  requestFastScroll();
                  break;
                case 7:
                  if(((int[])unit[0])[22]>250)
                  {
                    changeModeAndState(unit,0x10000,0);
                  }
                  break;
                case 9:
                case 10:
                case 11:
                {
                  if(((int[])unit[0])[19]==10)
                  {
                    // Sub 10 looks 45 units, three cells, ahead in the falling direction.
                    int aheadY=gravity>=0?((int[])unit[9])[3]+1-45:
                    ((int[])unit[9])[1]-1+45;
                    int cell=cellIndex(((int[])unit[0])[7],aheadY);
                    if(((int[])unit[0])[21]>3 && !Sprites.isBlocked(cell))
                      changeState(unit,11);
                  }
                  if((isFacingRight(unit)?blockedRight:blockedLeft) || isSuspended)
                  {
                    changeState(unit,11);
                    isSuspended=false;
                  }

                  int found=isFacingLeft(unit)&&isTypeB(cellBelow) || isFacingRight(unit)&&isTypeA(cellBelow) ? 1 : 0;
                  int hitX=((int[])unit[0])[7];
                  int probeY=gravity>=0?((int[])unit[0])[8]-7:((int[])unit[0])[8]+7;

                  // scan along the row for a matching cell
                  if(isFacingLeft(unit))
                  {
                    // [9] is read as left, top, right, bottom bounds in this method. This loop
                    // walks x in 15-unit steps from [0][7] down to the left bound, testing cells
                    // in row probeY.
                    for(int step=((int[])unit[0])[7]; step>((int[])unit[9])[0]-1; step-=15)
                      if(isTypeB(cellIndex(step,probeY)))
                      {
                        found=1;
                        hitX=step;
                        break;
                      }
                  }
                  else if(isFacingRight(unit))
                  {
                    for(int step=((int[])unit[0])[7];step<((int[])unit[9])[2]+1;step+=15)
                      if(isTypeA(cellIndex(step,probeY)))
                      {
                        found=1;
                        hitX=step;
                        break;
                      }
                  }
                  if(found!=0)
                  {
                    clearVelocity(unit);
                    shiftX(unit,isFacingRight(unit)?alignToCell(hitX):alignToCell(hitX)+15,isFacingRight(unit)?((int[])unit[9])[2]:((int[])unit[9])[0]);
                  }
                  else if(getPrimarySlot(unit)==null)
                  {
                    if(!isOnGround(unit))
                    {
                      if(!isSolidAt(((int[])unit[0])[7],gravity>=0?((int[])unit[9])[3]+15:
                      ((int[])unit[9])[1]-15))
                        changeModeAndState(unit,0x20000,204);
                      else
                        setOffsetY(unit,gravity>=0?2048:-2048);
                    }
                    else if(((int[])unit[0])[13]>0&&!isSpecialType(cellBelow))
                    {
                      setY(unit,alignToCell(gravity>=0?((int[])unit[9])[3]+1:((int[])unit[9])[1]-1));
                      clearVelocityY(unit);
                    }
                  }
                  break;
                }
                default:
                  break;
              }
              break;
            }
            case 0x20000: {
              switch(((int[])unit[0])[19])
              {
                case 200:
                case 201:
                  // This reads as (same sign as gravity and sub 201) or isInitDone. isInitDone
                  // is consumed once and sends the unit back to 0x10000 sub 0.
                  if(Sprites.sameSign(((int[])unit[0])[13],gravity) && ((int[])unit[0])[19]==201 || isInitDone)
                  {
                    if(isInitDone)
                    {
                      resetState(unit,0);
                      changeModeAndState(unit,0x10000,0);
                      isInitDone=false;
                      break;
                    }
                    changeState(unit,202);
                  }
                  break;
                case 202:
                case 203:
                case 204:
                case 205:
                {
                  if(!isOnGround(unit) && getPrimarySlot(unit)==null)
                  {
                    break;
                  }
                  int edge=gravity>=0?((int[])unit[9])[3]:((int[])unit[9])[1];
                  // Threshold example: [0][3] of 5000 with keyLeftHeld gives sub 1, without it sub 4,
                  // and 7000 always gives sub 4.
                  if(((int[])unit[0])[3]<4032)
                  {
                    if(!keyLeftHeld && !keyRightHeld)
                      changeModeAndState(unit,0x10000,4);
                    else
                      changeModeAndState(unit,0x10000,1);
                  }
                  else if(((int[])unit[0])[3]<6144 && (keyLeftHeld||keyRightHeld))
                  {
                    changeModeAndState(unit,0x10000,1);
                  }
                  else
                  {
                    changeModeAndState(unit,0x10000,4);
                  }
                  shiftY(unit,edge,gravity>=0?((int[])unit[9])[3]:((int[])unit[9])[1]);
                  break;
                }
                default:
                  break;
              }
              if(((int[])unit[0])[18]==0x20000)
              {
                if(!cameraFrozen)
                {
                  if(keyUpRightHeld||keyRightHeld)
                  {
                    if(isFacingLeft(unit))
                    {
                      setOffsetX(unit,0);
                    }
                    faceRight(unit);
                  }
                  else
                  {
                    if(keyUpLeftHeld||keyLeftHeld)
                    {
                      if(isFacingRight(unit))
                      {
                        setOffsetX(unit,0);
                      }
                      faceLeft(unit);
                    }
                  }

                  // Fires when the counter is 0, then wraps at getRangeForType(unit,3). A range of
                  // 5 fires on counts 0, 5, 10 and so on.
                  if(keyFireHeld)
                  {
                    if(getTileValue12(unit)==0)
                    {
                      shootAt(unit,0,getCurrentAnimation(unit));
                    }
                    setTileValue12(unit,getTileValue12(unit)+1);
                    if(getTileValue12(unit)>=getRangeForType(unit,3))
                    {
                      setTileValue12(unit,0);
                    }
                  }
                  else
                  {
                    setTileValue12(unit,0);
                  }
                }
                if(((int[])unit[0])[13]>6144)
                {
                  setOffsetY(unit,6144);
                }
                Sprites.tryGrabLedge(unit);
              }
              break;
            }
            case 0x30000:
              switch(((int[])unit[0])[19])
              {
                case 302:
                  requestFastScroll();
                  BattleAi.findNearestTarget(unit,false);
                  if(cachedOrder!=null&&isBlocking(cachedOrder))
                  {
                    resetState(unit,projectCoord(Sprites.getEdgeCoord(cachedOrder)-getCenterX2(unit),
                    pickSpawnY(cachedOrder)-getHeadY(activeState),
                    89,Board.degreesToAngle(15)));
                  }
                  if(keyFirePressed||keyFireHeld)
                  {
                    changeState(unit,305);
                  }
                  break;
                case 305:
                {
                  requestFastScroll();
                  if(((int[])unit[6])[35]!=0 && Board.frameCount-((int[])unit[6])[37]<=getRangeForType(unit,0))
                  {
                    break;
                  }
                  shootAt(unit,1,76);
                  break;
                }
                default:
                  break;
              }
              break;
            case 0x70000:
              if(stateSoundPending && ((int[])unit[0])[21]==0)
              {
                Board.playEffect(13);
                stateSoundPending=false;
              }
              if(((int[])unit[0])[21]>1)
              {
                Board.setScreenMode(24);
                break;
              }

              switch(((int[])unit[0])[19])
              {
                case 703:
                  if(!hitTestEntity(unit))
                  {
                    Board.setScreenMode(24);
                  }
                  break;
                case 706:
                  if(((int[])unit[0])[21]>=1)
                    Board.setScreenMode(24);
                  break;
                default:
                  break;
              }
              break;
            case 0x80000:
            {
              BattleAi.findNearestTarget(unit,true);
              if(((int[])activeState[0])[18]==0x80000 && (((int[])activeState[0])[18]!=0x80000 || clientRevision>0))
                requestFastScroll();
              // scrollVertical switches this state between the vertical and horizontal axis throughout.
              if(!scrollPaused)
              {
                if(scrollVertical)
                  setPosition(unit,0,autoScrollSpeed);
                else
                  setPosition(unit,autoScrollSpeed,0);
              }
              else
                setPosition(unit,0,0);
              int cameraPos;
              // When the camera has drifted loopDistance or more from loopAnchor, the player,
              // listed slot objects and camera are shifted back by cameraPos-loopAnchor. For example,
              // cameraPos 1300 and loopAnchor 1000 shift everything by 300. scrollVertical chooses the y
              // axis, otherwise x.
              if(loopScroll && Board.abs((cameraPos=scrollVertical?Board.cameraY:Board.cameraX)-loopAnchor)>=loopDistance)
              {
                BattleAi.findNearestTarget(unit,true);
                if(scrollVertical)
                {
                  setY(activeState,((int[])activeState[0])[8]-(cameraPos-loopAnchor));
                  Board.queueMove(Board.cameraX,loopAnchor,20,3,0);
                }
                else
                {
                  setX(activeState,((int[])activeState[0])[7]-(cameraPos-loopAnchor));
                  Board.queueMove(loopAnchor,Board.cameraY,20,3,0);
                }
                Board.updateCamera();

                // update entries in object slot list
                for(int i=0;i<objectSlots.length;i++)
                {
                  Object[] target;
                  if((target=objectSlots[i])==null)
                    break;
                  for(int j=0;j<Config.idTable[15].length;j++)
                  {
                    if(Config.idTable[15][j]==((int[])target[0])[5])
                    {
                      if(scrollVertical)
                        setY(target,((int[])target[0])[8]-(cameraPos-loopAnchor));
                      else
                        setX(target,((int[])target[0])[7]-(cameraPos-loopAnchor));
                      break;
                    }
                  }
                }
                // Pre-decrement: the shift happens loopsLeft times, then loopScroll turns
                // off.
                if(--loopsLeft<=0)
                  loopScroll=false;
              }
              if(Board.abs(((int[])unit[0])[12])<=Sprites.toFixed(1))
                setOffsetX(unit,0);
              if(Board.abs(((int[])unit[0])[13])<=Sprites.toFixed(1))
                setOffsetY(unit,0);
              switch(((int[])unit[0])[19])
              {
                case 0:
                case 17:
                {
                  if(!scrollVertical)
                    faceRight(unit);
                  int loopLength=((Counter)unit[10]).getFrameCount();
                  // getFrameCount() must not return 0, because the % would throw ArithmeticException.
                  if(((int[])unit[0])[21]%loopLength==0)
                  {
                    setStateWithFlag(unit,101);
                  }
                  if(cachedOrder!=null)
                    steerToward(unit,121,0);

                  if(keyFirePressed||keyFireHeld)
                  {
                    setVelocity(unit,0,0);
                    changeModeAndState(unit,0x80000,3);
                  }
                  else if(keyUpHeld||keyUpLeftHeld||keyUpRightHeld)
                  {
                    if(((int[])unit[0])[13]<=0)
                      changeModeAndState(unit,0x80000,1);
                  }
                  else if(keyDownHeld||keyDownLeftHeld||keyDownRightHeld)
                  {
                    if(((int[])unit[0])[13]>=0)
                      changeModeAndState(unit,0x80000,1);
                  }
                  else if(keyRightHeld)
                  {
                    if(((int[])unit[0])[12]>=0)
                      changeModeAndState(unit,0x80000,1);
                  }
                  else if(keyLeftHeld)
                  {
                    if(((int[])unit[0])[12]<=0)
                      changeModeAndState(unit,0x80000,1);
                  }
                  else
                  {
                    if(!keyActionHeld)
                    {
                      setOffsetX(unit,0);
                      setOffsetY(unit,0);
                    }
                  }
                  break;
                }
                case 1: {
                  int pose;
                  if(!scrollVertical)
                    faceRight(unit);
                  setStateWithFlag(unit,101);
                  pose=getCurrentAnimation(unit);

                  // decelerate on both axes
                  setVelocity(unit,((int[])unit[0])[12]==0?0:(((int[])unit[0])[12]>0?-768:768),((int[])unit[0])[13]==0?0:(((int[])unit[0])[13]>0?-768:768));

                  if(keyFirePressed)
                  {
                    changeModeAndState(unit,0x80000,3);
                  }
                  else if(keyUpHeld||keyUpLeftHeld||keyUpRightHeld)
                  {
                    if(((int[])unit[0])[13]>0)
                    {
                      break;
                    }
                    pose=101;
                    setVelocity(unit,0,-768);
                    if(keyUpLeftHeld)
                    {
                      if(((int[])unit[0])[12]>0)
                      {
                        break;
                      }
                      if(scrollVertical)
                        faceLeft(unit);
                      setVelocity(unit,-768,-768);
                      // cursorY starts at 3, the value the keyRightHeld and keyLeftHeld branches set.
                      // Worked example: [21]=7, cursorY=3, [10]=256 gives (7%3)*256 = 256, unless
                      // [12] is already at -1792 or below.
                      setOffsetX(unit,((int[])unit[0])[12]<=-1792?-1792:((int[])unit[0])[21]%cursorY*((int[])unit[0])[10]);
                    }
                    else if(keyUpRightHeld)
                    {
                      if(((int[])unit[0])[12]<0)
                      {
                        break;
                      }
                      if(scrollVertical)
                        faceRight(unit);
                      setVelocity(unit,768,-768);
                      setOffsetX(unit,((int[])unit[0])[12]>=1792?1792:((int[])unit[0])[21]%cursorY*((int[])unit[0])[10]);
                    }
                    climbCount=3;
                    setOffsetY(unit,((int[])unit[0])[13]<=-1792?-1792:((int[])unit[0])[21]%climbCount*((int[])unit[0])[11]);
                  }
                  else if(keyDownHeld||keyDownLeftHeld||keyDownRightHeld)
                  {
                    if(((int[])unit[0])[13]<0)
                    {
                      break;
                    }
                    pose=101;
                    setVelocity(unit,0,768);
                    if(keyDownLeftHeld)
                    {
                      if(((int[])unit[0])[12]>0)
                      {
                        break;
                      }
                      if(scrollVertical)
                        faceLeft(unit);
                      setVelocity(unit,-768,768);
                      setOffsetX(unit,((int[])unit[0])[12]<=-1792?-1792:((int[])unit[0])[21]%3*((int[])unit[0])[10]);
                    }
                    else if(keyDownRightHeld)
                    {
                      if(((int[])unit[0])[12]<0)
                      {
                        break;
                      }
                      if(scrollVertical)
                        faceRight(unit);
                      setVelocity(unit,768,768);
                      setOffsetX(unit,((int[])unit[0])[12]>=1792?1792:((int[])unit[0])[21]%3*((int[])unit[0])[10]);
                    }
                    climbCount=3;
                    setOffsetY(unit,((int[])unit[0])[13]>=1792?1792:((int[])unit[0])[21]%climbCount*((int[])unit[0])[11]);
                  }
                  else if(keyRightHeld)
                  {
                    if(((int[])unit[0])[12]<0)
                    {
                      break;
                    }
                    pose=101;
                    if(scrollVertical)
                      faceRight(unit);
                    setVelocity(unit,768,0);
                    cursorY=3;
                    setOffsetX(unit,((int[])unit[0])[12]>=1792?1792:((int[])unit[0])[21]%cursorY*((int[])unit[0])[10]);
                  }
                  else if(keyLeftHeld)
                  {
                    if(((int[])unit[0])[12]>0)
                    {
                      break;
                    }
                    pose=101;
                    if(scrollVertical)
                      faceLeft(unit);
                    setVelocity(unit,-768,0);
                    cursorY=3;
                    setOffsetX(unit,((int[])unit[0])[12]<=-1792?-1792:((int[])unit[0])[21]%3*((int[])unit[0])[10]);
                  }
                  else if(((int[])unit[0])[12]==0 && ((int[])unit[0])[13]==0)
                  {
                    setVelocity(unit,0,0);
                    changeModeAndState(unit,0x80000,17);
                    break;
                  }
                  if(cachedOrder!=null)
                    steerToward(unit,121,1);
                  else
                    setStateWithParam(unit,pose,1);

                  if(((int[])unit[0])[12]<=-1792)
                  {
                    setOffsetX(unit,-1792);
                  }
                  if(((int[])unit[0])[12]>=1792)
                  {
                    setOffsetX(unit,1792);
                  }
                  if(((int[])unit[0])[13]<=-1792)
                  {
                    setOffsetY(unit,-1792);
                  }
                  if(((int[])unit[0])[13]>=1792)
                  {
                    setOffsetY(unit,1792);
                  }
                  break;
                }
                case 3: {
                  setVelocity(unit,((int[])unit[0])[12]==0?0:(((int[])unit[0])[12]>0?-768:768),((int[])unit[0])[13]==0?0:(((int[])unit[0])[13]>0?-768:768));
                  if(keyUpHeld||keyUpLeftHeld||keyUpRightHeld)
                  {
                    if(((int[])unit[0])[13]>0)
                    {
                      break;
                    }
                    setVelocity(unit,0,-768);
                    if(keyUpLeftHeld)
                    {
                      if(((int[])unit[0])[12]>0)
                      {
                        break;
                      }
                      if(scrollVertical)
                        faceLeft(unit);
                      setVelocity(unit,-768,-768);
                      setOffsetX(unit,((int[])unit[0])[12]<=-1792?-1792:((int[])unit[0])[21]%cursorY*((int[])unit[0])[10]);
                    }
                    else if(keyUpRightHeld)
                    {
                      if(((int[])unit[0])[12]<0)
                      {
                        break;
                      }
                      if(scrollVertical)
                        faceRight(unit);
                      setVelocity(unit,768,-768);
                      setOffsetX(unit,((int[])unit[0])[12]>=1792?1792:((int[])unit[0])[21]%cursorY*((int[])unit[0])[10]);
                    }
                    climbCount=3;
                    setOffsetY(unit,((int[])unit[0])[13]<=-1792?-1792:((int[])unit[0])[21]%climbCount*((int[])unit[0])[11]);
                  }
                  else if(keyDownHeld||keyDownLeftHeld||keyDownRightHeld)
                  {
                    if(((int[])unit[0])[13]<0)
                    {
                      break;
                    }
                    setVelocity(unit,0,768);
                    if(keyDownLeftHeld)
                    {
                      if(((int[])unit[0])[12]>0)
                      {
                        break;
                      }
                      if(scrollVertical)
                        faceLeft(unit);
                      setVelocity(unit,-768,768);
                      setOffsetX(unit,((int[])unit[0])[12]<=-1792?-1792:((int[])unit[0])[21]%3*((int[])unit[0])[10]);
                    }
                    else if(keyDownRightHeld)
                    {
                      if(((int[])unit[0])[12]<0)
                      {
                        break;
                      }
                      if(scrollVertical)
                        faceRight(unit);
                      setVelocity(unit,768,768);
                      setOffsetX(unit,((int[])unit[0])[12]>=1792?1792:((int[])unit[0])[21]%3*((int[])unit[0])[10]);
                    }
                    climbCount=3;
                    setOffsetY(unit,((int[])unit[0])[13]>=1792?1792:((int[])unit[0])[21]%climbCount*((int[])unit[0])[11]);
                  }
                  else if(keyRightHeld)
                  {
                    if(((int[])unit[0])[12]<0)
                    {
                      break;
                    }
                    if(scrollVertical)
                      faceRight(unit);
                    setVelocity(unit,768,0);
                    cursorY=3;
                    setOffsetX(unit,((int[])unit[0])[12]>=1792?1792:((int[])unit[0])[21]%cursorY*((int[])unit[0])[10]);
                  }
                  else if(keyLeftHeld)
                  {
                    if(((int[])unit[0])[12]>0)
                    {
                      break;
                    }
                    if(scrollVertical)
                      faceLeft(unit);
                    setVelocity(unit,-768,0);
                    cursorY=3;
                    setOffsetX(unit,((int[])unit[0])[12]<=-1792?-1792:((int[])unit[0])[21]%3*((int[])unit[0])[10]);
                  }
                  else if(((int[])unit[0])[12]==0 && ((int[])unit[0])[13]==0)
                  {
                    setVelocity(unit,0,0);
                  }

                  if(keyFireHeld && ((int[])unit[0])[21]>=((Counter)unit[10]).getFrameCount())
                  {
                    isChanged=false;
                    ((int[])unit[0])[21]=0;
                    steerToward(unit,108,0);
                    attackNearest(unit,0,108);
                  }

                  if(((int[])unit[0])[12]<=-1792)
                  {
                    setOffsetX(unit,-1792);
                  }
                  if(((int[])unit[0])[12]>=1792)
                  {
                    setOffsetX(unit,1792);
                  }
                  if(((int[])unit[0])[13]<=-1792)
                  {
                    setOffsetY(unit,-1792);
                  }
                  if(((int[])unit[0])[13]>=1792)
                  {
                    setOffsetY(unit,1792);
                  }
                  break;
                }
                case 8:
                  if(isAnimationDone(unit) && keyActionHeld)
                    setStateWithParam(unit,getCurrentAnimation(unit),0);
                  break;
                default:
                  break;
              }

              // keep the unit inside the visible area
              int topDist;
              if((topDist=((int[])unit[9])[1]-Board.cameraY)<=(readPosition(unit)[1]>>8)+7 && ((int[])unit[0])[13]<0)
              {
                setY(unit,Board.cameraY+(((int[])unit[9])[3]-((int[])unit[9])[1]));
                setOffsetY(unit,0);
              }
              int bottomDist;
              if((bottomDist=((int[])unit[9])[3]-Board.cameraY)>=Board.viewRect[3]-Sprites.fromFixed(((int[])unit[0])[13])-Board.cameraY && ((int[])unit[0])[13]>0)
              {
                setY(unit,Board.viewRect[3]-Sprites.fromFixed(((int[])unit[0])[13]));
                setOffsetY(unit,0);
              }
              int leftDist;
              if((leftDist=((int[])unit[9])[0]-Board.cameraX)<=readPosition(unit)[0]>>8 && ((int[])unit[0])[12]<0)
              {
                setX(unit,((int[])unit[0])[7]+(readPosition(unit)[0]>>8));
                setOffsetX(unit,0);
                setVelocity(unit,0,((int[])unit[0])[11]);
              }
              int rightDist;
              if((rightDist=((int[])unit[9])[2]-Sprites.fromFixed(((int[])unit[0])[12])-Board.cameraX)>=ScreenLayout.screenWidth-(readPosition(unit)[0]>>8) && ((int[])unit[0])[12]>0)
              {
                setX(unit,((int[])unit[0])[7]-(readPosition(unit)[0]>>8));
                setOffsetX(unit,0);
                setVelocity(unit,0,((int[])unit[0])[11]);
              }
              if(clientRevision>0)
              {
                requestFastScroll();
              }
              // Cell lookups divide coordinates by the 15-unit cell size. Integer division
              // truncates toward zero, so -1/15 is 0, and a probe just left of 0 lands in column
              // 0. x comes from activeState while y comes from unit.
              cellAbove=Sprites.getCellState(getCenterX(activeState)/15,((int[])unit[9])[1]/15);
              cellBelow=Sprites.getCellState(getCenterX(activeState)/15,((int[])unit[9])[3]/15);
              if((cellAbove==1&&((int[])unit[0])[13]<=0)||(cellBelow==1&&((int[])unit[0])[13]>=0))
              {
                setOffsetY(unit,0);
                setVelocity(unit,((int[])unit[0])[10],0);
              }
              cellLeft=Sprites.getCellState((((int[])unit[9])[0]-1)/15,getCenterY(activeState)/15);
              cellRight=Sprites.getCellState((((int[])unit[9])[2]+1)/15,getCenterY(activeState)/15);
              if((cellLeft==1&&((int[])unit[0])[12]<0)||(cellRight==1&&((int[])unit[0])[12]>0))
              {
                if(cellLeft==1&&((int[])unit[0])[12]<0)
                {
                  setX(unit,((int[])unit[0])[7]+(readPosition(unit)[0]>>8)-Sprites.fromFixed(((int[])unit[0])[12]));
                }
                if(cellRight==1&&((int[])unit[0])[12]>0)
                {
                  setX(unit,((int[])unit[0])[7]-(readPosition(unit)[0]>>8)-Sprites.fromFixed(((int[])unit[0])[12]));
                }
                setOffsetX(unit,0);
                setVelocity(unit,0,((int[])unit[0])[11]);
              }
              int topRightCell=Sprites.getCellState((((int[])unit[9])[2]+15)/15,(((int[])activeState[9])[1]+15)/15);
              cellRightBottom=Sprites.getCellState((((int[])unit[9])[2]+15)/15,(((int[])activeState[9])[3]-15)/15);
              if((topRightCell==1||cellRightBottom==1)&&isFacingRight(unit))
              {
                if(topRightCell==1&&cellRightBottom!=1)
                  setY(unit,((int[])unit[0])[8]+30);
                if(topRightCell!=1&&cellRightBottom==1)
                  setY(unit,((int[])unit[0])[8]-30);
              }

              if(((int[])unit[9])[0]-Board.cameraX<=0 && (cellRight==20 || cellRightBottom==20 || topRightCell==20))
                dispatchCommand(activeState,1003,((int[])unit[6])[5],0,0,unit);
              if(scrollVertical && ((int[])unit[9])[1]-Board.cameraY<=0 && cellAbove==20)
                dispatchCommand(activeState,1003,((int[])unit[6])[5],0,0,unit);
              break;
            }
            default:
              break;
          }
        }
        // cursorX feeds Sprites.isBlocked at the sub 1 check on the next tick. cellBelow is only
        // recomputed in the 0x80000 branch, so other kinds carry over an older value.
        cursorX=cellBelow;
        commitPendingMove(unit);
        isPaused=false;
        isQuitting=false;
        exitRequested=false;
        isReady=false;
        inputLocked=false;
        cameraFrozen=false;
        if(clientRevision>0)
          clientRevision--;
        // react to flags that were set last update and are clear now
        if((previousFlags&~pendingFlags)!=0)
        {
          int mask=previousFlags&~pendingFlags;
          Object[] active=activeState;
          if((mask&4)!=0)
            bonusActive=false;
          if((mask&0x80)!=0)
            bonusActive=false;
          if((mask&8)!=0 && ((int[])active[0])[18]!=0x50000)
            mainCounter=0;
          if((mask&2)!=0)
          {
            setGravity(768);
            if(gravity<0)
            {
              Board.setInverted();
            }
            else
            {
              Board.setUpright();
            }
            if(gravity==768 && testFlag(active,2))
            {
              setY(active,((int[])active[9])[3]);
              disableFlag(active,2);
              computeHitbox(active);
            }
            if(((int[])active[0])[18]==0x20000)
            {
              setVelocity(active,0,gravity);
            }
            else if(((int[])active[0])[19]==3)
            {
              changeState(active,0);
            }
          }
        }
        previousFlags=pendingFlags;
        pendingFlags=0;
        if(((int[])unit[0])[18]!=0x70000)
          update(Board.unitList,unit);
        break;
      }
      case 1: { // query
        int code=param2,arg=param1;
        int kind=((int[])unit[0])[18];
        int sub=((int[])unit[0])[19];

        switch(code)
        {
          case 6:
          case 205:
            if(clientRevision<=0 && ((int[])unit[0])[19]!=18 && ((int[])unit[0])[19]!=19 && (Board.frameCount-((int[])unit[6])[32]>=(ScreenLayout.unitSize<<1)||((int[])unit[6])[32]==0) && ((int[])unit[0])[18]!=0x50000)
              clearFlag(unit,0x80000000);
            else
              return false;
            break;
          case 7:
            if(!(((int[])unit[0])[18]==0x10000 || ((int[])unit[0])[18]==0x20000 || ((int[])unit[0])[18]==0x30000))
              return false;
            else
              return true;
          case 8:
            if(hasFlag(unit,1) && cachedOrder!=null)
              return true;
            else
              return false;
          case 9:
          {
            if(inputLocked)
            {
              return false;
            }
            int blocked;
            if((blocked=isFacingLeft(unit)&&(isTypeB(cellRight)||isTypeB(cellBelow))||isFacingRight(unit)&&(isTypeA(cellLeft)||isTypeA(cellBelow))?1:0)!=0)
            {
              return false;
            }
            break;
          }
          default:
            break;
        }
        boolean ok;
        switch(kind)
        {
          case 0x70000:
            switch(sub)
            {
              case 701:
                if(Board.levelTypes[Board.levelIndex]==2)
                {
                  if(code==706)
                  {
                    ok=true;
                    return ok;
                  }
                  return false;
                }
                if(code==702)
                {
                  ok=true;
                  return ok;
                }
                return false;
              default:
                return false;
            }
          default:
            switch(sub)
            {
              case 5:
                alignToCenter(unit,true,false);
                break;
              default:
                break;
            }
            ok=true;
            break;
        }
        return ok;
      }
      case 2: {
        Sprites.applyState(unit,param1,param2);
        break;
      }
      default: {
        BattleAi.handleEvent(unit,event);
        break;
      }
    }

    return true;
  }


    // Only bit 4 of the pending flags is consulted; the argument is not used.
    static boolean hasPendingFlag(int flag) {
        return (pendingFlags & 4) != 0;
    }

    static void applyFlags(int flags) {
        pendingFlags |= flags;
        // Every bit is recorded in pendingFlags, but only bits not held by previousFlags are acted on
        // here. Bit 8 returns early whether or not it is locked, which skips the visibility update
        // below.
        if ((flags & previousFlags) == 0) {
            Object[] entry = activeState;

            if ((flags & 0x80) != 0)
                bonusActive = true;
            if ((flags & 2) != 0) {
                if (commandArg1 < 0) {
                    if (!testFlag(entry, 2)) {
                        setY(entry, ((int[]) entry[9])[1] - 1);
                        enableFlag(entry, 2);
                        computeHitbox(entry);
                    }
                } else if (testFlag(entry, 2)) {
                    setY(entry, ((int[]) entry[9])[3] + 1);
                    disableFlag(entry, 2);
                    computeHitbox(entry);
                }
                // Small values are treated as whole units and large ones as hundredths, both in
                // 8-bit fixed point: 5 becomes 1280, and 200 becomes 51200 / 100 = 512. The sign
                // carries over, and every method that mirrors on gravity < 0 depends on it.
                gravity = (Math.abs(commandArg1) <= 32) ? commandArg1 << 8
                        : (commandArg1 << 8) / 100;
                if (gravity < 0)
                    Board.setInverted();
                else
                    Board.setUpright();
                if (((int[]) entry[0])[18] == 131072)
                    setVelocity(entry, 0, gravity);
                else if (((int[]) entry[0])[19] == 3)
                    changeState(entry, 0);
            }
        }
        if ((flags & 8) != 0)
            return;
        if ((flags & 4) != 0) {
            if (((int[]) activeState[0])[18] != 327680
                    && ((int[]) activeState[0])[19] != 1
                    && ((int[]) activeState[0])[19] != 0
                    && ((int[]) activeState[0])[19] != 9
                    && ((int[]) activeState[0])[19] != 10
                    && ((int[]) activeState[0])[19] != 11)
                visibleMask = 256;
            else
                visibleMask = 128;
        }
    }

    static void steerToward(Object[] entry, int frame, int mode) {
        int centerX = getCenterX(entry);
        int centerY = getHeadY(entry);
        int targetX = isFacingRight(entry) ? centerX + 150 : centerX
                - 150;
        int targetY = centerY;
        if (entry == activeState) {
            BattleAi.findNearestTarget(entry, true);
        }
        if (cachedOrder != null) {
            activeSprite = cachedOrder;
            targetX = Sprites.getEdgeCoord(cachedOrder);
            targetY = pickSpawnY(cachedOrder);
        }
        int targetFrame;
        if (cachedOrder == null
                || Board.abs((targetFrame = projectCoord(targetX - centerX, targetY - centerY, frame,
                        Board.degreesToAngle(15))) - frame) > 3) {
            targetFrame = frame;
        }
        setStateWithParam(entry, targetFrame, mode);
    }

    static void attackNearest(Object[] entry, int frame, int angle) {
        if (entry == activeState) {
            BattleAi.findNearestTarget(entry, true);
        }
        if (((Counter) entry[10]).sprite.getBoxCount(((Counter) entry[10]).sprite.getFrameId(
                getCurrentAnimation(entry), ((Counter) entry[10]).getFrame())) <= 0)
            return;
        int[] rect = updateFrame(entry, rectBuffer, 0);
        int centerX = rect[0] + rect[2] >> 1;
        int centerY = rect[1] + rect[3] >> 1;
        angle = (108 - getCurrentAnimation(entry)) * Board.degreesToAngle(15);
        if (gravity < 0)
            angle = -angle;
        boolean aimRight = centerX >= getCenterX(entry);
        if (cachedOrder == null)
            angle = 0;
        if (!aimRight)
            angle = Board.angle180 - angle;
        angle %= Board.angle360;
        int[] offset = Sprites.computeOffset(
                30,
                angle);
        Object[] projectile = createProjectile(entry, centerX - offset[0], centerY - offset[1], angle,
                0);
        setAngleFrame(projectile, 6, angle, Board.degreesToAngle(15));
        tryEngage(projectile);
    }

    static boolean isAdjacentTarget(Object[] entry) {
        boolean relevant = (cachedOrder != null)
                && (((int[]) cachedOrder[0])[5] == 11);
        boolean isAdjacent = false;
        if (relevant) {
            // horizontal gap between the two hitboxes
            int distance;
            if (entry == null) {
                distance = 0;
            } else {
                distance = ((int[]) cachedOrder[0])[7] - ((int[]) entry[0])[7];
                if (distance > 0)
                    distance = ((int[]) cachedOrder[9])[0] - ((int[]) entry[9])[2];
                else if (distance < 0)
                    distance = ((int[]) entry[9])[0] - ((int[]) cachedOrder[9])[2];
            }
            if (getCenterX(cachedOrder) > getCenterX(entry))
                distance += ((((int[]) cachedOrder[0])[12]) >> 8) - ((((int[]) entry[0])[12]) >> 8);
            else
                distance -= ((((int[]) cachedOrder[0])[12]) >> 8) - ((((int[]) entry[0])[12]) >> 8);
            if (distance <= 34
                    && Math.abs(((int[]) cachedOrder[9])[3]
                            - ((int[]) entry[9])[3]) <= 15)
                isAdjacent = true;
        }
        return isAdjacent;
    }

    public static boolean isFinalStage() {
        return ((int[]) activeState[0])[18] == 458752;
    }

    static boolean isActionKey(int key) {
        switch (key) {
            case 200:
            case 201:
                return true;

            default:
                return false;
        }
    }

    public static int pickSpawnY(Object[] entry) {
        switch (((int[]) entry[0])[5]) {
            case 1:
                int bottom = isSolidAt(((int[]) entry[0])[7], ((int[]) entry[9])[3]) ? ((int[]) entry[9])[3]
                        : ((int[]) entry[9])[3] + 15;
                return ((bottom / 15) * 15)
                        + (getHeadY(activeState) - ((int[]) activeState[9])[3]);
        }
        if (((int[]) activeState[0])[18] == 524288)
            return getCenterY(entry);
        if (gravity >= 0)
            return ((int[]) entry[9])[1] + 11;
        else
            return ((int[]) entry[9])[3] - 11;
    }

    static int getCenterX2(Object[] entry) {
        return getCenterX(entry);
    }

    static int getHeadY(Object[] entry) {
        if (gravity >= 0)
            return ((int[]) entry[9])[1] + 8;
        else
            return ((int[]) entry[9])[3] - 8;
    }

    static void moveToward(Object[] entry, int frame, int mode) {
        int centerX = getCenterX(entry);
        int centerY = getHeadY(entry);
        int targetX = isFacingRight(entry) ? centerX + 150 : centerX
                - 150;
        int targetY = centerY;
        if (cachedOrder != null) {
            activeSprite = cachedOrder;
            targetX = Sprites.getEdgeCoord(cachedOrder);
            targetY = pickSpawnY(cachedOrder);
        }
        if ((((int[]) entry[0])[18] == 65536 || ((int[]) entry[0])[18] == 393216)
                && !keyFirePressed) {
            if (getCurrentAnimation(entry) >= 34 && getCurrentAnimation(entry) <= 46) {
                int currentFrame = getCurrentAnimation(entry);
                if (currentFrame >= 34 && currentFrame <= 39 && cachedOrder != null)
                    currentFrame = findBestSlot(entry, currentFrame);
                setStateWithParam(entry, ((currentFrame + 27) - 40), mode);
                return;
            }
            if (getCurrentAnimation(entry) >= 21 && getCurrentAnimation(entry) <= 33) {
                setStateWithParam(entry, getCurrentAnimation(entry), mode);
                return;
            }
        }
        int targetFrame = projectCoord(targetX - centerX, targetY - centerY,
                frame, Board.degreesToAngle(15));
        // Frames and slot columns differ by 13 (column = frame + 40 - 27). Only columns 34..39,
        // which are frames 21..26, are refined by findBestSlot when there is a cached target.
        int column = ((targetFrame + 40) - 27);
        if (column >= 34 && column <= 39 && cachedOrder != null)
            targetFrame = (findBestSlot(entry, column) - 40) + 27;
        if (frame == 27 && targetFrame < 27) {
            boolean sameRow;
            if (cachedOrder != null) {
                int otherRow = ((int[]) cachedOrder[9])[3] + 1;
                int myRow = ((int[]) entry[9])[3] + 1;
                sameRow = (otherRow / 15) * 15 == (myRow / 15) * 15;
            } else {
                sameRow = false;
            }
            if (sameRow)
                targetFrame += 27;
        }
        setStateWithParam(entry, targetFrame, mode);
    }

    static void fireAtTarget(Object[] entry, int range, int phase, int frame, int mode, int power) {
        // While the bonus is active and not keyFirePressed, shots on odd frames are skipped, which
        // halves the fire rate.
        if (bonusActive && (Board.frameCount & 1) == 1 && !keyFirePressed)
            return;
        if (frame >= 48 && frame <= 53)
            phase = 54;
        int boxCount = ((Counter) entry[10]).sprite.getBoxCount(((Counter) entry[10]).sprite.getFrameId(
                frame, mode));
        // Fires only when the frame has more boxes than range.
        if (boxCount <= range)
            return;
        int[] rect = updateFrameAt(activeState, rectBuffer, frame, mode,
                range);
        int centerX = (rect[0] + rect[2]) >> 1;
        int centerY = (rect[1] + rect[3]) >> 1;
        int angle = (phase - frame) * Board.degreesToAngle(15);
        if (gravity < 0)
            angle = -angle;
        boolean aimRight = centerX >= getCenterX(entry);
        if (!aimRight)
            angle = Board.angle180 - angle;
        int[] offset = Sprites.computeOffset(30, angle);
        Object[] shot = createProjectile(entry, centerX - offset[0], centerY - offset[1], angle, power);
        ((int[]) entry[6])[37] = Board.frameCount;
        switch (((int[]) entry[6])[35]) {
            default:
                Board.playEffect(11);
                break;
            // Returns before setAngleFrame, so this shot is reset to state 5 and never launched.
            case 3:
                Board.playEffect(12);
                resetState(shot, 5);
                tickBlink();
                return;
            case 1:
                Board.playEffect(12);
                tickBlink();
                break;
        }
        setAngleFrame(shot, 6, angle, Board.degreesToAngle(15));
    }

    private static void tickBlink() {
        ((int[]) activeState[6])[36]--;
        if (((int[]) activeState[6])[36] <= 0) {
            Board.graphics.setColor(0);
            Board.graphics.fillRect(ScreenLayout.innerRight + 3 - 3, 5, 20, 15);
            blinkTimer = 5;
            dispatchCommand(activeState, 1034, -1, -1, -1,
                    activeState);
        }
    }

    static void shootAt(Object[] entry, int range, int frame) {
        fireAtTarget(entry, range, frame, getCurrentAnimation(entry),
                ((Counter) entry[10]).getFrame(), 0);
    }

    static Object[] spawnChild(Object[] entry, Object[] parent, boolean flag) {
        int slot = Sprites.childSlotOffset(
                ((int[]) parent[0])[5], 2);
        if (((Object[][]) parent[8])[slot] != null
                && testFlag(((Object[][]) parent[8])[slot], 4096))
            ((Object[][]) parent[8])[slot] = null;
        if (((Object[][]) parent[8])[slot] == null) {
            int childState = ((int[]) parent[0])[5] != 1 ? 5 : 11;
            Object[] child = allocateFromPool(-3,
                    Sprites.getEdgeCoord(parent),
                    pickSpawnY(parent), childState, 0,
                    Board.sprites[6]);
            setStateWithParam(child, childState, 1);
            ((Object[][]) child[8])[0] = parent;
            if (isFacingLeft(entry))
                enableFlag(child, 1);
            setFlag(child, 2);
            markIdle(child);
            ((Object[][]) parent[8])[Sprites.childSlotOffset(
                    ((int[]) parent[0])[5], 2)] = child;
            ((int[]) child[0])[9] = 400;
            return child;
        }
        setFlag(((Object[][]) parent[8])[slot], 2);
        markIdle(((Object[][]) parent[8])[slot]);
        return null;
    }

    static int findBestSlot(Object[] entry, int anchor) {
        int bestDist = 0x7fffffff;
        int bestCol = anchor;
        for (int col = Math.max(34, anchor - 1); col <= Math
                .min(39, anchor + 1); col++) {
            int rect[] = updateFrameAt(activeState, rectBuffer, col
                    + 27 - 40, 0, 0);
            int targetAngle = angleBetween(rect[0] + rect[2] >> 1,
                    rect[1] + rect[3] >> 1, Sprites.getEdgeCoord(cachedOrder),
                    pickSpawnY(cachedOrder));
            int colAngle = (40 - col) * Board.degreesToAngle(15);
            if (isFacingLeft(entry)) {
                colAngle = Board.angle180 - colAngle;
                if (targetAngle > Board.angle270)
                    targetAngle = Board.angle180;
            } else if (targetAngle > Board.angle180)
                targetAngle = 0;
            if (Math.abs(targetAngle - colAngle) < bestDist) {
                bestDist = Math.abs(targetAngle - colAngle);
                bestCol = col;
            }
        }

        return bestCol;
    }

    static int projectCoord(int dx, int dy, int base, int range) {
        boolean flipY = false;
        dy = -dy;
        if (gravity < 0)
            dy = -dy;
        if (dy < 0) {
            dy = -dy;
            flipY = true;
        }
        int dist = 0;
        if (dx != 0) {
            if (dy > 0)
                dist = computeAngleIndex(dx,
                        dy);
        } else {
            dist = dy < 0 ? Board.angle270 : Board.angle90;
        }
        if (dist >= Board.angle90 + range)
            dist = Board.angle180 - dist;
        dist += dist <= 0 ? -range >> 1 : range >> 1;
        dist /= range;
        // Clamps one step past a quarter turn back onto the quarter-turn step, so the result never
        // exceeds Board.angle90 / range.
        if (dist == Board.angle90 / range + 1)
            dist = Board.angle90 / range;
        if (flipY)
            dist = -dist;
        return base + dist;
    }

    static void drawIndicator(Object entry[]) {
        int width = ((int[]) entry[9])[2] - ((int[]) entry[9])[0] + 15;
        int centerX = ((int[]) entry[9])[0]
                + ((int[]) entry[9])[2] >> 1;
        if (width < 2)
            width = 2;
        int row = (((((int[]) entry[0])[8] + 1) / 15));
        row *= 15;
        boolean rowUnavailable = false;
        if (((int[]) entry[6])[11] != -86065491) {
            row = ((int[]) entry[6])[11] + 5;
            ((int[]) entry[6])[11] = -86065491;
        } else if (!isOnGround(entry)
                || ((int[]) entry[0])[18] == 131072
                || ((int[]) entry[0])[18] == 196608
                || gravity < 0) {
            do {
                if (cellIndex(centerX, row) >= 12)
                    break;
                row += 15;
                if (!isBetween(row, Board.viewRect[1],
                        Board.viewRect[3])) {
                    rowUnavailable = true;
                    break;
                }
            } while (true);
            if (cellIndex(centerX, row) >= 12
                    && cellIndex(centerX, row) <= 17) {
                rectBuffer[0] = (centerX / 15) * 15;
                rectBuffer[1] = row
                        - 1;
                rectBuffer[2] = rectBuffer[0] + 15;
                rectBuffer[3] = row + 15;
            }
        } else {
            row = ((int[]) entry[0])[8];
        }
        if (!rowUnavailable) {
            Board.graphics.setColor(0);
            Board.graphics.fillArc(
                    (centerX - Board.cameraX) - width / 2,
                    (((
                            ((int[]) entry[0])[18] != 131072 && fallQueued) ? ((int[]) entry[0])[8]
                            : row)
                            - Board.cameraY) - 5,
                    width,
                    10, 0, 360);
        }
    }

    static boolean isBlocked(Object[] entry) {
        return hasFlag(entry, 256);
    }

    static void onStateChanged(Object[] entry) {
        switch (((int[]) entry[0])[19]) {
            case 0:
                clearVelocity(entry);
                resetState(entry, 101);
                return;
            case 1:
                if (cachedOrder != null)
                    steerToward(entry, 121, 1);
                else
                    resetState(entry, 101);
                return;
            case 3:
                steerToward(entry, 108, 0);
                attackNearest(entry, 0, 108);
                return;
            case 6:
                setStateAndParam(entry, 133, 0);
                clearVelocity(entry);
                clientRevision = 32;
                addTileValue(entry, -commandArg1);
                if (getTileValue(entry) <= 0)
                    changeModeAndState(entry, 458752, 701);
                Board.playEffect(13);
                Object[] child = allocateDefault(-6, 0, 0);
                ((int[]) child[0])[18] = 6;
                return;
            case 17:
                if (cachedOrder != null)
                    steerToward(entry, 121, 0);
                else
                    setStateWithParam(entry, 101, 0);
                return;

            default:
                break;
        }
    }

    static boolean consumeInput(int mask, boolean forcePress) {
        boolean hit = false;
        if ((mask & 1) != 0) {
            hit = hit | keyUpLeftPressed;
            keyUpLeftPressed &= !forcePress;
        }
        if ((mask & 2) != 0) {
            hit |= keyUpPressed;
            keyUpPressed &= !forcePress;
        }
        if ((mask & 4) != 0) {
            hit |= keyUpRightPressed;
            keyUpRightPressed &= !forcePress;
        }
        if ((mask & 8) != 0) {
            hit |= keyLeftPressed;
            keyLeftPressed &= !forcePress;
        }
        if ((mask & 16) != 0) {
            hit |= keyFirePressed;
            keyFirePressed &= !forcePress;
        }
        if ((mask & 32) != 0) {
            hit |= keyRightPressed;
            keyRightPressed &= !forcePress;
        }
        if ((mask & 64) != 0) {
            hit |= keyDownLeftPressed;
            keyDownLeftPressed &= !forcePress;
        }
        if ((mask & 128) != 0) {
            hit |= keyDownPressed;
            keyDownPressed &= !forcePress;
        }
        if ((mask & 256) != 0) {
            hit |= keyDownRightPressed;
            keyDownRightPressed &= !forcePress;
        }
        if ((mask & 1024) != 0)
            hit |= Board.isKeyPressed(16);
        if ((mask & 512) != 0)
            hit |= Board.isKeyPressed(6);
        return hit;
    }

    static boolean isIdle(Object[] entry) {
        if (((int[]) entry[0])[5] == 17) {
            computeHitbox(entry);
            int count = 0;
            for (int i = 0; i < enemyStates.length; i++) {
                if (enemyStates[i] == null)
                    break;
                Object[] other = enemyStates[i];
                if (isInteractive(other)
                        && !testFlag(other, 4096)
                        && !testFlag(other, 32)
                        && isBlocking(other)
                        && pointInRect(((int[]) other[0])[7],
                                ((int[]) other[0])[8], (int[]) entry[9]))
                    count++;
            }

            return count == 0;
        } else {
            return testFlag(entry, 4096) || isInteractive(entry)
                    && !isBlocking(entry) || testFlag(entry, 32) ;
        }
    }


    /**
     * Runs command {@code cmd} on {@code entity}; unknown commands from 1000 up are forwarded as events.
     * The command and its arguments are kept in lastCommand, commandArg1 to commandArg3 and {@link #commandSource}.
     */
    public static void dispatchCommand(Object[] entity, int cmd, int arg1, int arg2, int arg3, Object[] source) {
        // These fields are written before the switch, so a nested dispatch from case 6, 7 or 99
        // overwrites them. After case 6 matches anything, lastCommand reads 4, not 6.
        lastCommand = cmd;

        commandArg1 = arg1;
        commandArg2 = arg2;
        commandArg3 = arg3;

        commandSource = source;

        switch (cmd) {

            case 1:
                turnAround(entity);
                break;

            case 2:
                disableFlag(entity, 32);
                break;

            case 3:
                enableFlag(entity, 32);
                break;

            case 4:
                Sprites.handleEvent(entity, 1029, -1, -1);
                break;

            case 5:
                Sprites.handleEvent(entity, 1022, -1, -1);
                break;

            case 6: {
                Object[] next;
                for (Object[] cur = frames[1]; cur != null; cur = next) {
                    next = (Object[]) cur[2];
                    if (!testFlag(cur, 32) && !testFlag(cur, 4096) && ((int[]) cur[0])[5] == 13) {
                        dispatchCommand(cur, 4, arg1, arg2, arg3, source);
                    }
                }
                break;
            }

            case 7: {
                Object[] next;
                for (Object[] cur = frames[1]; cur != null; cur = next) {
                    next = (Object[]) cur[2];
                    if (!testFlag(cur, 32) && !testFlag(cur, 4096) && ((int[]) cur[0])[5] == 1 && ((int[]) cur[0])[19] == 6) {
                        dispatchCommand(cur, 4, arg1, arg2, arg3, source);
                    }
                }
                break;
            }

            case 8: {
                // A nonzero arg2 stops all sounds first. Bit 0 of arg3 gives flagA and bit 1 gives
                // flagB, so an arg3 of 3 sets both. The entity's [7][9] sound starts before the
                // arg1 sound.
                boolean stopFirst = arg2 != 0;
                boolean flagA = (arg3 & 1) != 0;
                if (stopFirst) {
                    Board.stopSounds();
                }
                boolean flagB = (arg3 & 2) != 0;
                Board.activateSlot(Board.findSlotIndex(((int[]) entity[7])[9]), flagA, flagB, true);
                Board.activateSlot(Board.findSlotIndex(arg1), flagA, flagB, true);
                break;
            }

            case 9:
                setFlag(activeState, 1);
                break;

            case 13:
                Board.setScreenMode(29);
                break;

            case 14:
                // An arg1 of -1 stops movement and leaves the case before flag 8 is touched.
                if (arg1 == -1) {
                    Board.autoScrollStep = 0;
                    clearFlag(Board.cachedObject, ((int[]) entity[0])[17]);
                    clearVelocity(entity);
                    clearFlag(entity, ((int[]) entity[0])[17]);
                    if (((int[]) entity[0])[5] == 74) {
                        changeState(entity, 2);
                    }
                    break;
                }
                // arg1 values 0 and 9 move in the negative direction, 3 and 6 in the positive one.
                // The size is 3 unless arg2 gives it, so arg1 = 0 with arg2 = 5 sets -5. Other
                // values leave Board.autoScrollStep unchanged but still set or clear flag 8.
                if (arg1 == 0) {
                    Board.autoScrollStep = -3;
                    if (arg2 != 0) {
                        Board.autoScrollStep = -arg2;
                    }
                    setFlag(entity, 4);
                } else if (arg1 == 3) {
                    Board.autoScrollStep = 3;
                    if (arg2 != 0) {
                        Board.autoScrollStep = arg2;
                    }
                    setFlag(entity, 2);
                } else if (arg1 == 6) {
                    Board.autoScrollStep = 3;
                    if (arg2 != 0) {
                        Board.autoScrollStep = arg2;
                    }
                    setFlag(entity, 4);
                } else if (arg1 == 9) {
                    Board.autoScrollStep = -3;
                    if (arg2 != 0) {
                        Board.autoScrollStep = -arg2;
                    }
                    setFlag(entity, 2);
                }
                if (arg3 == 1) {
                    setFlag(entity, 8);
                } else {
                    clearFlag(entity, 8);
                }
                break;

            case 15:
                Sprites.handleEvent(activeState, 1012, 0, 0);
                break;

            case 20:
                setFlag(activeState, 32);
                break;

            case 41:
                // arg1 << 8 multiplies by 256, so an arg1 of 3 sends 768.
                Sprites.handleEvent(activeState, 1014, arg1 << 8, 0);
                break;

            case 42:
                Sprites.handleEvent(activeState, 1019, arg1 << 8, 0);
                break;

            case 45:
                int step = 100;
                for (int i = 0; i < objectSlots.length; i++) {
                    Object[] en = objectSlots[i];
                    if (en == null) {
                        break;
                    }
                    if (((int[]) en[0])[5] == 11 || ((int[]) en[0])[5] == 37
                            || ((int[]) en[0])[5] == 36 || ((int[]) en[0])[5] == 77) {
                        ((int[]) en[0])[9] = step;
                        changeModeAndState(en, 0x10000, 114);
                    }
                }
                break;

            case 46:
                Sprites.handleEvent(activeState, 1020, arg1 << 8, 0);
                break;

            case 49:
                autoCentre = !autoCentre;
                // The centring values reset only when the toggle turns it on.
                if (autoCentre) {
                    centredPos = 0;
                    centreOffset = 0;
                }
                break;

            case 50:
                isMuted = !isMuted;
                // autoScrollSpeed is set whichever way isMuted flips; an arg1 of 4 gives 1024.
                autoScrollSpeed = arg1 << 8;
                break;

            case 51:
                axisFlipDelay = arg1;
                // Only arg2 values 1 and 0 change autoScrollSpeed: 1 stores the wrapped value and 0 its
                // negation. Other values keep it.
                if (arg2 == 1) {
                    autoScrollSpeed = Board.abs(autoScrollSpeed);
                }
                if (arg2 == 0) {
                    autoScrollSpeed = -Board.abs(autoScrollSpeed);
                }
                break;

            case 52:
                scrollPaused = !scrollPaused;
                break;

            case 58: {
                Object[] ent = allocateFromPool(-13, 0, 0, 0, 0, Board.sprites[13]);
                ((int[]) ent[6])[0] = arg1;
                ((int[]) ent[6])[1] = 0;
                Board.sprites[69].measureText(Board.getStringAt(1 + Board.levelIndex, arg1));
                ((int[]) ent[6])[2] = Sprite.getTextWidth() + 10;
                ((int[]) ent[6])[3] = arg2;
                enableFlag(ent, 768);
                changeState(ent, 1);
                ((int[]) ent[0])[9] = 1001;
                break;
            }

            case 64:
                Board.dialogueAnimating = true;
                Board.targetRange = arg1;
                Board.loadStringRange(0, 1 + Board.levelIndex, arg2, arg3);
                break;

            case 65:
                loopScroll = true;
                loopDistance = arg1;
                loopAnchor = arg2;
                if (!scrollVertical) {
                    loopsLeft = Board.cameraX;
                } else loopsLeft = Board.cameraY;
                break;

            case 66:
                changeModeAndState(entity, 0x10000, 0x72);
                break;

            case 69:
                // Only arg1 values 1 and 0 act. Value 0 also toggles autoCentre and sets autoScrollSpeed
                // from arg2.
                if (arg1 == 1) {
                    changeModeAndState(activeState, 0x10000, 0);
                } else if (arg1 == 0) {
                    changeModeAndState(activeState, 0x80000, 0);
                    autoCentre = !autoCentre;
                    autoScrollSpeed = arg2 << 8;
                    if (autoCentre) {
                        centredPos = 0;
                        centreOffset = 0;
                    }
                }
                break;

            case 70:
                applyFlags(128);
                break;

            case 71:
                return;

            case 99:
                resolveAction(entity, entity);
                break;

            default:
                if (cmd >= 1000) {
                    Sprites.handleEvent(entity, cmd, -1, -1);
                }
                break;
        }
    }

    /**
     * Unless flag 4096 is set on {@code ent}, dispatches the command stored in ent[7] to its target
     * (or to {@code source} when there is none), then posts the event stored in ent[7][7] to {@code source}.
     * @param ent entity whose ent[7] holds the target id, command, arguments and reply event
     * @param source entity the command comes from, also the fallback target
     */
    public static void resolveAction(Object[] ent, Object[] source) {
        Object[] target;
        if (!testFlag(ent, 4096)) {
            int targetId = ((int[]) ent[7])[2];
            // Target id -1 skips the lookup. An id that findById does not resolve also falls back
            // to source.
            target = targetId == -1 ? null : findById(targetId);
            if (target == null) {
                target = source;
            }

            dispatchCommand(target, ((int[]) ent[7])[3], ((int[]) ent[7])[4], ((int[]) ent[7])[5], ((int[]) ent[7])[6], source);

            // One-shot actions are disabled after running
            if ((((int[]) ent[7])[1] & 1) != 0) {
                enableFlag(ent, 4096);
            }
        }

        // The reply event is posted even when flag 4096 skipped the dispatch, so a spent one-shot
        // action still answers source.
        Sprites.postEvent(source, ((int[]) ent[7])[7]);
    }

    /** Sends command cmd (1 toggles, 3 disables; see dispatchCommand) to the unit with id, from source. */
    static void setActionFor(Object[] source, int cmd, int id) {
        Object[] target = findById(id);
        if (target != null) {
            dispatchCommand(target, cmd, 0, 0, 0, source);
        }
    }

    /**
     * Writes the active state's values, the pending flags and the camera into the board's state table.
     */
    static void updateStatsCache() {
        int i;
        for (i = 0; i < 42; i++) {
            Board.writeInt(Board.actorData, (0 << 2) + (i << 2), ((int[]) activeState[6])[i]);
        }
        Board.writeInt(Board.actorData, 168, ((int[]) activeState[0])[16]);
        Board.writeInt(Board.actorData, 172, ((int[]) activeState[0])[17]);
        Board.writeInt(Board.actorData, 176, pendingFlags);
        Board.writeInt(Board.actorData, 180, previousFlags);
        Board.writeInt(Board.actorData, 184, Board.cameraX);
        Board.writeShort(Board.actorData, 188, (short) Board.cameraY);
    }

    public static Object[] getPrimarySlot(Object[] ent) {
        int type = ((int[]) ent[0])[5];
        return ((Object[][]) ent[8])[0 + Sprites.childSlotOffset(type, 3)];
    }

    /** Makes carrier the primary slot of ent, the one getPrimarySlot reads. */
    static void attachTo(Object[] carrier, Object[] ent) {
        ((Object[][]) ent[8])[0 + Sprites.childSlotOffset(((int[]) ent[0])[5], 3)] = carrier;
    }

    static void refreshAll(Object[] ent) {
        BattleAi.assignSlot(ent, true, true, true, 0);
    }

    // Pushes the player and the entity apart horizontally when their boxes overlap
    static void realignEntities(Object[] entity, boolean force, boolean setTarget) {
        int cellY, cellX;

        int[] player = (int[]) Board.currentSave[9];
        int boxCenterX = ((int[]) entity[9])[0] + ((int[]) entity[9])[2] >> 1;
        int playerCenterX = player[0] + player[2] >> 1;

        if (((int[]) entity[9])[0] == ((int[]) entity[9])[2]) {
            return;
        }
        if (!rectsIntersect((int[]) entity[9], (int[]) Board.currentSave[9])) {
            return;
        }

        if (playerCenterX <= boxCenterX && ((int[]) Board.currentSave[0])[12] > 0) {
            ((int[]) Board.currentSave[0])[7] -= player[2] - ((int[]) entity[9])[0];
            cellX = (player[0] - (player[2] - ((int[]) entity[9])[0])) / 15;
            cellY = player[1] / 15;
            if (Board.tileAt(cellX, cellY) >= 12 && ((int[]) entity[0])[12] < 0) {
                setX(entity, ((int[]) entity[0])[0]);
            }
        } else if (playerCenterX >= boxCenterX && ((int[]) Board.currentSave[0])[12] < 0) {
            ((int[]) Board.currentSave[0])[7] += ((int[]) entity[9])[2] - player[0];
            cellX = (player[2] + (((int[]) entity[9])[2] - player[0])) / 15;
            cellY = player[1] / 15;
            if (Board.tileAt(cellX, cellY) >= 12 && ((int[]) entity[0])[12] > 0) {
                setX(entity, ((int[]) entity[0])[0]);
            }
        } else {
            if (force) {
                if (playerCenterX <= boxCenterX) {
                    ((int[]) entity[0])[7] += player[2] - ((int[]) entity[9])[0];
                } else {
                    ((int[]) entity[0])[7] -= ((int[]) entity[9])[2] - player[0];
                }
            } else {
                if (playerCenterX <= boxCenterX) {
                    cellX = (player[0] - (player[2] - ((int[]) entity[9])[0])) / 15;
                    cellY = player[1] / 15;
                    if (Board.tileAt(cellX, cellY) >= 12 && ((int[]) entity[0])[12] < 0) {
                        ((int[]) entity[0])[7] += player[2] - ((int[]) entity[9])[0];
                    } else {
                        ((int[]) Board.currentSave[0])[7] -= player[2] - ((int[]) entity[9])[0];
                    }
                } else if (playerCenterX >= boxCenterX) {
                    cellX = (player[2] + (((int[]) entity[9])[2] - player[0])) / 15;
                    cellY = player[1] / 15;
                    if (Board.tileAt(cellX, cellY) >= 12 && ((int[]) entity[0])[12] > 0) {
                        ((int[]) entity[0])[7] -= ((int[]) entity[9])[2] - player[0];
                    } else {
                        ((int[]) Board.currentSave[0])[7] += ((int[]) entity[9])[2] - player[0];
                    }
                }
            }
        }
        computeHitbox(Board.currentSave);
        computeHitbox(entity);
    }

    static boolean isDone(Object[] obj) {
        return isBlockedAt(obj, 4);
    }

    static Object[] getSecondarySlot(Object[] ent) {
        int type = ((int[]) ent[0])[5];
        return ((Object[][]) ent[8])[0 + Sprites.childSlotOffset(type, 5)];
    }

    /**
     * Reacts to an event of an entity; for event 0 it advances the entity
     * according to its mode in ent[0][19]. Always returns true.
     */
    public static boolean handleStateChange(Object[] ent, int event, int arg) {
        switch (event) {
            case -2:
            case -1:
                enableFlag(ent, 1 << 15);
                break;
            case 4:
                if ((arg & 32) == 0) {
                    break;
                }
                if (((int[]) ent[7])[10] == 0) {
                    break;
                }
                changeState(ent, 1);
                break;
        }
        // Event 0 has no case in the switch above and is handled here by mode. Mode 2 calls
        // changeState(4) once [0][22] reaches ent[7][7]. Mode 4 calls changeState(0) at once. Mode 1 calls
        // changeState(0) once [0][22] reaches ent[7][10].
        if (event == 0) {
            switch (((int[]) ent[0])[19]) {
                case 2:
                    int attackMax = ((int[]) ent[7])[7];
                    if (((int[]) ent[0])[22] >= attackMax) {
                        changeState(ent, 4);
                    }
                    break;
                case 4:
                    changeState(ent, 0);
                    break;
                case 1:
                    int missMax = ((int[]) ent[7])[10];
                    if (((int[]) ent[0])[22] >= missMax) {
                        changeState(ent, 0);
                    }
                    break;
            }

        }
        return true;
    }

    /**
     * Spawns a unit at the position of {@code ent}, moving along {@code angle}.
     */
    public static Object[] spawnShot(Object[] ent, int cellIdx, int tileImageId, int x, int y, int angle) {
        // This equals 8 times the table value exactly, since 2048 is 8 × 256. A sin result of 3
        // gives 24.
        int dy = 2048 * Board.sin(angle) >> 8;
        int dx = 2048 * Board.cos(angle) >> 8;
        Object[] unit = allocateFromPool(-2, ((int[]) ent[0])[7], ((int[]) ent[0])[8], 0, 0, Board.sprites[10]);
        ((int[]) unit[0])[12] = dx;
        ((int[]) unit[0])[13] = dy;
        ((int[]) unit[6])[4] = 0;
        ((int[]) unit[6])[5] = 100;
        ((int[]) unit[6])[0] = -3;
        ((int[]) unit[6])[1] = -3;
        ((int[]) unit[6])[2] = 3;
        ((int[]) unit[6])[3] = 3;
        ((Counter) unit[10]).setPalette(1);
        setAngleFrame(unit, 6, angle, Board.degreesToAngle(15));
        setPosition(unit, x, y);
        return unit;
    }

    /**
     * Picks the entity's direction frame from {@code angle}, quantised by {@code step},
     * and sets flag 1 for angles between angle90 and angle270.
     */
    private static void setAngleFrame(Object[] entity, int base, int angle, int step) {
        int mirror;
        mirror = 0;
        int centreFrame = 6;
        int folded = angle;
        // A single addition of angle360 only normalises angles down to -angle360.
        if (angle < 0) {
            folded += Board.angle360;
        }
        if (folded > Board.angle180) {
            mirror = 1;
            folded = Board.angle360 - folded;
        }
        if (folded > Board.angle90) {
            folded = Board.angle180 - folded;
        }
        // step >> 1 is half a step, and -step >> 1 is (-step) >> 1, which floors. For step 15,
        // positive values add 7 and negative values subtract 8 before dividing. Folded 22 gives
        // (22 + 7) / 15 = 1, and folded 7 gives 0.
        int quantised = (folded + (folded > 0 ? step >> 1 : -step >> 1)) / step;
        if (mirror != 0) {
            quantised = -quantised;
        }
        resetState(entity, centreFrame + quantised);
        // The angle is normalised again separately because folded has been reflected by now.
        if (angle < 0) {
            angle += Board.angle360;
        }
        if (angle > Board.angle90 && angle < Board.angle270) {
            enableFlag(entity, 1);
        }
    }

    static boolean tryEngage(Object[] entity) {
        boolean attacking = false;
        int hitX = 0;
        int hitY = 0;
        int midX = getCenterX(entity);
        int midY = getCenterY(entity);

        if (((int[]) Board.currentSave[6])[35] == 0) {
            if (cellIndex(((int[]) entity[9])[0], ((int[]) entity[9])[1]) >= 20
                    || cellIndex(((int[]) entity[9])[2], ((int[]) entity[9])[3]) >= 20) {
                attacking = true;
                hitX = midX;
                hitY = midY;
            }
        } else if (cellIndex(midX, midY) >= 20) {
            attacking = true;
            hitX = midX;
            hitY = midY;
        }

        if (attacking) {
            disableFlag(entity, 16384);
            if (((int[]) Board.currentSave[6])[35] == 0) {
                Object[] proj = allocateFromPool(-4, hitX, hitY, 0, 0, Board.sprites[11]);
                setState(proj, 0, 0, 0);
                ((int[]) proj[0])[9] = 401;
            }
        }
        return attacking;
    }

    /**
     * Returns 5 for unit type 1, 12 for unit type 3, else {@code defaultRange}.
     */
    static int getRangeForType(Object[] enemyUnit, int defaultRange) {
        int type = ((int[]) enemyUnit[6])[35];
        if (type == 1) {
            return 5;
        }
        if (type == 3) {
            return 12;
        }
        return defaultRange;
    }

    /**
     * Spawns a projectile at (x, y) flying in a direction picked between
     * {@code angle - spread} and {@code angle + spread}.
     */
    private static Object[] createProjectile(Object[] shooter, int x, int y, int angle, int spread) {
        int amplitude = 8192;
        int templateIdx = 10;
        int timeout = 250;
        int type = 0;
        switch (((int[]) shooter[6])[35]) {
            case 1:
                type = 4;
                timeout = 1000;
                break;
            case 3:
                amplitude = 5120;
                type = 5;
                templateIdx = 5;
                timeout = 1000;
                break;
        }
        int dir = Board.randomRange(angle - spread, angle + spread);
        int[] vel = Sprites.computeOffset(amplitude, dir);
        int vx = vel[0];
        int vy = vel[1];
        // 524288 is 0x80000, the value case 69 passes to changeModeAndState for activeState. While the active
        // state's [0][18] holds it, projectiles live 180 instead of the type timeout.
        int time = ((int[]) activeState[0])[18] == 524288 ? 180 : timeout;
        Object[] proj = allocateFromPool(-8, x, y, 0, 0, Board.sprites[templateIdx]);
        ((int[]) proj[6])[4] = -8;
        ((int[]) proj[6])[5] = time;
        if (shooter != activeState) {
            ((int[]) proj[6])[5] = 0;
        }
        ((int[]) proj[6])[7] = type;
        ((int[]) proj[0])[12] = vx;
        ((int[]) proj[0])[13] = vy;
        ((int[]) proj[0])[9] = ((int[]) activeState[0])[9] - 1;
        return proj;
    }

    public static void updateTurn(Object[] npc) {
        // Under the same 0x80000 check, the npc moves by autoScrollSpeed: vertically in scrollVertical,
        // horizontally otherwise. Once scrollPaused is set it stands still.
        if (((int[]) activeState[0])[18] == 524288) {
            if (!scrollPaused) {
                if (scrollVertical) {
                    setVelocity(npc, 0, autoScrollSpeed);
                } else setVelocity(npc, autoScrollSpeed, 0);
            } else setVelocity(npc, 0, 0);
        }
        ((int[]) npc[0])[9] = ((int[]) activeState[0])[9] + 1;
        boolean nearby = false;
        Object[] target = null;
        int i = 0;

        Object[] slot;
        while (i < objectSlots.length) {
            if ((slot = objectSlots[i]) == null) break;
            if (!(canMove(slot) && isBlocking(slot))) {
                i++;
                continue;
            }
            if (testFlag(slot, 1024) || !hitTestEntity(slot)) {
                enableFlag(slot, 1024);
                i++;
                continue;
            }
            if (rectsIntersect((int[]) npc[9], (int[]) slot[9])) {
                nearby = true;
            }
            if (nearby) {
                target = slot;
                break;
            }
            i++;
        }

        if (nearby) {
            Object[] proj;
            // Command 1002 has no case of its own, so it falls to the default branch as
            // handleEvent(target, 1002, -1, -1). The npc's [6][5] value survives only in commandArg1,
            // and npc becomes commandSource.
            dispatchCommand(target, 1002, ((int[]) npc[6])[5], 0, 0, npc);
            if (((int[]) Board.currentSave[6])[35] == 3) {
                proj = allocateFromPool(-4, Sprites.getEdgeCoord(target),
                        pickSpawnY(target), 0, 0, Board.sprites[21]);
                setState(proj, 0, 0, 0);
                ((int[]) proj[0])[9] = 401;
            } else if (((int[]) Board.currentSave[6])[35] == 0) {
                if (Board.hasBlood) {
                    // With hasBlood, targets of type 11 or 56 get variant 1, and all others
                    // get 0.
                    int variant = ((int[]) target[0])[5] != 11 && ((int[]) target[0])[5] != 56 ? 0 : 1;
                    proj = allocateFromPool(-4, Sprites.getEdgeCoord(target),
                            pickSpawnY(target), variant, 0, Board.sprites[11]);
                    setState(proj, variant, 0, 0);
                } else {
                    proj = allocateFromPool(-4, Sprites.getEdgeCoord(target),
                            pickSpawnY(target), 0, 0, Board.sprites[11]);
                    setState(proj, 0, 0, 0);
                }
                ((int[]) proj[0])[9] = 401;
            }
            clearVelocity(npc);
            enableFlag(npc, 4096);
        } else if (!tryEngage(npc)) {
            if (testFlag(npc, 1024)) {
                return;
            }
            markIdle(npc);
        }
    }


    static void spawnAt(Object[] entity, int x, int y) {
        changeModeAndState(
            allocateFromPool(
                -7, ((int[]) entity[0])[7],
                ((int[]) entity[9])[1], x - 1,
                0, Board.sprites[66]), x, y);
    }

    public static boolean processNeighbor(Object[] entity) {
        if (activeState != null) {
            if (rectsIntersect((int[]) entity[9], (int[]) activeState[9])) {
                int level = ((int[]) entity[0])[19];
                level = (level == 0) ? 20 : level;
                dispatchCommand(activeState, 1033, getCurrentAnimation(entity) + 1, level, 0, entity);
                Board.playEffect(10);
            } else if (testFlag(entity, 8192)) {
                markIdle(entity);
            }
        }
        return true;
    }

    static void updateFlags() {
        if (getCurrentAnimation(activeState) == 62) {
            return;
        }
        Object[] boardEntity = Board.currentSave;
        // launchExit starts at -1, so every bit tested here is set until something clears it. Bit 1
        // tests entry 13, leaves the x offset alone and checks for >= 0. Bits 2 and 4 require
        // entry 12 <= 0. Bits 0x40 and 0x80 require entry 12 >= 0.
        if (((launchExit & 1) != 0) && (((int[]) boardEntity[0])[13] >= 0)) {
            setVelocity(boardEntity, 0, 768);
            changeModeAndState(boardEntity, 131072, 204);
        }
        if (((launchExit & 2) != 0) && (((int[]) boardEntity[0])[12] <= 0)) {
            setOffsetX(boardEntity, 0);
            setVelocity(boardEntity, 0, 768);
            changeModeAndState(boardEntity, 131072, 204);
        }
        if (((launchExit & 4) != 0) && (((int[]) boardEntity[0])[12] <= 0)) {
            setOffsetX(boardEntity, 0);
            setVelocity(boardEntity, 0, 768);
            changeModeAndState(boardEntity, 131072, 204);
        }
        if (((launchExit & 0x40) != 0) && (((int[]) boardEntity[0])[12] >= 0)) {
            setOffsetX(boardEntity, 0);
            setVelocity(boardEntity, 0, 768);
            changeModeAndState(boardEntity, 131072, 204);
        }
        if (((launchExit & 0x80) != 0) && (((int[]) boardEntity[0])[12] >= 0)) {
            setOffsetX(boardEntity, 0);
            setVelocity(boardEntity, 0, 768);
            changeModeAndState(boardEntity, 131072, 204);
        }
        if (canScrollFurther(boardEntity) && (((int[]) boardEntity[0])[12] != 0) && (((int[]) boardEntity[0])[13] != 0)) {
            clearVelocity(boardEntity);
        } else {
            if (isSolidAt(((int[]) boardEntity[0])[7], ((int[]) boardEntity[9])[3] + 1 + 30)) {
                setState(boardEntity, 62, 65536, 0);
            }
        }
    }

    static void chooseDirection(Object[] entity) {
        // The result is an angle, compared below against Board.degreesToAngle thresholds.
        int angle = Sprites.angleTo(getCenterX(activeState), getCenterY(activeState), ((int[]) entity[0])[7], ((int[]) entity[0])[8]);
        if (testFlag(activeState, 1)) {
            angle = Board.degreesToAngle(180) - angle;
        }
        if (angle > Board.degreesToAngle(60)) {
            resetState(activeState, 67);
        } else if (angle > Board.degreesToAngle(45)) {
            resetState(activeState, 68);
        } else if (angle > Board.degreesToAngle(30)) {
            resetState(activeState, 69);
        } else {
            resetState(activeState, 65);
        }
    }

    public static void paintScene(Object[] entity) {
        Board.saveClip();
        Board.setClip(0, 24, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 24);
        if (((Counter) entity[10]) != null) {
            ((Counter) entity[10]).setPosition(((int[]) entity[0])[7] - Board.cameraX, ((int[]) entity[0])[8] - Board.cameraY);
            ((Counter) entity[10]).update();
        }

        if ((!isFinalStage() && (((int[]) entity[0])[19] == 4)) || (((int[]) entity[0])[19] == 3) || (((int[]) entity[0])[19] == 2)) {
            Object[] boardEntity = Board.currentSave;
            int startX = getCenterX(boardEntity);
            int startY = getCenterY(boardEntity);
            int x = ((int[]) entity[0])[7];
            int y = ((int[]) entity[0])[8];
            if (((int[]) entity[0])[19] == 2) {
                int[] frameRect = updateFrame(boardEntity, rectBuffer, 0);
                startX = (frameRect[0] + frameRect[2]) >> 1;
                startY = (frameRect[1] + frameRect[3]) >> 1;
            }
            int baseX = startX;
            int baseY = startY;
            int angle = angleBetween(startX, startY, x, y);
            if (((int[]) entity[0])[19] == 2) {
                int[] offset = Sprites.computeOffset(((((int[]) entity[0])[21] + 1) * 24), angle);
                x = baseX + offset[0];
                x = (x > baseX) ? Math.min(x, ((int[]) entity[0])[7]) : Math.max(x, ((int[]) entity[0])[7]);
                y = baseY + offset[1];
                y = (y > baseY) ? Math.min(y, ((int[]) entity[0])[8]) : Math.max(y, ((int[]) entity[0])[8]);
            }
            int px = baseX, px8 = baseX << 8;
            int py = baseY, endX = x;
            int endY = y, endY8 = y << 8;
            int endX8 = x << 8, py8 = baseY << 8;
            int curX8 = px8, chainAngle = angleBetween(px8, py8, endX8, endY8);
            int cellW = Board.sprites[9].getFrameWidth(0);
            int cellH = Board.sprites[9].getFrameHeight(0);
            int drawX8 = curX8, drawY8 = py8;
            int minX, maxX, minY, maxY;
            if (curX8 < endX8) {
                minX = (curX8 >> 8) - Board.cameraX;
                maxX = (endX8 >> 8) - Board.cameraX;
            } else {
                maxX = (curX8 >> 8) - Board.cameraX;
                minX = (endX8 >> 8) - Board.cameraX;
            }
            if (py8 < endY8) {
                minY = (py8 >> 8) - Board.cameraY;
                maxY = (endY8 >> 8) - Board.cameraY;
            } else {
                maxY = (py8 >> 8) - Board.cameraY;
                minY = (endY8 >> 8) - Board.cameraY;
            }
            Board.saveClip();
            if (minY < 24) {
                Board.setClip(minX, 24, maxX - minX, maxY - 24);
            } else {
                Board.setClip(minX, minY, maxX - minX, maxY - minY);
            }
            // Draw a chain of frames between the two end points
            int drawn = 0, steps = Math.max((maxX - minX) / cellW, (maxY - minY) / cellH) + 1;
            int stepX8, stepY8;
            // maxY - minY is never negative, so stepY8 is never positive. Only the sign of stepX8
            // depends on chainAngle exceeding 768.
            if (chainAngle > 768) {
                stepX8 = ((maxX - minX) << 8) / steps;
                stepY8 = -((maxY - minY) << 8) / steps;
            } else {
                stepX8 = -((maxX - minX) << 8) / steps;
                stepY8 = -((maxY - minY) << 8) / steps;
            }
            do {
                Board.sprites[9].drawFrame(Board.graphics, 0, (drawX8 >> 8) - Board.cameraX, (drawY8 >> 8) - Board.cameraY, 0);
                drawn++;
                drawX8 += stepX8;
                drawY8 += stepY8;
            } while (drawn < steps);
            Board.restoreClip();
        }
        Board.restoreClip();
    }

    static boolean isBlocking(Object[] entity) {
        return (isInteractive(entity)) ?
            (((((int[]) entity[0])[19] != 114) && (((int[]) entity[0])[19] != 115)) ? true : false) : true;
    }

    static boolean isInteractive(Object[] entity) {
        return (((int[]) entity[0])[5] == 11) ||
            (((int[]) entity[0])[5] == 27) ||
            (((int[]) entity[0])[5] == 29) ||
            (((int[]) entity[0])[5] == 30) ||
            (((int[]) entity[0])[5] == 35) ||
            (((int[]) entity[0])[5] == 54) ||
            (((int[]) entity[0])[5] == 56) ||
            (((int[]) entity[0])[5] == 59) ||
            (((int[]) entity[0])[5] == 63);
    }

    static boolean canMove(Object[] entity) {
        if (((int[]) entity[0])[5] == 56) {
            if (((int[]) entity[0])[19] == 1) {
                return false;
            }
        }
        return isBlockedAt(entity, 2);
    }

    static void setTimerSlot(Object[] entity)      { storeCounter(entity, 0, 4); }

    private static void storeCounter(Object[] entity, int index, int value)    { ((int[]) entity[6])[0 + Sprites.intSlotOffset(((int[]) entity[0])[5], 14)] = value; }

    public static int readCounter(Object[] entity)     { return ((int[]) entity[6])[1 + Sprites.intSlotOffset(((int[]) entity[0])[5], 14)]; }

    public static void writeCounter(Object[] entity, int value) { ((int[]) entity[6])[1 + Sprites.intSlotOffset(((int[]) entity[0])[5], 14)] = value; }

    /**
     * Velocity is always cleared first. Without force, a negative state calls changeModeAndState(0, 1) and any
     * other state turns the entity towards activeState.
     */
    static void handleState(Object[] entity, int state, boolean force) {
        clearVelocity(entity);
        if (!force) {
            if (state < 0) {
                changeModeAndState(entity, 0, 1);
            } else {
                faceTowards(entity, activeState);
            }
        } else {
            if ((((int[]) entity[7])[6] != 1) && ((state == 2) || (state == 110))) {
                state = 1;
            }

            if (!isPending) {
                if (((int[]) entity[7])[6] == 2) {
                    changeModeAndState(entity, 65536, 121);
                } else if (state == 3) {
                    // State 3 does nothing until Board.frameLimit passes 10.
                    if (Board.frameLimit > 10) {
                        if (getCenterY(entity) == getCenterY(activeState)) {
                            changeState(entity, 105);
                        } else {
                            changeState(entity, 109);
                        }
                    }
                } else if (state == 2) {
                    if (isOutsideRange(entity, isFacingLeft(entity) ? ((int[]) entity[0])[7] + 1 : ((int[]) entity[0])[7] - 1)) {
                        changeState(entity, 109);
                    } else {
                        changeState(entity, 107);

                        int[] frameRect = updateFrame(entity, rectBuffer, 0);
                        spawnShot(entity, 0, 2048, (frameRect[0] + frameRect[2]) >> 1, (frameRect[1] + frameRect[3]) >> 1, (isFacingLeft(entity) ? Board.angle180 : 0));
                    }
                } else if (state == 1) {
                    int segment = getPreviousState(entity);
                    if ((segment == 110) || (segment == 107)) {
                        changeState(entity, 106);
                    } else {
                        changeState(entity, 109);
                    }
                } else if (state == 0) {
                    if (isOutsideRange(entity, isFacingLeft(entity) ? ((int[]) entity[0])[7] - 1 : ((int[]) entity[0])[7] + 1)) {
                        changeState(entity, 109);
                    } else {
                        changeState(entity, 110);
                    }
                }
            } else {
                changeState(entity, 111);
            }
        }
    }

    static int findZoneIndex(Object[] entity, int[] zones) {
        int distance = distanceBetween(entity, Board.currentSave);
        for (int i = 0; i < zones.length / 3; i++) {
            if ((distance >= zones[i * 3 + 1]) && (distance < zones[i * 3 + 2])) {
                return zones[i * 3 + 0];
            }
        }
        return -1;
    }

    private static void drawActor(Object[] entity, int offset) {
        if (((Counter) entity[10]).getPalette() != -1) {
            int previousPalette = getSprite(entity).getPalette();
            getSprite(entity).setPalette(((Counter) entity[10]).getPalette());
            getSprite(entity).drawAnimated(Board.graphics, getCurrentAnimation(entity) + offset, getCurrentFrame(entity), ((int[]) entity[0])[7] - Board.cameraX, ((int[]) entity[0])[8] - Board.cameraY, ((Counter) entity[10]).transform, 0, 0);
            getSprite(entity).setPalette(previousPalette);
        } else {
            getSprite(entity).drawAnimated(Board.graphics, getCurrentAnimation(entity) + offset, getCurrentFrame(entity), ((int[]) entity[0])[7] - Board.cameraX, ((int[]) entity[0])[8] - Board.cameraY, ((Counter) entity[10]).transform, 0, 0);
        }
    }

    static boolean handleEvent(Object[] entity, int event) {
        switch (event) {
            case -2:
            case -1:
                enableFlag(entity, 128);
                if (((int[]) entity[7])[10] > 0) {
                    ((Object[][]) entity[8])[0] = findById(((int[]) entity[7])[10]);
                }
                if (((Object[][]) entity[8])[0] == null) {
                    ((Object[][]) entity[8])[0] = Board.currentSave;
                }
                if (((int[]) entity[7])[11] > 0) {
                    ((Object[][]) entity[8])[1] = findById(((int[]) entity[7])[11]);
                    setFlag(entity, 2);
                }
                break;
            case 0:
                Object[] target = ((Object[][]) entity[8])[0];
                boolean overlap = rectsIntersect((int[]) entity[9], (int[]) target[9]);

                switch (((int[]) entity[0])[19]) {
                    case 0:
                        changeState(entity, 1);
                        break;
                    case 1:
                        if (overlap && ((target != activeState) || (((int[]) activeState[0])[19] != 5))) {
                            disableFlag(entity, 128);
                            changeState(entity, 2);
                        }
                        break;
                    case 2:
                        if (overlap) {
                            disableFlag(entity, 128);
                            if (loopScroll && (Board.levelTypes[Board.levelIndex] == 2) && (!hitTestEntity(entity))) {
                                changeState(entity, 3);
                                enableFlag(entity, 4096);
                            }
                        } else {
                            enableFlag(entity, 128);
                            if ((((int[]) entity[7])[13] & 1) != 0) {
                                changeState(entity, 3);
                                enableFlag(entity, 4096);
                            } else {
                                changeState(entity, 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                disableFlag(entity, 128);
                break;
        }
        return true;
    }

    public static void updateViewport(Object[] entity) {
        ((Counter) entity[10]).setPosition(((int[]) entity[0])[7] - Board.cameraX, ((int[]) entity[0])[8] - Board.cameraY);
        ((Counter) entity[10]).update();
    }

    public static int[] readPosition(Object[] entity) {
        int[] result = cameraOffset;
        result[0] = ((int[]) entity[6])[0 + Sprites.intSlotOffset(((int[]) entity[0])[5], 10)];
        result[1] = ((int[]) entity[6])[0 + Sprites.intSlotOffset(((int[]) entity[0])[5], 10) + 1];
        return result;
    }

    public static void setPosition(Object[] entity, int x, int y) {
        if (testFlag(entity, 1048576) && (Board.levelTypes[Board.levelIndex] != 2)) {
            x += readPosition(entity)[0];
            y += readPosition(entity)[1];
        }
        ((int[]) entity[6])[0 + Sprites.intSlotOffset(((int[]) entity[0])[5], 10)] = x;
        ((int[]) entity[6])[0 + Sprites.intSlotOffset(((int[]) entity[0])[5], 10) + 1] = y;
        enableFlag(entity, 1048576);
    }

    static boolean isFreeCell(int x, int y) {
        return ((Board.hitTarget != null) && (pointInRect(x, y, (int[]) Board.hitTarget[9]))) ? false : true;
    }

    /** True with a chance of percent in 100. */
    static boolean rollChance(Object[] entity, int percent) {
        return Board.randomRange(0, 100) < percent;
    }

    static boolean isOnTarget(Object[] entity) {
        return ((Board.hitTarget != null) && (rectsIntersect((int[]) entity[9], (int[]) Board.hitTarget[9]))) ? true : false;
    }

    static Object[] getSlotState(Object[] entity, int index) {
        return ((Object[][]) entity[8])[0 + Sprites.childSlotOffset(((int[]) entity[0])[5], (index + 6))];
    }

    static void setSlotState(Object[] entity, int index, Object[] value) {
        ((Object[][]) entity[8])[0 + Sprites.childSlotOffset(((int[]) entity[0])[5], (index + 6))] = value;
    }

    public static Object[] createActor(Object[] entity, int x, int y, int param, int slot) {
        return createActorWithImage(entity, x, y, 13, param, slot);
    }

    public static Object[] createActorWithImage(Object[] entity, int x, int y, int spriteIndex, int param, int slot) {
        Object[] actor = allocateFromPool(-5, x, y, param, 0, Board.sprites[spriteIndex]);
        setSlotState(entity, slot, actor);
        ((int[]) actor[0])[9] = 400;
        return actor;
    }

    static void applyTransitions(Object[] entity, int[] rules) {
        applyRule(entity, rules, -86065491, -86065491);
    }

    static void applyTransitionsTo(Object[] entity, int[] rules, int param) {
        applyRule(entity, rules, -86065491, param);
    }

    // Rules are triples: behaviour, new state, flags (bit 0 keeps the velocity)
    private static void applyRule(Object[] entity, int[] rules, int sentinel, int param) {
        for (int i = 0; i < rules.length / 3; i++) {
            if (((int[]) entity[0])[19] == rules[i * 3 + 0]) {
                if (param != -86065491) {
                    setStateWithParam(entity, rules[i * 3 + 1], param);
                } else {
                    resetState(entity, rules[i * 3 + 1]);
                }
                int mask = rules[i * 3 + 2];
                if ((mask & 1) == 0) {
                    clearVelocity(entity);
                }
                return;
            }
        }
    }

    public static void onTick(Object[] entity) {
        switch (((int[]) entity[0])[19]) {
            case 114:
                if ((((Counter) entity[10]).getFrame() == (((Counter) entity[10]).getFrameCount() - 2))) {
                    Object[] spawned = allocateFromPool(-4, ((int[]) entity[0])[7], ((int[]) entity[0])[8], 2, 0, Board.sprites[21]);
                    ((int[]) spawned[0])[9] = 401;
                    int[] rect = getHitRect(entity);
                    setPositionXY(spawned, (rect[0] + rect[2]) >> 1, (rect[1] + rect[3]) >> 1);
                }
                break;
            default:
                break;
        }
        ((Counter) entity[10]).advance(1);
        // Count down the timer kept at property slot 14
        int timer = ((int[]) entity[6])[0 + Sprites.intSlotOffset(((int[]) entity[0])[5], 14)];
        if ((timer > 0) && ((4 - timer) < 4)) {
            drawActor(entity, 0);
            storeCounter(entity, 0, timer - 1);
        } else {
            drawActor(entity, 0);
        }

        if (((int[]) entity[0])[19] != 112) {
            if (getTileValueAlt(entity) > 0) {
                setTileValueAlt(entity, getTileValueAlt(entity) - 1);
            }
        }
    }

    private static boolean containsValue(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean dispatchAction(Object[] entity, int action, int arg, int[] list, int[] transitions, int param) {
        switch (action) {
            case 0:
                if (!containsValue(((int[]) entity[0])[19], list)) {
                    return false;
                }
                switch (((int[]) entity[0])[19]) {
                    case 2:
                        boolean isCriticalSlope = (((int[]) entity[0])[12]) > 0 ? (cellIndex(((int[]) entity[9])[2] + 1, getCenterY(entity)) >= 20) : (cellIndex(((int[]) entity[9])[0] - 1, getCenterY(entity)) >= 20);
                        if (isOutsideBounds(entity) || isCriticalSlope) {
                            clampToPath(entity);
                            changeState(entity, 3);
                        }
                        break;
                    case 6:
                        if (isAnimationDone(entity)) {
                            alignToCenter(entity, true, false);
                            if (isOutsideBounds(entity)) {
                                changeState(entity, 3);
                            } else {
                                commitPendingMove(entity);
                            }
                        }
                        break;
                    default:
                        commitPendingMove(entity);
                        break;
                }
                return true;
            case 2:
                if (!containsValue(arg, list)) {
                    return false;
                }
                switch (arg) {
                    case 2:
                        applyTransitions(entity, transitions);
                        setMoveDelta(entity, param, 0);
                        break;
                    case 3:
                        clearVelocity(entity);
                        applyTransitionsTo(entity, transitions, 4);
                        break;
                    case 4:
                        turnAround(entity);
                        if (containsValue(2, list)) {
                            changeState(entity, 2);
                        } else {
                            changeState(entity, 6);
                        }
                        break;
                    case 6:
                        applyTransitionsTo(entity, transitions, 7);
                        break;
                    case 7:
                        applyTransitionsTo(entity, transitions, 6);
                        break;
                    default:
                        applyTransitions(entity, transitions);
                        break;
                }
                return true;
        }
        return false;
    }

    static Object[] getDefaultState(Object[] entity) {
        return spawnEffect(entity, 2);
    }

   /** Spawns an object centred on the entity's custom rect, or on its own rect when there is none. */
   static Object[] spawnEffect(Object[] entity, int unused) {
      Object[] spawned;
      ((int[])(spawned = allocateFromPool(-4, ((int[])entity[0])[7], ((int[])entity[0])[8], 2, 0, Board.sprites[21]))[0])[9] = 401;
      int[] rect;
      if ((rect = getHitRect(entity)) == null) {
         rect = (int[])entity[9];
      }

      setPositionXY(spawned, rect[0] + rect[2] >> 1, rect[1] + rect[3] >> 1);
      return spawned;
   }

   public static void updateUnit(Object[] entity) {
      flushState(entity);
   }

   /** Handles an event for this entity kind; returns false where the event is refused. */
   public static boolean handleState(Object[] entity, int event) {
      eventSwitch:
      switch (event) {
         case -2:
         case -1:
            // Kind 3 sets flag 2 where other kinds call snapToFloor.
            if (((int[])entity[7])[6] == 3) {
               enableFlag(entity, 2);
            } else {
               snapToFloor(entity);
            }

            setNextTileValue(entity, ((int[])entity[7])[9]);
            changeState(entity, 1);
            ((int[])entity[0])[9] = 202;
            break;
         case 0: {
            if (((int[])activeState[0])[18] == 458752) {
               return true;
            }

            if (((Object[][])entity[8])[0] != null && !testFlag(((Object[][])entity[8])[0], 4096)) {
               ++((int[])((Object[][])entity[8])[0][0])[21];
               Sprites.updatePosition(((Object[][])entity[8])[0]);
               computeHitbox(((Object[][])entity[8])[0]);
               boolean lifted = false;
               if (((int[])((Object[][])entity[8])[0][0])[21] > 6 && ((int[])((Object[][])entity[8])[0][0])[13] > 0 && cellIndex(getCenterX(((Object[][])entity[8])[0]), getCenterY(((Object[][])entity[8])[0])) >= 20) {
                  lifted = true;
                  setY(((Object[][])entity[8])[0], ((int[])((Object[][])entity[8])[0][0])[8] - 75);
                  snapToFloor(((Object[][])entity[8])[0]);
               }

               boolean hit;
               if (((hit = rectsIntersect((int[])((Object[][])entity[8])[0][9], (int[])activeState[9])) || lifted) && hit) {
                  dispatchCommand(activeState, 1025, 125, 0, 0, entity);
               }
            }

            if (((int[])entity[0])[19] == 116) {
               if (((Object[][])entity[8])[0] == null || testFlag(((Object[][])entity[8])[0], 4096)) {
                  resetMovement(entity);
               }

               return true;
            }

            updateFrameTimer(entity, 0, 0);
            // Vertical reach is 45 either way; kind 3 replaces it with an offset between 15 and
            // halfHeight, measured as activeState y minus entity y.
            boolean inRange = Math.abs(((int[])entity[0])[8] - ((int[])activeState[0])[8]) <= 45;
            if (((int[])entity[7])[6] == 3) {
               inRange = isBetween(((int[])activeState[0])[8] - ((int[])entity[0])[8], 15, ScreenLayout.halfHeight);
            }

            switch (((int[])entity[0])[19]) {
               case 1: {
                  boolean chase = !(isOutsideRange(entity, ((int[])activeState[9])[0]) && isOutsideRange(entity, ((int[])activeState[9])[2]));
                  if (((int[])entity[7])[6] == 2 || ((int[])entity[7])[6] == 3) {
                     chase |= distanceBetween(entity, activeState) < 60;
                  }

                  if (chase && inRange) {
                     changeState(entity, 110);
                  }
                  break;
               }
               case 106:
                  if (((int[])entity[0])[21] >= 15) {
                     if (distanceBetween(entity, activeState) > 20 && (!isOutsideRange(entity, ((int[])activeState[9])[0]) || !isOutsideRange(entity, ((int[])activeState[9])[2]))) {
                        changeState(entity, 110);
                     } else if (((int[])entity[7])[6] != 2 && ((int[])entity[7])[6] != 3) {
                        faceTowards(entity, activeState);
                        ((int[])entity[0])[21] = 0;
                        if (distanceBetween(entity, activeState) < 20 && inRange) {
                           changeState(entity, 109);
                        }
                     } else if (((int[])entity[0])[21] > ScreenLayout.unitSize) {
                        changeState(entity, 1000);
                     }
                  }
                  break;
               case 109:
                  if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     dispatchCommand(activeState, 1025, 125, 0, 0, entity);
                  } else {
                     changeState(entity, 1);
                  }
                  break;
               case 110:
                  if (isOutsideBounds(entity)) {
                     faceTowards(entity, activeState);
                     if (((int[])entity[7])[6] == 0) {
                        clampToPath(entity);
                        changeState(entity, 106);
                        break;
                     }
                  }

                  if (((int[])entity[7])[6] == 1) {
                     if (distanceBetween(entity, activeState) < 60) {
                        changeState(entity, 1001);
                     }
                  } else if (((int[])entity[7])[6] == 2) {
                     if (distanceBetween(entity, activeState) < 60) {
                        changeState(entity, 1000);
                     }
                  } else if (((int[])entity[7])[6] == 3) {
                     if (distanceBetween(entity, activeState) < 120 && pointInRect(((int[])entity[0])[7], ((int[])entity[0])[8], (int[])Board.hitTarget[9])) {
                        changeState(entity, 1000);
                     }
                  } else if (((int[])entity[7])[6] == 4) {
                     if (distanceBetween(entity, activeState) < 90 && rectFullyInBounds((int[])entity[9])) {
                        changeState(entity, 1008);
                     } else if (isOutsideBounds(entity)) {
                        changeState(entity, 1010);
                     }
                  } else if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     changeState(entity, 109);
                  } else {
                     if (getTileValueAlt(entity) > 0) {
                        setMoveDelta(entity, 256, 0);
                     } else {
                        setMoveDelta(entity, 1024, 0);
                     }

                     if (!inRange) {
                        changeState(entity, 1);
                     } else if (!isFacedBy(activeState, entity)) {
                        changeState(entity, 106);
                     }
                  }
                  break;
               case 115:
                  if (((int[])entity[0])[21] == 4) {
                     spawnEffect(entity, 2);
                  }
                  break;
               case 1000: {
                  int[] spawnInfo = new int[]{-10, ((int[])entity[0])[7], ((int[])entity[0])[8], 0, ((int[])entity[0])[16] & 1, 0};
                  ((Object[][])entity[8])[0] = createEmptyEntry();
                  spawnObject(((Object[][])entity[8])[0], -5, spawnInfo, getSprite(entity));
                  Object[] projectile;
                  resetState(projectile = ((Object[][])entity[8])[0], 11);
                  int[] rect = (int[])entity[9];
                  setPositionXY(projectile, centerX(rect), centerY(rect));
                  int dx = ((int[])activeState[0])[7] - centerX(rect);
                  int dy = ((int[])activeState[9])[1] + 15 - centerY(rect);
                  int duration = ScreenLayout.unitSize + 3;
                  if (((int[])entity[7])[6] == 2) {
                     launchTimed(projectile, dx, dy, duration, 384);
                  } else {
                     launchArc(projectile, dx, dy, 384);
                  }
                  break;
               }
               case 1001:
               case 1002:
                  if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     changeState(entity, 1003);
                  } else if (isOnGround(entity)) {
                     changeState(entity, 110);
                  }
                  break;
               case 1003:
                  skipStateUpdate();
                  if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     if (((int[])entity[0])[21] % 16 == 14) {
                        changeState(entity, 1004);
                        dispatchCommand(activeState, 1025, 125, 0, 0, entity);
                     }
                  } else {
                     changeState(entity, 1);
                  }

                  if (getCurrentAnimation(activeState) == 4 && isAtLastFrame(activeState)) {
                     resetState(activeState, 0);
                  }

                  // keyFirePressed takes priority; keyRightHeld or keyLeftHeld only apply when it is false.
                  if (keyFirePressed) {
                     changeState(entity, 1005);
                  } else if (keyRightHeld || keyLeftHeld) {
                     changeModeAndState(activeState, 65536, 1);
                  }
                  break;
               case 1004:
                  if (getCurrentAnimation(activeState) == 4) {
                     if (isAtLastFrame(activeState)) {
                        resetState(activeState, 0);
                     }
                  } else if (getCurrentAnimation(activeState) != 0) {
                     resetState(activeState, 4);
                  }

                  if (!inRange) {
                     changeState(entity, 1);
                  } else if (!isFacedBy(activeState, entity)) {
                     changeState(entity, 106);
                  }

                  skipStateUpdate();
                  break;
               case 1005:
                  skipStateUpdate();
                  if (getCurrentAnimation(activeState) == 13 && isAtLastFrame(activeState)) {
                     changeState(entity, 1006);
                  }
                  break;
               case 1006:
                  if (getCurrentAnimation(entity) == 4 && isAtLastFrame(entity)) {
                     addTileValue(entity, -250);
                     if (getTileValue(entity) > 0) {
                        snapToFloor(entity);
                        changeState(entity, 106);
                     } else {
                        resetMovement(entity);
                        spawnEffect(entity, 2);
                     }
                  } else {
                     resetState(entity, 4);
                     if (((int[])activeState[0])[7] < ((int[])entity[0])[7]) {
                        setOffsetX(entity, 2048);
                     } else {
                        setOffsetX(entity, -2048);
                     }

                     if (isFacingLeft(activeState)) {
                        disableFlag(entity, 1);
                     } else {
                        enableFlag(entity, 1);
                     }

                     snapToFloor(entity);
                  }

                  setStateWithParam(activeState, 0, 0);
                  break;
               default:
                  break;
            }

            if (isBlocking(entity) && ((int[])entity[0])[19] < 1001) {
               realignEntities(entity, false, true);
            }

            if (((int[])entity[0])[19] == 1003 || ((int[])entity[0])[19] == 1005 || ((int[])entity[0])[19] == 1004) {
               Object[] attached = getSlotState(entity, 0);
               if (attached != null && !testFlag(attached, 4096) && getSprite(attached) == Board.sprites[13] && getCurrentAnimation(attached) == 17) {
                  markIdle(attached);
               } else {
                  createActorWithImage(entity, ((int[])activeState[0])[7], ((int[])activeState[9])[1] - 30, 13, 17, 0);
               }
            }

            commitPendingMove(entity);
            break;
         }
         case 2:
            switch (((int[])entity[0])[19]) {
               case 1:
                  break;
               case 106:
                  faceTowards(entity, activeState);
                  break;
               case 109:
                  clearVelocity(entity);
                  faceTowards(entity, activeState);
                  setStateWithParam(entity, 2, 106);
                  break eventSwitch;
               case 110:
                  faceTowards(entity, activeState);
                  resetState(entity, 1);
                  setMoveDelta(entity, 1024, 0);
                  break eventSwitch;
               case 115:
                  clearVelocity(entity);
                  setStateWithParam(entity, 3, 116);
                  break eventSwitch;
               case 116:
                  resetMovement(entity);
                  spawnDrop(entity, 15);
                  break eventSwitch;
               case 119:
                  setY(entity, ((int[])entity[9])[1]);
                  enableFlag(entity, 2);
                  break eventSwitch;
               case 120:
                  setY(entity, ((int[])entity[9])[3]);
                  disableFlag(entity, 2);
                  break eventSwitch;
               case 1000:
                  clearVelocity(entity);
                  faceTowards(entity, activeState);
                  setStateWithParam(entity, 10, 106);
                  break eventSwitch;
               case 1001:
                  clearVelocity(entity);
                  setStateWithParam(entity, 2, 1002);
                  break eventSwitch;
               case 1002:
                  resetState(entity, 2);
                  break eventSwitch;
               case 1003:
                  clearVelocity(entity);
                  setStateWithFlag(entity, 2);
                  clearVelocity(activeState);
                  snapToFloor(activeState);
                  break eventSwitch;
               case 1004:
                  setStateWithParam(entity, 2, 1003);
                  resetState(activeState, 4);
                  break eventSwitch;
               case 1005:
                  skipStateUpdate();
                  faceTowards(activeState, entity);
                  resetState(activeState, 13);
                  ((int[])entity[6])[0] = 0;
                  ((int[])entity[6])[1] = 0;
                  break eventSwitch;
               default:
                  break eventSwitch;
            }

            resetState(entity, 0);
            clearVelocity(entity);
            break;
         case 7:
            if (((int[])entity[0])[19] != 1006) {
               return true;
            } else {
               return false;
            }
         case 8:
            return false;
         case 11:
            updateFrameTimer(entity, 0, 0);
            realignEntities(entity, false, true);
            break;
         case 1002:
         case 1017:
            if (testFlag(entity, 65536) && getTileValue(entity) - commandArg1 <= 0) {
               setTileValueAlt(entity, 4);
               break;
            }

            if (isBlocking(entity) && ((int[])entity[0])[19] != 116) {
               addTileValue(entity, -commandArg1);
               if (getTileValue(entity) <= 0) {
                  changeState(entity, 115);
               } else {
                  setTileValueAlt(entity, 4);
                  if (((int[])entity[0])[19] == 106) {
                     ((int[])entity[0])[21] = 0;
                  }
               }
            }
            break;
         default:
            break;
      }

      return true;
   }

   public static void finishTurn(Object[] entity) {
      int altValue = getTileValueAlt(entity);
      // State 116 is not drawn, though its child still is.
      if (((int[])entity[0])[19] != 116) {
         syncToListener(entity);
      }

      if (altValue > 0) {
         applyVolume(entity, 128);
      } else {
         updateVolume(entity);
      }

      if (((Object[][])entity[8])[0] != null && !testFlag(((Object[][])entity[8])[0], 4096)) {
         ((Counter)((Object[][])entity[8])[0][10]).transform = ((int[])((Object[][])entity[8])[0][0])[16] & 1;
         syncToListener(((Object[][])entity[8])[0]);
         updateVolume(((Object[][])entity[8])[0]);
      }

   }

   /** Kind 0 adds the pickup's amount to the hero's value, capped at its maximum; kind 1 flags the HUD. */
   static boolean collectPickup(Object[] pickup) {
      if (((Counter)pickup[10]).getPalette() == 0) {
         int amount = ((int[])pickup[6])[0];
         int gain = amount + getTileValue(Board.currentSave) > getTileValueNext(Board.currentSave) ? getTileValueNext(Board.currentSave) - getTileValue(Board.currentSave) : amount;
         addTileValue(Board.currentSave, gain);
      } else if (((Counter)pickup[10]).getPalette() == 1) {
         Board.gameOver = true;
      }

      if (((int[])Board.currentSave[6])[3] <= 0) {
         ((int[])Board.currentSave[6])[3] = 2;
      }

      changeState(pickup, 3);
      long now;
      // frameDeadline moves only when at least 1000 units have passed since the previous update.
      if ((now = Board.getCurrentTime()) - Board.frameDeadline >= 1000L) {
         Board.frameDeadline = now;
      }

      return true;
   }

   /** Type-32 drop homing in on the player (state 2): it is collected once it touches the player. */
   static void collectOnTouch(Object[] drop) {
      if (rectsIntersect((int[])drop[9], (int[])Board.currentSave[9])) {
         collectPickup(drop);
      }
   }

   /** Spawns a drop from the entity; each roll has a 70% chance to add to sparkCount. */
   static void spawnDrop(Object[] entity, int rolls) {
      if (((int[])entity[0])[5] != 70) {
         ++Board.frameLimit;
      }

      Board.randomRange(0, 100);
      if (((int[])entity[0])[5] == 70) {
         // Type 70 always gets exactly one and sets isCompact, so drawDrop plays the counter
         // instead of emitting sparks.
         sparkCount = 1;
      } else {
         sparkCount = 0;

         for(int roll = 0; roll < rolls; ++roll) {
            if (Board.randomRange(0, 100) < 70) {
               ++sparkCount;
            }
         }
      }

      Object[] spawned = allocateFromPool(32, ((int[])entity[0])[7], ((int[])entity[0])[8], 0, 0, Board.sprites[26]);
      // isCompact and sparkCount are static, so spawnDrop must run before drawDrop for the same
      // spawn; a later call overwrites both.
      isCompact = false;
      if (((int[])entity[0])[5] == 70) {
         isCompact = true;
      }

      ((int[])spawned[6])[0] = 125;
      ((int[])spawned[6])[1] = 76800;
      ((int[])spawned[6])[2] = 100;
      ((int[])spawned[6])[3] = Board.randomRange(-10, 10);
      ((int[])spawned[6])[4] = Board.randomRange(-10, 10);
      ((int[])spawned[0])[7] = ((int[])entity[9])[0] + ((int[])entity[9])[2] >> 1;
      ((int[])spawned[0])[8] = ((int[])entity[9])[1] + ((int[])entity[9])[3] >> 1;
      setFlag(spawned, 2);
      int animation = Board.randomRange(0, 3);
      if (((int[])entity[0])[5] == 70) {
         animation = 6;
      }

      resetState(spawned, animation);
      int chance = Board.randomRange(0, 100);
      if (((int[])entity[0])[5] != 70 && chance < 100 * (getTileValueNext(activeState) - getTileValue(activeState)) / getTileValueNext(activeState) >> 2) {
         ((Counter)spawned[10]).setPalette(0);
      } else {
         ((Counter)spawned[10]).setPalette(((int[])entity[0])[5] == 70 ? ((Counter)entity[10]).getPalette() : 1);
      }

      ((int[])Board.currentSave[6])[10] += 3;
      Board.gameOver = true;
   }

   static void drawDrop(Object[] entity) {
      if (isCompact) {
         ((Counter)entity[10]).setPosition(((int[])entity[0])[7] - Board.cameraX, ((int[])entity[0])[8] - Board.cameraY);
         ((Counter)entity[10]).update();
         return;
      }

      ((Counter)entity[10]).setPalette(1);
      // The count rounds up by halves: sparkCount 5 gives 3 shots and 0 gives none.
      int count = sparkCount / 2 + sparkCount % 2;

      for(int shot = 0; shot < count; ++shot) {
         int x = ((int[])entity[0])[7] + ((int[])entity[0])[22] * ((int[])entity[6])[3] / 500 + Board.randomRange(-10, 10);
         int y = ((int[])entity[0])[8] + ((int[])entity[0])[22] * ((int[])entity[6])[4] / 500 + Board.randomRange(-10, 10);
         getSprite(entity).drawFrame(Board.graphics, 0, x - Board.cameraX, y - Board.cameraY, 0);
      }

   }

   public static boolean updateContactToggle(Object[] entity, int event) {
      switch(event) {
         case 0:
            switch(((int[])entity[0])[19]) {
               case 0:
                  if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     changeState(entity, 1);
                  }
                  break;
               case 1:
                  if (!rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     changeState(entity, 3);
                  }

                  commitPendingMove(entity);
                  break;
               case 2:
                  if (!rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     changeState(entity, 3);
                  }
                  break;
               case 3:
                  commitPendingMove(entity);
                  break;
               default:
                  break;
            }
            break;
         case 2:
            switch(((int[])entity[0])[19]) {
               case 0:
                  resetState(entity, 0);
                  break;
               case 1:
                  setStateWithParam(entity, 1, 2);
                  break;
               case 2:
                  resetState(entity, 2);
                  break;
               case 3:
                  setStateWithParam(entity, 3, 0);
                  break;
               default:
                  break;
            }
            break;
         case 6:
            if (getCurrentAnimation(entity) == 4) {
               changeState(entity, 4);
            }
            break;
         default:
            break;
      }

      return true;
   }

   /** Applies a hit to the entity unless it is in state 1002. */
   static void applyHit(Object[] entity) {
      if (((int[])entity[0])[19] != 1002) {
         if (hasFlag(activeState, 256)) {
            addTileValue(entity, -(getTileValueNext(entity) + 2) / 3);
         } else if (getCurrentAnimation(entity) < 9 || getCurrentAnimation(entity) > 11) {
            addTileValue(entity, -commandArg1);
         }

         if (getTileValue(entity) <= 0) {
            changeState(entity, 114);
            Board.playEffect(21);
         } else if (((int[])entity[0])[19] == 106) {
            Board.playEffect(20);
            if (getCurrentAnimation(entity) < 9 || getCurrentAnimation(entity) > 11) {
               ((Counter)entity[10]).setAnimation(9, 1);
            } else if (getCurrentAnimation(entity) == 9 && ((Counter)entity[10]).isFinished()) {
               if (((int[])entity[0])[12] == 0) {
                  ((Counter)entity[10]).setAnimation(10, -1);
               } else {
                  ((Counter)entity[10]).setAnimation(11, -1);
               }
            }

            setTileValueAlt(entity, -1);
         } else {
            Board.playEffect(21);
            setTileValueAlt(entity, 4);
         }
      }

   }

   /** Takes value off the unit's health at once, without addTileValue's scaling for the player. */
   static void subtractHealth(Object[] unit, int value) {
      setTileValue(unit, getTileValue(unit) - value);
   }


	/**
	 * Tests each non-empty part of sprite frame 4, moved to the entity position, against the
	 * activeState box. Returns on the first overlap. rectBuffer is shared scratch and is overwritten on
	 * every call.
	 */
	private static boolean partHitsActive(
		Object[] entity,
		Sprite sprite,
		int tick,
		int currentDir) {

		for( int t =0 ; t < sprite.getFrameCount( 4 ) ; t++  ){

			if( sprite.getBoxCount( sprite.getFrameId( 4 , t ) ) <= 0 ){
				continue;
			}

			// part box moved to the entity position
			computeRect(entity, sprite, rectBuffer, 4, t, 0, ((int[]) entity[0])[16] & 7);
			rectBuffer[0] += ((int[]) entity[0])[7];
			rectBuffer[1] += ((int[]) entity[0])[8];
			rectBuffer[2] += ((int[]) entity[0])[7];
			rectBuffer[3] += ((int[]) entity[0])[8];

			if( rectsIntersect( rectBuffer , ( int[] ) activeState[ 9 ] ) ){
				return true;
			}
		}
		return false;
	}

	static boolean updateCollisions(Object[] entity) {
		faceTowards(entity, Board.currentSave);
		boolean hit;
		if (!(hit = partHitsActive(entity, getSprite(entity), 4, 0))) {
			hit = rectsIntersect((int[]) entity[9], ( int[] ) activeState[ 9 ] );
		}
		final boolean partHit = partHitsActive(entity, getSprite(entity), 4, 0) & ((int[]) entity[6])[1] != 109;

		if( ((int[]) entity[6])[0] > 30 ) {
			if (hit)
				changeState(entity, 105);
			else if (partHit)
				changeState(entity, 109);
		}

		return hit | partHit;
	}

	public static boolean isTurnDone(Object[] entity) {
		if (((int[]) entity[0])[5] != 56)
			return false;

		if (getTileValue(entity) <= ((int[]) entity[7])[6]) {
			if (((int[]) entity[0])[19] == 106
				|| ((int[]) entity[0])[19] == 1001)
				changeState(entity, 1002);
			return true;
		}
		return false;
	}

	public static void drawHealthBar(Object[] entity) {
		if (((int[]) entity[7])[6] < 0)
			return;

		final Graphics g = Board.graphics;
		final int hbarWidth = ScreenLayout.HUD_LIFE_BAR_WIDTH, hbarX = ScreenLayout.HUD_LIFE_BAR_X, hbarY = ScreenLayout.HUD_LIFE_BAR_Y;
		g.setColor(0xff00ff00);
		g.fillRect(hbarX, hbarY, hbarWidth + 2, 10);
		g.setColor(0xffff0000);
		g.fillRect(hbarX + 1, hbarY + 1, (getTileValue(entity) * hbarWidth) / ( getTileValueNext( entity )), 8);
	}

	public static void drawShadow(Object[] entity) {
		if (!Board.isLowQuality()) {
			final int posX = (((int[]) entity[9])[0] + ((int[]) entity[9])[2]) >> 1;
			final int posY = ((int[]) entity[0])[8];
			Board.graphics.fillArc(posX - Board.cameraX - 30, posY - Board.cameraY - 10, 60, 20, 0, 360);
		}
		syncToListener(entity);
	}

	/** Debug overlay: outlines the entity box in screen space. */
	static void drawDebug(Object[] entity) {
		final int[] box = (int[]) entity[9];
		if (box != null)
			Board.graphics.drawRect(box[0] - Board.cameraX, box[1] - Board.cameraY, box[2] - box[0], box[3] - box[1]);
	}

	static boolean isOnGround(Object[] entity, int distance) {
		// Only horizontal distance counts, and only when isFacedBy holds. The limit is strict.
		if (isFacedBy( activeState , entity))
			return (Math.abs(((int[]) activeState[0])[7] - ((int[]) entity[0])[7]) < distance);
		return false;
	}

	static void launchTimed(Object[] entity, int dx, int dy,
			int ticks, int converge) {
		// Values carry 8 fractional bits. With ticks 4, dx 10 gives offsetX 640, and dy 0
		// gives (0 - 3072) / 4 = -768. ticks must not be zero.
		final int offsetY = (((dy << 8)) - ((ticks * 384 * ticks) >> 1)) / ticks;
		final int offsetX = (dx << 8) / ticks;
		setOffsets(entity, offsetX, offsetY);
		setVelocity(entity, 0, 384);
	}

	public static void updateFrame(Object[] entity) {
		final int altValue = getTileValueAlt(entity);
		if (((int[]) entity[0])[19] != 116)
			syncToListener(entity);

		if (altValue > 0)
			applyVolume(entity, 128);
		else
			updateVolume(entity);

		if (((Object[][]) entity[8])[0] != null
			&& !testFlag( ((Object[][]) entity[8])[0], 4096 ) ) {
			((Counter) ((Object[][]) entity[8])[0][10]).transform = ((int[]) ((Object[][]) entity[8])[0][0])[16] & 1;
			syncToListener(((Object[][]) entity[8])[0]);
			updateVolume(((Object[][]) entity[8])[0]);
		}
	}

	static void launchArc(Object[] entity, int dx, int dy,
			int transitionStep) {
		final int radius = Board.sqrt((dy << 8 << 9) / 384);
		final int offsetY = 0;
		final int offsetX = (dx << 8) / ((radius >> 4) + 1);
		setOffsets(entity, offsetX, offsetY);
		setVelocity(entity, 0, 384);
	}

	public static void updateCameraFollow(Object[] entity) {
		if (getCurrentAnimation(entity) != 1) {
			if (cameraOffset[2] > 0) {
				((Counter) entity[10]).setPosition(
					((int[]) entity[0])[7]
						- Board.cameraX
						+ cameraOffset[0],
					((int[]) entity[0])[8]
						- Board.cameraY
						+ cameraOffset[1]);

				((Counter) entity[10]).draw();
			}

			updateVolume(entity);
			syncToListener(entity);
		}
	}

	public static boolean onKeyEvent(Object[] entity, int event) {
		switch (event) {
			case -2:
			case -1: {
				((int[]) entity[0])[9] = 50;
				enableFlag(entity, 32768);
				setOffsetX(entity, ((int[]) entity[7])[7] << 8);

				if (!hasFlag(entity, Integer.MIN_VALUE)) {
					// extra pieces needed to cover the whole span
					final int span = Board.abs(((int[]) entity[7])[2] - ((int[]) entity[7])[8]);
					final int pieceCount = span / ((int[]) entity[7])[6] + (span % ((int[]) entity[7])[6] == 0 ? 1 : 2);
					for (int i = 1; i < pieceCount; i++) {
						final Object[] piece;
						enableFlag(piece = allocateWithMode(67, 1, (int[]) entity[7], null), 32768);
						enableFlag(piece, 2097152);
						setOffsetX(piece, ((int[]) entity[7])[7] << 8);
						setY(piece, ((int[]) entity[7])[2] + (((int[]) entity[7])[7] > 0 ? 1 : -1) * i * ((int[]) entity[7])[6]);
						setFlag(piece, Integer.MIN_VALUE);
						wrapIntoSpan(piece);
					}
				}
			} break;
			case 0: {
				wrapIntoSpan(entity);
				refreshAll(entity);
			} break;
		}
		return true;
	}

	// wraps the y position back into the span when it runs past its end
	private static void wrapIntoSpan(final Object[] entity) {
		if (((int[]) entity[7])[7] < 0) {
			if (((int[]) entity[0])[8] <= ((int[]) entity[7])[8]) {
				final int nDiff = (((int[]) entity[7])[2] - ((int[]) entity[0])[8]) % ((int[]) entity[7])[6];
				final int diff = ( ((int[]) entity[7])[6] - nDiff ) % ((int[]) entity[7])[6];
				setY(entity, ((int[]) entity[7])[2] + ((int[]) entity[7])[6] + diff);
			}
		}else if (((int[]) entity[7])[7] > 0) {
			if (((int[]) entity[0])[8] >= ((int[]) entity[7])[8] + ((int[]) entity[7])[6]) {
				final int nDiff = (((int[]) entity[0])[8] - ((int[]) entity[7])[2]) % ((int[]) entity[7])[6];
				setY(entity, ((int[]) entity[7])[2] - (((int[]) entity[7])[6] - nDiff));
			}
		}
	}

	public static void updateCursorPosition(Object[] entity) {
		if (entity[10] != null) {
			((Counter) entity[10]).setPosition(((int[]) entity[0])[7] - Board.cameraX, ((int[]) entity[0])[8] - Board.cameraY );
			((Counter) entity[10]).draw();
		}
	}

	public static boolean handleSelectKey(Object[] entity, int event) {
		switch (event) {
			case -2:
			case -1: {
				if (((int[]) entity[7])[6] == 0)
					((Counter) entity[10]).setAnimation(1, -1);
				else
					((Counter) entity[10]).setAnimation(0, -1);
			} break;
			case 0: {
				// The activeState box height, in 1/256 units, less 15 pixels. The reach test below is
				// 40 pixels.
				final int offsetY = ((((int[]) activeState[9])[3] - ((int[]) activeState[9])[1]) << 8) - 3840;
				final int distanceToTarget = approxDistance(((int[]) activeState[0])[14] - ((int[]) entity[0])[14],
					((int[]) activeState[0])[15] - ((int[]) entity[0])[15] - offsetY);
				if (activeState != null && distanceToTarget <= (40 << 8))
				{
					spawnDrop( entity, 1 );
					resetMovement(entity);
				}
			} break;
		}
		return true;
	}

	static boolean handleActionEvent(Object[] entity, int event) {
		switch (event) {
			case 0: {
				switch (((int[]) entity[0])[19]) {
					case 2: {
						markIdle(entity);
						if (((int[]) entity[0])[22] > 2000)
							changeState(entity, 3);
					} break;
					case 5: {
						resetMovement(entity);
					} break;
					default: {
						markIdle(entity);
						commitPendingMove(entity);
					} break;
				}
			} break;
			case 2: {
				switch (((int[]) entity[0])[19]) {
					case 0: {
						changeState(entity, 1);
					} break;
					case 1: {
						changeState(entity, 2);
					} break;
					case 3: {
						changeState(entity, 4);
					} break;
					case 4: {
						changeState(entity, 5);
					} break;
				}
			} break;
		}
		return true;
	}

	public static void drawDialogBox(Object[] entity) {
		if (((int[]) entity[0])[19] == 2) {
			final int textBoxWidth = ScreenLayout.rightEdge;
			final int textIndex = ((int[]) entity[6])[0];
			final int lineCount;
			String text ;
			final short layout[] = Board.sprites[69].
				wrapText( text = Board.getStringAt((1 + Board.levelIndex), textIndex).toUpperCase(), textBoxWidth, -1);
			final int boxWidth = textBoxWidth + 4;
			final int boxHeight = ((lineCount = layout[0]) + 2) * 14;
			final int boxPosX = ((ScreenLayout.screenWidth - boxWidth) / 2) - 1;
			final Graphics g = Board.graphics;
			g.setColor(0);
			g.fillRect(boxPosX, 35, boxWidth + 3, boxHeight + 3);
			g.setColor(0xf8e8);
			g.drawRect(boxPosX + 1, 36, boxWidth, boxHeight);
			g.setColor(0xffffff);
			g.drawRect(boxPosX + 2, 37, boxWidth - 2, boxHeight - 2);

			Board.sprites[69].drawString(
				g, Board.getString(72), ScreenLayout.halfWidth, 57, Graphics.BOTTOM | Graphics.HCENTER);

			((int[]) entity[6])[1] = layout[1 + (lineCount - 1)*3];

			Board.sprites[69].drawWrapped
			(g, text, layout, ScreenLayout.halfWidth, 64, 0, 5, Graphics.TOP | Graphics.HCENTER, ((int[]) entity[6])[1]);
		}
	}

	public static boolean handleMenuEvent(Object[] entity, int event) {

		switch (event) {
			case -1:
			{
				((int[]) entity[0])[9] = ((int[]) entity[7])[7];
				((Counter) entity[10]).setAnimation(((int[]) entity[7])[6], -1);
			}break;
			case 0: {
				commitPendingMove(entity);
			} break;
			case 2: {
				switch (((int[]) entity[0])[19]) {
					case 114: {
						setStateWithParam(entity, 25, 115);
					} return true;
					case 115: {
						setStateWithParam(entity, 68, 116);
						spawnEffect(entity, 2);
					} return true;
					case 116: {
						resetMovement(entity);
					} return true;
					default:
						return true;
				}
			}
		}
		return true;
	}
}
