package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.ui.Display2;

/**
 * Job 18: progress goes to the record store and comes back at start-up. MicroEmulator cannot start
 * the MIDlet twice in one JVM (STA keeps its canvas and Display2's loop never ends), so the restart
 * drops the in-memory copies and runs the start-up load path on a re-opened record store.
 */
public class SaveLoadTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        // Least state for long play: the game bought and level 6 reached.
        MainGame.storyUnlocked = true;
        MainGame.unlockedLevel = 6;
        // A best score: level 1 in challenge mode, left through the pause menu's "main menu".
        press(DOWN);
        press(FIRE);
        waitForScreen(32);
        frames(12);
        press(FIRE);
        waitForScreen(21);
        for (int i = 0; i < 60 && !(MainGame.soundOn && getInt("coinTarget") >= 60); i++) {
            press(FIRE);
        }
        SceneRenderer.gameScores[0] = 1234;
        press(LEFT_SOFT);
        frames(20);
        press(DOWN);
        assertEquals(2, getInt("menuCursor"));
        press(FIRE);
        press(LEFT_SOFT);
        waitForScreen(2);
        int best = MainGame.levelScores[0];
        assertTrue(best >= 1234);

        // The rest as a won level and a quit save it.
        MainGame.drawLevelSelect();
        MainGame.payAttempts = 2;
        MainGame.storyCleared = true;
        MainGame.difficultyFlag = 2;
        Actor.gameState = 3;
        Actor.energy = 7;
        STA.instance.destroyApp(true);

        Field records = Display2.class.getDeclaredField("records");
        records.setAccessible(true);
        Arrays.fill((byte[]) records.get(null), (byte) 0);
        MainGame.storyUnlocked = MainGame.storyCleared = false;
        MainGame.payAttempts = 0;
        MainGame.unlockedLevel = MainGame.difficultyFlag = Actor.gameState = Actor.energy = 0;
        MainGame.levelScores[0] = 0;
        game().loadResources(0);
        game().loadResources(20);

        assertTrue(MainGame.storyUnlocked);
        assertTrue(MainGame.storyCleared);
        assertEquals(6, MainGame.unlockedLevel);
        assertEquals(best, MainGame.levelScores[0]);
        assertEquals(2, MainGame.payAttempts);
        assertEquals(2, MainGame.difficultyFlag);
        assertEquals(3, Actor.gameState);
        assertEquals(7, Actor.energy);
        assertEquals("", errors());
    }
}
