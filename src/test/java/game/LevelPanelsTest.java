package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the game-over panel leads back to the map; the win panel to the unlock animation (screen 36), then the map. */
public class LevelPanelsTest extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void gameOverThenWin() throws Exception {
        press(FIRE);
        waitForScreen(31);
        frames(14);
        press(RIGHT_SOFT);
        waitForScreen(32);
        frames(12);
        enterLevel(20);
        // The trial takes no damage: the game-over flag is the least state for a loss.
        SceneRenderer2.animTick2 = 0;
        SceneRenderer2.gameOverShown = true;
        waitForScreen(32);
        assertEquals(0, MainGame.unlockedLevel);
        frames(12);
        enterLevel(20);
        Object s = get("rendererScene");
        while (flag(s, "inTransition")) {
            press(FIRE);
        }
        // The walk to the tutorial's goal (Level20Test plays it): the hero put at the goal.
        Actor hero = (Actor) field(s, "player");
        hero.posX = SceneRenderer.rightBound;
        waitForScreen(36);
        assertEquals(1, MainGame.unlockedLevel);
        assertEquals(1, getInt("levelIndex"));
        waitForScreen(32);
        assertEquals("", errors());
    }
}
