import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// plays DCWall3D in MicroEmulator's headless device through key events, as a player would; the tests run in name order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DCWall3DTest {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    // the URLs handed to platformRequest
    static final StringBuffer requests = new StringBuffer();

    @BeforeClass
    public static void start() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                synchronized (requests) {
                    requests.append(text).append('\n');
                }
            }
        });
        Headless.main(new String[]{"--usesystemclassloader", "DCWall3D"});
        waitFor(DCWall3D.TRIAL, 20000);
    }

    // waits for the screen, then for the frame that set it up (its soft keys) to end
    static void waitFor(int screen, int ms) throws Exception {
        for (int t = 0; t < ms && DCWall3D.screenState != screen; t += 20) {
            Thread.sleep(20);
        }
        assertEquals(screen, DCWall3D.screenState);
        Thread.sleep(100);
    }

    static void press(int code) throws Exception {
        Device.canvas.keyPressed(code);
        Device.canvas.keyReleased(code);
        Thread.sleep(100);
    }

    // the main-menu entry at position index
    static void choose(int index) throws Exception {
        waitFor(DCWall3D.MENU, 2000);
        for (int i = 0; i < index; i++) {
            press('8');
        }
        press('5');
    }

    // plays mode (1-3) from the menu up to the game screen
    static void startGame(int mode) throws Exception {
        choose(mode - 1);
        if (mode == 3) {
            waitFor(DCWall3D.DIFFICULTY, 2000);
            press('8');
            press('5');
            assertEquals(2, AchievementMenu.difficulty);
        }
        waitFor(DCWall3D.DIALOG, 2000);
        assertEquals(mode, AchievementMenu.gameMode);
        press(LEFT_SOFT);
        waitFor(DCWall3D.GAME, 5000);
    }

    // the pause soft key, closing (with '5') any tip that is up first
    static void pause() throws Exception {
        for (int t = 0; t < 3000 && DCWall3D.screenState != DCWall3D.PAUSE; t += 100) {
            press(AchievementMenu.muted ? '5' : LEFT_SOFT);
        }
        waitFor(DCWall3D.PAUSE, 100);
    }

    @Test
    public void a_trialScreenCountsThePlayAndLetsTheGameStart() throws Exception {
        assertEquals(0, Device.getMainMenu().screenIndex);
        assertEquals(1, Device.loadRecord("pc")[0]);
        assertTrue(!Device.getMainMenu().running);
        press(LEFT_SOFT);
        waitFor(DCWall3D.MENU, 2000);
        startGame(1);
        assertTrue(Device.getMainMenu().running);
        // the first tip pops up; its soft key closes it for good (the next tip may follow)
        for (int t = 0; t < 5000 && !AchievementMenu.muted; t += 20) {
            Thread.sleep(20);
        }
        assertTrue(AchievementMenu.muted && !AchievementMenu.dirtyFlags[0]);
        press(LEFT_SOFT);
        assertTrue(AchievementMenu.dirtyFlags[0]);
        assertEquals(1, Device.loadRecord("tips")[0]);
        pause();
        press('8');
        press('8');
        press('5');
        waitFor(DCWall3D.MENU, 2000);
    }

    @Test
    public void b_menuReachesEveryScreenAndBack() throws Exception {
        int[] screens = {DCWall3D.ACHIEVEMENTS, DCWall3D.STATS, DCWall3D.SCORES, DCWall3D.LINKS};
        for (int i = 0; i < screens.length; i++) {
            choose(3 + i);
            waitFor(screens[i], 2000);
            press(RIGHT_SOFT);
        }
        choose(3);
        waitFor(DCWall3D.ACHIEVEMENTS, 2000);
        press('6');
        assertEquals(1, AchievementMenu.menuIndex);
        press(RIGHT_SOFT);
        choose(5);
        waitFor(DCWall3D.SCORES, 2000);
        press('8');
        press('5');
        waitFor(DCWall3D.SCORE, 2000);
        press(RIGHT_SOFT);
        waitFor(DCWall3D.MENU, 2000);
    }

    @Test
    public void c_pauseMenuResumesRestartsAndLeaves() throws Exception {
        startGame(2);
        pause();
        press('5');
        waitFor(DCWall3D.GAME, 2000);
        // '5' ends the countdown a resumed game starts with
        press('5');
        pause();
        press('8');
        press('5');
        waitFor(DCWall3D.GAME, 2000);
        // the platform pausing and resuming the MIDlet leaves the game behind the pause menu
        DCWall3D.instance.pauseApp();
        Thread.sleep(300);
        DCWall3D.instance.startApp();
        waitFor(DCWall3D.PAUSE, 2000);
        press('8');
        press('8');
        press('5');
        waitFor(DCWall3D.MENU, 2000);
    }

    @Test
    public void d_gameInEachModeEndsInTheHighScoreTable() throws Exception {
        int[] tables = {0, 2, 1, 3};
        for (int mode = 1; mode <= 3; mode++) {
            startGame(mode);
            // a last ball (in mode 3 no time left), launched while the paddle is held away from it
            if (mode == 3) {
                AchievementMenu.comboMeter = 1;
            } else {
                AchievementMenu.killCount2 = 1;
            }
            Device.canvas.keyPressed('4');
            for (int t = 0; t < 60000 && DCWall3D.screenState == DCWall3D.GAME; t += 500) {
                press('5');
                Thread.sleep(400);
            }
            Device.canvas.keyReleased('4');
            waitFor(DCWall3D.DIALOG, 100);
            press(LEFT_SOFT);
            waitFor(DCWall3D.SCORE, 5000);
            int t = tables[mode];
            assertTrue(ScoreTable.formatScore(t, 1).startsWith("1. " + ScoreTable.scores[t][0][0]));
            press(RIGHT_SOFT);
        }
    }

    @Test
    public void e_achievementsAndStatisticsSurviveARestart() throws Exception {
        AchievementMenu.achievementProgress[3] = 1;
        AchievementMenu.enabledFlags[3] = true;
        AchievementMenu.dirtyFlags[2] = true;
        AchievementMenu.killCount = 1234;
        AchievementMenu.gravity = 56000;
        AchievementMenu.bestDistance = 42;
        DCWall3D.saveRecords();
        DCWall3D.saveFlags();
        AchievementMenu.achievementProgress[3] = 0;
        AchievementMenu.enabledFlags[3] = false;
        AchievementMenu.dirtyFlags[2] = false;
        AchievementMenu.killCount = 0;
        AchievementMenu.gravity = 0;
        AchievementMenu.bestDistance = 0;
        DCWall3D.loadRecords();
        assertEquals(1, AchievementMenu.achievementProgress[3]);
        assertTrue(AchievementMenu.enabledFlags[3] && AchievementMenu.dirtyFlags[2]);
        assertEquals(1234, AchievementMenu.killCount);
        assertEquals(56000, AchievementMenu.gravity);
        // and the marathon to continue
        assertEquals(42, AchievementMenu.bestDistance);
    }

    @Test
    public void f_linkOpensThroughPlatformRequest() throws Exception {
        choose(6);
        waitFor(DCWall3D.LINKS, 2000);
        press('6');
        press('5');
        // the second link of setting 5, with the parameters fetchLinks adds
        String url = LinkMenu.labels[1];
        assertTrue(url.indexOf("&clk=0") > 0);
        for (int t = 0; t < 2000 && requests.toString().indexOf(url) < 0; t += 20) {
            Thread.sleep(20);
        }
        assertTrue(requests.toString(), requests.toString().endsWith(url + "\n"));
        press(RIGHT_SOFT);
        waitFor(DCWall3D.MENU, 2000);
    }

    @Test
    public void z_exitSaves() throws Exception {
        AchievementMenu.killCount = 4321;
        choose(7);
        waitFor(DCWall3D.TRIAL, 2000);
        assertEquals(2, Device.getMainMenu().screenIndex);
        press(RIGHT_SOFT);
        for (int t = 0; t < 2000 && !DCWall3D.instance.destroyed; t += 20) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        AchievementMenu.killCount = 0;
        DCWall3D.loadRecords();
        assertEquals(4321, AchievementMenu.killCount);
    }
}
