/*
 * Plays through failures in one game started in play. The cases run in name order because the
 * second begins on the level select where the first ends. Health is set to 1 so that a single blow
 * fails the level, and screen pixels show whether the player and the HUD are drawn.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11: when the enemy's blow takes the player's last health (worn down to 1 here), the dying player raises
 * Game.levelFailed, the letterbox closes and the failed dialog (state 15) opens; retry restarts the level in play, quit
 * goes to the level select (state 22). A fall with the touch stick held leaves the HUD drawn when a stage is played again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFailedTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startPlaying();
        PlayTest.endOpeningSequence();
    }

    @Test
    public void retryRestartsTheLevelAndQuitLeavesIt() throws Exception {
        Actor.player.hp = 1;
        // Walking right for 600 ms carries the player into the enemy.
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
        // The pixel at (120, 300) must be exactly 0x3070ff once alpha is masked off.
        assertEquals("and drawn, while the opening sequence plays again", 0x3070ff, Phone.screen().getRGB(120, 300) & 0xffffff);

        // Setting the flag directly fails the level again without another fight.
        Game.levelFailed = true;
        assertTrue("failed dialog again", Phone.waitForState(15, 10000));
        Thread.sleep(800);
        Phone.tap(530, 339);
        assertTrue("quit: level select", Phone.waitForState(22, 20000));
    }

    @Test
    public void stickHeldThroughTheFallLeavesTheHudDrawnInTheNextPlay() throws Exception {
        assertTrue("level select, where the case above ends", Phone.waitForState(22, 1000));
        Thread.sleep(1500);
        Phone.tap(115, 150);
        assertTrue("play", Phone.waitForState(10, 30000));
        PlayTest.endOpeningSequence();
        Actor.player.hp = 1;
        // x 479 - 350 = 129 lies in the stick's area, and dragging from y 150 to y 200 keeps the
        // stick pushed.
        Phone.display.pointerPressed(479 - 350, 150); // the stick walks right, into the enemy
        Thread.sleep(100);
        Phone.display.pointerDragged(479 - 350, 200);
        assertTrue("failed dialog", Phone.waitForState(15, 20000));
        // The release comes only after the dialog is open, so the stick stays held through the
        // fall.
        Phone.display.pointerReleased(479 - 350, 200);
        Thread.sleep(800);
        Phone.tap(530, 339);
        assertTrue("quit: level select", Phone.waitForState(22, 20000));
        Thread.sleep(1500);
        Phone.tap(115, 150);
        assertTrue("play again", Phone.waitForState(10, 30000));
        PlayTest.endOpeningSequence();
        // Masking with 0xf0f0f0 keeps only the high nibble of each channel, so small colour shifts
        // still match 0x30c040.
        assertEquals("health bar drawn in the HUD", 0x30c040, Phone.screen().getRGB(100, 30) & 0xf0f0f0);
    }
}
