/*
 * Loads a pack resource named after the sheet into one byte array and serves its entries as raw
 * bytes, streams or lazily decoded images. load builds a table of start offsets the first time any
 * accessor needs it. Decoded images, plus one alpha-adjusted copy per entry, are cached in arrays
 * that release drops while the raw bytes stay loaded. lastImage holds the result of the latest
 * getImage call.
 */
package core.engine.res;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet {

    public Image lastImage;

    private String name;
    private int count;
    private byte[] data;
    private int[] offsets;
    private Image[] images;
    private Image[] alphaImages;
    private int[] alphaLevels;

    /**
     * count fixes how many entries the sheet exposes; a negative count means it is taken from the
     * pack header.
     */
    public SpriteSheet(String name, int count, int cacheSize) {
        this.name = name;
        this.count = count;
    }

    public SpriteSheet(String name) {
        this(name, -1, 0);
    }

    /**
     * The pack holds an unsigned 16-bit entry count, one 32-bit length per entry, then all entry
     * bytes back to back. A missing resource leaves zero entries, so every entry reads as empty.
     */
    public void load() {
        if (data == null) {
            int n = 0;
            int[] lengths = new int[0];
            byte[] bytes = new byte[0];
            try {
                InputStream in = SpriteSheet.class.getResourceAsStream("/" + name + ".pak");
                if (in != null) {
                    DataInputStream dis = new DataInputStream(in);
                    n = dis.readUnsignedShort();
                    lengths = new int[n];
                    int total = 0;
                    for (int i = 0; i < n; i++) {
                        total += lengths[i] = dis.readInt();
                    }
                    bytes = new byte[total];
                    dis.readFully(bytes);
                    dis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (count < 0) {
                count = n;
            }
            // offsets holds count+1 running sums, so entry i spans offsets[i] to offsets[i+1];
            // entries past the header count get length zero. Example: lengths 76, 0, 3 give
            // offsets 0, 76, 76, 79.
            offsets = new int[count + 1];
            for (int i = 0; i < count; i++) {
                offsets[i + 1] = offsets[i] + (i < n ? lengths[i] : 0);
            }
            data = bytes;
        }
        // Checked apart from data so that after release the cache arrays are rebuilt without
        // rereading the resource.
        if (images == null) {
            images = new Image[count];
            alphaImages = new Image[count];
            alphaLevels = new int[count];
        }
    }

    public void release() {
        images = null;
        alphaImages = null;
        lastImage = null;
    }

    public Image getImage(int i) {
        load();
        // Cleared first so an out-of-range index leaves lastImage null instead of an older image.
        lastImage = null;
        if (i >= 0 && i < count) {
            // Empty entries are never decoded and give null; a decode failure is printed, also
            // gives null, and is retried on the next call since nothing was cached.
            if (images[i] == null && offsets[i + 1] > offsets[i]) {
                try {
                    images[i] = Image.createImage(data, offsets[i], offsets[i + 1] - offsets[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            lastImage = images[i];
        }
        return lastImage;
    }

    public Image getFrame(int i) {
        return getImage(i);
    }

    public Image getFrameAlpha(int i, int level) {
        Image img = getImage(i);
        if (img == null) {
            return null;
        }
        // One faded copy per entry is kept and rebuilt whenever a different level is requested, so
        // alternating two levels on one frame recomputes the pixels each time.
        if (alphaImages[i] == null || alphaLevels[i] != level) {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] rgb = new int[w * h];
            img.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int k = 0; k < rgb.length; k++) {
                // Only pixels with nonzero alpha take the new level, so fully transparent pixels
                // stay transparent; the level is masked to 0..255.
                if ((rgb[k] & 0xFF000000) != 0) {
                    rgb[k] = (level & 255) << 24 | rgb[k] & 0xFFFFFF;
                }
            }
            alphaImages[i] = Image.createRGBImage(rgb, w, h, true);
            alphaLevels[i] = level;
        }
        return alphaImages[i];
    }

    public byte[] getData() {
        load();
        return data;
    }

    /**
     * No range check here: valid indexes run 0 to count, and offset count is the total byte
     * length.
     */
    public int getOffset(int i) {
        load();
        return offsets[i];
    }

    public byte[] getData(int i) {
        load();
        // Out-of-range indexes give a fresh empty array instead of failing; in-range entries are
        // copied out, so callers may change the result freely.
        if (i < 0 || i >= count) {
            return new byte[0];
        }
        byte[] b = new byte[offsets[i + 1] - offsets[i]];
        System.arraycopy(data, offsets[i], b, 0, b.length);
        return b;
    }

    public DataInputStream openStream(int i) {
        return new DataInputStream(new ByteArrayInputStream(getData(i)));
    }
}
