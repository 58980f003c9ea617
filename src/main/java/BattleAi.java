/**
 * Combat and carrying logic of the hero and a few unit types: the hero's target search and its
 * reaction to the events handleState leaves to it (hits, weapon pick-ups), the rider link
 * between a carrying unit (slot column 4) and the hero standing on it (slot column 3), the
 * enemies of types 27 and 29 and the turret of type 42.
 */
final class BattleAi {

	/**
	 * Leaves in GameState.cachedOrder the nearest unit on screen that can be hit (the scan
	 * GameState.updateTurn uses), or null. With ahead, only units in front of the unit count.
	 */
	static void findNearestTarget(Object[] unit, boolean ahead) {
		GameState.cachedOrder = null;
		int best = Integer.MAX_VALUE;
		Object[] candidate;
		for (int i = 0; i < GameState.objectSlots.length && (candidate = GameState.objectSlots[i]) != null; i++) {
			if (candidate == unit || !GameState.canMove(candidate) || !GameState.isBlocking(candidate) || GameState.testFlag(candidate, 1024)
					|| !GameState.hitTestEntity(candidate) || ahead && !GameState.isFacedBy(candidate, unit))
				continue;
			int d = GameState.approxDistance(GameState.getCenterX(candidate) - GameState.getCenterX(unit), GameState.getCenterY(candidate) - GameState.getCenterY(unit));
			if (d < best) {
				best = d;
				GameState.cachedOrder = candidate;
			}
		}
	}

	/**
	 * The hero's events other than -2..2. Hits (1003, 1006, 1025, 1028; damage in commandArg1, push
	 * in commandArg2/commandArg3) enter the hurt sub-state, whose entry (Sprites.applyState,
	 * GameState.onStateChanged) takes the damage: 205 when airborne or pushed up, else 6. The
	 * query of event 1 refuses it while the hero is invulnerable or dead. 1033 is a weapon
	 * pick-up (weapon in commandArg1, ammunition in commandArg2); 1034 reports the ammunition spent.
	 */
	static void handleEvent(Object[] unit, int event) {
		switch (event) {
			case 1003:
			case 1006:
			case 1025:
			case 1028:
				if (((int[]) unit[0])[18] == 0x80000)
					GameState.changeState(unit, 6);
				else if (((int[]) unit[0])[18] == 0x20000 || GameState.commandArg3 < 0)
					GameState.changeModeAndState(unit, 0x20000, 205);
				else
					GameState.changeModeAndState(unit, 0x10000, 6);
				break;
			case 1033:
				((int[]) unit[6])[35] = GameState.commandArg1;
				((int[]) unit[6])[36] = GameState.commandArg2;
				break;
			case 1034:
				((int[]) unit[6])[35] = 0;
				break;
		}
	}

	/**
	 * Links the hero as the rider of unit while their boxes meet and the hero does not rise
	 * faster than the unit. A carrying unit (carryX or carryY: platforms, blocks) needs the
	 * hero's feet in the upper half of its box and adds its speed on those axes to the hero's
	 * next step; the lift (Renderer.update) takes any overlapping hero and moves it itself. The
	 * link is both ways (the unit's slot column 4, the hero's column 3, which keeps it from
	 * falling). value is 0 at every caller and not used.
	 */
	static void assignSlot(Object[] unit, boolean hero, boolean carryX, boolean carryY, int value) {
		Object[] rider = GameState.activeState;
		int[] box = (int[]) unit[9];
		int slot = Sprites.childSlotOffset(((int[]) unit[0])[5], 4);
		boolean onTop = ((int[]) rider[9])[3] <= (box[1] + box[3]) >> 1;
		if (hero && GameState.rectsIntersect((int[]) rider[9], box) && (onTop || !carryX && !carryY)
				&& (((int[]) rider[0])[13] >= 0 || ((int[]) rider[0])[13] >= ((int[]) unit[0])[13])) {
			// On landing the feet are put on the top edge.
			if (onTop && GameState.getPrimarySlot(rider) != unit)
				GameState.setY(rider, ((int[]) rider[0])[8] - ((int[]) rider[9])[3] + box[1]);
			GameState.attachTo(unit, rider);
			((Object[][]) unit[8])[slot] = rider;
			if (carryX || carryY)
				GameState.setPosition(rider, carryX ? ((int[]) unit[0])[12] : 0, carryY ? ((int[]) unit[0])[13] : 0);
		} else {
			if (GameState.getPrimarySlot(rider) == unit)
				GameState.attachTo(null, rider);
			((Object[][]) unit[8])[slot] = null;
		}
	}

	/**
	 * Type 27 (and 29): waits in sub-state 1 until the hero comes within 100 px and 45 px in
	 * height, then walks at it (110) inside its path, hurting it on contact, and gives up past
	 * 150 px or at the path's end. Hits (1002, 1017) take commandArg1 from its health ([7][10] at
	 * set-up); at 0 it dies (114, animation 6), and in 116 it is removed and drops its loot.
	 */
	static boolean updateAction(Object[] unit, int event, int compIdx, int offset) {
		Object[] hero = GameState.activeState;
		switch (event) {
			case -2:
			case -1:
				GameState.snapToFloor(unit);
				GameState.setNextTileValue(unit, ((int[]) unit[7])[10]);
				GameState.changeState(unit, 1);
				break;
			case 0:
				if (GameState.isBlocking(unit))
					GameState.updateMovement(unit);
				switch (((int[]) unit[0])[19]) {
					case 1:
						if (GameState.distanceBetween(unit, hero) < 100 && Math.abs(((int[]) unit[0])[8] - ((int[]) hero[0])[8]) <= 45)
							GameState.changeState(unit, 110);
						break;
					case 110:
						if (GameState.rectsIntersect((int[]) unit[9], (int[]) hero[9]))
							GameState.dispatchCommand(hero, 1006, 125, GameState.getCenterX(unit) > GameState.getCenterX(hero) ? -768 : 768, -3584, unit);
						if (GameState.isOutsideBounds(unit) || GameState.distanceBetween(unit, hero) >= 150 || !GameState.isFacedBy(hero, unit)) {
							GameState.clampToPath(unit);
							GameState.changeState(unit, 1);
						}
						break;
					default:
						GameState.commitPendingMove(unit);
						break;
				}
				break;
			case 2:
				switch (((int[]) unit[0])[19]) {
					case 1:
						GameState.clearVelocity(unit);
						GameState.resetState(unit, 0);
						break;
					case 110:
						GameState.faceTowards(unit, hero);
						GameState.resetState(unit, 2);
						GameState.setMoveDelta(unit, 1024, 0);
						break;
					case 114:
						GameState.clearVelocity(unit);
						GameState.setStateWithParam(unit, 6, 116);
						break;
					case 116:
						GameState.resetMovement(unit);
						break;
				}
				break;
			case 1002:
			case 1017:
				if (GameState.isBlocking(unit)) {
					GameState.addTileValue(unit, -GameState.commandArg1);
					if (GameState.getTileValue(unit) <= 0)
						GameState.changeState(unit, 114);
					else
						GameState.setTimerSlot(unit);
				}
				break;
		}
		return true;
	}

	static boolean updateState(Object[] unit, int event) {
		return updateAction(unit, event, 0, 0);
	}

	/**
	 * Type 42: turns to the hero and, while on screen and the hero is alive, fires a shot
	 * (GameState.spawnShot, the walkers' shot) at its centre every 60 ticks.
	 */
	static boolean updateTurret(Object[] unit, int event) {
		Object[] hero = GameState.activeState;
		if (event == 0 && ((int[]) hero[0])[18] != 0x70000) {
			GameState.faceTowards(unit, hero);
			int x = GameState.getCenterX(unit), y = GameState.getCenterY(unit);
			if (((int[]) unit[0])[21] % 60 == 59 && GameState.hitTestEntity(unit))
				GameState.spawnShot(unit, 0, 2048, x, y, GameState.angleBetween(x, y, GameState.getCenterX(hero), GameState.getCenterY(hero)));
		}
		return true;
	}

}
