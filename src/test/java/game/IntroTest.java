package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the story intro (screen 31) advances line by line with 5, or is skipped with right soft; both end on the map. */
public class IntroTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void linesThenMapOrSkip() throws Exception {
        press(FIRE);
        waitForScreen(31);
        frames(14);
        assertEquals(1, getInt("dialogLine"));
        press(FIRE);
        assertEquals(2, getInt("dialogLine"));
        // Each of the 24 lines with its portrait, then the typed narration and the star field.
        for (int i = 0; i < 80 && getInt("dialogLine") < 25; i++) {
            press(FIRE);
        }
        assertTrue((Boolean) get("introTextRunning"));
        waitForScreen(32);
        assertEquals(0, getInt("levelIndex"));
        frames(12);
        press(RIGHT_SOFT);
        waitForTitle();
        press(FIRE);
        waitForScreen(31);
        frames(14);
        press(RIGHT_SOFT);
        assertTrue((Boolean) get("starFieldRunning"));
        waitForScreen(32);
        assertEquals("", errors());
    }
}
