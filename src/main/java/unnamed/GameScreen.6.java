package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Camera control, entity list handling, scene loading, HUD drawing and menu flag helpers.
public final class GameScreen extends GameCanvas implements Updatable, Runnable, ScreenSize {

    private static boolean paused = false;
    static int keyState;
    private static int currentState;
    private static int mode;
    private static boolean dirty = false;
    private static Image backBuffer;
    private static Graphics screenGraphics;

    private static long elapsedMillis = 0L;
    private static long startTime = 0L;

    private static byte cursorIndex = 0;
    private static int currentBuffer;
    private static int[] spriteIds;

    private static byte[][] entryData;

    private static InputStream resourceStream;
    private static int scriptPosInBlock;

    private static int currentEntry;
    private static byte[] saveBuffer;
    private static int bufferPos;
    private static byte[][] chunkData = new byte[4][];
    private static int[] cacheSizes = new int[4];

    static int cameraX3;
    static int cameraY3;
    private static boolean hidden;
    private static int cameraMode;
    private static int previousCameraMode;
    private static int clampMinX;
    private static int frameCounter2;
    private static int clampMaxX;
    private static int clampMaxY;
    private static int[] scoreTable;
    private static byte[] byteBuffer;
    private static int regionCount;
    private static int prevX;
    private static int prevY;
    private static int focusX;
    private static int focusY;
    private static Actor currentMenu;
    private static int followOffsetX;
    private static int followOffsetY;
    private static int panSteps;
    private static int shakeRemaining;
    private static int shakeAmplitude;
    private static int savedCameraX;
    private static int savedCameraY;
    private static int pathX;
    private static int pathY;
    private static int goalX;
    private static int goalY;

    static Actor[] sprites2;
    static int spriteCount;

    private static short[] tileData;
    private static int entitySlotCount;
    static Actor player;
    static Actor target;
    private static int playerX;
    private static int playerY;
    private static int playerDir;

    static int cursorIndex3;
    static int currentLevel;

    static int flagMask;
    private static int fadeState;
    private static int nextScreen;
    private static boolean dialogOpen;

    private static Label font;

    private static short[] cosTable;
    private static short[] itemData;
    private static int itemCount;
    private static int activeAnimCount;
    private static int itemCursor;
    private static int itemRowHeight;
    private static int itemScrollOffset;

    private static Label mainMenu;
    private static boolean paused2;
    private static int cursorIndex2;
    private static short[] cursorKeys;

    private static short[][] animFrames;

    private static int[] altControlY;

    private static int[] idleTimers;

    public static Object fontHandle;
    private static Object titleStyle;

    static Sprite[] sprites;
    static int cellIndex;

    private static short[][] effectSlots;
    private static byte[][] cachedSprites;
    private static byte[] mapFlags;

    private static short maxSprites;
    private static int paletteCount;
    private static int[] palette;
    private static short entityTotal;

    public static short[] animationTable;

    private static int ambientColor;
    private static int cameraX4;
    private static int cameraY2;

    static boolean dirtyFlag;
    private static int cameraBob;

    // Distance from (pathX, pathY) to the goal, routing around the blocking regions;
    // 100000 when no route is found. Leaves the chosen waypoint in pathX/pathY.
    private static int computePathCost() {
        int entry = 0;
        int curX = pathX;
        int curY = pathY;

        if (curX < clampMinX) return 100000;
        if (curX > clampMaxX) return 100000;
        if (curY < frameCounter2) return 100000;
        if (curY > clampMaxY) return 100000;

        int offset = 0;
        for (int n = 0; n < regionCount; n++) {
            int rx0 = scoreTable[offset++];
            int ry0 = scoreTable[offset++];
            int rx1 = scoreTable[offset++];
            int ry1 = scoreTable[offset++];
            // The tests are strict, so a point lying exactly on a region edge counts as outside.
            // That lets the edge waypoints below escape the region they came from.
            if (curX < rx1 && curX > rx0 && curY < ry1 && curY > ry0) {
                entry = n + 1;
                break;
            }
        }

        // A focus point of (0, 0) means no focus. Otherwise a waypoint is rejected when the focus
        // would fall outside the view placed at it.
        if (focusX != 0 && focusY != 0) {
            if (focusX < pathX || focusX > pathX + innerWidth ||
                    focusY < pathY || focusY > pathY + innerHeight) {
                return 100000;
            }
        }

        if (entry == 0) {
            return Math.abs(pathX - goalX) + Math.abs(pathY - goalY);
        }
        if (entry < 0) {
            return 100000;
        }

        entry--;

        if (byteBuffer[entry] != 0) {
            return 100000;
        }

        // Marks this region as being routed around, so a waypoint that lands back inside it
        // returns 100000 instead of recursing forever. It is cleared again before returning, so
        // other branches may still pass through it.
        byteBuffer[entry] = 1;

        // Regions are stored four ints apiece in scoreTable (x0, y0, x1, y1), so region n starts
        // at n * 4.
        int base = entry << 2;

        int bx0 = scoreTable[base++];
        int by0 = scoreTable[base++];
        int bx1 = scoreTable[base++];
        int by1 = scoreTable[base];

        int savedX = pathX;
        int savedY = pathY;
        int best = 100000;
        int bestX = 0;
        int bestY = 0;

        pathX = bx0;
        int cost;
        if ((cost = computePathCost()) < best) {
            best = cost;
            bestX = pathX;
            bestY = pathY;
        }
        // Each recursive call leaves its own waypoint in pathX/pathY, so the start point must be
        // restored before the next edge is tried.
        pathX = savedX;
        pathY = savedY;

        pathX = bx1;
        if ((cost = computePathCost()) < best) {
            best = cost;
            bestX = pathX;
            bestY = pathY;
        }
        pathX = savedX;
        pathY = savedY;

        pathY = by0;
        if ((cost = computePathCost()) < best) {
            best = cost;
            bestX = pathX;
            bestY = pathY;
        }
        pathX = savedX;
        pathY = savedY;

        pathY = by1;
        if ((cost = computePathCost()) < best) {
            best = cost;
            bestX = pathX;
            bestY = pathY;
        }

        // When every edge returns 100000, bestX/bestY are still 0 and the waypoint becomes (0, 0).
        pathX = bestX;
        pathY = bestY;
        byteBuffer[entry] = 0;
        return best;
    }

    private static void updateCameraFocus(boolean follow) {
        if (follow) {
            byte dir = player.dirs[0];
            focusX = player.posX;
            // The focus sits 40 above the actor's position, and the view leads by the facing
            // direction times CameraLead.
            focusY = player.posY - 40;
            scrollTo(
                    focusX + Actor.dirX[dir] * CameraLead.scaleX - innerWidth / 2,
                    focusY + Actor.dirY[dir] * CameraLead.scaleY - innerHeight / 2);
            // Following snaps the camera to the target at once instead of easing toward it.
            cameraX3 = prevX;
            cameraY3 = prevY;
        }
        if (dirtyFlag) cameraMode = 6;
        else cameraMode = 0;
    }

    private static void snapCameraTo(int x, int y) {
        focusX = 0;
        focusY = 0;
        scrollTo(x - innerWidth / 2, y - innerHeight / 2);
        cameraX3 = prevX;
        cameraY3 = prevY;
        cameraMode = 2;
    }

    private static void followEntity(Actor entity, int offX, int offY) {
        currentMenu = entity;
        followOffsetX = offX;
        followOffsetY = offY;
        cameraMode = 3;
    }


    static void shakeCamera(int remaining, int amplitude) {
        shakeRemaining = remaining;
        shakeAmplitude = amplitude;
        // Only the first shake saves the rest position. A shake started during a shake must not
        // save an already shaken position.
        if (cameraMode != 5) {
            savedCameraX = cameraX3;
            savedCameraY = cameraY3;
            previousCameraMode = cameraMode;
            cameraMode = 5;
        }
    }

    private static void updateCameraMode() {
        switch (cameraMode) {
            case 0: {
                if (player == null) return;
                byte dir = player.dirs[0];
                focusX = player.posX;
                focusY = player.posY - 40;
                scrollTo(
                        focusX + Actor.dirX[dir] * CameraLead.scaleX - innerWidth / 2,
                        focusY + Actor.dirY[dir] * CameraLead.scaleY - innerHeight / 2);
                // Eases 1/8 of the way toward the target each frame. From 0 toward 80, the first
                // frame gives 10.
                setCamera((7 * cameraX3 + prevX) >> 3, (7 * cameraY3 + prevY) >> 3, true);
                break;
            }
            case 7:
                focusX = player.posX;
                focusY = player.posY - 40;
                scrollTo(
                        focusX + CameraLead.scaleX - innerWidth / 2,
                        focusY - CameraLead.scaleY - innerHeight / 2 + ((cameraBob >> 6) << 1));
                // Eases halfway each frame.
                setCamera((cameraX3 + prevX) >> 1, (cameraY3 + prevY) >> 1, true);
                break;
            case 1:
                focusX = 0;
                focusY = 0;
                setCamera((cameraX3 + prevX) >> 1, (cameraY3 + prevY) >> 1, true);
                break;
            case 3:
                focusX = currentMenu.posX;
                focusY = currentMenu.posY - 40;
                scrollTo(
                        focusX + followOffsetX - innerWidth / 2,
                        focusY + followOffsetY - innerHeight / 2);
                // Eases a quarter of the way each frame.
                setCamera((3 * cameraX3 + prevX) >> 2, (3 * cameraY3 + prevY) >> 2, true);
                break;
            case 4:
                if (panSteps == 0) {
                    cameraX3 = prevX;
                    cameraY3 = prevY;
                    cameraMode = 2;
                    return;
                }
                focusX = 0;
                focusY = 0;
                // Each step closes 1/panSteps of the remaining distance, so the pan is linear and
                // lands exactly after panSteps frames. Going from 0 to 30 in 3 steps gives 10, 20,
                // 30.
                setCamera((
                        (panSteps - 1) * cameraX3 + prevX) / panSteps,
                        ((panSteps - 1) * cameraY3 + prevY) / panSteps,
                        false);
                panSteps--;
                break;
            case 5:
                // On the last frame the rest position and previous mode come back, but this frame
                // still shakes once with amplitude 1. shakeRemaining then ends at -1.
                if (shakeRemaining == 0) {
                    cameraX3 = savedCameraX;
                    cameraY3 = savedCameraY;
                    cameraMode = previousCameraMode;
                }
                focusX = 0;
                focusY = 0;
                // The amplitude follows the frames remaining, so the shake dies down linearly
                // whatever amplitude was requested.
                shakeAmplitude = shakeRemaining;
                if (shakeRemaining == 0) shakeAmplitude = 1;
                // When the interrupted mode tracked the player, the shake's centre keeps easing
                // after the player rather than freezing.
                if (previousCameraMode == 6 || previousCameraMode == 0) {
                    byte dir = player.dirs[0];
                    focusX = player.posX;
                    focusY = player.posY - 40;
                    scrollTo(
                            focusX + Actor.dirX[dir] * CameraLead.scaleX - innerWidth / 2,
                            focusY + Actor.dirY[dir] * CameraLead.scaleY - innerHeight / 2);
                    savedCameraX = (7 * cameraX3 + prevX) >> 3;
                    savedCameraY = (7 * cameraY3 + prevY) >> 3;
                }
                setCamera(
                        (int) (savedCameraX + randomRange(-shakeAmplitude, shakeAmplitude)),
                        (int) (savedCameraY + randomRange(-shakeAmplitude, shakeAmplitude)),
                        false);
                shakeRemaining--;
                break;
            case 6:
                if (dirtyFlag && target != null) {
                    focusX = (player.posX + target.posX) >> 1;
                    focusY = (player.posY + target.posY) >> 1;
                    Sprite sprite = sprites[player.param];
                    int frame;
                    // A frame index of zero or less falls back to frame 4.
                    if ((frame = player.frameIndex) <= 0) frame = 4;
                    short frameId = sprite.frames[frame];
                    // The frame is drawn so its box can be read from Sprite.bounds below. When
                    // that box leaves the view, the camera centres on the player alone rather than
                    // on the midpoint.
                    sprite.drawFrame(
                            sprite.frameIds[frameId] & 0xFF,
                            player.posX,
                            player.posY,
                            player.dir);
                    int[] box;
                    if (
                            (box = Sprite.bounds)[1] < cameraY3 ||
                                    box[3] > cameraY3 + innerHeight ||
                                    box[0] < cameraX3 ||
                                    box[2] > cameraX3 + innerWidth
                    ) {
                        focusX = player.posX;
                        focusY = player.posY;
                    }
                } else {
                    focusX = player.posX;
                    focusY = player.posY;
                }
                scrollTo(focusX - innerWidth / 2, focusY - innerHeight / 2);
                setCamera((7 * cameraX3 + prevX) >> 3, (7 * cameraY3 + prevY) >> 3, true);
                break;
        }
    }

    private static void clearEntities() {
        // Capacity 320 matches the limit in addEntity.
        sprites2 = new Actor[320];
        spriteCount = 0;
    }

    private static void runScene(int scene) {
        try {
            byte subOp = 0;
            loadResource("/entities.lib", 3);
            boolean withBuffer;
            int p1, p2, p3, p4, p5, p6, i, extra;
            Actor actor;

            seekEntry(scene);

            if (mode == 13) {
                if (player != null) {
                    player.setPosition(playerX, playerY, playerDir);
                }
            }
            // Mode 13 restores a cell whose state was saved in cachedSprites. The effect slots are
            // refilled from it until a negative index byte is read.
            if (withBuffer = (mode == 13 && cachedSprites[cellIndex] != null)) {
                addBuffer(0, cachedSprites[cellIndex], 0);

                for (byte effectIndex = readByte(); effectIndex >= 0; effectIndex = readByte()) {
                    short[] frames2 = effectSlots[effectIndex];
                    for (int k = 0; k < frames2.length; k++) {
                        frames2[k] =
                                (short) readShort();
                    }
                }
                selectBuffer(-1);
            }

            maxSprites = 0;

            // The script runs to the end of the current entry's block, or to the end of saveBuffer
            // when a buffer is selected.
            while ((
                currentBuffer < 0
                    ? scriptPosInBlock >= spriteIds[currentEntry + 1]
                    : bufferPos >= saveBuffer.length
            ) == false) {
                int opcode;
                switch (opcode = readByte() & 0xFF) {
                    case 0:
                        actor = createEntity(0).load((GameScreen) null);
                        // Only the first type-0 actor becomes the player. Its start position and
                        // direction are kept for the mode-13 restore above.
                        if (player == null) {
                            player = actor;
                            playerX = actor.posX;
                            playerY = player.posY;
                            playerDir = player.dirs[0];
                        }
                        break;
                    case 1:
                        p1 = readShort();
                        p2 = readShort();
                        extra = 1 + readByte();
                        fillTiles(p1, p1 + readShort(), p2, p2 + readShort(), (byte) extra, (byte) -1);
                        break;
                    case 50:
                        p1 = readShort();
                        p2 = readShort();
                        p3 = readShort();
                        p4 = readShort();
                        p5 = readShort();
                        p6 = readShort();
                        subOp = (byte) readByte();
                        if (p1 > 0) {
                            int looked;
                            // A positive p1 may replace p2 with a looked-up value;
                            // Integer.MIN_VALUE means no entry.
                            if ((looked = lookupValue(3, p1)) != Integer.MIN_VALUE) {
                                p2 = looked;
                            }
                        }
                        switch (subOp) {
                            case 0:
                                // When restoring, a sub-op 0 effect is skipped if the cell's map
                                // flag is set. Sub-op 1 always spawns.
                                if (withBuffer) {
                                    if (mapFlags[cellIndex] != 0) break;
                                }
                                // falls through to spawn the effect
                            case 1:
                                spawnEffect(p2, p3, p4, p5, p6);
                                break;
                        }
                        break;
                    case 101:
                        p1 = readShort();
                        cameraX4 = readShort();
                        cameraY2 = readShort();
                        p2 = readShort();
                        p3 = readShort();
                        short color = (short) readShort();
                        ambientColor = ((color >> 10) & 31) << 3 << 18 | (((color >> 5) & 31) << 3) << 9 | ((color & 31) << 3);
                        break;
                    case 102:
                        p1 = readShort();
                        p2 = readShort();
                        p3 = readShort();
                        p4 = readShort();
                        p5 = readShort();
                        int red = readByte() & 0xFF;
                        int green = readByte() & 0xFF;
                        int blue = readByte() & 0xFF;
                        int flag = readByte() & 0xFF;
                        // The animation table holds at most 128 rows of six shorts. A colour not
                        // found in the palette maps to palette index 0.
                        if (entityTotal < 128) {
                            int rgb = red << 16 | green << 8 | blue;
                            int counter = 0;
                            while (counter < paletteCount && palette[counter] != rgb) counter++;
                            int paletteIndex;
                            if (counter == paletteCount) paletteIndex = 0;
                            else paletteIndex = counter;
                            int base = entityTotal * 6;
                            animationTable[base] = (short) p1;
                            animationTable[base + 1] = (short) p5;
                            animationTable[base + 2] = (short) p2;
                            animationTable[base + 3] = (short) p3;
                            animationTable[base + 4] = (short) paletteIndex;
                            animationTable[base + 5] = (short) flag;
                            entityTotal++;
                        }
                        break;
                    case 103: {
                        p1 = readShort();
                        p2 = readShort();
                        p3 = readShort() + p1;
                        p4 = readShort() + p2;
                        int maxX = p3;
                        short startY = (short) p2;
                        short startX = (short) p1;
                        int base = regionCount << 2;
                        // The rectangle is widened by the view size toward the top-left, so a
                        // camera top-left inside it means the view overlaps the rectangle. For a
                        // rectangle spanning x 100..150, this stores x0 = 100 - innerWidth and x1
                        // = 150.
                        scoreTable[base++] = startX - innerWidth;
                        scoreTable[base++] = startY - innerHeight;
                        scoreTable[base++] = maxX;
                        scoreTable[base] = p4;
                        regionCount++;
                        break;
                    }
                    default:
                        addEntity(actor = createEntity(opcode).load((GameScreen) null));
                        if (actor.isFixed()) {
                            // Fixed actors are numbered in script order. When restoring, their
                            // state is read from buffer 0 in the middle of reading the script,
                            // after which reading returns to the resource stream.
                            actor.order = ++maxSprites;
                            if (withBuffer) {
                                selectBuffer(0);
                                actor.activate((GameScreen) null);
                                selectBuffer(-1);
                            }
                        }
                }
            }

            releaseResource();

            System.gc();

            cursorIndex3 = player.posX;
            currentLevel = player.posY;

            if (withBuffer) {
                selectBuffer(0);

                p1 = readShort();

                // The saved buffer lists extra entities as a count followed by one type byte each.
                for (p2 = 0; p2 < p1; p2++) {
                    addEntity(createEntity(subOp = (byte) readByte()).activate((GameScreen) null));
                }

                clearBuffer();
            }

            hidden = true;
            // Every type-19 entity gets a type-200 companion attached. The companions are
            // appended, so this loop also visits them.
            for (i = 0; i < spriteCount; i++) {
                if (sprites2[i].type == 19) {
                    (actor = createEntity(200)).attachTo(sprites2[i]);
                    addEntity(actor);
                }
            }
        } catch (Exception e) {
        }
    }

    static Actor createEntity(int id) {
        return new Actor(id);
    }

    static int addEntity(Actor actor) {
        if (spriteCount >= 320) return -1;
        int index = spriteCount;
        sprites2[index] = actor;
        spriteCount++;
        return index;
    }

    static void removeEntity(Actor actor) {
        if (actor.type == 12) {
            if (actor.links[19] != -1) {
                // A type-12 actor takes the entity named in links[19] with it. That entity is
                // removed first, through the same swap-remove.
                removeEntity(findEntityById(actor.links[19]));
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites2[i] == actor) {
                if (target == sprites2[i]) {
                    sprites2[i].setSelected(false);
                    target = null;
                }
                sprites2[i] = null;
                spriteCount--;
                // Swap-remove: the last entity moves into the freed index, so an entity's index in
                // sprites2 is not stable across removals. Hold slot numbers from entityToSlot
                // instead.
                sprites2[i] = sprites2[spriteCount];
                sprites2[spriteCount] = null;

                for (int j = 0; j < entitySlotCount; j++) {
                    if (tileData[j] == i) {
                        tileData[j] = -1;
                        // The continue matters when the removed entity was the last one: i then
                        // equals spriteCount, and the cleared slot must not be pointed back at i.
                        continue;
                    }
                    // Slots that referred to the moved last entity now follow it to index i.
                    if (tileData[j] == spriteCount) tileData[j] = (short) i;
                }
                break;
            }
        }
    }

    public static Actor findEntityById(int id) {
        // Id 16000 always names the player, even when it is not in the list.
        if (id == 16000) return player;
        if (id < 0) return null;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites2[i].id == id) return sprites2[i];
        }
        return null;
    }

    static int spawnEntity(int id, int type, int param) {
        // A non-positive id means one above the largest id in use.
        if (id <= 0) {
            for (int i = 0; i < spriteCount; i++) {
                if (id < sprites2[i].id) id = sprites2[i].id;
            }
            id++;
        }
        if (type < 0) type = 202;
        Actor actor;
        (actor = createEntity(type)).id = id;
        actor.order = 0;
        if (type == 202) actor.param = param;
        // Returns -1 when the 320-entry list is full.
        if (addEntity(actor) >= 0) return id;
        return -1;
    }

    static int indexOfEntity(Actor entity) {
        Actor wanted = entity;
        int found = -1;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites2[i] == wanted) {
                found = i;
                break;
            }
        }
        // An entity not in the list gives -1 here, and entityToSlot turns that into -1.
        return entityToSlot(found);
    }

    static int entityToSlot(int spriteIndex) {
        if (spriteIndex < 0 || spriteIndex >= spriteCount) return -1;
        int free = -1;
        for (int slot = 0; slot < entitySlotCount; slot++) {
            // The last free slot seen is reused, but an existing slot for the same index always
            // wins. Without either, the table grows by one slot.
            if (tileData[slot] == -1) free = slot;
            if (tileData[slot] == spriteIndex) return slot;
        }
        if (free == -1) free = entitySlotCount++;
        tileData[free] = (short) spriteIndex;
        return free;
    }

    static Actor slotToEntity(int slot) {
        if (slot < 0 || slot >= entitySlotCount) return null;
        short index;
        if ((index = tileData[slot]) < 0 || index >= spriteCount) return null;
        return sprites2[index];
    }

    static void freeSlot(int slot) {
        if (slot < 0 || slot >= entitySlotCount) return;
        tileData[slot] = -1;
    }

    private static void drawHud(Graphics graphics, int title, int leftIcon, int rightIcon) {
        drawStripedRect(graphics, -16777216, 0, 0, MenuLayout.width, 50);
        drawStripedRect(graphics, -1610612736, 0, 50, MenuLayout.width, MenuLayout.height);
        drawStripedRect(graphics, -16777216, 0, 50 + MenuLayout.height, MenuLayout.width, 50);
        sprites[2].drawAt(10, screenWidth >> 1, 50, 0);
        sprites[2].drawAt(10, screenWidth >> 1, 50 + MenuLayout.height, 0);
        if (title != Integer.MIN_VALUE) {
            TextRenderer.setFontHandle(titleStyle);
            loadTileRow(title, MenuLayout.labelY, 25, screenWidth - 5, 1);
        }
        TextRenderer.setFontHandle(fontHandle);
        if (leftIcon >= 0) {
            setSpriteFrame(leftIcon, 0, screenHeight - TextRenderer.getLineHeight(), 4);
        }
        if (rightIcon >= 0) {
            setSpriteFrame(rightIcon, screenWidth, screenHeight - TextRenderer.getLineHeight(), 8);
        }
    }

    // 30693 (0x77e5) is the set of flags that switch the screen into state 14 while active.
    private static void enableFlag(int bit) {
        int mask = 0;
        // Bit -1 gives an empty mask. It sets no flag, but still resets the player and target and
        // starts the fade.
        if (bit != -1) mask = 1 << bit;
        if ((flagMask & mask) != 0) return;
        // While in state 14 a second flag from the set is refused, and nextScreen keeps the screen
        // to return to. From state 11 the return goes to 13 instead.
        if (currentState == 14) {
            if ((mask & 30693) != 0) return;
        } else if (currentState == 11) {
            nextScreen = 13;
        } else {
            nextScreen = currentState;
        }
        flagMask |= mask;
        if ((mask & 30693) != 0) {
            setState(14);
        }
        // Bits 1, 2 and 5 leave the player's state and the selected target alone.
        if (bit != 1 && bit != 5 && bit != 2) {
            player.setState(0);
            if (target != null) {
                target.setHighlighted(false);
                target = null;
            }
        }
        if (bit == 0) {
            dialogOpen = true;
            if (activeAnimCount > 0) {
                TextRenderer.setFontHandle(fontHandle);
                int lineHeight = TextRenderer.getLineHeight();
                // The number of lines that fit into TextBox.tickRate.
                itemRowHeight = TextBox.tickRate / lineHeight;
                int offset = 0;
                // Each item is five shorts. Index 3 gets the item's starting line and index 4 its
                // line count, which is the count measureText leaves in cosTable[0] plus one.
                // Counts of 2 and 3 give offsets 0 and 3.
                for (int item = 0; item < itemCount; item++) {
                    int base = item * 5;
                    short kind;
                    if ((kind = itemData[base]) != 0) {
                        TextRenderer.setFontStyle(itemData[base + 1], font);
                        TextRenderer.measureText(font, cosTable, TextBox.tickOffset, (short) 124);
                        int len = cosTable[0] + 1;
                        itemData[base + 3] = (short) offset;
                        itemData[base + 4] = (short) len;
                        offset += len;
                    }
                }
                itemScrollOffset = 0;
                itemCursor = 0;
            }
        }
        if (bit == 5) cursorIndex2 = 0;
        fadeState = 4;
    }

    static void disableFlag(int bit) {
        int mask = 1 << bit;
        if ((flagMask & mask) == 0) return;
        flagMask &= ~mask;
        // The saved screen returns only when the last flag of the set is cleared.
        if ((mask & 30693) != 0 && (flagMask & 30693) == 0) {
            setState(nextScreen);
        }
        if (bit == 0) {
            dialogOpen = false;
        }
    }

}
