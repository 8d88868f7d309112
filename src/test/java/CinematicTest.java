/*
 * Drives the running game through the first level's sequences and checks the parts behind them.
 * All cases share one game, started once, and run in name order, because a_ pages away the opening
 * sequence that b_ must be past before it walks to the closing one. The helpers poll Game fields
 * with short sleeps instead of waiting on events, so every wait ends at a timeout. play swaps
 * Game's track tables for a hand-built one and restores them afterwards, so e_ and f_ leave the
 * level's own tracks in place.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J10: the first level's opening sequence waits on its message box, which fire pages away, and shows the skip button; the
 * closing sequence takes the camera and pans it, and the skip button runs the rest of it at once, which ends the level.
 * A message box types its text line by line; a track's opcodes act on its end frame and pass over actors it cannot find.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CinematicTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so each case starts from whatever state the case before it
        // left.
        Phone.startPlaying();
    }

    /** Walks right until a sequence opens its message box (the first level's closing one after the opening). */
    static boolean walkToMessageBox() throws InterruptedException {
        // The key is held for the whole wait, up to 20 seconds, and is released once the wait
        // ends, whether or not a box appeared.
        Phone.display.keyPressed(-4);
        boolean box = waitForBox(20000);
        Phone.display.keyReleased(-4);
        return box;
    }

    private static boolean waitForBox(long millis) throws InterruptedException {
        // Polls every 20 ms until a box is set or the deadline passes; the final read decides the
        // result, so a box that appears at the deadline still counts.
        long end = System.currentTimeMillis() + millis;
        while (Game.messageBox == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return Game.messageBox != null;
    }

    @Test
    public void a_openingMessagePagesOnFire() throws Exception {
        assertTrue("message box opened by the opening sequence", waitForBox(10000));
        assertNotNull("sequence playing", Game.cinematic);
        assertTrue("sequence waits for its message box", Game.cinematic.isPaused());
        // Gives the sequence time to draw the skip button before the screenshot is taken.
        Thread.sleep(500);
        BufferedImage shot = Phone.screen();
        // The pixel at the skip button must differ from one taken from the scene away from it.
        assertNotEquals("skip button shown", shot.getRGB(300, 200), shot.getRGB(700, 105));
        // Fire is pressed up to ten times, 200 ms apart, and the loop stops as soon as the
        // sequence is gone, so a text of several pages can be paged through.
        for (int i = 0; i < 10 && Game.cinematic != null; i++) {
            Phone.key(-5);
            Thread.sleep(200);
        }
        assertNull("fire pages the message away and the sequence ends", Game.cinematic);
        assertNull("message box closed", Game.messageBox);
    }

    @Test
    public void b_closingSequenceSkips() throws Exception {
        // Starts where a_ left off, with the opening sequence already over.
        assertTrue("closing sequence reached", walkToMessageBox());
        assertEquals("camera driven by the sequence", 1, Game.cameraMode);
        // cameraX keeps 8 fraction bits, so x 600 is held as 153600 (600 << 8).
        assertEquals("the sequence panned the camera to x 600", 600, Game.cameraX >> 8);
        // The tap lands on the skip button, near the pixel that a_ sampled.
        Phone.tap(720, 115);
        assertTrue("skipping runs the sequence to its end: level complete", Phone.waitForState(16, 10000));
        assertNull("sequence released", Game.cinematic);
    }

    @Test
    public void c_tracksAreFoundByTheirIds() {
        // A miss gives -1; a hit gives the position of the id in Game.cinematicIds.
        assertEquals("id 0 never names a track", -1, CinematicPlayer.findTrackIndex(0));
        assertEquals("first track", 0, CinematicPlayer.findTrackIndex(Game.cinematicIds[0]));
        assertEquals("unknown id", -1, CinematicPlayer.findTrackIndex(32000));
    }

    /** A slide-in box (state 0) and a centred one (state 3) over a three-line text whose second line holds an escape. */
    @Test
    public void d_messageTypesEachLineAndSkipsItsEscapes() throws Exception {
        // Reflection reaches GfxUtil's private text table, and this case writes into that shared
        // array, so the finally block must put the old text back.
        String[] texts = (String[]) Phone.field(GfxUtil.class, "mainText").get(null);
        // Text ids are offset by mainFirst, so id 34 sits at index 34 - mainFirst.
        int slot = 34 - (Integer) Phone.field(GfxUtil.class, "mainFirst").get(null);
        String kept = texts[slot];
        // In Java source the doubled backslash is a single one, so the lines are ab, c\1234d and
        // ef, and the escape is the five characters \1234.
        texts[slot] = "ab\nc\\1234d\nef";
        try {
            for (int state = 0; state <= 3; state += 3) {
                BattleScreen box = new BattleScreen();
                box.start(state, 34, -1, 0, 0, 0);
                // Allows up to 200 updates for the box to reach phase 2, the phase in which it
                // types.
                for (int i = 0; i < 200 && (Integer) Phone.field(BattleScreen.class, "phase").get(box) != 2; i++) {
                    box.update();
                }
                // Types out the first line until segmentIndex moves on to the second, giving up
                // after 20 updates.
                for (int i = 0; i < 20 && (Integer) Phone.field(BattleScreen.class, "segmentIndex").get(box) == 0; i++) {
                    box.update();
                }
                assertEquals("state " + state + ": typing goes on with the second line", 1, Phone.field(BattleScreen.class, "segmentIndex").get(box));
                assertEquals("state " + state + ": still typing", 2, Phone.field(BattleScreen.class, "phase").get(box));
                // Within the second line c sits at 0 and d at 6, so charIndex 6 after one more
                // update means the escape was passed in a single step instead of being typed out.
                box.update();
                assertEquals("state " + state + ": the escape in the second line is skipped whole", 6, Phone.field(BattleScreen.class, "charIndex").get(box));
                // Frees this box before the next state runs or the finally block restores the
                // text.
                box.clear();
            }
        } finally {
            texts[slot] = kept;
        }
    }

    /** Plays a one-segment track of a layer (kind 2) bound to the given uid, on a player of its own, to its end. */
    private static void play(int uid, int... segment) {
        // Builds the layer as byte 0 the kind, bytes 2 and 3 the uid with the low byte first, byte
        // 4 set to 1, the segment from byte 6, and two trailing bytes, the first of which holds 6;
        // for uid 999, bytes 2 and 3 are 231 and 3.
        byte[] layer = new byte[8 + segment.length];
        layer[0] = 2;
        layer[2] = (byte) uid;
        layer[3] = (byte) (uid >> 8);
        layer[4] = 1;
        for (int i = 0; i < segment.length; i++) {
            // The byte cast keeps only the low 8 bits, so each segment value must lie between 0
            // and 255, which is why callers split 999 into 999 & 255 and 999 >> 8.
            layer[6 + i] = (byte) segment[i];
        }
        layer[layer.length - 2] = 6; // the header size
        byte[][][] maps = Game.cinematicData;
        short[] ids = Game.cinematicIds;
        // The single track gets id 99 at index 0, the index that start(0) plays.
        Game.cinematicData = new byte[][][] {{layer}};
        Game.cinematicIds = new short[] {99};
        try {
            CinematicPlayer player = new CinematicPlayer();
            player.start(0);
            player.reset();
            // Ten updates of 1000 bound the run, so a track that never ends fails the assertion
            // instead of hanging.
            for (int i = 0; i < 10 && !player.isEnded(); i++) {
                player.update(1000);
            }
            assertTrue("the track ran to its end", player.isEnded());
        } finally {
            // The tables are restored even when the assertion fails, so later cases see the
            // level's own tracks.
            Game.cinematicData = maps;
            Game.cinematicIds = ids;
        }
    }

    @Test
    public void e_itemOpcodeTogglesTheFlag() {
        // Flags start clear, so the first run must set flag 3 and the second run, with mode 1,
        // must clear it; the two runs depend on this order.
        Game.itemFlags = 0;
        play(10, 0, 0, 1, 107, 3, 0); // on frame 0: opcode 107, item 3, mode 0
        assertTrue("a clear flag is set", Game.hasItemFlag((byte) 3));
        play(10, 0, 0, 1, 107, 3, 1);
        assertFalse("a set flag is cleared", Game.hasItemFlag((byte) 3));
    }

    /**
     * Passes if both opcodes run to the track's end without throwing, since play asserts nothing
     * else.
     */
    @Test
    public void f_missingActorsAreSkipped() {
        // On frame 0 of a layer whose uid names no actor: heading 0 (opcode 31), then command 12 (opcode 45, no
        // track actor) on uid 999.
        play(999, 0, 0, 2, 31, 0, 0, 45, 0, 0, 12, 0, 999 & 255, 999 >> 8);
    }
}
