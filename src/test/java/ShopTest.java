/*
 * Goes from the main menu through the stage list to the shop (state 26) and tries one purchase
 * three ways. With a fresh record's coins, buying gives a refusal popup and no skill. With 2000
 * coins it asks the price and the confirm takes 50. Tapping the bought item again equips it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J6: a purchase is refused without enough coins, paid and saved with them, and a bought skill can be equipped. */
public class ShopTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
        Phone.tap(220, 250);
        assertTrue("stage list", Phone.waitForState(22, 5000));
        Thread.sleep(300);
        Phone.tap(660, 440);
        assertTrue("shop", Phone.waitForState(26, 5000));
        Thread.sleep(500);
    }

    @Test
    public void buyRefusedThenPaidThenEquipped() throws Exception {
        // Skill 1 (second item of the first section) costs 50 coins.
        Phone.tap(240, 240);
        Thread.sleep(300);
        Phone.tap(530, 365);
        Thread.sleep(500);
        assertTrue("refusal shown", GuiElement.s_inPopup);
        assertFalse("not bought", Monster.ownsSkill(1));
        Phone.tap(400, 330);
        Thread.sleep(500);
        assertFalse("refusal closed", GuiElement.s_inPopup);

        // 2000 - 50 leaves the 1950 the asserts expect. loadState(false) re-reads the saved
        // record, so the second check shows the payment was stored.
        RecordStore2.totalCoins = 2000;
        Phone.tap(240, 240);
        Thread.sleep(300);
        Phone.tap(530, 365);
        Thread.sleep(500);
        assertTrue("price asked", GuiElement.s_inPopup);
        Phone.tap(270, 340);
        Thread.sleep(500);
        assertTrue("bought", Monster.ownsSkill(1));
        assertEquals("paid", 1950, RecordStore2.totalCoins);
        RecordStore2.loadState(false);
        assertEquals("coins saved", 1950, RecordStore2.totalCoins);

        Phone.tap(240, 240);
        Thread.sleep(500);
        assertEquals("equipped", 1, Monster.equippedSkill);
    }
}
