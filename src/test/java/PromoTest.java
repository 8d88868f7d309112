/*
 * Checks the promotion screen from the main menu: the catalogue opens as state 13 and closes back
 * to 5. With more-games mode forced on by reflection, the same button must open its link on a
 * thread that has finished. The last two tests call InGamePromo directly: painting the loading
 * banner on a 240x320 screen must not throw, and the private formatTitle is invoked by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J16: the main menu's more-games button opens the promotion catalogue, and its back button returns; in more-games mode
 * it opens the link instead. The loading banner and the configured titles are checked on plain input.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
    }

    /**
     * Finds the link thread without holding a reference to it, by scanning every live thread's
     * stack for a frame of InGamePromo.run.
     */
    private static boolean promoThreadRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("InGamePromo") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a_catalogueOpensAndCloses() throws Exception {
        assertTrue("promo data and links present", InGamePromo.isAvailable());
        // (748, 432) is the more-games button. After 3 s in the catalogue, (748, 452) is its back
        // button.
        Phone.tap(748, 432);
        assertTrue("catalogue", Phone.waitForState(13, 5000));
        Thread.sleep(3000);
        Phone.tap(748, 452);
        assertTrue("back to the menu", Phone.waitForState(5, 5000));
    }

    /** More-games mode, as the more_games_url and more_games_status properties set it. */
    @Test
    public void b_moreGamesOpensItsLinkAndItsThreadEnds() throws Exception {
        // The mode and its link are written straight into InGamePromo's private fields. The
        // finally turns the mode off again so later tests see the catalogue.
        Phone.field(InGamePromo.class, "moreGamesUrl").set(null, "http://www.studio.example/games/demo1");
        Phone.field(InGamePromo.class, "moreGamesMode").setBoolean(null, true);
        try {
            Phone.tap(748, 432);
            Thread.sleep(3000);
            assertEquals("back on the menu", 5, Game.currentState);
            // A null pendingUrl after 3 s shows the stored link has been taken up.
            assertNull("the link was opened", Phone.field(InGamePromo.class, "pendingUrl").get(null));
            assertFalse("the link's thread has ended", promoThreadRuns());
        } finally {
            Phone.field(InGamePromo.class, "moreGamesMode").setBoolean(null, false);
        }
    }

    @Test
    public void c_loadingMessageDrawsOnAPortraitScreen() throws Exception {
        // Passes when nothing throws. The finally re-initialises with the size GfxUtil reports, so
        // later tests are not left with 240x320.
        InGamePromo.initialize(Phone.midlet, null, 240, 320);
        try {
            InGamePromo.enterIGP("Loading", 0);
            InGamePromo.paint(Image.createImage(240, 320).getGraphics());
        } finally {
            InGamePromo.initialize(Phone.midlet, null, GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
        }
    }

    @Test
    public void d_titleWithALineBreakAtAnEnd() throws Exception {
        Method format = InGamePromo.class.getDeclaredMethod("formatTitle", String.class);
        format.setAccessible(true);
        // The first input has a real newline at the front, and the second ends in the two
        // characters backslash and n. Both are dropped and the rest is upper-cased.
        assertEquals("NEW GAMES", format.invoke(null, "\nNew games"));
        assertEquals("NEW", format.invoke(null, "New\\n"));
    }
}
