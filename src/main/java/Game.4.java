import javax.microedition.media.Player;

public final class Game extends GfxUtil implements Updatable
{
  public static Player musicPlayer;
  static int flagCounter;
  public static GameObject[] objects;
  public static int gameState;
  static boolean ready;
  public static int timer;
  public static int timerLimit;
  public static boolean enabled;
  public static int stage;
  public static SpriteSheet[] actors;
  static Pet activePet;
  public static Target enemyTarget;
  public static byte[][][] hitMap;
  public static short[] bonusMap;
  public static int gameMode2;
  private static int lastKey;
  private static int delayCounter;
  private static int retryCount;
  static Backdrop petLayer;
  static Backdrop activeDialog;
  public static int bonusTime;
  public static int bonusTimeStep;
  public static int bonusA2;
  public static int bonusB2;
  private static SpriteSheet[] bulletFrames;
  public static int difficulty;
  static int tick;
  public static int screenWidth;
  public static int screenHeight2;
  public static int baseY;
  public static int centerY;
  public static int lastActor;
  static boolean running;
  static Hud hud;
  static int currentLevel;
  static boolean abortRequested;
  public static boolean active;
  static byte[] pathMap;
  private static byte[][] animationTable;
  private static short[][] animTable;
  private static byte[][] rawTable;
  private static boolean[] pendingFlags;
  private static boolean bossMode;
  private static int bossTimer;
  public static int bonusB;
  public static int bombCount;
  public static int[] ammoCounts;
  public static int[] ammoCapacity;
  public static int bonusA;
  public static int anchorX;
  public static int activePanel;
  public static int autoScrollStep;
  static boolean aiActive;
    public static boolean[] debugFlags;
    static int[] idList;
    public static boolean bannerShown;
    public static boolean confirmShown;
    public static boolean bonusRound;
    private static int buttonTimer;
    private static Backdrop fadeOut;
    private static Backdrop fadeIn;

    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int dialogOffset;

    private static boolean finished2;
    static int frameOffset;


    // Runs one step of the current loading sequence: mode 0 loads the startup data,
    // mode 1 loads the current level, mode 2 unloads it.
    private static void runStep() {
        // Each call runs one step selected by lastKey (the mode) and delayCounter (the step). An
        // exception in a step is swallowed, and the counter still advances at the end, so a
        // failing step is skipped rather than retried.
        try {
            if (lastKey == 0) {
                // In mode 0, steps 0 to 5 and 97 are handled by the switch. Steps 6 and 96 do
                // nothing, and steps 7 to 95 each load one sound entry.
                if (delayCounter < 6 || delayCounter > 96) {
                    switch (delayCounter) {
                        case 0:
                            Storage.loadState(true);
                            Hud.initSkills();
                            // This load stays open into the next call; step 1 closes it before
                            // opening "/4".
                            GfxUtil.enterStage("/1");
                            break;

                        case 1:
                            GfxUtil.endLoad();
                            GfxUtil.beginLoad("/4");

                            ensureSprite(9);
                            break;

                        case 2:
                            ensureSprite(10);
                            break;

                        case 3:
                            ensureSprite(11);
                            break;

                        case 4:
                            ensureSprite(23);
                            break;

                        case 5:
                            ensureSprite(39);

                            GfxUtil.endLoad();
                            break;

                        case 97:
                            // confirmShown only ever takes the availability reported right after
                            // initialization.
                            Plugin.initialize2(GloftAS2M.instance,GfxUtil.canvas,GfxUtil.getViewX(),GfxUtil.getViewY());

                            confirmShown=Plugin.isAvailable();
                            break;

                        default:
                            break;
                    }
                } else if (delayCounter != 6 && delayCounter < 96) {
                    // Step 7 loads entry 1 and step 95 loads entry 89, so entry 0 is never loaded
                    // here.
                    loadSoundEntry(delayCounter - 6);
                }
            } else if (lastKey == 1) {
                // When aborting, step 0 (unload and release) is skipped. The counter moves to 1
                // and step 1 runs in this same call.
                if (abortRequested && delayCounter == 0) {
                    delayCounter++;
                }

                // In mode 1, steps 0 to 8 and 65 to 67 are in the switch. Steps 9 to 64 load the
                // actors one per call.
                if (delayCounter < 9 || delayCounter > 64) {
                    switch (delayCounter) {
                        case 0:
                            unloadLevel();

                            for (int i = 0; i < 55; i++) {
                                // Actors 8 and 23 survive this release. Actors 39 and 11 are
                                // released below even when isStaticSprite reports them as static.
                                if (!isStaticSprite(i) && i != 8 && i != 23) {
                                    if (actors[i] != null) {
                                        actors[i].releaseImages();
                                        actors[i].releaseBuffers();
                                        actors[i] = null;
                                    }
                                }
                            }
                            if (actors[39] != null) {
                                actors[39].releaseImages();
                                actors[39].releaseBuffers();
                                actors[39] = null;
                            }
                            if (actors[11] != null) {
                                actors[11].releaseImages();
                                actors[11].releaseBuffers();
                                actors[11] = null;
                            }
                            break;

                        case 1:
                            GfxUtil.logEvent("/EN", 0 + currentLevel + 1);
                            break;

                        case 2:
                            // Every assignment to delayCounter in this switch is followed by the
                            // increment at the end of runStep. Setting 4 resumes at step 5, and
                            // setting 5 resumes at step 6. On abort this skips steps 3 and 4; with
                            // the level flag set it also skips step 5.
                            if (abortRequested) {
                                delayCounter = 4;
                            } else if (isFlagSet(currentLevel)) {
                                delayCounter = 5;
                            } else {
                                // The six-slot array is created once and reused; clearSlots only
                                // nulls its entries.
                                if (bulletFrames == null) {
                                    bulletFrames = new SpriteSheet[6];
                                }

                                GfxUtil.beginLoad("/11");
                                // Rows of animTable are read as four-short records: the slot in
                                // bulletFrames, then the sprite id, then a block base. The current
                                // level's slot is always overwritten. The other levels of its
                                // group only fill slots that are still empty.
                                bulletFrames[animTable[currentLevel][0]] = createSprite(animTable[currentLevel][1]);

                                int group = findGroupOf(currentLevel);
                                int count = animationTable[group].length;
                                for (int i = 0; i < count; i++) {
                                    if (animationTable[group][i] != currentLevel
                                        && bulletFrames[animTable[animationTable[group][i]][0]] == null) {
                                        bulletFrames[animTable[animationTable[group][i]][0]]
                                            = createSprite(animTable[animationTable[group][i]][1]);
                                    }
                                }
                            }
                            break;

                        case 3: {
                            // This is the same slot/sprite pair as step 2, taken from the second
                            // record (offsets 4 and 5).
                            if (bulletFrames[animTable[currentLevel][4]] == null) {
                                bulletFrames[animTable[currentLevel][4]] = createSprite(animTable[currentLevel][5]);
                            }

                            int group = findGroupOf(currentLevel);
                            int count = animationTable[group].length;
                            for (int i = 0; i < count; i++) {
                                if (animationTable[group][i] != currentLevel
                                    && bulletFrames[animTable[animationTable[group][i]][4]] == null) {
                                    bulletFrames[animTable[animationTable[group][i]][4]]
                                        = createSprite(animTable[animationTable[group][i]][5]);
                                }
                            }
                            break;
                        }

                        case 4: {
                            // Records from offset 8 onward repeat the slot/sprite layout. The row
                            // length has to be a multiple of 4 so that i + 1 stays inside the row.
                            for (int i = 8; i < animTable[currentLevel].length; i += 4) {
                                short slot = animTable[currentLevel][i];
                                if (bulletFrames[slot] == null) {
                                    bulletFrames[slot] = createSprite(animTable[currentLevel][i + 1]);
                                }
                            }

                            int group = findGroupOf(currentLevel);
                            int count = animationTable[group].length;
                            for (int i = 0; i < count; i++) {
                                if (animationTable[group][i] != currentLevel) {
                                    for (int j = 8; j < animTable[animationTable[group][i]].length; j += 4) {
                                        short slot = animTable[animationTable[group][i]][j];
                                        if (bulletFrames[slot] == null) {
                                            bulletFrames[slot] = createSprite(animTable[animationTable[group][i]][j + 1]);
                                        }
                                    }
                                }
                            }
                            // This closes the "/11" load opened in step 2. Steps 3 and 4 run with
                            // it still open.
                            GfxUtil.endLoad();
                            break;
                        }

                        case 5:
                            GfxUtil.beginLoad("/10");

                            Backdrop.initBuffers(screenWidth, screenHeight2, 32, 32);

                            // Records are walked from last to first, so layers are created in
                            // reverse table order. Where several branches set lastActor, the
                            // earliest record in the row wins.
                            for (int entry = animTable[currentLevel].length - 4; entry >= 0; entry -= 4) {
                                short layerId;
                                short layer = layerId = animTable[currentLevel][entry];

                                // Every branch reads three consecutive blocks, base + 2, base and
                                // base + 1, and passes them in that order. Only the trailing
                                // channel arguments differ between branches.
                                if (layerId == 1 && currentLevel == 0) {
                                    Backdrop.loadSprite(
                                        layer,
                                        GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                        GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                        GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                        bulletFrames[animTable[currentLevel][entry]],
                                        1
                                    );
                                    lastActor = layer;
                                } else if (layer != 3 && layer != 5
                                    || currentLevel != 2 && currentLevel != 3 && currentLevel != 4 && currentLevel != 8 && currentLevel != 9) {
                                    if (layer == 4 && currentLevel == 5) {
                                        Backdrop.loadSprite(
                                            layer,
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                            bulletFrames[animTable[currentLevel][entry]],
                                            4
                                        );
                                        lastActor = layer;
                                    } else if (layer == 4 && currentLevel == 0) {
                                        Backdrop.loadSprite(
                                            layer,
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                            bulletFrames[animTable[currentLevel][entry]],
                                            4
                                        );
                                    } else if (layer == 5 && (currentLevel == 6 || currentLevel == 7)) {
                                        Backdrop.loadSprite(
                                            layer,
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                            bulletFrames[animTable[currentLevel][entry]],
                                            5
                                        );
                                        lastActor = layer;
                                    } else if (layer == 0 && (currentLevel == 10 || currentLevel == 11)) {
                                        Backdrop.loadSprite(
                                            layer,
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                            bulletFrames[animTable[currentLevel][entry]],
                                            0
                                        );
                                        lastActor = layer;
                                    } else if (layer != 0 && layer != 5 || currentLevel != 12) {
                                        if (layer == 3 && (currentLevel == 6 || currentLevel == 7)) {
                                            Backdrop.loadSpriteAt(
                                                layer,
                                                GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                                GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                                GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                                bulletFrames[animTable[currentLevel][entry]],
                                                2,
                                                2
                                            );
                                        } else if (isStateTenOrEleven()) {
                                            Backdrop.loadSpriteAt(
                                                layer,
                                                GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                                GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                                GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                                bulletFrames[animTable[currentLevel][entry]],
                                                2,
                                                1
                                            );
                                        } else {
                                            Backdrop.loadSpriteAt(
                                                layer,
                                                GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                                GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                                GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                                bulletFrames[animTable[currentLevel][entry]],
                                                1,
                                                2
                                            );
                                        }
                                    } else {
                                        Backdrop.loadSprite(
                                            layer,
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                            bulletFrames[animTable[currentLevel][entry]],
                                            5
                                        );
                                        lastActor = layer;
                                    }
                                } else {
                                    Backdrop.loadSprite(
                                        layer,
                                        GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 2),
                                        GfxUtil.readBlock(animTable[currentLevel][entry + 2]),
                                        GfxUtil.readBlock(animTable[currentLevel][entry + 2] + 1),
                                        bulletFrames[animTable[currentLevel][entry]],
                                        5
                                    );
                                    // This records 5 rather than the layer, so a layer-3 record
                                    // here also leaves lastActor at 5.
                                    lastActor = 5;
                                }
                            }

                            GfxUtil.endLoad();
                            break;

                        case 6:
                            GfxUtil.beginLoad("/8");
                            pathMap = GfxUtil.readBlock(currentLevel);
                            GfxUtil.endLoad();
                            break;

                        case 7: {
                            GfxUtil.beginLoad("/9");
                            byte[] data = GfxUtil.readBlock(currentLevel);
                            int pos = 0;
                            // The block starts with one byte holding the group count. The same
                            // value sizes both hitMap and bonusMap.
                            int groupCount = data[pos++];
                            short total;
                            short count = total = (short) data[pos - 1];
                            hitMap = new byte[groupCount][][];
                            bonusMap = new short[total];

                            for (int group = 0; group < count; group++) {
                                // Group header: a short for bonusMap, a byte entry count, then two
                                // bytes that are not kept.
                                bonusMap[group] = GfxUtil.readShort(data, pos);
                                pos += 2;
                                int entryCount = data[pos];
                                pos = pos + 1 + 2;
                                hitMap[group] = new byte[entryCount][];
                                int[] headerSizes = new int[entryCount];

                                for (int entry = 0; entry < entryCount; entry++) {
                                    int start = pos;
                                    // Entry header: a kind byte and one unused byte, two more
                                    // bytes for kinds 2 and 3, then a frame count short. That
                                    // makes the header 4 or 6 bytes long.
                                    int kind = data[pos++];
                                    pos++;
                                    switch (kind) {
                                        case 2:
                                            pos += 2;
                                            break;
                                        case 3:
                                            pos += 2;
                                            break;
                                    }
                                    short frameCount = GfxUtil.readShort(data, pos);
                                    pos += 2;
                                    int bodyStart = pos;

                                    // skip over the frames, each a list of commands with opcode-dependent sizes
                                    for (int frame = 0; frame < frameCount; frame++) {
                                        // Frame header: two bytes that are skipped, then a byte
                                        // command count.
                                        pos += 2;
                                        int commandCount = data[pos++];

                                        for (int command = 0; command < commandCount; command++) {
                                            // kind is reused here as the current opcode; the entry
                                            // kind is no longer needed after its header is read.
                                            int opcode = kind = data[pos++] & 255;
                                            if (opcode >= 100) {
                                                // Opcodes 100 and up take their operand size from
                                                // lookupTableEntry. Opcodes not listed in the switch
                                                // have no operands.
                                                pos += lookupTableEntry(opcode);
                                            } else {
                                                switch (opcode) {
                                                    case 11:
                                                    case 12:
                                                    case 21:
                                                    case 41:
                                                    case 61:
                                                        pos += 2;
                                                        pos += 2;
                                                        break;
                                                    case 22:
                                                    case 62:
                                                        pos += 3;
                                                        break;
                                                    case 23:
                                                    case 24:
                                                    case 29:
                                                    case 63:
                                                    case 64:
                                                        pos += 4;
                                                        break;
                                                    case 31:
                                                    case 32:
                                                    case 33:
                                                    case 34:
                                                    case 42:
                                                        pos += 2;
                                                        break;
                                                    case 44:
                                                    case 45:
                                                    case 46:
                                                        // The shift binds looser than the additions, so the
                                                        // size is ((op - 44) % 3 + 1) * 2 + 2. That gives 44
                                                        // → 4, 45 → 6 and 46 → 8 bytes.
                                                        pos += ((kind - 44) % 3 + 1 << 1) + 2;
                                                        break;
                                                    case 47:
                                                    case 48:
                                                    case 49:
                                                        // Same shape without the extra 2: 47 → 2, 48 → 4 and
                                                        // 49 → 6 bytes.
                                                        pos += (kind - 44) % 3 + 1 << 1;
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    int length = pos - start;
                                    // Each entry keeps its raw bytes plus two trailing bytes
                                    // holding the header size, low byte first. For example, a
                                    // kind-2 entry ends with 6 and 0.
                                    hitMap[group][entry] = new byte[length + 2];
                                    headerSizes[entry] = bodyStart - start;
                                    System.arraycopy(data, start, hitMap[group][entry], 0, length);
                                    hitMap[group][entry][length] = (byte) headerSizes[entry];
                                    hitMap[group][entry][length + 1] = (byte) (headerSizes[entry] >> 8);
                                }
                            }
                            GfxUtil.endLoad();

                            // Setting 8 resumes at step 9, which the abort branch below then turns
                            // into a jump to 66.
                            if (abortRequested) {
                                delayCounter = 8;
                            }
                            break;
                        }

                        case 8: {
                            // The current level's path data is parsed first. The other levels of
                            // the same group are only scanned for the actors they reference.
                            parseScript2(pathMap);

                            int group = findGroupOf(currentLevel);
                            int count = animationTable[group].length;
                            for (int i = 0; i < count; i++) {
                                if (animationTable[group][i] != currentLevel) {
                                    GfxUtil.beginLoad("/8");
                                    byte[] script;
                                    byte[] bytes = script = GfxUtil.readBlock(animationTable[group][i]);
                                    if (script == null) {
                                        // A missing block ends the scan of all remaining levels in
                                        // the group, not just this one.
                                        break;
                                    }

                                    int pos = 0;

                                    // mark the sprites referenced by the other levels of the group
                                    while (true) {
                                        try {
                                            if (pos >= bytes.length) {
                                                break;
                                            }

                                            int length;
                                            // Records are a byte field count followed by that many
                                            // shorts. Field 0 is the record type and field 4 is
                                            // the actor index.
                                            int fieldCount = length = GfxUtil.readByte(bytes, pos++) & 255;
                                            short[] fields = new short[length];

                                            for (int n = 0; n < fieldCount; n++) {
                                                fields[n] = GfxUtil.readShort(bytes, pos);
                                                pos = pos + 2;
                                            }

                                            switch (fields[0]) {
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 17:
                                            case 90:
                                            case 91:
                                            case 92:
                                            case 93:
                                            case 94:
                                                break;
                                            default:
                                                // Only indices 0 to 54 are marked, which matches the
                                                // 55 actor slots.
                                                if (fields[4] >= 0 && fields[4] < 55) {
                                                    pendingFlags[fields[4]] = true;
                                                }
                                            }

                                        } catch (Exception ex) {
                                            // A record with fewer than five fields throws on
                                            // fields[4] and ends the scan of that level's block
                                            // here.
                                            break;
                                        }
                                    }

                                    GfxUtil.endLoad();
                                }
                            }
                            break;
                        }

                        case 65:
                            GfxUtil.beginLoad("/12");

                            // Each row names an actor index, a value passed as the first argument,
                            // and a block to read. Actors that are not loaded are skipped.
                            for (int i = 0; i < rawTable.length; i++) {
                                if (actors[rawTable[i][0]] != null) {
                                    actors[rawTable[i][0]].setPaletteMap(
                                        rawTable[i][1], GfxUtil.readBlock(rawTable[i][2])
                                    );
                                }
                            }

                            GfxUtil.endLoad();
                            break;

                        case 66:
                            loadStateSprites();
                            break;

                        case 67:
                            parseScript(pathMap);
                            break;

                        default:
                            break;
                    }
                } else if (abortRequested) {
                    // On abort, the actor loads are skipped: after the increment, the next call
                    // runs step 66, so step 65 is passed over as well.
                    delayCounter = 65;
                } else if (delayCounter == 9) {
                    // Steps 9 through 63 load actors 0 through 54, one per call. Step 64 drops the
                    // pet data and closes the "/4" load opened at step 9.
                    GfxUtil.beginLoad("/4");
                    ensureSpriteLoaded(0);
                } else if (delayCounter == 64) {
                    Pet.data = null;
                    Pet.images = null;
                    petLayer = null;
                    Pet.clear();
                    GfxUtil.endLoad();
                } else {
                    ensureSpriteLoaded(delayCounter - 9);
                }
            } else if (lastKey == 2) {
                // Mode 2 tears down the level and then restores the startup actors in step 3.
                switch (delayCounter) {
                    case 0:
                        GameObject.clearActors();
                        unloadLevel();
                        break;

                    case 1:
                        clearSlots();
                        break;

                    case 2:
                        if (GameObject.owner2 != null) {
                            GameObject.owner2 = null;
                        }

                        for (int i = 0; i < 55; i++) {
                            // Unlike mode 1, only actor 8 is kept here; 23 is released and
                            // reloaded in step 3.
                            if (!isStaticSprite(i) && i != 8) {
                                if (actors[i] != null) {
                                    actors[i].releaseImages();
                                    actors[i].releaseBuffers();
                                }
                                actors[i] = null;
                            }
                        }

                        for (int slot = 0; slot < 5; slot++) {
                            for (int n = 0; n < SpriteSheet.slotKeys[slot].length; n++) {
                                // Each key packs two values: key >> 10 and the low 10 bits. For
                                // example, 2051 resets as (2, 3). The key is cleared to -1 before
                                // the owner is reset.
                                int key = SpriteSheet.slotKeys[slot][n];
                                SpriteSheet.slotKeys[slot][n] = -1;

                                if (SpriteSheet.slotOwners[slot][n] != null) {
                                    SpriteSheet.slotOwners[slot][n].reset(key >> 10, key & 1023);
                                    SpriteSheet.slotOwners[slot][n] = null;
                                }
                            }
                        }
                        activeDialog = null;
                        break;

                    case 3:
                        GfxUtil.beginLoad("/4");

                        // These seven actors are reloaded within one "/4" load, in a single call.
                        ensureSprite(8);
                        ensureSprite(9);
                        ensureSprite(11);
                        ensureSprite(10);
                        ensureSprite(12);
                        ensureSprite(23);
                        ensureSprite(39);

                        GfxUtil.endLoad();
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception ex) {
        }

        // The step counter stops at retryCount. finished2 then stays set and later calls repeat
        // that last step.
        if (!finished2) {
            if (delayCounter >= retryCount) {
                finished2 = true;
            } else {
                delayCounter++;
            }
        }
    }

    /**
     * Releases every bullet frame and backdrop channels 0 to 5. The array itself is kept for reuse
     * by step 2.
     */
    private static void clearSlots() {
        if (bulletFrames != null) {
            for (int i = 0; i < bulletFrames.length; i++) {
                if (bulletFrames[i] != null) {
                    bulletFrames[i].releaseImages();
                    bulletFrames[i].releaseBuffers();
                    bulletFrames[i] = null;
                }
            }
        }

        for (int i = 0; i < 6; i++) {
            Backdrop.releaseChannel(i);
        }
    }

    /**
     * The player is stopped, deallocated and closed in that order. If any of these throws, the
     * exception is ignored and musicPlayer keeps its reference.
     */
    private static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    private static void reloadLevel() {
        playSoundEffect(0);
    }

    private static boolean isFirstLevel() {
        return currentLevel == 0;
    }

    private static void unloadLevel() {
        // Level numbers are passed on 1-based: level 0 is reported as 1, as with the "/EN" event.
        GfxUtil.setLevel(0 + currentLevel + 1);

        if (hud != null) {
            // The HUD is released before its reference is dropped, since nothing else holds it
            // here.
            hud.release();
        }

        GameObject.player = null;
        hud = null;
        pathMap = null;
        GameObject.reset();
        activePet = null;
        enemyTarget = null;
        active = false;
        loadSpritesOneToThree();
        flagCounter = 0;
        Storage.writeBuffer = null;
        Hud.resetAllBuffs();
    }

    private static void drawBonusLayer() {
        if (bonusRound) {
            if (Hud.isModeBlocked(22)) {
                // The same frame is drawn four times, mirrored around (baseY, centerY), with flip
                // values 0 to 3 for the four corners. Frame 13 alternates between animation frames
                // 0 and 1 on every tick.
                actors[36].drawSpriteFlipped(GfxUtil.graphics, 13, GfxUtil.frameTick % 2, baseY - bgOffsetX, centerY - bgOffsetY, 0);
                actors[36].drawSpriteFlipped(GfxUtil.graphics, 13, GfxUtil.frameTick % 2, baseY + bgOffsetX, centerY - bgOffsetY, 1);
                actors[36].drawSpriteFlipped(GfxUtil.graphics, 13, GfxUtil.frameTick % 2, baseY - bgOffsetX, centerY + bgOffsetY, 2);
                actors[36].drawSpriteFlipped(GfxUtil.graphics, 13, GfxUtil.frameTick % 2, baseY + bgOffsetX, centerY + bgOffsetY, 3);
            } else {
                actors[36].drawSpriteFlipped(GfxUtil.graphics, hidden() ? 3 : 2, 0, baseY - bgOffsetX, centerY - bgOffsetY, 0);
                actors[36].drawSpriteFlipped(GfxUtil.graphics, hidden() ? 3 : 2, 0, baseY + bgOffsetX, centerY - bgOffsetY, 1);
                actors[36].drawSpriteFlipped(GfxUtil.graphics, hidden() ? 3 : 2, 0, baseY - bgOffsetX, centerY + bgOffsetY, 2);
                actors[36].drawSpriteFlipped(GfxUtil.graphics, hidden() ? 3 : 2, 0, baseY + bgOffsetX, centerY + bgOffsetY, 3);
            }
            actors[36].drawSpriteFlipped(GfxUtil.graphics, 0, 0, 0, 0, 0);
            actors[36].drawSpriteFlipped(GfxUtil.graphics, 1, 0, screenWidth, 0, 0);
            actors[36].drawSpriteFlipped(GfxUtil.graphics, 5, 0, screenWidth, screenHeight2, 0);
            actors[36].drawSpriteFlipped(GfxUtil.graphics, 6, 0, baseY, centerY, 0);
            // The corner offsets scale with bonusA2 + bonusB2 and truncate. For example, a sum of
            // 200 gives offsets of 100 and 50, and a sum of 100 gives 50 and 25.
            actors[36].drawSpriteFlipped(GfxUtil.graphics, 4, 0, baseY - 100 * (bonusA2 + bonusB2) / 200, centerY - 50 * (bonusA2 + bonusB2) / 200, 0);
            actors[36].drawSpriteFlipped(GfxUtil.graphics, 4, 0, baseY + 100 * (bonusA2 + bonusB2) / 200, centerY - 50 * (bonusA2 + bonusB2) / 200, 1);
            actors[36].drawSpriteFlipped(GfxUtil.graphics, 4, 0, baseY - 100 * (bonusA2 + bonusB2) / 200, centerY + 50 * (bonusA2 + bonusB2) / 200, 2);
            actors[36].drawSpriteFlipped(GfxUtil.graphics, 4, 0, baseY + 100 * (bonusA2 + bonusB2) / 200, centerY + 50 * (bonusA2 + bonusB2) / 200, 3);
            // bonusTimeStep must be nonzero. With bonusTime 30 and step 10, the frame is 7 + (4 -
            // 3) = 8. Quotients from 0 to 4 map to frames 11 down to 7.
            actors[36].drawSpriteFlipped(GfxUtil.graphics, 7 + (4 - bonusTime / bonusTimeStep), 0, baseY + 100 * (bonusA2 + bonusB2) / 200, centerY + 50 * (bonusA2 + bonusB2) / 200, 0);
        }
    }

    private static void drawDialog() {
        if (fadeOut != null) {
            // Above 100, the dialog is drawn with alpha. Otherwise it is drawn opaque, with filled
            // bands on both sides and the next animation step applied.
            if (fadeOut.getFadeLevel() > 100) {
                GfxUtil.setAlphaMode(18);
                GfxUtil.setAlpha(fadeOut.getFadeLevel());
                fadeOut.getSprite().drawSprite(GfxUtil.graphics, fadeOut.getFrame(), baseY + dialogOffset, centerY, 0);
                GfxUtil.resetAlpha();
            } else {
                GfxUtil.fillGradient(
                    0,
                    (screenWidth - fadeOut.getSprite().getBoundsWidth(fadeOut.getFrame())) / 2 + dialogOffset,
                    screenHeight2,
                    -2013265920,
                    -2013265920
                );
                GfxUtil.fillGradient(
                    (screenWidth + fadeOut.getSprite().getBoundsWidth(fadeOut.getFrame())) / 2 + dialogOffset,
                    (screenWidth - fadeOut.getSprite().getBoundsWidth(fadeOut.getFrameCount() - 1)) / 2 - dialogOffset,
                    screenHeight2,
                    -2013265920,
                    -2013265920
                );
                fadeOut.update(GfxUtil.frameTick);
                fadeOut.advance();
                fadeIn.getSprite()
                    .drawSprite(
                        GfxUtil.graphics,
                        fadeIn.getFrame(),
                        (screenWidth + fadeOut.getSprite().getBoundsWidth(fadeOut.getFrame())) / 2
                            - fadeIn.getSprite().getBoundsWidth(fadeIn.getFrame()) / 2
                            + dialogOffset,
                        screenHeight2 - fadeIn.getSprite().getBoundsHeight(fadeIn.getFrame()) / 2,
                        0
                    );
                // blinking prompt text
                if (buttonTimer >= 100 && difficulty % 16 > 8) {
                    // The font sheet's current frame is saved and restored so that other text
                    // drawn with actors[1] keeps its frame.
                    int previousFrame = actors[1].getCurrentFrame();
                    actors[1].setCurrentFrame(1);

                    short[] lines = actors[1].layoutFrame(getLocalizedString(173), screenWidth, screenHeight2);

                    actors[1].drawLines(
                        GfxUtil.graphics,
                        getLocalizedString(173),
                        lines,
                        baseY + dialogOffset,
                        screenHeight2 * 3 / 4,
                        0,
                        99,
                        3
                    );
                    actors[1].setCurrentFrame(previousFrame);
                }
            }
        }
    }

    private static boolean isFinalPhase() {
        // True in mode 10 unless boss mode is on and bossTimer has reached 205.
        return gameMode2 == 10 && (bossMode && bossTimer < 205 || !bossMode);
    }
}
