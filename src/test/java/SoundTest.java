/*
 * Waits for the menu music player to reach STARTED, switches sound off on the options screen, and
 * expects Game to drop and close the player. It then switches sound on and expects a new started
 * player. The waits poll because the player is made and started on another thread.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** J14: the menu music plays through an MMAPI player made from pack "/3"; the sound switch stops and restarts it. */
public class SoundTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
    }

    /** The music player once it has been made and started (it is started on its own thread), or null. */
    private static Player startedPlayer() throws InterruptedException {
        // Up to 100 rounds of 30 ms, about 3 s. A player that exists but is not yet STARTED keeps
        // the loop going.
        for (int i = 0; i < 100; i++) {
            Player p = Game.musicPlayer;
            if (p != null && p.getState() == Player.STARTED) {
                return p;
            }
            Thread.sleep(30);
        }
        return null;
    }

    /** Waits until the sound switch has the given value. */
    private static boolean soundOnBecomes(boolean on) throws InterruptedException {
        for (int i = 0; i < 100 && Game.soundOn != on; i++) {
            Thread.sleep(30);
        }
        return Game.soundOn == on;
    }

    @Test
    public void menuMusicPlaysAndTheSoundSwitchStopsAndRestartsIt() throws Exception {
        Player menuMusic = startedPlayer();
        assertNotNull("the menu music is started", menuMusic);
        assertEquals("MIDI entry of /3", "audio/midi", Game.soundTypes[0]);

        Phone.tap(220, 340);
        assertTrue("options", Phone.waitForState(6, 5000));
        Phone.tap(520, 110);
        assertTrue("sound switched off", soundOnBecomes(false));
        // Gives the game up to 0.9 s (30 rounds of 30 ms) to clear the field after the switch.
        for (int i = 0; i < 30 && Game.musicPlayer != null; i++) {
            Thread.sleep(30);
        }
        assertNull("switching off drops the player", Game.musicPlayer);
        assertEquals("and closes it", Player.CLOSED, menuMusic.getState());

        Phone.tap(520, 110);
        assertTrue("sound switched on", soundOnBecomes(true));
        Player again = startedPlayer();
        assertNotNull("switching on starts the music again", again);
        // Proves a new player was made rather than the old one reused; an MMAPI player that is
        // CLOSED cannot be started again.
        assertNotSame(menuMusic, again);
    }
}
