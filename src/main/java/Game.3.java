public final class Game extends GfxUtil implements Updatable {
	static int flagCounter;
	public static int previousState;
	static boolean introShown;
	static boolean menuVisible;
	static boolean hintVisible;
	static boolean levelComplete;
	public static SpriteSheet[] actors;
	static Popup popup;
	public static CinematicPlayer enemyTarget;
	public static short[] bonusMap;
	public static boolean dirty;
	public static Actor activeActor;
	static int[] panelSlots;
	static int[] panelHolds;
	public static int gameState;
	private static boolean musicLoaded;
	private static boolean justEntered;
	private static int frameSkip;
	private static int lastKey;
	private static int delayCounter;
	private static int retryCount;
	private static boolean leftHeld;
	private static boolean fireHeld;
	private static boolean gestureFlag;
	public static int rangeMin;
	public static int rangeMax;
	public static int nextState;
	private static int[][] hitBounds;
	private static int spawnX;
	private static int spawnY;
	private static int spawnDepth;
	public static int difficulty;
	public static int screenWidth;
	public static int screenHeight;
	static int overlayLayer;
	public static int viewWidth;
	public static int viewHeight;
	public static int centerX;
	public static int centerY;
	// view size and centre in 8-bit fixed point
	public static int viewWidthFixed;
	public static int viewHeightFixed;
	public static int centerXFixed;
	public static int centerYFixed;
	public static int pendingState;
	public static final int baseWidth;
	public static final int baseHeight;
	static boolean initialized;
	static boolean resourcesReady;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	private static int[][] mainMenuPositions;
	private static int[] bankIndex;
	private static int bankCount;
	private static int[] bankOffsets;
	public static int cameraY;
	static Monster hud;
	static boolean inputLocked;
	static int currentLevel;
	static int entryCount;
	static int branchIndex;
	static boolean restartPending;
	static boolean abortRequested;
	static byte[] pathMap;
	private static byte[][] animationTable;
	public static boolean gestureEnabled;
	public static int[] panelX;
	public static int[] panelY;
	public static int[] panelSize;
	public static int bonusA;
	public static int bombCount;
	public static int bonusB;
	private static int savedBonus;
	private static int viewOffsetX;
	private static int viewOffsetY;
	public static int scoreValue;
	private static int shakeDuration;
	private static int shakeX;
	private static int shakeY;
	private static int shakeStep;
	static boolean shakeEnabled;
	private static int shakeDirection;
	public static boolean[] keyStates;
	public static final int[] levelIds;
	private static int[][] touchPoints;
	public static boolean saveAllowed;
	public static int gameMode;
	static int saveSlot;
	static boolean[] dirtyPanels;
	private static int buttonTimer;
	private static SpriteManager overlaySprite;
	private static SpriteManager statusSprite;
	public static int rangeValue;
	public static int dialogOffset;

	Game(Object owner, Object view) {
		super(owner, view);
		screenWidth = GfxUtil.getWidth();
		screenHeight = GfxUtil.getHeight();
		gameState = 0;
		previousState = -1;
		nextState = -1;
		musicLoaded = false;
		justEntered = true;
		difficulty = 0;
		frameSkip = 0;

		// scale the base resolution to the screen's aspect ratio
		int widthRatio = 100 * screenWidth / baseWidth;
		int heightRatio = 100 * screenHeight / baseHeight;
		// The axis with the larger ratio keeps its base size and the other stretches. For example,
		// with a 480x320 base on a 960x540 screen, widthRatio is 200 and heightRatio is 168,
		// giving a view of 571x320.
		viewWidth = widthRatio > heightRatio ? 100 * screenWidth / heightRatio : baseWidth;
		int widthRatio2 = 100 * screenWidth / baseWidth;
		viewHeight = widthRatio2 > 100 * screenHeight / baseHeight ? baseHeight : 100 * screenHeight / widthRatio2;

		/* Width / 2 */
		centerX = viewWidth >> 1;
		/* Height / 2 */
		centerY = viewHeight >> 1;
		/* Width */
		viewWidthFixed = viewWidth << 8;
		/* Height */
		viewHeightFixed = viewHeight << 8;
		/* Width / 2 */
		centerXFixed = centerX << 8;
		/* Height / 2 */
		centerYFixed = centerY << 8;

		for (int i = 0; i < mainMenuPositions.length; i++) {
			mainMenuPositions[i][0] = -1;
		}

		/* Filling areas where you can click or trigger actions */
		hitBounds = new int[9][4];

		int halfWidth = viewWidth >> 1;
		int lowerHeight = viewHeight - 100;
		hitBounds[0] = new int[]{0, 100, halfWidth, lowerHeight + 100};
		// This is entry 0 inset by 75 on every side: left 75, top 175, right halfWidth - 75,
		// bottom viewHeight - 75.
		hitBounds[2] = new int[]{75, 175, halfWidth - 150 + 75, lowerHeight - 150 + 175};
		hitBounds[1] = new int[]{halfWidth, 100, halfWidth + halfWidth, lowerHeight + 100};
		hitBounds[3] = new int[]{0, 0, viewWidth, viewHeight >> 1};
		int x5 = viewWidth - 80 - 180;
		int y5 = viewHeight - 20 - 120;
		// A 180x120 box placed 80 from the right edge and 20 from the bottom.
		hitBounds[5] = new int[]{x5, y5, x5 + 180, y5 + 120};
		int x6 = viewWidth - 10 - 140;
		int y6 = viewHeight - 140 - 100;
		hitBounds[6] = new int[]{x6, y6, x6 + 140, y6 + 100};
		int y7 = viewHeight - 50 - 120;
		hitBounds[7] = new int[]{50, y7, 230, y7 + 120};
		int x8 = viewWidth - 50 - 180;
		int y8 = viewHeight - 50 - 120;
		hitBounds[8] = new int[]{x8, y8, x8 + 180, y8 + 120};

		clearTouchPoints();
		SpriteSheet.resetAll();
		SpriteSheet.setSlotValue(0, 25);
		SpriteSheet.setSlotValue(1, 200);
		SpriteSheet.setSlotValue(2, 100);
		SpriteSheet.setSlotValue(3, 150);
		SpriteSheet.setSlotValue(4, 200);
	}

	static int getCameraShake() {
		// The result is one unit in 8-bit fixed point (±256), or 0 when shaking is off or there is
		// no direction.
		return shakeEnabled && shakeDirection != 0 ? (shakeDirection > 0 ? 1 : -1) << 8 : 0;
	}

	public static void resetShake() {
		shakeDuration = 0;
		shakeStep = 0;
		shakeX = 0;
		shakeY = 0;
	}

	public static boolean isModeActive() {
		return gameMode == 1;
	}

	public static void clearTouchPoints() {
		for (int i = 0; i < touchPoints.length; i++) {
			for (int j = 0; j < touchPoints[i].length; j++) {
				touchPoints[i][j] = -1;
			}
		}
	}

	public static boolean canAct() {
		return !hasPendingChoice() && !isFlagSet(currentLevel) && !hud.isClimbing() && !hud.isCrouching() && !hud.isStunned();
	}

	public static final void refreshPanels() {
		for (int i = 0; i < 2; i++) {
			refreshPanel(i);
		}
	}

	public static boolean canSave() {
		return saveAllowed && !Actor.player.isLocked() && !Actor.player.isInState(10) && (enemyTarget == null || hud.hasFlag(256))
				&& (popup == null || hud.hasFlag(512) || popup.isFinished()) && hud.hasFlag(80);
	}

	public static boolean isInRange() {
		// Both bounds are inclusive.
		return rangeValue <= rangeMax && rangeValue >= rangeMin;
	}

	public static void createButtons() {
		buttonTimer = 0;
		if (overlaySprite == null) {
			SpriteManager sprite;
			overlaySprite = sprite = new SpriteManager(actors[36], centerX + dialogOffset, centerY);
			sprite.setAnimation(12, 1);
			overlaySprite.setDelay(200);
		}
		// Both sprites are built once and reused, so the status sequence reflects isInRange only
		// at the moment of creation.
		if (statusSprite == null) {
			statusSprite = new SpriteManager(actors[36], centerX + dialogOffset, centerY);
			if (isInRange()) {
				statusSprite.playSequence(14);
			} else {
				statusSprite.playSequence(15);
			}
		}
		Actor.active = true;
		Actor.canJump = true;
		if (enemyTarget != null) {
			enemyTarget.pause();
		}
	}

	static int readInt() {
		int i = 0;
		try {
			i = GfxUtil.readStoredInt();
		} catch (Exception e) {
		}
		// A read failure and a stored -1 both return 0, so callers cannot tell them from a saved
		// 0.
		return i == -1 ? 0 : i;
	}

	public static void flush() {
		GfxUtil.saveData(GfxUtil.getSaveData());
	}

	static boolean clearGestureFlag() {
		gestureFlag = false;
		// This always returns false.
		return false;
	}

	public static Actor createEntity(int x, int y, int depth, int type) {
		spawnX = x;
		spawnY = y;
		spawnDepth = depth;
		Actor actor = Actor.create(0, 0, -1, 0, type, 100);
		actor.state = 128;
		actor.countY = 6005;
		dirty = true;
		return actor;
	}

	public static void clearIndex() {
		// The loop runs through bankCount inclusive, so bankOffsets needs bankCount + 1 entries.
		for (int i = 0; i <= bankCount; i++) {
			bankOffsets[i] = -1;
		}
	}

	public static void setTarget(int tg) {
		// The switch is deferred to updateTimers, and only the last request before that frame
		// takes effect.
		nextState = tg;
		musicLoaded = true;
	}

	public static void pickSound(int s1, int s2) {
		playSoundEffect(GfxUtil.randomInt(0, 100) < 50 ? s2 : s1);
	}

	public static void startShake(int sx, int sy, int duration) {
		// A new shake is ignored while one is still running.
		if (shakeDuration > 0) {
			return;
		}
		shakeX = sx;
		shakeY = sy;
		// -1 shakes until stopped
		if (duration == -1) {
			shakeDuration = Integer.MAX_VALUE;
		} else {
			shakeDuration = duration;
		}
		if (isFlagSet(currentLevel)) {
			savedBonus = bonusA;
		}
	}

	private static void applyOffsets(int x, int y, int vx, int vy, boolean playLocal, boolean wrapX, boolean wrapY) {
		if (wrapX) {
			if (hud.isClimbing()) {
				if (playLocal) {
					// 25600 is 100 << 8 and 38400 is 150 << 8 in the same fixed point as the view
					// sizes.
					vx = vx + 25600;
				} else {
					vx = vx - 25600;
				}
			} else {
				vx = ((hud.isCrouching() || !playLocal) ? vx - 38400 : vx + 38400);
			}
		}
		if (wrapY) {
			vy += 25600;
		}
		// Only wrapped axes get a new offset; the other axis keeps its previous value.
		if (wrapX) {
			viewOffsetX = x - vx;
		}
		if (wrapY) {
			viewOffsetY = y - vy;
		}
	}

	public static void loadMusic(int id, boolean direct) {
		// A negative id returns before the current player is stopped. A negative resolved id stops
		// the old player and leaves none.
		if (id < 0) {
			return;
		}
		if (enemyTarget != null) {
			enemyTarget.stop();
			enemyTarget = null;
		}
		if (!direct) {
			id = CinematicPlayer.resolveId(id);
		}
		if (id >= 0) {
			CinematicPlayer player;
			enemyTarget = player = new CinematicPlayer();
			player.load(id);
			enemyTarget.start();
		}
	}

	private static void resetSprite(SpriteSheet spriteSheet, int scale) {
		spriteSheet.setAnimation(spriteSheet.getAnimation(), 0);
		spriteSheet.setScale(scale);
	}

	public static void resetLevel(boolean querySlot) {
		if (querySlot) {
			int group = findGroupOf(currentLevel);
			int count = animationTable[group].length;
			int occur = 0;
			int foundPos = -1;
			for (int j = 0; j < count; j++) {
				if (animationTable[group][j] == currentLevel) {
					if (occur == branchIndex) {
						foundPos = j;
						break;
					}
					occur++;
				}
			}
			// A match at position 0 is already the group's first level, so it falls through to a
			// plain reset, as does -1 when currentLevel occurs fewer than branchIndex + 1 times in
			// the group.
			if (foundPos > 0) {
				// jump to the first level of the group that holds the current one
				int targetLevel = currentLevel;
				// The break leaves only the inner loop, so if currentLevel appears in several of
				// the 8 groups, the last one wins.
				for (int g = 0; g < 8; g++) {
					int len = animationTable[g].length;
					for (int k = 0; k < len; k++) {
						if (animationTable[g][k] == currentLevel) {
							targetLevel = animationTable[g][0];
							break;
						}
					}
				}
				currentLevel = targetLevel;
				abortRequested = true;
				branchIndex = 0;
				setTarget(3);
				pendingState = 10;
				lastKey = 1;
				Actor.clearActors();
				unloadLevel();
				return;
			}
		}
		if (querySlot && branchIndex > 0) {
			branchIndex = 0;
		}
		clearState();
		cameraY = -1;
		// The hud is released before its reference is dropped. Actor.reset runs before the script
		// is parsed, so newly spawned actors are kept.
		if (hud != null) {
			hud.release();
		}
		Actor.player = null;
		hud = null;
		popup = null;
		enemyTarget = null;
		flagCounter = 0;
		RecordStore2.buffer = null;
		if (isSpriteSyncNeeded()) {
			syncSpriteStates(0);
		}
		Actor.reset();
		if (pathMap != null) {
			loadStateSprites();
			parseScript(pathMap);
		}
		reloadLevel(false);
		setTarget(10);
	}

	static void parseScript(byte[] data) {
		int offset = 0;
		int totalRecordSize = 0;
		try {
			while (offset < data.length) {
				// each record: length byte followed by that many shorts
				int recordLength = GfxUtil.readByte(data, offset++) & 0xFF;
				short[] record = new short[recordLength];
				for (int a = 0; a < recordLength; a++) {
					record[a] = GfxUtil.readShort(data, offset);
					offset += 2;
				}
				short type = record[0];
				if (type == 2 || type == 18) {
					Monster monster;
					Actor.player = monster = (Monster) Monster.spawnMonster(type, record);
					hud = monster;
					// Levels 0 and 4 start the player at angle 64; every other level uses 192.
					if (currentLevel != 0 && currentLevel != 4) {
						hud.setAngle(192);
					} else {
						hud.setAngle(64);
					}
				} else if (type == 90) {
					FrameData.addFromData(record);
				} else if (type == 24) {
					// Both fields set to 1 spawn a single actor; anything else spawns a grid.
					if (record[15] == 1 && record[16] == 1) {
						Actor.createFromData(type, record);
					} else {
						Actor.spawnGrid(record);
					}
				} else if (type == 26) {
					if (record[15] == 1 && record[16] == 1) {
						Actor.createFromData(type, record);
					} else {
						Actor.spawnGrid(record);
					}
				} else {
					Actor.createFromData(type, record);
				}
				// The buffer size sums over every record read, and it is allocated only when null,
				// which is why resetLevel clears it before parsing.
				totalRecordSize += RecordStore2.recordSize(record[0], record.length);
			}
			if (RecordStore2.buffer == null) {
				RecordStore2.buffer = new byte[totalRecordSize];
			}
		} catch (Exception readException) {
		}

		Actor.updatePlayers();
		Actor.wrap(0);
	}

	private static void sortEntities(Actor[] actors, int mode) {
		for (int pos = 0; pos < actors.length; pos++) {
			switch (mode) {
				case 0:
					if (actors[pos].health < bombCount) {
						actors[pos].health = actors[(pos + 23 - 1) % 23].health + 814;
					}
					break;
				case 1:
					// This orders by health from highest to lowest.
					for (int cmp = pos; cmp < actors.length; cmp++) {
						if (actors[pos].health < actors[cmp].health) {
							Actor tmp = actors[pos];
							actors[pos] = actors[cmp];
							actors[cmp] = tmp;
						}
					}
					break;
				case 3:
					if (enemyTarget == null && !Actor.flagC) {
						break;
					}
					actors[pos].setHeight(actors[pos].health - hud.depthOffset);
					break;
				default:
					break;
			}
		}
	}

	private static boolean testBounds(int x, int y, int[] region) {
		// rectangular test
		if (region.length == 4) {
			return Actor.pointInRect(x, y, region);
		}

		// polygonal test
		return Actor.pointInPolygon(x, y, region);
	}

	public static boolean checkCondition(int condition, int[] region) {
		// stored touch point
		int x = touchPoints[0][2];
		int y = touchPoints[0][3];

		// current pointer position
		int x2 = GfxUtil.getPointerX(0);
		int y2 = GfxUtil.getPointerY(0);

		int direction = directionFor(x2, y2, x, y);
		boolean hit;
		if (region != null) {
			// The gesture counts if either its start or its current point lies in the region. A
			// null region matches anywhere.
			hit = testBounds(x, y, region) || testBounds(x2, y2, region);
		} else {
			hit = true;
		}

		switch (condition) {
			// Case 22 ignores the direction and hit test. Conditions not listed below are always
			// false.
			case 22:
				return checkRegionFlag(region, true);
			case 23:
				return hit && direction == 23;
			case 24:
				return hit && direction == 24;
			case 25:
				return hit && direction == 25;
			case 26:
				return hit && direction == 26;
			case 27:
				return hit && (direction == 26 || direction == 25 || direction == 24 || direction == 23);
		}
		return false;
	}

	public static boolean checkRegion(int[] region) {
		return checkPathRect(0, region);
	}

	public static boolean checkRegionFlag(int[] region, boolean directional) {
		// -1 is the cleared value set by clearTouchPoints, meaning no point has been recorded.
		if (touchPoints[0][6] == -1) {
			return false;
		} else if (directional) {
			if (!checkPathRect(0, region)) {
				return false;
			}
		}
		return testBounds(touchPoints[0][6], touchPoints[0][7], region);
	}

	private static void releaseSprites(int banks) {
		for (int i = 0; i < SpriteSheet.slotFrames[3].length; i++) {
			int packed = SpriteSheet.slotFrames[3][i];
			// The slot is cleared even when no sheet is attached.
			SpriteSheet.slotFrames[3][i] = -1;
			if (SpriteSheet.slotSheets[3][i] != null) {
				// packed value: animation in the high bits, frame in the low 10 bits
				SpriteSheet.slotSheets[3][i].setAnimation(packed >> 10, packed & 0x3FF);
				SpriteSheet.slotSheets[3][i] = null;
			}
		}
	}

	private void updateTimers() {

		// Decrements
		for (int i = 0; i < bankIndex.length; i++) {
			if (bankIndex[i] > 0) {
				bankIndex[i]--;
			}
		}

		// Switch to the requested state
		if (musicLoaded) {
			handleMessage(3);
			musicLoaded = false;
			justEntered = true;
			previousState = gameState;
			gameState = nextState;
			nextState = -1;
		}

		// Init state
		if (justEntered) {
			justEntered = false;
			difficulty = 0;
			frameSkip = 0;

			handleMessage(0);
		}

		// Continue with state
		handleMessage(1);
		difficulty++;
		frameSkip += GfxUtil.deltaTime;

		for (int i = 0; i < 2; i++) {
			if (dirtyPanels[i]) {
				clearPathSlots(i);
				handlePointerHold(i);
				dirtyPanels[i] = false;
			}
		}
	}

	private static void resetAnimState() {
		fireHeld = false;
		leftHeld = true;
		delayCounter = 0;
		// Any other lastKey leaves retryCount unchanged.
		switch (lastKey) {
			case 0:
				retryCount = 98;
				break;
			case 1:
				retryCount = 69;
				break;
			case 2:
				retryCount = 4;
				break;
		}
	}
}
