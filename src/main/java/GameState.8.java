public final class GameState implements Settings, ScreenLayout, Config {

    static Object[][] frames = new Object[4][];

    static Object[] activeState;

    static Object[][] objectSlots = new Object[25][];

    static Object[][] candidateObjects = new Object[25][];

    static boolean dirty = false;

    public static int baseSpeed = 7;

    public static int cellSize2 = 15;

    public static int edgeMargin = 9;

    public static int frameTime = 2;

    public static int cooldownFrames = 6;

    public static boolean actionHeld;
    public static boolean climbing;
    public static boolean hoverEnabled;
    public static boolean isDead;
    public static boolean dirty2;
    public static boolean isActive;
    public static boolean isHidden;
    public static boolean dirtyFlag;
    public static boolean isVisible;
    public static boolean isActive2;
    public static boolean cursorFlag;

    public static int lastIndex = -1;
    static Object[][][] animationFrames = new Object[15][][];
    static int[] cameraOffset = new int[4];
    static int[] cellMap = new int[150];
    private static int[] blockFlags = null;
    static byte[] byteDataA;
    static int[] rectBuffer = new int[4];

    static int counterA;
    static int counterB;
    static int frameIndex;

    static boolean facingLeft;
    static boolean facingRight;

    static boolean debugMode2 = false;

    public static boolean isEnabled = true;

    public static long randomSeed = -86065491L;

    public static int bufferSize2 = 1024;

    public static boolean isFrozenState = false;

    public static int defaultCost = -86065491;

    public static int spawnDelay = -86065491;

    public static int spawnOffset = -86065491;

    static final int[] sentinelValues = new int[] { -86065491, -86065491, 5 };

    static boolean isPending = false;

    static int baseLevel = 768;

    static boolean bonusActive = false;

    public static boolean refreshPending = false;

    static Object[] cachedOrder = null;

    public static byte[] scratchBuffer = new byte[64];

    static int[] boundsBuffer = new int[4];

    public static int flags = -1;

    static final int[] lookupB;

    /**
     * Allocates a type -7 object from the pool using this entity's entry 7 and rect entry 1, with
     * x - 1 as the param. It then moves the new object to (x, y).
     */
    static void spawnAt(Object[] entity, int x, int y) {
        moveTo(
            allocateFromPool(
                -7, ((int[]) entity[0])[7],
                ((int[]) entity[9])[1], x - 1,
                0, Engine.sprites[66]), x, y);
    }

    /**
     * Does nothing when there is no activeState. It always returns true, whether or not the two
     * rects overlap.
     */
    public static boolean processNeighbor(Object[] entity) {
        if (activeState != null) {
            if (rectsIntersect((int[]) entity[9], (int[]) activeState[9])) {
                int level = ((int[]) entity[0])[19];
                // A stored level of 0 is sent as 20.
                level = (level == 0) ? 20 : level;
                dispatchCommand(activeState, 1033, getCurrentX(entity) + 1, level, 0, entity);
                Engine.playEffect(10);
            } else if (testFlag(entity, 8192)) {
                markIdle(entity);
            }
        }
        return true;
    }

    static void updateFlags() {
        // Skips all work once activeState reports 62, the value this method itself sets through
        // setState below.
        if (getCurrentX(activeState) == 62) {
            return;
        }
        Object[] boardEntity = Engine.player;
        // flags starts at -1, so every bit tested here is set until something clears it. Bit 1
        // tests entry 13, leaves the x offset alone and checks for >= 0. Bits 2 and 4 require
        // entry 12 <= 0. Bits 0x40 and 0x80 require entry 12 >= 0.
        if (((flags & 1) != 0) && (((int[]) boardEntity[0])[13] >= 0)) {
            setVelocity(boardEntity, 0, 768);
            moveTo(boardEntity, 131072, 204);
        }
        if (((flags & 2) != 0) && (((int[]) boardEntity[0])[12] <= 0)) {
            setOffsetX(boardEntity, 0);
            setVelocity(boardEntity, 0, 768);
            moveTo(boardEntity, 131072, 204);
        }
        if (((flags & 4) != 0) && (((int[]) boardEntity[0])[12] <= 0)) {
            setOffsetX(boardEntity, 0);
            setVelocity(boardEntity, 0, 768);
            moveTo(boardEntity, 131072, 204);
        }
        if (((flags & 0x40) != 0) && (((int[]) boardEntity[0])[12] >= 0)) {
            setOffsetX(boardEntity, 0);
            setVelocity(boardEntity, 0, 768);
            moveTo(boardEntity, 131072, 204);
        }
        if (((flags & 0x80) != 0) && (((int[]) boardEntity[0])[12] >= 0)) {
            setOffsetX(boardEntity, 0);
            setVelocity(boardEntity, 0, 768);
            moveTo(boardEntity, 131072, 204);
        }
        // Velocity is cleared only when both entries 12 and 13 are nonzero. Otherwise the entity
        // may switch to state 62 when it comes near its rect edge plus 31.
        if (canScrollFurther(boardEntity) && (((int[]) boardEntity[0])[12] != 0) && (((int[]) boardEntity[0])[13] != 0)) {
            clearVelocity(boardEntity);
        } else {
            if (isNear(((int[]) boardEntity[0])[7], ((int[]) boardEntity[9])[3] + 1 + 30)) {
                setState(boardEntity, 62, 65536, 0);
            }
        }
    }

    static void chooseDirection(Object[] entity) {
        // The result is an angle, compared below against Engine.toAngle thresholds.
        int distance = Util.computeDelta(getCenterX(activeState), getCenterY(activeState), ((int[]) entity[0])[7], ((int[]) entity[0])[8]);
        // Flag 1 mirrors the angle as 180 degrees minus it. For example, 150 degrees becomes 30,
        // which is not above 30, so the state is 65.
        if (testFlag(activeState, 1)) {
            distance = Engine.toAngle(180) - distance;
        }
        // Bands are taken from the largest first: above 60 gives 67, above 45 gives 68, above 30
        // gives 69, anything else gives 65. For example, 50 degrees gives 68.
        if (distance > Engine.toAngle(60)) {
            resetState(activeState, 67);
        } else if (distance > Engine.toAngle(45)) {
            resetState(activeState, 68);
        } else if (distance > Engine.toAngle(30)) {
            resetState(activeState, 69);
        } else {
            resetState(activeState, 65);
        }
    }

    public static void paintScene(Object[] entity) {
        Engine.pushClip();
        // The clip leaves out the top 24 rows. The inner clip below keeps the same limit, so the
        // chain is never drawn over that band.
        Engine.setClip(0, 24, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT - 24);
        if (((Counter) entity[10]) != null) {
            ((Counter) entity[10]).setOrigin(((int[]) entity[0])[7] - Counter.viewX(0), ((int[]) entity[0])[8] - Counter.viewY(0));
            ((Counter) entity[10]).update();
        }

        // Value 4 draws a chain only before the final stage, while values 2 and 3 always draw one.
        if ((!isFinalStage() && (((int[]) entity[0])[19] == 4)) || (((int[]) entity[0])[19] == 3) || (((int[]) entity[0])[19] == 2)) {
            Object[] boardEntity = Engine.player;
            int startX = getCenterX(boardEntity);
            int startY = getCenterY(boardEntity);
            int x = ((int[]) entity[0])[7];
            int y = ((int[]) entity[0])[8];
            // For value 2 the chain starts at the centre of the player's frame rect instead of its
            // centre point.
            if (((int[]) entity[0])[19] == 2) {
                int[] ints = updateFrame(boardEntity, rectBuffer, 0);
                startX = (ints[0] + ints[2]) >> 1;
                startY = (ints[1] + ints[3]) >> 1;
            }
            int baseX = startX;
            int baseY = startY;
            int angle = angleBetween(startX, startY, x, y);
            if (((int[]) entity[0])[19] == 2) {
                // The chain length is (entry 21 + 1) * 24. For example, entry 21 = 2 gives 72.
                int[] ints = Util.toVector(((((int[]) entity[0])[21] + 1) * 24), angle);
                x = baseX + ints[0];
                // Clamps each coordinate so the chain end never goes past the entity's own
                // position on that axis.
                x = (x > baseX) ? Math.min(x, ((int[]) entity[0])[7]) : Math.max(x, ((int[]) entity[0])[7]);
                y = baseY + ints[1];
                y = (y > baseY) ? Math.min(y, ((int[]) entity[0])[8]) : Math.max(y, ((int[]) entity[0])[8]);
            }
            // The suffix 8 marks values shifted left by 8, giving 8 fractional bits for sub-pixel
            // stepping.
            int px = baseX, px8 = baseX << 8;
            int py = baseY, endX = x;
            int endY = y, endY8 = y << 8;
            int endX8 = x << 8, py8 = baseY << 8;
            int curX8 = px8, dist8 = angleBetween(px8, py8, endX8, endY8);
            int cellW = Engine.sprites[9].getFrameWidth(0);
            int cellH = Engine.sprites[9].getFrameHeight(0);
            int drawX8 = curX8, drawY8 = py8;
            int minX, maxX, minY, maxY;
            if (curX8 < endX8) {
                minX = (curX8 >> 8) - Engine.cameraX;
                maxX = (endX8 >> 8) - Engine.cameraX;
            } else {
                maxX = (curX8 >> 8) - Engine.cameraX;
                minX = (endX8 >> 8) - Engine.cameraX;
            }
            if (py8 < endY8) {
                minY = (py8 >> 8) - Engine.cameraY;
                maxY = (endY8 >> 8) - Engine.cameraY;
            } else {
                maxY = (py8 >> 8) - Engine.cameraY;
                minY = (endY8 >> 8) - Engine.cameraY;
            }
            Engine.pushClip();
            // Moves the clip top down to row 24 and shortens the height to match.
            if (minY < 24) {
                Engine.setClip(minX, 24, maxX - minX, maxY - 24);
            } else {
                Engine.setClip(minX, minY, maxX - minX, maxY - minY);
            }
            // Draw a chain of frames between the two end points
            int i8 = 0, steps = Math.max((maxX - minX) / cellW, (maxY - minY) / cellH) + 1;
            int stepX8, stepY8;
            // maxY - minY is never negative, so stepY8 is never positive. Only the sign of stepX8
            // depends on dist8 exceeding 768.
            if (dist8 > 768) {
                stepX8 = ((maxX - minX) << 8) / steps;
                stepY8 = -((maxY - minY) << 8) / steps;
            } else {
                stepX8 = -((maxX - minX) << 8) / steps;
                stepY8 = -((maxY - minY) << 8) / steps;
            }
            // At least one frame is always drawn. With a span of 100 by 40 and 16-pixel cells,
            // steps is max(6, 2) + 1 = 7.
            do {
                Engine.sprites[9].drawFrame(Engine.graphics, 0, (drawX8 >> 8) - Engine.cameraX, (drawY8 >> 8) - Engine.cameraY, 0);
                i8++;
                drawX8 += stepX8;
                drawY8 += stepY8;
            } while (i8 < steps);
            Engine.popClip();
        }
        Engine.popClip();
    }

    /**
     * A non-interactive entity always blocks. An interactive one blocks unless its state is 114 or
     * 115.
     */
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

    /**
     * Type 56 in state 1 can never move. Every other case is decided by isBlockedAt with 2.
     */
    static boolean canMove(Object[] entity) {
        if (((int[]) entity[0])[5] == 56) {
            if (((int[]) entity[0])[19] == 1) {
                return false;
            }
        }
        return isBlockedAt(entity, 2);
    }

    /**
     * Starts the property-14 timer at 4, which onTick then counts down once per tick.
     */
    static void setTimerSlot(Object[] entity)      { storeCounter(entity, 0, 4); }

    /**
     * The index argument is ignored. This always writes the first word of property 14, while
     * readCounter and writeCounter use the second word.
     */
    private static void storeCounter(Object[] entity, int index, int value)    { ((int[]) entity[6])[0 + Util.propertyOffset(((int[]) entity[0])[5], 14)] = value; }

    public static int readCounter(Object[] entity)     { return ((int[]) entity[6])[1 + Util.propertyOffset(((int[]) entity[0])[5], 14)]; }

    public static void writeCounter(Object[] entity, int value) { ((int[]) entity[6])[1 + Util.propertyOffset(((int[]) entity[0])[5], 14)] = value; }

    /**
     * Velocity is always cleared first. Without force, a negative state calls moveTo(0, 1) and any
     * other state turns the entity towards activeState.
     */
    static void handleState(Object[] entity, int state, boolean force) {
        clearVelocity(entity);
        if (!force) {
            if (state < 0) {
                moveTo(entity, 0, 1);
            } else {
                faceTowards(entity, activeState);
            }
        } else {
            // States 2 and 110 become 1 unless entry 6 of block 7 is 1.
            if ((((int[]) entity[7])[6] != 1) && ((state == 2) || (state == 110))) {
                state = 1;
            }

            // isPending overrides everything else and always selects 111. After that, entry 6
            // equal to 2 takes precedence over the state.
            if (!isPending) {
                if (((int[]) entity[7])[6] == 2) {
                    moveTo(entity, 65536, 121);
                } else if (state == 3) {
                    // State 3 does nothing until the round number passes 10.
                    if (Engine.roundNumber > 10) {
                        if (getCenterY(entity) == getCenterY(activeState)) {
                            moveToX(entity, 105);
                        } else {
                            moveToX(entity, 109);
                        }
                    }
                } else if (state == 2) {
                    // State 2 probes one unit ahead in its facing direction, and state 0 probes
                    // one unit the other way. Being out of range selects 109.
                    if (isOutsideRange(entity, isNotSolid(entity) ? ((int[]) entity[0])[7] + 1 : ((int[]) entity[0])[7] - 1)) {
                        moveToX(entity, 109);
                    } else {
                        moveToX(entity, 107);

                        int[] ints = updateFrame(entity, rectBuffer, 0);
                        createBomb(entity, 0, 2048, (ints[0] + ints[2]) >> 1, (ints[1] + ints[3]) >> 1, (isNotSolid(entity) ? Engine.flipFlag : 0));
                    }
                } else if (state == 1) {
                    int segment = getSegmentLength(entity);
                    if ((segment == 110) || (segment == 107)) {
                        moveToX(entity, 106);
                    } else {
                        moveToX(entity, 109);
                    }
                } else if (state == 0) {
                    if (isOutsideRange(entity, isNotSolid(entity) ? ((int[]) entity[0])[7] - 1 : ((int[]) entity[0])[7] + 1)) {
                        moveToX(entity, 109);
                    } else {
                        moveToX(entity, 110);
                    }
                }
            } else {
                moveToX(entity, 111);
            }
        }
    }

    /**
     * Zones are triples of result, inclusive minimum distance and exclusive maximum distance. The
     * first match wins, and -1 means no zone matched. For example, {5,0,100, 7,100,200} at
     * distance 150 gives 7.
     */
    static int findZoneIndex(Object[] entity, int[] zones) {
        int center = distanceBetween(entity, Engine.player);
        for (int i = 0; i < zones.length / 3; i++) {
            if ((center >= zones[i * 3 + 1]) && (center < zones[i * 3 + 2])) {
                return zones[i * 3 + 0];
            }
        }
        return -1;
    }

    /**
     * The palette is swapped only for the draw and then restored, so later draws of the same
     * sprite keep their own palette.
     */
    private static void drawActor(Object[] entity, int offset) {
        if (((Counter) entity[10]).getPalette() != -1) {
            int previousPalette = getSprite(entity).getPalette();
            getSprite(entity).setPalette(((Counter) entity[10]).getPalette());
            getSprite(entity).drawAnimated(Engine.graphics, getCurrentX(entity) + offset, getCurrentY(entity), ((int[]) entity[0])[7] - Counter.viewX(0), ((int[]) entity[0])[8] - Counter.viewY(0), ((Counter) entity[10]).animationState, 0, 0);
            getSprite(entity).setPalette(previousPalette);
        } else {
            getSprite(entity).drawAnimated(Engine.graphics, getCurrentX(entity) + offset, getCurrentY(entity), ((int[]) entity[0])[7] - Counter.viewX(0), ((int[]) entity[0])[8] - Counter.viewY(0), ((Counter) entity[10]).animationState, 0, 0);
        }
    }

    static boolean handleEvent(Object[] entity, int event) {
        switch (event) {
            // Setup step: target slot 0 comes from the id in entry 10 and falls back to the player
            // when that id is 0 or the lookup gives null. Slot 1 is optional and sets flag 2 when
            // present.
            case -2:
            case -1:
                enableFlag(entity, 128);
                if (((int[]) entity[7])[10] > 0) {
                    ((Object[][]) entity[8])[0] = findById(((int[]) entity[7])[10]);
                }
                if (((Object[][]) entity[8])[0] == null) {
                    ((Object[][]) entity[8])[0] = Engine.player;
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
                        moveToX(entity, 1);
                        break;
                    case 1:
                        // Overlap does not advance the state when the target is activeState in
                        // state 5.
                        if (overlap && ((target != activeState) || (((int[]) activeState[0])[19] != 5))) {
                            disableFlag(entity, 128);
                            moveToX(entity, 2);
                        }
                        break;
                    case 2:
                        if (overlap) {
                            disableFlag(entity, 128);
                            if (isFrozenState && (Engine.modeTable[Engine.modeIndex] == 2) && (!hitTestEntity(entity))) {
                                moveToX(entity, 3);
                                enableFlag(entity, 4096);
                            }
                        } else {
                            enableFlag(entity, 128);
                            // On leaving the overlap, bit 0 of entry 13 moves the entity on to 3
                            // instead of back to 1.
                            if ((((int[]) entity[7])[13] & 1) != 0) {
                                moveToX(entity, 3);
                                enableFlag(entity, 4096);
                            } else {
                                moveToX(entity, 1);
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
        ((Counter) entity[10]).setOrigin(((int[]) entity[0])[7] - Counter.viewX(0), ((int[]) entity[0])[8] - Counter.viewY(0));
        ((Counter) entity[10]).update();
    }

    /**
     * Returns the shared cameraOffset array, so the next call overwrites it. Copy the values
     * before calling again.
     */
    public static int[] readPosition(Object[] entity) {
        int[] result = cameraOffset;
        result[0] = ((int[]) entity[6])[0 + Util.propertyOffset(((int[]) entity[0])[5], 10)];
        result[1] = ((int[]) entity[6])[0 + Util.propertyOffset(((int[]) entity[0])[5], 10) + 1];
        return result;
    }

    public static void setPosition(Object[] entity, int x, int y) {
        // After the first call, positions are relative and added to the stored ones, except in
        // mode 2. For example, stored (10, 5) plus (3, -2) gives (13, 3).
        if (testFlag(entity, 1048576) && (Engine.modeTable[Engine.modeIndex] != 2)) {
            x += readPosition(entity)[0];
            y += readPosition(entity)[1];
        }
        ((int[]) entity[6])[0 + Util.propertyOffset(((int[]) entity[0])[5], 10)] = x;
        ((int[]) entity[6])[0 + Util.propertyOffset(((int[]) entity[0])[5], 10) + 1] = y;
        enableFlag(entity, 1048576);
    }

    static boolean isFreeCell(int x, int y) {
        return ((Engine.targetEntity != null) && (pointInRect(x, y, (int[]) Engine.targetEntity[9]))) ? false : true;
    }

    static boolean isOnTarget(Object[] entity) {
        return ((Engine.targetEntity != null) && (rectsIntersect((int[]) entity[9], (int[]) Engine.targetEntity[9]))) ? true : false;
    }

    /**
     * Caller slot indexes start 6 places into the type's slot block.
     */
    static Object[] getSlotState(Object[] entity, int index) {
        return ((Object[][]) entity[8])[0 + Util.slotOffset(((int[]) entity[0])[5], (index + 6))];
    }

    static void setSlotState(Object[] entity, int index, Object[] value) {
        ((Object[][]) entity[8])[0 + Util.slotOffset(((int[]) entity[0])[5], (index + 6))] = value;
    }

    public static Object[] createActor(Object[] entity, int x, int y, int param, int slot) {
        return createActorWithImage(entity, x, y, 13, param, slot);
    }

    /**
     * The actor is stored in the caller's slot before its entry 9 is set to 400.
     */
    public static Object[] createActorWithImage(Object[] entity, int x, int y, int spriteIndex, int param, int slot) {
        Object[] actor = allocateFromPool(-5, x, y, param, 0, Engine.sprites[spriteIndex]);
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
        // The first triple whose behaviour matches wins. With no match, nothing changes and the
        // velocity is kept.
        for (int i = 0; i < rules.length / 3; i++) {
            if (((int[]) entity[0])[19] == rules[i * 3 + 0]) {
                // -86065491 marks "no param" and selects resetState instead.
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
                // Spawns when the animation reaches its second-to-last frame. The spawn is placed
                // at the centre of the hit rect.
                if ((((Counter) entity[10]).getFrame() == (((Counter) entity[10]).getFrameCount() - 2))) {
                    Object[] spawned = allocateFromPool(-4, ((int[]) entity[0])[7], ((int[]) entity[0])[8], 2, 0, Engine.sprites[21]);
                    ((int[]) spawned[0])[9] = 401;
                    int[] rect = getHitRect(entity);
                    setPositionXY(spawned, (rect[0] + rect[2]) >> 1, (rect[1] + rect[3]) >> 1);
                }
                break;
            default:
                break;
        }
        getSprite(entity).advance(1);
        // Count down the timer kept at property slot 14
        int timer = ((int[]) entity[6])[0 + Util.propertyOffset(((int[]) entity[0])[5], 14)];
        // The actor is drawn in both branches, and only the countdown differs.
        if ((timer > 0) && ((4 - timer) < 4)) {
            drawActor(entity, 0);
            storeCounter(entity, 0, timer - 1);
        } else {
            drawActor(entity, 0);
        }

        // Counts down to 0 and stops there, except while in state 112.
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

    /**
     * Only actions 0 and 2 are handled, and either returns false when the state or argument is
     * absent from list.
     */
    public static boolean dispatchAction(Object[] entity, int action, int arg, int[] list, int[] transitions, int param) {
        switch (action) {
            case 0:
                if (!containsValue(((int[]) entity[0])[19], list)) {
                    return false;
                }
                switch (((int[]) entity[0])[19]) {
                    case 2:
                        boolean isAbyss;
                        // Samples the cell just past the leading rect edge, chosen by the sign of
                        // entry 12. An index of 20 or more counts as critical.
                        boolean isCriticalSlope = (isAbyss = ((((int[]) entity[0])[12]) > 0) ? (cellIndex(((int[]) entity[9])[2] + 1, getCenterY(entity)) >= 20) : (cellIndex(((int[]) entity[9])[0] - 1, getCenterY(entity)) >= 20)) ? true : false;
                        if (isOutsideBounds(entity) || isCriticalSlope) {
                            clampToPath(entity);
                            moveToX(entity, 3);
                        }
                        break;
                    case 6:
                        if (isTransitionDone(entity)) {
                            alignToCenter(entity, true, false);
                            if (isOutsideBounds(entity)) {
                                moveToX(entity, 3);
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
                        // This goes to 2 only when list allows 2, and otherwise to 6.
                        toggleActive(entity);
                        if (containsValue(2, list)) {
                            moveToX(entity, 2);
                        } else {
                            moveToX(entity, 6);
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
        return spawnSquad(entity, 2);
    }

}
