/*
 * Plays the first level to its results in a game started in play with the opening sequence ended.
 * The score is read as soon as the closing message box opens, before that box is paged away. It is
 * then compared with the results row once the row has had four seconds to count up. Continue must
 * lead on to the medal screen.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J12: walking to the end of the level starts its closing sequence; paged to its end (command 7, Game.nextStage), it
 * leads to the results (state 16), whose rows count up to their values and which unlock the next group of levels;
 * continue shows the medal screen (state 24).
 */
public class LevelCompleteTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startPlaying();
        PlayTest.endOpeningSequence();
    }

    @Test
    public void resultsUnlockTheNextGroupThenMedals() throws Exception {
        assertEquals("nothing unlocked yet", 0, Game.unlockedGroups);
        assertTrue("the level's end reached", CinematicTest.walkToMessageBox());
        int score = RecordStore2.levelScore;
        // The same paging helper that ends the opening sequence pages the closing one to its end.
        PlayTest.endOpeningSequence();
        assertTrue("the closing sequence ends in the results", Phone.waitForState(16, 10000));
        assertEquals("the next group is unlocked", 1, Game.unlockedGroups);
        Thread.sleep(4000);
        Field text = GuiElement.class.getDeclaredField("m_objectText");
        text.setAccessible(true);
        assertEquals("the stage score row counts up to the score", "" + score, text.get(GuiElement.getElement(15)));
        // Taps continue on the results.
        Phone.tap(400, 429);
        assertTrue("medal screen", Phone.waitForState(24, 10000));
    }
}
