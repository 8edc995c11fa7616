package game;

/** Levels 5-9 of job 6: the world map reached from the title with the purchase made. */
public class LevelsBDriver extends LevelDriver {

    /** Title row 1, keep progress, then the map cursor moved from level 9 to the given level. */
    static void toMap(int level) throws Exception {
        // Levels 2-9 need the purchase, which the billing stand-in never grants: set as bought by
        // the test, with all levels open.
        MainGame.storyUnlocked = true;
        MainGame.unlockedLevel = 9;
        Actor.energy = 10; // as the purchase fills it (MainGame:367)
        press(FIRE);
        frames(5);
        press(LEFT);
        press(FIRE);
        waitForScreen(32);
        frames(15);
        press(LEFT, 9 - level);
    }
}
