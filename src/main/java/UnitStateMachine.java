/**
 * Runs the per-update and event behaviour of several kinds of game objects, each held as an
 * Object[] record. In each record, slot 0 is an int[] of runtime values with the sub-state at
 * index 19, slots 6 and 7 are int[] parameter arrays, slot 8 is an array of linked objects and
 * slot 9 is an int[] box read as left, top, right, bottom. Most handlers switch first on an event
 * code, where 0 is the regular update, and then on the sub-state, which they move on through
 * GameState.changeState. The methods share static state in Board and GameState: the camera request
 * and hit target, cached tile readings and the path buffer. tracePath writes into Board.pathBuffer
 * on every call, so a caller must read or copy its result before the next call.
 */
public final class UnitStateMachine {

    // Camera zone: clamps the camera to the zone while the selected unit is inside it.
    static boolean updateCameraZone (Object[] zone, int event) {
        // Only the regular update (event 0) does any work. Every other event returns true with no
        // effect.
        if (event != 0) {
            return true;
        }
        Object[] selected = GameState.activeState;
        // The zone's mode sits in zone[7][10]. Mode 0 keeps the selected unit and nearby objects
        // inside the zone and clamps the camera to it. Mode 1 only offsets the camera request from
        // the unit's position.
        switch (((int[])zone[7])[10]) {
            case 0:
                {
                    // Values at indices 14/15 minus 2/3 are fixed point with 8 fraction bits, so
                    // ">> 8" turns them into pixels; for example, 5120 >> 8 is 20. This block runs
                    // only when the zone has flag 256 and that pixel point lies in the zone's box.
                    if (GameState.hasFlag(zone, 256)
                            && GameState.pointInRect(
                                    (((int[])selected[0])[14] - ((int[])selected[0])[2]) >> 8,
                                    (((int[])selected[0])[15] - ((int[])selected[0])[3]) >> 8,
                                    (int[])zone[9])) {
                        // If the unit's pixel position at [7],[8] has left the box, X is set back
                        // to the computed pixel value and the sprite is moved to match.
                        if (!GameState.pointInRect(
                                ((int[])selected[0])[7], ((int[])selected[0])[8], (int[])zone[9])) {
                            GameState.setX(selected, (((int[])selected[0])[14] - ((int[])selected[0])[2]) >> 8);
                            Sprites.updatePosition(selected);
                        }

                        Object[] unit;
                        // The scan ends at the first null entry or at the end of the array,
                        // whichever comes first.
                        for (int index = 0; index < GameState.candidateObjects.length && (unit = GameState.candidateObjects[index]) != null; index++) {
                            if ((GameState.isBlockedAt(unit, 14) || ((int[])unit[0])[5] == 71)
                                    && GameState.pointInRect(
                                            (((int[])unit[0])[14] - ((int[])unit[0])[2]) >> 8,
                                            (((int[])unit[0])[15] - ((int[])unit[0])[3]) >> 8,
                                            (int[])zone[9])
                                    && !Board.isZeroRect((int[])unit[9])) {
                                // A qualifying object whose box reaches or passes the zone's left
                                // edge is shifted using the two left edges. Otherwise, if it
                                // reaches the right edge, the two right edges are used. An object
                                // fully inside is not shifted.
                                if (((int[])unit[9])[0] <= ((int[])zone[9])[0]) {
                                    GameState.shiftX(unit, ((int[])zone[9])[0], ((int[])unit[9])[0]);
                                } else if (((int[])unit[9])[2] >= ((int[])zone[9])[2]) {
                                    GameState.shiftX(unit, ((int[])zone[9])[2], ((int[])unit[9])[2]);
                                }

                                Sprites.updatePosition(unit);
                            }
                        }
                    }

                    // Camera clamping happens only while the selected unit's pixel position is
                    // inside the zone.
                    if (GameState.pointInRect(
                            ((int[])selected[0])[7], ((int[])selected[0])[8], (int[])zone[9])) {
                        // The clamps start from the camera request already set for this frame.
                        // modeX and modeY start as copies of the request's mode so that each axis
                        // can be marked on its own when a clamp applies.
                        int newX = Board.cameraRequest[0];
                        int newY = Board.cameraRequest[Board.targetYIndex];
                        int mode = Board.cameraRequest[Board.priorityIndex];
                        int modeX = mode;
                        int modeY = mode;
                        // Bits of zone[7][11] choose the edges: 1 left, 4 right, 2 top, 8 bottom.
                        // For the left clamp, newX is raised to at least the zone's left edge, and
                        // modeX becomes 1 if the camera is currently left of that edge.
                        if ((((int[])zone[7])[11] & 1) != 0) {
                            int max = Math.max(Board.cameraRequest[0], ((int[])zone[9])[0]);
                            if (Board.cameraX < ((int[])zone[9])[0]) {
                                modeX = 1;
                            }
                            newX = max;
                        }

                        if ((((int[])zone[7])[11] & 4) != 0) {
                            // The view's left edge may not pass the zone's right edge minus the
                            // canvas width. With a right edge of 800 and a canvas width of 240,
                            // newX is at most 560. This clamp runs after the left clamp, so it
                            // wins when the zone is narrower than the canvas.
                            int min = Math.min(newX, ((int[])zone[9])[2] - ScreenLayout.canvasWidth);
                            if (Board.cameraX > ((int[])zone[9])[2] - ScreenLayout.canvasWidth) {
                                modeX = 1;
                            }
                            newX = min;
                        }

                        if ((((int[])zone[7])[11] & 2) != 0) {
                            // The vertical clamps mirror the horizontal ones and mark modeY as 2.
                            int max = Math.max(Board.cameraRequest[Board.targetYIndex], ((int[])zone[9])[1]);
                            if (Board.cameraY < ((int[])zone[9])[1]) {
                                modeY = 2;
                            }
                            newY = max;
                        }

                        if ((((int[])zone[7])[11] & 8) != 0) {
                            int min = Math.min(newY, ((int[])zone[9])[3] - ScreenLayout.canvasHeight);
                            if (Board.cameraY > ((int[])zone[9])[3] - ScreenLayout.canvasHeight) {
                                modeY = 2;
                            }
                            newY = min;
                        }

                        // Modes combine as 1 for X, 2 for Y and 3 for both. For example, a request
                        // in mode 1 with a Y clamp becomes 3, and mode 0 with only an X clamp
                        // becomes 1. A request already in mode 3 keeps it.
                        if (modeX != 3) {
                            if (modeX == 1 && modeY == 2) {
                                mode = 3;
                            } else if (mode == 1 && modeY == 2) {
                                mode = 3;
                            } else if (mode == 2 && modeX == 1) {
                                mode = 3;
                            } else if (modeX == 1) {
                                mode = 1;
                            } else if (modeY == 2) {
                                mode = 2;
                            }
                        }

                        // The clamped target is queued with the request's own speed.
                        Board.queueMove(newX, newY, Board.cameraRequest[Board.speedIndex], mode, 1);
                        // A zone with flag 1 becomes Board.hitTarget once. While it stays the hit
                        // target, re-entering it does nothing more. Replacing a different earlier
                        // target first clears pending input.
                        if (GameState.hasFlag(zone, 1) && !GameState.triggersDisabled && Board.hitTarget != zone) {
                            if (Board.hitTarget != null) {
                                GameState.clearPendingInput();
                            }

                            Board.hitTarget = zone;
                            GameState.updateObjects();
                        }
                    }
                    break;
                }
            case 1:
                if (GameState.pointInRect(
                        ((int[])selected[0])[7], ((int[])selected[0])[8], (int[])zone[9])) {
                    // Mode 1 only rewrites the request to the unit's position plus the zone's
                    // offsets in [7][12] and [7][13], and leaves the move to whatever reads the
                    // request.
                    Board.cameraRequest[0] = ((int[])selected[0])[7] + ((int[])zone[7])[12];
                    Board.cameraRequest[Board.targetYIndex] = ((int[])selected[0])[8] + ((int[])zone[7])[13];
                }
                break;
            default:
                break;
        }

        return true;
    }


    public static void updateUnit (Object[] unit) {
        // A paused board skips the update entirely.
        if (Board.paused) {
            return;
        }
        boolean dormant = GameState.isFrozen(unit);
        // A frozen unit is skipped unless its [6][4] equals 4.
        if (((int[])unit[6])[4] != 4 && dormant) {
            return;
        }

        // The hitbox is rebuilt unless the unit has flag 1024, so the overlap test below may use
        // the box from an earlier update.
        if (!GameState.testFlag(unit, 1024)) {
            GameState.computeHitbox(unit);
        }

        boolean touching = false;
        if (GameState.rectsIntersect((int[])unit[9], (int[])Board.currentSave[9])) {
            touching = true;
        }

        // On each update in which the boxes overlap, command 1003 is sent to the current save
        // object with [6][5] as its argument. The unit's pending move is then committed and flag
        // 4096 is set.
        if (touching) {
            GameState.dispatchCommand(Board.currentSave, 1003, ((int[])unit[6])[5], 0, 0, unit);
            GameState.commitPendingMove(unit);
            GameState.enableFlag(unit, 4096);
        }
    }


    static boolean updateMovement (Object[] unit, int event) {
        // Non-zero events return true without doing anything.
        if (event != 0) {
            return true;
        }
        Object[] selected = GameState.activeState;
        // The selected object's box height in pixels is moved to 8-bit fixed point; the shift
        // binds after the subtraction. Taking it off the vertical gap measures the distance to a
        // point that far above the selected object's [15].
        int height = ((int[])selected[9])[3] - ((int[])selected[9])[1] << 8;
        int distance = GameState.approxDistance(
                ((int[])selected[0])[14] - ((int[])unit[0])[14],
                ((int[])selected[0])[15] - ((int[])unit[0])[15] - height);
        // The hitbox is rebuilt only in sub-states below 3.
        if (((int[])unit[0])[19] < 3) {
            GameState.computeHitbox(unit);
        }

        switch (((int[])unit[0])[19]) {
            case 0:
                {
                    // On level type 2 with animation 6, the unit waits until [0][22] passes 100.
                    // It then hops up (Y offset -5120) into sub-state 1 if it is within 17920 (70
                    // pixels in fixed point), and otherwise goes straight to sub-state 2.
                    if (Board.levelTypes[Board.levelIndex] == 2 && GameState.getCurrentAnimation(unit) == 6) {
                        if (((int[])unit[0])[22] > 100) {
                            if (distance < 17920) {
                                GameState.setOffsetY(unit, -5120);
                                GameState.changeState(unit, 1);
                                break;
                            }
                            GameState.changeState(unit, 2);
                        }
                        break;
                    }

                    // While [0][22] is below 500, the unit is placed on the line from its start
                    // [7],[8] by the fraction [0][22]/500 of the offsets in [6][3],[6][4]. For
                    // example, at [0][22]=250 with [6][3]=40, X is start + 20.
                    if (((int[])unit[0])[22] < 500) {
                        GameState.setX(unit, ((int[])unit[0])[7] + ((int[])unit[0])[22] * ((int[])unit[6])[3] / 500);
                        GameState.setY(unit, ((int[])unit[0])[8] + ((int[])unit[0])[22] * ((int[])unit[6])[4] / 500);
                        GameState.setOffsetX(unit, 0);
                        GameState.setOffsetY(unit, 0);
                        break;
                    }

                    if (((int[])unit[0])[22] < 550) {
                        // Between 500 and 549 the animation is moved up by 3 once. After the reset
                        // the animation is 3 or more, so the step does not repeat.
                        if (GameState.getCurrentAnimation(unit) < 3) {
                            GameState.resetState(unit, GameState.getCurrentAnimation(unit) + 3);
                        }
                        break;
                    }

                    // Once 550 is reached, flag 2 or nearness sends the unit hopping into
                    // sub-state 1, and otherwise into sub-state 2.
                    if (GameState.hasFlag(unit, 2)) {
                        GameState.setOffsetY(unit, -5120);
                        GameState.changeState(unit, 1);
                        break;
                    }

                    if (distance < 17920) {
                        GameState.setOffsetY(unit, -5120);
                        GameState.changeState(unit, 1);
                        break;
                    }

                    GameState.changeState(unit, 2);
                    break;
                }
            case 1:
                // Sub-state 1 lasts one update, so the upward offset set on entry applies before
                // pursuit starts.
                GameState.changeState(unit, 2);
                break;
            case 2:
                {
                    // The shift binds after the addition, so this is the horizontal centre of the
                    // selected object's box in fixed point.
                    int centerX = ((int[])selected[9])[0] + (((int[])selected[9])[2] - ((int[])selected[9])[0]) / 2 << 8;
                    // The velocity points at the target with its size set by 5120 over distance.
                    // For example, a horizontal gap equal to the distance gives 5120. A zero
                    // distance gives zero instead of dividing by zero.
                    GameState.setOffsetX(unit, distance == 0 ? 0 : (centerX - ((int[])unit[0])[14]) * 5120 / distance);
                    GameState.setOffsetY(unit, distance == 0 ? 0
                            : ((((int[])selected[9])[3] << 8) - height - ((int[])unit[0])[15]) * 5120 / distance);
                    // When the selected object has a non-zero [0][12] and Sprites.sameSign matches
                    // it with the gap from this unit to the selected object, that value is added
                    // to the unit's [0][12]. The same is done vertically with [0][13].
                    if (((int[])GameState.activeState[0])[12] != 0 && Sprites.sameSign(
                            ((int[])GameState.activeState[0])[12], ((int[])GameState.activeState[0])[14] - ((int[])unit[0])[14])) {
                        ((int[])unit[0])[12] += ((int[])GameState.activeState[0])[12];
                    }

                    if (((int[])GameState.activeState[0])[13] != 0 && Sprites.sameSign(
                            ((int[])GameState.activeState[0])[13], ((int[])GameState.activeState[0])[15] - ((int[])unit[0])[15])) {
                        ((int[])unit[0])[13] += ((int[])GameState.activeState[0])[13];
                    }

                    // The pixel distance is scaled so that 65 pixels or more maps to 100. For
                    // example, a distance of 6400 is 25 pixels, which gives 38.
                    int percent = (distance >> 8) * 100 / 65;
                    ((int[])unit[6])[2] = percent > 100 ? 100 : percent;
                    GameState.collectOnTouch(unit);
                    break;
                }
            case 3:
                GameState.markIdle(unit);
                break;
            case 4:
                // Sub-state 4 holds the unit still until [0][22] reaches 3, then resumes pursuit.
                if (((int[])unit[0])[22] >= 3) {
                    GameState.setOffsetX(unit, 0);
                    GameState.setOffsetY(unit, 0);
                    GameState.changeState(unit, 2);
                }
                break;
            default:
                break;
        }

        return true;
    }


    // Collects the 15-pixel tiles crossed by the line, packed as (column << 16) + row; element 0 holds the count.
    static int[] tracePath (int x0, int y0, int x1, int y1) {
        // If any coordinate is negative, an empty path with count 0 is returned.
        if (x0 >= 0 && y0 >= 0 && x1 >= 0 && y1 >= 0) {
            // Every call reuses this one buffer, and index 0 is kept equal to the number of cells
            // written so far.
            int[] path = Board.pathBuffer;
            path[0] = 0;
            int count = 1;
            // For a line steeper than 45 degrees the axes are swapped so the loop below always
            // steps along the longer axis. Each packed cell then swaps its two halves back, so the
            // output is always (column << 16) + row in screen terms.
            boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
            if (steep) {
                int temp = x0;
                x0 = y0;
                y0 = temp;
                temp = x1;
                x1 = y1;
                y1 = temp;
            }

            // Points are ordered so the loop walks toward larger coordinates. A reversed walk is
            // flipped back at the end, so the cells run from the first point to the second.
            boolean reversed = x0 > x1;
            if (reversed) {
                int temp = x0;
                x0 = x1;
                x1 = temp;
                temp = y0;
                y0 = y1;
                y1 = temp;
            }

            int deltaX = x1 - x0;
            int deltaY = Math.abs(y1 - y0);
            int startX = x0;
            int startY = y0;
            int cell;
            if (steep) {
                // The start tile comes first. For example, start (31, 46) gives column 2 and row
                // 3, so the cell is (2 << 16) + 3 = 131075.
                cell = (startY / 15 << 16) + startX / 15;
            } else {
                cell = (startX / 15 << 16) + startY / 15;
            }

            count++;
            path[1] = cell;
            path[0] = 1;
            // Since the major axis is the longer one, a zero deltaX means both points coincide,
            // and the path is only the start cell.
            if (deltaX == 0) {
                return path;
            }

            // firstStep is the distance to the next tile boundary on the major axis. For example,
            // startX 31 gives 31 % 15 = 1, a step of 14, and a first column of 45.
            int firstStep = 15 - startX % 15;
            int column = startX + firstStep;
            // The minor-axis shift at that first boundary comes from error divided by deltaX. It
            // is rounded up in size when there is a remainder and the line is not flat.
            int error = deltaX / 2 - deltaY * firstStep;
            int offset = Math.abs(error / deltaX);
            if (error % deltaX != 0 && deltaY != 0) {
                offset++;
            }

            int row = startY + (y0 < y1 ? offset : -offset);
            int lastRow = row / 15;
            int accumulated = error % deltaX;
            int baseRow = row;
            // Each pass records the cell at the current column, then works out the minor
            // coordinate reached by the next column from the accumulated error.
            for (; column <= x1; column += 15) {
                if (steep) {
                    cell = (row / 15 << 16) + column / 15;
                } else {
                    cell = (column / 15 << 16) + row / 15;
                }

                path[count++] = cell;
                path[0] = count - 1;
                // accumulated drops by deltaY * 15 for each tile column. Dividing by deltaX gives
                // the minor offset from baseRow, rounded by the (deltaX - 1) term.
                int step = Math.abs(((accumulated -= deltaY * 15) - (deltaX - 1)) / deltaX);
                // When the minor coordinate enters a new tile row inside the line's range, an
                // extra cell is recorded at the same column, so diagonal steps do not skip a tile.
                if ((row = baseRow + (y0 < y1 ? step : -step)) / 15 != lastRow && row >= Math.min(y0, y1)
                        && row <= Math.max(y0, y1)) {
                    // The extra cell is left out when the row sits on pixel 0 of its tile while
                    // moving forward, or on pixel 14 while moving backward.
                    if (y0 < y1 ? row % 15 != 0 : Math.abs(row % 15) != 14) {
                        if (steep) {
                            cell = (row / 15 << 16) + column / 15;
                        } else {
                            cell = (column / 15 << 16) + row / 15;
                        }

                        path[count++] = cell;
                        path[0] = count - 1;
                    }
                    // lastRow moves on even when the extra cell was left out, so the same row
                    // change is not tested again.
                    lastRow = row / 15;
                }
            }

            if (reversed) {
                int length = path[0];
                // Entries 1 through length are reversed in place while the count at index 0 stays
                // the same. For example, a length of 5 swaps 1 with 5 and 2 with 4.
                for (int index = 1; index < 1 + length / 2; index++) {
                    int temp = path[index];
                    path[index] = path[length + 1 - index];
                    path[length + 1 - index] = temp;
                }
            }

            return path;
        }
        Board.pathBuffer[0] = 0;
        return Board.pathBuffer;
    }


    public static boolean handleEvent (Object[] unit, int event) {
        switch (event) {
            case -1:
                // Event -1 fills link slot 0 once: with the object whose id is [7][8] when that id
                // is positive, and otherwise with the selected object.
                if (((Object[][])unit[8])[0] == null) {
                    if (((int[])unit[7])[8] > 0) {
                        ((Object[][])unit[8])[0] = GameState.findById(((int[])unit[7])[8]);
                    } else {
                        ((Object[][])unit[8])[0] = GameState.activeState;
                    }
                }
                return true;
            case 0:
                {
                    Object[] target = ((Object[][])unit[8])[0];
                    switch (((int[])unit[0])[19]) {
                        case 0:
                            {
                                boolean touching = false;
                                // Sub-state 0 waits until the linked target's box overlaps this
                                // object's box.
                                if (GameState.rectsIntersect((int[])target[9], (int[])unit[9])) {
                                    touching = true;
                                }

                                if (touching) {
                                    GameState.changeState(unit, 1);
                                }
                                break;
                            }
                        case 1:
                            {
                                // Each readiness value is 0 only when its condition is active and
                                // unmet. The target condition is flag 32 with the target not
                                // flipped; the switch condition is a non-zero [7][10] that
                                // GameState.consumeInput rejects. With flag 32 clear and [7][10]
                                // zero, the object fires on its first update in sub-state 1.
                                int targetReady = GameState.hasFlag(unit, 32) && !GameState.isFlipped(target) ? 0 : 1;
                                int switchReady = ((int[])unit[7])[10] != 0
                                        && !GameState.consumeInput(((int[])unit[7])[10], false) ? 0 : 1;
                                if ((targetReady & switchReady) != 0) {
                                    // Firing sends event 1004 to this same object, which is
                                    // handled further down in this method.
                                    GameState.dispatchCommand(unit, 1004, 0, 0, 0, unit);
                                    break;
                                }

                                // When the object is not ready, flags 64 or 128 spawn an effect 30
                                // pixels above the top of the target's box. Flag 64 also resets
                                // the Sprites flags.
                                if (!GameState.hasFlag(unit, 64) && !GameState.hasFlag(unit, 128)) {
                                    break;
                                }

                                if (GameState.hasFlag(unit, 64)) {
                                    Sprites.resetFlags();
                                }

                                Object[] child;
                                if ((child = GameState.spawnEffect(unit, 0)) != null) {
                                    GameState.setPosition(child, ((int[])((Object[][])unit[8])[0][0])[7],
                                            ((int[])((Object[][])unit[8])[0][9])[1] - 30);
                                    GameState.computeHitbox(child);
                                }
                                break;
                            }
                        case 2:
                            // The test reduces to: flag 256 set, or the target no longer
                            // overlapping. Either one re-arms the object in sub-state 0.
                            if (!GameState.hasFlag(unit, 256) && !GameState.rectsIntersect((int[])target[9], (int[])unit[9])
                                    || GameState.hasFlag(unit, 256)) {
                                GameState.changeState(unit, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                switch (((int[])unit[0])[19]) {
                    case 1:
                        {
                            if (!GameState.hasFlag(unit, 64) && !GameState.hasFlag(unit, 128)) {
                                break;
                            }

                            if (GameState.hasFlag(unit, 64)) {
                                Sprites.resetFlags();
                            }

                            int bit = 0;
                            // bit ends as the index of the lowest set bit of [7][10] among the low
                            // nine bits, or 9 if none is set. For example, [7][10]=4 gives bit 2
                            // and actor kind 4.
                            for (int mask = 1; bit < 9 && (((int[])unit[7])[10] & mask) == 0; mask <<= 1, bit++) {}

                            GameState.createActor(unit, ((int[])((Object[][])unit[8])[0][0])[7],
                                    ((int[])((Object[][])unit[8])[0][9])[1] - 30, bit + 2, 0);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 1004:
                {
                    // A positive id in [7][9] is first looked up through Sprites.findById. If that
                    // finds nothing, the hero is moved onto the object that GameState.findById
                    // returns for the same id, using flags 2, 4 and 8, and flag 1 freezes the
                    // player first.
                    if (((int[])unit[7])[9] > 0) {
                        Object[] linked;
                        if ((linked = Sprites.findById(((int[])unit[7])[9])) != null) {
                            GameState.resolveAction(linked, unit);
                        } else {
                            boolean flag2 = GameState.hasFlag(unit, 2);
                            boolean flag1 = GameState.hasFlag(unit, 1);
                            if (flag1) {
                                Board.freezePlayer();
                            }

                            boolean flag4 = GameState.hasFlag(unit, 4);
                            boolean flag8 = GameState.hasFlag(unit, 8);
                            GameState.moveHeroOnto(GameState.findById(((int[])unit[7])[9]), flag2, flag4, flag8);
                        }
                    }

                    // Flag 16 puts the object into sub-state 2 so it can re-arm later. Without it
                    // the object is marked idle.
                    if (GameState.hasFlag(unit, 16)) {
                        GameState.changeState(unit, 2);
                    } else {
                        GameState.markIdle(unit);
                    }

                    return true;
                }
            default:
                break;
        }

        return true;
    }


    public static int computeOffset (Object[] unit) {
        GameState.computeHitbox(unit);
        int offset = 0;
        // The edge is the side moving away from the step direction and the probe is one pixel past
        // the leading side. When GameState.gravity is zero, the motion is treated as downward.
        int edge = GameState.gravity >= 0 ? ((int[])unit[9])[1] : ((int[])unit[9])[3];
        int probe = GameState.gravity >= 0 ? ((int[])unit[9])[3] + 1 : ((int[])unit[9])[1] - 1;
        // hasNewLevel starts from whether [0][3] is non-zero. The tile checks below may overwrite
        // it.
        GameState.hasNewLevel = ((int[])unit[0])[3] != 0;
        int column = ((int[])unit[0])[7] / 15;
        int edgeTile = Board.tileAt(column, edge / 15);
        int innerTile = Board.tileAt(column, edge / 15 + 1);
        int probeTile = Board.tileAt(column, probe / 15);
        int beforeProbeTile = Board.tileAt(column, probe / 15 + (GameState.gravity >= 0 ? -1 : 1));
        int leftTile = Board.tileAt(column - 1, probe / 15);
        int rightTile = Board.tileAt(column + 1, probe / 15);
        // Only for the selected object, the tile readings are also cached in Board fields.
        if (unit == GameState.activeState) {
            Board.tileStart = edgeTile;
            Board.tileEnd = probeTile;
            Board.tileEndLeft = leftTile;
            Board.tileEndRight = rightTile;
        }

        // The current save object returns 0 when its [0][18] is 131072 and its vertical speed
        // [0][13] does not have the same sign as gravity.
        if (unit == Board.currentSave && ((int[])unit[0])[18] == 131072
                && !Sprites.sameSign(((int[])unit[0])[13], GameState.gravity)) {
            return 0;
        }

        // Tile codes 12 and up count as solid here. The offset is how deep the probe sits in its
        // tile; for example, with positive gravity, probe 47 gives 47 % 15 = 2.
        if (probeTile >= 12 && probeTile != 8 && probeTile != 9) {
            offset = GameState.gravity >= 0 ? probe % 15 : 14 - probe % 15;
            // When the edge tile and the tile beyond it are both solid, hasNewLevel is cleared.
            // Otherwise a solid tile just before the probe adds a whole tile (15) to the offset,
            // and that tile's shape is used instead.
            if (edgeTile >= 12 && innerTile >= 12 && edgeTile != 8) {
                GameState.hasNewLevel = false;
            } else if (beforeProbeTile >= 12 && edgeTile != 8) {
                offset += 15;
                probeTile = beforeProbeTile;
            }

            int xInTile = ((int[])unit[0])[7] % 15;
            // Tiles 14 to 17 are slopes. slope runs from 0 to 30 across the tile pair, and the sum
            // of shifts is slope * 148 >> 8. For example, tile 15 with x % 15 = 10 gives slope 25,
            // and 3700 >> 8 is 14.
            if (probeTile >= 14 && probeTile <= 17) {
                int slope = ((int[])unit[0])[7] % 15;
                if (probeTile != 14) {
                    if (probeTile == 15) {
                        slope += 15;
                    } else if (probeTile == 16) {
                        slope = 30 - slope;
                    } else if (probeTile == 17) {
                        slope = 15 - slope;
                    }
                }

                offset -= (slope << 7) + (slope << 4) + (slope << 2) >> 8;
                GameState.hasNewLevel = true;
            } else if (probeTile == 12 && ((int[])unit[0])[13] >= 0) {
                offset -= 15 - (15 - xInTile);
                GameState.hasNewLevel = true;
            } else if (probeTile == 13 && ((int[])unit[0])[13] >= 0) {
                offset -= 15 - xInTile;
                GameState.hasNewLevel = true;
            }

            // Under negative gravity the sign is flipped, so callers can add the offset along the
            // gravity direction.
            if (GameState.gravity < 0) {
                offset = -offset;
            }
        }

        return offset;
    }

    static void refreshUnit (Object[] unit, boolean flag) {
        // Calls GameState.realignEntities with the same fixed arguments that handleCommand uses on
        // each call.
        GameState.realignEntities(unit, false, true);
    }

    static void followTarget (Object[] unit) {
        // Flag 2 is read and then cleared, so each call sees only what was set since the last
        // call. Flag 1 remembers the previous reading, so only changes are acted on.
        boolean pending = GameState.hasFlag(unit, 2);
        GameState.clearFlag(unit, 2);
        Object[] target = ((Object[][])unit[8])[0];
        switch (((int[])unit[0])[19]) {
            case 0:
                {
                    // On a rising change the state is set with parameter 0, unless the target's
                    // type [0][5] is 1. On a falling change the state becomes 5 and the unit snaps
                    // to Board.anchor when there is one.
                    if (pending && !GameState.hasFlag(unit, 1)) {
                        if (((int[])target[0])[5] != 1) {
                            GameState.setStateWithParam(unit, 0, 1);
                        }
                        GameState.setFlag(unit, 1);
                    } else if (!pending && GameState.hasFlag(unit, 1)) {
                        GameState.setStateWithParam(unit, 5, 1);
                        GameState.clearFlag(unit, 1);
                        if (Board.anchor != null) {
                            GameState.setPosition(unit, ((int[])Board.anchor[0])[7], ((int[])Board.anchor[0])[8]);
                        }
                    }

                    // When the animation ends, the next animation starts and the unit moves to
                    // sub-state 1.
                    if (GameState.isAnimationDone(unit)) {
                        GameState.resetState(unit, GameState.getCurrentAnimation(unit) + 1);
                        GameState.changeState(unit, 1);
                    }

                    // The unit moves toward the target's centre in fixed point. It is then synced
                    // and its move committed, in that order, in both sub-states.
                    GameState.moveTowardsTargetWithinRange(unit, GameState.getCenterX(target) << 8, GameState.getCenterY(target) << 8, 7680, 3840, true, true);
                    GameState.syncToListener(unit);
                    GameState.commitPendingMove(unit);
                    return;
                }
            case 1:
                {
                    // In sub-state 1, a rising change resets to state 1 (unless the target's type
                    // is 1) and snaps to the anchor. A falling change sets state 6.
                    if (pending && !GameState.hasFlag(unit, 1)) {
                        if (((int[])target[0])[5] != 1) {
                            GameState.resetState(unit, 1);
                        }
                        GameState.setFlag(unit, 1);
                        if (Board.anchor != null) {
                            GameState.setPosition(unit, ((int[])Board.anchor[0])[7], ((int[])Board.anchor[0])[8]);
                        }
                    } else if (!pending && GameState.hasFlag(unit, 1)) {
                        GameState.setStateWithParam(unit, 6, 1);
                        GameState.clearFlag(unit, 1);
                    }

                    GameState.moveTowardsTargetWithinRange(unit, GameState.getCenterX(target) << 8, GameState.getCenterY(target) << 8, 7680, 3840, true, true);
                    GameState.syncToListener(unit);
                    GameState.commitPendingMove(unit);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns true when there is nothing to travel to: no node, a node with flag 32, or a chain
     * that has ended. Returns false while travelling, when a node is in sub-state 1 or 2, or on
     * arrival at a stopping node.
     */
    public static boolean tryMoveTo (Object[] unit, boolean first, boolean second) {
        Object[] node;
        if ((node = GameState.getSecondarySlot(unit)) == null) {
            return true;
        }
        if (GameState.testFlag(node, 32)) {
            return true;
        }

        // A node in sub-state 4 redirects to its linked node, and the unit's link slot is updated to
        // follow it.
        if (((int[])node[0])[19] == 4) {
            node = GameState.findById(((int[])node[7])[6]);
            Object[][] links = (Object[][])unit[8];
            links[Sprites.childSlotOffset(((int[])unit[0])[5], 5)] = node;
        }

        // The redirect may have produced null or a flagged node, so the check is repeated.
        if (node != null && !GameState.testFlag(node, 32)) {
            if (((int[])node[0])[19] != 1 && ((int[])node[0])[19] != 2) {
                // Speed is the node's base value plus its extra value times the unit's [0][21].
                // Both are converted to 8-bit fixed point and divided by ScreenLayout.cellSize.
                int baseSpeed = (((int[])node[7])[8] << 8) / ScreenLayout.cellSize;
                int extraSpeed = (((int[])node[7])[9] << 8) / ScreenLayout.cellSize;
                if (GameState.moveTowardsTarget(unit, ((int[])node[0])[14], ((int[])node[0])[15],
                        baseSpeed + extraSpeed * ((int[])unit[0])[21], true, true)) {
                    // The node stops the unit when [7][7] is non-zero or the unit's type is 46.
                    // The unit then snaps to the node, and when GameState.isDone holds, [0][0] is
                    // kept across the move.
                    if (((int[])node[7])[7] != 0 || ((int[])unit[0])[5] == 46) {
                        if (GameState.isDone(unit)) {
                            int saved = ((int[])unit[0])[0];
                            GameState.setPosition(unit, ((int[])node[0])[7], ((int[])node[0])[8]);
                            ((int[])unit[0])[0] = saved;
                            Object[][] heroLinks = (Object[][])Board.currentSave[8];
                            // A hero standing on this carrier, in a free state, is re-seated with
                            // its feet one pixel into the carrier's top, so their boxes still meet.
                            if (heroLinks[Sprites.childSlotOffset(((int[])Board.currentSave[0])[5], 3)] == unit
                                    && !GameState.isActionKey(((int[])Board.currentSave[0])[19])
                                    && ((int[])Board.currentSave[0])[19] != 5) {
                                GameState.setY(Board.currentSave, ((int[])Board.currentSave[0])[8] - ((int[])Board.currentSave[9])[3]
                                        + ((int[])unit[9])[1] + 1);
                            }
                        } else {
                            GameState.setPosition(unit, ((int[])node[0])[7], ((int[])node[0])[8]);
                        }

                        // Putting the node in sub-state 2 makes later calls on it return false
                        // without moving.
                        GameState.changeState(node, 2);
                        GameState.commitPendingMove(unit);
                        return false;
                    }

                    // A pass-through node advances the unit's link slot to the node's successor,
                    // given by id [7][6].
                    Object[] next = GameState.findById(((int[])node[7])[6]);
                    Object[][] links = (Object[][])unit[8];
                    links[Sprites.childSlotOffset(((int[])unit[0])[5], 5)] = next;
                    if (next == null || GameState.testFlag(next, 32)) {
                        return true;
                    }
                }

                return false;
            }

            return false;
        }
        return true;
    }


    public static boolean handleCommand (Object[] unit, int event) {
        // When [6][5] is 1, Sprites.updateMovement runs on every call, whatever the event.
        if (((int[])unit[6])[5] == 1) {
            Sprites.updateMovement(unit, true);
        }

        GameState.realignEntities(unit, false, true);
        switch (event) {
            case -2:
            // Events -2 and -1 copy the parameters from [7] into the runtime array [6], with both
            // offsets moved into 8-bit fixed point. [6][1] and [6][2] must be set before
            // setOffsets reads them.
            case -1:
                ((int[])unit[6])[0] = ((int[])unit[7])[6];
                ((int[])unit[6])[1] = ((int[])unit[7])[7] << 8;
                ((int[])unit[6])[2] = ((int[])unit[7])[8] << 8;
                ((int[])unit[6])[5] = ((int[])unit[7])[11];
                GameState.setNextTileValue(unit, ((int[])unit[7])[9]);
                ((int[])unit[6])[4] = ((int[])unit[7])[10];
                GameState.setOffsets(unit, ((int[])unit[6])[1], ((int[])unit[6])[2]);
                break;
            case 0:
                {
                    GameState.computeHitbox(unit);
                    // The stored offsets are applied again on every update.
                    GameState.setOffsets(unit, ((int[])unit[6])[1], ((int[])unit[6])[2]);

                    Object[] other;
                    // Every candidate's hitbox is rebuilt, including this unit's own. Any other
                    // type-62 object overlapping the unit sets both tile values to zero.
                    for (int index = 0; index < GameState.candidateObjects.length && (other = GameState.candidateObjects[index]) != null; index++) {
                        GameState.computeHitbox(other);
                        if (other != unit && ((int[])other[0])[5] == 62
                                && GameState.rectsIntersect((int[])unit[9], (int[])other[9])) {
                            GameState.setTileValue(unit, 0);
                            GameState.setTileValue(other, 0);
                        }
                    }

                    // A value of zero or less ends the unit: it is blocked, set to state 1, spawns
                    // effect 3 when [6][4] is non-zero, and is marked idle.
                    if (GameState.getTileValue(unit) <= 0) {
                        GameState.setBlocked(unit);
                        GameState.resetState(unit, 1);
                        if (((int[])unit[6])[4] != 0) {
                            GameState.spawnEffect(unit, 3);
                        }

                        GameState.markIdle(unit);
                    }
                    break;
                }
            case 1002:
                // When [6][0] is 0, event 1002 takes 30 off the value. For example, 100 falls to
                // 70, and a fourth hit leaves -20, which the next update then handles.
                if (((int[])unit[6])[0] == 0) {
                    GameState.setTileValue(unit, GameState.getTileValue(unit) - 30);
                }
                break;
            default:
                break;
        }

        // This check runs after every event. Touching the current save object sends it command
        // 1003 with 106 and zeroes the value, so the next update ends the unit.
        if (Board.currentSave != null && GameState.rectsIntersect((int[])unit[9], (int[])Board.currentSave[9])) {
            GameState.dispatchCommand(Board.currentSave, 1003, 106, 0, 0, unit);
            GameState.setTileValue(unit, 0);
        }

        return true;
    }
}
