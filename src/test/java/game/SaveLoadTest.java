package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Job 18: progress goes to the record store and comes back when the MIDlet starts again. Each run
 * of the MIDlet is a JVM of its own (main below) sharing a file record store.
 */
public class SaveLoadTest extends GameDriver {

    public static void main(String[] args) throws Exception {
        rms = "file";
        start();
        if (args[0].equals("save")) {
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
            for (int i = 0; i < 60 && !(MainGame.outsideCutscene && getInt("loadProgress") >= 60); i++) {
                press(FIRE);
            }
            SceneRenderer.gameScores[0] = 1234;
            press(LEFT_SOFT);
            frames(20);
            press(DOWN);
            press(FIRE);
            press(LEFT_SOFT);
            waitForScreen(2);
            // The rest as a won level and a quit save it.
            MainGame.saveUnlockedLevel();
            MainGame.payAttempts = 2;
            MainGame.storyCleared = true;
            MainGame.difficultyFlag = 2;
            Actor.lives = 3;
            Actor.energy = 7;
            STA.instance.destroyApp(true);
        }
        System.out.println("loaded " + MainGame.storyUnlocked + " " + MainGame.storyCleared + " " + MainGame.unlockedLevel
                + " " + MainGame.levelScores[0] + " " + MainGame.payAttempts + " " + MainGame.difficultyFlag + " "
                + Actor.lives + " " + Actor.energy);
        System.exit(0);
    }

    private static String run(File home, String phase) throws Exception {
        Process p = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                SaveLoadTest.class.getName(), phase }).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line, loaded = null;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("loaded ")) {
                loaded = line;
            }
        }
        p.waitFor();
        return loaded;
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        File home = File.createTempFile("rms", "");
        home.delete();
        assertEquals("loaded false false 0 0 0 0 0 0", run(home, "load"));
        String saved = run(home, "save");
        assertTrue(saved, saved.startsWith("loaded true true 6 ") && saved.endsWith(" 2 2 3 7"));
        assertTrue(saved, Integer.parseInt(saved.split(" ")[4]) >= 1234);
        assertEquals(saved, run(home, "load"));
    }
}
