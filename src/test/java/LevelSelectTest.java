/*
 * Taps New game on a fresh record and expects the stage list (state 22) with only stage 1's
 * element visible. A tap on the locked stage must leave the state at 22. A tap on stage 1 must
 * enter the loader (state 3) with level 0 chosen and play (state 10) queued as the next state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J5: the stage list shows only unlocked stages; a stage starts the loader with its first level. */
public class LevelSelectTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
    }

    @Test
    public void onlyUnlockedStagesStart() throws Exception {
        // Without saved progress "new game" asks nothing and opens the stage list.
        Phone.tap(220, 250);
        assertTrue("stage list", Phone.waitForState(22, 5000));
        Thread.sleep(300);
        assertTrue("stage 1 shown", GuiElement.getElement(2).isVisible());
        assertFalse("stage 2 locked", GuiElement.getElement(4).isVisible());
        // Landscape (300, 150) is the locked second stage and (115, 150) is stage 1.
        Phone.tap(300, 150);
        Thread.sleep(500);
        assertEquals("a locked stage does nothing", 22, Game.currentState);
        Phone.tap(115, 150);
        assertTrue("loader", Phone.waitForState(3, 5000));
        assertEquals("first level of stage 1", 0, Game.currentLevel);
        assertEquals("then plays it", 10, Game.pendingState);
    }
}
