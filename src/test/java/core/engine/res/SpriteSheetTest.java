/*
 * Reads a three-entry test pack through SpriteSheet in the emulator and checks raw bytes, offsets,
 * image decoding, the alpha copy, release and a missing resource.
 */
package core.engine.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.Emulator;

public class SpriteSheetTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    @Test
    public void readsPackEntries() throws Exception {
        SpriteSheet sheet = new SpriteSheet("testpack", 3, 6);
        assertArrayEquals(new byte[] { 1, 2, 3 }, sheet.getData(2));
        // Entry 0 takes 76 bytes and entry 1 none, so entry 2 starts at 76 and the pack totals 79
        // bytes.
        assertEquals(76, sheet.getOffset(2));
        assertEquals(79, sheet.getData().length);
        // Entry 2's bytes 1 and 2 read big-endian as 0x0102.
        assertEquals(0x0102, sheet.openStream(2).readUnsignedShort());
        sheet.load();
        Image img = sheet.getImage(0);
        assertEquals(3, img.getWidth());
        assertSame(img, sheet.lastImage);
        assertNull(sheet.getImage(1));
        assertEquals(0, sheet.getData(1).length);

        int[] px = new int[6];
        // The first pixel of the 3 by 2 image is opaque and takes alpha 46; the last is
        // transparent and keeps alpha 0.
        sheet.getFrameAlpha(0, 46).getRGB(px, 0, 3, 0, 0, 3, 2);
        assertEquals(46, px[0] >>> 24);
        assertEquals(0, px[5] >>> 24);

        sheet.release();
        // release drops decoded images only, so the frame decodes again from the retained bytes.
        assertNotNull(sheet.getFrame(0));
        assertEquals(3, new SpriteSheet("testpack").getData(2).length);
        assertNull(new SpriteSheet("missing", 2, 0).getImage(0));
    }
}
