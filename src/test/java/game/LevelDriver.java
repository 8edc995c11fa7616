package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Enters a level from the world map and reads the scene's private fields. */
public class LevelDriver extends GameDriver {

    /** From the map with the level chosen: 5 enters; the loading bar fills, then any key starts. */
    static void enterLevel(int screen) throws Exception {
        press(FIRE);
        waitForScreen(screen);
        assertTrue(MainGame.coinTarget < 60);
        waitFor("loading bar", new Condition() {
            public boolean holds() {
                return MainGame.coinTarget >= 60;
            }
        });
        frames(3);
        assertFalse(ImageRes.isReady());
        press(FIRE);
        assertTrue(ImageRes.isReady());
    }

    /** Calls Display2's keyPressed or keyReleased, to check a state that lasts only while a key is held. */
    static void key(String method, int key) throws Exception {
        java.lang.reflect.Method m = core.engine.ui.Display2.class.getDeclaredMethod(method, new Class[] { int.class });
        m.setAccessible(true);
        m.invoke(STA.gameCanvas, new Object[] { new Integer(key) });
    }

    /** A field of a scene object (or a static one, given the class), whatever its access. */
    static Object field(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static int intField(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    static boolean flag(Object o, String name) throws Exception {
        return ((Boolean) field(o, name)).booleanValue();
    }
}
