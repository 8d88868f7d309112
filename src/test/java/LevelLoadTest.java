/*
 * Runs against a game started at the main menu, in name order. a_ loads and unloads the first
 * level. b_ enters stage 4 through the level select and asks for the next level of its chain. c_
 * builds sprite sheets in memory and draws them. d_ asks for another next level, in the level b_
 * left in play, while the touch stick is held. Apart from the palette counts, c_ checks only that
 * loading and drawing do not throw.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J7: Play loads the first level through the loading screen (state 3) into play (state 10), with its script parsed and
 * the player spawned; quitting from the pause menu unloads it again on the way back to the main menu. The next level of
 * the same chain is reloaded in place, without going back to a menu, also while the touch stick is held.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelLoadTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMenu();
    }

    @Test
    public void a_loadsTheLevelAndUnloadsItOnQuit() throws Exception {
        Phone.tap(220, 160);
        assertTrue("loading screen", Phone.waitForState(3, 5000));
        assertTrue("play", Phone.waitForState(10, 30000));
        assertEquals("first level", 0, Game.currentLevel);
        assertNotNull("level script read", Game.levelScript);
        assertNotNull("player spawned", Actor.player);
        assertSame("the HUD follows the player", Actor.player, Game.player);
        // Every group open, so that the menu's Play leads to the level select afterwards (test b).
        Game.unlockedGroups = 7;

        Thread.sleep(1500);
        // Taps the pause button at the top right; the taps that follow pick quit and then its
        // confirm.
        Phone.tap(757, 41);
        assertTrue("pause menu", Phone.waitForState(7, 5000));
        Thread.sleep(500);
        Phone.tap(630, 149);
        Thread.sleep(800);
        Phone.tap(270, 339);
        assertTrue("unload through the loader", Phone.waitForState(3, 5000));
        assertTrue("main menu", Phone.waitForState(5, 20000));
        // Unloading must clear the script, the player and the HUD's player together.
        assertNull("level script freed", Game.levelScript);
        assertNull("player freed", Actor.player);
        assertNull("HUD freed", Game.player);
    }

    @Test
    public void b_nextLevelOfTheChainReloadsInPlace() throws Exception {
        Thread.sleep(500);
        Phone.tap(220, 160);
        assertTrue("level select", Phone.waitForState(22, 10000));
        Thread.sleep(1500);
        // Picks stage 4, whose chain is {3, 8, 9}.
        Phone.tap(670, 149);
        assertTrue("stage 4 loads", Phone.waitForState(10, 30000));
        assertEquals("first level of the chain {3, 8, 9}", 3, Game.currentLevel);
        Thread.sleep(1500);
        // Called directly, nextStage must go through the loader and back into play without passing
        // through any menu state.
        Game.nextStage();
        assertTrue("reload", Phone.waitForState(3, 5000));
        assertTrue("straight back to play", Phone.waitForState(10, 30000));
        assertEquals("next level of the chain", 8, Game.currentLevel);
        assertNotNull("its player", Actor.player);
    }

    /**
     * A sheet as SpriteSheet.load reads it: one cell, shown by frame 0, no animations. With palettes (one colour each)
     * the cell is a w x h image of 8-bit pixels, else a filled w x h rectangle and no palette block.
     */
    private static SpriteSheet sheet(int palettes, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header byte 5 carries the top byte of flags, which is 1 when palettes follow.
        int flags = palettes > 0 ? 0x01000000 : 0;
        byte[] head = {0, 0, 0, 0, 0, (byte) (flags >>> 24), 1, 0};
        out.write(head, 0, 8);
        // w and h are each written as a single byte, so they must stay below 256.
        byte[] cell = palettes > 0 ? new byte[] {0, (byte) w, (byte) h} : new byte[] {(byte) 254, 0, 0, -1, -1, (byte) w, (byte) h};
        out.write(cell, 0, cell.length);
        byte[] frame = {1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        out.write(frame, 0, frame.length);
        if (palettes > 0) {
            byte[] colours = {(byte) 0x88, (byte) 0x88, (byte) palettes, 1};
            out.write(colours, 0, 4);
            for (int i = 0; i < palettes; i++) {
                out.write(new byte[] {0, 0, 0, -1}, 0, 4);
            }
            // The pixel count is written as 16 bits, low byte first; 250 x 250 = 62500 = 0xF424
            // gives 0x24 then 0xF4, so w * h must stay below 65536.
            out.write(new byte[] {2, 0x56, (byte) (w * h), (byte) (w * h >> 8)}, 0, 4);
            // Every pixel is index 0.
            out.write(new byte[w * h], 0, w * h);
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(out.toByteArray(), 0);
        return sheet;
    }

    @Test
    public void c_sheetsLoadAndDraw() {
        Graphics g = Image.createImage(100, 100).getGraphics();
        // Prerenders a 250 x 250 cell, near the largest size a single byte allows.
        sheet(1, 250, 250).prerenderCells(0, 0, -1, -1);
        sheet(0, 4, 4).drawSprite(g, 0, 10, 10, 0);
        SpriteSheet many = sheet(17, 1, 1);
        // With 17 palettes loaded, the last one is index 16.
        many.setCurrentPalette(16);
        assertEquals("17 palettes", 16, many.getCurrentPalette());
        // The palette from allocSlot comes right after the 17 loaded ones, at index 17.
        int blended = many.allocSlot(0, 0, 128, false, false);
        many.setCurrentPalette(blended);
        assertEquals("a blended palette after them", 17, many.getCurrentPalette());
        SpriteSheet mapped = sheet(1, 1, 1);
        mapped.prerenderFrames(0, 0, 0);
        // Drawing after cell map 0 is set to null and selected must not throw.
        mapped.setCellMap(0, null);
        mapped.selectCellMap(0);
        mapped.drawSprite(g, 0, 10, 10, 0);
    }

    @Test
    public void d_theReloadGoesOnWhileTheStickIsHeld() throws Exception {
        // Relies on b_ having left level 8 in play, and ends its opening sequence first.
        PlayTest.endOpeningSequence();
        Phone.display.pointerPressed(479 - 350, 150); // the stick, under the left thumb
        Thread.sleep(300);
        Game.nextStage();
        // The loader must start even though the pointer is still down.
        assertTrue("reload with the thumb still down", Phone.waitForState(3, 5000));
        Phone.display.pointerReleased(479 - 350, 150);
        assertTrue("back to play", Phone.waitForState(10, 30000));
    }
}
