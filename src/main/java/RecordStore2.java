/*
 * Keeps two kinds of state: settings and lasting progress in a 63-byte record, and a checkpoint of
 * the running level. openRecordStore loads the record from the TASM2 store, or builds one with
 * defaults, and readValue and writeValue address its numbered slots. The save methods push the
 * record back through GfxUtil.saveRecord. saveGame packs the non-player actors into writeBuffer
 * and the level, player and counter values into a 50-int snapshot, and restoreGame rebuilds the
 * level from both after respawning entities. updateSavedState checks Game.flagBits bit 8, then bit
 * 4, and either refreshes the checkpoint, finishes a restore, or drops the checkpoint for a fresh
 * level.
 */
import javax.microedition.rms.RecordStoreException;

/**
 * Persists settings and progress in the "TASM2" record store and keeps an
 * in-memory snapshot of the running game that can be restored later.
 */
public final class RecordStore2 {

    static int retries = 0;
    static int playTime = 0;
    static boolean firstRun = false;
    static int gameCompleted = 0;
    static int totalCoins = 0;
    static int ownedSkills = 1;
    static int[] bestScores = new int[8];
    /**
     * Set by saveGame and cleared by the fresh-level branch of updateSavedState; loadState also
     * sets it from record slot 16. While it is false, restoreGame only logs.
     */
    private static boolean isValid = false;
    static int levelScore = 0;
    static int levelCoins = 0;
    static int bestCombo = 0;
    static int hitsTaken = 0;
    static int kills = 0;
    /**
     * Track selected when saveGame last ran, handed back to Game.setSelectedTrack by restoreGame;
     * -1 before any save.
     */
    private static int savedMusic = -1;
    /**
     * Level state kept only by the checkpoint: saveGame stores it in the snapshot, restoreGame puts
     * it back and clearProgress drops it for a fresh level. Slot 0 of the snapshot holds the unlocked
     * group count (Game.unlockedGroups), which restoreGame reads into progressA.
     */
    static int progressA;
    static int progressB;
    static int progressC;
    static boolean unlockedD;
    static boolean unlockedE;
    static boolean unlockedF;
    static boolean extraFlagsOn;
    /**
     * Read at indices 0 to 5 by saveGame whenever extraFlagsOn is set, so it must then hold at
     * least six values; restoreGame allocates exactly six.
     */
    static int[] extraValues;
    static int coins;
    static String savedTextA;
    static String savedTextB;
    /**
     * Camera mode (Game.setCameraMode) a restored checkpoint resumes with; 0 follows the player.
     */
    static int resumeMode;
    /**
     * Only while set does a restore also put back the checkpoint's level.
     */
    static boolean extendedMode;
    /**
     * Pairs of actor type and flag bits, read by lookupFlags. Each bit selects a field that
     * saveGame writes and restoreGame reads for that type: 2 position, 4 status word, 8 ammo, 16
     * animation state, 32 the props array.
     */
    private static int[] saveFlags = new int[]{
        3, 4, 4, 36, 16, 4, 10, 30, 15, 12, 9, 28, 27, 28
    };
    /**
     * Settings and progress record, 63 bytes when created here; null until openRecordStore runs,
     * and slot reads and writes are then refused.
     */
    private static byte[] recordData;
    /**
     * Checkpoint snapshot: slots 0-14 level progress, 15-20 player, 21-26 linked actor, 27-39
     * player and run counters, 40-49 buff timers. It is null before the first saveGame and after a
     * fresh-level reset.
     */
    private static int[] savedState;
    /**
     * Must be non-null and large enough for every serialized actor before saveGame or restoreGame
     * runs; neither method checks its length.
     */
    static byte[] writeBuffer;
    /**
     * Shared byte cursor into writeBuffer; saveGame and restoreGame each reset it to 0, so the two
     * walks line up from the first actor.
     */
    private static int writePos;
    private static final String RMS_NAME = "TASM2";
    private static final String RMS_KEY = "?gkR{]w";

    /**
     * A failed write is ignored; the new language stays only in memory until the next successful
     * save.
     */
    public static void saveLanguage() {
        // Slot 14 holds the language as a single byte.
        writeValue(14, Game.currentLanguage);
        try {
            GfxUtil.saveRecord(RMS_NAME, recordData, RMS_KEY);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Slots up to 15 are single bytes at their own offset, and higher slots are shorts at 15 + 2 *
     * (idx - 15). For example, slot 16 sits at bytes 17-18 and slot 38 at bytes 61-62, the last
     * two of the 63-byte record. Returns -1 and logs when no record is loaded.
     */
    private static int readValue(int idx) {
        int val;
        if (recordData == null) {
            GfxUtil.logError("m_RmsMenu is null!");
            val = -1;
        } else {
            if (idx > 15) {
                val = GfxUtil.readShort(recordData, 15 + (idx - 15 << 1));
            } else {
                val = GfxUtil.readByte(recordData, idx);
            }
        }
        return val;
    }

    /**
     * Uses the same layout as readValue; the casts keep only the low 8 or 16 bits of val. Writes
     * are dropped, with a log entry, when no record is loaded.
     */
    private static void writeValue(int idx, int val) {
        if (recordData == null) {
            GfxUtil.logError("m_RmsMenu is null!");
        } else {
            if (idx > 15) {
                GfxUtil.writeShort(recordData, 15 + (idx - 15 << 1), (short) val);
            } else {
                GfxUtil.writeByte(recordData, idx, (byte) val);
            }
        }
    }

    /**
     * Compares only the even entries and does not stop at a match, so with duplicate keys the last
     * pair wins. An unknown type yields 0, and then only the uid is stored for the actor.
     */
    private static int lookupFlags(int key) {
        int flags = 0;
        for (int i = 0; i < saveFlags.length / 2; i++) {
            if (key == saveFlags[i << 1]) {
                flags = saveFlags[(i << 1) + 1];
            }
        }
        return flags;
    }

    /**
     * Counts the bytes saveGame writes for one actor of this type: 2 for the uid plus one term per
     * flag bit. For flags 36 (bits 4 and 32) and 3 extra shorts, that is 2 + 4 + 6 = 12.
     */
    public static int recordSize(int type, int extraShorts) {
        int flags = lookupFlags(type);
        int size = 2;
        if ((flags & 2) != 0) {
            size += 4;
        }
        if ((flags & 4) != 0) {
            size += 4;
        }
        if ((flags & 8) != 0) {
            size += 2;
        }
        if ((flags & 16) != 0) {
            size += 6;
        }
        if ((flags & 32) != 0) {
            size += extraShorts << 1;
        }
        return size;
    }

    /**
     * Reloads from storage on each call, so unsaved edits to recordData are replaced. A missing
     * record is rebuilt from the defaults and written at once.
     */
    private static void openRecordStore() {
        recordData = GfxUtil.loadRecord(RMS_NAME, RMS_KEY);
        if (recordData == null) {
            recordData = new byte[63];
            try {
                initDefaults();
                // Runs after initDefaults so the language chosen from the locale is the one
                // written to slot 14.
                Game.currentLanguage = defaultLanguage();
                writeValue(14, Game.currentLanguage);
                GfxUtil.saveRecord(RMS_NAME, recordData, RMS_KEY);
            } catch (RecordStoreException e) {
                GfxUtil.logError("Exception from Write rms!");
            }
            // Marks a new install; the next flushRecord clears it and records that in slot 16.
            firstRun = true;
        }
    }

    /**
     * The offered language (Game.languageIds) whose code matches the device locale, else language 0.
     */
    private static int defaultLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            // Only the first two letters count, upper-cased; a locale of "en-GB" is compared as
            // "EN" with each offered language's file code.
            String code = locale.substring(0, 2).toUpperCase();
            for (int i = 0; i < Game.languageIds.length; i++) {
                if (code.equals(GfxUtil.getLanguageFile(Game.languageIds[i]))) {
                    return Game.languageIds[i];
                }
            }
        }
        return 0;
    }

    /**
     * Reopens the record first, so the three settings come from storage, not from unsaved memory.
     */
    public static void loadSettings() {
        openRecordStore();
        Game.soundOn = (readValue(11) == 1);
        Game.controlScheme = readValue(9);
        Game.currentLanguage = readValue(14);
    }

    public static void saveSettings(boolean flush) {
        writeValue(11, Game.soundOn ? 1 : 0);
        // Slots 12 and 13 always receive 100; loadSettings does not read them back.
        writeValue(12, 100);
        writeValue(13, 100);
        writeValue(9, Game.controlScheme);
        if (flush) {
            flushRecord();
        }
    }

    /**
     * The first flush after a new install clears firstRun and stores 1 in slot 16, so later loads
     * no longer report a first run. A failed save is only logged.
     */
    private static void flushRecord() {
        try {
            if (firstRun) {
                firstRun = false;
                writeValue(16, firstRun ? 0 : 1);
            }
            GfxUtil.saveRecord(RMS_NAME, recordData, RMS_KEY);
        } catch (RecordStoreException e) {
            GfxUtil.logError("Exception from Write rms!");
        }
    }

    /**
     * Writes only into recordData, since both nested saves pass false; callers must save the
     * record themselves.
     */
    private static void initDefaults() {
        Game.controlScheme = 1;
        Game.soundOn = true;
        ownedSkills = 1;
        Game.musicOn = true;
        Game.effectsOn = true;
        Monster.equippedSkill = 0;
        saveSettings(false);
        resetState(false);
        firstRun = true;
        writeValue(16, firstRun ? 0 : 1);
    }

    /**
     * Slot 16 holds 0 until the first flush, so both firstRun and isValid come out true only for
     * such a record.
     */
    public static void loadState(boolean flush) {
        openRecordStore();
        Game.itemSlot = readValue(17);
        Game.unlockedGroups = readValue(18);
        firstRun = (readValue(16) == 0);
        isValid = (readValue(16) == 0);
        gameCompleted = readValue(19);
        totalCoins = readValue(20);
        ownedSkills = readValue(37);
        Monster.equippedSkill = readValue(38);
        // Best scores take slots 21 to 28, one short each.
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = readValue(21 + i);
        }
    }

    /**
     * Writes the same slots loadState reads, in matching positions; storage is updated only when
     * flush is true.
     */
    public static void saveState(boolean flush) {
        writeValue(16, firstRun ? 0 : 1);
        writeValue(17, Game.itemSlot);
        writeValue(18, Game.unlockedGroups);
        writeValue(19, gameCompleted);
        writeValue(20, totalCoins);
        writeValue(37, ownedSkills);
        writeValue(38, Monster.equippedSkill);
        for (int i = 0; i < bestScores.length; i++) {
            writeValue(21 + i, bestScores[i]);
        }
        if (flush) {
            flushRecord();
        }
    }

    /**
     * Zeroes lasting progress in memory and in the record; with flush false, storage keeps the old
     * values until the next save.
     */
    public static void resetState(boolean flush) {
        Game.unlockedGroups = 0;
        totalCoins = 0;
        ownedSkills = 1;
        Monster.equippedSkill = 0;
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        saveState(flush);
    }

    /** Restores the defaults but keeps the current language. */
    public static void resetSettings() {
        // Does nothing before a record is loaded. Because initDefaults also runs resetState, this
        // clears unlocked groups, coins, owned skills and best scores too, and the save below
        // stores them.
        if (recordData != null) {
            int prevLanguage = Game.currentLanguage;
            // The language is kept across initDefaults and written back explicitly.
            initDefaults();
            Game.currentLanguage = prevLanguage;
            writeValue(14, Game.currentLanguage);
            try {
                GfxUtil.saveRecord(RMS_NAME, recordData, RMS_KEY);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops only checkpoint-kept level state; the run counters are zeroed by the caller,
     * updateSavedState.
     */
    private static void clearProgress() {
        progressA = 0;
        progressB = 0;
        progressC = 0;
        unlockedD = false;
        unlockedE = false;
        unlockedF = false;
        extraFlagsOn = false;
        extraValues = null;
        coins = 0;
    }

    static boolean hasSavedState() {
        return isValid;
    }

    // ---- Serialization ----

    public static void saveGame() {
        int i;
        // With bit 8 set the actor walk is skipped, so writeBuffer keeps the actor data from the
        // previous save.
        if ((Game.flagBits & 8) == 0) {
            writePos = 0;
            for (i = 0; i < Actor.actorCount; i++) {
                if (Actor.actors[i] != Actor.player) {
                    // Actors are saved in array order up to the first one with uid -1 or 6000 and
                    // above; a 0 uid then marks the end for restoreGame.
                    if (Actor.actors[i].uid == -1 || Actor.actors[i].uid >= 6000) {
                        GfxUtil.writeShort(writeBuffer, writePos, (short) 0);
                        writePos += 2;
                        break;
                    }
                    Actor actor = Actor.actors[i];
                    int bitmask = lookupFlags(actor.type);
                    GfxUtil.writeShort(writeBuffer, writePos, (short) actor.uid);
                    writePos += 2;
                    if ((bitmask & 2) != 0) {
                        // Positions are stored as whole units: x 4736 is saved as 18 and restored
                        // as 4608, so the low 8 bits are lost.
                        GfxUtil.writeShort(writeBuffer, writePos, (short) (actor.x >> 8));
                        writePos += 2;
                        GfxUtil.writeShort(writeBuffer, writePos, (short) (actor.y >> 8));
                        writePos += 2;
                    }
                    if ((bitmask & 4) != 0) {
                        GfxUtil.writeInt(writeBuffer, writePos, actor.statusFlags);
                        writePos += 4;
                    }
                    if ((bitmask & 8) != 0) {
                        GfxUtil.writeShort(writeBuffer, writePos, (short) actor.ammo);
                        writePos += 2;
                    }
                    if ((bitmask & 16) != 0) {
                        // Animation state is the sequence, the frame index and the repeats left,
                        // which restoreGame replays in this order.
                        GfxUtil.writeShort(writeBuffer, writePos, (short) actor.getSequence());
                        writePos += 2;
                        GfxUtil.writeShort(writeBuffer, writePos, (short) actor.getFrameIndex());
                        writePos += 2;
                        GfxUtil.writeShort(writeBuffer, writePos, (short) actor.getRepeatsLeft());
                        writePos += 2;
                    }
                    // Fields are written in the same order and under the same flag bits that
                    // restoreGame reads, and both sides take the flags from the actor's type.
                    if ((bitmask & 32) != 0 && actor.props != null) {
                        for (int j = 0; j < actor.props.length; j++) {
                            GfxUtil.writeShort(writeBuffer, writePos, actor.props[j]);
                            writePos += 2;
                        }
                    }
                }
            }
        }
        // A new array each time, so slots that are not written here, such as 21-26 without a
        // linked actor, stay 0.
        savedState = new int[50];
        savedState[0] = Game.unlockedGroups;
        savedState[1] = progressB;
        savedState[2] = progressC;
        savedState[3] = unlockedD ? 1 : 0;
        savedState[4] = unlockedE ? 1 : 0;
        savedState[5] = unlockedF ? 1 : 0;
        savedState[6] = extraFlagsOn ? 1 : 0;
        if (extraFlagsOn) {
            savedState[7] = extraValues[0];
            savedState[8] = extraValues[1];
            savedState[9] = extraValues[2];
            savedState[10] = extraValues[3];
            savedState[11] = extraValues[4];
            savedState[12] = extraValues[5];
        }
        savedState[13] = Game.currentLevel;
        savedState[14] = coins;
        savedState[15] = Actor.player.statA;
        savedState[16] = Actor.player.statB;
        savedState[17] = Actor.player.statC;
        savedState[18] = Actor.player.x;
        savedState[19] = Actor.player.y;
        savedState[20] = Actor.player.statD;
        if (Game.hasLinkedActor()) {
            savedState[21] = Actor.player.linked.statA;
            savedState[22] = Actor.player.linked.statB;
            savedState[23] = Actor.player.linked.statC;
            savedState[24] = Actor.player.linked.x;
            savedState[25] = Actor.player.linked.y;
            savedState[26] = Actor.player.linked.statD;
        }
        savedState[28] = Actor.player.getSequence();
        savedState[29] = Actor.player.statusFlags;
        savedState[27] = Actor.player.ammo;
        savedState[30] = Monster.gauge;
        savedState[31] = levelScore;
        savedState[32] = levelCoins;
        savedState[33] = bestCombo;
        savedState[34] = hitsTaken;
        savedState[35] = kills;
        savedState[36] = playTime;
        savedState[37] = Actor.player.invulnerable ? 1 : 0;
        savedState[38] = Actor.player.frozen ? 1 : 0;
        if (Actor.companion != null) {
            savedState[39] = Actor.companion.ammo;
        }
        // Flattens the 5x2 buff timer table: i = 7 reads buffTimers[3][1] into slot 47.
        for (i = 0; i < 10; i++) {
            savedState[40 + i] = Monster.buffTimers[i / 2][i % 2];
        }
        isValid = true;
        savedMusic = Game.selectedTrack;
    }

    public static void restoreGame() {
        if (!isValid) {
            GfxUtil.logError("NO record!");
        } else {
            if (savedState != null) {
                // Respawns the level's entities fresh, then matches them in order against the
                // saved uids in writeBuffer.
                Actor.clearActors();
                Game.spawnEntities();
                Game.setCameraMode(resumeMode);
                boolean restoredAny = false;
                writePos = 0;
                for (int i = 0; i < Actor.actorCount; i++) {
                    if (Actor.actors[i] != Actor.player) {
                        if (Actor.actors[i].uid == -1
                                || Actor.actors[i].uid >= 6000) {
                            break;
                        }
                        short kind = GfxUtil.readShort(writeBuffer, writePos);
                        // A negative uid is passed over without touching this actor.
                        if (kind < 0) {
                            writePos += 2;
                        } else {
                            // At the end marker nothing is advanced. If nothing was restored yet,
                            // the texts are cleared and the walk stops; otherwise this and every
                            // later actor before the uid limit is destroyed.
                            if (kind == 0) {
                                if (!restoredAny) {
                                    savedTextA = null;
                                    savedTextB = null;
                                } else {
                                    Actor.actors[i].destroy();
                                    continue;
                                }
                                break;
                            }
                            // An actor whose uid is below the next saved one was absent when the
                            // level was saved; it is destroyed, and the same saved uid is compared
                            // with the next actor.
                            if (Actor.actors[i].uid < kind) {
                                Actor.actors[i].destroy();
                                continue;
                            }
                            restoredAny = true;
                            writePos += 2;
                            Actor actor = Actor.actors[i];
                            int bitmask = lookupFlags(actor.type);
                            if ((bitmask & 2) != 0) {
                                // Shifts the stored whole units back into the 8-bit fixed-point
                                // form that saveGame divided out.
                                actor.setX(GfxUtil.readShort(writeBuffer, writePos) << 8);
                                writePos += 2;
                                actor.setY(GfxUtil.readShort(writeBuffer, writePos) << 8);
                                writePos += 2;
                            }
                            if ((bitmask & 4) != 0) {
                                actor.statusFlags = GfxUtil.readInt(writeBuffer, writePos);
                                writePos += 4;
                            }
                            if ((bitmask & 8) != 0) {
                                actor.ammo = GfxUtil.readShort(writeBuffer, writePos);
                                writePos += 2;
                            }
                            if ((bitmask & 16) != 0) {
                                short animId = GfxUtil.readShort(writeBuffer, writePos);
                                writePos += 2;
                                short frame = GfxUtil.readShort(writeBuffer, writePos);
                                writePos += 2;
                                short repeats = GfxUtil.readShort(writeBuffer, writePos);
                                writePos += 2;
                                // Adds one to the saved repeats-left count when restarting the
                                // sequence, then jumps to the saved frame.
                                actor.startSequence(animId, repeats + 1);
                                actor.seekFrame(frame);
                            }
                            if ((bitmask & 32) != 0 && actor.props != null) {
                                for (int j = 0; j < actor.props.length; j++) {
                                    actor.props[j] = GfxUtil.readShort(writeBuffer, writePos);
                                    writePos += 2;
                                }
                            }
                            // Clears the actor's pending data after its saved fields are applied.
                            Actor.actors[i].pendingData = null;
                        }
                    }
                }
                // The unlocked group count goes to both progressA and Game.unlockedGroups.
                progressA = savedState[0];
                Game.unlockedGroups = progressA;
                progressB = savedState[1];
                progressC = savedState[2];
                unlockedD = (savedState[3] != 0);
                unlockedE = (savedState[4] != 0);
                unlockedF = (savedState[5] != 0);
                extraFlagsOn = (savedState[6] != 0);
                if (extraFlagsOn) {
                    extraValues = new int[6];
                    extraValues[0] = savedState[7];
                    extraValues[1] = savedState[8];
                    extraValues[2] = savedState[9];
                    extraValues[3] = savedState[10];
                    extraValues[4] = savedState[11];
                    extraValues[5] = savedState[12];
                }
                // The level number in slot 13 is applied only while extendedMode is set.
                if (extendedMode) {
                    Game.currentLevel = savedState[13];
                    Game.unloadLevelText(Game.currentLevel);
                }
                coins = savedState[14];
                Actor.player.statA = savedState[15];
                Actor.player.statB = savedState[16];
                Actor.player.statC = savedState[17];
                Actor.player.x = savedState[18];
                Actor.player.y = savedState[19];
                Actor.player.statD = savedState[20];
                if (Game.hasLinkedActor()) {
                    // The linked actor is located through player.props[12]; if it is not
                    // found, slots 21-26 are ignored.
                    Actor bonus = Actor.findById(Actor.player.props[12]);
                    if (bonus != null) {
                        bonus.statA = savedState[21];
                        bonus.statB = savedState[22];
                        bonus.statC = savedState[23];
                        bonus.x = savedState[24];
                        bonus.y = savedState[25];
                        bonus.statD = savedState[26];
                    }
                }
                Actor.player.ammo = savedState[27];
                // The player's sequence restarts from its first frame with one repeat, since only
                // its id was saved.
                Actor.player.startSequence(savedState[28], 1);
                Actor.player.statusFlags = savedState[29];
                Monster.gauge = savedState[30];
                levelScore = savedState[31];
                levelCoins = savedState[32];
                bestCombo = savedState[33];
                hitsTaken = savedState[34];
                kills = savedState[35];
                playTime = savedState[36];
                Actor.player.invulnerable = (savedState[37] == 1);
                Actor.player.frozen = (savedState[38] == 1);
                if (Actor.companion != null) {
                    Actor.companion.ammo = savedState[39];
                }
                for (int i = 0; i < 10; i++) {
                    Monster.buffTimers[i / 2][i % 2] = savedState[40 + i];
                }
            }
            // Bit 4 tells the next updateSavedState to finish the restore by resetting the monster
            // mode and clearing the fade.
            Game.flagBits |= 4;
            if (Game.hasLinkedActor()) {
                Game.reloadLevel(savedState != null);
            } else {
                Game.clearOverlay();
            }
            // Runs even when savedState is null, so every restore gives the player 100 hurt ticks
            // and fresh pointers and layers.
            Actor.player.hurtTicks = 100;
            if (Actor.player.actionTimer == 0) {
                Actor.player.resetState();
            }
            Game.requestPointerResets();
            // Layers 0 to 5 are redrawn from scratch after the actors change.
            for (int i = 0; i < 6; i++) {
                SpriteManager.invalidateLayer(i);
            }
            Game.setSelectedTrack(savedMusic);
        }
    }

    /**
     * Bit 8 is checked before bit 4, so at most one of the three branches runs per call.
     */
    static void updateSavedState() {
        if ((Game.flagBits & 8) != 0) {
            Game.setSelectedTrack(-1);
            // Needs a snapshot from an earlier saveGame; the run counters and buffs are rolled
            // back to it before it is taken again.
            Actor.player.ammo = savedState[27];
            Monster.gauge = savedState[30];
            levelScore = savedState[31];
            levelCoins = savedState[32];
            bestCombo = savedState[33];
            hitsTaken = savedState[34];
            kills = savedState[35];
            playTime = savedState[36];
            Actor.player.invulnerable = (savedState[37] == 1);
            Actor.player.frozen = (savedState[38] == 1);
            for (int i = 0; i < 10; i++) {
                Monster.buffTimers[i / 2][i % 2] = savedState[40 + i];
            }
            // Bit 8 is still set here, so saveGame keeps the old actor data and refreshes only the
            // snapshot; 0x40 is set once it is done.
            saveGame();
            Game.flagBits &= ~8;
            Game.flagBits |= 0x40;
        } else if ((Game.flagBits & 4) != 0) {
            Monster.resetMode();
            savedTextA = null;
            savedTextB = null;
            Game.fadeActive = false;
            Game.flagBits &= ~4;
        } else {
            Game.setSelectedTrack(-1);
            levelScore = 0;
            levelCoins = 0;
            bestCombo = 0;
            hitsTaken = 0;
            kills = 0;
            playTime = 0;
            isValid = false;
            savedState = null;
            clearProgress();
            Monster.resetMode();
            Monster.initUnlocks();
            Monster.resetAllBuffs();
        }
    }
}
