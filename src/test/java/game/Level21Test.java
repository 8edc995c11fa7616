package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6, screen 21: the side-scroller; after its intro 6/4 walk, 2 jumps, 5 attacks, and walking on starts mode 2.
 * In mode 5's arena the boss is hurt only from above: from the ledge, a jump and 5 take a hit point.
 */
public class Level21Test extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void heroWalksJumpsAttacksAndHurtsTheBossFromTheLedge() throws Exception {
        // Least state: level 1 unlocked, as the tutorial's goal leaves it (Level20Test plays that).
        MainGame.unlockedLevel = 1;
        toMap();
        enterLevel(21);
        Object s = get("rendererScene");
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

        // Least state for mode 5: mode 4, its hero released and at x 2480, where the game starts it.
        skipIntro(s, "inTransition", 100);
        setField(s, "mode", new Integer(4));
        hero.active = true;
        hero.posX = 2480;
        frames(3);
        assertEquals(5, intField(s, "mode"));
        Creature boss = ((Creature[]) field(s, "enemies"))[0];
        for (int i = 0; i < 10 && boss.hitsLeft == 3; i++) {
            if (hero.posY > 200) {
                // On the floor: walk under the ledge and jump onto it.
                for (int k = 0; k < 10 && hero.posX < 70; k++) {
                    hold(54, 2);
                }
                press(50);
                frames(12);
            } else {
                // On the ledge: fire at the top of a jump.
                press(50);
                frames(3);
                press(53);
                frames(10);
            }
        }
        assertEquals(2, boss.hitsLeft);
        assertEquals("", errors());
    }
}
