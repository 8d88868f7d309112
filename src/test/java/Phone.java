/*
 * Boots the MIDlet in a headless emulator on a daemon thread and keeps its MIDlet and display
 * access in static fields that every test reads. Tests call start, startAtMenu or startPlaying
 * once, drive the game through tap, key or the display directly, and poll Game.currentState with
 * waitForState. Points are given in the 800x480 landscape picture and turned into the 480x800
 * portrait canvas, and screen turns a painted frame back the same way.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet GloftAS2M in MicroEmulator's headless mode inside the test JVM (one start per JVM;
 * surefire forks a JVM per test class), with a scratch user.home for RMS, and drives it with keys and taps.
 */
final class Phone {
    static MIDlet midlet;
    static DisplayAccess display;

    private Phone() {
    }

    static void start() throws Exception {
        // Creating a temp file, deleting it and making a directory at the same path gives a fresh,
        // unused directory. user.home points there, so the file-based RMS of this run starts with
        // no records.
        File home = File.createTempFile("phone", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        final String[] args = {"--logCallLocation", "false", "--appclassloader", "system", "--rms", "file",
                "--resizableDevice", "480", "800", "GloftAS2M", "--propertiesjad", "GloftAS2M.jad"};
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        // A daemon thread does not keep the JVM alive once the tests are done.
        emulator.setDaemon(true);
        emulator.start();
        // Polls every 50 ms, up to 1200 times (about 60 s), until the MIDlet exists and its
        // display has a current screen. Each round re-reads both because either can still be null.
        for (int i = 0; i < 1200 && (display == null || display.getCurrent() == null); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
            MIDletAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
            display = access == null ? null : access.getDisplayAccess();
        }
        if (display == null || display.getCurrent() == null) {
            throw new IllegalStateException("the MIDlet did not show its canvas");
        }
    }

    /** Starts the MIDlet and waits for the main menu (state 5). */
    static void startAtMenu() throws Exception {
        start();
        // Allows up to 40 s for the boot through splash and title, then waits a further 500 ms
        // before returning.
        if (!waitForState(5, 40000)) {
            throw new IllegalStateException("no main menu");
        }
        Thread.sleep(500);
    }

    /** Starts the MIDlet and plays: Play on the main menu loads the first level (state 10). */
    static void startPlaying() throws Exception {
        startAtMenu();
        // (220, 160) is Play on the main menu, and loading the level may take up to 30 s.
        tap(220, 160);
        if (!waitForState(10, 30000)) {
            throw new IllegalStateException("the level did not start");
        }
    }

    /** Waits until Game's state is the given one; false when it does not come within the time. */
    static boolean waitForState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Returns true at once when the state already matches, so it cannot tell a new arrival
        // from staying put. It polls every 20 ms and gives up only once the deadline has passed.
        while (Game.currentState != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static void key(int code) throws InterruptedException {
        // Each press and release is followed by 150 ms, so the game sees the key held for that
        // long and one call takes about 300 ms.
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** A tap at a point of the 800x480 landscape picture, sent to the portrait canvas where it is drawn. */
    static void tap(int x, int y) throws InterruptedException {
        // The landscape point (x, y) is the portrait point (479 - y, x): tap(220, 250) presses the
        // canvas at (229, 220).
        display.pointerPressed(479 - y, x);
        Thread.sleep(150);
        display.pointerReleased(479 - y, x);
        Thread.sleep(150);
    }

    /** The screen as the player sees it, turned back to the landscape picture. */
    static BufferedImage screen() {
        Displayable d = display.getCurrent();
        int w = d.getWidth(), h = d.getHeight();
        Image img = Image.createImage(w, h);
        display.paint(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        // Canvas pixel (px, py) goes to landscape (py, w - 1 - px), the inverse of tap's mapping.
        // With w = 480, canvas (229, 220) lands on (220, 250).
        BufferedImage shot = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                shot.setRGB(py, w - 1 - px, rgb[py * w + px]);
            }
        }
        return shot;
    }

    /** A declared field of the game's code, made accessible, for the state a test sets or reads. */
    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared by c itself, private ones included, not
        // inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
