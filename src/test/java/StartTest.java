/*
 * Starts the MIDlet without waiting for the menu and checks that Game reaches states 2, 4 and 5 in
 * turn. It then checks that the pixel at (5, 5) differs from the one at (220, 160), where other
 * tests tap Play.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1: the MIDlet boots through its splash screens and the title to the main menu. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void bootsToTheMainMenu() throws Exception {
        assertTrue("splash", Phone.waitForState(2, 10000));
        assertTrue("title", Phone.waitForState(4, 10000));
        assertTrue("main menu", Phone.waitForState(5, 15000));
        Thread.sleep(500);
        BufferedImage shot = Phone.screen();
        assertNotEquals("the menu's buttons are drawn", shot.getRGB(5, 5), shot.getRGB(220, 160));
    }
}
