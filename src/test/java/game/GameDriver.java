package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import core.engine.ui.Display2;

/** Starts game.STA in MicroEmulator's headless device, in this JVM, and drives it with key presses. */
public class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    private static Method pressed, released;
    /** MicroEmulator's record store: "memory", or "file" (under user.home) to keep it across JVMs. */
    static String rms = "memory";

    /** Starts the MIDlet once per JVM and waits for the title menu. */
    static synchronized void start() throws Exception {
        if (pressed != null) {
            return;
        }
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                errors.write(b);
                err.write(b);
            }
        }, true));
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "game.STA",
                "--propertiesjad", "src/main/resources/STA.jad" });
        pressed = Display2.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
        released = Display2.class.getDeclaredMethod("keyReleased", new Class[] { int.class });
        pressed.setAccessible(true);
        released.setAccessible(true);
        waitForTitle();
        errors.reset();
    }

    /** Waits for the title menu to take keys: screen 2 once its opening animation (sceneTimer > 16) is over. */
    static void waitForTitle() throws InterruptedException {
        waitFor("title menu", new Condition() {
            public boolean holds() {
                try {
                    return MainGame.currentScreen == 2 && getInt("sceneTimer") > 16;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 20 s for the condition, failing with what was awaited. */
    static void waitFor(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + MainGame.currentScreen
                        + ", state " + StoryScreen.currentState + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the screen, then a frame, so that its enter hooks have run too. */
    static void waitForScreen(final int screen) throws InterruptedException {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return MainGame.currentScreen == screen;
            }
        });
        frames(1);
    }

    /** Waits for the StoryScreen state, then a frame, so that its entry step has run too. */
    static void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return StoryScreen.currentState == state;
            }
        });
        frames(1);
    }

    /** Lets about n frames of the game loop pass. */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 90L);
    }

    /** Holds a key down for about n frames, then releases it and lets two frames pass. */
    static void hold(int key, int n) throws Exception {
        key(true, key);
        frames(n);
        key(false, key);
        frames(2);
    }

    /** Presses (down true) or releases a key, for a state that lasts only while the key is held. */
    static void key(boolean down, int key) throws Exception {
        (down ? pressed : released).invoke(STA.gameCanvas, new Object[] { new Integer(key) });
    }

    /** A single press, read by one frame. */
    static void press(int key) throws Exception {
        hold(key, 1);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** The running MainGame (the platform's and the billing service's listener). */
    static MainGame game() throws Exception {
        return (MainGame) field(STA.gameCanvas, "game");
    }

    /** A MainGame field, static or of the running game, read whatever its access. */
    static Object get(String name) throws Exception {
        return field(game(), name);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** A field of an object (or a static one, given the class), whatever its access. */
    static Object field(Object o, String name) throws Exception {
        return declared(o, name).get(o instanceof Class ? null : o);
    }

    /** Sets a field of an object (or a static one, given the class), whatever its access. */
    static void setField(Object o, String name, Object value) throws Exception {
        declared(o, name).set(o instanceof Class ? null : o, value);
    }

    private static java.lang.reflect.Field declared(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int intField(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    static boolean flag(Object o, String name) throws Exception {
        return ((Boolean) field(o, name)).booleanValue();
    }

    /** What the game printed to System.err since the title menu first showed, e.g. exceptions the loop caught. */
    static String errors() {
        return errors.toString();
    }
}
