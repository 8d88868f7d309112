import java.io.ByteArrayInputStream;

public final class Game extends GfxUtil implements Updatable {

  public static int state;
  /**
   * Blank final, assigned exactly once in the static block below. The base size is 800 by 480.
   */
  public static final int baseWidth;
  public static final int baseHeight;
  static boolean flagI = false;
  static boolean flagJ = false;
  static boolean damageOffset;
  static boolean flagL;
  static boolean flagM;
  static boolean flagN;
  /**
   * Holds 38 rows of three. The third column never decreases and runs from 1 to 4. The row {4, 41,
   * 1} appears twice.
   */
  private static int[][] spriteFrameTable;
  /**
   * Each pair's first byte equals its row position, 0 through 89, which matches the 90 slots of
   * the bank arrays. Second bytes range from 1 to 5.
   */
  private static byte[][] lookupPairs;
  public static boolean aFlag;
  public static boolean bFlag;
  private static int[][] bankRows;
  private static int[] bankIndex;
  private static int bankCount;
  private static int[] bankOffsets;
  private static int bankSize;
  public static String[] labels;
  static ByteArrayInputStream[] dataStreams;
  public static int cameraX;
  private static int[] comboSequence;
  public static int cameraY;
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
  public static boolean finished;
  private static int[] pendingIndices;
  private static boolean[] pendingFlags;
  public static int rectCount;
  public static int stageC;
  public static boolean isBoss;
  public static boolean isFastMode;
  public static boolean isPowerMax;
  static boolean animating;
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
  public static int[] cameraZ;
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
   * The final modifier fixes only the reference; its elements can still be written.
   */
  public static final int[] fixedTable;
  /**
   * As with fixedTable, only the reference is final.
   */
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
  private static boolean[] flagsA;
  static boolean[] dirtyPanels;
  private static boolean attackReady;
  private static int attackMode;
  private static boolean canPick;
  private static boolean canDrop;
  /**
   * Not set in the static block, so it keeps the default false.
   */
  private static boolean canFire;
  public static boolean bonusRound;
  private static int buttonTimer;
  private static SpriteManager fadeOut;
  private static SpriteManager fadeIn;
  public static int maxHealth;
  public static int maxEnergy;
  public static int dialogOffset;
  public static int defaultDelay;
  public static int panelHeight;
  public static int frameTick;

  static {
    baseWidth = 800;
    baseHeight = 480;
    damageOffset = false;
    flagL = false;
    flagM = false;
    flagN = false;

    // Rows of three values each
    spriteFrameTable = new int[][] {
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
    lookupPairs = new byte[][] {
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

    aFlag = true;
    bFlag = true;
    // Sized from ResourceTable.count, so reaching this line forces ResourceTable to finish
    // initializing first. Each row holds three ints.
    bankRows = new int[ResourceTable.count][3];
    bankIndex = new int[90];
    // Starts at -1, one below the first valid index of the bank arrays.
    bankCount = -1;
    bankOffsets = new int[10];
    bankSize = 90;
    labels = new String[90];
    // Sized from bankSize, while bankIndex and labels above use a literal 90. Changing one without
    // the others leaves these arrays with different lengths.
    dataStreams = new ByteArrayInputStream[bankSize];
    cameraX = -1;
    comboSequence = new int[] {1, 2, 3, 1, 2, 3, 2, 1};
    cameraY = -1;
    lastInputState = -1;
    // Taken at class load, so the first interval measured from it counts from startup, not from
    // zero.
    lastSoundTime = System.currentTimeMillis();
    hud = null;
    drawReady = false;
    currentLevel = 0;
    countK = 0;
    branchIndex = 0;
    exiting = false;
    abortRequested = false;
    pathMap = null;
    flagTable = new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Eight rows. Rows 3, 6 and 7 hold three bytes each, and the rest hold one.
    animationTable = new byte[][] {
        {0},
        {1},
        {2},
        {3, 8, 9},
        {4},
        {5},
        {6, 10, 6},
        {11, 7, 12}
    };
    // Has 13 rows, the same count as flagTable. Every non-empty row is made of four-short groups;
    // for example, row 5 has 12 values, which is three groups. Row 1 is empty, so a walk over its
    // groups does nothing.
    animTable = new short[][] {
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
    rawTable = new byte[][] {
        {20, 0, 0},
        {20, 1, 1},
        {20, 2, 2},
        {37, 0, 3},
        {41, 0, 3},
        {41, 1, 4}
    };
    finished = false;
    pendingIndices = new int[] {38, 46, 44};
    pendingFlags = null;
    rectCount = 0;
    stageC = 0;
    isBoss = false;
    isFastMode = false;
    isPowerMax = false;
    animating = false;
    animLoop = false;
    frameStartTime = 0L;
    lastFrameTime = 0L;
    pauseStart = 0L;
    bossMode = true;
    bossTimer = 0;
    introStep = 0;
    busyFlag = false;
    countdownA = 0;
    countdownB = 60;
    countdownC = 0;
    // ammoCounts, ammoCapacity and cameraZ all have four slots.
    ammoCounts = new int[4];
    ammoCapacity = new int[4];
    cameraZ = new int[4];
    bonusA = 0;
    bonusB = 0;
    bombCount = 0;
    anchorX = 0;
    hudX = 0;
    hudY = 0;
    enemyCount = 0;
    activePanel = 0;
    hitCount = 0;
    hudOffsetY = 0;
    autoScrollStep = 0;
    cameraX3 = 0;
    cameraY3 = 0;
    bossHealth = 0;
    bossPhase = 0;
    aiActive = false;
    comboCounter = 0;
    comboStageA = false;
    comboStageB = false;
    comboStageC = false;
    comboStartTime = 0;
    // Same length as debugFlagNames, 23 entries. Keep the two lengths equal when adding or
    // removing a name.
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
    idList = new int[] {0, 2, 1, 3, 4, 5, 10, 17, 11, 15, 16, 12};
    bannerShown = false;
    flagAP = false;
    confirmShown = false;
    fixedTable = new int[] {22, 28, 27, 23, 25, 26, 24};
    fixedBytes = new byte[] {4, -1, -1, 27, 28, 29, 30};
    // Two rows of eight. flagsA and dirtyPanels below also have two slots each.
    cellGrid = new int[2][8];
    canSave = true;
    gameMode = 0;
    blockedState = -1;
    targetIndex = -1;
    lastIndex = -1;
    paletteB = 0;
    attackTargetX = -1;
    attackTargetY = -1;
    buttonState = 0;
    fadeOutStep = 0;
    flagsA = new boolean[2];
    dirtyPanels = new boolean[2];
    attackReady = false;
    attackMode = -1;
    canPick = false;
    canDrop = false;
    bonusRound = false;
    buttonTimer = -1;
    // Both fade managers start null, and nothing in this block creates them.
    fadeOut = null;
    fadeIn = null;
    maxHealth = 100;
    maxEnergy = 100;
    dialogOffset = 50;
    defaultDelay = 20;
    panelHeight = 2;
    frameTick = 0;
  }
}
