package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * This canvas paints whichever screen currentState selects. All of its state is static, so the
 * game uses one instance.
 */
public final class GameScreen extends GameCanvas implements GameListener, Runnable, ScreenMetrics {

    private static boolean paused = false;
    private static int lastState;
    private static int currentState;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static Graphics backGraphics;
    private static boolean drawing;
    private static long elapsedMillis = 0L;
    private static long startTime = 0L;
    /**
     * This holds play seconds from 0 to 59 before they roll into mapWidth.
     */
    private static byte cursorIndex = 0;
    private static int mapWidth = 0;
    /**
     * This is the number of whole play minutes, counted in mapWidth, after which the buy screen is
     * forced.
     */
    private static byte CHEAT_MINUTE_THRESHOLD = 6;
    private static int bufCol;
    private static int bufRow;
    private static MenuView font;
    private static short[] cosTable;
    private static short[] itemData;
    private static MenuView mainMenu;
    private static int hintCount;
    private static short[] animFrames2;
    private static short[] animTimes;
    private static short[][] animFrames;
    private static int stackTop;
    private static int[] menuSelection;
    private static int[] selectedItems;
    private static int[][] angleTable;
    private static int[] altControlY;
    private static int baseIndex;
    private static MenuView font2;
    public static Object fontHandle;
    private static Object highlightIcon;
    private static Object titleStyle;
    static ImageBank[] sprites;
    private static int inputPhaseA;
    private static int inputPhaseB;
    private static int fontIndex;
    public static int gameState;
    private static int leftCursor;
    private static int opponentScore;
    private static byte[] laneIndices;
    private static int footerIndex;
    private static int choiceIndex;
    private static int leftCount;
    private static byte[] leftItems;
    private static int hits;
    private static byte[] rightItems;
    private static int interpX;
    private static int interpY;
    private static int titleIndex;
    private static int hitTimer;
    private static int hitFlag;
    private static final GameTimer gameTimer;
    private static short[] idleIcons;
    private static MenuView rowSprite;
    private static short[] rowIds;
    private static int scrollTop;
    private static int listSize;
    private static int versionHeight;
    private static int bannerId;
    private static int columnCount;
    private static int pageStart;
    private static int fontSelect;
    private static int colorSelect;
    private static MenuView buyUriLabel;
    private static short[] buyUriData;
    private static int buyFlag;
    private static int buyWidth;
    private static int buyHeight;
    private static MenuView buyMenuView;
    private static short[] buyMenuItems;
    private static int buyReady;
    private static int buyCount;
    private static int buyTotal;

    /**
     * This clears the whole screen black through screenGraphics rather than through a paint
     * target.
     */
    private static void clearBuffer2() {
        screenGraphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
    }

    /**
     * Being synchronized keeps painting from overlapping other synchronized methods of this
     * canvas.
     */
    public final synchronized void paint(Graphics graphics) {
        renderScreen(graphics);
    }

    /**
     * This draws one frame for currentState onto target, then always draws the overlay.
     */
    private static void renderScreen(Graphics target) {
        // Each frame is painted only once per raise of drawing. Clearing the flag here makes
        // repeated paint() calls draw nothing until the flag is set again.
        if(!drawing) {
            return;
        }
        drawing = false;
        // backGraphics points at the paint target only while this method runs and is reset to null
        // at the end.
        backGraphics = target;
        // Once the played minutes reach the limit, switch to state 29 for good
        if(currentState != 11 && mapWidth >= CHEAT_MINUTE_THRESHOLD && currentState != 29) {
            releaseMemory();
            readBuyUri();
            vibrateFor(5, true);
            setState(29);
        }
        TextRenderer.setGraphics(target);
        ImageBank.bindGraphics(target);
        try {
            switch(currentState) {
            case 0:
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                break;
            case 1:
            case 2:
            case 3:
                target.drawImage(backBuffer, 0, 0, 0);
                break;
            case 4:
            case 20:
                paintScreen(target);
                break;
            case 5:
                if (hintCount >= 1)
                    paintHud(target);
                break;
            case 6:
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                TextRenderer.setFont(titleStyle);
                setSpriteFrame(263, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, 3);
                TextRenderer.setFont(fontHandle);
                setSpriteFrame(20, 0, ScreenMetrics.screenHeight, 36);
                setSpriteFrame(21, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 40);
                break;
            case 7: {
                drawWorld(target);
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                // On screens taller than the content area, the strip below contentHeight is filled
                // black.
                if (ScreenMetrics.screenHeight > ScreenMetrics.contentHeight) {
                    target.setColor(0);
                    target.fillRect(0, ScreenMetrics.contentHeight, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - ScreenMetrics.contentHeight);
                }
                sprites[79].drawFrame(0, 0, 0, 0);
                // Frame 0 is always drawn first. A non-negative baseIndex adds frame baseIndex + 1
                // over it, and a negative one repeats frame 0.
                sprites[79].drawFrame(baseIndex >= 0 ? baseIndex + 1 : 0, 0, 0, 0);
                TextRenderer.setFont(fontHandle);
                short[] aword0 = animFrames[menuSelection[stackTop]];
                // The panel width comes from the widest entry. Half of it, k, is the centre x for
                // the title and the rows.
                int i = measureMaxWidth(aword0);
                TextRenderer.setFont(titleStyle);
                int k = i >> 1;
                int j3 = 116;
                ImageBank menuIcons = sprites[2];
                drawStripedRect(target, -1442840576, 0, 136, i, 164);
                menuIcons.drawFrame(22, 132, 136, 1);
                menuIcons.drawFrame(22, 132, 299, 1);
                setSpriteFrame(animFrames2[menuSelection[stackTop]], k + 2, 116, 1);
                j3 += 30;
                TextRenderer.setFont(fontHandle);
                int i2 = selectedItems[stackTop];
                j3 += 10;
                for (int k3 = 0; k3 < aword0.length; k3++) {
                    short word0 = aword0[k3];
                    // Negative ids are placeholders. Id 225 is hidden while the timer is disabled,
                    // and 228 when inputPhaseA is -1 and inputPhaseB is 1. Skipped rows do not
                    // advance j3, so later rows close the gap.
                    if (word0 < 0 || (word0 == 225 && !gameTimer.isEnabled()) || (word0 == 228 && inputPhaseA == -1 && inputPhaseB == 1))
                        continue;
                    // The selected row is drawn with highlightIcon, and fontHandle is restored
                    // before the next row. The striped overlay applies only to rows that are not
                    // selected.
                    if (k3 == i2) {
                        TextRenderer.setFont(highlightIcon);
                        setSpriteFrame(word0, k, j3, 1);
                        TextRenderer.setFont(fontHandle);
                        j3 += 20;
                        continue;
                    }
                    setSpriteFrame(word0, k, j3, 1);
                    if(isFlagClear(word0)) {
                        drawStripedRect(target, Integer.MIN_VALUE, 0, j3, i, 20);
                    }
                    j3 += 20;
                }

                short word1;
                // animTimes holds two entries per menu: index 2n is the left label and 2n+1 the
                // right. A value of zero or less means no label. Menu 3, for example, uses indices
                // 6 and 7.
                if ((word1 = animTimes[menuSelection[stackTop] << 1]) > 0)
                    setSpriteFrame(word1, 0, ScreenMetrics.screenHeight, 36);
                short word2;
                if ((word2 = animTimes[(menuSelection[stackTop] << 1) + 1]) > 0)
                    setSpriteFrame(word2, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 40);
                break;
            }
            case 8:
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                TextRenderer.setFont(fontHandle);
                loadTileRow(221, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, ScreenMetrics.screenWidth - 4, 3);
                setSpriteFrame(20, 0, ScreenMetrics.screenHeight, 36);
                setSpriteFrame(21, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 40);
                break;

            case 9:
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                TextRenderer.setFont(fontHandle);
                setSpriteFrame(248, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, 3);
                setSpriteFrame(20, 0, ScreenMetrics.screenHeight, 36);
                setSpriteFrame(21, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 40);
                break;

            case 10: {
                ImageBank menuIcons = sprites[2];
                target.setColor(0);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                TextRenderer.setFont(titleStyle);
                setSpriteFrame(bannerId, ScreenMetrics.screenWidth >> 1, 30, 1);
                int i4 = TextRenderer.lineHeight();
                menuIcons.drawFrame(10, ScreenMetrics.screenWidth >> 1, i4 + 30, 0);
                TextRenderer.setFont(fontHandle);
                short word3 = cosTable[0];
                // cosTable[0] holds the line count and text starts at index 1. Page p therefore
                // begins at line 1 + p * columnCount, and at most columnCount lines are drawn.
                int i5 = Math.min(columnCount, (word3 - (pageStart * columnCount)) + 1);
                TextRenderer.drawLines(font, cosTable, 1 + (pageStart * columnCount), i5, ScreenMetrics.screenWidth >> 1, 60, 1);
                setSpriteFrame(228, 1, ScreenMetrics.screenHeight, 36);
                break;
            }

            case 11:
                paintHud(target);
                break;

            case 13:
                // Accumulate play time: seconds in cursorIndex, minutes in mapWidth
                if (startTime > 0L)
                    elapsedMillis += System.currentTimeMillis() - startTime;
                // Elapsed time is reset to zero rather than reduced by 1000, so milliseconds past
                // the second are dropped and the clock advances at most one second per painted
                // frame.
                if (elapsedMillis >= 1000L) {
                    cursorIndex++;
                    elapsedMillis = 0L;
                }
                if (cursorIndex >= 60) {
                    mapWidth++;
                    cursorIndex = 0;
                }
                // startTime is refreshed on every frame, so each paint adds only the gap since the
                // previous stamp. While startTime is still 0 nothing is added.
                startTime = System.currentTimeMillis();
                drawWorld(target);
                break;

            case 14:
                drawWorld(target);
                break;

            case 15:
                drawWorld(target);
                break;

            case 16: {
                drawWorld(target);
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                drawStripedRect(target, -1610612736, 0, 0, MenuLayout.width, 88);
                drawStripedRect(target, -1610612736, 0, PanelLayout.panelTopY, MenuLayout.width, 88);
                TextRenderer.setFont(titleStyle);
                ImageBank menuIcons = sprites[2];
                menuIcons.drawFrame(10, ScreenMetrics.screenWidth >> 1, 88, 0);
                int j5 = toKeyCode(leftCursor);
                if (j5 != Integer.MIN_VALUE)
                    setSpriteFrame(j5, 7, 88, 36);
                int k5 = toSpriteIndex(leftCursor);
                if (k5 != Integer.MIN_VALUE)
                    menuIcons.drawAnchored(k5, PanelLayout.panelWidth, 87 - TextRenderer.lineHeight(), 0, 34);
                int i6 = 160;
                int k6 = 0;
                // The left row is stacked leftward from x = 160 in 20-pixel steps. With leftCount
                // 3, pieces sit at 160, 140 and 120.
                while (k6 < leftCount) {
                    drawSegment(i6, 15, leftItems[k6], true);
                    k6++;
                    i6 -= 20;
                }
                menuIcons.drawFrame(10, ScreenMetrics.screenWidth >> 1, PanelLayout.panelTopY, 0);
                int l6 = toKeyCode(opponentScore);
                if (l6 != Integer.MIN_VALUE)
                    setSpriteFrame(l6, ScreenMetrics.screenWidth - 14, PanelLayout.panelTopY + 2, 8);
                int i7 = toSpriteIndex(opponentScore);
                if (i7 != Integer.MIN_VALUE)
                    menuIcons.drawAnchored(i7, 0, PanelLayout.panelOffsetX, 0, 32);
                // The right row is stacked rightward from x = 80 in 20-pixel steps. This mirrors
                // the left row.
                int k7 = 80;
                int j7 = 0;
                while (j7 < hits) {
                    drawSegment(k7, ButtonLayout.bottomRowY, rightItems[j7], true);
                    j7++;
                    k7 += 20;
                }

                switch (gameState) {
                case 0:
                    int l5 = drawLaneLeft(target, choiceIndex);
                    int j6 = drawLaneRight(target, choiceIndex);
                    // interpolate writes interpX and interpY, and the drawSegment call reads them
                    // straight afterwards.
                    interpolate(ButtonLayout.rightButtonX, ButtonLayout.centerButtonX, l5, j6, 5);
                    drawSegment(interpX, interpY, laneIndices[choiceIndex], false);
                    break;

                case 1:
                    l5 = drawLaneLeft(target, choiceIndex);
                    // Here the right lane shows the entry after choiceIndex.
                    j6 = drawLaneRight(target, choiceIndex + 1);
                    break;

                case 2:
                case 3:
                    l5 = drawLaneLeft(target, choiceIndex);
                    j6 = drawLaneRight(target, choiceIndex);
                    interpolate(ButtonLayout.centerButtonX, ButtonLayout.leftButtonX, j6, j6, 5);
                    drawSegment(interpX, interpY, laneIndices[choiceIndex], true);
                    if (gameState == 2)
                        setSpriteFrame(113, ButtonLayout.halfWidth, 59, 3);
                    else
                        setSpriteFrame(113, ButtonLayout.halfWidthAlt, ButtonLayout.footerY, 3);
                    break;

                case 4:
                    l5 = drawLaneLeft(target, choiceIndex);
                    j6 = drawLaneRight(target, choiceIndex - 1);
                    // randomInt(4) is drawn again on every frame, so both pieces shake while this
                    // phase lasts.
                    drawSegment(ButtonLayout.centerButtonX + randomInt(4), j6 + randomInt(4), laneIndices[choiceIndex - 1], true);
                    drawSegment(ButtonLayout.leftButtonX + randomInt(4), (j6 + randomInt(4)) - 3, laneIndices[choiceIndex], true);
                    break;

                case 5:
                    l5 = drawLaneLeft(target, choiceIndex);
                    j6 = drawLaneRight(target, choiceIndex - 1);
                    // The targets are the next free slots, 80 + 20 * hits on the right row and 160
                    // - 20 * leftCount on the left row. They match the x values the loops above
                    // will use once the counts grow.
                    interpolate(ButtonLayout.centerButtonX, 80 + (20 * hits), j6, ButtonLayout.bottomRowY, 10);
                    drawSegment(interpX, interpY, laneIndices[choiceIndex - 1], true);
                    interpolate(ButtonLayout.leftButtonX, 80 + (20 * hits), j6 - 3, ButtonLayout.bottomRowY, 10);
                    drawSegment(interpX, interpY, laneIndices[choiceIndex], true);
                    break;

                case 6:
                    l5 = drawLaneLeft(target, choiceIndex);
                    j6 = drawLaneRight(target, choiceIndex - 1);
                    interpolate(ButtonLayout.centerButtonX, 160 - (20 * leftCount), j6, 15, 10);
                    drawSegment(interpX, interpY, laneIndices[choiceIndex - 1], true);
                    interpolate(ButtonLayout.leftButtonX, 160 - (20 * leftCount), j6 - 3, 15, 10);
                    drawSegment(interpX, interpY, laneIndices[choiceIndex], true);
                    break;

                case 7:
                    j6 = drawLaneRight(target, footerIndex);
                    target.setColor(0xff000000);
                    target.fillRect(0, 88 + 1, ScreenMetrics.screenWidth, PanelLayout.panelTopY - 88 - 1);
                    // Equal counts show text 115. Otherwise the label is taken from opponentScore
                    // when leftCount <= hits, and from leftCursor otherwise.
                    if (leftCount == hits) {
                        loadTileRow(115, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, (ScreenMetrics.screenWidth << 2) / 5, 3);
                    } else {
                        // font2 is a shared buffer that is overwritten on every frame before it is
                        // appended to text 114.
                        TextRenderer.loadText(toKeyCode(leftCount <= hits ? opponentScore : leftCursor), font2);
                        MenuView windowMenu = TextRenderer.loadText(114, new MenuView()).appendText(font2);
                        // The wrapped result keeps the line count at index 0 and lines from index
                        // 1, so drawing starts at 1 for aword3[0] lines.
                        short aword3[] = TextRenderer.wrapText(windowMenu, null, (ScreenMetrics.screenWidth << 2) / 5, (short)124);
                        TextRenderer.drawLines(windowMenu, aword3, 1, aword3[0], ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, 3);
                    }
                    TextRenderer.setFont(fontHandle);
                    setSpriteFrame(228, 1, ScreenMetrics.screenHeight - TextRenderer.lineHeight(), 4);
                    break;

                }

                // Phase 7 draws its own key label higher up, so the standard label is skipped
                // there.
                if (gameState != 7) {
                    TextRenderer.setFont(fontHandle);
                    setSpriteFrame(283, 1, ScreenMetrics.screenHeight, 36);
                }
                break;
            }

            case 17: {
                drawWorld(target);
                TextRenderer.setFont(fontHandle);
                MenuView windowMenu = TextRenderer.loadText(116, new MenuView()).appendInt(titleIndex);
                TextRenderer.drawText(windowMenu, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 40);
                if (gameState == 4) {
                    TextRenderer.setFont(titleStyle);
                    loadTileRow(257, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, (ScreenMetrics.screenWidth << 2) / 5, 3);
                    TextRenderer.setFont(fontHandle);
                    setSpriteFrame(228, 1, ScreenMetrics.screenHeight, 36);
                } else if (gameState == 5) {
                    TextRenderer.setFont(titleStyle);
                    loadTileRow(117, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, (ScreenMetrics.screenWidth << 2) / 5, 3);
                    TextRenderer.setFont(fontHandle);
                    setSpriteFrame(228, 1, ScreenMetrics.screenHeight, 36);
                } else {
                    TextRenderer.setFont(fontHandle);
                    setSpriteFrame(283, 1, ScreenMetrics.screenHeight, 36);
                }
                break;
            }

            case 18: {
                // This is the same play-time accounting as state 13, so the trial minutes also
                // grow during this state.
                if (startTime > 0L)
                    elapsedMillis += System.currentTimeMillis() - startTime;
                if (elapsedMillis >= 1000L) {
                    cursorIndex++;
                    elapsedMillis = 0L;
                }
                if (cursorIndex >= 60) {
                    mapWidth++;
                    cursorIndex = 0;
                }
                startTime = System.currentTimeMillis();
                drawWorld(target);
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                switch (gameState) {
                case 1:
                case 2:
                case 3:
                case 4:
                    paintScene(target);
                    TextRenderer.setFont(fontHandle);
                    setSpriteFrame(283, 2, ScreenMetrics.screenHeight, 36);
                    break;

                case 5:
                    paintScene(target);
                    ImageBank menuIcons = sprites[2];
                    TextRenderer.setFont(titleStyle);
                    target.setColor(0);
                    target.fillRect(0, (ScreenMetrics.screenHeight >> 1) - 35, ScreenMetrics.screenWidth, 70);
                    menuIcons.drawFrame(10, ScreenMetrics.screenWidth >> 1, (ScreenMetrics.screenHeight >> 1) - 35, 0);
                    menuIcons.drawFrame(10, ScreenMetrics.screenWidth >> 1, (ScreenMetrics.screenHeight >> 1) + 35, 0);
                    if (hitTimer == hitFlag) {
                        loadTileRow(115, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, (ScreenMetrics.screenWidth << 2) / 5, 3);
                    } else {
                        // The comparison here runs the other way from phase 7 of state 16:
                        // leftCursor is used when hitTimer <= hitFlag.
                        TextRenderer.loadText(toKeyCode(hitTimer <= hitFlag ? leftCursor : opponentScore), font2);
                        MenuView windowMenu = TextRenderer.loadText(114, new MenuView()).appendText(font2);
                        short aword4[] = TextRenderer.wrapText(windowMenu, null, (ScreenMetrics.screenWidth << 2) / 5, (short)124);
                        TextRenderer.drawLines(windowMenu, aword4, 1, aword4[0], ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, 3);
                    }
                    TextRenderer.setFont(fontHandle);
                    setSpriteFrame(228, 1, ScreenMetrics.screenHeight - TextRenderer.lineHeight(), 4);
                    break;
                }
                break;
            }

            case 19: {
                drawWorld(target);
                if (ScreenMetrics.screenHeight > ScreenMetrics.contentHeight) {
                    target.setColor(0);
                    target.fillRect(0, ScreenMetrics.contentHeight, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - ScreenMetrics.contentHeight);
                }
                TextRenderer.setFont(fontHandle);
                int i1 = measureMaxWidth(idleIcons);
                sprites[79].drawFrame(0, 0, 0, 0);
                sprites[79].drawFrame(baseIndex >= 0 ? baseIndex + 1 : 0, 0, 0, 0);
                ImageBank menuIcons = sprites[2];
                int l2 = i1 >> 1;
                drawStripedRect(target, -1442840576, 0, 136, i1, 164);
                menuIcons.drawFrame(22, 132, 136, 1);
                menuIcons.drawFrame(22, 132, 299, 1);
                TextRenderer.setFont(titleStyle);
                setSpriteFrame(222, l2, 116, 1);
                drawMenu(target, l2, 116);
                break;
            }

            case 21:
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                int i8 = ScreenMetrics.screenWidth >> 1;
                TextRenderer.setFont(titleStyle);
                setSpriteFrame(255, i8, 20, 1);
                TextRenderer.setFont(fontHandle);
                setSpriteFrame(248, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, 3);
                setSpriteFrame(20, 0, ScreenMetrics.screenHeight, 36);
                setSpriteFrame(21, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 40);
                break;

            case 22:
                gameTimer.draw(target);
                break;

            case 23:
                drawWorld(target);
                drawScrollList(target);
                break;

            case 24:
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0xff00ff);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - 20);
                target.setColor(0);
                target.fillRect(0, ScreenMetrics.screenHeight - 20, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setFont(Font.getFont(0, 0, 16));
                target.setColor(0xffffff);
                target.drawString("BACK", 2, ScreenMetrics.screenHeight - 2, 36);
                target.drawString("NEXT", ScreenMetrics.screenWidth - 2, ScreenMetrics.screenHeight - 2, 40);
                int j9 = ScreenMetrics.screenWidth / 2;
                int j8 = ScreenMetrics.screenHeight / 2;
                target.setColor(0xffff);
                target.drawLine(j9 - 40, j8, j9 + 40, j8);
                target.drawLine(j9, j8 - 40, j9, j8 + 40);
                target.drawRegion(null, 0, 0, 30, 40, ImageBank.compiled[fontIndex], j9, j8, 0);
                target.drawString((new StringBuffer()).append("").append(fontIndex).toString(), j9 - 30, j8 + 40, 0);
                // The image bank is bound again before sprite drawing in this state.
                ImageBank.bindGraphics(target);
                sprites[1].drawFrame(0, j9, j8, fontIndex);
                sprites[1].measureFrame(0, j9, j8, fontIndex);
                // measureFrame leaves the frame extent in ImageBank.bounds as left, top, right and
                // bottom. The box width and height are their differences.
                int ai[] = ImageBank.bounds;
                target.setColor(65280);
                target.drawRect(ai[0], ai[1], ai[2] - ai[0], ai[3] - ai[1]);
                break;

            case 27: {
                drawWorld(target);
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                drawStripedRect(target, -1610612736, 0, RowMetrics.listTop - 2, ScreenMetrics.screenWidth, 204);
                ImageBank menuIcons = sprites[2];
                menuIcons.drawFrame(10, ScreenMetrics.screenWidth >> 1, RowMetrics.listTop - 2, 0);
                menuIcons.drawFrame(10, ScreenMetrics.screenWidth >> 1, RowMetrics.listTop + 200 + 2, 0);
                TextRenderer.setFont(titleStyle);
                setSpriteFrame(224, ScreenMetrics.screenWidth >> 1, RowMetrics.listTop - 15, 1);
                // Rows are 1-based, so the up arrow appears once the first visible row is past row
                // 1.
                if (scrollTop > 1)
                    menuIcons.drawFrame(6, ScreenMetrics.screenWidth >> 1, RowMetrics.listTop + 2, 0);
                // The down arrow appears while the last visible row, scrollTop + versionHeight -
                // 1, is below listSize. With scrollTop 5, versionHeight 8 and listSize 20, the
                // last row is 12, so the arrow shows.
                if (scrollTop + versionHeight - 1 < listSize)
                    menuIcons.drawFrame(8, ScreenMetrics.screenWidth >> 1, RowMetrics.listTop + 200 - 2, 0);
                TextRenderer.setFont(fontHandle);
                TextRenderer.drawLines(rowSprite, rowIds, scrollTop, versionHeight, ScreenMetrics.screenWidth >> 1, RowMetrics.listTop + 15, 1);
                setSpriteFrame(249, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - TextRenderer.lineHeight(), 8);
                break;
            }

            case 28:
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0xffffff);
                TextRenderer.setFont(fontSelect != 0 ? titleStyle : fontHandle);
                TextRenderer.setGraphics(target);
                target.drawLine(0, 1, ScreenMetrics.screenWidth, 1);
                loadTileRow(colorSelect, 2, 2, ScreenMetrics.screenWidth, 20);
                target.setFont(Font.getFont(0, 0, 8));
                target.drawString((new StringBuffer()).append("FONT: ").append(fontSelect).toString(), 2, ScreenMetrics.screenHeight, 36);
                target.drawString("BACK", ScreenMetrics.screenWidth - 2, ScreenMetrics.screenHeight, 40);
                break;

            case 29: {
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                setSpriteFrame(117, ScreenMetrics.screenWidth >> 1, TextPageLayout.top - 15, 1);
                ImageBank menuIcons = sprites[2];
                // The scroll arrows follow the same 1-based rule as state 27, using buyReady,
                // buyTotal and buyCount.
                if (buyReady > 1)
                    menuIcons.drawFrame(6, ScreenMetrics.screenWidth >> 1, TextPageLayout.top + 2, 0);
                if (buyReady + buyTotal - 1 < buyCount)
                    menuIcons.drawFrame(6, ScreenMetrics.screenWidth >> 1, TextPageLayout.top + 200 - 2, 2);
                TextRenderer.drawLines(buyMenuView, buyMenuItems, buyReady, buyTotal, ScreenMetrics.screenWidth >> 1, TextPageLayout.top + 15, 1);
                setSpriteFrame(322, 0, ScreenMetrics.screenHeight - TextRenderer.lineHeight(), 4);
                setSpriteFrame(226, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - TextRenderer.lineHeight(), 8);
                break;
            }

            case 30: {
                target.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                setSpriteFrame(319, ScreenMetrics.screenWidth >> 1, TextPageLayout.top - 15, 1);
                ImageBank menuIcons = sprites[2];
                // The scroll arrows follow the same 1-based rule, using buyFlag, buyHeight and
                // buyWidth.
                if (buyFlag > 1)
                    menuIcons.drawFrame(6, ScreenMetrics.screenWidth >> 1, TextPageLayout.top + 2, 0);
                if (buyFlag + buyHeight - 1 < buyWidth)
                    menuIcons.drawFrame(6, ScreenMetrics.screenWidth >> 1, TextPageLayout.top + 200 - 2, 2);
                TextRenderer.drawLines(buyUriLabel, buyUriData, buyFlag, buyHeight, ScreenMetrics.screenWidth >> 1, TextPageLayout.top + 15, 1);
                setSpriteFrame(322, 0, ScreenMetrics.screenHeight - TextRenderer.lineHeight(), 4);
                setSpriteFrame(249, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - TextRenderer.lineHeight(), 8);
                break;
            }
            }
        } catch(Exception exception) {}
        drawCheatOverlay(target);
        backGraphics = null;
    }

}
