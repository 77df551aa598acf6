package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Updatable, Runnable, ScreenSize {
    private static boolean paused = false;
    static int frameCount;
    private static long lastTickTime;
    private static Image bufferImage;
    private static Graphics screenGraphics;
    private static Graphics backGraphics;
    private static long startTime = 0L;
    private static long pauseTime = 0L;
    private static byte gameState = 0;
    private static byte nextGameState = 6;
    private static int currentSlot;
    private static int[] entryOffsets;
    private static byte[][] entryData;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static int currentEntry;
    private static byte[] slotBuffer;
    private static int slotPosition;
    private static byte[][] slotBuffers = new byte[4][];
    private static int[] slotPositions = new int[4];
    private static int bufferTilesX;
    private static int bufferTilesY;
    private static int bufferWidth;
    private static int bufferHeight;
    static int cameraX;
    static int cameraY;
    private static boolean bufferInvalid;
    private static int bufferTileX;
    private static int bufferTileY;
    private static int bufferWrapX;
    private static int bufferWrapY;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static byte[] visitFlags;
    private static int visitFlagCount;
    private static int resultX;
    private static int resultY;
    private static int positionX;
    private static int positionY;
    private static int destinationX;
    private static int destinationY;
    static Actor[] actors;
    static int actorCount;
    private static short[] tileIds;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    static Sprite[] sprites;
    private static short[] tileFrames;
    private static byte[] tileMap;
    private static int mapTilesWide;
    private static int mapTilesHigh;
    private static int tileSetIndex;
    private static int[] overlayBuffer;
    private static int[] tileBuffer;
    private static int[][] palettes;
    private static short overlayCount;
    public static short[] overlayData;
    private static int overlayFillColor;
    private static int overlayOffsetX;
    private static int overlayOffsetY;
    private static int lastOverlayPalette;
    private static int lastOverlayAlpha;

    // A negative slot means reading straight from the open resource stream.
    public static void selectSlot(int slot) {
        // Reselecting the current slot returns early, so its position is not saved again.
        if (slot == currentSlot) {
            return;
        }
        // The outgoing slot's buffer and position are saved, so a later selectSlot resumes where
        // reading stopped.
        if (currentSlot >= 0) {
            slotBuffers[currentSlot] = slotBuffer;
            slotPositions[currentSlot] = slotPosition;
        }
        if (slot < 0) {
            slotBuffer = null;
            slotPosition = 0;
        } else {
            slotBuffer = slotBuffers[slot];
            slotPosition = slotPositions[slot];
        }
        currentSlot = slot;
    }

    public static int getCurrentSlot() {
        return currentSlot;
    }

    // Header: entry count, width of the size fields in bytes, then one size per entry.
    private static int openResource(String path, int mode) {
        try {
            // Slot -1 makes readBytes pull from the stream while preloading entries.
            selectSlot(-1);
            resourceStream = path.getClass().getResourceAsStream(path);
            int count = resourceStream.read();
            int sizeBytes = resourceStream.read();
            entryOffsets = new int[count + 1];
            if (count > 0) {
                entryData = new byte[count][];
            }
            // Example header: count 3, sizeBytes 2 and sizes 10, 20, 5 give entryOffsets 8, 18,
            // 38, 43, and getEntrySize(1) is 20.
            int offset = 2 + (count << 1);
            streamPosition = offset;
            currentEntry = 0;
            entryOffsets[0] = offset;
            for (int i = 1; i <= count; i++) {
                int size = resourceStream.read();
                if (sizeBytes > 1) {
                    size |= (resourceStream.read() & 0xff) << 8;
                }
                if (sizeBytes > 2) {
                    size |= (resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24;
                }
                offset += size;
                entryOffsets[i] = offset;
            }
            // Mode 1 preloads every entry into entryData. Mode 3 leaves the stream open for
            // seekEntry, and every other mode closes it. The return is 0 on success and -1 on any
            // exception.
            if (mode == 1) {
                for (int i = 0; i < count; i++) {
                    entryData[i] = readBytes(getEntrySize(i), (byte[]) null, 0);
                }
            }
            if (mode != 3) {
                resourceStream.close();
                resourceStream = null;
            }
            return 0;
        } catch (Exception exception) {
            return -1;
        }
    }

    private static void closeResource() {
        try {
            entryOffsets = null;
            entryData = null;
            streamPosition = 0;
            // currentEntry -1 marks that no entry is positioned.
            currentEntry = -1;
            if (resourceStream != null) {
                resourceStream.close();
            }
        } catch (Exception exception) {
            // the stream is dropped either way
        } finally {
            // The stream is dropped even when close throws.
            resourceStream = null;
        }
        System.gc();
    }

    public static int getEntrySize(int index) {
        return entryOffsets[index + 1] - entryOffsets[index];
    }

    private static void seekEntry(int index) throws IOException {
        // streamPosition counts the bytes consumed by the read methods, so the skip is the gap up
        // to the entry start.
        int skip = entryOffsets[index] - streamPosition;
        streamPosition = entryOffsets[index];
        if (skip > 0) {
            resourceStream.skip(skip);
        }
        currentEntry = index;
    }

    public static byte readByte() {
        try {
            if (currentSlot < 0) {
                // Every stream read advances streamPosition by the bytes it takes, which keeps
                // seekEntry's arithmetic valid.
                streamPosition++;
                return (byte) resourceStream.read();
            }
            return slotBuffer[slotPosition++];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void writeByte(byte value) {
        slotBuffer[slotPosition++] = value;
    }

    public static short readShort() {
        try {
            if (currentSlot < 0) {
                streamPosition += 2;
                // Values are little-endian, the same order writeShort uses.
                int value = resourceStream.read() & 0xff;
                value |= (resourceStream.read() & 0xff) << 8;
                return (short) value;
            }
            int value = slotBuffer[slotPosition++] & 0xff;
            value |= (slotBuffer[slotPosition++] & 0xff) << 8;
            return (short) value;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void writeShort(short value) {
        slotBuffer[slotPosition++] = (byte) value;
        slotBuffer[slotPosition++] = (byte) (value >> 8);
    }

    public static int readInt() {
        try {
            int value;
            if (currentSlot < 0) {
                streamPosition += 4;
                value = resourceStream.read() & 0xff;
                value |= (resourceStream.read() & 0xff) << 8;
                value |= (resourceStream.read() & 0xff) << 16;
                value |= (resourceStream.read() & 0xff) << 24;
                return value;
            }
            value = slotBuffer[slotPosition++] & 0xff;
            value |= (slotBuffer[slotPosition++] & 0xff) << 8;
            value |= (slotBuffer[slotPosition++] & 0xff) << 16;
            value |= (slotBuffer[slotPosition++] & 0xff) << 24;
            return value;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static byte[] readBytes(int length, byte[] buffer, int reserved) {
        try {
            if (length > 0) {
                // A null buffer is allocated to length. When length is 0 or less, the given
                // buffer, possibly null, comes back unchanged.
                if (buffer == null) buffer = new byte[length];
                if (currentSlot < 0) {
                    streamPosition += length;
                    resourceStream.read(buffer, 0, length);
                } else {
                    System.arraycopy(slotBuffer, slotPosition, buffer, 0, length);
                    slotPosition += length;
                }
            }
            return buffer;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static short[] readShorts(int length, short[] buffer, int reserved) {
        try {
            if (length > 0) {
                // A new array is always allocated when length is positive. The passed buffer is
                // returned only when length is 0 or less.
                buffer = new short[length];
                if (currentSlot < 0) {
                    streamPosition += length << 1;
                    for (int i = 0; i < length; i++) {
                        buffer[i] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        buffer[i] = readShort();
                    }
                }
            }
            return buffer;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void attachSlot(int slot, byte[] buffer, int reserved) {
        // The previous slot's state is saved before the new buffer becomes current at position 0.
        if (currentSlot >= 0) {
            slotBuffers[currentSlot] = slotBuffer;
            slotPositions[currentSlot] = slotPosition;
        }
        slotBuffers[slot] = buffer;
        slotPositions[slot] = 0;
        slotBuffer = buffer;
        slotPosition = 0;
        currentSlot = slot;
    }

    public static void releaseSlot() {
        // Drops the current slot's buffer and saved position. currentSlot itself is left as it is.
        slotBuffers[currentSlot] = null;
        slotPositions[currentSlot] = 0;
        slotBuffer = null;
        slotPosition = 0;
    }

    // The tile buffer is a ring: bufferWrapX/Y is the buffer cell that holds map tile bufferTileX/Y.
    private static void scrollBuffer() {
        // The X pass runs before the Y pass. redrawRows reads bufferWrapX and bufferTileX, so rows
        // exposed by a vertical move are drawn with the new horizontal mapping, which covers the
        // newly exposed corner. redrawColumns reads the Y mapping, which has not moved yet.
        if (!bufferInvalid) {
            // offsetX is the camera position relative to the left edge of the buffered area. A
            // negative value needs ceil(-offsetX/40) new columns: -1 gives 1, -40 gives 1 and -41
            // gives 2.
            int offsetX = cameraX - bufferTileX * 40;
            if (offsetX < 0) {
                int columns = (39 - offsetX) / 40;
                // A jump of a whole buffer width or more would repaint every cell anyway, so the
                // full rebuild below is used instead.
                if (columns >= bufferTilesX) {
                    bufferInvalid = true;
                } else {
                    bufferWrapX -= columns;
                    bufferTileX -= columns;
                    // The step has crossed cell 0, so the new tiles split around the ring. With
                    // bufferTilesX 8, bufferWrapX 1 and 3 columns, bufferWrapX becomes -2 and
                    // wrapped is 1. Cell 0 gets tile bufferTileX+2, and cells 6 and 7 get
                    // bufferTileX and bufferTileX+1.
                    if (bufferWrapX < 0) {
                        int wrapped = columns + bufferWrapX;
                        if (wrapped != 0) {
                            redrawColumns(0, wrapped, bufferTileX - bufferWrapX);
                        }
                        bufferWrapX += bufferTilesX;
                        redrawColumns(bufferWrapX, columns - wrapped, bufferTileX);
                    } else {
                        redrawColumns(bufferWrapX, columns, bufferTileX);
                    }
                }
            } else if (offsetX > bufferWidth - ScreenSize.viewWidth) {
                // The right edge of the view has passed the buffer's right edge. With bufferWidth
                // - viewWidth at 80, an offsetX of 81 needs one column and 121 needs two.
                int columns = (offsetX - (bufferWidth - ScreenSize.viewWidth) + 39) / 40;
                if (columns >= bufferTilesX) {
                    bufferInvalid = true;
                } else {
                    // New columns are the tiles just past the old right edge, from bufferTileX +
                    // bufferTilesX on. With bufferTilesX 8, bufferWrapX 6 and 3 columns, overflow
                    // is 1. Cells 6 and 7 get tiles T+8 and T+9, and cell 0 gets T+10.
                    int overflow = bufferWrapX + columns - bufferTilesX;
                    if (overflow >= 0) {
                        redrawColumns(bufferWrapX, bufferTilesX - bufferWrapX, bufferTileX + bufferTilesX);
                        if (overflow != 0) {
                            redrawColumns(0, overflow, bufferTileX + bufferTilesX + bufferTilesX - bufferWrapX);
                        }
                        bufferWrapX = overflow;
                    } else {
                        redrawColumns(bufferWrapX, columns, bufferTileX + bufferTilesX);
                        bufferWrapX += columns;
                    }
                    bufferTileX += columns;
                }
            }
        }
        if (!bufferInvalid) {
            int offsetY = cameraY - bufferTileY * 40;
            if (offsetY < 0) {
                int rows = (39 - offsetY) / 40;
                if (rows >= bufferTilesY) {
                    bufferInvalid = true;
                } else {
                    bufferWrapY -= rows;
                    bufferTileY -= rows;
                    if (bufferWrapY < 0) {
                        int wrapped = rows + bufferWrapY;
                        if (wrapped != 0) {
                            redrawRows(0, wrapped, bufferTileY - bufferWrapY);
                        }
                        bufferWrapY += bufferTilesY;
                        redrawRows(bufferWrapY, rows - wrapped, bufferTileY);
                    } else {
                        redrawRows(bufferWrapY, rows, bufferTileY);
                    }
                }
            } else if (offsetY > bufferHeight - ScreenSize.viewHeight) {
                int rows = (offsetY - (bufferHeight - ScreenSize.viewHeight) + 39) / 40;
                if (rows >= bufferTilesY) {
                    bufferInvalid = true;
                } else {
                    int overflow = bufferWrapY + rows - bufferTilesY;
                    if (overflow >= 0) {
                        redrawRows(bufferWrapY, bufferTilesY - bufferWrapY, bufferTileY + bufferTilesY);
                        if (overflow != 0) {
                            redrawRows(0, overflow, bufferTileY + bufferTilesY + bufferTilesY - bufferWrapY);
                        }
                        bufferWrapY = overflow;
                    } else {
                        redrawRows(bufferWrapY, rows, bufferTileY + bufferTilesY);
                        bufferWrapY += rows;
                    }
                    bufferTileY += rows;
                }
            }
        }
        // On rebuild the buffer origin is clamped so the buffer does not run past the right or
        // bottom of the map. The wrap resets to 0, so cell i again holds tile bufferTileX + i.
        if (bufferInvalid) {
            bufferInvalid = false;
            bufferTileX = cameraX / 40;
            if (bufferTileX > mapTilesWide - bufferTilesX) bufferTileX = mapTilesWide - bufferTilesX;
            bufferTileY = cameraY / 40;
            if (bufferTileY > mapTilesHigh - bufferTilesY) bufferTileY = mapTilesHigh - bufferTilesY;
            bufferWrapX = 0;
            bufferWrapY = 0;
            drawTiles(0, 0, bufferTilesX, bufferTilesY, bufferTileX, bufferTileY);
        }
    }

    // Redraws the buffered tiles that cover the given pixel area of the map.
    private static void refreshArea(int x, int y, int width, int height) {
        // The pixel rectangle becomes a half-open tile range. With x 50 and width 40 it covers
        // columns 1 and 2, then it is clipped to the buffered tiles.
        int firstColumn = x / 40;
        int firstRow = y / 40;
        int endColumn = (x + width - 1) / 40 + 1;
        int endRow = (y + height - 1) / 40 + 1;
        if (firstColumn < bufferTileX) firstColumn = bufferTileX;
        if (endColumn > bufferTileX + bufferTilesX) endColumn = bufferTileX + bufferTilesX;
        if (endColumn - firstColumn <= 0) return;
        if (firstRow < bufferTileY) firstRow = bufferTileY;
        if (endRow > bufferTileY + bufferTilesY) endRow = bufferTileY + bufferTilesY;
        if (endRow - firstRow <= 0) return;
        // slotX is the ring cell of firstColumn and can run past bufferTilesX. The head part runs
        // from slotX to the end of the ring, and the tail part continues from wrappedSlotX. With
        // bufferTilesX 8, bufferWrapX 6, bufferTileX 10 and columns 11 to 13, cell 7 gets tile 11
        // and cells 0 and 1 get tiles 12 and 13.
        int slotX = firstColumn + bufferWrapX - bufferTileX;
        int wrappedSlotX = slotX - bufferTilesX;
        if (wrappedSlotX < 0) wrappedSlotX = 0;
        int columns = endColumn - firstColumn;
        int headColumns = bufferTilesX - slotX;
        if (headColumns > columns) headColumns = columns;
        int tailColumns = columns - headColumns;
        // headColumns goes negative when firstColumn already lies in the wrapped part. The tail
        // would then exceed columns, so it is held to columns and tailColumn becomes firstColumn.
        if (tailColumns > columns) tailColumns = columns;
        int tailColumn = firstColumn + columns - tailColumns;
        int slotY = firstRow + bufferWrapY - bufferTileY;
        int wrappedSlotY = slotY - bufferTilesY;
        if (wrappedSlotY < 0) wrappedSlotY = 0;
        int rows = endRow - firstRow;
        int headRows = bufferTilesY - slotY;
        if (headRows > rows) headRows = rows;
        int tailRows = rows - headRows;
        if (tailRows > rows) tailRows = rows;
        int tailRow = firstRow + rows - tailRows;
        if (headColumns > 0) {
            if (headRows > 0) drawTiles(slotX, slotY, headColumns, headRows, firstColumn, firstRow);
            if (tailRows > 0) drawTiles(slotX, wrappedSlotY, headColumns, tailRows, firstColumn, tailRow);
        }
        if (tailColumns > 0) {
            if (headRows > 0) drawTiles(wrappedSlotX, slotY, tailColumns, headRows, tailColumn, firstRow);
            if (tailRows > 0) drawTiles(wrappedSlotX, wrappedSlotY, tailColumns, tailRows, tailColumn, tailRow);
        }
    }

    private static void redrawColumns(int slotColumn, int count, int tileColumn) {
        // The Y wrap splits a buffer column. Cells 0 to bufferWrapY-1 hold the lower tiles, from
        // bufferTileY + bufferTilesY - bufferWrapY on, and the remaining cells hold tiles from
        // bufferTileY.
        if (bufferWrapY > 0) {
            drawTiles(slotColumn, 0, count, bufferWrapY, tileColumn, bufferTileY + bufferTilesY - bufferWrapY);
            drawTiles(slotColumn, bufferWrapY, count, bufferTilesY - bufferWrapY, tileColumn, bufferTileY);
            return;
        }
        drawTiles(slotColumn, 0, count, bufferTilesY, tileColumn, bufferTileY);
    }

    private static void redrawRows(int slotRow, int count, int tileRow) {
        // The same split as redrawColumns, with the X wrap dividing a buffer row.
        if (bufferWrapX > 0) {
            drawTiles(0, slotRow, bufferWrapX, count, bufferTileX + bufferTilesX - bufferWrapX, tileRow);
            drawTiles(bufferWrapX, slotRow, bufferTilesX - bufferWrapX, count, bufferTileX, tileRow);
            return;
        }
        drawTiles(0, slotRow, bufferTilesX, count, bufferTileX, tileRow);
    }

    private static void drawTiles(int slotX, int slotY, int columns, int rows, int tileX, int tileY) {
        renderTiles(slotX, slotY, columns, rows, tileX, tileY);
    }

    // Large blocks are split so the pixel buffers never exceed 19200 pixels.
    private static void renderTiles(int slotX, int slotY, int columns, int rows, int tileX, int tileY) {
        int width = columns * 40;
        int height = rows * 40;
        // Halving along the longer side repeats until a block fits. A 12x4 tile block (76800
        // pixels) becomes 6x4 (38400) and then 3x4 (19200). An odd count gives the extra tile to
        // the second half.
        if (width * height > 19200) {
            if (columns > rows) {
                renderTiles(slotX, slotY, columns >> 1, rows, tileX, tileY);
                renderTiles(slotX + (columns >> 1), slotY, columns - (columns >> 1), rows, tileX + (columns >> 1), tileY);
                return;
            }
            renderTiles(slotX, slotY, columns, rows >> 1, tileX, tileY);
            renderTiles(slotX, slotY + (rows >> 1), columns, rows - (rows >> 1), tileX, tileY + (rows >> 1));
            return;
        }
        // The tile layer starts at 0, so cells with tile 255 or a negative frame stay 0. The
        // overlay layer starts at overlayFillColor, and both are then combined into tileBuffer.
        fillIntArray(tileBuffer, 0);
        Sprite.renderMode = 3;
        Sprite.setTarget(tileBuffer, width);
        Sprite.setClip(0, 0, width, height);
        int mapIndex = tileX + tileY * mapTilesWide;
        if (columns == 1) {
            for (int y = 0; y < height; y += 40) {
                drawTile(mapIndex, 0, y);
                mapIndex += mapTilesWide;
            }
        } else if (rows == 1) {
            for (int x = 0; x < width; x += 40) {
                drawTile(mapIndex, x, 0);
                mapIndex++;
            }
        } else {
            for (int y = 0; y < height; y += 40) {
                int index = mapIndex;
                for (int x = 0; x < width; x += 40) {
                    drawTile(index, x, y);
                    index++;
                }
                mapIndex += mapTilesWide;
            }
        }
        int screenX = slotX * 40;
        int screenY = slotY * 40;
        int originX = tileX * 40;
        int originY = tileY * 40;
        // The camera is moved to this block's map origin while the actors paint, so anything
        // offset by cameraX/Y lands in block coordinates. It is restored right after.
        int savedCameraX = cameraX;
        int savedCameraY = cameraY;
        cameraX = originX;
        cameraY = originY;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (actor != null && actor.state == 0 && (actor.type == 3 || actor.type == 15)) actor.paint((Graphics) null);
        }
        cameraX = savedCameraX;
        cameraY = savedCameraY;
        Sprite.renderMode = 4;
        fillIntArray(overlayBuffer, overlayFillColor);
        Sprite.setTarget(overlayBuffer, width);
        Sprite overlaySprite = sprites[54];
        int drawn = 0;
        int offset = 0;
        // overlayData holds six shorts per record, so record n starts at 6n. The second value is
        // the frame, the third and fourth the map position, the fifth the palette index, and the
        // sixth goes to setColorMap with it. The first value is not read here.
        while (drawn < overlayCount) {
            short frame = overlayData[offset + 1];
            int x = overlayData[offset + 2] - originX + overlayOffsetX;
            int y = overlayData[offset + 3] - originY + overlayOffsetY;
            Sprite.setColorMap(palettes[overlayData[offset + 4] & 0xffff], overlayData[offset + 5] & 0xffff);
            overlaySprite.draw(frame, x, y, 0);
            drawn++;
            offset += 6;
        }
        blendLayers(tileBuffer, overlayBuffer, width * height);
        screenGraphics.setClip(screenX, screenY, width, height);
        screenGraphics.drawRGB(tileBuffer, 0, width, screenX, screenY, width, height, false);
        Sprite.renderMode = 0;
    }

    private static void renderAt(int destX, int destY, int width, int height, int originX, int originY, boolean includeEffects) {
        if (width * height > 19200) {
            if (width > height) {
                renderAt(destX, destY, width >> 1, height, originX, originY, includeEffects);
                renderAt(destX + (width >> 1), destY, width - (width >> 1), height, originX + (width >> 1), originY, includeEffects);
                return;
            }
            renderAt(destX, destY, width, height >> 1, originX, originY, includeEffects);
            renderAt(destX, destY + (height >> 1), width, height - (height >> 1), originX, originY + (height >> 1), includeEffects);
            return;
        }
        fillIntArray(tileBuffer, 0);
        Sprite.renderMode = 3;
        Sprite.setTarget(tileBuffer, width);
        Sprite.setClip(0, 0, width, height);
        int firstColumn = originX / 40;
        int firstRow = originY / 40;
        int mapIndex = firstColumn + firstRow * mapTilesWide;
        // Unlike renderTiles, originX need not be tile-aligned, so drawing starts up to 39 pixels
        // left of the block. An originX of 50 gives firstColumn 1 and startX -10.
        int startX = firstColumn * 40 - originX;
        int drawY = firstRow * 40 - originY;
        while (drawY < height) {
            int index = mapIndex;
            int drawX = startX;
            while (drawX < width) {
                drawTile(index, drawX, drawY);
                drawX += 40;
                index++;
            }
            drawY += 40;
            mapIndex += mapTilesWide;
        }
        int savedCameraX = cameraX;
        int savedCameraY = cameraY;
        cameraX = originX;
        cameraY = originY;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (actor != null && actor.state == 0 && (actor.type == 3 || actor.type == 15)) actor.paint((Graphics) null);
        }
        cameraX = savedCameraX;
        cameraY = savedCameraY;
        Sprite.renderMode = 4;
        fillIntArray(overlayBuffer, overlayFillColor);
        Sprite.setTarget(overlayBuffer, width);
        Sprite overlaySprite = sprites[54];
        int drawn = 0;
        int offset = 0;
        while (drawn < overlayCount) {
            short frame = overlayData[offset + 1];
            int x = overlayData[offset + 2] - originX + overlayOffsetX;
            int y = overlayData[offset + 3] - originY + overlayOffsetY;
            Sprite.setColorMap(palettes[overlayData[offset + 4] & 0xffff], overlayData[offset + 5] & 0xffff);
            overlaySprite.draw(frame, x, y, 0);
            drawn++;
            offset += 6;
        }
        if (includeEffects) {
            // records 128..159 of the overlay table, drawn only when their alpha is set
            int effectOffset = 768;
            for (int i = 128; i < 160; i++) {
                short frame = overlayData[effectOffset + 1];
                int x = overlayData[effectOffset + 2] - originX;
                int y = overlayData[effectOffset + 3] - originY;
                lastOverlayPalette = overlayData[effectOffset + 4] & 0xffff;
                lastOverlayAlpha = overlayData[effectOffset + 5] & 0xffff;
                if (lastOverlayAlpha > 0) {
                    Sprite.setColorMap(palettes[overlayData[effectOffset + 4] & 0xffff], overlayData[effectOffset + 5] & 0xffff);
                    overlaySprite.draw(frame, x, y, 0);
                }
                effectOffset += 6;
            }
        }
        blendLayers(tileBuffer, overlayBuffer, width * height);
        // With effects the result goes to backGraphics, otherwise to the screen.
        if (includeEffects) {
            backGraphics.setClip(destX, destY, width, height);
            backGraphics.drawRGB(tileBuffer, 0, width, destX, destY, width, height, false);
        } else {
            screenGraphics.setClip(destX, destY, width, height);
            screenGraphics.drawRGB(tileBuffer, 0, width, destX, destY, width, height, false);
        }
        Sprite.renderMode = 0;
    }

    // Each map cell is two bytes: tile number (255 = empty) and orientation flags.
    private static void drawTile(int index, int x, int y) {
        // The index is doubled to a byte offset into tileMap. Cells outside the map draw nothing.
        if (0 > (index <<= 1) || index >= tileMap.length) return;
        int tile = tileMap[index] & 0xff;
        if (255 == tile) return;
        short frame = tileFrames[tile];
        if (0 > frame) return;
        int flags = tileMap[index + 1] & 0xff;
        // The 40-pixel shifts depend on the same flags passed to draw. With bit 2 set, bit 0
        // chooses between a Y shift and an X shift. Otherwise bit 0 shifts X and bit 1 shifts Y.
        if (0 != (flags & 0x4)) {
            if (0 != (flags & 0x1)) y += 40;
            if (0 == (flags & 0x1)) x += 40;
        } else {
            if (0 != (flags & 0x1)) x += 40;
            if (0 != (flags & 0x2)) y += 40;
        }
        sprites[tileSetIndex].draw(frame, x, y, flags);
    }

    private static void setCameraMin(int minX, int minY) {
        cameraMinX = minX;
        cameraMinY = minY;
    }

    private static void setCameraMax(int mapWidth, int mapHeight) {
        // A map narrower than the screen gives a negative maximum. A 480-pixel map on a 240-pixel
        // screen gives 240.
        cameraMaxX = mapWidth - ScreenSize.screenWidth;
        cameraMaxY = mapHeight - ScreenSize.screenHeight;
    }

    // With limitStep the camera moves at most one tile per axis.
    private static void moveCamera(int x, int y, boolean limitStep) {
        if (limitStep) {
            // 40 pixels is one tile width, so each limited step moves the view at most one tile
            // per axis.
            if (x > cameraX + 40) x = cameraX + 40;
            if (x < cameraX - 40) x = cameraX - 40;
            if (y > cameraY + 40) y = cameraY + 40;
            if (y < cameraY - 40) y = cameraY - 40;
        }
        cameraX = x;
        cameraY = y;
    }

    private static void scrollTo(int x, int y) {
        int clampedY = y;
        int clampedX = x;
        // The minimum is applied before the maximum, so the maximum wins when the two cross.
        if (x < cameraMinX) clampedX = cameraMinX;
        if (clampedX > cameraMaxX) clampedX = cameraMaxX;
        if (clampedY < cameraMinY) clampedY = cameraMinY;
        if (clampedY > cameraMaxY) clampedY = cameraMaxY;
        destinationX = clampedX;
        destinationY = clampedY;
        positionX = clampedX;
        positionY = clampedY;
        // The visit flags are cleared before each path cost run, which then leaves its result in
        // positionX/Y.
        for (int i = 0; i < visitFlagCount; i++)
            visitFlags[i] = 0;
        computePathCost();
        resultX = positionX;
        resultY = positionY;
    }
}
