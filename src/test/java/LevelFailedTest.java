import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J11: when the enemy's blow takes the player's last health (worn down to 1 here), the dying player raises
 * Game.animLoop, the letterbox closes and the failed dialog (state 15) opens; retry restarts the level in play, quit
 * goes to the level select (state 22).
 */
public class LevelFailedTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startPlaying();
        PlayTest.endOpeningSequence();
    }

    @Test
    public void retryRestartsTheLevelAndQuitLeavesIt() throws Exception {
        Actor.player.hp = 1;
        Phone.display.keyPressed(-4);
        Thread.sleep(600);
        Phone.display.keyReleased(-4);
        assertTrue("the enemy's blow ends the player: failed dialog", Phone.waitForState(15, 20000));
        Thread.sleep(800);
        Phone.tap(270, 339);
        assertTrue("retry: play again", Phone.waitForState(10, 10000));
        Thread.sleep(3000);
        assertFalse("the letterbox is open again", Game.isPaused());
        assertNotNull("the player is back", Actor.player);
        assertEquals("and drawn, while the opening sequence plays again", 0x3070ff, Phone.screen().getRGB(120, 300) & 0xffffff);

        Game.animLoop = true;
        assertTrue("failed dialog again", Phone.waitForState(15, 10000));
        Thread.sleep(800);
        Phone.tap(530, 339);
        assertTrue("quit: level select", Phone.waitForState(22, 20000));
    }
}
