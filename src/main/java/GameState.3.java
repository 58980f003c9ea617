public final class GameState implements Settings, ScreenLayout, Config {    

    static Object[][] frames = new Object[4][];
    
    static Object[] activeState;
    static int[] counters = new int[4];
    
    static Object[][] candidateObjects = new Object[25][];

    public static int attackRange = 13;
    public static int cellSize2 = 15;
    public static int stepSize = 1;
    public static int frameTime = 2;
    public static boolean hasTarget;
    public static boolean dirty2;
    public static boolean isActive;
    public static boolean isHidden;
    public static boolean isLocked;
    public static boolean dirtyFlag;
    public static boolean isVisible;
    public static boolean isBlocked;
    public static boolean isActive2;
    public static int lastIndex = -1;

    static int[] cameraOffset = new int[4];

    static int[] cellMap = new int[150];

    static int[] rectBuffer = new int[4];

    static int pendingIndex;
    public static int bufferSize2 = 1024;

    static int animIndex = 0;
    private static int[] speedSteps;
    final static int[] sentinelValues;

    static boolean isRunning;
    static boolean isPlaceMode;
    static int baseLevel;
    static boolean bonusActive;
    public static boolean frozen;

    static Object[] activeSprite;
    static Object[] cachedOrder;

    static Object[][] entityTable;
    static int[] boundsBuffer;

    static {
        // Indexed by animIndex, which must stay within 0 to 2.
        speedSteps = new int[]{300, 400, 500};
        sentinelValues = new int[]{-86065491, -86065491, 5};

        isRunning = false;
        isPlaceMode = false;
        baseLevel = 768;
        bonusActive = false;
        frozen = false;

        activeSprite = null;
        cachedOrder = null;

        entityTable = new Object[15][];
        boundsBuffer = new int[4];
    }

    /**
     * True when x lies outside the inclusive range from slot 7 to slot 8 of entity[7], both
     * shifted by slot 1.
     */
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

    public static int getTileValue(final Object[] entity)
    {
        return ((int[])entity[6])[Sprites.getTableValueB(((int[])entity[0])[5], 9)];
    }

    public static void setTileValue(final Object[] entity, final int i) {
        ((int[])entity[6])[Sprites.getTableValueB(((int[])entity[0])[5], 9)] = i;
	
    }
    
    public static void addTileValue(final Object[] entity, int i) {
        final int tileValueIndex = Sprites.getTableValueB(((int[])entity[0])[5], 9);
        
        if (entity == activeState) {
            // negative changes to the active state are scaled by the current speed step
            if (i < 0) {
                ((int[])entity[6])[34] = Board.frameCounter;
                final int j = i;
                
                // speedSteps are 8.8 fixed-point factors, so 300 scales by about 1.17; for example
                // -600 * 300 >> 8 = -704, since the shift rounds toward negative infinity.
                i = i * speedSteps[animIndex] >> 8;
                
                // When scaling pushes a change that was above -640 to -640 or below, the unscaled
                // amount passed through Board.limitValue with 560 is used instead.
                if (i <= -640 && j > -640) {
                    i = -Board.limitValue(-j, 560);
                }
            }
            
            ((int[])entity[6])[tileValueIndex] += i;
        }
        else {
            ((int[])entity[6])[tileValueIndex] += i;
        }
    }
    
    public static int getTileValueNext(final Object[] entity) {
        return ((int[])entity[6])[Sprites.getTableValueB(((int[])entity[0])[5], 9) + 1];
    }

    /**
     * Writes the next slot and also sets the current slot to the same value.
     */
    public static void setNextTileValue(final Object[] entity, final int i) {
        ((int[])entity[6])[Sprites.getTableValueB(((int[])entity[0])[5], 9) + 1] = i;

        setTileValue(entity, i);
	
    }

    public static int getTileValueAlt(final Object[] entity) {
        int index;
        
        // Type 30 reads this column from row 59 of the table instead of its own row.
        if (((int[])entity[0])[5] == 30) {
            index = 59;
        }
        else {
            index = ((int[])entity[0])[5];
        }

        return ((int[])entity[6])[Sprites.getTableValueB(index, 11)];
	
    }
    

    public static void setTileValueAlt(final Object[] entity, final int i)
    {
        int index;
        
        if (((int[])entity[0])[5] == 30) {
            index = 59;
        }
        else {
            index = ((int[])entity[0])[5];
        }

        ((int[])entity[6])[Sprites.getTableValueB(index, 11)] = i;
	
    }
    

    public static int getTileValue12(final Object[] entity) {
        return ((int[])entity[6])[Sprites.getTableValueB(((int[])entity[0])[5], 12)];
    }

    public static void setTileValue12(final Object[] entity, final int i) {
        ((int[])entity[6])[Sprites.getTableValueB(((int[])entity[0])[5], 12)] = i;
    }

    public static void updateFrameTimer(final Object[] entity, final int i, final int l) {
        final int j = getTileValueAlt(entity);

        if (isBlocking(entity) && j > 0) {
            setTileValueAlt(entity, j - 1);

            // While the timer counts down, odd values flash with l and even values clear it, so
            // the flash alternates on each call.
            if (j % 2 == 1) {
                ((Counter)entity[10]).setFlash(l);
            }
            else {
                ((Counter)entity[10]).setFlash(0);
            }
        }
        else {
            ((Counter)entity[10]).setFlash(0);
        }
    }
    
    public static void updateMovement(final Object[] entity) {
        // The sign of baseLevel sets which way the entity falls; state 119 or 120 is switched to
        // when flag 2 does not match that direction.
        if (baseLevel < 0) {
            if (!testFlag(entity, 2) && isBlocking(entity)) {
                switchState(entity, ((int[])entity[0])[18], 119);
            }
        }
        else {
            if (testFlag(entity, 2) && isBlocking(entity)) {
                switchState(entity, ((int[])entity[0])[18], 120);
            }
        }
        
        final boolean flag = isNearTarget(entity);
        
        // Probes the cell one unit past slot 1 on the side baseLevel points to.
        final boolean blocked = Sprites.isBlocked(GameState.cellIndex(getCenterX(entity), ((int[])entity[0])[1] + (baseLevel >= 0 ? 1 : -1)));
        
        if (!flag) {
            GameState.setVelocity(entity, 0, baseLevel);
        }
        else {
            GameState.clearVelocityY(entity);
        }
        
        // On hitting a solid cell 10 units past slot 8, the entity snaps back to slot 1 and its
        // vertical velocity is cleared.
        if ((!flag || !blocked) && Sprites.isBlocked(GameState.cellIndex(GameState.getCenterX(entity), ((int[])entity[0])[8] + (baseLevel > 0 ? 10 : -10)))) {
            GameState.setY(entity, ((int[])entity[0])[1]);

            if (baseLevel > 0) {
                GameState.revealBelow(entity);
            }
            else {
                // revealAbove runs before Y is set to slot 8 minus 1, so it sees Y at slot 1.
                GameState.revealAbove(entity);
                GameState.setY(entity, ((int[])entity[0])[8] - 1);
            }

            GameState.clearVelocityY(entity);
        }
    }


    static boolean rectsIntersect(final int[] rectA, final int[] rectB) {
        if (rectA != null && rectB != null) {
            if (rectA[0] > rectB[2]) return false;
            if (rectA[2] < rectB[0]) return false;
            if (rectA[1] > rectB[3]) return false;
            if (rectA[3] < rectB[1]) return false;
            // A single-point rectangle never counts as intersecting; edges that only touch do.
            if (rectA[0] == rectA[2] && rectA[1] == rectA[3]) return false;
            if (rectB[0] == rectB[2] && rectB[1] == rectB[3]) return false;

            return true;
        }

        return false;
    }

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

        // This overwrites the shared rectBuffer.
        rectBuffer[0] = Board.viewX;
        rectBuffer[1] = Board.viewY;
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

        rectBuffer[0] = Board.viewX;
        rectBuffer[1] = Board.viewY;
        rectBuffer[2] = rectBuffer[0] + ScreenLayout.screenWidth;
        rectBuffer[3] = rectBuffer[1] + ScreenLayout.screenHeight;

        // All four corners must lie inside; edges are inclusive.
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

    static boolean isBetween(final int i, final int j, final int k) {
        // The two bounds may come in either order; both ends are included.
        if ((i >= j && i <= k) ||
            (i >= k && i <= j)) {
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
        // quarterTurn.
        if (x == 0) {

            if (y >= 0) {
                return Board.quarterTurn;
            }
            else {
                return Board.threeQuarterTurn;
            }
        }

        boolean flipped1;

        if (x < 0) {
            flipped1 = true;
            x = -x;
        }
        else {
            flipped1 = false;
        }

        boolean flipped2;
        if (y < 0) {
            flipped2 = true;
            y = -y;
        }
        else {
            flipped2 = false;
        }

        int ratio;
        // Slope in 8-bit fixed point: x = 4, y = 4 gives 256.
        final int slope = ratio = (y << 8) / x;

        // binary search in the tangent table of the first quadrant
        int low = 0;
        int high = Board.quarterTurn;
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

        // Mirrors the first-quadrant angle into the left half; an inexact match steps one index
        // lower.
        if (flipped1) {
            angle = Board.halfTurn - found;

            if (slope != Board.tan(found)) {
                angle--;
            }
        }

        // Mirrors into the lower half as fullTurn - angle, stepping one further index down when
        // the match was inexact.
        if (flipped2) {
            angle = -angle;

            if (slope != Board.tan(found)) {
                angle--;
            }

            angle += Board.fullTurn;
        }

        return angle;
    }

    /**
     * Converts a length and an angle index into a vector and returns it in a
     * shared buffer.
     */
    public static int[] rotateVector(final int length, final int angle) {
        // computes the (x, y) of the vector
        final int[] offset = cameraOffset;

        final int x =  (length * Board.cos(angle)) >> 8;
        // The minus sign applies before the shift, so y is the negated sine part; a positive sine
        // gives a negative y.
        final int y = -(length * Board.sin(angle)) >> 8;

        // The result lives in the shared cameraOffset array, so the next call overwrites it.
        offset[0] = x;
        offset[1] = y;

        return offset;
    }

    static int getCurrentX(final Object[] entity) {
        return ((Counter)entity[10]).getAnimation();
    }

    private static int getCurrentY(final Object[] entity) {
        return ((Counter)entity[10]).getFrame();
    }

    static void resetState(final Object[] entity, final int i) {
        setState(entity, i, -86065491, -86065491);
    }

    static void resetWith(final Object[] entity, final int state) {
        ((Counter)entity[10]).setAnimation(-1, -1);
        resetState(entity, state);
        Sprites.handleEvent(entity, 6, 0, 0);
    }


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
        // Read before any change so a state that is set again can be told apart from a new one.
        final int previous = ((Counter)entity[10]).getAnimation();
        
        int k = -1;
        // -86065491 in either argument means no packed value: the animation is then started with k
        // = -1 and flag 0x400000 is set instead.
        if (high != -86065491 && low != -86065491) {
            ((Counter)entity[10]).setAnimation(-1, -1);
            ((int[])entity[0])[4] = high | low & 0xffff;
            k = 1;
        }

        // Setting the same state again, with no packed value and flag 0x400000 clear, first clears
        // the animation so it restarts rather than continuing.
        if (previous == state && !testFlag(entity, 0x400000) && k == -1) {
            ((Counter)entity[10]).setAnimation(-1, -1);
        }
        
        if (k == -1) {
            enableFlag(entity, 0x400000);
        }
        else {
            disableFlag(entity, 0x400000);
        }
        
        ((Counter)entity[10]).setAnimation(state, k);
        if (previous != state && state != -1) {
            ((Counter)entity[10]).setSpeed(ScreenLayout.panelHeight);
        }
        
        // The hitbox is rebuilt only on a real change of state, never for -1.
        if (previous == state || state == -1) {
            return;
        }
        
        resetHitbox(entity);
    	
    }

    public static void setStateWithFlag(final Object[] entity, final int state) {
        ((int[])entity[0])[4] = -86065491;

        // Going through -1 first means the state set next is seen as a change, so the speed and
        // hitbox resets in setState run even if it equals the current state.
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

    private static int[] getHitRect(final Object[] entity) {
        switch(((int[])entity[0])[5])
        {
            default:
                break;

            case 9:
                // For type 9 with slot 19 equal to 2, 3 or 4, the fixed Board rectangle is
                // returned instead of the shared rectBuffer.
                if (((int[])entity[0])[19] == 0x4 || ((int[])entity[0])[19] == 0x3 || ((int[])entity[0])[19] == 0x2) {
                    return Board.fixedHitRect;
                }
        }

        // rectBuffer is shared, so the returned rectangle is only valid until the next call that
        // writes it.
        final int[] hitRect = rectBuffer;
        final Object[] self = entity;

        final Sprite sprite = getSprite(self);
        
        if (sprite == null) {
            return null;
        }

        computeRect(self, sprite, hitRect,
            ((Counter)self[10]).getAnimation(), ((Counter)self[10]).getFrame(),
            -1, ((int[])self[0])[16] & 7);

        hitRect[0] += ((int[])self[0])[7];
        hitRect[1] += ((int[])self[0])[8];
        hitRect[2] += ((int[])self[0])[7];
        hitRect[3] += ((int[])self[0])[8];

        return hitRect;
	
    }

    /**
     * Computes the entity's bounds in world space into entity[9], or returns
     * null when they cannot be computed.
     */
    public static int[] computeHitbox(final Object[] cur) {
        boolean flag = false;

        final Object[] self = cur;

        if ((int[])cur[9] == null) {
            self[9] = new int[4];
        }

        switch (((int[])self[0])[5])
        {
            default: 
                flag = false;
            break; 
            
            case -2:
                ((int[])self[9])[0] =  ((int[])self[6])[0];
                ((int[])self[9])[1] =  ((int[])self[6])[1];
                ((int[])self[9])[2] =  ((int[])self[6])[2];
                ((int[])self[9])[3] =  ((int[])self[6])[3];
                    
                flag = true;
            break; 

            case 0:
                switch (((int[])self[0])[18])
                {
                    case 65536:
                    case 196608:
                        switch (((int[])self[0])[19])
                        {
                            // For this value of slot 19 flag stays false, so the box comes from
                            // the sprite frame instead.
                            case 5:
                                flag = false;
                            break;

                            case 9:
                            case 10: {
                                final int anim = ((Counter)self[10]).getAnimation();
                                final int frame = ((Counter)self[10]).getFrame();
                                computeRect(self, getSprite(self), (int[])self[9], anim, frame, -1, 0);
                                ((int[])self[9])[1] = -24;
                                ((int[])self[9])[3] = 0;

                                flag = true;
                            }
                            break;

                            case 301:
                            case 302:
                            case 304:
                            case 305:
                                if (getCurrentX(self) != 65 && ((int[])self[0])[19] != 302 && ((int[])self[0])[19] != 305) {
                                    ((int[])self[9])[0] = -7;
                                    ((int[])self[9])[1] = -44;
                                    ((int[])self[9])[2] = 7;
                                    ((int[])self[9])[3] = 0;
                                }
                                else {
                                    ((int[])self[9])[0] = -18;
                                    ((int[])self[9])[1] = -44;
                                    ((int[])self[9])[2] = -6;
                                    ((int[])self[9])[3] = 0;
                                }

                                flag = true;
                            break;

                            default:
                                ((int[])self[9])[0] = -7;
                                ((int[])self[9])[1] = -44;
                                ((int[])self[9])[2] = 7;
                                ((int[])self[9])[3] = 0;

                                flag = true;
                            break;
                        }
                    break;

                    case 131072:
                    default:
                        ((int[])self[9])[0] = -7;
                        ((int[])self[9])[1] = -44;
                        ((int[])self[9])[2] = 7;
                        ((int[])self[9])[3] = 0;

                        flag = true;
                    break;
                }
            break;
            
            case 10:
            case 2:
            case 57:
            case 4:
            case 3:
            case 76:
                ((int[])self[9])[0] =  0;
                ((int[])self[9])[1] =  0;
                ((int[])self[9])[2] =  (((int[])self[7])[6]);
                ((int[])self[9])[3] =  (((int[])self[7])[7]);

                flag = true;
            break;

            case 63:
            case 11:
                ((int[])self[9])[0] = -7;
                ((int[])self[9])[1] = -44;
                ((int[])self[9])[2] = 7;
                ((int[])self[9])[3] = 0;

                flag = true;
            break;

            case 17:
                ((int[])self[9])[0] =  (((int[])self[7])[6]);
                ((int[])self[9])[1] =  (((int[])self[7])[7]);
                ((int[])self[9])[2] =  (((int[])self[7])[8]);
                ((int[])self[9])[3] =  (((int[])self[7])[9]);

                flag = true;
            break;

            case 8:
            case 54:
                ((int[])self[9])[0] =  0;
                ((int[])self[9])[1] =  0;
                ((int[])self[9])[2] =  1;
                ((int[])self[9])[3] =  1;
                    
                flag = true;
            break;

            case 9:
                ((int[])self[9])[0] = -8;
                ((int[])self[9])[1] = -8;
                ((int[])self[9])[2] = 8;
                ((int[])self[9])[3] = 8;

                flag = true;
            break;

            case 12:
                ((int[])self[9])[0] =  (((int[])self[7])[6]);
                ((int[])self[9])[1] =  (((int[])self[7])[7]);
                ((int[])self[9])[2] =  (((int[])self[7])[6] + ((int[])self[7])[8]);
                ((int[])self[9])[3] =  (((int[])self[7])[7] + ((int[])self[7])[9]);

                // A linked entity in slot 8[1] shifts the box by that entity's position less its
                // own origin offsets.
                if (((Object[][])self[8])[1] != null) {
                    final Object[] other;
                    final int offsetX = ((int[])(other = ((Object[][])self[8])[1])[0])[7] - ((int[])other[7])[1];
                    final int offsetY = ((int[])other[0])[8] - ((int[])other[7])[2];
                    ((int[])self[9])[0] += (offsetX);
                    ((int[])self[9])[1] += (offsetY);
                    ((int[])self[9])[2] += (offsetX);
                    ((int[])self[9])[3] += (offsetY);
                }

                flag = true;
            break;

            case 56:
                if (((int[])self[0])[19] != 1) {
                    ((int[])self[9])[0] =  -12;
                    ((int[])self[9])[1] =  -51;
                    ((int[])self[9])[2] =  12;
                    ((int[])self[9])[3] =  4;
                }
                else {
                    ((int[])self[9])[0] =  0;
                    ((int[])self[9])[1] =  0;
                    ((int[])self[9])[2] =  0;
                    ((int[])self[9])[3] =  0;
                }
                    
                flag = true;
            break;
            
            case 30:
                ((int[])self[9])[0] =  -20;
                ((int[])self[9])[1] =  -15;
                ((int[])self[9])[2] =  20;
                ((int[])self[9])[3] =  15;
                    
                flag = true;
            break;

            case 1:
                // A frame that has boxes leaves flag false, so the box comes from the sprite frame
                // further down.
                if (getSprite(self).getBoxCount(getSprite(self).getFrameIndex(((Counter)self[10]).getAnimation(), ((Counter)self[10]).getFrame())) != 0) {
                    break;
                }
                else {
                    ((int[])self[9])[0] =  0;
                    ((int[])self[9])[1] =  0;
                    ((int[])self[9])[2] =  0;
                    ((int[])self[9])[3] =  0;
                    flag = true;
                    break;
                }

            case 59:
                ((int[])self[9])[0] = -11;
                ((int[])self[9])[1] = -23;
                ((int[])self[9])[2] =  11;
                ((int[])self[9])[3] =  0;

                flag = true;
        }

        // Flag 1 mirrors the box horizontally (not for type 10) and flag 2 vertically; for example
        // -18..-6 becomes 6..18.
        if (flag) {
            if (((int[])cur[0])[5] == 10 || !testFlag(cur, 1)) {
            }
            else {
                final int temp = ((int[])cur[9])[0];
                ((int[])cur[9])[0] = -((int[])cur[9])[2];
                ((int[])cur[9])[2] = -temp;
            }
            
            if (testFlag(cur, 2)) {
                final int temp = ((int[])cur[9])[1];
                ((int[])cur[9])[1] = -((int[])cur[9])[3];
                ((int[])cur[9])[3] = -temp; 
            }
        }
        else {
            boolean flag1 = true;

            // With no Counter no box can be computed; slot 9 stays allocated but null is returned.
            if ((Counter)cur[10] == null) {
                flag1 = false;
            }
            else {
                if ((int[])cur[9] == null) {
                    cur[9] = new int[4];
                }
    
                final Sprite sprite = getSprite(cur);
    
                final int i = ((Counter)cur[10]).getAnimation();
                final int k = ((Counter)cur[10]).getFrame();
                
                // Frames without boxes use box index -1, otherwise box 0; the low three bits of
                // slot 16 are passed along as well.
                if (sprite.getBoxCount(sprite.getFrameIndex(i, k)) <= 0) {
                    computeRect(cur, sprite, (int[])cur[9], i, k, -1,
                        ((int[])cur[0])[16] & 7);
                }
                else {
                    computeRect(cur, sprite, (int[])cur[9], i, k, 0,
                        ((int[])cur[0])[16] & 7);
                }
            }
            if (!flag1) {
                return null;
            }
        }

        ((int[])cur[9])[0] += ((int[])cur[0])[7];
        ((int[])cur[9])[1] += ((int[])cur[0])[8];
        ((int[])cur[9])[2] += ((int[])cur[0])[7];
        ((int[])cur[9])[3] += ((int[])cur[0])[8];

        normalizeRect((int[])cur[9]);

        return (int[])cur[9];
	
    }


}
