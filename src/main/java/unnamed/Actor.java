package unnamed;

import javax.microedition.lcdui.Graphics;

// A game object: the player, the people and things of a room, effects, icons and shots.
// GameScreen keeps them in actors[] (at most 320), updates them once a tick and draws them by
// layer. Positions are world pixels of the foot point; moves keep 6 fraction bits.
final class Actor {
    // Directions: 0 up, 1 right, 2 down, 3 left (the order of findClearDirection).
    static final int[] dirX = {0, 1, 0, -1};
    static final int[] dirY = {-1, 0, 1, 0};
    // Key masks per direction: UP|2, RIGHT|6, DOWN|8, LEFT|4.
    static final int[] keyMasks = {0x404, 0x2040, 0x900, 0x1010};
    // The point in front of an actor (hand, hold point), per direction.
    static final int[] dirOffsetX = {0, 20, 0, -20};
    static final int[] dirOffsetY = {-20, 0, 20, 0};
    // Per-frame flags, [byteData[2]][frame]. No data fills them yet, so they are all 0.
    static short[][] frameFlags = new short[32][64];
    // True while the player walks; the key hints around the player are hidden then.
    static boolean playerWalking;
    // Times the game loop has started (GameScreen.run).
    static int loopStarts;

    private static final int PLAYER = 0;
    private static final int SHOT = 11;
    private static final int ICON = 13;
    // Icons (type 13) show an animation of the interface bank.
    private static final int ICON_BANK = 2;
    // Player animations are these bases plus the facing.
    private static final int ANIM_STAND = 0;
    private static final int ANIM_WALK = 4;
    private static final int ANIM_USE = 8;
    // Player states (3 = aiming is what the HUD reads).
    private static final int STAND = 0;
    private static final int WALK = 1;
    private static final int AIM = 3;
    private static final int RECOVER = 4;
    /**
     * 4 px a tick.
     */
    private static final int WALK_SPEED = 4 << 6;
    private static final int FIRE_KEYS = 0x4020;
    // The item (HUD bit) that pushes the target away.
    private static final int PUSH_ITEM = 12;
    private static final int FRAME_TICKS = 1;
    // Player control stops while flag 1 (aiming game) or flag 11 (letterbox) is on.
    private static final int CONTROL_LOCK_FLAGS = 1 << 1 | 1 << 11;

    // The actor moving through adjustMove; its own box must not block it.
    private static Actor mover;
    /**
     * Keys of the last player tick. It is static, and only updatePlayer reads it.
     */
    private static int lastKeys;

    int type;
    int id;
    // 1-based slot of a fixed actor in the room snapshot; 0 = none.
    int saveSlot;
    int x;
    int y;
    private int fracX;
    private int fracY;
    // 0 flat (drawn in list order), 1 depth-sorted, 2 on top.
    int layer = 1;
    int flags;
    int state;
    int stateTimer;
    // Index of the image bank in GameScreen.sprites; -1 = not drawn.
    int bankIndex = -1;
    int animation = -1;
    int frame;
    private int frameTimer;
    private boolean animDone;
    // Transform passed to Sprite.drawFrame.
    int transform;
    int life;
    int settled;
    int speed;
    // [0] facing, [1] material (15 passes walls), [2] flag-table row (player: a 0..255 value).
    byte[] byteData = new byte[8];
    // [0] weight, [1] pair/owner, [2] use script (type 12: strength), [3] counter, [4] HUD text,
    // [5] HUD item mask, [11] type 12: health, [19] and [25] linked ids.
    short[] shortData = new short[32];
    // [2] height << 6, [3..5] velocity x, y, z (1/64 px a tick, z < 0 up), [6..8] friction,
    // [9] gravity. Player: [4] aim sub-state, [5] weapon, [6], [7] aim point, [10] upgrades.
    int[] intData = new int[12];
    private int boxWidth;
    private int boxHeight;
    private final int[] bounds = new int[4];
    private final int[] hitBounds = new int[4];
    // 0 = no own motion (physics only), 1 = walks (player: key control).
    private int motion;
    /**
     * 2 px a tick by default.
     */
    private int walkSpeed = 2 << 6;
    private boolean hasGoal;
    private int goalX;
    private int goalY;
    private boolean highlighted;
    private boolean visible = true;
    private boolean held;
    private boolean frozen;
    private boolean canShoot;
    private int rise;
    /**
     * MIN_VALUE means no number is drawn.
     */
    private int linkedValue = Integer.MIN_VALUE;
    private int style;
    private int styleTimer;
    private int minLength;
    private int maxLength = 120;
    private Actor parent;
    private int range;
    private int startZ;
    private int lift;
    private int travel;

    Actor(int type) {
        this.type = type;
        // This starts at -1, not 0. load overwrites it only when the record carries at least 20
        // shorts.
        shortData[19] = -1;
        if (type == PLAYER) {
            motion = 1;
        } else if (type == ICON) {
            layer = 2;
            bankIndex = ICON_BANK;
        } else if (type == 3 || type == 15) {
            layer = 0;
        }
    }

    // Reads the actor's /entities.lib record (after its type byte) from the open entry.
    Actor load(GameScreen screen) {
        id = GameScreen.readShort();
        x = GameScreen.readShort();
        y = GameScreen.readShort();
        byteData[0] = GameScreen.readByte();
        layer = GameScreen.readByte();
        // A 0xFF byte means none (-1), both for the bank and for the animation below.
        bankIndex = GameScreen.readByte() & 0xFF;
        if (bankIndex == 0xFF) bankIndex = -1;
        animation = GameScreen.readByte() & 0xFF;
        if (animation == 0xFF) animation = -1;
        boxWidth = GameScreen.readByte() & 0xFF;
        boxHeight = GameScreen.readByte() & 0xFF;
        flags = GameScreen.readShort();
        // Values past the ends of the arrays are read and dropped.
        int n = GameScreen.readByte() & 0xFF;
        // byteData[0] is the facing read above, so the list fills from index 1.
        for (int i = 1; i <= n; i++) {
            byte b = GameScreen.readByte();
            if (i < byteData.length) byteData[i] = b;
        }
        n = GameScreen.readByte() & 0xFF;
        for (int i = 0; i < n; i++) {
            short v = GameScreen.readShort();
            if (i < shortData.length) shortData[i] = v;
        }
        return this;
    }

    // Actors with a script id keep their state in the room snapshot.
    boolean isFixed() {
        return id > 0;
    }

    // Whether saveCellState saves this actor: fixed ones always, others (extras) when their type
    // fits the snapshot's type byte and they are not the player, shots or icons.
    boolean isSaved() {
        // && binds tighter than ||, so fixed actors are saved whatever their type.
        return saveSlot > 0 || type > 0 && type < 128 && type != SHOT && type != ICON;
    }

    // Writes the snapshot record. Fixed: u8 state; extra: u8 type, s16 id, u8 state, u8 layer,
    // u8 bank. Then both: s16 x, s16 y, u8 facing, u8 animation, s16 flags.
    void writeState(GameScreen screen) {
        // The state is clamped to 0..127 so its byte is never negative, because readState takes a
        // negative fixed slot as a removed actor. A state of 200 is saved as 127.
        int clamped = state < 0 ? 0 : state > 127 ? 127 : state;
        if (saveSlot > 0) {
            GameScreen.writeByte((byte) clamped);
        } else {
            GameScreen.writeByte((byte) type);
            GameScreen.writeShort((short) id);
            GameScreen.writeByte((byte) clamped);
            GameScreen.writeByte((byte) layer);
            // A bank of -1 goes out as byte 0xFF and comes back as -1, because readState reads it
            // signed.
            GameScreen.writeByte((byte) bankIndex);
        }
        GameScreen.writeShort((short) x);
        GameScreen.writeShort((short) y);
        GameScreen.writeByte(byteData[0]);
        GameScreen.writeByte((byte) animation);
        GameScreen.writeShort((short) flags);
    }

    // Reads back what writeState wrote (the extra's type byte is read by runScene). A fixed
    // actor whose slot holds -1 was gone when the room was left, so it leaves the list.
    Actor readState(GameScreen screen) {
        if (saveSlot > 0) {
            int saved = GameScreen.readByte();
            // A negative byte marks the actor as gone. writeState never writes one, since it
            // clamps the state at 0.
            if (saved < 0) {
                GameScreen.removeEntity(this);
                return this;
            }
            state = saved;
        } else {
            id = GameScreen.readShort();
            state = GameScreen.readByte();
            layer = GameScreen.readByte();
            bankIndex = GameScreen.readByte();
        }
        x = GameScreen.readShort();
        y = GameScreen.readShort();
        byteData[0] = GameScreen.readByte();
        animation = GameScreen.readByte();
        flags = GameScreen.readShort();
        return this;
    }

    // Marks the actor's image bank as needed by the coming sprite load.
    void requestSprites() {
        Sprite[] banks = GameScreen.sprites;
        if (bankIndex >= 0 && bankIndex < banks.length && banks[bankIndex] != null) banks[bankIndex].flags |= 64;
    }

    // Called once the room and its sprites are loaded.
    void prepare() {
        fracX = 0;
        fracY = 0;
        frame = 0;
        frameTimer = 0;
        animDone = false;
        if (type == PLAYER) {
            setPlayerState(STAND);
        }
    }

    static void prepareSprites() {
        fitFrameFlags(bankAt(1));
    }

    static void prepareExtras() {
        fitFrameFlags(bankAt(18));
    }

    // Makes every frameFlags row long enough for the longest animation of the bank.
    private static void fitFrameFlags(Sprite bank) {
        if (bank == null || bank.frames == null) return;
        // There is at least one slot, so an empty bank still leaves rows of length 1 or more. Rows
        // only grow, and a new row starts at 0.
        int longest = 1;
        for (int a = 0; a < bank.frames.length; a++) {
            longest = Math.max(longest, animLength(bank, a));
        }
        for (int row = 0; row < frameFlags.length; row++) {
            if (frameFlags[row].length < longest) frameFlags[row] = new short[longest];
        }
    }

    void update() {
        stateTimer++;
        if (styleTimer > 0) styleTimer--;
        if (type == PLAYER) {
            updatePlayer();
        } else if (type == SHOT) {
            // A removed shot returns at once, so it gets no physics or animation.
            if (!updateShot()) return;
        } else if (type == ICON) {
            y -= rise;
            // A life of 0 never runs out. Otherwise the icon leaves on the tick its life reaches
            // 0.
            if (life > 0 && --life == 0) {
                GameScreen.removeEntity(this);
                return;
            }
        } else if (parent != null) {
            // A follower whose parent has left the list goes with it.
            if (!isListed(parent)) {
                GameScreen.removeEntity(this);
                return;
            }
            x = parent.x;
            y = parent.y;
        } else if (hasGoal && motion != 0 && !frozen && !held) {
            walkToGoal();
        }
        // The player moves by keys only and gets no velocity, friction or gravity.
        if (type != PLAYER) applyPhysics();
        animate();
    }

    private void updatePlayer() {
        int keys = GameScreen.keyState;
        // pressed holds only the keys that went down since the last tick, so holding FIRE uses an
        // actor once.
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        switch (state) {
            case STAND:
            case WALK: {
                if (motion == 0 || (GameScreen.activeFlags & CONTROL_LOCK_FLAGS) != 0) {
                    playerWalking = false;
                    break;
                }
                int dx = 0;
                int dy = 0;
                int facing = byteData[0] & 3;
                boolean keepFacing = false;
                int first = -1;
                // Opposite keys cancel, so UP with DOWN stands still. With two keys held, the
                // facing stays if one of them matches it; otherwise it takes the first in up,
                // right, down, left order.
                for (int d = 0; d < 4; d++) {
                    if ((keys & keyMasks[d]) != 0) {
                        dx += dirX[d];
                        dy += dirY[d];
                        if (d == facing) keepFacing = true;
                        if (first < 0) first = d;
                    }
                }
                if (dx != 0 || dy != 0) {
                    if (!keepFacing) facing = first;
                    byteData[0] = (byte) facing;
                    // Each pressed axis moves a full WALK_SPEED, so a diagonal covers 4 px on both
                    // axes.
                    moveBy(dx * WALK_SPEED, dy * WALK_SPEED, true);
                    state = WALK;
                    loopAnimation(ANIM_WALK + facing);
                    playerWalking = true;
                } else {
                    state = STAND;
                    loopAnimation(ANIM_STAND + facing);
                    playerWalking = false;
                }
                chooseTarget();
                if ((pressed & FIRE_KEYS) != 0) useActorInFront();
                break;
            }
            case AIM:
                if (isSights(intData[4])) {
                    GameScreen.updateSights(intData[4] == 14);
                } else if (GameScreen.target == null) {
                    setPlayerState(STAND);
                } else if (intData[4] == PUSH_ITEM) {
                    GameScreen.updatePush();
                } else if ((GameScreen.activeFlags & 1 << 1) == 0) {
                    GameScreen.updateTrigger();
                }
                break;
            case RECOVER:
                // Recovery ends after the animation or after 10 ticks, whichever comes first.
                if (animDone || stateTimer > 10) setPlayerState(STAND);
                break;
            default:
                break;
        }
    }

    // Picks the nearest targetable actor in front, between minLength and maxLength away.
    private void chooseTarget() {
        Actor best = null;
        int bestDistance = Integer.MAX_VALUE;
        int facing = byteData[0] & 3;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            if (a == this || !a.visible || !isTargetable(a.type)) continue;
            int dx = a.x - x;
            int dy = a.y - y;
            int distance = Math.abs(dx) + Math.abs(dy);
            if (distance < minLength || distance > maxLength) continue;
            // A negative dot product means the actor is behind. Actors straight to the side still
            // count.
            if (dx * dirX[facing] + dy * dirY[facing] < 0) continue;
            // The comparison is strict, so on equal distance the earliest actor in the list wins.
            if (distance < bestDistance) {
                best = a;
                bestDistance = distance;
            }
        }
        Actor old = GameScreen.target;
        // Returning when the target is unchanged keeps the HUD label from being reset every tick.
        if (best == old) return;
        if (old != null) old.setHighlighted(false);
        GameScreen.target = best;
        if (best != null) best.setHighlighted(true);
        // A target with items (shortData[5]) puts its text and item mask on the HUD.
        if (best != null && best.shortData[5] != 0) {
            GameScreen.setIconLabel(best.shortData[4], best.shortData[5]);
        } else {
            GameScreen.setIconLabel(-1, 0);
        }
    }

    private static boolean isTargetable(int type) {
        return type == 2 || type == 4 || type == 6 || type == 12 || type == 22 || type == 28;
    }

    // FIRE in front of an actor with a use script runs that script.
    private void useActorInFront() {
        int facing = byteData[0] & 3;
        int px = x + dirOffsetX[facing];
        int py = y + dirOffsetY[facing];
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            // Type 12 keeps its strength in shortData[2], so that value is not taken as a use
            // script.
            if (a == this || a.shortData[2] <= 0 || a.type == 12) continue;
            // This takes actors within 20 px on both axes of the point 20 px ahead. Facing right
            // at (100, 50), that is x 101..139 and y 31..69.
            if (Math.abs(a.x - px) < 20 && Math.abs(a.y - py) < 20) {
                setAnimation(ANIM_USE + facing);
                GameScreen.spawnEffect(a.shortData[2], 0, a.layer, 0, 0);
                return;
            }
        }
    }

    // The player casts item (HUD slot) at the target; intData[4] keeps the item while aiming.
    // Items 0 and 14 are sights (GameScreen.updateSights: hold the drifting aim on the target until it
    // is caught; 14 shows the gauge), item 12 pushes the target away (GameScreen.updatePush).
    // For the others their bit becomes the weapon and GameScreen.updateTrigger runs the charge
    // and the shot; only the bits selectWeapon gives a charge window (1..256 but 16) are taken. While
    // the player aims, FIRE (held, so repeated) starts nothing new.
    void useItem(int item) {
        Actor target = GameScreen.target;
        if (type != PLAYER || state == AIM || target == null || item < 0) return;
        // Only sights, push and items 1..8 other than 4 go on; any other item is ignored.
        if (!isSights(item) && item != PUSH_ITEM && (item > 8 || item == 4)) return;
        int facing = facingTo(target.x - x, target.y - y);
        byteData[0] = (byte) facing;
        intData[4] = item;
        // The weapon, or for sights the colour of the beam the HUD draws to the aim point.
        intData[5] = isSights(item) ? 0xFFFFFF : 1 << item;
        intData[6] = target.x;
        intData[7] = target.y;
        if (isSights(item)) {
            GameScreen.startCapture();
        } else if (item == PUSH_ITEM) {
            GameScreen.startPush();
        } else {
            GameScreen.selectWeapon(1 << item);
        }
        setPlayerState(AIM);
    }

    private static boolean isSights(int item) {
        return item == 0 || item == 14;
    }

    private static int facingTo(int dx, int dy) {
        // On equal axes the vertical wins, and (0, 0) faces up.
        if (Math.abs(dx) > Math.abs(dy)) return dx > 0 ? 1 : 3;
        return dy > 0 ? 2 : 0;
    }

    // Returns false when the shot is gone.
    private boolean updateShot() {
        // Once the parent has left the list, the shot flies on to its last goal.
        boolean homing = parent != null && isListed(parent);
        if (homing) {
            goalX = parent.x;
            goalY = parent.y;
        }
        int dx = goalX - x;
        int dy = goalY - y;
        int distance = GameScreen.integerSqrt(dx * dx + dy * dy);
        int step = Math.max(4, speed);
        // Arrival is taken within one step, which keeps distance above zero for the divisions
        // below, since step is at least 4.
        if (distance <= Math.max(step, range)) {
            // A shot homing on a creature (type 12) takes its charged power off the creature's
            // health (shortData[11], script property 103).
            if (homing && parent.type == 12) parent.shortData[11] -= speed;
            GameScreen.removeEntity(this);
            return false;
        }
        // The shot moves step px along the line, truncated. For dx 30, dy 40, distance 50 and step
        // 10 that gives +6 and +8.
        x += dx * step / distance;
        y += dy * step / distance;
        travel += step;
        // The height follows a parabola of top lift over the distance flown so far.
        int total = travel + distance;
        // The height is startZ plus 4 * lift * t * (1 - t), with t = travel / total, and the shift
        // applies to the whole sum. With lift 20, travel 50 and distance 50: 4*20*50/100 = 40,
        // then 40*50/100 = 20 px above startZ.
        intData[2] = startZ + 4 * lift * travel / total * distance / total << 6;
        return true;
    }

    private void walkToGoal() {
        int dx = goalX - x;
        int dy = goalY - y;
        // walkSpeed is in 1/64 px, so 2 << 6 walks 2 px a tick, and anything under 64 still moves
        // 1 px.
        int step = Math.max(1, walkSpeed >> 6);
        // The actor snaps onto the goal once it is within one step on both axes, so it never
        // swings around it.
        if (Math.abs(dx) <= step && Math.abs(dy) <= step) {
            x = goalX;
            y = goalY;
            hasGoal = false;
            return;
        }
        byteData[0] = (byte) facingTo(dx, dy);
        int mx = dx > step ? step : dx < -step ? -step : dx;
        int my = dy > step ? step : dy < -step ? -step : dy;
        // Material 15 walks through walls.
        moveBy(mx << 6, my << 6, byteData[1] != 15);
    }

    // Velocity with friction, gravity on the height, the ground at height 0.
    private void applyPhysics() {
        int[] d = intData;
        // An actor resting on the ground with no velocity and no gravity skips the update.
        if (d[2] == 0 && d[3] == 0 && d[4] == 0 && d[5] == 0 && d[9] == 0) return;
        int vx = towardZero(d[3], d[6]);
        int vy = towardZero(d[4], d[7]);
        // Gravity is added after friction. A positive vz lowers the height.
        int vz = towardZero(d[5], d[8]) + d[9];
        if (vx != 0 || vy != 0) moveBy(vx, vy, byteData[1] != 15);
        d[2] -= vz;
        if (d[2] <= 0) {
            d[2] = 0;
            // Landing zeroes a falling velocity; an upward one is kept.
            if (vz > 0) vz = 0;
        }
        d[3] = vx;
        d[4] = vy;
        d[5] = vz;
    }

    private static int towardZero(int v, int amount) {
        // Friction stops at zero and never reverses the sign.
        return v > 0 ? Math.max(0, v - amount) : Math.min(0, v + amount);
    }

    // Moves by (dx, dy) in 1/64 px, through the collision grid and the other actors' boxes.
    private void moveBy(int dx, int dy, boolean collide) {
        int fromX = (x << 6) + fracX;
        int fromY = (y << 6) + fracY;
        int toX = fromX + dx;
        int toY = fromY + dy;
        if (collide) {
            // mover makes getBounds skip this actor's own box while adjustMove runs. The result
            // comes back through GameScreen.moveEndX and moveEndY.
            mover = this;
            GameScreen.adjustMove(fromX, fromY, toX, toY);
            mover = null;
            toX = GameScreen.moveEndX;
            toY = GameScreen.moveEndY;
        }
        // The shift floors and the mask keeps 0..63, so negative positions split consistently: -1
        // gives x -1 and fraction 63.
        x = toX >> 6;
        y = toY >> 6;
        fracX = toX & 63;
        fracY = toY & 63;
    }

    private void animate() {
        Sprite bank = bankAt(bankIndex);
        if (bank == null || animation < 0) {
            animDone = true;
            return;
        }
        if (++frameTimer < FRAME_TICKS) return;
        frameTimer = 0;
        // animDone stays true after the first pass; only setAnimation clears it.
        if (++frame >= animLength(bank, animation)) {
            frame = 0;
            animDone = true;
        }
    }

    private static boolean isListed(Actor a) {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i] == a) return true;
        }
        return false;
    }

    // A loaded bank, or null.
    private static Sprite bankAt(int index) {
        Sprite[] banks = GameScreen.sprites;
        if (banks == null || index < 0 || index >= banks.length) return null;
        Sprite bank = banks[index];
        // Flag 128 marks a loaded bank. A bank that is only requested (flag 64) counts as missing.
        if (bank == null || (bank.flags & 128) == 0) return null;
        return bank;
    }

    // Animation a runs in frameIds from frames[a] up to frames[a + 1] (or the end).
    private static int animLength(Sprite bank, int a) {
        short[] starts = bank.frames;
        if (starts == null || bank.frameIds == null || a < 0 || a >= starts.length) return 1;
        // The last animation runs to the end of frameIds. Frames {0, 4, 9} with 12 ids give
        // lengths 4, 5 and 3.
        int end = a + 1 < starts.length ? starts[a + 1] : bank.frameIds.length;
        return Math.max(1, end - starts[a]);
    }

    // Draws the current frame (g may be null when baking into the tile ring; the bank draws to
    // the graphics it is bound to).
    void draw(Graphics g) {
        if (!visible) return;
        // The actor blinks with a period of 4 ticks, shown for two and hidden for two, until
        // styleTimer runs out.
        if (style != 0 && styleTimer > 0 && (styleTimer & 2) != 0) return;
        int sx = x - GameScreen.scrollOffsetX;
        int sy = y - GameScreen.scrollOffsetY;
        if (highlighted && g != null) {
            g.setColor(0xFFFF00);
            g.drawArc(sx - 14, sy - 5, 28, 10, 0, 360);
        }
        Sprite bank = bankAt(bankIndex);
        if (bank != null && bank.frames != null && bank.frameIds != null
                && animation >= 0 && animation < bank.frames.length) {
            int index = bank.frames[animation] + frame;
            if (index >= 0 && index < bank.frameIds.length) {
                // The frame is drawn raised by the height, and its id is taken as its low byte,
                // unsigned.
                bank.drawFrame(bank.frameIds[index] & 0xFF, sx, sy - getHeight(), transform);
            }
        }
        if (linkedValue != Integer.MIN_VALUE && g != null) {
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(linkedValue), sx, sy, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Strength bar above a creature (shortData[2], full at 100).
    void drawInfoBar(Graphics g) {
        int sx = x - GameScreen.scrollOffsetX - 12;
        int sy = y - GameScreen.scrollOffsetY - boxTop() - 8;
        // Strength 50 fills 12 of the 24 px. Values outside 0..100 are clamped.
        int fill = Math.max(0, Math.min(24, shortData[2] * 24 / 100));
        g.setColor(0x000000);
        g.fillRect(sx, sy, 26, 5);
        g.setColor(0x00FF00);
        g.fillRect(sx + 1, sy + 1, fill, 3);
    }

    // Square left of the bar: yellow for the current target.
    void drawInfoIcon(Graphics g) {
        int sx = x - GameScreen.scrollOffsetX - 20;
        int sy = y - GameScreen.scrollOffsetY - boxTop() - 9;
        g.setColor(this == GameScreen.target ? 0xFFFF00 : 0xFFFFFF);
        g.fillRect(sx, sy, 6, 6);
    }

    // Ring under the player in battle view.
    void drawFocus(Graphics g) {
        int sx = x - GameScreen.scrollOffsetX;
        int sy = y - GameScreen.scrollOffsetY;
        g.setColor(0x00FFFF);
        g.drawArc(sx - 16, sy - 6, 32, 12, 0, 360);
    }

    private int boxTop() {
        return (boxHeight > 0 ? boxHeight : 40) + getHeight();
    }

    // Solid box {left, top, right, bottom}: w wide centred on x, h tall with y as its last row
    // (the bottom is exclusive, so y + 1), so a walker on the same foot line is stopped too;
    // null when not solid, hidden, or the actor being moved.
    int[] getBounds() {
        if (boxWidth == 0 || boxHeight == 0 || !visible || this == mover) return null;
        return box(bounds, boxWidth, boxHeight, 0);
    }

    // Hit box (the solid box, or 20 x 40); raised lifts it by the height.
    int[] getHitBounds(boolean raised) {
        if (!visible) return null;
        int w = boxWidth > 0 ? boxWidth : 20;
        int h = boxHeight > 0 ? boxHeight : 40;
        return box(hitBounds, w, h, raised ? getHeight() : 0);
    }

    private int[] box(int[] r, int w, int h, int z) {
        r[0] = x - (w >> 1);
        // The bottom is exclusive. With w 20 and h 10 at (100, 50) this gives {90, 41, 110, 51}.
        r[1] = y + 1 - h - z;
        r[2] = r[0] + w;
        r[3] = y + 1 - z;
        return r;
    }

    void setAnimation(int a) {
        animation = a;
        frame = 0;
        frameTimer = 0;
        animDone = false;
    }

    private void loopAnimation(int a) {
        // Only a new animation restarts, so walking on does not reset the frame every tick.
        if (animation != a) setAnimation(a);
    }

    // True once the current animation has played through and no walk is pending.
    boolean isFinished() {
        return animDone && !hasGoal;
    }

    // Sets the state through the setter of the actor's type.
    void setAction(int value) {
        switch (type) {
            case 0: setPlayerState(value); break;
            case 2: setStateForType2(value); break;
            case 4: setStateForType4(value); break;
            case 9: setStateForType9(value); break;
            case 12: setStateForType12(value); break;
            case 17: setStateForType17(value); break;
            case 23: setStateForType23(value); break;
            case 24: setStateForType24(value); break;
            case 26: setStateForType26(value); break;
            default:
                state = value;
                stateTimer = 0;
        }
    }

    // 0 stand (control on), 1 walk, 3 aim, 4 recover (back to 0 after the animation).
    void setPlayerState(int value) {
        state = value;
        stateTimer = 0;
        int facing = byteData[0] & 3;
        if (value == STAND) {
            // Standing gives key control back (motion 1), even after setMotion(0).
            motion = 1;
            setAnimation(ANIM_STAND + facing);
        } else if (value == AIM) {
            setAnimation(ANIM_USE + facing);
        }
    }

    // Objects whose animations follow their states: state n shows animation n when the bank has
    // it. Behaviour per type beyond that is not written yet.
    private void enterState(int value) {
        state = value;
        stateTimer = 0;
        Sprite bank = bankAt(bankIndex);
        // States without an animation in the bank keep the current one.
        if (bank != null && bank.frames != null && value >= 0 && value < bank.frames.length) {
            setAnimation(value);
        }
    }

    void setStateForType2(int value) {
        enterState(value);
    }

    void setStateForType4(int value) {
        enterState(value);
    }

    void setStateForType9(int value) {
        enterState(value);
    }

    void setStateForType12(int value) {
        enterState(value);
    }

    void setStateForType17(int value) {
        enterState(value);
    }

    void setStateForType23(int value) {
        enterState(value);
    }

    void setStateForType24(int value) {
        enterState(value);
    }

    void setStateForType26(int value) {
        enterState(value);
    }

    // Places the actor (room entry, restore) facing dir; the player gets control back.
    void setPosition(int x, int y, int dir) {
        moveTo(x, y);
        byteData[0] = (byte) dir;
        if (type == PLAYER) setPlayerState(STAND);
    }

    // Puts the actor at (x, y) at once and drops any walk goal.
    void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
        fracX = 0;
        fracY = 0;
        hasGoal = false;
    }

    void placeAt(int x, int y, int height) {
        moveTo(x, y);
        setHeight(height);
    }

    // Walk goal (type 12 targets of script op 135).
    void setTarget(int x, int y) {
        goalX = x;
        goalY = y;
        hasGoal = true;
        // Motion 1 is set because update walks only when motion is not 0.
        motion = 1;
    }

    int getHeight() {
        return intData[2] >> 6;
    }

    void setHeight(int height) {
        intData[2] = height << 6;
    }

    int getFacing() {
        return byteData[0];
    }

    // mode 0: no own motion (physics only), 1: walks or takes key control.
    void setMotion(int mode) {
        motion = mode;
        // Only the ground velocity is cleared; the height and the vertical velocity stay.
        hasGoal = false;
        intData[3] = 0;
        intData[4] = 0;
        if (type == PLAYER && mode == 0) {
            state = STAND;
            setAnimation(ANIM_STAND + (byteData[0] & 3));
        }
    }

    // As setMotion(mode), with the walk speed in 1/64 px a tick.
    void setMotion(int mode, int walkSpeed) {
        setMotion(mode);
        this.walkSpeed = walkSpeed;
    }

    void setFrozen(int value) {
        frozen = value != 0;
    }

    void setShootFlag(int value) {
        canShoot = value != 0;
    }

    void setHeld(boolean held) {
        this.held = held;
    }

    void setHighlighted(boolean on) {
        highlighted = on;
    }

    void setVisible(boolean on) {
        visible = on;
    }

    // Cards (type 27): the back is animation 0, a bomb (shortData[2] == 0) animation 1, the face
    // of pair p animation 2 + p.
    void setRevealed(boolean on) {
        if (!on) {
            setAnimation(0);
        } else {
            setAnimation(shortData[2] == 0 ? 1 : 2 + shortData[1]);
        }
    }

    // Blinks for duration ms (variant 0 = no blink); a tick is 83 ms.
    void setBlink(short variant, short durationMs) {
        style = variant;
        // Ticks are whole numbers: 1000 ms gives 12, and under 83 ms gives 0, so no blink.
        styleTimer = durationMs / 83;
    }

    // Targeting range of the player, in px (Manhattan).
    void setMaxLength(int length) {
        maxLength = length;
    }

    void setMinLength(int length) {
        minLength = length;
    }

    // A number shown under an icon.
    void setLinkedValue(int value) {
        linkedValue = value;
    }

    boolean isNear(int px, int py) {
        // This uses Manhattan distance under 32: an offset of (10, 20) is near, (16, 16) is not.
        return Math.abs(x - px) + Math.abs(y - py) < 32;
    }

    // Whether other lies on the facing side (or within 8 px) with no wall between.
    boolean canReach(Actor other, int facing) {
        int dx = other.x - x;
        int dy = other.y - y;
        int f = facing & 3;
        // Within 8 px, an actor counts as in front whatever the facing.
        if (Math.abs(dx) + Math.abs(dy) >= 8 && dx * dirX[f] + dy * dirY[f] < 0) return false;
        return !GameScreen.isLineBlocked(x, y, other.x, other.y, 1);
    }

    // Whether the map line from (x, y) to target is free (mode 0 tests wall bit 1, else the
    // mode is the mask).
    static boolean isPathClear(Actor target, int x, int y, int mode) {
        return !GameScreen.isLineBlocked(x, y, target.x, target.y, mode == 0 ? 1 : mode);
    }

    // Follows parent (type 200 companions); leaves when the parent is gone.
    void attachTo(Actor parent) {
        this.parent = parent;
        x = parent.x;
        y = parent.y;
        layer = parent.layer;
    }

    // A shot that homes on this actor.
    void addHomingShot(Actor child) {
        child.parent = this;
    }

    // Icon (type 13): at (x, y), rising rise px a tick, for life ticks, showing animation anim;
    // anchor is the bank's business.
    void initEffect(int x, int y, int rise, int life, int anim, int anchor) {
        moveTo(x, y);
        // y drops by rise each tick, so a positive rise moves the icon up the screen.
        this.rise = rise;
        this.life = life;
        layer = 2;
        setAnimation(anim);
    }

    // Marker (type 200): bank and animation.
    void initMarker(int bank, int anim) {
        bankIndex = bank;
        layer = 2;
        setAnimation(anim);
    }

    // Shot (type 11) from (x, y) at height z toward (tx, ty): arrives within range, owned by
    // ownerId, flies speed px a tick on an arc of top lift.
    void initShot(int shotType, int x, int y, int z, int tx, int ty, int range, int ownerId,
            int speed, int lift) {
        moveTo(x, y);
        byteData[2] = (byte) shotType;
        startZ = z;
        setHeight(z);
        goalX = tx;
        goalY = ty;
        this.range = range;
        shortData[0] = (short) ownerId;
        this.speed = speed;
        this.lift = lift;
        layer = 1;
    }
}
