package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas for the game screen; all state is static, so the canvas works as a single shared screen.
 */
public final class GameScreen extends GameCanvas implements GameListener, Runnable, ScreenMetrics {
    private static boolean paused = false;
    static int keyState;
    private static int prevKeyState;
    private static int cursorY;
    private static int nextKey;
    private static int fadeLevel;
    private static int menuAnchor;
    private static int currentState;
    private static int bannerHeight;
    private static boolean dirty = false;
    private static Image backBuffer;
    private static long lastTickTime = 0L;
    private static int offsetIndex;
    private static int offsetIndex2;
    private static int tileWidth;
    private static int tileHeight;
    private static int animation;
    private static boolean hidden;
    private static int skill;
    private static int fontScale;
    private static int[] keyDownTime;
    static Sprite[] sprites2;
    static int spriteCount;
    private static short[] tileData;
    private static int entitySlotCount;
    static Sprite player;
    static Sprite target;
    static int flagMask;
    private static int fadeState;
    private static int nextScreen;
    private static boolean dialogOpen;
    private static MenuView font;
    private static short[] cosTable;
    private static short[] itemData;
    private static int itemCount;
    private static int activeAnimCount;
    private static int itemCursor;
    private static int itemRowHeight;
    private static int itemScrollOffset;
    public static boolean soundEnabled;
    static byte[] counters;
    private static int cursorOffset;
    private static int blinkTimer;
    private static int highlightValue;
    private static int linesPerPage;
    private static int pageIndex;
    private static int pageCount;
    private static int lastTouchX;
    private static int pageItemsA;
    private static int rowA;
    private static int rowCountA;
    private static MenuView mainMenu;
    private static short[] shortBuffer;
    private static int lastTouchY;
    private static int pageItemsB;
    private static int rowB;
    private static int rowCountB;
    private static MenuView valueFont;
    private static short[] menuLabels;
    private static int lastTouchValue;
    private static int lastPageFlag;
    private static int cameraX2;
    private static int nextKeyMask;
    private static int backKeyMask;
    private static boolean keepOpen;
    private static short[] itemData2;
    private static int iconIndex;
    private static int hasExtra;
    private static MenuView fontCache;
    private static MenuView iconTextBuffer;
    private static int letterboxHeight;
    private static int dialogX;
    private static int dialogY;
    private static boolean flagLocked;
    private static int cursorIndex2;
    private static short[] cursorKeys;
    private static int fadeLevel2;
    private static int pendingResult;
    private static boolean invertFade;
    private static int flashFlag;
    private static int menuOffset;
    private static int currentScore;
    private static int idleCounter;
    private static int hintCount;
    private static int hpMax;
    private static short[] particleAlpha;
    private static short[] extraLabels;
    private static int stackTop;
    private static int[] menuSelection;
    private static int[] keyRepeatLast;
    private static int particleMode;
    private static int dotCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] idleTimers;
    private static int[] particleLife;
    public static Object fontHandle;
    private static Object titleStyle;
    private static short[] mapTiles;
    private static byte[] mapData;
    private static byte[] tempBuffer;
    private static byte[][] spriteData;
    private static byte[] mapFlags;
    public static short[] animationTable;
    private static short[] extraData;
    private static int bannerAlpha;
    private static boolean canAct;

    // Each set bit of flagMask selects one handler, lowest bit first.
    private static void handleInput2() {
        int flags = flagMask;
        int bit = 0;
        // With no handler bits set, state 13 still needs the selection handler, so it runs
        // directly instead of the loop.
        if (flags == 0 && currentState == 13) {
            handleSelection();
            return;
        }
        // The loop works on a copy of flagMask taken at entry, so handlers switched on or off
        // during this pass only take effect on the next call.
        for (; flags != 0; flags >>= 1) {
            if ((flags & 1) != 0) {
                switch (bit) {
                    case 0:
                        if (isPressedFlag(49184)) {
                            resetInputState(0);
                            soundEnabled = !soundEnabled;
                        }
                        if (isPressedFlag(327680)) {
                            stopVibration();
                            disableFlag(1);
                            canAct = false;
                            disableFlag(0);
                            enableFlag(fadeState);
                            if (target != null) {
                                target.setActive(true);
                            }
                        }
                        // Item records are 5 shorts wide; entry 3 is the top and entry 4 the
                        // height, in the same units as itemScrollOffset.
                        if (activeAnimCount > 0) {
                            if (isReleasedFlag(1028)) {
                                resetInputState(0);
                                int found;
                                if ((found = findItem(itemCursor, -1)) != -1) {
                                    itemCursor = found;
                                    short top;
                                    // Moving up scrolls only when the new item starts above the
                                    // view, aligning its top with the view's top.
                                    if ((top = itemData[found * 5 + 3]) < itemScrollOffset) {
                                        itemScrollOffset = top;
                                    }
                                }
                                // This break leaves only the switch, so handlers for higher bits
                                // still run this pass.
                                break;
                            }
                            if (isReleasedFlag(2304)) {
                                resetInputState(0);
                                int found;
                                if ((found = findItem(itemCursor, 1)) != -1) {
                                    itemCursor = found;
                                    int base = found * 5;
                                    short top = itemData[base + 3];
                                    short height = itemData[base + 4];
                                    // Moving down aligns the item's bottom with the view's bottom,
                                    // e.g. top 40, height 12, row height 30, offset 20 gives 52 >=
                                    // 50, so the offset becomes 22.
                                    if (top + height >= itemScrollOffset + itemRowHeight) {
                                        itemScrollOffset = top + height - itemRowHeight;
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        {
                            // lastTouchValue is the layout passed to openList; 1 means paged text,
                            // other values mean the row lists A or B.
                            if (lastTouchValue == 1) {
                                if (isPressedFlag(nextKeyMask)) {
                                    setConfirmChoice(1);
                                    // The matched bits are cleared from keyState so the same press
                                    // is consumed once.
                                    keyState &= ~nextKeyMask;
                                    // Next on the last page closes the list instead of advancing.
                                    if (pageIndex < pageCount - 1) {
                                        pageIndex++;
                                        break;
                                    }
                                    returnToMenu();
                                    break;
                                }
                                if (isPressedFlag(backKeyMask)) {
                                    setConfirmChoice(0);
                                    keyState &= ~backKeyMask;
                                    // Back closes the list from the last page only in page mode 1;
                                    // otherwise it steps back a page and stops at page 0.
                                    if (lastPageFlag == 1 && pageIndex >= pageCount - 1) {
                                        returnToMenu();
                                        break;
                                    }
                                    if (pageIndex > 0) {
                                        pageIndex--;
                                    }
                                }
                                break;
                            }
                            // The row is worked on in a local copy and written back to rowA or
                            // rowB at the end of this case.
                            int row;
                            int rowCount;
                            if (lastTouchValue == 0) {
                                row = rowA;
                                rowCount = rowCountA;
                            } else {
                                row = rowB;
                                rowCount = rowCountB;
                            }
                            if (isPressedFlag(nextKeyMask)) {
                                resetInputState(0);
                                setConfirmChoice(1);
                                if (row < rowCount - 1) {
                                    row++;
                                } else {
                                    returnToMenu();
                                    dirty = true;
                                }
                            } else if (isPressedFlag(backKeyMask)) {
                                setConfirmChoice(0);
                                keyState &= ~backKeyMask;
                                if (lastPageFlag == 1 && pageIndex >= pageCount - 1) {
                                    returnToMenu();
                                } else if (pageIndex > 0) {
                                    pageIndex--;
                                }
                            }
                            if (lastTouchValue == 0) {
                                rowA = row;
                                break;
                            }
                            rowB = row;
                            break;
                        }
                    case 3:
                        blinkTimer--;
                        // -1 means there is no highlight target; otherwise cursorOffset moves 2
                        // per frame toward it and is clamped so it never passes it.
                        if (highlightValue != -1 && (cursorOffset += 2) > highlightValue) {
                            cursorOffset = highlightValue;
                        }
                        // The handler stops only once the blink timer has run out and the cursor
                        // has reached its target.
                        if (blinkTimer <= 0 && (highlightValue == -1 || cursorOffset >= highlightValue)) {
                            disableFlag(3);
                        }
                        break;
                    case 4:
                        handleSelection();
                        break;
                    case 5:
                        flagLocked = true;
                        if (isReleasedFlag(3332)) {
                            // Adding the length before the modulo keeps the index non-negative,
                            // e.g. index 0 stepping -1 with 4 entries gives (0 - 1 + 4) % 4 = 3.
                            cursorIndex2 = (cursorIndex2 + (isReleasedFlag(1028) ? -1 : 1) + cursorKeys.length) % cursorKeys.length;
                            break;
                        }
                        // This close path does the same as picking the 228 entry below.
                        if (isRepeatedFlag(8454144)) {
                            disableFlag(5);
                            if (nextScreen == 13) {
                                enableFlag(4);
                            }
                            flagLocked = false;
                            disableFlag(1);
                            canAct = false;
                            break;
                        }
                        if (!isRepeatedFlag(4227072) && !isPressedFlag(16416)) {
                            break;
                        }
                        resetInputState(0);
                        switch (cursorKeys[cursorIndex2]) {
                            case 222:
                                disableFlag(5);
                                enableFlag(7);
                                break;
                            case 223:
                                disableFlag(5);
                                enableFlag(6);
                                initShop();
                                break;
                            case 228:
                                disableFlag(5);
                                if (nextScreen == 13) {
                                    enableFlag(4);
                                }
                                flagLocked = false;
                                disableFlag(1);
                                canAct = false;
                                break;
                            case 229:
                                disableFlag(5);
                                enableFlag(0);
                                vibrateFor(10, false);
                                fadeState = 5;
                                break;
                            case 267:
                                disableFlag(5);
                                enableFlag(10);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        if (isReleasedFlag(65536)) {
                            resetInputState(0);
                            disableFlag(6);
                            enableFlag(5);
                        }
                        scrollMenu();
                        break;
                    case 7:
                        if (isReleasedFlag(65536)) {
                            resetInputState(0);
                            bannerAlpha = 0;
                            disableFlag(7);
                            enableFlag(5);
                        }
                        handleMenuInput();
                        break;
                    case 8:
                        handleInput();
                        break;
                    case 9:
                        if (isReleasedFlag(32768)) {
                            resetInputState(0);
                            bannerAlpha = 0;
                            disableFlag(9);
                            enableFlag(5);
                        }
                        break;
                    case 10:
                        if (isReleasedFlag(32768)) {
                            setState(26);
                            flagLocked = false;
                            // The stack is emptied and then 0 is pushed, so menuSelection[0] = 0
                            // and stackTop = 0.
                            stackTop = -1;
                            menuSelection[++stackTop] = 0;
                            break;
                        }
                        if (isReleasedFlag(65536)) {
                            resetInputState(0);
                            bannerAlpha = 0;
                            disableFlag(10);
                            enableFlag(5);
                        }
                        break;
                    case 11:
                        // This ends only on exact equality, so dialogY has to step letterboxHeight
                        // onto dialogX exactly.
                        if (letterboxHeight != dialogX) {
                            letterboxHeight += dialogY;
                            break;
                        }
                        disableFlag(11);
                        break;
                    case 12:
                        // Fade out counts 0 up past 10, so setState runs on the 11th call; for
                        // result 13 bit 12 is left set.
                        if (++fadeLevel2 > 10) {
                            if (pendingResult != 13) {
                                disableFlag(12);
                            }
                            setState(pendingResult);
                        }
                        break;
                    case 13:
                        // Fade in counts down from 10 and then re-enables the selection handler
                        // when the result is state 13.
                        if (--fadeLevel2 <= 0) {
                            disableFlag(13);
                            if (pendingResult == 13) {
                                enableFlag(4);
                            }
                            setState(pendingResult);
                        }
                        break;
                    case 14:
                        if (isPressedFlag(49184)) {
                            disableFlag(14);
                            releaseMemory();
                            readBuyUri();
                            vibrateFor(5, true);
                            setState(29);
                            break;
                        }
                        if (isReleasedFlag(1028)) {
                            // flashFlag is the first row drawn; it stops at 0.
                            if (flashFlag > 0) {
                                flashFlag--;
                            }
                            break;
                        }
                        // Scrolling down is allowed only while the last row drawn (currentScore)
                        // is not the highest row seen (menuOffset).
                        if (isReleasedFlag(2304) && currentScore != menuOffset && flashFlag < menuOffset) {
                            flashFlag++;
                        }
                        break;
                    case 15:
                        // The countdown pauses while paused, locked or a dialog is open; e.g. 1000
                        // drops by 83 per frame and reaches <= 0 on the 13th frame.
                        if (!paused && !flagLocked && !dialogOpen && (idleCounter -= 83) <= 0) {
                            idleCounter = 0;
                            disableFlag(15);
                            restartLevel();
                        }
                        break;
                    default:
                        break;
                }
            }
            // bit has to advance on every iteration, set or not, so it stays matched to the
            // shifted mask.
            bit++;
        }
    }

    // Next item from start in direction step whose first entry is non-zero, or -1.
    private static int findItem(int start, int step) {
        // step has to be non-zero; with 0 and a zero first entry the loop never ends.
        int index = start + step;
        while (true) {
            if (index < 0 || index >= itemCount) {
                index = -1;
                return index;
            }
            if (itemData[index * 5] != 0) {
                break;
            }
            index += step;
        }
        return index;
    }

    static void addCounter(int index, int amount) {
        // counters are bytes, so a sum above 127 wraps to a negative value and is then clamped to
        // 0, e.g. 120 + 10 gives -126 and then 0.
        counters[index] += amount;
        if (counters[index] < 0) {
            counters[index] = 0;
        }
    }

    /**
     * Types with no case map to 34, and both -9 and 102 map to 18.
     */
    private static int toSpriteIndex(int type) {
        switch (type) {
            case -9:
                return 18;
            case 11:
                return 11;
            case 12:
                return 12;
            case 13:
                return 13;
            case 14:
                return 14;
            case 28:
                return 28;
            case 29:
                return 29;
            case 30:
                return 30;
            case 31:
                return 31;
            case 32:
                return 32;
            case 33:
                return 33;
            case 34:
                return 34;
            case 35:
                return 35;
            case 36:
                return 36;
            case 100:
                return 21;
            case 101:
                return 19;
            case 102:
                return 18;
            case 103:
                return 20;
            default:
                return 34;
        }
    }

    /**
     * Integer.MIN_VALUE is the result for any type without a key code.
     */
    private static int toKeyCode(int type) {
        if (type == 11) {
            return 124;
        }
        if (type == 13) {
            return 126;
        }
        if (type == 12) {
            return 125;
        }
        if (type == 14) {
            return 128;
        }
        if (type == 28) {
            return 129;
        }
        if (type == 100) {
            return 141;
        }
        if (type == 102) {
            return 143;
        }
        if (type == 101) {
            return 142;
        }
        if (type == 103) {
            return 144;
        }
        if (type == 104) {
            return 140;
        }
        if (type == 35) {
            return 134;
        }
        if (type == 31) {
            return 135;
        }
        if (type == 32) {
            return 133;
        }
        if (type == 36) {
            return 136;
        }
        if (type == 30) {
            return 127;
        }
        if (type == 33) {
            return 137;
        }
        if (type == 29) {
            return 131;
        }
        if (type == -9) {
            return 132;
        }
        if (type == 34) {
            return 311;
        }
        return Integer.MIN_VALUE;
    }

    private static void returnToMenu() {
        disableFlag(2);
        enableFlag(fadeState);
    }

    static void showMenu(int textId, int unused, int highlight) {
        openMenu(Gfx.loadText(textId, null), 1, highlight, 0);
    }

    private static void showDialog(int textId, int layout, int highlight, int pageMode) {
        openList(Gfx.loadText(textId, null), layout, highlight, pageMode, textId == 569);
    }

    private static void openMenu(MenuView menuText, int layout, int highlight, int pageMode) {
        openList(menuText, layout, highlight, 0, false);
    }

    private static void openList(MenuView menuText, int layout, int highlight, int pageMode, boolean keep) {
        resetInputState(0);
        keepOpen = keep;
        disableFlag(4);
        enableFlag(2);
        lastPageFlag = pageMode;
        // Page modes other than 0 and 1 keep the key masks left by the previous list.
        switch (pageMode) {
            case 0:
                nextKeyMask = 49184;
                backKeyMask = 16;
                break;
            case 1:
                nextKeyMask = 32768;
                backKeyMask = 65536;
                break;
            default:
                break;
        }
        // Layout 1 pages the text; the usable height of 88 loses one title line plus 5 when a
        // highlight is shown.
        if (layout == 1) {
            highlightValue = highlight;
            int wrapWidth = PanelLayout.panelRightX;
            int height = 88;
            if (highlightValue != Integer.MIN_VALUE) {
                Gfx.setFont(titleStyle);
                height = 88 - (Gfx.getFontHeight() + 5);
            }
            Gfx.setFont(fontHandle);
            int lineHeight = Gfx.getFontHeight();
            font = menuText;
            Gfx.wrapText(menuText, cosTable, wrapWidth, (short) 124);
            short lineCount;
            // e.g. a line height of 12 with no title gives (88 - 12) / 12 = 6 lines per page, and
            // 14 lines then make (14 + 5) / 6 = 3 pages.
            linesPerPage = Math.min(lineCount = cosTable[0], (height - lineHeight) / lineHeight);
            pageCount = (lineCount + linesPerPage - 1) / linesPerPage;
            pageIndex = 0;
            lastTouchValue = 1;
            return;
        }
        int wrapWidth;
        MenuView text;
        short[] lines;
        if (layout == 0) {
            wrapWidth = PanelLayout.panelLeftX - 14 - (toSpriteIndex(lastTouchX) != Integer.MIN_VALUE ? 77 : 0);
            mainMenu = menuText;
            text = menuText;
            lines = shortBuffer;
        } else {
            wrapWidth = PanelLayout.panelCenterX - 14 - (toSpriteIndex(lastTouchY) != Integer.MIN_VALUE ? 77 : 0);
            valueFont = menuText;
            text = menuText;
            lines = menuLabels;
        }
        Gfx.setFont(fontHandle);
        int lineHeight = Gfx.getFontHeight();
        Gfx.wrapText(text, lines, wrapWidth, (short) 124);
        short lineCount = lines[0];
        int perPage = 0;
        int rows = 0;
        // The guard keeps perPage at 0 for empty text and avoids a division by zero in the row
        // count.
        if (lineCount > 0) {
            perPage = Math.min(lineCount, (58 - lineHeight) / lineHeight);
            rows = (lineCount + perPage - 1) / perPage;
        }
        // Only layouts 0 and 2 record row state; another layout wraps into menuLabels but keeps
        // the old row B values.
        if (layout == 0) {
            pageItemsA = perPage;
            rowA = 0;
            rowCountA = rows;
        } else if (layout == 2) {
            pageItemsB = perPage;
            rowB = 0;
            rowCountB = rows;
        }
        lastTouchValue = layout;
    }

    private static void setConfirmChoice(int choice) {
        if (lastPageFlag == 1) {
            cameraX2 = choice;
        }
    }

    // Selects the lowest set bit of hasExtra (out of 18) and loads its label.
    private static void selectIcon(int unused) {
        // Always scans from bit 0, so it picks the lowest set bit; it never ends unless one of the
        // lowest 18 bits of hasExtra is set.
        int bit = 0;
        while (true) {
            if ((hasExtra & 1 << bit) != 0) {
                iconIndex = bit;
                Gfx.loadText(itemData2[iconIndex], iconTextBuffer);
                return;
            }
            bit = (bit + 1) % 18;
        }
    }

    static void setIconLabel(int textId, int iconMask) {
        // The label is cleared first, so a textId of -1 leaves no label while still storing the
        // mask.
        fontCache = null;
        hasExtra = iconMask;
        if (textId != -1) {
            Gfx.loadText(textId, fontCache = new MenuView());
            if (hasExtra != 0) {
                selectIcon(0);
            }
        }
    }

    static void setIconText(MenuView text, int iconMask) {
        fontCache = null;
        hasExtra = iconMask;
        if (text != null) {
            fontCache = text;
            if (hasExtra != 0) {
                selectIcon(0);
            }
        }
    }

    private static void handleSelection() {
        // The close check comes first and returns, so the item use and the other exit are not
        // handled on that frame.
        if (isRepeatedFlag(32768)) {
            disableFlag(4);
            enableFlag(5);
            return;
        }
        if (fontCache != null && hasExtra != 0 && isReleasedFlag(16416)) {
            player.useItem(iconIndex);
        }
        if (isReleasedFlag(262144)) {
            resetInputState(0);
            disableFlag(4);
            enableFlag(0);
        }
    }

    private static void startTransition(boolean fadeIn, int result, boolean invert) {
        pendingResult = result;
        invertFade = invert;
        // fadeIn counts 0 up under bit 12, otherwise it counts down from 10 under bit 13; the
        // opposite bit is cleared so both never run together.
        if (fadeIn) {
            fadeLevel2 = 0;
            disableFlag(4);
            disableFlag(13);
            enableFlag(12);
            return;
        }
        fadeLevel2 = 10;
        hidden = true;
        disableFlag(12);
        enableFlag(13);
    }

    private static int drawLabelRow(int y, int textId, MenuView icon, int rowIndex) {
        // menuOffset keeps the highest row index seen, even for rows that are skipped.
        if (menuOffset < rowIndex) {
            menuOffset = rowIndex;
        }
        // Rows above the scroll position and rows that would cross the bottom margin of 32 are
        // skipped, with y returned unchanged.
        if (rowIndex < flashFlag) {
            return y;
        }
        Gfx.loadText(textId, font);
        Gfx.wrapText(font, cosTable, Config.wrapWidth, (short) 124);
        int height = cosTable[0] * Gfx.getFontHeight();
        if (y + height + 11 > ScreenMetrics.screenHeight - 32) {
            return y;
        }
        Gfx.drawLines(font, cosTable, 1, cosTable[0], 20, y, 4);
        // The icon is centred on the row, e.g. 3 lines of 12 give a height of 36, so the icon sits
        // at y + 12.
        Gfx.drawText(icon, ScreenMetrics.screenWidth - 20, y + (height - Gfx.getFontHeight() >> 1), 8);
        currentScore = rowIndex;
        return y + height + 11;
    }

    private static void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        graphics.drawImage(backBuffer, 0, 0, 0);
        int barY = ScreenMetrics.screenHeight - 10;
        int barWidth = ScreenMetrics.screenWidth - 4 - 1;
        Gfx.setFont(titleStyle);
        drawStripedRect(graphics, -1610612736, 2, barY - Gfx.getFontHeight(), ScreenMetrics.screenWidth, Gfx.getFontHeight());
        setSpriteFrame(280, 2, barY - Gfx.getFontHeight(), 4);
        graphics.setColor(-1);
        graphics.drawRect(2, barY, barWidth, 7);
        graphics.setColor(-5592406);
        // hpMax must be non-zero; multiplying before dividing keeps integer precision, e.g. a 240
        // wide screen with hintCount 5 of 10 fills (235 - 4) * 5 / 10 = 115.
        graphics.fillRect(4, barY + 2, (barWidth - 4) * hintCount / hpMax, 4);
    }

    private static void releaseMemory() {
        for (int i = 0; i < 20; i++) {
            spriteData[i] = null;
            mapFlags[i] = 0;
        }
        System.gc();
        extraData = null;
        sprites2 = null;
        player = null;
        target = null;
        tileData = null;
        spriteCount = 0;
        entitySlotCount = 0;
        mapData = null;
        mapTiles = null;
        tempBuffer = null;
        System.gc();
    }

    private static void updateFrame() {
        processFlags();
        for (int i = 0; i < spriteCount; i++) {
            sprites2[i].update();
        }
        updateCamera();
        updateEffects();
        updateHud();
        updateSound();
        int offset = 768;
        // Entries 128 to 159 hold 6 shorts each, starting at 128 * 6 = 768; field 5 decays by 8
        // per frame and is floored at 0.
        for (int entry = 128; entry < 160; entry++) {
            animationTable[offset + 5] -= 8;
            if (animationTable[offset + 5] <= 0) {
                animationTable[offset + 5] = 0;
            }
            offset += 6;
        }
        if (particleMode != 0) {
            // Mode 1 spawns one particle per frame until there are 100 and then switches to mode
            // 2.
            if (particleMode == 1) {
                if (dotCount == 100) {
                    particleMode = 2;
                } else {
                    initParticle(dotCount);
                    dotCount++;
                }
            }
            for (int i = 0; i < dotCount; i++) {
                int velX;
                // Positions and velocities are 16.16 fixed point: horizontal speed is kept within
                // ±1 pixel and vertical speed within 0.125 to 2 pixels per frame.
                if ((velX = particleVelX[i] + randomRange(-16384, 16384)) < -65536) {
                    velX = -65536;
                }
                if (velX > 65536) {
                    velX = 65536;
                }
                int velY;
                if ((velY = idleTimers[i] + randomRange(-1024, 1024)) < 8192) {
                    velY = 8192;
                }
                if (velY > 131072) {
                    velY = 131072;
                }
                particleX[i] += velX;
                particleY[i] += velY;
                particleVelX[i] = velX;
                idleTimers[i] = velY;
                particleLife[i]--;
                // The screen height is shifted into the same fixed-point units before the
                // comparison.
                if (particleLife[i] <= 0 || particleY[i] > ScreenMetrics.screenHeight << 16) {
                    // In mode 3 an expired particle is replaced by the last one and the count
                    // shrinks, so the moved particle is not updated again this frame; in other
                    // modes it respawns in place.
                    if (particleMode == 3) {
                        if (--dotCount == 0) {
                            particleMode = 0;
                        } else {
                            particleX[i] = particleX[dotCount];
                            particleY[i] = particleY[dotCount];
                            particleVelX[i] = particleVelX[dotCount];
                            idleTimers[i] = idleTimers[dotCount];
                            particleLife[i] = particleLife[dotCount];
                        }
                    } else {
                        initParticle(i);
                    }
                }
            }
        }
        // Input handlers run after all updates, so their changes show on the next frame's update.
        handleInput2();
    }
}
