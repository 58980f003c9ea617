/**
 * Per-unit state machines.
 *
 * <p>Each unit is an {@code Object[]}: slot 0 holds the core int fields,
 * slots 6 and 7 behaviour and config ints, slot 8 the attached child units,
 * slot 9 the unit's bounds and slot 10 its {@link Counter}.</p>
 */
public final class UnitAgent {

    /**
     * Runs one event for a unit of this kind and returns whether the event is allowed or handled.
     * Events -2, -1 and 4 reset it, 0 runs one tick, 2 picks the next state when an action ends, 7
     * and 8 ask whether it is idle, and 1002, 1005 and 1027 apply a hit. Ticks dispatch on field
     * 18 of slot 0 (0 or 65536) and then on field 19, the state. It returns false only for event 7
     * or 8 while the unit is busy.
     */
    public static boolean updateState(Object[] unit, int event, int flag) {
        // The player array read from Board.currentSave is the target of every contact test and
        // every command sent below. It is also the other side of the grapple in states 1002 to
        // 1004.
        Object[] player = Board.currentSave;

        switch (event) {
            case -2:
            case -1:
            case 4:
                // The second test always holds for -1 and -2. Event 4 only clears the path and
                // resets the timer when flag is 32, but all three events zero both behaviour ints.
                if (event == -1 || event == -2 || event == 4 && flag == 32) {
                    // Only a real reset reaches this block. It snaps the unit to the floor, puts
                    // it in state 1, sets flag 32768 and gives it a next tile value of 20000.
                    GameState.snapToFloor(unit);
                    GameState.changeState(unit, 1);
                    GameState.enableFlag(unit, 32768);
                    GameState.setNextTileValue(unit, 20000);
                }
                ((int[]) unit[6])[0] = 0;
                ((int[]) unit[6])[1] = 0;
                break;

            // Sprite bookkeeping and movement run on every tick, before any test of the state.
            case 0: {
                Sprites.processPending(unit);
                Sprites.updateMovement(unit, true);

                // Realignment is skipped while the player shows animation 9 or the unit shows
                // animation 1 or 2. All three tests must fail before it runs.
                if (GameState.getCurrentAnimation(player) != 9
                    && GameState.getCurrentAnimation(unit) != 1
                    && GameState.getCurrentAnimation(unit) != 2) {
                    GameState.realignEntities(unit, false, true);
                }

                // The frame timer advances before the boxes are read, so the box count below
                // belongs to the frame shown on this tick.
                GameState.updateFrameTimer(unit, 0, 2);

                // Contact with the player while the current frame has boxes
                int boxCount = ((Counter) unit[10]).sprite.getBoxCount(
                    ((Counter) unit[10]).sprite.getFrameId(GameState.getCurrentAnimation(unit),
                        ((Counter) unit[10]).getFrame()));
                // The contact test needs the current frame to have at least one box and the unit
                // to show animation 8 or 4. Other animations never push the player.
                if (boxCount > 0
                    && (GameState.getCurrentAnimation(unit) == 8
                        || GameState.getCurrentAnimation(unit) == 4)) {
                    // The frame box is written through the shared GameState.boundsBuffer and read
                    // here before any other updateFrame call is handed that buffer. Equal left and
                    // right edges mean an empty box, and the test is skipped.
                    int[] myBounds = GameState.updateFrame(unit, GameState.boundsBuffer, 0);
                    if (myBounds[0] != myBounds[2]) {
                        int[] playerBounds = (int[]) player[9];
                        // The player is pushed if its bounds meet either the frame box or the
                        // unit's own bounds in slot 9.
                        if (GameState.rectsIntersect(myBounds, playerBounds)
                            || GameState.rectsIntersect((int[]) unit[9], playerBounds)) {
                            if (GameState.clientRevision <= 0) {
                                // The push sends the player away from the unit. A unit centred at
                                // x 200 with the player at 150 gives -768, pushing left, and the
                                // upward part is always -3584.
                                int dx = (GameState.getCenterX(unit) > GameState.getCenterX(player))
                                    ? -768 : 768;
                                GameState.dispatchCommand(player, 1006, 125, dx, -3584, unit);
                            }
                        }
                    }
                }

                // Here the player is the attacker. When the player is in state 14 and its frame
                // box meets the unit's bounds, the unit takes a hit. It does not while its
                // countdown (getTileValueAlt) is above zero, so one strike cannot land on
                // consecutive ticks.
                if (GameState.isOnTarget(player)) {
                    if (((int[]) player[0])[19] == 14
                        && GameState.rectsIntersect((int[]) unit[9],
                                              GameState.updateFrame(player, GameState.boundsBuffer, 0))) {
                        if (GameState.getTileValueAlt(unit) <= 0) {
                            GameState.applyHit(unit);
                        }
                    }
                }

                // Collisions are resolved after both contact tests, so they use the positions from
                // this tick's movement.
                GameState.updateCollisions(unit);

                switch (((int[]) unit[0])[18]) {
                    case 0:
                        switch (((int[]) unit[0])[19]) {
                            case 1:
                                // In field 18 value 0, only state 1 does anything. It moves the
                                // unit into the 65536 group at state 106.
                                GameState.changeModeAndState(unit, 65536, 106);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 65536:
                        switch (((int[]) unit[0])[19]) {
                            case 105:
                                // State 105 plays effect 19 on exactly frame 6 of the Counter
                                // animation, once per pass through that frame.
                                if (((Counter) unit[10]).getFrame() == 6) {
                                    Board.playEffect(19);
                                }
                                GameState.commitPendingMove(unit);
                                break;
                            case 106:
                                ((int[]) unit[6])[0]++;
                                // While the turn is not done, the unit walks toward the player. An
                                // animation outside 9 to 11 is restarted at 3, the x speed is +768
                                // when the unit's x is left of the player's and -768 otherwise,
                                // and animation 10 is swapped for 11. Once the turn is done it
                                // stops, and animation 11 is swapped back to 10.
                                if (!GameState.isTurnDone(unit)) {
                                    if (GameState.getCurrentAnimation(unit) < 9
                                        || GameState.getCurrentAnimation(unit) > 11) {
                                        GameState.resetState(unit, 3);
                                    }
                                    GameState.setOffsetX(unit,
                                        (((int[]) unit[0])[7] < ((int[]) player[0])[7]) ? 768 : -768);
                                    if (GameState.getCurrentAnimation(unit) == 10) {
                                        GameState.resetState(unit, 11);
                                    }
                                    if (GameState.getCurrentAnimation(unit) == 10) {
                                        GameState.resetState(unit, 11);
                                    }
                                } else {
                                    GameState.clearVelocity(unit);
                                    if (GameState.getCurrentAnimation(unit) == 11) {
                                        GameState.resetState(unit, 10);
                                    }
                                    if (GameState.getCurrentAnimation(unit) == 11) {
                                        GameState.resetState(unit, 10);
                                    }
                                }
                                break;
                            case 109:
                                GameState.commitPendingMove(unit);
                                break;
                            case 114:
                                GameState.commitPendingMove(unit);
                                break;
                            case 1001:
                                GameState.commitPendingMove(unit);
                                break;
                            case 1002: {
                                // While animation 1 plays, the unit only waits. When that
                                // animation ends it moves the Counter to animation 2 with 4, and
                                // the break skips commitPendingMove on these ticks.
                                if (GameState.getCurrentAnimation(unit) == 1) {
                                    if (GameState.isAnimationDone(unit)) {
                                        ((Counter) unit[10]).setAnimation(2, 4);
                                    }
                                    break;
                                }
                                // Reuse the attached child if it is free, else spawn one above the unit
                                Object[] child = GameState.getSlotState(unit, 0);
                                // A child found by getSlotState is reused only when it is not frozen
                                // with 4096 and is in state 6. Otherwise a new one is created
                                // 90 units above the unit.
                                if (child != null
                                    && !GameState.testFlag(child, 4096)
                                    && GameState.getCurrentAnimation(child) == 6) {
                                    // The reused child is moved to the unit's field 7 and to its
                                    // field 8 minus 90, then marked idle rather than created
                                    // again.
                                    GameState.changeModeAndState(child,
                                        ((int[]) unit[0])[7],
                                        ((int[]) unit[0])[8] - 90);
                                    GameState.markIdle(child);
                                } else {
                                    // A new actor is created with sprite 6 at the same spot that a
                                    // reused child would take.
                                    GameState.createActor(unit,
                                        ((int[]) unit[0])[7],
                                        ((int[]) unit[0])[8] - 90,
                                        6, 0);
                                }
                                // When fire (input flag 16) is pressed, the unit and the player are linked both
                                // ways and the unit moves to 1003. The break then skips commitPendingMove,
                                // so the unit stays in 1003 on later ticks.
                                if (GameState.consumeInput(16, true)) {
                                    GameState.changeModeAndState(player, 65536, 25);
                                    GameState.faceTowards(unit, player);
                                    GameState.faceTowards(player, unit);
                                    GameState.resetState(player, 2);
                                    // The player is thrown toward the unit at 3072. If the unit's
                                    // x is greater than the player's, the speed is +3072;
                                    // otherwise it is -3072.
                                    GameState.setOffsetX(player,
                                        ((int[]) unit[0])[7] > ((int[]) player[0])[7]
                                            ? 3072 : -3072);
                                    GameState.changeState(unit, 1003);
                                    GameState.clearVelocity(unit);
                                    break;
                                }
                                // At the end of each animation the unit gains a quarter of its
                                // next tile value. A next value of 20000 adds 5000.
                                if (GameState.isAnimationDone(unit)) {
                                    GameState.addTileValue(unit, GameState.getTileValueNext(unit) / 4);
                                }
                                GameState.commitPendingMove(unit);
                                break;
                            }
                            // State 1003 holds the unit until the player is within 35 on x. Then
                            // both stop, the unit goes to 1004 and the player is placed 35 beyond
                            // the unit on the side it faces. With the unit at x 500 and the player
                            // facing right, the player lands at 535 and enters state 26.
                            case 1003:
                                GameState.skipStateUpdate();
                                if (Math.abs(((int[]) unit[0])[7]
                                             - ((int[]) player[0])[7]) < 35) {
                                    GameState.clearVelocity(player);
                                    GameState.subtractHealth(unit, 0);
                                    GameState.clearVelocity(unit);
                                    GameState.changeState(unit, 1004);
                                    if (GameState.isFacingRight(player)) {
                                        GameState.setX(player,
                                            ((int[]) unit[0])[7] + 35);
                                    } else {
                                        GameState.setX(player,
                                            ((int[]) unit[0])[7] - 35);
                                    }
                                    GameState.changeState(player, 26);
                                }
                                break;
                            // Every state in the 65536 group without its own branch simply commits
                            // its pending move.
                            default:
                                GameState.commitPendingMove(unit);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }

            // Event 2 fires when the current action ends, and the branch is chosen by the state
            // that just finished.
            case 2:
                switch (((int[]) unit[0])[19]) {
                    case 105:
                        ((int[]) unit[6])[1] = 105;
                        GameState.setStateWithParam(unit, 4, 1001);
                        GameState.clearVelocity(unit);
                        break;
                    case 106:
                        ((int[]) unit[6])[0] = 0;
                        GameState.clearVelocity(unit);
                        break;
                    case 109:
                        ((int[]) unit[6])[1] = 109;
                        GameState.setStateWithParam(unit, 8, 1001);
                        GameState.clearVelocity(unit);
                        break;
                    case 112:
                        GameState.setStateWithParam(unit, 5, 106);
                        break;
                    case 114:
                        ((int[]) Board.currentSave[6])[10] += 80;
                        GameState.setStateWithParam(unit, 6, 115);
                        GameState.clearVelocity(unit);
                        break;
                    case 115: {
                        // Config 0 in slot 7 index 6 centres the unit before the effect is
                        // spawned, and then places the effect at the unit's centre x. Other
                        // configs leave both where they are.
                        if (((int[]) unit[7])[6] == 0) {
                            GameState.alignToCenter(unit, true, false);
                        }
                        Object[] clone = GameState.spawnEffect(unit, 2);
                        if (((int[]) unit[7])[6] == 0) {
                            GameState.setX(clone, GameState.getCenterX(unit));
                        }
                        // resetMovement follows the spawn, so the effect is created from the
                        // unit's position before that reset.
                        GameState.resetMovement(unit);
                        break;
                    }
                    case 1001:
                        if (((int[]) unit[6])[1] == 109) {
                            GameState.setStateWithParam(unit, 0, 106);
                            break;
                        }
                        GameState.setStateWithParam(unit, 0, 106);
                        break;
                    case 1002:
                        GameState.setStateWithParam(unit, 1, 106);
                        break;
                    case 1003:
                        GameState.resetState(unit, 2);
                        break;
                    case 1004:
                        GameState.setStateWithParam(unit, 6, 115);
                        break;
                    default:
                        break;
                }
                break;

            case 7:
            case 8:
                // Busy while any attached child is still active or the bounds are not ready
                if (((Object[][]) unit[8])[0] != null && !GameState.testFlag(((Object[][]) unit[8])[0], 4096)
                    || ((Object[][]) unit[8])[1] != null && !GameState.testFlag(((Object[][]) unit[8])[1], 4096)
                    || ((Object[][]) unit[8])[2] != null && !GameState.testFlag(((Object[][]) unit[8])[2], 4096)
                    || !GameState.rectFullyInBounds((int[]) unit[9])) {
                    return false;
                }
                return true;

            case 1002:
            case 1005:
            case 1027:
                // All three hit events go through applyHit, and the method then returns true.
                GameState.applyHit(unit);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Runs one event for a second kind of unit, whose target is GameState.activeState rather than
     * the current save. Events -2 and -1 reset it, 0 runs a tick, 2 follows the end of an action,
     * 7 and 8 answer queries, 11 only refreshes timing and alignment, and 1002 and 1017 deal
     * damage. Slot 7 index 6 holds a config from 0 to 4 that picks how the unit approaches and
     * attacks. Only events 7 and 8 can return false.
     */
    public static boolean handleEvent(Object[] unit, int event) {
        events:
        switch (event) {
            case -2:
            case -1:
                // Config 3 hangs from the ceiling with flag 2 set; every other config stands on
                // the floor. Either way the next tile value comes from slot 7 index 9, and field 9
                // is set to 202.
                if (((int[]) unit[7])[6] == 3) {
                    GameState.enableFlag(unit, 2);
                    GameState.snapToCeiling(unit);
                } else {
                    GameState.snapToFloor(unit);
                }
                GameState.setNextTileValue(unit, ((int[]) unit[7])[9]);
                GameState.changeState(unit, 1);
                ((int[]) unit[0])[9] = 202;
                break;

            case 0: {
                // While the target's field 18 is 458752 the whole tick is skipped, the attached
                // child included.
                if (((int[]) GameState.activeState[0])[18] == 458752) {
                    return true;
                }

                // Drive the attached child unit
                if (((Object[][]) unit[8])[0] != null
                    && !GameState.testFlag(((Object[][]) unit[8])[0], 4096)) {
                    ((int[]) ((Object[][]) unit[8])[0][0])[21]++;
                    // The child's position is updated before its hitbox, so the bounds tested
                    // below describe where it is on this tick.
                    Sprites.updatePosition(((Object[][]) unit[8])[0]);
                    GameState.computeHitbox(((Object[][]) unit[8])[0]);

                    boolean predictiveHit = false;
                    // The predictive hit needs the child to have run more than 6 ticks, to have a
                    // positive field 13, and to stand on a tile of 20 or more by cellIndex(). It then aims
                    // the child 75 above its own field 8.
                    if (((int[]) ((Object[][]) unit[8])[0][0])[21] > 6
                        && ((int[]) ((Object[][]) unit[8])[0][0])[13] > 0
                        && GameState.cellIndex(
                            GameState.getCenterX(((Object[][]) unit[8])[0]),
                            GameState.getCenterY(((Object[][]) unit[8])[0])) >= 20) {
                        predictiveHit = true;
                        // The child is lifted to 75 above its own field 8 and then snapped to the
                        // floor. For a child with field 8 at 400, the lift sets y to 325 before
                        // the snap.
                        GameState.setY(((Object[][]) unit[8])[0],
                            ((int[]) ((Object[][]) unit[8])[0][0])[8] - 75);
                        GameState.snapToFloor(((Object[][]) unit[8])[0]);
                    }

                    // Command 1025 goes to the target only when the child's bounds in slot 9
                    // really overlap the target's.
                    boolean bboxHit = GameState.rectsIntersect(
                        (int[]) ((Object[][]) unit[8])[0][9],
                        (int[]) GameState.activeState[9]);
                    if (bboxHit || predictiveHit) {
                        if (bboxHit) {
                            GameState.dispatchCommand(GameState.activeState, 1025, 125, 0, 0, unit);
                        }
                    }
                }

                // State 116 waits until the child is gone or frozen before finishing, and it skips
                // the rest of this tick, commitPendingMove included.
                if (((int[]) unit[0])[19] == 116) {
                    if (((Object[][]) unit[8])[0] == null
                        || GameState.testFlag(((Object[][]) unit[8])[0], 4096)) {
                        GameState.resetMovement(unit);
                    }
                    return true;
                }

                GameState.updateFrameTimer(unit, 0, 0);

                // By default the unit counts as close within 45 on field 8. Config 3 replaces that
                // test with isBetween of 15 up to ScreenLayout.halfHeight.
                boolean closeEnough = Math.abs(((int[]) unit[0])[8]
                    - ((int[]) GameState.activeState[0])[8]) <= 45;
                if (((int[]) unit[7])[6] == 3) {
                    // Config 3 tests the signed difference, target minus unit, rather than the
                    // absolute gap used by the default rule above.
                    closeEnough = GameState.isBetween(
                        ((int[]) GameState.activeState[0])[8] - ((int[]) unit[0])[8],
                        15, ScreenLayout.halfHeight);
                }

                switch (((int[]) unit[0])[19]) {
                    case 1: {
                        boolean blocked;
                        // The result is also written to the static GameState.blocking, which every
                        // unit shares. The unit counts as blocked when either the left or the
                        // right edge of the target's bounds is not outside its range. Configs 2
                        // and 3 also count any distance under 60.
                        GameState.blocking = blocked = !GameState.isOutsideRange(unit, ((int[]) GameState.activeState[9])[0])
                            || !GameState.isOutsideRange(unit, ((int[]) GameState.activeState[9])[2]);
                        if (((int[]) unit[7])[6] == 2 || ((int[]) unit[7])[6] == 3) {
                            blocked |= GameState.distanceBetween(unit, GameState.activeState) < 60;
                        }
                        // Four tests decide the start of the approach: blocked, close enough, the
                        // target on the ground, and a vertical gap under 30. Only then does the
                        // unit move to 110.
                        if (blocked && closeEnough && GameState.isOnGround(GameState.activeState)
                            && Math.abs(((int[]) GameState.activeState[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            GameState.changeState(unit, 110);
                        }
                        break;
                    }
                    case 106:
                        // While left or right is held, the target is forced into animation 2 with
                        // a move of 2048 and snapped to the floor, on every tick this state lasts.
                        if (GameState.keyRightHeld || GameState.keyLeftHeld) {
                            GameState.resetState(GameState.activeState, 2);
                            GameState.setMoveDelta(GameState.activeState, 2048, 0);
                            GameState.snapToFloor(GameState.activeState);
                        }
                        // Nothing is decided until field 21 reaches 15. After that, a target more
                        // than 20 away on the ground and inside the unit's range sends the unit
                        // back to 110.
                        if (((int[]) unit[0])[21] >= 15) {
                            if (GameState.distanceBetween(unit, GameState.activeState) > 20
                                && (!GameState.isOutsideRange(unit, ((int[]) GameState.activeState[9])[0])
                                    || !GameState.isOutsideRange(unit, ((int[]) GameState.activeState[9])[2]))
                                && GameState.isOnGround(GameState.activeState)) {
                                GameState.changeState(unit, 110);
                                break;
                            }
                            // Configs other than 2 and 3 face the target and restart field 21 at
                            // 0, so they decide again 15 ticks later. They attack in 121 only when
                            // under 20 away and close enough.
                            if (((int[]) unit[7])[6] != 2 && ((int[]) unit[7])[6] != 3) {
                                GameState.faceTowards(unit, GameState.activeState);
                                ((int[]) unit[0])[21] = 0;
                                if (GameState.distanceBetween(unit, GameState.activeState) < 20 && closeEnough) {
                                    GameState.changeState(unit, 121);
                                }
                                break;
                            }
                            // Configs 2 and 3 do not restart the counter. They attack once field
                            // 21 passes ScreenLayout.unitSize.
                            if (((int[]) unit[0])[21] > ScreenLayout.unitSize) {
                                GameState.changeState(unit, 121);
                            }
                        }
                        break;
                    case 109:
                        // While the unit's bounds overlap the target, command 1025 is sent on
                        // every tick; the first tick without overlap returns the unit to state 1.
                        if (GameState.rectsIntersect((int[]) unit[9], (int[]) GameState.activeState[9])) {
                            GameState.dispatchCommand(GameState.activeState, 1025, 125, 0, 0, unit);
                            break;
                        }
                        GameState.changeState(unit, 1);
                        break;
                    case 110:
                        // Every config needs the target on the ground and within 30 vertically, or
                        // the unit drops back to state 1 at the end of this case.
                        if (GameState.isOnGround(GameState.activeState)
                            && Math.abs(((int[]) GameState.activeState[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            // Leaving bounds turns every config toward the target. Only config 0
                            // also clamps to its path and turns back in 106 here.
                            if (GameState.isOutsideBounds(unit)) {
                                GameState.faceTowards(unit, GameState.activeState);
                                if (((int[]) unit[7])[6] == 0) {
                                    GameState.clampToPath(unit);
                                    GameState.changeState(unit, 106);
                                    break;
                                }
                            }
                            if (((int[]) unit[7])[6] == 1) {
                                if (GameState.distanceBetween(unit, GameState.activeState) < 60) {
                                    GameState.changeState(unit, 1001);
                                }
                                break;
                            }
                            if (((int[]) unit[7])[6] == 2) {
                                if (GameState.distanceBetween(unit, GameState.activeState) < 60) {
                                    GameState.changeState(unit, 121);
                                }
                                break;
                            }
                            if (((int[]) unit[7])[6] == 3) {
                                // Config 3 also needs the unit's own point (field 7, field 8) to
                                // be inside the bounds in slot 9 of Board.hitTarget.
                                if (GameState.distanceBetween(unit, GameState.activeState) < 120
                                    && GameState.pointInRect(((int[]) unit[0])[7],
                                                          ((int[]) unit[0])[8],
                                                          (int[]) Board.hitTarget[9])) {
                                    GameState.changeState(unit, 121);
                                }
                                break;
                            }
                            if (((int[]) unit[7])[6] == 4) {
                                // Config 4 uses 90 as its range and needs its bounds fully in view
                                // to move to 1008; outside its bounds it goes to 1010 instead.
                                if (GameState.distanceBetween(unit, GameState.activeState) < 90
                                    && GameState.rectFullyInBounds((int[]) unit[9])) {
                                    GameState.changeState(unit, 1008);
                                    break;
                                }
                                if (GameState.isOutsideBounds(unit)) {
                                    GameState.changeState(unit, 1010);
                                }
                                break;
                            }
                            // Only config 0 inside its bounds, or a config outside 0 to 4, reaches
                            // this fallback. It attacks in 109 on overlap and otherwise walks on.
                            if (GameState.rectsIntersect((int[]) unit[9], (int[]) GameState.activeState[9])) {
                                GameState.changeState(unit, 109);
                                break;
                            }
                            // While the countdown is above zero the unit creeps at 256 instead of
                            // 1024, a quarter of its normal speed.
                            if (GameState.getTileValueAlt(unit) > 0) {
                                GameState.setMoveDelta(unit, 256, 0);
                            } else {
                                GameState.setMoveDelta(unit, 1024, 0);
                            }
                            if (!closeEnough) {
                                GameState.changeState(unit, 1);
                                break;
                            }
                            if (!GameState.isFacing(unit, GameState.activeState)) {
                                GameState.changeState(unit, 106);
                            }
                            break;
                        }
                        GameState.changeState(unit, 1);
                        break;
                    case 115:
                        // The effect is spawned only on the tick when field 21 equals exactly 4,
                        // so it appears once per pass through 115.
                        if (((int[]) unit[0])[21] == 4) {
                            GameState.spawnEffect(unit, 2);
                        }
                        break;
                    case 121:
                        // An airborne unit is moved to the target's field 8, so the tests that
                        // follow see no vertical gap.
                        if (!GameState.isOnGround(unit)) {
                            GameState.setY(unit, ((int[]) GameState.activeState[0])[8]);
                        }
                        if (GameState.isOnGround(GameState.activeState)
                            && Math.abs(((int[]) GameState.activeState[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            // A unit with flag 1 gets two chances to rush, first at 84 and then at
                            // 60, while others get only the second. Either way the move of 2048 is
                            // set, and a unit that does not rush stays in 121.
                            if (GameState.testFlag(unit, 1) && GameState.rollChance(unit, 84)) {
                                GameState.changeState(unit, 1001);
                                GameState.setMoveDelta(unit, 2048, 0);
                                break;
                            }
                            if (GameState.rollChance(unit, 60)) {
                                GameState.changeState(unit, 1001);
                                GameState.setMoveDelta(unit, 2048, 0);
                                break;
                            }
                            GameState.setMoveDelta(unit, 2048, 0);
                            break;
                        }
                        GameState.changeState(unit, 1);
                        break;
                    case 1000: {
                        // Create or re-arm the attached child and send it at the target
                        if (((Object[][]) unit[8])[0] == null) {
                            int[] spec = {
                                -10,
                                ((int[]) unit[0])[7],
                                ((int[]) unit[0])[8], 0,
                                ((int[]) unit[0])[16] & 1, 0
                            };
                            ((Object[][]) unit[8])[0] = GameState.createEmptyEntry();
                            GameState.spawnObject(((Object[][]) unit[8])[0], -5, spec,
                                GameState.getSprite(unit));
                        } else {
                            GameState.enableFlag(((Object[][]) unit[8])[0], ((int[]) unit[0])[16]);
                            GameState.disableFlag(((Object[][]) unit[8])[0], 4096);
                        }
                        Object[] child = ((Object[][]) unit[8])[0];
                        GameState.resetState(child, 11);
                        int[] bounds = (int[]) unit[9];
                        // The child starts at the centre of the unit's bounds. It aims at the
                        // target's x and at 15 below the top of the target's bounds: for a centre
                        // (100, 200), a target x of 160 and a top of 180, dx is 60 and dy is -5.
                        GameState.changeModeAndState(child, GameState.centerX(bounds), GameState.centerY(bounds));
                        int dx = ((int[]) GameState.activeState[0])[7] - GameState.centerX(bounds);
                        int dy = ((int[]) GameState.activeState[9])[1] + 15 - GameState.centerY(bounds);
                        // The step count is one screen unit size plus 3. Only config 2 uses it,
                        // through launchTimed.
                        int steps = ScreenLayout.unitSize + 3;
                        if (((int[]) unit[7])[6] == 2) {
                            GameState.launchTimed(child, dx, dy, steps, 384);
                            break;
                        }
                        GameState.launchArc(child, dx, dy, 384);
                        break;
                    }
                    case 1001:
                    case 1002:
                        // Once the target leaves the ground or the 30 band, the unit's animation
                        // is reset to 0 and it returns to state 1. Otherwise overlap starts the
                        // grapple in 1003, and a grounded unit without overlap goes back to 110.
                        if (GameState.isOnGround(GameState.activeState)
                            && Math.abs(((int[]) GameState.activeState[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            if (GameState.rectsIntersect((int[]) unit[9], (int[]) GameState.activeState[9])) {
                                GameState.changeState(unit, 1003);
                                break;
                            }
                            if (GameState.isOnGround(unit)) {
                                GameState.changeState(unit, 110);
                            }
                            break;
                        }
                        GameState.resetState(unit, 0);
                        GameState.changeState(unit, 1);
                        break;
                    case 1003:
                        GameState.skipStateUpdate();
                        // On overlap the shared blocking flag is set, the unit moves to 1004 and
                        // the target gets command 1025. Without overlap the unit goes back to 1,
                        // yet the target handling below still runs on this tick.
                        if (GameState.rectsIntersect((int[]) unit[9], (int[]) GameState.activeState[9])) {
                            GameState.blocking = true;
                            GameState.changeState(unit, 1004);
                            GameState.dispatchCommand(GameState.activeState, 1025, 125, 0, 0, unit);
                        } else {
                            GameState.changeState(unit, 1);
                        }
                        // A target in animation 4 with no health left is sent 1025. Otherwise, at
                        // its last frame, its animation is reset to 0.
                        if (GameState.getCurrentAnimation(GameState.activeState) == 4) {
                            if (GameState.getTileValue(GameState.activeState) <= 0) {
                                GameState.dispatchCommand(GameState.activeState, 1025, 125, 0, 0, unit);
                            } else if (GameState.isAtLastFrame(GameState.activeState)) {
                                GameState.resetState(GameState.activeState, 0);
                            }
                        }
                        // Key 11 lets the target break free into animation 13 with field 18 at
                        // 65536 and state 0, unless its health is already 0 or less. In that case
                        // it gets 1025 and the later key checks are skipped.
                        if (Board.isKeyHeld(11)) {
                            if (GameState.getTileValue(GameState.activeState) <= 0) {
                                GameState.dispatchCommand(GameState.activeState, 1025, 125, 0, 0, unit);
                                break;
                            }
                            GameState.resetState(GameState.activeState, 13);
                            GameState.changeModeAndState(GameState.activeState, 65536, 0);
                            break;
                        }
                        // Left or right works the same way as key 11, but leaves the target in
                        // animation 2 with state 1.
                        if (!GameState.keyRightHeld && !GameState.keyLeftHeld) {
                            break;
                        }
                        if (GameState.getTileValue(GameState.activeState) <= 0) {
                            GameState.dispatchCommand(GameState.activeState, 1025, 125, 0, 0, unit);
                            break;
                        }
                        GameState.resetState(GameState.activeState, 2);
                        GameState.changeModeAndState(GameState.activeState, 65536, 1);
                        break;
                    case 1004:
                        if (!closeEnough) {
                            GameState.changeState(unit, 1);
                            break;
                        }
                        if (!GameState.isFacing(unit, GameState.activeState)) {
                            GameState.changeState(unit, 106);
                        }
                        break;
                    case 1005:
                        GameState.skipStateUpdate();
                        // State 1005 waits until the target shows animation 13 and reaches its
                        // last frame, and only then moves on to 1006.
                        if (GameState.getCurrentAnimation(GameState.activeState) == 13
                            && GameState.isAtLastFrame(GameState.activeState)) {
                            GameState.changeState(unit, 1006);
                        }
                        break;
                    case 1006:
                        // At the last frame of animation 4, the unit loses 250 health. Health of
                        // 600 becomes 350 and the unit returns to 106, while 200 becomes -50 and
                        // the unit is removed with an effect.
                        if (GameState.getCurrentAnimation(unit) == 4 && GameState.isAtLastFrame(unit)) {
                            GameState.addTileValue(unit, -250);
                            if (GameState.getTileValue(unit) > 0) {
                                GameState.snapToFloor(unit);
                                GameState.changeState(unit, 106);
                            } else {
                                GameState.resetMovement(unit);
                                GameState.spawnEffect(unit, 2);
                            }
                        } else {
                            // Until that point the unit plays animation 4 and is pushed 2048 away
                            // from the target. It is positive when the target's x is smaller than
                            // the unit's. It also copies the target's facing.
                            GameState.resetState(unit, 4);
                            if (((int[]) GameState.activeState[0])[7] < ((int[]) unit[0])[7]) {
                                GameState.setOffsetX(unit, 2048);
                            } else {
                                GameState.setOffsetX(unit, -2048);
                            }
                            if (GameState.isFacingRight(GameState.activeState)) {
                                GameState.faceRight(unit);
                            } else {
                                GameState.faceLeft(unit);
                            }
                            GameState.snapToFloor(unit);
                        }
                        // The target is put back to animation 0 with parameter 0 on every tick of
                        // 1006.
                        GameState.setStateWithParam(GameState.activeState, 0, 0);
                        break;
                    default:
                        break;
                }

                // Only states below 1001 are realigned, so the grapple states 1001 to 1006 keep
                // the positions set above.
                if (GameState.isBlocking(unit) && ((int[]) unit[0])[19] < 1001) {
                    GameState.realignEntities(unit, false, true);
                }

                // Keep a marker above the target while grappling
                markerCheck:
                {
                    // In states 1003 to 1005, a marker that is not frozen and shows sprite 13 with
                    // animation 17 is kept idle. Otherwise a new sprite 13, animation 17 actor is
                    // made at the target's x, 30 above the top of its bounds.
                    if (((int[]) unit[0])[19] == 1003
                        || ((int[]) unit[0])[19] == 1005
                        || ((int[]) unit[0])[19] == 1004) {
                        Object[] marker = GameState.getSlotState(unit, 0);
                        if (marker != null
                            && !GameState.testFlag(marker, 4096)
                            && GameState.getSprite(marker) == Board.sprites[13]
                            && GameState.getCurrentAnimation(marker) == 17) {
                            GameState.markIdle(marker);
                            break markerCheck;
                        }
                        GameState.createActorWithImage(unit,
                            ((int[]) GameState.activeState[0])[7],
                            ((int[]) GameState.activeState[9])[1] - 30,
                            13, 17, 0);
                    }
                }

                // Every case that ends in a plain break reaches this commit. State 116 and the
                // skipped tick return before it.
                GameState.commitPendingMove(unit);
                break;
            }

            case 2:
                // Cases that use break events leave without the reset below. Only states 1 and 106
                // fall through to animation 0 with velocity cleared.
                switch (((int[]) unit[0])[19]) {
                    case 1:
                        break;
                    case 106:
                        // State 106 faces the target first, and then also gets the shared reset to
                        // animation 0.
                        GameState.faceTowards(unit, GameState.activeState);
                        break;
                    case 109:
                        GameState.clearVelocity(unit);
                        GameState.faceTowards(unit, GameState.activeState);
                        GameState.setStateWithParam(unit, 2, 106);
                        break events;
                    case 110:
                        GameState.faceTowards(unit, GameState.activeState);
                        GameState.resetState(unit, 1);
                        GameState.setMoveDelta(unit, 1024, 0);
                        break events;
                    case 115:
                        GameState.clearVelocity(unit);
                        GameState.blocking = false;
                        GameState.setStateWithParam(unit, 3, 116);
                        break events;
                    case 116:
                        GameState.resetMovement(unit);
                        break events;
                    case 119:
                        GameState.setY(unit, ((int[]) unit[9])[1]);
                        GameState.enableFlag(unit, 2);
                        break events;
                    case 120:
                        GameState.setY(unit, ((int[]) unit[9])[3]);
                        GameState.disableFlag(unit, 2);
                        break events;
                    case 1000:
                        GameState.clearVelocity(unit);
                        GameState.faceTowards(unit, GameState.activeState);
                        GameState.setStateWithParam(unit, 10, 106);
                        break events;
                    case 1001:
                        // After 1001 ends, a target still on the ground and within 30 vertically
                        // leads to 1002; otherwise the unit gives up in state 1.
                        if (GameState.isOnGround(GameState.activeState)
                            && Math.abs(((int[]) GameState.activeState[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            GameState.setStateWithParam(unit, 2, 1002);
                            break events;
                        }
                        GameState.changeState(unit, 1);
                        break events;
                    case 1002:
                        GameState.resetState(unit, 2);
                        break events;
                    case 1003:
                        GameState.clearVelocity(unit);
                        // When 1003 ends, both the unit and the target stop, and the target is
                        // snapped to the floor.
                        GameState.setStateWithFlag(unit, 2);
                        GameState.clearVelocity(GameState.activeState);
                        GameState.snapToFloor(GameState.activeState);
                        break events;
                    case 1004:
                        GameState.setStateWithParam(unit, 2, 1003);
                        GameState.resetState(GameState.activeState, 4);
                        break events;
                    case 1005:
                        GameState.skipStateUpdate();
                        // When 1005 ends, the target faces the unit in animation 13, and both slot
                        // 6 counters are zeroed.
                        GameState.faceTowards(GameState.activeState, unit);
                        GameState.resetState(GameState.activeState, 13);
                        ((int[]) unit[6])[0] = 0;
                        ((int[]) unit[6])[1] = 0;
                        break events;
                    default:
                        break events;
                }
                GameState.resetState(unit, 0);
                GameState.clearVelocity(unit);
                break;

            case 7:
                // This returns false only while the unit is in 1006; event 8 always returns false.
                if (((int[]) unit[0])[19] != 1006) {
                    return true;
                }
                return false;

            case 8:
                return false;

            case 11:
                // Event 11 only advances the frame timer and realigns, with no state logic.
                GameState.updateFrameTimer(unit, 0, 0);
                GameState.realignEntities(unit, false, true);
                break;

            case 1002:
            case 1017:
                // A guarding unit whose health would not exceed GameState.commandArg1 takes no damage and
                // only gets a countdown of 4.
                if (GameState.hasFlag65536(unit) && GameState.getTileValue(unit) - GameState.commandArg1 <= 0) {
                    GameState.setTileValueAlt(unit, 4);
                    break;
                }
                if (GameState.isBlocking(unit) && ((int[]) unit[0])[19] != 116) {
                    // The damage is GameState.commandArg1. A moving unit dropping to zero or below goes
                    // to 115; a survivor in 106 has its tick counter restarted.
                    GameState.addTileValue(unit, -GameState.commandArg1);
                    if (GameState.getTileValue(unit) <= 0) {
                        GameState.changeState(unit, 115);
                        break;
                    }
                    GameState.setTileValueAlt(unit, 4);
                    if (((int[]) unit[0])[19] == 106) {
                        ((int[]) unit[0])[21] = 0;
                    }
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Handles a third kind of unit, driven by field 18, state and subState. Event -1 resets it and
     * reads the difficulty settings, event 1 asks whether subState may interrupt the current
     * state, and 1001, 1002 and 1017 start a hit reaction. Events 0 and 2 go on to a scan of
     * distance zones against the current save. Event 2 then runs the entry step for the new
     * subState, and event 0 runs one tick for the current state.
     */
    public static boolean handleTransition(Object[] unit, int event,
                                           int state, int subState) {
        switch (event) {
            case -1:
                GameState.snapToFloor(unit);
                GameState.changeState(unit, 1);
                GameState.enableFlag(unit, 32768);
                // The next tile value comes from config slot 7 index 10, and the Counter is
                // switched to palette 1.
                GameState.setNextTileValue(unit, ((int[]) unit[7])[10]);
                ((Counter) unit[10]).setPalette(1);
                // isScoreShown and baseSize are static, so resetting any unit rewrites them for all
                // units. difficultyIndex must be a valid index into baseSizes, or the lookup throws.
                GameState.isScoreShown = GameState.difficultyIndex != 0;
                GameState.baseSize = GameState.baseSizes[GameState.difficultyIndex];
                return true;

            case 1:
                // Whether the requested action may interrupt the current one
                if (subState == 112) {
                    // Action 112 is refused when the unit is not moving, when it is already in
                    // 112, or while its countdown is running. It is also refused in state 109 if
                    // the unit's health would stay positive after taking GameState.commandArg1.
                    if (!GameState.isBlocking(unit) || ((int[]) unit[0])[19] == 112
                        || GameState.getTileValueAlt(unit) > 0) {
                        return false;
                    }
                    // In state 109, 500 health against a commandArg1 of 200 leaves 300, so 112 is
                    // refused; a commandArg1 of 600 lets it through.
                    if (((int[]) unit[0])[19] == 109
                        && GameState.getTileValue(unit) - GameState.commandArg1 > 0) {
                        return false;
                    }
                } else if (((int[]) unit[0])[19] == 113) {
                    if (subState == 115) {
                        return true;
                    }
                    return false;
                }
                return true;

            case 1001:
            case 1002:
                // The timer slot is set before the move to 112, so that state starts with it in
                // place.
                GameState.setTimerSlot(unit);
                GameState.changeModeAndState(unit, 65536, 112);
                break;

            case 1017:
                // The damage applies at once. The unit goes to 113, whose tick checks health once
                // field 21 reaches 3.
                GameState.addTileValue(unit, -GameState.commandArg1);
                GameState.changeModeAndState(unit, 65536, 113);
                break;

            default:
                break;
        }

        // Past this point only events 0 and 2 continue. Every other event has either returned from
        // its own case or returns true here, so the scan below never runs for them.
        if (event != 0 && event != 2) {
            return true;
        }

        Object[] player = Board.currentSave;
        // A zone of 1 makes 106 aim at the player, 3 opens the attack gate, and any value above 0
        // lets 110 act. A negative zone is also read as no sight.
        int zone = GameState.findZoneIndex(unit, GameState.distanceZones);
        // inXRadius needs three things: flag 2 clear, a non-negative scan result, and line of
        // sight to the player. A negative zone always leaves it false.
        boolean inXRadius = !GameState.testFlag(unit, 2) && zone >= 0;
        if (!GameState.isFacing(unit, player)) {
            inXRadius = false;
        }

        switch (event) {
            case 2:
                // In field 18 value 65536 this runs first, and the subState switch below still
                // runs after it.
                switch (state) {
                    case 65536:
                        switch (subState) {
                            case 112:
                                // Setting the aim counter to baseSize lets the gate in 106 pass on
                                // the first tick.
                                if (GameState.isScoreShown) {
                                    GameState.setTileValue12(unit, GameState.baseSize);
                                }
                                break;
                            case 113:
                                // The knockback uses the negated commandArg2 for x and commandArg3
                                // for y.
                                GameState.setMoveDelta(unit, -GameState.commandArg2,
                                      GameState.commandArg3);
                                break;
                            default:
                                GameState.faceTowards(unit, player);
                                break;
                        }
                        break;
                    default:
                        break;
                }

                switch (subState) {
                    case 1:
                        GameState.clearVelocity(unit);
                        // Config 1 goes straight to state 2; every other config is rescheduled
                        // with subState 1.
                        if (((int[]) unit[7])[6] == 1) {
                            GameState.changeState(unit, 2);
                            break;
                        }
                        // The unit is rescheduled under its current field 18, with subState 1.
                        GameState.setState(unit, 0, ((int[]) unit[0])[18], 1);
                        break;
                    case 2:
                        GameState.resetState(unit, 2);
                        GameState.setMoveDelta(unit, 1024, 0);
                        break;
                    case 3:
                        GameState.clearVelocity(unit);
                        GameState.setStateWithParam(unit, 2, 4);
                        break;
                    case 4:
                        GameState.clearVelocityX(unit);
                        GameState.resetState(unit, 0);
                        break;
                    case 5:
                        GameState.clearVelocity(unit);
                        GameState.setState(unit, 0, 65536, 106);
                        break;
                    case 105:
                        GameState.setStateAndParam(unit, 13, 106);
                        break;
                    case 106: {
                        int phase = 0;
                        // The aim phase is 0 unless the player is in zone 1 or the last state was
                        // 109. Then projectCoord turns the offset to the player into a phase, with
                        // 40 and angleStep.
                        if (zone == 1 || GameState.getPreviousState(unit) == 109) {
                            phase = GameState.projectCoord(
                                GameState.getCenterX(player) - GameState.getCenterX(unit),
                                GameState.getCenterY(player) - GameState.getCenterY(unit),
                                40, GameState.angleStep);
                        }
                        GameState.resetState(unit, phase);
                        break;
                    }
                    case 109:
                        // Starting 109 aims the same way, but uses 27 and 15 degrees in place of
                        // 40 and angleStep, then returns to 106.
                        GameState.setStateWithParam(unit,
                            GameState.projectCoord(
                                GameState.getCenterX(player) - GameState.getCenterX(unit),
                                GameState.getCenterY(player) - GameState.getCenterY(unit),
                                27, Board.degreesToAngle(15)),
                            106);
                        break;
                    case 110:
                        GameState.setStateWithFlag(unit, 2);
                        GameState.setMoveDelta(unit, 1024, 0);
                        break;
                    case 111:
                        GameState.resetState(unit, 0);
                        GameState.clearVelocity(unit);
                        break;
                    case 112:
                        // With 400 health and commandArg1 of 150, 250 is left, so the unit turns
                        // to the player with a countdown of 5. At 0 or below it goes to 114, and
                        // 114 leads on to 115.
                        GameState.addTileValue(unit, -GameState.commandArg1);
                        GameState.clearVelocity(unit);
                        if (GameState.getTileValue(unit) <= 0) {
                            GameState.changeState(unit, 114);
                            break;
                        }
                        GameState.setStateAndParam(unit, 4, 106);
                        GameState.faceTowards(unit, player);
                        GameState.setTileValueAlt(unit, 5);
                        break;
                    case 114:
                        GameState.changeState(unit, 115);
                        break;
                    case 115:
                        GameState.setStateWithParam(unit, 6, 116);
                        break;
                    case 116:
                        GameState.resetMovement(unit);
                        break;
                    case 118:
                        // Health above 1000 is handled through subtractHealth with 1000, and lower health
                        // loses 1000 through an offset. Either way the zero-health check follows.
                        if (GameState.getTileValue(unit) > 1000) {
                            // 1500 health goes through subtractHealth with 1000, while 800 drops
                            // to -200 and leads to 114.
                            GameState.subtractHealth(unit, 1000);
                        } else {
                            GameState.addTileValue(unit, -1000);
                        }
                        // A survivor plays animation 4 and is pushed 2048 away from the player,
                        // positive when the player's x is smaller than the unit's.
                        GameState.setTileValueAlt(unit, 8);
                        if (GameState.getTileValue(unit) <= 0) {
                            GameState.changeState(unit, 114);
                            break;
                        }
                        GameState.resetState(unit, 4);
                        if (((int[]) player[0])[7] < ((int[]) unit[0])[7]) {
                            GameState.setOffsetX(unit, 2048);
                            break;
                        }
                        GameState.setOffsetX(unit, -2048);
                        break;
                    case 119:
                        // State 119 moves the unit to the top of its bounds and sets flag 2, which
                        // keeps inXRadius false. State 120 moves it to the bottom and clears that
                        // flag.
                        GameState.setY(unit, ((int[]) unit[9])[1]);
                        GameState.enableFlag(unit, 2);
                        GameState.setStateWithFlag(unit, 0);
                        break;
                    case 120:
                        GameState.setY(unit, ((int[]) unit[9])[3]);
                        GameState.disableFlag(unit, 2);
                        GameState.setStateWithFlag(unit, 0);
                        break;
                    case 121:
                        GameState.resetState(unit, 2);
                        GameState.setMoveDelta(unit, 1024, 0);
                        break;
                    default:
                        break;
                }
                return true;

            default:
                if (event != 0) {
                    return true;
                }
                // The countdown drops by one per tick, so 5 reaches 0 after five ticks, except in
                // 112, where it is held.
                if (((int[]) unit[0])[19] != 112 && GameState.getTileValueAlt(unit) > 0) {
                    GameState.setTileValueAlt(unit, GameState.getTileValueAlt(unit) - 1);
                }
                if (GameState.isBlocking(unit)) {
                    GameState.realignEntities(unit, false, true);
                }
                // Movement is updated before the player strike test, which reads the unit's bounds
                // in slot 9.
                GameState.updateMovement(unit);
                // All four tests must pass, and changeModeAndState is evaluated last, only after the
                // cheaper checks. The unit then faces the player and returns early only when that
                // move reports success.
                if (((int[]) player[0])[19] == 14
                    && GameState.rectsIntersect((int[]) unit[9], GameState.updateFrame(player, GameState.boundsBuffer, 0))
                    && GameState.getTileValueAlt(unit) <= 0
                    && GameState.changeModeAndState(unit, 65536, 118)) {
                    GameState.faceTowards(unit, player);
                    return true;
                }

                // break states leaves this switch at once, skipping the aim update and the commit
                // at the end of the 65536 group.
                states:
                switch (((int[]) unit[0])[18]) {
                    case 0:
                        switch (((int[]) unit[0])[19]) {
                            case 2:
                                // In field 18 value 0, state 2 clamps and goes to 3 when out of
                                // bounds, and state 4 always goes back to 2.
                                if (GameState.isOutsideBounds(unit)) {
                                    GameState.clampToPath(unit);
                                    GameState.changeState(unit, 3);
                                }
                                break;
                            case 4:
                                GameState.changeState(unit, 2);
                                break;
                            case 119: {
                                if (GameState.isOnGround(unit)) {
                                    GameState.changeState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                                }
                                // Cells are packed as x << 16 | y; 28 ends the move
                                int[] cells = UnitStateMachine.tracePath(((int[]) unit[0])[0],
                                    ((int[]) unit[0])[1] + ((int[]) unit[9])[1] - ((int[]) unit[0])[8],
                                    ((int[]) unit[0])[7], ((int[]) unit[9])[1]);
                                // cells[0] holds the count and entries 1 to count hold the cells.
                                // An entry of 0x000A0004 gives cellX 10 and cellY 4. The early
                                // return on tile 28 also skips the sight check below.
                                for (int i = 1; i <= cells[0]; i++) {
                                    int cellX = cells[i] >> 16;
                                    int cellY = cells[i] & 0xffff;
                                    if (Board.tileAt(cellX, cellY) == 28) {
                                        GameState.changeState(unit, 115);
                                        return true;
                                    }
                                }
                                break;
                            }
                            case 120:
                                if (GameState.isOnGround(unit)) {
                                    GameState.changeState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                                }
                                break;
                            default:
                                GameState.commitPendingMove(unit);
                                break;
                        }
                        // A unit in field 18 value 0 that sees the player moves to state 5, unless
                        // it is already in 5.
                        if (inXRadius && ((int[]) unit[0])[18] == 0 && ((int[]) unit[0])[19] != 5) {
                            GameState.changeState(unit, 5);
                        }
                        break;

                    case 65536:
                        // The attack gate needs zone 3, sight, a moving unit, config other than 2,
                        // a state that is neither 118 nor 105, and more than 10 ticks elapsed.
                        // Equal centre y with the player chooses 105, and any other height chooses
                        // 109.
                        if (zone == 3 && inXRadius && ((int[]) unit[0])[19] != 118
                            && ((int[]) unit[7])[6] != 2 && GameState.isBlocking(unit)
                            && ((int[]) unit[0])[19] != 105 && Board.elapsedTicks > 10) {
                            if (GameState.getCenterY(unit) == GameState.getCenterY(player)) {
                                GameState.changeState(unit, 105);
                                break;
                            }
                            GameState.changeState(unit, 109);
                            break;
                        }
                        switch (((int[]) unit[0])[19]) {
                            case 105: {
                                int[] bounds = GameState.updateFrame(unit, GameState.boundsBuffer, 0);
                                // A non-empty frame box that meets the player sends command 1003,
                                // pushing it 1536 away from the unit and 3584 up. The commit runs
                                // here because break states skips the shared one.
                                if (bounds[0] != bounds[2]
                                    && GameState.rectsIntersect(bounds, (int[]) player[9])) {
                                    GameState.dispatchCommand(player, 1003, 125,
                                        GameState.getCenterX(unit) > GameState.getCenterX(player) ? -1536 : 1536,
                                        -3584, unit);
                                }
                                GameState.commitPendingMove(unit);
                                break states;
                            }
                            case 106:
                                // This gate skips the move while the aim counter is below
                                // baseSize. The second clause stays true whenever the first is,
                                // unless the last action was 5, so a unit whose last action was 5
                                // moves at once whatever its aim.
                                if (GameState.getTileValue12(unit) < GameState.baseSize
                                    && (GameState.getPreviousState(unit) != 5
                                        || GameState.getTileValue12(unit) >= GameState.baseSize)) {
                                    break;
                                }
                                // After handleState picks the next step, the aim restarts at 0.
                                // The plain break then lets the shared update raise it to 1, so
                                // with baseSize 40 the gate next passes 40 ticks later.
                                GameState.handleState(unit, zone, inXRadius);
                                GameState.setTileValue12(unit, 0);
                                break;
                            case 107: {
                                // State 107 keeps going while the player is under 100 away and the
                                // unit stays inside its bounds; leaving bounds clamps the unit and
                                // also hands off to handleState.
                                int dist = GameState.distanceBetween(unit, player);
                                if (GameState.isOutsideBounds(unit)) {
                                    GameState.clampToPath(unit);
                                    GameState.handleState(unit, zone, inXRadius);
                                    break states;
                                }
                                if (dist >= 100) {
                                    GameState.handleState(unit, zone, inXRadius);
                                }
                                break states;
                            }
                            case 109:
                                // A shot fires when the animation ends, or when field 21 is 1 and
                                // flag 16 is set.
                                if (GameState.isAnimationDone(unit)
                                    || ((int[]) unit[0])[21] == 1 && GameState.testFlag(unit, 16)) {
                                    int[] bounds = GameState.updateFrame(unit, GameState.boundsBuffer, 0);
                                    // The shot starts at the middle of the frame box: bounds of
                                    // 10, 20, 30, 40 give (20, 30).
                                    int midX = (bounds[0] + bounds[2]) >> 1;
                                    int midY = (bounds[1] + bounds[3]) >> 1;
                                    // The angle index counts down from 27. A unit in state 25
                                    // gives idx 2 and rawAngle 2 * angleStep.
                                    int idx = 27 - GameState.getCurrentAnimation(unit);
                                    int rawAngle = GameState.angleStep * idx;
                                    // Facing right mirrors the angle: a non-negative rawAngle
                                    // becomes maxAngle minus it, and a negative one becomes
                                    // -maxAngle minus it.
                                    if (GameState.isFacingRight(unit)) {
                                        if (rawAngle >= 0) {
                                            rawAngle = Board.maxAngle - rawAngle;
                                        } else {
                                            rawAngle = -Board.maxAngle - rawAngle;
                                        }
                                    }
                                    GameState.spawnShot(unit, 0, 2048, midX, midY, rawAngle);
                                }
                                GameState.commitPendingMove(unit);
                                break states;
                            case 110:
                                if (GameState.isOutsideBounds(unit)) {
                                    GameState.clampToPath(unit);
                                    GameState.handleState(unit, zone, inXRadius);
                                    break states;
                                }
                                // State 110 waits while zone is 0 or negative, and hands off to
                                // handleState once the player is in a zone above 0 or the unit has
                                // left its bounds.
                                if (zone > 0) {
                                    GameState.handleState(unit, zone, inXRadius);
                                }
                                break states;
                            case 111:
                                GameState.handleState(unit, zone, inXRadius);
                                break states;
                            case 112:
                                // State 112 uses a plain break, so it reaches the aim update,
                                // where a hidden score resets the aim to half of baseSize.
                                break;
                            case 113:
                                // After three ticks in 113, the unit dies into 115 if its health
                                // is gone. Otherwise it gets a countdown of 4, and goes back to
                                // 106 only if field 18 is 0.
                                if (((int[]) unit[0])[21] >= 3) {
                                    if (GameState.getTileValue(unit) <= 0) {
                                        GameState.changeState(unit, 115);
                                    } else {
                                        if (((int[]) unit[0])[18] == 0) {
                                            GameState.changeModeAndState(unit, 65536, 106);
                                        }
                                        GameState.setTileValueAlt(unit, 4);
                                    }
                                }
                                break states;
                            case 118:
                                // State 118 returns to 106 and stops when field 21 is exactly 5,
                                // but its movement is updated on every tick.
                                if (((int[]) unit[0])[21] == 5) {
                                    GameState.changeState(unit, 106);
                                    GameState.clearVelocity(unit);
                                }
                                Sprites.updateMovement(unit, true);
                                break states;
                            case 119: {
                                if (GameState.isOnGround(unit)) {
                                    GameState.changeState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                                }
                                int[] cells = UnitStateMachine.tracePath(((int[]) unit[0])[0],
                                    ((int[]) unit[0])[1] + ((int[]) unit[9])[1] - ((int[]) unit[0])[8],
                                    ((int[]) unit[0])[7], ((int[]) unit[9])[1]);
                                for (int i = 1; i <= cells[0]; i++) {
                                    int cellX = cells[i] >> 16;
                                    int cellY = cells[i] & 0xffff;
                                    if (Board.tileAt(cellX, cellY) == 28) {
                                        GameState.changeState(unit, 115);
                                        return true;
                                    }
                                }
                                break states;
                            }
                            case 120: {
                                if (GameState.isOnGround(unit)) {
                                    GameState.changeState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                                }
                                // Unlike 119, state 120 traces from fields 0 and 1 to fields 7 and
                                // 8 with no offset to the top of the bounds.
                                int[] cells = UnitStateMachine.tracePath(((int[]) unit[0])[0], ((int[]) unit[0])[1],
                                    ((int[]) unit[0])[7], ((int[]) unit[0])[8]);
                                for (int i = 1; i <= cells[0]; i++) {
                                    int cellX = cells[i] >> 16;
                                    int cellY = cells[i] & 0xffff;
                                    if (Board.tileAt(cellX, cellY) == 28) {
                                        GameState.changeState(unit, 115);
                                        return true;
                                    }
                                }
                                break states;
                            }
                            case 121:
                                // Touching the player sends command 1006 away from the unit, at
                                // 1536 and 3584 up, and then removes the unit with an effect.
                                if (GameState.rectsIntersect((int[]) unit[9], (int[]) player[9])) {
                                    GameState.dispatchCommand(player, 1006, 125,
                                        GameState.getCenterX(unit) > GameState.getCenterX(player) ? -1536 : 1536,
                                        -3584, unit);
                                    GameState.spawnEffect(unit, 2);
                                    GameState.clearVelocity(unit);
                                    GameState.resetMovement(unit);
                                }
                                break states;
                            default:
                                GameState.commitPendingMove(unit);
                                break states;
                        }
                        // Every path in the 65536 block that uses plain break lands here, and
                        // break states skips this step. When isScoreShown is false and the state is 112,
                        // the aim restarts at half the range: baseSize 40 gives 20. Otherwise the
                        // aim counter goes up by one each tick.
                        if (!GameState.isScoreShown && ((int[]) unit[0])[19] == 112) {
                            GameState.setTileValue12(unit, GameState.baseSize >> 1);
                        } else {
                            GameState.setTileValue12(unit, GameState.getTileValue12(unit) + 1);
                        }
                        // This commit runs only for the paths that used a plain break, after the
                        // aim update.
                        GameState.commitPendingMove(unit);
                        break;

                    default:
                        break;
                }
                return true;
        }
    }

}
