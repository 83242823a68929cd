import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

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
    /**
     * The raw codes this device sends for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    // the URLs handed to platformRequest
    static final StringBuffer requests = new StringBuffer();
    static Display display;

    @BeforeClass
    public static void start() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                // The emulator's thread appends while the test thread reads, so both lock the
                // buffer.
                synchronized (requests) {
                    requests.append(text).append('\n');
                }
            }
        });
        // With the system class loader, the MIDlet runs on the same classes, and so the same
        // statics, that the tests read.
        Headless.main(new String[]{"--usesystemclassloader", "DCWall3D"});
        // kept: the exit takes the MIDlet's display away
        display = Display.getDisplay(DCWall3D.instance);
        // Start-up is given up to 20 s to reach the trial screen.
        waitFor(DCWall3D.TRIAL, 20000);
    }

    // waits for the screen, then for the frame that set it up (its soft keys) to end
    static void waitFor(int screen, int ms) throws Exception {
        for (int t = 0; t < ms && DCWall3D.screenState != screen; t += 20) {
            Thread.sleep(20);
        }
        assertEquals(screen, DCWall3D.screenState);
        endOfFrame(null);
    }

    // waits until a frame has taken the keys sent and has ended, then runs r (if any) before the next frame: the frames
    // and this test's runnable take turns on the display's event thread
    static void endOfFrame(final Runnable r) throws Exception {
        // keyCount drops to 0 once a frame has taken the keys; this waits up to 2 s.
        for (int t = 0; t < 2000 && DCWall3D.keyCount > 0; t += 5) {
            Thread.sleep(5);
        }
        final boolean[] done = new boolean[1];
        // callSerially queues r behind the display's pending work, so it runs between two frames.
        display.callSerially(new Runnable() {
            public void run() {
                if (r != null) {
                    r.run();
                }
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            // The flag is checked under the lock, so a notify that came before the wait is not
            // lost.
            if (!done[0]) {
                done.wait(2000);
            }
        }
    }

    static void press(int code) throws Exception {
        Device.canvas.keyPressed(code);
        Device.canvas.keyReleased(code);
        endOfFrame(null);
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
        // Mode 3 asks for a difficulty first; one '8' picks the second, difficulty 2.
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

    // the pause soft key, closing (with '5') any tip that is up first; the key is chosen and sent between two frames,
    // as a frame may open a tip or take the game to the pause menu (where '5' would resume it)
    static void pause() throws Exception {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                && DCWall3D.screenState != DCWall3D.PAUSE; ) {
            endOfFrame(new Runnable() {
                public void run() {
                    if (DCWall3D.screenState == DCWall3D.GAME) {
                        // An open tip takes '5' to close it; otherwise the left soft key pauses.
                        int code = AchievementMenu.popupOpen ? '5' : LEFT_SOFT;
                        Device.canvas.keyPressed(code);
                        Device.canvas.keyReleased(code);
                    }
                }
            });
            endOfFrame(null);
        }
        waitFor(DCWall3D.PAUSE, 100);
    }

    @Test
    public void a_trialScreenCountsThePlayAndLetsTheGameStart() throws Exception {
        // On the first start the trial screen is 0 and the play count record "pc" holds 1.
        assertEquals(0, Device.getMainMenu().screenIndex);
        assertEquals(1, Device.loadRecord("pc")[0]);
        assertTrue(!Device.getMainMenu().running);
        press(LEFT_SOFT);
        waitFor(DCWall3D.MENU, 2000);
        startGame(1);
        assertTrue(Device.getMainMenu().running);
        // the first tip pops up; its soft key closes it for good (the next tip may follow)
        for (int t = 0; t < 5000 && !AchievementMenu.popupOpen; t += 20) {
            Thread.sleep(20);
        }
        // (a soft key press takes the id in force: the frame that opened the tip must have ended)
        endOfFrame(null);
        assertTrue(AchievementMenu.popupOpen && !AchievementMenu.tipSeen[0]);
        press(LEFT_SOFT);
        assertTrue(AchievementMenu.tipSeen[0]);
        assertEquals(1, Device.loadRecord("tips")[0]);
        pause();
        // The third entry of the pause menu leads back to the main menu.
        press('8');
        press('8');
        press('5');
        waitFor(DCWall3D.MENU, 2000);
    }

    @Test
    public void b_menuReachesEveryScreenAndBack() throws Exception {
        int[] screens = {DCWall3D.ACHIEVEMENTS, DCWall3D.STATS, DCWall3D.SCORES, DCWall3D.MORE};
        for (int i = 0; i < screens.length; i++) {
            // The menu entries from index 3 on are the four screens, in this order.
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
        endOfFrame(null);
        DCWall3D.instance.startApp();
        waitFor(DCWall3D.PAUSE, 2000);
        press('8');
        press('8');
        press('5');
        waitFor(DCWall3D.MENU, 2000);
    }

    @Test
    public void d_gameInEachModeEndsInTheHighScoreTable() throws Exception {
        // The table index for each mode: mode 1 uses table 2, mode 2 table 1, mode 3 table 3.
        // Index 0 is unused.
        int[] tables = {0, 2, 1, 3};
        for (int mode = 1; mode <= 3; mode++) {
            startGame(mode);
            // in play, a last ball (in mode 3 no time left), set between two frames; fire launches the ball and the
            // paddle keeps to the half of the field (20 cells of 360) away from it, '4' and '6' swapped while a pickup
            // reverses them
            final boolean timed = mode == 3;
            Runnable lastBall = new Runnable() {
                public void run() {
                    if (AchievementMenu.gameState == 4 && timed) {
                        AchievementMenu.quartersLeft = Math.min(AchievementMenu.quartersLeft, 1);
                    } else if (AchievementMenu.gameState == 4) {
                        AchievementMenu.livesLeft = Math.min(AchievementMenu.livesLeft, 1);
                    }
                }
            };
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && DCWall3D.screenState == DCWall3D.GAME; Thread.sleep(50)) {
                int x = 0;
                // This counts down, so the lowest-numbered ball in play gives x.
                for (int i = 2; i >= 0; i--) {
                    if (AchievementMenu.ballStates[i][1] != 0) {
                        x = AchievementMenu.ballStates[i][4];
                    }
                }
                // The field is 20 * 360 = 7200 wide. A ball left of 3600 sends the paddle right
                // with '6', and the keys flip while reverseTimer > 0.
                int away = x < 3600 != AchievementMenu.reverseTimer > 0 ? '6' : '4';
                // The other direction is released so only one is held.
                Device.canvas.keyReleased('4' + '6' - away);
                Device.canvas.keyPressed(away);
                Device.canvas.keyPressed('5');
                Device.canvas.keyReleased('5');
                endOfFrame(lastBall);
            }
            Device.canvas.keyReleased('4');
            Device.canvas.keyReleased('6');
            // the result dialog leads to the table (a '5' that the game's end overtook has already taken it on)
            endOfFrame(null);
            if (DCWall3D.screenState == DCWall3D.DIALOG) {
                press(LEFT_SOFT);
            }
            waitFor(DCWall3D.SCORE, 5000);
            int t = tables[mode];
            assertTrue(ScoreTable.formatScore(t, 1).startsWith("1. " + ScoreTable.scores[t][0][0]));
            press(RIGHT_SOFT);
        }
    }

    // after a new start (the saved career and marathon loaded, no game in play, the last game's figures gone) the
    // continue dialog shows the saved game, and Continue goes on with it
    @Test
    public void e_continueDialogShowsTheSavedGame() throws Exception {
        AchievementMenu.savedCareerScore = 1860;
        AchievementMenu.savedCareerBricks = 31;
        AchievementMenu.savedCareerLevel = 6;
        AchievementMenu.savedMarathonScore = 21900;
        AchievementMenu.marathonWall = 2;
        // 1860 is shown as "1,860"; saved wall 2 is shown as next wall 3.
        String[] shown = {"Score: 1,860 Bricks broken: 31", "Next: wall 3 Score: 21,900"};
        for (int mode = 1; mode <= 2; mode++) {
            AchievementMenu.currentScore = AchievementMenu.bricksThisGame = AchievementMenu.careerLevel = 0;
            AchievementMenu.gameState = 0;
            choose(mode - 1);
            waitFor(DCWall3D.DIALOG, 2000);
            StringBuffer text = new StringBuffer();
            String[] lines = (String[]) DCWall3D.dialog[1];
            for (int i = 0; i < lines.length; i++) {
                text.append(lines[i]).append(' ');
            }
            assertTrue(text.toString(), text.toString().indexOf(shown[mode - 1]) >= 0);
            assertTrue(text.toString(), mode == 2 || text.toString().indexOf("stage 2, level 7.") > 0);
            press(LEFT_SOFT);
            waitFor(DCWall3D.GAME, 5000);
            assertEquals(mode == 1 ? 1860 : 21900, AchievementMenu.currentScore);
            pause();
            press('8');
            press('8');
            press('5');
        }
    }

    // More Games opens on the page that introduces the games; its Select leads to them
    @Test
    public void f_linkOpensThroughPlatformRequest() throws Exception {
        choose(6);
        waitFor(DCWall3D.MORE, 2000);
        press(LEFT_SOFT);
        waitFor(DCWall3D.LINKS, 2000);
        press('6');
        press('5');
        // the second link of setting 5, with the parameters fetchLinks adds
        String url = LinkMenu.pageUrls[1];
        // fetchLinks has added "&clk=0" to the URL.
        assertTrue(url.indexOf("&clk=0") > 0);
        for (int t = 0; t < 2000 && requests.toString().indexOf(url) < 0; t += 20) {
            Thread.sleep(20);
        }
        // This link's request must be the last message received.
        assertTrue(requests.toString(), requests.toString().endsWith(url + "\n"));
        press(RIGHT_SOFT);
        waitFor(DCWall3D.MENU, 2000);
    }

    // Exit shows the other games' page, whose Select leads to the games and OK there goes on with the exit; it saves
    // the achievements, the popups and tips shown, the statistics and the marathon to continue, which the next start
    // loads
    @Test
    public void z_exitSavesWhatTheNextStartLoads() throws Exception {
        // Named z_ so it runs last, since it ends the MIDlet the other tests drive.
        AchievementMenu.achievementProgress[3] = 1;
        AchievementMenu.achievementShown[3] = true;
        AchievementMenu.tipSeen[2] = true;
        AchievementMenu.bricksDestroyed = 4321;
        AchievementMenu.marathonWall = 42;
        choose(7);
        waitFor(DCWall3D.EXIT, 2000);
        press(LEFT_SOFT);
        waitFor(DCWall3D.LINKS, 2000);
        press(RIGHT_SOFT);
        waitFor(DCWall3D.TRIAL, 2000);
        // The exit shows trial screen 2, not 0.
        assertEquals(2, Device.getMainMenu().screenIndex);
        press(RIGHT_SOFT);
        assertTrue(DCWall3D.instance.destroyed);
        // The fields are cleared so only loadRecords can bring the saved values back.
        AchievementMenu.achievementProgress[3] = 0;
        AchievementMenu.achievementShown[3] = false;
        AchievementMenu.tipSeen[2] = false;
        AchievementMenu.bricksDestroyed = 0;
        AchievementMenu.marathonWall = 0;
        DCWall3D.loadRecords();
        assertEquals(1, AchievementMenu.achievementProgress[3]);
        assertTrue(AchievementMenu.achievementShown[3] && AchievementMenu.tipSeen[2]);
        assertEquals(4321, AchievementMenu.bricksDestroyed);
        assertEquals(42, AchievementMenu.marathonWall);
    }
}
