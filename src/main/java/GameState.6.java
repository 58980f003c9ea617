public final class GameState implements Settings, ScreenLayout, Config {
    // ===== Fields =====

    static Object[][] frames = new Object[4][];

    static Object[] activeState;

    static Object[][] objectSlots = new Object[25][];

    static Object[][] candidateObjects = new Object[25][];

    static int[] cachedEntityIds = new int[25];

    static Object[][] enemyStates = new Object[40][];

    static boolean dirty = false;

    public static int attackRange = 13;

    public static int cellSize2 = 15;

    public static int edgeMargin = 9;

    public static int stepSize = 1;

    public static int frameTime = 2;

    public static int cooldownFrames = 6;

    public static boolean hasTarget;

    public static boolean actionHeld;

    public static boolean dirty2;

    public static boolean isActive;

    public static boolean isHidden;

    public static boolean isLocked;

    public static boolean ducking;

    public static boolean dirtyFlag;

    public static boolean isVisible;

    public static boolean dying;

    public static boolean isActive2;

    public static boolean isRetreating;

    public static boolean flashing;

    static int[] spareRect = new int[4];

    static int[] rectBuffer = new int[4];

    static int gold;

    public static long randomSeed = -86065491L;

    public static int bufferSize2 = 1024;

    public static int defaultCost = -86065491;

    static final int[] resetValues = {-86065491, -86065491, 5};

    static int baseMoveCost;

    private static int visibleMask = 256;

    static int baseLevel = 768;

    static boolean bonusActive = false;

    private static int pendingFlags;

    private static int lockFlags;

    static int blinkTimer;

    static Object[] activeSprite = null;

    static Object[] cachedOrder = null;

    static int dirtyStartIndex;

    static int[] boundsBuffer = new int[4];

    static final int[] collisionTable = {
        3, 0, 30, 2, 30, 65, 1, 65, 80, 0, 80, 170};

    /**
     * Each value is 1.8 times unitSize using integer division. For example, unitSize 20 gives 36.
     */
    public static final int[] bounds = {
        (ScreenLayout.unitSize*18) / 10, (ScreenLayout.unitSize * 18) / 10,
        (ScreenLayout.unitSize * 18) / 10 };

    static boolean fallQueued = false;

    static final int[] kernelTable;

    static final int[] lookupC;

    static final int[] bounds2;

    // ===== Methods =====

    // Only bit 4 of the pending flags is consulted; the argument is not used.
    static boolean hasPendingFlag(int flag) {
        return (pendingFlags & 4) != 0;
    }

    static void applyFlags(int flags) {
        pendingFlags |= flags;
        // Every bit is recorded in pendingFlags, but only bits not held by lockFlags are acted on
        // here. Bit 8 returns early whether or not it is locked, which skips the visibility update
        // below.
        if ((flags & lockFlags) == 0) {
            Object[] entry = activeState;
            int remaining = flags;

            if ((remaining & 0x80) != 0)
                bonusActive = true;
            if ((remaining & 2) != 0) {
                // The testFlag guards make repeated calls harmless. Y moves one pixel past the
                // hitbox edge only when flag 2 actually changes, and then the hitbox is
                // recomputed.
                if (dirtyStartIndex < 0) {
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
                // carries over, and every method that mirrors on baseLevel < 0 depends on it.
                baseLevel = (Math.abs(dirtyStartIndex) <= 32) ? dirtyStartIndex << 8
                        : (dirtyStartIndex << 8) / 100;
                if (baseLevel < 0)
                    Board.setInverted();
                else
                    Board.setUpright();
                if (((int[]) entry[0])[18] == 131072)
                    setVelocity(entry, 0, baseLevel);
                else if (((int[]) entry[0])[19] == 3)
                    moveToX(entry, 0);
            }
        }
        if ((flags & 8) != 0)
            return;
        if ((flags & 4) != 0) {
            // The mask is 128 only for state 327680 or substates 0, 1, 9, 10 and 11, and 256
            // otherwise.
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
        int centerY = getCenterY2(entry);
        int targetX = isSolid(entry) ? centerX + 150 : centerX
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
        // The cached target is used only when its projected frame is within 3 of the current one.
        // Otherwise the frame is kept.
        if (cachedOrder == null
                || Board.magnitude((targetFrame = projectCoord(targetX - centerX, targetY - centerY, frame,
                        Board.sectorAngle(15))) - frame) > 3) {
            targetFrame = frame;
        }
        setStateWithParam(entry, targetFrame, mode);
    }

    static void attackNearest(Object[] entry, int frame, int window) {
        if (entry == activeState) {
            BattleAi.findNearestTarget(entry, true);
        }
        if (((Counter) entry[10]).animation.frameDuration(((Counter) entry[10]).animation.frameAt(
                getCurrentX(entry), ((Counter) entry[10]).facing())) <= 0)
            return;
        int[] rect = updateFrame(entry, rectBuffer, 0);
        // + binds tighter than >>, so this is the midpoint (left + right) / 2. For example, 10 and
        // 30 give 20.
        int centerX = rect[0] + rect[2] >> 1;
        int centerY = rect[1] + rect[3] >> 1;
        // The aim angle is (108 - current frame) sector steps. It is negated on an inverted board,
        // mirrored about a half turn when the target is to the left, and then reduced. Java's %
        // keeps the sign of a negative angle.
        window = (108 - getCurrentX(entry)) * Board.sectorAngle(15);
        if (baseLevel < 0)
            window = -window;
        boolean flag = centerX >= getCenterX(entry);
        // With no cached target the angle starts at 0, so a left-facing shot ends up at exactly a
        // half turn.
        if (cachedOrder == null)
            window = 0;
        if (!flag)
            window = Board.halfTurn - window;
        window %= Board.fullTurn;
        // The projectile starts 30 units back from the frame center along the aim angle.
        int[] offset = Sprites.computeOffset(
                30,
                window);
        Object[] projectile = createProjectile(entry, centerX - offset[0], centerY - offset[1], window,
                0);
        moveAlongAxis(projectile, 6, window, Board.sectorAngle(15));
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
                distance += ((((int[]) entry[0])[12]) >> 8) - ((((int[]) entry[0])[12]) >> 8);
            else
                distance -= ((((int[]) entry[0])[12]) >> 8) - ((((int[]) entry[0])[12]) >> 8);
            // Counts as adjacent when the gap is at most 34 and the bottoms are within 15 of each
            // other.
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
                // Snaps to the 15-pixel grid, dropping one cell when not near, then adds the
                // active state's center-to-bottom offset. For example, bottom 40 when not near
                // gives 55, which snaps to 45.
                int i = isNear(((int[]) entry[0])[7], ((int[]) entry[9])[3]) ? ((int[]) entry[9])[3]
                        : ((int[]) entry[9])[3] + 15;
                return ((i / 15) * 15)
                        + (getCenterY2(activeState) - ((int[]) activeState[9])[3]);
        }
        if (((int[]) activeState[0])[18] == 524288)
            return getAnchorY(entry);
        if (baseLevel >= 0)
            return ((int[]) entry[9])[1] + 11;
        else
            return ((int[]) entry[9])[3] - 11;
    }

    static int getCenterX2(Object[] entry) {
        return getCenterX(entry);
    }

    static int getCenterY2(Object[] entry) {
        // 8 pixels inside the top edge on an upright board, and 8 inside the bottom edge when
        // inverted.
        if (baseLevel >= 0)
            return ((int[]) entry[9])[1] + 8;
        else
            return ((int[]) entry[9])[3] - 8;
    }

    static void moveToward(Object[] entry, int frame, int mode) {
        int centerX = getCenterX(entry);
        int centerY = getCenterY2(entry);
        int targetX = isSolid(entry) ? centerX + 150 : centerX
                - 150;
        int targetY = centerY;
        if (cachedOrder != null) {
            activeSprite = cachedOrder;
            targetX = Sprites.getEdgeCoord(cachedOrder);
            targetY = pickSpawnY(cachedOrder);
        }
        if ((((int[]) entry[0])[18] == 65536 || ((int[]) entry[0])[18] == 393216)
                && !flashing) {
            if (getCurrentX(entry) >= 34 && getCurrentX(entry) <= 46) {
                int frameIndex = getCurrentX(entry);
                if (frameIndex >= 34 && frameIndex <= 39)
                    frameIndex = findBestSlot(entry, frameIndex);
                // A current frame of 34..46 maps to frame - 13. For example, 46 becomes 33.
                setStateWithParam(entry, ((frameIndex + 27) - 40), mode);
                return;
            }
            if (getCurrentX(entry) >= 21 && getCurrentX(entry) <= 33) {
                setStateWithParam(entry, getCurrentX(entry), mode);
                return;
            }
        }
        int targetFrame = projectCoord(targetX - centerX, targetY - centerY,
                frame, Board.sectorAngle(15));
        // Frames and slot columns differ by 13 (column = frame + 40 - 27). Only columns 34..39,
        // which are frames 21..26, are refined by findBestSlot.
        int frameIndex = ((targetFrame + 40) - 27);
        if (frameIndex >= 34 && frameIndex <= 39)
            targetFrame = (findBestSlot(entry, frameIndex) - 40) + 27;
        // From frame 27, a lower target frame is shifted up by 27 when both bottoms fall in the
        // same 15-pixel row.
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
        // While the bonus is active and not flashing, shots on odd frames are skipped, which
        // halves the fire rate.
        if (bonusActive && (Board.frameCounter & 1) == 1 && !flashing)
            return;
        // Frames 48..53 aim as if the phase were 54.
        if (frame >= 48 && frame <= 53)
            phase = 54;
        int distance = ((Counter) entry[10]).animation.frameDuration(((Counter) entry[10]).animation.frameAt(
                frame, mode));
        // Fires only when the frame duration exceeds range.
        if (distance <= range)
            return;
        int[] rect = updateFrameAt(activeState, rectBuffer, frame, mode,
                range);
        int v1 = (rect[0] + rect[2]) >> 1;
        int v2 = (rect[1] + rect[3]) >> 1;
        int v3 = (phase - frame) * Board.sectorAngle(15);
        if (baseLevel < 0)
            v3 = -v3;
        boolean flag = v1 >= getCenterX(entry);
        if (!flag)
            v3 = Board.halfTurn - v3;
        int[] coord = Sprites.computeOffset(30, v3);
        Object[] shot = createProjectile(entry, v1 - coord[0], v2 - coord[1], v3, power);
        ((int[]) entry[6])[37] = Board.frameCounter;
        switch (((int[]) entry[6])[35]) {
            default:
                Board.playSound(11);
                break;
            // Returns before moveAlongAxis, so this shot is reset to state 5 and never launched.
            case 3:
                Board.playSound(12);
                resetState(shot, 5);
                tickBlink();
                return;
            case 1:
                Board.playSound(12);
                tickBlink();
                break;
        }
        moveAlongAxis(shot, 6, v3, Board.sectorAngle(15));
    }

    private static void tickBlink() {
        ((int[]) activeState[6])[36]--;
        if (((int[]) activeState[6])[36] <= 0) {
            Board.graphics.setColor(0);
            Board.graphics.fillRect(ScreenLayout.counterX + 3 - 3, 5, 20, 15);
            blinkTimer = 5;
            dispatchCommand(activeState, 1034, -1, -1, -1,
                    activeState);
        }
    }

    static void shootAt(Object[] entry, int range, int frame) {
        fireAtTarget(entry, range, frame, getCurrentX(entry),
                ((Counter) entry[10]).facing(), 0);
    }

    static Object[] spawnChild(Object[] entry, Object[] parent, boolean flag) {
        int slot = Sprites.getTableValueA(
                ((int[]) parent[0])[5], 2);
        // A child carrying flag 4096 frees its slot, so a new child can be allocated into it.
        if (((Object[][]) parent[8])[slot] != null
                && testFlag(((Object[][]) parent[8])[slot], 4096))
            ((Object[][]) parent[8])[slot] = null;
        if (((Object[][]) parent[8])[slot] == null) {
            // The value is 11 for a type-1 parent and 5 otherwise. It also serves as the child's
            // initial state.
            int h = ((int[]) parent[0])[5] != 1 ? 5 : 11;
            Object[] child = allocateFromPool(-3,
                    Sprites.getEdgeCoord(parent),
                    pickSpawnY(parent), h, 0,
                    Board.templates[6]);
            setStateWithParam(child, h, 1);
            ((Object[][]) child[8])[0] = parent;
            if (isNotSolid(entry))
                enableFlag(child, 1);
            setFlag(child, 2);
            markIdle(child);
            ((Object[][]) parent[8])[Sprites.getTableValueA(
                    ((int[]) parent[0])[5], 2)] = child;
            ((int[]) child[0])[9] = 400;
            return child;
        }
        // The slot is still occupied, so the existing child is re-flagged and null is returned
        // instead of a new child.
        setFlag(((Object[][]) parent[8])[slot], 2);
        markIdle(((Object[][]) parent[8])[slot]);
        return null;
    }

    static int findBestSlot(Object[] entry, int anchor) {
        int bestDist = 0x7fffffff;
        int bestCol = anchor;
        // Scans the columns next to anchor, clamped to 34..39. Column c is tested at frame c - 13,
        // and its expected angle is (40 - c) sector steps.
        for (int col = Math.max(34, anchor - 1); col <= Math
                .min(39, bestCol + 1); col++) {
            int rect[] = updateFrameAt(activeState, rectBuffer, col
                    + 27 - 40, 0, 0);
            int dist = angleBetween(rect[0] + rect[2] >> 1,
                    rect[1] + rect[3] >> 1, Sprites.getEdgeCoord(cachedOrder),
                    pickSpawnY(cachedOrder));
            int colHeight = (40 - col) * Board.sectorAngle(15);
            if (isNotSolid(entry)) {
                colHeight = Board.halfTurn - colHeight;
                // Folds the measured angle into the half plane being compared, so a target on the
                // wrap-around side is not judged a full turn away.
                if (dist > Board.threeQuarterTurn)
                    dist = Board.halfTurn;
            } else if (dist > Board.halfTurn)
                dist = 0;
            // The strict < means that on a tie the earlier column wins.
            if (Math.abs(dist - colHeight) < bestDist) {
                bestDist = Math.abs(dist - colHeight);
                bestCol = col;
            }
        }

        return bestCol;
    }

    static int projectCoord(int dx, int dy, int centerX, int range) {
        boolean flipY = false;
        // Screen y grows downward, so dy is negated to point up. It is negated again when the
        // board is inverted.
        dy = -dy;
        if (baseLevel < 0)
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
            dist = dy < 0 ? Board.threeQuarterTurn : Board.quarterTurn;
        }
        if (dist >= Board.quarterTurn + range)
            dist = Board.halfTurn - dist;
        // Rounds half a step away from zero before the integer division. With range 10, 24 becomes
        // 29 / 10 = 2 and -24 becomes -29 / 10 = -2.
        dist += dist <= 0 ? -range >> 1 : range >> 1;
        dist /= range;
        // Clamps one step past a quarter turn back onto the quarter-turn step, so the result never
        // exceeds quarterTurn / range.
        if (dist == Board.quarterTurn / range + 1)
            dist = Board.quarterTurn / range;
        if (flipY)
            dist = -dist;
        return centerX + dist;
    }

    static void drawIndicator(Object entry[]) {
        int width = ((int[]) entry[9])[2] - ((int[]) entry[9])[0] + 15;
        int centerX = ((int[]) entry[9])[0]
                + ((int[]) entry[9])[2] >> 1;
        if (width < 2)
            width = 2;
        // Snaps y + 1 down to a multiple of 15. For example, 29 becomes 30 and 28 becomes 15.
        int row = (((((int[]) entry[0])[8] + 1) / 15));
        row *= 15;
        boolean rowUnavailable = false;
        // A stored row override is used once. Reading it resets the slot, so the next call
        // computes the row again.
        if (((int[]) entry[6])[11] != -86065491) {
            row = ((int[]) entry[6])[11] + 5;
            ((int[]) entry[6])[11] = -86065491;
        } else if (!isNearTarget(entry)
                || ((int[]) entry[0])[18] == 131072
                || ((int[]) entry[0])[18] == 196608
                || baseLevel < 0) {
            // Walks down in 15-pixel rows until a cell index of at least 12 is found. Leaving the
            // vertical view range hides the indicator instead.
            do {
                if (cellIndex(centerX, row) >= 12)
                    break;
                row += 15;
                if (!isBetween(row, Board.viewBounds[1],
                        Board.viewBounds[3])) {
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
                    (centerX - Counter.scrollX(0)) - width / 2,
                    (((
                            ((int[]) entry[0])[18] != 131072 && fallQueued) ? ((int[]) entry[0])[8]
                            : row)
                            - Counter.scrollY(0)) - 5,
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
                baseMoveCost = 32;
                addTileValue(entry, -dirtyStartIndex);
                if (getTileValue(entry) <= 0)
                    moveTo(entry, 458752, 701);
                Board.playSound(13);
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
            hit = hit | ducking;
            // The result reports whether any selected flag was set. With forcePress the selected
            // flags are also cleared, while the key bits 1024 and 512 are only read.
            ducking &= !forcePress;
        }
        if ((mask & 2) != 0) {
            hit |= hasTarget;
            hasTarget &= !forcePress;
        }
        if ((mask & 4) != 0) {
            hit |= dirtyFlag;
            dirtyFlag &= !forcePress;
        }
        if ((mask & 8) != 0) {
            hit |= isHidden;
            isHidden &= !forcePress;
        }
        if ((mask & 16) != 0) {
            hit |= flashing;
            flashing &= !forcePress;
        }
        if ((mask & 32) != 0) {
            hit |= isLocked;
            isLocked &= !forcePress;
        }
        if ((mask & 64) != 0) {
            hit |= isActive2;
            isActive2 &= !forcePress;
        }
        if ((mask & 128) != 0) {
            hit |= actionHeld;
            actionHeld &= !forcePress;
        }
        if ((mask & 256) != 0) {
            hit |= isRetreating;
            isRetreating &= !forcePress;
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
            // The table is read as null-terminated, so the first empty slot ends the scan.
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

            // Type 17 counts as idle only when no interactive, blocking enemy has its position
            // inside this hitbox.
            return count == 0;
        } else {
            // && binds tighter than ||, so this reads: flag 4096, or (interactive and not
            // blocking), or flag 32.
            return testFlag(entry, 4096) || isInteractive(entry)
                    && !isBlocking(entry) || testFlag(entry, 32) ;
        }
    }


}
