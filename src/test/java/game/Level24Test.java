package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 24: the brawler; after its intro 6/4 walk, 2 jumps and 5 shoots the slingshot. */
public class Level24Test extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void heroWalksJumpsAndShoots() throws Exception {
        // Levels 2-9 need the purchase: set bought by the test, with level 4 unlocked, and the
        // energy a bought game loads at start-up (loadGame); at 0 the level opens the revive offer.
        MainGame.storyUnlocked = true;
        MainGame.unlockedLevel = 4;
        Actor.energy = 10;
        toMap();
        enterLevel(24);
        Object s = get("menuScreen");
        skipIntro(s, "inTransition", 200);
        assertFalse(flag(s, "inTransition"));
        Actor hero = (Actor) field(s, "player");
        int x = hero.posX, y = hero.posY;
        hold(54, 20);
        assertTrue(hero.posX > x);
        x = hero.posX;
        hold(52, 10);
        assertTrue(hero.posX < x);
        press(50);
        assertTrue(hero.posY < y);
        frames(15);
        press(53);
        assertEquals(9, hero.state);
        assertEquals(-1, StoryScreen.currentState);
        assertEquals("", errors());
    }
}
