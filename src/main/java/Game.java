/*
 * Runs the game as a message-driven state machine whose state lives entirely in static fields.
 * Each frame, updateFrame reads both pointer slots into touchPoints and then calls updateTimers,
 * which performs any switch requested through setTarget. That switch sends exit (3) to the old
 * state and enter (0) to the new one, then a tick (1); render later sends paint (2). Loading runs
 * in state 3, one runStep per tick for the loadMode the caller chose, before moving on to
 * pendingState. Level play in state 10 turns touch and key input into Monster flags, moves the
 * camera and parallax layers and steps along levelChains. All sound goes through playSoundEffect,
 * which remaps ids, checks the switches and priority, and starts a PlayerStarter thread.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Every field is static, so all code shares one game state. The class is final, so no subclass can
 * add to it.
 *
 * State machine for the game's screens. handleMessage dispatches enter (0),
 * tick (1), paint (2) and exit (3) messages to the current state; the level
 * state also takes message 4, which suspends the running level.
 */
public final class Game extends GfxUtil implements Updatable {

    /**
     * Player that stopMusic stops, deallocates, closes and then sets to null; isPlayerRunning and
     * the interrupt test in playSoundEffect read its state, and a null value counts as nothing
     * playing.
     */
    public static Player musicPlayer;

    /**
     * Reset to 0 whenever a level is restarted by resetLevel or torn down by unloadLevel.
     */
    static int flagCounter;
    /**
     * Front row of 23 parallax actors, built on the first paint of a level that hasParallax
     * accepts and kept afterwards; each paint recycles, positions and reorders them with
     * sortEntities.
     */
    public static Actor[] frontSprites;
    public static Actor[] frontSpritesCopy;
    /**
     * Back row of 23 parallax actors, built like frontSprites but placed 2560 further along in
     * offset and lower on the screen.
     */
    public static Actor[] backSprites;
    public static Actor[] backSpritesCopy;
    /**
     * The state that was current before the last switch in updateTimers, -1 until the first
     * switch; back commands and the music rules on entering state 10 read it.
     */
    public static int previousState;
    /**
     * Read by the slot 1 auto-scroll code: together with a clear pinLayerAtEnd it arms the check
     * that sets pinLayerAtEnd once one screen or less of the layer is left.
     */
    static boolean pinNearLayerEnd;
    /**
     * Cleared by the slot 1 auto-scroll code once that layer's X offset reaches its pixel width.
     */
    static boolean layerOneWrapPending = false;
    /**
     * Set by reloadLevel on level 0 and by the auto-scroll code; while it is set, the first time
     * slot 1 wraps, the layer is pinned to its last screen.
     */
    static boolean pinLayerAtEnd;

    static boolean gameOver = false;

    /**
     * Once true, the auto-scroll branch of updateCamera no longer moves slot 1.
     */
    static boolean layerPinned;

    /**
     * While true, the auto-scroll branch leaves slot 2 where it is.
     */
    static boolean layerTwoFrozen;


    /**
     * Cleared by the auto-scroll code once slot 2's X offset reaches its pixel width.
     */
    static boolean layerTwoWrapPending;

    /**
     * Added to the Y scroll of slots 0 to 2 in the proportional parallax branch of updateCamera;
     * state 0 entry sets it to 0.
     */
    public static int layerOffsetY;
    /**
     * In camera mode 0 a positive value replaces the facing-based X target with player.x -
     * focusOffsetX, and it also stops the idle camera from slowing down inside extendedView.
     */
    public static int focusOffsetX;
    /**
     * Toggled by debug menu row 18 and by a tap on buttonRectD while debug flag 18 is on; the
     * level paint prints it.
     */
    public static boolean fastMove;
    // current language
    public static int currentLanguage;
    /**
     * reloadLevel sets bit 1, and completing a level whose successor lies in the same group sets
     * bit 8.
     */
    public static int flagBits;
    /**
     * Sprite sheets indexed by sheet id, 55 slots created on state 0 entry; load steps fill them
     * and level loads release all but a few.
     */
    public static SpriteSheet[] sheets;
    /**
     * Together with isPowerMax, makes render clear the screen to black before the paint message,
     * except in states 10, 4 and 13.
     */
    public static boolean busy;
    /**
     * Drawn after the GUI in the level paint; a cinematic skip clears it, and canSave waits for it
     * to finish unless the player has flag 512.
     */
    static BattleScreen messageBox;
    /**
     * The running cutscene; startCinematic replaces it, and the level tick drops it once it has
     * ended or been skipped.
     */
    public static CinematicPlayer cinematic;
    /**
     * Recomputed on each ordinary level tick: true only while a cinematic is running, not ended
     * and not being skipped. selectable() refuses play input while it is set.
     */
    public static boolean cinematicRunning;
    /**
     * Filled in load step 7 from the level's block in pack /9: one array per group and one byte
     * array per entry. Each entry copy ends with two extra bytes, the low and high byte of its
     * header size.
     */
    public static byte[][][] cinematicData;
    /**
     * The short read from each group header in load step 7, parallel to cinematicData.
     */
    public static short[] cinematicIds;
    /**
     * updateFade does nothing while this is false; startFade sets it, and stopFade or a fade
     * reaching alpha 0 clears it.
     */
    public static boolean fadeActive;
    /**
     * Camera mode 2 sets scrollOriginX from Updatable.originX and scrollOriginY from cameraY; the
     * parallax actors spawn at scrollOriginX.
     */
    public static int scrollOriginX;
    public static int scrollOriginY;
    /**
     * Actor that camera mode 3 centres on horizontally, as long as it has mask 16 or 64 and lacks
     * mask 262144; otherwise the camera falls back to mode 0.
     */
    public static Actor activeEntity;
    /**
     * While true, updateCamera returns without moving anything; reloadLevel, unfreezeCamera and a
     * cinematic skip clear it.
     */
    public static boolean cameraFrozen;
    /**
     * Two-entry arrays that reloadLevel creates for levels 10 and 11 only. Pair 1 drives slot 5
     * and pair 0 every other slot; the current value steps by one toward the goal on a frame
     * period derived from these arrays.
     */
    static int[] scrollGoals;
    /**
     * Current per-pair vertical scroll value for levels 10 and 11, stepping toward scrollGoals;
     * reaching a goal of 0 ungrounds the player.
     */
    static int[] scrollSpeeds;
    static int[] scrollFallRates;
    /**
     * Per-slot step added to the X offset on each update in the auto-scroll branch while
     * layerAutoScroll is set; a zero step sends the slot through the other branches instead.
     */
    static int[] layerScrollSteps;
    static boolean layerAutoScroll;
    /**
     * The screen state that handleMessage dispatches on. In this class only the constructor and
     * updateTimers assign it.
     */
    public static int currentState;
    /**
     * Set by setTarget and consumed by the next updateTimers, which performs the switch to
     * nextState.
     */
    private static boolean stateChangePending;
    /**
     * Makes updateTimers send the enter message and reset stateFrames and stateTime before the
     * first tick of a state; the constructor sets it so that state 0 gets its enter message.
     */
    private static boolean justEntered;
    /**
     * Milliseconds since the state was entered, summed from GfxUtil.frameTime per tick; the boot,
     * splash and startup screens use it as a minimum display time.
     */
    private static int stateTime;
    /**
     * Selects the runStep sequence: 0 loads startup data, 1 loads a level, 2 unloads one. Leaving
     * state 3 and entering state 10 set it to 3, which matches no branch, so runStep does nothing
     * until a caller picks a real mode.
     */
    static int loadMode;
    /**
     * Step within the current sequence; runStep advances it by one per call, and some steps jump
     * it forward.
     */
    private static int loadStep;
    /**
     * Last step of the current sequence, set by initLoader: 98 for mode 0, 69 for mode 1 and 4 for
     * mode 2.
     */
    private static int lastLoadStep;

    /**
     * initLoader sets it; state 3 leaves for pendingState only while this and loadDone are both
     * set, and then clears it.
     */
    private static boolean leaveWhenLoaded;

    /**
     * Set by runStep once it has run step lastLoadStep; initLoader clears it.
     */
    private static boolean loadDone;
    // set while a sound player thread has been started
    private static boolean starterRunning;
    /**
     * Touch stick sprite on sheet 15, made on the first stick press and dropped when the stick
     * pointer is released or the sheets are released.
     */
    static SpriteManager stickSprite;
    /**
     * HUD button sprite on sheet 15, made lazily by the level paint under button controls; it
     * draws every action button and their animated highlight.
     */
    static SpriteManager buttonSprite;
    /**
     * Offsets from the screen centre of the four mirrored corner frames in drawBonusLayer;
     * resetGame sets bgOffsetX back to 0.
     */
    public static int bgOffsetX;
    public static int bgOffsetY;
    /**
     * With rangeMax, the inclusive window that isInRange tests maxHealth against; their sum also
     * spreads the bonus frames in drawBonusLayer.
     */
    public static int rangeMin;

    public static int rangeMax;
    /**
     * Target of the pending switch, -1 when none is pending.
     */
    public static int nextState;

    private static int[] buttonRectA;
    /**
     * Debug menu cells as x, y, width, height, one per debug flag; built on state 0 entry.
     */
    private static int[][] gridCells;
    private static int[] buttonRectB;
    private static int[] buttonRectC;
    private static int[] buttonRectD;
    /**
     * Level tile sheets, six slots indexed by the first short of each levelLayers record; made in
     * load steps 2 to 4 and released by clearSlots.
     */
    private static SpriteSheet[] tilesets;
    /**
     * Frames counted since lastFpsTime; render turns them into fps once more than a second has
     * passed.
     */
    private static int fpsFrames;
    private static int fps;
    private static long lastFpsTime;
    /**
     * Touch areas as x1, y1, x2, y2: 0 is the stick area (left half), 1 the action area (right
     * half), 2 the area a drag from the action area may open the stick in, 3 the top half, and 5
     * to 8 the button-control buttons. Entry 4 keeps its zero rectangle.
     */
    private static int[][] hitBounds;
    /**
     * True while a pointer drives the touch stick; stickPointer names that pointer.
     */
    private static boolean stickActive;
    /**
     * Set on each level tick while the stick is active; it lets the touch-mode paint draw the
     * stick during a pending attack.
     */
    private static boolean hovering;
    /**
     * Set when a touch press lands in the action area, or on any press while a choice is pending,
     * on the flagged level, or while the player is locked; cleared when that pointer is released.
     */
    private static boolean attackPending;
    /**
     * Set once the action pointer's drag leaves hitBounds[1]; from then on the attack point stops
     * updating, and the drag may open the stick inside hitBounds[2].
     */
    private static boolean leftAttackArea;
    /**
     * Set when a press hits an enemy and makes it player.target; while set, further presses skip
     * both the enemy scan and the action buttons.
     */
    private static boolean enemyPicked;

    /**
     * Current ARGB colour of the fade; updateFade moves each channel toward fadeTargetColor by
     * fadeStep.
     */
    private static int fadeColor;
    private static int fadeTargetColor;
    private static int fadeStep;
    /**
     * Ticks since the current state was entered; drawBanner uses it to blink the prompt.
     */
    public static int stateFrames;
    /**
     * Set when a press under button controls lands in hitBounds[5] (canAttack) or hitBounds[6]
     * (canDefend); cleared when the action pointer is released.
     */
    private static boolean canAttack;
    private static boolean canDefend;
    /**
     * Physical screen size, read once in the constructor; isPortrait, isLandscape and isSquare
     * compare the two values.
     */
    public static int deviceWidth;
    public static int deviceHeight;
    /**
     * Reset to 0 together with each of the request flags that handleCommand sets.
     */
    static int frameOffset;
    /**
     * Logical screen size: the 800 x 480 base stretched along one axis to match the device's
     * aspect ratio, as the constructor computes it.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    // view size and centre in 8-bit fixed point
    public static int viewWidthFixed;
    public static int viewHeightFixed;

    /**
     * centerX and centerY in 8-bit fixed point; camera targets subtract them so that the followed
     * point lands at the screen centre.
     */
    public static int centerXFixed;
    public static int centerYFixed;
    /**
     * Layer id of the last layer loaded through a buffered SpriteManager.loadLayer call in load
     * step 5; the call for layer 4 of level 0 does not update it.
     */
    public static int lastActor;
    /**
     * Where state 3 goes once loading finishes; 10 means an in-place level reload, and -1 means
     * nothing is pending.
     */
    public static int pendingState;
    /**
     * Master sound switch; playSoundEffect does nothing while it is off. Skipping a cinematic
     * turns it off for the length of the skip.
     */
    public static boolean soundOn;
    /**
     * Reference layout size. The logical screen is derived from it, and the letterbox bars and the
     * debug menu clip use it directly.
     */
    public static final int baseWidth;
    public static final int baseHeight;
    /**
     * These request flags are set only by handleCommand and reset only at class load; each is set
     * together with frameOffset = 0.
     */
    static boolean shortcutRequested;
    static boolean quitRequested;
    static boolean confirmRequested;
    static boolean restartRequested;
    static boolean menuRequested;
    static boolean pageRequested;
    /**
     * Columns are pack number, sheet id and cache slot. findCacheSlot returns the slot only while
     * the pack named "/" plus column 0 is open; hasCacheSlot only checks that the id is listed at
     * all.
     */
    private static int[][] cacheSlotTable;

    /**
     * Read through soundPriorityOf. A new sound may cut off a playing one only when the playing
     * sound's value is larger than its own, so lower values win.
     */
    private static byte[][] soundPriorities;
    /**
     * Music switch for sound ids below 7; effectsOn covers ids 7 and up. playSoundEffect checks
     * both after it has remapped the id.
     */
    public static boolean musicOn;
    public static boolean effectsOn;
    /**
     * One row of three ints per sound; the constructor marks each row unused by setting column 0
     * to -1.
     */
    private static int[][] bankRows;
    /**
     * Per-sound countdowns, each decremented by one on every updateTimers call while positive.
     */
    private static int[] bankIndex;
    /**
     * Index of the last used entry in bankOffsets, -1 when none; clearIndex, onPause and
     * handleGroupDone loop up to it inclusive.
     */
    private static int bankCount;
    /**
     * Sound ids held in use, with -1 for an empty entry; onPause drops ids whose channel
     * SpriteManager.findChannel no longer finds, and handleGroupDone stops each held id.
     */
    private static int[] bankOffsets;
    /**
     * Number of sound slots; it sizes soundStreams.
     */
    private static int bankSize;
    /**
     * Content type per sound id, chosen by loadSoundEntry from the first byte of the sound's data.
     */
    public static String[] soundTypes;
    /**
     * Sound data per id, loaded by loadSoundEntry; playSoundEffect rewinds a stream to its start
     * before starting that id.
     */
    static ByteArrayInputStream[] soundStreams;
    /**
     * soundPriorityOf of the last sound started, used to decide whether the next sound may
     * interrupt it; -1 before any sound.
     */
    public static int soundPriority;
    /**
     * Music track per level group, indexed by findGroup; a value of -1 would keep the current
     * music.
     */
    private static int[] groupTracks;
    /**
     * Track forced by playTrack or setSelectedTrack; -1 means use groupTracks. resetLevel clears
     * it.
     */
    public static int selectedTrack;
    /**
     * Id of the last sound started; stopSound stops the player only when its argument equals this.
     */
    private static int lastSound;

    /**
     * Time of the last throttled effect that was allowed to play; it starts at class load.
     */
    private static long lastSoundTime;
    /**
     * The player actor, set by parseScript for record types 2 and 18 and also stored in
     * Actor.player; null between levels. Much of the level code uses it without a null check, so
     * it must be set while state 10 runs.
     */
    static Monster player;
    /**
     * Set by command 113 before starting level 0 from scratch, and cleared on entering main menu
     * state 5.
     */
    static boolean drawReady;
    /**
     * Level id 0 to 12, indexing levelLayers and flagTable; command 16 leaves it at -1 when no
     * chain lists the chosen level.
     */
    static int currentLevel;
    /**
     * Number of level groups unlocked, capped at 7 by handleGroupDone; a completed group counts
     * only when its index equals this value.
     */
    static int unlockedGroups;
    /**
     * Which occurrence of currentLevel in its chain is being played, because a chain may list a
     * level twice (group 6 is 6, 10, 6); 0 is the first occurrence.
     */
    static int branchIndex;
    /**
     * Set when the last group is completed for the first time; the main menu and credits states
     * then restart the title music.
     */
    static boolean exiting;
    /**
     * Marks an in-place reload: load mode 1 skips the unload and sheet steps, and state 3 paints
     * black meanwhile.
     */
    static boolean abortRequested;
    /**
     * Raw script of the current level, read in load step 6; parseScript turns its records into
     * actors, and unloadLevel drops it.
     */
    static byte[] levelScript;


    /**
     * One byte per level; 1 marks the level that isFlagSet reports, which has its own input,
     * camera and loading rules. In this table only level 1 is marked.
     */
    private static byte[] flagTable;
    /**
     * Eight groups of levels, each played in order; completing a level steps along its group, and
     * the last entry moves on to the next group. findGroup and several loops assume exactly eight
     * rows.
     */
    private static byte[][] levelChains;
    /**
     * One row per level, in four-short records: tileset slot, sheet id, block base (blocks base,
     * base + 1 and base + 2 feed the layer load), and a value passed as the fifth field to
     * Actor.createFromData in loadStateSprites.
     */
    private static short[][] levelLayers;
    /**
     * Rows of sheet id, cell-map index and block id in pack /12; load step 65 applies them to the
     * sheets that are loaded.
     */
    private static byte[][] cellMapTable;
    public static boolean finished;
    /**
     * Sheets that syncSpriteStates puts on the requested palette along with the level's tilesets.
     */
    private static int[] paletteSheets;
    /**
     * Sheet ids the current scripts need, set by markScriptSheets and load step 8;
     * ensureSpriteLoaded loads only these.
     */
    private static boolean[] neededSheets;
    /**
     * Horizontal slide of the parallax rows. While active and not returning, it moves by
     * -slideStep on each paint where it lies beyond ±150; while returning it moves by slideStep
     * until it reaches ±1500, where all four fields reset.
     */
    public static int slideOffset;
    public static int slideStep;
    public static boolean slideActive;
    public static boolean slideReturning;
    /**
     * Debug POWER MAX flag; like busy, it makes render clear the screen to black outside states
     * 10, 4 and 13.
     */
    public static boolean isPowerMax;
    /**
     * Set by nextStage; the next level tick moves along the level chain and clears it.
     */
    static boolean stageComplete;
    /**
     * When set, the level tick closes the letterbox and then moves to state 15, whose entry clears
     * it.
     */
    static boolean levelFailed;
    /**
     * Wall-clock time the level's play timer counts from; resetPlayTime sets it.
     */
    private static long levelStartTime;
    /**
     * Milliseconds spent away from state 10 since levelStartTime, added on each re-entry and
     * subtracted from the play time.
     */
    private static long pausedTime;
    /**
     * Time at which state 10 was left or suspended, 0 while playing; the next re-entry adds the
     * gap to pausedTime.
     */
    private static long pauseStart;
    /**
     * Direction of the letterbox animation: true while the bars shrink away, false while they grow
     * or are held closed.
     */
    private static boolean letterboxOpening;
    /**
     * Letterbox position, running from 15 (bars fully closed) to 205 (no bars).
     */
    private static int letterboxTimer;
    /**
     * Change in letterboxTimer per paint; it grows by 1 on each paint while opening and shrinks to
     * a floor of 1 while closing.
     */
    private static int letterboxSpeed;
    /**
     * Set by markBusy and cleared by markIdle and reloadLevel; isBusy reports it.
     */
    private static boolean busyFlag;
    /**
     * Full-screen flash counter, decremented once per level paint while it is 0 or more.
     */
    private static int flashTimer;
    /**
     * Cycles 60, 50, ... 10 while countdownC is positive; countdownC counts the paints left and is
     * set to 5 by raisePriority.
     */
    private static int countdownB;
    private static int countdownC;
    /**
     * Camera rectangle widened by 8192 on each side, recomputed by updateBounds.
     */
    public static int[] extendedView;
    public static int[] wideView;
    public static int[] frameTable;
    /**
     * Top-left of the view in world coordinates, in 8-bit fixed point (256 per pixel), clamped to
     * 0 or more.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Advanced by autoScrollStep in camera mode 2; the parallax rows recycle any actor whose
     * offset falls behind it.
     */
    public static int autoScrollOffset;
    /**
     * cameraX as it stood at the end of the previous camera update; the auto-scroll parallax uses
     * the difference.
     */
    public static int lastCameraX;
    /**
     * cameraX saved by startShake on the flagged level, and restored by updateShake when the shake
     * ends.
     */
    private static int savedCameraX;
    /**
     * Position the camera moves toward; the mode code sets it, and it is clamped to the arena
     * before the camera moves.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * 0 follows the player, 1 takes the camera from Actor.loadSequenceCamera, 2 auto-scrolls from
     * the origin, and 3 follows activeEntity. The flagged level forces mode 2.
     */
    public static int cameraMode;
    /**
     * Camera speed per update in fixed point; several follow paths cap it at 5120, which is 20
     * pixels.
     */
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    /**
     * Amount added to autoScrollOffset per camera update in mode 2; reloadLevel(false) resets it.
     */
    public static int autoScrollStep;
    /**
     * Shake updates left, or Integer.MAX_VALUE for an endless shake; while it is positive,
     * startShake ignores new requests.
     */
    private static int shakeTicks;
    /**
     * Shake displacement in pixels; updateShake negates it on every update, and the camera adds it
     * shifted left by 8.
     */
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    /**
     * Updates to wait before the shake starts, counted down by updateShake.
     */
    private static int shakeDelay;
    /**
     * Level 0 tremor: while active, tremorOffset runs a fixed up-and-down pattern, and
     * getCameraShake turns its sign into a one-pixel offset for the front layers.
     */
    static boolean tremorActive;
    private static int tremorOffset;
    private static boolean tremorRising;
    private static boolean tremorRisingAgain;
    private static boolean tremorFallingAgain;
    /**
     * GfxUtil.currentTime when the last tremor ended; a new one starts once more than 48 *
     * Actor.DEFAULT_LIMIT has passed since then.
     */
    private static int lastTremorTime;

    /**
     * Debug switches, one per name in debugFlagNames and one per cell of gridCells.
     */
    public static boolean[] debugFlags;
    private static String[] debugFlagNames;
    /**
     * Language codes in menu order; indexOfLanguage returns a code's position.
     */
    static int[] languageIds;
    /**
     * Lets the level state restart the music when it is re-entered from pause state 7; cleared
     * once the music has been chosen again.
     */
    public static boolean bannerShown;
    /**
     * Set when play resumes from a saved checkpoint; the next entry to state 10 keeps the current
     * music and then clears it.
     */
    public static boolean restoredFromCheckpoint;
    /**
     * InGamePromo availability, read once in startup step 97.
     */
    public static boolean promoAvailable;
    public static final int[] fixedTable;
    public static final byte[] fixedBytes;
    /**
     * Eight columns per pointer slot (two slots), filled by updatePointers; -1 marks an empty
     * column.
     */
    private static int[][] touchPoints;
    /**
     * Master switch for canSave(), which also gates the stick drag in updatePointers.
     */
    public static boolean canSave;
    /**
     * 1 selects the on-screen button controls and 0 the touch stick and action area; command 6
     * toggles it and saves the setting.
     */
    public static int controlScheme;
    /**
     * Pointer slot driving the touch stick, -1 when none.
     */
    static int stickPointer;
    /**
     * Pointer slot used for the action area or action buttons, -1 when none.
     */
    private static int actionPointer;
    /**
     * Pointer slot that picked an enemy, -1 when none.
     */
    private static int pickPointer;
    /**
     * Counts drag frames inside hitBounds[0] while no stick is active; every 17th such frame is
     * replayed as a new press.
     */
    private static int dragRepeatTicks;

    /**
     * Last point of the action pointer while it stays in the attack area; checkTarget swipes from
     * it, and the drag-to-target test compares against it. -1 before any press.
     */
    private static int attackTargetX;
    private static int attackTargetY;
    /**
     * Direction code 23 to 26 of the last key or swipe that was accepted.
     */
    public static int lastDirection;
    /**
     * Stick direction on a 256-step circle: held keys set 0, 32, 64, 128, 160, 192 or 224, and
     * drags set the measured angle.
     */
    public static int stickAngle;
    /**
     * Per slot: set by handlePointerPress and cleared at the end of that level tick's input
     * handling, so it marks a press for one tick only.
     */
    private static boolean[] newPress;
    /**
     * Per slot: set on release or by requestPointerReset; updateTimers then clears the slot's
     * columns and releases its roles after the tick.
     */
    static boolean[] pointerResetPending;
    /**
     * Button controls: whether the attack button is shown this tick; recomputed on every tick.
     */
    private static boolean attackReady;
    /**
     * Button controls: picks the attack button frame, 56 for mode 1, 66 for mode 2 and 59
     * otherwise; -1 hides the button.
     */
    private static int attackMode;
    /**
     * Button controls: whether the defend button may take player.pendingTarget.
     */
    private static boolean canPick;
    /**
     * Button controls: whether the defend button at hitBounds[6] is drawn.
     */
    private static boolean canDrop;
    /**
     * While true, drawBonusLayer draws the bonus overlay and hasPendingChoice reports true;
     * resetGame clears it.
     */
    public static boolean bonusRound;
    /**
     * Step of the result wipe drawn by the level paint, -1 when none runs; showBanner sets it to 0
     * and resetGame to -1.
     */
    private static int bannerTimer;
    /**
     * Result banner sprite on sheet 36, made by showBanner and dropped by resetGame.
     */
    private static SpriteManager bannerSprite;
    /**
     * Second result sprite, playing sequence 14 when isInRange holds and 15 otherwise.
     */
    private static SpriteManager statusSprite;

    /**
     * The value isInRange checks against rangeMin and rangeMax; resetGame sets it to 100.
     */
    public static int maxHealth;
    public static int maxEnergy;
    public static int defaultDelay;
    public static int panelHeight;

    public static int angleSteps;

    public static int threatCount;
    /**
     * drawBonusLayer shows frame 7 + (4 - bonusTime / bonusTimeStep), so bonusTimeStep must be
     * nonzero while bonusRound is on; bonusTime 150 with step 50 gives frame 8.
     */
    public static int bonusTime;
    public static int bonusTimeStep;
    private static boolean canFire;
    /**
     * Horizontal shift of the result banner, status sprite and prompt; 50 at class load, and
     * resetGame sets it to 0.
     */
    public static int bannerOffsetX;
    /**
     * Cleared in load step 64 together with the message-box data.
     */
    static SpriteManager petLayer;
    // The device reports pointer events; the play controls and some GUI commands depend on it.
    static boolean isTouchScreen;
    // Monster's hand pointer, made lazily on sheet 15 like buttonSprite.
    static SpriteManager handSprite;
    // Set by Monster while a tutorial mode runs; enemies do not act meanwhile.
    static boolean freezeEnemies;
    // Demo play (Monster defers to Actor) and cutscene auto-play; nothing in the game enters
    // either mode, so both stay false.
    static boolean isDemoMode;
    static boolean autoPlay;
    // Option state: true stops the screen shake when the player is hit.
    static boolean shakeDisabled;
    // Item bits set and cleared by cutscenes (opcode 107), bit n for item n.
    static int itemFlags;
    // Settings value 17, loaded and saved by RecordStore2.
    static int itemSlot;

  static {
    // The 800 x 480 base that the constructor scales to the device.
    baseWidth = 800;
    baseHeight = 480;
    confirmRequested = false;
    restartRequested = false;
    menuRequested = false;
    pageRequested = false;

    // Rows of three values each
    cacheSlotTable = new int[][] {
        {4, 19, 1},
        {4, 22, 1},
        {4, 30, 1},
        {4, 37, 1},
        {4, 41, 1},
        {4, 43, 1},
        {4, 40, 1},
        {4, 41, 1},
        {4, 49, 1},
        {4, 47, 2},
        {4, 51, 2},
        {4, 0, 2},
        {4, 1, 2},
        {4, 2, 2},
        {4, 17, 3},
        {4, 31, 3},
        {4, 9, 3},
        {4, 14, 3},
        {4, 18, 3},
        {4, 35, 3},
        {4, 34, 3},
        {4, 23, 3},
        {4, 10, 3},
        {4, 11, 3},
        {4, 38, 3},
        {4, 46, 3},
        {4, 44, 3},
        {4, 52, 3},
        {4, 45, 3},
        {4, 53, 3},
        {4, 42, 3},
        {4, 28, 3},
        {4, 48, 3},
        {4, 50, 3},
        {4, 36, 3},
        {11, 9, 4},
        {11, 11, 4},
        {11, 15, 4}
    };

    // Pairs of (index, value)
    soundPriorities = new byte[][] {
        {0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 4}, {7, 5}, {8, 3}, {9, 3},
        {10, 3}, {11, 3}, {12, 3}, {13, 5}, {14, 5}, {15, 3}, {16, 3}, {17, 3}, {18, 5}, {19, 3},
        {20, 4}, {21, 4}, {22, 4}, {23, 4}, {24, 4}, {25, 5}, {26, 5}, {27, 3}, {28, 2}, {29, 4},
        {30, 4}, {31, 5}, {32, 3}, {33, 3}, {34, 3}, {35, 3}, {36, 3}, {37, 3}, {38, 4}, {39, 3},
        {40, 2}, {41, 3}, {42, 3}, {43, 3}, {44, 4}, {45, 4}, {46, 3}, {47, 2}, {48, 4}, {49, 4},
        {50, 5}, {51, 3}, {52, 4}, {53, 4}, {54, 3}, {55, 3}, {56, 3}, {57, 3}, {58, 3}, {59, 5},
        {60, 3}, {61, 3}, {62, 4}, {63, 5}, {64, 5}, {65, 5}, {66, 3}, {67, 3}, {68, 3}, {69, 3},
        {70, 2}, {71, 5}, {72, 3}, {73, 3}, {74, 3}, {75, 4}, {76, 3}, {77, 4}, {78, 3}, {79, 3},
        {80, 3}, {81, 2}, {82, 3}, {83, 2}, {84, 3}, {85, 2}, {86, 4}, {87, 4}, {88, 4}, {89, 4}
    };

    musicOn = true;
    effectsOn = true;
    // Sized from soundPriorities, one row for each of the 90 sound resources. Each row holds three
    // ints.
    bankRows = new int[soundPriorities.length][3];
    // bankIndex, soundTypes and soundStreams are all indexed by sound id 0 to 89.
    bankIndex = new int[90];
    // -1 means that no bankOffsets entry is in use.
    bankCount = -1;
    bankOffsets = new int[10];
    bankSize = 90;
    soundTypes = new String[90];
    // Sized from bankSize, while the two arrays above use a literal 90. Changing one without
    // the others leaves these arrays with different lengths.
    soundStreams = new ByteArrayInputStream[bankSize];
    soundPriority = -1;
    // Eight entries, one per group of levelChains: groups 0, 3 and 7 play track 1, for example.
    groupTracks = new int[] {1, 2, 3, 1, 2, 3, 2, 1};
    selectedTrack = -1;
    lastSound = -1;
    // The throttle in playSoundEffect compares against this, so the first throttled effect plays
    // only once 1600 or 1200 ms have passed since class load.
    lastSoundTime = System.currentTimeMillis();
    player = null;
    drawReady = false;
    currentLevel = 0;
    unlockedGroups = 0;
    branchIndex = 0;
    exiting = false;
    abortRequested = false;
    levelScript = null;
    // Thirteen entries, one per level id.
    flagTable = new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Row order is group order: finishing the last level of a group moves on to the next row.
    levelChains = new byte[][] {
        {0},
        {1},
        {2},
        {3, 8, 9},
        {4},
        {5},
        {6, 10, 6},
        {11, 7, 12}
    };
    // Example, level 0: record {1, 1, 3, 5} puts sheet 1 in tileset slot 1 and loads layer 1 from
    // blocks 3, 4 and 5, while {4, 3, 9, 20} puts sheet 3 in slot 4 with blocks 9 to 11. Row 1 is
    // empty; flagged level 1 skips the tile steps.
    levelLayers = new short[][] {
        {1, 1, 3, 5, 4, 3, 9, 20},
        {},
        {3, 9, 18, 5, 5, 11, 24, 30},
        {3, 9, 30, 5, 5, 11, 36, 30},
        {0, 12, 39, 1, 1, 13, 42, 5, 3, 9, 45, 5, 5, 11, 51, 30},
        {0, 5, 54, 1, 1, 6, 57, 5, 4, 7, 60, 20},
        {0, 12, 63, 1, 1, 13, 66, 5, 5, 15, 69, 30},
        {0, 12, 72, 1, 5, 15, 81, 30},
        {0, 8, 84, 1, 3, 9, 87, 5, 4, 10, 90, 20, 5, 11, 93, 30},
        {0, 8, 96, 1, 3, 9, 99, 5, 4, 10, 102, 20, 5, 11, 105, 30},
        {0, 12, 108, 1, 5, 15, 111, 20},
        {0, 12, 114, 1, 5, 15, 117, 20},
        {5, 15, 126, 20}
    };
    // For example, {20, 1, 1} gives sheet 20 cell map 1 from block 1.
    cellMapTable = new byte[][] {
        {20, 0, 0},
        {20, 1, 1},
        {20, 2, 2},
        {37, 0, 3},
        {41, 0, 3},
        {41, 1, 4}
    };
    finished = false;
    // syncSpriteStates and isSpriteSyncNeeded read these three sheets along with the tilesets.
    paletteSheets = new int[] {38, 46, 44};
    neededSheets = null;
    slideOffset = 0;
    slideStep = 0;
    slideActive = false;
    slideReturning = false;
    isPowerMax = false;
    stageComplete = false;
    levelFailed = false;
    levelStartTime = 0L;
    pausedTime = 0L;
    pauseStart = 0L;
    // Opening with timer 0 draws bars of 480 * 205 / 190 / 2 = 258 pixels and accelerates from
    // there, unless openLetterbox or closeLetterbox sets other values first.
    letterboxOpening = true;
    letterboxTimer = 0;
    letterboxSpeed = 0;
    busyFlag = false;
    flashTimer = 0;
    // First value of the 60, 50, ... 10 cycle.
    countdownB = 60;
    countdownC = 0;
    // extendedView, wideView and frameTable all have four slots.
    extendedView = new int[4];
    wideView = new int[4];
    frameTable = new int[4];
    cameraX = 0;
    cameraY = 0;
    autoScrollOffset = 0;
    lastCameraX = 0;
    savedCameraX = 0;
    cameraTargetX = 0;
    cameraTargetY = 0;
    cameraMode = 0;
    cameraSpeedX = 0;
    cameraSpeedY = 0;
    autoScrollStep = 0;
    shakeTicks = 0;
    shakeOffsetX = 0;
    shakeOffsetY = 0;
    shakeDelay = 0;
    tremorActive = false;
    tremorOffset = 0;
    tremorRising = false;
    tremorRisingAgain = false;
    tremorFallingAgain = false;
    lastTremorTime = 0;
    // 23 flags, matching the 23 names below and the 23 gridCells of the debug menu.
    debugFlags = new boolean[23];
    debugFlagNames = new String[] {
        "FPS",
        "MEM",
        "OBJ_ID",
        "RECT",
        "PHY",
        "GOD",
        "COMPLETTE",
        "FAILED",
        "UNLOCK LEVELS",
        "MAX COINS",
        "MAX ENERGY",
        "GOD MODE",
        "CAN KILL ALL",
        "ENEMY NO HURT",
        "SHOW GUI RECT",
        "DEBUG ON SCREEN",
        "UNLOCK ALL",
        "RESTART CHECKPOINT",
        "FAST MOVE",
        "NOT SHOW HUD",
        "CHANGE TOUCH MODE",
        "POWER MAX",
        "EXIT"
    };
    // Twelve language codes.
    languageIds = new int[] {0, 2, 1, 3, 4, 5, 10, 17, 11, 15, 16, 12};
    bannerShown = false;
    restoredFromCheckpoint = false;
    promoAvailable = false;
    fixedTable = new int[] {22, 28, 27, 23, 25, 26, 24};
    fixedBytes = new byte[] {4, -1, -1, 27, 28, 29, 30};
    // Two rows of eight. newPress and pointerResetPending below also have two slots each.
    touchPoints = new int[2][8];
    canSave = true;
    controlScheme = 0;
    stickPointer = -1;
    actionPointer = -1;
    pickPointer = -1;
    dragRepeatTicks = 0;
    attackTargetX = -1;
    attackTargetY = -1;
    lastDirection = 0;
    stickAngle = 0;
    newPress = new boolean[2];
    pointerResetPending = new boolean[2];
    attackReady = false;
    attackMode = -1;
    canPick = false;
    canDrop = false;
    bonusRound = false;
    // -1 means no result wipe is running.
    bannerTimer = -1;
    bannerSprite = null;
    statusSprite = null;
    maxHealth = 100;
    maxEnergy = 100;
    bannerOffsetX = 50;
    // 20 at class load; resetGame sets it to 50.
    defaultDelay = 20;
    panelHeight = 2;
    angleSteps = 0;
  }

	/**
	 * Records the device size and touch support, starts in state 0 with its enter message pending,
	 * scales the logical screen, and builds the touch areas and cache slots.
	 */
	Game(Object owner, Object view) {
		super(owner, view);
		deviceWidth = getScreenWidth();
		deviceHeight = getScreenHeight();
		isTouchScreen = hasPointerEvents();
		currentState = 0;
		previousState = -1;
		nextState = -1;
		stateChangePending = false;
		justEntered = true;
		stateFrames = 0;
		stateTime = 0;

		// scale the base resolution to the screen's aspect ratio
		int widthRatio = 100 * deviceWidth / baseWidth;
		int heightRatio = 100 * deviceHeight / baseHeight;
		// Example: a 1280 x 720 device gives ratios 160 and 150, so the width is stretched to
		// 128000 / 150 = 853 while the height stays 480. A 480 x 800 device gives 60 and 166, so
		// the width stays 800 and the height becomes 80000 / 60 = 1333.
		screenWidth = widthRatio > heightRatio ? 100 * deviceWidth / heightRatio : baseWidth;
		// The same comparison as above: the axis with the larger ratio keeps its base size and the
		// other one is stretched.
		screenHeight = widthRatio > 100 * deviceHeight / baseHeight ? baseHeight : 100 * deviceHeight / widthRatio;

		/* Width / 2 */
		centerX = screenWidth >> 1;
		/* Height / 2 */
		centerY = screenHeight >> 1;
		/* Width */
		viewWidthFixed = screenWidth << 8;
		/* Height */
		viewHeightFixed = screenHeight << 8;
		/* Width / 2 */
		centerXFixed = centerX << 8;
		/* Height / 2 */
		centerYFixed = centerY << 8;

		// Column 0 of -1 marks a bank row as unused.
		for (int i = 0; i < bankRows.length; i++) {
			bankRows[i][0] = -1;
		}

		/* Filling areas where you can click or trigger actions */
		hitBounds = new int[9][4];

		// The stick and action halves start 100 pixels below the top; lowerHeight + 100 is simply
		// screenHeight.
		int halfWidth = screenWidth >> 1;
		int lowerHeight = screenHeight - 100;
		hitBounds[0] = new int[]{0, 100, halfWidth, lowerHeight + 100};
		// This is entry 0 inset by 75 on every side: left 75, top 175, right halfWidth - 75,
		// bottom screenHeight - 75.
		hitBounds[2] = new int[]{75, 175, halfWidth - 150 + 75, lowerHeight - 150 + 175};
		hitBounds[1] = new int[]{halfWidth, 100, halfWidth + halfWidth, lowerHeight + 100};
		hitBounds[3] = new int[]{0, 0, screenWidth, screenHeight >> 1};
		// On an 800 x 480 screen the buttons come out as 5 {540, 340, 720, 460}, 6 {650, 240, 790,
		// 340}, 7 {50, 310, 230, 430} and 8 {570, 310, 750, 430}.
		int x5 = screenWidth - 80 - 180;
		int y5 = screenHeight - 20 - 120;
		hitBounds[5] = new int[]{x5, y5, x5 + 180, y5 + 120};
		int x6 = screenWidth - 10 - 140;
		int y6 = screenHeight - 140 - 100;
		hitBounds[6] = new int[]{x6, y6, x6 + 140, y6 + 100};
		int y7 = screenHeight - 50 - 120;
		hitBounds[7] = new int[]{50, y7, 230, y7 + 120};
		int x8 = screenWidth - 50 - 180;
		int y8 = screenHeight - 50 - 120;
		hitBounds[8] = new int[]{x8, y8, x8 + 180, y8 + 120};

		// touchPoints starts with every column at -1, the value that means no point.
		clearTouchPoints();
		// All five cache slots are set up before any sheet loads; cacheSlotTable and createSprite
		// assign sheets to slots 1 to 4.
		SpriteSheet.initCacheSlots();
		SpriteSheet.initCacheSlot(0, 25);
		SpriteSheet.initCacheSlot(1, 200);
		SpriteSheet.initCacheSlot(2, 100);
		SpriteSheet.initCacheSlot(3, 150);
		SpriteSheet.initCacheSlot(4, 200);
	}

	/**
	 * One pixel (256 in fixed point) with the sign of tremorOffset while a level 0 tremor runs,
	 * otherwise 0; updateCamera adds it to cameraY for slots 3 and up.
	 */
	static int getCameraShake() {
		return tremorActive && tremorOffset != 0 ? (tremorOffset > 0 ? 1 : -1) << 8 : 0;
	}

	/**
	 * Stops a shake at once; unlike a shake that runs out in updateShake, it does not restore
	 * savedCameraX.
	 */
	public static void resetShake() {
		shakeTicks = 0;
		shakeDelay = 0;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
	}

	public static boolean isButtonControls() {
		return controlScheme == 1;
	}

	/**
	 * Every column of both slots becomes -1, so checkPathRect, isHeldInSlot and the release tests
	 * report nothing until new input arrives.
	 */
	public static void clearTouchPoints() {
		for (int i = 0; i < touchPoints.length; i++) {
			for (int j = 0; j < touchPoints[i].length; j++) {
				touchPoints[i][j] = -1;
			}
		}
	}

	/**
	 * The stick and drag logic in updatePointers runs only while this holds: no result wipe or
	 * bonus round, not the flagged level, the player not in state 34, and the player not knocked
	 * back.
	 */
	public static boolean canAct() {
		return !hasPendingChoice() && !isFlagSet(currentLevel) && !player.isState(34) && !player.isKnockedBack();
	}

	/**
	 * Both slots are cleared at the end of the next updateTimers call, after the tick has read
	 * them.
	 */
	public static final void requestPointerResets() {
		for (int i = 0; i < 2; i++) {
			requestPointerReset(i);
		}
	}

	/**
	 * updatePointers also gates stick dragging on this, so the touch stick does not steer while a
	 * cinematic or unfinished message box fails these player flag checks.
	 */
	public static boolean canSave() {
		return canSave && !Actor.player.isActionLocked() && !Actor.player.isState(10) && (cinematic == null || player.hasFlag(256))
				&& (messageBox == null || player.hasFlag(512) || messageBox.isFinished()) && player.hasFlag(80);
	}

	/**
	 * Inclusive on both ends: with rangeMin 80 and rangeMax 120, maxHealth values of 80 and 120
	 * pass and 121 does not.
	 */
	public static boolean isInRange() {
		return maxHealth <= rangeMax && maxHealth >= rangeMin;
	}

	/**
	 * Starts the result wipe. bannerTimer 0 lets the level paint run its step sequence,
	 * Actor.active and Actor.canJump are set (canJump zeroes the layer scroll steps in
	 * updateCamera), and a running cinematic is paused. The sprites are made only once, and
	 * resetGame clears them and undoes the rest.
	 */
	public static void showBanner() {
		bannerTimer = 0;
		if (bannerSprite == null) {
			bannerSprite = new SpriteManager(sheets[36], centerX + bannerOffsetX, centerY);
			bannerSprite.startSequence(12, 1);
			bannerSprite.setFrameDelay(200);
		}
		if (statusSprite == null) {
			statusSprite = new SpriteManager(sheets[36], centerX + bannerOffsetX, centerY);
			// statusSprite's sequence is fixed when it is made, from isInRange at that moment.
			if (isInRange()) {
				statusSprite.playSequence(14);
			} else {
				statusSprite.playSequence(15);
			}
		}
		Actor.active = true;
		Actor.canJump = true;
		if (cinematic != null) {
			cinematic.pause();
		}
	}

	/**
	 * A stored -1 and any exception both come back as 0.
	 */
	static int readInt() {
		int i = 0;
		try {
			i = GfxUtil.readStoredInt();
		} catch (Exception e) {
		}
		return i == -1 ? 0 : i;
	}

	public static void flush() {
		GfxUtil.saveData(GfxUtil.getSaveData());
	}

	/**
	 * Clearing the flag lets the next playSoundEffect start a PlayerStarter thread; the constant
	 * false result lets callers use this inside an expression.
	 */
	static boolean clearStarterRunning() {
		starterRunning = false;
		return false;
	}

	/**
	 * Records the colours and step for updateFade, then spawns an actor on the given layer with
	 * state 128 and uid 6005 and returns it to the caller.
	 */
	public static Actor startFade(int fromColor, int toColor, int step, int layer) {
		fadeColor = fromColor;
		fadeTargetColor = toColor;
		fadeStep = step;
		Actor actor = Actor.spawnSprite(0, 0, -1, 0, layer, 100);
		actor.state = 128;
		actor.uid = 6005;
		fadeActive = true;
		return actor;
	}

	/**
	 * Marks bankOffsets entries 0 to bankCount empty; with bankCount -1 nothing is touched, and
	 * bankCount itself is left as it is.
	 */
	public static void clearIndex() {
		for (int i = 0; i <= bankCount; i++) {
			bankOffsets[i] = -1;
		}
	}

	/**
	 * Only records the request; updateTimers performs it at the start of the next frame, so a
	 * later setTarget in the same frame replaces an earlier one.
	 */
	public static void setTarget(int state) {
		nextState = state;
		stateChangePending = true;
	}

	/**
	 * Picks s2 when GfxUtil.random(0, 100) returns a value below 50, and s1 otherwise.
	 */
	public static void pickSound(int s1, int s2) {
		playSoundEffect(GfxUtil.random(0, 100) < 50 ? s2 : s1);
	}

	/**
	 * The offsets alternate in sign on each camera update, and duration counts those updates.
	 */
	public static void startShake(int sx, int sy, int duration) {
		if (shakeTicks > 0) {
			return;
		}
		shakeOffsetX = sx;
		shakeOffsetY = sy;
		// -1 shakes until stopped
		if (duration == -1) {
			shakeTicks = Integer.MAX_VALUE;
		} else {
			shakeTicks = duration;
		}
		if (isFlagSet(currentLevel)) {
			savedCameraX = cameraX;
		}
	}

	/**
	 * Adds a look-ahead to the view centre and stores x - vx or y - vy as the camera target.
	 * Horizontally the look-ahead is 25600 (100 px) in player state 34 and 38400 (150 px)
	 * otherwise, positive when facing right; vertically it is 25600. Example: facing right outside
	 * state 34, the target is x - centerXFixed - 38400, so the player shows 150 px right of
	 * centre.
	 */
	private static void applyOffsets(int x, int y, int vx, int vy, boolean facingRight, boolean setX, boolean setY) {
		if (setX) {
			if (player.isState(34)) {
				if (facingRight) {
					vx = vx + 25600;
				} else {
					vx = vx - 25600;
				}
			} else {
				vx = (!facingRight ? vx - 38400 : vx + 38400);
			}
		}
		if (setY) {
			vy += 25600;
		}
		if (setX) {
			cameraTargetX = x - vx;
		}
		if (setY) {
			cameraTargetY = y - vy;
		}
	}

	/**
	 * Starts a cutscene: a negative id is ignored, any running cutscene is stopped first, and
	 * unless direct is set the id is mapped through CinematicPlayer.findTrackIndex; a negative
	 * mapped id leaves cinematic null.
	 */
	public static void startCinematic(int id, boolean direct) {
		if (id < 0) {
			return;
		}
		if (cinematic != null) {
			cinematic.stop();
			cinematic = null;
		}
		if (!direct) {
			id = CinematicPlayer.findTrackIndex(id);
		}
		if (id >= 0) {
			CinematicPlayer player;
			cinematic = player = new CinematicPlayer();
			player.start(id);
			cinematic.reset();
		}
	}

	private static void resetSprite(SpriteSheet spriteSheet, int palette) {
		spriteSheet.setCurrentPalette(palette);
	}

	/**
	 * Restarts play. With toGroupStart and the current occurrence past the start of its chain, the
	 * chain's first level is reloaded through loader state 3; unloadLevel is called here, so the
	 * loader's abort path skips its own unload. Otherwise the level is rebuilt in place from
	 * levelScript and play continues in state 10.
	 */
	public static void resetLevel(boolean toGroupStart) {
		if (toGroupStart) {
			int group = findGroup(currentLevel);
			int count = levelChains[group].length;
			int occur = 0;
			int foundPos = -1;
			// Finds the position of the branchIndex-th occurrence of currentLevel in its group, or
			// -1 when there is none.
			for (int j = 0; j < count; j++) {
				if (levelChains[group][j] == currentLevel) {
					if (occur == branchIndex) {
						foundPos = j;
						break;
					}
					occur++;
				}
			}
			// Example: level 9 sits at position 2 of group {3, 8, 9}, so foundPos is 2 and play
			// returns to level 3; level 3 itself gives 0 and restarts in place.
			if (foundPos > 0) {
				// jump to the first level of the group that holds the current one
				int targetLevel = currentLevel;
				// With these tables each level id belongs to a single group, so this finds the
				// same group as above.
				for (int g = 0; g < 8; g++) {
					int len = levelChains[g].length;
					for (int k = 0; k < len; k++) {
						if (levelChains[g][k] == currentLevel) {
							targetLevel = levelChains[g][0];
							break;
						}
					}
				}
				currentLevel = targetLevel;
				abortRequested = true;
				branchIndex = 0;
				setTarget(3);
				pendingState = 10;
				loadMode = 1;
				Actor.clearActors();
				unloadLevel();
				return;
			}
		}
		// In the in-place path the chain position also returns to its first occurrence.
		if (toGroupStart && branchIndex > 0) {
			branchIndex = 0;
		}
		resetPlayTime();
		selectedTrack = -1;
		// The player is released before its reference is dropped. Actor.reset runs before the script
		// is parsed, so newly spawned actors are kept.
		if (player != null) {
			player.release();
		}
		Actor.player = null;
		player = null;
		messageBox = null;
		cinematic = null;
		flagCounter = 0;
		RecordStore2.writeBuffer = null;
		// Palettes are put back to 0 only when every sheet that syncSpriteStates touches is
		// loaded.
		if (isSpriteSyncNeeded()) {
			syncSpriteStates(0);
		}
		Actor.reset();
		if (levelScript != null) {
			loadStateSprites();
			parseScript(levelScript);
		}
		// Rebuilds the camera, banner state and letterbox for the fresh actors, and needs the
		// player that the script has just spawned.
		reloadLevel(false);
		setTarget(10);
	}

	/**
	 * Types 2 and 18 create the player, 90 adds frame data, 24 and 26 spawn a single actor or a
	 * grid, and any other type spawns a plain actor. A read or spawn exception ends the loop
	 * early, but onLevelParsed and sortByUid still run.
	 */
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
					player = monster;
					// Levels 0 and 4 start the player at heading 64, all other levels at 192.
					if (currentLevel != 0 && currentLevel != 4) {
						player.setHeading(192);
					} else {
						player.setHeading(64);
					}
				} else if (type == 90) {
					FrameData.addFromData(record);
				} else if (type == 24) {
					// Fields 15 and 16 both equal to 1 mean a single actor; any other pair spawns
					// a grid. A record shorter than 17 fields throws here and ends parsing.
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
				// The summed record sizes set the size of RecordStore2.writeBuffer below; a buffer
				// that already exists is kept.
				totalRecordSize += RecordStore2.recordSize(record[0], record.length);
			}
			if (RecordStore2.writeBuffer == null) {
				RecordStore2.writeBuffer = new byte[totalRecordSize];
			}
		} catch (Exception readException) {
		}

		Actor.onLevelParsed();
		Actor.sortByUid(0);
	}

	/**
	 * Maintains one 23-actor parallax row. Mode 0 recycles actors, mode 1 reorders them and mode 3
	 * sets their heights; mode 2 and any other mode do nothing.
	 */
	private static void sortEntities(Actor[] actors, int mode) {
		for (int pos = 0; pos < actors.length; pos++) {
			switch (mode) {
				case 0:
					// An actor whose offset fell behind autoScrollOffset jumps to 814 past its
					// predecessor in the ring; for pos 0 the predecessor is index 22.
					if (actors[pos].offset < autoScrollOffset) {
						actors[pos].offset = actors[(pos + 23 - 1) % 23].offset + 814;
					}
					break;
				case 1:
					// Swaps any later actor with a larger offset into pos, so the array ends up
					// sorted by offset, largest first.
					for (int cmp = pos; cmp < actors.length; cmp++) {
						if (actors[pos].offset < actors[cmp].offset) {
							Actor tmp = actors[pos];
							actors[pos] = actors[cmp];
							actors[cmp] = tmp;
						}
					}
					break;
				case 3:
					// Heights are set only while a cinematic exists or Actor.flagC is set; the
					// value is the offset minus the player's X in pixels.
					if (cinematic == null && !Actor.flagC) {
						break;
					}
					actors[pos].setHeight(actors[pos].offset - (player.x >> 8));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Four values form a rectangle x1, y1, x2, y2; an array of any other length goes to the
	 * polygon test.
	 */
	private static boolean testBounds(int x, int y, int[] region) {
		// rectangular test
		if (region.length == 4) {
			return Actor.pointInRect(x, y, region);
		}

		// polygonal test
		return Actor.pointInPolygon(x, y, region);
	}

	/**
	 * Condition 22 asks for a release inside region; 23 to 26 ask for that swipe direction, and 27
	 * for any of them. The swipe runs from the live pointer to the stored drag point, either point
	 * inside region counts as a hit, and a null region counts as a hit.
	 */
	public static boolean checkCondition(int condition, int[] region) {
		// stored touch point
		int x = touchPoints[0][2];
		int y = touchPoints[0][3];

		// current pointer position
		int x2 = GfxUtil.pointerX(0);
		int y2 = GfxUtil.pointerY(0);

		int direction = swipeDirection(x2, y2, x, y);
		boolean hit;
		if (region != null) {
			hit = testBounds(x, y, region) || testBounds(x2, y2, region);
		} else {
			hit = true;
		}

		switch (condition) {
			case 22:
				return isReleasedIn(region, true);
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

	/**
	 * Tests the slot 0 press position; false when no press is stored.
	 */
	public static boolean isPressedIn(int[] region) {
		return checkPathRect(0, region);
	}

	/**
	 * False until slot 0 has a release point; with directional set, the press must also lie inside
	 * region.
	 */
	public static boolean isReleasedIn(int[] region, boolean directional) {
		if (touchPoints[0][6] == -1) {
			return false;
		} else if (directional) {
			if (!checkPathRect(0, region)) {
				return false;
			}
		}
		return testBounds(touchPoints[0][6], touchPoints[0][7], region);
	}

	/**
	 * Empties cache slot 3: each key is cleared, and its owner drops the cached images for the
	 * packed layer and cell.
	 */
	private static void releaseSprites(int banks) {
		for (int i = 0; i < SpriteSheet.slotKeys[3].length; i++) {
			int packed = SpriteSheet.slotKeys[3][i];
			SpriteSheet.slotKeys[3][i] = -1;
			if (SpriteSheet.slotOwners[3][i] != null) {
				// packed value: image layer in the high byte, cell in the low 24 bits
				SpriteSheet.slotOwners[3][i].clearCachedImages(packed >> 24, packed & 0xFFFFFF);
				SpriteSheet.slotOwners[3][i] = null;
			}
		}
	}

	/**
	 * Per-frame driver, run after updatePointers. The order is sound countdowns, a pending switch
	 * (exit for the old state, then the swap), the enter message for a new state, the tick, the
	 * counters, and last the pointer resets, so the tick still sees this frame's release points.
	 */
	private void updateTimers() {

		// Decrements
		for (int i = 0; i < bankIndex.length; i++) {
			if (bankIndex[i] > 0) {
				bankIndex[i]--;
			}
		}

		// Switch to the requested state
		if (stateChangePending) {
			// Sent before currentState changes, so the old state handles its own exit.
			handleMessage(3);
			stateChangePending = false;
			justEntered = true;
			// previousState records the state being left, which the new state's enter code reads.
			previousState = currentState;
			currentState = nextState;
			nextState = -1;
		}

		// Init state
		if (justEntered) {
			justEntered = false;
			stateFrames = 0;
			stateTime = 0;

			handleMessage(0);
		}

		// Continue with state
		handleMessage(1);
		stateFrames++;
		stateTime += GfxUtil.frameTime;

		// Slots released this frame or marked by requestPointerReset are cleared here, after the
		// tick has read their release positions.
		for (int i = 0; i < 2; i++) {
			if (pointerResetPending[i]) {
				clearTouchSlot(i);
				handlePointerHold(i);
				pointerResetPending[i] = false;
			}
		}
	}

	/**
	 * Prepares runStep for loadMode: step 0, not done, and leaveWhenLoaded set so that state 3
	 * leaves once loading is done.
	 */
	private static void initLoader() {
		loadDone = false;
		leaveWhenLoaded = true;
		loadStep = 0;
		// Any other loadMode leaves lastLoadStep unchanged.
		switch (loadMode) {
			case 0:
				lastLoadStep = 98;
				break;
			case 1:
				lastLoadStep = 69;
				break;
			case 2:
				lastLoadStep = 4;
				break;
		}
	}

    public static final String getMessage(int id) {
        return getLocalizedString(id);
    }

    /**
     * Reports the current level's flagTable mark, the same test as isFlagSet(currentLevel).
     */
    static boolean isStateActive() {
        return isFlagSet(currentLevel);
    }

    // Maps a drag between two points onto a direction code; 0 when the drag is too short or too diagonal.
    private static int swipeDirection(int fromX, int fromY, int toX, int toY) {
        int direction = 0;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int absX = GfxUtil.abs(dx);
        int absY = GfxUtil.abs(dy);
        // A purely vertical or horizontal drag needs at least 20 pixels.
        if (absX == 0) {
            if (absY < 20) {
                direction = 0;
            } else {
                direction = dy < 0 ? 23 : 25;
            }
        } else if (absY == 0) {
            if (absX < 20) {
                direction = 0;
            } else {
                direction = dx < 0 ? 26 : 24;
            }
        } else if (absX * 10 / absY < 5) {
            if (Actor.distance(absX, absY) < 20) {
                direction = 0;
            } else {
                direction = dy < 0 ? 23 : 25;
            }
        } else if (absY * 10 / absX < 5) {
            if (Actor.distance(absX, absY) < 20) {
                direction = 0;
            } else {
                direction = dx < 0 ? 26 : 24;
            }
        }
        return direction;
    }

    public static final String getTitle(int id) {
        return GfxUtil.getString(id, currentLanguage);
    }
    static boolean isStateTwo() {
        return currentLevel == 2;
    }
    public static void playCinematic(int code) {
        startCinematic(code, false);
    }
    static boolean isStateFive() {
        return currentLevel == 5;
    }

    /**
     * These levels measure the proportional parallax of slots 0 to 2 against layer 5 instead of
     * layer 4.
     */
    static boolean usesWideLayer() {
        return currentLevel == 6 || currentLevel == 2 || currentLevel == 3 || currentLevel == 4 || currentLevel == 7;
    }

    /**
     * Levels 1 to 3 build the two 23-actor parallax rows in the level paint.
     */
    public static boolean hasParallax(int index) {
        return index >= 1 && index <= 3;
    }

    public static void setSelectedTrack(int index) {
        selectedTrack = index;
    }

    static boolean isLevelTenOrEleven() {
        return currentLevel == 10 || currentLevel == 11;
    }
    /**
     * Forcing selectedTrack also makes a later entry to state 10 replay this track.
     */
    public static void playTrack(int index) {
        selectedTrack = index;
        playSoundEffect(index);
    }

    static boolean isStateTwelve() {
        return currentLevel == 12;
    }

    /**
     * Speeds the camera up toward dir. If sameSign fails for value and dir the speed restarts from
     * 0; then 768 (3 px) is added in dir's direction and the magnitude is capped at 5120 (20 px).
     * Example: 4608 toward a positive dir becomes 5376 and is capped to 5120.
     */
    private static int boostVelocity(int value, int dir) {
        if (!GfxUtil.sameSign(value, dir)) value = 0;
        if (dir >= 0) value += 768;
        else value -= 768;
        if (GfxUtil.abs(value) > 5120) {
            value = value < 0 ? -5120 : 5120;
        }
        return value;
    }
    public static void startSound(int index) {
        playSoundEffect(index);
    }

    static boolean isStateEight() {
        return currentLevel == 8;
    }
    /**
     * Slows the camera: a speed that fails sameSign against dir drops to 0, then 1024 (4 px) is
     * taken off in dir's direction, and a result that no longer shares dir's sign becomes 0.
     * Example: 3000 with a positive dir becomes 1976.
     */
    private static int dampVelocity(int value, int dir) {
        if (!GfxUtil.sameSign(value, dir)) value = 0;
        if (dir >= 0) value -= 1024;
        else value += 1024;
        if (!GfxUtil.sameSign(value, dir)) value = 0;
        return value;
    }
    static void clearOverlay() {
        reloadLevel(false);
    }
    public static void startMusic(int index) {
        playSoundEffect(index);
    }

    /**
     * Linear search of soundPriorities; every id 0 to 89 is listed, so -1 comes back only for
     * other ids.
     */
    public static int soundPriorityOf(int key) {
        int length = soundPriorities.length;
        for (int i = 0; i < length; i++) {
            if (key == soundPriorities[i][0]) {
                return soundPriorities[i][1];
            }
        }
        return -1;
    }

    static void loadStateSprites() {
        // Each levelLayers row is read in strides of 4, and only entries 0 and 3 are used. The row
        // length must be a multiple of 4 or i + 3 runs past the end. Sprite ids are offset by
        // 8000.
        for (int i = 0; i < levelLayers[currentLevel].length; i += 4) {
            short id = levelLayers[currentLevel][i];
            Actor.createFromData(id + 8000,
                    new short[] { id, (short) (id + 8000), 0, 0,
                            levelLayers[currentLevel][i + 3] });
        }
        // Levels without the flag also get a type 11 actor built from a fixed record.
        if (!isFlagSet(currentLevel)) {
            Actor.createFromData(11, new short[] { 11, 6016, 0, 0, 18, -1, 10, 0, 64, 200, -1, 100, -1 });
        }
        // The base maximum health is reset on each spawn: 2000, or 3000 with skill 9.
        Monster.baseMaxHealth = 2000;
        if (Monster.ownsSkill(9)) {
            Monster.baseMaxHealth += 1000;
        }
        // Actor.rawData starts each level as a fresh three-byte array.
        Actor.rawData = null;
        Actor.rawData = new byte[3];
    }

    private static void clearCell(int row, int column) {
        touchPoints[row][column] = -1;
    }

    static void resetPlayTime() {
        // Pause and start times are cleared. levelStartTime is set to now, so the next frame's
        // delta counts from this call.
        pausedTime = 0L;
        pauseStart = 0L;
        levelStartTime = System.currentTimeMillis();
    }

    public static void stopSound(int slot) {
        // The player stops only when the given sound is the one last started.
        if (lastSound == slot) {
            stopMusic();
        }
    }

    // Returns the group (0..7) whose entry list contains the given id, or -1.
    static int findGroup(int id) {
        // Assumes levelChains has at least 8 rows. Each row is scanned in full, and the first
        // group containing the id wins.
        for (int group = 0; group < 8; group++) {
            int length = levelChains[group].length;
            for (int j = 0; j < length; j++) {
                if (levelChains[group][j] == id) {
                    return group;
                }
            }
        }
        return -1;
    }

    public static void openLetterbox() {
        // The letterbox opens only without a cinematic, or once the cinematic's frame reaches 10.
        if (cinematic == null || cinematic.frame >= 10) {
            letterboxOpening = true;
            letterboxTimer = 15;
            letterboxSpeed = 0;
        }
    }
    /**
     * State 10's entry calls this before resetCamera, which usually reopens it from fully closed
     * (timer 15); if a cinematic below frame 10 blocks openLetterbox, the bars instead grow in
     * from timer 205.
     */
    public static void resetDisplay() {
        closeLetterbox();
    }
    public static void syncSpriteStates(int palette) {
        // Uses the same stride of 4 as loadStateSprites. Sprites already on the requested palette
        // are not reset.
        for (int j = 0; j < levelLayers[currentLevel].length; j += 4) {
            if (tilesets[levelLayers[currentLevel][j]].getCurrentPalette() != palette) {
                resetSprite(tilesets[levelLayers[currentLevel][j]], palette);
            }
        }
        for (int j = 0; j < paletteSheets.length; j++) {
            if (sheets[paletteSheets[j]].getCurrentPalette() != palette) {
                resetSprite(sheets[paletteSheets[j]], palette);
            }
        }
    }
    static final int opcodeLength(int opcode) {
        // Opcodes start at 100. Any opcode below 100 gives a negative array index and throws.
        return CinematicPlayer.argLengths[opcode - 100];
    }
    /**
     * Starts closing from no bars, with timer 205 and speed 20. The first closing paint draws
     * nothing and moves to 185, where the bars are 480 * 20 / 190 / 2 = 25 pixels; the speed then
     * drops by 1 per paint down to 1.
     */
    public static void closeLetterbox() {
        letterboxOpening = false;
        letterboxTimer = 205;
        letterboxSpeed = 20;
    }
    /**
     * 100 / 100 leaves the value unchanged.
     */
    public static int scaleToPercent(int value) {
        return value * 100 / 100;
    }
    /**
     * Jumps straight to closed. The closing paint draws only above 15, so no bars appear, but
     * isLetterboxed reports true, and the next ordinary level tick sees timer 15 and reopens the
     * letterbox. letterboxSpeed is left as it was.
     */
    public static void resetPendingShort() {
        letterboxOpening = false;
        letterboxTimer = 15;
    }
    public static void setCameraMode(int index) {
        if (cameraMode != index) {
            cameraMode = index;
        }
    }
    /**
     * True between markBusy and markIdle, while the letterbox is not fully open in state 10, and
     * during a result wipe or bonus round.
     */
    public static boolean isBusy() {
        return busyFlag || isLetterboxed() || hasPendingChoice();
    }

    static int indexOfLanguage(int language) {
        for (int i = 0; i < languageIds.length; i++) {
            if (language == languageIds[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Setting it twice has no further effect; reloadLevel and markIdle clear it.
     */
    public static void markBusy() {
        if (!busyFlag) {
            busyFlag = true;
        }
    }
    public static void markIdle() {
        busyFlag = false;
    }
    public static boolean changeLanguage(int newLanguage) {
        if (newLanguage == currentLanguage) return false;
        int prev = currentLanguage;
        GfxUtil.loadText(
                new StringBuffer().append("/").append(
                        GfxUtil.getLanguageFile(newLanguage)).toString(),
                0);
        // Both branches assign the same language. The text pack for the new language is loaded
        // before currentLanguage changes.
        if (newLanguage == 17 || currentLanguage == 17 && newLanguage != 17) {
            currentLanguage = newLanguage;
        } else {
            currentLanguage = newLanguage;
        }
        // Reports whether the previous language was in languageIds. It returns false when the language
        // does not change.
        return indexOfLanguage(prev) != -1;
    }
    public static void stopFade() {
        fadeActive = false;
    }

    /**
     * Runs one GUI command. Most cases set a target state, a sound id or both, and at the end
     * soundIdx plays (10 when none was chosen) unless playSound was cleared. Cases 3, 4 and 5 and
     * the skill-message path of 14 return early and play their own sounds; -1 does nothing, and
     * unlisted ids only play sound 10.
     */
    public static void handleCommand(int cmd) {
        if (cmd == -1) {
            return;
        }
        boolean playSound = true;
        int soundIdx = -1;
        switch (cmd) {
            // Back: from state 26 during a tutorial it only resets the upgrade menu; from 26
            // otherwise, or after state 24, it goes to 22; from 6 or 28 it goes to main menu 5;
            // anywhere else it returns to previousState.
            case 0:
                soundIdx = 9;
                if (GuiElement.s_tutorialStep != -1 && currentState == 26) {
                    GuiElement.resetUpgradeMenu();
                    break;
                }
                // s_reopenLevelPanel is cleared when state 26 was reached from loader state 3, and
                // set otherwise.
                if (currentState == 26) {
                    if (previousState == 3) {
                        GuiElement.s_reopenLevelPanel = false;
                    } else {
                        GuiElement.s_reopenLevelPanel = true;
                    }
                    setTarget(22);
                    break;
                }
                if (previousState == 24) {
                    GuiElement.s_reopenLevelPanel = false;
                    setTarget(22);
                    break;
                }
                if (currentState == 6) {
                    setTarget(5);
                } else if (currentState == 28) {
                    setTarget(5);
                } else {
                    setTarget(previousState);
                }
                soundIdx = 9;
                GuiElement.closePopup();
                break;
            // Main menu: if exiting was set, the title track plays at once and the flag is
            // cleared.
            case 1:
                if (exiting) {
                    playSoundEffect(0);
                    exiting = false;
                }
                setTarget(5);
                soundIdx = 9;
                GuiElement.closePopup();
                break;
            case 2:
                setTarget(6);
                break;
            case 3:
                // Switching off only stops the screen's music. Switching on also plays that music
                // again and then sound 10 directly, because the return below bypasses the shared
                // sound at the end.
                if (soundOn) {
                    soundOn = false;
                    if (currentState == 6) {
                        stopSound(0);
                    } else {
                        stopSound(4);
                    }
                }
                else {
                    soundOn = true;
                    if (currentState == 6) {
                        stopSound(0);
                        playSoundEffect(0);
                    } else {
                        stopSound(4);
                        playSoundEffect(4);
                    }
                    playSoundEffect(10);
                }
                RecordStore2.saveSettings(true);
                GuiElement.refreshToggles();
                return;
            case 4:
                if (musicOn) {
                    musicOn = false;
                    if (currentState == 6) {
                        stopSound(0);
                    } else {
                        stopSound(4);
                    }
                }
                else {
                    musicOn = true;
                    if (currentState == 6) {
                        stopSound(0);
                        playSoundEffect(0);
                    } else {
                        stopSound(4);
                        playSoundEffect(4);
                    }
                }
                GuiElement.refreshToggles();
                return;
            case 5:
                if (effectsOn) {
                    effectsOn = false;
                }
                else {
                    effectsOn = true;
                    if (currentState == 6) {
                        log("stop!!!!!!!!!!!!!!!!!!!!!");
                        stopSound(0);
                    } else {
                        log("stop!!!!!!!!!!!!!!!!!!!!!");
                        stopSound(4);
                    }
                    playSoundEffect(10);
                }
                GuiElement.refreshToggles();
                return;
            // Toggles button controls and saves the choice with the other settings.
            case 6:
                if (isButtonControls()) {
                    controlScheme = 0;
                }
                else {
                    controlScheme = 1;
                }
                RecordStore2.saveSettings(true);
                GuiElement.refreshTouchToggle();
                break;
            case 7:
                GuiElement.showMessage(50, null, 103, 101);
                break;
            case 8:
                setTarget(11);
                break;
            case 9:
                soundIdx = 11;
                GuiElement.showPage(GuiElement.s_pendingEventParam);
                break;
            case 11:
                menuRequested = true;
                frameOffset = 0;
                break;
            case 13:
                startActivity(new StringBuffer().append("http://www.studio.example/privacy-notice/?lang=").append(
                        languageCode()).toString());
                break;
            case 14:
                // Continue from state 24: a pending skill message is shown once and ends the
                // command there; otherwise the level is unloaded through state 3 (mode 2) on the
                // way to 22, and the state is saved. From any other state it goes straight to 22.
                if (currentState == 24) {
                    // GuiElement.s_skillMessageShown makes the skill message appear only once. The
                    // return keeps this path from also leaving the screen and playing the closing sound.
                    if (Monster.pickSkill() != -1 && !GuiElement.s_skillMessageShown) {
                        String skillName;
                        playSoundEffect(10);
                        if (!Monster.hasMultipleSkills()) {
                            skillName = getLocalizedString(Monster.pickSkill());
                            GuiElement.showQuestionPopup(-1, -1, GfxUtil.formatText(
                                    getLocalizedString(142), skillName), 17);
                        } else {
                            skillName = getLocalizedString(Monster.pickSkill());
                            GuiElement.showQuestionPopup(-1, -1, GfxUtil.formatText(
                                    getLocalizedString(143), skillName), 17);
                        }
                        // The button and hand sprites are dropped so that the next paint makes
                        // them again.
                        buttonSprite = null;
                        handSprite = null;
                        GuiElement.s_skillMessageShown = true;
                        return;
                    } else {
                        setTarget(3);
                        loadMode = 2;
                        pendingState = 22;
                        RecordStore2.saveState(true);
                    }
                } else {
                    setTarget(22);
                }
                // Sound 9 when the screen is 22 or a popup is open; otherwise the shared sound 10
                // plays.
                if (currentState == 22 || GuiElement.s_inPopup) {
                    soundIdx = 9;
                }
                GuiElement.closePopup();
                break;
            case 15:
                GuiElement.flyTo(true, true);
                soundIdx = 14;
                break;
            // Starts the group holding the chosen level, from that chain's first level, through
            // loader mode 1; if no chain lists the level, currentLevel stays -1.
            case 16:
                currentLevel = -1;
                outer: for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < levelChains[i].length; j++) {
                        if (levelChains[i][j] == GuiElement.s_pendingEventParam) {
                            currentLevel = levelChains[i][0];
                            break outer;
                        }
                    }
                }
                branchIndex = 0;
                abortRequested = false;
                setTarget(3);
                pendingState = 10;
                loadMode = 1;
                // RecordStore2.retries starts over for the new level.
                RecordStore2.retries = 0;
                break;
            // To state 26: directly from 22, otherwise after an unload (mode 2) in state 3.
            case 17:
                if (currentState == 22) {
                    setTarget(26);
                } else {
                    setTarget(3);
                    loadMode = 2;
                    pendingState = 26;
                    GuiElement.closePopup();
                }
                break;
            // A tap on the section that is already selected stays silent.
            case 18:
                if (GuiElement.s_pendingEventParam == GuiElement.getSelectedSection()) {
                    playSound = false;
                } else {
                    soundIdx = 11;
                }
                GuiElement.refreshUpgradeMenu(GuiElement.s_pendingEventParam);
                break;
            // Equips a skill that is owned and equippable (sound 8, then a save); anything else
            // plays sound 11. Tutorial step 1 advances either way.
            case 19:
                if (Monster.ownsSkill(GuiElement.s_pendingEventParam) && Monster.isEquippableSkill(GuiElement.s_pendingEventParam)) {
                    Monster.equippedSkill = GuiElement.s_pendingEventParam;
                    GuiElement.refreshUpgradeMenu(GuiElement.getSelectedSection());
                    RecordStore2.saveState(true);
                    soundIdx = 8;
                } else {
                    soundIdx = 11;
                }
                GuiElement.showItemTooltip();
                if (GuiElement.s_tutorialActive && GuiElement.s_tutorialStep == 1) {
                    GuiElement.advanceTutorial(GuiElement.s_tutorialStep);
                }
                break;
            case 20:
                GuiElement.hideTooltips(GuiElement.getSelectedSection());
                soundIdx = 9;
                if (GuiElement.s_tutorialActive && (GuiElement.s_tutorialStep == 2 || GuiElement.s_tutorialStep == 6)) {
                    GuiElement.advanceTutorial(GuiElement.s_tutorialStep);
                }
                break;
            // Buy: an affordable skill opens a confirm popup whose confirm command is 112, with
            // the skill id as its parameter; otherwise a notice appears with sound 12.
            case 21:
                GuiElement.hideTooltips(GuiElement.getSelectedSection());
                if (Monster.canAffordSkill(GuiElement.s_pendingEventParam)) {
                    int op = Monster.skillCosts[GuiElement.s_pendingEventParam][0];
                    GuiElement.showMessage(GfxUtil.formatText(
                            getLocalizedString(62), getTitle(op)), 112);
                    GuiElement.setPopupConfirmParam(GuiElement.s_pendingEventParam);
                } else {
                    GuiElement.showNoticePopup();
                    soundIdx = 12;
                }
                if (GuiElement.s_tutorialActive && GuiElement.s_tutorialStep == 3) {
                    GuiElement.advanceTutorial(GuiElement.s_tutorialStep);
                }
                break;
            // Sets Monster.specialMode with no sound.
            case 22:
                Monster.specialMode = true;
                playSound = false;
                break;
            // Asks the running cinematic to skip, after which the level tick runs it to its end
            // with sound muted; a cinematic must exist.
            case 23:
                cinematic.skipping = true;
                break;
            case 24:
                setTarget(7);
                break;
            case 25:
                shortcutRequested = true;
                frameOffset = 0;
                break;
            case 26:
                setTarget(10);
                soundIdx = 9;
                break;
            case 27:
                GuiElement.showMessage(57, null, 104, 101);
                break;
            case 28:
                GuiElement.showMessage(58, null, 105, 101);
                break;
            case 30:
                pageRequested = true;
                frameOffset = 0;
                break;
            case 31:
                if (exiting) {
                    exiting = false;
                }
                setTarget(13);
                GuiElement.closePopup();
                break;
            case 32:
                startActivity(new StringBuffer().append("http://www.studio.example/conditions/?lang=").append(
                        languageCode()).toString());
                break;
            // With any group unlocked, a confirmation popup (command 108) comes first; otherwise
            // the game goes straight to 22.
            case 36:
                if (unlockedGroups > 0) {
                    GuiElement.showMessage(63, null, 108, 101);
                    break;
                }
                setTarget(22);
                break;
            case 37:
                GuiElement.showMessage(99, null, 117, 101);
                break;
            case 38:
                setTarget(28);
                break;
            case 39:
                GuiElement.advanceTutorial(GuiElement.s_tutorialStep);
                break;
            case 40:
                GuiElement.refreshUpgradeMenu(GuiElement.s_pendingEventParam);
                break;
            case 33:
                if (currentState == 12) {
                    GuiElement.scrollCredits();
                } else {
                    GuiElement.scrollContent();
                }
                playSound = false;
                break;
            case 34:
                GuiElement.showLanguagePopup();
                playSound = false;
                break;
            case 35:
                GuiElement.showMessage(30, null, 102, 101);
                break;
            case 114:
                GuiElement.showPopup(61, 115);
                break;
            // New game from level 0: the loader runs mode 1 and then enters state 10.
            case 113:
                drawReady = true;
                currentLevel = 0;
                branchIndex = 0;
                abortRequested = false;
                setTarget(3);
                pendingState = 10;
                loadMode = 1;
                break;
            // Language chosen: refresh the texts, close the popup, leave first-run language screen
            // 27 for state 1, and save.
            case 110:
                GuiElement.refreshLanguage(GuiElement.s_pendingEventParam);
                GuiElement.closePopup();
                if (currentState == 27) {
                    setTarget(1);
                }
                RecordStore2.saveLanguage();
                break;
            case 102:
                quitRequested = true;
                frameOffset = 0;
                GuiElement.closePopup();
                break;
            case 101:
                GuiElement.closePopup();
                soundIdx = 9;
                break;
            // Leaves the level by unloading through state 3 (mode 2) on the way to state 22.
            case 107:
                soundIdx = 9;
                setTarget(3);
                loadMode = 2;
                pendingState = 22;
                GuiElement.closePopup();
                break;
            // Clears the sound index entries and requests a restart.
            case 106:
                clearIndex();
                restartRequested = true;
                frameOffset = 0;
                break;
            case 42:
                stopSound(0);
                if (InGamePromo.isZvipAvailable()) {
                    InGamePromo.enterZvip();
                }
                GuiElement.closePopup();
                break;
            case 115:
                setTarget(12);
                GuiElement.closePopup();
                break;
            case 116:
                stopSound(0);
                GuiElement.showPopup(35, 31);
                break;
            // Resets the saved state and skills, then goes to state 22.
            case 108:
                RecordStore2.resetState(true);
                Monster.initSkills();
                setTarget(22);
                GuiElement.closePopup();
                break;
            // Quits to the main menu after an unload in state 3.
            case 105:
                setTarget(3);
                loadMode = 2;
                pendingState = 5;
                GuiElement.closePopup();
                break;
            case 103:
                RecordStore2.resetSettings();
                Monster.initSkills();
                GuiElement.closePopup();
                GuiElement.refreshRecordButton();
                break;
            case 104:
                confirmRequested = true;
                frameOffset = 0;
                GuiElement.closePopup();
                break;
            // Confirmed purchase: sound 27, the skill is bought, tutorial step 4 advances, and the
            // upgrade menu is refreshed.
            case 112:
                soundIdx = 27;
                Monster.purchaseSkill(GuiElement.s_pendingEventParam);
                if (GuiElement.s_tutorialActive && GuiElement.s_tutorialStep == 4) {
                    GuiElement.advanceTutorial(GuiElement.s_tutorialStep);
                }
                GuiElement.refreshUpgradeMenu(GuiElement.getSelectedSection());
                GuiElement.closePopup();
                break;
            // Retry: resumes the saved checkpoint in state 10 when there is one, otherwise
            // restarts the level in place.
            case 117:
                if (RecordStore2.hasSavedState()) {
                    setTarget(10);
                    RecordStore2.restoreGame();
                    restoredFromCheckpoint = true;
                } else {
                    resetLevel(false);
                }
                GuiElement.closePopup();
                break;
            default:
                break;
        }
        // Cases that chose no sound play sound 10.
        if (playSound) {
            playSoundEffect(soundIdx == -1 ? 10 : soundIdx);
        }
    }
    // Steps each ARGB channel of the fade color toward its target and paints it while the target is opaque.
    public static void updateFade() {
        if (fadeActive) {
            if (fadeColor != fadeTargetColor) {
                // Alpha uses the unsigned shift so that a set top bit does not make it negative.
                int a = fadeColor >>> 24;
                int r = (fadeColor >> 16) & 0xFF;
                int g = (fadeColor >> 8) & 0xFF;
                int b = fadeColor & 0xFF;
                int ta = fadeTargetColor >>> 24;
                int tr = (fadeTargetColor >> 16) & 0xFF;
                int tg = (fadeTargetColor >> 8) & 0xFF;
                int tb = fadeTargetColor & 0xFF;
                int da = ta - a;
                if (da != 0) {
                    // A channel closer to its target than fadeStep snaps to it. Example with step
                    // 10: red 250 heading for 255 snaps to 255, while 200 becomes 210.
                    if (GfxUtil.abs(da) < fadeStep) a = ta;
                    else if (da > 0) a += fadeStep;
                    else a -= fadeStep;
                }
                int dr = tr - r;
                if (dr != 0) {
                    if (GfxUtil.abs(dr) < fadeStep) r = tr;
                    else if (dr > 0) r += fadeStep;
                    else r -= fadeStep;
                }
                int dg = tg - g;
                if (dg != 0) {
                    if (GfxUtil.abs(dg) < fadeStep) g = tg;
                    else if (dg > 0) g += fadeStep;
                    else g -= fadeStep;
                }
                int db = tb - b;
                if (db != 0) {
                    if (GfxUtil.abs(db) < fadeStep) b = tb;
                    else if (db > 0) b += fadeStep;
                    else b -= fadeStep;
                }
                fadeColor = a << 24 | r << 16 | g << 8 | b;
            }
            if ((fadeColor & 0xFF000000) != 0) {
                // With the arithmetic shift, -1 means the target alpha is 255, so only fades
                // toward an opaque colour are painted.
                if ((fadeTargetColor >> 24) == -1) {
                    GfxUtil.setColor(fadeColor);
                    GfxUtil
                    .fillRect(0, 0, screenWidth, screenHeight);
                }
            } else {
                // The fade stops only once the current alpha reaches 0. A fade that ends at a
                // nonzero alpha leaves the fade active and keeps repainting each frame.
                fadeActive = false;
            }
        }
    }
    /**
     * Frees every role the slot holds: the action pointer with its attack flags, the stick pointer
     * with its sprite, and the pick pointer. A slot that holds no role is ignored.
     */
    public static final void releasePointer(int i) {
        if (i == actionPointer) {
            attackPending = false;
            leftAttackArea = false;
            actionPointer = -1;
            canAttack = false;
            canDefend = false;
        }
        if (i == stickPointer) {
            stickActive = false;
            stickSprite = null;
            stickPointer = -1;
        }
        if (i == pickPointer) {
            enemyPicked = false;
            pickPointer = -1;
        }
    }
    /**
     * Starts five paints of the countdownB cycle.
     */
    public static void raisePriority() {
        countdownC = 5;
    }
    public static void clearPriority() {
        countdownC = 0;
    }
    public static void unfreezeCamera() {
        cameraFrozen = false;
    }
    @Override
    public final void render() {
        // The screen is cleared to black while busy or in debug mode, except in states 10, 4 and
        // 13.
        if (currentState != 10 && currentState != 4
        && currentState != 13 && (busy || isPowerMax)) {
            GfxUtil.setColor(0);
            GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The current state paints after the optional clear, and the debug overlays then draw on
        // top.
        handleMessage(2);
        if (debugFlags[1]) {
            // Heap use in KB is total minus free; nothing is drawn until sheet 0 has its character
            // map.
            int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
            int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
            if (sheets != null && sheets[0] != null && sheets[0].getCharMap() != null) {
                GfxUtil.setClip(0, 0, screenWidth,
                        screenHeight);
                GfxUtil.setColor(-16777216);
                GfxUtil.fillRect(0, 0, screenWidth, 20);
                GfxUtil.setColor(-1);
                String s = new StringBuffer().append("HEAP = ")
                .append(totalKb - freeKb).append("K").append(" / ").append(totalKb).append(
                        "K").append(
                                "    usetime :").toString();
                String s2;
                // The play time is in milliseconds and is shown as m:ss. 75000 ms shows as 1:15, and
                // 65000 ms is zero-padded to 1:05.
                int seconds = RecordStore2.playTime / 1000;
                int min = seconds / 60;
                int sec = seconds % 60;
                if (sec < 10) {
                    s2 = new StringBuffer().append(min).append(":0").append(
                            sec).toString();
                } else {
                    s2 = new StringBuffer().append(min).append(":").append(
                            sec).toString();
                }
                String s3 = new StringBuffer().append(s).append(s2).toString();
                GfxUtil.drawString(s3, 5, 5, 20);
            }
        }
        if (debugFlags[0]) {
            fpsFrames++;
            long now = System.currentTimeMillis();
            if (now - lastFpsTime > 1000L) {
                // Frames per second over the last window: 31 frames in 1033 ms gives 30.
                fps = 1000 * fpsFrames
                        / (int) (now - lastFpsTime);
                fpsFrames = 0;
                lastFpsTime = now;
            }
            // The FPS bar sits below the heap bar when both are on.
            int y = debugFlags[1] ? 20 : 0;
            if (sheets != null && sheets[0] != null && sheets[0].getCharMap() != null) {
                GfxUtil.setClip(0, 0, screenWidth, screenHeight);
                GfxUtil.setColor(-16777216);
                GfxUtil.fillRect(0, y, screenWidth / 3, 20);
                GfxUtil.setColor(-1);
                String s = new StringBuffer().append("FPS = ")
                .append(fps).toString();
                GfxUtil.drawString(s, 5, y + 5, 20);
            }
        }
    }
    /**
     * Pointers are read first, so the presses handled in updatePointers are visible to this
     * frame's tick.
     */
    @Override
    public final void updateFrame() {
        updatePointers();
        updateTimers();
    }
    /**
     * Does nothing while GfxUtil.suspended is set. Before pausing it frees bank entries whose
     * channel has ended, sends message 5 to the state (the promo state reacts to it), flushes the
     * screen and stops the music.
     */
    @Override
    public final void onPause() {
        if (GfxUtil.suspended) {
            return;
        }
        if (bankCount >= 0) {
            for (int i2 = 0; i2 <= bankCount; i2++) {
                if (bankOffsets[i2] != -1 && SpriteManager.findChannel(bankOffsets[i2]) == -1) {
                    bankOffsets[i2] = -1;
                }
            }
        }
        super.onPause();
        handleMessage(5);
        GfxUtil.flushScreen(true);
        flushDisplay();
        stopMusic();
    }
    /**
     * Does nothing unless GfxUtil.suspended is set. Message 4 makes the level state open the pause
     * menu, and tells the promo state that the interruption is over.
     */
    @Override
    public final void onResume() {
        if (!GfxUtil.suspended) {
            return;
        }
        super.onResume();
        GfxUtil.flushScreen(true);
        flushDisplay();
        handleMessage(4);
    }
    // Dispatch pointer drag to the correct subsystem for the current context.
    @Override
    protected final void pointerDragged(int x, int y) {
        if (currentState == 13) {
            InGamePromo.pointerDragged(x, y);
        }
        super.pointerDragged(x, y);
    }
    /**
     * A slot below 2 is wiped and its roles released at once, so the new gesture does not start
     * with the previous one's drag or release points; updatePointers then records the press.
     */
    @Override
    protected final void pointerPressed(int x, int y) {
        if (currentState == 13) {
            InGamePromo.pointerPressed(x, y);
        }
        super.pointerPressed(x, y);
        if (GfxUtil.pointerSlot < 2) {
            clearTouchSlot(GfxUtil.pointerSlot);
            handlePointerHold(GfxUtil.pointerSlot);
        }
    }
    @Override
    protected final void pointerReleased(int x, int y) {
        if (currentState == 13) {
            InGamePromo.pointerReleased(x, y);
        }
        super.pointerReleased(x, y);
    }

    /**
     * Dispatches one message to the current state in currentState. Any exception is logged with the
     * message and state ids and then swallowed, so a failing handler stops that message only and
     * the game keeps running.
     */
    private void handleMessage(int messageId) {
        try {
            // State -2 only switches sound on when it is entered.
            if (currentState == -2) {
                if (messageId == 0) { //ENTER
                    soundOn = true;
                }
            } else if (currentState == 1) {
                // State 1, boot: steps 1 to 7 run one per tick (text, pack /4 with sheets 0 to 2,
                // closing the pack), and the game moves to state 2 once past step 7 and 3000 ms
                // in.
                if (messageId == 0) { //ENTER
                    loadStep = 0;
                }
                if (messageId == 1) { //TICK
                    loadStep++;
                    switch (loadStep) {
                        case 1:
                            GfxUtil.loadText(new StringBuffer().append("/").append(GfxUtil.getLanguageFile(currentLanguage)).toString(), 0);
                            break;
                        case 2:
                            GfxUtil.openPack("/4");
                            ensureSprite(0);
                            break;
                        case 3:
                            ensureSprite(1);
                            break;
                        case 4:
                            ensureSprite(2);
                            break;
                        case 7:
                            GfxUtil.closePack();
                            break;
                        default:
                            break;
                    }
                    if (loadStep > 7 && stateTime > 3000) {
                        setTarget(2);
                    }
                }
                if (messageId == 3) { //EXIT
                    loadStep = 0;
                    // Sheet 5 is released when the boot screen ends.
                    releaseSprite(5);
                }
            } else if (currentState == 2) {
                // State 2, splash: step 2 gives font sheets 0 to 2 the character map from pack /2,
                // and step 3 empties the sound index and loads sound 0 from pack /0; after 4000 ms
                // it moves to startup state 4.
                if (messageId == 0) { //ENTER
                    loadStep = 0;
                }
                if (messageId == 1) { //TICK
                    loadStep++;
                    switch (loadStep) {
                        case 2:
                            GfxUtil.openPack("/2");
                            short charMap[] = (short[]) GfxUtil.readResource(0);
                            GfxUtil.closePack();
                            sheets[0].setCharMap(charMap);
                            setFontSpacing(0);
                            sheets[1].setCharMap(charMap);
                            setFontSpacing(1);
                            sheets[2].setCharMap(charMap);
                            setFontSpacing(2);
                            break;
                        case 3:
                            for (int k = 0; k < bankOffsets.length; k++) {
                                bankOffsets[k] = -1;
                            }

                            bankCount = -1;
                            GfxUtil.openPack("/0");
                            SpriteManager.init(90);
                            loadSoundEntry(0);
                            break;
                        default:
                            break;
                    }

                    if (loadStep > 3 && stateTime > 4000) {
                        setTarget(4);
                    }
                }
                if (messageId == 2) { //PAINT
                    GfxUtil.setColor(0xe60012);
                    GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (messageId == 3) { //EXIT
                    loadStep = 0;
                    // Sheet 7 is released when the splash ends.
                    releaseSprite(7);
                }
            } else if (currentState == 3) {
                // State 3, loader: runs runStep once per tick for the loadMode that the caller set
                // before setTarget(3).
                if (messageId == 0) { //ENTER
                    initLoader();
                    stopSound(0);
                }
                if (messageId == 1) { //TICK
                    // pendingState 10 is the in-place level reload. It goes on as soon as loadDone
                    // is set, saves, and clears loading, without waiting for a key. Every other
                    // destination waits for leaveWhenLoaded together with loadDone.
                    if (pendingState == 10) {
                        if (loadDone) {
                            setTarget(pendingState);
                            pendingState = -1;
                            RecordStore2.saveState(true);
                            setLoading(false);
                        }
                        runStep();
                    } else {
                        runStep();
                    }
                    if (leaveWhenLoaded && loadDone) {
                        if (pendingState != 10) {
                            // A transition plays when leaving the state reached with loadMode
                            // 2, unless the destination is 5.
                            if (loadMode == 2 && pendingState != 5) {
                                startMusic(0);
                            }
                            setTarget(pendingState);
                            pendingState = -1;
                        }
                        // leaveWhenLoaded is cleared even when pendingState is 10, so a press made during a
                        // reload does not carry over.
                        leaveWhenLoaded = false;
                    }
                }
                if (messageId == 2) { //PAINT
                    if (abortRequested) {
                        GfxUtil.setColor(0);
                        GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                    }
                }
                if (messageId == 3) { //EXIT
                    // loadMode 3 makes further runStep calls do nothing until a caller picks a
                    // mode again.
                    loadMode = 3;
                    releaseSprite(8);
                }
            } else if (currentState == 4) {
                // State 4, startup load: mode 0 loads sheets and sounds and initialises the promo.
                if (messageId == 0) { //ENTER
                    loadMode = 0;
                    initLoader();
                }
                if (messageId == 1) { //TICK
                    runStep();
                    // Leaves for state 5 only after loadDone is set and the state has run for
                    // more than 6000 ms.
                    if (loadDone && stateTime > 6000) {
                        setTarget(5);
                    }
                }
            } else if (currentState == 5) {
                // State 5, main menu: the title music starts unless the game comes from 22, 6, 28
                // or 13, and after the end of the game (exiting) the title track restarts.
                if (messageId == 0) { //ENTER
                    if (previousState != 22 && previousState != 6 && previousState != 28 && previousState != 13) {
                        startSound(0);
                    }
                    drawReady = false;
                    if (exiting) {
                        playTitleTheme();
                        exiting = false;
                    }
                }
            } else if (currentState == 7) {
                // State 7, pause: sounds and music stop and the shake resets; with debug flag 17,
                // a tap on buttonRectC restores the checkpoint or restarts the level.
                if (messageId == 0) { //ENTER
                    stopSound(3);
                    stopMusic();
                    resetShake();
                    Actor.releaseCache(8);
                }
                if (messageId == 3) { //EXIT
                    stopSound(4);
                }
                if (messageId == 1) { //TICK
                    if (debugFlags[17] && GfxUtil.isTouchDown() && isTouchIn(buttonRectC)) {
                        if (RecordStore2.hasSavedState()) {
                            setTarget(10);
                            RecordStore2.restoreGame();
                            restoredFromCheckpoint = true;
                        } else {
                            resetLevel(false);
                        }
                    }
                }
            } else if (currentState == 10) {
                // State 10, play.
                if (messageId == 0) { //ENTER
                    // Time spent outside play since the last exit or suspend is added to
                    // pausedTime.
                    if (pauseStart != 0L) {
                        pausedTime += System.currentTimeMillis() - pauseStart;
                        pauseStart = 0L;
                    }
                    // All six scroll layers are marked for redraw.
                    for (int i = 0; i < 6; i++) {
                        SpriteManager.invalidateLayer(i);
                    }

                    // Music is chosen again on entry, except when returning from state 7 without
                    // bannerShown, for the listed level and branch pairs, and right after a
                    // checkpoint restore. A selected track of -1 means use the group's entry in
                    // groupTracks, where -1 means no change.
                    if ((previousState != 7 || bannerShown) && (currentLevel != 6 || branchIndex != 1)
                            && (currentLevel != 7 || branchIndex != 0) && (currentLevel != 10 || branchIndex != 0)
                            && (currentLevel != 9 || branchIndex != 0) && (currentLevel != 8 || branchIndex != 0)
                            && (currentLevel != 12 || branchIndex != 0) && !restoredFromCheckpoint) {
                        if (selectedTrack != -1) {
                            playTrack(selectedTrack);
                        } else {
                            int track = groupTracks[findGroup(currentLevel)];
                            if (track != -1) {
                                playTrack(track);
                            }
                        }
                        bannerShown = false;
                    }
                    // The checkpoint mark lasts for this one entry only.
                    restoredFromCheckpoint = false;
                    // Play is not a loading state, so loadMode 3 keeps runStep idle.
                    loadMode = 3;
                    resetDisplay();
                    resetCamera();
                }
                tick: {
                    if (messageId == 1) { //TICK
                        // Tutorial modes and buffs advance on every tick, even without input.
                        Monster.tickMode();
                        Monster.tickBuffs();
                        // The button-control state is rebuilt from scratch on every tick below.
                        if (isButtonControls()) {
                            attackReady = false;
                            attackMode = -1;
                            canPick = false;
                            canDrop = false;
                        }
                        hovering = false;
                        // Input is taken only with a player present, no cinematic running and the
                        // letterbox fully open.
                        if (selectable() && !isLetterboxed()) {
                            // On the flagged level, input is reduced to four directions, given by
                            // swipes or arrow keys.
                            if (isStateActive()) {
                                if (!isKeypadOnly(1)) {
                                    // Swipe control, used when isKeypadOnly(1) is false. A swipe
                                    // from the pointer's current position toward its recorded end
                                    // point picks a direction and completes the matching tutorial
                                    // step.
                                    if (attackPending && getPathValue(actionPointer, 2) != -1) {
                                        int l = getPathValue(actionPointer, 2);
                                        int i1 = getPathValue(actionPointer, 3);
                                        int j1 = GfxUtil.pointerX(actionPointer);
                                        int k1 = GfxUtil.pointerY(actionPointer);
                                        int direction = 0;
                                        // A swipe counts only when it is longer than 20 units.
                                        // GfxUtil.angle gives a value on a 256-step circle, cut into
                                        // four 64-wide sectors. The sector centred on 0 is 24
                                        // (action 4), 64 is 25 (action 16), 128 is 26 (action 2),
                                        // and 192 is 23 (action 8). These match the arrow keys and
                                        // the stickAngle values set for held keys.
                                        if (Actor.distance(l - j1, i1 - k1) > 20) {
                                            stickAngle = GfxUtil.angle(l - j1, i1 - k1);
                                            if (stickAngle < 32 || stickAngle >= 224) {
                                                direction = 24;
                                            }
                                            if (stickAngle >= 32 && stickAngle < 96) {
                                                direction = 25;
                                            }
                                            if (stickAngle >= 96 && stickAngle < 160) {
                                                direction = 26;
                                            }
                                            if (stickAngle >= 160 && stickAngle < 224) {
                                                direction = 23;
                                            }
                                        }
                                        if (direction != 0) {
                                            if (direction == 23) {
                                                // Each direction needs its own tutorial step to be
                                                // allowed. Having both Monster.modeDone[10] and [11] set lets
                                                // every direction through.
                                                if (Monster.isModeRunning(12) || Monster.modeDone[10] && Monster.modeDone[11]) {
                                                    Monster.addFlag(8);
                                                    Monster.markModeFinishing(12);
                                                }
                                            } else if (direction == 24) {
                                                if (Monster.isModeRunning(11) || Monster.modeDone[11] && Monster.modeDone[10]) {
                                                    Monster.addFlag(4);
                                                    Monster.markModeFinishing(11);
                                                }
                                            } else if (direction == 25) {
                                                if (Monster.isModeRunning(13) || Monster.modeDone[10] && Monster.modeDone[11]) {
                                                    Monster.addFlag(16);
                                                    Monster.markModeFinishing(13);
                                                }
                                            } else if (direction == 26 && (Monster.isModeRunning(10) || Monster.modeDone[10] && Monster.modeDone[11])) {
                                                Monster.addFlag(2);
                                                Monster.markModeFinishing(10);
                                            }
                                        }
                                    }
                                } else if (GfxUtil.getPressedKey() != -1) {
                                    if (GfxUtil.isKeyPressed(3) || GfxUtil.isKeyPressed(10)) {
                                        if (Monster.isModeRunning(10) || Monster.modeDone[10] && Monster.modeDone[11]) {
                                            Monster.addFlag(2);
                                            lastDirection = 26;
                                        }
                                    } else if (GfxUtil.isKeyPressed(4) || GfxUtil.isKeyPressed(12)) {
                                        if (Monster.isModeRunning(11) || Monster.modeDone[11] && Monster.modeDone[10]) {
                                            Monster.addFlag(4);
                                            lastDirection = 24;
                                        }
                                    } else if (GfxUtil.isKeyPressed(1) || GfxUtil.isKeyPressed(8)) {
                                        if (Monster.isModeRunning(12) || Monster.modeDone[10] && Monster.modeDone[11]) {
                                            Monster.addFlag(8);
                                            lastDirection = 23;
                                        }
                                    } else if ((GfxUtil.isKeyPressed(2) || GfxUtil.isKeyPressed(14))
                                            && (Monster.isModeRunning(13) || Monster.modeDone[10] && Monster.modeDone[11])) {
                                        Monster.addFlag(16);
                                        lastDirection = 25;
                                    }
                                }
                            } else {
                                if (isButtonControls()) {
                                    // In attack state the attack button shows frame 56 (mode 1).
                                    if (player.isAttackState()) {
                                        attackReady = true;
                                        attackMode = 1;
                                    } else if (!player.isDashing() && !player.isAiming()) {
                                        attackReady = true;
                                        attackMode = -1;
                                        // While carrying: mode 0 outside states 49 and 50 (or
                                        // while a mode other than 14 runs) when no mode, mode 1 or
                                        // mode 24 is active, otherwise -1; mode 2 in states 49 or
                                        // 50. Defend is offered unless blocked, and canPick needs
                                        // a pending target or one of the listed player states.
                                        if (Monster.isCarrying()) {
                                            if (!Actor.player.isState(49) && !Actor.player.isState(50)
                                                    || Monster.isModeActive() && !Monster.isModeRunning(14)) {
                                                if (!Monster.isModeActive() || Monster.isModeRunning(1) || Monster.isModeRunning(24)) {
                                                    attackMode = 0;
                                                }
                                            } else {
                                                attackMode = 2;
                                            }
                                            canDrop = true;
                                            if (!Actor.isBlocked() && !player.isState(49) && !player.isState(50)
                                                    && (!Monster.isModeActive() || Monster.isModeRunning(4) || Monster.isModeRunning(6))) {
                                                if (player.pendingTarget != null || player.isState(0) || player.isState(2)
                                                        || player.state >= 13 && player.state <= 17) {
                                                    canPick = true;
                                                }
                                            } else {
                                                canDrop = false;
                                            }
                                        } else if (Monster.isModeActive() && !Monster.isModeRunning(9) || Actor.player.isState(32)
                                                || Actor.specialAmmo <= 0 && player.ammo <= 0 && !player.isState(38)
                                                || Monster.attackCooldown > 0) {
                                            // Not carrying and unable to shoot now (a mode, state
                                            // 32, no ammo, or a cooldown): with no mode and no
                                            // companion, mode 1 when free and 0 when busy or in
                                            // state 8; otherwise the mode stays -1.
                                            if (!Monster.isModeActive() && player.companion == null) {
                                                if (!Actor.player.isBusy() && !player.isState(8)) {
                                                    attackMode = 1;
                                                } else {
                                                    attackMode = 0;
                                                }
                                            }
                                        } else {
                                            // Able to shoot: mode 2.
                                            attackMode = 2;
                                        }
                                        if (attackMode == 1 && Actor.player.isBusy()) {
                                            attackMode = 0;
                                        }
                                        // Only modes 0 to 2 keep the button visible.
                                        if (attackMode != 0 && attackMode != 1 && attackMode != 2) {
                                            attackReady = false;
                                        }
                                    }
                                }
                                // In attack state, releasing key 5 or 11, a new press in
                                // hitBounds[8] (buttons) or a new action press (touch) fires flag
                                // 8192 and ends auto fire; a press in hitBounds[7] or a stick drag
                                // gives flag 0x10000.
                                if (player.isAttackState()) {
                                    if (GfxUtil.getReleasedKey() != -1 && (GfxUtil.isKeyReleased(5) || GfxUtil.isKeyReleased(11))) {
                                        Monster.addFlag(8192);
                                        Monster.markModeFinishing(19);
                                        Actor.autoFire = false;
                                    }
                                    if (isButtonControls()) {
                                        // The fire path is taken only on a new press inside
                                        // hitBounds[8] by either slot and, while a mode is active,
                                        // only when mode 19 runs; every other case tests
                                        // hitBounds[7] for flag 0x10000 instead.
                                        if (Monster.isModeActive() && (!Monster.isModeActive() || !Monster.isModeRunning(19))
                                                || (!newPress[0] || !isPressedInBox(0, hitBounds[8]))
                                                && (!newPress[1] || !isPressedInBox(1, hitBounds[8]))) {
                                            if ((!Monster.isModeActive() || Monster.isModeActive() && Monster.isModeRunning(18))
                                                    && (isHeldIn(hitBounds[7]) || checkPathRect(1, hitBounds[7]))) {
                                                Monster.addFlag(0x10000);
                                                Monster.markModeFinishing(18);
                                            }
                                        } else {
                                            Monster.addFlag(8192);
                                            Monster.markModeFinishing(19);
                                            Actor.autoFire = false;
                                        }
                                    } else {
                                        if (attackPending && !isKeypadOnly(1) && newPress[actionPointer]) {
                                            Monster.addFlag(8192);
                                            Monster.markModeFinishing(19);
                                            Actor.autoFire = false;
                                        }
                                        if (stickActive && getPathValue(stickPointer, 2) != -1) {
                                            Monster.addFlag(0x10000);
                                            Monster.markModeFinishing(18);
                                        }
                                    }
                                } else if (player.isDashing()) {
                                    // While dashing in states 52 or 57, a press on an actor with
                                    // uid 30 other than the companion picks it. Screen coordinates
                                    // become world ones as cameraX + (x << 8), so a press at x 100
                                    // tests cameraX + 25600.
                                    if (actionPointer != -1 && (player.isState(52) || player.isState(57))) {
                                        for (int i2 = 0; i2 < Actor.actorCount; i2++) {
                                            if (Actor.actors[i2] != null && Actor.actors[i2].uid == 30 && Actor.actors[i2] != player.companion) {
                                                int box[] = Actor.actors[i2].bodyRect;
                                                if (Actor.pointInRect(cameraX + (getPathValue(actionPointer, 0) << 8),
                                                        cameraY + (getPathValue(actionPointer, 1) << 8), box)) {
                                                    Monster.addFlag(0x40000000);
                                                    player.target = Actor.actors[i2];
                                                    break;
                                                }
                                            }
                                        }

                                    }
                                } else if (player.isAiming()) {
                                    // While aiming, a drag point outside GUI element 0's hit box
                                    // becomes the aim point in vars 26 and 27, in world fixed
                                    // point.
                                    if (actionPointer != -1 && attackPending && getPathValue(actionPointer, 2) != -1
                                            && !checkPathRect(actionPointer, GuiElement.getElement(0).m_hitBox)) {
                                        player.vars[26] = cameraX + (getPathValue(actionPointer, 2) << 8);
                                        player.vars[27] = cameraY + (getPathValue(actionPointer, 3) << 8);
                                        Monster.addFlag(0x80000000);
                                    }
                                } else if (Monster.movementLocked) {
                                    // A locked movement fires flag 0x10000 once and unlocks.
                                    Monster.addFlag(0x10000);
                                    Monster.movementLocked = false;
                                } else {
                                    // On release of the pick pointer, isNearPointer decides
                                    // between firing flag 8192 and dropping player.target.
                                    if (enemyPicked && GfxUtil.isPointerReleased(pickPointer)) {
                                        if (isNearPointer(pickPointer)) {
                                            Monster.addFlag(8192);
                                        } else {
                                            player.target = null;
                                        }
                                    }
                                    // Action input: in touch mode a pending attack that has not
                                    // left the area, under buttons a press on attack or defend;
                                    // never on keypad-only devices.
                                    if ((!isButtonControls() && attackPending && !leftAttackArea || isButtonControls() && (canAttack || canDefend))
                                            && !isKeypadOnly(1)) {
                                        // While carrying, a release decides between the trigger
                                        // and a drop or take, a long hold gives 0x20000, and
                                        // otherwise a drag may take the target or swipe.
                                        if (Monster.isCarrying()) {
                                            if (GfxUtil.isPointerReleased(actionPointer)) {
                                                if (isTriggerHeld()) {
                                                    Monster.addFlag(0x40000);
                                                } else {
                                                    boolean takeTarget;
                                                    if (!Actor.isBlocked() && isButtonControls()) {
                                                        if (Monster.isOtherModeActive(4) && Monster.isOtherModeActive(6) || player.isState(23)) {
                                                            takeTarget = false;
                                                        } else if (canDefend && canPick && testBounds(getPathValue(actionPointer, 6),
                                                                getPathValue(actionPointer, 7), hitBounds[6])) {
                                                            if (player.pendingTarget != null) {
                                                                player.target = player.pendingTarget;
                                                            }
                                                            takeTarget = true;
                                                        } else {
                                                            takeTarget = false;
                                                        }
                                                    } else {
                                                        takeTarget = false;
                                                    }
                                                    if (takeTarget) {
                                                        Monster.markModeFinishing(4);
                                                        Monster.markModeFinishing(6);
                                                        Monster.addFlag(0x4000);
                                                    } else if (!(Monster.isOtherModeActive(1) && Monster.isOtherModeActive(24)
                                                            || player.target == null && !Monster.isCarrying() || player.isState(23))
                                                            && (!isButtonControls() && isNearPointer(actionPointer)
                                                            || canAttack && attackMode == 0 && attackReady
                                                            && testBounds(getPathValue(actionPointer, 6), getPathValue(actionPointer, 7), hitBounds[5]))) {
                                                        Monster.markModeFinishing(1);
                                                        Monster.addFlag(8192);
                                                    } else if (player.isState(49)) {
                                                        Monster.markModeFinishing(14);
                                                        Monster.addFlag(8192);
                                                    }
                                                }
                                            } else if (!player.isState(68) && !player.isState(69) && !player.isState(70)
                                                    && getPathValue(actionPointer, 5) > 16 * Actor.scale && (canAttack || attackPending)) {
                                                // Held in place longer than 16 * Actor.scale ms
                                                // (column 5) outside states 68 to 70.
                                                Monster.addFlag(0x20000);
                                            } else {
                                                boolean takeDragTarget;
                                                if (!Actor.isBlocked() && !isButtonControls()) {
                                                    if (Monster.isOtherModeActive(4) && Monster.isOtherModeActive(6) || player.isState(23)) {
                                                        takeDragTarget = false;
                                                    } else if (actionPointer != -1 && (getPathValue(actionPointer, 2) != -1 || getPathValue(actionPointer, 6) != -1)
                                                            && (player.pendingTarget != null && player.isState(0) || player.isState(2)
                                                            || player.state >= 13 && player.state <= 17)) {
                                                        // The release point is preferred, with the drag
                                                        // point as fallback.
                                                        int releaseX = getPathValue(actionPointer, 6) != -1 ? getPathValue(actionPointer, 6) : getPathValue(actionPointer, 2);
                                                        int releaseY = getPathValue(actionPointer, 7) != -1 ? getPathValue(actionPointer, 7) : getPathValue(actionPointer, 3);
                                                        boolean awayFromAttack = Actor.distance(GfxUtil.abs(releaseX - attackTargetX), GfxUtil.abs(releaseY - attackTargetY)) > 20;
                                                        if (Actor.distance(GfxUtil.abs(releaseX - getPathValue(actionPointer, 0)), GfxUtil.abs(releaseY - getPathValue(actionPointer, 1))) > 20 || awayFromAttack) {
                                                            if (player.pendingTarget != null) {
                                                                player.target = player.pendingTarget;
                                                            }
                                                            takeDragTarget = true;
                                                        } else {
                                                            takeDragTarget = false;
                                                        }
                                                    } else {
                                                        takeDragTarget = false;
                                                    }
                                                } else {
                                                    takeDragTarget = false;
                                                }
                                                if (takeDragTarget) {
                                                    Monster.markModeFinishing(4);
                                                    Monster.markModeFinishing(6);
                                                    Monster.addFlag(0x4000);
                                                } else if (checkTarget()) {
                                                    Monster.addFlag(0x8000);
                                                }
                                            }
                                        } else if (!isButtonControls()) {
                                            if (newPress[actionPointer]) {
                                                Monster.addFlag(0x40000000);
                                            } else if (GfxUtil.isPointerReleased(actionPointer)) {
                                                if (isTriggerHeld()) {
                                                    Monster.addFlag(0x40000);
                                                } else {
                                                    Monster.addFlag(8192);
                                                }
                                            } else if (checkTarget()) {
                                                Monster.addFlag(0x8000);
                                            } else if (getPathValue(actionPointer, 5) > 300) {
                                                Monster.addFlag(0x80000000);
                                            }
                                        } else if (attackReady && canAttack) {
                                            if (newPress[actionPointer] && testBounds(getPathValue(actionPointer, 0), getPathValue(actionPointer, 1), hitBounds[5])) {
                                                Monster.addFlag(0x40000000);
                                            } else if (GfxUtil.isPointerReleased(actionPointer)) {
                                                if (testBounds(getPathValue(actionPointer, 6), getPathValue(actionPointer, 7), hitBounds[5])) {
                                                    if (isTriggerHeld()) {
                                                        Monster.addFlag(0x40000);
                                                    } else {
                                                        Monster.addFlag(8192);
                                                    }
                                                }
                                            } else if (getPathValue(actionPointer, 5) > 300) {
                                                Monster.addFlag(0x80000000);
                                            }
                                        }
                                    }
                                    if (stickSprite != null) {
                                        stickSprite.advance(GfxUtil.frameTime);
                                    }
                                    if (stickActive) {
                                        hovering = true;
                                        if (getPathValue(stickPointer, 2) != -1) {
                                            int k4 = getPathValue(stickPointer, 0);
                                            int l4 = getPathValue(stickPointer, 1);
                                            int i5 = getPathValue(stickPointer, 2);
                                            int j5 = getPathValue(stickPointer, 3);
                                            int k5 = i5 - k4;
                                            int l5 = j5 - l4;
                                            int i6 = GfxUtil.abs(k5);
                                            int j6 = GfxUtil.abs(l5);
                                            if (Actor.distance(k5, l5) > 25) {
                                                Monster.markModeFinishing(0);
                                                Monster.addFlag(1);
                                                stickAngle = GfxUtil.angle(k5, l5);
                                                if (k5 < 0 && l5 < 0) {
                                                    if (i6 > j6 << 1) {
                                                        Monster.addFlag(2);
                                                    } else if (j6 > i6 << 1) {
                                                        Monster.addFlag(8);
                                                    } else {
                                                        Monster.addFlag(32);
                                                    }
                                                    if (i6 > j6) {
                                                        Monster.addFlag(0x200);
                                                    } else {
                                                        Monster.addFlag(0x800);
                                                    }
                                                } else if (k5 < 0 && l5 > 0) {
                                                    if (i6 > j6 << 1) {
                                                        Monster.addFlag(2);
                                                    } else if (j6 > i6 << 1) {
                                                        Monster.addFlag(16);
                                                    } else {
                                                        Monster.addFlag(64);
                                                    }
                                                    if (i6 > j6) {
                                                        Monster.addFlag(0x200);
                                                    } else {
                                                        Monster.addFlag(0x1000);
                                                    }
                                                } else if (k5 > 0 && l5 > 0) {
                                                    if (i6 > j6 << 1) {
                                                        Monster.addFlag(4);
                                                    } else if (j6 > i6 << 1) {
                                                        Monster.addFlag(16);
                                                    } else {
                                                        Monster.addFlag(0x100);
                                                    }
                                                    if (i6 > j6) {
                                                        Monster.addFlag(0x400);
                                                    } else {
                                                        Monster.addFlag(0x1000);
                                                    }
                                                } else if (k5 > 0 && l5 < 0) {
                                                    if (i6 > j6 << 1) {
                                                        Monster.addFlag(4);
                                                    } else if (j6 > i6 << 1) {
                                                        Monster.addFlag(8);
                                                    } else {
                                                        Monster.addFlag(0x80);
                                                    }
                                                    if (i6 > j6) {
                                                        Monster.addFlag(0x400);
                                                    } else {
                                                        Monster.addFlag(0x800);
                                                    }
                                                } else if (k5 == 0) {
                                                    if (l5 > 0) {
                                                        Monster.addFlag(16);
                                                    } else {
                                                        Monster.addFlag(8);
                                                    }
                                                } else if (l5 == 0) {
                                                    if (k5 > 0) {
                                                        Monster.addFlag(4);
                                                    } else {
                                                        Monster.addFlag(2);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (Actor.inputBlockTicks == 0) {
                                        if (GfxUtil.getPressedKey() != -1) {
                                            if (player.isState(8)) {
                                                if (GfxUtil.isKeyPressed(1) || GfxUtil.isKeyPressed(8)) {
                                                    Monster.addFlag(32768);
                                                    lastDirection = 23;
                                                } else if (GfxUtil.isKeyPressed(2) || GfxUtil.isKeyPressed(14)) {
                                                    Monster.addFlag(32768);
                                                    lastDirection = 25;
                                                } else if (GfxUtil.isKeyPressed(3) || GfxUtil.isKeyPressed(10)) {
                                                    Monster.addFlag(32768);
                                                    lastDirection = 26;
                                                } else if (GfxUtil.isKeyPressed(4) || GfxUtil.isKeyPressed(12)) {
                                                    Monster.addFlag(32768);
                                                    lastDirection = 24;
                                                }
                                            }
                                        } else if (GfxUtil.getHeldKey() != -1) {
                                            if (GfxUtil.isKeyHeld(9)) {
                                                Monster.addFlag(1);
                                                Monster.addFlag(32);
                                                stickAngle = 224;
                                            } else if (GfxUtil.isKeyHeld(1) || GfxUtil.isKeyHeld(8)) {
                                                Monster.addFlag(1);
                                                Monster.addFlag(8);
                                                Monster.addFlag(2048);
                                                stickAngle = 192;
                                            } else if (GfxUtil.isKeyHeld(15)) {
                                                Monster.addFlag(1);
                                                Monster.addFlag(128);
                                                stickAngle = 32;
                                            } else if (GfxUtil.isKeyHeld(3) || GfxUtil.isKeyHeld(10)) {
                                                Monster.addFlag(1);
                                                Monster.addFlag(2);
                                                Monster.addFlag(512);
                                                stickAngle = 128;
                                            } else if (GfxUtil.isKeyHeld(4) || GfxUtil.isKeyHeld(12)) {
                                                Monster.addFlag(1);
                                                Monster.addFlag(4);
                                                Monster.addFlag(1024);
                                                stickAngle = 0;
                                            } else if (GfxUtil.isKeyHeld(7)) {
                                                Monster.addFlag(1);
                                                Monster.addFlag(64);
                                                stickAngle = 160;
                                            } else if (GfxUtil.isKeyHeld(2) || GfxUtil.isKeyHeld(14)) {
                                                Monster.addFlag(1);
                                                Monster.addFlag(16);
                                                Monster.addFlag(4096);
                                                stickAngle = 64;
                                            } else if (GfxUtil.isKeyHeld(13)) {
                                                Monster.addFlag(1);
                                                Monster.addFlag(256);
                                                stickAngle = 32;
                                            }
                                        } else if (GfxUtil.getReleasedKey() != -1 && (GfxUtil.isKeyReleased(5) || GfxUtil.isKeyReleased(11))) {
                                            if (Monster.isCarrying()) {
                                                Monster.addFlag(8192);
                                            } else {
                                                Monster.addFlag(0x40000000);
                                            }
                                        }
                                    }
                                    // The last attack point is remembered only while the pointer has
                                    // not left the attack area. The pick test above compares against it.
                                    if (attackPending && !leftAttackArea && getPathValue(actionPointer, 2) != -1) {
                                        attackTargetX = getPathValue(actionPointer, 2);
                                        attackTargetY = getPathValue(actionPointer, 3);
                                    }
                                }
                                newPress[0] = false;
                                newPress[1] = false;
                                if (buttonSprite != null) {
                                    buttonSprite.advance(GfxUtil.frameTime);
                                }
                            }
                        }
                        RecordStore2.playTime = (int) (System.currentTimeMillis() - levelStartTime - pausedTime);
                        if (Actor.shakeTimer > 0) {
                            Actor.shakeTimer--;
                            if (Actor.shakeTimer == 0) {
                                Actor.endShake();
                            }
                        }
                        Actor.updateEffects();
                        if (debugFlags[6] || stageComplete) {
                            // find the level that follows currentLevel in its chain
                            int k6 = 0;
                            int l3;
                            search: while (true) {
                                if (k6 >= 8) {
                                    l3 = -1;
                                    break;
                                }
                                int i7 = 0;
                                int k7 = levelChains[k6].length;
                                for (int k8 = 0; k8 < k7; k8++) {
                                    if (levelChains[k6][k8] == currentLevel) {
                                        if (k8 == k7 - 1) {
                                            branchIndex = 0;
                                            l3 = k6 + 1;
                                            break search;
                                        }
                                        if (branchIndex == i7) {
                                            byte next = levelChains[k6][k8 + 1];
                                            branchIndex = 0;
                                            for (int i8 = 0; i8 < k8 + 1; i8++) {
                                                if (next == levelChains[k6][i8]) {
                                                    branchIndex++;
                                                }
                                            }
                                            l3 = next;
                                            break search;
                                        }
                                        i7++;
                                    }
                                }
                                k6++;
                            }

                            // The next level is in the same group, so it is reloaded in place
                            // through state 3. pendingState 10 makes state 3 save and return to state
                            // 10 by itself once loadDone is set, with no key press needed.
                            // abortRequested makes state 3 paint a black screen while this happens. A
                            // different group goes through transition state 16 instead.
                            if (findGroup(currentLevel) == findGroup(l3)) {
                                abortRequested = true;
                                currentLevel = l3;
                                flagBits |= 8;
                                RecordStore2.saveGame();
                                stageComplete = false;
                                // The order matters. The target is set and the level is loaded
                                // before pendingState and loadMode are set for state 3, and actors
                                // are reset and respawned last.
                                setTarget(3);
                                unloadLevel();
                                pendingState = 10;
                                loadMode = 1;
                                Actor.resetAll();
                                spawnEntities();
                            } else {
                                branchIndex = 0;
                                abortRequested = false;
                                startMusic(4);
                                setTarget(16);
                            }
                            debugFlags[6] = false;
                        } else if (levelFailed) {
                            // Leaving for state 15 waits until the letterbox has reached full
                            // height again, which happens at letterboxTimer 15.
                            if (!letterboxOpening && letterboxTimer <= 15) {
                                setTarget(15);
                            } else if (letterboxOpening) {
                                closeLetterbox();
                                markBusy();
                            }
                        } else {
                            cinematicRunning = false;
                            if (cinematic != null && cinematic.isRunning()) {
                                cinematic.update(GfxUtil.frameTime);
                                // The update above can clear cinematic, so it is checked again
                                // before any method is called on it.
                                if (cinematic == null) {
                                    break tick;
                                }
                                if (cinematic.isEnded()) {
                                    cinematic = null;
                                } else if (cinematic.skipping) {
                                    // run the rest of the cutscene at once without drawing it
                                    boolean wasSoundOn = soundOn;
                                    soundOn = false;
                                    if (messageBox != null) {
                                        messageBox.clear();
                                        messageBox = null;
                                        if (cinematic != null && cinematic.isPaused()) {
                                            cinematic.resume();
                                        }
                                    }
                                    while (!cinematic.isEnded()) {
                                        cinematic.update(GfxUtil.frameTime);
                                    }
                                    soundOn = wasSoundOn;
                                    cinematic = null;
                                    GfxUtil.flushInput();
                                    unfreezeCamera();
                                } else {
                                    cinematicRunning = true;
                                }
                            }
                            // A level entered while a cinematic was below frame 10 left the letterbox
                            // closed; it opens as soon as openLetterbox allows it.
                            if (!letterboxOpening && letterboxTimer <= 15) {
                                openLetterbox();
                            }
                            updateCamera();
                            Actor.commitSpawns();
                            Actor.updateAll(Actor.actors, Actor.actorCount);
                            Actor.removeDead();
                            if (debugFlags[12] && GfxUtil.isTouchDown() && isTouchIn(buttonRectB)) {
                                for (int l6 = 0; l6 < Actor.actorCount; l6++) {
                                    Actor actor = Actor.actors[l6];
                                    if (actor.isAlive() && actor.isEnemy() && actor.isOnScreen()) {
                                        if (actor.isBoss()) {
                                            actor.actionTimer = 0;
                                            actor.setState(0x59);
                                        } else {
                                            actor.damage(10000);
                                        }
                                    }
                                }

                            }
                            Monster.clearFlagBits();
                            if (debugFlags[18] && GfxUtil.isTouchDown() && isTouchIn(buttonRectD)) {
                                fastMove = !fastMove;
                            }
                        }
                    }
                }
                if (messageId == 2) { //PAINT
                    GfxUtil.setClip(0, 0, screenWidth, screenHeight);
                    Actor.beginDraw();
                    boolean skipWorld;
                    if (bannerTimer < 0) {
                        skipWorld = false;
                    } else {
                        // Wipe sequence, advanced once per paint while bannerTimer is zero or more.
                        // Step 0 draws a normal frame. Steps 1 to 3 draw a black, a white and then
                        // a translucent full-screen flash, and skip the world for those frames.
                        // Steps 4 to 7 fade out by 2 per unit: step 4 becomes 5 and gives 190,
                        // step 7 becomes 8 and gives 184.
                        switch (bannerTimer) {
                            case 0:
                                bannerTimer = 1;
                                skipWorld = false;
                                break;
                            case 1:
                                bannerTimer++;
                                GfxUtil.setColor(0);
                                GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                                skipWorld = true;
                                break;
                            case 2:
                                bannerTimer++;
                                GfxUtil.setColor(0xffffffff);
                                GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                                skipWorld = true;
                                break;
                            case 3:
                                bannerTimer++;
                                GfxUtil.fillGradient(0, screenWidth, screenHeight, -1996488705, -1996488705);
                                skipWorld = true;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                bannerTimer++;
                                skipWorld = false;
                                bannerSprite.setScaleOverride(200 - (bannerTimer << 1));
                                break;
                            default:
                                // From 8 the timer rises by 3 per frame: 11, 14, ..., 50. It lands
                                // exactly on 50, so the win or lose sound below plays once. A
                                // different start value or step size would skip 50 and with it the
                                // sound. Past 50 the timer runs 53 ... 98 and then clamps 101 to
                                // 100. statusSprite runs from 194 down to 100.
                                bannerTimer += 3;
                                if (bannerTimer > 100) {
                                    bannerTimer = 100;
                                }
                                if (bannerTimer <= 50) {
                                    bannerSprite.setScaleOverride(200 - (bannerTimer << 1));
                                }
                                if (bannerTimer > 50 && bannerTimer <= 100) {
                                    statusSprite.setScaleOverride(200 - ((bannerTimer - 50) << 1));
                                }
                                if (bannerTimer >= 100) {
                                    int[] screen = {
                                        0, 0, screenWidth, screenHeight
                                    };
                                    if (isPressedIn(screen) && !checkPathRect(0, GuiElement.getElement(0).m_hitBox)) {
                                        clearTouchPoints();
                                        startSound(15);
                                    }
                                }
                                if (bannerTimer == 50) {
                                    startSound(isInRange() ? 16 : 17);
                                }
                                skipWorld = false;
                                break;
                        }
                    }
                    if (!skipWorld) {
                        if (hasParallax(currentLevel)) {
                            if ((slideOffset > 150 || slideOffset < -150)
                                    && slideActive && !slideReturning) {
                                slideOffset -= slideStep;
                            }
                            if (slideReturning) {
                                slideOffset += slideStep;
                                if (slideOffset >= 1500 || slideOffset <= -1500) {
                                    slideStep = 0;
                                    slideOffset = 0;
                                    slideActive = false;
                                    slideReturning = false;
                                }
                            }
                            // The parallax layers are built once, on the first paint that needs
                            // them, and kept after that. There are 23 actors spaced 814 apart.
                            // frontSpritesCopy holds the same actor objects as frontSprites, so it draws
                            // the same actors again with layer argument 1.
                            if (frontSprites == null) {
                                frontSprites = new Actor[23];
                                frontSpritesCopy = new Actor[23];
                                for (int i3 = 0; i3 < frontSprites.length; i3++) {
                                    frontSprites[i3] = Actor.spawnSprite(
                                        scrollOriginX << 8, 15872, 29, 0, 20, -1);
                                    frontSprites[i3].uid = 20;
                                    frontSprites[i3].offset = autoScrollOffset +
                                        i3 * 814;
                                    frontSprites[i3].init();
                                    Actor.commitSpawns();
                                    frontSprites[i3].setMask(0x40000);
                                    frontSpritesCopy[i3] = frontSprites[i3];
                                }

                            }
                            sortEntities(frontSprites, 0);
                            sortEntities(frontSprites, 3);
                            sortEntities(frontSpritesCopy, 1);
                            if (backSprites == null) {
                                backSprites = new Actor[23];
                                backSpritesCopy = new Actor[23];
                                for (int j3 = 0; j3 < backSprites.length; j3++) {
                                    backSprites[j3] = Actor.spawnSprite(
                                        scrollOriginX << 8, 32000, 27, 0, 20, -1);
                                    backSprites[j3].uid = 22;
                                    backSprites[j3].offset = autoScrollOffset +
                                        j3 * 814 + 2560;
                                    backSprites[j3].init();
                                    Actor.commitSpawns();
                                    backSprites[j3].setMask(0x40000);
                                    backSpritesCopy[j3] = backSprites[j3];
                                }

                            }
                            sortEntities(backSprites, 0);
                            sortEntities(backSprites, 3);
                            sortEntities(backSpritesCopy, 1);
                            sortEntities(backSpritesCopy, 2);
                        }
                        Actor.drawAll();
                        Actor.drawEffects();
                        Actor.drawForeground();
                        if (flashTimer >= 0) {
                            flashTimer--;
                            if (flashTimer % 4 == 3) {
                                GfxUtil.setColor(0);
                                GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            if (flashTimer % 4 == 1) {
                                GfxUtil.setColor(-1);
                                GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                            }
                        }
                        // countdownB cycles 60, 50, ..., 10, and then 0 resets it to 60.
                        if (countdownC > 0) {
                            countdownC--;
                            countdownB -= 10;
                            if (countdownB <= 0) {
                                countdownB = 60;
                            }
                        }
                        // Letterbox bar height is 480 * (205 - letterboxTimer) / 190 / 2. It is
                        // multiplied before dividing so the integer math keeps its precision. At
                        // 15 each bar is 240, which covers the whole 480-high screen. At 110 each
                        // bar is 120. At 205 the bars are 0. The sizes are the base size, baseWidth by
                        // baseHeight, and do not follow screenWidth or screenHeight.
                        Graphics g = GfxUtil.graphics;
                        // the bars shrink while the letterbox opens and grow again while it closes
                        if (letterboxOpening) {
                            if (letterboxTimer < 205) {
                                int k3 = ((baseHeight * (205 - letterboxTimer)) / 190) / 2;
                                GfxUtil.setColor(0);
                                GfxUtil.fillRect(g, 0, 0, baseWidth, k3);
                                GfxUtil.fillRect(g, 0, baseHeight - k3, baseWidth, k3);
                                // letterboxSpeed grows every frame, so the timer speeds up as it nears
                                // 205.
                                letterboxTimer += letterboxSpeed;
                                letterboxSpeed++;
                            }
                        } else if (letterboxTimer > 15) {
                            int l3 = ((baseHeight * (205 - letterboxTimer)) / 190) / 2;
                            GfxUtil.setColor(0);
                            GfxUtil.fillRect(g, 0, 0, baseWidth, l3);
                            GfxUtil.fillRect(g, 0, baseHeight - l3, baseWidth, l3);
                            // While the letterbox closes, the timer moves back toward 15 by a shrinking
                            // step that never drops below 1. The tick's exit branch waits for
                            // letterboxTimer <= 15 before moving to state 15.
                            letterboxTimer -= letterboxSpeed;
                            letterboxSpeed--;
                            if (letterboxSpeed < 1) {
                                letterboxSpeed = 1;
                            }
                        }
                        if (selectable() && !isPaused()) {
                            if (isButtonControls() && buttonSprite == null) {
                                buttonSprite = new SpriteManager();
                                buttonSprite.setAnimation(sheets[15]);
                            }
                            if (player.isAttackState()) {
                                if (isButtonControls()) {
                                    if (debugFlags[3]) {
                                        GfxUtil.setColor(0xffffff);
                                        GfxUtil.drawRect(hitBounds[7][0], hitBounds[7][1], hitBounds[7][2] - hitBounds[7][0], hitBounds[7][3] - hitBounds[7][1]);
                                        GfxUtil.drawRect(hitBounds[8][0], hitBounds[8][1], hitBounds[8][2] - hitBounds[8][0], hitBounds[8][3] - hitBounds[8][1]);
                                    }
                                    int i5 = 56;
                                    int j7 = (hitBounds[7][0] + hitBounds[7][2]) >> 1;
                                    int l8 = (hitBounds[7][1] + hitBounds[7][3]) >> 1;
                                    if (!Monster.isModeActive() || Monster.isModeActive() && Monster.isModeRunning(18)) {
                                        if (isPressedIn(hitBounds[7])) {
                                            i5++;
                                        }
                                        if (Monster.modeStage == 1) {
                                            buttonSprite.setOrigin(j7, l8);
                                            buttonSprite.render();
                                        } else {
                                            buttonSprite.getAnimation().drawAnimFrame(GfxUtil.graphics, i5, 0, j7, l8, 0);
                                        }
                                    }
                                    if (!Monster.isModeActive() || Monster.isModeActive() && Monster.isModeRunning(19)) {
                                        int j5 = 59;
                                        if (isPressedIn(hitBounds[8])) {
                                            j5++;
                                        }
                                        int j8 = (hitBounds[8][0] + hitBounds[8][2]) >> 1;
                                        int i9 = (hitBounds[8][1] + hitBounds[8][3]) >> 1;
                                        if (Monster.modeStage == 2) {
                                            buttonSprite.setOrigin(j8, i9);
                                            buttonSprite.render();
                                        } else {
                                            buttonSprite.getAnimation().drawAnimFrame(GfxUtil.graphics, j5, 0, j8, i9, 0);
                                        }
                                    }
                                }
                            } else {
                                if (debugFlags[3]) {
                                    GfxUtil.setColor(0xffffff);
                                    for (int j4 = 0; j4 < 9; j4++) {
                                        if (j4 >= 0 && j4 <= 6) {
                                            GfxUtil.drawRect(hitBounds[j4][0], hitBounds[j4][1], hitBounds[j4][2] - hitBounds[j4][0], hitBounds[j4][3] - hitBounds[j4][1]);
                                        }
                                    }

                                }
                                if (isButtonControls() && !isLetterboxed()) {
                                    if (stickActive && !enemyPicked) {
                                        drawSelector();
                                    }
                                    if (attackReady) {
                                        int l4 = 59;
                                        if (attackMode == 2) {
                                            l4 = 66;
                                        }
                                        if (attackMode == 1) {
                                            l4 = 56;
                                        }
                                        if ((!isButtonControls() || !GuiElement.getElement(24).isVisible() || GuiElement.getElement(24).m_touchState == 0)
                                                && actionPointer != -1 && checkPathRect(actionPointer, hitBounds[5])) {
                                            l4++;
                                        }
                                        int k6 = (hitBounds[5][0] + hitBounds[5][2]) >> 1;
                                        int i7 = (hitBounds[5][1] + hitBounds[5][3]) >> 1;
                                        if (Monster.modeStage == 2) {
                                            buttonSprite.setOrigin(k6, i7);
                                            buttonSprite.render();
                                        } else {
                                            buttonSprite.getAnimation().drawAnimFrame(GfxUtil.graphics, l4, 0, k6, i7, 0);
                                        }
                                    }
                                    if (canDrop) {
                                        int j6 = 62;
                                        if (isPressedIn(hitBounds[6])) {
                                            j6++;
                                        }
                                        int l7 = (hitBounds[6][0] + hitBounds[6][2]) >> 1;
                                        int k8 = (hitBounds[6][1] + hitBounds[6][3]) >> 1;
                                        if (Monster.modeStage == 3) {
                                            buttonSprite.setOrigin(l7, k8);
                                            buttonSprite.render();
                                        } else {
                                            buttonSprite.getAnimation().drawAnimFrame(GfxUtil.graphics, j6, 0, l7, k8, 0);
                                        }
                                    }
                                } else if (stickActive && (!attackPending || hovering)) {
                                    drawSelector();
                                }
                            }
                        }
                        drawBonusLayer();
                        drawBanner();
                    }
                    if (debugFlags[12]) {
                        GfxUtil.setColor(0xff00);
                        GfxUtil.drawRect(buttonRectB[0], buttonRectB[1], buttonRectB[2],
                            buttonRectB[3]);
                    }
                    if (debugFlags[18]) {
                        GfxUtil.setColor(0xff00);
                        GfxUtil.drawRect(buttonRectD[0], buttonRectD[1], buttonRectD[2],
                            buttonRectD[3]);
                        GfxUtil.drawString((new StringBuffer()).append("FAST MOVE: ").append(fastMove).toString(),
                                      buttonRectD[0], buttonRectD[1] + (buttonRectD[3] >> 1), 6);
                    }
                }
                if (messageId == 4) { //SUSPEND
                    if (pauseStart == 0L) {
                        pauseStart = System.currentTimeMillis();
                    }
                    setTarget(7);
                }
                if (messageId == 3) { //EXIT
                    if (pauseStart == 0L) {
                        pauseStart = System.currentTimeMillis();
                    }
                }
            } else if (currentState == 13) {
                handlePromo(messageId);
            } else if (currentState == 15) {
                if (messageId == 0) { //ENTER
                    levelFailed = false;
                    resetShake();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception exception1) {

                    }
                    startMusic(5);
                }
                if (messageId == 3) { //EXIT
                    stopSound(5);
                }
                if (messageId == 1) { //TICK
                    if (!GuiElement.s_inPopup) {
                        player.actionTimer = 0;
                        GuiElement.showMessage(153, null, 106, 107);
                    }
                }
            } else if (currentState == 16) {
                handleGroupDone(messageId);
            } else if (currentState == 12) {
                if (messageId == 0) { //ENTER
                    if (exiting) {
                        Actor.resetAll();
                        spawnEntities();
                        stopAllSounds();
                        playTitleTheme();
                    }
                }
                if (messageId == 1) { //TICK
                    if (!isPlayerRunning()) {
                        playTitleTheme();
                    }
                }
            } else if (currentState == 23) {
                if (messageId == 1) { //TICK
                    handleMenuInput();
                }
                if (messageId == 2) { //PAINT
                    drawMenu();
                }
            } else if (currentState == 0) {
                if (messageId == 0) { //ENTER
                    GfxUtil.setEncoding("UTF-8");
                    sheets = new SpriteSheet[55];
                    soundOn = true;
                    RecordStore2.loadSettings();
                    markScriptSheets(null);
                    GfxUtil.initDisplay();
                    // buttonRectA, buttonRectB, buttonRectC and buttonRectD are x, y, width, height,
                    // as their drawRect calls show. buttonRectC is 200 wide and centred, starting at
                    // screenWidth / 2 - 100. hitBounds entries are x1, y1, x2, y2 instead.
                    buttonRectA = new int[4];
                    buttonRectA[0] = 0;
                    buttonRectA[1] = 0;
                    buttonRectA[2] = 100;
                    buttonRectA[3] = 100;
                    buttonRectB = new int[4];
                    buttonRectB[0] = centerX;
                    buttonRectB[1] = 0;
                    buttonRectB[2] = 100;
                    buttonRectB[3] = 100;
                    buttonRectC = new int[4];
                    buttonRectC[0] = (screenWidth >> 1) - 100;
                    buttonRectC[1] = 10;
                    buttonRectC[2] = 200;
                    buttonRectC[3] = 50;
                    buttonRectD = new int[4];
                    buttonRectD[0] = (screenWidth >> 1) + 150;
                    buttonRectD[1] = 0;
                    buttonRectD[2] = 100;
                    buttonRectD[3] = 50;
                    gridCells = new int[23][4];
                    for (int i = 0; i < 6; i++) {
                        for (int l = 0; l < 4; l++) {
                            int i1 = (i << 2) + l;
                            if (i1 < 23) {
                                gridCells[i1][0] = 10 + l * 160;
                                gridCells[i1][1] = 50 + i * 55;
                                gridCells[i1][2] = 150;
                                gridCells[i1][3] = 50;
                            }
                        }

                    }

                    layerOffsetY = 0;
                    SpriteManager.setLayerScale(100);
                }
                if (messageId == 1) { //TICK
                    setTarget(1);
                }
                if (messageId == 2) { //PAINT
                    GfxUtil.setColor(0);
                    GfxUtil.setClip(0, 0, screenWidth, screenHeight);
                    GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            // When tutorial step 5 is not allowed, the touch cursor is drawn before the GUI so the
            // GUI covers it. When the step is allowed, it is drawn after the GUI and the message box, on
            // top of both.
            if (currentState == 10 && messageId == 2 && !Monster.isModeRunning(5)) {
                Monster.drawMode();
            }
            GuiElement.handleScreen(currentState, messageId);
            if (currentState == 10 && messageId == 2) {
                if (messageBox != null) {
                    messageBox.draw();
                }
                if (Monster.isModeRunning(5)) {
                    Monster.drawMode();
                }
            }
        } catch (Exception exception) {
            GfxUtil.log((new StringBuffer()).append("Exception from StateMachine messageID[").append(messageId).append("] and stateID[").append(currentState).append("]").toString());
        }
    }

    // Runs one step of the current loading sequence: mode 0 loads the startup data,
    // mode 1 loads the current level, mode 2 unloads it.
    private static void runStep() {
        // Each call runs one step selected by loadMode (the mode) and loadStep (the step). An
        // exception in a step is swallowed, and the counter still advances at the end, so a
        // failing step is skipped rather than retried.
        try {
            if (loadMode == 0) {
                if (loadStep < 6 || loadStep > 96) {
                    switch (loadStep) {
                        case 0:
                            RecordStore2.loadState(true);
                            Monster.initSkills();
                            GfxUtil.openPack("/1");
                            break;

                        case 1:
                            GfxUtil.closePack();
                            GfxUtil.openPack("/4");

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

                            GfxUtil.closePack();
                            break;

                        case 97:
                            // promoAvailable only ever takes the availability reported right after
                            // initialization.
                            InGamePromo.initialize(GloftAS2M.instance,GfxUtil.canvas,GfxUtil.getScreenWidth(),GfxUtil.getScreenHeight());

                            promoAvailable=InGamePromo.isAvailable();
                            break;

                        default:
                            break;
                    }
                } else if (loadStep != 6 && loadStep < 96) {
                    loadSoundEntry(loadStep - 6);
                }
            } else if (loadMode == 1) {
                if (abortRequested && loadStep == 0) {
                    loadStep++;
                }

                // In mode 1, steps 0 to 8 and 65 to 67 are in the switch. Steps 9 to 64 load the
                // sheets one per call.
                if (loadStep < 9 || loadStep > 64) {
                    switch (loadStep) {
                        case 0:
                            unloadLevel();

                            for (int i = 0; i < 55; i++) {
                                // Sheets 8 and 23 survive this release. Sheets 39 and 11 are
                                // released below even when isStaticSprite reports them as static.
                                if (!isStaticSprite(i) && i != 8 && i != 23) {
                                    if (sheets[i] != null) {
                                        sheets[i].releaseFrameImages();
                                        sheets[i].releaseBuffers();
                                        sheets[i] = null;
                                    }
                                }
                            }
                            if (sheets[39] != null) {
                                sheets[39].releaseFrameImages();
                                sheets[39].releaseBuffers();
                                sheets[39] = null;
                            }
                            if (sheets[11] != null) {
                                sheets[11].releaseFrameImages();
                                sheets[11].releaseBuffers();
                                sheets[11] = null;
                            }
                            break;

                        case 1:
                            GfxUtil.loadLevelText("/EN", currentLevel + 1);
                            break;

                        case 2:
                            // Every assignment to loadStep in this switch is followed by the
                            // increment at the end of runStep. Setting 4 resumes at step 5, and
                            // setting 5 resumes at step 6. On abort this skips steps 3 and 4; with
                            // the level flag set it also skips step 5.
                            if (abortRequested) {
                                loadStep = 4;
                            } else if (isFlagSet(currentLevel)) {
                                loadStep = 5;
                            } else {
                                if (tilesets == null) {
                                    tilesets = new SpriteSheet[6];
                                }

                                GfxUtil.openPack("/11");
                                // Rows of levelLayers are read as four-short records: the slot in
                                // tilesets, then the sprite id, then a block base. The current
                                // level's slot is always overwritten. The other levels of its
                                // group only fill slots that are still empty.
                                tilesets[levelLayers[currentLevel][0]] = createSprite(levelLayers[currentLevel][1]);

                                int group = findGroup(currentLevel);
                                int count = levelChains[group].length;
                                for (int i = 0; i < count; i++) {
                                    if (levelChains[group][i] != currentLevel
                                        && tilesets[levelLayers[levelChains[group][i]][0]] == null) {
                                        tilesets[levelLayers[levelChains[group][i]][0]]
                                            = createSprite(levelLayers[levelChains[group][i]][1]);
                                    }
                                }
                            }
                            break;

                        case 3: {
                            if (tilesets[levelLayers[currentLevel][4]] == null) {
                                tilesets[levelLayers[currentLevel][4]] = createSprite(levelLayers[currentLevel][5]);
                            }

                            int group = findGroup(currentLevel);
                            int count = levelChains[group].length;
                            for (int i = 0; i < count; i++) {
                                if (levelChains[group][i] != currentLevel
                                    && tilesets[levelLayers[levelChains[group][i]][4]] == null) {
                                    tilesets[levelLayers[levelChains[group][i]][4]]
                                        = createSprite(levelLayers[levelChains[group][i]][5]);
                                }
                            }
                            break;
                        }

                        case 4: {
                            for (int i = 8; i < levelLayers[currentLevel].length; i += 4) {
                                short slot = levelLayers[currentLevel][i];
                                if (tilesets[slot] == null) {
                                    tilesets[slot] = createSprite(levelLayers[currentLevel][i + 1]);
                                }
                            }

                            int group = findGroup(currentLevel);
                            int count = levelChains[group].length;
                            for (int i = 0; i < count; i++) {
                                if (levelChains[group][i] != currentLevel) {
                                    for (int j = 8; j < levelLayers[levelChains[group][i]].length; j += 4) {
                                        short slot = levelLayers[levelChains[group][i]][j];
                                        if (tilesets[slot] == null) {
                                            tilesets[slot] = createSprite(levelLayers[levelChains[group][i]][j + 1]);
                                        }
                                    }
                                }
                            }
                            GfxUtil.closePack();
                            break;
                        }

                        case 5:
                            GfxUtil.openPack("/10");

                            SpriteManager.initBuffers(screenWidth, screenHeight, 32, 32);

                            for (int entry = levelLayers[currentLevel].length - 4; entry >= 0; entry -= 4) {
                                short layer = levelLayers[currentLevel][entry];

                                if (layer == 1 && currentLevel == 0) {
                                    SpriteManager.loadLayer(
                                        layer,
                                        GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                        GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                        GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                        tilesets[levelLayers[currentLevel][entry]],
                                        1
                                    );
                                    lastActor = layer;
                                } else if (layer != 3 && layer != 5
                                    || currentLevel != 2 && currentLevel != 3 && currentLevel != 4 && currentLevel != 8 && currentLevel != 9) {
                                    if (layer == 4 && currentLevel == 5) {
                                        SpriteManager.loadLayer(
                                            layer,
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                            tilesets[levelLayers[currentLevel][entry]],
                                            4
                                        );
                                        lastActor = layer;
                                    } else if (layer == 4 && currentLevel == 0) {
                                        SpriteManager.loadLayer(
                                            layer,
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                            tilesets[levelLayers[currentLevel][entry]],
                                            4
                                        );
                                    } else if (layer == 5 && (currentLevel == 6 || currentLevel == 7)) {
                                        SpriteManager.loadLayer(
                                            layer,
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                            tilesets[levelLayers[currentLevel][entry]],
                                            5
                                        );
                                        lastActor = layer;
                                    } else if (layer == 0 && (currentLevel == 10 || currentLevel == 11)) {
                                        SpriteManager.loadLayer(
                                            layer,
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                            tilesets[levelLayers[currentLevel][entry]],
                                            0
                                        );
                                        lastActor = layer;
                                    } else if (layer != 0 && layer != 5 || currentLevel != 12) {
                                        if (layer == 3 && (currentLevel == 6 || currentLevel == 7)) {
                                            SpriteManager.loadUnbufferedLayer(
                                                layer,
                                                GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                                GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                                GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                                tilesets[levelLayers[currentLevel][entry]],
                                                2,
                                                2
                                            );
                                        } else if (isLevelTenOrEleven()) {
                                            SpriteManager.loadUnbufferedLayer(
                                                layer,
                                                GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                                GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                                GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                                tilesets[levelLayers[currentLevel][entry]],
                                                2,
                                                1
                                            );
                                        } else {
                                            SpriteManager.loadUnbufferedLayer(
                                                layer,
                                                GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                                GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                                GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                                tilesets[levelLayers[currentLevel][entry]],
                                                1,
                                                2
                                            );
                                        }
                                    } else {
                                        SpriteManager.loadLayer(
                                            layer,
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                            GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                            tilesets[levelLayers[currentLevel][entry]],
                                            5
                                        );
                                        lastActor = layer;
                                    }
                                } else {
                                    SpriteManager.loadLayer(
                                        layer,
                                        GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 2),
                                        GfxUtil.readBlock(levelLayers[currentLevel][entry + 2]),
                                        GfxUtil.readBlock(levelLayers[currentLevel][entry + 2] + 1),
                                        tilesets[levelLayers[currentLevel][entry]],
                                        5
                                    );
                                    lastActor = 5;
                                }
                            }

                            GfxUtil.closePack();
                            break;

                        case 6:
                            GfxUtil.openPack("/8");
                            levelScript = GfxUtil.readBlock(currentLevel);
                            GfxUtil.closePack();
                            break;

                        case 7: {
                            GfxUtil.openPack("/9");
                            byte[] data = GfxUtil.readBlock(currentLevel);
                            int pos = 0;
                            // The block starts with one byte holding the group count. The same
                            // value sizes both cinematicData and cinematicIds.
                            int groupCount = data[pos++];
                            cinematicData = new byte[groupCount][][];
                            cinematicIds = new short[groupCount];

                            for (int group = 0; group < groupCount; group++) {
                                // Group header: a short for cinematicIds, a byte entry count, then two
                                // bytes that are not kept.
                                cinematicIds[group] = GfxUtil.readShort(data, pos);
                                pos += 2;
                                int entryCount = data[pos];
                                pos = pos + 1 + 2;
                                cinematicData[group] = new byte[entryCount][];
                                int[] headerSizes = new int[entryCount];

                                for (int entry = 0; entry < entryCount; entry++) {
                                    int start = pos;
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
                                        pos += 2;
                                        int commandCount = data[pos++];

                                        for (int command = 0; command < commandCount; command++) {
                                            int opcode = data[pos++] & 255;
                                            if (opcode >= 100) {
                                                // Opcodes 100 and up take their operand size from
                                                // opcodeLength. Opcodes not listed in the switch
                                                // have no operands.
                                                pos += opcodeLength(opcode);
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
                                                        // size is ((opcode - 44) % 3 + 1) * 2 + 2. That gives 44
                                                        // → 4, 45 → 6 and 46 → 8 bytes.
                                                        pos += ((opcode - 44) % 3 + 1 << 1) + 2;
                                                        break;
                                                    case 47:
                                                    case 48:
                                                    case 49:
                                                        pos += (opcode - 44) % 3 + 1 << 1;
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    int length = pos - start;
                                    cinematicData[group][entry] = new byte[length + 2];
                                    headerSizes[entry] = bodyStart - start;
                                    System.arraycopy(data, start, cinematicData[group][entry], 0, length);
                                    cinematicData[group][entry][length] = (byte) headerSizes[entry];
                                    cinematicData[group][entry][length + 1] = (byte) (headerSizes[entry] >> 8);
                                }
                            }
                            GfxUtil.closePack();

                            if (abortRequested) {
                                loadStep = 8;
                            }
                            break;
                        }

                        case 8: {
                            // The current level's path data is parsed first. The other levels of
                            // the same group are only scanned for the sheets they reference.
                            markScriptSheets(levelScript);

                            int group = findGroup(currentLevel);
                            int count = levelChains[group].length;
                            for (int i = 0; i < count; i++) {
                                if (levelChains[group][i] != currentLevel) {
                                    GfxUtil.openPack("/8");
                                    byte[] script = GfxUtil.readBlock(levelChains[group][i]);
                                    if (script == null) {
                                        GfxUtil.closePack();
                                        break;
                                    }

                                    int pos = 0;

                                    // mark the sprites referenced by the other levels of the group
                                    while (true) {
                                        try {
                                            if (pos >= script.length) {
                                                break;
                                            }

                                            // Records are a byte field count followed by that many
                                            // shorts. Field 0 is the record type and field 4 is
                                            // the sheet index.
                                            int fieldCount = GfxUtil.readByte(script, pos++) & 255;
                                            short[] fields = new short[fieldCount];

                                            for (int n = 0; n < fieldCount; n++) {
                                                fields[n] = GfxUtil.readShort(script, pos);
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
                                                // 55 sheet slots.
                                                if (fields[4] >= 0 && fields[4] < 55) {
                                                    neededSheets[fields[4]] = true;
                                                }
                                            }

                                        } catch (Exception ex) {
                                            break;
                                        }
                                    }

                                    GfxUtil.closePack();
                                }
                            }
                            break;
                        }

                        case 65:
                            GfxUtil.openPack("/12");

                            // Each row names a sheet index, a value passed as the first argument,
                            // and a block to read. Sheets that are not loaded are skipped.
                            for (int i = 0; i < cellMapTable.length; i++) {
                                if (sheets[cellMapTable[i][0]] != null) {
                                    sheets[cellMapTable[i][0]].setCellMap(
                                        cellMapTable[i][1], GfxUtil.readBlock(cellMapTable[i][2])
                                    );
                                }
                            }

                            GfxUtil.closePack();
                            break;

                        case 66:
                            loadStateSprites();
                            break;

                        case 67:
                            parseScript(levelScript);
                            break;

                        default:
                            break;
                    }
                } else if (abortRequested) {
                    // On abort, the sheet loads are skipped: after the increment, the next call
                    // runs step 66, so step 65 is passed over as well.
                    loadStep = 65;
                } else if (loadStep == 9) {
                    // Steps 9 through 63 load sheets 0 through 54, one per call. Step 64 drops the
                    // message box data and closes the "/4" load opened at step 9.
                    GfxUtil.openPack("/4");
                    ensureSpriteLoaded(0);
                } else if (loadStep == 64) {
                    BattleScreen.boxSheet = null;
                    BattleScreen.overlay = null;
                    petLayer = null;
                    BattleScreen.init();
                    GfxUtil.closePack();
                } else {
                    ensureSpriteLoaded(loadStep - 9);
                }
            } else if (loadMode == 2) {
                // Mode 2 tears down the level and then restores the startup sheets in step 3.
                switch (loadStep) {
                    case 0:
                        Actor.clearActors();
                        unloadLevel();
                        break;

                    case 1:
                        clearSlots();
                        break;

                    case 2:
                        if (Actor.owner2 != null) {
                            Actor.owner2 = null;
                        }

                        for (int i = 0; i < 55; i++) {
                            // Unlike mode 1, only sheet 8 is kept here; 23 is released and
                            // reloaded in step 3.
                            if (!isStaticSprite(i) && i != 8) {
                                if (sheets[i] != null) {
                                    sheets[i].releaseFrameImages();
                                    sheets[i].releaseBuffers();
                                }
                                sheets[i] = null;
                            }
                        }

                        for (int slot = 0; slot < 5; slot++) {
                            for (int n = 0; n < SpriteSheet.slotKeys[slot].length; n++) {
                                // Each key packs two values: the image layer in the high byte and
                                // the cell in the low 24 bits. The key is cleared to -1 before the
                                // owner's cached image is dropped.
                                int key = SpriteSheet.slotKeys[slot][n];
                                SpriteSheet.slotKeys[slot][n] = -1;

                                if (SpriteSheet.slotOwners[slot][n] != null) {
                                    SpriteSheet.slotOwners[slot][n].clearCachedImages(key >> 24, key & 0xFFFFFF);
                                    SpriteSheet.slotOwners[slot][n] = null;
                                }
                            }
                        }
                        stickSprite = null;
                        break;

                    case 3:
                        GfxUtil.openPack("/4");

                        // These seven sheets are reloaded within one "/4" load, in a single call.
                        ensureSprite(8);
                        ensureSprite(9);
                        ensureSprite(11);
                        ensureSprite(10);
                        ensureSprite(12);
                        ensureSprite(23);
                        ensureSprite(39);

                        GfxUtil.closePack();
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception ex) {
        }

        // The step counter stops at lastLoadStep. loadDone then stays set and later calls repeat
        // that last step.
        if (!loadDone) {
            if (loadStep >= lastLoadStep) {
                loadDone = true;
            } else {
                loadStep++;
            }
        }
    }

    private static void clearSlots() {
        if (tilesets != null) {
            for (int i = 0; i < tilesets.length; i++) {
                if (tilesets[i] != null) {
                    tilesets[i].releaseFrameImages();
                    tilesets[i].releaseBuffers();
                    tilesets[i] = null;
                }
            }
        }

        for (int i = 0; i < 6; i++) {
            SpriteManager.releaseLayer(i);
        }
    }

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

    private static void playTitleTheme() {
        playSoundEffect(0);
    }

    private static boolean isFirstLevel() {
        return currentLevel == 0;
    }

    private static void unloadLevel() {
        GfxUtil.unloadLevelText(currentLevel + 1);

        if (player != null) {
            // The player is released before its reference is dropped, since nothing else holds it
            // here.
            player.release();
        }

        Actor.player = null;
        player = null;
        levelScript = null;
        // The touch-button and hand sprites hold sheet 15, which the loader releases; they are
        // made again on the next paint that needs them.
        buttonSprite = null;
        handSprite = null;
        Actor.reset();
        messageBox = null;
        cinematic = null;
        cinematicRunning = false;
        stopLevelTracks();
        flagCounter = 0;
        RecordStore2.writeBuffer = null;
        Monster.resetAllBuffs();
    }

    private static void drawBonusLayer() {
        if (bonusRound) {
            if (Monster.isModeRunning(22)) {
                // The same frame is drawn four times, mirrored around (centerX, centerY), with flip
                // values 0 to 3 for the four corners. Frame 13 alternates between animation frames
                // 0 and 1 on every tick.
                sheets[36].drawAnimFrame(GfxUtil.graphics, 13, GfxUtil.frameCounter % 2, centerX - bgOffsetX, centerY - bgOffsetY, 0);
                sheets[36].drawAnimFrame(GfxUtil.graphics, 13, GfxUtil.frameCounter % 2, centerX + bgOffsetX, centerY - bgOffsetY, 1);
                sheets[36].drawAnimFrame(GfxUtil.graphics, 13, GfxUtil.frameCounter % 2, centerX - bgOffsetX, centerY + bgOffsetY, 2);
                sheets[36].drawAnimFrame(GfxUtil.graphics, 13, GfxUtil.frameCounter % 2, centerX + bgOffsetX, centerY + bgOffsetY, 3);
            } else {
                sheets[36].drawAnimFrame(GfxUtil.graphics, isInRange() ? 3 : 2, 0, centerX - bgOffsetX, centerY - bgOffsetY, 0);
                sheets[36].drawAnimFrame(GfxUtil.graphics, isInRange() ? 3 : 2, 0, centerX + bgOffsetX, centerY - bgOffsetY, 1);
                sheets[36].drawAnimFrame(GfxUtil.graphics, isInRange() ? 3 : 2, 0, centerX - bgOffsetX, centerY + bgOffsetY, 2);
                sheets[36].drawAnimFrame(GfxUtil.graphics, isInRange() ? 3 : 2, 0, centerX + bgOffsetX, centerY + bgOffsetY, 3);
            }
            sheets[36].drawAnimFrame(GfxUtil.graphics, 0, 0, 0, 0, 0);
            sheets[36].drawAnimFrame(GfxUtil.graphics, 1, 0, screenWidth, 0, 0);
            sheets[36].drawAnimFrame(GfxUtil.graphics, 5, 0, screenWidth, screenHeight, 0);
            sheets[36].drawAnimFrame(GfxUtil.graphics, 6, 0, centerX, centerY, 0);
            // The corner offsets scale with rangeMin + rangeMax and truncate. For example, a sum of
            // 200 gives offsets of 100 and 50, and a sum of 100 gives 50 and 25.
            sheets[36].drawAnimFrame(GfxUtil.graphics, 4, 0, centerX - 100 * (rangeMin + rangeMax) / 200, centerY - 50 * (rangeMin + rangeMax) / 200, 0);
            sheets[36].drawAnimFrame(GfxUtil.graphics, 4, 0, centerX + 100 * (rangeMin + rangeMax) / 200, centerY - 50 * (rangeMin + rangeMax) / 200, 1);
            sheets[36].drawAnimFrame(GfxUtil.graphics, 4, 0, centerX - 100 * (rangeMin + rangeMax) / 200, centerY + 50 * (rangeMin + rangeMax) / 200, 2);
            sheets[36].drawAnimFrame(GfxUtil.graphics, 4, 0, centerX + 100 * (rangeMin + rangeMax) / 200, centerY + 50 * (rangeMin + rangeMax) / 200, 3);
            sheets[36].drawAnimFrame(GfxUtil.graphics, 7 + (4 - bonusTime / bonusTimeStep), 0, centerX + 100 * (rangeMin + rangeMax) / 200, centerY + 50 * (rangeMin + rangeMax) / 200, 0);
        }
    }

    private static void drawBanner() {
        if (bannerSprite != null) {
            if (bannerSprite.getScaleOverride() > 100) {
                GfxUtil.beginEffect(18);
                GfxUtil.setScale(bannerSprite.getScaleOverride());
                bannerSprite.getAnimation().drawSprite(GfxUtil.graphics, bannerSprite.getFrameIndex(), centerX + bannerOffsetX, centerY, 0);
                GfxUtil.endEffect(18);
            } else {
                GfxUtil.fillGradient(
                    0,
                    (screenWidth - bannerSprite.getAnimation().getFrameWidth(bannerSprite.getFrameIndex())) / 2 + bannerOffsetX,
                    screenHeight,
                    -2013265920,
                    -2013265920
                );
                GfxUtil.fillGradient(
                    (screenWidth + bannerSprite.getAnimation().getFrameWidth(bannerSprite.getFrameIndex())) / 2 + bannerOffsetX,
                    (screenWidth - bannerSprite.getAnimation().getFrameWidth(bannerSprite.getFrameCount() - 1)) / 2 - bannerOffsetX,
                    screenHeight,
                    -2013265920,
                    -2013265920
                );
                bannerSprite.advance(GfxUtil.frameCounter);
                bannerSprite.render();
                statusSprite.getAnimation()
                    .drawSprite(
                        GfxUtil.graphics,
                        statusSprite.getFrameIndex(),
                        (screenWidth + bannerSprite.getAnimation().getFrameWidth(bannerSprite.getFrameIndex())) / 2
                            - statusSprite.getAnimation().getFrameWidth(statusSprite.getFrameIndex()) / 2
                            + bannerOffsetX,
                        screenHeight - statusSprite.getAnimation().getFrameHeight(statusSprite.getFrameIndex()) / 2,
                        0
                    );
                // blinking prompt text
                if (bannerTimer >= 100 && stateFrames % 16 > 8) {
                    // The font sheet's current frame is saved and restored so that other text
                    // drawn with sheet 1 keeps its frame.
                    int previousFrame = sheets[1].getCurrentPalette();
                    sheets[1].setCurrentPalette(1);

                    short[] lines = sheets[1].wrapText(getLocalizedString(173), screenWidth, screenHeight);

                    sheets[1].drawWrappedString(
                        GfxUtil.graphics,
                        getLocalizedString(173),
                        lines,
                        centerX + bannerOffsetX,
                        screenHeight * 3 / 4,
                        0,
                        99,
                        3
                    );
                    sheets[1].setCurrentPalette(previousFrame);
                }
            }
        }
    }

    private static boolean isLetterboxed() {
        // True in state 10 unless the letterbox is opening and letterboxTimer has reached 205.
        return currentState == 10 && (letterboxOpening && letterboxTimer < 205 || !letterboxOpening);
    }

	private static SpriteSheet createSprite(int id) {
		if (Game.isFlagSet(currentLevel) || id != 28) {
			log(new StringBuffer().append("load sprite: ").append(id).toString());
			SpriteSheet sprite;
			(sprite = new SpriteSheet()).load(readBlock(id), 0);
			if (Game.findCacheSlot(id) != -1) {
				if (Game.isFlagSet(currentLevel) && id == 32) {
					sprite.prerenderFrames(0, 207, 232);
				}

				if (Game.isFlagSet(currentLevel) && id == 28) {
					sprite.prerenderFrames(0, 0, 27);

				}

				if (id == 18) {
					sprite.prerenderFrames(0, 5, 5);
					sprite.prerenderFrames(0, 13, 21);
				}

				if (id == 48) {
					sprite.prerenderFrames(0, 34, 36);
					sprite.prerenderFrames(0, 32, 32);
				}

				if (id == 49) {
					sprite.prerenderFrames(0, 248, 249);
					sprite.prerenderFrames(0, 23, 24);
				}

				if ((id == 9 || id == 11) && currentLevel == 4) {
					sprite.setCurrentPalette(2);
				}

				sprite.setCacheSlot(Game.findCacheSlot(id));
			} else if (Game.isFlagSet(currentLevel) && id == 15) {
				sprite.setCacheSlot(3);
			} else {
				if (Game.isFlagSet(currentLevel) && id == 32) {
					sprite.prerenderFrames(0, 197, 200);
					sprite.prerenderFrames(0, 217, 220);
					sprite.prerenderFrames(0, 221, 231);
					sprite.prerenderFrames(0, 260, 264);
					sprite.prerenderFrames(0, 280, 293);
				}

				sprite.prerenderCells(0, 0, -1, -1);
				sprite.releasePixelData();

			}

			return sprite;

		}

		return null;

	}

	static void ensureSpriteLoaded(int id) {
		if (sheets[id] == null && neededSheets[id]) {
			sheets[id] = createSprite(id);
		}
	}

	private static void loadSoundEntry(int id) {
		try {
			if (getPackName() != "/3") {
				openPack("/3");
			}

			byte[] data;
			// An empty resource, or any exception, leaves soundStreams[id] unset. An unrecognised
			// first byte stores the stream but leaves its content type unchanged.
			if ((data = readBlock(id)).length  > 0) {
				// the first byte tells the format
				if (data[0] == 77) {
					soundTypes[id] = "audio/midi";
				} else if (data[0] == 73 || data[0] == -1) {
					soundTypes[id] = "audio/mpeg";
				} else if (data[0] == 82) {
					soundTypes[id] = "audio/x-wav";
				} else if (data[0] == 35) {
					soundTypes[id] = "audio/amr";
				}

				soundStreams[id] = new ByteArrayInputStream(data);
				log(new StringBuffer().append("Load sound :::::::::::::::::::::::::::::::::::::::: ").append(id).toString());
			}
		} catch (Exception ex) {
			;
		}
	}

	static void playSoundEffect(int soundId) {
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
			if (soundOn) {
				if (soundId >= 0 && soundId < 90) {
					// musicOn gates ids below 7 and effectsOn gates the rest, so each group can be muted
					// separately.
					if (!musicOn && soundId < 7 || !effectsOn && soundId >= 7) {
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
							} else if (player != null && player.isAttackState()) {
								if (System.currentTimeMillis() - lastSoundTime <= 1200L) {
									return;
								}

								lastSoundTime = System.currentTimeMillis();
							}
						}

						// While a player is STARTED, a new sound interrupts it
						// only if soundPriority, which holds soundPriorityOf of the last sound played,
						// is greater than the new sound's value. On level 5, sound 47 never
						// interrupts a running sound 37.
						if ((musicPlayer == null || musicPlayer.getState() != Player.STARTED) || (currentLevel != 5 || lastSound != 37 || soundId != 47) && soundPriority > Game.soundPriorityOf(soundId)) {
							stopMusic();
							soundStreams[soundId].reset();
							// Only one starter thread runs at a time: a request made while
							// starterRunning is set still stops the music and records soundPriority and
							// lastSound, but starts no sound.
							if (!starterRunning) {
								starterRunning = true;
								PlayerStarter starter = new PlayerStarter(soundId);
								new Thread(starter).start();
							}

							soundPriority = Game.soundPriorityOf(soundId);
							lastSound = soundId;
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
		return value >= 0 ? 256 : -256;
	}

	private static void setFontSpacing(int index) {
		// Spacing for font sheets 0 and 1 depends on the language. Language 0 resets it; languages not
		// listed keep whatever spacing was set before.
		switch (currentLanguage) {
		case 0:
			if (sheets[index] != null) {
				sheets[index].computeFontMetrics();
			}
			return;
		case 1:
			if (index == 0) {
				sheets[index].setLineGap(4);
				return;
			}

			if (index == 1) {
				sheets[index].setLineGap(2);
			}
			return;
		case 2:
			if (index == 1) {
				sheets[index].setLineGap(3);
			}
			return;
		case 3:
			if (index == 1) {
				sheets[index].setLineGap(5);
			}
			return;
		case 4:
			if (index == 0) {
				sheets[index].setLineGap(4);
				return;
			}

			if (index == 1) {
				sheets[index].setLineGap(3);
			}
			return;
		case 5:
			if (index == 0) {
				sheets[index].setLineGap(4);
				return;
			}

			if (index == 1) {
				sheets[index].setLineGap(1);
			}
			return;
		case 10:
			if (index == 1) {
				sheets[index].setLineGap(1);
			}
			return;
		case 11:
			if (index == 0) {
				sheets[index].setLineGap(10);
				return;
			}

			if (index == 1) {
				sheets[index].setLineGap(8);
			}
			return;
		case 12:
			if (index == 1) {
				sheets[index].setLineGap(2);
			}
			return;
		case 15:
			if (index == 0) {
				sheets[index].setLineGap(8);
				return;
			}

			if (index == 1) {
				sheets[index].setLineGap(13);
			}
			return;
		case 16:
			if (index == 0) {
				sheets[index].setLineGap(8);
				return;
			}

			if (index == 1) {
				sheets[index].setLineGap(13);
			}
			return;
		case 17:
			if (index == 1) {
				sheets[index].setLineGap(15);
			}
		default:
		}
	}

	private static void handleGroupDone(int message) {
		if (message == 0) {
			if (Actor.owner2 != null) {
				Actor.owner2 = null;
			}

			if (sheets[28] != null) {
				if (Game.hasCacheSlot(28)) {
					sheets[28].releaseCacheSlot();
				}

				sheets[28].releaseFrameImages();
				sheets[28].releaseBuffers();
				sheets[28] = null;
			}

			releaseSprites(3);
			Game.clearSlots();
			stageComplete = false;

			for (int i = 0; i <= bankCount; ++i) {
				if (bankOffsets[i] != -1) {
					stopSound(bankOffsets[i]);
				}
			}

			stopLevelTracks();
			playSoundEffect(4);

			// Progress only advances when the finished level's group equals unlockedGroups. It is capped
			// at 7, and the first time the cap is hit with score 0, score becomes 1 and exiting is
			// set.
			if (findGroup(currentLevel) == unlockedGroups) {
				++unlockedGroups;
				if (unlockedGroups >= 8) {
					unlockedGroups = 7;
					GuiElement.s_levelJustUnlocked = false;
					if (RecordStore2.gameCompleted == 0) {
						RecordStore2.gameCompleted = 1;
						exiting = true;
					}
				} else {
					GuiElement.s_levelJustUnlocked = true;
				}
			}

		}
	}

	private static void handlePromo(int message) {
		if (message == 0) {
			stopSound(0);
			// Languages 15, 16 and 17 show a fixed text instead of string 28.
			if (currentLanguage != 15 && currentLanguage != 16 && currentLanguage != 17) {
				InGamePromo.enterIGP(getLocalizedString(28), 0);
			} else {
				InGamePromo.enterIGP("Loading...", 0);
			}
		}

		if (message == 1 && InGamePromo.update(0)) {
			Game.setTarget(5);
		}

		if (message == 2) {
			InGamePromo.paint(graphics);
		}

		if (message == 4) {
			InGamePromo.notifyInterruption(false);
		}

		if (message == 5) {
			InGamePromo.notifyInterruption(true);
		}

	}

	private static boolean isKeypadOnly(int group) {
		for (int i = 0; i < 1; ++i) {
			if (isTouchScreen) {
				return false;
			}
		}

		return true;
	}

	private static void clearTouchSlot(int slot) {
		for (int i = 0; i < touchPoints[slot].length; ++i) {
			touchPoints[slot][i] = -1;
		}

	}

	private static void handlePointerPress(int pointer) {
		if (currentState == 10 && Game.selectable()) {
			if (hasPendingChoice()) {
				attackPending = true;
				actionPointer = 0;
				return;
			}

			if (isFlagSet(currentLevel)) {
				attackPending = true;
				actionPointer = 0;
				return;
			}

			if (!player.isActionLocked() && !player.frozen) {
				boolean found = false;
				// Enemy picking runs only while no target is held. The enemyPicked flag set below
				// makes later presses skip both enemy picking and the button checks.
				if (!enemyPicked && (player.isState(0) || player.isState(2) && player.nextState != 38 && player.nextState != 37)) {
					for (int i = 0; i < Actor.actorCount; ++i) {
						Actor actor = Actor.actors[i];
						if (actor.isEnemy() && !actor.isDead() && !actor.hasMask(2048)) {
							actor.setMask(2);
							int[] rect = Actor.clampRect(Actor.expandRect(Actor.copyRect(actor.bounds), 20, 5));
							if (!Monster.isModeActive() && testBounds(touchPoints[pointer][0], touchPoints[pointer][1], rect)) {
								player.target = actor;
								found = true;
								break;
							}
						}
					}
				}

				if (found) {
					enemyPicked = true;
					pickPointer = pointer;
				} else {
					if (!(Monster.isModeActive() && !Monster.isModeRunning(0) && !Monster.isModeRunning(18) && !Monster.isModeRunning(25)) && checkPathRect(pointer, hitBounds[0])) {
						stickActive = true;
						stickPointer = pointer;
						int pressX = touchPoints[pointer][0];
						int pressY = touchPoints[pointer][1];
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

						if (Actor.distance(pressX - touchPoints[pointer][0], pressY - touchPoints[pointer][1]) > 75) {
							stickActive = false;
						}

						if (Monster.isModeRunning(0)) {
							Monster.clearModeFlag();
							stickSprite = null;
						}

						if (stickSprite == null) {
							stickSprite = new SpriteManager();
							stickSprite.setAnimation(sheets[15]);
							stickSprite.startSequence(12, -1);
						}
					} else if (!enemyPicked && !Monster.isModeRunning(0) && (checkPathRect(pointer, hitBounds[1]) || isButtonControls() && (checkPathRect(pointer, hitBounds[5]) || checkPathRect(pointer, hitBounds[6])))) {
						
							if (isButtonControls() && checkPathRect(pointer, hitBounds[6])) {
								canDefend = true;
								actionPointer = pointer;
							} else if (isButtonControls() && checkPathRect(pointer, hitBounds[5])) {
								canAttack = true;
								actionPointer = pointer;
							}

							if (checkPathRect(pointer, hitBounds[1]) && !isButtonControls()) {
								attackPending = true;
								actionPointer = pointer;
							}

							if (!isButtonControls()) {
								attackTargetX = touchPoints[actionPointer][0];
								attackTargetY = touchPoints[actionPointer][1];
							}
					}
					newPress[pointer] = true;
				}

			} else {
				attackPending = true;
				actionPointer = pointer;
			}
		}
	}

	private static void handlePointerHold(int pointer) {
		if (currentState == 10) {
			Game.releasePointer(pointer);
		}

	}

	private static boolean isNearPointer(int pointer) {
		boolean near = false;
		if (GfxUtil.isPointerDown(pointer) && Actor.distance(GfxUtil.pointerX(pointer) - touchPoints[pointer][0], GfxUtil.pointerY(pointer) - touchPoints[pointer][1]) < 40 && touchPoints[pointer][4] != -1) {
			near = true;

		}

		return near;
	}

	public static int getPathValue(int slot, int field) {
		return touchPoints[slot][field];
	}

	public static void ensureSprite(int id) {
		if (sheets[id] == null) {
			sheets[id] = createSprite(id);
		}
	}

	static void reloadLevel(boolean resume) {
		if (Game.isFlagSet(Game.currentLevel)) {
			SpriteManager manager;
			Actor.owner2 = manager = new SpriteManager(sheets[28], -37, -1);
			manager.startSequence(9, -1);
		}

		resetGame();
		Game.openLetterbox();
		Game.cameraFrozen = false;
		if (isFirstLevel()) {
			Game.pinLayerAtEnd = true;
		}

		if (Game.isLevelTenOrEleven()) {
			Game.scrollGoals = new int[2];
			Game.scrollSpeeds = new int[2];
			Game.scrollFallRates = new int[2];
			Monster.aimAngle = 192;
		}

		// A resume keeps autoScrollStep and autoScrollOffset.
		if (!resume) {
			autoScrollStep = 0;
			autoScrollOffset = 0;
		}

		flagBits |= 1;
		cameraX = cameraTargetX = player.x - Game.centerXFixed;
		cameraY = cameraTargetY = player.y - Game.centerYFixed;
		Game.updateBounds();
		RecordStore2.updateSavedState();
		if (resume) {
			Game.updateCamera();
			Actor.player.update();
		} else {
			Actor.updateAll(Actor.actors, Actor.actorCount);
			Game.updateCamera();
		}

		if (!isFlagSet(currentLevel)) {
			updateCamera();
		}

		cameraX = cameraTargetX;
		cameraY = cameraTargetY;
		cameraSpeedY = 0;
		cameraSpeedX = 0;
		busyFlag = false;
	}

	/**
	 * Marks the sprites that the given script needs.
	 * Each entry is a count byte followed by that many shorts.
	 */
	private static void markScriptSheets(byte[] script) {
		if (neededSheets == null) {

			neededSheets = new boolean[55];
		}

		for (int i = 0; i < 55; ++i) {
			neededSheets[i] = isStaticSprite(i);
		}

		if (script != null) {
			Game.neededSheets[14] = true;
			Game.neededSheets[16] = true;
			Game.neededSheets[21] = true;
			Game.neededSheets[15] = true;
			Game.neededSheets[18] = true;
			Game.neededSheets[17] = true;
			Game.neededSheets[35] = true;
			Game.neededSheets[53] = true;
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
							Game.neededSheets[entry[4]] = true;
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
		return musicPlayer != null && musicPlayer.getState() == Player.STARTED;
	}

	public static boolean checkPathRect(int slot, int[] rect) {
		return touchPoints[slot][0] == -1 ? false : testBounds(touchPoints[slot][0], touchPoints[slot][1], rect);
	}

	public static boolean isHeldIn(int[] rect) {
		return isHeldInSlot(0, rect);
	}

	public static void stopLevelTracks() {
		for (int i = 1; i <= 3; ++i) {
			stopSound(i);
		}

	}

	public static void releaseSprite(int id) {
		if (sheets[id] != null) {
			if (Game.hasCacheSlot(id)) {
				sheets[id].releaseCacheSlot();
			}

			sheets[id].releaseBuffers();
			sheets[id] = null;
		}

	}

	private static void setPathValue(int slot, int field, int value) {
		touchPoints[slot][field] = value;
	}

	private static boolean isHeldInSlot(int slot, int[] rect) {
		return touchPoints[slot][2] == -1 ? false : testBounds(touchPoints[slot][2], touchPoints[slot][3], rect);
	}

	private static boolean isTappedInBox(int[] rect) {
		if (touchPoints[0][6] == -1) {
			return false;
		} else if (!Game.isPressedInBox(0, rect)) {
			return false;
		} else {
			int x = touchPoints[0][6];
			int y = touchPoints[0][7];
			int[] corners = new int[] { rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] };
			return testBounds(x, y, corners);
		}
	}

	/**
	 * Returns the text with the given id, adapted to the font of the current language.
	 */
	public static final String getLocalizedString(int id) {
		String text = getString(id);
		// Buffered character mode is switched off on every call and turned back on only for
		// language 17.
		SpriteSheet.setCharBuffered(false);
		if (currentLanguage == 2) {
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
							buffer.setCharAt(i - 1, (char) 8224);
						}
						break;
					case '\u00c0':
					case '\u00c1':
					case '\u00c2':
					case '\u00c3':
						buffer.setCharAt(i, 'A');
						break;
					case '\u00c7':
						buffer.setCharAt(i, 'C');
						break;
					case '\u00c8':
					case '\u00c9':
					case '\u00ca':
					case '\u00cb':
						buffer.setCharAt(i, 'E');
						break;
					case '\u00ce':
					case '\u00cf':
						buffer.setCharAt(i, 'I');
						break;
					case '\u00d4':
						buffer.setCharAt(i, 'O');
						break;
					case '\u00d9':
					case '\u00db':
						buffer.setCharAt(i, 'U');
					}
				}

				result = buffer.toString();
			}

			text = result;
		} else if (currentLanguage == 11) {
			// text is used as it is

		} else if (currentLanguage == 17) {
			SpriteSheet.setCharBuffered(true);
			if (text != null) {
				char[] chars = new char[text.length()];
				text.getChars(0, text.length(), chars, 0);
				GfxUtil.reorderText(chars, chars.length);
				text = String.valueOf(chars);
			}
		} else if (currentLanguage == 15 && text != null) {

			// move Thai tone marks and vowels to their alternate glyphs
			SpriteSheet.resetEscapeChar();
			StringBuffer buffer = new StringBuffer(text);

			for (int i = 0; i < buffer.length(); ++i) {
				char ch = buffer.charAt(i);
				if (ch >= 3656 && ch <= 3660) {
					if (text.charAt(i - 1) != 3611 && text.charAt(i - 1) != 3613 && text.charAt(i - 1) != 3615) {
						if ((ch == 3657 || ch == 3656) && i < buffer.length() - 1 && text.charAt(i + 1) == 3635) {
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

	public static void stopAllSounds() {
		for (int i = 0; i <= 89; ++i) {
			stopSound(i);
		}

	}

	private static boolean isPressedInBox(int slot, int[] rect) {
		if (touchPoints[slot][0] == -1) {
			return false;
		} else {
			int x = touchPoints[slot][0];
			int y = touchPoints[slot][1];
			// Same width-to-corner conversion as in isTappedInBox.
			int[] corners = new int[] { rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] };
			return testBounds(x, y, corners);
		}
	}

    // Moves the camera toward its current target and scrolls the background layers with it.
    private static void updateCamera() {
        while (player != null && !cameraFrozen) {
            if ((Actor.active || cinematic != null || Actor.activeEntity) && isFlagSet(currentLevel)) {
                updateShake();
                // cameraX and cameraY hold the camera position in the fixed-point scale that the
                // shake offsets are shifted into.
                cameraX += shakeOffsetX << 8;
                cameraY += shakeOffsetY << 8;
                break;
            }
            // A target that no longer overlaps the player loses flag 64 and is released.
            if (Actor.primaryTarget != null && !Actor.rectsOverlap(player.bounds, Actor.primaryTarget.bounds)) {
                Actor.primaryTarget.clearMask(64);
                Actor.primaryTarget = null;
            }
            if (Actor.secondaryTarget != null && !Actor.rectsOverlap(player.bounds, Actor.secondaryTarget.bounds)) {
                Actor.secondaryTarget.clearMask(64);
                Actor.secondaryTarget = null;
            }
            if (isFlagSet(currentLevel)) {
                cameraMode = 2;
            } else {
                Actor.applyItemBonuses();
            }
            updateShake();
            int centerOnPlayer = 0;
            int followPlayer = 1;
            int savedX = cameraTargetX;
            int savedY = cameraTargetY;
            switch (cameraMode) {
                case 0: {
                    int posX = player.x;
                    int topY = player.y - player.height;
                    switch (player.state) {
                        case 3:
                            if (player.getSequence() == 190) {
                                followPlayer = 0;
                            }
                            break;
                        case 4:
                            if (player.getSequence() == 191) {
                                followPlayer = 0;
                                break;
                            }
                        case 25:
                            centerOnPlayer = 1;
                            break;
                        case 60:
                            followPlayer = 0;
                            break;
                        case 61:
                            followPlayer = 0;
                            break;
                        case 64:
                        case 65:
                            followPlayer = 0;
                            break;
                        default:
                            break;
                    }
                    if (focusOffsetX > 0) {
                        // A positive focusOffsetX overrides the state-based offsets.
                        cameraTargetX = posX - focusOffsetX;
                    } else if (centerOnPlayer != 0) {
                        cameraTargetX = posX - centerXFixed;
                    } else {
                        applyOffsets(posX, topY, centerXFixed, centerYFixed, !player.isFacingLeft(), true, false);
                    }
                    applyOffsets(posX, topY, centerXFixed, centerYFixed, !player.isFacingLeft(), false, true);
                    // In these player states the camera target stays where it was before this frame.
                    if (followPlayer == 0) {
                        cameraTargetX = savedX;
                        cameraTargetY = savedY;
                    }
                    break;
                }
                case 1:
                    Actor.loadSequenceCamera();
                    cameraTargetX = cameraX;
                    cameraTargetY = cameraY;
                    break;
                case 2:
                    autoScrollOffset += autoScrollStep;
                    cameraY = 0;
                    cameraX = 0;
                    scrollOriginX = Updatable.originX;
                    scrollOriginY = (cameraY >> 8) + 153;
                    break;
                case 3:
                    if (activeEntity != null && !activeEntity.hasMask(262144) && (activeEntity.hasMask(16) || activeEntity.hasMask(64))) {
                        cameraTargetX = activeEntity.x - centerXFixed;
                        break;
                    }
                    setCameraMode(0);
                    continue;
                default:
                    break;
            }
            // The target is clamped so the view stays inside the level bounds. The right and
            // bottom limits leave room for the view size held in viewWidthFixed and viewHeightFixed.
            int minX = GfxUtil.clampMin(Actor.arenaBounds[0], 0);
            int maxX = Actor.arenaBounds[2];
            int minY = GfxUtil.clampMin(Actor.arenaBounds[1], 0);
            int maxY = Actor.arenaBounds[3];
            int limitX = maxX - viewWidthFixed * 100 / 100;
            int limitY = maxY - viewHeightFixed * 100 / 100;
            if (cameraTargetX < minX) {
                cameraTargetX = minX;
            } else if (cameraTargetX > limitX) {
                cameraTargetX = limitX;
            }
            if (cameraTargetY < minY) {
                cameraTargetY = minY;
            } else if (cameraTargetY > limitY) {
                cameraTargetY = limitY;
            }
            switch (cameraMode) {
                case 0: {
                    if (player.target == null && !player.isDashing() && !player.stateRan && Actor.showHealth && centerOnPlayer == 0 && !player.isWaiting() && (!player.isCombatState() || Actor.playerHitTicks <= 0) && !player.isKnockedBack()) {
                        if (player.isIdleState()) {
                            int dx = cameraTargetX - cameraX;
                            int dy = cameraTargetY - cameraY;
                            int absDx = GfxUtil.abs(dx);
                            int absDy = GfxUtil.abs(dy);
                            // While the player is inside the extended view rectangle and nothing is
                            // focused, the follow speed drops by 1024 per frame to 0. Otherwise it
                            // ramps up by 768 per frame, capped at 5120.
                            if (player.bounds[0] > extendedView[0] && player.bounds[2] < extendedView[2] && player.bounds[1] > extendedView[1] && player.bounds[3] < extendedView[3] && focusOffsetX <= 0 && (!Monster.hasFlag(1) || player.isState(0) || dx == 0 && dy == 0)) {
                                cameraSpeedX = GfxUtil.clampMin(cameraSpeedX - 1024, 0);
                                cameraSpeedY = GfxUtil.clampMin(cameraSpeedY - 1024, 0);
                            } else {
                                // Dead zone: while the speed is 0, the camera does not start
                                // moving until the player leaves the band from 7/16 to 9/16 of the
                                // view width. For an 800 px view that band is 350 to 450 px.
                                if (cameraSpeedX == 0 && (dx < 0 && player.x > cameraX + viewWidthFixed * 7 / 16 || dx > 0 && player.x < cameraX + viewWidthFixed * 9 / 16)) {
                                    cameraSpeedX = 0;
                                } else {
                                    cameraSpeedX = GfxUtil.clampMax(cameraSpeedX + 768, 5120);
                                }
                                cameraSpeedX = GfxUtil.clampMax(cameraSpeedX, 5120);
                                cameraSpeedY = GfxUtil.clampMax(cameraSpeedY + 768, 5120);
                            }
                            if (absDx > cameraSpeedX && absDx > 256) {
                                cameraX += dx > 0 ? cameraSpeedX : -cameraSpeedX;
                            } else {
                                cameraX = cameraTargetX;
                            }
                            if (absDy > cameraSpeedY && absDy > 256) {
                                cameraY += dy > 0 ? cameraSpeedY : -cameraSpeedY;
                                break;
                            }
                            cameraY = cameraTargetY;
                            break;
                        }
                        int dx = cameraTargetX - cameraX;
                        int dy = cameraTargetY - cameraY;
                        int absDx = GfxUtil.abs(dx);
                        int absDy = GfxUtil.abs(dy);
                        int magX = GfxUtil.abs(cameraSpeedX);
                        if (player.isState(0)) {
                            if (absDx <= 2560) {
                                cameraSpeedX = boostVelocity(cameraSpeedX, dx);
                                magX = GfxUtil.abs(cameraSpeedX);
                                if (magX < 256 && absDx >= 256) {
                                    cameraSpeedX = signedSpan(dx);
                                    magX = GfxUtil.abs(cameraSpeedX);
                                }
                            } else {
                                cameraSpeedX = dx / 5;
                                magX = GfxUtil.abs(cameraSpeedX);
                            }
                        } else {
                            cameraSpeedX = dampVelocity(cameraSpeedX, dx);
                        }
                        int magY;
                        if (player.isState(0)) {
                            if (absDy <= 2560) {
                                cameraSpeedY = boostVelocity(cameraSpeedY, dy);
                                magY = GfxUtil.abs(cameraSpeedY);
                                if (magY < 256 && absDy >= 256) {
                                    cameraSpeedY = signedSpan(dy);
                                }
                            } else {
                                cameraSpeedY = dy / 5;
                                magY = GfxUtil.abs(cameraSpeedY);
                            }
                        } else {
                            cameraSpeedY = dampVelocity(cameraSpeedY, dy);
                            magY = GfxUtil.abs(cameraSpeedY);
                        }
                        if (absDx > magX && absDx > 256) {
                            // If the speed is out of range of the player's velocity, the speed is
                            // reset and the camera holds still this frame.
                            if (!GfxUtil.followsVelocity(player.velX, cameraSpeedX)) {
                                cameraSpeedX = 0;
                            } else {
                                cameraX += cameraSpeedX;
                            }
                        } else {
                            cameraX = cameraTargetX;
                            cameraSpeedX = 0;
                        }
                        if (absDy > magY && absDy > 256) {
                            if (!GfxUtil.followsVelocity(player.velY, cameraSpeedY)) {
                                cameraSpeedY = 0;
                                break;
                            }
                            cameraY += cameraSpeedY;
                            break;
                        }
                        cameraY = cameraTargetY;
                        cameraSpeedY = 0;
                        break;
                    }
                    int dx = cameraTargetX - cameraX;
                    int dy = cameraTargetY - cameraY;
                    if (player.isAttackState()) {
                        cameraSpeedX = GfxUtil.clampMax(dx, 5120);
                    } else if (player.isDashing()) {
                        cameraSpeedX = dx / 10;
                        cameraSpeedX = (cameraSpeedX < 0 ? -1 : 1) * GfxUtil.clampMax(GfxUtil.abs(cameraSpeedX), 5120);
                    } else {
                        cameraSpeedX = dx / 6;
                    }
                    cameraSpeedY = dy / 6;
                    int absDx = GfxUtil.abs(dx);
                    int absDy = GfxUtil.abs(dy);
                    if (GfxUtil.abs(cameraSpeedX) < GfxUtil.minStep && absDx != 0) {
                        if (absDx > GfxUtil.minStep) {
                            absDx = GfxUtil.minStep;
                        }
                        cameraSpeedX = dx > 0 ? absDx : -absDx;
                    }
                    if (GfxUtil.abs(cameraSpeedY) < GfxUtil.minStep && absDy != 0) {
                        if (absDy > GfxUtil.minStep) {
                            absDy = GfxUtil.minStep;
                        }
                        cameraSpeedY = dy > 0 ? absDy : -absDy;
                    }
                    cameraX += cameraSpeedX;
                    cameraY += cameraSpeedY;
                    if (player.stateRan && GfxUtil.abs(cameraTargetX - cameraX) <= 10 && GfxUtil.abs(cameraTargetY - cameraY) <= 5) {
                        player.stateRan = false;
                    }
                    break;
                }
                case 1:
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    break;
                case 3:
                    cameraX = cameraTargetX;
                    break;
                default:
                    break;
            }
            cameraX += shakeOffsetX << 8;
            cameraY += shakeOffsetY << 8;
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            int tileX = GfxUtil.fromFixed(cameraX);
            int tileY = GfxUtil.fromFixed(cameraY);
            switch (flagTable[currentLevel]) {
                case 0:
                    if (isFirstLevel() && !Actor.canJump) {
                        if (tremorActive) {
                            if (tremorRising) {
                                tremorOffset = tremorOffset + 1;
                                if (tremorOffset > 2) {
                                    tremorRising = false;
                                    tremorOffset = 0;
                                }
                            } else if (tremorRisingAgain) {
                                tremorOffset = tremorOffset + 1;
                                if (tremorOffset > 2) {
                                    tremorActive = false;
                                    tremorRisingAgain = false;
                                    lastTremorTime = GfxUtil.currentTime;
                                    tremorOffset = 0;
                                }
                            } else if (tremorFallingAgain) {
                                tremorOffset = tremorOffset - 1;
                                if (tremorOffset < -2) {
                                    tremorFallingAgain = false;
                                    tremorRisingAgain = true;
                                    tremorOffset = 0;
                                }
                            } else {
                                tremorOffset = tremorOffset - 1;
                                if (tremorOffset < -2) {
                                    tremorFallingAgain = true;
                                    tremorOffset = -1;
                                }
                            }
                        } else if (GfxUtil.currentTime - lastTremorTime > 48 * Actor.DEFAULT_LIMIT) {
                            tremorActive = true;
                            tremorRising = true;
                        }
                    }
                    // levelLayers rows hold four shorts per layer, and the first of each group is
                    // the sprite slot.
                    for (int slot = 0; slot < levelLayers[currentLevel].length; slot += 4) {
                        short spriteSlot = levelLayers[currentLevel][slot];
                        if (layerAutoScroll && layerScrollSteps[spriteSlot] != 0) {
                            int scrollStep = layerScrollSteps[spriteSlot];
                            if (Actor.getSpeedPercent() != 100 && Actor.getSpeedPercent() > 0) {
                                scrollStep = scrollStep * Actor.getSpeedPercent() / 100;
                            }
                            if (Actor.canJump) {
                                scrollStep = 0;
                            }
                            // Horizontal parallax comes from the camera's pixel delta since the
                            // previous frame, because lastCameraX still holds last frame's cameraX.
                            // That delta is scaled by this layer's width relative to layer 4; for
                            // example, a 10 px move with widths 1600 and 3200 shifts this layer 5
                            // px.
                            int offsetX = (tileX - GfxUtil.fromFixed(lastCameraX)) * SpriteManager.getPixelWidth(spriteSlot) / SpriteManager.getPixelWidth(4);
                            if (spriteSlot < 3) {
                                if (spriteSlot == 1 && !layerPinned) {
                                    int posY = tileY * (SpriteManager.getPixelHeight(spriteSlot) - baseHeight) / (SpriteManager.getPixelHeight(4) - baseHeight);
                                    int moreThanScreen = 0;
                                    if (pinNearLayerEnd && !pinLayerAtEnd && SpriteManager.getPixelWidth(spriteSlot) - SpriteManager.getOffsetX(spriteSlot) % SpriteManager.getPixelWidth(spriteSlot) > screenWidth) {
                                        moreThanScreen = 1;
                                    }
                                    SpriteManager.setScrollPosition(spriteSlot, SpriteManager.getOffsetX(spriteSlot) + scrollStep + offsetX, posY);
                                    if (layerOneWrapPending && SpriteManager.getOffsetX(spriteSlot) >= SpriteManager.getPixelWidth(spriteSlot)) {
                                        layerOneWrapPending = false;
                                    }
                                    // Once the wrap is reached while the pin is armed, the layer is pinned
                                    // to its last screen, and layerPinned stops any further
                                    // updates to slot 1.
                                    if (pinLayerAtEnd && SpriteManager.getOffsetX(spriteSlot) % SpriteManager.getPixelWidth(spriteSlot) < offsetX + scrollStep) {
                                        layerPinned = true;
                                        SpriteManager.setScrollPosition(spriteSlot, SpriteManager.getPixelWidth(spriteSlot) - screenWidth, posY);
                                    }
                                    // This arms the pin on the frame the remaining width drops to
                                    // one screen or less.
                                    if (moreThanScreen != 0 && SpriteManager.getPixelWidth(spriteSlot) - SpriteManager.getOffsetX(spriteSlot) % SpriteManager.getPixelWidth(spriteSlot) <= screenWidth) {
                                        pinLayerAtEnd = true;
                                    }
                                } else if (!layerTwoFrozen || spriteSlot != 2) {
                                    int posY = tileY * (SpriteManager.getPixelHeight(spriteSlot) - baseHeight) / (SpriteManager.getPixelHeight(4) - baseHeight);
                                    SpriteManager.setScrollPosition(spriteSlot, SpriteManager.getOffsetX(spriteSlot) + scrollStep + offsetX, posY);
                                    if (layerTwoWrapPending && spriteSlot == 2 && SpriteManager.getOffsetX(spriteSlot) >= SpriteManager.getPixelWidth(spriteSlot)) {
                                        layerTwoWrapPending = false;
                                    }
                                }
                            } else {
                                tileY = GfxUtil.fromFixed(cameraY + getCameraShake());
                                SpriteManager.setScrollPosition(spriteSlot, SpriteManager.getOffsetX(spriteSlot) + scrollStep + offsetX, tileY);
                            }
                        } else if (isLevelTenOrEleven()) {
                            int idx = 0;
                            if (spriteSlot == 5) {
                                idx = 1;
                            }
                            // The current value steps by one toward the goal, once every 96/value
                            // frames. Rising uses scrollGoals as the divisor and falling uses
                            // scrollFallRates. Slot 5 uses pair 1; all other slots use pair 0.
                            if (scrollGoals[idx] != scrollSpeeds[idx]) {
                                if (scrollSpeeds[idx] < scrollGoals[idx]) {
                                    if (spriteSlot == 0) {
                                        scrollSpeeds[idx] += GfxUtil.frameCounter % (96 / scrollGoals[idx]) == 0 ? 1 : 0;
                                    } else {
                                        scrollSpeeds[idx] += GfxUtil.frameCounter % (96 / scrollGoals[idx]) == 0 ? 1 : 0;
                                    }
                                    if (scrollSpeeds[idx] >= scrollGoals[idx]) {
                                        scrollSpeeds[idx] = scrollGoals[idx];
                                    }
                                }
                                if (scrollSpeeds[idx] > scrollGoals[idx]) {
                                    if (spriteSlot == 0) {
                                        scrollSpeeds[idx] -= GfxUtil.frameCounter % (96 / scrollFallRates[idx]) == 0 ? 1 : 0;
                                    } else {
                                        scrollSpeeds[idx] -= GfxUtil.frameCounter % (96 / scrollFallRates[idx]) == 0 ? 1 : 0;
                                    }
                                    if (scrollSpeeds[idx] <= scrollGoals[idx]) {
                                        scrollSpeeds[idx] = scrollGoals[idx];
                                        // The value has fallen to a goal of zero, which ungrounds
                                        // the player and finishes its action.
                                        if (scrollSpeeds[idx] == 0) {
                                            player.grounded = false;
                                            Actor.player.finishAction();
                                        }
                                    }
                                }
                            }
                            int blinkOut = scrollSpeeds[idx];
                            if (blinkOut > 0 && spriteSlot == 0 && scrollSpeeds[idx] > 0) {
                                if (GfxUtil.frameCounter % (32 / scrollSpeeds[idx]) == 0) {
                                    blinkOut = 1;
                                } else {
                                    blinkOut = 0;
                                }
                            }
                            if (Actor.getSpeedPercent() != 100 && Actor.getSpeedPercent() > 0) {
                                blinkOut = blinkOut * Actor.getSpeedPercent() / 100;
                            }
                            if (Actor.canJump) {
                                blinkOut = 0;
                            }
                            if (spriteSlot == 0) {
                                SpriteManager.setScrollPosition(spriteSlot, SpriteManager.getOffsetX(spriteSlot), SpriteManager.getOffsetY(spriteSlot) - blinkOut);
                            } else {
                                SpriteManager.setScrollPosition(spriteSlot, tileX, SpriteManager.getOffsetY(spriteSlot) - blinkOut);
                            }
                        } else if (spriteSlot < 3) {
                            int scaledX = tileX * (SpriteManager.getPixelWidth(spriteSlot) - baseWidth);
                            int widthBase;
                            if (!usesWideLayer() && !isLevelTenOrEleven()) {
                                widthBase = SpriteManager.getPixelWidth(4);
                            } else {
                                widthBase = SpriteManager.getPixelWidth(5);
                            }
                            widthBase -= baseWidth;
                            int outX = scaledX / widthBase;
                            int scaledY = tileY * (SpriteManager.getPixelHeight(spriteSlot) - baseHeight);
                            int heightBase;
                            if (!usesWideLayer() && !isLevelTenOrEleven()) {
                                heightBase = SpriteManager.getPixelHeight(4);
                            } else {
                                heightBase = SpriteManager.getPixelHeight(5);
                            }
                            heightBase -= baseHeight;
                            SpriteManager.setScrollPosition(spriteSlot, outX, scaledY / heightBase + layerOffsetY);
                        } else {
                            tileY = GfxUtil.fromFixed(cameraY + getCameraShake());
                            SpriteManager.setScrollPosition(spriteSlot, tileX, tileY);
                        }
                    }
                    break;
                default:
                    break;
            }
            // This must run last, because lastCameraX records this frame's camera X for the next
            // frame's parallax delta.
            updateBounds();
            break;
        }
    }

    // Recomputes the visible and the extended rectangles around the camera.
    private static void updateBounds() {
        lastCameraX = cameraX;
        // This is the camera rectangle widened by 8192 on every side. It is used above to decide
        // whether the player is near enough for the camera to slow down.
        extendedView[0] = cameraX - 8192;
        extendedView[1] = cameraY - 8192;
        extendedView[2] = cameraX + (viewWidthFixed + 8192) * 100 / 100;
        extendedView[3] = cameraY + (viewHeightFixed + 8192) * 100 / 100;
        // This is the camera rectangle widened by centerXFixed horizontally and by centerYFixed vertically.
        wideView[0] = cameraX - centerXFixed * 100 / 100;
        wideView[1] = cameraY - centerYFixed * 100 / 100;
        wideView[2] = cameraX + (viewWidthFixed + centerXFixed) * 100 / 100;
        wideView[3] = cameraY + (viewHeightFixed + centerYFixed) * 100 / 100;
    }

    // Counts down the shake delay, then flips the shake offset until no shakes are left.
    private static void updateShake() {
        // shakeDelay delays the start of the shake. After that, each call spends one of shakeTicks
        // and flips the sign of both offsets, so successive frames push in opposite directions.
        if (shakeDelay > 0) {
            shakeDelay--;
        } else if (shakeTicks > 0) {
            shakeTicks--;
            shakeOffsetX = -shakeOffsetX;
            shakeOffsetY = -shakeOffsetY;
        } else {
            shakeOffsetX = 0;
            shakeOffsetY = 0;
            // When the shake ends on a flagged level, the camera X returns to savedCameraX.
            if (isFlagSet(currentLevel)) {
                cameraX = savedCameraX;
            }
        }
    }

    private static void handleMenuInput() {
        if (GfxUtil.isMenuOpen()) {
            // Flags 6 and 7 are cleared on every call, so they stay set only for the frame their
            // row was tapped. Flag 8 mirrors whether unlockedGroups equals the level's group plus one.
            debugFlags[7] = false;
            debugFlags[6] = false;
            if (unlockedGroups == findGroup(currentLevel) + 1) {
                debugFlags[8] = true;
            } else {
                debugFlags[8] = false;
            }
            int hit = -1;
            for (int row = 0; row < gridCells.length; row++) {
                if (isTappedInBox(gridCells[row])) {
                    hit = row;
                    break;
                }
            }
            boolean[] flagArr;
            boolean flagValue;
            switch (hit) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 10:
                case 19:
                    debugFlags[hit] = !debugFlags[hit];
                    return;
                case 6:
                    debugFlags[hit] = true;
                    handleCommand(0);
                    return;
                case 7:
                    debugFlags[hit] = true;
                    handleCommand(0);
                    return;
                case 8:
                    unlockedGroups = findGroup(currentLevel) + 1;
                    flagArr = debugFlags;
                    flagValue = true;
                    break;
                case 9:
                    RecordStore2.totalCoins = (10000 << 4) + GfxUtil.random(0, 8);
                    return;
                case 11:
                case 12:
                case 13:
                case 14:
                    debugFlags[hit] = !debugFlags[hit];
                    return;
                case 16:
                    unlockedGroups = 8;
                    flagArr = debugFlags;
                    flagValue = true;
                    break;
                case 17:
                    debugFlags[hit] = !debugFlags[hit];
                    return;
                case 18:
                    debugFlags[hit] = !debugFlags[hit];
                    fastMove = debugFlags[hit];
                    return;
                case 20:
                    if (isButtonControls()) {
                        controlScheme = 0;
                    } else {
                        controlScheme = 1;
                    }
                    if (isButtonControls()) {
                        flagArr = debugFlags;
                        hit = 20;
                        flagValue = true;
                        break;
                    }
                    flagArr = debugFlags;
                    hit = 20;
                    flagValue = false;
                    break;
                case 21:
                    flagArr = debugFlags;
                    if (!debugFlags[hit]) {
                        flagValue = true;
                        break;
                    }
                    flagValue = false;
                    break;
                case 22:
                    handleCommand(0);
                    return;
                default:
                    return;
            }
            flagArr[hit] = flagValue;
            return;
        }
    }

    private static void drawMenu() {
        GfxUtil.setColor(0);
        GfxUtil.setClip(0, 0, baseWidth, baseHeight);
        // gridCells needs at least as many rows as debugFlags. The white cells are drawn even
        // before the font is available, but labels need sheet 0 and its character map.
        for (int i = 0; i < debugFlags.length; i++) {
            GfxUtil.setColor(16777215);
            GfxUtil.fillRect(gridCells[i][0], gridCells[i][1], gridCells[i][2], gridCells[i][3]);
            if (sheets != null && sheets[0] != null && sheets[0].getCharMap() != null) {
                String label = debugFlagNames[i] + "  :  " + debugFlags[i];
                short[] lines = sheets[0].wrapText(label, gridCells[i][2], gridCells[i][3]);
                sheets[0].drawWrappedString(GfxUtil.graphics, label, lines, gridCells[i][0] + 3, gridCells[i][1] + 3, 0, 99, 20);
            }
        }
    }

    private static void drawSelector() {
        int pressX = touchPoints[stickPointer][0];
        int pressY = touchPoints[stickPointer][1];
        int dragX = touchPoints[stickPointer][2];
        int dragY = touchPoints[stickPointer][3];
        if (stickSprite != null) {
            stickSprite.setOrigin(pressX, pressY);
            stickSprite.render();
            if (touchPoints[stickPointer][2] != -1) {
                stickSprite.getAnimation().drawAnimFrame(GfxUtil.graphics, 13, 0, dragX, dragY, 0);
            } else {
                stickSprite.getAnimation().drawAnimFrame(GfxUtil.graphics, 13, 0, pressX, pressY, 0);
            }
        }
    }

    private static boolean checkTarget() {
        boolean result;
        // A target is only sought outside both the button controls and the Monster mode, and only
        // when the player is in state 8 or 27.
        if (isButtonControls()) {
            result = false;
        } else if (Monster.isModeActive()) {
            result = false;
        } else if (!player.isState(8) && !player.isState(27)) {
            result = false;
        } else {
            if (touchPoints[actionPointer][2] == -1) {
                result = false;
            } else {
                int tx = touchPoints[actionPointer][2];
                int ty = touchPoints[actionPointer][3];
                int direction = swipeDirection(attackTargetX, attackTargetY, tx, ty);
                // Only a nonzero direction counts. It is kept in lastDirection.
                if (direction != 0) {
                    lastDirection = direction;
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    private static boolean isTriggerHeld() {
        return player.isState(69);
    }

    private static boolean hasPendingChoice() {
        // A bannerTimer of -1 means no timer is running, which is the value resetGame sets.
        return bannerTimer != -1 || bonusRound;
    }

    // Returns the third column of the first matching table row whose resource path is the current one.
    private static int findCacheSlot(int id) {
        for (int i = 0; i < cacheSlotTable.length; i++) {
            if (cacheSlotTable[i][1] == id) {
                int key = cacheSlotTable[i][0];
                if (GfxUtil.getPackName() != null && GfxUtil.getPackName().equals(new StringBuffer().append("/").append(key).toString())) {
                    return cacheSlotTable[i][2];
                }
            }
        }
        return -1;
    }

    private static boolean hasCacheSlot(int id) {
        for (int i = 0; i < cacheSlotTable.length; i++) {
            if (cacheSlotTable[i][1] == id) {
                return true;
            }
        }
        return false;
    }

    static void resetGame() {
        bonusRound = false;
        bannerTimer = -1;
        bannerSprite = null;
        statusSprite = null;
        maxHealth = 0x64;
        maxEnergy = 0x64;
        defaultDelay = 50;
        bgOffsetX = 0;
        Actor.canJump = false;
        Actor.active = false;
        bannerOffsetX = 0;
        player.setLayer(player.props[9]);
        if (cinematic != null) {
            cinematic.resume();
        }
    }

    // Records press, drag and release positions for both pointer slots.
    private static void updatePointers() {
        // Columns of touchPoints[slot] as written here: 0 and 1 hold the press position, 2 and 3 the
        // drag position, 4 the press time, 5 a held time, and 6 and 7 the release position.
        for (int slot = 0; slot < 2; slot++) {
            if (GfxUtil.isPointerPressed(slot)) {
                setPathValue(slot, 0, GfxUtil.pointerX(slot));
                setPathValue(slot, 1, GfxUtil.pointerY(slot));
                setPathValue(slot, 4, GfxUtil.currentTime);
                handlePointerPress(slot);
                continue;
            }
            if (GfxUtil.isPointerDragged(slot) || GfxUtil.isPointerHeld(slot)) {
                setPathValue(slot, 2, GfxUtil.pointerX(slot));
                setPathValue(slot, 3, GfxUtil.pointerY(slot));
                if (currentState == 10 && player != null && !isFlagSet(currentLevel) && canSave()) {
                    boolean canActCopy = canAct();
                    if (canActCopy && stickActive && slot == stickPointer) {
                        int contactX = touchPoints[stickPointer][2];
                        int contactY = touchPoints[stickPointer][3];
                        int deltaX = (contactX - touchPoints[stickPointer][0]);
                        int deltaY = (contactY - touchPoints[stickPointer][1]);
                        int contactDist = Actor.distance(deltaX, deltaY);
                        if (contactDist > 43) {
                            int angle = GfxUtil.angle(deltaX, deltaY);
                            int cos = GfxUtil.cos(angle);
                            int sin = GfxUtil.sin(angle);
                            int stepX = (cos * 43) >> 8;
                            int stepY = (sin * 43) >> 8;
                            setPathValue(stickPointer, 2, touchPoints[stickPointer][0] + stepX);
                            setPathValue(stickPointer, 3, touchPoints[stickPointer][1] + stepY);
                        }
                    } else if (isButtonControls()) {
                        if (player.isAttackState()) {
                        }
                    } else if (canActCopy && !stickActive && testBounds(touchPoints[slot][2], touchPoints[slot][3], hitBounds[0])) {
                        // While a drag stays inside hitBounds[0], every 17th frame is treated as a
                        // fresh press at the current drag point. On the other 16 frames dragRepeatTicks
                        // just counts up.
                        if (dragRepeatTicks >= 16) {
                            dragRepeatTicks = 0;
                            setPathValue(slot, 0, touchPoints[slot][2]);
                            setPathValue(slot, 1, touchPoints[slot][3]);
                            setPathValue(slot, 4, GfxUtil.currentTime);

                            handlePointerPress(slot);

                        } else {
                            dragRepeatTicks++;
                        }
                    } else if (canActCopy && attackPending && slot == actionPointer) {
                        // The pointer must first leave hitBounds[1] before entering hitBounds[2]
                        // can open the touch stick. Only then does this slot become stickPointer.
                        if (!testBounds(touchPoints[actionPointer][2], touchPoints[actionPointer][3], hitBounds[1])) {
                            leftAttackArea = true;
                        }
                        if (leftAttackArea && !stickActive && testBounds(touchPoints[actionPointer][2], touchPoints[actionPointer][3], hitBounds[2])) {
                            stickActive = true;
                            stickPointer = actionPointer;
                            // Setting actionPointer to -1 stops this branch from matching again.
                            // From here on, the slot is handled by the clamping branch above.
                            attackPending = leftAttackArea = false;
                            actionPointer = -1;
                            setPathValue(stickPointer, 0, touchPoints[stickPointer][2]);
                            setPathValue(stickPointer, 1, touchPoints[stickPointer][3]);
                            setPathValue(stickPointer, 4, GfxUtil.currentTime);
                            handlePointerPress(stickPointer);

                        }
                    }
                }
                int hypot = Actor.distance(GfxUtil.pointerX(slot) - touchPoints[slot][0], GfxUtil.pointerY(slot) - touchPoints[slot][1]);
                int pressTime = touchPoints[slot][4];
                if (hypot < 40) {
                    if (pressTime > 0) {
                        setPathValue(slot, 5, GfxUtil.currentTime - touchPoints[slot][4]);
                    }
                    continue;
                }
                clearCell(slot, 5);
                clearCell(slot, 4);
                continue;
            }
            if (GfxUtil.isPointerReleased(slot)) {
                setPathValue(slot, 6, GfxUtil.pointerX(slot));
                setPathValue(slot, 7, GfxUtil.pointerY(slot));
                if (Monster.isModeRunning(0)) {
                    Monster.initModeSprite();
                }
                pointerResetPending[slot] = true;
            }
        }
    }

    // Play input is taken only while the player exists and no cinematic holds the screen.
    static boolean selectable() {
        return player != null && !cinematicRunning;
    }

    // The HUD is frozen and hidden while the game is busy: during the letterbox phases, the result
    // wipe or a pending choice, and between markBusy and markIdle.
    static boolean isPaused() {
        return isBusy();
    }

    // syncSpriteStates dereferences every tileset slot of the level and the three pending sheets,
    // so it runs only when all of them are loaded.
    private static boolean isSpriteSyncNeeded() {
        if (tilesets == null || sheets == null || levelLayers[currentLevel] == null) {
            return false;
        }
        for (int j = 0; j < levelLayers[currentLevel].length; j += 4) {
            if (tilesets[levelLayers[currentLevel][j]] == null) {
                return false;
            }
        }
        for (int j = 0; j < paletteSheets.length; j++) {
            if (sheets[paletteSheets[j]] == null) {
                return false;
            }
        }
        return true;
    }

    // Marks a pointer slot for reset; updateTimers clears its path and releases its hold on the
    // next frame.
    static void requestPointerReset(int slot) {
        pointerResetPending[slot] = true;
    }

    // leaveWhenLoaded keeps the loader state waiting to move on (initLoader sets it on entry). The
    // reload in place has already switched to play when it clears it, so the key test that
    // follows in the same tick does not send the game to another state.
    static void setLoading(boolean loading) {
        leaveWhenLoaded = loading;
    }

    // Starts the level music again: the chosen track, else the track of the level's group, as the
    // level state does on entry.
    static void restartMusic() {
        if (selectedTrack != -1) {
            playTrack(selectedTrack);
        } else if (findGroup(currentLevel) != -1) {
            int track = groupTracks[findGroup(currentLevel)];
            if (track != -1) {
                playTrack(track);
            }
        }
    }

    // A new screen starts without the keys and pointer points of the previous one.
    static void resetInput() {
        GfxUtil.flushInput();
        clearTouchPoints();
    }

    // The HUD shows on the level screen unless the game is paused or "NOT SHOW HUD" is on, the
    // same test GuiElement uses before drawing it.
    static boolean isHudVisible() {
        return currentState == 10 && !isPaused() && !debugFlags[19];
    }

    // The level is complete: the next level tick moves on along the level chain.
    static void nextStage() {
        stageComplete = true;
    }

    static boolean isPortrait() {
        return deviceHeight > deviceWidth;
    }

    static boolean isLandscape() {
        return deviceWidth > deviceHeight;
    }

    static boolean isSquare() {
        return deviceWidth == deviceHeight;
    }

    // Play entered straight from the loader starts the loaded level: reset, camera on the player
    // and the letterbox opening. Any other return to play (pause menu, retry) keeps the level as
    // it is and only opens the letterbox that resetDisplay closed.
    static void resetCamera() {
        if (previousState == 3) {
            reloadLevel(false);
        } else {
            openLetterbox();
        }
    }

    // Spawns the level's actors again from its script, when one is loaded: the shared background
    // actors first, then every script record, as a level load does.
    static void spawnEntities() {
        if (levelScript != null) {
            loadStateSprites();
            parseScript(levelScript);
        }
    }

    static void setItemFlag(byte id) {
        itemFlags |= 1 << id;
    }

    static boolean hasItemFlag(byte id) {
        return (itemFlags & 1 << id) != 0;
    }

    static void addItemFlag(byte id) {
        itemFlags |= 1 << id;
    }

    static void removeItemFlag(byte id) {
        itemFlags &= ~(1 << id);
    }

    // The player is linked to a second actor whose stats the checkpoint keeps as well.
    static boolean hasLinkedActor() {
        return Actor.player != null && Actor.player.linked != null;
    }

    // The level before currentLevel in its chain is loaded in place through the loader, the way
    // resetLevel goes back to a chain's first level. The first level of a chain starts again.
    static void prevStage() {
        int group = findGroup(currentLevel);
        int pos = -1;
        int occur = 0;
        if (group != -1) {
            for (int j = 0; j < levelChains[group].length; j++) {
                if (levelChains[group][j] == currentLevel) {
                    if (occur == branchIndex) {
                        pos = j;
                        break;
                    }
                    occur++;
                }
            }
        }
        if (pos > 0) {
            byte prev = levelChains[group][pos - 1];
            // branchIndex names the occurrence of the previous level, counted up to its position.
            branchIndex = 0;
            for (int j = 0; j < pos - 1; j++) {
                if (levelChains[group][j] == prev) {
                    branchIndex++;
                }
            }
            currentLevel = prev;
            abortRequested = true;
            setTarget(3);
            pendingState = 10;
            loadMode = 1;
            Actor.clearActors();
            unloadLevel();
        } else {
            resetLevel(false);
        }
    }

    // The HUD shows the current score, coins and health again, as when the level screen is
    // entered.
    static void updateHud() {
        GuiElement.hudEvent(2, RecordStore2.levelScore);
        GuiElement.hudEvent(6, RecordStore2.levelCoins);
        if (Actor.player != null) {
            GuiElement.s_lastMeterPos = Actor.player.hp;
        }
    }

    // Brings back the HUD elements a cutscene hid: the level screen's GUI group is built again.
    static void restoreHud() {
        if (currentState == 10) {
            GuiElement.handleScreen(10, 0);
        }
    }
}
