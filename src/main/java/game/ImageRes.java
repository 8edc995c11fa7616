/*
 * Tracks a phase and frame counter for a screen; paint counts frames and asks MainGame to draw its
 * start prompt while phase is 0, SceneRenderer.inRange(20, 29, ...) holds for the current screen
 * and loading has reached 60. isReady reads the last constructed instance, so one must exist
 * first.
 */
package game;

public final class ImageRes {
    private static ImageRes instance;
    private MainGame game;
    public int counter;
    public int phase;

    public ImageRes(MainGame game) {
        this.game = game;
        instance = this;
    }

    public static boolean isReady() {
        return instance.phase == 1;
    }

    public final void onLeave() {
    }

    public final void onEnter() {
        counter = 0;
        phase = 0;
    }

    public final void paint() {
        counter++;
        if (phase == 0 && SceneRenderer.inRange(20, 29, MainGame.currentScreen) && MainGame.loadProgress >= 60) {
            game.drawStartPrompt();
        }
    }
}
