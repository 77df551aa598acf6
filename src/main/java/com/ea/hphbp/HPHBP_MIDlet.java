package com.ea.hphbp;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

// The MIDlet the phone starts: it builds the game canvas once and hands the lifecycle calls to it.
public final class HPHBP_MIDlet extends MIDlet {
    /**
     * Set in the constructor, so it holds the MIDlet the phone created.
     */
    public static HPHBP_MIDlet instance;
    private GameScreen screen;

    public HPHBP_MIDlet() {
        instance = this;
    }

    protected void startApp() {
        // The first start builds the canvas, which makes itself current and starts the game
        // thread; a start after a pause only shows it again.
        if (screen == null) {
            screen = new GameScreen();
        } else {
            screen.refreshDisplay();
        }
    }

    protected void pauseApp() {
        // The pause call is static, so it can run even before startApp has built the canvas.
        GameScreen.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
