/*
 * Checks, from the main menu, that confirming exit ends the MIDlet. The first tap must open the
 * confirm popup and the second confirms it; GfxUtil's private destroyed flag, read by reflection,
 * then shows the MIDlet was destroyed.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** J17: exit with its confirm ends the MIDlet. */
public class ExitTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
    }

    @Test
    public void confirmedExitDestroysTheMidlet() throws Exception {
        Phone.tap(580, 340);
        Thread.sleep(300);
        assertTrue("exit confirm", GuiElement.s_inPopup);
        Phone.tap(270, 340);
        Thread.sleep(1000);
        Field f = GfxUtil.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        assertTrue("notifyDestroyed called", f.getBoolean(null));
    }
}
