/*
 * Draws images onto the shared Display2.graphics target, either whole with a transform or as a
 * source region, and fills a rectangle with a translucent colour. Every method reads
 * Display2.graphics at call time, so a caller that swaps that field (as Popup.fillPanel does)
 * redirects these draws too. The image drawing methods skip null images, here or in the Display2
 * helper they delegate to.
 */
package core.engine.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.engine.ui.Display2;

public class ImageDrawer {

    /**
     * Each entry is the transform used in place of t when a tile is mirrored; entries pair up (0
     * and 2, 1 and 3, 4 and 5, 6 and 7), so mirroring twice gives back the original transform.
     */
    private static final int[] MIRROR = { 2, 3, 0, 1, 5, 4, 7, 6 };

    public static void init() {
    }

    public static void draw(Image img, int tileX, int tileY, int originX, int originY, int mapW, int mapH, int t, int mirror) {
        if (img == null) {
            return;
        }
        // Masking keeps t within the eight MIDP transforms, so the width test and the MIRROR
        // lookup below stay in range.
        t &= 7;
        int x = originX + tileX;
        if (mirror == 2) {
            // Mirroring reflects the tile across the map width; transforms 4 to 7 turn the image a
            // quarter turn, so its drawn width is its height. Example: originX 0, mapW 240, tileX
            // 16 and a 32-pixel-wide image with t 0 give x = 240 - 16 - 32 = 192.
            x = originX + mapW - tileX - (t < 4 ? img.getWidth() : img.getHeight());
            t = MIRROR[t];
        }
        Display2.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, originY + tileY, Graphics.TOP | Graphics.LEFT);
    }

    public static void draw(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        if (img != null) {
            Display2.graphics.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
        }
    }

    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        draw(img, x, y, sx, sy, w, h, anchor);
    }

    public static void drawPart(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        draw(img, x, y, sx, sy, w, h, anchor);
    }

    public static void drawImageRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        draw(img, x, y, sx, sy, w, h, anchor);
    }

    public static void drawMirrored(Image img, int x, int y, int sx, int sy, int w, int h, int t) {
        if (img != null) {
            Display2.graphics.drawRegion(img, sx, sy, w, h, t, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImage(Image img, int x, int y, int t) {
        Display2.drawImage(img, x, y, t);
    }

    public static void fillRectAlpha(int x, int y, int w, int h, int rgb, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        // Alpha goes in the top byte above the low 24 colour bits, e.g. alpha 128 and rgb 0x123456
        // give 0x80123456.
        int argb = alpha << 24 | rgb & 0xFFFFFF;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // One prepared row is blended h times, one scan line per call, so the buffer is only w
        // ints long whatever the height.
        for (int j = 0; j < h; j++) {
            Display2.graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
