/*
 * Wraps a TileLayer loaded from a data id, takes its map size, and draws it with the camera
 * position as offset.
 */
package game;

public final class Camera {
    public int x;
    public int y;
    public int width;
    public int height;
    public int columns;
    public int speed;
    public int[] tiles;
    private TileLayer layer;

    public Camera(int kind, int dataId, int attrId, int sub) {
        layer = new TileLayer(false, dataId);
        width = layer.mapWidth;
        height = layer.mapHeight;
        byte[] attr = attrId < 0 ? null : SceneRenderer.attrSprite.getData(attrId);
        // An attribute entry gives a big-endian 16-bit column count, a 16-bit row count and one
        // unsigned byte per cell; without one the grid has 8-pixel cells rounded up, e.g. a
        // 100-pixel-wide map gets 13 columns, and all cells stay zero.
        columns = attr == null ? (width + 7) / 8 : (attr[0] & 0xFF) << 8 | attr[1] & 0xFF;
        tiles = new int[columns * (attr == null ? (height + 7) / 8 : (attr[2] & 0xFF) << 8 | attr[3] & 0xFF)];
        for (int i = 0; attr != null && i < tiles.length; i++) {
            tiles[i] = attr[4 + i] & 0xFF;
        }
    }

    public final void update() {
    }

    public final void draw() {
        layer.drawAll(x, y);
    }

    public final void drawLayer(int flag) {
        layer.drawLayerIndexed(true, x, y, flag);
    }
}
