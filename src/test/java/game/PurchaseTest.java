package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.ui.Display2;

/** Job 15: the offer at the end of level 2's trial intro; the stand-in billing fails, a paid one unlocks the game. */
public class PurchaseTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /** From the map, enters level 2 and presses 5 through its intro and the trial-end story up to the offer. */
    static void reachOffer() throws Exception {
        frames(15);
        press(FIRE);
        waitForScreen(22);
        long end = System.currentTimeMillis() + 120000;
        while (StoryScreen.currentState != 70 && System.currentTimeMillis() < end) {
            press(FIRE);
            frames(3);
        }
        assertEquals(70, StoryScreen.currentState);
        assertEquals(1, MainGame.payStage);
        press(DOWN, 8);
    }

    @Test
    public void offerFailsDeclinesAndSucceedsWhenPaid() throws Exception {
        // Least state: progress as after a won level 1 in the trial, so the map offers level 2.
        MainGame.unlockedLevel = 2;
        // Title row 1; the reset prompt: "no" keeps progress and opens the map.
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitForScreen(32);
        reachOffer();
        press(RIGHT_SOFT);
        waitFor("the map", new Condition() {
            public boolean holds() {
                return MainGame.currentScreen == 32 && StoryScreen.currentState == -1;
            }
        });
        reachOffer();
        press(LEFT_SOFT);
        waitForState(74);
        assertFalse(MainGame.storyUnlocked);
        assertEquals(0, Display2.readInt(0x4e1));

        setField(MainGame.class, "payment", new PaidPayService(game()));
        press(LEFT_SOFT);
        // FeeMode 0: the full version takes two paid SMS, the second offered by state 72.
        waitForState(72);
        press(DOWN, 8);
        press(LEFT_SOFT);
        waitForState(73);
        assertTrue(MainGame.storyUnlocked);
        assertEquals(1, Display2.readInt(0x4e1));
        assertEquals(2, Display2.readInt(0x4f1));
        assertEquals("", errors());
    }
}
