package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 22: the plane shooter; after its intro 6/4/2/8 fly the plane. */
public class Level22Test extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void planeFliesWithTheKeys() throws Exception {
        // Levels 2-9 need the purchase: set bought by the test, with level 2 unlocked. Not bought,
        // this intro ends in the trial-end story and the offer instead (PurchaseTest).
        MainGame.storyUnlocked = true;
        MainGame.unlockedLevel = 2;
        toMap();
        enterLevel(22);
        Object s = get("listScreen");
        skipIntro(s, "introActive", 200);
        assertFalse(flag(s, "introActive"));
        assertEquals(-1, StoryScreen.currentState);
        Actor plane = (Actor) field(s, "player");
        int x = plane.posX, y = plane.posY;
        hold(54, 10);
        assertTrue(plane.posX > x);
        x = plane.posX;
        hold(52, 5);
        assertTrue(plane.posX < x);
        hold(50, 10);
        assertTrue(plane.posY < y);
        y = plane.posY;
        hold(56, 3);
        assertTrue(plane.posY > y);
        assertEquals("", errors());
    }
}
