import java.io.ByteArrayInputStream;

public final class Game extends GameCanvas implements GameConstants {
    public static Actor[] actors;
    public static Enemy enemyTarget;
    public static byte[][][] mapLayers;
    static int[] slotValues;
    private static int[][] hitBounds;
    private static boolean dialogOpen;
    private static boolean hasAltTarget;
    static ByteArrayInputStream[] resourceStreams;
    public static int offsetX;
    public static int offsetY;
    static Monster hud;
    static boolean inputLocked;
    static int stepCount;
    static boolean redrawNeeded;
    static boolean layoutDirty;
    public static int[] primaryValues;
    public static int[] secondaryValues;
    private static int[][] cellGrid;
    static int blockedState;
    private static int targetIndex;
    public static int menuIndex;
    static boolean[] dirtyPanels;
    public static int dialogOffset;

    public static boolean bonusRound;
    private static int buttonTimer;

    private static boolean hasPendingChoice() {
        // A buttonTimer of -1 means no timer is running, which is the value resetGame sets.
        return buttonTimer != -1 || bonusRound;
    }

    // Returns the third column of the first matching table row whose resource path is the current one.
    private static int findUnitSlot(int id) {
        for (int i = 0; i < spriteFrameTable.length; i++) {
            if (spriteFrameTable[i][1] == id) {
                int key = spriteFrameTable[i][0];
                if (GameCanvas.currentResourcePath() != null && GameCanvas.currentResourcePath().equals(new StringBuffer().append("/").append(key).toString())) {
                    return spriteFrameTable[i][2];
                }
            }
        }
        // -1 is returned when no row matches both the id and the current resource path.
        return -1;
    }

    private static boolean hasUnitSlot(int id) {
        for (int i = 0; i < spriteFrameTable.length; i++) {
            if (spriteFrameTable[i][1] == id) {
                return true;
            }
        }
        return false;
    }

    private static void resetGame() {
        bonusRound = false;
        buttonTimer = -1;
        fadeOut = null;
        fadeIn = null;
        maxHealth = 0x64;
        maxEnergy = 0x64;
        defaultDelay = 50;
        bgOffsetX = 0;
        Actor.canJump = false;
        Actor.active = false;
        dialogOffset = 0;
        hud.currentFrame = hud.frames[9];
        if (enemyTarget != null) {
            enemyTarget.resume();
        }
    }

    // Records press, drag and release positions for both pointer slots.
    private static void updateUnits() {
        // Columns of cellGrid[slot] as written here: 0 and 1 hold the press position, 2 and 3 the
        // drag position, 4 the press time, 5 a held time, and 6 and 7 the release position.
        for (int slot = 0; slot < 2; slot++) {
            if (GameCanvas.isPointerPressed(slot)) {
                setPathValue(slot, 0, GameCanvas.pointerX(slot));
                setPathValue(slot, 1, GameCanvas.pointerY(slot));
                setPathValue(slot, 4, GameCanvas.currentTime);
                handlePointerPress(slot);
                // A press takes the whole frame for this slot, so drag and release handling are
                // skipped.
                continue;
            }
            if (GameCanvas.isPointerDragged(slot) || GameCanvas.isPointerHeld(slot)) {
                setPathValue(slot, 2, GameCanvas.pointerX(slot));
                setPathValue(slot, 3, GameCanvas.pointerY(slot));
                if (gameMode2 == 10 && !isFlagSet(currentLevel) && canSave()) {
                    boolean canActCopy = canAct();
                    if (canActCopy && dialogOpen && slot == blockedState) {
                        int contactX = cellGrid[blockedState][2];
                        int contactY = cellGrid[blockedState][3];
                        int deltaX = (contactX - cellGrid[blockedState][0]);
                        int deltaY = (contactY - cellGrid[blockedState][1]);
                        int contactDist = Actor.distance(deltaX, deltaY);
                        // Keeps the captured pointer within 43 units of its press point. Past
                        // that, the drag point is pulled back onto that circle along the same
                        // angle.
                        if (contactDist > 43) {
                            int dist = GameCanvas.angle(deltaX, deltaY);
                            int cos = GameCanvas.cos(dist);
                            int sin = GameCanvas.sin(dist);
                            // cos and sin are scaled so that 256 means 1.0, so the shift by 8
                            // removes that scale. For example, cos = 256 gives stepX = 43, and cos
                            // = 128 gives about 21.
                            int stepX = (cos * 43) >> 8;
                            int stepY = (sin * 43) >> 8;
                            setPathValue(blockedState, 2, cellGrid[blockedState][0] + stepX);
                            setPathValue(blockedState, 3, cellGrid[blockedState][1] + stepY);
                        }
                    } else if (isModeActive()) {
                        if (hud.isAttackState()) {
                        }
                    } else if (canActCopy && !dialogOpen && testBounds(cellGrid[slot][2], cellGrid[slot][3], hitBounds[0])) {
                        // While a drag stays inside hitBounds[0], every 17th frame is treated as a
                        // fresh press at the current drag point. On the other 16 frames paletteB
                        // just counts up.
                        if (paletteB >= 16) {
                            paletteB = 0;
                            setPathValue(slot, 0, cellGrid[slot][2]);
                            setPathValue(slot, 1, cellGrid[slot][3]);
                            setPathValue(slot, 4, GameCanvas.currentTime);

                            handlePointerPress(slot);

                        } else {
                            paletteB++;
                        }
                    } else if (canActCopy && attackPending && slot == targetIndex) {
                        // The pointer must first leave hitBounds[1] before entering hitBounds[2]
                        // can open the dialog. Only then does this slot become blockedState.
                        if (!testBounds(cellGrid[targetIndex][2], cellGrid[targetIndex][3], hitBounds[1])) {
                            hasAltTarget = true;
                        }
                        if (hasAltTarget && !dialogOpen && testBounds(cellGrid[targetIndex][2], cellGrid[targetIndex][3], hitBounds[2])) {
                            dialogOpen = true;
                            blockedState = targetIndex;
                            // Setting targetIndex to -1 stops this branch from matching again.
                            // From here on, the slot is handled by the clamping branch above.
                            attackPending = hasAltTarget = false;
                            targetIndex = -1;
                            setPathValue(blockedState, 0, cellGrid[blockedState][2]);
                            setPathValue(blockedState, 1, cellGrid[blockedState][3]);
                            setPathValue(blockedState, 4, GameCanvas.currentTime);
                            handlePointerPress(blockedState);

                        }
                    }
                }
                int hypot = Actor.distance(GameCanvas.pointerX(slot) - cellGrid[slot][0], GameCanvas.pointerY(slot) - cellGrid[slot][1]);
                int energy = cellGrid[slot][4];
                // Within 40 units of the press point the hold is still live, and column 5 is
                // updated only while column 4 is positive. Moving farther away clears columns 4
                // and 5.
                if (hypot < 40) {
                    if (energy > 0) {
                        setPathValue(slot, 5, GameCanvas.currentTime - cellGrid[0][4]);
                    }
                    continue;
                }
                clearCell(slot, 5);
                clearCell(slot, 4);
                continue;
            }
            if (GameCanvas.isPointerReleased(slot)) {
                setPathValue(slot, 6, GameCanvas.pointerX(slot));
                setPathValue(slot, 7, GameCanvas.pointerY(slot));
                if (Monster.isModeBlocked(0)) {
                    Monster.initModeSprite();
                }
                // Marks this slot's panel as changed after a release.
                dirtyPanels[slot] = true;
            }
        }
    }
    public static int activePanel;

    static boolean drawReady;
    public static boolean active;
    public static int currentLevel2;
    static int currentLevel;
    public static boolean isRightPressed;

    public static int bgOffsetX;
    private static int[][] spriteFrameTable;
    public static int gameMode2;



    private static int paletteB;
    public static int buttonState;
    private static SpriteManager fadeOut, fadeIn;
    public static int maxHealth;
    public static int maxEnergy;
    public static int defaultDelay;
    private static boolean attackPending;
    


}
