package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: about (title row 9, screen 34): the text page; right soft returns to the title. */
public class AboutTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void aboutAndBack() throws Exception {
        press(UP, 2);
        assertEquals(9, getInt("titleCursor"));
        press(FIRE);
        waitForScreen(34);
        frames(15);
        assertEquals(true, SceneRenderer.listDrawn);
        press(RIGHT_SOFT);
        waitForScreen(2);
        waitForTitle();
        assertEquals("", errors());
    }
}
