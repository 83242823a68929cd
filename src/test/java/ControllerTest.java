import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ControllerTest {
    static BitmapFont font;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        font = new BitmapFont(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
    }

    // a list of two entries between static texts: keys '2'/'8' move over the entries only, fire chooses
    @Test
    public void listChoosesSelectedEntryWithFire() {
        Controller list = new Controller();
        list.init(0, 4, 0);
        list.setTitle("Tables", null);
        list.setItem(0, 1, "pick one", (Image[]) null, 0);
        list.setItem(1, 0, "first", (Image[]) null, 7);
        list.setItem(2, 1, "between", (Image[]) null, 0);
        list.setItem(3, 0, "second", (Image[]) null, 9);
        list.setSoftKey(0, 0);
        list.setSoftKey(5, 1);
        list.setSize(176, 208);
        list.show();
        // Fire ('5' = 53) chooses the first entry, id 7; -1 means no soft key.
        assertArrayEquals(new int[] { 7, -1 }, list.handleInput(53));
        // '2' at the first entry stays put. The first '8' skips the static "between" to reach
        // "second", and the next '8' stays there.
        assertNull(list.handleInput(50));
        assertNull(list.handleInput(56));
        assertNull(list.handleInput(56));
        assertArrayEquals(new int[] { 9, -1 }, list.handleInput(53));
        // a soft key reports itself with the entry in use
        assertArrayEquals(new int[] { 9, 5 }, list.handleInput(5));
        assertArrayEquals(new int[] { 9, 0 }, list.handleInput(0));
        // an id not installed and other keys choose nothing
        assertNull(list.handleInput(6));
        assertNull(list.handleInput(49));
    }

    @Test
    public void wrapsAtSpacesAndLineBreaks() {
        int w = font.stringWidth("aaa bbb");
        // The Java text holds a backslash and an n; wrapText breaks lines at that pair. Width w
        // fits "aaa bbb" exactly, and w - 1 forces a break at the space.
        assertArrayEquals(new String[] { "aaa bbb", "ccc" }, Controller.wrapText("aaa bbb\\nccc", font, w));
        assertArrayEquals(new String[] { "aaa", "bbb", "", "ccc" },
                Controller.wrapText("aaa bbb\\n\\nccc", font, w - 1));
        assertArrayEquals(new String[] { "" }, Controller.wrapText("", font, w));
        // a word wider than the line is broken by characters, every piece fits
        String[] pieces = Controller.wrapText("x abcdefghijklmnop", font, font.stringWidth("abcd"));
        assertEquals("x", pieces[0]);
        StringBuffer joined = new StringBuffer();
        for (int i = 1; i < pieces.length; i++) {
            assertTrue(pieces[i], font.stringWidth(pieces[i]) <= font.stringWidth("abcd"));
            joined.append(pieces[i]);
        }
        assertEquals("abcdefghijklmnop", joined.toString());
    }

    // a text form taller than its view scrolls a line per '8', glides there in tick, stops at both ends
    @Test
    public void textFormScrollsWithDown() {
        Controller form = new Controller();
        form.init(1, 1, 0);
        form.setItem(0, 1, "one\\ntwo\\nthree\\nfour\\nfive\\nsix", (Image[]) null, 0);
        form.setSoftKey(1, 0);
        // The view shows 3 of the 6 lines, so scrolling stops 3 lines down.
        form.setSize(100, 3 * font.getHeight());
        form.show();
        assertNull(form.handleInput(50));
        assertEquals(0, form.scrollTarget);
        assertNull(form.handleInput(56));
        assertEquals(font.getHeight(), form.scrollTarget);
        assertEquals(0, form.scroll);
        // 1000 ms is long enough to glide all the way to the target.
        form.tick(1000);
        assertEquals(font.getHeight(), form.scroll);
        // the joystick's UP (raw -1) scrolls back although the empty slot 1 holds id -1
        assertNull(form.handleInput(-1));
        assertEquals(0, form.scrollTarget);
        form.handleInput(56);
        for (int i = 0; i < 10; i++) {
            // A held '8' keeps scrolling, but never past 6 - 3 = 3 lines.
            form.handleKey(56, 0);
        }
        assertEquals(3 * font.getHeight(), form.scrollTarget);
        form.handleKey(56, 1);
        form.handleKey(50, 3);
        assertEquals(3 * font.getHeight(), form.scrollTarget);
        // fire on a text form chooses nothing; its soft key still reports
        assertNull(form.handleInput(53));
        assertArrayEquals(new int[] { -1, 1 }, form.handleInput(1));
        Image image = Image.createImage(120, 120);
        form.paint(image.getGraphics(), 10, 10);
        int[] rgb = new int[1];
        // This checks one pixel inside the form, which is painted from (10, 10).
        image.getRGB(rgb, 0, 1, 100, 11, 1, 1);
        assertEquals(0x101830, rgb[0] & 0xFFFFFF);
    }

    // the hint popup of AchievementMenu.init and the achievement popup (animated icon) of initAchievementPopup:
    // shown, fed keys while muted, closed by soft key 1
    @Test
    public void popupsShowAndCloseWithSoftKeyOne() {
        Device.initialize();
        AchievementMenu.init();
        AchievementMenu.initAchievementPopup();
        AchievementMenu.tipPopup.setItem(0, 1, null, (Image[]) null, 0);
        AchievementMenu.tipPopup.setItem(1, 1, "Break the bricks.\\nCatch the pickups!", (Image[]) null, 0);
        AchievementMenu.achievementPopup.setItem(2, 1, "First brick", (Image[]) null, 0);
        for (int i = 0; i < 2; i++) {
            // Only the second popup is the achievement popup.
            AchievementMenu.achievementPending = i == 1;
            Controller popup = i == 0 ? AchievementMenu.tipPopup : AchievementMenu.achievementPopup;
            popup.setSize(132, 104);
            AchievementMenu.popupOpen = true;
            popup.show();
            Device.setSoftKeys(1, 0);
            popup.tick(25);
            Image image = Image.createImage(176, 208);
            popup.paint(image.getGraphics(), 22, 52);
            // '8' goes to the open popup and leaves it open.
            AchievementMenu.onKeyEvent(56, 0);
            assertTrue(AchievementMenu.popupOpen);
            AchievementMenu.onKeyEvent(1, 3);
            assertFalse(AchievementMenu.popupOpen);
        }
    }
}
