package unnamed;

import com.ea.hphbp.HPHBP_MIDlet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

// Main game canvas: holds the game state, the canvas lifecycle callbacks and the key handling.
public final class GameScreen
extends GameCanvas
implements Updatable,
Runnable,
ScreenSize {
    private static boolean paused = false;
    private static int frameMillis;
    private static GameScreen activeCanvas;
    static int keyState;
    private static int pressedKeys;
    private static int pressedOrRepeatedKeys;
    private static int releasedKeys;
    private static int pendingPresses;
    private static int pendingRepeats;
    private static int pendingReleases;
    private static int delayTicks;
    private static boolean needsRedraw;
    private static long lastFrameTime;
    private static int tickCount;
    private static int stateTicks;
    private static int currentState;
    private static int mode;
    private static int stateTimerMs;
    private static boolean repeatTick = false;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static Graphics frameGraphics;
    private static boolean drawing;
    private static long elapsedMillis = 0L;
    private static long startTime = 0L;
    private static byte colorAlt = 0;
    private static int loadStep = 0;
    private static byte baseResource = 6;
    private static int currentSlot;
    private static int[] resourceOffsets;
    private static byte[][] resourceData;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static int currentEntry;
    private static byte[] readBuffer;
    private static int readPosition;
    private static byte[][] slotBuffers = new byte[4][];
    private static int[] slotPositions = new int[4];
    private static boolean needsReload = false;
    private static int tileColumns;
    private static int tileRows;
    private static int tileAreaWidth;
    private static int tileAreaHeight;
    static int scrollOffsetX;
    static int scrollOffsetY;
    private static boolean tileRebuildPending;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int tileCursorX;
    private static int tileCursorY;
    private static int cameraFollowMode;
    private static int savedCameraFollowMode;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static int[] blockRegions;
    private static byte[] regionVisited;
    private static int regionCount;
    private static int cameraTargetX;
    private static int cameraTargetY;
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
    private static short[] entitySlots;
    private static int entitySlotCount;
    static Actor player;
    static Actor target;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    static int playerStartX;
    static int playerStartY;
    static int activeFlags;
    private static int resumeFlag;
    private static int returnState;
    private static boolean dialogOpen;
    private static Label mainLabel;
    private static short[] mainLabelText;
    private static short[] itemData;
    private static int itemCount;
    private static int shownItemCount;
    private static int selectedItem;
    private static int itemViewRows;
    private static int itemScrollRow;
    public static boolean soundEnabled;
    static byte[] counters;
    private static int tickerScrollX;
    private static int tickerTicks;
    private static int highlightValue;
    private static int linesPerPage;
    private static int pageIndex;
    private static int pageCount;
    private static int upperSpeaker;
    private static int pageItemsA;
    private static int rowA;
    private static int rowCountA;
    private static Label upperText;
    private static short[] upperLines;
    private static int lowerSpeaker;
    private static int pageItemsB;
    private static int rowB;
    private static int rowCountB;
    private static Label lowerText;
    private static short[] lowerLines;
    private static int listLayout;
    private static int listPageMode;
    private static int confirmChoice;
    private static int nextKeyMask;
    private static int backKeyMask;
    private static boolean popupVisible;
    private static short[] popupItems;
    private static int iconIndex;
    private static int itemIconMask;
    private static Label captionTitle;
    private static Label iconTextBuffer;
    private static int letterboxHeight;
    private static int letterboxTarget;
    private static int letterboxStep;
    private static boolean flagLocked;
    private static int pauseOptionIndex;
    private static short[] pauseOptions;
    private static int fadeStep;
    private static int fadeTargetState;
    private static boolean invertFade;
    private static int firstShownRow;
    private static int maxRowIndex;
    private static int lastShownRow;
    private static int restartCountdown;
    private static int[] sortIndices;
    private static int[] sortKeys;
    private static int[] topLayerIndices;
    private static int loadProgress;
    private static int loadProgressMax;
    private static short[] menuTitleTexts;
    private static short[] softKeyActions;
    private static short[][] menuEntries;
    private static int stackPtr;
    private static int[] menuSelection;
    private static int[] selectedItems;
    private static Label emptyLabel;
    private static int[] rowBuffer;
    static int[] tileHitRect;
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
    private static int controlJitter;
    private static int curveSplitLength;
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
    public static int moveEndX;
    public static int moveEndY;
    private static int[] hitBox;
    public static int hitActorIndex;
    public static int hitY;
    private static int languageCount;
    private static int languageIndex;
    private static Label overlayLabel;
    public static Object fontHandle;
    private static Object highlightFont;
    private static Object titleStyle;
    private static int menuIndex;
    private static byte[] spriteKinds;
    private static short[][] spriteLoadGroups;
    private static byte[] tileSheetSprites;
    static Sprite[] sprites;
    private static int resourceLoadSteps;
    private static int loadGroupIndex;
    private static int loadPairIndex;
    private static int groupLoadMask;
    private static int groupOpenedMask;
    private static short[] levelData;
    private static short[][] levelRanges;
    static int activeLevel;
    private static int inputPhaseA;
    private static int inputPhaseB;
    public static final byte[][] levelMaps;
    private static int lastDirection;
    static int cellIndex;
    private static int targetCell;
    private static int targetMapEntry;
    private static int targetScene;
    private static Image hudImage;
    private static int transformIndex;
    private static int tileRefCount;
    private static short[] mapTiles;
    private static byte[] mapData;
    private static int mapCols;
    private static int mapRows;
    private static int mapCells;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static byte[] collisionCells;
    private static int layerCols;
    private static int layerRows;
    private static int collisionCellCount;
    private static int tileSheetSprite;
    private static short[][] entryLinks;
    private static short[][] effectSlots;
    private static int linkArrayCount;
    public static short[] scriptVariables;
    private static short loadedEntryCount;
    private static short[][] entryTable;
    private static short[][] activeSpawns;
    private static short activeEntry;
    private static short[][] spawnData;
    public static int gameState;
    public static int phaseTimer;
    private static int minigameResult;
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
    private static short[] snapLevels;
    private static short[][] pairsRows;
    private static int[] cardKinds;
    private static int opponentCharacter;
    private static int playerCharacter;
    private static byte[] deckCards;
    private static int deckSize;
    private static int currentCard;
    private static int opponentSnapTime;
    private static int snapDifficulty;
    private static int opponentPairCount;
    private static byte[] opponentPairs;
    private static int playerPairCount;
    private static byte[] playerPairs;
    private static int lerpX;
    private static int lerpY;
    private static Actor cursorCard;
    private static Actor firstRevealedCard;
    private static Actor cursorBombCard;
    private static Actor firstBombCard;
    private static int pairsRow;
    private static int pairsBoard;
    private static int matchPayout;
    private static int pairsScore;
    private static short[] marbleScenes;
    private static int marbleDifficulty;
    private static int marbleVariant;
    private static int ballCount;
    private static int ballDataLength;
    private static int[] ballData;
    private static byte[] contactPairs;
    private static boolean contactsRecorded;
    private static int playerBall;
    private static int opponentBall;
    private static int boundsRight;
    private static int aimAngle;
    private static int turnSpeed;
    private static int nextMarblePhase;
    private static int knockedOutCount;
    private static int playerScore;
    private static int opponentScore;
    private static int shotPower;
    private static int powerStep;
    private static int throwCount;
    private static int aimPointerX;
    private static int aimPointerY;
    private static int lineX1;
    private static int lineY1;
    private static int lineX2;
    private static int lineY2;
    private static byte[] cellSaveBuffer;
    private static byte[][] cellStates;
    private static byte[] mapFlags;
    private static byte[] pathTable;
    private static int pathTableLength;
    private static short gateCount;
    private static short[] gatePoints;
    public static int objectiveMarker;
    private static int pathIndex;
    public static int objectiveX;
    public static int objectiveY;
    private static int[] lightPixels;
    private static int[] blockPixels;
    private static int paletteCount;
    private static int[] paletteColors;
    private static byte[] blendTable;
    private static int[] paletteLut;
    private static int[][] lightColorMaps;
    private static short lightCount;
    public static short[] lightRecords;
    private static int ambientColor;
    private static int lightX;
    private static int lightY;
    private static int alphaShift;
    private static int alpha;
    static boolean infoMode;
    private static short[] lookupTable;
    static boolean flightActive;
    private static Actor goalActor;
    private static Actor exitActor;
    private static int bobOffset;
    private static int goalOffsetY;
    private static int exitOffsetY;
    private static final GameTimer gameTimer;
    private static byte shownHelpFlags;
    private static GameContext gameContext;
    private static byte[][] soundClips;
    private static long lastTickTime;
    private static int optionsRow;
    private static short[] optionTexts;
    private static short[] helpTexts;
    private static int menuHeight;
    private static int helpScroll;
    private static int menuItemTotal;
    private static byte optionFlags;
    private static int hintBits;
    private static Actor leftActor;
    private static Actor rightActor;
    private static Label captionLabel;
    private static int hintKeys;
    private static int hintBlinkStep;
    private static int[] keyHintOffsets;
    private static boolean canAct;
    private static Label aboutLabel;
    private static short[] aboutLines;
    private static int aboutTopLine;
    private static int aboutLineCount;
    private static int aboutPageLines;
    private static int chapterTitle;
    private static int hintLinesPerPage;
    private static int hintPage;
    private static int hintPageCount;
    private static boolean hintsEnabled;
    private static int hintDelay;
    private static short secretsFound;
    private static short minigameBonuses;
    private static short tasksDone;
    private static short penaltyCount;
    public static short targetsHit;
    private static short extrasFound;
    private static String[] cheatCodes;
    private static boolean cheatEntered;
    private static char[] codeInput;
    private static int codeLength;
    private static int cheatListTicks;
    private static int activeCheats;
    private static int fontTestStyle;
    private static int fontTestText;
    private static int fontTestReturnState;
    private static Object savedFont;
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

    private static short fixedActorCount;

    static {
        String[] recordStoreNames = {"HPHBP_OPTIONS", "HPHBP_SAVE"};
        // the map is drawn in 40 pixel tiles, with one spare tile in each direction
        tileColumns = (ScreenSize.viewWidth + 40 - 1) / 40 + 1;
        tileRows = (ScreenSize.viewHeight + 40 - 1) / 40 + 1;
        // The tile area is always at least one whole tile wider and taller than the view, so a
        // scroll offset of up to 40 pixels still covers the screen.
        tileAreaWidth = tileColumns * 40;
        tileAreaHeight = tileRows * 40;
        cameraFollowMode = 0;
        blockRegions = new int[32];
        regionVisited = new byte[8];
        regionCount = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        focusX = 0;
        focusY = 0;
        actors = null;
        actorCount = 0;
        resumeFlag = -1;
        dialogOpen = false;
        mainLabel = new Label();
        mainLabelText = new short[64];
        itemData = new short[80];
        soundEnabled = true;
        short[] itemIcons = {182, 180, -1, 190, 192, 171, -1, -1, -1, 193, 181, 188, -1, 185, 183};
        counters = new byte[15];
        highlightValue = Integer.MIN_VALUE;
        upperText = new Label();
        upperLines = new short[64];
        lowerText = new Label();
        lowerLines = new short[64];
        popupVisible = false;
        popupItems = new short[]{208, -1, 204, 201, 211, 205, 199, 210, 195, 206, -1, 202, 212, -1, 197, 209, 203, 198};
        iconIndex = 6;
        captionTitle = null;
        iconTextBuffer = new Label();
        letterboxHeight = 0;
        letterboxTarget = 0;
        letterboxStep = 4;
        flagLocked = false;
        pauseOptions = new short[]{228, 229, 222, 223, 267};
        invertFade = false;
        firstShownRow = 0;
        maxRowIndex = 0;
        lastShownRow = 0;
        // These three arrays run in parallel by index and must keep the same length of 320.
        sortIndices = new int[320];
        sortKeys = new int[320];
        topLayerIndices = new int[320];
        loadProgress = 0;
        loadProgressMax = 0;
        menuTitleTexts = new short[]{282, 220};
        softKeyActions = new short[]{291, 226, 291, 249};
        menuEntries = new short[][]{
            {220, 228, 222, 223, 224, 319, 225},
            {152, 153, 154, 155, 156, 157, 158}
        };
        menuSelection = new int[2];
        selectedItems = new int[2];
        emptyLabel = new Label("");
        // This holds one int for each screen pixel column, sized from screenWidth rather than the
        // view width.
        rowBuffer = new int[ScreenSize.screenWidth];
        tileHitRect = new int[4];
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
        languageIndex = -1;
        menuIndex = 0;
        spriteKinds = new byte[]{32, 32, 32, 17, 16, 17, 32, 32, 32, 17, 17, 0, 17, 17, 32, 16, 19, 32, 32, 32, 32, 16, 32, 16, 
            17, 0, 17, 32, 32, 32, 32, 32, 32, 32, 32, 35, 0, 17, 32, 32, 16, 34, 17, 32, 32, 16, 17, 16, 16, 32, 
            32, 32, 32, 0, 16, 32, 16, 17, 17, 32, 16, 16, 16, 32, 32, 17, 0, 32, 32, 32, 16, 16, 32, 32, 16, 16, 
            16, 16, 16, 32, 32};
        spriteLoadGroups = new short[][]{
            {0, 0, 2, 1, 4, 2, 6, 6, 8, 18, 10, 19, 12, 20, 14, 27, 16, 28, 18, 30, 20, 31, 22, 32, 24, 33, 26, 34, 28, 35, 33, 38, 35, 39, 37, 41, 41, 11, 42, 36, 43, 43, 45, 51, 47, 63, 49, 68, 51, 69, 53, 12, 55, 58, 57, 5, 59, 65, 61, 16, 63, 24, 65, 42, 67, 47, 69, 23, 71, 45, 73, 57, 75, 26, 77, 10, 79, 37, 81, 3, 83, 46, 85, 9, 87, 13, 89, 60, 91, 54, 93, 40, 95, 71, 97, 56, 99, 15, 101, 48, 103, 62, 105, 4, 107, 61, 109, 21, 111, 70, 113, 55, 115, 64, 117, 59, 119, 44, 121, 7, 123, 17, 125, 8, 127, 14, 129, 22, 131, 72, 133, 73, 135, 52, 137, 29, 139, 74, 141, 75, 143, 76, 145, 77, 147, 78},
            {0, 79, 2, 80}};
        tileSheetSprites = new byte[]{74, 75, 76, 77, 78};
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
        transformIndex = 0;
        tileSheetSprite = -1;
        snapLevels = new short[]{15, 20, 50, 70, 0, 10, 29, 63, 10, 20, 40, 80, 0, 10, 29, 63, 8, 15, 30, 90, 5, 10, 29, 63, 6, 15, 0, 100, 6, 12, 29, 63};
        pairsRows = new short[][]{{4, 28, 55, 4, 28, 56, 4, 28, 57, 4, 28, 58}, {4, 28, 59, 4, 28, 60, 4, 28, 61, 4, 28, 62}};
        cardKinds = new int[4];
        deckCards = new byte[20];
        opponentPairs = new byte[10];
        playerPairs = new byte[10];
        marbleScenes = new short[]{30, 64, 31, 65, 32, 66, 33, 67};
        lineX1 = 0;
        lineY1 = 0;
        lineX2 = 0;
        lineY2 = 0;
        cellSaveBuffer = new byte[1024];
        cellStates = new byte[20][];
        mapFlags = new byte[20];
        pathTable = new byte[150];
        pathTableLength = 0;
        gateCount = 0;
        gatePoints = new short[120];
        objectiveMarker = Integer.MIN_VALUE;
        pathIndex = Integer.MIN_VALUE;
        objectiveX = Integer.MIN_VALUE;
        objectiveY = Integer.MIN_VALUE;
        infoMode = false;
        flightActive = false;
        goalActor = null;
        exitActor = null;
        bobOffset = 0;
        goalOffsetY = 0;
        exitOffsetY = 0;
        // Unlike the tile grid, the timer is given the full screen size, not the view size.
        gameTimer = new ScreenGameTimer(ScreenSize.screenWidth, ScreenSize.screenHeight);
        shownHelpFlags = 0;
        // The shared context is fetched while the class initialises, which happens before any
        // GameScreen is constructed.
        gameContext = GameContext.getInstance();
        lastTickTime = -1L;
        optionTexts = new short[]{293, 292, 300, 299, 3, 255};
        helpTexts = new short[]{-1, 285, 241, -1, 242, 253, -1, 278, 287, -1, 239, 229, -2, 236, 254, -1, 312, 313, -2, 281,
            314, -2, 31, -2, 32, -2, 37, -2, 33, -2, 315, -2, 316, -2, 157, 317, -2, 93, 94, 95, -2, 105, 106, 107,
            -2, 96, 97, 98, -2, 99, 100, 101, -2, 102, 103, 104, -2, 108, 109, -1, 110, -2, 108, 111, -1, 112};
        optionFlags = 0;
        hintBits = 0;
        leftActor = null;
        rightActor = null;
        captionLabel = null;
        hintBlinkStep = 0;
        keyHintOffsets = new int[]{0, -60, 30, -30, 0, 15, -30, -30};
        canAct = false;
        chapterTitle = Integer.MIN_VALUE;
        hintsEnabled = true;
        cheatCodes = new String[]{"1234", "2345", "3456", "4567", "5678", "1337"};
        cheatEntered = false;
        // Ten characters is room for more than the four-character codes listed above.
        codeInput = new char[10];
        fontTestStyle = 0;
        fontTestText = 323;
        fontTestReturnState = -1;
        savedFont = null;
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
        GameScreen.stopSound();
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

    private static boolean isKeyHeld(int mask) {
        // True if any bit of mask is set, so a mask built from several keys matches when any one
        // of them is down; a mask of 0 never matches.
        if ((keyState & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyPressedOrRepeated(int mask) {
        if ((pressedOrRepeatedKeys & mask) != 0) {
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
        pressedKeys = 0;
        pressedOrRepeatedKeys = 0;
        releasedKeys = 0;
        pendingPresses = 0;
        pendingRepeats = 0;
        pendingReleases = 0;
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
        pendingPresses |= mask;
    }

    protected final void keyRepeated(int keyCode) {
        if (delayTicks > 0) {
            return;
        }
        pendingRepeats |= GameScreen.keyCodeToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Releases are recorded even while delayTicks is positive, unlike presses and repeats, so
        // a key let go during the delay is still seen as released.
        pendingReleases |= GameScreen.keyCodeToMask(keyCode);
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



    public final void run() {
        setState(0);
        Sprite.loopStarts++;
        Actor.loopStarts++;
        needsRedraw = false;
        lastFrameTime = System.currentTimeMillis();
        while (true) {
            Thread.yield();
            long frameStart;
            if (!paused) {
                frameStart = System.currentTimeMillis();
                frameMillis = (int) (frameStart - lastFrameTime);
                lastFrameTime = frameStart;
                if (delayTicks > 0) {
                    delayTicks--;
                }
                
                // Newly pressed keys, plus held keys that are flagged for repeat
                final int previousKeys = keyState;
                // Release bits are cleared before press bits are set, so a key pressed and
                // released within one frame still reads as down for this frame.
                keyState = (keyState & ~pendingReleases) | pendingPresses;
                // Bits that went from up to down since the previous frame.
                pressedKeys = keyState & ~previousKeys;
                pressedOrRepeatedKeys = pressedKeys | keyState & pendingRepeats;
                releasedKeys = pendingReleases;
                // Only releases of keys also pressed this frame are kept, so they take effect on
                // the next frame.
                pendingReleases &= pendingPresses;
                pendingPresses = 0;
                pendingRepeats = 0;
                drawing = false;
                // update runs again for as long as it leaves repeatTick set, all before anything is
                // drawn.
                do {
                    control();
                } while (repeatTick);
                drawing = true;
                GameScreen.renderScreen(getGraphics());
                flushGraphics();
                // Outside states 0 and 5, wait until at least 83 ms have passed since the frame started
                if (currentState != 0 && currentState != 5) {
                    try {
                        while (true) {
                            long now = System.currentTimeMillis();
                            long elapsed = now - frameStart;
                            // A negative difference means the clock went backwards; stopping then
                            // avoids an endless wait.
                            if (elapsed < 0L || elapsed >= 83L) {
                                break;
                            }
                            Thread.sleep(0L);
                        }
                    } catch (Exception exception) {
                    }
                }
            }
        }
    }

    /**
     * Switches to the given state and prepares what it needs.
     * 
     * @param state New state to set.
     */
    private static void setState(final int state) {
        switch (state) {
            case 1:
            case 2:
                final Sprite splash;
                if (state == 1) {
                    (splash = sprites[0]).loadImage("/logo.png");
                    stateTimerMs = 3000;
                } else {
                    splash = sprites[1];
                    stateTimerMs = 3000;
                }
                GameScreen.clearScreen();
                Sprite.bindGraphics(GameScreen.backBufferGraphics);
                splash.drawFrame(0, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, 0);
                break;
            case 23:
                initHelp();
                break;
            case 11:
                GameScreen.clearScreen();
                loadProgress = 0;
                loadProgressMax = 100;
                break;
            case 5:
                GameScreen.clearScreen();
                Sprite.bindGraphics(GameScreen.backBufferGraphics);
                sprites[80].drawFrameAnchored(0, 0, 0, 0, 0);
                sprites[79].drawFrame(0, 0, 0, 0);
                // A negative languageIndex draws frame 0; otherwise frame languageIndex + 1.
                sprites[79].drawFrame(languageIndex >= 0 ? languageIndex + 1 : 0, 0, 0, 0);
                stateTimerMs = 3000;
                sprites[80].unload();
                loadPairIndex = 0;
                loadGroupIndex = 0;
                resourceLoadSteps = 0;
                groupOpenedMask = 0;
                groupLoadMask = 0;
                for (int i = 0; i < 81; ++i) {
                    Sprite spr;
                    if ((spr = sprites[i]) != null) {
                        // -65 is ~64, so this clears only bit 64 and leaves the other flags.
                        spr.flags &= -65;
                    }
                }
                for (int i = 0; i < 81; ++i) {
                    Sprite spr;
                    if ((spr = sprites[i]) != null) {
                        spr.flags |= 64;
                    }
                }
                if (GameScreen.tileSheetSprite >= 0) {
                    // Unlike the loops above, this has no null check, so sprites[tileSheetSprite] must
                    // exist.
                    sprites[GameScreen.tileSheetSprite].flags |= 64;
                }
                if (GameScreen.actors != null) {
                    for (int i = 0; i < actorCount; ++i) {
                        actors[i].requestSprites();
                    }
                }
                if ((sprites[11].flags & 64) != 0 || (sprites[36].flags & 64) != 0) {
                    sprites[41].flags |= 64;
                }
                if (GameScreen.activeLevel == 7) {
                    sprites[79].flags |= 64;
                }
                for (int i = 0; i < GameScreen.spriteLoadGroups.length; ++i) {
                    final short[] sequence = GameScreen.spriteLoadGroups[i];
                    // Entries are pairs and only the second of each pair is read, as a sprite
                    // index that must point to a non-null sprite.
                    for (int j = 0; j < sequence.length; j += 2) {
                        final Sprite layoutSprite;
                        if (((layoutSprite = sprites[sequence[j + 1]]).flags & 64) == 0) {
                            if ((layoutSprite.flags & 128) != 0) {
                                layoutSprite.unload();
                            }
                        } else if ((layoutSprite.flags & 128) == 0) {
                            // Java masks the shift count to 0–31, so spriteLoadGroups needs at most 32
                            // groups or group bits would repeat.
                            if ((groupLoadMask & 1 << i) == 0) {
                                groupLoadMask |= 1 << i;
                                // Each group that has such a sprite adds 2 once, and each sprite
                                // adds 1: two sprites in group 0 and one in group 3 give 2+2+2+1 =
                                // 7.
                                resourceLoadSteps += 2;
                            }
                            ++resourceLoadSteps;
                        }
                    }
                }
                loadProgressMax = 0;
                // With resourceLoadSteps 7 this gives loadProgressMax 11.
                loadProgressMax = resourceLoadSteps + 4;
                break;
            case 26:
                // currentState still holds the previous state here, since it is assigned only
                // after the switch.
                if (currentState == 14 || currentState == 13) {
                    releaseMemory();
                }
                GameScreen.playSound(5, true);
                break;
        }
        currentState = state;
        stateTicks = -1;
    }



    // One game tick: cheat-code input, then the handler of the current state.
    private static synchronized void control()
    {
        // Any exception thrown by a step ends the tick without a report.
        try
        {
            repeatTick = false;
            tickCount++;
            stateTicks++;

            if(cheatEntered)
            {
                if(cheatListTicks > 0)
                    cheatListTicks--;

                // 1023 covers bits 0 to 9, the ten bits that the loop below turns into the
                // characters '0' to '9'.
                if(isKeyPressed(1023))
                {
                    // digit keys are collected into a ring buffer of 10 characters
                    for(int digit = 0; digit < 10; digit++)
                    {
                        if(isKeyPressed(1 << digit))
                        {
                            codeInput[codeLength++] = (char) (digit + 48);
                            if(codeLength >= 10)
                                codeLength = 0;

                            pressedKeys &= ~(1 << digit);
                        }
                    }

                    for(int code = 0; code < 6; code++)
                    {
                        String cheat = cheatCodes[code];
                        int codeLen = cheat.length();
                        int pos = codeLen - 1;
                        // This compares the code from its last character backwards with the newest
                        // characters in the ring. For codeLength 2 and a 4-character code, the
                        // first character is read from slot (2 - 4 + 10) % 10 = 8. Codes longer
                        // than 10 characters would produce a negative index.
                        while(pos >= 0 && cheat.charAt(pos) == codeInput[(codeLength - (codeLen - pos) + 10) % 10])
                            pos--;

                        // pos == -1 means every character matched. The code's bit in activeCheats is
                        // toggled and cheatListTicks shows the change for 20 ticks.
                        if(pos == -1)
                        {
                            cheatListTicks = 20;
                            activeCheats ^= 1 << code;
                            if(isCheatActive(4))
                            {
                                initGame(0);

                                // Bit 4 (0x10) is cleared after the restart while cheats stay
                                // enabled, so this code acts once instead of staying on.
                                if(cheatEntered)
                                    activeCheats &= ~0x10;
                            }
                            else
                            {
                                if(isCheatActive(0))
                                {
                                    inputPhaseB = 255;
                                }
                                else
                                {
                                    if(isCheatActive(5))
                                    {
                                        // The current state and TextRenderer selection are saved here.
                                        // State 28 restores both when bit 0x10000 repeats.
                                        fontTestReturnState = currentState;
                                        savedFont = TextRenderer.current();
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
                    needsReload = false;
                    backBuffer = Image.createImage(tileAreaWidth, tileAreaHeight);
                    backBufferGraphics = backBuffer.getGraphics();

                    // spriteKinds needs at least 81 entries. Slots 0, 1, 79 and 80 are used by the
                    // loading states.
                    for(int i = 0; i < 81; i++)
                        sprites[i] = new Sprite(spriteKinds[i]);

                    openResource("/init.lib", 1);

                    // little-endian 32-bit values
                    byte[] trigBytes = resourceData[2];
                    // Four bytes are packed little-endian per entry. The bytes 01 02 03 04 give
                    // 0x04030201. Masking with 0xff stops the sign of a byte of 0x80 or more from
                    // filling the upper bits. resourceData[2] must hold 4 * trigTable.length bytes.
                    for(int i = 0, offset = 0; i < trigTable.length; i++, offset += 4)
                        trigTable[i] = (
                              (trigBytes[offset] & 0xff)
                            | ((trigBytes[offset + 1] & 0xff) << 8)
                            | ((trigBytes[offset + 2] & 0xff) << 16)
                            | ((trigBytes[offset + 3] & 0xff) << 24)
                        );

                    TextRenderer.init(HPHBP_MIDlet.instance);
                    languageCount = TextRenderer.loadTable(resourceData[0]);
                    overlayLabel = new Label("");

                    byte[] imageData = resourceData[4];
                    byte[] maskData = resourceData[3];
                    // Both names first take the first font. titleStyle is then replaced by the
                    // second font, so slots 0, 1 and 3 hold the first font, slot 2 the icon, and
                    // slot 4 the second font.
                    titleStyle = fontHandle = TextRenderer.createFont(Image.createImage(imageData, 0, imageData.length), maskData);
                    TextRenderer.setFont(fontHandle);

                    highlightFont = TextRenderer.wrapImage(createImageFromBytes(imageData, resourceData[5]));

                    imageData = resourceData[7];
                    maskData = resourceData[6];
                    TextRenderer.setFont(titleStyle = TextRenderer.createFont(Image.createImage(imageData, 0, imageData.length), maskData));
                    TextRenderer.wrapImage(createImageFromBytes(imageData, resourceData[8]));
                    gameTimer.loadData(resourceData[1]);

                    Object[] fonts = new Object[5];
                    fonts[0] = fontHandle;
                    fonts[2] = highlightFont;

                    fonts[3] = fontHandle;
                    fonts[4] = titleStyle;
                    fonts[1] = fontHandle;

                    gameTimer.setFonts(fonts);

                    sprites[0].load(resourceData[9]);
                    sprites[1].load(resourceData[10]);

                    closeResource();
                    shownHelpFlags |= 2;
                    shownHelpFlags |= 4;
                    // A negative result carries an index as -1 - n; for example, -3 gives 2. That
                    // case opens state 4 instead of state 1, with language n highlighted.
                    if((languageIndex = TextRenderer.validate(languageIndex)) < 0)
                    {
                        menuIndex = languageIndex = -1 - languageIndex;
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
                    stateTimerMs = Math.max(stateTimerMs - frameMillis, 0);
                    Sprite sprite = sprites[1];
                    // Bit 0x80 marks the image as loaded, so the swap from sprite 0 to "/wb.png"
                    // happens once.
                    if((sprite.flags & 0x80) == 0)
                    {
                        sprites[0].unload();
                        sprite.loadImage("/wb.png");
                        sprite.flags |= 0x80;
                    }

                    if(stateTimerMs == 0)
                    {
                        setState(2);
                        break;
                    }
                    return;
                }

                case 2:
                {
                    stateTimerMs = Math.max(stateTimerMs - frameMillis, 0);
                    if((sprites[80].flags & 0x80) == 0)
                    {
                        sprites[1].unload();
                        openResource("/s1.lib", 3);

                        sprites[79].load((GameScreen) null, 0);
                        sprites[80].load((GameScreen) null, 2);

                        closeResource();
                    }

                    if(stateTimerMs == 0)
                    {
                        setState(5);
                        break;
                    }
                    return;
                }

                case 3:
                {
                    stateTimerMs = Math.max(stateTimerMs - frameMillis, 0);
                    if(!isKeyPressedOrRepeated(16416) && stateTimerMs != 0)
                        return;

                    setState(6);
                    break;
                }

                case 4:
                case 20:
                {
                    handleLanguageInput();
                    break;
                }

                case 5:
                {
                    stateTimerMs = Math.max(stateTimerMs - frameMillis, 0);
                    System.gc();

                    // Loading is spread out one step per tick, chosen by loadProgress. An exception
                    // skips the increment, so the same step runs again next tick.
                    try
                    {
                        if(loadProgress == 0)
                        {
                            loadLanguageTexts();
                        }
                        else
                        {
                            if(loadProgress == 1)
                            {
                                openResource("/sounds.lib", 1);
                                gameContext.init(activeCanvas);

                                soundClips = new byte[21][];
                                // soundClips keeps references to the first 21 entries so they
                                // outlast closeResource.
                                for(int i = 0; i < 21; i++)
                                    soundClips[i] = resourceData[i];

                                closeResource();
                                System.gc();
                            }
                            else
                            {
                                if(loadProgress == 2)
                                {
                                    blockPixels = new int[19200];
                                    lightPixels = new int[19200];

                                    blendTable = new byte[4096];
                                    for(int i = 0; i < 64; i++)
                                    {
                                        for(int j = 0; j < 64; j++)
                                        {
                                            int cell = (i << 6) + j;
                                            // Since 7 / 252 = 1 / 36, the value is floor(i * j /
                                            // 36), capped at 63. For 36 and 36 it is 36. For 48
                                            // and 48 it reaches 64 and is capped.
                                            int product = (i * j * 7) / 252;
                                            if(product > 63)
                                                product = 63;

                                            blendTable[cell] = (byte) product;
                                        }
                                    }

                                    paletteColors = new int[32];
                                    paletteLut = new int[8192];
                                    lightColorMaps = new int[32][256];
                                    lightCount = 0;
                                    lightRecords = new short[960];
                                    ambientColor = 39398550;
                                }
                                else
                                {
                                    if(loadProgress == 3)
                                    {
                                        openResource("/scripts.lib", 3);
                                        effectSlots = new short[128][9];
                                        linkArrayCount = 0;
                                        entryLinks = new short[320][];

                                        for(int i = 0; i < 128; i++)
                                        {
                                            short slot[] = effectSlots[i];
                                            // A slot with field 0 at -1 and field 2 at 0 is free.
                                            slot[2] = 0;
                                            slot[0] = -1;
                                        }

                                        scriptVariables = new short[256];
                                        for(int j = levelRanges[0][0]; j < levelRanges[0][1]; j++)
                                        {
                                            readLinks((GameScreen) null, j);
                                            linkArrayCount++;
                                        }

                                        // Skipped sprites are counted too, so that link arrays
                                        // read later take the indices after every sprite in
                                        // levelRanges 0 to 7.
                                        for(int j = levelRanges[0][1]; j < levelRanges[7][1]; j++)
                                        {
                                            skipLinks((GameScreen) null, j);
                                            linkArrayCount++;
                                        }

                                        activeSpawns = new short[16][];
                                        entryTable = new short[32][];
                                        loadedEntryCount = 0;
                                        spawnData = new short[64][];
                                        activeEntry = -1;

                                        for(int j = 0; j < 28; j++)
                                        {
                                            int linkIndex = linkArrayCount;
                                            short firstValue = readShort();
                                            short linkCount = readShort();
                                            // An entry holds its first short, then its link count,
                                            // then (link index, value) pairs.
                                            short entry[] = new short[2 + (linkCount << 1)];
                                            entryTable[loadedEntryCount] = entry;
                                            entry[0] = firstValue;
                                            entry[1] = linkCount;
                                            int pos = 2;
                                            for(int link = 0; link < linkCount; link++)
                                            {
                                                short linkLength = readShort();
                                                short linkValue = readShort();
                                                entry[pos] = (short) linkIndex;
                                                entry[pos + 1] = linkValue;
                                                // Each link array starts and ends with -1, with
                                                // linkLength - 2 shorts read in between. linkLength must be at
                                                // least 2, and the total of sprites and links must
                                                // stay under 320.
                                                short links[] = new short[linkLength];
                                                entryLinks[linkIndex] = links;
                                                links[0] = -1;
                                                for(int n = 1; n < linkLength - 1; n++)
                                                    links[n] = readShort();

                                                links[linkLength - 1] = -1;
                                                pos += 2;
                                                linkIndex++;
                                            }

                                            linkArrayCount = linkIndex;
                                            loadedEntryCount++;
                                        }

                                        closeResource();
                                    }
                                    else
                                    {
                                        // Steps from 4 up to loadProgressMax - 1 each load one more
                                        // resource. At loadProgressMax loading ends and state 3 follows.
                                        if(loadProgress < loadProgressMax)
                                        {
                                            loadNextResource();
                                        }
                                        else
                                        {
                                            if(loadProgress == loadProgressMax)
                                            {
                                                setState(3);
                                                needsReload = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        loadProgress++;
                    }
                    catch(Exception exception)
                    {
                    }
                    System.gc();

                    break;
                }

                case 6:
                {
                    if(isKeyPressedOrRepeated(98304))
                    {
                        // Of the two bits in 98304 (32768 and 65536), a release of 32768 turns
                        // sound on and the other turns it off.
                        setSoundEnabled(isKeyPressedOrRepeated(32768));
                        resetInputState(0);
                        setState(26);
                    }
                    break;
                }

                case 7:
                {
                    if(isKeyHeld(16416))
                    {
                        resetInputState(0);
                        handleCommand(menuEntries[menuSelection[stackPtr]][selectedItems[stackPtr]]);
                    }
                    else
                    {
                        if(isKeyPressedOrRepeated(3332))
                        {
                            int menuSize = menuEntries[menuSelection[stackPtr]].length;
                            int direction = isKeyPressedOrRepeated(1028)
                                ? -1
                                : 1;

                            // Adding menuSize keeps the index non-negative when stepping back from
                            // 0. With 5 items, (-1 + 0 + 5) % 5 = 4.
                            selectedItems[stackPtr] = (direction + selectedItems[stackPtr] + menuSize) % menuSize;

                            // skip entries that are hidden or unavailable
                            for(short anim = menuEntries[menuSelection[stackPtr]][selectedItems[stackPtr]];
                                anim < 0
                                  || anim == 225 && !gameTimer.isEnabled()
                                  || anim == 228 && inputPhaseA == -1 && inputPhaseB == 1
                                  || isFlagClear(anim);
                                anim = menuEntries[menuSelection[stackPtr]][selectedItems[stackPtr]])
                            {
                                selectedItems[stackPtr] = (direction + selectedItems[stackPtr] + menuSize) % menuSize;
                            }

                            resetInputState(0);
                        }
                        else if(isKeyPressedOrRepeated(98304))
                        {
                            // softKeyActions holds two soft-key actions per menu. Menu 3 with bit 65536
                            // released reads index 7. 291 activates the highlighted entry, a
                            // positive value is an action, and 0 or less does nothing.
                            int index = (menuSelection[stackPtr] << 1) + (isKeyPressedOrRepeated(65536) ? 1 : 0);
                            short action = softKeyActions[index];

                            resetInputState(0);
                            if(action == 291)
                            {
                                handleCommand(menuEntries[menuSelection[stackPtr]][selectedItems[stackPtr]]);
                            }
                            else
                            {
                                if(action > 0)
                                    handleCommand(action);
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
                    if(isKeyPressedOrRepeated(114720))
                    {
                        // 49184 is part of 114720. That part enters level 0, and the remaining bit
                        // 65536 returns to the menu.
                        if(isKeyPressedOrRepeated(49184))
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
                    if(isKeyPressedOrRepeated(49184))
                    {
                        // Effects are cleared before their slots are dropped, and slots are
                        // released before the entry table goes. Every reference is then nulled so
                        // the collector can reclaim the scripts before the application closes.
                        clearEffects();

                        if(entryLinks != null)
                        {
                            for(int i = 0; i < linkArrayCount; i++)
                                entryLinks[i] = null;

                        }

                        linkArrayCount = 0;
                        if(effectSlots != null)
                        {
                            for(int j = 0; j < 128; j++)
                                effectSlots[j] = null;

                            effectSlots = null;
                        }
                        entryLinks = null;
                        scriptVariables = null;
                        System.gc();

                        releaseSlots();

                        if(entryTable != null)
                        {
                            for(int j = 0; j < 32; j++)
                                entryTable[j] = null;

                        }
                        loadedEntryCount = 0;
                        activeSpawns = null;
                        entryTable = null;
                        System.gc();

                        HPHBP_MIDlet.instance.destroyApp(true);
                        resetInputState(0);
                        return;
                    }

                    if(isKeyPressedOrRepeated(65536))
                    {
                        setState(7);
                        resetInputState(0);
                    }
                    break;
                }

                case 10:
                {
                    if(isKeyHeld(49184))
                    {
                        resetInputState(0);
                        if(hintPage < hintPageCount - 1)
                        {
                            hintPage++;
                            return;
                        }
                        gameContext.stopAll();
                        // levelData holds 9 shorts per level. Field 3 is the tile opened after the
                        // last page.
                        selectTargetTile(levelData[activeLevel * 9 + 3], false);
                        return;
                    }

                    if(isKeyHeld(16) && hintPage > 0)
                    {
                        resetInputState(0);
                        hintPage--;
                    }
                    break;
                }

                case 11:
                {
                    try
                    {
                        // Scene loading runs one step per tick from stateTicks 0: teardown, tile
                        // map, scene, resourceLoadSteps resource loads, setup, then hand-off. loadProgress
                        // carries the progress shown as 25, 55, 75, and so on up to 100.
                        if(stateTicks == 0)
                        {
                            // 0x80000000 marks that there is no previous cell whose camera focus
                            // should be kept.
                            if(cellIndex != 0x80000000)
                                saveCellState(true);
                            cellIndex = targetCell;

                            mapTiles = null;
                            mapData = null;
                            collisionCells = null;
                            System.gc();

                            releaseSlots();
                            clearEffects();

                            // Actors are dropped up to the old actorCount before the count is
                            // reset to 0.
                            for(int i = 0; i < actorCount; i++)
                                actors[i] = null;

                            System.gc();
                            entitySlots = new short[320];
                            actorCount = 0;
                            entitySlotCount = 0;
                            lightCount = 0;
                            ambientColor = 39398550;
                            particleX = null;
                            particleY = null;
                            particleVelX = null;
                            particleVelY = null;
                            particleLife = null;
                            particleCount = 0;
                            particleMode = 0;
                            regionCount = 0;
                            setCameraMin(0, 0);
                            loadProgress = 25;
                            break;
                        }

                        if(stateTicks == 1)
                        {
                            loadTileMap(targetMapEntry);
                            loadProgress = 55;
                            break;
                        }

                        if(stateTicks == 2)
                        {
                            runScene(targetScene);
                            resourceLoadSteps = 0;
                            loadProgress = 75;
                            break;
                        }

                        if(stateTicks < 3 + resourceLoadSteps)
                        {
                            loadNextResource();
                            // resourceLoadSteps is at least 1 here because stateTicks is at least 3.
                            // With resourceLoadSteps 4 and stateTicks 5, progress is 15 + 80 * 2 / 4 =
                            // 55.
                            loadProgress = 15 + (80 * (stateTicks - 3)) / resourceLoadSteps;
                            break;
                        }

                        if(stateTicks == 3 + resourceLoadSteps)
                        {
                            for(int i = 0; i < actorCount; i++)
                                actors[i].prepare();

                            clearHints(15);
                            endInfoMode();
                            endFlight();
                            hitY = -1;
                            if(mode == 13)
                            {
                                addEntity(player);
                                addEntity(createEntity(201));
                                updateCameraFocus(true);

                                // Every actor is updated once before the first frame, after the
                                // player and entity 201 are added.
                                for(int i = 0; i < actorCount; i++)
                                    actors[i].update();

                                letterboxTarget = 0;
                                letterboxHeight = 0;
                                disableFlag(11);
                                if(cellIndex != 0x80000000)
                                    saveCellState(false);

                                advanceEntries();
                                refreshSlots();
                                clearTarget();
                                computeTarget();

                                if(activeLevel == 1
                                   && (getCurrentTileType() == 12
                                       || getCurrentTileType() == 14
                                       || getCurrentTileType() == 121))
                                {
                                    particleX = new int[100];
                                    particleY = new int[100];
                                    particleVelX = new int[100];
                                    particleVelY = new int[100];
                                    particleLife = new int[100];
                                    particleMode = 1;
                                    particleCount = 0;

                                    for(int i = 0; i < particleCount; i++)
                                        initParticle(i);

                                    particleMode = 1;
                                }
                                if(activeLevel == 6 && getCurrentTileType() == 0x41)
                                {
                                    for(int i = 0; i < actorCount; i++)
                                    {
                                        Actor actor = actors[i];
                                        // Each kind-5 actor that has settled nowhere and has no
                                        // life gets an entity 200 placed 4 pixels above it.
                                        if(actor.type == 5 && actor.life == 0 && actor.settled == 0)
                                        {
                                            Actor spawned = createEntity(200);
                                            spawned.moveTo(actor.x, actor.y - 4);
                                            addEntity(spawned);
                                        }
                                    }

                                }
                            }
                            else
                            {
                                snapCameraTo(ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2);
                            }
                            loadProgress = 100;
                            break;
                        }

                        if(stateTicks == 4 + resourceLoadSteps)
                        {
                            if(mode != 7)
                            {
                                startTransition(false, mode, true);
                                break;
                            }
                            snapCameraTo(Coords.x, Coords.y);
                            // The viewport is run until scrolling stops, so the menu opens with
                            // the camera already in place.
                            while(tileRebuildPending)
                                scrollBuffer();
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
                    player.setPosition(playerX, playerY, playerDir);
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
                    scrollBuffer();
                    handleInput2();
                    advanceAccumulator();
                    break;
                }

                case 15:
                {
                    // countdown before the level starts
                    int countdown = -1;
                    // The countdown markers 3, 2, 1 and 0 appear at ticks 0, 10, 20 and 30, shown
                    // with frames 217 down to 214 at 74 pixels above the player. Play starts on
                    // the last one.
                    if(stateTicks == 0)
                        countdown = 3;
                    else if(stateTicks == 10)
                        countdown = 2;
                    else if(stateTicks == 20)
                        countdown = 1;
                    else if(stateTicks == 30)
                    {
                        countdown = 0;
                        setState(13);
                    }

                    if(countdown != -1)
                    {
                        Actor marker = createEntity(13);
                        marker.initEffect(player.x, player.y - 74, 0, 9, countdown + 214, 1);
                        addEntity(marker);
                    }

                    // Only the countdown markers move. Every other actor is held still until play
                    // starts.
                    for(int i = 0; i < actorCount; i++)
                    {
                        if(actors[i].type == 13)
                            actors[i].update();
                    }

                    break;
                }

                case 16:
                {
                    updateFlightBob();
                    handleInput2();
                    phaseTimer = Math.max(phaseTimer - 1, 0);
                    if(isCheatActive(2) && gameState != 7)
                    {
                        playerPairCount = 2;
                        opponentPairCount = 1;
                        setSnapPhase(7);
                    }

                    // Outside phase 7 this mask sets flag 5 and ends the tick. Phase 7 uses the
                    // same mask to leave.
                    if(gameState != 7 && isKeyPressedOrRepeated(4227072))
                    {
                        enableFlag(5);
                        return;
                    }

                    switch(gameState)
                    {
                        case 0 :
                        {
                            if(phaseTimer == 0)
                            {
                                if(currentCard == 0)
                                {
                                    currentCard++;
                                    setSnapPhase(0);
                                    break;
                                }
                                setSnapPhase(1);
                                break;
                            }
                        }
                        break;

                        case 1 :
                        {
                            if(isKeyPressedOrRepeated(16416))
                            {
                                setSnapPhase(3);
                                break;
                            }
                            if(opponentSnapTime == phaseTimer)
                            {
                                setSnapPhase(2);
                                break;
                            }
                            if(phaseTimer == 0)
                            {

                                if(++currentCard < deckSize)
                                {
                                    setSnapPhase(0);
                                    break;
                                }
                                setSnapPhase(7);
                                break;
                            }

                        }
                        break;
                        case 2 :
                        case 3 :
                        {
                            if(phaseTimer == 0)
                            {
                                // Phases 2 and 3 compare the current item with the one before it,
                                // so currentCard must be at least 1. Phase 0 steps it from 0 to 1
                                // first for that reason.
                                if(deckCards[currentCard] == deckCards[currentCard - 1])
                                {
                                    setSnapPhase(gameState == 2 ? 6 : 5);
                                    break;
                                }
                                setSnapPhase(4);
                                break;
                            }
                        }
                        break;

                        case 4 :
                        case 5 :
                        case 6 :
                        {
                            if(phaseTimer == 0)
                            {
                                if(gameState == 6)
                                {
                                    // Phase 6 keeps the item in opponentPairs, phase 5 keeps it in
                                    // playerPairs, and phase 4 drops it.
                                    opponentPairs[opponentPairCount++] = deckCards[currentCard];
                                } else if(gameState == 5)
                                {
                                    playerPairs[playerPairCount++] = deckCards[currentCard];
                                }
                                // This removes the pair at currentCard - 1 and currentCard by
                                // shifting the rest down 2. Example: with deckSize 6 and
                                // currentCard 2, items 3 to 5 move to 1 to 3, deckSize becomes
                                // 4 and currentCard becomes 1.
                                System.arraycopy(deckCards, currentCard + 1, deckCards, currentCard - 1, deckSize - currentCard - 1);
                                deckSize -= 2;
                                if(--currentCard < deckSize)
                                {
                                    setSnapPhase(0);
                                    break;
                                }
                                setSnapPhase(7);
                                break;

                            }
                        }
                        break;
                        case 7 :
                        {
                            if(isKeyPressedOrRepeated(4227072))
                            {
                                int tileType = getCurrentTileType();
                                cellIndex = 0x80000000;
                                selectTargetTile(tileType, true);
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
                    updateFlightBob();
                    handleInput2();
                    if(gameState != 5 && gameState != 4 && isKeyPressedOrRepeated(4227072))
                    {
                        enableFlag(5);
                        return;
                    }

                    updateFrame();
                    if(isCheatActive(2) && gameState != 4 && gameState != 5)
                        setPairsPhase(4);

                    switch(gameState)
                    {
                        case 0 :
                        {
                            // Each pairsRows[pairsRow] row holds 3 shorts per turn, and the
                            // first short of a turn is this limit. Phase 6 moves to the next
                            // triple until the row runs out; a row of 9 gives 3 turns.
                            short limit = pairsRows[pairsRow][pairsBoard * 3];
                            int pairValue = 0;
                            int cardCount = 0;
                            for(int i = 0; i < actorCount; i++)
                                if(actors[i].type == 0x1b)
                                    cardCount++;

                            // This runs once per two cards (rounded up), with pairValue cycling through 0
                            // to limit - 1.
                            for(; cardCount > 0; cardCount -= 2)
                            {
                                claimCard(claimCard(0, pairValue), pairValue);
                                if(++pairValue >= limit)
                                    pairValue = 0;
                            }

                            for(int i = 0; i < actorCount; i++)
                            {
                                Actor card = actors[i];
                                if(card.type == 0x1b)
                                {
                                    cursorCard = card;
                                    break;
                                }
                            }

                            // At least one actor of kind 0x1b must exist here, or cursorCard
                            // stays null.
                            cursorCard.setHighlighted(true);
                            setPairsPhase(1);
                            return;
                        }

                        case 1 :

                            for(int j = 0; j < 4; j++)
                            {
                                // The confirm key reveals the highlighted card. The first reveal
                                // becomes firstRevealedCard, and the second one, if it is a different
                                // card, moves to phase 2.
                                if(isKeyPressedOrRepeated(16416) && firstRevealedCard != cursorCard)
                                {
                                    resetInputState(0);
                                    cursorCard.setRevealed(true);
                                    playSound(19, false);
                                    if(firstRevealedCard != null)
                                        setPairsPhase(2);
                                    else
                                        firstRevealedCard = cursorCard;
                                }
                                else if(isKeyPressedOrRepeated(Actor.keyMasks[j]))
                                {
                                    // nearest card in the pressed direction
                                    Actor nearest = null;
                                    int nearestDistance = 0;
                                    for(int i = 0; i < actorCount; i++)
                                    {
                                        Actor card = actors[i];
                                        if(card.type == 0x1b && card != cursorCard)
                                        {
                                            int dx = card.x - cursorCard.x;
                                            int dy = card.y - cursorCard.y;
                                            // Moving the cursor picks the nearest card on the
                                            // pressed side, with the sideways offset counted
                                            // double. Pressing right from a card, (30, 10) scores
                                            // 50 and beats (20, 20), which scores 60.
                                            if(Actor.dirX[j] == 0)
                                            {
                                                // Cards on the opposite side are skipped by the sign
                                                // test. An offset of 0 passes for a positive
                                                // direction but is skipped for a negative one.
                                                if((Actor.dirY[j] ^ dy) < 0)
                                                    continue;
                                                dx += dx;
                                            }
                                            else
                                            {
                                                if((Actor.dirX[j] ^ dx) < 0)
                                                    continue;
                                                dy += dy;
                                            }
                                            int score = Math.abs(dx) + Math.abs(dy);
                                            if(nearest == null || nearestDistance > score)
                                            {
                                                nearest = card;
                                                nearestDistance = score;
                                            }
                                        }
                                    }

                                    if(nearest != null)
                                    {
                                        cursorCard.setHighlighted(false);
                                        cursorCard = nearest;
                                        nearest.setHighlighted(true);
                                        resetInputState(0);
                                        return;
                                    }
                                }
                            }

                            break;

                        case 2 :
                            if((phaseTimer = Math.max(phaseTimer - 1, 0)) == 0)
                            {
                                // Cards match on shortData[1]. Each match in a row pays 10 more than
                                // the previous one: 10, 20, 30. A miss sets the payout back to 10.
                                if(firstRevealedCard.shortData[1] == cursorCard.shortData[1])
                                {
                                    pairsScore += matchPayout;
                                    matchPayout += 10;
                                    int x = cursorCard.x;
                                    int y = cursorCard.y;
                                    removeEntity(cursorCard);
                                    removeEntity(firstRevealedCard);
                                    cursorCard = null;
                                    selectNearestCard(x, y, 6);
                                    return;
                                }
                                matchPayout = 10;
                                // A revealed card with cells[2] == 0 is removed instead of being
                                // turned back, and it starts phase 3.
                                if(cursorCard.shortData[2] == 0)
                                {
                                    cursorBombCard = cursorCard;
                                    removeEntity(cursorCard);
                                    cursorCard = null;
                                    Actor effect = createEntity(200);
                                    effect.moveTo(cursorBombCard.x, cursorBombCard.y);
                                    addEntity(effect);
                                    setPairsPhase(3);
                                }
                                else
                                {
                                    cursorCard.setRevealed(false);
                                }
                                if(firstRevealedCard.shortData[2] == 0)
                                {
                                    firstBombCard = firstRevealedCard;
                                    removeEntity(firstRevealedCard);
                                    firstRevealedCard = null;
                                    Actor effect = createEntity(200);
                                    effect.moveTo(firstBombCard.x, firstBombCard.y);
                                    addEntity(effect);
                                    setPairsPhase(3);
                                }
                                else
                                {
                                    firstRevealedCard.setRevealed(false);
                                    firstRevealedCard = null;
                                }
                                // Phase 2 continues to phase 1 only if neither card started phase
                                // 3.
                                if(gameState == 2)
                                {
                                    setPairsPhase(1);
                                    return;
                                }
                            }
                            break;

                        case 3 :
                        {
                            phaseTimer = Math.max(phaseTimer - 4, 0);
                            // a growing circle removes the cards around the removed ones
                            int radius = 120 - phaseTimer;
                            if(radius < 320)
                            {
                                for(int i = 0; i < actorCount; i++)
                                {
                                    Actor card = actors[i];
                                    if(card.type == 0x1b)
                                    {
                                        if(cursorBombCard != null)
                                        {
                                            int dx = cursorBombCard.x - card.x;
                                            int dy = cursorBombCard.y - card.y;
                                            if(dx * dx + dy * dy < radius * radius)
                                            {
                                                removeEntity(card);
                                                Actor effect = createEntity(200);
                                                effect.moveTo(card.x, card.y);
                                                addEntity(effect);
                                                // i is stepped back so that the index is checked
                                                // again after the removal.
                                                i--;
                                                continue;
                                            }
                                        }
                                        if(firstBombCard != null)
                                        {
                                            int dx = firstBombCard.x - card.x;
                                            int dy = firstBombCard.y - card.y;
                                            if(dx * dx + dy * dy < radius * radius)
                                            {
                                                removeEntity(card);
                                                Actor effect = createEntity(200);
                                                effect.moveTo(card.x, card.y);
                                                addEntity(effect);
                                                i--;
                                            }
                                        }
                                    }
                                }

                            }
                            if(phaseTimer == 0)
                            {
                                int x = 0;
                                int y = 0;
                                if(cursorBombCard != null || firstBombCard != null)
                                {
                                    x = (cursorBombCard != null ? cursorBombCard : firstBombCard).x;
                                    y = (cursorBombCard != null ? cursorBombCard : firstBombCard).y;
                                }
                                cursorBombCard = null;
                                firstBombCard = null;
                                // The highlight moves to the card left nearest the (first) bomb.
                                selectNearestCard(x, y, 5);
                                return;
                            }
                            break;
                        }
                        case 4 :
                        case 5 :
                        {
                            if(isKeyPressedOrRepeated(32768))
                            {
                                if(gameState == 4)
                                    minigameBonuses++;
                                // minigameResult keeps the result (1 won, 2 lost) for the script that started the game.
                                int tileType = getCurrentTileType();
                                cellIndex = 0x80000000;
                                selectTargetTile(tileType, true);
                            }
                            break;
                        }
                        case 6 :
                        {
                            // The next turn starts while a full triple remains in the row;
                            // otherwise the round ends in phase 4.
                            if(++pairsBoard * 3 < pairsRows[pairsRow].length)
                            {
                                startTurn();
                                return;
                            }
                            setPairsPhase(4);
                            return;
                        }
                        default:
                            break;
                    }
                    break;
                }

                case 18:
                {
                    updateFlightBob();
                    handleInput2();
                    if (gameState != 5 && isKeyPressedOrRepeated(4227072))
                    {
                        enableFlag(5);
                        return;
                    }

                    switch (gameState)
                    {
                        case 0 :
                        {
                            Actor centreActor = createEntity(3);
                            refreshArea(scrollOffsetX, scrollOffsetY, ScreenSize.contentWidth, ScreenSize.contentHeight);
                            centreActor.life = 40;
                            // The new entity is placed at the screen centre in world coordinates,
                            // that is the camera position plus half the screen.
                            centreActor.x = scrollOffsetX + (ScreenSize.screenWidth >> 1);
                            centreActor.y = scrollOffsetY + (ScreenSize.screenHeight >> 1);
                            centreActor.settled = 0;
                            centreActor.speed = 0;
                            addEntity(centreActor);
                            refreshArea(scrollOffsetX, scrollOffsetY, ScreenSize.contentWidth, ScreenSize.contentHeight);
                            setMarblePhase(1);
                            return;
                        }


                        case 1 ://aim
                        {
                            if (isCheatActive(2))
                            {
                                playerScore = 2;
                                opponentScore = 1;
                                setMarblePhase(5);
                                return;
                            }

                            int turnAccel = 0;

                            if (isKeyHeld(4112))
                            {
                                turnAccel = 1024;
                            }
                            else
                            {
                                if (isKeyHeld(8256))
                                {
                                    turnAccel = -1024;
                                }
                            }

                            if (turnAccel != 0)
                            {
                                // Turning speed grows by 1024 (one degree) per tick while held, up
                                // to 6144 (6 degrees per tick).
                                turnSpeed += turnAccel;
                                if (turnSpeed > 6144)
                                {
                                    turnSpeed = 6144;
                                }
                                else
                                {
                                    if (turnSpeed < -6144)
                                    {
                                        turnSpeed = -6144;
                                    }
                                }
                            }
                            else
                            {
                                // When no turn key is held, the speed halves each tick and snaps
                                // to 0 below 512: 6144, 3072, 1536, 768, 384, then 0.
                                turnSpeed >>= 1;

                                if (Math.abs(turnSpeed) < 512)
                                {
                                    turnSpeed = 0;
                                }
                            }

                            // angle holds degrees shifted left by 10, wrapped into [0, 360 << 10).
                            // The wrap is skipped when turnSpeed is 0, because angle did not
                            // change.
                            aimAngle += turnSpeed;
                            if (turnSpeed != 0)
                            {
                                if (aimAngle < 0)
                                {
                                    aimAngle += 360 << 10;
                                }
                                else
                                {
                                    if (aimAngle >= 360 << 10)
                                    {
                                        aimAngle -= 360 << 10;
                                    }
                                }
                            }

                            if (isKeyPressedOrRepeated(16416))
                            {
                                setMarblePhase(2);
                                return;
                            }
                            break;
                        }

                        case 2 ://charge and shoot
                        {
                            // Mask 0x4020 equals 16416, the mask that charges power below. The
                            // shot leaves when that bit shows in releasedKeys.
                            if ((releasedKeys & 0x4020) != 0)
                            {
                                // Only whole degrees reach sinDeg and cosDeg. y is negated so that
                                // angle 0 moves the ball towards smaller y.
                                int x = sinDeg(aimAngle >> 10) * shotPower >> 16;
                                int y = -(cosDeg(aimAngle >> 10) * shotPower >> 16);

                                setVelocity(playerBall, x, y);
                                nextMarblePhase = 3;
                                setMarblePhase(4);
                                return;
                            }
                            if (isKeyHeld(16416))
                            {
                                // power swings between 0 and 2304
                                shotPower += powerStep;
                                if (shotPower > 2304)
                                {
                                    shotPower = 4608 - shotPower;
                                    powerStep = -powerStep;
                                    return;
                                }
                                if(shotPower < 0)
                                {
                                    shotPower = -shotPower;
                                    powerStep = -powerStep;
                                    return;
                                }
                            }
                            break;
                        }
                        case 3 ://opponent's shot
                        {
                            phaseTimer--;
                            if (phaseTimer > 0)
                            {
                                return;
                            }

                            if (marbleVariant == 0)
                            {
                                int ball, aimError, dy, dx;
                                // Each ball takes 6 ints in entities: x and y (positions relative
                                // to the centre, 10 fractional bits), vx and vy, the weight in
                                // field 4, and a side code in field 5. A side code below 0 means
                                // the ball is out of play.
                                int balls[] = ballData;
                                do
                                {
                                    // This keeps drawing one of the first ten balls until it finds
                                    // one whose field 5 is 0. At least one such ball must remain,
                                    // or the loop never ends.
                                    ball = randomRange(0, 10) * 6;
                                }
                                while (balls[ball + 5] != 0);

                                dx = balls[ball] - balls[opponentBall];
                                dy = balls[ball + 1] - balls[opponentBall + 1];
                                // The aim error shrinks with difficulty. 15 * (4 - difficulty) / 4
                                // units (<< 10, as positions) gives 15 at difficulty 0, 7 at 2 and 0 at 4.
                                aimError = 15 * (4 - marbleDifficulty) / 4 << 10;
                                dx += randomRange(-aimError, aimError + 1);
                                dy += randomRange(-aimError, aimError + 1);

                                // Speed is drawn from 1152 + 288 * difficulty up to 1536 + 288 *
                                // difficulty. For difficulty 2 that range is 1728 to 2112.
                                int speed = randomRange(9 * 128 + marbleDifficulty * 36 * 8, 12 * 128 + marbleDifficulty * 36 * 8);
                                int scale = 0;

                                if (dx != 0 || dy != 0)
                                {
                                    // scale sets the velocity length to speed. Example: an offset
                                    // of (3000, 4000) has distance about 5000. With speed 1728,
                                    // scale = 1769472 / 5000 = 353, and the velocity is (1034,
                                    // 1378). A zero offset leaves scale at 0, which means no
                                    // velocity.
                                    scale = (speed << 10) / approxDistance(dx, dy);
                                }

                                setVelocity(opponentBall, (dx * scale) >> 10, (dy * scale) >> 10);
                                nextMarblePhase = 1;
                                setMarblePhase(4);
                            } else if(marbleVariant == 1)
                            {
                                int angle = randomRange(0, 360);
                                int strength = randomRange(15 * (4 - marbleDifficulty), 15 * (4 - marbleDifficulty) + 15);
                                applyImpulse(opponentBall, (sinDeg(angle) * strength) >> 6, (cosDeg(angle) * strength) >> 6);
                                nextMarblePhase = 1;
                                setMarblePhase(4);

                            } else if (marbleVariant == 2)
                            {
                                int[] balls =  ballData;
                                // The opponent targets a side-1 ball within 100 units of the
                                // centre. It takes the (skip + 1)-th one found, or the last one
                                // found if there are fewer. If there are none, it does not move
                                // but still passes its turn.
                                int skip = randomRange(0, 3);
                                int targetBall = -1;
                                for (int off = 0; off < ballDataLength; off += 6)
                                {
                                    int side = balls[off + 5];
                                    if (side >= 0 && side == 1)
                                    {
                                        if (approxDistance(balls[off], balls[off + 1]) <= 100 << 10)
                                        {
                                            skip--;
                                            targetBall = off;
                                            if (skip < 0)
                                                break;
                                        }
                                    }
                                }

                                if (targetBall >= 0)
                                {
                                    int dx = balls[targetBall] - balls[opponentBall];
                                    int dy = balls[targetBall + 1] - balls[opponentBall + 1];

                                    int aimError = 15 * (4 - marbleDifficulty) / 4 << 10;
                                    dx += randomRange(-aimError, aimError + 1);
                                    dy += randomRange(-aimError, aimError + 1);

                                    int speed = randomRange(9 * 128 + marbleDifficulty * 36 * 8, 12 * 128 + marbleDifficulty * 36 * 8);
                                    int scale = 0;

                                    if (dx != 0 || dy != 0)
                                    {
                                        scale = (speed << 10) / approxDistance(dx, dy);
                                    }

                                    setVelocity(opponentBall, (dx * scale) >> 10, (dy * scale) >> 10);
                                }
                                nextMarblePhase = 1;
                                setMarblePhase(4);
                            } else if(marbleVariant == 3)
                            {
                                int angle;
                                if(marbleDifficulty <= 1)
                                    angle = randomRange(0, 180);
                                else
                                    angle = randomRange(0, 360);
                                // 7680 >> 10 is 7, so base = 22 + 7 * (4 - difficulty). That is 50
                                // at difficulty 0 and 22 at 4. Difficulty 0 and 1 draw the angle
                                // from a half circle only.
                                int base = 22 + (7680 >> 10) * (4 - marbleDifficulty);
                                int strength = randomRange(base, base + 15);
                                applyImpulse(opponentBall, (sinDeg(angle) * strength) >> 6, (-cosDeg(angle) * strength) >> 6);
                                nextMarblePhase = 1;
                                setMarblePhase(4);
                                return;
                            }
                            return;
                        }

                        case 4 ://ball physics
                        {
                            int anyHit = 0;
                            // Ball physics runs in 4 substeps per tick. In each substep friction
                            // and movement come first, then collision passes.
                            for (int substep = 0; substep < 4; substep++)
                            {
                                // The pair map is cleared only when the previous substep recorded
                                // a contact. The map holds ballCount * ballCount bytes.
                                if (contactsRecorded)
                                {
                                    contactsRecorded = false;
                                    int mapSize = ballCount * ballCount;
                                    for (int i = 0; i < mapSize; i++)
                                        contactPairs[i] = 0;
                                }

                                // friction
                                for (int ball = 0; ball < ballCount; ball++)
                                {
                                    int off = ball * 6;
                                    if (ballData[off + 5] >= 0)
                                    {
                                        int vx = ballData[off + 2];
                                        int vy = ballData[off + 3];
                                        if (vx != 0 || vy != 0)
                                        {
                                            int len = approxDistance(vx, vy);
                                            int newVx;
                                            int newVy;
                                            // Friction takes 4 off the speed in every substep,
                                            // keeping the direction. Example: (300, 400) has
                                            // length about 500, so it becomes (297, 396). Speeds
                                            // of 4 or less stop at once.
                                            if (len > 4)
                                            {
                                                newVx = vx * (len - 4) / len;
                                                newVy = vy * (len - 4) / len;
                                            }
                                            else
                                            {
                                                newVx = 0;
                                                newVy = 0;
                                            }
                                            ballData[off + 2] = newVx;
                                            ballData[off + 3] = newVy;
                                            ballData[off] += newVx;
                                            ballData[off + 1] += newVy;
                                        }
                                    }
                                }

                                int passHit;
                                do
                                {
                                    passHit = 0;
                                    for (int a = 0; a < ballCount; a++)
                                    {
                                        int[] balls = ballData;
                                        int offA = a * 6;
                                        int hit = 0;
                                        if (balls[offA + 5] >= 0)
                                        {
                                            int ax = balls[offA];
                                            int ay = balls[offA + 1];
                                            int velAx = balls[offA + 2];
                                            int velAy = balls[offA + 3];
                                            int weightA = balls[offA + 4];
                                            int b = a + 1;
                                            for (int offB = offA + 6; offB < ballDataLength; offB += 6)
                                            {
                                                // contactPairs marks each pair that already collided
                                                // in this substep, as [a * ballCount + b] and [b *
                                                // ballCount + a]. Each pair is therefore resolved
                                                // once per substep, and the repeating pass loop
                                                // always ends.
                                                if (a != b && balls[offB + 5] >= 0 && contactPairs[a * ballCount + b] == 0)
                                                {
                                                    int velBx = balls[offB + 2];
                                                    int velBy = balls[offB + 3];
                                                    // A pair where both balls are still is skipped. At
                                                    // least one of them must be moving to produce a
                                                    // contact.
                                                    if (velAx != 0 || velBx != 0 || velAy != 0 || velBy != 0)
                                                    {
                                                        int bx = balls[offB];
                                                        int by = balls[offB + 1];
                                                        int weightB = balls[offB + 4];
                                                        int dx = bx - ax;
                                                        int dy = by - ay;
                                                        // A cheap box test on each axis comes before
                                                        // approxDistance. 15 << 10 is the contact distance
                                                        // in the 10-bit fixed point used for all ball
                                                        // positions.
                                                        if (Math.abs(dx) <= 15 << 10)
                                                        {
                                                            int dist;
                                                            // Only balls that close on each other touch: a pair already
                                                            // moving apart would stick, and a zero closing speed divides
                                                            // by zero below.
                                                            int closing = ((velAx - velBx) * dx >> 10) + ((velAy - velBy) * dy >> 10);
                                                            if (Math.abs(dy) <= 15 << 10 && (dist = approxDistance(dx, dy)) <= 15359 && closing > 0)
                                                            {
                                                                contactsRecorded = true;
                                                                contactPairs[a * ballCount + b] = 1;
                                                                contactPairs[b * ballCount + a] = 1;
                                                                hit = 1;
                                                                // step both balls back to the moment of contact
                                                                int stepBack = (15359 - dist) * dist / closing;
                                                                int contactAx = ax - (velAx * stepBack >> 10);
                                                                int contactAy = ay - (velAy * stepBack >> 10);
                                                                int contactBx = bx - (velBx * stepBack >> 10);
                                                                int contactBy = by - (velBy * stepBack >> 10);
                                                                int sepX = contactBx - contactAx;
                                                                int sepY = contactBy - contactAy;
                                                                int sepDist = approxDistance(sepX, sepY);
                                                                int nx = (sepX << 10) / sepDist;
                                                                int ny = (sepY << 10) / sepDist;
                                                                // velocities along and across the contact normal
                                                                int normA = (velAx * nx >> 10) + (velAy * ny >> 10);
                                                                int tangA = (-velAx * ny >> 10) + (velAy * nx >> 10);
                                                                int normB = (velBx * nx >> 10) + (velBy * ny >> 10);
                                                                int tangB = (-velBx * ny >> 10) + (velBy * nx >> 10);
                                                                // The new normal speeds use restitution 0.75, from
                                                                // the factor (1024 + 768) / 1024 = 1 + 0.75,
                                                                // weighted by field 4 of each ball. With equal
                                                                // weights, a = 1000 and b = 0 give a' = 1000 - 1792
                                                                // * 1000 / 2048 = 125 and b' = 875. The total stays
                                                                // 1000 and the closing speed drops to 750. Field 4
                                                                // must be nonzero for both balls or these divisions
                                                                // throw.
                                                                int newNormA = normA + ((1 << 10) + 768) * (normB - normA) / ((1 << 10) + (weightA << 10) / weightB);
                                                                int newNormB = normB + ((1 << 10) + 768) * (normA - normB) / ((1 << 10) + (weightB << 10) / weightA);
                                                                int avx = (newNormA * nx >> 10) - (tangA * ny >> 10);
                                                                int avy = (newNormA * ny >> 10) + (tangA * nx >> 10);
                                                                int bvx = (newNormB * nx >> 10) - (tangB * ny >> 10);
                                                                int bvy = (newNormB * ny >> 10) + (tangB * nx >> 10);
                                                                // After the exchange, each ball moves forward again
                                                                // by the rewound time stepBack with its new velocity, so
                                                                // no time is lost from the substep.
                                                                balls[offA] = contactAx + (avx * stepBack >> 10);
                                                                balls[offA + 1] = contactAy + (avy * stepBack >> 10);
                                                                balls[offB] = contactBx + (bvx * stepBack >> 10);
                                                                balls[offB + 1] = contactBy + (bvy * stepBack >> 10);
                                                                balls[offA + 2] = avx;
                                                                balls[offA + 3] = avy;
                                                                balls[offB + 2] = bvx;
                                                                balls[offB + 3] = bvy;
                                                                // A ball resolves at most one contact per pass. The
                                                                // do/while repeats passes until a pass finds no new
                                                                // contact.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                b++;
                                            }
                                        }

                                        if (passHit == 0)
                                            passHit = hit;
                                        if (anyHit == 0)
                                            anyHit = hit;
                                    }
                                } while (passHit != 0);
                            }

                            if (anyHit != 0)
                            {
                                playSound(20, false);
                            }

                            int[] balls = ballData;
                            for (int off = 0; off < ballDataLength; off += 6)
                            {
                                if (balls[off + 5] < 0)
                                    continue;
                                int x = balls[off];
                                int y = balls[off + 1];

                                // The board is the screen: a ball stops at its edge, wholly inside
                                // (radius 7.5 units = 7680). Positions are centred, which is why the
                                // test uses the absolute value.
                                int edgeX = (ScreenSize.screenWidth << 9) - 7680;
                                int edgeY = (ScreenSize.screenHeight << 9) - 7680;
                                if (Math.abs(x) > edgeX
                                    || Math.abs(y) > edgeY)
                                {
                                    balls[off] = Math.max(-edgeX, Math.min(edgeX, x));
                                    balls[off + 1] = Math.max(-edgeY, Math.min(edgeY, y));
                                    setVelocity(off, 0, 0);
                                }
                            }

                            if (marbleVariant == 3)
                            {
                                int[] positions = ballData;
                                for (int off = 0; off < ballDataLength; off += 6)
                                {
                                    if (positions[off + 5] < 0)
                                        continue;
                                    int dist = approxDistance(positions[off], positions[off + 1]);
                                    // In variant 3, a ball within 22 units of the centre leaves
                                    // play at once.
                                    if (Math.abs(dist) <= 22 << 10)
                                    {
                                        positions[off + 5] = -1;
                                    }
                                }
                            }

                            boolean moving = false;
                            balls = ballData;
                            for (int off = 0; off < ballDataLength; off += 6)
                                if (balls[off + 5] >= 0 && (balls[off + 2] != 0 || balls[off + 3] != 0))
                                {
                                    moving = true;
                                    break;
                                }

                            // all balls at rest: score the shot
                            if (!moving)
                            {
                                if (marbleVariant == 0)
                                {
                                    balls = ballData;
                                    boolean playerOut = false;
                                    boolean opponentOut = false;
                                    for (int off = 0; off < ballDataLength; off += 6)
                                    {
                                        if (balls[off + 5] < 0)
                                            continue;
                                        int x = balls[off];
                                        int y = balls[off + 1];
                                        int dist = approxDistance(x, y);
                                        // A ball stays in play if it is within 100 units on both
                                        // axes and closer than 100 units to the centre. Any other
                                        // ball is out.
                                        if (Math.abs(x >> 10) <= 100 && Math.abs(y >> 10) <= 100 && Math.abs(dist) < 100 << 10)
                                            continue;

                                        if (off != playerBall && off != opponentBall)
                                        {
                                            knockedOutCount++;
                                            balls[off + 5] = -1;
                                        } else if (off == playerBall)
                                            playerOut = true;
                                        else if (off == opponentBall)
                                            opponentOut = true;
                                    }

                                    if (knockedOutCount != 0)
                                    {
                                        // nextMarblePhase 3 means the player just shot. The player's
                                        // out balls go to the opponent if the player's own ball
                                        // also left; otherwise they go to the player. After the
                                        // opponent's shot (nextMarblePhase 1), they go to the
                                        // opponent only if the opponent's ball stayed in.
                                        if (nextMarblePhase == 3)
                                        {
                                            if (playerOut)
                                                opponentScore += knockedOutCount;
                                            else
                                                playerScore += knockedOutCount;
                                        } else
                                            if (nextMarblePhase == 1)
                                            {
                                                if (!opponentOut)
                                                    opponentScore += knockedOutCount;
                                                else
                                                    playerScore += knockedOutCount;
                                            }
                                    }
                                    if (playerOut)
                                    {
                                        spawnPlayerBall(playerBall);
                                        // The player's ball is set up again when it left play, and
                                        // the aim resets to 90 degrees with no turning speed.
                                        aimAngle = 90 << 10;
                                        turnSpeed = 0;
                                    }
                                    if (opponentOut)
                                    {
                                        spawnOpponentBall(opponentBall);
                                    }
                                } else
                                if (marbleVariant != 1 && marbleVariant != 3)
                                {
                                    if (marbleVariant == 2)
                                    {
                                        int[] positions = ballData;
                                        for (int off = 0; off < ballDataLength; off += 6)
                                        {
                                            int side = positions[off + 5];
                                            if (side < 0)
                                                continue;
                                            if (Math.abs(approxDistance(positions[off], positions[off + 1])) >= 100 << 10)
                                            {
                                                // In variant 2, a side-1 ball leaving the 100-unit
                                                // circle scores for the opponent, and a side-2 ball
                                                // scores for the player. Either way the ball leaves
                                                // play.
                                                if (side == 1)
                                                    opponentScore++;
                                                else
                                                if (side == 2)
                                                    playerScore++;
                                                positions[off + 5] = -1;
                                            }
                                        }
                                    }
                                } else
                                {
                                    // rank the balls by distance to the target
                                    balls = ballData;
                                    // Variants 1 and 3 recount both scores from zero after every
                                    // shot. Variant 1 measures from ball 0, variant 3 from the
                                    // centre.
                                    playerScore = 0;
                                    opponentScore = 0;
                                    int originX = 0;
                                    int originY = 0;
                                    if (marbleVariant == 1)
                                    {
                                        originX = balls[0];
                                        originY = balls[1];
                                    }
                                    // sortedData holds (distance, side) pairs, so throwCount must be
                                    // at least the number of side-1 and side-2 balls in play.
                                    int sortedData[] = new int[throwCount << 1];
                                    int filled = 0;
                                    for (int off = 0; off < ballDataLength; off += 6)
                                    {
                                        int side = balls[off + 5];
                                        if (side == 1 || side == 2)
                                        {
                                            int x = balls[off];
                                            int y = balls[off + 1];
                                            if (approxDistance(x, y) >= 100 << 10)
                                                balls[off + 5] = -1;
                                            else
                                            {
                                                sortedData[filled] = approxDistance(x - originX, y - originY);
                                                sortedData[filled + 1] = balls[off + 5];
                                                filled += 2;
                                            }
                                        }
                                    }

                                    int swapped;
                                    // A bubble sort on pairs orders the balls by distance, nearest
                                    // first. The side code is swapped together with its distance.
                                    do
                                    {
                                        swapped = 0;
                                        for (int i = 0; i < filled - 2; i += 2)
                                            if (sortedData[i] > sortedData[i + 2])
                                            {
                                                swapped = 1;
                                                int swapDist = sortedData[i];
                                                sortedData[i] = sortedData[i + 2];
                                                sortedData[i + 2] = swapDist;
                                                int swapSide = sortedData[i + 1];
                                                sortedData[i + 1] = sortedData[i + 3];
                                                sortedData[i + 3] = swapSide;
                                            }

                                    } while (swapped != 0);
                                    // The ball at pair index i scores (filled - i) >> 1, which is
                                    // the number of balls from it to the end. With 3 balls, filled = 6
                                    // and the points are 3, 2 and 1.
                                    for (int i = 0; i < filled; i += 2)
                                        if (sortedData[i + 1] == 1)
                                            playerScore += filled - i >> 1;
                                        else
                                            if (sortedData[i + 1] == 2)
                                                opponentScore += filled - i >> 1;
                                }
                                boolean decided = false;
                                if (marbleVariant == 0)
                                {
                                    // Variant 0 ends at 10 balls scored, or when the lead exceeds
                                    // the balls left. Example: 6 to 1 leaves 3, and a lead of 5 is
                                    // more than 3.
                                    decided = playerScore + opponentScore >= 10;
                                    if (!decided)
                                        decided = Math.abs(playerScore - opponentScore) > 10 - opponentScore - playerScore;
                                } else
                                if (marbleVariant == 1)
                                    decided = throwCount == 8;
                                else if (marbleVariant == 2)
                                    decided = opponentScore >= 4 || playerScore >= 4;
                                else if (marbleVariant == 3)
                                    decided = throwCount == 20;
                                // A decided game goes to phase 5 instead of the next shot.
                                if (decided)
                                    nextMarblePhase = 5;
                                setMarblePhase(nextMarblePhase);
                                return;
                            }
                            break;
                        }

                        case 5 :
                        {
                            if(isKeyPressedOrRepeated(4227072))
                            {
                                int tileType = getCurrentTileType();
                                cellIndex = 0x80000000;
                                selectTargetTile(tileType, true);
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
                    if(isKeyPressedOrRepeated(65536))
                    {
                        resetInputState(0);
                        optionsRow = 0;

                        setState(7);
                    }
                    handleOptionsInput();
                    resetInputState(0);
                    updateFrame();
                    break;
                }

                case 21:
                {
                    if(isKeyPressedOrRepeated(98304))
                    {
                        if(isKeyPressedOrRepeated(32768))
                            optionsRow = 0;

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
                    if(isKeyPressedOrRepeated(65536))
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
                    if(isKeyHeld(32768))
                    {
                        hudImage = null;
                        setState(7);
                        return;
                    }
                    // transformIndex cycles through 0 to 7, wrapping with & 7.
                    if(isKeyHeld(65536))
                        transformIndex = (transformIndex + 1) & 7;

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
                    if(isKeyPressedOrRepeated(65536))
                    {
                        resetInputState(0);
                        setState(7);
                        return;
                    }
                    if(isKeyPressedOrRepeated(1028))
                    {
                        resetInputState(0);
                        // aboutTopLine starts at 1 and moves by one page. With 25 lines and a page of
                        // 10, paging down from 11 stops at 25 - 10 + 1 = 16.
                        if(aboutTopLine > aboutPageLines)
                            aboutTopLine -= aboutPageLines;
                        else
                            aboutTopLine = 1;
                    }
                    if(isKeyPressedOrRepeated(2304))
                    {
                        resetInputState(0);
                        if(aboutTopLine + 2 * aboutPageLines - 1 < aboutLineCount)
                            aboutTopLine += aboutPageLines;
                        else
                            aboutTopLine = aboutLineCount - aboutPageLines + 1;
                    }
                    resetInputState(0);
                    updateFrame();
                    break;
                }

                case 28:
                {
                    if(isKeyPressed(0x8000))
                        fontTestStyle = fontTestStyle != 0 ? 0 : 1;

                    if(isKeyPressed(0x10000))
                    {
                        TextRenderer.setFont(savedFont);
                        setState(fontTestReturnState);
                    }
                    return;
                }

                case 29:
                {
                    if(isKeyPressedOrRepeated(65536))
                    {
                        resetInputState(0);
                        HPHBP_MIDlet.instance.destroyApp(true);
                        return;
                    }
                    if(isKeyPressedOrRepeated(32768))
                    {
                        resetInputState(0);

                        try
                        {
                            ((MIDlet) HPHBP_MIDlet.instance).platformRequest(statusString);
                            HPHBP_MIDlet.instance.destroyApp(true);
                            break;
                        }
                        catch(Exception exception)
                        {
                            return;
                        }
                    }
                    if(isKeyPressedOrRepeated(1028))
                    {
                        resetInputState(0);
                        // statusX is the first line shown. It stays between 1 and statusY -
                        // statusWidth + 1.
                        if(statusX > 1)
                            statusX--;
                    }
                    if(isKeyPressedOrRepeated(2304))
                    {
                        resetInputState(0);
                        if(statusX + statusWidth - 1 < statusY)
                            statusX++;
                    }
                    resetInputState(0);
                    break;
                }

                case 30:
                {
                    if(isKeyPressedOrRepeated(65536))
                    {
                        resetInputState(0);
                        setState(7);
                        return;
                    }
                    if(isKeyPressedOrRepeated(32768))
                    {
                        resetInputState(0);
                        try
                        {
                            System.out.println((new StringBuffer()).append("link: ").append(scoreString).toString());
                            ((MIDlet) HPHBP_MIDlet.instance).platformRequest(scoreString);
                            HPHBP_MIDlet.instance.destroyApp(true);
                            break;
                        }
                        catch(Exception exception)
                        {
                            return;
                        }
                    }
                    if(isKeyPressedOrRepeated(1028))
                    {
                        resetInputState(0);
                        if(scoreX > 1)
                            scoreX--;
                    }
                    if(isKeyPressedOrRepeated(2304))
                    {
                        resetInputState(0);
                        // scoreX is the first line shown. It stays between 1 and scoreY -
                        // scoreWidth + 1.
                        if(scoreX + scoreWidth - 1 < scoreY)
                            scoreX++;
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

    /**
     * This canvas paints whichever screen currentState selects. All of its state is static, so the
     * game uses one instance.
     */


    /**
     * This clears the whole screen black through backBufferGraphics rather than through a paint
     * target.
     */
    private static void clearScreen() {
        backBufferGraphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        backBufferGraphics.setColor(0);
        backBufferGraphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * Being synchronized keeps painting from overlapping other synchronized methods of this
     * canvas.
     */
    public final synchronized void paint(Graphics graphics) {
        // The game thread draws each frame into GameCanvas's off-screen buffer and flushes it; a
        // host that shows flushed frames through paint gets that buffer when no frame is pending.
        if (!drawing) {
            super.paint(graphics);
        }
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
        // frameGraphics points at the paint target only while this method runs and is reset to null
        // at the end.
        frameGraphics = target;
        // Once the played minutes reach the limit, switch to state 29 for good
        if(currentState != 11 && loadStep >= baseResource && currentState != 29) {
            releaseMemory();
            readBuyUri();
            playSound(5, true);
            setState(29);
        }
        TextRenderer.setGraphics(target);
        Sprite.bindGraphics(target);
        try {
            switch(currentState) {
            case 0:
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                break;
            case 1:
            case 2:
            case 3:
                target.drawImage(backBuffer, 0, 0, 0);
                break;
            case 4:
            case 20:
                paintMenuScreen(target);
                break;
            case 5:
                if (loadProgress >= 1)
                    paintLoadingScreen(target);
                break;
            case 6:
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                TextRenderer.setFont(titleStyle);
                drawTextById(263, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, 3);
                TextRenderer.setFont(fontHandle);
                drawTextById(20, 0, ScreenSize.screenHeight, 36);
                drawTextById(21, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
                break;
            case 7: {
                drawHud(target);
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                // On screens taller than the content area, the strip below contentHeight is filled
                // black.
                if (ScreenSize.screenHeight > ScreenSize.contentHeight) {
                    target.setColor(0);
                    target.fillRect(0, ScreenSize.contentHeight, ScreenSize.screenWidth, ScreenSize.screenHeight - ScreenSize.contentHeight);
                }
                sprites[79].drawFrame(0, 0, 0, 0);
                // Frame 0 is always drawn first. A non-negative languageIndex adds frame languageIndex + 1
                // over it, and a negative one repeats frame 0.
                sprites[79].drawFrame(languageIndex >= 0 ? languageIndex + 1 : 0, 0, 0, 0);
                TextRenderer.setFont(fontHandle);
                short[] entries = menuEntries[menuSelection[stackPtr]];
                // The panel width comes from the widest entry. Half of it, centerX, is the centre x for
                // the title and the rows.
                int menuWidth = measureMaxWidth(entries);
                TextRenderer.setFont(titleStyle);
                int centerX = menuWidth >> 1;
                int rowY = 116;
                Sprite menuIcons = sprites[2];
                fillArgbRect(target, -1442840576, 0, 136, menuWidth, 164);
                menuIcons.drawFrame(22, 132, 136, 1);
                menuIcons.drawFrame(22, 132, 299, 1);
                drawTextById(menuTitleTexts[menuSelection[stackPtr]], centerX + 2, 116, 1);
                rowY += 30;
                TextRenderer.setFont(fontHandle);
                int selectedRow = selectedItems[stackPtr];
                rowY += 10;
                for (int row = 0; row < entries.length; row++) {
                    short itemText = entries[row];
                    // Negative ids are placeholders. Id 225 is hidden while the timer is disabled,
                    // and 228 when inputPhaseA is -1 and inputPhaseB is 1. Skipped rows do not
                    // advance rowY, so later rows close the gap.
                    if (itemText < 0 || (itemText == 225 && !gameTimer.isEnabled()) || (itemText == 228 && inputPhaseA == -1 && inputPhaseB == 1))
                        continue;
                    // The selected row is drawn with highlightFont, and fontHandle is restored
                    // before the next row. The striped overlay applies only to rows that are not
                    // selected.
                    if (row == selectedRow) {
                        TextRenderer.setFont(highlightFont);
                        drawTextById(itemText, centerX, rowY, 1);
                        TextRenderer.setFont(fontHandle);
                        rowY += 20;
                        continue;
                    }
                    drawTextById(itemText, centerX, rowY, 1);
                    if(isFlagClear(itemText)) {
                        fillArgbRect(target, Integer.MIN_VALUE, 0, rowY, menuWidth, 20);
                    }
                    rowY += 20;
                }

                short leftLabel;
                // softKeyActions holds two entries per menu: index 2n is the left label and 2n+1 the
                // right. A value of zero or less means no label. Menu 3, for example, uses indices
                // 6 and 7.
                if ((leftLabel = softKeyActions[menuSelection[stackPtr] << 1]) > 0)
                    drawTextById(leftLabel, 0, ScreenSize.screenHeight, 36);
                short rightLabel;
                if ((rightLabel = softKeyActions[(menuSelection[stackPtr] << 1) + 1]) > 0)
                    drawTextById(rightLabel, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
                break;
            }
            case 8:
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                TextRenderer.setFont(fontHandle);
                drawWrappedText(221, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, ScreenSize.screenWidth - 4, 3);
                drawTextById(20, 0, ScreenSize.screenHeight, 36);
                drawTextById(21, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
                break;

            case 9:
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                TextRenderer.setFont(fontHandle);
                drawTextById(248, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, 3);
                drawTextById(20, 0, ScreenSize.screenHeight, 36);
                drawTextById(21, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
                break;

            case 10: {
                Sprite menuIcons = sprites[2];
                target.setColor(0);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                TextRenderer.setFont(titleStyle);
                drawTextById(chapterTitle, ScreenSize.screenWidth >> 1, 30, 1);
                int lineHeight = TextRenderer.getLineHeight();
                menuIcons.drawFrame(10, ScreenSize.screenWidth >> 1, lineHeight + 30, 0);
                TextRenderer.setFont(fontHandle);
                short lineCount = mainLabelText[0];
                // mainLabelText[0] holds the line count and text starts at index 1. Page p therefore
                // begins at line 1 + p * hintLinesPerPage, and at most hintLinesPerPage lines are drawn.
                int pageLines = Math.min(hintLinesPerPage, (lineCount - (hintPage * hintLinesPerPage)) + 1);
                TextRenderer.drawLines(mainLabel, mainLabelText, 1 + (hintPage * hintLinesPerPage), pageLines, ScreenSize.screenWidth >> 1, 60, 1);
                drawTextById(228, 1, ScreenSize.screenHeight, 36);
                break;
            }

            case 11:
                paintLoadingScreen(target);
                break;

            case 13:
                // Accumulate play time: seconds in colorAlt, minutes in loadStep
                if (startTime > 0L)
                    elapsedMillis += System.currentTimeMillis() - startTime;
                // Elapsed time is reset to zero rather than reduced by 1000, so milliseconds past
                // the second are dropped and the clock advances at most one second per painted
                // frame.
                if (elapsedMillis >= 1000L) {
                    colorAlt++;
                    elapsedMillis = 0L;
                }
                if (colorAlt >= 60) {
                    loadStep++;
                    colorAlt = 0;
                }
                // startTime is refreshed on every frame, so each paint adds only the gap since the
                // previous stamp. While startTime is still 0 nothing is added.
                startTime = System.currentTimeMillis();
                drawHud(target);
                break;

            case 14:
                drawHud(target);
                break;

            case 15:
                drawHud(target);
                break;

            case 16: {
                drawHud(target);
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                fillArgbRect(target, -1610612736, 0, 0, ScreenSize.screenWidth, 88);
                fillArgbRect(target, -1610612736, 0, PanelLayout.lowerPanelY, ScreenSize.screenWidth, 88);
                TextRenderer.setFont(titleStyle);
                Sprite menuIcons = sprites[2];
                menuIcons.drawFrame(10, ScreenSize.screenWidth >> 1, 88, 0);
                int lastNameText = speakerNameText(opponentCharacter);
                if (lastNameText != Integer.MIN_VALUE)
                    drawTextById(lastNameText, 7, 88, 36);
                int lastPortrait = toSpriteIndex(opponentCharacter);
                if (lastPortrait != Integer.MIN_VALUE)
                    menuIcons.drawFrameAnchored(lastPortrait, PanelLayout.panelWidth, 87 - TextRenderer.getLineHeight(), 0, 34);
                int leftX = 160;
                int leftPiece = 0;
                // The left row is stacked leftward from x = 160 in 20-pixel steps. With opponentPairCount
                // 3, pieces sit at 160, 140 and 120.
                while (leftPiece < opponentPairCount) {
                    drawCard(leftX, 15, opponentPairs[leftPiece], true);
                    leftPiece++;
                    leftX -= 20;
                }
                menuIcons.drawFrame(10, ScreenSize.screenWidth >> 1, PanelLayout.lowerPanelY, 0);
                int bonusNameText = speakerNameText(playerCharacter);
                if (bonusNameText != Integer.MIN_VALUE)
                    drawTextById(bonusNameText, ScreenSize.screenWidth - 14, PanelLayout.lowerPanelY + 2, 8);
                int bonusPortrait = toSpriteIndex(playerCharacter);
                if (bonusPortrait != Integer.MIN_VALUE)
                    menuIcons.drawFrameAnchored(bonusPortrait, 0, PanelLayout.lowerPortraitBottom, 0, 32);
                // The right row is stacked rightward from x = 80 in 20-pixel steps. This mirrors
                // the left row.
                int rightX = 80;
                int rightPiece = 0;
                while (rightPiece < playerPairCount) {
                    drawCard(rightX, ButtonLayout.playerPairsY, playerPairs[rightPiece], true);
                    rightPiece++;
                    rightX += 20;
                }

                switch (gameState) {
                case 0:
                    int leftLaneTop = drawFaceDownPile(target, currentCard);
                    int rightLaneTop = drawFaceUpPile(target, currentCard);
                    // interpolate writes lerpX and lerpY, and the drawCard call reads them
                    // straight afterwards.
                    interpolate(ButtonLayout.faceDownPileX, ButtonLayout.faceUpPileX, leftLaneTop, rightLaneTop, 5);
                    drawCard(lerpX, lerpY, deckCards[currentCard], false);
                    break;

                case 1:
                    leftLaneTop = drawFaceDownPile(target, currentCard);
                    // Here the face-up pile shows the entry after currentCard.
                    rightLaneTop = drawFaceUpPile(target, currentCard + 1);
                    break;

                case 2:
                case 3:
                    leftLaneTop = drawFaceDownPile(target, currentCard);
                    rightLaneTop = drawFaceUpPile(target, currentCard);
                    interpolate(ButtonLayout.faceUpPileX, ButtonLayout.snapCardX, rightLaneTop, rightLaneTop, 5);
                    drawCard(lerpX, lerpY, deckCards[currentCard], true);
                    if (gameState == 2)
                        drawTextById(113, ButtonLayout.halfWidth, 59, 3);
                    else
                        drawTextById(113, ButtonLayout.halfWidthAlt, ButtonLayout.footerY, 3);
                    break;

                case 4:
                    leftLaneTop = drawFaceDownPile(target, currentCard);
                    rightLaneTop = drawFaceUpPile(target, currentCard - 1);
                    // randomInt(4) is drawn again on every frame, so both pieces shake while this
                    // phase lasts.
                    drawCard(ButtonLayout.faceUpPileX + randomInt(4), rightLaneTop + randomInt(4), deckCards[currentCard - 1], true);
                    drawCard(ButtonLayout.snapCardX + randomInt(4), (rightLaneTop + randomInt(4)) - 3, deckCards[currentCard], true);
                    break;

                case 5:
                    leftLaneTop = drawFaceDownPile(target, currentCard);
                    rightLaneTop = drawFaceUpPile(target, currentCard - 1);
                    // The targets are the next free slots, 80 + 20 * hits on the right row and 160
                    // - 20 * opponentPairCount on the left row. They match the x values the loops above
                    // will use once the counts grow.
                    interpolate(ButtonLayout.faceUpPileX, 80 + (20 * playerPairCount), rightLaneTop, ButtonLayout.playerPairsY, 10);
                    drawCard(lerpX, lerpY, deckCards[currentCard - 1], true);
                    interpolate(ButtonLayout.snapCardX, 80 + (20 * playerPairCount), rightLaneTop - 3, ButtonLayout.playerPairsY, 10);
                    drawCard(lerpX, lerpY, deckCards[currentCard], true);
                    break;

                case 6:
                    leftLaneTop = drawFaceDownPile(target, currentCard);
                    rightLaneTop = drawFaceUpPile(target, currentCard - 1);
                    interpolate(ButtonLayout.faceUpPileX, 160 - (20 * opponentPairCount), rightLaneTop, 15, 10);
                    drawCard(lerpX, lerpY, deckCards[currentCard - 1], true);
                    interpolate(ButtonLayout.snapCardX, 160 - (20 * opponentPairCount), rightLaneTop - 3, 15, 10);
                    drawCard(lerpX, lerpY, deckCards[currentCard], true);
                    break;

                case 7:
                    rightLaneTop = drawFaceUpPile(target, deckSize);
                    target.setColor(0xff000000);
                    target.fillRect(0, 88 + 1, ScreenSize.screenWidth, PanelLayout.lowerPanelY - 88 - 1);
                    // Equal counts show text 115. Otherwise the label is taken from playerCharacter
                    // when opponentPairCount <= hits, and from opponentCharacter otherwise.
                    if (opponentPairCount == playerPairCount) {
                        drawWrappedText(115, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, (ScreenSize.screenWidth << 2) / 5, 3);
                    } else {
                        // overlayLabel is a shared buffer that is overwritten on every frame before it is
                        // appended to text 114.
                        TextRenderer.loadText(speakerNameText(opponentPairCount <= playerPairCount ? playerCharacter : opponentCharacter), overlayLabel);
                        Label message = TextRenderer.loadText(114, new Label()).appendText(overlayLabel);
                        // The wrapped result keeps the line count at index 0 and lines from index
                        // 1, so drawing starts at 1 for lines[0] lines.
                        short lines[] = TextRenderer.wrapText(message, null, (ScreenSize.screenWidth << 2) / 5, (short)124);
                        TextRenderer.drawLines(message, lines, 1, lines[0], ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, 3);
                    }
                    TextRenderer.setFont(fontHandle);
                    drawTextById(228, 1, ScreenSize.screenHeight - TextRenderer.getLineHeight(), 4);
                    break;

                }

                // Phase 7 draws its own key label higher up, so the standard label is skipped
                // there.
                if (gameState != 7) {
                    TextRenderer.setFont(fontHandle);
                    drawTextById(283, 1, ScreenSize.screenHeight, 36);
                }
                break;
            }

            case 17: {
                drawHud(target);
                TextRenderer.setFont(fontHandle);
                Label message = TextRenderer.loadText(116, new Label()).appendInt(pairsScore);
                TextRenderer.drawText(message, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
                if (gameState == 4) {
                    TextRenderer.setFont(titleStyle);
                    drawWrappedText(257, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, (ScreenSize.screenWidth << 2) / 5, 3);
                    TextRenderer.setFont(fontHandle);
                    drawTextById(228, 1, ScreenSize.screenHeight, 36);
                } else if (gameState == 5) {
                    TextRenderer.setFont(titleStyle);
                    drawWrappedText(117, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, (ScreenSize.screenWidth << 2) / 5, 3);
                    TextRenderer.setFont(fontHandle);
                    drawTextById(228, 1, ScreenSize.screenHeight, 36);
                } else {
                    TextRenderer.setFont(fontHandle);
                    drawTextById(283, 1, ScreenSize.screenHeight, 36);
                }
                break;
            }

            case 18: {
                // This is the same play-time accounting as state 13, so the trial minutes also
                // grow during this state.
                if (startTime > 0L)
                    elapsedMillis += System.currentTimeMillis() - startTime;
                if (elapsedMillis >= 1000L) {
                    colorAlt++;
                    elapsedMillis = 0L;
                }
                if (colorAlt >= 60) {
                    loadStep++;
                    colorAlt = 0;
                }
                startTime = System.currentTimeMillis();
                drawHud(target);
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                switch (gameState) {
                case 1:
                case 2:
                case 3:
                case 4:
                    paintMarbleGame(target);
                    TextRenderer.setFont(fontHandle);
                    drawTextById(283, 2, ScreenSize.screenHeight, 36);
                    break;

                case 5:
                    paintMarbleGame(target);
                    Sprite menuIcons = sprites[2];
                    TextRenderer.setFont(titleStyle);
                    target.setColor(0);
                    target.fillRect(0, (ScreenSize.screenHeight >> 1) - 35, ScreenSize.screenWidth, 70);
                    menuIcons.drawFrame(10, ScreenSize.screenWidth >> 1, (ScreenSize.screenHeight >> 1) - 35, 0);
                    menuIcons.drawFrame(10, ScreenSize.screenWidth >> 1, (ScreenSize.screenHeight >> 1) + 35, 0);
                    if (playerScore == opponentScore) {
                        drawWrappedText(115, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, (ScreenSize.screenWidth << 2) / 5, 3);
                    } else {
                        // The comparison here runs the other way from phase 7 of state 16:
                        // opponentCharacter is used when playerScore <= opponentScore.
                        TextRenderer.loadText(speakerNameText(playerScore <= opponentScore ? opponentCharacter : playerCharacter), overlayLabel);
                        Label message = TextRenderer.loadText(114, new Label()).appendText(overlayLabel);
                        short lines[] = TextRenderer.wrapText(message, null, (ScreenSize.screenWidth << 2) / 5, (short)124);
                        TextRenderer.drawLines(message, lines, 1, lines[0], ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, 3);
                    }
                    TextRenderer.setFont(fontHandle);
                    drawTextById(228, 1, ScreenSize.screenHeight - TextRenderer.getLineHeight(), 4);
                    break;
                }
                break;
            }

            case 19: {
                drawHud(target);
                if (ScreenSize.screenHeight > ScreenSize.contentHeight) {
                    target.setColor(0);
                    target.fillRect(0, ScreenSize.contentHeight, ScreenSize.screenWidth, ScreenSize.screenHeight - ScreenSize.contentHeight);
                }
                TextRenderer.setFont(fontHandle);
                int menuWidth = measureMaxWidth(optionTexts);
                sprites[79].drawFrame(0, 0, 0, 0);
                sprites[79].drawFrame(languageIndex >= 0 ? languageIndex + 1 : 0, 0, 0, 0);
                Sprite menuIcons = sprites[2];
                int centerX = menuWidth >> 1;
                fillArgbRect(target, -1442840576, 0, 136, menuWidth, 164);
                menuIcons.drawFrame(22, 132, 136, 1);
                menuIcons.drawFrame(22, 132, 299, 1);
                TextRenderer.setFont(titleStyle);
                drawTextById(222, centerX, 116, 1);
                drawOptions(target, centerX, 116);
                break;
            }

            case 21:
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                int titleX = ScreenSize.screenWidth >> 1;
                TextRenderer.setFont(titleStyle);
                drawTextById(255, titleX, 20, 1);
                TextRenderer.setFont(fontHandle);
                drawTextById(248, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, 3);
                drawTextById(20, 0, ScreenSize.screenHeight, 36);
                drawTextById(21, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
                break;

            case 22:
                gameTimer.draw(target);
                break;

            case 23:
                drawHud(target);
                drawHelp(target);
                break;

            case 24:
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0xff00ff);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight - 20);
                target.setColor(0);
                target.fillRect(0, ScreenSize.screenHeight - 20, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setFont(Font.getFont(0, 0, 16));
                target.setColor(0xffffff);
                target.drawString("BACK", 2, ScreenSize.screenHeight - 2, 36);
                target.drawString("NEXT", ScreenSize.screenWidth - 2, ScreenSize.screenHeight - 2, 40);
                int centerX = ScreenSize.screenWidth / 2;
                int centerY = ScreenSize.screenHeight / 2;
                target.setColor(0xffff);
                target.drawLine(centerX - 40, centerY, centerX + 40, centerY);
                target.drawLine(centerX, centerY - 40, centerX, centerY + 40);
                target.drawRegion(null, 0, 0, 30, 40, Sprite.midpTransforms[transformIndex], centerX, centerY, 0);
                target.drawString((new StringBuffer()).append("").append(transformIndex).toString(), centerX - 30, centerY + 40, 0);
                // The image bank is bound again before sprite drawing in this state.
                Sprite.bindGraphics(target);
                sprites[1].drawFrame(0, centerX, centerY, transformIndex);
                sprites[1].measureFrame(0, centerX, centerY, transformIndex);
                // measureFrame leaves the frame extent in Sprite.bounds as left, top, right and
                // bottom. The box width and height are their differences.
                int bounds[] = Sprite.bounds;
                target.setColor(65280);
                target.drawRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                break;

            case 27: {
                drawHud(target);
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                fillArgbRect(target, -1610612736, 0, RowMetrics.listTop - 2, ScreenSize.screenWidth, 204);
                Sprite menuIcons = sprites[2];
                menuIcons.drawFrame(10, ScreenSize.screenWidth >> 1, RowMetrics.listTop - 2, 0);
                menuIcons.drawFrame(10, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 200 + 2, 0);
                TextRenderer.setFont(titleStyle);
                drawTextById(224, ScreenSize.screenWidth >> 1, RowMetrics.listTop - 15, 1);
                // Rows are 1-based, so the up arrow appears once the first visible row is past row
                // 1.
                if (aboutTopLine > 1)
                    menuIcons.drawFrame(6, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 2, 0);
                // The down arrow appears while the last visible row, aboutTopLine + aboutPageLines -
                // 1, is below aboutLineCount. With aboutTopLine 5, aboutPageLines 8 and aboutLineCount 20, the
                // last row is 12, so the arrow shows.
                if (aboutTopLine + aboutPageLines - 1 < aboutLineCount)
                    menuIcons.drawFrame(8, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 200 - 2, 0);
                TextRenderer.setFont(fontHandle);
                TextRenderer.drawLines(aboutLabel, aboutLines, aboutTopLine, aboutPageLines, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 15, 1);
                drawTextById(249, ScreenSize.screenWidth, ScreenSize.screenHeight - TextRenderer.getLineHeight(), 8);
                break;
            }

            case 28:
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0xffffff);
                TextRenderer.setFont(fontTestStyle != 0 ? titleStyle : fontHandle);
                TextRenderer.setGraphics(target);
                target.drawLine(0, 1, ScreenSize.screenWidth, 1);
                drawWrappedText(fontTestText, 2, 2, ScreenSize.screenWidth, 20);
                target.setFont(Font.getFont(0, 0, 8));
                target.drawString((new StringBuffer()).append("FONT: ").append(fontTestStyle).toString(), 2, ScreenSize.screenHeight, 36);
                target.drawString("BACK", ScreenSize.screenWidth - 2, ScreenSize.screenHeight, 40);
                break;

            case 29: {
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                drawTextById(117, ScreenSize.screenWidth >> 1, RowMetrics.listTop - 15, 1);
                Sprite menuIcons = sprites[2];
                // The scroll arrows follow the same 1-based rule as state 27, using statusX,
                // statusWidth and statusY.
                if (statusX > 1)
                    menuIcons.drawFrame(6, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 2, 0);
                if (statusX + statusWidth - 1 < statusY)
                    menuIcons.drawFrame(6, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 200 - 2, 2);
                TextRenderer.drawLines(statusLabel, statusText, statusX, statusWidth, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 15, 1);
                drawTextById(322, 0, ScreenSize.screenHeight - TextRenderer.getLineHeight(), 4);
                drawTextById(226, ScreenSize.screenWidth, ScreenSize.screenHeight - TextRenderer.getLineHeight(), 8);
                break;
            }

            case 30: {
                target.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                target.setColor(0);
                target.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                drawTextById(319, ScreenSize.screenWidth >> 1, RowMetrics.listTop - 15, 1);
                Sprite menuIcons = sprites[2];
                // The scroll arrows follow the same 1-based rule, using scoreX, scoreWidth and
                // scoreY.
                if (scoreX > 1)
                    menuIcons.drawFrame(6, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 2, 0);
                if (scoreX + scoreWidth - 1 < scoreY)
                    menuIcons.drawFrame(6, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 200 - 2, 2);
                TextRenderer.drawLines(scoreLabel, scoreText, scoreX, scoreWidth, ScreenSize.screenWidth >> 1, RowMetrics.listTop + 15, 1);
                drawTextById(322, 0, ScreenSize.screenHeight - TextRenderer.getLineHeight(), 4);
                drawTextById(249, ScreenSize.screenWidth, ScreenSize.screenHeight - TextRenderer.getLineHeight(), 8);
                break;
            }
            }
        } catch(Exception exception) {}
        drawCheatOverlay(target);
        frameGraphics = null;
    }



    // A negative slot means reading straight from the open resource stream.
    public static void selectSlot(int slot) {
        // Reselecting the current slot returns early, so its position is not saved again.
        if (slot == currentSlot) {
            return;
        }
        // The outgoing slot's buffer and position are saved, so a later selectSlot resumes where
        // reading stopped.
        if (currentSlot >= 0) {
            slotBuffers[currentSlot] = readBuffer;
            slotPositions[currentSlot] = readPosition;
        }
        if (slot < 0) {
            readBuffer = null;
            readPosition = 0;
        } else {
            readBuffer = slotBuffers[slot];
            readPosition = slotPositions[slot];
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
            resourceOffsets = new int[count + 1];
            if (count > 0) {
                resourceData = new byte[count][];
            }
            // Example header: count 3, sizeBytes 2 and sizes 10, 20, 5 give resourceOffsets 8, 18,
            // 38, 43, and getEntrySize(1) is 20.
            int offset = 2 + (count << 1);
            streamPosition = offset;
            currentEntry = 0;
            resourceOffsets[0] = offset;
            for (int i = 1; i <= count; i++) {
                int size = resourceStream.read();
                if (sizeBytes > 1) {
                    size |= (resourceStream.read() & 0xff) << 8;
                }
                if (sizeBytes > 2) {
                    size |= (resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24;
                }
                offset += size;
                resourceOffsets[i] = offset;
            }
            // Mode 1 preloads every entry into resourceData. Mode 3 leaves the stream open for
            // seekEntry, and every other mode closes it. The return is 0 on success and -1 on any
            // exception.
            if (mode == 1) {
                for (int i = 0; i < count; i++) {
                    resourceData[i] = readBytes(getEntrySize(i), (byte[]) null, 0);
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
            resourceOffsets = null;
            resourceData = null;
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
        return resourceOffsets[index + 1] - resourceOffsets[index];
    }

    private static void seekEntry(int index) throws IOException {
        // streamPosition counts the bytes consumed by the read methods, so the skip is the gap up
        // to the entry start.
        int skip = resourceOffsets[index] - streamPosition;
        streamPosition = resourceOffsets[index];
        skipInput(skip);
        currentEntry = index;
    }

    // InputStream.skip may stop short of the count, so it is repeated until count bytes are passed
    // or it moves no further.
    private static void skipInput(int count) throws IOException {
        for (int skipped; count > 0 && (skipped = (int) resourceStream.skip(count)) > 0; count -= skipped) {
        }
    }

    public static byte readByte() {
        try {
            if (currentSlot < 0) {
                // Every stream read advances streamPosition by the bytes it takes, which keeps
                // seekEntry's arithmetic valid.
                streamPosition++;
                return (byte) resourceStream.read();
            }
            return readBuffer[readPosition++];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void writeByte(byte value) {
        readBuffer[readPosition++] = value;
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
            int value = readBuffer[readPosition++] & 0xff;
            value |= (readBuffer[readPosition++] & 0xff) << 8;
            return (short) value;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void writeShort(short value) {
        readBuffer[readPosition++] = (byte) value;
        readBuffer[readPosition++] = (byte) (value >> 8);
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
            value = readBuffer[readPosition++] & 0xff;
            value |= (readBuffer[readPosition++] & 0xff) << 8;
            value |= (readBuffer[readPosition++] & 0xff) << 16;
            value |= (readBuffer[readPosition++] & 0xff) << 24;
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
                    System.arraycopy(readBuffer, readPosition, buffer, 0, length);
                    readPosition += length;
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
            slotBuffers[currentSlot] = readBuffer;
            slotPositions[currentSlot] = readPosition;
        }
        slotBuffers[slot] = buffer;
        slotPositions[slot] = 0;
        readBuffer = buffer;
        readPosition = 0;
        currentSlot = slot;
    }

    public static void releaseSlot() {
        // Drops the current slot's buffer and saved position. currentSlot itself is left as it is.
        slotBuffers[currentSlot] = null;
        slotPositions[currentSlot] = 0;
        readBuffer = null;
        readPosition = 0;
    }

    // The tile buffer is a ring: tileCursorX/Y is the buffer cell that holds map tile mapOriginX/Y.
    private static void scrollBuffer() {
        // The X pass runs before the Y pass. redrawRows reads tileCursorX and mapOriginX, so rows
        // exposed by a vertical move are drawn with the new horizontal mapping, which covers the
        // newly exposed corner. redrawColumns reads the Y mapping, which has not moved yet.
        if (!tileRebuildPending) {
            // offsetX is the camera position relative to the left edge of the buffered area. A
            // negative value needs ceil(-offsetX/40) new columns: -1 gives 1, -40 gives 1 and -41
            // gives 2.
            int offsetX = scrollOffsetX - mapOriginX * 40;
            if (offsetX < 0) {
                int columns = (39 - offsetX) / 40;
                // A jump of a whole buffer width or more would repaint every cell anyway, so the
                // full rebuild below is used instead.
                if (columns >= tileColumns) {
                    tileRebuildPending = true;
                } else {
                    tileCursorX -= columns;
                    mapOriginX -= columns;
                    // The step has crossed cell 0, so the new tiles split around the ring. With
                    // tileColumns 8, tileCursorX 1 and 3 columns, tileCursorX becomes -2 and
                    // wrapped is 1. Cell 0 gets tile mapOriginX+2, and cells 6 and 7 get
                    // mapOriginX and mapOriginX+1.
                    if (tileCursorX < 0) {
                        int wrapped = columns + tileCursorX;
                        if (wrapped != 0) {
                            redrawColumns(0, wrapped, mapOriginX - tileCursorX);
                        }
                        tileCursorX += tileColumns;
                        redrawColumns(tileCursorX, columns - wrapped, mapOriginX);
                    } else {
                        redrawColumns(tileCursorX, columns, mapOriginX);
                    }
                }
            } else if (offsetX > tileAreaWidth - ScreenSize.viewWidth) {
                // The right edge of the view has passed the buffer's right edge. With tileAreaWidth
                // - viewWidth at 80, an offsetX of 81 needs one column and 121 needs two.
                int columns = (offsetX - (tileAreaWidth - ScreenSize.viewWidth) + 39) / 40;
                if (columns >= tileColumns) {
                    tileRebuildPending = true;
                } else {
                    // New columns are the tiles just past the old right edge, from mapOriginX +
                    // tileColumns on. With tileColumns 8, tileCursorX 6 and 3 columns, overflow
                    // is 1. Cells 6 and 7 get tiles T+8 and T+9, and cell 0 gets T+10.
                    int overflow = tileCursorX + columns - tileColumns;
                    if (overflow >= 0) {
                        redrawColumns(tileCursorX, tileColumns - tileCursorX, mapOriginX + tileColumns);
                        if (overflow != 0) {
                            redrawColumns(0, overflow, mapOriginX + tileColumns + tileColumns - tileCursorX);
                        }
                        tileCursorX = overflow;
                    } else {
                        redrawColumns(tileCursorX, columns, mapOriginX + tileColumns);
                        tileCursorX += columns;
                    }
                    mapOriginX += columns;
                }
            }
        }
        if (!tileRebuildPending) {
            int offsetY = scrollOffsetY - mapOriginY * 40;
            if (offsetY < 0) {
                int rows = (39 - offsetY) / 40;
                if (rows >= tileRows) {
                    tileRebuildPending = true;
                } else {
                    tileCursorY -= rows;
                    mapOriginY -= rows;
                    if (tileCursorY < 0) {
                        int wrapped = rows + tileCursorY;
                        if (wrapped != 0) {
                            redrawRows(0, wrapped, mapOriginY - tileCursorY);
                        }
                        tileCursorY += tileRows;
                        redrawRows(tileCursorY, rows - wrapped, mapOriginY);
                    } else {
                        redrawRows(tileCursorY, rows, mapOriginY);
                    }
                }
            } else if (offsetY > tileAreaHeight - ScreenSize.viewHeight) {
                int rows = (offsetY - (tileAreaHeight - ScreenSize.viewHeight) + 39) / 40;
                if (rows >= tileRows) {
                    tileRebuildPending = true;
                } else {
                    int overflow = tileCursorY + rows - tileRows;
                    if (overflow >= 0) {
                        redrawRows(tileCursorY, tileRows - tileCursorY, mapOriginY + tileRows);
                        if (overflow != 0) {
                            redrawRows(0, overflow, mapOriginY + tileRows + tileRows - tileCursorY);
                        }
                        tileCursorY = overflow;
                    } else {
                        redrawRows(tileCursorY, rows, mapOriginY + tileRows);
                        tileCursorY += rows;
                    }
                    mapOriginY += rows;
                }
            }
        }
        // On rebuild the buffer origin is clamped so the buffer does not run past the right or
        // bottom of the map. The wrap resets to 0, so cell i again holds tile mapOriginX + i.
        if (tileRebuildPending) {
            tileRebuildPending = false;
            mapOriginX = scrollOffsetX / 40;
            if (mapOriginX > mapCols - tileColumns) mapOriginX = mapCols - tileColumns;
            mapOriginY = scrollOffsetY / 40;
            if (mapOriginY > mapRows - tileRows) mapOriginY = mapRows - tileRows;
            tileCursorX = 0;
            tileCursorY = 0;
            drawTiles(0, 0, tileColumns, tileRows, mapOriginX, mapOriginY);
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
        if (firstColumn < mapOriginX) firstColumn = mapOriginX;
        if (endColumn > mapOriginX + tileColumns) endColumn = mapOriginX + tileColumns;
        if (endColumn - firstColumn <= 0) return;
        if (firstRow < mapOriginY) firstRow = mapOriginY;
        if (endRow > mapOriginY + tileRows) endRow = mapOriginY + tileRows;
        if (endRow - firstRow <= 0) return;
        // slotX is the ring cell of firstColumn and can run past tileColumns. The head part runs
        // from slotX to the end of the ring, and the tail part continues from wrappedSlotX. With
        // tileColumns 8, tileCursorX 6, mapOriginX 10 and columns 11 to 13, cell 7 gets tile 11
        // and cells 0 and 1 get tiles 12 and 13.
        int slotX = firstColumn + tileCursorX - mapOriginX;
        int wrappedSlotX = slotX - tileColumns;
        if (wrappedSlotX < 0) wrappedSlotX = 0;
        int columns = endColumn - firstColumn;
        int headColumns = tileColumns - slotX;
        if (headColumns > columns) headColumns = columns;
        int tailColumns = columns - headColumns;
        // headColumns goes negative when firstColumn already lies in the wrapped part. The tail
        // would then exceed columns, so it is held to columns and tailColumn becomes firstColumn.
        if (tailColumns > columns) tailColumns = columns;
        int tailColumn = firstColumn + columns - tailColumns;
        int slotY = firstRow + tileCursorY - mapOriginY;
        int wrappedSlotY = slotY - tileRows;
        if (wrappedSlotY < 0) wrappedSlotY = 0;
        int rows = endRow - firstRow;
        int headRows = tileRows - slotY;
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
        // The Y wrap splits a buffer column. Cells 0 to tileCursorY-1 hold the lower tiles, from
        // mapOriginY + tileRows - tileCursorY on, and the remaining cells hold tiles from
        // mapOriginY.
        if (tileCursorY > 0) {
            drawTiles(slotColumn, 0, count, tileCursorY, tileColumn, mapOriginY + tileRows - tileCursorY);
            drawTiles(slotColumn, tileCursorY, count, tileRows - tileCursorY, tileColumn, mapOriginY);
            return;
        }
        drawTiles(slotColumn, 0, count, tileRows, tileColumn, mapOriginY);
    }

    private static void redrawRows(int slotRow, int count, int tileRow) {
        // The same split as redrawColumns, with the X wrap dividing a buffer row.
        if (tileCursorX > 0) {
            drawTiles(0, slotRow, tileCursorX, count, mapOriginX + tileColumns - tileCursorX, tileRow);
            drawTiles(tileCursorX, slotRow, tileColumns - tileCursorX, count, mapOriginX, tileRow);
            return;
        }
        drawTiles(0, slotRow, tileColumns, count, mapOriginX, tileRow);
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
        // overlay layer starts at ambientColor, and both are then combined into blockPixels.
        fillIntArray(blockPixels, 0);
        Sprite.renderMode = 3;
        Sprite.setTarget(blockPixels, width);
        Sprite.setClip(0, 0, width, height);
        int mapIndex = tileX + tileY * mapCols;
        if (columns == 1) {
            for (int y = 0; y < height; y += 40) {
                drawTile(mapIndex, 0, y);
                mapIndex += mapCols;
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
                mapIndex += mapCols;
            }
        }
        int screenX = slotX * 40;
        int screenY = slotY * 40;
        int originX = tileX * 40;
        int originY = tileY * 40;
        // The camera is moved to this block's map origin while the actors paint, so anything
        // offset by scrollOffsetX/Y lands in block coordinates. It is restored right after.
        int savedCameraX = scrollOffsetX;
        int savedCameraY = scrollOffsetY;
        scrollOffsetX = originX;
        scrollOffsetY = originY;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (actor != null && actor.state == 0 && (actor.type == 3 || actor.type == 15)) actor.draw((Graphics) null);
        }
        scrollOffsetX = savedCameraX;
        scrollOffsetY = savedCameraY;
        Sprite.renderMode = 4;
        fillIntArray(lightPixels, ambientColor);
        Sprite.setTarget(lightPixels, width);
        Sprite overlaySprite = sprites[54];
        int drawn = 0;
        int offset = 0;
        // lightRecords holds six shorts per record, so record n starts at 6n. The second value is
        // the frame, the third and fourth the map position, the fifth the palette index, and the
        // sixth goes to setColorMap with it. The first value is not read here.
        while (drawn < lightCount) {
            short frame = lightRecords[offset + 1];
            int x = lightRecords[offset + 2] - originX + lightX;
            int y = lightRecords[offset + 3] - originY + lightY;
            Sprite.setColorMap(lightColorMaps[lightRecords[offset + 4] & 0xffff], lightRecords[offset + 5] & 0xffff);
            overlaySprite.drawFrame(frame, x, y, 0);
            drawn++;
            offset += 6;
        }
        blendLayers(blockPixels, lightPixels, width * height);
        backBufferGraphics.setClip(screenX, screenY, width, height);
        backBufferGraphics.drawRGB(blockPixels, 0, width, screenX, screenY, width, height, false);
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
        fillIntArray(blockPixels, 0);
        Sprite.renderMode = 3;
        Sprite.setTarget(blockPixels, width);
        Sprite.setClip(0, 0, width, height);
        int firstColumn = originX / 40;
        int firstRow = originY / 40;
        int mapIndex = firstColumn + firstRow * mapCols;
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
            mapIndex += mapCols;
        }
        int savedCameraX = scrollOffsetX;
        int savedCameraY = scrollOffsetY;
        scrollOffsetX = originX;
        scrollOffsetY = originY;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (actor != null && actor.state == 0 && (actor.type == 3 || actor.type == 15)) actor.draw((Graphics) null);
        }
        scrollOffsetX = savedCameraX;
        scrollOffsetY = savedCameraY;
        Sprite.renderMode = 4;
        fillIntArray(lightPixels, ambientColor);
        Sprite.setTarget(lightPixels, width);
        Sprite overlaySprite = sprites[54];
        int drawn = 0;
        int offset = 0;
        while (drawn < lightCount) {
            short frame = lightRecords[offset + 1];
            int x = lightRecords[offset + 2] - originX + lightX;
            int y = lightRecords[offset + 3] - originY + lightY;
            Sprite.setColorMap(lightColorMaps[lightRecords[offset + 4] & 0xffff], lightRecords[offset + 5] & 0xffff);
            overlaySprite.drawFrame(frame, x, y, 0);
            drawn++;
            offset += 6;
        }
        if (includeEffects) {
            // records 128..159 of the overlay table, drawn only when their alpha is set
            int effectOffset = 768;
            for (int i = 128; i < 160; i++) {
                short frame = lightRecords[effectOffset + 1];
                int x = lightRecords[effectOffset + 2] - originX;
                int y = lightRecords[effectOffset + 3] - originY;
                alphaShift = lightRecords[effectOffset + 4] & 0xffff;
                alpha = lightRecords[effectOffset + 5] & 0xffff;
                if (alpha > 0) {
                    Sprite.setColorMap(lightColorMaps[lightRecords[effectOffset + 4] & 0xffff], lightRecords[effectOffset + 5] & 0xffff);
                    overlaySprite.drawFrame(frame, x, y, 0);
                }
                effectOffset += 6;
            }
        }
        blendLayers(blockPixels, lightPixels, width * height);
        // With effects the result goes to frameGraphics (the frame being painted), otherwise into the back buffer.
        if (includeEffects) {
            frameGraphics.setClip(destX, destY, width, height);
            frameGraphics.drawRGB(blockPixels, 0, width, destX, destY, width, height, false);
        } else {
            backBufferGraphics.setClip(destX, destY, width, height);
            backBufferGraphics.drawRGB(blockPixels, 0, width, destX, destY, width, height, false);
        }
        Sprite.renderMode = 0;
    }

    // Each map cell is two bytes: tile number (255 = empty) and orientation flags.
    private static void drawTile(int index, int x, int y) {
        // The index is doubled to a byte offset into mapData. Cells outside the map draw nothing.
        if (0 > (index <<= 1) || index >= mapData.length) return;
        int tile = mapData[index] & 0xff;
        if (255 == tile) return;
        short frame = mapTiles[tile];
        if (0 > frame) return;
        int flags = mapData[index + 1] & 0xff;
        // The 40-pixel shifts depend on the same flags passed to draw. With bit 2 set, bit 0
        // chooses between a Y shift and an X shift. Otherwise bit 0 shifts X and bit 1 shifts Y.
        if (0 != (flags & 0x4)) {
            if (0 != (flags & 0x1)) y += 40;
            if (0 == (flags & 0x1)) x += 40;
        } else {
            if (0 != (flags & 0x1)) x += 40;
            if (0 != (flags & 0x2)) y += 40;
        }
        sprites[tileSheetSprite].drawFrame(frame, x, y, flags);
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
            if (x > scrollOffsetX + 40) x = scrollOffsetX + 40;
            if (x < scrollOffsetX - 40) x = scrollOffsetX - 40;
            if (y > scrollOffsetY + 40) y = scrollOffsetY + 40;
            if (y < scrollOffsetY - 40) y = scrollOffsetY - 40;
        }
        scrollOffsetX = x;
        scrollOffsetY = y;
    }

    private static void setCameraTarget(int x, int y) {
        int clampedY = y;
        int clampedX = x;
        // The minimum is applied before the maximum, so the maximum wins when the two cross.
        if (x < cameraMinX) clampedX = cameraMinX;
        if (clampedX > cameraMaxX) clampedX = cameraMaxX;
        if (clampedY < cameraMinY) clampedY = cameraMinY;
        if (clampedY > cameraMaxY) clampedY = cameraMaxY;
        goalX = clampedX;
        goalY = clampedY;
        pathX = clampedX;
        pathY = clampedY;
        // The visit flags are cleared before each path cost run, which then leaves its result in
        // pathX/Y.
        for (int i = 0; i < regionCount; i++)
            regionVisited[i] = 0;
        computePathCost();
        cameraTargetX = pathX;
        cameraTargetY = pathY;
    }

    // Camera control, entity list handling, scene loading, HUD drawing and menu flag helpers.


    // Distance from (pathX, pathY) to the goal, routing around the blocking regions;
    // 100000 when no route is found. Leaves the chosen waypoint in pathX/pathY.
    private static int computePathCost() {
        int entry = 0;
        int curX = pathX;
        int curY = pathY;

        if (curX < cameraMinX) return 100000;
        if (curX > cameraMaxX) return 100000;
        if (curY < cameraMinY) return 100000;
        if (curY > cameraMaxY) return 100000;

        int offset = 0;
        for (int n = 0; n < regionCount; n++) {
            int rx0 = blockRegions[offset++];
            int ry0 = blockRegions[offset++];
            int rx1 = blockRegions[offset++];
            int ry1 = blockRegions[offset++];
            // The tests are strict, so a point lying exactly on a region edge counts as outside.
            // That lets the edge waypoints below escape the region they came from.
            if (curX < rx1 && curX > rx0 && curY < ry1 && curY > ry0) {
                entry = n + 1;
                break;
            }
        }

        // A focus point of (0, 0) means no focus. Otherwise a waypoint is rejected when the focus
        // would fall outside the view placed at it.
        if (focusX != 0 || focusY != 0) {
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

        if (regionVisited[entry] != 0) {
            return 100000;
        }

        // Marks this region as being routed around, so a waypoint that lands back inside it
        // returns 100000 instead of recursing forever. It is cleared again before returning, so
        // other branches may still pass through it.
        regionVisited[entry] = 1;

        // Regions are stored four ints apiece in blockRegions (x0, y0, x1, y1), so region n starts
        // at n * 4.
        int base = entry << 2;

        int bx0 = blockRegions[base++];
        int by0 = blockRegions[base++];
        int bx1 = blockRegions[base++];
        int by1 = blockRegions[base];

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
        regionVisited[entry] = 0;
        return best;
    }

    private static void updateCameraFocus(boolean follow) {
        if (follow) {
            byte dir = player.byteData[0];
            focusX = player.x;
            // The focus sits 40 above the actor's position, and the view leads by the facing
            // direction times CameraLead.
            focusY = player.y - 40;
            setCameraTarget(
                    focusX + Actor.dirX[dir] * CameraLead.scaleX - innerWidth / 2,
                    focusY + Actor.dirY[dir] * CameraLead.scaleY - innerHeight / 2);
            // Following snaps the camera to the target at once instead of easing toward it.
            scrollOffsetX = cameraTargetX;
            scrollOffsetY = cameraTargetY;
        }
        if (infoMode) cameraFollowMode = 6;
        else cameraFollowMode = 0;
    }

    private static void snapCameraTo(int x, int y) {
        focusX = 0;
        focusY = 0;
        setCameraTarget(x - innerWidth / 2, y - innerHeight / 2);
        scrollOffsetX = cameraTargetX;
        scrollOffsetY = cameraTargetY;
        cameraFollowMode = 2;
    }

    private static void followEntity(Actor entity, int offX, int offY) {
        focusActor = entity;
        followOffsetX = offX;
        followOffsetY = offY;
        cameraFollowMode = 3;
    }


    static void shakeCamera(int remaining, int amplitude) {
        shakeRemaining = remaining;
        shakeAmplitude = amplitude;
        // Only the first shake saves the rest position. A shake started during a shake must not
        // save an already shaken position.
        if (cameraFollowMode != 5) {
            savedCameraX = scrollOffsetX;
            savedCameraY = scrollOffsetY;
            savedCameraFollowMode = cameraFollowMode;
            cameraFollowMode = 5;
        }
    }

    private static void updateCameraMode() {
        switch (cameraFollowMode) {
            case 0: {
                if (player == null) return;
                byte dir = player.byteData[0];
                focusX = player.x;
                focusY = player.y - 40;
                setCameraTarget(
                        focusX + Actor.dirX[dir] * CameraLead.scaleX - innerWidth / 2,
                        focusY + Actor.dirY[dir] * CameraLead.scaleY - innerHeight / 2);
                // Eases 1/8 of the way toward the target each frame. From 0 toward 80, the first
                // frame gives 10.
                moveCamera((7 * scrollOffsetX + cameraTargetX) >> 3, (7 * scrollOffsetY + cameraTargetY) >> 3, true);
                break;
            }
            case 7:
                focusX = player.x;
                focusY = player.y - 40;
                setCameraTarget(
                        focusX + CameraLead.scaleX - innerWidth / 2,
                        focusY - CameraLead.scaleY - innerHeight / 2 + ((bobOffset >> 6) << 1));
                // Eases halfway each frame.
                moveCamera((scrollOffsetX + cameraTargetX) >> 1, (scrollOffsetY + cameraTargetY) >> 1, true);
                break;
            case 1:
                focusX = 0;
                focusY = 0;
                moveCamera((scrollOffsetX + cameraTargetX) >> 1, (scrollOffsetY + cameraTargetY) >> 1, true);
                break;
            case 3:
                focusX = focusActor.x;
                focusY = focusActor.y - 40;
                setCameraTarget(
                        focusX + followOffsetX - innerWidth / 2,
                        focusY + followOffsetY - innerHeight / 2);
                // Eases a quarter of the way each frame.
                moveCamera((3 * scrollOffsetX + cameraTargetX) >> 2, (3 * scrollOffsetY + cameraTargetY) >> 2, true);
                break;
            case 4:
                if (panSteps == 0) {
                    scrollOffsetX = cameraTargetX;
                    scrollOffsetY = cameraTargetY;
                    cameraFollowMode = 2;
                    return;
                }
                focusX = 0;
                focusY = 0;
                // Each step closes 1/panSteps of the remaining distance, so the pan is linear and
                // lands exactly after panSteps frames. Going from 0 to 30 in 3 steps gives 10, 20,
                // 30.
                moveCamera((
                        (panSteps - 1) * scrollOffsetX + cameraTargetX) / panSteps,
                        ((panSteps - 1) * scrollOffsetY + cameraTargetY) / panSteps,
                        false);
                panSteps--;
                break;
            case 5:
                // On the last frame the rest position and previous mode come back, but this frame
                // still shakes once with amplitude 1. shakeRemaining then ends at -1.
                if (shakeRemaining == 0) {
                    scrollOffsetX = savedCameraX;
                    scrollOffsetY = savedCameraY;
                    cameraFollowMode = savedCameraFollowMode;
                }
                focusX = 0;
                focusY = 0;
                // The amplitude follows the frames remaining, so the shake dies down linearly
                // whatever amplitude was requested.
                shakeAmplitude = shakeRemaining;
                if (shakeRemaining == 0) shakeAmplitude = 1;
                // When the interrupted mode tracked the player, the shake's centre keeps easing
                // after the player rather than freezing.
                if (savedCameraFollowMode == 6 || savedCameraFollowMode == 0) {
                    byte dir = player.byteData[0];
                    focusX = player.x;
                    focusY = player.y - 40;
                    setCameraTarget(
                            focusX + Actor.dirX[dir] * CameraLead.scaleX - innerWidth / 2,
                            focusY + Actor.dirY[dir] * CameraLead.scaleY - innerHeight / 2);
                    savedCameraX = (7 * scrollOffsetX + cameraTargetX) >> 3;
                    savedCameraY = (7 * scrollOffsetY + cameraTargetY) >> 3;
                }
                moveCamera(
                        (savedCameraX + randomRange(-shakeAmplitude, shakeAmplitude)),
                        (savedCameraY + randomRange(-shakeAmplitude, shakeAmplitude)),
                        false);
                shakeRemaining--;
                break;
            case 6:
                if (infoMode && target != null) {
                    focusX = (player.x + target.x) >> 1;
                    focusY = (player.y + target.y) >> 1;
                    Sprite sprite = sprites[player.bankIndex];
                    int frame;
                    // A frame index of zero or less falls back to frame 4.
                    if ((frame = player.animation) <= 0) frame = 4;
                    short frameId = sprite.frames[frame];
                    // The frame is measured so its box can be read from Sprite.bounds below. When
                    // that box leaves the view, the camera centres on the player alone rather than
                    // on the midpoint.
                    sprite.measureFrame(
                            sprite.frameIds[frameId] & 0xFF,
                            player.x,
                            player.y,
                            player.transform);
                    int[] box;
                    if (
                            (box = Sprite.bounds)[1] < scrollOffsetY ||
                                    box[3] > scrollOffsetY + innerHeight ||
                                    box[0] < scrollOffsetX ||
                                    box[2] > scrollOffsetX + innerWidth
                    ) {
                        focusX = player.x;
                        focusY = player.y;
                    }
                } else {
                    focusX = player.x;
                    focusY = player.y;
                }
                setCameraTarget(focusX - innerWidth / 2, focusY - innerHeight / 2);
                moveCamera((7 * scrollOffsetX + cameraTargetX) >> 3, (7 * scrollOffsetY + cameraTargetY) >> 3, true);
                break;
        }
    }

    private static void clearEntities() {
        // Capacity 320 matches the limit in addEntity.
        actors = new Actor[320];
        actorCount = 0;
    }

    private static void runScene(int scene) {
        try {
            byte subOp = 0;
            openResource("/entities.lib", 3);
            boolean withBuffer;
            int p1, p2, p3, p4, p5, p6, i, fillValue;
            Actor actor;

            seekEntry(scene);

            if (mode == 13) {
                if (player != null) {
                    player.setPosition(playerX, playerY, playerDir);
                }
            }
            // Mode 13 restores a cell whose state was saved in cellStates. The effect slots are
            // refilled from it until a negative index byte is read.
            if (withBuffer = (mode == 13 && cellStates[cellIndex] != null)) {
                attachSlot(0, cellStates[cellIndex], 0);

                for (byte effectIndex = readByte(); effectIndex >= 0; effectIndex = readByte()) {
                    short[] effectValues = effectSlots[effectIndex];
                    for (int k = 0; k < effectValues.length; k++) {
                        effectValues[k] =
                                readShort();
                    }
                }
                selectSlot(-1);
            }

            fixedActorCount = 0;

            // The script runs to the end of the current entry's block, or to the end of readBuffer
            // when a buffer is selected.
            while ((
                currentSlot < 0
                    ? streamPosition >= resourceOffsets[currentEntry + 1]
                    : readPosition >= readBuffer.length
            ) == false) {
                int opcode;
                switch (opcode = readByte() & 0xFF) {
                    case 0:
                        actor = createEntity(0).load((GameScreen) null);
                        // Only the first type-0 actor becomes the player. Its start position and
                        // direction are kept for the mode-13 restore above.
                        if (player == null) {
                            player = actor;
                            playerX = actor.x;
                            playerY = player.y;
                            playerDir = player.byteData[0];
                        }
                        break;
                    case 1:
                        p1 = readShort();
                        p2 = readShort();
                        fillValue = 1 + readByte();
                        fillTiles(p1, p1 + readShort(), p2, p2 + readShort(), (byte) fillValue, (byte) -1);
                        break;
                    case 50:
                        p1 = readShort();
                        p2 = readShort();
                        p3 = readShort();
                        p4 = readShort();
                        p5 = readShort();
                        p6 = readShort();
                        subOp = readByte();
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
                        lightX = readShort();
                        lightY = readShort();
                        p2 = readShort();
                        p3 = readShort();
                        short color = readShort();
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
                        int lightAlpha = readByte() & 0xFF;
                        // The animation table holds at most 128 rows of six shorts. A colour not
                        // found in the palette maps to palette index 0.
                        if (lightCount < 128) {
                            int rgb = red << 16 | green << 8 | blue;
                            int slot = 0;
                            while (slot < paletteCount && paletteColors[slot] != rgb) slot++;
                            int paletteIndex;
                            if (slot == paletteCount) paletteIndex = 0;
                            else paletteIndex = slot;
                            int base = lightCount * 6;
                            lightRecords[base] = (short) p1;
                            lightRecords[base + 1] = (short) p5;
                            lightRecords[base + 2] = (short) p2;
                            lightRecords[base + 3] = (short) p3;
                            lightRecords[base + 4] = (short) paletteIndex;
                            lightRecords[base + 5] = (short) lightAlpha;
                            lightCount++;
                        }
                        break;
                    case 103: {
                        p1 = readShort();
                        p2 = readShort();
                        p3 = readShort() + p1;
                        p4 = readShort() + p2;
                        int base = regionCount << 2;
                        // The rectangle is widened by the view size toward the top-left, so a
                        // camera top-left inside it means the view overlaps the rectangle. For a
                        // rectangle spanning x 100..150, this stores x0 = 100 - innerWidth and x1
                        // = 150.
                        blockRegions[base++] = p1 - innerWidth;
                        blockRegions[base++] = p2 - innerHeight;
                        blockRegions[base++] = p3;
                        blockRegions[base] = p4;
                        regionCount++;
                        break;
                    }
                    default:
                        addEntity(actor = createEntity(opcode).load((GameScreen) null));
                        if (actor.isFixed()) {
                            // Fixed actors are numbered in script order. When restoring, their
                            // state is read from buffer 0 in the middle of reading the script,
                            // after which reading returns to the resource stream.
                            actor.saveSlot = ++fixedActorCount;
                            if (withBuffer) {
                                selectSlot(0);
                                actor.readState((GameScreen) null);
                                selectSlot(-1);
                            }
                        }
                }
            }

            closeResource();

            System.gc();

            playerStartX = player.x;
            playerStartY = player.y;

            if (withBuffer) {
                selectSlot(0);

                p1 = readShort();

                // The saved buffer lists extra entities as a count followed by one type byte each.
                for (p2 = 0; p2 < p1; p2++) {
                    addEntity(createEntity(subOp = readByte()).readState((GameScreen) null));
                }

                releaseSlot();
            }

            tileRebuildPending = true;
            // Every type-19 entity gets a type-200 companion attached. The companions are
            // appended, so this loop also visits them.
            for (i = 0; i < actorCount; i++) {
                if (actors[i].type == 19) {
                    (actor = createEntity(200)).attachTo(actors[i]);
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
        if (actorCount >= 320) return -1;
        int index = actorCount;
        actors[index] = actor;
        actorCount++;
        return index;
    }

    static void removeEntity(Actor actor) {
        if (actor.type == 12) {
            if (actor.shortData[19] != -1) {
                // A type-12 actor takes the entity named in links[19] with it. That entity is
                // removed first, through the same swap-remove.
                removeEntity(findEntityById(actor.shortData[19]));
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                if (target == actors[i]) {
                    actors[i].setHighlighted(false);
                    target = null;
                }
                actors[i] = null;
                actorCount--;
                // Swap-remove: the last entity moves into the freed index, so an entity's index in
                // actors is not stable across removals. Hold slot numbers from entityToSlot
                // instead.
                actors[i] = actors[actorCount];
                actors[actorCount] = null;

                for (int j = 0; j < entitySlotCount; j++) {
                    if (entitySlots[j] == i) {
                        entitySlots[j] = -1;
                        // The continue matters when the removed entity was the last one: i then
                        // equals actorCount, and the cleared slot must not be pointed back at i.
                        continue;
                    }
                    // Slots that referred to the moved last entity now follow it to index i.
                    if (entitySlots[j] == actorCount) entitySlots[j] = (short) i;
                }
                break;
            }
        }
    }

    public static Actor findEntityById(int id) {
        // Id 16000 always names the player, even when it is not in the list.
        if (id == 16000) return player;
        if (id < 0) return null;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].id == id) return actors[i];
        }
        return null;
    }

    static int spawnEntity(int id, int type, int param) {
        // A non-positive id means one above the largest id in use.
        if (id <= 0) {
            for (int i = 0; i < actorCount; i++) {
                if (id < actors[i].id) id = actors[i].id;
            }
            id++;
        }
        if (type < 0) type = 202;
        Actor actor;
        (actor = createEntity(type)).id = id;
        actor.saveSlot = 0;
        if (type == 202) actor.bankIndex = param;
        // Returns -1 when the 320-entry list is full.
        if (addEntity(actor) >= 0) return id;
        return -1;
    }

    static int slotOfEntity(Actor entity) {
        int found = -1;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == entity) {
                found = i;
                break;
            }
        }
        // An entity not in the list gives -1 here, and entityToSlot turns that into -1.
        return entityToSlot(found);
    }

    static int entityToSlot(int spriteIndex) {
        if (spriteIndex < 0 || spriteIndex >= actorCount) return -1;
        int free = -1;
        for (int slot = 0; slot < entitySlotCount; slot++) {
            // The last free slot seen is reused, but an existing slot for the same index always
            // wins. Without either, the table grows by one slot.
            if (entitySlots[slot] == -1) free = slot;
            if (entitySlots[slot] == spriteIndex) return slot;
        }
        if (free == -1) free = entitySlotCount++;
        entitySlots[free] = (short) spriteIndex;
        return free;
    }

    static Actor slotToEntity(int slot) {
        if (slot < 0 || slot >= entitySlotCount) return null;
        short index;
        if ((index = entitySlots[slot]) < 0 || index >= actorCount) return null;
        return actors[index];
    }

    static void freeSlot(int slot) {
        if (slot < 0 || slot >= entitySlotCount) return;
        entitySlots[slot] = -1;
    }

    private static void drawMenuFrame(Graphics graphics, int title, int leftIcon, int rightIcon) {
        fillArgbRect(graphics, -16777216, 0, 0, ScreenSize.screenWidth, 50);
        fillArgbRect(graphics, -1610612736, 0, 50, ScreenSize.screenWidth, MenuLayout.height);
        fillArgbRect(graphics, -16777216, 0, 50 + MenuLayout.height, ScreenSize.screenWidth, 50);
        sprites[2].drawFrame(10, screenWidth >> 1, 50, 0);
        sprites[2].drawFrame(10, screenWidth >> 1, 50 + MenuLayout.height, 0);
        if (title != Integer.MIN_VALUE) {
            TextRenderer.setFont(titleStyle);
            drawWrappedText(title, ButtonLayout.halfWidth, 25, screenWidth - 5, 1);
        }
        TextRenderer.setFont(fontHandle);
        if (leftIcon >= 0) {
            drawTextById(leftIcon, 0, screenHeight - TextRenderer.getLineHeight(), 4);
        }
        if (rightIcon >= 0) {
            drawTextById(rightIcon, screenWidth, screenHeight - TextRenderer.getLineHeight(), 8);
        }
    }

    // 30693 (0x77e5) is the set of flags that switch the screen into state 14 while active.
    private static void enableFlag(int bit) {
        int mask = 0;
        // Bit -1 gives an empty mask. It sets no flag, but still resets the player and target and
        // starts the fade.
        if (bit != -1) mask = 1 << bit;
        if ((activeFlags & mask) != 0) return;
        // While in state 14 a second flag from the set is refused, and returnState keeps the screen
        // to return to. From state 11 the return goes to 13 instead.
        if (currentState == 14) {
            if ((mask & 30693) != 0) return;
        } else if (currentState == 11) {
            returnState = 13;
        } else {
            returnState = currentState;
        }
        activeFlags |= mask;
        if ((mask & 30693) != 0) {
            setState(14);
        }
        // Bits 1, 2 and 5 leave the player's state and the selected target alone.
        if (bit != 1 && bit != 5 && bit != 2) {
            player.setAction(0);
            if (target != null) {
                target.setHighlighted(false);
                target = null;
            }
        }
        if (bit == 0) {
            dialogOpen = true;
            if (shownItemCount > 0) {
                TextRenderer.setFont(fontHandle);
                int lineHeight = TextRenderer.getLineHeight();
                // The number of lines that fit into TextBox.itemViewHeight.
                itemViewRows = TextBox.itemViewHeight / lineHeight;
                int offset = 0;
                // Each item is five shorts. Index 3 gets the item's starting line and index 4 its
                // line count, which is the count measureText leaves in mainLabelText[0] plus one.
                // Counts of 2 and 3 give offsets 0 and 3.
                for (int item = 0; item < itemCount; item++) {
                    int base = item * 5;
                    if (itemData[base] != 0) {
                        TextRenderer.loadText(itemData[base + 1], mainLabel);
                        TextRenderer.wrapText(mainLabel, mainLabelText, TextBox.itemWrapWidth, (short) 124);
                        int len = mainLabelText[0] + 1;
                        itemData[base + 3] = (short) offset;
                        itemData[base + 4] = (short) len;
                        offset += len;
                    }
                }
                itemScrollRow = 0;
                selectedItem = 0;
            }
        }
        if (bit == 5) pauseOptionIndex = 0;
        resumeFlag = 4;
    }

    static void disableFlag(int bit) {
        int mask = 1 << bit;
        if ((activeFlags & mask) == 0) return;
        activeFlags &= ~mask;
        // The saved screen returns only when the last flag of the set is cleared.
        if ((mask & 30693) != 0 && (activeFlags & 30693) == 0) {
            setState(returnState);
        }
        if (bit == 0) {
            dialogOpen = false;
        }
    }

    /**
     * Canvas for the game screen; all state is static, so the canvas works as a single shared screen.
     */


    // Each set bit of activeFlags selects one handler, lowest bit first.
    private static void handleInput2() {
        int flags = activeFlags;
        int bit = 0;
        // With no handler bits set, state 13 still needs the selection handler, so it runs
        // directly instead of the loop.
        if (flags == 0 && currentState == 13) {
            handleSelection();
            return;
        }
        // The loop works on a copy of activeFlags taken at entry, so handlers switched on or off
        // during this pass only take effect on the next call.
        for (; flags != 0; flags >>= 1) {
            if ((flags & 1) != 0) {
                switch (bit) {
                    case 0:
                        if (isKeyHeld(49184)) {
                            resetInputState(0);
                            soundEnabled = !soundEnabled;
                        }
                        if (isKeyHeld(327680)) {
                            stopSound();
                            disableFlag(1);
                            canAct = false;
                            disableFlag(0);
                            enableFlag(resumeFlag);
                            if (target != null) {
                                target.setHighlighted(true);
                            }
                        }
                        // Item records are 5 shorts wide; entry 3 is the top and entry 4 the
                        // height, in the same units as itemScrollRow.
                        if (shownItemCount > 0) {
                            if (isKeyPressedOrRepeated(1028)) {
                                resetInputState(0);
                                int found;
                                if ((found = findItem(selectedItem, -1)) != -1) {
                                    selectedItem = found;
                                    short top;
                                    // Moving up scrolls only when the new item starts above the
                                    // view, aligning its top with the view's top.
                                    if ((top = itemData[found * 5 + 3]) < itemScrollRow) {
                                        itemScrollRow = top;
                                    }
                                }
                                // This break leaves only the switch, so handlers for higher bits
                                // still run this pass.
                                break;
                            }
                            if (isKeyPressedOrRepeated(2304)) {
                                resetInputState(0);
                                int found;
                                if ((found = findItem(selectedItem, 1)) != -1) {
                                    selectedItem = found;
                                    int base = found * 5;
                                    short top = itemData[base + 3];
                                    short height = itemData[base + 4];
                                    // Moving down aligns the item's bottom with the view's bottom,
                                    // e.g. top 40, height 12, row height 30, offset 20 gives 52 >=
                                    // 50, so the offset becomes 22.
                                    if (top + height >= itemScrollRow + itemViewRows) {
                                        itemScrollRow = top + height - itemViewRows;
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        {
                            // listLayout is the layout passed to openList; 1 means paged text,
                            // other values mean the row lists A or B.
                            if (listLayout == 1) {
                                if (isKeyHeld(nextKeyMask)) {
                                    setConfirmChoice(1);
                                    // The matched bits are cleared from keyState so the same press
                                    // is consumed once.
                                    keyState &= ~nextKeyMask;
                                    // Next on the last page closes the list instead of advancing.
                                    if (pageIndex < pageCount - 1) {
                                        pageIndex++;
                                        break;
                                    }
                                    closeList();
                                    break;
                                }
                                if (isKeyHeld(backKeyMask)) {
                                    setConfirmChoice(0);
                                    keyState &= ~backKeyMask;
                                    // Back closes the list from the last page only in page mode 1;
                                    // otherwise it steps back a page and stops at page 0.
                                    if (listPageMode == 1 && pageIndex >= pageCount - 1) {
                                        closeList();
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
                            if (listLayout == 0) {
                                row = rowA;
                                rowCount = rowCountA;
                            } else {
                                row = rowB;
                                rowCount = rowCountB;
                            }
                            if (isKeyHeld(nextKeyMask)) {
                                resetInputState(0);
                                setConfirmChoice(1);
                                if (row < rowCount - 1) {
                                    row++;
                                } else {
                                    closeList();
                                    repeatTick = true;
                                }
                            } else if (isKeyHeld(backKeyMask)) {
                                setConfirmChoice(0);
                                keyState &= ~backKeyMask;
                                if (listPageMode == 1 && row >= rowCount - 1) {
                                    closeList();
                                } else if (row > 0) {
                                    row--;
                                }
                            }
                            if (listLayout == 0) {
                                rowA = row;
                                break;
                            }
                            rowB = row;
                            break;
                        }
                    case 3:
                        tickerTicks--;
                        // -1 means there is no highlight target; otherwise tickerScrollX moves 2
                        // per frame toward it and is clamped so it never passes it.
                        if (highlightValue != -1 && (tickerScrollX += 2) > highlightValue) {
                            tickerScrollX = highlightValue;
                        }
                        // The handler stops only once the blink timer has run out and the cursor
                        // has reached its target.
                        if (tickerTicks <= 0 && (highlightValue == -1 || tickerScrollX >= highlightValue)) {
                            disableFlag(3);
                        }
                        break;
                    case 4:
                        handleSelection();
                        break;
                    case 5:
                        flagLocked = true;
                        if (isKeyPressedOrRepeated(3332)) {
                            // Adding the length before the modulo keeps the index non-negative,
                            // e.g. index 0 stepping -1 with 4 entries gives (0 - 1 + 4) % 4 = 3.
                            pauseOptionIndex = (pauseOptionIndex + (isKeyPressedOrRepeated(1028) ? -1 : 1) + pauseOptions.length) % pauseOptions.length;
                            break;
                        }
                        // This close path does the same as picking the 228 entry below.
                        if (isKeyPressed(8454144)) {
                            disableFlag(5);
                            if (returnState == 13) {
                                enableFlag(4);
                            }
                            flagLocked = false;
                            disableFlag(1);
                            canAct = false;
                            break;
                        }
                        if (!isKeyPressed(4227072) && !isKeyHeld(16416)) {
                            break;
                        }
                        resetInputState(0);
                        switch (pauseOptions[pauseOptionIndex]) {
                            case 222:
                                disableFlag(5);
                                enableFlag(7);
                                break;
                            case 223:
                                disableFlag(5);
                                enableFlag(6);
                                initHelp();
                                break;
                            case 228:
                                disableFlag(5);
                                if (returnState == 13) {
                                    enableFlag(4);
                                }
                                flagLocked = false;
                                disableFlag(1);
                                canAct = false;
                                break;
                            case 229:
                                disableFlag(5);
                                enableFlag(0);
                                playSound(10, false);
                                resumeFlag = 5;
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
                        if (isKeyPressedOrRepeated(65536)) {
                            resetInputState(0);
                            disableFlag(6);
                            enableFlag(5);
                        }
                        scrollMenu();
                        break;
                    case 7:
                        if (isKeyPressedOrRepeated(65536)) {
                            resetInputState(0);
                            optionsRow = 0;
                            disableFlag(7);
                            enableFlag(5);
                        }
                        handleOptionsInput();
                        break;
                    case 8:
                        handleLanguageInput();
                        break;
                    case 9:
                        if (isKeyPressedOrRepeated(32768)) {
                            resetInputState(0);
                            optionsRow = 0;
                            disableFlag(9);
                            enableFlag(5);
                        }
                        break;
                    case 10:
                        if (isKeyPressedOrRepeated(32768)) {
                            setState(26);
                            flagLocked = false;
                            // The stack is emptied and then 0 is pushed, so menuSelection[0] = 0
                            // and stackPtr = 0.
                            stackPtr = -1;
                            menuSelection[++stackPtr] = 0;
                            break;
                        }
                        if (isKeyPressedOrRepeated(65536)) {
                            resetInputState(0);
                            optionsRow = 0;
                            disableFlag(10);
                            enableFlag(5);
                        }
                        break;
                    case 11:
                        // This ends only on exact equality, so letterboxStep has to step letterboxHeight
                        // onto letterboxTarget exactly.
                        if (letterboxHeight != letterboxTarget) {
                            letterboxHeight += letterboxStep;
                            break;
                        }
                        disableFlag(11);
                        break;
                    case 12:
                        // Fade out counts 0 up past 10, so setState runs on the 11th call; for
                        // result 13 bit 12 is left set.
                        if (++fadeStep > 10) {
                            if (fadeTargetState != 13) {
                                disableFlag(12);
                            }
                            setState(fadeTargetState);
                        }
                        break;
                    case 13:
                        // Fade in counts down from 10 and then re-enables the selection handler
                        // when the result is state 13.
                        if (--fadeStep <= 0) {
                            disableFlag(13);
                            if (fadeTargetState == 13) {
                                enableFlag(4);
                            }
                            setState(fadeTargetState);
                        }
                        break;
                    case 14:
                        if (isKeyHeld(49184)) {
                            disableFlag(14);
                            releaseMemory();
                            readBuyUri();
                            playSound(5, true);
                            setState(29);
                            break;
                        }
                        if (isKeyPressedOrRepeated(1028)) {
                            // firstShownRow is the first row drawn; it stops at 0.
                            if (firstShownRow > 0) {
                                firstShownRow--;
                            }
                            break;
                        }
                        // Scrolling down is allowed only while the last row drawn (lastShownRow)
                        // is not the highest row seen (maxRowIndex).
                        if (isKeyPressedOrRepeated(2304) && lastShownRow != maxRowIndex && firstShownRow < maxRowIndex) {
                            firstShownRow++;
                        }
                        break;
                    case 15:
                        // The countdown pauses while paused, locked or a dialog is open; e.g. 1000
                        // drops by 83 per frame and reaches <= 0 on the 13th frame.
                        if (!paused && !flagLocked && !dialogOpen && (restartCountdown -= 83) <= 0) {
                            restartCountdown = 0;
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
     * Types with no case have no portrait (Integer.MIN_VALUE), and both -9 and 102 map to 18.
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
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Integer.MIN_VALUE is the result for any type without a key code.
     */
    private static int speakerNameText(int type) {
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

    private static void closeList() {
        disableFlag(2);
        enableFlag(resumeFlag);
    }

    static void showMenu(int textId, int unused, int highlight) {
        openMenu(TextRenderer.loadText(textId, null), 1, highlight, 0);
    }

    private static void showDialog(int textId, int layout, int highlight, int pageMode) {
        openList(TextRenderer.loadText(textId, null), layout, highlight, pageMode, textId == 569);
    }

    private static void openMenu(Label menuText, int layout, int highlight, int pageMode) {
        openList(menuText, layout, highlight, 0, false);
    }

    private static void openList(Label menuText, int layout, int highlight, int pageMode, boolean keep) {
        resetInputState(0);
        popupVisible = keep;
        disableFlag(4);
        enableFlag(2);
        listPageMode = pageMode;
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
            int wrapWidth = PanelLayout.pagedWrapWidth;
            int height = 88;
            if (highlightValue != Integer.MIN_VALUE) {
                TextRenderer.setFont(titleStyle);
                height = 88 - (TextRenderer.getLineHeight() + 5);
            }
            TextRenderer.setFont(fontHandle);
            int lineHeight = TextRenderer.getLineHeight();
            mainLabel = menuText;
            TextRenderer.wrapText(menuText, mainLabelText, wrapWidth, (short) 124);
            short lineCount;
            // e.g. a line height of 12 with no title gives (88 - 12) / 12 = 6 lines per page, and
            // 14 lines then make (14 + 5) / 6 = 3 pages.
            linesPerPage = Math.min(lineCount = mainLabelText[0], (height - lineHeight) / lineHeight);
            pageCount = linesPerPage > 0 ? (lineCount + linesPerPage - 1) / linesPerPage : 0;
            pageIndex = 0;
            listLayout = 1;
            return;
        }
        int wrapWidth;
        Label text;
        short[] lines;
        if (layout == 0) {
            wrapWidth = PanelLayout.upperWrapWidth - 14 - (toSpriteIndex(upperSpeaker) != Integer.MIN_VALUE ? 77 : 0);
            upperText = menuText;
            text = menuText;
            lines = upperLines;
        } else {
            wrapWidth = PanelLayout.lowerWrapWidth - 14 - (toSpriteIndex(lowerSpeaker) != Integer.MIN_VALUE ? 77 : 0);
            lowerText = menuText;
            text = menuText;
            lines = lowerLines;
        }
        TextRenderer.setFont(fontHandle);
        int lineHeight = TextRenderer.getLineHeight();
        TextRenderer.wrapText(text, lines, wrapWidth, (short) 124);
        short lineCount = lines[0];
        int perPage = 0;
        int rows = 0;
        // The guard keeps perPage at 0 for empty text and avoids a division by zero in the row
        // count.
        if (lineCount > 0) {
            perPage = Math.min(lineCount, (58 - lineHeight) / lineHeight);
            rows = (lineCount + perPage - 1) / perPage;
        }
        // Only layouts 0 and 2 record row state; another layout wraps into lowerLines but keeps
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
        listLayout = layout;
    }

    private static void setConfirmChoice(int choice) {
        if (listPageMode == 1) {
            confirmChoice = choice;
        }
    }

    // Selects the lowest set bit of itemIconMask (out of 18) and loads its label.
    private static void selectIcon(int unused) {
        // Always scans from bit 0, so it picks the lowest set bit; it never ends unless one of the
        // lowest 18 bits of itemIconMask is set.
        int bit = 0;
        while (true) {
            if ((itemIconMask & 1 << bit) != 0) {
                iconIndex = bit;
                TextRenderer.loadText(popupItems[iconIndex], iconTextBuffer);
                return;
            }
            bit = (bit + 1) % 18;
        }
    }

    static void setIconLabel(int textId, int iconMask) {
        // The label is cleared first, so a textId of -1 leaves no label while still storing the
        // mask.
        captionTitle = null;
        itemIconMask = iconMask;
        if (textId != -1) {
            TextRenderer.loadText(textId, captionTitle = new Label());
            if (itemIconMask != 0) {
                selectIcon(0);
            }
        }
    }

    static void setIconText(Label text, int iconMask) {
        captionTitle = null;
        itemIconMask = iconMask;
        if (text != null) {
            captionTitle = text;
            if (itemIconMask != 0) {
                selectIcon(0);
            }
        }
    }

    private static void handleSelection() {
        // The close check comes first and returns, so the item use and the other exit are not
        // handled on that frame.
        if (isKeyPressed(32768)) {
            disableFlag(4);
            enableFlag(5);
            return;
        }
        if (captionTitle != null && itemIconMask != 0 && isKeyPressedOrRepeated(16416)) {
            player.useItem(iconIndex);
        }
        if (isKeyPressedOrRepeated(262144)) {
            resetInputState(0);
            disableFlag(4);
            enableFlag(0);
        }
    }

    private static void startTransition(boolean fadeIn, int result, boolean invert) {
        fadeTargetState = result;
        invertFade = invert;
        // fadeIn counts 0 up under bit 12, otherwise it counts down from 10 under bit 13; the
        // opposite bit is cleared so both never run together.
        if (fadeIn) {
            fadeStep = 0;
            disableFlag(4);
            disableFlag(13);
            enableFlag(12);
            return;
        }
        fadeStep = 10;
        tileRebuildPending = true;
        disableFlag(12);
        enableFlag(13);
    }

    private static int drawLabelRow(int y, int textId, Label icon, int rowIndex) {
        // maxRowIndex keeps the highest row index seen, even for rows that are skipped.
        if (maxRowIndex < rowIndex) {
            maxRowIndex = rowIndex;
        }
        // Rows above the scroll position and rows that would cross the bottom margin of 32 are
        // skipped, with y returned unchanged.
        if (rowIndex < firstShownRow) {
            return y;
        }
        TextRenderer.loadText(textId, mainLabel);
        TextRenderer.wrapText(mainLabel, mainLabelText, Config.wrapWidth, (short) 124);
        int height = mainLabelText[0] * TextRenderer.getLineHeight();
        if (y + height + 11 > ScreenSize.screenHeight - 32) {
            return y;
        }
        TextRenderer.drawLines(mainLabel, mainLabelText, 1, mainLabelText[0], 20, y, 4);
        // The icon is centred on the row, e.g. 3 lines of 12 give a height of 36, so the icon sits
        // at y + 12.
        TextRenderer.drawText(icon, ScreenSize.screenWidth - 20, y + (height - TextRenderer.getLineHeight() >> 1), 8);
        lastShownRow = rowIndex;
        return y + height + 11;
    }

    private static void paintLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        graphics.drawImage(backBuffer, 0, 0, 0);
        int barY = ScreenSize.screenHeight - 10;
        int barWidth = ScreenSize.screenWidth - 4 - 1;
        TextRenderer.setFont(titleStyle);
        fillArgbRect(graphics, -1610612736, 2, barY - TextRenderer.getLineHeight(), ScreenSize.screenWidth - 4, TextRenderer.getLineHeight());
        drawTextById(280, 2, barY - TextRenderer.getLineHeight(), 4);
        graphics.setColor(-1);
        graphics.drawRect(2, barY, barWidth, 7);
        graphics.setColor(-5592406);
        // loadProgressMax must be non-zero; multiplying before dividing keeps integer precision, e.g. a 240
        // wide screen with loadProgress 5 of 10 fills (235 - 4) * 5 / 10 = 115.
        graphics.fillRect(4, barY + 2, (barWidth - 4) * loadProgress / loadProgressMax, 4);
    }

    private static void releaseMemory() {
        for (int i = 0; i < 20; i++) {
            cellStates[i] = null;
            mapFlags[i] = 0;
        }
        System.gc();
        lookupTable = null;
        actors = null;
        player = null;
        target = null;
        entitySlots = null;
        actorCount = 0;
        entitySlotCount = 0;
        mapData = null;
        mapTiles = null;
        collisionCells = null;
        System.gc();
    }

    private static void updateFrame() {
        updateFlightBob();
        for (int i = 0; i < actorCount; i++) {
            actors[i].update();
        }
        updateCameraMode();
        scrollBuffer();
        advanceEntries();
        refreshSlots();
        int offset = 768;
        // Entries 128 to 159 hold 6 shorts each, starting at 128 * 6 = 768; field 5 decays by 8
        // per frame and is floored at 0.
        for (int entry = 128; entry < 160; entry++) {
            lightRecords[offset + 5] -= 8;
            if (lightRecords[offset + 5] <= 0) {
                lightRecords[offset + 5] = 0;
            }
            offset += 6;
        }
        if (particleMode != 0) {
            // Mode 1 spawns one particle per frame until there are 100 and then switches to mode
            // 2.
            if (particleMode == 1) {
                if (particleCount == 100) {
                    particleMode = 2;
                } else {
                    initParticle(particleCount);
                    particleCount++;
                }
            }
            for (int i = 0; i < particleCount; i++) {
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
                if ((velY = particleVelY[i] + randomRange(-1024, 1024)) < 8192) {
                    velY = 8192;
                }
                if (velY > 131072) {
                    velY = 131072;
                }
                particleX[i] += velX;
                particleY[i] += velY;
                particleVelX[i] = velX;
                particleVelY[i] = velY;
                particleLife[i]--;
                // The screen height is shifted into the same fixed-point units before the
                // comparison.
                if (particleLife[i] <= 0 || particleY[i] > ScreenSize.screenHeight << 16) {
                    // In mode 3 an expired particle is replaced by the last one and the count
                    // shrinks, so the moved particle is not updated again this frame; in other
                    // modes it respawns in place.
                    if (particleMode == 3) {
                        if (--particleCount == 0) {
                            particleMode = 0;
                        } else {
                            particleX[i] = particleX[particleCount];
                            particleY[i] = particleY[particleCount];
                            particleVelX[i] = particleVelX[particleCount];
                            particleVelY[i] = particleVelY[particleCount];
                            particleLife[i] = particleLife[particleCount];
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

    /**
     * Game state is kept in static fields shared by every instance.
     */


    /**
     * Draws one frame in this order: wrapped background, effects, actors by layer, stars, key
     * hints, then overlays. Nothing is drawn while rendering is suspended.
     */
    private static void drawHud(Graphics graphics) {
        if (tileRebuildPending) {
            return;
        }
        // Scroll within the background is the camera position minus 40 pixels per tile between the
        // view and the background origin. For example, scrollOffsetX 100 with a tile difference of 2
        // gives 20, so the image starts at x -20.
        int bgScrollX = scrollOffsetX - (mapOriginX - tileCursorX) * 40;
        int bgScrollY = scrollOffsetY - (mapOriginY - tileCursorY) * 40;
        int bgX = 0 - bgScrollX;
        int bgY = 0 - bgScrollY;
        // the background wraps around, so up to four clipped copies cover the view
        int rightWidth;
        // rightWidth is the strip on the right that one copy leaves uncovered. For example,
        // contentWidth 240, tileAreaWidth 200 and bgX -20 give 60, so a second copy goes at x 180 with
        // width 60, and the first copy is clipped to 180.
        if ((rightWidth = 0 + ScreenSize.contentWidth - tileAreaWidth - bgX) > 0) {
            int leftWidth = tileAreaWidth + bgX;
            int rightX = bgX + tileAreaWidth;
            int bottomHeight;
            if ((bottomHeight = 0 + ScreenSize.contentHeight - tileAreaHeight - bgY) > 0) {
                int topHeight = tileAreaHeight + bgY;
                int bottomY = bgY + tileAreaHeight;
                graphics.setClip(0, 0, leftWidth, topHeight);
                graphics.drawImage(backBuffer, bgX, bgY, 0);
                graphics.setClip(0, bottomY, leftWidth, bottomHeight);
                graphics.drawImage(backBuffer, bgX, bottomY, 0);
                graphics.setClip(rightX, 0, rightWidth, ScreenSize.contentHeight);
                graphics.drawImage(backBuffer, rightX, bgY, 0);
                graphics.setClip(rightX, bottomY, rightWidth, bottomHeight);
                graphics.drawImage(backBuffer, rightX, bottomY, 0);
            } else {
                graphics.setClip(0, 0, leftWidth, ScreenSize.contentHeight);
                graphics.drawImage(backBuffer, bgX, bgY, 0);
                graphics.setClip(rightX, 0, rightWidth, ScreenSize.contentHeight);
                graphics.drawImage(backBuffer, rightX, bgY, 0);
            }
        } else {
            int bottomHeight;
            if ((bottomHeight = 0 + ScreenSize.contentHeight - tileAreaHeight - bgY) > 0) {
                int topHeight = tileAreaHeight + bgY;
                int bottomY = bgY + tileAreaHeight;
                graphics.setClip(0, 0, ScreenSize.contentWidth, topHeight);
                graphics.drawImage(backBuffer, bgX, bgY, 0);
                graphics.setClip(0, bottomY, ScreenSize.contentWidth, bottomHeight);
                graphics.drawImage(backBuffer, bgX, bottomY, 0);
            } else {
                graphics.setClip(0, 0, ScreenSize.contentWidth, ScreenSize.contentHeight);
                graphics.drawImage(backBuffer, bgX, bgY, 0);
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
            if ((lightRecords[effectOffset + 5] & 0xffff) > 0) {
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
                if (actor.type != 3 && actor.type != 15) {
                    actor.draw(graphics);
                }
            } else if (layer == 1) {
                // The key packs the low 16 bits of y above the low 16 bits of x, so ordering by
                // key orders by y, then x. For example, y 5 and x 300 give 0x0005012C. The key is
                // stored at the actor's own index, not at its position in sortIndices.
                sortKeys[index] = (actor.y & 0xffff) << 16 | actor.x & 0xffff;
                sortIndices[sortedCount++] = index;
            } else if (layer == 2) {
                topLayerIndices[topCount++] = index;
            }
        }
        // The bounds are the first and last filled positions of sortIndices. With no layer-1
        // actors, the call gets 0 and -1.
        quickSortIndices(0, sortedCount - 1);
        boolean playerSorted = false;
        for (int index = 0; index < sortedCount; index++) {
            Actor actor;
            (actor = actors[sortIndices[index]]).draw(graphics);
            if (actor.equals(player)) {
                playerSorted = true;
            }
        }
        // Layer-2 actors of kind 13 are held back until after the info bars, so they stay above
        // them. All other layer-2 actors are drawn first.
        for (int index = 0; index < topCount; index++) {
            Actor actor;
            if ((actor = actors[topLayerIndices[index]]).type != 13) {
                actor.draw(graphics);
            }
        }
        if (infoMode) {
            for (int index = 0; index < sortedCount; index++) {
                Actor actor;
                // Info bars go only to layer-1 actors of kind 12 that are not in states 9, 10 or
                // 12 and lack flag 0x10.
                if ((actor = actors[sortIndices[index]]).type == 12 && actor.state != 9 && actor.state != 12 && actor.state != 10 && (actor.flags & 0x10) == 0) {
                    actor.drawInfoBar(graphics);
                    actor.drawInfoIcon(graphics);
                }
            }
        }
        for (int index = 0; index < topCount; index++) {
            Actor actor;
            if ((actor = actors[topLayerIndices[index]]).type == 13) {
                actor.draw(graphics);
            }
        }
        // The focus marker is drawn last and only when the player was among the depth-sorted
        // actors this frame.
        if (playerSorted && infoMode) {
            player.drawFocus(graphics);
        }
        graphics.setColor(-1);
        // stars wrap around the screen edges
        for (int star = 0; star < particleCount; star++) {
            int screenX;
            // Star positions are 16.16 fixed point. The loops fold a star into 0..screenWidth
            // inclusive, one screen width per pass. For example, pixel 500 with scrollOffsetX 20 and
            // width 240 ends at 240.
            for (screenX = (particleX[star] >> 16) - scrollOffsetX; screenX > ScreenSize.screenWidth; screenX -= ScreenSize.screenWidth) {}
            for (; screenX < 0; screenX += ScreenSize.screenWidth) {}
            int screenY;
            for (screenY = (particleY[star] >> 16) - scrollOffsetY; screenY > ScreenSize.screenHeight; screenY -= ScreenSize.screenHeight) {}
            for (; screenY < 0; screenY += ScreenSize.screenHeight) {}
            // Phases 10 to 90 inclusive draw a 2x2 star; all others draw 1x1.
            if (particleLife[star] >= 10 && particleLife[star] <= 90) {
                graphics.fillRect(screenX, screenY, 2, 2);
            } else {
                graphics.fillRect(screenX, screenY, 1, 1);
            }
        }
        if (hintBits != 0) {
            // hintBlinkStep cycles 0 to 7, advancing once per call while any hint shows.
            if (++hintBlinkStep > 7) {
                hintBlinkStep = 0;
            }
            Sprite hintSprite = sprites[43];
            // Bits 1 or 8 show key hints around the player. Bit 4 shows direction hints around
            // target, which must then be set.
            if ((hintBits & 9) != 0) {
                int length = Actor.keyMasks.length;
                for (int key = 0; key < length; key++) {
                    if ((hintKeys & Actor.keyMasks[key]) != 0) {
                        int frame = key;
                        // frames 5 and up show the pressed key
                        if (!flagLocked && isKeyHeld(Actor.keyMasks[key])) {
                            frame += 5;
                        }
                        if (!Actor.playerWalking) {
                            // keyHintOffsets holds an x, y pair per key, so it needs twice as many
                            // entries as keyMasks.
                            hintSprite.drawFrame(frame, player.x - scrollOffsetX + keyHintOffsets[key << 1], player.y - scrollOffsetY + keyHintOffsets[(key << 1) + 1], 0);
                        }
                    }
                }
            }
            if ((hintBits & 4) != 0 && player.state == 3 && player.intData[4] == 0) {
                int direction;
                // angleToDirection gives one of 8 sectors for the vector from target to the
                // aim point. Adding 4 mod 8 turns it to the opposite sector, and mainDir drops it
                // to the even neighbour. For example, sector 3 becomes 7, so mainDir is 6 and
                // diagonalDir is 0.
                int mainDir = (direction = (angleToDirection(8, player.intData[6] - target.x, player.intData[7] - target.y) + 4) % 8) / 2 << 1;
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
                if (!flagLocked && isKeyHeld(Actor.keyMasks[mainKey])) {
                    mainFrame += 5;
                }
                hintSprite.drawFrame(mainFrame, target.x - scrollOffsetX + Actor.dirX[mainKey] * 50, target.y - scrollOffsetY + Actor.dirY[mainKey] * 50, 0);
                if (diagonalDir != -1) {
                    int diagonalKey;
                    int diagonalFrame = diagonalKey = 5 - (diagonalDir >> 1) & 3;
                    if (!flagLocked && isKeyHeld(Actor.keyMasks[diagonalKey])) {
                        diagonalFrame += 5;
                    }
                    hintSprite.drawFrame(diagonalFrame, target.x - scrollOffsetX + Actor.dirX[diagonalKey] * 50, target.y - scrollOffsetY + Actor.dirY[diagonalKey] * 50, 0);
                }
            }
        }
        // No overlays are drawn in states 7, 19 and 20. States 16 to 18 also skip the strip at the
        // dialog top.
        if (currentState != 7 && currentState != 19 && currentState != 20) {
            int overlays = activeFlags;
            int overlay = 0;
            if (currentState != 16 && currentState != 17 && currentState != 18) {
                fillArgbRect(graphics, -1610612736, 0, DialogLayout.top, ScreenSize.screenWidth, 32);
            }
            // each set bit of the overlay flags selects one overlay
            for (; overlays != 0; overlays >>= 1) {
                if ((overlays & 1) != 0) {
                    switch (overlay) {
                        case 0:
                            {
                                Sprite frameSprite = sprites[2];
                                drawMenuFrame(graphics, 229, 291, 249);
                                if (soundEnabled) {
                                    frameSprite.drawFrame(37, TextRenderer.textWidth(TextRenderer.loadText(291, overlayLabel)) + 2, ScreenSize.screenHeight, 32);
                                }
                                TextRenderer.setFont(fontHandle);
                                int lineHeight = TextRenderer.getLineHeight();
                                if (shownItemCount > 0) {
                                    int scrollOffset = 0;
                                    int item;
                                    for (item = 0; item < itemCount; item++) {
                                        // Menu items are 5 shorts each: type (0 is skipped, 2 gets
                                        // a marker), text id, unused here, first row and row
                                        // count.
                                        int base = item * 5;
                                        if (itemData[base] != 0) {
                                            short firstRow = itemData[base + 3];
                                            // The first item drawn is the first non-empty one
                                            // whose last row reaches itemScrollRow. If it starts
                                            // above the scroll row, scrollOffset is negative:
                                            // firstRow 2, itemScrollRow 4 and lineHeight 12 give -24,
                                            // which starts drawing at y 31 and shows the up arrow.
                                            if (firstRow + itemData[base + 4] >= itemScrollRow) {
                                                scrollOffset = (firstRow - itemScrollRow) * lineHeight;
                                                break;
                                            }
                                        }
                                    }
                                    int rowY = scrollOffset + 55;
                                    if (scrollOffset < 0) {
                                        sprites[2].drawFrame(6, ScreenSize.screenWidth >> 1, 50, 0);
                                    }
                                    int startY = rowY;
                                    for (; item < itemCount; item++) {
                                        int base = item * 5;
                                        short itemType;
                                        if ((itemType = itemData[base]) != 0) {
                                            short rows = itemData[base + 4];
                                            // The clip starts at y 55, so an item scrolled partly
                                            // above the list is cut off.
                                            graphics.setClip(0, 55, ScreenSize.screenWidth, TimerConfig.menuHeight);
                                            if (item == selectedItem) {
                                                TextRenderer.setFont(highlightFont);
                                            } else {
                                                TextRenderer.setFont(fontHandle);
                                            }
                                            TextRenderer.loadText(itemData[base + 1], mainLabel);
                                            TextRenderer.wrapText(mainLabel, mainLabelText, TimerConfig.wrapWidth, (short) 124);
                                            TextRenderer.drawLines(mainLabel, mainLabelText, 1, mainLabelText[0], 30, rowY, 0);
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
                                        graphics.setClip(0, 50 + HudLayout.menuBottom, ScreenSize.screenWidth, 10);
                                        sprites[2].drawFrame(8, ScreenSize.screenWidth >> 1, 50 + HudLayout.menuBottom + 9, 0);
                                    }
                                }
                                break;
                            }
                        case 1:
                            {
                                if (player.intData[4] == 14) {
                                    drawGauge(graphics);
                                } else {
                                    drawSights(graphics);
                                }
                                byte dir = player.byteData[0];
                                // + binds before <<, so the start point is one step from the
                                // player along its first direction, scaled by 64. The end point
                                // and spread come from stateData 6, 7 and 5.
                                int fromX = player.x + Actor.dirOffsetX[dir] << 6;
                                int fromY = player.y + Actor.dirOffsetY[dir] << 6;
                                int toX = player.intData[6] << 6;
                                int toY = player.intData[7] << 6;
                                int spread = player.intData[5];
                                drawCurvedLines(graphics, fromX, fromY, toX, toY, 4, 8, 16, spread, spread);
                                break;
                            }
                        case 2:
                            {
                                Sprite frameSprite = sprites[2];
                                if (popupVisible) {
                                    fillArgbRect(graphics, -16777216, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                }
                                if (listLayout == 1) {
                                    fillArgbRect(graphics, -1610612736, 0, 91, PanelLayout.panelWidth, 88);
                                    frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 179, 0);
                                    frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 91, 0);
                                    int titleHeight = 0;
                                    if (highlightValue != Integer.MIN_VALUE) {
                                        titleHeight = TextRenderer.getLineHeight() + 5;
                                        TextRenderer.setFont(titleStyle);
                                        drawTextById(highlightValue, ScreenSize.screenWidth >> 1, 94, 1);
                                        frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 91 + TextRenderer.getLineHeight() + 5, 0);
                                    }
                                    TextRenderer.setFont(fontHandle);
                                    short lineCount = mainLabelText[0];
                                    // mainLabelText[0] holds the line count and lines start at index
                                    // 1. Each page begins at 1 + pageIndex * linesPerPage.
                                    int visible = Math.min(linesPerPage, lineCount - pageIndex * linesPerPage + 1);
                                    int textX = ScreenSize.screenWidth >> 1;
                                    // This centres the visible lines in the 91 pixels below the
                                    // title. For example, no title, 3 lines and lineHeight 14 give
                                    // 91 + 24 = 115.
                                    int textY = titleHeight + 91 + (91 - titleHeight - visible * TextRenderer.getLineHeight() >> 1);
                                    TextRenderer.drawLines(mainLabel, mainLabelText, 1 + pageIndex * linesPerPage, visible, textX, textY, 1);
                                    TextRenderer.setFont(fontHandle);
                                    // The two choice labels replace the usual prompt only on the
                                    // last page. The break here leaves the whole switch.
                                    if (listPageMode == 1 && pageIndex >= pageCount - 1) {
                                        drawTextById(20, 0, ScreenSize.screenHeight, 36);
                                        drawTextById(21, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
                                        break;
                                    }
                                    drawTextById(228, 1, ScreenSize.screenHeight, 36);
                                    break;
                                }
                                fillArgbRect(graphics, -1879048192, 0, 0, ScreenSize.screenWidth, 88);
                                if (listLayout == 0) {
                                    fillArgbRect(graphics, 1342177280, 0, 0, ScreenSize.screenWidth, 88);
                                }
                                short upperCount;
                                if ((upperCount = upperLines[0]) > 0) {
                                    int visible = Math.min(pageItemsA, upperCount - rowA * pageItemsA);
                                    TextRenderer.setFont(titleStyle);
                                    int titleHeight = TextRenderer.getLineHeight();
                                    TextRenderer.setFont(fontHandle);
                                    int textY = titleHeight + 0 + (88 - titleHeight - visible * TextRenderer.getLineHeight() >> 1);
                                    TextRenderer.drawLines(upperText, upperLines, 1 + rowA * pageItemsA, visible, 7, textY, 4);
                                }
                                if (listLayout == 2) {
                                    fillArgbRect(graphics, 1342177280, 0, 0, ScreenSize.screenWidth, 88);
                                }
                                frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 88, 0);
                                TextRenderer.setFont(titleStyle);
                                // A negative name code means the speaker has no name. Otherwise
                                // the returned row count moves the divider under the name.
                                int upperName = speakerNameText(upperSpeaker);
                                int upperNameRows = 1;
                                if (upperName >= 0) {
                                    upperNameRows = drawWrappedText(upperName, 7, 2, ScreenSize.screenWidth - 5, 4);
                                }
                                frameSprite.drawFrame(10, 0, 0 + TextRenderer.getLineHeight() * upperNameRows + 1, 0);
                                int upperPortrait;
                                // Integer.MIN_VALUE from toSpriteIndex means no portrait. Without
                                // a lower portrait, the lower text is not moved 77 pixels right.
                                if ((upperPortrait = toSpriteIndex(upperSpeaker)) != Integer.MIN_VALUE) {
                                    frameSprite.drawFrameAnchored(upperPortrait, PanelLayout.panelWidth, 87, 0, 34);
                                }
                                int lowerPortrait = toSpriteIndex(lowerSpeaker);
                                fillArgbRect(graphics, -1879048192, 0, PanelLayout.lowerPanelY, ScreenSize.screenWidth, 88);
                                if (listLayout == 2) {
                                    fillArgbRect(graphics, 1342177280, 0, PanelLayout.lowerPanelY, ScreenSize.screenWidth, 88);
                                }
                                short lowerCount;
                                if ((lowerCount = lowerLines[0]) > 0) {
                                    int visible = Math.min(pageItemsB, lowerCount - rowB * pageItemsB);
                                    TextRenderer.setFont(titleStyle);
                                    int titleHeight = TextRenderer.getLineHeight();
                                    TextRenderer.setFont(fontHandle);
                                    int textY = PanelLayout.lowerPanelY + titleHeight + (88 - titleHeight - visible * TextRenderer.getLineHeight() >> 1);
                                    TextRenderer.drawLines(lowerText, lowerLines, 1 + rowB * pageItemsB, visible, 7 + (lowerPortrait == Integer.MIN_VALUE ? 0 : 77), textY, 4);
                                }
                                // Dimming order sets which panel looks inactive. Mode 0 shades the
                                // upper panel before its text and the lower panel after its text,
                                // so the lower text is dimmed. Mode 2 does the reverse and dims
                                // the upper text.
                                if (listLayout == 0) {
                                    fillArgbRect(graphics, 1342177280, 0, PanelLayout.lowerPanelY, ScreenSize.screenWidth, 88);
                                }
                                frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, PanelLayout.lowerPanelY, 0);
                                TextRenderer.setFont(titleStyle);
                                int lowerName = speakerNameText(lowerSpeaker);
                                int lowerNameRows = 1;
                                if (lowerName >= 0) {
                                    lowerNameRows = drawWrappedText(lowerName, ScreenSize.screenWidth - 14, PanelLayout.lowerPanelY + 2, ScreenSize.screenWidth - 5, 8);
                                }
                                frameSprite.drawFrame(10, ScreenSize.screenWidth, PanelLayout.lowerPanelY + TextRenderer.getLineHeight() * lowerNameRows + 1, 0);
                                if (lowerPortrait != Integer.MIN_VALUE) {
                                    frameSprite.drawFrameAnchored(lowerPortrait, 0, PanelLayout.lowerPortraitBottom, 0, 32);
                                }
                                TextRenderer.setFont(fontHandle);
                                drawTextById(228, 1, ScreenSize.screenHeight, 36);
                                break;
                            }
                        case 3:
                            {
                                TextRenderer.setFont(fontHandle);
                                int barHeight = TextRenderer.getLineHeight() + 2 + 2;
                                fillArgbRect(graphics, -1610612736, 0, 20, ScreenSize.screenWidth, barHeight);
                                TextRenderer.setGraphics(graphics);
                                TextRenderer.drawText(mainLabel, 2 - tickerScrollX, 22, 0);
                                break;
                            }
                        case 4:
                            {
                                boolean twoLines = false;
                                short[] subtitleLines = null;
                                if (letterboxHeight == 0 && captionTitle != null && itemIconMask != 0) {
                                    // Only a subtitle that wraps to more than one line grows the
                                    // bar to 48 pixels, reaching 16 pixels higher. A letterbox or
                                    // a missing title keeps one line.
                                    twoLines = (subtitleLines = TextRenderer.wrapText(iconTextBuffer, null, ScreenSize.screenWidth * 3 / 4, (short) 124))[0] > 1;
                                }
                                int barY = twoLines ? DialogLayout.top - 16 : DialogLayout.top;
                                int barHeight = twoLines ? 48 : 32;
                                fillArgbRect(graphics, -1610612736, 0, barY, ScreenSize.screenWidth, barHeight);
                                if (letterboxHeight == 0) {
                                    Sprite frameSprite = sprites[2];
                                    Sprite.bindGraphics(graphics);
                                    frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, barY, 0);
                                    frameSprite.drawFrame(11, 0, LetterboxLayout.frameY, 0);
                                    TextRenderer.setFont(fontHandle);
                                    drawTextById(283, 0, ScreenSize.screenHeight, 36);
                                    if (captionTitle != null) {
                                        int subtitleCount = subtitleLines != null ? subtitleLines[0] : 0;
                                        TextRenderer.drawText(captionTitle, DialogLayout.titleX, DialogLayout.titleY - subtitleCount * TextRenderer.getLineHeight(), 33);
                                        if (itemIconMask != 0) {
                                            // subtitleLines is non-null here because this branch
                                            // meets the same three conditions that filled it
                                            // above.
                                            TextRenderer.drawLines(iconTextBuffer, subtitleLines, 1, subtitleLines[0], DialogLayout.subtitleX, DialogLayout.subtitleY, 33);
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
                                drawMenuFrame(graphics, 277, 291, 249);
                                int optionY = 85;
                                for (int option = 0; option < pauseOptions.length; option++) {
                                    TextRenderer.setFont(pauseOptionIndex == option ? highlightFont : fontHandle);
                                    drawTextById(pauseOptions[option], ButtonLayout.halfWidth, optionY, 1);
                                    optionY += 20;
                                }
                                break;
                            }
                        case 6:
                            drawHelp(graphics);
                            break;
                        case 7:
                            {
                                drawMenuFrame(graphics, 222, -1, 249);
                                drawOptions(graphics, ScreenSize.screenWidth >> 1, 50);
                                break;
                            }
                        case 8:
                            paintMenuScreen(graphics);
                            break;
                        case 9:
                            drawMenuFrame(graphics, Integer.MIN_VALUE, 228, Integer.MIN_VALUE);
                            drawTextById(271, ScreenSize.screenWidth >> 1, ScreenSize.screenHeight >> 1, 1);
                            break;
                        case 10:
                            drawMenuFrame(graphics, 267, 20, 21);
                            drawTextById(248, ScreenSize.screenWidth >> 1, ScreenSize.screenHeight >> 1, 1);
                            break;
                        case 12:
                        case 13:
                            {
                                int fadeAlpha;
                                // Alpha grows by a tenth of 255 per fade step and is capped at
                                // 255. For example, step 4 gives 102. Colours carry alpha in the
                                // top byte, which is why -1610612736 elsewhere is 0xA0000000.
                                if ((fadeAlpha = 255 * fadeStep / 10) > 255) {
                                    fadeAlpha = 255;
                                }
                                fillArgbRect(graphics, invertFade ? fadeAlpha << 24 : fadeAlpha << 24 | 0xffffff, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                break;
                            }
                        case 14:
                            {
                                Sprite frameSprite = sprites[2];
                                int row = 0;
                                graphics.setColor(0);
                                if (activeLevel == 6) {
                                    graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                } else {
                                    graphics.fillRect(0, 0, ScreenSize.screenWidth, 32);
                                    graphics.fillRect(0, ScreenSize.screenHeight - 32, ScreenSize.screenWidth, 32);
                                }
                                fillArgbRect(graphics, -1610612736, 0, 32, ScreenSize.screenWidth, ScreenSize.screenHeight - 64);
                                frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, 32, 0);
                                if (firstShownRow != 0) {
                                    sprites[2].drawFrame(6, ScreenSize.screenWidth >> 1, 25, 0);
                                }
                                frameSprite.drawFrame(10, ScreenSize.screenWidth >> 1, ScreenSize.screenHeight - 32, 0);
                                if (lastShownRow != maxRowIndex) {
                                    sprites[2].drawFrame(8, ScreenSize.screenWidth >> 1, ScreenSize.screenHeight - 32 + 10, 0);
                                }
                                int rankText = 301;
                                TextRenderer.setFont(titleStyle);
                                drawTextById(levelData[activeLevel * 9 + 5], ScreenSize.screenWidth / 2, 32 - TextRenderer.getLineHeight(), 1);
                                drawTextById(272, ScreenSize.screenWidth >> 1, 35, 1);
                                TextRenderer.setFont(fontHandle);
                                StringBuffer buffer = new StringBuffer();
                                int hours;
                                // Hours and minutes are printed only when non-zero; seconds always
                                // get two digits. For example, 125000 ms prints "02:05".
                                if ((hours = hintDelay / 3600000) != 0) {
                                    if (hours < 10) {
                                        buffer.append("0").append(hours).append(":");
                                    } else {
                                        buffer.append(hours).append(":");
                                    }
                                }
                                int minutes;
                                if ((minutes = (hintDelay - hours * 3600000) / 60000) != 0) {
                                    if (minutes < 10) {
                                        buffer.append("0").append(minutes).append(":");
                                    } else {
                                        buffer.append(minutes).append(":");
                                    }
                                }
                                int seconds;
                                if ((seconds = (hintDelay - hours * 3600000 - minutes * 60000) / 1000) < 10) {
                                    buffer.append("0").append(seconds);
                                } else {
                                    buffer.append(seconds);
                                }
                                Label timeText = new Label(buffer.toString());
                                row++;
                                int timeY = drawLabelRow(66, 298, timeText, 0);
                                int lastY;
                                int total;
                                // levelData holds 9 shorts per level. Entry 5 is the title text,
                                // and entry 7 picks the scoring: 0 for tallies, otherwise targets.
                                if (levelData[activeLevel * 9 + 7] == 0) {
                                    Label firstText = new Label(new StringBuffer().append(secretsFound).append(" x ").append(200).toString());
                                    row++;
                                    int firstY = drawLabelRow(timeY, 274, firstText, 1);
                                    int score = 0 + secretsFound * 200;
                                    Label secondText = new Label(new StringBuffer().append(minigameBonuses).append(" x ").append(200).toString());
                                    row++;
                                    int secondY = drawLabelRow(firstY, 268, secondText, 2);
                                    score += minigameBonuses * 200;
                                    Label thirdText = new Label(new StringBuffer().append(tasksDone).append(" x ").append(300).toString());
                                    row++;
                                    int thirdY = drawLabelRow(secondY, 262, thirdText, 3);
                                    score += tasksDone * 300;
                                    Label penaltyText = new Label(String.valueOf(penaltyCount));
                                    row++;
                                    int penaltyY = drawLabelRow(thirdY, 261, penaltyText, 4);
                                    int bonus = Math.max(0, 1200 - penaltyCount * 100);
                                    Label bonusText = new Label(String.valueOf(bonus));
                                    row++;
                                    lastY = drawLabelRow(penaltyY, 260, bonusText, 5);
                                    // Tally levels score secretsFound and minigameBonuses at 200 each
                                    // and tasksDone at 300. The bonus is 1200 minus 100 per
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
                                        int length = levelMaps[activeLevel].length;
                                        for (int secret = 0; secret < length; secret++) {
                                            if (cellStates[secret] == null && secret != cellIndex) {
                                                allFound = false;
                                                break;
                                            }
                                        }
                                        if (allFound) {
                                            rankText = 302;
                                        }
                                    }
                                } else {
                                    Label targetText = new Label(new StringBuffer().append(targetsHit).append(" x ").append(400).toString());
                                    row++;
                                    int targetRowY = drawLabelRow(timeY, 264, targetText, 1);
                                    int score = 0 + targetsHit * 400;
                                    Label extraText = new Label(String.valueOf(extrasFound));
                                    row++;
                                    int extraY = drawLabelRow(targetRowY, 276, extraText, 2);
                                    int bonus = Math.max(0, 1600 - penaltyCount * 400);
                                    Label bonusText = new Label(String.valueOf(bonus));
                                    row++;
                                    lastY = drawLabelRow(extraY, 256, bonusText, 3);
                                    // The target tally scores 400 each. The bonus is 1600 minus
                                    // 400 per penalty, floored at 0. extrasFound is shown but never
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
                                int rankY = drawLabelRow(lastY, 290, new Label(String.valueOf(total)), row) + TextRenderer.getLineHeight();
                                if (lastShownRow == maxRowIndex) {
                                    drawTextById(rankText, ScreenSize.screenWidth / 2, rankY, 1);
                                }
                                drawTextById(228, 1, ScreenSize.screenHeight, 36);
                                break;
                            }
                        case 15:
                            if (!paused && !flagLocked) {
                                // Seconds are truncated, and the timer is hidden while controls
                                // are locked.
                                int seconds = restartCountdown / 1000;
                                TextRenderer.setFont(titleStyle);
                                TextRenderer.drawText(new Label(String.valueOf(seconds)), ScreenSize.screenWidth, 24, 24);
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

    // This file holds one section of the GameScreen class: menu commands, rectangle helpers, sine and cosine
    // lookups, square roots, random numbers, curve drawing, particles and collision tests.


   /**
    * Lomuto partition sorting sortIndices by sortKeys, ascending. The first element is the pivot
    * and is parked at hi. Equal keys go left of it.
    */
   private static void quickSortIndices( int lo, int hi )
   {
      if( hi <= lo )
         return;

      int pivotKey = sortKeys[ sortIndices[ lo ] ];
      
      int pivotEntry = sortIndices[ lo ];
      sortIndices[ lo ] = sortIndices[ hi ];
      sortIndices[ hi ] = pivotEntry;
      
      int store = lo;
      for( int j = lo; j < hi; j++ )
      {
         if( sortKeys[ sortIndices[ j ] ] <= pivotKey )
         {
            int storeEntry = sortIndices[ store ];
            sortIndices[ store ] = sortIndices[ j ];
            sortIndices[ j ] = storeEntry;
            
            store++;
         }
      }
      
      int firstGreater = sortIndices[ store ];
      sortIndices[ store ] = sortIndices[ hi ];
      sortIndices[ hi ] = firstGreater;
      
      quickSortIndices( lo, store - 1 );
      quickSortIndices( store + 1, hi );
   }

   private static void handleCommand( int command )
   {
      switch( command )
      {
         case 152:
            enterLevel( 0 );
            return;
         case 153:
            enterLevel( 1 );
            return;
         case 154:
            enterLevel( 2 );
            return;
         case 155:
            enterLevel( 3 );
            return;
         case 156:
            enterLevel( 4 );
            return;
         case 157:
            enterLevel( 5 );
            return;
         case 158:
            enterLevel( 6 );
            return;
         case 220:
            if( ( inputPhaseA == -1 ) && ( inputPhaseB == 1 ) )
            {
               gameContext.reset();
               enterLevel( 0 );
               return;
            }
            setState( 8 );
            return;
         case 222:
            setState( 19 );
            return;
         case 223:
            setState( 23 );
            return;
         case 224:
         {
            String version;
            try
            {
               // A missing property makes trim throw, so version falls back to "".
               version = ( ( MIDlet )HPHBP_MIDlet.instance ).getAppProperty( "MIDlet-Version" ).trim();
            }
            catch( Exception e )
            {
               version = "";
            }
            aboutLineCount = ( aboutLines = TextRenderer.wrapText( aboutLabel = TextRenderer.loadText( 305, null ).format( version ), null, 200, ( short )124 ) )[ 0 ];
            TextRenderer.setFont( fontHandle );
            // Number of wrapped lines that fit in 170 pixels.
            aboutPageLines = 170 / TextRenderer.getLineHeight();
            aboutTopLine = 1;
            setState( 27 );
            return;
         }
         case 225:
            gameTimer.reset();
            setState( 22 );
            return;
         case 226:
            setState( 9 );
            break;
         case 228:
         {
            if( inputPhaseA == -1 )
            {
               // Pushes menu 1 onto the menu stack; command 249 pops it.
               menuSelection[ ++stackPtr ] = 1;
               return;
            }
            stopSound();
            clearEffects();
            clearEntities();
            // Reloads level inputPhaseA and respawns the player facing lastDirection.
            loadLevel( inputPhaseA );
            selectTargetTile( lastDirection, false );
            return;
         }
         case 249:
            stackPtr--;
            return;
         case 319:
            try
            {
               scoreString = ( ( MIDlet )HPHBP_MIDlet.instance ).getAppProperty( "BUY-URI" );
            }
            catch( Exception e )
            {
               scoreString = "";
            }
            scoreY = ( scoreText = TextRenderer.wrapText( scoreLabel = TextRenderer.loadText( 320, null ), null, 200, ( short )124 ) )[ 0 ];
            TextRenderer.setFont( fontHandle );
            scoreWidth = scoreText[ 0 ] + 1;
            scoreX = 1;
            setState( 30 );
            return;
         default:
            break;
      }
   }

   /**
    * The result is never below 132. Negative codes are skipped, and code 3 is formatted with
    * languageIndex.
    */
   private static int measureMaxWidth( short[] values )
   {
      int maxWidth = 132;
      for( int i = 0; i < values.length; i++ )
      {
         short code;
         if( ( code = values[ i ] ) >= 0 )
         {
            int width;
            if( code == 3 )
               width = TextRenderer.textWidth( TextRenderer.setText( languageIndex, 3, emptyLabel ) );
            else
               width = TextRenderer.textWidth( TextRenderer.loadText( code, emptyLabel ) );
            if( maxWidth < width )
               maxWidth = width;
         }
      }
      return maxWidth;
   }

   /**
    * Draws a solid block one row at a time. width must not exceed rowBuffer.length. The top byte
    * of color is alpha.
    */
   static void fillArgbRect( Graphics graphics, int color, int x, int y, int width, int rows )
   {
      fillIntArray( rowBuffer, color );
      for( int row = 0; row < rows; row++ )
      {
         graphics.drawRGB( rowBuffer, 0, ScreenSize.screenWidth, x, y + row, width, 1, true );
      }
   }

   /**
    * Rects are stored as left, top, right, bottom.
    */
   public static int[] setRect( int[] rect, int x, int y, int width, int height )
   {
      rect[ 0 ] = x;
      rect[ 1 ] = y;
      rect[ 2 ] = x + width;
      rect[ 3 ] = y + height;
      return rect;
   }

   /**
    * dest may be either input, since each slot reads only the same slot of the inputs.
    */
   public static void unionRect( int[] dest, int[] first, int[] second )
   {
      dest[ 0 ] = Math.min( first[ 0 ], second[ 0 ] );
      dest[ 1 ] = Math.min( first[ 1 ], second[ 1 ] );
      dest[ 2 ] = Math.max( first[ 2 ], second[ 2 ] );
      dest[ 3 ] = Math.max( first[ 3 ], second[ 3 ] );
   }

   public static void inflateRect( int[] dest, int[] src, int amount )
   {
      dest[ 0 ] = src[ 0 ] - amount;
      dest[ 1 ] = src[ 1 ] - amount;
      dest[ 2 ] = src[ 2 ] + amount;
      dest[ 3 ] = src[ 3 ] + amount;
   }

   /**
    * Disjoint inputs leave right < left or bottom < top in dest.
    */
   public static void intersectRect( int[] dest, int[] first, int[] second )
   {
      dest[ 0 ] = Math.max( first[ 0 ], second[ 0 ] );
      dest[ 1 ] = Math.max( first[ 1 ], second[ 1 ] );
      dest[ 2 ] = Math.min( first[ 2 ], second[ 2 ] );
      dest[ 3 ] = Math.min( first[ 3 ], second[ 3 ] );
   }

   public static boolean isRectOffscreen( int[] rect )
   {
      // True when fewer than 10 pixels of the world rect would fall inside the content area at the
      // current camera.
      return ( ( ( rect[ 2 ] - scrollOffsetX ) < 10 ) || ( ( rect[ 0 ] - scrollOffsetX ) > ( 0 + ScreenSize.contentWidth - 10 ) ) || ( ( rect[ 3 ] - scrollOffsetY ) < 10 ) || ( ( rect[ 1 ] - scrollOffsetY ) > ( 0 + ScreenSize.contentHeight - 10 ) ) );
   }

   public static boolean containsPoint( int[] rect, int x, int y )
   {
      if( ( x < rect[ 0 ] ) || ( x > rect[ 2 ] ) )
      {
         return false;
      }
      if( ( y < rect[ 1 ] ) || ( y > rect[ 3 ] ) )
      {
         return false;
      }
      return true;
   }

   /**
    * Doubles the filled prefix with each copy. For length 5, the copies are 1, 2, then 1 element.
    * Source and destination ranges never overlap.
    */
   private static void fillIntArray( int[] arr, int value )
   {
      int length;
      if( ( length = arr.length ) > 0 )
         arr[ 0 ] = value;
      for( int step = 1; step < length; step += step )
         System.arraycopy( arr, 0, arr, step, ( length - step < step ? ( length - step ) : step ) );
   }

   private static void fillByteArray( byte[] arr, byte value )
   {
      int length;
      if( ( length = arr.length ) > 0 )
         arr[ 0 ] = value;
      for( int step = 1; step < length; step += step )
         System.arraycopy( arr, 0, arr, step, length - step < step ? ( length - step ) : step );
   }

   private static Image createImageFromBytes( byte[] imageBuffer, byte[] data )
   {
      Image image = null;
      // imageBuffer must hold at least 41 + data.length bytes. The first 41 bytes are left as they are.
      // Returns null if decoding fails.
      System.arraycopy( data, 0, imageBuffer, 41, data.length );
      try
      {
         image = Image.createImage( imageBuffer, 0, imageBuffer.length );
      }
      catch( Exception ignored )
      {
      }
      return image;
   }

   /**
    * sin and cos of whole degrees, scaled by 65536, from a 91-entry quarter-wave sine table
    * (indexes 0..90). Negative angles wrap: -30 becomes 330, and sinDeg(330) = -trigTable[30].
    */
   public static int sinDeg( int angle )
   {
      if( angle < 0 )
         angle = ( 360 + ( angle % 360 ) );
      else
      if( angle > 360 )
         angle %= 360;
      if( angle <= 90 )
         return trigTable[ angle ];
      if( angle <= 180 )
         return trigTable[ 180 - angle ];
      if( angle <= 270 )
         return -trigTable[ angle - 180 ];
      return -trigTable[ 360 - angle ];
   }

   public static int cosDeg( int angle )
   {
      if( angle < 0 )
         angle = ( 360 + ( angle % 360 ) );
      else
      if( angle > 360 )
         angle %= 360;
      if( angle <= 90 )
         return trigTable[ 90 - angle ];
      if( angle <= 180 )
         return -trigTable[ angle - 90 ];
      if( angle <= 270 )
         return -trigTable[ 270 - angle ];
      return trigTable[ angle - 270 ];
   }

   /**
    * Newton iteration from (value+1)/2 that stops once a step no longer shrinks. For 10: 5, 3, 3,
    * returning 3.
    */
   public static int integerSqrt( int value )
   {
      if( value == 0 )
         return 0;
      long prev;
      int diff;
      int next;
      int guess = ( int )(  prev = ( ( value + 1 ) >> 1 ) );
      while( true )
      {
         if( ( diff = Math.abs( ( next = ( guess + ( value / guess ) ) >> 1 ) - guess ) ) >= prev )
            return guess;
         prev = diff;
         guess = next;
      }
   }

   /**
    * Maps a screen vector to one of `divisions` directions. Direction 0 points along +x, and
    * directions count counterclockwise as seen on screen. With divisions 12 there are 6
    * half-sectors per quadrant, 24 in all, and the result is 0..11.
    */
   public static int angleToDirection( int divisions, int dx, int dy )
   {
      int halfSector;

      // Screen y grows downward, so it is negated to make "up" the positive quadrant.
      int effectiveY = -dy;
      int sectors;
      int base = ( sectors = ( divisions >> 2 ) << 1 );
      int[] table = tangentTable[ base ];
      if( ( ( ( dx >= 0 ) && ( effectiveY >= 0 ) ) || ( ( dx <= 0 ) && ( effectiveY <= 0 ) ) ) )
      {
         int offset = ( ( ( dx >= 0 ) && ( effectiveY >= 0 ) ) ? 0 : ( base << 1 ) );
         int absX = Math.abs( dx );
         int absY = Math.abs( effectiveY );
         int k;
         for( k = 0; k < table.length; k++ )
         {
            // tangentTable rows hold tangent thresholds times 10000. table[k]*absX must fit in an
            // int.
            if( ( ( table[ k ] * absX ) >= ( absY * 10000 ) ) )
               break;
         }
         halfSector = offset + k;
      }
      else
      {
         int offset = ( ( ( dx <= 0 ) && ( effectiveY >= 0 ) ) ? base : ( base * 3 ) );
         int absX = Math.abs( dx );
         int absY = Math.abs( effectiveY );
         int k;
         for( k = table.length - 1; k >= 0; k-- )
         {
            if( ( ( table[ k ] * absX ) <= ( absY * 10000 ) ) )
               break;
         }
         halfSector = offset + table.length - 1 - k;
      }
      // Adding one and halving rounds half-sectors to the nearest direction. The modulo folds the
      // last half-sector back to direction 0.
      return ( halfSector + 1 ) % ( sectors << 2 ) >> 1;
   }

   /**
    * This is about 0.961·big + 0.398·small. For (3, 4): (4·246 + 3·102)>>8 = 1290>>8 = 5.
    */
   private static int approxDistance( int dx, int dy )
   {
      if( dx < 0 )
         dx = -dx;
      if( dy < 0 )
         dy = -dy;
      int small;
      int big;
      if( dx < dy )
      {
         small = dx;
         big = dy;
      }
      else
      {
         small = dy;
         big = dx;
      }
      return ( ( ( big << 8 ) + ( big << 3 ) - ( big << 4 ) - ( big << 1 ) + ( small << 7 ) - ( small << 5 ) + ( small << 3 ) - ( small << 1 ) ) >> 8 );
   }

   /**
    * Returns about 64 times the natural log of value, using ln x ≈
    * 6(x-1)/(x+1+4√x) with √x from the Newton loop. Example: value 4 gives root 2, (18<<16)/13 =
    * 90742, and 90742>>10 = 88 (64·ln 4 ≈ 88.7). Value 1 gives 0.
    */
   public static long lnFixed( long value )
   {
      long root;
      if( value != 0L )
      {
         long prev;
         long diff;
         long next;
         long guess = ( prev = ( ( value + 1L ) >> 1 ) );
         while( true )
         {
            if( ( diff = Math.abs( ( next = ( guess + ( value / guess ) ) >> 1 ) - guess ) ) >= prev )
               break;
            prev = diff;
            guess = next;
         }
         root = guess;
      }
      else
      {
         root = 0L;
      }
      return ( ( ( 6L * ( value - 1L ) ) << 16 ) / ( ( value + 1L ) + ( 4L * root ) ) ) >> 10;
   }

   /**
    * Coordinates are in 1/64 pixel. Roughness halves on each split. With 64 and minSize 16, splits
    * happen at 64, 32 and 16, giving 8 drawn segments. The jitter multiplier is -6..5.
    */
   private static void drawJaggedLine( Graphics graphics, int x1, int y1, int x2, int y2, int minSize, int roughness, int color )
   {
      if( roughness < minSize )
      {
         graphics.setColor( color );
         graphics.drawLine( ( x1 >> 6 ) - scrollOffsetX, ( y1 >> 6 ) - scrollOffsetY, ( x2 >> 6 ) - scrollOffsetX, ( y2 >> 6 ) - scrollOffsetY );
         return;
      }
      int midX = ( x2 + x1 ) >> 1;
      int midY = ( y2 + y1 ) >> 1;
      int jitteredX = midX + ( ( randomRange( 0, 12 ) - 6 ) * roughness );
      int jitteredY = midY + ( ( randomRange( 0, 12 ) - 6 ) * roughness );
      drawJaggedLine( graphics, x1, y1, jitteredX, jitteredY, minSize, roughness >> 1, color );
      drawJaggedLine( graphics, x2, y2, jitteredX, jitteredY, minSize, roughness >> 1, color );
   }

   public static void drawCrossHatch( Graphics graphics, int centerX, int centerY, int extra, int color )
   {
      // Half-spans are 2..7 pixels, giving two crossing diagonals.
      int spanX = randomRange( 2, 8 );
      int spanY = randomRange( 2, 8 );
      drawJaggedLine( graphics, centerX - ( spanX << 6 ), centerY - ( spanY << 6 ), centerX + ( spanX << 6 ), centerY + ( spanY << 6 ), 16, 64, color );
      drawJaggedLine( graphics, centerX - ( spanX << 6 ), centerY + ( spanY << 6 ), centerX + ( spanX << 6 ), centerY - ( spanY << 6 ), 16, 64, color );
   }

   /**
    * Eight 64-int arrays form two sets of point x, point y, control x and control y. Each set also
    * has a 64-byte link list. A next index below zero ends a list.
    */
   static void initCurveBuffers()
   {
      lineBuffers = new int[ 8 ][];
      for( int i = 0; i < 8; i++ )
      {
         lineBuffers[ i ] = new int[ 64 ];
      }
      lineFlags = new byte[ 2 ][];
      for( int i = 0; i < 2; i++ )
      {
         lineFlags[ i ] = new byte[ 64 ];
      }
      bufferIndex = 0;
      swapCurveBuffers();
      curveLinks[ 0 ] = ( byte )-1;
      // An empty alt list means the first call has nothing to average with.
      altCurveLinks[ 0 ] = -1;
   }

   private static void swapCurveBuffers()
   {
      curveLinks = lineFlags[ bufferIndex ];
      int base = bufferIndex << 2;
      curveX = lineBuffers[ base++ ];
      curveY = lineBuffers[ base++ ];
      controlX = lineBuffers[ base++ ];
      controlY = lineBuffers[ base ];
      int other = 1 - bufferIndex;
      altCurveLinks = lineFlags[ other ];
      int otherBase = other << 2;
      altCurveX = lineBuffers[ otherBase++ ];
      altCurveY = lineBuffers[ otherBase++ ];
      altControlX = lineBuffers[ otherBase++ ];
      altControlY = lineBuffers[ otherBase ];
   }

   /**
    * Coordinates are in 1/64 pixel. Each new curve is averaged with the one from the previous
    * call, paired by list position. Averaging stops when either linked list ends.
    */
   static void drawCurvedLines( Graphics graphics, int x1, int y1, int x2, int y2, int spare1, int spare2, int spare3, int colorA, int colorB )
   {
      // A negative bufferIndex marks the buffers as not yet built.
      if( bufferIndex < 0 )
         initCurveBuffers();

      controlJitter = 256;
      curveSplitLength = 512;

      curveX[ 0 ] = x1;
      curveY[ 0 ] = y1;
      controlX[ 0 ] = x1;
      controlY[ 0 ] = y1;
      curveLinks[ 0 ] = 1;

      curveX[ 1 ] = x2;
      curveY[ 1 ] = y2;
      controlX[ 1 ] = x2;
      controlY[ 1 ] = y2;
      curveLinks[ 1 ] = ( byte )-1;
      curvePointCount = 2;

      subdivideCurve( 0, 1, 1024 );

      Sprite sprite = sprites[ 0 ];
      byte point = 0;
      byte altPoint = 0;
      for(; ; )
      {
         if( curveLinks[ point ] < 0 )
            break;
         if( altCurveLinks[ altPoint ] < 0 )
            break;
         byte nextPoint = curveLinks[ point ];
         byte nextAltPoint = altCurveLinks[ altPoint ];

         curveY[ point ] += altCurveY[ altPoint ];
         curveY[ point ] >>= 1;
         controlX[ point ] += altControlX[ altPoint ];
         controlX[ point ] >>= 1;
         controlY[ point ] += altControlY[ altPoint ];
         controlY[ point ] >>= 1;
         curveX[ point ] += altCurveX[ altPoint ];
         curveX[ point ] >>= 1;
         point = nextPoint;
         altPoint = nextAltPoint;
      }
      byte cur = 0;
      for(; ; )
      {
         byte nxt;
         if( ( nxt = curveLinks[ cur ] ) < 0 )
            break;
         graphics.setColor( colorA );
         graphics.drawLine( ( curveX[ cur ] >> 6 ) - scrollOffsetX, ( curveY[ cur ] >> 6 ) - scrollOffsetY, ( controlX[ nxt ] >> 6 ) - scrollOffsetX, ( controlY[ nxt ] >> 6 ) - scrollOffsetY );
         graphics.setColor( colorB );
         graphics.drawLine( ( controlX[ cur ] >> 6 ) - scrollOffsetX, ( controlY[ cur ] >> 6 ) - scrollOffsetY, ( curveX[ nxt ] >> 6 ) - scrollOffsetX, ( curveY[ nxt ] >> 6 ) - scrollOffsetY );
         sprite.drawFrame( 123, ( ( ( curveX[ nxt ] + controlX[ cur ] ) >> 1 ) >> 6 ) - scrollOffsetX, ( ( ( curveY[ nxt ] + controlY[ cur ] ) >> 1 ) >> 6 ) - scrollOffsetY,  0 );
         cur = nxt;
      }
      // Flipping the buffers makes this call's points the "alt" curve that the next call averages
      // against.
      bufferIndex = 1 - bufferIndex;
      swapCurveBuffers();
   }

   /**
    * Points fit in 64 slots, so indexes stay within a byte. Splitting stops once the Manhattan
    * length is 512 or less (8 pixels), and the random offset halves at each level: 1024, 512,
    * 256...
    */
   private static void subdivideCurve( int from, int to, int spread )
   {
      if( curvePointCount >= 64 )
         return;
      int ax = curveX[ from ];
      int ay = curveY[ from ];
      int bx = curveX[ to ];
      int by = curveY[ to ];
      if( ( Math.abs( bx - ax ) + Math.abs( by - ay ) ) <= curveSplitLength )
         return;
      int midX = ( ( ax + bx ) >> 1 ) + randomRange( -spread, spread );
      int midY = ( ( ay + by ) >> 1 ) + randomRange( -spread, spread );
      int ctrlX = midX + randomRange( -controlJitter, controlJitter );
      int ctrlY = midY + randomRange( -controlJitter, controlJitter );
      int newIdx = curvePointCount++;
      curveX[ newIdx ] = midX;
      curveY[ newIdx ] = midY;
      controlX[ newIdx ] = ctrlX;
      controlY[ newIdx ] = ctrlY;
      // Inserts the new point into the list between from and to.
      curveLinks[ from ] = ( byte )newIdx;
      curveLinks[ newIdx ] = ( byte )to;
      int half = spread >> 1;
      subdivideCurve( from, newIdx, half );
      subdivideCurve( newIdx, to, half );
   }

   public static void drawWalkingLine( Graphics graphics, int startX, int startY, int endX, int endY, int spare )
   {
      int curX = startX;
      int curY = startY;
      int dx = endX - curX;
      int dy = endY - curY;
      int dir;
      Sprite.bindGraphics( graphics );
      // Walks in 12-direction steps until within Manhattan distance 11 of the end. Coordinates are
      // screen pixels with no camera offset.
      for( ; Math.abs( dx ) + Math.abs( dy ) > 11; dx = endX - curX, dy = endY - curY )
      {
         dir = angleToDirection( 12, dx, dy );
         // Values 61..99 pass, so about 39% of steps are nudged.
         if( randomInt( 100 ) > 60 )
            dir = ( dir + randomRange( -1, 1 ) + 12 ) % 12;
         graphics.setColor( 7829503 );
         graphics.drawLine( curX, curY, curX + dirDx[ dir ], curY + dirDy[ dir ] );
         curX += dirDx[ dir ];
         curY += dirDy[ dir ];
      }
      dir = angleToDirection( 12, dx, dy );
   }

   private static int nextRandom()
   {
      // 48-bit linear congruential step with the java.util.Random constants; returns the top 32
      // bits of the state.
      return ( int )( ( ( ( randomSeed = ( randomSeed * 25214903917L + 11L ) & 0xFFFFFFFFFFFFL ) ) >>> 16 ) );
   }

   public static final int randomInt( int bound )
   {
      return Math.abs( nextRandom() ) % bound;
   }

   /**
    * Result is in [min, max), so max is never returned. max equal to min divides by zero.
    */
   public static int randomRange( int min, int max )
   {
      return min + ( Math.abs( nextRandom() ) % ( max - min ) );
   }

   private static void initParticle( int i )
   {
      // Positions and velocity are 16.16 fixed point. Horizontal speed is within ±1 pixel per
      // step.
      particleX[ i ] = randomRange( 0, ScreenSize.screenWidth << 16 );
      particleY[ i ] = randomRange( 0, ScreenSize.screenHeight << 16 );
      particleVelX[ i ] = randomRange( -( 1 << 16 ), ( 1 << 16 ) );
      particleVelY[ i ] = randomRange( 8192, 131072 );
      particleLife[ i ] = randomRange( 50, 100 );
   }

   /**
    * The map is a grid of 10-pixel tiles. A tile hit stores the tile's rect in the shared
    * tileHitRect array and sets hitActorIndex to -1. An actor hit sets hitActorIndex to the actor's index.
    */
   public static boolean isPointBlocked( int x, int y )
   {
      boolean blocked = false;
      int tileX = x / 10;
      int tileY = y / 10;
      int tileIndex = (tileY * layerCols) + tileX;
      // Points outside the map and tiles other than 0 and 8 block
      if (x < 0 || y < 0 || x >= mapPixelWidth || y >= mapPixelHeight)
         blocked = true;
      else if (collisionCells[tileIndex] != 0 && collisionCells[tileIndex] != 8)
         blocked = true;

      if( blocked )
      {
         setRect( hitBox = GameScreen.tileHitRect, tileX * 10, tileY * 10, 10, 10 );
         hitActorIndex = -1;
         return true;
      }
      if( hitsActor( x, y ) )
         return true;
      return false;
   }

   /**
    * Bounds are half-open: right and bottom are excluded, unlike containsPoint. The first sprite
    * in array order wins.
    */
   private static boolean hitsActor( int x, int y )
   {
      for( int idx = 0; idx < actorCount; idx++ )
      {
         int[] rect;
         if( ( rect = actors[ idx ].getBounds() ) != null )
         {
            if( ( ( x >= rect[ 0 ] ) && ( x < rect[ 2 ] ) ) && ( ( y >= rect[ 1 ] ) && ( y < rect[ 3 ] ) ) )
            {
               hitBox = rect;
               hitActorIndex = idx;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Touching edges don't count. Sprites are tested before tiles, and tiles use mask 3.
    */
   public static boolean hitsActorRect( int x1, int y1, int x2, int y2 )
   {
      for( int idx = 0; idx < actorCount; idx++ )
      {
         int[] rect;
         if( ( rect = actors[ idx ].getBounds() ) != null )
         {
            if( ( ( x2 > rect[ 0 ] ) && ( x1 < rect[ 2 ] ) ) && ( ( y2 > rect[ 1 ] ) && ( y1 < rect[ 3 ] ) ) )
            {
               hitBox = rect;
               hitActorIndex = idx;
               return true;
            }
         }
      }
      if( hitsTileRect( x1, y1, x2, y2, 3 ) )
      {
         return true;
      }
      return false;
   }

   /**
    * x2 and y2 are exclusive. x1 5 and x2 25 give columns 0..2. The ranges are clamped to the map,
    * and a tile blocks if any mask bit is set.
    */
   public static boolean hitsTileRect( int x1, int y1, int x2, int y2, int mask )
   {
      int leftCol = x1 / 10;
      int rightCol = ( ( x2 - 1 ) / 10 ) + 1;
      int topRow = y1 / 10;
      int bottomRow = ( ( y2 - 1 ) / 10 ) + 1;
      
      if( leftCol < 0 )
         leftCol = 0;
      
      if( rightCol < 0 )
         rightCol = 0;
      
      if( leftCol > layerCols )
         leftCol = layerCols;
      
      if( rightCol > layerCols )
         rightCol = layerCols;
      
      if( topRow < 0 )
         topRow = 0;
      
      if( bottomRow < 0 )
         bottomRow = 0;
      
      if( topRow > layerRows )
         topRow = layerRows;
      
      if( bottomRow > layerRows )
         bottomRow = layerRows;

      int tileIndex = topRow * layerCols + leftCol;
      // Moves tileIndex from past rightCol to leftCol of the next row.
      int skip = layerCols + leftCol - rightCol;
      for( int row = topRow; row < bottomRow; row++ )
      {
         for( int col = leftCol; col < rightCol; col++ )
         {
            if( ( collisionCells[ tileIndex ] & mask ) != 0 )
            {
               setRect( hitBox = GameScreen.tileHitRect, col * 10, row * 10, 10, 10 );
               hitActorIndex = -1;
               return true;
            }
            tileIndex++;
         }
         tileIndex += skip;
      }
      return false;
   }



    public static int adjustMove(final int fromX, final int fromY, final int toX, final int toY)
    {
        // Positions carry 6 fractional bits, so 640 is tile 10.
        final int fromTileX = fromX >> 6;
        final int fromTileY = fromY >> 6;
        final int toTileX = toX >> 6;
        final int toTileY = toY >> 6;
        // A free target is taken as is, and -1 tells the caller nothing was hit.
        if (!isPointBlocked(toTileX, toTileY))
        {
            moveEndX = toX;
            moveEndY = toY;
            return -1;
        }
        // When the target is blocked, hitBox and hitActorIndex must describe that obstacle; hitBox is
        // read without a null check and compared directly with tile values.
        final int obstacleIndex = hitActorIndex;
        moveEndX = fromX;
        moveEndY = fromY;
        if (fromTileX == toTileX)
        {
            final int left = hitBox[0];
            final int right = hitBox[2];
            // Moving within one column: when within 8 of the obstacle's left bound, slide two
            // tiles left, but only if that tile and the tile past the obstacle edge are free.
            if (fromTileX - 8 < left && !isPointBlocked(fromTileX - 2, fromTileY) && !isPointBlocked(left - 1, toTileY))
            {
                // The shift binds after the subtraction, so this snaps to a tile origin: tile 10
                // gives 8 << 6 = 512.
                moveEndX = fromTileX - 2 << 6;
                return obstacleIndex;
            }
            if (fromTileX + 8 > right && !isPointBlocked(fromTileX + 2, fromTileY) && !isPointBlocked(right + 1, toTileY))
            {
                moveEndX = fromTileX + 2 << 6;
                return obstacleIndex;
            }
        }
        else if (fromTileY == toTileY)
        {
            final int top = hitBox[1];
            final int bottom = hitBox[3];
            if (fromTileY - 8 < top && !isPointBlocked(fromTileX, fromTileY - 2) && !isPointBlocked(toTileX, top - 1))
            {
                moveEndY = fromTileY - 2 << 6;
                return obstacleIndex;
            }
            if (fromTileY + 8 > bottom && !isPointBlocked(fromTileX, fromTileY + 2) && !isPointBlocked(toTileX, bottom + 1))
            {
                moveEndY = fromTileY + 2 << 6;
                return obstacleIndex;
            }
        }
        else
        {
            // Diagonal move: keep only the vertical part, else only the horizontal part.
            if (!isPointBlocked(fromTileX, toTileY))
            {
                moveEndY = toY;
                return obstacleIndex;
            }
            if (!isPointBlocked(toTileX, fromTileY))
            {
                moveEndX = toX;
                return obstacleIndex;
            }
        }
        // With no slide the position stays at from, yet the hit index is still returned.
        return obstacleIndex;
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
        while (searching && probeY <= layerRows * 10) {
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
        while (searching && probeX <= layerCols * 10) {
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
        // hitActorIndex, runs only when the map line is clear.
        return isLineBlocked(x1, y1, x2, y2, 1) || findIntersectingActor(x1, y1, x2, y2, mode);
    }

    /** Walks the map cells along the line and checks them against the mask; outside the map counts as blocked. */
    public static boolean isLineBlocked(final int x1, final int y1, final int x2, final int y2, final int mask) {
        // Cells are 10 units square and the row stride is mapPixelWidth / 10. This must equal layerCols
        // as used by fillTiles, or the two methods address different collisionCells cells.
        if (x1 >= 0 && x1 < mapPixelWidth && x2 >= 0 && x2 < mapPixelWidth && y1 >= 0 && y1 < mapPixelHeight && y2 >= 0 && y2 < mapPixelHeight) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            int fracX = x1 % 10;
            int fracY = y1 % 10;
            int columns;
            int cell = (columns = mapPixelWidth / 10) * (y1 / 10) + x1 / 10;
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
                if ((collisionCells[cell] & mask) != 0) {
                    return true;
                }
                if ((error += errorStep) >= limit) {
                    error -= errorWrap;
                    cell += sideStep;
                    // After a side step the side cell is tested only when |error| has reached
                    // threshold; smaller values count as passing its corner.
                    if (Math.abs(error) >= threshold && (collisionCells[cell] & mask) != 0) {
                        return true;
                    }
                }
                cell += mainStep;
            }
            return false;
        }
        // Any endpoint outside the map counts as blocked, which also keeps cell inside collisionCells.
        return true;
    }

    /** Finds the nearest actor of the given kind whose bounds the line crosses; stores it in hitBox and hitActorIndex. */
    public static boolean findIntersectingActor(final int x1, final int y1, final int x2, final int y2, final int mode) {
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
        // These are cleared first, so a miss always leaves hitBox null and hitActorIndex at -1.
        hitBox = null;
        hitActorIndex = -1;
        // This scans a fixed 320 slots, so actors must be at least that long.
        for (int index = 0; index < 320; index++) {
            final Actor actor;
            if ((actor = actors[index]) != null) {
                boolean match = false;
                switch (mode) {
                    case 0: {
                        match = actor.type == 4 && actor.byteData[0] != 4 || actor.type == 6;
                        if (actor.type == 2) {
                            // For type 2, match is still false here, so only params[1] == 17 or
                            // state flags without 0x20, 0x1 and 0x1000 select it.
                            final boolean special = match || actor.byteData[1] == 17;
                            final short flags = Actor.frameFlags[actor.byteData[2]][actor.state];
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
                                hitActorIndex = index;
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
        // Values are clamped to 0..layerCols and 0..layerRows. The end column and row are exclusive,
        // so an empty or inverted range writes nothing.
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol < 0) {
            endCol = 0;
        }
        if (startCol > layerCols) {
            startCol = layerCols;
        }
        if (endCol > layerCols) {
            endCol = layerCols;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow < 0) {
            endRow = 0;
        }
        if (startRow > layerRows) {
            startRow = layerRows;
        }
        if (endRow > layerRows) {
            endRow = layerRows;
        }
        int cell = startRow * layerCols + startCol;
        // After a row the cell index sits at endCol, so this jumps to startCol of the next row.
        final int rowSkip = layerCols + startCol - endCol;
        int row = startRow;
        while (row < endRow) {
            int col = startCol;
            while (col < endCol) {
                // A negative match fills unconditionally.
                if (match < 0) {
                    collisionCells[cell] = value;
                }
                else if (collisionCells[cell] == match) {
                    collisionCells[cell] = value;
                }
                col++;
                cell++;
            }
            row++;
            cell += rowSkip;
        }
    }

    private static void loadLanguageTexts() {
        TextRenderer.setActive(languageIndex);
        TextRenderer.loadBank(2);
        TextRenderer.loadBank(1);
    }

    private static void drawTextById(final int textId, final int x, final int y, final int anchor) {
        TextRenderer.drawText(TextRenderer.loadText(textId, overlayLabel), x, y, anchor);
    }

    private static int drawWrappedText(final int textId, final int x, final int y, final int width, final int anchor) {
        final short[] lines = TextRenderer.wrapText(TextRenderer.loadText(textId, overlayLabel), null, width, (short)95);
        // lines[0] is passed to drawWrapped with start index 1 and is also the return value.
        TextRenderer.drawLines(TextRenderer.loadText(textId, overlayLabel), lines, 1, lines[0], x, y, anchor);
        return lines[0];
    }

    private static void handleLanguageInput() {
        if (currentState == 20) {
            updateFrame();
        }
        if (isKeyHeld(49184)) {
            // The choice is stored before the input reset; with flagLocked set, the state switch
            // is skipped.
            languageIndex = menuIndex;
            resetInputState(0);
            if (flagLocked) {
                loadLanguageTexts();
                disableFlag(8);
                enableFlag(7);
                return;
            }
            switch (currentState) {
                case 4:
                    setState(1);
                    return;
                case 20:
                    loadLanguageTexts();
                    setState(19);
                    break;
                default:
                    break;
            }
            return;
        }
        if (isKeyPressedOrRepeated(3332)) {
            // Adding languageCount before the modulo keeps the index non-negative: index 0 of 3
            // moving back gives (-1 + 0 + 3) % 3 = 2. languageCount must not be zero.
            menuIndex = ((isKeyPressedOrRepeated(1028) ? -1 : 1) + menuIndex + languageCount) % languageCount;
            resetInputState(0);
            return;
        }
        if (isKeyPressedOrRepeated(65536)) {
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

    private static void paintMenuScreen(final Graphics graphics) {
        TextRenderer.setFont(titleStyle);
        TextRenderer.setText(menuIndex, 0, overlayLabel);
        if (currentState == 20) {
            drawHud(graphics);
            sprites[79].drawFrame(0, 0, 0, 0);
            // A negative menuIndex draws frame 0.
            sprites[79].drawFrame((menuIndex >= 0) ? (menuIndex + 1) : 0, 0, 0, 0);
            final Sprite menuIcons = sprites[2];
            fillArgbRect(graphics, -1442840576, 0, 136, 132, 164);
            menuIcons.drawFrame(22, 132, 136, 1);
            menuIcons.drawFrame(22, 132, 299, 1);
            TextRenderer.drawText(overlayLabel, 70, 116, 1);
            paintMenu(70, 116);
            return;
        }
        if (flagLocked) {
            drawMenuFrame(graphics, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            TextRenderer.setText(menuIndex, 2, overlayLabel);
            TextRenderer.drawText(overlayLabel, ScreenSize.screenWidth - 1, ScreenSize.screenHeight, 40);
            TextRenderer.setFont(titleStyle);
            TextRenderer.setText(menuIndex, 0, overlayLabel);
            TextRenderer.drawText(overlayLabel, ButtonLayout.halfWidth, 25, 1);
            paintMenu(ScreenSize.screenWidth >> 1, 50);
            return;
        }
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        TextRenderer.drawText(overlayLabel, ScreenSize.screenWidth >> 1, 50, 1);
        paintMenu(ScreenSize.screenWidth >> 1, 50);
    }

    private static void paintMenu(final int x, int y) {
        y += 30;
        TextRenderer.setFont(fontHandle);
        // Items are 20 apart, starting 30 below y. The highlight style is swapped in for the
        // selected item and then restored, so later items draw plain.
        for (int item = 0; item < languageCount; item++) {
            TextRenderer.setText(item, 0, overlayLabel);
            if (item == menuIndex) {
                TextRenderer.setFont(highlightFont);
                TextRenderer.drawText(overlayLabel, x, y, 1);
                TextRenderer.setFont(fontHandle);
            } else {
                TextRenderer.drawText(overlayLabel, x, y, 1);
            }
            y += 20;
        }
        TextRenderer.setText(menuIndex, 1, overlayLabel);
        TextRenderer.drawText(overlayLabel, 1, ScreenSize.screenHeight, 36);
        if (currentState == 20) {
            TextRenderer.setText(menuIndex, 2, overlayLabel);
            TextRenderer.drawText(overlayLabel, ScreenSize.screenWidth - 1, ScreenSize.screenHeight, 40);
        }
    }

    /** Loads one pending sprite per call; a group's library file is opened first. */
    private static void loadNextResource() throws IOException {
        // Each call does one unit of work and returns: open a group's library, load one sprite, or
        // close a finished group. When every group is done it returns at once.
        while (loadGroupIndex < spriteLoadGroups.length) {
            if (loadPairIndex == 0) {
                // groupLoadMask and groupOpenedMask hold one bit per group, so only indexes below 32 are
                // addressable.
                if ((groupLoadMask & 1 << loadGroupIndex) == 0) {
                    loadGroupIndex++;
                    continue;
                }
                if ((groupOpenedMask & 1 << loadGroupIndex) == 0) {
                    groupOpenedMask |= 1 << loadGroupIndex;
                    // The groupOpenedMask bit marks the library as opened, so the next call goes on
                    // to load from it.
                    openResource(new StringBuffer().append("/s").append(loadGroupIndex).append(".lib").toString(), 3);
                    return;
                }
            }
            final short[] group = spriteLoadGroups[loadGroupIndex];
            // A group is a list of pairs: the resource offset, then the sprite index.
            while (loadPairIndex < group.length) {
                final Sprite sprite;
                // Only sprites with flag 0x40 set and 0x80 clear are loaded; all others are
                // stepped over.
                if (((sprite = sprites[group[loadPairIndex + 1]]).flags & 0x40) != 0 && (sprite.flags & 0x80) == 0) {
                    seekEntry(group[loadPairIndex]);
                    sprite.load((GameScreen) null, group[loadPairIndex]);
                    switch (group[loadPairIndex + 1]) {
                        case 1:
                            Actor.prepareSprites();
                            break;
                        case 11:
                            // Sprites 11 and 36 take an image from sprite 41, so 41 must already
                            // be loaded when their pair is reached.
                            sprites[11].images = new Image[] { sprites[41].getImage(1) };
                            break;
                        case 16: {
                            final Sprite loadedSprite = sprites[16];
                            loadedSprite.setVariant(1);
                            loadedSprite.setOffset(0, 0);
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
                    loadPairIndex += 2;
                    return;
                }
                loadPairIndex += 2;
            }
            closeResource();
            System.gc();
            // loadPairIndex is reset so the next group begins with its mask and library checks.
            loadPairIndex = 0;
            loadGroupIndex++;
            return;
        }
    }

    private static boolean isFlagClear(final int n) {
        // Only 153 to 158 can return true, mapping in order to bits 0x2 through 0x40 of
        // inputPhaseB.
        return (n == 153 && (inputPhaseB & 0x2) == 0x0) || (n == 154 && (inputPhaseB & 0x4) == 0x0) || (n == 155 && (inputPhaseB & 0x8) == 0x0) || (n == 156 && (inputPhaseB & 0x10) == 0x0) || (n == 157 && (inputPhaseB & 0x20) == 0x0) || (n == 158 && (inputPhaseB & 0x40) == 0x0);
    }



	private static int loadLevel(int level) {
		fillByteArray(counters, (byte) 0);
		itemCount = 0;
		shownItemCount = 0;
		activeFlags = 0;
		player = null;
		target = null;

		// MIN_VALUE marks that no cell is current; selectTargetTile uses the same value for "not
		// found".
		cellIndex = -2147483648;

		activeLevel = level;
		try {

			// Each level owns nine shorts in levelData; offsets 0, 1, 2, 4, 5, 6 and 8 select its
			// resources, and -1 marks an absent one.
			int base = activeLevel * 9;

			if (activeLevel != 7) {

				openResource("/scripts.lib", 3);
				// Entries below the level's start are still skipped so the stream position stays
				// in step; only the range [start, end) is kept.
				for (int i = 0; i < levelRanges[activeLevel + 1][1]; i++)
					if (i < levelRanges[activeLevel + 1][0])
						skipLinks((GameScreen) null, i);
					else
						readLinks((GameScreen) null, i);
				closeResource();
			}

			openResource("/gates.lib", 3);

			int entryBytes = getEntrySize(
				levelData[base]);
			seekEntry(levelData[base]);
			paletteCount = 0;
			// Collect up to 24 distinct colours; the first byte read is the lowest one
			for (int i = 0; i < entryBytes; i += 3) {
				int rgb,
				r = readByte() & 0xFF;
				int g = readByte() & 0xFF;
				int b = readByte() & 0xFF;
				// The first byte read lands in the low byte, so buildPalette receives the bytes in
				// reverse read order: bytes 0x10, 0x20, 0x30 give 0x302010, passed as 0x30, 0x20,
				// 0x10.
				rgb = r | g << 8 | b << 16;

				int k;
				for (k = 0;
				k < paletteCount && paletteColors[k] != rgb; k++)
					;if (k == paletteCount && paletteCount < 24) {
					paletteColors[k] = rgb;
					paletteCount++;
				}
			}
			paletteColors[24] = 16409650;
			paletteColors[25] = 6579400;
			paletteColors[26] = 16724530;
			paletteColors[27] = 6618980;
			paletteColors[28] = 13158500;
			paletteColors[29] = 13158500;
			paletteColors[30] = 16727295;
			paletteColors[31] = 16724530;
			for (int i = 0; i < paletteCount; i++)
				buildPalette(i, paletteColors[i] >> 16 & 0xFF,
					paletteColors[i] >> 8 & 0xFF,
					paletteColors[i] & 0xFF);
			for (int i = 24; i < 32; i++)
				buildPalette(i, paletteColors[i] >> 16 & 0xFF,
					paletteColors[i] >> 8 & 0xFF,
					paletteColors[i] & 0xFF);

			if (levelData[base + 1] != -1) {

				entryBytes = getEntrySize(levelData[base + 1]);
				seekEntry(levelData[base + 1]);
				pathTableLength = 0;
				gateCount = 0;
				// Each record is 7 bytes: short, byte (cell index), short, short
				for (int i = 0; i < entryBytes;
				i += 7) {
					short gateId = readShort();
					byte mapCell = readByte();
					short pointX = readShort();
					short pointY = readShort();
					// Four shorts per record, so record 3 fills entries[12..15].
					int recordStart = gateCount << 2;
					gatePoints[recordStart] = gateId;
					// The cell byte is replaced by the type byte of that cell in the level map.
					gatePoints[recordStart + 1] = levelMaps[activeLevel][mapCell * 3];
					gatePoints[recordStart + 2] = pointX;
					gatePoints[recordStart + 3] = pointY;
					int unusedIndex = gateCount++ - 1;
				}
			}

			if (levelData[base + 2] != -1) {
				int colorEntry = levelData[base + 2];
				Object unusedObject = null;
				seekEntry(colorEntry);
				lookupTable = new short[getEntrySize(colorEntry) >> 1];
				for (int i = 0; i < lookupTable.length; i++)
					lookupTable[i] = readShort();
			}

			closeResource();

			if (levelData[base + 8] != -1)
				TextRenderer.loadBank(levelData[base + 8]);

			if (levelData[base + 4] > 0) {
				spawnEffect(levelData[base + 4], 0, 0, 0, 0);

				advanceEntries();
			}
			System.gc();
			return base;
		} catch (Exception e) {

			return -1;
		}
	}

	private static void enterLevel(int level) {
		if (activeLevel != 7) {

			int previousLevel = activeLevel;

			if (entryLinks != null && previousLevel >= 0) {
				// Clears the previous level's links before loadLevel overwrites activeLevel.
				int link = levelRanges[previousLevel + 1][0];
				while (link < levelRanges[previousLevel + 1][1]) {
					entryLinks[link] = null;
					link++;
					linkArrayCount--;
				}
			}
			clearEffects();
		}
		clearEntities();
		hintsEnabled = true;
		hintDelay = 0;
		secretsFound = 0;
		minigameBonuses = 0;
		tasksDone = 0;
		penaltyCount = 0;
		targetsHit = 0;
		extrasFound = 0;
		int base = loadLevel(level);

		chapterTitle = levelData[base + 5];

		if (levelData[base + 6] >= 0) {

			TextRenderer.loadText(levelData[base + 6], mainLabel);
			TextRenderer.setFont(fontHandle);
			int lineHeight = TextRenderer.getLineHeight();

			TextRenderer.wrapText(mainLabel, mainLabelText, Screen.width,
				(short) 124);

			// Lines per page and number of pages
			short lineCount = mainLabelText[0];
			hintLinesPerPage = Math.min(lineCount,
				Screen.height / lineHeight);

			// Rounds up: 10 lines at 4 per page give 3 pages.
			hintPageCount = (lineCount + hintLinesPerPage - 1)
				/ hintLinesPerPage;
			hintPage = 0;
		}
		setState(10);
	}

	private static void saveCellState(boolean force) {

		int moved = 0;

		// The snapshot is restored at the end, so the reordering below only shapes the saved
		// record and leaves the live array unchanged.
		Actor[] saved = new Actor[320];
		for (int i = 0; i < 320; i++) {
			saved[i] = actors[i];
		}

		// Move active sprites to their own slot; those without one go to the end
		for (int i = 0; i < actorCount; i++) {
			Actor actor;
			if ((actor = actors[i]) != null &&
				actor.isSaved()) {
				int slot;
				if ((slot = actor.saveSlot - 1) < 0) {
					slot = 319 - moved++;
				}
				if (slot != i) {
					actors[i] = actors[slot];
					actors[slot] = actor;
					// Stepping back re-checks slot i, because the swap just placed a different
					// sprite there.
					i--;
				}
			}
		}

		// Cell record layout: effect entries (slot byte, then every short of the slot), a -1 byte,
		// one state or -1 byte per slot up to fixedActorCount, the moved count, then the moved sprites
		// from the end of the array.
		attachSlot(0, cellSaveBuffer, 0);
		if (force) {
			// Once forced, the cell stays flagged, so later unforced saves of this cell still
			// write its effects.
			mapFlags[cellIndex] = 1;
		}

		if (force || mapFlags[cellIndex] == 1) {

			for (int i = 0; i < 128; i++) {
				short[] effect;
				short kind;
				if ((kind = (effect = effectSlots[i])
					[2]) == 1 ||
					kind == 2 ||
					kind == 3) {
					writeByte((byte) i);
					for (int k = 0; k < effect.length; k++) {
						writeShort(effect[k]);
					}
				}
			}
		}

		writeByte((byte) -1);

		for (int i = 0; i < fixedActorCount; i++)
			if (actors[i] != null &&
				actors[i].isSaved())
				actors[i].writeState((GameScreen) null);
			else
				writeByte((byte) -1);
		writeShort((short) moved);

		for (int i = 320 - moved;
		i < 320; i++) {
			actors[i].writeState((GameScreen) null);
		}

		// The cached array is reused when the record length is unchanged; otherwise it is
		// replaced.
		if (cellStates[cellIndex] == null ||
			cellStates[cellIndex].length != readPosition) {
			cellStates[cellIndex] = new byte[readPosition];
		}
		System.arraycopy(readBuffer, 0,
			cellStates[cellIndex], 0, readPosition);

		releaseSlot();

		for (int i = 0; i < 320;
		i++)
			actors[i] = saved[i];
	}

	private static int getCurrentTileType() {
		return levelMaps[activeLevel][cellIndex * 3];
	}

	private static void selectTargetTile(int tileType, boolean transition) {
		int level = activeLevel;
		// Level maps hold three bytes per cell: type, then the two coordinates passed to
		// setTarget.
		byte[] cells = levelMaps[level];
		int k = 0;
		int found;
		while (true) {
			if (k >= cells.length) {
				found = Integer.MIN_VALUE;
				break;
			}
			if (cells[k] == tileType) {
				found = k / 3;
				break;
			}
			k += 3;
		}
		targetCell = found;

		if (found == Integer.MIN_VALUE) {
			return;
		}

		byte[] currentCells = levelMaps[activeLevel];
		if (targetCell == cellIndex) {
			mode = 13;
			startTransition(true, 12, true);
			return;
		}
		int offset = targetCell * 3;
		setTarget(currentCells[offset + 1],
			currentCells[offset + 2], 13, transition);
	}

	private static void setTarget(int tx, int ty, int newMode,
		boolean transition) {
		targetMapEntry = tx;
		targetScene = ty;
		mode = newMode;
		if (transition) {
			startTransition(true, 11, true);
		} else {
			setState(11);
		}
	}

	public static void restartLevel() {
		resetInputState(1);

		player.setAction(0);

		// The current cell is kept as the target before being invalidated, and its cached state is
		// dropped so it reloads fresh.
		targetCell = cellIndex;
		cellStates[cellIndex] = null;
		mapFlags[cellIndex] = 0;

		cellIndex = -2147483648;

		int delay = 4;

		playSound(4, false);

		startTransition(true, 11, true);
	}

	private static void loadTileMap(int entryIndex) {

		try {
			Object unusedObject = null;

			openResource("/tilemap.lib", 3);
			seekEntry(entryIndex);

			// Header order is fixed: layer byte, tile count, tile shorts, columns, rows, then two
			// bytes per cell.
			tileSheetSprite = tileSheetSprites[readByte()];

			mapTiles = new short[tileRefCount =
				readByte() & 0xff];
			for (int i = 0; i < tileRefCount; i++) {
				mapTiles[i] = readShort();
			}

			mapCols = readByte() & 0xff;
			mapRows = readByte() & 0xff;
			mapCells = mapCols * mapRows;

			// Tiles are 40 pixels square: 10 columns give a 400-pixel width.
			mapPixelWidth = mapCols * 40;
			mapPixelHeight = mapRows * 40;
			setCameraMax(mapPixelWidth, mapPixelHeight);

			mapData = readBytes(mapCells << 1,
				new byte[mapCells << 1], 0);

			// Each tile has 4x4 sub-cells: a 10x8 map gives a 40x32 buffer of 1280 bytes.
			layerCols = mapCols << 2;
			layerRows = mapRows << 2;
			fillByteArray(collisionCells = new byte[collisionCellCount =
				layerCols * layerRows], (byte) 0);

			closeResource();

		} catch (Exception e) {
			return;
		}
	}

	private static void clearEffects() {
		if (effectSlots != null) {
			for (int i = 0; i < 128; i++) {
				short[] slot;
				if ((slot = effectSlots[i]) != null) {
					// A zero in slot[2] marks the slot free for allocateEffect.
					slot[2] = 0;
					slot[0] = -1;
				}
			}
		}
		System.gc();
	}

	private static void skipLinks(GameScreen game, int entry) throws IOException {
		// Odd sizes are rounded down to whole shorts, matching readLinks.
		int bytes = getEntrySize(entry) >> 1 << 1;
		if (currentSlot < 0) {
			streamPosition += bytes;
			skipInput(bytes);
		} else {
			readPosition += bytes;
		}
	}

	private static void readLinks(GameScreen game, int entry) {
		int count = getEntrySize(entry) >> 1;
		short[] links = entryLinks[entry] = new short[count + 1];
		for (int k = 0; k < count; k++) {
			links[k] = readShort();
		}
		// A trailing -1 ends each link list.
		links[count] = -1;
	}

	private static void clearEffect(int type) {
		if (effectSlots != null) {
			short[] slot;
			(slot = effectSlots[type])[2] = 0;
			slot[0] = -1;
		}
	}

	public static int spawnEffect(int type, int x, int y, int dx, int dy) {
		if (type < 0) {
			return -1;
		}
		int key = type;
		int owner = -1;
		if (entryLinks != null) {
			int len = entryLinks.length;
			for (int k = 0; k < len; k++) {
				// The owner is the first link list whose first short equals the type.
				if (entryLinks[k] != null && entryLinks[k][0] == key) {
					owner = k;
					break;
				}
			}
		}
		return allocateEffect(type, owner, x, y, dx, dy);
	}

	private static int allocateEffect(int type, int owner, int x, int y, int dx, int dy) {
		int k = 0;
		int freeIndex;
		while (true) {
			if (k >= 128) {
				freeIndex = -1;
				break;
			}
			if (effectSlots[k][2] == 0) {
				freeIndex = k;
				break;
			}
			k++;
		}
		// Without an owner the slot is left free, though its index is still returned.
		if (freeIndex >= 0 && owner >= 0) {
			effectSlots[freeIndex][0] = (short) type;
			effectSlots[freeIndex][1] = (short) owner;
			effectSlots[freeIndex][2] = 1;
			effectSlots[freeIndex][3] = 1;
			effectSlots[freeIndex][5] = (short) x;
			effectSlots[freeIndex][6] = (short) y;
			effectSlots[freeIndex][7] = (short) dx;
			effectSlots[freeIndex][8] = (short) dy;
		}
		return freeIndex;
	}



   /*
    * Executes the script operation at pos in the given block for the effect slot ent.
    * Returns the position of the next operation, pos itself to run it again, or -1 to stop.
    * Operands from 14995 upward address the fields of the running effect slot.
    */
   private static int runScriptOp(int ent, int block, int pos) {
      short opcode;
      // Test ops write 1 or 0 into field 4 of the running slot. Ops 1 and 2 read that field as
      // their condition, so a test must run right before it is checked.
      switch(opcode = entryLinks[block][pos]) {
         case 0: {
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short skip = ops[next++];
            short cycles = ops[next++];
            // A nested op that returns its own position runs again on the next turn and still uses
            // up one of the cycles. A negative result stops the block early.
            for(int j = 0; j < cycles && (next = runScriptOp(ent, block, next)) >= 0; j++) {
            }

            // This returns pos + skip whatever the nested ops returned, so a -1 inside the block
            // ends only the block, not the script. skip is the block's full length counted from
            // the opcode.
            return pos + skip;
         }
         case 1: {
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short elseOffset = ops[next++];
            short condCount = ops[next++];
            short numCycles = ops[next++];
            boolean conditionTrue = true;

            // Every condition op must leave field 4 above zero. The first failing one ends the
            // check.
            for(int j = 0; j < condCount; j++) {
               int after = runScriptOp(ent, block, next);
               if (effectSlots[ent][4] <= 0) {
                  conditionTrue = false;
                  break;
               }

               // next moves only past passing conditions, so the body starts right after the last
               // condition only when all of them passed.
               next = after;
            }

            if (conditionTrue) {
               for(int j = 0; j < numCycles; j++) {
                  // A -1 from the body ends the whole script, not just this op.
                  if ((next = runScriptOp(ent, block, next)) < 0) {
                     return -1;
                  }
               }
            }

            // elseOffset is the length of the whole construct. Control jumps there whether or not
            // the body ran.
            return pos + elseOffset;
         }
         case 2: {
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short elseOffset = ops[next++];
            short numCycles = ops[next++];
            short elseCycles = ops[next++];
            boolean conditionTrue = false;

            // This op loops: while every condition holds, the body runs and pos is returned so the
            // op runs again on the next call. The first failing condition jumps past it.
            for(int j = 0; j < numCycles; j++) {
               int after = runScriptOp(ent, block, next);
               if (effectSlots[ent][4] <= 0) {
                  conditionTrue = true;
                  break;
               }

               next = after;
            }

            if (conditionTrue) {
               return pos + elseOffset;
            }

            // A body op returning -1 also leaves the loop instead of ending the script.
            for(int j = 0; j < elseCycles; j++) {
               if ((next = runScriptOp(ent, block, next)) < 0) {
                  conditionTrue = true;
                  break;
               }
            }

            if (conditionTrue) {
               return pos + elseOffset;
            }

            return pos;
         }
         case 3: {
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short elseOffset = ops[next++];
            short numCycles = ops[next++];
            short step;
            // This op holds here until field 2 of the active entry equals the step operand. Until
            // then it returns pos and moves the bound sprite one step along its path. Once they
            // are equal, the nested ops run and control jumps past the op.
            if ((step = ops[next++]) == spawnData[activeEntry][2]) {
               for(int j = 0; j < numCycles && (next = runScriptOp(ent, block, next)) >= 0; j++) {
               }

               return pos + elseOffset;
            }

            // interpolate the target between the stored start and end points
            short[] entry;
            short boundId;
            // Field 3 holds a bound sprite id here. Only entries bound to a sprite or marked -3
            // get nine fields (see op 43), so fields 4 to 8 exist. This op needs activeEntry to be
            // at least zero.
            if ((boundId = (entry = spawnData[activeEntry])[3]) > 0) {
               int startX = entry[4] << 6;
               int startY = entry[5] << 6;
               int endX = entry[6] << 6;
               int endY = entry[7] << 6;
               short duration;
               // Positions carry 6 fraction bits during the division, so small steps are not lost.
               // Example: start x 10, end x 20, duration 8, step minus field 2 equal to 2. Then
               // elapsed is 6, offset is (1280 - 640) * 6 / 8 = 480, and the target is (640 + 480)
               // >> 6 = 17. When field 2 reaches step, elapsed equals duration and the target is
               // the end point.
               int elapsed = (duration = entry[8]) - (step - entry[2]);
               // A zero duration skips the move, which also keeps the division from throwing.
               if (duration != 0) {
                  int offsetX = (endX - startX) * elapsed / duration;
                  int offsetY = (endY - startY) * elapsed / duration;
                  // `+` binds tighter than `>>`, so the whole sum is shifted, not just the offset.
                  int newX = startX + offsetX >> 6;
                  int newY = startY + offsetY >> 6;
                  if (boundId > 0) {
                     Actor actor;
                     (actor = findEntityById(boundId)).x = newX;
                     actor.y = newY;
                  } else {
                     scrollOffsetX = newX;
                     scrollOffsetY = newY;
                  }
               }
            }

            return pos;
         }
         case 10: {
            short[] ops = entryLinks[block];
            pos++;
            short objId;
            // When the active entry is bound to a sprite (field 3 above zero), that id is used and
            // the id operand is not read. Scripts for bound entries must therefore leave the
            // operand out, which makes the op one slot shorter. The ops below that start this way
            // follow the same rule.
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               objId = spawnData[activeEntry][3];
            } else {
               objId = ops[pos++];
            }

            int value = resolveProperty(ent, ops[pos++]);
            Actor actor;
            (actor = findEntityById(objId)).setAction(value);
            return pos;
         }
         case 11: {
            short[] ops = entryLinks[block];
            pos++;
            short objId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               objId = spawnData[activeEntry][3];
            } else {
               objId = ops[pos++];
            }

            int value = resolveProperty(ent, ops[pos++]);
            Actor actor;
            (actor = findEntityById(objId)).state = value;
            actor.stateTimer = 0;
            return pos;
         }
         case 12: {
            short[] ops = entryLinks[block];
            pos++;
            short objId;
            // The same bound-sprite rule applies, but here the id is passed through
            // resolveProperty either way.
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               objId = spawnData[activeEntry][3];
            } else {
               objId = ops[pos++];
            }

            int id = resolveProperty(ent, objId);
            int x = resolveProperty(ent, ops[pos++]);
            int y = resolveProperty(ent, ops[pos++]);
            Actor actor;
            (actor = findEntityById(id)).moveTo(x, y);
            return pos;
         }
         case 13: {
            short[] ops = entryLinks[block];
            pos++;
            short idArg = ops[pos++];
            short typeArg = ops[pos++];
            // The paramArg operand is present only when typeArg is negative, so this op takes three
            // or four slots.
            short paramArg = -1;
            if (typeArg < 0) {
               paramArg = ops[pos++];
            }

            int id = resolveProperty(ent, idArg);
            int type = resolveProperty(ent, typeArg);
            int param = resolveProperty(ent, paramArg);
            // Field 3 set to -3 marks a pending spawn. The new id replaces it, and once positive,
            // later ops of this entry address that sprite through the bound-sprite rule.
            if (activeEntry >= 0 && spawnData[activeEntry][3] == -3) {
               spawnData[activeEntry][3] = (short)spawnEntity(id, type, param);
            } else {
               spawnEntity(id, type, param);
            }

            return pos;
         }
         case 14: {
            short[] ops = entryLinks[block];
            pos++;
            int id;
            Actor actor;
            if ((actor = findEntityById(id = resolveProperty(ent, ops[pos++]))) != null) {
               removeEntity(actor);
            }

            return pos;
         }
         case 15: {
            short[] ops = entryLinks[block];
            pos++;
            short targetId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               targetId = spawnData[activeEntry][3];
            } else {
               targetId = ops[pos++];
            }

            int id = resolveProperty(ent, targetId);
            int x = resolveProperty(ent, ops[pos++]);
            int y = resolveProperty(ent, ops[pos++]);
            int snap = resolveProperty(ent, ops[pos++]);
            Actor actor = findEntityById(id);
            // Id 16000 calls updateCameraFocus instead of looking at the sprite. The last
            // operand then picks that call's flag, and x and y are ignored.
            if (id == 16000) {
               if (snap == 0) {
                  updateCameraFocus(false);
               } else {
                  updateCameraFocus(true);
               }
            } else if (snap == 0) {
               followEntity(actor, x, y);
            } else {
               snapCameraTo(actor.x + x, actor.y + y);
            }

            return pos;
         }
         case 16: {
            short[] ops = entryLinks[block];
            pos++;
            int x = resolveProperty(ent, ops[pos++]);
            int y = resolveProperty(ent, ops[pos++]);
            int snap;
            if ((snap = resolveProperty(ent, ops[pos++])) == 0) {
               focusX = 0;
               focusY = 0;
               // x and y name the screen centre. With a 240-pixel-wide screen, x 500 puts the
               // camera's left edge at 380.
               setCameraTarget(x - ScreenSize.screenWidth / 2, y - ScreenSize.screenHeight / 2);
               cameraFollowMode = 1;
            } else {
               snapCameraTo(x, y);
            }

            return pos;
         }
         case 17: {
            short[] ops = entryLinks[block];
            pos++;
            short actorId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               actorId = spawnData[activeEntry][3];
            } else {
               actorId = ops[pos++];
            }

            if (findEntityById(actorId).isFinished()) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 18: {
            short[] ops = entryLinks[block];
            pos++;
            int startX = resolveProperty(ent, ops[pos++]);
            int startY = resolveProperty(ent, ops[pos++]);
            int endX = resolveProperty(ent, ops[pos++]);
            int endY = resolveProperty(ent, ops[pos++]);
            int duration = resolveProperty(ent, ops[pos++]);
            // These values are stored for op 3 and narrowed to short, so they must fit in -32768
            // to 32767. This needs a nine-field active entry.
            spawnData[activeEntry][4] = (short)startX;
            spawnData[activeEntry][5] = (short)startY;
            spawnData[activeEntry][6] = (short)endX;
            spawnData[activeEntry][7] = (short)endY;
            spawnData[activeEntry][8] = (short)duration;
            return pos;
         }
         case 19: {
            short[] ops = entryLinks[block];
            pos++;
            short spriteId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               spriteId = spawnData[activeEntry][3];
            } else {
               spriteId = ops[pos++];
            }

            short flagArg = ops[pos++];
            int id = resolveProperty(ent, spriteId);
            int mask = resolveProperty(ent, flagArg);
            Actor actor;
            if ((actor = findEntityById(id)) != null) {
               actor.flags |= mask;
            }

            return pos;
         }
         case 20: {
            short[] ops = entryLinks[block];
            pos++;
            short spriteId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               spriteId = spawnData[activeEntry][3];
            } else {
               spriteId = ops[pos++];
            }

            short flagArg = ops[pos++];
            int id = resolveProperty(ent, spriteId);
            int mask = resolveProperty(ent, flagArg);
            Actor actor;
            if ((actor = findEntityById(id)) != null) {
               actor.flags &= ~mask;
            }

            return pos;
         }
         case 21: {
            short[] ops = entryLinks[block];
            pos++;
            int x = resolveProperty(ent, ops[pos++]);
            int y = resolveProperty(ent, ops[pos++]);
            int steps = resolveProperty(ent, ops[pos++]);
            focusX = 0;
            focusY = 0;
            setCameraTarget(x - ScreenSize.screenWidth / 2, y - ScreenSize.screenHeight / 2);
            panSteps = steps;
            cameraFollowMode = 4;
            return pos;
         }
         case 31: {
            short[] ops = entryLinks[block];
            pos++;
            short objectId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               objectId = spawnData[activeEntry][3];
            } else {
               objectId = ops[pos++];
            }

            short property = ops[pos++];
            short expectedArg = ops[pos++];
            short comparison = ops[pos++];
            int expected = resolveProperty(ent, expectedArg);
            // objectId and property are passed unresolved here, unlike in op 32.
            int actual = getProperty(ent, objectId, property);
            // Comparison codes 0 to 5 are ==, !=, <, >, <=, >= of actual against expected. Any
            // other code sets field 4 to 0.
            if (comparison == 0 && actual == expected || comparison == 1 && actual != expected || comparison == 2 && actual < expected
                  || comparison == 3 && actual > expected || comparison == 4 && actual <= expected || comparison == 5 && actual >= expected) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 32: {
            short[] ops = entryLinks[block];
            pos++;
            short objectId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               objectId = spawnData[activeEntry][3];
            } else {
               objectId = ops[pos++];
            }

            short property = ops[pos++];
            short value = ops[pos++];
            setProperty(ent, resolveProperty(ent, objectId), resolveProperty(ent, property), resolveProperty(ent, value));
            return pos;
         }
         case 33: {
            short[] ops = entryLinks[block];
            pos++;
            short valueArg = ops[pos++];
            int expected = resolveProperty(ent, ops[pos++]);
            if (resolveProperty(ent, valueArg) == expected) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 34: {
            short[] ops = entryLinks[block];
            pos++;
            short slot = ops[pos++];
            int value = resolveProperty(ent, ops[pos++]);
            // Slot operands are offsets from 14995 into the running slot's fields. 14999 writes
            // field 4, the condition flag, and 15000 writes field 5, the wait counter of op 40.
            effectSlots[ent][slot - 14995] = (short)value;
            return pos;
         }
         case 35: {
            short[] ops = entryLinks[block];
            pos++;
            short actorId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               actorId = spawnData[activeEntry][3];
            } else {
               actorId = ops[pos++];
            }

            if (resolveProperty(ent, ops[pos++]) == getProperty(ent, actorId, 1)) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 36: {
            short[] ops = entryLinks[block];
            pos++;
            short actorId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               actorId = spawnData[activeEntry][3];
            } else {
               actorId = ops[pos++];
            }

            setProperty(ent, actorId, 1, ops[pos++]);
            return pos;
         }
         case 37: {
            short[] ops = entryLinks[block];
            pos++;
            short slot = ops[pos++];
            int value = resolveProperty(ent, ops[pos++]);
            // Compound assignment narrows the result to short, so the field wraps on overflow.
            effectSlots[ent][slot - 14995] += value;
            return pos;
         }
         case 38: {
            short[] ops = entryLinks[block];
            pos++;
            int actorId;
            // The id goes through resolveProperty only when it is read from the operands; a bound
            // id is used as it is.
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               actorId = spawnData[activeEntry][3];
            } else {
               actorId = resolveProperty(ent, ops[pos++]);
            }

            short property = ops[pos++];
            short slot = ops[pos++];
            int value = getProperty(ent, actorId, property);
            effectSlots[ent][slot - 14995] = (short)value;
            return pos;
         }
         case 39: {
            short[] ops = entryLinks[block];
            pos++;
            short actorId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               actorId = spawnData[activeEntry][3];
            } else {
               actorId = ops[pos++];
            }

            short slot = ops[pos++];
            int value = getProperty(ent, actorId, 1);
            effectSlots[ent][slot - 14995] = (short)value;
            return pos;
         }
         case 40: {
            // waits the given number of calls, counting up to zero in slot field 5
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short waitCount = ops[next++];
            int counter;
            // Field 5 at or above zero means no wait is running. Example with waitCount 3: the
            // calls leave -2, then -1, then 0, and the op passes on the third call. Counts of 0 or
            // 1 pass on the first call. Field 5 ends at 0, so the next wait starts fresh.
            if ((counter = effectSlots[ent][5]) >= 0) {
               counter = -waitCount;
            }

            if (++counter >= 0) {
               effectSlots[ent][5] = (short)counter;
               return next;
            }

            effectSlots[ent][5] = (short)counter;
            return pos;
         }
         case 41: {
            short[] ops = entryLinks[block];
            pos++;
            short eventId = ops[pos++];
            short xArg = ops[pos++];
            short yArg = ops[pos++];
            short dxArg = ops[pos++];
            short dyArg = ops[pos++];
            spawnEffect(eventId, resolveProperty(ent, xArg), resolveProperty(ent, yArg), resolveProperty(ent, dxArg), resolveProperty(ent, dyArg));
            return pos;
         }
         case 42: {
            short[] ops = entryLinks[block];
            pos++;
            // Java evaluates arguments left to right, so the first operand is resolved and the
            // second is read raw as a flag.
            playSound(resolveProperty(ent, ops[pos++]), ops[pos++] > 0);
            return pos;
         }
         case 43: {
            short[] ops = entryLinks[block];
            pos++;
            int groupId = resolveProperty(ent, ops[pos++]);
            short[] groupRow = null;
            int groupIndex = 0;
            // Only the first 32 table rows are searched, and the first row whose field 0 equals
            // groupId wins. If none matches, nothing is created.
            for(int i = 0; i < 32; i++) {
               if (entryTable[i] != null && entryTable[i][0] == groupId) {
                  groupRow = entryTable[i];
                  groupIndex = i;
                  break;
               }
            }

            if (groupRow != null) {
               int spawnSlot = -1;
               // With all 16 spawn slots in use, the group is not started and no error is raised.
               for(int i = 0; i < 16; i++) {
                  if (activeSpawns[i] == null) {
                     spawnSlot = i;
                     break;
                  }
               }

               if (spawnSlot >= 0) {
                  short totalLines = groupRow[1];
                  // Layout: field 0 is the table row, field 3 the line count, and from field 4 one
                  // entry index per line, or -1 when that line got none.
                  short[] spawnGroup = activeSpawns[spawnSlot] = new short[totalLines + 4];
                  spawnGroup[0] = (short)groupIndex;
                  spawnGroup[1] = 0;
                  spawnGroup[2] = 1;
                  spawnGroup[3] = totalLines;
                  // Table row layout: field 1 is the line count. Then, from field 2, there is one
                  // pair per line: the value passed to allocateEffect and the target id.
                  int offset = 2;
                  for(int line = 0; line < totalLines; line++) {
                     int entrySlot = -1;
                     for(int i = 0; i < 64; i++) {
                        if (spawnData[i] == null) {
                           entrySlot = i;
                           break;
                        }
                     }

                     int result;
                     if (entrySlot < 0) {
                        result = -1;
                     } else {
                        short targetId = entryTable[groupIndex][offset + 1];
                        int size = 4;
                        // -3 or a sprite id gets nine fields, so the spawn binding of op 13 and
                        // the path of ops 18 and 3 fit.
                        if (targetId == -3 || targetId > 0) {
                           size = 9;
                        }

                        short[] entryData = spawnData[entrySlot] = new short[size];
                        int effectIndex;
                        if ((effectIndex = allocateEffect(-1, entryTable[groupIndex][offset], 0, 0, 0, 0)) < 0) {
                           // On failure the entry slot is released for reuse and the line's index
                           // becomes -1. The remaining lines are still tried.
                           spawnData[entrySlot] = null;
                           System.gc();
                           result = -1;
                        } else {
                           effectSlots[effectIndex][2] = 3;
                           entryData[0] = (short)effectIndex;
                           // Field 1 keeps this line's offset into the table row.
                           entryData[1] = (short)offset;
                           entryData[3] = targetId;
                           if (targetId > 0) {
                              Actor actor = findEntityById(targetId);
                              // Start and end are both the sprite's current position, so op 3
                              // holds it in place until op 18 stores a new path.
                              entryData[4] = (short)actor.x;
                              entryData[5] = (short)actor.y;
                              entryData[6] = (short)actor.x;
                              entryData[7] = (short)actor.y;
                           }

                           result = entrySlot;
                        }
                     }

                     spawnGroup[line + 4] = (short)result;
                     offset += 2;
                  }
               }

               return pos;
            }

            return pos;
         }
         case 44: {
            short[] ops = entryLinks[block];
            pos++;
            if (ops[pos++] > 0) {
               letterboxTarget = 16;
               letterboxStep = 4;
               enableFlag(11);
            } else {
               letterboxTarget = 0;
               letterboxStep = -4;
               enableFlag(11);
            }

            return pos;
         }
         case 45: {
            short[] ops = entryLinks[block];
            pos++;
            short indexArg = ops[pos++];
            short valueArg = ops[pos++];
            int index = resolveProperty(ent, indexArg);
            int value;
            if ((value = resolveProperty(ent, valueArg)) == scriptVariables[index]) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 46: {
            short[] ops = entryLinks[block];
            pos++;
            short indexArg = ops[pos++];
            short valueArg = ops[pos++];
            int index = resolveProperty(ent, indexArg);
            int value = resolveProperty(ent, valueArg);
            scriptVariables[index] = (short)value;
            return pos;
         }
         case 47: {
            short[] ops = entryLinks[block];
            pos++;
            short indexArg = ops[pos++];
            short slot = ops[pos++];
            int index = resolveProperty(ent, indexArg);
            effectSlots[ent][slot - 14995] = scriptVariables[index];
            return pos;
         }
         case 48: {
            short[] ops = entryLinks[block];
            pos++;
            int id = resolveProperty(ent, ops[pos++]);
            if (effectSlots != null) {
               for(int i = 0; i < 128; i++) {
                  // Every slot with that id is cleared, which can include the slot running this
                  // script. Only the first 128 slots are scanned.
                  if (effectSlots[i][0] == id) {
                     clearEffect(i);
                  }
               }
            }

            return pos;
         }
         case 49: {
            // The opcode and one unused operand are skipped.
            pos++;
            pos++;
            if (activeSpawns != null) {
               for(int i = 0; i < 16; i++) {
                  if (activeSpawns[i] != null) {
                     releaseSlot(i);
                  }
               }
            }

            return pos;
         }
         case 50: {
            pos++;
            short[] effectData;
            setCameraMin((effectData = effectSlots[ent])[5], effectData[6]);
            setCameraMax(effectData[7], effectData[8]);
            return pos;
         }
         case 52:
            // Ending here stops the script. Inside op 0 it ends only that block; in the body of op
            // 1 it makes the op return -1; in the body of op 2 it leaves the loop.
            return -1;
         case 100: {
            short[] ops = entryLinks[block];
            pos++;
            short textArg = ops[pos++];
            short layoutArg = ops[pos++];
            short pageMode = ops[pos++];
            int dialogTextId = resolveProperty(ent, textArg);
            int layout;
            if ((layout = resolveProperty(ent, layoutArg)) == 1) {
               // A mode value of 1 passes Integer.MIN_VALUE in place of the slot index.
               showDialog(dialogTextId, layout, Integer.MIN_VALUE, pageMode);
            } else {
               showDialog(dialogTextId, layout, ent, pageMode);
            }

            // keyState is zeroed after each of ops 100 to 103, so key input pending before the op
            // is dropped.
            keyState = 0;
            return pos;
         }
         case 101: {
            short[] ops = entryLinks[block];
            pos++;
            // One operand is skipped unread.
            pos++;
            short xAlign = ops[pos++];
            short yAlign = ops[pos++];
            // Items are five-short records and itemCount has no upper check, so itemData needs
            // five entries per item a script adds. Field 0 is the state: 0 added, 1 after op 102,
            // 2 after op 103.
            int base = itemCount * 5;
            itemData[base] = 0;
            itemData[base + 1] = xAlign;
            itemData[base + 2] = yAlign;
            itemCount++;
            keyState = 0;
            return pos;
         }
         case 102: {
            short[] ops = entryLinks[block];
            pos++;
            int itemId = resolveProperty(ent, ops[pos++]);
            int base = itemId * 5;
            itemData[base] = 1;
            shownItemCount++;
            showMenu(itemData[base + 1], 1, 230);
            setObjective(itemData[base + 2]);
            keyState = 0;
            return pos;
         }
         case 103: {
            short[] ops = entryLinks[block];
            pos++;
            int itemId = resolveProperty(ent, ops[pos++]);
            int base = itemId * 5;
            // shownItemCount grows only when op 103 moves an item out of state 0. Op 102 adds one
            // every time it runs.
            if (itemData[base] == 0) {
               shownItemCount++;
            }

            itemData[base] = 2;
            showMenu(itemData[base + 1], 1, 233);
            // The path selection is cleared only when it still points at this item's field 2.
            if (objectiveMarker == itemData[base + 2]) {
               setObjective(-1);
            }

            playSound(9, false);
            keyState = 0;
            return pos;
         }
         case 104: {
            short[] ops = entryLinks[block];
            pos++;
            int menuItemType = resolveProperty(ent, ops[pos++]);
            playerX = resolveProperty(ent, ops[pos++]);
            playerY = resolveProperty(ent, ops[pos++]);
            playerDir = resolveProperty(ent, ops[pos++]);
            resetInputState(1);
            player.setMotion(0);
            selectTargetTile(menuItemType, true);
            return pos;
         }
         case 105: {
            short[] ops = entryLinks[block];
            pos++;
            short counterArg = ops[pos++];
            short amountArg = ops[pos++];
            addCounter(resolveProperty(ent, counterArg), resolveProperty(ent, amountArg));
            return pos;
         }
         case 106: {
            short[] ops = entryLinks[block];
            pos++;
            short remainingArg = ops[pos++];
            short amplitudeArg = ops[pos++];
            shakeCamera(resolveProperty(ent, remainingArg), resolveProperty(ent, amplitudeArg));
            return pos;
         }
         case 107: {
            short[] ops = entryLinks[block];
            pos++;
            short speakerArg = ops[pos++];
            short sideArg = ops[pos++];
            int speaker = resolveProperty(ent, speakerArg);
            int side = resolveProperty(ent, sideArg);
            if (side == 0) {
               upperSpeaker = speaker;
               upperLines[0] = 0;
            }

            if (side == 2) {
               lowerSpeaker = speaker;
               lowerLines[0] = 0;
            }

            listLayout = Integer.MIN_VALUE;
            return pos;
         }
         case 108: {
            short[] ops = entryLinks[block];
            pos++;
            short xArg = ops[pos++];
            short yArg = ops[pos++];
            short animArg = ops[pos++];
            short lifeArg = ops[pos++];
            int iconX = resolveProperty(ent, xArg);
            int iconY = resolveProperty(ent, yArg);
            int anim = resolveProperty(ent, animArg);
            int life = resolveProperty(ent, lifeArg);
            Actor icon;
            (icon = createEntity(13)).initEffect(iconX, iconY, 0, life, anim, 33);
            addEntity(icon);
            return pos;
         }
         case 109: {
            short[] ops = entryLinks[block];
            pos++;
            short xArg = ops[pos++];
            short yArg = ops[pos++];
            short animArg = ops[pos++];
            short lifeArg = ops[pos++];
            int iconX = resolveProperty(ent, xArg);
            int iconY = resolveProperty(ent, yArg);
            int anim = resolveProperty(ent, animArg);
            int life = resolveProperty(ent, lifeArg);
            Actor icon;
            (icon = createEntity(13)).initEffect(iconX, iconY, 1, life, anim, 33);
            addEntity(icon);
            return pos;
         }
         case 110: {
            short[] ops = entryLinks[block];
            pos++;
            short bankArg = ops[pos++];
            short animArg = ops[pos++];
            int bank = resolveProperty(ent, bankArg);
            int anim = resolveProperty(ent, animArg);
            Actor marker;
            (marker = createEntity(200)).initMarker(bank, anim);
            addEntity(marker);
            return pos;
         }
         case 111: {
            short[] ops = entryLinks[block];
            pos++;
            int maxLen = resolveProperty(ent, ops[pos++]);
            player.setMaxLength(maxLen);
            return pos;
         }
         case 112: {
            short[] ops = entryLinks[block];
            pos++;
            int minLen = resolveProperty(ent, ops[pos++]);
            player.setMinLength(minLen);
            return pos;
         }
         case 113:
            pos++;
            closeList();
            return pos;
         case 114:
            // initGame receives the opcode position and returns the next position itself.
            return initGame(pos);
         case 115: {
            short[] ops = entryLinks[block];
            pos++;
            int offset = pathTableLength;
            // pathTableLength moves by 5 whatever len is, so each record is a 5-byte slot: one head
            // byte and at most 4 more. A larger len writes into the next record. Values are
            // narrowed to byte.
            pathTable[offset] = (byte)ops[pos++];
            offset++;
            short len = ops[pos++];
            for(int i = 0; i < len; i++) {
               pathTable[offset + i] = (byte)ops[pos++];
            }

            pathTableLength += 5;
            return pos;
         }
         case 116: {
            short[] ops = entryLinks[block];
            pos++;
            setObjective(ops[pos++]);
            return pos;
         }
         case 117: {
            short[] ops = entryLinks[block];
            pos++;
            // The two operands are read in argument order, first then second.
            setObjectivePoint(0, ops[pos++], ops[pos++]);
            return pos;
         }
         case 118: {
            short[] ops = entryLinks[block];
            pos++;
            short modeArg = ops[pos++];
            short id = ops[pos++];
            short variant = ops[pos++];
            short levelArg = ops[pos++];
            // All four operands are consumed whatever the mode.
            switch(modeArg) {
               case 1: {
                  // Bit 0x10 of shownHelpFlags opens the panel only the first time mode 1 runs. Mode 3
                  // uses 0x20, and mode 2 uses bits 0 to 3 by variant.
                  if ((shownHelpFlags & 0x10) == 0) {
                     shownHelpFlags |= 0x10;
                     showHint(32, 110, 0);
                  }

                  opponentCharacter = id;
                  playerCharacter = variant;
                  snapDifficulty = levelArg;
                  // A negative level operand falls back to activeLevel, with levels from 3 up
                  // shifted down one: 2 stays 2, 3 becomes 2, 4 becomes 3.
                  if (levelArg < 0) {
                     int level;
                     if ((level = activeLevel) >= 3) {
                        level--;
                     }

                     snapDifficulty = level;
                  }

                  currentCard = 0;
                  deckSize = 20;
                  opponentPairCount = 0;
                  playerPairCount = 0;
                  fillByteArray(deckCards, (byte)-1);
                  // With deckSize 20 each fifth is 4 cells. The first pair starts in 0 to 3,
                  // and the last window ends at 19.
                  int segment = deckSize / 5;
                  int usedMask = 0;
                  int remaining = cardKinds.length;
                  int startX = 0;
                  int endX = segment - 1;
                  // place one pair of every kind in each fifth of the lane
                  for(int fifth = 0; fifth < 5; fifth++) {
                     int lanePos = randomRange(startX, endX);
                     int v = randomInt(remaining);
                     int j = 0;
                     while (j < cardKinds.length) {
                        // This picks kind v (counted from 0) of those not yet in usedMask, each
                        // as likely.
                        if ((usedMask & 1 << j) != 0 || v-- > 0) {
                           j++;
                           continue;
                        }

                        // After the last unused kind, the pool restarts with every kind except the
                        // one just used, so no kind repeats across the reset. Masks shift by j, so
                        // cardKinds may hold at most 32 kinds.
                        if (remaining == 1) {
                           remaining = cardKinds.length - 1;
                           usedMask = 1 << j;
                        } else {
                           remaining--;
                           usedMask |= 1 << j;
                        }

                        v = j;
                        break;
                     }

                     deckCards[lanePos + 1] = deckCards[lanePos] = (byte)v;
                     // The next window starts three cells on, which leaves at least one free cell
                     // after each pair.
                     startX = lanePos + 3;
                     endX = (fifth + 1 == 5 ? deckSize : segment * (fifth + 2)) - 1;
                  }

                  // fill the rest with kinds that differ from their neighbours
                  for(int cell = 0; cell < deckSize; cell++) {
                     if (deckCards[cell] == -1) {
                        int neighbourMask = 0;
                        int choices = cardKinds.length;
                        if (cell > 0) {
                           // Each existing neighbour removes one choice, keeping the draw within
                           // the kinds left.
                           choices--;
                           neighbourMask = 1 << deckCards[cell - 1];
                        }

                        if (cell + 1 < deckSize) {
                           choices--;
                           neighbourMask |= 1 << deckCards[cell + 1];
                        }

                        int v = randomInt(choices);
                        for(int j = 0; j < cardKinds.length; j++) {
                           if ((neighbourMask & 1 << j) == 0 && v-- == 0) {
                              deckCards[cell] = (byte)j;
                              break;
                           }
                        }
                     }
                  }

                  phaseTimer = 0;
                  setSnapPhase(0);
                  // The player's position and facing are saved before the mini-game takes over.
                  playerX = player.x;
                  playerY = player.y;
                  playerDir = player.byteData[0];
                  // The track data holds 8 shorts per level, and fields 6 and 7 give the mini-game
                  // position. Level 2 reads 22 and 23.
                  int trackBase = snapDifficulty << 3;
                  setTarget(snapLevels[trackBase + 6], snapLevels[trackBase + 7], 16, true);
                  break;
               }
               case 2: {
                  // The variant picks the shownHelpFlags bit, so each variant's text shows only once.
                  if ((shownHelpFlags & 1 << variant) == 0) {
                     shownHelpFlags |= 1 << variant;
                     Label helpText = TextRenderer.loadText(94, null).append("||").appendText(TextRenderer.loadText(95, null)).append("||");
                     switch(variant) {
                        case 0:
                           helpText = helpText.appendText(TextRenderer.loadText(106, null)).append("||").appendText(TextRenderer.loadText(107, null));
                           break;
                        case 1:
                           helpText = helpText.appendText(TextRenderer.loadText(103, null)).append("||").appendText(TextRenderer.loadText(104, null));
                           break;
                        case 2:
                           helpText = helpText.appendText(TextRenderer.loadText(100, null)).append("||").appendText(TextRenderer.loadText(101, null));
                           break;
                        case 3:
                           helpText = helpText.appendText(TextRenderer.loadText(97, null)).append("||").appendText(TextRenderer.loadText(98, null));
                           break;
                        default:
                           break;
                     }

                     openMenu(helpText, 1, 16, 0);
                  }

                  prepareScene(18);
                  opponentCharacter = id;
                  playerCharacter = 11;
                  setMarblePhase(0);
                  aimPointerX = Pointer.x;
                  aimPointerY = Pointer.y;
                  marbleVariant = variant;
                  throwCount = 0;
                  boundsRight = 0;
                  playerScore = 0;
                  opponentScore = 0;
                  marbleDifficulty = levelArg;
                  if (levelArg < 0) {
                     int level;
                     if ((level = activeLevel) >= 3) {
                        level--;
                     }

                     marbleDifficulty = level;
                  }

                  // aimAngle holds 90 shifted left by 10. The positions below use the same 10-bit
                  // shift.
                  aimAngle = 90 << 10;
                  lineX1 = 0;
                  lineY1 = 0;
                  lineX2 = 0;
                  lineY2 = 0;
                  switch(variant) {
                     case 0: {
                        ballCount = 12;
                        // Each entity is a six-int record and ballDataLength counts ints, so 12
                        // records take 72.
                        ballData = new int[ballDataLength = 12 * 6];
                        // Ten records sit on the circle 36 degrees apart in ints 0 to 59.
                        // spawnPlayerBall and spawnOpponentBall then take the records at 60 and 66.
                        int step = 360 / (ballCount - 2);
                        int count = (ballCount - 2) * 6;
                        int index = 0;
                        int angle = 0;
                        // entities on a circle of radius 30
                        while (index < count) {
                           setBall(index, cosDeg(angle) * 30 >> 6, sinDeg(angle) * 30 >> 6, 0, 0, 1024, 0);
                           index += 6;
                           angle += step;
                        }

                        playerBall = spawnPlayerBall(index);
                        opponentBall = spawnOpponentBall(index + 6);
                        break;
                     }
                     case 1:
                        ballCount = 9;
                        ballData = new int[ballDataLength = 9 * 6];
                        for(int index = 0; index < ballDataLength; index += 6) {
                           setBall(index, 0, 0, 0, 0, 0, -1);
                        }

                        boundsRight = 0;
                        // Record 0 is the only active record at the start.
                        setBall(0, 0, 0, 0, 0, 6144, 3);
                        break;
                     case 2: {
                        ballCount = 38;
                        ballData = new int[ballDataLength = 38 * 6];
                        // Two diagonals of four in steps of 20: the first runs from (-30, 30) to
                        // (30, -30), the second from (-30, -30) to (30, 30). Records 8 to 37 start
                        // inactive with type -1.
                        int x = -30 << 10;
                        int y = 30 << 10;
                        int row = 0;
                        int index = 0;
                        while (row < 4) {
                           setBall(index, x, y, 0, 0, 1024, 1);
                           x += 20 << 10;
                           y -= 20 << 10;
                           row++;
                           index += 6;
                        }

                        x = -30 << 10;
                        y = -30 << 10;
                        row = 4;
                        index = 24;
                        while (row < 8) {
                           setBall(index, x, y, 0, 0, 1024, 2);
                           x += 20 << 10;
                           y += 20 << 10;
                           row++;
                           index += 6;
                        }

                        for(index = 48; index < ballDataLength; index += 6) {
                           setBall(index, 0, 0, 0, 0, 0, -1);
                        }

                        break;
                     }
                     case 3:
                        ballCount = 20;
                        ballData = new int[ballDataLength = 20 * 6];
                        for(int index = 0; index < ballDataLength; index += 6) {
                           setBall(index, 0, 0, 0, 0, 0, -1);
                        }

                        break;
                     default:
                        setMarblePhase(-1);
                        break;
                  }

                  // One byte per grid cell, so a grid size of 12 gives 144.
                  contactPairs = new byte[ballCount * ballCount];
                  contactsRecorded = false;
                  playerX = player.x;
                  playerY = player.y;
                  playerDir = player.byteData[0];
                  // marbleScenes holds one (tile map, scene) pair per variant.
                  int targetBase = marbleVariant << 1;
                  setTarget(marbleScenes[targetBase], marbleScenes[targetBase + 1], 18, true);
                  break;
               }
               case 3:
                  if ((shownHelpFlags & 0x20) == 0) {
                     shownHelpFlags |= 0x20;
                     showHint(64, 112, 0);
                  }

                  pairsRow = id;
                  pairsBoard = 0;
                  playerX = player.x;
                  playerY = player.y;
                  playerDir = player.byteData[0];
                  matchPayout = 10;
                  pairsScore = 0;
                  startRound();
                  break;
               case 4:
                  tasksDone++;
                  break;
               case 5:
                  penaltyCount++;
                  break;
               case 6:
                  targetsHit++;
                  break;
               case 7:
                  extrasFound++;
                  break;
               default:
                  break;
            }

            return pos;
         }
         case 119: {
            short[] ops = entryLinks[block];
            pos++;
            short styleVariant = ops[pos++];
            int spriteId = resolveProperty(ent, ops[pos++]);
            short durationMs = ops[pos++];
            // The trailing operand is skipped.
            pos++;
            Actor actor;
            if ((actor = findEntityById(spriteId)) != null) {
               actor.setBlink(styleVariant, durationMs);
            }

            return pos;
         }
         case 120:
            pos++;
            infoMode = true;
            player.byteData[2] = 100;
            player.shortData[8] = 42;
            cameraFollowMode = 6;
            player.shortData[15] = 8;
            player.shortData[14] = 0;
            return pos;
         case 121:
            pos++;
            endInfoMode();
            return pos;
         case 124: {
            short[] ops = entryLinks[block];
            pos++;
            short sourceArg = ops[pos++];
            short targetArg = ops[pos++];
            int sourceId = resolveProperty(ent, sourceArg);
            int targetId = resolveProperty(ent, targetArg);
            Actor sourceActor = findEntityById(sourceId);
            Actor targetActor = findEntityById(targetId);
            if (sourceActor != null && targetActor != null) {
               boolean seen = false;
               // Only a source strictly inside the camera rectangle can pass.
               if (sourceActor.x > scrollOffsetX && sourceActor.y > scrollOffsetY && sourceActor.x < scrollOffsetX + ScreenSize.contentWidth && sourceActor.y < scrollOffsetY + ScreenSize.contentHeight) {
                  int dx = targetActor.x - sourceActor.x;
                  int dy = targetActor.y - sourceActor.y;
                  // The test passes when the source faces and sees the target within a Manhattan
                  // distance under 400 with a clear path. It also passes when the target is under
                  // 8 away, whatever the facing: dx 5 and dy -2 give 7.
                  if (sourceActor.canReach(targetActor, sourceActor.getFacing()) && Math.abs(dx) + Math.abs(dy) < 400 && Actor.isPathClear(targetActor, sourceActor.x, sourceActor.y, 0)) {
                     seen = true;
                  }

                  if (Math.abs(dx) + Math.abs(dy) < 8 && Actor.isPathClear(targetActor, sourceActor.x, sourceActor.y, 0)) {
                     seen = true;
                  }
               }

               if (seen) {
                  effectSlots[ent][4] = 1;
               } else {
                  effectSlots[ent][4] = 0;
               }
            } else {
               // A missing sprite counts as not seen.
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 125:
            pos++;
            restartLevel();
            return pos;
         case 126: {
            short[] ops = entryLinks[block];
            pos++;
            // The first operand is a bit number turned into a mask. The three operands are
            // resolved in order.
            showHint(1 << resolveProperty(ent, ops[pos++]), resolveProperty(ent, ops[pos++]), resolveProperty(ent, ops[pos++]));
            return pos;
         }
         case 127: {
            short[] ops = entryLinks[block];
            pos++;
            int flagGroup = resolveProperty(ent, ops[pos++]);
            // The second operand is skipped.
            pos++;
            clearHints(1 << flagGroup);
            return pos;
         }
         case 128: {
            short[] ops = entryLinks[block];
            pos++;
            int shotType = resolveProperty(ent, ops[pos++]);
            int shotX = resolveProperty(ent, ops[pos++]);
            int shotY = resolveProperty(ent, ops[pos++]);
            int shotZ = resolveProperty(ent, ops[pos++]);
            int aimX = resolveProperty(ent, ops[pos++]);
            int aimY = resolveProperty(ent, ops[pos++]);
            int range = resolveProperty(ent, ops[pos++]);
            int ownerId = resolveProperty(ent, ops[pos++]);
            int speed = resolveProperty(ent, ops[pos++]);
            int lift = resolveProperty(ent, ops[pos++]);
            Actor shot;
            (shot = createEntity(11)).initShot(shotType, shotX, shotY, shotZ, aimX, aimY, range, ownerId, speed, lift);
            addEntity(shot);
            return pos;
         }
         case 129: {
            short[] ops = entryLinks[block];
            pos++;
            hitY = resolveProperty(ent, ops[pos++]);
            return pos;
         }
         case 130:
            pos++;
            hitY = -1;
            return pos;
         case 131:
            pos++;
            startTransition(true, 13, true);
            return pos;
         case 132:
            pos++;
            startTransition(false, 13, true);
            return pos;
         case 133: {
            short[] ops = entryLinks[block];
            pos++;
            restartCountdown = resolveProperty(ent, ops[pos++]);
            enableFlag(15);
            return pos;
         }
         case 134:
            pos++;
            restartCountdown = 0;
            disableFlag(15);
            return pos;
         case 135: {
            short[] ops = entryLinks[block];
            pos++;
            int actorId;
            if (activeEntry >= 0 && spawnData[activeEntry][3] > 0) {
               actorId = spawnData[activeEntry][3];
            } else {
               actorId = resolveProperty(ent, ops[pos++]);
            }

            int walkX = resolveProperty(ent, ops[pos++]);
            int walkY = resolveProperty(ent, ops[pos++]);
            Actor walker;
            // Only type 12 sprites take the target.
            if ((walker = findEntityById(actorId)) != null && walker.type == 12) {
               walker.setTarget(walkX, walkY);
            }

            return pos;
         }
         case 136: {
            short[] ops = entryLinks[block];
            pos++;
            short fadeInArg = ops[pos++];
            // The second operand is skipped.
            pos++;
            startTransition(resolveProperty(ent, fadeInArg) > 0, 13, false);
            return pos;
         }
         case 137:
            pos++;
            stopSound();
            return pos;
         default:
            // Opcodes 122 and 123 are handled here. Any other opcode returns pos unchanged, so it
            // is run again without advancing.
            if (opcode == 122) {
               pos++;
               flightActive = true;
               // Both are cleared first, so either stays null when no matching sprite exists. With
               // several matches, the last one wins.
               goalActor = null;
               exitActor = null;
               for(int i = 0; i < actorCount; i++) {
                  if (actors[i].type == 25) {
                     (goalActor = actors[i]).y = player.y - 37;
                     // The y is also kept with 6 fraction bits.
                     goalOffsetY = goalActor.y << 6;
                  }

                  if (actors[i].type == 12 && actors[i].byteData[0] == 9) {
                     (exitActor = actors[i]).y = player.y + 36;
                     exitOffsetY = exitActor.y << 6;
                  }
               }

               player.setMotion(0);
               cameraFollowMode = 7;
               resetInputState(1);
               return pos;
            }

            if (opcode == 123) {
               pos++;
               endFlight();
               return pos;
            }

            return pos;
      }
   }

    // This file is one part of the GameScreen class. It holds the entry and slot tables,

	
	/**
	 * Returns 1 while the script continues. Returns 0 and clears the slot when its position [3] or
	 * the link at that position is -1.
	 */
	public static int advanceEntry(int index) {
		short[] slot;
		if ((slot = effectSlots[index])[3] == -1) {
			clearEffect(index);
			return 0;
		}
		int block = slot[1];
		short link;
		if ((link = entryLinks[block][slot[3]]) == -1) {
			clearEffect(index);
			return 0;
		}
		slot[3] = (short)runScriptOp(index, block, slot[3]);
		return 1;
	}
	
	private static void advanceEntries() {
		if (effectSlots != null) {
			// Only the 128 effect slots whose flag [2] is 1 are stepped.
			for (int index = 0; index < 128; ++index) {
				if (effectSlots[index] != null) {
					if (effectSlots[index][2] == 1) {
						advanceEntry(index);
					}
				}
			}
		}
	}
	
	private static void releaseSlots() {
		if (activeSpawns != null) {
			for (int index = 0; index < 16; ++index) {
				if (activeSpawns[index] != null) {
					releaseSlot(index);
				}
			}
		}
		System.gc();
	}
	
	/**
	 * Slot layout: [0] level, [1] step counter, [2] active flag, [3] entry count, then that many
	 * entry indices from [4]. A freed entry is marked -1.
	 */
	private static void refreshSlots() {
		if (activeSpawns != null) {
			for (int index = 0; index < 16; ++index) {
				short[] spawn;
				if ((spawn = activeSpawns[index]) != null) {
					if (spawn[2] == 1) {
						int status = 0;
						short[] slot;
						if ((slot = activeSpawns[index]) != null) {
							short level = slot[0];
							short count = slot[3];
							int active = 0;
							for (int i = 0; i < count; ++i) {
								if (slot == null) {
									active = -1;
									break;
								}
								short value = slot[i + 4];
								if (value >= 0) {
									// activeEntry holds the entry being stepped while advanceEntry
									// runs and goes back to -1 afterwards.
									activeEntry = value;
									short[] links;
									int advanced;
									if ((links = spawnData[value]) == null) {
										advanced = 0;
									} else if (advanceEntry(links[0]) > 0) {
										++links[2];
										advanced = 1;
									} else {
										// links[0] is cleared first because advanceEntry has
										// already cleared that effect when it returns 0, and
										// releaseEntry must not clear it again.
										links[0] = -1;
										releaseEntry(level, value);
										advanced = 0;
									}
									if (advanced == 0) {
										slot[i + 4] = -1;
									}
									active |= advanced;
									activeEntry = -1;
								}
							}
							// If no entry advanced this frame, the whole slot is released.
							if (active == 0) {
								releaseSlot(index);
							}
							status = active;
						} else {
							status = -1;
						}
						// spawn[1] counts only the frames in which at least one entry advanced.
						if (status != 0) {
							++spawn[1];
						}
					}
				}
			}
		}
	}
	
	private static void releaseSlot(int index) {
		short[] slot;
		if ((slot = activeSpawns[index]) == null) {
			return;
		}
		short level = slot[0];
		short count = slot[3];
		for (int i = 0; i < count; ++i) {
			releaseEntry(level, slot[i + 4]);
		}
		activeSpawns[index] = null;
		System.gc();
	}

	/**
	 * Negative indices and entries that are already null are ignored, so releasing the same entry
	 * twice does nothing.
	 */
	private static void releaseEntry(int level, int index) {
		if (index < 0) {
			return;
		}
		short[] data;
		if ((data = spawnData[index]) == null) {
			return;
		}
		short value;
		if ((value = data[0]) >= 0) {
			clearEffect(value);
		}
		value = data[3];
		int attachedId = data[1];
		if (value > 0) {
			// The entity with id data[3] is removed only when the entry table marks the attached
			// id with -3.
			if (entryTable[level][attachedId + 1] == -3) {
				removeEntity(findEntityById(value));
			}
		}
		spawnData[index] = null;
		System.gc();
	}
	
	private static int initGame(int pos) {
		++pos;
		short[] entries = menuEntries[1];

		int index;
		// Sets a bit for each negative entry after activeLevel and for the first non-negative one.
		// With activeLevel = 2, entries[3] = -1 and entries[4] = 5, bits 3 and 4 are set (0x18).
		for (index = activeLevel + 1; index < entries.length && entries[index] < 0; ++index) {
			inputPhaseB |= 1 << index;
		}
		if (index < entries.length) inputPhaseB |= 1 << index;

		firstShownRow = 0;
		hintsEnabled = false;
		maxRowIndex = 0;
		lastShownRow = 0;

		disableFlag(4);
		enableFlag(14);

		playSound(1, false);

		return pos;
	}
	
	private static int getProperty(int context, int id, int property) {
		int resolvedId = resolveProperty(context, id);
		Actor ent;
		switch (property) {
			case 0: return player.state;
			case 1:
				if ((ent = findEntityById(resolvedId)) != null) {
					return ent.state;
				}
				break;
			case 2:
				if ((ent = findEntityById(resolvedId)) != null) {
					return ent.x;
				}
				break;
			case 3:
				if ((ent = findEntityById(resolvedId)) != null) {
					return ent.y;
				}
				break;
			case 4:
				if ((ent = findEntityById(resolvedId)) != null) {
					return ent.getHeight();
				}
				break;
			case 5:
				if ((ent = findEntityById(resolvedId)) != null) {
					return ent.animation;
				}
				break;
			case 6:
				if ((ent = findEntityById(resolvedId)) != null) {
					return ent.frame;
				}
				break;
			case 8: return confirmChoice;
			case 9: return minigameResult;
			case 100: {
				if ((ent = findEntityById(resolvedId)) != null)
					return ent.shortData[0];
				break;
			}
			case 101: {
				if ((ent = findEntityById(resolvedId)) != null)
					return ent.byteData[2];
				break;
			}
			case 102: {
				if ((ent = findEntityById(resolvedId)) != null)
					return ent.shortData[10];
				break;
			}
			case 103: {
				if ((ent = findEntityById(resolvedId)) != null) {
					if (ent.type == 0) return ent.byteData[2] & 0xFF;
					else if (ent.type == 12) return ent.shortData[11];
					else return 0;
				}
				break;
			}
			case 104: {
				if ((ent = findEntityById(resolvedId)) != null)
					return ent.shortData[13];
				break;
			}
			case 105: {
				// These fields are stored times 64. setProperty shifts left by 6, so 3 is stored
				// as 192 and read back as 3.
				if ((ent = findEntityById(resolvedId)) != null)
					return (ent.intData[2] >> 6);
				break;
			}
			case 106: {
				if ((ent = findEntityById(resolvedId)) != null)
					return (ent.intData[3] >> 6);
				break;
			}
			case 107: {
				if ((ent = findEntityById(resolvedId)) != null)
					return (ent.intData[4] >> 6);
				break;
			}
			case 108: {
				if ((ent = findEntityById(resolvedId)) != null)
					return (ent.intData[5] >> 6);
				break;
			}
			case 109: {
				if ((ent = findEntityById(resolvedId)) != null)
					return (ent.intData[9] >> 6);
				break;
			}
			case 110: {
				int base;
				if ((base = findLookupIndex(resolvedId)) >= 0)
					return lightRecords[base + 5];
				break;
			}
		}
		int resolvedProperty;
		// An unmatched property of 15000 to 15003 returns that local variable. Any other unmatched
		// property, or a case whose entity is missing, returns 0.
		if ((resolvedProperty = resolveProperty(context, property)) == property) return 0;
		return resolvedProperty;
	}
	
	private static void setProperty(int context, int id, int property, int value) {
		int resolvedId = resolveProperty(context, id);
		int resolvedProperty = resolveProperty(context, property);
		int resolvedValue = resolveProperty(context, value);
		Actor ent;
		switch(resolvedProperty) {
			case 0: player.state = resolvedValue; return;
			
			case 1: {
				ent = findEntityById(resolvedId);
				if (ent != null) {
					if (ent.type == 4) {
						ent.setStateForType4(resolvedValue);
					} else if (ent.type == 0) {
						ent.setPlayerState(resolvedValue);
					} else if (ent.type == 2) {
						ent.setStateForType2(resolvedValue);
					} else if (ent.type == 12) {
						ent.setStateForType12(resolvedValue);
					} else if (ent.type == 9) {
						ent.setStateForType9(resolvedValue);
					} else if (ent.type == 17) {
						ent.setStateForType17(resolvedValue);
					} else if (ent.type == 23) {
						ent.setStateForType23(resolvedValue);
					} else if (ent.type == 24) {
						ent.setStateForType24(resolvedValue);
					} else if (ent.type == 26) {
						ent.setStateForType26(resolvedValue);
					} else {
						ent.state = resolvedValue;
					}
					return;
				}
				break;
			}
			case 2: {
				ent = findEntityById(resolvedId);
				if (ent != null) {
					ent.moveTo(resolvedValue, ent.y);
					return;
				}
				break;
			}
			case 3: {
				ent = findEntityById(resolvedId);
				if (ent != null) {
					ent.moveTo(ent.x, resolvedValue);
					return;
				}
				break;
			}
			case 4: {
				ent = findEntityById(resolvedId);
				if (ent != null) {
					// Id 16000 sets the player's height through placeAt, keeping its position.
					// Other entities use setHeight.
					if (resolvedId == 16000) player.placeAt(player.x, player.y, resolvedValue);
					else ent.setHeight(resolvedValue);
					return;
				}
				break;
			}
			case 5: {
				ent = findEntityById(resolvedId);
				if (ent != null) {
					ent.setAnimation(resolvedValue);
					return;
				}
				break;
			}
			case 6: {
				ent = findEntityById(resolvedId);
				if (ent != null) {
					ent.frame = resolvedValue;
					return;
				}
				break;
			}
			case 8: confirmChoice = resolvedValue; return;
			case 9: minigameResult = resolvedValue; return;
			case 10: {
				ent = findEntityById(resolvedId);
				if (ent != null) {
					if (resolvedValue == 0) {
						// Property 10 sets or clears bit 18 of the flags: 0 clears it, any other
						// value sets it.
						ent.flags = (ent.flags & ~(1 << 18));
					} else {
						ent.flags = (ent.flags | (1 << 18)); 
					}
					return;
				}
				break;
			}
			case 100: {
				if ((ent = findEntityById(resolvedId)) != null) {
					ent.shortData[0] = (short)resolvedValue;
					return;
				}
				break;
			}
			case 101: {
				if ((ent = findEntityById(resolvedId)) != null) {
					ent.byteData[2] = (byte)resolvedValue;
					return;
				}
				break;
			}
			case 102: {
				if ((ent = findEntityById(resolvedId)) != null) {
					ent.shortData[10] = (short)resolvedValue;
					return;
				}
				break;
			}
			case 103: {
				if ((ent = findEntityById(resolvedId)) != null) {
					if (ent.type == 0) {
						ent.byteData[2] = (byte)resolvedValue;
					} else if (ent.type == 12) {
						ent.shortData[11] = (short)resolvedValue;
					}
					return;
				}
				break;
			}
			case 104: {
				if ((ent = findEntityById(resolvedId)) != null) {
					ent.shortData[13] = (short)resolvedValue;
					return;
				}
				break;
			}
			case 105: {
				if ((ent = findEntityById(resolvedId)) != null) {
					ent.intData[2] = (resolvedValue << 6);
					return;
				}
				break;
			}
			case 106: {
				if ((ent = findEntityById(resolvedId)) != null) {
					ent.intData[3] = (resolvedValue << 6);
					return;
				}
				break;
			}
			case 107: {
				if ((ent = findEntityById(resolvedId)) != null) {
					ent.intData[4] = (resolvedValue << 6);
					return;
				}
				break;
			}
			case 108: {
				if ((ent = findEntityById(resolvedId)) != null) {
					ent.intData[5] = (resolvedValue << 6);
					return;
				}
				break;
			}
			case 109: {
				if ((ent = findEntityById(resolvedId)) != null) {
					ent.intData[9] = (resolvedValue << 6);
					return;
				}
				break;
			}
			case 110: {
				int base;
				if ((base = findLookupIndex(resolvedId)) >= 0) {
					lightRecords[base + 5] = (short)resolvedValue;
					return;
				}
				break;
			}
			// Entry-local variables, matching the slots read by resolveProperty.
			case 15000: effectSlots[context][5] = (short)resolvedValue; break;
			case 15001: effectSlots[context][6] = (short)resolvedValue; break;
			case 15002: effectSlots[context][7] = (short)resolvedValue; break;
			case 15003: effectSlots[context][8] = (short)resolvedValue; break;
				
			default: break;
		}
	}
	
	private static int resolveProperty(int context, int id) {
		switch (id) {
			// Ids 15000 to 15003 name the four entry-local variables in slots 5 to 8 of the
			// context's effect slot, so context must index a non-null slot. Any other id is a
			// literal and comes back unchanged.
			case 15000: return effectSlots[context][5];
			case 15001: return effectSlots[context][6];
			case 15002: return effectSlots[context][7];
			case 15003: return effectSlots[context][8];
		}
		return id;
	}

	public static void resetState() {

		GameScreen.gameState = 0;
	}
	
	public static void updateState() {

		switch (GameScreen.gameState) {
		case 0: {
			if (target == null) {
				updateCameraFocus(false);
				player.setPlayerState(4);
			} else {
				Actor icon = createEntity(13);
				if (target.type == 19) {
					// Type 19 targets use 245 and link the target's shortData[0]. All others use
					// 195.
					icon.initEffect(player.x, player.y - 74, 0, 10, 245, 33);
					icon.setLinkedValue(target.shortData[0]);
				} else {
					icon.initEffect(player.x, player.y - 74, 0, 10, 195, 33);
				}
				addEntity(icon);

				GameScreen.gameState = 1;
			}
		} break;
		case 1: {
			if (target == null) {
				updateCameraFocus(false);
				player.setPlayerState(4);
			} else {
				int offsetX = player.x;
				int offsetY = player.y;
				byte dir = player.byteData[0];
				offsetX += Actor.dirOffsetX[dir] - target.x;
				offsetY += Actor.dirOffsetY[dir] - target.y;

				if (Math.abs(offsetX) < 10 && Math.abs(offsetY) < 10) {

					GameScreen.gameState = 2;
				} else {
					// The test above sends offsets under 10 on both axes to state 2, so the
					// distance here is never zero and the division cannot be by zero.
					int scale = offsetX * offsetX + offsetY * offsetY;
					scale <<= 6;
					// The scale works out to about 640 divided by the distance, so each frame
					// moves the target roughly 10 units toward the point. For an offset of (30,
					// 40): 2500 << 6 = 160000, root 400, << 3 = 3200, 40960 / 3200 = 12, step (360
					// >> 6, 480 >> 6) = (5, 7).
					scale = integerSqrt(scale) << 3;
					scale = 40960 / scale;
					target.x += (scale * offsetX) >> 6;
					target.y += (scale * offsetY) >> 6;
				}
			}
		} break;
		case 2: {
			if (target == null) {
				updateCameraFocus(false);
				player.setPlayerState(4);
			} else {
				short[] shorts = target.shortData;
				// Every path of this state ends the hold and returns the player to state 4.
				if (shorts[2] > 0) {
					spawnEffect(shorts[2], 0, target.layer, 0, 0);
				}

				if (shorts[3] >= 0) {
					addCounter(shorts[3], 1);
					removeEntity(target);
				}

				updateCameraFocus(false);
				player.setPlayerState(4);
			}
		} break;
		default: break;

		}
	}

	public static void resetToTitle() {

		GameScreen.gameState = 0;
		followEntity(target, 0, 0);

		playSound(11, false);
	}
	
	public static void clearSelection() {
	
		Actor ent = target;
		if (ent == null) return;
		int[] ints = ent.intData;
		if (ints == null) return;
		// A non-negative ints[5] is replaced by the same -449 used on release. Either way the fields
		// are reset before the hold ends. Null intData returns early and leaves target set.
		if (ints[5] >= 0) {
			ints[5] = -449;
			ints[6] = 64;
			ints[7] = 64;
			ints[8] = 64;
			ints[9] = 0;
		} else {
			ints[6] = 0;
			ints[7] = 0;
			ints[8] = 0;
			ints[9] = 64;
		}
		target.setHeld(false);
		target = null;
		updateCameraFocus(false);
	}
	
	public static void updateMovement() {
		int[] ints = null;
		short[] shorts = null;
		Actor ent = target;
		byte[] bytes = null;
		// With no target the state is forced to 3, so the switch only reaches the branch that uses
		// none of ints, shorts or bytes.
		if (ent == null) {
			GameScreen.gameState = 3;
		} else {
			ints = ent.intData;
			shorts = ent.shortData;
			bytes = ent.byteData;
		}

		switch (GameScreen.gameState) {
			case 0:
				target.setMotion(0, 448);
				ints[6] = 64; ints[7] = 64; ints[8] = 64; ints[9] = 0;

				bytes[3] = 3; bytes[4] = 0; bytes[5] = 32;
				int[] playerData = player.intData;
				playerData[6] = target.x; playerData[7] = target.y;

				Actor icon = createEntity(13);
				icon.initEffect(player.x, player.y - 74, 0, 10, 212, 33);
				addEntity(icon);

				GameScreen.gameState = 1;
				break;
			case 1: {
				if (player.isNear(target.x, target.y)) {
					byte[] playerBytes = player.byteData;
					// The frame is saved and restored so the new facing animation keeps the
					// current frame index.
					int savedFrame = player.frame;
					player.setAnimation(12 + playerBytes[0]);
					player.frame = savedFrame;
				}
				if (target.state != 6) {
					ints[9] = 256;

					GameScreen.gameState = 3;
				}

				int vx = ints[3];
				int vy = ints[4];
				int vz = ints[5];

				// Per-frame acceleration. shorts[0] must not be zero. With shorts[0] = 64, accel = 128, so
				// eight frames from rest reach the 1024 limit, which ends the state below.
				int accel = 64 + (4096 / shorts[0]);

				if ((keyState & 0x1010) != 0) {
					vx = Math.max(-1024, vx - accel);
				}
				if ((keyState & 0x2040) != 0) {
					vx = Math.min(1024, vx + accel);
				}
				if ((keyState & 0x404) != 0) {
					vy = Math.max(-1024, vy - accel);
				}
				if ((keyState & 0x900) != 0) {
					vy = Math.min(1024, vy + accel);
				}

				if (Math.abs(vx) >= 1024 || Math.abs(vy) >= 1024) {
					ints[6] = 0;
					ints[7] = 0;
					
					ints[8] = 0;
					ints[9] = 64;

					GameScreen.gameState = 3;
				}

				// A release sets an upward height speed and moves to state 2. The tile test runs
				// afterwards, so a hit from hitsTileRect stops the target instead, unless
				// byteData[1] is 15.
				if (isKeyPressedOrRepeated(0x4020)) {
					vz = -449;

					GameScreen.gameState = 2;

					int[] box;
					if ((box = target.getHitBounds(false)) != null) {
						if (hitsTileRect(box[0], box[1], box[2], box[3], 16) && target.byteData[1] != 15) {
							ints[6] = 0;
							ints[7] = 0;
							ints[8] = 0;
							ints[9] = 0;
							target.setStateForType2(4);
							GameScreen.gameState = 3;
						}

					}

				}

				// The locals are written back even after a state change above, so the release
				// speed reaches ints[5].
				ints[3] = vx;
				ints[4] = vy;
				ints[5] = vz;
				int[] playerInts = player.intData;
				// shade is 250 minus a quarter of the larger speed, floored at 0, and is packed into
				// both low bytes under a fixed 0xff. Speed 512 gives (512 << 8) / 1024 = 128, shade =
				// 122, value 0xff7a7a; speed 1024 gives shade = 0.
				int shade = Math.max(0, 250 - (Math.max(Math.abs(vx), Math.abs(vy)) << 8) / 1024);
				playerInts[5] = 0xff0000 | ((shade << 8) | shade);
			}
			break;
			case 2: {
				// Keep waiting while the target is still above the ground.
				int height;
				if (!(ints == null || ((height = ints[2] >> 6) <= 0))) {
					break;
				}
			}
			// Reached directly, or from case 2 by fall-through once the height is zero or less.
			case 3: {
				updateCameraFocus(false);
				player.setPlayerState(4);
			}
		}
		
	}

	// Starts the sights (updateSights): the aim drifts off the target, the arrow keys hold it there.
	public static void startCapture() {
		health = 0;
		phaseTimer = 7;
		accelX = 0;
		accelY = 0;
		GameScreen.gameState = 0;

		enableFlag(1);

		playSound(8, false);
	}



	// One tick of the sights while the player aims (Actor.useItem); lowered: item 14's icon.
	public static void updateSights(boolean lowered) {
		if (target == null) {
			gameState = 4;
			// case 4 below ends the sights
			playSound(12, false);
		}

		int[] attrs = player.intData;
		int dx = target == null ? 0 : target.x - scrollOffsetX;
		int dy = target == null ? 0 : target.y - scrollOffsetY;
		int offX = 0;
		int offY = 0;
		// Keeps the sight centre at least 33 px inside the inner area. Example: dx=10 gives
		// offX=23.
		if (dx < 33) {
			offX = 33 - dx;
		} else if (dx > innerWidth - 33) {
			offX = innerWidth - 33 - dx;
		}
		if (dy < 33) {
			offY = 33 - dy;
		} else if (dy > innerHeight - 33) {
			offY = innerHeight - 33 - dy;
		}

		switch (gameState) {
			case 0: {
				gameState = 1;
				int anim = lowered ? 197 : 208;
				Actor effect;
				(effect = createEntity(13)).initEffect(player.x, player.y - 74, 0, 10, anim, 33);
				addEntity(effect);
				attrs[6] += offX;
				attrs[7] += offY;
				break;
			}
			case 1:
				phaseTimer--;
				if (phaseTimer == 0) {
					gameState = 2;
				}
				break;
			case 2: {
				if (phaseTimer == 0) {
					// Picks a new random drift every 25 ticks, per axis (27 + up to the target's
					// shortData[3]) / 25 px a tick, then a random sign.
					phaseTimer = 25;
					short range = 27;
					int extra = 0;
					if (randomInt(100) <= 100) {
						range = target.shortData[3];
						extra = 27;
					}
					velocityX = (randomInt(range) + extra) / 25;
					velocityY = (randomInt(range) + extra) / 25;
					int signX = randomInt(2);
					int signY = randomInt(2);
					if (signX == 0) {
						velocityX = -velocityX;
					}
					if (signY == 0) {
						velocityY = -velocityY;
					}
				}
				phaseTimer--;
				// Pressing against the current drift first halves it, then adds one step. The
				// value is clamped to ±4, and with no key it decays toward 0 by halving.
				if ((keyState & 0x1010) != 0) {
					if (accelX > 0) {
						accelX /= 2;
					}
					accelX--;
					if (accelX < -4) {
						accelX = -4;
					}
				} else if ((keyState & 0x2040) != 0) {
					if (accelX < 0) {
						accelX /= 2;
					}
					accelX++;
					if (accelX > 4) {
						accelX = 4;
					}
				} else {
					accelX /= 2;
				}
				if ((keyState & 0x404) != 0) {
					if (accelY > 0) {
						accelY /= 2;
					}
					accelY--;
					if (accelY < -4) {
						accelY = -4;
					}
				} else if ((keyState & 0x900) != 0) {
					if (accelY < 0) {
						accelY /= 2;
					}
					accelY++;
					if (accelY > 4) {
						accelY = 4;
					}
				} else {
					accelY /= 2;
				}
				int gapX = (attrs[6] += velocityX + accelX) - target.x - offX;
				int gapY = (attrs[7] += velocityY + accelY) - target.y - offY;
				// 729 is 27 squared, the inner radius of the ring drawn by drawSights. Health
				// rises every tick inside it and falls only on even phaseTimer ticks outside it.
				if (gapX * gapX + gapY * gapY < 729) {
					health++;
				} else if (phaseTimer % 2 == 0) {
					health--;
				}
				// Health starts at 0 and moves by 1 per tick: reaching stats[2] captures (minigameResult 1),
				// draining below 0 fails (minigameResult 2), which scripts read.
				if (health == target.shortData[2]) {
					gameState = 3;
				} else if (health < 0) {
					gameState = 4;
					// ended by case 4 on the next tick
					playSound(12, false);
				}
				break;
			}
			case 3: {
				minigameResult = 1;
				target.setFrozen(1);
				target.setShootFlag(0);
				playSound(7, false);
				target.setVisible(false);
			} /* falls through */
			case 4:
				if (gameState == 4) {
					minigameResult = 2;
				}
				player.setAction(4);
				disableFlag(1);
				// canAct lets flag 4 be enabled only once per engagement.
				if (canAct) {
					enableFlag(4);
					canAct = false;
				}
				break;
			default:
				break;
		}
	}

	static void drawSights(Graphics graphics) {
		if (target == null) {
			return;
		}
		// Degrees of ring to draw. Example: health at half of stats[2] gives 180. It is drawn in
		// arcs of at most 90°.
		int sweep = 360 * health / target.shortData[2];
		int dx = target.x - scrollOffsetX;
		int dy = target.y - scrollOffsetY;
		int offX = 0;
		int offY = 0;
		if (dx < 33) {
			offX = 33 - dx;
		}
		if (dx > innerWidth - 33) {
			offX = innerWidth - 33 - dx;
		}
		if (dy < 33) {
			offY = 33 - dy;
		} else if (dy > innerHeight - 33) {
			offY = innerHeight - 33 - dy;
		}
		int cx = dx + offX;
		int cy = dy + offY;
		graphics.setColor(65280);
		for (int r = 27; r < 33; r++) {
			int startAngle = 0;
			for (int remaining = sweep; remaining > 0; remaining -= 90) {
				graphics.drawArc(cx - r, cy - r, r << 1, r << 1, startAngle, Math.min(90, remaining));
				startAngle += 90;
			}
		}
		int[] attrs = player.intData;
		sprites[14].drawFrame(0, cx, cy, 0);
		graphics.setColor(16777215);
		// Five parallel 13 px diagonals make a thick aiming mark at attrs[6], attrs[7].
		for (int d = -2; d <= 2; d++) {
			graphics.drawLine(attrs[6] - scrollOffsetX + d, attrs[7] - scrollOffsetY + d, attrs[6] - scrollOffsetX + d + 13, attrs[7] - scrollOffsetY + d + 13);
		}
	}

	static void drawGauge(Graphics graphics) {
		if (target == null) {
			return;
		}
		int hp = health;
		int bar0 = 0;
		int bar1 = 0;
		int bar2 = 0;
		int bar3 = 0;
		short maxHp = target.shortData[2];
		int arc;
		// The arc fills 330° over the first half of stats[2]. Example: max 60, hp 15 gives
		// 15*330/30 = 165.
		if ((arc = hp * 330 / (maxHp >> 1)) > 330) {
			arc = 330;
		}
		int over;
		// Above half, three bars each cover a sixth of the maximum, scaled to 0..64, where 64
		// means full. Example: max 60, over 5 gives 320*6/60 = 32, a half bar.
		if ((over = hp - (maxHp >> 1)) > 0) {
			if ((bar1 = (over << 6) * 6 / maxHp) > 64) {
				bar1 = 64;
			}
			int rest;
			if ((rest = over - maxHp / 6) > 0) {
				if ((bar2 = (rest << 6) * 6 / maxHp) > 64) {
					bar2 = 64;
				}
				int rest2;
				if ((rest2 = rest - maxHp / 6) > 0) {
					bar3 = (rest2 << 6) * 6 / maxHp;
					if (bar3 > 64) {
						bar3 = 64;
					}
				}
			}
		}
		int cx = target.x - scrollOffsetX;
		int cy;
		int bottom;
		// The gauge reaches 106 px below its centre, so it is pushed up to end 32 px above the
		// screen bottom.
		if ((bottom = (cy = target.y - scrollOffsetY) + 27 + 6 + 67 + 6) > screenHeight - 32) {
			cy -= bottom - screenHeight + 32;
		}
		graphics.setColor(65280);
		if (arc > 0) {
			for (int r = 27; r < 33; r++) {
				graphics.drawArc(cx - r, cy - r, r << 1, r << 1, -75, arc);
			}
		}
		sprites[14].drawFrame(1, cx, cy, 0);
		if (bar1 > 0) {
			int x0 = cx - 10;
			int y0 = cy + 29;
			int x1 = cx - 25;
			int y1 = cy + 71;
			// Each bar runs from (x0,y0) toward (x1,y1) by bar/64 of the way, drawn 6 px thick.
			int xe = x0 + ((x1 - x0) * bar1 >> 6);
			int ye = y0 + ((y1 - y0) * bar1 >> 6);
			for (int k = 0; k < 6; k++) {
				graphics.drawLine(x0 + k, y0, xe + k, ye);
			}
		}
		if (bar2 > 0) {
			int x0 = cx - 24;
			int y0 = cy + 67;
			int x1 = cx + 24;
			int y1 = cy + 67;
			int xe = x0 + ((x1 - x0) * bar2 >> 6);
			int ye = y0 + ((y1 - y0) * bar2 >> 6);
			for (int k = 0; k < 6; k++) {
				graphics.drawLine(x0, y0 + k, xe, ye + k);
			}
		}
		if (bar3 > 0) {
			int x0 = cx + 19;
			int y0 = cy + 72;
			int x1 = cx + 6;
			int y1 = cy + 30;
			int xe = x0 + ((x1 - x0) * bar3 >> 6);
			int ye = y0 + ((y1 - y0) * bar3 >> 6);
			for (int k = 0; k < 6; k++) {
				graphics.drawLine(x0 + k, y0, xe + k, ye);
			}
		}
		int[] attrs = player.intData;
		graphics.setColor(16777215);
		for (int d = -2; d <= 2; d++) {
			graphics.drawLine(attrs[6] - scrollOffsetX + d, attrs[7] - scrollOffsetY + d, attrs[6] - scrollOffsetX + d + 13, attrs[7] - scrollOffsetY + d + 13);
		}
	}

	// Starts the push (updatePush, one tick each while the player aims): the camera follows.
	public static void startPush() {
		gameState = 0;
		followEntity(target, 0, 0);
	}

	public static void updatePush() {
		int[] attrs = target.intData;
		switch (gameState) {
			case 0: {
				target.setMotion(0, 16);
				attrs[6] = 64;
				attrs[7] = 64;
				attrs[8] = 0;
				attrs[9] = 0;
				int dx = target.x - player.x;
				int dy = target.y - player.y;
				int speed = 0;
				if (dx != 0 || dy != 0) {
					// The scale works out to about 960 divided by the distance, so attrs[3] and
					// attrs[4] form a vector of length near 960 aimed along dx, dy. Example:
					// dx=30, dy=40 gives a distance of 50, a speed of 61440/3200 = 19, and a
					// vector of (570, 760). dx*dx+dy*dy shifted left by 6 must fit in an int, so
					// the distance must stay under about 5792.
					speed = (960 << 6) / (integerSqrt(dx * dx + dy * dy << 6) << 3);
				}
				attrs[3] = dx * speed;
				attrs[4] = dy * speed;
				Actor icon;
				(icon = new Actor(13)).initEffect(player.x, player.y - 74, 0, 10, 212, 33);
				addEntity(icon);
				gameState = 1;
				break;
			}
			case 1: {
				if (player.isNear(target.x, target.y)) {
					player.setAnimation(12 + player.byteData[0]);
				}
				if (target.frame != 6) {
					attrs[9] = 256;
					gameState = 3;
				}
				int velX = attrs[3];
				int velY = attrs[4];
				int velZ = attrs[5];
				int posX = attrs[6];
				int posY = attrs[7];
				int posZ = attrs[8];
				int stepX = velX > 0 ? Math.max(0, velX - posX) : Math.min(0, velX + posX);
				int stepY = velY > 0 ? Math.max(0, velY - posY) : Math.min(0, velY + posY);
				if (velZ > 0) {
					Math.max(0, velZ - posZ);
				} else {
					Math.min(0, velZ + posZ);
				}
				if (stepX == 0 && stepY == 0) {
					attrs[2] = 0;
					gameState = 2;
					attrs[5] = -50;
				}
				break;
			}
			case 2: {
				int height;
				// Falls through into state 3 once the high bits of attrs[2] reach 0.
				if ((height = attrs[2] >> 6) > 0) {
					break;
				}
			} /* falls through */
			case 3:
				updateCameraFocus(false);
				player.setAction(4);
				break;
			default:
				break;
		}
	}

	public static void selectWeapon(int newMode) {
		gameState = 0;
		weaponType = newMode;
		endTicks = 0;
		startTicks = 0;
		phaseTimer = 0;
		endValue = 0;
		startValue = 0;
		// Every listed mode keeps endTicks above startTicks, because fireShot divides by their
		// difference.
		switch (newMode) {
			case 1:
				startTicks = 0;
				endTicks = 12;
				startValue = 4;
				endValue = 24;
				break;
			case 2:
				startTicks = 0;
				endTicks = 2;
				startValue = 6;
				endValue = 12;
				break;
			case 4:
				startTicks = 12;
				endTicks = 48;
				startValue = 24;
				endValue = 32;
				break;
			case 8:
				startTicks = 48;
				endTicks = 50;
				break;
			case 32:
			case 64:
			case 128:
				startTicks = 0;
				endTicks = 1;
				break;
			case 256:
				startTicks = 0;
				endTicks = 12;
				startValue = 4;
				endValue = 24;
				break;
			default:
				break;
		}
		phaseTimer = startTicks;
	}

	public static void updateTrigger() {
		switch (gameState) {
			case 0:
				if ((keyState & 0x4020) != 0) {
					phaseTimer++;
					if (target != null) {
						player.intData[6] = target.x;
						player.intData[7] = target.y;
					}
					// The hand-offs keep the charge continuous. Mode 1 or 256 ends at 12 and mode
					// 4 starts at 12; mode 4 ends at 48 and mode 8 starts at 48. selectWeapon also
					// resets phaseTimer to the new start.
					if (phaseTimer >= endTicks) {
						switch (weaponType) {
							case 1:
								if ((player.intData[10] & 4) != 0) {
									selectWeapon(4);
									player.intData[5] = 4;
									break;
								}
								player.setAnimation(12 + player.byteData[0]);
								gameState = 1;
								break;
							case 2:
							case 8:
							case 32:
							case 64:
							case 128:
								player.setAnimation(12 + player.byteData[0]);
								gameState = 1;
								break;
							case 4:
								if ((player.intData[10] & 8) != 0) {
									selectWeapon(8);
									player.intData[5] = 8;
									break;
								}
								player.setAnimation(12 + player.byteData[0]);
								gameState = 1;
								break;
							case 256:
								if ((player.intData[10] & 4) != 0) {
									selectWeapon(4);
									player.intData[5] = 4;
									break;
								}
								player.setAnimation(12 + player.byteData[0]);
								gameState = 1;
								break;
							default:
								break;
						}
					}
				} else {
					player.setAnimation(12 + player.byteData[0]);
					gameState = 1;
				}
				break;
			case 1:
				fireShot();
				break;
			default:
				break;
		}
	}

	public static void fireShot() {
		if (player.animation != 12 + player.byteData[0]) {
			return;
		}
		if (!player.isFinished()) {
			return;
		}
		if (phaseTimer < startTicks) {
			return;
		}
		player.setAction(4);
		if ((player.intData[10] & 0x200) != 0) {
			weaponType = 512;
		}
		Actor shot = createEntity(11);
		int shotX = player.x;
		int shotY = player.y;
		int range = 40;
		Actor locked = null;
		if (target != null) {
			short lockId;
			// A lock is kept only if it is within Manhattan distance 64 of the target, reachable,
			// on a flagged frame, and nearer to the player than the target is.
			if (target.type == 12 && (lockId = target.shortData[25]) > 0 && (locked = findEntityById(lockId)) != null) {
				int lx = locked.x - target.x;
				int ly = locked.y - target.y;
				if (Math.abs(lx) + Math.abs(ly) < 64) {
					byte facing = player.byteData[0];
					if (!player.canReach(locked, facing)) {
						locked = null;
					} else {
						short flags;
						if ((flags = Actor.frameFlags[locked.byteData[2]][locked.frame]) != 0) {
							int lockedDx = locked.x - player.x;
							int lockedDy = locked.y - player.y;
							int targetDx = target.x - player.x;
							int targetDy = target.y - player.y;
							if (Math.abs(lockedDx) + Math.abs(lockedDy) < Math.abs(targetDx) + Math.abs(targetDy)) {
								player.intData[6] = locked.x;
								player.intData[7] = locked.y;
							} else {
								locked = null;
							}
						} else {
							locked = null;
						}
					}
				} else {
					locked = null;
				}
			}
			if (locked == null) {
				player.intData[6] = target.x;
				player.intData[7] = target.y;
			}
		}
		if (locked != null) {
			short flags;
			if (((flags = Actor.frameFlags[locked.byteData[2]][locked.frame]) & 4) != 0) {
				weaponType = 32;
			} else if ((flags & 2048) != 0) {
				weaponType = 64;
			}
		}
		int time = phaseTimer;
		// Linear ramp from startValue to endValue across the charge window. Example in mode 1 with
		// phaseTimer=6: 4 + 6*20/12 = 14. endTicks must exceed startTicks.
		int angle = startValue + (time - startTicks) * (endValue - startValue) / (endTicks - startTicks);
		int weapon = weaponType;
		// Only mode 4 gets lift. Example at phaseTimer=48: 28*36 = 1008, shifted right by 6 gives
		// 15, doubled gives 30.
		int lift = weapon != 4 ? 0 : (28 * (time - 12) >> 6) * 2;
		int type;
		switch (weaponType) {
			case 1:
				type = 3;
				break;
			case 2:
				type = 4;
				break;
			case 4:
				type = 2;
				break;
			case 8:
				type = 1;
				break;
			case 32:
				type = 0;
				break;
			case 64:
				type = 6;
				break;
			case 128:
				type = 7;
				break;
			case 256:
				type = 8;
				break;
			case 512:
				type = 9;
				break;
			case 1024:
				type = 10;
				break;
			case 2048:
				type = 11;
				break;
			default:
				type = 3;
				break;
		}
		if (type == 6 || type == 7) {
			range = 3;
		}
		shot.initShot(type, shotX, shotY, 40, player.intData[6], player.intData[7], range, 16000, angle, lift);
		addEntity(shot);
		// The shot becomes the target's child only when no lock was taken.
		if (target != null && target.type == 12 && locked == null && (weaponType != 512 || target.byteData[0] == 6)) {
			target.addHomingShot(shot);
		}
		int sound;
		switch (weaponType) {
			case 1:
				sound = 201;
				break;
			case 2:
				sound = 202;
				break;
			case 4:
				sound = 209;
				break;
			case 8:
				sound = 200;
				break;
			case 32:
				sound = 204;
				break;
			case 64:
				sound = 202;
				break;
			case 128:
				sound = 205;
				break;
			case 256:
				sound = 203;
				break;
			case 512:
				sound = 25;
				break;
			default:
				sound = -1;
				break;
		}
		if (sound != -1) {
			Actor fx = createEntity(13);
			int fxY = player.y - 74;
			int fxX = player.x;
			// If the effect would sit within 32 px of the top of the view, it is moved to the
			// player's height and 40 px to one side.
			if (fxY - scrollOffsetY - 32 < 0) {
				fxY = player.y;
				if (fxX - scrollOffsetX > screenWidth >> 1) {
					fxX -= 40;
				} else {
					fxX += 40;
				}
			}
			fx.initEffect(fxX, fxY, 0, 10, sound, 33);
			addEntity(fx);
		}
		// Clears the charge so the next shot starts from 0.
		phaseTimer = 0;
		gameState = 2;
	}

	private static void interpolate(int x0, int x1, int y0, int y1, int steps) {
		// phaseTimer counting down from steps to 0 moves the result from (x0,y0) to (x1,y1).
		// Example: steps=10, phaseTimer=5 gives the midpoint.
		lerpX = (x0 * phaseTimer + x1 * (steps - phaseTimer)) / steps;
		lerpY = (y0 * phaseTimer + y1 * (steps - phaseTimer)) / steps;
	}

	private static void drawCard(int x, int y, int frame, boolean highlight) {
		if (highlight) {
			Sprite piece;
			(piece = sprites[35]).setVariant(frame);
			piece.drawFrame(0, x, y, 0);
		} else {
			sprites[2].drawFrame(25, x, y, 0);
		}
	}

	private static int drawFaceDownPile(Graphics graphics, int stopIndex) {
		int y = ButtonLayout.pileBaseY;
		int i = deckSize - 1;
		// Segments stack upward 3 px apart. The returned y is the slot above the last one drawn.
		while (i > stopIndex) {
			drawCard(ButtonLayout.faceDownPileX, y, deckCards[i], false);
			i--;
			y -= 3;
		}
		return y;
	}

	private static int drawFaceUpPile(Graphics graphics, int count) {
		int y = ButtonLayout.pileBaseY;
		int i = 0;
		while (i < count) {
			drawCard(ButtonLayout.faceUpPileX, y, deckCards[i], true);
			i++;
			y -= 3;
		}
		return y;
	}

	private static void setSnapPhase(int newPhase) {
		gameState = newPhase;
		switch (newPhase) {
			case 0: {
				playSound(19, false);
				phaseTimer = 5;
				break;
			}
			case 1: {
				int roll = randomInt(100);
				int base = snapDifficulty << 3;
				// Needs currentCard of at least 1. A repeat of the previous lane uses the chance
				// at base+3 instead of base+2. 4095 marks no roll.
				if (deckCards[currentCard] == deckCards[currentCard - 1]) {
					if (roll < snapLevels[base + 3]) {
						opponentSnapTime = randomRange(snapLevels[base + 4], snapLevels[base + 5]);
					} else {
						opponentSnapTime = 4095;
					}
				} else if (roll < snapLevels[base + 2]) {
					opponentSnapTime = randomRange(snapLevels[base + 4], snapLevels[base + 5]);
				} else {
					opponentSnapTime = 4095;
				}
				short first = snapLevels[base];
				short second;
				// Each level uses 8 table entries. The duration moves from snapLevels[base+1] at
				// choice 0 toward snapLevels[base] at deckSize, which must be nonzero.
				phaseTimer = (second = snapLevels[base + 1]) + (first - second) * currentCard / deckSize;
				break;
			}
			case 2:
			case 3:
				phaseTimer = 5;
				break;
			case 4:
				phaseTimer = 4;
				break;
			case 5:
			case 6:
				phaseTimer = 10;
				break;
			case 7: {
				// Meeting opponentPairCount succeeds, and only going past it earns a bonus.
				if (playerPairCount >= opponentPairCount) {
					minigameResult = 1;
					playSound(1, false);
					if (playerPairCount > opponentPairCount) {
						minigameBonuses++;
					}
				} else {
					minigameResult = 2;
					playSound(4, false);
				}
				break;
			}
			default:
				break;
		}
	}

	// Walks the entity list from index, skipping a random number of free type-27 entities, and claims the next one.
	private static int claimCard(int index, int pairId) {
		// Never returns unless at least one type-27 entity has a negative stats[1], and index must
		// already be below actorCount. With a single free entity, the skips wrap around and count
		// it again.
		int skip = randomInt(3) + 1;
		while (true) {
			Actor candidate;
			if ((candidate = actors[index]).type == 27 && candidate.shortData[1] < 0) {
				if (skip == 0) {
					candidate.shortData[1] = (short) pairId;
					return index;
				}
				skip--;
			}
			if (++index >= actorCount) {
				index = 0;
			}
		}
	}


    // Plays sound clip `clip` (0..20 of /sounds.lib, kept in soundClips), once or looping; it
    // replaces the clip playing. Nothing plays while sound is off or before the clips are loaded.
    static void playSound(int clip, boolean loop) {
        if (soundEnabled && soundClips != null && clip >= 0 && clip < soundClips.length) {
            gameContext.play(soundClips[clip], loop);
        }
    }

    static void stopSound() {
        gameContext.stopAll();
    }

    // Sound on or off (the start prompt, state 6, and the Options list); off also stops the clip playing.
    static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopSound();
        }
    }


    // ---- Cheats, buy page, errors ----

    // Cheat codes work only when the application property "Cheats" is "true" or "1" (JAD or manifest).
    private static void readCheatProperty() {
        String value = null;
        try {
            value = ((MIDlet) HPHBP_MIDlet.instance).getAppProperty("Cheats");
        } catch (Exception e) {
        }
        if (value != null) {
            value = value.trim();
        }
        cheatEntered = "true".equals(value) || "1".equals(value);
    }

    // Whether cheat code `code` (index into cheatCodes) is toggled on.
    private static boolean isCheatActive(int code) {
        return cheatEntered && (activeCheats & 1 << code) != 0;
    }

    // Prepares state 29 (trial over, buy or exit) as handleCommand(319) prepares state 30: the URI
    // from BUY-URI and the buy text 320, paged like the About text.
    private static void readBuyUri() {
        try {
            statusString = ((MIDlet) HPHBP_MIDlet.instance).getAppProperty("BUY-URI");
        } catch (Exception e) {
            statusString = "";
        }
        TextRenderer.setFont(fontHandle);
        statusY = (statusText = TextRenderer.wrapText(statusLabel = TextRenderer.loadText(320, null), null, 200, (short) 124))[0];
        // lines per page; statusX is the first line shown (1-based)
        statusWidth = 170 / TextRenderer.getLineHeight();
        statusX = 1;
    }

    // For `throw rethrow(t)` in methods that declare no exceptions: unchecked throwables pass as
    // they are, anything else is wrapped.
    private static RuntimeException rethrow(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        return new RuntimeException(throwable.toString());
    }

    // While a code has just been toggled (cheatListTicks counts 20 ticks down), lists the active codes.
    private static void drawCheatOverlay(Graphics graphics) {
        if (!cheatEntered || cheatListTicks <= 0) {
            return;
        }
        StringBuffer text = new StringBuffer("CHEATS:");
        for (int i = 0; i < cheatCodes.length; i++) {
            if (isCheatActive(i)) {
                text.append(' ').append(cheatCodes[i]);
            }
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, font.getHeight() + 2);
        graphics.setColor(0xffffff);
        graphics.setFont(font);
        graphics.drawString(text.toString(), 2, 1, Graphics.TOP | Graphics.LEFT);
    }

    // ---- Options (state 19, in game flag 7) ----
    // Rows: sound on/off (optionTexts 293/292), hints on/off (300/299, bit 0 of optionFlags = off),
    // language (3, the current language's name), 255 (the confirm screen). optionsRow is the row.

    private static void handleOptionsInput() {
        if (isKeyPressedOrRepeated(3332)) {
            optionsRow = (optionsRow + (isKeyPressedOrRepeated(1028) ? -1 : 1) + 4) % 4;
            resetInputState(0);
            return;
        }
        if (!isKeyPressedOrRepeated(49184)) {
            return;
        }
        resetInputState(0);
        switch (optionsRow) {
            case 0:
                setSoundEnabled(!soundEnabled);
                // the menu music (clip 5, started with state 26) comes back with the sound
                if (soundEnabled && currentState == 19) {
                    playSound(5, true);
                }
                break;
            case 1:
                optionFlags ^= 1;
                break;
            case 2:
                menuIndex = languageIndex;
                if (currentState == 19) {
                    setState(20);
                } else {
                    disableFlag(7);
                    enableFlag(8);
                }
                break;
            case 3:
                // in game the confirm screen is not offered: message 271 (flag 9) leads back to the pause menu
                if (currentState == 19) {
                    setState(21);
                } else {
                    disableFlag(7);
                    enableFlag(9);
                }
                break;
            default:
                break;
        }
    }

    // The option rows, centred on x, from 35 below y (the title line) in steps of 20; the soft keys
    // too in state 19 (in game the frame drawn by drawMenuFrame has them).
    private static void drawOptions(Graphics graphics, int x, int y) {
        y += 35;
        for (int row = 0; row < 4; row++) {
            TextRenderer.setFont(row == optionsRow ? highlightFont : fontHandle);
            switch (row) {
                case 0:
                    drawTextById(soundEnabled ? optionTexts[0] : optionTexts[1], x, y, 1);
                    break;
                case 1:
                    drawTextById((optionFlags & 1) == 0 ? optionTexts[2] : optionTexts[3], x, y, 1);
                    break;
                case 2:
                    TextRenderer.drawText(TextRenderer.setText(languageIndex, optionTexts[4], overlayLabel), x, y, 1);
                    break;
                default:
                    drawTextById(optionTexts[5], x, y, 1);
                    break;
            }
            y += 20;
        }
        TextRenderer.setFont(fontHandle);
        if (currentState == 19) {
            drawTextById(291, 0, screenHeight, 36);
            drawTextById(249, screenWidth, screenHeight, 40);
        }
    }

    // ---- Help (state 23, in game flag 6) ----
    // helpTexts is the help text: sections end at -2, and a section's first text is its heading
    // (title font, centred); -1 is a paragraph gap (a section starting with it has no heading).
    // menuHeight is the height of the whole text, helpScroll how far it is scrolled (pixels).

    private static void initHelp() {
        helpScroll = 0;
        menuHeight = layoutHelp(0, -1);
    }

    private static void scrollMenu() {
        TextRenderer.setFont(fontHandle);
        int step = TextRenderer.getLineHeight();
        int maxScroll = Math.max(0, menuHeight - TimerConfig.menuHeight);
        if (isKeyPressedOrRepeated(1028)) {
            resetInputState(0);
            helpScroll = Math.max(0, helpScroll - step);
        }
        if (isKeyPressedOrRepeated(2304)) {
            resetInputState(0);
            helpScroll = Math.min(maxScroll, helpScroll + step);
        }
    }

    // The help screen: frame (title 223, Back), the text clipped to the list band, scroll arrows.
    private static void drawHelp(Graphics graphics) {
        drawMenuFrame(graphics, 223, -1, 249);
        graphics.setClip(0, 55, screenWidth, TimerConfig.menuHeight);
        layoutHelp(55 - helpScroll, 55 + TimerConfig.menuHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (helpScroll > 0) {
            sprites[2].drawFrame(6, screenWidth >> 1, 50, 0);
        }
        if (helpScroll < menuHeight - TimerConfig.menuHeight) {
            graphics.setClip(0, 50 + HudLayout.menuBottom, screenWidth, 10);
            sprites[2].drawFrame(8, screenWidth >> 1, 50 + HudLayout.menuBottom + 9, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        TextRenderer.setFont(fontHandle);
    }

    // Lays the help text out from y; draws the parts that fall in [visibleTop, bottom) when bottom
    // is not -1. Returns the height of the whole text.
    private static int layoutHelp(int y, int bottom) {
        int visibleTop = bottom - TimerConfig.menuHeight;
        int startY = y;
        boolean heading = true;
        for (int i = 0; i < helpTexts.length; i++) {
            short id = helpTexts[i];
            TextRenderer.setFont(fontHandle);
            int gap = TextRenderer.getLineHeight() >> 1;
            if (id == -2) {
                if (bottom != -1 && y + gap > visibleTop && y < bottom) {
                    sprites[2].drawFrame(10, screenWidth >> 1, y + gap, 0);
                }
                y += gap << 1;
                heading = true;
                continue;
            }
            if (id == -1) {
                y += gap;
                heading = false;
                continue;
            }
            TextRenderer.setFont(heading ? titleStyle : fontHandle);
            Label text = TextRenderer.loadText(id, overlayLabel);
            short[] lines = TextRenderer.wrapText(text, null, TimerConfig.wrapWidth, (short) 124);
            int height = lines[0] * TextRenderer.getLineHeight();
            if (bottom != -1 && y + height > visibleTop && y < bottom) {
                if (heading) {
                    TextRenderer.drawLines(text, lines, 1, lines[0], screenWidth >> 1, y, 1);
                } else {
                    TextRenderer.drawLines(text, lines, 1, lines[0], 10, y, 0);
                }
            }
            y += height;
            heading = false;
        }
        return y - startY;
    }

    // ---- Hints, script modes, play time ----

    // Script hint (op 126 as showHint(1 << bit, value, ticks); op 118 shows the lane and shot game
    // help with it). hintBits keeps the hint bits. Bits 0-3 are drawn by drawHud: 1 and 8 mark the
    // keys in `value` (key masks, kept in hintKeys) around the player, 4 the aim directions.
    // Higher bits show text `value` on the ticker bar (flag 3): it scrolls to its end, then stays
    // for `ticks` frames (36 when not given). Nothing shows while hints are off in Options.
    private static void showHint(int mask, int value, int ticks) {
        if ((optionFlags & 1) != 0) {
            return;
        }
        hintBits |= mask;
        if ((mask & 15) != 0) {
            hintKeys |= value;
            return;
        }
        TextRenderer.setFont(fontHandle);
        mainLabel = TextRenderer.loadText(value, null);
        int overflow = TextRenderer.textWidth(mainLabel) - (screenWidth - 4);
        tickerScrollX = 0;
        highlightValue = overflow > 0 ? overflow : -1;
        tickerTicks = (ticks > 0 ? ticks : 36) + (overflow > 0 ? overflow >> 1 : 0);
        if (player != null) {
            enableFlag(3);
        } else {
            // enableFlag resets the player, so without one the bit is set directly
            activeFlags |= 1 << 3;
        }
    }

    // Clears hint bits (op 127; mask 15, the key and aim hints, at every scene load). Clearing a
    // text hint takes the ticker down.
    private static void clearHints(int mask) {
        if ((hintBits & mask & ~15) != 0) {
            disableFlag(3);
        }
        hintBits &= ~mask;
        if ((hintBits & 9) == 0) {
            hintKeys = 0;
        }
    }

    // Ends the mode script op 120 starts (infoMode: info bars, camera between player and target);
    // script op 121 and every scene load.
    private static void endInfoMode() {
        infoMode = false;
        if (cameraFollowMode == 6) {
            cameraFollowMode = 0;
        }
    }

    // Ends the flight script op 122 starts (flightActive: goal above, exit actor below, bobbing camera
    // mode 7); script op 123 and every scene load.
    private static void endFlight() {
        flightActive = false;
        goalActor = null;
        exitActor = null;
        bobOffset = 0;
        goalOffsetY = 0;
        exitOffsetY = 0;
        if (cameraFollowMode == 7) {
            cameraFollowMode = infoMode ? 6 : 0;
        }
    }

    // Per tick, before the actors: during the op-122 flight the view bobs (bobOffset, in 1/64 px,
    // read by camera mode 7) and the goal and exit actors ride the same bob around the heights op
    // 122 gave them (goalOffsetY/exitOffsetY, 1/64 px).
    private static void updateFlightBob() {
        if (!flightActive) {
            return;
        }
        // a triangle wave of 32 ticks, -2..+2 px
        int tick = tickCount & 31;
        bobOffset = ((tick < 16 ? tick : 32 - tick) - 8) << 4;
        if (goalActor != null) {
            goalActor.y = goalOffsetY + bobOffset >> 6;
        }
        if (exitActor != null) {
            exitActor.y = exitOffsetY + bobOffset >> 6;
        }
    }

    // The chapter's play time (hintDelay, ms, shown on the results), states 13 and 14; it stands
    // while the journal, the pause menu and its screens (flags 0, 5-10) or the results (14) are up.
    private static void advanceAccumulator() {
        if ((activeFlags & 0x47e1) == 0) {
            hintDelay += frameMillis;
        }
    }

    // ---- Objectives ----

    // Selects objective marker `marker` (ops 102, 103, 116; negative clears it) and points the
    // objective pointer (pathIndex, objectiveX/objectiveY: computeTarget) at it in this cell.
    private static void setObjective(int marker) {
        objectiveMarker = marker < 0 ? Integer.MIN_VALUE : marker;
        clearTarget();
        computeTarget();
    }

    // Op 117 [117, x, y]: points the objective pointer straight at (x, y) in this cell (slot 0 is
    // the only pointer). Entering a cell recomputes it from the marker.
    private static void setObjectivePoint(int slot, int x, int y) {
        if (slot == 0) {
            objectiveX = x;
            objectiveY = y;
        }
    }

    // The chapter's lookup table (lookupTable, gates.lib entry 15..21): triples of shorts {table,
    // key, value}. Returns the value of the first triple of `table` with `key`, or MIN_VALUE.
    // Table 3 replaces the script id of a scene's op-50 effect (runScene).
    private static int lookupValue(int table, int key) {
        if (lookupTable != null) {
            for (int i = 0; i + 2 < lookupTable.length; i += 3) {
                if (lookupTable[i] == table && lookupTable[i + 1] == key) {
                    return lookupTable[i + 2];
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    // Base of the light record (6 shorts in lightRecords, field 0 the id) with id `id`, or -1.
    static int findLookupIndex(int id) {
        for (int i = 0, base = 0; i < lightCount; i++, base += 6) {
            if (lightRecords[base] == id) {
                return base;
            }
        }
        return -1;
    }

    // ---- Mini-games ----

    // Op 118 mode 2 calls this after opening the game's one-time help page. That page is an
    // overlay (state 14), which refuses the fade setTarget starts, so closing it goes straight to
    // the loader (state 11), which loads the mini-game cell and fades into screen `nextState`; and it
    // brings no action bar back (resumeFlag).
    private static void prepareScene(int nextState) {
        if (currentState == 14) {
            returnState = 11;
            mode = nextState;
            resumeFlag = -1;
        }
    }

    // ---- Light ----
    // The light layer (lightPixels) holds three 9-bit channels per pixel, R << 18 | G << 9 | B;
    // 150 is neutral (ambientColor 39398550 = 150, 150, 150), higher brightens, lower darkens.

    // lightColorMaps[index][k] = light colour (red, green, blue) at strength k / 255, in the 9-bit
    // channel layout. Sprite.setColorMap(map, alpha) hands it to the light sprites (renderMode 4):
    // a light pixel of strength k adds map[k] * alpha / 255, each channel capped at 511.
    private static void buildPalette(int index, int red, int green, int blue) {
        int[] map = lightColorMaps[index];
        for (int k = 0; k < 256; k++) {
            map[k] = (red * k / 255) << 18 | (green * k / 255) << 9 | blue * k / 255;
        }
    }

    // Lights the first `count` pixels of `pixels` (0xRRGGBB) with `light`, in place: each channel,
    // taken to 6 bits, is scaled by its light level (9 bits >> 2, capped at 63) through blendTable,
    // where 36 is x1.
    private static void blendLayers(int[] pixels, int[] light, int count) {
        byte[] table = blendTable;
        for (int p = 0; p < count; p++) {
            int pixel = pixels[p];
            int lit = light[p];
            int lr = lit >> 20 & 0x7f;
            int lg = lit >> 11 & 0x7f;
            int lb = lit >> 2 & 0x7f;
            int r = table[(pixel >> 18 & 0x3f) << 6 | (lr > 63 ? 63 : lr)];
            int g = table[(pixel >> 10 & 0x3f) << 6 | (lg > 63 ? 63 : lg)];
            int b = table[(pixel >> 2 & 0x3f) << 6 | (lb > 63 ? 63 : lb)];
            pixels[p] = 0xff000000 | (r << 2 | r >> 4) << 16 | (g << 2 | g >> 4) << 8 | (b << 2 | b >> 4);
        }
    }

    // Draws live light record `offset` (rows 128..159 of lightRecords: frame, x, y, palette,
    // alpha) by rendering the lit map under its frame again (renderAt) onto the frame being painted.
    private static void drawEffect(int offset, boolean withEffects) {
        sprites[54].measureFrame(lightRecords[offset + 1], lightRecords[offset + 2], lightRecords[offset + 3], 0);
        int[] box = Sprite.bounds;
        int left = Math.max(box[0], scrollOffsetX);
        int top = Math.max(box[1], scrollOffsetY);
        int right = Math.min(box[2], scrollOffsetX + contentWidth);
        int bottom = Math.min(box[3], scrollOffsetY + contentHeight);
        if (right > left && bottom > top) {
            renderAt(left - scrollOffsetX, top - scrollOffsetY, right - left, bottom - top, left, top, withEffects);
        }
    }


    // ---- Objective pointer (state 11 runs clearTarget then computeTarget on entering a cell) ----

    // Drops the pointer: no route record, no point shown.
    private static void clearTarget() {
        pathIndex = Integer.MIN_VALUE;
        objectiveX = Integer.MIN_VALUE;
        objectiveY = Integer.MIN_VALUE;
    }

    // Points objectiveX/objectiveY (world x, y in the current cell) on the way to the objective
    // marker (objectiveMarker; negative or MIN_VALUE: none). Places are gates: gatePoints holds 4 shorts
    // per gate from gates.lib (id, cell type, x, y). A marker's route is its pathTable record (5
    // bytes written by script op 115: marker id, then up to four gate ids in the order they are
    // passed, a negative id ending it early); pathIndex keeps its offset. The pointer takes the last
    // route gate that lies in this cell, and the gate whose id is the marker itself when it lies here.
    private static void computeTarget() {
        if (objectiveMarker < 0 || cellIndex == Integer.MIN_VALUE) {
            return;
        }
        int cell = getCurrentTileType();
        int route = -1;
        for (int offset = 0; offset + 4 < pathTableLength; offset += 5) {
            if (pathTable[offset] == objectiveMarker) {
                route = offset;
                break;
            }
        }
        pathIndex = route >= 0 ? route : Integer.MIN_VALUE;
        boolean routeEnded = route < 0;
        for (int k = 1; k <= 5; k++) {
            int id;
            if (k < 5) {
                if (routeEnded || (id = pathTable[route + k]) < 0) {
                    routeEnded = true;
                    continue;
                }
            } else {
                id = objectiveMarker;
            }
            for (int gate = 0; gate < gateCount; gate++) {
                int base = gate << 2;
                if (gatePoints[base] == id && gatePoints[base + 1] == cell) {
                    objectiveX = gatePoints[base + 2];
                    objectiveY = gatePoints[base + 3];
                }
            }
        }
    }

    // ---- State 17: pairs with bomb cards ----

    // Deals board pairsBoard of the pairs row pairsRows[pairsRow] (triples: pair-id count, tile map,
    // scene): state 11 loads the tile map and scene, then fades into state 17, whose phase 0 hands
    // the pair ids to the cards.
    private static void startRound() {
        short[] row = pairsRows[pairsRow];
        int base = pairsBoard * 3;
        cursorCard = null;
        firstRevealedCard = null;
        cursorBombCard = null;
        firstBombCard = null;
        setPairsPhase(0);
        setTarget(row[base + 1], row[base + 2], 17, true);
    }

    // Deals the next board. The cell is marked as left first, so that state 11 does not save the
    // cards as the player's cell (the way out of every mini-game does the same).
    private static void startTurn() {
        cellIndex = Integer.MIN_VALUE;
        startRound();
    }

    // Pairs-game phase set-up: 2 waits before the two revealed cards are compared, 3 is the bomb
    // blast (its radius is 120 - phaseTimer), 4 won and 5 lost (minigameResult: 1 won, 2 lost).
    private static void setPairsPhase(int newPhase) {
        gameState = newPhase;
        switch (newPhase) {
            case 2:
                phaseTimer = 10;
                break;
            case 3:
                phaseTimer = 120;
                break;
            case 4:
                minigameResult = 1;
                playSound(1, false);
                break;
            case 5:
                minigameResult = 2;
                playSound(4, false);
                break;
            default:
                break;
        }
    }

    // After cards were taken off at (x, y): the highlight goes to the nearest card left and play
    // goes on (phase 1), with no card revealed. When no two cards with the same pair id are left,
    // the board is over: phase nextPhase (6 next board, 5 lost).
    private static void selectNearestCard(int x, int y, int nextPhase) {
        firstRevealedCard = null;
        if (cursorCard != null) {
            cursorCard.setHighlighted(false);
            cursorCard = null;
        }
        Actor nearest = null;
        int nearestDistance = 0;
        boolean pairLeft = false;
        for (int i = 0; i < actorCount; i++) {
            Actor card = actors[i];
            if (card.type != 0x1b) {
                continue;
            }
            int dx = card.x - x;
            int dy = card.y - y;
            int distance = dx * dx + dy * dy;
            if (nearest == null || distance < nearestDistance) {
                nearest = card;
                nearestDistance = distance;
            }
            for (int j = i + 1; j < actorCount && !pairLeft; j++) {
                if (actors[j].type == 0x1b && actors[j].shortData[1] == card.shortData[1]) {
                    pairLeft = true;
                }
            }
        }
        if (!pairLeft) {
            setPairsPhase(nextPhase);
            return;
        }
        cursorCard = nearest;
        nearest.setHighlighted(true);
        setPairsPhase(1);
    }

    // ---- State 18: marble shooting ----
    // Each ball is 6 ints in ballData: x, y (relative to the screen centre, 10 fraction
    // bits), vx, vy, weight (1024 = 1) and side: 0 neutral, 1 player, 2 opponent, 3 the jack,
    // negative out of play. ballDataLength counts the ints, marbleVariant is the variant.

    private static void setBall(int index, int x, int y, int vx, int vy, int weight, int side) {
        int[] balls = ballData;
        balls[index] = x;
        balls[index + 1] = y;
        balls[index + 2] = vx;
        balls[index + 3] = vy;
        balls[index + 4] = weight;
        balls[index + 5] = side;
    }

    private static void setVelocity(int index, int vx, int vy) {
        ballData[index + 2] = vx;
        ballData[index + 3] = vy;
    }

    // Opponent's throw in variants 1 and 3: the ball is sent to come to rest at (dx, dy) from the
    // aim point (the jack in variant 1, the centre otherwise), so the offset is the throw's error.
    // Friction takes 4 off the speed per substep and rounding a little more, so a start speed v
    // runs about v * v / 9.
    private static void applyImpulse(int index, int dx, int dy) {
        int[] balls = ballData;
        int x = dx - balls[index];
        int y = dy - balls[index + 1];
        if (marbleVariant == 1) {
            x += balls[0];
            y += balls[1];
        }
        int distance = approxDistance(x, y);
        if (distance == 0) {
            return;
        }
        int speed = integerSqrt(distance * 9) + 2;
        balls[index + 2] = x * speed / distance;
        balls[index + 3] = y * speed / distance;
    }

    // The player's ball rests on the left (aim 90 degrees points at the centre), the opponent's on
    // the right. Both return the index they set.
    private static int spawnPlayerBall(int index) {
        return spawnBall(index, -80 << 10, 1);
    }

    private static int spawnOpponentBall(int index) {
        return spawnBall(index, 80 << 10, 2);
    }

    // Places ball index at rest on its start spot (x, 0), moved up or down in steps of 16 units
    // while another ball lies there (two balls on one spot would stall the collision maths).
    private static int spawnBall(int index, int x, int side) {
        int y = 0;
        for (int tries = 1; tries < 12; tries++) {
            boolean taken = false;
            for (int i = 0; i < ballDataLength && !taken; i += 6) {
                taken = i != index && ballData[i + 5] >= 0
                    && approxDistance(ballData[i] - x, ballData[i + 1] - y) <= 16 << 10;
            }
            if (!taken) {
                break;
            }
            // 16, -16, 32, -32 ...
            y = ((tries + 1) >> 1) * (16 << 10);
            if ((tries & 1) == 0) {
                y = -y;
            }
        }
        setBall(index, x, y, 0, 0, 1024, side);
        return index;
    }

    // Marble-game phase set-up: 1 player aims, 2 player charges, 3 opponent shoots after a pause,
    // 4 balls roll, 5 result (minigameResult: 1 won, 2 lost). Variants 1 to 3 bring a new ball into play for
    // every throw (throwCount counts them); variant 0 keeps one shooter per side.
    private static void setMarblePhase(int newPhase) {
        gameState = newPhase;
        switch (newPhase) {
            case 0:
                turnSpeed = 0;
                shotPower = 0;
                knockedOutCount = 0;
                phaseTimer = 0;
                break;
            case 1:
            case 3: {
                if (marbleVariant != 0) {
                    int free = -1;
                    for (int i = 0; i < ballDataLength; i += 6) {
                        if (ballData[i + 5] < 0) {
                            free = i;
                            break;
                        }
                    }
                    if (free < 0) {
                        setMarblePhase(5);
                        return;
                    }
                    throwCount++;
                    if (newPhase == 1) {
                        playerBall = spawnPlayerBall(free);
                    } else {
                        opponentBall = spawnOpponentBall(free);
                    }
                }
                if (newPhase == 1) {
                    turnSpeed = 0;
                } else {
                    phaseTimer = 12;
                }
                break;
            }
            case 2:
                // power swings between 0 and 2304, one full rise in 12 ticks
                shotPower = 0;
                powerStep = 192;
                break;
            case 4:
                // balls knocked out by this shot
                knockedOutCount = 0;
                break;
            case 5:
                // as the snap game: meeting the opponent's score wins, only beating it earns a bonus
                if (playerScore >= opponentScore) {
                    minigameResult = 1;
                    playSound(1, false);
                    if (playerScore > opponentScore) {
                        minigameBonuses++;
                    }
                } else {
                    minigameResult = 2;
                    playSound(4, false);
                }
                break;
            default:
                break;
        }
    }

    // Draws the marble game over the scene: the 100-unit ring (balls beyond it are out), the hole
    // of variant 3, the balls, the aim line and power gauge in the player's phases, and the scores
    // (opponent at the top, player at the bottom right).
    private static void paintMarbleGame(Graphics graphics) {
        int cx = ScreenSize.screenWidth >> 1;
        int cy = ScreenSize.screenHeight >> 1;
        graphics.setColor(0xffffff);
        graphics.drawArc(cx - 100, cy - 100, 200, 200, 0, 360);
        if (marbleVariant == 3) {
            graphics.setColor(0);
            graphics.fillArc(cx - 22, cy - 22, 44, 44, 0, 360);
        }
        int[] balls = ballData;
        for (int i = 0; i < ballDataLength; i += 6) {
            int side = balls[i + 5];
            if (side < 0) {
                continue;
            }
            int x = cx + (balls[i] >> 10) - 7;
            int y = cy + (balls[i + 1] >> 10) - 7;
            graphics.setColor(side == 1 ? 0x3060ff : side == 2 ? 0xe03020 : side == 3 ? 0xffe040 : 0xc0c0c0);
            graphics.fillArc(x, y, 15, 15, 0, 360);
            // the ball the player is about to shoot has a white rim
            graphics.setColor(i == playerBall && gameState <= 2 ? 0xffffff : 0);
            graphics.drawArc(x, y, 14, 14, 0, 360);
        }
        if ((gameState == 1 || gameState == 2) && playerBall + 1 < ballDataLength) {
            int x = cx + (balls[playerBall] >> 10);
            int y = cy + (balls[playerBall + 1] >> 10);
            int angle = aimAngle >> 10;
            int length = 20 + shotPower * 40 / 2304;
            graphics.setColor(0xffff00);
            graphics.drawLine(x, y, x + (sinDeg(angle) * length >> 16), y - (cosDeg(angle) * length >> 16));
        }
        if (gameState == 2) {
            int width = ScreenSize.screenWidth >> 1;
            int left = cx - (width >> 1);
            int top = ScreenSize.screenHeight - 32;
            graphics.setColor(0xffffff);
            graphics.drawRect(left, top, width, 7);
            graphics.setColor(0xff4020);
            graphics.fillRect(left + 2, top + 2, (width - 3) * shotPower / 2304, 4);
        }
        TextRenderer.setFont(fontHandle);
        Label score = new Label();
        int nameId = speakerNameText(opponentCharacter);
        if (nameId != Integer.MIN_VALUE) {
            TextRenderer.loadText(nameId, score).append(" ");
        }
        TextRenderer.drawText(score.appendInt(opponentScore), ScreenSize.screenWidth - 2, 2, 24);
        score = new Label();
        nameId = speakerNameText(playerCharacter);
        if (nameId != Integer.MIN_VALUE) {
            TextRenderer.loadText(nameId, score).append(" ");
        }
        TextRenderer.drawText(score.appendInt(playerScore), ScreenSize.screenWidth - 2, ScreenSize.screenHeight, 40);
    }
}
