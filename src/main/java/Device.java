/*
 * Couples the game to the MIDP platform through static methods and state that the whole program
 * shares. Screen draws each game frame and then overlays the labels of the two soft-key slots. It
 * turns key and pointer events into GameMidlet.onKey and onPointer calls. initialize must run
 * before getText, getSetting or getMainMenu are used, since it fills the text and setting tables.
 * One Player field holds the current sound, and onPause with update(1) stops and restarts the
 * looping one. Resources come from numbered jar paths, and each saved record lives alone in a
 * record store named by the caller.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// platform layer: display, input, soft keys, texts, settings, resources, records and sound
public final class Device {
    static Screen canvas;
    static GameMidlet midlet;
    private static MainMenu mainMenu;
    /**
     * Text id to string; getSuffix looks up negated ids in this same table.
     */
    private static Hashtable texts;
    private static Hashtable settings;
    // soft-key id -> label text id
    private static Hashtable labels = new Hashtable();
    // soft-key ids in force in the left (0) and right (1) slot; -1 = none
    private static int[] softKeys = {-1, -1};
    /**
     * The softKeys snapshot that saveState takes and clearState copies back.
     */
    private static int[] savedSoftKeys = {-1, -1};
    /**
     * Made on the first getRenderer call and shared after that.
     */
    private static Graphics2 renderer;
    /**
     * The one open player; stopSound closes it and sets it to null.
     */
    private static Player player;
    // the looping music playing, and the one to play again on resume; -1 = none
    private static int loopingMusic = -1;
    private static int pausedMusic = -1;

    private Device() {
    }

    // the full-screen canvas the game draws on and takes its keys from
    static final class Screen extends Canvas {
        Screen() {
            // Full-screen mode gives the game the whole display, so the soft-key labels come only
            // from paint below.
            setFullScreenMode(true);
        }

        protected final void paint(Graphics g) {
            GameMidlet.instance.paint(g);
            int w = getWidth();
            int h = getHeight();
            // The game's paint may leave a translation and clip behind; resetting both to the
            // whole screen puts the labels at the true corners.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, w, h);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            int fh = font.getHeight();
            // Slot 0 draws at the bottom-left and slot 1 at the bottom-right; a slot with no id,
            // or an id with no label, draws nothing.
            for (int slot = 0; slot < 2; slot++) {
                Integer textId = (Integer) labels.get(new Integer(softKeys[slot]));
                if (textId != null) {
                    String label = getText(textId.intValue());
                    // Two pixels of padding on each side: a 30-pixel label gets a 34-pixel box, at
                    // x = w - 34 in the right slot.
                    int lw = font.stringWidth(label) + 4;
                    int x = slot == 0 ? 0 : w - lw;
                    // white on a black box, readable over any background
                    g.setColor(0);
                    g.fillRect(x, h - fh, lw, fh);
                    g.setColor(0xFFFFFF);
                    g.drawString(label, x + 2, h, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }

        // the left (-6) and right (-7) soft keys carry the id shown in their slot
        protected final void keyPressed(int code) {
            if (code == -6 || code == -7) {
                // -6 maps to index 0 and -7 to index 1; onKey receives the soft-key id, not the
                // key code, with event 3, and a press on an empty slot is ignored.
                int id = softKeys[-6 - code];
                if (id != -1) {
                    GameMidlet.instance.onKey(id, 3);
                }
            } else {
                // Other keys pass through as raw codes with event 0; releases of every key, soft
                // keys included, send event 1.
                GameMidlet.instance.onKey(code, 0);
            }
        }

        protected final void keyReleased(int code) {
            GameMidlet.instance.onKey(code, 1);
        }

        protected final void pointerPressed(int x, int y) {
            GameMidlet.instance.onPointer(x, y);
        }
    }

    // made on first use: GameView's static block asks for the screen size
    static final Screen getCanvas() {
        // Made lazily so the screen size can be read before setMidlet; later calls return the same
        // Screen.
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
        // Hiding passes null to Display.setCurrent, which in MIDP asks for the application to move
        // to the background.
        Display.getDisplay(midlet).setCurrent(visible ? getCanvas() : null);
    }

    public static final void initialize() {
        texts = loadTable("/texts.txt");
        settings = loadTable("/settings.txt");
        // reads settings 10-12 and record "pc"
        mainMenu = new MainMenu();
    }

    // lines "id=value" of a UTF-8 resource
    private static Hashtable loadTable(String name) {
        Hashtable table = new Hashtable();
        // Any exception, such as a missing resource or a non-numeric key, ends the read and keeps
        // the entries already put.
        try {
            // Characters are read one at a time; a line ends at '\n' or at end of stream, and '\r'
            // is dropped, so both line-ending styles work.
            InputStreamReader in = new InputStreamReader(Device.class.getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // eq > 0 skips lines with no '=' and lines that start with one; the value
                    // keeps everything after the first '=', so "7=a=b" maps 7 to "a=b".
                    if (eq > 0) {
                        table.put(new Integer(Integer.parseInt(s.substring(0, eq))), s.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            in.close();
        } catch (Exception e) {
        }
        return table;
    }

    // 0 paused, 1 resumed, 2 end of a frame
    public static final void update(int event) {
        if (event == 0) {
            clearInput();
        } else if (event == 1 && pausedMusic != -1) {
            playMusic(pausedMusic, -1);
            pausedMusic = -1;
        }
    }

    public static final void repaint() {
        canvas.repaint();
        // serviceRepaints blocks until the queued paint has run, so the frame is on screen when
        // repaint returns.
        canvas.serviceRepaints();
    }

    // pauses the looping music; update(1) plays it again (a stopped player cannot restart in MicroEmulator)
    public static final void onPause() {
        // Saved before stopSound runs, because stopSound clears loopingMusic.
        pausedMusic = loopingMusic;
        stopSound();
    }

    public static final void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
        // Also forgets the looping id, so a sound stopped here is not replayed on resume.
        loopingMusic = -1;
    }

    // a voluntary exit calls it twice
    public static final void shutdown() {
        stopSound();
        // Unlike onPause, this drops the saved music, so a later update(1) plays nothing; a second
        // call does no harm because player is already null.
        pausedMusic = -1;
    }

    public static final MainMenu getMainMenu() {
        return mainMenu;
    }

    public static final int getScreenWidth() {
        return getCanvas().getWidth();
    }

    public static final int getScreenHeight() {
        return getCanvas().getHeight();
    }

    public static final String getText(int id) {
        // Null for an id that /texts.txt does not define.
        return (String) texts.get(new Integer(id));
    }

    // fills the placeholders {0}..{9} with args
    public static final String format(String template, String[] args) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = template.length(); i < length; i++) {
            char c = template.charAt(i);
            // d is 0 unless two more characters follow, so charAt(i + 2) is read only when it
            // exists and a '{' near the end is copied unchanged.
            char d = i + 2 < length ? template.charAt(i + 1) : 0;
            if (c == '{' && d >= '0' && d <= '9' && template.charAt(i + 2) == '}') {
                // For example, "{1} of {0}" with args {"3", "5"} gives "5 of 3".
                sb.append(args[d - '0']);
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static final String getSuffix(int id) {
        // Suffixes share the text table under negative ids: suffix 4 is text -4.
        return getText(-id);
    }

    public static final String getSetting(int id) {
        return (String) settings.get(new Integer(id));
    }

    public static final String getProperty(String name) {
        return midlet.getAppProperty(name);
    }

    public static final Image getImage(int resId) {
        InputStream in = getResource(resId);
        // A missing resource and an undecodable image both give null, and the stream is closed
        // either way.
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    // resource (file << 16) | index is /file/index
    public static final DataInputStream getResource(int resId) {
        // For example, 0x00030002 opens "/3/2"; the unsigned shift keeps a set high bit from
        // making the file number negative.
        InputStream in = Device.class.getResourceAsStream("/" + (resId >>> 16) + "/" + (resId & 0xFFFF));
        return in == null ? null : new DataInputStream(in);
    }

    public static final byte[] loadData(int resId) {
        InputStream in = getResource(resId);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int length;
            // Reads until read returns -1 or 0; a read error gives null instead of partial data.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
        return out.toByteArray();
    }

    public static final Graphics2 getRenderer() {
        if (renderer == null) {
            renderer = new Graphics2();
        }
        return renderer;
    }

    // one record store per name, holding one record
    public static final byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Record 1 is the first record added to a store; opening without create throws for a
            // missing store, so this returns null.
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static final void saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // The first save adds record 1 and later saves overwrite it, which keeps one record
            // per store.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    // closes a resource stream or record store, if one was opened
    private static void close(Object opened) {
        try {
            // Any non-null object that is not a stream is treated as a RecordStore, and close
            // failures are ignored.
            if (opened instanceof InputStream) {
                ((InputStream) opened).close();
            } else if (opened != null) {
                ((RecordStore) opened).closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // MainMenu keeps the soft keys in force before the trial screens and puts them back after
    public static final void saveState() {
        System.arraycopy(softKeys, 0, savedSoftKeys, 0, 2);
    }

    public static final void clearState() {
        System.arraycopy(savedSoftKeys, 0, softKeys, 0, 2);
    }

    public static final int getGameKey(int key) {
        // Digit keys pass through unchanged; other keys map by game action to the keypad digit for
        // the same direction, and codes with no such action come back as given.
        if (key >= '0' && key <= '9') {
            return key;
        }
        switch (getCanvas().getGameAction(key)) {
            case Canvas.UP:
                return '2';
            case Canvas.DOWN:
                return '8';
            case Canvas.LEFT:
                return '4';
            case Canvas.RIGHT:
                return '6';
            case Canvas.FIRE:
                return '5';
        }
        return key;
    }

    // the held keys are the game's flags ('4', '6', '5'); a popup takes the releases
    public static final void clearInput() {
        AchievementMenu.clearInput();
    }

    public static final void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    public static final void setSoftKeys(int id, int slot) {
        softKeys[slot] = id;
    }

    // adds the soft key in the first free slot
    public static final void addCommand(int id, int unused) {
        // Takes the left slot if it is free, otherwise the right slot, replacing any id already
        // there; the second argument is ignored.
        softKeys[softKeys[0] == -1 ? 0 : 1] = id;
    }

    // defines the label (text textId) of soft key id
    public static final void showAlert(int id, int textId, Image icon, int type) {
        // Only the id-to-text mapping is kept, and icon and type are ignored; the label shows only
        // while id sits in a slot.
        labels.put(new Integer(id), new Integer(textId));
    }

    public static final void playMusic(int resId, int loops) {
        // one player: the new sound replaces the old
        stopSound();
        // Only music started with loops -1, which is endless in MMAPI's setLoopCount, is
        // remembered for resume; a one-shot sound records -1.
        loopingMusic = loops == -1 ? resId : -1;
        try {
            // A failure to create or start the player is swallowed and no sound plays.
            player = Manager.createPlayer(getResource(resId), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }
}
