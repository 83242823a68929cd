import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

// Starts MicroEmulator's headless device once per test run, so that the game's lcdui classes work, and makes the UI
// font as the start class does (the system font)
public class Emulator extends MIDlet {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[]{"--usesystemclassloader", "Emulator"});
            started = true;
            try {
                DCWall3D.font = new BitmapFont(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
