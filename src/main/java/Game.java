import java.io.ByteArrayInputStream;
import javax.microedition.media.Player;

/**
 * Every field is static, so all code shares one game state. The class is final, so no subclass can
 * add to it.
 */
public final class Game extends GfxUtil implements Updatable {

    /**
     * An MMAPI Player holds its media resources until it is closed. Replacing this reference does
     * not release the previous player.
     */
    public static Player musicPlayer;

    static int flagCounter;
    /**
     * Array fields stay null until they are assigned, so any read before setup fails. Numeric
     * fields start at 0 and booleans at false.
     */
    public static Actor[] entityList1;
    public static Actor[] entityList2;
    public static Actor[] backSprites;
    public static Actor[] backSpritesCopy;
    public static int currentLevel2;
    static boolean soundEnabled;
    /**
     * Booleans already default to false, so this initializer and the one on gameOver do not change
     * the starting state.
     */
    static boolean leftTurnPending = false;
    static boolean paused;

    static boolean gameOver = false;

    static boolean isRightPressed;

    static boolean bonusActive;


    static boolean bonusPending;

    public static int selectedIndex;
    public static int focusIndex;
    public static boolean fastMove;
    public static int currentMode;
    public static int flagBits;
    public static SpriteSheet[] actors;
    public static boolean busy;
    static BattleScreen activePet;
    public static CinematicPlayer enemyTarget;
    public static boolean active;
    public static byte[][][] hitMap;
    public static short[] bonusMap;
    public static boolean dirty;
    public static int cameraX2;
    public static int cameraY2;
    public static Actor activeEntity;
    public static boolean controlsReady;
    static int[] enemyXs;
    static int[] enemyYs;
    static int[] enemyTypes;
    static int[] enemyHealth;
    static boolean bossAlive;
    public static int typeCode;
    private static boolean musicLoaded;
    private static boolean justEntered;
    private static int frameSkip;
    private static int lastKey;
    private static int delayCounter;
    private static int retryCount;

    private static boolean keyHeld;

    private static boolean finished2;
    private static boolean gestureFlag;
    static SpriteManager activeDialog;
    static SpriteManager fontRight;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int bonusA2;

    public static int bonusB2;
    public static int typeCode2;

    private static int[] buttonRectA;
    private static int[][] gridCells;
    private static int[] buttonRectB;
    private static int[] ammoCounts2;
    private static int[] buttonRectD;
    private static SpriteSheet[] bulletFrames;
    private static int bulletCount;
    private static int fps;
    private static long lastFpsTime;
    private static int[][] hitBounds;
    private static boolean dialogOpen;
    private static boolean hovering;
    private static boolean attackPending;
    private static boolean hasAltTarget;
    private static boolean canRespawn;

    private static int comboCount;
    private static int comboTimer;
    private static int comboMultiplier;
    public static int ownerId;
    private static boolean canAttack;
    private static boolean canDefend;
    public static int posY;
    public static int screenHeight;
    static int frameOffset;
    public static int screenWidth;
    public static int screenHeight2;
    public static int stateId;
    public static int ownerId2;
    public static int timer;
    public static int aiState;

    public static int MAX_TYPE;
    public static int world;
    public static int lastActor;
    public static int pendingState;
    public static boolean pathInfo;
    /**
     * altitude and posX are blank finals. Java requires each to be assigned exactly once in a
     * static initializer, and no code can change them after that.
     */
    public static final int altitude;
    public static final int posX;
    static boolean flagI;
    static boolean flagJ;
    static boolean velZ;
    static boolean onGround;
    static boolean flagM;
    static boolean flagN;
    private static int[][] spriteFrameTable;

    private static byte[][] lookupPairs;
    public static boolean targetActor;
    public static boolean bFlag;
    private static int[][] bankRows;
    private static int[] bankIndex;
    private static int bankCount;
    private static int[] bankOffsets;
    private static int bankSize;
    public static String[] labels;
    static ByteArrayInputStream[] dataStreams;
    public static int cooldown;
    private static int[] comboSequence;
    public static int hitPoints;
    private static int lastInputState;

    private static long lastSoundTime;
    static Monster hud;
    static boolean drawReady;
    static int currentLevel;
    static int countK;
    static int branchIndex;
    static boolean exiting;
    static boolean abortRequested;
    static byte[] pathMap;


    private static byte[] flagTable;
    private static byte[][] animationTable;
    private static short[][] animTable;
    private static byte[][] rawTable;
    public static boolean lastTarget;
    private static int[] pendingIndices;
    private static boolean[] pendingFlags;
    public static int slotIndex;
    public static int stageC;
    public static boolean isBoss;
    public static boolean isFastMode;
    public static boolean isPowerMax;
    static boolean inputLocked;
    static boolean animLoop;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long pauseStart;
    private static boolean bossMode;
    private static int bossTimer;
    private static int introStep;
    private static boolean busyFlag;
    private static int countdownA;
    private static int countdownB;
    private static int countdownC;
    public static int[] ammoCounts;
    public static int[] ammoCapacity;
    public static int[] frameTable;
    public static int bonusA;
    public static int bonusB;
    public static int bombCount;
    public static int anchorX;
    private static int hudX;
    private static int hudY;
    private static int enemyCount;
    public static int activePanel;
    private static int hitCount;
    private static int hudOffsetY;
    public static int autoScrollStep;
    private static int cameraX3;
    private static int cameraY3;
    private static int bossHealth;
    private static int bossPhase;
    static boolean aiActive;
    private static int comboCounter;
    private static boolean comboStageA;
    private static boolean comboStageB;
    private static boolean comboStageC;
    private static int comboStartTime;

    public static boolean[] debugFlags;
    private static String[] debugFlagNames;
    static int[] idList;
    public static boolean bannerShown;
    public static boolean flagAP;
    public static boolean confirmShown;
    /**
     * The final modifier fixes only the array references here. Any class can still write the
     * elements of fixedTable and fixedBytes.
     */
    public static final int[] fixedTable;
    public static final byte[] fixedBytes;
    private static int[][] cellGrid;
    public static boolean canSave;
    public static int gameMode;
    static int blockedState;
    private static int targetIndex;
    private static int lastIndex;
    private static int paletteB;

    private static int attackTargetX;
    private static int attackTargetY;
    public static int buttonState;
    public static int fadeOutStep;
    private static boolean[] panelFlags;
    static boolean[] dirtyPanels;
    private static boolean attackReady;
    private static int attackMode;
    private static boolean canPick;
    private static boolean canDrop;
    public static boolean bonusRound;
    private static int buttonTimer;
    private static SpriteManager fadeOut;
    private static SpriteManager fadeIn;

    public static int maxHealth;
    public static int maxEnergy;
    public static int defaultDelay;
    public static int panelHeight;

    public static int angleSteps;

    public static int threatCount;

}
