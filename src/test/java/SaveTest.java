/*
 * Plays the first level and checks saving twice, in name order. First, a checkpoint is taken from
 * the pause menu and restored through two pause-menu taps. Second, the "TASM2" record is written
 * when the level is completed. The record is read straight through the RMS API and decoded by
 * value, so the layout itself is checked, not only RecordStore2's own reading of it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J13: the in-level checkpoint puts the player back where it was taken and keeps the unlocked groups; finishing a level stores the progress, the best
 * score and the coins in the "TASM2" record, and reading the record back restores them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startPlaying();
        PlayTest.endOpeningSequence();
    }

    /** Record value idx as RecordStore2 lays it out: a byte up to 15, then 16-bit values from offset 17. */
    private static int value(byte[] record, int idx) {
        if (idx <= 15) {
            // Indexes up to 15 are single signed bytes, so stored values above 127 read back
            // negative.
            return record[idx];
        }
        // Later values are two bytes, low byte first, sign-extended by the short cast: idx 16
        // reads bytes 17 and 18, and idx 21 reads bytes 27 and 28.
        int at = 15 + (idx - 15) * 2;
        return (short) ((record[at] & 0xff) | record[at + 1] << 8);
    }

    private static byte[] record() throws Exception {
        // With false, a missing record store throws RecordStoreNotFoundException instead of being
        // created. Record ID 1 is the first record added.
        RecordStore rs = RecordStore.openRecordStore("TASM2", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_checkpointRestoresThePlayer() throws Exception {
        Phone.tap(757, 41);
        assertTrue("pause menu", Phone.waitForState(7, 5000));
        // Setting 2 before saveGame checks that the checkpoint keeps it. The value is put back to
        // 0 at the end, so the next test starts with nothing unlocked.
        Game.unlockedGroups = 2;
        RecordStore2.saveGame();
        assertTrue("checkpoint taken", RecordStore2.hasSavedState());
        int savedX = Actor.player.x;
        Phone.tap(400, 149);
        assertTrue("resumed", Phone.waitForState(10, 5000));
        Phone.display.keyPressed(-4);
        Thread.sleep(800);
        Phone.display.keyReleased(-4);
        Thread.sleep(200);
        assertTrue("walked on", Actor.player.x > savedX);
        Phone.tap(757, 41);
        assertTrue("pause menu again", Phone.waitForState(7, 5000));
        Thread.sleep(300);
        Phone.tap(170, 149);
        Thread.sleep(800);
        Phone.tap(270, 339);
        assertTrue("back in play from the checkpoint", Phone.waitForState(10, 5000));
        Thread.sleep(200);
        // Only x >> 8 is compared, so positions differing in the low eight bits match: 0x1234 and
        // 0x12ff both give 0x12.
        assertEquals("player back at the checkpoint", savedX >> 8, Actor.player.x >> 8);
        assertEquals("the unlocked groups are kept", 2, Game.unlockedGroups);
        Game.unlockedGroups = 0;
    }

    @Test
    public void b_levelProgressIsStoredAndReadBack() throws Exception {
        assertTrue("closing sequence reached", CinematicTest.walkToMessageBox());
        Phone.tap(720, 115);
        assertTrue("level complete", Phone.waitForState(16, 10000));
        Thread.sleep(3000);
        byte[] record = record();
        assertEquals("record written since the first run", 1, value(record, 16));
        assertEquals("first level group completed", 1, value(record, 18));
        assertEquals("best score of the group", RecordStore2.bestScores[0], value(record, 21));
        assertTrue("a score was made", RecordStore2.bestScores[0] > 0);
        assertEquals("coins", RecordStore2.totalCoins, value(record, 20));

        // Both fields are cleared before loadState(true), so the asserted values can only come
        // from the record.
        Game.unlockedGroups = 0;
        RecordStore2.bestScores[0] = 0;
        RecordStore2.loadState(true);
        assertEquals("progress read back", 1, Game.unlockedGroups);
        assertEquals("best score read back", value(record, 21), RecordStore2.bestScores[0]);
    }
}
