public final class Sprites
{
  /**
   * Unlinks the sprite from two doubly linked chains, next/prev in slots 2/3 and 4/5, by joining
   * its neighbours to each other. Its own links are cleared first, so the sprite never keeps stale
   * pointers into either chain. It then zeroes motion, timers, the int and object side arrays, and
   * resets the counter if one is present.
   */
  static void detachLinks(Object[] sprite)
  {
    // Both neighbours are read before anything is nulled, because the sprite's own slots are the
    // only path to them.
    Object[] next = (Object[]) sprite[2];
    Object[] prev = (Object[]) sprite[3];
    sprite[2] = null;
    sprite[3] = null;
    if (prev != null)
      prev[2] = next;
    if (next != null)
      next[3] = prev;
    // The second chain is handled exactly like the first. Either neighbour may be null at a chain
    // end, and then only the other side is patched.
    Object[] secondNext = (Object[]) sprite[4];
    Object[] secondPrev = (Object[]) sprite[5];
    sprite[4] = null;
    sprite[5] = null;
    if (secondPrev != null)
      secondPrev[4] = secondNext;
    if (secondNext != null)
      secondNext[5] = secondPrev;
    ((int[]) sprite[0])[9] = 0;
    GameState.stopMotion(sprite);
    ((int[]) sprite[0])[2] = ((int[]) sprite[0])[3] = 0;
    ((int[]) sprite[0])[18] = ((int[]) sprite[0])[19] = ((int[]) sprite[0])[20] = ((int[]) sprite[0])[21] = ((int[]) sprite[0])[22] = 0;
    ((int[]) sprite[0])[4] = -86065491;
    // The side arrays are cleared in place rather than replaced, so anyone holding a reference
    // sees the zeroed contents.
    if ((int[]) sprite[6] != null)
      for (int i = 0; i < ((int[]) sprite[6]).length; i++)
        ((int[]) sprite[6])[i] = 0;
    if ((Object[][]) sprite[8] != null)
      for (int i = 0; i < ((Object[][]) sprite[8]).length; i++)
        ((Object[][]) sprite[8])[i] = null;
    if ((Counter) sprite[10] != null)
      ((Counter) sprite[10]).reset();
  }

  /**
   * Clears every pressed and held input flag, then the board's own input state, so no key carries
   * over into the next frame or screen.
   */
  public static void resetFlags()
  {
    GameState.upPressed = false;
    GameState.downPressed = false;
    GameState.jumpPressed = false;
    GameState.actionPressed = false;
    GameState.menuPressed = false;
    GameState.upHeld = false;
    GameState.downHeld = false;
    GameState.jumpHeld = false;
    GameState.leftPressed = false;
    GameState.rightPressed = false;
    GameState.leftHeld = false;
    GameState.rightHeld = false;
    GameState.actionHeld = false;
    GameState.menuHeld = false;
    GameState.fireHeld = false;
    GameState.firePressed = false;
    GameState.selectPressed = false;
    GameState.selectHeld = false;
    GameState.softLeftPressed = false;
    GameState.softRightPressed = false;
    Board.resetInput();
  }
  
  /**
   * Searches only the chain headed by unitLists[2], following the next link in slot 2. A negative
   * id returns null without scanning. If ids repeat, the first match in chain order wins.
   */
  public static Object[] findById(int id)
  {
    if (id < 0)
      return null;
    for (Object[] sprite = GameState.unitLists[2]; sprite != null; sprite = (Object[]) sprite[2])
      if (((int[]) sprite[0])[6] == id)
        return sprite;
    return null;
  }
  
  /**
   * Converts from fixed point with 8 fractional bits. The arithmetic shift rounds toward negative
   * infinity: 768 gives 3, and -1 gives -1, not 0.
   */
  public static int fromFixed(int value)
  {
    return value >> 8;
  }
  
  /**
   * Converts to fixed point with 8 fractional bits: 3 becomes 768. Values beyond about ±8 million
   * overflow int.
   */
  public static int toFixed(int value)
  {
    return value << 8;
  }
  
  public static int scaleFixed(int a, int b)
  {
    return Sprites.getTableValueA(a, b);
  }
  
  public static int getTableValueA(int row, int col) {
    // Negative rows are stored after the non-negative ones: row -1 maps to ROW_COUNT, and row -2
    // to ROW_COUNT+1. Only the upper bound is checked, and col is 1-based. For example, with 5
    // COLUMNS the row stride is (5+1)/2+1 = 4.
    int adjustedRow = (row >= 0) ? row : -row + Config.ROW_COUNT - 1;
    int table_w = (Config.COLUMNS.length + 1) / 2 + 1;
    if (adjustedRow < Config.ROW_COUNT + 14)
      return GameState.valueTableA[adjustedRow * table_w + col - 1];
    return 0;
  }

  public static int getTableValueB(int row, int col) {
    // Uses the same row mapping and stride as getTableValueA, but reads valueTableB.
    int adjustedRow = (row >= 0) ? row : -row + Config.ROW_COUNT - 1;
    int table_w = (Config.COLUMNS.length + 1) / 2 + 1;
    if (adjustedRow < Config.ROW_COUNT + 14)
      return GameState.valueTableB[adjustedRow * table_w + col - 1];
    return 0;
  }

  public static int computeDelta(int ax, int ay, int bx, int by)
  {
    // The y difference is negated so that a downward screen delta becomes a positive mathematical
    // y for the angle.
    return GameState.angleOf(bx - ax, -(by - ay));
  }

  /**
   * Returns the shared GameState.offsetResult array, so the next call overwrites the result. Copy
   * the values if they must survive. For example, v=512 with cos=256 gives x=512.
   */
  public static int[] computeOffset(int v, int angle)
  {
    int[] out = GameState.offsetResult;
    int x = v * Board.cos(angle) >> 8;
    int y = v * Board.sin(angle) >> 8;
    out[0] = x;
    out[1] = y;
    return out;
  }

  /**
   * Tile codes 12 and above count as solid here.
   */
  public static boolean isBlocked(int type)
  {
    return type >= 12;
  }

  public static int getCellState(int col, int row)
  {
    return Board.tileAt(col, row);
  }
  
  /**
   * For type 1, uses the bounding-box edge in the facing direction, pulled 8 px inward. Every
   * other type uses the centre x.
   */
  public static int getEdgeCoord(Object[] unit)
  {
    switch (((int[]) unit[0])[5])
    {
      case 1:
        if (GameState.facingRight(unit))
          return ((int[]) unit[9])[2] - 8;
        return ((int[]) unit[9])[0] + 8;
      default:
        return GameState.centerX(unit);
    }
  }
  
  /**
   * Ids of 0 or less are ignored. The sprite chain is searched before the unit table, so a sprite
   * with the same id takes precedence. A type-2 unit gets event 1004, and a type-3 unit with
   * option 1 is toggled by flag 32. Any other found unit runs the script for the id instead.
   */
  public static void postEvent(Object[] unit, int targetId)
  {
    if (targetId <= 0)
      return;
    Object[] target = Sprites.findById(targetId);
    if (target != null)
    {
      GameState.trigger(target, unit);
      return;
    }
    target = GameState.findUnit(targetId);
    if (target != null)
    {
      if (((int[]) target[0])[5] == 2)
      {
        GameState.sendEvent(target, 1004, 0, 0, 0, unit);
        return;
      }
      if (((int[]) target[0])[5] == 3 && GameState.hasOption(target, 1))
      {
        if (GameState.hasFlag(target, 32))
          GameState.activate(target);
        else
          GameState.deactivate(target);
        return;
      }
      Board.runScript(Board.scriptFor(targetId));
    }
  }
  
  /**
   * Zero counts as having both signs, so sameSign(0, x) is true for every x.
   */
  public static final boolean sameSign(int a, int b)
  {
    return (a >= 0 && b >= 0) || (a <= 0 && b <= 0);
  }

  /**
   * Clears the pending mark 1024 only once the unit is visible again.
   */
  static void processPending(Object[] unit)
  {
    if (GameState.hasFlag(unit, 1024) && GameState.isVisible(unit))
      GameState.clearFlag(unit, 1024);
  }

  /**
   * Stops at the first null slot, so the queue must be packed from index 0. Units with flag 32 or
   * 4096 are always marked with 1024. Others are marked only when they lack flag 512 and are not
   * visible.
   */
  static void processAll(int dummy)
  {
    for (int i = 0; i < GameState.updateQueue.length && GameState.updateQueue[i] != null; i++)
    {
      Object[] unit = GameState.updateQueue[i];
      if (!GameState.hasFlag(unit, 32) && !GameState.hasFlag(unit, 4096))
      {
        if (!GameState.hasFlag(unit, 512) && !GameState.isVisible(unit))
        {
          GameState.setFlag(unit, 1024);
          if (Board.state == 17 || Board.state == 25)
            GameState.drawDebug(unit);
        }
      }
      else
        GameState.setFlag(unit, 1024);
    }
  }
  
  // Keeps the list in ascending priority order.
  static void insertSorted(Object[] unit, int slot)
  {
    Object[] prev = null;
    Object[] curr;
    // The loop stops at the first entry whose priority is not lower, so a new unit goes in front
    // of existing units of equal priority.
    for (curr = GameState.unitLists[slot]; curr != null && Sprites.getPriority(unit) > Sprites.getPriority(curr); curr = (Object[]) curr[2])
      prev = curr;
    // Both links of the new unit are set before its neighbours point at it. When prev is null, the
    // unit becomes the new list head.
    unit[3] = prev;
    unit[2] = curr;
    if (prev == null)
      GameState.unitLists[slot] = unit;
    else
      prev[2] = unit;
    if (curr != null)
      curr[3] = unit;
  }
  
  static void requeue(Object[] unit)
  {
    GameState.moveToList(unit, 1);
  }
  
  /**
   * Slots 7/8 hold pixel position and 14/15 the same position in 8-bit fixed point. The first four
   * lines save the previous pixel position in 0/1 and move the whole-pixel part of 14/15 to match
   * 7/8 while keeping the fraction. For example, 14=0x0A80 (10.5) with 7=12 becomes 0x0C80 (12.5).
   */
  public static void updatePosition(Object[] unit)
  {
    ((int[]) unit[0])[0] = ((int[]) unit[0])[7];
    ((int[]) unit[0])[1] = ((int[]) unit[0])[8];
    ((int[]) unit[0])[14] += (((int[]) unit[0])[7] - (((int[]) unit[0])[14] >> 8)) << 8;
    ((int[]) unit[0])[15] += (((int[]) unit[0])[8] - (((int[]) unit[0])[15] >> 8)) << 8;
    // A carrier's velocity is added to the unit's speed only for this step and subtracted again at
    // the end. The stored speed therefore never includes it.
    if (GameState.hasFlag(unit, 1048576))
    {
      int gb[] = GameState.carrierVelocity(unit);
      ((int[]) unit[0])[12] += gb[0];
      ((int[]) unit[0])[13] += gb[1];
    }
    // With no speed and no acceleration, the step is zeroed and the position is left untouched.
    if (((int[]) unit[0])[12] == 0 && ((int[]) unit[0])[13] == 0 && ((int[]) unit[0])[10] == 0 && ((int[]) unit[0])[11] == 0)
    {
      ((int[]) unit[0])[3] = ((int[]) unit[0])[2] = 0;
      return;
    }
    // Slope following applies only while there is horizontal speed, and only for type 0 in motion
    // group 65536 or for types 11 and 59.
    boolean wantCCW = ((int[]) unit[0])[12] != 0 && (((int[]) unit[0])[5] == 0 && ((int[]) unit[0])[18] == 65536 || ((int[]) unit[0])[5] == 11 || ((int[]) unit[0])[5] == 59);
    ((int[]) unit[0])[2] = (((int[]) unit[0])[12] << 1) + ((int[]) unit[0])[10] >> 1;
    ((int[]) unit[0])[3] = (((int[]) unit[0])[13] << 1) + ((int[]) unit[0])[11] >> 1;
    // Slow motion halves the step but not the speed or acceleration update below.
    if (GameState.slowMotion)
    {
      ((int[]) unit[0])[2] = ((int[]) unit[0])[2] >> 1;
      ((int[]) unit[0])[3] = ((int[]) unit[0])[3] >> 1;
    }
    if (wantCCW)
    {
      // Follow the slope of the tile under the unit
      int faceDir = GameState.tileAtPixel(((int[]) unit[0])[7], ((int[]) unit[9])[3] + 1);
      // If the cell just below the feet is empty, the cell one tile (15 px) lower is tried.
      if (faceDir == 0)
        faceDir = GameState.tileAtPixel(((int[]) unit[0])[7], ((int[]) unit[9])[3] + 15 + 1);
      switch (faceDir)
      {
        case 12:
          ((int[]) unit[0])[3] = ((int[]) unit[0])[2];
          break;
        case 13:
          ((int[]) unit[0])[3] = -((int[]) unit[0])[2];
          break;
        case 14:
        case 15:
          ((int[]) unit[0])[3] = (((int[]) unit[0])[2] << 7) + (((int[]) unit[0])[2] << 4) + (((int[]) unit[0])[2] << 2) >> 8;
          break;
        case 16:
        case 17:
          ((int[]) unit[0])[3] = -((((int[]) unit[0])[2] << 7) + (((int[]) unit[0])[2] << 4) + (((int[]) unit[0])[2] << 2) >> 8);
          break;
      }
    }
    ((int[]) unit[0])[14] += ((int[]) unit[0])[2];
    ((int[]) unit[0])[15] += ((int[]) unit[0])[3];
    ((int[]) unit[0])[12] += ((int[]) unit[0])[10];
    ((int[]) unit[0])[13] += ((int[]) unit[0])[11];
    ((int[]) unit[0])[7] = ((int[]) unit[0])[14] >> 8;
    ((int[]) unit[0])[8] = ((int[]) unit[0])[15] >> 8;
    if (GameState.hasFlag(unit, 1048576))
    {
      int gb[] = GameState.carrierVelocity(unit);
      ((int[]) unit[0])[12] -= gb[0];
      ((int[]) unit[0])[13] -= gb[1];
      GameState.clearFlag(unit, 1048576);
    }
  }

  public static boolean handleEvent(Object[] unit, int event, int comp_idx, int offset)
  {
    // hitResult is reset on every call, so a stale value from an earlier event is never seen.
    GameState.hitResult = -1;
    
    if (event == 0)
    {
      // Event 0 is the per-frame tick. It counts frames in slot 21 and milliseconds in slot 22. In
      // slow motion both advance only on even frames, so timers based on them run at half rate.
      if (!GameState.slowMotion)
      {
        ((int[]) unit[0])[21]++;
        ((int[]) unit[0])[22] += Board.frameMillis;
      }
      else if (Board.frameCount % 2 == 0)
      {
        ((int[]) unit[0])[21]++;
        ((int[]) unit[0])[22] += Board.frameMillis;
      }
    }
    // Dispatches on the unit type in slot 5. Unless a branch returns first, the result is the
    // fall-through return false at the end.
    switch (((int[]) unit[0])[5])
    {
      case -13:
        return GameState.handleProjectileEvent(unit, event);
      case -8:
        // These negative types react only to the tick; any other event is accepted and ignored.
        if (event != 0)
          return true;
        GameState.updateEffect(unit);
        break;
      case -7:
        return GameState.updateParticle(unit);
      case -6:
        return true;
      case -5:
        if (event != 0)
          return true;
        break;
      case -4:
        if (event != 0)
          return true;
        // Type -4 is destroyed once its animation stops playing.
        if (!((Counter) unit[10]).isPlaying())
          GameState.destroy(unit);
        break;
      case -3:
        if (event != 0)
          return true;
        UnitStateMachine.updateTrail(unit);
        break;
      case -2:
        if (event != 0)
          return true;
        UnitStateMachine.updateEmitter(unit);
        break;
      case -1:
        if (event != 0)
          return true;
        Sprites.requeue(unit);
        break;
      case 0:
        return GameState.handleHeroEvent(unit, event, comp_idx, offset);
      case 1:
        {
          int timer = ((Counter) unit[10]).getAction();
          switch (event)
          {
            case -2:
              switch (((int[]) unit[0])[19])
              {
                case 3:
                case 4:
                case 5:
                  GameState.changeState(unit, 2);
                  break;
              }
              break;
            case -1:
              // Slot 8[0] is resolved lazily from the id in slot 7[6], and only while still unset.
              // An id of -1 means none.
              if (((Object[][]) unit[8])[0] == null && ((int[]) unit[7])[6] != -1)
                ((Object[][]) unit[8])[0] = GameState.findUnit(((int[]) unit[7])[6]);
              if (timer != 10 && timer != 4)
              {
                GameState.enterState(unit, 0, 2);
                break;
              }
              GameState.enterState(unit, 0, 6);
              break;
            case 1:
              // Event 1 answers a query. Offsets 3 and 4 return false only in state 6; everything
              // else returns true.
              switch (offset)
              {
                case 3:
                case 4:
                  if (((int[]) unit[0])[19] != 6)
                    return true;
                  return false;
                default:
                  return true;
              }
            case 2:
              {
                // sensorKind is 1 for actions 0 to 3 and for action 10, and 0 otherwise. It
                // chooses between two action sets in each state.
                int sensorKind = GameState.currentAction(unit) > 3 && GameState.currentAction(unit) != 10 ? 0 : 1;
                switch (((int[]) unit[0])[19])
                {
                  case 2:
                    GameState.setAction(unit, sensorKind != 0 ? 0 : 5);
                    // The Integer.MIN_VALUE option is set on entering state 4. Here it means the
                    // unit passed through state 4 before, so with option 2 it moves to state 7.
                    if (GameState.hasOption(unit, 2) && GameState.hasOption(unit, Integer.MIN_VALUE))
                      GameState.changeState(unit, 7);
                    break;
                  case 3:
                    GameState.playThen(unit, sensorKind != 0 ? 2 : 7, 4);
                    Board.playSound(24);
                    break;
                  case 4:
                    GameState.setOption(unit, Integer.MIN_VALUE);
                    GameState.setAction(unit, sensorKind != 0 ? 3 : 8);
                    break;
                  case 5:
                    GameState.playThen(unit, sensorKind != 0 ? 1 : 6, 2);
                    if (Board.currentSound != 25)
                      Board.playSound(24);
                    break;
                  case 7:
                    GameState.setAction(unit, 4);
                    break;
                }
              }
              break;
            case 6:
              if (timer != 5 && timer != 10)
              {
                if (timer == 8)
                {
                  GameState.changeState(unit, 4);
                  break;
                }
                GameState.changeState(unit, 2);
                break;
              }
              GameState.enterState(unit, 0, 6);
              break;
            case 7:
              return false;
            case 8:
              // comp_idx 6400 is compared as the largest value accepted. The box must also be on
              // screen while in state 2.
              if (((int[]) unit[0])[19] == 2 && comp_idx <= 6400 && GameState.boxOnScreen((int[]) unit[9]))
                return true;
              return false;
            case 1001:
            case 1002:
              // Hits move the unit to state 3 unless it is in state 7.
              if (((int[]) unit[0])[19] != 7)
                GameState.changeState(unit, 3);
              return true;
            case 1022:
              GameState.changeState(unit, 6);
              break;
            case 1029:
              GameState.changeState(unit, 2);
              break;
          }
          // Only the tick continues to movement and animation. All handled non-tick events end
          // with true here.
          if (event != 0)
            return true;
          switch (((int[]) unit[0])[19])
          {
            case 1:
              UnitStateMachine.moveAlongPath(unit, false);
              break;
            case 2:
              UnitStateMachine.moveAlongPath(unit, false);
              break;
            case 5:
            case 6:
            case 7:
              UnitStateMachine.moveAlongPath(unit, false);
              break;
          }
          GameState.advanceAnimation(unit);
          return true;
        }
      case 2:
        {
          // Event 1004 fires the trigger. Options are read as bits: 1 sets a checkpoint, 2, 4 and
          // 8 are passed to the script, and 16 keeps the unit in state 2 instead of removing it.
          if (event == 1004)
          {
            boolean steel = GameState.hasOption(unit, 2);
            boolean gold = GameState.hasOption(unit, 1);
            if (gold)
              Board.checkpoint();
            boolean awardScore = GameState.hasOption(unit, 4);
            boolean otherSide = !GameState.hasOption(unit, 8);
            Board.startScript(Board.scriptFor(((int[]) unit[7])[9]), steel, awardScore, otherSide);
            boolean killEnemies = GameState.hasOption(unit, 16);
            if (killEnemies)
              GameState.changeState(unit, 2);
            else
              GameState.remove(unit);
            return true;
          }
          if (event == -1)
          {
            // The watched unit defaults to the focus unit when slot 7[8] holds no positive id.
            if (((Object[][]) unit[8])[0] == null)
            {
              if (((int[]) unit[7])[8] > 0)
                ((Object[][]) unit[8])[0] = GameState.findUnit(((int[]) unit[7])[8]);
              else
                ((Object[][]) unit[8])[0] = Board.focusUnit;
            }
            if (((int[]) unit[7])[3] == 1)
              GameState.setFlag(unit, 32768);
            return true;
          }
          if (event == 0)
          {
            // Option 64 removes the trigger when the hero's slot 6[34] records the previous frame.
            if (GameState.hasOption(unit, 64) && ((int[]) GameState.hero[6])[34] == Board.frameCount - 1)
            {
              GameState.remove(unit);
            }
            else
            {
              Object[] target = ((Object[][]) unit[8])[0];
              switch (((int[]) unit[0])[19])
              {
                case 1:
                  if (GameState.isOnGround(GameState.hero))
                    GameState.sendEvent(unit, 1004, 0, 0, 0, unit);
                  break;
                case 0:
                  {
                    boolean closeEnough = false;
                    switch (((int[]) unit[7])[3])
                    {
                      case 0:
                        // Condition 0 reads target's box without a null check, so the watched unit
                        // must exist.
                        if (GameState.overlaps((int[]) target[9], (int[]) unit[9]))
                          closeEnough = true;
                        break;
                      case 1:
                        // Condition 1 is checked only every 5 ticks, and the tick counter is reset
                        // after each check. A missing target counts as defeated.
                        if (((int[]) unit[0])[21] >= 5)
                        {
                          closeEnough = target == null || GameState.isDefeated(target);
                          ((int[]) unit[0])[21] = 0;
                        }
                        break;
                      case 5:
                        if (GameState.overlaps(Board.cameraBox, (int[]) unit[9]))
                          closeEnough = true;
                        break;
                      case 2:
                        if (GameState.overlaps((int[]) target[9], (int[]) unit[9]) && GameState.isSwitchOn(((int[]) unit[7])[10], true))
                          closeEnough = true;
                        break;
                    }
                    if (closeEnough)
                    {
                      // With option 32, a hero in the air sends the trigger to state 1. There it
                      // fires once the hero is on the ground.
                      boolean returning = GameState.hasOption(unit, 32) && !GameState.isOnGround(GameState.hero);
                      if (!returning)
                        GameState.sendEvent(unit, 1004, 0, 0, 0, unit);
                      else
                        GameState.changeState(unit, 1);
                    }
                  }
                  break;
                case 2:
                  // State 2 waits for the target to leave the area before re-arming in state 0.
                  if (GameState.overlaps((int[]) target[9], (int[]) unit[9]))
                    break;
                  GameState.changeState(unit, 0);
                  break;
              }
            }
          }
          return true;
        }
      case 3:
        {
          switch (event)
          {
            case -2:
            case -1:
              {
                if (((Object[][]) unit[8])[0] == null)
                {
                  if (((int[]) unit[7])[8] > 0)
                    ((Object[][]) unit[8])[0] = GameState.findUnit(((int[]) unit[7])[8]);
                  else
                    ((Object[][]) unit[8])[0] = Board.focusUnit;
                }
                if (((int[]) unit[7])[3] == 1)
                  GameState.setFlag(unit, 32768);
                int kind = ((int[]) unit[7])[10];
                // These action kinds make the trigger reusable (option 1) and set flag 32768. Kind
                // 41 also switches to condition 4, a point-in-box test.
                if (kind == 15 || kind == 41 || kind == 42 || kind == 46 || kind == 57 || kind == 70)
                {
                  GameState.setOption(unit, 1);
                  GameState.setFlag(unit, 32768);
                }
                if (kind == 41)
                  ((int[]) unit[7])[3] = 4;
              }
              break;
            case 0:
              if (GameState.hasOption(unit, 64) && ((int[]) GameState.hero[6])[34] == Board.frameCount - 1)
              {
                GameState.remove(unit);
                break;
              }
              switch (((int[]) unit[0])[19])
              {
                case 0:
                  {
                    Object[] target = ((Object[][]) unit[8])[0];
                    boolean closeEnough = false;
                    switch (((int[]) unit[7])[3])
                    {
                      case 0:
                        // In play mode 2 with no watched unit, entering the camera view counts as
                        // contact.
                        if (Board.playModes[Board.playModeIndex] == 2 && target == null)
                        {
                          if (GameState.overlaps(Board.cameraBox, (int[]) unit[9]))
                            closeEnough = true;
                          break;
                        }
                        if (target != null && GameState.overlaps((int[]) target[9], (int[]) unit[9]))
                          closeEnough = true;
                        break;
                      case 1:
                        if (((int[]) unit[0])[21] >= 5)
                        {
                          closeEnough = GameState.isDefeated(target);
                          ((int[]) unit[0])[21] = 0;
                        }
                        break;
                      case 4:
                        // Condition 4 tests the target's pixel position against the box and needs
                        // a non-null target.
                        closeEnough = GameState.contains(((int[]) target[0])[7], ((int[]) target[0])[8], (int[]) unit[9]);
                        break;
                      case 5:
                        if (GameState.overlaps(Board.cameraBox, (int[]) unit[9]))
                          closeEnough = true;
                        break;
                    }
                    if (closeEnough)
                    {
                      boolean returning = GameState.hasOption(unit, 32) && !GameState.isOnGround(GameState.hero);
                      if (!returning)
                        GameState.sendEvent(unit, 1004, 0, 0, 0, unit);
                      else
                        GameState.changeState(unit, 1);
                    }
                    return true;
                  }
                case 1:
                  if (GameState.isOnGround(GameState.hero))
                    GameState.sendEvent(unit, 1004, 0, 0, 0, unit);
                  return true;
                default:
                  return true;
              }
            case 3:
            case 4:
              if (comp_idx == 32)
              {
                int dir = ((int[]) unit[7])[11];
                // bounceDir is 2 when the direction in slot 7[11] matches the side of the hit
                // (positive with event 3, negative with event 4), and 0 otherwise.
                int bounceDir = (dir > 0 && event == 3 || dir < 0 && event == 4) ? 2 : 0;
                if (((int[]) unit[7])[10] == 41)
                {
                  Object[] other;
                  // The scan stops at the first empty slot of GameState.units.
                  for (int j = 0; j < GameState.units.length && (other = GameState.units[j]) != null; j++)
                  {
                    if (((int[]) other[0])[5] == 5 && GameState.isActive(other) && GameState.currentAction(other) >= 0 && GameState.currentAction(other) <= 3 && ((int[]) other[7])[8] == ((int[]) unit[0])[6] && GameState.currentAction(other) != bounceDir && ((int[]) other[0])[19] != 1)
                      GameState.changeState(other, 3);
                  }
                }
              }
              break;
            case 1004:
              {
                Object[] target;
                // Kind 99 addresses a sprite by id. An id of 0 or less means the hero, and
                // otherwise a unit is looked up. If nothing is found, the stored watched unit is
                // used.
                if (((int[]) unit[7])[10] == 99)
                  target = Sprites.findById(((int[]) unit[7])[9]);
                else if (((int[]) unit[7])[9] <= 0)
                  target = GameState.hero;
                else
                  target = GameState.findUnit(((int[]) unit[7])[9]);
                if (target == null)
                  target = ((Object[][]) unit[8])[0];
                GameState.sendEvent(target, ((int[]) unit[7])[10], ((int[]) unit[7])[11], ((int[]) unit[7])[12], ((int[]) unit[7])[13], unit);
                // A reusable trigger returns to state 0; a one-shot trigger is removed.
                if (GameState.hasOption(unit, 1))
                {
                  GameState.changeState(unit, 0);
                  break;
                }
                GameState.remove(unit);
              }
              break;
          }
          return true;
        }
      case 4:
        switch (event)
        {
          case -2:
          case -1:
            return true;
          default:
            // A checkpoint is taken once, on the tick when the focus unit overlaps it and the unit
            // is not locked by flag 4096.
            if (!Sprites.isLocked(unit) && event == 0 && GameState.overlaps((int[]) unit[9], (int[]) Board.focusUnit[9]))
            {
              if (GameState.overlaps((int[]) unit[9], (int[]) Board.focusUnit[9]))
              {
                Board.checkpointReached = true;
                Board.checkpointShown = true;
              }
              else
              {
                Board.checkpointReached = false;
                Board.checkpointShown = false;
              }
              // Fields are written as 16-bit values, so anything outside the short range is
              // truncated. The first block uses even offsets 0 to 10. The play-mode 2 block starts
              // at 27 and steps by 2 bytes, up to 43.
              Board.putShort(GameState.saveData, 0, (short) ((int[]) unit[0])[6]);
              Board.putShort(GameState.saveData, 2, (short) ((int[]) Board.focusUnit[0])[7]);
              Board.putShort(GameState.saveData, 4, (short) ((int[]) Board.focusUnit[0])[8]);
              Board.putShort(GameState.saveData, 6, (short) ((int[]) Board.focusUnit[0])[9]);
              Board.putShort(GameState.saveData, 8, (short) ((int[]) unit[7])[7]);
              Board.putShort(GameState.saveData, 10, (short) (GameState.hasFlag(Board.focusUnit, 1) ? 1 : 0));
              if (Board.playModes[Board.playModeIndex] == 2)
              {
                Board.putShort(GameState.saveData, 27, (short) (GameState.bonusCollected ? 1 : 0));
                Board.putShort(GameState.saveData, 29, (short) GameState.coinCount);
                Board.putShort(GameState.saveData, 31, (short) (GameState.secretFound ? 1 : 0));
                Board.putShort(GameState.saveData, 33, (short) (GameState.keyFound ? 1 : 0));
                Board.putShort(GameState.saveData, 35, (short) (GameState.mapFound ? 1 : 0));
                Board.putShort(GameState.saveData, 37, (short) GameState.deathCount);
                Board.putShort(GameState.saveData, 39, (short) (int) GameState.playTime);
                Board.putShort(GameState.saveData, 41, (short) (GameState.hardMode ? 1 : 0));
                Board.putShort(GameState.saveData, 43, (short) GameState.score);
              }
              // The checkpoint unit is removed before the lists are saved, so it is not stored as
              // a live object.
              GameState.remove(unit);
              Object[] worldIt = GameState.unitLists[1];
              Board.beginSaveObjects();
              GameState.prepareSave();
              for (; worldIt != null; worldIt = (Object[]) worldIt[2])
              {
                // && binds tighter than ||, so the carried unit is always saved. Other units are
                // saved only when they have a positive id and are not the focus unit.
                if (((int[]) worldIt[0])[6] > 0 && worldIt != Board.focusUnit || worldIt == Board.carriedUnit)
                  Board.saveObject(worldIt);
              }
              Object[] itemIt = GameState.unitLists[2];
              Board.beginSaveItems();
              if (itemIt != null)
              {
                for (; itemIt != null; itemIt = (Object[]) itemIt[2])
                {
                  if (((int[]) itemIt[0])[6] > 0 && itemIt != Board.focusUnit || itemIt == Board.carriedUnit)
                    Board.saveItem(itemIt);
                }
              }
            }
            return true;
        }
      case 5:
        {
          int timer = ((Counter) unit[10]).getAction();
          switch (event)
          {
            case -1:
              if (((Object[][]) unit[8])[0] == null)
                ((Object[][]) unit[8])[0] = GameState.findUnit(((int[]) unit[7])[6]);
              GameState.setFlag(unit, 32768);
              break;
            case 0:
              // The switch cool-down counts down to 0 and never below.
              if (GameState.getTimer(unit) > 0)
                GameState.setTimer(unit, GameState.getTimer(unit) - 1);
              switch (((int[]) unit[0])[19])
              {
                case 1:
                case 3:
                  GameState.advanceAnimation(unit);
                  break;
                case 2:
                  if (timer != ((int[]) unit[7])[3] && ((int[]) unit[7])[7] >= 0 && ((int[]) unit[0])[22] >= ((int[]) unit[7])[7] * 1000)
                    GameState.changeState(unit, 1);
                  break;
              }
              break;
            case 1:
              // Offsets other than 1 and 3 fall through to the final true. For those two offsets
              // the switch reports true only after its cool-down has run out.
              if (offset != 1 && offset != 3)
                break;
              if (GameState.getTimer(unit) <= 0)
                return true;
              return false;
            case 2:
              switch (((int[]) unit[0])[19])
              {
                case 0:
                  GameState.setAction(unit, timer - 1);
                  break;
                case 1:
                case 3:
                  {
                    GameState.setTimer(unit, ScreenLayout.SWITCH_TIME);
                    int current = ((Counter) unit[10]).getAction();
                    if (((int[]) unit[0])[19] == 1)
                    {
                      if (current == ((int[]) unit[7])[3])
                        Sprites.postEvent(unit, ((int[]) unit[7])[8]);
                      else
                        Sprites.postEvent(unit, ((int[]) unit[7])[9]);
                    }
                    // Steps the action back by one inside its group of four, wrapping around. For
                    // example, 4 gives 7 and 6 gives 5.
                    GameState.playThen(unit, (current / 4 << 2) + (current % 4 + 3) % 4, current == ((int[]) unit[7])[3] ? 2 : 0);
                  }
                  break;
                case 2:
                  GameState.setAction(unit, timer - 1);
                  break;
              }
              break;
            case 1002:
              GameState.changeState(unit, 1);
              break;
          }
          return true;
        }
      case 6:
        {
          switch (event)
          {
            case -2:
            case -1:
              ((int[]) unit[0])[9] = 50;
              ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] = GameState.findUnit(((int[]) unit[7])[6]);
              GameState.setAction(unit, ((int[]) unit[7])[3]);
              GameState.setFlag(unit, 32768);
              break;
            case 0:
              switch (((int[]) unit[0])[19])
              {
                case 0:
                  {
                    if (((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] != null && GameState.hasOption(unit, 2))
                    {
                      if (((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 4)] == GameState.hero)
                      {
                        if (GameState.hasOption(unit, Integer.MIN_VALUE) && ((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[6] == ((int[]) unit[7])[6])
                        {
                          GameState.clearFlag(unit, 524288);
                          GameState.changeState(((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)], 0);
                          ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] = GameState.findUnit(((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][7])[6]);
                          GameState.clearOption(unit, Integer.MIN_VALUE);
                          GameState.stopMotion(unit);
                        }
                        UnitStateMachine.moveWithRider(unit, true, true);
                      }
                      else if (((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[6] != ((int[]) unit[7])[6])
                      {
                        GameState.clearFlag(unit, 524288);
                        ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] = GameState.findUnit(((int[]) unit[7])[6]);
                        GameState.setOption(unit, Integer.MIN_VALUE);
                        GameState.stopMotion(unit);
                        UnitStateMachine.moveWithRider(unit, true, true);
                      }
                      else if (((int[]) unit[0])[14] != ((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[14] && ((int[]) unit[0])[15] != ((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[15])
                      {
                        UnitStateMachine.moveWithRider(unit, true, true);
                      }
                    }
                    else
                      UnitStateMachine.moveWithRider(unit, true, true);
                    Sprites.updateMovement(unit, true);
                    if (!GameState.hasOption(unit, 1))
                      switch (((int[]) unit[0])[21] % 4)
                      {
                        case 0:
                          GameState.setSpeedY(unit, -256);
                          break;
                        case 1:
                          GameState.setSpeedY(unit, 0);
                          break;
                        case 2:
                          GameState.setSpeedY(unit, 256);
                          break;
                        case 3:
                          GameState.setSpeedY(unit, 0);
                          break;
                      }
                    BattleAi.assignSlot(unit, true, true, false, 0);
                    Object[] rider = ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 4)];
                    if (rider == GameState.hero)
                    {
                      GameState.markRiding();
                      if (GameState.overlaps((int[]) rider[9], (int[]) unit[9]) && !GameState.isHurtState(((int[]) rider[0])[19]) && ((int[]) rider[0])[19] != 5)
                        GameState.setY(rider, ((int[]) rider[0])[8] - ((int[]) rider[9])[3] + ((int[]) unit[9])[1] + 3);
                    }
                    if (((int[]) unit[7])[3] == 28 && ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] != null && ((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[19] != 2)
                    {
                      // Keep the hero inside the platform's horizontal span
                      GameState.tempBox[0] = ((int[]) unit[9])[0] - (((int[]) GameState.hero[9])[2] - ((int[]) GameState.hero[9])[0] >> 1);
                      // The test box reaches a full screen height above the platform, so a hero
                      // high in a jump is still caught.
                      GameState.tempBox[1] = ((int[]) unit[9])[1] - ScreenLayout.SCREEN_HEIGHT;
                      GameState.tempBox[2] = ((int[]) unit[9])[2] + (((int[]) GameState.hero[9])[2] - ((int[]) GameState.hero[9])[0] >> 1);
                      GameState.tempBox[3] = ((int[]) unit[9])[3];
                      if (GameState.contains(GameState.centerX(GameState.hero), GameState.centerY(GameState.hero), GameState.tempBox))
                      {
                        // The hero is clamped so its centre stays within the platform span when it
                        // sticks out past either edge.
                        if (((int[]) GameState.hero[9])[0] < ((int[]) unit[9])[0])
                        {
                          GameState.setX(GameState.hero, ((int[]) unit[9])[0] + (((int[]) GameState.hero[9])[2] - ((int[]) GameState.hero[9])[0] >> 1));
                        }
                        else if (((int[]) GameState.hero[9])[2] > ((int[]) unit[9])[2])
                        {
                          GameState.setX(GameState.hero, ((int[]) unit[9])[2] - (((int[]) GameState.hero[9])[2] - ((int[]) GameState.hero[9])[0] >> 1));
                        }
                      }
                    }
                  }
                  break;
                case 2:
                  GameState.advanceAnimation(unit);
                  break;
              }
              break;
            case 2:
              switch (((int[]) unit[0])[19])
              {
                case 2:
                  GameState.release(unit);
                  GameState.playThen(unit, 4, 3);
                  ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 4)] = null;
                  // Riding links on both sides are cleared so neither unit points at the other
                  // afterwards.
                  if (GameState.ridingOn(GameState.hero) == unit)
                  {
                    ((Object[][]) GameState.hero[8])[0 + Sprites.scaleFixed(((int[]) GameState.hero[0])[5], 3)] = null;
                    if (((int[]) unit[7])[3] == 28)
                      GameState.enterState(GameState.hero, 458752, 701);
                  }
                  break;
                case 3:
                  GameState.setAction(unit, 5);
                  break;
              }
              break;
          }
          return true;
        }
      case 7:
        {
          switch (event)
          {
            case -2:
              GameState.setLayer(unit, 500);
              GameState.setAction(unit, ((int[]) unit[7])[3]);
              ((int[]) unit[0])[9] = 51;
              break;
            case -1:
              if (!GameState.hasOption(unit, 2))
              {
                GameState.setX(unit, GameState.alignToGrid(((int[]) unit[0])[7] + 7));
                GameState.setY(unit, GameState.alignToGrid(((int[]) unit[0])[8] + 7));
              }
              if (((int[]) unit[7])[3] == 1 || ((int[]) unit[7])[3] == 9)
              {
                GameState.setLayer(unit, 500);
                GameState.setFlag(unit, 32768);
                GameState.setAction(unit, ((int[]) unit[7])[3]);
                if (!GameState.hasOption(unit, 2))
                {
                  ((int[]) unit[6])[0] = Board.tileAt(((int[]) unit[0])[7] / 15, ((int[]) unit[0])[8] / 15 - 2);
                  ((int[]) unit[6])[1] = Board.tileAt(((int[]) unit[0])[7] / 15 - 1, ((int[]) unit[0])[8] / 15 - 2);
                  ((int[]) unit[6])[2] = Board.tileAt(((int[]) unit[0])[7] / 15, ((int[]) unit[0])[8] / 15 - 1);
                  ((int[]) unit[6])[3] = Board.tileAt(((int[]) unit[0])[7] / 15 - 1, ((int[]) unit[0])[8] / 15 - 1);
                }
              }
              ((int[]) unit[0])[9] = 51;
              break;
            case 0:
              switch (((int[]) unit[0])[19])
              {
                case 0:
                  if (!GameState.hasOption(unit, 2))
                  {
                    if (((int[]) unit[7])[3] != 0 && ((int[]) unit[7])[3] != 8 && GameState.tileAtPixel(((int[]) unit[0])[7], ((int[]) unit[0])[8]) == 28)
                    {
                      GameState.changeState(unit, 1);
                    }
                    else
                    {
                      boolean blockedNext = Sprites.isBlocked(GameState.tileAtPixel(GameState.centerX(unit), ((int[]) unit[0])[1] + (GameState.gravity >= 0 ? 1 : -1)));
                      // The unit falls under gravity only when both supporting units exist and
                      // neither overlaps it.
                      if (((Object[][]) unit[8])[0] != null && !GameState.overlaps((int[]) ((Object[][]) unit[8])[0][9], (int[]) unit[9]) && ((Object[][]) unit[8])[1] != null && !GameState.overlaps((int[]) ((Object[][]) unit[8])[1][9], (int[]) unit[9]))
                        GameState.setAcceleration(unit, 0, GameState.gravity);
                      else
                        GameState.stopFalling(unit);
                      // The probe box is shifted 10 px in the direction of gravity, to look for
                      // support below, or above when gravity is reversed.
                      if (GameState.gravity > 0)
                      {
                        GameState.tempBox[0] = ((int[]) unit[9])[0];
                        GameState.tempBox[1] = ((int[]) unit[9])[1] + 10;
                        GameState.tempBox[2] = ((int[]) unit[9])[2];
                        GameState.tempBox[3] = ((int[]) unit[9])[3] + 10;
                      }
                      else
                      {
                        GameState.tempBox[0] = ((int[]) unit[9])[0];
                        GameState.tempBox[1] = ((int[]) unit[9])[1] - 10;
                        GameState.tempBox[2] = ((int[]) unit[9])[2];
                        GameState.tempBox[3] = ((int[]) unit[9])[3] - 10;
                      }
                      if (((Object[][]) unit[8])[0] != null && GameState.overlaps((int[]) ((Object[][]) unit[8])[0][9], GameState.tempBox))
                      {
                        GameState.setY(unit, ((int[]) ((Object[][]) unit[8])[0][9])[1] + 1);
                        GameState.stopFalling(unit);
                      }
                      else if (((Object[][]) unit[8])[1] != null && GameState.overlaps((int[]) ((Object[][]) unit[8])[1][9], GameState.tempBox))
                      {
                        GameState.setY(unit, ((int[]) ((Object[][]) unit[8])[1][9])[1] + 1);
                        GameState.stopFalling(unit);
                      }
                      else if (!blockedNext && (Sprites.isBlocked(GameState.tileAtPixel(GameState.centerX(unit), ((int[]) unit[0])[8] + (GameState.gravity > 0 ? 10 : -10))) || Sprites.isBlocked(GameState.tileAtPixel(GameState.centerX(unit), ((int[]) unit[0])[8])) || Board.floorUnit != null && ((int[]) unit[0])[8] >= ((int[]) Board.floorUnit[9])[3]))
                      {
                        GameState.setY(unit, ((int[]) unit[0])[1]);
                        if (GameState.gravity > 0)
                        {
                          GameState.alignDown(unit);
                        }
                        else
                        {
                          GameState.alignUp(unit);
                          // With reversed gravity the unit is placed 1 px past the aligned edge.
                          GameState.setY(unit, ((int[]) unit[0])[8] - 1);
                        }
                        GameState.stopFalling(unit);
                      }
                      Sprites.updateMovement(unit, true);
                      if (((Object[][]) unit[8])[0] != null && GameState.overlaps((int[]) ((Object[][]) unit[8])[0][9], (int[]) unit[9]))
                        GameState.setSpeedX(unit, GameState.isReversed(((Object[][]) unit[8])[0]) ? -Sprites.toFixed(((int[]) ((Object[][]) unit[8])[0][7])[6]) : Sprites.toFixed(((int[]) ((Object[][]) unit[8])[0][7])[6]));
                      else if (((Object[][]) unit[8])[1] != null && GameState.overlaps((int[]) ((Object[][]) unit[8])[1][9], (int[]) unit[9]))
                        GameState.setSpeedX(unit, GameState.isReversed(((Object[][]) unit[8])[1]) ? -Sprites.toFixed(((int[]) ((Object[][]) unit[8])[1][7])[6]) : Sprites.toFixed(((int[]) ((Object[][]) unit[8])[1][7])[6]));
                      else
                        GameState.stopX(unit);
                      BattleAi.assignSlot(unit, true, true, true, 0);
                    }
                  }
                  break;
                case 1:
                  {
                    if (GameState.overlaps((int[]) GameState.hero[9], (int[]) unit[9]) && ((int[]) unit[7])[3] != 9)
                      GameState.sendEvent(GameState.hero, 1003, 160, 0, 0, unit);
                    GameState.advanceAnimation(unit);
                    // assignSlot runs only while the hero is airborne and slot 1[0] is false. The
                    // flag is cleared again afterwards.
                    boolean chasing = !GameState.isOnGround(GameState.hero);
                    if (chasing && !((boolean[]) unit[1])[0])
                    {
                      BattleAi.assignSlot(unit, true, true, true, 0);
                      ((boolean[]) unit[1])[0] = false;
                    }
                    if (((int[]) unit[0])[21] == 1 && !GameState.hasOption(unit, 4))
                      Board.triggerEvent(15, 7, false);
                    // From the second tick on, nearby blocks within 53 px chain into state 1.
                    // Enemies within 53 px get event 1017 with their full health and a push of
                    // ±1536 sideways and -1792 vertically.
                    if (((int[]) unit[0])[21] > 1)
                    {
                      int i = 0;
                      while (GameState.units[i] != null)
                      {
                        if (((int[]) GameState.units[i][0])[5] == 7 && GameState.hasFlag(GameState.units[i], 32768) && GameState.isActive(GameState.units[i]) && ((int[]) GameState.units[i][0])[19] == 0 && GameState.distance(((int[]) GameState.units[i][0])[7] - ((int[]) unit[0])[7], ((int[]) GameState.units[i][0])[8] - ((int[]) unit[0])[8]) <= 53)
                          GameState.changeState(GameState.units[i], 1);
                        if (GameState.isEnemy(GameState.units[i]) && GameState.distance(GameState.centerX(GameState.units[i]) - GameState.centerX(unit), GameState.centerY(GameState.units[i]) - GameState.centerY(unit)) <= 53)
                          GameState.sendEvent(GameState.units[i], 1017, GameState.getHealth(GameState.units[i]), GameState.centerX(GameState.units[i]) > GameState.centerX(unit) ? 1536 : -1536, -1792, unit);
                        i++;
                        // Stops at the table end as well, so a completely full table is safe to
                        // scan.
                        if (i >= GameState.units.length)
                          break;
                      }
                      if (GameState.distance(((int[]) GameState.hero[0])[7] - ((int[]) unit[0])[7], ((int[]) GameState.hero[0])[8] - ((int[]) unit[0])[8]) <= 50 && !GameState.hasOption(unit, 64) && !GameState.hasOption(unit, 256))
                        GameState.sendEvent(GameState.hero, 1003, 160, 0, 0, unit);
                    }
                  }
                  break;
              }
              break;
            case 2:
              switch (((int[]) unit[0])[19])
              {
                case 1:
                  GameState.release(unit);
                  GameState.stopMotion(unit);
                  if (GameState.hasOption(unit, 2) && GameState.ridingOn(GameState.hero) == unit)
                  {
                    ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 4)] = null;
                    ((Object[][]) GameState.hero[8])[0 + Sprites.scaleFixed(((int[]) GameState.hero[0])[5], 3)] = null;
                  }
                  GameState.playThen(unit, 3, 2);
                  break;
                case 2:
                  if (GameState.hasOption(unit, 64))
                    GameState.setActionFor(unit, 1, ((int[]) unit[7])[9]);
                  else if (GameState.hasOption(unit, 256))
                    GameState.setActionFor(unit, 3, ((int[]) unit[7])[9]);
                  else if (GameState.hasOption(unit, 16))
                    GameState.triggerById(unit, ((int[]) unit[7])[9]);
                  GameState.remove(unit);
                  break;
              }
              break;
            case 7:
              // Hits shake the screen only for kinds other than 0 and 8. Those two kinds answer
              // false.
              if (((int[]) unit[7])[3] != 0 && ((int[]) unit[7])[3] != 8)
              {
                GameState.startShake(4);
                break;
              }
              return false;
            case 8:
              return false;
            case 1002:
            case 1005:
              // Kinds 0 and 8 take damage but never break.
              GameState.addHealth(unit, -GameState.damage);
              if (GameState.getHealth(unit) <= 0 && ((int[]) unit[7])[3] != 0 && ((int[]) unit[7])[3] != 8)
                GameState.changeState(unit, 1);
              break;
          }
          return true;
        }
      case 8:
        return GameState.handleDoorEvent(unit, event, comp_idx);
      case 9:
        if (GameState.currentAction(unit) == 4)
          return true;
        if (GameState.hasOption(unit, 2))
          return BattleAi.updateUnit(unit, event, offset);
        return Renderer.updateFollower(unit, event, offset);
      case 10:
        {
          if (event != -1 && event != -2)
          {
            if (event == 0)
            {
              Object[] obTarget = Board.focusUnit;
              Object[] trigger = ((Object[][]) unit[8])[0];
              Object[] trigger2 = ((Object[][]) unit[8])[1];
              switch (((int[]) unit[0])[19])
              {
                case 0:
                  if (GameState.overlaps((int[]) Board.focusUnit[9], (int[]) unit[9]))
                  {
                    boolean nearRight = GameState.facingRight(trigger);
                    int cellX = nearRight ? GameState.alignToGrid(((int[]) trigger[9])[2]) + 15 : GameState.alignToGrid(((int[]) trigger[9])[0]);
                    int cellY = GameState.alignToGrid(((int[]) trigger[9])[3]) - 1;
                    // Pressing the key for the direction being faced skips the launch for this
                    // tick.
                    if (nearRight && Board.keyPressed(13) || !nearRight && Board.keyPressed(15))
                      break;
                    if (GameState.hasOption(unit, 64))
                    {
                      GameState.moveTo(obTarget, cellX, cellY);
                      GameState.attachTo(unit, obTarget);
                    }
                    else
                    {
                      // Without option 64, the focus unit is placed at the cell and thrown at 2048
                      // (8 px per frame) toward its side.
                      GameState.enterState(obTarget, 65536, 7);
                      GameState.stopMotion(obTarget);
                      if (nearRight)
                        GameState.faceRight(obTarget);
                      else
                        GameState.faceLeft(obTarget);
                      GameState.moveTo(obTarget, cellX, cellY);
                      GameState.setSpeedX(obTarget, nearRight ? 2048 : -2048);
                      Board.spawnEffect(cellX - ScreenLayout.HALF_WIDTH, cellY - ScreenLayout.HALF_HEIGHT - (ScreenLayout.HALF_HEIGHT >> 1), -1, 3, 2);
                      Board.startSound(25);
                    }
                    GameState.changeState(trigger, 1);
                    if (trigger2 != null)
                      GameState.changeState(trigger2, 5);
                    if (((Object[][]) trigger[8])[1] != null)
                      GameState.changeState(((Object[][]) trigger[8])[1], 4);
                  }
                  break;
                case 1:
                  // The unit re-arms once the focus unit has left state 7.
                  if (((int[]) obTarget[0])[19] != 7)
                  {
                    GameState.changeState(unit, 0);
                    if (((Object[][]) unit[8])[1] != null && ((int[]) ((Object[][]) unit[8])[1][0])[19] != 6)
                      GameState.changeState(((Object[][]) unit[8])[1], 5);
                  }
                  break;
              }
            }
            return true;
          }
          // On set-up events the two linked units are resolved lazily, only for positive ids.
          if (((Object[][]) unit[8])[0] == null && ((int[]) unit[7])[8] > 0)
            ((Object[][]) unit[8])[0] = GameState.findUnit(((int[]) unit[7])[8]);
          if (((Object[][]) unit[8])[1] == null && ((int[]) unit[7])[9] > 0)
            ((Object[][]) unit[8])[1] = GameState.findUnit(((int[]) unit[7])[9]);
          return true;
        }
      case 11:
        return EnemyLogic.updateWalker(unit, event, comp_idx, offset);
      case 12:
        return GameState.handleCarriedEvent(unit, event);
      case 13:
        return Renderer.updateCrate(unit, event);
      case 15:
        return true;
      case 17:
        return UnitStateMachine.handleSwitchEvent(unit, event);
      case 25:
        return GameState.handleLiftEvent(unit, event);
      case 27:
        return BattleAi.updateAction(unit, event, comp_idx, offset);
      case 29:
        return BattleAi.updateState(unit, event);
      case 30:
        return GameState.handleBossEvent(unit, event);
      case 32:
        return UnitStateMachine.handleHazardEvent(unit, event);
      case 33:
        return true;
      case 42:
        return BattleAi.updateTurret(unit, event);
      case 56:
        return EnemyLogic.updateFlyer(unit, event, comp_idx);
      case 57:
        return UnitStateMachine.handleGateEvent(unit, event);
      case 59:
        return EnemyLogic.updateCrawler(unit, event);
      case 62:
        return UnitStateMachine.handleBeamEvent(unit, event);
      case 63:
        return Renderer.updateBlock(unit, event);
      case 67:
        return GameState.handleChestEvent(unit, event);
      case 70:
        return GameState.handleCannonEvent(unit, event);
      case 77:
        return GameState.handleBeltEvent(unit, event);
      // Types not listed above are handled by this second switch. Type 500 ends the stage on its
      // tick, with option 2 or 4 choosing the recorded result.
      default:
        switch (((int[]) unit[0])[5])
        {
          case 500:
            if (event != 0)
              return true;
            if (GameState.hasOption(unit, 2))
              Board.results[Board.resultIndex] = 5;
            else if (GameState.hasOption(unit, 4))
              Board.results[Board.resultIndex] = 6;
            Board.endStage();
            return true;
          default:
            if (event == 0)
            {
              int cx = ((int[]) unit[0])[7] - Counter.cameraX(0);
              int cy = ((int[]) unit[0])[8] - Counter.cameraY(0);
              if ((Counter) unit[10] != null)
                ((Counter) unit[10]).setPosition(cx, cy);
            }
            return true;
        }
    }
    return false;
  }

  public static void finishEvent(Object[] unit)
  {
    // Only the low three bits of slot 16 are used as the draw transform.
    if ((Counter) unit[10] != null)
      ((Counter) unit[10]).transform = ((int[]) unit[0])[16] & 7;
    switch (((int[]) unit[0])[5])
    {
      case -13:
        GameState.drawProjectile(unit);
        break;
      case -8:
        // A non-zero tint code selects tint 2 for value 4 and tint 1 otherwise. The tint is reset
        // after drawing so later draws are unaffected.
        if (((int[]) unit[6])[7] != 0)
        {
          ((Counter) unit[10]).setTint(((int[]) unit[6])[7] == 4 ? 2 : 1);
          GameState.drawDefault(unit);
          ((Counter) unit[10]).setTint(0);
          break;
        }
        GameState.drawDefault(unit);
        break;
      case -6:
      case 500:
      case 503:
        break;
      case -4:
        GameState.drawDefault(unit);
        break;
      case 0:
        {
          if (Board.playModes[Board.playModeIndex] != 2)
            GameState.drawShadow(unit);
          ((Counter) unit[10]).setTint(0);
          GameState.overlayOf(unit).setFrame(0);
          int ameOffsetX = ((int[]) unit[0])[7] - Counter.cameraX(0);
          int ameOffsetY = ((int[]) unit[0])[8] - Counter.cameraY(0);
          ((Counter) unit[10]).setPosition(ameOffsetX, ameOffsetY);
          ((Counter) unit[10]).draw();
          // The overlay flashes on odd hero frames. It is suppressed by overlay hiding, by hero
          // slot 6[35]=3, by invincibility, and by state 6.
          if (!Board.overlayHidden && GameState.hero != null && ((int[]) GameState.hero[0])[21] % 2 == 1 && ((int[]) GameState.hero[6])[35] != 3 && GameState.invincibleTime <= 0 && ((int[]) unit[0])[19] != 6)
          {
            int action = 0;
            int frame = 8;
            boolean left = GameState.facingRight(GameState.hero) ? false : true;
            int drawUnderF = 0;
            int curAction = ((Counter) GameState.hero[10]).getAction();
            // Pick the effect frame drawn over the hero for the current action
            switch (((int[]) GameState.hero[0])[19])
            {
              case 200:
              case 201:
              case 202:
              case 203:
                // Without fire held, states 200 to 203 draw no overlay. With it, they fall through
                // to the state 3 frame choice.
                if (!GameState.firePressed)
                  break;
              case 3:
                drawUnderF = 1;
                if (curAction >= 48 && curAction <= 49)
                  frame = 9;
                else if (curAction <= 32 || curAction > 49)
                  frame = 8;
                else
                  frame = 7;
                break;
              case 305:
                action = 1;
                drawUnderF = 1;
                // State 305 uses the opposite facing from the other states.
                left = GameState.facingRight(GameState.hero) ? true : false;
                if (curAction > 71)
                {
                  if (curAction <= 81)
                    frame = 8;
                  else
                    frame = 9;
                }
                else
                  frame = 7;
                break;
            }
            if (drawUnderF != 0)
            {
              // Bit 0 comes from left. Bit 1 is added only when gravity is reversed.
              int flag2 = GameState.gravity >= 0 ? (left ? 1 : 0) : (left ? 1 : 0) | 2;
              if (((int[]) GameState.hero[6])[35] == 1)
                Board.layers[10].setDrawMode(2);
              int[] box = GameState.actionBox(GameState.hero, GameState.tempBox, curAction, ((Counter) GameState.hero[10]).getFrame(), action);
              // The overlay is centred on the midpoint of the action box.
              int boxCenterX = box[0] + box[2] >> 1;
              int boxCenterY = box[1] + box[3] >> 1;
              Board.layers[10].drawFrame(Board.graphics, frame, boxCenterX - Counter.cameraX(0), boxCenterY - Counter.cameraY(0), flag2);
              Board.layers[10].setDrawMode(0);
            }
          }
        }
        break;
      case 1:
        GameState.drawDefault(unit);
        break;
      case 9:
        GameState.drawFollower(unit);
        break;
      case 11:
        GameState.drawWalker(unit);
        break;
      case 12:
        {
          int offsetX = ((int[]) unit[0])[7] - Counter.cameraX(0);
          int offsetY = ((int[]) unit[0])[8] - Counter.cameraY(0);
          if (GameState.hasOption(unit, 2))
          {
            if ((((int[]) unit[7])[13] & 4) != 0)
            {
              offsetX = ((int[]) unit[9])[0] - Counter.cameraX(0);
              offsetY = ((int[]) unit[9])[1] - Counter.cameraY(0);
            }
            else
            {
              offsetX = ((int[]) ((Object[][]) unit[8])[0][0])[7] - Counter.cameraX(0);
              offsetY = ((int[]) ((Object[][]) unit[8])[0][9])[1] - 30 - Counter.cameraY(0);
            }
          }
          ((Counter) unit[10]).setPosition(offsetX, offsetY);
          ((Counter) unit[10]).draw();
        }
        break;
      case 13:
        GameState.drawCrate(unit);
        break;
      case 27:
        GameState.drawBattler(unit);
        break;
      case 30:
        GameState.drawBoss(unit);
        // Boss and crawler types return here, so they skip the debug draw below.
        return;
      case 32:
        GameState.drawHazard(unit);
        break;
      case 56:
        GameState.drawFlyer(unit);
        break;
      case 59:
        GameState.drawCrawler(unit);
        return;
      case 62:
        GameState.drawBeam(unit);
        break;
      case 63:
        // Sets overlay frame 1, then falls through into the default draw.
        GameState.overlayOf(unit).setFrame(1);
      default:
        GameState.drawDefault(unit);
        break;
      case 67:
        GameState.drawChest(unit);
        break;
      case 501:
        Counter.beginLayer(0, Board.overlayColor, Board.overlayAlpha);
        Counter.drawLayer(Board.graphics, 0, 24, 0);
        break;
      case 506:
        Board.setColor(0);
        Board.fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
        break;
    }
    // In board states 17 and 25 a debug overlay is drawn after each unit.
    if (Board.state == 17 || Board.state == 25)
      GameState.drawDebug(unit);
  }

  // Processing priority by unit type; lists are kept in ascending order of it.
  private static int getPriority(Object[] unit)
  {
    // Lower numbers come earlier in a list. Type 17 with kind 0 and option 1 sorts after every
    // other type 17.
    switch (((int[]) unit[0])[5])
    {
      case -8:
      case -2:
        return 200;

      case -3:
        return 301;

      case 0:
        return 100;

      case 2:
      case 3:
      case 4:
      case 57:
        return 20;

      case 8:
        return 30;

      case 17:
        if (((int[]) unit[7])[10] == 0 && GameState.hasOption(unit, 1))
        {
          return 900;
        } else
        {
          return 899;
        }

      case 500:
      case 501:
      case 503:
        return 15;

      default:
        if (GameState.isEnemy(unit))
        {
          return 300;
        } else
        {
          return 200;
        }
    }
  }

  /**
   * Flag 4096 marks a locked unit. processAll also treats it as pending.
   */
  public static boolean isLocked(Object[] unit)
  {
    return GameState.hasFlag(unit, 4096);
  }
  
  /**
   * Tries to place the unit on a ledge one cell ahead in its facing direction, using 15 px cells
   * and half-cell (7 px) offsets. The ledge tile must be 21, 23 or 25. The nearby cells must be
   * clear as tested. On success the unit is snapped and enters state 5 of group 65536.
   */
  static boolean tryPlaceAt(Object[] unit)
  {
    int dir = GameState.gravity >= 0 ? 1 : -1;
    int fd = GameState.gravity >= 0 ? 2 : -2;
    int r2 = GameState.gravity >= 0 ? (((int[]) unit[9])[1] - 7) / 15 + 1
        : (((int[]) unit[9])[3] + 7) / 15 - 1;
    int c2, ca, cc;
    if (GameState.facingLeft(unit))
    {
      c2 = (((int[]) unit[9])[0] - 7) / 15;
      ca = c2 + 1;
      cc = c2 - 1;
    }
    else
    {
      c2 = (((int[]) unit[9])[2] + 7) / 15;
      ca = c2 - 1;
      cc = c2 + 1;
    }
    // Tiles below 18 do not count as a ledge here, so the row one cell further along gravity is
    // tried.
    if (Board.tileAt(c2, r2) < 18)
      r2 += GameState.gravity >= 0 ? 1 : -1;
    int b = Board.tileAt(c2, r2);
    if (b != 21 && b != 25 && b != 23 || Board.tileAt(c2, r2 - dir) >= 12 || Board.tileAt(ca, r2) >= 12
        || Board.tileAt(ca, r2 - dir) >= 12 || Board.tileAt(cc, r2 - dir) >= 18 || Board.tileAt(ca, r2 + dir) >= 12
        || Board.tileAt(ca, r2 + fd) >= 12)
      return false;
    // The unit is placed 6 px inside the wall side of the cell, and 1 px outside the cell row
    // along gravity.
    GameState.setX(unit, GameState.facingLeft(unit) ? c2 * 15 + 15 - 6 : c2 * 15 + 6);
    GameState.setY(unit, GameState.gravity >= 0 ? r2 * 15 - 1 : r2 * 15 + 15 + 1);
    GameState.enterState(unit, 65536, 5);
    GameState.stopMotion(unit);
    return true;
  }

  public static void updateMovement(Object[] oUnit, boolean isPlayer)
  {
    // Fast movement: trace the path and stop at the first solid cell
    boolean fastX = Math.abs(((int[]) oUnit[0])[2]) >= 14 << 8;
    boolean fastY = Math.abs(((int[]) oUnit[0])[3]) >= 14 << 8;
    if (fastX || fastY)
    {
      boolean steep = fastY && ((int[]) oUnit[0])[5] == 0
          && (((int[]) oUnit[0])[18] == 131072 || ((int[]) oUnit[0])[18] == 196608) && ((int[]) oUnit[0])[3] < 0;
      int[] cells;
      if (steep)
        cells = UnitStateMachine.traceLine(((int[]) oUnit[0])[0] + GameState.centerX(oUnit) - ((int[]) oUnit[0])[7],
            ((int[]) oUnit[0])[3] >= 0 ? ((int[]) oUnit[0])[1]
            : ((int[]) oUnit[0])[1] + ((int[]) oUnit[9])[1] - ((int[]) oUnit[0])[8], GameState.centerX(oUnit),
            ((int[]) oUnit[0])[13] >= 0 ? ((int[]) oUnit[0])[8] : ((int[]) oUnit[9])[1]);
      else
        cells = UnitStateMachine.traceLine(((int[]) oUnit[0])[0] + GameState.centerX(oUnit) - ((int[]) oUnit[0])[7], ((int[]) oUnit[0])[1], GameState.centerX(oUnit),
            ((int[]) oUnit[0])[8]);
      // cells[0] holds the count, and entries start at index 2. Each entry packs x in the high 16
      // bits and y in the low 16 bits.
      for (int n = 2; n <= cells[0]; n++)
      {
        int cellX = cells[n] >> 16;
        int cellY = cells[n] & 0xffff;
        int tile = Board.tileAt(cellX, cellY);
        if (tile < 12)
          continue;
        int px = cellX * 15;
        int py = cellY * 15;
        int snapX;
        int snapY;
        // Slopes snap to the cell centre. Walls place the bounding-box edge 1 px inside the cell
        // on the entry side.
        if (GameState.isSlope(tile) && !steep)
        {
          snapX = px + 7;
          snapY = py + 7;
        }
        else
        {
          snapX = ((int[]) oUnit[0])[2] >= 0 ? px + 1 + (((int[]) oUnit[0])[7] - ((int[]) oUnit[9])[2])
              : px + 15 - 2 + (((int[]) oUnit[0])[7] - ((int[]) oUnit[9])[0]);
          if (steep)
            snapY = ((int[]) oUnit[0])[3] >= 0 ? py + 1 + (((int[]) oUnit[0])[8] - ((int[]) oUnit[9])[3])
                : py + 15 - 2 + (((int[]) oUnit[0])[8] - ((int[]) oUnit[9])[1]);
          else
            snapY = py + 1 + (((int[]) oUnit[0])[8] - ((int[]) oUnit[9])[3]);
        }
        // Only the fast axis is snapped, and only the first solid cell on the path counts.
        if (fastX)
          GameState.setX(oUnit, snapX);
        if (fastY)
          GameState.setY(oUnit, snapY);
        break;
      }
      GameState.updateBounds(oUnit);
    }
    int slope = UnitStateMachine.slopeOffset(oUnit);
    int jumpState = ((int[]) oUnit[9])[1];
    int leftCellState = 0;
    int rightCellState = 0;
    boolean topHit = false;
    boolean leftBlocked = false;
    boolean rightBlocked = false;
    int centerX = ((int[]) oUnit[0])[7] / 15;
    int topY = (((int[]) oUnit[9])[1] - 1) / 15;
    int centerTopCell = Board.tileAt(centerX, topY);
    int centerBottomX = ((int[]) oUnit[0])[7] / 15;
    int bottomY = (((int[]) oUnit[9])[3] + 1) / 15;
    int centerBottomCell = Board.tileAt(centerBottomX, bottomY);
    // With reversed gravity the head and feet cells swap
    if (GameState.gravity < 0)
    {
      int swap = centerTopCell;
      centerTopCell = centerBottomCell;
      centerBottomCell = swap;
    }
    if (GameState.gravityEnabled)
    {
      // Pushes the unit up by the slope offset when its feet are in solid ground while it moves
      // with gravity.
      if (centerBottomCell >= 12 && Sprites.sameSign(((int[]) oUnit[0])[13], GameState.gravity))
      {
        ((int[]) oUnit[0])[8] -= slope;
        if (!Sprites.sameSign(((int[]) oUnit[0])[13], GameState.gravity))
          GameState.setSpeedY(oUnit, ((int[]) oUnit[0])[13] >> 1);
      }
      else if (centerTopCell >= 12 && centerTopCell != 23)
      {
        topHit = true;
        ((int[]) oUnit[0])[8] += GameState.gravity >= 0 ? 15 - (jumpState - 1) % 15 : (((int[]) oUnit[9])[3] + 1) % 15;
        if (!Sprites.sameSign(((int[]) oUnit[0])[13], GameState.gravity))
          GameState.setSpeedY(oUnit, ((int[]) oUnit[0])[13] >> 1);
      }
    }
    GameState.updateBounds(oUnit);
    int leftX = ((int[]) oUnit[9])[0] - 1;
    int rightX = ((int[]) oUnit[9])[2] + 1;
    int scanTop = ((int[]) oUnit[9])[1];
    int scanBottom = ((int[]) oUnit[9])[3] - 7;
    // The scan stops 7 px above the feet so floor or slope cells are not taken as walls. Tile 20
    // blocks only type 0.
    for (int row = scanTop / 15; row <= scanBottom / 15; row++)
    {
      int leftCellStateTemp = Board.tileAt(leftX / 15, row);
      if (leftCellStateTemp > leftCellState)
      {
        leftCellState = leftCellStateTemp;
        if (leftCellStateTemp >= 12 && !GameState.isSlope(leftCellState) && leftCellState != 23)
          leftBlocked = true;
      }
      if (((int[]) oUnit[0])[5] == 0 && leftCellStateTemp == 20)
        leftBlocked = true;
      int rightCellStateTemp = Board.tileAt(rightX / 15, row);
      if (rightCellStateTemp > rightCellState)
      {
        rightCellState = rightCellStateTemp;
        if (rightCellStateTemp >= 12 && !GameState.isSlope(rightCellState) && rightCellState != 23)
          rightBlocked = true;
      }
      if (((int[]) oUnit[0])[5] == 0 && rightCellStateTemp == 20)
        rightBlocked = true;
      if (leftBlocked || rightBlocked)
        break;
    }
    // Walls on both sides, or on neither, leave x unchanged.
    if (leftBlocked == rightBlocked)
    {
      rightBlocked = false;
      leftBlocked = false;
    }
    else if (((int[]) oUnit[0])[12] <= 0)
    {
      if (leftBlocked)
      {
        ((int[]) oUnit[0])[7] += 15 - (leftX + 15) % 15 - 1;
        int expectedY = UnitStateMachine.slopeOffset(oUnit);
        if (GameState.gravityEnabled && centerBottomCell >= 12)
          ((int[]) oUnit[0])[8] -= expectedY;
      }
      else
      {
        ((int[]) oUnit[0])[7] -= rightX % 15;
        int expectedY = UnitStateMachine.slopeOffset(oUnit);
        if (GameState.gravityEnabled && centerBottomCell >= 12)
          ((int[]) oUnit[0])[8] -= expectedY;
      }
    }
    else if (rightBlocked)
    {
      ((int[]) oUnit[0])[7] -= rightX % 15;
      int expectedY = UnitStateMachine.slopeOffset(oUnit);
      if (GameState.gravityEnabled && centerBottomCell >= 12)
        ((int[]) oUnit[0])[8] -= expectedY;
    }
    else
    {
      ((int[]) oUnit[0])[7] += 15 - (leftX + 15) % 15 - 1;
      int expectedY = UnitStateMachine.slopeOffset(oUnit);
      if (GameState.gravityEnabled && centerBottomCell >= 12)
        ((int[]) oUnit[0])[8] -= expectedY;
    }
    GameState.updateBounds(oUnit);
    // Collision results are published only for the focus unit. Code reading blockedLeft or
    // blockedRight after calling this for another unit sees stale values.
    if (oUnit == Board.focusUnit)
    {
      GameState.lastFloorTile = centerBottomCell;
      GameState.lastLeftTile = leftCellState;
      GameState.lastRightTile = rightCellState;
      GameState.hitCeiling = topHit;
      GameState.blockedLeft = leftBlocked;
      GameState.blockedRight = rightBlocked;
    }
  }

  static void applyState(Object[] unit, int idx, int arg)
  {
    // Any pending chain is dropped whenever a state is applied.
    GameState.chainActive = false;
    GameState.chainTarget = null;
    switch (idx)
    {
      case 131072:
        {
          // Status 4 halves gravity, and further down it also halves jump and run speeds.
          boolean wagabi = GameState.hasStatus(4);
          GameState.setAcceleration(unit, ((int[]) unit[0])[10], wagabi ? GameState.gravity >> 1 : GameState.gravity);
          GameState.setOverlayIndex(unit, 0);
        }
        break;
    }
    switch (((int[]) unit[0])[18])
    {
      case 131072:
        {
          boolean wasala = GameState.hasStatus(4);
          switch (((int[]) unit[0])[19])
          {
            case 200:
              if (!GameState.isOnGround(unit) && !GameState.airControl)
              {
                GameState.changeState(unit, 201);
                break;
              }
              // Without an air jump, or with key 7 or 9 held, an airborne jump plays action 1. The
              // one air jump is consumed here.
              if (!GameState.airJumpAvailable && !GameState.isOnGround(unit) || (Board.keyPressed(7) || Board.keyPressed(9)) && !GameState.isOnGround(unit))
                GameState.playThen(unit, 1, 201);
              else if (GameState.airJumpAvailable && !GameState.isOnGround(unit))
              {
                GameState.airJumpAvailable = false;
                GameState.playThen(unit, 0, 201);
              }
              else
                GameState.playThen(unit, 15, 201);
              {
                int speed = !GameState.leftPressed && !GameState.rightPressed ? 0 : 1536;
                if (GameState.leftPressed)
                  GameState.faceLeft(unit);
                if (GameState.rightPressed)
                  GameState.faceRight(unit);
                Board.playSound(24);
                // Gravity strictly between 256 and 512 scales the jump by easeScale of its ratio
                // to 768.
                if (GameState.gravity < 768 - (1 << 8) && GameState.gravity > 768 - (2 << 8))
                {
                  int k = Board.easeScale((GameState.gravity << 16) / 768);
                  GameState.launch(unit, speed * k >> 8, k * -3584 >> 8);
                }
                else
                  GameState.launch(unit, wasala ? speed >> 1 : speed, wasala ? -1792 : -3584);
              }
              break;

            case 201:
              GameState.setAction(unit, 16);
              break;

            case 202:
            case 204:
              GameState.playThen(unit, GameState.currentAction(unit) == 63 ? 62 : 17, 203);
              break;

            case 203:
              GameState.setAction(unit, 18);
              break;

            case 205:
              {
                GameState.setAcceleration(unit, 0, ((int[]) unit[0])[11]);
                GameState.playWithFlags(unit, 4, 202);
                GameState.setSpeed(unit, GameState.knockbackX, GameState.knockbackY);
                GameState.invincibleTime = 16;
                GameState.addHealth(unit, -GameState.damage);
                // Health at 0 or below goes straight to death state 701 in group 458752.
                if (GameState.getHealth(unit) <= 0)
                  GameState.enterState(unit, 458752, 701);
                Object[] effect = GameState.spawn(-6, 0, 0);
                ((int[]) effect[0])[18] = 6;
                Board.playSound(13);
              }
              break;
          }
        }
        break;

      case 524288:
        GameState.handleGrab(unit);
        break;

      default:
        switch (((int[]) unit[0])[19])
        {
          case 0:
            GameState.stopMotion(unit);
            if (GameState.previousState(unit) != 3 && GameState.previousState(unit) != 8)
            {
              GameState.setAction(unit, 0);
              break;
            }
            // Returning from state 3 or 8 keeps the pose by remapping the action: below 48 it adds
            // 13, otherwise 6.
            if (GameState.currentAction(unit) < 48)
              GameState.setAction(unit, GameState.currentAction(unit) + 40 - 27);
            else
              GameState.setAction(unit, GameState.currentAction(unit) + 59 - 53);
            break;

          case 1:
            {
              if (GameState.rightHeld)
                GameState.faceRight(unit);
              else if (GameState.leftHeld)
                GameState.faceLeft(unit);
              int speed = GameState.hasStatus(4) ? 1024 : 2048;
              GameState.setAcceleration(unit, 0, 0);
              GameState.setAction(unit, 2);
              GameState.launch(unit, speed, 0);
            }
            break;

          case 2:
            GameState.playThen(unit, 0, 0);
            break;

          case 3:
            GameState.stopMotion(unit);
            GameState.attachOverlay(unit, 27, -86065491);
            GameState.setOverlayFrame(unit, 0, 27);
            ((int[]) unit[6])[40] = 0;
            ((int[]) unit[0])[21]++;
            break;

          case 4:
            GameState.stopMotion(unit);
            GameState.playThen(unit, 19, 0);
            break;

          case 5:
            GameState.stopCharge();
            GameState.deferState(unit, 8, 65536, 0);
            break;

          case 6:
            {
              if (GameState.lastHitEvent == 1028)
                GameState.setOption(unit, Integer.MIN_VALUE);
              GameState.playWithFlags(unit, 4, 0);
              GameState.stopMotion(unit);
              GameState.invincibleTime = 16;
              GameState.addHealth(unit, -GameState.damage);
              if (GameState.getHealth(unit) <= 0)
                GameState.enterState(unit, 458752, 701);
              Board.playSound(13);
              Object[] effect = GameState.spawn(-6, 0, 0);
              ((int[]) effect[0])[18] = 6;
            }
            break;

          case 7:
            GameState.setAction(unit, 2);
            break;

          case 8:
            break;

          case 9:
            {
              GameState.setAcceleration(unit, 0, 0);
              GameState.playThen(unit, 9, 10);
              // Runs collision first so the blocked flags are current. They are written only when
              // the unit is Board.focusUnit.
              Sprites.updateMovement(unit, true);
              boolean rol = GameState.facingRight(unit) ? GameState.blockedRight : GameState.blockedLeft;
              int speed = GameState.hasStatus(4) ? 1408 : 2816;
              if (rol)
              {
                if (GameState.facingLeft(unit) && Board.keyDown(15))
                {
                  GameState.faceRight(unit);
                  GameState.launch(unit, speed, 0);
                }
                else if (GameState.facingRight(unit) && Board.keyDown(13))
                {
                  GameState.faceLeft(unit);
                  GameState.launch(unit, speed, 0);
                }
                else
                  GameState.changeState(unit, 11);
              }
              else
              {
                if (Board.keyDown(13))
                  GameState.faceLeft(unit);
                else if (Board.keyDown(15))
                  GameState.faceRight(unit);
                GameState.launch(unit, speed, 0);
                Board.playSound(24);
              }
            }
            break;

          case 10:
            GameState.setAction(unit, 10);
            break;

          case 11:
            GameState.stopMotion(unit);
            GameState.playThen(unit, 11, 0);
            break;

          case 14:
            GameState.stopMotion(unit);
            GameState.playThen(unit, 13, 0);
            break;

          case 17:
            GameState.stopMotion(unit);
            GameState.setAction(unit, 0);
            break;

          case 302:
            GameState.stopCharge();
            GameState.charging = false;
            if (GameState.previousState(unit) == 305)
              GameState.setAction(unit, GameState.currentAction(unit) + 40 - 27);
            GameState.stopMotion(unit);
            break;

          case 305:
            GameState.attachOverlay(unit, 76, 302);
            GameState.setOverlayFrame(unit, 1, 76);
            break;

          case 701:
            GameState.heroDead = true;
            Board.playSound(24);
            GameState.invincibleTime = 0;
            GameState.onHeroDeath();
            GameState.stopMotion(unit);
            // Play mode 2 uses its own death animation and follow-up state.
            if (Board.playModes[Board.playModeIndex] == 2)
              GameState.playThen(unit, 132, 706);
            else
              GameState.playThen(unit, 5, 702);
            break;

          case 702:
            GameState.setAction(unit, 6);
            break;

          case 703:
            Board.playSound(24);
            GameState.invincibleTime = 0;
            GameState.setAction(unit, 7);
            // A unit with no vertical speed is given 768 downward before falling under 768
            // acceleration.
            if (((int[]) unit[0])[13] == 0)
              GameState.setSpeedY(unit, 768);
            GameState.setAcceleration(unit, 0, 768);
            break;

          case 706:
            GameState.release(unit);
            break;
        }
    }
  }
}
