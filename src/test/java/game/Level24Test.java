package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6, screen 24: the brawler; after its intro 6/4 walk, 2 jumps and 5 shoots the slingshot. Past x 3180 the
 * bonus arena: walking on starts its waves, and after a jump there the slingshot clears an enemy of them.
 */
public class Level24Test extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void heroWalksJumpsAndShootsThenClearsAnArenaEnemy() throws Exception {
        // Levels 2-9 need the purchase: set bought by the test, with level 4 unlocked, and the
        // energy a bought game loads at start-up (loadGame); at 0 the level opens the revive offer.
        MainGame.storyUnlocked = true;
        MainGame.unlockedLevel = 4;
        Actor.energy = 10;
        toMap();
        enterLevel(24);
        Object s = get("rendererScene");
        skipIntro(s, "inTransition", 200);
        assertFalse(flag(s, "inTransition"));
        // Every spawn record gets its creature, the last one (the boss, kind 8) too.
        Creature[] foes = (Creature[]) field(s, "enemies");
        assertEquals(8, foes[foes.length - 1].type);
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

        hero.posX = 3180;
        waitFor("the bonus arena", new Condition() {
            public boolean holds() {
                try {
                    return ((Creature[]) field(s, "enemies")).length == 6 && !SceneRenderer.flashing;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        for (int i = 0; i < 20 && hero.posX < 240; i++) {
            hold(54, 3);
        }
        skipIntro(s, "inTransition", 100);
        for (int i = 0; i < 10 && hero.posY > 220; i++) {
            press(50);
        }
        frames(15);
        Creature[] wave = (Creature[]) ((Creature[]) field(s, "enemies")).clone();
        boolean cleared = false;
        for (int i = 0; i < 60 && !cleared; i++) {
            press(53);
            frames(4);
            Creature[] now = (Creature[]) field(s, "enemies");
            for (int j = 0; j < wave.length; j++) {
                cleared |= wave[j] != null && now[j] == null;
            }
        }
        assertTrue(cleared);
        assertEquals("", errors());
    }
}
