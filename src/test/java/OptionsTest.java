/*
 * Opens options from the menu once. It flips the sound switch at (520, 110) and the control switch
 * at (520, 260), then taps reset data at (220, 340), which on a fresh record must open no confirm.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3: the option switches change and are stored in the RMS record; reset data is refused while nothing is saved. */
public class OptionsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
        Phone.tap(220, 340);
        assertTrue("options", Phone.waitForState(6, 5000));
        Thread.sleep(500);
    }

    @Test
    public void soundSwitchIsSavedAndResetNeedsProgress() throws Exception {
        assertTrue("sound starts on", Game.soundOn);
        Phone.tap(520, 110);
        Thread.sleep(500);
        assertFalse("sound switched off", Game.soundOn);
        // loadSettings re-reads the stored settings into Game, so soundOn staying false shows the
        // switch was written, not only set in memory.
        RecordStore2.loadSettings();
        assertFalse("read back off from the record", Game.soundOn);
        // The scheme is compared with its value before the tap, so the test passes from either
        // starting scheme.
        boolean controls = Game.isButtonControls();
        Phone.tap(520, 260);
        Thread.sleep(500);
        assertTrue("control scheme switched", controls != Game.isButtonControls());

        // A fresh record has nothing to delete: the reset button asks nothing.
        Phone.tap(220, 340);
        Thread.sleep(500);
        assertFalse("no reset confirm on a fresh record", GuiElement.s_inPopup);
    }
}
