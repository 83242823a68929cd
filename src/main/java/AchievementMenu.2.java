import java.util.Random;
import java.util.Vector;

public final class AchievementMenu {

    private static int     lastKey;
    private static int     lastDir;
    private static boolean hasSavedStats;
    public static Object[] entities;
    public static int      elapsedTicks;
    public static int      cursorY;
    public static int      elapsedMillis;
    public static int      bonusCount;
    public static int      bonusTimer;
    private static int     fadeTimer;
    public static float    scale;
    public static int      gameMode;
    public static int      difficulty;
    public static boolean  muted;
    public static boolean  ready;
    public static boolean[] enabledFlags;
    public static Controller musicPlayer;
    private static int     pendingState;
    public static int      bestDistance;
    private static boolean gameOver;
    public static int      gravity;
    public static int      currentLevel;
    public static int      maxHearts;
    public static int      hearts;
    public static int      minHearts;
    public static int      ammo;
    public static int      energy;
    public static java.util.Random random;
    private static int     boardW;
    private static boolean over;
    public static boolean  cleared;
    public static boolean  failed;
    private static boolean busy;
    private static boolean bonusShown;
    public static int      enemyCount;
    public static int      baseLevel;
    private static final int[] bonusTable;
    private static final int   lastBonus;
    private static int     hitTimer;
    private static boolean shieldOwned;
    private static boolean ammoEmpty;
    private static int     pendingMenu;
    public static int      currentMenu;
    public static boolean  achievementPending;
    private static int     bossTimer;
    private static boolean autoFire;
    private static boolean bossActive2;

    private static boolean ammoLow;
    private static boolean animLocked;
    public static int[][] playerStates;
    public static int[][] enemyStates;
    public static int[][] dialogLayouts;
    public static int       phase2;
    public static int       moonPhase;
    public static int       phaseElapsed;
    private static int     cloudHeight;
    private static int     queuedDuration;
    private static int     cooldown;
    private static int     fogDistance;
    private static int     savedSpeed;
    private static int     randomTip;
    private static int     enemyCount2;
    public static int      killCount2;
    public static int      primaryId;
    public static int      bestScore;
    private static int     comboCount;
    private static int     lastPieceType;
    public  static  int comboMeter;
    private static int     chapterIndex;
    private static int     bulletCount;
    private static int     pendingBonus;
    private static int     comboTimer;
    private static int     dashCount;
    private static int     jumpCount;
    private static int     streakBonus;
    private static int     frozenTimer;
    private static int     rageTimer;

    private static int[]   cooldownTimers;
    public static final int[] keyCodes;
    public static boolean[] cellDirty;
    private static boolean paletteDirty;
    public static int      bonusPhase;
    private static int     bonusTimer2;
    private static int[][] gridB;
    public static int      bonusTimer3;
    public static int      flashTimer2;
    public static boolean  bossActive;
    public static int      brightness;
    private static boolean animating;
    private static int     blinkTicks;
    private static int     blinkRate;
    private static int     blinkStep;
    private static int     flashTicks;
    private static boolean magnetOn;
    private static int     animFrame;
    public static int      fastTicks;
    public static int      helpPage;
    public static Object[][] cells;
    private static int     dialogIndex;
    public static int      bonusIndex;
    public static int      difficultyLevel;
    public static int      gameType;
    public static int      difficulty2;
    private static char    keyCode;
    private static Controller[] forms;
    private static Vector pendingEvents;
    public static final int[][] colorTable;

    private static void resetGame() {
        switch (gameMode) {
        case 1:
            enemyCount2 = 1;
            break;
        case 2:
            enemyCount2 = 1;
            break;
        case 3:
            enemyCount2 = 2;
            break;
        }
        if (gameMode == 1) {
            int tier;
            for (tier = 0; tier < bonusTable.length
                        && baseLevel > bonusTable[tier]; tier++) {}
            difficulty = Math.min(tier + 1, 4);
            if (currentLevel < 0)
                currentLevel = 0;
        }
        int speed = 0;
        if (gameMode == 2)
            speed = 15;
        else
            switch (gameMode) {
            case 1:
                if (difficulty == 1)
                    speed = 12;
                else if (difficulty == 2)
                    speed = 13;
                else if (difficulty == 3)
                    speed = 14;
                else
                    speed = 16;
                break;
            case 3:
                if (difficulty == 1)
                    speed = 13;
                else if (difficulty == 2)
                    speed = 14;
                else
                    speed = 15;
                break;
            }
        fogDistance = (boardW * speed * 100) / 100;
        resetParticles();
        resetPowerUps();
        bonusPhase = 0;
        bonusTimer2 = 0;
        resetPickups();
        bossActive = false;
        animating = false;
        blinkTicks = 0;
        resetLayout();
        autoFire = false;
        bossActive2 = false;
        bonusTimer3 = 0;
        bonusCount = 0;
        bonusTimer = 0;
        fadeTimer = 0;
        scale = 0.0F;
        flashTimer2 = 0;
        animFrame = 0;
        bossTimer = 0;
        fastTicks = 0;
        helpPage = 0;
        brightness = 0;
        ammoLow = false;
        flashTicks = 0;
        magnetOn = false;
        resetStage();
        resetEnemies();
        blinkStep = 1;
        blinkRate = 0;
        clearProcessed();
        lastKey = 0;
        lastDir = 0;
        gameOver = false;
        muted = false;
        layoutScreen(true);
        pendingEvents.removeAllElements();
        if (gameMode != 2)
            EventLog.getInstance().reset();
        cloudHeight = 4;
        queuedDuration = 0;
        difficultyLevel = 0;
        switch (difficulty) {
        case 1:
            comboMeter = 400;
            comboTimer = 4;
            dashCount = 3;
            jumpCount = 40;
            frozenTimer = 60;
            streakBonus = 40;
            break;
        case 2:
            comboMeter = 400;
            comboTimer = 4;
            dashCount = 3;
            jumpCount = 40;
            frozenTimer = 60;
            streakBonus = 40;
            break;
        case 3:
            comboMeter = 560;
            comboTimer = 4;
            dashCount = 3;
            jumpCount = 60;
            frozenTimer = 80;
            streakBonus = 40;
            break;
        case 4:
            comboMeter = 600;
            comboTimer = 4;
            dashCount = 3;
            jumpCount = 60;
            frozenTimer = 100;
            streakBonus = 40;
            break;
        }
        rageTimer = 0;
    }

    public static final void requestReset() {
        pendingState = 1;
    }

    private static final void clampPlayerRow(int row) {
        if (gameMode == 1)
            baseLevel = Math.max(0, Math.min(lastBonus, row));
    }

    private static void initRound() {
        cleared = false;
        failed = false;
        hasSavedStats = false;
        chapterIndex = 0;
        bulletCount = 0;
        savedSpeed = 0;
        paletteDirty = false;
        if (gameMode != 2) {
            int count = 0;
            boolean useGrid = gameMode != 3;
            int gridCount = useGrid ? 4 : 5;
            int posIdx = 0;
            if (useGrid)
                posIdx = buildLayout(4, randomTip);
            int pool = EventLog.getInstance().pickSet();
            int correctSlot = gameMode == 3 ? -1
                    : Math.abs(random.nextInt()) % gridCount;
            for (int g = 0; g < gridCount; g++)
                posIdx += EventLog.getInstance().placeItem(g, posIdx, pool, g == correctSlot);
            int timeLimit = 0;
            switch (difficulty) {
            case 2:  timeLimit = 15; break;
            case 3:  timeLimit = 30; break;
            case 4:  timeLimit = 45; break;
            default: break;
            }
            timeLimit += Math.abs(random.nextInt()) % 15;
            showPrompt(Device.getString(131074), timeLimit, 5, posIdx, 3);
            selectColorScheme(GameState.carSelect = elapsedTicks / 5 % colorTable.length);
            dialogIndex = 5;
            hitTimer = 100000;
            shieldOwned = false;
            ammoEmpty = false;
        }
        if (gameMode == 1 && currentLevel < elapsedTicks)
            currentLevel = elapsedTicks;
        enterPage(0, false);
        layoutScreen(true);
        queueEvent(30, 0, 0);
        phase2 = 3;
        moonPhase = 0;
        phaseElapsed = 0;
    }

    public static int getSpawnFlag() {
        pendingMenu = 65550;
        currentMenu = -1;
        return pendingMenu;
    }

    private static void startLevel() {
        checkAchievements(0);
        checkAchievements(10);
        checkAchievements(14);
        clearBoard();
        cooldown = 8;
        difficultyLevel = 0;
        enterPage(bonusIndex, false);
        layoutScreen(false);
        phase2 = 4;
        moonPhase = 0;
        queueEvent(31, 0, 0);
        if (gameType == 2) {
            layoutHud();
            queueEvent(74, 0, 0);
        }
        touchBackend();
    }

    public static final void checkAdvance() {
        int rule = -1;
        switch (gameMode) {
        case 1: if (ammo == 0) rule = 1; break;
        case 2: if (hearts == 0) rule = 0; break;
        case 3: rule = 5; break;
        }
        if (rule != -1)
            applyBonus(rule);
    }

    // Returns the column holding the (rank + 1)-th smallest timer; locked or
    // inactive columns sort after all others.
    public static final int pickBestColumn(int rank) {
        int bestCol = 0;
        int bestKey = -1;
        for (int pass = 0; pass < rank + 1; pass++) {
            int minKey = 9999;
            for (int col = 0; col < cooldownTimers.length; col++) {
                int key = cooldownTimers[col];
                if (!cellDirty[col] || !GameState.isUnlocked(col))
                    key = col + 1000;
                if (key <= minKey && key > bestKey) {
                    minKey = key;
                    bestCol = col;
                }
            }
            bestKey = minKey;
        }
        return bestCol;
    }

    public static final int countEnabled() {
        int count = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            int type = keyCodes[i];
            if (cellDirty[type]) count++;
        }
        return count;
    }

    private static final void processPendingState() {
        switch (pendingState) {
        case 0:
            return;
        case 1:
            if (gameMode == 2) {
                setDifficulty(bestDistance);
                startRound(Device.getStage(), Device.getRound());
                maxHearts = killCount2;
                hearts    = primaryId;
                DCWall3D.resetRound();
            }
            break;
        }
        pendingState = 0;
        touchBackend();
    }

    private static void handleCellHit(int cellIndex) {
        boolean triggered = false;
        // low 16 bits: cell type, high 16 bits: index into cells
        int row     = enemyStates[cellIndex][23];
        int cell    = row & 0xFFFF;
        int cellIdx = (row >> 16) & 0xFFFF;
        if (phase2 == 14 ||
                phase2 == 15 ||
                phase2 == 16 ||
                phase2 == 17)
            return;
        if (cell == 3)
            GameState.setBoostTimer(2);
        else if (cell == 4)
            GameState.setBoostTimer(3);
        else if (cell == 1)
            GameState.setBoostTimer(0);
        else if (cell == 2)
            GameState.setBoostTimer(1);
        if (gameType == 2) {
            if (cell == 3 || cell == 4) {
                if ((bonusIndex != 0 || cell != 4)
                        && (bonusIndex < dialogIndex - 1 || cell != 3)) {
                    if (cell == 3) {
                        cursorY = 0;
                        for (int i = 0; i < 3; i++)
                            if (i != cellIndex)
                                enemyStates[i][1] = 0;
                        phase2 = 14;
                        GameState.bannerTimer = 1000;
                        if (!shieldOwned)
                            clampPlayerRow(baseLevel + 2);
                        shieldOwned = false;
                        if (gameMode == 3) {
                            if (bonusIndex == 1) {
                                assignSlot(1, 0);
                                assignSlot(2, 1);
                                assignSlot(3, 2);
                                assignSlot(4, 3);
                                int waveSize = 37500;
                                int seconds;
                                if ((seconds = elapsedMillis / 1000) > 300) {
                                    difficulty = 4;
                                    waveSize = 90000;
                                } else if (seconds > 200) {
                                    difficulty = 3;
                                    waveSize = 67500;
                                } else if (seconds > 100) {
                                    difficulty = 2;
                                    waveSize = 50000;
                                }
                                EventLog.getInstance().spawnWave(waveSize, 4, 480, false);
                                bonusIndex--;
                            }
                            return;
                        }
                    } else {
                        int active = 0;
                        for (int i = 0; i < 3; i++)
                            if (enemyStates[i][1] != 0)
                                active++;
                        if (active > 1) {
                            enemyStates[cellIndex][1] = 0;
                            return;
                        }
                        cursorY = 0;
                        phase2 = 15;
                        GameState.bannerTimer = 1000;
                        shieldOwned = true;
                    }
                    return;
                }
                if (bonusIndex == 0 && cell == 4) {
                    enemyStates[cellIndex][1] = 0;
                    triggered = true;
                    for (int i = 0; i < 3; i++)
                        if (enemyStates[i][1] != 0)
                            triggered = false;
                } else if (gameMode == 3 && bonusIndex == dialogIndex - 1) {
                    phase2 = 11;
                    moonPhase = 500;
                    phaseElapsed = 0;
                    cloudHeight  = 8;
                    queuedDuration = 0;
                }
            }
        } else if (gameType == 1 && cell == 4) {
            enemyStates[cellIndex][1] = 0;
            triggered = true;
            for (int i = 0; i < 3; i++)
                if (enemyStates[i][1] != 0)
                    triggered = false;
        }
        if (triggered) {
            onPlayerHit();
            return;
        }
        if (cell > 4) {
            if (getState(cells[cellIdx]) == 2
                    && bonusCount > 0) {
                bonusCount = 1000;
                return;
            }
            Object[] proj = cells[cellIdx];
            if (bonusTimer3 > 0) {
                int hit;
                if ((hit = hitTestPixel(((int[])proj[1])[1] - 1,
                                        ((int[])proj[1])[2])) >= 5)
                    tryProcessCell(cell, (hit >> 16) & 0xFFFF, 0, false);
                if ((hit = hitTestPixel(((int[])proj[1])[1] + getWidthSpan(proj),
                                       ((int[])proj[1])[2])) >= 5)
                    tryProcessCell(cell, (hit >> 16) & 0xFFFF, 0, false);
                if ((hit = hitTestPixel(((int[])proj[1])[1],
                                        ((int[])proj[1])[2] - 1)) >= 5)
                    tryProcessCell(cell, (hit >> 16) & 0xFFFF, 0, false);
                if ((hit = hitTestPixel(((int[])proj[1])[1],
                                        ((int[])proj[1])[2] + getHeightSpan(proj))) >= 5)
                    tryProcessCell(cell, (hit >> 16) & 0xFFFF, 0, false);
            }
            tryProcessCell(cell, cellIdx, 0, false);
        }
    }

    private static void onPlayerHit() {
        enemyCount++;
        comboCount     = 1;
        lastPieceType  = -1;
        shieldOwned    = true;
        ammoEmpty      = true;
        int delta = -2;
        if (hitTimer < 6000)
            delta -= 15;
        else if (hitTimer < 15000)
            delta -= 10;
        clampPlayerRow(baseLevel + delta);
        hitTimer = 0;
        if (difficulty2 == 3) {
            phase2      = 17;
            cursorY   = 0;
            enemyStates[0][1] = 0;
            return;
        }
        lastKey = 0;
        lastDir = 0;
        if (gameMode == 2 || gameMode == 1) {
            killCount2 = Math.max(killCount2 - 1, 0);
            if (killCount2 <= 0) {
                phase2 = 9;
                moonPhase = 550;
                phaseElapsed = 0;
            } else {
                phase2 = 7;
                moonPhase = 1000;
                phaseElapsed = 0;
            }
        } else if (gameMode == 3) {
            pendingBonus -= frozenTimer;
            if (Math.max(0, comboMeter + pendingBonus) == 0) {
                phase2 = 9;
                moonPhase = 2000;
                phaseElapsed      = 0;
            } else {
                phase2 = 7;
                moonPhase = 1000;
                phaseElapsed  = 0;
            }
            queueEvent(85, moonPhase, frozenTimer);
        }
        if (gameMode == 1) {
            minHearts = killCount2;
            ammo = primaryId;
            energy = bestScore;
        } else if (gameMode == 2) {
            maxHearts = killCount2;
            hearts = primaryId;
            if (killCount2 <= 0) {
                DCWall3D.credits--;
                hearts = 0;
                maxHearts  = 5;
            }
        }
        for (int i = 1; i < 2; i++)
            playerStates[i][1] = 0;
        for (int i = 0; i < 3; i++)
            enemyStates[i][1] = 0;
        queueEvent(33, 0, 0);
        if (gameMode != 2 && difficulty2 == 0)
            EventLog.getInstance().notifyHit();
    }

    private static void applyArea(int cx, int cy, int radius,
                                  boolean force) {
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int cell = cellAt(dx + cx, dy + cy);
                int type;
                if ((type = cell & 0xFFFF) > 4) {
                    int dist = Math.abs(dx) + Math.abs(dy);
                    int idx  = (cell >> 16) & 0xFFFF;
                    Object[] cellRef = cells[idx];
                    int state = getState(cellRef);
                    boolean canBounce = state != 2;
                    if (dist != 0 && difficulty2 != 1) {
                        setLayer(cellRef, 1);
                        setFrame(cellRef, 0);
                        cells[idx] = cellRef;
                    } else if (canBounce) {
                        tryProcessCell(type, idx, 1, false);
                    }
                }
            }
        }
    }

    public static final int getOffsetX(int index) {
        return gridB[index][0]
               + (sinFixed(gravity >> 2) * 195 * 3
                  >> 12);
    }

    public static final int getOffsetY(int index) {
        return gridB[index][1]
               + (cosFixed(gravity >> 2) * 195 * 3
                  >> 12);
    }

}
