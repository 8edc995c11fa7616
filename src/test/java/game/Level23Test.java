package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 23: the 4-lane runner; after its intro 4/6 change lane and holding 5 dashes up the track. */
public class Level23Test extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void lanesChangeAndDashClimbs() throws Exception {
        // Levels 2-9 need the purchase: set bought by the test, with level 3 unlocked.
        MainGame.storyUnlocked = true;
        MainGame.unlockedLevel = 3;
        toMap();
        enterLevel(23);
        Object s = get("stageScene");
        skipIntro(s, "introActive", 200);
        assertFalse(flag(s, "introActive"));
        Actor hero = (Actor) field(s, "player");
        assertEquals(2, intField(s, "laneIndex"));
        press(54);
        assertEquals(3, intField(s, "laneIndex"));
        assertEquals(140, hero.posX);
        press(52, 3);
        assertEquals(1, intField(s, "laneIndex"));
        assertEquals(60, hero.posX);
        int y = SceneRenderer.viewport.y;
        hold(53, 30);
        assertTrue(SceneRenderer.viewport.y > y);
        assertEquals("", errors());
    }
}
