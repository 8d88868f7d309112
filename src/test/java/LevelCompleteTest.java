import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J12: the end of the level (a cinematic's command 7, Game.nextStage) leads to the results (state 16), which unlock the
 * next group of levels; continue shows the medal screen (state 24).
 */
public class LevelCompleteTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startPlaying();
        Thread.sleep(1500);
    }

    @Test
    public void resultsUnlockTheNextGroupThenMedals() throws Exception {
        assertEquals("nothing unlocked yet", 0, Game.countK);
        Game.nextStage();
        assertTrue("results", Phone.waitForState(16, 10000));
        assertEquals("the next group is unlocked", 1, Game.countK);
        Thread.sleep(4000);
        Phone.tap(400, 429);
        assertTrue("medal screen", Phone.waitForState(24, 10000));
    }
}
