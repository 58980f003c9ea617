/**
 * Per-unit state machines.
 *
 * <p>Each unit is an {@code Object[]}: slot 0 holds the core int fields,
 * slots 6 and 7 behaviour and config ints, slot 8 the attached child units,
 * slot 9 the unit's bounds and slot 10 its {@link Counter}.</p>
 */
public final class UnitAgent {

    public static boolean updateState(Object[] unit, int code, int node) {
        Object[] player = Board.player;

        switch (code) {
            case -2:
            case -1:
            case 4:
                // The second test always holds for -1 and -2. Code 4 only clears the path and
                // resets the timer when node is 32, but all three codes zero both behaviour ints.
                if (code == -1 || code == -2 || code == 4 && node == 32) {
                    GameState.clearPath(unit);
                    GameState.setState(unit, 1);
                    GameState.setFlags(unit, 32768);
                    GameState.setTimer(unit, 20000);
                }
                ((int[]) unit[6])[0] = 0;
                ((int[]) unit[6])[1] = 0;
                break;

            case 0: {
                Board.resetUnit(unit);
                Sprites.updateMovement(unit, true);

                // The unit refreshes only when the player is not in state 9 and the unit itself is
                // outside states 1 and 2.
                if (GameState.getState(player) != 9
                    && GameState.getState(unit) != 1
                    && GameState.getState(unit) != 2) {
                    GameState.refresh(unit, false, true);
                }

                GameState.setFlagsAt(unit, 0, 2);

                // Contact with the player while the rules table allows it
                int rule = ((Counter) unit[10]).rules.lookup(
                    ((Counter) unit[10]).rules.indexOf(GameState.getState(unit),
                        ((Counter) unit[10]).getCount()));
                if (rule > 0
                    && (GameState.getState(unit) == 8
                        || GameState.getState(unit) == 4)) {
                    int[] myBounds = GameState.getBounds(unit, GameState.boundsTable, 0);
                    // Bounds whose left and right edges are equal count as empty, and no contact
                    // is tested against them.
                    if (myBounds[0] != myBounds[2]) {
                        int[] playerBounds = (int[]) player[9];
                        if (GameState.overlaps(myBounds, playerBounds)
                            || GameState.overlaps((int[]) unit[9], playerBounds)) {
                            if (GameState.cooldown <= 0) {
                                // The knockback direction is chosen so it pushes the player away
                                // from the unit. A unit to the right of the player sends -768; one
                                // at the same or a lesser x sends 768.
                                int dx = (GameState.getX(unit) > GameState.getX(player))
                                    ? -768 : 768;
                                GameState.queueEvent(player, 1006, 125, dx, -3584, unit);
                            }
                        }
                    }
                }

                if (GameState.isHeld(player)) {
                    if (((int[]) player[0])[19] == 14
                        && GameState.overlaps((int[]) unit[9],
                                              GameState.getBounds(player, GameState.boundsTable, 0))) {
                        if (GameState.getTimeLeft(unit) <= 0) {
                            GameState.retreat(unit);
                        }
                    }
                }

                GameState.tickCooldown(unit);

                switch (((int[]) unit[0])[18]) {
                    case 0:
                        switch (((int[]) unit[0])[19]) {
                            case 1:
                                GameState.scheduleEvent(unit, 65536, 106);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 65536:
                        switch (((int[]) unit[0])[19]) {
                            case 105:
                                // Event 19 is raised only when the Counter stands exactly at 6 as
                                // the unit leaves state 105.
                                if (((Counter) unit[10]).getCount() == 6) {
                                    Board.notifyEvent(19);
                                }
                                GameState.endTurn(unit);
                                break;
                            case 106:
                                ((int[]) unit[6])[0]++;
                                if (!GameState.isAtGoal(unit)) {
                                    if (GameState.getState(unit) < 9
                                        || GameState.getState(unit) > 11) {
                                        GameState.setPhase(unit, 3);
                                    }
                                    // The unit turns toward the player's x field: +768 when it
                                    // lies to the left of the player, and -768 otherwise,
                                    // including at equal x.
                                    GameState.turnBy(unit,
                                        (((int[]) unit[0])[7] < ((int[]) player[0])[7]) ? 768 : -768);
                                    if (GameState.getState(unit) == 10) {
                                        GameState.setPhase(unit, 11);
                                    }
                                    if (GameState.getState(unit) == 10) {
                                        GameState.setPhase(unit, 11);
                                    }
                                } else {
                                    GameState.stopMoving(unit);
                                    if (GameState.getState(unit) == 11) {
                                        GameState.setPhase(unit, 10);
                                    }
                                    if (GameState.getState(unit) == 11) {
                                        GameState.setPhase(unit, 10);
                                    }
                                }
                                break;
                            case 109:
                                GameState.endTurn(unit);
                                break;
                            case 114:
                                GameState.endTurn(unit);
                                break;
                            case 1001:
                                GameState.endTurn(unit);
                                break;
                            case 1002: {
                                // In state 1 this step only re-arms the Counter when an attack is
                                // possible, and none of the child or grab logic runs.
                                if (GameState.getState(unit) == 1) {
                                    if (GameState.canAttack(unit)) {
                                        ((Counter) unit[10]).assign(2, 4);
                                    }
                                    break;
                                }
                                // Reuse the attached child if it is free, else spawn one above the unit
                                Object[] child = GameState.findUnit(unit, 0);
                                // A child found by findUnit is reused only when it is not frozen
                                // with 4096 and is in state 6. Otherwise a new step is scheduled
                                // 90 units above the unit.
                                if (child != null
                                    && !GameState.isFrozen(child, 4096)
                                    && GameState.getState(child) == 6) {
                                    GameState.moveTo(child,
                                        ((int[]) unit[0])[7],
                                        ((int[]) unit[0])[8] - 90);
                                    GameState.markDone(child);
                                } else {
                                    GameState.scheduleStep(unit,
                                        ((int[]) unit[0])[7],
                                        ((int[]) unit[0])[8] - 90,
                                        6, 0);
                                }
                                // When flag 16 is set, the unit and the player are linked both
                                // ways and the unit moves to 1003. The break then skips endTurn,
                                // so the unit stays in 1003 on later ticks.
                                if (GameState.testFlag(16, true)) {
                                    GameState.scheduleEvent(player, 65536, 25);
                                    GameState.linkUnits(unit, player);
                                    GameState.linkUnits(player, unit);
                                    GameState.setPhase(player, 2);
                                    // The player is turned by ±3072, positive when the unit's x is
                                    // greater than the player's.
                                    GameState.turnBy(player,
                                        ((int[]) unit[0])[7] > ((int[]) player[0])[7]
                                            ? 3072 : -3072);
                                    GameState.setState(unit, 1003);
                                    GameState.stopMoving(unit);
                                    break;
                                }
                                if (GameState.canAttack(unit)) {
                                    // The offset added is a quarter of the cost, rounded toward
                                    // zero by integer division: a cost of 10 adds 2.
                                    GameState.addOffset(unit, GameState.getCost(unit) / 4);
                                }
                                GameState.endTurn(unit);
                                break;
                            }
                            case 1003:
                                GameState.updateTick();
                                // The grab completes once the two x fields are less than 35 apart.
                                // The player is then placed exactly 35 to the side it faces and
                                // put into state 26.
                                if (Math.abs(((int[]) unit[0])[7]
                                             - ((int[]) player[0])[7]) < 35) {
                                    GameState.stopMoving(player);
                                    GameState.stopNow(unit, 0);
                                    GameState.stopMoving(unit);
                                    GameState.setState(unit, 1004);
                                    if (GameState.isFacingRight(player)) {
                                        GameState.setX(player,
                                            ((int[]) unit[0])[7] + 35);
                                    } else {
                                        GameState.setX(player,
                                            ((int[]) unit[0])[7] - 35);
                                    }
                                    GameState.setState(player, 26);
                                }
                                break;
                            default:
                                GameState.endTurn(unit);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }

            case 2:
                switch (((int[]) unit[0])[19]) {
                    case 105:
                        ((int[]) unit[6])[1] = 105;
                        GameState.queueState(unit, 4, 1001);
                        GameState.stopMoving(unit);
                        break;
                    case 106:
                        ((int[]) unit[6])[0] = 0;
                        GameState.stopMoving(unit);
                        break;
                    case 109:
                        ((int[]) unit[6])[1] = 109;
                        GameState.queueState(unit, 8, 1001);
                        GameState.stopMoving(unit);
                        break;
                    case 112:
                        GameState.queueState(unit, 5, 106);
                        break;
                    case 114:
                        ((int[]) Board.player[6])[10] += 80;
                        GameState.queueState(unit, 6, 115);
                        GameState.stopMoving(unit);
                        break;
                    case 115: {
                        // Config slot 6 equal to 0 selects the paired variant. Its clone is also
                        // moved to the unit's own X.
                        if (((int[]) unit[7])[6] == 0) {
                            GameState.setPair(unit, true, false);
                        }
                        Object[] clone = GameState.cloneUnit(unit, 2);
                        if (((int[]) unit[7])[6] == 0) {
                            GameState.setX(clone, GameState.getX(unit));
                        }
                        GameState.finishAttack(unit);
                        break;
                    }
                    case 1001:
                        // Both branches queue the same state, so behaviour int 1 does not change
                        // the outcome here.
                        if (((int[]) unit[6])[1] == 109) {
                            GameState.queueState(unit, 0, 106);
                            break;
                        }
                        GameState.queueState(unit, 0, 106);
                        break;
                    case 1002:
                        GameState.queueState(unit, 1, 106);
                        break;
                    case 1003:
                        GameState.setPhase(unit, 2);
                        break;
                    case 1004:
                        GameState.queueState(unit, 6, 115);
                        break;
                    default:
                        break;
                }
                break;

            case 7:
            case 8:
                // Busy while any attached child is still active or the bounds are not ready
                if (((Object[][]) unit[8])[0] != null && !GameState.isFrozen(((Object[][]) unit[8])[0], 4096)
                    || ((Object[][]) unit[8])[1] != null && !GameState.isFrozen(((Object[][]) unit[8])[1], 4096)
                    || ((Object[][]) unit[8])[2] != null && !GameState.isFrozen(((Object[][]) unit[8])[2], 4096)
                    || !GameState.isReady((int[]) unit[9])) {
                    return false;
                }
                return true;

            case 1002:
            case 1005:
            case 1027:
                GameState.retreat(unit);
                break;

            default:
                break;
        }

        return true;
    }

    public static boolean handleEvent(Object[] unit, int timer) {
        events:
        switch (timer) {
            case -2:
            case -1:
                if (((int[]) unit[7])[6] == 3) {
                    GameState.setFlags(unit, 2);
                    GameState.prepare(unit);
                } else {
                    GameState.clearPath(unit);
                }
                GameState.setTimer(unit, ((int[]) unit[7])[9]);
                GameState.setState(unit, 1);
                ((int[]) unit[0])[9] = 202;
                break;

            case 0: {
                // When the target's field 18 equals 458752, this tick does nothing else and
                // returns at once.
                if (((int[]) GameState.target[0])[18] == 458752) {
                    return true;
                }

                // Drive the attached child unit
                if (((Object[][]) unit[8])[0] != null
                    && !GameState.isFrozen(((Object[][]) unit[8])[0], 4096)) {
                    ((int[]) ((Object[][]) unit[8])[0][0])[21]++;
                    Sprites.updatePosition(((Object[][]) unit[8])[0]);
                    GameState.refreshCell(((Object[][]) unit[8])[0]);

                    boolean predictiveHit = false;
                    // The predictive hit needs the child to have run more than 6 ticks, to have a
                    // positive field 13, and to be at least 20 away by distance(). It then aims
                    // the child 75 above its own field 8.
                    if (((int[]) ((Object[][]) unit[8])[0][0])[21] > 6
                        && ((int[]) ((Object[][]) unit[8])[0][0])[13] > 0
                        && GameState.distance(
                            GameState.getX(((Object[][]) unit[8])[0]),
                            GameState.getY(((Object[][]) unit[8])[0])) >= 20) {
                        predictiveHit = true;
                        GameState.aimAt(((Object[][]) unit[8])[0],
                            ((int[]) ((Object[][]) unit[8])[0][0])[8] - 75);
                        GameState.clearPath(((Object[][]) unit[8])[0]);
                    }

                    boolean bboxHit = GameState.overlaps(
                        (int[]) ((Object[][]) unit[8])[0][9],
                        (int[]) GameState.target[9]);
                    // Only a real overlap of boxes queues the hit event. The predictive hit
                    // changes the child's aim but never queues an event by itself.
                    if (bboxHit || predictiveHit) {
                        if (bboxHit) {
                            GameState.queueEvent(GameState.target, 1025, 125, 0, 0, unit);
                        }
                    }
                }

                // State 116 waits until the child is gone or frozen before finishing, and it skips
                // the rest of this tick, endTurn included.
                if (((int[]) unit[0])[19] == 116) {
                    if (((Object[][]) unit[8])[0] == null
                        || GameState.isFrozen(((Object[][]) unit[8])[0], 4096)) {
                        GameState.finishAttack(unit);
                    }
                    return true;
                }

                GameState.setFlagsAt(unit, 0, 0);

                // By default the unit counts as close within 45 on field 8. Config 3 replaces that
                // test with inRange of 15 up to ScreenLayout.searchRange.
                boolean closeEnough = Math.abs(((int[]) unit[0])[8]
                    - ((int[]) GameState.target[0])[8]) <= 45;
                if (((int[]) unit[7])[6] == 3) {
                    closeEnough = GameState.inRange(
                        ((int[]) GameState.target[0])[8] - ((int[]) unit[0])[8],
                        15, ScreenLayout.searchRange);
                }

                switch (((int[]) unit[0])[19]) {
                    case 1: {
                        boolean blocked;
                        // Blocked means either edge of the target's box, at bounds[0] or
                        // bounds[2], is not clear. The result is also published to the static
                        // blocking flag.
                        GameState.blocking = blocked = !GameState.isClearTo(unit, ((int[]) GameState.target[9])[0])
                            || !GameState.isClearTo(unit, ((int[]) GameState.target[9])[2]);
                        if (((int[]) unit[7])[6] == 2 || ((int[]) unit[7])[6] == 3) {
                            blocked |= GameState.distanceTo(unit, GameState.target) < 60;
                        }
                        if (blocked && closeEnough && GameState.isNear(GameState.target)
                            && Math.abs(((int[]) GameState.target[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            GameState.setState(unit, 110);
                        }
                        break;
                    }
                    case 106:
                        if (GameState.nearby || GameState.adjacent) {
                            GameState.setPhase(GameState.target, 2);
                            GameState.addMotion(GameState.target, 2048, 0);
                            GameState.clearPath(GameState.target);
                        }
                        // Field 21 acts as a tick counter here; state 106 only decides once it
                        // reaches 15. Configs 2 and 3 wait instead until it passes
                        // ScreenLayout.unitSize.
                        if (((int[]) unit[0])[21] >= 15) {
                            if (GameState.distanceTo(unit, GameState.target) > 20
                                && (!GameState.isClearTo(unit, ((int[]) GameState.target[9])[0])
                                    || !GameState.isClearTo(unit, ((int[]) GameState.target[9])[2]))
                                && GameState.isNear(GameState.target)) {
                                GameState.setState(unit, 110);
                                break;
                            }
                            if (((int[]) unit[7])[6] != 2 && ((int[]) unit[7])[6] != 3) {
                                GameState.linkUnits(unit, GameState.target);
                                ((int[]) unit[0])[21] = 0;
                                if (GameState.distanceTo(unit, GameState.target) < 20 && closeEnough) {
                                    GameState.setState(unit, 121);
                                }
                                break;
                            }
                            if (((int[]) unit[0])[21] > ScreenLayout.unitSize) {
                                GameState.setState(unit, 121);
                            }
                        }
                        break;
                    case 109:
                        if (GameState.overlaps((int[]) unit[9], (int[]) GameState.target[9])) {
                            GameState.queueEvent(GameState.target, 1025, 125, 0, 0, unit);
                            break;
                        }
                        GameState.setState(unit, 1);
                        break;
                    case 110:
                        if (GameState.isNear(GameState.target)
                            && Math.abs(((int[]) GameState.target[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            // Only config 0 leaves for 106 from this point. The other configs fall
                            // through to their own distance tests, even after a link.
                            if (GameState.canAct(unit)) {
                                GameState.linkUnits(unit, GameState.target);
                                if (((int[]) unit[7])[6] == 0) {
                                    GameState.resetPhase(unit);
                                    GameState.setState(unit, 106);
                                    break;
                                }
                            }
                            if (((int[]) unit[7])[6] == 1) {
                                if (GameState.distanceTo(unit, GameState.target) < 60) {
                                    GameState.setState(unit, 1001);
                                }
                                break;
                            }
                            if (((int[]) unit[7])[6] == 2) {
                                if (GameState.distanceTo(unit, GameState.target) < 60) {
                                    GameState.setState(unit, 121);
                                }
                                break;
                            }
                            if (((int[]) unit[7])[6] == 3) {
                                if (GameState.distanceTo(unit, GameState.target) < 120
                                    && GameState.contains(((int[]) unit[0])[7],
                                                          ((int[]) unit[0])[8],
                                                          (int[]) Board.enemy[9])) {
                                    GameState.setState(unit, 121);
                                }
                                break;
                            }
                            if (((int[]) unit[7])[6] == 4) {
                                if (GameState.distanceTo(unit, GameState.target) < 90
                                    && GameState.isReady((int[]) unit[9])) {
                                    GameState.setState(unit, 1008);
                                    break;
                                }
                                if (GameState.canAct(unit)) {
                                    GameState.setState(unit, 1010);
                                }
                                break;
                            }
                            if (GameState.overlaps((int[]) unit[9], (int[]) GameState.target[9])) {
                                GameState.setState(unit, 109);
                                break;
                            }
                            // While the countdown runs, the unit steps at 256; once it reaches
                            // zero, it steps at 1024.
                            if (GameState.getTimeLeft(unit) > 0) {
                                GameState.addMotion(unit, 256, 0);
                            } else {
                                GameState.addMotion(unit, 1024, 0);
                            }
                            if (!closeEnough) {
                                GameState.setState(unit, 1);
                                break;
                            }
                            if (!GameState.canSee(unit, GameState.target)) {
                                GameState.setState(unit, 106);
                            }
                            break;
                        }
                        GameState.setState(unit, 1);
                        break;
                    case 115:
                        if (((int[]) unit[0])[21] == 4) {
                            GameState.reload(unit);
                        }
                        break;
                    case 121:
                        if (!GameState.isNear(unit)) {
                            GameState.aimAt(unit, ((int[]) GameState.target[0])[8]);
                        }
                        if (GameState.isNear(GameState.target)
                            && Math.abs(((int[]) GameState.target[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            if (GameState.checkFlag(unit, 1) && GameState.rollChance(unit, 84)) {
                                GameState.setState(unit, 1001);
                                GameState.addMotion(unit, 2048, 0);
                                break;
                            }
                            if (GameState.rollChance(unit, 60)) {
                                GameState.setState(unit, 1001);
                                GameState.addMotion(unit, 2048, 0);
                                break;
                            }
                            GameState.addMotion(unit, 2048, 0);
                            break;
                        }
                        GameState.setState(unit, 1);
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
                            ((Object[][]) unit[8])[0] = GameState.newUnit();
                            GameState.queueEventSpec(((Object[][]) unit[8])[0], -5, spec,
                                GameState.getKind(unit));
                        } else {
                            GameState.setFlags(((Object[][]) unit[8])[0], ((int[]) unit[0])[16]);
                            GameState.clearFlags(((Object[][]) unit[8])[0], 4096);
                        }
                        Object[] child = ((Object[][]) unit[8])[0];
                        GameState.setPhase(child, 11);
                        int[] bounds = (int[]) unit[9];
                        GameState.moveTo(child, GameState.boxCenterX(bounds), GameState.boxCenterY(bounds));
                        int dx = ((int[]) GameState.target[0])[7] - GameState.boxCenterX(bounds);
                        // The aim point is 15 below the target's bounds[1]. dx is taken from the
                        // target's x field, not from its box.
                        int dy = ((int[]) GameState.target[9])[1] + 15 - GameState.boxCenterY(bounds);
                        // The step count is one screen unit size plus 3. Only config 2 uses it,
                        // through placeAt.
                        int steps = ScreenLayout.unitSize + 3;
                        if (((int[]) unit[7])[6] == 2) {
                            GameState.placeAt(child, dx, dy, steps, 384);
                            break;
                        }
                        GameState.spawnAt(child, dx, dy, 384);
                        break;
                    }
                    case 1001:
                    case 1002:
                        if (GameState.isNear(GameState.target)
                            && Math.abs(((int[]) GameState.target[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            if (GameState.overlaps((int[]) unit[9], (int[]) GameState.target[9])) {
                                GameState.setState(unit, 1003);
                                break;
                            }
                            if (GameState.isNear(unit)) {
                                GameState.setState(unit, 110);
                            }
                            break;
                        }
                        GameState.setPhase(unit, 0);
                        GameState.setState(unit, 1);
                        break;
                    case 1003:
                        GameState.updateTick();
                        if (GameState.overlaps((int[]) unit[9], (int[]) GameState.target[9])) {
                            GameState.blocking = true;
                            GameState.setState(unit, 1004);
                            GameState.queueEvent(GameState.target, 1025, 125, 0, 0, unit);
                        } else {
                            GameState.setState(unit, 1);
                        }
                        // A target in state 4 with no health left takes the hit event. One that
                        // can retreat is reset to phase 0.
                        if (GameState.getState(GameState.target) == 4) {
                            if (GameState.getHealth(GameState.target) <= 0) {
                                GameState.queueEvent(GameState.target, 1025, 125, 0, 0, unit);
                            } else if (GameState.canRetreat(GameState.target)) {
                                GameState.setPhase(GameState.target, 0);
                            }
                        }
                        // Holding key 11 overrides the nearby/adjacent path. The target goes to
                        // phase 13 instead of phase 2.
                        if (Board.isKeyHeld(11)) {
                            if (GameState.getHealth(GameState.target) <= 0) {
                                GameState.queueEvent(GameState.target, 1025, 125, 0, 0, unit);
                                break;
                            }
                            GameState.setPhase(GameState.target, 13);
                            GameState.scheduleEvent(GameState.target, 65536, 0);
                            break;
                        }
                        if (!GameState.nearby && !GameState.adjacent) {
                            break;
                        }
                        if (GameState.getHealth(GameState.target) <= 0) {
                            GameState.queueEvent(GameState.target, 1025, 125, 0, 0, unit);
                            break;
                        }
                        GameState.setPhase(GameState.target, 2);
                        GameState.scheduleEvent(GameState.target, 65536, 1);
                        break;
                    case 1004:
                        if (!closeEnough) {
                            GameState.setState(unit, 1);
                            break;
                        }
                        if (!GameState.canSee(unit, GameState.target)) {
                            GameState.setState(unit, 106);
                        }
                        break;
                    case 1005:
                        GameState.updateTick();
                        if (GameState.getState(GameState.target) == 13
                            && GameState.canRetreat(GameState.target)) {
                            GameState.setState(unit, 1006);
                        }
                        break;
                    case 1006:
                        // Only a unit in state 4 that can retreat pays 250. It returns to 106 if
                        // still alive, and otherwise finishes and reloads.
                        if (GameState.getState(unit) == 4 && GameState.canRetreat(unit)) {
                            GameState.addOffset(unit, -250);
                            if (GameState.getHealth(unit) > 0) {
                                GameState.clearPath(unit);
                                GameState.setState(unit, 106);
                            } else {
                                GameState.finishAttack(unit);
                                GameState.reload(unit);
                            }
                        } else {
                            GameState.setPhase(unit, 4);
                            // The unit is turned away from the target, then made to face the same
                            // way the target faces.
                            if (((int[]) GameState.target[0])[7] < ((int[]) unit[0])[7]) {
                                GameState.turnBy(unit, 2048);
                            } else {
                                GameState.turnBy(unit, -2048);
                            }
                            if (GameState.isFacingRight(GameState.target)) {
                                GameState.faceRight(unit);
                            } else {
                                GameState.faceLeft(unit);
                            }
                            GameState.clearPath(unit);
                        }
                        // This runs on both branches, queueing state 0 on the target.
                        GameState.queueState(GameState.target, 0, 0);
                        break;
                    default:
                        break;
                }

                // States 1001 and above do not refresh while moving.
                if (GameState.isMoving(unit) && ((int[]) unit[0])[19] < 1001) {
                    GameState.refresh(unit, false, true);
                }

                // Keep a marker above the target while grappling
                markerCheck:
                {
                    // In states 1003 to 1005, an existing marker of kind 13 in state 17 is reused
                    // and marked done. Otherwise a new one is spawned 30 above the target's
                    // bounds[1].
                    if (((int[]) unit[0])[19] == 1003
                        || ((int[]) unit[0])[19] == 1005
                        || ((int[]) unit[0])[19] == 1004) {
                        Object[] marker = GameState.findUnit(unit, 0);
                        if (marker != null
                            && !GameState.isFrozen(marker, 4096)
                            && GameState.getKind(marker) == Board.kinds[13]
                            && GameState.getState(marker) == 17) {
                            GameState.markDone(marker);
                            break markerCheck;
                        }
                        GameState.spawnMarker(unit,
                            ((int[]) GameState.target[0])[7],
                            ((int[]) GameState.target[9])[1] - 30,
                            13, 17, 0);
                    }
                }

                // Reached by every inner case of the 0 branch except the early returns for 116 and
                // for the target's field 18.
                GameState.endTurn(unit);
                break;
            }

            case 2:
                switch (((int[]) unit[0])[19]) {
                    case 1:
                        break;
                    case 106:
                        GameState.linkUnits(unit, GameState.target);
                        break;
                    case 109:
                        GameState.stopMoving(unit);
                        GameState.linkUnits(unit, GameState.target);
                        GameState.queueState(unit, 2, 106);
                        // The labelled breaks skip the phase reset and stop that follow. Only
                        // cases 1 and 106 fall through to them.
                        break events;
                    case 110:
                        GameState.linkUnits(unit, GameState.target);
                        GameState.setPhase(unit, 1);
                        GameState.addMotion(unit, 1024, 0);
                        break events;
                    case 115:
                        GameState.stopMoving(unit);
                        GameState.blocking = false;
                        GameState.queueState(unit, 3, 116);
                        break events;
                    case 116:
                        GameState.finishAttack(unit);
                        break events;
                    case 119:
                        GameState.aimAt(unit, ((int[]) unit[9])[1]);
                        GameState.setFlags(unit, 2);
                        break events;
                    case 120:
                        GameState.aimAt(unit, ((int[]) unit[9])[3]);
                        GameState.clearFlags(unit, 2);
                        break events;
                    case 1000:
                        GameState.stopMoving(unit);
                        GameState.linkUnits(unit, GameState.target);
                        GameState.queueState(unit, 10, 106);
                        break events;
                    case 1001:
                        if (GameState.isNear(GameState.target)
                            && Math.abs(((int[]) GameState.target[0])[8] - ((int[]) unit[0])[8]) < 30) {
                            GameState.queueState(unit, 2, 1002);
                            break events;
                        }
                        GameState.setState(unit, 1);
                        break events;
                    case 1002:
                        GameState.setPhase(unit, 2);
                        break events;
                    case 1003:
                        GameState.stopMoving(unit);
                        GameState.setStepMode(unit, 2);
                        GameState.stopMoving(GameState.target);
                        GameState.clearPath(GameState.target);
                        break events;
                    case 1004:
                        GameState.queueState(unit, 2, 1003);
                        GameState.setPhase(GameState.target, 4);
                        break events;
                    case 1005:
                        GameState.updateTick();
                        GameState.linkUnits(GameState.target, unit);
                        GameState.setPhase(GameState.target, 13);
                        ((int[]) unit[6])[0] = 0;
                        ((int[]) unit[6])[1] = 0;
                        break events;
                    default:
                        break events;
                }
                GameState.setPhase(unit, 0);
                GameState.stopMoving(unit);
                break;

            case 7:
                // This returns false only while the unit is in 1006; timer 8 always returns false.
                if (((int[]) unit[0])[19] != 1006) {
                    return true;
                }
                return false;

            case 8:
                return false;

            case 11:
                GameState.setFlagsAt(unit, 0, 0);
                GameState.refresh(unit, false, true);
                break;

            case 1002:
            case 1017:
                // A guarding unit whose health would not exceed the reserve takes no damage and
                // only gets a countdown of 4.
                if (GameState.isGuarding(unit) && GameState.getHealth(unit) - GameState.reserve <= 0) {
                    GameState.setTimeLeft(unit, 4);
                    break;
                }
                if (GameState.isMoving(unit) && ((int[]) unit[0])[19] != 116) {
                    // Damage here equals the reserve. A moving unit dropping to zero or below goes
                    // to 115; a survivor in 106 has its tick counter restarted.
                    GameState.addOffset(unit, -GameState.reserve);
                    if (GameState.getHealth(unit) <= 0) {
                        GameState.setState(unit, 115);
                        break;
                    }
                    GameState.setTimeLeft(unit, 4);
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

    public static boolean handleTransition(Object[] unit, int timer,
                                           int node, int code) {
        switch (timer) {
            case -1:
                GameState.clearPath(unit);
                GameState.setState(unit, 1);
                GameState.setFlags(unit, 32768);
                GameState.setTimer(unit, ((int[]) unit[7])[10]);
                ((Counter) unit[10]).setIndex(1);
                // aimed and aimRange are static, so resetting any unit rewrites them for all
                // units. aimLevel must be a valid index into aimRanges, or the lookup throws.
                GameState.aimed = GameState.aimLevel != 0;
                GameState.aimRange = GameState.aimRanges[GameState.aimLevel];
                return true;

            case 1:
                // Whether the requested action may interrupt the current one
                if (code == 112) {
                    // Action 112 is refused when the unit is not moving, when it is already in
                    // 112, or while its countdown is running. It is also refused in state 109 if
                    // the unit's health would stay positive after taking the reserve.
                    if (!GameState.isMoving(unit) || ((int[]) unit[0])[19] == 112
                        || GameState.getTimeLeft(unit) > 0) {
                        return false;
                    }
                    if (((int[]) unit[0])[19] == 109
                        && GameState.getHealth(unit) - GameState.reserve > 0) {
                        return false;
                    }
                } else if (((int[]) unit[0])[19] == 113) {
                    if (code == 115) {
                        return true;
                    }
                    return false;
                }
                return true;

            case 1001:
            case 1002:
                GameState.clearAim(unit);
                GameState.scheduleEvent(unit, 65536, 112);
                break;

            case 1017:
                GameState.addOffset(unit, -GameState.reserve);
                GameState.scheduleEvent(unit, 65536, 113);
                break;

            default:
                break;
        }

        // Past this point only timers 0 and 2 continue. Every other timer has either returned from
        // its own case or returns true here, so the scan below never runs for them.
        if (timer != 0 && timer != 2) {
            return true;
        }

        Object[] player = Board.player;
        int sp = GameState.scan(unit, GameState.scanRadius);
        // inXRadius needs three things: flag 2 clear, a non-negative scan result, and line of
        // sight to the player. A negative sp always leaves it false.
        boolean inXRadius = !GameState.checkFlag(unit, 2) && sp >= 0;
        if (!GameState.canSee(unit, player)) {
            inXRadius = false;
        }

        switch (timer) {
            case 2:
                switch (node) {
                    case 65536:
                        switch (code) {
                            case 112:
                                if (GameState.aimed) {
                                    GameState.setAim(unit, GameState.aimRange);
                                }
                                break;
                            case 113:
                                GameState.addMotion(unit, -GameState.offsetX,
                                      GameState.offsetY);
                                break;
                            default:
                                GameState.linkUnits(unit, player);
                                break;
                        }
                        break;
                    default:
                        break;
                }

                switch (code) {
                    case 1:
                        GameState.stopMoving(unit);
                        if (((int[]) unit[7])[6] == 1) {
                            GameState.setState(unit, 2);
                            break;
                        }
                        // The unit is rescheduled under its current field 18, with code 1.
                        GameState.scheduleTransition(unit, 0, ((int[]) unit[0])[18], 1);
                        break;
                    case 2:
                        GameState.setPhase(unit, 2);
                        GameState.addMotion(unit, 1024, 0);
                        break;
                    case 3:
                        GameState.stopMoving(unit);
                        GameState.queueState(unit, 2, 4);
                        break;
                    case 4:
                        GameState.halt(unit);
                        GameState.setPhase(unit, 0);
                        break;
                    case 5:
                        GameState.stopMoving(unit);
                        GameState.scheduleTransition(unit, 0, 65536, 106);
                        break;
                    case 105:
                        GameState.holdState(unit, 13, 106);
                        break;
                    case 106: {
                        int phase = 0;
                        // The phase is aimed only when the scan result is 1 or the last action was
                        // 109; otherwise it is 0.
                        if (sp == 1 || GameState.getLastAction(unit) == 109) {
                            phase = GameState.aimAngle(
                                GameState.getX(player) - GameState.getX(unit),
                                GameState.getY(player) - GameState.getY(unit),
                                40, GameState.turnStep);
                        }
                        GameState.setPhase(unit, phase);
                        break;
                    }
                    case 109:
                        GameState.queueState(unit,
                            GameState.aimAngle(
                                GameState.getX(player) - GameState.getX(unit),
                                GameState.getY(player) - GameState.getY(unit),
                                27, Board.getTableValue(15)),
                            106);
                        break;
                    case 110:
                        GameState.setStepMode(unit, 2);
                        GameState.addMotion(unit, 1024, 0);
                        break;
                    case 111:
                        GameState.setPhase(unit, 0);
                        GameState.stopMoving(unit);
                        break;
                    case 112:
                        GameState.addOffset(unit, -GameState.reserve);
                        GameState.stopMoving(unit);
                        if (GameState.getHealth(unit) <= 0) {
                            GameState.setState(unit, 114);
                            break;
                        }
                        GameState.holdState(unit, 4, 106);
                        GameState.linkUnits(unit, player);
                        GameState.setTimeLeft(unit, 5);
                        break;
                    case 114:
                        GameState.setState(unit, 115);
                        break;
                    case 115:
                        GameState.queueState(unit, 6, 116);
                        break;
                    case 116:
                        GameState.finishAttack(unit);
                        break;
                    case 118:
                        // Health above 1000 is handled through stopNow with 1000, and lower health
                        // loses 1000 through an offset. Either way the zero-health check follows.
                        if (GameState.getHealth(unit) > 1000) {
                            GameState.stopNow(unit, 1000);
                        } else {
                            GameState.addOffset(unit, -1000);
                        }
                        GameState.setTimeLeft(unit, 8);
                        if (GameState.getHealth(unit) <= 0) {
                            GameState.setState(unit, 114);
                            break;
                        }
                        GameState.setPhase(unit, 4);
                        // The unit is turned by 2048 away from the player, in the same way as 1006
                        // in handleEvent.
                        if (((int[]) player[0])[7] < ((int[]) unit[0])[7]) {
                            GameState.turnBy(unit, 2048);
                            break;
                        }
                        GameState.turnBy(unit, -2048);
                        break;
                    case 119:
                        GameState.aimAt(unit, ((int[]) unit[9])[1]);
                        GameState.setFlags(unit, 2);
                        GameState.setStepMode(unit, 0);
                        break;
                    case 120:
                        GameState.aimAt(unit, ((int[]) unit[9])[3]);
                        GameState.clearFlags(unit, 2);
                        GameState.setStepMode(unit, 0);
                        break;
                    case 121:
                        GameState.setPhase(unit, 2);
                        GameState.addMotion(unit, 1024, 0);
                        break;
                    default:
                        break;
                }
                return true;

            default:
                if (timer != 0) {
                    return true;
                }
                // The countdown pauses while the state is 112 and never goes below zero by itself.
                // A value of 0 is left unchanged.
                if (((int[]) unit[0])[19] != 112 && GameState.getTimeLeft(unit) > 0) {
                    GameState.setTimeLeft(unit, GameState.getTimeLeft(unit) - 1);
                }
                if (GameState.isMoving(unit)) {
                    GameState.refresh(unit, false, true);
                }
                GameState.updateMotion(unit);
                // All four tests must pass, and scheduleEvent is evaluated last, only after the
                // cheaper checks. It is linked to the player and returns early only when that
                // scheduling reports success.
                if (((int[]) player[0])[19] == 14
                    && GameState.overlaps((int[]) unit[9], GameState.getBounds(player, GameState.boundsTable, 0))
                    && GameState.getTimeLeft(unit) <= 0
                    && GameState.scheduleEvent(unit, 65536, 118)) {
                    GameState.linkUnits(unit, player);
                    return true;
                }

                states:
                switch (((int[]) unit[0])[18]) {
                    case 0:
                        switch (((int[]) unit[0])[19]) {
                            case 2:
                                if (GameState.canAct(unit)) {
                                    GameState.resetPhase(unit);
                                    GameState.setState(unit, 3);
                                }
                                break;
                            case 4:
                                GameState.setState(unit, 2);
                                break;
                            case 119: {
                                if (GameState.isNear(unit)) {
                                    // The test on field 18 is always true inside case 0, so this
                                    // always sets state 1.
                                    GameState.setState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                                }
                                // Cells are packed as x << 16 | y; 28 ends the move
                                int[] cells = LineTrace.cells(((int[]) unit[0])[0],
                                    ((int[]) unit[0])[1] + ((int[]) unit[9])[1] - ((int[]) unit[0])[8],
                                    ((int[]) unit[0])[7], ((int[]) unit[9])[1]);
                                // The cell list is length-prefixed: cells[0] holds the count and
                                // entries run from index 1 to cells[0] inclusive, so an empty
                                // trace does no iterations. The first cell hitting value 28 sets
                                // state 115 and returns true at once; later cells are not
                                // examined.
                                for (int i = 1; i <= cells[0]; i++) {
                                    // Each entry packs x in the high 16 bits and y in the low 16
                                    // bits. For example, 0x00050003 gives cellX 5 and cellY 3. The
                                    // arithmetic shift keeps the sign of x, while the mask always
                                    // yields a y between 0 and 65535.
                                    int cellX = cells[i] >> 16;
                                    int cellY = cells[i] & 0xffff;
                                    if (Board.cellAt(cellX, cellY) == 28) {
                                        GameState.setState(unit, 115);
                                        return true;
                                    }
                                }
                                break;
                            }
                            case 120:
                                if (GameState.isNear(unit)) {
                                    GameState.setState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                                }
                                break;
                            default:
                                GameState.endTurn(unit);
                                break;
                        }
                        // This runs after the inner switch, so a player in radius can override a
                        // state that the switch just set. Only state 5 itself is left unchanged.
                        if (inXRadius && ((int[]) unit[0])[18] == 0 && ((int[]) unit[0])[19] != 5) {
                            GameState.setState(unit, 5);
                        }
                        break;

                    case 65536:
                        // The ranged branch needs all of the following: scan result 3 with the
                        // player in radius, state not 118 or 105, config slot 6 not equal to 2,
                        // movement in progress, and more than 10 elapsed ticks. Equal Y chooses
                        // 105 and any other Y chooses 109.
                        if (sp == 3 && inXRadius && ((int[]) unit[0])[19] != 118
                            && ((int[]) unit[7])[6] != 2 && GameState.isMoving(unit)
                            && ((int[]) unit[0])[19] != 105 && Board.elapsed > 10) {
                            if (GameState.getY(unit) == GameState.getY(player)) {
                                GameState.setState(unit, 105);
                                break;
                            }
                            GameState.setState(unit, 109);
                            break;
                        }
                        switch (((int[]) unit[0])[19]) {
                            case 105: {
                                int[] bounds = GameState.getBounds(unit, GameState.boundsTable, 0);
                                if (bounds[0] != bounds[2]
                                    && GameState.overlaps(bounds, (int[]) player[9])) {
                                    GameState.queueEvent(player, 1003, 125,
                                        GameState.getX(unit) > GameState.getX(player) ? -1536 : 1536,
                                        -3584, unit);
                                }
                                GameState.endTurn(unit);
                                break states;
                            }
                            case 106:
                                // This gate skips the move while the aim counter is below
                                // aimRange. The second clause stays true whenever the first is,
                                // unless the last action was 5, so a unit whose last action was 5
                                // moves at once whatever its aim.
                                if (GameState.getAim(unit) < GameState.aimRange
                                    && (GameState.getLastAction(unit) != 5
                                        || GameState.getAim(unit) >= GameState.aimRange)) {
                                    break;
                                }
                                GameState.applyMove(unit, sp, inXRadius);
                                GameState.setAim(unit, 0);
                                break;
                            case 107: {
                                int dist = GameState.distanceTo(unit, player);
                                if (GameState.canAct(unit)) {
                                    GameState.resetPhase(unit);
                                    GameState.applyMove(unit, sp, inXRadius);
                                    break states;
                                }
                                // When the unit cannot act, it still moves if it is 100 or more
                                // away from the player.
                                if (dist >= 100) {
                                    GameState.applyMove(unit, sp, inXRadius);
                                }
                                break states;
                            }
                            case 109:
                                if (GameState.canAttack(unit)
                                    || ((int[]) unit[0])[21] == 1 && GameState.checkFlag(unit, 16)) {
                                    int[] bounds = GameState.getBounds(unit, GameState.boundsTable, 0);
                                    // The midpoint is taken with a right shift. For bounds 10 and
                                    // 21 this gives (31 >> 1) = 15, so odd sums round down, and
                                    // negative sums also round toward negative infinity.
                                    int midX = (bounds[0] + bounds[2]) >> 1;
                                    int midY = (bounds[1] + bounds[3]) >> 1;
                                    // The angle index counts down from 27. A unit in state 25
                                    // gives idx 2 and rawAngle 2 * turnStep.
                                    int idx = 27 - GameState.getState(unit);
                                    int rawAngle = GameState.turnStep * idx;
                                    if (GameState.isFacingRight(unit)) {
                                        // For a right-facing unit the angle is mirrored against
                                        // Board.maxAngle, keeping its sign. With maxAngle 100,
                                        // rawAngle 30 becomes 70 and rawAngle -30 becomes -70.
                                        if (rawAngle >= 0) {
                                            rawAngle = Board.maxAngle - rawAngle;
                                        } else {
                                            rawAngle = -Board.maxAngle - rawAngle;
                                        }
                                    }
                                    GameState.spawnProjectile(unit, 0, 2048, midX, midY, rawAngle);
                                }
                                GameState.endTurn(unit);
                                break states;
                            case 110:
                                if (GameState.canAct(unit)) {
                                    GameState.resetPhase(unit);
                                    GameState.applyMove(unit, sp, inXRadius);
                                    break states;
                                }
                                // When the unit cannot act, it moves only on a positive scan
                                // result.
                                if (sp > 0) {
                                    GameState.applyMove(unit, sp, inXRadius);
                                }
                                break states;
                            case 111:
                                GameState.applyMove(unit, sp, inXRadius);
                                break states;
                            case 112:
                                break;
                            case 113:
                                // The decision is made once field 21 reaches 3. A unit at zero
                                // health goes to 115, and any other gets a countdown of 4.
                                if (((int[]) unit[0])[21] >= 3) {
                                    if (GameState.getHealth(unit) <= 0) {
                                        GameState.setState(unit, 115);
                                    } else {
                                        if (((int[]) unit[0])[18] == 0) {
                                            GameState.scheduleEvent(unit, 65536, 106);
                                        }
                                        GameState.setTimeLeft(unit, 4);
                                    }
                                }
                                break states;
                            case 118:
                                // State 118 returns to 106 on the fifth tick and refreshes
                                // movement every tick.
                                if (((int[]) unit[0])[21] == 5) {
                                    GameState.setState(unit, 106);
                                    GameState.stopMoving(unit);
                                }
                                Sprites.updateMovement(unit, true);
                                break states;
                            case 119: {
                                if (GameState.isNear(unit)) {
                                    GameState.setState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                                }
                                int[] cells = LineTrace.cells(((int[]) unit[0])[0],
                                    ((int[]) unit[0])[1] + ((int[]) unit[9])[1] - ((int[]) unit[0])[8],
                                    ((int[]) unit[0])[7], ((int[]) unit[9])[1]);
                                // This is the same length-prefixed scan as in the state-0 branch.
                                // Both traces start from the unit's field 1, shifted by the
                                // difference between bounds[1] and field 8.
                                for (int i = 1; i <= cells[0]; i++) {
                                    int cellX = cells[i] >> 16;
                                    int cellY = cells[i] & 0xffff;
                                    if (Board.cellAt(cellX, cellY) == 28) {
                                        GameState.setState(unit, 115);
                                        return true;
                                    }
                                }
                                break states;
                            }
                            case 120: {
                                if (GameState.isNear(unit)) {
                                    GameState.setState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                                }
                                // Unlike the 119 traces, this one runs between the unit's own
                                // fields 0,1 and 7,8, with no bounds offset.
                                int[] cells = LineTrace.cells(((int[]) unit[0])[0], ((int[]) unit[0])[1],
                                    ((int[]) unit[0])[7], ((int[]) unit[0])[8]);
                                for (int i = 1; i <= cells[0]; i++) {
                                    int cellX = cells[i] >> 16;
                                    int cellY = cells[i] & 0xffff;
                                    if (Board.cellAt(cellX, cellY) == 28) {
                                        GameState.setState(unit, 115);
                                        return true;
                                    }
                                }
                                break states;
                            }
                            case 121:
                                // On overlap the player is knocked ±1536 away from the unit, and
                                // the unit reloads, stops and finishes.
                                if (GameState.overlaps((int[]) unit[9], (int[]) player[9])) {
                                    GameState.queueEvent(player, 1006, 125,
                                        GameState.getX(unit) > GameState.getX(player) ? -1536 : 1536,
                                        -3584, unit);
                                    GameState.reload(unit);
                                    GameState.stopMoving(unit);
                                    GameState.finishAttack(unit);
                                }
                                break states;
                            default:
                                GameState.endTurn(unit);
                                break states;
                        }
                        // Every path in the 65536 block that uses plain break lands here, and
                        // break states skips this step. When aimed is false and the state is 112,
                        // the aim restarts at half the range: aimRange 40 gives 20. Otherwise the
                        // aim counter goes up by one each tick.
                        if (!GameState.aimed && ((int[]) unit[0])[19] == 112) {
                            GameState.setAim(unit, GameState.aimRange >> 1);
                        } else {
                            GameState.setAim(unit, GameState.getAim(unit) + 1);
                        }
                        GameState.endTurn(unit);
                        break;

                    default:
                        break;
                }
                return true;
        }
    }

}
