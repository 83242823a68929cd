import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameViewTest {
    private static int w;
    private static int h;
    private static Image image;

    // the start class's loading order: logic, renderer, view, texts, the 14 scene steps
    @BeforeClass
    public static void load() {
        Emulator.start();
        Device.initialize();
        AchievementMenu.init();
        AchievementMenu.initAchievementPopup();
        AchievementMenu.initTables();
        w = Device.getScreenWidth();
        h = Device.getScreenHeight();
        GameView.refreshView();
        GameView.init(w, h);
        GameView.loadStrings();
        for (int step = 0; step < 14; step++) {
            GameView.loadStage(step);
        }
        image = Image.createImage(w, h);
    }

    private static int[] paint() {
        GameView.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    // n view steps of 25 ms, each followed by a frame
    private static int[] frames(int n) {
        int[] rgb = null;
        for (int i = 0; i < n; i++) {
            GameView.tick(25);
            rgb = paint();
        }
        return rgb;
    }

    // a new game of mode (menu command 16); the first logic step hands the view the intro (event 30), then the
    // game runs with a frame each step until the board is in play
    private static void start(int mode) {
        AchievementMenu.gameMode = mode;
        AchievementMenu.difficulty = 1;
        AchievementMenu.onMenuCommand(16);
        AchievementMenu.update(25);
        assertEquals(2, GameView.phase);
        for (int i = 0; i < 200 && AchievementMenu.gameState != 4; i++) {
            AchievementMenu.update(25);
            paint();
        }
        assertEquals(4, AchievementMenu.gameState);
        assertEquals(1, GameView.phase);
    }

    private static boolean lit(int[] rgb, int x, int y) {
        return (rgb[y * w + x] & 0xFFFFFF) != 0;
    }

    // bounding box {x0, y0, x1, y1} of the pixels where two frames differ, null when they are the same
    private static int[] diff(int[] a, int[] b) {
        int[] box = null;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                int x = i % w;
                int y = i / w;
                if (box == null) {
                    box = new int[]{x, y, x, y};
                }
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
            }
        }
        return box;
    }

    // in each mode a frame of each view phase paints: the intro (2), play (1), a lost ball (3, a white fade that is
    // gone when play resumes after 1 s), the board finished (4, 0.5 s)
    @Test
    public void framesOfEachPhase() {
        for (int mode = 1; mode <= 3; mode++) {
            start(mode);
            assertFalse(lit(frames(10), w - 1, h - 1));
            GameView.handleEvent(33, 0, 0);
            assertEquals(3, GameView.phase);
            assertTrue(lit(frames(1), w - 1, h - 1));
            assertFalse(lit(frames(40), w - 1, h - 1));
            assertEquals(1, GameView.phase);
            GameView.handleEvent(40, 11, 0);
            assertEquals(4, GameView.phase);
            frames(21);
            assertEquals(1, GameView.phase);
        }
    }

    // a tip over the game: the translucent back under the form, on the panel AchievementMenu lays out, and no
    // further than the panel's border
    @Test
    public void dialogOverTheGame() {
        start(1);
        Controller form = AchievementMenu.tipPopup;
        form.setItem(0, 1, "Tip", (Image[]) null, 0);
        form.setItem(1, 1, "Break every brick.", (Image[]) null, 0);
        form.setSize(w * 3 / 4, h / 2);
        AchievementMenu.panelX = w / 8;
        AchievementMenu.panelY = h / 4;
        AchievementMenu.popupOpen = true;
        int[] rgb = paint();
        AchievementMenu.popupOpen = false;
        assertTrue(lit(rgb, w / 2, h * 3 / 4 - 8));
        assertFalse(lit(rgb, w / 2, h * 3 / 4 + 20));
        assertFalse(lit(rgb, w - 4, h / 2));
    }

    // the camera's axis projects to the screen's centre; the edges of the 45 degree view to the screen's edges
    @Test
    public void projection() {
        Renderer3D.lookAt(1000, 3000, 4000, 1000, 0, 1000, 0, 1, 0);
        float[] p = {1000, -3000, -2000, 1};
        Renderer3D.project(p);
        assertEquals(w / 2, p[0], 0.5F);
        assertEquals(h / 2, p[1], 0.5F);
        Renderer3D.lookAt(0, 0, 0, 0, 0, -1, 0, 1, 0);
        float t = (float) Math.tan(Math.toRadians(22.5));
        float[] top = {0, 2000 * t, -2000, 1};
        Renderer3D.project(top);
        assertEquals(0, top[1], 0.5F);
        float[] right = {2000 * t * w / h, 0, -2000, 1};
        Renderer3D.project(right);
        assertEquals(w, right[0], 0.5F);
    }

    // game events become the view's 2-D effects for their time: the combo number at its brick (35, 0.5 s), the
    // time bonus and penalty popups in the screen's centre (83 +, 85 -, for arg1 ms)
    @Test
    public void eventsBecomeEffects() {
        start(1);
        int[] quiet = paint();
        int brick = AchievementMenu.boards[AchievementMenu.currentBoard][7] + 3;
        GameView.handleEvent(35, 7, brick);
        int[] box = diff(quiet, frames(10));
        assertNotNull(box);
        int[] at = (int[]) AchievementMenu.cells[brick][1];
        float[] p = {at[1] * 0.277F, 0, at[2] * 0.277F, 1};
        Renderer3D.project(p);
        assertTrue(p[0] >= box[0] - 8 && p[0] <= box[2] + 8 && p[1] >= box[1] - 8 && p[1] <= box[3] + 8);
        assertNull(diff(quiet, frames(20)));
        GameView.handleEvent(83, 400, 40);
        int[] plus = frames(4);
        box = diff(quiet, plus);
        assertTrue(box[0] < w / 2 && box[2] > w / 2 && box[1] < h / 2 && box[3] > h / 2);
        assertNull(diff(quiet, frames(13)));
        GameView.handleEvent(85, 400, 40);
        box = diff(plus, frames(4));
        assertTrue(box[2] < w / 2);
    }

    // the mascot's six models follow their keyframe tracks through every animation range
    @Test
    public void mascot() {
        Hud.init();
        Graphics g = image.getGraphics();
        for (int mode = 0; mode < 6; mode++) {
            Hud.setMode(mode);
            for (int i = 0; i < 1200; i++) {
                Hud.advance(25);
                Renderer3D.beginFrame(g);
                Hud.render(g);
                Renderer3D.endFrame(g);
            }
        }
    }
}
