/*
 * Runs a brick-breaking game and its side screens from static state. The caller invokes update
 * once per 25 ms step: update advances moving and boss brick layouts, runs the phase machine and
 * movement in updatePlay, then hands the events queued during the step to GameView through
 * flushEvents. Bricks live in the shared cells array as two-part Object arrays whose int part
 * packs visibility, shape, type, colour, counters and hits left, and boards records which slice of
 * cells each board uses. Ball contacts go through findContact and hitTestPixel, damage and scoring
 * through hitBrick, and pickups through spawnPickup, choosePickupType and applyPickup. The same
 * counters feed the achievement checks, the achievement browser, the stats screen and the
 * typed-out result dialogs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the game, the popups and the achievement browser share one
 * set of state. The static block sets the tables and starting values before any method runs.
 */
public final class AchievementMenu {
    public static boolean cheatMode;
    /**
     * Milliseconds left of the pause after a resume; resumeGame sets it to 3000. While it is above
     * zero, update counts it down by 25 per step and runs no play, and soft key 14 or the fire key
     * ends it at once.
     */
    public static int resumeCountdown;
    /**
     * Clock in ms for moving bricks. It grows by 25 per step outside the transition states 14 to
     * 16, is added to each cell's phase in getMoveOffset, and is zeroed by resetStage.
     */
    private static int moveTick;
    /**
     * Read from the level stream: the travel part of a moving brick's cycle. A getMoveOffset
     * result at or above it falls in the pause part, and a ball hit then treats the brick as type
     * 2.
     */
    public static int moveRange;
    /**
     * Length of the pause part, so one non-bouncing cycle spans moveRange + movePause of moveTick.
     */
    public static int movePause;
    /**
     * How many of the two fixed opening picks choosePickupType has handed out; resumeGame sets it
     * back to 0 when a new game starts.
     */
    public static int forcedPickCount;
    private static int ticksSinceHit;
    private static int expandTimer;
    /**
     * Board that play returns to after the bonus board. It is saved when state 16 sends play to
     * board 5 and is used when state 17 ends.
     */
    private static int boardBeforeBonus;
    public static int introStage;
    private static int lastKey;
    private static int lastDir;
    /**
     * Position among the owned upgrade kinds counted by countEnabled. The '2' and '8' keys step it
     * backwards and forwards and wrap at either end.
     */
    public static int upgradeCursor;
    private static int frameDelay;
    private static boolean hasSavedStats;
    private static int slowdownTimer;
    /**
     * Set by isLastBrickLeft to the last visible brick of a type other than 2 that it scanned;
     * when exactly one such brick remains, this is that brick.
     */
    public static Object[] finalBrick;
    /**
     * Career progress in boards. It grows by 5 for each finished round of five boards, so
     * careerLevel / 5 picks the palette and careerLevel + 1 is the level number shown in dialogs.
     */
    public static int careerLevel;
    public static int savedCareerLevel;
    /**
     * Milliseconds spent in a transition state (14 to 17); updatePlay changes board once it
     * reaches 1000.
     */
    public static int transitionTime;
    /**
     * Play time of a mode 3 game in ms, grown by 25 per unpaused step. Its seconds set the
     * difficulty of each new climb board, and reportStats files them as the mode 3 score.
     */
    public static int elapsedMillis;
    /**
     * While jumpTimer is above 100, findContact ignores brick contacts, so balls pass through
     * bricks. A ball that touches a type 2 brick while it runs sets it back to 1000.
     */
    public static int jumpTimer;
    public static int spinTimer;
    public static int slowLevel;
    private static int slowPaddleTimer;
    public static float scale;
    /**
     * Mode of the running game, -1 before one is chosen. Mode 1 uses the career save fields, the
     * rating and five-board rounds; mode 2 uses the marathon save fields and marathonWall; mode 3
     * runs a clock in quartersLeft. Most branches in this class test this value.
     */
    public static int gameMode;
    /**
     * Set to 1 to 4 once a game runs, and -1 before. Many tables are indexed with difficulty - 1,
     * so another value must not reach them.
     */
    public static int difficulty;
    /**
     * True while a tip or achievement popup is showing. Key presses then go to the popup, and
     * update hands the step to the popup when the view allows it.
     */
    public static boolean popupOpen;
    public static boolean tipsEnabled;
    private static int shownTip;
    /**
     * One flag per tip index 0 to 8 (see tipTextIds). showTip opens a tip only while its flag is
     * false, and closing the popup sets the flag and saves when tips are enabled.
     */
    public static boolean[] tipSeen;
    /**
     * One flag per achievement (33). It is set after the popup for that achievement has shown, so
     * a completion pops up at most once.
     */
    public static boolean[] achievementShown;
    public static Controller tipPopup;
    public static Controller achievementPopup;
    /**
     * Request that update handles at the start of its next step: 0 none; 1 restarts the marathon
     * round in mode 2 and does nothing else in other modes.
     */
    private static int pendingState;
    /**
     * Wall number in mode 2. It goes up after each finished round; reaching 99 and 100 raises game
     * requests 6 and 7, and setDifficulty maps it to difficulty 1 to 4.
     */
    public static int marathonWall;
    public static int panelX;
    public static int panelY;
    /**
     * Set to careerLevel when a mode 1 game ends.
     */
    public static int overlayAlpha;
    private static boolean gameOver;
    public static int fade;
    public static int offsetY;
    /**
     * Total ms of play steps. It also drives the aura orbit and the hours, minutes and seconds on
     * the stats screen.
     */
    public static int playTime;
    private static int screenWidth;
    private static int screenHeight;
    public static int bestCareerLevel;
    public static int savedMarathonLives;
    public static int savedMarathonScore;
    public static int savedCareerLives;
    public static int savedCareerScore;
    public static int savedCareerBricks;
    /**
     * 512 sine values per full turn in 4096 fixed point (4096 is 1.0); initTables builds it once.
     */
    private static int[] sineTable;
    public static Random random;
    /**
     * State of nextRandom, kept apart from random so that its sequence depends only on the calls
     * made to it.
     */
    private static int randomSeed;
    /**
     * Cell size in base units. Times 30 these give cellWidth 360 and cellHeight 540, so the
     * 20-column, 17-row field measures 7200 by 9180 units.
     */
    private static int cellW;
    private static int cellH;
    /**
     * 360 units. It is the length of the contact normals that findContact writes and the divisor
     * in dot.
     */
    private static int speedUnit;
    public static final int cellWidth;
    public static final int cellHeight;
    /**
     * Counts ms up to 250; on the step where it wraps, quarterTick is true, which happens on one
     * step in ten.
     */
    private static int quarterClock;
    private static boolean quarterTick;
    /**
     * Set when a game ends (state 9 finishes). Update then clears the effects and reports
     * gameRequest 5.
     */
    public static boolean gameFinished;
    /**
     * Set when a round's last phase ends. Update then moves the mode on: the next marathon wall,
     * or five more career boards.
     */
    public static boolean roundFinished;
    /**
     * Set on press and cleared on release of '4' and '6'. The paddles move while either one is
     * held.
     */
    private static boolean leftHeld;
    private static boolean rightHeld;
    /**
     * True only for the step after '5' was pressed; update clears it at the end of each unpaused
     * step.
     */
    private static boolean firePressed;
    /**
     * Lifetime counters shown on the stats screen and tested by checkAchievements; resetStats
     * zeroes them.
     */
    public static int bricksDestroyed;
    public static int normalBricksDestroyed;
    public static int silverBricksDestroyed;
    public static int goldBricksDestroyed;
    public static int steelBricksDestroyed;
    public static int ballsLost;
    public static int bossWallsBeaten;
    public static int bombsUsed;
    public static int keyBricksDestroyed;
    public static int largeBricksDestroyed;
    public static int bonusRoundsCleared;
    public static int marathonWallsCleared;
    public static int exitsTaken;
    public static int pickupsCaught;
    /**
     * Mode 1 skill rating, kept between 0 and maxRating (350) by updateRating. resetGame turns it
     * into the difficulty by counting how many thresholds it exceeds.
     */
    public static int playerRating;
    /**
     * Rating shown in the previous result dialog; the next mode 1 result reports the change since
     * then.
     */
    public static int reportedRating;
    /**
     * The ratingTiers table {100, 160, 250, 350}; its last entry is also maxRating.
     */
    private static final int[] ratingThresholds;
    private static final int maxRating;
    /**
     * Ms since the last lost ball; each round starts it at 100000. A loss within 6 s or 15 s of
     * the previous one costs more rating.
     */
    private static int sinceBallLost;
    /**
     * Set by a lost ball or by a move back down a board. While it is set, the next exit upward
     * earns no rating and a boss clear misses its +10.
     */
    private static boolean boardSetback;
    /**
     * Set when any ball is lost during the round; a boss clear without a loss earns +15 rating.
     */
    private static boolean roundBallLost;
    /**
     * Music id for the game (selectGameMusic sets it); playingMusic holds the id already started,
     * so enterBoard starts the music only when the two differ.
     */
    private static int levelMusic;
    public static int playingMusic;
    private static int damageCooldown;
    private static int flashTimer;
    /**
     * Says which popup the shared popup code serves: true for the achievement popup, false for the
     * tip popup.
     */
    public static boolean achievementPending;
    private static int catchTimer;
    private static boolean gunsOn;
    private static boolean tetherOn;
    /**
     * True while hitBrick sets off a chain, so the nested hits it makes neither mark bricks nor
     * start the chain again.
     */
    private static boolean chainInProgress;
    /**
     * Set by enterBoard when a visible brick of type 2, 4 or 5 is on the board. Pickups 20 and 29
     * only drop then, and tip 6 shows.
     */
    private static boolean hasSpecialTiles;
    /**
     * Value that update returns to its caller: 0 none, 4 after soft key 9, 5 when a mode 1 round
     * or any game ends, 6 and 7 at marathon walls 99 and 100.
     */
    public static int gameRequest;
    /**
     * Events for GameView gathered during a step and flushed at its end: 150 ints, one per event,
     * or three for type 10.
     */
    private static int[] eventQueue;
    private static int eventCount;
    /**
     * Max(1, 1) and max(2, 2) give 2 slots, the most pickups that can fall at once; pickupLimit
     * says how many of them are in use.
     */
    public static final int pickupSlots;
    /**
     * Paddle speed in units per second, copied from basePaddleSpeed (20 * 360 = 7200) by
     * applyDifficulty, which makes 180 units per 25 ms step.
     */
    private static int paddleSpeed;
    private static int basePaddleSpeed;
    private static int boostSpeed;
    private static int brakeSpeed;
    /**
     * Text ids of tips 0 to 8, in the index order that showTip uses.
     */
    private static final int[] tipTextIds;
    /**
     * Points per destroyed brick. The row is the score type (the brick type, or 2 while no-damage
     * runs, or 3 while one-hit runs) and the column is difficulty - 1, so a type 4 brick at
     * difficulty 2 gives 200.
     */
    private static final int[][] brickPoints;
    /**
     * The two paddles, the three balls and the pickups share one 25-int layout from initObject:
     * [1] active (18 for a ball riding the paddle), [2] kind, [4] x, [5] y, [6] and [7] velocity
     * or speed, [8] offset on the paddle, [13] radius, [14] width, [15] height; balls also keep
     * their last contact code in [23].
     */
    public static int[][] paddleStates;
    public static int[][] ballStates;
    public static int[][] pickups;
    private static boolean drawing;
    /**
     * Phase of play: 1 builds a round, 3 is set by initRound and runs no play, 4 is play, 5 a
     * board entrance, 7 after a lost life, 8 level done, 9 game over, 11 board cleared, 12 bonus
     * board cleared, 14 to 17 board transitions, 0 idle.
     */
    public static int gameState;
    public static int selectedLevel;
    private static int bossBoardTimer;
    private static int nightIndex;
    /**
     * Length in ms of the timed states 5, 7, 8, 9, 11 and 12; when phaseElapsed reaches it,
     * endPhase picks the next state.
     */
    public static int phaseDuration;
    public static int phaseElapsed;
    /**
     * State 11 hands over to queuedState, which then lasts queuedDuration ms: 4 to keep playing, 8
     * to end the level.
     */
    private static int queuedState;
    private static int queuedDuration;
    private static int lateralForce;
    /**
     * Ball speed in eighths of roundBallSpeed: 8 normal, 5 slow, 11 fast.
     */
    private static int ballSpeedLevel;
    /**
     * Base ball speed of the round in units per second: speedUnit times a mode and difficulty
     * value, e.g. 12 * 360 = 4320.
     */
    private static int roundBallSpeed;
    private static int savedSpeed;
    /**
     * Boss layout (0 to 5) for the next mode 1 round. The result dialog draws it at random and
     * initRound passes it to buildLayout.
     */
    private static int nextLayoutType;
    public static int pickupLimit;
    private static int activeEffectCount;
    /**
     * Bonus boards cleared. Above 2 it adds 10 to a boss clear's rating change, and below 2 it
     * takes 20 off.
     */
    public static int streak;
    private static int laserDropTimer;
    public static int livesLeft;
    public static int currentScore;
    /**
     * Score when the current round began; restartLevel puts it back.
     */
    private static int roundScore;
    public static int bricksThisGame;
    /**
     * Score before the last addScore call. For 500 ms displayedScore runs from it up to
     * currentScore.
     */
    private static int prevScore;
    public static int displayedScore;
    private static int scoreRollTime;
    /**
     * Consecutive ball hits on bricks of the same subtype, from 1 to 20. It multiplies the points,
     * and a change of colour or a lost ball resets it.
     */
    private static int comboCount;
    /**
     * Subtype of the last brick in the combo; -1 for none.
     */
    private static int comboColor;
    /**
     * Mode 3 clock in quarter seconds, so 400 is 100 s. It loses one every 250 ms, and the game
     * ends at 0.
     */
    public static int quartersLeft;
    /**
     * Walls climbed in the mode 3 game, shown in its result dialog.
     */
    private static int timeAttackWall;
    private static int bulletCount;
    /**
     * Quarter-second changes (bonuses positive, penalties negative) that are added to quartersLeft
     * on the next play step.
     */
    private static int pendingTime;
    /**
     * Mode 3 time values in quarter seconds, set by resetGame from the difficulty: comboTime per
     * combo hit from comboThreshold on, clearTime per cleared board, ballLostTime taken per lost
     * ball.
     */
    private static int comboTime;
    private static int comboThreshold;
    private static int clearTime;
    private static int streakBonus;
    private static int ballLostTime;
    /**
     * Quarters earned through combos in mode 3; the result shows timeEarned >> 2 seconds.
     */
    private static int timeEarned;
    /**
     * One sort key per upgrade index (31); itemAt orders the columns by these values.
     */
    private static int[] cooldownTimers;
    /**
     * Pickup kinds that countEnabled counts as owned upgrades.
     */
    public static final int[] upgradeKinds;
    /**
     * Which of the 30 pickup kinds may appear. loadMapStream drops disabled kinds from a level's
     * list, and the cheat cycle skips them.
     */
    private static boolean[] enabledTypes;
    /**
     * The row index is the pickup kind (0 to 29) and the column is difficulty - 1;
     * pickupWeightTotal holds the sum of a column for choosePickupType's roll.
     */
    private static int[][] pickupWeights;
    private static int pickupWeightTotal;
    /**
     * Pickup kind cycled by '7' and dropped by '9' in cheat mode.
     */
    private static int cheatPickup;
    private static boolean frameFlag;
    /**
     * Computed from basePaddleSpeed: 7200 + 195 + 30 = 7425.
     */
    private static final int boundaryY;
    private static int[][] levelData;
    private static int[] bulletBuffer;
    private static int[] intersectPoints;
    private static boolean autoFire2;
    /**
     * Which upgrade indices the player owns. Index 11 gives the first ball the power effect at
     * every paddle reset.
     */
    public static boolean[] upgradeOwned;
    private static boolean giantBallOn;
    private static int effect12Cooldown;
    private static int laserTimer;
    public static int bossCharge;
    private static int credits;
    /**
     * 35 gun shots: [0] x, [1] y, [2] angle (512 to a turn), [3] 1 while flying.
     */
    public static int[][] shotStates;
    private static int[] ammoRefill;
    private static int[] cameraSpeed;
    /**
     * 35 blast fragments, reused in turn: [0] x, [1] y, [2] and [5] velocity per second, [3] 1
     * while live, [4] age, [6] a random 200 to 599.
     */
    public static int[][] debrisStates;
    /**
     * The laser beam: [0] on, [2] bottom y, [3] top y, [4] ms since its last hit.
     */
    public static int[][] laserStates;
    /**
     * Next debris slot to reuse; it wraps at 35, so the oldest fragment is replaced first.
     */
    private static int nextParticleSlot;
    private static int gravityAccel;
    /**
     * The magnet ring: [0] on, [1] x, [2] y.
     */
    public static int[][] ringStates;
    private static int offsetY2;
    private static int phaseTimer;
    public static int nextLevelDelay;
    /**
     * Ms left of effect 7; every play step counts it down.
     */
    public static int boardHiddenTimer;
    private static boolean paletteDirty;
    private static int lockState;
    private static int targetIndex;
    public static int powerBallTimer;
    private static int bonusTimer2;
    /**
     * Copy of each ball's x and y, made on every play step and read by getAuraX and getAuraZ.
     */
    private static int[][] ballPositions;
    /**
     * Which balls carry the power effect; while powerBallTimer runs, a powered ball hits each
     * brick it touches a second time.
     */
    public static boolean[] ballPowered;
    private static int maxY;
    /**
     * Tether display: [0] on, [1] and [3] the lead ball's x and y.
     */
    public static int[][] tetherStates;
    public static int blastBallTimer;
    public static int fireballTimer;
    public static boolean catchOn;
    public static int chainTimer;
    private static boolean shuffleOn;
    private static int shuffleTimer;
    private static int multiplierTimer;
    /**
     * 1, or 2 and 3 for 15 s after pickups 14 and 15; each brick score that hitBrick adds is
     * multiplied by it.
     */
    private static int scoreMultiplier;
    private static int slowBallTimer;
    private static boolean slowBallOn;
    private static int fastBallTimer;
    private static int magnetTimer;
    private static int gunsTetherTimer;
    private static int effect19Timer;
    public static int reverseTimer;
    private static int hasCheckpoint;
    public static int bombs;
    public static int noDamageTimer;
    private static boolean invincible;
    public static int oneHitTimer;
    private static int effect28Timer;
    private static boolean autoSave;
    private static int saveSlot;
    private static boolean boardLocked;
    private static int expandWidth;
    private static boolean secondPaddleActive;
    /**
     * Up to 8 boards of 8 ints: [0] kind (0 normal, 1 boss, 3 bonus), [1] cells used, [2] bricks
     * still to break, [3] packed rectangle, [4] y offset, [5] id passed to Stats, [7] first index
     * in cells. Boards 0 to 4 are the round's boards and board 5 is the bonus board.
     */
    public static int[][] boards;
    /**
     * Up to 600 bricks shared by all boards. Each one is {boolean[2], int[4]}: the booleans mark a
     * moving brick and whether it bounces, and the ints hold the packed flags, x, y and the moving
     * phase.
     */
    public static Object[][] cells;
    /**
     * Per cell: 1 when marked for the chain effect, -1 when not; clearChainMarks resets all 600.
     */
    public static int[] chainMarks;
    /**
     * Boards in the round (5). An exit above the last board or below the first does not change
     * board.
     */
    private static int roundBoards;
    /**
     * Copy of boards[currentBoard][2] that hitBrick, enterBoard and the boss code change together
     * with it; the board is cleared when it reaches 0.
     */
    private static int bricksLeft;
    public static int currentBoard;
    /**
     * How the current board came in: 0 none, 1 from below, 2 from above, 4 the bonus board. Style
     * 4 also replaces every sound with sound 4.
     */
    public static int entranceStyle;
    /**
     * 1: the floor loses a ball. 2: the top and bottom edges move play to the next or the previous
     * board; a type 1 brick or pickup 28 opens this.
     */
    public static int exitMode;
    /**
     * Kind of the current board as set by enterBoard: 0 normal, 1 boss layout, 3 bonus board;
     * marathon walls from 99 on count as 1.
     */
    public static int levelKind;
    private static int questIndex;
    /**
     * Pickup kinds listed by the level (fixedPickups) or by the boss map (groupPickups). Modes
     * that do not use weights draw from these lists, and each list holds at least one entry once
     * loaded.
     */
    private static int[] fixedPickups;
    private static int fixedPickupCount;
    private static int[] groupPickups;
    private static int groupPickupCount;
    /**
     * Character put between groups of three digits by formatNumber; a space means no grouping.
     */
    private static char thousandsSeparator;
    private static char[] charBuffer;
    /**
     * Result of the achievement browser: 1 after fire or command 1, 2 after command 5.
     */
    public static int browserRequest;
    /**
     * Per achievement: 0 locked, 1 unlocked.
     */
    public static int[] achievementProgress;
    /**
     * Each row holds a condition kind (see checkAchievements), a target, a title text id and a
     * description text id.
     */
    public static final int[][] achievementDefs;
    /**
     * Achievement browser controllers: 0 the screen title, 1 the card title, 2 the description;
     * only slots 0 to 2 are built here.
     */
    private static Controller[] forms;
    public static int menuIndex;
    /**
     * Indexes of newly completed achievements, in completion order; resetGame empties it.
     */
    private static Vector pendingEvents;
    /**
     * True while a page-turn animation runs backwards or forwards; renderMenu clears the flag on
     * the animation's last frame.
     */
    private static boolean slidingBack;
    private static boolean slidingForward;
    /**
     * Ms since the page turn began; the card slides in over the first 600.
     */
    private static int slideTime;
    private static int slideFrame;
    /**
     * Boss layout kind chosen by buildLayout (0 to 6); update's boss switch and hitBrick's guard
     * rules branch on it.
     */
    private static int layoutType;
    /**
     * Cells the boss layout uses, counted from index 0.
     */
    private static int layoutCells;
    /**
     * Speed of boss moves in units per second, taken from a table by difficulty; startTween turns
     * it into a duration.
     */
    private static int bossSpeed;
    /**
     * [0] to [3] hold the block's x, y, width and height; [4] to [7] hold the area its top-left
     * corner may move in, as min x, min y, width and height, where the usable range is reduced by
     * the block's own size.
     */
    private static int[] bossBounds;
    /**
     * Tween slots: [0] and [1] start, [2] and [3] target, [4] and [5] current position, [6]
     * elapsed ms, [7] duration in ms.
     */
    private static int[] bossTween;
    /**
     * Subtype 2 bricks of the boss that are still standing; isLevelCleared is true at 0 or below.
     */
    private static int guardsLeft;
    /**
     * The three groups of the layouts 1 and 5: keyTimes uses the bossBounds layout, keyValues the
     * tween layout, count the ms spent hidden, enabled whether the group is on the field.
     */
    private static TrackState[] bossGroups;
    /**
     * Cells in each group; group g takes the indices from groupStart + g * groupSize on, and the
     * groups come after the main block.
     */
    private static int groupSize;
    private static int groupStart;
    /**
     * Wave layout: cells per row, the clock of the wave in ms, and the y of its top row.
     */
    private static int waveColumns;
    private static int waveClock;
    private static int waveTop;
    /**
     * Per boss cell in layout 6: ms until a destroyed type 5 brick comes back (15000 after each
     * destruction).
     */
    private static int[] cellCooldowns;
    /**
     * Weights per difficulty for the pickup kind in the same row of pickupWeights; a 0 is never
     * picked.
     */
    private static int[] slowBallWeights;
    private static int[] fastBallWeights;
    private static int[] multiBallWeights;
    private static int[] catchWeights;
    private static int[] laserWeights;
    private static int[] expandWeights;
    private static int[] magnetWeights;
    private static int[] invisibleWeights;
    private static int[] chainWeights;
    private static int[] fireballWeights;
    private static int[] bombWeights;
    private static int[] powerBallWeights;
    private static int[] giantBallWeights;
    private static int[] shuffleWeights;
    private static int[] doubleScoreWeights;
    private static int[] tripleScoreWeights;
    private static int[] gunsWeights;
    private static int[] tetherWeights;
    private static int[] jumpWeights;
    private static int[] spinWeights;
    private static int[] slowPaddleWeights;
    private static int[] bonusPointsWeights;
    private static int[] extraLifeWeights;
    private static int[] softBricksWeights;
    private static int[] blastBallWeights;
    private static int[] reverseWeights;
    private static int[] slowMotionWeights;
    private static int[] steelWallWeights;
    private static int[] keyWeights;
    private static int[] megaBallWeights;
    /**
     * Tables indexed with difficulty - 1 for the boss layouts: free rows under the block, move
     * speeds, wave height and the rows of the groups.
     */
    private static int[] roamFreeRows;
    private static int[] roamSpeeds;
    private static int[] bobSpeeds;
    private static int[] circuitFreeRows;
    private static int[] circuitSpeeds;
    private static int[] sweepSpeeds;
    private static int[] heightTable;
    private static int[] rowBaseTable;
    private static int[] groupSweepSpeeds;
    /**
     * Rating thresholds; the last one (350) is also the highest rating.
     */
    private static int[] ratingTiers;
    private static int[] segmentStarts;
    private static int[] segmentLengths;
    private static int[] segmentBonuses;
    private static int[] segmentLimits;
    public static final int[] colorIds;
    /**
     * Four palettes of two colours with stops 0 and 100. initRound chooses careerLevel / 5 modulo
     * their count.
     */
    public static final int[][] colorTable;
    public static final int[] bonusBoardGradient;
    /**
     * Text ids for the random first line of a lost-game dialog.
     */
    private static int[] encouragementIds = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52,
            53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65};
    /**
     * Text ids for the random first line of a mode 1 round result.
     */
    private static int[] praiseIds = {66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87,
            88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111,
            112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132,
            133, 134, 135, 136, 137, 138, 139, 140};

    static {
        slowBallWeights = new int[]{80, 90, 100, 100, 50};
        fastBallWeights = new int[]{100, 100, 100, 100, 250};
        multiBallWeights = new int[]{200, 200, 200, 200, 80};
        catchWeights = new int[]{70, 80, 90, 120, 50};
        laserWeights = new int[]{200, 200, 200, 200, 60};
        expandWeights = new int[]{250, 250, 250, 250, 80};
        magnetWeights = new int[]{140, 120, 100, 80, 50};
        invisibleWeights = new int[]{150, 150, 150, 150, 100};
        chainWeights = new int[]{150, 150, 150, 150, 100};
        fireballWeights = new int[]{200, 200, 200, 200, 80};
        bombWeights = new int[]{200, 200, 200, 200, 80};
        powerBallWeights = new int[]{200, 200, 200, 200, 80};
        giantBallWeights = new int[]{200, 200, 200, 200, 80};
        shuffleWeights = new int[]{70, 90, 100, 120, 80};
        doubleScoreWeights = new int[]{100, 100, 100, 100, 80};
        tripleScoreWeights = new int[]{50, 50, 50, 50, 80};
        gunsWeights = new int[]{200, 200, 200, 200, 100};
        tetherWeights = new int[]{100, 100, 100, 100, 150};
        jumpWeights = new int[]{250, 250, 250, 250, 100};
        spinWeights = new int[]{150, 180, 200, 200, 250};
        slowPaddleWeights = new int[]{150, 200, 200, 200, 250};
        bonusPointsWeights = new int[]{140, 120, 100, 80, 0};
        extraLifeWeights = new int[]{100, 100, 100, 100, 250};
        softBricksWeights = new int[]{200, 200, 200, 200, 100};
        blastBallWeights = new int[]{150, 200, 250, 250, 100};
        reverseWeights = new int[]{150, 180, 200, 200, 250};
        slowMotionWeights = new int[]{150, 180, 200, 200, 250};
        steelWallWeights = new int[]{150, 180, 200, 200, 250};
        keyWeights = new int[]{150, 180, 200, 200, 250};
        megaBallWeights = new int[]{250, 250, 250, 250, 100};
        roamFreeRows = new int[]{7, 6, 5, 4};
        roamSpeeds = new int[]{400, 600, 800, 1200};
        bobSpeeds = new int[]{400, 500, 800, 1200};
        circuitFreeRows = new int[]{6, 6, 5, 4};
        circuitSpeeds = new int[]{500, 600, 800, 1200};
        sweepSpeeds = new int[]{500, 600, 800, 1200};
        heightTable = new int[]{7, 6, 5, 4};
        rowBaseTable = new int[]{5, 6, 6, 7};
        groupSweepSpeeds = new int[]{600, 800, 1000, 1200};
        ratingTiers = new int[]{100, 160, 250, 350};
        segmentStarts = new int[]{35000, 35000, 35000, 35000};
        segmentLengths = new int[]{6000, 7000, 8000, 9000};
        segmentBonuses = new int[]{1, 1, 1, 1};
        segmentLimits = new int[]{6000, 6000, 6000, 6000};
        colorIds = new int[]{30, 30, 32, 32};
        colorTable = new int[][]{{GameView.packRgb(0, 0, 255), 0, GameView.packRgb(0, 241, 241), 100},
                {GameView.packRgb(1, 197, 14), 0, GameView.packRgb(182, 242, 16), 100}, {GameView.packRgb(255, 0, 0), 0, GameView.packRgb(236, 235, 0), 100},
                {GameView.packRgb(237, 20, 20), 0, GameView.packRgb(237, 18, 194), 100}};
        bonusBoardGradient = new int[]{1550798, 0, 9390034, 100};
        menuIndex = 0;
        // achievementProgress gets one slot per definition, 33 in all.
        achievementProgress = new int[(achievementDefs = new int[][]{{5, 5, 240, 241}, {0, 10, 242, 243}, {0, 30, 244, 245}, {0, 100, 246, 247},
                {1, 50000, 248, 249}, {1, 100000, 250, 251}, {1, 500000, 252, 253}, {1, 1000000, 254, 255},
                {2, 1, 256, 257}, {3, 100, 258, 259}, {4, 1, 260, 261}, {4, 10, 262, 263}, {4, 50, 264, 265},
                {5, 25, 266, 267}, {5, 50, 268, 269}, {5, 100, 270, 271}, {5, 150, 272, 273}, {5, 200, 274, 275},
                {5, 250, 276, 277}, {5, 300, 278, 279}, {6, 50, 280, 281}, {7, 100000, 282, 283}, {7, 500000, 284, 285},
                {7, 1000000, 286, 287}, {7, 9999999, 288, 289}, {14, 100, 290, 291}, {9, 5000, 292, 293},
                {8, 1000, 294, 295}, {11, 500, 296, 297}, {12, 100, 298, 299}, {10, 50, 300, 301}, {2, 100, 302, 303},
                {13, 4, 304, 305}}).length];
        pendingEvents = new Vector<>(5);
        slideFrame = 0;
        cheatMode = false;
        introStage = 0;
        hasSavedStats = false;
        careerLevel = 0;
        savedCareerLevel = 0;
        gameMode = -1;
        difficulty = -1;
        popupOpen = false;
        tipsEnabled = false;
        tipSeen = new boolean[9];
        achievementShown = new boolean[33];
        fade = 0;
        offsetY = 0;
        bestCareerLevel = -1;
        savedMarathonLives = 5;
        savedCareerLives = 5;
        random = new Random();
        cellW = 12;
        cellH = 18;
        // speedUnit and cellWidth are both 12 * 30 = 360.
        speedUnit = cellW * 30;
        cellWidth = cellW * 30;
        cellHeight = cellH * 30;
        quarterClock = 0;
        gameFinished = false;
        roundFinished = false;
        leftHeld = false;
        rightHeld = false;
        firePressed = false;
        int[] tiers = ratingTiers;
        ratingThresholds = tiers;
        maxRating = tiers[tiers.length - 1];
        eventQueue = new int[150];
        eventCount = 0;
        pickupSlots = Math.max(Math.max(1, 1), Math.max(2, 2));
        // 20 * 360 = 7200 units per second; the * 100 / 100 leaves the value unchanged.
        basePaddleSpeed = 20 * speedUnit * 100 / 100;
        boostSpeed = 2 * speedUnit * 100 / 100;
        brakeSpeed = 128 * speedUnit * 100 / 100;
        tipTextIds = new int[]{156, 157, 158, 159, 160, 161, 231, 238, 166};
        brickPoints = new int[][]{{0, 0, 0, 0}, {10, 10, 10, 10}, {1000, 1000, 1000, 1000}, {50, 100, 150, 200},
                {100, 200, 300, 400}, {200, 400, 600, 800}, {10, 10, 10, 10}};
        paddleStates = new int[2][25];
        ballStates = new int[3][25];
        pickups = new int[pickupSlots][25];
        drawing = true;
        gameState = 1;
        nightIndex = 0;
        phaseDuration = 0;
        phaseElapsed = 0;
        queuedState = 4;
        queuedDuration = 0;
        lateralForce = brakeSpeed;
        ballSpeedLevel = 8;
        // 12 * 360 = 4320 until resetGame sets the speed for the mode.
        roundBallSpeed = 12 * speedUnit * 100 / 100;
        pickupLimit = 1;
        laserDropTimer = 0;
        livesLeft = 5;
        currentScore = 0;
        bricksThisGame = 0;
        prevScore = 0;
        displayedScore = 0;
        scoreRollTime = 0;
        comboCount = 1;
        comboColor = -1;
        quartersLeft = 0;
        timeAttackWall = 0;
        bulletCount = 0;
        pendingTime = 0;
        comboTime = 0;
        comboThreshold = 0;
        clearTime = 0;
        streakBonus = 0;
        ballLostTime = 0;
        timeEarned = 0;
        cooldownTimers = new int[31];
        upgradeKinds = new int[]{11, 10, 4, 6, 5, 21, 12};
        enabledTypes = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
        pickupWeights = new int[][]{slowBallWeights, fastBallWeights, multiBallWeights, catchWeights, laserWeights, expandWeights, magnetWeights, invisibleWeights,
                chainWeights, fireballWeights, bombWeights, powerBallWeights, giantBallWeights, shuffleWeights, doubleScoreWeights, tripleScoreWeights,
                gunsWeights, tetherWeights, bonusPointsWeights, extraLifeWeights, softBricksWeights, jumpWeights, spinWeights, slowPaddleWeights, blastBallWeights, reverseWeights,
                slowMotionWeights, steelWallWeights, keyWeights, megaBallWeights};
        cheatPickup = 6;
        boundaryY = basePaddleSpeed + 195 + 30;
        levelData = new int[3][8];
        bulletBuffer = new int[6];
        intersectPoints = new int[]{-1, -1, -1, -1};
        autoFire2 = false;
        upgradeOwned = new boolean[31];
        shotStates = new int[35][4];
        ammoRefill = new int[2];
        cameraSpeed = new int[2];
        debrisStates = new int[35][7];
        laserStates = new int[1][8];
        nextParticleSlot = 0;
        gravityAccel = -5 * cellHeight;
        ringStates = new int[1][7];
        paletteDirty = false;
        powerBallTimer = 0;
        ballPositions = new int[3][2];
        ballPowered = new boolean[3];
        maxY = -5 * cellHeight;
        tetherStates = new int[1][8];
        fireballTimer = 0;
        chainTimer = 0;
        shuffleOn = false;
        shuffleTimer = 0;
        multiplierTimer = 0;
        scoreMultiplier = 1;
        slowBallTimer = 0;
        slowBallOn = false;
        magnetTimer = 0;
        gunsTetherTimer = 0;
        hasCheckpoint = 0;
        bombs = 0;
        noDamageTimer = 0;
        oneHitTimer = 0;
        saveSlot = 0;
        boardLocked = false;
        secondPaddleActive = false;
        boards = new int[8][8];
        cells = new Object[600][];
        chainMarks = new int[600];
        entranceStyle = 0;
        exitMode = 1;
        levelKind = 0;
        fixedPickups = new int[31];
        groupPickups = new int[31];
        charBuffer = new char[16];
    }

    /**
     * Zeroes every lifetime counter that the stats screen and the achievements read; the saved
     * scores and lives are left alone.
     */
    public static final void resetStats() {
        bricksDestroyed = 0;
        normalBricksDestroyed = 0;
        silverBricksDestroyed = 0;
        goldBricksDestroyed = 0;
        steelBricksDestroyed = 0;
        ballsLost = 0;
        bossWallsBeaten = 0;
        keyBricksDestroyed = 0;
        bonusRoundsCleared = 0;
        largeBricksDestroyed = 0;
        bombsUsed = 0;
        marathonWallsCleared = 0;
        exitsTaken = 0;
        pickupsCaught = 0;
    }

    /**
     * Prepares the next step to build a new round: gameState 1 makes updatePlay run resetGame and
     * initRound. applyDifficulty indexes column difficulty - 1, so difficulty must already be 1 to
     * 4.
     */
    public static final void startRound(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        gameFinished = false;
        roundFinished = false;
        hasSavedStats = false;
        quarterClock = 0;
        gameState = 1;
        comboCount = 1;
        comboColor = -1;
        applyDifficulty();
    }

    /**
     * Starts a game from nothing: five lives, no score and career level 0, with gameState 1 so the
     * next play step builds a round.
     */
    public static void resetScore() {
        gameState = 1;
        livesLeft = 5;
        currentScore = 0;
        bricksThisGame = 0;
        careerLevel = 0;
        prevScore = 0;
        quartersLeft = 0;
        resumeCountdown = 0;
    }

    /**
     * Must run before update: it creates the tip popup and reads the screen size.
     * initAchievementPopup creates the other popup.
     */
    public static void init() {
        screenWidth = Device.getScreenWidth();
        screenHeight = Device.getScreenHeight();
        (tipPopup = new Controller()).init(1, 2, 3);
        tipPopup.setStyle(2);
        EventLog.init();
    }

    /**
     * Remembers the old score before adding so the display can roll up: after adding 500 to 1000,
     * displayedScore goes from 1000 to 1500 over 500 ms. Every call also restarts GameView's 6000
     * ms combo timer and raises its count.
     */
    private static void addScore(int points) {
        prevScore = currentScore;
        scoreRollTime = 0;
        // capped at 999999999
        currentScore = Math.min(currentScore += points, 999999999);
        GameView.comboTimer = 6000;
        GameView.comboCount++;
    }

    /**
     * Runs one fixed 25 ms step and ignores the delta passed in. It returns gameRequest, which
     * stays set until resumeGame or restartLevel clears it.
     */
    public static final int update(int delta) {
        // Soft keys are set again on every step without a popup: 14 and 1 during the resume pause,
        // 9 and 0 otherwise.
        if (!popupOpen) {
            if (resumeCountdown > 0) {
                Device.clearSoftKeys();
                Device.setSoftKeys(14, 1);
            } else {
                Device.clearSoftKeys();
                Device.setSoftKeys(9, 0);
            }
        }
        // An open popup takes over the step only when the view is in phase 1 and its idle timer
        // has passed 1000 ms; otherwise play goes on beneath the popup.
        if (popupOpen && GameView.phase == 1 && GameView.idleTimer > 1000) {
            if (achievementPending) {
                achievementPopup.tick(25);
            } else {
                tipPopup.tick(25);
            }
            resumeCountdown = 0;
            return gameRequest;
        }
        // Pending requests run first, so a marathon restart starts before this step's play.
        processPendingState();
        resumeCountdown = Math.max(0, resumeCountdown - 25);
        scoreRollTime += 25;
        laserDropTimer += 25;
        sinceBallLost += 25;
        if (resumeCountdown <= 0) {
            if (gameMode == 3) {
                elapsedMillis += 25;
            }
            // With no bricks left to break, the laser clock stays at 0, so the free laser only
            // counts during a board that still has bricks.
            if (boards[currentBoard][2] == 0) {
                laserDropTimer = 0;
            }
            // Every 12 s of a board, a laser pickup drops at the middle top: x = 20 * 360 / 2 =
            // 3600 and y = the board offset + 540.
            if (laserDropTimer > 12000 && enabledTypes[4]) {
                laserDropTimer = 0;
                spawnPickup(adjustY(currentBoard, 20 * cellWidth / 2, true), adjustY(currentBoard, cellHeight, false), 4);
            }
            // Example: prevScore 1000, currentScore 1500 and 250 ms into the roll give 1000 + 500
            // * 250 / 500 = 1250.
            if (scoreRollTime < 500) {
                displayedScore = prevScore + ((currentScore - prevScore) * scoreRollTime) / 500;
            } else {
                displayedScore = currentScore;
            }
            quarterClock += 25;
            if (quarterClock >= 250) {
                quarterClock -= 250;
                quarterTick = true;
            } else {
                quarterTick = false;
            }
            // States 14 to 16 change board, so moving bricks and boss layouts stand still then;
            // state 17 does not stop them.
            if (gameState != 14 && gameState != 15 && gameState != 16) {
                moveTick += 25;
                if (quarterTick) {
                    // Four times a second, each visible cell of the board counts down the 5-bit
                    // value at bits 15 to 19 (written by setLayer) and acts on the 3-bit value at
                    // bits 12 to 14 (read by getLayer, written by setSide).
                    int startIndex = boards[currentBoard][7];
                    int count = boards[currentBoard][1];
                    for (int i = startIndex; i < startIndex + count; i++) {
                        Object[] cell;
                        if (isVisible(cell = cells[i])) {
                            int layer = getLayer(cell);
                            // Example: a count of 3 becomes 2; at 1 it becomes 0, which counts as
                            // expired, and it never goes below 0.
                            int remaining = Math.max((((int[]) cell[1])[0] >> 15 & 31) - 1, 0);
                            boolean expired = remaining == 0;
                            setLayer(cell, remaining);
                            // A field of 1 turns into 2 once the count expires, and a field of 2
                            // goes back to 0 on the next quarter second.
                            switch (layer) {
                                case 1:
                                    if (expired) {
                                        setSide(cell, 2);
                                    }
                                    break;
                                case 2:
                                    setSide(cell, 0);
                                    break;
                                default:
                                    break;
                            }
                            cells[i] = cell;
                        }
                    }
                }
                // Boss boards move their layout here; normal and bonus boards only run the shuffle
                // effect.
                switch (levelKind) {
                    case 1:
                        // During a lost life (7) and game over (9) the boss holds still.
                        if (gameState == 9 || gameState == 7) {
                            break;
                        }
                        if (!isLevelCleared()) {
                            switch (layoutType) {
                                // Layout 0 roams: after each tween ends, a random target inside
                                // the area follows. Example: area x 720 with width 5760 and block
                                // width 2160 gives maxX = 4320, so targets lie in [720, 4320) and
                                // the block stays inside the area.
                                case 0: {
                                    if (stepTween(bossTween, 25)) {
                                        int minX = bossBounds[4];
                                        int minY = bossBounds[5];
                                        int maxX = bossBounds[4] + bossBounds[6] - bossBounds[2];
                                        int maxY = bossBounds[5] + bossBounds[7] - bossBounds[3];
                                        int targetX = minX + randomPositive() % (maxX - minX);
                                        int targetY = minY + randomPositive() % (maxY - minY);
                                        startTween(bossTween, targetX, targetY, bossSpeed);
                                    }
                                    // The tween holds the block's absolute position; only this
                                    // step's difference is added to the cells, so bossBounds and
                                    // the cells stay in step.
                                    int dx = bossTween[4] - bossBounds[0];
                                    int dy = bossTween[5] - bossBounds[1];
                                    bossBounds[0] += dx;
                                    bossBounds[1] += dy;
                                    shiftCells(0, layoutCells, dx, dy);
                                    break;
                                }
                                // Layout 1: the main block moves only sideways, and each of the
                                // three groups bobs up and down on its own tween.
                                case 1: {
                                    if (stepTween(bossTween, 25)) {
                                        int minX = bossBounds[4];
                                        int maxX = bossBounds[4] + bossBounds[6] - bossBounds[2];
                                        int targetX = minX + randomPositive() % (maxX - minX);
                                        startTween(bossTween, targetX, bossBounds[1], bossSpeed);
                                    }
                                    int dx = bossTween[4] - bossBounds[0];
                                    bossBounds[0] += dx;
                                    shiftCells(0, groupStart, dx, 0);

                                    for (int track = 0; track < 3; track++) {
                                        TrackState state = bossGroups[track];
                                        int first = groupStart + track * groupSize;
                                        if (state.enabled) {
                                            // A group's vertical range starts at keyTimes[5] and
                                            // spans keyTimes[7] less the group's height, so the
                                            // whole group stays inside it.
                                            if (stepTween(state.keyValues, 25)) {
                                                int minY = state.keyTimes[5];
                                                int maxY = state.keyTimes[5] + state.keyTimes[7] - state.keyTimes[3];
                                                int targetY = minY + randomPositive() % (maxY - minY);
                                                startTween(state.keyValues, state.keyTimes[0], targetY, bossSpeed);
                                            }
                                            int dy = state.keyValues[5] - state.keyTimes[1];
                                            state.keyTimes[1] += dy;

                                            for (int k = first; k < first + groupSize; k++) {
                                                ((int[]) cells[k][1])[2] += dy;
                                            }
                                        } else {
                                            // A destroyed group comes back after 3000 ms: all its
                                            // cells are shown again and counted as bricks to
                                            // break.
                                            state.count += 25;
                                            if (state.count >= 3000) {
                                                state.count = 0;
                                                state.enabled = true;

                                                for (int k = first; k < first + groupSize; k++) {
                                                    show(cells[k]);
                                                    boards[currentBoard][2]++;
                                                    bricksLeft++;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Layout 2, the wave: the amplitude swings over 20 s between plus
                                // and minus two cell heights, and the period drifts between 12 and
                                // 18 over 40 s.
                                case 2: {
                                    int time = waveClock += 25;
                                    float amplitude = (float) (2 * cellHeight)
                                            * (float) Math.sin(3.141592653589793 * time / 10000.0);
                                    float period = 12.0F
                                            + 6.0F * (float) Math.sin(3.141592653589793 * time / 20000.0);

                                    for (int column = 0; column < waveColumns; column++) {
                                        // Each column is 256 clock units further along the wave,
                                        // so neighbouring columns rise and fall one after another.
                                        int offset = (int) (amplitude * 2.0F * Math.sin(3.141592653589793
                                                * (waveClock + (column << 8)) / (period * 512.0F)));
                                        // Rows are walked from the bottom (3) up; limit starts at
                                        // 34 cell heights, which leaves the lowest falling row
                                        // free of any cell below.
                                        int limit = 17 * cellHeight << 1;

                                        for (int row = 3; row >= 0; row--) {
                                            int index = row * waveColumns + column;
                                            Object[] cell = cells[index];
                                            // Odd rows ride the wave; even rows fall 78 units per
                                            // step until they rest one cell height above the cell
                                            // below them.
                                            if (row % 2 == 1) {
                                                if (!isVisible(cell)) {
                                                    continue;
                                                }
                                                ((int[]) cell[1])[2] = waveTop + offset + row * cellHeight;
                                            } else {
                                                if (!isVisible(cell)) {
                                                    continue;
                                                }
                                                int y = ((int[]) cell[1])[2] + 78;
                                                if (row == 2 && isVisible(cells[waveColumns + column]) && isVisible(cells[3 * waveColumns + column])) {
                                                    ((int[]) cell[1])[2] = limit;
                                                } else if (y > limit) {
                                                    ((int[]) cell[1])[2] = limit;
                                                } else {
                                                    ((int[]) cell[1])[2] = y;
                                                }

                                                // A falling cell that passes 17 rows leaves the
                                                // field and is destroyed.
                                                if (((int[]) cell[1])[2] > 17 * cellHeight) {
                                                    hitBrick(5, index, 5, true);
                                                }

                                                // A falling cell that reaches the paddle costs a
                                                // ball; it is destroyed, together with each subtype
                                                // 2 cell lower than 13 rows.
                                                if (intersectsRect(paddleStates[0], false, 0, ((int[]) cell[1])[1], ((int[]) cell[1])[2], getWidthSpan(cell), getHeightSpan(cell))) {
                                                    onBallLost();
                                                    hitBrick(5, index, 5, true);

                                                    for (int k = 0; k < layoutCells; k++) {
                                                        Object[] other;
                                                        if (isVisible(other = cells[k]) && getSubType(other) == 2 && ((int[]) other[1])[2] > 13 * cellHeight) {
                                                            hitBrick(5, k, 5, true);
                                                        }
                                                    }
                                                }
                                            }

                                            // A hidden cell is skipped by continue and leaves
                                            // limit as it was, so the next cell up rests on the
                                            // nearest visible one.
                                            limit = ((int[]) cell[1])[2] - cellHeight;
                                        }
                                    }
                                    break;
                                }
                                // Layout 3 goes round the four corners in this order: (min, min),
                                // (min, max), (max, max), (max, min), and back to (min, min).
                                case 3: {
                                    if (stepTween(bossTween, 25)) {
                                        int minX = bossBounds[4];
                                        int minY = bossBounds[5];
                                        int maxX = bossBounds[4] + bossBounds[6] - bossBounds[2];
                                        int maxY = bossBounds[5] + bossBounds[7] - bossBounds[3];
                                        int targetX;
                                        int targetY;
                                        // Walk the corners of the area one after another
                                        if (bossTween[4] == minX && bossTween[5] == minY) {
                                            targetX = minX;
                                            targetY = maxY;
                                        } else if (bossTween[4] == minX && bossTween[5] == maxY) {
                                            targetX = maxX;
                                            targetY = maxY;
                                        } else if (bossTween[4] == maxX && bossTween[5] == maxY) {
                                            targetX = maxX;
                                            targetY = minY;
                                        } else {
                                            targetX = minX;
                                            targetY = minY;
                                        }

                                        startTween(bossTween, targetX, targetY, bossSpeed);
                                    }

                                    int dx = bossTween[4] - bossBounds[0];
                                    int dy = bossTween[5] - bossBounds[1];
                                    bossBounds[0] += dx;
                                    bossBounds[1] += dy;
                                    shiftCells(0, layoutCells, dx, dy);
                                    break;
                                }
                                case 4: {
                                    if (stepTween(bossTween, 25)) {
                                        int minX = bossBounds[4];
                                        int maxX = bossBounds[4] + bossBounds[6] - bossBounds[2];
                                        int y = bossBounds[1];
                                        int targetX;
                                        // Layout 4 sweeps between the left and right ends of its
                                        // area at a fixed height.
                                        if (bossTween[4] == minX) {
                                            targetX = maxX;
                                        } else {
                                            targetX = minX;
                                        }

                                        startTween(bossTween, targetX, y, bossSpeed);
                                    }

                                    int dx = bossTween[4] - bossBounds[0];
                                    int dy = bossTween[5] - bossBounds[1];
                                    bossBounds[0] += dx;
                                    bossBounds[1] += dy;
                                    shiftCells(0, layoutCells, dx, dy);
                                    break;
                                }
                                // Layout 5: each group sweeps sideways between 2 cells and 18
                                // cells less its own width; a destroyed group comes back after
                                // 3000 ms as in layout 1.
                                case 5:
                                    for (int track = 0; track < 3; track++) {
                                        TrackState state = bossGroups[track];
                                        int first = groupStart + track * groupSize;
                                        if (state.enabled) {
                                            if (stepTween(state.keyValues, 25)) {
                                                int targetX;
                                                // A group in the left half heads for the right end;
                                                // one in the right half heads for column 2.
                                                if (state.keyValues[4] < 10 * cellWidth) {
                                                    targetX = 18 * cellWidth - state.keyTimes[2];
                                                } else {
                                                    targetX = 2 * cellWidth;
                                                }

                                                startTween(state.keyValues, targetX, state.keyTimes[1], bossSpeed);
                                            }

                                            int dx = state.keyValues[4] - state.keyTimes[0];
                                            state.keyTimes[0] += dx;

                                            for (int k = first; k < first + groupSize; k++) {
                                                ((int[]) cells[k][1])[1] += dx;
                                            }
                                        } else {
                                            state.count += 25;
                                            if (state.count >= 3000) {
                                                state.count = 0;
                                                state.enabled = true;

                                                for (int k = first; k < first + groupSize; k++) {
                                                    show(cells[k]);
                                                    boards[currentBoard][2]++;
                                                    bricksLeft++;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // Layout 6: a destroyed type 5 brick comes back with its full
                                // three hits once the 15000 ms cooldown that hitBrick set has run
                                // out.
                                case 6:
                                    for (int k = 0; k < layoutCells; k++) {
                                        Object[] cell;
                                        int type;
                                        if ((type = getType(cell = cells[k])) == 5 && cellCooldowns[k] > 0) {
                                            cellCooldowns[k] -= 25;
                                            if (cellCooldowns[k] <= 0) {
                                                cellCooldowns[k] = 0;
                                                setHitsLeft(cell, hitsForType(type));
                                                show(cell);
                                                boards[currentBoard][2]++;
                                                bricksLeft++;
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
                        // Shuffle runs only while more than three bricks remain; type 2 bricks are
                        // never moved.
                        if (shuffleOn && bricksLeft > 3) {
                            int[] counts = new int[3];
                            int startIndex = boards[currentBoard][7];
                            int count = boards[currentBoard][1];
                            for (int i = startIndex; i < startIndex + count; ++i) {
                                Object[] cell;
                                if (!isVisible(cell = cells[i]) || getType(cell) == 2) {
                                    continue;
                                }
                                switch (getShape(cell)) {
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
                            int firstKind = Math.abs(random.nextInt()) % 3;
                            // Example: firstKind 1 and a second roll of 0 give secondKind 2; the
                            // sum 3 then makes thirdKind 0, so the kinds are tried in the order 2,
                            // 3, 1.
                            int secondKind = (firstKind + ((Math.abs(random.nextInt()) % 2) + 1)) % 3;
                            int thirdKind = firstKind + secondKind == 3 ? 0 : (firstKind + secondKind == 2 ? 1 : 2);
                            int[] kindOrder = new int[]{1 + firstKind, 1 + secondKind, 1 + thirdKind};
                            for (int i = 0; i < kindOrder.length; i++) {
                                int kindCount;
                                if ((kindCount = counts[kindOrder[i] - 1]) > 2) {
                                    int firstPick = Math.abs(random.nextInt()) % kindCount;
                                    // secondPick is firstPick moved on by 1 to kindCount - 2
                                    // places, modulo kindCount, so it never equals firstPick.
                                    // Example: 5 bricks, firstPick 4, offset 3 gives secondPick 2.
                                    int secondPick = (firstPick + (Math.abs(random.nextInt()) % (kindCount - 2) + 1)) % kindCount;
                                    int firstIndex = 0;
                                    int secondIndex = 0;
                                    int seen = 0;
                                    for (int j = startIndex; j < startIndex + count; ++j) {
                                        Object[] target;
                                        if (!isVisible(target = cells[j]) || getType(target) == 2 || getShape(target) != kindOrder[i]) {
                                            continue;
                                        }
                                        if (firstPick == seen) firstIndex = j;
                                        else if (secondPick == seen) secondIndex = j;
                                        seen++;
                                    }
                                    // The two bricks swap grid positions; setColumn and setRow put
                                    // each on the grid cell the other one was over.
                                    int firstColumn = getColumn(cells[firstIndex]);
                                    int firstRow = getRow(cells[firstIndex]);
                                    int secondColumn = getColumn(cells[secondIndex]);
                                    int secondRow = getRow(cells[secondIndex]);
                                    setColumn(cells[firstIndex], secondColumn);
                                    setRow(cells[firstIndex], secondRow);
                                    setColumn(cells[secondIndex], firstColumn);
                                    setRow(cells[secondIndex], firstRow);
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Play runs before the flush, so the events queued in this step reach GameView before
            // the view ticks.
            updatePlay(25);
            flushEvents();
            GameView.tick(25);

            // After a finished round, mode 2 goes on to the next wall with 1000 points. Mode 1
            // gains five career boards and reports request 5 with its progress saved, and mode 3
            // only drops the flag.
            if (roundFinished) {
                resetEffects(true, false, gameMode == 1 || gameMode == 2);
                if (gameMode != 1 && gameMode != 3) {
                    marathonWall++;
                    marathonWallsCleared++;
                    addScore(1000);
                    // Walls below 99 just restart; wall 99 also raises request 6, and wall 100
                    // raises request 7 and changes the top-level screen state.
                    if (marathonWall < 99) {
                        pendingState = 1;
                    } else if (marathonWall == 99) {
                        gameRequest = 6;
                        pendingState = 1;
                    } else if (marathonWall == 100) {
                        gameRequest = 7;
                        DCWall3D.screenState = DCWall3D.GAME;
                    }
                } else {
                    careerLevel += 5;
                    currentBoard = 0;
                    if (gameMode == 1) {
                        savedCareerLevel = careerLevel;
                        hasSavedStats = true;
                        gameRequest = 5;
                    } else {
                        roundFinished = false;
                    }
                }
            }

            // A finished game clears the effects and the field, and for mode 1 it drops the
            // saved-stats flag so reportStats clears the career save.
            if (gameFinished) {
                resetEffects(true, false, true);
                hasSavedStats = false;
                if (gameMode == 1) {
                    overlayAlpha = careerLevel;
                }
                gameRequest = 5;
            }

            firePressed = false;
            frameFlag = false;
        }
        return gameRequest;
    }

    /**
     * Key types: 0 press, 1 release, 3 soft command. Game keys 48 to 57 are the digits '0' to '9',
     * so 52, 53 and 54 are '4', '5' and '6'.
     */
    public static final void onKeyEvent(int key, int type) {
        // During the resume pause, soft key 14 or '5' ends the pause at once and brings back the
        // normal soft keys.
        if (resumeCountdown > 0 && (type == 3 && key == 14 || type == 0 && Device.getGameKey(key) == 53)) {
            resumeCountdown = 0;
            Device.clearSoftKeys();
            Device.setSoftKeys(9, 0);
        }
        // With a popup open, key 1 or '5' closes it; every other key goes to the popup on show.
        if (popupOpen) {
            if (type == 3 && key == 1 || type == 0 && Device.getGameKey(key) == 53) {
                popupOpen = false;
                Device.clearSoftKeys();
                Device.setSoftKeys(9, 0);
                resetIdleTimer();
                // Tips are marked as seen, and the flags saved, only while tips are enabled.
                if (!tipSeen[shownTip] && tipsEnabled) {
                    tipSeen[shownTip] = true;
                    DCWall3D.saveFlags();
                }
            } else if (achievementPending) {
                achievementPopup.handleKey(key, type);
            } else {
                tipPopup.handleKey(key, type);
            }
        } else {
            int gameKey = Device.getGameKey(key);
            if (type == 3) {
                if (key == 9) {
                    gameRequest = 4;
                }
            } else if (type == 0) {
                // During the resume pause presses are ignored, but releases below still clear the
                // held flags, so the paddle does not keep moving.
                if (resumeCountdown > 0) {
                    return;
                }

                switch (gameKey) {
                    // '0' adds 400 quarters (100 s) to the mode 3 clock.
                    case 48:
                        if (gameMode == 3) {
                            quartersLeft += 400;
                        }
                        break;
                    // In cheat mode, '1' ends the level (state 8) in mode 2 and moves up a board
                    // (state 14) in modes 1 and 3.
                    case 49:
                        if (cheatMode && gameMode == 2) {
                            gameState = 8;
                        } else if (cheatMode && (gameMode == 1 || gameMode == 3)) {
                            gameState = 14;
                        }
                        break;
                    // '2' steps the upgrade cursor back, wrapping to the last owned upgrade; with
                    // one owned upgrade or none nothing happens.
                    case 50: {
                        int enabledCount = countEnabled();
                        if (enabledCount > 1) {
                            upgradeCursor--;
                            frameDelay = -500;
                            if (upgradeCursor < 0) {
                                upgradeCursor = enabledCount - 1;
                            }
                        }
                        break;
                    }
                    case 51:
                        if (cheatMode && (gameMode == 1 || gameMode == 3)) {
                            gameState = 8;
                        }
                        break;
                    case 52:
                        leftHeld = true;
                        break;
                    case 53:
                        firePressed = true;
                        break;
                    case 54:
                        rightHeld = true;
                        break;
                    // '7' cycles the cheat pickup to the next enabled kind, wrapping after 29.
                    case 55:
                        if (cheatMode) {
                            do {
                                cheatPickup++;
                                if (cheatPickup >= enabledTypes.length) {
                                    cheatPickup = 0;
                                }
                            } while (!enabledTypes[cheatPickup]);
                            GameView.showMessage(cheatPickup);
                        }
                        break;
                    case 56: {
                        int enabledCount = countEnabled();
                        if (enabledCount > 1) {
                            upgradeCursor++;
                            frameDelay = 500;
                            if (upgradeCursor >= enabledCount) {
                                upgradeCursor = 0;
                            }
                        }
                        break;
                    }
                    // '9' drops the cheat pickup at the middle top of the board.
                    case 57:
                        if (cheatMode) {
                            spawnPickup(adjustY(currentBoard, 20 * cellWidth / 2, true), adjustY(currentBoard, cellHeight, false), cheatPickup);
                        }
                        break;
                    default:
                        break;
                }
            } else if (type == 1) {
                switch (gameKey) {
                    case 52:
                        leftHeld = false;
                        break;
                    case 54:
                        rightHeld = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final void clearInput() {
        leftHeld = false;
        rightHeld = false;
        firePressed = false;
    }

    // Packs an event into the queue; type 10 takes three slots, the others one
    private static void queueEvent(int eventType, int arg1, int arg2) {
        // The queue is flushed while 3 or more slots remain, so a three-slot event still fits in
        // the 150 slots.
        if (eventCount >= 147) {
            new StringBuffer().append("NOTE: event queue is full and will be cleared ").append(eventType).toString();
            flushEvents();
        }

        // The low byte selects the layout; type 10 keeps a pickup kind in its higher bits.
        switch (eventType & 255) {
            case 10:
                // The first slot keeps 10 in its top byte and the kind in its low bits. Example:
                // kind 5 gives eventType 1290 (0x50A); 1290 << 24 keeps only 0x0A000000 and 1290
                // >> 8 is 5, so the slot is 0x0A000005.
                eventQueue[eventCount++] = eventType << 24 | eventType >> 8;
                eventQueue[eventCount++] = arg1;
                // This third slot is not counted here; the common increment below counts it.
                eventQueue[eventCount] = arg2;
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
                // Layout for types 11 to 44: arg1 in bits 16 to 23 (0 to 255) and arg2 in the low
                // 16 bits, as needed by event 35, which carries a brick index up to 599 in arg2.
                eventQueue[eventCount] = eventType << 24 | (arg1 & 255) << 16 | arg2 & '\uffff';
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
                // Layout for types 30 to 85: arg2 in the byte and arg1 in the low 16 bits.
                // Example: queueEvent(85, 1000, 60) keeps 1000 in the low half and 60 in the byte.
                eventQueue[eventCount] = eventType << 24 | (arg2 & 255) << 16 | arg1 & '\uffff';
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
            // The top byte gives the type; every type used is below 128, so the sign shift leaves
            // it positive.
            eventType = eventQueue[i] >> 24;
            switch (eventType) {
                case 10:
                    // Type 10 rebuilds its full code: 0x0A000005 << 8 leaves 0x500, and OR with 10
                    // gives 1290 again. The index then steps past the two argument slots.
                    eventType |= eventQueue[i++] << 8;
                    arg1 = eventQueue[i++];
                    arg2 = eventQueue[i];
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
                    arg1 = eventQueue[i] >> 16 & 255;
                    arg2 = eventQueue[i] & '\uffff';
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
                    arg1 = eventQueue[i] & '\uffff';
                    arg2 = eventQueue[i] >> 16 & 255;
                    break;
                default:
                    break;
            }

            // Events reach the view in the order they were queued.
            GameView.handleEvent(eventType, arg1, arg2);
        }

        eventCount = 0;
    }

    // Menu commands are numbered from 15
    public static void onMenuCommand(int command) {
        // Commands 15 to 23: 15 the screen 2 with the music ids reset, 16 a new game, 17 and 22
        // dialogs, 18 resume, 19 the selected level, 20 restart, 21 close dialog, 23 a view
        // refresh.
        switch (command - 15) {
            case 0:
                GameView.setScreen(2);
                levelMusic = -1;
                playingMusic = -1;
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
                GameView.refreshView();
                break;
            default:
                break;
        }
    }

    /**
     * Resets everything for a new round: pickups, effects, paddles, balls, shots, chain marks and
     * the mode 3 clock. For mode 1 it first sets the difficulty from the rating.
     */
    private static void resetGame() {
        switch (gameMode) {
        case 1:
            pickupLimit = 1;
            break;
        case 2:
            pickupLimit = 1;
            break;
        case 3:
            pickupLimit = 2;
            break;
        }
        if (gameMode == 1) {
            int tier;
            // Counts the thresholds the rating exceeds. Example: rating 170 exceeds 100 and 160
            // but not 250, so tier 2 and difficulty 3; the cap is 4.
            for (tier = 0; tier < ratingThresholds.length
                        && playerRating > ratingThresholds[tier]; tier++) {}
            difficulty = Math.min(tier + 1, 4);
            if (bestCareerLevel < 0)
                bestCareerLevel = 0;
        }
        // Ball speed per mode: mode 2 uses 15, mode 1 uses 12, 13, 14 or 16 and mode 3 uses 13, 14
        // or 15 by difficulty. Example: mode 1 at difficulty 3 gives 14 * 360 = 5040.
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
        roundBallSpeed = (speedUnit * speed * 100) / 100;
        resetParticles();
        resetPowerUps();
        powerBallTimer = 0;
        bonusTimer2 = 0;
        resetPickups();
        catchOn = false;
        shuffleOn = false;
        shuffleTimer = 0;
        resetPaddleWidth();
        gunsOn = false;
        tetherOn = false;
        blastBallTimer = 0;
        jumpTimer = 0;
        spinTimer = 0;
        slowPaddleTimer = 0;
        scale = 0.0F;
        fireballTimer = 0;
        gunsTetherTimer = 0;
        catchTimer = 0;
        noDamageTimer = 0;
        oneHitTimer = 0;
        chainTimer = 0;
        chainInProgress = false;
        slowBallTimer = 0;
        slowBallOn = false;
        resetStage();
        clearShots();
        scoreMultiplier = 1;
        multiplierTimer = 0;
        clearChainMarks();
        lastKey = 0;
        lastDir = 0;
        gameOver = false;
        popupOpen = false;
        // The paddles and balls are reset along with the pickup slots, so the new round starts
        // with no pickups falling.
        resetPaddlesAndBalls(true);
        pendingEvents.removeAllElements();
        // Mode 2 keeps its EventLog across walls; the other modes clear it for each round.
        if (gameMode != 2)
            EventLog.getInstance().reset();
        queuedState = 4;
        queuedDuration = 0;
        entranceStyle = 0;
        // Mode 3 starts at 400 quarters (100 s) for difficulties 1 and 2, 560 (140 s) for 3 and
        // 600 (150 s) for 4, the same seconds the mode 3 start dialog shows.
        switch (difficulty) {
        case 1:
            quartersLeft = 400;
            comboTime = 4;
            comboThreshold = 3;
            clearTime = 40;
            ballLostTime = 60;
            streakBonus = 40;
            break;
        case 2:
            quartersLeft = 400;
            comboTime = 4;
            comboThreshold = 3;
            clearTime = 40;
            ballLostTime = 60;
            streakBonus = 40;
            break;
        case 3:
            quartersLeft = 560;
            comboTime = 4;
            comboThreshold = 3;
            clearTime = 60;
            ballLostTime = 80;
            streakBonus = 40;
            break;
        case 4:
            quartersLeft = 600;
            comboTime = 4;
            comboThreshold = 3;
            clearTime = 60;
            ballLostTime = 100;
            streakBonus = 40;
            break;
        }
        timeEarned = 0;
    }

    public static final void requestReset() {
        pendingState = 1;
    }

    /**
     * Rating changes count only in mode 1, and the result stays between 0 and 350.
     */
    private static final void updateRating(int rating) {
        if (gameMode == 1)
            playerRating = Math.max(0, Math.min(maxRating, rating));
    }

    /**
     * Builds the boards of a new round, except in mode 2, whose wall update loaded as board 0
     * beforehand, then enters board 0 and reports state 3.
     */
    private static void initRound() {
        gameFinished = false;
        roundFinished = false;
        hasSavedStats = false;
        timeAttackWall = 0;
        bulletCount = 0;
        savedSpeed = 0;
        paletteDirty = false;
        if (gameMode != 2) {
            boolean hasBossBoard = gameMode != 3;
            int generatedCount = hasBossBoard ? 4 : 5;
            int position = 0;
            // In mode 1 the boss layout fills board 4 from cell 0 on, and the generated boards
            // follow it in cells; buildLayout returns the cells it used.
            if (hasBossBoard)
                position = buildLayout(4, nextLayoutType);
            int pattern = EventLog.getInstance().pickPattern();
            // One random board of the round gets a door (slot == doorSlot); mode 3 boards get
            // none.
            int doorSlot = gameMode == 3 ? -1
                    : Math.abs(random.nextInt()) % generatedCount;
            for (int slot = 0; slot < generatedCount; slot++)
                position += EventLog.getInstance().addRoundBoard(slot, position, pattern, slot == doorSlot);
            // The bonus board goes into board 5 as kind 3, with its map drawn from a band of 15 by
            // difficulty. Example: difficulty 3 gives maps 30 to 44.
            int bonusLevel = 0;
            switch (difficulty) {
            case 2:  bonusLevel = 15; break;
            case 3:  bonusLevel = 30; break;
            case 4:  bonusLevel = 45; break;
            default: break;
            }
            bonusLevel += Math.abs(random.nextInt()) % 15;
            loadMapStream(Device.getResource(131074), bonusLevel, 5, position, 3);
            // Every five career boards the palette moves on, e.g. careerLevel 10 gives palette 2
            // of 4.
            selectColorScheme(GameView.selectedPalette = careerLevel / 5 % colorTable.length);
            roundBoards = 5;
            // A large value means a first lost ball early in the round is not taken as a quick
            // repeat.
            sinceBallLost = 100000;
            boardSetback = false;
            roundBallLost = false;
        }
        if (gameMode == 1 && bestCareerLevel < careerLevel)
            bestCareerLevel = careerLevel;
        enterBoard(0, false);
        resetPaddlesAndBalls(true);
        queueEvent(30, 0, 0);
        gameState = 3;
        phaseDuration = 0;
        phaseElapsed = 0;
    }

    /**
     * playingMusic -1 makes the next enterBoard start levelMusic even if it played before.
     */
    public static int selectGameMusic() {
        levelMusic = 65550;
        playingMusic = -1;
        return levelMusic;
    }

    /**
     * Starts play on currentBoard: it checks the achievement kinds 0, 10 and 14, resets the balls
     * while keeping the falling pickups, and reopens the second paddle if the exits are open.
     */
    public static void startBoardPlay() {
        checkAchievements(0);
        checkAchievements(10);
        checkAchievements(14);
        clearChainMarks();
        ballSpeedLevel = 8;
        entranceStyle = 0;
        enterBoard(currentBoard, false);
        resetPaddlesAndBalls(false);
        gameState = 4;
        phaseDuration = 0;
        queueEvent(31, 0, 0);
        if (exitMode == 2) {
            activateSecondPaddle();
            queueEvent(74, 0, 0);
        }
        resetIdleTimer();
    }

    /**
     * Clears a mode's saved progress when nothing is saved: career and marathon only when their
     * saved score is 0, mode 3 every time.
     */
    public static final void resetProgressIfUnsaved() {
        int rule = -1;
        switch (gameMode) {
        case 1: if (savedCareerScore == 0) rule = 1; break;
        case 2: if (savedMarathonScore == 0) rule = 0; break;
        case 3: rule = 5; break;
        }
        if (rule != -1)
            resetModeProgress(rule);
    }

    // Returns the column holding the (rank + 1)-th smallest timer; locked or
    // inactive columns sort after all others.
    public static final int itemAt(int rank) {
        int bestCol = 0;
        int bestKey = -1;
        // Each pass takes the smallest key above the previous one, or an equal key in a later
        // column. Example with only columns 0, 1 and 2 owned at keys 5, 3, 5: rank 0 gives 1, rank
        // 1 gives 0, rank 2 gives 2.
        for (int pass = 0; pass < rank + 1; pass++) {
            int minKey = 9999;
            int lastCol = bestCol;
            for (int col = 0; col < cooldownTimers.length; col++) {
                int key = cooldownTimers[col];
                // A locked or unowned column gets key col + 1000, which puts it after every owned
                // one while keeping column order.
                if (!upgradeOwned[col] || !GameView.isUnlocked(col))
                    key = col + 1000;
                if (key < minKey && (key > bestKey || key == bestKey && col > lastCol)) {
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
        for (int i = 0; i < upgradeKinds.length; i++) {
            int type = upgradeKinds[i];
            if (upgradeOwned[type]) count++;
        }
        return count;
    }

    /**
     * Any request other than 0 is cleared after it runs, and the idle timer restarts so a popup
     * waits another second.
     */
    private static final void processPendingState() {
        switch (pendingState) {
        case 0:
            return;
        case 1:
            if (gameMode == 2) {
                setDifficulty(marathonWall);
                startRound(Device.getScreenWidth(), Device.getScreenHeight());
                savedMarathonLives = livesLeft;
                savedMarathonScore    = currentScore;
                DCWall3D.resetRound();
            }
            break;
        }
        pendingState = 0;
        resetIdleTimer();
    }

    /**
     * Handles the contact findContact stored in the ball: edges flash, exits change board, the
     * floor can lose a ball, and bricks are hit.
     */
    private static void handleBallContact(int ballIndex) {
        boolean lastBallLost = false;
        // low 16 bits: cell type, high 16 bits: index into cells
        int contact     = ballStates[ballIndex][23];
        int contactCode = contact & 0xFFFF;
        int cellIndex   = (contact >> 16) & 0xFFFF;
        // During transitions (14 to 17) contacts have no effect.
        if (gameState == 14 ||
                gameState == 15 ||
                gameState == 16 ||
                gameState == 17)
            return;
        // Edge codes from hitTestPixel: 3 top, 4 bottom, 1 left, 2 right.
        if (contactCode == 3)
            GameView.flashWall(2);
        else if (contactCode == 4)
            GameView.flashWall(3);
        else if (contactCode == 1)
            GameView.flashWall(0);
        else if (contactCode == 2)
            GameView.flashWall(1);
        if (exitMode == 2) {
            if (contactCode == 3 || contactCode == 4) {
                // The top edge leaves upward except on the last board, and the bottom edge leaves
                // downward except on board 0; those two cases are handled below.
                if ((currentBoard != 0 || contactCode != 4)
                        && (currentBoard < roundBoards - 1 || contactCode != 3)) {
                    if (contactCode == 3) {
                        transitionTime = 0;
                        // Only the ball that leaves goes on to the next board.
                        for (int i = 0; i < 3; i++)
                            if (i != ballIndex)
                                ballStates[i][1] = 0;
                        gameState = 14;
                        GameView.shakeAmount = 1000;
                        // An exit upward earns 2 rating only if no setback happened since the last
                        // one.
                        if (!boardSetback)
                            updateRating(playerRating + 2);
                        boardSetback = false;
                        if (gameMode == 3) {
                            // In mode 3, leaving board 1 shifts boards 1 to 4 down by one and
                            // appends a new board at 4; currentBoard drops to 0, so the move to
                            // currentBoard + 1 lands on board 1 again and the climb never ends.
                            if (currentBoard == 1) {
                                copyBoard(1, 0);
                                copyBoard(2, 1);
                                copyBoard(3, 2);
                                copyBoard(4, 3);
                                int waveSize = 37500;
                                int seconds;
                                // The new board's size grows with play time. Example: 250 s is
                                // above 200, so difficulty 3 and 67500.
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
                                EventLog.getInstance().addClimbBoard(waveSize, 4, 480, false);
                                currentBoard--;
                            }
                            return;
                        }
                    } else {
                        // Leaving downward with more than one ball in play only removes this ball.
                        int active = 0;
                        for (int i = 0; i < 3; i++)
                            if (ballStates[i][1] != 0)
                                active++;
                        if (active > 1) {
                            ballStates[ballIndex][1] = 0;
                            return;
                        }
                        transitionTime = 0;
                        gameState = 15;
                        GameView.shakeAmount = 1000;
                        boardSetback = true;
                    }
                    return;
                }
                // A ball falling below board 0 is lost as on a closed floor; it costs a life only
                // when it was the last ball.
                if (currentBoard == 0 && contactCode == 4) {
                    ballStates[ballIndex][1] = 0;
                    lastBallLost = true;
                    for (int i = 0; i < 3; i++)
                        if (ballStates[i][1] != 0)
                            lastBallLost = false;
                } else if (gameMode == 3 && currentBoard == roundBoards - 1) {
                    // In mode 3, leaving the top of the last board ends the level through state 11
                    // and then state 8.
                    gameState = 11;
                    phaseDuration = 500;
                    phaseElapsed = 0;
                    queuedState  = 8;
                    queuedDuration = 0;
                }
            }
        } else if (exitMode == 1 && contactCode == 4) {
            // With the exits closed the floor takes the ball; a life is lost only when no ball is
            // left.
            ballStates[ballIndex][1] = 0;
            lastBallLost = true;
            for (int i = 0; i < 3; i++)
                if (ballStates[i][1] != 0)
                    lastBallLost = false;
        }
        if (lastBallLost) {
            onBallLost();
            return;
        }
        // Codes above 4 are bricks.
        if (contactCode > 4) {
            // While jump runs, a touched type 2 brick only restarts jump at 1000 ms.
            if (getType(cells[cellIndex]) == 2
                    && jumpTimer > 0) {
                jumpTimer = 1000;
                return;
            }
            Object[] brick = cells[cellIndex];
            // The blast ball also hits the bricks next to the top-left corner of the struck brick
            // on each of its four sides.
            if (blastBallTimer > 0) {
                int hit;
                if ((hit = hitTestPixel(((int[])brick[1])[1] - 1,
                                        ((int[])brick[1])[2])) >= 5)
                    hitBrick(contactCode, (hit >> 16) & 0xFFFF, 0, false);
                if ((hit = hitTestPixel(((int[])brick[1])[1] + getWidthSpan(brick),
                                       ((int[])brick[1])[2])) >= 5)
                    hitBrick(contactCode, (hit >> 16) & 0xFFFF, 0, false);
                if ((hit = hitTestPixel(((int[])brick[1])[1],
                                        ((int[])brick[1])[2] - 1)) >= 5)
                    hitBrick(contactCode, (hit >> 16) & 0xFFFF, 0, false);
                if ((hit = hitTestPixel(((int[])brick[1])[1],
                                        ((int[])brick[1])[2] + getHeightSpan(brick))) >= 5)
                    hitBrick(contactCode, (hit >> 16) & 0xFFFF, 0, false);
            }
            hitBrick(contactCode, cellIndex, 0, false);
        }
    }

    /**
     * Applies a lost ball: combo reset, rating penalty, then a lost life or lost time, the saved
     * progress, and the removal of all balls and the second paddle.
     */
    private static void onBallLost() {
        ballsLost++;
        comboCount     = 1;
        comboColor  = -1;
        boardSetback    = true;
        roundBallLost      = true;
        // Rating change: -2, or -17 within 6 s of the last loss, or -12 within 15 s. Example: two
        // losses 4 s apart cost 2, then 17.
        int delta = -2;
        if (sinceBallLost < 6000)
            delta -= 15;
        else if (sinceBallLost < 15000)
            delta -= 10;
        updateRating(playerRating + delta);
        sinceBallLost = 0;
        // On the bonus board a lost ball costs nothing; state 17 returns to the board play came
        // from.
        if (levelKind == 3) {
            gameState      = 17;
            transitionTime   = 0;
            ballStates[0][1] = 0;
            return;
        }
        lastKey = 0;
        lastDir = 0;
        // Modes 1 and 2 take a life: with none left they go to game over after 550 ms, otherwise
        // to the 1000 ms reset of state 7.
        if (gameMode == 2 || gameMode == 1) {
            livesLeft = Math.max(livesLeft - 1, 0);
            if (livesLeft <= 0) {
                gameState = 9;
                phaseDuration = 550;
                phaseElapsed = 0;
            } else {
                gameState = 7;
                phaseDuration = 1000;
                phaseElapsed = 0;
            }
        } else if (gameMode == 3) {
            // Mode 3 takes ballLostTime quarters. Example: 50 quarters left and a penalty of 60
            // give max(0, -10) = 0, so the game is over.
            pendingTime -= ballLostTime;
            if (Math.max(0, quartersLeft + pendingTime) == 0) {
                gameState = 9;
                phaseDuration = 2000;
                phaseElapsed      = 0;
            } else {
                gameState = 7;
                phaseDuration = 1000;
                phaseElapsed  = 0;
            }
            queueEvent(85, phaseDuration, ballLostTime);
        }
        if (gameMode == 1) {
            savedCareerLives = livesLeft;
            savedCareerScore = currentScore;
            savedCareerBricks = bricksThisGame;
        } else if (gameMode == 2) {
            savedMarathonLives = livesLeft;
            savedMarathonScore = currentScore;
            // A marathon game with no lives left uses a credit and starts its save again at 5
            // lives and no score.
            if (livesLeft <= 0) {
                DCWall3D.credits--;
                savedMarathonScore = 0;
                savedMarathonLives  = 5;
            }
        }
        // Only paddle 1 is switched off; paddle 0 stays in play.
        for (int i = 1; i < 2; i++)
            paddleStates[i][1] = 0;
        for (int i = 0; i < 3; i++)
            ballStates[i][1] = 0;
        queueEvent(33, 0, 0);
        if (gameMode != 2 && levelKind == 0)
            EventLog.getInstance().countLostBall();
    }

    /**
     * Visits every cell in the square of the radius around the centre. The centre brick takes a
     * hit when it is breakable; outside boss boards, the other bricks only get their counter set
     * to 1 and the field at bits 12 to 14 set to 0.
     */
    private static void hitBricksAround(int cx, int cy, int radius,
                                  boolean force) {
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int hit = hitTestCell(dx + cx, dy + cy);
                int contactCode;
                if ((contactCode = hit & 0xFFFF) > 4) {
                    // dist is the step distance from the centre; 0 marks the centre cell.
                    int dist = Math.abs(dx) + Math.abs(dy);
                    int idx  = (hit >> 16) & 0xFFFF;
                    Object[] brick = cells[idx];
                    boolean breakable = getType(brick) != 2;
                    if (dist != 0 && levelKind != 1) {
                        setLayer(brick, 1);
                        setSide(brick, 0);
                        cells[idx] = brick;
                    } else if (breakable) {
                        hitBrick(contactCode, idx, 1, false);
                    }
                }
            }
        }
    }

    /**
     * Orbits ball index at a radius of 195 * 3 = 585 units; the angle is playTime / 4 in 512
     * steps, so one orbit takes 2048 ms.
     */
    public static final int getAuraX(int index) {
        return ballPositions[index][0]
               + (sineAt(playTime >> 2) * 195 * 3
                  >> 12);
    }

    public static final int getAuraZ(int index) {
        return ballPositions[index][1]
               + (cosineAt(playTime >> 2) * 195 * 3
                  >> 12);
    }

    // Applies a hit to a brick; returns true when the brick was destroyed.
    private static boolean hitBrick(int contactCode, int brickIndex, int source, boolean forceDestroy) {
        boolean destroyed = false;
        if (contactCode > 4) {
            // Results: 2 no change, 1 damaged, 0 destroyed. Source 0 is a ball, 2 a laser or shot,
            // 4 a chain, 5 a forced layout or clear hit.
            int outcome = 2;
            Object[] brick;
            int type = getType(brick = cells[brickIndex]);
            int result;
            // While no-damage runs, hits change nothing.
            if (noDamageTimer > 0) {
                result = 2;
            } else if (chainTimer > 0 && isVisible(brick) && type != 2 && !chainInProgress) {
                // First hit with chain active marks the brick and its breakable neighbours on all
                // four sides.
                if (chainMarks[brickIndex] != 1) {
                    // Mark this brick and its breakable neighbours for the chain reaction
                    chainMarks[brickIndex] = 1;
                    int left;
                    if ((left = hitTestPixel(((int[]) brick[1])[1] - 1, ((int[]) brick[1])[2])) >= 5) {
                        int neighbourIndex;
                        if (brickTypeAt(neighbourIndex = left >> 16 & 0xffff) != 2) {
                            chainMarks[neighbourIndex] = 1;
                        }
                    }
                    int right;
                    if ((right = hitTestPixel(((int[]) brick[1])[1] + getWidthSpan(brick), ((int[]) brick[1])[2])) >= 5) {
                        int neighbourIndex;
                        if (brickTypeAt(neighbourIndex = right >> 16 & 0xffff) != 2) {
                            chainMarks[neighbourIndex] = 1;
                        }
                    }
                    int above;
                    if ((above = hitTestPixel(((int[]) brick[1])[1], ((int[]) brick[1])[2] - 1)) >= 5) {
                        int neighbourIndex;
                        if (brickTypeAt(neighbourIndex = above >> 16 & 0xffff) != 2) {
                            chainMarks[neighbourIndex] = 1;
                        }
                    }
                    int below;
                    if ((below = hitTestPixel(((int[]) brick[1])[1], ((int[]) brick[1])[2] + getHeightSpan(brick))) >= 5) {
                        int neighbourIndex;
                        if (brickTypeAt(neighbourIndex = below >> 16 & 0xffff) != 2) {
                            chainMarks[neighbourIndex] = 1;
                        }
                    }
                } else {
                    // Second hit on a marked brick sets off every marked brick of the level
                    chainInProgress = true;
                    // The nested hits (source 4) find chainInProgress set and take the normal
                    // damage path.
                    int count = boards[currentBoard][1];
                    int first;
                    for (int index = first = boards[currentBoard][7]; index < first + count; index++) {
                        if (chainMarks[index] == 1) {
                            hitBrick(5, index, 4, true);
                        }
                    }
                    chainInProgress = false;
                    clearChainMarks();
                }
                result = 2;
            } else {
                // Hidden bricks keep result 2.
                if (isVisible(brick)) {
                    int hitsLeft = getHitsLeft(brick);
                    if (oneHitTimer > 0) {
                        hitsLeft = 0;
                    }
                    // A moving brick hit by a ball counts as type 2, and so resists, while its
                    // offset lies in the pause part of the cycle.
                    if (((boolean[]) brick[0])[0] && source == 0) {
                        type = getMoveOffset(brick) >= moveRange ? 2 : getType(brick);
                    }
                    // A brick is destroyed when it has no hits left and is breakable (or one-hit
                    // runs), or when the hit is forced.
                    if (hitsLeft == 0 && (oneHitTimer > 0 || type != 2) || forceDestroy) {
                        // The brick counts stay in step: bricksLeft and the board's count drop
                        // together, never below 0, and only for counted bricks.
                        if (bricksLeft > 0 && (type != 2 || oneHitTimer > 0 && ((boolean[]) brick[0])[0])) {
                            boards[currentBoard][2]--;
                            bricksLeft--;
                        }
                        hide(cells[brickIndex]);
                        outcome = 0;
                    } else if (hitsLeft != 0 && type != 2) {
                        setHitsLeft(cells[brickIndex], --hitsLeft);
                        outcome = 1;
                    }
                }
                result = outcome;
            }
            // Read after hide; hiding sets only the top bit, so the type is unchanged.
            int hitType = getType(cells[brickIndex]);
            destroyed = result == 0;
            if (result == 0) {
                Object[] hit = cells[brickIndex];
                // Stats record only normal boards outside mode 2.
                if (gameMode != 2 && levelKind == 0) {
                    Stats.getInstance().recordBrick(boards[currentBoard][5], getSubType(hit), getType(hit), getColorIndex(hit), getShape(hit));
                }
                queueEvent(34, brickIndex, source);
                if (levelKind == 1) {
                    switch (layoutType) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            {
                                Object[] target;
                                if (getType(target = cells[brickIndex]) == 3 && getSubType(target) == 2) {
                                    guardsLeft--;
                                }
                                break;
                            }
                        case 1:
                        case 5:
                            {
                                Object[] target;
                                // In layouts 1 and 5 only guards of the main block (indexes below
                                // groupStart) count.
                                if (getType(target = cells[brickIndex]) == 3 && getSubType(target) == 2 && brickIndex < groupStart) {
                                    guardsLeft--;
                                }
                                // A destroyed subtype 2 brick of an enabled group disables the
                                // group and destroys its other members.
                                if (guardsLeft > 0) {
                                    for (int index = groupStart; index < layoutCells; index++) {
                                        if (brickIndex == index) {
                                            int group = (index - groupStart) / groupSize;
                                            if (bossGroups[group].enabled) {
                                                if (getSubType(cells[index]) == 2) {
                                                    bossGroups[group].enabled = false;
                                                    for (int member = 0; member < groupSize; member++) {
                                                        if (member != brickIndex) {
                                                            int memberIndex = groupStart + group * groupSize + member;
                                                            if (isVisible(cells[memberIndex])) {
                                                                hitBrick(5, memberIndex, 5, true);
                                                            }
                                                        }
                                                    }
                                                }
                                                boolean groupEmpty = true;
                                                for (int member = 0; member < groupSize; member++) {
                                                    int memberIndex = groupStart + group * groupSize + member;
                                                    if (isVisible(cells[memberIndex])) {
                                                        groupEmpty = false;
                                                        break;
                                                    }
                                                }
                                                if (groupEmpty) {
                                                    // Group wiped out: destroy one random guard brick
                                                    bossGroups[group].enabled = false;
                                                    // nextRandom picks which standing guard falls, from
                                                    // 0 to guardsLeft - 1.
                                                    int pick = Math.abs(nextRandom() % guardsLeft);
                                                    int seen = 0;
                                                    for (int other = 0; other < groupStart; other++) {
                                                        if (isVisible(cells[other]) && getSubType(cells[other]) == 2 && seen++ == pick) {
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
                                if (getType(target = cells[brickIndex]) == 3 && getSubType(target) == 2) {
                                    guardsLeft--;
                                }
                                // Layout 6 brings destroyed type 5 bricks back after 15 s.
                                if (getType(target) == 5) {
                                    cellCooldowns[brickIndex] = 15000;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                // A drop needs a roll in 0 to 64 of 0 to 100 (65 chances in 101) and more than one
                // brick left to break.
                if (Math.abs(random.nextInt() % 101) < 65 && boards[currentBoard][2] > 1) {
                    spawnPickup(adjustY(currentBoard, ((int[]) hit[1])[1], true), adjustY(currentBoard, ((int[]) hit[1])[2], false), -1);
                }
                ticksSinceHit = 0;
                int bonus = 0;
                int scoreType = getType(hit);
                // No-damage scores as type 2 and one-hit as type 3, overriding the brick's own
                // type.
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
                // Example: difficulty 1 and a type 3 brick give 50 points.
                int points = brickPoints[scoreType][column];
                switch (scoreType) {
                    case 2:
                        bonus = 1000;
                        steelBricksDestroyed++;
                        playSound(12);
                        break;
                    case 3:
                        bonus = 100;
                        normalBricksDestroyed++;
                        playSound(9);
                        break;
                    case 4:
                        bonus = 200;
                        silverBricksDestroyed++;
                        playSound(8);
                        break;
                    case 5:
                        bonus = 300;
                        goldBricksDestroyed++;
                        playSound(11);
                        break;
                    default:
                        break;
                }
                // Mode 2 uses the fixed bonus per type (100, 200, 300 or 1000) instead of the
                // table.
                if (gameMode == 2) {
                    points = bonus;
                }
                // Only ball hits build the combo. Example: a third same-colour 50-point brick
                // gives 50 * 3 = 150, and with the double multiplier addScore receives 300.
                if (source == 0) {
                    int subType;
                    if ((subType = getSubType(hit)) != comboColor && hitType != 1) {
                        comboColor = subType;
                        comboCount = 1;
                    } else {
                        comboCount = Math.min(++comboCount, 20);
                        if (gameMode != 3) {
                            queueEvent(35, comboCount, brickIndex);
                        }
                        // In mode 3, each combo hit from the threshold on adds comboTime quarters
                        // (4, one second).
                        if (gameMode == 3 && comboCount >= comboThreshold) {
                            pendingTime += comboTime;
                            timeEarned += comboTime;
                        }
                    }
                    points *= comboCount;
                }
                // Only types 2 to 5 count as bricks of the game.
                if (scoreType == 2 || scoreType == 3 || scoreType == 4 || scoreType == 5) {
                    bricksThisGame++;
                }
                addScore(scoreMultiplier * points);
                if (gameMode != 2) {
                    playSound(7);
                } else {
                    playSound(1);
                }
                if (gameMode != 2) {
                    // Outside mode 2, destroying a type 1 brick opens the exits; a type 6 brick,
                    // unless a laser or shot hit it, starts the bonus transition.
                    if (getType(cells[brickIndex]) == 1) {
                        secondPaddleActive = true;
                        activateSecondPaddle();
                        exitMode = 2;
                        applyMode(2);
                    } else if (getType(cells[brickIndex]) == 6 && source != 3) {
                        gameState = 16;
                    }
                    if (levelKind == 1) {
                        // A boss clear adds 10000 and sets the rating bonus. Example: no lost ball
                        // (+15), no setback (+10) and a streak of 3 (+10) give +35.
                        if (isLevelCleared() && gameState != 11) {
                            int first = boards[currentBoard][7];
                            int count = boards[currentBoard][1];
                            bossWallsBeaten++;
                            addScore(10000);
                            gameState = 11;
                            phaseDuration = 800;
                            phaseElapsed = 0;
                            queuedState = 8;
                            queuedDuration = 1000;
                            playSound(4);
                            int ratingBonus = 0;
                            if (!roundBallLost) {
                                ratingBonus += 15;
                            }
                            if (!boardSetback) {
                                ratingBonus += 10;
                            }
                            if (streak > 2) {
                                ratingBonus += 10;
                            }
                            if (streak < 2) {
                                ratingBonus -= 20;
                            }
                            updateRating(playerRating + ratingBonus);
                            // The rest of the boss is destroyed with forced hits, which also queue
                            // their events and scores.
                            for (int index = first; index < first + count; index++) {
                                if (isVisible(cells[index])) {
                                    hitBrick(5, index, 5, true);
                                }
                            }
                        }
                    } else if (levelKind == 3 && bricksLeft == 0) {
                        // A cleared bonus board adds 7500 and a streak, then waits nextLevelDelay
                        // ms in state 12.
                        addScore(7500);
                        bonusRoundsCleared++;
                        streak++;
                        gameState = 12;
                        phaseDuration = Math.max(0, nextLevelDelay);
                        phaseElapsed = 0;
                    } else if (bricksLeft == 0 && scoreType != 2 && gameState != 16) {
                        // A cleared normal board adds 5000 and 4 rating; on the bonus entrance the
                        // queued state is left as it was.
                        addScore(5000);
                        updateRating(playerRating + 4);
                        gameState = 11;
                        phaseDuration = 800;
                        phaseElapsed = 0;
                        if (entranceStyle != 4) {
                            queuedState = 4;
                            queuedDuration = 0;
                        }
                        if (gameMode == 3) {
                            pendingTime += clearTime;
                            queueEvent(83, phaseDuration, clearTime);
                        }
                    }
                } else {
                    // In mode 2 a clear ends the wall: 500 ms of state 11, then state 8 for 1000
                    // ms.
                    boolean finished = false;
                    if (levelKind == 1) {
                        if (isLevelCleared() && gameState != 11) {
                            int first = boards[currentBoard][7];
                            int count = boards[currentBoard][1];
                            for (int index = first; index < first + count; index++) {
                                if (isVisible(cells[index])) {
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
                        phaseDuration = 500;
                        phaseElapsed = 0;
                        queuedState = 8;
                        queuedDuration = 1000;
                    }
                }
            } else if (result == 1) {
                // A damaged brick gets its own event so the view can show the hit.
                queueEvent(37, brickIndex, source);
            }
        }
        return destroyed;
    }

    // Clears the running effects; each effect index has its own reset step.
    private static void resetEffects(boolean clearAll, boolean clearTimed, boolean resetBase) {
        // resetBase also empties the field: pickups, debris, shots and all balls.
        if (resetBase) {
            clearField();
        }
        // Effect indexes match the pickup kinds of applyPickup; the inner loop runs once, so
        // continue moves on to the next effect.
        for (int effect = 0; effect < 31; effect++) {
            for (int pass = 0; pass < 1; pass++) {
                switch (effect) {
                    case 0:
                        slowBallTimer = 0;
                        slowBallOn = false;
                        ballSpeedLevel = 8;
                        break;
                    case 1:
                        ballSpeedLevel = 8;
                        break;
                    case 3:
                        catchOn = false;
                        catchTimer = 0;
                        break;
                    case 4:
                        stopLaser();
                        break;
                    case 5:
                        resetPaddleWidth();
                        break;
                    case 6:
                        stopMagnet();
                        break;
                    case 7:
                        if (clearTimed) {
                            boardHiddenTimer = 0;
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
                            fireballTimer = 0;
                        }
                        break;
                    case 10:
                        cancelBomb();
                        break;
                    case 11:
                        powerBallTimer = 0;
                        bonusTimer2 = 0;
                        break;
                    case 12:
                        {
                            // After a running giant ball ends, effect12Cooldown is set to 35.
                            boolean wasActive = giantBallOn;
                            stopGiantBall();
                            if (wasActive) {
                                effect12Cooldown = 35;
                            }
                            break;
                        }
                    case 13:
                        shuffleTimer = 0;
                        shuffleOn = false;
                        break;
                    case 16:
                    case 17:
                        stopGunsAndTether();
                        break;
                    default:
                        break;
                }
                // The full clear also stops the timers the first switch keeps; effects 7 and 8
                // reach the boardHiddenTimer reset below, the others skip it.
                if (clearAll) {
                    switch (effect) {
                        case 0:
                            slowBallTimer = 0;
                            slowBallOn = false;
                            ballSpeedLevel = 8;
                            continue;
                        case 1:
                            fastBallTimer = 0;
                            continue;
                        case 4:
                            laserTimer = 0;
                            continue;
                        case 7:
                            break;
                        case 8:
                            chainTimer = 0;
                            chainInProgress = false;
                            break;
                        case 9:
                            fireballTimer = 0;
                            continue;
                        case 14:
                        case 15:
                            scoreMultiplier = 1;
                            multiplierTimer = 0;
                            continue;
                        case 16:
                            gunsTetherTimer = 0;
                            gunsOn = false;
                            continue;
                        case 17:
                            gunsTetherTimer = 0;
                            tetherOn = false;
                            continue;
                        case 19:
                            effect19Timer = 0;
                            continue;
                        case 21:
                            jumpTimer = 0;
                            continue;
                        case 22:
                            spinTimer = 0;
                            continue;
                        case 23:
                            slowPaddleTimer = 0;
                            continue;
                        case 24:
                            blastBallTimer = 0;
                            continue;
                        case 25:
                            reverseTimer = 0;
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
                    boardHiddenTimer = 0;
                }
            }
        }
        // No effect counts as active after any reset.
        activeEffectCount = 0;
    }

    /**
     * Only the slots in use (pickupLimit) are emptied.
     */
    private static void resetPickups() {
        for (int slot = 0; slot < pickupLimit; slot++) {
            pickups[slot][1] = 0;
        }
    }

    // Drops a pickup at the given position; a negative type picks one at random.
    private static void spawnPickup(int x, int y, int type) {
        for (int slot = 0; slot < pickupLimit; slot++) {
            // With type below 0, a kind is drawn anew for each slot tried.
            int kind;
            if (type >= 0) {
                kind = type;
            } else {
                kind = choosePickupType(true);
            }
            // The key (28) does not drop when the exits are already open, in mode 2, or on the
            // bonus board; such a drop is skipped, not replaced.
            if (kind == 28 && (secondPaddleActive || gameMode == 2 || levelKind == 3)) {
                return;
            }
            // Kinds 20 and 29 act on armoured bricks and drop only when the board has some.
            if ((kind == 29 || kind == 20) && !hasSpecialTiles) {
                return;
            }
            if (pickups[slot][1] == 0) {
                // x is kept within 330 units of either side (330 to 6870); the pickup falls 3 *
                // 540 = 1620 units per second and is 165 wide and 330 high.
                initObject(pickups[slot], 4098, 1, kind, Math.min(Math.max(x, 330), 20 * cellWidth - 330), y, 0, 3 * cellHeight * 100 / 100, 0, 165,
                        330);
                return;
            }
        }
    }

    private static final int choosePickupType(boolean fromList) {
        // The first two picks of a run are fixed
        if (forcedPickCount < 2) {
            // The first pick of a game gives 12; the second gives 9, but only on board 1 or later.
            if (forcedPickCount == 0) {
                forcedPickCount++;
                return 12;
            }
            if (currentBoard >= 1) {
                forcedPickCount++;
                return 9;
            }
        }
        int kind = 0;
        do {
            // Normal play draws a weighted kind; mode 2 and boss boards draw from the level's
            // lists.
            if (gameMode != 2 && levelKind != 1) {
                int sum = 0;
                // Example at difficulty 1: the column sums to 4650; a roll of 150 passes row 0
                // (80) and stops at row 1, where the sum is 180.
                int roll = Math.abs(random.nextInt() % pickupWeightTotal);
                int column = difficulty - 1;
                for (int candidate = 0; candidate < pickupWeights.length; candidate++) {
                    sum += pickupWeights[candidate][column];
                    // A row that is not allowed or has weight 0 is passed over, and the first
                    // later row whose sum exceeds the roll is taken; if none qualifies, kind stays
                    // 0.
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
                    // Without the list, random kinds are drawn until one is enabled and allowed.
                    while (!isPickupAllowed(kind = Math.abs(random.nextInt()) % enabledTypes.length) || !enabledTypes[kind]) {}
                }
            }
        } while (!fromList && kind == 20);
        return kind;
    }

    /**
     * Mode 3 allows no score or life pickups (14, 15, 18, 19); boss boards allow no shuffle,
     * hiding or chain (13, 7, 8).
     */
    private static boolean isPickupAllowed(int kind) {
        if (gameMode == 3 && (kind == 18 || kind == 19 || kind == 14 || kind == 15)) {
            return false;
        }
        if (levelKind == 1 && (kind == 13 || kind == 7 || kind == 8)) {
            return false;
        }
        return true;
    }

    /**
     * The second paddle takes paddle 0's x, speed and size and sits one cell below the board's
     * top.
     */
    private static void activateSecondPaddle() {
        initObject(paddleStates[1], 4096, 1, 0, paddleStates[0][4], boards[currentBoard][4] + cellHeight, paddleStates[0][6], 0, paddleStates[0][13], paddleStates[0][14], paddleStates[0][15]);
    }

    private static void resetPaddlesAndBalls(boolean resetPickups) {
        // Paddle 0: 1380 wide and centred, (7200 - 1380) / 2 = 2910, on row 16 (y 8640).
        initObject(paddleStates[0], 4096, 1, 0, (cellWidth * 20 - 1380) / 2, cellHeight << 4, paddleSpeed, 0, 0, 1380, 330);
        // Paddle 1 starts inactive on row 1.
        initObject(paddleStates[1], 4096, 0, 0, paddleStates[0][4], cellHeight, paddleStates[0][6], 0, 0, 1380, 330);
        for (int ball = 0; ball < 3; ball++) {
            // Only ball 0 starts, riding the paddle (18) at its centre, 2910 + 690 = 3600, a
            // quarter cell above it (8505), with radius 195.
            initObject(ballStates[ball], 4097, ball == 0 ? 18 : 0, 0, paddleStates[0][4] + paddleStates[0][14] / 2, (cellHeight << 4) - cellHeight / 4, 0, 0, 195, 390, 390);
            ballPowered[ball] = false;
        }
        if (upgradeOwned[11]) {
            ballPowered[0] = true;
        }
        if (resetPickups) {
            for (int slot = 0; slot < pickupSlots; slot++) {
                initObject(pickups[slot], 4098, 0, 0, 0, 0, 0, 0, 0, 165, 330);
            }
        }
    }

    // True when one ball is in play and exactly one breakable brick is left (stored in finalBrick).
    public static final boolean isLastBrickLeft() {
        int activeBalls = 0;
        for (int ball = 0; ball < 3; ball++) {
            if (ballStates[ball][1] != 0) {
                activeBalls++;
            }
        }
        // Only the current board is scanned, and type 2 bricks do not count.
        int level = currentBoard;
        int count = boards[level][1];
        int first = boards[level][7];
        int remaining = 0;
        for (int index = first; index < first + count; index++) {
            Object[] brick;
            if (isVisible(brick = cells[index]) && getType(brick) != 2) {
                finalBrick = brick;
                remaining++;
            }
        }
        // The slow-motion timing check is the same one isEffectActive uses for effect 26.
        if (remaining == 1 && activeBalls == 1 && Timing.getTime(true) - Timing.getTime(false) > 0.0F) {
            return true;
        }
        return false;
    }

    // Current offset of a moving brick; bouncing bricks move back and forth.
    public static int getMoveOffset(Object[] brick) {
        int position = moveTick + ((int[]) brick[1])[3];
        // Example with moveRange 100, movePause 50, position 260: a plain brick gives 260 % 150 =
        // 110, a bouncing one 150 - |150 - 260 % 300| = 40; the bouncing offset runs 0 up to 150
        // and back.
        if (((boolean[]) brick[0])[1]) {
            int period;
            return (period = 2 * (moveRange + movePause)) / 2 - Math.abs(period / 2 - position % period);
        }
        return position % (moveRange + movePause);
    }

    /**
     * Writes the shared object layout; [3], [8] and [9] are cleared and [16] is set to -1.
     */
    private static void initObject(int[] state, int flags, int active, int kind, int x, int y, int speedX, int speedY, int radius, int width, int height) {
        state[0] = flags;
        state[1] = active;
        state[2] = kind;
        state[3] = 0;
        state[4] = x;
        state[5] = y;
        state[6] = speedX;
        state[7] = speedY;
        state[9] = 0;
        state[8] = 0;
        state[13] = radius;
        state[14] = width;
        state[15] = height;
        state[16] = -1;
    }

    private static void requestRepaint() {
        Device.repaint();
        System.currentTimeMillis();
    }

    /**
     * The width goes back to 1380 around the same centre. Example: from 2070, both paddles move
     * right by (2070 - 1380) / 2 = 345.
     */
    private static void resetPaddleWidth() {
        int spacing = (paddleStates[0][14] - 1380) / 2;
        paddleStates[0][4] += spacing;
        paddleStates[0][14] = 1380;
        paddleStates[1][4] += spacing;
        paddleStates[1][14] = 1380;
        expandTimer = 0;
        expandWidth = 0;
    }

    private static void playSound(int id) {
        if (Game.soundPlayer != null) {
            // On the bonus board, during the bonus transition and on the bonus entrance, every
            // sound is replaced by sound 4.
            if (levelKind != 3 && gameState != 16 && entranceStyle != 4) {
                Game.soundPlayer.play(Game.sounds[id]);
            } else {
                Game.soundPlayer.play(Game.sounds[4]);
            }
        }
    }

    private static void enterBoard(int index, boolean inPlace) {
        currentBoard = index;
        bricksLeft = boards[currentBoard][2];
        exitMode = 1;
        // Marathon walls from 99 on play as boss boards (kind 1) whatever the board says.
        levelKind = gameMode == 2 && marathonWall >= 99 ? 1 : boards[currentBoard][0];
        if (levelMusic != -1) {
            int music = levelMusic;
            if (playingMusic != music) {
                playingMusic = music;
                Device.playMusic(music, -1);
            }
        }
        int activated = 0;
        hasSpecialTiles = false;
        int firstTile = boards[currentBoard][7];
        int tileCount = boards[currentBoard][1];
        int foundTypeOne = 0;
        int singleIndex = -1;
        int multiple = 0;
        int typeOneCount = 0;
        int lastIndex = -1;
        // Each cell's counter and field are cleared on entry.
        for (int tileIndex = firstTile; tileIndex < firstTile + tileCount; tileIndex++) {
            Object[] tile = cells[tileIndex];
            setSide(tile, 0);
            setLayer(tile, 0);
            // Outside mode 2, hidden type 1 bricks come back and count again.
            if (gameMode != 2 && getType(tile) == 1) {
                if (!isVisible(tile)) {
                    boards[currentBoard][2]++;
                    bricksLeft++;
                    show(tile);
                    activated = 1;
                }

                secondPaddleActive = false;
                foundTypeOne = 1;
                singleIndex = tileIndex;
                typeOneCount++;
                if (typeOneCount > 1) {
                    multiple = 1;
                    lastIndex = tileIndex;
                }
            }

            // The board counts as having special tiles when any visible brick of type 2, 4 or 5 is
            // on it.
            if ((getType(cells[tileIndex]) == 4 || getType(cells[tileIndex]) == 5 ||
                    getType(cells[tileIndex]) == 2) && isVisible(cells[tileIndex])) {
                hasSpecialTiles = true;
            }

            cells[tileIndex] = tile;
        }

        if (gameMode != 2) {
            // If a revived type 1 brick is the only brick left to break (and the entry is not in
            // place), it is removed and the exits open at once.
            if (bricksLeft == 1 && foundTypeOne != 0 && activated != 0 && !inPlace) {
                hide(cells[singleIndex]);
                activateSecondPaddle();
                exitMode = 2;
                boards[currentBoard][2] = 0;
                bricksLeft = 0;
            }

            // With several type 1 bricks, the last one found is hidden.
            if (multiple != 0) {
                hide(cells[lastIndex]);
            }
        }
    }

    // True when the point lies inside the board's packed rectangle or outside the play field
    private static boolean isBlocked(int x, int y) {
        // The rectangle packs left column, top row, width and height in its four bytes. Example:
        // 5137 (0x1411) gives 0, 0, 20 and 17, the whole field, so on boss boards every point is
        // blocked.
        int rect = boards[currentBoard][3];
        int left = (0xff & rect >> 24) * cellWidth;
        int top = (0xff & rect >> 16) * cellHeight + boards[currentBoard][4];
        int width = (0xff & rect >> 8) * cellWidth;
        int height = (0xff & rect) * cellHeight;
        // Points on or beyond the field's edges also count as blocked.
        return x >= left && x <= left + width && y >= top && y <= top + height || x <= 0 ||
            x >= 20 * cellWidth || y - boards[currentBoard][4] <= 0 || y - boards[currentBoard][4] >= 17 * cellHeight;
    }

    /**
     * Tests the top-left corner of the cell.
     */
    private static int hitTestCell(int column, int row) {
        return hitTestPixel(column * cellWidth, row * cellHeight);
    }

    // Returns 1-4 for the field edges, or (tile index << 16 | contact code) when a tile is hit
    private static int hitTestPixel(int x, int y) {
        int result = 0;
        // Edges are tested in the order top, bottom, left, right, so a point beyond two edges gets
        // the first.
        if (y < 0) {
            result = 3;
        } else if (y > 17 * cellHeight) {
            result = 4;
        } else if (x < 0) {
            result = 1;
        } else if (x > 20 * cellWidth) {
            result = 2;
        } else {
            int firstTile = boards[currentBoard][7];
            int tileCount = boards[currentBoard][1];
            // The first visible tile containing the point wins.
            for (int tileIndex = firstTile; tileIndex < firstTile + tileCount; tileIndex++) {
                Object[] tile = cells[tileIndex];
                if (isVisible(tile)) {
                    int left = ((int[]) tile[1])[1];
                    int top = ((int[]) tile[1])[2];
                    int right = left + getWidthSpan(tile);
                    int bottom = top + getHeightSpan(tile);
                    if (x >= left && x < right && y >= top && y < bottom) {
                        // Shape 1 is one cell (code 5); shape 2 is two cells wide (6 left, 7
                        // right); shape 3 is 2 by 2 (8 top-left, 9 top-right, 10 bottom-left, 11
                        // bottom-right). Example: a shape 2 tile at x 720 hit at x 1000 gives 7,
                        // since 1000 is not below 720 + 360.
                        switch (getShape(tile)) {
                            case 1:
                                return tileIndex << 16 | 5;
                            case 2:
                                if (x < left + cellWidth) {
                                    return tileIndex << 16 | 6;
                                }
                                return tileIndex << 16 | 7;
                            case 3:
                                if (x < left + cellWidth) {
                                    if (y < top + cellHeight) {
                                        return tileIndex << 16 | 8;
                                    }
                                    return tileIndex << 16 | 0xa;
                                }
                                if (y < top + cellHeight) {
                                    return tileIndex << 16 | 9;
                                }
                                return tileIndex << 16 | 0xb;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        return result;
    }

    // Walks the segment cell boundary by cell boundary and records the first collision in path
    private static boolean findContact(int[] path, int xs, int ys, int xe, int ye, boolean checkEdges) {
        int curX = xs;
        int curY = ys;
        int rowX = xs;
        int rowY = ys;
        int colX = xs;
        int colY = ys;
        // Results go in path: [0] squared distance, [1] and [2] contact point, [3] and [4] normal
        // times speedUnit, [5] and [6] unit normal, [7] the hitTestPixel code.
        int deltaX = xe - xs;
        int deltaY = ye - ys;
        int stepX = deltaX >= 0 ? cellWidth : -cellWidth;
        int stepY = deltaY >= 0 ? cellHeight : -cellHeight;
        boolean found = false;
        int nearEdge = 0;
        // With checkEdges, a path with neither end blocked returns false at once.
        if (checkEdges) {
            for (int attempt = 0; attempt < 1; attempt++) {
                if (isBlocked(xs, ys) || isBlocked(xe, ye)) {
                    nearEdge = 1;
                    break;
                }
            }

            if (nearEdge == 0) {
                return false;
            }
        }

        // rowX/rowY is the next horizontal grid line crossed and colX/colY the next vertical one,
        // found by snapping the start towards the end.
        if (deltaY != 0) {
            rowY = snapCoord(ys, cellHeight, deltaY > 0);
            rowX = (xe - xs) * (rowY - ys) / (ye - ys) + xs;
        }

        if (deltaX != 0) {
            colX = snapCoord(xs, cellWidth, deltaX > 0);
            colY = (ye - ys) * (colX - xs) / (xe - xs) + ys;
        }

        // Each pass moves to whichever crossing is nearer, or to both at a corner, until the end
        // point is reached.
        while (curX != xe || curY != ye) {
            int prevX = curX;
            int prevY = curY;
            int rowStep = 0;
            int colStep = 0;
            if (deltaX == 0
                    || deltaY != 0 && Math.abs(xs - rowX) <= Math.abs(xs - colX) && Math.abs(ys - rowY) <= Math.abs(ys - colY)) {
                curX = rowX;
                curY = rowY;
                rowStep = 1;
            }

            if (deltaY == 0
                    || deltaX != 0 && Math.abs(xs - rowX) >= Math.abs(xs - colX) && Math.abs(ys - rowY) >= Math.abs(ys - colY)) {
                curX = colX;
                curY = colY;
                colStep = 1;
            }

            // Only the crossing just used moves on one cell; the other keeps its place.
            rowY = rowStep != 0 ? rowY + stepY : rowY;
            rowX = rowStep != 0 ? (xe - xs) * (rowY - ys) / (ye - ys) + xs : rowX;
            colX = colStep != 0 ? colX + stepX : colX;
            colY = colStep != 0 ? (ye - ys) * (colX - xs) / (xe - xs) + ys : colY;
            // A crossing beyond the end is replaced by the end point, so the walk stops there.
            if (Math.abs(curX - xs) > Math.abs(xe - xs) || Math.abs(curY - ys) > Math.abs(ye - ys)) {
                curX = xe;
                curY = ye;
            }

            // On a diagonal corner crossing the previous row is probed first, then the current one
            int probeY = 0;
            int probing;
            if (rowStep != 0 && colStep != 0) {
                probeY = prevY;
                probing = 1;
            } else {
                probing = 0;
            }

            // A corner crossing tests prevY and then curY; any other crossing tests only curY.
            while (true) {
                if (probing != 0) {
                    int testY = probeY;
                    int hit = hitTestPixel(curX, testY);
                    int code = hit & 0xffff;
                    Object[] tile = cells[hit >> 16 & 0xffff];
                    // Codes 7, 9, 10 and 11 are the right or lower cell of a larger tile, so the
                    // origin moves to that cell. For edges the tile is cells[0], but tileX and
                    // tileY cancel out below.
                    int tileX = ((int[]) tile[1])[1];
                    int tileY = ((int[]) tile[1])[2];
                    switch (code) {
                        case 7:
                        case 9:
                            tileX += cellWidth;
                            break;
                        case 10:
                            tileY += cellHeight;
                            break;
                        case 11:
                            tileX += cellWidth;
                            tileY += cellHeight;
                            break;
                        default:
                            break;
                    }

                    // While jump runs above 100 ms only edges stop the ball; bricks are passed
                    // through.
                    if (code != 0 && (code <= 4 || jumpTimer <= 100)) {
                        int relY = testY - tileY;
                        int relX = curX - tileX;
                        int prevRelY = prevY - tileY;
                        int prevRelX = prevX - tileX;
                        boolean moved = true;
                        switch (code) {
                            case 0:
                                moved = false;
                                break;
                            // An edge puts the contact on the previous point, with a normal
                            // pointing back into the field.
                            case 1:
                                setPathResult(path, 0, tileX + prevRelX, tileY + prevRelY, speedUnit, 0, 1, 0);
                                break;
                            case 2:
                                setPathResult(path, 0, tileX + prevRelX, tileY + prevRelY, -speedUnit, 0, -1, 0);
                                break;
                            case 3:
                                setPathResult(path, 0, tileX + prevRelX, tileY + prevRelY, 0, speedUnit, 0, 1);
                                break;
                            case 4:
                                setPathResult(path, 0, tileX + prevRelX, tileY + prevRelY, 0, -speedUnit, 0, -1);
                                break;
                            // Each part of a larger tile allows only the outer sides: e.g. code 6,
                            // the left half of a wide tile, cannot be entered from its right.
                            case 5:
                                moved = findEntrySide(path, tileX, tileY, prevRelX, prevRelY, relX, relY, true, true, true, true);
                                break;
                            case 6:
                                moved = findEntrySide(path, tileX, tileY, prevRelX, prevRelY, relX, relY, true, false, true, true);
                                break;
                            case 7:
                                moved = findEntrySide(path, tileX, tileY, prevRelX, prevRelY, relX, relY, false, true, true, true);
                                break;
                            case 8:
                                moved = findEntrySide(path, tileX, tileY, prevRelX, prevRelY, relX, relY, true, false, true, false);
                                break;
                            case 9:
                                moved = findEntrySide(path, tileX, tileY, prevRelX, prevRelY, relX, relY, false, true, true, false);
                                break;
                            case 10:
                                moved = findEntrySide(path, tileX, tileY, prevRelX, prevRelY, relX, relY, true, false, false, true);
                                break;
                            case 11:
                                moved = findEntrySide(path, tileX, tileY, prevRelX, prevRelY, relX, relY, false, true, false, true);
                                break;
                            default:
                                break;
                        }
                        found = moved;
                    }

                    // The distance is kept squared; no square root is needed to compare.
                    if (found && path != null) {
                        int distX = path[1] - xs;
                        int distY = path[2] - ys;
                        path[0] = distX * distX + distY * distY;
                        path[7] = hit;
                    } else if (testY != curY) {
                        // After a miss on the corner's first line, the loop tests the current line
                        // before giving up.
                        probing = 0;
                        continue;
                    }

                    // The first contact along the path is the one returned.
                    if (found) {
                        return true;
                    }
                    break;
                }

                probeY = curY;
                probing = 1;
            }
        }

        return false;
    }

    /**
     * Rounds coord to the grid line in its direction of travel. Examples with size 540: 1000
     * growing gives 1080, shrinking gives 540; -100 growing gives 0, shrinking gives -540.
     */
    private static int snapCoord(int coord, int size, boolean grow) {
        int sign = coord >= 0 ? 1 : -1;
        // A coord already on a line stays there when growing, since (1080 - 1) / 540 + 1 = 2.
        if (coord >= 0 && !grow || coord < 0 && grow) {
            return coord / size * size;
        }
        return ((coord - sign) / size + sign) * size;
    }

    /**
     * With absolute true the value passes unchanged; otherwise the board's y offset is added.
     */
    private static int adjustY(int boardIndex, int y, boolean absolute) {
        if (absolute) {
            return y;
        }
        return boards[boardIndex][4] + y;
    }

    /**
     * A tip shows once, only with tips enabled and no popup open.
     */
    private static void showTip(int tip) {
        if (!tipSeen[tip] && !popupOpen && tipsEnabled) {
            hideSoftKeys();
            achievementPending = false;
            showDialog(Device.getText(tipTextIds[tip]), null);
            shownTip = tip;
        }
    }

    /**
     * Sets up the achievement popup's three items: animation, title, and the message that
     * showDialog fills in.
     */
    public static void initAchievementPopup() {
        achievementPopup = new Controller();
        achievementPopup.init(1, 3, 3);
        achievementPopup.setStyle(2);
        Game.dialogAnimation = new SequencePlayer(Draw.load(327696), true);
        achievementPopup.setItem(0, 1, null, Game.dialogAnimation, 0);
        achievementPopup.setItem(1, 1, Device.getText(306), (Image[]) null, 0);
    }

    /**
     * The title is used only by the tip popup; the achievement popup keeps the title from
     * initAchievementPopup.
     */
    private static void showDialog(String message, String title) {
        popupOpen = true;
        Device.clearInput();
        if (achievementPending) {
            achievementPopup.setItem(2, 1, message, (Image[]) null, 0);
            layoutPopup();
            achievementPopup.show();
        } else {
            tipPopup.setItem(0, 1, title, (Image[]) null, 0);
            tipPopup.setItem(1, 1, message, (Image[]) null, 0);
            layoutPopup();
            tipPopup.show();
        }

        Device.setSoftKeys(1, 0);
    }

    /**
     * The popup takes 75% of the width and half the height, centred. Example: 240 by 320 gives 180
     * by 160 at (30, 80).
     */
    private static void layoutPopup() {
        int width = Device.getScreenWidth();
        int height = Device.getScreenHeight();
        int popupWidth = width * 75 / 100;
        int popupHeight = height >> 1;
        panelX = width - popupWidth >> 1;
        panelY = height - popupHeight >> 1;
        if (achievementPending) {
            achievementPopup.setSize(popupWidth, popupHeight);
        } else {
            tipPopup.setSize(popupWidth, popupHeight);
        }
    }

    public static final int randomPositive() {
        return Math.abs(random.nextInt());
    }

    /**
     * [7] starts at -1; findContact overwrites it with the hit code and [0] with the distance.
     */
    private static void setPathResult(int[] path, int distance, int x, int y, int velocityX,
                                      int velocityY, int dirX, int dirY) {
        if (path != null) {
            path[0] = distance;
            path[1] = x;
            path[2] = y;
            path[3] = velocityX;
            path[4] = velocityY;
            path[5] = dirX;
            path[6] = dirY;
            path[7] = -1;
        }
    }

    /**
     * Chooses the side the segment came in through, testing left, right, top and bottom in that
     * order. Example: from relative (-10, 200) with left allowed, the normal is (-1, 0) and the
     * contact point is at tileX - 10.
     */
    private static boolean findEntrySide(int[] path, int tileX, int tileY, int fromX, int fromY, int toX, int toY,
                                   boolean left, boolean right, boolean up, boolean down) {
        boolean moved = true;
        int dirX = 0;
        int dirY = 0;
        // A side can only be entered while moving across it, so no movement along an axis rules
        // out both of its sides.
        if (fromX == toX) {
            right = false;
            left = false;
        }

        if (fromY == toY) {
            down = false;
            up = false;
        }

        // A start at or beyond the cell's edge on an allowed side picks that side; if none
        // qualifies, no contact is reported.
        if (left && fromX <= 0) {
            dirX = -1;
        } else if (right && fromX >= cellWidth) {
            dirX = 1;
        } else if (up && fromY <= 0) {
            dirY = -1;
        } else if (down && fromY >= cellHeight) {
            dirY = 1;
        } else {
            moved = false;
        }

        if (moved) {
            setPathResult(path, 0, tileX + fromX, tileY + fromY, dirX * speedUnit, dirY *
                    speedUnit, dirX, dirY);
        }

        return moved;
    }

    public static void initTables() {
        int sine = 0;
        int cosine = 4096;
        // Each step turns by 50/4096 radian, and 512 steps make about one full turn, so index 128
        // is a quarter turn and cosineAt adds 128.
        if (sineTable == null) {
            sineTable = new int[512];
            // Builds the sine table by stepping a rotation in 4096 fixed point
            for (int step = 0; step < 512; step++) {
                sineTable[step] = sine;
                cosine -= sine * 50 >> 12;
                sine += cosine * 50 >> 12;
            }
        }
        // Difficulty starts at 1 and the weight total at column 0's sum, 4650.
        pickupWeightTotal = 0;
        difficulty = 1;
        for (int row = 0; row < pickupWeights.length; row++) {
            pickupWeightTotal += pickupWeights[row][difficulty - 1];
        }
    }

    // Linear congruential generator
    public static final int nextRandom() {
        return randomSeed = -1644122275 * randomSeed - 1644122275;
    }

    /**
     * The angle wraps modulo 512; values are 4096 for 1.0, e.g. sineAt(128) is close to 4096.
     */
    public static final int sineAt(int angle) {
        return sineTable[angle & 0x1ff];
    }

    public static final int cosineAt(int angle) {
        return sineTable[angle + 128 & 0x1ff];
    }

    /**
     * Integer square root, rounded down, taking two bits per pass. Example: 1000 gives 31.
     */
    private static int sqrt(int value) {
        int root = 0;
        for (int bit = 268435456; bit != 0; bit >>= 2) {
            int trial = root + bit;
            root >>= 1;
            if (trial <= value) {
                value -= trial;
                root += bit;
            }
        }
        return root;
    }

    /**
     * With a normal of length speedUnit, this is the velocity's part along the normal.
     */
    private static int dot(int ax, int ay, int bx, int by) {
        return (ax * bx + ay * by) / speedUnit;
    }

    // True when the segment crosses the vertical line x = lineX strictly between lineY1 and lineY2
    private static boolean crossesVerticalLine(int x1, int y1, int x2, int y2, int lineX, int lineY1, int lineY2) {
        int min = Math.min(x1, x2);
        int max = Math.max(x1, x2);
        // Both ends on the line, or a segment that does not change x, count as no crossing.
        if (max > lineX && min < lineX && min != max) {
            int crossY = y1 + (y2 - y1) * (lineX - x1) / (x2 - x1);
            if (crossY > Math.min(lineY1, lineY2) && crossY < Math.max(lineY1, lineY2)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static void loadLevel(int level) {
        new StringBuffer().append("***Setting ").append(level).append(" ").append(99).append(" ").append(100).toString();
        // Walls below 99 load map level from the resource; 99 and above build layout 6.
        if (level < 99) {
            loadMapStream(Device.getResource(131074), level, 0, 0, 0);
            return;
        }
        buildLayout(0, 6);
    }

    private static void loadMapStream(DataInputStream stream, int levelIndex, int boardIndex, int firstTile, int boardType) {
        try {
            // One leading byte is skipped, then levelIndex four-byte entries; the int read next is
            // how many bytes lie before the level.
            stream.read();
            stream.skip(levelIndex << 2);
            stream.skipBytes(stream.readInt());
            // Then come the columns and rows, and a grid of one byte per cell, row by row.
            int columns = stream.read();
            int rows = stream.read();
            int tileCount = 0;
            int numOfTiles = 0;
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    byte value = stream.readByte();
                    if (value > 0) {
                        // A byte v > 0 gives shape (v - 1) % 3 + 1 and kind (v - 1) / 3. Example:
                        // v 11 gives shape 2 and kind 3, a two-wide type 4 brick.
                        int variant = (value - 1) % 3 + 1;
                        int kind = (value - 1) / 3;
                        int type;
                        // Kinds 0 to 2 are type 3, 3 is type 4, 4 is type 5, 5 is type 2 (placed
                        // but not counted), and others are skipped.
                        switch (kind) {
                            case 0:
                            case 1:
                            case 2:
                                type = 3;
                                numOfTiles++;
                                break;
                            case 3:
                                type = 4;
                                numOfTiles++;
                                break;
                            case 4:
                                type = 5;
                                numOfTiles++;
                                break;
                            case 5:
                                type = 2;
                                break;
                            default:
                                continue;
                        }
                        Object[] tile = new Object[2];
                        allocCell(tile);
                        cells[firstTile + tileCount] = tile;
                        configure(cells[firstTile + tileCount], variant, type, kind, 0, x, y);
                        tileCount++;
                    }
                }
            }
            // The board takes the tile count, the counted bricks and a rectangle of the map's size
            // at the origin.
            boards[boardIndex][0] = boardType == 3 ? 3 : 0;
            boards[boardIndex][1] = tileCount;
            boards[boardIndex][2] = numOfTiles;
            boards[boardIndex][4] = 0;
            boards[boardIndex][7] = firstTile;
            boards[boardIndex][3] = 0 | columns << 8 | rows;
            short sectionCount = stream.readShort();
            for (int section = 0; section < sectionCount; section++) {
                // Only sections starting with a 0 byte are read; they hold the sound, then, unless
                // boardType is 2, the pickup list, the moving-brick range and pause, and the
                // motions.
                if (stream.read() == 0) {
                    Game.levelSound = stream.read();
                    if (boardType != 2) {
                        int itemCount = stream.read();
                        // Boss maps fill groupPickups, other maps fixedPickups.
                        int[] items = boardType == 1 ? groupPickups : fixedPickups;
                        int kept = 0;
                        for (int i = 0; i < itemCount; i++) {
                            int item = stream.read();
                            if (enabledTypes[item]) {
                                items[kept] = item;
                                kept++;
                            }
                        }
                        // A list left empty by disabled kinds gets kind 9, so choosePickupType
                        // always has something to draw.
                        if (kept == 0) {
                            items[kept++] = 9;
                        }
                        if (boardType == 1) {
                            bossBoardTimer = 10;
                            groupPickupCount = kept;
                        } else {
                            fixedPickupCount = kept;
                        }
                        moveRange = stream.readShort();
                        movePause = stream.readShort();
                        int motionCount = stream.read();
                        // Each motion names a row; every tile on that row becomes a moving brick
                        // with a phase set by its column.
                        for (int motion = 0; motion < motionCount; motion++) {
                            int motionType = stream.read();
                            short group = stream.readShort();
                            int boardTiles = boards[boardIndex][1];
                            int boardFirst = boards[boardIndex][7];
                            int range = moveRange;
                            for (int tileIndex = boardFirst; tileIndex < boardFirst + boardTiles; tileIndex++) {
                                Object[] tile = cells[tileIndex];
                                int column = getColumn(tile);
                                if (getRow(tile) == group) {
                                    ((boolean[]) tile[0])[0] = true;
                                    // (column << 2) / 20 splits the 20 columns into groups of
                                    // five. Example: range 100 and column 12 give group 2, so
                                    // motion 1 gives 100 * 2 / 2 = 100.
                                    if (motionType == 1) {
                                        ((int[]) tile[1])[3] = range * ((column << 2) / 20) / 2;
                                    } else if (motionType == 2) {
                                        ((int[]) tile[1])[3] = range * ((column << 2) / 20) / 4;
                                    } else if (motionType == 3) {
                                        ((int[]) tile[1])[3] = range - range * ((column << 2) / 20) / 4;
                                    } else if (motionType == 4) {
                                        // Motion 4 mirrors the right half so the phases are
                                        // symmetric. Example: column 15 becomes 4, then 10 - 4 =
                                        // 6, giving range * 6 / 8.
                                        int mirrored = column;
                                        if (column >= 10) {
                                            mirrored = 19 - mirrored;
                                        }
                                        ((int[]) tile[1])[3] = range * Math.abs(10 - (mirrored / 2 << 1)) / 8;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            playSound(Game.levelSound);
            stream.close();
            new StringBuffer().append("tileIndex:").append(tileCount).append(" numOfTiles:").append(numOfTiles).toString();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * The target's cells take the source's cell objects themselves, so the two boards share them.
     */
    private static void copyBoard(int source, int target) {
        int sourceFirst = boards[source][7];
        int count = boards[source][1];
        int targetFirst = boards[target][7];
        for (int i = 0; i < count; i++) {
            cells[targetFirst + i] = cells[sourceFirst + i];
        }
        for (int i = 0; i < 8; i++) {
            boards[target][i] = boards[source][i];
        }
        // The target keeps its own first index in cells.
        boards[target][7] = targetFirst;
    }

    private static void clearChainMarks() {
        for (int i = 0; i < 600; i++) {
            chainMarks[i] = -1;
        }
    }

    private static int brickTypeAt(int index) {
        return getType(cells[index]);
    }

    /**
     * An empty or space separator means no grouping.
     */
    public static void loadThousandsSeparator() {
        String separator = Device.getText(406);
        if (separator == null || separator.length() == 0 || separator.equals(" ")) {
            thousandsSeparator = ' ';
        } else {
            thousandsSeparator = separator.charAt(0);
        }
    }

    private static String formatNumber(int value) {
        // Below 1000 there is nothing to group.
        if (thousandsSeparator == ' ' || value < 1000) {
            return Integer.toString(value);
        }
        for (int i = 0; i < charBuffer.length; i++) {
            charBuffer[i] = ' ';
        }
        // Digits are written from the right, with a separator before every group of three.
        int pos = charBuffer.length - 1;
        // Example: 1234567 fills the buffer from position 15 leftwards, with separators at 12 and
        // 8, giving "1,234,567".
        do {
            charBuffer[pos--] = (char)('0' + (byte)(value % 10));
            value /= 10;
            // Positions 12, 8 and 4 sit before each group of three digits.
            if (pos % 4 == 0) {
                charBuffer[pos--] = thousandsSeparator;
            }
        } while (value > 0);
        ++pos;
        // A number with a multiple of three digits ends on a separator, which is dropped. Example:
        // 123456 gives "123,456", not ",123,456".
        if (charBuffer[pos] == thousandsSeparator) {
            ++pos;
        }
        return String.valueOf(charBuffer, pos, charBuffer.length - pos);
    }

    public static final void buildStatsScreen(Controller controller) {
        // Example: 3725 s give 1 h, 125 s left, 2 min and 5 s.
        int totalSeconds = playTime / 1000;
        int hours = totalSeconds / 3600;
        int restSeconds = totalSeconds - (hours * 3600);
        int minutes = restSeconds / 60;
        int seconds = restSeconds - (minutes * 60);
        controller.init(1, 15, 0);
        controller.setTitle(Device.getText(358), null);
        controller.setItem(0, 1, Device.format(Device.getText(383), new String[] { formatNumber(ScoreTable.scores[1][0][0]) }), null, 0);
        controller.setItem(1, 1, Device.format(Device.getText(384), new String[] { formatNumber(ScoreTable.scores[2][0][0]) }), null, 0);
        controller.setItem(2, 1, Device.format(Device.getText(393), new String[] { formatNumber(ScoreTable.scores[3][0][0]) }), null, 0);
        controller.setItem(3, 1, Device.format(Device.getText(390), new String[] { formatNumber(keyBricksDestroyed) }), null, 0);
        controller.setItem(4, 1, Device.format(Device.getText(391), new String[] { formatNumber(largeBricksDestroyed) }), null, 0);
        controller.setItem(5, 1, Device.format(Device.getText(381), new String[] { "" + hours, "" + minutes, "" + seconds }), null, 0);
        controller.setItem(6, 1, Device.format(Device.getText(380), new String[] { formatNumber(bricksDestroyed) }), null, 0);
        // The best career level is shown counted from 1.
        controller.setItem(7, 1, Device.format(Device.getText(382), new String[] { formatNumber(bestCareerLevel + 1) }), null, 0);
        controller.setItem(8, 1, Device.format(Device.getText(392), new String[] { formatNumber(marathonWallsCleared) }), null, 0);
        controller.setItem(9, 1, Device.format(Device.getText(386), new String[] { formatNumber(normalBricksDestroyed), formatNumber(silverBricksDestroyed), formatNumber(goldBricksDestroyed), formatNumber(steelBricksDestroyed) }), null, 0);
        controller.setItem(10, 1, Device.format(Device.getText(387), new String[] { formatNumber(ballsLost) }), null, 0);
        controller.setItem(11, 1, Device.format(Device.getText(388), new String[] { formatNumber(bossWallsBeaten) }), null, 0);
        controller.setItem(12, 1, Device.format(Device.getText(389), new String[] { formatNumber(bombsUsed) }), null, 0);
        // Shows how many achievements are unlocked.
        controller.setItem(13, 1, Device.format(Device.getText(394), new String[] { Integer.toString(countUnlocked()) }), null, 0);
        controller.setSoftKey(-1, 0);
        controller.setSoftKey(5, 1);
        controller.setSize(Device.getScreenWidth(), Device.getScreenHeight());
        controller.layout();
    }

    /**
     * Kind -1 checks every achievement; otherwise only those of the given condition kind. Returns
     * the last index newly completed in this call, or -1.
     */
    public static final int checkAchievements(int kind) {
        int lastCompleted = -1;
        for (int i = 0; i < achievementDefs.length; ++i) {
            boolean completed = false;
            if (achievementDefs[i][0] == kind || kind == -1) {
                completed = true;
                // Achievements already unlocked are skipped.
                if (achievementProgress[i] != 0) {
                    completed = false;
                } else {
                    int target = achievementDefs[i][1];
                    boolean met = false;
                    // Career progress in boards: finished boards plus the current one.
                    int level = careerLevel + currentBoard;
                    switch (achievementDefs[i][0]) {
                        case 0: {
                            met = gameMode == 2 && marathonWall >= target;
                            break;
                        }
                        case 1: {
                            met = gameMode == 2 && currentScore >= target;
                            break;
                        }
                        case 2: {
                            met = gameMode == 1 && bonusRoundsCleared >= target;
                            break;
                        }
                        case 3: {
                            met = pickupsCaught >= target;
                            break;
                        }
                        case 4: {
                            met = gameMode == 1 && bossWallsBeaten >= target;
                            break;
                        }
                        case 5: {
                            met = gameMode == 1 && level + 1 >= target;
                            break;
                        }
                        case 6: {
                            met = bombsUsed >= target;
                            break;
                        }
                        case 7: {
                            met = gameMode == 1 && currentScore >= target;
                            break;
                        }
                        case 8: {
                            met = silverBricksDestroyed >= target;
                            break;
                        }
                        case 9: {
                            met = normalBricksDestroyed >= target;
                            break;
                        }
                        case 10: {
                            met = ballsLost >= target;
                            break;
                        }
                        case 11: {
                            met = goldBricksDestroyed >= target;
                            break;
                        }
                        case 12: {
                            met = steelBricksDestroyed >= target;
                            break;
                        }
                        case 13: {
                            // Mode 3 with less than target * 4 quarters left; target 4 means under
                            // 4 s. The game-over check sets gameFinished first, so this one cannot
                            // be met then.
                            met = gameMode == 3 && !gameFinished && quartersLeft < (target << 2);
                            break;
                        }
                        case 14: {
                            met = exitsTaken >= target;
                            break;
                        }
                    }
                    if (!met) {
                        completed = false;
                    } else {
                        // A completion is saved at once and queued for the caller in
                        // pendingEvents.
                        achievementProgress[i] = 1;
                        new StringBuffer().append("Completed achievement ").append(i).append(" ").append(Device.getText(achievementDefs[i][3])).toString();
                        pendingEvents.addElement(new Integer(i));
                        DCWall3D.saveRecords();
                        String title = Device.getText(306);

                        // The popup opens only if this achievement has not popped up yet and no
                        // other popup is open.
                        if (!achievementShown[i] && !popupOpen) {
                            achievementPending = true;
                            showDialog(Device.getText(achievementDefs[i][2]), title);
                            achievementShown[i] = true;
                            DCWall3D.saveRecords();
                        }
                    }
                }
            }
            if (completed) {
                lastCompleted = i;
            }
        }
        return lastCompleted;
    }

    /**
     * Rebuilds the three browser controllers for the achievement at menuIndex; forms 0 gets the
     * soft keys when withSoftKeys is true.
     */
    public static void buildAchievementScreens(boolean withSoftKeys) {
        int index = menuIndex;
        if (forms == null) {
            forms = new Controller[4];
        }
        forms[0] = new Controller();
        forms[0].init(1, 1, 1);
        forms[0].setTitle(Device.getText(359), null);
        forms[0].setItem(0, 1, "", null, 0);
        forms[0].setStyle(2);
        forms[0].setSize(Device.getScreenWidth(), Device.getScreenHeight());
        if (withSoftKeys) {
            forms[0].setSoftKey(-1, 0);
            forms[0].setSoftKey(5, 1);
        }
        forms[0].layout();
        forms[1] = new Controller();
        forms[1].init(0, 1, 1);
        forms[1].setStyle(2);
        forms[1].setMargins(DCWall3D.margin, DCWall3D.margin, DCWall3D.margin, DCWall3D.margin);
        // The card title numbers achievements from 1.
        forms[1].setTitle((index + 1) + ". " + Device.getText(achievementDefs[index][2]), null);
        forms[1].setSize(GameView.cardBank.getWidth() - 40, GameView.cardBank.getHeight() - 8);
        forms[2] = new Controller();
        forms[2].init(1, 1, 1);
        // Locked achievements with a counter show their progress towards the target.
        String progress = "";
        if (achievementProgress[index] == 0) {
            int target = achievementDefs[index][1];
            int count = 0;
            boolean counted = true;
            switch (achievementDefs[index][0]) {
                case 2: {
                    count = bonusRoundsCleared;
                    break;
                }
                case 3: {
                    count = pickupsCaught;
                    break;
                }
                case 4: {
                    count = bossWallsBeaten;
                    break;
                }
                case 6: {
                    count = bombsUsed;
                    break;
                }
                case 8: {
                    count = silverBricksDestroyed;
                    break;
                }
                case 9: {
                    count = normalBricksDestroyed;
                    break;
                }
                case 10: {
                    count = ballsLost;
                    break;
                }
                case 11: {
                    count = goldBricksDestroyed;
                    break;
                }
                case 12: {
                    count = steelBricksDestroyed;
                    break;
                }
                case 14: {
                    count = exitsTaken;
                    break;
                }
                default: {
                    counted = false;
                    break;
                }
            }
            if (counted) {
                // Example: 7 of 10 bosses show " (7/10)".
                progress = " (" + formatNumber(count) + "/" + formatNumber(target) + ")";
            }
        }
        forms[2].setItem(0, 1, Device.format(Device.getText(achievementDefs[index][3]), new String[] { formatNumber(achievementDefs[index][1]) }) + progress, null, 0);
        forms[2].setStyle(2);
        int width = GameView.cardBank.getWidth() - 8;
        int height = GameView.cardBank.getHeight() - 8;
        // The description fills the card from 52% to 90% of its height.
        int top = (height * 52) / 100;
        int bottom = (height * 9) / 10;
        forms[2].setSize(width, bottom - top);
    }

    public static int updateMenu(int dt) {
        // Page turns advance their animations and frame count only while a slide runs.
        if (slidingBack || slidingForward) {
            slideTime += dt;
            GameView.pageForwardBank.update(dt);
            GameView.pageBackBank.update(dt);
            ++slideFrame;
        }
        GameView.advanceMenuBanks(dt);
        Hud.advance(dt);
        for (int i = 0; i < 4; ++i) {
            if (forms[i] != null) {
                forms[i].tick(dt);
            }
        }
        return browserRequest;
    }

    public static final void handleKey(int key, int type, boolean paging) {
        // Every key also reaches the description form.
        if (forms[2] != null) {
            forms[2].handleKey(key, type);
        }
        if (type == 0) {
            int gameKey = Device.getGameKey(key);
            if (paging) {
                // Keys 4 and 6 step backwards and forwards through the achievements.
                if (gameKey == 52 || gameKey == 54) {
                    slideTime = 0;
                    if (gameKey == 52) {
                        slidingBack = true;
                        // Paging wraps: back from 0 goes to 32, forward from 32 to 0.
                        if (--menuIndex < 0) {
                            menuIndex = achievementDefs.length - 1;
                        }
                    }
                    if (gameKey == 54) {
                        slidingForward = true;
                        if (++menuIndex >= achievementDefs.length) {
                            menuIndex = 0;
                        }
                    }
                    // The screens are rebuilt with the soft keys for the new index.
                    buildAchievementScreens(true);
                }
            } else if (gameKey == 53) {
                browserRequest = 1;
            }
        }

        if (type == 3) {
            if (key == 1) {
                browserRequest = 1;
            } else if (key == 5) {
                browserRequest = 2;
            }
        }
    }

    public static void renderMenu(Graphics graphics, boolean paging) {
        GameView.drawCenteredImage(graphics, DCWall3D.backgroundImage);
        int cardX = 0;
        Renderer3D.beginFrame(graphics);
        Hud.render(graphics);
        Renderer3D.endFrame(graphics);
        int titleY = DCWall3D.headerImage.getHeight() + 20;
        // While sliding back the card comes in from the left; while sliding forward, from the
        // right. Both settle at twice the arrow width after 600 ms.
        if (slidingBack) {
            cardX = GameView.leftArrowBank.getWidth() * 2;
            if (slideTime < 600) {
                cardX = cardX - Device.getScreenWidth() + Device.getScreenWidth() * slideTime / 600;
            }
        } else if (slidingForward) {
            cardX = GameView.leftArrowBank.getWidth() * 2;
            if (slideTime < 600) {
                cardX = cardX + Device.getScreenWidth() - Device.getScreenWidth() * slideTime / 600;
            }
        } else {
            cardX = GameView.leftArrowBank.getWidth() * 2;
        }
        if (slidingBack) {
            GameView.pageBackBank.resetToFrame(slideFrame);
            GameView.pageBackBank.paint(graphics, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1);
            // The page animation ends on its last frame, and the card is drawn normally again.
            if (slideFrame == GameView.pageBackBank.getFrameCount() - 1) {
                slidingBack = false;
                slideFrame = 0;
            }
        } else if (slidingForward) {
            GameView.pageForwardBank.resetToFrame(slideFrame);
            GameView.pageForwardBank.paint(graphics, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1);
            if (slideFrame == GameView.pageForwardBank.getFrameCount() - 1) {
                slidingForward = false;
                slideFrame = 0;
            }
        } else {
            GameView.cardBank.paint(graphics, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1);
        }
        int arrowY = Device.getScreenHeight() * 9 / 10 - 0;
        // The lock icon shows whether the current achievement is unlocked.
        if (achievementProgress[menuIndex] != 0) {
            GameView.unlockedIconBank.paint(graphics, (Device.getScreenWidth() + cardX) >> 1, (Device.getScreenHeight() - 0) >> 1);
        } else {
            GameView.lockedIconBank.paint(graphics, (Device.getScreenWidth() + cardX) >> 1, (Device.getScreenHeight() - 0) >> 1);
        }
        forms[0].paint(graphics, 0, 0);
        if (forms[1] != null) {
            forms[1].paint(graphics, 42 + cardX + 16, titleY);
        }
        if (paging) {
            // The arrows bounce outwards by up to a 32nd of the screen width, repeating every 600
            // ms.
            int bounce = (screenWidth >> 5) * Math.abs((int) System.currentTimeMillis() % 600) / 600;
            GameView.leftArrowBank.paint(graphics, GameView.leftArrowBank.getWidth() + bounce, arrowY);
            GameView.rightArrowBank.paint(graphics, Device.getScreenWidth() - GameView.rightArrowBank.getWidth() - bounce, arrowY);
        }
        int descriptionY = (screenHeight * 52) / 100;
        forms[2].paint(graphics, 42 + cardX, descriptionY);
        if (paging) {
            int dotY = screenHeight * 9 / 10 - 0;
            int selected = menuIndex;
            int width = Device.getScreenWidth();
            int count = achievementDefs.length;
            // One 5-pixel dot per achievement, 6 pixels apart and centred. Example: 33 dots span
            // 198, starting at 120 - 99 = 21 on a 240-wide screen.
            int x = (width >> 1) - (count * 6 >> 1);
            for (int i = 0; i < count; ++i) {
                int unlocked = achievementProgress[i] != 0 ? 1 : 0;
                // The current dot gets a frame; the others show whether the achievement is
                // unlocked.
                if (i == selected) {
                    graphics.setColor(16711680);
                    graphics.fillRect(x - 1, dotY - 1, 7, 7);
                    graphics.setColor(16773574);
                } else if (unlocked != 0) {
                    graphics.setColor(16764006);
                } else {
                    graphics.setColor(6776679);
                }
                graphics.fillRect(x, dotY, 5, 5);
                x += 6;
            }
        }
    }

    public static final int countUnlocked() {
        int count = 0;
        for (int i = 0; i < achievementDefs.length; ++i) {
            if (achievementProgress[i] <= 0) continue;
            ++count;
        }
        return count;
    }

    /**
     * Builds boss layout mode into board mapIndex from cell 0 and returns the cells it used: a
     * block of guards, three groups in modes 1 and 5, a wave in mode 2, respawning bricks in mode
     * 6.
     */
    private static int buildLayout(int mapIndex, int mode) {
        layoutType = mode;
        // Modes 1 and 5 load a main block and then three copies of a group map after it.
        switch (mode) {
            case 1: 
            case 5: {
                int index;
                int kind;
                switch (layoutType) {
                    case 5: {
                        index = 6;
                        kind = 7;
                        bossSpeed = groupSweepSpeeds[difficulty - 1];
                        break;
                    }
                    default: {
                        index = 1;
                        kind = 3;
                        bossSpeed = bobSpeeds[difficulty - 1];
                    }
                }
                bossBounds = new int[8];
                bossTween = new int[8];
                guardsLeft = 0;
                loadMapStream(Device.getResource(0x20003), index, mapIndex, 0, 1);
                // The block's brick count serves as its cell count and as the start of the groups.
                layoutCells = groupStart = boards[mapIndex][2];
                computeBounds(bossBounds, 0, layoutCells);
                // Mode 1 lets the block move between columns 2 and 18 and from row 1 down, at its
                // own height; mode 5 keeps the block where it is.
                if (layoutType == 1) {
                    bossBounds[4] = 2 * cellWidth;
                    bossBounds[5] = cellHeight;
                    bossBounds[6] = 16 * cellWidth;
                    bossBounds[7] = bossBounds[3];
                } else {
                    bossBounds[4] = bossBounds[0];
                    bossBounds[5] = bossBounds[1];
                    bossBounds[6] = bossBounds[2];
                    bossBounds[7] = bossBounds[3];
                }
                // The first tween starts and ends at the current place, so the first step picks a
                // real target.
                bossTween[4] = bossBounds[0];
                bossTween[5] = bossBounds[1];
                startTween(bossTween, bossTween[4], bossTween[5], bossSpeed);
                bossGroups = new TrackState[3];
                for (int i = 0; i < 3; ++i) {
                    TrackState trackState = new TrackState();
                    bossGroups[i] = trackState; 
                    loadMapStream(Device.getResource(0x20003), kind, mapIndex, layoutCells, 2);
                    groupSize = boards[mapIndex][2];
                    int[] keyTimes = trackState.keyTimes;
                    // Groups start at columns 1, 7 and 13 (1 + i * 6). In mode 1 they sit at row
                    // 10 and bob over 5 rows from one row higher; in mode 5 they sit on rows 2
                    // apart from a difficulty row and sweep sideways.
                    if (layoutType == 1) {
                        keyTimes[0] = (1 + i * 6) * cellWidth;
                        keyTimes[1] = 10 * cellHeight;
                        shiftCells(layoutCells, groupSize, keyTimes[0], keyTimes[1]);
                        computeBounds(keyTimes, layoutCells, groupSize);
                        keyTimes[4] = keyTimes[0];
                        keyTimes[5] = keyTimes[1] - cellHeight;
                        keyTimes[6] = keyTimes[2];
                        keyTimes[7] = 5 * cellHeight;
                    } else {
                        keyTimes[0] = (1 + i * 6) * cellWidth;
                        keyTimes[1] = (rowBaseTable[difficulty - 1] + (i << 1)) * cellHeight;
                        shiftCells(layoutCells, groupSize, keyTimes[0], keyTimes[1]);
                        computeBounds(keyTimes, layoutCells, groupSize);
                        keyTimes[4] = 2 * cellWidth;
                        keyTimes[5] = keyTimes[1];
                        keyTimes[6] = 16 * cellWidth;
                        keyTimes[7] = keyTimes[3];
                    }
                    trackState.keyValues[4] = keyTimes[0];
                    trackState.keyValues[5] = keyTimes[1];
                    startTween(trackState.keyValues, keyTimes[0], keyTimes[1], bossSpeed);
                    layoutCells += groupSize;
                }

                // The whole layout is then declared a boss board covering the field.
                initBossBoard(mapIndex, layoutCells);
                for (int i = 0; i < layoutCells; ++i) {
                    int type = 3;
                    Object[] cell = cells[i];
                    int subType = getSubType(cell);
                    // Only subtype 2 bricks of the main block are guards.
                    if (subType == 2 && i < groupStart) {
                        ++guardsLeft;
                    }
                    // Harder difficulties harden subtype 0 bricks: 2 gives type 4 (1 extra hit), 3
                    // type 5 (3 extra hits), 4 type 2 (no damage).
                    switch (difficulty) {
                        case 2: {
                            if (subType != 0) break;
                            type = 4;
                            break;
                        }
                        case 3: {
                            if (subType != 0) break;
                            type = 5;
                            break;
                        }
                        case 4: {
                            if (subType != 0) break;
                            type = 2;
                            break;
                        }
                    }
                    setType(cell, type);
                    setHitsLeft(cell, hitsForType(type));
                }
                return layoutCells;
            }
            // Modes 0, 3 and 4 move one block: roaming, going round the corners, or sweeping.
            case 0: 
            case 3: 
            case 4: {
                int index;
                int[] speeds;
                int[] freeRows;
                switch (layoutType) {
                    case 0: {
                        index = 0;
                        freeRows = roamFreeRows;
                        speeds = roamSpeeds;
                        break;
                    }
                    case 3: {
                        index = 4;
                        freeRows = circuitFreeRows;
                        speeds = circuitSpeeds;
                        break;
                    }
                    case 4: {
                        index = 5;
                        freeRows = null;
                        speeds = sweepSpeeds;
                        break;
                    }
                    default: {
                        index = -1;
                        freeRows = null;
                        speeds = null;
                    }
                }
                bossBounds = new int[8];
                bossTween = new int[8];
                guardsLeft = 0;
                loadMapStream(Device.getResource(0x20003), index, mapIndex, 0, 1);
                layoutCells = boards[mapIndex][2];
                computeBounds(bossBounds, 0, layoutCells);
                bossSpeed = speeds[difficulty - 1];
                // The area runs from column 2 to 18, starting at row 1 in mode 0 or at the block's
                // top otherwise.
                if (layoutType != 0) {
                    bossBounds[5] = bossBounds[1];
                } else {
                    bossBounds[5] = cellHeight;
                }
                bossBounds[4] = 2 * cellWidth;
                bossBounds[6] = 16 * cellWidth;
                // The height leaves free rows under the block. Example: mode 0 at difficulty 1
                // leaves 7, so 16 - 7 = 9 rows, 4860 units. Mode 4 gets only the block's own
                // height, so it moves sideways only.
                if (layoutType != 4) {
                    bossBounds[7] = (16 - freeRows[difficulty - 1]) * cellHeight;
                } else {
                    bossBounds[7] = bossBounds[3];
                }
                bossTween[4] = bossBounds[0];
                bossTween[5] = bossBounds[1];
                startTween(bossTween, bossTween[4], bossTween[5], bossSpeed);
                initBossBoard(mapIndex, layoutCells);
                for (int i = 0; i < layoutCells; ++i) {
                    int type = 3;
                    Object[] cell = cells[i];
                    int subType = getSubType(cell);
                    // Every subtype 2 brick is a guard here.
                    if (subType == 2) {
                        ++guardsLeft;
                    }
                    switch (difficulty) {
                        case 2: {
                            if (subType != 1) break;
                            type = 4;
                            break;
                        }
                        case 3: {
                            if (subType != 1) break;
                            type = 5;
                            break;
                        }
                        // At difficulty 4, subtype 0 becomes type 4 and subtype 1 type 5.
                        case 4: {
                            if (subType == 0) {
                                type = 4;
                            }
                            if (subType != 1) break;
                            type = 5;
                            break;
                        }
                    }
                    setType(cell, type);
                    setHitsLeft(cell, hitsForType(type));
                }
                return layoutCells;
            }
            // Mode 2 is the wave of four rows; subtype 0 bricks harden to type 4 at difficulties 2
            // and 3 and to type 5 at 4.
            case 2: {
                guardsLeft = 0;
                waveClock = 0;
                loadMapStream(Device.getResource(0x20003), 2, mapIndex, 0, 1);
                layoutCells = boards[mapIndex][2];
                initBossBoard(mapIndex, layoutCells);
                for (int i = 0; i < layoutCells; ++i) {
                    int type = 3;
                    Object[] cell = cells[i];
                    int subType = getSubType(cell);
                    if (subType == 2) {
                        ++guardsLeft;
                    }
                    switch (difficulty) {
                        case 2: 
                        case 3: {
                            if (subType != 0) break;
                            type = 4;
                            break;
                        }
                        case 4: {
                            if (subType != 0) break;
                            type = 5;
                            break;
                        }
                    }
                    setType(cell, type);
                    setHitsLeft(cell, hitsForType(type));
                }
                // The cells form four rows, so a row holds a quarter of them.
                waveColumns = layoutCells >> 2;
                // The top row sits (10 - height) rows down. Example: difficulty 1 gives 3 rows,
                // 1620 units.
                waveTop = (10 - heightTable[difficulty - 1]) * cellHeight;
                shiftCells(0, layoutCells, 0, waveTop - cellHeight);
                return layoutCells;
            }
            // Mode 6 keeps the map's types and counts every tile as a cell.
            case 6: {
                guardsLeft = 0;
                loadMapStream(Device.getResource(0x20003), 8, mapIndex, 0, 1);
                layoutCells = boards[mapIndex][1];
                initBossBoard(mapIndex, layoutCells);
                for (int i = 0; i < layoutCells; ++i) {
                    Object[] cell = cells[i];
                    int subType = getSubType(cell);
                    if (subType == 2) {
                        ++guardsLeft;
                    }
                }
                // One cooldown per cell, all starting at 0.
                cellCooldowns = new int[layoutCells];
                return layoutCells;
            }
        }
        return 0;
    }

    /**
     * Extra hits a brick of the type can take: 1 for type 4, 3 for type 5, none for others.
     */
    private static int hitsForType(int blockValue) {
        if (blockValue == 4) {
            return 1;
        }
        if (blockValue == 5) {
            return 3;
        }
        return 0;
    }

    private static boolean isLevelCleared() {
        if (guardsLeft <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Marks board as a boss board of count cells from index 0, with a rectangle of the whole field
     * (5137 is 20 by 17 cells).
     */
    private static void initBossBoard(final int board, final int count) {
        boards[board][0] = 1;
        boards[board][4] = 0;
        boards[board][7] = 0;
        boards[board][5] = 0;
        boards[board][6] = 0;
        boards[board][3] = 5137;
        boards[board][1] = count;
        boards[board][2] = count;
    }

    /**
     * Bounding box of the cells' current positions, including hidden ones; it starts from the
     * field's far corner.
     */
    private static void computeBounds(final int[] bounds, final int first, final int count) {
        int left = cellWidth * 20;
        int top = cellHeight * 17;
        int right = 0;
        int bottom = 0;
        for (int i = first; i < first + count; ++i) {
            final Object[] cell = cells[i];
            left = Math.min(left, ((int[])cell[1])[1]);
            top = Math.min(top, ((int[])cell[1])[2]);
            right = Math.max(right, ((int[])cell[1])[1] + getWidthSpan(cell));
            bottom = Math.max(bottom, ((int[])cell[1])[2] + getHeightSpan(cell));
        }
        bounds[3] = bottom - top;
        bounds[2] = right - left;
        bounds[0] = left;
        bounds[1] = top;
    }

    /**
     * Hidden cells keep their place.
     */
    private static void shiftCells(final int first, final int count, final int dx, final int dy) {
        for (int i = first; i < first + count; ++i) {
            if (isVisible(cells[i])) {
                final int x = ((int[])cells[i][1])[1] + dx;
                final int y = ((int[])cells[i][1])[2] + dy;
                ((int[])cells[i][1])[1] = x;
                ((int[])cells[i][1])[2] = y;
            }
        }
    }

    /**
     * Starts a move from the current position to the target; the duration is the approximate
     * distance over speed.
     */
    private static void startTween(final int[] tween, final int targetX, final int targetY, final int speed) {
        final int x = tween[4];
        final int y = tween[5];
        final int distX = Math.abs(x - targetX);
        final int distY = Math.abs(y - targetY);
        final int min = Math.min(distX, distY);
        // approximates the straight-line distance as max + 53/128 * min
        final int distance = Math.max(distX, distY) + ((min << 5) + (min << 4) + (min << 2) + min >> 7);
        tween[6] = 0;
        // A zero move gets duration 0, so the next stepTween reports it finished.
        if (distance == 0) {
            tween[7] = 0;
            tween[0] = (tween[2] = tween[4]);
            tween[1] = (tween[3] = tween[5]);
            return;
        }
        // Example: distances 300 and 400 give 400 + (300 * 53 >> 7) = 524 (the true length is
        // 500); at speed 400 that is 1310 ms.
        tween[7] = distance * 1000 / speed;
        tween[0] = tween[4];
        tween[1] = tween[5];
        tween[2] = targetX;
        tween[3] = targetY;
    }

    /**
     * Advances the tween 25 ms; the step argument is not used. Returns true once the target is
     * reached, with the position set exactly on it.
     */
    private static boolean stepTween(final int[] tween, final int step) {
        tween[6] += 25;
        if (tween[6] >= tween[7]) {
            tween[4] = tween[2];
            tween[5] = tween[3];
            return true;
        }
        // Each axis moves linearly from start to target, clamped so it never passes the target.
        for (int i = 0; i < 2; ++i) {
            final int fromIndex = (i == 0) ? 0 : 1;
            final int toIndex = (i == 0) ? 2 : 3;
            final int posIndex = (i == 0) ? 4 : 5;
            if (tween[fromIndex] < tween[toIndex]) {
                tween[posIndex] = tween[fromIndex] + (tween[toIndex] - tween[fromIndex]) * tween[6] / tween[7];
                tween[posIndex] = Math.min(tween[posIndex], tween[toIndex]);
            }
            else if (tween[fromIndex] > tween[toIndex]) {
                tween[posIndex] = tween[fromIndex] - (tween[fromIndex] - tween[toIndex]) * tween[6] / tween[7];
                tween[posIndex] = Math.max(tween[posIndex], tween[toIndex]);
            }
        }
        return false;
    }

    /**
     * A fresh cell with all flags clear, visible and at (0, 0).
     */
    public static void allocCell(final Object[] cell) {
        cell[0] = new boolean[2];
        cell[1] = new int[4];
    }

    public static void allocCellAt(final Object[] cell, final int packed) {
        cell[0] = new boolean[2];
        cell[1] = new int[4];
        ((int[])cell[1])[0] = (packed & 0xFFFFFC00);
        // The packed value gives flags in its upper 22 bits, column in bits 5 to 9 and row in bits
        // 0 to 4.
        setColumn(cell, (packed & 0x3E0) >> 5);
        setRow(cell, packed & 0x1F);
    }

    /**
     * Copies the source's values into new arrays, so the two cells change independently
     * afterwards.
     */
    public static void copyCell(final Object[] cell, final Object[] source) {
        cell[0] = new boolean[2];
        cell[1] = new int[4];
        ((int[])cell[1])[0] = ((int[])source[1])[0];
        ((int[])cell[1])[1] = ((int[])source[1])[1];
        ((int[])cell[1])[2] = ((int[])source[1])[2];
        ((boolean[])cell[0])[0] = ((boolean[])source[0])[0];
        ((int[])cell[1])[3] = ((int[])source[1])[3];
        ((boolean[])cell[0])[1] = ((boolean[])source[0])[1];
    }

    // the top bit of the packed flags marks a hidden cell
    public static final boolean isVisible(final Object[] cell) {
        return (((int[])cell[1])[0] >> 31 & 0x1) == 0;
    }

    /**
     * Packed flags: bit 31 hidden, 29 to 30 shape, 23 to 28 type, 20 to 22 subtype, 15 to 19 a
     * counter, 12 to 14 a field, 10 to 11 hits left.
     */
    public static final int getShape(final Object[] cell) {
        return ((int[])cell[1])[0] >> 29 & 0x3;
    }

    public static final int getType(final Object[] cell) {
        return ((int[])cell[1])[0] >> 23 & 0x3F;
    }

    public static final int getSubType(final Object[] cell) {
        return ((int[])cell[1])[0] >> 20 & 0x7;
    }

    /**
     * Reads bits 12 to 14, the field that setSide writes.
     */
    private static int getLayer(final Object[] cell) {
        return ((int[])cell[1])[0] >> 12 & 0x7;
    }

    /**
     * At most 3 extra hits fit in two bits.
     */
    public static final int getHitsLeft(final Object[] cell) {
        return ((int[])cell[1])[0] >> 10 & 0x3;
    }

    /**
     * Column and row come from the position, so a moving brick reports the cell it is over.
     */
    public static final int getColumn(final Object[] cell) {
        return ((int[])cell[1])[1] / cellWidth;
    }

    /**
     * Shape 0 takes no space, so hitTestPixel never finds it.
     */
    private static int getWidthSpan(final Object[] cell) {
        switch (getShape(cell)) {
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

    private static int getHeightSpan(final Object[] cell) {
        switch (getShape(cell)) {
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

    public static final int getRow(final Object[] cell) {
        return ((int[])cell[1])[2] / cellHeight;
    }

    public static final void setType(final Object[] cell, final int type) {
        ((int[])cell[1])[0] = ((((int[])cell[1])[0] & 0xE07FFFFF) | ((type & 0x3F) << 23));
    }

    public static final void setSubType(final Object[] cell, final int subType) {
        ((int[])cell[1])[0] = ((((int[])cell[1])[0] & 0xFF8FFFFF) | (subType & 0x7) << 20);
    }

    /**
     * Writes the 5-bit counter at bits 15 to 19 that update counts down.
     */
    private static void setLayer(final Object[] cell, final int layer) {
        ((int[])cell[1])[0] = ((((int[])cell[1])[0] & 0xFFF07FFF) | (layer & 0x1F) << 15);
    }

    /**
     * Writes the 3-bit field at bits 12 to 14 that getLayer reads.
     */
    private static void setSide(final Object[] cell, final int side) {
        ((int[])cell[1])[0] = ((((int[])cell[1])[0] & 0xFFFF8FFF) | (side & 0x7) << 12);
    }

    public static final void setHitsLeft(final Object[] cell, final int hitsLeft) {
        ((int[])cell[1])[0] = ((((int[])cell[1])[0] & 0xFFFFF3FF) | (hitsLeft & 0x3) << 10);
    }

    public static final void setColumn(final Object[] cell, final int column) {
        ((int[])cell[1])[1] = column * cellWidth;
    }

    public static final void setRow(final Object[] cell, final int row) {
        ((int[])cell[1])[2] = row * cellHeight;
    }

    /**
     * Setting the top bit hides the cell and makes the packed value negative.
     */
    private static void hide(final Object[] cell) {
        ((int[])cell[1])[0] |= -2147483648;
    }

    private static void show(final Object[] cell) {
        ((int[])cell[1])[0] &= Integer.MAX_VALUE;
    }

    /**
     * Packs a visible brick; types 4 and 5 start with 1 and 3 extra hits. It also snaps the
     * position to the grid and clears the moving flags.
     */
    public static final void configure(final Object[] cell, final int shape, final int type, final int subType, final int unused, final int column, final int row) {
        int hitsLeft = 0;
        switch (type) {
            case 3: {
                hitsLeft = 0;
                break;
            }
            case 4: {
                hitsLeft = 1;
                break;
            }
            case 5: {
                hitsLeft = 3;
                break;
            }
        }
        ((int[])cell[1])[0] = (0x0 | (shape & 0x3) << 29 | (type & 0x3F) << 23 | (subType & 0x7) << 20 | (hitsLeft & 0x3) << 10);
        setColumn(cell, column);
        setRow(cell, row);
        ((boolean[])cell[0])[0] = false;
        ((int[])cell[1])[3] = 0;
        ((boolean[])cell[0])[1] = false;
    }

    /**
     * Dialog slots: [0] the pressed result (-1 none), [1] mode, [2] kind, [3] reveal clock, [4]
     * pause after a line, [5] cursor clock, [6] characters shown, [7] current line, [8] phase, [9]
     * phase clock.
     */
    public static void allocDialog(final Object[] dialog) {
        dialog[0] = new int[10];
    }

    public static void loadHud() {
        Hud.init();
    }

    public static final void releaseDialog(final Object[] dialog) {
        dialog[1] = null;
        Hud.release();
    }

    /**
     * Sets the commands and the text for mode and kind, wraps the text to the screen width less
     * 16, and starts the intro phase.
     */
    public static final void openDialog(final Object[] dialog, final int kind, final int mode) {
        ((int[])dialog[0])[1] = mode;
        ((int[])dialog[0])[2] = kind;
        // Modes 1 and 2 with kinds 1 or 3 get command 15, and the rest 14; kind 1 adds 13, and
        // kind 3 in those modes adds 37.
        if ((mode == 2 || mode == 1) && (kind == 3 || kind == 1)) {
            Device.addCommand(15, 0);
        }
        else {
            Device.addCommand(14, 0);
        }
        if (kind == 1) {
            Device.addCommand(13, 0);
        }
        else if ((mode == 2 || mode == 1) && kind == 3) {
            Device.addCommand(37, 0);
        }
        String text = "";
        switch (((int[])dialog[0])[1]) {
            case 1: {
                if (((int[])dialog[0])[2] == 0) {
                    text = Device.getText(141);
                    break;
                }
                // A mode 1 result draws the next boss layout and reports the rating change.
                // Example: from 120 to 135 shows "+15".
                if (((int[])dialog[0])[2] == 1) {
                    nextLayoutType = randomPositive() % 6;
                    final int praise = randomPositive() % praiseIds.length;
                    final String template = new StringBuffer().append(Device.getText(praiseIds[praise])).append("\\n").append(Device.getText(142)).toString();
                    final int ratingChange = playerRating - reportedRating;
                    reportedRating = playerRating;
                    text = Device.format(template, new String[] { formatNumber(bricksThisGame), formatNumber(currentScore), new StringBuffer().append((ratingChange >= 0) ? "+" : "-").append(Math.abs(ratingChange)).toString(), GameView.getMessage(nextLayoutType), Integer.toString(careerLevel / 5 + 1), Integer.toString(careerLevel + 1) });
                    break;
                }
                // Kind 3 also draws the next layout but shows no rating change.
                if (((int[])dialog[0])[2] == 3) {
                    nextLayoutType = randomPositive() % 6;
                    final String template = Device.getText(144);
                    reportedRating = playerRating;
                    text = Device.format(template, new String[] { formatNumber(bricksThisGame), formatNumber(currentScore), GameView.getMessage(nextLayoutType), Integer.toString(careerLevel / 5 + 1), Integer.toString(careerLevel + 1) });
                    break;
                }
                if (((int[])dialog[0])[2] == 2) {
                    final int encouragement = randomPositive() % encouragementIds.length;
                    text = Device.format(new StringBuffer().append(Device.getText(encouragementIds[encouragement])).append("\\n").append(Device.getText(143)).toString(), new String[] { formatNumber(bricksThisGame), formatNumber(currentScore) });
                    break;
                }
                break;
            }
            // Mode 2 texts report the stage, the wall counted from 1 and the score.
            case 2: {
                if (((int[])dialog[0])[2] == 0) {
                    text = Device.format(Device.getText(145), new String[] { Integer.toString(5) });
                    break;
                }
                if (((int[])dialog[0])[2] == 2) {
                    final int encouragement = randomPositive() % encouragementIds.length;
                    text = Device.format(new StringBuffer().append(Device.getText(encouragementIds[encouragement])).append("\\n").append(Device.getText(146)).toString(), new String[] { Integer.toString(DCWall3D.currentStage), Integer.toString(marathonWall + 1), formatNumber(currentScore) });
                    break;
                }
                if (((int[])dialog[0])[2] == 1) {
                    text = Device.format(Device.getText(150), new String[] { Integer.toString(DCWall3D.currentStage) });
                    break;
                }
                if (((int[])dialog[0])[2] == 4) {
                    text = Device.getText(147);
                    break;
                }
                if (((int[])dialog[0])[2] == 5) {
                    text = Device.format(Device.getText(148), new String[] { formatNumber(currentScore) });
                    break;
                }
                if (((int[])dialog[0])[2] == 3) {
                    text = Device.format(Device.getText(149), new String[] { Integer.toString(marathonWall + 1), formatNumber(currentScore), Integer.toString(DCWall3D.currentStage) });
                    break;
                }
                break;
            }
            case 3: {
                if (((int[])dialog[0])[2] == 0) {
                    // The start seconds match the quarters resetGame gives, divided by 4.
                    final int[] difficultyNameIds = { 327, 328, 329, 330 };
                    final int[] startSeconds = { 100, 100, 140, 150 };
                    text = Device.format(Device.getText(151), new String[] { Integer.toString(startSeconds[difficulty - 1]), Device.getText(difficultyNameIds[difficulty - 1]) });
                    break;
                }
                if (((int[])dialog[0])[2] == 2) {
                    final int encouragement = randomPositive() % encouragementIds.length;
                    // timeEarned >> 2 turns quarters into seconds.
                    text = Device.format(new StringBuffer().append(Device.getText(encouragementIds[encouragement])).append("\\n").append(Device.getText(152)).toString(), new String[] { Integer.toString(timeAttackWall + 1), Integer.toString(timeEarned >> 2), Integer.toString(elapsedMillis / 1000) });
                    break;
                }
                break;
            }
        }
        ((int[])dialog[0])[6] = (((int[])dialog[0])[7] = 0);
        dialog[1] = Controller.wrapText(text, DCWall3D.font, screenWidth - 16);
        Hud.layoutText(((String[])dialog[1])[0]);
        // The Hud mode follows the kind; kind 1 picks one of four at random.
        switch (((int[])dialog[0])[2]) {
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
        ((int[])dialog[0])[3] = 0;
        ((int[])dialog[0])[4] = 0;
        ((int[])dialog[0])[5] = 0;
        ((int[])dialog[0])[9] = (((int[])dialog[0])[8] = 0);
        ((int[])dialog[0])[0] = -1;
    }

    /**
     * Advances the dialog and returns the transition the pressed key asks for, or -1; the key
     * result is cleared on every call, so a press counts once.
     */
    public static final int updateDialog(final Object[] dialog, final int delta) {
        ((int[])dialog[0])[9] += delta;
        switch (((int[])dialog[0])[8]) {
            case 0: {
                // The intro lasts 500 ms before the text starts.
                if (((int[])dialog[0])[9] >= 500) {
                    ((int[])dialog[0])[8] = 1;
                    ((int[])dialog[0])[9] = 0;
                    break;
                }
                break;
            }
            case 1: {
                ((int[])dialog[0])[3] += delta;
                ((int[])dialog[0])[5] += delta;
                GameView.advanceMenuBanks(delta);
                // After the last line the Hud changes mode and the dialog finishes.
                if (((int[])dialog[0])[7] >= ((String[])dialog[1]).length) {
                    if (((int[])dialog[0])[2] == 5) {
                        if (Hud.mode != 5) {
                            Hud.setMode(5);
                        }
                    }
                    else if (Hud.mode != 0) {
                        Hud.setMode(0);
                    }
                    DCWall3D.finishDialog();
                }
                else if (((int[])dialog[0])[6] >= ((String[])dialog[1])[((int[])dialog[0])[7]].length()) {
                    ((int[])dialog[0])[4] += delta;
                    // A fully shown line waits 700 ms before the next one starts.
                    if (((int[])dialog[0])[4] >= 700) {
                        ((int[])dialog[0])[4] = 0;
                        ((int[])dialog[0])[3] = 0;
                        ((int[])dialog[0])[6] = 0;
                        ++((int[])dialog[0])[7];
                        if (((int[])dialog[0])[7] < ((String[])dialog[1]).length) {
                            Hud.layoutText(((String[])dialog[1])[((int[])dialog[0])[7]]);
                        }
                    }
                }
                else {
                    // reveal one character for every 40 ms of elapsed time
                    while (((int[])dialog[0])[3] > 0) {
                        ((int[])dialog[0])[3] -= 40;
                        ++((int[])dialog[0])[6];
                    }
                }
                Hud.advance(delta);
                break;
            }
        }
        // Result 3 gives 6; result 1 on kinds 2 and 5 gives 4.
        int transition = -1;
        if (((int[])dialog[0])[0] == 3) {
            transition = 6;
        }
        else if (((int[])dialog[0])[0] == 1) {
            switch (((int[])dialog[0])[2]) {
                case 2:
                case 5: {
                    transition = 4;
                    break;
                }
            }
        }
        // Mode and kind choices: e.g. mode 1 kind 3 gives 10 on result 1 and 9 on result 2, and
        // mode 3 gives 11 on result 1.
        if (transition == -1) {
            if (((int[])dialog[0])[1] == 1) {
                if (((int[])dialog[0])[2] == 3) {
                    if (((int[])dialog[0])[0] == 1) {
                        transition = 10;
                    }
                    else if (((int[])dialog[0])[0] == 2) {
                        transition = 9;
                    }
                }
                else if (((int[])dialog[0])[2] == 0) {
                    if (((int[])dialog[0])[0] == 1) {
                        transition = 9;
                    }
                }
            }
            else if (((int[])dialog[0])[1] == 3) {
                if (((int[])dialog[0])[0] == 1) {
                    transition = 11;
                }
            }
            else if (((int[])dialog[0])[1] == 2) {
                if (((int[])dialog[0])[2] == 3 || ((int[])dialog[0])[2] == 1) {
                    if (((int[])dialog[0])[0] == 1) {
                        transition = 8;
                    }
                    else if (((int[])dialog[0])[0] == 2) {
                        transition = 7;
                    }
                }
                else if (((int[])dialog[0])[2] == 0) {
                    if (((int[])dialog[0])[0] == 1) {
                        transition = 7;
                    }
                }
            }
        }
        // Any other result 1 on kinds 0, 1, 3 or 4 gives 5.
        if (transition == -1) {
            if (((int[])dialog[0])[0] == 1) {
                switch (((int[])dialog[0])[2]) {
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
        ((int[])dialog[0])[0] = -1;
        return transition;
    }

    public static final void drawDialog(final Object[] dialog, final Graphics graphics) {
        switch (((int[])dialog[0])[8]) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                // The intro grows from a dot to a line across half the width, then a band a
                // quarter high, then the full screen.
                if (((int[])dialog[0])[9] < 200) {
                    graphics.drawLine(screenWidth >> 1, screenHeight >> 1, screenWidth >> 1, screenHeight >> 1);
                    break;
                }
                if (((int[])dialog[0])[9] < 300 && ((int[])dialog[0])[9] >= 200) {
                    graphics.drawLine(screenWidth >> 2, screenHeight >> 1, screenWidth * 3 >> 2, screenHeight >> 1);
                    break;
                }
                if (((int[])dialog[0])[9] < 400 && ((int[])dialog[0])[9] >= 300) {
                    graphics.fillRect(0, screenHeight * 3 >> 3, screenWidth, screenHeight >> 2);
                    break;
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            }
            case 1: {
                GameView.drawCenteredImage(graphics, DCWall3D.backgroundImage);
                Renderer3D.beginFrame(graphics);
                Hud.render(graphics);
                Renderer3D.endFrame(graphics);
                // Earlier lines are drawn first, then the line being typed.
                drawText(dialog, graphics, false);
                drawText(dialog, graphics, true);
                break;
            }
        }
    }

    /**
     * Fire or commands 1, 14 and 15 give result 1; command 13 gives 3 and 37 gives 2.
     */
    public static final void onDialogKey(final Object[] dialog, final int key, final int type) {
        if (type == 0 && Device.getGameKey(key) == 53) {
            ((int[])dialog[0])[0] = 1;
        }
        if (type == 3) {
            if (key == 1 || key == 14 || key == 15) {
                ((int[])dialog[0])[0] = 1;
            }
            else if (key == 13) {
                ((int[])dialog[0])[0] = 3;
            }
            else if (key == 37) {
                ((int[])dialog[0])[0] = 2;
            }
        }
    }

    public static void reportStats() {
        // Cheat games put nothing in the tables; table 0 takes the bricks, 2 the career score, 1
        // the marathon score, 3 the mode 3 seconds.
        if (!cheatMode) {
            final int bricks = normalBricksDestroyed + silverBricksDestroyed + goldBricksDestroyed + steelBricksDestroyed;
            ScoreTable.insertScore(0, new int[] { bricks }, null);
            if (gameMode == 1) {
                ScoreTable.insertScore(2, new int[] { currentScore }, null);
            }
            else if (gameMode == 2) {
                ScoreTable.insertScore(1, new int[] { currentScore }, null);
            }
            else if (gameMode == 3) {
                ScoreTable.insertScore(3, new int[] { elapsedMillis / 1000 }, null);
            }
        }
        // The career save keeps the score only when the game left saved stats; otherwise score and
        // bricks drop to 0.
        if (gameMode == 1) {
            if (hasSavedStats) {
                savedCareerScore = currentScore;
                savedCareerLives = livesLeft;
                savedCareerBricks = bricksThisGame;
            }
            else {
                savedCareerScore = 0;
                savedCareerBricks = 0;
            }
        }
    }

    private static void drawText(final Object[] dialog, final Graphics graphics, final boolean currentOnly) {
        // The line height is rounded down to an even number.
        final int lineHeight = DCWall3D.font.getHeight() >> 1 << 1;
        int y = (screenHeight >> 1) + lineHeight;
        // Lines go upwards from the middle: the current line sits at the centre and earlier lines
        // above it, until the top is reached.
        for (int line = Math.min(((int[])dialog[0])[7], ((String[])dialog[1]).length - 1); line >= 0 && (y -= lineHeight) >= 0; --line) {
            if ((currentOnly && line != ((int[])dialog[0])[7]) || (!currentOnly && line == ((int[])dialog[0])[7])) {
                continue;
            }
            // Earlier lines show in full; the current one up to the characters revealed.
            final int revealed = Math.min((((int[])dialog[0])[7] != line) ? ((String[])dialog[1])[line].length() : ((int[])dialog[0])[6], ((String[])dialog[1])[line].length());
            final String visible = ((String[])dialog[1])[line].substring(0, revealed);
            DCWall3D.font.drawString(graphics, visible, 8, y, 20);
            // The cursor follows the current line, shown for 100 ms of every 200.
            if (((int[])dialog[0])[7] != line || ((int[])dialog[0])[5] % 200 >= 100) {
                continue;
            }
            DCWall3D.font.drawString(graphics, "_", 8 + DCWall3D.font.stringWidth(visible), y, 20);
        }
    }

    /**
     * Bomb fuse in ms; the blast comes when it drops to 800 or below.
     */
    public static int blastTimer;
    /**
     * Ms left of the giant ball, which breaks what its rim touches.
     */
    public static int frenzyTimer;
    /**
     * Ms the guns have run, timing their volleys.
     */
    public static int launchTimer;
    public static boolean loading;
    public static boolean suspended;
    /**
     * Contact buffer reused by moveBall for each findContact call.
     */
    private static int[] contact = new int[8];

    // One 25 ms step of everything that moves: the round and phase changes, the paddles, balls, pickups, shots,
    // debris and the effect timers.
    private static void updatePlay(int delta) {
        playTime += delta;
        Timing.clock += delta;
        // delta is 25 on every call from update.
        switch (gameState) {
            case 1:
                // a new round: the walls of the round (mode 2: the wall of the level), then the intro; a restart goes
                // back to the score the round began with
                resetGame();
                roundScore = currentScore;
                applyDifficulty();
                if (gameMode == 2) {
                    loadLevel(marathonWall);
                }
                // initRound leaves state 3, so play starts when a board is entered.
                initRound();
                queueEvent(40, 3, 0);
                return;
            case 4:
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
                // Each timed state does its entry work on its first step, while phaseElapsed is
                // still 0.
                if (phaseElapsed == 0 && gameState == 11) {
                    queueEvent(40, 11, 0);
                    checkAchievements(-1);
                } else if (phaseElapsed == 0 && gameState == 7) {
                    checkAchievements(10);
                } else if (phaseElapsed == 0 && gameState == 9) {
                    // game over: what it reaches pops up before the result (the time-left one only for a cleared wall)
                    gameFinished = true;
                    checkAchievements(-1);
                    gameFinished = false;
                }
                // Example: state 7 lasts 1000 ms, 40 steps, then endPhase runs.
                if ((phaseElapsed += delta) >= phaseDuration) {
                    endPhase();
                }
                return;
            case 14:
            case 15:
            case 16:
            case 17:
                // A transition lasts 1000 ms: 14 goes up a board, 15 down, 16 to the bonus board 5
                // and 17 back.
                if ((transitionTime += delta) >= 1000) {
                    switch (gameState) {
                        case 14:
                            if (gameMode == 3) {
                                timeAttackWall++;
                                applyDifficulty();
                            }
                            exitsTaken++;
                            goToBoard(currentBoard + 1, 1);
                            break;
                        case 15:
                            goToBoard(currentBoard - 1, 2);
                            break;
                        case 16:
                            boardBeforeBonus = currentBoard;
                            goToBoard(5, 4);
                            break;
                        default:
                            goToBoard(boardBeforeBonus, 0);
                            break;
                    }
                }
                return;
            default:
                return;
        }

        showTip(0);
        if (gameMode == 3) {
            showTip(8);
        }
        if (levelKind == 1) {
            showTip(4);
        } else if (levelKind == 3) {
            showTip(5);
        } else if (gameMode != 2) {
            showTip(2);
        }
        if (hasSpecialTiles) {
            showTip(6);
        }

        // effect timers
        if (slowBallTimer > 0 && (slowBallTimer = Math.max(0, slowBallTimer - delta)) == 0) {
            slowBallOn = false;
            ballSpeedLevel = 8;
            setBallSpeed();
        }
        // Each timed effect ends when its timer reaches exactly 0 on this step, and the end work
        // runs once.
        if (fastBallTimer > 0 && (fastBallTimer = Math.max(0, fastBallTimer - delta)) == 0) {
            ballSpeedLevel = 8;
            setBallSpeed();
        }
        if (catchTimer > 0 && (catchTimer = Math.max(0, catchTimer - delta)) == 0) {
            catchOn = false;
        }
        if (laserTimer > 0 && (laserTimer = Math.max(0, laserTimer - delta)) == 0) {
            stopLaser();
        }
        if (expandTimer > 0 && (expandTimer = Math.max(0, expandTimer - delta)) == 0) {
            resetPaddleWidth();
        }
        if (magnetTimer > 0 && (magnetTimer = Math.max(0, magnetTimer - delta)) == 0) {
            stopMagnet();
        }
        if (chainTimer > 0 && (chainTimer = Math.max(0, chainTimer - delta)) == 0) {
            chainInProgress = false;
            clearChainMarks();
        }
        if (blastTimer > 0) {
            int before = blastTimer;
            blastTimer = Math.max(0, blastTimer - delta);
            // The fuse crosses 800 once, so the blast happens once per bomb.
            if (before > 800 && blastTimer <= 800) {
                // the bomb goes off at the lead ball
                int[] ball = ballStates[getLeadBall()];
                // every cell around it takes a hit (hitBricksAround only hits its centre cell, where the ball is)
                for (int dy = -2; dy <= 2; dy++) {
                    // 25 cells around the lead ball take a hit.
                    for (int dx = -2; dx <= 2; dx++) {
                        hitBricksAround(ball[4] / cellWidth + dx, ball[5] / cellHeight + dy, 0, true);
                    }
                }
                GameView.shakeAmount = 800;
                for (int i = 0; i < 8; i++) {
                    int[] piece = debrisStates[nextParticleSlot];
                    nextParticleSlot = (nextParticleSlot + 1) % debrisStates.length;
                    piece[0] = ball[4];
                    piece[1] = ball[5];
                    // Eight fragments spread at angles 0, 64 ... 448, every eighth of a turn, at
                    // 4096 * 3 / 16 = 768 units per second.
                    piece[2] = sineAt(i << 6) * 3 >> 4;
                    piece[5] = cosineAt(i << 6) * 3 >> 4;
                    piece[3] = 1;
                    piece[4] = 0;
                    piece[6] = 200 + randomPositive() % 400;
                }
            }
        }
        // When the power ball ends, only ball 0 keeps the effect, and only if upgrade 11 is owned.
        if (powerBallTimer > 0 && (powerBallTimer = Math.max(0, powerBallTimer - delta)) == 0) {
            for (int i = 0; i < 3; i++) {
                ballPowered[i] = i == 0 && upgradeOwned[11];
            }
        }
        if (frenzyTimer > 0 && (frenzyTimer = Math.max(0, frenzyTimer - delta)) == 0) {
            stopGiantBall();
        }
        if (shuffleTimer > 0 && (shuffleTimer = Math.max(0, shuffleTimer - delta)) == 0) {
            shuffleOn = false;
        }
        if (multiplierTimer > 0 && (multiplierTimer = Math.max(0, multiplierTimer - delta)) == 0) {
            scoreMultiplier = 1;
        }
        if (gunsTetherTimer > 0 && (gunsTetherTimer = Math.max(0, gunsTetherTimer - delta)) == 0) {
            stopGunsAndTether();
        }
        boardHiddenTimer = Math.max(0, boardHiddenTimer - delta);
        fireballTimer = Math.max(0, fireballTimer - delta);
        jumpTimer = Math.max(0, jumpTimer - delta);
        spinTimer = Math.max(0, spinTimer - delta);
        slowPaddleTimer = Math.max(0, slowPaddleTimer - delta);
        blastBallTimer = Math.max(0, blastBallTimer - delta);
        reverseTimer = Math.max(0, reverseTimer - delta);
        noDamageTimer = Math.max(0, noDamageTimer - delta);
        oneHitTimer = Math.max(0, oneHitTimer - delta);
        // One brick left starts 4 s of slow motion once; markIndex at 0 or above blocks a restart.
        if (bricksLeft == 1 && Timing.markIndex < 0) {
            // the last brick: a few seconds of slow motion with the camera on it
            Timing.markIndex = 0;
            Timing.mark = Timing.clock + 4000;
        }

        // mode 3: the clock runs down a quarter second every 250 ms; the time bonuses and penalties go onto it
        if (gameMode == 3) {
            // Example: 10 quarters left and a pending -60 give max(0, -50) = 0, so the game ends.
            quartersLeft = Math.max(0, quartersLeft + pendingTime);
            pendingTime = 0;
            if (quarterTick && quartersLeft > 0) {
                quartersLeft--;
            }
            if (quartersLeft == 0) {
                // the time is up: game over, with no ball lost
                gameState = 9;
                phaseDuration = 2000;
                phaseElapsed = 0;
                return;
            }
        }

        // the paddles, while left ('4') or right ('6') is held, within the field
        int dir = (rightHeld ? 1 : 0) - (leftHeld ? 1 : 0);
        // Reverse swaps the direction of both paddles.
        if (reverseTimer > 0) {
            dir = -dir;
        }
        for (int p = 0; p < 2; p++) {
            int[] paddle = paddleStates[p];
            if (paddle[1] != 0) {
                // Example: 7200 units per second over 25 ms move 180; slow paddle halves it to 90.
                int speed = slowPaddleTimer > 0 ? paddle[6] / 2 : paddle[6];
                // x stays between 0 and 7200 less the paddle's width, e.g. 5820 for 1380.
                paddle[4] = Math.max(0, Math.min(20 * cellWidth - paddle[14], paddle[4] + dir * speed * delta / 1000));
            }
        }

        // the balls: a waiting ball rides on the paddle until fire ('5') launches it
        int[] paddle = paddleStates[0];
        // Balls move only in state 4; a contact that changes the state stops the loop for the
        // rest.
        for (int i = 0; i < 3 && gameState == 4; i++) {
            int[] ball = ballStates[i];
            if (ball[1] == 18) {
                ball[4] = paddle[4] + paddle[14] / 2 + ball[8];
                ball[5] = paddle[5] - cellHeight / 4;
                if (firePressed) {
                    // A centred ball gives 128 (straight up); the held direction, or right when
                    // none, tilts it by 20, e.g. 108, up and to the right.
                    int angle = paddleAngle(ball[4] - paddle[4], paddle[14]) - (dir != 0 ? dir : 1) * 20;
                    // Example: 4320 * 8 / 8 = 4320 units per second.
                    int speed = roundBallSpeed * ballSpeedLevel / 8;
                    ball[1] = 1;
                    // Up is negative y, hence the minus on the sine.
                    ball[6] = cosineAt(angle) * speed >> 12;
                    ball[7] = -sineAt(angle) * speed >> 12;
                    playSound(0);
                }
            } else if (ball[1] != 0) {
                moveBall(i, delta);
            }
            ballPositions[i][0] = ball[4];
            ballPositions[i][1] = ball[5];
        }
        // A state change during the ball moves ends the step here.
        if (gameState != 4) {
            return;
        }

        // the pickups fall; the paddle catches them
        for (int slot = 0; slot < pickupLimit; slot++) {
            int[] pickup = pickups[slot];
            if (pickup[1] != 0) {
                if (magnetTimer > 0) {
                    // The magnet pulls a pickup sideways by 25/500, a twentieth of its gap to the
                    // paddle centre per step.
                    pickup[4] += (paddle[4] + paddle[14] / 2 - pickup[4]) * delta / 500;
                }
                // Example: 1620 units per second fall 40 per step.
                pickup[5] += pickup[7] * delta / 1000;
                if (intersectsRect(pickup, true, 0, paddle[4], paddle[5] - paddle[15] / 2, paddle[14], paddle[15])) {
                    pickup[1] = 0;
                    pickupsCaught++;
                    // The kind rides in the bits above 8 of event 10.
                    queueEvent(10 | pickup[2] << 8, 0, 0);
                    playSound(3);
                    applyPickup(pickup[2]);
                    showTip(1);
                } else if (pickup[5] > 17 * cellHeight) {
                    // A missed pickup disappears below row 17.
                    pickup[1] = 0;
                }
            }
        }

        // laser: a beam from the paddle's centre to the first brick above it, which it hits every 300 ms
        if (laserTimer > 0) {
            int[] laser = laserStates[0];
            int x = paddle[4] + paddle[14] / 2;
            int y = paddle[5] - cellHeight / 2;
            int hit = 0;
            // The beam climbs half a cell at a time until it meets a brick or leaves the top.
            while (y > 0 && ((hit = hitTestPixel(x, y)) & 0xffff) <= 4) {
                y -= cellHeight / 2;
            }
            laser[0] = 1;
            laser[2] = paddle[5];
            laser[3] = Math.max(0, y);
            // The laser hits every 300 ms with source 2.
            if ((laser[4] += delta) >= 300) {
                laser[4] = 0;
                if ((hit & 0xffff) > 4) {
                    hitBrick(hit & 0xffff, hit >> 16 & 0xffff, 2, false);
                }
            }
        }
        // magnet: a ring at the paddle draws the pickups to it
        if (magnetTimer > 0) {
            ringStates[0][0] = 1;
            ringStates[0][1] = paddle[4] + paddle[14] / 2;
            ringStates[0][2] = paddle[5];
            ringStates[0][6] = 1;
        }
        // tether: the lead ball is held by a chain and bounces off the floor
        if (tetherOn) {
            tetherStates[0][0] = 1;
            tetherStates[0][1] = ballStates[getLeadBall()][4];
            tetherStates[0][3] = ballStates[getLeadBall()][5];
        }
        // guns: launchers at the paddle's ends fire two shots every 400 ms
        if (gunsOn) {
            launchTimer += delta;
            // A volley needs more than 900 ms and falls once in each 400 ms window; with 25 ms
            // steps the first comes at 1300.
            if (launchTimer > 900 && (launchTimer - 900) % 400 < delta) {
                for (int side = 0; side < 2; side++) {
                    for (int i = 0; i < shotStates.length; i++) {
                        if (shotStates[i][3] != 1) {
                            // Side 0 fires from the left end at angle 176, side 1 from the right
                            // at 80; each takes the first free shot slot.
                            shotStates[i][0] = paddle[4] + side * paddle[14];
                            shotStates[i][1] = paddle[5] - cellHeight / 4;
                            shotStates[i][2] = getLaunchAngle(side);
                            shotStates[i][3] = 1;
                            break;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < shotStates.length; i++) {
            int[] shot = shotStates[i];
            if (shot[3] == 1) {
                // Shots travel 9 units per ms along their angle, 225 per step.
                shot[0] += cosineAt(shot[2]) * 9 * delta >> 12;
                shot[1] -= sineAt(shot[2]) * 9 * delta >> 12;
                int hit = hitTestPixel(shot[0], shot[1]);
                if ((hit & 0xffff) > 4) {
                    shot[3] = 0;
                    hitBrick(hit & 0xffff, hit >> 16 & 0xffff, 2, false);
                } else if (hit != 0) {
                    // Shots that leave the field end there.
                    shot[3] = 0;
                }
            }
        }
        for (int i = 0; i < debrisStates.length; i++) {
            int[] piece = debrisStates[i];
            // Debris lives until its age reaches 400, growing 2 per step, so 200 steps or 5 s.
            if (piece[3] == 1 && (piece[4] += delta / 10) < 400) {
                piece[0] += piece[2] * delta / 1000;
                piece[1] += piece[5] * delta / 1000;
            } else {
                piece[3] = 0;
            }
        }
    }

    // Moves a flying ball one step: off the paddles at the angle their hit point gives, off the walls and bricks
    // (which the brick code then hits), or out of the field.
    private static void moveBall(int index, int delta) {
        int[] ball = ballStates[index];
        // Slow motion halves the ball's movement.
        int slow = Timing.getTime(true) - Timing.getTime(false) > 0.0F ? 2 : 1;
        int x = ball[4];
        int y = ball[5];
        // Example: vx 2160 over 25 ms moves 54 units, or 27 in slow motion.
        int ex = x + ball[6] * delta / (1000 * slow);
        int ey = y + ball[7] * delta / (1000 * slow);
        for (int p = 0; p < 2; p++) {
            int[] paddle = paddleStates[p];
            // Paddle 0 bounces on a line a quarter cell above it and paddle 1 a quarter cell
            // below; each catches only a ball moving towards it.
            int line = p == 0 ? paddle[5] - cellHeight / 4 : paddle[5] + cellHeight / 4;
            int side = p == 0 ? 1 : -1;
            // Axes are swapped so the call tests a crossing of the horizontal line within the
            // paddle widened by the ball's radius; ey + side makes a path ending on the line
            // count.
            if (paddle[1] != 0 && ball[7] * side > 0
                    && crossesVerticalLine(y, x, ey + side, ex, line, paddle[4] - ball[13], paddle[4] + paddle[14] + ball[13])) {
                int hitX = x + (ex - x) * (line - y) / (ey - y);
                int along = Math.max(0, Math.min(paddle[14], hitX - paddle[4]));
                int angle = paddleAngle(along, paddle[14]);
                // The top paddle mirrors the angle, e.g. 108 becomes 404, heading down.
                if (p == 1) {
                    angle = 512 - angle;
                }
                // The bounce keeps the ball's speed and only turns it.
                int speed = sqrt(ball[6] * ball[6] + ball[7] * ball[7]);
                ball[4] = hitX;
                ball[5] = line - side;
                ball[6] = cosineAt(angle) * speed >> 12;
                ball[7] = -sineAt(angle) * speed >> 12;
                queueEvent(12, 0, p);
                playSound(0);
                // Catch holds the ball on paddle 0 at its offset from the centre.
                if (catchOn && p == 0) {
                    ball[1] = 18;
                    ball[8] = hitX - paddle[4] - paddle[14] / 2;
                }
                return;
            }
        }
        if (!findContact(contact, x, y, ex, ey, true)) {
            ball[4] = ex;
            ball[5] = ey;
            if (frenzyTimer > 0) {
                // the giant ball also breaks what its rim touches
                for (int i = 0; i < 4; i++) {
                    // The four rim points left, right, top and bottom, one radius out, are tested.
                    int hit = hitTestPixel(ex + (i == 0 ? -ball[13] : i == 1 ? ball[13] : 0),
                            ey + (i == 2 ? -ball[13] : i == 3 ? ball[13] : 0));
                    if ((hit & 0xffff) > 4) {
                        hitBrick(hit & 0xffff, hit >> 16 & 0xffff, 0, false);
                    }
                }
            }
            return;
        }
        int code = contact[7] & 0xffff;
        int brick = contact[7] >> 16 & 0xffff;
        ball[4] = contact[1];
        ball[5] = contact[2];
        // With the tether on, the floor contact is not handed on, so the ball bounces instead of
        // being lost.
        if (code != 4 || !tetherOn) {
            ball[23] = contact[7];
            handleBallContact(index);
            // A powered ball hits the brick a second time.
            if (code > 4 && powerBallTimer > 0 && ballPowered[index] && isVisible(cells[brick]) && getType(cells[brick]) != 2) {
                hitBrick(code, brick, 0, false);
            }
        }
        // A lost ball or a board change ends the move here.
        if (ball[1] == 0 || gameState >= 14) {
            return;
        }
        if (code > 4 && fireballTimer > 0 && !isVisible(cells[brick])) {
            // the fireball goes through what it breaks
            ball[4] = ex;
            ball[5] = ey;
            return;
        }
        // Reflection v - 2(v·n)n, only when moving into the surface. Example: v (0, 500) at the
        // floor, normal (0, -360): d = -500 and vy becomes -500.
        int d = dot(ball[6], ball[7], contact[3], contact[4]);
        if (d < 0) {
            ball[6] -= 2 * d * contact[3] / speedUnit;
            ball[7] -= 2 * d * contact[4] / speedUnit;
        }
    }

    // The angle a ball leaves a paddle of the width at, along pixels from its left end: from getLaunchAngle(0) at
    // the left end to getLaunchAngle(1) at the right.
    private static int paddleAngle(int along, int width) {
        // Example: width 1380, along 690 gives 176 - 96 * 690 / 1380 = 128.
        return getLaunchAngle(0) + (getLaunchAngle(1) - getLaunchAngle(0)) * along / width;
    }

    // Sets every ball's speed to the round's speed times the speed level (ballSpeedLevel, 8 = normal).
    private static void setBallSpeed() {
        for (int i = 0; i < 3; i++) {
            int[] ball = ballStates[i];
            int speed = sqrt(ball[6] * ball[6] + ball[7] * ball[7]);
            // Balls at rest keep their zero speed.
            if (speed > 0) {
                // Example: v (300, -400) has speed 500; slow gives 4320 * 5 / 8 = 2700, so (1620,
                // -2160).
                int target = roundBallSpeed * ballSpeedLevel / 8;
                ball[6] = ball[6] * target / speed;
                ball[7] = ball[7] * target / speed;
            }
        }
    }

    // The end of a timed phase (phaseDuration ms).
    private static void endPhase() {
        switch (gameState) {
            case 5:
                // the new board is in place
                gameState = 4;
                phaseDuration = 0;
                if (entranceStyle != 4) {
                    entranceStyle = 0;
                }
                break;
            case 7:
                // a life lost: the balls and paddles come back, the effects are gone
                resetEffects(true, false, false);
                resetPaddlesAndBalls(false);
                // If the exits are open the second paddle comes back too.
                if (exitMode == 2) {
                    activateSecondPaddle();
                }
                showTip(7);
                gameState = 4;
                phaseDuration = 0;
                break;
            case 9:
                // game over
                queueEvent(40, 7, 0);
                gameFinished = true;
                gameState = 0;
                break;
            case 11:
                // the board is cleared: back to play (4) or the level is over (8)
                gameState = queuedState;
                phaseDuration = queuedDuration;
                phaseElapsed = 0;
                break;
            case 12:
                gameState = 17;
                transitionTime = 0;
                break;
            default:
                // the level (mode 1: the round of five boards) is done
                queueEvent(40, 1, 0);
                roundFinished = true;
                // Mode 3 rebuilds a round at once; the others wait idle.
                gameState = gameMode == 3 ? 1 : 0;
                break;
        }
    }

    // Puts board index in play after a transition; style picks the view's entrance (0 none, 1 from below, 2 from
    // above, 4 bricks rising: the bonus board).
    private static void goToBoard(int index, int style) {
        transitionTime = 0;
        // Slow motion ends with the board change.
        Timing.markIndex = -1;
        queueEvent(40, 5, 500);
        currentBoard = index;
        // startBoardPlay sets state 4, and an entrance style replaces it with the 1000 ms entrance
        // of state 5.
        startBoardPlay();
        if (style != 0) {
            entranceStyle = style;
            gameState = 5;
            phaseDuration = 1000;
            phaseElapsed = 0;
        }
    }

    // What a caught pickup does; its kind is the effect index isEffectActive shows.
    private static void applyPickup(int kind) {
        switch (kind) {
            // Kinds 0 and 1 cancel each other; each lasts 10 s.
            case 0:
                slowBallOn = true;
                slowBallTimer = 10000;
                fastBallTimer = 0;
                ballSpeedLevel = 5;
                setBallSpeed();
                break;
            case 1:
                fastBallTimer = 10000;
                slowBallTimer = 0;
                slowBallOn = false;
                ballSpeedLevel = 11;
                setBallSpeed();
                break;
            case 2: {
                // two more balls split off the lead ball
                int[] lead = ballStates[getLeadBall()];
                // Copies of the lead ball fill each inactive slot, turned by 40 and then -40
                // (about 28 degrees either way).
                int turn = 40;
                for (int i = 0; i < 3; i++) {
                    int[] ball = ballStates[i];
                    if (ball[1] == 0) {
                        System.arraycopy(lead, 0, ball, 0, ball.length);
                        ball[6] = cosineAt(turn) * lead[6] - sineAt(turn) * lead[7] >> 12;
                        ball[7] = sineAt(turn) * lead[6] + cosineAt(turn) * lead[7] >> 12;
                        ball[8] = lead[8] + turn * 10;
                        ballPowered[i] = ballPowered[getLeadBall()];
                        turn = -turn;
                    }
                }
                break;
            }
            case 3:
                catchOn = true;
                catchTimer = 15000;
                break;
            case 4:
                laserTimer = 8000;
                break;
            case 5:
                // Expand adds 690 only to paddles at the base width, moving them 345 left and
                // keeping them inside the field.
                expandTimer = 15000;
                expandWidth = 690;
                for (int p = 0; p < 2; p++) {
                    if (paddleStates[p][14] == 1380) {
                        paddleStates[p][14] += expandWidth;
                        paddleStates[p][4] = Math.max(0, Math.min(20 * cellWidth - paddleStates[p][14],
                                paddleStates[p][4] - expandWidth / 2));
                    }
                }
                break;
            case 6:
                magnetTimer = 10000;
                break;
            case 7:
                boardHiddenTimer = 5000;
                break;
            case 8:
                chainTimer = 12000;
                break;
            case 9:
                fireballTimer = 10000;
                break;
            case 10:
                // The fuse runs 800 ms before the blast at 800.
                blastTimer = 1600;
                bombsUsed++;
                break;
            case 11:
                powerBallTimer = 12000;
                for (int i = 0; i < 3; i++) {
                    ballPowered[i] = true;
                }
                break;
            case 12:
                giantBallOn = true;
                frenzyTimer = 8000;
                for (int i = 0; i < 3; i++) {
                    ballStates[i][13] = 390;
                }
                break;
            case 13:
                shuffleOn = true;
                shuffleTimer = 5000;
                break;
            case 14:
            case 15:
                // 14 gives double score, 15 triple.
                scoreMultiplier = kind - 12;
                multiplierTimer = 15000;
                break;
            case 16:
                // Guns and tether exclude each other; taking one stops the other.
                stopGunsAndTether();
                gunsOn = true;
                gunsTetherTimer = 10000;
                break;
            case 17:
                stopGunsAndTether();
                tetherOn = true;
                gunsTetherTimer = 12000;
                break;
            case 18:
                addScore(5000);
                break;
            case 19:
                // Lives stop at 9.
                livesLeft = Math.min(livesLeft + 1, 9);
                break;
            case 20: {
                // armoured bricks lose their extra hits
                int first = boards[currentBoard][7];
                for (int i = first; i < first + boards[currentBoard][1]; i++) {
                    if (isVisible(cells[i]) && (getType(cells[i]) == 4 || getType(cells[i]) == 5)) {
                        setHitsLeft(cells[i], 0);
                    }
                }
                break;
            }
            case 21:
                jumpTimer = 1000;
                break;
            case 22:
                spinTimer = 8000;
                break;
            case 23:
                slowPaddleTimer = 8000;
                break;
            case 24:
                blastBallTimer = 10000;
                break;
            case 25:
                reverseTimer = 8000;
                break;
            case 26:
                // Slow motion runs 8 s on Timing's clock.
                Timing.markIndex = 0;
                Timing.mark = Timing.clock + 8000;
                break;
            case 27:
                noDamageTimer = 5000;
                break;
            case 28:
                // the key: the exits open
                secondPaddleActive = true;
                activateSecondPaddle();
                exitMode = 2;
                applyMode(2);
                break;
            case 29:
                oneHitTimer = 8000;
                break;
            default:
                break;
        }
    }

    private static void stopLaser() {
        laserStates[0][0] = 0;
        laserStates[0][4] = 0;
    }

    private static void stopMagnet() {
        magnetTimer = 0;
        ringStates[0][0] = 0;
    }

    private static void cancelBomb() {
        blastTimer = 0;
    }

    /**
     * 195 is the normal radius set by resetPaddlesAndBalls.
     */
    private static void stopGiantBall() {
        giantBallOn = false;
        frenzyTimer = 0;
        for (int i = 0; i < 3; i++) {
            ballStates[i][13] = 195;
        }
    }

    private static void stopGunsAndTether() {
        gunsOn = false;
        tetherOn = false;
        launchTimer = 0;
        tetherStates[0][0] = 0;
        clearShots();
    }

    // debris of the blasts
    private static void resetParticles() {
        for (int i = 0; i < debrisStates.length; i++) {
            debrisStates[i][3] = 0;
        }
    }

    // every effect and its timer
    private static void resetPowerUps() {
        resetEffects(true, true, false);
    }

    // the board clock and the transitions
    private static void resetStage() {
        moveTick = 0;
        transitionTime = 0;
        Timing.markIndex = -1;
    }

    // the guns' shots
    private static void clearShots() {
        for (int i = 0; i < shotStates.length; i++) {
            shotStates[i][3] = 0;
        }
    }

    // what is left in the field when a round ends
    private static void clearField() {
        resetPickups();
        resetParticles();
        clearShots();
        for (int i = 0; i < 3; i++) {
            ballStates[i][1] = 0;
        }
    }

    // after a dialog, a board start or a new round the next popup waits a second (update: idleTimer > 1000)
    private static void resetIdleTimer() {
        GameView.idleTimer = 0;
    }

    // Whether object (paddle, ball, pickup: x [4], y [5], width [14], height [15]; centred on x/y when centred is
    // true) grown by margin overlaps the rectangle.
    private static boolean intersectsRect(int[] object, boolean centred, int margin, int x, int y, int width, int height) {
        int left = centred ? object[4] - object[14] / 2 : object[4];
        int top = centred ? object[5] - object[15] / 2 : object[5];
        // Touching edges do not count as overlap.
        return left - margin < x + width && x < left + object[14] + margin && top - margin < y + height
                && y < top + object[15] + margin;
    }

    // the exits open with the second paddle (mode 2 = exitMode 2)
    private static void applyMode(int mode) {
        exitMode = mode;
        if (mode == 2) {
            queueEvent(74, 0, 0);
            showTip(3);
        }
    }

    // A fresh start of a mode's saved progress: 1 mode 1 (world, score, lives), 0 mode 2 (wall), 5 mode 3.
    private static void resetModeProgress(int rule) {
        switch (rule) {
            case 0:
                marathonWall = 0;
                savedMarathonScore = 0;
                savedMarathonLives = 5;
                break;
            case 1:
                savedCareerLevel = 0;
                savedCareerScore = 0;
                savedCareerBricks = 0;
                savedCareerLives = 5;
                break;
            default:
                elapsedMillis = 0;
                timeAttackWall = 0;
                break;
        }
    }

    // the colour of a brick as drawn: its variant in the round's palette
    private static int getColorIndex(Object[] cell) {
        // Example: palette 2, subtype 1 gives 9.
        return getSubType(cell) + (GameView.selectedPalette << 2);
    }

    // the palette's background texture (texture 0 is the menus')
    private static void selectColorScheme(int scheme) {
        GameView.backgroundNode.applyTexture(GameView.backgroundTextures[1 + scheme]);
    }

    // mode 2: four difficulties over the 99 walls
    static void setDifficulty(int level) {
        // Example: wall 30 gives 1 + 1 = 2; from wall 75 on it stays 4.
        difficulty = Math.min(4, 1 + level / 25);
    }

    // a tip is about to open: the game's soft keys go
    private static void hideSoftKeys() {
        Device.clearSoftKeys();
    }

    // the paddle's speed and the pickup weights of the difficulty
    private static void applyDifficulty() {
        paddleSpeed = basePaddleSpeed;
        pickupWeightTotal = 0;
        // The total must match the column choosePickupType rolls over, so this runs whenever the
        // difficulty changes for a round.
        for (int row = 0; row < pickupWeights.length; row++) {
            pickupWeightTotal += pickupWeights[row][difficulty - 1];
        }
    }

    // Menu command 16: a new game of gameMode (and difficulty in mode 3), dropping the saved one.
    private static void beginGame() {
        savedCareerScore = 0;
        savedMarathonScore = 0;
        roundFinished = false;
        // gameFinished makes resumeGame take its fresh-start branch.
        gameFinished = true;
        resumeGame();
    }

    // Menu command 18: back from the pause menu, on to the next round after a round's result, or the saved game
    // of gameMode (a new one when none is saved).
    private static void resumeGame() {
        gameRequest = 0;
        popupOpen = false;
        // After a round's result the next round is built on the next step.
        if (roundFinished) {
            roundFinished = false;
            gameState = 1;
        } else if (gameFinished || gameState < 3) {
            // A fresh start restores the saved game of the mode, or a clean one when none is
            // saved.
            resetScore();
            resetProgressIfUnsaved();
            restoreSaved();
            forcedPickCount = 0;
            startRound(Device.getScreenWidth(), Device.getScreenHeight());
            selectGameMusic();
        } else if (gameState == 4) {
            // Resuming mid-board starts the 3 s pause.
            resumeCountdown = 3000;
        }
    }

    // The saved game of gameMode in play: mode 1 the career's score, lives, bricks and level, mode 2 the marathon's
    // score, lives and stage.
    static void restoreSaved() {
        if (gameMode == 1) {
            currentScore = savedCareerScore;
            livesLeft = savedCareerLives;
            bricksThisGame = savedCareerBricks;
            careerLevel = savedCareerLevel;
        } else if (gameMode == 2) {
            currentScore = savedMarathonScore;
            livesLeft = savedMarathonLives;
            setDifficulty(marathonWall);
        }
    }

    // Menu command 20: the round (mode 1 the world, mode 2 the wall, mode 3 the game) from its start.
    private static void restartLevel() {
        gameRequest = 0;
        popupOpen = false;
        roundFinished = false;
        gameFinished = false;
        resetEffects(true, false, true);
        // The score goes back to its value at the round's start.
        currentScore = roundScore;
        if (gameMode == 3) {
            resetModeProgress(5);
        }
        gameState = 1;
    }

    // the angle (512 a turn, 128 straight up) a ball leaves the paddle's left (0) or right (1) end at; the paddle's
    // launchers point the same way
    public static int getLaunchAngle(int side) {
        return side == 0 ? 176 : 80;
    }

    // the first ball in play
    public static int getLeadBall() {
        for (int i = 0; i < 3; i++) {
            if (ballStates[i][1] != 0) {
                return i;
            }
        }
        // With no ball in play, ball 0 counts as the lead.
        return 0;
    }

    // whether effect (the pickup kind that starts it) is running
    public static boolean isEffectActive(int effect) {
        switch (effect) {
            case 0:
                return slowBallOn;
            case 1:
                return fastBallTimer > 0;
            case 3:
                return catchOn;
            case 4:
                return laserTimer > 0;
            case 5:
                return expandTimer > 0;
            case 6:
                return magnetTimer > 0;
            case 7:
                return boardHiddenTimer > 0;
            case 8:
                return chainTimer > 0;
            case 9:
                return fireballTimer > 0;
            case 10:
                return blastTimer > 0;
            case 11:
                return powerBallTimer > 0;
            case 12:
                return giantBallOn;
            case 13:
                return shuffleOn;
            case 14:
            case 15:
                // 14 and 15 are active only with their own multiplier, 2 or 3.
                return multiplierTimer > 0 && scoreMultiplier == effect - 12;
            case 16:
                return gunsOn;
            case 17:
                return tetherOn;
            case 21:
                return jumpTimer > 0;
            case 22:
                return spinTimer > 0;
            case 23:
                return slowPaddleTimer > 0;
            case 24:
                return blastBallTimer > 0;
            case 25:
                return reverseTimer > 0;
            case 26:
                return Timing.getTime(true) - Timing.getTime(false) > 0.0F;
            case 27:
                return noDamageTimer > 0;
            case 29:
                return oneHitTimer > 0;
            default:
                return false;
        }
    }

    /**
     * Length of (dx, dy), rounded down by sqrt.
     */
    public static int distance(int dx, int dy) {
        return sqrt(dx * dx + dy * dy);
    }
}
