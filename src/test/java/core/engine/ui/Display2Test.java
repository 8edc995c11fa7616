/*
 * Exercises Display2's static state in the emulator: the one-frame life of a key press against
 * heldKey and keyStates, the key-to-bit mapping, the save area's round trip through the record
 * store, and the bounds of the random helpers.
 */
package core.engine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.Emulator;

public class Display2Test {

    private static final int NO = Display2.NO_KEY;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    @Test
    public void freshPressHeldAndReleasedKeys() {
        Display2 d = new Display2();
        d.keyPressed(-5);
        assertEquals(-5, Display2.heldKey);
        assertEquals(1 << 14, Display2.keyStates & 1 << 14);
        // The press reaches the per-frame fields only once nextFrame runs; the following frame
        // sees no key while heldKey stays set.
        Display2.nextFrame();
        assertEquals(-5, Display2.keyCode);
        assertEquals(-5, Display2.pressedKey);
        assertEquals(-5, Display2.gameAction);
        assertEquals(-5, Display2.actionCode);
        assertEquals(-5, Display2.lastKey);
        Display2.endFrame();
        Display2.nextFrame();
        assertEquals(NO, Display2.keyCode);
        assertEquals(NO, Display2.pressedKey);
        assertEquals(-5, Display2.heldKey);
        Display2.endFrame();
        d.keyReleased(-5);
        assertEquals(NO, Display2.heldKey);
        assertEquals(0, Display2.keyStates);

        // Paired with bits by position: 48 and 57 map to bits 0 and 9, soft and navigation keys to
        // 12 through 18, and 99 to bit 19.
        int[] keys = { 48, 57, 42, 35, -6, -7, -5, -3, -4, -1, -2, 99 };
        int[] bits = { 0, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
        for (int i = 0; i < keys.length; i++) {
            d.keyPressed(keys[i]);
            assertEquals("key " + keys[i], 1 << bits[i], Display2.keyStates);
            d.keyReleased(keys[i]);
        }
        // Drains the press the loop left queued so later checks start clean.
        Display2.nextFrame();
        Display2.endFrame();

        Display2.setInputEnabled(false);
        // A press while input is disabled leaves no trace in any key field.
        d.keyPressed(50);
        Display2.nextFrame();
        assertEquals(NO, Display2.keyCode);
        assertEquals(NO, Display2.heldKey);
        assertEquals(0, Display2.keyStates);
        Display2.setInputEnabled(true);
    }

    @Test
    public void saveAndLoadRoundTrip() {
        Display2.flush();
        assertEquals(0, Display2.loadRecord(114, 0));
        Display2.init();
        assertEquals(0, Display2.loadRecord(114, 0));
        assertEquals(0, Display2.readInt(0x4f1));

        // Key 114 is offset 7, width 2; 146 is offset 9, width 2, so its nine entries fill bytes 9
        // to 26; keys 0x4d1 to 0x521 are single bytes at offsets 77 to 82.
        Display2.saveRecord(12, 114, 0);
        for (int i = 0; i < 9; i++) {
            Display2.saveRecord(1000 + i, 146, i);
        }
        Display2.writeByte((byte) 1, 0x4d1);
        Display2.writeByte((byte) 1, 0x4e1);
        Display2.writeInt(3, 0x4f1);
        Display2.writeIndexed(7, 0x511, 0);
        // Stores -2 in one byte so the read below checks sign extension.
        Display2.writeIndexed(-2, 0x501, 0);
        Display2.writeIndexed(1, 0x521, 0);
        Display2.flushRecords();
        // Zeroing every byte in memory after the flush proves the values below come back from the
        // store through init.
        for (int i = 0; i < 96; i++) {
            Display2.writeIndexed(0, i << 4 | 1, 0);
        }
        assertEquals(0, Display2.loadRecord(114, 0));

        Display2.init();
        assertEquals(12, Display2.loadRecord(114, 0));
        for (int i = 0; i < 9; i++) {
            assertEquals(1000 + i, Display2.loadRecord(146, i));
        }
        assertEquals(1, Display2.readInt(0x4d1));
        assertEquals(1, Display2.readInt(0x4e1));
        assertEquals(3, Display2.readInt(0x4f1));
        assertEquals(7, Display2.readIndexed(0x511, 0));
        assertEquals(-2, Display2.readIndexed(0x501, 0));
        assertEquals(1, Display2.readIndexed(0x521, 0));
    }

    @Test
    public void randomStaysInBounds() {
        for (int i = 0; i < 2000; i++) {
            int r = Display2.random(1, 10);
            assertTrue(r >= 1 && r <= 10);
            r = Display2.randomInt(-10, 0);
            assertTrue(r >= -10 && r <= 0);
            // Reversed bounds must still yield the range between them.
            r = Display2.randomRange(-20, -50);
            assertTrue(r >= -50 && r <= -20);
            // Equal bounds must always yield that bound.
            assertEquals(5, Display2.randomBetween(5, 5));
            r = Display2.randomInclusive(1, 4);
            assertTrue(r >= 1 && r <= 4);
        }
    }
}
