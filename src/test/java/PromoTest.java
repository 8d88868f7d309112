import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J16: the main menu's more-games button opens the promotion catalogue, and its back button returns. */
public class PromoTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
    }

    @Test
    public void catalogueOpensAndCloses() throws Exception {
        assertTrue("promo data and links present", InGamePromo.isAvailable());
        Phone.tap(748, 432);
        assertTrue("catalogue", Phone.waitForState(13, 5000));
        Thread.sleep(3000);
        Phone.tap(748, 452);
        assertTrue("back to the menu", Phone.waitForState(5, 5000));
    }
}
