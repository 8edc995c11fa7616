package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the world map ranges over 0..unlockedLevel with 4/6, enters a level with 5 and leaves with right soft. */
public class WorldMapTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void chooseAndEnterLevel() throws Exception {
        // Levels 0 and 1 won (long play): the least state for a map with three markers.
        MainGame.unlockedLevel = 2;
        press(FIRE);
        press(52);
        press(FIRE);
        waitForScreen(32);
        frames(12);
        assertEquals(2, getInt("levelIndex"));
        press(54);
        assertEquals(0, getInt("levelIndex"));
        press(52);
        assertEquals(2, getInt("levelIndex"));
        press(RIGHT_SOFT);
        waitForTitle();
        // The reset prompt keeps the "no" chosen above: 5 goes straight back to the map.
        press(FIRE);
        press(FIRE);
        waitForScreen(32);
        frames(12);
        press(52);
        assertEquals(1, getInt("levelIndex"));
        press(FIRE);
        assertEquals(32, MainGame.currentScreen);
        waitForScreen(21);
        assertEquals("", errors());
    }
}
