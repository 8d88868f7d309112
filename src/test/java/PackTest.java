/*
 * Opens "/testpack" through GfxUtil and reads entry 0 as bytes and entry 1 as empty. It reads
 * entries 0 and 2 as short arrays and entry 3 as one past the end. Closing must clear the name and
 * make reads return null, and a pack that does not exist opens without throwing.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The pack reader every loader goes through: an entry, an empty entry, one past the end, a missing pack. */
public class PackTest {

    @After
    public void close() {
        GfxUtil.closePack();
    }

    @Test
    public void readsEntriesAndReportsMissingOnes() {
        String name = "/testpack";
        GfxUtil.openPack(name);
        // assertSame checks that the very String passed in is kept, not an equal one.
        assertSame(name, GfxUtil.getPackName());
        assertArrayEquals(new byte[] {1, 0, (byte) 0xff, 0x7f, 5}, GfxUtil.readBlock(0));
        assertNull(GfxUtil.readBlock(1));
        assertArrayEquals(new short[] {1, 0x7fff}, (short[]) GfxUtil.readResource(0));
        assertArrayEquals(new short[] {0x1234}, (short[]) GfxUtil.readResource(2));
        assertNull(GfxUtil.readBlock(3));
        GfxUtil.closePack();
        assertNull(GfxUtil.getPackName());
        assertNull(GfxUtil.readBlock(0));
    }

    @Test
    public void missingPackOpensEmpty() {
        GfxUtil.openPack("/nosuchpack");
        assertNull(GfxUtil.readBlock(0));
    }
}
