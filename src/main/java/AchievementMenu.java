import java.util.Random;
import java.util.Vector;

public final class AchievementMenu {
    public static boolean isRunning;
    public static int tickCounter;
    private static int elapsed;
    public static int maxLevel;
    private static int frameDelay;
    private static boolean hasSavedStats;
    public static Object[] entities;
    public static int elapsedTicks;
    public static int cursorX;
    public static int elapsedMillis;
    public static float scale;
    public static int gameMode;
    public static boolean muted;
    public static boolean ready = false;
    private static int lastSelected;
    public static boolean[] dirtyFlags;
    public static boolean[] stateFlags;
    public static Controller musicPlayer;
    public static Controller sfxPlayer;
    private static int pendingState;
    public static int bestDistance;
    public static int overlayAlpha;
    private static boolean optionEnabled;
    public static Random random;
    public static final int cellWidth;
    public static final int cellHeight;
    private static int phase;
    private static boolean blinkTick;
    public static boolean cleared;
    public static boolean failed;
    private static boolean hintShown;
    private static boolean busy;
    private static boolean bonusShown2;
    public static int ghostCount;
    private static int hitTimer;
    private static int selectedRow;
    public static int selectedColumn;
    public static boolean achievementPending;
    public static int fadeOutFrames;
    private static int[] cellTimers;
    private static int eventCount;
    public static int[][] playerStates;
    public static int phase2;
    public static int selectedLevel;
    private static int chainCounter;
    public static int primaryId;
    private static int prevScore;
    public static int lastBonusScore;
    private static int lastHitTick;
    public static int comboMeter;
    private static boolean[] enabledTypes;
    private static int maxHealth;
    private static boolean frameFlag;
    public static int[][] levelData;
    private static boolean animating;
    public static int[][] boardCells;
    public static Object[][] cells;
    private static int activeCount;
    public static int bonusIndex;
    public static int difficulty2;
    private static char keyCode;
    private static char[] charBuffer;
    private static Vector pendingEvents;
    private static int layoutType;
    private static int rowTotal;
    private static int logFlags;
    private static int[] bossHp;
    private static int[] bossDamage;
    private static TrackState[] sprites;
    private static int columnCount;
    private static int initialRowCount;
    private static int pageCount;
    private static int bonusSlots;
    private static int spriteLimit;
    private static int[] cellCooldowns;

    public static final int update(int delta) {
        if (!muted) {
            if (tickCounter > 0) {
                Device.clearSoftKeys();
                Device.setSoftKeys(14, 1);
            } else {
                Device.clearSoftKeys();
                Device.setSoftKeys(9, 0);
            }
        }
        if (muted && GameView.phase == 1 && GameView.idleTimer > 1000) {
            if (achievementPending) {
                sfxPlayer.tick(25);
            } else {
                musicPlayer.tick(25);
            }
            tickCounter = 0;
            return fadeOutFrames;
        }
        processPendingState();
        tickCounter = Math.max(0, tickCounter - 25);
        lastHitTick += 25;
        chainCounter += 25;
        hitTimer += 25;
        if (tickCounter <= 0) {
            if (gameMode == 3) {
                elapsedMillis += 25;
            }
            if (boardCells[bonusIndex][2] == 0) {
                chainCounter = 0;
            }
            if (chainCounter > 12000 && enabledTypes[4]) {
                chainCounter = 0;
                spawnDialog(adjustY(bonusIndex, 20 * cellWidth / 2, true), adjustY(bonusIndex, cellHeight, false), 4);
            }
            if (lastHitTick < 500) {
                lastBonusScore = prevScore + ((primaryId - prevScore) * lastHitTick) / 500;
            } else {
                lastBonusScore = primaryId;
            }
            phase += 25;
            if (phase >= 250) {
                phase -= 250;
                blinkTick = true;
            } else {
                blinkTick = false;
            }
            if (phase2 != 14 && phase2 != 15 && phase2 != 16) {
                elapsed += 25;
                if (blinkTick) {
                    int startIndex = boardCells[bonusIndex][7];
                    int count = boardCells[bonusIndex][1];
                    for (int i = startIndex; i < startIndex + count; i++) {
                        Object[] obj;
                        if (isVisible(obj = cells[i])) {
                            int layer = getLayer(obj);
                            int remaining = Math.max((((int[]) obj[1])[0] >> 15 & 31) - 1, 0);
                            boolean expired = remaining == 0;
                            setLayer(obj, remaining);
                            switch (layer) {
                                case 1:
                                    if (expired) {
                                        setSide(obj, 2);
                                    }
                                    break;
                                case 2:
                                    setSide(obj, 0);
                                    break;
                                default:
                                    break;
                            }
                            cells[i] = obj;
                        }
                    }
                }
                switch (difficulty2) {
                    case 1:
                        if (phase2 == 9 || phase2 == 7) {
                            break;
                        }
                        if (!noSpecials()) {
                            switch (layoutType) {
                                case 0: {
                                    if (stepTween(bossDamage, 25)) {
                                        int minX = bossHp[4];
                                        int minY = bossHp[5];
                                        int maxX = bossHp[4] + bossHp[6] - bossHp[2];
                                        int maxY = bossHp[5] + bossHp[7] - bossHp[3];
                                        int targetX = minX + randomPositive() % (maxX - minX);
                                        int targetY = minY + randomPositive() % (maxY - minY);
                                        startTween(bossDamage, targetX, targetY, logFlags);
                                    }
                                    int dx = bossDamage[4] - bossHp[0];
                                    int dy = bossDamage[5] - bossHp[1];
                                    bossHp[0] += dx;
                                    bossHp[1] += dy;
                                    shiftCells(0, rowTotal, dx, dy);
                                    break;
                                }
                                case 1: {
                                    if (stepTween(bossDamage, 25)) {
                                        int minX = bossHp[4];
                                        int maxX = bossHp[4] + bossHp[6] - bossHp[2];
                                        int targetX = minX + randomPositive() % (maxX - minX);
                                        startTween(bossDamage, targetX, bossHp[1], logFlags);
                                    }
                                    int dx = bossDamage[4] - bossHp[0];
                                    bossHp[0] += dx;
                                    shiftCells(0, initialRowCount, dx, 0);

                                    for (int track = 0; track < 3; track++) {
                                        TrackState state = sprites[track];
                                        int first = initialRowCount + track * columnCount;
                                        if (state.enabled) {
                                            if (stepTween(state.keyValues, 25)) {
                                                int minY = state.keyTimes[5];
                                                int maxY = state.keyTimes[5] + state.keyTimes[7] - state.keyTimes[3];
                                                int targetY = minY + randomPositive() % (maxY - minY);
                                                startTween(state.keyValues, state.keyTimes[0], targetY, logFlags);
                                            }
                                            int dy = state.keyValues[5] - state.keyTimes[1];
                                            state.keyTimes[1] += dy;

                                            for (int k = first; k < first + columnCount; k++) {
                                                ((int[]) cells[k][1])[2] += dy;
                                            }
                                        } else {
                                            state.count += 25;
                                            if (state.count >= 3000) {
                                                state.count = 0;
                                                state.enabled = true;

                                                for (int k = first; k < first + columnCount; k++) {
                                                    show(cells[k]);
                                                    boardCells[bonusIndex][2]++;
                                                    activeCount++;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    int time = bonusSlots += 25;
                                    float amplitude = (float) (2 * cellHeight)
                                            * (float) Math.sin(3.141592653589793 * time / 10000.0);
                                    float period = 12.0F
                                            + 6.0F * (float) Math.sin(3.141592653589793 * time / 20000.0);

                                    for (int column = 0; column < pageCount; column++) {
                                        int offset = (int) (amplitude * 2.0F * Math.sin(3.141592653589793
                                                * (bonusSlots + (column << 8)) / (period * 512.0F)));
                                        int limit = 17 * cellHeight << 1;

                                        for (int row = 3; row >= 0; row--) {
                                            int index = row * pageCount + column;
                                            Object[] cell = cells[index];
                                            if (row % 2 == 1) {
                                                if (!isVisible(cell)) {
                                                    continue;
                                                }
                                                ((int[]) cell[1])[2] = spriteLimit + offset + row * cellHeight;
                                            } else {
                                                if (!isVisible(cell)) {
                                                    continue;
                                                }
                                                int y = ((int[]) cell[1])[2] + 78;
                                                if (row == 2 && isVisible(cells[pageCount + column]) && isVisible(cells[3 * pageCount + column])) {
                                                    ((int[]) cell[1])[2] = limit;
                                                } else if (y > limit) {
                                                    ((int[]) cell[1])[2] = limit;
                                                } else {
                                                    ((int[]) cell[1])[2] = y;
                                                }

                                                if (((int[]) cell[1])[2] > 17 * cellHeight) {
                                                    tryProcessCell(5, index, 5, true);
                                                }

                                                if (intersectsRect(playerStates[0], false, 0, ((int[]) cell[1])[1], ((int[]) cell[1])[2], getWidthSpan(cell), getHeightSpan(cell))) {
                                                    onPlayerHit();
                                                    tryProcessCell(5, index, 5, true);

                                                    for (int k = 0; k < rowTotal; k++) {
                                                        Object[] other;
                                                        if (isVisible(other = cells[k]) && getFacing(other) == 2 && ((int[]) other[1])[2] > 13 * cellHeight) {
                                                            tryProcessCell(5, k, 5, true);
                                                        }
                                                    }
                                                }
                                            }

                                            limit = ((int[]) cell[1])[2] - cellHeight;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    if (stepTween(bossDamage, 25)) {
                                        int minX = bossHp[4];
                                        int minY = bossHp[5];
                                        int maxX = bossHp[4] + bossHp[6] - bossHp[2];
                                        int maxY = bossHp[5] + bossHp[7] - bossHp[3];
                                        int targetX;
                                        int targetY;
                                        // Walk the corners of the area one after another
                                        if (bossDamage[4] == minX && bossDamage[5] == minY) {
                                            targetX = minX;
                                            targetY = maxY;
                                        } else if (bossDamage[4] == minX && bossDamage[5] == maxY) {
                                            targetX = maxX;
                                            targetY = maxY;
                                        } else if (bossDamage[4] == maxX && bossDamage[5] == maxY) {
                                            targetX = maxX;
                                            targetY = minY;
                                        } else {
                                            targetX = minX;
                                            targetY = minY;
                                        }

                                        startTween(bossDamage, targetX, targetY, logFlags);
                                    }

                                    int dx = bossDamage[4] - bossHp[0];
                                    int dy = bossDamage[5] - bossHp[1];
                                    bossHp[0] += dx;
                                    bossHp[1] += dy;
                                    shiftCells(0, rowTotal, dx, dy);
                                    break;
                                }
                                case 4: {
                                    if (stepTween(bossDamage, 25)) {
                                        int minX = bossHp[4];
                                        int maxX = bossHp[4] + bossHp[6] - bossHp[2];
                                        int y = bossHp[1];
                                        int targetX;
                                        if (bossDamage[4] == minX) {
                                            targetX = maxX;
                                        } else {
                                            targetX = minX;
                                        }

                                        startTween(bossDamage, targetX, y, logFlags);
                                    }

                                    int dx = bossDamage[4] - bossHp[0];
                                    int dy = bossDamage[5] - bossHp[1];
                                    bossHp[0] += dx;
                                    bossHp[1] += dy;
                                    shiftCells(0, rowTotal, dx, dy);
                                    break;
                                }
                                case 5:
                                    for (int track = 0; track < 3; track++) {
                                        TrackState state = sprites[track];
                                        int first = initialRowCount + track * columnCount;
                                        if (state.enabled) {
                                            if (stepTween(state.keyValues, 25)) {
                                                int targetX;
                                                if (state.keyValues[4] < 10 * cellWidth) {
                                                    targetX = 18 * cellWidth - state.keyTimes[2];
                                                } else {
                                                    targetX = 2 * cellWidth;
                                                }

                                                startTween(state.keyValues, targetX, state.keyTimes[1], logFlags);
                                            }

                                            int dx = state.keyValues[4] - state.keyTimes[0];
                                            state.keyTimes[0] += dx;

                                            for (int k = first; k < first + columnCount; k++) {
                                                ((int[]) cells[k][1])[1] += dx;
                                            }
                                        } else {
                                            state.count += 25;
                                            if (state.count >= 3000) {
                                                state.count = 0;
                                                state.enabled = true;

                                                for (int k = first; k < first + columnCount; k++) {
                                                    show(cells[k]);
                                                    boardCells[bonusIndex][2]++;
                                                    activeCount++;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 6:
                                    for (int k = 0; k < rowTotal; k++) {
                                        Object[] cell;
                                        int state;
                                        if ((state = getState(cell = cells[k])) == 5 && cellCooldowns[k] > 0) {
                                            cellCooldowns[k] -= 25;
                                            if (cellCooldowns[k] <= 0) {
                                                cellCooldowns[k] = 0;
                                                setKind(cell, mapLayoutIndex(state));
                                                show(cell);
                                                boardCells[bonusIndex][2]++;
                                                activeCount++;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 0:
                    case 3:
                        if (animating && activeCount > 3) {
                            int[] counts = new int[3];
                            int startIndex = boardCells[bonusIndex][7];
                            int count = boardCells[bonusIndex][1];
                            for (int i = startIndex; i < startIndex + count; ++i) {
                                Object[] cell;
                                if (!isVisible(cell = cells[i]) || getState(cell) == 2) {
                                    continue;
                                }
                                switch (getKind(cell)) {
                                    case 1:
                                        counts[0]++;
                                        break;
                                    case 2:
                                        counts[1]++;
                                        break;
                                    case 3:
                                        counts[2]++;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Try the three kinds in a random order and swap two cells of the first kind with more than two
                            int num1 = Math.abs(random.nextInt()) % 3;
                            int num2 = (num1 + ((Math.abs(random.nextInt()) % 2) + 1)) % 3;
                            int num3 = num1 + num2 == 3 ? 0 : (num1 + num2 == 2 ? 1 : 2);
                            int[] nums = new int[]{1 + num1, 1 + num2, 1 + num3};
                            for (int i = 0; i < nums.length; i++) {
                                int nums2;
                                if ((nums2 = counts[nums[i] - 1]) > 2) {
                                    int pick = Math.abs(random.nextInt()) % nums2;
                                    int num4 = (pick + (Math.abs(random.nextInt()) % (nums2 - 2) + 1)) % nums2;
                                    int num1_ = 0;
                                    int num4_ = 0;
                                    int cnt = 0;
                                    for (int j = startIndex; j < startIndex + count; ++j) {
                                        Object[] target;
                                        if (!isVisible(target = cells[j]) || getState(target) == 2 || getKind(target) != nums[i]) {
                                            continue;
                                        }
                                        if (pick == cnt) num1_ = j;
                                        else if (num4 == cnt) num4_ = j;
                                        cnt++;
                                    }
                                    int col1 = getColumn(cells[num1_]);
                                    int row1 = getRow(cells[num1_]);
                                    int col4 = getColumn(cells[num4_]);
                                    int row4 = getRow(cells[num4_]);
                                    setColumn(cells[num1_], col4);
                                    setRow(cells[num1_], row4);
                                    setColumn(cells[num4_], col1);
                                    setRow(cells[num4_], row1);
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            updateAnimations(25);
            flushEvents();
            GameView.updateScene(25);

            if (failed) {
                resetState(true, false, gameMode == 1 || gameMode == 2);
                if (gameMode != 1 && gameMode != 3) {
                    bestDistance++;
                    ghostCount++;
                    addScore(1000);
                    if (bestDistance < 99) {
                        pendingState = 1;
                    } else if (bestDistance == 99) {
                        fadeOutFrames = 6;
                        pendingState = 1;
                    } else if (bestDistance == 100) {
                        fadeOutFrames = 7;
                        DCWall3D.screenState = 0;
                    }
                } else {
                    elapsedTicks += 5;
                    bonusIndex = 0;
                    if (gameMode == 1) {
                        cursorX = elapsedTicks;
                        hasSavedStats = true;
                        fadeOutFrames = 5;
                    } else {
                        failed = false;
                    }
                }
            }

            if (cleared) {
                resetState(true, false, true);
                hasSavedStats = false;
                if (gameMode == 1) {
                    overlayAlpha = elapsedTicks;
                }
                fadeOutFrames = 5;
            }

            bonusShown2 = false;
            frameFlag = false;
        }
        return fadeOutFrames;
    }

    public static final void onKeyEvent(int key, int keyCode) {
        if (tickCounter > 0 && (keyCode == 3 && key == 14 || keyCode == 0 && Device.getGameKey(key) == 53)) {
            tickCounter = 0;
            Device.clearSoftKeys();
            Device.setSoftKeys(9, 0);
        }
        if (muted) {
            if (keyCode == 3 && key == 1 || keyCode == 0 && Device.getGameKey(key) == 53) {
                muted = false;
                Device.clearSoftKeys();
                Device.setSoftKeys(9, 0);
                touchBackend();
                if (!dirtyFlags[lastSelected] && ready) {
                    dirtyFlags[lastSelected] = true;
                    DCWall3D.saveFlags();
                }
            } else if (achievementPending) {
                sfxPlayer.handleKey(key, keyCode);
            } else {
                musicPlayer.handleKey(key, keyCode);
            }
        } else {
            int gameKey = Device.getGameKey(key);
            if (keyCode == 3) {
                if (key == 9) {
                    fadeOutFrames = 4;
                }
            } else if (keyCode == 0) {
                if (tickCounter > 0) {
                    return;
                }

                switch (gameKey) {
                    case 48:
                        if (gameMode == 3) {
                            comboMeter += 400;
                        }
                        break;
                    case 49:
                        if (isRunning && gameMode == 2) {
                            phase2 = 8;
                        } else if (isRunning && (gameMode == 1 || gameMode == 3)) {
                            phase2 = 14;
                        }
                        break;
                    case 50: {
                        int enabledCount = countEnabled();
                        if (enabledCount > 1) {
                            maxLevel--;
                            frameDelay = -500;
                            if (maxLevel < 0) {
                                maxLevel = enabledCount - 1;
                            }
                        }
                        break;
                    }
                    case 51:
                        if (isRunning && (gameMode == 1 || gameMode == 3)) {
                            phase2 = 8;
                        }
                        break;
                    case 52:
                        hintShown = true;
                        break;
                    case 53:
                        bonusShown2 = true;
                        break;
                    case 54:
                        busy = true;
                        break;
                    case 55:
                        if (isRunning) {
                            do {
                                maxHealth++;
                                if (maxHealth >= enabledTypes.length) {
                                    maxHealth = 0;
                                }
                            } while (!enabledTypes[maxHealth]);
                            GameView.showMessage(maxHealth);
                        }
                        break;
                    case 56: {
                        int enabledCount = countEnabled();
                        if (enabledCount > 1) {
                            maxLevel++;
                            frameDelay = 500;
                            if (maxLevel >= enabledCount) {
                                maxLevel = 0;
                            }
                        }
                        break;
                    }
                    case 57:
                        if (isRunning) {
                            spawnDialog(adjustY(bonusIndex, 20 * cellWidth / 2, true), adjustY(bonusIndex, cellHeight, false), maxHealth);
                        }
                        break;
                    default:
                        break;
                }
            } else if (keyCode == 1) {
                switch (gameKey) {
                    case 52:
                        hintShown = false;
                        break;
                    case 54:
                        busy = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final void clearInput() {
        hintShown = false;
        busy = false;
        bonusShown2 = false;
    }

    // Packs an event into the queue; type 10 takes three slots, the others one
    private static void queueEvent(int eventType, int arg1, int arg2) {
        if (eventCount >= 147) {
            new StringBuffer().append("NOTE: event queue is full and will be cleared ").append(eventType).toString();
            flushEvents();
        }

        switch (eventType & 255) {
            case 10:
                cellTimers[eventCount++] = eventType << 24 | eventType >> 8;
                cellTimers[eventCount++] = arg1;
                cellTimers[eventCount] = arg2;
                break;
            case 11:
            case 12:
            case 13:
            case 15:
            case 35:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                cellTimers[eventCount] = eventType << 24 | (arg1 & 255) << 16 | arg2 & '\uffff';
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 71:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79:
            case 83:
            case 84:
            case 85:
                cellTimers[eventCount] = eventType << 24 | (arg2 & 255) << 16 | arg1 & '\uffff';
                break;
            default:
                break;
        }

        eventCount++;
    }

    // Hands every queued event to the view and empties the queue
    private static void flushEvents() {
        int eventType = 0;
        int arg1 = 0;
        int arg2 = 0;

        for (int i = 0; i < eventCount; i++) {
            eventType = cellTimers[i] >> 24;
            switch (eventType) {
                case 10:
                    eventType |= cellTimers[i++] << 8;
                    arg1 = cellTimers[i++];
                    arg2 = cellTimers[i];
                    break;
                case 11:
                case 12:
                case 13:
                case 15:
                case 35:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                    arg1 = cellTimers[i] >> 16 & 255;
                    arg2 = cellTimers[i] & '\uffff';
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 37:
                case 71:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 83:
                case 84:
                case 85:
                    arg1 = cellTimers[i] & '\uffff';
                    arg2 = cellTimers[i] >> 16 & 255;
                    break;
                default:
                    break;
            }

            GameView.handleCommand(eventType, arg1, arg2);
        }

        eventCount = 0;
    }

    // Menu commands are numbered from 15
    public static void onMenuCommand(int command) {
        switch (command - 15) {
            case 0:
                GameView.setScreen(2);
                selectedRow = -1;
                selectedColumn = -1;
                return;
            case 1:
                beginGame();
                return;
            case 2:
                GameView.openDialog();
                return;
            case 3:
                resumeGame();
                return;
            case 4:
                GameView.openLevel(selectedLevel);
                return;
            case 5:
                restartLevel();
                return;
            case 6:
                GameView.closeDialog();
                return;
            case 7:
                GameView.openDialog(0);
                return;
            case 8:
                GameView.refresh();
                break;
            default:
                break;
        }
    }
}
