import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J13: the in-level checkpoint puts the player back where it was taken; finishing a level stores the progress, the best
 * score and the coins in the "TASM2" record, and reading the record back restores them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        assertTrue("main menu", Phone.waitForState(5, 40000));
        Thread.sleep(500);
        Phone.tap(220, 160);
        assertTrue("play", Phone.waitForState(10, 30000));
        endOpeningSequence();
    }

    /** Pages the level's opening sequence away with fire, as a player does, until it has ended. */
    static void endOpeningSequence() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (Game.enemyTarget == null && System.currentTimeMillis() < end - 12000) {
            Thread.sleep(50);
        }
        while (Game.enemyTarget != null && System.currentTimeMillis() < end) {
            if (Game.activePet != null) {
                Phone.key(-5);
            }
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    /** Record value idx as RecordStore2 lays it out: a byte up to 15, then 16-bit values from offset 17. */
    private static int value(byte[] record, int idx) {
        if (idx <= 15) {
            return record[idx];
        }
        int at = 15 + (idx - 15) * 2;
        return (short) ((record[at] & 0xff) | record[at + 1] << 8);
    }

    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("TASM2", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_checkpointRestoresThePlayer() throws Exception {
        Phone.display.keyPressed(-4);
        Thread.sleep(1000);
        Phone.display.keyReleased(-4);
        Thread.sleep(300);
        Phone.tap(757, 41);
        assertTrue("pause menu", Phone.waitForState(7, 5000));
        Thread.sleep(300);
        RecordStore2.saveGame();
        assertTrue("checkpoint taken", RecordStore2.hasSavedState());
        int savedX = Actor.player.x;
        Actor.player.x += 100 << 8;
        Game.debugFlags[17] = true;
        Phone.display.pointerPressed(479 - 35, 400);
        assertTrue("restart from the checkpoint", Phone.waitForState(10, 5000));
        Phone.display.pointerReleased(479 - 35, 400);
        Game.debugFlags[17] = false;
        Thread.sleep(200);
        assertEquals("player back at the checkpoint", savedX >> 8, Actor.player.x >> 8);
    }

    @Test
    public void b_levelProgressIsStoredAndReadBack() throws Exception {
        Phone.display.keyPressed(-4);
        long end = System.currentTimeMillis() + 20000;
        while (Game.activePet == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Phone.display.keyReleased(-4);
        Phone.tap(720, 115);
        assertTrue("level complete", Phone.waitForState(16, 10000));
        Thread.sleep(3000);
        byte[] record = record();
        assertEquals("record written since the first run", 1, value(record, 16));
        assertEquals("first level group completed", 1, value(record, 18));
        assertEquals("best score of the group", RecordStore2.slots[0], value(record, 21));
        assertTrue("a score was made", RecordStore2.slots[0] > 0);
        assertEquals("coins", RecordStore2.level, value(record, 20));

        Game.countK = 0;
        RecordStore2.slots[0] = 0;
        RecordStore2.loadState(true);
        assertEquals("progress read back", 1, Game.countK);
        assertEquals("best score read back", value(record, 21), RecordStore2.slots[0]);
    }
}
