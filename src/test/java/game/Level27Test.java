/*
 * Enters level 7 and skips its intro while inTransition is set, then checks through the reflected
 * player that holding 6 walks the hero right and that 5 sets his state to 11.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 27: the sword brawler; 6 walks the hero on, 5 swings the sword. */
public class Level27Test extends LevelsBDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void heroWalksAndSwings() throws Exception {
        toMap(7);
        enterLevel(27);
        Object s = get("rendererScene");
        skipIntro(s, "inTransition", 200);
        frames(8);
        Actor hero = (Actor) field(s, "player");
        int x = hero.posX;
        hold(54, 10);
        // Ten held frames must gain more than 50 px, which is over 5 px a frame.
        assertTrue(hero.posX > x + 50);
        press(53);
        assertEquals(11, hero.state);
        assertEquals("", errors());
    }
}
