/**
 * Runs three per-tick state machines for actors, each keyed on the actor's sub-state in
 * actor[0][19] and driven by an event code: -1 and -2 (and 4 in updateWaypointShooter) set the actor up from its
 * config array actor[7], 2 runs entry work for a sub-state just entered, 0 runs per-frame logic,
 * and some other codes get their own handling. update moves an actor along Y between a base
 * position and up to two stops, and can carry the player with it. updateLauncher pulls the player onto
 * the actor and launches it along one of up to eight exit directions. updateWaypointShooter walks an actor
 * through waypoints stored in actor[6] and fires units at the player. All three take the player
 * from Board.currentSave and read and write shared GameState flags, so they depend on GameState's
 * per-frame state being current when they are called.
 */
public final class Renderer {
  /**
   * Always returns true. Event -1 rebases the stops and then still passes through the event 1022,
   * 1029 and 2 checks before returning at the event != 0 test. Only event 0 reaches the per-frame
   * switch.
   */
  public static boolean update(Object[] actor, int event) {
    Object[] player = Board.currentSave;
    // Absolute stop Y values are the base Y in actor[7][2] plus the offsets in actor[7][7] and
    // actor[7][9]. For example, base 200 and offset -64 give topStop 136. They are taken before
    // the -1 branch rewrites these fields and are only used by the event 0 logic.
    int topStop = ((int[]) actor[7])[7] + ((int[]) actor[7])[2];
    int bottomStop = ((int[]) actor[7])[9] + ((int[]) actor[7])[2];
    if (event == -1) {
      // Animation 6 goes back to sub-state 0 and every other animation goes to 1.
      if (GameState.getCurrentAnimation(actor) == 6) GameState.changeState(actor,0);
      else GameState.changeState(actor,1);
      // actor[7][3] <= 2 is the test used throughout for "this actor owns a platform in
      // actor[8][0]".
      if (((int[]) actor[7])[3] <= 2) {
	// The platform is stored in actor[8][0]. Each frame it is moved to the actor's position, and
	// flag 128 on it is enabled in sub-state 0 and disabled in sub-state 1.
	Object[] platform;
	(platform = GameState.allocate(-5,new int[6],Board.sprites[18]))[7] = null;
	((int[]) platform[0])[6] = -10;
	((int[]) platform[0])[9] = 400;
	((Object[][]) actor[8])[0] = platform;
      }
      ((int[]) actor[7])[2] = ((int[]) actor[0])[8];
      // A zero offset means no stop in that direction and is kept as zero. Because actor[7][2] now
      // equals actor[0][8], the last terms cancel and the offset becomes alignToCell(offset + Y) -
      // 1 - actor[9][1].
      if (((int[]) actor[7])[7] != 0)
	((int[]) actor[7])[7] = (GameState.alignToCell(((int[]) actor[7])[7] + ((int[]) actor[7])[2]) - 1 + ((int[]) actor[0])[8] - ((int[]) actor[9])[1] - ((int[]) actor[7])[2]);
      if (((int[]) actor[7])[9] != 0)
	((int[]) actor[7])[9] = (GameState.alignToCell(((int[]) actor[7])[9] + ((int[]) actor[7])[2]) - 1 + ((int[]) actor[0])[8] - ((int[]) actor[9])[1] - ((int[]) actor[7])[2]);
    }
    if (event == 1022) {
      GameState.changeState(actor,0);
      return true;
    }
    if (event == 1029) {
      GameState.changeState(actor,1);
      return true;
    }
    if (event == 2) {
      // hasPlatform picks the reset state on entry to sub-state 1: 0 with a platform, 3 without.
      boolean hasPlatform = ((int[]) actor[7])[3] <= 2;
      switch (((int[]) actor[0])[19]) {
      case 1:
	GameState.resetState(actor,hasPlatform ? 0 : 3);
	GameState.setOffsetY(actor,0);
	break;
      case 2:
	// Both slot states are cleared before up to two new actors are created, so stale ones are not
	// kept.
	GameState.setSlotState(actor,0,null);
	GameState.setSlotState(actor,1,null);
	// A helper actor is created when a top stop exists and the actor is at its base, or when it is
	// below the base (Y greater than base). Its Y is clamped to no less than cameraY + 50. For
	// example, Y 120 with cameraY 100 gives max(20, 150) = 150.
	if ((((int[]) actor[7])[7] != 0 && ((int[]) actor[0])[8] == ((int[]) actor[7])[2]) || ((int[]) actor[0])[8] > ((int[]) actor[7])[2])
	  GameState.createActor(actor,((int[]) actor[0])[7],Math.max(((int[]) actor[0])[8] - 100,Board.cameraY + 50),3,0);
	// This is the mirror case for the bottom stop, with Y clamped to at most cameraY +
	// ScreenLayout.screenHeight - 15.
	if ((((int[]) actor[7])[9] != 0 && ((int[]) actor[0])[8] == ((int[]) actor[7])[2]) || ((int[]) actor[0])[8] < ((int[]) actor[7])[2])
	  GameState.createActor(actor,((int[]) actor[0])[7],Math.min(((int[]) actor[0])[8] + 40,Board.cameraY + ScreenLayout.screenHeight - 15),9,1);
	GameState.setInputLocked();
	break;
      case 4:
	// Sets the Y velocity toward the target stop, preferring actor[6][1] over actor[6][0]. A
	// target of 136 with Y 200 gives -2560.
	if (((int[]) actor[6])[1] != -86065491) GameState.setOffsetY(actor,((int[]) actor[6])[1] < ((int[]) actor[0])[8] ? -2560 : 2560);
	else if (((int[]) actor[6])[0] != -86065491) GameState.setOffsetY(actor,((int[]) actor[6])[0] < ((int[]) actor[0])[8] ? -2560 : 2560);
	// The player is put into state 65536/0, given the actor's Y velocity and placed at the actor's
	// Y, so the two move together.
	GameState.changeModeAndState(Board.currentSave,65536,0);
	if (((int[]) actor[0])[13] > 0) GameState.resetState(actor,2);
	else GameState.resetState(actor,1);
	GameState.setOffsetY(Board.currentSave,((int[]) actor[0])[13]);
	GameState.setY(player,((int[]) actor[0])[8]);
	break;
      case 5:
	// On arrival, the actor snaps to the stop for its direction: actor[6][0] when the velocity was
	// negative, actor[6][1] otherwise.
	GameState.skipStateUpdate();
	GameState.refreshAll(actor);
	// startY is taken before the snap so that the player gets the same shift. For example, startY
	// 140 snapped to 136 moves the player by -4.
	int startY = ((int[]) actor[0])[8];
	if (((int[]) actor[0])[13] < 0) GameState.setPositionXY(actor,((int[]) actor[0])[7],((int[]) actor[6])[0]);
	else GameState.setPositionXY(actor,((int[]) actor[0])[7],((int[]) actor[6])[1]);
	GameState.setOffsetY(actor,0);
	// Carry the player along when riding this actor.
	if (((Object[][]) actor[8])[0 + Sprites.childSlotOffset(((int[]) actor[0])[5],4)] == player) {
	  GameState.setY(player,((int[]) player[0])[8] + ((int[]) actor[0])[8] - startY);
	  GameState.setOffsetY(player,0);
	}
	break;
      }
    }
    // Every event other than 0 ends here.
    if (event != 0) return true;
    // Keeps the platform at the actor's position each frame, before the hitbox is computed.
    if (((int[]) actor[7])[3] <= 2) GameState.setPositionXY(((Object[][]) actor[8])[0],((int[]) actor[0])[7],((int[]) actor[0])[8]);
    GameState.computeHitbox(actor);
    // The passenger slot index comes from the sprite table for actor[0][5], column 4. It is null
    // when nothing is riding.
    Object[] passenger = ((Object[][]) actor[8])[0 + Sprites.childSlotOffset(((int[]) actor[0])[5],4)];
    switch (((int[]) actor[0])[19]) {
    case 0:
      if (((int[]) actor[7])[3] <= 2) GameState.enableFlag(((Object[][]) actor[8])[0],128);
      break;
    case 1:
      if (((int[]) actor[7])[3] <= 2) GameState.disableFlag(((Object[][]) actor[8])[0],128);
      // With a passenger, the actor starts when the player's X is closer to the actor's X than the
      // player's hitbox width. For example, width 16 and distance 10 go to sub-state 2.
      if (passenger != null && Board.abs(((int[]) Board.currentSave[0])[7] - ((int[]) actor[0])[7]) < Board.abs(((int[]) Board.currentSave[9])[2] - ((int[]) Board.currentSave[9])[0])) {
	GameState.changeState(actor,2);
	break;
      }
      // In player sub-states 9 or 10, isSuspended is set when either horizontal edge of the
      // player's hitbox lies inside the actor's hitbox span. The right edge is tested with a
      // 3-pixel margin.
      if (((int[]) Board.currentSave[0])[19] == 9 || ((int[]) Board.currentSave[0])[19] == 10) {
	if ((((int[]) player[9])[2] < ((int[]) actor[9])[2] && ((int[]) player[9])[2] - 3 > ((int[]) actor[9])[0]) || (((int[]) player[9])[0] < ((int[]) actor[9])[2] && ((int[]) player[9])[0] > ((int[]) actor[9])[0]))
	  GameState.isSuspended = true;
      }
      break;
    case 2:
      // fallQueued is set here and then recomputed by the two tests below.
      GameState.fallQueued = true;
      GameState.setInputLocked();
      Object[] slot;
      // Any helper actors from the entry of sub-state 2 are marked idle.
      if ((slot = GameState.getSlotState(actor,0)) != null) GameState.markIdle(slot);
      if ((slot = GameState.getSlotState(actor,1)) != null) GameState.markIdle(slot);
      // -86065491 marks a stop that is not set.
      ((int[]) actor[6])[0] = -86065491;
      ((int[]) actor[6])[1] = -86065491;
      // Both targets are cleared before being chosen. A move toward smaller Y needs keyUpPressed and
      // a player sub-state other than 3. It goes back to the base first when the actor is below
      // it, and otherwise to topStop. For example, with base 200 and topStop 136, Y 260 targets
      // 200, and Y 200 targets 136.
      if (((int[]) actor[0])[8] != topStop && GameState.keyUpPressed && ((int[]) player[0])[19] != 3) {
	if (((int[]) actor[0])[8] > ((int[]) actor[7])[2]) ((int[]) actor[6])[0] = ((int[]) actor[7])[2];
	else if (((int[]) actor[7])[7] != 0 && ((int[]) actor[0])[8] > topStop) ((int[]) actor[6])[0] = topStop;
      }
      // This mirrors the rule above for moves toward larger Y, using keyDownPressed and bottomStop.
      if (((int[]) actor[0])[8] != bottomStop && GameState.keyDownPressed && ((int[]) player[0])[19] != 3) {
	if (((int[]) actor[0])[8] < ((int[]) actor[7])[2]) ((int[]) actor[6])[1] = ((int[]) actor[7])[2];
	else if (((int[]) actor[7])[9] != 0 && ((int[]) actor[0])[8] < bottomStop) ((int[]) actor[6])[1] = bottomStop;
      }
      // At the base with both stops set, the second test runs last and leaves fallQueued false.
      if ((((int[]) actor[7])[7] != 0 && ((int[]) actor[0])[8] == ((int[]) actor[7])[2]) || ((int[]) actor[0])[8] > ((int[]) actor[7])[2]) GameState.fallQueued = true;
      if ((((int[]) actor[7])[9] != 0 && ((int[]) actor[0])[8] == ((int[]) actor[7])[2]) || ((int[]) actor[0])[8] < ((int[]) actor[7])[2]) GameState.fallQueued = false;
      // With no target chosen, or with the player at X 10, the actor waits. It drops back to
      // sub-state 1 only when no passenger is aboard.
      if ((((int[]) actor[6])[1] == -86065491 && ((int[]) actor[6])[0] == -86065491) || GameState.getCurrentAnimation(player) == 10) {
	if (passenger == null) GameState.changeState(actor,1);
	break;
      }
      GameState.skipStateUpdate();
      // Any of keys 14, 8, 2 or 1 starts the move. Keys 14 and 2 with keyDownPressed centre the player
      // on the actor in both axes, while keys 8 and 1 with keyUpPressed centre it horizontally only.
      // In the final stage, only the player's movement state is set instead.
      if (!GameState.isFinalStage()) {
	if (Board.isKeyHeld(14) || Board.isKeyHeld(8) || Board.isKeyHeld(2) || Board.isKeyHeld(1)) GameState.changeState(actor,3);
	if (GameState.keyDownPressed && (Board.isKeyHeld(14) || Board.isKeyHeld(2))) {
	  GameState.shiftX(player,GameState.getCenterX(actor),GameState.getCenterX(player));
	  GameState.shiftY(player,GameState.getCenterY(actor),GameState.getCenterY(player));
	  GameState.resetState(player,0);
	}
	if (GameState.keyUpPressed && (Board.isKeyHeld(8) || Board.isKeyHeld(1))) {
	  GameState.shiftX(player,GameState.getCenterX(actor),GameState.getCenterX(player));
	  GameState.resetState(player,0);
	}
	GameState.clearVelocity(player);
      } else {
	((int[]) player[0])[18] = 458752;
      }
      break;
    // Waits for the player's animation to reach its last page before moving.
    case 3:
      GameState.skipStateUpdate();
      GameState.forceMove = true;
      if (GameState.isAtLastFrame(player)) GameState.changeState(actor,4);
      GameState.isPending = true;
      break;
    case 4:
      // Arrival is checked against the target for the direction of travel with <= and >=, so
      // overshooting a stop in one frame still stops the actor.
      GameState.timerTicks = ((int[]) actor[0])[13];
      GameState.forceMove = true;
      GameState.skipStateUpdate();
      if (((int[]) actor[0])[13] < 0 && ((int[]) actor[0])[8] <= ((int[]) actor[6])[0]) GameState.changeState(actor,5);
      if (((int[]) actor[0])[13] > 0 && ((int[]) actor[0])[8] >= ((int[]) actor[6])[1]) GameState.changeState(actor,5);
      GameState.isPending = true;
      break;
    // Sub-state 5 always lasts exactly one frame before 6.
    case 5:
      GameState.skipStateUpdate();
      GameState.changeState(actor,6);
      break;
    // Settles after a move by refreshing the object lookup and visible list, recording startTime,
    // then returning to sub-state 1.
    case 6:
      GameState.forceMove = false;
      GameState.findObjectAt(GameState.getCenterX(actor),GameState.getCenterY(actor));
      GameState.rebuildVisibleList();
      try {
	GameState.startTime = System.currentTimeMillis();
      } catch (Exception exception) {
      }
      GameState.changeState(actor,1);
      break;
    // While Board.state is 27 the actor stays in 9 and queues a camera move. Otherwise it goes to
    // 10.
    case 9:
      GameState.skipStateUpdate();
      if (Board.state != 27) GameState.changeState(actor,10);
      else Board.queueMove(Board.cameraX,Board.cameraY,0,4,3);
      GameState.isPending = true;
      break;
    case 10:
      GameState.skipStateUpdate();
      // Moving toward smaller Y, sub-state 10 ends at actor[6][0]. Otherwise, a free cell at the
      // player's hitbox top switches the screen mode to 27 and the actor back to 9.
      if (((int[]) actor[0])[13] < 0) {
	if (((int[]) actor[0])[19] == 10) {
	  if (((int[]) actor[0])[8] <= ((int[]) actor[6])[0])
	    GameState.changeState(actor,5);
	}
	else if (GameState.isFreeCell(GameState.getCenterX(player),((int[]) player[9])[1])) {
	  Board.setScreenMode(27);
	  GameState.changeState(actor,9);
	}
      }
      if (((int[]) actor[0])[13] > 0) {
	if (((int[]) actor[0])[19] == 10) {
	  if (((int[]) actor[0])[8] >= ((int[]) actor[6])[1])
	    GameState.changeState(actor,5);
	}
	else {
	  // The free-cell probe looks below the hitbox by the player's Y velocity shifted right 8. For
	  // example, a velocity of 768 looks 3 pixels ahead.
	  int velocityY = ((int[]) player[0])[13];
	  if (GameState.isFreeCell(GameState.getCenterX(player),((int[]) player[9])[3] + (velocityY >> 8))) {
	    Board.setScreenMode(27);
	    GameState.changeState(actor,9);
	  }
	}
      }
      break;
    }
    // Runs after every event 0 frame, whatever sub-state was handled.
    BattleAi.assignSlot(actor,true,false,false,0);
    return true;
  }
  /**
   * query is read only for event 1, where query 1 reports flag 1 of the player and any other query
   * gives true.
   */
  static boolean updateLauncher(Object[] actor, int event, int query) {
    Object[] player = Board.currentSave;
    int[] rect = GameState.rectBuffer;
    // Builds the actor's trigger rectangle in the shared GameState.rectBuffer from offsets
    // actor[7][8] and actor[7][9] and size actor[7][6] and actor[7][7]. Later updateFrame calls
    // refill the same buffer, so rect is only the trigger area until then.
    rect[0] = ((int[]) actor[7])[8] + ((int[]) actor[0])[7];
    rect[1] = ((int[]) actor[7])[9] + ((int[]) actor[0])[8];
    rect[2] = ((int[]) actor[7])[8] + ((int[]) actor[7])[6] + ((int[]) actor[0])[7];
    rect[3] = ((int[]) actor[7])[9] + ((int[]) actor[7])[7] + ((int[]) actor[0])[8];
    GameState.normalizeRect(rect);
    GameState.setFlag(player,1);
    if (event == 1) {
      switch (query) {
      case 1:
	return GameState.hasFlag(player,1);
      default:
	break;
      }
      return true;
    }
    // Setup clears launchAngle and launchExit to -1 and links actor[8] to the object with id
    // actor[7][11]. Flag 32768 is enabled only when that object was found.
    if (event == -1 || event == -2) {
      GameState.changeState(actor,0);
      GameState.launchAngle = -1;
      GameState.launchExit = -1;
      ((Object[][]) actor[8])[0 + Sprites.childSlotOffset(((int[]) actor[0])[5],5)] = GameState.findById(((int[]) actor[7])[11]);
      if (((Object[][]) actor[8])[0 + Sprites.childSlotOffset(((int[]) actor[0])[5],5)] != null)
	GameState.enableFlag(actor,32768);
    }
    if (event == 2) {
      // The reset state depends on whether current X is at most 1 and whether the actor is
      // entering sub-state 5.
      if (GameState.getCurrentAnimation(actor) <= 1)
	GameState.resetState(actor,((int[]) actor[0])[19] == 5 ? 1 : 0);
      else
	GameState.resetState(actor,((int[]) actor[0])[19] == 5 ? 2 : 3);
      switch (((int[]) actor[0])[19]) {
      case 1:
	// The two created actors sit at Y + 26 and Y, the same offsets at which sub-state 1 keeps slot
	// states 0 and 1 each frame.
	GameState.createActor(actor,((int[]) actor[0])[7],((int[]) actor[0])[8] + 26,11,0);
	GameState.createActorWithImage(actor,((int[]) actor[0])[7],((int[]) actor[0])[8],6,8,1);
	break;
      case 2:
	GameState.skipStateUpdate();
	// If the player cannot be put into 196608/300, the actor falls back to sub-state 0.
	if (GameState.changeModeAndState(player,196608,300)) {
	  GameState.chooseDirection(actor);
	  GameState.setState(player,GameState.getCurrentAnimation(player),196608,301);
	  Board.playEffect(22);
	} else {
	  GameState.changeState(actor,0);
	}
	break;
      case 4:
	GameState.skipStateUpdate();
	GameState.skipMovement();
	GameState.clearVelocity(player);
	break;
      case 5:
	// bit walks masks 1, 2, 4 up to 128 across the eight exit bits of actor[7][10], and the loop
	// index picks both the spawn parameter (index + 21) and the actor[8] slot.
	int bit = 1;
	if (GameState.hasFlag(actor,1) == false) {
	  // One spawned object per exit bit that is set.
	  for (int index = 0; index < 8; index++) {
	    if ((((int[]) actor[7])[10] & bit) != 0) {
	      Object[] spawned;
	      ((int[]) (spawned = GameState.allocateFromPool(-5,((int[]) actor[0])[7],((int[]) actor[0])[8],index + 21,0,Board.sprites[13]))[0])[9] = 400;
	      ((Object[][]) actor[8])[index + 0] = spawned;
	    }
	    bit <<= 1;
	  }
	}
	// The player's reset state is 64 or 65 depending on actor flag 2. The player is then shifted
	// so that its frame centre meets the actor's centre.
	if (GameState.hasFlag(actor,2) == true)
	  GameState.resetState(player,64);
	else
	  GameState.resetState(player,65);
	rect = GameState.updateFrame(player,GameState.rectBuffer,0);
	// The frame centre is the midpoint of the rect's edges. For example, [10, 20, 30, 60] gives
	// (20, 40).
	int centerX = rect[0] + rect[2] >> 1;
	int centerY = rect[1] + rect[3] >> 1;
	GameState.shiftX(player,GameState.getCenterX(actor),centerX);
	GameState.shiftY(player,GameState.getCenterY(actor),centerY);
	GameState.update(Board.cachedObject,player);
	break;
      }
    }
    if (event != 0) return true;
    // exits is the bit mask of open launch directions, the same field that drove the spawning in
    // sub-state 5.
    int exits = ((int[]) actor[7])[10];
    boolean overlaps = GameState.rectsIntersect(rect,(int[]) player[9]);
    boolean behind = GameState.isFacedBy(actor,player);
    // The player counts as idle in state 65536 (except sub-state 19), 131072 or 524288.
    boolean playerIdle = ((((int[]) player[0])[18] == 65536 && ((int[]) player[0])[19] != 19) || ((int[]) player[0])[18] == 131072 || ((int[]) player[0])[18] == 524288);
    // A linked actor, with actor[7][11] > 0, tries to move every frame. This is why sub-state 5
    // re-centres the player.
    if (((int[]) actor[7])[11] > 0)
      UnitStateMachine.tryMoveTo(actor,true,true);
    switch (((int[]) actor[0])[19]) {
    case 0:
      // Normal entry needs an idle overlapping player that is behind the actor or in state 65536.
      // A player in sub-state 304 is captured directly into sub-state 5 when the hitboxes meet and
      // its frame centre lies within approxDistance 45 of the actor's centre.
      if (playerIdle && overlaps && (behind || ((int[]) player[0])[18] == 65536)) {
	GameState.changeState(actor,1);
      } else if (((int[]) player[0])[19] == 304) {
	rect = GameState.updateFrame(player,GameState.rectBuffer,0);
	// The sign of the player's X velocity, player[0][12], chooses faceRight or faceLeft.
	if (GameState.rectsIntersect((int[]) actor[9],(int[]) player[9]) && GameState.approxDistance(GameState.getCenterX(actor) - (rect[0] + rect[2]) / 2,GameState.getCenterY(actor) - (rect[1] + rect[3]) / 2) <= 45) {
	  if (((int[]) player[0])[12] > 0) GameState.faceRight(player);
	  else GameState.faceLeft(player);
	  GameState.changeState(actor,5);
	  GameState.changeModeAndState(player,196608,302);
	  GameState.faceTowards(player,actor);
	  GameState.computeHitbox(player);
	  rect = GameState.updateFrame(player,GameState.rectBuffer,0);
	  if (GameState.hasFlag(actor,2) == true)
	    GameState.resetState(player,64);
	  else
	    GameState.resetState(player,65);
	  int centerX = rect[0] + rect[2] >> 1;
	  int centerY = rect[1] + rect[3] >> 1;
	  GameState.shiftX(player,GameState.getCenterX(actor),centerX);
	  GameState.shiftY(player,GameState.getCenterY(actor),centerY);
	}
      }
      break;
    case 1:
      Object[] slot;
      // Keeps the two helper actors at the offsets used when they were created.
      GameState.setPositionXY(slot = GameState.getSlotState(actor,0),((int[]) actor[0])[7],((int[]) actor[0])[8] + 26);
      if (slot != null) GameState.markIdle(slot);
      GameState.setPositionXY(slot = GameState.getSlotState(actor,1),((int[]) actor[0])[7],((int[]) actor[0])[8]);
      if (slot != null) {
	GameState.markIdle(slot);
	// When slot 1's counter shows its last value (length - 1, for example 5 of 6), that slot is
	// reset to state 9.
	if (((Counter)slot[10]).getFrame() == (((Counter)slot[10])
	          .getFrameCount() - 1)) {
	  GameState.resetState(slot,9);
	}
      }
      // The actor advances only while GameState.keyActionPressed is set and the player is not in sub-state
      // 9, 10 or 11. Losing the overlap sends it back to 0.
      if (overlaps && (behind || ((int[]) player[0])[18] == 65536)) {
	if (GameState.keyActionPressed) {
	  if (((int[]) player[0])[19] != 10 && ((int[]) player[0])[19] != 9 && ((int[]) player[0])[19] != 11) {
	    if (behind == false)
	      GameState.faceTowards(player,actor);
	    GameState.changeState(actor,2);
	  }
	}
      } else
	GameState.changeState(actor,0);
      break;
    case 2:
      // Waits for the player's transition in state 196608 to finish. Leaving that state aborts
      // back to 0.
      if (((int[]) player[0])[18] == 196608) {
	GameState.skipStateUpdate();
	if (GameState.isAnimationDone(player)) {
	  GameState.changeState(actor,4);
	  GameState.setState(player,61,196608,301);
	}
      } else
	GameState.changeState(actor,0);
      break;
    case 4:
      // Progress happens only on frames where skipStateUpdate returns true.
      if (GameState.skipStateUpdate()) {
	if (GameState.getCurrentAnimation(player) == 61) {
	  if (GameState.isAtLastFrame(player)) {
	    GameState.changeState(player,301);
	    GameState.resetState(player,63);
	  }
	}
	GameState.skipMovement();
	rect = GameState.updateFrame(player,GameState.rectBuffer,0);
	int centerX = rect[0] + rect[2] >> 1;
	int centerY = rect[1] + rect[3] >> 1;
	int targetX = GameState.getCenterX(actor) << 8;
	int targetY = GameState.getCenterY(actor) << 8;
	int speedLevel = ((int[]) actor[0])[21];
	// The player's frame centre is pulled toward the actor's centre in coordinates shifted left 8,
	// at speed 3072 + 512 per level of actor[0][21]. For example, level 2 gives 4096.
	if (GameState.moveToward(player,targetX,targetY,3072 + 512 * speedLevel,centerX << 8,centerY << 8)) {
	  GameState.changeModeAndState(player,196608,302);
	  GameState.changeState(actor,5);
	}
      }
      break;
    case 5:
      Board.setTargetPosition(((int[]) player[0])[7],((int[]) player[0])[8]);
      // The launch logic runs only while the player is in sub-state 302 or 305. Any other
      // sub-state returns the actor to 0.
      if (((int[]) player[0])[19] == 302 || ((int[]) player[0])[19] == 305) {
	if (((int[]) actor[7])[11] > 0) {
	  rect = GameState.updateFrame(player,GameState.rectBuffer,0);
	  int centerX = rect[0] + rect[2] >> 1;
	  int centerY = rect[1] + rect[3] >> 1;
	  GameState.shiftX(player,GameState.getCenterX(actor),centerX);
	  GameState.shiftY(player,GameState.getCenterY(actor),centerY);
	}
	int bit = 1;
	if (GameState.hasFlag(actor,1) == false) {
	  // Helper actors spawned for the exits are marked idle before launch.
	  for (int index = 0; index < 8; index++) {
	    if ((((int[]) actor[7])[10] & bit) != 0) {
	      if (((Object[][]) actor[8])[index + 0] != null)
		GameState.markIdle(((Object[][]) actor[8])[index + 0]);
	    }
	    bit <<= 1;
	  }
	}
	// Pick the launch direction from the first open exit.
	boolean launched = true;
	// Exit bits 0x1, 0x2, 0x4 and 0x8 outrank keyDownPressed, which outranks 0x20, 0x40 and 0x80, and
	// bit 0x10 is never tested. launchExit records the chosen bit. For example, exits 0x24 with
	// keyActionPressed set picks 0x4, angle 0 and launchExit 4.
	if ((exits & 0x1) != 0 && GameState.keyActionPressed) {
	  GameState.launchAngle = Board.angle90;
	  GameState.launchExit = 1;
	} else if ((exits & 0x2) != 0 && GameState.keyActionPressed) {
	  GameState.launchAngle = Board.degreesToAngle(45);
	  GameState.launchExit = 2;
	} else if ((exits & 0x4) != 0 && GameState.keyActionPressed) {
	  GameState.launchAngle = Board.degreesToAngle(0);
	  GameState.launchExit = 4;
	} else if ((exits & 0x8) != 0 && GameState.keyActionPressed) {
	  GameState.launchAngle = Board.degreesToAngle(315);
	  GameState.launchExit = 8;
	} else if (GameState.keyDownPressed) {
	  GameState.changeState(actor,0);
	  GameState.changeModeAndState(player,131072,204);
	  Sprites.updateMovement(player,true);
	  launched = false;
	} else if ((exits & 0x20) != 0 && GameState.keyActionPressed) {
	  GameState.launchAngle = Board.degreesToAngle(225);
	  GameState.launchExit = 32;
	} else if ((exits & 0x40) != 0 && GameState.keyActionPressed) {
	  GameState.launchAngle = Board.degreesToAngle(180);
	  GameState.launchExit = 64;
	} else if ((exits & 0x80) != 0 && GameState.keyActionPressed) {
	  GameState.launchAngle = Board.degreesToAngle(135);
	  GameState.launchExit = 128;
	} else
	  launched = false;
	// The player's frame centre Y is measured before its state change and restored after it, so
	// the launch starts from the same height.
	if (launched) {
	  rect = GameState.updateFrame(player,GameState.rectBuffer,0);
	  int centerY = rect[1] + rect[3] >> 1;
	  GameState.changeState(actor,6);
	  GameState.changeState(player,303);
	  GameState.setX(player,GameState.getCenterX(player));
	  GameState.setStateWithParam(player,61,304);
	  GameState.setY(player,((int[]) player[0])[8] + centerY - GameState.getCenterY(player));
	  GameState.skipStateUpdate();
	}
      } else
	GameState.changeState(actor,0);
      break;
    case 6:
      GameState.skipStateUpdate();
      GameState.skipMovement();
      if (GameState.isAtLastFrame(player)) {
	// The launch uses offsets rotated from magnitude 7680 and X velocity from magnitude -512 along
	// launchAngle, plus a vertical bias of 768.
	int[] velocity = GameState.rotateVector(7680,GameState.launchAngle);
	GameState.setOffsets(player,velocity[0],velocity[1]);
	GameState.setVelocity(player,GameState.rotateVector(-512,GameState.launchAngle)[0],0);
	GameState.resetState(player,63);
	GameState.changeModeAndState(player,196608,304);
	GameState.setVelocityWithBias(player,0,768);
	GameState.changeState(actor,7);
	if (((int[]) player[0])[12] < 0)
	  GameState.faceLeft(player);
	else if (((int[]) player[0])[12] > 0)
	  GameState.faceRight(player);
	GameState.enableFlag(actor,32768);
      }
      break;
    case 7:
      // Flags update while the player is still flying in 196608/304. Once it leaves that state,
      // the actor resets and clears flag 32768.
      if (((int[]) player[0])[18] == 196608 && ((int[]) player[0])[19] == 304) {
	if (GameState.skipStateUpdate()) GameState.updateFlags();
      } else {
	GameState.changeState(actor,0);
	GameState.disableFlag(actor,32768);
      }
      break;
    }
    return true;
  }
  /**
   * Each waypoint i takes four entries starting at actor[6][4 * i]: screen X, screen Y, a
   * threshold for the actor[6][13] accumulator, and a speed divisor. actor[6][12] is the waypoint
   * index, actor[6][14] marks an off-screen target, and actor[6][10] and actor[6][11] keep the
   * last velocity.
   */
  public static boolean updateWaypointShooter(Object[] actor, int event) {
    Object[] player = Board.currentSave;
    // The position source depends on scrollVertical. The position is forced to (0, 0) with it set
    // when the actor is off screen or actor[7][6] is 1, or whenever the fire key's grid state is
    // not 2.
    if (GameState.scrollVertical) GameState.setPosition(actor,0,GameState.readPosition(player)[1]);
    else GameState.setPosition(actor,GameState.readPosition(player)[0],0);
    boolean onScreen = false;
    // onScreen requires the hitbox to lie strictly inside Board.viewRect on all four sides.
    if (((int[]) actor[9])[0] > Board.viewRect[0] && ((int[]) actor[9])[1] > Board.viewRect[1] && ((int[]) actor[9])[2] < Board.viewRect[2] && ((int[]) actor[9])[3] < Board.viewRect[3]) onScreen = true;
    if ((GameState.scrollVertical && (!onScreen || ((int[]) actor[7])[6] == 1)) || Board.levelTypes[Board.levelIndex] != 2) GameState.setPosition(actor,0,0);
    switch (event) {
    case 4:
    case -1:
    case -2:
      // Setup copies ten config values, actor[7][11..20], into actor[6][0..9], clears the
      // off-screen flag and loads the tile value and counter from config.
      for (int index = 0; index < 10; index++)
	((int[]) actor[6])[index] = ((int[]) actor[7])[index + 11];
      GameState.changeModeAndState(actor,131072,0);
      ((int[]) actor[6])[14] = 0;
      GameState.setNextTileValue(actor,((int[]) actor[7])[10]);
      ((Counter)actor[10]).setFrame(((int[]) actor[7])[9]);
      break;
    case 0:
      // Movement is updated only when the target was on screen and the waypoint index is above 1.
      if (((int[]) actor[6])[14] == 0 && ((int[]) actor[6])[12] > 1) Sprites.updateMovement(actor,true);
      timers: {
	// Only states 65536 and 131072 run the phase switch below. Other states leave the labeled
	// block early.
	switch (((int[]) actor[0])[18]) {
	case 65536:
	  break;
	case 131072:
	  switch (((int[]) actor[0])[19]) {
	  case 0:
	    GameState.setStateWithParam(actor,101,0);
	    if (Board.levelTypes[Board.levelIndex] != 2 && ((int[]) actor[6])[12] >= 2) GameState.changeModeAndState(actor,65536,6);
	    else GameState.changeModeAndState(actor,131072,1);
	    break;
	  case 1:
	  case 2:
	    int screenX = ((int[]) actor[0])[7] - Board.cameraX;
	    int screenY = ((int[]) actor[0])[8] - Board.cameraY;
	    int dx = ((int[]) actor[6])[0 + 4 * ((int[]) actor[6])[12]] - screenX;
	    int dy = ((int[]) actor[6])[1 + 4 * ((int[]) actor[6])[12]] - screenY;
	    // The approach continues with the saved velocity while both remaining distances exceed one
	    // step (velocity shifted right 8). For example, dx 50 with velocity 768 steps 3 pixels and
	    // continues.
	    if (Board.abs(dx) > Board.abs(((int[]) actor[6])[10] >> 8) && Board.abs(dy) > Board.abs(((int[]) actor[6])[11] >> 8)) GameState.setOffsets(actor,((int[]) actor[6])[10],((int[]) actor[6])[11]);
	    else {
	      // An off-screen target with fire state 2 resets movement. Otherwise the actor halts in
	      // 65536/6, facing the player.
	      if (((int[]) actor[6])[14] == 1 && Board.levelTypes[Board.levelIndex] == 2) GameState.resetMovement(actor);
	      else {
		GameState.changeModeAndState(actor,65536,6);
		GameState.faceTowards(actor,player);
		GameState.setOffsets(actor,0,0);
	      }
	    }
	    break;
	  default:
	    GameState.commitPendingMove(actor);
	    break;
	  }
	  break;
	default:
	  // Other movement states skip the phase timers.
	  break timers;
	}
	// In sub-state 6 the actor waits until actor[0][22] reaches actor[6][8], then clears the
	// accumulator. Sub-state 8 adds actor[0][22] each frame until the current waypoint's threshold
	// is reached, then returns to 131072/0 and advances to the next waypoint.
	switch (((int[]) actor[0])[19]) {
	case 6:
	  if (((int[]) actor[0])[22] >= ((int[]) actor[6])[8]) {
	    ((int[]) actor[6])[13] = 0;
	    GameState.changeModeAndState(actor,65536,7);
	  }
	  break;
	case 7:
	  ((int[]) actor[6])[13] += ((int[]) actor[0])[22];
	  break;
	case 8:
	  if (((int[]) actor[6])[13] >= ((int[]) actor[6])[2 + 4 * ((int[]) actor[6])[12]])
	    {
	      GameState.changeModeAndState(actor,131072,0);
	      ((int[]) actor[6])[12]++;
	    }
	  else {
	    ((int[]) actor[6])[13] += ((int[]) actor[0])[22];
	    if (((int[]) actor[0])[21] >= ((int[]) actor[6])[9])
	      GameState.changeModeAndState(actor,65536,7);
	  }
	  break;
	default:
	  GameState.commitPendingMove(actor);
	  break;
	}
      }
      // Runs after every event 0 frame, even when a default branch above already committed.
      GameState.commitPendingMove(actor);
      break;
    case 2:
      switch (((int[]) actor[0])[19]) {
      case 1:
      case 2:
	// Distances are measured in screen space, since waypoints are stored relative to the camera.
	int screenX = ((int[]) actor[0])[7] - Board.cameraX;
	int screenY = ((int[]) actor[0])[8] - Board.cameraY;
	int dx = ((int[]) actor[6])[0 + 4 * ((int[]) actor[6])[12]] - screenX;
	int dy = ((int[]) actor[6])[1 + 4 * ((int[]) actor[6])[12]] - screenY;
	// A waypoint outside 0..screen width or 0..screen height sets the off-screen flag.
	if (((int[]) actor[6])[0 + 4 * ((int[]) actor[6])[12]] < 0 || ((int[]) actor[6])[0 + 4 * ((int[]) actor[6])[12]] > Board.getScreenWidth() || ((int[]) actor[6])[1 + 4 * ((int[]) actor[6])[12]] < 0 || ((int[]) actor[6])[1 + 4 * ((int[]) actor[6])[12]] > Board.getScreenHeight()) ((int[]) actor[6])[14] = 1;
	// Board.sqrt of the squared distance, divided by the speed entry, gives the step count.
	// For example, 40 / 4 = 10 steps, and dx 50 becomes a step of 5, shifted left 8 to 1280. A
	// zero count stops the actor.
	int steps = Board.sqrt(dx * dx + dy * dy);
	if ((steps /= ((int[]) actor[6])[3 + 4 * ((int[]) actor[6])[12]]) != 0) {
	  int stepX = dx / steps;
	  int stepY = dy / steps;
	  GameState.setOffsets(actor,stepX << 8,stepY << 8);
	} else GameState.clearVelocity(actor);
	((int[]) actor[6])[10] = ((int[]) actor[0])[12];
	((int[]) actor[6])[11] = ((int[]) actor[0])[13];
	// The velocity was saved into actor[6][10..11] just above for the frame approach test.
	GameState.resetState(actor,128);
	// A non-positive X velocity sets the actor active.
	if (((int[]) actor[0])[12] <= 0) GameState.setFlipped(actor,true);
	else GameState.setFlipped(actor,false);
	break;
      case 3:
	GameState.setStateWithParam(actor,132,5);
	GameState.getDefaultState(actor);
	break;
      case 4:
	GameState.setStateWithParam(actor,132,3);
	break;
      case 5:
	GameState.spawnDrop(actor,10);
	GameState.resetMovement(actor);
	break;
      case 6:
	GameState.resetState(actor,101);
	break;
      case 7:
	if (Board.levelTypes[Board.levelIndex] != 2) GameState.faceTowards(actor,player);
	// projectCoord maps the direction to the player onto a state around 108, in units of
	// angleStep. Only states 106..110 with fire state 2, or 102..114 otherwise, fire a unit.
	// Out-of-range aims drop to state 101 without firing.
	int aimState = GameState.projectCoord(GameState.getCenterX(player) - GameState.getCenterX(actor),GameState.getCenterY(player) - GameState.getCenterY(actor),108,GameState.angleStep);
	int minState = Board.levelTypes[Board.levelIndex] == 2 ? 106 : 102;
	int maxState = Board.levelTypes[Board.levelIndex] == 2 ? 110 : 114;
	if (aimState >= minState && aimState <= maxState) {
	  GameState.setStateWithParam(actor,aimState,8);
	  int[] rect = GameState.updateFrame(actor,GameState.rectBuffer,0);
	  int centerX = rect[0] + rect[2] >> 1;
	  int centerY = rect[1] + rect[3] >> 1;
	  // The angle is angleStep times (108 - state). When isFacingLeft, it is mirrored through
	  // angle180. For example, state 110 gives -2 * angleStep, which becomes -angle180 + 2 *
	  // angleStep.
	  int offset = 108 - GameState.getCurrentAnimation(actor);
	  int angle = 0 + GameState.angleStep * offset;
	  if (GameState.isFacingLeft(actor)) {
	    if (angle >= 0) angle = Board.angle180 - angle;
	    else angle = -Board.angle180 - angle;
	  }
	  GameState.spawnShot(actor,0,2048,centerX,centerY,angle);
	} else GameState.setStateWithParam(actor,101,8);
	break;
      case 8:
	GameState.resetState(actor,101);
	break;
      }
      break;
    case 1005:
    case 1002:
      // Events 1002 and 1005 subtract commandArg1. A tile value at or below 0 moves the actor to X 3.
      // Otherwise an actor in state 0 is put into 65536/106 and the alternate value is cleared.
      GameState.addTileValue(actor,-GameState.commandArg1);
      if (GameState.getTileValue(actor) <= 0) GameState.changeState(actor,3);
      else {
	if (((int[]) actor[0])[18] == 0) GameState.changeModeAndState(actor,65536,106);
	GameState.setTileValueAlt(actor,0);
      }
      break;
    case 1017:
      // Event 1017 always applies the subtraction and state 65536/113, with no threshold check.
      GameState.addTileValue(actor,-GameState.commandArg1);
      GameState.changeModeAndState(actor,65536,113);
      break;
    }
    return true;
  }
}
