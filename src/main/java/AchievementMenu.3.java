import java.util.Random;
import java.util.Vector;

public final class AchievementMenu {
    private static int moveTick;
    public static int moveRange;
    public static int movePause;
    public static int forcedPickCount;
    private static int ticksSinceHit;
    public static Object[] lastBrick;
    public static int effect21Timer;
    public static int effect22Timer;
    private static int effect23Timer;
    public static float scale;
    public static int gameMode;
    public static int difficulty;
    public static boolean[] settingFlags;
    public static boolean[] unlockFlags;
    public static Controller musicPlayer;
    public static Controller sfxPlayer;
    public static Random random;
    public static final int cellWidth;
    public static final int cellHeight;
    private static boolean introShown;
    private static boolean levelStarted;
    private static boolean levelPaused;
    public static int type3Count;
    public static int type4Count;
    public static int type5Count;
    public static int type2Count;
    public static int kind1Clears;
    public static int kind3Clears;
    public static int rating;
    private static boolean hadMinorPenalty;
    private static boolean hadMajorPenalty;
    public static boolean demoMode;
    private static int effect3Timer;
    private static boolean effect16Active;
    private static boolean effect17Active;
    private static boolean chainInProgress;
    private static boolean extraPickupsEnabled;
    private static int[] workBuffer;
    public static final int maxPickups;
    private static int paddleSpeed;
    private static final int[][] scoreTable;
    public static int[][] paddles;
    public static int[][] balls;
    public static int[][] pickups;
    public static int gameState;
    public static int stateTimer;
    public static int stateTick;
    private static int exitEffect;
    private static int exitDelay;
    private static int effect0Level;
    private static int pickupCount;
    private static int activeEffectCount;
    public static int streak;
    public static int specialBricksHit;
    private static int comboCount;
    private static int comboSubType;
    private static int bonusTime;
    private static int comboTimeBonus;
    private static int comboThreshold;
    private static int clearTimeBonus;
    private static int comboTimeEarned;
    private static boolean[] pickupEnabled;
    private static int[][] pickupWeights;
    private static int pickupWeightTotal;
    private static int[][] auxTable;
    public static boolean[] upgradeOwned;
    private static boolean effect12Active;
    private static int effect12Cooldown;
    private static int effect4Timer;
    public static int nextLevelDelay;
    private static int effect7Timer;
    public static int effect11Timer;
    private static int effect11Tick;
    public static boolean[] ballPowered;
    public static int effect24Timer;
    public static int effect9Timer;
    public static boolean effect3Active;
    public static int chainTimer;
    private static boolean effect13Active;
    private static int effect13Timer;
    private static int multiplierTimer;
    private static int scoreMultiplier;
    private static int effect0Timer;
    private static boolean effect0Active;
    private static int effect1Timer;
    private static int effect16Timer;
    private static int effect19Timer;
    public static int effect25Timer;
    public static int noDamageTimer;
    public static int oneHitTimer;
    private static int effect28Timer;
    private static boolean secondPaddleActive;
    public static int[][] levels;
    public static Object[][] bricks;
    public static int[] chainMarks;
    private static int bricksLeft;
    public static int currentLevel;
    public static int levelType;
    public static int paddleMode;
    public static int levelKind;
    private static int[] fixedPickups;
    private static int fixedPickupCount;
    private static int[] groupPickups;
    private static int groupPickupCount;
    private static char lastKey;
    private static char[] textBuffer;
    private static Vector eventQueue;
    private static int groupRule;
    private static int groupEnd;
    private static int guardCount;
    private static TrackState[] groups;
    private static int groupSize;
    private static int groupStart;
    private static int[] respawnTimers;

    // Applies a hit to a brick; returns true when the brick was destroyed.
    private static boolean hitBrick(int strength, int brickIndex, int source, boolean forceDestroy) {
        boolean destroyed = false;
        if (strength > 4) {
            int outcome = 2;
            Object[] brick;
            int type = getType(brick = bricks[brickIndex]);
            int result;
            if (noDamageTimer > 0) {
                result = 2;
            } else if (chainTimer > 0 && isAlive(brick) && type != 2 && !chainInProgress) {
                if (chainMarks[brickIndex] != 1) {
                    // Mark this brick and its breakable neighbours for the chain reaction
                    chainMarks[brickIndex] = 1;
                    int left;
                    if ((left = cellAt(((int[]) brick[1])[1] - 1, ((int[]) brick[1])[2])) >= 5) {
                        int neighbourIndex;
                        if (brickTypeAt(neighbourIndex = left >> 16 & 0xffff) != 2) {
                            chainMarks[neighbourIndex] = 1;
                        }
                    }
                    int right;
                    if ((right = cellAt(((int[]) brick[1])[1] + getWidthCells(brick), ((int[]) brick[1])[2])) >= 5) {
                        int neighbourIndex;
                        if (brickTypeAt(neighbourIndex = right >> 16 & 0xffff) != 2) {
                            chainMarks[neighbourIndex] = 1;
                        }
                    }
                    int above;
                    if ((above = cellAt(((int[]) brick[1])[1], ((int[]) brick[1])[2] - 1)) >= 5) {
                        int neighbourIndex;
                        if (brickTypeAt(neighbourIndex = above >> 16 & 0xffff) != 2) {
                            chainMarks[neighbourIndex] = 1;
                        }
                    }
                    int below;
                    if ((below = cellAt(((int[]) brick[1])[1], ((int[]) brick[1])[2] + getHeightCells(brick))) >= 5) {
                        int neighbourIndex;
                        if (brickTypeAt(neighbourIndex = below >> 16 & 0xffff) != 2) {
                            chainMarks[neighbourIndex] = 1;
                        }
                    }
                } else {
                    // Second hit on a marked brick sets off every marked brick of the level
                    chainInProgress = true;
                    int count = levels[currentLevel][1];
                    int first;
                    for (int index = first = levels[currentLevel][7]; index < first + count; index++) {
                        if (chainMarks[index] == 1) {
                            hitBrick(5, index, 4, true);
                        }
                    }
                    chainInProgress = false;
                    refreshBricks();
                }
                result = 2;
            } else {
                if (isAlive(brick)) {
                    int hitsLeft = getHitsLeft(brick);
                    if (oneHitTimer > 0) {
                        hitsLeft = 0;
                    }
                    if (((boolean[]) brick[0])[0] && source == 0) {
                        type = getMoveOffset(brick) >= moveRange ? 2 : getType(brick);
                    }
                    if (hitsLeft == 0 && (oneHitTimer > 0 || type != 2) || forceDestroy) {
                        if (bricksLeft > 0 && (type != 2 || oneHitTimer > 0 && ((boolean[]) brick[0])[0])) {
                            levels[currentLevel][2]--;
                            bricksLeft--;
                        }
                        destroyBrick(bricks[brickIndex]);
                        outcome = 0;
                    } else if (hitsLeft != 0 && type != 2) {
                        setHitsLeft(bricks[brickIndex], --hitsLeft);
                        outcome = 1;
                    }
                }
                result = outcome;
            }
            int hitType = getType(bricks[brickIndex]);
            destroyed = result == 0;
            if (result == 0) {
                Object[] hit = bricks[brickIndex];
                if (gameMode != 2 && levelKind == 0) {
                    Stats.getInstance().recordBrick(levels[currentLevel][5], getVariant(hit), getType(hit), getColorIndex(hit), getShape(hit));
                }
                fireEvent(34, brickIndex, source);
                if (levelKind == 1) {
                    switch (groupRule) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            {
                                Object[] target;
                                if (getType(target = bricks[brickIndex]) == 3 && getSubType(target) == 2) {
                                    guardCount--;
                                }
                                break;
                            }
                        case 1:
                        case 5:
                            {
                                Object[] target;
                                if (getType(target = bricks[brickIndex]) == 3 && getSubType(target) == 2 && brickIndex < groupStart) {
                                    guardCount--;
                                }
                                if (guardCount > 0) {
                                    for (int index = groupStart; index < groupEnd; index++) {
                                        if (brickIndex == index) {
                                            int group = (index - groupStart) / groupSize;
                                            if (groups[group].armed) {
                                                if (getSubType(bricks[index]) == 2) {
                                                    groups[group].armed = false;
                                                    for (int member = 0; member < groupSize; member++) {
                                                        if (member != brickIndex) {
                                                            int memberIndex = groupStart + group * groupSize + member;
                                                            if (isAlive(bricks[memberIndex])) {
                                                                hitBrick(5, memberIndex, 5, true);
                                                            }
                                                        }
                                                    }
                                                }
                                                boolean groupEmpty = true;
                                                for (int member = 0; member < groupSize; member++) {
                                                    int memberIndex = groupStart + group * groupSize + member;
                                                    if (isAlive(bricks[memberIndex])) {
                                                        groupEmpty = false;
                                                        break;
                                                    }
                                                }
                                                if (groupEmpty) {
                                                    // Group wiped out: destroy one random guard brick
                                                    groups[group].armed = false;
                                                    int pick = nextRandom() % guardCount;
                                                    int seen = 0;
                                                    for (int other = 0; other < groupStart; other++) {
                                                        if (isAlive(bricks[other]) && getSubType(bricks[other]) == 2 && seen++ == pick) {
                                                            hitBrick(5, other, 5, true);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        case 6:
                            {
                                Object[] target;
                                if (getType(target = bricks[brickIndex]) == 3 && getSubType(target) == 2) {
                                    guardCount--;
                                }
                                if (getType(target) == 5) {
                                    respawnTimers[brickIndex] = 15000;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                if (Math.abs(random.nextInt() % 101) < 65 && levels[currentLevel][2] > 1) {
                    int level = currentLevel;
                    spawnPickup(gridToWorld(level, ((int[]) hit[1])[1], true), gridToWorld(currentLevel, ((int[]) hit[1])[2], false), -1);
                }
                ticksSinceHit = 0;
                int bonus = 0;
                int scoreType = getType(hit);
                if (noDamageTimer > 0) {
                    scoreType = 2;
                }
                if (oneHitTimer > 0) {
                    scoreType = 3;
                }
                int column = 0;
                switch (difficulty) {
                    case 1:
                        column = 0;
                        break;
                    case 2:
                        column = 1;
                        break;
                    case 3:
                        column = 2;
                        break;
                    case 4:
                        column = 3;
                        break;
                    default:
                        break;
                }
                int points = scoreTable[scoreType][column];
                switch (scoreType) {
                    case 2:
                        bonus = 1000;
                        type2Count++;
                        playSound(12);
                        break;
                    case 3:
                        bonus = 100;
                        type3Count++;
                        playSound(9);
                        break;
                    case 4:
                        bonus = 200;
                        type4Count++;
                        playSound(8);
                        break;
                    case 5:
                        bonus = 300;
                        type5Count++;
                        playSound(11);
                        break;
                    default:
                        break;
                }
                if (gameMode == 2) {
                    points = bonus;
                }
                if (source == 0) {
                    int subType;
                    if ((subType = getSubType(hit)) != comboSubType && hitType != 1) {
                        comboSubType = subType;
                        comboCount = 1;
                    } else {
                        comboCount = Math.min(++comboCount, 20);
                        if (gameMode != 3) {
                            fireEvent(35, comboCount, brickIndex);
                        }
                        if (gameMode == 3 && comboCount >= comboThreshold) {
                            bonusTime += comboTimeBonus;
                            comboTimeEarned += comboTimeBonus;
                        }
                    }
                    points *= comboCount;
                }
                if (scoreType == 2 || scoreType == 3 || scoreType == 4 || scoreType == 5) {
                    specialBricksHit++;
                }
                addScore(scoreMultiplier * points);
                if (gameMode != 2) {
                    playSound(7);
                } else {
                    playSound(1);
                }
                if (gameMode != 2) {
                    if (getType(bricks[brickIndex]) == 1) {
                        secondPaddleActive = true;
                        activateSecondPaddle();
                        paddleMode = 2;
                        applyMode(2);
                    } else if (getType(bricks[brickIndex]) == 6 && source != 3) {
                        gameState = 16;
                    }
                    if (levelKind == 1) {
                        if (isLevelCleared() && gameState != 11) {
                            int first = levels[currentLevel][7];
                            int count = levels[currentLevel][1];
                            kind1Clears++;
                            addScore(10000);
                            gameState = 11;
                            stateTimer = 800;
                            stateTick = 0;
                            exitEffect = 8;
                            exitDelay = 1000;
                            playSound(4);
                            int ratingBonus = 0;
                            if (!hadMajorPenalty) {
                                ratingBonus += 15;
                            }
                            if (!hadMinorPenalty) {
                                ratingBonus += 10;
                            }
                            if (streak > 2) {
                                ratingBonus += 10;
                            }
                            if (streak < 2) {
                                ratingBonus -= 20;
                            }
                            updateRating(rating + ratingBonus);
                            for (int index = first; index < first + count; index++) {
                                if (isAlive(bricks[index])) {
                                    hitBrick(5, index, 5, true);
                                }
                            }
                        }
                    } else if (levelKind == 3 && bricksLeft == 0) {
                        addScore(7500);
                        kind3Clears++;
                        streak++;
                        gameState = 12;
                        stateTimer = Math.max(0, nextLevelDelay);
                        stateTick = 0;
                    } else if (bricksLeft == 0 && scoreType != 2 && gameState != 16) {
                        addScore(5000);
                        updateRating(rating + 4);
                        gameState = 11;
                        stateTimer = 800;
                        stateTick = 0;
                        if (levelType != 4) {
                            exitEffect = 4;
                            exitDelay = 0;
                        }
                        if (gameMode == 3) {
                            bonusTime += clearTimeBonus;
                            fireEvent(83, stateTimer, clearTimeBonus);
                        }
                    }
                } else {
                    boolean finished = false;
                    if (levelKind == 1) {
                        if (isLevelCleared() && gameState != 11) {
                            int first = levels[currentLevel][7];
                            int count = levels[currentLevel][1];
                            for (int index = first; index < first + count; index++) {
                                if (isAlive(bricks[index])) {
                                    hitBrick(5, index, 5, true);
                                }
                            }
                            finished = true;
                        }
                    } else if (bricksLeft == 0) {
                        finished = true;
                    }
                    if (finished) {
                        gameState = 11;
                        stateTimer = 500;
                        stateTick = 0;
                        exitEffect = 8;
                        exitDelay = 1000;
                    }
                }
            } else if (result == 1) {
                fireEvent(37, brickIndex, source);
            }
        }
        return destroyed;
    }

    // Clears the running effects; each effect index has its own reset step.
    private static void resetEffects(boolean clearAll, boolean clearTimed, boolean resetBase) {
        if (resetBase) {
            resetBaseState();
        }
        for (int effect = 0; effect < 31; effect++) {
            for (int pass = 0; pass < 1; pass++) {
                switch (effect) {
                    case 0:
                        effect0Timer = 0;
                        effect0Active = false;
                        effect0Level = 8;
                        break;
                    case 1:
                        effect0Level = 8;
                        break;
                    case 3:
                        effect3Active = false;
                        effect3Timer = 0;
                        break;
                    case 4:
                        resetEffect4();
                        break;
                    case 5:
                        resetEffect5();
                        break;
                    case 6:
                        resetEffect6();
                        break;
                    case 7:
                        if (clearTimed) {
                            effect7Timer = 0;
                        }
                        break;
                    case 8:
                        if (clearTimed) {
                            chainTimer = 0;
                            chainInProgress = false;
                        }
                        break;
                    case 9:
                        if (clearTimed) {
                            effect9Timer = 0;
                        }
                        break;
                    case 10:
                        resetEffect10();
                        break;
                    case 11:
                        effect11Timer = 0;
                        effect11Tick = 0;
                        break;
                    case 12:
                        {
                            boolean wasActive = effect12Active;
                            resetEffect12();
                            if (wasActive) {
                                effect12Cooldown = 35;
                            }
                            break;
                        }
                    case 13:
                        effect13Timer = 0;
                        effect13Active = false;
                        break;
                    case 16:
                    case 17:
                        resetEffect16();
                        break;
                    default:
                        break;
                }
                if (clearAll) {
                    switch (effect) {
                        case 0:
                            effect0Timer = 0;
                            effect0Active = false;
                            effect0Level = 8;
                            continue;
                        case 1:
                            effect1Timer = 0;
                            continue;
                        case 4:
                            effect4Timer = 0;
                            continue;
                        case 7:
                            break;
                        case 8:
                            chainTimer = 0;
                            chainInProgress = false;
                            break;
                        case 9:
                            effect9Timer = 0;
                            continue;
                        case 14:
                        case 15:
                            scoreMultiplier = 1;
                            multiplierTimer = 0;
                            continue;
                        case 16:
                            effect16Timer = 0;
                            effect16Active = false;
                            continue;
                        case 17:
                            effect16Timer = 0;
                            effect17Active = false;
                            continue;
                        case 19:
                            effect19Timer = 0;
                            continue;
                        case 21:
                            effect21Timer = 0;
                            continue;
                        case 22:
                            effect22Timer = 0;
                            continue;
                        case 23:
                            effect23Timer = 0;
                            continue;
                        case 24:
                            effect24Timer = 0;
                            continue;
                        case 25:
                            effect25Timer = 0;
                            continue;
                        case 26:
                            Timing.markIndex = -1;
                            continue;
                        case 27:
                            noDamageTimer = 0;
                            continue;
                        case 28:
                            effect28Timer = 0;
                            continue;
                        case 29:
                            oneHitTimer = 0;
                            continue;
                        default:
                            continue;
                    }
                    effect7Timer = 0;
                }
            }
        }
        activeEffectCount = 0;
    }

    private static void clearPickups() {
        for (int slot = 0; slot < pickupCount; slot++) {
            pickups[slot][1] = 0;
        }
    }

    // Drops a pickup at the given position; a negative type picks one at random.
    private static void spawnPickup(int x, int y, int type) {
        for (int slot = 0; slot < pickupCount; slot++) {
            int kind;
            if (type >= 0) {
                kind = type;
            } else {
                kind = choosePickupType(true);
            }
            if (kind == 28 && (secondPaddleActive || gameMode == 2 || levelKind == 3)) {
                return;
            }
            if ((kind == 29 || kind == 20) && !extraPickupsEnabled) {
                return;
            }
            if (pickups[slot][1] == 0) {
                initObject(pickups[slot], 4098, 1, kind, Math.min(Math.max(x, 330), 20 * cellWidth - 330), y, 0, 3 * cellHeight * 100 / 100, 0, 165,
                        330);
                return;
            }
        }
    }

    private static final int choosePickupType(boolean fromList) {
        // The first two picks of a run are fixed
        if (forcedPickCount < 2) {
            if (forcedPickCount == 0) {
                forcedPickCount++;
                return 12;
            }
            if (currentLevel >= 1) {
                forcedPickCount++;
                return 9;
            }
        }
        int kind = 0;
        do {
            if (gameMode != 2 && levelKind != 1) {
                int sum = 0;
                int roll = Math.abs(random.nextInt() % pickupWeightTotal);
                int column = difficulty - 1;
                for (int candidate = 0; candidate < pickupWeights.length; candidate++) {
                    sum += pickupWeights[candidate][column];
                    if (roll < sum && isPickupAllowed(candidate) && pickupWeights[candidate][column] > 0) {
                        kind = candidate;
                        break;
                    }
                }
            } else {
                int count;
                int[] list;
                if (levelKind == 1) {
                    count = groupPickupCount;
                    list = groupPickups;
                } else {
                    count = fixedPickupCount;
                    list = fixedPickups;
                }
                if (fromList) {
                    kind = list[Math.abs(random.nextInt()) % count];
                } else {
                    while (!isPickupAllowed(kind = Math.abs(random.nextInt()) % pickupEnabled.length) || !pickupEnabled[kind]) {}
                }
            }
        } while (!fromList && kind == 20);
        return kind;
    }

    private static boolean isPickupAllowed(int kind) {
        if (gameMode == 3 && (kind == 18 || kind == 19 || kind == 14 || kind == 15)) {
            return false;
        }
        if (levelKind == 1 && (kind == 13 || kind == 7 || kind == 8)) {
            return false;
        }
        return true;
    }

    private static void activateSecondPaddle() {
        initObject(paddles[1], 4096, 1, 0, paddles[0][4], levels[currentLevel][4] + cellHeight, paddles[0][6], 0, paddles[0][13], paddles[0][14], paddles[0][15]);
    }

    private static void resetPaddlesAndBalls(boolean resetPickups) {
        initObject(paddles[0], 4096, 1, 0, (cellWidth * 20 - 1380) / 2, cellHeight << 4, paddleSpeed, 0, 0, 1380, 330);
        initObject(paddles[1], 4096, 0, 0, paddles[0][4], cellHeight, paddles[0][6], 0, 0, 1380, 330);
        for (int ball = 0; ball < 3; ball++) {
            initObject(balls[ball], 4097, ball == 0 ? 18 : 0, 0, paddles[0][4] + paddles[0][14] / 2, (cellHeight << 4) - cellHeight / 4, 0, 0, 195, 390, 390);
            ballPowered[ball] = false;
        }
        if (upgradeOwned[11]) {
            ballPowered[0] = true;
        }
        if (resetPickups) {
            for (int slot = 0; slot < maxPickups; slot++) {
                initObject(pickups[slot], 4098, 0, 0, 0, 0, 0, 0, 0, 165, 330);
            }
        }
    }

    // True when one ball is in play and exactly one breakable brick is left (stored in lastBrick).
    public static final boolean isLastBrickRemaining() {
        int activeBalls = 0;
        for (int ball = 0; ball < 3; ball++) {
            if (balls[ball][1] != 0) {
                activeBalls++;
            }
        }
        int level = currentLevel;
        int count = levels[level][1];
        int first = levels[level][7];
        int remaining = 0;
        for (int index = first; index < first + count; index++) {
            Object[] brick;
            if (isAlive(brick = bricks[index]) && getType(brick) != 2) {
                lastBrick = brick;
                remaining++;
            }
        }
        if (remaining == 1 && activeBalls == 1 && Timing.getTime(true) - Timing.getTime(false) > 0.0F) {
            return true;
        }
        return false;
    }

    // Current offset of a moving brick; bouncing bricks move back and forth.
    public static int getMoveOffset(Object[] brick) {
        int position = moveTick + ((int[]) brick[1])[3];
        if (((boolean[]) brick[0])[1]) {
            int period;
            return (period = 2 * (moveRange + movePause)) / 2 - Math.abs(period / 2 - position % period);
        }
        return position % (moveRange + movePause);
    }

    private static void initObject(int[] object, int flags, int active, int kind, int x, int y, int speedX, int speedY, int radius, int width, int height) {
        object[0] = flags;
        object[1] = active;
        object[2] = kind;
        object[3] = 0;
        object[4] = x;
        object[5] = y;
        object[6] = speedX;
        object[7] = speedY;
        object[9] = 0;
        object[8] = 0;
        object[13] = radius;
        object[14] = width;
        object[15] = height;
        object[16] = -1;
    }

    private static void flushScreen() {
        Screen.instance.flush();
        System.currentTimeMillis();
    }
}
