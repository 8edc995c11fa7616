package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.ui.Popup;

/** Job 12: item encyclopedia (title row 3, screen 33): locked until the story is cleared; a 4x3 grid with typed descriptions. */
public class EncyclopediaTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void lockedThenGrid() throws Exception {
        press(DOWN, 2);
        press(FIRE);
        assertTrue(Popup.isShowing());
        frames(5);
        assertEquals(2, MainGame.currentScreen);
        press(FIRE);
        assertFalse(Popup.isShowing());
        // Clearing the story takes all ten levels: the test sets storyCleared instead.
        MainGame.storyCleared = true;
        press(FIRE);
        waitForScreen(33);
        assertEquals(1, getInt("gridIndex"));
        press(RIGHT);
        press(56, 3);
        assertEquals(10, getInt("gridIndex"));
        press(54, 3);
        assertEquals(12, getInt("gridIndex"));
        press(LEFT);
        press(50);
        assertEquals(7, getInt("gridIndex"));
        press(FIRE);
        assertTrue((Boolean) get("pageOpen"));
        frames(40);
        press(RIGHT_SOFT);
        assertFalse((Boolean) get("pageOpen"));
        assertEquals(33, MainGame.currentScreen);
        press(RIGHT_SOFT);
        waitForScreen(2);
        assertEquals("", errors());
    }
}
