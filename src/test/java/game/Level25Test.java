package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 25: lances down four lanes; 4/6 change the hero's lane, 5 raises the block; a lost life replays the intro. */
public class Level25Test extends LevelsBDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void heroChangesLaneAndBlocks() throws Exception {
        toMap(5);
        enterLevel(25);
        Object s = get("storyScene");
        skipIntro(s, "storyActive", 200);
        frames(8);
        Actor hero = (Actor) field(s, "player");
        assertEquals(100, hero.posX);
        press(RIGHT);
        assertEquals(140, hero.posX);
        press(52, 3);
        assertEquals(60, hero.posX);
        for (int i = 0; i < 5 && hero.state != 27; i++) {
            press(53); // refused while the hero blinks from a hit
        }
        assertEquals(27, hero.state);

        // A life lost with lives left replays the level's intro, which resets the stage.
        Actor.lives = 2;
        Actor.energy = 0;
        frames(3);
        assertEquals(1, Actor.lives);
        assertTrue(flag(s, "introPlaying"));
        assertEquals("", errors());
    }
}
