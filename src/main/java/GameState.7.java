public final class GameState implements Settings, ScreenLayout, Config {

    static Object[] activeState;
    static Object[][] frames = new Object[4][];
    static int[] counters = new int[4];

    // Entity registry: up to 25 slots, scanned until the first empty one
    static Object[][] objectSlots = new Object[25][];
    static Object[][] candidateObjects = new Object[25][];

    static boolean dirty = false;

    public static int baseSpeed = 7;
    public static int cellSize2 = 15;
    public static int cooldownFrames = 6;

    public static boolean hasTarget;
    public static boolean climbing;
    public static boolean hoverEnabled;
    public static boolean dirty2;
    public static boolean isActive;
    public static boolean isHidden;
    public static boolean isLocked;
    public static boolean isVisible;
    public static boolean hurt;
    public static boolean dying;

    public static boolean isBlocked;
    public static boolean cursorFlag;

    public static int lastIndex = -1;

    static Object[][][] animationFrames = new Object[15][][];

    static int[] rectBuffer = new int[4];
    static int[] moveOffsetsY = new int[4];

    static boolean isRunning2;

    public static boolean delayExpired = false;

    public static boolean isMuted = false;

    public static boolean isEnabled = true;

    public static boolean debugMode = false;

    public static int defaultTimeout = -86065491;

    public static int elapsedTicks;

    public static int offsetSteps;

    public static int bufferSize2 = 1024;

    public static boolean isFrozenState = false;

    public static int defaultCost = -86065491;

    public static int spawnDelay = -86065491;
    public static int spawnOffset = -86065491;

    private static int[] speedSteps = {300, 400, 500};

    static final int[] sentinelValues = {-86065491, -86065491, 5};

    private static int pendingFlags;

    private static int lockFlags;

    static Object[] cachedOrder = null;

    static Object[] hitSprite = null;

    static Object[][] entityTable = new Object[15][];

    // Message entity of the last dispatched command
    static Object[] hoverEntity = null;

    // Command number and arguments of the last dispatched command
    static int dirtyLeft, dirtyTop;
    static int dirtyRight, dirtyBottom;

    static int[] boundsBuffer = new int[4];

    static final int[] collisionTable = {3, 0, 30, 2, 30, 65, 1, 65, 80, 0, 80, 170};

    static final int[] moveStepTable;

    /**
     * Runs command {@code cmd} on {@code entity}; unknown commands from 1000 up are forwarded as events.
     * The command and its arguments are kept in the dirty* fields and {@link #hoverEntity}.
     */
    public static void dispatchCommand(Object[] entity, int cmd, int hitTag, int tier, int variant, Object[] msg) {
        // These fields are written before the switch, so a nested dispatch from case 6, 7 or 99
        // overwrites them. After case 6 matches anything, dirtyLeft reads 4, not 6.
        dirtyLeft = cmd;

        dirtyTop = hitTag;
        dirtyRight = tier;
        dirtyBottom = variant;

        hoverEntity = msg;

        switch (cmd) {

            case 1:
                toggleActive(entity);
                break;

            case 2:
                disableFlag(entity, 32);
                break;

            case 3:
                enableFlag(entity, 32);
                break;

            case 4:
                EntityLogic.handleEvent(entity, 1029, -1, -1);
                break;

            case 5:
                EntityLogic.handleEvent(entity, 1022, -1, -1);
                break;

            case 6: {
                Object[] next;
                for (Object[] cur = frames[1]; cur != null; cur = next) {
                    // The next link is read before the command runs, so the walk goes on from the
                    // link as it was, even if the command changes cur[2].
                    next = (Object[]) cur[2];
                    if (!testFlag(cur, 32) && !testFlag(cur, 4096) && ((int[]) cur[0])[5] == 13) {
                        dispatchCommand(cur, 4, hitTag, tier, variant, msg);
                    }
                }
                break;
            }

            case 7: {
                Object[] next;
                for (Object[] cur = frames[1]; cur != null; cur = next) {
                    next = (Object[]) cur[2];
                    if (!testFlag(cur, 32) && !testFlag(cur, 4096) && ((int[]) cur[0])[5] == 1 && ((int[]) cur[0])[19] == 6) {
                        dispatchCommand(cur, 4, hitTag, tier, variant, msg);
                    }
                }
                break;
            }

            case 8: {
                // A nonzero tier stops all sounds first. Variant bit 0 gives flagA and bit 1 gives
                // flagB, so variant 3 sets both. The entity's [7][9] sound starts before the
                // hitTag sound.
                boolean stopFirst = tier != 0;
                boolean flagA = (variant & 1) != 0;
                if (stopFirst) {
                    Board.stopSounds();
                }
                boolean flagB = (variant & 2) != 0;
                Board.startSound(Board.getSound(((int[]) entity[7])[9]), flagA, flagB, true);
                Board.startSound(Board.getSound(hitTag), flagA, flagB, true);
                break;
            }

            case 9:
                setFlag(activeState, 1);
                break;

            case 13:
                Board.playSound(29);
                break;

            case 14:
                // hitTag -1 stops movement and leaves the case before flag 8 is touched.
                if (hitTag == -1) {
                    Board.moveDir = 0;
                    clearFlag(Board.rowBuffer, ((int[]) entity[0])[17]);
                    clearVelocity(entity);
                    clearFlag(entity, ((int[]) entity[0])[17]);
                    if (((int[]) entity[0])[5] == 74) {
                        moveToX(entity, 2);
                    }
                    break;
                }
                // hitTags 0 and 9 move in the negative direction, and 3 and 6 in the positive one.
                // The size is 3 unless tier gives it, so hitTag 0 with tier 5 sets -5. Other
                // hitTags leave moveDir unchanged but still set or clear flag 8.
                if (hitTag == 0) {
                    Board.moveDir = -3;
                    if (tier != 0) {
                        Board.moveDir = -tier;
                    }
                    setFlag(entity, 4);
                } else if (hitTag == 3) {
                    Board.moveDir = 3;
                    if (tier != 0) {
                        Board.moveDir = tier;
                    }
                    setFlag(entity, 2);
                } else if (hitTag == 6) {
                    Board.moveDir = 3;
                    if (tier != 0) {
                        Board.moveDir = tier;
                    }
                    setFlag(entity, 4);
                } else if (hitTag == 9) {
                    Board.moveDir = -3;
                    if (tier != 0) {
                        Board.moveDir = -tier;
                    }
                    setFlag(entity, 2);
                }
                if (variant == 1) {
                    setFlag(entity, 8);
                } else {
                    clearFlag(entity, 8);
                }
                break;

            case 15:
                EntityLogic.handleEvent(activeState, 1012, 0, 0);
                break;

            case 20:
                setFlag(activeState, 32);
                break;

            case 41:
                // hitTag << 8 multiplies by 256, so hitTag 3 sends 768.
                EntityLogic.handleEvent(activeState, 1014, hitTag << 8, 0);
                break;

            case 42:
                EntityLogic.handleEvent(activeState, 1019, hitTag << 8, 0);
                break;

            case 45:
                // Every matching entity gets the same 100, and the loop ends at the first empty
                // slot.
                int step = 100;
                for (int i = 0; i < objectSlots.length; i++) {
                    Object[] en = objectSlots[i];
                    if (en == null) {
                        break;
                    }
                    if (((int[]) en[0])[5] == 11 || ((int[]) en[0])[5] == 37
                            || ((int[]) en[0])[5] == 36 || ((int[]) en[0])[5] == 77) {
                        ((int[]) en[0])[9] = step;
                        moveTo(en, 0x10000, 114);
                    }
                }
                break;

            case 46:
                EntityLogic.handleEvent(activeState, 1020, hitTag << 8, 0);
                break;

            case 49:
                isEnabled = !isEnabled;
                // The counters reset only when the toggle turns it on.
                if (isEnabled) {
                    elapsedTicks = 0;
                    offsetSteps = 0;
                }
                break;

            case 50:
                isMuted = !isMuted;
                // bufferSize2 is set whichever way isMuted flips; hitTag 4 gives 1024.
                bufferSize2 = hitTag << 8;
                break;

            case 51:
                defaultTimeout = hitTag;
                // Only tiers 1 and 0 change bufferSize2: 1 stores the wrapped value and 0 its
                // negation. Other tiers keep it.
                if (tier == 1) {
                    bufferSize2 = Board.wrapValue(bufferSize2);
                }
                if (tier == 0) {
                    bufferSize2 = -Board.wrapValue(bufferSize2);
                }
                break;

            case 52:
                delayExpired = !delayExpired;
                break;

            case 58: {
                Object[] ent = allocateFromPool(-13, 0, 0, 0, 0, Board.unitTemplates[13]);
                ((int[]) ent[6])[0] = hitTag;
                ((int[]) ent[6])[1] = 0;
                Board.unitTemplates[69].setValue(Board.makeKey(1 + Board.currentLevel, hitTag));
                ((int[]) ent[6])[2] = Sprite.currentTick() + 10;
                ((int[]) ent[6])[3] = tier;
                enableFlag(ent, 768);
                moveToX(ent, 1);
                ((int[]) ent[0])[9] = 1001;
                break;
            }

            case 64:
                Board.hasPendingMove = true;
                Board.pendingMoveId = hitTag;
                Board.queueMove(0, 1 + Board.currentLevel, tier, variant);
                break;

            case 65:
                isFrozenState = true;
                spawnDelay = hitTag;
                spawnOffset = tier;
                if (!debugMode) {
                    defaultCost = Board.defaultIndex;
                } else defaultCost = Board.lastIndexValue;
                break;

            case 66:
                moveTo(entity, 0x10000, 0x72);
                break;

            case 69:
                // Only hitTag 1 and 0 act. Value 0 also toggles isEnabled and sets bufferSize2
                // from tier.
                if (hitTag == 1) {
                    moveTo(activeState, 0x10000, 0);
                } else if (hitTag == 0) {
                    moveTo(activeState, 0x80000, 0);
                    isEnabled = !isEnabled;
                    bufferSize2 = tier << 8;
                    if (isEnabled) {
                        elapsedTicks = 0;
                        offsetSteps = 0;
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
                // Unlisted commands below 1000 do nothing beyond the fields recorded above.
                if (cmd >= 1000) {
                    EntityLogic.handleEvent(entity, cmd, -1, -1);
                }
                break;
        }
    }

    /**
     * Unless flag 4096 is set on {@code ent}, dispatches the command stored in ent[7] to its target
     * (or to {@code cb} when there is none), then posts the event stored in ent[7][7] to {@code cb}.
     * @param ent entity whose ent[7] holds the target id, command, arguments and reply event
     * @param cb  message entity, also the fallback target
     */
    public static void resolveAction(Object[] ent, Object[] cb) {
        Object[] target;
        if (!testFlag(ent, 4096)) {
            int targetId = ((int[]) ent[7])[2];
            // Target id -1 skips the lookup. An id that findById does not resolve also falls back
            // to cb.
            target = targetId == -1 ? null : findById(targetId);
            if (target == null) {
                target = cb;
            }

            dispatchCommand(target, ((int[]) ent[7])[3], ((int[]) ent[7])[4], ((int[]) ent[7])[5], ((int[]) ent[7])[6], cb);

            // One-shot actions are disabled after running
            if ((((int[]) ent[7])[1] & 1) != 0) {
                enableFlag(ent, 4096);
            }
        }

        // The reply event is posted even when flag 4096 skipped the dispatch, so a spent one-shot
        // action still answers cb.
        EntityLogic.postEvent(cb, ((int[]) ent[7])[7]);
    }

    /**
     * Writes the active state's values, the pending flags and the camera into the board's state table.
     */
    static void updateStatsCache() {
        int i;
        for (i = 0; i < 42; i++) {
            // Each cell takes 4 bytes, so value i sits at offset 4 * i. The 42 values fill offsets
            // 0 to 164, and the extra fields start at 168.
            Board.writeCell(Board.stateTable, (0 << 2) + (i << 2), ((int[]) activeState[6])[i]);
        }
        Board.writeCell(Board.stateTable, 168, ((int[]) activeState[0])[16]);
        Board.writeCell(Board.stateTable, 172, ((int[]) activeState[0])[17]);
        Board.writeCell(Board.stateTable, 176, pendingFlags);
        Board.writeCell(Board.stateTable, 180, lockFlags);
        Board.writeCell(Board.stateTable, 184, (int) Board.cameraX);
        Board.writeCell(Board.stateTable, 188, (short) Board.cameraY);
    }

    public static Object[] getPrimarySlot(Object[] ent) {
        int type = ((int[]) ent[0])[5];
        return ((Object[][]) ent[8])[0 + EntityLogic.getTableValueA(type, 3)];
    }

    static void refreshAll(Object[] ent) {
        BattleAi.assignSlot(ent, true, true, true, 0);
    }

    // Pushes the player and the entity apart horizontally when their boxes overlap
    static void realignEntities(Object[] rect, boolean force, boolean setTarget) {
        int[] rect2;
        int cy, cx, sy, sx;

        int[] player = (int[]) Board.playerUnit[9];
        // Shift binds looser than +, so this is (left + right) >> 1. A box from 30 to 50 has
        // centre 40.
        int rightX = ((int[]) rect[9])[0] + ((int[]) rect[9])[2] >> 1;
        int otherX = (rect2 = player)[0] + rect2[2] >> 1;

        // A box whose left equals its right has no width and is never pushed.
        if (((int[]) rect[9])[0] == ((int[]) rect[9])[2]) {
            return;
        }
        if (!rectsIntersect((int[]) rect[9], (int[]) Board.playerUnit[9])) {
            return;
        }

        // The player's centre is at or left of this box's centre and the player moves right, so
        // the player is pushed back left by the overlap. Player right 60 and box left 52 move the
        // player 8 to the left.
        if (otherX <= rightX && ((int[]) Board.playerUnit[0])[12] > 0) {
            ((int[]) Board.playerUnit[0])[7] -= player[2] - ((int[]) rect[9])[0];
            // Column where the player's left edge lands, in cells of 15. A left edge of 47 gives
            // column 3.
            sx = (player[0] - (player[2] - ((int[]) rect[9])[0])) / 15;
            sy = player[1] / 15;
            cx = sx;
            cy = sy;
            // If that cell holds 12 or more and the box moves left, the box's x is set from its
            // own [0][0].
            if (Board.cellValue(cx, cy) >= 12 && ((int[]) rect[0])[12] < 0) {
                setX(rect, ((int[]) rect[0])[0]);
            }
        } else if (otherX >= rightX && ((int[]) Board.playerUnit[0])[12] < 0) {
            ((int[]) Board.playerUnit[0])[7] += ((int[]) rect[9])[2] - (rect2 = player)[0];
            // Mirror case: the player is at or right of the box and moving left, so it is pushed
            // right by box right minus player left.
            sx = (player[2] + (((int[]) rect[9])[2] - (rect2 = player)[0])) / 15;
            sy = player[1] / 15;
            cx = sx;
            cy = sy;
            if (Board.cellValue(cx, cy) >= 12 && ((int[]) rect[0])[12] > 0) {
                setX(rect, ((int[]) rect[0])[0]);
            }
        } else {
            // Neither is moving into the other. With force only the box moves. Otherwise the box
            // moves only when the player's landing cell is 12 or more and the box heads toward the
            // player; in every other case the player moves.
            if (force) {
                if (otherX <= rightX) {
                    ((int[]) rect[0])[7] += player[2] - ((int[]) rect[9])[0];
                } else {
                    ((int[]) rect[0])[7] -= ((int[]) rect[9])[2] - (rect2 = player)[0];
                }
            } else {
                if (otherX <= rightX) {
                    sx = (player[0] - (player[2] - ((int[]) rect[9])[0])) / 15;
                    sy = player[1] / 15;
                    cx = sx;
                    cy = sy;
                    if (Board.cellValue(cx, cy) >= 12 && ((int[]) rect[0])[12] < 0) {
                        ((int[]) rect[0])[7] += player[2] - ((int[]) rect[9])[0];
                    } else {
                        ((int[]) Board.playerUnit[0])[7] -= player[2] - ((int[]) rect[9])[0];
                    }
                } else if (otherX >= rightX) {
                    sx = (player[2] + (((int[]) rect[9])[2] - player[0])) / 15;
                    sy = player[1] / 15;
                    cx = sx;
                    cy = sy;
                    if (Board.cellValue(cx, cy) >= 12 && ((int[]) rect[0])[12] > 0) {
                        ((int[]) rect[0])[7] -= ((int[]) rect[9])[2] - player[0];
                    } else {
                        ((int[]) Board.playerUnit[0])[7] += ((int[]) rect[9])[2] - player[0];
                    }
                }
            }
        }
        // Both boxes are rebuilt after any push so later overlap tests see the new x values.
        computeHitbox(Board.playerUnit);
        computeHitbox(rect);
    }

    static boolean isDone(Object[] obj) {
        return isBlockedAt(obj, 4);
    }

    static Object[] getSecondarySlot(Object[] ent) {
        int type = ((int[]) ent[0])[5];
        return ((Object[][]) ent[8])[0 + EntityLogic.getTableValueA(type, 5)];
    }

    /**
     * Reacts to a state result of an entity; for result 0 it advances the entity
     * according to its mode in ent[0][19]. Always returns true.
     */
    public static boolean handleStateChange(Object[] ent, int state, int flags) {
        switch (state) {
            case -2:
            case -1:
                enableFlag(ent, 1 << 15);
                break;
            case 4:
                if ((flags & 32) == 0) {
                    break;
                }
                // A zero in ent[7][10] blocks this step; the same slot is mode 1's limit below.
                if (((int[]) ent[7])[10] == 0) {
                    break;
                }
                moveToX(ent, 1);
                break;
        }
        // State 0 has no case in the switch above and is handled here by mode. Mode 2 calls
        // moveToX(4) once [0][22] reaches ent[7][7]. Mode 4 calls moveToX(0) at once. Mode 1 calls
        // moveToX(0) once [0][22] reaches ent[7][10].
        if (state == 0) {
            switch (((int[]) ent[0])[19]) {
                case 2:
                    int attackMax = ((int[]) ent[7])[7];
                    if (((int[]) ent[0])[22] >= attackMax) {
                        moveToX(ent, 4);
                    }
                    break;
                case 4:
                    moveToX(ent, 0);
                    break;
                case 1:
                    int missMax = ((int[]) ent[7])[10];
                    if (((int[]) ent[0])[22] >= missMax) {
                        moveToX(ent, 0);
                    }
                    break;
            }

        }
        return true;
    }

    /**
     * Spawns a unit at the position of {@code ent}, moving along {@code angle}.
     */
    public static Object[] createUnit(Object[] ent, int cellIdx, int tileImageId, int x, int y, int angle) {
        // This equals 8 times the table value exactly, since 2048 is 8 × 256. A sinOf result of 3
        // gives 24.
        int dy = 2048 * Board.sinOf(angle) >> 8;
        int dx = 2048 * Board.cosOf(angle) >> 8;
        Object[] ctx = allocateFromPool(-2, ((int[]) ent[0])[7], ((int[]) ent[0])[8], 0, 0, Board.unitTemplates[10]);
        ((int[]) ctx[0])[12] = dx;
        ((int[]) ctx[0])[13] = dy;
        ((int[]) ctx[6])[4] = 0;
        ((int[]) ctx[6])[5] = 100;
        ((int[]) ctx[6])[0] = -3;
        ((int[]) ctx[6])[1] = -3;
        ((int[]) ctx[6])[2] = 3;
        ((int[]) ctx[6])[3] = 3;
        ((Counter) ctx[10]).setDefaultIndex(1);
        moveAlongAxis(ctx, 6, angle, Board.toAngle(15));
        setPosition(ctx, x, y);
        return ctx;
    }

    /**
     * Picks the entity's direction frame from {@code angle}, quantised by {@code step},
     * and sets flag 1 for angles between minPos and maxView.
     */
    private static void moveAlongAxis(Object[] entity, int base, int angle, int step) {
        int mirror;
        int dirCode;
        int lane;
        int half = step;
        mirror = 0;
        int limit = 6;
        int slices = angle;
        // A single addition of wrapSize only normalises angles down to -wrapSize.
        if (angle < 0) {
            slices += Board.wrapSize;
        }
        if (slices > Board.maxPos) {
            mirror = 1;
            slices = Board.wrapSize - slices;
        }
        if ((lane = slices > Board.minPos ? 1 : 0) != 0) {
            slices = Board.maxPos - slices;
        }
        // half >> 1 is half a step, and -half >> 1 is (-half) >> 1, which floors. For step 15,
        // positive values add 7 and negative values subtract 8 before dividing. Slices 22 gives
        // (22 + 7) / 15 = 1, and slices 7 gives 0.
        int quantised = (dirCode = slices + (slices > 0 ? half >> 1 : -half >> 1)) / half;
        if (mirror != 0) {
            quantised = -quantised;
        }
        // The frame is 6 plus the signed step count, so mirrored angles pick frames below 6.
        resetState(entity, limit + quantised);
        // The angle is normalised again separately because slices has been reflected by now.
        if (angle < 0) {
            angle += Board.wrapSize;
        }
        if (angle > Board.minPos && angle < Board.maxView) {
            enableFlag(entity, 1);
        }
    }

    static boolean tryEngage(Object[] entity) {
        boolean attacking = false;
        int myCurrentX = 0;
        int myCurrentY = 0;
        int actorCenterX = getCenterX(entity);
        int myCenterY = getCenterY(entity);

        // Player type 0 tests the cells under the box's top-left and bottom-right corners; other
        // types test only the centre cell. A cell index of 20 or more counts as a hit.
        if (((int[]) Board.playerUnit[6])[35] == 0) {
            if (cellIndex(((int[]) entity[9])[0], ((int[]) entity[9])[1]) >= 20
                    || cellIndex(((int[]) entity[9])[2], ((int[]) entity[9])[3]) >= 20) {
                attacking = true;
                myCurrentX = actorCenterX;
                myCurrentY = myCenterY;
            }
        } else if (cellIndex(actorCenterX, myCenterY) >= 20) {
            attacking = true;
            myCurrentX = actorCenterX;
            myCurrentY = myCenterY;
        }

        if (attacking) {
            disableFlag(entity, 16384);
            if (((int[]) Board.playerUnit[6])[35] == 0) {
                // Only player type 0 spawns the effect, at the centre. Other types still return
                // true.
                Object[] proj = allocateFromPool(-4, myCurrentX, myCurrentY, 0, 0, Board.unitTemplates[11]);
                setState(proj, 0, 0, 0);
                ((int[]) proj[0])[9] = 401;
            }
        }
        return attacking;
    }

    /**
     * Returns 5 for unit type 1, 12 for unit type 3, else {@code mid}.
     */
    static int getRangeForType(Object[] enemyUnit, int mid) {
        int type = ((int[]) enemyUnit[6])[35];
        if (type == 1) {
            return 5;
        }
        if (type == 3) {
            return 12;
        }
        return mid;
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
        // Shooter type 1 keeps amplitude and template 10 but uses type 4 and timeout 1000. Type 3
        // uses amplitude 5120, template 5, type 5 and timeout 1000. Every other type keeps the
        // defaults.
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
        int dir = Board.rangeOf(angle - spread, angle + spread);
        int[] vel = EntityLogic.computeOffset(amplitude, dir);
        int vx = vel[0];
        int vy = vel[1];
        // 524288 is 0x80000, the value case 69 passes to moveTo for activeState. While the active
        // state's [0][18] holds it, projectiles live 180 instead of the type timeout.
        int time = ((int[]) activeState[0])[18] == 524288 ? 180 : timeout;
        Object[] proj = allocateFromPool(-8, x, y, 0, 0, Board.unitTemplates[templateIdx]);
        ((int[]) proj[6])[4] = -8;
        ((int[]) proj[6])[5] = time;
        // Shooters other than the active state get 0 here whatever the timeout.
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
        // Under the same 0x80000 check, the npc moves by bufferSize2: vertically in debugMode,
        // horizontally otherwise. Once delayExpired is set it stands still.
        if (((int[]) activeState[0])[18] == 524288) {
            if (!delayExpired) {
                if (debugMode) {
                    setVelocity(npc, 0, bufferSize2);
                } else setVelocity(npc, bufferSize2, 0);
            } else setVelocity(npc, 0, 0);
        }
        ((int[]) npc[0])[9] = ((int[]) activeState[0])[9] + 1;
        boolean nearby = false;
        Object[] target = null;
        int i = 0;

        Object[] cb;
        // The scan stops at the first null slot, and only the first slot whose box meets the npc's
        // becomes the target.
        while (i < objectSlots.length) {
            if ((cb = objectSlots[i]) == null) break;
            if (!(canMove(cb) && isBlocking(cb))) {
                i++;
                continue;
            }
            // Slots already flagged 1024, or failing the hit test, get flag 1024 and are skipped.
            if (testFlag(cb, 1024) || !hitTestEntity(cb)) {
                enableFlag(cb, 1024);
                i++;
                continue;
            }
            if (rectsIntersect((int[]) npc[9], (int[]) cb[9])) {
                nearby = true;
            }
            if (nearby) {
                target = cb;
                break;
            }
            i++;
        }

        if (nearby) {
            Object[] proj;
            // Command 1002 has no case of its own, so it falls to the default branch as
            // handleEvent(target, 1002, -1, -1). The npc's [6][5] value survives only in dirtyTop,
            // and npc becomes hoverEntity.
            dispatchCommand(target, 1002, ((int[]) npc[6])[5], 0, 0, npc);
            // Only player types 3 and 0 spawn an effect; other types spawn none.
            if (((int[]) Board.playerUnit[6])[35] == 3) {
                proj = allocateFromPool(-4, EntityLogic.getEdgeCoord(target),
                        pickSpawnY(target), 0, 0, Board.unitTemplates[21]);
                setState(proj, 0, 0, 0);
                ((int[]) proj[0])[9] = 401;
            } else if (((int[]) Board.playerUnit[6])[35] == 0) {
                if (Board.useAltTargets) {
                    // With useAltTargets, targets of type 11 or 56 get variant 1, and all others
                    // get 0.
                    int variant = ((int[]) target[0])[5] != 11 && ((int[]) target[0])[5] != 56 ? 0 : 1;
                    proj = allocateFromPool(-4, EntityLogic.getEdgeCoord(target),
                            pickSpawnY(target), variant, 0, Board.unitTemplates[11]);
                    setState(proj, variant, 0, 0);
                } else {
                    proj = allocateFromPool(-4, EntityLogic.getEdgeCoord(target),
                            pickSpawnY(target), 0, 0, Board.unitTemplates[11]);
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
}
