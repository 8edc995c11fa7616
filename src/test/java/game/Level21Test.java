package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 21: the side-scroller; after its intro 6/4 walk, 2 jumps, 5 attacks, and walking on starts mode 2. */
public class Level21Test extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void heroWalksJumpsAttacksIntoMode2() throws Exception {
        // Least state: level 1 unlocked, as the tutorial's goal leaves it (Level20Test plays that).
        MainGame.unlockedLevel = 1;
        toMap();
        enterLevel(21);
        Object s = get("menuScreen");
        skipIntro(s, "inTransition", 300);
        assertFalse(flag(s, "inTransition"));
        Actor hero = (Actor) field(s, "player");
        int x = hero.posX;
        hold(54, 20);
        assertTrue(hero.posX > x);
        x = hero.posX;
        hold(52, 10);
        assertTrue(hero.posX < x);
        press(50);
        assertTrue(hero.posY < 256);
        frames(20);
        key(true, 53);
        frames(3);
        assertEquals(6, hero.state);
        key(false, 53);
        assertEquals(1, intField(s, "mode"));
        for (int i = 0; i < 20 && intField(s, "mode") == 1; i++) {
            hold(54, 20);
        }
        assertEquals(2, intField(s, "mode"));
        assertEquals("", errors());
    }
}
