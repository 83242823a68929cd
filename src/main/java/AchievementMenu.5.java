import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AchievementMenu {
    public static int comboMeter;
    private static char keyCode;
    public static final int cellWidth;
    public static int menuIndex;
    private static int screenWidth;
    public static final int[][] achievementDefs;
    public static int currentLevel;
    private static int rowTotal;
    private static int columnCount;
    public static int enemiesDestroyed;
    public static final int cellHeight;
    public static int[][] levelData;
    private static final int[] ignoreCodes;

    public static Object[] objects;
    public static int elapsedTicks;
    public static float scale;
    public static int gameMode;
    public static int difficulty;
    public static boolean muted;
    public static boolean[] enabledFlags;
    public static Controller mainController;
    public static Controller popupController;
    public static int bestDistance;
    public static int gravity;
    private static int screenHeight;
    public static boolean cleared;
    public static int killCount;
    public static int bonusCoins;
    public static int bonusTime;
    public static int bonusKills;
    public static int bonusItems;
    public static int enemyCount;
    public static int bossCount;
    public static int bombsUsed;
    public static int keyCount;
    public static int bonusCount2;
    public static int rageCount;
    public static int ghostCount;
    public static int bonusCount3;
    public static boolean achievementPending;
    public static int[][] grid;
    public static int primaryId;
    private static int[][] offsets;
    public static int[][] ranges;
    public static int[][] values;
    public static Object[][] cells;
    public static int bonusIndex;
    private static char[] charBuffer;
    public static int inputMode;
    public static int[] achievementProgress;
    private static Controller[] forms;
    private static Vector pendingEvents;
    private static boolean debugOn;
    private static boolean debugDraw;
    private static int logCount;
    private static int logLevel;
    private static int bossPhase;
    private static int quarterCount;
    private static int[] sizeTableA;
    private static int[] sizeTableB;
    private static int[] sizeTableC;
    private static int[] sizeTableD;
    private static int[] sizeTableE;
    private static int[] sizeTableF;
    private static int[] heightTable;
    private static int[] rowBaseTable;
    private static int[] statTable;

    public static void loadThousandsSeparator() {
        String str = Device.getText(406);
        if (str == null || str.length() == 0 || str.equals(" ")) {
            keyCode = ' ';
        } else {
            keyCode = str.charAt(0);
        }
    }

    private static String formatNumber(int n) {
        if (keyCode == ' ' || n < 1000) {
            return Integer.toString(n);
        }
        for (int i = 0; i < charBuffer.length; i++) {
            charBuffer[i] = ' ';
        }
        // Digits are written from the right, with a separator before every group of three.
        int n2 = charBuffer.length - 1;
        do {
            charBuffer[n2--] = (char)('0' + (byte)(n % 10));
            n /= 10;
            if (n2 % 4 == 0) {
                charBuffer[n2--] = keyCode;
            }
        } while (n > 0);
        ++n2;
        if (charBuffer[n2] == keyCode) {
            ++n2;
        }
        return String.valueOf(charBuffer, n2, charBuffer.length - n2);
    }

    public static final void buildStatsScreen(Controller controller) {
        int n = gravity / 1000;
        int n2 = n / 3600;
        int n3 = n - (n2 * 3600);
        int n4 = n3 / 60;
        int n5 = n3 - (n4 * 60);
        controller.init(1, 15, 0);
        controller.setTitle(Device.getText(358), null);
        controller.setItem(0, 1, Device.format(Device.getText(383), new String[] { formatNumber(ScoreTable.scores[1][0][0]) }), null, 0);
        controller.setItem(1, 1, Device.format(Device.getText(384), new String[] { formatNumber(ScoreTable.scores[2][0][0]) }), null, 0);
        controller.setItem(2, 1, Device.format(Device.getText(393), new String[] { formatNumber(ScoreTable.scores[3][0][0]) }), null, 0);
        controller.setItem(3, 1, Device.format(Device.getText(390), new String[] { formatNumber(keyCount) }), null, 0);
        controller.setItem(4, 1, Device.format(Device.getText(391), new String[] { formatNumber(bonusCount2) }), null, 0);
        controller.setItem(5, 1, Device.format(Device.getText(381), new String[] { "" + n2, "" + n4, "" + n5 }), null, 0);
        controller.setItem(6, 1, Device.format(Device.getText(380), new String[] { formatNumber(killCount) }), null, 0);
        controller.setItem(7, 1, Device.format(Device.getText(382), new String[] { formatNumber(currentLevel + 1) }), null, 0);
        controller.setItem(8, 1, Device.format(Device.getText(392), new String[] { formatNumber(ghostCount) }), null, 0);
        controller.setItem(9, 1, Device.format(Device.getText(386), new String[] { formatNumber(bonusCoins), formatNumber(bonusTime), formatNumber(bonusKills), formatNumber(bonusItems) }), null, 0);
        controller.setItem(10, 1, Device.format(Device.getText(387), new String[] { formatNumber(enemyCount) }), null, 0);
        controller.setItem(11, 1, Device.format(Device.getText(388), new String[] { formatNumber(bossCount) }), null, 0);
        controller.setItem(12, 1, Device.format(Device.getText(389), new String[] { formatNumber(bombsUsed) }), null, 0);
        controller.setItem(13, 1, Device.format(Device.getText(394), new String[] { Integer.toString(AchievementMenu.countUnlocked()) }), null, 0);
        controller.setSoftKey(-1, 0);
        controller.setSoftKey(5, 1);
        controller.setSize(Device.getScreenWidth(), Device.getScreenHeight());
        controller.layout();
    }

    public static final int checkAchievements(int n) {
        int n2 = -1;
        for (int i = 0; i < achievementDefs.length; ++i) {
            boolean bl = false;
            if (achievementDefs[i][0] == n || n == -1) {
                bl = true;
                if (achievementProgress[i] != 0) {
                    bl = false;
                } else {
                    int n3 = achievementDefs[i][1];
                    boolean bl2 = false;
                    int n4 = elapsedTicks + bonusIndex;
                    switch (achievementDefs[i][0]) {
                        case 0: {
                            bl2 = gameMode == 2 && bestDistance >= n3;
                            break;
                        }
                        case 1: {
                            bl2 = gameMode == 2 && primaryId >= n3;
                            break;
                        }
                        case 2: {
                            bl2 = gameMode == 1 && rageCount >= n3;
                            break;
                        }
                        case 3: {
                            bl2 = enemiesDestroyed >= n3;
                            break;
                        }
                        case 4: {
                            bl2 = gameMode == 1 && bossCount >= n3;
                            break;
                        }
                        case 5: {
                            bl2 = gameMode == 1 && n4 + 1 >= n3;
                            break;
                        }
                        case 6: {
                            bl2 = bombsUsed >= n3;
                            break;
                        }
                        case 7: {
                            bl2 = gameMode == 1 && primaryId >= n3;
                            break;
                        }
                        case 8: {
                            bl2 = bonusTime >= n3;
                            break;
                        }
                        case 9: {
                            bl2 = bonusCoins >= n3;
                            break;
                        }
                        case 10: {
                            bl2 = enemyCount >= n3;
                            break;
                        }
                        case 11: {
                            bl2 = bonusKills >= n3;
                            break;
                        }
                        case 12: {
                            bl2 = bonusItems >= n3;
                            break;
                        }
                        case 13: {
                            bl2 = gameMode == 3 && !cleared && comboMeter < (n3 << 2);
                            break;
                        }
                        case 14: {
                            bl2 = bonusCount3 >= n3;
                            break;
                        }
                    }
                    if (!bl2) {
                        bl = false;
                    } else {
                        achievementProgress[i] = 1;
                        new StringBuffer().append("Completed achievement ").append(i).append(" ").append(Device.getText(achievementDefs[i][3])).toString();
                        pendingEvents.addElement(new Integer(i));
                        DCWall3D.saveRecords();
                        String string = Device.getText(306);

                        if (!enabledFlags[i] && !muted) {
                            achievementPending = true;
                            showDialog(Device.getText(achievementDefs[i][2]), string);
                            enabledFlags[i] = true;
                            DCWall3D.saveRecords();
                        }
                    }
                }
            }
            if (bl) {
                n2 = i;
            }
        }
        return n2;
    }

    public static void buildAchievementScreens(boolean bl) {
        int n = menuIndex;
        if (forms == null) {
            forms = new Controller[4];
        }
        forms[0] = new Controller();
        forms[0].init(1, 1, 1);
        forms[0].setTitle(Device.getText(359), null);
        forms[0].setItem(0, 1, "", null, 0);
        forms[0].setStyle(2);
        forms[0].setSize(Device.getScreenWidth(), Device.getScreenHeight());
        if (bl) {
            forms[0].setSoftKey(-1, 0);
            forms[0].setSoftKey(5, 1);
        }
        forms[0].layout();
        forms[1] = new Controller();
        forms[1].init(0, 1, 1);
        forms[1].setStyle(2);
        forms[1].setMargins(DCWall3D.margin, DCWall3D.margin, DCWall3D.margin, DCWall3D.margin);
        forms[1].setTitle((n + 1) + ". " + Device.getText(achievementDefs[n][2]), null);
        forms[1].setSize(GameView.fontSmall.getWidth() - 40, GameView.fontSmall.getHeight() - 8);
        forms[2] = new Controller();
        forms[2].init(1, 1, 1);
        // Locked achievements with a counter show their progress towards the target.
        String progress = "";
        if (achievementProgress[n] == 0) {
            int n3 = achievementDefs[n][1];
            int n5 = 0;
            boolean counted = true;
            switch (achievementDefs[n][0]) {
                case 2: {
                    n5 = rageCount;
                    break;
                }
                case 3: {
                    n5 = enemiesDestroyed;
                    break;
                }
                case 4: {
                    n5 = bossCount;
                    break;
                }
                case 6: {
                    n5 = bombsUsed;
                    break;
                }
                case 8: {
                    n5 = bonusTime;
                    break;
                }
                case 9: {
                    n5 = bonusCoins;
                    break;
                }
                case 10: {
                    n5 = enemyCount;
                    break;
                }
                case 11: {
                    n5 = bonusKills;
                    break;
                }
                case 12: {
                    n5 = bonusItems;
                    break;
                }
                case 14: {
                    n5 = bonusCount3;
                    break;
                }
                default: {
                    counted = false;
                    break;
                }
            }
            if (counted) {
                progress = " (" + formatNumber(n5) + "/" + formatNumber(n3) + ")";
            }
        }
        forms[2].setItem(0, 1, Device.format(Device.getText(achievementDefs[n][3]), new String[] { formatNumber(achievementDefs[n][1]) }) + progress, null, 0);
        forms[2].setStyle(2);
        int n4 = GameView.fontSmall.getWidth() - 8;
        int n3 = GameView.fontSmall.getHeight() - 8;
        int n5 = (n3 * 52) / 100;
        int n6 = (n3 * 9) / 10;
        forms[2].setSize(n4, n6 - n5);
    }

    public static int updateMenu(int n) {
        if (debugOn || debugDraw) {
            logCount += n;
            GameView.fontLarge.advance(n);
            GameView.fontMedium.advance(n);
            ++logLevel;
        }
        GameView.addTimer(n);
        Hud.advance(n);
        for (int i = 0; i < 4; ++i) {
            if (forms[i] != null) {
                forms[i].update(n);
            }
        }
        return inputMode;
    }

    public static final void handleKey(int n, int n2, boolean bl) {
        if (forms[2] != null) {
            forms[2].handleKey(n, n2);
        }
        if (n2 == 0) {
            int n3 = Device.toKeyCode(n);
            if (bl) {
                // Keys 4 and 6 step backwards and forwards through the achievements.
                if (n3 == 52 || n3 == 54) {
                    logCount = 0;
                    if (n3 == 52) {
                        debugOn = true;
                        if (--menuIndex < 0) {
                            menuIndex = achievementDefs.length - 1;
                        }
                    }
                    if (n3 == 54) {
                        debugDraw = true;
                        if (++menuIndex >= achievementDefs.length) {
                            menuIndex = 0;
                        }
                    }
                    AchievementMenu.buildAchievementScreens(true);
                }
            } else if (n3 == 53) {
                inputMode = 1;
            }
        }

        if (n2 == 3) {
            if (n == 1) {
                inputMode = 1;
            } else if (n == 5) {
                inputMode = 2;
            }
        }
    }

    public static void renderMenu(Graphics graphics, boolean bl) {
        GameView.drawCenteredImage(graphics, DCWall3D.backgroundImage);
        int n = 0;
        Renderer3D.beginFrame(graphics);
        GameView.drawPanel(graphics);
        Renderer3D.endFrame(graphics);
        int n2 = DCWall3D.headerImage.getHeight() + 20;
        if (debugOn) {
            n = GameView.titleBank.getWidth() * 2;
            if (logCount < 600) {
                n = n - Device.getScreenWidth() + Device.getScreenWidth() * logCount / 600;
            }
        } else if (debugDraw) {
            n = GameView.titleBank.getWidth() * 2;
            if (logCount < 600) {
                n = n + Device.getScreenWidth() - Device.getScreenWidth() * logCount / 600;
            }
        } else {
            n = GameView.titleBank.getWidth() * 2;
        }
        if (debugOn) {
            GameView.fontMedium.setFrame(logLevel);
            GameView.fontMedium.draw(graphics, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1);
            if (logLevel == GameView.fontMedium.getFrameCount() - 1) {
                debugOn = false;
                logLevel = 0;
            }
        } else if (debugDraw) {
            GameView.fontLarge.setFrame(logLevel);
            GameView.fontLarge.draw(graphics, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1);
            if (logLevel == GameView.fontLarge.getFrameCount() - 1) {
                debugDraw = false;
                logLevel = 0;
            }
        } else {
            GameView.fontSmall.draw(graphics, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1);
        }
        int n3 = Device.getScreenHeight() * 9 / 10 - 0;
        int n4 = menuIndex;
        int n5 = achievementProgress[n4] != 0 ? 1 : 0;
        if (n5 != 0) {
            GameView.iconBank2.draw(graphics, (Device.getScreenWidth() + n) >> 1, (Device.getScreenHeight() - 0) >> 1);
        } else {
            GameView.iconBank.draw(graphics, (Device.getScreenWidth() + n) >> 1, (Device.getScreenHeight() - 0) >> 1);
        }
        forms[0].paint(graphics, 0, 0);
        if (forms[1] != null) {
            forms[1].paint(graphics, 42 + n + 16, n2);
        }
        if (bl) {
            int n15 = (screenWidth >> 5) * Math.abs((int) System.currentTimeMillis() % 600) / 600;
            GameView.titleBank.draw(graphics, GameView.titleBank.getWidth() + n15, n3);
            GameView.menuBank.draw(graphics, Device.getScreenWidth() - GameView.menuBank.getWidth() - n15, n3);
        }
        int n16 = screenHeight;
        int n17 = (n16 * 52) / 100;
        forms[2].paint(graphics, 42 + n, n17);
        if (bl) {
            int n18 = screenHeight * 9 / 10 - 0;
            int n19 = menuIndex;
            int n20 = n18;
            Graphics graphics2 = graphics;
            int n21 = Device.getScreenWidth();
            int n22 = achievementDefs.length;
            int n23 = (n21 >> 1) - (n22 * 6 >> 1);
            for (int i = 0; i < n22; ++i) {
                int n24 = i;
                int n25 = achievementProgress[i] != 0 ? 1 : 0;
                if (n24 == n19) {
                    graphics2.setColor(16711680);
                    graphics2.fillRect(n23 - 1, n20 - 1, 7, 7);
                    graphics2.setColor(16773574);
                } else if (n25 != 0) {
                    graphics2.setColor(16764006);
                } else {
                    graphics2.setColor(6776679);
                }
                graphics2.fillRect(n23, n20, 5, 5);
                n23 += 6;
            }
        }
    }

    public static final int countUnlocked() {
        int n = 0;
        for (int i = 0; i < achievementDefs.length; ++i) {
            if (achievementProgress[i] <= 0) continue;
            ++n;
        }
        return n;
    }


    private static int layoutType;
    private static TrackState[] sprites;
    private static int logFlags;
    private static int pageCount;
    private static int bonusSlots;
    private static int spriteLimit;
    private static int[] cellCooldowns;
    private static int[] bossHp;
    private static int[] bossDamage;

    private static int buildLayout(int mapIndex, int mode) {
        layoutType = mode;
        switch (mode) {
            case 1: 
            case 5: {
                int index;
                int kind;
                switch (layoutType) {
                    case 5: {
                        index = 6;
                        kind = 7;
                        logFlags = statTable[difficulty - 1];
                        break;
                    }
                    default: {
                        index = 1;
                        kind = 3;
                        logFlags = sizeTableC[difficulty - 1];
                    }
                }
                bossHp = new int[8];
                bossDamage = new int[8];
                bossPhase = 0;
                loadMapStream(Device.getResource(0x20003), index, mapIndex, 0, 1);
                rowTotal = columnCount = levelData[mapIndex][2];
                computeBounds(bossHp, 0, rowTotal);
                if (layoutType == 1) {
                    bossHp[4] = 2 * cellWidth;
                    bossHp[5] = cellHeight;
                    bossHp[6] = 16 * cellWidth;
                    bossHp[7] = bossHp[3];
                } else {
                    bossHp[4] = bossHp[0];
                    bossHp[5] = bossHp[1];
                    bossHp[6] = bossHp[2];
                    bossHp[7] = bossHp[3];
                }
                bossDamage[4] = bossHp[0];
                bossDamage[5] = bossHp[1];
                startTween(bossDamage, bossDamage[4], bossDamage[5], logFlags);
                sprites = new TrackState[3];
                for (int i = 0; i < 3; ++i) {
                    TrackState trackState = new TrackState();
                    sprites[i] = trackState; 
                    loadMapStream(Device.getResource(0x20003), kind, mapIndex, rowTotal, 2);
                    pageCount = levelData[mapIndex][2];
                    int[] keyTimes = trackState.keyTimes;
                    if (layoutType == 1) {
                        keyTimes[0] = (1 + i * 6) * cellWidth;
                        keyTimes[1] = 10 * cellHeight;
                        shiftCells(rowTotal, pageCount, keyTimes[0], keyTimes[1]);
                        computeBounds(keyTimes, rowTotal, pageCount);
                        keyTimes[4] = keyTimes[0];
                        keyTimes[5] = keyTimes[1] - cellHeight;
                        keyTimes[6] = keyTimes[2];
                        keyTimes[7] = 5 * cellHeight;
                    } else {
                        keyTimes[0] = (1 + i * 6) * cellWidth;
                        keyTimes[1] = (rowBaseTable[difficulty - 1] + (i << 1)) * cellHeight;
                        shiftCells(rowTotal, pageCount, keyTimes[0], keyTimes[1]);
                        computeBounds(keyTimes, rowTotal, pageCount);
                        keyTimes[4] = 2 * cellWidth;
                        keyTimes[5] = keyTimes[1];
                        keyTimes[6] = 16 * cellWidth;
                        keyTimes[7] = keyTimes[3];
                    }
                    trackState.keyValues[4] = keyTimes[0];
                    trackState.keyValues[5] = keyTimes[1];
                    startTween(trackState.keyValues, keyTimes[0], keyTimes[1], logFlags);
                    rowTotal += pageCount;
                }

                initCell(mapIndex, rowTotal);
                for (int i = 0; i < rowTotal; ++i) {
                    int n = 3;
                    Object[] arrobject = cells[i];
                    int n5 = getFacing(arrobject);
                    if (n5 == 2 && i < columnCount) {
                        ++bossPhase;
                    }
                    switch (difficulty) {
                        case 2: {
                            if (n5 != 0) break;
                            n = 4;
                            break;
                        }
                        case 3: {
                            if (n5 != 0) break;
                            n = 5;
                            break;
                        }
                        case 4: {
                            if (n5 != 0) break;
                            n = 2;
                            break;
                        }
                    }
                    setState(arrobject, n);
                    setKind(arrobject, mapLayoutIndex(n));
                }
                return rowTotal;
            }
            case 0: 
            case 3: 
            case 4: {
                int index;
                int[] arrn3;
                int[] arrn2;
                switch (layoutType) {
                    case 0: {
                        index = 0;
                        arrn2 = sizeTableA;
                        arrn3 = sizeTableB;
                        break;
                    }
                    case 3: {
                        index = 4;
                        arrn2 = sizeTableD;
                        arrn3 = sizeTableE;
                        break;
                    }
                    case 4: {
                        index = 5;
                        arrn2 = null;
                        arrn3 = sizeTableF;
                        break;
                    }
                    default: {
                        index = -1;
                        arrn2 = null;
                        arrn3 = null;
                    }
                }
                bossHp = new int[8];
                bossDamage = new int[8];
                bossPhase = 0;
                loadMapStream(Device.getResource(0x20003), index, mapIndex, 0, 1);
                rowTotal = levelData[mapIndex][2];
                computeBounds(bossHp, 0, rowTotal);
                logFlags = arrn3[difficulty - 1];
                if (layoutType != 0) {
                    bossHp[5] = bossHp[1];
                } else {
                    bossHp[5] = cellHeight;
                }
                bossHp[4] = 2 * cellWidth;
                bossHp[6] = 16 * cellWidth;
                if (layoutType != 4) {
                    int n = 16 - arrn2[difficulty - 1];
                    bossHp[7] = n * cellHeight;
                } else {
                    bossHp[7] = bossHp[3];
                }
                bossDamage[4] = bossHp[0];
                bossDamage[5] = bossHp[1];
                startTween(bossDamage, bossDamage[4], bossDamage[5], logFlags);
                initCell(mapIndex, rowTotal);
                for (int i = 0; i < rowTotal; ++i) {
                    int n = 3;
                    Object[] arrobject = cells[i];
                    int n6 = getFacing(arrobject);
                    if (n6 == 2) {
                        ++bossPhase;
                    }
                    switch (difficulty) {
                        case 2: {
                            if (n6 != 1) break;
                            n = 4;
                            break;
                        }
                        case 3: {
                            if (n6 != 1) break;
                            n = 5;
                            break;
                        }
                        case 4: {
                            if (n6 == 0) {
                                n = 4;
                            }
                            if (n6 != 1) break;
                            n = 5;
                            break;
                        }
                    }
                    setState(arrobject, n);
                    setKind(arrobject, mapLayoutIndex(n));
                }
                return rowTotal;
            }
            case 2: {
                bossPhase = 0;
                bonusSlots = 0;
                loadMapStream(Device.getResource(0x20003), 2, mapIndex, 0, 1);
                rowTotal = levelData[mapIndex][2];
                initCell(mapIndex, rowTotal);
                for (int i = 0; i < rowTotal; ++i) {
                    int n = 3;
                    Object[] arrobject = cells[i];
                    int n7 = getFacing(arrobject);
                    if (n7 == 2) {
                        ++bossPhase;
                    }
                    switch (difficulty) {
                        case 2: 
                        case 3: {
                            if (n7 != 0) break;
                            n = 4;
                            break;
                        }
                        case 4: {
                            if (n7 != 0) break;
                            n = 5;
                            break;
                        }
                    }
                    setState(arrobject, n);
                    setKind(arrobject, mapLayoutIndex(n));
                }
                quarterCount = rowTotal >> 2;
                int n2 = heightTable[difficulty - 1];
                spriteLimit = (10 - n2) * cellHeight;
                shiftCells(0, rowTotal, 0, spriteLimit - cellHeight);
                return rowTotal;
            }
            case 6: {
                bossPhase = 0;
                loadMapStream(Device.getResource(0x20003), 8, mapIndex, 0, 1);
                rowTotal = levelData[mapIndex][1];
                initCell(mapIndex, rowTotal);
                for (int i = 0; i < rowTotal; ++i) {
                    Object[] arrobject = cells[i];
                    int n = getFacing(arrobject);
                    if (n == 2) {
                        ++bossPhase;
                    }
                }
                cellCooldowns = new int[rowTotal];
                return rowTotal;
            }
        }
        return 0;
    }

    private static int mapLayoutIndex(int blockValue) {
        if (blockValue == 4) {
            return 1;
        }
        if (blockValue == 5) {
            return 3;
        }
        return 0;
    }

    private static boolean noSpecials() {
        if (bossPhase <= 0) {
            return true;
        }
        return false;
    }

}
