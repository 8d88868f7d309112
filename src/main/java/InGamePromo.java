/*
 * Runs an in-game promotion menu on a MIDP canvas. It reads a binary data resource and JAD
 * application properties to decide which promo, freemium, club and operator slots have links, then
 * loads fonts and sprites from a graphics pack one step per frame. Once loading is done it lays
 * out and paints the menu, turns key and touch input into navigation, and queues the chosen URL
 * for a background thread that calls platformRequest. The host calls initialize once, then
 * enterIGP or enterZvip, then update and paint every frame until update returns true, while
 * pointer events and notifyInterruption change the same static fields. The host thread and that
 * URL thread share all of this state.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.util.ContextHolder;

/**
 * Implements Runnable so that one lazily created instance can run the URL loop in run; every field
 * is static, so each instance shares the same state.
 */
public final class InGamePromo implements Runnable, CommandListener
{
    /**
     * Action codes that update compares against and that hitTest and pointerReleased produce. Key
     * codes the host passes to update must use these same numbers to have any effect.
     */
    private static final int action_none = 0;
    private static final int action_left = 23;
    private static final int action_right = 24;
    private static final int action_ok = 25;
    private static final int action_back = 26;
    private static final int action_fire = 27;
    private static final int action_tab_promos = 28;
    private static final int action_tab_freemium = 29;
    private static final int action_exit = 30;

    /**
     * Screen states for update and paint. state_resting parks loading or init during an
     * interruption, state_redirect queues a URL for the thread, state_zvip is set only by
     * enterZvip, and state_close frees resources and ends the session.
     */
    private static final int state_loading = 0;
    private static final int state_menu = 1;
    private static final int state_init = 2;
    private static final int state_prompt = 3;
    private static final int state_close = 4;
    private static final int state_resting = 5;
    private static final int state_redirect = 6;
    private static final int state_zvip = 7;

    // sprite indexes inside the igp pack
    private static final int SPR_PROMO_ICONS = 1;
    /**
     * Promo item i draws sprite SPR_PROMO_ICONS + i and freemium item j draws sprite
     * SPR_FREEMIUM_ICONS + j, so per-item icons share one index space with the fixed sprites
     * listed here.
     */
    private static final int SPR_FREEMIUM_ICONS = 4;
    private static final int SPR_GLCLUB_ICON = 8;
    private static final int SPR_OPERATOR_ICON = 9;
    private static final int SPR_FONT_INFO = 10;
    private static final int SPR_FONT_MESSAGE = 11;
    private static final int SPR_FONT_INFO_MAP = 12;
    private static final int SPR_FONT_MESSAGE_MAP = 13;
    private static final int SPR_FONT_INFO_AR = 14;
    private static final int SPR_FONT_MESSAGE_AR = 15;
    private static final int SPR_FONT_INFO_MAP_AR = 16;
    private static final int SPR_FONT_MESSAGE_MAP_AR = 17;
    /**
     * Sizes both sprites[] and spriteCacheEnabled. Indexes 10 to 17 are fonts and character maps,
     * which load step 3 skips and step 2 loads into infoFont and messageFont instead.
     */
    private static final int SPRITE_COUNT = 18;

    // layout position indexes (index 0 is the title)
    private static final int POS_SUBTITLE = 1;
    private static final int POS_TAB_LEFT = 2;
    private static final int POS_TAB_RIGHT = 3;
    private static final int POS_TAB_LEFT_TEXT = 4;
    private static final int POS_TAB_RIGHT_TEXT = 5;
    private static final int POS_BANNER = 6;
    private static final int POS_ICON = 7;
    private static final int POS_ICON_CENTER = 8;
    private static final int POS_ARROW_LEFT = 9;
    private static final int POS_ARROW_RIGHT = 10;
    private static final int POS_BACK = 11;
    private static final int POS_ICON_BADGE = 12;
    private static final int POS_SMALL_ARROW_LEFT = 13;
    private static final int POS_SMALL_ARROW_RIGHT = 14;
    private static final int POS_BUTTON_OK = 15;
    private static final int POS_BUTTON_OPERATOR = 16;
    private static final int POS_BUTTON_CENTER = 17;
    private static final int POS_BUTTON_OPERATOR_TEXT = 18;
    private static final int POS_BUTTON_OK_TEXT = 19;
    private static final int POS_BUTTON_CENTER_TEXT = 20;
    private static final int POS_FREEMIUM_INFO = 21;
    private static final int POS_TAB_MARKER = 22;
    private static final int POS_SOFTKEY_LEFT = 24;
    /**
     * Sizes the positions table that update builds when loading finishes. Each entry holds an x
     * and a y.
     */
    private static final int POS_COUNT = 25;

    /**
     * loadConfig compares this against the start of the version string in the data file, and
     * signature embeds it.
     */
    private static final String IGP_VERSION = "2.3";
    /**
     * With KEY_MORE_GAMES_STATUS, this selects more-games mode when both properties exist and the
     * status equals MORE_GAMES_ON ignoring case. For example, "On" qualifies.
     */
    private static final String KEY_MORE_GAMES_URL = "more_games_url";
    private static final String KEY_MORE_GAMES_STATUS = "more_games_status";
    private static final String MORE_GAMES_ON = "on";
    /**
     * In redirect mode, state_redirect appends this with languages[0], or overwrites the two
     * characters that follow an existing one.
     */
    private static final String LANG_PARAM = "&lg=";

    // text indexes
    private static int txtDownloadButton;
    /**
     * Text indexes are computed in loadConfig from the numbers of promo categories and freemium
     * games, so they are only meaningful after loadConfig has read the data file.
     */
    private static int txtFreemiumInfo;
    private static int txtExtra0;
    private static int txtExtra1;
    private static int txtExtra2;
    private static int txtExtra3;
    private static int txtPrompt;
    private static int txtOperatorDescription;
    private static int txtPromoTitle;
    private static int txtGlClubDescription;
    private static int txtOperatorTitle;
    private static int txtTabPromos;
    private static int txtTabFreemium;
    private static int txtOperatorButton;

    /**
     * Line height of the wrapped freemium info text, measured during layout; the bottom band uses
     * at least this height.
     */
    private static int infoTextHeight;
    private static int textWidth;
    /**
     * Trimmed JAD template for item URLs. When it is present, setupItem builds URLs with buildUrl
     * instead of reading per-item properties.
     */
    private static String urlTemplate;
    /**
     * Set when the template contains redirectHost. It makes setupItem append a ctg parameter to
     * each enabled URL and makes redirects set the lg parameter.
     */
    private static boolean useRedirectHost;
    private static boolean hasUrlTemplate;
    /**
     * Carrier string read from data file 0. When it equals the literal checked in drawMainScreen,
     * the freemium info text is not drawn.
     */
    private static String carrierCode;
    /**
     * Number of item slots, laid out as promo categories, then freemium games, then the club slot,
     * then the operator slot.
     */
    private static int itemSlotCount;
    private static String[] texts;
    /**
     * Number of entries in the data file's offset table, filled by readDataHeader and reset to 0
     * by freeDataHeader.
     */
    private static int dataFileCount;
    /**
     * Little-endian byte offsets of each block in the data file. Each block ends where the next
     * begins, so the last entry only marks an end.
     */
    private static int[] dataOffsets;
    /**
     * Shared read cursor for readShort and readStringArray. loadStep resets it to 0, and
     * loadConfig relies on it still being 0 from its default.
     */
    private static int readPos;
    private static int infoLineHeight;
    /**
     * Palette that drawString applies to the selected font. It persists across draws until a
     * caller changes it.
     */
    private static int fontPalette;
    /**
     * 0 selects infoFont in drawString and any other value selects messageFont.
     */
    private static int fontSelector;
    /**
     * URL per slot, set only for slots that setupItem enabled. The redirect state reads it
     * directly.
     */
    private static String[] itemUrls;
    // 4 promo, 6 freemium, 7 club, 8 operator
    private static int[] itemTypes;
    /**
     * Only enabled slots can be reached by navigation and tabs, and only they are counted by
     * countCategories and countEnabledItems.
     */
    private static boolean[] itemEnabled;
    /**
     * Slot whose text is shown as the subtitle. The slot index is used directly as a text index
     * through getText.
     */
    private static int displayedItem;
    private static int currentLanguage;
    /**
     * formatTitle output for the freemium title property. The literal "0" means no title, and
     * drawMainScreen then skips drawing it.
     */
    private static String freemiumTitle;
    private static String glClubTitle;
    private static String loadingMessage;
    private static String zvipUrl;
    private static String moreGamesUrl;
    private static int screenHeight;
    private static int screenWidth;
    private static int screenHalfHeight;
    private static int screenHalfWidth;
    /**
     * End offsets of each UTF-8 string inside the text block, read in load step 1. The last entry
     * is forced to the block length.
     */
    private static short[] textOffsets;
    private static String[] freemiumGames;
    private static String[] promoCategories;
    /**
     * Counts painted frames while an arrow is highlighted. Above 4 the highlights and the swipe
     * flag are cleared.
     */
    private static int arrowBlinkCounter;
    private static boolean arrowLeftActive;
    private static boolean arrowRightActive;
    /**
     * Layout table indexed by the POS_ constants, each entry holding x and y. hitTest compares the
     * y value with the screen height minus the pointer y. The table is null until loading
     * finishes, so pointer handlers and paint must not touch it during state_loading.
     */
    private static int[][] positions;
    private static MIDlet midlet;
    private static Canvas gameCanvas;
    /**
     * Current screen state. Both the host thread through update and the URL thread in run write
     * it.
     */
    private static int state;
    private static int currentAction;
    private static int currentItem;
    /**
     * State to restore when an interruption ends. It is only captured from loading or init.
     */
    private static int savedState;
    /**
     * Load step to run on the next update. It starts at -1 so that the first step allocates
     * sprites[].
     */
    private static int loadingStep;
    private static int loadingStepCount;
    /**
     * Loaded sprite sheets by index. Entries are null until step 3, and freeResources clears them.
     */
    private static SpriteSheet[] sprites;
    private static SpriteSheet infoFont;
    private static SpriteSheet messageFont;
    /**
     * Per-index switch read by loadSprite. initialize sets every entry to true.
     */
    private static boolean[] spriteCacheEnabled;
    private static String urlToOpen;
    private static Font systemFont;
    /**
     * promoCount equals the number of promo categories. glClubIndex and operatorIndex follow the
     * freemium slots, so with 3 categories and 2 games they are 5 and 6.
     */
    private static int promoCount;
    private static int glClubIndex;
    private static int operatorIndex;

    /**
     * Builds the text "IGP-Signature=2.3" from IGP_VERSION.
     */
    private static String signature = "IGP-Signature=" + IGP_VERSION;
    private static String dataVersion = "";
    private static String urlKeyPrefix = "URL";
    private static int softkeyMargin = 2;
    /**
     * One flag per option read from data file 0. loadConfig numbers set options upward from
     * lastEnabledOptionId and unset ones downward from lastDisabledOptionId.
     */
    private static boolean[] optionFlags = new boolean[1];
    private static int[] optionIds = new int[1];
    private static int lastDisabledOptionId = -1;
    private static int lastEnabledOptionId = 8;
    private static String codeZvip = "ZVIP";
    private static String codeFreemium = "SCFR";
    private static String codeGlClub = "GMCL";
    private static String codeOperator = "CCTL";
    private static String keyTitleFreemium = "TITLE-FREEMIUM";
    private static String keyTitleGlClub = "TITLE-GLCLUB";
    private static String keyUrlOperator = "URL-OPERATOR";
    private static String keyCategories = "IGP-CATEGORIES";
    private static String keyPromos = "IGP-PROMOS";
    private static String keyFreemium = "IGP-FREEMIUM";
    private static String keyUrlTemplate = "URL-TEMPLATE-GAME";
    private static String moreGamesUrlValue = null;
    private static String moreGamesStatusValue = null;
    /**
     * Placeholder inside the URL template that buildUrl replaces with a property value. initialize
     * sets it to null after loading the configuration.
     */
    private static String urlPlaceholder = "XXXX";
    private static String ctgPlaceholderParam = "&ctg=" + urlPlaceholder;
    private static String ctgParam = "&ctg=";
    private static String scPrefix = "SC";
    /**
     * Substring whose presence in the URL template turns on redirect mode. initialize sets it to
     * null after loadConfig has tested it.
     */
    private static String redirectHost = "ingameads.example/redir";
    private static String separator = ";";
    /**
     * Read from data file 0 as a short equal to 1. Many layout, frame and font choices depend on
     * it together with exact screen sizes.
     */
    private static boolean isWideScreen = false;
    /**
     * Languages read from the data file. Everywhere in the code, languages[0] is treated as the
     * active language, for example "AR" for reordering and spacing.
     */
    private static String[] languages = new String[0];
    /**
     * Set by pointerReleased when the operator button was pressed. The redirect state then opens
     * the operator slot's URL instead of the current item's, and run clears it.
     */
    private static boolean openOperatorUrl = false;
    private static boolean reservedFlag = false;
    private static CommandListener commandListener = null;
    private static InGamePromo instance = null;
    /**
     * Keeps the run loop alive. hitTest also returns action_none while it is false.
     */
    private static boolean threadRunning = false;
    /**
     * Handoff from update, enterIGP or enterZvip to the run loop. The thread opens the URL and
     * clears it.
     */
    private static String pendingUrl = null;
    private static boolean available = false;
    private static boolean zvipAvailable = false;
    /**
     * Enabled-slot counts: index 0 for promos, index 1 for every slot from promoCount on. Arrows
     * and left/right navigation only work when the current category has more than one.
     */
    private static int[] categoryCounts = new int[2];
    private static int promoLinkCount = 0;
    private static int freemiumLinkCount = 0;
    private static String operatorUrl = "";
    private static boolean moreGamesMode = false;
    /**
     * Action under the finger during a drag. paint uses it to highlight an arrow before release.
     */
    private static int touchedAction = action_none;
    private static boolean pointerActionPending = false;
    private static boolean okButtonPressed = false;
    private static boolean swiped = false;
    private static boolean operatorButtonPressed = false;
    private static boolean backButtonPressed = false;
    /**
     * -1 means no drag start has been recorded yet. pointerDragged stores the first contact in
     * rotated coordinates, and pointerReleased measures the swipe from it.
     */
    private static int pointerStartX = -1;
    private static int pointerStartY = -1;
    private static boolean zvipMode = false;
    /**
     * Icon size of the first enabled item, captured once in load step 4 while both values are
     * still -1.
     */
    private static int firstIconWidth = -1;
    private static int firstIconHeight = -1;
    private static int firstItem = 0;
    private static boolean hasPromoLinks = false;
    private static boolean hasFreemiumLinks = false;

    static
    {
        new Hashtable<>();
    }

    /**
     * Reads an unsigned 16-bit little-endian value and advances readPos by 2. For example, bytes
     * 0x34 then 0x12 give 0x1234, which is 4660.
     */
    private static int readShort(byte[] data) {
        int low = data[readPos++] & 0xff;
        return low + ((data[readPos++] & 0xff) << 8);
    }

    /**
     * palettes is a bit mask, and every set bit prerenders that palette: 3 means palettes 0 and 1,
     * and 1 means palette 0 only. When caching is disabled for the index, nothing is prerendered
     * and the pixel data is kept.
     */
    private static SpriteSheet loadSprite(int index, int palettes, boolean loadFlag, boolean releasePixels) {
        // Reads block index from the pack that GfxUtil currently has open, so the caller must open
        // the pack first, as load steps 2 and 3 do.
        boolean cacheEnabled = true;
        SpriteSheet sprite = new SpriteSheet();
        sprite.load(GfxUtil.readBlock(index), 0);
        // A disabled cache index also forces releasePixels off, so the sprite keeps the pixel data
        // it needs for drawing without prerendered cells.
        if (!spriteCacheEnabled[index]) {
            cacheEnabled = false;
            releasePixels = false;
        }
        // Shifting until nothing is left visits each bit up to the highest set one. For palettes 3
        // it tries palettes 0 and 1 and stops at 2, because 3 >> 2 is 0.
        for (int palette = 0; palettes >> palette != 0; palette++) {
            if ((palettes >> palette & 1) != 0 && cacheEnabled) {
                sprite.prerenderCells(palette, 0, -1, -1);
            }
        }
        // Pixel data is only dropped after prerendering, so fonts loaded with releasePixels false
        // keep theirs.
        if (cacheEnabled && releasePixels) {
            sprite.releasePixelData();
        }
        return sprite;
    }

    /**
     * A null title gives "0", which drawMainScreen treats as no title. On landscape screens 320 or
     * 800 wide, real newlines are joined with a space. Literal backslash-n pairs always are. No
     * space is added when a neighbour is already one or there is none, so "A \nB" becomes "A B".
     * The result is uppercased.
     */
    private static String formatTitle(String title) {
        // The "0" returned for null is the same sentinel that drawMainScreen compares against, so
        // a title property that is exactly "0" also hides the title.
        String result;
        if (title == null) {
            result = "0";
        } else {
            String text = "";
            boolean joinLines = false;
            int width = screenWidth;
            // Only landscape screens exactly 320 or 800 wide join real newlines. Elsewhere they
            // are copied as they are, so the title can still wrap at them.
            if (width >= screenHeight && (width == 320 || width == 800)) {
                joinLines = true;
            }
            char[] chars = title.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char ch = chars[i];
                if (joinLines && ch == '\n') {
                    // A space is added only between two non-space neighbours. "A\nB" becomes "A
                    // B", while a newline at the end, or one next to a space, adds nothing.
                    if (i > 0 && chars[i - 1] != ' ' && i + 1 < chars.length && chars[i + 1] != ' ') {
                        text = text + ' ';
                    }
                } else if (ch == '\\' && i + 1 < chars.length && chars[i + 1] == 'n') {
                    // A literal backslash followed by n is treated as a line break on every
                    // screen, with the same neighbour rule checked two characters ahead.
                    if (i > 0 && chars[i - 1] != ' ' && i + 2 < chars.length && chars[i + 2] != ' ') {
                        text = text + ' ';
                    }
                    // Skips the 'n' so that the loop's own increment moves past both characters of
                    // the pair.
                    i++;
                } else {
                    text = text + ch;
                }
            }
            result = text.toUpperCase();
        }
        return result;
    }

    /**
     * Builds one item URL from a semicolon-separated property string. Any exception, including a
     * null separator or placeholder after initialize has cleared them, yields "". For example,
     * properties "AB=12;CD=34", key "CD" and template "t?g=XXXX" give "t?g=34".
     */
    private static String buildUrl(String properties, String key, String template) {
        String url = "";
        try {
            if (template != null && properties != null && key != null) {
                // Finds the first occurrence of key followed by '='. The value starts right after
                // the '=' and ends at the next separator or at the end of the string.
                int keyPos = properties.indexOf(key + "=");
                String trimmedTemplate = template.trim();
                if (keyPos >= 0 && trimmedTemplate.length() > 0) {
                    int valueStart = keyPos + (key.length() + 1);
                    int valueEnd = properties.indexOf(separator, valueStart);
                    String value = properties.substring(valueStart, valueEnd < 0 ? properties.length() : valueEnd).trim();
                    url = value;
                    // An empty value, "0" or "NO" in any case yields "", which setupItem then
                    // rejects as an invalid URL.
                    if (value.length() != 0 && url.compareTo("0") != 0 && url.toUpperCase().compareTo("NO") != 0) {
                        // "DEL" and the key "OP" keep the raw value instead of going through the
                        // template. setupItem later rejects "DEL" through isValidValue.
                        if (url.toUpperCase().compareTo("DEL") != 0 && key.compareTo("OP") != 0) {
                            // Only the first placeholder is replaced. A template without one is
                            // used unchanged, so every key then maps to the same URL.
                            int placeholderPos = trimmedTemplate.indexOf(urlPlaceholder);
                            if (placeholderPos >= 0) {
                                url = trimmedTemplate.substring(0, placeholderPos) + url
                                        + trimmedTemplate.substring(placeholderPos + urlPlaceholder.length());
                            } else {
                                url = trimmedTemplate;
                            }
                        }
                    } else {
                        url = "";
                    }
                }
            }
        } catch (Exception e) {
            url = "";
        }
        return url;
    }

    // y is measured from the bottom of the screen (rotated input)
    public static void pointerReleased(int y, int x) {
        // Ignored while loading because positions does not exist yet.
        if (state != state_loading) {
            // Starts from the tap target under the release point, which a swipe can replace below.
            int action = hitTest(y, x);
            int width = screenWidth;
            int height = screenHeight;
            // Converts to the rotated coordinate space that positions uses. The pointer y counts
            // from the top of the physical screen, while layout y counts from the bottom.
            int yFromBottom = height - y;
            // Button height follows the same frame choice as the layout: frame 35 on tablet sizes,
            // 46 on the wide 320x240 layout, otherwise 10.
            int buttonHeight = getSpriteHeight(0, 10);
            if (isTabletSize(width, height)) {
                buttonHeight = getSpriteHeight(0, 35);
            } else if (isWideScreen && width == 320 && height == 240) {
                buttonHeight = getSpriteHeight(0, 46);
            }
            // A swipe counts when the horizontal travel exceeds 10 percent of the width, for
            // example more than 24 pixels on a 240-wide screen. The release must also lie between
            // the tab band and the buttons, and the start point must not be on either arrow or
            // outside that band.
            int tabHeight = getSpriteHeight(0, 15);
            int arrowWidth = getSpriteWidth(0, 6);
            int arrowHeight = getSpriteHeight(0, 6);
            // horizontal swipe outside the arrows and buttons changes the item
            if (Math.abs(pointerStartX - x) > width * 10 / 100 && yFromBottom < height - buttonHeight && yFromBottom > tabHeight
                    && (pointerStartX >= arrowWidth || pointerStartY <= positions[POS_ARROW_LEFT][1]
                            || pointerStartY >= positions[POS_ARROW_LEFT][1] + arrowHeight)
                    && (pointerStartX <= width - arrowWidth || pointerStartY <= positions[POS_ARROW_RIGHT][1]
                            || pointerStartY >= positions[POS_ARROW_RIGHT][1] + arrowHeight)
                    && pointerStartY >= tabHeight && pointerStartY <= height - buttonHeight) {
                // Moving the finger toward larger x selects the previous item, and moving toward
                // smaller x selects the next item. swiped stops the arrows from showing their
                // pressed frame.
                if (pointerStartX - x < 0) {
                    action = action_left;
                    swiped = true;
                } else {
                    action = action_right;
                    swiped = true;
                }
            }
            // A non-empty action is held for the next update, which then ignores the key action
            // passed to it for that frame.
            if (action != action_none) {
                currentAction = action;
                pointerActionPending = true;
                // A release that began on the operator button routes the redirect to the operator
                // slot, but only when that slot has a URL.
                if (operatorButtonPressed && itemUrls[operatorIndex] != null) {
                    openOperatorUrl = true;
                }
            }
            // Clears every press flag and the drag start so that the next touch starts fresh and
            // paint shows released button frames.
            touchedAction = action_none;
            okButtonPressed = false;
            operatorButtonPressed = false;
            backButtonPressed = false;
            pointerStartX = -1;
            pointerStartY = -1;
        }
    }

    /**
     * Decides whether slot item gets a URL and a type tag. This must run during loadConfig,
     * because initialize afterwards clears the key prefix, the separator and the ctg strings it
     * reads. An exception skips the rest of the setup for that slot, leaving it as far as it got.
     */
    private static void setupItem(int item, String code, int reserved, String propertyKey, String template, int type) {
        try {
            String secondaryUrl = "";
            String url;
            // With a template, the URL comes from buildUrl on propertyKey, and freemium slots also
            // build a second URL from the freemium game's own entry. Both must be valid for the
            // slot to be enabled.
            if (hasUrlTemplate) {
                url = buildUrl(midlet.getAppProperty(propertyKey), code, template);
                if (code.equals(codeFreemium)) {
                    secondaryUrl = buildUrl(midlet.getAppProperty(keyFreemium), freemiumGames[item - promoCategories.length], template);
                }
            } else if (code.equals(codeOperator)) {
                url = operatorUrl;
            } else {
                String key = urlKeyPrefix + "-" + code;
                url = midlet.getAppProperty(key);
            }
            // Freemium slot item maps to game index item minus the number of promo categories. For
            // example, with 3 categories, slot 4 is game 1.
            if (code.equals(codeFreemium)) {
                if (hasUrlTemplate) {
                    // Inside the templated URL, the first occurrence of the freemium code is
                    // replaced by the game's name.
                    int codePos = url.indexOf(codeFreemium);
                    if (codePos >= 0) {
                        url = url.substring(0, codePos) + freemiumGames[item - promoCategories.length]
                                + url.substring(codePos + codeFreemium.length());
                    }
                } else {
                    String key = urlKeyPrefix + "-" + codeFreemium + "-" + freemiumGames[item - promoCategories.length];
                    url = midlet.getAppProperty(key);
                    String secondaryKey = urlKeyPrefix + "-" + codeFreemium + "-" + freemiumGames[item - promoCategories.length];
                    secondaryUrl = midlet.getAppProperty(secondaryKey);
                }
            }
            // Both checks reject null, blank, "DEL", "NO" and "0". Without a template, a missing
            // property gives null here and the slot stays disabled.
            boolean urlValid = isValidValue(url, 7);
            boolean secondaryValid = code.equals(codeFreemium) ? isValidValue(secondaryUrl, 7) : true;
            if (urlValid && secondaryValid) {
                // These flags let hitTest offer a tab only when its side has at least one usable
                // link.
                if (item < promoCategories.length) {
                    hasPromoLinks = true;
                } else {
                    hasFreemiumLinks = true;
                }
                if (url.toUpperCase().compareTo("NO") != 0 || url.toUpperCase().compareTo("0") != 0) {
                    // Only this path sets itemEnabled, so a slot is reachable exactly when its URL
                    // and secondary URL passed the checks above.
                    itemEnabled[item] = true;
                    itemUrls[item] = url;
                    if (itemEnabled[item]) {
                        itemTypes[item] = type;
                        // The type tags are 4 promo, 6 freemium, 7 club and 8 operator. The promo
                        // and freemium counters count only slots that got a link, in slot order.
                        switch (type) {
                            case 4:
                                promoLinkCount++;
                                // Promo links get a two-digit running number after the ctg prefix.
                                // For example, the third enabled promo gets ctg=SC03 and the
                                // twelfth gets ctg=SC12.
                                if (useRedirectHost) {
                                    itemUrls[item] = itemUrls[item] + ctgParam + scPrefix
                                            + (promoLinkCount < 10 ? "0" : "") + promoLinkCount;
                                }
                                break;
                            case 6:
                                freemiumLinkCount++;
                                if (useRedirectHost) {
                                    itemUrls[item] = itemUrls[item] + ctgParam + codeFreemium;
                                }
                                break;
                            case 7:
                                if (useRedirectHost) {
                                    itemUrls[item] = itemUrls[item] + ctgParam + codeGlClub;
                                }
                                break;
                            case 8:
                                if (useRedirectHost) {
                                    itemUrls[item] = itemUrls[item] + ctgParam + codeOperator;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void enterIGP(String loadingMsg, int appLanguage) {
        // Assembles a trace message that is then discarded. The screen always uses languages[0]
        // and never the language argument.
        new StringBuffer().append("enterIGP(loadingMsg = ").append(loadingMsg).append(", appLanguage = ").append(0)
                .append(" (").append(languages[0]).append(")");
        // Starting in state_loading keeps pointer handlers idle and makes update build the layout
        // from scratch.
        state = state_loading;
        // In more-games mode no menu is shown: the thread opens moreGamesUrl, and update returns
        // true immediately.
        if (moreGamesMode) {
            threadRunning = true;
            pendingUrl = moreGamesUrl;
            startThread();
        } else {
            // resetInput also sets pointerActionPending, so the first update ignores its key
            // argument and a key still held when entering is not acted on.
            resetInput();
            zvipMode = false;
            // Loading starts only when the data file listed at least one language. Otherwise the
            // state stays at loading and no thread starts.
            if (0 < languages.length) {
                currentLanguage = 0;
                // Removes the first '|' only when it is not the first character. For example,
                // "Load|ing" becomes "Loading" while "|Loading" stays as it is.
                if (loadingMsg.indexOf('|') > 0) {
                    loadingMessage = loadingMsg.substring(0, loadingMsg.indexOf('|'))
                            + loadingMsg.substring(loadingMsg.indexOf('|') + 1);
                } else {
                    loadingMessage = loadingMsg;
                }
                // Starting at -1 makes the first update run load step -1, which allocates
                // sprites[] before steps 2 and 3 fill it.
                loadingStep = -1;
                state = state_loading;
                savedState = -1;
                currentItem = 0;
                threadRunning = true;
                systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                startThread();
            }
            // One step per slot is added to steps 0 to 4, so the progress bar grows with the
            // number of items even though steps above 4 do nothing. With 7 slots, steps -1 to 10
            // run before the layout step.
            loadingStepCount = 4 + itemSlotCount;
            // findFirstEnabledItem returns -1 when nothing is enabled, but available is then false
            // and update and paint skip the menu.
            currentItem = firstItem = findFirstEnabledItem();
        }
        // Opens the record store named igp19, creating it if opening an existing one fails, and
        // closes it again. No records are read or written.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("igp19", false);
        } catch (Exception e) {
            try {
                store = RecordStore.openRecordStore("igp19", true);
            } catch (Exception e2) {
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws a single line at the caller's anchor with the font and palette already selected in
     * fontSelector and fontPalette.
     */
    private static void drawText(String text, Graphics graphics, int width, int x, int y, int anchor) {
        drawString(text, graphics, width, x, y, anchor, false);
    }

    // always draws wrapped and centered
    private static void drawText(String text, Graphics graphics, int width, int x, int y, int anchor, boolean wrap) {
        drawString(text, graphics, width, x, y, 3, true);
    }

    /**
     * Draws nothing in more-games or zvip mode. The condition reduces to available and not
     * zvipMode.
     */
    public static void paint(Graphics graphics) {
        // The clip takes height before width, matching the argument order of setClip below.
        if (!moreGamesMode && (available || zvipMode) && !zvipMode) {
            setClip(graphics, 0, 0, screenHeight, screenWidth);
            switch (state) {
                case state_loading: {
                    GfxUtil.setColor(graphics, 0);
                    GfxUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    int barY = screenHalfHeight;
                    int barWidth = screenWidth * 3 / 4;
                    // Clamps the step for the bar, because update keeps incrementing loadingStep
                    // past the count.
                    int step = loadingStep > loadingStepCount ? loadingStepCount : loadingStep;
                    int barX = (screenWidth - barWidth) / 2;
                    // Fill width is the inner width scaled by progress plus one pixel. For
                    // example, a 240-wide screen gives a 180-wide bar, and at step 5 of 10 the
                    // fill is 176 * 5 / 10 + 1 = 89.
                    int fillWidth = (barWidth - 2 - 2) * step / loadingStepCount + 1;
                    setClip(graphics, 0, 0, screenHeight, screenWidth);
                    GfxUtil.setColor(graphics, 0xFFFFFF);
                    GfxUtil.fillRect(graphics, barX, barY, barWidth, 6);
                    GfxUtil.setColor(graphics, 0);
                    GfxUtil.fillRect(graphics, barX + 1 + 1, barY + 1 + 1, barWidth - 2 - 1, 3);
                    GfxUtil.setColor(graphics, 0xFF0000);
                    GfxUtil.fillRect(graphics, barX + 1 + 1, barY + 1 + 1, fillWidth, 3);
                    // The message is only drawn when it has non-blank text. enterIGP has already
                    // removed any '|' separator from it.
                    if (loadingMessage != null && !loadingMessage.trim().equals("")) {
                        // A new 30-pixel-high image is created on every painted loading frame. The
                        // text is drawn at 25 from its top and the whole strip is rotated by
                        // TRANS_ROT90, matching the rotated coordinate space used elsewhere.
                        Image banner = Image.createImage(screenWidth, 30);
                        Graphics bannerGraphics = banner.getGraphics();
                        bannerGraphics.setColor(0xFF000000);
                        bannerGraphics.fillRect(0, 0, screenWidth, 30);
                        bannerGraphics.setColor(-1);
                        bannerGraphics.setFont(systemFont);
                        bannerGraphics.drawString(loadingMessage, screenHalfWidth, 25, Graphics.HCENTER | Graphics.BOTTOM);
                        // drawn rotated by 90 degrees
                        graphics.drawRegion(banner, 0, 0, screenWidth, 30, Sprite.TRANS_ROT90, screenHalfHeight + 5 + 30, 0, 0);
                    }
                    break;
                }
                case state_menu:
                    drawMainScreen(graphics);
                    if (System.currentTimeMillis() % 1000L <= 500L && (touchedAction != action_fire || okButtonPressed)
                            || currentItem == operatorIndex) {
                    }
                    break;
                // The prompt paints the full menu first and overlays it, so positions and sprites
                // must still be loaded.
                case state_prompt: {
                    drawMainScreen(graphics);
                    int height = screenHeight;
                    int width = screenWidth;
                    // The overlay bands are symmetric around the middle. On a 320-high screen
                    // boxTop is 128, the opaque edge band starts at 127 and is 66 high, and the
                    // tinted band starts at 128 and is 64 high.
                    int boxTop = height * 40 / 100;
                    int barHeight = getSpriteWidth(0, 0) - 5;
                    // Both bands go through fillTransparentRect, so the top byte of each colour
                    // sets its opacity.
                    fillTransparentRect(graphics, 0, boxTop - 1, width, height - (boxTop - 1 << 1), -1);
                    fillTransparentRect(graphics, 0, boxTop, width, height - (boxTop << 1), -220209185);
                    GfxUtil.setColor(graphics, 0xFFFFFF);
                    GfxUtil.fillRect(graphics, 0, height - (barHeight + 1), width, barHeight + 1);
                    GfxUtil.setColor(graphics, -220209185);
                    GfxUtil.fillRect(graphics, 0, height - barHeight, width, barHeight);
                    // The prompt text uses palette 1 of whichever font fontSelector last selected.
                    // drawMainScreen leaves it at 0, the info font.
                    fontPalette = 1;
                    drawText(getText(txtPrompt), graphics, screenHeight, width >> 1, height >> 1, 3, true);
                    drawBackButton(graphics);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws frame of sprite sheet sprite with no transform. The slot must be loaded, so per-item
     * icons depend on load step 3 having run.
     */
    private static void drawSprite(Graphics graphics, int sprite, int frame, int x, int y) {
        sprites[sprite].drawSprite(graphics, frame, x, y, 0);
    }

    /**
     * A full pixel array is allocated on every call. The RGB image keeps alpha, so the colour's top
     * byte sets the opacity; for example, -1 is opaque white.
     */
    private static void fillTransparentRect(Graphics graphics, int x, int y, int width, int height, int color) {
        // The array size is width times height. For example, a 240 by 66 band allocates 15,840
        // ints on every paint.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Later calls only refresh the screen size fields. The layout is only recomputed the next time
     * loading finishes.
     */
    public static void initialize(MIDlet midletInstance, Canvas game, int width, int height) {
        new StringBuffer().append("initialize(midlet = ").append(midletInstance).append(", game = ").append(game)
                .append(", screenWidth = ").append(width).append(", screenHeight = ").append(height)
                .append(", cmdListener = ").append((Object) null).append(")");
        // Every index starts cache-enabled, so loadSprite prerenders by default.
        spriteCacheEnabled = new boolean[SPRITE_COUNT];
        for (int i = 0; i < SPRITE_COUNT; i++) {
            spriteCacheEnabled[i] = true;
        }
        screenHeight = height;
        screenWidth = width;
        screenHalfHeight = screenHeight >> 1;
        screenHalfWidth = screenWidth >> 1;
        if (2 > screenHeight) {
            softkeyMargin = 2;
        }
        // Loading the configuration happens once: only when no MIDlet is stored yet and a canvas
        // is supplied.
        if (midlet == null && game != null) {
            midlet = midletInstance;
            gameCanvas = game;
            loadConfig();
            new StringBuffer().append(signature).append("");
            // checkZvip runs before the lookup strings are cleared, because it reads
            // keyCategories, urlKeyPrefix, ctgPlaceholderParam and urlPlaceholder. Zvip is turned
            // off in more-games mode.
            zvipAvailable = checkZvip();
            if (zvipAvailable && moreGamesMode) {
                zvipAvailable = false;
            }
            // Drops the configuration lookup strings. buildUrl, setupItem and checkZvip read them,
            // so after this point those methods can no longer produce URLs.
            redirectHost = null;
            urlTemplate = null;
            keyUrlTemplate = null;
            keyCategories = null;
            keyTitleFreemium = null;
            keyTitleGlClub = null;
            keyUrlOperator = null;
            urlKeyPrefix = null;
            urlPlaceholder = null;
            ctgPlaceholderParam = null;
            scPrefix = null;
            ctgParam = null;
            separator = null;
            keyPromos = null;
            System.gc();
        }
    }

    /**
     * Called by the host with true when the app is paused and false when it resumes.
     */
    public static void notifyInterruption(boolean interrupted) {
        if (interrupted) {
            // Only the loading and init states are parked. A menu or prompt keeps its state and
            // just loses pending input.
            if (state == state_loading || state == state_init) {
                savedState = state;
                state = state_resting;
            }
            resetInput();
        } else if (state == state_resting) {
            state = savedState;
            loadingStep = -1;
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Returns true when the host should leave the promo screen. That happens at once in more-games
     * mode, when nothing is available, in zvip mode when zvip is unavailable or closed, and in the
     * normal menu only after state_close has freed everything.
     */
    public static boolean update(int action) {
        boolean done;
        // More-games mode only needs the thread started by enterIGP, so each update reports
        // completion.
        if (moreGamesMode) {
            done = true;
        } else if (zvipMode) {
            done = !zvipAvailable ? true : state == state_close;
        } else if (!available) {
            done = true;
        } else {
            // A pending pointer action takes priority for one frame, and the key action passed in
            // that frame is dropped.
            if (pointerActionPending) {
                pointerActionPending = false;
            } else {
                currentAction = action;
            }
            stateSwitch:
            switch (state) {
                // Each frame runs one load step until loadingStep reaches loadingStepCount. The
                // next frame then builds the whole layout and switches to the menu.
                case state_loading:
                    // All y values below count from the bottom edge in the rotated frame that
                    // hitTest also uses. Sprite sizes read as 0 for any sheet that failed to load.
                    if (loadingStep >= loadingStepCount) {
                        state = state_menu;
                        displayedItem = currentItem;
                        int width = screenWidth;
                        int height = screenHeight;
                        // Every entry starts at (0, 0), so positions that are never assigned stay
                        // at the origin.
                        positions = new int[POS_COUNT][];
                        for (int i = 0; i < POS_COUNT; i++) {
                            positions[i] = new int[2];
                            positions[i][0] = 0;
                            positions[i][1] = 0;
                        }
                        int backWidth = getSpriteWidth(0, 0);
                        int backHeight = getSpriteHeight(0, 0);
                        int iconWidth = getSpriteWidth(SPR_PROMO_ICONS, 0);
                        int iconHeight = getSpriteHeight(SPR_PROMO_ICONS, 0);
                        int bannerHeight = getSpriteHeight(0, 9);
                        int buttonWidth = getSpriteWidth(0, 10);
                        int buttonHeight = getSpriteHeight(0, 10);
                        if (isTabletSize(width, height)) {
                            buttonWidth = getSpriteWidth(0, 35);
                            buttonHeight = getSpriteHeight(0, 35);
                        } else if (isWideScreen && width == 320 && height == 240) {
                            buttonHeight = getSpriteHeight(0, 46);
                        }
                        int tabHeight = getSpriteHeight(0, 15);
                        int markerHeight = getSpriteHeight(0, 29);
                        // Wraps the freemium info text to the width left of the back button, and
                        // records its width and height for the bottom band.
                        infoFont.measureString(getText(txtFreemiumInfo));
                        short[] lines = infoFont.wrapText(getText(txtFreemiumInfo), width - backWidth, 999);
                        textWidth = SpriteSheet.getTextWidth();
                        int textHeight;
                        infoTextHeight = textHeight = SpriteSheet.getLineHeight(lines, 0);
                        if (backHeight > infoTextHeight) {
                            textHeight = backHeight;
                        }
                        // The bottom band is as tall as the taller of the button and the info
                        // text, and the info text is at least as tall as the back button.
                        int bottomHeight = buttonHeight > textHeight ? buttonHeight : textHeight;
                        int lineHeight = infoLineHeight;
                        // Leftover height after the title line, banner, icon, bottom band, tab and
                        // 3 pixels is split into four gaps. The shift applies to the whole
                        // difference. For example, 320 - (16 + 40 + 80 + 30) - 3 - 20 = 131 gives
                        // a spacing of 32.
                        int spacing = height - (lineHeight + bannerHeight + iconHeight + bottomHeight) - 3 - tabHeight >> 2;
                        // Small per-height nudges for text baselines, with Arabic and certain
                        // widths overriding the value in some bands. Heights above 800 keep -3.
                        int offset = -3;
                        if (height <= 160) {
                            offset = 2;
                        } else if (height <= 220) {
                            offset = 1;
                        } else if (height <= 240) {
                            offset = 0;
                            if (languages[0].equals("AR")) {
                                offset = 1;
                            }
                        } else if (height <= 320) {
                            offset = 0;
                            if (width == 240) {
                                offset = 1;
                            }
                        } else if (height <= 360) {
                            offset = 3;
                            if (languages[0].equals("AR")) {
                                offset = 1;
                            }
                        } else if (height <= 432) {
                            offset = 1;
                        } else if (height <= 480) {
                            offset = 6;
                            if (languages[0].equals("AR")) {
                                offset = 0;
                            }
                            if (width == 360) {
                                offset = 0;
                            }
                        } else if (height <= 640) {
                            offset = 0;
                        } else if (height <= 800) {
                            offset = 3;
                            if (languages[0].equals("AR")) {
                                offset = 2;
                            }
                        }
                        // Tab widths use frames 31/33 on tablet sizes, 42/44 on wide 400x240 or
                        // screens wider than 800, and 15/17 otherwise. paint uses the same rule
                        // for the tab frames.
                        int leftTabWidth = getSpriteWidth(0, 15);
                        int rightTabWidth = getSpriteWidth(0, 17);
                        if (isTabletSize(width, height)) {
                            leftTabWidth = getSpriteWidth(0, 31);
                            rightTabWidth = getSpriteWidth(0, 33);
                        } else if (isWideScreen && width == 400 && height == 240 || width > 800 && height >= 480) {
                            leftTabWidth = getSpriteWidth(0, 42);
                            rightTabWidth = getSpriteWidth(0, 44);
                        }
                        // Each tab starts at a quarter of the width left over after the tab. For
                        // width 240 and an 80-wide tab, the left tab is at 40 and the right tab at
                        // 40 * 3 = 120.
                        positions[POS_TAB_LEFT][0] = width - leftTabWidth >> 2;
                        positions[POS_TAB_LEFT][1] = 3;
                        if (isWideScreen && width == 320 && height == 240) {
                            positions[POS_TAB_LEFT][1] = 2;
                        }
                        positions[POS_TAB_RIGHT][0] = (width - rightTabWidth >> 2) * 3;
                        positions[POS_TAB_RIGHT][1] = positions[POS_TAB_LEFT][1];
                        int tabParts = sprites[0].getPartCount(15);
                        // The Y offset of the last part of frame 15 locates the tab label. Half of
                        // it, plus the offset, gives the label's y.
                        int tabTextOffset = sprites[0].getPartY(15, tabParts - 1);
                        positions[POS_TAB_LEFT_TEXT][0] = width >> 2;
                        positions[POS_TAB_LEFT_TEXT][1] = positions[POS_TAB_LEFT][1] + (tabTextOffset >> 1) + offset;
                        positions[POS_TAB_RIGHT_TEXT][0] = (width >> 1) + (width >> 2);
                        positions[POS_TAB_RIGHT_TEXT][1] = positions[POS_TAB_LEFT_TEXT][1];
                        // Title index 0 sits horizontally centred, one spacing and half a line
                        // below the tabs.
                        positions[0][0] = width >> 1;
                        positions[0][1] = spacing + (lineHeight >> 1) + offset - 2;
                        positions[0][1] = positions[0][1] + (positions[POS_TAB_LEFT][1] + tabHeight);
                        positions[POS_BANNER][0] = 0;
                        // The banner follows the title by another spacing and half a line. The
                        // offset is subtracted here so the banner does not move with title nudges.
                        positions[POS_BANNER][1] = positions[0][1] + spacing + (lineHeight >> 1) - offset + 2;
                        if (isWideScreen && width == 400 && height == 240) {
                            positions[POS_BANNER][0] = width - getSpriteWidth(0, 41) >> 1;
                        }
                        positions[POS_SUBTITLE][0] = width >> 1;
                        positions[POS_SUBTITLE][1] = positions[POS_BANNER][1] + (bannerHeight >> 1) + offset - 2;
                        // Lowers the title and subtitle by 3 pixels for Vietnamese on the wide
                        // 320x240 layout.
                        if (languages[0].equals("VI") && isWideScreen && width == 320 && height == 240) {
                            positions[0][1] = positions[0][1] + 3;
                            positions[POS_SUBTITLE][1] = positions[POS_SUBTITLE][1] + 3;
                        }
                        int smallArrowWidth = getSpriteWidth(0, 2);
                        int smallArrowHeight = getSpriteHeight(0, 2);
                        positions[POS_SMALL_ARROW_LEFT][0] = 5;
                        positions[POS_SMALL_ARROW_LEFT][1] = positions[POS_BANNER][1] + (bannerHeight >> 1) - (smallArrowHeight >> 1);
                        positions[POS_SMALL_ARROW_RIGHT][0] = width - 5 - smallArrowWidth;
                        positions[POS_SMALL_ARROW_RIGHT][1] = positions[POS_SMALL_ARROW_LEFT][1];
                        // The back button sits softkeyMargin from the right edge and 2 pixels
                        // above the bottom. The left softkey slot mirrors it on the left.
                        positions[POS_BACK][0] = width - softkeyMargin - backWidth;
                        positions[POS_BACK][1] = height - 2 - backHeight;
                        positions[POS_SOFTKEY_LEFT][0] = softkeyMargin;
                        positions[POS_SOFTKEY_LEFT][1] = height - 2 - backHeight;
                        // The space left of the back button, minus two buttons, is split in
                        // thirds. For example, with back at x 200 and 60-wide buttons the space is
                        // 80, so the operator button is at 26 and the OK button at 26 + 60 + 26 =
                        // 112.
                        int buttonSpace = positions[POS_BACK][0] - (buttonWidth << 1);
                        positions[POS_BUTTON_OPERATOR][0] = buttonSpace / 3;
                        positions[POS_BUTTON_OPERATOR][1] = height - 2 - buttonHeight;
                        // Text centres add buttonWidth % 2, so an odd-width button puts its label
                        // on the right of its two middle pixels.
                        positions[POS_BUTTON_OPERATOR_TEXT][0] = positions[POS_BUTTON_OPERATOR][0] + (buttonWidth >> 1) + buttonWidth % 2;
                        positions[POS_BUTTON_OPERATOR_TEXT][1] = positions[POS_BUTTON_OPERATOR][1] + (buttonHeight >> 1) + offset;
                        positions[POS_BUTTON_OK][0] = positions[POS_BUTTON_OPERATOR][0] + buttonWidth + buttonSpace / 3;
                        positions[POS_BUTTON_OK][1] = positions[POS_BUTTON_OPERATOR][1];
                        positions[POS_BUTTON_OK_TEXT][0] = positions[POS_BUTTON_OK][0] + (buttonWidth >> 1) + buttonWidth % 2;
                        positions[POS_BUTTON_OK_TEXT][1] = positions[POS_BUTTON_OK][1] + (buttonHeight >> 1) + offset;
                        positions[POS_BUTTON_CENTER][0] = (width >> 1) - (buttonWidth >> 1);
                        positions[POS_BUTTON_CENTER][1] = positions[POS_BUTTON_OPERATOR][1];
                        positions[POS_BUTTON_CENTER_TEXT][0] = positions[POS_BUTTON_CENTER][0] + (buttonWidth >> 1) + buttonWidth % 2;
                        positions[POS_BUTTON_CENTER_TEXT][1] = positions[POS_BUTTON_CENTER][1] + (buttonHeight >> 1) + offset;
                        positions[POS_ICON][0] = (width >> 1) - (iconWidth >> 1);
                        positions[POS_ICON][1] = positions[POS_BANNER][1] + bannerHeight + spacing;
                        if (isWideScreen && width == 320 && height == 240) {
                            positions[POS_ICON][1] = positions[POS_ICON][1] + 1;
                        }
                        // The first x and y are provisional. The x is always overwritten next, and
                        // in portrait both end up centred between the icon's bottom and the centre
                        // button.
                        positions[POS_FREEMIUM_INFO][0] = width - backWidth >> 1;
                        positions[POS_FREEMIUM_INFO][1] = positions[POS_ICON][1] + iconHeight
                                + (height - positions[POS_ICON][1] - iconHeight >> 1);
                        positions[POS_FREEMIUM_INFO][0] = width - buttonWidth >> 2;
                        // In landscape the info text stays at a quarter of the width beside the
                        // button, with small lifts for Italian and Thai on the wide 320x240
                        // layout.
                        if (height > width) {
                            positions[POS_FREEMIUM_INFO][1] = positions[POS_ICON][1] + iconHeight
                                    + (positions[POS_BUTTON_CENTER][1] - (positions[POS_ICON][1] + iconHeight) >> 1);
                            positions[POS_FREEMIUM_INFO][0] = width >> 1;
                        } else if (isWideScreen && width == 320 && height == 240) {
                            if (languages[0].equals("IT")) {
                                positions[POS_FREEMIUM_INFO][1] = positions[POS_FREEMIUM_INFO][1] - 5;
                            } else if (languages[0].equals("TH")) {
                                positions[POS_FREEMIUM_INFO][1] = positions[POS_FREEMIUM_INFO][1] - 2;
                            }
                        }
                        positions[POS_ICON_CENTER][0] = width >> 1;
                        // Icon centre y is two thirds of the way down the icon.
                        positions[POS_ICON_CENTER][1] = positions[POS_ICON][1] + (iconHeight << 1) / 3;
                        positions[POS_ARROW_LEFT][0] = 5;
                        // Both big arrows are vertically centred on the icon. The right arrow's x
                        // uses frame 4's width so it ends 5 pixels from the edge.
                        positions[POS_ARROW_LEFT][1] = positions[POS_ICON][1] + (iconHeight >> 1) - (getSpriteHeight(0, 6) >> 1);
                        positions[POS_ARROW_RIGHT][0] = width - getSpriteWidth(0, 4) - 5;
                        positions[POS_ARROW_RIGHT][1] = positions[POS_ARROW_LEFT][1];
                        int badgeWidth = getSpriteWidth(0, 8);
                        int badgeHeight = getSpriteHeight(0, 8);
                        if (width == 360 && height == 480) {
                            badgeWidth = getSpriteWidth(0, 39);
                            badgeHeight = getSpriteHeight(0, 39);
                        }
                        // The badge is aligned to the icon's bottom-right corner. The 360x480
                        // screen uses frame 39, matching drawMainScreen.
                        positions[POS_ICON_BADGE][0] = positions[POS_ICON][0] + iconWidth - badgeWidth;
                        positions[POS_ICON_BADGE][1] = positions[POS_ICON][1] + iconHeight - badgeHeight;
                        positions[POS_TAB_MARKER][0] = 0;
                        positions[POS_TAB_MARKER][1] = positions[0][1] - (markerHeight >> 1);
                        // Recomputes the marker y from the tab band and discards the value set
                        // from the title just above.
                        int markerParts = sprites[0].getPartCount(15);
                        int markerOffset = sprites[0].getPartY(15, markerParts - 1);
                        positions[POS_TAB_MARKER][1] = positions[POS_TAB_LEFT][1] + (markerOffset >> 1) - (markerHeight >> 1);
                    } else {
                        // Load step -1 on the first frame, then 0, 1, 2 and so on. Steps above 4
                        // do nothing and only advance the progress bar.
                        loadStep(loadingStep);
                    }
                    // Also runs after the layout frame, which is harmless because the state has
                    // already left loading.
                    loadingStep++;
                    break;
                case state_menu:
                    // Actions only move the selection within the current category: promos, or the
                    // group of freemium, club and operator slots from promoCount on.
                    switch (currentAction) {
                        case action_left: {
                            // Left and right do nothing when the category has one enabled slot or
                            // none, which also guarantees that the skip loops below find another
                            // enabled slot.
                            int category = currentItem >= promoCount ? 1 : 0;
                            if (categoryCounts[category] > 1) {
                                // Wraps inside the category. With 3 promos and 7 slots, left from
                                // slot 0 goes to 2 and left from slot 3 goes to 6.
                                if (currentItem == 0) {
                                    currentItem = promoCount - 1;
                                } else if (currentItem == promoCount) {
                                    currentItem = itemSlotCount - 1;
                                } else {
                                    currentItem--;
                                }
                                // Skips disabled slots using the same wrap rules, so the selection
                                // never lands on a slot without a URL.
                                while (!itemEnabled[currentItem]) {
                                    if (currentItem == 0) {
                                        currentItem = promoCount - 1;
                                        continue;
                                    }
                                    if (currentItem == promoCount) {
                                        currentItem = itemSlotCount - 1;
                                        continue;
                                    }
                                    currentItem--;
                                }
                                // Starts the left arrow highlight that paint clears after a few
                                // frames. The plain break leaves the inner switch so the shared
                                // displayedItem update below runs.
                                arrowLeftActive = true;
                                break;
                            }
                            // A single-item category leaves the selection and the displayed text
                            // unchanged.
                            break stateSwitch;
                        }
                        case action_right: {
                            int category = currentItem >= promoCount ? 1 : 0;
                            if (categoryCounts[category] > 1) {
                                // A right step is ignored while the left highlight is still
                                // showing, so a quick left-then-right within about five painted
                                // frames leaves the selection where the left step put it.
                                if (!arrowLeftActive) {
                                    if (currentItem == promoCount - 1) {
                                        currentItem = 0;
                                    } else if (currentItem == itemSlotCount - 1) {
                                        currentItem = promoCount;
                                    } else {
                                        currentItem++;
                                    }
                                    while (!itemEnabled[currentItem]) {
                                        if (currentItem == promoCount - 1) {
                                            currentItem = 0;
                                            continue;
                                        }
                                        if (currentItem == itemSlotCount - 1) {
                                            currentItem = promoCount;
                                            continue;
                                        }
                                        currentItem++;
                                    }
                                    arrowRightActive = true;
                                }
                                // Updated even when the step was ignored, which keeps the subtitle
                                // in line with the selection.
                                displayedItem = currentItem;
                            }
                            break stateSwitch;
                        }
                        // Any confirm queues the current item, or the operator item when
                        // openOperatorUrl is set, for the next update's redirect.
                        case action_ok:
                        case action_fire:
                            state = state_redirect;
                            break stateSwitch;
                        // The next update frees everything and returns true.
                        case action_back:
                            state = state_close;
                            break stateSwitch;
                        // hitTest returns action_tab_promos only when promo links exist, so the search
                        // finds an enabled promo.
                        case action_tab_promos:
                            // Restarts at slot 0 and scans up to the first enabled promo.
                            promoSearch:
                            while (true) {
                                currentItem = 0;
                                while (!itemEnabled[currentItem]) {
                                    if (currentItem == promoCount - 1) {
                                        continue promoSearch;
                                    }
                                    currentItem++;
                                }
                                displayedItem = currentItem;
                                break stateSwitch;
                            }
                        // Scans from the first non-promo slot up to the first enabled one. hitTest
                        // only offers this tab when freemium links exist.
                        case action_tab_freemium:
                            freemiumSearch:
                            while (true) {
                                currentItem = promoCount;
                                while (!itemEnabled[currentItem]) {
                                    if (currentItem == itemSlotCount - 1) {
                                        continue freemiumSearch;
                                    }
                                    currentItem++;
                                }
                                break;
                            }
                            break;
                        default:
                            break stateSwitch;
                    }
                    // Reached by left and the freemium tab, keeping the subtitle on the newly
                    // selected slot.
                    displayedItem = currentItem;
                    break;
                // Frees the per-item sprites, runs the load step matching the current slot's type
                // tag (4, 6, 7 or 8, else -1), and returns to the menu in the same update.
                case state_init: {
                    freeResources(false);
                    int item = currentItem;
                    loadingStep = itemTypes[item] == 4 ? itemTypes[item] : itemTypes[item] == 6 ? 6
                            : itemTypes[item] == 7 ? 7 : itemTypes[item] == 8 ? 8 : -1;
                    loadStep(loadingStep);
                    state = state_menu;
                    break;
                }
                // OK or exit only clears any queued URL and stays on the prompt. Back returns to
                // the menu.
                case state_prompt:
                    switch (currentAction) {
                        case action_ok:
                        case action_exit:
                            pendingUrl = null;
                            break;
                        case action_back:
                            state = state_menu;
                            break;
                        default:
                            break;
                    }
                    break;
                // Everything is released, including fonts and texts, and the run loop stops. The
                // host must enter again to reload.
                case state_close:
                    freeResources(true);
                    threadRunning = false;
                    return true;
                // Runs on every update while the state stays at redirect, so pendingUrl is written
                // each frame until the thread's request finishes and it sets the state back to the
                // menu.
                case state_redirect: {
                    String url;
                    // The operator flag set on release wins over the selected item, and run clears
                    // it before the request.
                    if (openOperatorUrl) {
                        url = itemUrls[operatorIndex];
                    } else {
                        url = itemUrls[currentItem];
                    }
                    if (url != null && url.length() > 0) {
                        if (useRedirectHost) {
                            // Without an lg parameter one is appended. Otherwise the two
                            // characters after it are replaced. For example, "a&lg=FRx" with
                            // languages[0] "EN" becomes "a&lg=ENx".
                            int langPos = url.indexOf(LANG_PARAM);
                            if (langPos == -1) {
                                url = url + LANG_PARAM + languages[0];
                            } else {
                                url = url.substring(0, langPos) + LANG_PARAM + languages[0]
                                        + url.substring(langPos + LANG_PARAM.length() + 2);
                            }
                        }
                        pendingUrl = url;
                    }
                    break;
                }
                default:
                    break;
            }
            done = false;
        }
        return done;
    }

    /**
     * Resolves resource paths through ContextHolder, using String's class as the reference class.
     */
    private static InputStream openResource(String path) {
        return ContextHolder.getResourceAsStream("a".getClass(), path);
    }

    /**
     * Marks zvip mode even when zvip is unavailable. update then returns true at once and paint
     * draws nothing.
     */
    public static void enterZvip() {
        zvipMode = true;
        if (zvipAvailable) {
            state = state_zvip;
            threadRunning = true;
            pendingUrl = zvipUrl;
            startThread();
        }
    }

    /**
     * Tracks the tap target under the finger so paint can highlight an arrow while it is held.
     * hitTest also sets the button press flags.
     */
    public static void pointerDragged(int y, int x) {
        if (state != state_loading) {
            int action = hitTest(y, x);
            if (action != action_none) {
                touchedAction = action;
            }
            int yFromBottom = screenHeight - y;
            // Only the first sample after a press or release is kept, so a swipe is measured from
            // where the finger first touched.
            if (pointerStartX == -1 || pointerStartY == -1) {
                pointerStartX = x;
                pointerStartY = yFromBottom;
            }
        }
    }

    /**
     * Callers set fontSelector (0 for the info font, otherwise the message font) and fontPalette
     * before each call. Both are shared static state that later draws inherit.
     */
    private static void drawString(String text, Graphics graphics, int width, int x, int y, int anchor, boolean wrap) {
        // Wrapped text is laid out against width by the selected font. Unwrapped text ignores
        // width and draws at x and y with the given anchor.
        if (wrap) {
            if (fontSelector == 0) {
                infoFont.setCurrentPalette(fontPalette);
                short[] lines = infoFont.wrapText(text, width, 0);
                infoFont.drawWrappedString(graphics, text, lines, x, y, 0, 10, anchor);
            } else {
                messageFont.setCurrentPalette(fontPalette);
                short[] lines = messageFont.wrapText(text, width, 0);
                messageFont.drawWrappedString(graphics, text, lines, x, y, 0, 10, anchor);
            }
        } else if (fontSelector == 0) {
            infoFont.setCurrentPalette(fontPalette);
            infoFont.drawString(graphics, text, x, y, anchor);
        } else {
            messageFont.setCurrentPalette(fontPalette);
            messageFont.drawString(graphics, text, x, y, anchor);
        }
    }

    /**
     * Paints the whole menu from positions, the current slot's type tag and the press flags. It
     * leaves fontPalette at 0 and fontSelector at 0 for later draws.
     */
    private static void drawMainScreen(Graphics graphics) {
        int width = screenWidth;
        int height = screenHeight;
        GfxUtil.setColor(graphics, 0xFFFFFF);
        if (optionFlags[0]) {
            GfxUtil.setColor(graphics, 0);
        }
        GfxUtil.setColor(graphics, 0xFFFFFF);
        // Clears the screen to white before any sprite is drawn.
        GfxUtil.fillRect(graphics, 0, 0, width, height);
        int titleX = positions[0][0];
        int titleY = positions[0][1];
        int subtitleX = positions[POS_SUBTITLE][0];
        int subtitleY = positions[POS_SUBTITLE][1];
        int iconX = positions[POS_ICON][0];
        int iconY = positions[POS_ICON][1];
        int badgeX = positions[POS_ICON_BADGE][0];
        int badgeY = positions[POS_ICON_BADGE][1];
        int bannerX = positions[POS_BANNER][0];
        int bannerY = positions[POS_BANNER][1];
        int smallLeftX = positions[POS_SMALL_ARROW_LEFT][0];
        int smallLeftY = positions[POS_SMALL_ARROW_LEFT][1];
        int smallRightX = positions[POS_SMALL_ARROW_RIGHT][0];
        int smallRightY = positions[POS_SMALL_ARROW_RIGHT][1];
        int infoX = positions[POS_FREEMIUM_INFO][0];
        int infoY = positions[POS_FREEMIUM_INFO][1];
        int markerY = positions[POS_TAB_MARKER][1];
        // The wide 400x240 layout uses banner frame 41, which update also centres horizontally.
        if (isWideScreen && width == 400 && height == 240) {
            drawSprite(graphics, 0, 41, bannerX, bannerY);
        } else {
            drawSprite(graphics, 0, 9, bannerX, bannerY);
        }
        // Titles and subtitles use palette 1 of the info font.
        fontPalette = 1;
        fontSelector = 0;
        // Chooses the title, subtitle and icon by type tag: 6 freemium, 7 club, 8 operator,
        // anything else promo.
        if (itemTypes[currentItem] == 6) {
            if (!freemiumTitle.equals("0")) {
                // Arabic titles on 640 or 800 by 480 screens are drawn with 10-pixel spaces, and
                // the space width is then set back to 3. Since fontSelector is 0 here, only
                // infoFont changes.
                if (languages[0].equals("AR") && (width == 640 || width == 800) && height == 480) {
                    if (fontSelector == 0) {
                        infoFont.setSpaceWidth(10);
                    } else {
                        messageFont.setSpaceWidth(10);
                    }
                }
                drawText(freemiumTitle, graphics, width, titleX, titleY, 3, true);
                if (languages[0].equals("AR") && (width == 640 || width == 800) && height == 480) {
                    if (fontSelector == 0) {
                        infoFont.setSpaceWidth(3);
                    } else {
                        messageFont.setSpaceWidth(3);
                    }
                }
            }
            // The subtitle text index is the slot index itself, so text i must describe slot i.
            drawText(getText(displayedItem), graphics, width, subtitleX, subtitleY, 3);
            // Freemium slot promoCount + j draws icon sprite SPR_FREEMIUM_ICONS + j.
            drawSprite(graphics, SPR_FREEMIUM_ICONS + (currentItem - promoCount), 0, iconX, iconY);
            drawSprite(graphics, 0, width == 360 && height == 480 ? 39 : 8, badgeX, badgeY);
            // The info text uses the message font and then restores the selector. In landscape it
            // wraps to half of the width left after the margin and the button, for example (320 -
            // 2 - 60) >> 1 = 129, minus one.
            if (carrierCode == null || !carrierCode.equals("TMUS")) {
                int savedSelector = fontSelector;
                fontSelector = 1;
                int buttonWidth = getSpriteWidth(0, 10);
                int infoButtonWidth = isTabletSize(width, height) ? getSpriteWidth(0, 35) : buttonWidth;
                int infoWidth = width - softkeyMargin - infoButtonWidth >> 1;
                int infoAreaWidth = height > width ? width : infoWidth;
                drawText(getText(txtFreemiumInfo), graphics, infoAreaWidth - 1, infoX, infoY, 3, true);
                fontSelector = savedSelector;
            }
        } else if (itemTypes[currentItem] == 7) {
            if (!glClubTitle.equals("0")) {
                if (languages[0].equals("AR") && (width == 640 || width == 800) && height == 480) {
                    if (fontSelector == 0) {
                        infoFont.setSpaceWidth(10);
                    } else {
                        messageFont.setSpaceWidth(10);
                    }
                }
                drawText(glClubTitle, graphics, width, titleX, titleY, 3, true);
                if (languages[0].equals("AR") && (width == 640 || width == 800) && height == 480) {
                    if (fontSelector == 0) {
                        infoFont.setSpaceWidth(3);
                    } else {
                        messageFont.setSpaceWidth(3);
                    }
                }
            }
            drawText(getText(txtGlClubDescription), graphics, width, subtitleX, subtitleY, 3);
            drawSprite(graphics, SPR_GLCLUB_ICON, 0, iconX, iconY);
        } else if (itemTypes[currentItem] == 8) {
            drawText(getText(txtOperatorTitle), graphics, width, titleX, titleY, 3);
            drawText(getText(txtOperatorDescription), graphics, width * 3 / 4, subtitleX, subtitleY, 3);
            drawSprite(graphics, SPR_OPERATOR_ICON, 0, iconX, iconY);
        } else {
            fontPalette = 1;
            drawText(getText(txtPromoTitle), graphics, width, titleX, titleY, 3);
            drawText(getText(displayedItem), graphics, width * 3 / 4, subtitleX, subtitleY, 3);
            drawSprite(graphics, SPR_PROMO_ICONS + currentItem, 0, iconX, iconY);
        }
        // Arrows follow the same rule as navigation: more than one enabled slot in the current
        // category.
        int category = currentItem >= promoCount ? 1 : 0;
        boolean showArrows = false;
        if (categoryCounts[category] > 1) {
            showArrows = true;
        }
        if (showArrows) {
            drawSprite(graphics, 0, 2, smallLeftX, smallLeftY);
            drawSprite(graphics, 0, 3, smallRightX, smallRightY);
        }
        int tabLeftX = positions[POS_TAB_LEFT][0];
        int tabLeftY = positions[POS_TAB_LEFT][1];
        int tabRightX = positions[POS_TAB_RIGHT][0];
        int tabRightY = positions[POS_TAB_RIGHT][1];
        int operatorButtonX = positions[POS_BUTTON_OPERATOR][0];
        int operatorButtonY = positions[POS_BUTTON_OPERATOR][1];
        int okButtonX = positions[POS_BUTTON_OK][0];
        int okButtonY = positions[POS_BUTTON_OK][1];
        int centerButtonX = positions[POS_BUTTON_CENTER][0];
        int centerButtonY = positions[POS_BUTTON_CENTER][1];
        int tabLeftTextX = positions[POS_TAB_LEFT_TEXT][0];
        int tabLeftTextY = positions[POS_TAB_LEFT_TEXT][1];
        int tabRightTextX = positions[POS_TAB_RIGHT_TEXT][0];
        int tabRightTextY = positions[POS_TAB_RIGHT_TEXT][1];
        int operatorTextX = positions[POS_BUTTON_OPERATOR_TEXT][0];
        int operatorTextY = positions[POS_BUTTON_OPERATOR_TEXT][1];
        int okTextX = positions[POS_BUTTON_OK_TEXT][0];
        int okTextY = positions[POS_BUTTON_OK_TEXT][1];
        int centerTextX = positions[POS_BUTTON_CENTER_TEXT][0];
        int centerTextY = positions[POS_BUTTON_CENTER_TEXT][1];
        // Promo slots show the promos tab as selected and two buttons, operator and download.
        // Other slots show the other tab selected and one centred download button.
        if (itemTypes[currentItem] != 6 && itemTypes[currentItem] != 7 && itemTypes[currentItem] != 8) {
            int rightTabFrame = 17;
            int leftTabFrame = 16;
            if (isTabletSize(width, height)) {
                rightTabFrame = 33;
                leftTabFrame = 32;
            } else if (isWideScreen && width == 400 && height == 240 || width > 800 && height >= 480) {
                rightTabFrame = 44;
                leftTabFrame = 43;
            }
            drawSprite(graphics, 0, rightTabFrame, tabRightX, tabRightY);
            drawSprite(graphics, 0, leftTabFrame, tabLeftX, tabLeftY);
            // Button frames depend on the screen: 35 to 37 on tablet sizes, 46 to 48 on wide
            // 320x240, otherwise 10 to 13. The pressed frame replaces the normal one.
            int okFrame = 13;
            int operatorFrame = 10;
            if (isTabletSize(width, height)) {
                okFrame = 37;
                operatorFrame = 35;
            } else if (isWideScreen && width == 320 && height == 240) {
                okFrame = 48;
                operatorFrame = 46;
            }
            // okButtonPressed is set by hitTest during a touch, so the pressed frame shows until
            // release.
            if (okButtonPressed) {
                okFrame = 11;
                if (isTabletSize(width, height)) {
                    okFrame = 36;
                } else if (isWideScreen && width == 320 && height == 240) {
                    okFrame = 47;
                }
            }
            if (operatorButtonPressed) {
                operatorFrame = 11;
                if (isTabletSize(width, height)) {
                    operatorFrame = 36;
                } else if (isWideScreen && width == 320 && height == 240) {
                    operatorFrame = 47;
                }
            }
            drawSprite(graphics, 0, operatorFrame, operatorButtonX, operatorButtonY);
            drawSprite(graphics, 0, okFrame, okButtonX, okButtonY);
            fontPalette = 0;
            if (operatorButtonPressed) {
                fontPalette = 1;
            }
            drawText(getText(txtOperatorButton), graphics, width, operatorTextX, operatorTextY - 2, 3);
            int okIconWidth = getSpriteWidth(0, 19);
            int buttonWidth = getSpriteWidth(0, 10);
            int buttonHeight = getSpriteHeight(0, 10);
            if (isTabletSize(width, height)) {
                buttonWidth = getSpriteWidth(0, 35);
                buttonHeight = getSpriteHeight(0, 35);
            } else if (isWideScreen && width == 320 && height == 240) {
                buttonHeight = getSpriteHeight(0, 46);
            }
            // Wraps the download label into the room beside the OK icon. A first entry above 1 is
            // treated as a multi-line label with a fixed text width.
            short[] lines = infoFont.wrapText(getText(txtDownloadButton), buttonWidth - okIconWidth - 4, 0);
            textWidth = SpriteSheet.getLineWidth(lines, 0);
            if (lines[0] > 1) {
                textWidth = buttonWidth - okIconWidth - 8;
            }
            // Centres the icon and label pair inside the button. For example, with an 80-wide
            // button, a 16-wide icon and 40-wide text, the free space is 20, the icon sits 10 in
            // and the text starts 28 in.
            int freeSpace = buttonWidth - (textWidth + okIconWidth + 4);
            int iconOffset = freeSpace < 0 ? 0 : freeSpace >> 1;
            drawSprite(graphics, 0, 19, okTextX - (buttonWidth >> 1) + iconOffset,
                    okButtonY + (buttonHeight >> 1) - (getSpriteHeight(0, 19) >> 1));
            fontPalette = 0;
            if (okButtonPressed) {
                fontPalette = 1;
            }
            // A multi-line label is wrapped and centred to the right of the icon. A single line
            // starts 2 pixels after the icon.
            if (lines[0] > 1) {
                int textOffset = width == 320 || height == 320 ? 2 : -4;
                drawText(getText(txtDownloadButton), graphics, buttonWidth - okIconWidth + textOffset,
                        okTextX + (okIconWidth >> 1), okTextY - 2, 3, true);
            } else {
                drawText(getText(txtDownloadButton), graphics, width,
                        okTextX - (buttonWidth >> 1) + iconOffset + okIconWidth + 2, okTextY - 2, 6);
            }
            fontPalette = 0;
        } else {
            int okIconWidth = getSpriteWidth(0, 19);
            int buttonWidth = getSpriteWidth(0, 10);
            int buttonHeight = getSpriteHeight(0, 10);
            if (isTabletSize(width, height)) {
                buttonWidth = getSpriteWidth(0, 35);
                buttonHeight = getSpriteHeight(0, 35);
            } else if (isWideScreen && width == 320 && height == 240) {
                buttonHeight = getSpriteHeight(0, 46);
            }
            int leftTabFrame = 15;
            int rightTabFrame = 18;
            if (isTabletSize(width, height)) {
                leftTabFrame = 31;
                rightTabFrame = 34;
            } else if (isWideScreen && width == 400 && height == 240 || width > 800 && height >= 480) {
                leftTabFrame = 42;
                rightTabFrame = 45;
            }
            drawSprite(graphics, 0, leftTabFrame, tabLeftX, tabLeftY);
            drawSprite(graphics, 0, rightTabFrame, tabRightX, tabRightY);
            int okFrame = 13;
            if (isTabletSize(width, height)) {
                okFrame = 37;
            } else if (isWideScreen && width == 320 && height == 240) {
                okFrame = 48;
            }
            if (okButtonPressed) {
                okFrame = 11;
                if (isTabletSize(width, height)) {
                    okFrame = 36;
                } else if (isWideScreen && width == 320 && height == 240) {
                    okFrame = 47;
                }
            }
            drawSprite(graphics, 0, okFrame, centerButtonX, centerButtonY);
            fontPalette = 0;
            if (okButtonPressed) {
                fontPalette = 1;
            }
            short[] lines = infoFont.wrapText(getText(txtDownloadButton), buttonWidth - okIconWidth - 4, 0);
            textWidth = SpriteSheet.getLineWidth(lines, 0);
            if (lines[0] > 1) {
                textWidth = buttonWidth - okIconWidth - 8;
            }
            int freeSpace = buttonWidth - (textWidth + okIconWidth + 4);
            int iconOffset = freeSpace < 0 ? 0 : freeSpace >> 1;
            drawSprite(graphics, 0, 19, centerTextX - (buttonWidth >> 1) + iconOffset,
                    centerButtonY + (buttonHeight >> 1) - (getSpriteHeight(0, 19) >> 1));
            if (lines[0] > 1) {
                int textOffset = width == 320 || height == 320 ? 4 : -4;
                drawText(getText(txtDownloadButton), graphics, buttonWidth - okIconWidth + textOffset,
                        centerTextX + (okIconWidth >> 1), centerTextY - 2, 3, true);
            } else {
                drawText(getText(txtDownloadButton), graphics, width,
                        centerTextX - (buttonWidth >> 1) + iconOffset + okIconWidth + 2, centerTextY - 2, 6);
            }
        }
        fontPalette = 0;
        drawText(getText(txtTabPromos), graphics, width, tabLeftTextX, tabLeftTextY, 3);
        drawText(getText(txtTabFreemium), graphics, width, tabRightTextX, tabRightTextY, 3);
        // Measures the freemium tab label to place the marker 3 pixels to its right, or 6 pixels
        // to its left for Arabic.
        textWidth = SpriteSheet.getLineWidth(infoFont.wrapText(getText(txtTabFreemium), width, 0), 0);
        int markerX = tabRightTextX + (textWidth >> 1) + 3;
        drawSprite(graphics, 0, 29, languages[0].equals("AR") ? tabRightTextX - (textWidth >> 1) - 6 : markerX, markerY);
        if (showArrows) {
            // A triangle wave over 8 steps of 80 ms gives 4, 3, 2, 1, 0, 1, 2, 3. The arrows move
            // 1 to 5 pixels inward, and hitTest uses the same formula so the touch area follows
            // the drawn arrow.
            int bounce = Math.abs((int) (System.currentTimeMillis() / 80L % 8L) - 4);
            int leftFrame = 6;
            int rightFrame = 4;
            int arrowOffset = bounce + 1;
            int leftArrowX = positions[POS_ARROW_LEFT][0];
            int leftArrowY = positions[POS_ARROW_LEFT][1];
            int rightArrowX = positions[POS_ARROW_RIGHT][0];
            int rightArrowY = positions[POS_ARROW_RIGHT][1];
            // Pressed frames show for a key step or a touch, but not after a swipe. Each painted
            // frame with an active highlight adds to the counter.
            if (arrowLeftActive || touchedAction == action_left) {
                if (!swiped) {
                    leftFrame = 7;
                }
                arrowBlinkCounter++;
            }
            if (arrowRightActive || touchedAction == action_right) {
                if (!swiped) {
                    rightFrame = 5;
                }
                arrowBlinkCounter++;
            }
            drawSprite(graphics, 0, leftFrame, leftArrowX + arrowOffset, leftArrowY);
            drawSprite(graphics, 0, rightFrame, rightArrowX - arrowOffset, rightArrowY);
            // The counter grows by one per active arrow per frame, so a single highlight lasts
            // five painted frames and both together last three.
            if (arrowBlinkCounter > 4) {
                arrowLeftActive = false;
                arrowRightActive = false;
                arrowBlinkCounter = 0;
                swiped = false;
            }
        }
        drawBackButton(graphics);
    }

    /**
     * Sets a clip anchored at the origin whose size is the given width and height capped at the
     * screen size.
     */
    private static void setClip(Graphics graphics, int x, int y, int height, int width) {
        int left = Math.max(0, 0);
        int top = Math.max(0, 0);
        int clipHeight = Math.min(height, screenHeight);
        GfxUtil.setClip(graphics, left, top, Math.min(width, screenWidth), clipHeight);
    }

    /**
     * The partial release keeps sprite 0 and the four non-Arabic font slots. The full release also
     * closes the pack, drops texts and every sprite, and requires both fonts to be loaded.
     */
    private static void freeResources(boolean all) {
        for (int i = 0; i < SPRITE_COUNT; i++) {
            if (sprites[i] != null && i != SPR_FONT_INFO && i != SPR_FONT_INFO_MAP && i != SPR_FONT_MESSAGE
                    && i != SPR_FONT_MESSAGE_MAP && i != 0) {
                sprites[i].releaseBuffers();
                sprites[i] = null;
            }
        }
        // After this, sprites, texts and both fonts are null, so paint and update must not be
        // called again until enterIGP reloads.
        if (all) {
            freeDataHeader();
            GfxUtil.closePack();
            textOffsets = null;
            texts = null;
            loadingMessage = null;
            for (int i = 0; i < SPRITE_COUNT; i++) {
                if (sprites[i] != null) {
                    sprites[i].releaseBuffers();
                    sprites[i] = null;
                }
            }
            sprites = null;
            infoFont.releaseBuffers();
            infoFont = null;
            messageFont.releaseBuffers();
            messageFont = null;
        }
        System.gc();
    }

    /**
     * Trims, then rejects null, empty, and "DEL", "NO" or "0" in any case. For example, " no " and
     * "0" are invalid while "00" is valid.
     */
    private static boolean isValidValue(String value, int reserved) {
        boolean valid;
        if (value == null) {
            valid = false;
        } else {
            String trimmed = value.trim();
            valid = trimmed.length() != 0 && trimmed.toUpperCase().compareTo("DEL") != 0
                    && trimmed.toUpperCase().compareTo("NO") != 0 && trimmed.toUpperCase().compareTo("0") != 0;
        }
        return valid;
    }

    /**
     * Returns the bytes of block index from the data file, or null when the index is out of range,
     * the block is empty, or opening the file fails.
     */
    private static byte[] loadDataFile(int index) {
        byte[] data;
        // The last offset only marks the end of the previous block, so valid indexes stop at
        // dataFileCount - 2.
        if (index >= 0 && index < dataFileCount - 1) {
            int size = dataOffsets[index + 1] - dataOffsets[index];
            if (size == 0) {
                data = null;
            } else {
                data = null;
                try {
                    InputStream stream = openResource("/dataIGP");
                    // Skips the 2-byte count and 4 bytes per offset before adding the block's
                    // offset. With 4 offsets, block data starts at byte 18 + offset.
                    stream.skip(2 + 4 * dataFileCount + dataOffsets[index]);
                    data = new byte[size];
                    // Loops because read may return fewer bytes than asked for, and stops early at
                    // end of stream.
                    for (int remaining = data.length; remaining > 0; ) {
                        int read = stream.read(data, data.length - remaining, remaining);
                        if (read < 0) {
                            break;
                        }
                        remaining -= read;
                    }
                    stream.close();
                } catch (Exception e) {
                }
            }
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Reads a 2-byte count, then for each string a 2-byte length and that many ISO-8859-1 bytes,
     * advancing readPos past each one.
     */
    private static String[] readStringArray(byte[] data) throws UnsupportedEncodingException {
        String[] result = new String[readShort(data)];
        for (int i = 0; i < result.length; i++) {
            int length = readShort(data);
            result[i] = new String(data, readPos, length, "ISO-8859-1");
            readPos += length;
        }
        return result;
    }

    /**
     * Returns text index for display, with Arabic reordered for drawing.
     */
    private static String getText(int index) {
        // A missing text concatenates to the string "null" rather than failing.
        String text = "" + texts[index];
        // Arabic text is reordered by GfxUtil in a copied char array, so texts[] itself is left
        // unchanged.
        if (languages[0].equals("AR")) {
            char[] chars = new char[text.length()];
            text.getChars(0, text.length(), chars, 0);
            GfxUtil.reorderText(chars, chars.length);
            text = String.valueOf(chars);
        }
        return text;
    }

    /**
     * A press clears any earlier action and press flags, then records the start point and the tap
     * target through pointerDragged.
     */
    public static void pointerPressed(int y, int x) {
        if (state != state_loading) {
            currentAction = action_none;
            touchedAction = action_none;
            okButtonPressed = false;
            operatorButtonPressed = false;
            backButtonPressed = false;
            pointerDragged(y, x);
        }
    }

    /**
     * Uses frame 1 while the back area is held and frame 0 otherwise.
     */
    private static void drawBackButton(Graphics graphics) {
        int x = positions[POS_BACK][0];
        int y = positions[POS_BACK][1];
        drawSprite(graphics, 0, backButtonPressed ? 1 : 0, x, y);
    }

    public static boolean isZvipAvailable() {
        return zvipAvailable;
    }

    /**
     * Returns 0 for any sheet that is not loaded, so layout and hit tests degrade to zero-sized
     * areas rather than failing.
     */
    private static int getSpriteWidth(int sprite, int frame) {
        return sprites != null && sprites[sprite] != null ? sprites[sprite].getFrameWidth(frame) : 0;
    }

    /**
     * Runs one loading step. Every step swallows its own exceptions, so a failed step leaves its
     * fields as they were and loading continues.
     */
    private static void loadStep(int step) {
        try {
            // Each step that parses data starts reading from the beginning of its block.
            readPos = 0;
            switch (step) {
                // Allocates an empty sprite table that step 3 fills. Steps 0 and any step above 4
                // fall through to the default and do nothing.
                case -1:
                    sprites = new SpriteSheet[SPRITE_COUNT];
                    break;
                // Block 1 holds a skipped short, the text byte count, the UTF-8 text bytes,
                // another skipped short, the entry count, and count - 1 end offsets.
                case 1: {
                    // Rereads the offset table, because loadConfig released it after reading block
                    // 0.
                    readDataHeader();
                    byte[] data = loadDataFile(step);
                    readShort(data);
                    int textBytes = readShort(data);
                    texts = new String[textBytes];
                    byte[] textData = new byte[textBytes];
                    System.arraycopy(data, readPos, textData, 0, textBytes);
                    readPos += textBytes;
                    readShort(data);
                    int low = data[readPos++] & 0xff;
                    int count = low | (data[readPos++] & 0xff) << 8;
                    textOffsets = new short[count];
                    // Only count - 1 offsets are stored in the file, and the last end is taken as
                    // the whole text length.
                    for (int i = 0; i < count - 1; i++) {
                        int lowByte = data[readPos++] & 0xff;
                        textOffsets[i] = (short) (lowByte + ((data[readPos++] & 0xff) << 8));
                    }
                    // For example, offsets 5 and 9 with 12 text bytes give three strings covering
                    // bytes 0-4, 5-8 and 9-11.
                    textOffsets[count - 1] = (short) textBytes;
                    for (int i = 0; i < count; i++) {
                        int start = i == 0 ? 0 : textOffsets[i - 1] & 0xffff;
                        int length = (textOffsets[i] & 0xffff) - start;
                        // Empty entries stay null, and getText then shows them as "null".
                        if (length != 0) {
                            try {
                                texts[i] = new String(textData, start, length, "UTF-8");
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    // Fonts are prerendered for palettes 0 and 1 and keep their pixel data. Arabic
                    // uses its own sprites and character maps. The pack is opened and closed
                    // within this step.
                    GfxUtil.openPack("/igp");
                    // Loads both fonts and their character maps, chosen by whether languages[0] is
                    // Arabic, and enables buffered character handling only for Arabic.
                    int infoSprite = SPR_FONT_INFO;
                    int infoMap = SPR_FONT_INFO_MAP;
                    if (languages[0].equals("AR")) {
                        infoSprite = SPR_FONT_INFO_AR;
                        infoMap = SPR_FONT_INFO_MAP_AR;
                        SpriteSheet.setCharBuffered(true);
                    } else {
                        SpriteSheet.setCharBuffered(false);
                    }
                    // Palettes 3 prerenders palettes 0 and 1, the only two that drawString
                    // selects, and pixel data is kept.
                    infoFont = loadSprite(infoSprite, 3, true, false);
                    short[] infoCharMap = (short[]) GfxUtil.readResource(infoMap);
                    infoFont.setCharMap(infoCharMap);
                    // This line height drives the title spacing in the layout step.
                    infoLineHeight = infoFont.getScaledLineHeight();
                    // Resets the shared escape-character setting before the next font is loaded.
                    SpriteSheet.resetEscapeChar();
                    int messageSprite = SPR_FONT_MESSAGE;
                    int messageMap = SPR_FONT_MESSAGE_MAP;
                    if (languages[0].equals("AR")) {
                        messageSprite = SPR_FONT_MESSAGE_AR;
                        messageMap = SPR_FONT_MESSAGE_MAP_AR;
                        SpriteSheet.setCharBuffered(true);
                    } else {
                        SpriteSheet.setCharBuffered(false);
                    }
                    messageFont = loadSprite(messageSprite, 3, true, false);
                    short[] messageCharMap = (short[]) GfxUtil.readResource(messageMap);
                    messageFont.setCharMap(messageCharMap);
                    SpriteSheet.resetEscapeChar();
                    // Gap tweaks keyed on the info font's scaled line height of 17, 10 on wide
                    // layouts, 8 or 13. Later screen-size rules can override them.
                    if (infoFont.getScaledLineHeight() == 17) {
                        infoFont.setLineGap(-3);
                    }
                    if (infoFont.getScaledLineHeight() == 10 && isWideScreen) {
                        infoFont.setLineGap(0);
                        infoFont.setCharGap(-1);
                        infoFont.setSpaceWidth(2);
                    }
                    if (infoFont.getScaledLineHeight() == 8) {
                        infoFont.setLineGap(2);
                    }
                    if (infoFont.getScaledLineHeight() == 13) {
                        infoFont.setLineGap(-3);
                    }
                    // Per-screen-width adjustments for spacing and gaps. Screens up to 160 wide
                    // keep the font defaults.
                    if (screenWidth > 160) {
                        if (screenWidth <= 220) {
                            if (screenHeight <= 176) {
                                infoFont.setSpaceWidth(3);
                                infoFont.setCharGap(-1);
                            }
                        } else if (screenWidth <= 240) {
                            if (screenHeight == 400) {
                                messageFont.setCharGap(0);
                            } else if (screenHeight == 320) {
                                infoFont.setCharGap(-2);
                                if (isWideScreen) {
                                    infoFont.setCharGap(-1);
                                    if (!languages[0].equals("TH")) {
                                        messageFont.setCharGap(-1);
                                        if (languages[0].equals("PL") || languages[0].equals("RU")) {
                                            messageFont.setLineGap(-1);
                                        }
                                        infoFont.setLineGap(-3);
                                    }
                                } else {
                                    infoFont.setSpaceWidth(4);
                                    messageFont.setSpaceWidth(3);
                                    messageFont.setCharGap(-1);
                                }
                            }
                        } else if (screenWidth <= 320) {
                            infoFont.setCharGap(-1);
                            if (screenHeight == 240) {
                                infoFont.setSpaceWidth(3);
                                messageFont.setCharGap(-1);
                                messageFont.setSpaceWidth(3);
                            }
                        } else if (screenWidth <= 480) {
                            if (screenHeight >= 800) {
                                infoFont.setCharGap(0);
                                messageFont.setSpaceWidth(3);
                            } else if (screenHeight >= 480) {
                                messageFont.setSpaceWidth(5);
                            } else if (screenHeight >= 240) {
                                infoFont.setCharGap(-1);
                                infoFont.setSpaceWidth(3);
                                messageFont.setSpaceWidth(3);
                                messageFont.setCharGap(-1);
                            }
                        }
                    }
                    // Arabic sets both fonts' character gap to 1 for small fonts under 10 pixels
                    // and to -1 otherwise, overriding the size rules above.
                    if (languages[0].equals("AR")) {
                        if (infoFont.getScaledLineHeight() < 10) {
                            infoFont.setCharGap(1);
                            if (messageFont != null) {
                                messageFont.setCharGap(1);
                            }
                        } else {
                            infoFont.setCharGap(-1);
                            if (messageFont != null) {
                                messageFont.setCharGap(-1);
                            }
                        }
                    }
                    // On the wide 320x240 layout, both fonts take their scaled gaps and tighten
                    // lines by 4 pixels.
                    if (isWideScreen && screenWidth == 320 && screenHeight == 240) {
                        infoFont.setCharGap(infoFont.charGapScaled());
                        messageFont.setCharGap(messageFont.charGapScaled());
                        infoFont.setLineGap(infoFont.lineGapScaled() - 4);
                        messageFont.setLineGap(messageFont.lineGapScaled() - 4);
                    }
                    // Closing the pack here means step 3 must reopen it. loadSprite only works
                    // while a pack is open.
                    GfxUtil.closePack();
                    break;
                }
                case 3:
                    // Loads every non-font sprite prerendered with palette 0, then drops its pixel data.
                    GfxUtil.openPack("/igp");
                    // Skips all eight font and map indexes, including the Arabic ones, whether or
                    // not Arabic is active.
                    for (int i = 0; i < SPRITE_COUNT; i++) {
                        if (i != SPR_FONT_INFO && i != SPR_FONT_INFO_MAP && i != SPR_FONT_MESSAGE && i != SPR_FONT_MESSAGE_MAP
                                && i != SPR_FONT_INFO_AR && i != SPR_FONT_INFO_MAP_AR && i != SPR_FONT_MESSAGE_AR
                                && i != SPR_FONT_MESSAGE_MAP_AR) {
                            sprites[i] = loadSprite(i, 1, true, true);
                        }
                    }
                    GfxUtil.closePack();
                    break;
                // Captures the icon size of the first item once. Later passes keep the first
                // values because both fields are no longer -1.
                case 4:
                    if (currentItem == firstItem && firstIconWidth == -1 && firstIconHeight == -1) {
                        firstIconWidth = getSpriteWidth(SPR_PROMO_ICONS + currentItem, 0);
                        firstIconHeight = getSpriteHeight(SPR_PROMO_ICONS + currentItem, 0);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the little-endian offset table at the start of the data file and returns whether it
     * was read without an exception.
     */
    private static boolean readDataHeader() {
        freeDataHeader();
        boolean success = false;
        try {
            InputStream stream = openResource("/dataIGP");
            // The count is a 2-byte little-endian value, followed by that many 4-byte
            // little-endian offsets.
            dataFileCount = stream.read() & 0xff;
            dataFileCount = dataFileCount + ((stream.read() & 0xff) << 8);
            dataOffsets = new int[dataFileCount];
            for (int i = 0; i < dataFileCount; i++) {
                dataOffsets[i] = stream.read() & 0xff;
                dataOffsets[i] += (stream.read() & 0xff) << 8;
                dataOffsets[i] += (stream.read() & 0xff) << 16;
                dataOffsets[i] += (stream.read() & 0xff) << 24;
            }
            stream.close();
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Returns 0 for any sheet that is not loaded, like getSpriteWidth.
     */
    private static int getSpriteHeight(int sprite, int frame) {
        return sprites != null && sprites[sprite] != null ? sprites[sprite].getFrameHeight(frame) : 0;
    }

    /**
     * Releases the offset table. loadDataFile then returns null until readDataHeader runs again.
     */
    private static void freeDataHeader() {
        dataOffsets = null;
        dataFileCount = 0;
        System.gc();
    }

    /**
     * Maps a touch to an action in rotated coordinates. Landing on a button also sets that
     * button's press flag as a side effect, which paint shows and pointerReleased clears.
     */
    private static int hitTest(int y, int x) {
        int width = screenWidth;
        int height = screenHeight;
        int yFromBottom = height - y;
        int action;
        // Negative coordinates, the loading state, or a stopped URL thread all give action_none.
        if (x >= 0 && yFromBottom >= 0) {
            if (state != state_loading && threadRunning) {
                // The tab band runs from the tab's top to 10 pixels past its height, and the left
                // and right halves of the width pick the tab.
                if (yFromBottom > positions[POS_TAB_LEFT][1] && yFromBottom < positions[POS_TAB_LEFT][1] + getSpriteHeight(0, 15) + 10) {
                    if (x < width >> 1) {
                        // The promos tab only responds from a non-promo slot, when at least one
                        // real category exists and some promo link is usable.
                        if (currentItem > promoCategories.length - 1 && promoCategories.length > 0
                                && (promoCategories.length != 1 || !promoCategories[0].equals("")) && hasPromoLinks) {
                            return action_tab_promos;
                        }
                    } else if (currentItem < promoCategories.length && freemiumGames.length > 0 && hasFreemiumLinks) {
                        return action_tab_freemium;
                    }
                }
                // Same bounce offset as drawMainScreen, so the arrow hit box moves with the drawn
                // arrow.
                int arrowOffset = Math.abs((int) (System.currentTimeMillis() / 80L % 8L) - 4) + 1;
                if (x > positions[POS_ARROW_LEFT][0] + arrowOffset && x < positions[POS_ARROW_LEFT][0] + getSpriteWidth(0, 6) + arrowOffset
                        && yFromBottom > positions[POS_ARROW_LEFT][1] && yFromBottom < positions[POS_ARROW_LEFT][1] + getSpriteHeight(0, 6)) {
                    action = action_left;
                } else if (x > positions[POS_ARROW_RIGHT][0] - arrowOffset && x < positions[POS_ARROW_RIGHT][0] + getSpriteWidth(0, 4) - arrowOffset
                        && yFromBottom > positions[POS_ARROW_RIGHT][1] && yFromBottom < positions[POS_ARROW_RIGHT][1] + getSpriteHeight(0, 4)) {
                    action = action_right;
                } else {
                    int buttonWidth = getSpriteWidth(0, 10);
                    int buttonHeight = getSpriteHeight(0, 10);
                    if (isTabletSize(width, height)) {
                        buttonWidth = getSpriteWidth(0, 35);
                        buttonHeight = getSpriteHeight(0, 35);
                    } else if (isWideScreen && width == 320 && height == 240) {
                        buttonHeight = getSpriteHeight(0, 46);
                    }
                    // Promo slots have separate operator and OK buttons. The operator button
                    // returns action_ok plus its flag, which routes the URL to the operator slot
                    // on release.
                    if (itemTypes[currentItem] != 6 && itemTypes[currentItem] != 7 && itemTypes[currentItem] != 8) {
                        if (x > positions[POS_BUTTON_OPERATOR][0] && x < positions[POS_BUTTON_OPERATOR][0] + buttonWidth
                                && yFromBottom > positions[POS_BUTTON_OPERATOR][1] && yFromBottom < positions[POS_BUTTON_OPERATOR][1] + buttonHeight) {
                            operatorButtonPressed = true;
                            return action_ok;
                        }
                        if (x > positions[POS_BUTTON_OK][0] && x < positions[POS_BUTTON_OK][0] + buttonWidth
                                && yFromBottom > positions[POS_BUTTON_OK][1] && yFromBottom < positions[POS_BUTTON_OK][1] + buttonHeight) {
                            okButtonPressed = true;
                            return action_ok;
                        }
                    } else if (x > positions[POS_BUTTON_CENTER][0] && x < positions[POS_BUTTON_CENTER][0] + buttonWidth
                            && yFromBottom > positions[POS_BUTTON_CENTER][1] && yFromBottom < positions[POS_BUTTON_CENTER][1] + buttonHeight) {
                        okButtonPressed = true;
                        return action_ok;
                    }
                    // The back button accepts touches within 10 extra pixels on every side.
                    if (x > positions[POS_BACK][0] - 10 && x < positions[POS_BACK][0] + getSpriteWidth(0, 0) + 10
                            && yFromBottom > positions[POS_BACK][1] - 10 && yFromBottom < positions[POS_BACK][1] + getSpriteHeight(0, 0) + 10) {
                        backButtonPressed = true;
                        action = action_back;
                    } else {
                        // A tap on the icon area also confirms, using the size of the first promo
                        // icon for every slot type.
                        int iconWidth = getSpriteWidth(SPR_PROMO_ICONS, 0);
                        int iconHeight = getSpriteHeight(SPR_PROMO_ICONS, 0);
                        action = x > positions[POS_ICON][0] && x < positions[POS_ICON][0] + iconWidth
                                && yFromBottom > positions[POS_ICON][1] && yFromBottom < positions[POS_ICON][1] + iconHeight
                                ? action_ok : action_none;
                    }
                }
            } else {
                action = action_none;
            }
        } else {
            action = action_none;
        }
        return action;
    }

    /**
     * Reads block 0 of the data file, derives the text indexes and slot layout, then either enters
     * more-games mode or sets up every slot from JAD properties. available ends true only for
     * more-games mode or at least one enabled slot.
     */
    private static void loadConfig() {
        try {
            // Without a readable header nothing else is set, so the slot arrays stay null and the
            // screen stays unavailable.
            if (!readDataHeader()) {
                available = false;
                return;
            }
            // Block 0 holds a skipped short, a skipped string, the carrier string, three skipped
            // strings, the wide flag, two skipped shorts, four string arrays, the option flags,
            // and the version string.
            byte[] data = loadDataFile(0);
            readShort(data);
            int skipLength = readShort(data);
            readPos += skipLength;
            int carrierLength = readShort(data);
            carrierCode = new String(data, readPos, carrierLength, "ISO-8859-1");
            readPos += carrierLength;
            int skipLength2 = readShort(data);
            readPos += skipLength2;
            int skipLength3 = readShort(data);
            readPos += skipLength3;
            int skipLength4 = readShort(data);
            readPos += skipLength4;
            // Only the exact value 1 selects the wide layouts.
            isWideScreen = readShort(data) == 1;
            readShort(data);
            readShort(data);
            // The fourth string array is read only to move the cursor past it.
            languages = readStringArray(data);
            promoCategories = readStringArray(data);
            freemiumGames = readStringArray(data);
            readStringArray(data);
            // Reads one short per option flag, so the number of flags in the file must match
            // optionFlags.length.
            for (int i = 0; i < optionFlags.length; i++) {
                optionFlags[i] = readShort(data) == 1;
            }
            try {
                // A version that does not start with IGP_VERSION only builds messages and leaves
                // availability unchanged. Only an exception while reading it clears available.
                int versionLength = readShort(data);
                dataVersion = new String(data, readPos, versionLength, "ISO-8859-1");
                new StringBuffer().append("IGP dataIGP version: ").append(dataVersion);
                new StringBuffer().append(IGP_VERSION).append("z");
                if (!dataVersion.startsWith(IGP_VERSION)) {
                    new StringBuffer().append("Invalid dataIGP file, dataIGP file IGP Version : ").append(dataVersion);
                    new StringBuffer().append("IGP Class version : ").append(IGP_VERSION);
                }
            } catch (Exception e) {
                available = false;
            }
            freeDataHeader();
        } catch (Exception e) {
            available = false;
            return;
        }
        String[] categories = promoCategories;
        String[] games = freemiumGames;
        // Text indexes follow the categories and games. With 3 categories and 2 games this gives 2
        // + 1 + 1 + 1 = 5, then 10, 16, 17, 18, 21 to 24, and finally 25 and 26 for the info and
        // prompt texts.
        txtOperatorDescription = (categories.length - 1 > 0 ? categories.length - 1 : 0)
                + (games.length - 1 > 0 ? games.length - 1 : 0) + 1 + 1;
        txtExtra0 = txtOperatorDescription + 1 + 1 + 1 + 1 + 1;
        txtExtra1 = txtExtra0 + 1;
        txtExtra2 = txtExtra1 + 1;
        txtExtra3 = txtExtra2 + 1;
        txtPromoTitle = txtExtra3 + 1 + 1 + 1;
        txtGlClubDescription = txtPromoTitle + 1;
        txtOperatorTitle = txtGlClubDescription + 1;
        txtTabPromos = txtOperatorTitle + 1 + 1 + 1;
        txtTabFreemium = txtTabPromos + 1;
        txtOperatorButton = txtTabFreemium + 1;
        txtDownloadButton = txtOperatorButton + 1;
        txtFreemiumInfo = txtDownloadButton + 1;
        txtPrompt = txtFreemiumInfo + 1;
        // Two extra slots follow the games: the club slot and the operator slot.
        itemSlotCount = promoCategories.length + freemiumGames.length + 1 + 1;
        // With the single option, a set flag gets id 9 and an unset one gets -2.
        // lastEnabledOptionId then moves one past the last id handed out.
        for (int i = 0; i < optionFlags.length; i++) {
            if (optionFlags[i]) {
                optionIds[i] = ++lastEnabledOptionId;
            } else {
                optionIds[i] = --lastDisabledOptionId;
            }
        }
        lastEnabledOptionId++;
        itemUrls = new String[itemSlotCount];
        itemEnabled = new boolean[itemSlotCount];
        itemTypes = new int[itemSlotCount];
        for (int i = 0; i < itemEnabled.length; i++) {
            itemEnabled[i] = false;
        }
        hasPromoLinks = false;
        hasFreemiumLinks = false;
        // Slot layout: promos at 0 to promoCount - 1, games next, then the club slot and the
        // operator slot.
        promoCount = promoCategories.length;
        glClubIndex = promoCount + freemiumGames.length;
        operatorIndex = glClubIndex + 1;
        moreGamesUrlValue = midlet.getAppProperty(KEY_MORE_GAMES_URL);
        moreGamesStatusValue = midlet.getAppProperty(KEY_MORE_GAMES_STATUS);
        // More-games mode needs both properties, and it skips every slot setup.
        if (moreGamesUrlValue != null && moreGamesStatusValue != null
                && moreGamesStatusValue.toLowerCase().equals(MORE_GAMES_ON.toLowerCase())) {
            moreGamesUrl = moreGamesUrlValue;
            moreGamesMode = true;
            available = true;
        } else {
            try {
                // The template presence is recorded before any slot setup, because setupItem
                // chooses its URL source from hasUrlTemplate.
                urlTemplate = midlet.getAppProperty(keyUrlTemplate);
                if (urlTemplate != null) {
                    urlTemplate = urlTemplate.trim();
                    hasUrlTemplate = true;
                    // Redirect mode is detected once here, before initialize clears redirectHost.
                    if (urlTemplate.indexOf(redirectHost) != -1) {
                        useRedirectHost = true;
                    }
                }
            } catch (Exception e) {
            }
            // Each promo slot is looked up by its category name in the promos property. Freemium
            // slots all look up the freemium code in the categories property.
            for (int i = 0; i < promoCategories.length; i++) {
                setupItem(i, promoCategories[i], 7, keyPromos, urlTemplate, 4);
            }
            for (int i = 0; i < freemiumGames.length; i++) {
                setupItem(promoCount + i, codeFreemium, 7, keyCategories, urlTemplate, 6);
            }
            // The operator URL is read before the club and operator slots are set up, because
            // setupItem uses it for the operator slot when there is no template.
            try {
                String operatorValue = midlet.getAppProperty(keyUrlOperator).trim();
                if (isValidValue(operatorValue, 7)) {
                    operatorUrl = operatorValue;
                }
            } catch (Exception e) {
            }
            // The club and operator slots are set up last and can be enabled independently of
            // promos and games.
            setupItem(glClubIndex, codeGlClub, 7, keyCategories, urlTemplate, 7);
            setupItem(operatorIndex, codeOperator, 7, keyCategories, urlTemplate, 8);
            // A missing title property gives "0", which hides the title.
            freemiumTitle = formatTitle(midlet.getAppProperty(keyTitleFreemium));
            glClubTitle = formatTitle(midlet.getAppProperty(keyTitleGlClub));
            // Counted after every setup so that navigation and arrows see the final enabled set.
            categoryCounts = countCategories();
            if (countEnabledItems() > 0) {
                available = true;
            }
            new StringBuffer().append("isAvailable = ").append(available);
        }
    }

    /**
     * Decides whether zvip can be offered and stores its URL in zvipUrl. It needs "SP" among the
     * languages and either a ZVIP=ZVIP entry in the categories property or a URL-ZVIP property.
     */
    private static boolean checkZvip() {
        boolean hasSpLanguage = false;
        // Any position in the language list counts, not just the active language.
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals("SP")) {
                hasSpLanguage = true;
            }
        }
        boolean result;
        if (!hasSpLanguage) {
            result = false;
        } else {
            result = false;
            try {
                String categories = midlet.getAppProperty(keyCategories);
                if (categories != null && categories.indexOf(codeZvip) != -1) {
                    // The value starts one character after the code, past the '=', and must repeat
                    // the code. The pair must be followed by at least one more character, so
                    // "ZVIP=ZVIP;" passes while "ZVIP=ZVIP" at the very end fails.
                    int valueStart = categories.indexOf(codeZvip) + codeZvip.length() + 1;
                    int valueEnd = valueStart + codeZvip.length();
                    if (valueEnd >= categories.length()) {
                        result = false;
                    } else if (!categories.substring(valueStart, valueEnd).equals(codeZvip)) {
                        result = false;
                    } else {
                        // The zvip URL reuses the operator URL read earlier in loadConfig.
                        zvipUrl = operatorUrl;
                        // In redirect mode it appends a ctg placeholder and replaces it with the
                        // zvip code, giving a URL ending in &ctg=ZVIP.
                        if (useRedirectHost) {
                            zvipUrl = zvipUrl + ctgPlaceholderParam;
                            int placeholderPos = zvipUrl.indexOf(urlPlaceholder);
                            if (placeholderPos >= 0) {
                                zvipUrl = zvipUrl.substring(0, placeholderPos) + codeZvip
                                        + zvipUrl.substring(placeholderPos + urlPlaceholder.length());
                            }
                            if (zvipUrl.length() == 0) {
                                return false;
                            }
                        }
                        result = true;
                    }
                } else {
                    // Without the entry in categories, the URL-ZVIP property alone decides, and
                    // zvip is available whenever it exists.
                    String key = urlKeyPrefix + "-" + codeZvip;
                    zvipUrl = midlet.getAppProperty(key);
                    result = zvipUrl != null;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Tablet layouts are the exact sizes 240x320, 240x400, 240x432, 360x640 and 360x480. Every
     * frame choice for buttons and tabs checks this first.
     */
    private static boolean isTabletSize(int width, int height) {
        return width == 240 && (height == 320 || height == 400 || height == 432)
                || width == 360 && (height == 640 || height == 480);
    }

    /**
     * The single instance is reused, but each call starts a new thread running its loop.
     */
    private static void startThread() {
        if (instance == null) {
            instance = new InGamePromo();
        }
        // The loop runs until threadRunning is cleared by the close state or after a zvip or
        // more-games request.
        new Thread(instance).start();
    }

    /**
     * Splits enabled slots at promoCount: index 0 counts promos, index 1 counts games plus the
     * club and operator slots.
     */
    private static int[] countCategories() {
        int[] counts = new int[2];
        counts[0] = 0;
        counts[1] = 0;
        for (int i = 0; i < itemEnabled.length; i++) {
            if (itemEnabled[i]) {
                if (i < promoCount) {
                    counts[0] = counts[0] + 1;
                } else {
                    counts[1] = counts[1] + 1;
                }
            }
        }
        return counts;
    }

    /**
     * Counts enabled slots. loadConfig only marks the screen available when this is above zero.
     */
    private static int countEnabledItems() {
        int count = 0;
        for (int i = 0; i < itemEnabled.length; i++) {
            if (itemEnabled[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the lowest enabled slot, or -1 when none is enabled.
     */
    private static int findFirstEnabledItem() {
        for (int i = 0; i < itemEnabled.length; i++) {
            if (itemEnabled[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops every touch and key state and all arrow highlights.
     */
    private static void resetInput() {
        currentAction = action_none;
        touchedAction = action_none;
        // Marking a pointer action as pending with action_none makes the next update ignore its
        // key argument.
        pointerActionPending = true;
        okButtonPressed = false;
        operatorButtonPressed = false;
        backButtonPressed = false;
        arrowBlinkCounter = 0;
        arrowLeftActive = false;
        arrowRightActive = false;
        pointerStartX = -1;
        pointerStartY = -1;
    }

    /**
     * Receives command events but does nothing with them.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
    }

    /**
     * Polls once a second. A queued URL is passed to platformRequest, and then the state returns
     * to the menu, or closes in zvip mode. In zvip and more-games mode this also ends the loop. The
     * loop also ends when the close state clears threadRunning.
     */
    @Override
    public final void run() {
        // Builds a thread count message that is not used further.
        new StringBuffer().append("Thread.activeCount() = ").append(Thread.activeCount());
        // Polls at the end of each pass, so a queued URL can wait up to a second before it opens.
        while (threadRunning) {
            try {
                // Takes whatever URL update or an entry method queued. An empty string is not
                // opened but is still cleared.
                if (pendingUrl != null) {
                    urlToOpen = pendingUrl;
                    if (urlToOpen != null && urlToOpen.length() > 0) {
                        openOperatorUrl = false;
                        String url = urlToOpen;
                        // The operator flag is reset before the request, so the next redirect uses
                        // the selected item again.
                        urlToOpen = null;
                        new StringBuffer().append("urlPlatformRequest = ").append(url);
                        try {
                            midlet.platformRequest(url);
                            // Waits briefly after platformRequest. Errors from the request are
                            // swallowed and the state still changes.
                            Thread.sleep(200L);
                        } catch (Exception e) {
                        }
                        // The normal menu resumes after a request, while zvip mode moves to close
                        // so that update can report completion.
                        if (!zvipMode) {
                            state = state_menu;
                        } else {
                            state = state_close;
                        }
                    }
                    pendingUrl = null;
                    // Zvip and more-games sessions open exactly one URL and then end the loop.
                    if (zvipMode || moreGamesMode) {
                        threadRunning = false;
                    }
                }
                // Sleeping also runs when nothing is queued, and any exception in the pass is
                // ignored so the loop keeps running.
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }
    }
}
