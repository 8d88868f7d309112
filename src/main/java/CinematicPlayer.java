/**
 * Plays keyframed cinematic tracks taken from Game.cinematicData, where each track is a set of
 * layers and each layer is a byte array whose last two bytes give the offset of its first segment.
 * update() advances a frame counter at a fixed rate and walks each layer's current segment, which
 * holds an end frame and a list of instructions. Instructions either interpolate a camera
 * position, actor position, stat or player variables toward a target over the frames up to that
 * end, or fire once when the end frame is reached. start() loads a track, reset() sets frame 0 so
 * playback can begin, and stop() either releases the track or restarts it when command 0 asked for
 * a loop. Opcodes 101 to 103 run a small sprite round alongside, and updateSprites picks a success
 * or failure track once every sprite has resolved.
 */
public final class CinematicPlayer
{
    /**
     * Frames per second. frameDelay is computed from it once at class load (1000 / 25 = 40 ms), so
     * changing frameRate later leaves frameDelay unchanged, while two-operand command 11 still
     * reads frameRate when it runs.
     */
    private static int     frameRate = 25;
    // milliseconds per cinematic frame
    private static int     frameDelay = 1000 / frameRate;
    static final byte[]    argLengths = {16, 4, 10, 4, 4, 4, 4, 2, 3, 4, 8, 4, 10, 4, 10, 1, 14, 12, 4};

    /**
     * While set, update ignores the hold and the frameDelay wait, so every call advances one
     * frame, and opcode 100 shows no message box. It is set by command 1 in demo mode and cleared
     * by startTrack, reset and stop.
     */
    public boolean         skipping;

    /**
     * Index into Game.cinematicData and Game.cinematicIds of the loaded track; -1 means nothing
     * has been loaded and makes isEnded true.
     */
    private int            trackIndex = -1;
    /**
     * Frame state: -1 after startTrack (loaded, not playing), 0 and up while playing, -2 after
     * stop. update reads the value, then increments it, and processes layers with the value read,
     * so the first processed frame is 0.
     */
    public int             frame;
    /**
     * Optional actor that stands in for looked-up actors in type 2 and 3 layers, opcodes 44 to 46
     * and opcode 118. It survives a loop restart in stop and is cleared when the track is
     * released.
     */
    private Actor          targetObject = null;
    /**
     * Set when a type 1 layer runs; stop uses it to put the camera back in mode 0 and drop
     * followers outside the player's group.
     */
    private boolean        cameraTaken = false;
    /**
     * The flag update actually tests: while true and not skipping, frames do not advance. Movement
     * of target objects is also suppressed while it is set. pause sets it, and resume and
     * startTrack clear it.
     */
    private boolean        holding;
    /**
     * Mirrors holding for isPaused; update never reads it.
     */
    private boolean        paused;
    /**
     * Reset to -1 at the start of each unblocked update; if it holds a track index after all
     * layers ran, that track replaces the current one and plays its first frame in the same call.
     */
    private int            restartIndex = -1;
    /**
     * Per layer, the byte offset of the segment being played in that layer's data. A layer is
     * finished once its offset reaches length - 2, since those last two bytes hold the starting
     * offset rather than a segment.
     */
    private int[]          trackOffsets;
    /**
     * True from opcode 103 until updateSprites finds no sprites left; updateSprites does nothing
     * while it is false.
     */
    private boolean        spritesActive = false;
    /**
     * Set from opcode 101 mode 0. It makes opcode 103 pause playback and moves the updateSprites
     * call in update ahead of the hold check.
     */
    private boolean        waitForSprites = false;
    /**
     * Loop request from command 0, checked by stop; startTrack clears it, so each pass must
     * request the loop again.
     */
    private boolean        looping;
    /**
     * Type given to opcode 101; it indexes Game.fixedBytes when opcode 102 spawns a sprite and is
     * stored in the sprite's props[14].
     */
    private int            spriteType = -1;
    /**
     * Number of pool slots filled by opcode 102, at most 10. updateSprites nulls resolved slots
     * instead of shifting them, so this count does not drop as sprites resolve.
     */
    private int            spriteCount = -1;
    private Actor[]        sprites;
    /**
     * Value of props[16] each sprite was created with, used by updateSprites to pick a 100 or 200
     * point score.
     */
    private int[]          spriteTimes;
    /**
     * Per sprite, the camera-relative grid position from opcode 102, reapplied every updateSprites
     * so the sprite keeps its place on screen while the camera moves.
     */
    private int[][]        spriteCoords;
    /**
     * Track id (not index) started when the round ends with no hit; converted by findTrackIndex,
     * so 0 or an unknown id starts nothing.
     */
    private int            failTrack = -1;
    /**
     * Track id started when the round ends after a sprite reached state 4.
     */
    private int            successTrack = -1;
    /**
     * Set when any sprite is seen in state 4; it also makes updateSprites release every other
     * sprite at once.
     */
    private boolean        hit = false;
    /**
     * Milliseconds gathered toward the next frame; the surplus after each advance is carried
     * forward.
     */
    private int            timeAccum;
    /**
     * Points from sprites that resolve in state 3; opcode 103 resets it to 0.
     */
    private int            score = 0;
    // Set by cutscene commands and opcodes; nothing else in the game keeps this state.
    static boolean         screenRectSet;
    /**
     * Six shorts from opcode 117; the array is allocated on first use and overwritten in place
     * afterwards.
     */
    static int[]           screenRect;
    /**
     * Set by two-operand command 9: any nonzero operand sets it, 0 clears it.
     */
    static boolean         timerHidden;
    /**
     * Set by command 5; no code here clears it.
     */
    static boolean         pauseRequested;
    /**
     * Set by command 6.
     */
    static boolean         resumeRequested;
    /**
     * Set by command 11 and cleared by command 12.
     */
    static boolean         skipRequested;
    /**
     * Cleared by command 12.
     */
    static boolean         sleepRequested;
    /**
     * Cleared by command 12.
     */
    static boolean         statusShown;
    /**
     * Set by command 12.
     */
    static boolean         hideHud;
    /**
     * From two-operand command 11: operand * frameRate / 25, so operand 100 at 25 fps gives 100.
     */
    static int             speedA;
    /**
     * A quarter of the same product: operand 100 at 25 fps gives 25.
     */
    static int             speedB;
    /**
     * Set together with speedA and speedB by command 11.
     */
    static boolean         speedFlag;
    /**
     * Two-operand command 17 stores its operand here unchanged.
     */
    static int             iconOffsetX;
    /**
     * Two-operand command 19 stores its operand here unchanged.
     */
    static int             iconId;
    /**
     * Two-operand command 20 stores its operand shifted left 8 bits: operand 3 gives 768.
     */
    static int             urlOffset;
    /**
     * The pair held in pairState before three-operand command 2 last overwrote it.
     */
    static final int[]     lastPair = new int[2];
    /**
     * Latest pair from three-operand command 2; both arrays are final and changed only in place.
     */
    static final int[]     pairState = new int[2];
    /**
     * Three-operand command 3 stores its two operands here and in animIdB.
     */
    static int             animIdA;
    static int             animIdB;

    /**
     * Acts only when curTick equals targetTick, that is, on the segment's end frame exactly; a
     * segment first reached after its end frame skips these opcodes. The length comes from
     * Game.opcodeLength and must match the operand bytes in the stream, because the reads below
     * only move the local pos. Fields stepped over with a bare pos += 2 are present in the data
     * but ignored.
     */
    private int executeOpcode(final int opcode, final byte[] data, int pos, final int curTick, final int targetTick) {
        // Read before the frame test so the caller can step over the operands whether or not the
        // opcode acts.
        final int length = Game.opcodeLength(opcode);
        if (curTick != targetTick) {
            return length;
        }
        switch (opcode) {
            // Operand layout in bytes: kind at 0, two ignored shorts at 2 and 4, then textId at 6,
            // overrideTextId at 8, direction at 10, iconType at 12 and duration at 14. Any message
            // box already showing is replaced.
            case 100: {
                if (!this.skipping) {
                    final short kind = GfxUtil.readShort(data, pos);
                    pos += 2;
                    pos += 2;
                    pos += 2;
                    final short textId = GfxUtil.readShort(data, pos);
                    pos += 2;
                    final short overrideTextId = GfxUtil.readShort(data, pos);
                    pos += 2;
                    final short direction = GfxUtil.readShort(data, pos);
                    pos += 2;
                    final short iconType = GfxUtil.readShort(data, pos);
                    pos += 2;
                    final short duration = GfxUtil.readShort(data, pos);
                    Game.messageBox = null;
                    Game.messageBox = new BattleScreen();
                    Game.messageBox.start(kind, textId, overrideTextId, direction, iconType, duration);
                    break;
                }
                break;
            }
            case 101: {
                final short type = GfxUtil.readShort(data, pos);
                pos += 2;
                final short mode = GfxUtil.readShort(data, pos);
                pos += 2;
                // Starts a pool of at most 10 sprites. Mode 0 sets waitForSprites, which makes 103
                // pause playback until the sprites resolve.
                this.spriteType = type;
                this.spriteCount = 0;
                // A second opcode 101 replaces all three arrays, so sprites spawned into the old
                // pool are no longer tracked or scored.
                this.sprites = new Actor[10];
                this.spriteTimes = new int[10];
                this.spriteCoords = new int[10][2];
                this.waitForSprites = (mode == 0);
                break;
            }
            case 102: {
                // Operands: grid x, grid y, param, time and extra, five shorts. Opcode 101 must
                // have run first, because it allocates the arrays and sets spriteType.
                final short gridX = GfxUtil.readShort(data, pos);
                pos += 2;
                final short gridY = GfxUtil.readShort(data, pos);
                pos += 2;
                final short spriteParam = GfxUtil.readShort(data, pos);
                pos += 2;
                final short spriteTime = GfxUtil.readShort(data, pos);
                pos += 2;
                final short spriteExtra = GfxUtil.readShort(data, pos);
                // An eleventh sprite still has its operands stepped over by the caller but is not
                // spawned.
                if (this.spriteCount < 10) {
                    this.spriteCoords[this.spriteCount][0] = gridX;
                    this.spriteCoords[this.spriteCount][1] = gridY;
                    // Grid coordinates are converted with toFixed and offset by the camera, the
                    // same sum updateSprites recomputes each call.
                    final int x = Game.cameraX + GfxUtil.toFixed(gridX);
                    final int y = Game.cameraY + GfxUtil.toFixed(gridY);
                    final byte typeIdx = Game.fixedBytes[this.spriteType];
                    (this.sprites[this.spriteCount] = Actor.spawnEffect(2, x, y, 15, -1, typeIdx, 200, 100)).props[14] = (short)this.spriteType;
                    this.sprites[this.spriteCount].props[15] = spriteParam;
                    this.sprites[this.spriteCount].props[16] = spriteTime;
                    this.sprites[this.spriteCount].props[17] = spriteExtra;
                    this.sprites[this.spriteCount].setState(0);
                    this.sprites[this.spriteCount].clearMask(128);
                    // The creation time is kept so updateSprites can compare it with the sprite's
                    // current props[16].
                    this.spriteTimes[this.spriteCount] = spriteTime;
                    // In auto play the sprite takes the player's height, matching the auto play
                    // movement code, which drives height rather than y.
                    if (Game.autoPlay) {
                        this.sprites[this.spriteCount].setHeight(Actor.player.height);
                    }
                    ++this.spriteCount;
                    break;
                }
                break;
            }
            case 103: {
                // Arms the round: the two operands are track ids for the failure and success
                // cases, and hit and score restart from zero.
                final short failId = GfxUtil.readShort(data, pos);
                pos += 2;
                final short successId = GfxUtil.readShort(data, pos);
                this.failTrack = failId;
                this.successTrack = successId;
                this.spritesActive = true;
                this.hit = false;
                this.score = 0;
                // With waitForSprites the cinematic holds here; updateSprites calls resume once
                // every sprite has resolved.
                if (this.waitForSprites) {
                    this.pause();
                    break;
                }
                break;
            }
            case 105:
            case 106: {
                Actor actor = null;
                // An id of 0 or below leaves actor null, so the opcode does nothing. The second
                // short is a bit index: 3 sets or clears mask value 8.
                final short actorId = GfxUtil.readShort(data, pos);
                if (actorId > 0) {
                    actor = Actor.findById(actorId);
                }
                pos += 2;
                final short flagBit = GfxUtil.readShort(data, pos);
                if (actor != null) {
                    if (opcode == 105) {
                        actor.setMask(1 << flagBit);
                    }
                    else if (opcode == 106) {
                        actor.clearMask(1 << flagBit);
                    }
                }
                break;
            }
            case 107: {
                // Two single-byte operands: the item id, then the mode.
                final byte itemId = GfxUtil.readByte(data, pos);
                ++pos;
                final int mode = GfxUtil.readByte(data, pos);
                if (mode == 2) {
                    Game.setItemFlag(itemId);
                    break;
                }
                // Any other mode toggles the flag.
                if (!Game.hasItemFlag(itemId)) {
                    Game.addItemFlag(itemId);
                    break;
                }
                Game.removeItemFlag(itemId);
                break;
            }
            case 108: {
                // Three single-byte operands passed straight to Game.startShake.
                final byte effectType = GfxUtil.readByte(data, pos);
                ++pos;
                final byte effectLevel = GfxUtil.readByte(data, pos);
                ++pos;
                final byte effectDuration = GfxUtil.readByte(data, pos);
                Game.startShake(effectType, effectLevel, effectDuration);
                break;
            }
            case 109: {
                // The player's hp is stored shifted left 8 bits, so an operand of 5 becomes 1280.
                final int hp = GfxUtil.readShort(data, pos);
                Actor.player.hp = (hp << 8);
                break;
            }
            case 110: {
                Actor.player.vars[11] = GfxUtil.readShort(data, pos);
                pos += 2;
                Actor.player.vars[12] = GfxUtil.readShort(data, pos);
                pos += 2;
                Actor.player.vars[13] = GfxUtil.readShort(data, pos);
                pos += 2;
                Actor.player.vars[14] = GfxUtil.readShort(data, pos);
                break;
            }
            case 112: {
                Actor actor = null;
                // Operands are an actor id and two points; only an existing actor of type 0 is
                // changed.
                final short actorId = GfxUtil.readShort(data, pos);
                if (actorId > 0) {
                    actor = Actor.findById(actorId);
                }
                pos += 2;
                final short startX = GfxUtil.readShort(data, pos);
                pos += 2;
                final short startY = GfxUtil.readShort(data, pos);
                pos += 2;
                final short endX = GfxUtil.readShort(data, pos);
                pos += 2;
                final short endY = GfxUtil.readShort(data, pos);
                if (actor != null && actor.type == 0) {
                    // A missing vars array is created with room for the four values written below.
                    if (actor.vars == null) {
                        actor.vars = new int[4];
                    }
                    // The start position is stored shifted by 8 bits and the deltas unshifted.
                    // Only type 0 actors get this motion.
                    actor.vars[0] = startX << 8;
                    actor.vars[1] = startY << 8;
                    // With start (10, 20) and end (30, 5), vars ends up as 2560, 5120, 20 and -15.
                    actor.vars[2] = endX - startX;
                    actor.vars[3] = endY - startY;
                    break;
                }
                break;
            }
            case 113: {
                SpriteManager spr = null;
                final short actorId = GfxUtil.readShort(data, pos);
                if (actorId > 0) {
                    spr = Actor.findById(actorId);
                }
                pos += 2;
                final short otherId = GfxUtil.readShort(data, pos);
                Actor actor2 = null;
                if (otherId > 0) {
                    actor2 = Actor.findById(otherId);
                }
                if (spr != null && actor2 != null) {
                    int frameCount = spr.getFrameCount();
                    for (int frameIndex = 0; frameIndex < frameCount && spr.getAnimation().getMarkers(frameIndex, 0, Actor.tmpPoint) == null; ++frameIndex) {}
                    break;
                }
                break;
            }
            case 114: {
                // Two int colours, then two single bytes; the & 0xFF keeps a byte such as 200 at
                // 200 rather than -56.
                final int colorFrom = GfxUtil.readInt(data, pos);
                pos += 4;
                final int colorTo = GfxUtil.readInt(data, pos);
                pos += 4;
                final int fadeStart = GfxUtil.readByte(data, pos) & 0xFF;
                ++pos;
                final int fadeEnd = GfxUtil.readByte(data, pos) & 0xFF;
                Game.startFade(colorFrom, colorTo, fadeStart, fadeEnd);
                break;
            }
            case 116: {
                // Operands are six shorts, the fifth ignored. Note the call order: modeTime is
                // read last but passed before modeArg.
                final short modeId = GfxUtil.readShort(data, pos);
                pos += 2;
                final short modeX = GfxUtil.readShort(data, pos);
                pos += 2;
                final short modeY = GfxUtil.readShort(data, pos);
                pos += 2;
                final short modeArg = GfxUtil.readShort(data, pos);
                pos += 2;
                pos += 2;
                final short modeTime = GfxUtil.readShort(data, pos);
                Monster.startMode(modeId, modeX, modeY, modeTime, modeArg);
                break;
            }
            case 117: {
                // The flag is set before the values are read, and nothing here clears it.
                CinematicPlayer.screenRectSet = true;
                if (CinematicPlayer.screenRect == null) {
                    CinematicPlayer.screenRect = new int[6];
                }
                CinematicPlayer.screenRect[0] = GfxUtil.readShort(data, pos);
                pos += 2;
                CinematicPlayer.screenRect[1] = GfxUtil.readShort(data, pos);
                pos += 2;
                CinematicPlayer.screenRect[2] = GfxUtil.readShort(data, pos);
                pos += 2;
                CinematicPlayer.screenRect[3] = GfxUtil.readShort(data, pos);
                pos += 2;
                CinematicPlayer.screenRect[4] = GfxUtil.readShort(data, pos);
                pos += 2;
                CinematicPlayer.screenRect[5] = GfxUtil.readShort(data, pos);
                break;
            }
            case 118: {
                Actor actor = null;
                final short actorId = GfxUtil.readShort(data, pos);
                if (actorId > 0) {
                    actor = Actor.findById(actorId);
                }
                // The target object overrides the actor found by id even when that lookup
                // succeeds.
                if (this.targetObject != null) {
                    actor = this.targetObject;
                }
                pos += 2;
                final short newState = GfxUtil.readShort(data, pos);
                if (actor != null) {
                    // Blocking actors treat two state values specially: 44 sets pose 0 instead of
                    // a state, and 33 binds the player to the actor, makes it the player's target
                    // and puts the player in state 26. Any other value, and any value on a
                    // non-blocking actor, goes to setState.
                    if (actor.isBlocking()) {
                        if (newState == 44) {
                            actor.setPose(0);
                            break;
                        }
                        if (newState == 33) {
                            Actor.player.bindTo(actor);
                            Actor.player.target = actor;
                            GfxUtil.log("11111111111111111111111111111111111111111111111111111111166666");
                            Actor.player.setState(26);
                            break;
                        }
                        actor.setState(newState);
                        break;
                    }
                    else {
                        actor.setState(newState);
                        break;
                    }
                }
                break;
            }
        }
        return length;
    }

    /**
     * Loads a track but leaves frame at -1, which update() ignores. reset(), or the restart in
     * stop(), must set frame 0 before it plays. Each layer's starting offset comes from the last
     * two bytes of that layer's data. Clearing the loop request means a looping track repeats
     * only if command 0 runs again in the new pass.
     */
    private void startTrack(final int track, final Actor target) {
        // Every playback flag and the time accumulator are reset so a new track never inherits a
        // hold or a skip from the previous one.
        this.targetObject = target;
        this.frame = -1;
        this.timeAccum = 0;
        this.cameraTaken = false;
        this.looping = false;
        this.skipping = false;
        this.paused = false;
        this.looping = false;
        this.holding = false;
        // track is an index, not an id; findTrackIndex converts ids.
        final byte[][] data = Game.cinematicData[track];
        this.trackOffsets = null;
        this.trackOffsets = new int[data.length];
        for (int i = 0; i < data.length; ++i) {
            // The starting offset is the little-end short in each layer's last two bytes; for a
            // 40-byte layer these are bytes 38 and 39.
            this.trackOffsets[i] = GfxUtil.readShort(data[i], data[i].length - 2);
        }
        this.trackIndex = track;
        GfxUtil.log(new StringBuffer("start cinematic : ").append(Game.cinematicIds[this.trackIndex]).toString());
    }

    /**
     * Linear search over Game.cinematicIds: ids of 0 or below and ids not present give -1, and
     * with duplicate ids the lowest index wins.
     */
    public static int findTrackIndex(final int trackId) {
        if (trackId > 0) {
            for (int i = 0; i < Game.cinematicIds.length; ++i) {
                if (Game.cinematicIds[i] == trackId) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Runs one numbered command, fired by opcode 42 on the exact end frame of its segment. Numbers
     * without a case, such as 13 and 14, do nothing.
     */
    private void runCommand(final int cmd) {
        switch (cmd) {
            case 0: {
                this.looping = true;
                break;
            }
            case 1: {
                // In demo mode the command turns skipping on; otherwise it shows navigation only
                // when the game is in state 10, the same state stop checks to hide it.
                if (Game.isDemoMode) {
                    this.skipping = true;
                    break;
                }
                if (Game.currentState == 10) GuiElement.setNavigationVisible(true);
                break;
            }
            case 2: {
                Game.markBusy();
                break;
            }
            case 3: {
                Game.markIdle();
                break;
            }
            case 4: {
                // Outside auto play the player's state is reset before the action is finished; the
                // one-operand command 2 does the same.
                if (!Game.autoPlay) {
                    Actor.player.resetState();
                }
                Actor.player.finishAction();
                break;
            }
            case 5: {
                // Commands 5, 6 and 11 only set static requests and take effect wherever those
                // flags are read.
                CinematicPlayer.pauseRequested = true;
                break;
            }
            case 6: {
                CinematicPlayer.resumeRequested = true;
                break;
            }
            case 7: {
                Game.nextStage();
                break;
            }
            case 8: {
                Game.prevStage();
                break;
            }
            case 9: {
                Game.resetLevel(false);
                break;
            }
            case 10: {
                Game.stopFade();
                break;
            }
            case 11: {
                CinematicPlayer.skipRequested = true;
                break;
            }
            case 12: {
                // Command 12 clears the skip, sleep and status flags and sets hideHud in one step.
                CinematicPlayer.skipRequested = false;
                CinematicPlayer.sleepRequested = false;
                CinematicPlayer.statusShown = false;
                CinematicPlayer.hideHud = true;
                break;
            }
            case 15: {
                Actor.player.setActionLocked(true);
                break;
            }
            case 16: {
                Game.showBanner();
                break;
            }
            case 17: {
                Game.resetGame();
                break;
            }
            case 18: {
                // Bit 0x40 is cleared only when it was set, so the player flags and sound 6 follow
                // once: flagBits 0x41 becomes 0x01, and a second call does nothing.
                if ((Game.flagBits & 0x40) != 0x0) {
                    Game.flagBits &= 0xFFFFFFBF;
                    Actor.player.clearStateFlags();
                    Game.playSoundEffect(6);
                    break;
                }
                break;
            }
            case 19: {
                for (int j = 0; j < Actor.actorCount; ++j) {
                    // Only type 29 actors with props[12] from 7 to 10. Each one whose props[13] is
                    // not -1 also gets a bound animation actor at its position.
                    if (Actor.actors[j].type == 29 && Actor.actors[j].props[12] >= 7 && Actor.actors[j].props[12] <= 10) {
                        Actor.actors[j].setState(3);
                        Game.playSoundEffect(70);
                        if (Actor.actors[j].props[13] != -1) {
                            // The spawned actor replays the sequence numbered in props[13] at the
                            // source actor's position and layer, and the source is then bound to
                            // it.
                            final Actor spawned = Actor.spawnEffect(1, 0, 0, 35, -1, Actor.actors[j].props[13], Actor.actors[j].layer, 100);
                            spawned.restartSequence(Actor.actors[j].props[13], 1, true);
                            spawned.setPosition(Actor.actors[j].x, Actor.actors[j].y);
                            Actor.actors[j].bindTo(spawned);
                        }
                    }
                }
                break;
            }
            case 20: {
                // The boss is destroyed and the reference dropped so a second command 20 finds
                // null and does nothing.
                if (Actor.bossActor != null) {
                    Actor.bossActor.destroy();
                    Actor.bossActor = null;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Scores and clears the sprite pool. Each non-null sprite is repositioned, then nulled if it
     * is in state 4 (a hit) or state 3 (scored); other states stay pending. The round ends only on
     * a call that finds every slot already null, so the choice of track comes one call after the
     * last sprite resolved, or at once if opcode 103 ran with no sprites spawned, which leads to
     * the failure track.
     */
    private void updateSprites() {
        if (this.spritesActive) {
            // Counts sprites present at the start of this pass, including ones resolved during it.
            int count = 0;
            for (int i = 0; i < this.spriteCount; ++i) {
                if (this.sprites[i] != null) {
                    ++count;
                    this.sprites[i].setPosition(Game.cameraX + GfxUtil.toFixed(this.spriteCoords[i][0]), Game.cameraY + GfxUtil.toFixed(this.spriteCoords[i][1]));
                    if (this.sprites[i].isState(4)) {
                        this.hit = true;
                    }
                    else {
                        if (!this.sprites[i].isState(3)) {
                            continue;
                        }
                        // 200 points if the sprite's props[16] has fallen below half its creation
                        // time, otherwise 100. With a creation time of 40, a value of 19 scores
                        // 200 and 20 scores 100.
                        if (this.spriteTimes[i] / 2 > this.sprites[i].props[16]) {
                            this.score += 200;
                        }
                        else {
                            this.score += 100;
                        }
                    }
                    this.sprites[i] = null;
                }
            }
            // After a hit every other pending sprite is released, so the next call sees an empty
            // pool and ends the round on the success track.
            if (this.hit) {
                for (int i = 0; i < this.spriteCount; ++i) {
                    if (this.sprites[i] != null && !this.sprites[i].isState(4)) {
                        this.sprites[i].release();
                        // A released sprite is settled; kept in the pool it would be counted forever.
                        this.sprites[i] = null;
                    }
                }
            }
            // resume comes before the new track starts, clearing the hold opcode 103 placed on
            // this player.
            if (count == 0) {
                if (this.hit) {
                    this.resume();
                    final int track = findTrackIndex(this.successTrack);
                    if (track >= 0) {
                        Game.startCinematic(track, true);
                    }
                }
                else {
                    this.resume();
                    final int track = findTrackIndex(this.failTrack);
                    if (track >= 0) {
                        Game.startCinematic(track, true);
                    }
                }
                // The pool is dropped, so a later round needs a fresh opcode 101 before opcode 102
                // can spawn sprites.
                this.spritesActive = false;
                this.spriteType = -1;
                this.spriteCount = 0;
                this.sprites = null;
                this.spriteTimes = null;
                this.spriteCoords = null;
            }
        }
    }

    /**
     * Starts a loaded track from frame 0. It does not touch trackOffsets or timeAccum, so it must
     * follow startTrack for each layer to begin at its first segment.
     */
    public final void reset() {
        this.skipping = false;
        this.frame = 0;
    }

    /**
     * Plays with no target object, so layers and opcodes look actors up by id.
     */
    public final void start(final int track) {
        this.startTrack(track, null);
    }

    /**
     * Ends the current pass. When command 0 asked for a loop, the same track and target are
     * reloaded and left at frame 0; otherwise the offsets and target are released, while
     * trackIndex keeps its value.
     */
    public final void stop() {
        if (Game.currentState == 10) GuiElement.setNavigationVisible(false);
        // A message box in final mode is left on screen; any other is cleared.
        if (Game.messageBox != null && !Game.messageBox.isFinalMode()) {
            Game.messageBox.clear();
            Game.messageBox = null;
        }
        this.paused = false;
        this.skipping = false;
        // Frame -2 makes isEnded true, which update checks after every layer so it stops
        // processing the rest of the frame.
        this.frame = -2;
        // Undone only if a type 1 layer ran and set panel 1.
        if (this.cameraTaken) {
            // Followers whose group differs from the player's lose mask bit 64 and are forgotten;
            // ones in the same group stay.
            if (Actor.firstFollower != null && !Actor.sameGroup(Actor.player.groupId, Actor.firstFollower.groupId)) {
                Actor.firstFollower.clearMask(64);
                Actor.firstFollower = null;
            }
            if (Actor.secondFollower != null && !Actor.sameGroup(Actor.player.groupId, Actor.secondFollower.groupId)) {
                Actor.secondFollower.clearMask(64);
                Actor.secondFollower = null;
            }
            Game.setCameraMode(0);
        }
        // Command 0 asked for a loop, so the same track restarts from frame 0 with the same target
        // instead of being released. Setting frame 0 here starts it without a call to reset().
        if (this.looping) {
            this.timeAccum = 0;
            this.paused = false;
            this.startTrack(this.trackIndex, this.targetObject);
            this.frame = 0;
        }
        else {
            this.trackOffsets = null;
            this.targetObject = null;
        }
    }

    /**
     * Sets both holding and paused; update checks holding, and opcode 103 calls this when
     * waitForSprites is on.
     */
    public final void pause() {
        this.holding = true;
        this.paused = true;
    }

    /**
     * Advances playback by delta milliseconds: at most one frame per call, processing every
     * layer's current segment for that frame, then ending or replacing the track when needed.
     */
    public final void update(final int delta) {
        // With waitForSprites set, opcode 103 pauses playback and only updateSprites resumes it. So it
        // must run here, before the hold check that would otherwise skip it.
        if (this.waitForSprites) {
            this.updateSprites();
        }
        // Nothing plays while holding (unless skipping) or while Monster mode 21 or 22 runs, and
        // in that case updateSprites below does not run either.
        if ((!this.holding || this.skipping) && !Monster.isModeRunning(21) && !Monster.isModeRunning(22)) {
            this.restartIndex = -1;
            Actor trackObj = null;
            // A track at frame -1 or -2 skips frame processing, but the sprite check after this
            // block still runs.
            if (this.trackIndex >= 0 && this.frame >= 0) {
                boolean allFinished = true;
                int actualDelta = delta;
                final byte[][] data = Game.cinematicData[this.trackIndex];
                final int frame = this.frame;
                // A speed percent of 50 turns a 40 ms delta into 20; 100, 0 and negative percents
                // leave delta unchanged.
                if (Actor.getSpeedPercent() != 100 && Actor.getSpeedPercent() > 0) {
                    actualDelta = actualDelta * Actor.getSpeedPercent() / 100;
                }
                // With frameDelay 40 and a delta of 30 per call, the first two calls only raise
                // timeAccum to 30 and 60; the next three each advance a frame, leaving 50, 40 and
                // 30, and the sixth waits again. While skipping, every call advances.
                if (!this.skipping && this.timeAccum < CinematicPlayer.frameDelay) {
                    this.timeAccum += actualDelta;
                    return;
                }
                else {
                    this.timeAccum -= CinematicPlayer.frameDelay;
                    this.timeAccum += actualDelta;
                    ++this.frame;
                    // Layers run in array order and share the frame; trackObj carries over from
                    // one layer to the next within the same call.
                    for (int i = 0; i < data.length; ++i) {
                        Actor targetObj = null;
                        final byte[] trackData = data[i];
                        // A finished layer is skipped entirely, so its type-specific setup (camera
                        // mode, target lookup) stops too.
                        if (this.trackOffsets[i] < trackData.length - 2) {
                            // The first byte is the layer type: 1 drives the camera, 2 targets the
                            // actor whose uid is in bytes 2 and 3, 3 targets a scripted instance.
                            // Other types start with no target, which opcode 104 can still set.
                            final byte trackType = trackData[0];
                            switch (trackType) {
                                case 1: {
                                    Game.setCameraMode(1);
                                    this.cameraTaken = true;
                                    break;
                                }
                                case 2: {
                                    // With a target object, the layer copies props[16] from the
                                    // actor with this uid onto the target while both are alive,
                                    // but moves the target object itself.
                                    final short targetUid = GfxUtil.readShort(trackData, 2);
                                    if (this.targetObject != null) {
                                        targetObj = this.targetObject;
                                        if (targetObj.isAlive() && Actor.findById(targetUid).isAlive()) {
                                            targetObj.props[16] = Actor.findById(targetUid).props[16];
                                        }
                                    }
                                    else {
                                        targetObj = Actor.findById(targetUid);
                                    }
                                    // On frame 0 the two low flag bits of the layer's actor are
                                    // cleared before any instruction runs.
                                    if (frame == 0 && targetObj != null) {
                                        targetObj.flags &= 0xFFFFFFFC;
                                    }
                                    if (targetObj != null) {
                                        break;
                                    }
                                    // A missing actor is only logged; later instructions skip
                                    // their actor updates because targetObj is null.
                                    GfxUtil.log(new StringBuffer("unknow uid=").append(targetUid).append(" in CTRACK OBJ LAYER").toString());
                                    break;
                                }
                                case 3: {
                                    // scripted instance uid: id, track index and layer packed together
                                    final int siUid = (GfxUtil.readShort(trackData, 2) << 16) + (this.trackIndex << 8) + i;
                                    if (this.targetObject != null) {
                                        targetObj = this.targetObject;
                                    }
                                    else {
                                        targetObj = Actor.findById(siUid);
                                    }
                                    if (targetObj != null) {
                                        break;
                                    }
                                    GfxUtil.log(new StringBuffer("unknow uid=").append(siUid).append(" in SI").toString());
                                    break;
                                }
                            }
                            // Segment layout: a two-byte end frame, low byte first, a one-byte
                            // instruction count, then instructions, each an opcode byte followed
                            // by its operands.
                            int offset = this.trackOffsets[i];
                            int targetX = 0;
                            int targetY = 0;
                            short frameLimit = -1;
                            // Bytes 0x2C and 0x01 give end frame 300.
                            final short segmentEnd = (short)((trackData[offset] & 0xFF) + ((trackData[offset + 1] & 0xFF) << 8));
                            offset += 2;
                            // The count is a signed byte, so values above 127 read as negative and
                            // the loop runs zero times.
                            final byte instructionEnd = trackData[offset];
                            ++offset;
                            for (int total = 0; total < instructionEnd; ++total) {
                                final int opcode = trackData[offset] & 0xFF;
                                ++offset;
                                // Opcode 104 makes its actor the layer's target for the remaining
                                // instructions, then eases props[10] toward the target value,
                                // adding one remaining-frames share per frame. With props[10] 100,
                                // target 40 and end frame 10: frame 8 gives 80, frame 9 gives 60
                                // and frame 10 gives 40.
                                if (opcode == 104) {
                                    targetObj = null;
                                    final short actorId = GfxUtil.readShort(trackData, offset);
                                    if (actorId > 0) {
                                        targetObj = Actor.findById(actorId);
                                    }
                                    offset += 2;
                                    final short targetValue = GfxUtil.readShort(trackData, offset);
                                    offset += 2;
                                    if (frame <= segmentEnd) {
                                        final int remaining = segmentEnd - frame + 1;
                                        if (targetObj != null) {
                                            // A negative props[10] is treated as starting at 100.
                                            if (targetObj.props[10] < 0) {
                                                targetObj.props[10] = 100;
                                            }
                                            final short[] stats = targetObj.props;
                                            stats[10] = (short)(stats[10] + (targetValue - stats[10]) / remaining);
                                        }
                                    }
                                }
                                else if (opcode == 110) {
                                    final short x = GfxUtil.readShort(trackData, offset);
                                    offset += 2;
                                    final short y = GfxUtil.readShort(trackData, offset);
                                    offset += 2;
                                    final short destX = GfxUtil.readShort(trackData, offset);
                                    offset += 2;
                                    final short destY = GfxUtil.readShort(trackData, offset);
                                    offset += 2;
                                    if (frame <= segmentEnd) {
                                        final int remaining = segmentEnd - frame + 1;
                                        final int[] motion = Actor.player.vars;
                                        motion[11] += (x - motion[11]) / remaining;
                                        motion[12] += (y - motion[12]) / remaining;
                                        motion[13] += (destX - motion[13]) / remaining;
                                        motion[14] += (destY - motion[14]) / remaining;
                                        if (Actor.player.cameraLocked) {
                                            Actor.player.cameraLocked = false;
                                        }
                                    }
                                }
                                else if (opcode >= 100) {
                                    offset += this.executeOpcode(opcode, trackData, offset, frame, segmentEnd);
                                    continue;
                                }
                                // Opcodes below 100 that have no case take no operand bytes, so
                                // every such opcode in the data that carries operands needs a case
                                // here that steps over them.
                                switch (opcode) {
                                    case 44:
                                    case 45:
                                    case 46: {
                                        // 44 to 46 first read an actor id and choose trackObj (the
                                        // target object when set), then break to the shared reader
                                        // below for their command operands; 47 to 49 go straight
                                        // there.
                                        final int targetId = (trackData[offset] & 0xFF) + ((trackData[offset + 1] & 0xFF) << 8);
                                        offset += 2;
                                        if (this.targetObject != null) {
                                            trackObj = this.targetObject;
                                            break;
                                        }
                                        trackObj = Actor.findById(targetId);
                                        break;
                                    }
                                    case 47:
                                    case 48:
                                    case 49: {
                                        break;
                                    }
                                    // The command runs only when the frame equals the segment end,
                                    // but its two operand bytes are always skipped.
                                    case 42: {
                                        if (segmentEnd == frame) {
                                            this.runCommand(GfxUtil.readShort(trackData, offset));
                                        }
                                        offset += 2;
                                        continue;
                                    }
                                    // The empty cases fall through, so 41, 61, 12, 11 and 21 all
                                    // read an x and y and set them as this segment's movement
                                    // target while the segment is active.
                                    case 41:
                                    case 61: {}
                                    case 12: {}
                                    case 11: {}
                                    case 21: {
                                        final short readX = (short)((trackData[offset] & 0xFF) + ((trackData[offset + 1] & 0xFF) << 8));
                                        offset += 2;
                                        final short readY = (short)((trackData[offset] & 0xFF) + ((trackData[offset + 1] & 0xFF) << 8));
                                        offset += 2;
                                        if (frame <= segmentEnd) {
                                            targetX = readX;
                                            targetY = readY;
                                            // Opcode 12 treats the point as a centre: with
                                            // baseWidth 240, x 300 becomes 180 before the screen
                                            // adjustment.
                                            if (opcode == 12) {
                                                targetX -= Game.baseWidth / 2;
                                                targetY -= Game.baseHeight / 2;
                                            }
                                            // Opcodes 11 and 12 also remove half the difference
                                            // between screen and base size, then clamp the result
                                            // against a sprite's pixel size.
                                            if (opcode == 11 || opcode == 12) {
                                                targetX -= (Game.screenWidth - Game.baseWidth) / 2;
                                                targetY -= (Game.screenHeight - Game.baseHeight) / 2;
                                                // The clamp limit is sprite 5's width and height on
                                                // portrait, landscape or square screens, otherwise
                                                // sprite 4's width less 800 and height less 480.
                                                targetX = Actor.clampToScreen(targetX, (Game.isPortrait() || Game.isLandscape() || Game.isSquare()) ? SpriteManager.getPixelWidth(5) : (SpriteManager.getPixelWidth(4) - 800));
                                                targetY = Actor.clampToScreen(targetY, (Game.isPortrait() || Game.isLandscape() || Game.isSquare()) ? SpriteManager.getPixelHeight(5) : (SpriteManager.getPixelHeight(4) - 480));
                                            }
                                            // frameLimit is the end frame the easing divides
                                            // toward; a later position instruction in the same
                                            // segment overwrites the target.
                                            frameLimit = segmentEnd;
                                            continue;
                                        }
                                        continue;
                                    }
                                    case 22: {}
                                    // The instructions from here on act whenever the frame is at
                                    // or past the segment end. Since the segment is left on that
                                    // frame, they fire once, on the end frame or the first later
                                    // frame processed.
                                    case 62: {
                                        if (segmentEnd <= frame) {
                                            final short loopIndex = GfxUtil.readShort(trackData, offset);
                                            // Operands are a loop index and a direction byte: 0
                                            // plays forward (1), any other value backward (-1),
                                            // three bytes in all.
                                            final boolean forward = GfxUtil.readByte(trackData, offset + 2) == 0;
                                            if (targetObj != null && targetObj.getAnimation() != null) {
                                                targetObj.playLoop(loopIndex, forward ? 1 : -1);
                                                // Playing a loop on the player also clears the
                                                // player's lockedFlag.
                                                if (targetObj == Actor.player && targetObj.lockedFlag) {
                                                    targetObj.lockedFlag = false;
                                                }
                                            }
                                        }
                                        offset += 3;
                                        continue;
                                    }
                                    case 23: {}
                                    // Operand is a four-byte mask ORed into the target's flags.
                                    case 63: {
                                        if (segmentEnd <= frame) {
                                            final int flag = GfxUtil.readInt(trackData, offset);
                                            if (targetObj != null) {
                                                targetObj.flags |= flag;
                                                if (targetObj.getAnimation() != null) {
                                                    targetObj.flags |= (flag & 0x3);
                                                }
                                            }
                                        }
                                        offset += 4;
                                        continue;
                                    }
                                    case 24: {}
                                    // The four-byte mask is cleared from the target's flags.
                                    case 64: {
                                        if (segmentEnd <= frame) {
                                            final int flag = GfxUtil.readInt(trackData, offset);
                                            if (targetObj != null) {
                                                targetObj.flags &= ~flag;
                                                if (targetObj.getAnimation() != null) {
                                                    targetObj.flags &= ~(flag & 0x3);
                                                }
                                            }
                                        }
                                        offset += 4;
                                        continue;
                                    }
                                    case 31: {
                                        if (segmentEnd <= frame && targetObj != null) {
                                            targetObj.setHeading(GfxUtil.readShort(trackData, offset));
                                        }
                                        offset += 2;
                                        continue;
                                    }
                                    // Operand is a bit index: 2 clears value 4 in props[6]; opcode
                                    // 33 sets the same bit.
                                    case 32: {
                                        if (segmentEnd <= frame) {
                                            final short bitIdx = GfxUtil.readShort(trackData, offset);
                                            if (targetObj != null) {
                                                targetObj.props[6] &= (short)~(1 << bitIdx);
                                            }
                                        }
                                        offset += 2;
                                        continue;
                                    }
                                    case 33: {
                                        if (segmentEnd <= frame) {
                                            final short bitIdx = GfxUtil.readShort(trackData, offset);
                                            if (targetObj != null) {
                                                targetObj.props[6] |= (short)(1 << bitIdx);
                                            }
                                        }
                                        offset += 2;
                                        continue;
                                    }
                                    case 29: {
                                        if (segmentEnd <= frame) {
                                            // The index is stored one higher, and a result of 12
                                            // goes to layer instead of props. Operand 11 sets
                                            // layer; operand 4 sets props[5].
                                            final short statIdx = (short)(GfxUtil.readShort(trackData, offset) + 1);
                                            final short statVal = GfxUtil.readShort(trackData, offset + 2);
                                            if (targetObj != null) {
                                                if (statIdx == 12) {
                                                    targetObj.layer = statVal;
                                                }
                                                else {
                                                    targetObj.props[statIdx] = statVal;
                                                }
                                            }
                                        }
                                        offset += 4;
                                        continue;
                                    }
                                    // The linked actor is also left in trackObj, so the next 44 to
                                    // 49 instruction in this call sees an actor already chosen.
                                    case 34: {
                                        if (segmentEnd <= frame) {
                                            final short linkUid = GfxUtil.readShort(trackData, offset);
                                            trackObj = Actor.findById(linkUid);
                                            if (targetObj != null && trackObj != null) {
                                                targetObj.linkTo(trackObj);
                                            }
                                        }
                                        offset += 2;
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                                // commands 44-49 carry one to three operands
                                final int numArgs = (opcode - 44) % 3 + 1;
                                // Operands not carried keep -1. Present ones are read low byte
                                // first as unsigned, from 0 to 65535.
                                int commandId = -1;
                                int arg1 = -1;
                                int arg2 = -1;
                                if (numArgs >= 1) {
                                    commandId = (trackData[offset] & 0xFF) + ((trackData[offset + 1] & 0xFF) << 8);
                                    offset += 2;
                                }
                                if (numArgs >= 2) {
                                    arg1 = (trackData[offset] & 0xFF) + ((trackData[offset + 1] & 0xFF) << 8);
                                    offset += 2;
                                }
                                if (numArgs >= 3) {
                                    arg2 = (trackData[offset] & 0xFF) + ((trackData[offset + 1] & 0xFF) << 8);
                                    offset += 2;
                                }
                                // A set trackObj is consumed here: it is cleared and this
                                // instruction's command is not run.
                                if (trackObj != null) {
                                    trackObj = null;
                                }
                                else if (frame == segmentEnd) {
                                    if (numArgs == 1) {
                                        switch (commandId) {
                                            case 0: {
                                                Game.updateHud();
                                                break;
                                            }
                                            case 1: {
                                                GuiElement.hideHud();
                                                break;
                                            }
                                            case 2: {
                                                if (!Game.autoPlay) {
                                                    Actor.player.resetState();
                                                }
                                                Actor.player.finishAction();
                                                break;
                                            }
                                            case 3: {
                                                Game.restoreHud();
                                                break;
                                            }
                                            case 4: {
                                                // One-operand command 4 shows marker 3 on the player
                                                // and sets Actor.pendingFlag; command 5 flips
                                                // flatBonusEarned each time it runs.
                                                Actor.player.showMarker(3, null);
                                                Actor.pendingFlag = true;
                                                break;
                                            }
                                            case 5: {
                                                Actor.flatBonusEarned = !Actor.flatBonusEarned;
                                                break;
                                            }
                                        }
                                    }
                                    else if (numArgs == 2) {
                                        // Two-operand commands: the first operand picks the
                                        // command and arg1 is its value or an actor id.
                                        switch (commandId) {
                                            case 0: {
                                                Actor.loadSheet(arg1);
                                                break;
                                            }
                                            case 1: {
                                                Actor.unloadSheet();
                                                break;
                                            }
                                            case 2: {
                                                final Actor actor = Actor.findById(arg1);
                                                if (actor != null) {
                                                    actor.destroy();
                                                    break;
                                                }
                                                break;
                                            }
                                            case 3: {
                                                final Actor actor = Actor.findById(arg1);
                                                if (actor != null) {
                                                    actor.freeze();
                                                    break;
                                                }
                                                break;
                                            }
                                            case 4: {
                                                final Actor actor = Actor.findById(arg1);
                                                if (actor != null) {
                                                    actor.unfreeze();
                                                    break;
                                                }
                                                break;
                                            }
                                            case 5: {
                                                // hp is kept in the same shifted form opcode 109
                                                // writes, and the result goes through clampMin with
                                                // 1.
                                                Actor.player.hp = GfxUtil.clampMin(Actor.player.hp - arg1, 1);
                                                Game.updateHud();
                                                break;
                                            }
                                            case 6: {
                                                Actor.secondaryTarget = Actor.findById(arg1);
                                                break;
                                            }
                                            case 7: {
                                                Actor.player.setState(arg1);
                                                break;
                                            }
                                            case 8: {
                                                if (arg1 == 0) {
                                                    Actor.fastForward = false;
                                                    break;
                                                }
                                                Actor.fastForward = true;
                                                break;
                                            }
                                            case 9: {
                                                if (arg1 == 0) {
                                                    CinematicPlayer.timerHidden = false;
                                                    break;
                                                }
                                                CinematicPlayer.timerHidden = true;
                                                break;
                                            }
                                            case 10: {
                                                // The timer length is given in seconds: 30 becomes
                                                // 30000 ms from the current play time; 0 clears both
                                                // start and length.
                                                if (arg1 > 0) {
                                                    Actor.timerStart = RecordStore2.playTime;
                                                    Actor.timerLength = arg1 * 1000;
                                                    break;
                                                }
                                                Actor.timerStart = 0;
                                                Actor.timerLength = 0;
                                                break;
                                            }
                                            case 11: {
                                                CinematicPlayer.speedA = arg1 * CinematicPlayer.frameRate / 25;
                                                CinematicPlayer.speedB = arg1 * CinematicPlayer.frameRate / 25 / 4;
                                                CinematicPlayer.speedFlag = true;
                                                break;
                                            }
                                            case 12: {
                                                final Actor actor = Actor.findById(arg1);
                                                if (actor != null) {
                                                    actor.trigger();
                                                }
                                                break;
                                            }
                                            case 13: {
                                                final Actor actor = Actor.findById(arg1);
                                                // Command 13 puts the actor in state 1, and a path
                                                // point with speed 0 is replaced by the one its
                                                // nextId names.
                                                actor.setState(1);
                                                if (actor.pathPoint != null) {
                                                    if (actor.pathPoint.speed == 0) {
                                                        actor.pathPoint = FrameData.findById(actor.pathPoint.nextId);
                                                    }
                                                    // vars[1] is speed squared over twice the distance
                                                    // to the path point, forced to at least 1.
                                                    actor.vars[1] = GfxUtil.toFixed(actor.pathPoint.speed) * GfxUtil.toFixed(actor.pathPoint.speed) / (2 * Actor.distance(actor.pathPoint.posX - actor.x, actor.pathPoint.posY - actor.y));
                                                    if (actor.vars[1] == 0) {
                                                        actor.vars[1] = 1;
                                                    }
                                                }
                                                Actor.player.setState(64);
                                                break;
                                            }
                                            case 14: {
                                                Actor.player.ignoreInput = (arg1 == 1);
                                                break;
                                            }
                                            case 15: {
                                                final Actor actor = Actor.findById(arg1);
                                                // Camera mode 3 with the actor as Game.activeEntity.
                                                Game.setCameraMode(3);
                                                Game.activeEntity = actor;
                                                break;
                                            }
                                            case 16: {
                                                // Operand 0 disables the player; any other value
                                                // enables it.
                                                Actor.player.setDisabled(arg1 == 0);
                                                break;
                                            }
                                            case 17: {
                                                CinematicPlayer.iconOffsetX = arg1;
                                                break;
                                            }
                                            case 18: {
                                                Actor.player.vars[2] = arg1;
                                                break;
                                            }
                                            case 19: {
                                                CinematicPlayer.iconId = arg1;
                                                break;
                                            }
                                            case 20: {
                                                CinematicPlayer.urlOffset = arg1 << 8;
                                                break;
                                            }
                                        }
                                    }
                                    else if (numArgs == 3) {
                                        // Three-operand commands: arg1 is usually an actor id and
                                        // arg2 its value.
                                        switch (commandId) {
                                            case 0: {
                                                final Actor actor = Actor.findById(arg1);
                                                if (actor != null) {
                                                    actor.setHeading(arg2);
                                                    actor.props[9] = (short)arg2;
                                                    break;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                final Actor actor = Actor.findById(arg1);
                                                if (actor != null) {
                                                    // The actor gets a new player of its own, loaded and
                                                    // set to frame 0 at once; an unknown track id leaves
                                                    // the actor's player unchanged.
                                                    final int track = findTrackIndex(arg2);
                                                    if (track >= 0) {
                                                        actor.cinematic = new CinematicPlayer();
                                                        actor.cinematic.startTrack(track, null);
                                                        actor.cinematic.reset();
                                                        break;
                                                    }
                                                    break;
                                                }
                                                break;
                                            }
                                            case 2: {
                                                CinematicPlayer.lastPair[0] = CinematicPlayer.pairState[0];
                                                CinematicPlayer.lastPair[1] = CinematicPlayer.pairState[1];
                                                CinematicPlayer.pairState[0] = arg1;
                                                CinematicPlayer.pairState[1] = arg2;
                                                // The pair is stored even when it is (0, 0), but
                                                // only a nonzero pair marks stateRan and puts the
                                                // player in state 64.
                                                if (arg1 == 0 && arg2 == 0) {
                                                    break;
                                                }
                                                Actor.player.stateRan = true;
                                                Actor.player.setState(64);
                                                break;
                                            }
                                            case 3: {
                                                CinematicPlayer.animIdA = arg1;
                                                CinematicPlayer.animIdB = arg2;
                                                break;
                                            }
                                            case 4: {
                                                Actor.findById(arg1).scriptValue = arg2;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // When anything in this layer ended the player, the rest of the frame
                            // is abandoned, including this layer's offset update.
                            if (this.isEnded()) {
                                return;
                            }
                            // The offset moves past the segment only once the frame reaches its
                            // end; before that the same segment is read again next frame, which is
                            // how easing spans several frames. A segment ending at frame 10 is
                            // read on frames 0 to 10.
                            if (segmentEnd == frame) {
                                this.trackOffsets[i] = offset;
                            }
                            else if (segmentEnd < frame) {
                                this.trackOffsets[i] = offset;
                            }
                            // allFinished stays true only if every layer's offset has reached its
                            // trailing two bytes.
                            if (this.trackOffsets[i] < trackData.length - 2) {
                                allFinished = false;
                            }
                            // Each frame moves a remaining-frames share of the gap, so the value
                            // lands on the target on the end frame. Camera at 0, target x 100
                            // (25600) and end frame 3: frame 0 adds 6400, and frames 1 to 3 add
                            // 6400 each, ending at 25600.
                            if (frameLimit >= 0) {
                                if (trackType == 1) {
                                    Game.cameraX += ((targetX << 8) - Game.cameraX) / (frameLimit - frame + 1);
                                    Game.cameraY += ((targetY << 8) - Game.cameraY) / (frameLimit - frame + 1);
                                }
                                else if (targetObj != null && !this.holding) {
                                    final int stepX = ((targetX << 8) - targetObj.x) / (frameLimit - frame + 1);
                                    final int stepY = ((targetY << 8) - targetObj.y) / (frameLimit - frame + 1);
                                    // In auto play the x target is scaled by screenWidth / 800, and
                                    // the y target drives Z instead of Y; a y target of -1 leaves
                                    // Z alone. For example, x 400 on a 480-wide screen gives 400 *
                                    // 256 * 480 / 800 = 61440, which is 240 pixels.
                                    if (Game.autoPlay) {
                                        final int altX = ((targetX << 8) * Game.screenWidth / 800 - targetObj.x) / (frameLimit - frame + 1);
                                        final int stepZ = ((targetY << 8) - targetObj.height) / (frameLimit - frame + 1);
                                        targetObj.setX(targetObj.x + altX);
                                        if (targetY != -1) {
                                            targetObj.setHeight(targetObj.height + stepZ);
                                        }
                                    }
                                    else {
                                        targetObj.setPosition(targetObj.x + stepX, targetObj.y + stepY);
                                    }
                                    targetObj.setMask(1048576);
                                    // Outside auto play, a player moved by a layer saves its
                                    // ground y after each step.
                                    if (targetObj == Actor.player && !Game.autoPlay) {
                                        Actor.player.saveGroundY();
                                    }
                                }
                            }
                        }
                    }
                    // The new track is stopped into, loaded, set to frame 0 and updated once with
                    // GfxUtil.frameTime, so its first frame plays in this same call.
                    if (this.restartIndex != -1) {
                        this.stop();
                        this.start(this.restartIndex);
                        this.reset();
                        this.restartIndex = -1;
                        this.update(GfxUtil.frameTime);
                    }
                    else if (allFinished) {
                        this.stop();
                    }
                }
            }
            // Without waitForSprites, sprites are checked after the frame is processed, and only while
            // playback is neither held nor blocked.
            if (!this.waitForSprites) {
                this.updateSprites();
            }
        }
    }

    /**
     * Clears the hold set by pause; updateSprites calls it when a round ends.
     */
    public final void resume() {
        this.holding = false;
        this.paused = false;
    }

    /**
     * Reports the paused flag, which pause and resume keep equal to holding.
     */
    public final boolean isPaused() {
        return this.paused;
    }

    /**
     * True only for a loaded track at frame 0 or later; a track at -1 that has not been reset is
     * not running.
     */
    public final boolean isRunning() {
        return this.trackIndex >= 0 && this.frame >= 0;
    }

    /**
     * True when no track was ever loaded or after stop without a loop; a loaded track at frame -1
     * is neither running nor ended.
     */
    public final boolean isEnded() {
        return (this.trackIndex < 0) || this.frame == -2;
    }
}
