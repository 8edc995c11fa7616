package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 29: the final boss; 4/6 walk, 5 shoots up, hits while it roars; the win's closing lines lead to 35. */
public class Level29Test extends LevelsBDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void bossFallsAndTheEndingFollows() throws Exception {
        toMap(9);
        enterLevel(29);
        Object s = get("storyScene");
        skipIntro(s, "storyActive", 200);
        Actor hero = (Actor) field(s, "player");
        int x = hero.posX;
        hold(54, 4);
        assertTrue(hero.posX > x);
        for (int i = 0; i < 50 && hero.posX > 125; i++) {
            press(52);
        }
        Creature[] foes = (Creature[]) field(s, "sprites");
        // Fifteen hits take minutes of play: the test leaves the boss its last one, for a shot of 5.
        foes[1].hitsLeft = 1;
        for (int i = 0; i < 400 && foes[1] != null; i++) {
            press(FIRE);
        }
        assertEquals(10, MainGame.unlockedLevel);
        for (int i = 0; i < 200 && MainGame.currentScreen == 29; i++) {
            press(FIRE);
        }
        assertEquals(35, MainGame.currentScreen);
        assertEquals("", errors());
    }
}
