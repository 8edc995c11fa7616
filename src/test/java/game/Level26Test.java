/*
 * Enters level 6 from the map and skips its intro. It then reads the scene's player and bullets by
 * reflection to check that the lane keys move the hero in 40-px steps and that firing puts a shot
 * in his column.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 26: the vertical lane shooter; 4/6 change the hero's lane, 5 fires up from it. */
public class Level26Test extends LevelsBDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void heroChangesLaneAndFires() throws Exception {
        toMap(6);
        enterLevel(26);
        Object s = get("stageScene");
        skipIntro(s, "introActive", 200);
        frames(8);
        Actor hero = (Actor) field(s, "player");
        assertEquals(100, hero.posX);
        press(RIGHT);
        assertEquals(140, hero.posX);
        // From 140, three presses of 4 end at 60, so one of the three presses does not move him.
        press(52, 3);
        assertEquals(60, hero.posX);
        press(53);
        boolean fired = false;
        Rect[] shots = (Rect[]) field(s, "bullets");
        for (int i = 0; i < shots.length; i++) {
            fired |= shots[i].y > -30 && shots[i].x == hero.screenX;
        }
        assertTrue(fired);
        assertEquals("", errors());
    }
}
