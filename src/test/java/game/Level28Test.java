package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 28: the flying stage; 2/4/6/8 steer the hero between the leaves. */
public class Level28Test extends LevelsBDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void heroFliesWhereSteered() throws Exception {
        toMap(8);
        enterLevel(28);
        Object s = get("menuScreen");
        for (int i = 0; i < 200 && !flag(s, "hasBoss"); i++) {
            press(FIRE); // the lines, the hint, then the take-off
        }
        frames(8);
        Actor hero = (Actor) field(s, "player");
        int y = hero.posY;
        hold(50, 8);
        assertTrue(hero.posY < y - 20);
        y = hero.posY;
        hold(56, 4);
        assertTrue(hero.posY > y);
        int x = hero.posX;
        hold(52, 8);
        assertTrue(hero.posX < x);
        assertEquals("", errors());
    }
}
