/*
 * Shows one modal box at a time, a message, a timed toast or a two-label confirm, with all state
 * in static fields. paint must run once per frame: it reads Display2.keyCode, advances the timer,
 * may close the popup, and then draws it. Callers poll isShowing, isConfirmed and isCancelled; a
 * confirm stays showing after an answer until close or reset. fillPanel draws a translucent panel
 * with an image at each corner.
 */
package core.engine.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.engine.gfx.ImageDrawer;

public class Popup {

    private static final int MESSAGE = 1;
    private static final int TOAST = 2;
    private static final int CONFIRM = 3;

    /**
     * Zero means no popup; otherwise one of the three kind constants.
     */
    private static int kind;
    private static String text;
    private static String okLabel;
    private static String cancelLabel;
    private static int timer;
    private static int textColor;
    private static boolean confirmed;
    private static boolean cancelled;

    public static void init() {
        reset();
    }

    public static void reset() {
        kind = 0;
        confirmed = cancelled = false;
    }

    public static void close() {
        kind = 0;
    }

    public static boolean isShowing() {
        return kind != 0;
    }

    public static boolean isConfirmed() {
        return confirmed;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    private static void show(int k, String msg, int time, int color) {
        kind = k;
        text = msg;
        // A negative time selects 30 frames; confirms pass -1 but never count down.
        timer = time < 0 ? 30 : time;
        textColor = color;
        confirmed = cancelled = false;
        // Clears the current frame's key so the press that opened the popup cannot also dismiss or
        // answer it.
        Display2.keyCode = Display2.NO_KEY;
    }

    public static void showMessage(String msg, int time) {
        show(MESSAGE, msg, time, 0xFFFFFF);
    }

    public static void showToast(String msg, int time, int color) {
        show(TOAST, msg, time, color);
    }

    public static void showConfirm(String msg, String ok, String cancel) {
        okLabel = ok;
        cancelLabel = cancel;
        show(CONFIRM, msg, -1, 0xFFFFFF);
    }

    public static void paint(Graphics g) {
        if (kind == 0) {
            return;
        }
        int key = Display2.keyCode;
        if (kind == CONFIRM) {
            // Keys -6, -5 and 53 confirm and -7 cancels; the flags are not cleared here, so
            // presses on later frames can set both.
            if (key == -6 || key == -5 || key == 53) {
                confirmed = true;
            } else if (key == -7) {
                cancelled = true;
            }
        } else if (--timer <= 0 || kind == MESSAGE && key != Display2.NO_KEY) {
            kind = 0;
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(10, 135, 220, 50);
        g.setColor(0xFFFFFF);
        g.drawRect(10, 135, 219, 49);
        g.setColor(textColor);
        g.drawString(text, 120, 150, Graphics.TOP | Graphics.HCENTER);
        if (kind == CONFIRM) {
            g.setColor(0xFFFFFF);
            g.drawString(okLabel, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(cancelLabel, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static void fillPanel(Graphics g, Image img, int rgb, int alpha, int x, int y, int w, int h) {
        // fillRectAlpha draws through Display2.graphics, so that field points at g for the call
        // and is restored afterwards.
        Graphics saved = Display2.graphics;
        Display2.graphics = g;
        ImageDrawer.fillRectAlpha(x, y, w, h, rgb, alpha);
        Display2.graphics = saved;
        if (img != null) {
            int iw = img.getWidth();
            int ih = img.getHeight();
            // One corner image fills all four corners: as is at top left, mirrored at top right,
            // flipped vertically at bottom left and turned 180 degrees at bottom right, each
            // anchored on its own corner.
            g.drawRegion(img, 0, 0, iw, ih, 0, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(img, 0, 0, iw, ih, 2, x + w, y, Graphics.TOP | Graphics.RIGHT);
            g.drawRegion(img, 0, 0, iw, ih, 1, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
            g.drawRegion(img, 0, 0, iw, ih, 3, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
