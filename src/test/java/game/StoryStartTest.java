package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import core.engine.ui.Display2;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: title row 1 with progress asks whether to reset it; keeping goes to the map, wiping starts the intro. */
public class StoryStartTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void keepOrWipeProgress() throws Exception {
        // Progress as after winning levels 0 and 1 (long play): the least state the prompt needs.
        MainGame.unlockedLevel = 2;
        Display2.saveRecord(2, 114, 0);
        MainGame.levelScores[0] = 500;
        Display2.saveRecord(500, 146, 0);
        press(FIRE);
        assertEquals(Boolean.TRUE, get("resetPrompt"));
        press(52);
        press(53);
        waitForScreen(32);
        assertEquals(2, getInt("levelIndex"));
        frames(12);
        press(RIGHT_SOFT);
        waitForTitle();
        press(FIRE);
        press(54);
        press(53);
        assertEquals(Boolean.TRUE, get("resetConfirmShown"));
        press(54);
        press(53);
        waitForScreen(31);
        assertEquals(0, MainGame.unlockedLevel);
        byte[] saved = RecordStore.openRecordStore("save", false).getRecord(1);
        assertEquals(0, saved[7] << 8 | saved[8] & 255);
        // The wiped best scores are saved too (record 146, slot 0).
        assertEquals(0, saved[9] << 8 | saved[10] & 255);
        // Not bought: a fresh run has 4 lives and takes no damage.
        assertEquals(4, Actor.lives);
        assertEquals(0, MainGame.difficultyFlag);
        assertTrue(errors(), errors().length() == 0);
    }
}
