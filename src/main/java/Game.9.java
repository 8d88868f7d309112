import java.io.ByteArrayInputStream;
import javax.microedition.media.Player;

public final class Game
extends GfxUtil
implements Updatable {
    public static Player musicPlayer;
    public static int currentLevel2;
    static boolean eventFlag;
    public static int pendingState;
    public static int selectedIndex;
    public static int currentMode;
    public static SpriteSheet[] actors;
    public static boolean busy;
    public static Enemy enemyTarget;
    public static boolean dirty;
    public static boolean controlsReady;
    static int[] pathSlots;
    static int[] holdSlots;
    public static int gameMode2;
    private static int lastKey;
    static SpriteManager activeDialog;
    static SpriteManager fontRight;
    public static int focusIndex;
    private static SpriteSheet[] bulletFrames;
    private static int bulletCount;
    private static int fps;
    private static long lastFpsTime;
    private static boolean dialogOpen;
    private static boolean canAttack;
    private static boolean canDefend;
    private static boolean canRespawn;
    private static int comboCount;
    private static int comboTimer;
    private static int comboMultiplier;
    private static boolean attackPending;
    private static boolean defendPending;
    static int frameOffset;
    public static int screenWidth;
    public static int screenHeight2;
    public static int bgOffsetX;
    public static int anchorX;
    public static int baseY;
    public static int centerY;
    public static int scrollY;
    public static int scrollX;
    public static int cameraX;
    public static int branchIndex;
    public static boolean isRightPressed;
    static boolean shortcutRequested;
    static boolean quitRequested;
    static boolean confirmRequested;
    static boolean restartRequested;
    static boolean menuRequested;
    static boolean pageRequested;
    private static byte[][] pairTable;
    public static boolean optionToggled;
    public static boolean stopRequested;
    private static int bankCount;
    private static int[] bankOffsets;
    public static String[] texts;
    static ByteArrayInputStream[] soundStreams;
    public static int soundCount;
    public static int selection;
    private static int currentMusic;
    static Monster monster;
    static boolean drawReady;
    static int currentLevel;
    static int savedProgress;
    static int levelPhase;
    static boolean exiting;
    static boolean abortRequested;
    private static byte[][] animationTable;
    private static short[][] animTable;
    private static int[] pendingIndices;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static long pauseStart;
    private static boolean bossMode;
    private static int bossTimer;
    private static int introStep;
    private static boolean busyFlag;
    private static int countdownC;
    public static int[] cameraZ;
    public static int panelIndex;
    public static int activePanel;
    public static boolean[] debugFlags;
    static int[] modeList;
    public static boolean bannerShown;
    public static boolean loadedFromSave;
    private static int[][] cellGrid;
    public static int gameMode;
    static int blockedState;
    private static int backgroundSlot;
    private static int lastIndex;
    public static boolean bonusRound;

    public static final String getMessage(int id) {
        return getLocalizedString(id);
    }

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
        // A drag of zero length lands here and returns 0, because absY is below 20.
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
        return GfxUtil.getString(id, currentMode);
    }
    static boolean isStateTwo() {
        return currentLevel == 2;
    }
    public static void showScreen(int code) {
        loadMusic(code, false);
    }
    static boolean isStateFive() {
        return currentLevel == 5;
    }

    static boolean isMenuState() {
        return currentLevel == 6 || currentLevel == 2 || currentLevel == 3 || currentLevel == 4 || currentLevel == 7;
    }

    public static boolean isValidLevel(int index) {
        return index >= 1 && index <= 3;
    }

    public static void setSelection(int index) {
        selection = index;
    }

    static boolean isStateTenOrEleven() {
        return currentLevel == 10 || currentLevel == 11;
    }
    public static void applyAndSelect(int index) {
        selection = index;
        playSoundEffect(index);
    }

    static boolean isStateTwelve() {
        return currentLevel == 12;
    }

    /**
     * A value whose sign differs from dir is first reset to 0, so a reversal restarts from rest.
     * Each call then adds 768 toward dir, and a dir of 0 counts as positive. The result is clamped
     * to ±5120: 4800 with dir 1 gives 5568, which becomes 5120.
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
    public static void applySelection(int index) {
        playSoundEffect(index);
    }

    static boolean isStateEight() {
        return currentLevel == 8;
    }
    private static int dampVelocity(int value, int dir) {
        if (!GfxUtil.sameSign(value, dir)) value = 0;
        if (dir >= 0) value -= 1024;
        else value += 1024;
        if (GfxUtil.abs(value) > 0) value = 0;
        return value;
    }
    static void clearOverlay() {
        reloadLevel(false);
    }
    public static void applyOption(int index) {
        playSoundEffect(index);
    }

    /**
     * Linear scan in which the first matching row wins. Each key is compared with a byte, so a key
     * outside -128..127 never matches and gives -1.
     */
    public static int lookupPair(int key) {
        int length = pairTable.length;
        for (int i = 0; i < length; i++) {
            if (key == pairTable[i][0]) {
                return pairTable[i][1];
            }
        }
        return -1;
    }

    static void loadStateSprites() {
        // Each animTable row is read in strides of 4, and only entries 0 and 3 are used. The row
        // length must be a multiple of 4 or i + 3 runs past the end. Sprite ids are offset by
        // 8000.
        for (int i = 0; i < animTable[currentLevel].length; i += 4) {
            short id = animTable[currentLevel][i];
            Actor.createFromData(id + 8000,
                    new short[] { id, (short) (id + 8000), 0, 0,
                            animTable[currentLevel][i + 3] });
        }
        if (!isFlagSet(currentLevel)) {
            Actor.createFromData(11, new short[] { 11, 6016, 0, 0, 18, -1, 10, 0, 64, 200, -1, 100, -1 });
        }
        // The score base is reset on every load, so the +1000 bonus for a captured 9 is never
        // added twice.
        Monster.scoreBase = 2000;
        if (Monster.isCaptured(9)) {
            Monster.scoreBase += 1000;
        }
        Actor.rawData = null;
        // Replaces any previous buffer with a fresh 3-byte one on every load.
        Actor.rawData = new byte[3];
    }

    private static void clearCell(int row, int column) {
        cellGrid[row][column] = -1;
    }

    static void resetFrameTimer() {
        // Pause and start times are cleared. lastFrameTime is set to now, so the next frame's
        // delta counts from this call.
        frameStartTime = 0L;
        pauseStart = 0L;
        lastFrameTime = System.currentTimeMillis();
    }

    public static void refreshIfSlot(int slot) {
        // Music stops only when the given slot is the one currently playing.
        if (currentMusic == slot) {
            stopMusic();
        }
    }

    // Returns the group (0..7) whose entry list contains the given id, or -1.
    static int findGroup(int id) {
        // Assumes animationTable has at least 8 rows. Each row is scanned in full, and the first
        // group containing the id wins.
        for (int group = 0; group < 8; group++) {
            int length = animationTable[group].length;
            for (int j = 0; j < length; j++) {
                if (animationTable[group][j] == id) {
                    return group;
                }
            }
        }
        return -1;
    }

    public static void triggerOverlay() {
        // The overlay starts only without a target, or once the target's frame reaches 10.
        if (enemyTarget == null || enemyTarget.frame >= 10) {
            bossMode = true;
            bossTimer = 15;
            introStep = 0;
        }
    }
    public static void resetDisplay() {
        resetPending();
    }
    public static void syncSpriteStates(int frame) {
        // Uses the same stride of 4 as loadStateSprites. Sprites already on the requested frame
        // are not reset.
        for (int j = 0; j < animTable[currentLevel].length; j += 4) {
            if (bulletFrames[animTable[currentLevel][j]].getCurrentFrame() != frame) {
                resetSprite(bulletFrames[animTable[currentLevel][j]], frame);
            }
        }
        for (int j = 0; j < pendingIndices.length; j++) {
            if (actors[pendingIndices[j]].getCurrentFrame() != frame) {
                resetSprite(actors[pendingIndices[j]], frame);
            }
        }
    }
    static final int lookupTableEntry(int index) {
        // Indices start at 100. Any index below 100 gives a negative array index and throws.
        return Enemy.argLengths[index - 100];
    }
    public static void resetPending() {
        bossMode = false;
        // Leaves a longer timer (205) than the short reset (15) and sets the intro step to 20.
        bossTimer = 205;
        introStep = 20;
    }
    public static int scaleToPercent(int value) {
        return value * 100 / 100;
    }
    public static void resetPendingShort() {
        bossMode = false;
        bossTimer = 15;
    }
    public static void setActivePanel(int index) {
        if (activePanel != index) {
            activePanel = index;
        }
    }
    public static boolean isBusy() {
        return busyFlag || isFinalPhase() || hasPendingChoice();
    }

    static int findIndexInList(int value) {
        for (int i = 0; i < modeList.length; i++) {
            if (value == modeList[i]) {
                return i;
            }
        }
        return -1;
    }

    public static void markBusy() {
        if (!busyFlag) {
            busyFlag = true;
        }
    }
    public static void markIdle() {
        busyFlag = false;
    }
    public static boolean changeMode(int newMode) {
        if (newMode == currentMode) return false;
        int prev = currentMode;
        GfxUtil.loadTextPack(
                new StringBuffer().append("/").append(
                        GfxUtil.getLanguageFile(newMode)).toString(),
                0);
        // Both branches assign the same mode. The text pack for the new mode is loaded before
        // currentMode changes.
        if (newMode == 17 || currentMode == 17 && newMode != 17) {
            currentMode = newMode;
        } else {
            currentMode = newMode;
        }
        // Reports whether the previous mode was in modeList. It returns false when the mode does
        // not change.
        return findIndexInList(prev) != -1;
    }
    public static void stopFade() {
        dirty = false;
    }

    public static void handleCommand(int cmd) {
        // -1 means no command. It returns before any sound is played.
        if (cmd == -1) {
            return;
        }
        // Every case that ends in break plays one sound afterwards. It is soundIdx if a case set
        // it, otherwise 10. Cases that return, or clear playSound, skip it.
        boolean playSound = true;
        int soundIdx = -1;
        switch (cmd) {
            case 0:
                soundIdx = 9;
                if (Menu.sMenuState != -1 && gameMode2 == 26) {
                    Menu.clearAllElements();
                    break;
                }
                if (gameMode2 == 26) {
                    if (currentLevel2 == 3) {
                        Menu.resetOnBack = false;
                    } else {
                        Menu.resetOnBack = true;
                    }
                    setTarget(22);
                    break;
                }
                if (currentLevel2 == 24) {
                    Menu.resetOnBack = false;
                    setTarget(22);
                    break;
                }
                if (gameMode2 == 6) {
                    setTarget(5);
                } else if (gameMode2 == 28) {
                    setTarget(5);
                } else {
                    setTarget(currentLevel2);
                }
                soundIdx = 9;
                Menu.stopFlashing();
                break;
            case 1:
                if (exiting) {
                    playSoundEffect(0);
                    exiting = false;
                }
                setTarget(5);
                soundIdx = 9;
                Menu.stopFlashing();
                break;
            case 2:
                setTarget(6);
                break;
            case 3:
                // Switching off only refreshes the music slot. Switching on also plays the slot's
                // sound and then 10 directly, because the return below bypasses the shared sound
                // at the end.
                if (isRightPressed) {
                    isRightPressed = false;
                    if (gameMode2 == 6) {
                        refreshIfSlot(0);
                    } else {
                        refreshIfSlot(4);
                    }
                }
                else {
                    isRightPressed = true;
                    if (gameMode2 == 6) {
                        refreshIfSlot(0);
                        playSoundEffect(0);
                    } else {
                        refreshIfSlot(4);
                        playSoundEffect(4);
                    }
                    playSoundEffect(10);
                }
                RecordStore2.saveSettings(true);
                Menu.updateMenu();
                Menu.updateVerticalScroll();
                return;
            case 4:
                if (optionToggled) {
                    optionToggled = false;
                    if (gameMode2 == 6) {
                        refreshIfSlot(0);
                    } else {
                        refreshIfSlot(4);
                    }
                }
                else {
                    optionToggled = true;
                    if (gameMode2 == 6) {
                        refreshIfSlot(0);
                        playSoundEffect(0);
                    } else {
                        refreshIfSlot(4);
                        playSoundEffect(4);
                    }
                }
                Menu.updateMenu();
                Menu.updateVerticalScroll();
                return;
            case 5:
                if (stopRequested) {
                    stopRequested = false;
                }
                else {
                    stopRequested = true;
                    if (gameMode2 == 6) {
                        debugLog("stop!!!!!!!!!!!!!!!!!!!!!");
                        refreshIfSlot(0);
                    } else {
                        debugLog("stop!!!!!!!!!!!!!!!!!!!!!");
                        refreshIfSlot(4);
                    }
                    playSoundEffect(10);
                }
                Menu.updateMenu();
                Menu.updateVerticalScroll();
                return;
            case 6:
                if (isMusicOn()) {
                    gameMode = 0;
                }
                else {
                    gameMode = 1;
                }
                RecordStore2.saveSettings(true);
                Menu.refreshMenu();
                Menu.updateVerticalScroll();
                break;
            case 7:
                Menu.showConfirm(50, null, 103, 101);
                break;
            case 8:
                setTarget(11);
                break;
            case 9:
                soundIdx = 11;
                Menu.selectItem(Menu.sPendingParam);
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
                if (gameMode2 == 24) {
                    // Menu.dialogShown makes the skill message appear only once. The return keeps
                    // this path from also leaving the screen and playing the closing sound.
                    if (Monster.pickSkill() != -1 && !Menu.dialogShown) {
                        String skillName;
                        playSoundEffect(10);
                        if (!Monster.hasMultipleSkills()) {
                            skillName = getLocalizedString(Monster.pickSkill());
                            Menu.showMessage(-1, -1, GfxUtil.formatText(
                                    getLocalizedString(142), skillName), 17);
                        } else {
                            skillName = getLocalizedString(Monster.pickSkill());
                            Menu.showMessage(-1, -1, GfxUtil.formatText(
                                    getLocalizedString(143), skillName), 17);
                        }
                        fontRight = null;
                        Menu.dialogShown = true;
                        return;
                    } else {
                        setTarget(3);
                        lastKey = 2;
                        branchIndex = 22;
                        RecordStore2.saveState(true);
                    }
                } else {
                    setTarget(22);
                }
                if (gameMode2 == 22 || Menu.sInLevelEvent) {
                    soundIdx = 9;
                }
                Menu.stopFlashing();
                break;
            case 15:
                Menu.openPanel(true, true);
                soundIdx = 14;
                break;
            case 16:
                currentLevel = -1;
                // The level becomes the first entry of the first row that contains the pending
                // parameter. If no row contains it, the level stays -1.
                outer: for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < animationTable[i].length; j++) {
                        if (animationTable[i][j] == Menu.sPendingParam) {
                            currentLevel = animationTable[i][0];
                            break outer;
                        }
                    }
                }
                levelPhase = 0;
                abortRequested = false;
                setTarget(3);
                branchIndex = 10;
                lastKey = 1;
                RecordStore2.mode = 0;
                break;
            case 17:
                if (gameMode2 == 22) {
                    setTarget(26);
                } else {
                    setTarget(3);
                    lastKey = 2;
                    branchIndex = 26;
                    Menu.stopFlashing();
                }
                break;
            case 18:
                // Selecting the item that is already current plays no sound.
                if (Menu.sPendingParam == Menu.currentItem()) {
                    playSound = false;
                } else {
                    soundIdx = 11;
                }
                Menu.setCurrentItem(Menu.sPendingParam);
                break;
            case 19:
                if (Monster.isAttackState(Menu.sPendingParam) && Monster.isShortRange(Menu.sPendingParam)) {
                    Monster.tier = Menu.sPendingParam;
                    Menu.setCurrentItem(Menu.currentItem());
                    RecordStore2.saveState(true);
                    soundIdx = 8;
                } else {
                    soundIdx = 11;
                }
                Menu.refreshItems();
                if (Menu.hintsActive && Menu.sMenuState == 1) {
                    Menu.advanceHint(Menu.sMenuState);
                }
                break;
            case 20:
                Menu.focusItem(Menu.currentItem());
                soundIdx = 9;
                if (Menu.hintsActive && (Menu.sMenuState == 2 || Menu.sMenuState == 6)) {
                    Menu.advanceHint(Menu.sMenuState);
                }
                break;
            case 21:
                Menu.focusItem(Menu.currentItem());
                if (Monster.canAffordSkill(Menu.sPendingParam)) {
                    int op = Monster.skillCosts[Menu.sPendingParam][0];
                    Menu.showPrompt(GfxUtil.formatText(
                            getLocalizedString(62), getTitle(op)), 112);
                    Menu.setPendingItem(Menu.sPendingParam);
                } else {
                    Menu.showUnavailable();
                    soundIdx = 12;
                }
                if (Menu.hintsActive && Menu.sMenuState == 3) {
                    Menu.advanceHint(Menu.sMenuState);
                }
                break;
            case 22:
                Monster.specialMode = true;
                playSound = false;
                break;
            case 23:
                enemyTarget.skipping = true;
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
                Menu.showConfirm(57, null, 104, 101);
                break;
            case 28:
                Menu.showConfirm(58, null, 105, 101);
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
                Menu.stopFlashing();
                break;
            case 32:
                startActivity(new StringBuffer().append("http://www.studio.example/conditions/?lang=").append(
                        languageCode()).toString());
                break;
            case 36:
                // A confirmation is asked for only when saved progress exists. Otherwise the
                // switch happens at once.
                if (savedProgress > 0) {
                    Menu.showConfirm(63, null, 108, 101);
                    break;
                }
                setTarget(22);
                break;
            case 37:
                Menu.showConfirm(99, null, 117, 101);
                break;
            case 38:
                setTarget(28);
                break;
            case 39:
                Menu.advanceHint(Menu.sMenuState);
                break;
            case 40:
                Menu.resetGroupState();
                break;
            case 33:
                Menu.applyScrollOffset();
                playSound = false;
                break;
            case 34:
                Menu.setFlagBit();
                playSound = false;
                break;
            case 35:
                Menu.showConfirm(30, null, 102, 101);
                break;
            case 114:
                Menu.showNotice(61, 115);
                break;
            case 113:
                drawReady = true;
                currentLevel = 0;
                levelPhase = 0;
                abortRequested = false;
                setTarget(3);
                branchIndex = 10;
                lastKey = 1;
                break;
            case 110:
                Menu.clearElement(Menu.sPendingParam);
                Menu.stopFlashing();
                if (gameMode2 == 27) {
                    setTarget(1);
                }
                RecordStore2.writeMenuState();
                break;
            case 102:
                quitRequested = true;
                frameOffset = 0;
                Menu.stopFlashing();
                break;
            case 101:
                Menu.stopFlashing();
                soundIdx = 9;
                break;
            case 107:
                soundIdx = 9;
                setTarget(3);
                lastKey = 2;
                branchIndex = 22;
                Menu.stopFlashing();
                break;
            case 106:
                clearIndex();
                restartRequested = true;
                frameOffset = 0;
                break;
            case 42:
                refreshIfSlot(0);
                if (CinematicPlayer.isSpecialMode()) {
                    CinematicPlayer.close();
                }
                Menu.stopFlashing();
                break;
            case 115:
                setTarget(12);
                Menu.stopFlashing();
                break;
            case 116:
                refreshIfSlot(0);
                Menu.showNotice(35, 31);
                break;
            case 108:
                RecordStore2.resetState(true);
                Monster.initSkills();
                setTarget(22);
                Menu.stopFlashing();
                break;
            case 105:
                setTarget(3);
                lastKey = 2;
                branchIndex = 5;
                Menu.stopFlashing();
                break;
            case 103:
                RecordStore2.rewriteRecord();
                Monster.initSkills();
                Menu.stopFlashing();
                Menu.hasEventFlag();
                break;
            case 104:
                confirmRequested = true;
                frameOffset = 0;
                Menu.stopFlashing();
                break;
            case 112:
                soundIdx = 27;
                Monster.purchaseSkill(Menu.sPendingParam);
                if (Menu.hintsActive && Menu.sMenuState == 4) {
                    Menu.advanceHint(Menu.sMenuState);
                }
                Menu.setCurrentItem(Menu.currentItem());
                Menu.stopFlashing();
                break;
            case 117:
                // Data is restored only from a valid record. Otherwise the level is reset instead.
                if (RecordStore2.isRecordValid()) {
                    setTarget(10);
                    RecordStore2.restoreData();
                    loadedFromSave = true;
                } else {
                    resetLevel(false);
                }
                Menu.stopFlashing();
                break;
            default:
                break;
        }
        if (playSound) {
            playSoundEffect(soundIdx == -1 ? 10 : soundIdx);
        }
    }
    // Steps each ARGB channel of the fade color toward its target and paints it while the target is opaque.
    public static void updateFade() {
        if (dirty) {
            if (comboCount != comboTimer) {
                // Alpha uses an unsigned shift so that opaque colors give 0..255 and not a
                // negative value. The other channels are masked to 0..255.
                int a = comboCount >>> 24;
                int r = (comboCount >> 16) & 0xFF;
                int g = (comboCount >> 8) & 0xFF;
                int b = comboCount & 0xFF;
                int ta = comboTimer >>> 24;
                int tr = (comboTimer >> 16) & 0xFF;
                int tg = (comboTimer >> 8) & 0xFF;
                int tb = comboTimer & 0xFF;
                int da = ta - a;
                if (da != 0) {
                    // A channel closer to its target than one step snaps onto it, so it never
                    // overshoots. With a step of 64, alpha goes 0, 64, 128, 192, then 255. The
                    // step must be positive or the channels never move.
                    if (GfxUtil.abs(da) < comboMultiplier) a = ta;
                    else if (da > 0) a += comboMultiplier;
                    else a -= comboMultiplier;
                }
                int dr = tr - r;
                if (dr != 0) {
                    if (GfxUtil.abs(dr) < comboMultiplier) r = tr;
                    else if (dr > 0) r += comboMultiplier;
                    else r -= comboMultiplier;
                }
                int dg = tg - g;
                if (dg != 0) {
                    if (GfxUtil.abs(dg) < comboMultiplier) g = tg;
                    else if (dg > 0) g += comboMultiplier;
                    else g -= comboMultiplier;
                }
                int db = tb - b;
                if (db != 0) {
                    if (GfxUtil.abs(db) < comboMultiplier) b = tb;
                    else if (db > 0) b += comboMultiplier;
                    else b -= comboMultiplier;
                }
                comboCount = a << 24 | r << 16 | g << 8 | b;
            }
            if ((comboCount & 0xFF000000) != 0) {
                // The target color's top byte is read with a signed shift, so this test holds only
                // for an alpha of 0xFF. Fades toward a partly transparent target step their color
                // but paint nothing here.
                if ((comboTimer >> 24) == -1) {
                    GfxUtil.setColor(comboCount);
                    GfxUtil
                    .fillRect(0, 0, screenWidth, screenHeight2);
                }
            } else {
                // The fade stops only once the current alpha reaches 0. A fade that ends at a
                // nonzero alpha leaves dirty set and keeps repainting each frame.
                dirty = false;
            }
        }
    }
    /**
     * One index can match several slots, and each match is cleared on its own. A cleared slot
     * holds -1 afterwards.
     */
    public static final void releaseSlot(int i) {
        if (i == backgroundSlot) {
            canAttack = false;
            canDefend = false;
            backgroundSlot = -1;
            attackPending = false;
            defendPending = false;
        }
        if (i == blockedState) {
            dialogOpen = false;
            activeDialog = null;
            blockedState = -1;
        }
        if (i == lastIndex) {
            canRespawn = false;
            lastIndex = -1;
        }
    }
    public static void raisePriority() {
        countdownC = 5;
    }
    public static void clearPriority() {
        countdownC = 0;
    }
    public static void clearSkipFlag() {
        controlsReady = false;
    }
    @Override
    public final void render() {
        // The screen is cleared to black while busy or in debug mode, except in modes 10, 4 and
        // 13.
        if (gameMode2 != 10 && gameMode2 != 4
        && gameMode2 != 13 && (busy || debugMode)) {
            GfxUtil.setColor(0);
            GfxUtil.fillRect(0, 0, screenWidth, screenHeight2);
        }
        handleMessage(2);
        if (debugFlags[1]) {
            // Both values are in KB. The figure shown is the heap in use, total minus free.
            int a = (int) (Runtime.getRuntime().freeMemory() / 1024L);
            int b = (int) (Runtime.getRuntime().totalMemory() / 1024L);
            if (actors != null && actors[0] != null && actors[0].getCharMap() != null) {
                GfxUtil.setClip(0, 0, screenWidth,
                        screenHeight2);
                GfxUtil.setColor(-16777216);
                GfxUtil.fillRect(0, 0, screenWidth, 20);
                GfxUtil.setColor(-1);
                String s = new StringBuffer().append("HEAP = ")
                .append(b - a).append("K").append(" / ").append(b).append(
                        "K").append(
                                "    usetime :").toString();
                String s2;
                // playTime is in milliseconds and is shown as m:ss. 75000 ms shows as 1:15, and
                // 65000 ms is zero-padded to 1:05.
                int temp = RecordStore2.playTime / 1000;
                int min = temp / 60;
                int sec = temp % 60;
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
            bulletCount++;
            long l3 = System.currentTimeMillis();
            // Frames are counted on every render. The rate is recomputed once more than a second
            // has passed: 31 frames over 1033 ms gives 30.
            if (l3 - lastFpsTime > 1000L) {
                fps = 1000 * bulletCount
                        / (int) (l3 - lastFpsTime);
                bulletCount = 0;
                lastFpsTime = l3;
            }
            // The FPS box moves down 20 pixels so it sits below the heap bar when both are shown.
            int y = debugFlags[1] ? 20 : 0;
            if (actors != null && actors[0] != null && actors[0].getCharMap() != null) {
                GfxUtil.setClip(0, 0, screenWidth, screenHeight2);
                GfxUtil.setColor(-16777216);
                GfxUtil.fillRect(0, y, screenWidth / 3, 20);
                GfxUtil.setColor(-1);
                String s = new StringBuffer().append("FPS = ")
                .append(fps).toString();
                GfxUtil.drawString(s, 5, y + 5, 20);
            }
        }
        updateUnits();
    }
    @Override
    public final void updateFrame() {
        updateTimers();
    }
    @Override
    public final void onPause() {
        // Pausing an app that is already suspended does nothing, so the teardown below runs once
        // per suspension.
        if (GfxUtil.suspended) {
            return;
        }
        if (bankCount >= 0) {
            // bankCount is the highest used index, which the <= includes. Offsets whose player can
            // no longer be found are marked -1.
            for (int i2 = 0; i2 <= bankCount; i2++) {
                if (bankOffsets[i2] != -1 && SpriteManager.findPlayer(bankOffsets[i2]) == -1) {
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
    @Override
    public final void onResume() {
        // Resuming an app that is not suspended does nothing.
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
        if (gameMode2 == 13) {
            CinematicPlayer.resetPointer(x, y);
        }
        super.pointerDragged(x, y);
    }
    @Override
    protected final void pointerPressed(int x, int y) {
        if (gameMode2 == 13) {
            CinematicPlayer.onPointerPressed(x, y);
        }
        super.pointerPressed(x, y);
        // The pointer count is read after the superclass handler has run. Path and hold slots are
        // handled only while fewer than two pointers are down.
        if (GfxUtil.pointerCount < 2) {
            clearPathSlots(GfxUtil.pointerCount);
            handlePointerHold(GfxUtil.pointerCount);
        }
    }
    @Override
    protected final void pointerReleased(int x, int y) {
        if (gameMode2 == 13) {
            CinematicPlayer.onPointerRelease(x, y);
        }
        super.pointerReleased(x, y);
    }
}
