/*
 * Opens challenge mode from the title and shows that the map, in demo mode at level 1, answers
 * fire with a popup instead of entering the level.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.ui.Popup;

/** Job 5: challenge mode (title row 2) opens the map at level 1 but refuses to play before the purchase. */
public class ChallengeModeTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void refusedBeforePurchase() throws Exception {
        press(DOWN);
        press(FIRE);
        waitForScreen(32);
        assertTrue(MainGame.demoMode);
        assertEquals(1, getInt("levelIndex"));
        frames(12);
        press(FIRE);
        assertTrue(Popup.isShowing());
        // The popup text is a private static field, so it is read by reflection with a null
        // target.
        Field text = Popup.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("\u8bf7\u5148\u8fdb\u5165\u6545\u4e8b\u6a21\u5f0f\u719f\u6089\u6e38\u620f", text.get(null));
        // Forty frames later the map is still showing and no level entry has started.
        frames(40);
        assertEquals(32, MainGame.currentScreen);
        assertEquals(false, get("levelEntering"));
        assertEquals("", errors());
    }
}
