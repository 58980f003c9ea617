import javax.microedition.lcdui.Graphics;

final public class GameState implements Settings, ScreenLayout, Config
{

	static Object entityCache[][] = new Object[4][];

	/** entity that the others look for */
	static Object aEntity[];

	static Object guyList[][] = new Object[25][ ];

	static Object objectList[][] = new Object[25][ ];

	static boolean objectListIsDirty = false;

	public static int stepWidth = 13;
	public static int stepHeight = 15;
	public static int moveStep = 1;
	public static int runStep = 2;

	public static boolean enableSound;
	public static boolean enableVibration;
	public static boolean isPaused;
	public static boolean isGameOver;
	public static boolean isLevelComplete;
	public static boolean isCutscene;

	static int cameraOffset[] = new int[4];

	static int scratchValues[] = new int[150];

	static byte aCollisionTemp[];

	/**
	* used for collision calculations
	**/
	static int aBoundAux[] = new int[4];

	static int tickStep = 1;

	static boolean pendingRedraw = false;
	static boolean pendingReload = false;
	static boolean pendingSave = false;
	static boolean pendingReset = false;
	static boolean pendingPause = false;
	static boolean pendingExit = false;

	static int frameCounter;

	static boolean cLifeUpdate = false;

	static int aBoundAux2[] = new int[4];

	/**
	 * Tests each non-empty part of sprite frame 4, moved to the entity position, against the
	 * aEntity box. Returns on the first overlap. aBoundAux is shared scratch and is overwritten on
	 * every call.
	 */
	private static boolean copy(
		Object[] entity,
		SpriteData sprite,
		int tick,
		int currentDir) {

		for( int t =0 ; t < sprite.getPartCount( 4 ) ; t++  ){

			if( sprite.getPartSize( sprite.getPart( 4 , t ) ) <= 0 ){
				continue;
			}

			// part box moved to the entity position
			computeRect(entity, sprite, aBoundAux, 4, t, 0, ((int[]) entity[0])[16] & 7);
			// The part box is relative to the entity, so index 7 is added to both x edges and
			// index 8 to both y edges.
			aBoundAux[0] += ((int[]) entity[0])[7];
			aBoundAux[1] += ((int[]) entity[0])[8];
			aBoundAux[2] += ((int[]) entity[0])[7];
			aBoundAux[3] += ((int[]) entity[0])[8];

			if( rectsIntersect( aBoundAux , ( int[] ) aEntity[ 9 ] ) ){
				return true;
			}
		}
		return false;
	}

	static boolean updateCollisions(Object[] entity) {
		faceTowards(entity, GameEngine.player);
		boolean colision;
		// The whole-box test runs only when no single part overlaps.
		if (!(colision = copy(entity, getSprite(entity), 4, 0))) {
			colision = rectsIntersect((int[]) entity[9], ( int[] ) aEntity[ 9 ] );
		}
		// The part test is repeated here, and it never reports a hit for an entity already in
		// state 109.
		final boolean partHit = copy(entity, getSprite(entity), 4, 0) & ((int[]) entity[6])[1] != 109;

		// States change only after the counter in entity[6][0] passes 30. A hit sets 105, which
		// takes precedence over 109.
		if( ((int[]) entity[6])[0] > 30 ) {
			if (colision)
				setState(entity, 105);
			else if (partHit)
				setState(entity, 109);
		}

		return colision | partHit;
	}

	public static boolean isTurnDone(Object[] entity) {
		if (((int[]) entity[0])[5] != 56)
			return false;

		// Applies only to type 56. It is done once the tile value falls to the threshold in
		// entity[7][6].
		if (getTileValue(entity) <= ((int[]) entity[7])[6]) {
			if (((int[]) entity[0])[19] == 106
				|| ((int[]) entity[0])[19] == 1001)
				setState(entity, 1002);
			return true;
		}
		return false;
	}

	public static void drawHealthBar(Object[] entity) {
		// A negative threshold hides the bar.
		if (((int[]) entity[7])[6] < 0)
			return;

		final Graphics g = GameEngine.graphics;
		final int hbarWidth = ScreenLayout.HUD_LIFE_BAR_WIDTH, hbarX = ScreenLayout.HUD_LIFE_BAR_X, hbarY = ScreenLayout.HUD_LIFE_BAR_Y;
		g.setColor(0xff00ff00);
		g.fillRect(hbarX, hbarY, hbarWidth + 2, 10);
		g.setColor(0xffff0000);
		// The fill is proportional: value 30 of 60 with width 50 fills 25. getTileValueNext is the
		// divisor and must not be zero.
		g.fillRect(hbarX + 1, hbarY + 1, (getTileValue(entity) * hbarWidth) / ( getTileValueNext( entity )), 8);
	}

	public static void drawShadow(Object[] entity) {
		if (!GameEngine.isLowQuality()) {
			// The shadow is centred on the box's horizontal midpoint and the foot y. It is
			// converted to screen space by subtracting the view origin.
			final int posX = (((int[]) entity[9])[0] + ((int[]) entity[9])[2]) >> 1;
			final int posY = ((int[]) entity[0])[8];
			GameEngine.graphics.fillArc(posX - Sprite.getViewX(0) - 30, posY - Sprite.getViewY(0) - 10, 60, 20, 0, 360);
		}
		syncToListener(entity);
	}

	static boolean isNearTarget(Object[] entity, int distance) {
		// Only horizontal distance counts, and only when isBehind holds. The limit is strict.
		if (isBehind( aEntity , entity))
			return (Math.abs(((int[]) aEntity[0])[7] - ((int[]) entity[0])[7]) < distance);
		return false;
	}

	static void setScaleTransform(Object[] entity, int stepX, int stepY,
			int base, int converge) {
		// Values carry 8 fractional bits. With base 4, stepX 10 gives offsetX 640, and stepY 0
		// gives (0 - 3072) / 4 = -768. base must not be zero.
		final int offsetY = (((stepY << 8)) - ((base * 384 * base) >> 1)) / base;
		final int offsetX = (stepX << 8) / base;
		setOffsets(entity, offsetX, offsetY);
		setVelocity(entity, 0, 384);
	}

	public static void updateFrame(Object[] entity) {
		final int frameOffset = getTileValueAlt(entity);
		if (((int[]) entity[0])[19] != 116)
			syncToListener(entity);

		if (frameOffset > 0)
			applyVolume(entity, 128);
		else
			updateVolume(entity);

		if (((Object[][]) entity[8])[0] != null
			&& !testFlag( ((Object[][]) entity[8])[0], 4096 ) ) {
			((Sprite) ((Object[][]) entity[8])[0][10]).orientation = ((int[]) ((Object[][]) entity[8])[0][0])[16] & 1;
			syncToListener(((Object[][]) entity[8])[0]);
			updateVolume(((Object[][]) entity[8])[0]);
		}
	}

	static void applyFadeEffect(Object[] entity, int scale, int factor,
			int transitionStep) {
		final int radius = GameEngine.sqrt((factor << 8 << 9) / 384);
		final int offsetY = 0;
		// The divisor is always at least 1, even when radius is 0.
		final int offsetX = (scale << 8) / ((radius >> 4) + 1);
		setOffsets(entity, offsetX, offsetY);
		setVelocity(entity, 0, 384);
	}

	public static void updateCameraFollow(Object[] entity) {
		if (getCurrentX(entity) != 1) {
			// Painting happens only while cameraOffset[2] is positive. Volume and listener sync
			// run either way.
			if (cameraOffset[2] > 0) {
				((Sprite) entity[10]).setPosition(
					((int[]) entity[0])[7]
						- GameEngine.cameraX
						+ cameraOffset[0],
					((int[]) entity[0])[8]
						- GameEngine.cameraY
						+ cameraOffset[1]);

				((Sprite) entity[10]).paint();
			}

			updateVolume(entity);
			syncToListener(entity);
		}
	}

	public static boolean onKeyEvent(Object[] entity, int keyState) {
		switch (keyState) {
			case -2:
			case -1: {
				((int[]) entity[0])[9] = 50;
				enableFlag(entity, 32768);
				setOffsetX(entity, ((int[]) entity[7])[7] << 8);

				// Spawned pieces carry the MIN_VALUE flag, so they never spawn pieces of their
				// own.
				if (!hasFlag(entity, Integer.MIN_VALUE)) {
					// extra pieces needed to cover the whole span
					final int dificuldade = GameEngine.abs(((int[]) entity[7])[2] - ((int[]) entity[7])[8]);
					// Span 100 with step 30 gives 3 + 2 = 5 pieces. Span 90 gives 3 + 1 = 4. Piece
					// 0 is this entity, so the loop starts at 1.
					final int qtdSubs = dificuldade / ((int[]) entity[7])[6] + (dificuldade % ((int[]) entity[7])[6] == 0 ? 1 : 2);
					for (int i = 1; i < qtdSubs; i++) {
						final Object[] nextAint;
						enableFlag(nextAint = allocateWithMode(67, 1, (int[]) entity[7], null), 32768);
						enableFlag(nextAint, 2097152);
						setOffsetX(nextAint, ((int[]) entity[7])[7] << 8);
						// Each piece sits i steps from the start, on the side given by the sign of
						// entity[7][7].
						setY(nextAint, ((int[]) entity[7])[2] + (((int[]) entity[7])[7] > 0 ? 1 : -1) * i * ((int[]) entity[7])[6]);
						setFlag(nextAint, Integer.MIN_VALUE);
						snapToGrid(nextAint);
					}
				}
			} break;
			case 0: {
				snapToGrid(entity);
				refreshAll(entity);
			} break;
		}
		return true;
	}

	// wraps the y position back into the span when it runs past its end
	private static void snapToGrid(final Object[] entity) {
		if (((int[]) entity[7])[7] < 0) {
			if (((int[]) entity[0])[8] <= ((int[]) entity[7])[8]) {
				// Wrapping keeps the y phase modulo the step so that spacing between pieces
				// survives. For example, start 100, step 20 and y 53 give 133.
				final int nDiff = (((int[]) entity[7])[2] - ((int[]) entity[0])[8]) % ((int[]) entity[7])[6];
				final int diff = ( ((int[]) entity[7])[6] - nDiff ) % ((int[]) entity[7])[6];
				setY(entity, ((int[]) entity[7])[2] + ((int[]) entity[7])[6] + diff);
			}
		}else if (((int[]) entity[7])[7] > 0) {
			if (((int[]) entity[0])[8] >= ((int[]) entity[7])[8] + ((int[]) entity[7])[6]) {
				// For example, start 0, step 20 and y 125 give -15.
				final int nDiff = (((int[]) entity[0])[8] - ((int[]) entity[7])[2]) % ((int[]) entity[7])[6];
				setY(entity, ((int[]) entity[7])[2] - (((int[]) entity[7])[6] - nDiff));
			}
		}
	}

	public static void updateCursorPosition(Object[] entity) {
		if (entity[10] != null) {
			((Sprite) entity[10]).setPosition(((int[]) entity[0])[7] - Sprite.getViewX(0), ((int[]) entity[0])[8] - Sprite.getViewY( 0 ) );
			((Sprite) entity[10]).paint();
		}
	}

	public static boolean handleSelectKey(Object[] entity, int gameState) {
		switch (gameState) {
			case -2:
			case -1: {
				if (((int[]) entity[7])[6] == 0)
					((Sprite) entity[10]).setAnimation(1);
				else
					((Sprite) entity[10]).setAnimation(0);
			} break;
			case 0: {
				// The aEntity box height, in 1/256 units, less 15 pixels. The reach test below is
				// 40 pixels.
				final int offsetY = ((((int[]) aEntity[9])[3] - ((int[]) aEntity[9])[1]) << 8) - 3840;
				final int distanceToTarget = approxDistance(((int[]) aEntity[0])[14] - ((int[]) entity[0])[14],
					((int[]) aEntity[0])[15] - ((int[]) entity[0])[15] - offsetY);
				if (aEntity != null && distanceToTarget <= (40 << 8))
				{
					issueOrders( entity, 1 );
					resetMovement(entity);
				}
			} break;
		}
		return true;
	}

	static boolean handleActionEvent(Object[] entity, int keyState) {
		switch (keyState) {
			case 0: {
				switch (((int[]) entity[0])[19]) {
					case 2: {
						markIdle(entity);
						// State 2 moves to 3 only after entity[0][22] exceeds 2000.
						if (((int[]) entity[0])[22] > 2000)
							setState(entity, 3);
					} break;
					case 5: {
						resetMovement(entity);
					} break;
					default: {
						markIdle(entity);
						commitPendingMove(entity);
					} break;
				}
			} break;
			case 2: {
				switch (((int[]) entity[0])[19]) {
					case 0: {
						setState(entity, 1);
					} break;
					case 1: {
						setState(entity, 2);
					} break;
					case 3: {
						setState(entity, 4);
					} break;
					case 4: {
						setState(entity, 5);
					} break;
				}
			} break;
		}
		return true;
	}

	public static void drawDialogBox(Object[] entity) {
		if (((int[]) entity[0])[19] == 2) {
			final int textBoxWidth = ScreenLayout.GAME_DIALOG_BOX_TEXT_WIDTH;
			final int textIndex = ((int[]) entity[6])[0];
			final int textBoxLineCount;
			String strLines ;
			final short mesLineWidth[] = GameEngine.fonts[69].
				wrapText( strLines = GameEngine.getText((1 + GameEngine.language), textIndex).toUpperCase(), textBoxWidth, -1);
			final int boxWidth = textBoxWidth + 4;
			// [0] of the wrap result is the line count. Three lines give a height of (3 + 2) * 14
			// = 70.
			final int boxHeight = ((textBoxLineCount = mesLineWidth[0]) + 2) * 14;
			final int boxPosX = ((ScreenLayout.SCREEN_WIDTH - boxWidth) / 2) - 1;
			final Graphics g = GameEngine.graphics;
			g.setColor(0);
			g.fillRect(boxPosX, 35, boxWidth + 3, boxHeight + 3);
			g.setColor(0xf8e8);
			g.drawRect(boxPosX + 1, 36, boxWidth, boxHeight);
			g.setColor(0xffffff);
			g.drawRect(boxPosX + 2, 37, boxWidth - 2, boxHeight - 2);

			GameEngine.fonts[69].drawString(
				g, GameEngine.getString(72), ScreenLayout.MENU_SELECTOR_ITEM_WIDTH, 57, 33);

			((int[]) entity[6])[1] = mesLineWidth[1 + (textBoxLineCount - 1)*3];

			GameEngine.fonts[69].drawText
			(g, strLines, mesLineWidth, ScreenLayout.MENU_SELECTOR_ITEM_WIDTH, 64, 0, 5, 17, ((int[]) entity[6])[1]);
		}
	}

	public static boolean handleMenuEvent(Object[] entity, int bat) {

		switch (bat) {
			case -1:
			{
				((int[]) entity[0])[9] = ((int[]) entity[7])[7];
				((Sprite) entity[10]).setAnimation(((int[]) entity[7])[6]);
			}break;
			case 0: {
				commitPendingMove(entity);
			} break;
			case 2: {
				// Chain 114 to 115 to 116. The squad spawns on entering 116.
				switch (((int[]) entity[0])[19]) {
					case 114: {
						startSequence(entity, 25, 115);
					} return true;
					case 115: {
						startSequence(entity, 68, 116);
						spawnSquad(entity, 2);
					} return true;
					case 116: {
						resetMovement(entity);
					} return true;
					default:
						return true;
				}
			}
		}
		return true;
	}
}
