/**
 * Runs per-frame logic, drawing, tile collision and state entry for game objects, each held as an
 * Object[] record. In a record, slot 0 is an int[] of fields such as type at index 5, mode at 18,
 * state at 19, pixel position at 7 and 8 and 8-bit fixed-point position at 14 and 15; slots 2 and
 * 3 link a doubly linked list headed in GameState.frames, and slots 6 to 10 hold a data array, a
 * parameter array, a reference array, a bounding box and a Counter for animation. handleEvent
 * routes an event to per-type logic, with event 0 as the per-frame tick, and drawUnit draws by the
 * same type field. updatePosition integrates velocity into position, updateMovement then pushes
 * the unit out of solid tiles, and applyState sets velocities and animations when a unit enters a
 * state. Shared GameState and Board fields carry input flags, gravity, the camera and collision
 * results between these methods.
 */
public final class Sprites
{
  /**
   * Unlinks the record from both chains it can sit in, the first through slots 2 (next) and 3
   * (previous) and the second through slots 4 and 5, by joining its neighbours to each other, then
   * clears its motion, state and timer fields. List heads in GameState.frames are not changed
   * here.
   */
  static void detachLinks(Object[] sprite)
  {
    // Both neighbours are read before the slots are cleared, because clearing first would lose
    // them.
    Object[] next = (Object[]) sprite[2];
    Object[] prev = (Object[]) sprite[3];
    sprite[2] = null;
    sprite[3] = null;
    // A null previous means the record was first in its chain and a null next means it was last;
    // only neighbours that exist are patched, so a lone record needs no patching at all.
    if (prev != null)
      prev[2] = next;
    if (next != null)
      next[3] = prev;
    // Same unlink for the second chain, which uses slot 4 as next and slot 5 as previous.
    Object[] secondNext = (Object[]) sprite[4];
    Object[] secondPrev = (Object[]) sprite[5];
    sprite[4] = null;
    sprite[5] = null;
    if (secondPrev != null)
      secondPrev[4] = secondNext;
    if (secondNext != null)
      secondNext[5] = secondPrev;
    ((int[]) sprite[0])[9] = 0;
    // Velocity is cleared through GameState.clearVelocity; below, the per-frame displacement in
    // fields 2 and 3 and fields 18 to 22, which include the mode, the state and the tick and time
    // counters, are zeroed directly, and field 4 gets a fixed marker value.
    GameState.clearVelocity(sprite);
    ((int[]) sprite[0])[2] = ((int[]) sprite[0])[3] = 0;
    ((int[]) sprite[0])[18] = ((int[]) sprite[0])[19] = ((int[]) sprite[0])[20] = ((int[]) sprite[0])[21] = ((int[]) sprite[0])[22] = 0;
    ((int[]) sprite[0])[4] = -86065491;
    // The data array in slot 6 and the reference array in slot 8 are emptied in place rather than
    // replaced, so their lengths are kept; a null array is skipped.
    if ((int[]) sprite[6] != null)
      for (int i = 0; i < ((int[]) sprite[6]).length; i++)
        ((int[]) sprite[6])[i] = 0;
    if ((Object[][]) sprite[8] != null)
      for (int i = 0; i < ((Object[][]) sprite[8]).length; i++)
        ((Object[][]) sprite[8])[i] = null;
    // Resets the Counter's animation to -1, -1; records without a Counter skip this.
    if ((Counter) sprite[10] != null)
      ((Counter) sprite[10]).setAnimation(-1, -1);
  }

  /**
   * Sets all twenty pressed and held key flags in GameState to false, covering the four straight
   * directions, the four diagonals, action and fire, then has Board clear its own key state.
   * Pressed and held are cleared together, so after this call no key reads as down either way.
   */
  public static void resetFlags()
  {
    GameState.keyUpPressed = false;
    GameState.keyDownPressed = false;
    GameState.keyUpLeftPressed = false;
    GameState.keyActionPressed = false;
    GameState.keyUpRightPressed = false;
    GameState.keyUpHeld = false;
    GameState.keyDownHeld = false;
    GameState.keyUpLeftHeld = false;
    GameState.keyLeftPressed = false;
    GameState.keyRightPressed = false;
    GameState.keyLeftHeld = false;
    GameState.keyRightHeld = false;
    GameState.keyActionHeld = false;
    GameState.keyUpRightHeld = false;
    GameState.keyFireHeld = false;
    GameState.keyFirePressed = false;
    GameState.keyDownLeftPressed = false;
    GameState.keyDownLeftHeld = false;
    GameState.keyDownRightPressed = false;
    GameState.keyDownRightHeld = false;
    Board.clearKeys();
  }
  
  /**
   * Searches only the chain headed by frames[2], following the next link in slot 2. A negative
   * id returns null without scanning. If ids repeat, the first match in chain order wins.
   */
  public static Object[] findById(int id)
  {
    if (id < 0)
      return null;
    for (Object[] sprite = GameState.frames[2]; sprite != null; sprite = (Object[]) sprite[2])
      if (((int[]) sprite[0])[6] == id)
        return sprite;
    return null;
  }
  
  /**
   * Drops the 8 fractional bits of a fixed-point value. The arithmetic shift rounds toward
   * negative infinity, so 384 gives 1 and -1 gives -1, not 0.
   */
  public static int fromFixed(int value)
  {
    return value >> 8;
  }
  
  /**
   * Converts whole pixels to 8-bit fixed point, so 3 becomes 768. Inputs beyond about plus or
   * minus 8388607 lose their top bits.
   */
  public static int toFixed(int value)
  {
    return value << 8;
  }
  
  /**
   * Forwards unchanged to childSlotOffset; no fixed-point scaling happens. handleEvent uses it to
   * pick, by unit type, which index of the reference array in slot 8 to read or write.
   */
  public static int scaleFixed(int row, int col)
  {
    return Sprites.childSlotOffset(row, col);
  }
  
  /**
   * Reads a per-row table from GameState.byteDataA. Rows fold so negatives follow the non-negative
   * ones, columns are 1-based, and each row holds (Config.COLUMNS.length + 1) / 2 + 1 entries.
   * With 9 columns the stride is 6, so row 3, column 2 reads index 3 * 6 + 1 = 19. The column is
   * not range-checked, so it is expected to lie between 1 and the stride.
   */
  public static int childSlotOffset(int row, int col) {
    // Negative rows map past the last non-negative row: -1 becomes ROW_COUNT and -2 becomes
    // ROW_COUNT + 1.
    int adjustedRow = (row >= 0) ? row : -row + Config.ROW_COUNT - 1;
    int rowStride = (Config.COLUMNS.length + 1) / 2 + 1;
    // Folded rows of ROW_COUNT + 14 or more return 0 instead of reading the table.
    if (adjustedRow < Config.ROW_COUNT + 14)
      return GameState.byteDataA[adjustedRow * rowStride + col - 1];
    return 0;
  }

  public static int intSlotOffset(int row, int col) {
    // Uses the same row mapping and stride as childSlotOffset, but reads bitmapBytes.
    int adjustedRow = (row >= 0) ? row : -row + Config.ROW_COUNT - 1;
    int rowStride = (Config.COLUMNS.length + 1) / 2 + 1;
    if (adjustedRow < Config.ROW_COUNT + 14)
      return GameState.bitmapBytes[adjustedRow * rowStride + col - 1];
    return 0;
  }

  /**
   * The y difference is negated before the angle lookup, so a target with a smaller y than the
   * source gives a positive y component; going from (0, 10) to (0, 0) passes (0, 10).
   */
  public static int angleTo(int ax, int ay, int bx, int by)
  {
    return GameState.computeAngleIndex(bx - ax, -(by - ay));
  }

  /**
   * Returns the shared GameState.cameraOffset array, so the next call overwrites the result. Copy
   * the values if they must survive. For example, v=512 with cos=256 gives x=512.
   */
  public static int[] computeOffset(int v, int angle)
  {
    int[] out = GameState.cameraOffset;
    // The product is formed before the shift, so the 8-bit fraction of the trigonometric value is
    // kept: v=512 with sin=128 gives y=256. A large v can overflow the product.
    int x = v * Board.cos(angle) >> 8;
    int y = v * Board.sin(angle) >> 8;
    out[0] = x;
    out[1] = y;
    return out;
  }

  /**
   * Tile codes from 12 up count as solid; updateMovement and tryGrabLedge compare against the same
   * 12 directly.
   */
  public static boolean isBlocked(int type)
  {
    return type >= 12;
  }

  /**
   * Column comes first, matching every Board.tileAt call in this class.
   */
  public static int getCellState(int col, int row)
  {
    return Board.tileAt(col, row);
  }
  
  /**
   * For type 1 returns a point 8 pixels inside the box on the side the unit faces: with a box from
   * x=100 to x=140, facing right gives 132 and facing left gives 108. Every other type uses the
   * box centre from GameState.getCenterX.
   */
  public static int getEdgeCoord(Object[] unit)
  {
    switch (((int[]) unit[0])[5])
    {
      case 1:
        if (GameState.isFacingRight(unit))
          return ((int[]) unit[9])[2] - 8;
        return ((int[]) unit[9])[0] + 8;
      default:
        return GameState.getCenterX(unit);
    }
  }
  
  /**
   * Delivers an event to the object with the given id. The chain searched by findById is tried
   * first and a hit there gets GameState.resolveAction. Otherwise GameState.findById is used: a
   * type 2 unit receives command 1004, its firing event in handleEvent, a type 3 unit with option
   * 1 turns to face by option 32, and any other found object wakes its Board slot. Ids of zero or
   * below, and ids neither lookup finds, do nothing.
   */
  public static void postEvent(Object[] unit, int targetId)
  {
    if (targetId <= 0)
      return;
    Object[] target = Sprites.findById(targetId);
    if (target != null)
    {
      GameState.resolveAction(target, unit);
      return;
    }
    target = GameState.findById(targetId);
    if (target != null)
    {
      if (((int[]) target[0])[5] == 2)
      {
        GameState.dispatchCommand(target, 1004, 0, 0, 0, unit);
        return;
      }
      // A type 3 unit without option 1 does not return here and goes on to the slot wake-up below.
      if (((int[]) target[0])[5] == 3 && GameState.hasFlag(target, 1))
      {
        if (GameState.testFlag(target, 32))
          GameState.faceRight(target);
        else
          GameState.faceLeft(target);
        return;
      }
      Board.wakeSlot(Board.findSlotIndex(targetId));
    }
  }
  
  /**
   * Zero counts as matching either sign: sameSign(0, -5) and sameSign(3, 0) are true, and only
   * strictly opposite signs such as 2 and -1 give false.
   */
  public static final boolean sameSign(int a, int b)
  {
    return (a >= 0 && b >= 0) || (a <= 0 && b <= 0);
  }

  /**
   * Clears the pending flag 1024 once the unit's box is back in bounds; processAll is what sets
   * that flag.
   */
  static void processPending(Object[] unit)
  {
    if (GameState.testFlag(unit, 1024) && GameState.rectInBounds((int[]) unit[9]))
      GameState.disableFlag(unit, 1024);
  }

  /**
   * Walks GameState.candidateObjects up to the first null entry and sets flag 1024 on each unit
   * that carries flag 32 or flag 4096, or that lacks flag 512 and has a box out of bounds. Only
   * the out-of-bounds case draws debug output, and only in Board state 17 or 25.
   */
  static void processAll(int dummy)
  {
    for (int i = 0; i < GameState.candidateObjects.length && GameState.candidateObjects[i] != null; i++)
    {
      Object[] unit = GameState.candidateObjects[i];
      if (!GameState.testFlag(unit, 32) && !GameState.testFlag(unit, 4096))
      {
        if (!GameState.testFlag(unit, 512) && !GameState.rectInBounds((int[]) unit[9]))
        {
          GameState.enableFlag(unit, 1024);
          if (Board.state == 17 || Board.state == 25)
            GameState.drawDebug(unit);
        }
      }
      else
        GameState.enableFlag(unit, 1024);
    }
  }
  
  // Keeps the list in ascending priority order.
  static void insertSorted(Object[] unit, int slot)
  {
    Object[] prev = null;
    Object[] curr;
    // The strict comparison stops at the first unit whose priority is equal or higher, so a new
    // unit is placed ahead of units of the same priority. Inserting priority 100 into 20, 100, 200
    // stops at the existing 100 and links the new unit between 20 and it.
    for (curr = GameState.frames[slot]; curr != null && Sprites.getPriority(unit) > Sprites.getPriority(curr); curr = (Object[]) curr[2])
      prev = curr;
    // The new unit's own links are set before its neighbours point at it; a null previous means it
    // becomes the head stored in GameState.frames.
    unit[3] = prev;
    unit[2] = curr;
    if (prev == null)
      GameState.frames[slot] = unit;
    else
      prev[2] = unit;
    if (curr != null)
      curr[3] = unit;
  }
  
  /**
   * Only removes the unit from list 1 through GameState.removeFromList; nothing here adds it back.
   */
  static void requeue(Object[] unit)
  {
    GameState.removeFromList(unit, 1);
  }
  
  /**
   * Advances one unit by a frame in 8-bit fixed point. The pixel position in fields 7 and 8 is
   * first saved to fields 0 and 1, which updateMovement uses as the start of its path trace, and
   * the fixed position in fields 14 and 15 is shifted by whole pixels to match 7 and 8 while its
   * fraction is kept: field 14 of 2600 (10 plus 40/256) with pixel x 12 becomes 3112. Velocity
   * sits in fields 12 and 13 and acceleration in 10 and 11.
   */
  public static void updatePosition(Object[] unit)
  {
    ((int[]) unit[0])[0] = ((int[]) unit[0])[7];
    ((int[]) unit[0])[1] = ((int[]) unit[0])[8];
    ((int[]) unit[0])[14] += (((int[]) unit[0])[7] - (((int[]) unit[0])[14] >> 8)) << 8;
    ((int[]) unit[0])[15] += (((int[]) unit[0])[8] - (((int[]) unit[0])[15] >> 8)) << 8;
    // Flag 1048576 marks a unit carried by something else; the carrier velocity from
    // GameState.readPosition is added for this step only.
    if (GameState.testFlag(unit, 1048576))
    {
      int carrierVelocity[] = GameState.readPosition(unit);
      ((int[]) unit[0])[12] += carrierVelocity[0];
      ((int[]) unit[0])[13] += carrierVelocity[1];
    }
    // With no velocity and no acceleration the displacement fields are zeroed and the fixed
    // position stays as synced above.
    if (((int[]) unit[0])[12] == 0 && ((int[]) unit[0])[13] == 0 && ((int[]) unit[0])[10] == 0 && ((int[]) unit[0])[11] == 0)
    {
      ((int[]) unit[0])[3] = ((int[]) unit[0])[2] = 0;
      return;
    }
    // Slope following needs horizontal velocity and applies to type 0 in mode 65536 and to types
    // 11 and 59.
    boolean followSlope = ((int[]) unit[0])[12] != 0 && (((int[]) unit[0])[5] == 0 && ((int[]) unit[0])[18] == 65536 || ((int[]) unit[0])[5] == 11 || ((int[]) unit[0])[5] == 59);
    ((int[]) unit[0])[2] = (((int[]) unit[0])[12] << 1) + ((int[]) unit[0])[10] >> 1;
    ((int[]) unit[0])[3] = (((int[]) unit[0])[13] << 1) + ((int[]) unit[0])[11] >> 1;
    // The displacement just computed is (2v + a) >> 1, v plus half the acceleration, so v=512 and
    // a=64 give 544. Slow motion halves the displacement, to 272 here, but leaves velocity
    // unchanged.
    if (GameState.slowMotion)
    {
      ((int[]) unit[0])[2] = ((int[]) unit[0])[2] >> 1;
      ((int[]) unit[0])[3] = ((int[]) unit[0])[3] >> 1;
    }
    if (followSlope)
    {
      // Follow the slope of the tile under the unit
      int tileBelow = GameState.cellIndex(((int[]) unit[0])[7], ((int[]) unit[9])[3] + 1);
      // An empty cell (code 0) right under the box bottom makes the probe look one cell, 15
      // pixels, lower, so a unit just above a slope still follows it.
      if (tileBelow == 0)
        tileBelow = GameState.cellIndex(((int[]) unit[0])[7], ((int[]) unit[9])[3] + 15 + 1);
      // Slope codes set the vertical step from the horizontal one: 12 copies it, 13 negates it, 14
      // and 15 scale it by 148/256 (shifts of 7, 4 and 2 sum to 128 + 16 + 4), and 16 and 17 use
      // the negated scaled value. A horizontal step of 512 gives 296 for code 14. Other codes
      // leave the vertical step as computed.
      switch (tileBelow)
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
    // The carrier velocity added at the start is subtracted again and the flag cleared, so the
    // carrier moves the unit only in this frame and must flag it anew for the next.
    if (GameState.testFlag(unit, 1048576))
    {
      int carrierVelocity[] = GameState.readPosition(unit);
      ((int[]) unit[0])[12] -= carrierVelocity[0];
      ((int[]) unit[0])[13] -= carrierVelocity[1];
      GameState.disableFlag(unit, 1048576);
    }
  }

  /**
   * Handles one event for one unit, chosen by its type in field 5; event 0 is the per-frame tick,
   * and the meaning of other event numbers and of the return value depends on the type. Many types
   * hand the call to handlers in other classes. The types handled here keep their sub-state in
   * field 19 and read their setup from the parameter array in slot 7.
   */
  public static boolean handleEvent(Object[] unit, int event, int arg1, int arg2)
  {
    // lastIndex is reset on every call, so a stale value from an earlier event is never seen.
    GameState.lastIndex = -1;
    
    // On the tick, field 21 counts ticks and field 22 adds Board.frameStep. In slow motion both
    // advance only on even Board.frameCount values, so they run at half rate.
    if (event == 0)
    {
      if (!GameState.slowMotion)
      {
        ((int[]) unit[0])[21]++;
        ((int[]) unit[0])[22] += Board.frameStep;
      }
      else if (Board.frameCount % 2 == 0)
      {
        ((int[]) unit[0])[21]++;
        ((int[]) unit[0])[22] += Board.frameStep;
      }
    }
    switch (((int[]) unit[0])[5])
    {
      case -13:
        return GameState.handleActionEvent(unit, event);
      // Types -8, -5, -4, -3, -2 and -1 act only on the tick: any other event returns true at
      // once, while the tick breaks out of the switch and reaches the final return false.
      case -8:
        if (event != 0)
          return true;
        GameState.updateTurn(unit);
        break;
      case -7:
        return GameState.processNeighbor(unit);
      case -6:
        return true;
      case -5:
        if (event != 0)
          return true;
        break;
      // Type -4 resets its movement once its Counter reports the animation finished.
      case -4:
        if (event != 0)
          return true;
        if (((Counter) unit[10]).isFinished())
          GameState.resetMovement(unit);
        break;
      case -3:
        if (event != 0)
          return true;
        UnitStateMachine.followTarget(unit);
        break;
      case -2:
        if (event != 0)
          return true;
        UnitStateMachine.updateUnit(unit);
        break;
      case -1:
        if (event != 0)
          return true;
        Sprites.requeue(unit);
        break;
      case 0:
        return GameState.handleState(unit, event, arg1, arg2);
      case 1:
        {
          // The animation is read once, before the event is handled; state changes made below do
          // not update this local.
          int anim = ((Counter) unit[10]).getAnimation();
          switch (event)
          {
            // From states 3, 4 or 5 this event returns the unit to state 2; other states ignore
            // it.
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
            // Resolves the referenced object from parameter 6 when none is stored yet and the
            // parameter is not -1, then enters mode 0 with state 6 when the animation is 4 or 10,
            // or state 2 otherwise.
            case -1:
              if (((Object[][]) unit[8])[0] == null && ((int[]) unit[7])[6] != -1)
                ((Object[][]) unit[8])[0] = GameState.findById(((int[]) unit[7])[6]);
              if (anim != 10 && anim != 4)
              {
                GameState.changeModeAndState(unit, 0, 2);
                break;
              }
              GameState.changeModeAndState(unit, 0, 6);
              break;
            case 1:
              // Event 1 answers a query. Values 3 and 4 of arg2 return false only in state 6;
              // everything else returns true.
              switch (arg2)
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
                // sensorKind is 1 when the current animation is 3 or lower, or exactly 10, and 0
                // otherwise; it picks between two animation sets, so animation 7 in state 3 calls
                // setStateWithParam(unit, 7, 4).
                int sensorKind = GameState.getCurrentAnimation(unit) > 3 && GameState.getCurrentAnimation(unit) != 10 ? 0 : 1;
                switch (((int[]) unit[0])[19])
                {
                  case 2:
                    GameState.resetState(unit, sensorKind != 0 ? 0 : 5);
                    // Option 2 together with the Integer.MIN_VALUE option sends the unit on to
                    // state 7.
                    if (GameState.hasFlag(unit, 2) && GameState.hasFlag(unit, Integer.MIN_VALUE))
                      GameState.changeState(unit, 7);
                    break;
                  case 3:
                    GameState.setStateWithParam(unit, sensorKind != 0 ? 2 : 7, 4);
                    Board.playEffect(24);
                    break;
                  case 4:
                    GameState.setFlag(unit, Integer.MIN_VALUE);
                    GameState.resetState(unit, sensorKind != 0 ? 3 : 8);
                    break;
                  case 5:
                    GameState.setStateWithParam(unit, sensorKind != 0 ? 1 : 6, 2);
                    // Effect 24 is skipped while sound slot 0 reports 25.
                    if (Counter.getSlotSound(0) != 25)
                      Board.playEffect(24);
                    break;
                  case 7:
                    GameState.resetState(unit, 4);
                    break;
                }
              }
              break;
            // Animations 5 and 10 lead to mode 0 state 6; otherwise animation 8 leads to state 4
            // and any other to state 2.
            case 6:
              if (anim != 5 && anim != 10)
              {
                if (anim == 8)
                {
                  GameState.changeState(unit, 4);
                  break;
                }
                GameState.changeState(unit, 2);
                break;
              }
              GameState.changeModeAndState(unit, 0, 6);
              break;
            case 7:
              return false;
            case 8:
              // An arg1 of 6400 is the largest value accepted. The box must also be on
              // screen while in state 2.
              if (((int[]) unit[0])[19] == 2 && arg1 <= 6400 && GameState.rectInBounds((int[]) unit[9]))
                return true;
              return false;
            // Events 1001 and 1002 switch to state 3 unless the unit is in state 7, and return
            // before the tick work below.
            case 1001:
            case 1002:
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
          // Any event other than the tick that reaches this point, handled or not, returns true;
          // only the tick goes on to refresh the unit.
          if (event != 0)
            return true;
          // States 1, 2, 5, 6 and 7 refresh the unit; every state, including 0, 3 and 4, then
          // commits the pending move.
          switch (((int[]) unit[0])[19])
          {
            case 1:
              UnitStateMachine.refreshUnit(unit, false);
              break;
            case 2:
              UnitStateMachine.refreshUnit(unit, false);
              break;
            case 5:
            case 6:
            case 7:
              UnitStateMachine.refreshUnit(unit, false);
              break;
          }
          GameState.commitPendingMove(unit);
          return true;
        }
      case 2:
        {
          // Event 1004 fires the trigger. Options are read as bits: 1 stops the hero, 2, 4 and
          // 8 are passed to the script, and 16 keeps the unit in state 2 instead of removing it.
          if (event == 1004)
          {
            // Option 1 freezes the player before the slot runs. The Board slot is found from the
            // id in parameter 9.
            boolean mute = GameState.hasFlag(unit, 2);
            boolean freeze = GameState.hasFlag(unit, 1);
            if (freeze)
              Board.freezePlayer();
            boolean fade = GameState.hasFlag(unit, 4);
            boolean hold = !GameState.hasFlag(unit, 8);
            Board.activateSlot(Board.findSlotIndex(((int[]) unit[7])[9]), mute, fade, hold);
            boolean stayArmed = GameState.hasFlag(unit, 16);
            if (stayArmed)
              GameState.changeState(unit, 2);
            else
              GameState.resetMovement(unit);
            return true;
          }
          // The referenced object is resolved once: from parameter 8 when positive, otherwise
          // Board.currentSave. Trigger mode 1 also enables flag 32768.
          if (event == -1)
          {
            if (((Object[][]) unit[8])[0] == null)
            {
              if (((int[]) unit[7])[8] > 0)
                ((Object[][]) unit[8])[0] = GameState.findById(((int[]) unit[7])[8]);
              else
                ((Object[][]) unit[8])[0] = Board.currentSave;
            }
            if (((int[]) unit[7])[3] == 1)
              GameState.enableFlag(unit, 32768);
            return true;
          }
          if (event == 0)
          {
            // With option 64, the unit resets its movement when field 34 of the active state's
            // data equals the previous frame number, instead of checking its condition.
            if (GameState.hasFlag(unit, 64) && ((int[]) GameState.activeState[6])[34] == Board.frameCount - 1)
            {
              GameState.resetMovement(unit);
            }
            else
            {
              Object[] target = ((Object[][]) unit[8])[0];
              // State 0 tests the condition, state 1 waits for the active state to be on the
              // ground before firing, and state 2 waits until the target stops overlapping and
              // then returns to state 0, so with option 16 an overlapping target fires it once per
              // entry.
              switch (((int[]) unit[0])[19])
              {
                case 1:
                  if (GameState.isOnGround(GameState.activeState))
                    GameState.dispatchCommand(unit, 1004, 0, 0, 0, unit);
                  break;
                case 0:
                  {
                    boolean closeEnough = false;
                    // The mode in parameter 3 picks the condition: 0 fires on overlap with the
                    // target, 1 checks GameState.isIdle on the target, 5 fires when the box meets
                    // Board.viewRect, and 2 needs overlap plus GameState.consumeInput for the key
                    // in parameter 10. Other modes never fire from here.
                    switch (((int[]) unit[7])[3])
                    {
                      case 0:
                        if (GameState.rectsIntersect((int[]) target[9], (int[]) unit[9]))
                          closeEnough = true;
                        break;
                      case 1:
                        // Field 21 counts ticks and is reset at each check, so mode 1 tests every
                        // fifth tick; a null target counts as idle.
                        if (((int[]) unit[0])[21] >= 5)
                        {
                          closeEnough = target == null || GameState.isIdle(target);
                          ((int[]) unit[0])[21] = 0;
                        }
                        break;
                      case 5:
                        if (GameState.rectsIntersect(Board.viewRect, (int[]) unit[9]))
                          closeEnough = true;
                        break;
                      case 2:
                        if (GameState.rectsIntersect((int[]) target[9], (int[]) unit[9]) && GameState.consumeInput(((int[]) unit[7])[10], true))
                          closeEnough = true;
                        break;
                    }
                    if (closeEnough)
                    {
                      // With option 32, firing while the active state is airborne is deferred: the
                      // unit moves to state 1, which fires once it is on the ground.
                      boolean waitForGround = GameState.hasFlag(unit, 32) && !GameState.isOnGround(GameState.activeState);
                      if (!waitForGround)
                        GameState.dispatchCommand(unit, 1004, 0, 0, 0, unit);
                      else
                        GameState.changeState(unit, 1);
                    }
                  }
                  break;
                case 2:
                  if (GameState.rectsIntersect((int[]) target[9], (int[]) unit[9]))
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
                // Same one-time resolution of the referenced object as type 2: parameter 8 when
                // positive, otherwise Board.currentSave.
                if (((Object[][]) unit[8])[0] == null)
                {
                  if (((int[]) unit[7])[8] > 0)
                    ((Object[][]) unit[8])[0] = GameState.findById(((int[]) unit[7])[8]);
                  else
                    ((Object[][]) unit[8])[0] = Board.currentSave;
                }
                if (((int[]) unit[7])[3] == 1)
                  GameState.enableFlag(unit, 32768);
                int kind = ((int[]) unit[7])[10];
                // These command kinds call GameState.setFlag with 1 and enable flag 32768.
                if (kind == 15 || kind == 41 || kind == 42 || kind == 46 || kind == 57 || kind == 70)
                {
                  GameState.setFlag(unit, 1);
                  GameState.enableFlag(unit, 32768);
                }
                // Kind 41 switches the mode to 4, which tests whether the target's position lies
                // inside the box.
                if (kind == 41)
                  ((int[]) unit[7])[3] = 4;
              }
              break;
            case 0:
              if (GameState.hasFlag(unit, 64) && ((int[]) GameState.activeState[6])[34] == Board.frameCount - 1)
              {
                GameState.resetMovement(unit);
                break;
              }
              switch (((int[]) unit[0])[19])
              {
                case 0:
                  {
                    Object[] target = ((Object[][]) unit[8])[0];
                    boolean closeEnough = false;
                    // Modes work as in type 2, except that mode 0 in a level of type 2 with no
                    // target falls back to Board.viewRect, mode 4 tests the target's position
                    // against the box, and there is no mode 2.
                    switch (((int[]) unit[7])[3])
                    {
                      case 0:
                        if (Board.levelTypes[Board.levelIndex] == 2 && target == null)
                        {
                          if (GameState.rectsIntersect(Board.viewRect, (int[]) unit[9]))
                            closeEnough = true;
                          break;
                        }
                        if (target != null && GameState.rectsIntersect((int[]) target[9], (int[]) unit[9]))
                          closeEnough = true;
                        break;
                      case 1:
                        if (((int[]) unit[0])[21] >= 5)
                        {
                          closeEnough = GameState.isIdle(target);
                          ((int[]) unit[0])[21] = 0;
                        }
                        break;
                      case 4:
                        closeEnough = GameState.pointInRect(((int[]) target[0])[7], ((int[]) target[0])[8], (int[]) unit[9]);
                        break;
                      case 5:
                        if (GameState.rectsIntersect(Board.viewRect, (int[]) unit[9]))
                          closeEnough = true;
                        break;
                    }
                    if (closeEnough)
                    {
                      boolean waitForGround = GameState.hasFlag(unit, 32) && !GameState.isOnGround(GameState.activeState);
                      if (!waitForGround)
                        GameState.dispatchCommand(unit, 1004, 0, 0, 0, unit);
                      else
                        GameState.changeState(unit, 1);
                    }
                    return true;
                  }
                case 1:
                  if (GameState.isOnGround(GameState.activeState))
                    GameState.dispatchCommand(unit, 1004, 0, 0, 0, unit);
                  return true;
                default:
                  return true;
              }
            case 3:
            case 4:
              if (arg1 == 32)
              {
                int dir = ((int[]) unit[7])[11];
                // bounceDir is 2 when the sign of parameter 11 agrees with the event, positive
                // with event 3 or negative with event 4, and 0 otherwise; a parameter of 0 gives 0
                // for both. Parameter 1 with event 3 gives 2.
                int bounceDir = (dir > 0 && event == 3 || dir < 0 && event == 4) ? 2 : 0;
                if (((int[]) unit[7])[10] == 41)
                {
                  Object[] other;
                  // The scan stops at the first empty slot of GameState.objectSlots.
                  for (int j = 0; j < GameState.objectSlots.length && (other = GameState.objectSlots[j]) != null; j++)
                  {
                    // Affected units are type 5, flipped, showing animation 0 to 3 but not
                    // bounceDir, not in state 1, and linked to this unit by their parameter 8
                    // matching its id in field 6; each switches to state 3.
                    if (((int[]) other[0])[5] == 5 && GameState.isFlipped(other) && GameState.getCurrentAnimation(other) >= 0 && GameState.getCurrentAnimation(other) <= 3 && ((int[]) other[7])[8] == ((int[]) unit[0])[6] && GameState.getCurrentAnimation(other) != bounceDir && ((int[]) other[0])[19] != 1)
                      GameState.changeState(other, 3);
                  }
                }
              }
              break;
            case 1004:
              {
                Object[] target;
                // Kind 99 searches this class's findById chain by parameter 9; a parameter 9 of
                // zero or below uses the active state; otherwise GameState.findById is used. A
                // failed lookup falls back to the stored reference.
                if (((int[]) unit[7])[10] == 99)
                  target = Sprites.findById(((int[]) unit[7])[9]);
                else if (((int[]) unit[7])[9] <= 0)
                  target = GameState.activeState;
                else
                  target = GameState.findById(((int[]) unit[7])[9]);
                if (target == null)
                  target = ((Object[][]) unit[8])[0];
                GameState.dispatchCommand(target, ((int[]) unit[7])[10], ((int[]) unit[7])[11], ((int[]) unit[7])[12], ((int[]) unit[7])[13], unit);
                // The command sent is the kind in parameter 10 with parameters 11 to 13 as
                // arguments. Option 1 returns the unit to state 0; without it the unit resets its
                // movement.
                if (GameState.hasFlag(unit, 1))
                {
                  GameState.changeState(unit, 0);
                  break;
                }
                GameState.resetMovement(unit);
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
            // Saving happens only on the tick, for a unit without the lock flag 4096, whose box
            // overlaps Board.currentSave's box.
            if (!Sprites.isLocked(unit) && event == 0 && GameState.rectsIntersect((int[]) unit[9], (int[]) Board.currentSave[9]))
            {
              if (GameState.rectsIntersect((int[]) unit[9], (int[]) Board.currentSave[9]))
              {
                Board.hasDpad = true;
                Board.pausedByUser = true;
              }
              else
              {
                Board.hasDpad = false;
                Board.pausedByUser = false;
              }
              // Header values are written as shorts, so anything outside the 16-bit range wraps:
              // the unit id, currentSave's fields 7, 8 and 9, parameter 7 and currentSave's flag
              // 1. Offsets 12 to 26 are not written here.
              Board.writeShort(GameState.scratchBuffer, 0, (short) ((int[]) unit[0])[6]);
              Board.writeShort(GameState.scratchBuffer, 2, (short) ((int[]) Board.currentSave[0])[7]);
              Board.writeShort(GameState.scratchBuffer, 4, (short) ((int[]) Board.currentSave[0])[8]);
              Board.writeShort(GameState.scratchBuffer, 6, (short) ((int[]) Board.currentSave[0])[9]);
              Board.writeShort(GameState.scratchBuffer, 8, (short) ((int[]) unit[7])[7]);
              Board.writeShort(GameState.scratchBuffer, 10, (short) (GameState.testFlag(Board.currentSave, 1) ? 1 : 0));
              // Levels of type 2 also store nine scroll and camera settings at odd offsets 27 to
              // 43, two bytes apart.
              if (Board.levelTypes[Board.levelIndex] == 2)
              {
                Board.writeShort(GameState.scratchBuffer, 27, (short) (GameState.loopScroll ? 1 : 0));
                Board.writeShort(GameState.scratchBuffer, 29, (short) GameState.centreOffset);
                Board.writeShort(GameState.scratchBuffer, 31, (short) (GameState.autoCentre ? 1 : 0));
                Board.writeShort(GameState.scratchBuffer, 33, (short) (GameState.isMuted ? 1 : 0));
                Board.writeShort(GameState.scratchBuffer, 35, (short) (GameState.scrollVertical ? 1 : 0));
                Board.writeShort(GameState.scratchBuffer, 37, (short) GameState.axisFlipDelay);
                Board.writeShort(GameState.scratchBuffer, 39, (short) (int) GameState.axisFlipStart);
                Board.writeShort(GameState.scratchBuffer, 41, (short) (GameState.scrollPaused ? 1 : 0));
                Board.writeShort(GameState.scratchBuffer, 43, (short) GameState.autoScrollSpeed);
              }
              GameState.resetMovement(unit);
              // The head of list 1 is taken before Board.clearActorData and
              // GameState.updateStatsCache run, then walked through slot 2.
              Object[] worldIt = GameState.frames[1];
              Board.clearActorData();
              GameState.updateStatsCache();
              // An object is written when its id in field 6 is positive and it is not currentSave,
              // or when it is Board.cachedObject whatever its id, since && binds tighter than ||.
              // The same rule picks message records from list 2 below.
              for (; worldIt != null; worldIt = (Object[]) worldIt[2])
              {
                if (((int[]) worldIt[0])[6] > 0 && worldIt != Board.currentSave || worldIt == Board.cachedObject)
                  Board.writeEntityRecord(worldIt);
              }
              Object[] itemIt = GameState.frames[2];
              Board.clearRecordBuffer();
              if (itemIt != null)
              {
                for (; itemIt != null; itemIt = (Object[]) itemIt[2])
                {
                  if (((int[]) itemIt[0])[6] > 0 && itemIt != Board.currentSave || itemIt == Board.cachedObject)
                    Board.writeMessageRecord(itemIt);
                }
              }
            }
            return true;
        }
      case 5:
        {
          // Type 5 keeps a cool-down in the counter read by GameState.readCounter; the tick lowers
          // it by 1 down to 0, and event 2 sets it to ScreenLayout.frameDelay.
          int anim = ((Counter) unit[10]).getAnimation();
          switch (event)
          {
            case -1:
              if (((Object[][]) unit[8])[0] == null)
                ((Object[][]) unit[8])[0] = GameState.findById(((int[]) unit[7])[6]);
              GameState.enableFlag(unit, 32768);
              break;
            case 0:
              if (GameState.readCounter(unit) > 0)
                GameState.writeCounter(unit, GameState.readCounter(unit) - 1);
              switch (((int[]) unit[0])[19])
              {
                case 1:
                case 3:
                  GameState.commitPendingMove(unit);
                  break;
                case 2:
                  // In state 2 the unit goes back to state 1 once field 22, which the tick
                  // advances by Board.frameStep, reaches parameter 7 times 1000, unless its
                  // animation equals parameter 3; a negative parameter 7 disables this. Parameter
                  // 7 of 3 waits until 3000.
                  if (anim != ((int[]) unit[7])[3] && ((int[]) unit[7])[7] >= 0 && ((int[]) unit[0])[22] >= ((int[]) unit[7])[7] * 1000)
                    GameState.changeState(unit, 1);
                  break;
              }
              break;
            case 1:
              // Values of arg2 other than 1 and 3 fall through to the final true. For those two
              // values the switch reports true only after its cool-down has run out.
              if (arg2 != 1 && arg2 != 3)
                break;
              if (GameState.readCounter(unit) <= 0)
                return true;
              return false;
            case 2:
              // States 0 and 2 step the animation back by one.
              switch (((int[]) unit[0])[19])
              {
                case 0:
                  GameState.resetState(unit, anim - 1);
                  break;
                case 1:
                case 3:
                  {
                    // Only state 1 posts an event: to the id in parameter 8 when the animation
                    // equals parameter 3, else to the id in parameter 9.
                    GameState.writeCounter(unit, ScreenLayout.frameDelay);
                    int current = ((Counter) unit[10]).getAnimation();
                    if (((int[]) unit[0])[19] == 1)
                    {
                      if (current == ((int[]) unit[7])[3])
                        Sprites.postEvent(unit, ((int[]) unit[7])[8]);
                      else
                        Sprites.postEvent(unit, ((int[]) unit[7])[9]);
                    }
                    // The next animation steps back one within its group of four and wraps: 6
                    // becomes 5 and 4 becomes 7, since (4 / 4 << 2) + (0 + 3) % 4 = 7. The
                    // parameter is 2 when the old animation equals parameter 3, else 0.
                    GameState.setStateWithParam(unit, (current / 4 << 2) + (current % 4 + 3) % 4, current == ((int[]) unit[7])[3] ? 2 : 0);
                  }
                  break;
                case 2:
                  GameState.resetState(unit, anim - 1);
                  break;
              }
              break;
            // Event 1002 switches straight to state 1.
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
            // Setup sets field 9 to 50, stores the object found by parameter 6 in the reference
            // slot that scaleFixed picks for this type in column 5, resets the animation to
            // parameter 3 and enables flag 32768. Column 4 of the same table picks the rider slot
            // used below.
            case -2:
            case -1:
              ((int[]) unit[0])[9] = 50;
              ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] = GameState.findById(((int[]) unit[7])[6]);
              GameState.resetState(unit, ((int[]) unit[7])[3]);
              GameState.enableFlag(unit, 32768);
              break;
            case 0:
              switch (((int[]) unit[0])[19])
              {
                case 0:
                  {
                    // With option 2 and a stored target, the unit moves between linked objects,
                    // each object's parameter 6 naming the next. Without option 2 or a target it
                    // just keeps moving.
                    if (((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] != null && GameState.hasFlag(unit, 2))
                    {
                      if (((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 4)] == GameState.activeState)
                      {
                        // When the rider slot holds the active state, the Integer.MIN_VALUE option
                        // is set and the target is the object named by parameter 6, the target is
                        // set to state 0, the object its own parameter 6 names replaces it, the
                        // option is cleared and velocity stops before moving on.
                        if (GameState.hasFlag(unit, Integer.MIN_VALUE) && ((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[6] == ((int[]) unit[7])[6])
                        {
                          GameState.disableFlag(unit, 524288);
                          GameState.changeState(((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)], 0);
                          ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] = GameState.findById(((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][7])[6]);
                          GameState.clearFlag(unit, Integer.MIN_VALUE);
                          GameState.clearVelocity(unit);
                        }
                        UnitStateMachine.tryMoveTo(unit, true, true);
                      }
                      else if (((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[6] != ((int[]) unit[7])[6])
                      {
                        // The stored target is not the one named by parameter 6, so it is reset to
                        // that object, the Integer.MIN_VALUE option is set and velocity stops.
                        GameState.disableFlag(unit, 524288);
                        ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] = GameState.findById(((int[]) unit[7])[6]);
                        GameState.setFlag(unit, Integer.MIN_VALUE);
                        GameState.clearVelocity(unit);
                        UnitStateMachine.tryMoveTo(unit, true, true);
                      }
                      else if (((int[]) unit[0])[14] != ((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[14] && ((int[]) unit[0])[15] != ((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[15])
                      {
                        // Reached only when both fixed x and fixed y differ from the target's; a
                        // match on either axis skips the move.
                        UnitStateMachine.tryMoveTo(unit, true, true);
                      }
                    }
                    else
                      UnitStateMachine.tryMoveTo(unit, true, true);
                    Sprites.updateMovement(unit, true);
                    // Without option 1 the Y offset cycles -256, 0, 256, 0 with field 21, one
                    // pixel each way in 8-bit fixed point.
                    if (!GameState.hasFlag(unit, 1))
                      switch (((int[]) unit[0])[21] % 4)
                      {
                        case 0:
                          GameState.setOffsetY(unit, -256);
                          break;
                        case 1:
                          GameState.setOffsetY(unit, 0);
                          break;
                        case 2:
                          GameState.setOffsetY(unit, 256);
                          break;
                        case 3:
                          GameState.setOffsetY(unit, 0);
                          break;
                      }
                    BattleAi.assignSlot(unit, true, true, false, 0);
                    // A rider that is the active state freezes the camera, and while it overlaps
                    // the unit and is neither in an action-key state nor state 5, it is moved so
                    // its box bottom sits 3 pixels below the unit's box top: y 100 with bottom 110
                    // on a top of 120 becomes 113.
                    Object[] rider = ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 4)];
                    if (rider == GameState.activeState)
                    {
                      GameState.setCameraFrozen();
                      if (GameState.rectsIntersect((int[]) rider[9], (int[]) unit[9]) && !GameState.isActionKey(((int[]) rider[0])[19]) && ((int[]) rider[0])[19] != 5)
                        GameState.setY(rider, ((int[]) rider[0])[8] - ((int[]) rider[9])[3] + ((int[]) unit[9])[1] + 3);
                    }
                    if (((int[]) unit[7])[3] == 28 && ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)] != null && ((int[]) ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 5)][0])[19] != 2)
                    {
                      // Keep the hero inside the platform's horizontal span
                      GameState.boundsBuffer[0] = ((int[]) unit[9])[0] - (((int[]) GameState.activeState[9])[2] - ((int[]) GameState.activeState[9])[0] >> 1);
                      GameState.boundsBuffer[1] = ((int[]) unit[9])[1] - ScreenLayout.screenHeight;
                      GameState.boundsBuffer[2] = ((int[]) unit[9])[2] + (((int[]) GameState.activeState[9])[2] - ((int[]) GameState.activeState[9])[0] >> 1);
                      GameState.boundsBuffer[3] = ((int[]) unit[9])[3];
                      // The test area is the unit's span widened by half the hero's width on each
                      // side and reaching a screen height upward. With a span of 100 to 160 and a
                      // hero 20 wide, a hero whose left edge is 95 is moved to x 110.
                      if (GameState.pointInRect(GameState.getCenterX(GameState.activeState), GameState.getCenterY(GameState.activeState), GameState.boundsBuffer))
                      {
                        if (((int[]) GameState.activeState[9])[0] < ((int[]) unit[9])[0])
                        {
                          GameState.setX(GameState.activeState, ((int[]) unit[9])[0] + (((int[]) GameState.activeState[9])[2] - ((int[]) GameState.activeState[9])[0] >> 1));
                        }
                        else if (((int[]) GameState.activeState[9])[2] > ((int[]) unit[9])[2])
                        {
                          GameState.setX(GameState.activeState, ((int[]) unit[9])[2] - (((int[]) GameState.activeState[9])[2] - ((int[]) GameState.activeState[9])[0] >> 1));
                        }
                      }
                    }
                  }
                  break;
                case 2:
                  GameState.commitPendingMove(unit);
                  break;
              }
              break;
            case 2:
              switch (((int[]) unit[0])[19])
              {
                // Leaving state 2 releases the unit, clears its rider slot and, when the hero's
                // primary slot is this unit, clears the hero's slot chosen by column 3; with
                // parameter 3 of 28 the hero also enters mode 458752 state 701, which applyState
                // handles through GameState.onHeroDeath.
                case 2:
                  GameState.release(unit);
                  GameState.setStateWithParam(unit, 4, 3);
                  ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 4)] = null;
                  if (GameState.getPrimarySlot(GameState.activeState) == unit)
                  {
                    ((Object[][]) GameState.activeState[8])[0 + Sprites.scaleFixed(((int[]) GameState.activeState[0])[5], 3)] = null;
                    if (((int[]) unit[7])[3] == 28)
                      GameState.changeModeAndState(GameState.activeState, 458752, 701);
                  }
                  break;
                case 3:
                  GameState.resetState(unit, 5);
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
            // Setup sets the next tile value to 500, resets the animation to parameter 3 and sets
            // field 9 to 51; event -1 does the same for modes 1 and 9 and also aligns the unit.
            case -2:
              GameState.setNextTileValue(unit, 500);
              GameState.resetState(unit, ((int[]) unit[7])[3]);
              ((int[]) unit[0])[9] = 51;
              break;
            case -1:
              // Without option 2 the position is moved 7 pixels, about half a 15-pixel cell,
              // before being aligned to the grid.
              if (!GameState.hasFlag(unit, 2))
              {
                GameState.setX(unit, GameState.alignToCell(((int[]) unit[0])[7] + 7));
                GameState.setY(unit, GameState.alignToCell(((int[]) unit[0])[8] + 7));
              }
              if (((int[]) unit[7])[3] == 1 || ((int[]) unit[7])[3] == 9)
              {
                GameState.setNextTileValue(unit, 500);
                GameState.enableFlag(unit, 32768);
                GameState.resetState(unit, ((int[]) unit[7])[3]);
                // Stores the four tiles above the unit, in its column and the one to the left, one
                // and two rows up. With x 45 and y 90 these are cells (3, 4), (2, 4), (3, 5) and
                // (2, 5).
                if (!GameState.hasFlag(unit, 2))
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
                  if (!GameState.hasFlag(unit, 2))
                  {
                    // Modes other than 0 and 8 switch to state 1 when the cell at the unit's
                    // position has code 28.
                    if (((int[]) unit[7])[3] != 0 && ((int[]) unit[7])[3] != 8 && GameState.cellIndex(((int[]) unit[0])[7], ((int[]) unit[0])[8]) == 28)
                    {
                      GameState.changeState(unit, 1);
                    }
                    else
                    {
                      // blockedNext tests the cell one pixel from the previous y in the direction
                      // of gravity.
                      boolean blockedNext = Sprites.isBlocked(GameState.cellIndex(GameState.getCenterX(unit), ((int[]) unit[0])[1] + (GameState.gravity >= 0 ? 1 : -1)));
                      // Velocity along gravity is applied only when both reference slots hold
                      // objects and neither overlaps the box; a missing reference stops the fall.
                      if (((Object[][]) unit[8])[0] != null && !GameState.rectsIntersect((int[]) ((Object[][]) unit[8])[0][9], (int[]) unit[9]) && ((Object[][]) unit[8])[1] != null && !GameState.rectsIntersect((int[]) ((Object[][]) unit[8])[1][9], (int[]) unit[9]))
                        GameState.setVelocity(unit, 0, GameState.gravity);
                      else
                        GameState.clearVelocityY(unit);
                      // The probe box is the unit's box moved 10 pixels along gravity.
                      if (GameState.gravity > 0)
                      {
                        GameState.boundsBuffer[0] = ((int[]) unit[9])[0];
                        GameState.boundsBuffer[1] = ((int[]) unit[9])[1] + 10;
                        GameState.boundsBuffer[2] = ((int[]) unit[9])[2];
                        GameState.boundsBuffer[3] = ((int[]) unit[9])[3] + 10;
                      }
                      else
                      {
                        GameState.boundsBuffer[0] = ((int[]) unit[9])[0];
                        GameState.boundsBuffer[1] = ((int[]) unit[9])[1] - 10;
                        GameState.boundsBuffer[2] = ((int[]) unit[9])[2];
                        GameState.boundsBuffer[3] = ((int[]) unit[9])[3] - 10;
                      }
                      // Landing on a referenced object puts y at that object's box top plus 1 and
                      // stops vertical motion; the first reference is checked before the second.
                      if (((Object[][]) unit[8])[0] != null && GameState.rectsIntersect((int[]) ((Object[][]) unit[8])[0][9], GameState.boundsBuffer))
                      {
                        GameState.setY(unit, ((int[]) ((Object[][]) unit[8])[0][9])[1] + 1);
                        GameState.clearVelocityY(unit);
                      }
                      else if (((Object[][]) unit[8])[1] != null && GameState.rectsIntersect((int[]) ((Object[][]) unit[8])[1][9], GameState.boundsBuffer))
                      {
                        GameState.setY(unit, ((int[]) ((Object[][]) unit[8])[1][9])[1] + 1);
                        GameState.clearVelocityY(unit);
                      }
                      else if (!blockedNext && (Sprites.isBlocked(GameState.cellIndex(GameState.getCenterX(unit), ((int[]) unit[0])[8] + (GameState.gravity > 0 ? 10 : -10))) || Sprites.isBlocked(GameState.cellIndex(GameState.getCenterX(unit), ((int[]) unit[0])[8])) || Board.hitTarget != null && ((int[]) unit[0])[8] >= ((int[]) Board.hitTarget[9])[3]))
                      {
                        // When the previous cell was clear and there is solid ground 10 pixels
                        // ahead or at the unit, or y has reached the hit target's box bottom, y
                        // returns to its previous value and snaps to floor or ceiling by gravity;
                        // in reverse gravity y then moves up 1.
                        GameState.setY(unit, ((int[]) unit[0])[1]);
                        if (GameState.gravity > 0)
                        {
                          GameState.snapToFloor(unit);
                        }
                        else
                        {
                          GameState.snapToCeiling(unit);
                          GameState.setY(unit, ((int[]) unit[0])[8] - 1);
                        }
                        GameState.clearVelocityY(unit);
                      }
                      // After tile collision, a unit overlapping a referenced object takes that
                      // object's parameter 6 as its X offset in fixed point, negated when that
                      // object faces left, so parameter 2 gives 512.
                      Sprites.updateMovement(unit, true);
                      if (((Object[][]) unit[8])[0] != null && GameState.rectsIntersect((int[]) ((Object[][]) unit[8])[0][9], (int[]) unit[9]))
                        GameState.setOffsetX(unit, GameState.isFacingLeft(((Object[][]) unit[8])[0]) ? -Sprites.toFixed(((int[]) ((Object[][]) unit[8])[0][7])[6]) : Sprites.toFixed(((int[]) ((Object[][]) unit[8])[0][7])[6]));
                      else if (((Object[][]) unit[8])[1] != null && GameState.rectsIntersect((int[]) ((Object[][]) unit[8])[1][9], (int[]) unit[9]))
                        GameState.setOffsetX(unit, GameState.isFacingLeft(((Object[][]) unit[8])[1]) ? -Sprites.toFixed(((int[]) ((Object[][]) unit[8])[1][7])[6]) : Sprites.toFixed(((int[]) ((Object[][]) unit[8])[1][7])[6]));
                      else
                        GameState.clearVelocityX(unit);
                      BattleAi.assignSlot(unit, true, true, true, 0);
                    }
                  }
                  break;
                case 1:
                  {
                    // The active state overlapping the unit gets command 1003 with 160 unless the
                    // mode is 9.
                    if (GameState.rectsIntersect((int[]) GameState.activeState[9], (int[]) unit[9]) && ((int[]) unit[7])[3] != 9)
                      GameState.dispatchCommand(GameState.activeState, 1003, 160, 0, 0, unit);
                    GameState.commitPendingMove(unit);
                    boolean heroAirborne = !GameState.isOnGround(GameState.activeState);
                    if (heroAirborne && !((boolean[]) unit[1])[0])
                    {
                      BattleAi.assignSlot(unit, true, true, true, 0);
                      ((boolean[]) unit[1])[0] = false;
                    }
                    // The screen shakes when field 21 is 1 unless option 4 is set.
                    if (((int[]) unit[0])[21] == 1 && !GameState.hasFlag(unit, 4))
                      Board.startShake(15, 7, false);
                    if (((int[]) unit[0])[21] > 1)
                    {
                      int i = 0;
                      // The scan ends at the first empty slot or at the end of
                      // GameState.objectSlots.
                      while (GameState.objectSlots[i] != null)
                      {
                        // Flipped type 7 units with flag 32768 in state 0 within 53 pixels switch
                        // to state 1, so they run this same scan on later ticks. Interactive
                        // objects whose centre is within 53 get command 1017 with a horizontal
                        // push of 1536 away from the unit and -1792 vertically.
                        if (((int[]) GameState.objectSlots[i][0])[5] == 7 && GameState.testFlag(GameState.objectSlots[i], 32768) && GameState.isFlipped(GameState.objectSlots[i]) && ((int[]) GameState.objectSlots[i][0])[19] == 0 && GameState.approxDistance(((int[]) GameState.objectSlots[i][0])[7] - ((int[]) unit[0])[7], ((int[]) GameState.objectSlots[i][0])[8] - ((int[]) unit[0])[8]) <= 53)
                          GameState.changeState(GameState.objectSlots[i], 1);
                        if (GameState.isInteractive(GameState.objectSlots[i]) && GameState.approxDistance(GameState.getCenterX(GameState.objectSlots[i]) - GameState.getCenterX(unit), GameState.getCenterY(GameState.objectSlots[i]) - GameState.getCenterY(unit)) <= 53)
                          GameState.dispatchCommand(GameState.objectSlots[i], 1017, GameState.getTileValue(GameState.objectSlots[i]), GameState.getCenterX(GameState.objectSlots[i]) > GameState.getCenterX(unit) ? 1536 : -1536, -1792, unit);
                        i++;
                        if (i >= GameState.objectSlots.length)
                          break;
                      }
                      // The active state within 50 pixels also gets command 1003 unless option 64
                      // or 256 is set.
                      if (GameState.approxDistance(((int[]) GameState.activeState[0])[7] - ((int[]) unit[0])[7], ((int[]) GameState.activeState[0])[8] - ((int[]) unit[0])[8]) <= 50 && !GameState.hasFlag(unit, 64) && !GameState.hasFlag(unit, 256))
                        GameState.dispatchCommand(GameState.activeState, 1003, 160, 0, 0, unit);
                    }
                  }
                  break;
              }
              break;
            case 2:
              switch (((int[]) unit[0])[19])
              {
                // Leaving state 1 releases and stops the unit, clears the rider link on both sides
                // when option 2 is set and the hero's primary slot is this unit, then enters state
                // 3 with parameter 2.
                case 1:
                  GameState.release(unit);
                  GameState.clearVelocity(unit);
                  if (GameState.hasFlag(unit, 2) && GameState.getPrimarySlot(GameState.activeState) == unit)
                  {
                    ((Object[][]) unit[8])[0 + Sprites.scaleFixed(((int[]) unit[0])[5], 4)] = null;
                    ((Object[][]) GameState.activeState[8])[0 + Sprites.scaleFixed(((int[]) GameState.activeState[0])[5], 3)] = null;
                  }
                  GameState.setStateWithParam(unit, 3, 2);
                  break;
                case 2:
                  // Leaving state 2 sends an action to the id in parameter 9: option 64 uses
                  // action 1, option 256 action 3, and option 16 posts an event instead; the first
                  // matching option wins.
                  if (GameState.hasFlag(unit, 64))
                    GameState.setActionFor(unit, 1, ((int[]) unit[7])[9]);
                  else if (GameState.hasFlag(unit, 256))
                    GameState.setActionFor(unit, 3, ((int[]) unit[7])[9]);
                  else if (GameState.hasFlag(unit, 16))
                    Sprites.postEvent(unit, ((int[]) unit[7])[9]);
                  GameState.resetMovement(unit);
                  break;
              }
              break;
            case 7:
              // Event 7 shakes the screen and returns true in modes other than 0 and 8; those two
              // modes return false, as event 8 does for every mode.
              if (((int[]) unit[7])[3] != 0 && ((int[]) unit[7])[3] != 8)
              {
                Board.startShake(4, 4, false);
                break;
              }
              return false;
            case 8:
              return false;
            case 1002:
            case 1005:
              // Damage takes GameState.commandArg1 off the tile value; at zero or below, modes
              // other than 0 and 8 switch to state 1.
              GameState.addTileValue(unit, -GameState.commandArg1);
              if (GameState.getTileValue(unit) <= 0 && ((int[]) unit[7])[3] != 0 && ((int[]) unit[7])[3] != 8)
                GameState.changeState(unit, 1);
              break;
          }
          return true;
        }
      case 8:
        return GameState.handleStateChange(unit, event, arg1);
      case 9:
        if (GameState.getCurrentAnimation(unit) == 4)
          return true;
        // Option 2 is handled inside updateLauncher too: it only picks the player's pose (64, not 65).
        if (GameState.hasFlag(unit, 2))
          return Renderer.updateLauncher(unit, event, arg2);
        return Renderer.updateLauncher(unit, event, arg2);
      case 10:
        {
          // Events other than -1 and -2 do the per-frame work below and return true; those two
          // resolve the references from parameters 8 and 9 further down.
          if (event != -1 && event != -2)
          {
            if (event == 0)
            {
              Object[] focus = Board.currentSave;
              Object[] trigger = ((Object[][]) unit[8])[0];
              Object[] trigger2 = ((Object[][]) unit[8])[1];
              switch (((int[]) unit[0])[19])
              {
                case 0:
                  // When currentSave overlaps the unit, the first reference decides the side: its
                  // facing picks the cell past its right edge or at its left edge, one pixel above
                  // its aligned box bottom.
                  if (GameState.rectsIntersect((int[]) Board.currentSave[9], (int[]) unit[9]))
                  {
                    boolean nearRight = GameState.isFacingRight(trigger);
                    int cellX = nearRight ? GameState.alignToCell(((int[]) trigger[9])[2]) + 15 : GameState.alignToCell(((int[]) trigger[9])[0]);
                    int cellY = GameState.alignToCell(((int[]) trigger[9])[3]) - 1;
                    // Holding key 13 on the right side or key 15 on the left cancels for this
                    // tick.
                    if (nearRight && Board.isKeyPressed(13) || !nearRight && Board.isKeyPressed(15))
                      break;
                    // With option 64, focus is given the cell coordinates through
                    // changeModeAndState and attached to the unit; otherwise focus enters mode
                    // 65536 state 7, faces the side, gets an X offset of 2048 (8 pixels in fixed
                    // point) and a camera move is queued.
                    if (GameState.hasFlag(unit, 64))
                    {
                      GameState.changeModeAndState(focus, cellX, cellY);
                      GameState.attachTo(unit, focus);
                    }
                    else
                    {
                      GameState.changeModeAndState(focus, 65536, 7);
                      GameState.clearVelocity(focus);
                      if (nearRight)
                        GameState.faceRight(focus);
                      else
                        GameState.faceLeft(focus);
                      GameState.changeModeAndState(focus, cellX, cellY);
                      GameState.setOffsetX(focus, nearRight ? 2048 : -2048);
                      // The camera target centres on the cell, raised by a further half of
                      // halfHeight: with halfWidth 120 and halfHeight 80, a cell at (300, 200)
                      // queues (180, 80).
                      Board.queueMove(cellX - ScreenLayout.halfWidth, cellY - ScreenLayout.halfHeight - (ScreenLayout.halfHeight >> 1), -1, 3, 2);
                      Board.playEffect(25);
                    }
                    // The first reference enters state 1, the second state 5, and the first
                    // reference's own second reference state 4.
                    GameState.changeState(trigger, 1);
                    if (trigger2 != null)
                      GameState.changeState(trigger2, 5);
                    if (((Object[][]) trigger[8])[1] != null)
                      GameState.changeState(((Object[][]) trigger[8])[1], 4);
                  }
                  break;
                case 1:
                  // State 1 ends once focus leaves state 7: the unit goes back to state 0 and its
                  // second reference to state 5 unless that is in state 6.
                  if (((int[]) focus[0])[19] != 7)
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
          if (((Object[][]) unit[8])[0] == null && ((int[]) unit[7])[8] > 0)
            ((Object[][]) unit[8])[0] = GameState.findById(((int[]) unit[7])[8]);
          if (((Object[][]) unit[8])[1] == null && ((int[]) unit[7])[9] > 0)
            ((Object[][]) unit[8])[1] = GameState.findById(((int[]) unit[7])[9]);
          return true;
        }
      // From here to the default, each listed type hands the event to a handler in another class
      // and returns its result; types 15 and 33 answer true to everything.
      case 11:
        return UnitAgent.handleTransition(unit, event, arg1, arg2);
      case 12:
        return GameState.handleEvent(unit, event);
      case 13:
        return Renderer.update(unit, event);
      case 15:
        return true;
      case 17:
        return UnitStateMachine.updateCameraZone(unit, event);
      case 25:
        return GameState.updateContactToggle(unit, event);
      case 27:
        return BattleAi.updateAction(unit, event, arg1, arg2);
      case 29:
        return BattleAi.updateState(unit, event);
      case 30:
        return GameState.handleState(unit, event);
      case 32:
        return UnitStateMachine.updateMovement(unit, event);
      case 33:
        return true;
      case 42:
        return BattleAi.updateTurret(unit, event);
      case 56:
        return UnitAgent.updateState(unit, event, arg1);
      case 57:
        return UnitStateMachine.handleEvent(unit, event);
      case 59:
        return UnitAgent.handleEvent(unit, event);
      case 62:
        return UnitStateMachine.handleCommand(unit, event);
      case 63:
        return Renderer.updateWaypointShooter(unit, event);
      case 67:
        return GameState.onKeyEvent(unit, event);
      case 70:
        return GameState.handleSelectKey(unit, event);
      case 77:
        return GameState.handleMenuEvent(unit, event);
      // Types not listed above are handled by this second switch. Type 500 moves the camera on
      // its tick, with option 2 or 4 choosing the scrolling camera mode 5 or 6.
      default:
        switch (((int[]) unit[0])[5])
        {
          case 500:
            if (event != 0)
              return true;
            if (GameState.hasFlag(unit, 2))
              Board.cameraRequest[Board.priorityIndex] = 5;
            else if (GameState.hasFlag(unit, 4))
              Board.cameraRequest[Board.priorityIndex] = 6;
            Board.updateCamera();
            return true;
          // Any type not listed only places its Counter relative to the camera on the tick and
          // returns true.
          default:
            if (event == 0)
            {
              int cx = ((int[]) unit[0])[7] - Board.cameraX;
              int cy = ((int[]) unit[0])[8] - Board.cameraY;
              if ((Counter) unit[10] != null)
                ((Counter) unit[10]).setPosition(cx, cy);
            }
            return true;
        }
    }
    // Reached only by the tick-only types while handling the tick.
    return false;
  }

  /**
   * Draws one unit by its type, first copying the low three bits of field 16 into the Counter's
   * transform. Afterwards debug output is drawn in Board state 17 or 25 for every type except 30
   * and 59, which return early.
   */
  public static void drawUnit(Object[] unit)
  {
    if ((Counter) unit[10] != null)
      ((Counter) unit[10]).transform = ((int[]) unit[0])[16] & 7;
    switch (((int[]) unit[0])[5])
    {
      case -13:
        GameState.drawDialogBox(unit);
        break;
      case -8:
        // Type -8 switches palette by data field 7 for the draw, 2 for value 4 and 1 for any other
        // nonzero value, and resets it to 0 so later draws use palette 0.
        if (((int[]) unit[6])[7] != 0)
        {
          ((Counter) unit[10]).setPalette(((int[]) unit[6])[7] == 4 ? 2 : 1);
          GameState.updateViewport(unit);
          ((Counter) unit[10]).setPalette(0);
          break;
        }
        GameState.updateViewport(unit);
        break;
      // Types -6, 500 and 503 draw nothing themselves.
      case -6:
      case 500:
      case 503:
        break;
      case -4:
        GameState.updateViewport(unit);
        break;
      case 0:
        {
          // Type 0 draws a shadow except in level type 2, resets both palettes, and draws at its
          // position relative to the camera.
          if (Board.levelTypes[Board.levelIndex] != 2)
            GameState.drawShadow(unit);
          ((Counter) unit[10]).setPalette(0);
          GameState.getSprite(unit).setPalette(0);
          int screenX = ((int[]) unit[0])[7] - Board.cameraX;
          int screenY = ((int[]) unit[0])[8] - Board.cameraY;
          ((Counter) unit[10]).setPosition(screenX, screenY);
          ((Counter) unit[10]).draw();
          // The effect overlay shows only on odd hero ticks, so it blinks every other tick, and
          // only when hero data field 35 is not 3, GameState.clientRevision is 0 or less, the
          // overlay is not hidden and this unit is not in state 6.
          if (!Board.overlayHidden && GameState.activeState != null && ((int[]) GameState.activeState[0])[21] % 2 == 1 && ((int[]) GameState.activeState[6])[35] != 3 && GameState.clientRevision <= 0 && ((int[]) unit[0])[19] != 6)
          {
            int action = 0;
            int frame = 8;
            // left starts as the opposite of facing right; state 305 reverses this below.
            boolean left = GameState.isFacingRight(GameState.activeState) ? false : true;
            int drawOverlay = 0;
            int curAction = ((Counter) GameState.activeState[10]).getAnimation();
            // Pick the effect frame drawn over the hero for the current action
            switch (((int[]) GameState.activeState[0])[19])
            {
              // States 200 to 203 fall through into state 3 only while fire is pressed, else no
              // overlay. Frames: animation 48 or 49 gives 9, 33 to 47 gives 7, anything else 8.
              case 200:
              case 201:
              case 202:
              case 203:
                if (!GameState.keyFirePressed)
                  break;
              case 3:
                drawOverlay = 1;
                if (curAction >= 48 && curAction <= 49)
                  frame = 9;
                else if (curAction <= 32 || curAction > 49)
                  frame = 8;
                else
                  frame = 7;
                break;
              // State 305 uses action 1 and flips left; animations up to 71 give frame 7, 72 to 81
              // frame 8, above 81 frame 9.
              case 305:
                action = 1;
                drawOverlay = 1;
                left = GameState.isFacingRight(GameState.activeState) ? true : false;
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
            if (drawOverlay != 0)
            {
              // Bit 0 of drawFlags mirrors for left and bit 1 is added in reverse gravity, so left
              // with negative gravity gives 3.
              int drawFlags = GameState.gravity >= 0 ? (left ? 1 : 0) : (left ? 1 : 0) | 2;
              if (((int[]) GameState.activeState[6])[35] == 1)
                Board.sprites[10].setPalette(2);
              // updateFrameAt is passed the shared GameState.boundsBuffer; the centre is the
              // halved sum of each pair, so a box of 100, 40, 120, 80 centres at (110, 60).
              int[] box = GameState.updateFrameAt(GameState.activeState, GameState.boundsBuffer, curAction, ((Counter) GameState.activeState[10]).getFrame(), action);
              int boxCenterX = box[0] + box[2] >> 1;
              int boxCenterY = box[1] + box[3] >> 1;
              Board.sprites[10].drawFrame(Board.graphics, frame, boxCenterX - Board.cameraX, boxCenterY - Board.cameraY, drawFlags);
              Board.sprites[10].setPalette(0);
            }
          }
        }
        break;
      case 1:
        GameState.updateViewport(unit);
        break;
      case 9:
        GameState.updateViewport(unit);
        break;
      case 11:
        GameState.updateViewport(unit);
        break;
      case 12:
        {
          int offsetX = ((int[]) unit[0])[7] - Board.cameraX;
          int offsetY = ((int[]) unit[0])[8] - Board.cameraY;
          // With option 2 the draw point moves: to the box top-left when bit 4 of parameter 13 is
          // set, otherwise to the first reference's x and 30 pixels above its box top.
          if (GameState.hasFlag(unit, 2))
          {
            if ((((int[]) unit[7])[13] & 4) != 0)
            {
              offsetX = ((int[]) unit[9])[0] - Board.cameraX;
              offsetY = ((int[]) unit[9])[1] - Board.cameraY;
            }
            else
            {
              offsetX = ((int[]) ((Object[][]) unit[8])[0][0])[7] - Board.cameraX;
              offsetY = ((int[]) ((Object[][]) unit[8])[0][9])[1] - 30 - Board.cameraY;
            }
          }
          ((Counter) unit[10]).setPosition(offsetX, offsetY);
          ((Counter) unit[10]).draw();
        }
        break;
      case 13:
        GameState.updateViewport(unit);
        break;
      case 27:
        GameState.onTick(unit);
        break;
      // Types 30 and 59 return here and skip the debug draw at the end.
      case 30:
        GameState.finishTurn(unit);
        return;
      case 32:
        GameState.drawDrop(unit);
        break;
      case 56:
        GameState.updateCameraFollow(unit);
        break;
      case 59:
        GameState.updateFrame(unit);
        return;
      case 62:
        GameState.paintScene(unit);
        break;
      case 63:
        // Sets sprite palette 1, then falls through into the default draw.
        GameState.getSprite(unit).setPalette(1);
      // Placed between cases, the default still catches only unlisted types; the labels 67, 501
      // and 506 below still match their own types.
      default:
        GameState.updateViewport(unit);
        break;
      case 67:
        GameState.updateCursorPosition(unit);
        break;
      case 501:
        // Type 501 draws an overlay layer in Board.overlayColor and Board.overlayAlpha; type 506
        // fills the whole screen with color 0.
        Counter.beginLayer(0, Board.overlayColor, Board.overlayAlpha);
        Counter.drawLayer(Board.graphics, 0, 24, 0);
        break;
      case 506:
        Board.setColor(0);
        Board.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        break;
    }
    if (Board.state == 17 || Board.state == 25)
      GameState.drawDebug(unit);
  }

  // Processing priority by unit type; lists are kept in ascending order of it.
  private static int getPriority(Object[] unit)
  {
    // Lower values sort first: types 500, 501 and 503 at 15 come before types 2, 3, 4 and 57 at
    // 20, type 8 at 30 and type 0 at 100; type 17 ends the list at 899, or 900 when parameter 10
    // is 0 and option 1 is set. Unlisted types get 300 if interactive, else 200.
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
        if (((int[]) unit[7])[10] == 0 && GameState.hasFlag(unit, 1))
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
        if (GameState.isInteractive(unit))
        {
          return 300;
        } else
        {
          return 200;
        }
    }
  }

  /**
   * Flag 4096 is one of the flags processAll treats as sending a unit to pending, and type 4 will
   * not save while it is set.
   */
  public static boolean isLocked(Object[] unit)
  {
    return GameState.testFlag(unit, 4096);
  }
  
  /**
   * Tries to hang the unit on a ledge next to it. It finds the ledge cell ahead on the facing
   * side, checks that it is a grabbable tile with clear space around it, then snaps the unit to it
   * and enters mode 65536 state 5. When any check fails it returns false and changes nothing.
   */
  static boolean tryGrabLedge(Object[] unit)
  {
    int dir = GameState.gravity >= 0 ? 1 : -1;
    int twoDir = GameState.gravity >= 0 ? 2 : -2;
    // With normal gravity the ledge row is the row after the one 7 pixels above the box top, so a
    // top of 52 gives 45 / 15 + 1 = 4. Reverse gravity mirrors this from the box bottom. Integer
    // division truncates toward zero, so negative coordinates round up.
    int ledgeRow = GameState.gravity >= 0 ? (((int[]) unit[9])[1] - 7) / 15 + 1
        : (((int[]) unit[9])[3] + 7) / 15 - 1;
    int ledgeCol, nearCol, farCol;
    // The ledge column lies 7 pixels past the box edge the unit faces; nearCol is the column
    // between it and the unit and farCol the one beyond. Facing left with a left edge of 37 gives
    // column 2, near 3 and far 1.
    if (GameState.isFacingLeft(unit))
    {
      ledgeCol = (((int[]) unit[9])[0] - 7) / 15;
      nearCol = ledgeCol + 1;
      farCol = ledgeCol - 1;
    }
    else
    {
      ledgeCol = (((int[]) unit[9])[2] + 7) / 15;
      nearCol = ledgeCol - 1;
      farCol = ledgeCol + 1;
    }
    // A ledge cell with a code below 18 moves the search one row along gravity.
    if (Board.tileAt(ledgeCol, ledgeRow) < 18)
      ledgeRow += GameState.gravity >= 0 ? 1 : -1;
    int ledgeTile = Board.tileAt(ledgeCol, ledgeRow);
    // The ledge tile must be 21, 23 or 25; the cell against gravity from it, and the near column
    // at that row, against it and one and two rows along gravity, must all be below 12, and the
    // far column against gravity below 18.
    if (ledgeTile != 21 && ledgeTile != 25 && ledgeTile != 23 || Board.tileAt(ledgeCol, ledgeRow - dir) >= 12 || Board.tileAt(nearCol, ledgeRow) >= 12
        || Board.tileAt(nearCol, ledgeRow - dir) >= 12 || Board.tileAt(farCol, ledgeRow - dir) >= 18 || Board.tileAt(nearCol, ledgeRow + dir) >= 12
        || Board.tileAt(nearCol, ledgeRow + twoDir) >= 12)
      return false;
    // Facing left puts x 9 pixels into the ledge cell (cell start + 15 - 6), facing right 6 pixels
    // in; y sits 1 pixel outside the ledge row on the side away from gravity. Column 2, row 4
    // facing left gives x 39 and y 59.
    GameState.setX(unit, GameState.isFacingLeft(unit) ? ledgeCol * 15 + 15 - 6 : ledgeCol * 15 + 6);
    GameState.setY(unit, GameState.gravity >= 0 ? ledgeRow * 15 - 1 : ledgeRow * 15 + 15 + 1);
    GameState.changeModeAndState(unit, 65536, 5);
    GameState.clearVelocity(unit);
    return true;
  }

  /**
   * Keeps a unit out of solid tiles after it moved. Fast moves are traced cell by cell and snapped
   * at the first solid cell; then, for the player, the head and feet cells adjust y, and columns
   * just outside both box sides are scanned to push the unit out of a wall. Results for
   * Board.currentSave are published to GameState, where applyState reads them.
   */
  public static void updateMovement(Object[] unit, boolean isPlayer)
  {
    // Fast movement: trace the path and stop at the first solid cell
    boolean fastX = Math.abs(((int[]) unit[0])[2]) >= 14 << 8;
    boolean fastY = Math.abs(((int[]) unit[0])[3]) >= 14 << 8;
    if (fastX || fastY)
    {
      // A steep move is a type 0 unit in mode 131072 or 196608 moving up fast; its trace uses the
      // box top rather than the position for y.
      boolean steep = fastY && ((int[]) unit[0])[5] == 0
          && (((int[]) unit[0])[18] == 131072 || ((int[]) unit[0])[18] == 196608) && ((int[]) unit[0])[3] < 0;
      int[] cells;
      if (steep)
        cells = UnitStateMachine.tracePath(((int[]) unit[0])[0] + GameState.getCenterX(unit) - ((int[]) unit[0])[7],
            ((int[]) unit[0])[3] >= 0 ? ((int[]) unit[0])[1]
            : ((int[]) unit[0])[1] + ((int[]) unit[9])[1] - ((int[]) unit[0])[8], GameState.getCenterX(unit),
            ((int[]) unit[0])[13] >= 0 ? ((int[]) unit[0])[8] : ((int[]) unit[9])[1]);
      else
        cells = UnitStateMachine.tracePath(((int[]) unit[0])[0] + GameState.getCenterX(unit) - ((int[]) unit[0])[7], ((int[]) unit[0])[1], GameState.getCenterX(unit),
            ((int[]) unit[0])[8]);
      // cells[0] holds the last used index, and entries from index 2 pack a cell as x << 16 | y,
      // so 0x00050003 is cell (5, 3). The y half is read as an unsigned 16-bit value.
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
        // Special tiles hit on a non-steep trace snap the position to the cell's middle, 7 pixels
        // in.
        if (GameState.isSpecialType(tile) && !steep)
        {
          snapX = px + 7;
          snapY = py + 7;
        }
        else
        {
          // Other cells snap the box edge on the moving side into the cell: moving right puts the
          // box right edge 1 pixel into it and moving left puts the box left edge 13 pixels in, so
          // cell x 4 gives a right edge of 61 or a left edge of 73. Unless steep, y puts the box
          // bottom 1 pixel into the cell.
          snapX = ((int[]) unit[0])[2] >= 0 ? px + 1 + (((int[]) unit[0])[7] - ((int[]) unit[9])[2])
              : px + 15 - 2 + (((int[]) unit[0])[7] - ((int[]) unit[9])[0]);
          if (steep)
            snapY = ((int[]) unit[0])[3] >= 0 ? py + 1 + (((int[]) unit[0])[8] - ((int[]) unit[9])[3])
                : py + 15 - 2 + (((int[]) unit[0])[8] - ((int[]) unit[9])[1]);
          else
            snapY = py + 1 + (((int[]) unit[0])[8] - ((int[]) unit[9])[3]);
        }
        // Only the axes that moved fast are snapped, and the first solid cell ends the trace.
        if (fastX)
          GameState.setX(unit, snapX);
        if (fastY)
          GameState.setY(unit, snapY);
        break;
      }
      GameState.computeHitbox(unit);
    }
    // slope is the floor offset from UnitStateMachine.computeOffset; the head cell is read 1 pixel
    // above the box top and the feet cell 1 pixel below the box bottom, both in the position's
    // column.
    int slope = UnitStateMachine.computeOffset(unit);
    int boxTop = ((int[]) unit[9])[1];
    int leftCellState = 0;
    int rightCellState = 0;
    boolean topHit = false;
    boolean leftBlocked = false;
    boolean rightBlocked = false;
    int centerX = ((int[]) unit[0])[7] / 15;
    int topY = (((int[]) unit[9])[1] - 1) / 15;
    int centerTopCell = Board.tileAt(centerX, topY);
    int centerBottomX = ((int[]) unit[0])[7] / 15;
    int bottomY = (((int[]) unit[9])[3] + 1) / 15;
    int centerBottomCell = Board.tileAt(centerBottomX, bottomY);
    // With reversed gravity the head and feet cells swap
    if (GameState.gravity < 0)
    {
      int swap = centerTopCell;
      centerTopCell = centerBottomCell;
      centerBottomCell = swap;
    }
    if (isPlayer)
    {
      // For the player, solid feet while vertical velocity is zero or along gravity subtract slope
      // from y; otherwise a solid head cell other than 23 marks topHit and pushes y out of that
      // cell.
      if (centerBottomCell >= 12 && Sprites.sameSign(((int[]) unit[0])[13], GameState.gravity))
      {
        ((int[]) unit[0])[8] -= slope;
        if (!Sprites.sameSign(((int[]) unit[0])[13], GameState.gravity))
          GameState.setOffsetY(unit, ((int[]) unit[0])[13] >> 1);
      }
      else if (centerTopCell >= 12 && centerTopCell != 23)
      {
        // With normal gravity y moves down to the next cell boundary, so a box top of 40 gives 15
        // - 39 % 15 = 6. Reverse gravity adds the box bottom plus 1, modulo 15.
        topHit = true;
        ((int[]) unit[0])[8] += GameState.gravity >= 0 ? 15 - (boxTop - 1) % 15 : (((int[]) unit[9])[3] + 1) % 15;
        if (!Sprites.sameSign(((int[]) unit[0])[13], GameState.gravity))
          GameState.setOffsetY(unit, ((int[]) unit[0])[13] >> 1);
      }
    }
    GameState.computeHitbox(unit);
    int leftX = ((int[]) unit[9])[0] - 1;
    int rightX = ((int[]) unit[9])[2] + 1;
    int scanTop = ((int[]) unit[9])[1];
    int scanBottom = ((int[]) unit[9])[3] - 7;
    // Rows run from the box top to 7 pixels above the box bottom, checking the columns 1 pixel
    // left and right of the box.
    for (int row = scanTop / 15; row <= scanBottom / 15; row++)
    {
      int leftCellStateTemp = Board.tileAt(leftX / 15, row);
      // Each side keeps the highest code seen, and only a new highest can set blocked: codes 12
      // and up block unless special or 23, while code 20 blocks type 0 regardless. The scan stops
      // at the first row where either side blocks.
      if (leftCellStateTemp > leftCellState)
      {
        leftCellState = leftCellStateTemp;
        if (leftCellStateTemp >= 12 && !GameState.isSpecialType(leftCellState) && leftCellState != 23)
          leftBlocked = true;
      }
      if (((int[]) unit[0])[5] == 0 && leftCellStateTemp == 20)
        leftBlocked = true;
      int rightCellStateTemp = Board.tileAt(rightX / 15, row);
      if (rightCellStateTemp > rightCellState)
      {
        rightCellState = rightCellStateTemp;
        if (rightCellStateTemp >= 12 && !GameState.isSpecialType(rightCellState) && rightCellState != 23)
          rightBlocked = true;
      }
      if (((int[]) unit[0])[5] == 0 && rightCellStateTemp == 20)
        rightBlocked = true;
      if (leftBlocked || rightBlocked)
        break;
    }
    // Blocked on both sides or neither, nothing is pushed and both flags read false afterwards.
    // Otherwise the unit moves away from the blocked side whatever its velocity; the velocity test
    // only picks the branch.
    if (leftBlocked == rightBlocked)
    {
      rightBlocked = false;
      leftBlocked = false;
    }
    else if (((int[]) unit[0])[12] <= 0)
    {
      // Pushing off the left wall moves x to the start of the next cell: leftX 40 gives 15 - 55 %
      // 15 - 1 = 4, putting the box left edge at 45. Pushing off the right wall subtracts rightX %
      // 15, so 62 gives 2. After either push, a player on solid feet re-applies the floor offset.
      if (leftBlocked)
      {
        ((int[]) unit[0])[7] += 15 - (leftX + 15) % 15 - 1;
        int expectedY = UnitStateMachine.computeOffset(unit);
        if (isPlayer && centerBottomCell >= 12)
          ((int[]) unit[0])[8] -= expectedY;
      }
      else
      {
        ((int[]) unit[0])[7] -= rightX % 15;
        int expectedY = UnitStateMachine.computeOffset(unit);
        if (isPlayer && centerBottomCell >= 12)
          ((int[]) unit[0])[8] -= expectedY;
      }
    }
    else if (rightBlocked)
    {
      ((int[]) unit[0])[7] -= rightX % 15;
      int expectedY = UnitStateMachine.computeOffset(unit);
      if (isPlayer && centerBottomCell >= 12)
        ((int[]) unit[0])[8] -= expectedY;
    }
    else
    {
      ((int[]) unit[0])[7] += 15 - (leftX + 15) % 15 - 1;
      int expectedY = UnitStateMachine.computeOffset(unit);
      if (isPlayer && centerBottomCell >= 12)
        ((int[]) unit[0])[8] -= expectedY;
    }
    GameState.computeHitbox(unit);
    // Only Board.currentSave publishes its cells and blocked flags; applyState state 9 reads
    // blockedLeft and blockedRight from here.
    if (unit == Board.currentSave)
    {
      GameState.cellBelow = centerBottomCell;
      GameState.cellLeft = leftCellState;
      GameState.cellRight = rightCellState;
      GameState.topBlocked = topHit;
      GameState.blockedLeft = leftBlocked;
      GameState.blockedRight = rightBlocked;
    }
  }

  /**
   * Sets up a unit entering a state. chainActive and hitSprite are cleared first; entering group
   * 131072 then sets velocity to field 10 horizontally and gravity vertically, halved under
   * pending flag 4, and zeroes tile value 12. The mode in field 18 then picks the state table:
   * 131072 for air states, 524288 for GameState.onStateChanged, any other for ground states.
   */
  static void applyState(Object[] unit, int group, int state)
  {
    GameState.chainActive = false;
    GameState.hitSprite = null;
    switch (group)
    {
      case 131072:
        {
          boolean slowed = GameState.hasPendingFlag(4);
          GameState.setVelocity(unit, ((int[]) unit[0])[10], slowed ? GameState.gravity >> 1 : GameState.gravity);
          GameState.setTileValue12(unit, 0);
        }
        break;
    }
    switch (((int[]) unit[0])[18])
    {
      case 131072:
        {
          boolean slowed = GameState.hasPendingFlag(4);
          switch (((int[]) unit[0])[19])
          {
            // Jump: without GameState.airControl a unit already airborne goes to state 201
            // instead. Otherwise animation 1 is used in the air when no air jump is left or key 7
            // or 9 is pressed, animation 0 spends the air jump, and 15 is used on the ground, each
            // with next state 201.
            case 200:
              if (!GameState.isOnGround(unit) && !GameState.airControl)
              {
                GameState.changeState(unit, 201);
                break;
              }
              if (!GameState.airJumpAvailable && !GameState.isOnGround(unit) || (Board.isKeyPressed(7) || Board.isKeyPressed(9)) && !GameState.isOnGround(unit))
                GameState.setStateWithParam(unit, 1, 201);
              else if (GameState.airJumpAvailable && !GameState.isOnGround(unit))
              {
                GameState.airJumpAvailable = false;
                GameState.setStateWithParam(unit, 0, 201);
              }
              else
                GameState.setStateWithParam(unit, 15, 201);
              {
                // Horizontal speed is 1536 while left or right is pressed, else 0; pressing both
                // faces right, since that test runs last.
                int speed = !GameState.keyLeftPressed && !GameState.keyRightPressed ? 0 : 1536;
                if (GameState.keyLeftPressed)
                  GameState.faceLeft(unit);
                if (GameState.keyRightPressed)
                  GameState.faceRight(unit);
                Board.playEffect(24);
                // Gravity strictly between 256 and 512 scales the jump by Board.sqrt of its ratio
                // to 768.
                if (GameState.gravity < 768 - (1 << 8) && GameState.gravity > 768 - (2 << 8))
                {
                  // For gravity strictly between 256 and 512, at 384 the Board.sqrt argument is
                  // (384 << 16) / 768 = 32768, and its result k scales both speeds by k / 256.
                  // Otherwise the vertical speed is -3584, and pending flag 4 halves both speeds,
                  // the vertical to -1792.
                  int k = Board.sqrt((GameState.gravity << 16) / 768);
                  GameState.setMoveDelta(unit, speed * k >> 8, k * -3584 >> 8);
                }
                else
                  GameState.setMoveDelta(unit, slowed ? speed >> 1 : speed, slowed ? -1792 : -3584);
              }
              break;

            // State 201 continues with animation 16; 202 and 204 use animation 62 after 63, else
            // 17, with next state 203; 203 uses 18.
            case 201:
              GameState.resetState(unit, 16);
              break;

            case 202:
            case 204:
              GameState.setStateWithParam(unit, GameState.getCurrentAnimation(unit) == 63 ? 62 : 17, 203);
              break;

            case 203:
              GameState.resetState(unit, 18);
              break;

            // Hit in the air keeps vertical velocity, applies the command offsets, subtracts
            // commandArg1 from the tile value and enters state 701 at zero or below, then spawns a
            // type -6 effect with field 18 set to 6.
            case 205:
              {
                GameState.setVelocity(unit, 0, ((int[]) unit[0])[11]);
                GameState.setStateAndParam(unit, 4, 202);
                GameState.setOffsets(unit, GameState.commandArg2, GameState.commandArg3);
                GameState.clientRevision = 16;
                GameState.addTileValue(unit, -GameState.commandArg1);
                if (GameState.getTileValue(unit) <= 0)
                  GameState.changeModeAndState(unit, 458752, 701);
                Object[] effect = GameState.allocateDefault(-6, 0, 0);
                ((int[]) effect[0])[18] = 6;
                Board.playEffect(13);
              }
              break;
          }
        }
        break;

      case 524288:
        GameState.onStateChanged(unit);
        break;

      default:
        switch (((int[]) unit[0])[19])
        {
          // Idle after state 3 or 8 shifts the animation by 13 below 48 and by 6 from 48 up, so 30
          // becomes 43 and 55 becomes 61; after any other state it resets to 0.
          case 0:
            GameState.clearVelocity(unit);
            if (GameState.getPreviousState(unit) != 3 && GameState.getPreviousState(unit) != 8)
            {
              GameState.resetState(unit, 0);
              break;
            }
            if (GameState.getCurrentAnimation(unit) < 48)
              GameState.resetState(unit, GameState.getCurrentAnimation(unit) + 40 - 27);
            else
              GameState.resetState(unit, GameState.getCurrentAnimation(unit) + 59 - 53);
            break;

          // Walking faces by held key, right before left, and moves at 2048, or 1024 under pending
          // flag 4.
          case 1:
            {
              if (GameState.keyRightHeld)
                GameState.faceRight(unit);
              else if (GameState.keyLeftHeld)
                GameState.faceLeft(unit);
              int speed = GameState.hasPendingFlag(4) ? 1024 : 2048;
              GameState.setVelocity(unit, 0, 0);
              GameState.resetState(unit, 2);
              GameState.setMoveDelta(unit, speed, 0);
            }
            break;

          case 2:
            GameState.setStateWithParam(unit, 0, 0);
            break;

          // State 3 stops, plays animation 27 with a fixed parameter, fires action 0, clears data
          // field 40 and adds one to field 21.
          case 3:
            GameState.clearVelocity(unit);
            GameState.setStateWithParam(unit, 27, -86065491);
            GameState.shootAt(unit, 0, 27);
            ((int[]) unit[6])[40] = 0;
            ((int[]) unit[0])[21]++;
            break;

          case 4:
            GameState.clearVelocity(unit);
            GameState.setStateWithParam(unit, 19, 0);
            break;

          case 5:
            GameState.stopCharge();
            GameState.setState(unit, 8, 65536, 0);
            break;

          case 6:
            {
              // Hurt: command 1028 as the last command sets the Integer.MIN_VALUE option. Like
              // state 205 it enters animation 4, subtracts commandArg1 and may enter 701, but it
              // stops fully and applies no offsets.
              if (GameState.lastCommand == 1028)
                GameState.setFlag(unit, Integer.MIN_VALUE);
              GameState.setStateAndParam(unit, 4, 0);
              GameState.clearVelocity(unit);
              GameState.clientRevision = 16;
              GameState.addTileValue(unit, -GameState.commandArg1);
              if (GameState.getTileValue(unit) <= 0)
                GameState.changeModeAndState(unit, 458752, 701);
              Board.playEffect(13);
              Object[] effect = GameState.allocateDefault(-6, 0, 0);
              ((int[]) effect[0])[18] = 6;
            }
            break;

          case 7:
            GameState.resetState(unit, 2);
            break;

          case 8:
            break;

          case 9:
            {
              GameState.setVelocity(unit, 0, 0);
              GameState.setStateWithParam(unit, 9, 10);
              // Runs collision first so the blocked flags are current. They are written only when
              // the unit is Board.currentSave.
              Sprites.updateMovement(unit, true);
              // blockedAhead takes the flag for the facing side. A blocked dash turns around when
              // the key for the other side is held, key 15 to face right or key 13 to face left;
              // otherwise it goes to state 11.
              boolean blockedAhead = GameState.isFacingRight(unit) ? GameState.blockedRight : GameState.blockedLeft;
              int speed = GameState.hasPendingFlag(4) ? 1408 : 2816;
              if (blockedAhead)
              {
                if (GameState.isFacingLeft(unit) && Board.isKeyHeld(15))
                {
                  GameState.faceRight(unit);
                  GameState.setMoveDelta(unit, speed, 0);
                }
                else if (GameState.isFacingRight(unit) && Board.isKeyHeld(13))
                {
                  GameState.faceLeft(unit);
                  GameState.setMoveDelta(unit, speed, 0);
                }
                else
                  GameState.changeState(unit, 11);
              }
              else
              {
                // Unblocked, keys 13 and 15 set the facing, then the dash starts at 2816, or 1408
                // under pending flag 4, with effect 24.
                if (Board.isKeyHeld(13))
                  GameState.faceLeft(unit);
                else if (Board.isKeyHeld(15))
                  GameState.faceRight(unit);
                GameState.setMoveDelta(unit, speed, 0);
                Board.playEffect(24);
              }
            }
            break;

          case 10:
            GameState.resetState(unit, 10);
            break;

          case 11:
            GameState.clearVelocity(unit);
            GameState.setStateWithParam(unit, 11, 0);
            break;

          case 14:
            GameState.clearVelocity(unit);
            GameState.setStateWithParam(unit, 13, 0);
            break;

          case 17:
            GameState.clearVelocity(unit);
            GameState.resetState(unit, 0);
            break;

          // After shooting from state 305 the animation moves 13 frames on, the same shift idle
          // uses.
          case 302:
            GameState.stopCharge();
            GameState.charging = false;
            if (GameState.getPreviousState(unit) == 305)
              GameState.resetState(unit, GameState.getCurrentAnimation(unit) + 40 - 27);
            GameState.clearVelocity(unit);
            break;

          case 305:
            GameState.setStateWithParam(unit, 76, 302);
            GameState.shootAt(unit, 1, 76);
            break;

          // Death: level type 2 plays animation 132 and then state 706, which releases the unit;
          // other levels play 5 and then state 702, which continues with animation 6.
          case 701:
            GameState.stateSoundPending = true;
            Board.playEffect(24);
            GameState.clientRevision = 0;
            GameState.onHeroDeath();
            GameState.clearVelocity(unit);
            if (Board.levelTypes[Board.levelIndex] == 2)
              GameState.setStateWithParam(unit, 132, 706);
            else
              GameState.setStateWithParam(unit, 5, 702);
            break;

          case 702:
            GameState.resetState(unit, 6);
            break;

          // State 703 falls with vertical velocity 768, adding a 768 Y offset when the unit had no
          // vertical velocity.
          case 703:
            Board.playEffect(24);
            GameState.clientRevision = 0;
            GameState.resetState(unit, 7);
            if (((int[]) unit[0])[13] == 0)
              GameState.setOffsetY(unit, 768);
            GameState.setVelocity(unit, 0, 768);
            break;

          case 706:
            GameState.release(unit);
            break;
        }
    }
  }
}
