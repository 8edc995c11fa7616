/*
 * Plays the tutorial from the title: it skips the intro to the map, enters level 20, fires through
 * the opening transition, then performs each hinted action in turn. levelIndex2 counts the hints
 * from 1 to 5, and the goal raises unlockedLevel and writes it to the save record.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, screen 20: the tutorial; its hints follow walk, jump, x 273 and attack, and its goal unlocks level 1. */
public class Level20Test extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void tutorialGoalUnlocksLevel1() throws Exception {
        press(FIRE);
        waitForScreen(31);
        frames(15);
        press(RIGHT_SOFT);
        waitForScreen(32);
        frames(15);
        enterLevel(20);
        Object s = get("rendererScene");
        while (flag(s, "inTransition")) {
            press(FIRE);
        }
        Actor hero = (Actor) field(s, "player");
        assertEquals(1, intField(s, "levelIndex2"));
        // Walking right with 6 advances the hint from 1 to 2.
        hold(54, 10);
        assertEquals(2, intField(s, "levelIndex2"));
        assertTrue(hero.posX > 24);
        press(51);
        assertEquals(3, intField(s, "levelIndex2"));
        // Up to twenty short walks, stopping once the hero reaches x 273, the point that moves the
        // hint to 4.
        for (int i = 0; i < 20 && hero.posX < 273; i++) {
            hold(54, 5);
        }
        assertEquals(4, intField(s, "levelIndex2"));
        press(53);
        assertEquals(5, intField(s, "levelIndex2"));
        for (int i = 0; i < 40 && !flag(s, "levelFinished"); i++) {
            hold(54, 10);
        }
        assertEquals(1, MainGame.unlockedLevel);
        byte[] saved = RecordStore.openRecordStore("save", false).getRecord(1);
        // Bytes 7 and 8 form a big-endian 16-bit value; the & 255 stops a negative low byte from
        // sign-extending, so the bytes 0 and 1 read as 1.
        assertEquals(1, saved[7] << 8 | saved[8] & 255);
        waitForScreen(32);
        assertEquals("", errors());
    }
}
