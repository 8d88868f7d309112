public final class Game extends GfxUtil implements Updatable {
    public static int currentLevel2;
    static boolean soundEnabled;
    static boolean leftTurnPending;
    static boolean paused;
    static boolean gameOver;
    static boolean isRightPressed;
    static boolean bonusActive;
    static boolean bonusPending;
    public static int selectedIndex;
    public static int focusIndex;
    public static boolean fastMove;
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
    static SpriteManager activeDialog;
    private static int[][] gridCells;
    public static int cameraZoom;
    static int frameOffset;
    public static int screenWidth;
    public static int baseY;
    public static int centerY;
    public static int delayT;
    public static int delayU;
    public static int cooldown;
    public static int delayW;
    public static final int baseHeight;
    static boolean flagI;
    static boolean flagJ;
    static boolean flagN;
    public static boolean aFlag;
    public static boolean bFlag;
    public static int cameraY;
    static Monster hud;
    static boolean drawReady;
    static int currentLevel;
    static int countK;
    static int branchIndex;
    private static byte[] flagTable;
    private static short[][] animTable;
    static boolean animating;
    public static int[] ammoCounts;
    public static int[] ammoCapacity;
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
    public static boolean bannerShown;
    public static boolean flagAP;
    public static boolean confirmShown;
    public static final int[] fixedTable;
    public static final byte[] fixedBytes;
    private static int[][] cellGrid;
    public static boolean canSave;
    public static int gameMode;
    static int blockedState;
    private static int targetIndex;
    private static int attackTargetX;
    private static int attackTargetY;
    public static int buttonState;

    // Moves the camera toward its current target and scrolls the background layers with it.
    private static void updateMovement() {
        while (hud != null && !controlsReady) {
            // On flagged levels, while any of these actors is active, the camera does not follow:
            // only the shake advances, and its offsets are added on top of the current position.
            if ((Actor.active || enemyTarget != null || Actor.activeEntity) && isFlagSet(currentLevel)) {
                updateShake();
                // bonusA and bonusB hold the camera position in the fixed-point scale that the
                // shake offsets are shifted into.
                bonusA += cameraY3 << 8;
                bonusB += bossHealth << 8;
                break;
            }
            // A target that no longer overlaps the hud loses flag 64 and is released.
            if (Actor.primaryTarget != null && !Actor.rectsOverlap(hud.bounds, Actor.primaryTarget.bounds)) {
                Actor.primaryTarget.removeFlag(64);
                Actor.primaryTarget = null;
            }
            if (Actor.secondaryTarget != null && !Actor.rectsOverlap(hud.bounds, Actor.secondaryTarget.bounds)) {
                Actor.secondaryTarget.removeFlag(64);
                Actor.secondaryTarget = null;
            }
            if (isFlagSet(currentLevel)) {
                activePanel = 2;
            } else {
                Actor.applyItemBonuses();
            }
            updateShake();
            int forceHide = 0;
            int keepHud = 1;
            int savedX = hudY;
            int savedY = enemyCount;
            switch (activePanel) {
                case 0: {
                    int posX = hud.posX;
                    int topY = hud.posY - hud.height;
                    switch (hud.state) {
                        case 3:
                            if (hud.getAnimationId() == 190) {
                                keepHud = 0;
                            }
                            break;
                        case 4:
                            if (hud.getAnimationId() == 191) {
                                keepHud = 0;
                                break;
                            }
                        // State 4 falls through to here unless animation 191 is playing.
                        case 25:
                            forceHide = 1;
                            break;
                        case 60:
                            keepHud = 0;
                            break;
                        case 61:
                            keepHud = 0;
                            break;
                        case 64:
                        case 65:
                            keepHud = 0;
                            break;
                        default:
                            break;
                    }
                    if (focusIndex > 0) {
                        // A positive focusIndex overrides the state-based offsets.
                        hudY = posX - focusIndex;
                    } else if (forceHide != 0) {
                        hudY = posX - cooldown;
                    } else {
                        applyOffsets(posX, topY, cooldown, delayW, hud.getSpeedState(), true, false);
                    }
                    applyOffsets(posX, topY, cooldown, delayW, hud.getSpeedState(), false, true);
                    // In these hud states the camera target stays where it was before this frame.
                    if (keepHud == 0) {
                        hudY = savedX;
                        enemyCount = savedY;
                    }
                    break;
                }
                case 1:
                    Actor.loadBonuses();
                    hudY = bonusA;
                    enemyCount = bonusB;
                    break;
                case 2:
                    bombCount += autoScrollStep;
                    bonusB = 0;
                    bonusA = 0;
                    cameraX2 = 0 + Updatable.originX;
                    cameraY2 = (bonusB >> 8) + 153;
                    break;
                case 3:
                    if (activeEntity != null && !activeEntity.hasStatus(262144) && (activeEntity.hasStatus(16) || activeEntity.hasStatus(64))) {
                        hudY = activeEntity.posX - cooldown;
                        break;
                    }
                    setActivePanel(0);
                    // The entity lost the status that kept this panel, so switch to panel 0 and
                    // run the whole pass again; every other path reaches the break at the end, so
                    // the loop body runs at most twice per call.
                    continue;
                default:
                    break;
            }
            // The target is clamped so the view stays inside the level bounds. The right and
            // bottom limits leave room for the view size held in delayT and delayU.
            int minX = GfxUtil.clampMin(Actor.flags3[0], 0);
            int maxX = Actor.flags3[2];
            int minY = GfxUtil.clampMin(Actor.flags3[1], 0);
            int maxY = Actor.flags3[3];
            int limitX = maxX - delayT * 100 / 100;
            int limitY = maxY - delayU * 100 / 100;
            if (hudY < minX) {
                hudY = minX;
            } else if (hudY > limitX) {
                hudY = limitX;
            }
            if (enemyCount < minY) {
                enemyCount = minY;
            } else if (enemyCount > limitY) {
                enemyCount = limitY;
            }
            switch (activePanel) {
                case 0: {
                    if (hud.target == null && !hud.isDashing() && !hud.stateRan && Actor.showHealth && forceHide == 0 && !hud.isWaiting() && (!hud.isCombatState() || Actor.frameCount <= 0) && !hud.isKnockedBack()) {
                        // In the idle state the follow speed ramps by fixed amounts. Other states
                        // ease the speed through the velocity helpers below.
                        if (hud.isIdleState()) {
                            int dx = hudY - bonusA;
                            int dy = enemyCount - bonusB;
                            int absDx = GfxUtil.abs(dx);
                            int absDy = GfxUtil.abs(dy);
                            // While the hud is inside the extended view rectangle and nothing is
                            // focused, the follow speed drops by 1024 per frame to 0. Otherwise it
                            // ramps up by 768 per frame, capped at 5120.
                            if (hud.bounds[0] > ammoCounts[0] && hud.bounds[2] < ammoCounts[2] && hud.bounds[1] > ammoCounts[1] && hud.bounds[3] < ammoCounts[3] && focusIndex <= 0 && (!Monster.hasFlag(1) || hud.hasFlagBit(0) || dx == 0 && dy == 0)) {
                                int cap;
                                hitCount = cap = hitCount - 1024;
                                hitCount = GfxUtil.clampMin(cap, 0);
                                int capY;
                                hudOffsetY = capY = hudOffsetY - 1024;
                                hudOffsetY = GfxUtil.clampMin(capY, 0);
                            } else {
                                // Dead zone: while the speed is 0, the camera does not start
                                // moving until the hud leaves the band from 7/16 to 9/16 of the
                                // view width. For an 800 px view that band is 350 to 450 px.
                                if (hitCount == 0 && (dx < 0 && hud.posX > bonusA + delayT * 7 / 16 || dx > 0 && hud.posX < bonusA + delayT * 9 / 16)) {
                                    hitCount = 0;
                                } else {
                                    int cap;
                                    hitCount = cap = hitCount + 768;
                                    hitCount = GfxUtil.clampMin(cap, 5120);
                                }
                                hitCount = GfxUtil.clampMax(hitCount, 5120);
                                int capY;
                                hudOffsetY = capY = hudOffsetY + 768;
                                hudOffsetY = GfxUtil.clampMax(capY, 5120);
                            }
                            // The camera steps by the speed only while the distance exceeds both
                            // the speed and 256. Otherwise it snaps to the target, so it never
                            // overshoots.
                            if (absDx > hitCount && absDx > 256) {
                                bonusA += dx > 0 ? hitCount : -hitCount;
                            } else {
                                bonusA = hudY;
                            }
                            if (absDy > hudOffsetY && absDy > 256) {
                                bonusB += dy > 0 ? hudOffsetY : -hudOffsetY;
                                break;
                            }
                            bonusB = enemyCount;
                            break;
                        }
                        int dx = hudY - bonusA;
                        int dy = enemyCount - bonusB;
                        int absDx = GfxUtil.abs(dx);
                        int absDy = GfxUtil.abs(dy);
                        int magX = GfxUtil.abs(hitCount);
                        if (hud.hasFlagBit(0)) {
                            if (absDx <= 2560) {
                                int clampedX;
                                hitCount = clampedX = boostVelocity(hitCount, dx);
                                int magOut;
                                magX = magOut = GfxUtil.abs(clampedX);
                                // A step below 256 on a distance of at least 256 would stall the
                                // camera short of its target, so signedSpan supplies the step
                                // instead.
                                if (magOut < 256 && absDx >= 256) {
                                    int altX;
                                    hitCount = altX = signedSpan(dx);
                                    magX = GfxUtil.abs(altX);
                                }
                            } else {
                                int stepX;
                                // Beyond 2560, the camera closes a fifth of the distance per
                                // frame. For example, a distance of 5120 gives a step of 1024.
                                hitCount = stepX = dx / 5;
                                magX = GfxUtil.abs(stepX);
                            }
                        } else {
                            hitCount = easeVelocity(hitCount, dx);
                        }
                        int magY;
                        if (hud.hasFlagBit(0)) {
                            if (absDy <= 2560) {
                                int clampedY;
                                hudOffsetY = clampedY = boostVelocity(hudOffsetY, dy);
                                int magOut;
                                magY = magOut = GfxUtil.abs(clampedY);
                                if (magOut < 256 && absDy >= 256) {
                                    hudOffsetY = signedSpan(dy);
                                }
                            } else {
                                int stepY;
                                hudOffsetY = stepY = dy / 5;
                                magY = GfxUtil.abs(stepY);
                            }
                        } else {
                            int altY;
                            hudOffsetY = altY = easeVelocity(hudOffsetY, dy);
                            magY = GfxUtil.abs(altY);
                        }
                        if (absDx > magX && absDx > 256) {
                            // If the speed is out of range of the hud's velocity, the speed is
                            // reset and the camera holds still this frame.
                            if (!GfxUtil.isWithinRange(hud.velX, hitCount)) {
                                hitCount = 0;
                            } else {
                                bonusA += hitCount;
                            }
                        } else {
                            bonusA = hudY;
                            hitCount = 0;
                        }
                        if (absDy > magY && absDy > 256) {
                            if (!GfxUtil.isWithinRange(hud.velY, hudOffsetY)) {
                                hudOffsetY = 0;
                                break;
                            }
                            bonusB += hudOffsetY;
                            break;
                        }
                        bonusB = enemyCount;
                        hudOffsetY = 0;
                        break;
                    }
                    int dx = hudY - bonusA;
                    int dy = enemyCount - bonusB;
                    if (hud.isAttackState()) {
                        int stepA;
                        // In the attack state the whole distance is taken in one step. clampMax
                        // bounds only the positive side.
                        hitCount = stepA = dx;
                        hitCount = GfxUtil.clampMax(stepA, 5120);
                    } else if (hud.isDashing()) {
                        int stepB;
                        hitCount = stepB = dx / 10;
                        hitCount = (stepB < 0 ? -1 : 1) * GfxUtil.clampMax(GfxUtil.abs(hitCount), 5120);
                    } else {
                        hitCount = dx / 6;
                    }
                    hudOffsetY = dy / 6;
                    int absDx = GfxUtil.abs(dx);
                    int absDy = GfxUtil.abs(dy);
                    // This enforces a minimum step of minStep, never more than the remaining
                    // distance. For example, dx=20 gives 20/6=3, which is raised to min(minStep,
                    // 20).
                    if (GfxUtil.abs(hitCount) < GfxUtil.minStep && absDx != 0) {
                        if (absDx > GfxUtil.minStep) {
                            absDx = GfxUtil.minStep;
                        }
                        hitCount = dx > 0 ? absDx : -absDx;
                    }
                    if (GfxUtil.abs(hudOffsetY) < GfxUtil.minStep && absDy != 0) {
                        if (absDy > GfxUtil.minStep) {
                            absDy = GfxUtil.minStep;
                        }
                        hudOffsetY = dy > 0 ? absDy : -absDy;
                    }
                    bonusA += hitCount;
                    bonusB += hudOffsetY;
                    // stateRan ends once the camera is within 10 of the target horizontally and
                    // within 5 vertically.
                    if (hud.stateRan && GfxUtil.abs(hudY - bonusA) <= 10 && GfxUtil.abs(enemyCount - bonusB) <= 5) {
                        hud.stateRan = false;
                    }
                    break;
                }
                case 1:
                    bonusA = hudY;
                    bonusB = enemyCount;
                    break;
                case 3:
                    bonusA = hudY;
                    break;
                default:
                    break;
            }
            // Shake is applied after the follow logic. The offsets are shifted by 8 into the same
            // fixed-point scale as the camera position, and the result is kept non-negative.
            bonusA += cameraY3 << 8;
            bonusB += bossHealth << 8;
            if (bonusA < 0) {
                bonusA = 0;
            }
            if (bonusB < 0) {
                bonusB = 0;
            }
            int tileX = GfxUtil.toPixel(bonusA);
            int tileY = GfxUtil.toPixel(bonusB);
            // Layer positions for this frame. The camera position is now final, so each layer can
            // derive its offset from it.
            switch (flagTable[currentLevel]) {
                case 0:
                    if (isFirstLevel() && !Actor.canJump) {
                        if (aiActive) {
                            if (comboStageA) {
                                int comboStep;
                                comboCounter = comboStep = comboCounter + 1;
                                if (comboStep > 2) {
                                    comboStageA = false;
                                    comboCounter = 0;
                                }
                            } else if (comboStageB) {
                                int comboStep;
                                comboCounter = comboStep = comboCounter + 1;
                                if (comboStep > 2) {
                                    aiActive = false;
                                    comboStageB = false;
                                    comboStartTime = GfxUtil.currentTime;
                                    comboCounter = 0;
                                }
                            } else if (comboStageC) {
                                int comboStep;
                                comboCounter = comboStep = comboCounter - 1;
                                if (comboStep < -2) {
                                    comboStageC = false;
                                    comboStageB = true;
                                    comboCounter = 0;
                                }
                            } else {
                                int comboStep;
                                comboCounter = comboStep = comboCounter - 1;
                                if (comboStep < -2) {
                                    comboStageC = true;
                                    comboCounter = -1;
                                }
                            }
                        } else if (GfxUtil.currentTime - comboStartTime > 48 * Actor.DEFAULT_LIMIT) {
                            aiActive = true;
                            comboStageA = true;
                        }
                    }
                    // animTable rows hold four shorts per layer, and the first of each group is
                    // the sprite slot.
                    for (int slot = 0; slot < animTable[currentLevel].length; slot += 4) {
                        short spriteSlot = animTable[currentLevel][slot];
                        if (bossAlive && enemyHealth[spriteSlot] != 0) {
                            // This is the layer's own scroll per frame. It is scaled by the
                            // counter as a percentage, so 50 halves it, and it is zeroed while
                            // canJump is set.
                            int healthVal = enemyHealth[spriteSlot];
                            if (Actor.getCounter() != 100 && Actor.getCounter() > 0) {
                                healthVal = healthVal * Actor.getCounter() / 100;
                            }
                            if (Actor.canJump) {
                                healthVal = 0;
                            }
                            // Horizontal parallax comes from the camera's pixel delta since the
                            // previous frame, because anchorX still holds last frame's bonusA.
                            // That delta is scaled by this layer's width relative to layer 4; for
                            // example, a 10 px move with widths 1600 and 3200 shifts this layer 5
                            // px.
                            int offsetX = (tileX - GfxUtil.toPixel(anchorX)) * SpriteManager.getPixelWidth(spriteSlot) / SpriteManager.getPixelWidth(4);
                            if (spriteSlot < 3) {
                                if (spriteSlot == 1 && !isRightPressed) {
                                    // The vertical range of the layer is its height minus the 480
                                    // px screen, mapped in proportion to layer 4's range, so layer
                                    // 4 must be taller than 480 px.
                                    int posY = tileY * (SpriteManager.getPixelHeight(spriteSlot) - 480) / (SpriteManager.getPixelHeight(4) - 480);
                                    int flagC = 0;
                                    // Records whether, before this move, more than one screen of
                                    // the layer remained before its wrap point.
                                    if (soundEnabled && !paused && SpriteManager.getPixelWidth(spriteSlot) - SpriteManager.getOffsetX(spriteSlot) % SpriteManager.getPixelWidth(spriteSlot) > screenWidth) {
                                        flagC = 1;
                                    }
                                    SpriteManager.setPosition(spriteSlot, SpriteManager.getOffsetX(spriteSlot) + healthVal + offsetX, posY);
                                    if (leftTurnPending && SpriteManager.getOffsetX(spriteSlot) >= SpriteManager.getPixelWidth(spriteSlot)) {
                                        leftTurnPending = false;
                                    }
                                    // Once the wrap is reached while paused, the layer is pinned
                                    // to its last screen, and isRightPressed stops any further
                                    // updates to slot 1.
                                    if (paused && SpriteManager.getOffsetX(spriteSlot) % SpriteManager.getPixelWidth(spriteSlot) < offsetX + healthVal) {
                                        isRightPressed = true;
                                        SpriteManager.setPosition(spriteSlot, SpriteManager.getPixelWidth(spriteSlot) - screenWidth, posY);
                                    }
                                    // This sets paused on the frame the remaining width drops to
                                    // one screen or less.
                                    if (flagC != 0 && SpriteManager.getPixelWidth(spriteSlot) - SpriteManager.getOffsetX(spriteSlot) % SpriteManager.getPixelWidth(spriteSlot) <= screenWidth) {
                                        paused = true;
                                    }
                                } else if (!bonusActive || spriteSlot != 2) {
                                    int posY = tileY * (SpriteManager.getPixelHeight(spriteSlot) - 480) / (SpriteManager.getPixelHeight(4) - 480);
                                    SpriteManager.setPosition(spriteSlot, SpriteManager.getOffsetX(spriteSlot) + healthVal + offsetX, posY);
                                    if (bonusPending && spriteSlot == 2 && SpriteManager.getOffsetX(spriteSlot) >= SpriteManager.getPixelWidth(spriteSlot)) {
                                        bonusPending = false;
                                    }
                                }
                            } else {
                                // Slots 3 and up track the camera's vertical position directly,
                                // including the shake.
                                tileY = GfxUtil.toPixel(bonusB + getCameraShake());
                                SpriteManager.setPosition(spriteSlot, SpriteManager.getOffsetX(spriteSlot) + healthVal + offsetX, tileY);
                            }
                        } else if (isModeActive()) {
                            int idx = 0;
                            if (spriteSlot == 5) {
                                idx = 1;
                            }
                            // The current value steps by one toward the goal, once every 96/value
                            // frames. Rising uses enemyXs as the divisor and falling uses
                            // enemyTypes. Slot 5 uses pair 1; all other slots use pair 0.
                            if (enemyXs[idx] != enemyYs[idx]) {
                                if (enemyYs[idx] < enemyXs[idx]) {
                                    if (spriteSlot == 0) {
                                        enemyYs[idx] += GfxUtil.frameCounter % (96 / enemyXs[idx]) == 0 ? 1 : 0;
                                    } else {
                                        enemyYs[idx] += GfxUtil.frameCounter % (96 / enemyXs[idx]) == 0 ? 1 : 0;
                                    }
                                    if (enemyYs[idx] >= enemyXs[idx]) {
                                        enemyYs[idx] = enemyXs[idx];
                                    }
                                }
                                if (enemyYs[idx] > enemyXs[idx]) {
                                    if (spriteSlot == 0) {
                                        enemyYs[idx] -= GfxUtil.frameCounter % (96 / enemyTypes[idx]) == 0 ? 1 : 0;
                                    } else {
                                        enemyYs[idx] -= GfxUtil.frameCounter % (96 / enemyTypes[idx]) == 0 ? 1 : 0;
                                    }
                                    if (enemyYs[idx] <= enemyXs[idx]) {
                                        enemyYs[idx] = enemyXs[idx];
                                        // The value has fallen to a goal of zero, which ungrounds
                                        // the hud and advances the squad.
                                        if (enemyYs[idx] == 0) {
                                            hud.grounded = false;
                                            Actor.player.advanceSquad();
                                        }
                                    }
                                }
                            }
                            int blink;
                            int blinkOut = blink = enemyYs[idx];
                            if (blink > 0 && spriteSlot == 0 && enemyYs[idx] > 0) {
                                // Slot 0 blinks: the offset is 1 every 32/value frames and 0
                                // otherwise. With a value of 4, it is 1 on every 8th frame.
                                if (GfxUtil.frameCounter % (32 / enemyYs[idx]) == 0) {
                                    blinkOut = 1;
                                } else {
                                    blinkOut = 0;
                                }
                            }
                            if (Actor.getCounter() != 100 && Actor.getCounter() > 0) {
                                blinkOut = blinkOut * Actor.getCounter() / 100;
                            }
                            if (Actor.canJump) {
                                blinkOut = 0;
                            }
                            if (spriteSlot == 0) {
                                SpriteManager.setPosition(spriteSlot, SpriteManager.getOffsetX(spriteSlot), SpriteManager.getOffsetY(spriteSlot));
                            } else {
                                SpriteManager.setPosition(spriteSlot, tileX, SpriteManager.getOffsetY(spriteSlot) - blinkOut);
                            }
                        } else if (spriteSlot < 3) {
                            // These layers map the camera into their own scroll range: width minus
                            // 800 and height minus 480, in proportion to layer 4's range, or layer
                            // 5's when the wide or alternate layer is in use.
                            int scaledX = tileX * (SpriteManager.getPixelWidth(spriteSlot) - 800);
                            int widthBase;
                            if (!useWideLayer() && !useAltLayer()) {
                                widthBase = SpriteManager.getPixelWidth(4);
                            } else {
                                widthBase = SpriteManager.getPixelWidth(5);
                            }
                            widthBase -= 800;
                            int outX = scaledX / widthBase;
                            int scaledY = tileY * (SpriteManager.getPixelHeight(spriteSlot) - 480);
                            int heightBase;
                            if (!useWideLayer() && !useAltLayer()) {
                                heightBase = SpriteManager.getPixelHeight(4);
                            } else {
                                heightBase = SpriteManager.getPixelWidth(5);
                            }
                            heightBase -= 480;
                            SpriteManager.setPosition(spriteSlot, outX, scaledY / heightBase + selectedIndex);
                        } else {
                            tileY = GfxUtil.toPixel(bonusB + getCameraShake());
                            SpriteManager.setPosition(spriteSlot, tileX, tileY);
                        }
                    }
                    break;
                default:
                    break;
            }
            // This must run last, because anchorX records this frame's camera X for the next
            // frame's parallax delta.
            updateBounds();
            break;
        }
    }

    // Recomputes the visible and the extended rectangles around the camera.
    private static void updateBounds() {
        anchorX = bonusA;
        // This is the camera rectangle widened by 8192 on every side. It is used above to decide
        // whether the hud is near enough for the camera to slow down.
        ammoCounts[0] = bonusA - 8192;
        ammoCounts[1] = bonusB - 8192;
        ammoCounts[2] = bonusA + (delayT + 8192) * 100 / 100;
        ammoCounts[3] = bonusB + (delayU + 8192) * 100 / 100;
        // This is the camera rectangle widened by cooldown horizontally and by delayW vertically.
        ammoCapacity[0] = bonusA - cooldown * 100 / 100;
        ammoCapacity[1] = bonusB - delayW * 100 / 100;
        ammoCapacity[2] = bonusA + (delayT + cooldown) * 100 / 100;
        ammoCapacity[3] = bonusB + (delayU + delayW) * 100 / 100;
    }

    // Counts down the shake delay, then flips the shake offset until no shakes are left.
    private static void updateShake() {
        // bossPhase delays the start of the shake. After that, each call spends one of cameraX3
        // and flips the sign of both offsets, so successive frames push in opposite directions.
        if (bossPhase > 0) {
            bossPhase--;
        } else if (cameraX3 > 0) {
            cameraX3--;
            cameraY3 = -cameraY3;
            bossHealth = -bossHealth;
        } else {
            cameraY3 = 0;
            bossHealth = 0;
            // When the shake ends on a flagged level, the camera X returns to hudX.
            if (isFlagSet(currentLevel)) {
                bonusA = hudX;
            }
        }
    }

    private static void handleMenuInput() {
        if (GfxUtil.isMenuOpen()) {
            // Flags 6 and 7 are cleared on every call, so they stay set only for the frame their
            // row was tapped. Flag 8 mirrors whether countK equals the level's group plus one.
            debugFlags[7] = false;
            debugFlags[6] = false;
            if (countK == findGroupOf(currentLevel) + 1) {
                debugFlags[8] = true;
            } else {
                debugFlags[8] = false;
            }
            int hit = -1;
            // Only the first row whose rectangle is hit is handled. Rows 15 and any row above 22
            // do nothing.
            for (int row = 0; row < gridCells.length; row++) {
                if (checkRectTwo(gridCells[row])) {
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
                    countK = findGroupOf(currentLevel) + 1;
                    flagArr = debugFlags;
                    flagValue = true;
                    break;
                case 9:
                    // 10000 << 4 is 160000, so the level is set to a value from 160000 upward by
                    // the random offset.
                    RecordStore2.level = (10000 << 4) + GfxUtil.randomInRange(0, 8);
                    return;
                case 11:
                case 12:
                case 13:
                case 14:
                    debugFlags[hit] = !debugFlags[hit];
                    return;
                case 16:
                    countK = 8;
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
                    // This toggles the mode, and flag 20 ends up showing whether the new mode is
                    // the alternate one.
                    if (isAlternateMode()) {
                        gameMode = 0;
                    } else {
                        gameMode = 1;
                    }
                    if (isAlternateMode()) {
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
        GfxUtil.setClip(0, 0, 800, 480);
        // gridCells needs at least as many rows as debugFlags. The white cells are drawn even
        // before the font is available, but labels need actors[0] and its character map.
        for (int i = 0; i < debugFlags.length; i++) {
            GfxUtil.setColor(16777215);
            GfxUtil.fillRect(gridCells[i][0], gridCells[i][1], gridCells[i][2], gridCells[i][3]);
            if (actors != null && actors[0] != null && actors[0].getCharMap() != null) {
                String label = debugFlagNames[i] + "  :  " + debugFlags[i];
                short[] lines = actors[0].layoutText(label, gridCells[i][2], gridCells[i][3]);
                actors[0].drawLines(GfxUtil.graphics, label, lines, gridCells[i][0] + 3, gridCells[i][1] + 3, 0, 99, 20);
            }
        }
    }

    private static void drawSelector() {
        int selY = blockedState;
        int x0 = cellGrid[selY][0];
        int selY2 = blockedState;
        int y0 = cellGrid[selY2][1];
        int selY3 = blockedState;
        int w0 = cellGrid[selY3][2];
        int selY4 = blockedState;
        int h0 = cellGrid[selY4][3];
        if (activeDialog != null) {
            activeDialog.setOrigin(x0, y0);
            activeDialog.render();
        }
        int selY5 = blockedState;
        // A column 2 value of -1 means the cell has no second point, so the marker goes at the
        // cell's origin instead.
        if (cellGrid[selY5][2] != -1) {
            activeDialog.getAnimation().drawSpriteFlipped(GfxUtil.graphics, 13, 0, w0, h0, 0);
        } else {
            activeDialog.getAnimation().drawSpriteFlipped(GfxUtil.graphics, 13, 0, x0, y0, 0);
        }
    }

    private static boolean checkTarget() {
        boolean result;
        // A target is only sought outside both the alternate and monster modes, and only when the
        // hud has flag bit 8 or 27.
        if (isAlternateMode()) {
            result = false;
        } else if (Monster.isModeActive()) {
            result = false;
        } else if (!hud.hasFlagBit(8) && !hud.hasFlagBit(27)) {
            result = false;
        } else {
            int idx1 = targetIndex;
            // Cells with -1 in column 2 have no target point.
            if (cellGrid[idx1][2] == -1) {
                result = false;
            } else {
                int idx2 = targetIndex;
                int tx = cellGrid[idx2][2];
                int idx3 = targetIndex;
                int ty = cellGrid[idx3][3];
                int hitResult;
                int found = hitResult = directionFor(attackTargetX, attackTargetY, tx, ty);
                // Only a nonzero direction counts. It is kept in buttonState.
                if (hitResult != 0) {
                    buttonState = found;
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    private static boolean isTriggerHeld() {
        return hud.hasFlagBit(69);
    }

}
