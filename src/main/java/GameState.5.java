public final class GameState implements Settings, ScreenLayout, Config
{
  static Object[][] frames=new Object[4][];
  static Object[] activeState;
  static int[] counters=new int[4];

  static Object[][] objectSlots=new Object[25][],
                    candidateObjects=new Object[25][];
  static int[] cachedEntityIds=new int[25];
  static boolean dirty=false;

  public static int baseSpeed=7,
                    attackRange=13,
                    cellSize2=15,
                    edgeMargin=9,
                    stepSize=1,
                    frameTime=2,
                    cooldownFrames=6;

  public static boolean hasTarget,actionHeld,climbing,hoverEnabled,isDead,
                        dirty2,grounded,isActive,isHidden,isLocked,ducking,
                        dirtyFlag,isVisible,hurt,dying,isBlocked,flashing,
                        cursorFlag;

  public static int lastIndex=-1;

  static Object[][][] animationFrames=new Object[15][][];
  static int[] cameraOffset=new int[4];
  static byte[] bitmapBytes;
  static int counterA,
             frameCount,
             counterB,
             downBlocked,
             frameIndex;

  static boolean facingLeft,
                 facingRight;

  public static boolean debugMode=false;

  public static long randomSeed=-86065491L;

  public static boolean delayExpired=false;

  public static int bufferSize2=1024;

  public static boolean isFrozenState=false;
  public static int defaultCost=-86065491,
           spawnDelay=-86065491,
           spawnOffset=-86065491;

  static int animIndex=0;

  static final int[] sentinelValues={-86065491,-86065491,5};
  static boolean isPaused=false,isQuitting=false,exitRequested=false,inputLocked=false,isReady=false,cameraFrozen=false,
  isRunning=false;

  static int clientRevision;
  static boolean isChanged=false;

  public static boolean fastMode=false;
  static boolean isPlaceMode=false;
  static int baseLevel=768;
  static int cursorX;
  static boolean bonusActive=false;

  /**
   * pendingFlags holds the flags set during this tick; lockFlags holds the previous tick's set,
   * kept for edge detection.
   */
  private static int mainCounter;
  private static int pendingFlags,lockFlags;

  public static boolean stateSoundPending=false;

  public static int cursorY,climbCount;
  static int blinkTimer;
  static Object[] activeSprite=null;
  static Object[] cachedOrder=null;
  static Object[] hitSprite=null;
  static Object[][] entityTable=new Object[15][];

  public static byte[] scratchBuffer=new byte[64];

  static int[] boundsBuffer=new int[4];
  static final int[] collisionTable={0x03,0x00,0x1e,0x02,0x1e,0x41,0x01,0x41,0x50,0x00,0x50,0xaa};
  /**
   * Multiplying before dividing keeps precision: a unitSize of 16 gives 288/10 = 28, not 1*18.
   */
  public static final int[] bounds={(unitSize*18)/10,(unitSize*18)/10,(unitSize*18)/10};

  static long startTime=-1;

  static boolean isSuspended=false,
                 fallQueued=false,
                 forceMove=false;

  static final int[] lookupTable;

  public static boolean isInitDone;

  /**
   * Event dispatcher for one unit. -2 restores from Engine.saveData and then falls into -1, which
   * registers the unit. 0 is the per-tick update. 1 is a query whose boolean result can veto an
   * action. 2 goes to Physics.applyState, and every other event goes to Behavior.handleEvent.
   */
  static boolean handleState(Object[] unit,int event,int param1,int param2)
  {
    switch(event)
    {
      case -2:  {   // restore the saved unit state
        ((int[])unit[0])[18]=0;
        ((int[])unit[0])[19]=0;

        if(Engine.levelTypes[Engine.levelIndex]==2)
          moveTo(unit,0x80000,0);
        else
          moveTo(unit,0x10000,0);
        computeHitbox(unit);
        clearFlag(unit,0x80000000);

        // stop all animation slots and clear their frame/index tables
        Engine.phase=8;
        for(int k=0; k<((Object[][])unit[8]).length; k++)
          ((Object[][])unit[8])[k]=null;
        for(int k=0; k<((int[])unit[6]).length; k++)
          ((int[])unit[6])[k]=0;
        // read saved state into activeState (42 ints)
        for(int k=0; k<42;k++)
          ((int[])activeState[6])[k]=Engine.readInt(Engine.saveData,0+(k<<2));
        ((int[])activeState[0])[16]=Engine.readInt(Engine.saveData,168);
        ((int[])activeState[0])[17]=Engine.readInt(Engine.saveData,172);
        pendingFlags=Engine.readInt(Engine.saveData,176);
        lockFlags=Engine.readInt(Engine.saveData,180);
        Engine.savedValue=Engine.readInt(Engine.saveData,184);
        Engine.savedEntry=Engine.readField(Engine.saveData,188);

        // The move and hitbox are done again after the load, so the final state and hitbox come
        // from the restored values.
        if(Engine.levelTypes[Engine.levelIndex]==2)
          moveTo(unit,0x80000,0);
        else
          moveTo(unit,0x10000,0);

        computeHitbox(unit);
        ((int[])unit[6])[37]=0;
        // fallthrough
      }
      case -1:
        addToList(Engine.unitList,unit,3);

        // 640 is the ceiling for tile values; the regeneration step never goes above it.
        setNextTileValue(unit,640);
        setTileValue(unit,640);

        // On the restore path this overwrites the pendingFlags value just read from the save data;
        // only lockFlags keeps its loaded value.
        pendingFlags=0;
        disableFlag(unit,2);
        break;
      case 0:  {
        isChanged|=flashing;
        Object[] self=unit;

        // Cleared every tick, so nothing read later in this tick sees a target from the previous
        // tick.
        cachedOrder=null;
        hitSprite=null;

        // Movement is skipped for kinds 0x50000 and 0x70000, and for one tick when isRunning is
        // set. isRunning is cleared a few lines below.
        if(!isRunning && ((int[])self[0])[18]!=0x50000 && ((int[])self[0])[18]!=0x70000)
          Physics.updateMovement(self,true);

        // Type 28 is checked before type 2, so at most one of these state changes happens per
        // tick.
        if(isKnownType(28))
        {
          stateSoundPending=true;
          moveTo(activeState,0x70000,701);
        }
        else if(isKnownType(2))
        {
          stateSoundPending=true;
          moveTo(activeState,0x70000,703);
        }

        isRunning=false;
        // isReady skips the whole state machine for exactly one tick; it is cleared after the
        // update.
        if(!isReady)
        {
          // Tile value regenerates once the ticks since [6][34] exceed laneOffsets[animIndex]. On
          // level type 2 the threshold is doubled: << binds tighter than >, so 30 becomes 60. The
          // sentinel value turns regeneration off.
          if(ScreenLayout.laneOffsets[animIndex]!=-86065491 && (Engine.levelTypes[Engine.levelIndex]!=2 && Engine.tick-((int[])self[6])[34]>ScreenLayout.laneOffsets[animIndex] || Engine.levelTypes[Engine.levelIndex]==2 && Engine.tick-((int[])self[6])[34]>ScreenLayout.laneOffsets[animIndex]<<1) && getTileValue(self)<640)
          {
            // Capped at 640. For example, 630 plus a tileCount of 20 would reach 650, so the value
            // is set to 640 instead.
            if(getTileValue(self)+ScreenLayout.tileCount<640)
            {
              addTileValue(self,ScreenLayout.tileCount);
            }
            else
            {
              setTileValue(self,640);
            }
          }
          switch(((int[])self[0])[18])
          {
            case 0x10000: {
              Behavior.findNearestTarget(self,true);
              Object[] cur=self;
              switch(((int[])self[0])[19])
              {
                case 0:
                case 4:
                case 17: {
                  isPlaceMode=false;
                  if(blinkTimer>0)
                    blinkTimer--;
                  Object[] other=getPrimarySlot(cur);
                  if(!isNearTarget(cur) && other==null)
                  {
                    moveTo(cur,0x20000,204);
                    break;
                  }
                  // Only sub 0 on level 17, with [4] still at the sentinel value, takes this path.
                  if(((int[])cur[0])[19]==0 && Engine.currentLevel==17 && ((int[])cur[0])[4]==-86065491 && cachedOrder!=null && isBlocking(cachedOrder))
                  {
                    int dist;
                    if((dist=projectCoord(Physics.getEdgeCoord(cachedOrder)-getCenterX2(cur),pickSpawnY(cachedOrder)-getCenterY2(activeState),40,Engine.getParam(15)))<40)
                    {
                      // The +20 applies when the target and this unit sit in the same cell row
                      // just below their bottoms. It can push dist from 39 to 59.
                      int nearby=(cachedOrder!=null && alignToCell(((int[])cachedOrder[9])[3]+1)==alignToCell(((int[])cur[9])[3]+1))?1:0;
                      if(nearby!=0)
                        dist+=20;
                    }
                    // Only dist values 34 to 39 are remapped through findBestSlot.
                    if(dist>=34 && dist<=39)
                      dist=findBestSlot(cur,dist);
                    resetState(cur,dist);
                  }
                  // Acts when there is no cooldown ([6][35] is 0) or when more ticks than
                  // getRangeForType have passed since [6][37].
                  if((flashing||cursorFlag)&&(((int[])cur[6])[35]==0||Engine.tick-((int[])cur[6])[37]>getRangeForType(cur,0)))
                  {
                    if(isAdjacentTarget(cur))
                    {
                      moveToX(cur,14);
                      Engine.playSound(23);
                    }
                    else
                    {
                      if(blinkTimer==0)
                      {
                        moveTo(cur,0x10000,3);
                      }
                    }
                  }
                  else
                  {
                    // Target and duck flags win over dirty2, isDead and actionHeld, and forceMove
                    // suppresses all of them. startTime starts at -1, so the 300 ms check passes
                    // on first use.
                    if((hasTarget || ducking || dirtyFlag)&&!forceMove&&System.currentTimeMillis()-startTime>300L)
                    {
                      moveTo(cur,0x20000,200);
                    }
                    else if(dirty2&&!forceMove)
                    {
                      moveTo(cur,0x10000,1);
                    }
                    else if(isDead&&!forceMove)
                    {
                      moveTo(cur,0x10000,1);
                    }
                    else if(!grounded && actionHeld && !forceMove)
                    {
                      moveToX(cur,9);
                    }
                  }
                  break;
                }
                case 1:
                  if(!hasTarget && !ducking && !dirtyFlag)
                  {
                    if(flashing||cursorFlag)
                    {
                      if(isAdjacentTarget(cur))
                      {
                        moveToX(cur,14);
                        Engine.playSound(23);
                      }
                      else if((!dirty2||!isSolid(cur))&&(!isDead||!isNotSolid(cur)))
                      {
                        if(((int[])cur[6])[35]!=0&&Engine.tick-((int[])cur[6])[37]<=getRangeForType(cur,0))
                        {
                          moveTo(cur,0x10000,0);
                        }
                        else
                        {
                          moveTo(cur,0x10000,3);
                        }
                      }
                    }
                    else if(actionHeld)
                    {
                      if(!forceMove)
                        moveToX(cur,9);
                    }
                    else if((!dirty2||!isSolid(cur))&&(!isDead||!isNotSolid(cur)))
                    {
                      moveTo(cur,0x10000,17);
                    }
                    if(!isNearTarget(cur)&&getPrimarySlot(cur)==null)
                    {
                      if(Physics.isBlocked(cursorX))
                      {
                        if(baseLevel>=0)
                        {
                          // The sign of baseLevel picks the gravity side: 0 or above uses the
                          // bottom bound [9][3], below 0 uses the top bound [9][1].
                          setY(cur,alignToCell(((int[])cur[9])[3]+15-1));
                        }
                        else
                        {
                          setY(cur,alignToCell(((int[])cur[9])[1]-15+1)+15);
                        }
                      }
                      if(!isNearTarget(cur))
                      {
                        moveTo(cur,0x20000,204);
                      }
                    }
                    else
                    {
                      Physics.tryPlaceAt(cur);
                    }
                  }
                  else
                  {
                    moveTo(cur,0x20000,200);
                  }
                  break;
                case 3:
                  if(!isNearTarget(cur)&&getPrimarySlot(cur)==null)
                  {
                    moveTo(cur,0x20000,204);
                    break;
                  }
                  // && binds tighter than ||, so the first term is ([10]!=0 and |[12]| within
                  // minSpeed). Either facing test or a same-sign velocity also stops the unit.
                  if(((int[])cur[0])[10]!=0&&Math.abs(((int[])cur[0])[12])<=ScreenLayout.minSpeed||(isNotSolid(cur)?facingLeft:facingRight)||Physics.sameSign(((int[])cur[0])[12],((int[])cur[0])[10]))
                  {
                    setVelocity(cur,0,((int[])cur[0])[11]);
                    clearVelocity(cur);
                  }

                  if(actionHeld)
                  {
                    if(!forceMove)
                      moveToX(cur,9);
                  }
                  else if(!hasTarget && !ducking && !dirtyFlag)
                  {
                    if(dirty2||isLocked)
                    {
                      activate(cur);
                      moveTo(cur,0x10000,1);
                    }
                    else if(isDead||isHidden)
                    {
                      deactivate(cur);
                      moveTo(cur,0x10000,1);
                    }
                    else
                    {
                      if(((int[])cur[6])[35]!=0 || blinkTimer!=0)
                      {
                        moveToX(cur,0);
                      }
                      else
                      {
                        // hold is captured before firing, so the isChanged value used is the one
                        // from before this tick's shot.
                        int hold=(isChanged||cursorFlag)?1:0;

                        int range=27;
                        Object[] other=cur;
                        int angle=-86065491;
                        int range2=27;
                        Object[] peer=cur;

                        if(activeSprite!=cachedOrder && cachedOrder!=null && isBlocking(cachedOrder))
                        {
                          int dist;
                          if((dist=projectCoord(Physics.getEdgeCoord(cachedOrder)-getCenterX2(peer),pickSpawnY(cachedOrder)-getCenterY2(activeState),range2,Engine.getParam(15)))<range2)
                          {
                            int nearby=(cachedOrder!=null && alignToCell(((int[])cachedOrder[9])[3]+1)==alignToCell(((int[])peer[9])[3]+1))?1:0;
                            if(nearby!=0)
                              dist+=range2;
                          }
                          setStateWithParam(peer,dist,angle);
                        }
                        fireAtTarget(cur,0,27,getCurrentX(cur),((Counter)cur[10]).getShotCount(),12);

                        if(hold!=0)
                        {
                          // Once counter [21] reaches 4, it is reset and isChanged is cleared.
                          if(((int[])cur[0])[21]>=4)
                          {
                            isChanged=false;
                            ((int[])cur[0])[21]=0;
                          }
                        }
                        else
                          moveToX(cur,0);
                      }
                    }
                  }
                  else
                  {
                    moveTo(cur,0x20000,200);
                  }
                  break;
                case 5:
                  refreshScreen();
                  break;
                case 7:
                  if(((int[])cur[0])[22]>250)
                  {
                    moveTo(cur,0x10000,0);
                  }
                  break;
                case 9:
                case 10:
                case 11:
                {
                  if(((int[])cur[0])[19]==10)
                  {
                    // Sub 10 looks 45 units, three cells, ahead in the gravity direction.
                    int idx=baseLevel>=0?((int[])cur[9])[3]+1-45:
                    ((int[])cur[9])[1]-1+45;
                    int cell=cellIndex(((int[])cur[0])[7],idx);
                    if(((int[])cur[0])[21]>3 && !Physics.isBlocked(cell))
                      moveToX(cur,11);
                  }
                  boolean ok;
                  // isSuspended is consumed here, so it forces sub 11 for a single tick only.
                  if((ok=isSolid(cur)?facingRight:facingLeft) || isSuspended)
                  {
                    moveToX(cur,11);
                    isSuspended=false;
                  }

                  int idx=isNotSolid(cur)&&isTypeB(frameCount) || isSolid(cur)&&isTypeA(frameCount) ? 1 : 0;
                  int row=((int[])cur[0])[7];
                  int col=baseLevel>=0?((int[])cur[0])[8]-7:((int[])cur[0])[8]+7;

                  // scan along the row for a matching cell
                  if(isNotSolid(cur))
                  {
                    // [9] is read as left, top, right, bottom bounds in this method. This loop
                    // walks x in 15-unit steps from [0][7] down to the left bound, testing cells
                    // in column col.
                    for(int step=((int[])cur[0])[7]; step>((int[])cur[9])[0]-1; step-=15)
                      if(isTypeB(cellIndex(step,col)))
                      {
                        idx=1;
                        row=step;
                        break;
                      }
                  }
                  else if(isSolid(cur))
                  {
                    for(int step=((int[])cur[0])[7];step<((int[])cur[9])[2]+1;step+=15)
                      if(isTypeA(cellIndex(step,col)))
                      {
                        idx=1;
                        row=step;
                        break;
                      }
                  }
                  if(idx!=0)
                  {
                    clearVelocity(cur);
                    // On the solid side the position is aligned to the cell. On the other side it
                    // is one cell further on (+15).
                    placeAt(cur,isSolid(cur)?alignToCell(row):alignToCell(row)+15,isSolid(cur)?((int[])cur[9])[2]:((int[])cur[9])[0]);
                  }
                  else if(getPrimarySlot(cur)==null)
                  {
                    if(!isNearTarget(cur))
                    {
                      if(!isNear(((int[])cur[0])[7],baseLevel>=0?((int[])cur[9])[3]+15:
                      ((int[])cur[9])[1]-15))
                        moveTo(cur,0x20000,204);
                      else
                        setOffsetY(cur,baseLevel>=0?2048:-2048);
                    }
                    else if(((int[])cur[0])[13]>0&&!isSpecialType(frameCount))
                    {
                      setY(cur,alignToCell(baseLevel>=0?((int[])cur[9])[3]+1:((int[])cur[9])[1]-1));
                      clearVelocityY(cur);
                    }
                  }
                  break;
                }
                default:
                  break;
              }
              break;
            }
            case 0x20000: {
              Object[] cur=self;
              switch(((int[])self[0])[19])
              {
                case 200:
                case 201:
                  // This reads as (same sign as baseLevel and sub 201) or isInitDone. isInitDone
                  // is consumed once and sends the unit back to 0x10000 sub 0.
                  if(Physics.sameSign(((int[])cur[0])[13],baseLevel) && ((int[])cur[0])[19]==201 || isInitDone)
                  {
                    if(isInitDone)
                    {
                      resetState(cur,0);
                      moveTo(cur,0x10000,0);
                      isInitDone=false;
                      break;
                    }
                    moveToX(cur,202);
                  }
                  break;
                case 202:
                case 203:
                case 204:
                case 205:
                {
                  if(!isOnGround(cur) && getPrimarySlot(cur)==null)
                  {
                    break;
                  }
                  // The edge is taken before the state change and then used for snapping.
                  int edge=baseLevel>=0?((int[])cur[9])[3]:((int[])cur[9])[1];
                  // Threshold example: [0][3] of 5000 with isDead gives sub 1, without it sub 4,
                  // and 7000 always gives sub 4.
                  if(((int[])cur[0])[3]<4032)
                  {
                    if(!isDead && !dirty2)
                      moveTo(cur,0x10000,4);
                    else
                      moveTo(cur,0x10000,1);
                  }
                  else if(((int[])cur[0])[3]<6144 && (isDead||dirty2))
                  {
                    moveTo(cur,0x10000,1);
                  }
                  else
                  {
                    moveTo(cur,0x10000,4);
                  }
                  snapToEdge(cur,edge,baseLevel>=0?((int[])cur[9])[3]:((int[])cur[9])[1]);
                  break;
                }
                default:
                  break;
              }
              // Checked again because the switch above may already have moved the unit to 0x10000
              // this tick.
              if(((int[])self[0])[18]==0x20000)
              {
                if(!cameraFrozen)
                {
                  if(hurt||dirty2)
                  {
                    if(isNotSolid(self))
                    {
                      setOffsetX(self,0);
                    }
                    activate(self);
                  }
                  else
                  {
                    if(isVisible||isDead)
                    {
                      if(isSolid(self))
                      {
                        setOffsetX(self,0);
                      }
                      deactivate(self);
                    }
                  }

                  // Fires when the counter is 0, then wraps at getRangeForType(self,3). A range of
                  // 5 fires on counts 0, 5, 10 and so on.
                  if(cursorFlag)
                  {
                    if(getTileValue12(self)==0)
                    {
                      shootAt(self,0,getCurrentX(self));
                    }
                    setTileValue12(self,getTileValue12(self)+1);
                    if(getTileValue12(self)>=getRangeForType(self,3))
                    {
                      setTileValue12(self,0);
                    }
                  }
                  else
                  {
                    setTileValue12(self,0);
                  }
                }
                // Vertical offset is capped at 6144.
                if(((int[])self[0])[13]>6144)
                {
                  setOffsetY(self,6144);
                }
                Physics.tryPlaceAt(self);
              }
              break;
            }
            case 0x30000:
              switch(((int[])self[0])[19])
              {
                case 302:
                  refreshScreen();
                  Behavior.findNearestTarget(self,false);
                  if(cachedOrder!=null&&isBlocking(cachedOrder))
                  {
                    resetState(self,projectCoord(Physics.getEdgeCoord(cachedOrder)-getCenterX2(self),
                    pickSpawnY(cachedOrder)-getCenterY2(activeState),
                    89,Engine.getParam(15)));
                  }
                  if(flashing||cursorFlag)
                  {
                    moveToX(self,305);
                  }
                  break;
                case 305:
                {
                  refreshScreen();
                  if(((int[])self[6])[35]!=0 && Engine.tick-((int[])self[6])[37]<=getRangeForType(self,0))
                  {
                    break;
                  }
                  shootAt(self,1,76);
                  break;
                }
                default:
                  break;
              }
              break;
            case 0x70000:
              // The entry sound plays once, on the first tick in 0x70000 ([21]==0).
              if(stateSoundPending && ((int[])self[0])[21]==0)
              {
                Engine.playSound(13);
                stateSoundPending=false;
              }
              // Once [21] is above 1, the screen changes before any sub-state is checked.
              if(((int[])self[0])[21]>1)
              {
                Engine.setScreen(24);
                break;
              }

              switch(((int[])self[0])[19])
              {
                case 703:
                  if(!canContinue(self))
                  {
                    Engine.setScreen(24);
                  }
                  break;
                case 706:
                  if(((int[])self[0])[21]>=1)
                    Engine.setScreen(24);
                  break;
                default:
                  break;
              }
              break;
            case 0x80000:
            {
              Behavior.findNearestTarget(self,true);
              Object[] cur=self;
              // When the first term holds, the second term's first clause is false, so this is the
              // same as kind 0x80000 with clientRevision above 0.
              if(((int[])activeState[0])[18]==0x80000 && (((int[])activeState[0])[18]!=0x80000 || clientRevision>0))
                refreshScreen();
              // debugMode switches this state between the vertical and horizontal axis throughout.
              if(!delayExpired)
              {
                if(debugMode)
                  setPosition(cur,0,bufferSize2);
                else
                  setPosition(cur,bufferSize2,0);
              }
              else
                setPosition(cur,0,0);
              int gap;
              // When the camera has drifted spawnDelay or more from spawnOffset, the player,
              // listed slot objects and camera are shifted back by gap-spawnOffset. For example,
              // gap 1300 and spawnOffset 1000 shift everything by 300. debugMode chooses the y
              // axis, otherwise x.
              if(isFrozenState && Engine.absValue((gap=debugMode?Engine.cameraY:Engine.cameraX)-spawnOffset)>=spawnDelay)
              {
                Behavior.findNearestTarget(cur,true);
                if(debugMode)
                {
                  setY(activeState,((int[])activeState[0])[8]-(gap-spawnOffset));
                  Engine.scrollTo(Engine.cameraX,spawnOffset,20,3,0);
                }
                else
                {
                  setX(activeState,((int[])activeState[0])[7]-(gap-spawnOffset));
                  Engine.scrollTo(spawnOffset,Engine.cameraY,20,3,0);
                }
                Engine.redraw();

                // update entries in object slot list
                for(int row=0;row<objectSlots.length;row++)
                {
                  Object[] target;
                  if((target=objectSlots[row])==null)
                    break;
                  // Only objects whose [0][5] id appears in idTable[15] are moved with the camera.
                  for(int x=0;x<Config.idTable[15].length;x++)
                  {
                    if(Config.idTable[15][x]==((int[])target[0])[5])
                    {
                      if(debugMode)
                        setY(target,((int[])target[0])[8]-(gap-spawnOffset));
                      else
                        setX(target,((int[])target[0])[7]-(gap-spawnOffset));
                      break;
                    }
                  }
                }
                // Pre-decrement: the shift happens defaultCost times, then isFrozenState turns
                // off.
                if(--defaultCost<=0)
                  isFrozenState=false;
              }
              // Dead zone: speeds within one fixed-point unit are zeroed, so the unit does not
              // creep.
              if(Engine.absValue(((int[])cur[0])[12])<=Physics.toFixed(1))
                setOffsetX(cur,0);
              if(Engine.absValue(((int[])cur[0])[13])<=Physics.toFixed(1))
                setOffsetY(cur,0);
              switch(((int[])cur[0])[19])
              {
                case 0:
                case 17:
                {
                  if(!debugMode)
                    activate(cur);
                  int d1=((Counter)cur[10]).getPeriod();
                  // getPeriod() must not return 0, because the % would throw ArithmeticException.
                  if(((int[])cur[0])[21]%d1==0)
                  {
                    setStateWithFlag(cur,101);
                  }
                  if(cachedOrder!=null)
                    steerToward(cur,121,0);

                  if(flashing||cursorFlag)
                  {
                    setVelocity(cur,0,0);
                    moveTo(cur,0x80000,3);
                  }
                  else if(climbing||isVisible||hurt)
                  {
                    if(((int[])cur[0])[13]<=0)
                      moveTo(cur,0x80000,1);
                  }
                  else if(hoverEnabled||dying||isBlocked)
                  {
                    if(((int[])cur[0])[13]>=0)
                      moveTo(cur,0x80000,1);
                  }
                  else if(dirty2)
                  {
                    if(((int[])cur[0])[12]>=0)
                      moveTo(cur,0x80000,1);
                  }
                  else if(isDead)
                  {
                    if(((int[])cur[0])[12]<=0)
                      moveTo(cur,0x80000,1);
                  }
                  else
                  {
                    if(!grounded)
                    {
                      setOffsetX(cur,0);
                      setOffsetY(cur,0);
                    }
                  }
                  break;
                }
                case 1: {
                  int pose;
                  if(!debugMode)
                    activate(cur);
                  setStateWithFlag(cur,101);
                  pose=getCurrentX(cur);

                  // decelerate on both axes
                  setVelocity(cur,((int[])cur[0])[12]==0?0:(((int[])cur[0])[12]>0?-768:768),((int[])cur[0])[13]==0?0:(((int[])cur[0])[13]>0?-768:768));

                  if(flashing)
                  {
                    moveTo(cur,0x80000,3);
                  }
                  else if(climbing||isVisible||hurt)
                  {
                    if(((int[])cur[0])[13]>0)
                    {
                      break;
                    }
                    pose=101;
                    setVelocity(cur,0,-768);
                    if(isVisible)
                    {
                      if(((int[])cur[0])[12]>0)
                      {
                        break;
                      }
                      if(debugMode)
                        deactivate(cur);
                      setVelocity(cur,-768,-768);
                      // cursorY must be non-zero here. It is public and only set to 3 in the
                      // dirty2 and isDead branches, so this branch can run before those set it.
                      // Worked example: [21]=7, cursorY=3, [10]=256 gives (7%3)*256 = 256, unless
                      // [12] is already at -1792 or below.
                      setOffsetX(cur,((int[])cur[0])[12]<=-1792?-1792:((int[])cur[0])[21]%cursorY*((int[])cur[0])[10]);
                    }
                    else if(hurt)
                    {
                      if(((int[])cur[0])[12]<0)
                      {
                        break;
                      }
                      if(debugMode)
                        activate(cur);
                      setVelocity(cur,768,-768);
                      setOffsetX(cur,((int[])cur[0])[12]>=1792?1792:((int[])cur[0])[21]%cursorY*((int[])cur[0])[10]);
                    }
                    climbCount=3;
                    setOffsetY(cur,((int[])cur[0])[13]<=-1792?-1792:((int[])cur[0])[21]%climbCount*((int[])cur[0])[11]);
                  }
                  else if(hoverEnabled||dying||isBlocked)
                  {
                    if(((int[])cur[0])[13]<0)
                    {
                      break;
                    }
                    pose=101;
                    setVelocity(cur,0,768);
                    if(dying)
                    {
                      if(((int[])cur[0])[12]>0)
                      {
                        break;
                      }
                      if(debugMode)
                        deactivate(cur);
                      setVelocity(cur,-768,768);
                      setOffsetX(cur,((int[])cur[0])[12]<=-1792?-1792:((int[])cur[0])[21]%3*((int[])cur[0])[10]);
                    }
                    else if(isBlocked)
                    {
                      if(((int[])cur[0])[12]<0)
                      {
                        break;
                      }
                      if(debugMode)
                        activate(cur);
                      setVelocity(cur,768,768);
                      setOffsetX(cur,((int[])cur[0])[12]>=1792?1792:((int[])cur[0])[21]%3*((int[])cur[0])[10]);
                    }
                    climbCount=3;
                    setOffsetY(cur,((int[])cur[0])[13]>=1792?1792:((int[])cur[0])[21]%climbCount*((int[])cur[0])[11]);
                  }
                  else if(dirty2)
                  {
                    if(((int[])cur[0])[12]<0)
                    {
                      break;
                    }
                    pose=101;
                    if(debugMode)
                      activate(cur);
                    setVelocity(cur,768,0);
                    cursorY=3;
                    setOffsetX(cur,((int[])cur[0])[12]>=1792?1792:((int[])cur[0])[21]%cursorY*((int[])cur[0])[10]);
                  }
                  else if(isDead)
                  {
                    if(((int[])cur[0])[12]>0)
                    {
                      break;
                    }
                    boolean wasDebug=debugMode;
                    pose=101;
                    if(debugMode)
                      deactivate(cur);
                    setVelocity(cur,-768,0);
                    cursorY=3;
                    setOffsetX(cur,((int[])cur[0])[12]<=-1792?-1792:((int[])cur[0])[21]%3*((int[])cur[0])[10]);
                  }
                  else if(((int[])cur[0])[12]==0 && ((int[])cur[0])[13]==0)
                  {
                    setVelocity(cur,0,0);
                    moveTo(cur,0x80000,17);
                    break;
                  }
                  if(cachedOrder!=null)
                    steerToward(cur,121,1);
                  else
                    setStateWithParam(cur,pose,1);

                  // Final clamp of both offsets to the range -1792 to 1792, whichever branch ran
                  // above.
                  if(((int[])cur[0])[12]<=-1792)
                  {
                    setOffsetX(cur,-1792);
                  }
                  if(((int[])cur[0])[12]>=1792)
                  {
                    setOffsetX(cur,1792);
                  }
                  if(((int[])cur[0])[13]<=-1792)
                  {
                    setOffsetY(cur,-1792);
                  }
                  if(((int[])cur[0])[13]>=1792)
                  {
                    setOffsetY(cur,1792);
                  }
                  break;
                }
                case 3: {
                  setVelocity(cur,((int[])cur[0])[12]==0?0:(((int[])cur[0])[12]>0?-768:768),((int[])cur[0])[13]==0?0:(((int[])cur[0])[13]>0?-768:768));
                  if(climbing||isVisible||hurt)
                  {
                    if(((int[])cur[0])[13]>0)
                    {
                      break;
                    }
                    setVelocity(cur,0,-768);
                    if(isVisible)
                    {
                      if(((int[])cur[0])[12]>0)
                      {
                        break;
                      }
                      if(debugMode)
                        deactivate(cur);
                      setVelocity(cur,-768,-768);
                      setOffsetX(cur,((int[])cur[0])[12]<=-1792?-1792:((int[])cur[0])[21]%cursorY*((int[])cur[0])[10]);
                    }
                    else if(hurt)
                    {
                      if(((int[])cur[0])[12]<0)
                      {
                        break;
                      }
                      if(debugMode)
                        activate(cur);
                      setVelocity(cur,768,-768);
                      setOffsetX(cur,((int[])cur[0])[12]>=1792?1792:((int[])cur[0])[21]%cursorY*((int[])cur[0])[10]);
                    }
                    climbCount=3;
                    setOffsetY(cur,((int[])cur[0])[13]<=-1792?-1792:((int[])cur[0])[21]%climbCount*((int[])cur[0])[11]);
                  }
                  else if(hoverEnabled||dying||isBlocked)
                  {
                    if(((int[])cur[0])[13]<0)
                    {
                      break;
                    }
                    setVelocity(cur,0,768);
                    if(dying)
                    {
                      if(((int[])cur[0])[12]>0)
                      {
                        break;
                      }
                      if(debugMode)
                        deactivate(cur);
                      setVelocity(cur,-768,768);
                      setOffsetX(cur,((int[])cur[0])[12]<=-1792?-1792:((int[])cur[0])[21]%3*((int[])cur[0])[10]);
                    }
                    else if(isBlocked)
                    {
                      if(((int[])cur[0])[12]<0)
                      {
                        break;
                      }
                      if(debugMode)
                        activate(cur);
                      setVelocity(cur,768,768);
                      setOffsetX(cur,((int[])cur[0])[12]>=1792?1792:((int[])cur[0])[21]%3*((int[])cur[0])[10]);
                    }
                    climbCount=3;
                    setOffsetY(cur,((int[])cur[0])[13]>=1792?1792:((int[])cur[0])[21]%climbCount*((int[])cur[0])[11]);
                  }
                  else if(dirty2)
                  {
                    if(((int[])cur[0])[12]<0)
                    {
                      break;
                    }
                    if(debugMode)
                      activate(cur);
                    setVelocity(cur,768,0);
                    cursorY=3;
                    setOffsetX(cur,((int[])cur[0])[12]>=1792?1792:((int[])cur[0])[21]%cursorY*((int[])cur[0])[10]);
                  }
                  else if(isDead)
                  {
                    if(((int[])cur[0])[12]>0)
                    {
                      break;
                    }
                    if(debugMode)
                      deactivate(cur);
                    setVelocity(cur,-768,0);
                    cursorY=3;
                    setOffsetX(cur,((int[])cur[0])[12]<=-1792?-1792:((int[])cur[0])[21]%3*((int[])cur[0])[10]);
                  }
                  else if(((int[])cur[0])[12]==0 && ((int[])cur[0])[13]==0)
                  {
                    setVelocity(cur,0,0);
                  }

                  // A shot fires only when the counter [21] has reached the period; the counter is
                  // then reset to 0.
                  if(cursorFlag && ((int[])cur[0])[21]>=((Counter)cur[10]).getPeriod())
                  {
                    isChanged=false;
                    ((int[])cur[0])[21]=0;
                    steerToward(cur,108,0);
                    attackNearest(cur,0,108);
                  }

                  if(((int[])cur[0])[12]<=-1792)
                  {
                    setOffsetX(cur,-1792);
                  }
                  if(((int[])cur[0])[12]>=1792)
                  {
                    setOffsetX(cur,1792);
                  }
                  if(((int[])cur[0])[13]<=-1792)
                  {
                    setOffsetY(cur,-1792);
                  }
                  if(((int[])cur[0])[13]>=1792)
                  {
                    setOffsetY(cur,1792);
                  }
                  break;
                }
                case 8:
                  if(canMorph(cur) && grounded)
                    setStateWithParam(cur,getCurrentX(cur),0);
                  break;
                default:
                  break;
              }

              // keep the unit inside the visible area
              int span;
              // Stops upward motion once the top edge is within the unit's height from the camera
              // top.
              if((span=((int[])cur[9])[1]-Engine.cameraY)<=(readPosition(cur)[1]>>8)+7 && ((int[])cur[0])[13]<0)
              {
                setY(cur,Engine.cameraY+(((int[])cur[9])[3]-((int[])cur[9])[1]));
                setOffsetY(cur,0);
              }
              int span2;
              // The next position is predicted by adding this tick's velocity, so the unit is
              // stopped before it would cross the bottom of the view.
              if((span2=((int[])cur[9])[3]-Engine.cameraY)>=Engine.viewBounds[3]-Physics.fromFixed(((int[])cur[0])[13])-Engine.cameraY && ((int[])cur[0])[13]>0)
              {
                setY(cur,Engine.viewBounds[3]-Physics.fromFixed(((int[])cur[0])[13]));
                setOffsetY(cur,0);
              }
              int span3;
              if((span3=((int[])cur[9])[0]-Engine.cameraX)<=readPosition(cur)[0]>>8 && ((int[])cur[0])[12]<0)
              {
                setX(cur,((int[])cur[0])[7]+(readPosition(cur)[0]>>8));
                setOffsetX(cur,0);
                setVelocity(cur,0,((int[])cur[0])[11]);
              }
              int span4;
              if((span4=((int[])cur[9])[2]-Physics.fromFixed(((int[])cur[0])[12])-Engine.cameraX)>=ScreenLayout.screenWidth-(readPosition(cur)[0]>>8) && ((int[])cur[0])[12]>0)
              {
                setX(cur,((int[])cur[0])[7]-(readPosition(cur)[0]>>8));
                setOffsetX(cur,0);
                setVelocity(cur,0,((int[])cur[0])[11]);
              }
              if(clientRevision>0)
              {
                refreshScreen();
              }
              // Cell lookups divide coordinates by the 15-unit cell size. Integer division
              // truncates toward zero, so -1/15 is 0, and a probe just left of 0 lands in column
              // 0. x comes from activeState while y comes from cur.
              counterA=Physics.getCellState(getCenterX(activeState)/15,((int[])cur[9])[1]/15);
              frameCount=Physics.getCellState(getCenterX(activeState)/15,((int[])cur[9])[3]/15);
              // Cell state 1 blocks: vertical motion toward a blocking cell above or below is
              // stopped.
              if((counterA==1&&((int[])cur[0])[13]<=0)||(frameCount==1&&((int[])cur[0])[13]>=0))
              {
                setOffsetY(cur,0);
                setVelocity(cur,((int[])cur[0])[10],0);
              }
              counterB=Physics.getCellState((((int[])cur[9])[0]-1)/15,getCenterY(activeState)/15);
              downBlocked=Physics.getCellState((((int[])cur[9])[2]+1)/15,getCenterY(activeState)/15);
              if((counterB==1&&((int[])cur[0])[12]<0)||(downBlocked==1&&((int[])cur[0])[12]>0))
              {
                if(counterB==1&&((int[])cur[0])[12]<0)
                {
                  setX(cur,((int[])cur[0])[7]+(readPosition(cur)[0]>>8)-Physics.fromFixed(((int[])cur[0])[12]));
                }
                if(downBlocked==1&&((int[])cur[0])[12]>0)
                {
                  setX(cur,((int[])cur[0])[7]-(readPosition(cur)[0]>>8)-Physics.fromFixed(((int[])cur[0])[12]));
                }
                setOffsetX(cur,0);
                setVelocity(cur,0,((int[])cur[0])[11]);
              }
              // Probes one cell past the right edge near the top and near the bottom. If only one
              // side is blocked, y is nudged 30 (two cells) away from it.
              int d1=Physics.getCellState((((int[])cur[9])[2]+15)/15,(((int[])activeState[9])[1]+15)/15);
              frameIndex=Physics.getCellState((((int[])cur[9])[2]+15)/15,(((int[])activeState[9])[3]-15)/15);
              if((d1==1||frameIndex==1)&&isSolid(cur))
              {
                if(d1==1&&frameIndex!=1)
                  setY(cur,((int[])cur[0])[8]+30);
                if(d1!=1&&frameIndex==1)
                  setY(cur,((int[])cur[0])[8]-30);
              }

              // Cell state 20 applies damage code 1003, but only while the unit's left edge is at
              // or past the camera's left edge.
              if(((int[])cur[9])[0]-Engine.cameraX<=0 && (downBlocked==20 || frameIndex==20 || d1==20))
                applyDamage(activeState,1003,((int[])cur[6])[5],0,0,cur);
              if(debugMode && ((int[])cur[9])[1]-Engine.cameraY<=0 && counterA==20)
                applyDamage(activeState,1003,((int[])cur[6])[5],0,0,cur);
              break;
            }
            default:
              break;
          }
        }
        // cursorX feeds Physics.isBlocked at the sub 1 check on the next tick. frameCount is only
        // recomputed in the 0x80000 branch, so other kinds carry over an older value.
        cursorX=frameCount;
        finishUpdate(unit);
        // These latches last one tick. They are cleared after the update, so each must be set
        // again before the next tick to take effect.
        isPaused=false;
        isQuitting=false;
        exitRequested=false;
        isReady=false;
        inputLocked=false;
        cameraFrozen=false;
        // clientRevision counts down once per tick and never goes below zero here.
        if(clientRevision>0)
          clientRevision--;
        // react to flags that were set last update and are clear now
        if((lockFlags&~pendingFlags)!=0)
        {
          int mask=lockFlags&~pendingFlags;
          Object[] base=activeState;
          int bits=mask;
          Object[] cur=base;
          if((bits&4)!=0)
            bonusActive=false;
          if((bits&0x80)!=0)
            bonusActive=false;
          if((bits&8)!=0 && ((int[])cur[0])[18]!=0x50000)
            mainCounter=0;
          if((bits&2)!=0)
          {
            setYThreshold(768);
            if(baseLevel<0)
            {
              Engine.invertView();
            }
            else
            {
              Engine.resetView();
            }
            if(baseLevel==768 && testFlag(cur,2))
            {
              setY(cur,((int[])cur[9])[3]);
              disableFlag(cur,2);
              computeHitbox(cur);
            }
            if(((int[])cur[0])[18]==0x20000)
            {
              setVelocity(cur,0,baseLevel);
            }
            else if(((int[])cur[0])[19]==3)
            {
              moveToX(cur,0);
            }
          }
        }
        // Rotate the flag sets: this tick's flags become the previous set, and the next tick
        // starts from zero. Swapping these two lines would lose the edge detection.
        lockFlags=pendingFlags;
        pendingFlags=0;
        // Units in 0x70000 are not refreshed in the unit list.
        if(((int[])unit[0])[18]!=0x70000)
          refreshInList(Engine.unitList,unit);
        break;
      }
      // param2 is the query code and param1 its argument, the reverse of the parameter order. A
      // false return vetoes the queried action.
      case 1: { // query
        int code=param2,arg=param1;
        Object[] self=unit;
        int kind=((int[])unit[0])[18];
        int sub=((int[])self[0])[19];

        switch(code)
        {
          case 6:
          case 205:
            // Codes 6 and 205 pass only if clientRevision has run out, sub is neither 18 nor 19,
            // the kind is not 0x50000, and [6][32] is 0 or at least 2*unitSize ticks old.
            if(clientRevision<=0 && ((int[])self[0])[19]!=18 && ((int[])self[0])[19]!=19 && (Engine.tick-((int[])self[6])[32]>=(ScreenLayout.unitSize<<1)||((int[])self[6])[32]==0) && ((int[])self[0])[18]!=0x50000)
              clearFlag(self,0x80000000);
            else
              return false;
            break;
          case 7:
            if(!(((int[])self[0])[18]==0x10000 || ((int[])self[0])[18]==0x20000 || ((int[])self[0])[18]==0x30000))
              return false;
            else
              return true;
          case 8:
            if(hasFlag(self,1) && cachedOrder!=null)
              return true;
            else
              return false;
          case 9:
          {
            if(inputLocked)
            {
              return false;
            }
            int hit;
            // The cell states tested here are the ones cached by the last 0x80000 tick, not values
            // computed for this query.
            if((hit=isNotSolid(self)&&(isTypeB(downBlocked)||isTypeB(frameCount))||isSolid(self)&&(isTypeA(counterB)||isTypeA(frameCount))?1:0)!=0)
            {
              return false;
            }
            break;
          }
          default:
            break;
        }
        boolean ok;
        switch(kind)
        {
          // A 0x70000 unit accepts only from sub 701: code 706 on level type 2 and code 702 on any
          // other level type. Codes that get past the first switch reach this point.
          case 0x70000:
            switch(sub)
            {
              case 701:
                if(Engine.levelTypes[Engine.levelIndex]==2)
                {
                  if(code==706)
                  {
                    ok=true;
                    return ok;
                  }
                  return false;
                }
                if(code==702)
                {
                  ok=true;
                  return ok;
                }
                return false;
              default:
                return false;
            }
          default:
            switch(sub)
            {
              // This query has a side effect: sub 5 re-centres the unit even though the call only
              // asks a question.
              case 5:
                alignToCenter(self,true,false);
                break;
              default:
                break;
            }
            ok=true;
            break;
        }
        return ok;
      }
      case 2: {
        Physics.applyState(unit,param1,param2);
        break;
      }
      default: {
        Behavior.handleEvent(unit,event);
        break;
      }
    }

    // Every event except the query returns true.
    return true;
  }
}
