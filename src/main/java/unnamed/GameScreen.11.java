package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final public class GameScreen
extends GameCanvas implements GameListener, Runnable, ScreenMetrics {
	static int keyState;

	private static long lastFrameTime;
	private static int pendingState;
	private static int pendingParam;
	private static int mode;
	private static Image offscreenImage;
	private static Graphics offscreenGraphics;

	private static long startTime = 0L;
	private static byte cursorIndex = 0;
	private static int currentBuffer;

	private static InputStream resourceStream;
	private static int scriptPosInBlock;
	private static byte[] saveBuffer;
	private static int bufferPos;

	private static int
	plugin_max;
	static Sprite[] sprites2;
	static int spriteCount;

	static Sprite player;
	static Sprite target;
	static int flagMask;

	private static MenuView
	font;
	private static short[] cosTable;
	private static int itemCount;
	private static int activeAnimCount;
	static byte[] counters;
	private static MenuView iconTextBuffer;
	private static short[] cursorKeys;
	private static short[][] animFrames;

	static int[] freeSlots;
	private static int[] colorPalette;
	private static int[] altCurveX;
	private static int[] altControlY;

	private static int[] idleTimers;

	public static Object fontHandle;
	private static byte[] tileTypes;
	private static short[] levelData;
	private static short[][] levelRanges;
	static int levelIndex2;
	public static final byte[][] levelMaps;
	static int cellIndex;
	private static int hitIndex;
	private static int targetX;
	private static int targetY;

	private static int tileRefCount;
	private static short[] mapTiles;
	private static byte[] mapData;
	private static int mapCols;
	private static int mapHeight;
	private static int mapCells;
	private static int mapWidth2;
	private static int mapHeight2;

	private static byte[] tempBuffer;
	private static int mapCols2;
	private static int mapRows;
	private static int tileCount;

	private static int drawLayer;
	private static short[][] entryLinks;
	private static short[][] effectSlots;
	private static int spriteCountCache;

	private static byte[] frameBuffer;
	private static byte[][] cachedSprites;
	private static byte[] mapFlags;
	private static short maxSprites;
	private static int headerCount;
	private static short entryCount;
	private static short[] entries;
	private static int paletteCount;
	private static int[] palette;
	private static short[] extraData;
	private static int bannerId;
	private static int columnCount;
	private static int pageStart;
	private static int stepCount;
	private static boolean needsRedraw2;
	private static int accumulator;
	private static short bonusCount;
	private static short bonus;
	private static short counterA;
	private static short counterB;
	public static short coinsValue;
	private static short counterD;

	private static int loadLevel(int level) {
		fillByteArray(counters, (byte) 0);
		itemCount = 0;
		activeAnimCount = 0;
		flagMask = 0;
		player = null;
		target = null;

		// MIN_VALUE marks that no cell is current; selectTargetTile uses the same value for "not
		// found".
		cellIndex = -2147483648;

		levelIndex2 = level;
		try {

			// Each level owns nine shorts in levelData; offsets 0, 1, 2, 4, 5, 6 and 8 select its
			// resources, and -1 marks an absent one.
			int base = levelIndex2 * 9;

			if (levelIndex2 != 7) {

				loadResource("/scripts.lib", 3);
				// Entries below the level's start are still skipped so the stream position stays
				// in step; only the range [start, end) is kept.
				for (int i = 0; i < levelRanges[levelIndex2 + 1][1]; i++)
					if (i < levelRanges[levelIndex2 + 1][0])
						skipSprite((GameScreen) null, i);
					else
						readSprite((GameScreen) null, i);
				releaseResource();
			}

			loadResource("/gates.lib", 3);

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
				k < paletteCount && palette[k] != rgb; k++)
					;if (k == paletteCount && paletteCount < 24) {
					palette[k] = rgb;
					paletteCount++;
				}
			}
			palette[24] = 16409650;
			palette[25] = 6579400;
			palette[26] = 16724530;
			palette[27] = 6618980;
			palette[28] = 13158500;
			palette[29] = 13158500;
			palette[30] = 16727295;
			palette[31] = 16724530;
			for (int i = 0; i < paletteCount; i++)
				buildPalette(i, palette[i] >> 16 & 0xFF,
					palette[i] >> 8 & 0xFF,
					palette[i] & 0xFF);
			for (int i = 24; i < 32; i++)
				buildPalette(i, palette[i] >> 16 & 0xFF,
					palette[i] >> 8 & 0xFF,
					palette[i] & 0xFF);

			if (levelData[base + 1] != -1) {

				entryBytes = getEntrySize(levelData[base + 1]);
				seekEntry(levelData[base + 1]);
				headerCount = 0;
				entryCount = 0;
				// Each record is 7 bytes: short, byte (cell index), short, short
				for (int i = 0; i < entryBytes;
				i += 7) {
					short shortA = readShort();
					byte byteA = readByte();
					short shortB = readShort();
					short shortC = readShort();
					// Four shorts per record, so record 3 fills entries[12..15].
					int idx = entryCount << 2;
					entries[idx] = (short) shortA;
					// The cell byte is replaced by the type byte of that cell in the level map.
					entries[idx + 1] = (short) levelMaps[levelIndex2][byteA * 3];
					entries[idx + 2] = (short) shortB;
					entries[idx + 3] = (short) shortC;
					int unusedIndex = entryCount++ - 1;
				}
			}

			if (levelData[base + 2] != -1) {
				int b = levelData[base + 2];
				Object unusedObject = null;
				seekEntry(b);
				extraData = new short[getEntrySize(b) >> 1];
				for (int i = 0; i < extraData.length; i++)
					extraData[i] = readShort();
			}

			releaseResource();

			if (levelData[base + 8] != -1)
				Gfx.preload(levelData[base + 8]);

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
		if (levelIndex2 != 7) {

			int lvl = levelIndex2;

			if (entryLinks != null && lvl >= 0) {
				// Clears the previous level's links before loadLevel overwrites levelIndex2.
				int startBlock = levelRanges[lvl + 1][0];
				while (startBlock < levelRanges[lvl + 1][1]) {
					entryLinks[startBlock] = null;
					startBlock++;
					spriteCountCache--;
				}
			}
			clearEffects();
		}
		clearEntities();
		needsRedraw2 = true;
		accumulator = 0;
		bonusCount = 0;
		bonus = 0;
		counterA = 0;
		counterB = 0;
		coinsValue = 0;
		counterD = 0;
		int loaded;
		int startBlock = loaded = loadLevel(level);

		bannerId = levelData[startBlock + 5];

		if (levelData[startBlock + 6] >= 0) {

			Gfx.loadText(levelData[startBlock + 6], font);
			Gfx.setFont(fontHandle);
			int frameSize = Gfx.getLineHeight();

			Gfx.wrapText(font, cosTable, Screen.width,
				(short) 124);

			// Lines per page and number of pages
			short first = cosTable[0];
			columnCount = Math.min(first,
				Screen.height / frameSize);

			// Rounds up: 10 lines at 4 per page give 3 pages.
			stepCount = (first + columnCount - 1)
				/ columnCount;
			pageStart = 0;
		}
		setState(10);
	}

	private static void updateSprites(boolean force) {
		boolean redraw = force;

		int moved = 0;

		// The snapshot is restored at the end, so the reordering below only shapes the saved
		// record and leaves the live array unchanged.
		Sprite[] saved = new Sprite[320];
		for (int i = 0; i < 320; i++) {
			saved[i] = sprites2[i];
		}

		// Move active sprites to their own slot; those without one go to the end
		for (int i = 0; i < spriteCount; i++) {
			Sprite sprite;
			if ((sprite = sprites2[i]) != null &&
				sprite.isActive()) {
				int target;
				if ((target = sprite.saveSlot - 1) < 0) {
					target = 319 - moved++;
				}
				if (target != i) {
					sprites2[i] = sprites2[target];
					sprites2[target] = sprite;
					// Stepping back re-checks slot i, because the swap just placed a different
					// sprite there.
					i--;
				}
			}
		}

		// Cell record layout: effect entries (slot byte, then every short of the slot), a -1 byte,
		// one state or -1 byte per slot up to maxSprites, the moved count, then the moved sprites
		// from the end of the array.
		addBuffer(0, frameBuffer, 0);
		if (redraw) {
			// Once forced, the cell stays flagged, so later unforced saves of this cell still
			// write its effects.
			mapFlags[cellIndex] = 1;
		}

		if (redraw || mapFlags[cellIndex] == 1) {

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

		for (int i = 0; i < maxSprites; i++)
			if (sprites2[i] != null &&
				sprites2[i].isActive())
				sprites2[i].writeState((GameScreen) null);
			else
				writeByte((byte) -1);
		writeShort((short) moved);

		for (int i = 320 - moved;
		i < 320; i++) {
			sprites2[i].writeState((GameScreen) null);
		}

		// The cached array is reused when the record length is unchanged; otherwise it is
		// replaced.
		if (cachedSprites[cellIndex] == null ||
			cachedSprites[cellIndex].length != bufferPos) {
			cachedSprites[cellIndex] = new byte[bufferPos];
		}
		System.arraycopy(saveBuffer, 0,
			cachedSprites[cellIndex], 0, bufferPos);

		clearBuffer();

		for (int i = 0; i < 320;
		i++)
			sprites2[i] = saved[i];
	}

	private static int getCurrentTileType() {
		return levelMaps[levelIndex2][cellIndex * 3];
	}

	private static void selectTargetTile(int value, boolean redraw) {
		int lvl = levelIndex2;
		int key = value;

		// Level maps hold three bytes per cell: type, then the two coordinates passed to
		// setTarget.
		byte[] cells = levelMaps[lvl];
		int k = 0;
		int found;
		while (true) {
			if (k >= cells.length) {
				found = Integer.MIN_VALUE;
				break;
			}
			if (cells[k] == key) {
				found = k / 3;
				break;
			}
			k += 3;
		}
		hitIndex = found;

		if (found == Integer.MIN_VALUE) {
			return;
		}

		byte[] cells2 = levelMaps[levelIndex2];
		if (hitIndex == cellIndex) {
			mode = 13;
			startTransition(true, 12, true);
			return;
		}
		int off = hitIndex * 3;
		setTarget(cells2[off + 1],
			cells2[off + 2], 13, redraw);
	}

	private static void setTarget(int tx, int ty, int newMode,
		boolean transition) {
		targetX = tx;
		targetY = ty;
		mode = newMode;
		if (transition) {
			startTransition(true, 11, true);
		} else {
			setState(11);
		}
	}

	public static void restartLevel() {
		resetInputState(1);

		player.changeState(0);

		// The current cell is kept as the target before being invalidated, and its cached state is
		// dropped so it reloads fresh.
		hitIndex = cellIndex;
		cachedSprites[cellIndex] = null;
		mapFlags[cellIndex] = 0;

		cellIndex = -2147483648;

		int delay = 4;

		vibrateFor(4, false);

		startTransition(true, 11, true);
	}

	private static void loadTileMap(int entryIndex) {

		try {
			Object unusedObject = null;

			loadResource("/tilemap.lib", 3);
			seekEntry(entryIndex);

			// Header order is fixed: layer byte, tile count, tile shorts, columns, rows, then two
			// bytes per cell.
			drawLayer = tileTypes[readByte()];

			mapTiles = new short[tileRefCount =
				readByte() & 0xff];
			for (int i = 0; i < tileRefCount; i++) {
				mapTiles[i] = readShort();
			}

			mapCols = readByte() & 0xff;
			mapHeight = readByte() & 0xff;
			mapCells = mapCols * mapHeight;

			// Tiles are 40 pixels square: 10 columns give a 400-pixel width.
			mapWidth2 = mapCols * 40;
			mapHeight2 = mapHeight * 40;
			setClampMax(mapWidth2, mapHeight2);

			mapData = readBytes(mapCells << 1,
				new byte[mapCells << 1], 0);

			// Each tile has 4x4 sub-cells: a 10x8 map gives a 40x32 buffer of 1280 bytes.
			mapCols2 = mapCols << 2;
			mapRows = mapHeight << 2;
			fillByteArray(tempBuffer = new byte[tileCount =
				mapCols2 * mapRows], (byte) 0);

			releaseResource();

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

	private static void skipSprite(GameScreen game, int entry) throws IOException {
		int half;
		// Odd sizes are rounded down to whole shorts, matching readSprite.
		int bytes = (half = getEntrySize(entry) >> 1) << 1;
		if (currentBuffer < 0) {
			scriptPosInBlock += bytes;
			int skipped = (int) resourceStream.skip(bytes);
		} else {
			bufferPos += bytes;
		}
	}

	private static void readSprite(GameScreen game, int entry) {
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
		int slot = freeIndex;
		// Without an owner the slot is left free, though its index is still returned.
		if (freeIndex >= 0 && owner >= 0) {
			effectSlots[slot][0] = (short) type;
			effectSlots[slot][1] = (short) owner;
			effectSlots[slot][2] = 1;
			effectSlots[slot][3] = 1;
			effectSlots[slot][5] = (short) x;
			effectSlots[slot][6] = (short) y;
			effectSlots[slot][7] = (short) dx;
			effectSlots[slot][8] = (short) dy;
		}
		return slot;
	}

}
