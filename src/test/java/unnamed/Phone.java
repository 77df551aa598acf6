package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: starts the game as the phone does, in MicroEmulator's headless runner, and reads the
 * game's static state. The emulator loads the game in its own class loader, so the game's classes are
 * reached by reflection through the running MIDlet.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** How the headless runner reports a platformRequest: an info message with this text and the URL. */
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    /** The URLs asked for by platformRequest since the last start, oldest first. */
    private static final java.util.List<String> requests = new java.util.Vector<String>();

    static {
        // Registered once for all Phones, in the static initializer, so it collects every
        // platformRequest message, whichever MIDlet sent it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable error) {
                if (text != null && text.startsWith(REQUEST)) {
                    requests.add(text.substring(REQUEST.length()));
                }
            }
        });
    }

    private final MIDlet midlet;
    private final ClassLoader loader;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet with the app properties of hphbp.jad, plus the given extra JAD file lines. */
    static Phone start(String... extraProperties) throws Exception {
        // A temporary copy, so hphbp.jad itself is never changed. The extra lines are appended to
        // the end, so hphbp.jad must end with a newline, or the first extra line runs onto its
        // last line.
        java.io.File jad = java.io.File.createTempFile("hphbp", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("hphbp.jad")), "UTF-8"));
        for (String line : extraProperties) {
            text.append(line).append('\n');
        }
        java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        // Kept so that a MIDlet left running by an earlier start is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Cleared before the launch, so URLs from an earlier MIDlet are dropped and none of the
        // new one's are lost.
        requests.clear();
        // The game's classes and data, beside this test's own compiled classes.
        java.io.File classes = new java.io.File(new java.io.File(
                Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "classes");
        Headless.main(new String[] {"--appclasspath", classes.getPath(), "--propertiesjad", jad.getPath(),
                "--resizableDevice", "240", "320", "com.ea.hphbp.HPHBP_MIDlet"});
        // Polls every 20 ms for up to 20 s until the emulator reports a new MIDlet of the game's
        // class.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Compared by name, not with instanceof: the game's class comes from the emulator's
            // loader, so a class literal here would be a different class.
            if (midlet != null && midlet != before && midlet.getClass().getName().equals("com.ea.hphbp.HPHBP_MIDlet")) {
                return new Phone(midlet);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Class<?> type(String name) throws Exception {
        // A name without a dot is a class of package unnamed, so "GameScreen" becomes
        // "unnamed.GameScreen". Initializing it gives static fields their starting values.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    /** A static field, as "Type.field" or "field" of GameScreen. */
    Object get(String name) throws Exception {
        // With no dot, dot is -1 and substring(0) is the whole name. lastIndexOf lets a qualified
        // type like "a.b.Type.field" split before the field.
        int dot = name.lastIndexOf('.');
        Field f = type(dot < 0 ? "GameScreen" : name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        int dot = name.lastIndexOf('.');
        Field f = type(dot < 0 ? "GameScreen" : name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method, as "Type.method" or "method" of GameScreen, chosen by its argument count. */
    Object call(String name, Object... args) throws Exception {
        int dot = name.lastIndexOf('.');
        for (Method m : type(dot < 0 ? "GameScreen" : name.substring(0, dot)).getDeclaredMethods()) {
            // The first method with this name and argument count wins; overloads with the same
            // count are not told apart.
            if (m.getName().equals(name.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // A method handle, because repeated reflective calls make Java generate accessor
                // classes that the emulator's class loader cannot reach.
                try {
                    // Static, so there is no receiver. Boxed arguments such as Integer are unboxed
                    // to int parameters, and a primitive result comes back boxed.
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Throwable t) {
                    // Any Throwable from the game, errors included, reaches the caller wrapped in
                    // an Exception.
                    throw new Exception(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of a game object (an Actor, the gameTimer …). */
    static Object value(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    static int intValue(Object object, String name) throws Exception {
        return ((Number) value(object, name)).intValue();
    }

    static void setInt(Object object, String name, int value) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(object, value);
    }

    /** The text a Label holds. */
    static String text(Object label) throws Exception {
        Field chars = label.getClass().getDeclaredField("chars");
        Field length = label.getClass().getDeclaredField("length");
        chars.setAccessible(true);
        length.setAccessible(true);
        // Only the first length chars are the text; the array may be longer.
        return new String((char[]) chars.get(label), 0, length.getInt(label));
    }

    /** Presses and releases a key on the canvas, as the phone's key events do, and lets a few ticks pass. */
    void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(250);
        key("keyReleased", keyCode);
        Thread.sleep(250);
    }

    void key(String event, int keyCode) throws Exception {
        Object canvas = get("activeCanvas");
        // Looked up on GameScreen, so activeCanvas must be a GameScreen.
        Method m = type("GameScreen").getDeclaredMethod(event, int.class);
        m.setAccessible(true);
        try {
            java.lang.invoke.MethodHandles.lookup().unreflect(m).invoke(canvas, keyCode);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    /** The canvas as drawn last, as ARGB pixels of its width and height: {width, height, pixels...}. */
    int[] screen() throws Exception {
        Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) f.get(get("activeCanvas"));
        int w = image.getWidth(), h = image.getHeight();
        // Two header ints, then w * h pixels row by row; 240 x 320 gives 76,802 ints.
        int[] out = new int[2 + w * h];
        out[0] = w;
        out[1] = h;
        image.getRGB(out, 2, w, 0, 0, w, h);
        return out;
    }

    /** Saves the canvas to a PNG file, for a person to look at. */
    void saveScreen(String path) throws Exception {
        int[] s = screen();
        // TYPE_INT_RGB drops the alpha byte of each pixel.
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(s[0], s[1], java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Offset 2 skips the width and height.
        out.setRGB(0, 0, s[0], s[1], s, 2, s[0]);
        javax.imageio.ImageIO.write(out, "png", new java.io.File(path));
    }

    /**
     * Answers the start screens as a player does: English on the language screen, FIRE at the wait,
     * then the sound prompt's soft key.
     */
    Phone toTheMainMenu(int soundAnswer) throws Exception {
        waitForState(4, 60000);
        // At most two UPs, so English must be at most two rows above the starting row.
        for (int i = 0; i < 2 && getInt("menuIndex") != 0; i++) {
            press(UP);
        }
        press(FIRE);
        waitForState(3, 60000);
        press(FIRE);
        waitForState(6, 5000);
        press(soundAnswer);
        waitForState(7, 30000);
        return this;
    }

    /** Waits until the game is in the given state; fails after the timeout. */
    void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt("currentState") == state) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("state " + state + " not reached; the game is in state " + getInt("currentState"));
    }

    /** Waits for the game to ask the phone to open a URL (MIDlet.platformRequest); returns the URL. */
    String waitForPlatformRequest(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The list is checked before the deadline, so a URL already queued is returned even with a
        // timeout of 0.
        while (requests.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no platformRequest");
            }
            Thread.sleep(20);
        }
        // Oldest first, and each URL is returned only once.
        return requests.remove(0);
    }

    /** Whether the MIDlet has ended (notifyDestroyed): the emulator has dropped its context. */
    boolean ended() {
        // Checks the MIDlet this Phone started, not whichever is current.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Waits until the MIDlet has ended; fails after the timeout. */
    void waitForEnd(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!ended()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not end; the game is in state " + getInt("currentState"));
            }
            Thread.sleep(20);
        }
    }

    /** Hides (false) or shows (true) the canvas, as the phone does when another screen covers it. */
    void showCanvas(boolean shown) throws Exception {
        // These methods are protected in Canvas, hence the lookup there and setAccessible.
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(shown ? "showNotify" : "hideNotify");
        m.setAccessible(true);
        m.invoke(get("activeCanvas"));
    }
}
