/**
 * Monster runs a per-frame state machine for an actor and keeps static game-wide data that it
 * applies to Actor.player. update advances animations, refreshes the target, runs the branch for
 * the current state and then moves with collision. Outside demo mode, setState routes each change
 * through leaveState, per-state entry setup and onStateEntered, and updateAi turns the bits in
 * flagBits into the next action against the target. Static members hold skill states bought with
 * RecordStore2 coins, a gauge spent by tryUseSkill, timed buffs, score rewards, and a guided mode
 * driven by startMode, tickMode, drawMode and endMode. initSkills and initUnlocks must run before
 * any skill or mode query.
 */
final class Monster extends Actor {
    /**
     * Base value for getMaxHealth before the percent bonuses from buff slots 2 to 4 are added.
     * getMaxHealth never returns less than 800, whatever this holds.
     */
    static int baseMaxHealth;
    /**
     * Updates to wait before updateAi may start the swing (state 32). State 0 holds it at 20 while
     * input is blocked and lowers it by one per update otherwise. leaveState sets it to 0 when a
     * non-combat state hands over to state 0.
     */
    static int attackCooldown;
    /**
     * While this is above 0, tickMode only counts it down and isModeRunning reports the mode as
     * not running.
     */
    static int pauseTicks;
    /**
     * Hint sprite shared by every mode. initModeSprite creates it once from sheet 15 and gives it
     * each mode's sequence, and only resetMode sets it back to null.
     */
    static SpriteManager modeSprite;
    /**
     * One entry per mode id, 26 in all, allocated by initUnlocks. endMode sets the entry of the
     * mode it ends, and startIntro, tryStartBonusMode and state 49 read it so that they start
     * their mode only once.
     */
    static boolean[] modeDone;
    /**
     * Screen point for the hint sprite. startMode sets it for each mode, positionModeSprite
     * applies it, and endMode and resetMode set it back to 0.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Sprites drawn at the first and second link ends by drawLinks. buildSprites creates them, and
     * clearSprites drops them when states 17, 33 or 38 are left.
     */
    private static SpriteManager frontSprite;
    private static SpriteManager backSprite;
    /**
     * One int per skill, 12 rows. initSkills writes 0 for skills not owned, 2 for owned skills
     * 0..4 and 3 for owned skills 5..11, and refreshSkillStates raises 0 to 1 once the
     * prerequisites are owned. ownsSkill accepts 2 and 3.
     */
    private static int[][] skillStates;
    /**
     * Set by startMode for every mode except 15 and 16, and cleared only by endMode and resetMode.
     */
    private static boolean modeActive;
    private static boolean modeTargetAllowed;
    /**
     * With modeTargetAllowed set, isValidTarget accepts this actor while a mode is active. Mode 25
     * rejects it.
     */
    private static Actor modeTarget;
    /**
     * Countdown used only after markModeFinishing: tickMode lowers it by one per call and calls
     * endMode once it reaches 0. Only modes 21 and 22 take it from startMode's timer argument, and
     * markModeFinishing sets 12 for mode 4.
     */
    private static int modeTimer;
    private static boolean modeFinishing;
    /**
     * Bit set read through hasFlag. Bit 1 walks by Game.stickAngle, 8192 targets or attacks, 16384
     * calls tryPlayAction and 65536 calls tryUseSkill. Bits 2, 4, 8 and 16 steer fast moves and
     * carrying. tryRangedAttack adds 8192 itself, and clearFlagBits empties the set.
     */
    static int flagBits = 0;
    /**
     * Aim for state 65 in the same 256-step angle units that GfxUtil.angle returns. It starts at
     * 192, each pointer press moves it by 2, and state 65 keeps it within 149..234.
     */
    public static int aimAngle = 192;
    // attack states 13..18 mapped to their animation ids
    private static short[][] attackCodes = {{7, 220},
            {8, 221},
            {9, 222},
            {10, 223},
            {11, 225},
            {12, 224}};
    // state id, animation id, loop count
    private static short[][] animTable = {{0, 1, -1},
            {1, 2, -1},
            {2, 3, -1},
            {3, 31, 1},
            {4, 36, 1},
            {26, 16, 1},
            {7, 15, 1},
            {8, 16, 1},
            {9, 17, 1},
            {13, 7, 1},
            {14, 8, 1},
            {15, 9, 1},
            {16, 10, 1},
            {17, 11, 1},
            {18, 12, 1},
            {19, 58, 1},
            {20, 111, 1},
            {21, 23, 1},
            {22, 23, 1},
            {23, 4, 1},
            {11, 2, -1},
            {33, 50, 1},
            {32, 59, 1},
            {5, 72, -1},
            {6, 73, 1},
            {27, 70, 1},
            {10, 104, 1},
            {12, 3, -1},
            {34, 88, 1},
            {35, 90, 1},
            {36, 91, 1},
            {37, 112, 1},
            {38, 121, 1},
            {24, 14, 1},
            {39, 131, 1},
            {40, 132, 1},
            {41, 139, 1},
            {42, 134, 1},
            {43, 136, 1},
            {44, 137, 1},
            {46, 138, 1},
            {47, 137, 1},
            {48, 135, 1},
            {45, 141, -1},
            {49, 95, -1},
            {50, 172, 1},
            {51, 173, 1},
            {52, 164, -1},
            {53, 29, 1},
            {54, 201, 1},
            {55, 165, 1},
            {56, 166, 1},
            {57, 167, 1},
            {58, 119, 1},
            {59, 156, 1},
            {60, 157, 1},
            {61, 158, 1},
            {62, 163, 1},
            {63, 184, -1},
            {64, 185, 1},
            {65, 186, 1},
            {66, 219, 1},
            {67, 236, 1},
            {68, 237, 1},
            {69, 238, -1},
            {70, 239, 1},};
    /**
     * Rows are state id, value and parameter. findStateStat reads column 1 through applyBonus and
     * column 2 unchanged; a state without a row yields 0.
     */
    private static short[][] statTable = {{13, 30, 1},
            {14, 35, 1},
            {15, 40, 1},
            {16, 40, 1},
            {17, 50, 1},
            {20, 0, 0},
            {21, 80, 1},
            {22, 200, 1},
            {33, 80, 2},
            {19, 50, 1},
            {35, 90, 5},
            {36, 120, 1},
            {27, 30, 1},
            {50, 30, 1},
            {24, 40, 1},
            {58, 650, 5},
            {59, 750, 5},
            {60, 700, 7},
            {61, 2000, 6},};
    // cost, group, required skill, required skill
    public static final int[][] skillCosts = {{0, 0, -1, -1},
            {50, 0, -1, -1},
            {820, 0, 7, -1},
            {700, 1, 8, -1},
            {400, 2, -1, -1},
            {500, 1, -1, -1},
            {600, 1, -1, -1},
            {650, 0, 0, 1},
            {880, 1, 5, 6},
            {800, 2, 4, -1},
            {999, 0, 7, -1},
            {550, 2, 9, -1}};
    /**
     * Selects the gauge threshold in getGaugeThreshold and the state started by playModeEffect; values
     * 0..4.
     */
    static int equippedSkill = 0;
    /**
     * Charge spent by tryUseSkill. addGauge caps it at one threshold, or at two with skill 5
     * owned, and resetAllBuffs sets it to 0.
     */
    static int gauge = 0;
    static boolean movementLocked = false;
    /**
     * Five slots of {ticks left, value}. tickBuffs counts the ticks down and clears a slot at 0.
     * Slot 0's value is a percent for applyBonus, slot 1 running means takeHit absorbs hits, and
     * the values of slots 2..4 are percents that getMaxHealth adds up.
     */
    static int[][] buffTimers = new int[5][2];
    static boolean specialMode = false;
    /**
     * Sheet-15 sequence for each mode id, -1 for none. initModeSprite indexes it by modeId, so it
     * has one entry for each of the 26 modes, the same count as modeDone.
     */
    private static int[] modeAnimIds = {17, 18, 20, 20, 19, 18, 19, 20, -1, 18, 20, 19, 21, 22, 18, -1, -1, -1, 23, 18, 82, 18, -1, 83, 18, 79};
    /**
     * -1 while no mode is set. Modes 15 and 16 only write this field and leave modeActive alone,
     * so isModeRunning tests them by id alone.
     */
    static int modeId = -1;
    /**
     * Icon frame that drawMode places at a screen anchor: 14 bottom-left, 15 bottom-right, 76 near
     * the centre. -1 draws no icon.
     */
    private static int modeIconId = -1;
    /**
     * startMode sets 2 for modes 1, 9, 14, 19, 24 and 25, 3 for modes 4 and 6, and 1 for mode 18,
     * each with its button sequence. endMode and resetMode set it to -1.
     */
    static int modeStage = -1;
    /**
     * While set, updateAi will not start the swing (state 32).
     */
    boolean disabled;
    /**
     * Blocks the swing in updateAi as well, like disabled.
     */
    boolean ignoreInput;
    /**
     * Read through isGrounded. update skips retargeting while it is set, and takeHit uses
     * Actor.player.grounded to pick hurt and death sequences.
     */
    boolean grounded;
    /**
     * Candidate chosen by showMarker for kinds 1 and 2. tryPlayAction turns it into the target,
     * and clearTargets drops it.
     */
    Actor pendingTarget;
    /**
     * GfxUtil.frameCounter when a combo state 13..17 was last left. Entering state 33 more than 15
     * seconds later forgets lastActionState.
     */
    private int lastChangeTick;
    /**
     * True while a link path runs from vars[0], vars[1] to vars[2], vars[3], with an optional
     * second end in vars[12], vars[14]. drawPath draws it only while this is set. trackTarget and
     * several states start it, and finishAction, setState for states 0, 5, 6 and 26, and leaving
     * state 40 clear it.
     */
    boolean pathActive;
    /**
     * Raised each update by states 32 and 39..48, and by setState when it enters a waiting state
     * (23 or 25).
     */
    boolean stateRan;
    /**
     * While the player's flag is set, showMarker does nothing.
     */
    boolean frozen;
    boolean invulnerable;
    boolean cameraLocked;
    int offsetA;
    /**
     * Ground y kept while the actor is lifted. saveGroundY stores y and sets height to 0, state 5
     * falls back toward it, and takeHit puts a dying, lifted actor back on it.
     */
    int savedY;
    /**
     * While set, updateAi returns false at once, and state 0 walks slowly in state 1 instead of
     * state 2.
     */
    private boolean actionLocked;
    /**
     * Per-update velocity change that states 40..47 add to vars[24] and vars[25]. setStepSize sets
     * it, and the resetStep methods clear one axis or both when a velocity limit is reached.
     */
    private int stepX;
    private int stepY;
    /**
     * Companion sprite with uid 6006. update looks for an existing one before spawning it, then
     * keeps it one layer above this actor, or on layer 199 during state 32.
     */
    private Actor helper;
    /**
     * While true, draw leaves the marker out. Entering states 3, 62 and 66 sets it, and leaving
     * them clears it.
     */
    private boolean blocked;
    /**
     * Last combo state (13..17) that was left. State 33 continues the combo from the state after
     * it, and forgets it after 15 seconds (see lastChangeTick).
     */
    private int lastActionState = -1;
    /**
     * Shots fired in a row in state 20. updateAi turns the fifth into state 37 unless the count
     * was reset first: setState resets it for any state other than 0 and 20, and updateAi resets
     * it when an enemy target is not in state 26, 14 or 38.
     */
    private int attackCount = 0;

    static {
        int[] palette = {1291811905, 1291823960, -2130706433};
    }

    public static boolean hasFlag(int mask) {
        return (flagBits & mask) != 0;
    }

    public static void addFlag(int mask) {
        flagBits |= mask;
    }

    /**
     * Skills 0..4 are the ones equippedSkill can select. isPassiveSkill covers the rest, 5..11,
     * which purchaseSkill and initSkills store as state 3 instead of 2.
     */
    static boolean isEquippableSkill(int skill) {
        return skill >= 0 && skill <= 4;
    }

    static boolean isPassiveSkill(int skill) {
        return skill > 4 && skill < 12;
    }

    /**
     * Accepts states 2 and 3. It indexes skillStates, so initSkills must have run and skill must
     * be 0..11.
     */
    static boolean ownsSkill(int skill) {
        return skillStates[skill][0] >= 2;
    }

    /**
     * The argument is not read: the result is whether skill 9 is in state 3, the state owned
     * passive skills get.
     */
    static boolean hasSkill9(int i) {
        return hasSkillState(9, 3);
    }

    /**
     * Compares column 0 of skillCosts with RecordStore2.totalCoins, and equality counts as
     * affordable. For example, 700 coins pay for skill 3 (700) but not for skill 6 (600 plus
     * anything).
     */
    static boolean canAffordSkill(int skill) {
        int cost = skillCosts[skill][0];
        return RecordStore2.totalCoins >= cost;
    }

    /**
     * Takes the coins, stores the skill as owned (3 if passive, 2 otherwise), sets its bit in
     * RecordStore2.ownedSkills so that initSkills restores it later, and saves. refreshSkillStates
     * then moves skills whose prerequisites are now met from 0 to 1. Buying skills 5 and 6 this
     * way, for instance, makes skill 8 unlockable.
     */
    static void purchaseSkill(int skill) {
        RecordStore2.totalCoins -= skillCosts[skill][0];
        if (isPassiveSkill(skill)) {
            setSkillState(skill, 3);
        } else {
            setSkillState(skill, 2);
        }
        RecordStore2.ownedSkills |= 1 << skill;
        RecordStore2.saveState(true);
        refreshSkillStates();
    }

    /**
     * Worked example with skill 0 equipped (threshold 100): gauge 90 plus 20 gives 110. With skill
     * 5 owned, the cap doubles to 200 and sound 27 plays once; without it, the gauge is cut to 100.
     * A zero amount or a paused game changes nothing.
     */
    static void addGauge(int amount) {
        if (amount != 0 && !Actor.isPaused()) {
            int max = getGaugeThreshold();
            // Debug flag 10 turns any nonzero gain into a full threshold, so one call fills the
            // gauge.
            if (Game.debugFlags[10]) {
                amount = max;
            }
            gauge += amount;
            // Below the threshold nothing is clamped. With threshold 60, three gains of 20 reach
            // exactly 60 and enter this branch, which leaves 60 as it is.
            if (gauge >= max) {
                // gauge - amount < max holds only on the gain that first crosses the single
                // threshold, so sound 27 does not repeat while the gauge stays above it.
                if (gauge - amount < max && gauge >= max && ownsSkill(5)) {
                    Game.playSoundEffect(27);
                }
                if (ownsSkill(5)) {
                    max <<= 1;
                }
                if (gauge >= max) {
                    gauge = max;
                }
            }
        }
    }

    /**
     * Starts the equipped skill's state (58..62) on the player with its sound. Case 0 has no break
     * and takes its sound from the default branch.
     */
    static void playModeEffect(int skill) {
        switch (skill) {
            case 0:
                Actor.player.setState(58);
            default:
                Game.playSoundEffect(28);
                break;
            case 1:
                Actor.player.setState(59);
                Game.playSoundEffect(33);
                break;
            case 2:
                Game.playSoundEffect(47);
                Actor.player.setState(60);
                break;
            case 3:
                Actor.player.setState(61);
                Actor.player.clearTargets();
                Game.playSoundEffect(28);
                // Case 3 stores the player's position in vars[0] and vars[1]. State 61 moves back
                // there after each of its hit sequences 160 and 161.
                Actor.player.vars[0] = Actor.player.x;
                Actor.player.vars[1] = Actor.player.y;
                break;
            case 4:
                Game.playSoundEffect(28);
                Actor.player.setState(62);
                break;
        }
    }

    /**
     * Sets both ticks and value to 0, so a cleared slot 0 adds 0% in applyBonus. Clearing slot 1
     * while a player exists sends HUD event 12.
     */
    static void clearBuff(int slot) {
        buffTimers[slot][0] = 0;
        buffTimers[slot][1] = 0;
        if (slot == 1 && Actor.player != null)
            GuiElement.hudEvent(12, -1);
    }

    /**
     * Damage scaling. Outside states 58..61, owning skill 6 adds 10, skill 9 adds 20, and skill 8
     * adds half while Actor.hitStreak is above 20. In states 58..60 with skill 7 in state 3, the
     * value doubles. State 61 gets neither branch. Example: base 30 with skills 6 and 9 gives 60,
     * and a slot-0 value of 50 then makes it 90.
     */
    static int applyBonus(int baseValue) {
        if (!Actor.player.isState(59) && !Actor.player.isState(58) && !Actor.player.isState(60) && !Actor.player.isState(61)) {
            if (ownsSkill(6))
                baseValue += 10;
            if (ownsSkill(9))
                baseValue += 20;
            if (ownsSkill(8) && Actor.hitStreak > 20)
                baseValue += baseValue * 50 / 100;
        } else if ((Actor.player.isState(60) || Actor.player.isState(59) || Actor.player.isState(58)) && hasSkillState(7, 3)) {
            baseValue += baseValue * 100 / 100;
        }
        // Slot 0 adds its value as a percent. A cleared slot holds 0 and adds nothing, and -1 is
        // skipped.
        int pct = buffTimers[0][1];
        if (pct != -1)
            baseValue += baseValue * pct / 100;
        // The final doubling needs skill 11 owned and hp at or below a fifth of getMaxHealth.
        return isHealthLow() && ownsSkill(11) ? baseValue * 200 / 100 : baseValue;
    }

    /**
     * Modes 15 and 16 count by modeId alone. Any other mode must be active, be the current id and
     * not be paused. Once markModeFinishing has run, it counts only while modeTimer is above 0.
     */
    static boolean isModeRunning(int mode) {
        if (mode == 15 || mode == 16)
            return mode == modeId;
        if (!modeActive)
            return false;
        if (modeId != mode)
            return false;
        if (pauseTicks > 0)
            return false;
        return !modeFinishing || modeTimer > 0;
    }

    /**
     * True when a mode is active but the given one is not running. That includes the given mode
     * itself while it is paused, or while it is finishing with its timer spent.
     */
    static boolean isOtherModeActive(int mode) {
        if (!modeActive)
            return false;
        return !isModeRunning(mode);
    }

    /**
     * Ignored unless mode is the active one. Mode 4 gets 12 ticks that tickMode counts down before
     * endMode. Modes 21 and 22 keep the timer startMode gave them, and any mode with a timer of 0
     * ends at once.
     */
    static void markModeFinishing(int mode) {
        if (modeActive && mode == modeId) {
            modeFinishing = true;
            if (modeId == 4)
                modeTimer = 12;
            if (modeTimer == 0)
                endMode();
        }
    }

    /**
     * Builds a Monster, lets init read the type and record, registers it through Actor.register
     * with 0, and returns it.
     */
    public static Actor spawnMonster(int type, short[] record) {
        Actor monster = new Monster();
        monster.init(type, record);
        Actor.register(monster, 0);
        return monster;
    }

    /**
     * Draws only while Game.currentState is 10. The scale steps keep coordinates unchanged at
     * 100%. A straight sweep is three parallel lines offset by -1, 0 and +1 in three colours. A
     * curved sweep is a quadratic Bezier drawn as 16 segments in the same three colours.
     */
    public static void drawSweep(int x1, int y1, int x2, int y2, boolean straight) {
        if (Game.currentState != 10) {
            return;
        }
        int scaleX = 100;
        int scaleY = 100;
        int l_x = x1 * scaleX / 100;
        int l_y = y1 * scaleY / 100;
        int r_x = x2 * scaleX / 100;
        int r_y = y2 * scaleY / 100;
        GfxUtil.setColor(11581880);
        if (straight) {
            GfxUtil.drawLine(l_x - 1, l_y - 1, r_x - 1, r_y - 1);
            GfxUtil.setColor(16382457);
            GfxUtil.drawLine(l_x, l_y, r_x, r_y);
            GfxUtil.setColor(13302259);
            GfxUtil.drawLine(l_x + 1, l_y + 1, r_x + 1, r_y + 1);
        } else {
            int cp_x, cp_y;
            int dx = r_x - l_x;
            int dy = r_y - l_y;
            // The control point leaves the midpoint across the longer axis by a fifth of the
            // shorter axis' difference. From (0,0) to (100,20), dx wins, so the control point is
            // (50, 10 - 4) = (50,6).
            if (GfxUtil.abs(dx) > GfxUtil.abs(dy)) {
                cp_x = (l_x + r_x) / 2;
                cp_y = (l_y + r_y) / 2 - dy / 5;
            } else {
                cp_y = (l_y + r_y) / 2;
                cp_x = (l_x + r_x) / 2 + dx / 5;
            }
            int t_x = l_x;
            int t_y = l_y;
            for (int i = 1; i <= 16; i++) {
                // The parameter is (i << 8) / 16 = 16 * i on a 0..256 scale, so i = 8 gives 128,
                // the middle of the curve. bezier leaves the point in resultX and resultY, which
                // the three lines read.
                GfxUtil.bezier(l_x, l_y, cp_x, cp_y, r_x, r_y, (i << 8) / 16);
                GfxUtil.setColor(11581880);
                GfxUtil.drawLine(t_x - 1, t_y - 1, GfxUtil.resultX() - 1, GfxUtil.resultY() - 1);
                GfxUtil.setColor(16382457);
                GfxUtil.drawLine(t_x, t_y, GfxUtil.resultX(), GfxUtil.resultY());
                GfxUtil.setColor(13302259);
                GfxUtil.drawLine(t_x + 1, t_y + 1, GfxUtil.resultX() + 1, GfxUtil.resultY() + 1);
                // When GfxUtil.random(0, 100) returns 70 or more, a random frame 0..7 of sheet 16
                // is drawn at the segment start.
                if (GfxUtil.random(0, 100) >= 70) {
                    int f_idx = GfxUtil.random(0, 7);
                    Game.sheets[16].drawAnimFrame(GfxUtil.graphics, f_idx, 0, t_x, t_y, 0);
                }
                // Each segment starts where the previous one ended, so the 16 pieces join into one
                // curve.
                t_x = GfxUtil.resultX();
                t_y = GfxUtil.resultY();
            }
        }
    }

    /**
     * Draws up to two links from this actor's frame points to end points. Each end can carry a
     * sprite, and that sprite's marker 0 shifts the end. The caller fills Actor.tmpPoint with the
     * start offsets first: drawPath does this through readFramePoint(0) or loadFramePoints(2).
     */
    private void drawLinks(int endX, int endY, int endX2, int endY2, boolean worldSpace, boolean straight, boolean useTmpPoint, boolean sparkle) {
        GfxUtil.setClipEnabled(false);
        // The start point is taken from Actor.tmpPoint before readSheetMarker runs, because a successful
        // readSheetMarker refills tmpPoint with the end offset used just below.
        int startWorldX = x + Actor.tmpPoint[0];
        int startWorldY = y + Actor.tmpPoint[1];
        int startX = Actor.toScreenX(startWorldX, true);
        int startY = Actor.toScreenY(startWorldY, true);
        // worldSpace goes straight to the toScreenX and toScreenY conversion of both end points.
        // drawPath passes true for the path ends and false for the pair in vars[11..14].
        int screenEndX = Actor.toScreenX(endX, worldSpace);
        int screenEndY = Actor.toScreenY(endY, worldSpace);
        if (frontSprite != null) {
            frontSprite.setOrigin(screenEndX, screenEndY);
            frontSprite.render();
            // Marker offsets are 8.8 fixed point, so >> 8 gives whole pixels: 2560 becomes 10.
            if (Actor.player.readSheetMarker(0, frontSprite.getAnimation(), frontSprite.getSequence(), frontSprite.getFrameIndex())) {
                screenEndX += Actor.tmpPoint[0] >> 8;
                screenEndY += Actor.tmpPoint[1] >> 8;
            }
            frontSprite.advance(GfxUtil.frameTime);
        }
        // With useTmpPoint the end goes through computePoint first. sparkle then adds frame 7 of
        // sheet 16 at the end; drawPath asks for it while vars[5] is shorter than the path length.
        if (useTmpPoint) {
            int[] point = computePoint(screenEndX, screenEndY);
            drawSweep(startX, startY, point[0], point[1], straight);
            if (sparkle) {
                int[] sparkPoint = computePoint(screenEndX, screenEndY);
                Game.sheets[16].drawAnimFrame(GfxUtil.graphics, 7, 0, sparkPoint[0], sparkPoint[1], 0);
            }
        } else {
            drawSweep(startX, startY, screenEndX, screenEndY, straight);
        }
        // In state 33 the player's target is drawn again after the link when the first link's
        // segment crosses its body rectangle, so it appears over the line.
        if (Actor.player.isState(33) && Actor.player.target != null) {
            int[] rect = new int[4];
            rect[0] = Actor.toScreenX(Actor.player.target.bodyRect[0], true);
            rect[2] = Actor.toScreenX(Actor.player.target.bodyRect[2], true);
            rect[1] = Actor.toScreenY(Actor.player.target.bodyRect[1], true);
            rect[3] = Actor.toScreenY(Actor.player.target.bodyRect[3], true);
            if (Actor.segmentHitsRect(startX, startY, screenEndX, screenEndY, rect)) {
                Actor.player.target.draw();
            }
        }
        // A positive second end x draws the second link. drawPath sets vars[12] to 0 when the
        // frame has at most one type-0 marker, which leaves it out.
        if (endX2 > 0) {
            // readSheetMarker above may have overwritten tmpPoint, so the frame point is read again and
            // the second link starts from slots 2 and 3.
            readFramePoint(0);
            int startX2 = Actor.toScreenX(x + Actor.tmpPoint[2], true);
            int startY2 = Actor.toScreenY(y + Actor.tmpPoint[3], true);
            int screenEndX2 = Actor.toScreenX(endX2, worldSpace);
            int screenEndY2 = Actor.toScreenY(endY2, worldSpace);
            if (backSprite != null) {
                backSprite.setOrigin(screenEndX2, screenEndY2);
                backSprite.render();
                if (Actor.player.readSheetMarker(0, backSprite.getAnimation(), backSprite.getSequence(), backSprite.getFrameIndex())) {
                    screenEndX2 += Actor.tmpPoint[0] >> 8;
                    screenEndY2 += Actor.tmpPoint[1] >> 8;
                }
                backSprite.advance(GfxUtil.frameTime);
            }
            if (useTmpPoint) {
                int[] point = computePoint(screenEndX2, screenEndY2);
                drawSweep(startX2, startY2, point[0], point[1], straight);
                if (sparkle) {
                    Game.sheets[16].drawAnimFrame(GfxUtil.graphics, 7, 0, point[0], point[1], 0);
                }
            } else {
                drawSweep(startX2, startY2, screenEndX2, screenEndY2, straight);
            }
        }
    }

    /**
     * The front sprite loops sequence aniId and the back sprite loops 48, both from the same
     * sheet, and both get flag bit 1 when the player faces left. Without withBackSprite the
     * previous back sprite is left in place.
     */
    private static void buildSprites(SpriteSheet aAnimGrp, int aniId, boolean withBackSprite) {
        frontSprite = new SpriteManager();
        frontSprite.setAnimation(aAnimGrp);
        frontSprite.startSequence(aniId, -1);
        frontSprite.flags = frontSprite.flags | (Actor.player.isFacingLeft() ? 1 : 0);
        if (withBackSprite) {
            backSprite = new SpriteManager();
            backSprite.setAnimation(aAnimGrp);
            backSprite.startSequence(48, -1);
            backSprite.flags = backSprite.flags | (Actor.player.isFacingLeft() ? 1 : 0);
        }
    }

    /**
     * While a cinematic runs and the player lacks mask 768, input counts as free. Otherwise any
     * remaining Actor.inputBlockTicks block it.
     */
    public static boolean isInputBlocked() {
        if (Game.cinematic != null && Game.cinematic.isRunning() && !Actor.player.hasMask(768))
            return false;
        return Actor.inputBlockTicks > 0;
    }

    public static void clearFlagBits() {
        flagBits = 0;
    }

    /**
     * True while the player holds an actor: fire then throws it (8192) instead of swinging.
     */
    static boolean isCarrying() {
        return Actor.player != null && Actor.player.held != null;
    }

    /**
     * Angles 0..63 and 227 and up face right with 186, 64..155 face left with 186. The upper band
     * is split symmetrically around 191: 156..169 and 213..226 give 187, 170..183 and 199..212
     * give 188, and 184..198 give 189 with no facing change. Example: 190 returns 189, 205 faces
     * right with 188. A negative angle returns -1.
     */
    private int angleToAnimId(int angle) {
        int id = -1;
        if ((angle >= 0 && angle < 64) || angle >= 227) {
            faceRight();
            id = 186;
        } else if (angle >= 64 && angle < 156) {
            faceLeft();
            id = 186;
        } else if (angle >= 156 && angle < 170) {
            faceLeft();
            id = 187;
        } else if (angle >= 170 && angle < 184) {
            faceLeft();
            id = 188;
        } else if (angle >= 184 && angle < 199) {
            id = 189;
        } else if (angle >= 199 && angle < 213) {
            faceRight();
            id = 188;
        } else if (angle >= 213 && angle < 227) {
            faceRight();
            id = 187;
        }
        return id;
    }

    /**
     * 0..63 and 232 and up face right with 12, 64..150 face left with 12. Between them, each bound
     * is (2 * k + 1) * 256 / 720 with k stepping by 5: the first loop spans 151..192 facing left
     * with ids 13..24, the second 193..235 facing right with ids 23 down to 12. Example: 160 lies
     * in [158, 161), i = 2, so it returns 15 facing left.
     */
    private int angleToDirId(int angle) {
        if ((angle >= 0 && angle < 64) || angle >= 232) {
            faceRight();
            return 12;
        }
        if (angle >= 64 && angle < 151) {
            faceLeft();
            return 12;
        }
        for (int i = 0; i < 12; i++) {
            if (angle >= ((((212 + (5 * i)) << 1) + 1) << 8) / 720 &&
                    angle < ((((212 + (5 * (i + 1))) << 1) + 1) << 8) / 720) {
                faceLeft();
                return 12 + i + 1;
            }
        }
        for (int j = 0; j < 12; j++) {
            if (angle >= ((((272 + (5 * j)) << 1) + 1) << 8) / 720 &&
                    angle < ((((272 + (5 * (j + 1))) << 1) + 1) << 8) / 720) {
                faceRight();
                return 24 - j - 1;
            }
        }
        return -1;
    }

    /**
     * Linear search on column 0, where the first match wins. Callers index animTable with the
     * result directly, so each state they pass needs a row.
     */
    private static int findAnimIndex(int stateId) {
        for (int j = 0; j < animTable.length; j++) {
            if (animTable[j][0] == stateId)
                return j;
        }
        (new StringBuffer()).append("no anim define for state ").append(stateId);
        return -1;
    }

    private static int getAnimLoopsOf(int stateId) {
        return animTable[findAnimIndex(stateId)][2];
    }

    /**
     * Does nothing without a target. It stores a side offset of 190 (a vehicle not in state 20
     * when heading for state 33) or 90 in vars[9], on this actor's side of the target; state 23
     * later shifts it left by 8 and adds it to target.x. It then faces the target and enters state
     * 23 with targetState queued after it.
     */
    private void engageTarget(int targetState) {
        if (target != null) {
            if (target.isVehicle() && !target.isState(20) && targetState == 33) {
                setMoveGoal(scaled(x < target.x ? -190 : 190), target.y);
            } else {
                setMoveGoal(scaled(x < target.x ? -90 : 90), target.y);
            }
            faceTarget(target);
            setStateThen(23, targetState);
        }
    }

    /**
     * Stores in vars[21] the frame id, not the index, of the first frame carrying a type-3 marker,
     * or -1 if none does. The argument is not read.
     */
    private void scanHitFrame(int nSeqIdx) {
        int frames = getFrameCount();
        vars[21] = -1;
        int nActionSeqIdx = getSequence();
        for (int i = 0; i < frames; i++) {
            int nFrameIdx = getAnimation().getAnimFrame(nActionSeqIdx, i);
            if (getAnimation().getMarkerCount(nFrameIdx, 3) > 0) {
                vars[21] = nFrameIdx;
                break;
            }
        }
    }

    /**
     * Stores in vars[16] the first frame index at or after nSeqIdx that carries a type-3 marker,
     * or the frame count if none does. State 32 branches when the current frame equals it, and
     * calls this again from the next frame to find the following mark.
     */
    private void scanSwingFrame(int nSeqIdx) {
        int frames = getFrameCount();
        vars[16] = frames;
        int nActionSeqIdx = getSequence();
        for (; nSeqIdx < frames; nSeqIdx++) {
            int nFrameIdx = getAnimation().getAnimFrame(nActionSeqIdx, nSeqIdx);
            if (getAnimation().getMarkerCount(nFrameIdx, 3) > 0) {
                vars[16] = nSeqIdx;
                break;
            }
        }
    }

    /**
     * Modes 15 and 16 only record modeId and return. Other modes reset input, become active, note
     * whether the target looked up by targetId may be chosen, and get a screen point and an icon.
     * Some also open a message box, freeze enemies or start a cutscene. Then the shared button
     * sprite gets a sequence and a stage, and every mode except 4 and 6 starts its hint animation.
     * The last argument is not read.
     */
    static void startMode(int mode, int targetAllowed, int targetId, int timer, int unusedArg) {
        if (mode == 15 || mode == 16) {
            modeId = mode;
            return;
        }
        Game.resetInput();
        modeActive = true;
        modeId = mode;
        modeTargetAllowed = (targetAllowed == 1);
        modeTarget = Actor.findById(targetId);
        modeTimer = 0;
        switch (modeId) {
            case 0:
            case 25:
                // A fifth across and three quarters down: an 800 x 480 screen gives (160, 360).
                targetX = Game.screenWidth / 5;
                targetY = Game.screenHeight - (Game.screenHeight >> 2);
                modeIconId = 14;
                break;
            case 1:
            case 4:
            case 6:
            case 9:
            case 19:
            case 24:
                // Three quarters across and down: 800 x 480 gives (600, 360).
                targetX = Game.screenWidth - (Game.screenWidth >> 2);
                targetY = Game.screenHeight - (Game.screenHeight >> 2);
                modeIconId = 15;
                break;
            case 5:
                GuiElement.hudEvent(7, -1);
                // Mode 5 credits one full gauge threshold to the gauge, so tryUseSkill can fire as
                // soon as the hint shows.
                addGauge(getGaugeThreshold());
                targetX = 750;
                targetY = 420;
                if (Game.isButtonControls()) {
                    GuiElement element = GuiElement.getElement(24);
                    // + binds tighter than >>, so this is (m_hitBox[0] + m_hitBox[2]) >> 1, and
                    // the next line does the same with slots 1 and 3.
                    targetX = element.m_hitBox[0] + element.m_hitBox[2] >> 1;
                    targetY = element.m_hitBox[1] + element.m_hitBox[3] >> 1;
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                targetX = Game.centerX;
                // Game.screenHeight / 3 << 1 is two thirds of the height: 480 gives 320.
                targetY = Game.screenHeight / 3 << 1;
                break;
            case 14:
            case 17:
                targetX = 600;
                targetY = 380;
                modeIconId = 15;
                break;
            case 18:
                targetX = Game.screenWidth / 5;
                targetY = Game.screenHeight - (Game.screenHeight >> 2);
                modeIconId = 14;
                break;
            case 20:
            case 23:
                // Modes 20 and 23 freeze enemies until endMode releases them.
                Game.freezeEnemies = true;
                targetX = 400;
                targetY = 355;
                break;
            case 21:
                Game.messageBox = null;
                Game.messageBox = new BattleScreen();
                Game.messageBox.start(3, 1030, -1, -1, -1, 25);
                // Only modes 21 and 22 take the timer argument, giving markModeFinishing a
                // countdown before endMode. endMode also ends the cutscene they start.
                modeTimer = timer;
                Actor.cutsceneActive = true;
                targetX = Game.screenWidth * 3 / 4;
                targetY = Game.screenHeight * 3 / 4;
                break;
            case 22:
                Game.messageBox = null;
                Game.messageBox = new BattleScreen();
                Game.messageBox.start(3, 1031, -1, -1, -1, 0);
                modeTimer = timer;
                Actor.cutsceneActive = true;
                targetX = Game.screenWidth >> 1;
                targetY = Game.screenHeight >> 1;
                modeIconId = 76;
                break;
            default:
                break;
        }
        // The button sprite is created once and reused across modes.
        if (Game.buttonSprite == null) {
            Game.buttonSprite = new SpriteManager();
            Game.buttonSprite.setAnimation(Game.sheets[15]);
        }
        if (modeId == 1 || modeId == 9 || modeId == 19 || modeId == 14 || modeId == 24 || modeId == 25) {
            modeStage = 2;
            if (modeId == 9 || modeId == 14) {
                Game.buttonSprite.playSequence(68);
            } else {
                Game.buttonSprite.playSequence(61);
            }
        } else if (modeId == 4 || modeId == 6) {
            modeStage = 3;
            Game.buttonSprite.playSequence(64);
        } else if (modeId == 18) {
            modeStage = 1;
            Game.buttonSprite.playSequence(58);
        }
        // Modes 4 and 6 skip initModeSprite, so the hint sprite is not restarted or repositioned
        // for them.
        if (modeId != 4 && modeId != 6)
            initModeSprite();
    }

    boolean isActionLocked() {
        return actionLocked;
    }

    /**
     * hp at or below a fifth of getMaxHealth: a maximum of 800 gives 160.
     */
    private static boolean isHealthLow() {
        return Actor.player.hp <= getMaxHealth() * 20 / 100;
    }

    private void resetStepAll() {
        stepX = 0;
        stepY = 0;
    }

    private void resetStepX() {
        stepX = 0;
    }

    private void resetStepY() {
        stepY = 0;
    }

    /**
     * Only a held actor of type 10 is thrown. Against a valid enemy, the throw heads from the held
     * actor toward the target, and the gap between their mid-heights and between their layers
     * (props[10]) is split over steps = distance / 45, so launchAt gets a per-step share. Without
     * such a target it goes straight ahead, at 0 or 128. The hold is released afterwards.
     */
    private void launchHeld() {
        if (held != null && held.type == 10) {
            int offsetY = 0;
            int layerDelta = 0;
            int steps = -1;
            if (target != null && !isTargetValid(target))
                target = null;
            int dir;
            if (target != null && target.isEnemy()) {
                target.updateBounds(0);
                layerDelta = target.props[10] - held.props[10];
                dir = GfxUtil.angle(target.x - held.x, target.y - held.y);
                int targetMid = target.y - (target.hurtRect[3] + target.hurtRect[1] >> 1);
                int heldMid;
                if (held.type == 10) {
                    heldMid = held.y - (held.bodyRect[1] + held.bodyRect[3] >> 1);
                } else {
                    held.updateBounds(0);
                    heldMid = held.y - (held.hurtRect[1] + held.hurtRect[3] >> 1);
                }
                offsetY = heldMid - targetMid;
                steps = Actor.distance(target.x, target.y, held.x, held.y) / 45;
            } else {
                dir = isFacingLeft() ? 128 : 0;
            }
            // The speed is 45 times the 8.8 cosine and sine of the direction.
            int vx = GfxUtil.cos(dir) * 45;
            int vy = GfxUtil.sin(dir) * 45;
            // steps stays -1 without a target and is 0 closer than 45, and both cases divide by 1.
            // Example: an offset of 9000 over distance 450 gives 10 steps of 900.
            int riseStep = offsetY / (steps > 0 ? steps : 1);
            int layerStep = layerDelta / (steps > 0 ? steps : 1);
            held.launchAt(target, vx, vy, riseStep, layerStep);
            setHeld(null);
        }
    }

    private int getStateAnimId() {
        return animTable[findAnimIndex(state)][1];
    }

    private int getStateAnimLoops() {
        return animTable[findAnimIndex(state)][2];
    }

    /**
     * Always returns true. With no pending target while idle (0 or 2), outside mode 6 and with
     * Actor.controlMode not 1, it starts state 67. A pending enemy in state 3 or 65, or a vehicle
     * in state 6 sub-state 2 or in state 20, becomes the target and is approached through state 23
     * into 33. Otherwise it enters state 25 and takes over any pending target.
     */
    private boolean tryPlayAction() {
        if (pendingTarget == null && (isState(0) || isState(2)) && !isModeRunning(6) && Actor.controlMode != 1) {
            setState(67);
        } else {
            if (pendingTarget != null && !isModeRunning(6) && Actor.controlMode != 1) {
                boolean autoCombo = false;
                if (pendingTarget.isEnemy() && (pendingTarget.isState(3) || pendingTarget.isState(65))) {
                    autoCombo = true;
                } else if (pendingTarget.isVehicle() && (pendingTarget.isState(6) && pendingTarget.subState == 2 || pendingTarget.isState(20))) {
                    autoCombo = true;
                }
                if (autoCombo) {
                    target = pendingTarget;
                    marker = null;
                    pendingTarget = null;
                    engageTarget(33);
                    // State 23 only moves during sequences 5, 57, 13 and 199, so 199 lets the
                    // approach to such a vehicle start at once instead of after the wind-up.
                    if (target.isVehicle() && !target.isState(20))
                        startSequence(199, -1);
                    return true;
                }
            }
            setState(25);
            int[] rect = Actor.overlapDepth(bounds, this);
            // The sequence is picked from the two depths that Actor.overlapDepth returns: 68 when
            // the first is larger, 69 otherwise.
            if (rect[0] > rect[1]) {
                startSequence(68, 1);
            } else {
                startSequence(69, 1);
            }
            Game.playSoundEffect(25);
            if (pendingTarget != null) {
                target = pendingTarget;
                pendingTarget = null;
            }
            marker = null;
        }
        return true;
    }

    /**
     * The input bits choose the search: 2048 looks along angle 192, 4096 along 64, and 512 or 1024
     * look behind only while facing right or left respectively. Only a newly found target counts:
     * it gets flag 8192 and updateAi runs at once. Returns true only in that case.
     */
    private boolean tryRangedAttack() {
        Actor found = null;
        if (hasFlag(2048)) {
            found = Actor.findTargetInDirection(this, 192, true);
        } else if (hasFlag(4096)) {
            found = Actor.findTargetInDirection(this, 64, true);
        } else if (hasFlag(512)) {
            if (!isFacingLeft())
                found = Actor.findTargetBehind(this);
        } else if (hasFlag(1024) && isFacingLeft()) {
            found = Actor.findTargetBehind(this);
        }
        boolean changed = false;
        if (found != null && target != found) {
            target = found;
            addFlag(8192);
            updateAi();
            changed = true;
        }
        return changed;
    }

    /**
     * Turns the current input bits into one action and returns whether anything was handled. The
     * order of checks decides the action: the swing, then grab search (131072), then tryPlayAction
     * (16384). Only with 8192 does it go on to keep or find a target and dispatch on its kind:
     * switch, ladder, warp, zipline, lever, then enemies, projectiles and objects, which get
     * grabs, shots, the reach move of state 19 or the melee combo.
     */
    private boolean updateAi() {
        if (actionLocked)
            return false;
        // 8192 alone is enough here, so the target dispatch below only runs when this swing is
        // ruled out: a cinematic, disabled, an attachment, a talking, ladder or zipline target,
        // event or input-block ticks, ignoreInput or a running cooldown.
        if (Game.cinematic == null && !disabled && attachedTo == null &&
                (target == null || !target.isTalking() && !target.isLadder() && !target.isZipline()) &&
                (hasFlag(1073741824) || hasFlag(8192)) &&
                Actor.eventTicks <= 0 && Actor.inputBlockTicks <= 0 && !ignoreInput && attackCooldown <= 0) {
            setState(32);
            Game.playSoundEffect(34);
            // Marks the first swing frame in vars[16] for state 32's follow-up checks.
            scanSwingFrame(0);
            return true;
        }
        // 131072 always counts as handled, even when no actor is found.
        if (hasFlag(131072)) {
            target = Actor.findGrabTarget(this);
            if (target == null) {
                target = Actor.findNearestAny(this, true);
                if (target != null) {
                    faceTarget(target);
                }
            }
            return true;
        }
        if (hasFlag(16384)) {
            tryPlayAction();
            return true;
        }
        if (!hasFlag(8192))
            return false;
        clearStateFlags();
        if (target == null) {
            target = Actor.findNearestTarget(this, true);
            if (target == null) {
                Actor le = Actor.findTargetBehind(this);
                if (le != null && (le.isEnemy() || le.isProjectile() || le.isObject())) {
                    target = le;
                    turnAround();
                }
            }
            // A mount with a living rider passes the targeting on to the rider.
            if (target != null && target.isMount() && target.rider != null && target.rider.hp > 0) {
                target = target.rider;
            }
        }
        // Enemies that are also objects are dropped while off screen.
        if (target != null && target.isEnemy() && target.isObject() && !Actor.isOnScreen(target.bodyRect)) {
            target = null;
        }
        // Without a usable target the press still swings: state 13 with no target only plays its
        // animation.
        if (target == null || target.isDead() || target.isUntargetable()) {
            target = null;
            setState(13);
            return true;
        }
        if (target.isIgnored())
            return true;
        // readAnchor fills Actor.tmpPoint with the switch's anchor offset. The comparison holds
        // only when that offset is (0,0), which uses the switch at once (state 10); otherwise the
        // actor walks to the anchor in state 12. Mode 9 is marked as finishing.
        if (target.isSwitch()) {
            target.marker = null;
            markModeFinishing(9);
            target.readAnchor(0, 0);
            if (x == x + Actor.tmpPoint[0] && y == y + Actor.tmpPoint[1]) {
                setState(10);
            } else {
                setMoveGoal(target.x + Actor.tmpPoint[0], target.y + Actor.tmpPoint[1]);
                setState(12);
            }
            return true;
        }
        if (target.isLadder()) {
            setState(34);
            return true;
        }
        // The first use stores the FrameData named by props[11] as the warp's pathPoint and goes
        // to its position. Later uses start from the stored point, shifted by the difference
        // between the data position and props[2] and props[3] converted with toFixed. The walk
        // uses state 2 with 37 queued, and mode 16 ends here.
        if (target.isWarp()) {
            FrameData data = FrameData.findById(target.props[11]);
            int goalX;
            int goalY;
            if (target.pathPoint == null) {
                goalX = data.posX;
                goalY = data.posY;
                target.pathPoint = data;
            } else {
                goalX = target.pathPoint.posX + (data.posX - GfxUtil.toFixed(target.props[2]));
                goalY = target.pathPoint.posY + (data.posY - GfxUtil.toFixed(target.props[3]));
            }
            setMoveGoal(goalX, goalY);
            faceToward(goalX);
            setStateThen(2, 37);
            if (isModeRunning(16))
                endMode();
            return true;
        }
        // The zipline becomes held and is walked to in state 2 with 38 queued. With props[18] == 1
        // the goal is 81920 from the zipline on the player's side, moved to the other side when it
        // would cross the gate whose props[6] has bit 1 or 4, and the goal y comes from the
        // zipline's vars[0]. Mode 15 ends only for that kind.
        if (target.isZipline()) {
            target.setState(2);
            pathPoint = FrameData.findById(target.props[17]);
            int goalX = pathPoint.posX;
            int goalY = pathPoint.posY;
            if (target.props[18] == 1) {
                Actor gate = Actor.leftGate != null ? Actor.leftGate : Actor.rightGate;
                if (target.x > Actor.player.x) {
                    goalX = target.x - 81920;
                    if (Actor.hasBits(gate.props[6], 1) && goalX - (x - bounds[0]) < gate.bodyRect[0]) {
                        goalX = target.x + 81920;
                    }
                } else {
                    goalX = target.x + 81920;
                    if (Actor.hasBits(gate.props[6], 4) && goalX + (bounds[2] - x) > gate.bodyRect[2]) {
                        goalX = target.x - 81920;
                    }
                }
                goalY = target.vars[0];
            }
            setMoveGoal(goalX, goalY);
            faceToward(goalX);
            setHeld(target);
            setStateThen(2, 38);
            subState = 0;
            Game.playSoundEffect(34);
            if (held.props[18] == 1 && isModeRunning(15))
                endMode();
            held.detach();
            target = null;
            return true;
        }
        if (target.isLever()) {
            target.readAnchor(0, 0);
            if (x == x + Actor.tmpPoint[0] && y == y + Actor.tmpPoint[1]) {
                setState(63);
            } else {
                setMoveGoal(target.x + Actor.tmpPoint[0], target.y + Actor.tmpPoint[1]);
                setState(12);
            }
            return true;
        }
        if (target.isLever()) {
            target.readAnchor(0, 0);
            if (x == x + Actor.tmpPoint[0] && y == y + Actor.tmpPoint[1]) {
                setState(63);
            } else {
                setMoveGoal(target.x + Actor.tmpPoint[0], target.y + Actor.tmpPoint[1]);
                setState(12);
            }
            return true;
        }
        Actor la = target;
        boolean pathClear = true;
        // For enemies, projectiles and objects, any non-enemy actor with mask 1024 and a hurt box
        // at least 8192 on both sides counts as a wall. Bounds are computed as if standing 90
        // beside the target, then x and y are restored. The path is blocked if that spot overlaps
        // a wall, or if any of the four corner-to-corner segments between the current bounds and
        // that spot crosses one.
        if (la.isEnemy() || la.isProjectile() || la.isObject()) {
            for (int j = 0; j < Actor.actorCount; j++) {
                Actor wall = Actor.actors[j];
                if (wall != this && !wall.isEnemy() && wall.hasMask(1024) &&
                        wall.hurtRect[2] - wall.hurtRect[0] >= 8192 &&
                        wall.hurtRect[3] - wall.hurtRect[1] >= 8192) {
                    int sourceX = x;
                    int sourceY = y;
                    x = scaled(x < la.x ? la.x - GfxUtil.toFixed(90) : la.x + GfxUtil.toFixed(90));
                    y = la.y;
                    updateBounds(100);
                    x = sourceX;
                    y = sourceY;
                    if (Actor.rectsOverlap(bounds, wall.hurtRect)) {
                        pathClear = false;
                        break;
                    }
                    Actor.tmpRect[0] = bounds[0];
                    Actor.tmpRect[2] = bounds[2];
                    Actor.tmpRect[1] = bounds[1];
                    Actor.tmpRect[3] = bounds[3];
                    updateBounds(100);
                    if (Actor.segmentHitsRect(bounds[0], bounds[1], Actor.tmpRect[0], Actor.tmpRect[1], wall.hurtRect)) {
                        pathClear = false;
                        break;
                    }
                    if (Actor.segmentHitsRect(bounds[0], bounds[3], Actor.tmpRect[0], Actor.tmpRect[3], wall.hurtRect)) {
                        pathClear = false;
                        break;
                    }
                    if (Actor.segmentHitsRect(bounds[2], bounds[1], Actor.tmpRect[2], Actor.tmpRect[1], wall.hurtRect)) {
                        pathClear = false;
                        break;
                    }
                    if (Actor.segmentHitsRect(bounds[2], bounds[3], Actor.tmpRect[2], Actor.tmpRect[3], wall.hurtRect)) {
                        pathClear = false;
                        break;
                    }
                }
            }
        }
        // A blocked path drops the target and swings in place (state 13 with no target).
        if (!pathClear) {
            target = null;
            setState(13);
            return true;
        }
        // Flying targets are approached through state 23 and then hit with the combo.
        if (target.isFlying()) {
            engageTarget(13);
            return true;
        }
        // Targets that are not enemies, projectiles or objects always take the branch below. The
        // others take it only at distance 400 or more, and only when the angle lies outside 58..70
        // and 186..198. Example: distance 500 at angle 64 falls through to the checks after this.
        boolean inReach;
        if (target != null) {
            if (!target.isEnemy() && !target.isProjectile() && !target.isObject()) {
                inReach = true;
            } else if (Actor.distance(x, y, target.x, target.y) >= 400) {
                int ang = GfxUtil.angle(target.x - x, target.y - y);
                if (ang <= 57 || ang >= 199) {
                    inReach = true;
                } else if (ang >= 71 && ang <= 185) {
                    inReach = true;
                } else {
                    inReach = false;
                }
            } else {
                inReach = false;
            }
        } else {
            inReach = false;
        }
        if (inReach) {
            // Rideable targets: a grabbable one is grabbed (state 7), otherwise one on the same
            // layer (props[10]) is pulled in (state 26). An off-balance enemy that can be grabbed
            // also enters state 26.
            if (target.isRideable()) {
                if (target.isGrabbable()) {
                    target.grab(this, target.x, target.y + target.height, 0);
                    clearStateFlags();
                    faceTarget(target);
                    setState(7);
                    Game.playSoundEffect(34);
                    return true;
                }
                if (props[10] == target.props[10]) {
                    setState(26);
                    faceTarget(target);
                    target.pullIn(this, target.x, target.y + target.height, 0);
                    return true;
                }
            } else if (target.isEnemy() && target.canBeGrabbed() && target.isOffBalance()) {
                setState(26);
                return true;
            }
            if (target.canBeHit()) {
                // An empty hurt box returns false with no action, and state 0 then goes on with
                // its idle handling.
                if (Actor.isRectEmpty(target.hurtRect)) {
                    (new StringBuffer())
                            .append("target hurt invalid, uid:").append(target.uid)
                            .append(", anim:").append(target.getSequence())
                            .append(", frame:").append(target.getFrameIndex());
                    return false;
                }
                if (target.isEnemy() && !target.isState(26) && !target.isState(14) && !target.isState(38))
                    attackCount = 0;
                // After four shots in a row the next one is state 37 with sound 33 instead of
                // state 20.
                if (attackCount >= 4) {
                    setState(37);
                    Game.playSoundEffect(33);
                } else {
                    attackCount++;
                    setState(20);
                    Game.playSoundEffect(32);
                }
            }
            return true;
        }
        // Since 400 and over at these angles was handled above, this branch in effect covers
        // enemies and objects at 300..399, using the same angle windows.
        boolean rangeCheck;
        if (target != null && (target.isEnemy() || target.isObject())) {
            if (Actor.distance(x, y, target.x, target.y) >= 300) {
                int ang = GfxUtil.angle(target.x - x, target.y - y);
                if (ang <= 57 || ang >= 199) {
                    rangeCheck = true;
                } else if (ang >= 71 && ang <= 185) {
                    rangeCheck = true;
                } else {
                    rangeCheck = false;
                }
            } else {
                rangeCheck = false;
            }
        } else {
            rangeCheck = false;
        }
        // The reach move approaches into state 19 with sequence 56. An object turns to face the
        // player in state 13, an armored enemy with hp goes to state 87 with vars[11] set to 5,
        // and anything else goes to state 51. Effect 109 is attached to the target, 2560 ahead of
        // it and 10240 or 20480 up for short or tall targets.
        if (rangeCheck) {
            engageTarget(19);
            startSequence(56, 1);
            Game.playSoundEffect(34);
            if (target.isObject()) {
                target.setState(13);
                target.faceTarget(Actor.player);
            } else if (target.isArmored() && target.hp > 0) {
                target.setState(87);
                target.vars[11] = 5;
            } else {
                target.setState(51);
            }
            Actor le = Actor.spawnEffect(1, 0, 0, 13, -1, 109, Actor.player.layer + 1, 100);
            le.setPosition(target.x + (target.isFacingLeft() ? -2560 : 2560), target.y);
            le.restartSequence(109, 1, true);
            le.props[15] = (short) (target.isShort() ? -10240 : -20480);
            le.setHeld(target);
            le.setFacingLeft(Actor.player.isFacingLeft());
            return true;
        }
        // During the combo states the approach continues into state 24. Otherwise a target within
        // 90 and less than 10 pixels apart vertically ((target.y - y) >> 8) is hit in place, and a
        // farther one is approached first.
        if (state >= 13 && state <= 17) {
            engageTarget(24);
            startSequence(13, 1);
        } else {
            GfxUtil.random(0, 100);
            if (Actor.distance(x, y, target.x, target.y) <= 90 && Math.abs(target.y - y >> 8) < 10) {
                setState(13);
            } else {
                engageTarget(13);
            }
        }
        return true;
    }

    /**
     * Type 25 always allows the combo, and type 28 only with props[12] == 1. For other types, only
     * objects, flying targets and enemies that are downed, knocked down or in state 66 qualify.
     * These also need hp above 0, unless this actor is in states 13..16.
     */
    private boolean canCombo() {
        if (target == null)
            return false;
        switch (target.type) {
            case 25:
                break;
            case 28:
                if (target.props[12] != 1)
                    return false;
                break;
            default:
                return !target.isObject() && (!target.isEnemy() || !target.isDowned() && !target.isKnockedDown() && !target.isState(66)) && !target.isFlying() ? false
                        : target.hp > 0 || state >= 13 && state < 17;
        }
        return true;
    }

    /**
     * Within distance 30 of (vars[9], vars[10]) it snaps there, stops and returns true. Otherwise
     * it faces the point, steps toward it with 7680 as the step value, and returns false.
     */
    private boolean reachedPoint() {
        int nTargetX = vars[9];
        int nTargetY = vars[10];
        if (Actor.distance(x, y, nTargetX, nTargetY) <= 30) {
            setPosition(nTargetX, nTargetY);
            stopVelocity();
            return true;
        }
        faceToward(nTargetX);
        moveToward(nTargetX, nTargetY, 7680);
        return false;
    }

    /**
     * Unless state 2 has 37 or 38 queued, it follows the stick while bit 1 is set, after giving
     * updateAi the first chance, and returns to state 0 once bit 1 is gone. With 37 or 38 queued,
     * it walks to vars[9], vars[10] and enters the queued state on arriving within 20, or as soon
     * as the next step would collide.
     */
    private void updateMovement() {
        if (nextState != 38 && nextState != 37) {
            if (hasFlag(1)) {
                if (!updateAi()) {
                    // An attachment is dropped once the actor no longer collides and the ground
                    // actor is something else.
                    if (attachedTo != null && Actor.collide(bounds, this) == 0 && Actor.groundActor != attachedTo) {
                        attachedTo = null;
                    }
                    // Stick angles 1..63 and 193..255 face right and 65..191 face left. Exactly 0,
                    // 64, 128 and 192 keep the current facing.
                    if (isFacingLeft() && (Game.stickAngle > 0 && Game.stickAngle < 64 || Game.stickAngle > 192 && Game.stickAngle < 256)) {
                        faceRight();
                    } else if (!isFacingLeft() && Game.stickAngle > 64 && Game.stickAngle < 192) {
                        faceLeft();
                    }
                    // cos and sin are 8.8 values, so >> 8 scales the speeds: 5120 across and 4096
                    // vertically before scaled.
                    setVelocity(GfxUtil.cos(Game.stickAngle) * scaled(5120) >> 8, GfxUtil.sin(Game.stickAngle) * scaled(4096) >> 8);
                    Actor nearest = Actor.findNearestTarget(this, true);
                    if (target != nearest) {
                        target = nearest;
                    }
                }
            } else {
                setState(0);
            }
        } else {
            int escortX = vars[9];
            int escortY = vars[10];
            if (GfxUtil.abs(Actor.distance(x, y, escortX, escortY)) <= 20) {
                setPosition(escortX, escortY);
                setState(nextState);
                nextState = -1;
            } else {
                int ang = GfxUtil.angle(escortX - x, escortY - y);
                setVelocity(GfxUtil.cos(ang) * scaled(5120) >> 8, GfxUtil.sin(ang) * scaled(5120) >> 8);
                int[] rect = Actor.copyRect(bounds);
                Actor.offsetRect(rect, velX, velY);
                if (Actor.collide(rect, this) != 0) {
                    stopVelocity();
                    setState(nextState);
                    nextState = -1;
                }
            }
        }
    }

    /**
     * vars[7] gets the first frame index with a type-1 marker, or 0 if none, and vars[8] the first
     * with a type-2 marker, or the frame count. States 40, 47 and 58 use them as frame windows.
     * Example: markers on frames 3 and 9 of 12 give 3 and 9.
     */
    private void computeFrameRange() {
        int frames = getFrameCount();
        vars[7] = -1;
        vars[8] = -1;
        int action_id = getSequence();
        for (int i = 0; i < frames; i++) {
            int frame_id = getAnimation().getAnimFrame(action_id, i);
            if (vars[7] == -1 && getAnimation().getMarkerCount(frame_id, 1) > 0) {
                vars[7] = i;
            }
            if (vars[8] == -1 && getAnimation().getMarkerCount(frame_id, 2) > 0) {
                vars[8] = i;
            }
        }
        if (vars[7] < 0) {
            vars[7] = 0;
        }
        if (vars[8] < 0) {
            vars[8] = frames;
        }
    }

    private void resetSwingFrame() {
        scanSwingFrame(0);
    }

    private void aimAtSelected() {
        trackTarget(target);
    }

    private static void clearSprites() {
        frontSprite = null;
        backSprite = null;
    }

    /**
     * True while hurt (hurtTicks above 0) or at hp 0 or below. Otherwise true for states 4, 33,
     * 35, 36, 58..62 and 66, and for state 3 only during sequences 33 and 35. takeHit ignores hits
     * while this holds, and update then drops pending targets.
     */
    boolean isBusy() {
        if (hurtTicks <= 0 && hp > 0) {
            switch (state) {
                case 3:
                    if (getSequence() != 35 && getSequence() != 33)
                        break;
                    return true;
                case 4:
                case 33:
                case 35:
                case 36:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 66:
                    return true;
                default:
                    break;
            }
            return false;
        }
        return true;
    }

    /**
     * Raises a skill from 0 to 1 once both prerequisite columns (2 and 3) are -1 or owned, and
     * never lowers a state. Example: skill 8 needs 5 and 6 (row {880, 1, 5, 6}), so it becomes 1
     * only when both are owned.
     */
    private static void refreshSkillStates() {
        for (int i = 0; i < skillStates.length; i++) {
            if (hasSkillState(i, 0)) {
                boolean unlockable = true;
                for (int j = 2; j < skillCosts[i].length; j++) {
                    if (skillCosts[i][j] != -1 && !ownsSkill(skillCosts[i][j])) {
                        unlockable = false;
                        break;
                    }
                }
                if (unlockable)
                    setSkillState(i, 1);
            }
        }
    }

    /**
     * Maximum health from baseMaxHealth and the percent values in buff slots 2 to 4.
     */
    static int getMaxHealth() {
        int bonus = buffTimers[2][1] + buffTimers[3][1] + buffTimers[4][1];
        // The three slot values are summed and then compared with -1 as a whole. With every slot
        // cleared the sum is 0, which leaves baseMaxHealth; values 10, 0, 0 give 110%, so a base
        // of 1000 becomes 1100.
        int max = baseMaxHealth * (bonus != -1 ? bonus + 100 : 100) / 100;
        // Floor of 800: a base of 600 with no bonus gives 800.
        return max < 800 ? 800 : max;
    }

    /**
     * Allocates skillStates afresh. Every hasSkillState and ownsSkill call indexes it, so this
     * must run before any of them. Bit i of RecordStore2.ownedSkills marks skill i as owned: state 3
     * for skills 5..11, state 2 for skills 0..4.
     */
    static void initSkills() {
        int value = RecordStore2.ownedSkills;
        skillStates = new int[12][1];
        for (int i = 0; i < skillStates.length; i++) {
            if ((value & (1 << i)) != 0) {
                if (isPassiveSkill(i)) {
                    setSkillState(i, 3);
                } else {
                    setSkillState(i, 2);
                }
            } else {
                setSkillState(i, 0);
            }
        }
        refreshSkillStates();
    }

    /**
     * Counts skills in state 1 that the coins can pay for, and is true from two upward.
     */
    static boolean hasMultipleSkills() {
        int count = 0;
        for (int i = 0; i < skillStates.length; i++) {
            if (hasSkillState(i, 1) && canAffordSkill(i))
                count++;
        }
        return count > 1;
    }

    /**
     * Refreshes states first, then picks the costliest affordable skill in state 1, keeping the
     * earlier one on ties because of the strict <, and returns its index plus 64, or -1. Example:
     * 700 coins with skills 4 (400) and 5 (500) in state 1 returns 69.
     */
    static int pickSkill() {
        int idx = -1;
        int best = 0;
        int maxCost = 0;
        refreshSkillStates();
        for (int i = 0; i < skillStates.length; i++) {
            if (hasSkillState(i, 1) && canAffordSkill(i)) {
                int value = skillCosts[i][0];
                if (maxCost < value) {
                    maxCost = value;
                    best = i;
                }
            }
        }
        if (best != 0)
            return best + 64;
        return idx;
    }

    /**
     * Also empties the gauge. Clearing slot 1 sends HUD event 12 when a player exists.
     */
    static void resetAllBuffs() {
        gauge = 0;
        for (int i = 0; i < buffTimers.length; i++)
            clearBuff(i);
    }

    /**
     * Gauge needed per use: 100 with skill 0 or 2 equipped, 60 for 1, 70 for 3, 90 for 4. Owning
     * skill 10 takes 30 off skills 0 to 2, so skill 1 then needs 30.
     */
    static int getGaugeThreshold() {
        int threshold;
        if (equippedSkill == 4) {
            threshold = 90;
        } else if (equippedSkill == 3) {
            threshold = 70;
        } else if (equippedSkill == 1) {
            threshold = 60;
        } else {
            threshold = 100;
        }
        return hasSkillState(10, 3) && (equippedSkill == 1 || equippedSkill == 2 || equippedSkill == 0) ? threshold - 30 : threshold;
    }

    /**
     * The hint shows (HUD event 7) while mode 5 runs, or after mode 5 is done, if the game is
     * unpaused, the HUD visible, acting allowed, no menu open and the player not in state 49 or
     * 50. Any other active mode hides it (HUD event 8). tryUseSkill needs it to be shown.
     */
    static boolean updateHint() {
        boolean hint = false;
        if (isModeRunning(5) || (modeDone[5] &&
                !Actor.isPaused() &&
                Game.isHudVisible() &&
                Game.canAct() &&
                !Game.isMenuOpen() &&
                !Actor.player.isState(49) &&
                !Actor.player.isState(50)))
            hint = true;
        if (modeActive && !isModeRunning(5))
            hint = false;
        if (hint) {
            GuiElement.hudEvent(7, 0);
        } else {
            GuiElement.hudEvent(8, -1);
        }
        return hint;
    }

    /**
     * One tick per call. Slot 1 sends HUD event 13 when 64 ticks remain, and a slot reaching 0 is
     * cleared. The indicators for skill 11 (hp at or below a fifth of the maximum, events 14 and
     * 15) and skill 8 (hit streak above 20, events 16 and 17) follow the same conditions
     * applyBonus uses.
     */
    static void tickBuffs() {
        for (int i = 0; i < buffTimers.length; i++) {
            if (buffTimers[i][0] > 0) {
                buffTimers[i][0] = buffTimers[i][0] - 1;
                if (i == 1 && buffTimers[i][0] == 64)
                    GuiElement.hudEvent(13, -1);
                if (buffTimers[i][0] == 0)
                    clearBuff(i);
            }
        }
        if (ownsSkill(11)) {
            if (isHealthLow()) {
                GuiElement.hudEvent(14, -1);
            } else {
                GuiElement.hudEvent(15, -1);
            }
        }
        if (ownsSkill(8)) {
            if (Actor.hitStreak > 20) {
                GuiElement.hudEvent(16, -1);
            } else {
                GuiElement.hudEvent(17, -1);
            }
        }
    }

    /**
     * A new array of 26 entries, one per mode id. When any group is unlocked, mode 5 counts as
     * done, so the gauge and hint are available without it.
     */
    static void initUnlocks() {
        modeDone = new boolean[26];
        if (Game.unlockedGroups != 0)
            modeDone[5] = true;
    }

    static boolean isModeActive() {
        return modeActive;
    }

    /**
     * The gauge is in use once mode 5, which introduces it, runs or is done.
     */
    static boolean isMeterActive() {
        return isModeRunning(5) || modeDone[5];
    }

    /**
     * Also rebuilds modeDone through initUnlocks, so completed modes are forgotten.
     */
    static void resetMode() {
        initUnlocks();
        modeActive = false;
        modeId = -1;
        modeSprite = null;
        targetX = 0;
        targetY = 0;
        modeTargetAllowed = false;
        modeTarget = null;
        pauseTicks = 0;
        modeIconId = -1;
        modeStage = -1;
    }

    /**
     * One tick of the mode. A pause counts down first. A finishing mode counts its timer down and
     * ends when it runs out. Otherwise a running hint sprite (flag 0x20) advances, with the hand
     * sprite in mode 0, and only one of these happens per call. Once unpaused, the duel modes
     * 10..13 freeze the world and clear the player's state flags each tick.
     */
    static void tickMode() {
        if (modeActive) {
            if (pauseTicks > 0) {
                pauseTicks--;
            } else if (modeFinishing && modeTimer > 0) {
                modeTimer--;
            } else if (modeFinishing && modeTimer <= 0) {
                endMode();
            } else if (modeSprite != null && Actor.hasBits(modeSprite.flags, 32)) {
                modeSprite.advance(GfxUtil.frameTime);
                if (modeId == 0 && Game.handSprite != null)
                    Game.handSprite.advance(GfxUtil.frameTime);
            }
            if (pauseTicks == 0 && isDuelMode()) {
                Actor.worldFrozen = true;
                Actor.player.clearStateFlags();
            }
        }
    }

    /**
     * Drawn only while active and unpaused. With button controls it is drawn only in demo mode or
     * in modes 0, 5, 20, 21, 22, 23 and 25. The sprite must be running, except in mode 22. For
     * icon 76 the anchor is moved by half of Game.rangeMin + Game.rangeMax across and a quarter
     * down: -10 and 30 give +10 and +5.
     */
    static void drawMode() {
        if (modeActive && (!Game.isButtonControls() || Game.isDemoMode || isModeRunning(22) || isModeRunning(21) || isModeRunning(0) || isModeRunning(5) || isModeRunning(20) || isModeRunning(23) || isModeRunning(25))
                && pauseTicks <= 0 && (modeSprite != null && Actor.hasBits(modeSprite.flags, 32) || modeId == 22)) {
            if (modeIconId != -1) {
                int drawX = 0;
                int drawY = Game.screenHeight;
                if (modeIconId == 15) {
                    drawX = Game.screenWidth;
                } else if (modeIconId == 76) {
                    drawX = Game.centerX + 100 * (Game.rangeMin + Game.rangeMax) / 200;
                    drawY = Game.centerY + 50 * (Game.rangeMin + Game.rangeMax) / 200;
                }
                modeSprite.getAnimation().drawAnimFrame(GfxUtil.graphics, modeIconId, 0, drawX, drawY, 0);
            }
            positionModeSprite();
            // Mode 0 adds a hand sprite at the hint's origin, drawn before the hint so the hint
            // lies on top.
            if (modeId == 0) {
                if (Game.handSprite == null) {
                    Game.handSprite = new SpriteManager();
                    Game.handSprite.setAnimation(Game.sheets[15]);
                    Game.handSprite.startSequence(12, -1);
                }
                Game.handSprite.setOrigin(modeSprite.originX, modeSprite.originY);
                Game.handSprite.render();
            }
            modeSprite.render();
        }
    }

    /**
     * Runs only while no mode is active and mode 19 is not done. It opens message 4102 with button
     * controls, 4101 otherwise, and starts mode 19.
     */
    static void startIntro() {
        if (!modeActive && !modeDone[19]) {
            Actor.cutsceneActive = true;
            Game.messageBox = null;
            Game.messageBox = new BattleScreen();
            Game.messageBox.start(3, Game.isButtonControls() ? 4102 : 4101, -1, -1, -1, 0);
            startMode(19, 0, -1, 0, -1);
        }
    }

    /**
     * Mode 3 plays once and other modes loop. Flag 0x20 marks a running sequence and gates
     * tickMode and drawMode; clearModeFlag removes it.
     */
    static void initModeSprite() {
        if (modeSprite == null) {
            modeSprite = new SpriteManager();
            modeSprite.setAnimation(Game.sheets[15]);
        }
        if (modeAnimIds[modeId] != -1) {
            if (modeId == 3) {
                modeSprite.startSequence(modeAnimIds[modeId], 1);
            } else {
                modeSprite.startSequence(modeAnimIds[modeId], -1);
            }
            modeSprite.flags |= 0x20;
        }
        positionModeSprite();
    }

    static void clearModeFlag() {
        if (modeSprite != null)
            modeSprite.flags &= ~0x20;
    }

    /**
     * Needs the hint showing and a full threshold. It completes mode 5 and fires the equipped
     * skill's effect. The excess stays: skill 0 equipped, skill 5 owned and gauge 200 leave 100 for
     * a second use.
     */
    private static void tryUseSkill() {
        boolean ready;
        if (!updateHint()) {
            ready = false;
        } else {
            ready = gauge >= getGaugeThreshold();
        }
        if (ready) {
            markModeFinishing(5);
            playModeEffect(equippedSkill);
            gauge -= getGaugeThreshold();
        }
    }

    private static boolean isDuelMode() {
        return modeId >= 10 && modeId <= 13;
    }

    private static void finishCurrentMode() {
        markModeFinishing(modeId);
    }

    /**
     * Always returns true. It marks the mode done, undoes its side effects (the duel world freeze,
     * the enemy freeze of modes 20 and 23, the cutscene of modes 14, 21 and 22), clears all mode
     * fields including the finishing timer, and stops the hint sprite's running flag.
     */
    private static boolean endMode() {
        if (Actor.worldFrozen && isDuelMode())
            Actor.worldFrozen = false;
        modeActive = false;
        modeDone[modeId] = true;
        if (modeId == 20 || modeId == 23) {
            Game.freezeEnemies = false;
        } else if (modeId == 22 || modeId == 21 || modeId == 14) {
            Actor.cutsceneActive = false;
        }
        modeId = -1;
        modeIconId = -1;
        modeStage = -1;
        targetX = 0;
        targetY = 0;
        modeTarget = null;
        modeTargetAllowed = false;
        modeFinishing = false;
        modeTimer = 0;
        clearModeFlag();
        return true;
    }

    private static void positionModeSprite() {
        modeSprite.setOrigin(targetX, targetY);
    }

    /**
     * A slot with 0 ticks is left alone by tickBuffs, but its value still applies until clearBuff.
     */
    static void setBuff(int slot, int ticks, int value) {
        buffTimers[slot][0] = ticks;
        buffTimers[slot][1] = value;
    }

    /**
     * Picks a duel mode from the three values: (9,6,6) gives 12, (9,7,7) gives 13, (6,1,any) gives
     * 10 and (6,0,any) gives 11. It does nothing while any mode is active, once all four duels are
     * done, or when the chosen one is done. The chosen mode starts behind its message and stays
     * paused.
     */
    static void tryStartBonusMode(int cond1, int cond2, int cond3) {
        if (modeActive)
            return;
        boolean done = true;
        for (int i = 10; i <= 13; i++) {
            if (!modeDone[i]) {
                done = false;
                break;
            }
        }
        if (done)
            return;
        int mode = -1;
        if (cond1 == 9) {
            if (cond2 == 6 && cond3 == 6) {
                mode = 12;
            } else if (cond2 == 7 && cond3 == 7) {
                mode = 13;
            }
        } else if (cond1 == 6) {
            if (cond2 == 1) {
                mode = 10;
            } else if (cond2 == 0) {
                mode = 11;
            }
        }
        if (mode == -1 || modeDone[mode])
            return;
        startMode(mode, 0, -1, 0, -1);
        // Modes 13, 12 and 10 map to messages 2054, 2053 and 2052; mode 11 gets 2051.
        int param = (mode == 13) ? 2054 : ((mode == 12) ? 2053 : ((mode == 10) ? 2052 : 2051));
        Game.messageBox = null;
        Game.messageBox = new BattleScreen();
        Game.messageBox.start(3, param, -1, -1, -1, 0);
        // pauseTicks falls by one per tickMode call, so Integer.MAX_VALUE keeps the mode paused
        // (isModeRunning false) far longer than any scene. resetMode sets it back to 0.
        pauseTicks = Integer.MAX_VALUE;
    }

    static boolean hasSkillState(int skill, int skillState) {
        return skillStates[skill][0] == skillState;
    }

    /**
     * Type 4 rewards are dropped while a dialog is open unless the player has mask 256. Type 2
     * scales the score: a best combo (RecordStore2.bestCombo) of 10 gives val 300, which multiplies
     * it by four.
     */
    static void grantReward(int type, int amount) {
        if (Game.cinematic == null || Actor.player.hasMask(256) || type != 4) {
            int val = computeReward(type, amount);
            if (type == 2) {
                // Type 2 multiplies the score instead of adding, and sends no HUD score update.
                RecordStore2.levelScore = RecordStore2.levelScore * (val + 100) / 100;
            } else {
                RecordStore2.levelScore += val;
                GuiElement.hudEvent(2, RecordStore2.levelScore);
            }
            // Every accepted reward sets hudFlash[2] to 96.
            Actor.hudFlash[2] = 96;
        }
    }

    /**
     * Type 1 gives 3000 minus 500 per retry (3000, 2500, 2000), or 1000 after more than two
     * retries. Type 2 gives 30 per best-combo hit, type 3 gives 3000 minus 100 per hit taken with
     * a floor of 0, and type 4 gives the amount and counts a kill. Type 5 adds coins: -1 adds one
     * and returns 5 times the level's coin total, so the seventh coin gives 35; other amounts give
     * 5 each. Other types give 0.
     */
    static int computeReward(int type, int amount) {
        int reward = 0;
        switch (type) {
            case 1:
                reward = (RecordStore2.retries > 2) ? 1000 : (3000 - RecordStore2.retries * 500);
                break;
            case 2:
                reward = RecordStore2.bestCombo * 30;
                break;
            case 3:
                reward = (3000 - RecordStore2.hitsTaken * 100 < 0) ? 0 : (3000 - RecordStore2.hitsTaken * 100);
                break;
            case 4:
                reward = amount;
                RecordStore2.kills++;
                break;
            case 5:
                if (amount == -1) {
                    RecordStore2.levelCoins++;
                    reward = RecordStore2.levelCoins * 5;
                } else {
                    RecordStore2.levelCoins += amount;
                    reward = amount * 5;
                }
                GuiElement.s_animateMoneyIcon = true;
                GuiElement.hudEvent(6, RecordStore2.levelCoins);
                break;
            default:
                break;
        }
        return reward;
    }

    /**
     * Modes 20, 23 and 5 accept every actor; mode 25 accepts all but the mode target. The mode
     * target itself is accepted while modeTargetAllowed is set. With no mode running the result is false.
     */
    static boolean isValidTarget(Actor actor) {
        if (modeActive && modeTargetAllowed && modeTarget != null && modeTarget.equals(actor))
            return true;
        if (!isModeRunning(20) && !isModeRunning(23)) {
            if (isModeRunning(5))
                return true;
            return isModeRunning(25) && modeTarget != actor;
        }
        return true;
    }

    // aims the link path at the given actor's attach point
    private void trackTarget(Actor actor) {
        if (actor == null)
            return;
        // While a path is active, the end points are refreshed on each call and vars[5] grows by
        // 100. drawPath shows the sparkle while vars[5] is shorter than the path length.
        if (pathActive) {
            vars[5] += 100;
            if (!actor.isEnemy() && !actor.isObject()) {
                // Type 15 with props[18] == 1 mirrors the x offsets when this actor is to its
                // right.
                if (actor.type == 15 && actor.props[18] == 1) {
                    vars[2] = actor.x;
                    vars[3] = actor.y;
                    vars[12] = actor.x;
                    vars[14] = actor.y;
                    if (actor.readFramePoint(0)) {
                        if (x > actor.x) {
                            vars[2] -= Actor.tmpPoint[0];
                            vars[3] += Actor.tmpPoint[1];
                            vars[12] -= Actor.tmpPoint[2];
                            vars[14] += Actor.tmpPoint[3];
                        } else {
                            vars[2] += Actor.tmpPoint[0];
                            vars[3] += Actor.tmpPoint[1];
                            vars[12] += Actor.tmpPoint[2];
                            vars[14] += Actor.tmpPoint[3];
                        }
                    }
                } else {
                    vars[2] = actor.x;
                    vars[3] = actor.y;
                    vars[12] = actor.x;
                    vars[14] = actor.y;
                    if (actor.readFramePoint(0)) {
                        vars[2] += Actor.tmpPoint[0];
                        vars[3] += Actor.tmpPoint[1];
                        vars[12] += Actor.tmpPoint[2];
                        vars[14] += Actor.tmpPoint[3];
                    }
                }
            } else {
                // Enemies and objects use a fixed point 2560 ahead of the actor and 10240 or 20480
                // up for short or tall ones, for both ends.
                Actor.tmpPoint[0] = actor.scaled(actor.isFacingLeft() ? -2560 : 2560);
                Actor.tmpPoint[1] = actor.scaled(actor.isShort() ? -10240 : -20480);
                vars[2] = actor.x + Actor.tmpPoint[0];
                vars[3] = actor.y + Actor.tmpPoint[1];
                vars[12] = actor.x + Actor.tmpPoint[0];
                vars[14] = actor.y + Actor.tmpPoint[1];
            }
        } else if (readFramePoint(0)) {
            vars[0] = x;
            vars[1] = y;
            if (!actor.isEnemy() && !actor.isObject()) {
                actor.readFramePoint(0);
            } else {
                Actor.tmpPoint[0] = actor.scaled(actor.isFacingLeft() ? -2560 : 2560);
                Actor.tmpPoint[1] = actor.scaled(target.isShort() ? -10240 : -20480);
                Actor.tmpPoint[2] = Actor.tmpPoint[0];
                Actor.tmpPoint[3] = Actor.tmpPoint[1];
            }
            if (actor.type == 15 && actor.props[18] == 1) {
                if (x > actor.x) {
                    vars[2] = actor.x - Actor.tmpPoint[0];
                    vars[3] = actor.y + Actor.tmpPoint[1];
                    vars[12] = actor.x - Actor.tmpPoint[2];
                    vars[14] = actor.y + Actor.tmpPoint[3];
                } else {
                    vars[2] = actor.x + Actor.tmpPoint[0];
                    vars[3] = actor.y + Actor.tmpPoint[1];
                    vars[12] = actor.x + Actor.tmpPoint[2];
                    vars[14] = actor.y + Actor.tmpPoint[3];
                }
            } else {
                vars[2] = actor.x + Actor.tmpPoint[0];
                vars[3] = actor.y + Actor.tmpPoint[1];
                vars[12] = actor.x + Actor.tmpPoint[2];
                vars[14] = actor.y + Actor.tmpPoint[3];
            }
            vars[4] = GfxUtil.angle(vars[2] - vars[0], vars[3] - vars[1]);
            vars[5] = 100;
            pathActive = true;
            vars[17] = 0;
        }
    }

    /**
     * Start in vars[0], vars[1], goal in vars[9], vars[10]. State 34 interpolates between them,
     * and states 2, 11 and 12 walk to the goal. vars[0] and vars[1] also serve as path start and
     * as counters in states 38, 49 and 63, so these slots belong to whichever state is current.
     */
    private void setMoveGoal(int goalX, int goalY) {
        vars[0] = x;
        vars[1] = y;
        vars[9] = goalX;
        vars[10] = goalY;
    }

    private void setStepSize(int xdir, int ydir) {
        stepX = xdir;
        stepY = ydir;
    }

    /**
     * Writes both values into the array that SpriteSheet.getTmpCoords returns and hands that array
     * back.
     */
    private static int[] computePoint(int pointX, int pointY) {
        int[] point = SpriteSheet.getTmpCoords();
        point[0] = pointX;
        point[1] = pointY;
        return point;
    }

    private static int findStateStat(int stateId, int field) {
        int index = -1;
        for (int j = 0; j < statTable.length; j++) {
            if (stateId == statTable[j][0]) {
                index = j;
                break;
            }
        }
        if (index == -1)
            return 0;
        int value = statTable[index][field];
        return field == 1 ? applyBonus(value) : value;
    }

    private static void setSkillState(int skill, int skillState) {
        skillStates[skill][0] = skillState;
    }

    public static int getAnimIdOf(int stateId) {
        return animTable[findAnimIndex(stateId)][1];
    }

    /**
     * State flags live in vars[6], or vars[1] in demo mode. States latch input bits such as 8192
     * and 65536 into them, so a press made during an animation is acted on when it ends.
     */
    public final boolean hasStateFlag(int flag) {
        return (vars[Game.isDemoMode ? 1 : 6] & flag) != 0;
    }

    public final void addStateFlag(int flag) {
        vars[Game.isDemoMode ? 1 : 6] |= flag;
    }

    /**
     * Heals and caps at getMaxHealth: hp 700 plus 500 with a maximum of 1000 gives 1000.
     */
    final void addHealth(int amount) {
        hp += amount;
        int max = getMaxHealth();
        if (hp > max)
            hp = max;
    }

    /**
     * Demo mode uses Actor's start and, when the state moves with its frames, sets and clears an x
     * velocity from frame 0. Otherwise, on a real change of animation, frameTick restarts, and if
     * the state moves with its frames, frame 0's offset (mirrored when facing left, scaled below
     * layer 100) is applied through collision and the velocity is cleared.
     */
    @Override
    public final void startSequence(int anim, int loops) {
        if (Game.isDemoMode) {
            super.startSequence(anim, loops);
            useFrameOffset = super.hasFrameMotion();
            if (useFrameOffset) {
                // Frame offsets are whole pixels, and << 8 turns them into 8.8 positions.
                int offsetX = animation.getAnimFrameX(anim, 0) << 8;
                setVelocityX(velX + (isFacingLeft() ? -offsetX : offsetX));
                if (props[10] < 100) {
                    setVelocityX(scaled(velX));
                }
                stopVelocity();
            }
        } else {
            // lastFrame goes back to 0 only for a different animation, so states that compare
            // getFrameIndex() with lastFrame keep their place when the same sequence is started
            // again.
            if (anim != getSequence())
                lastFrame = 0;
            // Computed before super.startSequence, because afterwards getSequence() already equals
            // anim and a switch could no longer be told from a repeat. The first-frame offset
            // below is applied only when the animation really changes or the previous one had
            // finished.
            boolean changed = anim >= 0 && getSequence() >= 0 && (isFinished() || anim != getSequence());
            super.startSequence(anim, loops);
            if (changed) {
                frameTick = GfxUtil.frameTime;
                useFrameOffset = hasFrameMotion();
                if (useFrameOffset) {
                    int posX = animation.getAnimFrameX(anim, 0) << 8;
                    int posY = animation.getAnimFrameY(anim, 0) << 8;
                    setVelocity(velX + (isFacingLeft() ? -posX : posX), velY + posY);
                    if (props[10] < 100) {
                        setRawVelocity(scaled(velX), scaled(velY));
                    }
                    moveWithCollision(this);
                    stopVelocity();
                }
            }
        }
    }

    /**
     * Tells whether the frame offsets of the current animation move the actor. Type 18 asks Actor.
     * The listed states return true, state 3 only for sequences 30, 31 and 33, and state 61 for
     * every sequence except 158 and 159.
     */
    @Override
    public final boolean hasFrameMotion() {
        if (type == 18)
            return super.hasFrameMotion();
        switch (state) {
            case 3:
                switch (getSequence()) {
                    case 30:
                    case 31:
                    case 33:
                        return true;
                    default:
                        break;
                }
                break;
            case 4:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 25:
            case 32:
            case 33:
            case 35:
            case 36:
            case 37:
            case 39:
            case 60:
            case 68:
            case 70:
                return true;
            case 61:
                switch (getSequence()) {
                    case 158:
                    case 159:
                        return false;
                    default:
                        return true;
                }
            default:
                break;
        }
        return false;
    }

    final boolean isDashing() {
        return state >= 52 && state <= 57;
    }

    final boolean isAttackState() {
        return state >= 39 && state <= 47;
    }

    final boolean isGrounded() {
        return grounded;
    }

    public final boolean isIdleState() {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 8:
                return true;
        }
        return false;
    }

    /**
     * The thrown and launched states cannot be interrupted. State 32 can be only while the
     * player's height is 0 or more.
     */
    public final boolean canBeInterrupted() {
        switch (state) {
            case 17:
            case 35:
            case 36:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                return false;
            case 32:
                return Actor.player.height >= 0;
        }
        return true;
    }

    public final boolean isStanding() {
        switch (state) {
            case 3:
            case 25:
            case 33:
                return true;
        }
        return false;
    }

    final boolean isHitState() {
        switch (state) {
            case 14:
            case 17:
            case 35:
            case 36:
            case 58:
            case 59:
            case 60:
            case 61:
                return true;
        }
        return false;
    }

    /**
     * States 13..22, the skill states 58..62, 24, 32, 33, 35, 36, and 25 only during sequence 65.
     * setState uses it to rescan the swing frame and to decide when to keep ground y.
     */
    public final boolean isCombatState() {
        if (state >= 13 && state <= 22)
            return true;
        if (isSkillState())
            return true;
        switch (state) {
            case 24:
            case 32:
            case 33:
            case 35:
            case 36:
                return true;
            case 25:
                return getSequence() == 65;
            default:
                return false;
        }
    }

    public final boolean isSkillState() {
        return state >= 58 && state <= 62;
    }

    /**
     * Restores ground y, clears the second link (vars[11] and vars[12]), returns to layer 100,
     * unlocks actions and drops pending targets. A dead actor goes to state 4.
     */
    public final void resetState() {
        saveGroundY();
        vars[11] = 0;
        vars[12] = 0;
        setLayer(100);
        actionLocked = false;
        clearTargets();
        if (hp <= 0)
            setState(4);
    }

    /**
     * Does nothing at hp 0 or below. Outside demo mode it ends the path, drops a held 7001 effect
     * and the held link, and settles height. A negative height more than 17920 in size falls in
     * state 5 instead; a smaller one is removed by moving y down by it, with sound 26.
     */
    public final void finishAction() {
        if (hp <= 0)
            return;
        if (Game.isDemoMode) {
            subState = 0;
            marker = null;
        } else {
            pathActive = false;
            resetMotion();
            if (held != null && held.type == 7001) {
                held.destroy();
            }
            setHeld(null);
            if (height != 0) {
                if (height < 0) {
                    if (GfxUtil.abs(height) > 17920) {
                        setState(5);
                        return;
                    }
                    setY(y - height);
                    saveGroundY();
                    Game.playSoundEffect(26);
                } else {
                    saveGroundY();
                }
            } else {
                saveGroundY();
            }
            if (!Actor.controlEnabled) {
                setState(0);
            } else {
                ground = Actor.groundActor;
                // Starting the idle sequence first means setState(0) never finds sequence 35 here,
                // so the idle animation always restarts when control is enabled.
                startSequence(getAnimIdOf(0), getAnimLoopsOf(0));
                setState(0);
                useFrameOffset = false;
            }
        }
    }

    public final void saveGroundY() {
        savedY = y;
        setHeight(0);
    }

    public final boolean isMovable() {
        switch (state) {
            case 5:
            case 6:
            case 10:
            case 11:
            case 12:
            case 35:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                return false;
            case 61:
                return isSpecialAnim();
        }
        return true;
    }

    /**
     * States 64 and 65 aim at the point held in vars[26] and vars[27].
     */
    public final boolean isAiming() {
        return state == 64 || state == 65;
    }

    public final boolean isSpecialAnim() {
        return getSequence() == 162;
    }

    public final boolean isWaiting() {
        switch (state) {
            case 23:
            case 25:
                return true;
        }
        return false;
    }

    public final boolean isKnockedBack() {
        switch (state) {
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    /**
     * Also clears Game.lastDirection, which states 8 and 27 read to pick a throw.
     */
    public final void clearStateFlags() {
        vars[Game.isDemoMode ? 1 : 6] = 0;
        Game.lastDirection = 0;
    }

    /**
     * The link is straight in states 17, 20, 23, 33 and 38, and elsewhere only when the frame has
     * a type-8 marker. getMarkers writes into tmpPoint, which readFramePoint refills before
     * drawing. A second pair from vars[11..14] is drawn whenever vars[11] is above 0 and the frame
     * has type-0 markers.
     */
    public final void drawPath() {
        if (pathActive) {
            boolean straight;
            switch (state) {
                case 17:
                case 20:
                case 23:
                case 33:
                case 38:
                    straight = true;
                    break;
                default:
                    straight = animation.getMarkers(frameId(), 8, Actor.tmpPoint) != null;
                    break;
            }
            if (readFramePoint(0)) {
                // With at most one type-0 marker, the second end is zeroed so drawLinks draws one
                // link.
                if (getAnimation().getMarkerCount(frameId(), 0) <= 1)
                    vars[12] = 0;
                int dist = Actor.distance(vars[0], vars[1], vars[2], vars[3]);
                drawLinks(vars[2], vars[3], vars[12], vars[14], true, straight, true, vars[5] < dist);
            }
        }
        if (vars[11] > 0 && getAnimation().getMarkers(frameId(), 0, Actor.tmpPoint) != null) {
            loadFramePoints(2);
            drawLinks(vars[11], vars[12], vars[13], vars[14], false, true, false, false);
        }
    }

    /**
     * In mode 6 the marker stays.
     */
    public final void clearTargets() {
        pendingTarget = null;
        if (!isModeRunning(6))
            marker = null;
    }

    public final boolean isBlocking() {
        if (state != 3)
            return false;
        switch (getSequence()) {
            case 33:
            case 35:
                return true;
        }
        return false;
    }

    final int getStateDamage() {
        return findStateStat(state, 1);
    }

    public final int getStateParam() {
        return findStateStat(state, 2);
    }

    /**
     * 0 for the skill states 58..62, 2 for everything else.
     */
    public final int getStateType() {
        return state >= 58 && state <= 62 ? 0 : 2;
    }

    /**
     * Nothing happens while the player is frozen or in state 4. Kinds 1 and 2 make the candidate
     * pending, unless a marker and a pending target already exist or the candidate is hidden and
     * out of reach, and play sound 31 for plain candidates while not busy. Kind 1 loops sequence 9
     * and kind 2 loops 10; kind 3 plays 10 once. All come from sheet 18.
     */
    public final void showMarker(int kind, Actor candidate) {
        if (!Actor.player.frozen && !Actor.player.isState(4)) {
            if (kind == 2 || kind == 1) {
                if (marker != null && pendingTarget != null || candidate.isHidden() && !canReach(candidate)) {
                    return;
                }
                pendingTarget = candidate;
                if (!candidate.isPickup() && !candidate.isHidden() && !candidate.isStunnable() && !candidate.isDoor()
                        && (!candidate.isShort() || candidate.isState(61)) && (!candidate.isVehicle() || candidate.isState(23)) && !isBusy()) {
                    Game.playSoundEffect(31);
                }
            }
            if (marker == null) {
                marker = new SpriteManager();
            }
            int[] ids = new int[2];
            switch (kind) {
                case 1:
                    ids[0] = 18;
                    ids[1] = 9;
                    break;
                case 2:
                case 3:
                    ids[0] = 18;
                    ids[1] = 10;
                    break;
                default:
                    break;
            }
            if (kind > 0) {
                if (marker.getAnimation() != Game.sheets[ids[0]]) {
                    marker.setAnimation(Game.sheets[ids[0]]);
                }
                if (kind == 3) {
                    marker.startSequence(ids[1], 1);
                } else {
                    marker.startSequence(ids[1], -1);
                }
            }
        }
    }

    // applies a hit from the given source
    final void takeHit(int damage, Actor source) {
        // Early exits: mask 131072; not grounded while a game state runs without mask 768, or
        // debug flag 11; a projectile while holding in state 3; and any busy state. A running
        // slot-1 buff absorbs the hit. Otherwise hp falls, hp at 0 or below chooses a death, and
        // positive damage chooses a hurt state and sequence from the source's type.
        if (hasMask(131072))
            return;
        if (!grounded && (Game.isStateActive() && !hasMask(768) || Game.debugFlags[11]))
            return;
        // Debug flag 5 turns every hit into 1 damage.
        if (Game.debugFlags[5]) {
            damage = 1;
        }
        if (source.isProjectile() && isState(3) && held != null)
            return;
        if (isBusy())
            return;
        if (!isAttackState() && !Actor.player.isState(49) && !Game.shakeDisabled)
            Game.startShake(4, 0, 5);
        // isBusy stays true while hurtTicks is above 0, and update lowers it once per update, so
        // further hits are ignored for the next 5 updates.
        hurtTicks = 5;
        stopVelocity();
        if (!isAttackState() && source != null && !source.isVehicle() && source.type != 29 && !source.isExplosive() && !source.isFire())
            faceTarget(source);
        // Slot 1 absorbs the hit with no hp change. Most sources play the shield effect and enter
        // state 66, which isBusy covers. Type 8 with props[12] == 2 and a hidden held actor only
        // shows the effect, and type 8 with props[12] == 3 shows nothing.
        if (buffTimers[1][0] > 0) {
            if (source.type != 8 || source.props[12] != 3) {
                if (source.type == 8 && source.props[12] == 2 && source.held.isHidden()) {
                    Actor.spawnEffect(1, Actor.player.bodyRect[0] + Actor.player.bodyRect[2] >> 1, Actor.player.bodyRect[1] + Actor.player.bodyRect[3] >> 1, 21, -1, 1, Actor.player.layer + 1, 100);
                } else {
                    SpriteManager shieldFx = Actor.spawnEffect(1, Actor.player.bodyRect[0] + Actor.player.bodyRect[2] >> 1, Actor.player.bodyRect[1] + Actor.player.bodyRect[3] >> 1, 21, -1, 1, Actor.player.layer + 1, 100);
                    shieldFx.restartSequence(shieldFx.getSequence(), 1, true);
                    setState(66);
                }
            }
            return;
        }
        if (source == null || source.type != 29 && !source.isProjectile()) {
            Actor spark = Actor.spawnSprite(0, 0, 21, 7, 200, props[10]);
            spark.setPosition(hurtRect[0] + hurtRect[2] >> 1, hurtRect[1] + hurtRect[3] >> 1);
            spark.flags = flags | 0x100 | 0x200 | 0x40;
            spark.restartSequence(spark.getSequence(), 1, true);
        }
        // Unless the actor holds a type-10 actor with props[12] == 2 or is in an attack state, it
        // retargets to the nearest actor while the player is not grounded.
        if ((held == null || held.type != 10 || held.props[12] != 2) && !isAttackState() && !Actor.player.grounded) {
            target = Actor.findNearestTarget(this, true);
        }
        if (held != null && held.type == 7001) {
            held.destroy();
            setHeld(null);
        }
        // Only positive damage counts toward the hit counters. Zero or negative damage still goes
        // through the earlier effects, then stops after the death check.
        hp -= damage;
        if (damage > 0) {
            Actor.onPlayerHit();
            RecordStore2.hitsTaken++;
        }
        // Death picks its sequence from the source: type 25 in state 15 or type 8 with props[12]
        // == 1 gives sequence 96 with a held mark effect, an attack state gives state 45, a
        // props-0 projectile gives 98, and otherwise 191 while grounded or 97 for explosions and
        // fire.
        if (hp <= 0) {
            if (height != 0)
                placeAt(x, savedY, 0);
            detach();
            clearTargets();
            stopVelocity();
            if ((source.type == 25 && source.isState(15)) || (source != null && source.type == 8 && source.props[12] == 1)) {
                setState(4);
                startSequence(96, 15);
                Actor markFx = Actor.spawnEffect(6, 0, 0, 40, -1, 36, 200, props[10]);
                markFx.setPosition(x, y);
                markFx.flags = flags | 0x100 | 0x200 | 0x40;
                setHeld(markFx);
            } else if (Actor.player.isAttackState()) {
                setState(45);
            } else if (source.isProjectile() && source.props[12] == 0) {
                source.setStateEx(source.state, true, 3);
                setState(4);
                startSequence(98, 1);
            } else {
                setState(4);
                if (Actor.player.grounded) {
                    startSequence(191, 1);
                } else if (source.isExplosive() || source.isFire()) {
                    startSequence(97, 1);
                }
            }
            return;
        }
        if (damage <= 0)
            return;
        if (source != null) {
            // In the attack states 39..47 every hit becomes state 43, with a sound chosen by the
            // source.
            if (Actor.player.isAttackState()) {
                if (source.type == 28) {
                    if (source.props[12] == 0) {
                        Game.pickSound(29, 30);
                    } else {
                        Game.playSoundEffect(70);
                    }
                } else if (source.type == 29 && source.props[12] <= 1) {
                    Game.pickSound(23, 24);
                } else {
                    Game.pickSound(23, 23);
                }
                setState(43);
                return;
            }
            // Types 6 and 7 detach and fall through to the common hurt below. Type 8 reacts by
            // grounding and props[12], type 10 with props[12] == 15 and types 28, 29 and 110 pick
            // fixed sequences, and type-25 traps attach a mark effect like sequence 96.
            switch (source.type) {
                case 6:
                case 7:
                    detach();
                    break;
                case 8:
                    detach();
                    if (Actor.player.grounded) {
                        setState(3);
                        startSequence(190, 1);
                        Game.pickSound(23, 24);
                        return;
                    }
                    if (source.props[12] == 2 && source.held.isProjectile()) {
                        setState(3);
                        startSequence(96, 15);
                        Actor markFx = Actor.spawnEffect(6, 0, 0, 40, -1, 36, 200, props[10]);
                        markFx.setPosition(x, y);
                        markFx.flags = flags | 0x100 | 0x200 | 0x40;
                        setHeld(markFx);
                        Game.pickSound(23, 24);
                        return;
                    }
                    if (source.props[12] != 0) {
                        if (source.held != null && Actor.hasBits(source.held.statusFlags, 1024)) {
                            source.held.clearMask(1024);
                            Game.pickSound(23, 24);
                        } else if (source.props[12] == 3) {
                            Game.pickSound(23, 24);
                        } else if (source.props[12] == 9) {
                            Game.pickSound(23, 24);
                        } else {
                            Game.pickSound(29, 30);
                        }
                        // The actor turns to face the source before sequence 29.
                        setState(3);
                        if (isFacingLeft()) {
                            if (x <= source.x) {
                                faceRight();
                            }
                            startSequence(29, 1);
                            return;
                        }
                        if (x > source.x) {
                            faceLeft();
                        }
                        startSequence(29, 1);
                        return;
                    }
                    break;
                case 10:
                    if (source.props[12] == 15) {
                        setState(3);
                        startSequence(33, 1);
                        return;
                    }
                    break;
                case 25:
                    if (source.isTrap()) {
                        Game.playSoundEffect(23);
                        if (source.isState(15))
                            return;
                        if (source.getFrameIndex() == 0)
                            Game.pickSound(23, 24);
                        setState(3);
                        startSequence(96, 15);
                        Actor markFx = Actor.spawnEffect(6, 0, 0, 40, -1, 36, 200, props[10]);
                        markFx.setPosition(x, y);
                        markFx.flags = flags | 0x100 | 0x200 | 0x40;
                        setHeld(markFx);
                        return;
                    }
                    if (source.isMount()) {
                        Game.pickSound(29, 30);
                        setState(3);
                        startSequence(getStateAnimId(), getStateAnimLoops());
                        return;
                    }
                    if (source.isVehicle()) {
                        Game.pickSound(29, 30);
                        setState(3);
                        startSequence(getStateAnimId(), getStateAnimLoops());
                        return;
                    }
                    break;
                case 28:
                    if (!source.isExplosive() && !source.isFire()) {
                        Game.pickSound(23, 24);
                        setState(3);
                        startSequence(33, 1);
                        return;
                    }
                    Game.pickSound(29, 30);
                    setState(53);
                    return;
                case 29:
                    if (source.props[12] != 4 && source.props[12] != 5) {
                        if (source.props[12] == 9) {
                            Game.playSoundEffect(23);
                        } else if (source.props[12] > 1 && source.props[12] != 7) {
                            Game.pickSound(29, 30);
                        } else {
                            Game.playSoundEffect(23);
                        }
                    } else {
                        Game.playSoundEffect(23);
                    }
                    if (source.props[12] != 4 && source.props[12] != 5) {
                        if (source.props[12] == 2) {
                            setState(3);
                            startSequence(33, 1);
                            return;
                        }
                        break;
                    }
                    setState(3);
                    startSequence(34, 1);
                    return;
                case 110:
                    setState(3);
                    startSequence(33, 1);
                    Game.pickSound(29, 30);
                    return;
                default:
                    break;
            }
        }
        // The common hurt: a guarding enemy source gives sequence 33, a tall source not of type
        // 29, or a player in the air, gives state 3's own animation, and the rest give 190, which
        // leads into the aim states.
        setState(3);
        if (source != null) {
            if (source.type != 28 && (source.type != 8 || source.props[12] == 0) && !source.isEnemy() && source.type != 10
                    && source.type != 110) {
                if (source.type != 32 && !Actor.player.grounded) {
                    Game.pickSound(29, 24);
                } else {
                    Game.pickSound(23, 24);
                }
            } else {
                Game.pickSound(29, 30);
            }
            if (source.isEnemy() && source.isGuarding()) {
                startSequence(33, 1);
            } else if (!source.isShort() && source.type != 29 || !Actor.player.grounded) {
                Game.pickSound(23, 24);
                startSequence(getAnimIdOf(3), getAnimLoopsOf(3));
            } else {
                startSequence(190, 1);
            }
        }
    }

    final void setActionLocked(boolean locked) {
        actionLocked = locked;
    }

    final void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public final void setIgnoreInput(boolean ignoreInput) {
        this.ignoreInput = ignoreInput;
    }

    /**
     * Returns collide's result unchanged. Only 0 counts as a landing here: it stops and enters
     * state 6, whose animation ends with finishAction.
     */
    public final int checkLanding(int[] rect) {
        int result = Actor.collide(rect, this);
        switch (result) {
            case 0:
                stopVelocity();
                setState(6);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Demo mode uses Actor's update. Otherwise it skips cutscenes, advances the animation, marker
     * and effect, and keeps the helper sprite. In fast-move mode it only moves freely. Then it
     * stops if the game is not in play, refreshes the target, runs the current state's branch, and
     * finally moves (with collision in state 3, with falling otherwise) and refreshes five sets of
     * bounds.
     */
    @Override
    final void update() {
        if (Game.isDemoMode) {
            super.update();
            return;
        }
        if (Actor.cutsceneActive || hasMask(131072))
            return;
        // With control disabled, state 17 freezes completely.
        if (!Actor.controlEnabled && state == 17)
            return;
        if ((Actor.controlEnabled || state != 0) && getAnimation() != null && (Game.messageBox == null || hasMask(512))) {
            advance(GfxUtil.frameTime);
            if (marker != null) {
                // The marker animates only outside an active game state, with the player's mask
                // 256, or when Actor.markerForced is set.
                if (!Game.isStateActive() || Actor.player.hasMask(256) || Actor.markerForced)
                    marker.advance(GfxUtil.frameTime);
                // Pending targets are dropped while busy, while the player's pending target is
                // hidden and out of reach or is in state 60 or 61 and inactive, and while this
                // actor's pending target is dying.
                if (isBusy())
                    clearTargets();
                if (Actor.player.pendingTarget != null && Actor.player.pendingTarget.isHidden() && !canReach(Actor.player.pendingTarget))
                    clearTargets();
                if (Actor.player.pendingTarget != null && (Actor.player.pendingTarget.isState(61) || Actor.player.pendingTarget.isState(60)) && !Actor.player.pendingTarget.isActive())
                    clearTargets();
                if (pendingTarget != null && !pendingTarget.isProjectile() && (pendingTarget.hp < 0 || pendingTarget.isDying()))
                    clearTargets();
                if (marker != null && marker.isFinished()) {
                    marker = null;
                    Actor.markerForced = false;
                }
            }
            if (effect != null) {
                effect.advance(GfxUtil.frameTime);
                if (effect.isFinished() && !Actor.player.isState(69))
                    effect = null;
            }
        }
        if (helper == null) {
            for (int i = 0; i < Actor.actorCount; i++) {
                if (Actor.actors[i].uid == 6006) {
                    helper = Actor.actors[i];
                    break;
                }
            }
            if (helper == null) {
                helper = Actor.spawnSprite(x, y, -1, -1, layer + 1, 100);
                helper.uid = 6006;
            }
            helper.flags = 128;
        }
        switch (state) {
            case 32:
                helper.setLayer(199);
                break;
            default:
                helper.setLayer(layer + 1);
                break;
        }
        // Fast move: bits 8, 16, 2 and 4 shift both the actor and the camera by 5461 per update,
        // and nothing else runs.
        if (Game.fastMove) {
            if (hasFlag(8)) {
                y -= 5461;
                Game.cameraY -= 5461;
            }
            if (hasFlag(16)) {
                y += 5461;
                Game.cameraY += 5461;
            }
            if (hasFlag(2)) {
                x -= 5461;
                Game.cameraX -= 5461;
            }
            if (hasFlag(4)) {
                x += 5461;
                Game.cameraX += 5461;
            }
            return;
        }
        if (Game.currentState != 10 || Game.nextState == 16 || (Game.cinematic != null && !hasMask(256)) || (Game.messageBox != null && !hasMask(512)))
            return;
        // With no target, the actor takes the nearest each update, except in state 23, the attack
        // states or while grounded. With a target, the states listed keep it and the others ask
        // shouldRetarget.
        if (target == null && state != 23 && !isAttackState() && !isGrounded()) {
            target = Actor.findNearestTarget(this, true);
        } else if (hp > 0 && state != 23 && !isAttackState() && !isGrounded()) {
            boolean retarget = false;
            switch (state) {
                case 2:
                    if (nextState != 38 && nextState != 37) {
                        retarget = shouldRetarget();
                    }
                    break;
                case 7:
                case 8:
                case 12:
                case 19:
                case 20:
                case 23:
                case 24:
                case 26:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 61:
                case 63:
                case 70:
                    break;
                default:
                    retarget = shouldRetarget();
                    break;
            }
            if (retarget) {
                target = Actor.findNearestTarget(this, true);
            }
        }
        if (hurtTicks > 0) {
            hurtTicks--;
        }
        // Each branch ends with break stateLogic. A branch that only breaks the switch, or reaches
        // the end, falls to setState(0) below: states 58, 59, 60, 62, 66 and 67 use this when
        // their animation ends, and unknown states as well.
        stateLogic:
        {
            switch (state) {
                // Idle. With control, 65536 tries the skill, otherwise updateAi gets its chance.
                // If it does nothing, the idle animation plays, unless input is blocked (cooldown
                // held at 20) or a cooldown runs (counted down), which play sequence 0 instead.
                // Bit 1 then starts walking, slowly in state 1 while actions are locked.
                case 0:
                    if (isFinished())
                        startSequence(getStateAnimId(), getStateAnimLoops());
                    stopVelocity();
                    if (Actor.controlEnabled) {
                        if (hasFlag(65536)) {
                            tryUseSkill();
                        } else if (!updateAi()) {
                            if (!isInputBlocked() && attackCooldown <= 0) {
                                startSequence(getStateAnimId(), getStateAnimLoops());
                            } else {
                                if (isInputBlocked()) {
                                    attackCooldown = 20;
                                } else {
                                    attackCooldown--;
                                }
                                startSequence(0, -1);
                            }
                            if (hasFlag(1)) {
                                if (isActionLocked()) {
                                    setState(1);
                                } else {
                                    setState(2);
                                }
                            }
                        }
                    }
                    break stateLogic;
                // Slow walk: the same stick handling as updateMovement at 3584 across and 3072
                // vertically, and back to idle once bit 1 is gone.
                case 1:
                    if (hasFlag(1)) {
                        if (isFacingLeft() && (Game.stickAngle > 0 && Game.stickAngle < 64 || Game.stickAngle > 192 && Game.stickAngle < 256)) {
                            faceRight();
                        } else if (!isFacingLeft() && Game.stickAngle > 64 && Game.stickAngle < 192) {
                            faceLeft();
                        }
                        setVelocity(GfxUtil.cos(Game.stickAngle) * scaled(3584) >> 8, GfxUtil.sin(Game.stickAngle) * scaled(3072) >> 8);
                        break stateLogic;
                    }
                    setState(0);
                    break stateLogic;
                // Touching a grabbable, valid enemy while walking stuns it for 80 with 28, grabs
                // it (state 26) and restarts the selected track. Otherwise updateMovement handles
                // the stick or a queued walk.
                case 2:
                    if (target != null && target.isEnemy() && isTargetValid(target) && target.canBeGrabbed()) {
                        target.updateBounds(100);
                        if (Actor.rectsOverlap(bounds, target.bounds)) {
                            target.applyStun(80, 28);
                            setState(26);
                            clearStateFlags();
                            Game.playTrack(Game.selectedTrack);
                            break stateLogic;
                        }
                    }
                    updateMovement();
                    break stateLogic;
                // Hurt. Sequences 30, 31 and 33 move by their frame offsets. At the end, 33 leads
                // into 35, 35 finishes with a landing sound, 96 turns into 97 and drops the mark
                // effect, 190 enters aiming (state 64), and the rest finish.
                case 3:
                    switch (getSequence()) {
                        case 30:
                        case 31:
                        case 33:
                            updateMotion();
                            break;
                        default:
                            break;
                    }
                    if (!isFinished() && getRepeatsLeft() >= 0) {
                        break stateLogic;
                    }
                    switch (getSequence()) {
                        case 33:
                            startSequence(35, 1);
                            break stateLogic;
                        case 35:
                            setLanded(false);
                            finishAction();
                            Game.playSoundEffect(26);
                            break stateLogic;
                        case 96:
                            Game.playSoundEffect(31);
                            startSequence(97, 1);
                            held.destroy();
                            setHeld(null);
                            break stateLogic;
                        case 190:
                            setState(64);
                            break stateLogic;
                        default:
                            finishAction();
                            break stateLogic;
                    }
                // Death. The actor rides the anchor of the actor it is attached to, if any. At the
                // end, sequence 96 becomes 99 and drops the mark. Otherwise hp is set to 0 and the
                // level fails.
                case 4:
                    if (attachedTo != null) {
                        setPosition(attachedTo.x, attachedTo.y);
                        if (attachedTo.readAnchor(0, 0))
                            setPosition(x + Actor.tmpPoint[0], y + Actor.tmpPoint[1]);
                    }
                    updateMotion();
                    if (!isFinished() && getRepeatsLeft() >= 0) {
                        break stateLogic;
                    }
                    if (getSequence() == 96) {
                        startSequence(99, 1);
                        held.destroy();
                        setHeld(null);
                        return;
                    }
                    Actor.player.hp = 0;
                    Game.levelFailed = true;
                    break stateLogic;
                // Fall. At height 0 or more it tries to land at once. Higher up it descends by
                // fallStep per update until within one step, then lands. Example with an unscaled
                // step of 17920 and height -40000: two steps leave -4160, and the third update
                // moves the rest and lands.
                case 5: {
                    int fallStep = scaled(17920);
                    setVelocity(0, fallStep);
                    if (height >= 0) {
                        setHeight(0);
                        applyVelocity();
                        stopVelocity();
                        updateBounds(100);
                        if (checkLanding(bounds) >= 0) {
                            stopVelocity();
                            if (state == 5) {
                                finishAction();
                            }
                            break stateLogic;
                        }
                        // When the landing is refused, a ray cast 8192 ahead decides: hit codes
                        // 0..4 shift x by the ray's result and try the landing again, and other
                        // results put y back at savedY + height.
                        setHeight(y - savedY);
                        updateBounds(100);
                        int hit = castRay(isFacingLeft() ? -8192 : 8192, 0, props[10], true);
                        if (hit >= 0 && hit <= 4) {
                            setX(x + GfxUtil.resultX());
                            updateBounds(100);
                            checkLanding(bounds);
                            break stateLogic;
                        }
                        setY(savedY + height);
                        break stateLogic;
                    }
                    setVelocity(0, fallStep);
                    if (GfxUtil.abs(height) > fallStep) {
                        setHeight(height + fallStep);
                        applyVelocity();
                        stopVelocity();
                        break stateLogic;
                    }
                    setVelocity(0, -height);
                    useFrameOffset = false;
                    applyVelocity();
                    setHeight(0);
                    updateBounds(100);
                    if (checkLanding(bounds) >= 0) {
                        stopVelocity();
                        Game.playSoundEffect(26);
                        if (state == 5) {
                            finishAction();
                            Game.playSoundEffect(26);
                        }
                    }
                    break stateLogic;
                }
                // Landing recovery: it stands still until the animation ends.
                case 6:
                    stopVelocity();
                    if (isFinished()) {
                        finishAction();
                    }
                    break stateLogic;
                // Grab in progress. State 26 pins the target to the hand point each update, while
                // state 7 closes the gap by frame / frames of it: frame 5 of 10 moves half the
                // remaining offset. When the animation ends, the target is placed in the hand and
                // held, and enemies are stunned.
                case 7:
                case 26:
                    if (target != null && (target.type == 10 || target.isEnemy())) {
                        if (target.isEnemy() && hasFlag(16384)) {
                            tryPlayAction();
                            break stateLogic;
                        }
                        if (target != null) {
                            int grabX = x;
                            int grabY = y;
                            int frames = getFrameCount();
                            int frame = getFrameIndex();
                            if (readFramePoint(0)) {
                                grabX += Actor.tmpPoint[0];
                                grabY += Actor.tmpPoint[1];
                            }
                            if (state == 26) {
                                target.readFramePoint(0);
                                target.setPosition(grabX - Actor.tmpPoint[0], grabY - Actor.tmpPoint[1]);
                            } else {
                                target.readFramePoint(0);
                                int targetOffX = grabX - (target.x + Actor.tmpPoint[0]);
                                int targetOffY = grabY - (target.y + Actor.tmpPoint[1]);
                                target.setVelocity(targetOffX * frame / frames, targetOffY * frame / frames);
                                target.applyVelocity();
                            }
                            if (state == 7) {
                                aimAtSelected();
                            }
                        }
                        if (isFinished()) {
                            int grabX = x;
                            int grabY = y;
                            if (readFramePoint(0)) {
                                grabX += Actor.tmpPoint[0];
                                grabY += Actor.tmpPoint[1];
                            }
                            target.readFramePoint(0);
                            target.placeAt(grabX - Actor.tmpPoint[0], grabY, -Actor.tmpPoint[1]);
                            pathActive = false;
                            setHeld(target);
                            if (held.isEnemy()) {
                                held.applyStun(80, 33);
                            }
                            target.setMask(2048);
                            // Coming from state 15, a non-enemy is thrown at once (state 9), and
                            // an enemy is thrown with even odds in state 21 at the nearest target
                            // or in state 22 toward angle 64. Otherwise the actor carries it in
                            // state 8.
                            if (prevState == 15) {
                                target = null;
                                if (!held.isEnemy()) {
                                    setState(9);
                                    computeFrameRange();
                                    update();
                                } else if (GfxUtil.random(0, 100) < 50) {
                                    // It turns around when sideOfObstacle reports 1 while facing
                                    // left, or 16 while facing right.
                                    int side = Actor.sideOfObstacle(this, 300, true);
                                    if (isFacingLeft() && side == 1 || !isFacingLeft() && side == 16) {
                                        turnAround();
                                    }
                                    setState(21);
                                    target = Actor.findNearestTarget(this, true);
                                } else {
                                    setState(22);
                                    target = Actor.findTargetInDirection(this, 64, true);
                                }
                            } else {
                                target = null;
                                setState(8);
                            }
                        }
                        break stateLogic;
                    }
                    finishAction();
                    break stateLogic;
                // Carrying. Without 65536 and 16384, a held enemy that stopped struggling ends the
                // carry. Otherwise input chooses the throw: 8192 winds up (state 27) and finishes
                // mode 24, 2048 or 4096 throw toward angle 64 (22), 512 or 1024 throw forward
                // toward that side (21) and finish mode 25, and 32768 decides by
                // Game.lastDirection.
                case 8:
                    if (!hasFlag(65536)) {
                        if (!hasFlag(16384)) {
                            if (held.isEnemy()) {
                                if (!held.isStruggling()) {
                                    finishAction();
                                    break stateLogic;
                                }
                                startSequence(22, -1);
                                // While mode 25 runs, only bit 512 goes on. update returns here,
                                // skipping the final move and the bounds refresh.
                                if (isModeRunning(25) && !hasFlag(512)) {
                                    return;
                                }
                                if (hasFlag(16384)) {
                                    tryPlayAction();
                                    setHeld(null);
                                    break stateLogic;
                                }
                                if (hasFlag(8192)) {
                                    if (isModeRunning(24)) {
                                        finishCurrentMode();
                                    }
                                    setState(27);
                                } else if (!hasFlag(2048) && !hasFlag(4096)) {
                                    if (!hasFlag(512) && !hasFlag(1024)) {
                                        if (hasFlag(32768)) {
                                            // lastDirection 24 turns to face right and throws
                                            // forward (21). Any other value throws toward angle 64
                                            // (22).
                                            if (Game.lastDirection == 24) {
                                                if (Game.lastDirection == 24 ? isFacingLeft() : !isFacingLeft()) {
                                                    turnAround();
                                                }
                                                setState(21);
                                            } else {
                                                target = Actor.findTargetInDirection(this, 64, true);
                                                setState(22);
                                            }
                                        }
                                    } else {
                                        markModeFinishing(25);
                                        if (hasFlag(512) ? !isFacingLeft() : isFacingLeft()) {
                                            turnAround();
                                        }
                                        if (target == null) {
                                            target = Actor.findTargetBehind(this);
                                            if (target != null) {
                                                turnAround();
                                            }
                                        }
                                        target = Actor.findNearestTarget(this, true);
                                        setState(21);
                                    }
                                } else {
                                    target = Actor.findTargetInDirection(this, 64, true);
                                    setState(22);
                                }
                                int holdX = x;
                                int holdY = y;
                                readFramePoint(0);
                                held.placeAt(holdX + Actor.tmpPoint[0], holdY, Actor.tmpPoint[1]);
                                clearStateFlags();
                                break stateLogic;
                            }
                            // A carried non-enemy: bits 8, 16, 2, 4, 32, 64, 128 and 256 move 1536
                            // along each axis they name, diagonals on both axes, turning the
                            // carrier and the load. 32768 or 8192 instead aims a throw at the
                            // target, or at one behind, or straight ahead. At an enemy it aims
                            // 10240 or 20480 above its feet.
                            int throwAngle = -1;
                            stopVelocity();
                            if (hasFlag(8)) {
                                setVelocity(0, -1536);
                            } else if (hasFlag(16)) {
                                setVelocity(0, 1536);
                            } else if (hasFlag(2)) {
                                setVelocity(-1536, 0);
                                faceLeft();
                                target = Actor.findNearestTarget(this, true);
                                held.faceLeft();
                            } else if (hasFlag(4)) {
                                setVelocity(1536, 0);
                                faceRight();
                                target = Actor.findNearestTarget(this, true);
                                held.faceRight();
                            } else if (hasFlag(32)) {
                                setVelocity(-1536, -1536);
                                faceLeft();
                                target = Actor.findNearestTarget(this, true);
                                held.faceLeft();
                            } else if (hasFlag(64)) {
                                setVelocity(-1536, 1536);
                                faceLeft();
                                target = Actor.findNearestTarget(this, true);
                                held.faceLeft();
                            } else if (hasFlag(128)) {
                                setVelocity(1536, -1536);
                                faceRight();
                                target = Actor.findNearestTarget(this, true);
                                held.faceRight();
                            } else if (hasFlag(256)) {
                                setVelocity(1536, 1536);
                                faceRight();
                                target = Actor.findNearestTarget(this, true);
                                held.faceRight();
                            } else if (hasFlag(32768) || hasFlag(8192)) {
                                if (target == null) {
                                    target = Actor.findTargetBehind(this);
                                    if (target != null) {
                                        turnAround();
                                    }
                                }
                                if (target != null) {
                                    int dx = target.x - held.x;
                                    int dy = target.y - (held.y + held.height);
                                    throwAngle = GfxUtil.angle(dx, target.isEnemy() ? dy + (target.isShort() ? -10240 : -20480) : dy);
                                } else {
                                    throwAngle = isFacingLeft() ? 128 : 0;
                                }
                            }
                            // Sequence 71 plays while moving, and the state's own loop while
                            // still.
                            if (velX == 0 && velY == 0) {
                                startSequence(getAnimIdOf(state), -1);
                            } else {
                                startSequence(71, -1);
                            }
                            if (throwAngle != -1) {
                                stopVelocity();
                                vars[4] = throwAngle;
                                setState(9);
                                computeFrameRange();
                                // The recursive update runs state 9's first step in the same
                                // frame.
                                update();
                                break stateLogic;
                            }
                            useFrameOffset = hasFrameMotion();
                            moveWithCollision(this);
                            stopVelocity();
                            int holdX = x;
                            int holdY = y;
                            if (readFramePoint(0)) {
                                held.placeAt(holdX + Actor.tmpPoint[0], holdY, Actor.tmpPoint[1]);
                                if (held.readFramePoint(0)) {
                                    held.placeAt(held.x - Actor.tmpPoint[0], held.y, held.height - Actor.tmpPoint[1]);
                                }
                            }
                            break stateLogic;
                        }
                        tryPlayAction();
                    }
                    // Releasing the load: an enemy is set down at the player's saved ground y, or
                    // at the player's x when a side is blocked. Anything else drops with sequence
                    // props[6] + 3 and state 7 assigned directly.
                    if (held != null) {
                        if (held.isEnemy()) {
                            held.releaseGrab();
                            held.placeAt(x, Actor.player.savedY, 0);
                            if (Actor.blockedSide(held) != 0) {
                                held.placeAt(Actor.player.x, Actor.player.savedY, 0);
                            }
                        } else {
                            held.setHeight(0);
                            held.startSequence(held.props[6] + 3, 1);
                            held.state = 7;
                            setHeld(null);
                        }
                    }
                    if (hasFlag(65536)) {
                        tryUseSkill();
                    }
                    break stateLogic;
                // The held actor follows the hand point. Frame point 1 marks the release frame,
                // where launchHeld launches it.
                case 9:
                    if (held != null && readFramePoint(0)) {
                        held.placeAt(x + Actor.tmpPoint[0], y, Actor.tmpPoint[1]);
                        if (held.readFramePoint(0)) {
                            held.placeAt(held.x - Actor.tmpPoint[0], held.y, held.height - Actor.tmpPoint[1]);
                        }
                    }
                    if (readFramePoint(1)) {
                        launchHeld();
                    }
                    if (isFinished()) {
                        finishAction();
                    }
                    break stateLogic;
                // Switch use: sequence 104 leads into 105 played twice. Then the target switches
                // to props[6] + 1 in state 4, the hold is released and 89 plays until
                // finishAction.
                case 10:
                    if (getSequence() == 104 && isFinished())
                        startSequence(105, 2);
                    if (getSequence() == 105 && isFinished()) {
                        target.startSequence(target.props[6] + 1, 1);
                        target.setState(4);
                        Game.playSoundEffect(15);
                        setHeld(null);
                        startSequence(89, 1);
                    }
                    if (getSequence() == 89 && isFinished())
                        finishAction();
                    break stateLogic;
                // Slides toward vars[9], vars[10] by the change in frame x offset between frames,
                // with the y step derived through tan(19), both scaled below layer 100. Each axis
                // is clamped to the distance left: 300 left with a 1024 step moves 300. Zero
                // velocity on both axes ends the action.
                case 11: {
                    int anim = getSequence();
                    int frame = getFrameIndex();
                    int moveX = 0;
                    int moveY = 0;
                    if (frame != lastFrame) {
                        int delta = getAnimation().getAnimFrameX(anim, frame) - getAnimation().getAnimFrameX(anim, lastFrame);
                        lastFrame = frame;
                        moveX = GfxUtil.abs(delta << 8);
                        moveY = GfxUtil.abs(moveX * GfxUtil.tan(19) >> 8);
                        if (props[10] < 100) {
                            moveX = scaled(moveX);
                            moveY = scaled(moveY);
                        }
                    }
                    int temp_x = vars[9] - x;
                    int temp_y = vars[10] - y;
                    int absX = GfxUtil.abs(temp_x);
                    int absY = GfxUtil.abs(temp_y);
                    if (absX < moveX) {
                        moveX = absX;
                    }
                    if (absY < moveY) {
                        moveY = absY;
                    }
                    setVelocity(temp_x > 0 ? moveX : -moveX, temp_y > 0 ? moveY : -moveY);
                    if (velX == 0 && velY == 0)
                        finishAction();
                    break stateLogic;
                }
                // At the goal: a type-9 target with props[12] == 2 at its base sequence is used in
                // state 10. A lever starts state 63 with sequence 184, moves the lever to state 2
                // on its next sequence, and resets the lever's held actor to its base sequence.
                case 12:
                    if (reachedPoint()) {
                        setPosition(vars[9], vars[10]);
                        if (target != null) {
                            if (target.type == 9 && target.props[12] == 2 && target.getSequence() == target.props[6]) {
                                faceToward(target.x);
                                setState(10);
                            } else if (target.isLever()) {
                                target.marker = null;
                                faceTarget(target);
                                setState(63);
                                restartSequence(184, 1, true);
                                target.setState(2);
                                target.startSequence(target.getSequence() + 1, 1);
                                if (target.held != null) {
                                    target.held.setState(0);
                                    target.held.startSequence(target.held.props[6], 1);
                                }
                            }
                        }
                    }
                    break stateLogic;
                // Melee combo. 16384 interrupts it with tryPlayAction, and states 13..16 first try
                // a directional shot.
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    if (hasFlag(16384)) {
                        tryPlayAction();
                        break stateLogic;
                    }
                    if (state >= 13 && state <= 16 && tryRangedAttack())
                        break stateLogic;
                    // State 17 builds its link path from the frame's type-0 markers: two ends
                    // ahead of the target when it is valid, otherwise ahead of the player. With no
                    // markers left, the path ends. A non-empty attack rectangle adds hit stop and
                    // a shake.
                    if (isState(17)) {
                        int markers = getAnimation().getMarkerCount(frameId(), 0);
                        if (!pathActive && markers > 0) {
                            if (isTargetValid(target)) {
                                if (markers > 1) {
                                    vars[2] = target.isFacingLeft() ? target.x - 12800 : target.x + 12800;
                                    vars[3] = target.y - 8192;
                                    vars[12] = target.isFacingLeft() ? target.x - 5120 : target.x + 5120;
                                    vars[14] = target.y + 8192;
                                } else {
                                    vars[2] = target.isFacingLeft() ? target.x - 12800 : target.x + 12800;
                                    vars[3] = target.y;
                                }
                            } else if (markers > 1) {
                                vars[2] = Actor.player.isFacingLeft() ? Actor.player.x - 25600 : Actor.player.x + 25600;
                                vars[3] = Actor.player.y - 8192;
                                vars[12] = Actor.player.isFacingLeft() ? Actor.player.x - 10240 : Actor.player.x + 10240;
                                vars[14] = Actor.player.y + 8192;
                            } else {
                                vars[2] = Actor.player.x + 25600;
                                vars[3] = Actor.player.y;
                            }
                            vars[0] = x;
                            vars[1] = y;
                            vars[5] = 100;
                            pathActive = true;
                        } else if (pathActive) {
                            vars[0] = x + Actor.tmpPoint[0];
                            vars[1] = y + Actor.tmpPoint[1];
                            if (markers <= 0) {
                                vars[2] = 0;
                                vars[3] = 0;
                                vars[12] = 0;
                                vars[14] = 0;
                                vars[0] = 0;
                                vars[1] = 0;
                                pathActive = false;
                            }
                        }
                        if (attackRect[0] != attackRect[2]) {
                            Actor.triggerHitStop();
                            Game.startShake(6, 6, 5);
                        }
                    }
                    updateMotion();
                    // From frame 2, 65536 and 8192 are latched into the state flags, so an early
                    // press is kept until it can be used.
                    if (getFrameIndex() >= 2 && hasFlag(65536)) {
                        addStateFlag(65536);
                    }
                    if ((isFinished() || getFrameIndex() >= 2) && hasFlag(8192))
                        addStateFlag(8192);
                    if (isFinished() && hasStateFlag(65536)) {
                        tryUseSkill();
                        clearStateFlags();
                        break stateLogic;
                    }
                    // States 13 and 14 may chain early on a latched 8192. Every other case waits
                    // for the animation to end.
                    if (!isFinished() && (!hasStateFlag(8192) || !isState(13) && !isState(14)))
                        break stateLogic;
                    // With a latched 8192 and canCombo, state 15 grabs a throw target (7 or 26),
                    // or else grabs with a 25% chance or moves on to 16, and other states step to
                    // the next (17 wraps to 13). Without it, state 16 ends in 18 and the rest
                    // finish.
                    if (hasStateFlag(8192) && canCombo()) {
                        if (isState(15)) {
                            Actor le = Actor.findThrowTarget(this);
                            if (le != null) {
                                target = le;
                                clearStateFlags();
                                if (target.isGrabbable()) {
                                    target.grab(this, target.x, target.y + target.height, 0);
                                    setState(7);
                                    Game.playSoundEffect(34);
                                    break stateLogic;
                                }
                                setState(26);
                                target.pullIn(this, target.x, target.y + target.height, 0);
                                break stateLogic;
                            }
                            if (GfxUtil.random(0, 100) < 25 && target.canBeGrabbed()) {
                                setState(26);
                            } else {
                                setState(16);
                            }
                        } else {
                            setState(state + 1 > 17 ? 13 : state + 1);
                        }
                    } else if (isState(16)) {
                        setState(18);
                    } else {
                        finishAction();
                    }
                    clearStateFlags();
                    break stateLogic;
                case 18:
                    if (isFinished())
                        finishAction();
                    break stateLogic;
                // The reach moves continue into combo state 14 when 8192 was latched and canCombo
                // allows, and finish otherwise.
                case 19:
                case 24:
                    if ((isFinished() || getFrameIndex() >= 2) && hasFlag(8192))
                        addStateFlag(8192);
                    if (isFinished()) {
                        if (hasStateFlag(8192) && canCombo()) {
                            setState(14);
                        } else {
                            finishAction();
                        }
                        clearStateFlags();
                    }
                    break stateLogic;
                // Shots fire on frames with frame point 0. State 20 fires projectile 18 with
                // effect 1 and sound 32. State 37 uses 13 with effect 113, kind 4. State 70 uses
                // effect 113, kind 4 when counter is 1, otherwise 26, kind 6, and kinds 4 and 6
                // play sound 33. A type-10 target is dropped after the shot.
                case 20:
                case 37:
                case 70:
                    if ((getFrameIndex() != lastFrame || lastFrame == 0) && readFramePoint(0)) {
                        if (isState(20))
                            lastFrame = getFrameIndex();
                        int spellFxIdx = 1;
                        int shotType = 18;
                        int kind = 0;
                        if (isState(70)) {
                            if (target == null || !isTargetValid(target))
                                target = Actor.findGrabTarget(this);
                            if (counter == 1) {
                                spellFxIdx = 113;
                                kind = 4;
                            } else {
                                spellFxIdx = 26;
                                shotType = 18;
                                kind = 6;
                            }
                        } else if (isState(37)) {
                            spellFxIdx = 113;
                            shotType = 13;
                            kind = 4;
                        }
                        if (kind != 6 && kind != 4) {
                            Game.playSoundEffect(32);
                        } else {
                            Game.playSoundEffect(33);
                        }
                        Actor le = fireProjectile(target, x + Actor.tmpPoint[0], y + Actor.tmpPoint[1], shotType, spellFxIdx, kind);
                        if (target != null && target.x < x)
                            le.setFlip(1);
                        if (target != null && target.type == 10)
                            target = null;
                    }
                    if (isState(19) || isState(70)) {
                        updateMotion();
                    }
                    if (isFinished()) {
                        finishAction();
                    }
                    break stateLogic;
                // Throws: the actor moves with the frames until the animation ends, then finishes
                // and clears the state flags.
                case 21:
                case 22:
                    updateMotion();
                    if (isFinished()) {
                        finishAction();
                        clearStateFlags();
                    }
                    break stateLogic;
                // Approach. 8192 replaces every other latched flag. Sequences 4 and 56 are
                // wind-ups that switch to loops 5 and 57, and 6 is the stop that finishes.
                // Movement happens only during 5, 57, 13 and 199, toward target.x + (vars[9] <<
                // 8).
                case 23: {
                    if (hasFlag(8192)) {
                        clearStateFlags();
                        addStateFlag(8192);
                    }
                    if (nextState == 19) {
                        aimAtSelected();
                    }
                    if (getSequence() != 5 && getSequence() != 57 && getSequence() != 13 && getSequence() != 199) {
                        if (getSequence() == 56 && isFinished()) {
                            startSequence(57, -1);
                            break stateLogic;
                        }
                        if (getSequence() == 4 && isFinished()) {
                            startSequence(5, -1);
                            break stateLogic;
                        }
                        if (getSequence() == 6 && isFinished())
                            finishAction();
                        break stateLogic;
                    }
                    int to_target_x = x;
                    int to_target_y = y;
                    if (target != null) {
                        to_target_x = target.x + (vars[9] << 8);
                        to_target_y = target.y;
                    }
                    int dif_x = to_target_x - x;
                    int dif_y = to_target_y - y;
                    int absX = GfxUtil.abs(dif_x);
                    int absY = GfxUtil.abs(dif_y);
                    boolean moved = false;
                    // Each update moves at most 25600 (heading for 19) or 12800, before scaled.
                    // When both gaps are under that, it lands exactly: a gap of (5000, 0) against
                    // 12800 moves 5000 and arrives.
                    int max = scaled(nextState == 19 ? 25600 : 12800);
                    int dir = GfxUtil.angle(dif_x, dif_y);
                    int temp_x = GfxUtil.cos(dir) * max >> 8;
                    int temp_y = GfxUtil.sin(dir) * max >> 8;
                    if (absX < max && absY < max) {
                        temp_x = to_target_x - x;
                        temp_y = to_target_y - y;
                    }
                    setRawVelocity(temp_x, temp_y);
                    int ox = x;
                    int oy = y;
                    setVelocity(velX, velY);
                    applyVelocity();
                    stopVelocity();
                    int nx = x;
                    int ny = y;
                    if (Actor.leftGate != null && Actor.leftGate.props[5] == 1) {
                        Actor.leftGate.resolveOverlap(true);
                    }
                    if (Actor.rightGate != null && Actor.rightGate.props[5] == 1) {
                        Actor.rightGate.resolveOverlap(true);
                    }
                    // A push from a gate also counts as arrival. A collision below -1 puts the
                    // actor back where it started this update.
                    if (nx != x || ny != y) {
                        moved = true;
                    }
                    updateBounds(100);
                    boolean collided = false;
                    if (Actor.collide(bounds, this) < -1) {
                        collided = true;
                    }
                    boolean reached = to_target_x == x && to_target_y == y ? true : moved;
                    if (!reached && !collided)
                        break stateLogic;
                    if (collided) {
                        setPosition(ox, oy);
                    }
                    setHeight(0);
                    // On arrival 19 starts, unless it collided, which finishes the action. A
                    // different queued state starts when there was no collision. Otherwise the
                    // approach stops with sequence 6, or swings (13) when 8192 was latched or the
                    // target flies.
                    if (nextState == 19) {
                        if (collided) {
                            finishAction();
                        } else {
                            setState(nextState);
                        }
                    } else if (nextState != 0 && !collided) {
                        setState(nextState);
                    } else if (!hasStateFlag(8192) && (target == null || !target.isFlying())) {
                        startSequence(6, 1);
                    } else {
                        clearStateFlags();
                        setState(13);
                    }
                    pathActive = false;
                    break stateLogic;
                }
                // On finishing, the actor faces an enemy target.
                case 25:
                    updateMotion();
                    if (isFinished()) {
                        if (target != null && target.isEnemy()) {
                            faceTarget(target);
                        }
                        finishAction();
                    }
                    break stateLogic;
                // Throw wind-up. The first of 8192, 2048, 4096, 512, 1024 and 32768 that is set
                // gets latched. A held enemy that stops struggling ends it. When the wind-up ends,
                // the latched flag chooses the throw the same way state 8 does.
                case 27:
                    if (hasFlag(8192)) {
                        addStateFlag(8192);
                    } else if (hasFlag(2048)) {
                        addStateFlag(2048);
                    } else if (hasFlag(4096)) {
                        addStateFlag(4096);
                    } else if (hasFlag(512)) {
                        addStateFlag(512);
                    } else if (hasFlag(1024)) {
                        addStateFlag(1024);
                    } else if (hasFlag(32768)) {
                        addStateFlag(32768);
                    }
                    if (held.isEnemy() && !held.isStruggling()) {
                        finishAction();
                        break stateLogic;
                    }
                    if (!isFinished() && getSequence() != 22)
                        break stateLogic;
                    startSequence(22, -1);
                    if (!hasStateFlag(8192)) {
                        if (hasStateFlag(2048) || hasStateFlag(4096)) {
                            target = Actor.findTargetInDirection(this, 64, true);
                            setState(22);
                        } else if (!hasStateFlag(512) && !hasStateFlag(1024)) {
                            if (hasStateFlag(32768)) {
                                // Game.lastDirection 23 and 25 pick state 22. 24 turns to face right
                                // before 21. 26 completes mode 25 and turns to face left before
                                // 21.
                                switch (Game.lastDirection) {
                                    case 23:
                                    case 25:
                                        setState(22);
                                        break;
                                    case 24:
                                        if (isFacingLeft()) {
                                            turnAround();
                                        }
                                        setState(21);
                                        break;
                                    case 26:
                                        markModeFinishing(25);
                                        if (!isFacingLeft()) {
                                            turnAround();
                                            setState(21);
                                            break;
                                        }
                                        setState(21);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            if (hasStateFlag(512) ? !isFacingLeft() : isFacingLeft()) {
                                turnAround();
                            }
                            if (target == null) {
                                target = Actor.findTargetBehind(this);
                                if (target != null)
                                    turnAround();
                            }
                            target = Actor.findNearestTarget(this, true);
                            setState(21);
                        }
                    } else {
                        setState(21);
                    }
                    clearStateFlags();
                    break stateLogic;
                // Swing. Sounds play on set frames, the actor moves by its frames with collision,
                // and a link path starts toward a point ahead. In sequences 59 and 60, at the
                // marked frame vars[16] in the first half (59) or first three fifths (60) of the
                // frames, holding bit MIN_VALUE looks for the next mark and letting go releases
                // into 61, then 62. Example: 59 with 40 frames checks marks below frame 20.
                case 32: {
                    boolean busy = Actor.inputBlockTicks > 0 || Actor.eventTicks > 0 || attachedTo != null;
                    stateRan = true;
                    useFrameOffset = true;
                    if ((getSequence() == 61 && getFrameIndex() == 1 || getSequence() == 62 && getFrameIndex() == 12) && lastFrame != getFrameIndex()
                            || getSequence() == 59 && getFrameIndex() == 43) {
                        Game.playSoundEffect(26);
                    }
                    updateMotion();
                    moveWithCollision(this);
                    stopVelocity();
                    if (pathActive) {
                        vars[5] += 100;
                    } else if (readFramePoint(0)) {
                        vars[0] = x + Actor.tmpPoint[0];
                        vars[1] = y + Actor.tmpPoint[1];
                        // The path end is Game.centerXFixed ahead at the height of the extended
                        // view's top minus the view height.
                        vars[2] = isFacingLeft() ? x - Game.centerXFixed : x + Game.centerXFixed;
                        vars[3] = Game.extendedView[1] - Game.viewHeightFixed;
                        vars[4] = GfxUtil.angle(vars[2] - vars[0], vars[3] - vars[1]);
                        vars[5] = 100;
                        pathActive = true;
                        vars[17] = 0;
                    }
                    if (getSequence() != 59 && getSequence() != 60) {
                        if (getSequence() == 61 && isFinished()) {
                            startSequence(62, 1);
                        }
                    } else if (!busy && getFrameIndex() == vars[16]
                            && getFrameIndex() < (getSequence() == 59 ? getFrameCount() / 2 : getFrameCount() * 3 / 5)) {
                        if (hasFlag(Integer.MIN_VALUE)) {
                            scanSwingFrame(getFrameIndex() + 1);
                        } else {
                            pathActive = false;
                            startSequence(61, 1);
                        }
                    } else if (!busy && hasFlag(Integer.MIN_VALUE) && getFrameIndex() == vars[16] && bounds[0] > Actor.arenaBounds[0]
                            && bounds[2] < Actor.arenaBounds[2]) {
                        pathActive = false;
                        if (getSequence() == 60) {
                            // Going through -1 first means 60 is started as a different sequence
                            // than the current one. Since the previous sequence is then below 0,
                            // the override skips the frame-0 offset.
                            startSequence(-1, 1);
                        }
                        startSequence(60, 1);
                        Game.playSoundEffect(34);
                        resetSwingFrame();
                    }
                    // At the end, a ray cast 4096 backward adjusts the position before
                    // finishAction.
                    if (isFinished()) {
                        clearStateFlags();
                        castRay(isFacingLeft() ? 4096 : -4096, 0, props[10], true);
                        setPosition(x + GfxUtil.resultX(), y + GfxUtil.resultY());
                        finishAction();
                    }
                    break stateLogic;
                }
                // Combo lash. Two type-0 markers start a path 30720 ahead, and fewer than two end
                // it. From halfway, 8192 is latched. At the end, against a living enemy, it
                // continues the combo from the state after lastActionState (16 or above restarts
                // at 13), or at 13 while 8192 is held. Example: last left state 14 continues with
                // 15.
                case 33: {
                    updateMotion();
                    int markers = animation.getMarkerCount(frameId(), 0);
                    if (!pathActive && markers > 1) {
                        vars[2] = x + (isFacingLeft() ? -1 : 1) * 30720;
                        vars[3] = y - 8192;
                        vars[12] = vars[2] + (isFacingLeft() ? 2048 : -2048);
                        vars[14] = y + 512;
                        vars[0] = x;
                        vars[1] = y;
                        vars[5] = 100;
                        pathActive = true;
                        Game.playSoundEffect(34);
                    } else if (pathActive) {
                        vars[0] = x + Actor.tmpPoint[0];
                        vars[1] = y + Actor.tmpPoint[1];
                        if (markers <= 1) {
                            vars[2] = 0;
                            vars[3] = 0;
                            vars[12] = 0;
                            vars[14] = 0;
                            vars[0] = 0;
                            vars[1] = 0;
                            pathActive = false;
                        }
                    }
                    if ((isFinished() || getFrameIndex() >= getAnimation().getAnimFrameCount(getSequence()) / 2) && hasFlag(8192)) {
                        addStateFlag(8192);
                    }
                    if (isFinished()) {
                        if (target != null && target.isEnemy() && target.hp > 0 && lastActionState != -1) {
                            int next = 13;
                            if (lastActionState < 16) {
                                next = lastActionState + 1;
                            }
                            if (hasFlag(8192)) {
                                setState(13);
                            } else {
                                setState(next);
                            }
                        } else {
                            finishAction();
                        }
                    }
                    break stateLogic;
                }
                // Moves in a straight line from vars[0], vars[1] to vars[9], vars[10] by (frame +
                // 1) / frames. Frame 3 of 8 is halfway. At the end it faces the target and enters
                // 35.
                case 34: {
                    int dx = vars[9] - vars[0];
                    int dy = vars[10] - vars[1];
                    int frames = getFrameCount();
                    int inc = getFrameIndex() + 1;
                    setPosition(vars[0] + dx * inc / frames, vars[1] + dy * inc / frames);
                    if (isFinished()) {
                        faceTarget(target);
                        setState(35);
                        Game.playSoundEffect(25);
                    }
                    break stateLogic;
                }
                // State 35 leads into 36, which plays a sound at frame 8 and finishes at its end.
                case 35:
                case 36:
                    if (isState(36) && getFrameIndex() != lastFrame && getFrameIndex() == 8) {
                        Game.playSoundEffect(26);
                    }
                    updateMotion();
                    if (isFinished()) {
                        if (isState(35)) {
                            setState(36);
                        } else {
                            finishAction();
                        }
                    }
                    break stateLogic;
                // Winding in the held type-15 actor, staged by subState. Stage 0 waits for the
                // animation, then starts the charge: vars[15] counter, vars[0] decay timer, and
                // the front sprite. Kind props[18] == 1 plays 129. Other kinds loop 122 and launch
                // the held actor toward a point three quarters into the view.
                case 38:
                    trackTarget(held);
                    switch (subState) {
                        case 0:
                            if (isFinished()) {
                                subState = 1;
                                vars[15] = 0;
                                vars[0] = 8;
                                buildSprites(getAnimation(), held.props[18] == 1 ? 46 : 45, false);
                                if (held.props[18] == 1) {
                                    startSequence(129, 1);
                                } else {
                                    startSequence(122, -1);
                                    held.throwTo(31, Game.cameraX + Game.viewWidthFixed * 3 / 4, Game.cameraY + Game.viewHeightFixed * 3 / 4);
                                    held.launch();
                                }
                            }
                            break stateLogic;
                        case 1:
                            // Each 8192 press, or a charge already at props[12], adds one and
                            // resets the timer to 8. Going past props[12] ends the stage. Without
                            // presses, the timer drops the charge by one every 9 updates. At 0 it
                            // plays 123, and more than 50 updates later gives up. Example:
                            // props[12] of 30 needs 30 presses, and the next update completes.
                            if (held.props[18] != 1) {
                                short required = held.props[12];
                                if (!hasFlag(8192) && vars[15] < required) {
                                    vars[0]--;
                                    if (vars[15] <= 0) {
                                        frontSprite.frameTick = 0;
                                    }
                                    if (vars[0] < 0) {
                                        if (vars[15] > 0) {
                                            vars[15]--;
                                            vars[0] = 8;
                                        } else {
                                            startSequence(123, -1);
                                        }
                                        if (vars[0] < -50) {
                                            held.setState(0);
                                            finishAction();
                                        }
                                    }
                                } else {
                                    if (counter % 5 == 0 && vars[15] <= (required << 1) / 3) {
                                        Game.playSoundEffect(35);
                                    }
                                    vars[15]++;
                                    vars[0] = 8;
                                    startSequence(122, -1);
                                    if (vars[15] > required) {
                                        subState = 2;
                                        held.setState(3);
                                        held.detach();
                                        Game.playSoundEffect(15);
                                    }
                                }
                                break stateLogic;
                            }
                            if (isFinished()) {
                                subState = 2;
                                startSequence(130, 1);
                            }
                            break stateLogic;
                        // Kind 1 ends here after its animation: sound 72, the held actor follows
                        // the FrameData named by props[11] with sequence props[6] + 2, and the
                        // actor goes idle.
                        case 2:
                            if (held.props[18] == 1 && isFinished()) {
                                Game.playSoundEffect(72);
                                held.setState(3);
                                if (held.props[18] == 1) {
                                    held.pathPoint = FrameData.findById(held.props[11]);
                                    held.startSequence(held.props[6] + 2, -1);
                                }
                                setState(0);
                            }
                            break stateLogic;
                        default:
                            break stateLogic;
                    }
                case 39:
                    // Launch: the link is aimed half of Game.centerXFixed ahead, and at the end
                    // the actor goes to 40 moving 10 units (2560) forward.
                    stateRan = true;
                    useFrameOffset = hasFrameMotion();
                    updateMotion();
                    if (pathActive) {
                        vars[5] += 100;
                    }
                    if (readFramePoint(0)) {
                        vars[0] = x + Actor.tmpPoint[0];
                        vars[1] = y + Actor.tmpPoint[1];
                        if (!pathActive) {
                            vars[2] = x + (Game.centerXFixed >> 1);
                            vars[3] = Game.extendedView[1] - Game.viewHeightFixed;
                        }
                        vars[4] = GfxUtil.angle(vars[2] - vars[0], vars[3] - vars[1]);
                        if (!pathActive) {
                            vars[5] = 100;
                            pathActive = true;
                            vars[17] = 0;
                        }
                    }
                    if (isFinished()) {
                        setVelocity(2560, 0);
                        vars[24] = velX;
                        vars[25] = velY;
                        setState(40);
                    }
                    break stateLogic;
                // Rising launch. stepY lowers by 128 per update down to -896, and the x velocity
                // stays at least 4608 and y at least -5120, carried in vars[24] and vars[25]. 8192
                // goes to 41. Without 65536, state 40 entered from something other than 39 drops
                // to 44 up to frame vars[7], and to 42 after it.
                case 40:
                case 46:
                    stateRan = true;
                    if (pathActive) {
                        vars[5] += 100;
                    }
                    if (readFramePoint(0)) {
                        vars[0] = x + Actor.tmpPoint[0];
                        vars[1] = y + Actor.tmpPoint[1];
                        if (!pathActive && prevState != 39) {
                            vars[2] = x + (Game.centerXFixed >> 1);
                            vars[3] = Game.extendedView[1] - (Game.viewHeightFixed >> 1);
                        } else if (pathActive && prevState != 39) {
                            vars[2] -= 5120;
                        }
                        vars[4] = GfxUtil.angle(vars[2] - vars[0], vars[3] - vars[1]);
                        if (!pathActive) {
                            vars[5] = 100;
                            pathActive = true;
                            vars[17] = 0;
                        }
                    }
                    if (hasFlag(8192)) {
                        setState(41);
                        return;
                    }
                    if (!hasFlag(65536) && isState(40) && prevState != 39 && getFrameIndex() <= vars[7]) {
                        setState(44);
                        return;
                    }
                    if (!hasFlag(65536) && isState(40) && getFrameIndex() > vars[7]) {
                        setState(42);
                        return;
                    }
                    if (stepY > -896) {
                        stepY -= 128;
                    } else {
                        stepY = -896;
                    }
                    if (vars[24] + stepX <= 4608) {
                        resetStepX();
                        vars[24] = 4608;
                    }
                    if (vars[25] + stepY <= -5120) {
                        resetStepY();
                        vars[25] = -5120;
                    }
                    setVelocity(vars[24] + stepX, vars[25] + stepY);
                    vars[24] = velX;
                    vars[25] = velY;
                    if (isFinished()) {
                        if (isState(46)) {
                            setState(40);
                        } else {
                            setState(42);
                            Game.playTrack(Game.selectedTrack);
                        }
                    }
                    break stateLogic;
                // The vertical velocity is capped at 2048. At the end, the frame counter is stored
                // in vars[10], so entering 41 again within 10 frames starts with a downward step
                // of 512.
                case 41:
                    if (vars[25] + stepY >= 2048) {
                        resetStepAll();
                        vars[25] = 2048;
                    }
                    setVelocity(vars[24], vars[25] + stepY);
                    if (isFinished()) {
                        vars[10] = GfxUtil.frameCounter;
                        if (hasFlag(65536)) {
                            setState(40);
                        } else {
                            setState(44);
                        }
                    }
                    break stateLogic;
                // Upward speed shrinks twice as fast here as downward speed grows. 8192 goes to
                // 41, and 65536 goes back up (40), dropping a downward step first.
                case 42:
                    stateRan = true;
                    if (vars[24] + stepX <= 4608) {
                        resetStepX();
                        vars[24] = 4608;
                    }
                    if (vars[25] + stepY <= -5120) {
                        resetStepY();
                        vars[25] = -5120;
                    }
                    if (vars[25] < 0) {
                        setVelocity(vars[24] + stepX, vars[25] + (stepY << 1));
                    } else {
                        setVelocity(vars[24] + stepX, vars[25] + stepY);
                    }
                    vars[24] = velX;
                    vars[25] = velY;
                    if (hasFlag(8192)) {
                        setState(41);
                        return;
                    }
                    if (hasFlag(65536)) {
                        if (vars[25] > 0) {
                            resetStepY();
                        }
                        setState(40);
                        return;
                    }
                    if (isFinished()) {
                        if (hasFlag(65536)) {
                            if (vars[25] > 0) {
                                resetStepY();
                            }
                            setState(40);
                        } else {
                            setState(44);
                        }
                    }
                    break stateLogic;
                // Falling and its hurt variants. Downward speed is capped at 6400, and upward
                // speed shrinks three times as fast. State 44 reacts to 8192 and 65536 like state
                // 42. State 43 leads into 44 when its animation ends.
                case 43:
                case 44:
                case 45:
                    stateRan = true;
                    if (isState(44) && hasFlag(8192)) {
                        setState(41);
                        return;
                    }
                    if (isState(44) && hasFlag(65536)) {
                        if (vars[25] > 0) {
                            resetStepY();
                        }
                        setState(40);
                        return;
                    }
                    if (vars[24] + stepX <= 4608) {
                        resetStepX();
                        vars[24] = 4608;
                    }
                    if (vars[25] + stepY >= 6400) {
                        resetStepY();
                        vars[25] = 6400;
                    }
                    if (vars[25] < 0) {
                        setVelocity(vars[24] + stepX, vars[25] + stepY * 3);
                    } else {
                        setVelocity(vars[24] + stepX, vars[25] + stepY);
                    }
                    vars[24] = velX;
                    vars[25] = velY;
                    if (isState(43) && isFinished()) {
                        setState(44);
                    }
                    break stateLogic;
                // Landing toward pathPoint.posY. At or below it, the level fails if the bounds
                // reach the bottom of the active gate's body; otherwise it keeps falling with a
                // step of 256. In the state's own sequence, x slows by 128 and y gains 256 per
                // update until the next step would pass posY, which snaps to it and enters 48.
                case 47:
                    stateRan = true;
                    if (y >= pathPoint.posY) {
                        if (Actor.leftGate != null && Actor.leftGate.props[5] == 1) {
                            if (bounds[3] >= Actor.leftGate.bodyRect[3]) {
                                Game.levelFailed = true;
                                return;
                            }
                        } else if (Actor.rightGate != null && Actor.rightGate.props[5] == 1 && bounds[3] >= Actor.rightGate.bodyRect[3]) {
                            Game.levelFailed = true;
                            return;
                        }
                        if (vars[25] < 0) {
                            vars[25] = 0;
                        }
                        setStepSize(0, 256);
                        vars[24] = 0;
                        vars[25] += stepY;
                        setVelocity(0, vars[25] + stepY);
                        startSequence(getAnimIdOf(state), getAnimLoopsOf(state));
                        break stateLogic;
                    }
                    if (getSequence() == getAnimIdOf(state)) {
                        if (vars[25] < 0) {
                            vars[25] = 0;
                        }
                        setStepSize(-128, 256);
                        if (vars[24] + stepX <= 0) {
                            resetStepX();
                            vars[24] = 0;
                        }
                        setVelocity(vars[24] + stepX, vars[25] + stepY);
                        vars[24] = velX;
                        vars[25] = velY;
                        if (y + velY >= pathPoint.posY) {
                            resetStepAll();
                            resetStepAll();
                            vars[24] = 0;
                            vars[25] = 0;
                            setPosition(x, pathPoint.posY);
                            pathPoint = null;
                            setState(48);
                            Game.playSoundEffect(26);
                        }
                        break stateLogic;
                    }
                    if (getSequence() == 132) {
                        setStepSize(-64, -256);
                        setVelocity(vars[24] + stepX, vars[25] + stepY);
                        vars[24] = velX;
                        vars[25] = velY;
                        if (getFrameIndex() <= vars[7]) {
                            startSequence(getAnimIdOf(state), getAnimLoopsOf(state));
                            break stateLogic;
                        }
                        if (!isFinished() && (getFrameIndex() <= vars[7] || getFrameIndex() > vars[8])) {
                            break stateLogic;
                        }
                        startSequence(134, getAnimLoopsOf(state));
                        break stateLogic;
                    }
                    if (getSequence() == 134) {
                        setStepSize(-64, -128);
                        setVelocity(vars[24] + stepX, vars[25] + stepY);
                        vars[24] = velX;
                        vars[25] = velY;
                        if (isFinished()) {
                            startSequence(getAnimIdOf(state), getAnimLoopsOf(state));
                        }
                        break stateLogic;
                    }
                    if (getSequence() == 138) {
                        startSequence(getAnimIdOf(state), getAnimLoopsOf(state));
                    }
                    break stateLogic;
                case 48:
                    stateRan = true;
                    if (isFinished())
                        finishAction();
                    break stateLogic;
                // Mashing. Each 8192 press adds 2 to vars[15], and the sequence follows the
                // percent vars[15] * 100 / 50: above 80 plays 171, above 50 plays 170, else 169.
                // 26 gives 52% and 170. Going past 50 detaches the player and enters 50. Without
                // presses, the charge drops by one every 9 updates with a sound.
                case 49:
                    if (hasFlag(8192)) {
                        vars[15] += 2;
                        vars[0] = 8;
                        if (vars[15] * 100 / 50 > 80) {
                            startSequence(171, -1);
                        } else if (vars[15] * 100 / 50 > 50) {
                            startSequence(170, -1);
                        } else {
                            startSequence(169, -1);
                        }
                        if (vars[15] > 50) {
                            Actor.player.detach();
                            setState(50);
                            faceTarget(held);
                        }
                        Game.startShake(4, 0, 5);
                        break stateLogic;
                    }
                    vars[0]--;
                    if (vars[0] < 0) {
                        Game.pickSound(23, 24);
                        if (vars[15] > 0) {
                            vars[15]--;
                            vars[0] = 8;
                            startSequence(95, -1);
                        }
                    }
                    break stateLogic;
                // No break: after setState(51), case 51's finish check runs on the new animation.
                case 50:
                    if (isFinished()) {
                        setState(51);
                        Actor.player.setPosition(x, y - 1);
                    }
                case 51:
                    if (isFinished()) {
                        finishAction();
                    }
                    break stateLogic;
                // Riding the attached actor's anchor. A different target together with bit
                // 0x40000000 starts a leap (55).
                case 52:
                    setPosition(attachedTo.x, attachedTo.y);
                    if (attachedTo.readAnchor(0, 0)) {
                        setPosition(x + Actor.tmpPoint[0], y + Actor.tmpPoint[1]);
                    }
                    if (target != null && target != attachedTo && hasFlag(1073741824)) {
                        faceTarget(target);
                        setState(55);
                    }
                    break stateLogic;
                case 53:
                    setPosition(attachedTo.x, attachedTo.y);
                    if (attachedTo.readAnchor(0, 0)) {
                        setPosition(x + Actor.tmpPoint[0], y + Actor.tmpPoint[1]);
                    }
                    if (isFinished()) {
                        setState(52);
                    }
                    break stateLogic;
                case 54:
                    if (isFinished()) {
                        Game.levelFailed = true;
                    }
                    break stateLogic;
                // When the take-off ends: leap state 56, start point in vars[0], vars[1], step 0
                // of 12 in vars[10] and vars[9], and the attachment is dropped.
                case 55:
                    if (isFinished()) {
                        setState(56);
                        Game.playSoundEffect(25);
                        vars[0] = x;
                        vars[1] = y;
                        vars[10] = 0;
                        vars[9] = 12;
                        attachedTo = null;
                    }
                    break stateLogic;
                // A 12-step quadratic Bezier to the target's anchor, with the control point raised
                // by half the horizontal distance, worked in whole pixels through fromFixed and
                // toFixed. Step 6 of 12 gives parameter 128, the middle. After step 12 the actor
                // attaches to the target (57).
                case 56: {
                    vars[10]++;
                    if (vars[10] > vars[9]) {
                        setState(57);
                        setPosition(target.x, target.y);
                        if (target.readAnchor(0, 0)) {
                            setPosition(x + Actor.tmpPoint[0], y + Actor.tmpPoint[1]);
                        }
                        attachedTo = target;
                        target = null;
                        Game.playSoundEffect(72);
                        return;
                    }
                    int goalX = target.x;
                    int goalY = target.y;
                    if (target.readAnchor(0, 0)) {
                        goalX += Actor.tmpPoint[0];
                        goalY += Actor.tmpPoint[1];
                    }
                    int arc = GfxUtil.abs(goalX - vars[0]) / 2;
                    GfxUtil.bezier(GfxUtil.fromFixed(vars[0]), GfxUtil.fromFixed(vars[1]), GfxUtil.fromFixed(vars[0] + goalX >> 1),
                            GfxUtil.fromFixed(vars[1] + goalY >> 1) - GfxUtil.fromFixed(arc), GfxUtil.fromFixed(goalX), GfxUtil.fromFixed(goalY),
                            (vars[10] << 8) / vars[9]);
                    setPosition(GfxUtil.toFixed(GfxUtil.resultX()), GfxUtil.toFixed(GfxUtil.resultY()));
                    break stateLogic;
                }
                // Riding after the leap. When the actor it rides is in state 2 or later with hp 0
                // or below, the player fails (54). With a target, bit 0x40000000 leaps again. At
                // the end it faces right and rides on in 52.
                case 57:
                    setPosition(attachedTo.x, attachedTo.y);
                    if (Actor.player.attachedTo.state >= 2 && Actor.player.attachedTo.hp <= 0) {
                        Actor.player.setState(54);
                        Actor.player.attachedTo = null;
                        return;
                    }
                    if (attachedTo.readAnchor(0, 0)) {
                        setPosition(x + Actor.tmpPoint[0], y + Actor.tmpPoint[1]);
                    }
                    if (target != null && hasFlag(1073741824)) {
                        setState(55);
                        return;
                    }
                    if (isFinished()) {
                        faceRight();
                        setState(52);
                    }
                    break stateLogic;
                // Skill 0 effect. Frame point 0 spawns effect 51 below the player, point 4 spawns
                // 120 above with sound 33. An overlay covers the screen from frame vars[7] until
                // vars[8], and frame point 3 changes its props[8] and props[9].
                case 58:
                    if (getFrameIndex() == 34 && lastFrame != getFrameIndex()) {
                        Game.playSoundEffect(26);
                    }
                    if (readFramePoint(0)) {
                        Actor.spawnEffect(1, x + Actor.tmpPoint[0], y + Actor.tmpPoint[1], 13, -1, 51, Actor.player.layer - 1, 100);
                    } else if (readFramePoint(4)) {
                        Game.playSoundEffect(33);
                        Actor.spawnEffect(1, x, y, 13, -1, 120, Actor.player.layer + 1, 100);
                    }
                    if (Actor.overlay == null && !Actor.overlayShown && vars[7] == getFrameIndex()) {
                        Actor.createOverlay(0, Game.screenWidth, Game.screenHeight, 200, -268435456);
                        Actor.overlayShown = true;
                    } else if (Actor.overlay != null && getFrameIndex() >= vars[8]) {
                        Actor.overlay.destroy();
                        Actor.overlay = null;
                        Actor.overlayShown = false;
                    }
                    if (Actor.overlay != null) {
                        if (readFramePoint(3)) {
                            Actor.overlay.props[8] = -1;
                            Actor.overlay.props[9] = -1;
                        } else {
                            Actor.overlay.props[8] = 0;
                            Actor.overlay.props[9] = -4096;
                        }
                    }
                    if (isFinished()) {
                        break;
                    }
                    break stateLogic;
                // Skill effects 1 and 2 move with their frames, and state 60 shakes the screen on
                // frame point 1.
                case 59:
                case 60:
                    if (getFrameIndex() == 36 && lastFrame != getFrameIndex()) {
                        Game.playSoundEffect(26);
                    }
                    updateMotion();
                    if (isState(60) && readFramePoint(1)) {
                        Game.startShake(18, 18, 6);
                    }
                    if (isFinished()) {
                        break;
                    }
                    break stateLogic;
                // Skill effect 3. The main sequence shows an overlay between frame points 1 and 2.
                // The hit sequences spawn effects at the target's frame points 0..2. When the main
                // sequence ends, a living enemy is chosen, the actor moves 24576 beside it toward
                // the view centre and plays 160 while the target reacts (state 91 if large, 10
                // otherwise). With no target, 159 plays.
                case 61:
                    if (getSequence() == getAnimIdOf(state)) {
                        if (Actor.overlay == null && readFramePoint(1)) {
                            Actor.createOverlay(0, Game.screenWidth, Game.screenHeight, 99, -251658241);
                        } else if (Actor.overlay != null && readFramePoint(2)) {
                            Actor.overlay.destroy();
                            Actor.overlay = null;
                        }
                    } else if (target != null && !target.isProjectile() && getFrameIndex() != lastFrame && target.isEnemy()) {
                        if (target.readFramePoint(0)) {
                            Game.playSoundEffect(44);
                            spawnHitFx(6, this).setPosition(target.x + Actor.tmpPoint[0], target.y + Actor.tmpPoint[1]);
                        } else if (target.readFramePoint(1)) {
                            Game.playSoundEffect(44);
                            spawnHitFx(8, this).setPosition(target.x + Actor.tmpPoint[0], target.y + Actor.tmpPoint[1]);
                        } else if (target.readFramePoint(2)) {
                            spawnHitFx(5, this).setPosition(target.x + Actor.tmpPoint[0], target.y + Actor.tmpPoint[1]);
                        }
                    }
                    updateMotion();
                    if (isFinished()) {
                        if (getSequence() == getAnimIdOf(state)) {
                            if (target == null || target.hp <= 0 || !target.isEnemy() && !target.isObject()) {
                                target = null;
                                Actor.findGrabTarget(this);
                                if (target == null) {
                                    Actor nearest = Actor.findNearestAny(this, true);
                                    if (nearest != null) {
                                        target = nearest;
                                        turnAround();
                                    }
                                }
                            }
                            if (target != null && target.isProjectile()) {
                                target = null;
                            }
                            if (target != null && target.hp > 0 && (target.isEnemy() || target.isProjectile())) {
                                // A target left of the view centre gets the actor on its right
                                // (+24576), and one right of it gets the actor on its left.
                                boolean onLeft = target.x < Game.cameraX + (Game.viewWidthFixed >> 1);
                                setPosition(target.x + (onLeft ? 24576 : -24576), target.y);
                                faceTarget(target);
                                startSequence(160, 1);
                                Game.playSoundEffect(25);
                                target.faceTarget(this);
                                if (target.isLarge()) {
                                    target.setState(91);
                                } else if (target.isEnemy()) {
                                    target.setState(10);
                                    target.startSequence(Actor.animMap[33][target.props[14]], 1);
                                }
                            } else {
                                startSequence(159, 1);
                            }
                        } else if (getSequence() != 160 && getSequence() != 161) {
                            if (getSequence() == 159 && getFrameIndex() == 4 || getSequence() != 159) {
                                Game.playSoundEffect(26);
                            }
                            setState(0);
                        } else {
                            // Sequences 160 and 161 each lead into the next and return the actor
                            // to the start stored in vars[0] and vars[1] by playModeEffect.
                            if (getSequence() == 161) {
                                Game.playSoundEffect(25);
                            }
                            startSequence(getSequence() + 1, 1);
                            setPosition(Actor.player.vars[0], Actor.player.vars[1]);
                        }
                    }
                    break stateLogic;
                // Skill effect 4 heals at frame vars[7] + 1 unless slot 1 is already running. With
                // skill 9 in state 3 it adds 800 hp and 640 ticks of +50% damage and the shield;
                // otherwise 500 hp and 480 ticks.
                case 62:
                    if (getFrameIndex() == vars[7] + 1 && buffTimers[1][0] <= 0) {
                        if (hasSkill9(9)) {
                            addHealth(800);
                            setBuff(0, 640, 50);
                            setBuff(1, 640, -1);
                        } else {
                            addHealth(500);
                            setBuff(0, 480, 50);
                            setBuff(1, 480, -1);
                        }
                        GuiElement.hudEvent(11, -1);
                    }
                    if (isFinished()) {
                        break;
                    }
                    break stateLogic;
                // Lever hold for props[12] == 9: the target is held, each 8192 press adds one, and
                // 30 presses complete it. Without presses, the timer drops the count by one every
                // 9 updates, and an empty count resets the lever and finishes. Other levers finish
                // with the animation.
                case 63:
                    if (target.props[12] == 9) {
                        if (held == null) {
                            setHeld(target);
                        }
                        if (hasFlag(8192)) {
                            vars[15]++;
                            vars[0] = 8;
                            if (vars[15] >= 30) {
                                if (target.held != null) {
                                    target.setState(2);
                                    target.startSequence(target.props[6], 1);
                                }
                                finishAction();
                            }
                            break stateLogic;
                        }
                        vars[0]--;
                        if (vars[0] < 0) {
                            if (vars[15] > 0) {
                                vars[15]--;
                                vars[0] = 8;
                            } else {
                                target.setState(0);
                                target.startSequence(target.props[6], 1);
                                finishAction();
                            }
                        }
                        if (vars[0] < -50) {
                            target.setState(0);
                            target.startSequence(target.props[6], 1);
                            finishAction();
                        }
                        break stateLogic;
                    }
                    if (isFinished()) {
                        finishAction();
                    }
                    break stateLogic;
                // Enters aiming with the animation for the direction to vars[26], vars[27] +
                // 24576. lastFrame at -1 lets the first frame fire.
                case 64:
                    setState(65);
                    startSequence(angleToAnimId(GfxUtil.angle(vars[26] - Actor.player.x, vars[27] - Actor.player.y + 24576)), -1);
                    lastFrame = -1;
                    break stateLogic;
                // Pointer presses in the right half of the screen raise aimAngle by 2, and presses
                // anywhere else lower it. A new aim animation keeps the current frame and tick.
                case 65: {
                    GfxUtil.angle(vars[26] - x, vars[27] - y + 24576);
                    if (GfxUtil.pointerX() >= Game.screenWidth / 2 && GfxUtil.isPointerDown()) {
                        aimAngle += 2;
                    } else if (GfxUtil.pointerX() <= Game.screenWidth && GfxUtil.isPointerDown()) {
                        aimAngle -= 2;
                    }
                    int angle = aimAngle;
                    if (angle < 234 && (angle < 0 || angle >= 64)) {
                        if (angle >= 64 && angle <= 149)
                            angle = 149;
                    } else {
                        angle = 234;
                    }
                    aimAngle = angle;
                    int aimAnim = angleToAnimId(angle);
                    if (getSequence() != aimAnim) {
                        int frame = getFrameIndex();
                        int savedTick = frameTick;
                        startSequence(aimAnim, -1);
                        seekFrame(frame);
                        frameTick = savedTick;
                        lastFrame = -1;
                    }
                    // Each new frame with frame point 0 fires one projectile of kind 10, spread by
                    // random(0, 8) - 3, clamped like the aim, with its direction in vars[4].
                    if (readFramePoint(0) && lastFrame != getFrameIndex()) {
                        lastFrame = getFrameIndex();
                        int spread = angle + (GfxUtil.random(0, 8) - 3);
                        if (spread < 234 && (spread < 0 || spread >= 64)) {
                            if (spread >= 64 && spread <= 149)
                                spread = 149;
                        } else {
                            spread = 234;
                        }
                        int dirAnim = angleToDirId(spread);
                        fireProjectile(null, x + Actor.tmpPoint[0], y + Actor.tmpPoint[1], 18, dirAnim, 10).vars[4] = spread;
                    }
                    if (isFinished()) {
                        setState(64);
                    }
                    break stateLogic;
                }
                case 66:
                case 67:
                    if (isFinished()) {
                        break;
                    }
                    break stateLogic;
                // At the end a sheet-13 effect starts in state 69, and vars[21] gets the first
                // frame index of the effect that has a type-0 marker, or -1.
                case 68:
                    updateMotion();
                    if (isFinished()) {
                        setState(69);
                        effect = new SpriteManager();
                        effect.setAnimation(Game.sheets[13]);
                        effect.startSequence(0, 1);
                        int frames = effect.getFrameCount();
                        vars[21] = -1;
                        int anim = effect.getSequence();
                        for (int i = 0; i < frames; i++) {
                            int frame_id = effect.getAnimation().getAnimFrame(anim, i);
                            if (effect.getAnimation().getMarkerCount(frame_id, 0) > 0) {
                                vars[21] = i;
                                break;
                            }
                        }
                    }
                    break stateLogic;
                // Keeps a valid target, taking a grab target otherwise, and bit 262144 fires
                // (state 70).
                case 69:
                    if (target == null || !isTargetValid(target)) {
                        target = Actor.findGrabTarget(this);
                    }
                    if (hasFlag(262144)) {
                        setState(70);
                        return;
                    }
                    break stateLogic;
                default:
                    break;
            }
            setState(0);
        }
        useFrameOffset = hasFrameMotion();
        // State 3 moves with collision, every other state with falling, after the branch has set
        // its velocity.
        if (state == 3) {
            moveWithCollision(this);
        } else {
            fallWithCollision(this);
        }
        stopVelocity();
        updateBounds(2);
        updateBounds(100);
        updateBounds(0);
        updateBounds(1);
        updateBounds(99);
    }

    // decides whether the current target should be replaced
    private boolean shouldRetarget() {
        // The target is kept only if all hold: no mask 262144, mask 16 or 64, mask 2048 for
        // enemies, not holding a type-3 actor, a valid enemy not in state 34 or 12, and for
        // enemies hp above 0 unless idle in state 0.
        boolean keep = !target.hasMask(262144) && (target.hasMask(16) || target.hasMask(64)) && (target.hasMask(2048) || !target.isEnemy())
                && (held == null || held.type != 3) && (isTargetValid(target) && !target.isState(34) && !target.isState(12) || !target.isEnemy())
                && (!target.isEnemy() || target.hp > 0 || !isState(0));
        boolean retarget = !keep;
        if (keep && target.isEnemy()) {
            // A kept enemy is still replaced farther than 800 away, or when idle and no longer
            // valid.
            retarget = Actor.distance(x, y, target.x, target.y) > 800;
            if (isIdleState()) {
                retarget |= !isTargetValid(target);
            }
        }
        return retarget;
    }

    /**
     * Only in state 32: bounds are computed at ground level (y - height), then y is restored.
     * Overlap with the other actor's body ends the swing and returns true.
     */
    final boolean checkLandOn(Actor target) {
        if (state == 32) {
            int y_ = y;
            setY(y - height);
            updateBounds(100);
            setY(y_);
            if (Actor.rectsOverlap(bounds, target.bodyRect)) {
                finishAction();
                updateBounds(100);
                return true;
            }
        }
        return false;
    }

    /**
     * Demo mode uses Actor's draw. Otherwise it draws, in this order, the marker ahead of the
     * head, the shadow, the body, the effect and the charge bar. With mask 4096 the body is
     * clipped to the box of the first type-109 actor. With useFrameOffset the body is drawn from
     * its frame directly, scaled when props[10] is not 100 and not negative.
     */
    @Override
    public final void draw() {
        if (Game.isDemoMode) {
            super.draw();
            return;
        }
        if (Game.currentState != 10 || isVisible()) {
            if (marker != null && !blocked && (!Game.isStateActive() || Actor.markerForced)) {
                int markX = Actor.toScreenX(x + (isFacingLeft() ? -7680 : 7680), true);
                int markY = Actor.toScreenY(bodyRect[1] - 2560, true);
                marker.setOrigin(markX, markY);
                marker.render();
            }
            prepareDraw();
            setScale(props[10]);
            drawShadow();
            if (hasMask(4096)) {
                Actor.releaseRect(Actor.clipRect);
                for (int i = 0; i < Actor.actorCount; i++) {
                    if (Actor.actors[i].type == 109) {
                        Actor.clipRect = Actor.copyRect(Actor.actors[i].bodyRect);
                        break;
                    }
                }
                if (!Actor.isRectEmpty(Actor.clipRect)) {
                    int[] screenRect = Actor.toScreenRect(Actor.clipRect, true);
                    Actor.clipRect = screenRect;
                    GfxUtil.setClip(screenRect[0], Actor.clipRect[1], Actor.clipRect[2] - Actor.clipRect[0], Actor.clipRect[3] - Actor.clipRect[1]);
                }
                render();
                GfxUtil.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            } else if (useFrameOffset) {
                if (props[10] != 100 && props[10] >= 0) {
                    animation.drawFrameScaled(GfxUtil.graphics, frameId(), originX, originY, flags, props[10]);
                } else {
                    animation.drawFrame(GfxUtil.graphics, frameId(), originX, originY, flags);
                }
            } else {
                render();
            }
            if (effect != null) {
                if (!isState(69)) {
                    effect.setOrigin(Actor.toScreenX(x, true), Actor.toScreenY(y, true));
                }
                effect.render();
            }
            boolean show = false;
            if (held != null && held.type == 15 && held.props[18] == 0 && isState(38) && subState == 1) {
                show = true;
            } else if (held != null && held.isProjectile() && isState(49)) {
                show = true;
            } else if (held != null && held.type == 10 && isState(63)) {
                show = true;
            }
            // The charge bar picks a frame of sequence 11 in proportion to vars[15]: 11 frames
            // with 25 of 50 gives frame 5. The maximum is 50 in state 49, 30 in state 63, and
            // props[12] otherwise.
            if (show) {
                short maxCharge = isState(49) ? 50 : isState(63) ? 30 : held.props[12];
                int barOffset = scaled(isState(49) ? 51200 : 35840);
                int chargeX = Actor.toScreenX(x, true);
                int chargeY = Actor.toScreenY(y - barOffset, true);
                int idx = (Game.sheets[18].getAnimFrameCount(11) - 1) * vars[15] / maxCharge;
                Game.sheets[18].drawAnimFrame(GfxUtil.graphics, 11, idx, chargeX, chargeY, 0);
            }
        }
    }

    /**
     * Demo mode uses Actor's setState. Otherwise the order is fixed: settle the old state's
     * motion, call leaveState (only when the state changes), record prevState, reset subState,
     * save ground y when idle or standing outside combat, run the entry setup for the new state,
     * rescan the swing frame for combat states, then call onStateEntered.
     */
    @Override
    public final void setState(int newState) {
        if (Game.isDemoMode) {
            super.setState(newState);
            return;
        }
        // hasFrameMotion() and the collision move are worked out for the state being left, so its last
        // frame offset is settled before the new animation starts.
        useFrameOffset = hasFrameMotion();
        moveWithCollision(this);
        stopVelocity();
        if (newState != state)
            leaveState(newState);
        prevState = state;
        state = newState;
        subState = 0;
        if (isState(32) && height == 0) {
            saveGroundY();
        }
        if (state == 0 || isIdleState() || height == 0 && !isKnockedBack() && !isWaiting() && !isCombatState()) {
            Actor.player.vars[20] = -1;
            saveGroundY();
        }
        // Any state other than 0 and 20 breaks the run of shots that leads to state 37.
        if (!isState(0) && !isState(20)) {
            attackCount = 0;
        }
        switch (newState) {
            case 0:
                pathActive = false;
                if (target == null)
                    target = Actor.findNearestTarget(this, true);
                // Sequence 35 keeps playing into idle. Any other sequence restarts the idle
                // animation.
                switch (getSequence()) {
                    case 35:
                        break;
                    default:
                        startSequence(getStateAnimId(), getStateAnimLoops());
                        break;
                }
                if (isInputBlocked()) {
                    startSequence(0, -1);
                }
                break;
            case 2:
                startSequence(getStateAnimId(), getStateAnimLoops());
                // 98 covers bits 2, 32 and 64, the left-facing directions, and 388 covers bits 4,
                // 128 and 256, the right-facing ones.
                if (hasFlag(98)) {
                    faceLeft();
                    break;
                }
                if (hasFlag(388))
                    faceRight();
                break;
            case 3:
                blocked = true;
                break;
            case 4:
                Game.playSoundEffect(23);
                startSequence(getStateAnimId(), getStateAnimLoops());
                GuiElement.hideHud();
                break;
            // If y - height no longer matches savedY, height is rebuilt from savedY, and a ray
            // cast 8192 ahead may shift x before falling.
            case 5:
                if (y - height != savedY) {
                    GfxUtil.log(new StringBuffer().append("Wrong Offset InFall:").append(y >> 8).append(",")
                            .append(height >> 8).append(",").append(savedY >> 8).toString());
                    setHeight(savedY - y);
                    int hit = castRay(isFacingLeft() ? -8192 : 8192, 0, props[10], true);
                    if (hit >= 0 && hit <= 4) {
                        setX(x + GfxUtil.resultX());
                        updateBounds(100);
                    }
                }
                pathActive = false;
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 6:
                pathActive = false;
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 7:
            case 9:
                // state is already the new state here, so only state 9 chooses a throw target: the
                // nearest one, kept only if it is an enemy or projectile.
                if (state == 9) {
                    if (target == null)
                        target = Actor.findNearestTarget(this, true);
                    if (target != null && (target.isEnemy() || target.isProjectile())) {
                        faceTarget(target);
                    } else {
                        target = null;
                    }
                }
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 8:
                if (held.isEnemy()) {
                    startSequence(22, 1);
                    break;
                }
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 10:
                vars[4] = -1;
                vars[5] = -1;
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 11:
                faceToward(vars[9]);
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            // A target farther than 120 turns the swing into a targeting press handled by
            // updateAi, and returns before the sequence, the swing rescan and onStateEntered. A
            // nearer one pulls the actor to 23040 beside it, unless that collides, and gates
            // resolve the overlap.
            case 13:
                saveGroundY();
                if (target != null) {
                    faceTarget(target);
                    if (Actor.distance(x, y, target.x, target.y) > 120) {
                        addFlag(8192);
                        updateAi();
                        return;
                    }
                    int old_x = x;
                    if (target.x > x) {
                        setX(target.x - 23040);
                    } else {
                        setX(target.x + 23040);
                    }
                    updateBounds(100);
                    if (Actor.collide(bounds, this) <= -1)
                        setX(old_x);
                    if (Actor.leftGate != null && Actor.leftGate.props[5] == 1) {
                        Actor.leftGate.resolveOverlap(true);
                    }
                    if (Actor.rightGate != null && Actor.rightGate.props[5] == 1) {
                        Actor.rightGate.resolveOverlap(true);
                    }
                }
                // attackCodes rows are indexed by state - 13, so state 13 plays sequence 7.
                startSequence(attackCodes[newState - 13][0], getAnimLoopsOf(newState));
                if (target != null)
                    scanHitFrame(3);
                break;
            case 14:
            case 15:
            case 16:
                startSequence(attackCodes[newState - 13][0], getAnimLoopsOf(newState));
                if (state == 14)
                    scanHitFrame(3);
                break;
            case 17:
                startSequence(attackCodes[newState - 13][0], getAnimLoopsOf(newState));
                buildSprites(animation, 48, true);
                break;
            case 18:
                startSequence(attackCodes[newState - 13][0], getAnimLoopsOf(newState));
                break;
            // An enemy is grabbed: sequence 21, the frame window, target state 28, and the target
            // placed at the hand. A non-enemy target falls through into state 20's entry, with
            // state 26's animation.
            case 26:
                pathActive = false;
                if (target != null && target.isEnemy()) {
                    startSequence(21, 1);
                    computeFrameRange();
                    target.setState(28);
                    int target_X = x;
                    int target_Y = y;
                    if (readFramePoint(0)) {
                        target_X += Actor.tmpPoint[0];
                        target_Y += Actor.tmpPoint[1];
                    }
                    target.readFramePoint(0);
                    target.placeAt(target_X - Actor.tmpPoint[0], target_Y - Actor.tmpPoint[1], 0);
                    break;
                }
            case 20:
                clearStateFlags();
                if (target != null)
                    faceTarget(target);
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 25:
                Game.playSoundEffect(25);
                break;
            case 33:
                if (GfxUtil.frameCounter - lastChangeTick > 15 * Actor.fps) {
                    lastActionState = -1;
                }
                // A vehicle not in state 20 plays 198 and skips the link sprites.
                if (target.isVehicle() && !target.isState(20)) {
                    startSequence(198, getAnimLoopsOf(newState));
                    break;
                }
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                buildSprites(Game.sheets[13], 48, true);
                break;
            case 34:
                // Goal 25600 on the near side of the target, at the bottom of its hurt box, for
                // state 34's interpolation.
                setMoveGoal(target.x + (x < target.x ? -1 : 1) * 25600, target.hurtRect[3]);
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 36:
                if (target != null) {
                    target.setState(3);
                    target.startSequence(target.props[6] + 1, 1);
                    int side = Actor.sideOfObstacle(this, 100, false);
                    if (isFacingLeft() && side == 1 || !isFacingLeft() && side == 16)
                        turnAround();
                    Actor le = Actor.spawnEffect(3, target.x, target.y, 31, -1, target.props[6] + 2, Actor.player.layer + 1, 100);
                    le.restartSequence(2, 1, true);
                    if (Actor.player.isFacingLeft()) {
                        le.faceLeft();
                        target.faceLeft();
                    }
                    target = null;
                }
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 37:
                faceTarget(target);
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 38:
                // Kind props[18] == 1 outside the extended view finishes at once and returns
                // before the entry sound and sprite.
                if (held.props[18] == 1) {
                    if (held.x < Game.extendedView[0] || held.x > Game.extendedView[2]) {
                        finishAction();
                        return;
                    }
                    startSequence(127, getAnimLoopsOf(newState));
                } else {
                    startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                }
                Game.playSoundEffect(35);
                faceToward(held.x);
                buildSprites(getAnimation(), 44, false);
                break;
            case 39:
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                // Launching ends the damage buff and the shield.
                clearBuff(0);
                clearBuff(1);
                Game.playSoundEffect(25);
                break;
            case 40:
                if (vars[25] > 2048)
                    vars[25] = 2048;
                setStepSize(-64, -256);
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                computeFrameRange();
                Game.playSoundEffect(34);
                break;
            case 41:
                resetStepAll();
                if (GfxUtil.frameCounter - vars[10] < 10) {
                    setStepSize(0, 512);
                } else {
                    vars[25] = 0;
                }
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 42:
                setStepSize(-64, 256);
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            // No break: state 43 plays its sound, then uses the entry of 44 and 45. State 44
            // coming from anything but 42 plays sequence 133.
            case 43:
                Game.playSoundEffect(23);
            case 44:
            case 45:
                if (isState(45))
                    Game.playSoundEffect(23);
                setStepSize(-128, 256);
                if (isState(44) && prevState != 42) {
                    startSequence(133, getAnimLoopsOf(newState));
                    break;
                }
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 46:
                setStepSize(-64, -256);
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 49:
                vars[0] = 0;
                vars[15] = 0;
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                // The first time in state 49 starts mode 14 with message 6171, unpaused.
                if (!modeActive && !modeDone[14]) {
                    startMode(14, 0, -1, 0, -1);
                    Actor.cutsceneActive = true;
                    Game.messageBox = null;
                    Game.messageBox = new BattleScreen();
                    Game.messageBox.start(3, 6171, -1, -1, -1, 0);
                    pauseTicks = 0;
                }
                break;
            case 58:
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                computeFrameRange();
                break;
            case 62:
                blocked = true;
                computeFrameRange();
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 63:
                vars[15] = 0;
                vars[0] = 12;
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
            case 66:
                startSequence(getStateAnimId(), getStateAnimLoops());
                blocked = true;
                break;
            default:
                startSequence(getAnimIdOf(newState), getAnimLoopsOf(newState));
                break;
        }
        // Combat states rescan the first marked swing frame into vars[16].
        if (isCombatState())
            scanSwingFrame(0);
        stateRan |= isWaiting();
        onStateEntered();
    }

    @Override
    public final void leaveState(int upcoming) {
        // Going to idle from a non-combat state clears the attack cooldown.
        if (!isCombatState() && upcoming == 0) {
            attackCooldown = 0;
        }
        switch (state) {
            case 2:
                // Leaving state 2 with 37 or 38 queued cancels the queue. With 38 queued and
                // another state coming, the zipline is reset and released.
                if (nextState != 38 && nextState != 37) {
                    break;
                }
                if (nextState == 38 && upcoming != 38 && held != null) {
                    held.setState(0);
                    setHeld(null);
                }
                nextState = -1;
                break;
            case 3:
            case 62:
            case 66:
                blocked = false;
                break;
            case 10:
                target = null;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // The combo memory that state 33 reads. Leaving 17 also puts a stunnable target
                // into state 65 and drops the link sprites.
                lastChangeTick = GfxUtil.frameCounter;
                lastActionState = state;
                if (state == 17) {
                    if (target != null && target.isStunnable()) {
                        target.setState(65);
                    }
                    clearSprites();
                }
                break;
            case 33:
            case 38:
                clearSprites();
                // Leaving 38 detaches the held actor and releases it, resetting it to state 0
                // unless it reached state 3.
                if (state == 38 && held != null) {
                    held.detach();
                    if (!held.isState(3)) {
                        held.setState(0);
                    }
                    setHeld(null);
                }
                break;
            case 40:
                pathActive = false;
                break;
            case 49:
                vars[15] = 0;
                vars[0] = 0;
                Game.pickSound(23, 24);
                break;
            case 52:
                // The attachment survives only into the leap (55) and the re-landing (53).
                if (upcoming != 55 && upcoming != 53) {
                    attachedTo = null;
                }
                break;
            case 58:
            case 61:
                if (Actor.overlay != null) {
                    Actor.overlay.destroy();
                    Actor.overlay = null;
                }
                Actor.overlayShown = false;
                break;
            case 69:
                effect = null;
                break;
            case 70:
                counter = 0;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStateEntered() {
        switch (state) {
            case 20:
            case 37:
                Game.playSoundEffect(32);
                break;
            default:
                break;
        }
    }
}
