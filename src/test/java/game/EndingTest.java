package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: beating the last level's boss leads through the closing lines to the ending (screen 35), which saves the story as cleared. */
public class EndingTest extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void endingSavesStoryCleared() throws Exception {
        // Bought (set by the test, as a purchase would) and levels 0-8 won (long play).
        MainGame.storyUnlocked = true;
        MainGame.unlockedLevel = 9;
        press(FIRE);
        press(52);
        press(FIRE);
        waitForScreen(32);
        frames(12);
        enterLevel(29);
        Object s = get("storyScene");
        skipIntro(s, "storyActive", 100);
        // The boss's 15 hits (long play): its remaining hits set to 0.
        Creature boss = ((Creature[]) field(s, "sprites"))[1];
        setField(boss, "hitsLeft", new Integer(0));
        frames(5);
        assertEquals(2, intField(s, "storyPhase"));
        // The closing lines start after 150 ticks; each closes with 5.
        frames(150);
        for (int i = 0; i < 20 && MainGame.currentScreen == 29; i++) {
            press(FIRE);
        }
        waitForScreen(35);
        assertEquals(false, MainGame.storyCleared);
        waitForScreen(2);
        assertTrue(MainGame.storyCleared);
        byte[] saved = RecordStore.openRecordStore("save", false).getRecord(1);
        assertEquals(1, saved[0x4d]);
        assertEquals("", errors());
    }
}
