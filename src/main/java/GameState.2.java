public final class GameState implements Settings, ScreenLayout, Config
{
    static Object[][] frames = new Object[4][];
    static Object[] activeState;
    static int[] counters = new int[4];
    static Object[][] objectSlots = new Object[25][];
    static Object[][] candidateObjects = new Object[25][];
    static int[] cachedEntityIds = new int[25];
    private static Object[] activeActor;
    static boolean dirty = false;
    public static int baseSpeed = 7;
    public static int cellSize2 = 15;
    public static int edgeMargin = 9;
    public static int stepSize = 1;
    public static int cooldownFrames = 6;
    public static boolean actionHeld;
    public static boolean climbing;
    public static boolean hoverEnabled;
    public static boolean dirty2;
    public static boolean activeMode;
    public static boolean isHidden;
    public static boolean isLocked;
    public static boolean dirtyFlag;
    public static boolean isVisible;
    public static boolean isBlocked;
    public static boolean isRetreating;
    public static boolean flashing;
    public static boolean cursorFlag;
    public static int lastIndex = -1;
    private static int frameCounter;
    private static int activeCount;
    static Object[][][] animationFrames = new Object[15][][];
    private static int[] blockFlags = null;
    static byte[] byteDataA;
    static int counterA;
    static int bufferSize;
    public static int elapsedTicks;
    public static int offsetSteps;
    public static boolean isEnabled = true;
    public static boolean isMuted = false;
    public static boolean debugMode = false;
    public static long randomSeed = -86065491L;
    public static boolean delayExpired = false;
    public static int bufferSize2 = 1024;
    public static boolean isFrozenState = false;
    static final int[] sentinelValues = {
        -86065491, -86065491, 5
    };
    static boolean isRunning = false;
    static int clientRevision;
    static int baseLevel = 768;
    private static int mainCounter;
    static Object[] activeSprite = null;
    static Object[] cachedOrder = null;
    static Object[][] entityTable = new Object[15][];
    static Object[] hoverEntity = null;
    public static byte[] scratchBuffer = new byte[64];

    static void flushState(Object aobj[])
    {
        if(Board.needsReset())
        {
            flashing = false;
            cursorFlag = false;
        }
        Sprites.updatePosition(aobj);
        computeHitbox(aobj);
        Sprites.handleEvent(aobj, 0, -1, -1);
    }

    public static void setDefaultIndex(int value)
    {
        lastIndex = 4;
    }

    static boolean moveToX(Object aobj[], int x)
    {
        return applyPosition(aobj, ((int[])aobj[0])[18], x, -1, -86065491, -86065491);
    }

    static boolean moveTo(Object aobj[], int x, int y)
    {
        return applyPosition(aobj, x, y, -1, -86065491, -86065491);
    }

    private static boolean applyPosition(Object aobj[],
                                int x, int y,
                                int yStart, int startX, int startY)
    {
        // An unchanged position returns before any event fires or any field is touched.
        if(((int[])aobj[0])[18] == x && ((int[])aobj[0])[19] == y)
            return false;

        int oldX = x;
        int oldY = y;

        // Event 1 can veto the move, and it runs before any field is written.
        if(!Sprites.handleEvent(aobj, 1, oldX, oldY))
            return false;

        int targetX = oldX;
        int targetY = oldY;

        // An axis that did not change is reported to event 2 as -1.
        if(((int[])aobj[0])[18] == targetX)
            targetX = -1;
        if(((int[])aobj[0])[19] == targetY)
            targetY = -1;

        // сохраняем сумму старых координат
        ((int[])aobj[0])[20] =
                ((int[])aobj[0])[18]
                + ((int[])aobj[0])[19];

        // применяем новые
        ((int[])aobj[0])[18] = oldX;
        ((int[])aobj[0])[19] = oldY;

        ((int[])aobj[0])[21] = 0;
        ((int[])aobj[0])[22] = 0;

        ((int[])aobj[0])[4] = -86065491;

        // By the time event 2 runs, the position is already written. A false return here does not
        // roll it back.
        if(!Sprites.handleEvent(aobj, 2, targetX, targetY))
            return false;

        return true;
    }

    static void commitPendingMove(Object aobj[])
    {
        if((Counter)aobj[10] == null)
            return;

        if(((int[])aobj[0])[4] == -86065491)
            return;

        if(!isTransitionDone(aobj))
            return;

        int pending = ((int[])aobj[0])[4];
        // x keeps the upper bits in place and is not shifted down. y is the low 16 bits.
        int px = pending & ~0xffff;
        int py = pending & 0xffff;

        // applyPosition returns false when the target equals the current position. Nudging y by
        // one makes a pending move to the same spot still run and fire its events.
        if(px == ((int[])aobj[0])[18] && py == ((int[])aobj[0])[19])
            ((int[])aobj[0])[19]--;

        ((int[])aobj[0])[4] = -86065491;

        moveTo(aobj, px, py);
    }

    static void setMoveDelta(Object aobj[], int dx, int dy)
    {
        int unusedA = 0;
        int unusedB = 0;
        int moveY = dy;
        int moveX = dx;
        Object[] ref = aobj;

        // x is mirrored for non-solid entities, and y is mirrored when bit 2 is set.
        if(isNotSolid(aobj))
            moveX = -moveX;

        if(testFlag(ref, 2))
            moveY = -moveY;

        setOffsets(ref, moveX, moveY);
    }

    static void syncToListener(Object[] entity)
    {
	if((Counter)entity[10] != null)
	{
	    // The offset is measured from the Counter origin, not from the board.
	    int dx = ((int[])entity[0])[7] - Counter.originX(0);
	    int dy = ((int[])entity[0])[8] - Counter.originY(0);
	    ((Counter)entity[10]).setOffset(dx, dy);
	    ((Counter)entity[10]).refresh();
	}
    }

    private static int packPosition(Object[] entity)
    {
	// Packs field 9 from bit 20 up, the y tile into bits 10 to 19 and the x tile into bits 0 to 9.
	// This relies on tiles staying below 1024, since + would otherwise carry one part into the
	// next.
	int packed = (((int[])entity[0])[9] << 20) + (Board.toTile(((int[])entity[0])[8]) << 10) + Board.toTile(((int[])entity[0])[7]);
	return packed;
    }

    static void setPositionXY(Object[] entity, int x, int y)
    {
	if(x == ((int[])entity[0])[7] && y == ((int[])entity[0])[8])
	    return;
	setX(entity, x);
	setY(entity, y);
    }

    static void shiftX(Object[] entity, int x, int delta)
    {
	int oldX = ((int[])entity[0])[7];
	// The new x is old - delta + x.
	setX(entity, oldX - delta + x);
    }

    static void shiftY(Object[] entity, int x, int delta)
    {
	int oldY = ((int[])entity[0])[8];
	setY(entity, oldY - delta + x);
    }

    static void setX(Object[] entity, int x)
    {
	// An unchanged value returns early, which skips the hitbox recompute.
	if(x == ((int[])entity[0])[7])
	    return;
	int[] ints;
	ints = (int[])entity[0];
	((int[])entity[0])[7] = x;
	ints[0] = x;
	((int[])entity[0])[14] = x << 8;
	refreshIfPresent(entity);
    }

    static void setY(Object[] entity, int y)
    {
	if(y == ((int[])entity[0])[8])
	    return;
	int[] ints;
	ints = (int[])entity[0];
	((int[])entity[0])[8] = y;
	ints[1] = y;
	((int[])entity[0])[15] = y << 8;
	refreshIfPresent(entity);
    }
    
    public static void alignToCenter(Object[] entity, boolean flagX, boolean flagY)
    {
	int[] hitbox = getHitRect(entity);
        int offset = hitbox[2];
        // This evaluates as (hitbox[0] + hitbox[2]) >> 1, so 10 and 30 give 20. Only x moves.
        int centerX = hitbox[0] + offset >> 1;
        
        setPositionXY(entity, centerX, ((int[])entity[0])[8]);
    }

    static void setOffsetX(Object[] aobj, int velX)
    {
	((int[])aobj[0])[12] = velX;
    }

    static void setOffsetY(Object[] aobj, int velY)
    {
	((int[])aobj[0])[13] = velY;
    }

    private static void setFixedPosition(Object[] aobj, int x, int y)
    {
	// The comparison is against the fixed-point fields. Whole-pixel fields 7/0 and 8/1 are x >> 8
	// and y >> 8.
	if(x == ((int[])aobj[0])[14] && y == ((int[])aobj[0])[15])
	    return;

	((int[])aobj[0])[7] = x;
	((int[])aobj[0])[14] = x;
	((int[])aobj[0])[15] = y;

	((int[])aobj[0])[0] = ((int[])aobj[0])[7] = x >> 8;
	((int[])aobj[0])[1] = ((int[])aobj[0])[8] = y >> 8;

	refreshIfPresent(aobj);
    }

    private static void refreshIfPresent(Object[] aobj)
    {
	// The hitbox is only recomputed once field 9 exists, so positioning before setup is allowed.
	if((int[])aobj[9] != null)
	    computeHitbox(aobj);
    }

    static void setOffsets(Object[] aobj, int offsetX, int offsetY)
    {
	setOffsetX(aobj, offsetX);
	setOffsetY(aobj, offsetY);
    }

    static void setVelocity(Object[] aobj, int velX, int velY)
    {
	((int[])aobj[0])[10] = velX;
	((int[])aobj[0])[11] = velY;
    }

    static void setVelocityWithBias(Object[] aobj, int velX, int velY)
    {
	// This adds 768 to the stored y velocity and leaves x velocity as it is.
	setVelocity(aobj,
		((int[])aobj[0])[10],
		((int[])aobj[0])[11] + 768);
    }

    static void clearVelocityX(Object[] aobj)
    {
	((int[])aobj[0])[10] = 0;
	((int[])aobj[0])[12] = 0;
    }

    static void clearVelocityY(Object[] aobj)
    {
	((int[])aobj[0])[11] = 0;
	((int[])aobj[0])[13] = 0;
    }

    static void clearVelocity(Object[] aobj)
    {
	((int[])aobj[0])[10] = 0;
	((int[])aobj[0])[11] = 0;
	((int[])aobj[0])[12] = 0;
	((int[])aobj[0])[13] = 0;
    }

    static int getSegmentLength(Object aobj[])
    {
	// applyPosition stores the previous x + y in field 20. Only its low 16 bits are returned here.
	return ((int[])aobj[0])[20] & 0xffff;
    }

    public static Object[] allocate(int type, int[] data, Sprite sprite)
    {
        return allocateWithMode(type, 1, data, sprite);
    }

    public static Object[] allocateWithPath(int type, int[] data)
    {
	return allocateWithMode(type, 1, data, null);
    }

    public static Object[] allocateDefault(int type, int mode, int extra)
    {
        return allocateFromPool(-6, 0, 0, 0, 0, null);
    }

    public static Object[] allocateFromPool(int type, int mode, int x, int y, int speed, Sprite sprite)
    {
        // The spawn counter restarts from frameCounter on the first allocation, and again whenever
        // it passes 1024.
        if(frameCounter == 0 || activeCount > 1024)
            activeCount = frameCounter;

        // Pooled entries get negative keys, for example -1003 when activeCount is 3.
        int slotKey = -1000 - activeCount;

        Sprite spriteRef = sprite;
        int zero = 0;
        int clipFlags = 24576;

        int yValue = y;
        int xValue = x;
        int modeValue = mode;
        int keyValue = slotKey;
        int typeValue = type;

        // Type 32 shares pool 0. Any other type must lie in -14..0 so that -type indexes the 15
        // pools.
        boolean poolIndex = typeValue == 32;
        int poolSlot = poolIndex ? 0 : -typeValue;

        if(animationFrames[poolSlot] == null)
        {
            if(poolIndex)
                animationFrames[0] = new Object[10][];
            else
                animationFrames[poolSlot] = new Object[10][];
        }

        Object[] found = null;
        int used = 0;

        for(int i = 0; i < 10; i++)
        {
            Object[] candidate;
            if(animationFrames[poolSlot][i] == null)
                continue;

            used++;

            // Bit 4096, set by resetMovement, marks a pooled entry as free to reuse.
            if(testFlag(candidate = animationFrames[poolSlot][i], 4096))
            {
                found = animationFrames[poolSlot][i];
                break;
            }
        }

        Object[] result;

        if(found == null)
        {
            if(used < 10)
            {
                Object[] created = allocateWithMode(
                        typeValue,
                        3,
                        new int[]{
                                keyValue,
                                modeValue,
                                xValue,
                                yValue,
                                24576,
                                zero
                        },
                        spriteRef);
                // A new entry goes to index used, which assumes occupied pool slots have no gaps
                // before it.
                animationFrames[poolSlot][used] = created;
                result = created;
            }
            else
            {
                // A full pool with no free entry still allocates, but the new entry is not kept in
                // the pool.
                result = allocateWithMode(
                        typeValue,
                        3,
                        new int[]{
                                keyValue,
                                modeValue,
                                xValue,
                                yValue,
                                24576,
                                zero
                        },
                        spriteRef);
            }
        }
        else
        {
            int[] ints;
            // A reused entry is detached, its data array is rewritten in place and set up again.
            // Only then is it re-inserted with mode 3.
            Sprites.detachLinks(found);
            ints = (int[])found[7];
            ints[0] = keyValue;
            ints[1] = modeValue;
            ints[2] = xValue;
            ints[3] = yValue;
            ints[4] = 24576;
            ints[5] = zero;
            setupObject(found, typeValue, ints, spriteRef, false);
            Sprites.insertSorted(found, 3);
            result = found;
        }

        Object[] returned = result;

        frameCounter++;
        activeCount++;

        return returned;
    }

    public static Object[] allocateWithMode(int type, int mode, int[] data, Sprite sprite)
    {
	Object[] entity;
	spawnObject(entity = createEmptyEntry(), type, data, sprite);
	Sprites.insertSorted(entity, mode);
	return entity;
    }

    public static boolean hasFlag(Object[] entity, int flag)
    {
	if((((int[])entity[0])[17] & flag) != 0)
	    return true;
	return false;
    }

    public static void setFlag(Object[] entity, int flag)
    {
	((int[])entity[0])[17] |= flag;
    }

    public static void clearFlag(Object[] entity, int flag)
    {
	((int[])entity[0])[17] &= ~flag;
    }

    public static boolean testFlag(Object[] entity, int flag)
    {
	if((((int[])entity[0])[16] & flag) != 0)
	    return true;
	return false;
    }

    public static void enableFlag(Object[] entity, int flag)
    {
	((int[])entity[0])[16] |= flag;
	if(flag == 32)
	    Sprites.handleEvent(entity, 3, flag, 0);
	else if(flag == 4096)
	    Sprites.handleEvent(entity, 3, flag, 0);
    }

    public static void disableFlag(Object[] entity, int flag)
    {
	((int[])entity[0])[16] &= ~flag;
	// Only bit 32 raises event 4 when cleared. Clearing 4096 is silent.
	if(flag == 32)
	    Sprites.handleEvent(entity, 4, flag, 0);
    }

    static void resetState()
    {
	// Fields are reset before caches are cleared, so the pooled entries are reset twice.
	resetFields();
	clearCaches();
	
	Board.frameIndex = 0;
	
	
	for(int i = 0; i < scratchBuffer.length; i++)
	    scratchBuffer[i] = 0;
    }

    static void resetFields()
    {
        Board.resetState();
        
	Board.currentEntry = null;
	Board.pendingEntry = null;
	Board.scrollX = 0;
	Board.scrollY = 0;
	Board.scrollSpeed = 0;
	Board.scrolling = false;
	Board.shakeTimer = 0;
	Board.pendingTarget = -86065491;
	activeSprite = null;
	clientRevision = 0;
	Board.resetDefaults();
	mainCounter = 0;
	isEnabled = true;
	isMuted = false;
	debugMode = false;
	delayExpired = false;
	bufferSize2 = 1024;
	offsetSteps = 0;
	elapsedTicks = 0;
	isFrozenState = false;
        Board.select((Object[])null);
	
	for(int i = 0; i < animationFrames.length; i++)
	{
	    if(animationFrames[i] == null)
		continue;
	    for(int j = 0; j < animationFrames[i].length; j++)
	    {
		if(animationFrames[i][j] == null)
		    continue;
		resetMovement(animationFrames[i][j]);
	    }
	}
	
        if(Board.levelData != null)
	    baseLevel = 768;
    }

    static void clearCaches()
    {
        for(int i = 0; i < entityTable.length; i++)
            entityTable[i] = null;
        
        for(int i = 0; i < objectSlots.length; i++)
            objectSlots[i] = null;
        
        hoverEntity = null;
        activeState = null;
        
        Board.clearCaches();
        Board.cachedLayer = null;
        Board.currentEntry = null;
        
        for(int i = 0; i < animationFrames.length; i++)
        {
            if(animationFrames[i] == null)
                continue;
            for(int j = 0; j < animationFrames[i].length; j++)
            {
                if(animationFrames[i][j] == null)
                    continue;
        	// Entries stay in their pools but are reset and detached, so later allocations can
        	// reuse them.
        	resetMovement(animationFrames[i][j]);
        	Object[] entity = animationFrames[i][j];
        	Sprites.detachLinks(entity);
            }
        }
    }

    public static Object[] createOfType(int type, int[] data)
    {
        Object[] entity = createEmptyEntry();
        switch(type)
        {
            case 18:
            case 20:
                ((int[])entity[0])[6] = data[0];
                // Types 18 and 20 keep data as field 7 itself, not as a copy, and take field 6
                // from data[0].
                entity[7] = data;
                break;
        }
        Sprites.insertSorted(entity, 2);
        return entity;
    }

    public static boolean isActive(Object[] entity)
    {
        return testFlag(entity, 1);
    }

    public static void setActive(Object[] entity, boolean flag)
    {
        if(flag)
            enableFlag(entity, 1);
        else
            disableFlag(entity, 1);
    }

    public static void activate(Object[] entity)
    {
	disableFlag(entity, 1);
    }

    public static void deactivate(Object[] entity)
    {
	enableFlag(entity, 1);
    }

    public static boolean isSolid(Object[] entity)
    {
	// For types 1, 10 and 59, the result equals bit 1. For every other type, it is the inverse of
	// bit 1.
	if(((int[])entity[0])[5] != 1 && ((int[])entity[0])[5] != 10 && ((int[])entity[0])[5] != 59)
	    if(!testFlag(entity, 1))
		return true;
	    else
		return false;
	return testFlag(entity, 1);
    }

    public static boolean isNotSolid(Object[] entity)
    {
        if(!isSolid(entity))
            return true;
        return false;
    }

    public static boolean isBehind(Object[] entity, Object[] other)
    {
	if(isSolid(other) && getCenterX(other) <= getCenterX(entity))
	    return true;
	if(isNotSolid(other) && getCenterX(other) >= getCenterX(entity))
	    return true;
	return false;
    }

    public static boolean isInFrontOf(Object[] entity, Object[] other)
    {
	return isBehind(other, entity);
    }

    static void faceTowards(Object[] entity, Object[] other)
    {
	if(!isBehind(other, entity))
        {
	    Object[] self = entity;
	    setActive(entity, !testFlag(entity, 1));
	}
    }

    static void toggleActive(Object[] entity)
    {
	Object[] self = entity;
	setActive(entity, !testFlag(entity, 1));
    }

    public static void setFrozen(Object[] entity, boolean flag)
    {
        if(flag)
            enableFlag(entity, 2048);
        else
            disableFlag(entity, 2048);
    }
    public static boolean isFrozen(Object[] entity)
    {
        return testFlag(entity, 2048);
    }
    
    public static void resetMovement(Object[] entity)
    {
	// Besides resetting, this makes the entry reusable by allocateFromPool.
	enableFlag(entity, 4096);
	enableFlag(entity, 1024);
        
        switch(((int[])entity[0])[5])
        {
            case 29:
            case 30:
            case 54:
            case 11:
            case 59:
            case 27:
                Object[] unusedEntity = entity;
                issueOrders(entity, 15);
                break;

            default:
        }
    }

    public static void clearBlocked(Object[] entity)
    {
        disableFlag(entity, 32);
    }

    public static void setBlocked(Object[] entity)
    {
        enableFlag(entity, 32);
    }
    
    public static void markIdle(Object[] entity)
    {
        // The idle bit is only added to entries not already marked free.
        if(!testFlag(entity, 4096))
            enableFlag(entity, 16384);
    }

    public static boolean hasFlag65536(Object[] entity)
    {
        return testFlag(entity, 65536);
    }

    public static boolean isNear(int x, int y)
    {
        if(cellIndex(x, y) >= 12)
            return true;
        return false;
    }

    public static boolean isNearTarget(Object[] aobj)
    {
        // A non-negative baseLevel checks one past hitbox index 3. Otherwise it checks one before
        // index 1.
        if(baseLevel >= 0)
            return isNear(((int[])aobj[0])[7], ((int[])aobj[9])[3] + 1);
        else
            return isNear(((int[])aobj[0])[7], ((int[])aobj[9])[1] - 1);
    }

    public static boolean buildBlockFlags()
    {
        if(blockFlags == null)
            blockFlags = new int[14 + Config.TYPE_COUNT];
        int tableSize = Config.TYPE_COUNT;
        for(int i = -14; i < tableSize; i++)
        {
            // Negative types are stored after the positive ones. -1 maps to TYPE_COUNT and -14
            // maps to TYPE_COUNT + 13, which is the last slot of the 14 + TYPE_COUNT table.
            int idx = i < 0 ? -i + (tableSize - 1) : i;
            for(int j = 0; j < 16; j++)
            {
                // Bit j is set when the type is listed in group j. Bits are only ever OR'd, so a
                // rebuild keeps bits from an earlier build.
                for(int k = 0; k < Config.TYPE_GROUPS[j].length; k++)
                    if(Config.TYPE_GROUPS[j][k] == i)
                        blockFlags[idx] |= 1 << j;

            }

        }

        // This always returns false.
        return false;
    }

    public static boolean isBlockedAt(Object[] aobj, int position)
    {
        int idx = ((int[])aobj[0])[5];
        // blockFlags must be built first, because it starts null. Types below -14 fall outside the
        // table and read as not blocked.
        idx = idx < 0 ? -idx + (Config.TYPE_COUNT - 1) : idx;
        if(idx >= 14 + Config.TYPE_COUNT)
            return false;
        if((blockFlags[idx] & 1 << position) != 0)
            return true;
        return false;
    }

    // приближённая длина вектора: примерно 0.96 * max + 0.4 * min
    public static final int approxDistance(int dx, int dy)
    {
        int max, min;
        // Integer.MIN_VALUE stays negative after negation, so inputs are expected to be well
        // inside the int range.
        if(dx < 0) dx = -dx;
        if(dy < 0) dy = -dy;
        if(dx < dy)
        {
            min = dx;
            max = dy;
        }
        else
        {
            min = dy;
            max = dx;
        }
        
        // The final shift applies to the whole sum, because >> binds looser than + and -. That
        // makes max weighted by 246/256 and min by 102/256. Example: dx = 3, dy = 4 gives (4*246 +
        // 3*102) >> 8 = 1290 >> 8 = 5.
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + 
        	(min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    static boolean moveTowardsTarget(Object[] entity, int x, int y, int p4, boolean flag5, boolean flag6)
    {
	// The arrival range is |p4|/2 + |p4|/8 + 1. For example, p4 = 256 gives 128 + 32 + 1 = 161.
	// Because it is always at least 1, tryStep never divides by a zero distance.
	return tryStep(entity, x, y, p4, (Math.abs(p4) >> 1) + (Math.abs(p4) >> 3) + 1, flag5, flag6, ((int[])entity[0])[14], ((int[])entity[0])[15]);
    }

    static boolean moveTowardsTargetWithinRange(Object[] entity, int x, int y, int p4, int range, boolean flag5, boolean flag6)
    {
	return tryStep(entity, x, y, 7680, 3840, true, true, ((int[])entity[0])[14], ((int[])entity[0])[15]);
    }

    static boolean moveToward(Object[] entity, int x, int y, int p4, int startX, int startY)
    {
	return tryStep(entity, x, y, p4, (Math.abs(p4) >> 1) + (Math.abs(p4) >> 3) + 1, true, true, startX, startY);
    }

    private static boolean tryStep(Object[] entity, int x, int y, int p4, int range, boolean flag5, boolean flag6, int originX, int originY)
    {
	int dx = x - originX;
	int dy = y - originY;
	
	int distance = approxDistance(flag5 ? dx : 0, flag6 ? dy : 0);
        boolean inRange = distance <= range;
	if(!inRange)
	{
	    // Bit 524288 means the previous step was out of range. If it was already set and
	    // Board.dotProduct comes out negative, the step counts as arrived even though the distance
	    // is still above range.
	    if(testFlag(entity, 524288))
            {
                int offsetX = flag5 ? (originX >> 8) - (x >> 8) : 0;
                int offsetY = flag6 ? (originY >> 8) - (y >> 8) : 0;
                int originXField = ((int[]) entity[0])[14];
                int originYField = ((int[]) entity[0])[15];
                int hitDist = Board.dotProduct(offsetX, offsetY, ((int[]) entity[0])[0] - (originXField >> 8),
                        ((int[]) entity[0])[1] - (originYField >> 8));
                if(hitDist < 0)
                    inRange = true;
            }
	    enableFlag(entity, 524288);
	}
	
	// Arriving clears the out-of-range bit, so the next approach starts without it.
	if(inRange)
	    disableFlag(entity, 524288);
	if(inRange)
	    switch(((int[])entity[0])[5])
	    {
		// Type 6 arrives through offsets. Every other type has its velocity cleared and is snapped
		// in fixed-point coordinates.
		case 6:
		    if(flag5)
			setOffsetX(entity, dx);
		    if(flag6)
			setOffsetY(entity, dy);
		    break;

		default:
		    clearVelocity(entity);
		    if(flag5)
			setFixedPosition(entity, x + ((int[])entity[0])[14] - originX, ((int[])entity[0])[15]);
		    if(flag6)
			setFixedPosition(entity, ((int[])entity[0])[14], y + ((int[])entity[0])[15] - originY);
		    break;
	    }
	else
	{
	    if(dx != 0 && flag5)
		setOffsetX(entity, Board.div(Board.mul(p4, dx), distance));
	    if(dy != 0 && flag6)
		setOffsetY(entity, Board.div(Board.mul(p4, dy), distance));
	}
	return inRange;
    }

    static int distanceBetween(Object[] entity, Object[] other)
    {
	if(other == null)
	    return 0;
	
	int distance;
	// Measures the gap between the facing hitbox edges, which depends on which centre lies further
	// right. Overlap still yields a non-negative value, and a null other gives 0.
	if(getCenterX(other) > getCenterX(entity))
	    distance = ((int[])other[9])[0] - ((int[])entity[9])[2];
	else
	    distance = ((int[])entity[9])[0] - ((int[])other[9])[2];
	return Math.abs(distance);
    }

    static void clampToPath(Object[] entity)
    {
	// Keeps x between path[7] + path[1] and path[8] + path[1].
	if(((int[])entity[0])[7] < ((int[])entity[7])[7] + ((int[])entity[7])[1])
	    setX(entity, ((int[])entity[7])[7] + ((int[])entity[7])[1]);
	else if(((int[])entity[0])[7] > ((int[])entity[7])[8] + ((int[])entity[7])[1])
	    setX(entity, ((int[])entity[7])[8] + ((int[])entity[7])[1]);
    }
}
