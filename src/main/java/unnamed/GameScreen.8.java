package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game state lives in static fields shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Updatable, Runnable, ScreenSize {

    private static boolean hideTimer = false;
    private static int gameState;
    private static Image backgroundImage;
    private static long lastTime = 0L;
    private static byte[] rawData;
    private static int bgWidth;
    private static int bgHeight;
    static int cameraX;
    static int cameraY;
    private static boolean renderingSuspended;
    private static int viewTileX;
    private static int viewTileY;
    private static int bgOriginTileX;
    private static int bgOriginTileY;
    private static int frameCounter;
    static Actor[] actors;
    static int actorCount;
    static Actor player;
    static Actor focusActor;
    static int overlayFlags;
    private static MenuView dialogText;
    private static short[] dialogLines;
    private static short[] menuItems;
    private static int menuItemCount;
    private static int menuRowCount;
    private static int selectedMenuItem;
    private static int menuScroll;
    public static boolean showMenuHint;
    private static int tickerOffset;
    private static int dialogTitleId;
    private static int dialogPageLines;
    private static int dialogPage;
    private static int dialogPageCount;
    private static int upperSpeaker;
    private static int upperPageLines;
    private static int upperPage;
    private static MenuView upperText;
    private static short[] upperLines;
    private static int lowerSpeaker;
    private static int lowerPageLines;
    private static int lowerPage;
    private static MenuView lowerText;
    private static short[] lowerLines;
    private static int dialogMode;
    private static int dialogChoiceMode;
    private static boolean dimBackground;
    private static int subtitleEnabled;
    private static MenuView cutsceneTitle;
    private static MenuView cutsceneSubtitle;
    private static int letterboxHeight;
    private static boolean controlsLocked;
    private static int selectedOption;
    private static short[] optionLabels;
    private static int fadeStep;
    private static boolean fadeToBlack;
    private static int resultsScroll;
    private static int resultsStepCount;
    private static int resultsStep;
    private static int timerMillis;
    private static int[] sortedIndices;
    private static int[] sortKeys;
    private static int[] topLayerIndices;
    private static short[] hintLines;
    private static short[] hintLabels;
    private static int[] starSpeeds;
    private static int starCount;
    private static int[] starX;
    private static int[] starY;
    private static int[] starPhase;
    private static MenuView menuHintText;
    public static Object normalFont;
    private static Object highlightFont;
    private static Object titleFont;
    static Sprite[] sprites;
    private static short[] levelData;
    static int levelIndex;
    public static final byte[][] levelSecrets;
    static int currentSecret;
    private static byte[][] foundSecrets;
    public static short[] effectSlots;
    static boolean showActorInfo;
    private static int hintFlags;
    private static int highlightedKeys;
    private static int blinkCounter;
    private static int[] keyHintOffsets;
    private static int elapsedMillis;
    private static short firstTally;
    private static short secondTally;
    private static short thirdTally;
    private static short penaltyTally;
    public static short targetTally;
    private static short bonusTally;

    /**
     * Draws one frame in this order: wrapped background, effects, actors by layer, stars, key
     * hints, then overlays. Nothing is drawn while rendering is suspended.
     */
    private static void drawHud(Graphics graphics) {
        if (renderingSuspended) {
            return;
        }
        // Scroll within the background is the camera position minus 40 pixels per tile between the
        // view and the background origin. For example, cameraX 100 with a tile difference of 2
        // gives 20, so the image starts at x -20.
        int scrollX = cameraX - (viewTileX - bgOriginTileX) * 40;
        int scrollY = cameraY - (viewTileY - bgOriginTileY) * 40;
        int bgX = 0 - scrollX;
        int bgY = 0 - scrollY;
        // the background wraps around, so up to four clipped copies cover the view
        int rightWidth;
        // rightWidth is the strip on the right that one copy leaves uncovered. For example,
        // contentWidth 240, bgWidth 200 and bgX -20 give 60, so a second copy goes at x 180 with
        // width 60, and the first copy is clipped to 180.
        if ((rightWidth = 0 + ScreenSize.contentWidth - bgWidth - bgX) > 0) {
            int leftWidth = bgWidth + bgX;
            int rightX = bgX + bgWidth;
            int bottomHeight;
            if ((bottomHeight = 0 + ScreenSize.contentHeight - bgHeight - bgY) > 0) {
                int topHeight = bgHeight + bgY;
                int bottomY = bgY + bgHeight;
                graphics.setClip(0, 0, leftWidth, topHeight);
                graphics.drawImage(backgroundImage, bgX, bgY, 0);
                graphics.setClip(0, bottomY, leftWidth, bottomHeight);
                graphics.drawImage(backgroundImage, bgX, bottomY, 0);
                graphics.setClip(rightX, 0, rightWidth, ScreenSize.contentHeight);
                graphics.drawImage(backgroundImage, rightX, bgY, 0);
                graphics.setClip(rightX, bottomY, rightWidth, bottomHeight);
                graphics.drawImage(backgroundImage, rightX, bottomY, 0);
            } else {
                graphics.setClip(0, 0, leftWidth, ScreenSize.contentHeight);
                graphics.drawImage(backgroundImage, bgX, bgY, 0);
                graphics.setClip(rightX, 0, rightWidth, ScreenSize.contentHeight);
                graphics.drawImage(backgroundImage, rightX, bgY, 0);
            }
        } else {
            int bottomHeight;
            if ((bottomHeight = 0 + ScreenSize.contentHeight - bgHeight - bgY) > 0) {
                int topHeight = bgHeight + bgY;
                int bottomY = bgY + bgHeight;
                graphics.setClip(0, 0, ScreenSize.contentWidth, topHeight);
                graphics.drawImage(backgroundImage, bgX, bgY, 0);
                graphics.setClip(0, bottomY, ScreenSize.contentWidth, bottomHeight);
                graphics.drawImage(backgroundImage, bgX, bottomY, 0);
            } else {
                graphics.setClip(0, 0, ScreenSize.contentWidth, ScreenSize.contentHeight);
                graphics.drawImage(backgroundImage, bgX, bgY, 0);
            }
        }
        // The background left a narrow clip, so the full screen is restored before effects and
        // actors.
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // effect slots 128..159, six shorts each
        int effectOffset = 768;
        // Effect slots 128 to 159 start at short 768, which is 128 * 6. A slot draws only while
        // its sixth short is non-zero.
        for (int slot = 128; slot < 160; slot++) {
            if ((effectSlots[effectOffset + 5] & 0xffff) > 0) {
                drawEffect(effectOffset, true);
            }
            effectOffset += 6;
        }
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // layer 0 is drawn at once, layer 1 is depth-sorted, layer 2 goes on top
        int sortedCount = 0;
        int topCount = 0;
        for (int index = 0; index < actorCount; index++) {
            Actor actor;
            int layer;
            // Layer-0 actors draw in list order with no sorting, except kinds 3 and 15, which are
            // never drawn here. Actors on a layer other than 0, 1 or 2 are not drawn at all.
            if ((layer = (actor = actors[index]).layer) == 0) {
                if (actor.kind != 3 && actor.kind != 15) {
                    actor.draw(graphics);
                }
            } else if (layer == 1) {
                // The key packs the low 16 bits of y above the low 16 bits of x, so ordering by
                // key orders by y, then x. For example, y 5 and x 300 give 0x0005012C. The key is
                // stored at the actor's own index, not at its position in sortedIndices.
                sortKeys[index] = (actor.y & 0xffff) << 16 | actor.x & 0xffff;
                sortedIndices[sortedCount++] = index;
            } else if (layer == 2) {
                topLayerIndices[topCount++] = index;
            }
        }
        // The bounds are the first and last filled positions of sortedIndices. With no layer-1
        // actors, the call gets 0 and -1.
        sortByDepth(0, sortedCount - 1);
        boolean playerSorted = false;
        for (int index = 0; index < sortedCount; index++) {
            Actor actor;
            (actor = actors[sortedIndices[index]]).draw(graphics);
            if (actor.equals(player)) {
                playerSorted = true;
            }
        }
        // Layer-2 actors of kind 13 are held back until after the info bars, so they stay above
        // them. All other layer-2 actors are drawn first.
        for (int index = 0; index < topCount; index++) {
            Actor actor;
            if ((actor = actors[topLayerIndices[index]]).kind != 13) {
                actor.draw(graphics);
            }
        }
        if (showActorInfo) {
            for (int index = 0; index < sortedCount; index++) {
                Actor actor;
                // Info bars go only to layer-1 actors of kind 12 that are not in states 9, 10 or
                // 12 and lack flag 0x10.
                if ((actor = actors[sortedIndices[index]]).kind == 12 && actor.state != 9 && actor.state != 12 && actor.state != 10 && (actor.flags & 0x10) == 0) {
                    actor.drawInfoBar(graphics);
                    actor.drawInfoIcon(graphics);
                }
            }
        }
        for (int index = 0; index < topCount; index++) {
            Actor actor;
            if ((actor = actors[topLayerIndices[index]]).kind == 13) {
                actor.draw(graphics);
            }
        }
        // The focus marker is drawn last and only when the player was among the depth-sorted
        // actors this frame.
        if (playerSorted && showActorInfo) {
            player.drawFocus(graphics);
        }
        graphics.setColor(-1);
        // stars wrap around the screen edges
        for (int star = 0; star < starCount; star++) {
            int screenX;
            // Star positions are 16.16 fixed point. The loops fold a star into 0..screenWidth
            // inclusive, one screen width per pass. For example, pixel 500 with cameraX 20 and
            // width 240 ends at 240.
            for (screenX = (starX[star] >> 16) - cameraX; screenX > ScreenSize.screenWidth; screenX -= ScreenSize.screenWidth) {}
            for (; screenX < 0; screenX += ScreenSize.screenWidth) {}
            int screenY;
            for (screenY = (starY[star] >> 16) - cameraY; screenY > ScreenSize.screenHeight; screenY -= ScreenSize.screenHeight) {}
            for (; screenY < 0; screenY += ScreenSize.screenHeight) {}
            // Phases 10 to 90 inclusive draw a 2x2 star; all others draw 1x1.
            if (starPhase[star] >= 10 && starPhase[star] <= 90) {
                graphics.fillRect(screenX, screenY, 2, 2);
            } else {
                graphics.fillRect(screenX, screenY, 1, 1);
            }
        }
        if (hintFlags != 0) {
            // blinkCounter cycles 0 to 7, advancing once per call while any hint shows.
            if (++blinkCounter > 7) {
                blinkCounter = 0;
            }
            Sprite hintSprite = sprites[43];
            // Bits 1 or 8 show key hints around the player. Bit 4 shows direction hints around
            // focusActor, which must then be set.
            if ((hintFlags & 9) != 0) {
                int length = Actor.keyMasks.length;
                for (int key = 0; key < length; key++) {
                    if ((highlightedKeys & Actor.keyMasks[key]) != 0) {
                        int frame = key;
                        // frames 5 and up show the pressed key
                        if (!controlsLocked && isPressedFlag(Actor.keyMasks[key])) {
                            frame += 5;
                        }
                        if (!Actor.suppressed) {
                            // keyHintOffsets holds an x, y pair per key, so it needs twice as many
                            // entries as keyMasks.
                            hintSprite.drawFrame(frame, player.x - cameraX + keyHintOffsets[key << 1], player.y - cameraY + keyHintOffsets[(key << 1) + 1], 0);
                        }
                    }
                }
            }
            if ((hintFlags & 4) != 0 && player.state == 3 && player.stateData[4] == 0) {
                int direction;
                // angleToDirection gives one of 8 sectors for the vector from focusActor to the
                // aim point. Adding 4 mod 8 turns it to the opposite sector, and mainDir drops it
                // to the even neighbour. For example, sector 3 becomes 7, so mainDir is 6 and
                // diagonalDir is 0.
                int mainDir = (direction = (angleToDirection(8, player.stateData[6] - focusActor.x, player.stateData[7] - focusActor.y) + 4) % 8) / 2 << 1;
                int diagonalDir = -1;
                if ((direction & 1) != 0) {
                    diagonalDir = (direction + 1) % 8;
                }
                graphics.setColor(16777215);
                int mainKey;
                // Subtraction binds before &, so the key is (5 - mainDir / 2) & 3. Directions 0,
                // 2, 4 and 6 map to keys 1, 0, 3 and 2. The frame index starts equal to the key
                // index.
                int mainFrame = mainKey = 5 - (mainDir >> 1) & 3;
                if (!controlsLocked && isPressedFlag(Actor.keyMasks[mainKey])) {
                    mainFrame += 5;
                }
                hintSprite.drawFrame(mainFrame, focusActor.x - cameraX + Actor.dirStepX[mainKey] * 50, focusActor.y - cameraY + Actor.dirStepY[mainKey] * 50, 0);
                if (diagonalDir != -1) {
                    int diagonalKey;
                    int diagonalFrame = diagonalKey = 5 - (diagonalDir >> 1) & 3;
                    if (!controlsLocked && isPressedFlag(Actor.keyMasks[diagonalKey])) {
                        diagonalFrame += 5;
                    }
                    hintSprite.drawFrame(diagonalFrame, focusActor.x - cameraX + Actor.dirStepX[diagonalKey] * 50, focusActor.y - cameraY + Actor.dirStepY[diagonalKey] * 50, 0);
                }
            }
        }
        // No overlays are drawn in states 7, 19 and 20. States 16 to 18 also skip the strip at the
        // dialog top.
        if (gameState != 7 && gameState != 19 && gameState != 20) {
            int overlays = overlayFlags;
            int overlay = 0;
            if (gameState != 16 && gameState != 17 && gameState != 18) {
                drawStripedRect(graphics, -1610612736, 0, DialogLayout.top, DialogLayout.width, 32);
            }
            // each set bit of the overlay flags selects one overlay
            for (; overlays != 0; overlays >>= 1) {
                if ((overlays & 1) != 0) {
                    switch (overlay) {
                        case 0:
                            {
                                Sprite frameSprite = sprites[2];
                                drawFramedScreen(graphics, 229, 291, 249);
                                if (showMenuHint) {
                                    frameSprite.drawFrame(37, TextRenderer.textWidth(TextRenderer.loadText(291, menuHintText)) + 2, ScreenSize.screenHeight, 32);
                                }
                                TextRenderer.setFont(normalFont);
                                int lineHeight = TextRenderer.lineHeight();
                                if (menuRowCount > 0) {
                                    int scrollOffset = 0;
                                    int item;
                                    for (item = 0; item < menuItemCount; item++) {
                                        // Menu items are 5 shorts each: type (0 is skipped, 2 gets
                                        // a marker), text id, unused here, first row and row
                                        // count.
                                        int base = item * 5;
                                        if (menuItems[base] != 0) {
                                            short firstRow = menuItems[base + 3];
                                            // The first item drawn is the first non-empty one
                                            // whose last row reaches menuScroll. If it starts
                                            // above the scroll row, scrollOffset is negative:
                                            // firstRow 2, menuScroll 4 and lineHeight 12 give -24,
                                            // which starts drawing at y 31 and shows the up arrow.
                                            if (firstRow + menuItems[base + 4] >= menuScroll) {
                                                scrollOffset = (firstRow - menuScroll) * lineHeight;
                                                break;
                                            }
                                        }
                                    }
                                    int rowY = scrollOffset + 55;
                                    if (scrollOffset < 0) {
                                        sprites[2].drawFrame(6, ScreenSize.screenWidth >> 1, 50, 0);
                                    }
                                    int startY = rowY;
                                    for (; item < menuItemCount; item++) {
                                        int base = item * 5;
                                        short itemType;
                                        if ((itemType = menuItems[base]) != 0) {
                                            short rows = menuItems[base + 4];
                                            // The clip starts at y 55, so an item scrolled partly
                                            // above the list is cut off.
                                            graphics.setClip(0, 55, HudLayout.menuWidth, TimerConfig.menuHeight);
                                            if (item == selectedMenuItem) {
                                                TextRenderer.setFont(highlightFont);
                                            } else {
                                                TextRenderer.setFont(normalFont);
                                            }
                                            TextRenderer.loadText(menuItems[base + 1], dialogText);
                                            TextRenderer.wrapText(dialogText, dialogLines, TimerConfig.wrapWidth, (short) 124);
                                            TextRenderer.drawLines(dialogText, dialogLines, 1, dialogLines[0], 30, rowY, 0);
                                            if (itemType == 2) {
                                                frameSprite.drawFrame(17, 15, rowY + (rows * lineHeight >> 1), 0);
                                            }
                                            rowY += rows * lineHeight;
                                        }
                                    }
                                    // rowY + scrollOffset - startY reduces to rowY - 55, which is
                                    // the bottom of the drawn items below the list top. When it
                                    // passes the menu height, the down arrow is shown.
                                    if (rowY + scrollOffset - startY > TimerConfig.menuHeight) {
                                        graphics.setClip(0, 50 + HudLayout.menuBottom, HudLayout.menuWidth, 10);
                                        sprites[2].drawFrame(8, ScreenSize.screenWidth >> 1, 50 + HudLayout.menuBottom + 9, 0);
                                    }
                                }
                                break;
                            }
                        case 1:
                            {
                                if (player.stateData[4] == 14) {
                                    drawGauge(graphics);
                                } else {
                                    drawAimPanel(graphics);
                                }
                                byte dir = player.directions[0];
                                // + binds before <<, so the start point is one step from the
                                // player along its first direction, scaled by 64. The end point
                                // and spread come from stateData 6, 7 and 5.
                                int fromX = player.x + Actor.stepX[dir] << 6;
                                int fromY = player.y + Actor.stepY[dir] << 6;
                                int toX = player.stateData[6] << 6;
                                int toY = player.stateData[7] << 6;
                                int spread = player.stateData[5];
                                drawCurvedLines(graphics, fromX, fromY, toX, toY, 4, 8, 16, spread, spread);
                                break;
                            }
                        case 2:
                            {
                                Sprite frameSprite = sprites[2];
                                if (dimBackground) {
                                    drawStripedRect(graphics, -16777216, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                }
                                if (dialogMode == 1) {
                                    drawStripedRect(graphics, -1610612736, 0, 91, PanelLayout.dialogWidth, 88);
                                    frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 179, 0);
                                    frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 91, 0);
                                    int titleHeight = 0;
                                    if (dialogTitleId != Integer.MIN_VALUE) {
                                        titleHeight = TextRenderer.lineHeight() + 5;
                                        TextRenderer.setFont(titleFont);
                                        setSpriteFrame(dialogTitleId, ScreenSize.screenWidth >> 1, 94, 1);
                                        frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 91 + TextRenderer.lineHeight() + 5, 0);
                                    }
                                    TextRenderer.setFont(normalFont);
                                    short lineCount = dialogLines[0];
                                    // dialogLines[0] holds the line count and lines start at index
                                    // 1. Each page begins at 1 + dialogPage * dialogPageLines.
                                    int visible = Math.min(dialogPageLines, lineCount - dialogPage * dialogPageLines + 1);
                                    int textX = ScreenSize.screenWidth >> 1;
                                    // This centres the visible lines in the 91 pixels below the
                                    // title. For example, no title, 3 lines and lineHeight 14 give
                                    // 91 + 24 = 115.
                                    int textY = titleHeight + 91 + (91 - titleHeight - visible * TextRenderer.lineHeight() >> 1);
                                    TextRenderer.drawLines(dialogText, dialogLines, 1 + dialogPage * dialogPageLines, visible, textX, textY, 1);
                                    TextRenderer.setFont(normalFont);
                                    // The two choice labels replace the usual prompt only on the
                                    // last page. The break here leaves the whole switch.
                                    if (dialogChoiceMode == 1 && dialogPage >= dialogPageCount - 1) {
                                        setSpriteFrame(20, 0, ScreenSize.screenHeight, 36);
                                        setSpriteFrame(21, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
                                        break;
                                    }
                                    setSpriteFrame(228, 1, ScreenSize.screenHeight, 36);
                                    break;
                                }
                                drawStripedRect(graphics, -1879048192, 0, 0, ScreenSize.screenWidth, 88);
                                if (dialogMode == 0) {
                                    drawStripedRect(graphics, 1342177280, 0, 0, ScreenSize.screenWidth, 88);
                                }
                                short upperCount;
                                if ((upperCount = upperLines[0]) > 0) {
                                    int visible = Math.min(upperPageLines, upperCount - upperPage * upperPageLines);
                                    TextRenderer.setFont(titleFont);
                                    int titleHeight = TextRenderer.lineHeight();
                                    TextRenderer.setFont(normalFont);
                                    int textY = titleHeight + 0 + (88 - titleHeight - visible * TextRenderer.lineHeight() >> 1);
                                    TextRenderer.drawLines(upperText, upperLines, 1 + upperPage * upperPageLines, visible, 7, textY, 4);
                                }
                                if (dialogMode == 2) {
                                    drawStripedRect(graphics, 1342177280, 0, 0, ScreenSize.screenWidth, 88);
                                }
                                frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 88, 0);
                                TextRenderer.setFont(titleFont);
                                // A negative name code means the speaker has no name. Otherwise
                                // the returned row count moves the divider under the name.
                                int upperName = toKeyCode(upperSpeaker);
                                int upperNameRows = 1;
                                if (upperName >= 0) {
                                    upperNameRows = loadTileRow(upperName, 7, 2, ScreenSize.screenWidth - 5, 4);
                                }
                                frameSprite.drawFrame(10, 0, 0 + TextRenderer.lineHeight() * upperNameRows + 1, 0);
                                int upperPortrait;
                                // Integer.MIN_VALUE from toSpriteIndex means no portrait. Without
                                // a lower portrait, the lower text is not moved 77 pixels right.
                                if ((upperPortrait = toSpriteIndex(upperSpeaker)) != Integer.MIN_VALUE) {
                                    frameSprite.drawFrameAnchored(upperPortrait, PanelLayout.portraitX, 87, 0, 34);
                                }
                                int lowerPortrait = toSpriteIndex(lowerSpeaker);
                                drawStripedRect(graphics, -1879048192, 0, PanelLayout.lowerPanelY, ScreenSize.screenWidth, 88);
                                if (dialogMode == 2) {
                                    drawStripedRect(graphics, 1342177280, 0, PanelLayout.lowerPanelY, ScreenSize.screenWidth, 88);
                                }
                                short lowerCount;
                                if ((lowerCount = lowerLines[0]) > 0) {
                                    int visible = Math.min(lowerPageLines, lowerCount - lowerPage * lowerPageLines);
                                    TextRenderer.setFont(titleFont);
                                    int titleHeight = TextRenderer.lineHeight();
                                    TextRenderer.setFont(normalFont);
                                    int textY = PanelLayout.lowerPanelY + titleHeight + (88 - titleHeight - visible * TextRenderer.lineHeight() >> 1);
                                    TextRenderer.drawLines(lowerText, lowerLines, 1 + lowerPage * lowerPageLines, visible, 7 + (lowerPortrait == Integer.MIN_VALUE ? 0 : 77), textY, 4);
                                }
                                // Dimming order sets which panel looks inactive. Mode 0 shades the
                                // upper panel before its text and the lower panel after its text,
                                // so the lower text is dimmed. Mode 2 does the reverse and dims
                                // the upper text.
                                if (dialogMode == 0) {
                                    drawStripedRect(graphics, 1342177280, 0, PanelLayout.lowerPanelY, ScreenSize.screenWidth, 88);
                                }
                                frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, PanelLayout.lowerPanelY, 0);
                                TextRenderer.setFont(titleFont);
                                int lowerName = toKeyCode(lowerSpeaker);
                                int lowerNameRows = 1;
                                if (lowerName >= 0) {
                                    lowerNameRows = loadTileRow(lowerName, ScreenSize.screenWidth - 14, PanelLayout.lowerPanelY + 2, ScreenSize.screenWidth - 5, 8);
                                }
                                frameSprite.drawFrame(10, ScreenSize.screenWidth, PanelLayout.lowerPanelY + TextRenderer.lineHeight() * lowerNameRows + 1, 0);
                                if (lowerPortrait != Integer.MIN_VALUE) {
                                    frameSprite.drawFrameAnchored(lowerPortrait, 0, PanelLayout.lowerPortraitY, 0, 32);
                                }
                                TextRenderer.setFont(normalFont);
                                setSpriteFrame(228, 1, ScreenSize.screenHeight, 36);
                                break;
                            }
                        case 3:
                            {
                                TextRenderer.setFont(normalFont);
                                int barHeight = TextRenderer.lineHeight() + 2 + 2;
                                drawStripedRect(graphics, -1610612736, 0, 20, BannerLayout.width, barHeight);
                                TextRenderer.setGraphics(graphics);
                                TextRenderer.drawText(dialogText, 2 - tickerOffset, 22, 0);
                                break;
                            }
                        case 4:
                            {
                                boolean twoLines = false;
                                short[] subtitleLines = null;
                                if (letterboxHeight == 0 && cutsceneTitle != null && subtitleEnabled != 0) {
                                    // Only a subtitle that wraps to more than one line grows the
                                    // bar to 48 pixels, reaching 16 pixels higher. A letterbox or
                                    // a missing title keeps one line.
                                    twoLines = (subtitleLines = TextRenderer.wrapText(cutsceneSubtitle, null, DialogLayout.width * 3 / 4, (short) 124))[0] > 1;
                                }
                                int barY = twoLines ? DialogLayout.top - 16 : DialogLayout.top;
                                int barHeight = twoLines ? 48 : 32;
                                drawStripedRect(graphics, -1610612736, 0, barY, DialogLayout.width, barHeight);
                                if (letterboxHeight == 0) {
                                    Sprite frameSprite = sprites[2];
                                    Sprite.setGraphics(graphics);
                                    frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, barY, 0);
                                    frameSprite.drawFrame(11, 0, LetterboxLayout.frameY, 0);
                                    TextRenderer.setFont(normalFont);
                                    setSpriteFrame(283, 0, ScreenSize.screenHeight, 36);
                                    if (cutsceneTitle != null) {
                                        int subtitleCount = subtitleLines != null ? subtitleLines[0] : 0;
                                        TextRenderer.drawText(cutsceneTitle, DialogLayout.titleX, DialogLayout.titleY - subtitleCount * TextRenderer.lineHeight(), 33);
                                        if (subtitleEnabled != 0) {
                                            // subtitleLines is non-null here because this branch
                                            // meets the same three conditions that filled it
                                            // above.
                                            TextRenderer.drawLines(cutsceneSubtitle, subtitleLines, 1, subtitleLines[0], DialogLayout.subtitleX, DialogLayout.subtitleY, 33);
                                        }
                                    }
                                    break;
                                }
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, ScreenSize.screenWidth, letterboxHeight);
                                graphics.fillRect(0, DialogLayout.top - letterboxHeight, ScreenSize.screenWidth, letterboxHeight);
                                break;
                            }
                        case 5:
                            {
                                drawFramedScreen(graphics, 277, 291, 249);
                                int optionY = 85;
                                for (int option = 0; option < optionLabels.length; option++) {
                                    TextRenderer.setFont(selectedOption == option ? highlightFont : normalFont);
                                    setSpriteFrame(optionLabels[option], HudLayout.centerX, optionY, 1);
                                    optionY += 20;
                                }
                                break;
                            }
                        case 6:
                            drawOverlayPanel(graphics);
                            break;
                        case 7:
                            {
                                drawFramedScreen(graphics, 222, -1, 249);
                                drawCenteredPanel(graphics, ScreenSize.screenWidth >> 1, 50);
                                break;
                            }
                        case 8:
                            drawInfoPanel(graphics);
                            break;
                        case 9:
                            drawFramedScreen(graphics, Integer.MIN_VALUE, 228, Integer.MIN_VALUE);
                            setSpriteFrame(271, ScreenSize.screenWidth >> 1, ScreenSize.screenHeight >> 1, 1);
                            break;
                        case 10:
                            drawFramedScreen(graphics, 267, 20, 21);
                            setSpriteFrame(248, ScreenSize.screenWidth >> 1, ScreenSize.screenHeight >> 1, 1);
                            break;
                        case 12:
                        case 13:
                            {
                                int alpha;
                                // Alpha grows by a tenth of 255 per fade step and is capped at
                                // 255. For example, step 4 gives 102. Colours carry alpha in the
                                // top byte, which is why -1610612736 elsewhere is 0xA0000000.
                                if ((alpha = 255 * fadeStep / 10) > 255) {
                                    alpha = 255;
                                }
                                drawStripedRect(graphics, fadeToBlack ? alpha << 24 : alpha << 24 | 0xffffff, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                break;
                            }
                        case 14:
                            {
                                Sprite frameSprite = sprites[2];
                                int row = 0;
                                graphics.setColor(0);
                                if (levelIndex == 6) {
                                    graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                } else {
                                    graphics.fillRect(0, 0, ScreenSize.screenWidth, 32);
                                    graphics.fillRect(0, ScreenSize.screenHeight - 32, ScreenSize.screenWidth, 32);
                                }
                                drawStripedRect(graphics, -1610612736, 0, 32, ScreenSize.screenWidth, ScreenSize.screenHeight - 64);
                                frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 32, 0);
                                if (resultsScroll != 0) {
                                    sprites[2].drawFrame(6, ScreenSize.screenWidth >> 1, 25, 0);
                                }
                                frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, ScreenSize.screenHeight - 32, 0);
                                if (resultsStep != resultsStepCount) {
                                    sprites[2].drawFrame(8, ScreenSize.screenWidth >> 1, ScreenSize.screenHeight - 32 + 10, 0);
                                }
                                int rankText = 301;
                                TextRenderer.setFont(titleFont);
                                setSpriteFrame(levelData[levelIndex * 9 + 5], ScreenSize.screenWidth / 2, 32 - TextRenderer.lineHeight(), 1);
                                setSpriteFrame(272, ScreenSize.screenWidth >> 1, 35, 1);
                                TextRenderer.setFont(normalFont);
                                StringBuffer buffer = new StringBuffer();
                                int hours;
                                // Hours and minutes are printed only when non-zero; seconds always
                                // get two digits. For example, 125000 ms prints "02:05".
                                if ((hours = elapsedMillis / 3600000) != 0) {
                                    if (hours < 10) {
                                        buffer.append("0").append(hours).append(":");
                                    } else {
                                        buffer.append(hours).append(":");
                                    }
                                }
                                int minutes;
                                if ((minutes = (elapsedMillis - hours * 3600000) / 60000) != 0) {
                                    if (minutes < 10) {
                                        buffer.append("0").append(minutes).append(":");
                                    } else {
                                        buffer.append(minutes).append(":");
                                    }
                                }
                                int seconds;
                                if ((seconds = (elapsedMillis - hours * 3600000 - minutes * 60000) / 1000) < 10) {
                                    buffer.append("0").append(seconds);
                                } else {
                                    buffer.append(seconds);
                                }
                                MenuView timeText = new MenuView(buffer.toString());
                                row++;
                                int timeY = drawResultRow(66, 298, timeText, 0);
                                int lastY;
                                int total;
                                // levelData holds 9 shorts per level. Entry 5 is the title text,
                                // and entry 7 picks the scoring: 0 for tallies, otherwise targets.
                                if (levelData[levelIndex * 9 + 7] == 0) {
                                    MenuView firstText = new MenuView(new StringBuffer().append(firstTally).append(" x ").append(200).toString());
                                    row++;
                                    int firstY = drawResultRow(timeY, 274, firstText, 1);
                                    int score = 0 + firstTally * 200;
                                    MenuView secondText = new MenuView(new StringBuffer().append(secondTally).append(" x ").append(200).toString());
                                    row++;
                                    int secondY = drawResultRow(firstY, 268, secondText, 2);
                                    score += secondTally * 200;
                                    MenuView thirdText = new MenuView(new StringBuffer().append(thirdTally).append(" x ").append(300).toString());
                                    row++;
                                    int thirdY = drawResultRow(secondY, 262, thirdText, 3);
                                    score += thirdTally * 300;
                                    MenuView penaltyText = new MenuView(String.valueOf(penaltyTally));
                                    row++;
                                    int penaltyY = drawResultRow(thirdY, 261, penaltyText, 4);
                                    int bonus = Math.max(0, 1200 - penaltyTally * 100);
                                    MenuView bonusText = new MenuView(String.valueOf(bonus));
                                    row++;
                                    lastY = drawResultRow(penaltyY, 260, bonusText, 5);
                                    // Tally levels score firstTally and secondTally at 200 each
                                    // and thirdTally at 300. The bonus is 1200 minus 100 per
                                    // penalty, floored at 0. For example, 3, 2, 1 with 4 penalties
                                    // gives 1300 + 800 = 2100, which is over 1500 but not over
                                    // 2300, so the rank text is 297.
                                    if ((total = score + bonus) > 1500) {
                                        rankText = 297;
                                    }
                                    if (total > 2300) {
                                        rankText = 273;
                                        // the best rank also needs every secret of the level
                                        boolean allFound = true;
                                        int length = levelSecrets[levelIndex].length;
                                        for (int secret = 0; secret < length; secret++) {
                                            if (foundSecrets[secret] == null && secret != currentSecret) {
                                                allFound = false;
                                                break;
                                            }
                                        }
                                        if (allFound) {
                                            rankText = 302;
                                        }
                                    }
                                } else {
                                    MenuView targetText = new MenuView(new StringBuffer().append(targetTally).append(" x ").append(400).toString());
                                    row++;
                                    int targetY = drawResultRow(timeY, 264, targetText, 1);
                                    int score = 0 + targetTally * 400;
                                    MenuView extraText = new MenuView(String.valueOf(bonusTally));
                                    row++;
                                    int extraY = drawResultRow(targetY, 276, extraText, 2);
                                    int bonus = Math.max(0, 1600 - penaltyTally * 400);
                                    MenuView bonusText = new MenuView(String.valueOf(bonus));
                                    row++;
                                    lastY = drawResultRow(extraY, 256, bonusText, 3);
                                    // The target tally scores 400 each. The bonus is 1600 minus
                                    // 400 per penalty, floored at 0. bonusTally is shown but never
                                    // added to the total. For example, 4 targets and 1 penalty
                                    // give 1600 + 1200 = 2800, which is rank text 273.
                                    if ((total = score + bonus) > 1500) {
                                        rankText = 297;
                                    }
                                    if (total > 2300) {
                                        rankText = 273;
                                    }
                                }
                                // The rank text waits until the last results step. The down arrow
                                // shows while steps remain.
                                int rankY = drawResultRow(lastY, 290, new MenuView(String.valueOf(total)), row) + TextRenderer.lineHeight();
                                if (resultsStep == resultsStepCount) {
                                    setSpriteFrame(rankText, ScreenSize.screenWidth / 2, rankY, 1);
                                }
                                setSpriteFrame(228, 1, ScreenSize.screenHeight, 36);
                                break;
                            }
                        case 15:
                            if (!hideTimer && !controlsLocked) {
                                // Seconds are truncated, and the timer is hidden while controls
                                // are locked.
                                int seconds = timerMillis / 1000;
                                TextRenderer.setFont(titleFont);
                                TextRenderer.drawText(new MenuView(String.valueOf(seconds)), ScreenSize.screenWidth, 24, 24);
                            }
                            break;
                        default:
                            break;
                    }
                }
                overlay++;
            }
        }
    }
}
