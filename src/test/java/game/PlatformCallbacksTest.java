package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17: the platform's NetListener callbacks, called on the running game as the platform would. */
public class PlatformCallbacksTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void callbacksLeadWhereTheCodeSays() throws Exception {
        MainGame game = game();
        game.setFlag(false);
        press(DOWN);
        assertEquals(1, getInt("titleCursor"));
        game.resumeGame();
        waitForTitle();
        press(DOWN);
        assertEquals(2, getInt("titleCursor"));

        game.navigateTo(3);
        waitForScreen(3);
        game.showLoading();
        waitForScreen(32);
        game.startGame();
        waitForScreen(2);

        // Least state: the offer of the full version, as the trial-end story sets it.
        MainGame.payStage = 1;
        game.openMenu();
        waitForState(70);
        game.onPayResult(0);
        waitForState(74);
        assertFalse(MainGame.storyUnlocked);
        game.finishStage();
        waitForState(73);
        assertEquals(1, MainGame.payAttempts);
        game.finishStage();
        assertTrue(MainGame.storyUnlocked);
        assertEquals("", errors());
    }
}
