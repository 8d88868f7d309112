import javax.microedition.lcdui.Graphics;

/**
 * State machine for the game's screens. handleMessage dispatches enter (0),
 * tick (1), paint (2) and exit (3) messages to the current state; the level
 * state also takes message 4, which suspends the running level.
 */
public final class Game extends GfxUtil implements Updatable {
    static int stateCounter;
    public static Actor[] entityList1;
    public static Actor[] entityList2;
    public static Actor[] backSprites;
    public static Actor[] backSpritesCopy;
    public static int previousState;
    static boolean vibrationOn;
    static boolean hintsOn;
    static boolean hudVisible;
    static boolean inputLocked;
    static boolean saveRequested;
    static boolean tutorialSeen;
    public static int score;
    public static boolean fastMove;
    public static int selectedIndex;
    public static int stateFlags;
    public static SpriteSheet[] actors;
    public static boolean menuOpen;
    static Pet activePet;
    public static Cutscene enemyTarget;
    public static boolean enemyTargetActive;
    public static short[] paletteData;
    public static boolean loaded;
    public static int scrollBaseX;
    public static int activeSlot;
    public static Actor focusActor;
    public static boolean touchEnabled;
    static int[] scoreTable;
    static int[] timeTable;
    static int[] bonusTable;
    static boolean autoSave;
    public static int gameMode2;
    private static int stateElapsed;
    private static int targetState;
    private static int loadStep;
    private static boolean keyHeld;
    private static boolean finished2;
    static SpriteManager activeDialog;
    static SpriteManager fontRight;
    public static int coins;
    public static int subMode;
    private static int[] buttonRectA;
    private static int[][] gridCells;
    private static int[] buttonRectB;
    private static int[] cameraZ;
    private static int[] buttonRectD;
    private static int[][] hitBounds;
    private static boolean dialogOpen;
    private static boolean hovering;
    private static boolean attackPending;
    private static boolean hasAltTarget;
    private static boolean canRespawn;
    private static boolean canDrop;
    private static boolean canDefend;
    static int levelGroup;
    public static int screenWidth;
    public static int screenHeight;
    public static int baseY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int offsetX;
    public static int lastIndex;
    public static boolean renderEnabled;
    static boolean musicOn;
    static boolean sfxOn;
    public static boolean firstRun;
    public static boolean demoMode;
    private static int selectedBank;
    private static int[] bankOffsets;
    private static int[] comboSequence;
    public static int selectionOverride;
    static Monster hud;
    static boolean bonusPending;
    static int currentLevel;
    static int retryCount;
    static int branchIndex;
    static boolean guidePending;
    static boolean gameOver;
    static byte[] saveData;
    private static byte[][] levelChains;
    public static boolean paused;
    public static int slideOffset;
    public static int slideStep;
    public static boolean wipeActive;
    public static boolean wipeReturn;
    public static boolean debugMode;
    static boolean advanceLevel;
    static boolean exitRequested;
    private static long levelStartTime;
    private static long pausedTime;
    private static long pauseStart;
    private static boolean bossMode;
    private static int bossTimer;
    private static int introStep;
    private static int flashTimer;
    private static int blinkValue;
    private static int blinkTimer;
    public static int[] inventory;
    public static int cameraX;
    public static int cameraY;
    public static int scrollOffset;
    public static int cameraTargetX;
    public static int cameraTargetY;
    static boolean guideActive;
    public static boolean[] debugFlags;
    static int[] unlockedLevels;
    public static boolean musicPending;
    public static boolean restoredFromCheckpoint;
    public static final int[] stageIds;
    public static final byte[] stageTypes;
    public static boolean showFps;
    static int dragPointer;
    private static int tapPointer;
    private static int attackPointX;
    private static int attackTargetY;
    public static int actionDirection;
    public static int attackTargetX;
    private static boolean[] pointerHit;
    private static boolean showActionButton;
    private static int actionButtonType;
    private static boolean canPick;
    private static boolean showSecondButton;
    private static int wipeTimer;
    private static SpriteManager fadeOut;
    private static SpriteManager fadeIn;
    public static int gold;
    public static int gems;
    public static int kills;

    /**
     * Dispatches one message to the current state in gameMode2. Any exception is logged with the
     * message and state ids and then swallowed, so a failing handler stops that message only and
     * the game keeps running.
     */
    private void handleMessage(int messageId) {
        try {
            if (gameMode2 == -2) {
                if (messageId == 0) { //ENTER
                    renderEnabled = true;
                }
            } else if (gameMode2 == 1) {
                if (messageId == 0) { //ENTER
                    loadStep = 0;
                }
                // Loading is spread over ticks, one resource per step, so no single frame does all
                // the work. The state leaves only after step 7 has closed the pack and the state
                // has run for more than 3000 ms.
                if (messageId == 1) { //TICK
                    loadStep++;
                    switch (loadStep) {
                        case 1:
                            GfxUtil.loadText("/EN", 0);
                            break;
                        case 2:
                            GfxUtil.openPack("/4");
                            disposeMonsterData(0);
                            break;
                        case 3:
                            disposeMonsterData(1);
                            break;
                        case 4:
                            disposeMonsterData(2);
                            break;
                        case 7:
                            GfxUtil.closePack();
                            break;
                        default:
                            break;
                    }
                    if (loadStep > 7 && stateElapsed > 3000) {
                        setTarget(2);
                    }
                }
                if (messageId == 3) { //EXIT
                    loadStep = 0;
                    onStateExit(5);
                }
            } else if (gameMode2 == 2) {
                if (messageId == 0) { //ENTER
                    loadStep = 0;
                }
                if (messageId == 1) { //TICK
                    loadStep++;
                    switch (loadStep) {
                        // The palette is read and the pack is closed before the palette is applied
                        // to sprite sheets 0 to 2. Each sheet's sprites are released right after
                        // its palette changes.
                        case 2:
                            GfxUtil.openPack("/2");
                            short shorts[] = (short[]) GfxUtil.readResource(0);
                            GfxUtil.closePack();
                            actors[0].applyPalette(shorts);
                            releaseSprites(0);
                            actors[1].applyPalette(shorts);
                            releaseSprites(1);
                            actors[2].applyPalette(shorts);
                            releaseSprites(2);
                            break;
                        // Every bank offset and the selected bank are set to -1 before bank 0 is
                        // loaded, so nothing cached from an earlier bank counts as loaded.
                        case 3:
                            for (int k = 0; k < bankOffsets.length; k++) {
                                bankOffsets[k] = -1;
                            }

                            selectedBank = -1;
                            GfxUtil.loadArchive("/0");
                            SpriteManager.init(90);
                            loadSpriteBank(0);
                            break;
                        default:
                            break;
                    }

                    // Leaves for state 4 only after step 3 and more than 4000 ms in this state.
                    if (loadStep > 3 && stateElapsed > 4000) {
                        setTarget(4);
                    }
                }
                if (messageId == 2) { //PAINT
                    GfxUtil.setColor(0xe60012);
                    GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (messageId == 3) { //EXIT
                    loadStep = 0;
                    onStateExit(7);
                }
            } else if (gameMode2 == 3) {
                if (messageId == 0) { //ENTER
                    initSplash();
                    setMenu(0);
                }
                if (messageId == 1) { //TICK
                    // lastIndex 10 is the in-place level reload. It goes on as soon as finished2
                    // is set, saves, and clears loading, without waiting for a key. Every other
                    // destination waits for keyHeld together with finished2.
                    if (lastIndex == 10) {
                        if (finished2) {
                            setTarget(lastIndex);
                            lastIndex = -1;
                            RecordStore2.save(true);
                            setLoading(false);
                        }
                        updateSplash();
                    } else {
                        updateSplash();
                    }
                    if (keyHeld && finished2) {
                        if (lastIndex != 10) {
                            // A transition plays when leaving the state reached with targetState
                            // 2, unless the destination is 5.
                            if (targetState == 2 && lastIndex != 5) {
                                startTransition(0);
                            }
                            setTarget(lastIndex);
                            lastIndex = -1;
                        }
                        // keyHeld is cleared even when lastIndex is 10, so a press made during a
                        // reload does not carry over.
                        keyHeld = false;
                    }
                }
                if (messageId == 2) { //PAINT
                    if (gameOver) {
                        GfxUtil.setColor(0);
                        GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                    }
                }
                if (messageId == 3) { //EXIT
                    targetState = 3;
                    onStateExit(8);
                }
            } else if (gameMode2 == 4) {
                if (messageId == 0) { //ENTER
                    targetState = 0;
                    initSplash();
                }
                if (messageId == 1) { //TICK
                    updateSplash();
                    // Leaves for state 5 only after finished2 is set and the state has run for
                    // more than 6000 ms.
                    if (finished2 && stateElapsed > 6000) {
                        setTarget(5);
                    }
                }
            } else if (gameMode2 == 5) {
                if (messageId == 0) { //ENTER
                    // Returning from states 22, 6, 28 or 13 does not restart sound 0.
                    if (previousState != 22 && previousState != 6 && previousState != 28 && previousState != 13) {
                        playSound(0);
                    }
                    bonusPending = false;
                    if (guidePending) {
                        advanceGuide();
                        guidePending = false;
                    }
                }
            } else if (gameMode2 == 7) {
                if (messageId == 0) { //ENTER
                    releaseLayer(3);
                    GfxUtil.pauseAudio();
                    resetEffects();
                    Actor.releaseCache(8);
                }
                if (messageId == 3) { //EXIT
                    setMenu(4);
                }
                if (messageId == 1) { //TICK
                    if (debugFlags[17] && GfxUtil.isTouchDown() && isTouchIn(cameraZ)) {
                        // setTarget(10) comes before the restore. The flag tells state 10's entry
                        // to skip music selection.
                        if (RecordStore2.hasCheckpoint()) {
                            setTarget(10);
                            RecordStore2.restoreCheckpoint();
                            restoredFromCheckpoint = true;
                        } else {
                            resetLevel(false);
                        }
                    }
                }
            } else if (gameMode2 == 10) {
                if (messageId == 0) { //ENTER
                    // pauseStart is set only by suspend or exit. Adding the gap here and zeroing
                    // pauseStart means each pause is counted once. A second suspend before
                    // re-entry keeps the first start time.
                    if (pauseStart != 0L) {
                        pausedTime += System.currentTimeMillis() - pauseStart;
                        pauseStart = 0L;
                    }
                    for (int i = 0; i < 6; i++) {
                        SpriteManager.clearDirty(i);
                    }

                    // Music is chosen again on entry, except when returning from state 7 without
                    // musicPending, for the listed level and branch pairs, and right after a
                    // checkpoint restore. selectionOverride -1 means use the group's entry in
                    // comboSequence, where -1 means no change.
                    if ((previousState != 7 || musicPending) && (currentLevel != 6 || branchIndex != 1)
                            && (currentLevel != 7 || branchIndex != 0) && (currentLevel != 10 || branchIndex != 0)
                            && (currentLevel != 9 || branchIndex != 0) && (currentLevel != 8 || branchIndex != 0)
                            && (currentLevel != 12 || branchIndex != 0) && !restoredFromCheckpoint) {
                        if (selectionOverride != -1) {
                            applyAndSelect(selectionOverride);
                        } else {
                            int j = comboSequence[findGroupOf(currentLevel)];
                            if (j != -1) {
                                applyAndSelect(j);
                            }
                        }
                        musicPending = false;
                    }
                    // The checkpoint flag applies to a single entry only.
                    restoredFromCheckpoint = false;
                    targetState = 3;
                    resetDisplay();
                    resetCamera();
                }
                tick: {
                    if (messageId == 1) { //TICK
                        Monster.beginFrame();
                        Monster.updateInput();
                        if (isModeActive()) {
                            showActionButton = false;
                            actionButtonType = -1;
                            canPick = false;
                            showSecondButton = false;
                        }
                        hovering = false;
                        if (selectable() && !isFinalPhase2()) {
                            if (isStateActive()) {
                                if (!checkAllLoaded(1)) {
                                    // Swipe control, used when checkAllLoaded(1) is false. A swipe
                                    // from the pointer's current position toward its recorded end
                                    // point picks a direction and completes the matching tutorial
                                    // step.
                                    if (attackPending && getPathValue(targetIndex, 2) != -1) {
                                        int l = getPathValue(targetIndex, 2);
                                        int i1 = getPathValue(targetIndex, 3);
                                        int j1 = GfxUtil.pointerX(targetIndex);
                                        int k1 = GfxUtil.pointerY(targetIndex);
                                        int l1 = 0;
                                        // A swipe counts only when it is longer than 20 units.
                                        // angleOf gives a value on a 256-step circle, cut into
                                        // four 64-wide sectors. The sector centred on 0 is 24
                                        // (action 4), 64 is 25 (action 16), 128 is 26 (action 2),
                                        // and 192 is 23 (action 8). These match the arrow keys and
                                        // the attackTargetX values set for held keys.
                                        if (Actor.distance(l - j1, i1 - k1) > 20) {
                                            attackTargetX = GfxUtil.angleOf(l - j1, i1 - k1);
                                            if (attackTargetX < 32 || attackTargetX >= 224) {
                                                l1 = 24;
                                            }
                                            if (attackTargetX >= 32 && attackTargetX < 96) {
                                                l1 = 25;
                                            }
                                            if (attackTargetX >= 96 && attackTargetX < 160) {
                                                l1 = 26;
                                            }
                                            if (attackTargetX >= 160 && attackTargetX < 224) {
                                                l1 = 23;
                                            }
                                        }
                                        if (l1 != 0) {
                                            if (l1 == 23) {
                                                // Each direction needs its own tutorial step to be
                                                // allowed. Having both stepFlags 10 and 11 set lets
                                                // every direction through.
                                                if (Monster.isStepAllowed(12) || Monster.stepFlags[10] && Monster.stepFlags[11]) {
                                                    Monster.pressAction(8);
                                                    Monster.completeStep(12);
                                                }
                                            } else if (l1 == 24) {
                                                if (Monster.isStepAllowed(11) || Monster.stepFlags[11] && Monster.stepFlags[10]) {
                                                    Monster.pressAction(4);
                                                    Monster.completeStep(11);
                                                }
                                            } else if (l1 == 25) {
                                                if (Monster.isStepAllowed(13) || Monster.stepFlags[10] && Monster.stepFlags[11]) {
                                                    Monster.pressAction(16);
                                                    Monster.completeStep(13);
                                                }
                                            } else if (l1 == 26 && (Monster.isStepAllowed(10) || Monster.stepFlags[10] && Monster.stepFlags[11])) {
                                                Monster.pressAction(2);
                                                Monster.completeStep(10);
                                            }
                                        }
                                    }
                                } else if (GfxUtil.getPressedKey() != -1) {
                                    if (GfxUtil.isKeyPressed(3) || GfxUtil.isKeyPressed(10)) {
                                        if (Monster.isStepAllowed(10) || Monster.stepFlags[10] && Monster.stepFlags[11]) {
                                            Monster.pressAction(2);
                                            actionDirection = 26;
                                        }
                                    } else if (GfxUtil.isKeyPressed(4) || GfxUtil.isKeyPressed(12)) {
                                        if (Monster.isStepAllowed(11) || Monster.stepFlags[11] && Monster.stepFlags[10]) {
                                            Monster.pressAction(4);
                                            actionDirection = 24;
                                        }
                                    } else if (GfxUtil.isKeyPressed(1) || GfxUtil.isKeyPressed(8)) {
                                        if (Monster.isStepAllowed(12) || Monster.stepFlags[10] && Monster.stepFlags[11]) {
                                            Monster.pressAction(8);
                                            actionDirection = 23;
                                        }
                                    } else if ((GfxUtil.isKeyPressed(2) || GfxUtil.isKeyPressed(14))
                                            && (Monster.isStepAllowed(13) || Monster.stepFlags[10] && Monster.stepFlags[11])) {
                                        Monster.pressAction(16);
                                        actionDirection = 25;
                                    }
                                }
                            } else {
                                // Decides which action button to show. Type 0, 1 or 2 selects the
                                // button frame. Any other value, including -1, hides the button.
                                if (isModeActive()) {
                                    if (hud.isMounted()) {
                                        showActionButton = true;
                                        actionButtonType = 1;
                                    } else if (!hud.isTargeting() && !hud.isAiming()) {
                                        showActionButton = true;
                                        actionButtonType = -1;
                                        if (Monster.isCarrying()) {
                                            if (!Actor.player.isSkillSet(49) && !Actor.player.isSkillSet(50)
                                                    || Monster.isTutorial() && !Monster.isStepAllowed(14)) {
                                                if (!Monster.isTutorial() || Monster.isStepAllowed(1) || Monster.isStepAllowed(24)) {
                                                    actionButtonType = 0;
                                                }
                                            } else {
                                                actionButtonType = 2;
                                            }
                                            showSecondButton = true;
                                            if (!Actor.isBlocked() && !hud.isSkillSet(49) && !hud.isSkillSet(50)
                                                    && (!Monster.isTutorial() || Monster.isStepAllowed(4) || Monster.isStepAllowed(6))) {
                                                if (hud.nearbyItem != null || hud.isSkillSet(0) || hud.isSkillSet(2)
                                                        || hud.animState >= 13 && hud.animState <= 17) {
                                                    canPick = true;
                                                }
                                            } else {
                                                showSecondButton = false;
                                            }
                                        } else if (Monster.isTutorial() && !Monster.isStepAllowed(9) || Actor.player.isSkillSet(32)
                                                || Actor.specialAmmo <= 0 && !hud.hasAmmo && !hud.isSkillSet(38)
                                                || Monster.cooldown > 0) {
                                            if (!Monster.isTutorial() && hud.companion == null) {
                                                if (!Actor.player.busy && !hud.isSkillSet(8)) {
                                                    actionButtonType = 1;
                                                } else {
                                                    actionButtonType = 0;
                                                }
                                            }
                                        } else {
                                            actionButtonType = 2;
                                        }
                                        // A busy player never gets type 1 and falls back to 0.
                                        if (actionButtonType == 1 && Actor.player.busy) {
                                            actionButtonType = 0;
                                        }
                                        if (actionButtonType != 0 && actionButtonType != 1 && actionButtonType != 2) {
                                            showActionButton = false;
                                        }
                                    }
                                }
                                if (hud.isMounted()) {
                                    if (GfxUtil.getReleasedKey() != -1 && (GfxUtil.isKeyReleased(5) || GfxUtil.isKeyReleased(11))) {
                                        Monster.pressAction(8192);
                                        Monster.completeStep(19);
                                        Actor.autoFire = false;
                                    }
                                    if (isModeActive()) {
                                        // On a mount, a hit on button 8 sends 8192 and stops
                                        // autofire. Otherwise a touch on button 7 sends 0x10000,
                                        // subject to tutorial step 18.
                                        if (Monster.isTutorial() && (!Monster.isTutorial() || !Monster.isStepAllowed(19))
                                                || (!pointerHit[0] || !checkPathRectFirst(0, hitBounds[8]))
                                                && (!pointerHit[1] || !checkPathRectFirst(1, hitBounds[8]))) {
                                            if ((!Monster.isTutorial() || Monster.isTutorial() && Monster.isStepAllowed(18))
                                                    && (checkRectZero(hitBounds[7]) || checkPathRect(1, hitBounds[7]))) {
                                                Monster.pressAction(0x10000);
                                                Monster.completeStep(18);
                                            }
                                        } else {
                                            Monster.pressAction(8192);
                                            Monster.completeStep(19);
                                            Actor.autoFire = false;
                                        }
                                    } else {
                                        if (attackPending && !checkAllLoaded(1) && pointerHit[targetIndex]) {
                                            Monster.pressAction(8192);
                                            Monster.completeStep(19);
                                            Actor.autoFire = false;
                                        }
                                        if (dialogOpen && getPathValue(dragPointer, 2) != -1) {
                                            Monster.pressAction(0x10000);
                                            Monster.completeStep(18);
                                        }
                                    }
                                } else if (hud.isTargeting()) {
                                    if (targetIndex != -1 && (hud.isSkillSet(52) || hud.isSkillSet(57))) {
                                        for (int i2 = 0; i2 < Actor.propCount; i2++) {
                                            if (Actor.props[i2] != null && Actor.props[i2].kind == 30 && Actor.props[i2] != hud.companion) {
                                                // Pointer coordinates are shifted left by 8 and
                                                // added to the camera position, putting them in the
                                                // same units as prop hit boxes. Only the first
                                                // kind-30 prop hit, other than the companion,
                                                // becomes the target.
                                                int box[] = Actor.props[i2].hitBox;
                                                if (Actor.containsPoint(cameraX + (getPathValue(targetIndex, 0) << 8),
                                                        cameraY + (getPathValue(targetIndex, 1) << 8), box)) {
                                                    Monster.pressAction(0x40000000);
                                                    hud.target = Actor.props[i2];
                                                    break;
                                                }
                                            }
                                        }

                                    }
                                } else if (hud.isAiming()) {
                                    if (targetIndex != -1 && attackPending && getPathValue(targetIndex, 2) != -1
                                            && !checkPathRect(targetIndex, GuiElement.get(0).bounds)) {
                                        // The aim point is stored in the same camera-relative,
                                        // shifted units. A pointer over GUI element 0 is ignored.
                                        hud.params[26] = cameraX + (getPathValue(targetIndex, 2) << 8);
                                        hud.params[27] = cameraY + (getPathValue(targetIndex, 3) << 8);
                                        Monster.pressAction(0x80000000);
                                    }
                                } else if (Monster.pendingAction) {
                                    Monster.pressAction(0x10000);
                                    Monster.pendingAction = false;
                                } else {
                                    if (canRespawn && GfxUtil.isPointerTap(tapPointer)) {
                                        if (isNearPointer(tapPointer)) {
                                            Monster.pressAction(8192);
                                        } else {
                                            hud.target = null;
                                        }
                                    }
                                    if ((!isModeActive() && attackPending && !hasAltTarget || isModeActive() && (canDrop || canDefend))
                                            && !checkAllLoaded(1)) {
                                        if (Monster.isCarrying()) {
                                            if (GfxUtil.isPointerTap(targetIndex)) {
                                                if (isTriggerHeld()) {
                                                    Monster.pressAction(0x40000);
                                                } else {
                                                    boolean flag;
                                                    if (!Actor.isBlocked() && isModeActive()) {
                                                        if (Monster.isStepDone(4) && Monster.isStepDone(6) || hud.isSkillSet(23)) {
                                                            flag = false;
                                                        } else if (canDefend && canPick && isPointInRect(getPathValue(targetIndex, 6),
                                                                getPathValue(targetIndex, 7), hitBounds[6])) {
                                                            if (hud.nearbyItem != null) {
                                                                hud.target = hud.nearbyItem;
                                                            }
                                                            flag = true;
                                                        } else {
                                                            flag = false;
                                                        }
                                                    } else {
                                                        flag = false;
                                                    }
                                                    if (flag) {
                                                        Monster.completeStep(4);
                                                        Monster.completeStep(6);
                                                        Monster.pressAction(0x4000);
                                                    } else if (!(Monster.isStepDone(1) && Monster.isStepDone(24)
                                                            || hud.target == null && !Monster.isCarrying() || hud.isSkillSet(23))
                                                            && (!isModeActive() && isNearPointer(targetIndex)
                                                            || canDrop && actionButtonType == 0 && showActionButton
                                                            && isPointInRect(getPathValue(targetIndex, 6), getPathValue(targetIndex, 7), hitBounds[5]))) {
                                                        Monster.completeStep(1);
                                                        Monster.pressAction(8192);
                                                    } else if (hud.isSkillSet(49)) {
                                                        Monster.completeStep(14);
                                                        Monster.pressAction(8192);
                                                    }
                                                }
                                            } else if (!hud.isSkillSet(68) && !hud.isSkillSet(69) && !hud.isSkillSet(70)
                                                    && getPathValue(targetIndex, 5) > 16 * Actor.scale && (canDrop || attackPending)) {
                                                Monster.pressAction(0x20000);
                                            } else {
                                                boolean flag2;
                                                if (!Actor.isBlocked() && !isModeActive()) {
                                                    if (Monster.isStepDone(4) && Monster.isStepDone(6) || hud.isSkillSet(23)) {
                                                        flag2 = false;
                                                    } else if (targetIndex != -1 && (getPathValue(targetIndex, 2) != -1 || getPathValue(targetIndex, 6) != -1)
                                                            && (hud.nearbyItem != null && hud.isSkillSet(0) || hud.isSkillSet(2)
                                                            || hud.animState >= 13 && hud.animState <= 17)) {
                                                        int j2 = getPathValue(targetIndex, 6) != -1 ? getPathValue(targetIndex, 6) : getPathValue(targetIndex, 2);
                                                        int k2 = getPathValue(targetIndex, 7) != -1 ? getPathValue(targetIndex, 7) : getPathValue(targetIndex, 3);
                                                        int l2 = attackPointX;
                                                        int i3 = attackTargetY;
                                                        int j3 = getPathValue(targetIndex, 0);
                                                        int k3 = getPathValue(targetIndex, 1);
                                                        // The pick is allowed when the release point is more
                                                        // than 20 units from either the last attack point or
                                                        // the drag start. The release point is taken from
                                                        // path values 6 and 7 when present, and from 2 and 3
                                                        // otherwise.
                                                        boolean flag3 = Actor.distance(GfxUtil.abs(j2 - l2), GfxUtil.abs(k2 - i3)) > 20;
                                                        if (Actor.distance(GfxUtil.abs(j2 - j3), GfxUtil.abs(k2 - k3)) > 20 || flag3) {
                                                            if (hud.nearbyItem != null) {
                                                                hud.target = hud.nearbyItem;
                                                            }
                                                            flag2 = true;
                                                        } else {
                                                            flag2 = false;
                                                        }
                                                    } else {
                                                        flag2 = false;
                                                    }
                                                } else {
                                                    flag2 = false;
                                                }
                                                if (flag2) {
                                                    Monster.completeStep(4);
                                                    Monster.completeStep(6);
                                                    Monster.pressAction(0x4000);
                                                } else if (canInteract()) {
                                                    Monster.pressAction(0x8000);
                                                }
                                            }
                                        } else if (!isModeActive()) {
                                            if (pointerHit[targetIndex]) {
                                                Monster.pressAction(0x40000000);
                                            } else if (GfxUtil.isPointerTap(targetIndex)) {
                                                if (isTriggerHeld()) {
                                                    Monster.pressAction(0x40000);
                                                } else {
                                                    Monster.pressAction(8192);
                                                }
                                            } else if (canInteract()) {
                                                Monster.pressAction(0x8000);
                                            } else if (getPathValue(targetIndex, 5) > 300) {
                                                Monster.pressAction(0x80000000);
                                            }
                                        } else if (showActionButton && canDrop) {
                                            if (pointerHit[targetIndex] && isPointInRect(getPathValue(targetIndex, 0), getPathValue(targetIndex, 1), hitBounds[5])) {
                                                Monster.pressAction(0x40000000);
                                            } else if (GfxUtil.isPointerTap(targetIndex)) {
                                                if (isPointInRect(getPathValue(targetIndex, 6), getPathValue(targetIndex, 7), hitBounds[5])) {
                                                    if (isTriggerHeld()) {
                                                        Monster.pressAction(0x40000);
                                                    } else {
                                                        Monster.pressAction(8192);
                                                    }
                                                }
                                            } else if (getPathValue(targetIndex, 5) > 300) {
                                                Monster.pressAction(0x80000000);
                                            }
                                        }
                                    }
                                    if (activeDialog != null) {
                                        activeDialog.update(GfxUtil.frameCount);
                                    }
                                    if (dialogOpen) {
                                        hovering = true;
                                        if (getPathValue(dragPointer, 2) != -1) {
                                            int k4 = getPathValue(dragPointer, 0);
                                            int l4 = getPathValue(dragPointer, 1);
                                            int i5 = getPathValue(dragPointer, 2);
                                            int j5 = getPathValue(dragPointer, 3);
                                            int k5 = i5 - k4;
                                            int l5 = j5 - l4;
                                            int i6 = GfxUtil.abs(k5);
                                            int j6 = GfxUtil.abs(l5);
                                            // A drag fires only past 25 units. In each quadrant,
                                            // one axis dominates when it is more than twice the
                                            // other, and then only the straight action fires.
                                            // Otherwise the diagonal action fires. A second action
                                            // reports the larger axis. Example: a drag of (-30,
                                            // -10) gives 2 and 0x200, while (-20, -15) gives 32
                                            // and 0x200. The quadrant tests need both components
                                            // nonzero, so pure horizontal or vertical drags fall
                                            // through to the two cases at the end.
                                            if (Actor.distance(k5, l5) > 25) {
                                                Monster.completeStep(0);
                                                Monster.pressAction(1);
                                                attackTargetX = GfxUtil.angleOf(k5, l5);
                                                if (k5 < 0 && l5 < 0) {
                                                    if (i6 > j6 << 1) {
                                                        Monster.pressAction(2);
                                                    } else if (j6 > i6 << 1) {
                                                        Monster.pressAction(8);
                                                    } else {
                                                        Monster.pressAction(32);
                                                    }
                                                    if (i6 > j6) {
                                                        Monster.pressAction(0x200);
                                                    } else {
                                                        Monster.pressAction(0x800);
                                                    }
                                                } else if (k5 < 0 && l5 > 0) {
                                                    if (i6 > j6 << 1) {
                                                        Monster.pressAction(2);
                                                    } else if (j6 > i6 << 1) {
                                                        Monster.pressAction(16);
                                                    } else {
                                                        Monster.pressAction(64);
                                                    }
                                                    if (i6 > j6) {
                                                        Monster.pressAction(0x200);
                                                    } else {
                                                        Monster.pressAction(0x1000);
                                                    }
                                                } else if (k5 > 0 && l5 > 0) {
                                                    if (i6 > j6 << 1) {
                                                        Monster.pressAction(4);
                                                    } else if (j6 > i6 << 1) {
                                                        Monster.pressAction(16);
                                                    } else {
                                                        Monster.pressAction(0x100);
                                                    }
                                                    if (i6 > j6) {
                                                        Monster.pressAction(0x400);
                                                    } else {
                                                        Monster.pressAction(0x1000);
                                                    }
                                                } else if (k5 > 0 && l5 < 0) {
                                                    if (i6 > j6 << 1) {
                                                        Monster.pressAction(4);
                                                    } else if (j6 > i6 << 1) {
                                                        Monster.pressAction(8);
                                                    } else {
                                                        Monster.pressAction(0x80);
                                                    }
                                                    if (i6 > j6) {
                                                        Monster.pressAction(0x400);
                                                    } else {
                                                        Monster.pressAction(0x800);
                                                    }
                                                } else if (k5 == 0) {
                                                    if (l5 > 0) {
                                                        Monster.pressAction(16);
                                                    } else {
                                                        Monster.pressAction(8);
                                                    }
                                                } else if (l5 == 0) {
                                                    if (k5 > 0) {
                                                        Monster.pressAction(4);
                                                    } else {
                                                        Monster.pressAction(2);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (Monster.inputLock == 0) {
                                        if (GfxUtil.getPressedKey() != -1) {
                                            if (hud.isSkillSet(8)) {
                                                if (GfxUtil.isKeyPressed(1) || GfxUtil.isKeyPressed(8)) {
                                                    Monster.pressAction(32768);
                                                    actionDirection = 23;
                                                } else if (GfxUtil.isKeyPressed(2) || GfxUtil.isKeyPressed(14)) {
                                                    Monster.pressAction(32768);
                                                    actionDirection = 25;
                                                } else if (GfxUtil.isKeyPressed(3) || GfxUtil.isKeyPressed(10)) {
                                                    Monster.pressAction(32768);
                                                    actionDirection = 26;
                                                } else if (GfxUtil.isKeyPressed(4) || GfxUtil.isKeyPressed(12)) {
                                                    Monster.pressAction(32768);
                                                    actionDirection = 24;
                                                }
                                            }
                                        } else if (GfxUtil.getHeldKey() != -1) {
                                            if (GfxUtil.isKeyHeld(9)) {
                                                Monster.pressAction(1);
                                                Monster.pressAction(32);
                                                attackTargetX = 224;
                                            } else if (GfxUtil.isKeyHeld(1) || GfxUtil.isKeyHeld(8)) {
                                                Monster.pressAction(1);
                                                Monster.pressAction(8);
                                                Monster.pressAction(2048);
                                                attackTargetX = 192;
                                            } else if (GfxUtil.isKeyHeld(15)) {
                                                Monster.pressAction(1);
                                                Monster.pressAction(128);
                                                attackTargetX = 32;
                                            } else if (GfxUtil.isKeyHeld(3) || GfxUtil.isKeyHeld(10)) {
                                                Monster.pressAction(1);
                                                Monster.pressAction(2);
                                                Monster.pressAction(512);
                                                attackTargetX = 128;
                                            } else if (GfxUtil.isKeyHeld(4) || GfxUtil.isKeyHeld(12)) {
                                                Monster.pressAction(1);
                                                Monster.pressAction(4);
                                                Monster.pressAction(1024);
                                                attackTargetX = 0;
                                            } else if (GfxUtil.isKeyHeld(7)) {
                                                Monster.pressAction(1);
                                                Monster.pressAction(64);
                                                attackTargetX = 160;
                                            } else if (GfxUtil.isKeyHeld(2) || GfxUtil.isKeyHeld(14)) {
                                                Monster.pressAction(1);
                                                Monster.pressAction(16);
                                                Monster.pressAction(4096);
                                                attackTargetX = 64;
                                            } else if (GfxUtil.isKeyHeld(13)) {
                                                Monster.pressAction(1);
                                                Monster.pressAction(256);
                                                attackTargetX = 32;
                                            }
                                        } else if (GfxUtil.getReleasedKey() != -1 && (GfxUtil.isKeyReleased(5) || GfxUtil.isKeyReleased(11))) {
                                            if (Monster.isCarrying()) {
                                                Monster.pressAction(8192);
                                            } else {
                                                Monster.pressAction(0x40000000);
                                            }
                                        }
                                    }
                                    // The last attack point is remembered only when there is no
                                    // alternate target. The pick test above compares against it.
                                    if (attackPending && !hasAltTarget && getPathValue(targetIndex, 2) != -1) {
                                        attackPointX = getPathValue(targetIndex, 2);
                                        attackTargetY = getPathValue(targetIndex, 3);
                                    }
                                }
                                // Pointer hits count for one tick only.
                                pointerHit[0] = false;
                                pointerHit[1] = false;
                                if (fontRight != null) {
                                    fontRight.update(GfxUtil.frameCount);
                                }
                            }
                        }
                        // Play time is wall time since the level started minus all paused spans
                        // added up on entry.
                        RecordStore2.playTime = (int) (System.currentTimeMillis() - levelStartTime - pausedTime);
                        if (Actor.shakeTimer > 0) {
                            Actor.shakeTimer--;
                            if (Actor.shakeTimer == 0) {
                                Actor.endShake();
                            }
                        }
                        Actor.updateEffects();
                        // Walks the eight level chains to find the level after currentLevel.
                        // branchIndex picks which occurrence of currentLevel in a chain is meant,
                        // because a level can appear more than once. If that occurrence is the
                        // last entry, the result is k6 + 1 and branchIndex goes back to 0.
                        // Otherwise the result is the next entry, and branchIndex becomes the
                        // number of times that entry appears up to the current position. Example
                        // with chain {3,5,3,6}: level 3 with branch 0 gives 5 with branch 0, level
                        // 5 gives 3 with branch 1, and level 3 with branch 1 gives 6. If no chain
                        // matches, l3 is -1. levelChains must hold at least eight arrays.
                        if (debugFlags[6] || advanceLevel) {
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
                                            // Counts the copies of next in entries 0..k8. That
                                            // count equals the occurrence number of the copy at k8
                                            // + 1, so the next search lands on that copy.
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
                            // through state 3. lastIndex 10 makes state 3 save and return to state
                            // 10 by itself once finished2 is set, with no key press needed.
                            // gameOver makes state 3 paint a black screen while this happens. A
                            // different group goes through transition state 16 instead.
                            if (findGroupOf(currentLevel) == findGroupOf(l3)) {
                                gameOver = true;
                                currentLevel = l3;
                                stateFlags |= 8;
                                RecordStore2.resetLevelProgress();
                                advanceLevel = false;
                                // The order matters. The target is set and the level is loaded
                                // before lastIndex and targetState are set for state 3, and actors
                                // are reset and respawned last.
                                setTarget(3);
                                loadLevel();
                                lastIndex = 10;
                                targetState = 1;
                                Actor.resetAll();
                                spawnEntities();
                            } else {
                                branchIndex = 0;
                                gameOver = false;
                                startTransition(4);
                                setTarget(16);
                            }
                            debugFlags[6] = false;
                        } else if (exitRequested) {
                            // Leaving for state 15 waits until the letterbox has reached full
                            // height again, which happens at bossTimer 15.
                            if (!bossMode && bossTimer <= 15) {
                                setTarget(15);
                            } else if (bossMode) {
                                beginBossFight();
                                updateBoss();
                            }
                        } else {
                            enemyTargetActive = false;
                            if (enemyTarget != null && enemyTarget.isActive()) {
                                enemyTarget.update(GfxUtil.frameCount);
                                // The update above can clear enemyTarget, so it is checked again
                                // before any method is called on it.
                                if (enemyTarget == null) {
                                    break tick;
                                }
                                if (enemyTarget.isFinished()) {
                                    enemyTarget = null;
                                } else if (enemyTarget.skippable) {
                                    // run the rest of the cutscene at once without drawing it
                                    boolean wasRendering = renderEnabled;
                                    renderEnabled = false;
                                    if (activePet != null) {
                                        activePet.release();
                                        activePet = null;
                                        if (enemyTarget != null && enemyTarget.isSuspended()) {
                                            enemyTarget.resume();
                                        }
                                    }
                                    while (!enemyTarget.isFinished()) {
                                        enemyTarget.update(GfxUtil.frameCount);
                                    }
                                    renderEnabled = wasRendering;
                                    enemyTarget = null;
                                    GfxUtil.flushInput();
                                    restoreControls();
                                } else {
                                    enemyTargetActive = true;
                                }
                            }
                            updateWorld();
                            Actor.commitSpawns();
                            Actor.updateAll(Actor.active, Actor.activeCount);
                            Actor.removeDead();
                            // Debug button: kills every live on-screen enemy. Bosses are put into
                            // action 0x59 instead of taking damage.
                            if (debugFlags[12] && GfxUtil.isTouchDown() && isTouchIn(buttonRectB)) {
                                for (int l6 = 0; l6 < Actor.activeCount; l6++) {
                                    Actor actor = Actor.active[l6];
                                    if (actor.isAlive() && actor.isEnemy() && actor.isOnScreen()) {
                                        if (actor.isBoss()) {
                                            actor.actionTimer = 0;
                                            actor.setAction(0x59);
                                        } else {
                                            actor.damage(10000);
                                        }
                                    }
                                }

                            }
                            Monster.endFrame();
                            if (debugFlags[18] && GfxUtil.isTouchDown() && isTouchIn(buttonRectD)) {
                                fastMove = !fastMove;
                            }
                        }
                    }
                }
                if (messageId == 2) { //PAINT
                    GfxUtil.setClip(0, 0, screenWidth, screenHeight);
                    Actor.beginDraw();
                    boolean noRun;
                    if (wipeTimer < 0) {
                        noRun = false;
                    } else {
                        // Wipe sequence, advanced once per paint while wipeTimer is zero or more.
                        // Step 0 draws a normal frame. Steps 1 to 3 draw a black, a white and then
                        // a translucent full-screen flash, and skip the world for those frames.
                        // Steps 4 to 7 fade out by 2 per unit: step 4 becomes 5 and gives 190,
                        // step 7 becomes 8 and gives 184.
                        switch (wipeTimer) {
                            case 0:
                                wipeTimer = 1;
                                noRun = false;
                                break;
                            case 1:
                                wipeTimer++;
                                GfxUtil.setColor(0);
                                GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                                noRun = true;
                                break;
                            case 2:
                                wipeTimer++;
                                GfxUtil.setColor(0xffffffff);
                                GfxUtil.fillRect(0, 0, screenWidth, screenHeight);
                                noRun = true;
                                break;
                            case 3:
                                wipeTimer++;
                                GfxUtil.fillTranslucent(0, screenWidth, screenHeight, -1996488705, -1996488705);
                                noRun = true;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                wipeTimer++;
                                noRun = false;
                                fadeOut.setFade(200 - (wipeTimer << 1));
                                break;
                            default:
                                // From 8 the timer rises by 3 per frame: 11, 14, ..., 50. It lands
                                // exactly on 50, so the win or lose sound below plays once. A
                                // different start value or step size would skip 50 and with it the
                                // sound. Past 50 the timer runs 53 ... 98 and then clamps 101 to
                                // 100. fadeIn runs from 194 down to 100.
                                wipeTimer += 3;
                                if (wipeTimer > 100) {
                                    wipeTimer = 100;
                                }
                                if (wipeTimer <= 50) {
                                    fadeOut.setFade(200 - (wipeTimer << 1));
                                }
                                if (wipeTimer > 50 && wipeTimer <= 100) {
                                    fadeIn.setFade(200 - ((wipeTimer - 50) << 1));
                                }
                                // Once the timer is held at 100, every frame checks for a tap
                                // anywhere outside GUI element 0's bounds. A tap clears touch and
                                // plays sound 15.
                                if (wipeTimer >= 100) {
                                    int[] screen = {
                                        0, 0, screenWidth, screenHeight
                                    };
                                    if (checkRegion(screen) && !isPointerInRect(0, GuiElement.get(0).bounds)) {
                                        clearTouch();
                                        playSound(15);
                                    }
                                }
                                if (wipeTimer == 50) {
                                    playSound(isWin() ? 16 : 17);
                                }
                                noRun = false;
                                break;
                        }
                    }
                    if (!noRun) {
                        if (hasParallax(currentLevel)) {
                            // The slide is pulled back only while it is more than 150 from zero. A
                            // return slide runs until it reaches 1500 in either direction and then
                            // resets everything. A slideStep of 0 would never end a return slide.
                            if ((slideOffset > 150 || slideOffset < -150)
                                    && wipeActive && !wipeReturn) {
                                slideOffset -= slideStep;
                            }
                            if (wipeReturn) {
                                slideOffset += slideStep;
                                if (slideOffset >= 1500 || slideOffset <= -1500) {
                                    slideStep = 0;
                                    slideOffset = 0;
                                    wipeActive = false;
                                    wipeReturn = false;
                                }
                            }
                            // The parallax layers are built once, on the first paint that needs
                            // them, and kept after that. There are 23 actors spaced 814 apart.
                            // entityList2 holds the same actor objects as entityList1, so it draws
                            // the same actors again with layer argument 1.
                            if (entityList1 == null) {
                                entityList1 = new Actor[23];
                                entityList2 = new Actor[23];
                                for (int i3 = 0; i3 < entityList1.length; i3++) {
                                    entityList1[i3] = Actor.spawn(
                                        scrollBaseX << 8, 15872, 29, 0, 20, -1);
                                    entityList1[i3].kind = 20;
                                    entityList1[i3].setOffset(scrollOffset +
                                        i3 * 814);
                                    entityList1[i3].init();
                                    // Each spawn is committed right away so the actor is live
                                    // before its flag is set.
                                    Actor.commitSpawns();
                                    entityList1[i3].setFlag(0x40000);
                                    entityList2[i3] = entityList1[i3];
                                }

                            }
                            drawLayer(entityList1, 0);
                            drawLayer(entityList1, 3);
                            drawLayer(entityList2, 1);
                            if (backSprites == null) {
                                backSprites = new Actor[23];
                                backSpritesCopy = new Actor[23];
                                for (int j3 = 0; j3 < backSprites.length; j3++) {
                                    backSprites[j3] = Actor.spawn(
                                        scrollBaseX << 8, 32000, 27, 0, 20, -1);
                                    backSprites[j3].kind = 22;
                                    // The back layer uses the same 814 spacing, shifted 2560
                                    // further.
                                    backSprites[j3].offset = scrollOffset +
                                        j3 * 814 + 2560;
                                    backSprites[j3].init();
                                    Actor.commitSpawns();
                                    backSprites[j3].setFlag(0x40000);
                                    backSpritesCopy[j3] = backSprites[j3];
                                }

                            }
                            drawLayer(backSprites, 0);
                            drawLayer(backSprites, 3);
                            drawLayer(backSpritesCopy, 1);
                            drawLayer(backSpritesCopy, 2);
                        }
                        Actor.drawAll();
                        Actor.drawEffects();
                        Actor.drawForeground();
                        // The flash counts down once per paint. Remainder 3 draws black and
                        // remainder 1 draws white, giving a two-frame strobe. When the count
                        // reaches -1, the remainder is -1 in Java, so nothing is drawn and the
                        // countdown stops.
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
                        // blinkValue cycles 60, 50, ..., 10, and then 0 resets it to 60.
                        if (blinkTimer > 0) {
                            blinkTimer--;
                            blinkValue -= 10;
                            if (blinkValue <= 0) {
                                blinkValue = 60;
                            }
                        }
                        // Letterbox bar height is 480 * (205 - bossTimer) / 190 / 2. It is
                        // multiplied before dividing so the integer math keeps its precision. At
                        // 15 each bar is 240, which covers the whole 480-high screen. At 110 each
                        // bar is 120. At 205 the bars are 0. The sizes are fixed at 800 by 480 and
                        // do not follow screenWidth or screenHeight.
                        Graphics g = GfxUtil.graphics;
                        // letterbox bars slide in for the boss fight and out again afterwards
                        if (bossMode) {
                            if (bossTimer < 205) {
                                int k3 = ((480 * (205 - bossTimer)) / 190) / 2;
                                GfxUtil.setColor(0);
                                GfxUtil.fillRectOn(g, 0, 0, 800, k3);
                                GfxUtil.fillRectOn(g, 0, 480 - k3, 800, k3);
                                // introStep grows every frame, so the timer speeds up as it nears
                                // 205.
                                bossTimer += introStep;
                                introStep++;
                            }
                        } else if (bossTimer > 15) {
                            int l3 = ((480 * (205 - bossTimer)) / 190) / 2;
                            GfxUtil.setColor(0);
                            GfxUtil.fillRectOn(g, 0, 0, 800, l3);
                            GfxUtil.fillRectOn(g, 0, 480 - l3, 800, l3);
                            // After boss mode ends, the timer moves back toward 15 by a shrinking
                            // step that never drops below 1. The tick's exit branch waits for
                            // bossTimer <= 15 before moving to state 15.
                            bossTimer -= introStep;
                            introStep--;
                            if (introStep < 1) {
                                introStep = 1;
                            }
                        }
                        // The button sprite manager is created once, on the first paint in this
                        // mode, using sprite sheet 15.
                        if (selectable() && !isPaused()) {
                            if (isModeActive() && fontRight == null) {
                                fontRight = new SpriteManager();
                                fontRight.setSprite(actors[15]);
                            }
                            if (hud.isMounted()) {
                                if (isModeActive()) {
                                    if (debugFlags[3]) {
                                        GfxUtil.setColor(0xffffff);
                                        GfxUtil.drawRect(hitBounds[7][0], hitBounds[7][1], hitBounds[7][2] - hitBounds[7][0], hitBounds[7][3] - hitBounds[7][1]);
                                        GfxUtil.drawRect(hitBounds[8][0], hitBounds[8][1], hitBounds[8][2] - hitBounds[8][0], hitBounds[8][3] - hitBounds[8][1]);
                                    }
                                    // Frame 56 is the button drawn normally and 57 is the pressed
                                    // frame. A highlighted button plays the sprite manager's
                                    // animation instead of a still frame.
                                    int i5 = 56;
                                    int j7 = (hitBounds[7][0] + hitBounds[7][2]) >> 1;
                                    int l8 = (hitBounds[7][1] + hitBounds[7][3]) >> 1;
                                    if (!Monster.isTutorial() || Monster.isTutorial() && Monster.isStepAllowed(18)) {
                                        if (checkRegion(hitBounds[7])) {
                                            i5++;
                                        }
                                        if (Monster.highlightedButton == 1) {
                                            fontRight.setPosition(j7, l8);
                                            fontRight.draw();
                                        } else {
                                            fontRight.getSprite().drawFrame(GfxUtil.graphics, i5, 0, j7, l8, 0);
                                        }
                                    }
                                    if (!Monster.isTutorial() || Monster.isTutorial() && Monster.isStepAllowed(19)) {
                                        int j5 = 59;
                                        if (checkRegion(hitBounds[8])) {
                                            j5++;
                                        }
                                        int j8 = (hitBounds[8][0] + hitBounds[8][2]) >> 1;
                                        int i9 = (hitBounds[8][1] + hitBounds[8][3]) >> 1;
                                        if (Monster.highlightedButton == 2) {
                                            fontRight.setPosition(j8, i9);
                                            fontRight.draw();
                                        } else {
                                            fontRight.getSprite().drawFrame(GfxUtil.graphics, j5, 0, j8, i9, 0);
                                        }
                                    }
                                }
                            } else {
                                if (debugFlags[3]) {
                                    GfxUtil.setColor(0xffffff);
                                    for (int j4 = 0; j4 < 9; j4++) {
                                        // Only bounds 0 to 6 are outlined here. Bounds 7 and 8 are
                                        // outlined in the mounted branch.
                                        if (j4 >= 0 && j4 <= 6) {
                                            GfxUtil.drawRect(hitBounds[j4][0], hitBounds[j4][1], hitBounds[j4][2] - hitBounds[j4][0], hitBounds[j4][3] - hitBounds[j4][1]);
                                        }
                                    }

                                }
                                if (isModeActive() && !isFinalPhase()) {
                                    if (dialogOpen && !canRespawn) {
                                        drawDragIndicator();
                                    }
                                    if (showActionButton) {
                                        // Button type 2 uses frame 66, type 1 uses 56 and type 0
                                        // keeps 59. One is added while the button is pressed,
                                        // unless GUI element 24 is visible with a nonzero
                                        // selection.
                                        int l4 = 59;
                                        if (actionButtonType == 2) {
                                            l4 = 66;
                                        }
                                        if (actionButtonType == 1) {
                                            l4 = 56;
                                        }
                                        if ((!isModeActive() || !GuiElement.get(24).isVisible() || GuiElement.get(24).selection == 0)
                                                && targetIndex != -1 && checkPathRect(targetIndex, hitBounds[5])) {
                                            l4++;
                                        }
                                        int k6 = (hitBounds[5][0] + hitBounds[5][2]) >> 1;
                                        int i7 = (hitBounds[5][1] + hitBounds[5][3]) >> 1;
                                        if (Monster.highlightedButton == 2) {
                                            fontRight.setPosition(k6, i7);
                                            fontRight.draw();
                                        } else {
                                            fontRight.getSprite().drawFrame(GfxUtil.graphics, l4, 0, k6, i7, 0);
                                        }
                                    }
                                    if (showSecondButton) {
                                        int j6 = 62;
                                        if (checkRegion(hitBounds[6])) {
                                            j6++;
                                        }
                                        int l7 = (hitBounds[6][0] + hitBounds[6][2]) >> 1;
                                        int k8 = (hitBounds[6][1] + hitBounds[6][3]) >> 1;
                                        if (Monster.highlightedButton == 3) {
                                            fontRight.setPosition(l7, k8);
                                            fontRight.draw();
                                        } else {
                                            fontRight.getSprite().drawFrame(GfxUtil.graphics, j6, 0, l7, k8, 0);
                                        }
                                    }
                                } else if (dialogOpen && (!attackPending || hovering)) {
                                    drawDragIndicator();
                                }
                            }
                        }
                        drawHud();
                        drawOverlay();
                    }
                    // The debug outlines are drawn even on wipe frames that skip the world.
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
                // pauseStart is kept only when 0, so repeated suspends do not push the start time
                // later.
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
            } else if (gameMode2 == 13) {
                handleInventoryMessage(messageId);
            } else if (gameMode2 == 15) {
                if (messageId == 0) { //ENTER
                    exitRequested = false;
                    resetEffects();
                    // Blocks the calling thread for 100 ms. An interrupt is ignored.
                    try {
                        Thread.sleep(100L);
                    } catch (Exception exception1) {

                    }
                    startTransition(5);
                }
                if (messageId == 3) { //EXIT
                    setMenu(5);
                }
                if (messageId == 1) { //TICK
                    if (GuiElement.hasPending()) {
                        GuiElement.processPending();
                    }
                    // The dialog is requested on every tick until GuiElement reports it as shown.
                    if (!GuiElement.dialogShown) {
                        hud.actionTimer = 0;
                        GuiElement.showDialog(153, null, 106, 107);
                    }
                }
            } else if (gameMode2 == 16) {
                handleTransitionMessage(messageId);
            } else if (gameMode2 == 12) {
                if (messageId == 0) { //ENTER
                    if (guidePending) {
                        Actor.resetAll();
                        spawnEntities();
                        initGuide();
                        advanceGuide();
                    }
                }
                if (messageId == 1) { //TICK
                    if (!guideStepPending()) {
                        advanceGuide();
                    }
                }
            } else if (gameMode2 == 23) {
                if (messageId == 1) { //TICK
                    updateSaving();
                }
                if (messageId == 2) { //PAINT
                    drawSaving();
                }
            } else if (gameMode2 == 0) {
                if (messageId == 0) { //ENTER
                    GfxUtil.setEncoding("UTF-8");
                    actors = new SpriteSheet[55];
                    renderEnabled = true;
                    RecordStore2.load();
                    parseScript2((byte[]) null);
                    GfxUtil.initDisplay();
                    // buttonRectA, buttonRectB, cameraZ and buttonRectD are x, y, width, height,
                    // as their drawRect calls show. cameraZ is 200 wide and centred, starting at
                    // screenWidth / 2 - 100. hitBounds entries are x1, y1, x2, y2 instead.
                    buttonRectA = new int[4];
                    buttonRectA[0] = 0;
                    buttonRectA[1] = 0;
                    buttonRectA[2] = 100;
                    buttonRectA[3] = 100;
                    buttonRectB = new int[4];
                    buttonRectB[0] = baseY;
                    buttonRectB[1] = 0;
                    buttonRectB[2] = 100;
                    buttonRectB[3] = 100;
                    cameraZ = new int[4];
                    cameraZ[0] = (screenWidth >> 1) - 100;
                    cameraZ[1] = 10;
                    cameraZ[2] = 200;
                    cameraZ[3] = 50;
                    buttonRectD = new int[4];
                    buttonRectD[0] = (screenWidth >> 1) + 150;
                    buttonRectD[1] = 0;
                    buttonRectD[2] = 100;
                    buttonRectD[3] = 50;
                    // Six rows of four cells, capped at 23, so the last row has three. Cell n is
                    // in row n / 4 and column n % 4. Example: cell 5 is at x 170, y 105. Cells are
                    // 150 wide on a 160 pitch, which leaves a 10-pixel gap.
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

                    selectedIndex = 0;
                    SpriteManager.setCapacity(100);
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
            // GUI covers it. When the step is allowed, it is drawn after the GUI and the pet, on
            // top of both.
            if (gameMode2 == 10 && messageId == 2 && !Monster.isStepAllowed(5)) {
                Monster.drawTouchCursor();
            }
            // The GUI receives every message for every state after the state's own handling. Any
            // exception thrown earlier in this method skips this call for that message.
            GuiElement.dispatch(gameMode2, messageId);
            if (gameMode2 == 10 && messageId == 2) {
                if (activePet != null) {
                    activePet.paint();
                }
                if (Monster.isStepAllowed(5)) {
                    Monster.drawTouchCursor();
                }
            }
        } catch (Exception exception) {
            GfxUtil.log((new StringBuffer()).append("Exception from StateMachine messageID[").append(messageId).append("] and stateID[").append(gameMode2).append("]").toString());
        }
    }
}
