/**
 * Every world object: the player (Monster), enemies, level props, effects and projectiles. The
 * statics hold the live list, the spawn queue and the shared world state; the instance half adds
 * position, state and the level record to the animation that SpriteManager plays.
 *
 * Positions and speeds are fixed point (<< 8). y is the drawn position and y - height the ground
 * line, so an actor in the air has a negative height. Rects are world x1, y1, x2, y2.
 *
 * props is the level-script record itself (field 0 type, 1 uid, 2/3 x/y in pixels, 4 sheet id,
 * 5 gate closed, 6 base animation, 7 hit points, 8 initial status mask, 9 layer, 10 depth scale
 * percent, 11 path point id of a warp, 12 sub kind, 13 bound animation, 14 animation variant,
 * 15 height offset / grid columns, 16 grid rows / timer, 17 path id / grid spacing, 18 flag /
 * grid spacing), which is also what RecordStore2 saves.
 */
class Actor extends SpriteManager {

    /**
     * Animation per state and variant: animMap[state][props[14]]. A variant is a block of
     * ANIM_BLOCK sequences, laid out like the base animation of props[6].
     */
    static short[][] animMap;
    /**
     * Each variant shifts the sequence by five, one slot for each value stateAnim returns (0 to
     * 4). So state 5 in variant 2 plays 2 * 5 + 3 = 13 sequences past props[6].
     */
    private static final int ANIM_BLOCK = 5;

    static final int DEFAULT_LIMIT = 25;
    /**
     * trigger copies this into eventTicks, and updateAll counts that down once per tick, so an
     * event blocks for fps ticks.
     */
    static int fps = 25;

    static Monster player;
    /**
     * Only the first actorCount slots are meaningful. addLive doubles the array when it is full,
     * and removeDead and clearActors null the slots past the count.
     */
    static Actor[] actors = new Actor[64];
    static int actorCount;
    // Actors created during a tick wait here until commitSpawns.
    private static Actor[] spawned = new Actor[32];
    private static int spawnCount;
    // Draw order scratch for drawAll, rebuilt by beginDraw.
    private static Actor[] drawList = new Actor[64];
    private static int drawCount;

    /**
     * These named roles point into the live list. forget clears each one when its actor is
     * removed, and clearActors clears them all. createOverlay sets overlay, onLevelParsed sets the
     * gates, and init sets bossActor for the first type 44 actor.
     */
    static Actor overlay;
    static Actor leftGate;
    static Actor rightGate;
    static Actor companion;
    static Actor bossActor;
    static Actor firstFollower;
    static Actor secondFollower;
    static Actor groundActor;
    static Actor primaryTarget;
    static Actor secondaryTarget;
    static SpriteManager owner2;

    /**
     * reset returns these flags and counters to their defaults, except canJump, flagC, showHealth,
     * scale, specialAmmo and rawData, which keep their values from one level to the next.
     */
    static boolean active;
    static boolean activeEntity;
    static boolean autoFire;
    static boolean canJump;
    static boolean controlEnabled = true;
    static boolean cutsceneActive;
    static boolean dialogActive;
    static boolean fastForward;
    static boolean flagC;
    static boolean markerForced;
    static boolean overlayShown;
    static boolean pendingFlag;
    static boolean showHealth = true;
    static boolean flatBonusEarned;
    /**
     * While this is set, update skips every actor but the player, getSpeedPercent reports 50 and
     * isPaused is true.
     */
    static boolean worldFrozen;
    static int controlMode;
    /**
     * trigger sets this, updateAll counts it down, and isBlocked stays true while it is above
     * zero.
     */
    static int eventTicks;
    static int playerHitTicks;
    /**
     * checkPlayerHit adds one per landed blow and raises RecordStore2.bestCombo past it;
     * onPlayerHit sets it back to zero.
     */
    static int hitStreak;
    static int inputBlockTicks;
    static int scale = 1;
    /**
     * An explosion sets this to 8. updateEffects reads its low two bits to pick the draw jitter.
     */
    static int shakeTimer;
    static int specialAmmo;
    static int timerLength;
    static int timerStart;
    /**
     * Each entry counts down by one per tick in updateEffects; onPlayerHit starts entry 0 at 96.
     */
    static int[] hudFlash = new int[8];
    static byte[] rawData;

    /**
     * Walkable area and camera limit (x1, y1, x2, y2). onLevelParsed sets it to the level.
     */
    static int[] arenaBounds = new int[4];
    /**
     * releaseRect refuses this array, so the pool never hands it out through copyRect.
     */
    static int[] clipRect = new int[4];
    /**
     * Holds eight x, y pairs. readFramePoint, readAnchor and readSheetMarker all overwrite it, so
     * a caller must use the points before the next read.
     */
    static int[] tmpPoint = new int[16];
    static int[] tmpRect = new int[4];
    /**
     * Scratch rect for updateBounds. It is filled in pixels and then turned into world units, so
     * its contents are only valid inside one call.
     */
    private static int[] frameRect = new int[4];
    /**
     * triggerHitStop sets this to 3. updateAll spends one tick of it per call and runs no actor
     * while it lasts.
     */
    private static int hitStopTicks;
    /**
     * -1 means no cutscene sheet is held; releaseCache ignores -1, so unloadSheet is harmless when
     * nothing was loaded.
     */
    private static int loadedSheet = -1;
    /**
     * toScreenX and toScreenY add these pixel offsets, so a shake moves every world drawing the
     * same way.
     */
    private static int shakeX;
    private static int shakeY;
    // Pool for copyRect/releaseRect.
    private static int[][] rectPool = new int[8][];
    private static int rectPoolCount;

    /**
     * Fixed-point world position (pixels << 8). y is where the sprite is drawn, and y - height is
     * the ground line.
     */
    int x;
    int y;
    int height;
    int velX;
    int velY;
    /**
     * enterState sets it, and update picks behaviour by it: 0 idle, 1 moving, 3 hurt, 4 dying, 5
     * attacking, 26 pulled in.
     */
    int state;
    int prevState;
    /**
     * -1 means nothing is queued; setStateThen fills it and init clears it.
     */
    int nextState = -1;
    /**
     * enterState resets it to 0 and setStateEx overwrites it. An enemy attack sets it to 1 once
     * its blow has landed, so each swing hits only once.
     */
    int subState;
    /**
     * Ticks since the state was entered. It is 1 on the first update, because update adds one
     * before the behaviour runs. It times the dying blink, removal after 90 ticks and the end of
     * reactions after 60.
     */
    int counter;
    /**
     * Frame index seen on the last tick. updateMotion compares against it to find frame changes,
     * and update stores it again at the end.
     */
    int lastFrame;
    /**
     * Sort key for beginDraw. Records give it through props[9] (default 100), and tile layers use
     * 100 minus their depth.
     */
    int layer;
    int type;
    int uid = -1;
    int hp;
    /**
     * damage sets it to 8, and so does a blocked blow on a guard. While it is above zero
     * checkPlayerHit lands nothing, which makes it the per-blow cooldown.
     */
    int hurtTicks;
    /**
     * Status masks: 16 hurt, 1024 wall, 2048 held, 8 and 32 untargetable, 512 animates during a
     * message box, 16384 hidden, 65536 invisible, 131072 frozen.
     */
    int statusFlags;
    int ammo;
    int statA;
    int statB;
    int statC;
    int statD;
    int groupId;
    int offset;
    int actionTimer;
    int scriptValue;
    boolean useFrameOffset;
    boolean lockedFlag;
    /**
     * Per-actor scratch. The uses seen here: 0 to 2 overlay size and colour, 1 path slowdown, 4
     * shot angle, 9 and 10 throw point, 11 point-throw marker, 28 enemy attack pause, 31 fall
     * speed.
     */
    int[] vars = new int[32];
    /**
     * The record array itself, not a copy. Writes such as props[5], props[10] and props[16] change
     * the saved record too.
     */
    short[] props;
    /**
     * Footprint rect (mode 100) used for collision and pickups; the others are modes 2 body, 0
     * hurt and 1 attack in updateBounds.
     */
    int[] bounds = new int[4];
    int[] bodyRect = new int[4];
    int[] hurtRect = new int[4];
    int[] attackRect = new int[4];
    Actor target;
    /**
     * What this actor carries. When the held actor is attached back to this one, destroy and
     * setHeld undo that link before letting go.
     */
    Actor held;
    /**
     * The actor this one follows. While it is set, update places this actor at attachedTo plus
     * linkX, linkY instead of running its own behaviour.
     */
    Actor attachedTo;
    Actor ground;
    Actor rider;
    Actor linked;
    /**
     * Drawn 10 units above the body's top. update advances it and drops it once it has finished.
     */
    SpriteManager marker;
    SpriteManager effect;
    FrameData pathPoint;
    CinematicPlayer cinematic;
    byte[] pendingData;
    /**
     * 0 means the actor has no hit points: damage and checkPlayerHit skip it, and isAlive stays
     * true until it is removed.
     */
    private int maxHp;
    private int[] viewRect = new int[4];
    /**
     * Set by destroy. The actor stays in the list until removeDead, but update, draw and the
     * searches skip it.
     */
    private boolean removed;
    private boolean landed = true;
    private int stunTicks;
    // Actor that fired a projectile or threw this one; it is never hit by it.
    private Actor source;
    /**
     * A value above zero means the actor is in flight: update sends it to updateFlight before any
     * other behaviour. launch and launchAt start it at 1.
     */
    private int flightTicks;
    /**
     * Added to both y and height each flight tick, so a negative step lifts the sprite while the
     * ground line stays put.
     */
    private int riseStep;
    private int layerStep;
    /**
     * Fixed-point step per tick along a path. followPath never moves by less than 256 (one unit)
     * and lowers it by vars[1] each tick.
     */
    private int pathSpeed;
    // Offset kept from the actor this one follows (linkTo, setHeld).
    private int linkX;
    private int linkY;

    // Hit points taken by a blow of an enemy or trap (the player has 800 and up) and by the
    // player's shots and throws and blows of states without a damage value (an enemy has 150
    // unless its record says otherwise; combo blows do 30 to 50, like the 30 here).
    private static final int ENEMY_DAMAGE = 40;
    private static final int PLAYER_DAMAGE = 30;
    /**
     * A thrown actor deals this to what it hits, and a thrown enemy takes it as well when it lands
     * on something.
     */
    private static final int THROW_DAMAGE = 20;
    // Enemy reach: notices the player 400 units away, stands 60 units beside it, strikes within
    // 70 units across and 12 in depth, walks 3 x 2 units per tick, rests 30 ticks after a blow.
    private static final int AGGRO_RANGE = 102400;
    private static final int STAND_OFF = 15360;
    private static final int ATTACK_REACH = 17920;
    private static final int ATTACK_DEPTH = 3072;
    private static final int WALK_X = 768;
    private static final int WALK_Y = 512;
    private static final int ATTACK_PAUSE = 30;
    /**
     * The default case of updateEnemy holds a reaction state until the stun is over and counter
     * has passed this many ticks.
     */
    private static final int REACTION_TICKS = 60;
    // Units within which a usable actor offers itself to the player.
    private static final int OFFER_RANGE = 64;
    // Shots fly 12 units per tick for at most 90 ticks; throws last 60 ticks, throws to a point 20.
    private static final int SHOT_SPEED = 3072;
    private static final int SHOT_TICKS = 90;
    private static final int FLIGHT_TICKS = 60;
    private static final int THROW_TICKS = 20;

    static {
        // Fills the table for 96 states by 8 variants with v * 5 + stateAnim(s); for example
        // animMap[5][2] = 13. enterState adds props[6] and masks the variant with 7.
        animMap = new short[96][8];
        for (int s = 0; s < 96; s++) {
            for (int v = 0; v < 8; v++) {
                animMap[s][v] = (short) (v * ANIM_BLOCK + stateAnim(s));
            }
        }
    }

    /**
     * All setup happens in init(type, record) or make; a bare Actor has no record and no sheet.
     */
    Actor() {
    }

    // ------------------------------------------------------------------ registry

    /**
     * Mode 0 puts the actor in the live list at once (the player while the script is parsed);
     * any other mode queues it for the next commitSpawns.
     */
    static void register(Actor actor, int mode) {
        // Mode 0 is visible to the loops at once. Queued actors stay out of actors until
        // commitSpawns, though findById still finds them.
        if (mode == 0) {
            addLive(actor);
        } else {
            if (spawnCount == spawned.length) {
                Actor[] grown = new Actor[spawnCount * 2];
                System.arraycopy(spawned, 0, grown, 0, spawnCount);
                spawned = grown;
            }
            spawned[spawnCount++] = actor;
        }
    }

    /**
     * The linear scan makes a second registration harmless: an actor already in the list is not
     * added twice.
     */
    private static void addLive(Actor actor) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor)
                return;
        }
        if (actorCount == actors.length) {
            Actor[] grown = new Actor[actorCount * 2];
            System.arraycopy(actors, 0, grown, 0, actorCount);
            actors = grown;
        }
        actors[actorCount++] = actor;
    }

    /**
     * Moves the actors spawned since the last call into the live list, in spawn order.
     */
    static void commitSpawns() {
        // An actor destroyed before its commit never enters the live list; its queue slot is just
        // cleared.
        for (int i = 0; i < spawnCount; i++) {
            if (!spawned[i].removed)
                addLive(spawned[i]);
            spawned[i] = null;
        }
        spawnCount = 0;
    }

    /**
     * Drops destroyed actors, keeping the order of the others, and clears references to them.
     */
    static void removeDead() {
        // Compacts in place. Survivors slide down to index n while i runs ahead, so the order of
        // the kept actors stays the same.
        int n = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a.removed) {
                // forget walks the whole old range, so every reference to the removed actor is
                // cleared, whether the holder sits before or after it.
                forget(a);
            } else {
                actors[n++] = a;
            }
        }
        // Nulls the slots past the new count, so the array holds only live entries.
        for (int i = n; i < actorCount; i++)
            actors[i] = null;
        actorCount = n;
    }

    /**
     * Clears target, held, attachedTo, rider and source on every live actor, the player's
     * pendingTarget and each named static role. References held by actors still in the spawn queue
     * are left as they are.
     */
    private static void forget(Actor a) {
        for (int i = 0; i < actorCount; i++) {
            Actor o = actors[i];
            if (o.target == a)
                o.target = null;
            if (o.held == a)
                o.held = null;
            if (o.attachedTo == a)
                o.attachedTo = null;
            if (o.rider == a)
                o.rider = null;
            if (o.source == a)
                o.source = null;
        }
        if (player != null && player.pendingTarget == a)
            player.pendingTarget = null;
        if (overlay == a)
            overlay = null;
        if (leftGate == a)
            leftGate = null;
        if (rightGate == a)
            rightGate = null;
        if (companion == a)
            companion = null;
        if (bossActor == a)
            bossActor = null;
        if (firstFollower == a)
            firstFollower = null;
        if (secondFollower == a)
            secondFollower = null;
        if (groundActor == a)
            groundActor = null;
        if (primaryTarget == a)
            primaryTarget = null;
        if (secondaryTarget == a)
            secondaryTarget = null;
    }

    /**
     * Drops every actor, queued ones included (level abort, checkpoint restore).
     */
    static void clearActors() {
        // Live actors are marked removed, so references kept elsewhere see them as gone. Queued
        // ones are dropped without a mark.
        for (int i = 0; i < actorCount; i++) {
            // The player object lives on in Actor.player until the next script replaces it.
            if (actors[i] != player)
                actors[i].removed = true;
            actors[i] = null;
        }
        actorCount = 0;
        for (int i = 0; i < spawnCount; i++)
            spawned[i] = null;
        spawnCount = 0;
        overlay = null;
        leftGate = null;
        rightGate = null;
        companion = null;
        bossActor = null;
        firstFollower = null;
        secondFollower = null;
        groundActor = null;
        primaryTarget = null;
        secondaryTarget = null;
    }

    /**
     * Resets the shared state before a level script is parsed: the previous level's actors go
     * (their sheets are being released), so only the ones spawned from here on are kept.
     */
    static void reset() {
        // clearActors runs first so that no actor from the old level survives into the flag resets
        // below.
        clearActors();
        active = false;
        activeEntity = false;
        autoFire = false;
        cutsceneActive = false;
        dialogActive = false;
        fastForward = false;
        markerForced = false;
        overlayShown = false;
        pendingFlag = false;
        flatBonusEarned = false;
        worldFrozen = false;
        controlEnabled = true;
        controlMode = 0;
        eventTicks = 0;
        inputBlockTicks = 0;
        playerHitTicks = 0;
        hitStreak = 0;
        shakeTimer = 0;
        timerLength = 0;
        timerStart = 0;
        hitStopTicks = 0;
        // endShake zeros shakeX and shakeY, so the next level draws without jitter even if a shake
        // was running.
        endShake();
        for (int i = 0; i < hudFlash.length; i++)
            hudFlash[i] = 0;
        overlay = null;
        owner2 = null;
        FrameData.reset();
    }

    /**
     * Removes every actor, the player included, and the shared state before a level is spawned
     * again.
     */
    static void resetAll() {
        // reset leaves the player object alone; dropping the static reference here lets the next
        // script build a new one.
        reset();
        player = null;
    }

    /**
     * Runs after a level script is parsed: commits the spawned actors, takes the level size as
     * the walkable area and links the player to its companion.
     */
    static void onLevelParsed() {
        // Commits first so the gate and companion lookups below see every actor the script
        // spawned.
        commitSpawns();
        arenaBounds[0] = 0;
        arenaBounds[1] = 0;
        // The level's reference tile layer is 4, or 5 where Game scrolls by layer 5; the larger
        // of the two sizes is the level.
        arenaBounds[2] = 0;
        arenaBounds[3] = 0;
        // The walkable area takes the larger width and height of layers 4 and 5 in fixed point. A
        // layer 640 pixels wide gives 640 << 8 = 163840; a missing layer throws and is skipped.
        for (int layer = 4; layer <= 5; layer++) {
            try {
                arenaBounds[2] = Math.max(arenaBounds[2], SpriteManager.getPixelWidth(layer) << 8);
                arenaBounds[3] = Math.max(arenaBounds[3], SpriteManager.getPixelHeight(layer) << 8);
            } catch (RuntimeException noLayer) {
                // Not loaded on this level.
            }
        }
        // With no usable layer the walkable area is one screen.
        if (arenaBounds[2] <= 0 || arenaBounds[3] <= 0) {
            arenaBounds[2] = Game.screenWidth << 8;
            arenaBounds[3] = Game.screenHeight << 8;
        }
        // Bit 1 of props[6] makes a gate the left one. If a level has more gates on one side, the
        // last one found is kept.
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a != player && a.isGate()) {
                if (hasBits(a.props[6], 1))
                    leftGate = a;
                else
                    rightGate = a;
            }
        }
        // The player's props[12] is a uid. findById would return null for ids of 0 or below
        // anyway, so the guard only skips the search.
        if (player != null && player.props != null && player.props.length > 12 && player.props[12] > 0) {
            player.linked = findById(player.props[12]);
        }
    }

    /**
     * Orders the live actors from index first on by uid, so the checkpoint walks them in the
     * order their records were saved. The sort is stable.
     */
    static void sortByUid(int first) {
        // Insertion sort with a strict > comparison, so equal uids keep their order. The player
        // neither moves nor lets others pass it. For example, [5, P, 3, 1] sorts to [5, P, 1, 3].
        for (int i = first + 1; i < actorCount; i++) {
            Actor a = actors[i];
            int j = i - 1;
            while (j >= first && actors[j].uid > a.uid && a != player && actors[j] != player) {
                actors[j + 1] = actors[j];
                j--;
            }
            actors[j + 1] = a;
        }
    }

    /**
     * The actor whose uid (record field 1) is id, or null. Ids of 0 or below match nothing.
     */
    static Actor findById(int id) {
        // The live list is searched first, then the spawn queue. Removed actors are skipped, and
        // if uids repeat the first match wins.
        if (id <= 0)
            return null;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].uid == id && !actors[i].removed)
                return actors[i];
        }
        for (int i = 0; i < spawnCount; i++) {
            if (spawned[i].uid == id && !spawned[i].removed)
                return spawned[i];
        }
        return null;
    }

    /**
     * Frees the cached images of a "/4" sheet (they are built again when drawn).
     */
    static void releaseCache(int sheet) {
        // The range checks make a sheet of -1, as unloadSheet may pass, do nothing.
        if (Game.sheets != null && sheet >= 0 && sheet < Game.sheets.length && Game.sheets[sheet] != null)
            Game.sheets[sheet].releaseCacheSlot();
    }

    // ------------------------------------------------------------------ creation

    /**
     * One actor from a level-script record; the player records (2, 18) go through
     * Monster.spawnMonster instead.
     */
    static Actor createFromData(int type, short[] record) {
        // The actor is only queued, so the live-list loops see it after commitSpawns.
        Actor actor = new Actor();
        actor.init(type, record);
        register(actor, 1);
        return actor;
    }

    /**
     * Types 24 and 26 with fields 15 and 16 (columns, rows) not both 1: the record is repeated on
     * a grid, 17 and 18 giving the spacing in pixels. Each copy gets its own record and the uid
     * plus its index.
     */
    static void spawnGrid(short[] record) {
        // Missing or non-positive counts mean 1, and missing spacing means 0, which stacks every
        // copy on one spot. In a 3-column grid with uid 10, the copy at row 1, column 2 gets uid
        // 10 + 1 * 3 + 2 = 15.
        int cols = record.length > 15 && record[15] > 0 ? record[15] : 1;
        int rows = record.length > 16 && record[16] > 0 ? record[16] : 1;
        int stepX = record.length > 17 ? record[17] : 0;
        int stepY = record.length > 18 ? record[18] : 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                short[] copy = new short[record.length];
                System.arraycopy(record, 0, copy, 0, record.length);
                // A uid of 0 or below is copied unchanged, so the copies share it and findById
                // matches none of them.
                copy[1] = (short) (record[1] <= 0 ? record[1] : record[1] + r * cols + c);
                copy[2] = (short) (record[2] + c * stepX);
                copy[3] = (short) (record[3] + r * stepY);
                // Each copy is marked as a single piece, so nothing treats it as a grid again.
                copy[15] = 1;
                copy[16] = 1;
                createFromData(record[0], copy);
            }
        }
    }

    /**
     * Sets the actor up from its record: type, uid, position, sheet, layer, status mask and hit
     * points, then starts its idle state.
     */
    void init(int type, short[] record) {
        this.type = type;
        props = record;
        uid = prop(1, -1);
        // Record coordinates are whole pixels; shifting by 8 gives the fixed-point position.
        x = prop(2, 0) << 8;
        y = prop(3, 0) << 8;
        if (type >= TILE_LAYER) {
            // Game.loadStateSprites: {layer, uid, 0, 0, depth}. Depth is distance (the deepest
            // layer is the opaque buffered backdrop), so deeper layers draw first, all below the
            // world actors at 100.
            layer = 100 - prop(4, 0);
            return;
        }
        // With an out-of-range sheet the actor has no animation. updateBounds then gives it its
        // frameless default rects, and draw shows nothing for it.
        int sheet = prop(4, -1);
        if (Game.sheets != null && sheet >= 0 && sheet < Game.sheets.length)
            setAnimation(Game.sheets[sheet]);
        layer = prop(9, 100);
        statusFlags = prop(8, 0);
        // Default hit points: enemies 150 and breakables 10 unless field 7 says otherwise, the
        // player from Monster, everything else 0, which makes it immune to damage.
        if (isEnemy()) {
            maxHp = prop(7, 0) > 0 ? prop(7, 0) : 150;
        } else if (type == 24 || type == 26 || type == BARREL) {
            maxHp = prop(7, 0) > 0 ? prop(7, 0) : 10;
        } else if (type == 2 || type == 18) {
            maxHp = Monster.getMaxHealth();
        } else {
            maxHp = 0;
        }
        hp = maxHp;
        if (type == WALL)
            setMask(1024);
        if (type == BOSS && bossActor == null)
            bossActor = this;
        // Enters the record's state (0 on a new actor), which also picks the sequence from
        // props[6].
        init();
    }

    /**
     * (Re)starts the actor in its current state and refreshes its rects; used after the fields
     * were set by hand, as for the parallax strips.
     */
    void init() {
        // Refreshes body, footprint, hurt and view rects. The attack box is left alone; on a new
        // actor it stays all zeros, which counts as empty, until the first update.
        removed = false;
        counter = 0;
        nextState = -1;
        enterState(state);
        updateBounds(2);
        updateBounds(100);
        updateBounds(0);
        updateBounds(99);
    }

    /**
     * Builds a 20-field record from the arguments. Fields 12 and 13 are -1, and a negative anim
     * stores 0 as the base animation.
     */
    private static Actor make(int type, int x, int y, int sheet, int uid, int anim, int layer, int scale) {
        short[] record = new short[20];
        record[0] = (short) type;
        record[1] = (short) uid;
        record[2] = (short) (x >> 8);
        record[3] = (short) (y >> 8);
        record[4] = (short) sheet;
        record[6] = (short) (anim < 0 ? 0 : anim);
        record[9] = (short) layer;
        record[10] = (short) scale;
        record[12] = -1;
        record[13] = -1;
        Actor actor = new Actor();
        // init enters state 0, but enterState leaves effects, sprites, projectiles and overlays
        // without a sequence; the playAnim below is what starts theirs.
        actor.init(type, record);
        // Writes back the exact fixed-point position, because the record kept only whole pixels (x
        // 1000 was stored as 3).
        actor.x = x;
        actor.y = y;
        if (anim >= 0 && actor.getAnimation() != null)
            actor.playAnim(anim, isEffectType(type) ? 1 : -1);
        register(actor, 1);
        return actor;
    }

    /**
     * An effect or script sprite of the given type at (x, y): it plays sequence anim of sheet
     * once (effect types) or in a loop and follows held when that is set.
     */
    static Actor spawnEffect(int type, int x, int y, int sheet, int uid, int anim, int layer, int scale) {
        return make(type, x, y, sheet, uid, anim, layer, scale);
    }

    /**
     * A plain sprite (type 0): sequence anim of sheet looping at (x, y). A sheet of -1 makes an
     * invisible actor that only holds a position.
     */
    static Actor spawnSprite(int x, int y, int sheet, int anim, int layer, int scale) {
        return make(0, x, y, sheet, -1, anim, layer, scale);
    }

    /**
     * The full-screen tint: an ARGB fill of w x h at screen x, drawn on the given layer. It is
     * kept in overlay.
     */
    static Actor createOverlay(int x, int w, int h, int layer, int argb) {
        // No sheet and no animation; draw reads the size and colour from vars 0 to 2 instead.
        Actor actor = make(OVERLAY, x << 8, 0, -1, -1, -1, layer, 100);
        actor.vars[0] = w;
        actor.vars[1] = h;
        actor.vars[2] = argb;
        overlay = actor;
        return actor;
    }

    /**
     * Hit effect number n of sheet 13 at this actor, above the player; the caller positions it.
     */
    Actor spawnHitFx(int n, Actor source) {
        // Drawn one layer above the player so the spark shows over the fighters, and mirrored to
        // match this actor.
        Actor fx = spawnEffect(1, x, y, 13, -1, n, player != null ? player.layer + 1 : layer + 1, 100);
        fx.source = source;
        if (isFacingLeft())
            fx.faceLeft();
        return fx;
    }

    /**
     * A projectile of sheet shotType playing anim from (x, y), aimed at target, or along vars[4]
     * (256-step angle, the facing until the caller sets it) when target is null. kind goes to
     * props[12].
     */
    Actor fireProjectile(Actor target, int x, int y, int shotType, int anim, int kind) {
        // The shot takes the shooter's depth scale and draws one layer above it. setState(1) below
        // plays no sequence of its own, because enterState leaves projectiles on the sequence make
        // started.
        Actor shot = make(PROJECTILE, x, y, shotType, -1, anim, layer + 1, props != null ? prop(10, 100) : 100);
        shot.props[12] = (short) kind;
        shot.source = this;
        shot.target = target;
        // The angle runs 0 to 255 per turn. Without a target the shot heads 128 when the shooter
        // faces left and 0 otherwise.
        shot.vars[4] = target != null ? GfxUtil.angle(target.x - x, target.y - y) : (isFacingLeft() ? 128 : 0);
        shot.setState(1);
        return shot;
    }

    // ------------------------------------------------------------------ types

    /*
     * Record types (field 0) that the generic update knows. 2 and 18 are the player; 90 is a
     * path point; the others not listed are plain props that only animate.
     */
    private static final int SPRITE = 0;
    private static final int PROJECTILE = 4;
    private static final int PICKUP = 5;
    private static final int DOOR = 7;
    private static final int TRAP = 8;
    private static final int LEVER = 9;
    private static final int CARRIED = 10;
    private static final int SWITCH = 12;
    private static final int LADDER = 13;
    private static final int WARP = 14;
    private static final int THROWABLE = 15;
    private static final int ZIPLINE = 16;
    private static final int NPC = 17;
    private static final int MOUNT = 19;
    private static final int VEHICLE = 20;
    private static final int GATE = 21;
    private static final int WALL = 22;
    private static final int OVERLAY = 23;
    private static final int CRUSHER = 25;
    private static final int BARREL = 28;
    private static final int HAZARD = 29;
    private static final int ENEMY = 40;
    private static final int ARMORED = 41;
    private static final int FLYER = 42;
    private static final int BRUTE = 43;
    private static final int BOSS = 44;
    private static final int GUARD = 45;
    private static final int ZONE = 109;
    private static final int TRIGGER = 91;
    // Types from 8000 on are the level's tile layers (type - 8000 = SpriteManager layer).
    private static final int TILE_LAYER = 8000;
    private static final int SPIKES = 110;

    /**
     * These types play once and are removed by updateEffect when their animation ends; enterState
     * never changes their sequence.
     */
    private static boolean isEffectType(int t) {
        return t == 1 || t == 3 || t == 6 || t == 7001;
    }

    /**
     * Offset from the base animation (props[6]) that a state plays: 0 idle, 1 moving or in use,
     * 2 hurt or used, 3 attacking, 4 dying.
     */
    private static int stateAnim(int s) {
        // States 1 and 2 share offset 1. State 3 and every state not listed here (7, 26, 65 ...)
        // fall to offset 2.
        switch (s) {
            case 0:
                return 0;
            case 1:
            case 2:
                return 1;
            case 5:
                return 3;
            case 4:
                return 4;
            default:
                return 2;
        }
    }

    /**
     * Missing fields give def, so short records from make or the tile-layer loader still work.
     */
    private short prop(int i, int def) {
        return props != null && i < props.length ? props[i] : (short) def;
    }

    private boolean isGate() {
        return type == GATE;
    }

    boolean isEnemy() {
        return type >= ENEMY && type <= GUARD;
    }

    boolean isBoss() {
        return type == BOSS;
    }

    boolean isArmored() {
        return type == ARMORED || type == BOSS;
    }

    boolean isFlying() {
        return type == FLYER;
    }

    boolean isLarge() {
        return type == BRUTE || type == BOSS;
    }

    /**
     * Blocks only while idle or walking and not freshly hurt. checkPlayerHit also needs it to face
     * the player.
     */
    boolean isGuarding() {
        return type == GUARD && (state == 0 || state == 1) && hurtTicks == 0;
    }

    boolean isObject() {
        return type == CARRIED || type == THROWABLE || type == 24 || type == 26 || type == BARREL || type == HAZARD;
    }

    boolean isProjectile() {
        return type == PROJECTILE;
    }

    boolean isPickup() {
        return type == PICKUP;
    }

    boolean isDoor() {
        return type == DOOR;
    }

    boolean isTrap() {
        return type == TRAP || type == CRUSHER || type == SPIKES;
    }

    boolean isLever() {
        return type == LEVER;
    }

    boolean isSwitch() {
        return type == SWITCH;
    }

    boolean isLadder() {
        return type == LADDER;
    }

    boolean isWarp() {
        return type == WARP;
    }

    boolean isZipline() {
        return type == ZIPLINE;
    }

    boolean isTalking() {
        return type == NPC;
    }

    boolean isMount() {
        return type == MOUNT;
    }

    boolean isRideable() {
        // A mount whose rider has run out of hit points counts as free.
        return type == MOUNT && (rider == null || rider.hp <= 0);
    }

    boolean isVehicle() {
        return type == VEHICLE;
    }

    /**
     * Barrels of sub kind 0 explode; sub kind 2 projectiles are bombs.
     */
    boolean isExplosive() {
        // && binds before ||: explosive means a barrel of sub kind 0 or a projectile of sub kind
        // 2.
        return type == BARREL && prop(12, 0) == 0 || type == PROJECTILE && prop(12, 0) == 2;
    }

    boolean isFire() {
        return (type == BARREL || type == PROJECTILE) && prop(12, 0) == 1;
    }

    /**
     * Objects, pickups and traps stand lower: their target point is 40 units up, not 80.
     */
    boolean isShort() {
        return isObject() || isPickup() || isTrap();
    }

    boolean isStunnable() {
        return isEnemy() && !isBoss() && hp > 0;
    }

    boolean isGrabbable() {
        return (isEnemy() && !isLarge() && !isFlying() || type == CARRIED || type == THROWABLE || isMount()) && !removed;
    }

    boolean canBeGrabbed() {
        // Mask 2048 is set by grab, so an actor already held cannot be grabbed again.
        return isGrabbable() && hp > 0 && state != 4 && attachedTo == null && !hasMask(2048);
    }

    boolean canBeHit() {
        // An actor with hit points needs some left. One without them can be hit only when it is an
        // object or a projectile. A dying actor (state 4) never can.
        return !removed && (maxHp > 0 ? hp > 0 : isObject() || isProjectile()) && state != 4;
    }

    /**
     * Mask 8 keeps an actor out of auto-targeting.
     */
    boolean isIgnored() {
        return hasMask(8);
    }

    boolean isUntargetable() {
        // Effects, plain sprites, overlays, zones, triggers, tile layers and mask 32 never count
        // as targets.
        return removed || hasMask(32) || isEffectType(type) || type == SPRITE || type == OVERLAY || type == ZONE
                || type == TRIGGER || type >= TILE_LAYER;
    }

    // ------------------------------------------------------------------ state predicates

    boolean isState(int s) {
        return state == s;
    }

    boolean isAlive() {
        // isAlive and isDead are exact opposites: an actor with maxHp 0 is alive until removed.
        return !removed && (maxHp <= 0 || hp > 0);
    }

    boolean isDead() {
        return removed || maxHp > 0 && hp <= 0;
    }

    boolean isDying() {
        return state == 4 && !removed;
    }

    boolean isDowned() {
        // A downed actor is dying, or in state 65 while on the ground.
        return state == 4 || state == 65 && height == 0;
    }

    boolean isKnockedDown() {
        return state == 3 && hp <= 0 || state == 4;
    }

    boolean isOffBalance() {
        return state == 3 || state == 65;
    }

    /**
     * A held enemy struggles in the grip while its stun lasts; the holder lets it go when the stun
     * runs out.
     */
    boolean isStruggling() {
        return isEnemy() && attachedTo != null && stunTicks > 0 && hp > 0;
    }

    /**
     * Hidden actors (mask 16384, or a hidden holder) are out of sight.
     */
    boolean isHidden() {
        return hasMask(16384) || attachedTo != null && attachedTo != this && attachedTo.hasMask(16384);
    }

    /**
     * A lever, switch or other interactive object is active until it is used (state 3).
     */
    boolean isActive() {
        return !removed && state != 3 && state != 4;
    }

    boolean isFacingLeft() {
        // Bit 1 of the sprite flags is also the horizontal mirror that setFlip sets.
        return (flags & 1) != 0;
    }

    boolean isVisible() {
        // Dying actors blink before they go.
        return !removed && !hasMask(65536) && (state != 4 || (counter & 2) == 0);
    }

    boolean isOnScreen() {
        return isOnScreen(viewRect);
    }

    /**
     * True when the candidate's body is within 800 units of this actor and no closed gate stands
     * between them.
     */
    boolean canReach(Actor other) {
        // The distance is in whole units (the four-argument distance drops the 8 fraction bits),
        // measured between the drawn positions.
        if (other == null || other.removed)
            return false;
        if (distance(x, y, other.x, other.y) > 800)
            return false;
        // A closed gate blocks when the two actors stand on opposite sides of its body's middle.
        // With the gate at 500 units, 400 and 600 are cut off; 400 and 450 are not.
        for (int g = 0; g < 2; g++) {
            Actor gate = g == 0 ? leftGate : rightGate;
            if (gate != null && gate != other && gate.prop(5, 0) == 1) {
                int gx = gate.bodyRect[0] + gate.bodyRect[2] >> 1;
                if (x < gx != other.x < gx)
                    return false;
            }
        }
        return true;
    }

    /**
     * The target is still worth pursuing: present, alive or a plain object, not hidden out of
     * reach, and not held by someone else.
     */
    boolean isTargetValid(Actor other) {
        if (other == null || other.removed || other == this)
            return false;
        // Dead or dying enemies are dropped; other actors pass this test whatever their hit
        // points.
        if (other.isEnemy() && (other.hp <= 0 || other.state == 4))
            return false;
        if (other.isHidden() && !canReach(other))
            return false;
        // An actor held by someone else is not valid; one held by this actor is.
        return other.attachedTo == null || other.attachedTo == this;
    }

    /**
     * Player-side gates and walls block cutscene state changes; generic actors block nothing.
     */
    public boolean isBlocking() {
        return false;
    }

    // ------------------------------------------------------------------ status bits

    boolean hasMask(int m) {
        return (statusFlags & m) != 0;
    }

    void setMask(int m) {
        statusFlags |= m;
    }

    void clearMask(int m) {
        statusFlags &= ~m;
    }

    static boolean hasBits(int value, int mask) {
        return (value & mask) != 0;
    }

    // ------------------------------------------------------------------ states and lifetime

    /**
     * Runs leaveState with the new state, enters it (prevState keeps the old one, subState and
     * counter restart, the state's animation starts) and then onStateEntered.
     */
    public void setState(int newState) {
        // leaveState still sees the old state and onStateEntered sees the new one. Both hooks are
        // public so a subclass can override them.
        leaveState(newState);
        enterState(newState);
        onStateEntered();
    }

    private void enterState(int newState) {
        // When a state is re-entered, prevState ends up equal to state.
        prevState = state;
        state = newState;
        subState = 0;
        counter = 0;
        // Entering state 1 on a path takes the point's speed in pixels per tick. A speed of 3
        // gives 768; with no speed it is 4 units, 1024, depth scaled.
        if (newState == 1 && pathPoint != null)
            pathSpeed = pathPoint.speed > 0 ? pathPoint.speed << 8 : scaled(1024);
        // Effects, plain sprites and the overlay keep the sequence they were spawned with.
        if (getAnimation() != null && props != null && type != SPRITE && type != OVERLAY && type != 2
                && type != PROJECTILE && !isEffectType(type)) {
            // With a variant, for example props[6] 20, props[14] 1 and state 3, it plays 20 + 5 +
            // 2 = 27. States 3, 4 and 5 play once and all others loop.
            int anim = prop(14, 0) > 0 && newState < animMap.length
                    ? prop(6, 0) + animMap[newState][prop(14, 0) & 7] : prop(6, 0) + stateAnim(newState);
            playAnim(anim, newState == 3 || newState == 4 || newState == 5 ? 1 : -1);
        }
    }

    /**
     * A sequence the sheet lacks leaves the actor without one instead of failing later.
     */
    private void playAnim(int anim, int loops) {
        // An index past the sheet's sequence count becomes -1, so the actor has no sequence; its
        // rects and draw then take their frameless paths.
        SpriteSheet sheet = getAnimation();
        startSequence(sheet != null && anim < sheet.getAnimCount() ? anim : -1, loops);
    }

    /**
     * Hook run by setState before the state changes; generic actors drop a grab they leave.
     */
    public void leaveState(int upcoming) {
        if (state == 26 && upcoming != 26)
            source = null;
    }

    /**
     * Hook run by setState after entering a state; generic actors stop moving on being hurt.
     */
    public void onStateEntered() {
        // Hurt and dying stop the actor on entry; for an enemy, checkPlayerHit then sets the
        // knock-back after damage.
        if (state == 3 || state == 4)
            stopVelocity();
    }

    /**
     * Enters first and queues then for when first is done.
     */
    void setStateThen(int first, int then) {
        setState(first);
        nextState = then;
    }

    /**
     * setState that re-enters the current state only when forced; param goes to subState.
     */
    void setStateEx(int newState, boolean force, int param) {
        // subState is written after setState, which had reset it to 0, so param survives. Without
        // a change, only subState is set and counter keeps running.
        if (force || newState != state)
            setState(newState);
        subState = param;
    }

    /**
     * Back to idle with pose p of the base animation.
     */
    void setPose(int p) {
        // setState(0) plays the idle sequence, and a non-zero p then replaces it with base + p,
        // looping. Pose 3 loops the attack sequence instead of playing it once.
        stopVelocity();
        setState(0);
        if (p != 0 && getAnimation() != null)
            playAnim(prop(6, 0) + p, -1);
    }

    /**
     * Runs the actor's action (a scripted event): a gate opens or closes, anything else toggles
     * between idle and in use.
     */
    void trigger() {
        // The event holds the player's swings for a second.
        eventTicks = fps;
        if (isGate()) {
            // props[5] is written into the record. Closing enters state 0 and opening enters state
            // 2.
            props[5] = (short) (prop(5, 0) == 1 ? 0 : 1);
            setState(props[5] == 1 ? 0 : 2);
        } else {
            // Any state but idle goes back to idle; a lever in state 3 returns to 0 and is usable
            // again.
            setState(state == 0 ? 2 : 0);
        }
    }

    /**
     * Cutscene freeze: update skips the actor while mask 131072 is set.
     */
    void freeze() {
        setMask(131072);
    }

    void unfreeze() {
        clearMask(131072);
    }

    /**
     * Marks the actor for removal; removeDead drops it after this tick's updates.
     */
    void destroy() {
        // The held actor is released only while it is still attached to this one; its own state is
        // left as it is.
        removed = true;
        if (held != null && held.attachedTo == this)
            held.attachedTo = null;
    }

    /**
     * Drops the sprites the actor holds and marks it for removal.
     */
    void release() {
        marker = null;
        effect = null;
        cinematic = null;
        destroy();
    }

    /**
     * Takes damage: hit points fall, the hurt state shows (only from a free state, so a reaction
     * that Monster chose keeps running) and at zero the actor dies. Guards facing the hit and
     * actors without hit points ignore it.
     */
    void damage(int amount) {
        // maxHp is tested again because canBeHit lets objects without hit points through.
        if (!canBeHit() || maxHp <= 0)
            return;
        hp -= amount;
        // hurtTicks makes checkPlayerHit skip the next 8 ticks, so one swing lands once.
        hurtTicks = 8;
        setMask(16);
        // Hit points stop at 0. An enemy pays maxHp * 10 through grantReward(4); the default 150
        // pays 1500.
        if (hp <= 0) {
            hp = 0;
            if (isEnemy())
                Monster.grantReward(4, maxHp * 10);
            // The blast runs before the state change, while this actor still has its body rect
            // from the current frame.
            if (isExplosive()) {
                shakeTimer = 8;
                explode();
            }
            // A held enemy keeps its grip state at 0 hit points; releaseGrab later sends it to
            // dying.
            if (attachedTo == null || !isEnemy())
                setState(4);
        } else if (isEnemy() && !isArmored() && (state == 0 || state == 1 || state == 2 || state == 5 || state == 3)) {
            setState(3);
        } else if (!isEnemy()) {
            setState(3);
        }
    }

    /**
     * An exploding barrel hurts everything around it, the player included.
     */
    private void explode() {
        // The body widened by 50 units on each side and by 25 above and below (12800 and 6400 in
        // fixed point). A copy is taken, so bodyRect is not changed.
        int[] blast = expandRect(copyRect(bodyRect), 12800, 6400);
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // An explosive barrel in the blast loses 90, more than its default 10, so it explodes
            // in turn from inside this loop.
            if (a != this && !a.removed && a.canBeHit() && rectsOverlap(blast, a.hurtRect)) {
                if (a == player)
                    player.takeHit(ENEMY_DAMAGE * 2, this);
                else
                    a.damage(PLAYER_DAMAGE * 3);
            }
        }
        releaseRect(blast);
    }

    /**
     * Links this actor to another: it keeps its current offset from it and follows it.
     */
    void linkTo(Actor other) {
        // Passing null detaches; the old offsets are kept but no longer used.
        attachedTo = other;
        if (other != null) {
            linkX = x - other.x;
            linkY = y - other.y;
        }
    }

    /**
     * Makes other follow this actor (a bound animation, or what the player pulls along).
     */
    void bindTo(Actor other) {
        setHeld(other);
    }

    /**
     * Starts loop n of the base animation, forward (1) or backward (-1; played from its last
     * frame, which the sheet holds as the next sequence).
     */
    void playLoop(int n, int dir) {
        // Backward playback uses the next sequence: n 2 with dir -1 plays props[6] + 3.
        if (getAnimation() != null)
            playAnim(prop(6, 0) + n + (dir < 0 ? 1 : 0), -1);
    }

    /**
     * Heading from cutscene data: angles between 64 and 192 (exclusive) face left.
     */
    void setHeading(int angle) {
        // Angles are in 256 steps. Exactly 64 or 192, a quarter turn each way, keep the current
        // facing: 100 faces left, 200 faces right.
        angle &= 255;
        if (angle > 64 && angle < 192)
            faceLeft();
        else if (angle != 64 && angle != 192)
            faceRight();
    }

    // ------------------------------------------------------------------ holding and throwing

    /**
     * Sets or clears what this actor holds. Effects follow what they hold; anything else makes
     * the held actor follow it (Monster places what the player holds itself).
     */
    void setHeld(Actor a) {
        // The old held actor is released only if it still follows this one, so taking the same
        // actor again does not drop it.
        if (held != null && held != a && held.attachedTo == this)
            held.attachedTo = null;
        held = a;
        if (a == null)
            return;
        if (isEffectType(type)) {
            // An effect stores the offset on itself and follows the held actor in updateEffect; in
            // the other case the held actor stores it and follows in update.
            linkX = x - a.x;
            linkY = y - a.y;
        } else {
            a.attachedTo = this;
            a.linkX = a.x - x;
            a.linkY = a.y - y;
        }
    }

    /**
     * Stops following the actor this one stands on or is carried by.
     */
    void detach() {
        attachedTo = null;
    }

    /**
     * Puts the actor at x with its ground line at y and the given height.
     */
    void placeAt(int x, int y, int z) {
        // With ground 1000 and z -512 the sprite is drawn at 488, above its ground line.
        this.x = x;
        this.y = y + z;
        height = z;
    }

    /**
     * Grabbed by another actor at (x, y) with height z: it stops and follows the grabber.
     */
    void grab(Actor by, int x, int y, int z) {
        // The offset is taken after placeAt, so the grabbed actor keeps the spot it was set to
        // relative to the grabber.
        stopVelocity();
        placeAt(x, y, z);
        attachedTo = by;
        linkX = this.x - by.x;
        linkY = this.y - by.y;
        setMask(2048);
        setState(7);
    }

    /**
     * Pulled toward another actor (state 26) until it stands next to it.
     */
    void pullIn(Actor by, int x, int y, int z) {
        // In state 26, updateEnemy walks the actor toward source until it is within 60 units.
        placeAt(x, y, z);
        source = by;
        setState(26);
    }

    /**
     * Let go by the grabber: back to idle, or to dying without hit points.
     */
    void releaseGrab() {
        attachedTo = null;
        clearMask(2048);
        stunTicks = 0;
        // Only height is zeroed and y is not moved, so the drawn spot becomes the ground line.
        setHeight(0);
        setState(hp > 0 || maxHp <= 0 ? 0 : 4);
    }

    /**
     * Stunned for ticks in the reaction state.
     */
    void applyStun(int ticks, int reaction) {
        // updateEnemy's default case ends the reaction once stunTicks is spent and counter has
        // passed 60.
        stunTicks = ticks;
        stopVelocity();
        setState(reaction);
    }

    /**
     * Thrown at a target: flies by (vx, vy) per tick, rising by riseStep and changing its depth
     * scale by layerStep per tick, and hits what it meets.
     */
    void launchAt(Actor target, int vx, int vy, int riseStep, int layerStep) {
        // source is read before attachedTo is cleared. findVictim skips the source, so the thrower
        // is never hit by what it threw.
        source = attachedTo != null ? attachedTo : player;
        attachedTo = null;
        this.target = target;
        setRawVelocity(vx, vy);
        this.riseStep = riseStep;
        this.layerStep = layerStep;
        flightTicks = 1;
        clearMask(2048);
    }

    /**
     * Aims a throw at the point (x, y) with the given animation; launch starts it.
     */
    void throwTo(int anim, int x, int y) {
        // The throw's end point is kept in vars 9 and 10 until launch reads it.
        vars[9] = x;
        vars[10] = y;
        if (getAnimation() != null)
            playAnim(anim, -1);
    }

    /**
     * Starts the flight to the point set by throwTo; it takes 20 ticks and the actor is gone at
     * the end.
     */
    void launch() {
        source = attachedTo != null ? attachedTo : player;
        attachedTo = null;
        // The velocity is a twentieth of the gap, with integer division: 5120 away gives 256 per
        // tick. vars[11] of -1 tells updateFlight to remove the actor on arrival.
        setRawVelocity((vars[9] - x) / THROW_TICKS, (vars[10] - y) / THROW_TICKS);
        riseStep = 0;
        layerStep = 0;
        flightTicks = 1;
        vars[11] = -1;
    }

    /**
     * A closed gate pushes actors out of its body toward the open side (bit 1 of props[6]: a left
     * gate, whose open side is the right). onlyPlayer limits it to the player.
     */
    void resolveOverlap(boolean onlyPlayer) {
        // Only the player and enemies are pushed, each to one unit beyond the near edge of the
        // gate's body.
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a == this || a.removed || onlyPlayer && a != player || a != player && !a.isEnemy())
                continue;
            a.updateBounds(100);
            if (!rectsOverlap(a.bounds, bodyRect))
                continue;
            if (hasBits(prop(6, 0), 1))
                a.setX(a.x + bodyRect[2] - a.bounds[0] + 256);
            else
                a.setX(a.x - (a.bounds[2] - bodyRect[0]) - 256);
            a.updateBounds(100);
        }
    }

    // ------------------------------------------------------------------ position and motion

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setHeight(int height) {
        this.height = height;
    }

    void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }

    void setRawVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }

    void setVelocityX(int vx) {
        velX = vx;
    }

    void stopVelocity() {
        velX = 0;
        velY = 0;
    }

    void applyVelocity() {
        // No collision check; flyers and shots move through walls and past the walkable area this
        // way.
        x += velX;
        y += velY;
    }

    void setLanded(boolean landed) {
        this.landed = landed;
        // Landing drops any vertical velocity left from the fall or throw.
        if (landed)
            velY = 0;
    }

    /**
     * Clears velocity, path and flight.
     */
    void resetMotion() {
        stopVelocity();
        flightTicks = 0;
        riseStep = 0;
        layerStep = 0;
        pathSpeed = 0;
        landed = true;
    }

    /**
     * One step toward (tx, ty) of at most speed, split over both axes.
     */
    void moveToward(int tx, int ty, int speed) {
        // Example: dx 3000, dy 4000 and speed 1000 give len 5000 and a step of (600, 800). The
        // long product keeps large fixed-point values from overflowing.
        int dx = tx - x;
        int dy = ty - y;
        int len = distance(dx, dy);
        if (len <= speed) {
            setVelocity(dx, dy);
        } else {
            setVelocity((int) ((long) dx * speed / len), (int) ((long) dy * speed / len));
        }
        moveWithCollision(this);
        // The velocity is cleared after the move, so the next tick starts from rest.
        stopVelocity();
    }

    /**
     * One tick of frame-offset motion: when the frame changed while useFrameOffset is set, the
     * offset between the new frame and the last is added to the velocity (mirrored when facing
     * left, scaled by depth). lastFrame then holds the frame, for frame-change tests. The move
     * itself is left to the caller's moveWithCollision / fallWithCollision.
     */
    void updateMotion() {
        SpriteSheet sheet = getAnimation();
        int anim = getSequence();
        int frame = getFrameIndex();
        if (useFrameOffset && sheet != null && anim >= 0 && frame != lastFrame) {
            // A lastFrame outside the current sequence, as after a sequence change, is measured
            // from frame 0.
            int from = lastFrame >= 0 && lastFrame < getFrameCount() ? lastFrame : 0;
            // Subtraction binds before <<, so the pixel difference is shifted. Frame x 10 after 6
            // adds 1024, or -1024 when facing left.
            int dx = sheet.getAnimFrameX(anim, frame) - sheet.getAnimFrameX(anim, from) << 8;
            int dy = sheet.getAnimFrameY(anim, frame) - sheet.getAnimFrameY(anim, from) << 8;
            velX += scaled(isFacingLeft() ? -dx : dx);
            velY += scaled(dy);
        }
        lastFrame = frame;
    }

    /**
     * Moves self by its velocity. A step that leaves the walkable area or enters a wall is cut
     * back axis by axis.
     */
    void moveWithCollision(Actor self) {
        // Each axis is tried on its own against collide. A blocked x step still lets the y step
        // through, so the actor slides along a wall.
        if (self.velX == 0 && self.velY == 0)
            return;
        // The footprint is refreshed first, because it may still hold last tick's position.
        self.updateBounds(100);
        int[] rect = copyRect(self.bounds);
        offsetRect(rect, self.velX, 0);
        if (collide(rect, self) >= 0) {
            self.x += self.velX;
        } else {
            offsetRect(rect, -self.velX, 0);
        }
        offsetRect(rect, 0, self.velY);
        if (collide(rect, self) >= 0)
            self.y += self.velY;
        releaseRect(rect);
        self.updateBounds(100);
    }

    /**
     * Like moveWithCollision, and an actor in the air (negative height) falls back to its ground
     * line by 4 units per tick faster each tick.
     */
    void fallWithCollision(Actor self) {
        // Fall speed grows by 1024 a tick in vars[31] and is capped at the remaining height. From
        // -5000 the steps are 1024, 2048 and then the last 1928.
        moveWithCollision(self);
        if (self.height < 0) {
            self.vars[31] += 1024;
            int step = self.vars[31];
            if (step > -self.height)
                step = -self.height;
            self.y += step;
            self.height += step;
            self.landed = self.height == 0;
        } else {
            self.vars[31] = 0;
        }
    }

    /**
     * Probes from the ground footprint by (dx, dy). Returns 0 when the spot is free floor, 1 when
     * it stands on an actor, 4 when only part of the way fits, and -1 / -2 for a wall or the edge
     * of the walkable area. The distance that fits is left in GfxUtil.resultX()/resultY().
     */
    int castRay(int dx, int dy, int depth, boolean footprint) {
        int savedY = y;
        // With footprint set, the rect is measured at the ground line; y is put back at once.
        if (footprint)
            y -= height;
        updateBounds(100);
        y = savedY;
        int[] rect = copyRect(bounds);
        int steps = 8;
        int fitX = 0;
        int fitY = 0;
        int result = -2;
        // Probes at 1/8, 2/8 ... 8/8 of the way. A first-probe failure returns its code. A later
        // failure returns 4 with the last fitting step kept. If all probes pass, the last probe's
        // 0 or 1 is returned.
        for (int i = 1; i <= steps; i++) {
            int sx = dx * i / steps;
            int sy = dy * i / steps;
            System.arraycopy(bounds, 0, rect, 0, 4);
            offsetRect(rect, sx, sy);
            int hit = collide(rect, this);
            if (hit < 0) {
                result = i == 1 ? hit : 4;
                break;
            }
            fitX = sx;
            fitY = sy;
            result = hit;
        }
        releaseRect(rect);
        // bounds is recomputed from the drawn position, so callers read the footprint where the
        // actor stands, not where it was probed.
        updateBounds(100);
        GfxUtil.resultX = fitX;
        GfxUtil.resultY = fitY;
        return result;
    }

    /**
     * Scales a distance by the depth scale props[10] (percent; < 0 or 100 leaves it).
     */
    int scaled(int v) {
        // A scale of 50 turns 1024 into 512; 100 or a negative scale leaves the value unchanged.
        int s = prop(10, 100);
        return s >= 0 && s != 100 ? v * s / 100 : v;
    }

    // ------------------------------------------------------------------ facing

    void faceLeft() {
        flags |= 1;
    }

    void faceRight() {
        flags &= ~1;
    }

    void setFacingLeft(boolean left) {
        if (left)
            faceLeft();
        else
            faceRight();
    }

    void turnAround() {
        flags ^= 1;
    }

    void faceToward(int tx) {
        if (tx < x)
            faceLeft();
        else if (tx > x)
            faceRight();
    }

    void faceTarget(Actor other) {
        if (other != null)
            faceToward(other.x);
    }

    /**
     * Sets the mirror bits of the draw flags (1 horizontal, 2 vertical).
     */
    void setFlip(int flip) {
        // Other flag bits are kept; only the two mirror bits change.
        flags = flags & ~3 | flip & 3;
    }

    // ------------------------------------------------------------------ frame data

    /**
     * Reads the points of marker cell n of the current frame into tmpPoint (x, y pairs, fixed
     * point, mirrored and depth scaled); false when the frame has none.
     */
    boolean readFramePoint(int n) {
        SpriteSheet sheet = getAnimation();
        if (sheet == null || getSequence() < 0)
            return false;
        int[] points = sheet.getMarkers(frameId(), n, tmpPoint);
        if (points == null)
            return false;
        // getMarkers may fill tmpPoint or return its own array; copying keeps at most sixteen
        // values.
        if (points != tmpPoint)
            System.arraycopy(points, 0, tmpPoint, 0, tmpPoint.length < points.length ? tmpPoint.length : points.length);
        loadFramePoints(sheet.getMarkerCount(frameId(), n));
        return true;
    }

    /**
     * Turns the first n pixel points in tmpPoint into fixed-point offsets from this actor,
     * mirrored when it faces left and scaled by its depth.
     */
    void loadFramePoints(int n) {
        // Stops at the eighth pair, the capacity of tmpPoint. Pixel (10, -20) at scale 50 facing
        // left becomes (-1280, -2560).
        for (int i = 0; i < n && i * 2 + 1 < tmpPoint.length; i++) {
            int px = scaled(tmpPoint[i * 2] << 8);
            tmpPoint[i * 2] = isFacingLeft() ? -px : px;
            tmpPoint[i * 2 + 1] = scaled(tmpPoint[i * 2 + 1] << 8);
        }
    }

    /**
     * Point index of marker cell n of the current frame into tmpPoint[0..1]; both zero and false
     * when it is missing.
     */
    boolean readAnchor(int n, int index) {
        // The points are already fixed point and mirrored by readFramePoint; index is checked
        // against the cell's real count.
        if (readFramePoint(n) && index * 2 + 1 < tmpPoint.length
                && index < getAnimation().getMarkerCount(frameId(), n)) {
            tmpPoint[0] = tmpPoint[index * 2];
            tmpPoint[1] = tmpPoint[index * 2 + 1];
            return true;
        }
        tmpPoint[0] = 0;
        tmpPoint[1] = 0;
        return false;
    }

    /**
     * Reads marker n of frame of anim in another sprite's sheet into tmpPoint[0..1] as a fixed
     * point offset, mirrored by this actor's facing; true when present.
     */
    boolean readSheetMarker(int n, SpriteSheet sheet, int anim, int frame) {
        // Unlike readFramePoint this mirrors but does not apply the depth scale.
        if (sheet == null || anim < 0)
            return false;
        int[] points = sheet.getMarkers(sheet.getAnimFrame(anim, frame), n, tmpPoint);
        if (points == null)
            return false;
        if (points != tmpPoint) {
            tmpPoint[0] = points[0];
            tmpPoint[1] = points[1];
        }
        int px = tmpPoint[0] << 8;
        tmpPoint[0] = isFacingLeft() ? -px : px;
        tmpPoint[1] = tmpPoint[1] << 8;
        return true;
    }

    /**
     * Recomputes one rect from the current frame: 0 hurt box, 1 attack box, 2 body box (frame
     * rects 0..2), 100 the ground footprint (rect 3, or a box from the frame's width), 99 the
     * drawn area (for isOnScreen). Rects are world fixed point and follow the depth scale.
     */
    void updateBounds(int mode) {
        // Mode 99 and any other unknown mode write viewRect.
        int[] out = mode == 0 ? hurtRect : mode == 1 ? attackRect : mode == 2 ? bodyRect : mode == 100 ? bounds : viewRect;
        SpriteSheet sheet = getAnimation();
        int anim = getSequence();
        if (sheet == null || anim < 0) {
            // Without a frame: an empty attack box, and a 16 x 8 unit box around the feet.
            if (mode == 1) {
                out[0] = out[2] = x;
                out[1] = out[3] = y;
            } else {
                out[0] = x - scaled(2048);
                out[2] = x + scaled(2048);
                out[1] = y - (mode == 100 ? scaled(1024) : scaled(8192));
                out[3] = y + (mode == 100 ? scaled(1024) : 0);
            }
            return;
        }
        int frame = getFrameIndex();
        int mirror = flags & 3;
        boolean found = false;
        // Modes 0 to 2 read frame rects 0 to 2, and mode 100 reads rect 3. A rect that is zero in
        // both width and height counts as absent.
        if (mode <= 3 || mode == 100) {
            frameRect[0] = frameRect[1] = frameRect[2] = frameRect[3] = 0;
            sheet.getAnimFrameRect(anim, frame, mode == 100 ? 3 : mode, frameRect, mirror);
            found = frameRect[2] != 0 || frameRect[3] != 0;
            if (found) {
                // (x, y, w, h) in pixels from the actor's origin.
                frameRect[2] += frameRect[0];
                frameRect[3] += frameRect[1];
            }
        }
        if (!found) {
            if (mode == 1) {
                out[0] = out[2] = x;
                out[1] = out[3] = y;
                return;
            }
            // The frame's full extent stands in. A reversed extent means an empty frame and
            // becomes all zeros.
            sheet.getAnimFrameBounds(frameRect, anim, frame, 0, 0, mirror);
            if (frameRect[0] > frameRect[2]) {
                frameRect[0] = frameRect[1] = frameRect[2] = frameRect[3] = 0;
            }
            if (mode == 100) {
                // A footprint a little narrower than the frame and 8 pixels deep.
                int half = (frameRect[2] - frameRect[0]) * 3 / 8;
                if (half < 4)
                    half = 4;
                frameRect[0] = -half;
                frameRect[2] = half;
                frameRect[1] = -4;
                frameRect[3] = 4;
            }
        }
        // Pixel offsets are scaled about the actor's origin, so a smaller depth scale shrinks the
        // rects toward x, y.
        out[0] = x + scaled(frameRect[0] << 8);
        out[1] = y + scaled(frameRect[1] << 8);
        out[2] = x + scaled(frameRect[2] << 8);
        out[3] = y + scaled(frameRect[3] << 8);
    }

    // ------------------------------------------------------------------ drawing

    void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Draw scale in percent for render() (< 0 or 100: none).
     */
    void setScale(int percent) {
        // 100 and negative values clear the override, so render draws the sprite unscaled.
        setScaleOverride(percent < 0 || percent == 100 ? -1 : percent);
    }

    /**
     * Screen position of the sprite from the world position.
     */
    void prepareDraw() {
        setOrigin(toScreenX(x, true), toScreenY(y, true));
    }

    /**
     * A dark ellipse on the ground line while the actor is in the air.
     */
    void drawShadow() {
        // Only actors in the air cast one. It is 8 pixels wider than the footprint and 6 tall,
        // centred on the ground line.
        if (height >= 0 || GfxUtil.graphics == null)
            return;
        int w = (bounds[2] - bounds[0] >> 8) + 8;
        int sx = toScreenX(x, true) - (w >> 1);
        int sy = toScreenY(y - height, true) - 3;
        GfxUtil.setColor(0x202020);
        GfxUtil.fillArc(GfxUtil.graphics, sx, sy, w, 6, 0, 360);
    }

    /**
     * Draws the actor: a tile layer paints the layer, the overlay fills the screen with its
     * colour; everything else draws its sprite at its screen position, with marker and effect on
     * top.
     */
    public void draw() {
        // isVisible also covers the dying blink and mask 65536.
        if (removed || !isVisible())
            return;
        if (type >= TILE_LAYER) {
            SpriteManager.paintLayer(GfxUtil.graphics, type - TILE_LAYER);
            return;
        }
        // The fade of a sequence (Game.startFade) paints at this actor's layer.
        if (uid == 6005) {
            Game.updateFade();
            return;
        }
        if (type == OVERLAY) {
            // props[8] of -1 hides it for this frame; props[9] shifts it up or down.
            if (prop(8, 0) != -1)
                GfxUtil.fillGradient(x >> 8, vars[0], vars[1] + (prop(9, 0) >> 8), vars[2], vars[2]);
            return;
        }
        // marker and effect are drawn even for an actor with no sequence of its own.
        if (getAnimation() != null && getSequence() >= 0) {
            prepareDraw();
            setScale(prop(10, 100));
            drawShadow();
            render();
        }
        if (marker != null) {
            // The marker sits 10 units above the top of the body rect.
            marker.setOrigin(toScreenX(x, true), toScreenY(bodyRect[1] - 2560, true));
            marker.render();
        }
        if (effect != null) {
            effect.setOrigin(toScreenX(x, true), toScreenY(y, true));
            effect.render();
        }
    }

    // ------------------------------------------------------------------ per-tick behaviour

    /**
     * True when the current animation's frame offsets should move the actor: its frames are
     * offset, so the last one stands elsewhere than the first.
     */
    public boolean hasFrameMotion() {
        SpriteSheet sheet = getAnimation();
        int anim = getSequence();
        if (sheet == null || anim < 0)
            return false;
        // Only the first and last frames are compared; a sequence that steps away and comes back
        // counts as no motion.
        int last = getFrameCount() - 1;
        return sheet.getAnimFrameX(anim, last) != sheet.getAnimFrameX(anim, 0)
                || sheet.getAnimFrameY(anim, last) != sheet.getAnimFrameY(anim, 0);
    }

    /**
     * One tick of a non-player actor: its animation, sprites and script advance, then the
     * behaviour of its kind runs and its rects are refreshed. Frozen actors (mask 131072, or
     * every non-player actor while worldFrozen) skip the tick.
     */
    void update() {
        // The player is never held by worldFrozen, only by its own mask 131072.
        if (removed || hasMask(131072) || worldFrozen && this != player)
            return;
        if (cinematic != null) {
            cinematic.update(GfxUtil.frameTime);
            if (cinematic.isEnded())
                cinematic = null;
        }
        // While a message box shows, only actors with mask 512 advance their animation.
        if (getAnimation() != null && (Game.messageBox == null || hasMask(512)))
            advance(GfxUtil.frameTime);
        if (marker != null) {
            marker.advance(GfxUtil.frameTime);
            if (marker.isFinished())
                marker = null;
        }
        if (effect != null) {
            effect.advance(GfxUtil.frameTime);
            if (effect.isFinished())
                effect = null;
        }
        if (hurtTicks > 0)
            hurtTicks--;
        if (stunTicks > 0)
            stunTicks--;
        // Counted before the behaviour runs, so the first tick after setState sees 1.
        counter++;
        if (isEffectType(type)) {
            updateEffect();
        } else if (type == OVERLAY || type == ZONE || type >= TILE_LAYER) {
            // Drawn or read by others only.
        } else if (attachedTo != null) {
            // Carried, grabbed or linked: the holder decides where it is. Monster places what the
            // player holds (and the player's blows still land on a held enemy); anything else
            // follows at the offset it was taken at.
            if (!(attachedTo instanceof Monster) || attachedTo.held != this) {
                x = attachedTo.x + linkX;
                y = attachedTo.y + linkY;
            } else if (isEnemy()) {
                checkPlayerHit();
            }
            // A holder that is gone frees the actor only after this tick's placement.
            if (attachedTo.removed)
                attachedTo = null;
        } else if (this == player) {
            // The player runs this only in demo mode: its frame offsets move it.
            useFrameOffset = hasFrameMotion();
            updateMotion();
            moveWithCollision(this);
            stopVelocity();
        } else if (flightTicks > 0) {
            updateFlight();
        } else if (isProjectile()) {
            updateProjectile();
        } else if (isEnemy()) {
            updateEnemy();
        } else {
            updateProp();
        }
        if (held != null && held.removed)
            held = null;
        // Runs for every kind; the usable test inside keeps effects and sprites out.
        offerToPlayer();
        // The attack box (mode 1) is refreshed only here, once per tick, after the behaviour has
        // changed the frame.
        updateBounds(2);
        updateBounds(100);
        updateBounds(0);
        updateBounds(1);
        updateBounds(99);
        lastFrame = getFrameIndex();
    }

    /**
     * Effects follow what they hold (at props[15] above its position) and go once their
     * animation has played; a held actor that is gone takes its effect with it.
     */
    private void updateEffect() {
        // held comes before attachedTo. An effect without a sheet is removed on its first tick.
        Actor follow = held != null ? held : attachedTo;
        if (follow != null) {
            if (follow.removed) {
                destroy();
                return;
            }
            x = follow.x + linkX;
            y = follow.y + linkY + prop(15, 0);
        }
        if (getAnimation() == null || isFinished())
            destroy();
    }

    /**
     * Enemy behaviour. Idle enemies notice the player within 400 units and walk to a spot 60
     * units beside it; within reach they attack (state 5), and the frame with an attack box (or
     * the middle frame) hurts the player through Monster.takeHit. Hurt (3) and dying (4) play
     * their animation once; dying ends in removal. Any other state was set by Monster (grabbed,
     * stunned, a finisher's reaction): the enemy holds still until it is let go or the state runs
     * out. Game.freezeEnemies holds idle, walking and attacking enemies.
     */
    private void updateEnemy() {
        // Runs before the state switch, so an enemy can be hit in any state, the freeze included.
        checkPlayerHit();
        // Let go above the floor (thrown, or dropped from the grip), it falls back to its ground line.
        if (height < 0)
            fallWithCollision(this);
        // Held still while a tutorial mode shows the player what to do.
        if (Game.freezeEnemies && (state == 0 || state == 1 || state == 5)) {
            stopVelocity();
            return;
        }
        switch (state) {
            case 0:
            case 1:
                // The pause after an attack runs down only while idle or walking.
                if (vars[28] > 0)
                    vars[28]--;
                Actor p = player;
                if (p == null || p.hp <= 0 || !canReach(p)) {
                    if (state != 0)
                        setState(0);
                    break;
                }
                int dx = p.x - x;
                // dy compares ground lines, so a jumping player is not counted as further away in
                // depth.
                int dy = p.y - p.height - (y - height);
                // Only idle enemies check the notice range, so one that is already walking keeps
                // chasing past 400 units.
                if (GfxUtil.abs(dx) > AGGRO_RANGE && state == 0)
                    break;
                faceToward(p.x);
                // Attacks when within 70 units across and 12 in depth of the player's ground line
                // and once the pause has run out.
                if (GfxUtil.abs(dx) <= ATTACK_REACH && GfxUtil.abs(dy) <= ATTACK_DEPTH && vars[28] <= 0) {
                    stopVelocity();
                    setState(5);
                    break;
                }
                // With the player 20000 to the right the goal is p.x - 15360, so the step of 4640
                // is cut to 768 (WALK_X at scale 100).
                int goalX = p.x + (dx > 0 ? -STAND_OFF : STAND_OFF);
                int stepX = goalX - x;
                int speedX = scaled(WALK_X);
                int speedY = scaled(WALK_Y);
                setVelocity(stepX > speedX ? speedX : stepX < -speedX ? -speedX : stepX,
                        dy > speedY ? speedY : dy < -speedY ? -speedY : dy);
                // Flyers ignore walls and the walkable area.
                if (isFlying())
                    applyVelocity();
                else
                    moveWithCollision(this);
                stopVelocity();
                // The state is set only on a change, so the walk animation is not restarted every
                // tick.
                if (state != 1)
                    setState(1);
                break;
            case 3:
                // Knocked back by the blow, slowing down.
                moveWithCollision(this);
                velX = velX * 3 / 4;
                velY = 0;
                if (isFinished())
                    setState(hp > 0 ? 0 : 4);
                break;
            case 4:
                // Removal comes after the dying animation, or after 90 ticks if it never finishes.
                if (isFinished() || getAnimation() == null || counter > 90)
                    destroy();
                break;
            case 5:
                // Without an attack box the blow lands from the middle frame on, if the player is
                // within 80 units across and 12 in depth. subState keeps it to one blow per swing.
                if (subState == 0 && player != null && (hitFrame() || attackRect[0] == attackRect[2]
                        && getFrameIndex() >= getFrameCount() / 2 && inReach(player))) {
                    subState = 1;
                    if (player.hurtTicks <= 0 && player.hp > 0)
                        player.takeHit(ENEMY_DAMAGE, this);
                }
                if (isFinished() || getAnimation() == null) {
                    // 30 ticks must pass before this enemy can attack again.
                    vars[28] = ATTACK_PAUSE;
                    setState(0);
                }
                break;
            case 26:
                // Pulled in: walk to the puller until next to it.
                if (source != null && distance(x, y, source.x, source.y) > 60) {
                    moveToward(source.x + (x < source.x ? -STAND_OFF : STAND_OFF), source.y, scaled(WALK_X * 2));
                }
                break;
            default:
                // Reactions set by Monster keep the enemy still; mask 2048 is cleared when the
                // enemy leaves the reaction.
                stopVelocity();
                if (stunTicks <= 0 && counter > REACTION_TICKS) {
                    clearMask(2048);
                    setState(hp > 0 ? 0 : 4);
                }
                break;
        }
    }

    /**
     * An actor the player can use (carry, pick, pull, climb, ride, talk to, or finish off while it
     * reels) offers itself as the player's pending target once the player stands within 64 units:
     * kind 1 (grab marker) for what can be grabbed, kind 2 (use marker) for the rest. It withdraws
     * when the player walks away or it can no longer be used.
     */
    private void offerToPlayer() {
        Monster p = player;
        if (p == null || p == this)
            return;
        // Enemies are offered only while reeling (state 3 or 65); other kinds only while unused
        // and of a usable kind.
        boolean usable = attachedTo == null && p.held != this && !removed
                && (isEnemy() ? hp > 0 && (state == 3 || state == 65)
                        : isActive() && (isObject() || isPickup() || isLever() || isSwitch() || isDoor() || isLadder()
                                || isZipline() || isWarp() || isTalking() || isMount() || isVehicle()));
        // Measured between ground points, in whole units.
        int d = distance(x, y - height, p.x, p.y - p.height);
        // Only one offer stands at a time; of several actors in range, the first in list order
        // wins.
        if (p.pendingTarget == this) {
            if (!usable || d > OFFER_RANGE + 16)
                p.clearTargets();
        } else if (usable && d <= OFFER_RANGE && p.pendingTarget == null) {
            p.showMarker(isGrabbable() ? 1 : 2, this);
        }
    }

    /**
     * True on a frame whose attack box overlaps the player's hurt box.
     */
    private boolean hitFrame() {
        // An attack box with x1 equal to x2 is empty. rectsOverlap alone would not exclude it, so
        // the width is tested first.
        return attackRect[0] != attackRect[2] && player != null && rectsOverlap(attackRect, player.hurtRect);
    }

    private boolean inReach(Actor other) {
        // ATTACK_REACH + 2560 = 20480, 80 units across, slightly more than the reach used to start
        // the swing.
        return GfxUtil.abs(other.x - x) <= ATTACK_REACH + 2560 && GfxUtil.abs(other.y - other.height - (y - height)) <= ATTACK_DEPTH;
    }

    /**
     * The player's attack box hits this actor's hurt box at most once per 8 ticks.
     */
    private void checkPlayerHit() {
        Monster p = player;
        if (p == null || p == this || hurtTicks > 0 || !canBeHit() || maxHp <= 0)
            return;
        if (p.attackRect[0] == p.attackRect[2] || !rectsOverlap(p.attackRect, hurtRect))
            return;
        // Ground lines more than 24 units apart in depth miss.
        if (GfxUtil.abs(p.y - p.height - (y - height)) > ATTACK_DEPTH * 2)
            return;
        // Blocks when the guard faces the player. Setting hurtTicks stops the same swing from
        // being tried again on the next tick.
        if (isGuarding() && isFacingLeft() == p.x < x) {
            hurtTicks = 8;
            return;
        }
        hitStreak++;
        // The level's best combo, which the results screen pays for (Monster.computeReward(2)).
        if (hitStreak > RecordStore2.bestCombo)
            RecordStore2.bestCombo = hitStreak;
        // The blow's damage comes from the player's attack state; a landed blow charges the
        // special meter by twice its strength.
        int blow = p.getStateDamage();
        damage(blow > 0 ? blow : PLAYER_DAMAGE);
        // A state parameter of 5 adds 10 to the gauge; a state without one adds 1.
        Monster.addGauge(p.getStateParam() > 0 ? p.getStateParam() << 1 : 1);
        // Only a blow that put the enemy into state 3 knocks it back, 4 units away from the
        // player; armored enemies are not pushed.
        if (state == 3)
            setVelocity(p.x < x ? scaled(1024) : -scaled(1024), 0);
    }

    /**
     * A shot flies along vars[4] (toward its target while it lives) and hits the first actor of
     * the other side it meets: enemies for the player's shots, the player for the others.
     */
    private void updateProjectile() {
        // While the target is hittable the shot turns each tick toward the middle of its hurt box;
        // after that it keeps its last heading.
        if (target != null && !target.removed && target.canBeHit())
            vars[4] = GfxUtil.angle(target.x - x, (target.hurtRect[1] + target.hurtRect[3] >> 1) - y) & 255;
        int speed = scaled(SHOT_SPEED);
        // The cosine and sine products are shifted right by 8 to give the step in fixed point.
        setVelocity(GfxUtil.cos(vars[4]) * speed >> 8, GfxUtil.sin(vars[4]) * speed >> 8);
        applyVelocity();
        stopVelocity();
        updateBounds(2);
        Actor victim = findVictim(bodyRect);
        if (victim != null) {
            if (victim == player)
                player.takeHit(ENEMY_DAMAGE, this);
            else
                victim.damage(PLAYER_DAMAGE);
            destroy();
            return;
        }
        // A shot lives 90 ticks at most, or until its body leaves the walkable area.
        if (counter > SHOT_TICKS || !rectsOverlap(bodyRect, arenaBounds))
            destroy();
    }

    /**
     * The first actor that rect touches on the side opposite to this actor's source.
     */
    private Actor findVictim(int[] rect) {
        // Shots without a source, or fired by the player or a non-enemy, hit enemies and
        // breakables; an enemy's shots hit only the player.
        boolean byPlayer = source == null || source == player || !source.isEnemy();
        if (!byPlayer) {
            if (player != null && player.hp > 0 && rectsOverlap(rect, player.hurtRect))
                return player;
            return null;
        }
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // Only actors with hit points count, so props without hit points are passed through.
            if (a != this && a != source && a != player && !a.removed && a.maxHp > 0 && a.canBeHit()
                    && rectsOverlap(rect, a.hurtRect))
                return a;
        }
        return null;
    }

    /**
     * A thrown actor: moves by its velocity, rising by riseStep and growing by layerStep, hits the
     * first actor it meets and lands (or breaks) when the flight ends.
     */
    private void updateFlight() {
        flightTicks++;
        applyVelocity();
        y += riseStep;
        height += riseStep;
        // Writes the record's depth scale, so the thrown actor grows or shrinks for good.
        if (layerStep != 0 && props != null && props.length > 10)
            props[10] = (short) (prop(10, 100) + layerStep);
        updateBounds(2);
        Actor victim = findVictim(bodyRect);
        boolean out = !rectsOverlap(bodyRect, arenaBounds);
        // && binds before ||: a point throw ends when both axes are within one step of the point,
        // or when it leaves the area.
        if (vars[11] == -1 && (GfxUtil.abs(vars[9] - x) <= GfxUtil.abs(velX) && GfxUtil.abs(vars[10] - y) <= GfxUtil.abs(velY) || out)) {
            // A throw to a point ends there, and the thrown actor is gone.
            destroy();
            return;
        }
        // The player is never hurt by a thrown actor.
        if (victim != null && victim != player) {
            victim.damage(THROW_DAMAGE);
            endFlight(true);
        } else if (flightTicks > FLIGHT_TICKS || out) {
            endFlight(false);
        }
    }

    private void endFlight(boolean hit) {
        flightTicks = 0;
        vars[11] = 0;
        stopVelocity();
        // height is negative in the air, so this moves y down to the ground line: y 1000 with
        // height -512 becomes 1512.
        y -= height;
        height = 0;
        riseStep = 0;
        layerStep = 0;
        // A thrown enemy is hurt by the impact; a thrown object breaks.
        if (hit && maxHp > 0)
            damage(isEnemy() ? THROW_DAMAGE : hp);
        else if (isEnemy())
            setState(hp > 0 ? 0 : 4);
        else if (state != 4)
            setState(0);
    }

    /**
     * Level props: path movement (state 1, or state 3 of an anchored throwable), traps that hurt
     * the player, gates that block, script sprites that count down, levers and switches that
     * settle after use, and breakables that go after breaking.
     */
    private void updateProp() {
        // A throwable anchored to a path keeps following it in state 3. Free velocity, such as a
        // knock-back, fades by a quarter each tick.
        if (pathPoint != null && (state == 1 || state == 3 && type == THROWABLE)) {
            followPath();
        } else if (velX != 0 || velY != 0) {
            moveWithCollision(this);
            velX = velX * 3 / 4;
            velY = velY * 3 / 4;
        }
        // Lets the player's blows break breakables and hit type 2 script sprites.
        checkPlayerHit();
        switch (type) {
            case 2:
                // A timed script sprite: props[16] counts down; at zero it has hit (state 4).
                if (state == 0 && props[16] > 0 && --props[16] == 0)
                    setState(4);
                if (state == 0 && player != null && player.attackRect[0] != player.attackRect[2]
                        && rectsOverlap(player.attackRect, hurtRect))
                    setState(3);
                return;
            case TRAP:
            case CRUSHER:
            case SPIKES:
                // A trap uses its attack box when the frame has one, else its whole body; the
                // player's hurtTicks spaces out its hits.
                if (player != null && player.hp > 0 && player.hurtTicks <= 0
                        && rectsOverlap(attackRect[0] != attackRect[2] ? attackRect : bodyRect, player.hurtRect))
                    player.takeHit(ENEMY_DAMAGE, this);
                return;
            case GATE:
                // A closed gate keeps pushing until no living enemy is within one screen width
                // across; then it opens for good.
                if (prop(5, 0) == 1) {
                    resolveOverlap(false);
                    if (!enemiesNear(Game.screenWidth << 8)) {
                        props[5] = 0;
                        setState(2);
                    }
                }
                return;
            case LEVER:
            case SWITCH:
            case DOOR:
                // After the use animation of state 2 finishes they rest in state 3, which isActive
                // treats as used.
                if (state == 2 && isFinished())
                    setState(3);
                return;
            case TRIGGER:
                // A cinematic trigger (a sheet-less logic record): the zone x .. x + props[15],
                // y - props[16] .. y (0: the whole height) starts cinematic props[12] once the
                // player stands in it in play and no other cinematic runs; it works once.
                if (player != null && Game.cinematic == null && Game.currentState == 10) {
                    int px = player.x;
                    int py = player.y - player.height;
                    int top = prop(16, 0) > 0 ? y - (prop(16, 0) << 8) : arenaBounds[1];
                    int bottom = prop(16, 0) > 0 ? y : arenaBounds[3];
                    if (px >= x && px <= x + (prop(15, 0) << 8) && py >= top && py <= bottom) {
                        Game.playCinematic(prop(12, -1));
                        destroy();
                    }
                }
                return;
            default:
                break;
        }
        // Dying props go after their animation or 90 ticks. Plain sprites go as soon as their
        // sequence finishes.
        if (state == 4 && (isFinished() || getAnimation() == null || counter > 90)
                || type == SPRITE && getSequence() >= 0 && isFinished())
            destroy();
        else if (state == 3 && maxHp > 0 && isFinished())
            setState(hp > 0 ? 0 : 4);
    }

    /**
     * Only the horizontal gap is measured; depth does not matter.
     */
    private boolean enemiesNear(int range) {
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a.isEnemy() && !a.removed && a.hp > 0 && GfxUtil.abs(a.x - x) < range)
                return true;
        }
        return false;
    }

    /**
     * Moves toward pathPoint at pathSpeed, which falls by vars[1] per tick (at least one pixel);
     * at the point it goes on to the point its nextId names, or stops (idle).
     */
    private void followPath() {
        // Speed never drops below 256 (one unit a tick). A point within one step is snapped to.
        int speed = pathSpeed > 256 ? pathSpeed : 256;
        if (distance(pathPoint.posX - x, pathPoint.posY - y) <= speed) {
            setPosition(pathPoint.posX, pathPoint.posY);
            FrameData next = pathPoint.nextId > 0 ? FrameData.findById(pathPoint.nextId) : null;
            // A point that names itself ends the path like a missing one. In state 1 the actor
            // goes idle and keeps the point; otherwise the point is dropped.
            if (next != null && next != pathPoint) {
                pathPoint = next;
            } else {
                pathSpeed = 0;
                if (state == 1)
                    setState(0);
                else
                    pathPoint = null;
            }
            return;
        }
        faceToward(pathPoint.posX);
        int dx = pathPoint.posX - x;
        int dy = pathPoint.posY - y;
        int len = distance(dx, dy);
        // len exceeds speed here, so it is never zero; the long product keeps large distances from
        // overflowing.
        x += (int) ((long) dx * speed / len);
        y += (int) ((long) dy * speed / len);
        // With pathSpeed 1024 and vars[1] 100 the speeds run 1024, 924, 824 ..., and the floor at
        // 256 applies from then on.
        pathSpeed -= vars[1] > 0 ? vars[1] : 0;
    }

    // ------------------------------------------------------------------ queries

    /**
     * Collision of a ground rect of self with the level: -2 when it leaves the walkable area,
     * -1 when it enters a wall or a closed gate, 1 when it stands on a platform actor (kept in
     * groundActor), 0 on free floor.
     */
    static int collide(int[] rect, Actor self) {
        // Reset on every call, so it reflects only the most recent probe.
        groundActor = null;
        if (rect[0] < arenaBounds[0] || rect[2] > arenaBounds[2] || rect[1] < arenaBounds[1] || rect[3] > arenaBounds[3])
            return -2;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // Checks go in order: area edges, then walls (hurt rect) and closed gates (body rect),
            // then platforms. What self holds or rides on is never an obstacle.
            if (a == self || a.removed || a == self.held || a == self.attachedTo)
                continue;
            if ((a.type == WALL || a.isGate() && a.prop(5, 0) == 1) && rectsOverlap(rect, a.isGate() ? a.bodyRect : a.hurtRect))
                return -1;
        }
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a != self && !a.removed && (a.isVehicle() || a.isMount() || a.isLadder()) && rectsOverlap(rect, a.bounds)) {
                groundActor = a;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Side bits (1 left, 16 right) of the walls and area edges that touch the actor's footprint.
     */
    static int blockedSide(Actor a) {
        // Probes 4 units to the left, then moves the same rect 8 units right to probe 4 units to
        // the right.
        a.updateBounds(100);
        int side = 0;
        int[] rect = copyRect(a.bounds);
        offsetRect(rect, -1024, 0);
        if (collide(rect, a) < 0)
            side |= 1;
        offsetRect(rect, 2048, 0);
        if (collide(rect, a) < 0)
            side |= 16;
        releaseRect(rect);
        return side;
    }

    /**
     * Which side of self (1 left, 16 right) the nearest wall, gate or area edge is, within range
     * units; onlyFacing looks only ahead. 0 when there is none.
     */
    static int sideOfObstacle(Actor self, int range, boolean onlyFacing) {
        // self.bounds is used as it is and not refreshed. When both sides are blocked, the left
        // side (1) is reported.
        int reach = range << 8;
        int[] rect = copyRect(self.bounds);
        int side = 0;
        for (int dir = 0; dir < 2 && side == 0; dir++) {
            boolean left = dir == 0;
            if (onlyFacing && left != self.isFacingLeft())
                continue;
            System.arraycopy(self.bounds, 0, rect, 0, 4);
            offsetRect(rect, left ? -reach : reach, 0);
            if (collide(rect, self) < 0)
                side = left ? 1 : 16;
        }
        releaseRect(rect);
        return side;
    }

    /**
     * Penetration of rect into the walls and area edges around self: [0] from the left, [1]
     * from the right (fixed point).
     */
    static int[] overlapDepth(int[] rect, Actor self) {
        // A new array on each call. The area edges count first, then every wall or closed gate;
        // each side keeps its deepest overlap.
        int[] depth = new int[2];
        if (rect[0] < arenaBounds[0])
            depth[0] = arenaBounds[0] - rect[0];
        if (rect[2] > arenaBounds[2])
            depth[1] = rect[2] - arenaBounds[2];
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a == self || a.removed || !(a.type == WALL || a.isGate() && a.prop(5, 0) == 1))
                continue;
            int[] r = a.isGate() ? a.bodyRect : a.hurtRect;
            if (!rectsOverlap(rect, r))
                continue;
            // An obstacle whose middle is left of the rect's middle pushes from the left; any
            // other pushes from the right.
            if (r[0] + r[2] >> 1 < rect[0] + rect[2] >> 1) {
                if (r[2] - rect[0] > depth[0])
                    depth[0] = r[2] - rect[0];
            } else if (rect[2] - r[0] > depth[1]) {
                depth[1] = rect[2] - r[0];
            }
        }
        return depth;
    }

    private static boolean targetable(Actor self, Actor a) {
        return a != self && a != player && !a.removed && !a.isUntargetable() && !a.isIgnored()
                && (a.isEnemy() ? a.hp > 0 && a.state != 4 : a.isActive()) && a.attachedTo == null
                && self.canReach(a);
    }

    private static boolean isFoe(Actor a) {
        return a.isEnemy() || a.isProjectile() || a.isObject();
    }

    private static final int FOE = 0, ANY = 1, IN_DIRECTION = 2, BEHIND = 3, GRAB = 4, THROW = 5;

    /**
     * Nearest targetable actor within maxDist of self that suits kind; onScreen keeps to the view.
     */
    private static Actor findNearest(Actor self, int kind, int maxDist, boolean onScreen, int angle) {
        // maxDist shrinks to each find, and <= lets a later actor at equal distance replace the
        // earlier one.
        Actor best = null;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (!targetable(self, a) || onScreen && !a.isOnScreen() || !suits(self, a, kind, angle))
                continue;
            int d = distance(self.x, self.y, a.x, a.y);
            if (d <= maxDist) {
                maxDist = d;
                best = a;
            }
        }
        return best;
    }

    private static boolean suits(Actor self, Actor a, int kind, int angle) {
        // At equal x, an actor counts as in front only when self faces right; GRAB accepts equal x
        // either way.
        boolean inFront = (a.x < self.x) == self.isFacingLeft();
        switch (kind) {
        case ANY:
            return !a.isGate() && a.type != WALL;
        case IN_DIRECTION:
            // The difference is taken modulo 256, so it wraps: a heading of 10 and a direction of
            // 250 give 240, inside the 32-step cone on either side.
            int diff = GfxUtil.angle(a.x - self.x, a.y - self.y) - angle & 255;
            return isFoe(a) && (diff <= 32 || diff >= 224);
        case BEHIND:
            return isFoe(a) && !inFront;
        case GRAB:
            return a.canBeGrabbed() && (a.x == self.x || inFront);
        case THROW:
            return a != self.target && a.isEnemy() && inFront;
        default:
            return isFoe(a);
        }
    }

    /**
     * Nearest enemy, projectile or object for self within 400 units; onScreen keeps to the view.
     */
    static Actor findNearestTarget(Actor self, boolean onScreen) {
        return findNearest(self, FOE, 400, onScreen, 0);
    }

    /**
     * Nearest targetable actor of any kind (levers, ladders, pickups ... as well) within 400.
     */
    static Actor findNearestAny(Actor self, boolean onScreen) {
        return findNearest(self, ANY, 400, onScreen, 0);
    }

    /**
     * Nearest foe whose direction from self lies within 32 steps of angle (256 per turn).
     */
    static Actor findTargetInDirection(Actor self, int angle, boolean onScreen) {
        return findNearest(self, IN_DIRECTION, 400, onScreen, angle);
    }

    /**
     * Nearest foe on the side self turns its back to.
     */
    static Actor findTargetBehind(Actor self) {
        return findNearest(self, BEHIND, 400, false, 0);
    }

    /**
     * Nearest grabbable actor within 120 units in front of self; it also becomes self.target.
     */
    static Actor findGrabTarget(Actor self) {
        self.target = findNearest(self, GRAB, 120, false, 0);
        return self.target;
    }

    /**
     * Target of a throw finisher: the nearest other enemy in front of self that can be grabbed
     * or pulled in, within 300 units.
     */
    static Actor findThrowTarget(Actor self) {
        return findNearest(self, THROW, 300, false, 0);
    }

    /**
     * Full hit points of an actor (the HP bar's denominator); never 0.
     */
    static int maxHpOf(Actor a) {
        // Keeps the HP bar's division from dividing by zero for actors without hit points.
        return a.maxHp > 0 ? a.maxHp : 1;
    }

    /**
     * Group ids of 0 belong to no group; others match when equal.
     */
    static boolean sameGroup(int a, int b) {
        return a != 0 && a == b;
    }

    // ------------------------------------------------------------------ loops

    /**
     * Runs one tick of the first n actors of list. Hit-stop holds every actor for its ticks;
     * actors spawned meanwhile wait for commitSpawns.
     */
    static void updateAll(Actor[] list, int n) {
        // Hit-stop returns before the timers, so event and input blocks pause with the world.
        if (hitStopTicks > 0) {
            hitStopTicks--;
            return;
        }
        if (eventTicks > 0)
            eventTicks--;
        if (inputBlockTicks > 0)
            inputBlockTicks--;
        if (playerHitTicks > 0)
            playerHitTicks--;
        for (int i = 0; i < n && i < list.length; i++) {
            Actor a = list[i];
            if (a != null && !a.removed)
                a.update();
        }
    }

    /**
     * Per-tick screen effects, run every tick of play (also while the world waits for a
     * cutscene): the HUD flashes count down and, while shakeTimer runs, actors are drawn
     * jittered by 2 pixels.
     */
    static void updateEffects() {
        for (int i = 0; i < hudFlash.length; i++) {
            if (hudFlash[i] > 0)
                hudFlash[i]--;
        }
        if (shakeTimer > 0) {
            // Each bit picks -2 or +2 pixels, so the offsets alternate as the timer's low bits
            // change.
            shakeX = ((shakeTimer & 1) << 2) - 2;
            shakeY = ((shakeTimer & 2) << 1) - 2;
        }
    }

    /**
     * Builds this frame's draw order: actors by layer, then by ground line.
     */
    static void beginDraw() {
        // Insertion by layer, then by ground line, with strict comparisons so equal keys keep list
        // order. The buffer grows to the list's capacity.
        if (drawList.length < actorCount)
            drawList = new Actor[actors.length];
        drawCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a.removed)
                continue;
            int j = drawCount++;
            int ground = a.y - a.height;
            while (j > 0 && (drawList[j - 1].layer > a.layer
                    || drawList[j - 1].layer == a.layer && drawList[j - 1].y - drawList[j - 1].height > ground)) {
                drawList[j] = drawList[j - 1];
                j--;
            }
            drawList[j] = a;
        }
    }

    private static void drawRange(int fromLayer, int toLayer) {
        // The layer range is half-open, so each layer belongs to exactly one of the three passes.
        for (int i = 0; i < drawCount; i++) {
            Actor a = drawList[i];
            if (a.layer >= fromLayer && a.layer < toLayer && !a.removed)
                a.draw();
        }
    }

    /**
     * World actors, layers below 200.
     */
    static void drawAll() {
        drawRange(Integer.MIN_VALUE, 200);
    }

    /**
     * Effects, layers 200 to 249.
     */
    static void drawEffects() {
        drawRange(200, 250);
    }

    /**
     * Foreground, layers 250 and up.
     */
    static void drawForeground() {
        drawRange(250, Integer.MAX_VALUE);
    }

    /**
     * Collects the pickups the player touches: each pays its coins (props[12]) and goes.
     */
    static void applyItemBonuses() {
        if (player == null || player.hp <= 0)
            return;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // The player's footprint against the pickup's body. A pickup missing field 12 pays -1.
            if (a.isPickup() && !a.removed && rectsOverlap(player.bounds, a.bodyRect)) {
                Monster.grantReward(5, a.prop(12, -1));
                a.destroy();
            }
        }
    }

    /**
     * Camera of a sequence (Game's panel 1): the sequence's camera layer writes it straight into
     * Game.cameraX / cameraY (CinematicPlayer), so it is taken as the layer left it.
     */
    static void loadSequenceCamera() {
    }

    // ------------------------------------------------------------------ world state

    /**
     * Brief freeze of every actor when a blow lands.
     */
    static void triggerHitStop() {
        hitStopTicks = 3;
    }

    /**
     * The player was hurt: the hit streak ends, the HP display flashes and the target bar waits.
     */
    static void onPlayerHit() {
        hitStreak = 0;
        // The HP display flashes for 96 ticks and the target bar waits for 48.
        hudFlash[0] = 96;
        playerHitTicks = 48;
        // A short hit-stun: no new input for 8 ticks.
        inputBlockTicks = 8;
    }

    /**
     * Ends the actors' own shake (the offset toScreenX/Y add while shakeTimer runs).
     */
    static void endShake() {
        shakeTimer = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Time scale in percent: the world runs at half speed while it is frozen for a duel.
     */
    static int getSpeedPercent() {
        return worldFrozen ? 50 : 100;
    }

    /**
     * Touch actions are ignored during events, input blocks, cutscenes and dialogs.
     */
    static boolean isBlocked() {
        return eventTicks > 0 || inputBlockTicks > 0 || cutsceneActive || dialogActive;
    }

    /**
     * The world is held: hit-stop, a frozen world or a cutscene.
     */
    static boolean isPaused() {
        return hitStopTicks > 0 || worldFrozen || cutsceneActive;
    }

    /**
     * Loads "/4" sheet n for a cutscene if it is not loaded yet; unloadSheet frees its images.
     */
    static void loadSheet(int n) {
        Game.ensureSprite(n);
        loadedSheet = n;
    }

    static void unloadSheet() {
        releaseCache(loadedSheet);
        loadedSheet = -1;
    }

    /**
     * Puts a GUI touch box (x1, y1, x2, y2, from a position plus a size that layout data may give
     * negative) in order, so that x1 <= x2 and y1 <= y2 for the hit tests.
     */
    static void normalizeRect(int[] box) {
        if (box[0] > box[2]) {
            int t = box[0];
            box[0] = box[2];
            box[2] = t;
        }
        if (box[1] > box[3]) {
            int t = box[1];
            box[1] = box[3];
            box[3] = t;
        }
    }

    // ------------------------------------------------------------------ geometry

    static int toScreenX(int v, boolean world) {
        // Example: x 25600 with the camera at 12800 gives 50 pixels, plus the shake. Values with
        // world false pass through unchanged.
        return world ? (v - Game.cameraX >> 8) + shakeX : v;
    }

    static int toScreenY(int v, boolean world) {
        return world ? (v - Game.cameraY >> 8) + shakeY : v;
    }

    static int[] toScreenRect(int[] rect, boolean world) {
        // The result comes from the rect pool, so the caller can give it back with releaseRect.
        int[] r = copyRect(rect);
        r[0] = toScreenX(rect[0], world);
        r[1] = toScreenY(rect[1], world);
        r[2] = toScreenX(rect[2], world);
        r[3] = toScreenY(rect[3], world);
        return r;
    }

    static boolean isOnScreen(int[] rect) {
        int left = Game.cameraX;
        int top = Game.cameraY;
        // Edges count as on screen; the comparison is in fixed point against one screen from the
        // camera.
        return rect[2] >= left && rect[0] <= left + (Game.screenWidth << 8) && rect[3] >= top
                && rect[1] <= top + (Game.screenHeight << 8);
    }

    /**
     * Length of (dx, dy), in the units given.
     */
    static int distance(int dx, int dy) {
        // Integer square root by Newton's method with a floor result. For (3, 4): sq 25, start 7,
        // then 5, then no change, so 5.
        dx = GfxUtil.abs(dx);
        dy = GfxUtil.abs(dy);
        long sq = (long) dx * dx + (long) dy * dy;
        long r = (long) dx + dy;
        if (r == 0)
            return 0;
        // Newton steps from dx + dy, which is never below the root, converge from above.
        for (int i = 0; i < 32; i++) {
            long next = r + sq / r >> 1;
            if (next >= r)
                break;
            r = next;
        }
        return (int) r;
    }

    /**
     * Distance in whole units between two fixed-point points.
     */
    static int distance(int x1, int y1, int x2, int y2) {
        // The shift gives whole units after the square root, so no precision is lost before it.
        return distance(x2 - x1, y2 - y1) >> 8;
    }

    static boolean rectsOverlap(int[] a, int[] b) {
        // Strict comparisons: rects that only touch along an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean pointInRect(int px, int py, int[] rect) {
        // Half-open: the right and bottom edges are outside.
        return px >= rect[0] && px < rect[2] && py >= rect[1] && py < rect[3];
    }

    /**
     * Even-odd test of a point against a polygon given as x, y pairs.
     */
    static boolean pointInPolygon(int px, int py, int[] poly) {
        boolean inside = false;
        int n = poly.length >> 1;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int xi = poly[i * 2];
            int yi = poly[i * 2 + 1];
            int xj = poly[j * 2];
            int yj = poly[j * 2 + 1];
            // The division runs only when the edge crosses py, so yi never equals yj there.
            if (yi > py != yj > py && px < (int) ((long) (xj - xi) * (py - yi) / (yj - yi)) + xi)
                inside = !inside;
        }
        return inside;
    }

    static boolean isRectEmpty(int[] rect) {
        return rect == null || rect[0] == rect[2] || rect[1] == rect[3];
    }

    static void offsetRect(int[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[1] += dy;
        rect[2] += dx;
        rect[3] += dy;
    }

    static int[] expandRect(int[] rect, int dx, int dy) {
        rect[0] -= dx;
        rect[1] -= dy;
        rect[2] += dx;
        rect[3] += dy;
        return rect;
    }

    /**
     * Keeps a screen rect inside the screen.
     */
    static int[] clampRect(int[] rect) {
        rect[0] = clampToScreen(rect[0], Game.screenWidth);
        rect[2] = clampToScreen(rect[2], Game.screenWidth);
        rect[1] = clampToScreen(rect[1], Game.screenHeight);
        rect[3] = clampToScreen(rect[3], Game.screenHeight);
        return rect;
    }

    static int clampToScreen(int v, int limit) {
        return v < 0 ? 0 : v > limit ? limit : v;
    }

    /**
     * A copy of rect from the pool; releaseRect gives it back.
     */
    static int[] copyRect(int[] rect) {
        // All four values are overwritten, so a recycled array carries nothing from its last use.
        int[] r = rectPoolCount > 0 ? rectPool[--rectPoolCount] : new int[4];
        System.arraycopy(rect, 0, r, 0, 4);
        return r;
    }

    static void releaseRect(int[] rect) {
        // Arrays already in the pool, arrays of other sizes, clipRect and any beyond eight are not
        // taken.
        if (rect != null && rect.length == 4 && rectPoolCount < rectPool.length && rect != clipRect) {
            for (int i = 0; i < rectPoolCount; i++) {
                if (rectPool[i] == rect)
                    return;
            }
            rectPool[rectPoolCount++] = rect;
        }
    }

    /**
     * True when the segment (x1, y1)-(x2, y2) crosses or lies in rect.
     */
    static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int[] rect) {
        // An end inside the rect counts at once; otherwise the segment must cross one of the four
        // edges.
        if (pointInRect(x1, y1, rect) || pointInRect(x2, y2, rect))
            return true;
        return segmentsCross(x1, y1, x2, y2, rect[0], rect[1], rect[2], rect[1])
                || segmentsCross(x1, y1, x2, y2, rect[2], rect[1], rect[2], rect[3])
                || segmentsCross(x1, y1, x2, y2, rect[2], rect[3], rect[0], rect[3])
                || segmentsCross(x1, y1, x2, y2, rect[0], rect[3], rect[0], rect[1]);
    }

    private static boolean segmentsCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long d1 = cross(cx, cy, dx, dy, ax, ay);
        long d2 = cross(cx, cy, dx, dy, bx, by);
        long d3 = cross(ax, ay, bx, by, cx, cy);
        long d4 = cross(ax, ay, bx, by, dx, dy);
        // Each segment's ends must fall on opposite sides of the other. A zero cross product
        // counts with the negative side, so touching only at an end may not count.
        return (d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0);
    }

    private static long cross(int ox, int oy, int ax, int ay, int bx, int by) {
        // The long products keep fixed-point coordinates from overflowing.
        return (long) (ax - ox) * (by - oy) - (long) (ay - oy) * (bx - ox);
    }
}
