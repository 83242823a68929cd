import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// platform layer: display, input, soft keys, texts, settings, resources, records and sound
public final class Device {
    static Screen canvas;
    static GameMidlet midlet;

    private Device() {
    }

    // the full-screen canvas the game draws on and takes its keys from
    static final class Screen extends Canvas {
        Screen() {
            setFullScreenMode(true);
        }

        protected final void paint(Graphics g) {
            GameMidlet.instance.paint(g);
        }
    }

    // made on first use: GameView's static block asks for the screen size
    static final Screen getCanvas() {
        if (canvas == null) {
            canvas = new Screen();
        }
        return canvas;
    }

    public static final void setMidlet(GameMidlet m) {
        midlet = m;
        getCanvas();
    }

    public static final void setVisible(boolean visible) {
        Display.getDisplay(midlet).setCurrent(visible ? getCanvas() : null);
    }

    public static final void initialize() {
        throw new RuntimeException("not yet");
    }

    public static final void update(int event) {
        throw new RuntimeException("not yet");
    }

    public static final void repaint() {
        throw new RuntimeException("not yet");
    }

    public static final void onPause() {
        throw new RuntimeException("not yet");
    }

    public static final void stopSound() {
        throw new RuntimeException("not yet");
    }

    public static final void shutdown() {
        throw new RuntimeException("not yet");
    }

    public static final MainMenu getMainMenu() {
        throw new RuntimeException("not yet");
    }

    public static final int getScreenWidth() {
        return getCanvas().getWidth();
    }

    public static final int getScreenHeight() {
        return getCanvas().getHeight();
    }

    public static final String getText(int id) {
        throw new RuntimeException("not yet");
    }

    public static final String format(String template, String[] args) {
        throw new RuntimeException("not yet");
    }

    public static final String getSuffix(int id) {
        throw new RuntimeException("not yet");
    }

    public static final String getSetting(int id) {
        throw new RuntimeException("not yet");
    }

    public static final String getProperty(String name) {
        throw new RuntimeException("not yet");
    }

    public static final Image getImage(int resId) {
        throw new RuntimeException("not yet");
    }

    public static final DataInputStream getResource(int resId) {
        throw new RuntimeException("not yet");
    }

    public static final byte[] loadData(int resId) {
        throw new RuntimeException("not yet");
    }

    public static final Graphics2 getRenderer() {
        throw new RuntimeException("not yet");
    }

    public static final byte[] loadRecord(String name) {
        throw new RuntimeException("not yet");
    }

    public static final void saveRecord(String name, byte[] data) {
        throw new RuntimeException("not yet");
    }

    public static final void saveState() {
        throw new RuntimeException("not yet");
    }

    public static final void clearState() {
        throw new RuntimeException("not yet");
    }

    public static final int getGameKey(int key) {
        throw new RuntimeException("not yet");
    }

    public static final void clearInput() {
        throw new RuntimeException("not yet");
    }

    public static final void clearSoftKeys() {
        throw new RuntimeException("not yet");
    }

    public static final void setSoftKeys(int id, int slot) {
        throw new RuntimeException("not yet");
    }

    // adds the soft key in the first free slot
    public static final void addCommand(int id, int unused) {
        throw new RuntimeException("not yet");
    }

    public static final void showAlert(int id, int textId, Image icon, int type) {
        throw new RuntimeException("not yet");
    }

    public static final void playMusic(int resId, int loops) {
        throw new RuntimeException("not yet");
    }
}
