package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game as the phone does, in MicroEmulator's headless runner, and reads the
 * game's static state. The emulator loads the game in its own class loader, so the game's classes are
 * reached by reflection through the running MIDlet.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** Starts the MIDlet with the app properties of hphbp.jad, plus the given extra JAD file lines. */
    static Phone start(String... extraProperties) throws Exception {
        java.io.File jad = java.io.File.createTempFile("hphbp", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("hphbp.jad")), "UTF-8"));
        for (String line : extraProperties) {
            text.append(line).append('\n');
        }
        java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad", jad.getPath(),
                "--resizableDevice", "240", "320", "com.ea.hphbp.HPHBP_MIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("com.ea.hphbp.HPHBP_MIDlet")) {
                return new Phone(midlet.getClass().getClassLoader());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    /** A static field, as "Type.field" or "field" of GameScreen. */
    Object get(String name) throws Exception {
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

    /** Calls a static method of GameScreen whose parameters are all int (or none). */
    Object call(String method, int... args) throws Exception {
        for (Method m : type("GameScreen").getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Object[] boxed = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    boxed[i] = args[i];
                }
                return m.invoke(null, boxed);
            }
        }
        throw new NoSuchMethodException(method);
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
        Method m = type("GameScreen").getDeclaredMethod(event, int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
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
}
