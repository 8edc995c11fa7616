package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Enters a level from the world map. */
public class LevelDriver extends GameDriver {

    /** From the map with the level chosen: 5 enters; the loading bar fills, then any key starts. */
    static void enterLevel(int screen) throws Exception {
        press(FIRE);
        waitForScreen(screen);
        assertTrue(MainGame.coinTarget < 60);
        waitFor("loading bar", new Condition() {
            public boolean holds() {
                return MainGame.coinTarget >= 60;
            }
        });
        frames(3);
        assertFalse(ImageRes.isReady());
        press(FIRE);
        assertTrue(ImageRes.isReady());
    }
}
