import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AchievementMenu {

    public static boolean isRunning;
    private static boolean hasSavedStats;
    public static Object[] entities;
    public static int elapsedTicks;
    public static int elapsedMillis;
    public static float scale;
    public static int gameMode;
    public static int difficulty;
    public static boolean[] dirtyFlags;
    public static boolean[] enabledFlags;
    public static Controller mainController;
    public static Controller altController;
    public static int bestDistance;
    private static int screenWidth;
    private static int screenHeight;
    public static int savedKillCount2;
    public static int savedPrimaryId;
    public static int savedBestScore;
    public static final int cellWidth;
    public static final int cellHeight;
    public static int bonusCoins;
    public static int bonusTime;
    public static int bonusKills;
    public static int bonusItems;
    public static int baseLevel;
    public static int charmCount;
    private static int randomTip;
    public static int killCount2;
    public static int primaryId;
    public static int bestScore;
    private static int chapterIndex;
    private static int rageTimer;
    private static int[] scratch;
    public static final int[] layoutTable;
    private static int[][] grid;
    public static boolean[] slotFlags;
    public static int[][] slotStates;
    public static Object[][] cells;
    private static char[] charBuffer;
    private static Vector queue;
    private static Item[] items;

    private static void initSlot(final int n, final int n2) {
        slotStates[n][0] = 1;
        slotStates[n][4] = 0;
        slotStates[n][7] = 0;
        slotStates[n][5] = 0;
        slotStates[n][6] = 0;
        slotStates[n][3] = 5137;
        slotStates[n][1] = n2;
        slotStates[n][2] = n2;
    }

    private static void computeBounds(final int[] array, final int n, final int n2) {
        int n4 = cellWidth * 20;
        int n5 = cellHeight * 17;
        int max = 0;
        int max2 = 0;
        for (int i = n; i < n + n2; ++i) {
            final Object[] array2 = cells[i];
            n4 = Math.min(n4, ((int[])array2[1])[1]);
            n5 = Math.min(n5, ((int[])array2[1])[2]);
            max = Math.max(max, ((int[])array2[1])[1] + getWidthSpan(array2));
            max2 = Math.max(max2, ((int[])array2[1])[2] + getHeightSpan(array2));
        }
        array[3] = max2 - n5;
        array[2] = max - n4;
        array[0] = n4;
        array[1] = n5;
    }

    private static void shiftCells(final int n, final int n2, final int n3, final int n4) {
        for (int i = n; i < n + n2; ++i) {
            if (isVisible(AchievementMenu.cells[i])) {
                final int n5 = ((int[])AchievementMenu.cells[i][1])[1] + n3;
                final int n6 = ((int[])AchievementMenu.cells[i][1])[2] + n4;
                ((int[])AchievementMenu.cells[i][1])[1] = n5;
                ((int[])AchievementMenu.cells[i][1])[2] = n6;
            }
        }
    }

    private static void startTween(final int[] array, final int n, final int n2, final int n3) {
        final int n4 = array[4];
        final int n5 = array[5];
        final int n6 = n;
        final int n7 = n2;
        final int n8 = Math.abs(n4 - n6);
        final int n9 = Math.abs(n5 - n7);
        final int min = Math.min(n8, n9);
        // approximates the straight-line distance as max + 53/128 * min
        final int n10 = Math.max(n8, n9) + ((min << 5) + (min << 4) + (min << 2) + min >> 7);
        array[6] = 0;
        if (n10 == 0) {
            array[7] = 0;
            array[0] = (array[2] = array[4]);
            array[1] = (array[3] = array[5]);
            return;
        }
        array[7] = n10 * 1000 / n3;
        array[0] = array[4];
        array[1] = array[5];
        array[2] = n;
        array[3] = n2;
    }

    private static boolean stepTween(final int[] array, final int n) {
        array[6] += 25;
        if (array[6] >= array[7]) {
            array[4] = array[2];
            array[5] = array[3];
            return true;
        }
        for (int i = 0; i < 2; ++i) {
            final int n2 = (i == 0) ? 0 : 1;
            final int n3 = (i == 0) ? 2 : 3;
            final int n4 = (i == 0) ? 4 : 5;
            if (array[n2] < array[n3]) {
                array[n4] = array[n2] + (array[n3] - array[n2]) * array[6] / array[7];
                array[n4] = Math.min(array[n4], array[n3]);
            }
            else if (array[n2] > array[n3]) {
                array[n4] = array[n2] - (array[n2] - array[n3]) * array[6] / array[7];
                array[n4] = Math.max(array[n4], array[n3]);
            }
        }
        return false;
    }

    public static void allocCell(final Object[] array) {
        array[0] = new boolean[2];
        array[1] = new int[4];
    }

    public static void allocCellAt(final Object[] array, final int n) {
        array[0] = new boolean[2];
        array[1] = new int[4];
        ((int[])array[1])[0] = (n & 0xFFFFFC00);
        setColumn(array, (n & 0x3E0) >> 5);
        setRow(array, n & 0x1F);
    }

    public static void copyCell(final Object[] array, final Object[] array2) {
        array[0] = new boolean[2];
        array[1] = new int[4];
        ((int[])array[1])[0] = ((int[])array2[1])[0];
        ((int[])array[1])[1] = ((int[])array2[1])[1];
        ((int[])array[1])[2] = ((int[])array2[1])[2];
        ((boolean[])array[0])[0] = ((boolean[])array2[0])[0];
        ((int[])array[1])[3] = ((int[])array2[1])[3];
        ((boolean[])array[0])[1] = ((boolean[])array2[0])[1];
    }

    // the top bit of the packed flags marks a hidden cell
    public static final boolean isVisible(final Object[] array) {
        return (((int[])array[1])[0] >> 31 & 0x1) == 0;
    }

    public static final int getKind(final Object[] array) {
        return ((int[])array[1])[0] >> 29 & 0x3;
    }

    public static final int getState(final Object[] array) {
        return ((int[])array[1])[0] >> 23 & 0x3F;
    }

    public static final int getVariant(final Object[] array) {
        return ((int[])array[1])[0] >> 20 & 0x7;
    }

    private static int getLayer(final Object[] array) {
        return ((int[])array[1])[0] >> 12 & 0x7;
    }

    public static final int getSubtype(final Object[] array) {
        return ((int[])array[1])[0] >> 10 & 0x3;
    }

    public static final int getColumn(final Object[] array) {
        return ((int[])array[1])[1] / cellWidth;
    }

    private static int getWidthSpan(final Object[] array) {
        switch (getKind(array)) {
            case 1: {
                return cellWidth;
            }
            case 2:
            case 3: {
                return 2 * cellWidth;
            }
            default: {
                return 0;
            }
        }
    }

    private static int getHeightSpan(final Object[] array) {
        switch (getKind(array)) {
            case 1:
            case 2: {
                return cellHeight;
            }
            case 3: {
                return 2 * cellHeight;
            }
            default: {
                return 0;
            }
        }
    }

    public static final int getRow(final Object[] array) {
        return ((int[])array[1])[2] / cellHeight;
    }

    public static final void setState(final Object[] array, final int n) {
        ((int[])array[1])[0] = ((((int[])array[1])[0] & 0xE07FFFFF) | ((n & 0x3F) << 23));
    }

    public static final void setVariant(final Object[] array, final int n) {
        ((int[])array[1])[0] = ((((int[])array[1])[0] & 0xFF8FFFFF) | (n & 0x7) << 20);
    }

    private static void setLayer(final Object[] array, final int n) {
        ((int[])array[1])[0] = ((((int[])array[1])[0] & 0xFFF07FFF) | (n & 0x1F) << 15);
    }

    private static void setSide(final Object[] array, final int n) {
        ((int[])array[1])[0] = ((((int[])array[1])[0] & 0xFFFF8FFF) | (n & 0x7) << 12);
    }

    public static final void setKind(final Object[] array, final int n) {
        ((int[])array[1])[0] = ((((int[])array[1])[0] & 0xFFFFF3FF) | (n & 0x3) << 10);
    }

    public static final void setColumn(final Object[] array, final int n) {
        ((int[])array[1])[1] = n * cellWidth;
    }

    public static final void setRow(final Object[] array, final int n) {
        ((int[])array[1])[2] = n * cellHeight;
    }

    private static void hide(final Object[] array) {
        final int[] array2 = (int[])array[1];
        final int n = 0;
        array2[n] |= -2147483648;
    }

    private static void show(final Object[] array) {
        final int[] array2 = (int[])array[1];
        final int n = 0;
        array2[n] &= Integer.MAX_VALUE;
    }

    public static final void configure(final Object[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int n7 = 0;
        switch (n2) {
            case 3: {
                n7 = 0;
                break;
            }
            case 4: {
                n7 = 1;
                break;
            }
            case 5: {
                n7 = 3;
                break;
            }
        }
        ((int[])array[1])[0] = (0x0 | (n & 0x3) << 29 | (n2 & 0x3F) << 23 | (n3 & 0x7) << 20 | (n7 & 0x3) << 10);
        setColumn(array, n5);
        setRow(array, n6);
        ((boolean[])array[0])[0] = false;
        ((int[])array[1])[3] = 0;
        ((boolean[])array[0])[1] = false;
    }

    public static void allocState(final Object[] array) {
        array[0] = new int[10];
    }

    public static void resetUi() {
        Hud.init();
    }

    public static final void releaseCell(final Object[] array) {
        array[1] = null;
        Hud.release();
    }

    public static final void openDialog(final Object[] array, final int n, final int n2) {
        ((int[])array[0])[1] = n2;
        ((int[])array[0])[2] = n;
        if ((n2 == 2 || n2 == 1) && (n == 3 || n == 1)) {
            Device.addCommand(15, 0);
        }
        else {
            Device.addCommand(14, 0);
        }
        if (n == 1) {
            Device.addCommand(13, 0);
        }
        else if ((n2 == 2 || n2 == 1) && n == 3) {
            Device.addCommand(37, 0);
        }
        String text = "";
        switch (((int[])array[0])[1]) {
            case 1: {
                if (((int[])array[0])[2] == 0) {
                    text = Device.getString(141);
                    break;
                }
                if (((int[])array[0])[2] == 1) {
                    randomTip = randomPositive() % 6;
                    final int n3 = randomPositive() % AchievementMenu.idsHigh.length;
                    final StringBuffer append = new StringBuffer().append(Device.getString(AchievementMenu.idsHigh[n3])).append("\\n");
                    final String template = append.append(Device.getString(142)).toString();
                    final int n4 = baseLevel - charmCount;
                    charmCount = baseLevel;
                    text = Device.format(template, new String[] { formatNumber(bestScore), formatNumber(primaryId), new StringBuffer().append((n4 >= 0) ? "+" : "-").append(Math.abs(n4)).toString(), GameView.getMessage(randomTip), Integer.toString(elapsedTicks / 5 + 1), Integer.toString(elapsedTicks + 1) });
                    break;
                }
                if (((int[])array[0])[2] == 3) {
                    randomTip = randomPositive() % 6;
                    final String template2 = Device.getString(144);
                    charmCount = baseLevel;
                    text = Device.format(template2, new String[] { formatNumber(bestScore), formatNumber(primaryId), GameView.getMessage(randomTip), Integer.toString(elapsedTicks / 5 + 1), Integer.toString(elapsedTicks + 1) });
                    break;
                }
                if (((int[])array[0])[2] == 2) {
                    final int n5 = randomPositive() % AchievementMenu.idsLow.length;
                    final StringBuffer append2 = new StringBuffer().append(Device.getString(AchievementMenu.idsLow[n5])).append("\\n");
                    text = Device.format(append2.append(Device.getString(143)).toString(), new String[] { formatNumber(bestScore), formatNumber(primaryId) });
                    break;
                }
                break;
            }
            case 2: {
                if (((int[])array[0])[2] == 0) {
                    text = Device.format(Device.getString(145), new String[] { Integer.toString(5) });
                    break;
                }
                if (((int[])array[0])[2] == 2) {
                    final int n6 = randomPositive() % AchievementMenu.idsLow.length;
                    final StringBuffer append3 = new StringBuffer().append(Device.getString(AchievementMenu.idsLow[n6])).append("\\n");
                    text = Device.format(append3.append(Device.getString(146)).toString(), new String[] { Integer.toString(DCWall3D.currentStage), Integer.toString(bestDistance + 1), formatNumber(primaryId) });
                    break;
                }
                if (((int[])array[0])[2] == 1) {
                    text = Device.format(Device.getString(150), new String[] { Integer.toString(DCWall3D.currentStage) });
                    break;
                }
                if (((int[])array[0])[2] == 4) {
                    text = Device.getString(147);
                    break;
                }
                if (((int[])array[0])[2] == 5) {
                    text = Device.format(Device.getString(148), new String[] { formatNumber(primaryId) });
                    break;
                }
                if (((int[])array[0])[2] == 3) {
                    text = Device.format(Device.getString(149), new String[] { Integer.toString(bestDistance + 1), formatNumber(primaryId), Integer.toString(DCWall3D.currentStage) });
                    break;
                }
                break;
            }
            case 3: {
                if (((int[])array[0])[2] == 0) {
                    final int[] array2 = { 327, 328, 329, 330 };
                    final int[] array3 = { 100, 100, 140, 150 };
                    text = Device.format(Device.getString(151), new String[] { Integer.toString(array3[AchievementMenu.difficulty - 1]), Device.getString(array2[AchievementMenu.difficulty - 1]) });
                    break;
                }
                if (((int[])array[0])[2] == 2) {
                    final int n7 = randomPositive() % AchievementMenu.idsLow.length;
                    final StringBuffer append4 = new StringBuffer().append(Device.getString(AchievementMenu.idsLow[n7])).append("\\n");
                    text = Device.format(append4.append(Device.getString(152)).toString(), new String[] { Integer.toString(AchievementMenu.chapterIndex + 1), Integer.toString(AchievementMenu.rageTimer >> 2), Integer.toString(AchievementMenu.elapsedMillis / 1000) });
                    break;
                }
                break;
            }
        }
        ((int[])array[0])[6] = (((int[])array[0])[7] = 0);
        array[1] = Controller.wrapText(text, DCWall3D.font, AchievementMenu.screenWidth - 16);
        Hud.layoutText(((String[])array[1])[0]);
        switch (((int[])array[0])[2]) {
            case 2: {
                Hud.setMode(4);
                break;
            }
            case 5: {
                Hud.setMode(2);
                break;
            }
            case 4: {
                Hud.setMode(3);
                break;
            }
            case 1: {
                Hud.setMode(randomPositive() % 4);
                break;
            }
            default: {
                Hud.setMode(1);
                break;
            }
        }
        ((int[])array[0])[3] = 0;
        ((int[])array[0])[4] = 0;
        ((int[])array[0])[5] = 0;
        ((int[])array[0])[9] = (((int[])array[0])[8] = 0);
        ((int[])array[0])[0] = -1;
    }

    public static final int updateDialog(final Object[] array, final int n) {
        final int[] array2 = (int[])array[0];
        final int n2 = 9;
        array2[n2] += n;
        switch (((int[])array[0])[8]) {
            case 0: {
                if (((int[])array[0])[9] >= 500) {
                    ((int[])array[0])[8] = 1;
                    ((int[])array[0])[9] = 0;
                    break;
                }
                break;
            }
            case 1: {
                final int[] array4 = (int[])array[0];
                final int n4 = 3;
                array4[n4] += n;
                final int[] array5 = (int[])array[0];
                final int n5 = 5;
                array5[n5] += n;
                GameView.addTimer(n);
                if (((int[])array[0])[7] >= ((String[])array[1]).length) {
                    if (((int[])array[0])[2] == 5) {
                        if (Hud.mode != 5) {
                            Hud.setMode(5);
                        }
                    }
                    else if (Hud.mode != 0) {
                        Hud.setMode(0);
                    }
                    DCWall3D.finishDialog();
                }
                else if (((int[])array[0])[6] >= ((String[])array[1])[((int[])array[0])[7]].length()) {
                    final int[] array6 = (int[])array[0];
                    final int n6 = 4;
                    array6[n6] += n;
                    if (((int[])array[0])[4] >= 700) {
                        ((int[])array[0])[4] = 0;
                        ((int[])array[0])[3] = 0;
                        ((int[])array[0])[6] = 0;
                        ++((int[])array[0])[7];
                        if (((int[])array[0])[7] < ((String[])array[1]).length) {
                            Hud.layoutText(((String[])array[1])[((int[])array[0])[7]]);
                        }
                    }
                }
                else {
                    // reveal one character for every 40 ms of elapsed time
                    while (((int[])array[0])[3] > 0) {
                        ((int[])array[0])[3] -= 40;
                        ++((int[])array[0])[6];
                    }
                }
                Hud.advance(n);
                break;
            }
        }
        int transition = -1;
        if (((int[])array[0])[0] == 3) {
            transition = 6;
        }
        else if (((int[])array[0])[0] == 1) {
            switch (((int[])array[0])[2]) {
                case 2:
                case 5: {
                    transition = 4;
                    break;
                }
            }
        }
        if (transition == -1) {
            if (((int[])array[0])[1] == 1) {
                if (((int[])array[0])[2] == 3) {
                    if (((int[])array[0])[0] == 1) {
                        transition = 10;
                    }
                    else if (((int[])array[0])[0] == 2) {
                        transition = 9;
                    }
                }
                else if (((int[])array[0])[2] == 0) {
                    if (((int[])array[0])[0] == 1) {
                        transition = 9;
                    }
                }
            }
            else if (((int[])array[0])[1] == 3) {
                if (((int[])array[0])[0] == 1) {
                    transition = 11;
                }
            }
            else if (((int[])array[0])[1] == 2) {
                if (((int[])array[0])[2] == 3 || ((int[])array[0])[2] == 1) {
                    if (((int[])array[0])[0] == 1) {
                        transition = 8;
                    }
                    else if (((int[])array[0])[0] == 2) {
                        transition = 7;
                    }
                }
                else if (((int[])array[0])[2] == 0) {
                    if (((int[])array[0])[0] == 1) {
                        transition = 7;
                    }
                }
            }
        }
        if (transition == -1) {
            if (((int[])array[0])[0] == 1) {
                switch (((int[])array[0])[2]) {
                    case 0:
                    case 1:
                    case 3:
                    case 4: {
                        transition = 5;
                        break;
                    }
                }
            }
        }
        ((int[])array[0])[0] = -1;
        return transition;
    }

    public static final void drawDialog(final Object[] array, final Graphics graphics) {
        switch (((int[])array[0])[8]) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, AchievementMenu.screenWidth, AchievementMenu.screenHeight);
                graphics.setColor(16777215);
                if (((int[])array[0])[9] < 200) {
                    graphics.drawLine(AchievementMenu.screenWidth >> 1, AchievementMenu.screenHeight >> 1, AchievementMenu.screenWidth >> 1, AchievementMenu.screenHeight >> 1);
                    break;
                }
                if (((int[])array[0])[9] < 300 && ((int[])array[0])[9] >= 200) {
                    graphics.drawLine(AchievementMenu.screenWidth >> 2, AchievementMenu.screenHeight >> 1, AchievementMenu.screenWidth * 3 >> 2, AchievementMenu.screenHeight >> 1);
                    break;
                }
                if (((int[])array[0])[9] < 400 && ((int[])array[0])[9] >= 300) {
                    graphics.fillRect(0, AchievementMenu.screenHeight * 3 >> 3, AchievementMenu.screenWidth, AchievementMenu.screenHeight >> 2);
                    break;
                }
                graphics.fillRect(0, 0, AchievementMenu.screenWidth, AchievementMenu.screenHeight);
                break;
            }
            case 1: {
                GameView.drawCenteredImage(graphics, DCWall3D.backgroundImage);
                Renderer3D.beginFrame(graphics);
                Hud.render(graphics);
                Renderer3D.endFrame(graphics);
                drawText(array, graphics, false);
                drawText(array, graphics, true);
                break;
            }
        }
    }

    public static final void onEvent(final Object[] array, final int n, final int n2) {
        if (n2 == 0 && Device.toKeyCode(n) == 53) {
            ((int[])array[0])[0] = 1;
        }
        if (n2 == 3) {
            if (n == 1 || n == 14 || n == 15) {
                ((int[])array[0])[0] = 1;
            }
            else if (n == 13) {
                ((int[])array[0])[0] = 3;
            }
            else if (n == 37) {
                ((int[])array[0])[0] = 2;
            }
        }
    }

    public static void reportStats() {
        if (!AchievementMenu.isRunning) {
            final int n = AchievementMenu.bonusCoins + AchievementMenu.bonusTime + AchievementMenu.bonusKills + AchievementMenu.bonusItems;
            ScoreTable.insertScore(0, new int[] { n }, null);
            if (AchievementMenu.gameMode == 1) {
                ScoreTable.insertScore(2, new int[] { AchievementMenu.primaryId }, null);
            }
            else if (AchievementMenu.gameMode == 2) {
                ScoreTable.insertScore(1, new int[] { AchievementMenu.primaryId }, null);
            }
            else if (AchievementMenu.gameMode == 3) {
                ScoreTable.insertScore(3, new int[] { AchievementMenu.elapsedMillis / 1000 }, null);
            }
        }
        if (AchievementMenu.gameMode == 1) {
            if (AchievementMenu.hasSavedStats) {
                AchievementMenu.savedPrimaryId = AchievementMenu.primaryId;
                AchievementMenu.savedKillCount2 = AchievementMenu.killCount2;
                AchievementMenu.savedBestScore = AchievementMenu.bestScore;
            }
            else {
                AchievementMenu.savedPrimaryId = 0;
                AchievementMenu.savedBestScore = 0;
            }
        }
    }

    private static void drawText(final Object[] array, final Graphics graphics, final boolean currentOnly) {
        final int n = DCWall3D.font.getHeight() >> 1 << 1;
        int n2 = (AchievementMenu.screenHeight >> 1) + n;
        for (int n3 = Math.min(((int[])array[0])[7], ((String[])array[1]).length - 1); n3 >= 0 && (n2 -= n) >= 0; --n3) {
            if ((currentOnly && n3 != ((int[])array[0])[7]) || (!currentOnly && n3 == ((int[])array[0])[7])) {
                continue;
            }
            final int min = Math.min((((int[])array[0])[7] != n3) ? ((String[])array[1])[n3].length() : ((int[])array[0])[6], ((String[])array[1])[n3].length());
            final String visible = ((String[])array[1])[n3].substring(0, min);
            DCWall3D.font.drawString(graphics, visible, 8, n2, 20);
            if (((int[])array[0])[7] != n3 || ((int[])array[0])[5] % 200 >= 100) {
                continue;
            }
            DCWall3D.font.drawString(graphics, "_", 8 + DCWall3D.font.stringWidth(visible), n2, 20);
        }
    }
}
