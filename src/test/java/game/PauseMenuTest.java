/*
 * Enters the tutorial, then reopens the pause menu to pick each item in turn by moving its cursor,
 * waiting between steps on scene flags read by reflection. Resume closes the overlay, volume and
 * help open panels that the right soft key closes, the online item reaches a stubbed platform, and
 * main menu needs a left-soft press before the title returns. Each step relies on the state the
 * one before leaves.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.ui.Display2;

/** Job 7: the pause menu of a level (the tutorial, screen 20): resume, volume, help, online challenge, main menu. */
public class PauseMenuTest extends GameDriver {

    /**
     * Stays -1 until the stubbed openChallenge stores the mode it is given; the online-challenge
     * wait polls it.
     */
    static int challengeMode = -1;

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /** Enters the tutorial from the map; its opening lines refuse the pause key; advances them until the level takes it. */
    static void enterTutorial() throws Exception {
        press(FIRE);
        waitForScreen(31);
        frames(20);
        press(RIGHT_SOFT);
        waitForScreen(32);
        frames(10);
        press(FIRE);
        waitForScreen(20);
        waitFor("level loaded", new Condition() {
            public boolean holds() {
                return MainGame.loadProgress >= 60;
            }
        });
        frames(5);
        // The opening lines are still running, so the pause key below must leave pauseOverlay
        // false.
        assertFalse(MainGame.outsideCutscene);
        press(LEFT_SOFT);
        assertEquals(false, get("pauseOverlay"));
        // Presses 5 at most 60 times, stopping once the cutscene is over and loading has reached
        // 60.
        for (int i = 0; i < 60 && !(MainGame.outsideCutscene && getInt("loadProgress") >= 60); i++) {
            press(FIRE);
        }
    }

    static void openPause(int item) throws Exception {
        press(LEFT_SOFT);
        waitFor("pause menu", new Condition() {
            public boolean holds() {
                try {
                    // The pause counts as open only after sceneTimer passes 16 with the overlay
                    // on; a failed reflective read counts as not yet.
                    return getInt("sceneTimer") > 16 && (Boolean) get("pauseOverlay");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertEquals(1, MainGame.pausePhase);
        // This is the signed distance from the cursor: at 1, item 4 gives three DOWN presses, and
        // at 5, item 2 gives three UP presses.
        int moves = item - getInt("menuCursor");
        press(moves < 0 ? UP : DOWN, Math.abs(moves));
        assertEquals(item, getInt("menuCursor"));
        press(FIRE);
    }

    static void waitFlag(final String name, final boolean value) throws Exception {
        waitFor(name + " " + value, new Condition() {
            public boolean holds() {
                try {
                    return get(name).equals(Boolean.valueOf(value));
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void pauseMenuItems() throws Exception {
        enterTutorial();
        openPause(1);
        waitFlag("pauseOverlay", false);
        assertEquals(0, MainGame.pausePhase);

        openPause(3);
        waitFlag("volumeShown", true);
        frames(15);
        press(LEFT);
        assertEquals(54, Display2.volume);
        press(RIGHT_SOFT);
        waitFlag("volumeShown", false);
        waitFlag("confirmPending", false);
        assertTrue((Boolean) get("pauseOverlay"));

        openPause(4);
        waitFlag("helpShown", true);
        frames(15);
        press(RIGHT);
        assertEquals(1, getInt("menuSelection"));
        press(RIGHT_SOFT);
        waitFlag("helpShown", false);

        // The stub's openChallenge only records the mode, so the item's effect can be checked
        // without the real platform.
        MainGame.adView = new NetPlatform(null, null, null, -6, -7, 240, 320, 28, 64, null) {
            public void openChallenge(int mode) {
                challengeMode = mode;
            }
        };
        openPause(5);
        waitFor("online challenge", new Condition() {
            public boolean holds() {
                return challengeMode == 1;
            }
        });

        openPause(2);
        assertEquals(20, MainGame.currentScreen);
        press(LEFT_SOFT);
        waitForScreen(2);
        assertEquals(false, get("pauseOverlay"));
        assertEquals("", errors());
    }
}
