/*
 * Checks how ItemList wraps text into lines and clamps its scroll, using a real font and a 240x320
 * offscreen graphics stored in Display2's statics once per class. Each list comes from box, with
 * '|' as its break character.
 */
package core.engine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.Emulator;

public class ItemListTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        Display2.font = Font.getFont(0, 0, 8);
        Display2.fontHeight = Display2.font.getHeight();
        // Set once for the class; the width checks below measure with this same font.
        Display2.graphics = Image.createImage(240, 320).getGraphics();
    }

    private static ItemList box(String text) {
        ItemList list = new ItemList();
        list.setText(text);
        list.setCommand(0);
        list.setMode(8);
        list.setPosition(220, 227, '|');
        return list;
    }

    @Test
    public void wrapsAndBreaks() {
        ItemList list = box("ab|cd||e");
        assertEquals(4, list.result);
        assertEquals("cd", list.getLine(1));
        assertEquals("", list.getLine(2));

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 100; i++) {
            sb.append('W');
        }
        list = box(sb.toString());
        assertTrue(list.lineCount > 1);
        int chars = 0;
        for (int i = 0; i < list.count; i++) {
            assertTrue(Display2.font.stringWidth(list.getLine(i)) <= 220);
            chars += list.getLine(i).length();
        }
        // Summing the lengths shows that wrapping neither drops nor repeats any of the 100
        // characters.
        assertEquals(100, chars);

        list = new ItemList("one\ntwo\r\nthree".getBytes());
        assertEquals(3, list.count);
        assertEquals("two", list.getLine(1));
    }

    @Test
    public void scrollIsClampedSoTheLastLineIsReachable() {
        StringBuffer sb = new StringBuffer("0");
        for (int i = 1; i < 40; i++) {
            sb.append('|').append(i);
        }
        ItemList list = box(sb.toString());
        int visible = 227 / Display2.fontHeight;
        Display2.keyCode = -2;
        for (int i = 0; i < 60; i++) {
            list.draw(6, 40, null);
        }
        assertEquals(40 - visible, list.scroll);
        assertTrue(list.scroll + visible >= list.lineCount);
        Display2.keyCode = 50;
        for (int i = 0; i < 60; i++) {
            list.draw(6, 40, null);
        }
        assertEquals(0, list.scroll);
        // keyCode is static, so it is cleared here to keep later tests from seeing a held key.
        Display2.keyCode = Display2.NO_KEY;
    }
}
