package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: box collisions, the map layer's tile queries, StoryScreen's state requests. */
public class RulesTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void rectCollisions() {
        Rect a = new Rect(10, 10, 20, 20);
        assertTrue(Rect.intersects(a, new Rect(29, 29, 5, 5)));
        assertFalse(Rect.intersects(a, new Rect(30, 10, 5, 5)));
        assertFalse(Rect.intersects(a, new Rect(15, 15, 0, 0)));
        assertTrue(a.contains(10, 10));
        assertFalse(a.contains(30, 20));
        assertFalse(a.contains(20, 30));
    }

    /** Each map layer the levels build reads its tile grid from the attr pack: 8-px cells, ground type 1 solid. */
    @Test
    public void mapLayerTileQueries() throws Exception {
        int[][] packs = { { 8, 1 }, { 7, 0 }, { 6, 2 }, { 35, 6 }, { 36, 7 }, { 37, 8 }, { 38, 9 }, { 11, 3 } };
        Field hud = SceneRenderer2.class.getDeclaredField("hud");
        hud.setAccessible(true);
        for (int i = 0; i < packs.length; i++) {
            Camera c = new Camera(6, packs[i][0], packs[i][1], 0);
            assertEquals((c.width + 7) / 8, c.columns);
            assertEquals((c.height + 7) / 8, c.tiles.length / c.columns);
            hud.set(null, c);
            int x = c.width - 1;
            assertEquals(c.tiles[c.tiles.length - 1], SceneRenderer2.tileAt(x, 319));
            assertEquals(c.tiles[c.tiles.length - 1], SceneRenderer2.tileAt(x + 8, 319));
            assertFalse(SceneRenderer2.isSolidAt(x, 0));
            assertEquals(1, SceneRenderer2.tileAt(x, 300));
            assertTrue(SceneRenderer2.isSolidAt(x, 300));
        }
        hud.set(null, null);
    }

    @Test
    public void storyStateRequests() throws Exception {
        MainGame.demoMode = true;
        StoryScreen.requestState(70);
        assertEquals(-1, StoryScreen.pendingState);
        MainGame.demoMode = false;
        StoryScreen.requestState(80);
        waitForState(80);
        assertEquals(-1, StoryScreen.pendingState);
        StoryScreen.requestState(5);
        frames(3);
        assertEquals(-1, StoryScreen.currentState);
        assertEquals(-1, StoryScreen.pendingState);
        assertEquals("", errors());
    }
}
