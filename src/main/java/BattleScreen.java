/**
 * Shows a localized message one character per update and one page of linesPerStep lines at a time,
 * then waits for a key or a tick limit before paging on or closing. State 0 slides a panel in from
 * above or below the screen, while states 2 and 3 play the subView animation and then center the
 * text. init sets the shared static layout and subView and must run before start and draw. After
 * start, update moves phase from 0 (opening) to 2 (typing) to 3 (waiting), back to 2 for each
 * later page, then through 1 (closing) to 5, and draw renders from the same state and phase.
 */
public final class BattleScreen {
    private static int panelX;
    private static int aboveScreenY;
    private static int belowScreenY;
    private static int plainTextX;
    private static int iconWrapWidth;
    private static int panelWidth;
    private static int panelHeight;
    private static int iconWidth;
    private static int iconTextX;
    private static int iconXOffset;
    private static int iconYOffset;
    private static int wrapWidth;
    /**
     * Animation player on sheet 14, created once by init and shared by all instances; states 2 and
     * 3 play its sequence 0 before typing starts.
     */
    private static SpriteManager subView = null;
    /**
     * Created once, from sheet 15, by the first start call that finds that sheet loaded; its
     * origin is reset on every start and it is drawn only after showOverlay is set.
     */
    public static SpriteManager overlay = null;
    public static SpriteSheet boxSheet = null;
    /**
     * Index of the first wrapped line on the current page; paging adds linesPerStep to it.
     */
    private int scrollOffset;
    /**
     * Line being typed: an absolute line index in state 0, but relative to scrollOffset in states
     * 2 and 3.
     */
    private int segmentIndex;
    /**
     * Characters of the current line revealed so far, counted from that line's start.
     */
    private int charIndex;
    /**
     * Length in characters of the current line, taken as the gap between its start and the next
     * line's start, or up to the string's end for the last line.
     */
    private int segmentLength;
    private int maxLineWidth;
    private int textWrapWidth;
    private int labelXOffset;
    /**
     * Slide distance of the state 0 panel, kept between 0 and panelHeight.
     */
    private int scrollPos;
    private int direction;
    private int iconType;
    private int textId;
    /**
     * Copy of the wrap table for text: element 0 holds the line count, followed by five shorts per
     * line, read through SpriteSheet.getLineStart and getLineWidth.
     */
    private short[] lineLayout;
    private String text;
    private int linesPerStep = 3;
    private int textYOffset = 33;
    /**
     * Both stay -1 until start; update and draw act only for states 0, 2 and 3, and isFinished
     * turns true only at phase 5.
     */
    private int state = -1;
    private int phase = -1;
    private SpriteSheet fontRenderer = null;
    /**
     * Set once typing begins in state 0; neither start nor clear resets it.
     */
    private boolean showOverlay = false;
    /**
     * Zero means phase 3 waits for a key; otherwise it waits this many update ticks, counted in
     * tickCount.
     */
    private int maxTicks = 0;
    private int tickCount = 0;

    /**
     * Reads frame geometry from sheet 14 and derives every static layout value; repeated calls
     * recompute the layout but reuse the existing subView. For example, a frame 0 width of 260 on
     * a 240 pixel wide device clamps panelWidth to 240, giving wrapWidth 230.
     */
    static void init() {
        if (boxSheet == null) {
            boxSheet = Game.sheets[14];
            subView = new SpriteManager();
            subView.setAnimation(boxSheet);
        }
        BattleScreen.panelWidth = boxSheet.getFrameWidth(0);
        BattleScreen.panelWidth = BattleScreen.panelWidth > Game.deviceWidth ? Game.deviceWidth : BattleScreen.panelWidth;
        // Two pixels are added to the frame height, and this height is also the full slide
        // distance used by update.
        BattleScreen.panelHeight = boxSheet.getFrameHeight(0) + 2;
        int boundsX = boxSheet.getFrameX(0);
        int boundsY = boxSheet.getFrameY(0);
        // Start positions for the slide. draw offsets them by scrollPos, which runs between 0 and
        // panelHeight.
        BattleScreen.panelX = -boundsX;
        // With scrollPos at panelHeight, the panel drawn from aboveScreenY has its frame top at y
        // 0, and the one drawn from belowScreenY has its frame top at deviceHeight minus
        // panelHeight.
        BattleScreen.aboveScreenY = -(BattleScreen.panelHeight + boundsY);
        BattleScreen.belowScreenY = Game.deviceHeight - boundsY;
        BattleScreen.iconWidth = boxSheet.getFrameWidth(11);
        boundsX = boxSheet.getFrameX(11);
        boundsY = boxSheet.getFrameY(11);
        // The icon sits 5 pixels in from the panel's left edge and 5 pixels above its bottom,
        // measured with frame 7, the first icon frame that draw uses.
        BattleScreen.iconXOffset = 5 - boundsX;
        BattleScreen.iconYOffset = BattleScreen.panelHeight - 5 - boxSheet.getFrameHeight(7) - boundsY;
        BattleScreen.wrapWidth = BattleScreen.panelWidth - 10;
        BattleScreen.plainTextX = 5;
        // With an icon, text starts 10 pixels right of the icon and its wrap width loses the icon
        // width plus 15 pixels of margin; without one, text starts 5 pixels in and wraps at
        // panelWidth minus 10.
        BattleScreen.iconWrapWidth = BattleScreen.panelWidth - BattleScreen.iconWidth - 10 - 5;
        BattleScreen.iconTextX = BattleScreen.iconWidth + 10;
    }

    /**
     * Entering phase 0 plays sound 13, except when Monster.modeId is 0 and a cinematic exists.
     */
    private void setPhase(int p) {
        this.phase = p;
        if (p == 0 && (Monster.modeId != 0 || Game.cinematic == null)) {
            Game.playSoundEffect(13);
        }
    }

    private void loadText() {
        this.scrollOffset = 0;
        this.maxLineWidth = 0;
        this.resetOffsets();
        this.text = Game.getLocalizedString(this.textId);
        // Falls back to sheet 0 when no font is set; start sets sheet 1.
        if (this.fontRenderer == null) {
            this.fontRenderer = Game.sheets[0];
        }
        short[] s = this.fontRenderer.wrapText(this.text, this.textWrapWidth, 0);
        short numLines = s[0];
        // Only the header and numLines entries of five shorts are kept; for example 4 lines give a
        // 21-element array.
        this.lineLayout = new short[numLines * 5 + 1];
        System.arraycopy(s, 0, this.lineLayout, 0, this.lineLayout.length);
        if (numLines > 1) {
            this.segmentLength = SpriteSheet.getLineStart(s, 1) - SpriteSheet.getLineStart(s, 0);
        } else {
            this.segmentLength = this.text.length();
        }
        int i = 0;
        while (i < numLines) { 
        int w = SpriteSheet.getLineWidth(s, i);
            if (w > this.maxLineWidth) {
                this.maxLineWidth = w;
            }
            i++;
        }
        // a backslash starts a 5-character escape that is skipped as a whole
        if (this.text.charAt(this.charIndex) == '\\') {
            this.charIndex += 5;
        }
    }

    private void resetOffsets() {
        this.segmentIndex = 0;
        this.charIndex = 0;
    }

    /**
     * A key press counts only with no pending GUI event, and never in state 3, so state 3 relies
     * on ticks alone for typing and paging.
     */
    private boolean canAdvance() {
        return this.state != 3 && GfxUtil.isKeyPressed()
                && GuiElement.s_pendingEventId == -1;
    }

    /**
     * Prepares a new message and begins the opening phase. A non-positive baseDuration picks a
     * default tick limit: 30 for state 1, 15 for state 3 and 0, meaning wait for a key, otherwise;
     * a positive one is used as given.
     */
    final void start(int state, int textId, int overrideTextId, int direction, int iconType, int baseDuration) {
        // clear lowers the dialog flag along with dropping the old text, so the flag is set again
        // right after.
        this.clear();
        Actor.dialogActive = true;
        this.state = state;
        this.textId = textId;
        this.direction = direction;
        this.iconType = iconType;
        if (baseDuration <= 0) {
            this.maxTicks = 0;
            if (this.state == 1) {
                this.maxTicks = 30;
            } else if (this.state == 3) {
                this.maxTicks = 15;
            }
        } else {
            this.maxTicks = baseDuration;
        }
        this.tickCount = 0;
        this.setPhase(0);
        this.fontRenderer = Game.sheets[1];
        if (Game.sheets[15] != null && overlay == null) {
            BattleScreen.overlay = new SpriteManager();
            BattleScreen.overlay.setAnimation(Game.sheets[15]);
            overlay.startSequence(73, -1);
        }
        this.scrollOffset = 0;
        if (this.iconType != 0) {
            this.textWrapWidth = iconWrapWidth;
            this.labelXOffset = iconTextX;
        } else {
            this.textWrapWidth = wrapWidth;
            this.labelXOffset = plainTextX;
        }
        // The overlay is anchored at the bottom right, using deviceHeight in state 0 and
        // Game.screenHeight otherwise.
        if (overlay != null && state == 0) {
            overlay.setOrigin(Game.deviceWidth, Game.deviceHeight);
        } else if (overlay != null) {
            overlay.setOrigin(Game.deviceWidth, Game.screenHeight);
        }
        // States 0 and 2 pause a running cinematic; nothing in this class resumes it.
        if ((state == 0 || state == 2)
                && Game.cinematic != null && !Game.cinematic.isPaused()) {
            Game.cinematic.pause();
        }
        // States 2 and 3 restart subView, whose finished animation phase 0 waits for; with button
        // controls, state 3 shows overrideTextId instead unless it is -1.
        if (state == 3 || state == 2) {
            subView.startSequence(0, 1);
            if (state == 3
                    && Game.isButtonControls() && overrideTextId != -1) {
                this.textId = overrideTextId;
            }
        }
    }

    /**
     * update calls this only right after setting phase 5, which keeps draw's phase cases from
     * reading the nulled layout.
     */
    final void clear() {
        Actor.dialogActive = false;
        this.fontRenderer = null;
        this.lineLayout = null;
    }

    final boolean isFinished() { return this.phase == 5; }

    final boolean isFinalMode() { return this.state == 3; }

    /**
     * Called once per frame; one call is one tick for typing, timeouts and the slide.
     */
    final void update() {
        if (overlay != null) {
            overlay.advance(GfxUtil.frameTime);
        }
        int visible;
        switch (this.state) {
            case 0: {
                switch (this.phase) {
                    case 0: {
                        // The panel slides 30 pixels per tick; with panelHeight 62 it reaches 30,
                        // 60, then 90 clamped to 62 on the third tick, which starts typing.
                        this.scrollPos += 30;
                        if (this.scrollPos >= panelHeight) {
                            this.scrollPos = panelHeight;
                            this.setPhase(2);
                            this.loadText();
                        }
                        // Lines per page and the text's y offset depend on Game.currentLanguage. They
                        // are set on every slide-in tick, including the tick that loads the text.
                        if (Game.currentLanguage == 17) {
                            this.linesPerStep = 3;
                            this.textYOffset = 40;
                            break;
                        }
                        if (Game.currentLanguage == 15
                                || Game.currentLanguage == 16) {
                            this.linesPerStep = 2;
                            this.textYOffset = 55;
                            break;
                        }
                        if (Game.currentLanguage == 10) {
                            this.linesPerStep = 4;
                            this.textYOffset = 33;
                            break;
                        }
                        this.linesPerStep = 3;
                        this.textYOffset = 33;
                        break;
                    }
                    case 1: {
                        // Closing slides the panel back 30 pixels per tick; at 0 the message is
                        // finished and cleared.
                        this.scrollPos -= 30;
                        if (this.scrollPos > 0) break;
                        this.scrollPos = 0;
                        this.setPhase(5);
                        this.clear();
                        break;
                    }
                    case 2: {
                        // Typing in state 0 turns on the overlay drawing.
                        if (this.state == 0) {
                            this.showOverlay = true;
                        }
                        // Each tick reveals one more character; a backslash at the new position
                        // skips its 5-character escape at once.
                        ++this.charIndex;
                        if (this.text.charAt(SpriteSheet.getLineStart(this.lineLayout, this.segmentIndex) + this.charIndex) == '\\') {
                            this.charIndex += 5;
                        }
                        // The line completes when charIndex reaches segmentLength minus 1 or a key
                        // is pressed, so a 12-character line takes 11 ticks.
                        if (this.charIndex < this.segmentLength - 1 && !this.canAdvance()) break;
                        ++this.segmentIndex;
                        this.charIndex = 0;
                        if (this.canAdvance()) {
                            Game.playSoundEffect(7);
                        }
                        // segmentIndex here counts lines from the start of the text, so typing
                        // ends after the last line of the whole text.
                        if (this.segmentIndex >= this.lineLayout[0]) {
                            this.setPhase(3);
                            break;
                        }
                        if (this.segmentIndex == this.lineLayout[0] - 1) {
                            this.segmentLength = Game.getLocalizedString(this.textId).length() - SpriteSheet.getLineStart(this.lineLayout, this.lineLayout[0] - 1);
                            break;
                        }
                        this.segmentLength = SpriteSheet.getLineStart(this.lineLayout, this.segmentIndex + 1) - SpriteSheet.getLineStart(this.lineLayout, this.segmentIndex);
                        break;
                    }
                    case 3: {
                        ++this.tickCount;
                        // Proceeds only when maxTicks is 0 and a key is pressed, or maxTicks is
                        // set and tickCount has reached it; with maxTicks 30 that is the 30th tick
                        // of phase 3.
                        if ((this.maxTicks != 0
                                || !this.canAdvance())
                                && (this.maxTicks == 0
                                || this.tickCount < this.maxTicks)) break;
                        if (this.maxTicks == 0 && this.canAdvance()) {
                            Game.playSoundEffect(7);
                        }
                        // Closes when the remaining lines fit on this page, else moves down a page
                        // and types it: 7 lines at 3 per page go to offsets 3 and 6, then close.
                        if (this.lineLayout[0] <= this.scrollOffset + this.linesPerStep) {
                            this.setPhase(1);
                        } else {
                            this.scrollOffset += this.linesPerStep;
                            this.resetOffsets();
                            this.setPhase(2);
                            this.tickCount = 0;
                        }
                    }
                }
                return;
            }
            case 2: 
            case 3: {
                switch (this.phase) {
                    case 0: {
                        // Typing waits for the subView animation started in start to finish.
                        if (subView != null) {
                            subView.advance(GfxUtil.frameTime);
                        }
                        if (!subView.isFinished()) break;
                        this.setPhase(2);
                        this.loadText();
                        break;
                    }
                    case 1: {
                        // States 2 and 3 close at once, with no slide.
                        this.setPhase(5);
                        this.clear();
                        break;
                    }
                    case 2: {
                        ++this.charIndex;
                        // Here the line index is scrollOffset plus segmentIndex.
                        if (this.text.charAt(SpriteSheet.getLineStart(this.lineLayout, this.scrollOffset + this.segmentIndex) + this.charIndex) == '\\') {
                            this.charIndex += 5;
                        }
                        if (this.charIndex < this.segmentLength - 1 && !this.canAdvance()) break;
                        ++this.segmentIndex;
                        this.charIndex = 0;
                        // Lines on this page: linesPerStep or the remainder, so 7 lines with
                        // offset 6 leave 1.
                        visible = this.lineLayout[0] - this.scrollOffset > this.linesPerStep ? this.linesPerStep : this.lineLayout[0] - this.scrollOffset;
                        if (this.segmentIndex >= visible) {
                            this.setPhase(3);
                            break;
                        }
                        // The last line of the whole text runs to the string's end.
                        if (this.scrollOffset + this.segmentIndex >= this.lineLayout[0] - 1) {
                            this.segmentLength = Game.getLocalizedString(this.textId).length() - SpriteSheet.getLineStart(this.lineLayout, this.lineLayout[0] - 1);
                            break;
                        }
                        this.segmentLength = SpriteSheet.getLineStart(this.lineLayout, this.scrollOffset + this.segmentIndex + 1) - SpriteSheet.getLineStart(this.lineLayout, this.scrollOffset + this.segmentIndex);
                        break;
                    }
                    case 3: {
                        // In state 3 an inactive Monster mode requests closing, though later steps
                        // of this tick may still page on and set phase 2.
                        if (this.state == 3 && !Monster.isModeActive()) {
                            this.setPhase(1);
                        }
                        ++this.tickCount;
                        if ((this.maxTicks != 0
                                || !this.canAdvance())
                                && (this.maxTicks == 0
                                || this.tickCount < this.maxTicks)) break;
                        if (this.maxTicks == 0 && this.canAdvance()) {
                            Game.playSoundEffect(7);
                        }
                        if (this.lineLayout[0] <= this.scrollOffset + this.linesPerStep) {
                            // On the last page, the box stays open while a Monster mode other than
                            // 21 is active, or while the key-or-timeout test fails.
                            if (Monster.isModeActive()
                                    && Monster.modeId != 21 || (this.maxTicks != 0
                                    || !this.canAdvance()) && (this.maxTicks == 0
                                    || this.tickCount < this.maxTicks)) break;
                            this.setPhase(1);
                            break;
                        }
                        this.scrollOffset += this.linesPerStep;
                        this.resetOffsets();
                        this.setPhase(2);
                        this.tickCount = 0;
                    }
                }
                return;
            }
        }
    }

    final void draw() {
        if (this.fontRenderer != null) {
            this.fontRenderer.setCurrentPalette(1);
        }
        int centerX;
        int centerY;
        int charEnd;
        int lineStart;
        int originY;
        switch (this.state) {
            case 0: {
                // Direction 1 moves down from aboveScreenY, and any other direction moves up from
                // belowScreenY, both by scrollPos.
                int drawY = this.direction == 1 ? aboveScreenY + this.scrollPos : belowScreenY - this.scrollPos;
                // Frame 0 is the panel; its frame offsets give the origin that icon and text
                // positions are measured from.
                boxSheet.drawSprite(GfxUtil.graphics, 0, panelX, drawY, 0);
                centerX = panelX + boxSheet.getFrameX(0);
                originY = drawY + boxSheet.getFrameY(0);
                if (this.iconType != 0) {
                    // Icon frames start at 7, so iconType 1 draws frame 7 and iconType 2 frame 8.
                    boxSheet.drawSprite(GfxUtil.graphics, 7 + (this.iconType - 1), centerX + iconXOffset, originY + iconYOffset, 0);
                }
                switch (this.phase) {
                    case 2: {
                        // The revealed text runs from the first line's start to the current
                        // character and is rewrapped each frame.
                        lineStart = SpriteSheet.getLineStart(this.lineLayout, 0);
                        charEnd = SpriteSheet.getLineStart(this.lineLayout, this.segmentIndex) + this.charIndex;
                        String sub = Game.getLocalizedString(this.textId).substring(lineStart, charEnd);
                        short[] lw = this.fontRenderer.wrapText(sub, this.textWrapWidth, 0);
                        // When the revealed text wraps past one page, the view jumps to the last
                        // linesPerStep lines of the full layout.
                        if (lw[0] > this.linesPerStep) {
                            this.scrollOffset = this.lineLayout[0] - this.linesPerStep;
                        }
                        this.fontRenderer.drawWrappedString(GfxUtil.graphics, sub, lw, centerX + this.labelXOffset, originY + this.textYOffset, this.scrollOffset, this.linesPerStep, 20);
                        break;
                    }
                    case 3: {
                        // Waiting draws the whole string, rewrapped, from the current page offset.
                        short[] v = this.fontRenderer.wrapText(Game.getLocalizedString(this.textId), this.textWrapWidth, 0);
                        this.fontRenderer.drawWrappedString(GfxUtil.graphics, Game.getLocalizedString(this.textId), v, centerX + this.labelXOffset, originY + this.textYOffset, this.scrollOffset, this.linesPerStep, 20);
                    }
                }
                break;
            }
            case 2: 
            case 3: {
                // subView is centered on the screen, shifted down by frame 6's y offset, which
                // also places the text.
                centerX = Game.deviceWidth >> 1;
                centerY = Game.deviceHeight >> 1;
                originY = boxSheet.getFrameY(6);
                subView.setOrigin(centerX, centerY + originY);
                subView.render();
                switch (this.phase) {
                    case 2: {
                        lineStart = SpriteSheet.getLineStart(this.lineLayout, 0);
                        charEnd = SpriteSheet.getLineStart(this.lineLayout, this.segmentIndex) + this.charIndex;
                        String sub2 = this.text.substring(lineStart, charEnd);
                        short[] lw = this.fontRenderer.wrapText(sub2, this.textWrapWidth, 0);
                        if (lw[0] > this.linesPerStep) {
                            this.scrollOffset = this.lineLayout[0] - this.linesPerStep;
                        }
                        // Text is centered by half the widest line: on a 240 pixel screen with
                        // maxLineWidth 100 it starts at x 70.
                        this.fontRenderer.drawWrappedString(GfxUtil.graphics, sub2, lw, centerX - (this.maxLineWidth >> 1), centerY + originY, this.scrollOffset, this.linesPerStep, 6);
                        break;
                    }
                    case 3: {
                        short[] v2 = this.fontRenderer.wrapText(this.text, this.textWrapWidth, 0);
                        this.fontRenderer.drawWrappedString(GfxUtil.graphics, Game.getLocalizedString(this.textId), v2, centerX - (this.maxLineWidth >> 1), centerY + originY, this.scrollOffset, this.linesPerStep, 6);
                    }
                }
            }
        }
        // The overlay is drawn last, over the box.
        if (this.showOverlay && overlay != null) {
            overlay.render();
        }
    }
}
