/*
 * Starts play, then opens the pause menu twice with the HUD button at (757, 41). The first time it
 * compares RecordStore2.playTime across 2 s spent paused and resumes with (400, 149). The second
 * time it taps quit at (630, 149) and No at (530, 339), and expects the game to stay in state 7.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J9: the HUD pause button opens the pause menu (state 7), the level's play time does not run while it is open, and
 * resume returns to play; the quit button asks first, and "No" keeps the game paused.
 */
public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startPlaying();
        Thread.sleep(1500);
    }

    @Test
    public void pauseStopsThePlayTimeAndResumeGoesOn() throws Exception {
        Phone.tap(757, 41);
        assertTrue("pause menu", Phone.waitForState(7, 5000));
        int atPause = RecordStore2.playTime;
        Thread.sleep(2000);
        Phone.tap(400, 149);
        assertTrue("back to play", Phone.waitForState(10, 5000));
        Thread.sleep(200);
        assertTrue("2 s in the pause menu are not play time", RecordStore2.playTime - atPause < 1000);

        Phone.tap(757, 41);
        assertTrue("pause menu again", Phone.waitForState(7, 5000));
        Thread.sleep(500);
        Phone.tap(630, 149);
        Thread.sleep(800);
        Phone.tap(530, 339);
        Thread.sleep(1000);
        assertEquals("No keeps the pause menu", 7, Game.currentState);
    }
}
