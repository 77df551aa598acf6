package unnamed;

import com.ea.hphbp.HPHBP_MIDlet;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
    extends GameCanvas
    implements Updatable, Runnable, ScreenSize
{

    private static boolean paused = false;
    private static int elapsedTicks;
    private static GameScreen activeCanvas;
    static int displayMode;
    private static int heldKeys;
    private static int prevKeyState;
    private static int cursorX;
    private static int cursorY;
    private static int delayTicks;
    private static long lastFrameTime;
    private static int totalTicks;
    private static int stateTicks;
    private static int currentState;
    private static int mode;
    private static int frameCounter;
    private static boolean dirty = false;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static long frameStartTime = 0L;
    private static long pauseStartTime = 0L;
    private static int keyRepeatCount = 0;
    private static byte soundVolume = 6;
    private static int resourceIndex;
    private static byte[][] entryData;
    private static InputStream resourceStream;
    private static int streamOffset;
    private static int streamLength;
    private static int[] softKeys = new int[4];
    private static boolean loadingComplete = false;
    private static int menuScroll;
    private static int mapWidth;
    private static int hudTop;
    static int cameraX3;
    static int cameraY3;
    private static boolean scrolling;
    private static int accumulator;
    private static int cheatProperty;
    private static int backgroundColor;
    private static int[] flagWords;
    private static int regionCount;
    static Actor[] sprites2;
    static int spriteCount;
    private static short[] tileData;
    private static int entitySlotCount;
    static Actor player;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    static int score;
    static int lives;
    private static boolean soundEnabled;
    private static TextLabel titleLabel;
    private static short[] tileFlags;
    private static short[] unlockFlags;
    private static boolean vibrationEnabled;
    private static int dialogX;
    private static int letterboxHeight;
    private static int hintCount;
    private static int hpMax;
    private static short[] animTimes;
    private static short[][] animFrames;
    private static int stackTop;
    private static int[] menuSelection;
    private static int[] selectedItems;
    private static int[] paletteData;
    private static int[] levelScores;
    private static int[] progress;
    private static int[] stats;
    private static int particleMode;
    private static int dotCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] idleTimers;
    private static int[] particleLife;
    public static int cameraY4;
    private static int menuItemCount;
    private static int currentBuffer;
    private static TextLabel font;
    public static Object fontHandle;
    private static Object highlightIcon;
    private static Object titleStyle;
    private static byte[] spriteData;
    static SpriteSet[] sprites;
    private static int cacheWeight;
    private static short[] levelData;
    private static short[][] levelRanges;
    static int levelIndex2;
    private static int InputPhaseA;
    private static int InputPhaseB;
    static int cellIndex;
    private static int nextCell;
    private static int targetX;
    private static int targetY;
    private static Image backdrop;
    private static int fontIndex;
    private static short[] mapTiles;
    private static byte[] mapData;
    private static byte[] tempBuffer;
    private static short[][] entryLinks;
    private static short[][] effectSlots;
    private static int spriteCountCache;
    public static short[] animTable;
    private static short entryCounter;
    private static short[][] entryTable;
    private static short[][] activeSpawns;
    private static short activeEntry;
    private static short[][] entryData2;
    public static int gameState;
    public static int menuTimer;
    private static int phase;
    private static short[][] frameData2;
    private static byte[] laneIndices;
    private static int footerIndex;
    private static int choiceIndex;
    private static int triggerTime;
    private static int leftCount;
    private static byte[] leftItems;
    private static int rightCount;
    private static byte[] rightItems;
    private static Actor targetSprite;
    private static Actor pendingSprite;
    private static Actor lastSprite;
    private static Actor primarySprite;
    private static int shotIndex;
    private static int shotPhase;
    private static int trackCountB;
    private static int titleIndex;
    private static int difficulty;
    private static int variant;
    private static int gridSize;
    private static int entityCount;
    private static int[] entities;
    private static byte[] gridCellMap;
    private static boolean collisionMapDirty;
    private static int activeEntityIndex;
    private static int opponentIndex;
    private static int angle;
    private static int angleVel;
    private static int pendingPhase;
    private static int hitCounter;
    private static int playerScore;
    private static int opponentScore;
    private static int power;
    private static int powerMax;
    private static int effectX;
    private static int[] pixelBuffer;
    private static int[] pixelCache;
    private static int[] palette;
    private static byte[] blendTable;
    private static int[] paletteLut;
    private static int[][] imageSets;
    private static short entityTotal;
    public static short[] animationTable;
    private static int ambientColor;
    private static final TextEngine gameTimer;
    private static byte flags;
    private static SoundPlayer levelState;
    private static byte[][] frameData;
    private static int entryScroll;
    private static int scrollTop;
    private static int listSize;
    private static int versionHeight;
    private static int pageStart;
    private static int stepCount;
    private static short bonus;
    private static String[] cheatCodes;
    private static boolean cheatsEnabled;
    private static char[] cheatBuffer;
    private static int cheatLength;
    private static int cheatPages;
    private static int cheatFlags;
    private static int fontSelect;
    private static int returnState;
    private static Object savedState;
    private static int buyFlag;
    private static int buyWidth;
    private static int buyHeight;
    private static String buyUri;
    private static int buyReady;
    private static int buyCount;
    private static int buyTotal;
    private static String buyUri2;

    // One game tick: cheat-code input, then the handler of the current state.
    private static synchronized void control()
    {
        // Any exception thrown by a step ends the tick without a report.
        try
        {
            dirty = false;
            totalTicks++;
            stateTicks++;

            if(cheatsEnabled)
            {
                if(cheatPages > 0)
                    cheatPages--;

                // 1023 covers bits 0 to 9, the ten bits that the loop below turns into the
                // characters '0' to '9'.
                if(isRepeatedFlag(1023))
                {
                    // digit keys are collected into a ring buffer of 10 characters
                    for(int s = 0; s < 10; s++)
                    {
                        if(isRepeatedFlag(1 << s))
                        {
                            cheatBuffer[cheatLength++] = (char) (s + 48);
                            if(cheatLength >= 10)
                                cheatLength = 0;

                            heldKeys &= ~(1 << s);
                        }
                    }

                    for(int s = 0; s < 6; s++)
                    {
                        String cheat = cheatCodes[s];
                        int t = cheat.length();
                        int u = t - 1;
                        // This compares the code from its last character backwards with the newest
                        // characters in the ring. For cheatLength 2 and a 4-character code, the
                        // first character is read from slot (2 - 4 + 10) % 10 = 8. Codes longer
                        // than 10 characters would produce a negative index.
                        while(u >= 0 && cheat.charAt(u) == cheatBuffer[(cheatLength - (t - u) + 10) % 10])
                            u--;

                        // u == -1 means every character matched. The code's bit in cheatFlags is
                        // toggled and cheatPages shows the change for 20 ticks.
                        if(u == -1)
                        {
                            cheatPages = 20;
                            cheatFlags ^= 1 << s;
                            if(isCheatActive(4))
                            {
                                initGame(0);

                                // Bit 4 (0x10) is cleared after the restart while cheats stay
                                // enabled, so this code acts once instead of staying on.
                                if(cheatsEnabled)
                                    cheatFlags &= ~0x10;
                            }
                            else
                            {
                                if(isCheatActive(0))
                                {
                                    InputPhaseB = 255;
                                }
                                else
                                {
                                    if(isCheatActive(5))
                                    {
                                        // The current state and Gfx selection are saved here.
                                        // State 28 restores both when bit 0x10000 repeats.
                                        returnState = currentState;
                                        savedState = Gfx.current();
                                        setState(28);
                                    }
                                }
                            }

                        }
                    }

                }
            }

            switch(currentState)
            {
                case 0:
                {
                    loadingComplete = false;
                    backBuffer = Image.createImage(mapWidth, hudTop);
                    screenGraphics = backBuffer.getGraphics();

                    // spriteData needs at least 81 entries. Slots 0, 1, 79 and 80 are used by the
                    // loading states.
                    for(int s = 0; s < 81; s++)
                        sprites[s] = new SpriteSet(spriteData[s]);

                    loadResource("/init.lib", 1);

                    // little-endian 32-bit values
                    byte[] ai = entryData[2];
                    // Four bytes are packed little-endian per entry. The bytes 01 02 03 04 give
                    // 0x04030201. Masking with 0xff stops the sign of a byte of 0x80 or more from
                    // filling the upper bits. entryData[2] must hold 4 * paletteData.length bytes.
                    for(int s = 0, t = 0; s < paletteData.length; s++, t += 4)
                        paletteData[s] = (
                              (ai[t] & 0xff)
                            | ((ai[t + 1] & 0xff) << 8)
                            | ((ai[t + 2] & 0xff) << 16)
                            | ((ai[t + 3] & 0xff) << 24)
                        );

                    Gfx.init(HPHBP_MIDlet.instance);
                    menuItemCount = Gfx.loadTable(entryData[0]);
                    font = new TextLabel("");

                    byte[] imageData = entryData[4];
                    byte[] maskData = entryData[3];
                    // Both names first take the first font. titleStyle is then replaced by the
                    // second font, so slots 0, 1 and 3 hold the first font, slot 2 the icon, and
                    // slot 4 the second font.
                    titleStyle = fontHandle = Gfx.createFont(Image.createImage(imageData, 0, imageData.length), maskData);
                    Gfx.select(fontHandle);

                    highlightIcon = Gfx.wrapImage(createImageFromBytes(imageData, entryData[5]));

                    imageData = entryData[7];
                    maskData = entryData[6];
                    Gfx.select(titleStyle = Gfx.createFont(Image.createImage(imageData, 0, imageData.length), maskData));
                    Gfx.wrapImage(createImageFromBytes(imageData, entryData[8]));
                    gameTimer.loadData(entryData[1]);

                    Object[] aobj1 = new Object[5];
                    aobj1[0] = fontHandle;
                    aobj1[2] = highlightIcon;

                    aobj1[3] = fontHandle;
                    aobj1[4] = titleStyle;
                    aobj1[1] = fontHandle;

                    gameTimer.setFonts(aobj1);

                    sprites[0].load(entryData[9]);
                    sprites[1].load(entryData[10]);

                    releaseResource();
                    flags |= 2;
                    flags |= 4;
                    // A negative result carries an index as -1 - n; for example, -3 gives 2. That
                    // case opens state 4 instead of state 1.
                    if((currentBuffer = Gfx.validate(currentBuffer)) < 0)
                    {
                        currentBuffer = -1 - currentBuffer;
                        setState(4);
                    }
                    else
                    {
                        setState(1);
                    }

                    readCheatProperty();
                    break;
                }

                case 1:
                {
                    // The countdown subtracts the elapsed ticks and clamps at 0, so a long frame
                    // cannot jump past the check below.
                    frameCounter = Math.max(frameCounter - elapsedTicks, 0);
                    SpriteSet sprite = sprites[1];
                    // Bit 0x80 marks the image as loaded, so the swap from sprite 0 to "/wb.png"
                    // happens once.
                    if((sprite.flags & 0x80) == 0)
                    {
                        sprites[0].unload();
                        sprite.loadImage("/wb.png");
                        sprite.flags |= 0x80;
                    }

                    if(frameCounter == 0)
                    {
                        setState(2);
                        break;
                    }
                    return;
                }

                case 2:
                {
                    frameCounter = Math.max(frameCounter - elapsedTicks, 0);
                    if((sprites[80].flags & 0x80) == 0)
                    {
                        sprites[1].unload();
                        loadResource("/s1.lib", 3);

                        sprites[79].bind((GameScreen) null, 0);
                        sprites[80].bind((GameScreen) null, 2);

                        releaseResource();
                    }

                    if(frameCounter == 0)
                    {
                        setState(5);
                        break;
                    }
                    return;
                }

                case 3:
                {
                    frameCounter = Math.max(frameCounter - elapsedTicks, 0);
                    if(!isReleasedFlag(16416) && frameCounter != 0)
                        return;

                    setState(6);
                    break;
                }

                case 4:
                case 20:
                {
                    handleInput();
                    break;
                }

                case 5:
                {
                    frameCounter = Math.max(frameCounter - elapsedTicks, 0);
                    System.gc();

                    // Loading is spread out one step per tick, chosen by hintCount. An exception
                    // skips the increment, so the same step runs again next tick.
                    try
                    {
                        if(hintCount == 0)
                        {
                            initLevelView();
                        }
                        else
                        {
                            if(hintCount == 1)
                            {
                                loadResource("/sounds.lib", 1);
                                levelState.init(activeCanvas);

                                frameData = new byte[21][];
                                // frameData keeps references to the first 21 entries so they
                                // outlast releaseResource.
                                for(int i = 0; i < 21; i++)
                                    frameData[i] = entryData[i];

                                releaseResource();
                                System.gc();
                            }
                            else
                            {
                                if(hintCount == 2)
                                {
                                    pixelCache = new int[19200];
                                    pixelBuffer = new int[19200];

                                    blendTable = new byte[4096];
                                    for(int i = 0; i < 64; i++)
                                    {
                                        for(int j = 0; j < 64; j++)
                                        {
                                            int k = (i << 6) + j;
                                            // Since 7 / 252 = 1 / 36, the value is floor(i * j /
                                            // 36), capped at 63. For 36 and 36 it is 36. For 48
                                            // and 48 it reaches 64 and is capped.
                                            int l = (i * j * 7) / 252;
                                            if(l > 63)
                                                l = 63;

                                            blendTable[k] = (byte) l;
                                        }
                                    }

                                    palette = new int[32];
                                    paletteLut = new int[8192];
                                    imageSets = new int[32][256];
                                    entityTotal = 0;
                                    animationTable = new short[960];
                                    ambientColor = 39398550;
                                }
                                else
                                {
                                    if(hintCount == 3)
                                    {
                                        loadResource("/scripts.lib", 3);
                                        effectSlots = new short[128][9];
                                        spriteCountCache = 0;
                                        entryLinks = new short[320][];

                                        for(int i = 0; i < 128; i++)
                                        {
                                            short aword[] = effectSlots[i];
                                            // A slot with field 0 at -1 and field 2 at 0 is free.
                                            aword[2] = 0;
                                            aword[0] = -1;
                                        }

                                        animTable = new short[256];
                                        for(int j = levelRanges[0][0]; j < levelRanges[0][1]; j++)
                                        {
                                            readSprite((GameScreen) null, j);
                                            spriteCountCache++;
                                        }

                                        // Skipped sprites are counted too, so that link arrays
                                        // read later take the indices after every sprite in
                                        // levelRanges 0 to 7.
                                        for(int j = levelRanges[0][1]; j < levelRanges[7][1]; j++)
                                        {
                                            skipSprite((GameScreen) null, j);
                                            spriteCountCache++;
                                        }

                                        activeSpawns = new short[16][];
                                        entryTable = new short[32][];
                                        entryCounter = 0;
                                        entryData2 = new short[64][];
                                        activeEntry = -1;

                                        for(int j = 0; j < 28; j++)
                                        {
                                            short word1 = entryCounter;
                                            int k = spriteCountCache;
                                            short word2 = readShort();
                                            short word3 = readShort();
                                            // An entry holds its first short, then its link count,
                                            // then (link index, value) pairs.
                                            short aword10[] = new short[2 + (word3 << 1)];
                                            entryTable[word1] = aword10;
                                            aword10[0] = word2;
                                            aword10[1] = word3;
                                            int i1 = 2;
                                            for(int j1 = 0; j1 < word3; j1++)
                                            {
                                                short word4 = readShort();
                                                short word5 = readShort();
                                                aword10[i1] = (short) k;
                                                aword10[i1 + 1] = word5;
                                                // Each link array starts and ends with -1, with
                                                // word4 - 2 shorts read in between. word4 must be at
                                                // least 2, and the total of sprites and links must
                                                // stay under 320.
                                                short aword13[] = new short[word4];
                                                entryLinks[k] = aword13;
                                                aword13[0] = -1;
                                                for(int i2 = 1; i2 < word4 - 1; i2++)
                                                    aword13[i2] = readShort();

                                                aword13[word4 - 1] = -1;
                                                i1 += 2;
                                                k++;
                                            }

                                            spriteCountCache = k;
                                            entryCounter++;
                                        }

                                        releaseResource();
                                    }
                                    else
                                    {
                                        // Steps from 4 up to hpMax - 1 each load one more
                                        // resource. At hpMax loading ends and state 3 follows.
                                        if(hintCount < hpMax)
                                        {
                                            loadNextResource();
                                        }
                                        else
                                        {
                                            if(hintCount == hpMax)
                                            {
                                                setState(3);
                                                loadingComplete = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        hintCount++;
                    }
                    catch(Exception exception)
                    {
                    }
                    System.gc();

                    break;
                }

                case 6:
                {
                    if(isReleasedFlag(98304))
                    {
                        // Of the two bits in 98304 (32768 and 65536), a release of 32768 turns
                        // vibration on and the other turns it off.
                        setVibrationEnabled(isReleasedFlag(32768));
                        resetInputState(0);
                        setState(26);
                    }
                    break;
                }

                case 7:
                {
                    if(isPressedFlag(16416))
                    {
                        resetInputState(0);
                        onKeyAction(animFrames[menuSelection[stackTop]][selectedItems[stackTop]]);
                    }
                    else
                    {
                        if(isReleasedFlag(3332))
                        {
                            int menuSize = animFrames[menuSelection[stackTop]].length;
                            int direction = isReleasedFlag(1028)
                                ? -1
                                : 1;

                            // Adding menuSize keeps the index non-negative when stepping back from
                            // 0. With 5 items, (-1 + 0 + 5) % 5 = 4.
                            selectedItems[stackTop] = (direction + selectedItems[stackTop] + menuSize) % menuSize;

                            // skip entries that are hidden or unavailable
                            for(short anim = animFrames[menuSelection[stackTop]][selectedItems[stackTop]];
                                anim < 0
                                  || anim == 225 && !gameTimer.isEnabled()
                                  || anim == 228 && InputPhaseA == -1 && InputPhaseB == 1
                                  || isFlagClear(anim);
                                anim = animFrames[menuSelection[stackTop]][selectedItems[stackTop]])
                            {
                                selectedItems[stackTop] = (direction + selectedItems[stackTop] + menuSize) % menuSize;
                            }

                            resetInputState(0);
                        }
                        else if(isReleasedFlag(98304))
                        {
                            // animTimes holds two soft-key actions per menu. Menu 3 with bit 65536
                            // released reads index 7. 291 activates the highlighted entry, a
                            // positive value is an action, and 0 or less does nothing.
                            int index = (menuSelection[stackTop] << 1) + (isReleasedFlag(65536) ? 1 : 0);
                            short w = animTimes[index];

                            resetInputState(0);
                            if(w == 291)
                            {
                                onKeyAction(animFrames[menuSelection[stackTop]][selectedItems[stackTop]]);
                            }
                            else
                            {
                                if(w > 0)
                                    onKeyAction(w);
                            }
                        }
                    }

                    resetInputState(0);
                    disableFlag(4);
                    updateFrame();
                    break;
                }

                case 8:
                {
                    if(isReleasedFlag(114720))
                    {
                        // 49184 is part of 114720. That part enters level 0, and the remaining bit
                        // 65536 returns to the menu.
                        if(isReleasedFlag(49184))
                        {
                            enterLevel(0);
                            return;
                        }
                        setState(7);
                        resetInputState(0);
                    }
                    break;
                }

                case 9:
                {
                    if(isReleasedFlag(49184))
                    {
                        // Effects are cleared before their slots are dropped, and slots are
                        // released before the entry table goes. Every reference is then nulled so
                        // the collector can reclaim the scripts before the application closes.
                        clearEffects();

                        if(entryLinks != null)
                        {
                            for(int i = 0; i < spriteCountCache; i++)
                                entryLinks[i] = null;

                        }

                        spriteCountCache = 0;
                        if(effectSlots != null)
                        {
                            for(int j = 0; j < 128; j++)
                                effectSlots[j] = null;

                            effectSlots = null;
                        }
                        entryLinks = null;
                        animTable = null;
                        System.gc();

                        releaseSlots();

                        if(entryTable != null)
                        {
                            for(int j = 0; j < 32; j++)
                                entryTable[j] = null;

                        }
                        entryCounter = 0;
                        activeSpawns = null;
                        entryTable = null;
                        System.gc();

                        HPHBP_MIDlet.instance.destroyApp(true);
                        resetInputState(0);
                        return;
                    }

                    if(isReleasedFlag(65536))
                    {
                        setState(7);
                        resetInputState(0);
                    }
                    break;
                }

                case 10:
                {
                    if(isPressedFlag(49184))
                    {
                        resetInputState(0);
                        if(pageStart < stepCount - 1)
                        {
                            pageStart++;
                            return;
                        }
                        levelState.stopAll();
                        // levelData holds 9 shorts per level. Field 3 is the tile opened after the
                        // last page.
                        selectTargetTile(levelData[levelIndex2 * 9 + 3], false);
                        return;
                    }

                    if(isPressedFlag(16) && pageStart > 0)
                    {
                        resetInputState(0);
                        pageStart--;
                    }
                    break;
                }

                case 11:
                {
                    try
                    {
                        // Scene loading runs one step per tick from stateTicks 0: teardown, tile
                        // map, scene, cacheWeight resource loads, setup, then hand-off. hintCount
                        // carries the progress shown as 25, 55, 75, and so on up to 100.
                        if(stateTicks == 0)
                        {
                            // 0x80000000 marks that there is no previous cell whose camera focus
                            // should be kept.
                            if(cellIndex != 0x80000000)
                                updateCameraFocus(true);
                            cellIndex = nextCell;

                            mapTiles = null;
                            mapData = null;
                            tempBuffer = null;
                            System.gc();

                            releaseSlots();
                            clearEffects();

                            // Actors are dropped up to the old spriteCount before the count is
                            // reset to 0.
                            for(int i1 = 0; i1 < spriteCount; i1++)
                                sprites2[i1] = null;

                            System.gc();
                            tileData = new short[320];
                            spriteCount = 0;
                            entitySlotCount = 0;
                            entityTotal = 0;
                            ambientColor = 39398550;
                            particleX = null;
                            particleY = null;
                            particleVelX = null;
                            idleTimers = null;
                            particleLife = null;
                            dotCount = 0;
                            particleMode = 0;
                            regionCount = 0;
                            setClampMin(0, 0);
                            hintCount = 25;
                            break;
                        }

                        if(stateTicks == 1)
                        {
                            loadTileMap(targetX);
                            hintCount = 55;
                            break;
                        }

                        if(stateTicks == 2)
                        {
                            runScene(targetY);
                            cacheWeight = 0;
                            hintCount = 75;
                            break;
                        }

                        if(stateTicks < 3 + cacheWeight)
                        {
                            loadNextResource();
                            // cacheWeight is at least 1 here because stateTicks is at least 3.
                            // With cacheWeight 4 and stateTicks 5, progress is 15 + 80 * 2 / 4 =
                            // 55.
                            hintCount = 15 + (80 * (stateTicks - 3)) / cacheWeight;
                            break;
                        }

                        if(stateTicks == 3 + cacheWeight)
                        {
                            for(int j1 = 0; j1 < spriteCount; j1++)
                                sprites2[j1].prepare();

                            clearFlags(15);
                            resetInput();
                            resetMenu();
                            cameraY4 = -1;
                            if(mode == 13)
                            {
                                addEntity(player);
                                addEntity(createEntity(201));
                                followPlayer(true);

                                // Every actor is updated once before the first frame, after the
                                // player and entity 201 are added.
                                for(int k1 = 0; k1 < spriteCount; k1++)
                                    sprites2[k1].update();

                                dialogX = 0;
                                letterboxHeight = 0;
                                disableFlag(11);
                                if(cellIndex != 0x80000000)
                                    updateCameraFocus(false);

                                advanceEntries();
                                refreshSlots();
                                clearTarget();
                                computeTarget();

                                if(levelIndex2 == 1
                                   && (getCurrentTileType() == 12
                                       || getCurrentTileType() == 14
                                       || getCurrentTileType() == 121))
                                {
                                    particleX = new int[100];
                                    particleY = new int[100];
                                    particleVelX = new int[100];
                                    idleTimers = new int[100];
                                    particleLife = new int[100];
                                    particleMode = 1;
                                    dotCount = 0;

                                    for(int l1 = 0; l1 < dotCount; l1++)
                                        initParticle(l1);

                                    particleMode = 1;
                                }
                                if(levelIndex2 == 6 && getCurrentTileType() == 0x41)
                                {
                                    for(int i2 = 0; i2 < spriteCount; i2++)
                                    {
                                        Actor s = sprites2[i2];
                                        // Each kind-5 actor that has settled nowhere and has no
                                        // life gets an entity 200 placed 4 pixels above it.
                                        if(s.kind == 5 && s.life == 0 && s.settled == 0)
                                        {
                                            Actor s1 = createEntity(200);
                                            s1.placeAt(s.posX, s.posY - 4);
                                            addEntity(s1);
                                        }
                                    }

                                }
                            }
                            else
                            {
                                snapCameraTo(ScreenSize.sizeScreenWidth / 2, ScreenSize.sizeScreenHeight / 2);
                            }
                            hintCount = 100;
                            break;
                        }

                        if(stateTicks == 4 + cacheWeight)
                        {
                            if(mode != 7)
                            {
                                startTransition(false, mode, true);
                                break;
                            }
                            snapCameraTo(Coords.x, Coords.y);
                            // The viewport is run until scrolling stops, so the menu opens with
                            // the camera already in place.
                            while(scrolling)
                                updateViewport();
                            setState(7);
                        }
                        return;
                    }
                    catch(Exception exception)
                    {
                        break;
                    }
                }

                case 12:
                {
                    player.setPose(playerX, playerY, playerDir);
                    startTransition(false, 13, true);
                    break;
                }

                case 13:
                {
                    updateFrame();
                    advanceAccumulator();
                    break;
                }

                case 14:
                {
                    updateCameraMode();
                    updateViewport();
                    handleInput2();
                    advanceAccumulator();
                    break;
                }

                case 15:
                {
                    // countdown before the level starts
                    int var1 = -1;
                    // The countdown markers 3, 2, 1 and 0 appear at ticks 0, 10, 20 and 30, shown
                    // with frames 217 down to 214 at 74 pixels above the player. Play starts on
                    // the last one.
                    if(stateTicks == 0)
                        var1 = 3;
                    else if(stateTicks == 10)
                        var1 = 2;
                    else if(stateTicks == 20)
                        var1 = 1;
                    else if(stateTicks == 30)
                    {
                        var1 = 0;
                        setState(13);
                    }

                    if(var1 != -1)
                    {
                        Actor s = createEntity(13);
                        s.setup(player.posX, player.posY - 74, 0, 9, var1 + 214, 1);
                        addEntity(s);
                    }

                    // Only the countdown markers move. Every other actor is held still until play
                    // starts.
                    for(int s = 0; s < spriteCount; s++)
                    {
                        if(sprites2[s].kind == 13)
                            sprites2[s].update();
                    }

                    break;
                }

                case 16:
                {
                    processFlags();
                    handleInput2();
                    menuTimer = Math.max(menuTimer - 1, 0);
                    if(isCheatActive(2))
                    {
                        rightCount = 2;
                        leftCount = 1;
                        setPhase(7);
                    }

                    // Outside phase 7 this mask sets flag 5 and ends the tick. Phase 7 uses the
                    // same mask to leave.
                    if(gameState != 7 && isReleasedFlag(4227072))
                    {
                        enableFlag(5);
                        return;
                    }

                    switch(gameState)
                    {
                        case 0 :
                        {
                            if(menuTimer == 0)
                            {
                                if(choiceIndex == 0)
                                {
                                    choiceIndex++;
                                    setPhase(0);
                                    break;
                                }
                                setPhase(1);
                                break;
                            }
                        }
                        break;

                        case 1 :
                        {
                            if(isReleasedFlag(16416))
                            {
                                setPhase(3);
                                break;
                            }
                            if(triggerTime == menuTimer)
                            {
                                setPhase(2);
                                break;
                            }
                            if(menuTimer == 0)
                            {

                                if(++choiceIndex < footerIndex)
                                {
                                    setPhase(0);
                                    break;
                                }
                                setPhase(7);
                                break;
                            }

                        }
                        break;
                        case 2 :
                        case 3 :
                        {
                            if(menuTimer == 0)
                            {
                                // Phases 2 and 3 compare the current item with the one before it,
                                // so choiceIndex must be at least 1. Phase 0 steps it from 0 to 1
                                // first for that reason.
                                if(laneIndices[choiceIndex] == laneIndices[choiceIndex - 1])
                                {
                                    setPhase(gameState == 2 ? 6 : 5);
                                    break;
                                }
                                setPhase(4);
                                break;
                            }
                        }
                        break;

                        case 4 :
                        case 5 :
                        case 6 :
                        {
                            if(menuTimer == 0)
                            {
                                if(gameState == 6)
                                {
                                    // Phase 6 keeps the item in leftItems, phase 5 keeps it in
                                    // rightItems, and phase 4 drops it.
                                    leftItems[leftCount++] = laneIndices[choiceIndex];
                                } else if(gameState == 5)
                                {
                                    rightItems[rightCount++] = laneIndices[choiceIndex];
                                }
                                // This removes the pair at choiceIndex - 1 and choiceIndex by
                                // shifting the rest down 2. Example: with footerIndex 6 and
                                // choiceIndex 2, items 3 to 5 move to 1 to 3, footerIndex becomes
                                // 4 and choiceIndex becomes 1.
                                System.arraycopy(laneIndices, choiceIndex + 1, laneIndices, choiceIndex - 1, footerIndex - choiceIndex - 1);
                                footerIndex -= 2;
                                if(--choiceIndex < footerIndex)
                                {
                                    setPhase(0);
                                    break;
                                }
                                setPhase(7);
                                break;

                            }
                        }
                        break;
                        case 7 :
                        {
                            if(isReleasedFlag(4227072))
                            {
                                int i1 = getCurrentTileType();
                                cellIndex = 0x80000000;
                                selectTargetTile(i1, true);
                                break;
                            }

                        }
                        break;
                        default:
                            break;
                    }
                    break;
                }

                case 17 :
                {
                    processFlags();
                    handleInput2();
                    if(gameState != 5 && gameState != 4 && isReleasedFlag(4227072))
                    {
                        enableFlag(5);
                        return;
                    }

                    updateFrame();
                    if(isCheatActive(2))
                        setState2(4);

                    switch(gameState)
                    {
                        case 0 :
                        {
                            // Each frameData2[shotIndex] row holds 3 shorts per turn, and the
                            // first short of a turn is this limit. Phase 6 moves to the next
                            // triple until the row runs out; a row of 9 gives 3 turns.
                            short limit = frameData2[shotIndex][shotPhase * 3];
                            int j2 = 0;
                            int k2 = 0;
                            for(int l2 = 0; l2 < spriteCount; l2++)
                                if(sprites2[l2].kind == 0x1b)
                                    k2++;

                            // This runs once per two cards (rounded up), with j2 cycling through 0
                            // to limit - 1.
                            for(; k2 > 0; k2 -= 2)
                            {
                                claimSprite(claimSprite(0, j2), j2);
                                if(++j2 >= limit)
                                    j2 = 0;
                            }

                            for(int i3 = 0; i3 < spriteCount; i3++)
                            {
                                Actor s = sprites2[i3];
                                if(s.kind == 0x1b)
                                {
                                    targetSprite = s;
                                    break;
                                }
                            }

                            // At least one actor of kind 0x1b must exist here, or targetSprite
                            // stays null.
                            targetSprite.setHighlighted(true);
                            setState2(1);
                            return;
                        }

                        case 1 :

                            for(int j = 0; j < 4; j++)
                            {
                                // The confirm key reveals the highlighted card. The first reveal
                                // becomes pendingSprite, and the second one, if it is a different
                                // card, moves to phase 2.
                                if(isReleasedFlag(16416) && pendingSprite != targetSprite)
                                {
                                    resetInputState(0);
                                    targetSprite.setRevealed(true);
                                    vibrateFor(19, false);
                                    if(pendingSprite != null)
                                        setState2(2);
                                    else
                                        pendingSprite = targetSprite;
                                }
                                else if(isReleasedFlag(Actor.dirMask[j]))
                                {
                                    // nearest card in the pressed direction
                                    Actor s1 = null;
                                    int l3 = 0;
                                    for(int i4 = 0; i4 < spriteCount; i4++)
                                    {
                                        Actor s3 = sprites2[i4];
                                        if(s3.kind == 0x1b && s3 != targetSprite)
                                        {
                                            int k4 = s3.posX - targetSprite.posX;
                                            int j5 = s3.posY - targetSprite.posY;
                                            // Moving the cursor picks the nearest card on the
                                            // pressed side, with the sideways offset counted
                                            // double. Pressing right from a card, (30, 10) scores
                                            // 50 and beats (20, 20), which scores 60.
                                            if(Actor.dirX[j] == 0)
                                            {
                                                // Cards on the opposite side are skipped by the sign
                                                // test. An offset of 0 passes for a positive
                                                // direction but is skipped for a negative one.
                                                if((Actor.dirY[j] ^ j5) < 0)
                                                    continue;
                                                k4 += k4;
                                            }
                                            else
                                            {
                                                if((Actor.dirX[j] ^ k4) < 0)
                                                    continue;
                                                j5 += j5;
                                            }
                                            int k5 = Math.abs(k4) + Math.abs(j5);
                                            if(s1 == null || l3 > k5)
                                            {
                                                s1 = s3;
                                                l3 = k5;
                                            }
                                        }
                                    }

                                    Actor s2 = s1;
                                    if(s1 != null)
                                    {
                                        targetSprite.setHighlighted(false);
                                        targetSprite = s2;
                                        s2.setHighlighted(true);
                                        resetInputState(0);
                                        return;
                                    }
                                }
                            }

                            break;

                        case 2 :
                            if((menuTimer = Math.max(menuTimer - 1, 0)) == 0)
                            {
                                // Cards match on cells[1]. Each match in a row pays 10 more than
                                // the previous one: 10, 20, 30. A miss sets the payout back to 10.
                                if(pendingSprite.cells[1] == targetSprite.cells[1])
                                {
                                    trackCountB += titleIndex;
                                    titleIndex += 10;
                                    int i = targetSprite.posX;
                                    int j = targetSprite.posY;
                                    removeEntity(targetSprite);
                                    removeEntity(pendingSprite);
                                    targetSprite = null;
                                    selectTarget(i, j, 6);
                                    return;
                                }
                                titleIndex = 10;
                                // A revealed card with cells[2] == 0 is removed instead of being
                                // turned back, and it starts phase 3.
                                if(targetSprite.cells[2] == 0)
                                {
                                    lastSprite = targetSprite;
                                    removeEntity(targetSprite);
                                    targetSprite = null;
                                    Actor s = createEntity(200);
                                    s.moveTo(ScreenSize.sizeScreenWidth >> 1, ScreenSize.sizeScreenHeight >> 1);
                                    addEntity(s);
                                    setState2(3);
                                }
                                else
                                {
                                    targetSprite.setRevealed(false);
                                }
                                if(pendingSprite.cells[2] == 0)
                                {
                                    primarySprite = pendingSprite;
                                    removeEntity(pendingSprite);
                                    pendingSprite = null;
                                    Actor s1 = createEntity(200);
                                    s1.moveTo(ScreenSize.sizeScreenWidth >> 1, ScreenSize.sizeScreenHeight >> 1);
                                    addEntity(s1);
                                    setState2(3);
                                }
                                else
                                {
                                    pendingSprite.setRevealed(false);
                                    pendingSprite = null;
                                }
                                // Phase 2 continues to phase 1 only if neither card started phase
                                // 3.
                                if(gameState == 2)
                                {
                                    setState2(1);
                                    return;
                                }
                            }
                            break;

                        case 3 :
                        {
                            menuTimer = Math.max(menuTimer - 4, 0);
                            // a growing circle removes the cards around the removed ones
                            int j_4 = 120 - menuTimer;
                            if(j_4 < 320)
                            {
                                for(int k1 = 0; k1 < spriteCount; k1++)
                                {
                                    Actor sprite = sprites2[k1];
                                    if(sprite.kind == 0x1b)
                                    {
                                        if(lastSprite != null)
                                        {
                                            int l = lastSprite.posX - sprite.posX;
                                            int k3 = lastSprite.posY - sprite.posY;
                                            if(l * l + k3 * k3 < j_4 * j_4)
                                            {
                                                removeEntity(sprite);
                                                Actor s2 = createEntity(200);
                                                s2.moveTo(ScreenSize.sizeScreenWidth >> 1, ScreenSize.sizeScreenHeight >> 1);
                                                addEntity(s2);
                                                // k1 is stepped back so that the index is checked
                                                // again after the removal.
                                                k1--;
                                                continue;
                                            }
                                        }
                                        if(primarySprite != null)
                                        {
                                            int i1 = primarySprite.posX - sprite.posX;
                                            int l3 = primarySprite.posY - sprite.posY;
                                            if(i1 * i1 + l3 * l3 < j_4 * j_4)
                                            {
                                                removeEntity(sprite);
                                                Actor s3 = createEntity(200);
                                                s3.moveTo(ScreenSize.sizeScreenWidth >> 1, ScreenSize.sizeScreenHeight >> 1);
                                                addEntity(s3);
                                                k1--;
                                            }
                                        }
                                    }
                                }

                            }
                            if(menuTimer == 0)
                            {
                                int l1 = 0;
                                int j2 = 0;
                                if(lastSprite != null)
                                {
                                    l1 = lastSprite.posX;
                                    j2 = lastSprite.posY;
                                }
                                lastSprite = null;
                                primarySprite = null;
                                // With no removed card stored, the target falls back to (0, 0).
                                selectTarget(l1, j2, 5);
                                return;
                            }
                            break;
                        }
                        case 4 :
                        case 5 :
                        {
                            if(isReleasedFlag(32768))
                            {
                                if(gameState == 4)
                                    bonus++;
                                phase = 0;
                                int j1 = getCurrentTileType();
                                cellIndex = 0x80000000;
                                selectTargetTile(j1, true);
                            }
                            break;
                        }
                        case 6 :
                        {
                            // The next turn starts while a full triple remains in the row;
                            // otherwise the round ends in phase 4.
                            if(++shotPhase * 3 < frameData2[shotIndex].length)
                            {
                                startTurn();
                                return;
                            }
                            setState2(4);
                            return;
                        }
                        default:
                            break;
                    }
                    break;
                }

                case 18:
                {
                    processFlags();
                    handleInput2();
                    if (gameState != 5 && isReleasedFlag(4227072))
                    {
                        enableFlag(5);
                        return;
                    }

                    switch (gameState)
                    {
                        case 0 :
                        {
                            Actor s = createEntity(3);
                            drawBlock(cameraX3, cameraY3, ScreenSize.contentWidth, ScreenSize.contentHeight);
                            s.life = 40;
                            // The new entity is placed at the screen centre in world coordinates,
                            // that is the camera position plus half the screen.
                            s.posX = cameraX3 + (ScreenSize.sizeScreenWidth >> 1);
                            s.posY = cameraY3 + (ScreenSize.sizeScreenHeight >> 1);
                            s.settled = 0;
                            s.speed = 0;
                            addEntity(s);
                            drawBlock(cameraX3, cameraY3, ScreenSize.contentWidth, ScreenSize.contentHeight);
                            setPhase2(1);
                            return;
                        }


                        case 1 ://aim
                        {
                            if (isCheatActive(2))
                            {
                                playerScore = 2;
                                opponentScore = 1;
                                setPhase2(5);
                            }

                            int var1 = 0;

                            if (isPressedFlag(4112))
                            {
                                var1 = 1024;
                            }
                            else
                            {
                                if (isPressedFlag(8256))
                                {
                                    var1 = -1024;
                                }
                            }

                            if (var1 != 0)
                            {
                                // Turning speed grows by 1024 (one degree) per tick while held, up
                                // to 6144 (6 degrees per tick).
                                angleVel += var1;
                                if (angleVel > 6144)
                                {
                                    angleVel = 6144;
                                }
                                else
                                {
                                    if (angleVel < -6144)
                                    {
                                        angleVel = -6144;
                                    }
                                }
                            }
                            else
                            {
                                // When no turn key is held, the speed halves each tick and snaps
                                // to 0 below 512: 6144, 3072, 1536, 768, 384, then 0.
                                angleVel >>= 1;

                                if (Math.abs(angleVel) < 512)
                                {
                                    angleVel = 0;
                                }
                            }

                            // angle holds degrees shifted left by 10, wrapped into [0, 360 << 10).
                            // The wrap is skipped when angleVel is 0, because angle did not
                            // change.
                            angle += angleVel;
                            if (angleVel != 0)
                            {
                                if (angle < 0)
                                {
                                    angle += 360 << 10;
                                }
                                else
                                {
                                    if (angle >= 360 << 10)
                                    {
                                        angle -= 360 << 10;
                                    }
                                }
                            }

                            if (isReleasedFlag(16416))
                            {
                                setPhase2(2);
                                return;
                            }
                            break;
                        }

                        case 2 ://charge and shoot
                        {
                            // Mask 0x4020 equals 16416, the mask that charges power below. The
                            // shot leaves when that bit shows in prevKeyState.
                            if ((prevKeyState & 0x4020) != 0)
                            {
                                // Only whole degrees reach sinDeg and cosDeg. y is negated so that
                                // angle 0 moves the ball towards smaller y.
                                int x = sinDeg(angle >> 10) * power >> 16;
                                int y = -(cosDeg(angle >> 10) * power >> 16);

                                setVelocity(activeEntityIndex, x, y);
                                pendingPhase = 3;
                                setPhase2(4);
                                return;
                            }
                            if (isPressedFlag(16416))
                            {
                                // power swings between 0 and 2304
                                power += powerMax;
                                if (power > 2304)
                                {
                                    power = 4608 - power;
                                    powerMax = -powerMax;
                                    return;
                                }
                                if(power < 0)
                                {
                                    power = -power;
                                    powerMax = -powerMax;
                                    return;
                                }
                            }
                            break;
                        }
                        case 3 ://opponent's shot
                        {
                            menuTimer--;
                            if (menuTimer > 0)
                            {
                                return;
                            }

                            if (variant == 0)
                            {
                                int i1, j1, k2, i3;
                                // Each ball takes 6 ints in entities: x and y (positions relative
                                // to the centre, 10 fractional bits), vx and vy, the weight in
                                // field 4, and a side code in field 5. A side code below 0 means
                                // the ball is out of play.
                                int l4[] = entities;
                                do
                                {
                                    // This keeps drawing one of the first ten balls until it finds
                                    // one whose field 5 is 0. At least one such ball must remain,
                                    // or the loop never ends.
                                    i1 = randomRange(0, 10) * 6;
                                }
                                while (l4[i1 + 5] != 0);

                                i3 = l4[i1] - l4[opponentIndex];
                                k2 = l4[i1 + 1] - l4[opponentIndex + 1];
                                // The aim error shrinks with difficulty. 15 * (4 - difficulty) / 4
                                // gives 15 at difficulty 0, 7 at 2 and 0 at 4.
                                j1 = 15 * (4 - difficulty) / 4;
                                i3 += randomRange(-j1, j1);
                                k2 += randomRange(-j1, j1);

                                // Speed is drawn from 1152 + 288 * difficulty up to 1536 + 288 *
                                // difficulty. For difficulty 2 that range is 1728 to 2112.
                                int speed = randomRange(9 * 128 + difficulty * 36 * 8, 12 * 128 + difficulty * 36 * 8);
                                int scale = 0;

                                if (i3 != 0 || k2 != 0)
                                {
                                    // scale sets the velocity length to speed. Example: an offset
                                    // of (3000, 4000) has distance about 5000. With speed 1728,
                                    // scale = 1769472 / 5000 = 353, and the velocity is (1034,
                                    // 1378). A zero offset leaves scale at 0, which means no
                                    // velocity.
                                    scale = (speed << 10) / approxDistance(i3, k2);
                                }

                                setVelocity(opponentIndex, (i3 * scale) >> 10, (k2 * scale) >> 10);
                                pendingPhase = 1;
                                setPhase2(4);
                            } else if(variant == 1)
                            {
                                int i4 = randomRange(0, 360);
                                int k5 = randomRange(15 * (4 - difficulty), 15 * (4 - difficulty) + 15);
                                applyImpulse(opponentIndex, (sinDeg(i4) * k5) >> 6, (cosDeg(i4) * k5) >> 6);
                                pendingPhase = 1;
                                setPhase2(4);

                            } else if (variant == 2)
                            {
                                int[] aword =  entities;
                                // The opponent targets a side-1 ball within 100 units of the
                                // centre. It takes the (i3 + 1)-th one found, or the last one
                                // found if there are fewer. If there are none, it does not move
                                // but still passes its turn.
                                int i3 = randomRange(0, 3);
                                int aword1 = -1;
                                for (int k2 = 0; k2 < entityCount; k2 += 6)
                                {
                                    int j1 = aword[k2 + 5];
                                    if (j1 >= 0 && j1 == 1)
                                    {
                                        if (approxDistance(aword[k2], aword[k2 + 1]) <= 100 << 10)
                                        {
                                            i3--;
                                            aword1 = k2;
                                            if (i3 < 0)
                                                break;
                                        }
                                    }
                                }

                                if (aword1 >= 0)
                                {
                                    int i1 = aword[aword1] - aword[opponentIndex];
                                    int j1 = aword[aword1 + 1] - aword[opponentIndex + 1];

                                    int k2 = 15 * (4 - difficulty) / 4;
                                    i1 += randomRange(-k2, k2);
                                    j1 += randomRange(-k2, k2);

                                    int speed = randomRange(9 * 128 + difficulty * 36 * 8, 12 * 128 + difficulty * 36 * 8);
                                    int scale = 0;

                                    if (i1 != 0 || j1 != 0)
                                    {
                                        scale = (speed << 10) / approxDistance(i1, j1);
                                    }

                                    setVelocity(opponentIndex, (i1 * scale) >> 10, (j1 * scale) >> 10);
                                }
                                pendingPhase = 1;
                                setPhase2(4);
                            } else if(variant == 3)
                            {
                                int i4;
                                if(difficulty <= 1)
                                    i4 = randomRange(0, 180);
                                else
                                    i4 = randomRange(0, 360);
                                // 7680 >> 10 is 7, so base = 22 + 7 * (4 - difficulty). That is 50
                                // at difficulty 0 and 22 at 4. Difficulty 0 and 1 draw the angle
                                // from a half circle only.
                                int base = 22 + (7680 >> 10) * (4 - difficulty);
                                int k5 = randomRange(base, base + 15);
                                applyImpulse(opponentIndex, (sinDeg(i4) * k5) >> 6, (-cosDeg(i4) * k5) >> 6);
                                pendingPhase = 1;
                                setPhase2(4);
                                return;
                            }
                            return;
                        }

                        case 4 ://ball physics
                        {
                            int flag = 0;
                            // Ball physics runs in 4 substeps per tick. In each substep friction
                            // and movement come first, then collision passes.
                            for (int l9 = 0; l9 < 4; l9++)
                            {
                                // The pair map is cleared only when the previous substep recorded
                                // a contact. The map holds gridSize * gridSize bytes.
                                if (collisionMapDirty)
                                {
                                    collisionMapDirty = false;
                                    int k9 = gridSize * gridSize;
                                    for (int j11 = 0; j11 < k9; j11++)
                                        gridCellMap[j11] = 0;
                                }

                                // friction
                                for (int k11 = 0; k11 < gridSize; k11++)
                                {
                                    int i10 = k11 * 6;
                                    if (entities[i10 + 5] >= 0)
                                    {
                                        int j10 = entities[i10 + 2];
                                        int k10 = entities[i10 + 3];
                                        if (j10 != 0 || k10 != 0)
                                        {
                                            int l10 = approxDistance(j10, k10);
                                            int i11;
                                            int j11;
                                            // Friction takes 4 off the speed in every substep,
                                            // keeping the direction. Example: (300, 400) has
                                            // length about 500, so it becomes (297, 396). Speeds
                                            // of 4 or less stop at once.
                                            if (l10 > 4)
                                            {
                                                i11 = j10 * (l10 - 4) / l10;
                                                j11 = k10 * (l10 - 4) / l10;
                                            }
                                            else
                                            {
                                                i11 = 0;
                                                j11 = 0;
                                            }
                                            entities[i10 + 2] = i11;
                                            entities[i10 + 3] = j11;
                                            entities[i10] += i11;
                                            entities[i10 + 1] += j11;
                                        }
                                    }
                                }

                                int flag2;
                                do
                                {
                                    flag2 = 0;
                                    for (int c1 = 0; c1 < gridSize; c1++)
                                    {
                                        int[] aword13 = entities;
                                        int j15 = c1 * 6;
                                        int hit = 0;
                                        if (aword13[j15 + 5] >= 0)
                                        {
                                            int j12 = aword13[j15];
                                            int k12 = aword13[j15 + 1];
                                            int k13 = aword13[j15 + 2];
                                            int l13 = aword13[j15 + 3];
                                            int k14 = aword13[j15 + 4];
                                            int i16 = c1 + 1;
                                            for (int k15 = j15 + 6; k15 < entityCount; k15 += 6)
                                            {
                                                // gridCellMap marks each pair that already collided
                                                // in this substep, as [a * gridSize + b] and [b *
                                                // gridSize + a]. Each pair is therefore resolved
                                                // once per substep, and the repeating pass loop
                                                // always ends.
                                                if (c1 != i16 && aword13[k15 + 5] >= 0 && gridCellMap[c1 * gridSize + i16] == 0)
                                                {
                                                    int i17 = aword13[k15 + 2];
                                                    int k17 = aword13[k15 + 3];
                                                    // A pair where both balls are still is skipped. At
                                                    // least one of them must be moving to produce a
                                                    // contact.
                                                    if (k13 != 0 || i17 != 0 || l13 != 0 || k17 != 0)
                                                    {
                                                        int k18 = aword13[k15];
                                                        int i19 = aword13[k15 + 1];
                                                        int i20 = aword13[k15 + 4];
                                                        int i21 = k18 - j12;
                                                        int l21 = i19 - k12;
                                                        // A cheap box test on each axis comes before
                                                        // approxDistance. 15 << 10 is the contact distance
                                                        // in the 10-bit fixed point used for all ball
                                                        // positions.
                                                        if (Math.abs(i21) <= 15 << 10)
                                                        {
                                                            int j22;
                                                            if (Math.abs(l21) <= 15 << 10 && (j22 = approxDistance(i21, l21)) <= 15359)
                                                            {
                                                                collisionMapDirty = true;
                                                                gridCellMap[c1 * gridSize + i16] = 1;
                                                                gridCellMap[i16 * gridSize + c1] = 1;
                                                                hit = 1;
                                                                // step both balls back to the moment of contact
                                                                int k23 = (15359 - j22) * j22 / (((k13 - i17) * i21 >> 10) + ((l13 - k17) * l21 >> 10));
                                                                int l23 = j12 - (k13 * k23 >> 10);
                                                                int i24 = k12 - (l13 * k23 >> 10);
                                                                int j24 = k18 - (i17 * k23 >> 10);
                                                                int k24 = i19 - (k17 * k23 >> 10);
                                                                int l24 = j24 - l23;
                                                                int i25 = k24 - i24;
                                                                int j25 = approxDistance(l24, i25);
                                                                int nx = (l24 << 10) / j25;
                                                                int ny = (i25 << 10) / j25;
                                                                // velocities along and across the contact normal
                                                                int k25 = (k13 * nx >> 10) + (l13 * ny >> 10);
                                                                int l25 = (-k13 * ny >> 10) + (l13 * nx >> 10);
                                                                int i26 = (i17 * nx >> 10) + (k17 * ny >> 10);
                                                                int j26 = (-i17 * ny >> 10) + (k17 * nx >> 10);
                                                                // The new normal speeds use restitution 0.75, from
                                                                // the factor (1024 + 768) / 1024 = 1 + 0.75,
                                                                // weighted by field 4 of each ball. With equal
                                                                // weights, a = 1000 and b = 0 give a' = 1000 - 1792
                                                                // * 1000 / 2048 = 125 and b' = 875. The total stays
                                                                // 1000 and the closing speed drops to 750. Field 4
                                                                // must be nonzero for both balls or these divisions
                                                                // throw.
                                                                int j27 = k25 + ((1 << 10) + 768) * (i26 - k25) / ((1 << 10) + (k14 << 10) / i20);
                                                                int j28 = i26 + ((1 << 10) + 768) * (k25 - i26) / ((1 << 10) + (i20 << 10) / k14);
                                                                int avx = (j27 * nx >> 10) - (l25 * ny >> 10);
                                                                int avy = (j27 * ny >> 10) + (l25 * nx >> 10);
                                                                int bvx = (j28 * nx >> 10) - (j26 * ny >> 10);
                                                                int bvy = (j28 * ny >> 10) + (j26 * nx >> 10);
                                                                // After the exchange, each ball moves forward again
                                                                // by the rewound time k23 with its new velocity, so
                                                                // no time is lost from the substep.
                                                                aword13[j15] = l23 + (avx * k23 >> 10);
                                                                aword13[j15 + 1] = i24 + (avy * k23 >> 10);
                                                                aword13[k15] = j24 + (bvx * k23 >> 10);
                                                                aword13[k15 + 1] = k24 + (bvy * k23 >> 10);
                                                                aword13[j15 + 2] = avx;
                                                                aword13[j15 + 3] = avy;
                                                                aword13[k15 + 2] = bvx;
                                                                aword13[k15 + 3] = bvy;
                                                                // A ball resolves at most one contact per pass. The
                                                                // do/while repeats passes until a pass finds no new
                                                                // contact.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                i16++;
                                            }
                                        }

                                        if (flag2 == 0)
                                            flag2 = hit;
                                        if (flag == 0)
                                            flag = hit;
                                    }
                                } while (flag2 != 0);
                            }

                            if (flag != 0)
                            {
                                vibrateFor(20, false);
                            }

                            int[] aword13 = entities;
                            for (int i13 = 0; i13 < entityCount; i13 += 6)
                            {
                                if (aword13[i13 + 5] < 0)
                                    continue;
                                int l12 = aword13[i13];
                                int m13 = aword13[i13 + 1];

                                // A ball is stopped once its centre is more than 7680 (7.5 units)
                                // past half the screen on either axis. Positions are centred,
                                // which is why the test uses the absolute value.
                                if ((Math.abs(l12) - 7680) >> 10 > ScreenSize.sizeScreenWidth >> 1
                                    || (Math.abs(m13) - 7680) >> 10 > ScreenSize.sizeScreenHeight >> 1)
                                {
                                    setVelocity(i13, 0, 0);
                                }
                            }

                            if (variant == 3)
                            {
                                int[] aword14 = entities;
                                for (int j13 = 0; j13 < entityCount; j13 += 6)
                                {
                                    if (aword14[j13 + 5] < 0)
                                        continue;
                                    int i14 = approxDistance(aword14[j13], aword14[j13 + 1]);
                                    // In variant 3, a ball within 22 units of the centre leaves
                                    // play at once.
                                    if (Math.abs(i14) <= 22 << 10)
                                    {
                                        aword14[j13 + 5] = -1;
                                    }
                                }
                            }

                            boolean flag1 = false;
                            aword13 = entities;
                            for (int k13 = 0; k13 < entityCount; k13 += 6)
                                if (aword13[k13 + 5] >= 0 && (aword13[k13 + 2] != 0 || aword13[k13 + 3] != 0))
                                {
                                    flag1 = true;
                                    break;
                                }

                            // all balls at rest: score the shot
                            if (!flag1)
                            {
                                if (variant == 0)
                                {
                                    aword13 = entities;
                                    boolean flag3 = false;
                                    boolean flag5 = false;
                                    for (int i16 = 0; i16 < entityCount; i16 += 6)
                                    {
                                        if (aword13[i16 + 5] < 0)
                                            continue;
                                        int j18 = aword13[i16];
                                        int j19 = aword13[i16 + 1];
                                        int j20 = approxDistance(j18, j19);
                                        // A ball stays in play if it is within 100 units on both
                                        // axes and closer than 100 units to the centre. Any other
                                        // ball is out.
                                        if (Math.abs(j18 >> 10) <= 100 && Math.abs(j19 >> 10) <= 100 && Math.abs(j20) < 100 << 10)
                                            continue;

                                        if (i16 != activeEntityIndex && i16 != opponentIndex)
                                        {
                                            hitCounter++;
                                            aword13[i16 + 5] = -1;
                                        } else if (i16 == activeEntityIndex)
                                            flag3 = true;
                                        else if (i16 == opponentIndex)
                                            flag5 = true;
                                    }

                                    if (hitCounter != 0)
                                    {
                                        // pendingPhase 3 means the player just shot. The player's
                                        // out balls go to the opponent if the player's own ball
                                        // also left; otherwise they go to the player. After the
                                        // opponent's shot (pendingPhase 1), they go to the
                                        // opponent only if the opponent's ball stayed in.
                                        if (pendingPhase == 3)
                                        {
                                            if (flag3)
                                                opponentScore += hitCounter;
                                            else
                                                playerScore += hitCounter;
                                        } else
                                            if (pendingPhase == 1)
                                            {
                                                if (!flag5)
                                                    opponentScore += hitCounter;
                                                else
                                                    playerScore += hitCounter;
                                            }
                                    }
                                    if (flag3)
                                    {
                                        spawnPositive(activeEntityIndex);
                                        // The player's ball is set up again when it left play, and
                                        // the aim resets to 90 degrees with no turning speed.
                                        angle = 90 << 10;
                                        angleVel = 0;
                                    }
                                    if (flag5)
                                    {
                                        spawnNegative(opponentIndex);
                                    }
                                } else
                                if (variant != 1 && variant != 3)
                                {
                                    if (variant == 2)
                                    {
                                        int[] flag4 = entities;
                                        for (int k1 = 0; k1 < entityCount; k1 += 6)
                                        {
                                            int c2 = flag4[k1 + 5];
                                            if (c2 < 0)
                                                continue;
                                            if (Math.abs(approxDistance(flag4[k1], flag4[k1 + 1])) >= 100 << 10)
                                            {
                                                // In variant 2, a side-1 ball leaving the 100-unit
                                                // circle scores for the opponent, and a side-2 ball
                                                // scores for the player. Either way the ball leaves
                                                // play.
                                                if (c2 == 1)
                                                    opponentScore++;
                                                else
                                                if (c2 == 2)
                                                    playerScore++;
                                                flag4[k1 + 5] = -1;
                                            }
                                        }
                                    }
                                } else
                                {
                                    // rank the balls by distance to the target
                                    aword13 = entities;
                                    // Variants 1 and 3 recount both scores from zero after every
                                    // shot. Variant 1 measures from ball 0, variant 3 from the
                                    // centre.
                                    playerScore = 0;
                                    opponentScore = 0;
                                    int l5 = 0;
                                    int j6 = 0;
                                    if (variant == 1)
                                    {
                                        l5 = aword13[0];
                                        j6 = aword13[1];
                                    }
                                    // sortedData holds (distance, side) pairs, so effectX must be
                                    // at least the number of side-1 and side-2 balls in play.
                                    int sortedData[] = new int[effectX << 1];
                                    int i7 = 0;
                                    for (int j8 = 0; j8 < entityCount; j8 += 6)
                                    {
                                        int c4 = aword13[j8 + 5];
                                        if (c4 == 1 || c4 == 2)
                                        {
                                            int k8 = aword13[j8];
                                            int l8 = aword13[j8 + 1];
                                            if (approxDistance(k8, l8) >= 100 << 10)
                                                aword13[j8 + 5] = -1;
                                            else
                                            {
                                                sortedData[i7] = approxDistance(k8 - l5, l8 - j6);
                                                sortedData[i7 + 1] = aword13[j8 + 5];
                                                i7 += 2;
                                            }
                                        }
                                    }

                                    int k7 = i7;
                                    int i9;
                                    // A bubble sort on pairs orders the balls by distance, nearest
                                    // first. The side code is swapped together with its distance.
                                    do
                                    {
                                        i9 = 0;
                                        for (int k9 = 0; k9 < k7 - 2; k9 += 2)
                                            if (sortedData[k9] > sortedData[k9 + 2])
                                            {
                                                i9 = 1;
                                                int l9 = sortedData[k9];
                                                sortedData[k9] = sortedData[k9 + 2];
                                                sortedData[k9 + 2] = l9;
                                                int l = sortedData[k9 + 1];
                                                sortedData[k9 + 1] = sortedData[k9 + 3];
                                                sortedData[k9 + 3] = l;
                                            }

                                    } while (i9 != 0);
                                    // The ball at pair index j9 scores (k7 - j9) >> 1, which is
                                    // the number of balls from it to the end. With 3 balls, k7 = 6
                                    // and the points are 3, 2 and 1.
                                    for (int j9 = 0; j9 < k7; j9 += 2)
                                        if (sortedData[j9 + 1] == 1)
                                            playerScore += k7 - j9 >> 1;
                                        else
                                            if (sortedData[j9 + 1] == 2)
                                                opponentScore += k7 - j9 >> 1;
                                }
                                boolean flag7 = false;
                                if (variant == 0)
                                {
                                    // Variant 0 ends at 10 balls scored, or when the lead exceeds
                                    // the balls left. Example: 6 to 1 leaves 3, and a lead of 5 is
                                    // more than 3.
                                    flag7 = playerScore + opponentScore >= 10;
                                    if (!flag7)
                                        flag7 = Math.abs(playerScore - opponentScore) > 10 - opponentScore - playerScore;
                                } else
                                if (variant == 1)
                                    flag7 = effectX == 8;
                                else if (variant == 2)
                                    flag7 = opponentScore == 4 || playerScore == 4;
                                else if (variant == 3)
                                    flag7 = effectX == 20;
                                // A decided game goes to phase 5 instead of the next shot.
                                if (flag7)
                                    pendingPhase = 5;
                                setPhase2(pendingPhase);
                                return;
                            }
                            break;
                        }

                        case 5 :
                        {
                            if(isReleasedFlag(4227072))
                            {
                                int k = getCurrentTileType();
                                cellIndex = 0x80000000;
                                selectTargetTile(k, true);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    break;
                }

                case 19:
                {
                    if(isReleasedFlag(65536))
                    {
                        resetInputState(0);
                        entryScroll = 0;

                        setState(7);
                    }
                    handleMenuInput();
                    resetInputState(0);
                    updateFrame();
                    break;
                }

                case 21:
                {
                    if(isReleasedFlag(98304))
                    {
                        if(isReleasedFlag(32768))
                            entryScroll = 0;

                        resetInputState(0);
                        setState(19);
                    }
                    break;
                }

                case 22:
                {
                    if(gameTimer.hasNext())
                    {
                        gameTimer.next();
                        break;
                    }
                    setState(7);
                    break;
                }

                case 23:
                {
                    if(isReleasedFlag(65536))
                    {
                        resetInputState(0);
                        setState(7);
                    }
                    scrollMenu();
                    resetInputState(0);
                    updateFrame();
                    break;
                }

                case 24:
                {
                    if(isPressedFlag(32768))
                    {
                        backdrop = null;
                        setState(7);
                        return;
                    }
                    // fontIndex cycles through 0 to 7, wrapping with & 7.
                    if(isPressedFlag(65536))
                        fontIndex = (fontIndex + 1) & 7;

                    break;
                }

                case 26:
                {
                    enterLevel(7);
                    selectTargetTile(122, false);
                    mode = 7;
                    break;
                }

                case 27:
                {
                    if(isReleasedFlag(65536))
                    {
                        resetInputState(0);
                        setState(7);
                        return;
                    }
                    if(isReleasedFlag(1028))
                    {
                        resetInputState(0);
                        // scrollTop starts at 1 and moves by one page. With 25 lines and a page of
                        // 10, paging down from 11 stops at 25 - 10 + 1 = 16.
                        if(scrollTop > versionHeight)
                            scrollTop -= versionHeight;
                        else
                            scrollTop = 1;
                    }
                    if(isReleasedFlag(2304))
                    {
                        resetInputState(0);
                        if(scrollTop + 2 * versionHeight - 1 < listSize)
                            scrollTop += versionHeight;
                        else
                            scrollTop = listSize - versionHeight + 1;
                    }
                    resetInputState(0);
                    updateFrame();
                    break;
                }

                case 28:
                {
                    if(isRepeatedFlag(0x8000))
                        fontSelect = fontSelect != 0 ? 0 : 1;

                    if(isRepeatedFlag(0x10000))
                    {
                        Gfx.select(savedState);
                        setState(returnState);
                    }
                    return;
                }

                case 29:
                {
                    if(isReleasedFlag(65536))
                    {
                        resetInputState(0);
                        HPHBP_MIDlet.instance.destroyApp(true);
                        return;
                    }
                    if(isReleasedFlag(32768))
                    {
                        resetInputState(0);

                        try
                        {
                            ((MIDlet) HPHBP_MIDlet.instance).platformRequest(buyUri2);
                            HPHBP_MIDlet.instance.destroyApp(true);
                            break;
                        }
                        catch(Exception exception)
                        {
                            return;
                        }
                    }
                    if(isReleasedFlag(1028))
                    {
                        resetInputState(0);
                        // buyReady is the first line shown. It stays between 1 and buyCount -
                        // buyTotal + 1.
                        if(buyReady > 1)
                            buyReady--;
                    }
                    if(isReleasedFlag(2304))
                    {
                        resetInputState(0);
                        if(buyReady + buyTotal - 1 < buyCount)
                            buyReady++;
                    }
                    resetInputState(0);
                    break;
                }

                case 30:
                {
                    if(isReleasedFlag(65536))
                    {
                        resetInputState(0);
                        setState(7);
                        return;
                    }
                    if(isReleasedFlag(32768))
                    {
                        resetInputState(0);
                        try
                        {
                            System.out.println((new StringBuffer()).append("link: ").append(buyUri).toString());
                            ((MIDlet) HPHBP_MIDlet.instance).platformRequest(buyUri);
                            HPHBP_MIDlet.instance.destroyApp(true);
                            break;
                        }
                        catch(Exception exception)
                        {
                            return;
                        }
                    }
                    if(isReleasedFlag(1028))
                    {
                        resetInputState(0);
                        if(buyFlag > 1)
                            buyFlag--;
                    }
                    if(isReleasedFlag(2304))
                    {
                        resetInputState(0);
                        // buyFlag is the first line shown. It stays between 1 and buyWidth -
                        // buyHeight + 1.
                        if(buyFlag + buyHeight - 1 < buyWidth)
                            buyFlag++;
                    }
                    resetInputState(0);
                    break;
                }

                default:
                    return;
            }
        }
        catch(Exception exception)
        {
        }
    }

}
