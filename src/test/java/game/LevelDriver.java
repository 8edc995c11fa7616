package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Enters a level from the world map. */
public class LevelDriver extends GameDriver {

    /** From the map with the level chosen: 5 enters; the loading bar fills, then any key starts. */
    static void enterLevel(int screen) throws Exception {
        press(FIRE);
        waitForScreen(screen);
        assertTrue(MainGame.loadProgress < 60);
        waitFor("loading bar", new Condition() {
            public boolean holds() {
                return MainGame.loadProgress >= 60;
            }
        });
        frames(3);
        assertFalse(ImageRes.isReady());
        press(FIRE);
        assertTrue(ImageRes.isReady());
    }

    /** Title row 1 with the progress kept: the world map, once it takes keys. */
    static void toMap() throws Exception {
        press(FIRE);
        press(LEFT);
        press(FIRE);
        waitForScreen(32);
        frames(15);
    }

    /** Presses 5 through a scene's opening lines while its flag is set, at most n times. */
    static void skipIntro(Object scene, String flag, int n) throws Exception {
        for (int i = 0; i < n && flag(scene, flag); i++) {
            press(FIRE);
        }
    }
}
