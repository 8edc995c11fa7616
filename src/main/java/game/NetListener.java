/*
 * Callbacks for payment results, navigation, messages, loading and game flow, each taking at most
 * one argument.
 */
package game;

public interface NetListener {
    void onPayResult(int result);

    void openMenu();

    void finishStage();

    void showText(String message);

    void showNotice(String text);

    void setFlag(boolean enabled);

    void showLoading();

    void startGame();

    void resumeGame();

    void navigateTo(int screen);

    void resetInput();
}
