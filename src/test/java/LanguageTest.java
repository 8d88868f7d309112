/*
 * Opens the options screen once for both cases, then checks the language choice, its storage in
 * the record store, and the fallback to the phone's locale on a first start. Both cases set
 * Game.currentLanguage directly and put it back to 0, so English is left behind.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** J15: the options' language popup switches the texts to the chosen language's pack; right-to-left order keeps Latin runs. */
public class LanguageTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
        Phone.tap(220, 340);
        assertTrue("options", Phone.waitForState(6, 5000));
        Thread.sleep(500);
    }

    /** Centre of the touch box of element index of GUI group (the popup is not the active group). */
    private static void tapElement(int group, int index) throws Exception {
        // s_elements is indexed by group, then element; a hit box holds left, top, right and
        // bottom, so a box of {100, 50, 200, 90} is tapped at (150, 70).
        Field f = GuiElement.class.getDeclaredField("s_elements");
        f.setAccessible(true);
        int[] box = ((GuiElement[][]) f.get(null))[group][index].m_hitBox;
        Phone.tap((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
    }

    @Test
    public void frenchSwitchesTheTexts() throws Exception {
        String english = Game.getLocalizedString(201);
        String newGame = Game.getLocalizedString(196);
        Game.currentLanguage = 17; // Arabic: lines are put right to left
        // The string for id 196 must come out unchanged under language 17, so a Latin phrase is
        // not reversed.
        assertEquals("a Latin phrase in a right-to-left line still reads left to right", newGame, Game.getLocalizedString(196));
        Game.currentLanguage = 0;
        Phone.tap(580, 340);
        Thread.sleep(500);
        assertTrue("language popup", GuiElement.s_inPopup);
        tapElement(15, 3); // second language button: Game.languageIds[1], French
        Thread.sleep(800);
        assertFalse("popup closed", GuiElement.s_inPopup);
        assertEquals("French chosen", 2, Game.currentLanguage);
        assertNotEquals("texts from the French pack", english, Game.getLocalizedString(201));
        // Clearing the field and then reloading the settings shows that the 2 came from storage,
        // not from memory.
        Game.currentLanguage = 0;
        RecordStore2.loadSettings();
        assertEquals("kept in the record", 2, Game.currentLanguage);
    }

    @Test
    public void firstStartTakesTheLanguageOfThePhone() throws Exception {
        String locale = System.getProperty("microedition.locale");
        // With the TASM2 store deleted, loadSettings finds no saved language and must take it from
        // microedition.locale.
        RecordStore.deleteRecordStore("TASM2");
        System.setProperty("microedition.locale", "fr-FR");
        try {
            RecordStore2.loadSettings();
            assertEquals("French, from the phone's locale", 2, Game.currentLanguage);
        } finally {
            // The old locale is put back, or cleared if it was unset, and language 0 is saved, so
            // the store no longer holds French.
            if (locale == null) {
                System.clearProperty("microedition.locale");
            } else {
                System.setProperty("microedition.locale", locale);
            }
            Game.currentLanguage = 0;
            RecordStore2.saveLanguage();
        }
    }
}
