/** Shared game state and per-entity event handlers. */
public final class GameState implements Settings, ScreenLayout, Config {
   static Object[][] frames = new Object[4][];
   static Object[] activeState;
   static int[] counters = new int[4];
   static Object[][] objectSlots = new Object[25][];
   static Object[][] candidateObjects = new Object[25][];
   static boolean dirty = false;
   public static int baseSpeed = 7;
   public static int attackRange = 13;
   public static int cellSize2 = 15;
   public static int edgeMargin = 9;
   public static int frameTime = 2;
   public static int cooldownFrames = 6;
   public static boolean hasTarget;
   public static boolean isDead;
   public static boolean dirty2;
   public static boolean isActive;
   public static boolean isLocked;
   public static boolean dirtyFlag;
   public static boolean isVisible;
   public static boolean isBlocked;
   public static boolean isRetreating;
   public static boolean flashing;
   public static int lastIndex = -1;
   static int[] cameraOffset = new int[4];
   static int[] cellMap = new int[150];
   static byte[] byteDataA;
   static int[] rectBuffer = new int[4];
   static int frameCount;
   public static boolean isMuted = false;
   public static boolean debugMode = false;
   public static boolean delayExpired = false;
   public static int bufferSize2 = 1024;
   public static boolean isFrozenState = false;
   static int animIndex = 0;
   static final int[] signatureValues = {-86065491, -86065491, 5};
   public static boolean fastMode = false;
   public static boolean rebuild = false;
   static Object[] cachedOrder = null;
   static int dirtyTop;
   public static byte[] scratchBuffer = new byte[64];
   static int[] boundsBuffer = new int[4];

   static final int[] collisionTable = new int[]{3, 0, 30, 2, 30, 65, 1, 65, 80, 0, 80, 170};

   static long startTime = -1L;

   // Set by issueOrders, read by fireShots
   private static int aliveCount;
   private static boolean isCompact;

   /** Spawns an object centred on the entity's custom rect, or on its own rect when there is none. */
   static Object[] spawnSquad(Object[] entity, int unused) {
      Object[] spawned;
      ((int[])(spawned = allocateFromPool(-4, ((int[])entity[0])[7], ((int[])entity[0])[8], 2, 0, Board.animationSets[21]))[0])[9] = 401;
      int[] rect;
      if ((rect = customAttackRect(entity)) == null) {
         rect = (int[])entity[9];
      }

      // Centres on indices 0 and 2 and on 1 and 3 of the rect: 10 and 30 give 20.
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
            // Kind 3 sets flag 2 where other kinds call revealBelow.
            if (((int[])entity[7])[6] == 3) {
               enableFlag(entity, 2);
            } else {
               revealBelow(entity);
            }

            setNextTileValue(entity, ((int[])entity[7])[9]);
            moveToX(entity, 1);
            ((int[])entity[0])[9] = 202;
            break;
         case 0: {
            // An early true here skips every per-frame step below, including the child update and
            // commitPendingMove.
            if (((int[])activeState[0])[18] == 458752) {
               return true;
            }

            // The child in slot 0 is updated only while present and without flag 4096; the same
            // test guards it in finishTurn.
            if (((Object[][])entity[8])[0] != null && !testFlag(((Object[][])entity[8])[0], 4096)) {
               ++((int[])((Object[][])entity[8])[0][0])[21];
               Sprites.updatePosition(((Object[][])entity[8])[0]);
               computeHitbox(((Object[][])entity[8])[0]);
               boolean lifted = false;
               // The child is lifted 75 above its own [8] only once its timer passes 6, its [13]
               // is positive and its centre sits in cell 20 or higher.
               if (((int[])((Object[][])entity[8])[0][0])[21] > 6 && ((int[])((Object[][])entity[8])[0][0])[13] > 0 && cellIndex(getCenterX(((Object[][])entity[8])[0]), getCenterY(((Object[][])entity[8])[0])) >= 20) {
                  lifted = true;
                  setY(((Object[][])entity[8])[0], ((int[])((Object[][])entity[8])[0][0])[8] - 75);
                  revealBelow(((Object[][])entity[8])[0]);
               }

               boolean hit;
               // The condition reduces to an actual overlap; a lift with no overlap dispatches
               // nothing.
               if (((hit = rectsIntersect((int[])((Object[][])entity[8])[0][9], (int[])activeState[9])) || lifted) && hit) {
                  dispatchCommand(activeState, 1025, 125, 0, 0, entity);
               }
            }

            // State 116 returns before commitPendingMove, and movement resets once the child is
            // gone or flagged 4096.
            if (((int[])entity[0])[19] == 116) {
               if (((Object[][])entity[8])[0] == null || testFlag(((Object[][])entity[8])[0], 4096)) {
                  resetMovement(entity);
               }

               return true;
            }

            updateFrameTimer(entity, 0, 0);
            // Vertical reach is 45 either way; kind 3 replaces it with an offset between 15 and
            // verticalReach, measured as activeState y minus entity y.
            boolean inRange = Math.abs(((int[])entity[0])[8] - ((int[])activeState[0])[8]) <= 45;
            if (((int[])entity[7])[6] == 3) {
               inRange = isBetween(((int[])activeState[0])[8] - ((int[])entity[0])[8], 15, ScreenLayout.verticalReach);
            }

            switch (((int[])entity[0])[19]) {
               case 1: {
                  // Chase starts when either horizontal edge of the target rect is within range,
                  // not only when both are.
                  boolean chase = !(isOutsideRange(entity, ((int[])activeState[9])[0]) && isOutsideRange(entity, ((int[])activeState[9])[2]));
                  if (((int[])entity[7])[6] == 2 || ((int[])entity[7])[6] == 3) {
                     chase |= distanceBetween(entity, activeState) < 60;
                  }

                  if (chase && inRange) {
                     moveToX(entity, 110);
                  }
                  break;
               }
               case 106:
                  // Nothing happens in 106 until counter [21] reaches 15; paths that face the
                  // target reset it, restarting the wait.
                  if (((int[])entity[0])[21] >= 15) {
                     if (distanceBetween(entity, activeState) > 20 && (!isOutsideRange(entity, ((int[])activeState[9])[0]) || !isOutsideRange(entity, ((int[])activeState[9])[2]))) {
                        moveToX(entity, 110);
                     } else if (((int[])entity[7])[6] != 2 && ((int[])entity[7])[6] != 3) {
                        faceTowards(entity, activeState);
                        ((int[])entity[0])[21] = 0;
                        if (distanceBetween(entity, activeState) < 20 && inRange) {
                           moveToX(entity, 109);
                        }
                     } else if (((int[])entity[0])[21] > ScreenLayout.unitSize) {
                        moveToX(entity, 1000);
                     }
                  }
                  break;
               case 109:
                  if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     dispatchCommand(activeState, 1025, 125, 0, 0, entity);
                  } else {
                     moveToX(entity, 1);
                  }
                  break;
               case 110:
                  if (isOutsideBounds(entity)) {
                     faceTowards(entity, activeState);
                     if (((int[])entity[7])[6] == 0) {
                        clampToPath(entity);
                        moveToX(entity, 106);
                        break;
                     }
                  }

                  if (((int[])entity[7])[6] == 1) {
                     if (distanceBetween(entity, activeState) < 60) {
                        moveToX(entity, 1001);
                     }
                  } else if (((int[])entity[7])[6] == 2) {
                     if (distanceBetween(entity, activeState) < 60) {
                        moveToX(entity, 1000);
                     }
                  } else if (((int[])entity[7])[6] == 3) {
                     if (distanceBetween(entity, activeState) < 120 && pointInRect(((int[])entity[0])[7], ((int[])entity[0])[8], (int[])Board.exitZone[9])) {
                        moveToX(entity, 1000);
                     }
                  } else if (((int[])entity[7])[6] == 4) {
                     if (distanceBetween(entity, activeState) < 90 && isBlocking((int[])entity[9])) {
                        moveToX(entity, 1008);
                     } else if (isOutsideBounds(entity)) {
                        moveToX(entity, 1010);
                     }
                  } else if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     moveToX(entity, 109);
                  } else {
                     if (getTileValueAlt(entity) > 0) {
                        setMoveDelta(entity, 256, 0);
                     } else {
                        setMoveDelta(entity, 1024, 0);
                     }

                     if (!inRange) {
                        moveToX(entity, 1);
                     } else if (!isBehind(activeState, entity)) {
                        moveToX(entity, 106);
                     }
                  }
                  break;
               case 115:
                  if (((int[])entity[0])[21] == 4) {
                     spawnSquad(entity, 2);
                  }
                  break;
               case 1000: {
                  // The low bit of [16] is copied to the spawned child; finishTurn copies the same
                  // bit into the child's mirrored field each turn.
                  int[] spawnInfo = new int[]{-10, ((int[])entity[0])[7], ((int[])entity[0])[8], 0, ((int[])entity[0])[16] & 1, 0};
                  ((Object[][])entity[8])[0] = createEmptyEntry();
                  spawnObject(((Object[][])entity[8])[0], -5, spawnInfo, getAnimationSet(entity));
                  Object[] projectile;
                  resetState(projectile = ((Object[][])entity[8])[0], 11);
                  int[] rect = (int[])entity[9];
                  setPositionXY(projectile, centerX(rect), centerY(rect));
                  int dx = ((int[])activeState[0])[7] - centerX(rect);
                  // The shot aims at the target's x and at 15 below the top of its rect, from the
                  // centre of this entity's rect.
                  int dy = ((int[])activeState[9])[1] + 15 - centerY(rect);
                  int duration = ScreenLayout.unitSize + 3;
                  if (((int[])entity[7])[6] == 2) {
                     setScaleTransform(projectile, dx, dy, duration, 384);
                  } else {
                     applyFadeEffect(projectile, dx, dy, 384);
                  }
                  break;
               }
               case 1001:
               case 1002:
                  if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     moveToX(entity, 1003);
                  } else if (isNearTarget(entity)) {
                     moveToX(entity, 110);
                  }
                  break;
               case 1003:
                  markStateJ();
                  if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     // While overlapping, a grab fires once per 16 ticks of [21], at 14, 30, 46
                     // and so on.
                     if (((int[])entity[0])[21] % 16 == 14) {
                        moveToX(entity, 1004);
                        dispatchCommand(activeState, 1025, 125, 0, 0, entity);
                     }
                  } else {
                     moveToX(entity, 1);
                  }

                  // Animation 4 on its last page ends the target's hold and returns it to
                  // animation 0.
                  if (getCurrentX(activeState) == 4 && isAtLastPage(activeState)) {
                     resetState(activeState, 0);
                  }

                  // flashing takes priority; dirty2 or isDead only apply when it is false.
                  if (flashing) {
                     moveToX(entity, 1005);
                  } else if (dirty2 || isDead) {
                     moveTo(activeState, 65536, 1);
                  }
                  break;
               case 1004:
                  if (getCurrentX(activeState) == 4) {
                     if (isAtLastPage(activeState)) {
                        resetState(activeState, 0);
                     }
                  } else if (getCurrentX(activeState) != 0) {
                     resetState(activeState, 4);
                  }

                  if (!inRange) {
                     moveToX(entity, 1);
                  } else if (!isBehind(activeState, entity)) {
                     moveToX(entity, 106);
                  }

                  markStateJ();
                  break;
               case 1005:
                  markStateJ();
                  if (getCurrentX(activeState) == 13 && isAtLastPage(activeState)) {
                     moveToX(entity, 1006);
                  }
                  break;
               case 1006:
                  if (getCurrentX(entity) == 4 && isAtLastPage(entity)) {
                     // Each full cycle removes 250; at 1000 the entity survives three cycles and
                     // spawns a squad on the fourth.
                     addTileValue(entity, -250);
                     if (getTileValue(entity) > 0) {
                        revealBelow(entity);
                        moveToX(entity, 106);
                     } else {
                        resetMovement(entity);
                        spawnSquad(entity, 2);
                     }
                  } else {
                     resetState(entity, 4);
                     // The push of 2048 always points away from activeState's x.
                     if (((int[])activeState[0])[7] < ((int[])entity[0])[7]) {
                        setOffsetX(entity, 2048);
                     } else {
                        setOffsetX(entity, -2048);
                     }

                     if (isNotSolid(activeState)) {
                        disableFlag(entity, 1);
                     } else {
                        enableFlag(entity, 1);
                     }

                     revealBelow(entity);
                  }

                  setStateWithParam(activeState, 0, 0);
                  break;
               default:
                  break;
            }

            // Grab states 1001 and above keep their position and are not realigned.
            if (canTakeHit(entity) && ((int[])entity[0])[19] < 1001) {
               realignEntities(entity, false, true);
            }

            // States 1003, 1004 and 1005 are the holding states; outside them no effect is
            // spawned.
            if (((int[])entity[0])[19] == 1003 || ((int[])entity[0])[19] == 1005 || ((int[])entity[0])[19] == 1004) {
               Object[] attached = findAttached(entity, 0);
               if (attached != null && !testFlag(attached, 4096) && getAnimationSet(attached) == Board.animationSets[13] && getCurrentX(attached) == 17) {
                  releaseHold(attached);
               } else {
                  spawnEffect(entity, ((int[])activeState[0])[7], ((int[])activeState[9])[1] - 30, 13, 17, 0);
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
                  // Cases that break eventSwitch skip the shared reset below; only 1, 106 and
                  // unlisted states reach it.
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
                  issueOrders(entity, 15);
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
                  revealBelow(activeState);
                  break eventSwitch;
               case 1004:
                  setStateWithParam(entity, 2, 1003);
                  resetState(activeState, 4);
                  break eventSwitch;
               case 1005:
                  markStateJ();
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
            // Event 7 is refused only in state 1006; event 8 is always refused.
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
            // With flag 65536 a hit that would bring the value to 0 or below is absorbed: only the
            // alt value is set.
            if (testFlag(entity, 65536) && getTileValue(entity) - dirtyTop <= 0) {
               setTileValueAlt(entity, 4);
               break;
            }

            // State 116 takes no damage.
            if (canTakeHit(entity) && ((int[])entity[0])[19] != 116) {
               addTileValue(entity, -dirtyTop);
               if (getTileValue(entity) <= 0) {
                  moveToX(entity, 115);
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
      int tileValue = getTileValueAlt(entity);
      // State 116 is not flushed, though its child still is.
      if (((int[])entity[0])[19] != 116) {
         flushState(entity);
      }

      // A positive alt value sets volume 128; otherwise the usual update runs.
      if (tileValue > 0) {
         applyVolume(entity, 128);
      } else {
         updateVolume(entity);
      }

      if (((Object[][])entity[8])[0] != null && !testFlag(((Object[][])entity[8])[0], 4096)) {
         ((Counter)((Object[][])entity[8])[0][10]).mirrored = ((int[])((Object[][])entity[8])[0][0])[16] & 1;
         flushState(((Object[][])entity[8])[0]);
         updateVolume(((Object[][])entity[8])[0]);
      }

   }

   /** Kind 0 adds the pickup's amount to the hero's value, capped at its maximum; kind 1 flags the HUD. */
   static boolean updateResources(Object[] pickup) {
      if (((Counter)pickup[10]).getKind() == 0) {
         int amount = ((int[])pickup[6])[0];
         // The gain is capped at the room left, so amount 125 with value 900 and maximum 1000 adds
         // 100.
         int gain = amount + getTileValue(Board.heroEntity) > getTileValueNext(Board.heroEntity) ? getTileValueNext(Board.heroEntity) - getTileValue(Board.heroEntity) : amount;
         addTileValue(Board.heroEntity, gain);
      } else if (((Counter)pickup[10]).getKind() == 1) {
         Board.hudDirty = true;
      }

      // A non-positive [6][3] on the hero is raised to 2 on every pickup.
      if (((int[])Board.heroEntity[6])[3] <= 0) {
         ((int[])Board.heroEntity[6])[3] = 2;
      }

      moveToX(pickup, 3);
      long now;
      // lastTick moves only when at least 1000 units have passed since the previous update.
      if ((now = Board.now()) - Board.lastTick >= 1000L) {
         Board.lastTick = now;
      }

      return true;
   }

   /** Spawns a drop from the entity; each roll has a 70% chance to add to aliveCount. */
   static void issueOrders(Object[] entity, int rolls) {
      if (((int[])entity[0])[5] != 70) {
         ++Board.spawnCounter;
      }

      Board.randomRange(0, 100);
      if (((int[])entity[0])[5] == 70) {
         // Type 70 always gets exactly one and sets isCompact, so fireShots plays the counter
         // instead of emitting sparks.
         aliveCount = 1;
      } else {
         aliveCount = 0;

         for(int roll = 0; roll < rolls; ++roll) {
            if (Board.randomRange(0, 100) < 70) {
               ++aliveCount;
            }
         }
      }

      Object[] spawned = allocateFromPool(32, ((int[])entity[0])[7], ((int[])entity[0])[8], 0, 0, Board.animationSets[26]);
      // isCompact and aliveCount are static, so issueOrders must run before fireShots for the same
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
      // The chance rises as the target's value falls: maximum 1000 and value 600 give 100 * 400 /
      // 1000 = 40, shifted to 10. A zero maximum throws, but only for types other than 70.
      if (((int[])entity[0])[5] != 70 && chance < 100 * (getTileValueNext(activeState) - getTileValue(activeState)) / getTileValueNext(activeState) >> 2) {
         ((Counter)spawned[10]).setKind(0);
      } else {
         ((Counter)spawned[10]).setKind(((int[])entity[0])[5] == 70 ? ((Counter)entity[10]).getKind() : 1);
      }

      ((int[])Board.heroEntity[6])[10] += 3;
      Board.hudDirty = true;
   }

   static void fireShots(Object[] entity) {
      if (isCompact) {
         ((Counter)entity[10]).setPosition(((int[])entity[0])[7] - Board.cameraX, ((int[])entity[0])[8] - Board.cameraY);
         ((Counter)entity[10]).play();
         return;
      }

      ((Counter)entity[10]).setKind(1);
      // The count rounds up by halves: aliveCount 5 gives 3 shots and 0 gives none.
      int count = aliveCount / 2 + aliveCount % 2;

      for(int shot = 0; shot < count; ++shot) {
         // The spread scales [6][3] by [22] / 500, so [22] 250 and [6][3] 8 give an offset of 4
         // before jitter.
         int x = ((int[])entity[0])[7] + ((int[])entity[0])[22] * ((int[])entity[6])[3] / 500 + Board.randomRange(-10, 10);
         int y = ((int[])entity[0])[8] + ((int[])entity[0])[22] * ((int[])entity[6])[4] / 500 + Board.randomRange(-10, 10);
         ((Counter)entity[10]).getEmitter().emit(Board.sparkImage, 0, x - Board.cameraX, y - Board.cameraY, 0);
      }

   }

   /**
    * Four-state toggle driven by overlap with activeState: 0 moves to 1 on contact, 1 and 2 move
    * to 3 on leaving, and event 2 advances the animation.
    */
   public static boolean handleEvent2(Object[] entity, int event) {
      switch(event) {
         case 0:
            switch(((int[])entity[0])[19]) {
               case 0:
                  if (rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     moveToX(entity, 1);
                  }
                  break;
               case 1:
                  if (!rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     moveToX(entity, 3);
                  }

                  commitPendingMove(entity);
                  break;
               case 2:
                  if (!rectsIntersect((int[])entity[9], (int[])activeState[9])) {
                     moveToX(entity, 3);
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
            // Event 6 in animation 4 sets state 4.
            if (getCurrentX(entity) == 4) {
               moveToX(entity, 4);
            }
            break;
         default:
            break;
      }

      return true;
   }

   /** Applies a hit to the entity unless it is in state 1002. */
   static void checkRetreat(Object[] entity) {
      if (((int[])entity[0])[19] != 1002) {
         if (hasFlag(activeState, 256)) {
            // With flag 256 the hit takes a third of the maximum plus 2, rounded toward zero:
            // maximum 100 gives -102 / 3 = -34.
            addTileValue(entity, -(getTileValueNext(entity) + 2) / 3);
         } else if (getCurrentX(entity) < 9 || getCurrentX(entity) > 11) {
            addTileValue(entity, -dirtyTop);
         }

         if (getTileValue(entity) <= 0) {
            moveToX(entity, 114);
            Board.playSound(21);
         } else if (((int[])entity[0])[19] == 106) {
            Board.playSound(20);
            // Outside 9 to 11 the hit animation 9 starts once; after it finishes, [12] chooses
            // between 10 and 11.
            if (getCurrentX(entity) < 9 || getCurrentX(entity) > 11) {
               ((Counter)entity[10]).setAnimation(9, 1);
            } else if (getCurrentX(entity) == 9 && ((Counter)entity[10]).isAnimationDone()) {
               if (((int[])entity[0])[12] == 0) {
                  ((Counter)entity[10]).setAnimation(10, -1);
               } else {
                  ((Counter)entity[10]).setAnimation(11, -1);
               }
            }

            // State 106 gets alt value -1, any other surviving state gets 4.
            setTileValueAlt(entity, -1);
         } else {
            Board.playSound(21);
            setTileValueAlt(entity, 4);
         }
      }

   }
}
