package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Updatable, Runnable, ScreenSize
{
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static InputStream resourceStream;

    private static boolean paused = false;
    private static byte cursorIndex = 0;
    private static int currentState;
    private static long lastTime = 0L;

    private static int cursorX;
    private static int cursorY;
    private static int delayTicks;
    private static int frameCounter2;

    static int globalCounter;
    private static int tickCount;
    private static int[] altControlY;
    private static int[] valueTable;
    private static short[] cursorKeys;
    private static short[] indexTable;

    private static int menuItemCount;
    private static int baseIndex;
    private static int menuIndex;

    private static int mapWidth2;
    private static int mapHeight2;
    private static int mapCols2;
    private static int mapRows;
    public static int hitIndex2;
    public static int scrollX;
    public static int scrollY;

    private static Label font2;
    private static Label infoLabel;
    public static Object fontHandle;
    private static Object highlightIcon;
    private static Object titleStyle;

    static Sprite[] sprites;
    private static short[][] resourceGroups;

    public static boolean ready;
    private static boolean soundEnabled;

    public static int adjustMove(final int fromX, final int fromY, final int toX, final int toY)
    {
        // Positions carry 6 fractional bits, so 640 is tile 10.
        final int fromTileX = fromX >> 6;
        final int fromTileY = fromY >> 6;
        final int toTileX = toX >> 6;
        final int toTileY = toY >> 6;
        // A free target is taken as is, and -1 tells the caller nothing was hit.
        if (!isTileBlocked(toTileX, toTileY))
        {
            scrollX = toX;
            scrollY = toY;
            return -1;
        }
        // When the target is blocked, hitBox and hitIndex2 must describe that obstacle; hitBox is
        // read without a null check and compared directly with tile values.
        final int hitIndex = hitIndex2;
        scrollX = fromX;
        scrollY = fromY;
        if (fromTileX == toTileX)
        {
            final int left = hitBox[0];
            final int right = hitBox[2];
            // Moving within one column: when within 8 of the obstacle's left bound, slide two
            // tiles left, but only if that tile and the tile past the obstacle edge are free.
            if (fromTileX - 8 < left && !isTileBlocked(fromTileX - 2, fromTileY) && !isTileBlocked(left - 1, toTileY))
            {
                // The shift binds after the subtraction, so this snaps to a tile origin: tile 10
                // gives 8 << 6 = 512.
                scrollX = fromTileX - 2 << 6;
                return hitIndex;
            }
            if (fromTileX + 8 > right && !isTileBlocked(fromTileX + 2, fromTileY) && !isTileBlocked(right + 1, toTileY))
            {
                scrollX = fromTileX + 2 << 6;
                return hitIndex;
            }
        }
        else if (fromTileY == toTileY)
        {
            final int top = hitBox[1];
            final int bottom = hitBox[3];
            if (fromTileY - 8 < top && !isTileBlocked(fromTileX, fromTileY - 2) && !isTileBlocked(toTileX, top - 1))
            {
                scrollY = fromTileY - 2 << 6;
                return hitIndex;
            }
            if (fromTileY + 8 > bottom && !isTileBlocked(fromTileX, fromTileY + 2) && !isTileBlocked(toTileX, bottom + 1))
            {
                scrollY = fromTileY + 2 << 6;
                return hitIndex;
            }
        }
        else
        {
            // Diagonal move: keep only the vertical part, else only the horizontal part.
            if (!isTileBlocked(fromTileX, toTileY))
            {
                scrollY = toY;
                return hitIndex;
            }
            if (!isTileBlocked(toTileX, fromTileY))
            {
                scrollX = toX;
                return hitIndex;
            }
        }
        // With no slide the position stays at from, yet the hit index is still returned.
        return hitIndex;
    }

    /**
     * Searches up, down, left and right for the nearest free spot that is reachable in a straight line.
     * Returns 0 (up), 1 (right), 2 (down), 3 (left) or -1 if none was found.
     */
    public static int findClearDirection(final int x, final int y) {
        int bestDistance = -1;
        int direction = -1;

        boolean searching = true;
        int probeX = x;
        int probeY = y;
        int upDistance = -1;
        // Probes step one 10-unit cell at a time. A probe counts only if it is free and the
        // straight line back to (x, y) is clear of mask 7.
        while (searching && probeY >= 0) {
            if (!isPointBlocked(probeX, probeY) && !isLineBlocked(probeX, probeY, x, y, 7)) {
                upDistance = y - probeY;
                searching = false;
                continue;
            }
            probeY -= 10;
        }
        if (upDistance >= 0) {
            direction = 0;
            bestDistance = upDistance;
        }

        searching = true;
        probeX = x;
        probeY = y;
        int downDistance = -1;
        while (searching && probeY <= mapRows * 10) {
            if (!isPointBlocked(probeX, probeY) && !isLineBlocked(probeX, probeY, x, y, 7)) {
                downDistance = probeY - y;
                searching = false;
                continue;
            }
            probeY += 10;
        }
        // Strict comparisons keep the earlier direction on ties, in the order up, down, left,
        // right. If (x, y) itself qualifies, the distance is 0 and up is returned.
        if (downDistance >= 0 && (bestDistance == -1 || downDistance < bestDistance)) {
            direction = 2;
            bestDistance = downDistance;
        }

        searching = true;
        probeX = x;
        probeY = y;
        int leftDistance = -1;
        while (searching && probeX >= 0) {
            if (!isPointBlocked(probeX, probeY) && !isLineBlocked(probeX, probeY, x, y, 7)) {
                leftDistance = x - probeX;
                searching = false;
                continue;
            }
            probeX -= 10;
        }
        if (leftDistance >= 0 && (bestDistance == -1 || leftDistance < bestDistance)) {
            direction = 3;
            bestDistance = leftDistance;
        }

        searching = true;
        probeX = x;
        probeY = y;
        int rightDistance = -1;
        while (searching && probeX <= mapCols2 * 10) {
            if (!isPointBlocked(probeX, probeY) && !isLineBlocked(probeX, probeY, x, y, 7)) {
                rightDistance = probeX - x;
                searching = false;
                continue;
            }
            probeX += 10;
        }
        if (rightDistance >= 0 && (bestDistance == -1 || rightDistance < bestDistance)) {
            direction = 1;
        }
        return direction;
    }

    public static boolean hasObstacle(final int x1, final int y1, final int x2, final int y2, final int mode) {
        // Map cells are tested with mask 1 first; the actor scan, which rewrites hitBox and
        // hitIndex2, runs only when the map line is clear.
        return isLineBlocked(x1, y1, x2, y2, 1) || findIntersectingSprite(x1, y1, x2, y2, mode);
    }

    /** Walks the map cells along the line and checks them against the mask; outside the map counts as blocked. */
    public static boolean isLineBlocked(final int x1, final int y1, final int x2, final int y2, final int mask) {
        // Cells are 10 units square and the row stride is mapWidth2 / 10. This must equal mapCols2
        // as used by fillTiles, or the two methods address different tempBuffer cells.
        if (x1 >= 0 && x1 < mapWidth2 && x2 >= 0 && x2 < mapWidth2 && y1 >= 0 && y1 < mapHeight2 && y2 >= 0 && y2 < mapHeight2) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            int fracX = x1 % 10;
            int fracY = y1 % 10;
            int columns;
            int cell = (columns = mapWidth2 / 10) * (y1 / 10) + x1 / 10;
            int stepX = 1;
            int stepY = columns;
            if (dx < 0) {
                stepX = -1;
                dx = -dx;
                fracX = 9 - fracX;
            }
            if (dy < 0) {
                stepY = -stepY;
                dy = -dy;
                fracY = 9 - fracY;
            }
            // The error is doubled so half-cell offsets stay whole numbers. It starts from where
            // (x1, y1) sits inside its cell; the fractions are mirrored (9 - frac) when stepping
            // in the negative direction.
            int error = fracY * dx - fracX * dy << 1;
            int remaining;
            int errorStep;
            int errorWrap;
            int threshold;
            int mainStep;
            int sideStep;
            if (dx > dy) {
                remaining = dx + fracX;
                errorStep = dy * 10 << 1;
                errorWrap = dx * 10 << 1;
                threshold = dx;
                mainStep = stepX;
                sideStep = stepY;
            } else {
                error = -error;
                remaining = dy + fracY;
                errorStep = dx * 10 << 1;
                errorWrap = dy * 10 << 1;
                threshold = dy;
                mainStep = stepY;
                sideStep = stepX;
            }
            final int limit = errorWrap - threshold;
            // There is one pass per whole cell along the major axis. remaining is the major
            // distance plus the start fraction, so x1=3, x2=27 gives 27: two passes, testing cells
            // 0 and 1.
            for (; remaining >= 10; remaining -= 10) {
                if ((tempBuffer[cell] & mask) != 0) {
                    return true;
                }
                if ((error += errorStep) >= limit) {
                    error -= errorWrap;
                    cell += sideStep;
                    // After a side step the side cell is tested only when |error| has reached
                    // threshold; smaller values count as passing its corner.
                    if (Math.abs(error) >= threshold && (tempBuffer[cell] & mask) != 0) {
                        return true;
                    }
                }
                cell += mainStep;
            }
            return false;
        }
        // Any endpoint outside the map counts as blocked, which also keeps cell inside tempBuffer.
        return true;
    }

    /** Finds the nearest actor of the given kind whose bounds the line crosses; stores it in hitBox and hitIndex2. */
    public static boolean findIntersectingSprite(final int x1, final int y1, final int x2, final int y2, final int mode) {
        final int dy = y2 - y1;
        final int negDx = x1 - x2;
        // offset makes the line function dy*x + negDx*y + offset zero at both (x1, y1) and (x2,
        // y2). Its sign at a corner tells which side of the line that corner lies on.
        final int offset = -y1 * negDx - x1 * dy;
        int minX = x1;
        int maxX = x2;
        if (x1 > x2) {
            minX = x2;
            maxX = x1;
        }
        int minY = y1;
        int maxY = y2;
        if (y1 > y2) {
            minY = y2;
            maxY = y1;
        }
        int closest = Integer.MAX_VALUE;
        // These are cleared first, so a miss always leaves hitBox null and hitIndex2 at -1.
        hitBox = null;
        hitIndex2 = -1;
        // This scans a fixed 320 slots, so sprites2 must be at least that long.
        for (int index = 0; index < 320; index++) {
            final Actor actor;
            if ((actor = sprites2[index]) != null) {
                boolean match = false;
                switch (mode) {
                    case 0: {
                        match = actor.type == 4 && actor.params[0] != 4 || actor.type == 6;
                        if (actor.type == 2) {
                            // For type 2, match is still false here, so only params[1] == 17 or
                            // state flags without 0x20, 0x1 and 0x1000 select it.
                            final boolean special = match || actor.params[1] == 17;
                            final short flags = Actor.stateFlags[actor.params[2]][actor.state];
                            match = special || (flags & 0x20) == 0 && (flags & 1) == 0 && (flags & 0x1000) == 0;
                        }
                        break;
                    }
                    case 1: {
                        match = actor.type == 2 || actor.type == 23;
                        break;
                    }
                    case 2: {
                        match = actor.type == 4 || actor.type == 6 || actor.type == 12 || actor.type == 0
                                || actor.type == 2 || actor.type == 22 || actor.type == 28;
                        break;
                    }
                    case 3: {
                        match = actor.type == 2 || actor.type == 16 || actor.type == 23;
                        break;
                    }
                    case 4: {
                        match = actor.type == 4 || actor.type == 12 || actor.type == 0 || actor.type == 9;
                        break;
                    }
                    case 5: {
                        match = actor.type == 6 || actor.type == 2;
                        break;
                    }
                    default:
                        break;
                }
                if (match) {
                    int[] bounds = actor.getBounds();
                    // Modes 2 to 4 test against the hit bounds instead; a null result skips the
                    // actor.
                    if (mode == 2 || mode == 3 || mode == 4) {
                        bounds = actor.getHitBounds(true);
                    }
                    if (bounds != null) {
                        final int left = bounds[0];
                        final int top = bounds[1];
                        final int right = bounds[2];
                        final int bottom = bounds[3];
                        // Cheap overlap test against the segment's bounding box before the corner
                        // signs are computed.
                        if (left <= maxX && right >= minX && top <= maxY && bottom >= minY) {
                            final int leftTerm = left * dy;
                            final int topTerm = top * negDx;
                            final int rightTerm = right * dy;
                            final int bottomTerm = bottom * negDx;
                            final int leftEdge = offset + leftTerm;
                            final int rightEdge = offset + rightTerm;
                            final int topLeft = leftEdge + topTerm;
                            final int topRight = rightEdge + topTerm;
                            final int bottomRight = rightEdge + bottomTerm;
                            final int bottomLeft = leftEdge + bottomTerm;
                            // a sign change between two corners means the line crosses that edge
                            int distance = Integer.MAX_VALUE;
                            if ((topLeft ^ topRight) < 0) {
                                // Division by dy is safe here: with dy == 0 both top corners give
                                // the same value, so no sign change can reach this line.
                                distance = Math.min(distance, Math.abs((topTerm + offset) / dy - x1) + Math.abs(top - y1));
                            }
                            if ((bottomRight ^ bottomLeft) < 0) {
                                distance = Math.min(distance, Math.abs((bottomTerm + offset) / dy - x1) + Math.abs(bottom - y1));
                            }
                            if ((topRight ^ bottomRight) < 0) {
                                // Likewise, negDx == 0 makes topRight equal bottomRight, so this
                                // division is never by zero.
                                distance = Math.min(distance, Math.abs(right - x1) + Math.abs(rightEdge / negDx - y1));
                            }
                            if ((topLeft ^ bottomLeft) < 0) {
                                distance = Math.min(distance, Math.abs(left - x1) + Math.abs(leftEdge / negDx - y1));
                            }
                            // The strict comparison keeps the lowest slot index when distances are
                            // equal.
                            if (distance < closest) {
                                closest = distance;
                                hitBox = bounds;
                                hitIndex2 = index;
                            }
                        }
                    }
                }
            }
        }
        if (hitBox != null) {
            return true;
        }
        return false;
    }

    /** Sets the map cells of the rounded area to value, or only those that currently hold match (all if match is negative). */
    static void fillTiles(final int left, final int right, final int top, final int bottom, final byte value, final byte match) {
        int startCol;
        // A remainder above 5 rounds up, so 16 gives column 2 and 15 gives column 1.
        if (left % 10 > 5) {
            startCol = left / 10 + 1;
        }
        else {
            startCol = left / 10;
        }
        int endCol;
        if (right % 10 > 5) {
            endCol = right / 10 + 1;
        }
        else {
            endCol = right / 10;
        }
        int startRow;
        if (top % 10 > 5) {
            startRow = top / 10 + 1;
        }
        else {
            startRow = top / 10;
        }
        int endRow;
        if (bottom % 10 > 5) {
            endRow = bottom / 10 + 1;
        }
        else {
            endRow = bottom / 10;
        }
        // Values are clamped to 0..mapCols2 and 0..mapRows. The end column and row are exclusive,
        // so an empty or inverted range writes nothing.
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol < 0) {
            endCol = 0;
        }
        if (startCol > mapCols2) {
            startCol = mapCols2;
        }
        if (endCol > mapCols2) {
            endCol = mapCols2;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow < 0) {
            endRow = 0;
        }
        if (startRow > mapRows) {
            startRow = mapRows;
        }
        if (endRow > mapRows) {
            endRow = mapRows;
        }
        int cell = startRow * mapCols2 + startCol;
        // After a row the cell index sits at endCol, so this jumps to startCol of the next row.
        final int rowSkip = mapCols2 + startCol - endCol;
        int row = startRow;
        while (row < endRow) {
            int col = startCol;
            while (col < endCol) {
                // A negative match fills unconditionally.
                if (match < 0) {
                    tempBuffer[cell] = value;
                }
                else if (tempBuffer[cell] == match) {
                    tempBuffer[cell] = value;
                }
                col++;
                cell++;
            }
            row++;
            cell += rowSkip;
        }
    }

    private static void initLevelView() {
        TextRenderer.setActive(baseIndex);
        TextRenderer.loadBank(2);
        TextRenderer.loadBank(1);
    }

    private static void setSpriteFrame(final int textId, final int x, final int y, final int anchor) {
        TextRenderer.drawText(TextRenderer.getText(textId, font2), x, y, anchor);
    }

    private static int loadTileRow(final int textId, final int x, final int y, final int width, final int anchor) {
        final short[] lines = TextRenderer.wrapText(TextRenderer.getText(textId, font2), null, width, (short)95);
        // lines[0] is passed to drawWrapped with start index 1 and is also the return value.
        TextRenderer.drawWrapped(TextRenderer.getText(textId, font2), lines, 1, lines[0], x, y, anchor);
        return lines[0];
    }

    private static void handleInput() {
        if (currentState == 20) {
            updateFrame();
        }
        if (isKeyTyped(49184)) {
            // The choice is stored before the input reset; with flagLocked set, the state switch
            // is skipped.
            baseIndex = menuIndex;
            resetInputState(0);
            if (flagLocked) {
                initLevelView();
                disableFlag(8);
                enableFlag(7);
                return;
            }
            switch (currentState) {
                case 4:
                    setState(1);
                    return;
                case 20:
                    initLevelView();
                    setState(19);
                    break;
                default:
                    break;
            }
            return;
        }
        if (isKeyDown(3332)) {
            // Adding menuItemCount before the modulo keeps the index non-negative: index 0 of 3
            // moving back gives (-1 + 0 + 3) % 3 = 2. menuItemCount must not be zero.
            menuIndex = ((isKeyDown(1028) ? -1 : 1) + menuIndex + menuItemCount) % menuItemCount;
            resetInputState(0);
            return;
        }
        if (isKeyDown(65536)) {
            resetInputState(0);
            switch (currentState) {
                case 20:
                    setState(19);
                    break;
                default:
                    break;
            }
            if (flagLocked) {
                disableFlag(8);
                enableFlag(7);
            }
        }
    }

    private static void paintScreen(final Graphics graphics) {
        TextRenderer.setStyle(titleStyle);
        TextRenderer.setText(menuIndex, 0, font2);
        if (currentState == 20) {
            drawWorld(graphics);
            sprites[79].draw(0, 0, 0, 0);
            // A negative menuIndex draws frame 0.
            sprites[79].draw((menuIndex >= 0) ? (menuIndex + 1) : 0, 0, 0, 0);
            final Sprite frame = sprites[2];
            drawStripedRect(graphics, -1442840576, 0, 136, 132, 164);
            frame.draw(22, 132, 136, 1);
            frame.draw(22, 132, 299, 1);
            TextRenderer.draw(font2, 70, 116, 1);
            paintMenu(70, 116);
            return;
        }
        if (flagLocked) {
            drawHud(graphics, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            TextRenderer.setText(menuIndex, 2, font2);
            TextRenderer.draw(font2, ScreenSize.SCREEN_WIDTH - 1, ScreenSize.SCREEN_HEIGHT, 40);
            TextRenderer.setStyle(titleStyle);
            TextRenderer.setText(menuIndex, 0, font2);
            TextRenderer.draw(font2, HudLayout.titleX, 25, 1);
            paintMenu(ScreenSize.SCREEN_WIDTH >> 1, 50);
            return;
        }
        graphics.setClip(0, 0, ScreenSize.SCREEN_WIDTH, ScreenSize.SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenSize.SCREEN_WIDTH, ScreenSize.SCREEN_HEIGHT);
        TextRenderer.draw(font2, ScreenSize.SCREEN_WIDTH >> 1, 50, 1);
        paintMenu(ScreenSize.SCREEN_WIDTH >> 1, 50);
    }

    private static void paintMenu(final int x, int y) {
        y += 30;
        TextRenderer.setStyle(fontHandle);
        // Items are 20 apart, starting 30 below y. The highlight style is swapped in for the
        // selected item and then restored, so later items draw plain.
        for (int item = 0; item < menuItemCount; item++) {
            TextRenderer.setText(item, 0, font2);
            if (item == menuIndex) {
                TextRenderer.setStyle(highlightIcon);
                TextRenderer.draw(font2, x, y, 1);
                TextRenderer.setStyle(fontHandle);
            } else {
                TextRenderer.draw(font2, x, y, 1);
            }
            y += 20;
        }
        TextRenderer.setText(menuIndex, 1, font2);
        TextRenderer.draw(font2, 1, ScreenSize.SCREEN_HEIGHT, 36);
        if (currentState == 20) {
            TextRenderer.setText(menuIndex, 2, font2);
            TextRenderer.draw(font2, ScreenSize.SCREEN_WIDTH - 1, ScreenSize.SCREEN_HEIGHT, 40);
        }
    }

    /** Loads one pending sprite per call; a group's library file is opened first. */
    private static void loadNextResource() throws IOException {
        // Each call does one unit of work and returns: open a group's library, load one sprite, or
        // close a finished group. When every group is done it returns at once.
        while (resourceIndex < resourceGroups.length) {
            if (resourceStep == 0) {
                // groupMask and pendingCount hold one bit per group, so only indexes below 32 are
                // addressable.
                if ((groupMask & 1 << resourceIndex) == 0) {
                    resourceIndex++;
                    continue;
                }
                if ((pendingCount & 1 << resourceIndex) == 0) {
                    pendingCount |= 1 << resourceIndex;
                    // The pendingCount bit marks the library as opened, so the next call goes on
                    // to load from it.
                    loadResource(new StringBuffer().append("/s").append(resourceIndex).append(".lib").toString(), 3);
                    return;
                }
            }
            final short[] group = resourceGroups[resourceIndex];
            // A group is a list of pairs: the resource offset, then the sprite index.
            while (resourceStep < group.length) {
                final Sprite sprite;
                // Only sprites with flag 0x40 set and 0x80 clear are loaded; all others are
                // stepped over.
                if (((sprite = sprites[group[resourceStep + 1]]).flags & 0x40) != 0 && (sprite.flags & 0x80) == 0) {
                    seekResource(group[resourceStep]);
                    sprite.load((GameScreen) null, (int) group[resourceStep]);
                    switch (group[resourceStep + 1]) {
                        case 1:
                            Actor.prepareSprites();
                            break;
                        case 11:
                            // Sprites 11 and 36 take an image from sprite 41, so 41 must already
                            // be loaded when their pair is reached.
                            sprites[11].images = new Image[] { sprites[41].getImage(1) };
                            break;
                        case 16: {
                            final Sprite target = sprites[16];
                            target.setMode(1);
                            target.setOffset(0, 0);
                            break;
                        }
                        case 18:
                            Actor.prepareExtras();
                            break;
                        case 36:
                            sprites[36].images = new Image[] { sprites[41].getImage(2) };
                            break;
                        default:
                            break;
                    }
                    resourceStep += 2;
                    return;
                }
                resourceStep += 2;
            }
            releaseResource();
            System.gc();
            // resourceStep is reset so the next group begins with its mask and library checks.
            resourceStep = 0;
            resourceIndex++;
            return;
        }
    }

    private static boolean isFlagClear(final int n) {
        // Only 153 to 158 can return true, mapping in order to bits 0x2 through 0x40 of
        // inputPhaseB.
        return (n == 153 && (inputPhaseB & 0x2) == 0x0) || (n == 154 && (inputPhaseB & 0x4) == 0x0) || (n == 155 && (inputPhaseB & 0x8) == 0x0) || (n == 156 && (inputPhaseB & 0x10) == 0x0) || (n == 157 && (inputPhaseB & 0x20) == 0x0) || (n == 158 && (inputPhaseB & 0x40) == 0x0);
    }

    private static boolean flagLocked;

    private static int      resourceIndex;
    private static int      resourceStep;
    private static int      groupMask;
    private static int      pendingCount;
    private static int      inputPhaseB;

    static byte  counters[];

    /** Buffer for the level map */
    private static byte    tempBuffer[];

    static Actor[] sprites2;

    static Actor mainActor;

    private static int[] hitBox;
}
