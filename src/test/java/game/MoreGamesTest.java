package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 16: more games (title row 7 opens GameCenterUrl; right soft on the title opens screen 60 to browse) and
 * exit (title row 10 opens screen 60 in exit mode). Headless MicroEmulator answers platformRequest with an
 * info message naming the URL; notifyDestroyed marks the MIDlet destroyed and starts the emulator's launcher
 * (no --quit, so the JVM stays).
 */
public class MoreGamesTest extends GameDriver {

    static final StringBuffer urls = new StringBuffer();

    @BeforeClass
    public static void boot() throws Exception {
        start();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                urls.append(text.substring(text.indexOf("http"))).append(' ');
            }
        });
    }

    static void waitForUrls(final String expected) throws Exception {
        waitFor("platformRequest " + expected, new Condition() {
            public boolean holds() {
                return urls.toString().equals(expected);
            }
        });
    }

    @Test
    public void browseThenExit() throws Exception {
        press(DOWN, 6);
        press(FIRE);
        waitForUrls("http://localhost/ ");
        waitForTitle();

        press(RIGHT_SOFT);
        waitForScreen(60);
        int[] keys = { RIGHT, 56, DOWN, LEFT, 50 };
        int[] games = { 2, 3, 1, 3, 2 };
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(games[i], getInt("moreGameIndex"));
        }
        press(FIRE);
        press(LEFT_SOFT);
        waitForUrls("http://localhost/ http://localhost/2 http://localhost/2 ");
        assertEquals(60, MainGame.currentScreen);
        press(RIGHT_SOFT);
        waitForScreen(2);
        waitForTitle();

        press(DOWN, 3);
        assertEquals(10, getInt("titleCursor"));
        press(FIRE);
        waitForScreen(60);
        frames(3);
        press(RIGHT_SOFT);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(STA.instance));
        assertEquals("", errors());
    }
}
