package unnamed;

import com.ea.hphbp.HPHBP_MIDlet;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: holds the game state, the canvas lifecycle callbacks and the key handling.
public final class GameScreen
extends GameCanvas
implements Updatable,
Runnable,
ScreenSize {
    private static boolean paused = false;
    private static int loopCounter;
    private static GameScreen activeCanvas;
    static int keyState;
    private static int heldKeys;
    private static int fadeLevel;
    private static int prevKeyState;
    private static int menuState;
    private static int cursorX;
    private static int cursorY;
    private static int delayTicks;
    private static boolean needsRedraw;
    private static long lastFrameTime;
    private static int cameraX;
    private static int cameraY;
    private static int currentState;
    private static int mode;
    private static int subState;
    private static boolean dirty = false;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static Graphics backGraphics;
    private static boolean drawing;
    private static long elapsedMillis = 0L;
    private static long startTime = 0L;
    private static byte colorAlt = 0;
    private static int loadStep = 0;
    private static byte baseResource = 6;
    private static int resourceCount;
    private static int[] resourceOffsets;
    private static byte[][] resourceData;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static int streamLength;
    private static byte[] readBuffer;
    private static int readPosition;
    private static byte[][] chunkData = new byte[4][];
    private static int[] cacheSizes = new int[4];
    private static boolean needsReload = false;
    private static int tileColumns;
    private static int tileRows;
    private static int tileAreaWidth;
    private static int tileAreaHeight;
    static int scrollOffsetX;
    static int scrollOffsetY;
    private static boolean hidden;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int tileCursorX;
    private static int tileCursorY;
    private static int tileBufferIndex;
    private static int tileBufferColumn;
    private static int tileBufferRow;
    private static int cameraMode;
    private static int previousCameraMode;
    private static int clampMinX;
    private static int[] tileQueue;
    private static byte[] tileFlags;
    private static int regionCount;
    private static int prevX;
    private static int prevY;
    private static int focusX;
    private static int focusY;
    private static Actor focusActor;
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
    static Actor[] actors;
    static int actorCount;
    private static short[] tileData;
    private static int entitySlotCount;
    static Actor player;
    static Actor target;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    static int currentLevel;
    static int currentStage;
    static int lives;
    private static int selectedLevel;
    private static int levelIndex;
    private static boolean dialogOpen;
    private static Label mainLabel;
    private static short[] mainLabelText;
    private static short[] itemData;
    private static int textScrollX;
    private static int textScrollY;
    private static int textLineCount;
    private static int textPage;
    private static int textPageCount;
    public static boolean soundEnabled;
    static byte[] counters;
    private static int menuCursor;
    private static int menuTop;
    private static int highlightValue;
    private static int linesPerPage;
    private static int pageIndex;
    private static int pageCount;
    private static int lastTouchX;
    private static int pageItemsA;
    private static int rowA;
    private static int rowCountA;
    private static Label mainMenu;
    private static short[] mainMenuText;
    private static int lastTouchY;
    private static int pageItemsB;
    private static int rowB;
    private static int rowCountB;
    private static Label valueFont;
    private static short[] valueText;
    private static int lastTouchValue;
    private static int lastPageFlag;
    private static int popupX;
    private static int nextKeyMask;
    private static int backKeyMask;
    private static boolean popupVisible;
    private static short[] popupItems;
    private static int iconIndex;
    private static int iconCount;
    private static Label fontCache;
    private static Label iconTextBuffer;
    private static int letterboxHeight;
    private static int dialogX;
    private static int dialogY;
    private static boolean flagLocked;
    private static int localCount;
    private static short[] cursorKeys;
    private static int hudScore;
    private static int hudTarget;
    private static boolean invertFade;
    private static int flashFlag;
    private static int menuOffset;
    private static int flashTimer;
    private static int sortCount;
    private static int[] sortIndices;
    private static int[] sortKeys;
    private static int[] sortValues;
    private static int hintCount;
    private static int hpMax;
    private static short[] titleFrames;
    private static short[] animTimes;
    private static short[][] animSets;
    private static int stackPtr;
    private static int[] menuSelection;
    private static int[] selectedItems;
    private static Label emptyLabel;
    private static int[] rowBuffer;
    static int[] freeSlots;
    private static int[] trigTable;
    private static int[][] tangentTable;
    private static int[][] lineBuffers;
    private static byte[][] lineFlags;
    private static int bufferIndex;
    private static int[] curveX;
    private static int[] curveY;
    private static int[] controlX;
    private static int[] controlY;
    private static byte[] curveLinks;
    private static int[] altCurveX;
    private static int[] altCurveY;
    private static int[] altControlX;
    private static int[] altControlY;
    private static byte[] altCurveLinks;
    private static int curvePointCount;
    private static int curveJitterX;
    private static int curveJitterY;
    private static byte[] dirDx;
    private static byte[] dirDy;
    private static long randomSeed;
    private static int particleMode;
    private static int particleCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleLife;
    public static int scrollX;
    public static int scrollY;
    private static int[] hitBox;
    public static int hitX;
    public static int hitY;
    private static int maxIndex;
    private static int baseIndex;
    private static Label overlayLabel;
    public static Object fontHandle;
    private static Object highlightIcon;
    private static Object titleStyle;
    private static int menuIndex;
    private static byte[] hudPattern;
    private static short[][] levelLayouts;
    private static byte[] tileTypes;
    static Sprite[] sprites;
    private static int spriteX;
    private static int spriteY;
    private static int spriteFrame;
    private static int spriteTimer;
    private static int spriteState;
    private static short[] levelData;
    private static short[][] levelRanges;
    static int activeLevel;
    private static int inputPhaseA;
    private static int inputPhaseB;
    public static final byte[][] levelMaps;
    private static int lastDirection;
    static int cellIndex;
    private static int hitIndex;
    private static int targetX;
    private static int targetY;
    private static Image hudImage;
    private static int fontIndex;
    private static int tileRefCount;
    private static short[] mapTiles;
    private static byte[] mapData;
    private static int mapCols;
    private static int mapRows;
    private static int mapCells;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static byte[] tempBuffer;
    private static int layerCols;
    private static int layerRows;
    private static int tileCount;
    private static int drawLayer;
    private static short[][] entryLinks;
    private static short[][] effectSlots;
    private static int countTotal;
    public static short[] animTable;
    private static short comboStep;
    private static short[][] entryTable;
    private static short[][] activeSpawns;
    private static short activeEntry;
    private static short[][] spawnData;
    public static int gameState;
    public static int menuTimer;
    private static int phase;
    private static int health;
    private static int velocityX;
    private static int velocityY;
    private static int accelX;
    private static int accelY;
    private static int weaponType;
    private static int startTicks;
    private static int endTicks;
    private static int startValue;
    private static int endValue;
    private static short[] menuTable;
    private static short[][] frameSets;
    private static int[] objectCounts;
    private static int lastScore;
    private static int bonusScore;
    private static byte[] laneIndices;
    private static int laneCount;
    private static int laneCursor;
    private static int laneTimer;
    private static int laneSpeed;
    private static int laneOffset;
    private static byte[] leftItems;
    private static int leftItemCount;
    private static byte[] rightItems;
    private static int rightItemCount;
    private static int itemSpacing;
    private static Actor companionActor;
    private static Actor enemyActor;
    private static Actor itemActor;
    private static Actor markerActor;
    private static int markerX;
    private static int markerY;
    private static int markerTimer;
    private static int markerState;
    private static short[] scrollTable;
    private static int scrollStep;
    private static int scrollLimit;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static int[] scrollPositions;
    private static byte[] scrollFlags;
    private static boolean softLocked;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int pointerX;
    private static int pointerY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int lineX1;
    private static int lineY1;
    private static int lineX2;
    private static int lineY2;
    private static byte[] frameBuffer;
    private static byte[][] cachedSprites;
    private static byte[] mapFlags;
    private static byte[] pathTable;
    private static int headerCount;
    private static short entryCount;
    private static short[] entryList;
    public static int lastCommand;
    private static int pathIndex;
    public static int lastAction;
    public static int lastPointer;
    private static int[] cacheIndex;
    private static int[] cacheKeys;
    private static int paletteCount;
    private static int[] drawOrder;
    private static byte[] blendTable;
    private static int[] paletteLut;
    private static int[][] imageSets;
    private static short entityTotal;
    public static short[] animationTable;
    private static int ambientColor;
    private static int lightX;
    private static int lightY;
    private static int alphaShift;
    private static int alpha;
    static boolean dirtyFlag;
    private static short[] colorTable;
    static boolean gameOver;
    private static Actor goalActor;
    private static Actor exitActor;
    private static int bobOffset;
    private static int goalOffsetY;
    private static int exitOffsetY;
    private static final GameTimer gameTimer;
    private static byte updateFlags;
    private static GameContext gameContext;
    private static byte[][] frameData;
    private static long lastTickTime;
    private static int bannerAlpha;
    private static short[] idleIcons;
    private static short[] menuItems;
    private static int menuHeight;
    private static int menuScroll;
    private static int menuItemTotal;
    private static byte menuMode;
    private static int menuDepth;
    private static Actor leftActor;
    private static Actor rightActor;
    private static Label captionLabel;
    private static int captionTimer;
    private static int captionIndex;
    private static int[] shakeOffsets;
    private static boolean canAct;
    private static Label hintLabel;
    private static short[] hintText;
    private static int hintX;
    private static int hintY;
    private static int hintWidth;
    private static int lastHint;
    private static int hintTimer;
    private static int hintLine;
    private static int hintLineCount;
    private static boolean hintsEnabled;
    private static int hintDelay;
    private static short textStart;
    private static short textEnd;
    private static short textLength;
    private static short textCursor;
    public static short textId;
    private static short textMode;
    private static String[] cheatCodes;
    private static boolean cheatEntered;
    private static char[] codeInput;
    private static int codeLength;
    private static int codeCursor;
    private static int codeTimer;
    private static int codeState;
    private static int codeTextId;
    private static int matchedCode;
    private static Object cachedImage;
    private static Label scoreLabel;
    private static short[] scoreText;
    private static int scoreX;
    private static int scoreY;
    private static int scoreWidth;
    private static String scoreString;
    private static Label statusLabel;
    private static short[] statusText;
    private static int statusX;
    private static int statusY;
    private static int statusWidth;
    private static String statusString;

    static {
        String[] recordStoreNames = {"HPHBP_OPTIONS", "HPHBP_SAVE"};
        // the map is drawn in 40 pixel tiles, with one spare tile in each direction
        tileColumns = (ScreenSize.viewWidth + 40 - 1) / 40 + 1;
        tileRows = (ScreenSize.viewHeight + 40 - 1) / 40 + 1;
        // The tile area is always at least one whole tile wider and taller than the view, so a
        // scroll offset of up to 40 pixels still covers the screen.
        tileAreaWidth = tileColumns * 40;
        tileAreaHeight = tileRows * 40;
        tileBufferIndex = 0;
        tileQueue = new int[32];
        tileFlags = new byte[8];
        regionCount = 0;
        prevX = 0;
        prevY = 0;
        focusX = 0;
        focusY = 0;
        actors = null;
        actorCount = 0;
        selectedLevel = -1;
        dialogOpen = false;
        mainLabel = new Label();
        mainLabelText = new short[64];
        itemData = new short[80];
        soundEnabled = true;
        short[] itemIcons = {182, 180, -1, 190, 192, 171, -1, -1, -1, 193, 181, 188, -1, 185, 183};
        counters = new byte[15];
        highlightValue = Integer.MIN_VALUE;
        mainMenu = new Label();
        mainMenuText = new short[64];
        valueFont = new Label();
        valueText = new short[64];
        popupVisible = false;
        popupItems = new short[]{208, -1, 204, 201, 211, 205, 199, 210, 195, 206, -1, 202, 212, -1, 197, 209, 203, 198};
        iconIndex = 6;
        fontCache = null;
        iconTextBuffer = new Label();
        letterboxHeight = 0;
        dialogX = 0;
        dialogY = 4;
        flagLocked = false;
        cursorKeys = new short[]{228, 229, 222, 223, 267};
        invertFade = false;
        flashFlag = 0;
        menuOffset = 0;
        flashTimer = 0;
        // These three arrays run in parallel by index and must keep the same length of 320.
        sortIndices = new int[320];
        sortKeys = new int[320];
        sortValues = new int[320];
        hintCount = 0;
        hpMax = 0;
        titleFrames = new short[]{282, 220};
        animTimes = new short[]{291, 226, 291, 249};
        animSets = new short[][]{
            {220, 228, 222, 223, 224, 319, 225},
            {152, 153, 154, 155, 156, 157, 158}
        };
        menuSelection = new int[2];
        selectedItems = new int[2];
        emptyLabel = new Label("");
        // This holds one int for each screen pixel column, sized from screenWidth rather than the
        // view width.
        rowBuffer = new int[ScreenSize.screenWidth];
        freeSlots = new int[4];
        // There are 91 entries so that indices 0 through 90 inclusive are valid.
        trigTable = new int[91];
        new Random();
        // tangents scaled by 10000
        tangentTable = new int[][]{null, null, {10000}, null, {4142, 10000, 24142}, null, {2679, 5773, 10000, 17320, 37320}};
        bufferIndex = -1;
        // There are twelve directions, 30 degrees apart, with dirDy paired by index. Index 0 is
        // (11, 0), index 3 is (0, -11), index 6 is (-11, 0) and index 9 is (0, 11), so the turn is
        // counterclockwise on screen with y growing downward. Both arrays must keep the same
        // length.
        dirDx = new byte[]{11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9};
        dirDy = new byte[]{0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4};
        randomSeed = 0L;
        baseIndex = -1;
        menuIndex = 0;
        hudPattern = new byte[]{32, 32, 32, 17, 16, 17, 32, 32, 32, 17, 17, 0, 17, 17, 32, 16, 19, 32, 32, 32, 32, 16, 32, 16, 
            17, 0, 17, 32, 32, 32, 32, 32, 32, 32, 32, 35, 0, 17, 32, 32, 16, 34, 17, 32, 32, 16, 17, 16, 16, 32, 
            32, 32, 32, 0, 16, 32, 16, 17, 17, 32, 16, 16, 16, 32, 32, 17, 0, 32, 32, 32, 16, 16, 32, 32, 16, 16, 
            16, 16, 16, 32, 32};
        levelLayouts = new short[][]{
            {0, 0, 2, 1, 4, 2, 6, 6, 8, 18, 10, 19, 12, 20, 14, 27, 16, 28, 18, 30, 20, 31, 22, 32, 24, 33, 26, 34, 28, 35, 33, 38, 35, 39, 37, 41, 41, 11, 42, 36, 43, 43, 45, 51, 47, 63, 49, 68, 51, 69, 53, 12, 55, 58, 57, 5, 59, 65, 61, 16, 63, 24, 65, 42, 67, 47, 69, 23, 71, 45, 73, 57, 75, 26, 77, 10, 79, 37, 81, 3, 83, 46, 85, 9, 87, 13, 89, 60, 91, 54, 93, 40, 95, 71, 97, 56, 99, 15, 101, 48, 103, 62, 105, 4, 107, 61, 109, 21, 111, 70, 113, 55, 115, 64, 117, 59, 119, 44, 121, 7, 123, 17, 125, 8, 127, 14, 129, 22, 131, 72, 133, 73, 135, 52, 137, 29, 139, 74, 141, 75, 143, 76, 145, 77, 147, 78},
            {0, 79, 2, 80}};
        tileTypes = new byte[]{74, 75, 76, 77, 78};
        sprites = new Sprite[81];
        levelData = new short[]{0, 8, 15, 0, 300, 152, 323, 0, 3, 1, 9, 16, 0, 400, 153, 358, 0, 4, 2, 10, 17, 64, 500, 154, 415, 1, 5, 3, 11, 18, 1, 600, 155, 434, 0, 6, 4, 12, 19, 2, 700, 156, 493, 0, 7, 5, 13, 20, 70, 800, 157, 524, 1, 8, 6, 14, 21, 56, 1000, 158, 540, 1, 9, 7, -1, -1, 1, -1, 0, 0, 0, -1};
        // Each pair is a start and end, and every start equals the previous end, so the ranges
        // cover 0 to 169 with no gaps or overlaps; editing one boundary means editing its
        // neighbour as well.
        levelRanges = new short[][]{{0, 34}, {34, 61}, {61, 99}, {99, 108}, {108, 131}, {131, 150}, {150, 153}, {153, 169}};
        activeLevel = -1;
        inputPhaseA = -1;
        inputPhaseB = 1;
        levelMaps = new byte[][]{
            {0, 0, 0, 1, 1, 4, 14, 4, 12, 16, 21, 32, 2, 6, 17, 3, 7, 21, 7, 10, 30, 51, 8, 24},
            {0, 0, 1, 1, 1, 5, 12, 3, 9, 121, 22, 36, 14, 5, 13, 16, 21, 33, 2, 6, 18, 3, 7, 22, 51, 8, 25, 5, 9, 28, 7, 11, 31},
            {59, 19, 49, 61, 20, 50, 63, 23, 51, 64, 24, 52},
            {0, 0, 2, 1, 1, 6, 14, 4, 14, 16, 21, 34, 2, 6, 19, 3, 7, 23, 51, 8, 26, 54, 13, 39, 55, 14, 41, 56, 15, 43},
            {0, 0, 3, 1, 1, 7, 12, 2, 10, 14, 4, 15, 15, 12, 38, 16, 21, 35, 2, 6, 20, 51, 8, 27, 5, 9, 29, 57, 16, 45},
            {70, 17, 48, 60, 17, 46, 62, 18, 47},
            {1, 1, 8, 12, 2, 11, 14, 4, 16, 54, 13, 40, 55, 14, 42, 56, 15, 44, 121, 25, 37, 65, 26, 53, 66, 27, 54},
            {122, 34, 68}
        };
        lastDirection = Integer.MIN_VALUE;
        cellIndex = Integer.MIN_VALUE;
        fontIndex = 0;
        drawLayer = -1;
        menuTable = new short[]{15, 20, 50, 70, 0, 10, 29, 63, 10, 20, 40, 80, 0, 10, 29, 63, 8, 15, 30, 90, 5, 10, 29, 63, 6, 15, 0, 100, 6, 12, 29, 63};
        frameSets = new short[][]{{4, 28, 55, 4, 28, 56, 4, 28, 57, 4, 28, 58}, {4, 28, 59, 4, 28, 60, 4, 28, 61, 4, 28, 62}};
        objectCounts = new int[4];
        laneIndices = new byte[20];
        leftItems = new byte[10];
        rightItems = new byte[10];
        scrollTable = new short[]{30, 64, 31, 65, 32, 66, 33, 67};
        lineX1 = 0;
        lineY1 = 0;
        lineX2 = 0;
        lineY2 = 0;
        frameBuffer = new byte[1024];
        cachedSprites = new byte[20][];
        mapFlags = new byte[20];
        pathTable = new byte[150];
        headerCount = 0;
        entryCount = 0;
        entryList = new short[120];
        lastCommand = Integer.MIN_VALUE;
        pathIndex = Integer.MIN_VALUE;
        lastAction = Integer.MIN_VALUE;
        lastPointer = Integer.MIN_VALUE;
        dirtyFlag = false;
        gameOver = false;
        goalActor = null;
        exitActor = null;
        bobOffset = 0;
        goalOffsetY = 0;
        exitOffsetY = 0;
        // Unlike the tile grid, the timer is given the full screen size, not the view size.
        gameTimer = new ScreenGameTimer(ScreenSize.screenWidth, ScreenSize.screenHeight);
        updateFlags = 0;
        // The shared context is fetched while the class initialises, which happens before any
        // GameScreen is constructed.
        gameContext = GameContext.getInstance();
        lastTickTime = -1L;
        idleIcons = new short[]{293, 292, 300, 299, 3, 255};
        menuItems = new short[]{-1, 285, 241, -1, 242, 253, -1, 278, 287, -1, 239, 229, -2, 236, 254, -1, 312, 313, -2, 281,
            314, -2, 31, -2, 32, -2, 37, -2, 33, -2, 315, -2, 316, -2, 157, 317, -2, 93, 94, 95, -2, 105, 106, 107,
            -2, 96, 97, 98, -2, 99, 100, 101, -2, 102, 103, 104, -2, 108, 109, -1, 110, -2, 108, 111, -1, 112};
        menuMode = 0;
        menuDepth = 0;
        leftActor = null;
        rightActor = null;
        captionLabel = null;
        captionIndex = 0;
        shakeOffsets = new int[]{0, -60, 30, -30, 0, 15, -30, -30};
        canAct = false;
        lastHint = Integer.MIN_VALUE;
        hintsEnabled = true;
        cheatCodes = new String[]{"1234", "2345", "3456", "4567", "5678", "1337"};
        cheatEntered = false;
        // Ten characters is room for more than the four-character codes listed above.
        codeInput = new char[10];
        codeState = 0;
        codeTextId = 323;
        matchedCode = -1;
        cachedImage = null;
        scoreString = null;
        statusString = null;
    }

    public GameScreen() {
        // Passing false to GameCanvas keeps key events flowing, so keyPressed, keyRepeated and
        // keyReleased below are still called; with true, key presses would only be readable by
        // polling.
        super(false);
        this.setFullScreenMode(true);
        // The static reference points to the most recently built canvas; building a second one
        // replaces it.
        activeCanvas = this;
        Display.getDisplay(HPHBP_MIDlet.instance).setCurrent(this);
        // The game thread starts last, after full-screen mode is set and the canvas is made
        // current, so it never runs before the canvas is on screen.
        new Thread(this).start();
    }

    protected final void showNotify() {
        // Yielding first gives other threads, such as the game thread, a turn before the pause or
        // resume state changes.
        Thread.yield();
        GameScreen.resumeGame();
    }

    protected final void hideNotify() {
        Thread.yield();
        GameScreen.pauseGame();
    }

    public final void refreshDisplay() {
        Display.getDisplay(HPHBP_MIDlet.instance).setCurrent(this);
        // The game is resumed only if it was paused, so calling this while already running does
        // not trigger the one-second wait in resumeGame.
        if (paused) {
            GameScreen.resumeGame();
        }
    }

    private static void resumeGame() {
        try {
            // This wait runs on whichever thread called resume, which is the display event thread
            // when it comes from showNotify, so that thread is held for a second. An interruption
            // only cuts the wait short, and unpausing still follows.
            Thread.sleep(1000L);
        }
        catch (Exception e) {
        }
        paused = false;
        // Restarting the frame clock here means the time spent hidden or paused does not count as
        // elapsed frame time.
        lastFrameTime = System.currentTimeMillis();
        // Key states gathered while hidden are dropped, and presses are ignored for 5 ticks after
        // resuming.
        GameScreen.resetInputState(5);
    }

    /**
     * This is public and can be called outside hideNotify; it only sets paused and never waits.
     */
    public static void pauseGame() {
        paused = true;
        GameScreen.stopVibration();
        // Only states 13, 16, 17 and 18 change flags on pause: flag 1 is disabled (and flag 4 as
        // well in state 13), acting is blocked and flag 5 is enabled.
        if (currentState == 13 || currentState == 16 || currentState == 17 || currentState == 18) {
            if (currentState == 13) {
                GameScreen.disableFlag(4);
            }
            GameScreen.disableFlag(1);
            canAct = false;
            GameScreen.enableFlag(5);
        }
        // The input lock on pause is 10 ticks, twice the one set on resume, and it also wipes any
        // keys still pending.
        GameScreen.resetInputState(10);
    }

    private static boolean isPressedFlag(int flag) {
        // True if any bit of flag is set, so a flag built from several keys matches when any one
        // of them is down; a flag of 0 never matches.
        if ((keyState & flag) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isRepeatedFlag(int flag) {
        if ((heldKeys & flag) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isReleasedFlag(int flag) {
        if ((fadeLevel & flag) != 0) {
            return true;
        }
        return false;
    }

    // Clears all key states and ignores key presses for the given number of ticks.
    static void resetInputState(int frames) {
        // Every mask is zeroed along with the delay, including the pending masks filled by the key
        // callbacks, so nothing pressed before the reset is seen afterwards.
        delayTicks = frames;
        keyState = 0;
        heldKeys = 0;
        fadeLevel = 0;
        prevKeyState = 0;
        menuState = 0;
        cursorX = 0;
        cursorY = 0;
    }

    protected final void keyPressed(int keyCode) {
        // While delayTicks is positive, presses are dropped entirely and never queued for later.
        if (delayTicks > 0) {
            return;
        }
        // States 22 and 7 also hand the raw key code to gameTimer, before and apart from the mask
        // mapping, so that object sees keys this class maps to 0.
        if (currentState == 22 || currentState == 7) {
            gameTimer.handleKey(keyCode);
        }
        int mask = GameScreen.keyCodeToMask(keyCode);
        // The mask is ORed in rather than assigned, so several presses arriving between two reads
        // are all kept; an unmapped key adds nothing because its mask is 0.
        menuState |= mask;
    }

    protected final void keyRepeated(int keyCode) {
        if (delayTicks > 0) {
            return;
        }
        cursorX |= GameScreen.keyCodeToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Releases are recorded even while delayTicks is positive, unlike presses and repeats, so
        // a key let go during the delay is still seen as released.
        cursorY |= GameScreen.keyCodeToMask(keyCode);
    }

    // Maps a key code to its bit in the key masks: digits 0-9 use bits 0-9, the soft and
    // direction keys use the higher bits.
    private static int keyCodeToMask(int keyCode) {
        // The negative codes -1 to -7 take bits 10 to 16, from 1024 up to 65536; bit 17 is never
        // reached, because -5 already returned 16384 just above.
        if (keyCode == -1) {
            return 1024;
        }
        if (keyCode == -2) {
            return 2048;
        }
        if (keyCode == -3) {
            return 4096;
        }
        if (keyCode == -4) {
            return 8192;
        }
        if (keyCode == -5) {
            return 16384;
        }
        if (keyCode == -6) {
            return 32768;
        }
        if (keyCode == -7) {
            return 65536;
        }
        if (keyCode == -5) {
            return 131072;
        }
        switch (keyCode) {
            // Key codes 35 and 42 are the '#' and '*' characters, on bits 19 and 18; 48 to 57 are
            // '0' to '9', so digit d maps to 1 << d, e.g. '5' (53) gives 32.
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
        }
        // Any other key yields 0, so callers can OR the result in without a check.
        return 0;
    }
}
