package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the MIDlet starts, loads and shows the title menu, whose ten rows move and wrap. */
public class TitleMenuTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void rowsMoveAndWrap() throws Exception {
        assertEquals(2, MainGame.currentScreen);
        assertEquals(1, getInt("titleCursor"));
        press(DOWN, 2);
        assertEquals(3, getInt("titleCursor"));
        press(UP, 3);
        assertEquals(10, getInt("titleCursor"));
        press(50);
        assertEquals(9, getInt("titleCursor"));
        press(56, 2);
        assertEquals(1, getInt("titleCursor"));
        assertEquals("", errors());
    }
}
