/*
 * Drives the main menu from a fresh start. Options (220, 340) and help each open and return to
 * state 5. The exit button (580, 340) opens a popup that No (530, 340) closes. Play (220, 160),
 * with nothing unlocked, loads level 0 and plays it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2: the main menu's buttons open their screens; the exit confirm can be cancelled; play starts level 0. */
public class MainMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
    }

    @Test
    public void buttonsLeadToTheirScreens() throws Exception {
        Phone.tap(220, 340);
        assertTrue("options", Phone.waitForState(6, 5000));
        Phone.tap(140, 450);
        assertTrue("back from options", Phone.waitForState(5, 5000));
        // A quick tap whose finger slides as it lifts: press, drag and release all within one frame.
        Phone.display.pointerPressed(479 - 160, 580);
        Phone.display.pointerDragged(479 - 162, 580);
        Phone.display.pointerReleased(479 - 162, 580);
        assertTrue("help, on a quick tap", Phone.waitForState(11, 5000));
        Phone.tap(140, 440);
        assertTrue("back from help", Phone.waitForState(5, 5000));
        Thread.sleep(300);

        // Exit asks first; "No" closes the confirm and stays in the menu.
        Phone.tap(580, 340);
        Thread.sleep(300);
        assertTrue("exit confirm shown", GuiElement.s_inPopup);
        Phone.tap(530, 340);
        Thread.sleep(500);
        assertFalse("confirm closed", GuiElement.s_inPopup);
        assertEquals("still in the menu", 5, Game.currentState);

        // No level unlocked yet: Play goes straight into level 0.
        Phone.tap(220, 160);
        // Loading may take up to 30 s, and the level is checked only once play state 10 is
        // reached.
        assertTrue("level 0 played", Phone.waitForState(10, 30000) && Game.currentLevel == 0);
    }
}
