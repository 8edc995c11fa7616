/*
 * Loads one tile layer from a packed byte array or from a data stream, and draws its tiles through
 * ImageDrawer at a chosen origin, optionally mirrored, faded or as a silhouette. Both parsers fill
 * parallel per-tile arrays with a shared index. The stream form also reads a cell grid, and when
 * that grid comes as a sparse list it paints it once into mapImage. Each draw method stores its
 * position in drawX and drawY and walks the tiles from last to first. It skips type-1 tiles and
 * filters the rest by layer flag. Sprite sets are found by id through getSpriteSet.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.engine.gfx.ImageDrawer;
import core.engine.ui.Display2;
import core.engine.res.SpriteSheet;

public final class TileLayer {
    /**
     * Layer size, used as the mirror width, as the bounds passed to ImageDrawer and as the size of
     * mapImage.
     */
    protected int mapWidth;
    protected int mapHeight;

    // --- 瓦片属性 ---
    private int tileCount;
    /**
     * Low 12 bits of tileInfo: the frame index inside the tile's sprite set.
     */
    private int[] tileNumber;
    private int[] tileSetId;
    private int[] tileType;       // 1 = 跳过绘制
    /**
     * For example, 0x9005 gives number 5, flip 1 and type 1.
     */
    private int[] tileInfo;       // 低12位=编号，12-14位=翻转，最高位=类型

    // --- 坐标 ---
    private int[] tileX;
    private int[] tileY;

    // --- 翻转/变换 ---
    private int[] tileFlip;
    /**
     * Read as a signed byte, so a stored 0xFF becomes -1. Other values select tiles for
     * drawLayerByKind and drawLayerIndexed.
     */
    private int[] tileLayerFlags; // -1 = 常规瓦片

    // --- 动画 ---
    private int[] animIndex;
    private int[] animTick;
    private int[] animTimer;
    /**
     * Counts the tiles that carry an animation byte; only the stream parser adds to it.
     */
    private int animCount;

    // --- 渲染缓存 ---
    private Image mapImage;
    private boolean prebuilt;     // true = BIN 解析方式，false = stream 解析方式
    private int dataIndex;

    // --- 绘制临时 ---
    private int drawX;
    private int drawY;
    /**
     * Origin offset, read only by the binary parser; layers loaded from a stream keep 0.
     */
    private int offsetX;
    private int offsetY;

    // --- 格数 ---
    private int cellCount;
    private int cellWidth;
    private int cellHeight;
    private int columns;
    private int rows;
    /**
     * After the flip bits are masked off, this holds the low 12 bits.
     */
    private int[] cellTile;       // tile index, -1 = empty
    private int[] cellSetId;
    private int[] cellFlip;

    // --- 缓冲 ---
    private Graphics bufferGraphics;
    /**
     * Screen Graphics kept aside while Display2.graphics points at bufferGraphics during
     * pre-rendering.
     */
    private Graphics savedGraphics;

    // ============================================================
    // 静态辅助
    // ============================================================

    private static short readShort(byte[] data, int offset) {
        // Big-endian signed 16-bit read; the first byte is sign-extended, so bytes 0xFF 0x80 give
        // -128.
        return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
    }

    /**
     * Bytes 0xFF 0x80 give 65408 here.
     */
    private static int readWord(byte[] data, int offset) {
        // The unsigned value of readShort, as the stream path's readUnsignedShort reads it.
        return readShort(data, offset) & 0xFFFF;
    }

    /**
     * Ids 21 to 23 share the effect set. An unknown id prints a message and returns null, and
     * every caller in this class calls a method on the result straight away.
     */
    public static SpriteSheet getSpriteSet(int id) {
        switch (id) {
            case 1: return SceneRenderer.actorSprite;
            case 2: return SceneRenderer.enemySprite;
            case 3: return SceneRenderer.miscSprite;
            case 4: return SceneRenderer.gutSprite;
            case 21:
            case 22:
            case 23: return SceneRenderer.effectSprite;
            default:
                System.out.println("没有设置BIN序号！  " + id);
                return null;
        }
    }

    // ============================================================
    // 构造
    // ============================================================

    public TileLayer(boolean prebuilt, int dataIndex) {
        this.prebuilt = prebuilt;
        this.dataIndex = dataIndex;
        if (!this.prebuilt) {
            loadFromStream(this.dataIndex);
        } else {
            // The binary form reads from simpleSprite's shared array, starting at this entry's
            // offset.
            parseBinary(SceneRenderer.simpleSprite.getData(),
                    SceneRenderer.simpleSprite.getOffset(this.dataIndex));
        }
    }

    // ============================================================
    // 解析
    // ============================================================

    private void parseBinary(byte[] data, int offset) {
        try {
            int pos = offset;

            // Binary layout: a 9-byte header (count, width, height, offset X, offset Y) followed
            // by 8 bytes per tile, so 3 tiles take 33 bytes.
            tileCount = data[pos++] & 0xFF;
            mapWidth = readWord(data, pos); pos += 2;
            mapHeight = readWord(data, pos); pos += 2;
            offsetX = readShort(data, pos); pos += 2;
            offsetY = readShort(data, pos); pos += 2;

            tileNumber = new int[tileCount];
            tileSetId = new int[tileCount];
            tileType = new int[tileCount];
            tileInfo = new int[tileCount];
            tileLayerFlags = new int[tileCount];
            animTimer = new int[tileCount];
            animTick = new int[tileCount];
            tileX = new int[tileCount];
            tileY = new int[tileCount];
            animIndex = new int[tileCount];
            tileFlip = new int[tileCount];

            // This form has no animation byte and no cell grid, so animIndex stays -1 and
            // cellCount stays 0.
            for (int i = 0; i < tileCount; i++) {
                tileInfo[i] = readWord(data, pos); pos += 2;
                tileNumber[i] = tileInfo[i] & 0xFFF;
                tileFlip[i] = tileInfo[i] >> 12 & 7;
                tileType[i] = tileInfo[i] >> 15;

                tileSetId[i] = data[pos++] & 0xFF;
                tileLayerFlags[i] = data[pos++];
                animIndex[i] = -1;
                animTick[i] = 0;

                tileX[i] = readShort(data, pos); pos += 2;
                tileY[i] = readShort(data, pos); pos += 2;
            }
        } catch (Exception e) {
            // Truncated data throws inside the loop; the exception is printed and the arrays keep
            // whatever was filled so far.
            e.printStackTrace();
        }
    }

    /**
     * Stream layout: the same header without the offsets, per-tile records, then a cell section.
     */
    private void loadFromStream(int entryIndex) {
        try {
            DataInputStream dis = SceneRenderer.dataSprite.openStream(entryIndex);

            tileCount = dis.readUnsignedByte();
            mapWidth = dis.readUnsignedShort();
            mapHeight = dis.readUnsignedShort();

            tileInfo = new int[tileCount];
            tileSetId = new int[tileCount];
            tileType = new int[tileCount];
            tileLayerFlags = new int[tileCount];
            animTimer = new int[tileCount];
            animTick = new int[tileCount];
            tileX = new int[tileCount];
            tileY = new int[tileCount];
            animIndex = new int[tileCount];
            tileNumber = new int[tileCount];
            tileFlip = new int[tileCount];

            for (int i = 0; i < tileCount; i++) {
                tileInfo[i] = dis.readUnsignedShort();
                tileNumber[i] = tileInfo[i] & 0xFFF;
                tileFlip[i] = tileInfo[i] >> 12 & 7;
                tileType[i] = tileInfo[i] >> 15;

                tileSetId[i] = dis.readUnsignedByte();
                tileLayerFlags[i] = dis.readByte();
                animIndex[i] = -1;
                animTick[i] = 0;

                // A tile whose flag is not -1 carries one extra signed byte, its animation index,
                // making its record 9 bytes instead of 8.
                if (tileLayerFlags[i] != -1) {
                    animCount++;
                    animIndex[i] = dis.readByte();
                }

                tileX[i] = dis.readShort();
                tileY[i] = dis.readShort();
                animTimer[i] = 0;
            }

            // 读取格数据
            int cellDataLength = dis.readUnsignedShort();
            cellWidth = 0;
            cellHeight = 0;
            columns = 0;
            rows = 0;
            int mode = -1;

            if (cellDataLength > 0) {
                mode = 0;
                cellWidth = dis.readUnsignedByte();
                cellHeight = dis.readUnsignedByte();

                // Rounds up, so a width of 100 with 16-pixel cells gives 6 full columns plus 1
                // partial column, which is 7.
                columns = mapWidth / cellWidth;
                if (mapWidth % cellWidth != 0) columns++;
                rows = mapHeight / cellHeight;
                if (mapHeight % cellHeight != 0) rows++;
            }

            cellCount = columns * rows;
            cellTile = new int[cellCount];
            cellSetId = new int[cellCount];
            cellFlip = new int[cellCount];

            // Cells start empty (-1), so cells not listed in the sparse records are skipped when
            // painting.
            for (int i = 0; i < cellCount; i++) {
                cellTile[i] = -1;
            }

            if (mode == 0) {
                // Each sparse record is 5 bytes: cell index, packed tile and set id. An index at
                // or beyond cellCount throws, and the catch stops parsing.
                for (int i = 0; i < cellDataLength; i++) {
                    int cellIndex = dis.readUnsignedShort();
                    cellTile[cellIndex] = dis.readUnsignedShort();
                    // Cells keep 4 flip bits where tiles keep 3, so 0xA123 gives flip 10 and tile
                    // 0x123.
                    cellFlip[cellIndex] = cellTile[cellIndex] >> 12 & 0xF;
                    cellTile[cellIndex] &= 0xFFF;
                    cellSetId[cellIndex] = dis.readUnsignedByte();
                }

                // A mutable image of the full map size receives every non-empty cell once, so
                // drawAll can later draw the grid as one image.
                mapImage = Image.createImage(mapWidth, mapHeight);
                bufferGraphics = mapImage.getGraphics();

                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < columns; col++) {
                        if (cellTile[col + row * columns] != -1) {
                            // Display2.drawImage draws into Display2.graphics, so the buffer is
                            // swapped in for each cell and the screen Graphics is restored right
                            // after. drawY is still 0 during construction.
                            savedGraphics = Display2.graphics;
                            Display2.graphics = bufferGraphics;
                            Display2.drawImage(
                                    getSpriteSet(cellSetId[col + row * columns])
                                            .getFrame(cellTile[col + row * columns]),
                                    col * cellWidth,
                                    row * cellHeight + drawY,
                                    cellFlip[col + row * columns]);
                            Display2.graphics = savedGraphics;
                        }
                    }
                }
            } else {
                // Reached only when the cell count was 0. Columns and rows are then 0, so this
                // reads nothing; a 0xFFFF entry would mark an empty cell with no set byte.
                for (int i = 0; i < cellCount; i++) {
                    cellTile[i] = dis.readUnsignedShort();
                    if (cellTile[i] == 0xFFFF) {
                        cellTile[i] = -1;
                    } else {
                        cellFlip[i] = cellTile[i] >> 12 & 0xF;
                        cellTile[i] &= 0xFFF;
                        cellSetId[i] = dis.readUnsignedByte();
                    }
                }
            }

            // The stream is closed only on the success path.
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ============================================================
    // 绘制方法
    // ============================================================

    public final void drawLayerFrame(boolean unmirrored, int x, int y, int frameParam) {
        // Tiles are drawn from the highest index down, so lower indices end up on top. Type 1 and
        // non-regular tiles are skipped. With unmirrored false, the origin is mirrored to
        // mapWidth - offsetX and the last argument is 2 instead of 0.
        drawX = x;
        drawY = y;
        for (int i = tileCount - 1; i >= 0; i--) {
            if (tileType[i] == 1) continue;
            if (tileLayerFlags[i] != -1) continue;
            if (unmirrored) {
                // Frames here come from getFrameAlpha with a fixed 46. For the origin, with
                // mapWidth 64, offsetX 10 and x 100, the unmirrored origin is 90 and the mirrored
                // one is 100 - 54 = 46.
                ImageDrawer.draw(
                        getSpriteSet(tileSetId[i]).getFrameAlpha(tileNumber[i], 46),
                        tileX[i], tileY[i],
                        drawX - offsetX, drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 0);
            } else {
                ImageDrawer.draw(
                        getSpriteSet(tileSetId[i]).getFrameAlpha(tileNumber[i], 46),
                        tileX[i], tileY[i],
                        drawX - (mapWidth - offsetX), drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 2);
            }
        }
    }

    /**
     * Same selection as drawLayerFrame, only tiles with flag -1 that are not type 1, but with
     * plain frames.
     */
    public final void drawLayer(boolean unmirrored, int x, int y) {
        drawX = x;
        drawY = y;
        for (int i = tileCount - 1; i >= 0; i--) {
            if (tileType[i] == 1) continue;
            if (tileLayerFlags[i] != -1) continue;
            if (unmirrored) {
                ImageDrawer.draw(
                        getSpriteSet(tileSetId[i]).getFrame(tileNumber[i]),
                        tileX[i], tileY[i],
                        drawX - offsetX, drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 0);
            } else {
                ImageDrawer.draw(
                        getSpriteSet(tileSetId[i]).getFrame(tileNumber[i]),
                        tileX[i], tileY[i],
                        drawX - (mapWidth - offsetX), drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 2);
            }
        }
    }

    /**
     * Draws only tiles whose layer flag equals layerFlag. alpha is cut to a byte, so 300 becomes
     * 44.
     */
    public final void drawLayerByKind(boolean unmirrored, int x, int y, int layerFlag, int alpha) {
        // Passing -1 as layerFlag selects the same tiles as drawLayer.
        drawX = x;
        drawY = y;
        for (int i = tileCount - 1; i >= 0; i--) {
            if (tileType[i] == 1) continue;
            if (tileLayerFlags[i] != layerFlag) continue;
            if (unmirrored) {
                ImageDrawer.draw(
                        getSpriteSet(tileSetId[i]).getFrameAlpha(tileNumber[i], (byte) alpha),
                        tileX[i], tileY[i],
                        drawX - offsetX, drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 0);
            } else {
                ImageDrawer.draw(
                        getSpriteSet(tileSetId[i]).getFrameAlpha(tileNumber[i], (byte) alpha),
                        tileX[i], tileY[i],
                        drawX - (mapWidth - offsetX), drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 2);
            }
        }
    }

    /**
     * Same selection and origin as drawLayer, but each frame is passed through
     * SceneRenderer.toSilhouette before drawing.
     */
    public final void drawLayerPacked(boolean unmirrored, int x, int y, int param) {
        drawX = x;
        drawY = y;
        for (int i = tileCount - 1; i >= 0; i--) {
            if (tileType[i] == 1) continue;
            if (tileLayerFlags[i] != -1) continue;
            if (unmirrored) {
                ImageDrawer.draw(
                        SceneRenderer.toSilhouette(getSpriteSet(tileSetId[i]).getFrame(tileNumber[i])),
                        tileX[i], tileY[i],
                        drawX - offsetX, drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 0);
            } else {
                ImageDrawer.draw(
                        SceneRenderer.toSilhouette(getSpriteSet(tileSetId[i]).getFrame(tileNumber[i])),
                        tileX[i], tileY[i],
                        drawX - (mapWidth - offsetX), drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 2);
            }
        }
    }

    /**
     * Like drawLayerByKind with plain frames: only tiles whose layer flag equals layerFlag are
     * drawn.
     */
    public final void drawLayerIndexed(boolean unmirrored, int x, int y, int layerFlag) {
        // Passing -1 as layerFlag draws the same tiles as drawLayer.
        drawX = x;
        drawY = y;
        for (int i = tileCount - 1; i >= 0; i--) {
            if (tileType[i] == 1) continue;
            if (tileLayerFlags[i] != layerFlag) continue;
            if (unmirrored) {
                ImageDrawer.draw(
                        getSpriteSet(tileSetId[i]).getFrame(tileNumber[i]),
                        tileX[i], tileY[i],
                        drawX - offsetX, drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 0);
            } else {
                ImageDrawer.draw(
                        getSpriteSet(tileSetId[i]).getFrame(tileNumber[i]),
                        tileX[i], tileY[i],
                        drawX - (mapWidth - offsetX), drawY - offsetY,
                        mapWidth, mapHeight, tileFlip[i], 2);
            }
        }
    }

    /**
     * Draws the pre-rendered grid first (anchor 20 is TOP|LEFT) so the tiles sit on top of it.
     * Tiles are placed at the raw x and y without offsetX or offsetY and are never mirrored.
     */
    public final void drawAll(int x, int y) {
        drawX = x;
        drawY = y;
        if (mapImage != null) {
            Display2.graphics.drawImage(mapImage, drawX, drawY, 20);
        }
        for (int i = tileCount - 1; i >= 0; i--) {
            if (tileType[i] == 1) continue;
            if (tileLayerFlags[i] != -1) continue;
            ImageDrawer.draw(
                    getSpriteSet(tileSetId[i]).getFrame(tileNumber[i]),
                    tileX[i], tileY[i],
                    drawX, drawY,
                    mapWidth, mapHeight, tileFlip[i], 0);
        }
    }
}
