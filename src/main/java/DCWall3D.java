import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the application: loads the scene step by step, then joins the trial, menu, game, dialog and score screens
public final class DCWall3D extends GameMidlet {
    // screens (screenState); 0 the game (AchievementMenu sets it after the last stage), 2 the main menu (menu command 15)
    static final int GAME = 0;
    static final int PAUSE = 1;
    static final int MENU = 2;
    static final int SPLASH = 3;
    static final int TRIAL = 4;
    static final int DIALOG = 5;
    static final int ACHIEVEMENTS = 6;
    static final int STATS = 7;
    static final int SCORES = 8;
    static final int SCORE = 9;
    static final int LINKS = 10;
    static final int DIFFICULTY = 11;
    // LinkMenu's pages before the game pages, from More Games and from Exit
    static final int MORE = 12;
    static final int EXIT = 13;
    /**
     * Left null until the last load step, and also if building it throws.
     */
    static BitmapFont font;
    static Image backgroundImage;
    static Image headerImage;
    static int margin;
    /**
     * Starting on the splash makes tick run load.
     */
    static int screenState = SPLASH;
    static int currentStage;
    static int credits;

    // the form of each screen that has one
    static Controller[] forms = new Controller[14];
    static Controller form;
    static ScoreTable scoreTable;
    static Object[] dialog;
    static int loadStep;
    static int gameTime;
    static boolean quitting;
    // key events (key, type) waiting for the next frame
    static int[] keys = new int[32];
    static int keyCount;
    // the frame's batch, copied from keys under the lock
    static int[] batch = new int[32];

    public final void paint(Graphics g) {
        int w = Device.getScreenWidth();
        int h = Device.getScreenHeight();
        switch (screenState) {
            case SPLASH:
                GameView.drawSplash(g, GameView.splashBank);
                break;
            case TRIAL:
                Device.getMainMenu().current.paint(g, 0, 0);
                break;
            case GAME:
            case PAUSE:
                GameView.paint(g);
                GameView.paintOverlay(g);
                break;
            case DIALOG:
                AchievementMenu.drawDialog(dialog, g);
                break;
            case ACHIEVEMENTS:
                AchievementMenu.renderMenu(g, true);
                break;
            case LINKS:
                GameView.drawCenteredImage(g, backgroundImage);
                Controller item = LinkMenu.menuItems[LinkMenu.activeIndex];
                item.paint(g, w - item.getWidth() >> 1, 0);
                // The page arrows show only when there is more than one page.
                if (LinkMenu.itemCount > 1) {
                    g.drawImage(LinkMenu.leftIcon, 0, h >> 1, Graphics.LEFT | Graphics.VCENTER);
                    g.drawImage(LinkMenu.rightIcon, w, h >> 1, Graphics.RIGHT | Graphics.VCENTER);
                }
                break;
            default:
                GameView.drawCenteredImage(g, backgroundImage);
                g.drawImage(headerImage, w >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                // Centred across the screen and resting on its bottom edge.
                form.paint(g, w - form.getWidth() >> 1, h - form.getHeight());
                break;
        }
    }

    public final void tick(int dt) {
        int count;
        // The queue is taken in one go, and the keys are handled outside the lock, so onKey is
        // held up only for the copy.
        synchronized (keys) {
            count = keyCount;
            keyCount = 0;
            System.arraycopy(keys, 0, batch, 0, count);
        }
        for (int i = 0; i < count; i += 2) {
            handleKey(batch[i], batch[i + 1]);
        }
        switch (screenState) {
            case SPLASH:
                load();
                break;
            case TRIAL:
                // Integer.MIN_VALUE passes no key.
                trialStep(Integer.MIN_VALUE);
                if (Device.getMainMenu().current != null) {
                    Device.getMainMenu().current.tick(dt);
                }
                break;
            case GAME:
                gameTime += dt;
                // Fixed 25 ms steps. Example: dt 60 runs two steps and carries 10. The loop stops
                // once a request has left the game screen.
                while (gameTime >= 25 && screenState == GAME) {
                    gameTime -= 25;
                    int request = AchievementMenu.update(25);
                    if (request != 0) {
                        // The request is cleared before it is acted on, so it runs only once.
                        AchievementMenu.gameRequest = 0;
                        onRequest(request);
                    }
                }
                break;
            case DIALOG:
                int transition = AchievementMenu.updateDialog(dialog, dt);
                if (transition != -1) {
                    onTransition(transition);
                }
                break;
            case ACHIEVEMENTS:
                if (AchievementMenu.updateMenu(dt) != 0) {
                    showScreen(MENU);
                }
                break;
            case LINKS:
                LinkMenu.menuItems[LinkMenu.activeIndex].tick(dt);
                break;
            default:
                form.tick(dt);
                break;
        }
    }

    // the scene, texts, banks and saved progress, one step a frame under the splash; then the trial check
    private static void load() {
        int w = Device.getScreenWidth();
        int h = Device.getScreenHeight();
        int step = loadStep++;
        if (step == 0) {
            GameView.loadSplashBank();
        } else if (step == 1) {
            AchievementMenu.init();
            AchievementMenu.initAchievementPopup();
            AchievementMenu.initTables();
            GameView.refreshView();
            GameView.init(w, h);
        } else if (step == 2) {
            GameView.loadStrings();
        } else if (step < 17) {
            GameView.loadStage(step - 3);
        } else if (step == 17) {
            GameView.loadAchievementBanks();
            AchievementMenu.resetStats();
            loadRecords();
        } else {
            try {
                // If building the font throws, the error is ignored and the font stays null.
                font = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                        0xFFFFFF, 0);
            } catch (Exception e) {
            }
            margin = 4;
            backgroundImage = Device.getImage(65538);
            headerImage = Device.getImage(65539);
            // the soft-key labels: 0 select, 1 14 15 continue, 5 OK, 6 quit, 9 pause, 13 menu, 37 new game (24 is MainMenu's)
            Device.showAlert(0, 481, null, 0);
            Device.showAlert(1, 482, null, 0);
            Device.showAlert(5, 483, null, 0);
            Device.showAlert(6, 484, null, 0);
            Device.showAlert(9, 485, null, 0);
            Device.showAlert(13, 486, null, 0);
            Device.showAlert(14, 482, null, 0);
            Device.showAlert(15, 482, null, 0);
            Device.showAlert(37, 487, null, 0);
            scoreTable = new ScoreTable();
            scoreTable.initMenus();
            forms[SCORES] = scoreTable.menus[0];
            forms[SCORE] = scoreTable.menus[1];
            forms[SCORE].setSize(w, h);
            forms[STATS] = new Controller();
            // Must run before moreMenu and exitMenu are read below.
            LinkMenu.buildMenu(new int[]{462, 463}, new int[]{65540, 65540}, new int[]{464, 465}, new int[]{65541, 65541},
                    LinkMenu.fetchLinks(), w, h);
            forms[MORE] = LinkMenu.moreMenu;
            forms[EXIT] = LinkMenu.exitMenu;
            // Soft key 0 chooses and 5 leaves, as onSelect expects.
            for (int i = MORE; i <= EXIT; i++) {
                forms[i].setSoftKey(0, 0);
                forms[i].setSoftKey(5, 1);
            }
            // play in modes 1-3, achievements, statistics, high scores, more games (when there are links), exit
            int height = h - headerImage.getHeight();
            // Ids stay the same without entry 7, so 8 still reaches the exit branch of onSelect.
            if (LinkMenu.itemCount > 0) {
                forms[MENU] = list(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, new int[]{488, 489, 490, 491, 492, 461, 460, 493}, w,
                        height);
            } else {
                forms[MENU] = list(new int[]{1, 2, 3, 4, 5, 6, 8}, new int[]{488, 489, 490, 491, 492, 461, 493}, w, height);
            }
            forms[DIFFICULTY] = list(new int[]{1, 2, 3, 4}, new int[]{327, 328, 329, 330}, w, height);
            forms[DIFFICULTY].setSoftKey(5, 1);
            // the menu commands 18 resume, 20 restart the level, 15 back to the main menu
            forms[PAUSE] = list(new int[]{18, 20, 15}, new int[]{494, 495, 496}, w * 3 / 4, h >> 1);
            // tips may show from now on
            AchievementMenu.tipsEnabled = true;
            // When MainMenu's command 2 answers true, its trial screen comes first; otherwise the
            // main menu.
            if (Device.getMainMenu().handleCommand(2)) {
                trialStep(Integer.MIN_VALUE);
            } else {
                showScreen(MENU);
            }
        }
    }

    // a list of the entries ids named by the texts textIds, chosen with soft key 0
    private static Controller list(int[] ids, int[] textIds, int width, int height) {
        Controller c = new Controller();
        c.init(0, ids.length, 0);
        for (int i = 0; i < ids.length; i++) {
            // The cast picks the Image[] overload.
            c.setItem(i, 0, Device.getText(textIds[i]), (Image[]) null, ids[i]);
        }
        c.setSoftKey(0, 0);
        c.setStyle(2);
        c.setSize(width, height);
        return c;
    }

    // the exit: the trial's up-sell screen when there is one, then the end (records saved)
    private static void leave() {
        // When command 4 answers false the application ends here. Otherwise quitting makes
        // trialStep end it once the trial screen is left.
        if (!Device.getMainMenu().handleCommand(4)) {
            instance.destroyApp(false);
        } else {
            quitting = true;
            trialStep(Integer.MIN_VALUE);
        }
    }

    // shows the trial screen MainMenu is on and passes it a key; leaving it goes on to the menu, or quits after Exit
    private static void trialStep(int key) {
        screenState = TRIAL;
        // 4 means the trial screen has been left.
        if (Device.getMainMenu().step(key) == 4) {
            if (quitting) {
                instance.destroyApp(false);
            } else {
                showScreen(MENU);
            }
        }
    }

    public final void onPointer(int x, int y) {
    }

    public final void onKey(int key, int type) {
        // Same lock as tick's copy of the queue.
        synchronized (keys) {
            if (keyCount < keys.length) {
                keys[keyCount++] = key;
                keys[keyCount++] = type;
            }
        }
    }

    private static void handleKey(int key, int type) {
        switch (screenState) {
            case SPLASH:
                break;
            case TRIAL:
                if (type != 1) {
                    trialStep(key);
                }
                break;
            case GAME:
                AchievementMenu.onKeyEvent(key, type);
                break;
            case DIALOG:
                AchievementMenu.onDialogKey(dialog, key, type);
                break;
            case ACHIEVEMENTS:
                AchievementMenu.handleKey(key, type, true);
                break;
            case LINKS:
                // '4' and '6' turn the pages, soft key 0 or fire ('5') opens the link (LinkMenu.run, own thread), soft key 5 leaves
                int gameKey = type == 0 ? Device.getGameKey(key) : 0;
                if (type == 3 && key == 5) {
                    onSelect(-1, 5);
                } else if (type == 3 && key == 0 || gameKey == '5') {
                    LinkMenu.linkUrl = LinkMenu.pageUrls[LinkMenu.activeIndex];
                    new Thread(new LinkMenu()).start();
                } else if (gameKey == '4' || gameKey == '6') {
                    // '4' steps -1 and '6' steps +1. Adding itemCount keeps the sum non-negative:
                    // page 0 of 3 with '4' gives (0 - 1 + 3) % 3 = 2.
                    LinkMenu.activeIndex = (LinkMenu.activeIndex + gameKey - '5' + LinkMenu.itemCount) % LinkMenu.itemCount;
                } else if (type == 0) {
                    LinkMenu.menuItems[LinkMenu.activeIndex].handleInput(key);
                }
                break;
            default:
                // Type 1 events are ignored.
                int[] event = type == 1 ? null : form.handleInput(key);
                if (event != null) {
                    onSelect(event[0], event[1]);
                }
                break;
        }
    }

    // an entry (id) or a soft key (softKey) chosen on a form screen
    private static void onSelect(int id, int softKey) {
        // During an exit, OK goes on with it; otherwise soft key 5 always goes back to the main
        // menu.
        if (softKey == 5 && quitting) {
            leave();
            return;
        } else if (softKey == 5) {
            showScreen(MENU);
            return;
        }
        switch (screenState) {
            case MORE:
            case EXIT:
                showScreen(LINKS);
                // showScreen cleared the soft keys, and LINKS has no form to install them, so they
                // are set here.
                Device.setSoftKeys(0, 0);
                Device.setSoftKeys(5, 1);
                break;
            case MENU:
                // Ids 1 to 3 are the modes; mode 3 asks for a difficulty first.
                if (id <= 3) {
                    AchievementMenu.gameMode = id;
                    if (id == 3) {
                        showScreen(DIFFICULTY);
                    } else {
                        startMode();
                    }
                } else if (id == 4) {
                    AchievementMenu.browserRequest = 0;
                    AchievementMenu.buildAchievementScreens(true);
                    AchievementMenu.loadHud();
                    showScreen(ACHIEVEMENTS);
                    // Set after showScreen, which clears the soft keys.
                    Device.setSoftKeys(5, 1);
                } else if (id == 5) {
                    AchievementMenu.buildStatsScreen(forms[STATS]);
                    showScreen(STATS);
                } else if (id == 6) {
                    showScreen(SCORES);
                } else if (id == 7) {
                    showScreen(MORE);
                } else if (LinkMenu.itemCount > 0) {
                    // Exit: the other games' page first, from where OK goes on with the exit
                    quitting = true;
                    showScreen(EXIT);
                } else {
                    leave();
                }
                break;
            case DIFFICULTY:
                AchievementMenu.difficulty = id;
                startMode();
                break;
            case SCORES:
                showScore(id);
                break;
            case PAUSE:
                AchievementMenu.onMenuCommand(id);
                // Command 15 leaves for the main menu itself; the other commands return to the
                // game.
                if (id != 15) {
                    showScreen(GAME);
                }
                break;
        }
    }

    // the story dialog that opens the chosen mode: a saved career or marathon can be continued, else the introduction
    private static void startMode() {
        if (AchievementMenu.gameMode == 1 && AchievementMenu.savedCareerScore != 0
                || AchievementMenu.gameMode == 2 && AchievementMenu.savedMarathonScore != 0) {
            if (AchievementMenu.gameMode == 2) {
                // the saved marathon's stage, for the continue dialog
                AchievementMenu.setDifficulty(AchievementMenu.marathonWall);
                resetRound();
            }
            // the saved game's figures, for the continue dialog, when Continue goes on from them (after a start; not
            // when the game left in this run is still in play)
            if (!AchievementMenu.roundFinished && (AchievementMenu.gameFinished || AchievementMenu.gameState < 3)) {
                AchievementMenu.restoreSaved();
            }
            showDialog(3);
        } else {
            // Without a saved game, the mode starts through menu command 22.
            AchievementMenu.onMenuCommand(22);
        }
    }

    // what AchievementMenu.update asks for: 4 pause, 5 round over, 6 marathon wall 99 done, 7 the marathon done
    private static void onRequest(int request) {
        if (request == 4) {
            showScreen(PAUSE);
        } else if (request == 5) {
            AchievementMenu.onMenuCommand(17);
        } else {
            // 6 opens dialog 3 and 7 opens dialog 5.
            showDialog(request == 6 ? 3 : 5);
        }
    }

    // where a story or result dialog leads (AchievementMenu.updateDialog): 4 game over, 5 the next round, 6 the menu,
    // 7 9 11 a new game of mode 2 1 3, 8 10 the saved game of mode 2 1
    private static void onTransition(int transition) {
        // The dialog is released before any screen change.
        AchievementMenu.releaseDialog(dialog);
        if (transition == 4) {
            AchievementMenu.reportStats();
            // Mode 1 uses table 2, mode 2 table 1 and mode 3 table 3, matching the labels in
            // getScoreTableLabels (texts 488, 489, 490).
            showScore(AchievementMenu.gameMode == 1 ? 2 : AchievementMenu.gameMode == 2 ? 1 : 3);
        } else if (transition == 6) {
            AchievementMenu.reportStats();
            showScreen(MENU);
        } else {
            Device.getMainMenu().running = true;
            // 5, 8 and 10 resume (command 18); 7, 9 and 11 start anew (command 16).
            AchievementMenu.onMenuCommand(transition == 5 || transition == 8 || transition == 10 ? 18 : 16);
            resetRound();
            showScreen(GAME);
        }
    }

    // high-score table tableIndex
    private static void showScore(int tableIndex) {
        Controller c = forms[SCORE];
        c.setTitle(ScoreTable.labels[tableIndex][0], null);
        // The score form has a single item, refilled for each table.
        c.setItem(0, 1, ScoreTable.formatScore(tableIndex, 1), (Image[]) null, 0);
        showScreen(SCORE);
    }

    // switches to a screen and installs its form's soft keys; the pause form is drawn over the game
    static final void showScreen(int screen) {
        screenState = screen;
        // Clearing it keeps leftover time from running game steps on the next visit.
        gameTime = 0;
        form = forms[screen];
        Device.clearSoftKeys();
        if (form != null) {
            form.show();
        }
        OverlayScreen.form = screen == PAUSE ? form : null;
    }

    // the story or result dialog of the current mode (-1: the round just over, a stage done or the game over)
    static final void showDialog(int kind) {
        if (kind == -1) {
            kind = AchievementMenu.gameFinished ? 2 : 1;
        }
        // Two slots, which allocDialog fills.
        dialog = new Object[2];
        AchievementMenu.allocDialog(dialog);
        AchievementMenu.loadHud();
        showScreen(DIALOG);
        // Must follow showScreen, which clears the soft keys that openDialog adds.
        AchievementMenu.openDialog(dialog, kind, AchievementMenu.gameMode);
    }

    // menu command 21: back to the game from a dialog
    static final void closeDialog() {
        AchievementMenu.releaseDialog(dialog);
        showScreen(GAME);
    }

    // 0 paused, 1 resumed, 2 started (the splash is up from the start and loads in tick), 3 exiting, 5 trial time over
    public final void setState(int state) {
        switch (state) {
            case 1:
                if (screenState == GAME) {
                    // A resume lands on the pause form, so play does not restart at once.
                    showScreen(PAUSE);
                }
                break;
            case 3:
                saveRecords();
                saveFlags();
                break;
            case 5:
                trialStep(Integer.MIN_VALUE);
                break;
        }
    }

    // the high-score tables as ScoreTable and AchievementMenu.reportStats use them: [i][0] is the label
    public final String[][] getScoreTableLabels() {
        // Index 0 is text 497; 1 to 3 follow the mode texts 489, 488 and 490.
        return new String[][]{{Device.getText(497)}, {Device.getText(489)}, {Device.getText(488)}, {Device.getText(490)}};
    }

    // a score as the tables show it
    public final String scoreText(int score) {
        return Integer.toString(score);
    }

    // the tips already shown
    static final void saveFlags() {
        save("tips", AchievementMenu.tipSeen, null);
    }

    // achievement progress, the achievement popups already shown, the statistics and the career and marathon to continue
    static final void saveRecords() {
        save("achievements", AchievementMenu.achievementShown, new int[]{AchievementMenu.bricksDestroyed, AchievementMenu.normalBricksDestroyed,
                AchievementMenu.silverBricksDestroyed, AchievementMenu.goldBricksDestroyed, AchievementMenu.steelBricksDestroyed, AchievementMenu.ballsLost,
                AchievementMenu.bossWallsBeaten, AchievementMenu.keyBricksDestroyed, AchievementMenu.bonusRoundsCleared, AchievementMenu.largeBricksDestroyed,
                AchievementMenu.bombsUsed, AchievementMenu.marathonWallsCleared, AchievementMenu.exitsTaken,
                AchievementMenu.pickupsCaught, AchievementMenu.playTime, AchievementMenu.bestCareerLevel,
                AchievementMenu.savedCareerScore, AchievementMenu.savedCareerLives, AchievementMenu.savedCareerBricks, AchievementMenu.savedCareerLevel,
                AchievementMenu.playerRating, AchievementMenu.reportedRating, AchievementMenu.marathonWall, AchievementMenu.savedMarathonScore,
                AchievementMenu.savedMarathonLives, credits});
    }

    /**
     * With values null, only the flags are written, so the tips record holds no progress. If
     * writing throws, the bytes written so far are still saved.
     */
    private static void save(String name, boolean[] flags, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            for (int i = 0; values != null && i < values.length; i++) {
                out.writeInt(values[i]);
            }
            // The progress array follows the values, as loadRecords expects.
            for (int i = 0; values != null && i < AchievementMenu.achievementProgress.length; i++) {
                out.writeInt(AchievementMenu.achievementProgress[i]);
            }
        } catch (Exception e) {
        }
        Device.saveRecord(name, bytes.toByteArray());
    }

    // what saveFlags and saveRecords kept, read back at start
    static final void loadRecords() {
        try {
            byte[] data = Device.loadRecord("tips");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < AchievementMenu.tipSeen.length; i++) {
                AchievementMenu.tipSeen[i] = in.readBoolean();
            }
        } catch (Exception e) {
        }
        try {
            byte[] data = Device.loadRecord("achievements");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < AchievementMenu.achievementShown.length; i++) {
                AchievementMenu.achievementShown[i] = in.readBoolean();
            }
            AchievementMenu.bricksDestroyed = in.readInt();
            AchievementMenu.normalBricksDestroyed = in.readInt();
            AchievementMenu.silverBricksDestroyed = in.readInt();
            AchievementMenu.goldBricksDestroyed = in.readInt();
            AchievementMenu.steelBricksDestroyed = in.readInt();
            AchievementMenu.ballsLost = in.readInt();
            AchievementMenu.bossWallsBeaten = in.readInt();
            AchievementMenu.keyBricksDestroyed = in.readInt();
            AchievementMenu.bonusRoundsCleared = in.readInt();
            AchievementMenu.largeBricksDestroyed = in.readInt();
            AchievementMenu.bombsUsed = in.readInt();
            AchievementMenu.marathonWallsCleared = in.readInt();
            AchievementMenu.exitsTaken = in.readInt();
            AchievementMenu.pickupsCaught = in.readInt();
            AchievementMenu.playTime = in.readInt();
            AchievementMenu.bestCareerLevel = in.readInt();
            AchievementMenu.savedCareerScore = in.readInt();
            AchievementMenu.savedCareerLives = in.readInt();
            AchievementMenu.savedCareerBricks = in.readInt();
            AchievementMenu.savedCareerLevel = in.readInt();
            AchievementMenu.playerRating = in.readInt();
            AchievementMenu.reportedRating = in.readInt();
            AchievementMenu.marathonWall = in.readInt();
            AchievementMenu.savedMarathonScore = in.readInt();
            AchievementMenu.savedMarathonLives = in.readInt();
            credits = in.readInt();
            for (int i = 0; i < AchievementMenu.achievementProgress.length; i++) {
                AchievementMenu.achievementProgress[i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    // the dialog's soft keys (added by AchievementMenu.openDialog) are in force while the text types out
    static final void finishDialog() {
    }

    // a new round or marathon wall has been set up: the stage shown is the marathon's difficulty
    static final void resetRound() {
        // Read from difficulty, which setDifficulty sets for the marathon.
        currentStage = AchievementMenu.difficulty;
    }

    // nothing in the game makes a SpriteSequence, so no step reaches here
    static final void handleStep(Object[] args, int slot, int step) {
    }
}
