package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: box collisions, the map layer's tile queries, prebuilt tile types, units' hit boxes,
 * StoryScreen's state requests.
 */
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
        Field hud = SceneRenderer2.class.getDeclaredField("mapLayer");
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

    /** In a prebuilt block, as in a streamed one, a tile whose info word has the top bit set is of type 1. */
    @Test
    public void prebuiltTileTypeFromTheTopBit() throws Exception {
        TileLayer layer = new TileLayer(true, 0);
        Method parse = TileLayer.class.getDeclaredMethod("parseBinary", new Class[] { byte[].class, int.class });
        parse.setAccessible(true);
        parse.invoke(layer, new Object[] { new byte[] { 1, 0, 20, 0, 20, 0, 0, 0, 0, (byte) 0x90, 5, 1, -1, 0, 0, 0, 0 },
                new Integer(0) });
        assertEquals(1, ((int[]) field(layer, "tileType"))[0]);
    }

    /** A unit's hit box follows it at the offset its constructor gave it: ranged tower, kicks, missile, cat. */
    @Test
    public void unitHitBoxFollowsAtItsOffset() {
        int[][] offsets = { { 8, 7, 20 }, { 2, 5, 12 }, { 12, 5, 12 }, { 13, 6, 12 } };
        for (int i = 0; i < offsets.length; i++) {
            Unit u = new Unit(offsets[i][0]);
            u.setPosition(true, 100, 200);
            u.updateScreenPosition();
            assertEquals(100 - offsets[i][1], u.hitBox.x);
            assertEquals(200 - offsets[i][2], u.hitBox.y);
        }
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
