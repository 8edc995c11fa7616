package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 28: the flying stage; 2/4/6/8 steer the hero between the leaves, and the fallers hit him. */
public class Level28Test extends LevelsBDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void heroFliesWhereSteered() throws Exception {
        toMap(8);
        enterLevel(28);
        Object s = get("rendererScene");
        for (int i = 0; i < 200 && !flag(s, "flightStarted"); i++) {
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

        // With slot 0 empty (and kept so), a faller held still in slot 1 on the hero hits him.
        setField(s, "enemySpawnDelay", new Integer(100000));
        ((boolean[]) field(s, "enemyAlive"))[0] = false;
        Rect body = hero.hitbox;
        ((int[]) field(s, "enemyX"))[1] = body.x + body.width / 2;
        ((int[]) field(s, "enemyY"))[1] = body.y + body.height / 2;
        ((int[]) field(s, "enemyFallSpeed"))[1] = 0;
        ((int[]) field(s, "enemyWaveStep"))[1] = 0;
        ((int[]) field(s, "enemyWaveRadius"))[1] = 0;
        ((Rect[]) field(s, "enemyBoxes"))[1] = new Rect(0, 0, 16, 14);
        ((boolean[]) field(s, "enemyLarge"))[1] = false;
        ((boolean[]) field(s, "enemyAlive"))[1] = true;
        frames(3);
        assertFalse(((boolean[]) field(s, "enemyAlive"))[1]);
        assertEquals("", errors());
    }
}
