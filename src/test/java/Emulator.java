import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

// Starts MicroEmulator's headless device once per test run, so that the game's lcdui classes work
public class Emulator extends MIDlet {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[]{"--usesystemclassloader", "Emulator"});
            started = true;
        }
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
