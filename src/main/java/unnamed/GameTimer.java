package unnamed;

import javax.microedition.lcdui.Graphics;

// The screen behind main-menu item 225 (state 22): a full-screen roll of text lines, driven one
// tick at a time. The game sees only this face; ScreenGameTimer does the work.
abstract class GameTimer {
    /** Reads the roll's lines and unlock key sequence (init.lib entry 1). */
    abstract void loadData(byte[] data);

    /** Takes the five font handles the line records name by slot (0..4). */
    abstract void setFonts(Object[] fonts);

    /** True once there are lines to show and the unlock sequence (if any) has been typed. */
    abstract boolean isEnabled();

    /** Rewinds the roll to its start, reloading the lines' texts in the current language. */
    abstract void reset();

    /** True while the roll is still running (not scrolled off, not skipped by a key). */
    abstract boolean hasNext();

    /** Advances the roll by one tick. */
    abstract void next();

    /**
     * Paints the roll at its current scroll position over the whole area given to the screen.
     */
    abstract void draw(Graphics g);

    /** A raw key code: ends a running roll, otherwise counts toward the unlock sequence. */
    abstract void handleKey(int rawKeyCode);
}
