import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceTest {
    // records the (key, type) pairs the canvas delivers
    static final class Recorder extends GameMidlet {
        final Vector events = new Vector();

        public void onKey(int key, int type) {
            events.addElement(key + "," + type);
        }

        public void paint(Graphics g) {
        }

        public void tick(int dt) {
        }

        public void onPointer(int x, int y) {
        }

        public void setState(int state) {
        }

        public String[][] getScoreTableLabels() {
            return null;
        }

        public String scoreText(int index) {
            return null;
        }
    }

    static Recorder midlet;

    @BeforeClass
    public static void start() {
        Emulator.start();
        midlet = new Recorder();
        Device.initialize();
    }

    private static String[] press(int code) {
        midlet.events.removeAllElements();
        Device.canvas.keyPressed(code);
        Device.canvas.keyReleased(code);
        String[] out = new String[midlet.events.size()];
        midlet.events.copyInto(out);
        return out;
    }

    // raw keys arrive as (code, 0) then (code, 1); joystick and digits map to the keypad characters
    @Test
    public void keys() {
        assertArrayEquals(new String[] {"55,0", "55,1"}, press('7'));
        assertEquals('7', Device.getGameKey('7'));
        assertEquals('2', Device.getGameKey(Device.canvas.getKeyCode(Canvas.UP)));
        assertEquals('8', Device.getGameKey(Device.canvas.getKeyCode(Canvas.DOWN)));
        assertEquals('4', Device.getGameKey(Device.canvas.getKeyCode(Canvas.LEFT)));
        assertEquals('6', Device.getGameKey(Device.canvas.getKeyCode(Canvas.RIGHT)));
        assertEquals('5', Device.getGameKey(Device.canvas.getKeyCode(Canvas.FIRE)));
    }

    // the left/right soft keys send the id in their slot as (id, 3), nothing when the slot is empty;
    // saveState/clearState put back the keys the trial screens replaced
    @Test
    public void softKeys() {
        Device.clearSoftKeys();
        assertArrayEquals(new String[] {"-6,1"}, press(-6));
        Device.setSoftKeys(9, 0);
        Device.addCommand(14, 0);
        assertEquals("9,3", press(-6)[0]);
        assertEquals("14,3", press(-7)[0]);
        Device.saveState();
        Device.clearSoftKeys();
        Device.setSoftKeys(24, 0);
        assertEquals("24,3", press(-6)[0]);
        Device.clearState();
        assertEquals("9,3", press(-6)[0]);
        assertEquals("14,3", press(-7)[0]);
    }

    // placeholders are filled where they stand; the literal \n of the shipped texts stays as it is
    @Test
    public void texts() {
        assertEquals("a x\\nb yx", Device.format("a {0}\\nb {1}{0}", new String[] {"x", "y"}));
        String result = Device.format(Device.getText(142), new String[] {"10", "20", "30", "40", "50", "60"});
        assertTrue(result.indexOf("\\n") > 0 && result.indexOf('{') < 0 && result.indexOf("60") > 0);
        assertTrue(Device.getSuffix(2).startsWith("\\n"));
        assertNull(Device.getText(99999));
        assertNull(Device.getSetting(99999));
    }

    // id (file << 16) | index is the resource /file/index; a missing one gives null
    @Test
    public void resources() {
        byte[] png = Device.loadData(65536);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, new byte[] {png[0], png[1], png[2], png[3]});
        assertNotNull(Device.getImage(65536));
        assertNull(Device.loadData(0x7FFF0000));
        assertNull(Device.getImage(0x7FFF0000));
    }

    @Test
    public void records() {
        assertNull(Device.loadRecord("absent"));
        Device.saveRecord("t", new byte[] {1, 2, 3});
        Device.saveRecord("t", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, Device.loadRecord("t"));
    }

    // the trial handler made by initialize from the shipped settings counted this launch in "pc"
    @Test
    public void trial() {
        MainMenu menu = Device.getMainMenu();
        assertTrue(menu.linkEnabled);
        assertEquals(Integer.parseInt(Device.getSetting(11)) * 1000, menu.timeoutMs);
        assertEquals(0, menu.screenIndex);
        assertArrayEquals(new byte[] {1}, Device.loadRecord("pc"));
    }
}
