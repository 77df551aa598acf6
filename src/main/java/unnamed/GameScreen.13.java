package unnamed;
import java.io.InputStream;
import javax.microedition.lcdui.game.GameCanvas;

// This file is one part of the GameScreen class. It holds the entry and slot tables,
// the effect and property lookups, and the state handlers. The members below are used
// here but declared in other parts of the class:
//   static Sprite createEntity(int index)
//   static void removeEntity(Sprite sprite)
//   public static Sprite findEntityById(int id)
//   private static void enableFlag(int flag)
//   static void disableFlag(int flag)
//   static void addCounter(int a, int b)
//   private static void updateCameraFocus(boolean flag)
//   private static void clearEffect(int index)
//   private static boolean isReleasedFlag(int mask)
//   private static int runScriptOp(int a, int b, int c)
//   public static int spawnEffect(int a, int b, int c, int d, int e)
//   public static int integerSqrt(int value)
//   static int findLookupIndex(int id)
public final class GameScreen extends GameCanvas implements GameListener, Runnable, ScreenMetrics {

	private static boolean paused = false;

	static int keyState;

	private static int mode;
	private static int cameraY;
	private static int frameCounter;

	private static long startTime = 0L;

	private static int[] spriteIds;

	private static InputStream resourceStream;

	private static int currentState;

	private static int[] curveY;

	private static byte[] byteBuffer;

	static Sprite[] sprites2;
	static Sprite player;
	static Sprite target;
	static int currentLevel;

	private static short[] shortBuffer;

	private static int cameraX2;

	private static boolean paused2;

	private static short[] itemData2;

	private static int flashFlag;
	private static int menuOffset;
	private static int currentScore;

	private static short[][] animFrames;
	private static byte[][] byteTables;
	private static int[] scoreTable;
	private static int[] altControlY;

	static int levelIndex2;

	private static int inputPhaseB;

	private static short[][] entryLinks;
	private static short[][] effectSlots;
	private static short[][] entryTable;
	private static short[][] activeSpawns;
	private static short activeEntry;
	private static short[][] entryData2;

	public static int gameState;

	public static int menuTimer;

	private static int phase;

	private static int health;

	private static int accelX;
	private static int accelY;

	public static short[] animationTable;

	private static boolean needsRedraw2;
	
	/**
	 * Returns 1 while the script continues. Returns 0 and clears the slot when its position [3] or
	 * the link at that position is -1.
	 */
	public static int advanceEntry(int index) {
		short[] command;
		if ((command = effectSlots[index])[3] == -1) {
			clearEffect(index);
			return 0;
		}
		int level = command[1];
		short value;
		if ((value = entryLinks[level][command[3]]) == -1) {
			clearEffect(index);
			return 0;
		}
		command[3] = (short)runScriptOp(index, level, command[3]);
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
				short[] command;
				if ((command = activeSpawns[index]) != null) {
					if (command[2] == 1) {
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
									if ((links = entryData2[value]) == null) {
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
						// command[1] counts only the frames in which at least one entry advanced.
						if (status != 0) {
							++command[1];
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
		if ((data = entryData2[index]) == null) {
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
		entryData2[index] = null;
		System.gc();
	}
	
	private static int initGame(int value) {
		++value;
		short[] entries = animFrames[1];

		int index;
		// Sets a bit for each negative entry after levelIndex2 and for the first non-negative one.
		// With levelIndex2 = 2, entries[3] = -1 and entries[4] = 5, bits 3 and 4 are set (0x18).
		for (index = levelIndex2 + 1; index < entries.length && entries[index] < 0; ++index) {
			inputPhaseB |= 1 << index;
		}
		if (index < entries.length) inputPhaseB |= 1 << index;

		flashFlag = 0;
		needsRedraw2 = false;
		menuOffset = 0;
		currentScore = 0;

		disableFlag(4);
		enableFlag(14);

		vibrateFor(1, false);

		return value;
	}
	
	private static int getProperty(int context, int id, int property) {
		int resolvedId = resolveProperty(context, id);
		Sprite ent;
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
			case 8: return cameraX2;
			case 9: return phase;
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
				int a;
				if ((a = findLookupIndex(resolvedId)) >= 0)
					return animationTable[a + 5];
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
		Sprite ent;
		switch(resolvedProperty) {
			case 0: player.state = resolvedValue;
			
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
			case 8: cameraX2 = resolvedValue; return;
			case 9: phase = resolvedValue; return;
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
					ent.shortData[10] = (byte)resolvedValue;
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
				int a;
				if ((a = findLookupIndex(resolvedId)) >= 0) {
					animationTable[a + 5] = (short)resolvedValue;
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
				Sprite p = createEntity(13);
				if (target.type == 19) {
					// Type 19 targets use 245 and link the target's shortData[0]. All others use
					// 195.
					p.init(player.x, player.y - 74, 0, 10, 245, 33);
					p.setLinkedValue(target.shortData[0]);
				} else {
					p.init(player.x, player.y - 74, 0, 10, 195, 33);
				}
				addEntity(p);

				GameScreen.gameState = 1;
			}
		} break;
		case 1: {
			if (target == null) {
				updateCameraFocus(false);
				player.setPlayerState(4);
			} else {
				int epx = player.x;
				int epy = player.y;
				byte dir = player.byteData[0];
				epx += Sprite.dirOffsetX[(int)dir] - target.x;
				epy += Sprite.dirOffsetY[(int)dir] - target.y;

				if (Math.abs(epx) < 10 && Math.abs(epy) < 10) {

					GameScreen.gameState = 2;
				} else {
					// The test above sends offsets under 10 on both axes to state 2, so the
					// distance here is never zero and the division cannot be by zero.
					int m = epx * epx + epy * epy;
					m <<= 6;
					// The scale works out to about 640 divided by the distance, so each frame
					// moves the target roughly 10 units toward the point. For an offset of (30,
					// 40): 2500 << 6 = 160000, root 400, << 3 = 3200, 40960 / 3200 = 12, step (360
					// >> 6, 480 >> 6) = (5, 7).
					m = integerSqrt(m) << 3;
					m = 40960 / m;
					target.x += (m * epx) >> 6;
					target.y += (m * epy) >> 6;
				}
			}
		} break;
		case 2: {
			if (target == null) {
				updateCameraFocus(false);
				player.setPlayerState(4);
			} else {
				short[] p2d = target.shortData;
				// Every path of this state ends the hold and returns the player to state 4.
				if (p2d[2] > 0) {
					spawnEffect(p2d[2], 0, target.layer, 0, 0);
				}

				if (p2d[3] >= 0) {
					addCounter(p2d[3], 1);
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

		vibrateFor(11, false);
	}
	
	public static void clearSelection() {
	
		Sprite ent = target;
		if (ent == null) return;
		int[] d4 = ent.intData;
		if (d4 == null) return;
		// A non-negative d4[5] is replaced by the same -449 used on release. Either way the fields
		// are reset before the hold ends. Null intData returns early and leaves target set.
		if (d4[5] >= 0) {
			d4[5] = -449;
			d4[6] = 64;
			d4[7] = 64;
			d4[8] = 64;
			d4[9] = 0;
		} else {
			d4[6] = 0;
			d4[7] = 0;
			d4[8] = 0;
			d4[9] = 64;
		}
		target.setHeld(false);
		target = null;
		updateCameraFocus(false);
	}
	
	public static void updateMovement() {
		int[] d4 = null;
		short[] p2d = null;
		Sprite ent = target;
		byte[] d2 = null;
		// With no target the state is forced to 3, so the switch only reaches the branch that uses
		// none of d4, p2d or d2.
		if (ent == null) {
			GameScreen.gameState = 3;
		} else {
			d4 = ent.intData;
			p2d = ent.shortData;
			d2 = ent.byteData;
		}

		switch (GameScreen.gameState) {
			case 0:
				target.setMotion(0, 448);
				d4[6] = 64; d4[7] = 64; d4[8] = 64; d4[9] = 0;

				d2[3] = 3; d2[4] = 0; d2[5] = 32;
				int[] don = player.intData;
				don[6] = target.x; don[7] = target.y;

				Sprite p = createEntity(13);
				p.init(player.x, player.y - 74, 0, 10, 212, 33);
				addEntity(p);

				GameScreen.gameState = 1;
				break;
			case 1: {
				if (player.isNear(target.x, target.y)) {
					byte[] d2m = player.byteData;
					// The frame is saved and restored so the new facing animation keeps the
					// current frame index.
					int oldK = player.frame;
					player.setAnimation(12 + d2m[0]);
					player.frame = oldK;
				}
				if (target.state != 6) {
					d4[9] = 256;

					GameScreen.gameState = 3;
				}

				int vx = d4[3];
				int vy = d4[4];
				int vz = d4[5];

				// Per-frame acceleration. p2d[0] must not be zero. With p2d[0] = 64, t = 128, so
				// eight frames from rest reach the 1024 limit, which ends the state below.
				int t = 64 + (4096 / p2d[0]);

				if ((keyState & 0x1010) != 0) {
					vx = Math.max(-1024, vx - t);
				}
				if ((keyState & 0x2040) != 0) {
					vx = Math.min(1024, vx + t);
				}
				if ((keyState & 0x404) != 0) {
					vy = Math.max(-1024, vy - t);
				}
				if ((keyState & 0x900) != 0) {
					vy = Math.min(1024, vy + t);
				}

				if (Math.abs(vx) >= 1024 || Math.abs(vy) >= 1024) {
					d4[6] = 0;
					d4[7] = 0;
					
					d4[8] = 0;
					d4[9] = 64;

					GameScreen.gameState = 3;
				}

				// A release sets an upward height speed and moves to state 2. The tile test runs
				// afterwards, so a hit from hitsTileRect stops the target instead, unless
				// byteData[1] is 15.
				if (isReleasedFlag(0x4020)) {
					vz = -449;

					GameScreen.gameState = 2;

					int[] box;
					if ((box = target.getBounds(false)) != null) {
						if (hitsTileRect(box[0], box[1], box[2], box[3], 16) && target.byteData[1] != 15) {
							d4[6] = 0;
							d4[7] = 0;
							d4[8] = 0;
							d4[9] = 0;
							target.setStateForType2(4);
							GameScreen.gameState = 3;
						}

					}

				}

				// The locals are written back even after a state change above, so the release
				// speed reaches d4[5].
				d4[3] = vx;
				d4[4] = vy;
				d4[5] = vz;
				int[] don2 = player.intData;
				// n is 250 minus a quarter of the larger speed, floored at 0, and is packed into
				// both low bytes under a fixed 0xff. Speed 512 gives (512 << 8) / 1024 = 128, n =
				// 122, value 0xff7a7a; speed 1024 gives n = 0.
				int n = Math.max(0, 250 - (Math.max(Math.abs(vx), Math.abs(vy)) << 8) / 1024);
				don2[5] = 0xff0000 | ((n << 8) | n);
			}
			break;
			case 2: {
				// Keep waiting while the target is still above the ground.
				int qVel;
				if (!(d4 == null || ((qVel = d4[2] >> 6) <= 0))) {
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

	public static void startNewGame() {
		health = 0;
		menuTimer = 7;
		accelX = 0;
		accelY = 0;
		GameScreen.gameState = 0;

		enableFlag(1);

		vibrateFor(8, false);
	}
}
