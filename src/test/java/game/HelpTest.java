package game;

import static org.junit.Assert.assertEquals;


import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.ui.ItemList;

/** Job 11: help (title row 8, screen 3): three pages turned with 4/6, scrolled with 2/8, right soft back. */
public class HelpTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void pagesAndScroll() throws Exception {
        // The shipped help texts fit the window; page 1 gets 15 lines so that it scrolls.
        setField(game(), "helpPage0", new ItemList("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15".getBytes()));
        press(UP, 3);
        assertEquals(8, getInt("titleCursor"));
        press(FIRE);
        waitForScreen(3);
        frames(15);
        assertEquals(0, getInt("menuSelection"));
        press(DOWN, 3);
        press(UP);
        assertEquals(2, SceneRenderer.scrollOffset);
        press(54);
        assertEquals(1, getInt("menuSelection"));
        assertEquals(0, SceneRenderer.scrollOffset);
        press(RIGHT);
        assertEquals(2, getInt("menuSelection"));
        press(RIGHT);
        assertEquals(0, getInt("menuSelection"));
        press(LEFT);
        assertEquals(2, getInt("menuSelection"));
        press(RIGHT_SOFT);
        waitForScreen(2);
        assertEquals("", errors());
    }
}
