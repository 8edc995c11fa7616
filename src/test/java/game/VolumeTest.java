/*
 * Drives the settings screen with key presses and checks Display2's static volume after each step,
 * including wrap-around at both ends. Reflection swaps Display2's private static player for a
 * proxy that records close(), so the test can check that dropping to zero stops the sound and
 * clears the field.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import core.engine.ui.Display2;

/** Job 10: settings (title row 6, screen 30): 4/6 step the volume 0/27/54/80, 0 stops the sound, right soft back. */
public class VolumeTest extends GameDriver {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /**
     * One-element array lets the anonymous handler set it; never reset, so it stays true once set.
     */
    static final boolean[] closed = new boolean[1];

    /** Display2's current player; with a value, first puts in a stand-in player that notes close() (no audio line here). */
    static Object player(boolean fake) throws Exception {
        Field f = Display2.class.getDeclaredField("player");
        f.setAccessible(true);
        if (fake) {
            f.set(null, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    // The |= keeps a recorded close from being cleared by later calls.
                    closed[0] |= m.getName().equals("close");
                    return null;
                }
            }));
        }
        return f.get(null);
    }

    @Test
    public void volumeSteps() throws Exception {
        // Row 6 of the title menu is five steps down.
        press(DOWN, 5);
        press(FIRE);
        waitForScreen(30);
        frames(15);
        assertEquals(80, Display2.volume);
        press(LEFT);
        assertEquals(54, Display2.volume);
        // Code 52 is MIDP's KEY_NUM4, one step down: 54 to 27.
        press(52);
        assertEquals(27, Display2.volume);
        player(true);
        press(LEFT);
        assertEquals(0, Display2.volume);
        assertTrue(closed[0]);
        assertNull(player(false));
        // Left from 0 wraps to the top step, 80.
        press(LEFT);
        assertEquals(80, Display2.volume);
        // Code 54, key 6, from 80 wraps forward to 0.
        press(54);
        assertEquals(0, Display2.volume);
        press(RIGHT);
        assertEquals(27, Display2.volume);
        press(RIGHT_SOFT);
        waitForScreen(2);
        assertEquals("", errors());
    }
}
