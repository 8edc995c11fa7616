package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import core.engine.pay.DefaultPayService;
import core.engine.pay.PayListener;

// Stand-in for the outside online game platform (ads, online challenge, leaderboard, QQ billing):
// it stays offline, shows nothing, and its billing answers every payment as failed.
public class NetPlatform {
    public boolean visible = false;
    public DefaultPayService billing;

    public NetPlatform(MIDlet midlet, Display display, Canvas canvas, int leftSoftKey, int rightSoftKey, int width, int height, int top, int bottom, NetListener listener) {
        billing = new DefaultPayService((PayListener) listener);
    }

    public int getStatus() {
        return 0;
    }

    public void showMessage(int type, String text) {
    }

    public void paint(Graphics g) {
    }

    public void paintOverlay(int screen, Graphics g) {
    }

    public void paintTop(Graphics g) {
    }

    public void paintBottom(Graphics g) {
    }

    public void onScreenChanged(int screen) {
    }

    public void openChallenge(int mode) {
    }

    public void openRanking(int mode) {
    }

    public void submitScore(int score) {
    }

    public void setLeaderboard(int board) {
    }
}
