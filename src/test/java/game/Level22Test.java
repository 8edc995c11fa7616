package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6, screen 22: the plane shooter; after its intro 6/4/2/8 fly the plane. It fires by itself: steered under an
 * enemy, its bullet puts the enemy in the hit state, and the enemy then leaves its slot.
 */
public class Level22Test extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void planeFliesWithTheKeysAndShootsAnEnemyDown() throws Exception {
        // Levels 2-9 need the purchase: set bought by the test, with level 2 unlocked. Not bought,
        // this intro ends in the trial-end story and the offer instead (PurchaseTest).
        MainGame.storyUnlocked = true;
        MainGame.unlockedLevel = 2;
        toMap();
        enterLevel(22);
        Object s = get("stageScene");
        skipIntro(s, "introActive", 200);
        assertFalse(flag(s, "introActive"));
        assertEquals(-1, StoryScreen.currentState);
        Actor plane = (Actor) field(s, "player");
        int x = plane.posX, y = plane.posY;
        hold(54, 10);
        assertTrue(plane.posX > x);
        x = plane.posX;
        hold(52, 5);
        assertTrue(plane.posX < x);
        hold(50, 10);
        assertTrue(plane.posY < y);
        y = plane.posY;
        hold(56, 3);
        assertTrue(plane.posY > y);

        Creature[] enemies = (Creature[]) field(s, "enemies");
        int slot = -1;
        for (int i = 0; i < 300 && slot < 0; i++) {
            Creature e = enemies[0] != null ? enemies[0] : enemies[1];
            if (e != null && Math.abs(e.posX - plane.posX) > 6) {
                hold(e.posX > plane.posX ? 54 : 52, 1);
            } else {
                frames(1);
            }
            for (int j = 0; j < enemies.length; j++) {
                if (enemies[j] != null && enemies[j].state == 4) {
                    slot = j;
                }
            }
        }
        assertTrue(slot >= 0);
        Creature hit = enemies[slot];
        frames(15);
        assertTrue(enemies[slot] != hit);

        // Each spray wave that starts restarts the count of frames to the next one.
        final boolean[] spray = (boolean[]) field(s, "sprayActive");
        waitFor("a spray wave", new Condition() {
            public boolean holds() {
                return spray[0];
            }
        });
        assertEquals(0, intField(s, "sprayWait"));
        assertEquals("", errors());
    }
}
