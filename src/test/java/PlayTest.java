/*
 * Plays the first level through its own input: it starts play, pages away the opening sequence,
 * then runs its tests in name order, so each starts where the one before left the player. It
 * drives the touch stick and attack button with raw pointer events in portrait canvas coordinates,
 * walks and fights with the arrow and fire keys, and reads Actor and RecordStore2 fields to see
 * the effect. It reaches GfxUtil's private pointer slots by reflection to fake a second finger.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J8: in the first level the touch stick walks and the attack button swings; the player walks and faces with the arrow
 * keys, swings its link on fire, grabs the enemy it walks into and throws it, and picks up the coin on its way; the HUD
 * shows the health bar. An owned skill raises the values the player's states take.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startPlaying();
        endOpeningSequence();
    }

    /** Pages the level's opening sequence away with fire, as a player does, until it has ended. */
    static void endOpeningSequence() throws InterruptedException {
        // The first loop waits at most 3 s (until end - 12000) for the sequence to begin. The
        // second presses fire whenever a message box is open, until the sequence ends or 15 s from
        // the start have passed.
        long end = System.currentTimeMillis() + 15000;
        while (Game.cinematic == null && System.currentTimeMillis() < end - 12000) {
            Thread.sleep(50);
        }
        while (Game.cinematic != null && System.currentTimeMillis() < end) {
            if (Game.messageBox != null) {
                Phone.key(-5);
            }
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    /** Holds a key down for the given time, as a player does to walk. */
    private static void hold(int key, long millis) throws InterruptedException {
        Phone.display.keyPressed(key);
        Thread.sleep(millis);
        Phone.display.keyReleased(key);
        Thread.sleep(150);
    }

    @Test
    public void a_touchStickWalksAndTheButtonSwings() throws Exception {
        Monster player = Actor.player;
        int startX = player.x;
        // Canvas (129, 150) is landscape (150, 350). The drag to canvas y 110 moves the thumb 40
        // px left in the landscape picture.
        Phone.display.pointerPressed(479 - 350, 150); // the stick opens under the left thumb
        Thread.sleep(100);
        Phone.display.pointerDragged(479 - 350, 110);
        Thread.sleep(300);
        Phone.display.pointerReleased(479 - 350, 110);
        Thread.sleep(200);
        assertTrue("the stick walks left", player.x < startX);

        // The swing state is polled every 5 ms, up to 50 times, while the button is still held, so
        // a brief swing is not missed.
        boolean swung = false;
        Phone.display.pointerPressed(479 - 400, 630);
        for (int i = 0; i < 50 && !swung; i++) {
            swung = player.isState(32);
            Thread.sleep(5);
        }
        Phone.display.pointerReleased(479 - 400, 630);
        assertTrue("the attack button swings the link", swung);
        Thread.sleep(300);
    }

    @Test
    public void b_walksFacesSwingsGrabsThrowsAndCollects() throws Exception {
        Monster player = Actor.player;
        int startX = player.x;
        // As the asserts show, -4 held for 1 s walks right and -3 held for 300 ms turns left.
        hold(-4, 1000);
        assertTrue("walks right", player.x > startX);
        assertFalse("faces right", player.isFacingLeft());

        hold(-3, 300);
        assertTrue("turns left", player.isFacingLeft());

        boolean swung = false;
        Phone.display.keyPressed(-5);
        Thread.sleep(100);
        Phone.display.keyReleased(-5);
        for (int i = 0; i < 50 && !swung; i++) {
            swung = player.isState(32);
            Thread.sleep(20);
        }
        assertTrue("fire swings the link (state 32)", swung);

        Thread.sleep(1000);
        // The actor with id 10 is the one the player walks into from here.
        Actor enemy = Actor.findById(10);
        int enemyHp = enemy.hp;
        boolean grabbed = false;
        // Right stays held until the coin count reaches 1 or 300 rounds of 10 ms (3 s) pass.
        // grabbed uses |= because the enemy is held for only part of that walk.
        Phone.display.keyPressed(-4);
        for (int i = 0; i < 300 && RecordStore2.levelCoins < 1; i++) {
            grabbed |= player.held == enemy;
            Thread.sleep(10);
        }
        Phone.display.keyReleased(-4);
        assertTrue("walking into the enemy grabs it", grabbed);
        assertTrue("the held arrow throws it, and the throw hurts it", enemy.attachedTo == null && enemy.hp < enemyHp);
        assertEquals("it lands back on the floor", 0, enemy.height);
        assertTrue("picks up the coin on the way", RecordStore2.levelCoins >= 1);
        BufferedImage shot = Phone.screen();
        // The mask keeps the high four bits of each channel, so any colour from 0x30c040 to
        // 0x3fcf4f passes.
        assertEquals("health bar drawn in the HUD", 0x30c040, shot.getRGB(100, 30) & 0xf0f0f0);
    }

    @Test
    public void c_anOwnedSkillRaisesTheStateValues() {
        int owned = RecordStore2.ownedSkills;
        try {
            // Only bit 6 changes: for owned = 0x41 the plain run uses 0x01 and the second uses
            // 0x41. initSkills runs after each change so applyBonus sees the new mask.
            RecordStore2.ownedSkills = owned & ~(1 << 6);
            Monster.initSkills();
            int plain = Monster.applyBonus(40);
            RecordStore2.ownedSkills = owned | 1 << 6;
            Monster.initSkills();
            assertTrue("skill 6 owned adds its bonus", Monster.applyBonus(40) > plain);
        } finally {
            // The saved mask is restored and recomputed even when an assert fails, so the later
            // tests keep the real skills.
            RecordStore2.ownedSkills = owned;
            Monster.initSkills();
        }
    }

    @Test
    public void d_aSecondFingerTimesItsOwnHold() throws Exception {
        // The phone here has one pointer, so the second finger is put into GfxUtil's slot 1 as the
        // canvas puts the first into slot 0.
        Object lock = Phone.field(GfxUtil.class, "inputLock").get(null);
        int[] x = (int[]) Phone.field(GfxUtil.class, "ptrX").get(null);
        int[] y = (int[]) Phone.field(GfxUtil.class, "ptrY").get(null);
        boolean[] down = (boolean[]) Phone.field(GfxUtil.class, "ptrDown").get(null);
        Field pressed = Phone.field(GfxUtil.class, "ptrPressedPending");
        Field released = Phone.field(GfxUtil.class, "ptrReleasedPending");
        // The writes are made while holding GfxUtil's inputLock. Bit 2 (1 << 1) of each pending
        // mask stands for slot 1.
        synchronized (lock) {
            x[1] = 400;
            y[1] = 50;
            down[1] = true;
            pressed.setInt(null, pressed.getInt(null) | 2);
        }
        Thread.sleep(500);
        // Read while slot 1 is still down, after about 500 ms of hold; the assert accepts anything
        // above 0 and below 2000.
        int held = Game.getPathValue(1, 5);
        synchronized (lock) {
            down[1] = false;
            released.setInt(null, released.getInt(null) | 2);
        }
        Thread.sleep(200);
        assertTrue("held about half a second: " + held, held > 0 && held < 2000);
    }
}
