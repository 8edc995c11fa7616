/*
 * Caches one TileLayer per id, creating it on first lookup; ids must lie in 0 to 299.
 */
package game;

public final class SpriteBank {
    public static TileLayer[] sprites = new TileLayer[300];

    public static int indexOf(int id) {
        if (sprites[id] == null) {
            sprites[id] = new TileLayer(true, id);
        }
        return id;
    }
}
