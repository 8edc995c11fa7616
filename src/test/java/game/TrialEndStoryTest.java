package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14: after level 1 in the trial, a thank-you line and eight captioned pictures lead to the purchase offer. */
public class TrialEndStoryTest extends LevelDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void afterLevel1() throws Exception {
        // The tutorial won (long play): level 1 open on the map.
        MainGame.unlockedLevel = 1;
        press(FIRE);
        press(52);
        press(FIRE);
        waitForScreen(32);
        frames(12);
        enterLevel(21);
        // Level 1's boss beaten (long play): its finish flag, as the win sets it.
        Object s = get("rendererScene");
        SceneRenderer2.animTick2 = 0;
        setField(s, "levelFinished", Boolean.TRUE);
        waitForState(37);
        frames(10);
        assertEquals(false, SceneRenderer.textHidden);
        press(FIRE);
        assertEquals(true, SceneRenderer.textHidden);
        // Eight pictures of 47 ticks each.
        frames(4 * 47);
        assertEquals(37, StoryScreen.currentState);
        waitFor("the eighth picture", new Condition() {
            public boolean holds() {
                try {
                    return intField(MainGame.storyScreen, "storyIndex") == 7;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        waitForState(70);
        assertEquals(1, MainGame.payStage);
        assertEquals(21, MainGame.currentScreen);
        assertEquals("", errors());
    }
}
