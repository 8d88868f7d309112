/**
 * Builds and runs menu, popup and in-game HUD screens from layout tables. loadGroup reads a
 * group's rows of shorts from the pack and caches them. buildGroup turns each row into a
 * GuiElement whose type, position, flags, sprite sheet and touch event come from that row.
 * handleScreen drives every screen in four phases: enter (load the group and fill in texts and
 * states), update (touch tests and the per-element move, scale, alpha, slide, clip and count
 * events), draw, and leave (release). Touch results go into static pending fields that only the
 * first triggering element in a frame can set; the draw phase hands them to Game.handleCommand and
 * then clears them. getElement resolves indices against s_activeGroup, so the screen's group must
 * be active before any lookup; popups stack by layer in s_popupParams and, while open, are the
 * only group updated.
 */
public final class GuiElement implements Constants
{
    /**
     * s_layoutCache and s_elements are both sized by this, so every group number passed to the
     * loaders must be 0 to 19.
     */
    private static final int MAX_GROUPS        = 20;

    /**
     * Bounds of the tooltip that is open, set by showItemTooltip and cleared by hideTooltips and
     * when screen 26 is left. While set, a release inside it clears the touched element's event
     * data instead of posting its event, except for event 20.
     */
    private static int[] s_tooltipRect;
    /**
     * True while at least one popup layer is open; updateGroup then updates only the top popup's
     * group, so the screen below gets no input.
     */
    public  static boolean s_inPopup             = false;
    /**
     * One-shot request: the next hudEvent 6 plays the money icon animation once and then clears
     * this.
     */
    public  static boolean s_animateMoneyIcon;

    // raw layout data (short[][]) of every loaded group
    private static Object[] s_layoutCache        = new Object[MAX_GROUPS];
    /**
     * Built elements per group, null when the group is not built or has been released; an
     * element's position in its inner array equals its m_index.
     */
    private static GuiElement[][] s_elements     = new GuiElement[MAX_GROUPS][];
    /**
     * Element that posted the current pending event; showItemTooltip reads its index to find the
     * tooltip slot.
     */
    private static GuiElement s_eventSource      = null;
    /**
     * The type 117 element from the most recent build. Its raw fields 9 and 10 hold the element
     * ids of the first and last scrolled element, which buildGroup converts into indices stored in
     * fields 1 and 2; m_eventType[4] holds the drag delta for the current frame.
     */
    private static GuiElement s_scrollTarget     = null;
    /**
     * Clip area for scrolled content, found on screen 6 from the scroll target's raw field 11. Its
     * raw fields 2, 3, 6 and 7 are read as x, y, width and height.
     */
    private static GuiElement s_scrollViewport   = null;
    /**
     * Group that getElement indexes into; -1 between screens, which makes any getElement call fail
     * with an index error.
     */
    private static int s_activeGroup             = -1;
    /**
     * Event posted by update during the update phase and passed to Game.handleCommand in the draw
     * phase, after which it is reset to -1. While it is not -1, no other element can post.
     */
    public  static int s_pendingEventId          = -1;
    /**
     * Parameter posted with s_pendingEventId, taken from the touched element's raw field 15.
     */
    public  static int s_pendingEventParam           = -1;
    /**
     * Level parameter saved when flyTo animates the panel in. The non-animated flyTo restores it
     * into s_pendingEventParam so the panel can be rebuilt on return to level select.
     */
    private static int s_savedEventParam             = -1;
    /**
     * When true, entering screen 22 from state 26 with a saved parameter reopens the level panel
     * at once without animation.
     */
    static boolean s_reopenLevelPanel                 = false;
    /**
     * Cleared each time the results screen (24) is entered.
     */
    static boolean s_skillMessageShown                   = false;
    /**
     * Index of the top popup layer, -1 when none is open. Each show call increments it and
     * closePopup decrements it; s_popupParams has two rows, so at most two layers fit.
     */
    private static int s_popupLayer   = -1;
    /**
     * Per layer: [0] the group drawn and updated for the popup, [1] and [2] text ids, [3] and [4]
     * the event ids given to its buttons, [5] cleared on close.
     */
    private static int[][] s_popupParams= new int[2][6];
    /**
     * Optional label per layer; when set, it replaces the body text of the popup.
     */
    private static String[] s_popupLabels= new String[2];
    /**
     * Makes refreshLevelSelect play the unlock animation on the button of level
     * Game.unlockedGroups; reset after one refresh.
     */
    static boolean s_levelJustUnlocked           = false;

    /**
     * Number of items in each upgrade section; each item takes five consecutive elements.
     */
    private static final int[] SECTION_ITEM_COUNTS = {5, 4, 3};
    /**
     * Tab element per section. The header is tab + 1 and items start at tab + 2, so section 0
     * items occupy 10 to 34 and end just before its tooltips at 35.
     */
    private static final int[] SECTION_TABS = {8, 50, 84};
    /**
     * First tooltip element per section, three per item, so section 1 tooltips run from 72 to 83.
     * hideSectionItems also uses these values as the end of each section's item range.
     */
    private static final int[] SECTION_TOOLTIPS = {35, 72, 101};
    /**
     * Tutorial tooltips start here, three elements per tutorial item.
     */
    private static final int[] TUTORIAL_TOOLTIPS = {128};
    /**
     * Number of tutorial tooltip items per section; only section 0 has an entry, so only section 0
     * may be passed where these are used.
     */
    private static final int[] TUTORIAL_TOOLTIP_COUNTS = {3};

    /**
     * Current tutorial step, 0 to 6 while running and -1 once checkTutorial finds the tutorial not
     * applicable or resetUpgradeMenu ends it.
     */
    public  static int s_tutorialStep            = 0;
    /**
     * Mirrors the last checkTutorial result; drawFill draws background fills only while it is
     * true.
     */
    public  static boolean s_tutorialActive      = false;
    /**
     * Shared by two screens. On the HUD it holds the player's hp from the previous frame; on the
     * results screen it holds the results bar's right edge from the previous frame.
     */
    public  static int s_lastMeterPos            = 0;
    /**
     * Lets sound 27 play once each time the combo gauge fills; rearmed when the gauge drops below
     * its threshold.
     */
    private static boolean s_meterSoundArmed         = true;

    /**
     * One row per level, indexed by Game.findGroup. Fields 0 to 2 are ascending score thresholds,
     * each paying the coin reward in field 4 to 6 when reached; field 3 is the score at which the
     * results bar is full.
     */
    private static final int[][] LEVEL_RANGES = {
        {2000, 6000, 8000, 10000, 50, 75, 100},
        {2000, 6900, 8900, 9500, 50, 75, 100},
        {2000, 10000, 14000, 20000, 100, 125, 150},
        {2000, 9000, 12000, 19000, 100, 125, 150},
        {2000, 9000, 12000, 18000, 100, 125, 150},
        {2000, 7000, 9000, 15000, 100, 125, 150},
        {2000, 12000, 13000, 15000, 100, 150, 200},
        {2000, 10000, 11000, 15000, 100, 150, 200},
    };

    /**
     * Position of this element in its group's array, set after the row is built; the relative
     * lookups used in the tutorial and menus (m_index + 1 and so on) depend on it.
     */
    private int m_index;
    /**
     * Current x on screen, starting at raw field 2. computeAnchor and the move events shift it;
     * hit areas are rebuilt from it by updateHitArea.
     */
    private int m_offsetX;
    private int m_offsetY;
    /**
     * Hidden elements skip both update and draw, but a hidden element that ends a scroll range
     * still restores the clip in draw.
     */
    private boolean m_active;
    private SpriteSheet m_spriteSheet;
    /**
     * Frame drawn by types 113 and 115; -1 draws nothing. resetFrame sets it from raw field 8, and
     * the pressed state swaps it to raw field 9.
     */
    private int m_heldId;
    /**
     * Base animation for types 114 and 116, taken from raw field 8 at build and offset by callers
     * for variant looks.
     */
    private int m_animId;
    /**
     * Palette applied while drawing; layout values of 0 or below become 0.
     */
    private int m_palette;
    /**
     * Anchor bits from computeAnchor, used only when text is drawn.
     */
    private int m_anchor;
    /**
     * Four corners as x, y pairs in screen space, used instead of m_hitBox when the frame's first
     * module is a polygon.
     */
    private int[] m_hitPolygon;
    /**
     * 0 idle, 1 pressed, 2 held during a drag, 3 released inside, 4 dragged out with flag 7.
     * refreshLanguage reads state 3 to keep the just-touched language button's look.
     */
    int m_touchState;
    /**
     * Left, top, right, bottom of the touch area after Actor.normalizeRect; null makes the element
     * untouchable.
     */
    int[] m_hitBox;
    /**
     * Private copy of the layout row, so edits such as event ids written into field 14 do not
     * reach the cached layout. Field 0 is the type, 1 the id, 2 and 3 the position, 4 the flags, 6
     * the sheet, 7 the palette and 8 the base frame, animation or text id; later fields depend on
     * type.
     */
    private short[] m_rawData;
    /**
     * Slot 0 is the running event kind: -1 none, 0 move, 1 scale, 2 alpha, 3 background fill, 4
     * clip, 5 slide, 6 wait for animation end, 7 count. The scroll container gets five slots so
     * slot 4 can carry the drag delta.
     */
    private int[] m_eventType;
    /**
     * Slots 0 to 2 hold the completion action and its two targets for fireEvent; slots from 3 on
     * belong to the running event kind.
     */
    private int[] m_eventData;
    /**
     * Marquee state for text that does not fit: [3] scroll offset, [4] frames between steps, [5]
     * and [6] box origin, [7] text width, [8] text height, [9] countdown to the next step.
     */
    private int[] m_scrollData;
    /**
     * Layout flag bits. Bit 0 hides the element at build; bits 1 to 4 pick the text anchor; bits 5
     * to 7 choose when a touch posts its event and also select scrolling and blinking for text;
     * bit 8 turns off press feedback; bit 9 marks a disabled control.
     */
    private long m_flags;
    private int m_type;
    private int m_elementId;
    /**
     * Percentages; 100 means no scale or alpha effect is applied when drawing.
     */
    private int m_scale         = 100;
    private int m_alpha         = 100;
    /**
     * Created on the first setAnimation and bound to m_spriteSheet; null until then.
     */
    private SpriteManager m_sprite = null;
    private String m_objectText = null;

    /**
     * Only types 115, 116 and 117 carry a touch event: type 117 keeps it in raw field 8, the
     * others in field 14. Every other type gets -1.
     */
    private int getEventId()
    {
        return (m_type != 115 && m_type != 116 && m_type != 117) ? -1 : (m_type == 117 ? m_rawData[8] : m_rawData[14]);
    }

    /**
     * Types 115 and 116 keep their parameter in raw field 15; the scroll container 117 has none.
     * Any other type is logged and returns -1.
     */
    private int getEventParam()
    {
        short param;
        if (m_type != 115 && m_type != 116 && m_type != 117)
        {
            GfxUtil.log("cannot be here!!! DO NOT HAVE TOUCH EVENT INDEX!!!  type : " + m_type);
            param = -1;
        }
        else
        {
            param = m_type == 117 ? -1 : m_rawData[15];
        }

        return param;
    }

    /**
     * Press feedback, skipped for flag 8 and for event 20. A pressed frame or animation in raw
     * field 9 is shown when set; otherwise the element grows to 110% through startPressScale,
     * unless a scale event is already running.
     */
    private void showPressed()
    {
        if (!checkFlagBit(8) && getEventId() != 20)
        {
            if (m_type == 115)
            {
                if (m_rawData[9] != -1)
                {
                    m_heldId = m_rawData[9];
                }
                else if (!hasEventType(1))
                {
                    startPressScale();
                }
            }
            else if (m_rawData[9] != -1)
            {
                setAnimation(m_rawData[9], -1);
            }
            else if (!hasEventType(1))
            {
                startPressScale();
            }
        }
    }

    /**
     * Undoes showPressed: the frame returns to raw field 8, or the base animation restarts, or the
     * scale returns to 100. The scale is left alone while a scale event runs, so an entry or pop
     * animation is not cut short.
     */
    private void showReleased()
    {
        if (m_type == 115)
        {
            if (m_rawData[9] != -1)
            {
                resetFrame();
            }
            else if (!hasEventType(1))
            {
                m_scale = 100;
                clearEventData();
            }
        }
        else if (m_rawData[9] != -1)
        {
            resetAnimation();
        }
        else if (!hasEventType(1))
        {
            m_scale = 100;
            clearEventData();
        }
    }

    /**
     * Shows raw field 8 as the current frame; setFrame only writes field 8, so it needs this call
     * to take effect.
     */
    private void resetFrame()
    {
        if (m_type == 115 || m_type == 113)
        {
            m_heldId = m_rawData[8];
        }
    }

    /**
     * Restarts the base animation; flag 4 selects a loop argument of -1, otherwise 1.
     */
    private void resetAnimation()
    {
        if (m_sprite != null)
        {
            setAnimation(m_animId, checkFlagBit(4) ? -1 : 1);
        }
    }

    /**
     * Returns the current frame's rectangle at the element's position; callers read it as left,
     * top, right, bottom. Animated types measure frame 0 of the current sequence; text and other
     * types return all zeros.
     */
    private int[] getBounds()
    {
        int[] rect = new int[4];
        if (m_type != 116 && m_type != 114)
        {
            if (m_type == 115 || m_type == 113)
            {
                m_spriteSheet.getFrameBoundsAt(rect, m_heldId, m_offsetX, m_offsetY, 0);
            }
        }
        else if (m_sprite != null)
        {
            SpriteSheet ss = m_sprite.getAnimation();
            ss.getFrameBoundsAt(rect, ss.getAnimFrame(m_sprite.getSequence(), 0), m_offsetX, m_offsetY, 0);
        }

        return rect;
    }

    /**
     * Ends the scroll clip at the last element of the scroll range, whose id is in the target's
     * raw field 10; draw opens the clip at the first element.
     */
    private void restoreClip()
    {
        if (s_scrollTarget != null && m_elementId == s_scrollTarget.m_rawData[10])
        {
            GfxUtil.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
    }

    private void draw()
    {
        // The first element of the scroll range clips drawing to the viewport until restoreClip
        // runs at the last one, so every element between them in group order is clipped.
        if (s_scrollTarget != null && m_elementId == s_scrollTarget.m_rawData[9] && s_scrollViewport != null)
        {
            GfxUtil.setClip(s_scrollViewport.m_rawData[2], s_scrollViewport.m_rawData[3], s_scrollViewport.m_rawData[6], s_scrollViewport.m_rawData[7]);
        }

        // A hidden last element must still reset the clip, or the viewport clip would carry over
        // to the rest of the group.
        if (!m_active)
        {
            restoreClip();
        }

        if (m_active)
        {
            // Saved so the temporary clip of a clip or slide event can be undone once this element
            // is drawn.
            int clipX = GfxUtil.getClipX(GfxUtil.graphics);
            int clipY = GfxUtil.getClipY(GfxUtil.graphics);
            int clipW = GfxUtil.getClipWidth(GfxUtil.graphics);
            int clipH = GfxUtil.getClipHeight(GfxUtil.graphics);

            // Clip and slide events store a left, top, right, bottom rectangle in slots 3 to 6;
            // setClip needs width and height, so the corners are subtracted.
            if (hasEventType(4) || hasEventType(5))
            {
                GfxUtil.setClip(m_eventData[3], m_eventData[4], m_eventData[5] - m_eventData[3], m_eventData[6] - m_eventData[4]);
            }

            switch (m_type)
            {
            case 112:
            {
                // Text needs a sheet with a character map and a string; without them nothing is
                // drawn.
                if (m_spriteSheet != null && m_spriteSheet.getCharMap() != null && m_objectText != null)
                {
                    int oldPalette = m_spriteSheet.getCurrentPalette();

                    m_spriteSheet.setCurrentPalette(m_palette);

                    if (m_alpha != 100)
                    {
                        GfxUtil.beginEffect(12);
                        // Alpha percent is scaled to 0 to 255, so 50% gives 127.
                        GfxUtil.setEffectParam(12, 1, 255 * m_alpha / 100);
                    }

                    int offset = 0;
                    int offsetY = 0;

                    int textClipX = GfxUtil.getClipX(GfxUtil.graphics);
                    int textClipY = GfxUtil.getClipY(GfxUtil.graphics);
                    int textClipW = GfxUtil.getClipWidth(GfxUtil.graphics);
                    int textClipH = GfxUtil.getClipHeight(GfxUtil.graphics);

                    boolean clipped = false;
                    m_scale = 100;
                    short wordInfos[];
                    // Marquee text is clipped to its box (origin from scroll slots 5 and 6, size
                    // from raw fields 9 and 10) intersected with the current clip. Example: box x
                    // 100, width 50, clip 0 to 120 gives dst x 100 and width 20; a box fully
                    // outside gives width 0.
                    if (m_scrollData != null)
                    {
                        if (Game.debugFlags[14])
                        {
                            GfxUtil.setColor(65280);
                            GfxUtil.drawRect(m_scrollData[5], m_scrollData[6], m_rawData[9], m_rawData[10]);
                        }
                        int dst[] = new int[4];
                        dst[0] = m_scrollData[5];
                        dst[1] = m_scrollData[6];
                        dst[2] = m_scrollData[5] + m_rawData[9];
                        dst[3] = m_scrollData[6] + m_rawData[10];
                        dst[0] = dst[0] < textClipX ? textClipX : dst[0];
                        dst[2] = dst[2] > textClipX + textClipW ? textClipX + textClipW : dst[2];
                        dst[1] = dst[1] < textClipY ? textClipY : dst[1];
                        dst[3] = dst[3] > textClipY + textClipH ? textClipY + textClipH : dst[3];
                        dst[2] = (dst[2] - dst[0]) > 0 ? (dst[2] - dst[0]) : 0;
                        dst[3] = (dst[3] - dst[1]) > 0 ? (dst[3] - dst[1]) : 0;

                        clipped = true;
                        // Wraps at the measured text width in slot 7 instead of the box width, so
                        // a horizontal marquee stays on one line.
                        wordInfos = m_spriteSheet.wrapText(m_objectText, m_scrollData[7], m_rawData[10]);
                        // Flag 5 scrolls vertically, so both axes are clipped and the offset
                        // applies to y; otherwise only x is clipped to the box and the offset
                        // applies to x.
                        if (checkFlagBit(5))
                        {
                            GfxUtil.setClip(dst[0], dst[1], dst[2], dst[3]);
                            offsetY = m_scrollData[3];
                        }
                        else
                        {
                            GfxUtil.setClip(dst[0], textClipY, dst[2], textClipH);
                            offset = m_scrollData[3];
                        }
                    }
                    else
                    {
                        wordInfos = m_spriteSheet.wrapText(m_objectText, m_rawData[9], m_rawData[10]);
                    }

                    if (checkFlagBit(7))
                    {
                        // Blinking text shows only when Game.frameCounter % 16 is 9 to 15, which is 7
                        // frames of every 16.
                        if (Game.frameCounter % 16 > 8)
                        {
                            m_spriteSheet.drawWrappedString(GfxUtil.graphics, m_objectText, wordInfos, m_offsetX + offset, m_offsetY + offsetY, 0, -1, m_anchor);
                        }
                    }
                    else if (m_scale != 100)
                    {
                        m_spriteSheet.drawStringScaled(GfxUtil.graphics, m_objectText, m_offsetX + offset, m_offsetY + offsetY, m_anchor, m_scale);
                    }
                    else
                    {
                        m_spriteSheet.drawWrappedString(GfxUtil.graphics, m_objectText, wordInfos, m_offsetX + offset, m_offsetY + offsetY, 0, -1, m_anchor);
                    }

                    // The sheet is shared between elements, so its previous palette is put back.
                    m_spriteSheet.setCurrentPalette(oldPalette);

                    if (m_alpha != 100 || m_scale != 100)
                    {
                        GfxUtil.endEffects();
                    }

                    // Restores the clip saved before the marquee clip was applied.
                    if (clipped)
                    {
                        GfxUtil.setClip(textClipX, textClipY, textClipW, textClipH);
                    }
                }
                break;
            }

            case 113:
            case 115:
            {
                if (m_spriteSheet != null)
                {
                    // A background fill is drawn before the frame and a foreground fill after it;
                    // drawFill picks the pass from the fill's stored flag.
                    drawFill(false);
                    int oldPalette = m_spriteSheet.getCurrentPalette();
                    m_spriteSheet.setCurrentPalette(m_palette);

                    // A frame of -1 draws nothing, but both fill passes still run.
                    if (m_heldId != -1)
                    {
                        if (m_scale != 100 || m_alpha != 100)
                        {
                            // Effect 18 scales and effect 12 sets alpha; a single endEffects call
                            // after the frame closes whichever were begun.
                            if (m_scale != 100)
                            {
                                GfxUtil.beginEffect(18);
                                GfxUtil.setScale(m_scale);
                            }
                            if (m_alpha != 100)
                            {
                                GfxUtil.beginEffect(12);
                                GfxUtil.setEffectParam(12, 1, 255 * m_alpha / 100);
                            }
                        }

                        m_spriteSheet.drawFrame(GfxUtil.graphics, m_heldId, m_offsetX, m_offsetY, 0);

                        if (m_scale != 100 || m_alpha != 100)
                        {
                            GfxUtil.endEffects();
                        }
                    }

                    m_spriteSheet.setCurrentPalette(oldPalette);
                    drawFill(true);
                }
                break;
            }

            case 114:
            case 116:
            {
                if (m_sprite != null)
                {
                    drawFill(false);
                    if (m_sprite.getAnimation() != null)
                    {
                        m_sprite.setPalette(m_palette);
                        // Without scale or alpha the sprite renders directly; otherwise overrides
                        // are set for this render and reset to -1 right after, so they do not stay
                        // on the sprite.
                        if (m_scale == 100 && m_alpha == 100)
                        {
                            m_sprite.render();
                        }
                        else
                        {
                            if (m_scale != 100)
                            {
                                m_sprite.setScaleOverride(m_scale);
                            }
                            if (m_alpha != 100)
                            {
                                m_sprite.setAlphaOverride(255 * m_alpha / 100);
                            }

                            m_sprite.render();
                            m_sprite.setScaleOverride(-1);
                            m_sprite.setAlphaOverride(-1);
                        }
                        drawFill(true);
                    }
                }
                break;
            }

            default:
                break;
            }

            // Puts back the clip saved on entry; in debug mode the event rectangle is outlined in
            // green.
            if (hasEventType(4) || hasEventType(5))
            {
                GfxUtil.setClip(clipX, clipY, clipW, clipH);
                if (Game.debugFlags[14])
                {
                    GfxUtil.setColor(65280);
                    GfxUtil.drawRect(m_eventData[3], m_eventData[4], m_eventData[5] - m_eventData[3], m_eventData[6] - m_eventData[4]);
                }
            }

            // Debug overlay: hit boxes are drawn as rectangles and polygons as four edges, the
            // last edge closing corner 3 back to corner 0.
            if (Game.debugFlags[14])
            {
                GfxUtil.setColor(0xffff00);
                if (m_hitBox != null)
                {
                    GfxUtil.drawRect(m_hitBox[0], m_hitBox[1], m_hitBox[2] - m_hitBox[0], m_hitBox[3] - m_hitBox[1]);
                }
                else if (m_hitPolygon != null)
                {
                    for (int i = 0; i < 6; i += 2)
                    {
                        GfxUtil.drawLine(m_hitPolygon[i], m_hitPolygon[i + 1], m_hitPolygon[i + 2], m_hitPolygon[i + 3]);
                    }
                    GfxUtil.drawLine(m_hitPolygon[6], m_hitPolygon[7], m_hitPolygon[0], m_hitPolygon[1]);
                }

                // Type 118 has no sprite, so debug mode marks its position with a small square.
                if (m_type == 118)
                {
                    GfxUtil.fillRect(m_offsetX, m_offsetY, 5, 5);
                }
            }
            // Covers the case where this element closes the scroll range after being drawn.
            restoreClip();
        }
    }

    /**
     * Rebuilds message group 6 from the top layer's parameters: texts 1 and 2 go to elements 5 and
     * 6, events 3 and 4 go to buttons 1 and 3, and a label replaces element 6's text. showMessage
     * uses it, and so does closePopup when a lower layer becomes the top one.
     */
    private static void rebuildMessagePopup()
    {
        loadGroup(6, true, true, true);
        GuiElement background = s_elements[6][0];
        // Confirm events 106 and 31 switch the background element to frame 0.
        if (s_popupParams[s_popupLayer][3] == 106 || s_popupParams[s_popupLayer][3] == 31)
        {
            background.m_heldId = 0;
        }
        if (s_popupParams[s_popupLayer][1] != -1)
        {
            s_elements[6][5].setText(Game.getLocalizedString(s_popupParams[s_popupLayer][1]));
        }
        if (s_popupParams[s_popupLayer][2] != -1)
        {
            s_elements[6][6].setText(Game.getLocalizedString(s_popupParams[s_popupLayer][2]));
        }
        // Hit areas are built only for touchable event ids, so after each event id is written the
        // hit area is rebuilt.
        s_elements[6][1].m_rawData[14] = (short) s_popupParams[s_popupLayer][3];
        s_elements[6][3].m_rawData[14] = (short) s_popupParams[s_popupLayer][4];
        s_elements[6][1].updateHitArea();
        s_elements[6][3].updateHitArea();
        if (s_popupLabels[s_popupLayer] != null)
        {
            s_elements[6][6].setText(s_popupLabels[s_popupLayer]);
        }
        // Puts a full-screen fill behind element 0.
        background.setBackground(Integer.MIN_VALUE, Game.screenWidth, Game.screenHeight, false);
    }

    /**
     * Sheet index comes from raw field 6. Indices 3 and 4 always resolve to sheet 2; any other
     * missing sheet is loaded from pack "/4" first. An index outside Game.sheets leaves
     * m_spriteSheet unset.
     */
    private void loadSprite()
    {
        if (m_rawData[6] >= 0 && m_rawData[6] < Game.sheets.length)
        {
            if (Game.sheets[m_rawData[6]] == null && m_rawData[6] != 3 && m_rawData[6] != 4)
            {
                GfxUtil.openPack("/4");
                Game.ensureSprite(m_rawData[6]);
                GfxUtil.closePack();
            }
            if (m_rawData[6] != 3 && m_rawData[6] != 4)
            {
                m_spriteSheet = Game.sheets[m_rawData[6]];
            }
            else
            {
                m_spriteSheet = Game.sheets[2];
            }
        }
        else
        {
            new StringBuffer().append("error when load sprite for ").append(m_elementId);
        }
    }

    /**
     * The tutorial runs only on unlocked level 1 while bit 2 of RecordStore2.ownedSkills is clear.
     * Otherwise the step becomes -1.
     */
    private static boolean checkTutorial()
    {
        boolean active;
        if (Game.unlockedGroups == 1 && (RecordStore2.ownedSkills & 2) == 0)
        {
            // The result is kept in s_tutorialActive because drawFill reads that field every
            // frame.
            s_tutorialActive = true;
            active = true;
        }
        else
        {
            s_tutorialActive = false;
            s_tutorialStep = -1;
            active = false;
        }
        return active;
    }

    /**
     * Elements 110 to 152 of the upgrade group are the tutorial overlay, hints, arrows and copied
     * item cells.
     */
    private static void hideTutorialElements()
    {
        for (int i = 110; i < 153; i++)
        {
            getElement(i).m_active = false;
        }
    }

    /**
     * Fills element 20 from the bottom in proportion to Monster.gauge over its threshold. Example:
     * a 60 px bar, gauge 30 and threshold 120 give 15 px. The bar hides while the player is
     * missing or dead.
     */
    private static void updateComboMeter()
    {
        if (Monster.isMeterActive())
        {
            int max = Monster.getGaugeThreshold();
            int value = Monster.gauge;
            GuiElement bar = getElement(20);
            if (Actor.player == null || Actor.player.hp <= 0)
            {
                bar.m_active = false;
            }
            else
            {
                bar.m_active = true;
            }
            int[] rect = bar.getBounds();
            int height = (rect[3] - rect[1]) * value / max;
            bar.setClipEvent(rect[0], rect[3] - height, rect[2], rect[3]);
            // At or over the threshold the HUD switches to the ready state (event 9) and sound 27
            // plays once; below it the idle state (event 10) returns and the sound is rearmed.
            if (value >= max)
            {
                hudEvent(9, -1);
                if (s_meterSoundArmed)
                {
                    Game.playSoundEffect(27);
                    s_meterSoundArmed = false;
                }
            }
            else
            {
                s_meterSoundArmed = true;
                hudEvent(10, -1);
            }
        }
    }

    /**
     * Flag bit 1 gives 16, bit 3 gives 32, otherwise 2; then bit 2 adds 4, bit 4 adds 8, otherwise
     * 1. The position is then moved inside the raw box. Example: x 20, width 100, no flags gives
     * anchor 3 and offset x 70, y at half height. Left and top anchors leave the offsets as they
     * are.
     */
    private int computeAnchor(long flags)
    {
        int anchor = 2;
        if ((flags & 2L) != 0L)
        {
            anchor = 16;
        }
        else if ((flags & 8L) != 0L)
        {
            anchor = 32;
        }
        if ((flags & 4L) != 0L)
        {
            anchor |= 4;
        }
        else if ((flags & 0x10L) != 0L)
        {
            anchor |= 8;
        }
        else
        {
            anchor |= 1;
        }
        if ((anchor & 1) != 0)
        {
            m_offsetX = m_rawData[2] + (m_rawData[9] >> 1);
        }
        if ((anchor & 8) != 0)
        {
            m_offsetX = m_rawData[2] + m_rawData[9];
        }
        if ((anchor & 2) != 0)
        {
            m_offsetY = m_rawData[3] + (m_rawData[10] >> 1);
        }
        if ((anchor & 0x20) != 0)
        {
            m_offsetY = m_rawData[3] + m_rawData[10];
        }
        return anchor;
    }

    // 0: inside, 1: overlapping, 2: outside
    private static int rectRelation(int[] rect, int[] bounds)
    {
        int relation = 1;
        // Rectangles are left, top, right, bottom with strict comparisons, so rectangles that only
        // share an edge count as outside. Example: rect 0 to 10 against bounds 10 to 20 gives 2.
        if (rect[0] < bounds[2] && rect[2] > bounds[0] && rect[3] > bounds[1] && rect[1] < bounds[3])
        {
            if (rect[0] >= bounds[0] && rect[2] <= bounds[2] && rect[3] <= bounds[3] && rect[1] >= bounds[1])
            {
                relation = 0;
            }
        }
        else
        {
            relation = 2;
        }
        return relation;
    }

    /**
     * Indexes the active group without checks. It fails when no group is active or the index is
     * past the end, so callers must keep to the layout's element count.
     */
    public static GuiElement getElement(int index)
    {
        new StringBuffer().append("s_gui_element[").append(s_activeGroup).append("] is null");
        new StringBuffer().append("s_gui_element[").append(s_activeGroup).append("][").append(index).append("]  is null");
        return s_elements[s_activeGroup][index];
    }

    /**
     * Pushes a layer showing group 16: textId goes to element 1 and eventId to button 2, which is
     * hidden when eventId is -1. A label stored for this layer replaces the text.
     */
    public static void showPopup(int textId, int eventId)
    {
        s_inPopup = true;
        s_popupLayer++;
        s_popupParams[s_popupLayer][0] = 16;
        s_popupParams[s_popupLayer][2] = textId;
        s_popupParams[s_popupLayer][3] = eventId;
        loadGroup(16, true, true, true);
        if (s_popupParams[s_popupLayer][2] != -1)
        {
            s_elements[16][1].setTextId(s_popupParams[s_popupLayer][2]);
        }
        if (s_popupParams[s_popupLayer][3] == -1)
        {
            s_elements[16][2].m_active = false;
        }
        else
        {
            s_elements[16][2].m_rawData[14] = (short) s_popupParams[s_popupLayer][3];
            s_elements[16][2].updateHitArea();
        }
        if (s_popupLabels[s_popupLayer] != null)
        {
            s_elements[16][1].setText(s_popupLabels[s_popupLayer]);
        }
        s_elements[16][0].setBackground(Integer.MIN_VALUE, Game.screenWidth, Game.screenHeight, false);
    }

    /**
     * Pushes the language popup, group 15. Its buttons send command 110 with their index into
     * Game.languageIds, which Game.handleCommand passes to refreshLanguage before the popup closes.
     */
    public static void showLanguagePopup()
    {
        s_inPopup = true;
        s_popupLayer++;
        s_popupParams[s_popupLayer][0] = 15;
        s_popupParams[s_popupLayer][3] = 110;
        loadGroup(15, true, true, true);
        // An index of -1 only sets up the popup's buttons and background; it does not change the
        // language.
        refreshLanguage(-1);
    }

    /**
     * Sets what fireEvent does when the running event ends: 0 shows elements first to second (or
     * just first), 1 shows first and second, 2 sends hud event first, 3 stops sound first. It has
     * no effect unless an event kind is set and data exists, so it is called after the event
     * setters allocate their data.
     */
    private void setEventTargets(int action, int first, int second)
    {
        if (m_eventType[0] != -1 && m_eventData != null)
        {
            m_eventData[0] = action;
            m_eventData[1] = first;
            m_eventData[2] = second;
        }
    }

    /**
     * Kind 4 is a fixed clip rectangle with no end and no completion action. The 13-slot array
     * matches the slide layout, so a finished slide can turn into a clip.
     */
    private void setClipEvent(int left, int top, int right, int bottom)
    {
        m_eventType[0] = 4;
        m_eventData = new int[13];
        m_eventData[3] = left;
        m_eventData[4] = top;
        m_eventData[5] = right;
        m_eventData[6] = bottom;
    }

    /**
     * Kind 5 moves one edge of the clip rectangle; slot 8 = 2 picks the right edge. It moves by
     * speed per frame, with accel added after each step, after delay frames. At target, keepClip
     * keeps the final rectangle as a clip event; otherwise the element hides.
     */
    private void setSlideEvent(int left, int top, int right, int bottom, int target, int speed, int accel, boolean keepClip, int delay)
    {
        m_eventType[0] = 5;
        m_eventData = new int[13];
        m_eventData[3] = left;
        m_eventData[4] = top;
        m_eventData[5] = right;
        m_eventData[6] = bottom;
        m_eventData[7] = target;
        m_eventData[8] = 2;
        m_eventData[9] = speed;
        m_eventData[10] = accel;
        m_eventData[11] = keepClip ? 1 : 0;
        m_eventData[12] = delay;
        setEventTargets(-1, -1, -1);
    }

    /**
     * Kind 1 animates m_scale. When target differs from finalTarget, reaching target turns the
     * step around toward finalTarget. Example startPopScale(10, 6, 175, 100): 110, 126, 148, then
     * 175 capped, then 165, 149, 127 and 100 capped. The event then ends, the hit area comes back
     * and fireEvent runs. clearHit makes the element untouchable meanwhile.
     */
    private void startScaleEvent(int step, int accel, int target, int finalTarget, boolean clearHit)
    {
        m_eventType[0] = 1;
        m_eventData = new int[8];
        m_eventData[3] = step;
        m_eventData[4] = step;
        m_eventData[5] = accel;
        m_eventData[6] = target;
        m_eventData[7] = finalTarget;
        if (clearHit)
        {
            clearHitArea();
        }
        setEventTargets(-1, -1, -1);
    }

    /**
     * Kind 3 stores a fill color and rectangle from (0, 0) with the given size; foreground picks
     * whether drawFill paints it after the sprite instead of before.
     */
    private void setBackground(int color, int width, int height, boolean foreground)
    {
        m_eventType[0] = 3;
        m_eventData = new int[9];
        m_eventData[3] = color;
        m_eventData[4] = 0;
        m_eventData[5] = 0;
        m_eventData[6] = width;
        m_eventData[7] = height;
        m_eventData[8] = foreground ? 1 : 0;
        setEventTargets(-1, -1, -1);
    }

    /**
     * Pushes group 19 with events 17 and 14 on buttons 7 and 5. Icon 2 shows the animation for the
     * picked skill: raw field 8 + (Monster.pickSkill() - 64) - 1, so 66 gives base + 1. The stored
     * label, when given, becomes element 4's text.
     */
    public static void showQuestionPopup(int textId, int iconId, String label, int eventId)
    {
        s_inPopup = true;
        s_popupLayer++;
        s_popupParams[s_popupLayer][1] = -1;
        s_popupParams[s_popupLayer][0] = 19;
        s_popupParams[s_popupLayer][2] = -1;
        s_popupParams[s_popupLayer][3] = 17;
        s_popupParams[s_popupLayer][4] = 14;
        if (label != null)
        {
            s_popupLabels[s_popupLayer] = label;
        }
        loadGroup(19, true, true, true);
        GuiElement background = s_elements[19][0];
        GuiElement icon = s_elements[19][2];
        icon.m_active = true;
        int item = Monster.pickSkill() - 64;
        icon.m_animId = icon.m_rawData[8] + item - 1;
        icon.setAnimation(icon.m_animId, 1);
        if (s_popupParams[s_popupLayer][1] != -1)
        {
            s_elements[19][3].setText(Game.getLocalizedString(s_popupParams[s_popupLayer][1]));
        }
        if (s_popupParams[s_popupLayer][2] != -1)
        {
            s_elements[19][4].setText(Game.getLocalizedString(s_popupParams[s_popupLayer][2]));
        }
        s_elements[19][7].m_rawData[14] = (short) s_popupParams[s_popupLayer][3];
        s_elements[19][5].m_rawData[14] = (short) s_popupParams[s_popupLayer][4];
        s_elements[19][7].updateHitArea();
        s_elements[19][5].updateHitArea();
        if (s_popupLabels[s_popupLayer] != null)
        {
            s_elements[19][4].setText(s_popupLabels[s_popupLayer]);
        }
        background.setBackground(Integer.MIN_VALUE, Game.screenWidth, Game.screenHeight, false);
    }

    /**
     * Pushes a group 6 layer; okEvent and cancelEvent become the two buttons' events in
     * rebuildMessagePopup.
     */
    public static void showMessage(int textId, String label, int okEvent, int cancelEvent)
    {
        s_inPopup = true;
        s_popupLayer++;
        s_popupParams[s_popupLayer][1] = -1;
        s_popupParams[s_popupLayer][0] = 6;
        s_popupParams[s_popupLayer][2] = textId;
        s_popupParams[s_popupLayer][3] = okEvent;
        s_popupParams[s_popupLayer][4] = cancelEvent;
        if (label != null)
        {
            s_popupLabels[s_popupLayer] = label;
        }
        rebuildMessagePopup();
    }

    /**
     * Kind 6 waits for the sprite to finish. Mode 0 then plays the animation in slot 5 or, when
     * that is -1, restarts the base animation and rebuilds the hit area. When stayVisible is false
     * the element hides afterwards.
     */
    private void setAnimEvent(int mode, boolean stayVisible)
    {
        m_eventType[0] = 6;
        m_eventData = new int[7];
        m_eventData[3] = mode;
        m_eventData[4] = stayVisible ? 1 : 0;
        m_eventData[5] = -1;
        m_eventData[6] = -1;
        setEventTargets(-1, -1, -1);
    }

    /**
     * Builds fresh elements from the cached layout; a group that is already built is released
     * first. getLayout must not be null here, so loadGroup fills the cache before calling this.
     */
    private static void buildGroup(int group, boolean build, boolean keepActive)
    {
        if (s_elements[group] != null)
        {
            releaseGroup(group);
        }
        int count = getLayout(group).length;
        s_elements[group] = new GuiElement[count];
        for (int i = 0; i < count; i++)
        {
            s_elements[group][i] = new GuiElement();
            GuiElement element = s_elements[group][i];
            element.m_rawData = null;
            element.m_flags = 0L;
            element.m_type = -1;
            element.m_elementId = -1;
            element.m_index = -1;
            element.m_offsetX = 0;
            element.m_offsetY = 0;
            element.m_active = true;
            element.m_spriteSheet = null;
            element.m_heldId = -1;
            element.m_animId = -1;
            element.m_palette = -1;
            element.m_sprite = null;
            element.m_anchor = -1;
            element.m_objectText = null;
            try
            {
                short[] layout = getLayout(group)[i];
                element.m_rawData = new short[layout.length];
                System.arraycopy(layout, 0, element.m_rawData, 0, layout.length);
                element.m_type = element.m_rawData[0];
                element.m_elementId = element.m_rawData[1];
                element.m_offsetX = element.m_rawData[2];
                element.m_offsetY = element.m_rawData[3];
                element.m_flags = element.m_rawData[4];
                // Types 117 to 119 have no palette field in their row.
                if (element.m_type != 117 && element.m_type != 118 && element.m_type != 119)
                {
                    element.m_palette = element.m_rawData[7] <= 0 ? 0 : element.m_rawData[7];
                }
                switch (element.m_type)
                {
                case 112:
                    element.m_eventType = new int[1];
                    element.loadSprite();
                    // In state 27 no text is set when the element is built.
                    element.setTextId(Game.currentState == 27 ? -1 : layout[8]);
                    element.m_anchor = element.computeAnchor(element.m_flags);
                    break;
                case 113:
                case 115:
                    element.m_eventType = new int[1];
                    element.loadSprite();
                    element.resetFrame();
                    break;
                case 114:
                case 116:
                    element.m_eventType = new int[1];
                    element.loadSprite();
                    element.m_animId = layout[8];
                    // Flag 4 selects loop argument -1 for the initial animation, matching
                    // resetAnimation.
                    element.setAnimation(element.m_animId, element.checkFlagBit(4) ? -1 : 1);
                    element.m_sprite.setOrigin(element.m_offsetX, element.m_offsetY);
                    break;
                case 117:
                    element.m_eventType = new int[5];
                    // Any type 117 row becomes the shared scroll target; the extra event slots
                    // give room for the drag delta in slot 4.
                    s_scrollTarget = element;
                    break;
                default:
                    break;
                }
                // Layout flag bit 0 starts the element hidden; the hit area is built and any
                // leftover event data cleared only after all fields are set.
                element.m_active = !element.checkFlagBit(0);
                element.updateHitArea();
                element.clearEventData();
            }
            catch (Exception ex)
            {
            }
            s_elements[group][i].m_index = i;
        }
        // The group must be active before the range conversion below, since indexOfElementId
        // searches the active group.
        setActiveGroup(group, true, keepActive);
        // Turns the scroll range's element ids into indices in raw fields 1 and 2, which
        // scrollContent walks through with getElement.
        if (s_scrollTarget != null)
        {
            short first = s_scrollTarget.m_rawData[9];
            short last = s_scrollTarget.m_rawData[10];
            s_scrollTarget.m_rawData[1] = (short) indexOfElementId(first);
            s_scrollTarget.m_rawData[2] = (short) indexOfElementId(last);
        }
    }

    /**
     * With a cached layout it only rebuilds (when build is true) and activates. Otherwise block
     * group is read from pack "/6": each row is a length byte followed by that many shorts, read
     * two bytes apart. Up to 200 rows are collected, then copied into an exactly sized array and
     * cached.
     */
    private static void loadGroup(int group, boolean build, boolean unused, boolean keepActive)
    {
        if (s_layoutCache[group] != null)
        {
            if (build)
            {
                buildGroup(group, true, keepActive);
            }
            setActiveGroup(group, true, keepActive);
        }
        else
        {
            // Another pack may be open, so it is closed before "/6" is opened; "/6" is closed
            // again after reading.
            GfxUtil.closePack();
            GfxUtil.openPack("/6");
            byte[] data = GfxUtil.readBlock(group);
            short[][] rows = new short[200][];
            int offset = 0;
            int count = 0;
            while (offset < data.length)
            {
                int length = GfxUtil.readByte(data, offset++) & 0xff;
                rows[count] = new short[length];
                for (int j = 0; j < length; j++)
                {
                    rows[count][j] = GfxUtil.readShort(data, offset);
                    offset += 2;
                }
                count++;
            }
            short[][] layout = new short[count][];
            s_layoutCache[group] = layout;
            for (int j = 0; j < count; j++)
            {
                int length = rows[j].length;
                layout[j] = new short[length];
                System.arraycopy(rows[j], 0, layout[j], 0, length);
            }
            GfxUtil.closePack();
            if (build)
            {
                buildGroup(group, true, keepActive);
            }
        }
    }

    /**
     * Moves frame 6 and marker 7 by the same delta so the frame's position matches the target's;
     * on level 1 the tutorial item 118 uses copies 111 and 112 instead. The marker's marquee
     * origin moves too, or its scrolling text would stay behind.
     */
    private static void moveSelector(GuiElement target)
    {
        GuiElement frame = getElement(6);
        GuiElement marker = getElement(7);
        if (Game.unlockedGroups == 1 && target.m_index == 118)
        {
            frame = getElement(111);
            marker = getElement(112);
        }
        frame.m_active = true;
        marker.m_active = true;
        int dx = target.m_offsetX - frame.m_offsetX;
        int dy = target.m_offsetY - frame.m_offsetY;
        frame.setPosition(frame.m_offsetX + dx, frame.m_offsetY + dy);
        marker.setPosition(marker.m_offsetX + dx, marker.m_offsetY + dy);
        if (marker.m_scrollData != null)
        {
            marker.m_scrollData[5] += dx;
            marker.m_scrollData[6] += dy;
        }
    }

    private static void setPendingEvent(GuiElement source, int eventId, int eventParam)
    {
        s_pendingEventId = eventId;
        s_pendingEventParam = eventParam;
        s_eventSource = source;
    }

    /**
     * Keeps content inside the viewport. A clip or slide rectangle is trimmed to it, or removed
     * when fully outside; a hit area not fully inside is dropped, so partly visible controls
     * cannot be touched. Elements with flag 9 keep their hit state.
     */
    private static void clipToViewport(GuiElement element, GuiElement viewport)
    {
        if (viewport != null)
        {
            int[] rect = new int[4];
            int[] view = new int[4];
            view[0] = viewport.m_rawData[2];
            view[1] = viewport.m_rawData[3];
            view[2] = view[0] + viewport.m_rawData[6];
            view[3] = view[1] + viewport.m_rawData[7];
            if (element.hasEventType(4) || element.hasEventType(5))
            {
                rect[0] = element.m_eventData[3];
                rect[2] = element.m_eventData[5];
                rect[1] = element.m_eventData[4];
                rect[3] = element.m_eventData[6];
                int relation = rectRelation(rect, view);
                if (relation == 2)
                {
                    element.clearEventData();
                }
                else if (relation == 1)
                {
                    element.m_eventData[3] = rect[0] < view[0] ? view[0] : rect[0];
                    element.m_eventData[5] = rect[2] > view[2] ? view[2] : rect[2];
                    element.m_eventData[4] = rect[1] < view[1] ? view[1] : rect[1];
                    element.m_eventData[6] = rect[3] > view[3] ? view[3] : rect[3];
                }
            }
            if ((element.m_hitBox != null || element.m_hitPolygon != null) && element.m_active && !element.checkFlagBit(9))
            {
                // A polygon's corners run clockwise from the top left, so corners 0 and 2 bound it.
                int[] area = element.m_hitBox != null ? element.m_hitBox : element.m_hitPolygon;
                // A hit box has 4 values with its far corner at index 2; a polygon's corner 2
                // starts at index 4.
                int far = area.length == 4 ? 2 : 4;
                rect[0] = area[0];
                rect[2] = area[far];
                rect[1] = area[1];
                rect[3] = area[far + 1];
                if (rectRelation(rect, view) != 0)
                {
                    element.clearHitArea();
                }
            }
        }
    }

    /**
     * Sets and measures the text: width of one line, and height as line count times (line height +
     * gap). Vertical overflow with flag 5 starts a vertical marquee; horizontal overflow with flag
     * 6 starts a horizontal one, clearing flag 6. When the text fits, m_scrollData is left
     * unchanged.
     */
    private void setText(String text)
    {
        try
        {
            m_objectText = text;
            short[] lines = m_spriteSheet.wrapText(text, m_rawData[9], m_rawData[10]);
            m_spriteSheet.measureString(text);
            int width = SpriteSheet.getTextWidth();
            int height = SpriteSheet.getLineCount(lines) * (SpriteSheet.getLineHeight(lines, 0) + m_spriteSheet.lineGapScaled());
            if (height > m_rawData[10] && checkFlagBit(5))
            {
                // Vertical scrolling sets flag 1 and clears flag 3 so computeAnchor anchors the
                // text at the box top.
                initScroll();
                clearFlag(3);
                setFlag(1);
                m_anchor = computeAnchor(m_flags);
                m_scrollData[5] = m_rawData[2];
                m_scrollData[6] = m_rawData[3];
                m_scrollData[7] = m_rawData[9];
                m_scrollData[8] = height;
            }
            else if (width > m_rawData[9] && checkFlagBit(6))
            {
                initScroll();
                clearFlag(6);
                // Language 17 sets flag bit 4, which anchors at the right edge and scrolls
                // rightward; other languages set bit 2 for the left edge and leftward scrolling.
                setFlag(Game.currentLanguage == 17 ? 4 : 2);
                m_anchor = computeAnchor(m_flags);
                m_scrollData[5] = m_rawData[2];
                m_scrollData[6] = m_rawData[3];
                m_spriteSheet.measureString(m_objectText);
                m_scrollData[7] = width;
            }
        }
        catch (Exception ex)
        {
            // On any failure the text and marquee are dropped, so nothing is drawn for this
            // element.
            m_objectText = null;
            m_scrollData = null;
        }
    }

    public static void showMessage(String label, int unused)
    {
        // The same message popup with fixed events, 112 on confirm and 101 on cancel.
        showMessage(-1, label, 112, 101);
    }

    /**
     * Shows or hides the two navigation elements 17 and 18 of the active group.
     */
    public static void setNavigationVisible(boolean visible)
    {
        getElement(17).m_active = visible;
        getElement(18).m_active = visible;
    }

    public static void flyTo(boolean first, boolean animate)
    {
        int targetX = Game.centerX;
        // Shifts elements 24 to 28 so element 24 lands on Game.centerX, and 29 to 33 the same
        // way for element 29. When animated, the first row moves with positive speed and the
        // second with negative speed.
        int d = targetX - getElement(24).m_offsetX;
        // The non-animated path rebuilds the panel for the level saved by the last animated open.
        if (!animate)
        {
            s_pendingEventParam = s_savedEventParam;
        }
        for (int i = 24; i <= 28; i++)
        {
            GuiElement element = getElement(i);
            if (animate)
            {
                // Moves toward the same x the non-animated branch jumps to; hit areas come back
                // when each move ends.
                element.startMoveEvent(60, 8, element.m_offsetX + d);
            }
            else
            {
                element.m_offsetX += d;
                element.updateHitArea();
                if (element.isText() && element.m_scrollData != null)
                {
                    element.m_scrollData[5] += d;
                }
            }

            // The animation of element 26 follows the equipped item: its base plus
            // Monster.equippedSkill.
            if (i == 26)
            {
                element.m_animId = element.m_rawData[8] + Monster.equippedSkill;
                element.setAnimation(element.m_animId, 1);
            }
        }

        int d2 = targetX - getElement(29).m_offsetX;
        for (int i = 29; i <= 33; i++)
        {
            GuiElement element = getElement(i);
            if (animate)
            {
                element.startMoveEvent(-60, -8, element.m_offsetX + d2);
            }
            else
            {
                element.m_offsetX += d2;
                element.updateHitArea();
                if (element.isText() && element.m_scrollData != null)
                {
                    element.m_scrollData[5] += d2;
                }
            }
            // Element 32 receives the level as its event parameter. When the animated move ends it
            // shows element 36 and, during the tutorial, hint 34. The hint pops from 50% and then
            // shows 35.
            if (i == 32)
            {
                if (!animate)
                {
                    element.setEventParam(s_pendingEventParam);
                    getElement(36).m_active = true;
                }
                else
                {
                    element.setEventParam(s_pendingEventParam);
                    if (checkTutorial())
                    {
                        GuiElement hint = getElement(34);
                        element.setEventTargets(1, 36, 34);
                        Game.playSoundEffect(13);
                        hint.m_scale = 50;
                        hint.startPulse(10, 3);
                        hint.setEventTargets(1, 35, -1);
                    }
                    else
                    {
                        element.setEventTargets(1, 36, -1);
                    }
                    s_savedEventParam = s_pendingEventParam;
                }
            }
            else if (i == 30 || i == 31)
            {
                // Texts 30 and 31 come from their base id plus the level; setText can rebuild the
                // marquee origin from the layout x, so the origin is shifted again here.
                element.setTextId(element.m_rawData[8] + s_pendingEventParam);
                if (animate && element.m_scrollData != null)
                {
                    element.startMoveEvent(-60, -8, element.m_offsetX + d2);
                }

                if (!animate && element.m_scrollData != null)
                {
                    element.m_offsetX += d2;
                    element.m_scrollData[5] += d2;
                }
            }
        }
        // clearHit true leaves the level buttons untouchable while the panel is over them.
        refreshLevelSelect(true);

        // Element 23 becomes a full-screen fill drawn in front, and its own hit area is removed.
        getElement(23).setBackground(Integer.MIN_VALUE, Game.screenWidth, Game.screenHeight, true);
        getElement(23).clearHitArea();
    }

    public static void setPopupConfirmParam(int param)
    {
        // Sets the parameter sent by the confirm button of message group 6.
        s_elements[6][1].m_rawData[15] = (short) param;
    }

    // phase: 0 enter, 1 update, 2 draw, 3 leave
    public static void handleScreen(int screen, int phase)
    {
        // Each screen loads its own group on enter and releases it on leave. The shared code after
        // the switch does input reset, deferred requests, group update and draw, and event
        // dispatch.
        switch (screen)
        {
        case -2:
            if (phase == 0)
            {
                loadGroup(12, true, true, false);
            }
            if (phase == 3)
            {
                releaseGroup(12);
                // This screen also drops the cached layout, so the next entry reads the group
                // again from the pack.
                s_layoutCache[12] = null;
                s_elements[12] = null;
            }
            break;
        case 1:
            if (phase == 0)
            {
                loadGroup(18, true, true, false);
                s_elements[18][0].setBackground(-16777216, Game.screenWidth, Game.screenHeight, false);
            }
            if (phase == 3)
            {
                releaseGroup(18);
            }
            break;
        case 2:
            if (phase == 0)
            {
                loadGroup(17, true, true, false);
            }
            if (phase == 3)
            {
                releaseGroup(17);
            }
            break;
        case 3:
            if (!Game.abortRequested)
            {
                if (phase == 0)
                {
                    loadGroup(11, true, true, false);
                    GuiElement level = getElement(2);
                    // The level name shows only when heading to state 10; it uses the base text id
                    // plus the level's group number.
                    if (Game.pendingState == 10)
                    {
                        level.setTextId(level.m_rawData[8] + Game.findGroup(Game.currentLevel));
                    }
                    else
                    {
                        level.m_active = false;
                    }
                }
                if (phase == 3)
                {
                    releaseGroup(11);
                }
            }
            break;
        case 4:
            if (phase == 0)
            {
                loadGroup(0, true, true, false);
            }
            if (phase == 3)
            {
                releaseGroup(0);
            }
            break;
        case 5:
            if (phase == 0)
            {
                loadGroup(1, true, true, false);
                if (!Game.promoAvailable)
                {
                    getElement(9).m_active = false;
                }

                if (!InGamePromo.isAvailable())
                {
                    getElement(10).m_active = false;
                }

                GuiElement e = s_elements[1][1];
                GuiElement label = s_elements[1][2];
                // Whether any group is unlocked picks the first button's event and label: event 14
                // with text 53, or event 113 with text 47.
                if (Game.unlockedGroups > 0)
                {
                    label.setText(Game.getLocalizedString(53));
                    e.m_rawData[14] = 14;
                }
                else
                {
                    e.m_rawData[14] = 113;
                    label.setText(Game.getLocalizedString(47));
                }
            }
            if (phase == 3)
            {
                releaseGroup(1);
            }
            break;
        case 6:
            if (phase == 0)
            {
                loadGroup(9, true, true, false);
                // The viewport is found by its element id, which the scroll target stores in raw
                // field 11.
                if (s_scrollTarget != null && s_scrollTarget.m_rawData[11] != -1)
                {
                    s_scrollViewport = findByElementId(s_scrollTarget.m_rawData[11]);
                }
                refreshOptions();
            }
            if (phase == 3)
            {
                releaseGroup(9);
            }
            break;
        case 7:
            if (phase == 0)
            {
                loadGroup(3, true, true, false);
                GuiElement e = getElement(3);
                // Without a saved state element 3 is shown disabled: flag 9, animation + 2 and no
                // hit area. refreshRecordButton uses the same pattern.
                if (!RecordStore2.hasSavedState())
                {
                    e.setFlag(9);
                    e.setAnimation(e.m_animId + 2, -1);
                    e.clearHitArea();
                }
                else
                {
                    e.clearFlag(9);
                    e.setAnimation(e.m_animId, -1);
                    e.updateHitArea();
                }
                refreshToggles();
                String eligible = GfxUtil.getPromoFlag();
                // A missing promo flag or a value of "0" hides elements 1 and 2.
                if (eligible == null ||
                        (eligible != null && eligible.equals("0")))
                {
                    getElement(1).m_active = false;
                    getElement(2).m_active = false;
                }
            }
            if (phase == 3)
            {
                releaseGroup(3);
            }
            break;
        case 10:
            if (phase == 0)
            {
                Game.stopSound(10);
                Game.stopSound(39);
                // Returning from state 7 while flag bit 0 is clear keeps the HUD elements already
                // built instead of rebuilding them.
                if (Game.previousState == 7 && (Game.flagBits & 1) == 0)
                {
                    loadGroup(5, false, true, false);
                    break;
                }
                loadGroup(5, true, true, false);
                GuiElement specialButton = getElement(24);
                // Each equipped skill has two animations, so skill 3 adds 6 to the base; element
                // 27 adds one frame per skill.
                specialButton.m_animId = getElement(24).m_animId + (Monster.equippedSkill << 1);
                specialButton.resetAnimation();
                getElement(27).m_heldId = getElement(27).m_heldId + Monster.equippedSkill;
                hudEvent(2, RecordStore2.levelScore);
                hudEvent(6, RecordStore2.levelCoins);
                // Sets the baseline so the first update does not treat full hp as damage or
                // healing.
                s_lastMeterPos = Actor.player.hp;
                Game.flagBits &= ~1;
                updateComboMeter();
            }
            if (phase == 1)
            {
                // These three are updated even while paused; the early exit then skips the meters,
                // and the shared update below also skips the group while paused.
                getElement(17).update();
                getElement(18).update();
                getElement(0).update();
                if (Game.isPaused())
                {
                    break;
                }
                updateComboMeter();
                if (Actor.player != null && Actor.player.hp > 0)
                {
                    // Damage and healing are judged against last frame's hp. A last value of 0 is
                    // not counted as healing.
                    boolean damaged = Actor.player.hp < s_lastMeterPos;
                    boolean healed = Actor.player.hp > s_lastMeterPos && s_lastMeterPos != 0;
                    int baseMax = Monster.baseMaxHealth;
                    int max = Monster.getMaxHealth();
                    // The bar width grows with max health over base. Example: a 100 px bar, base
                    // 200, max 300 gives percent 150, width 150, and hp 150 fills 75 px.
                    int percent = max * 100 / baseMax;
                    boolean extended = percent != 100;
                    GuiElement bar = getElement(8);
                    int[] rect = bar.getBounds();
                    int width = (rect[2] - rect[0]) * percent / 100;
                    int oldWidth = width * s_lastMeterPos / max;
                    int newWidth = width * Actor.player.hp / max;
                    GuiElement extension = getElement(7);
                    GuiElement extensionEnd = getElement(10);
                    if (extended)
                    {
                        extension.m_active = true;
                        extension.setClipEvent(rect[0] + width, rect[1], rect[2], rect[3]);
                        extensionEnd.m_active = true;
                        extensionEnd.m_offsetX = rect[0] + width;
                    }
                    else
                    {
                        extension.m_active = false;
                        extensionEnd.m_active = false;
                    }
                    if (damaged)
                    {
                        GuiElement loss = getElement(9);
                        loss.m_active = true;
                        // A loss trail already sliding keeps its right edge, so repeated hits
                        // extend one trail. A new trail starts at the old width after 10 frames
                        // and shrinks toward the new width with speed and accel of -1.
                        if (loss.hasEventType(5))
                        {
                            loss.setSlideEvent(rect[0] + newWidth, rect[1], loss.m_eventData[5], rect[3], rect[0] + newWidth, -1, -1, false, 0);
                        }
                        else
                        {
                            loss.setSlideEvent(rect[0] + newWidth, rect[1], rect[0] + oldWidth, rect[3], rect[0] + newWidth, -1, -1, false, 10);
                        }
                        bar.setClipEvent(rect[0], rect[1], rect[0] + newWidth, rect[3]);
                    }
                    else if (healed)
                    {
                        GuiElement sparkle = getElement(11);
                        sparkle.m_active = true;
                        // Addition binds tighter than the shift, so y is the midpoint of the bar's
                        // top and bottom.
                        sparkle.setPosition(rect[0] + newWidth, rect[1] + rect[3] >> 1);
                        sparkle.setAnimation(sparkle.m_animId, 1);
                        sparkle.setAnimEvent(-1, false);
                        bar.setClipEvent(rect[0], rect[1], rect[0] + newWidth, rect[3]);
                    }
                    else
                    {
                        bar.setClipEvent(rect[0], rect[1], rect[0] + oldWidth, rect[3]);
                    }
                    s_lastMeterPos = Actor.player.hp;
                }
                if (Actor.timerLength > 0 && !CinematicPlayer.timerHidden)
                {
                    getElement(32).m_active = true;
                    getElement(33).m_active = true;
                    getElement(34).m_active = true;
                    getElement(35).m_active = true;
                    getElement(31).m_active = true;
                    // Remaining time is shown as minutes and two second digits, all from element
                    // 32's base frame. Example: 125 s gives minutes 2 and digits 0 and 5. Minutes
                    // use a single digit frame.
                    int seconds = (int) ((Actor.timerStart + Actor.timerLength - RecordStore2.playTime) / 1000L);
                    int minutes = seconds / 60;
                    int rest = seconds % 60;
                    GuiElement minuteDigit = getElement(32);
                    minuteDigit.m_heldId = minuteDigit.m_rawData[8] + minutes;
                    getElement(33).m_heldId = minuteDigit.m_rawData[8] + rest / 10;
                    getElement(34).m_heldId = minuteDigit.m_rawData[8] + rest % 10;
                }
                else
                {
                    getElement(32).m_active = false;
                    getElement(33).m_active = false;
                    getElement(34).m_active = false;
                    getElement(35).m_active = false;
                    getElement(31).m_active = false;
                }
                GuiElement bossIcon = getElement(30);
                GuiElement bossBar = getElement(28);
                GuiElement bossFill = getElement(29);
                // The enemy bar shows only for a target with mask 16 that is a boss or an enemy.
                if (!(Actor.player != null && Actor.player.target != null && Actor.player.target.hasMask(16) && (Actor.player.target.isBoss() || Actor.player.target.isEnemy())))
                {
                    bossIcon.m_active = false;
                    bossBar.m_active = false;
                    bossFill.m_active = false;
                }
                else
                {
                    int[] icons = {14, -1, 15, 13, -1, 13};
                    bossIcon.m_active = true;
                    // The target's props[12] must be 0 to 5 to index this table.
                    bossIcon.m_heldId = icons[Actor.player.target.props[12]];
                    bossBar.m_active = true;
                    bossFill.m_active = true;
                    int[] rect = bossBar.getBounds();
                    int width = (rect[2] - rect[0]) * Actor.player.target.hp / Actor.maxHpOf(Actor.player.target);
                    // A living target always keeps at least 1 px. Example: an 80 px bar at hp 1 of
                    // 200 computes 0 and shows 1.
                    int fill = Actor.player.target.hp > 0 && width == 0 ? 1 : width;
                    bossFill.setClipEvent(rect[0], rect[1], rect[0] + fill, rect[3]);
                }
                GuiElement indicator = getElement(3);
                // The indicator hides once its animation has finished.
                if (indicator.m_sprite.isFinished())
                {
                    indicator.m_active = false;
                }
            }
            if (phase == 2)
            {
                // These three are drawn even while paused, when the shared draw below skips the
                // group; the pending event is dispatched here and again by the shared code.
                getElement(17).draw();
                getElement(18).draw();
                getElement(0).draw();
                Game.handleCommand(s_pendingEventId);
                clearPendingEvent();
            }
            break;
        case 11:
            if (phase == 0)
            {
                loadGroup(4, true, true, false);
                // Opens on page 0; the page buttons carry their neighbours as parameters.
                showPage(0);
            }
            if (phase == 3)
            {
                releaseGroup(4);
            }
            break;
        case 12:
            if (phase == 0)
            {
                loadGroup(10, true, true, false);
                // On touch screens button 3's event depends on promo availability: 116 with promo,
                // otherwise 1.
                if (Game.isTouchScreen)
                {
                    if (Game.promoAvailable)
                    {
                        s_elements[10][3].m_rawData[14] = 116;
                    }
                    else
                    {
                        s_elements[10][3].m_rawData[14] = 1;
                    }
                }
                GuiElement elem = getElement(2);
                String version =  GloftAS2M.instance.getAppProperty("MIDlet-Version");
                // The version string is formatted into element 2's text, and its marquee offset
                // then grows by the gap between elements 4 and 5, the same limit scrollCredits
                // caps at.
                elem.setText(GfxUtil.formatText(elem.m_objectText, version));
                getElement(4);
                int limit = getElement(4).m_offsetY - getElement(5).m_offsetY;
                elem.m_scrollData[3] = elem.m_scrollData[3] + limit;
            }
            if (phase == 3)
            {
                releaseGroup(10);
            }
            break;
        case 16:
            if (phase == 0)
            {
                loadGroup(7, true, true, false);
                // Elements 4 to 23 form a 5 by 4 grid, idx = 4 + row × 4 + column, all hidden at
                // first. Column 0's animation end reveals columns 1 to 3 of its row; column 1's
                // pop end reveals the next row's column 0, or 24 and 25 after the last row. Only
                // element 4 starts visible.
                for (int i = 4; i <= 23; i++)
                {
                    getElement(i).m_active = false;
                }

                if (Actor.flatBonusEarned)
                {
                    // The flat bonus is added before the base is recorded, so it counts in the
                    // base line and in the percent bonus.
                    RecordStore2.levelScore += 3400;
                }
                // Total = base + combo + perfect, then a percent bonus on that sum. Example: 1000
                // + 200 + 300 = 1500, and 10% adds 150 for 1650.
                int base = RecordStore2.levelScore;
                int combo = Monster.computeReward(1, -1);
                int perfect = Monster.computeReward(3, -1);
                RecordStore2.levelScore = RecordStore2.levelScore + (combo + perfect);
                int percentBonus = RecordStore2.levelScore * Monster.computeReward(2, -1) / 100;
                RecordStore2.levelScore += percentBonus;
                RecordStore2.totalCoins += RecordStore2.levelCoins;

                int total = RecordStore2.levelScore;
                for (int y = 0; y < 5; y++)
                {
                    for (int x = 0; x < 4; x++)
                    {
                        int idx = 4 + (y << 2) + x;
                        GuiElement elem = getElement(idx);
                        if (x == 0)
                        {
                            if (idx == 4)
                            {
                                elem.m_active = true;
                            }
                            elem.clearFlag(4);
                            elem.resetAnimation();
                            elem.setAnimEvent(-1, true);
                            elem.setEventTargets(0, idx + 1, idx + 3);
                        }
                        else if (x == 1)
                        {
                            elem.m_scale = 300;
                            elem.startPulse(-10, -5);
                            if (y != 4)
                            {
                                elem.setEventTargets(1, 4 + ((y + 1) << 2), -1);
                            }
                            else
                            {
                                elem.setEventTargets(1, 24, 25);
                            }
                        }
                        else if (x == 3)
                        {
                            int finalValue = 0;
                            elem.setText("" + 0);

                            if (idx == 23)
                            {
                                finalValue = total;
                            }
                            else if (idx == 11)
                            {
                                finalValue = combo;
                            }
                            else if (idx == 15)
                            {
                                finalValue = base;
                            }
                            else if (idx == 19)
                            {
                                finalValue = percentBonus;
                            }
                            else if (idx == 7)
                            {
                                finalValue = perfect;
                            }
                            // Count event kind 7: the shown value rises from 0 by a step of at
                            // least 1 that grows by a tenth of itself each frame, then lands
                            // exactly on the final value. Example: 1650 gives step 110 and growth
                            // 11. Sound 18 plays on the first update. A final value of 0 ends on
                            // the first frame.
                            int step = GfxUtil.clampMin(finalValue / 15, 1);
                            int growth = finalValue / 15 / 10;
                            elem.m_eventType[0] = 7;
                            elem.m_eventData = new int[9];
                            elem.m_eventData[3] = 0;
                            elem.m_eventData[4] = finalValue;
                            elem.m_eventData[5] = step;
                            elem.m_eventData[6] = growth;
                            elem.m_eventData[7] = 18;
                            elem.m_eventData[8] = 0;
                            elem.setEventTargets(-1, -1, -1);
                            elem.setEventTargets(3, 18, -1);
                        }
                    }
                }

                int levelId = Game.findGroup(Game.currentLevel);
                // The best score per level only rises.
                if (RecordStore2.levelScore > RecordStore2.bestScores[levelId])
                {
                    RecordStore2.bestScores[levelId] = RecordStore2.levelScore;
                }

                // Each threshold reached adds its reward. Example: level 0 with 7000 clears 2000
                // and 6000 for 50 + 75 = 125 coins, and misses 8000.
                if (RecordStore2.levelScore >= LEVEL_RANGES[levelId][0])
                {
                    RecordStore2.totalCoins += LEVEL_RANGES[levelId][4];
                }

                if (RecordStore2.levelScore >= LEVEL_RANGES[levelId][1])
                {
                    RecordStore2.totalCoins += LEVEL_RANGES[levelId][5];
                }

                if (RecordStore2.levelScore >= LEVEL_RANGES[levelId][2])
                {
                    RecordStore2.totalCoins += LEVEL_RANGES[levelId][6];
                }
                RecordStore2.saveState(true);
            }
            if (phase == 3)
            {
                releaseGroup(7);
            }
            break;
        case 22:
            if (phase == 0)
            {
                loadGroup(2, true, true, false);
                refreshLevelSelect(false);
                if (Game.previousState == 26 && s_reopenLevelPanel && s_savedEventParam != -1)
                {
                    // Reopens the level panel at once when returning from state 26 with a level
                    // saved.
                    flyTo(true, false);
                }
            }
            if (phase == 3)
            {
                // Progress is saved before the group is released.
                RecordStore2.saveState(true);
                releaseGroup(2);
            }
            break;
        case 24:
            if (phase == 0)
            {
                loadGroup(8, true, true, false);
                s_skillMessageShown = false;
                getElement(5).setText("" + RecordStore2.levelScore);
                int levelId = Game.findGroup(Game.currentLevel);
                GuiElement levelName = getElement(3);
                levelName.setTextId(levelName.m_rawData[8] + levelId);

                GuiElement bar = getElement(7);
                int barRect[] = bar.getBounds();
                // The bar slides from its left edge to the first medal's x, or proportionally
                // short below the first threshold. Example: left 10, medal x 110, score 1000 of
                // 2000 ends at 60.
                int needValue = LEVEL_RANGES[levelId][0];
                int endPos = getElement(9).m_offsetX;
                if (Game.isTouchScreen)
                {
                    // On touch screens element 20 sends event 114.
                    getElement(20).m_rawData[14] = 114;
                }
                if (RecordStore2.levelScore < needValue)
                {
                    int w = (endPos - barRect[0]) * RecordStore2.levelScore / needValue;
                    endPos = barRect[0] + w;
                }
                bar.setSlideEvent(barRect[0], barRect[1], barRect[0], barRect[3], endPos, 4, 0, true, 0);
                // From here on this holds the bar's right edge from the previous frame.
                s_lastMeterPos = 0;
            }
            if (phase == 1)
            {
                GuiElement bar = getElement(7);
                GuiElement medal1 = getElement(9);
                GuiElement medal2 = getElement(13);
                GuiElement medal3 = getElement(17);
                GuiElement bonus1 = getElement(11);
                GuiElement bonus2 = getElement(15);
                GuiElement bonus3 = getElement(19);
                int levelId = Game.findGroup(Game.currentLevel);
                int score1 = LEVEL_RANGES[levelId][0];
                int score2 = LEVEL_RANGES[levelId][1];
                int score3 = LEVEL_RANGES[levelId][2];
                int score4 = LEVEL_RANGES[levelId][3];
                int reward1 = LEVEL_RANGES[levelId][4];
                int reward2 = LEVEL_RANGES[levelId][5];
                int reward3 = LEVEL_RANGES[levelId][6];
                // When the sliding right edge crosses a medal, that medal pops in with its reward
                // text and sound 19. The bar restarts toward the next medal, or part way by the
                // score's share of the next range, each time slower (3, 2, 1). Example: medals at
                // 110 and 210, thresholds 2000 and 6000, score 4000 ends at 160.
                int pos = bar.m_eventData[5];
                if (s_lastMeterPos < medal1.m_offsetX && pos >= medal1.m_offsetX)
                {
                    medal1.m_active = true;
                    medal1.m_scale = 300;
                    medal1.startPulse(-10, -5);
                    medal1.setEventTargets(1, medal1.m_index + 1, medal1.m_index + 2);
                    bonus1.setText("+" + reward1);
                    Game.playSoundEffect(19);
                    int[] rect = bar.getBounds();
                    int end;
                    if (RecordStore2.levelScore >= score2)
                    {
                        end = medal2.m_offsetX;
                    }
                    else
                    {
                        int w = (medal2.m_offsetX - medal1.m_offsetX) * (RecordStore2.levelScore - score1) / (score2 - score1);
                        end = medal1.m_offsetX + w;
                    }
                    bar.setSlideEvent(rect[0], rect[1], s_lastMeterPos, rect[3], end, 3, 0, true, 0);
                }
                else if (s_lastMeterPos < medal2.m_offsetX && pos >= medal2.m_offsetX)
                {
                    medal2.m_active = true;
                    medal2.m_scale = 300;
                    medal2.startPulse(-10, -5);
                    medal2.setEventTargets(1, medal2.m_index + 1, medal2.m_index + 2);
                    bonus2.setText("+" + reward2);
                    Game.playSoundEffect(19);
                    int[] rect = bar.getBounds();
                    int end;
                    if (RecordStore2.levelScore >= score3)
                    {
                        end = medal3.m_offsetX;
                    }
                    else
                    {
                        int w = (medal3.m_offsetX - medal2.m_offsetX) * (RecordStore2.levelScore - score2) / (score3 - score2);
                        end = medal2.m_offsetX + w;
                    }
                    bar.setSlideEvent(rect[0], rect[1], s_lastMeterPos, rect[3], end, 2, 0, true, 0);
                }
                else if (s_lastMeterPos < medal3.m_offsetX && pos >= medal3.m_offsetX)
                {
                    medal3.m_active = true;
                    medal3.m_scale = 300;
                    medal3.startPulse(-10, -5);
                    medal3.setEventTargets(1, medal3.m_index + 1, medal3.m_index + 2);
                    bonus3.setText("+" + reward3);
                    Game.playSoundEffect(19);
                    int[] rect = bar.getBounds();
                    int end;
                    if (RecordStore2.levelScore >= score4)
                    {
                        end = rect[2];
                    }
                    else
                    {
                        int w = (rect[2] - medal3.m_offsetX) * (RecordStore2.levelScore - score3) / (score4 - score3);
                        end = medal3.m_offsetX + w;
                    }
                    bar.setSlideEvent(rect[0], rect[1], s_lastMeterPos, rect[3], end, 1, 0, true, 0);
                }
                s_lastMeterPos = pos;
                // Holding a key gives the slide an acceleration of 1, so it speeds up.
                if (bar.hasEventType(5))
                {
                    if (GfxUtil.isKeyHeld())
                    {
                        bar.m_eventData[10] = 1;
                    }
                    else
                    {
                        bar.m_eventData[10] = 0;
                    }
                }
            }
            if (phase == 3)
            {
                Game.stopSound(4);
                releaseGroup(8);
            }
            break;
        case 25:
            if (phase == 0)
            {
                loadGroup(12, true, true, false);
            }
            if (phase == 3)
            {
                releaseGroup(12);
            }
            break;
        case 26:
            if (phase == 0)
            {
                loadGroup(13, true, true, false);
                // Coming from state 3 without the tutorial opens the section of the picked skill.
                // Otherwise the equipped skill's section opens and the tutorial starts at step 0
                // when it applies.
                if (!checkTutorial() && Game.previousState == 3)
                {
                    hideTutorialElements();
                    refreshUpgradeMenu(Monster.skillCosts[Monster.pickSkill() - 64][1]);
                    break;
                }
                refreshUpgradeMenu(-1);
                s_tutorialStep = 0;
                if (checkTutorial() && s_tutorialStep == 0)
                {
                    advanceTutorial(s_tutorialStep);
                }
                if (Game.previousState == 3)
                {
                    Game.playSoundEffect(0);
                }
            }
            if (phase == 3)
            {
                s_tooltipRect = null;
                releaseGroup(13);
            }
            break;
        case 28:
            if (phase == 0)
            {
                loadGroup(14, true, true, false);
            }
            if (phase == 3)
            {
                releaseGroup(14);
            }
            break;
        default:
            break;
        }
        // Every screen flushes the display and resets input on enter.
        if (phase == 0)
        {
            GfxUtil.flushScreen(true);
            Game.resetInput();
        }
        if (phase == 1)
        {
            // Deferred requests run only once Game.frameOffset reaches 7, and each request flag is
            // cleared when it is handled.
            Game.frameOffset++;
            if (Game.quitRequested && Game.frameOffset >= 7)
            {
                Game.quitRequested = false;
                GfxUtil.runPendingAction();
            }
            if (Game.confirmRequested && Game.frameOffset >= 7)
            {
                Game.confirmRequested = false;
                Game.resetPlayTime();
                Game.drawReady = true;
                Game.resetLevel(true);
            }
            if (Game.restartRequested && Game.frameOffset >= 7)
            {
                Game.restartRequested = false;
                Game.resetPlayTime();
                if (RecordStore2.hasSavedState())
                {
                    Game.setTarget(10);
                    RecordStore2.restoreGame();
                    Game.restoredFromCheckpoint = true;
                }
                else
                {
                    Game.resetLevel(false);
                }
                RecordStore2.retries++;
                closePopup();
            }
            if (Game.shortcutRequested && Game.frameOffset >= 7)
            {
                Game.markIdle();
                Game.shortcutRequested = false;
                Game.restartMusic();
            }
            if (Game.menuRequested && Game.frameOffset >= 7)
            {
                Game.menuRequested = false;
                Game.setTarget(12);
            }
            if (Game.pageRequested && Game.frameOffset >= 7)
            {
                Game.pageRequested = false;
                Game.setTarget(24);
            }
            // In state 10 nothing updates while paused. The popup group is updated after the
            // active group, and updateGroup lets only the popup through while one is open.
            if (!(Game.currentState == 10 && Game.isPaused()))
            {
                updateGroup(s_activeGroup);
                if (s_inPopup)
                {
                    updateGroup(s_popupParams[s_popupLayer][0]);
                }
            }
            if (Game.messageBox != null && Game.currentState == 10)
            {
                Game.messageBox.update();
                if (Game.messageBox.isFinished())
                {
                    Game.messageBox = null;
                    if (Game.cinematic != null && Game.cinematic.isPaused())
                    {
                        Game.cinematic.resume();
                    }
                }
            }
        }
        if (phase == 2)
        {
            // Groups are not drawn while state 10 is paused or debug flag 19 is set; an open popup
            // is drawn over the active group.
            if (!(Game.currentState == 10 && (Game.isPaused() || Game.debugFlags[19])))
            {
                drawGroup(s_activeGroup);
                if (s_inPopup)
                {
                    drawGroup(s_popupParams[s_popupLayer][0]);
                }
            }
            // Events posted during update are handled here, after drawing, and then cleared so the
            // next frame can post again.
            Game.handleCommand(s_pendingEventId);
            clearPendingEvent();
        }
        if (phase == 3)
        {
            // Leaving a screen clears the active group and the scroll target, so getElement cannot
            // be used until the next enter.
            s_activeGroup = -1;
            Game.busy = true;
            s_scrollTarget = null;
        }
    }

    /**
     * Kind 0: x moves by speed each frame, and accel is added after each step. The move stops when
     * x passes targetX in the direction of the updated speed. Example: 60, 8 and target 200 from x
     * 0 give 60, 128, then 200. The hit area is removed until the move ends.
     */
    private void startMoveEvent(int speed, int accel, int targetX)
    {
        m_eventType[0] = 0;
        m_eventData = new int[9];
        m_eventData[4] = speed;
        m_eventData[5] = accel;
        m_eventData[6] = targetX;
        clearHitArea();
        setEventTargets(-1, -1, -1);
    }

    /**
     * Popups load with keepActive true, so the screen's group stays the one getElement indexes.
     */
    private static void setActiveGroup(int group, boolean activate, boolean keepActive)
    {
        if (activate && !keepActive)
        {
            s_activeGroup = group;
        }
    }

    /**
     * Runs the completion action stored by setEventTargets. finish false keeps the event running,
     * which a slide that turns into a clip needs.
     */
    private void fireEvent(boolean finish)
    {
        if (m_eventData[0] != -1)
        {
            switch (m_eventData[0])
            {
            case 0:
                if (m_eventData[1] != -1)
                {
                    int first = m_eventData[1];
                    int last = m_eventData[2] == -1 ? m_eventData[1] : m_eventData[2];
                    for (; first <= last; first++)
                    {
                        getElement(first).m_active = true;
                    }
                }
                break;
            case 1:
                if (m_eventData[1] != -1)
                {
                    getElement(m_eventData[1]).m_active = true;
                }
                if (m_eventData[2] != -1)
                {
                    getElement(m_eventData[2]).m_active = true;
                }
                break;
            case 2:
                // HUD actions run only while the HUD group 5 is active.
                if (s_activeGroup != 5)
                {
                    GfxUtil.log("cannot execute hud event when is not in hud level");
                    break;
                }
                hudEvent(m_eventData[1], -1);
                break;
            case 3:
                if (m_eventData[1] != -1)
                {
                    Game.stopSound(m_eventData[1]);
                }
                break;
            default:
                break;
            }
        }
        if (finish)
        {
            clearEventData();
        }
    }

    /**
     * A valid index switches the language and rebuilds every text element of the active group:
     * sprite, position, text and anchor. Elements inside the scroll range get the current scroll
     * offset back. Example: a scroll target moved from y 40 to y 10 shifts each of them by -30.
     */
    public static void refreshLanguage(int index)
    {
        if (index >= 0)
        {
            if (Game.changeLanguage(Game.languageIds[index]))
            {
                int scroll = s_scrollTarget.m_offsetY - s_scrollTarget.m_rawData[3];
                for (int i = 0; i < s_elements[s_activeGroup].length; i++)
                {
                    GuiElement element = s_elements[s_activeGroup][i];
                    if (element.m_type == 112)
                    {
                        int offset = 0;
                        if (s_scrollTarget != null && s_scrollTarget.m_rawData[9] != -1 && s_scrollTarget.m_rawData[10] != -1)
                        {
                            int first = indexOfElementId(s_scrollTarget.m_rawData[9]);
                            int last = indexOfElementId(s_scrollTarget.m_rawData[10]);
                            if (i >= first && i <= last)
                            {
                                offset = scroll;
                            }
                        }
                        element.loadSprite();
                        element.m_scrollData = null;
                        element.setPosition(element.m_rawData[2], element.m_rawData[3]);
                        element.setTextId(s_elements[s_activeGroup][i].m_rawData[8]);
                        element.m_anchor = element.computeAnchor(element.m_flags);
                        if (element.m_scrollData != null)
                        {
                            element.m_scrollData[6] += offset;
                        }
                        element.m_offsetY += offset;
                    }
                }
            }
        }
        else
        {
            // Index -1 sets up language group 15. Elements 1 and 13 and the fill depend on whether
            // the current language is in the list. Each language button, starting at element 2,
            // gets the layer's event and a rebuilt hit area; the current language's button, and a
            // button in touch state 3, have raw field 8 advanced by 2.
            GuiElement e = s_elements[15][0];
            if (Game.indexOfLanguage(Game.currentLanguage) == -1)
            {
                s_elements[15][1].m_active = false;
                s_elements[15][13].m_active = false;
                e.setBackground(-2130706433, Game.screenWidth, Game.screenHeight, false);
            }
            else
            {
                s_elements[15][1].m_active = true;
                s_elements[15][13].m_active = true;
                e.setBackground(Integer.MIN_VALUE, Game.screenWidth, Game.screenHeight, false);
            }

            for (int i = 0; i < Game.languageIds.length; i++)
            {
                GuiElement button = s_elements[15][i + 2];
                button.m_rawData[14] = (short) s_popupParams[s_popupLayer][3];
                button.updateHitArea();
                if (i != Game.indexOfLanguage(Game.currentLanguage) && button.m_touchState != 3)
                {
                    button.m_heldId = button.m_rawData[8];
                }
                else
                {
                    button.m_rawData[8] = (short) (button.m_rawData[8] + 2);
                }
            }
        }
    }

    /**
     * Acts only while HUD group 5 is active and the player is alive. The loop runs once, except
     * type 8, which shows element 25 and runs again as type 10. Types come in show/hide pairs for
     * fixed elements; types 0, 2 and 6 also set text from value.
     */
    public static void hudEvent(int type, int value)
    {
        while (s_activeGroup == 5 && Actor.player != null && Actor.player.hp > 0)
        {
            switch (type)
            {
            case 0:
            case 1:
            {
                GuiElement icon = getElement(4);
                GuiElement label = getElement(5);
                if (type == 1)
                {
                    icon.m_active = false;
                    label.m_active = false;
                    break;
                }
                label.m_active = true;
                icon.m_active = true;
                label.setText(value + "");
                icon.m_scale = 100;
                // The icon's scale is set to 100 first so the pop always starts from normal size.
                icon.startPopScale();
                label.startPopScale();
                break;
            }
            case 2:
            {
                GuiElement score = getElement(16);
                // Only a positive score pops; zero or below just updates the text.
                if (value > 0)
                {
                    score.setText(value + "");
                    score.m_scale = 100;
                    score.startPopScale();
                    break;
                }
                score.setText("" + value);
                break;
            }
            case 4:
            case 5:
            {
                GuiElement marker = getElement(36);
                if (type == 4)
                {
                    marker.m_active = true;
                    break;
                }
                marker.m_active = false;
                break;
            }
            case 6:
            {
                getElement(2).setText("" + value);
                if (s_animateMoneyIcon)
                {
                    GuiElement icon = getElement(3);
                    icon.m_active = true;
                    icon.setAnimation(icon.m_animId, 1);
                }
                s_animateMoneyIcon = false;
                break;
            }
            case 7:
            {
                getElement(25).m_active = false;
                GuiElement e = getElement(26);
                e.setAnimation(e.m_animId, -1);
                break;
            }
            case 8:
                getElement(25).m_active = true;
                value = -1;
                type = 10;
                continue;
            case 9:
            case 10:
            {
                GuiElement special = getElement(22);
                GuiElement idle = getElement(27);
                GuiElement button = getElement(24);
                GuiElement overflow = getElement(21);
                // With button controls the button is placed back at its layout position first. For
                // type 9 it is then mirrored so its box sits as far from the bottom-right as its
                // layout box sits from the top-left. Example: screen 240 wide, box from 10 to 50
                // gives dx 180.
                if (Game.isButtonControls())
                {
                    button.setPosition(button.m_rawData[2], button.m_rawData[3]);
                    button.updateHitArea();
                }
                if (type == 9)
                {
                    special.m_active = true;
                    button.m_active = true;
                    if (Game.isButtonControls())
                    {
                        int left = button.m_hitBox[0];
                        int top = button.m_hitBox[1];
                        int right = Game.screenWidth - left;
                        int bottom = Game.screenHeight - top;
                        int dx = right - button.m_hitBox[2];
                        int dy = bottom - button.m_hitBox[3];
                        button.setPosition(button.m_rawData[2] + dx, button.m_rawData[3] + dy);
                        button.updateHitArea();
                        special.setPosition(special.m_rawData[2] + dx, special.m_rawData[3] + dy);
                    }
                    else
                    {
                        getElement(23).m_active = false;
                    }
                    idle.m_active = false;
                    if (Monster.gauge > Monster.getGaugeThreshold())
                    {
                        // Gauge above the threshold fills element 21 from the bottom. Example:
                        // threshold 100, gauge 150 and a 40 px bar give 20 px.
                        int extra = Monster.gauge - Monster.getGaugeThreshold();
                        overflow.m_active = true;
                        int[] rect = overflow.getBounds();
                        int height = (rect[3] - rect[1]) * extra / Monster.getGaugeThreshold();
                        overflow.setClipEvent(rect[0], rect[3] - height, rect[2], rect[3]);
                        break;
                    }
                    overflow.m_active = false;
                    break;
                }
                special.m_active = false;
                button.m_active = false;
                getElement(23).m_active = true;
                idle.m_active = true;
                overflow.m_active = false;
                break;
            }
            case 11:
            case 12:
            case 13:
            {
                GuiElement e = getElement(12);
                if (type == 11)
                {
                    e.m_active = true;
                    break;
                }
                if (type == 13)
                {
                    e.setAnimation(e.m_animId + 1, -1);
                    break;
                }
                e.m_active = false;
                e.resetAnimation();
                break;
            }
            case 14:
            case 15:
            {
                GuiElement e = getElement(13);
                if (type == 14)
                {
                    e.m_active = true;
                    break;
                }
                e.m_active = false;
                break;
            }
            case 16:
            case 17:
            {
                GuiElement e = getElement(14);
                if (type == 16)
                {
                    e.m_active = true;
                    break;
                }
                e.m_active = false;
                break;
            }
            default:
                break;
            }
            break;
        }
    }

    /**
     * Fills are painted only in state 26 while the tutorial is active. The background pass paints
     * fills whose foreground slot is not 1; the foreground pass paints those with 1.
     */
    private void drawFill(boolean foreground)
    {
        if (s_tutorialActive && Game.currentState == 26 && m_eventData != null && hasEventType(3) && (!foreground || m_eventData[8] == 1) && (foreground || m_eventData[8] != 1))
        {
            GfxUtil.setFillColor(m_eventData[3]);
            GfxUtil.fillArea(GfxUtil.graphics, m_eventData[4], m_eventData[5], m_eventData[6], m_eventData[7]);
        }
    }

    public static void showNoticePopup()
    {
        // A fixed notice with text 34 whose button sends event 101.
        showPopup(34, 101);
    }

    /**
     * Section -1 picks the equipped skill's section and first hides the tutorial elements. Each
     * section's items and tooltips are hidden; then only the chosen section gets its highlighted
     * tab, header and items. Each item is five elements: the item, three detail elements and a
     * price at + 3.
     */
    public static void refreshUpgradeMenu(int section)
    {
        if (section == -1)
        {
            hideTutorialElements();
            section = Monster.skillCosts[Monster.equippedSkill][1];
        }
        getElement(6).m_active = false;
        getElement(7).m_active = false;
        getElement(4).setText("" + RecordStore2.totalCoins);
        for (int s = 0; s < SECTION_ITEM_COUNTS.length; s++)
        {
            hideSectionItems(s);
            hideTooltips(s);
            int count = SECTION_ITEM_COUNTS[s];
            int tab = SECTION_TABS[s];
            int first = tab + 2;
            if (s != section)
            {
                GuiElement tabElement = getElement(tab);
                tabElement.m_animId = tabElement.m_rawData[8];
                tabElement.setAnimation(tabElement.m_animId, 1);
                getElement(tab + 1).m_active = false;
                for (int i = 0; i < count; i++)
                {
                    for (int j = 0; j < 5; j++)
                    {
                        getElement(first + i * 5 + j).m_active = false;
                    }
                }
            }
            else
            {
                GuiElement tabElement = getElement(tab);
                tabElement.m_animId = tabElement.m_rawData[8] + 1;
                tabElement.setAnimation(tabElement.m_animId, 1);
                GuiElement header = getElement(tab + 1);
                header.m_active = true;
                if (s >= 0 && s <= 2)
                {
                    int[] items = {7, 8, 9};
                    int frame = 0;
                    // The header frame follows skills 7, 8 and 9 for the three sections. Section 1
                    // uses frames 3 and 4 for those states, and 1 or 2 when skill 5 or 6 is owned.
                    if (Monster.hasSkillState(items[s], 1))
                    {
                        frame = s == 1 ? 3 : 1;
                    }
                    else if (Monster.ownsSkill(items[s]))
                    {
                        frame = s == 1 ? 4 : 2;
                    }
                    else if (s == 1)
                    {
                        if (Monster.ownsSkill(5))
                        {
                            frame = 1;
                        }
                        else if (Monster.ownsSkill(6))
                        {
                            frame = 2;
                        }
                    }
                    header.m_animId = header.m_rawData[8] + frame;
                    header.setAnimation(header.m_animId, 1);
                }
                for (int i = 0; i < count; i++)
                {
                    int id = first + i * 5;
                    GuiElement item = getElement(id);
                    item.m_active = true;
                    int itemId = item.getEventParam();
                    // Flag 8 turns off press feedback; passive items and items in state 0 or 1 get
                    // it.
                    if (Monster.isPassiveSkill(itemId))
                    {
                        item.setFlag(8);
                    }
                    else
                    {
                        item.clearFlag(8);
                    }
                    if (Monster.hasSkillState(itemId, 0))
                    {
                        item.setFlag(8);
                    }
                    else if (Monster.hasSkillState(itemId, 1))
                    {
                        item.setFlag(8);
                        getElement(id + 1).m_active = true;
                        getElement(id + 2).m_active = true;
                        getElement(id + 4).m_active = true;
                        GuiElement price = getElement(id + 3);
                        price.m_active = true;
                        price.setText("" + Monster.skillCosts[itemId][0]);
                    }
                    else if (Monster.equippedSkill == itemId)
                    {
                        // At tutorial step 5 on level 1 with skill 1 equipped, tutorial item 118
                        // shows the equipped look and gets the selector, then the tutorial
                        // advances.
                        if (Game.unlockedGroups == 1 && s_tutorialStep == 5 && itemId == 1)
                        {
                            GuiElement tutorialItem = getElement(118);
                            tutorialItem.m_animId = 24 + Monster.equippedSkill;
                            tutorialItem.setAnimation(tutorialItem.m_animId, 1);
                            moveSelector(tutorialItem);
                            if (s_tutorialStep == 5)
                            {
                                advanceTutorial(s_tutorialStep);
                            }
                        }
                        // The equipped item uses animation 24 + skill and gets the selector; other
                        // items use base + 1.
                        item.m_animId = 24 + Monster.equippedSkill;
                        item.setAnimation(item.m_animId, 1);
                        moveSelector(item);
                    }
                    else
                    {
                        item.m_animId = item.m_rawData[8] + 1;
                        item.setAnimation(item.m_animId, 1);
                    }
                }
            }
        }
    }

    private void startPulse(int step, int accel)
    {
        // Scales to 100 from whatever m_scale the caller set, with no hit area until done.
        // Example: 300 with -10 and -5 gives 290, 275, 255, 230, 200, 165, 125, then 100.
        startScaleEvent(step, accel, 100, 100, true);
    }

    /**
     * Eight levels, button 2 + 2 × level with its medal next to it. A level is available when it
     * is at most Game.unlockedGroups, or under debug flag 8; unavailable buttons are hidden.
     */
    private static void refreshLevelSelect(boolean clearHit)
    {
        int unlocked = Game.unlockedGroups;
        GuiElement points = getElement(22);
        for (int level = 0; level < 8; level++)
        {
            int bronze = LEVEL_RANGES[level][0];
            int silver = LEVEL_RANGES[level][1];
            int gold = LEVEL_RANGES[level][2];
            boolean available = level > unlocked && !Game.debugFlags[8] ? false : true;
            int id = 2 + (level << 1);
            GuiElement button = getElement(id);
            GuiElement medal = getElement(id + 1);
            // The highest threshold reached sets the medal frame: 0 for field 2, 2 for field 1, 1
            // for field 0. With no threshold reached the medal hides. setFrame needs resetFrame to
            // show the frame.
            if (RecordStore2.bestScores[level] >= gold)
            {
                medal.setFrame(0);
            }
            else if (RecordStore2.bestScores[level] >= silver)
            {
                medal.setFrame(2);
            }
            else if (RecordStore2.bestScores[level] >= bronze)
            {
                medal.setFrame(1);
            }
            else
            {
                medal.m_active = false;
            }
            medal.resetFrame();
            if (!available)
            {
                button.m_active = false;
            }
            else if (s_levelJustUnlocked && level == unlocked)
            {
                // A newly unlocked button plays animation level + 5 and stays untouchable until
                // mode 0 of its anim event restores the hit area.
                clearHit = true;
                button.setAnimation(level + 5, 1);
                button.setAnimEvent(0, true);
            }
            // An existing hit area is kept; one is built only when missing.
            if (!clearHit && available)
            {
                if (button.m_hitBox == null && button.m_hitPolygon == null)
                {
                    button.updateHitArea();
                }
            }
            else
            {
                button.clearHitArea();
            }
        }
        points.setText("" + RecordStore2.totalCoins);
        s_levelJustUnlocked = false;
    }

    /**
     * Adds a full-screen fill in front and removes the hit areas of elements 8 to 84, so only
     * tutorial elements respond. Each step shows that step's hints and sets s_tutorialStep to the
     * next step; step 6 is the last and does not advance.
     */
    public static void advanceTutorial(int step)
    {
        GuiElement overlay = getElement(110);
        overlay.setBackground(-1342177280, Game.screenWidth, Game.screenHeight, true);
        overlay.m_active = true;
        GuiElement buyButton = getElement(137);
        GuiElement item = getElement(118);
        GuiElement firstHint = getElement(140);
        GuiElement equipHint = getElement(141);
        GuiElement finalHint = getElement(151);
        GuiElement buyArrow = getElement(138);
        GuiElement equipArrow = getElement(146);
        GuiElement exitButton = getElement(123);
        GuiElement equippedHint = getElement(149);
        GuiElement itemArrow = getElement(139);
        GuiElement exitHint = getElement(147);
        for (int i = 8; i <= 84; i++)
        {
            getElement(i).clearHitArea();
        }
        if (step == 0)
        {
            item.m_active = true;
            item.setFlag(8);
            firstHint.m_active = true;
            itemArrow.m_active = true;
            itemArrow.setAnimation(itemArrow.m_animId, -1);
            s_tutorialStep = 1;
        }
        if (step == 1)
        {
            firstHint.m_active = false;
            getElement(148).m_active = true;
            s_tutorialStep = 2;
        }
        if (step == 2)
        {
            for (int i = 0; i < 5; i++)
            {
                getElement(i + 118).m_active = true;
            }
            getElement(148).m_active = false;
            // The price text is built from the cost of the skill in item 118's parameter field.
            getElement(121).setText(Game.getTitle(Monster.skillCosts[item.m_rawData[15]][0]));
            buyButton.m_active = true;
            buyArrow.m_active = true;
            buyArrow.setAnimation(buyArrow.m_animId, -1);
            s_tutorialStep = 3;
        }
        if (step == 3)
        {
            s_tutorialStep = 4;
        }
        if (step == 4)
        {
            buyButton.m_active = false;
            buyArrow.m_active = false;
            for (int i = 0; i < 5; i++)
            {
                getElement(i + 118).m_active = false;
            }
            // After the purchase step, item 118 becomes pressable again (flag 8 cleared, hit area
            // rebuilt) so the player can equip it.
            item.m_active = true;
            item.clearFlag(8);
            item.updateHitArea();
            item.m_animId = item.m_rawData[8] + 1;
            item.setAnimation(item.m_animId, 1);
            equipArrow.m_active = true;
            equipArrow.setAnimation(equipArrow.m_animId, -1);
            // The equip hint's related elements are reached by fixed offsets from its index.
            getElement(equipHint.m_index + 2).m_active = true;
            getElement(equipHint.m_index + 4).m_active = true;
            getElement(equipHint.m_index + 3).m_active = true;
            s_tutorialStep = 5;
        }
        if (step == 5)
        {
            for (int i = 0; i < 3; i++)
            {
                getElement(i + 131).m_active = false;
            }
            equipHint.m_active = true;
            getElement(equipHint.m_index + 1).m_active = true;
            equippedHint.m_active = true;
            getElement(equippedHint.m_index + 1).m_active = true;
            item.m_active = true;
            equipArrow.m_active = false;
            getElement(equipHint.m_index + 2).m_active = false;
            getElement(equipHint.m_index + 4).m_active = false;
            getElement(equipHint.m_index + 3).m_active = false;
            s_tutorialStep = 6;
        }
        if (step == 6)
        {
            item.m_active = false;
            getElement(overlay.m_index + 1).m_active = false;
            getElement(overlay.m_index + 2).m_active = false;
            equipHint.m_active = false;
            getElement(equipHint.m_index + 1).m_active = false;
            finalHint.m_active = true;
            getElement(finalHint.m_index + 1).m_active = true;
            exitButton.m_active = true;
            // The exit button shows no press feedback.
            exitButton.setFlag(8);
            item.m_active = false;
            equippedHint.m_active = false;
            getElement(equippedHint.m_index + 1).m_active = false;
            exitHint.m_active = true;
            getElement(exitHint.m_index + 1).m_active = true;
        }
    }

    /**
     * The hit area is not rebuilt here; callers that need touch input call updateHitArea
     * afterwards.
     */
    private void setPosition(int x, int y)
    {
        m_offsetX = x;
        m_offsetY = y;
    }

    public static boolean isSpecialPopupOpen()
    {
        // True when the top layer's text id is 31, the id showPopup stores in slot 2.
        return s_inPopup && s_popupParams[s_popupLayer][2] == 31;
    }

    public static void closePopup()
    {
        if (s_inPopup)
        {
            // Clears the top layer and pops it. When a layer is left, it is rebuilt through
            // rebuildMessagePopup, which shows group 6 with that layer's texts and events.
            s_popupParams[s_popupLayer][0] = -1;
            s_popupParams[s_popupLayer][2] = -1;
            s_popupParams[s_popupLayer][3] = -1;
            s_popupParams[s_popupLayer][4] = -1;
            s_popupParams[s_popupLayer][5] = -1;
            s_popupLabels[s_popupLayer] = null;
            s_popupLayer = s_popupLayer - 1;
            if (s_popupLayer >= 0)
            {
                rebuildMessagePopup();
            }
            else
            {
                s_inPopup = false;
            }
        }
    }

    /**
     * Tooltips use three elements per item, starting at SECTION_TOOLTIPS. On level 1, section 0 also
     * hides the tutorial tooltips.
     */
    public static void hideTooltips(int section)
    {
        if (Game.unlockedGroups == 1 && section == 0)
        {
            for (int i = 0; i < TUTORIAL_TOOLTIP_COUNTS[section]; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    getElement(TUTORIAL_TOOLTIPS[section] + i * 3 + j).m_active = false;
                }
            }
        }
        // Example: section 1 hides elements 72 to 83, three per item for four items; the open
        // tooltip's bounds are then forgotten.
        for (int i = 0; i < SECTION_ITEM_COUNTS[section]; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                getElement(SECTION_TOOLTIPS[section] + i * 3 + j).m_active = false;
            }
        }
        s_tooltipRect = null;
    }

    /**
     * Creates the sprite manager on first use and restarts the given sequence with the loop
     * argument.
     */
    private void setAnimation(int animation, int loop)
    {
        if (m_sprite == null)
        {
            m_sprite = new SpriteManager();
            m_sprite.setAnimation(m_spriteSheet);
        }
        m_sprite.restartSequence(animation, loop, true);
    }

    public static void hideTutorialHint()
    {
        // Hides the tutorial hint and arrow that flyTo shows on the level panel.
        GuiElement hint = getElement(34);
        GuiElement arrow = getElement(35);
        hint.m_active = false;
        arrow.m_active = false;
    }

    /**
     * Eight pages that wrap around. The previous button's parameter for page 0 is 7 and the next
     * button's for page 7 is 0. Example: page 7 shows "8 / 8".
     */
    public static void showPage(int page)
    {
        GuiElement preview = getElement(6);
        GuiElement prev = getElement(5);
        GuiElement next = getElement(4);
        GuiElement counter = getElement(7);
        int prevPage = page - 1;
        int nextPage = page + 1;
        int wrapped = nextPage >= 8 ? 0 : nextPage;
        prev.setEventParam(prevPage < 0 ? 7 : prevPage);
        next.setEventParam(wrapped);
        preview.setTextId(preview.m_rawData[8] + page);
        counter.setText((page + 1) + " / " + 8);
    }

    /**
     * Ends the tutorial and restores hit areas on elements 8 to 109, covering the 8 to 84 range
     * advanceTutorial cleared.
     */
    public static void resetUpgradeMenu()
    {
        hideTutorialElements();
        for (int i = 8; i <= 109; i++)
        {
            getElement(i).updateHitArea();
        }
        s_tutorialStep = -1;
    }

    private static short[][] getLayout(int group)
    {
        return s_layoutCache[group] == null ? null : (short[][]) s_layoutCache[group];
    }

    /**
     * Returns the first section whose first item element is visible; refreshUpgradeMenu shows
     * items only in the chosen section. -1 when none is visible.
     */
    public static int getSelectedSection()
    {
        int section = -1;
        for (int i = 0; i < SECTION_ITEM_COUNTS.length; i++)
        {
            if (getElement(SECTION_TABS[i] + 2).m_active)
            {
                section = i;
                break;
            }
        }
        return section;
    }

    /**
     * A group that is not built is left alone. Only the elements are dropped; the cached layout
     * stays for the next load.
     */
    private static void releaseGroup(int group)
    {
        if (s_elements[group] == null)
        {
            return;
        }
        for (int i = 0; i < s_elements[group].length; i++)
        {
            s_elements[group][i] = null;
        }
        s_elements[group] = null;
    }

    /**
     * Opens the tooltip of the touched item unless the tutorial is at step 6. The slot is the
     * item's offset from the section's first item divided by five. Example: item 62 in section 1
     * gives slot 2 and tooltip 78, which pops in and then reveals 79 and 80. During the tutorial,
     * tutorial tooltips are used with slots counted from 113.
     */
    public static void showItemTooltip()
    {
        if (s_tutorialStep != 6)
        {
            int section = getSelectedSection();
            hideTooltips(section);
            int base = SECTION_TABS[section];
            int tooltipBase = SECTION_TOOLTIPS[section];
            int slot = (s_eventSource.m_index - (base + 2)) / 5;
            if (checkTutorial() && s_tutorialStep != -1)
            {
                tooltipBase = TUTORIAL_TOOLTIPS[section];
                slot = (s_eventSource.m_index - 113) / 5;
                getElement(139).m_active = false;
            }
            int id = tooltipBase + slot * 3;
            GuiElement tooltip = getElement(id);
            // The bounds are stored so a release inside the tooltip closes it instead of firing
            // the element underneath.
            s_tooltipRect = tooltip.getBounds();
            tooltip.m_active = true;
            tooltip.m_scale = 50;
            tooltip.startPulse(10, 3);
            tooltip.setEventTargets(1, id + 1, id + 2);
        }
    }

    private static boolean isGroupLoaded(int group)
    {
        // -1 and unbuilt groups count as not loaded, so update and draw skip them.
        return group != -1 && s_elements != null && s_elements[group] != null;
    }

    public static void hideHud()
    {
        // Hides HUD elements 1 to 37 and keeps element 0.
        for (int i = 0; i < 38; i++)
        {
            if (i != 0)
            {
                s_elements[5][i].m_active = false;
            }
        }
    }

    private static boolean isTouchableEvent(int eventId)
    {
        // Ids 0 to 43 and 101 or more get hit areas; negative ids and 44 to 100 do not.
        return eventId >= 0 && eventId <= 43 || eventId >= 101;
    }

    /**
     * Applies the scroll target's drag delta, clamped so content stays near the viewport. The top
     * may sit at most 20 px below the viewport top, and the bottom (target y + raw field 7) no
     * more than 20 px above its bottom. Example: viewport top 50, content y 60, delta 15 is cut to
     * 10.
     */
    public static void scrollContent()
    {
        int delta = s_scrollTarget.m_eventType[4];
        int top = s_scrollViewport.m_offsetY;
        int bottom = top + s_scrollViewport.m_rawData[7];
        if (delta > 0)
        {
            if (s_scrollTarget.m_offsetY + delta > top + 20)
            {
                delta = top + 20 - s_scrollTarget.m_offsetY;
            }
        }
        else if (delta < 0 && s_scrollTarget.m_offsetY + s_scrollTarget.m_rawData[7] + delta + 20 < bottom)
        {
            delta = bottom - 20 - s_scrollTarget.m_offsetY - s_scrollTarget.m_rawData[7];
        }
        short first = s_scrollTarget.m_rawData[1];
        short last = s_scrollTarget.m_rawData[2];
        int index = first;
        if (delta != 0)
        {
            GuiElement viewport = null;
            if (s_scrollViewport != null)
            {
                viewport = s_scrollViewport;
            }
            // Every element in the range moves. Clip rectangles, hit areas and marquee origins
            // follow, and each element is clipped to the viewport again. The target itself moves
            // but is not reclipped.
            for (; index <= last; index++)
            {
                GuiElement element = getElement(index);
                element.setPosition(element.m_offsetX, element.m_offsetY + delta);
                if (element != s_scrollTarget)
                {
                    if (element.hasEventType(4) || element.hasEventType(5))
                    {
                        element.m_eventData[4] += delta;
                        element.m_eventData[6] += delta;
                    }
                    if ((element.m_type == 116 || element.m_type == 115) && !element.checkFlagBit(9))
                    {
                        element.updateHitArea();
                    }
                    clipToViewport(element, viewport);
                    if (element.m_scrollData != null)
                    {
                        element.m_scrollData[6] += delta;
                    }
                }
            }
        }
        // The first options toggle is rebuilt and reclipped after scrolling.
        refreshToggles();
    }

    private static void updateGroup(int group)
    {
        // While a popup is open only its group is updated, so the screen beneath receives no
        // touches.
        if (isGroupLoaded(group) && (!s_inPopup || group == s_popupParams[s_popupLayer][0]))
        {
            for (int i = 0; i < s_elements[group].length; i++)
            {
                if (s_elements[group][i] != null)
                {
                    s_elements[group][i].update();
                }
            }
        }
    }

    public static void refreshOptions()
    {
        // On options screen 9; the promo flag rule hides elements 27 and 28 as on screen 7.
        refreshToggles();
        refreshTouchToggle();
        refreshRecordButton();
        String eligible = GfxUtil.getPromoFlag();
        if (eligible == null ||
                (eligible != null && eligible.equals("0")))
        {
            getElement(27).m_active = false;
            getElement(28).m_active = false;
        }
    }

    private boolean hasEventType(int type)
    {
        // Elements without an event array, such as types 118 and 119, never report an event kind.
        return m_eventType == null ? false : m_eventType[0] == type;
    }

    public static void refreshRecordButton()
    {
        // Acts only on options group 9. On first run element 19 is shown disabled: flag 9,
        // animation + 2, no hit area.
        if (s_activeGroup == 9)
        {
            GuiElement e = getElement(19);
            if (RecordStore2.firstRun)
            {
                e.setFlag(9);
                e.setAnimation(e.m_animId + 2, -1);
                e.clearHitArea();
            }
            else
            {
                e.clearFlag(9);
                e.setAnimation(e.m_animId, -1);
                e.updateHitArea();
            }
        }
    }

    private void setEventParam(int param)
    {
        // Only types 115 and 116 carry a parameter, in raw field 15.
        if (m_type == 115 || m_type == 116)
        {
            m_rawData[15] = (short) param;
        }
    }

    /**
     * Linear search of the active group by layout id; null when absent.
     */
    private static GuiElement findByElementId(int elementId)
    {
        int group = s_activeGroup;
        for (int i = 0; i < s_elements[group].length; i++)
        {
            if (s_elements[group][i].m_elementId == elementId)
            {
                return s_elements[group][i];
            }
        }
        return null;
    }

    /**
     * Three toggles, each a frame element with on and off labels; group 3 uses a second set of
     * indices. Frame 38 shows on and 37 shows off. The first toggle's hit area is rebuilt and
     * clipped because it can sit in the scroll range.
     */
    public static void refreshToggles()
    {
        boolean sound = Game.soundOn;
        int firstToggle = 4;
        int firstOn = 6;
        int firstOff = 5;
        int secondToggle = 8;
        int secondOff = 9;
        int secondOn = 10;
        int thirdToggle = 12;
        int thirdOff = 13;
        int thirdOn = 14;
        if (s_activeGroup == 3)
        {
            firstToggle = 17;
            firstOn = 19;
            firstOff = 18;
            secondToggle = 21;
            secondOff = 22;
            secondOn = 23;
            thirdToggle = 25;
            thirdOff = 26;
            thirdOn = 27;
        }
        GuiElement first = getElement(firstToggle);
        first.m_active = true;
        first.updateHitArea();
        clipToViewport(first, s_scrollViewport);
        GuiElement second = getElement(secondToggle);
        GuiElement third = getElement(thirdToggle);
        if (sound)
        {
            first.setFrame(38);
            getElement(firstOn).m_active = true;
            getElement(firstOff).m_active = false;
        }
        else
        {
            first.setFrame(37);
            getElement(firstOn).m_active = false;
            getElement(firstOff).m_active = true;
        }
        if (Game.effectsOn)
        {
            second.setFrame(38);
            getElement(secondOff).m_active = false;
            getElement(secondOn).m_active = true;
        }
        else
        {
            second.setFrame(37);
            getElement(secondOff).m_active = true;
            getElement(secondOn).m_active = false;
        }
        if (Game.musicOn)
        {
            third.setFrame(38);
            getElement(thirdOff).m_active = false;
            getElement(thirdOn).m_active = true;
        }
        else
        {
            third.setFrame(37);
            getElement(thirdOff).m_active = true;
            getElement(thirdOn).m_active = false;
        }
    }

    public static void refreshTouchToggle()
    {
        // Frame 38 with label 18 when button controls are off, frame 37 with label 17 when on.
        boolean touch = Game.isButtonControls();
        GuiElement toggle = getElement(16);
        if (!touch)
        {
            toggle.setFrame(38);
            getElement(18).m_active = true;
            getElement(17).m_active = false;
        }
        else
        {
            toggle.setFrame(37);
            getElement(18).m_active = false;
            getElement(17).m_active = true;
        }
    }

    private boolean checkFlagBit(int bit)
    {
        // Layout flags come from a 16-bit field, so bits 0 to 15 are the ones set at build.
        return (m_flags & 1 << bit) != 0L;
    }

    /**
     * Adds the drag delta to the credits offset but never past the gap between elements 4 and 5.
     */
    public static void scrollCredits()
    {
        GuiElement text = getElement(2);
        getElement(4);
        int limit = getElement(4).m_offsetY - getElement(5).m_offsetY;
        if (text.m_scrollData[3] + s_scrollTarget.m_eventType[4] > limit)
        {
            text.m_scrollData[3] = limit;
        }
        else
        {
            text.m_scrollData[3] = text.m_scrollData[3] + s_scrollTarget.m_eventType[4];
        }
    }

    private void setFlag(int bit)
    {
        m_flags |= 1 << bit;
    }

    /**
     * Touchable types take a polygon when the frame's first module is type 4, otherwise a box.
     * Example: x 40, field 10 = -5, field 12 = 30 gives a box from 35 to 65. The scroll container
     * gets an empty box. Only boxes are passed to Actor.normalizeRect.
     */
    private void updateHitArea()
    {
        // Types 115 and 116 with a touchable event get a polygon when their frame's first module
        // is type 4, otherwise a box. Type 116 uses frame 0 of its animation and that frame's
        // offset. A non-touchable event leaves the hit area as it was.
        if (m_type == 115 && isTouchableEvent(m_rawData[14]) || m_type == 116 && isTouchableEvent(m_rawData[14]))
        {
            boolean polygon = false;
            if (m_spriteSheet != null)
            {
                int frame = m_rawData[8];
                if (m_type == 116)
                {
                    frame = m_spriteSheet.getAnimFrame(m_rawData[8], 0);
                }
                if (frame >= 0 && m_spriteSheet.getFrameModuleType(frame, 0) == 4)
                {
                    polygon = true;
                    m_hitPolygon = new int[8];
                    m_spriteSheet.getFrameModulePoints(frame, 0, m_hitPolygon);
                    int dx = m_type == 116 ? m_spriteSheet.getAnimFrameX(m_rawData[8], 0) : 0;
                    int dy = m_type == 116 ? m_spriteSheet.getAnimFrameY(m_rawData[8], 0) : 0;
                    for (int i = 0; i < m_hitPolygon.length; i++)
                    {
                        if (i % 2 == 0)
                        {
                            m_hitPolygon[i] += m_offsetX + dx;
                        }
                        else
                        {
                            m_hitPolygon[i] += m_offsetY + dy;
                        }
                    }
                }
            }
            if (!polygon)
            {
                m_hitBox = new int[4];
                m_hitBox[0] = m_offsetX + m_rawData[10];
                m_hitBox[1] = m_offsetY + m_rawData[11];
                m_hitBox[2] = m_hitBox[0] + m_rawData[12];
                m_hitBox[3] = m_hitBox[1] + m_rawData[13];
            }
        }
        else if (m_type == 117)
        {
            m_hitBox = new int[4];
        }
        if (m_hitBox != null)
        {
            Actor.normalizeRect(m_hitBox);
        }
    }

    private void clearFlag(int bit)
    {
        m_flags &= ~(1 << bit);
    }

    private static int indexOfElementId(int elementId)
    {
        // Returns the index of the first element in the active group with this id, or -1.
        for (int i = 0; i < s_elements[s_activeGroup].length; i++)
        {
            if (s_elements[s_activeGroup][i].m_elementId == elementId)
            {
                return s_elements[s_activeGroup][i].m_index;
            }
        }
        return -1;
    }

    private void clearHitArea()
    {
        // With both areas null the element no longer reacts to touches until updateHitArea runs.
        m_hitBox = null;
        m_hitPolygon = null;
    }

    private static void drawGroup(int group)
    {
        if (isGroupLoaded(group) && s_elements[group] != null)
        {
            // The clip starts as the full screen each draw, and elements are drawn in array order,
            // so later ones cover earlier ones.
            GfxUtil.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            for (int i = 0; i < s_elements[group].length; i++)
            {
                s_elements[group][i].draw();
            }
        }
    }

    private boolean isText()
    {
        return m_type == 112;
    }

    /**
     * Touch handling first, then the running event kind, then text counting and marquee, then the
     * sprite. Hidden elements do nothing. An element posts its event only when nothing else is
     * pending, so in a frame the first triggering element in group order wins.
     */
    private void update()
    {
        if (m_active)
        {
            if (m_hitBox != null || m_hitPolygon != null)
            {
                int eventId = getEventId();
                int eventParam = getEventParam();
                int[] area = m_hitBox != null ? m_hitBox : m_hitPolygon;
                // Drag and release handling run only when Game's touch path holds values in slots
                // 2 and 6.
                boolean hasDrag = Game.getPathValue(0, 2) != -1;
                boolean hasRelease = Game.getPathValue(0, 6) != -1;
                boolean pressed = Game.isPressedIn(area);
                boolean held = Game.isHeldIn(area);
                boolean released = Game.isReleasedIn(area, false);
                // The scroll container reads touches in the zone with the id in raw field 12
                // instead of its own box, falling back to the zone in field 13. Any touch posts
                // its event, and the drag delta is the pointer's y change while held and 0
                // otherwise.
                if (s_scrollTarget == this)
                {
                    if (s_scrollTarget.m_rawData[12] != -1)
                    {
                        GuiElement zone = findByElementId(s_scrollTarget.m_rawData[12]);
                        int[] zoneRect = new int[4];
                        zoneRect[0] = zone.m_rawData[2];
                        zoneRect[1] = zone.m_rawData[3];
                        zoneRect[2] = zone.m_rawData[2] + zone.m_rawData[6];
                        zoneRect[3] = zone.m_rawData[3] + zone.m_rawData[7];
                        pressed = Game.isPressedIn(zoneRect);
                        held = Game.isHeldIn(zoneRect);
                        released = Game.isReleasedIn(zoneRect, false);
                    }
                    if (!pressed && !held && !released && s_scrollTarget.m_rawData[13] != -1)
                    {
                        GuiElement zone = findByElementId(s_scrollTarget.m_rawData[13]);
                        int[] zoneRect = new int[4];
                        zoneRect[0] = zone.m_rawData[2];
                        zoneRect[1] = zone.m_rawData[3];
                        zoneRect[2] = zone.m_rawData[2] + zone.m_rawData[6];
                        zoneRect[3] = zone.m_rawData[3] + zone.m_rawData[7];
                        pressed = Game.isPressedIn(zoneRect);
                        held = Game.isHeldIn(zoneRect);
                        released = Game.isReleasedIn(zoneRect, false);
                    }
                    if ((pressed || held || released) && s_pendingEventId == -1)
                    {
                        // A release inside an open tooltip clears this element's event data
                        // instead of posting, except for event 20; every posting branch below
                        // follows the same rule.
                        if (s_tooltipRect != null && Game.isReleasedIn(s_tooltipRect, false) && eventId != 20)
                        {
                            clearEventData();
                        }
                        else
                        {
                            setPendingEvent(this, eventId, eventParam);
                        }
                        if (!held)
                        {
                            s_scrollTarget.m_eventType[4] = 0;
                        }
                        else
                        {
                            s_scrollTarget.m_eventType[4] = (short) (GfxUtil.getPointerY() - GfxUtil.getLastPointerY());
                        }
                    }
                }
                else if (!pressed && !held && !released)
                {
                    // No touch in the area resets the state and undoes press feedback.
                    m_touchState = 0;
                    showReleased();
                }
                else
                {
                    // Evaluates to pressed && held, so a touch counts as a new press only while it
                    // is also held.
                    boolean justPressed = pressed && !held ? false : pressed;
                    if (m_touchState == 0 && justPressed)
                    {
                        m_touchState = 1;
                        // Flag 5 posts the event on press rather than on release.
                        if (checkFlagBit(5) && s_pendingEventId == -1)
                        {
                            if (s_tooltipRect != null && Game.isReleasedIn(s_tooltipRect, false) && eventId != 20)
                            {
                                clearEventData();
                            }
                            else
                            {
                                setPendingEvent(this, eventId, eventParam);
                            }
                        }
                        showPressed();
                    }
                    if (m_touchState == 0 && held)
                    {
                        showPressed();
                    }
                    // Still held during a drag: state 2, and flag 6 posts while dragging. Dragged
                    // out: flag 7 posts and sets state 4; otherwise the state returns to 0.
                    if (!released && hasDrag)
                    {
                        if (held)
                        {
                            m_touchState = 2;
                            if (checkFlagBit(6) && s_pendingEventId == -1)
                            {
                                if (s_tooltipRect != null && Game.isReleasedIn(s_tooltipRect, false) && eventId != 20)
                                {
                                    clearEventData();
                                }
                                else
                                {
                                    setPendingEvent(this, eventId, eventParam);
                                }
                            }
                        }
                        else
                        {
                            if (checkFlagBit(7))
                            {
                                m_touchState = 4;
                                if (s_pendingEventId == -1)
                                {
                                    if (s_tooltipRect != null && Game.isReleasedIn(s_tooltipRect, false) && eventId != 20)
                                    {
                                        clearEventData();
                                    }
                                    else
                                    {
                                        setPendingEvent(this, eventId, eventParam);
                                    }
                                }
                            }
                            else
                            {
                                m_touchState = 0;
                            }
                            showReleased();
                        }
                    }
                    // On release inside the area the event is posted and the state becomes 3; a
                    // release elsewhere returns to 0.
                    if (hasRelease)
                    {
                        showReleased();
                        if (released)
                        {
                            if (s_pendingEventId == -1)
                            {
                                if (s_tooltipRect != null && Game.isReleasedIn(s_tooltipRect, false) && eventId != 20)
                                {
                                    clearEventData();
                                }
                                else
                                {
                                    setPendingEvent(this, eventId, eventParam);
                                }
                            }
                            m_touchState = 3;
                        }
                        else
                        {
                            m_touchState = 0;
                        }
                    }
                }
            }
            if (m_eventType != null && m_eventType[0] != -1)
            {
                if (m_eventData == null)
                {
                    GfxUtil.log("m_eventData is null");
                }
                else if (hasEventType(0))
                {
                    int oldX = m_offsetX;
                    int newX = m_offsetX + m_eventData[4];
                    m_eventData[4] += m_eventData[5];
                    // The stop test uses the speed after accel was added, so the direction at that
                    // moment decides which side counts as passed.
                    if (m_eventData[4] > 0 && newX >= m_eventData[6] || m_eventData[4] < 0 && newX <= m_eventData[6])
                    {
                        newX = m_eventData[6];
                        updateHitArea();
                        fireEvent(true);
                    }
                    // A marquee's origin moves with the element so its clip box follows it.
                    if (m_scrollData != null)
                    {
                        m_scrollData[5] += newX - oldX;
                    }
                    m_offsetX = newX;
                }
                else if (hasEventType(1))
                {
                    m_scale += m_eventData[4];
                    m_eventData[4] += m_eventData[5];
                    if (m_eventData[4] > 0 && m_scale >= m_eventData[6] || m_eventData[4] < 0 && m_scale <= m_eventData[6])
                    {
                        m_scale = m_eventData[6];
                        // With a second target, the step is reversed along with the accel so the
                        // scale heads back; after the second target the event ends.
                        if (m_eventData[6] != m_eventData[7])
                        {
                            m_eventData[6] = m_eventData[7];
                            if (m_scale < m_eventData[6] && m_eventData[3] < 0 || m_scale > m_eventData[6] && m_eventData[3] > 0)
                            {
                                m_eventData[4] = -m_eventData[3];
                                m_eventData[5] = -m_eventData[5];
                            }
                        }
                        else
                        {
                            updateHitArea();
                            fireEvent(true);
                        }
                    }
                }
                else if (hasEventType(2))
                {
                    // Alpha uses the same speed and accel rule as the move event, and fires its
                    // action on arrival.
                    m_alpha += m_eventData[4];
                    m_eventData[4] += m_eventData[5];
                    if (m_eventData[4] > 0 && m_alpha >= m_eventData[6] || m_eventData[4] < 0 && m_alpha <= m_eventData[6])
                    {
                        m_alpha = m_eventData[6];
                        fireEvent(true);
                    }
                }
                else if (hasEventType(5))
                {
                    if (m_eventData[12] > 0)
                    {
                        m_eventData[12]--;
                    }
                    else
                    {
                        boolean done = false;
                        int side = -1;
                        // Slot 8 picks the moving edge: 0 left, 1 top, 2 right, 3 bottom. Any
                        // other value leaves the slide never finishing.
                        if (m_eventData[8] == 2)
                        {
                            side = 5;
                        }
                        else if (m_eventData[8] == 0)
                        {
                            side = 3;
                        }
                        else if (m_eventData[8] == 3)
                        {
                            side = 6;
                        }
                        else if (m_eventData[8] == 1)
                        {
                            side = 4;
                        }
                        if (side != -1)
                        {
                            m_eventData[side] += m_eventData[9];
                            if (m_eventData[9] > 0 && m_eventData[side] >= m_eventData[7] || m_eventData[9] < 0 && m_eventData[side] <= m_eventData[7])
                            {
                                m_eventData[side] = m_eventData[7];
                                done = true;
                            }
                        }
                        // Accel is added only while the edge has not arrived. On arrival, keepClip
                        // fires without ending and turns the slide into a clip; otherwise the
                        // element hides and the event ends.
                        if (!done)
                        {
                            m_eventData[9] += m_eventData[10];
                        }
                        else if (m_eventData[11] == 1)
                        {
                            fireEvent(false);
                            setClipEvent(m_eventData[3], m_eventData[4], m_eventData[5], m_eventData[6]);
                        }
                        else
                        {
                            m_active = false;
                            fireEvent(true);
                        }
                    }
                }
                else if (hasEventType(6) && (m_type == 114 || m_type == 116) && m_sprite != null && m_sprite.isFinished())
                {
                    // Runs once the sprite has finished its animation. Mode 0 plays the follow-up
                    // animation in slot 5 or restarts the base animation with its hit area; other
                    // modes only continue to the hide and fire steps.
                    switch (m_eventData[3])
                    {
                    case 0:
                        if (m_eventData[5] != -1)
                        {
                            setAnimation(m_eventData[5], m_eventData[6]);
                            break;
                        }
                        resetAnimation();
                        updateHitArea();
                        break;
                    default:
                        break;
                    }
                    if (m_eventData[4] == 0)
                    {
                        m_active = false;
                    }
                    fireEvent(true);
                }
            }
            switch (m_type)
            {
            case 112:
                if (hasEventType(7))
                {
                    // Slot 8 ensures the sound starts only once; -1 means it has played.
                    if (m_eventData[8] != -1 && m_eventData[7] >= 0)
                    {
                        Game.playSoundEffect(m_eventData[7]);
                        m_eventData[8] = -1;
                    }
                    m_eventData[3] += m_eventData[5];
                    m_eventData[5] += m_eventData[6];
                    // The count ends when the value passes the final in the step's direction; the
                    // text then shows the exact final value and the event clears.
                    if (m_eventData[5] > 0 && m_eventData[3] >= m_eventData[4] || m_eventData[5] < 0 && m_eventData[3] <= m_eventData[4])
                    {
                        setText("" + m_eventData[4]);
                        clearEventData();
                    }
                    else
                    {
                        setText("" + m_eventData[3]);
                    }
                }
                // Slot 9 counts frames down to the next step; with the initial delay of 1 the text
                // moves every second frame.
                if (m_scrollData != null)
                {
                    m_scrollData[9]--;
                    // Vertical marquee: 2 px up per step. Once the text's bottom is above the box
                    // top it restarts at the box height, just below the box.
                    if (checkFlagBit(5))
                    {
                        if (m_scrollData[9] < 0)
                        {
                            m_scrollData[9] = m_scrollData[4];
                            m_scrollData[3] -= 2;
                        }
                        if (m_offsetY + m_scrollData[3] + m_scrollData[8] < m_scrollData[6])
                        {
                            m_scrollData[3] = m_rawData[10];
                        }
                        break;
                    }
                    // Language 17 moves 5 px right per step and restarts at minus the text width
                    // once its start passes the box's right edge.
                    if (Game.currentLanguage == 17)
                    {
                        if (m_scrollData[9] < 0)
                        {
                            m_scrollData[9] = m_scrollData[4];
                            m_scrollData[3] += 5;
                        }
                        if (m_offsetX + m_scrollData[3] > m_scrollData[5] + m_rawData[9])
                        {
                            m_scrollData[3] = -m_scrollData[7];
                        }
                        break;
                    }
                    // Other languages move 5 px left per step and restart at the box's right edge
                    // once the text's end passes the box's left edge.
                    if (m_scrollData[9] < 0)
                    {
                        m_scrollData[9] = m_scrollData[4];
                        m_scrollData[3] -= 5;
                    }
                    if (m_offsetX + m_scrollData[3] + m_scrollData[7] < m_scrollData[5])
                    {
                        m_scrollData[3] = m_rawData[9];
                    }
                }
                break;
            default:
                break;
            }
            // The sprite advances by the frame time, and its origin follows the element after any
            // move this frame.
            if (m_sprite != null)
            {
                m_sprite.advance(GfxUtil.frameTime);
                m_sprite.setOrigin(m_offsetX, m_offsetY);
            }
        }
    }

    private void setFrame(int frame)
    {
        // Only frame types keep a base frame; resetFrame makes the new value visible.
        if (m_type == 115 || m_type == 113)
        {
            m_rawData[8] = (short) frame;
        }
    }

    private static void clearPendingEvent()
    {
        s_pendingEventId = -1;
        s_pendingEventParam = -1;
        s_eventSource = null;
    }

    private void setTextId(int textId)
    {
        // -1 leaves the current text unchanged.
        if (textId != -1)
        {
            setText(Game.getLocalizedString(textId));
        }
    }

    private void startPressScale()
    {
        // Grows 101, 103, 106, then 110 and stays at 110 until showReleased resets it to 100.
        startScaleEvent(1, 1, 110, 110, false);
    }

    private static void hideSectionItems(int section)
    {
        // Hides everything from the first item to just before the section's first tooltip.
        int id = SECTION_TABS[section] + 2;
        int end = SECTION_TOOLTIPS[section];
        for (; id < end; id++)
        {
            getElement(id).m_active = false;
        }
    }

    private void startPopScale()
    {
        // Pops to 175% and settles back at 100%; see startScaleEvent for the frame-by-frame
        // values.
        startScaleEvent(10, 6, 175, 100, true);
    }

    private void initScroll()
    {
        // Offset 0, with one frame between steps and the first step after the countdown runs out.
        m_scrollData = new int[10];
        m_scrollData[3] = 0;
        m_scrollData[4] = 1;
        m_scrollData[9] = 1;
        setEventTargets(-1, -1, -1);
    }

    private void clearEventData()
    {
        // Types 118 and 119 are skipped because they never get an event array.
        if (m_type != 118 && m_type != 119)
        {
            m_eventType[0] = -1;
            if (m_eventData != null)
            {
                m_eventData = null;
            }
        }
    }

    public final int getX()
    {
        return m_offsetX;
    }

    public final int getY()
    {
        return m_offsetY;
    }

    public final boolean isVisible()
    {
        return m_active;
    }
}
