import java.io.ByteArrayInputStream;
import javax.microedition.media.Player;

public final class Game extends GfxUtil implements Updatable {

	public static Player			musicPlayer;
	public static Actor[]			activeUnits;
	public static int				activeKey;
	static boolean					redrawNeeded;
	static boolean					inputBlocked;
	static boolean					firstLevelActive;
	public static int				menuIndex;
	public static int				menuCount;
	public static boolean			menuOpen;

	// current language
	public static int				currentMode;

	public static int				flagBits;

	public static SpriteSheet[]		actors;

	public static int				cameraX2;
	public static int				cameraY2;

	public static Actor				activeEntity;
	public static boolean			controlsReady;
	static int[]					enemyXs;
	static int[]					enemyYs;
	static int[]					enemyTypes;
	static int[]					enemyHealth;
	static boolean					bossActive;

	public static int				gameMode2;

	// set while a sound player thread has been started
	private static boolean			gestureFlag;

	static SpriteManager			dialogManager;

	private static int[][]			hitBounds;

	private static boolean			dialogOpen;

	private static boolean			attackPending;
	private static boolean			canRespawn;
	private static boolean			canAttack;
	private static boolean			canDefend;

	static int						frameOffset;

	public static int				delayT;
	public static int				cooldown;
	public static int				delayW;

	public static boolean			active2;
	static boolean					flagN;
	public static boolean			aFlag;
	public static boolean			bFlag;

	private static int				bankCount;
	private static int[]			bankOffsets;
	public static String[]			labels;
	static ByteArrayInputStream[]	dataStreams;

	public static int				cameraX;
	public static int				cameraY;
	private static int				lastInputState;

	private static long				lastSoundTime;

	static Monster					hud;

	static int						currentLevel;
	static int						countK;
	static boolean					exiting;
	static byte[]					pathMap;
	private static byte[]			flagTable;

	public static boolean			finished;
	private static boolean[]		pendingFlags;
	public static boolean			isBoss;

	static boolean					animating;
	private static boolean			busyFlag;

	public static int[]				ammoCounts;
	public static int[]				ammoCapacity;
	public static int				bonusA;
	public static int				bonusB;
	public static int				bombCount;
	public static int				anchorX;

	private static int				hudY;

	private static int				enemyCount;

	public static int				activePanel;

	private static int				hitCount;

	private static int				hudOffsetY;
	public static int				autoScrollStep;

	public static boolean			flagAP;

	public static boolean			confirmShown;

	private static int[][]			cellGrid;

	static int						blockedState;

	private static int				targetIndex;
	private static int				lastIndex;

	private static int				attackTargetX;
	private static int				attackTargetY;

	public static int				buttonState;

	private static boolean[]		flagsA;
	public static int				defaultDelay;

	private static SpriteSheet createSprite(int id) {
		// Sprite 28 is only built on flagged levels; otherwise null is returned.
		if (Game.isFlagSet(currentLevel) || id != 28) {
			log(new StringBuffer().append("load sprite: ").append(id).toString());
			SpriteSheet sprite;
			(sprite = new SpriteSheet()).load(loadResource(id), 0);
			// Sprites with a unit slot render only the listed frame ranges and keep them in that
			// slot. Sprite 15 on flagged levels uses slot 3. All others prerender every cell and
			// then drop their caches.
			if (Game.findUnitSlot(id) != -1) {
				if (Game.isFlagSet(currentLevel) && id == 32) {
					sprite.renderFrames(0, 207, 232);
				}

				if (Game.isFlagSet(currentLevel) && id == 28) {
					sprite.renderFrames(0, 0, 27);

				}

				if (id == 18) {
					sprite.renderFrames(0, 5, 5);
					sprite.renderFrames(0, 13, 21);
				}

				if (id == 48) {
					sprite.renderFrames(0, 34, 36);
					sprite.renderFrames(0, 32, 32);
				}

				if (id == 49) {
					sprite.renderFrames(0, 248, 249);
					sprite.renderFrames(0, 23, 24);
				}

				if ((id == 9 || id == 11) && currentLevel == 4) {
					sprite.setCurrentFrame(2);
				}

				sprite.setCacheSlot(Game.findUnitSlot(id));
			} else if (Game.isFlagSet(currentLevel) && id == 15) {
				sprite.setCacheSlot(3);
			} else {
				if (Game.isFlagSet(currentLevel) && id == 32) {
					sprite.renderFrames(0, 197, 200);
					sprite.renderFrames(0, 217, 220);
					sprite.renderFrames(0, 221, 231);
					sprite.renderFrames(0, 260, 264);
					sprite.renderFrames(0, 280, 293);
				}

				sprite.prerenderCells(0, 0, -1, -1);
				sprite.releaseCaches();

			}

			return sprite;

		}

		return null;

	}

	private static void ensureSpriteLoaded(int id) {
		// Unlike ensureSprite, loads only sprites that the current script marked.
		if (actors[id] == null && pendingFlags[id]) {
			actors[id] = createSprite(id);
		}
	}

	private static void loadSoundEntry(int id) {
		try {
			if (getPackName() != "/3") {
				openPack("/3");
			}

			byte[] data;
			// An empty resource, or any exception, leaves dataStreams[id] unset. An unrecognised
			// first byte stores the stream but leaves labels[id] unchanged.
			if ((data = loadResource(id)).length  > 0) {
				// the first byte tells the format
				if (data[0] == 77) {
					labels[id] = "audio/midi";
				} else if (data[0] == 73 || data[0] == -1) {
					labels[id] = "audio/mpeg";
				} else if (data[0] == 82) {
					labels[id] = "audio/x-wav";
				} else if (data[0] == 35) {
					labels[id] = "audio/amr";
				}

				dataStreams[id] = new ByteArrayInputStream(data);
				log(new StringBuffer().append("Load sound :::::::::::::::::::::::::::::::::::::::: ").append(id).toString());
			}
		} catch (Exception ex) {
			;
		}
	}

	private static void playSoundEffect(int soundId) {
		// sounds that share one sample
		switch (soundId) {
		case 6:
		case 7:
			soundId = 11;
			break;
		case 8:
		case 14:
			soundId = 10;
			break;
		case 12:
		case 17:
			soundId = 9;
			break;
		case 16:
		case 65:
			soundId = 19;
			break;
		case 20:
		case 24:
			soundId = 23;
			break;
		case 72:
			soundId = 78;
			break;
		case 75:
			soundId = 44;
		}

		switch (soundId) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 19:
		case 20:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 37:
		case 39:
		case 40:
		case 41:
		case 42:
		case 44:
		case 45:
		case 47:
		case 49:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 58:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 70:
		case 71:
		case 72:
		case 74:
		case 75:
		case 76:
		case 78:
		case 79:
		case 80:
			if (active2) {
				if (soundId >= 0 && soundId < 90) {
					// aFlag gates ids below 7 and bFlag gates the rest, so each group can be muted
					// separately.
					if (!aFlag && soundId < 7 || !bFlag && soundId >= 7) {
						return;
					}

					try {
						// throttle the frequent effects
						if (soundId != 78 && soundId != 40 && soundId != 42 && soundId != 53 && soundId != 70 && soundId != 40 && soundId != 39 && soundId != 0 && soundId != 1 && soundId != 2 && soundId != 3 && soundId != 4 && soundId != 5 && soundId != 80 && soundId != 76 && soundId != 28) {
							if (isFlagSet(currentLevel)) {
								if (System.currentTimeMillis() - lastSoundTime <= 1600L) {
									return;
								}

								lastSoundTime = System.currentTimeMillis();
							} else if (hud != null && hud.isAttackState()) {
								if (System.currentTimeMillis() - lastSoundTime <= 1200L) {
									return;
								}

								lastSoundTime = System.currentTimeMillis();
							}
						}

						// While a player is STARTED (MMAPI state 400), a new sound interrupts it
						// only if cameraX, which holds lookupPairValue of the last sound played,
						// is greater than the new sound's value. On level 5, sound 47 never
						// interrupts a running sound 37.
						if ((musicPlayer == null || musicPlayer.getState() != 400) || (currentLevel != 5 || lastInputState != 37 || soundId != 47) && cameraX > Game.lookupPairValue(soundId)) {
							stopMusic();
							// Rewinds the shared stream so a repeated sound plays from its first
							// byte.
							dataStreams[soundId].reset();
							// Only one starter thread runs at a time: a request made while
							// gestureFlag is set still stops the music and records cameraX and
							// lastInputState, but starts no sound.
							if (!gestureFlag) {
								gestureFlag = true;
								PlayerStarter starter = new PlayerStarter(soundId);
								new Thread(starter).start();
							}

							cameraX = Game.lookupPairValue(soundId);
							lastInputState = soundId;
						}
					} catch (Exception ex) {
						;
					}

				}
			}
		default:
		}
	}

	private static boolean isFlagSet(int level) {
		return flagTable[level] == 1;
	}

	private static boolean isStaticSprite(int id) {
		switch (id) {
		case 0:
		case 1:
		case 2:
		case 36:
			return true;
		default:
			return false;
		}
	}

	private static int signedSpan(int value) {
		// Zero counts as positive and gives 256.
		return value >= 0 ? 256 : -256;
	}

	private static void updateSpriteState(int index) {
		// Spacing for actors 0 and 1 depends on the language mode. Mode 0 resets it; modes not
		// listed keep whatever spacing was set before.
		switch (currentMode) {
		case 0:
			if (actors[index] != null) {
				actors[index].resetSpacing();
			}
			return;
		case 1:
			if (index == 0) {
				actors[index].setSpacing(4);
				return;
			}

			if (index == 1) {
				actors[index].setSpacing(2);
			}
			return;
		case 2:
			if (index == 1) {
				actors[index].setSpacing(3);
			}
			return;
		case 3:
			if (index == 1) {
				actors[index].setSpacing(5);
			}
			return;
		case 4:
			if (index == 0) {
				actors[index].setSpacing(4);
				return;
			}

			if (index == 1) {
				actors[index].setSpacing(3);
			}
			return;
		case 5:
			if (index == 0) {
				actors[index].setSpacing(4);
				return;
			}

			if (index == 1) {
				actors[index].setSpacing(1);
			}
			return;
		case 10:
			if (index == 1) {
				actors[index].setSpacing(1);
			}
			return;
		case 11:
			if (index == 0) {
				actors[index].setSpacing(10);
				return;
			}

			if (index == 1) {
				actors[index].setSpacing(8);
			}
			return;
		case 12:
			if (index == 1) {
				actors[index].setSpacing(2);
			}
			return;
		case 15:
			if (index == 0) {
				actors[index].setSpacing(8);
				return;
			}

			if (index == 1) {
				actors[index].setSpacing(13);
			}
			return;
		case 16:
			if (index == 0) {
				actors[index].setSpacing(8);
				return;
			}

			if (index == 1) {
				actors[index].setSpacing(13);
			}
			return;
		case 17:
			if (index == 1) {
				actors[index].setSpacing(15);
			}
		default:
		}
	}

	private static void resetGameState(int step) {
		if (step == 0) {
			if (Actor.owner2 != null) {
				Actor.owner2 = null;
			}

			if (actors[28] != null) {
				// A sprite's unit cache slot is released before its frames are cleared and it is
				// disposed.
				if (Game.hasUnitSlot(28)) {
					actors[28].releaseCacheSlot();
				}

				actors[28].clearFrames();
				actors[28].dispose();
				actors[28] = null;
			}

			releaseSprites(3);
			Game.clearSlots();
			animating = false;

			// The bound is inclusive, so bankOffsets must hold bankCount + 1 entries; -1 entries
			// are skipped.
			for (int i = 0; i <= bankCount; ++i) {
				if (bankOffsets[i] != -1) {
					refreshIfSlot(bankOffsets[i]);
				}
			}

			loadSpritesOneToThree();
			playSoundEffect(4);

			// Progress only advances when the finished level's group equals countK. It is capped
			// at 7, and the first time the cap is hit with score 0, score becomes 1 and exiting is
			// set.
			if (findGroupOf(currentLevel) == countK) {
				++countK;
				if (countK >= 8) {
					countK = 7;
					LevelSelect.newLevelUnlocked = false;
					if (GameData.score == 0) {
						GameData.score = 1;
						exiting = true;
					}
				} else {
					LevelSelect.newLevelUnlocked = true;
				}
			}

		}
	}

	private static void updateProgressBar(int step) {
		if (step == 0) {
			refreshIfSlot(0);
			// Modes 15, 16 and 17 show a fixed text instead of string 28.
			if (currentMode != 15 && currentMode != 16 && currentMode != 17) {
				LoadingScreen.enterIgp(getLocalizedString(28), 0);
			} else {
				LoadingScreen.enterIgp("Loading...", 0);
			}
		}

		if (step == 1 && LoadingScreen.handleKey(0)) {
			Game.setTarget(5);
		}

		if (step == 2) {
			LoadingScreen.normalizeText(currentText);
		}

		if (step == 4) {
			LoadingScreen.setPaused(false);
		}

		if (step == 5) {
			LoadingScreen.setPaused(true);
		}

	}

	private static boolean checkAllLoaded(int group) {
		for (int i = 0; i < 1; ++i) {
			if (!isResourceReady(0)) {
				return false;
			}
		}

		return true;
	}

	private static void clearPathSlots(int slot) {
		for (int i = 0; i < cellGrid[slot].length; ++i) {
			cellGrid[slot][i] = -1;
		}

	}

	private static void handlePointerPress(int pointer) {
		if (gameMode2 == 10 && Game.isInputEnabled()) {
			// While a choice is pending, or on a flagged level, any press counts as an attack on
			// slot 0.
			if (hasPendingChoice()) {
				attackPending = true;
				targetIndex = 0;
				return;
			}

			if (isFlagSet(currentLevel)) {
				attackPending = true;
				targetIndex = 0;
				return;
			}

			if (!hud.isLocked() && !hud.isFrozen()) {
				boolean found = false;
				// Enemy picking runs only while no target is held. The canRespawn flag set below
				// makes later presses skip both enemy picking and the button checks.
				if (!canRespawn && (hud.hasState(0) || hud.hasState(2) && hud.action != 38 && hud.action != 37)) {
					for (int i = 0; i < Actor.count; ++i) {
						Actor actor = Actor.enemies[i];
						if (!actor.isDead() && !actor.hasFlag(2048)) {
							actor.setFlags(2);
							int[] rect = Actor.clampRect(Actor.expandRect(Actor.cloneRect(actor.bounds), 20, 5));
							if (!Monster.isModeActive() && testBounds(cellGrid[pointer][0], cellGrid[pointer][1], rect)) {
								hud.target = actor;
								found = true;
								break;
							}
						}
					}
				}

				if (found) {
					canRespawn = true;
					lastIndex = pointer;
				} else {
					if (!(Monster.isModeActive() && !Monster.isModeBlocked(0) && !Monster.isModeBlocked(18) && !Monster.isModeBlocked(25)) && checkPathRect(pointer, hitBounds[0])) {
						dialogOpen = true;
						blockedState = pointer;
						int pressX = cellGrid[pointer][0];
						int pressY = cellGrid[pointer][1];
						// keep the point at least 75 pixels inside the area
						if (pressX - hitBounds[0][0] < 75) {
							setPathValue(pointer, 0, hitBounds[0][0] + 75);
						}

						if (pressY - hitBounds[0][1] < 75) {
							setPathValue(pointer, 1, hitBounds[0][1] + 75);
						}

						if (hitBounds[0][2] - pressX < 75) {
							setPathValue(pointer, 0, hitBounds[0][2] - 75);
						}

						if (hitBounds[0][3] - pressY < 75) {
							setPathValue(pointer, 1, hitBounds[0][3] - 75);
						}

						// If clamping moved the point more than 75 away from the real press, the
						// control is not opened.
						if (Actor.distance(pressX - cellGrid[pointer][0], pressY - cellGrid[pointer][1]) > 75) {
							dialogOpen = false;
						}

						if (Monster.isModeBlocked(0)) {
							Monster.clearModeFlag();
							dialogManager = null;
						}

						if (dialogManager == null) {
							dialogManager = new SpriteManager();
							dialogManager.setAnimation(actors[15]);
							dialogManager.startSequence(12, -1);
						}
					} else if (!canRespawn && !Monster.isModeBlocked(0) && (checkPathRect(pointer, hitBounds[1]) || hasExtraButtons() && (checkPathRect(pointer, hitBounds[5]) || checkPathRect(pointer, hitBounds[6])))) {
						
							// Defend is tested before attack, so a press in both hitBounds[6] and
							// hitBounds[5] only sets canDefend.
							if (hasExtraButtons() && checkPathRect(pointer, hitBounds[6])) {
								canDefend = true;
								targetIndex = pointer;
							} else if (hasExtraButtons() && checkPathRect(pointer, hitBounds[5])) {
								canAttack = true;
								targetIndex = pointer;
							}

							if (checkPathRect(pointer, hitBounds[1]) && !hasExtraButtons()) {
								attackPending = true;
								targetIndex = pointer;
							}

							if (!hasExtraButtons()) {
								attackTargetX = cellGrid[targetIndex][0];
								attackTargetY = cellGrid[targetIndex][1];
							}
					}
					// Marked for every press that did not pick an enemy, whether or not it hit a
					// control.
					flagsA[pointer] = true;
				}

			} else {
				attackPending = true;
				targetIndex = pointer;
			}
		}
	}

	private static void handlePointerHold(int pointer) {
		if (gameMode2 == 10) {
			Game.releaseSlot(pointer);
		}

	}

	private static boolean isNearPointer(int pointer) {
		boolean near = false;
		// True only while the pointer is down within 40 of where it was pressed and field 4 is
		// set.
		if (GfxUtil.isPointerDown(pointer) && Actor.distance(GfxUtil.getPointerX(pointer) - cellGrid[pointer][0], GfxUtil.getPointerY(pointer) - cellGrid[pointer][1]) < 40 && cellGrid[pointer][4] != -1) {
			near = true;

		}

		return near;
	}

	public static int getPathValue(int slot, int field) {
		return cellGrid[slot][field];
	}

	public static void ensureSprite(int id) {
		if (actors[id] == null) {
			actors[id] = createSprite(id);
		}
	}

	static void reloadLevel(boolean resume) {
		if (Game.isFlagSet(Game.currentLevel)) {
			SpriteManager manager;
			Actor.owner2 = manager = new SpriteManager(actors[28], -37, -1);
			manager.startSequence(9, -1);
		}

		resetGame();
		Game.triggerOverlay();
		Game.controlsReady = false;
		if (isFirstLevel()) {
			Game.firstLevelActive = true;
		}

		if (Game.isStateTenOrEleven()) {
			Game.enemyXs = new int[2];
			Game.enemyYs = new int[2];
			Game.enemyTypes = new int[2];
			Monster.aimAngle = 192;
		}

		// A resume keeps autoScrollStep and bombCount.
		if (!resume) {
			autoScrollStep = 0;
			bombCount = 0;
		}

		flagBits |= 1;
		bonusA = hudY = hud.baseHeight - Game.cooldown;
		bonusB = enemyCount = hud.cameraZoom - Game.delayW;
		Game.updateBounds();
		GameData.rollback();
		if (resume) {
			Game.updateMovement();
			Actor.player.update();
		} else {
			Actor.updateActors(Actor.allUnits, Actor.unitCount);
			Game.updateMovement();
		}

		// Flagged levels skip the extra movement update.
		if (!isFlagSet(currentLevel)) {
			updateMovement();
		}

		// Restores the bonus values computed above after the update calls.
		bonusA = hudY;
		bonusB = enemyCount;
		hudOffsetY = 0;
		hitCount = 0;
		busyFlag = false;
	}

	/**
	 * Marks the sprites that the given script needs.
	 * Each entry is a count byte followed by that many shorts.
	 */
	private static void parseScript2(byte[] script) {
		if (pendingFlags == null) {

			pendingFlags = new boolean[55];
		}

		for (int i = 0; i < 55; ++i) {
			pendingFlags[i] = isStaticSprite(i);
		}

		if (script != null) {
			Game.pendingFlags[14] = true;
			Game.pendingFlags[16] = true;
			Game.pendingFlags[21] = true;
			Game.pendingFlags[15] = true;
			Game.pendingFlags[18] = true;
			Game.pendingFlags[17] = true;
			Game.pendingFlags[35] = true;
			Game.pendingFlags[53] = true;
			int pos = 0;

			while (true) {
				try {
					if (pos < script.length) {
						int count = GfxUtil.readByte(script, pos++) & 255;
						short[] entry = new short[count];

						for (int i = 0; i < count; ++i) {
							entry[i] = GfxUtil.readShort(script, pos);
							pos += 2;
						}

						// These opcodes carry no sprite id and are skipped.
						switch (entry[0]) {
						case 3:
						case 4:
						case 5:
						case 17:
						case 90:
						case 91:
						case 92:
						case 93:
						case 94:
						case 120:
							continue;
						}

						if (entry[4] >= 0) {
							Game.pendingFlags[entry[4]] = true;
							continue;
						}
						continue;
					}

					return;
				} catch (Exception ex) {
					return;
				}
			}
		}
	}

	static boolean isPlayerRunning() {
		// 400 is Player.STARTED.
		return musicPlayer != null && musicPlayer.getState() == 400;
	}

	public static boolean checkPathRect(int slot, int[] rect) {
		// Field 0 of -1 marks an empty slot; rect is passed to testBounds unchanged, without
		// corner conversion.
		return cellGrid[slot][0] == -1 ? false : testBounds(cellGrid[slot][0], cellGrid[slot][1], rect);
	}

	public static boolean checkRectZero(int[] rect) {
		return checkPathRectSlot(0, rect);
	}

	public static void loadSpritesOneToThree() {
		for (int i = 1; i <= 3; ++i) {
			refreshIfSlot(i);
		}

	}

	public static void releaseSprite(int id) {
		if (actors[id] != null) {
			if (Game.hasUnitSlot(id)) {
				actors[id].releaseCacheSlot();
			}

			actors[id].dispose();
			actors[id] = null;
		}

	}

	private static void setPathValue(int slot, int field, int value) {
		cellGrid[slot][field] = value;
	}

	private static boolean checkPathRectSlot(int slot, int[] rect) {
		return cellGrid[slot][2] == -1 ? false : testBounds(cellGrid[slot][2], cellGrid[slot][3], rect);
	}

	private static boolean checkRectTwo(int[] rect) {
		if (cellGrid[0][6] == -1) {
			return false;
		} else if (!Game.checkPathRectFirst(0, rect)) {
			return false;
		} else {
			int x = cellGrid[0][6];
			int y = cellGrid[0][7];
			// rect is x, y, width, height; it is turned into corner form, so {10,20,30,40} becomes
			// {10,20,40,60}. Both the slot's press point and its fields 6 and 7 must fall inside.
			int[] corners = new int[] { rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] };
			return testBounds(x, y, corners);
		}
	}

	/**
	 * Returns the text with the given id, adapted to the font of the current language.
	 */
	public static final String getLocalizedString(int id) {
		String text = getString(id);
		// Buffered character mode is switched off on every call and turned back on only for mode
		// 17.
		SpriteSheet.setCharBuffered(false);
		if (currentMode == 2) {
			String result = text;
			if (text != null) {
				int length = text.length();
				StringBuffer buffer = new StringBuffer(text);

				for (int i = 0; i < length; ++i) {
					switch (text.charAt(i)) {
					case '!':
					case ':':
					case '?':
						if (i > 0 && text.charAt(i - 1) == ' ') {
							// Only the buffer is changed; text still holds the space, so the scan
							// is unaffected.
							buffer.setCharAt(i - 1, (char) 8224);
						}
						break;
					case '\u00c0':
					case '\u00c1':
					case '\u00c2':
					case '\u00c3':
						buffer.setCharAt(i, (char) 'A');
						break;
					case '\u00c7':
						buffer.setCharAt(i, (char) 'C');
						break;
					case '\u00c8':
					case '\u00c9':
					case '\u00ca':
					case '\u00cb':
						buffer.setCharAt(i, (char) 'E');
						break;
					case '\u00ce':
					case '\u00cf':
						buffer.setCharAt(i, (char) 'I');
						break;
					case '\u00d4':
						buffer.setCharAt(i, (char) 'O');
						break;
					case '\u00d9':
					case '\u00db':
						buffer.setCharAt(i, (char) 'U');
					}
				}

				result = buffer.toString();
			}

			text = result;
		} else if (currentMode == 11) {
			// text is used as it is

		} else if (currentMode == 17) {
			SpriteSheet.setCharBuffered(true);
			if (text != null) {
				char[] chars = new char[text.length()];
				text.getChars(0, text.length(), chars, 0);
				GfxUtil.reorderText(chars, chars.length);
				text = String.valueOf(chars);
			}
		} else if (currentMode == 15) {

			// move Thai tone marks and vowels to their alternate glyphs
			SpriteSheet.resetEscape();
			StringBuffer buffer = new StringBuffer(text);

			for (int i = 0; i < buffer.length(); ++i) {
				char ch = buffer.charAt(i);
				if (ch >= 3656 && ch <= 3660) {
					// The check reads the preceding character from the unmodified text, so earlier
					// replacements in buffer do not affect it.
					if (text.charAt(i - 1) != 3611 && text.charAt(i - 1) != 3613 && text.charAt(i - 1) != 3615) {
						if ((ch == 3657 || ch == 3656) && i < buffer.length() - 1 && text.charAt(i + 1) == 3635) {
							// Alternate glyphs are eight code points apart per mark. For example,
							// ch 3657 maps to 9500 + (1 << 3) = 9508, because the shift applies
							// after the subtraction.
							buffer.setCharAt(i, (char) (9500 + (ch - 3656 << 3)));
						} else if (text.charAt(i - 1) >= 3636 && text.charAt(i - 1) <= 3639 || text.charAt(i - 1) == 3633 || text.charAt(i - 1) == 3655 || text.charAt(i - 1) >= 9571 && text.charAt(i - 1) <= 9574) {
							buffer.setCharAt(i, (char) (9500 + (ch - 3656 << 3)));
						}
					} else if (ch == 3656) {
						buffer.setCharAt(i, (char) 9575);
					} else if (ch == 3660) {
						buffer.setCharAt(i, (char) 9576);
					} else if (ch == 3657) {
						buffer.setCharAt(i, (char) 9577);
					}
				} else if (ch >= 3636 && ch <= 3639) {
					if (text.charAt(i - 1) == 3611 || text.charAt(i - 1) == 3613 || text.charAt(i - 1) == 3615) {
						buffer.setCharAt(i, (char) (9571 + (ch - 3636)));
					}
				} else if (ch == 3654 && buffer.charAt(i - 1) == ' ') {
					buffer.setCharAt(i - 1, (char) 9585);
				}
			}

			text = buffer.toString();
		}

		return text;
	}

	public static void loadAllSprites() {
		// Covers ids 0 to 89, the same range playSoundEffect accepts.
		for (int i = 0; i <= 89; ++i) {
			refreshIfSlot(i);
		}

	}

	private static boolean checkPathRectFirst(int slot, int[] rect) {
		if (cellGrid[slot][0] == -1) {
			return false;
		} else {
			int x = cellGrid[slot][0];
			int y = cellGrid[slot][1];
			// Same width-to-corner conversion as in checkRectTwo.
			int[] corners = new int[] { rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] };
			return testBounds(x, y, corners);
		}
	}
}
