package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Updatable, Runnable, ScreenSize {
    private static boolean paused = false;
    private static int elapsedTicks;
    static int keyState;
    private static int heldKeys;
    private static int activeKeys;
    private static int previousCursorY;
    private static int menuState;
    private static int cursorX;
    private static int cursorY;
    private static int delayTicks;
    private static boolean needsRedraw;
    private static long lastFrameTime;
    private static int stateStep;
    private static int currentState;
    private static int frameCounter;
    private static boolean dirty = false;
    private static Graphics graphics;
    private static boolean drawing;
    private static long timestamp = 0L;
    private static int storedValue;
    private static int extraValue;
    static Timer[] sprites2;
    static int spriteCount;
    private static int hintCount;
    private static int hpMax;
    private static int[] altControlY;
    private static int baseIndex;
    private static short[][] levelLayouts;
    static Sprite[] sprites;
    private static int cacheWeight;
    private static int resourceIndex;
    private static int resourceStep;
    private static int groupMask;
    private static int pendingCount;
    static int levelIndex2;
    private static int drawLayer;

    public final void run() {
        setState(0);
        Sprite.count++;
        Timer.count++;
        needsRedraw = false;
        lastFrameTime = System.currentTimeMillis();
        while (true) {
            Thread.yield();
            long l;
            if (!paused) {
                l = System.currentTimeMillis();
                elapsedTicks = (int) (l - lastFrameTime);
                lastFrameTime = l;
                if (delayTicks > 0) {
                    delayTicks--;
                }
                
                // Newly pressed keys, plus held keys that are flagged for repeat
                final int previousKeys = keyState;
                // Release bits are cleared before press bits are set, so a key pressed and
                // released within one frame still reads as down for this frame.
                keyState = (keyState & ~cursorY) | menuState;
                // Bits that went from up to down since the previous frame.
                heldKeys = keyState & ~previousKeys;
                activeKeys = heldKeys | keyState & cursorX;
                previousCursorY = cursorY;
                // Only releases of keys also pressed this frame are kept, so they take effect on
                // the next frame.
                cursorY &= menuState;
                menuState = 0;
                cursorX = 0;
                drawing = false;
                // update runs again for as long as it leaves dirty set, all before anything is
                // drawn.
                do {
                    update();
                } while (dirty);
                drawing = true;
                GameScreen.renderScreen(getGraphics());
                flushGraphics();
                // Outside states 0 and 5, wait until at least 83 ms have passed since the frame started
                if (currentState != 0 && currentState != 5) {
                    try {
                        while (true) {
                            long l2 = System.currentTimeMillis();
                            long l3 = l2 - l;
                            // A negative difference means the clock went backwards; stopping then
                            // avoids an endless wait.
                            if (l3 < 0L || l3 >= 83L) {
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
                final Sprite sprt;
                if (state == 1) {
                    (sprt = sprites[0]).load("/logo.png");
                    frameCounter = 3000;
                } else {
                    sprt = sprites[1];
                    frameCounter = 3000;
                }
                GameScreen.clearBuffer2();
                Sprite.paintAll(GameScreen.graphics);
                sprt.draw(0, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, 0);
                break;
            case 23:
                resetState();
                break;
            case 11:
                GameScreen.clearBuffer2();
                hintCount = 0;
                hpMax = 100;
                break;
            case 5:
                GameScreen.clearBuffer2();
                Sprite.paintAll(GameScreen.graphics);
                sprites[80].drawAt(0, 0, 0, 0, 0);
                sprites[79].draw(0, 0, 0, 0);
                // A negative baseIndex draws frame 0; otherwise frame baseIndex + 1.
                sprites[79].draw(baseIndex >= 0 ? baseIndex + 1 : 0, 0, 0, 0);
                frameCounter = 3000;
                sprites[80].reset();
                resourceStep = 0;
                resourceIndex = 0;
                cacheWeight = 0;
                pendingCount = 0;
                groupMask = 0;
                for (int i = 0; i < 81; ++i) {
                    Sprite spr;
                    if ((spr = sprites[i]) != null) {
                        final Sprite sprite = spr;
                        // -65 is ~64, so this clears only bit 64 and leaves the other flags.
                        sprite.flags &= -65;
                    }
                }
                for (int i = 0; i < 81; ++i) {
                    Sprite spr;
                    if ((spr = sprites[i]) != null) {
                        final Sprite sprite2 = spr;
                        sprite2.flags |= 64;
                    }
                }
                if (GameScreen.drawLayer >= 0) {
                    // Unlike the loops above, this has no null check, so sprites[drawLayer] must
                    // exist.
                    final Sprite sprite3 = sprites[GameScreen.drawLayer];
                    sprite3.flags |= 64;
                }
                if (GameScreen.sprites2 != null) {
                    for (int i = 0; i < spriteCount; ++i) {
                        sprites2[i].c();
                    }
                }
                if ((sprites[11].flags & 64) != 0 || (sprites[36].flags & 64) != 0) {
                    final Sprite sprite4 = sprites[41];
                    sprite4.flags |= 64;
                }
                if (GameScreen.levelIndex2 == 7) {
                    final Sprite sprite5 = sprites[79];
                    sprite5.flags |= 64;
                }
                for (int i = 0; i < GameScreen.levelLayouts.length; ++i) {
                    final short[] sequence = GameScreen.levelLayouts[i];
                    // Entries are pairs and only the second of each pair is read, as a sprite
                    // index that must point to a non-null sprite.
                    for (int j = 0; j < sequence.length; j += 2) {
                        final Sprite sprite7;
                        if (((sprite7 = sprites[sequence[j + 1]]).flags & 64) == 0) {
                            if ((sprite7.flags & 128) != 0) {
                                sprite7.reset();
                            }
                        } else if ((sprite7.flags & 128) == 0) {
                            // Java masks the shift count to 0–31, so levelLayouts needs at most 32
                            // groups or group bits would repeat.
                            if ((groupMask & 1 << i) == 0) {
                                groupMask |= 1 << i;
                                // Each group that has such a sprite adds 2 once, and each sprite
                                // adds 1: two sprites in group 0 and one in group 3 give 2+2+2+1 =
                                // 7.
                                cacheWeight += 2;
                            }
                            ++cacheWeight;
                        }
                    }
                }
                hpMax = 0;
                // With cacheWeight 7 this gives hpMax 11.
                hpMax = cacheWeight + 4;
                break;
            case 26:
                // currentState still holds the previous state here, since it is assigned only
                // after the switch.
                if (currentState == 14 || currentState == 13) {
                    releaseMemory();
                }
                GameScreen.vibrateFor(5, true);
                break;
        }
        currentState = state;
        stateStep = -1;
    }
}
