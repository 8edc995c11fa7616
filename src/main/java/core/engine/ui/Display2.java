/*
 * Runs the game on a full-screen canvas: run creates a 240 by 320 off-screen buffer, loads
 * resources, then loops forever updating and painting MainGame into the buffer and copying it to
 * the screen about every 80 ms. Key events from the UI thread are queued, published to the static
 * key fields for exactly one frame by nextFrame and cleared by endFrame, while heldKey and
 * keyStates track keys still down. The class also holds shared drawing helpers, a bounded random
 * helper, WAV playback through a single Player, and a 96-byte save area mirrored to a record
 * store.
 */
package core.engine.ui;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import game.MainGame;

public class Display2 extends Canvas implements Runnable {

    /**
     * Sentinel meaning no key, held by every per-frame key field between presses.
     */
    public static final int NO_KEY = 268435455;

    /**
     * Target of all static draw helpers; run resets it to screenGraphics each frame, so code that
     * points it elsewhere affects only the current frame.
     */
    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static Font font;
    public static int fontHeight;

    public static int keyCode = NO_KEY;
    public static int pressedKey = NO_KEY;
    public static int heldKey = NO_KEY;
    public static int gameAction = NO_KEY;
    public static int actionCode = NO_KEY;
    public static int lastKey = NO_KEY;
    /**
     * One bit per key, its index from MainGame.keyToIndex, set on press and cleared on release.
     */
    public static int keyStates;
    public static int color;
    public static int currentColor;
    public static int currentFillColor;

    /**
     * Playback level where 80 maps to full volume; zero disables sound.
     */
    public static int volume = 80;

    private static boolean inputEnabled = true;
    /**
     * Holds the latest press until the game thread's next nextFrame; a second press within one
     * frame replaces the first.
     */
    private static int queuedKey = NO_KEY;
    private static Display2 canvas;
    private static Image buffer;
    private static Player player;
    private static RecordStore store;
    /**
     * In-memory copy of the save record; readIndexed and writeIndexed touch only this array, and
     * flush writes it to the store.
     */
    private static byte[] records = new byte[96];
    private MainGame game;
    private static java.util.Random rnd = new java.util.Random();

    public Display2() {
        canvas = this;
        setFullScreenMode(true);
        game = new MainGame(this);
    }

    public void run() {
        buffer = Image.createImage(240, 320);
        graphics = screenGraphics = buffer.getGraphics();
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        // Loads resource stages 0, 10, 20 and 30 in that order before the first screen is chosen.
        for (int i = 0; i <= 30; i += 10) {
            game.loadResources(i);
        }
        MainGame.goToScreen(2);
        while (true) {
            long start = System.currentTimeMillis();
            try {
                // Publishing the queued key before the update means every part of this frame sees
                // the same key value.
                nextFrame();
                // Restored each frame because other code swaps Display2.graphics for its own
                // target.
                graphics = screenGraphics;
                graphics.setClip(0, 0, 240, 320);
                game.updateScreen();
                game.paintGame(graphics);
                repaint();
                serviceRepaints();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Runs even after a failed frame, so a press never carries into the next frame.
            endFrame();
            // Aims for 80 ms per frame but always sleeps at least 10 ms: a 75 ms frame sleeps 10,
            // a 30 ms frame sleeps 50.
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    static void nextFrame() {
        // Copies the single queued press into all five per-frame fields and empties the queue, so
        // each press is seen in one frame only.
        keyCode = pressedKey = gameAction = actionCode = lastKey = queuedKey;
        queuedKey = NO_KEY;
    }

    static void endFrame() {
        keyCode = pressedKey = gameAction = actionCode = lastKey = NO_KEY;
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void showNotify() {
        MainGame.onResume();
    }

    public void hideNotify() {
        // Sound stops whenever the canvas is hidden and is not restarted by showNotify.
        game.onPause();
        stopSound();
    }

    public static void refresh() {
        if (canvas != null) {
            canvas.setFullScreenMode(true);
            canvas.repaint();
        }
    }

    protected void keyPressed(int key) {
        // While disabled, presses are dropped entirely, touching neither heldKey, keyStates nor
        // the queue; releases still clear their bits.
        if (!inputEnabled) {
            return;
        }
        heldKey = key;
        keyStates |= 1 << MainGame.keyToIndex(key);
        queuedKey = key;
    }

    protected void keyReleased(int key) {
        // heldKey is cleared only when the released key is the one last pressed, so releasing an
        // older key keeps the newer one held.
        if (heldKey == key) {
            heldKey = NO_KEY;
        }
        keyStates &= ~(1 << MainGame.keyToIndex(key));
    }

    public static void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    // drawing

    public static void drawImage(Image img, int x, int y, int t) {
        drawAnchored(img, x, y, Graphics.TOP | Graphics.LEFT, t);
    }

    public static void drawFlipped(Image img, int x, int y, int t) {
        drawAnchored(img, x, y, Graphics.TOP | Graphics.LEFT, t);
    }

    public static void drawTransformed(Image img, int x, int y, int t) {
        drawAnchored(img, x, y, Graphics.TOP | Graphics.LEFT, t);
    }

    public static void drawMirrored(Image img, int x, int y, int t) {
        drawAnchored(img, x, y, Graphics.TOP | Graphics.LEFT, t);
    }

    public static void drawAnchored(Image img, int x, int y, int anchor, int t) {
        if (img != null) {
            // Transforms are masked to the eight MIDP values, and a null image draws nothing.
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t & 7, x, y, anchor);
        }
    }

    public static void drawImageFlip(Image img, int x, int y, int anchor, int t) {
        drawAnchored(img, x, y, anchor, t);
    }

    public static void drawStrip(Image img, int x, int y, int anchor, int t) {
        drawAnchored(img, x, y, anchor, t);
    }

    public static void drawTransformed(Image img, int x, int y, int anchor, int t) {
        drawAnchored(img, x, y, anchor, t);
    }

    public static void drawMirrored(Image img, int x, int y, int anchor, int t) {
        drawAnchored(img, x, y, anchor, t);
    }

    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h) {
        if (img != null) {
            graphics.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void clear(int rgb) {
        // Resets the clip first so the fill always covers the whole 240 by 320 buffer.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void fillScreen(int rgb) {
        clear(rgb);
    }

    public static void clear() {
        clear(0);
    }

    // random

    public static int random(int min, int max) {
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        // The unsigned shift makes the sample non-negative before the modulo, giving min to max
        // inclusive; swapped bounds are reordered first, so (-20, -50) yields -50 to -20.
        return min + (rnd.nextInt() >>> 1) % (max - min + 1);
    }

    public static int randomInt(int min, int max) {
        return random(min, max);
    }

    public static int randomRange(int min, int max) {
        return random(min, max);
    }

    public static int randomBetween(int min, int max) {
        return random(min, max);
    }

    public static int randomInclusive(int min, int max) {
        return random(min, max);
    }

    // sound

    public static void playClip(SoundClip clip) {
        play(clip, true);
    }

    public static void play(SoundClip clip, boolean loop) {
        // There is only one player, so starting a clip always stops the previous one; with volume
        // 0 the method stops sound and returns.
        stopSound();
        if (volume == 0) {
            return;
        }
        try {
            InputStream in = Display2.class.getResourceAsStream("/" + clip.code + ".wav");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            if (loop) {
                // A loop count of -1 makes the player repeat without end.
                player.setLoopCount(-1);
            }
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                // Scales to the control's 0 to 100 range, e.g. volume 80 gives 100 and 40 gives
                // 50.
                vc.setLevel(volume * 100 / 80);
            }
            player.start();
        } catch (Exception e) {
            // A failed load or start leaves no player, so stopSound has nothing to close.
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    // record store: key = (offset into records << 4) | width in bytes

    public static void init() {
        try {
            // Opens or creates the store and copies record 1 over the save area, truncating a
            // longer record and leaving bytes past a shorter one unchanged.
            store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                if (data != null) {
                    System.arraycopy(data, 0, records, 0, Math.min(data.length, records.length));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeIndexed(int v, int key, int idx) {
        // Writes the low w bytes of v big-endian at offset plus idx times w, so the entries of one
        // key form an array. Example: key 146 is offset 9, width 2, and idx 3 writes bytes 15 and
        // 16.
        int w = key & 15;
        int pos = (key >> 4) + idx * w;
        for (int i = w - 1; i >= 0; i--) {
            records[pos + i] = (byte) v;
            v >>= 8;
        }
    }

    public static int readIndexed(int key, int idx) {
        int w = key & 15;
        int pos = (key >> 4) + idx * w;
        int v = 0;
        for (int i = 0; i < w; i++) {
            v = v << 8 | records[pos + i] & 255;
        }
        // Shifts the w-byte value to the top and back arithmetically to sign-extend it: a width-1
        // byte 0xFE reads as -2, and width 4 needs no shift.
        return v << 32 - 8 * w >> 32 - 8 * w;
    }

    public static void saveRecord(int v, int key, int idx) {
        writeIndexed(v, key, idx);
    }

    public static int loadRecord(int key, int idx) {
        return readIndexed(key, idx);
    }

    public static void writeByte(byte v, int key) {
        writeIndexed(v, key, 0);
    }

    public static void writeInt(int v, int key) {
        writeIndexed(v, key, 0);
    }

    public static byte readInt(int key) {
        // Reads any key as a single signed byte whatever its width.
        return (byte) readIndexed(key, 0);
    }

    public static void flush() {
        if (store == null) {
            return;
        }
        try {
            // The store's first added record gets id 1, which init reads back; later flushes
            // overwrite it in place.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, records, 0, records.length);
            } else {
                store.addRecord(records, 0, records.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void flushRecords() {
        flush();
    }
}
