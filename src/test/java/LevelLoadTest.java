import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J7: Play loads the first level through the loading screen (state 3) into play (state 10), with its script parsed and
 * the player spawned; quitting from the pause menu unloads it again on the way back to the main menu. The next level of
 * the same chain is reloaded in place, without going back to a menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelLoadTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
    }

    @Test
    public void a_loadsTheLevelAndUnloadsItOnQuit() throws Exception {
        Phone.tap(220, 160);
        assertTrue("loading screen", Phone.waitForState(3, 5000));
        assertTrue("play", Phone.waitForState(10, 30000));
        assertEquals("first level", 0, Game.currentLevel);
        assertNotNull("level script read", Game.pathMap);
        assertNotNull("player spawned", Actor.player);
        assertSame("the HUD follows the player", Actor.player, Game.hud);
        // Every group open, so that the menu's Play leads to the level select afterwards (test b).
        Game.countK = 7;

        Thread.sleep(1500);
        Phone.tap(757, 41);
        assertTrue("pause menu", Phone.waitForState(7, 5000));
        Thread.sleep(500);
        Phone.tap(630, 149);
        Thread.sleep(800);
        Phone.tap(270, 339);
        assertTrue("unload through the loader", Phone.waitForState(3, 5000));
        assertTrue("main menu", Phone.waitForState(5, 20000));
        assertNull("level script freed", Game.pathMap);
        assertNull("player freed", Actor.player);
        assertNull("HUD freed", Game.hud);
    }

    @Test
    public void b_nextLevelOfTheChainReloadsInPlace() throws Exception {
        Thread.sleep(500);
        Phone.tap(220, 160);
        assertTrue("level select", Phone.waitForState(22, 10000));
        Thread.sleep(1500);
        Phone.tap(670, 149);
        assertTrue("stage 4 loads", Phone.waitForState(10, 30000));
        assertEquals("first level of the chain {3, 8, 9}", 3, Game.currentLevel);
        Thread.sleep(1500);
        Game.nextStage();
        assertTrue("reload", Phone.waitForState(3, 5000));
        assertTrue("straight back to play", Phone.waitForState(10, 30000));
        assertEquals("next level of the chain", 8, Game.currentLevel);
        assertNotNull("its player", Actor.player);
    }
}
