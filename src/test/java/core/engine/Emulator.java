/*
 * Boots the emulator at most once per JVM and blocks the caller until the test MIDlet's startApp
 * has run, failing after 10 seconds.
 */
package core.engine;

import javax.microedition.midlet.MIDlet;

/** Starts MicroEmulator's headless device once so MIDP classes (Image, Canvas, RecordStore) work in tests. */
public class Emulator {

    private static boolean started;

    public static class Midlet extends MIDlet {
        protected void startApp() {
            synchronized (Emulator.class) {
                started = true;
                // Wakes start, which waits on this same class monitor.
                Emulator.class.notifyAll();
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    public static synchronized void start() throws InterruptedException {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", Midlet.class.getName() });
        long end = System.currentTimeMillis() + 10000;
        while (!started && System.currentTimeMillis() < end) {
            // wait releases the class lock so startApp's synchronized block can set the flag; 100
            // ms slices recheck the deadline even if a wakeup is missed.
            Emulator.class.wait(100);
        }
        if (!started) {
            throw new IllegalStateException("MicroEmulator did not start the test MIDlet");
        }
    }
}
