/*
 * Taps through the help and about screens of a game started at the main menu. It reads the private
 * m_objectText of GUI elements by reflection to check what they show: element 7 holds the page
 * label and element 2 the credits.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4: the help pages turn with next/previous and back returns to the menu; the credits show the MIDlet version. */
public class HelpAboutTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
    }

    /**
     * Gives the text of the element at that index, as GuiElement.getElement finds it.
     */
    private static String text(int element) throws Exception {
        Field f = GuiElement.class.getDeclaredField("m_objectText");
        f.setAccessible(true);
        return (String) f.get(GuiElement.getElement(element));
    }

    @Test
    public void pagesTurnAndCreditsShowTheVersion() throws Exception {
        Phone.tap(580, 160);
        assertTrue("help", Phone.waitForState(11, 5000));
        Thread.sleep(300);
        assertEquals("first page", "1 / 8", text(7));
        Phone.tap(748, 232);
        Thread.sleep(300);
        assertEquals("next page", "2 / 8", text(7));
        // Two taps on previous from page 2: the first goes to page 1, the second wraps around to
        // page 8.
        Phone.tap(52, 232);
        Phone.tap(52, 232);
        Thread.sleep(300);
        assertEquals("previous wraps to the last page", "8 / 8", text(7));
        Phone.tap(140, 440);
        assertTrue("back", Phone.waitForState(5, 5000));
        Thread.sleep(300);

        Phone.tap(580, 250);
        assertTrue("about", Phone.waitForState(12, 5000));
        Thread.sleep(300);
        // Only containment is checked, so the credits may hold other text around the version.
        assertTrue("credits carry MIDlet-Version", text(2).indexOf("1.0.0") >= 0);
    }
}
