package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Updatable, Runnable, ScreenSize {

	private static Label font;
	static Sprite[] sprites;
	static Actor player;
	static Actor target;
	static int cameraX3;
	static int cameraY3;
	static Actor[] sprites2;
	static int spriteCount;
	private static int[][] angleTable;
	private static InputStream resourceStream;
	private static int frameCounter2;
	private static int[] sortIndices;
	static int keyState;
	static int flagMask;
	private static int[] altControlY;
	private static long startTime = 0L;
	private static boolean paused2;
	private static int[] spriteIds;
	private static int[] valueTable;
	private static int health;
	private static int velocityX;
	private static int velocityY;
	private static int accelX;
	private static int accelY;
	private static short[] menuTable;
	private static int weaponType;
	private static int phase;
	public static int gameState;
	public static int menuTimer;
	private static int endValue;
	private static int startValue;
	private static int startTime2;
	private static int endTime;
	private static boolean canAct;
	private static int footerIndex;
	private static byte[] laneIndices;
	private static int leftCount;
	private static short bonus;
	private static int hits;
	private static int rolledValue;
	private static int interpY;
	private static int interpX;
	private static int choiceIndex;
	private static int levelIndex;

	public static void update(boolean lowered) {
		if (target == null) {
			gameState = 4;
			vibrateFor(12, false);
		}

		int[] attrs = player.attrs;
		int dx = target.x - cameraX3;
		int dy = target.y - cameraY3;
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
				int height = lowered ? 197 : 208;
				Actor effect;
				(effect = createEntity(13)).init(player.x, player.y - 74, 0, 10, height, 33);
				addEntity(effect);
				attrs[6] += offX;
				attrs[7] += offY;
				break;
			}
			case 1:
				menuTimer--;
				if (menuTimer == 0) {
					gameState = 2;
				}
				break;
			case 2: {
				if (menuTimer == 0) {
					// Picks a new random drift every 25 ticks. The +27 makes each component at
					// least 27/25 = 1 before its sign is chosen.
					menuTimer = 25;
					short range = 27;
					int extra = 0;
					if (randomInt(100) <= 100) {
						range = target.stats[3];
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
				menuTimer--;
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
				// rises every tick inside it and falls only on even menuTimer ticks outside it.
				if (gapX * gapX + gapY * gapY < 729) {
					health++;
				} else if (menuTimer % 2 == 0) {
					health--;
				}
				// Health moves by 1 per tick, so an equality test is enough to catch it reaching
				// stats[2].
				if (health == target.stats[2]) {
					gameState = 3;
				} else if (health == 0) {
					gameState = 4;
					vibrateFor(12, false);
				}
				break;
			}
			case 3: {
				target.setMoveFlag(1);
				target.setShootFlag(0);
				vibrateFor(7, false);
				target.setVisible(false);
			} /* falls through */
			case 4:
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
		int sweep = 360 * health / target.stats[2];
		int dx = target.x - cameraX3;
		int dy = target.y - cameraY3;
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
		int[] attrs = player.attrs;
		sprites[14].drawFrame(0, cx, cy, 0);
		graphics.setColor(16777215);
		// Five parallel 13 px diagonals make a thick aiming mark at attrs[6], attrs[7].
		for (int d = -2; d <= 2; d++) {
			graphics.drawLine(attrs[6] - cameraX3 + d, attrs[7] - cameraY3 + d, attrs[6] - cameraX3 + d + 13, attrs[7] - cameraY3 + d + 13);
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
		short maxHp = target.stats[2];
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
		int cx = target.x - cameraX3;
		int cy;
		int bottom;
		// The gauge reaches 106 px below its centre, so it is pushed up to end 32 px above the
		// screen bottom.
		if ((bottom = (cy = target.y - cameraY3) + 27 + 6 + 67 + 6) > screenHeight - 32) {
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
		int[] attrs = player.attrs;
		graphics.setColor(16777215);
		for (int d = -2; d <= 2; d++) {
			graphics.drawLine(attrs[6] - cameraX3 + d, attrs[7] - cameraY3 + d, attrs[6] - cameraX3 + d + 13, attrs[7] - cameraY3 + d + 13);
		}
	}

	public static void reset() {
		gameState = 0;
		positionActor(target, 0, 0);
	}

	public static void updateChase() {
		int[] attrs = target.attrs;
		switch (gameState) {
			case 0: {
				target.setSpeed(0, 16);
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
				Actor fx;
				(fx = new Actor(13)).init(player.x, player.y - 74, 0, 10, 212, 33);
				addEntity(fx);
				gameState = 1;
				break;
			}
			case 1: {
				if (player.isNear(target.x, target.y)) {
					player.setAnimation(12 + player.info[0]);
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
				int timer;
				// Falls through into state 3 once the high bits of attrs[2] reach 0.
				if ((timer = attrs[2] >> 6) > 0) {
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

	public static void setMode(int mode) {
		gameState = 0;
		weaponType = mode;
		endTime = 0;
		startTime2 = 0;
		menuTimer = 0;
		endValue = 0;
		startValue = 0;
		// Every listed mode keeps endTime above startTime2, because fireShot divides by their
		// difference.
		switch (mode) {
			case 1:
				startTime2 = 0;
				endTime = 12;
				startValue = 4;
				endValue = 24;
				break;
			case 2:
				startTime2 = 0;
				endTime = 2;
				startValue = 6;
				endValue = 12;
				break;
			case 4:
				startTime2 = 12;
				endTime = 48;
				startValue = 24;
				endValue = 32;
				break;
			case 8:
				startTime2 = 48;
				endTime = 50;
				break;
			case 32:
			case 64:
			case 128:
				startTime2 = 0;
				endTime = 1;
				break;
			case 256:
				startTime2 = 0;
				endTime = 12;
				startValue = 4;
				endValue = 24;
				break;
			default:
				break;
		}
		menuTimer = startTime2;
	}

	public static void updateTrigger() {
		switch (gameState) {
			case 0:
				if ((keyState & 0x4020) != 0) {
					menuTimer++;
					if (target != null) {
						player.attrs[6] = target.x;
						player.attrs[7] = target.y;
					}
					// The hand-offs keep the charge continuous. Mode 1 or 256 ends at 12 and mode
					// 4 starts at 12; mode 4 ends at 48 and mode 8 starts at 48. setMode also
					// resets menuTimer to the new start.
					if (menuTimer >= endTime) {
						switch (weaponType) {
							case 1:
								if ((player.attrs[10] & 4) != 0) {
									setMode(4);
									player.attrs[5] = 4;
									break;
								}
								player.setAnimation(12 + player.info[0]);
								gameState = 1;
								break;
							case 2:
							case 8:
							case 32:
							case 64:
							case 128:
								player.setAnimation(12 + player.info[0]);
								gameState = 1;
								break;
							case 4:
								if ((player.attrs[10] & 8) != 0) {
									setMode(8);
									player.attrs[5] = 8;
									break;
								}
								player.setAnimation(12 + player.info[0]);
								gameState = 1;
								break;
							case 256:
								if ((player.attrs[10] & 4) != 0) {
									setMode(4);
									player.attrs[5] = 4;
									break;
								}
								player.setAnimation(12 + player.info[0]);
								gameState = 1;
								break;
							default:
								break;
						}
					}
				} else {
					player.setAnimation(12 + player.info[0]);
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
		if (player.animId != 12 + player.info[0]) {
			return;
		}
		if (!player.isReady()) {
			return;
		}
		if (menuTimer < startTime2) {
			return;
		}
		player.setAction(4);
		if ((player.attrs[10] & 0x200) != 0) {
			weaponType = 512;
		}
		Actor shot = createEntity(11);
		int shotX = player.x;
		int shotY = player.y;
		int range = 40;
		Actor locked = null;
		if (target != null) {
			short slot;
			// A lock is kept only if it is within Manhattan distance 64 of the target, reachable,
			// on a flagged frame, and nearer to the player than the target is.
			if (target.type == 12 && (slot = target.stats[25]) > 0 && (locked = findEntityById(slot)) != null) {
				int lx = locked.x - target.x;
				int ly = locked.y - target.y;
				if (Math.abs(lx) + Math.abs(ly) < 64) {
					byte facing = player.info[0];
					if (!player.canReach(locked, facing)) {
						locked = null;
					} else {
						short flags;
						if ((flags = Actor.frameFlags[locked.info[2]][locked.frame]) != 0) {
							int lockedDx = locked.x - player.x;
							int lockedDy = locked.y - player.y;
							int targetDx = target.x - player.x;
							int targetDy = target.y - player.y;
							if (Math.abs(lockedDx) + Math.abs(lockedDy) < Math.abs(targetDx) + Math.abs(targetDy)) {
								player.attrs[6] = locked.x;
								player.attrs[7] = locked.y;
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
				player.attrs[6] = target.x;
				player.attrs[7] = target.y;
			}
		}
		if (locked != null) {
			short flags;
			if (((flags = Actor.frameFlags[locked.info[2]][locked.frame]) & 4) != 0) {
				weaponType = 32;
			} else if ((flags & 2048) != 0) {
				weaponType = 64;
			}
		}
		int time = menuTimer;
		// Linear ramp from startValue to endValue across the charge window. Example in mode 1 with
		// menuTimer=6: 4 + 6*20/12 = 14. endTime must exceed startTime2.
		int angle = startValue + (time - startTime2) * (endValue - startValue) / (endTime - startTime2);
		int weapon = weaponType;
		int time2 = menuTimer;
		int weaponId = weapon;
		int raw;
		int shifted;
		int doubled;
		// Only mode 4 gets lift. Example at menuTimer=48: 28*36 = 1008, shifted right by 6 gives
		// 15, doubled gives 30.
		int lift = weapon != 4 ? 0 : (doubled = (shifted = (raw = 28 * (time2 - 12)) >> 6) + shifted);
		int weaponCopy;
		int type;
		switch (weaponCopy = weaponType) {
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
		int shotType = type;
		if (type == 6 || shotType == 7) {
			range = 3;
		}
		shot.init(shotType, shotX, shotY, 40, player.attrs[6], player.attrs[7], range, 16000, angle, lift);
		addEntity(shot);
		// The shot becomes the target's child only when no lock was taken.
		if (target != null && target.type == 12 && locked == null && (weaponType != 512 || target.info[0] == 6)) {
			target.addChild(shot);
		}
		int soundCopy;
		int sound;
		switch (soundCopy = weaponType) {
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
		int soundId = sound;
		if (sound != -1) {
			Actor fx = createEntity(13);
			int fy = player.y - 74;
			int fxX = player.x;
			// If the effect would sit within 32 px of the top of the view, it is moved to the
			// player's height and 40 px to one side.
			if (fy - cameraY3 - 32 < 0) {
				fy = player.y;
				if (fxX - cameraX3 > screenHeight >> 1) {
					fxX -= 40;
				} else {
					fxX += 40;
				}
			}
			fx.init(fxX, fy, 0, 10, soundId, 33);
			addEntity(fx);
		}
		// Clears the charge so the next shot starts from 0.
		menuTimer = 0;
		gameState = 2;
	}

	private static void interpolate(int x0, int x1, int y0, int y1, int steps) {
		// menuTimer counting down from steps to 0 moves the result from (x0,y0) to (x1,y1).
		// Example: steps=10, menuTimer=5 gives the midpoint.
		interpX = (x0 * menuTimer + x1 * (steps - menuTimer)) / steps;
		interpY = (y0 * menuTimer + y1 * (steps - menuTimer)) / steps;
	}

	private static void drawSegment(int x, int y, int frame, boolean highlight) {
		if (highlight) {
			Sprite piece;
			(piece = sprites[35]).setFrame(frame);
			piece.drawFrame(0, x, y, 0);
		} else {
			sprites[2].drawFrame(25, x, y, 0);
		}
	}

	private static int drawLaneLeft(Graphics graphics, int stopIndex) {
		int y = ButtonLayout.topRowY;
		int i = footerIndex - 1;
		// Segments stack upward 3 px apart. The returned y is the slot above the last one drawn.
		while (i > stopIndex) {
			drawSegment(ButtonLayout.rightButtonX, y, laneIndices[i], false);
			i--;
			y -= 3;
		}
		return y;
	}

	private static int drawLaneRight(Graphics graphics, int count) {
		int y = ButtonLayout.topRowY;
		int i = 0;
		while (i < count) {
			drawSegment(ButtonLayout.centerButtonX, y, laneIndices[i], true);
			i++;
			y -= 3;
		}
		return y;
	}

	private static void setPhase(int newPhase) {
		gameState = newPhase;
		switch (newPhase) {
			case 0: {
				int wait = 19;
				vibrateFor(19, false);
				menuTimer = 5;
				break;
			}
			case 1: {
				int roll = randomInt(100);
				int base = levelIndex << 3;
				// Needs choiceIndex of at least 1. A repeat of the previous lane uses the chance
				// at base+3 instead of base+2. 4095 marks no roll.
				if (laneIndices[choiceIndex] == laneIndices[choiceIndex - 1]) {
					if (roll < menuTable[base + 3]) {
						rolledValue = randomRange(menuTable[base + 4], menuTable[base + 5]);
					} else {
						rolledValue = 4095;
					}
				} else if (roll < menuTable[base + 2]) {
					rolledValue = randomRange(menuTable[base + 4], menuTable[base + 5]);
				} else {
					rolledValue = 4095;
				}
				short first = menuTable[base];
				short second;
				// Each level uses 8 table entries. The duration moves from menuTable[base+1] at
				// choice 0 toward menuTable[base] at footerIndex, which must be nonzero.
				menuTimer = (second = menuTable[base + 1]) + (first - second) * choiceIndex / footerIndex;
				break;
			}
			case 2:
			case 3:
				menuTimer = 5;
				break;
			case 4:
				menuTimer = 4;
				break;
			case 5:
			case 6:
				menuTimer = 10;
				break;
			case 7: {
				// Meeting leftCount succeeds, and only going past it earns a bonus.
				if (hits >= leftCount) {
					phase = 1;
					int wait = 1;
					vibrateFor(1, false);
					if (hits > leftCount) {
						bonus++;
					}
				} else {
					phase = 2;
					int wait = 4;
					vibrateFor(4, false);
				}
				break;
			}
			default:
				break;
		}
	}

	// Walks the entity list from index, skipping a random number of free type-27 entities, and claims the next one.
	private static int claimSprite(int index, int value) {
		// Never returns unless at least one type-27 entity has a negative stats[1], and index must
		// already be below spriteCount. With a single free entity, the skips wrap around and count
		// it again.
		int skip = randomInt(3) + 1;
		while (true) {
			Actor candidate;
			if ((candidate = sprites2[index]).type == 27 && candidate.stats[1] < 0) {
				if (skip == 0) {
					candidate.stats[1] = (short) value;
					return index;
				}
				skip--;
			}
			if (++index >= spriteCount) {
				index = 0;
			}
		}
	}
}
