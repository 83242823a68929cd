/*
 * Draws and animates the 3D play board and its 2D overlays from game state held in
 * AchievementMenu, and keeps the purely visual state that the game logic does not: particles,
 * fading copies of removed cells, screen rings, popups, messages and the camera. init and the
 * numbered loadStage steps build the banks, nodes, textures and appearances, and loadStrings
 * resolves the message texts; tick and paint expect these to exist. Game logic reports what
 * happens through handleEvent, which fills fixed-size ring buffers and timers. tick moves every
 * timer on by a fixed 25 per call and eases the camera through updateCamera. paint renders the 3D
 * scene between Renderer3D.beginFrame and endFrame, then draws the HUD, pickups and panels with
 * Graphics; the remaining public methods load, advance and forward things for the menus.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

/**
 * All state is static, so there is one view per process. Most arrays below are fixed-size pools or
 * ring buffers: handleEvent and the spawn helpers write them, tick ages them in steps of 25, and
 * paint reads them.
 */
public final class GameView {
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Glyph banks loaded in init; each frame of a bank is also turned into its own ShapeNode in
     * the matching *Groups array.
     */
    private static SequencePlayer fontBank;
    private static SequencePlayer digitBank;
    private static SequencePlayer hudBank;
    public static SequencePlayer leftArrowBank;
    public static SequencePlayer rightArrowBank;
    /**
     * One ShapeNode per frame of the matching bank, indexed by frame number; digitGroups[d]
     * therefore draws digit d.
     */
    private static ShapeNode[] fontGroups;
    private static ShapeNode[] digitGroups;
    private static ShapeNode[] hudGroups;
    /**
     * Reused (x, y, z, w) buffer for Renderer3D.project; after the call paint reads elements 0 and
     * 1 back as screen x and y.
     */
    private static float[] projectBuffer = new float[4];
    /**
     * Indexed [sizeClass][slot]. loadStage step 5 builds only slot 7 for every size class and
     * slots 0 and 5 for class 2; paint only draws slot 7, and the other entries stay null.
     */
    private static SpriteModel[][] brickModels;
    /**
     * Set to 1500 when a type-1 cell is hit and counted down by tick; paint squares collectTimer /
     * 1500 to move the exit markers toward the stored key marker position.
     */
    private static int collectTimer;
    /**
     * Five ints per queued cell (frame, x, height, z, sizeClass), so at most 150 batched cells fit
     * in one frame.
     */
    private static int[] batchData = new int[750];
    private static SpriteModel spriteBatch;
    /**
     * Number of ints used in batchData, not number of entries; paint steps through it in fives.
     */
    private static int batchSize;
    /**
     * One appearance per entry of appearanceIds and per batch frame number; entries 0-15 are built
     * in loadStage step 6 and the rest in step 7.
     */
    public static Appearance[] cellAppearances;
    private static Appearance fadeAppearance;
    /**
     * Four countdowns in ms, one per wall, set to 300 by flashWall; paint blends each wall colour
     * toward white in proportion to what is left.
     */
    private static int[] wallHighlights = new int[4];
    private static ShapeNode bonusBannerNode;
    private static ShapeNode bossBannerNode;
    private static ShapeNode blastNode;
    private static ShapeNode paddleNode;
    /**
     * Shake strength counted down by 25 per tick; tick caps it at 500 when turning it into shakeX
     * and shakeZ.
     */
    public static int shakeAmount;
    private static Image[] fadeImages;
    private static Transform scratchTransform = new Transform();
    /**
     * World positions of up to three balls, written by paint each frame and read by tick for the
     * trail particles, so trails start where the ball was last drawn.
     */
    private static int[][] ballWorldPositions = new int[3][3];
    private static ColorQuadMesh wallMesh;
    private static float shakeX;
    private static float shakeZ;
    /**
     * Key marker position captured while paint draws a type-1 cell; the exit markers converge on
     * it while collectTimer runs.
     */
    private static int keyMarkerX;
    private static int keyMarkerUpperY;
    private static int keyMarkerZ;
    private static int keyMarkerLowerY;
    private static ShapeNode dividerNode;
    private static ShapeNode bonusNode;
    private static ShapeNode exitMarkerNode;
    private static ShapeNode keyMarkerNode;
    private static ShapeNode livesIconNode;
    private static ShapeNode beamNode;
    private static ShapeNode debrisNode;
    public static ShapeNode backgroundNode;
    public static Texture2D[] backgroundTextures;
    private static Texture2D[] ballTextures;
    private static Texture2D[] fireballTextures;
    private static int bonusTotal;
    private static int trailTimer;
    private static ShapeNode ringNode;
    private static ShapeNode smokeNode;
    private static ShapeNode pulseNode;
    private static ShapeNode tetherEndNode;
    private static ShapeNode tetherLinkNode;
    private static ShapeNode auraNode;
    public static int emitTimer;
    private static ShapeNode launchNode;
    private static ShapeNode launchTrailNode;
    private static ShapeNode ballSpriteNode;
    private static ShapeNode ballShadowNode;
    private static SequencePlayer pickupSpecialBank;
    private static SequencePlayer pickupCommonBank;
    private static SequencePlayer pickupRareBank;
    private static SequencePlayer pickupBaseBank;
    private static SequencePlayer[] iconBanks;
    private static SequencePlayer screenParticleBank;
    /**
     * Set to 10000 when the combo count passes 10; while it is above zero the background scroll
     * wobbles.
     */
    private static int wobbleTimer;
    public static int comboTimer;
    public static int comboCount;
    /**
     * Time spent in the current phase, cleared by setPhase; tick uses it to leave phases 2, 3 and
     * 4 after 1300, 1000 and 500 ms.
     */
    private static int phaseTimer = 0;
    /**
     * Phase values read by tick, updateCamera and paint: 2 counts down to board play, 3 fades the
     * scene out, 4 is a short pause; each returns to 1 when its time is up.
     */
    public static int phase = 0;
    private static boolean warnFlag = false;
    /**
     * Allocated in init as 15 slots of 15 ints each; the slot layout is described at initParticle.
     */
    private static int[] sparkData;
    private static int flashTimer = 0;
    private static int flashDuration = 0;
    /**
     * 0 when no flash runs; handleEvent sets 1 or 2 and tick clears it once flashTimer reaches
     * flashDuration.
     */
    private static int flashActive = 0;
    /**
     * -1 means no pending move; 0 or 1 makes the next paint put a live paddle against the left or
     * right board edge once and then reset this to -1.
     */
    public static int paddleResetSide = -1;
    /**
     * Image resource ids, one per cell appearance and batch frame; loadStage step 6 loads the
     * first 16 and step 7 the rest, and step 7 skips any -1.
     */
    private static final int[] appearanceIds = {327737, 327738, 327739, 327740, 327741, 327742, 327743, 327744, 327745,
            327746, 327747, 327748, 327749, 327750, 327751, 327752, 327753, 327754, 327755, 327756, 327757, 327758,
            327759, 327760, 327761, 327762, 327763};
    /**
     * Pickup and effect icon resources, indexed by pickup type or effect number; iconBanks follows
     * the same order and skips -1 entries.
     */
    private static int[] iconIds = {327707, 327708, 327709, 327710, 327711, 327712, 327713, 327714, 327733, 327715,
            327716, 327717, 327718, 327719, 327720, 327721, 327722, 327723, 327724, 327725, 327726, 327727, 327728,
            327729, 327730, 327732, 327735, 327731, 327736, 327734};
    /**
     * Thirty slots of ten ints for fading copies of removed cells: [0] active flag, [1..3] x, y,
     * z, [4] fade time, [5] delay, [6] delay elapsed, [7] set to 1, [8] shape in the low 16 bits
     * and source in the high 16, [9] cell index.
     */
    private static int[] ghostData = new int[300];
    private static int ghostIndex;
    private static boolean exitsOpen = false;
    private static boolean nitroFlag;
    private static int nitroTimer;
    private static boolean pickupsShown = false;
    /**
     * Per-paddle knock animation: the timer starts at the max (200) and tick scales the strength
     * by timer / max into paddleOffsets.
     */
    private static int[] hitTimers = new int[2];
    private static int[] hitMaxes = new int[2];
    private static int[] hitStrengths = new int[2];
    private static int[] paddleOffsets = new int[2];
    /**
     * Write cursor into fxData, which holds 15 screen ring effects of ten ints: [0] x, [1] z, [2]
     * start size, [3] end size, [4] elapsed, [5] duration, [6] shape, [7] thickness, [8] delay,
     * [9] delay elapsed.
     */
    private static int effectIndex;
    private static int[] fxData;
    /**
     * tick reads this as 50 (x, y, z) triples at spawnCursor to seed smoke puffs; initSpawnPoints
     * fills its first 100 ints as pairs.
     */
    private static int[] spawnData;
    /**
     * Five smoke puffs of five ints each (x, y, z, remaining life, starting life), written
     * round-robin by tick at smokeCursor.
     */
    private static int[] smokeData;
    private static int spawnCursor;
    private static int smokeCursor;
    /**
     * Accumulates 25 per tick; every full 30 produces one smoke puff, so the rate does not depend
     * on the tick length.
     */
    private static int smokeClock;
    private static int comboPopupIndex;
    /**
     * Five popups of four ints each (x, z, remaining ms, value); paint draws a popup while its
     * remaining time is above zero.
     */
    private static int[] comboPopups;
    /**
     * Text resource ids resolved by loadStrings into messageTexts at the same indexes; getMessage
     * addresses only the last eight.
     */
    private static int[] messageTextIds;
    private static String[] messageTexts;
    /**
     * Grows by 25 per tick and is reset only in init; paint feeds it to sineAt for bobbing,
     * wobbling and spinning.
     */
    public static int idleTimer;
    /**
     * In game mode 2 currentPalette takes this modulo the number of colour table rows; loadStage
     * step 11 sets it to 3.
     */
    public static int marathonPalette;
    public static int selectedPalette;
    /**
     * Brightens the sky in paint by 60 per 1000 ms left, so the 700 set in showBrickHit adds 42 to
     * each channel at first.
     */
    public static int hitGlowTimer;
    private static ShapeNode fireballSmokeNode;
    public static SequencePlayer splashBank;
    public static SequencePlayer pageBackBank;
    public static SequencePlayer pageForwardBank;
    public static SequencePlayer cardBank;
    private static Texture2D chainBallTexture;
    private static SequencePlayer frameBank;
    private static int frameStepX;
    private static int frameStepY;
    public static SequencePlayer lockedIconBank;
    public static SequencePlayer unlockedIconBank;
    public static SequencePlayer overlayBankF;
    private static ShapeNode chainSmokeNode;
    private static ShapeNode discNode;
    private static Texture2D paddleTexture;
    /**
     * Laser width in board cell widths, set by paint each frame a laser is active: cellWidth times
     * a scale that swings by up to a third.
     */
    public static float beamWidth;
    /**
     * Centred number popup: showPopup sets value and duration, tick ages popupElapsed and drops
     * popupActive once the duration has passed.
     */
    private static int popupDuration;
    private static int popupValue;
    private static int popupElapsed;
    private static boolean popupActive;
    /**
     * Seven effect slots; scheduleEffect fills a slot only while it is disabled, and clearEffects
     * disables all of them.
     */
    private static boolean[] effectEnabled;
    private static boolean[] effectFadeIn;
    private static int[] effectTime;
    private static int[] effectElapsed;
    private static int[] effectDuration;
    private static int[] effectColor;
    /**
     * 0 hidden, 1 shown from the next tick, 2 shown after 500 ms, 3 visible for 2000 ms, 4 closing
     * for 500 ms; paint draws the text only in state 3.
     */
    private static int messageState;
    private static int messageDelay;
    private static String currentMessage;
    /**
     * Current eye and look-at point, eased toward their targets by updateCamera and used by
     * applyCamera.
     */
    private static float camX;
    private static float camY;
    private static float camZ;
    private static float targetX;
    private static float targetY;
    private static float targetZ;
    /**
     * One tile of translucent pixels, built on first use by drawDisplayBackground and sized from
     * the screen at that time.
     */
    private static int[] shadePixels;
    private static int shadeTileW;
    private static int shadeTileH;

    static {
        Device.getScreenWidth();
        Device.getScreenWidth();
        Device.getScreenWidth();
        Device.getScreenHeight();
        Device.getScreenHeight();
        Device.getScreenHeight();
        // Pool sizes: 15 ring effects of 10 ints, 50 spawn triples, 5 smoke puffs of 5 ints and 5
        // combo popups of 4 ints.
        effectIndex = 0;
        fxData = new int[150];
        spawnData = new int[150];
        smokeData = new int[25];
        spawnCursor = 0;
        smokeCursor = 0;
        smokeClock = 0;
        comboPopupIndex = 0;
        comboPopups = new int[20];
        messageTextIds = new int[]{170, 189, 176, 183, 169, 171, 182, 174, 184, 177, 175, 173, 178, 193, 179,
                180, 181, 196, 188, 194, 195, 185, 198, 197, 186, 190, 187, 191, 192, 172, 168, 230, 232, 233, 234,
                235, 236, 237, 239};
        marathonPalette = 0;
        // Default popup length; showPopup replaces it with the duration each event passes.
        popupDuration = 1000;
        popupValue = 0;
        popupElapsed = 0;
        popupActive = false;
        // Seven slots, matching the loops in clearEffects and the slot numbers 0-6 used by
        // handleEvent.
        effectEnabled = new boolean[7];
        effectFadeIn = new boolean[7];
        effectTime = new int[7];
        effectElapsed = new int[7];
        effectDuration = new int[7];
        effectColor = new int[7];
    }

    /**
     * Clears the transient visuals between rounds: effects, message, popup, ghost flags,
     * particles, combo popups, spawn points and smoke. fxData is not touched, so ring effects
     * already running keep going.
     */
    private static final void reset() {
        clearEffects();
        messageState = 0;
        popupActive = false;
        for (int i = 0; i < 30; i++) {
            // Only the active flag is cleared; the other nine ints are rewritten when the slot is
            // used again.
            ghostData[i * 10] = 0;
        }
        clearParticles();
        for (int i = 0; i < 5; i++) {
            // Index (i << 2) + 2 is each popup's remaining time; zero hides it.
            comboPopups[(i << 2) + 2] = 0;
        }
        initSpawnPoints();
        resetSpawnData();
        hitGlowTimer = 0;
    }

    /**
     * Base size of a cell by its shape: 2 gives 150, 3 gives 200 and every other shape 100; used
     * for ghost height and marker bobbing.
     */
    private static final float brickSize(Object[] cell) {
        switch (AchievementMenu.getShape(cell)) {
            case 2:
                return 150.0F;
            case 3:
                return 200.0F;
            default:
                return 100.0F;
        }
    }

    // 0.277 converts board units into world units
    public static final float cellsToWorldX(int units) {
        // For example units = 10 with a cellWidth of 1000 gives 10 * 1000 * 0.277 = 2770.
        return units * AchievementMenu.cellWidth * 0.277F;
    }

    /**
     * Same conversion for rows, using the cell height so that a z value is a whole number of rows.
     */
    public static final float cellsToWorldZ(int units) {
        return units * AchievementMenu.cellHeight * 0.277F;
    }

    /**
     * Uses the same 0.277 factor without a cell size, for values already in board units.
     */
    public static final float toPixelY(int units) {
        return units * 0.277F;
    }

    public static final float toPixelW(int units) {
        return units * 0.277F;
    }

    /**
     * Left edge [4] plus half the width [14], scaled; for example a left edge of 1000 and width
     * 1380 give 1690 * 0.277, about 468.
     */
    public static final float paddleCenterX(int index) {
        return (AchievementMenu.paddleStates[index][4] + AchievementMenu.paddleStates[index][14] / 2) * 0.277F;
    }

    /**
     * Must run before loadStage and paint: it stores the screen size and loads the three glyph
     * banks and the two arrow banks that the menus use.
     */
    public static void init(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        idleTimer = 0;
        digitBank = new SequencePlayer(Draw.load(new int[]{327701}));
        hudBank = new SequencePlayer(Draw.load(new int[]{327702}));
        fontBank = new SequencePlayer(Draw.load(new int[]{327700}));
        leftArrowBank = new SequencePlayer(Draw.load(327689), true);
        rightArrowBank = new SequencePlayer(Draw.load(327687), true);
        // Each frame becomes its own node: the bank is rewound to frame i and the node is built
        // from it, so the bank is left on its last frame afterwards.
        hudGroups = new ShapeNode[hudBank.getFrameCount()];
        for (int i = 0; i < hudGroups.length; i++) {
            hudGroups[i] = new ShapeNode();
            hudBank.resetToFrame(i);
            hudGroups[i].buildFromSource(hudBank);
            // Depth testing is off for glyphs so text and digits draw over the 3D scene instead of
            // being hidden by it.
            hudGroups[i].disableDepthState();
        }
        fontGroups = new ShapeNode[fontBank.getFrameCount()];
        for (int i = 0; i < fontGroups.length; i++) {
            fontGroups[i] = new ShapeNode();
            fontBank.resetToFrame(i);
            fontGroups[i].buildFromSource(fontBank);
            fontGroups[i].disableDepthState();
        }
        digitGroups = new ShapeNode[digitBank.getFrameCount()];
        for (int i = 0; i < digitGroups.length; i++) {
            digitGroups[i] = new ShapeNode();
            digitBank.resetToFrame(i);
            digitGroups[i].buildFromSource(digitBank);
            digitGroups[i].disableDepthState();
        }
        // Allocated here rather than in the static block, so spawnParticles or tick before init
        // would fail on a null array.
        sparkData = new int[225];
        clearParticles();
    }

    /**
     * Resolves every message id through Device.getText; must run before showMessage or getMessage,
     * which index messageTexts directly.
     */
    public static final void loadStrings() {
        messageTexts = new String[messageTextIds.length];
        for (int i = 0; i < messageTextIds.length; i++) {
            messageTexts[i] = Device.getText(messageTextIds[i]);
        }
        AchievementMenu.loadThousandsSeparator();
    }

    /**
     * Reacts to a cell being hit or removed: works out the cell centre in world units, starts
     * screen rings and glow, records a ghost if the cell is gone, and spawns matching particles.
     */
    private static final void showBrickHit(int cellIndex, int source) {
        scheduleEffect(6, true, 500, 2236962);
        Object[] cell = AchievementMenu.cells[cellIndex];
        // cell[1] is an int array whose entries 1 and 2 are the cell's board x and z.
        int cellX = ((int[]) cell[1])[1];
        int cellZ = ((int[]) cell[1])[2];
        int kind = AchievementMenu.getShape(cell);
        // Footprint by shape: 200 wide for shapes 2 and 3, 90 otherwise; depth 300 for shape 3,
        // 150 otherwise. For shape 3 at board x 1000 and z 2000: left 277, centre x 377; top 554,
        // centre z 704; height 200 * 0.5 = 100.
        float left = cellX * 0.277F;
        float width;
        switch (AchievementMenu.getShape(cell)) {
            case 2:
            case 3:
                width = 200.0F;
                break;
            default:
                width = 90.0F;
                break;
        }
        int centerX = (int) (left + width * 0.5F);
        int height = (int) (brickSize(cell) * 0.5F);
        float top = cellZ * 0.277F;
        float depth;
        switch (AchievementMenu.getShape(cell)) {
            case 3:
                depth = 300.0F;
                break;
            default:
                depth = 150.0F;
                break;
        }
        int centerZ = (int) (top + depth * 0.5F);
        // Any hit brightens the sky for 700 ms through the brighten term in paint.
        hitGlowTimer = 700;
        int state;
        // Types 1 and 6 get a square ring (shape 2) shrinking from 512 to 50 over 400 ms; type 1
        // also starts the 1500 ms exit marker animation.
        if ((state = AchievementMenu.getType(cell)) == 1) {
            addEffectEntry(centerX, centerZ, 512, 50, 400, 24, 0, 2);
            collectTimer = 1500;
        } else if (state == 6) {
            addEffectEntry(centerX, centerZ, 512, 50, 400, 24, 0, 2);
        }
        // A ghost is only recorded once the cell is no longer visible; the ring of 30 slots
        // overwrites the oldest when full.
        if (!AchievementMenu.isVisible(cell)) {
            int base = ghostIndex * 10;
            ghostData[base] = 1;
            ghostData[base + 1] = centerX;
            ghostData[base + 2] = height;
            ghostData[base + 3] = centerZ;
            // Packs shape and source so tick can read the source (high 16 bits) and paint the
            // shape (low 16 bits) from one int.
            ghostData[base + 8] = kind + (source << 16);
            // Delay [5] and its progress [6] are both 0, so tick starts fading this ghost at once.
            ghostData[base + 4] = 0;
            ghostData[base + 5] = 0;
            ghostData[base + 6] = 0;
            ghostData[base + 7] = 1;
            ghostData[base + 9] = cellIndex;
            ghostIndex = ++ghostIndex % 30;
        }
        // Source 3 gets no debris burst; the other sources get shape-sized debris, and type 1
        // cells a fast burst instead.
        if (source != 3 && !AchievementMenu.isVisible(cell)) {
            if (state == 1) {
                spawnParticles(14, centerX, height, centerZ, 3, 1);
                spawnParticles(12, centerX, height, centerZ, kind, 1);
            } else {
                spawnParticles(15, centerX, height, centerZ, kind, 1);
                switch (kind) {
                    case 1:
                        spawnParticles(11, centerX, height, centerZ, kind, 1);
                        break;
                    case 2:
                        spawnParticles(10, centerX, height, centerZ, kind, 1);
                        break;
                    case 3:
                        spawnParticles(9, centerX, height, centerZ, kind, 1);
                        break;
                    default:
                        break;
                }
            }
        }
        // Every hit, visible or not, spawns one type-0 spark burst at the cell centre.
        spawnParticles(0, centerX, height, centerZ, 3, 1);
        // In exit mode 2 any hit opens the exits.
        if (AchievementMenu.exitMode == 2) {
            exitsOpen = true;
        }
    }

    /**
     * Full visual reset plus nitro and pickup display switched off.
     */
    public static void resetScene() {
        reset();
        nitroFlag = false;
        pickupsShown = false;
    }

    /**
     * Only entrance style 1 flashes; other styles ignore the call.
     */
    public static void startFlash(int duration) {
        if (AchievementMenu.entranceStyle == 1) {
            flashTimer = 0;
            flashDuration = duration;
            flashActive = 1;
        }
    }

    /**
     * Closes the exits and shows pickups before the shared reset.
     */
    public static void beginRound() {
        exitsOpen = false;
        pickupsShown = true;
        reset();
    }

    /**
     * The low 8 bits of event select the case; for case 10 the remaining bits are the message id.
     * For example event (5 << 8) | 10 = 1290 shows message 5 and schedules effects 3 and 5.
     */
    public static void handleEvent(int event, int arg1, int arg2) {
        switch (event & 0xff) {
            case 10: {
                int messageId;
                switch (messageId = event >> 8) {
                    // Messages 0, 1 and 20 are shown without the two dark screen effects.
                    case 0:
                    case 1:
                    case 20:
                        break;
                    default: {
                        int color = 1118481;
                        scheduleEffect(3, true, 400, color);
                        scheduleEffect(5, true, 400, color);
                        break;
                    }
                }
                showMessage(messageId);
                return;
            }
            case 12:
                // Both branches knock paddle arg2 with a strength of a third of one row's world
                // depth.
                if (AchievementMenu.catchOn) {
                    knockPaddle((int) (cellsToWorldZ(1) / 3.0F), arg2);
                    return;
                }
                knockPaddle((int) (cellsToWorldZ(1) / 3.0F), arg2);
                return;
            // Phase 2 runs the 1300 ms board countdown in tick, which then calls startBoardPlay.
            case 30:
                setPhase(2);
                return;
            // Phase 3 lasts 1000 ms in tick; the six fade-out effects use the same 1000 ms, and
            // spawn points and smoke are reset with it.
            case 33:
                setPhase(3);
                clearEffects();
                scheduleEffect(0, false, 1000, 16777215);
                scheduleEffect(1, false, 1000, 16777215);
                scheduleEffect(2, false, 1000, 16777215);
                scheduleEffect(3, false, 1000, 16777215);
                scheduleEffect(4, false, 1000, 16777215);
                scheduleEffect(5, false, 1000, 16777215);
                initSpawnPoints();
                resetSpawnData();
                return;
            case 34:
                showBrickHit(arg1, arg2);
                return;
            case 35: {
                // Combo popup at the cell's top-left corner in world units, showing arg1 for 500
                // ms; the five slots are reused in turn.
                Object[] cell = AchievementMenu.cells[arg2];
                int cellX = ((int[]) cell[1])[1];
                int cellZ = ((int[]) cell[1])[2];
                int worldZ = (int) (cellZ * 0.277F);
                int worldX = (int) (cellX * 0.277F);
                int base = comboPopupIndex << 2;
                comboPopups[base] = worldX;
                comboPopups[base + 1] = worldZ;
                comboPopups[base + 2] = 500;
                comboPopups[base + 3] = arg1;
                comboPopupIndex = ++comboPopupIndex % 5;
                return;
            }
            case 37:
                showBrickHit(arg1, arg2);
                return;
            // arg1 selects a sub-action: 1 reset, 2 flash, 3 begin round, 5 close exits and flash,
            // 7 and 9 hide pickups, 11 short pause.
            case 40: {
                int action = arg1;
                if (arg1 == 1) {
                    resetScene();
                    return;
                }
                if (action == 2) {
                    startFlash(arg2);
                    return;
                }
                if (action == 3) {
                    beginRound();
                    return;
                }
                if (action == 5) {
                    // Closes the exits and drops ghosts still waiting out their delay; ghosts
                    // already fading keep going.
                    exitsOpen = false;
                    for (int i = 0; i < 30; i++) {
                        int base = i * 10;
                        if (ghostData[base] == 1 && ghostData[base + 6] < ghostData[base + 5]
                                && (ghostData[base + 9] != -1 || ghostData[base + 9] == -1)) {
                            ghostData[base] = 0;
                        }
                    }
                    // The flash length comes from arg2; entrance styles 1, 3 and 4 use flash mode
                    // 1, style 2 mode 2, others leave the mode as it is.
                    flashTimer = 0;
                    flashDuration = arg2;
                    switch (AchievementMenu.entranceStyle) {
                        case 1:
                        case 3:
                        case 4:
                            flashActive = 1;
                            return;
                        case 2:
                            flashActive = 2;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (action == 11) {
                    setPhase(4);
                    // In game mode 1, on a board whose first field is 3, the pause also shows
                    // message 18 with a white effect in slot 6.
                    if (AchievementMenu.gameMode == 1
                            && AchievementMenu.boards[AchievementMenu.currentBoard][0] == 3) {
                        scheduleEffect(6, true, 400, 16777215);
                        showMessage(18);
                        return;
                    }
                } else {
                    if (action == 7) {
                        pickupsShown = false;
                        return;
                    }
                    if (action == 9) {
                        pickupsShown = false;
                    }
                }
                return;
            }
            case 71:
                // Nitro starts once and is not restarted while it runs; tick clears it after 2000
                // ms.
                if (!nitroFlag) {
                    nitroFlag = true;
                    return;
                }
                break;
            case 74:
                exitsOpen = true;
                return;
            case 76:
                // Slots 0-5 restart as fades out over arg1 ms; slot 6 stays off after
                // clearEffects.
                clearEffects();
                scheduleEffect(0, false, arg1, 16777215);
                scheduleEffect(1, false, arg1, 16777215);
                scheduleEffect(2, false, arg1, 16777215);
                scheduleEffect(3, false, arg1, 16777215);
                scheduleEffect(4, false, arg1, 16777215);
                scheduleEffect(5, false, arg1, 16777215);
                return;
            case 77:
                // Same as the previous case but fading in.
                clearEffects();
                scheduleEffect(0, true, arg1, 16777215);
                scheduleEffect(1, true, arg1, 16777215);
                scheduleEffect(2, true, arg1, 16777215);
                scheduleEffect(3, true, arg1, 16777215);
                scheduleEffect(4, true, arg1, 16777215);
                scheduleEffect(5, true, arg1, 16777215);
                return;
            case 78:
                // Starts a mode 2 flash of arg1 ms regardless of entrance style.
                flashTimer = 0;
                flashDuration = arg1;
                flashActive = 2;
                return;
            case 83:
                // Popup value is arg2 / 4 with integer division, so arg2 of 400 shows 100 and arg2
                // below 4 shows 0, which paint does not draw; case 85 shows the value negated.
                showPopup(arg2 / 4, arg1);
                return;
            case 84:
                showPopup(arg2 / 4, arg1);
                break;
            case 85:
                showPopup(-arg2 / 4, arg1);
                return;
            default:
                break;
        }
    }

    /**
     * index must be 0 or 1, the size of the hit arrays; tick decays the offset linearly from
     * strength to 0 over 200 ms.
     */
    private static final void knockPaddle(int strength, int index) {
        hitTimers[index] = 200;
        hitMaxes[index] = 200;
        hitStrengths[index] = strength;
    }

    /**
     * Builds appearances 16 onward with the same settings as loadStage step 6; needs
     * cellAppearances already allocated by step 6.
     */
    private static final void initExtraAppearances() {
        CompositingMode mode = new CompositingMode();
        // M3G constants: blending 68 is REPLACE and culling 161 is CULL_FRONT; depth test and
        // write stay on and alpha is not written.
        mode.setBlending(68);
        mode.setDepthTestEnable(true);
        mode.setDepthWriteEnable(true);
        mode.setAlphaWriteEnable(false);
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(161);
        for (int i = 16; i < appearanceIds.length; i++) {
            if (appearanceIds[i] != -1) {
                cellAppearances[i] = new Appearance();
                cellAppearances[i].setPolygonMode(polygonMode);
                Image image = Draw.getImage(appearanceIds[i]);
                // Format 99 is Image2D.RGB, so the texture carries no alpha channel.
                Texture2D texture = new Texture2D(new Image2D(99, image));
                cellAppearances[i].setTexture(0, texture);
                cellAppearances[i].setCompositingMode(mode);
            }
        }
    }

    /**
     * Loads the looping banks used by the achievement screens; advanceMenuBanks updates them
     * afterwards.
     */
    public static final void loadAchievementBanks() {
        cardBank = new SequencePlayer(Draw.load(327699), true);
        pageBackBank = new SequencePlayer(Draw.load(327697), true);
        pageForwardBank = new SequencePlayer(Draw.load(327698), true);
        lockedIconBank = new SequencePlayer(Draw.load(327692), true);
        unlockedIconBank = new SequencePlayer(Draw.load(327691), true);
    }

    /**
     * Each bank is released only if it was loaded; the fields keep their references.
     */
    public static final void releaseAchievementBanks() {
        if (cardBank != null) {
            cardBank.release();
        }
        if (pageBackBank != null) {
            pageBackBank.release();
        }
        if (pageForwardBank != null) {
            pageForwardBank.release();
        }
        if (unlockedIconBank != null) {
            unlockedIconBank.release();
        }
        if (lockedIconBank != null) {
            lockedIconBank.release();
        }
    }

    /**
     * Builds the background only once; later calls keep the existing node and textures.
     */
    public static final void loadBackground() {
        if (backgroundNode == null) {
            backgroundNode = new ShapeNode(131076);
            backgroundTextures = new Texture2D[5];
            backgroundTextures[0] = ShapeNode.loadTexture(327764, true);
            backgroundTextures[1] = ShapeNode.loadTexture(327766, true);
            backgroundTextures[2] = ShapeNode.loadTexture(327765, true);
            backgroundTextures[3] = ShapeNode.loadTexture(327767, true);
            backgroundTextures[4] = ShapeNode.loadTexture(327768, true);
            // Texture 0 is applied by default; the other four stay loaded in the public array.
            backgroundNode.applyTexture(backgroundTextures[0]);
            backgroundNode.disableDepthState();
        }
    }

    /**
     * Picks one of the 16 fade strips by time left and tiles it down the screen; when elapsed has
     * reached duration nothing is drawn.
     */
    private static void drawFade(Graphics graphics, int elapsed, int duration) {
        if (elapsed < duration) {
            // Level runs from 15 (most opaque) down to 0: with duration 900, elapsed 0 gives 16 *
            // 899 / 900 = 15, elapsed 450 gives 7 and elapsed 899 gives 0.
            int level = Math.max(0, fadeImages.length * (duration - 1 - elapsed) / duration);
            int height = fadeImages[0].getHeight();
            for (int y = 0; y < screenHeight; y += height) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; each strip is stacked at multiples of
                // its height.
                graphics.drawImage(fadeImages[level], 0, y, 20);
            }
        }
    }

    /**
     * Drops the scene nodes and textures and releases the pickup and particle banks; loadStage
     * must run again before paint or tick uses them.
     */
    public static void releaseScene() {
        paddleNode = null;
        ballSpriteNode = null;
        ballTextures = null;
        chainBallTexture = null;
        ballShadowNode = null;
        bonusBannerNode = null;
        wallMesh = null;
        blastNode = null;
        exitMarkerNode = null;
        livesIconNode = null;
        dividerNode = null;
        keyMarkerNode = null;
        bonusNode = null;
        beamNode = null;
        debrisNode = null;
        ringNode = null;
        smokeNode = null;
        fireballSmokeNode = null;
        chainSmokeNode = null;
        if (pickupSpecialBank != null) {
            pickupSpecialBank.release();
        }
        if (pickupRareBank != null) {
            pickupRareBank.release();
        }
        if (pickupCommonBank != null) {
            pickupCommonBank.release();
        }
        if (pickupBaseBank != null) {
            pickupBaseBank.release();
        }
        if (iconBanks != null) {
            iconBanks = null;
        }
        if (screenParticleBank != null) {
            screenParticleBank.release();
        }
        spriteBatch = null;
    }

    /**
     * Builds one group of assets per step. Step 7 needs step 6, and paint uses assets from steps
     * 0, 2, 4, 5, 6, 8, 9, 10, 12 and 13, so those steps must have run before paint. Steps 1 and
     * unknown values do nothing.
     */
    public static void loadStage(int step) {
        switch (step) {
            case 0: {
                int width = screenWidth;
                // Each fade image is a strip about an eighth of the screen tall: a 320 pixel
                // screen gives (320 + 8) / 8 = 41 rows, which drawFade tiles.
                int rows = (screenHeight + 8) / 8;
                fadeImages = new Image[16];
                for (int level = 0; level < 16; level++) {
                    byte[] pixels = new byte[width * rows << 2];
                    // Four bytes per pixel, three set to 0xFF and a fourth of 127 * (level + 1) /
                    // 16, so level 0 gets 7 and level 15 gets 127.
                    int alpha = 127 * (level + 1) / 16;
                    int offset = 0;
                    for (int i = 0; i < width * rows; i++) {
                        pixels[offset++] = -1;
                        pixels[offset++] = -1;
                        pixels[offset++] = -1;
                        pixels[offset++] = (byte) alpha;
                    }
                    byte[] encoded = Draw.encodeImage(null, pixels, width, rows, 255, 0, 0, 1024);
                    fadeImages[level] = Image.createImage(encoded, 0, encoded.length);
                }
                paddleNode = new ShapeNode(196611);
                paddleTexture = ShapeNode.loadTexture(327778, false);
                paddleNode.applyTexture(paddleTexture);
                ballSpriteNode = new ShapeNode(131077);
                // Indexed by currentPalette when paint draws a normal ball.
                ballTextures = new Texture2D[5];
                ballTextures[0] = ShapeNode.loadTexture(327769, false);
                ballTextures[1] = ShapeNode.loadTexture(327770, false);
                ballTextures[2] = ShapeNode.loadTexture(327772, false);
                ballTextures[3] = ShapeNode.loadTexture(327771, false);
                ballSpriteNode.applyTexture(ballTextures[0]);
                chainBallTexture = ShapeNode.loadTexture(327777, false);
                // White and drawn without depth so it stays visible over the board.
                ballShadowNode = new ShapeNode(131078);
                ballShadowNode.setColor(16777215);
                ballShadowNode.disableDepthState();
                bonusBannerNode = new ShapeNode(196617);
                bossBannerNode = new ShapeNode(196618);
                wallMesh = new ColorQuadMesh();
                // Wall geometry is built once here; paint only sets its colours and draws it.
                wallMesh.buildGeometry();
                wallMesh.disableDepthState();
                (discNode = new ShapeNode()).buildDisc(54);
                return;
            }
            case 1:
                return;
            case 2: {
                exitMarkerNode = new ShapeNode(196614);
                exitMarkerNode.disableDepthState();
                exitMarkerNode.disableCulling();
                livesIconNode = new ShapeNode(196616);
                dividerNode = new ShapeNode();
                // One quad 0.2 of a cell wide and one row deep, drawn between the two numbers of
                // the marathon wall counter.
                dividerNode.buildQuads(new int[][]{{0, 0, (int) (cellsToWorldX(1) * 0.2F), (int) cellsToWorldZ(1)}});
                keyMarkerNode = new ShapeNode(196612);
                keyMarkerNode.applyTexture(ShapeNode.loadTexture(327787, false));
                bonusNode = new ShapeNode(196613);
                bonusNode.applyTexture(ShapeNode.loadTexture(327785, false));
                // One cell width and one row depth in world units, cast to short for the quad
                // builder.
                short halfWidth = (short) cellsToWorldX(1);
                short halfDepth = (short) cellsToWorldZ(1);
                beamNode = new ShapeNode();
                // Quad from -halfWidth to +halfWidth across and -halfDepth to 0 in depth; paint
                // scales its depth by the beam length in rows.
                beamNode.buildQuads(new int[][]{{-halfWidth, -halfDepth, halfWidth << 1, halfDepth}});
                beamNode.applyTexture(ShapeNode.loadTexture(327783, false));
                beamNode.disableCulling();
                beamNode.disableDepthState();
                debrisNode = new ShapeNode();
                debrisNode.buildQuads(new int[][]{{-halfWidth, -halfDepth, halfWidth << 1, halfDepth}});
                debrisNode.setTextureResource(327788);
                debrisNode.disableCulling();
                debrisNode.disableDepthState();
                ringNode = new ShapeNode();
                ringNode.buildRing(200);
                ringNode.setColor(16777215);
                float diagonal = -0.707F;
                // Twelve vertices (36 floats) with 24 matching texture coordinates; the ±54
                // extents and the -0.707 factor set how the planes are tilted, and three smoke
                // nodes share this geometry with different textures.
                float[] vertices = {-54, 54 * diagonal, -54 * diagonal, -54, -54 * diagonal, 54 * diagonal, 54,
                        54 * diagonal, -54 * diagonal, 54, 54 * diagonal, -54 * diagonal, -54, -54 * diagonal,
                        54 * diagonal, 54, -54 * diagonal, 54 * diagonal, -54, 54 * diagonal, -54 * diagonal, 54,
                        54 * diagonal, -54 * diagonal, -54, -54 * diagonal, 54 * diagonal, 54, 54 * diagonal,
                        -54 * diagonal, 54, -54 * diagonal, 54 * diagonal, -54, -54 * diagonal, 54 * diagonal};
                float[] texCoords = {0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F,
                        0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F};
                smokeNode = new ShapeNode();
                smokeNode.buildMesh(vertices, texCoords, vertices.length / 3);
                smokeNode.setTextureResource(327789);
                smokeNode.disableCulling();
                fireballSmokeNode = new ShapeNode();
                fireballSmokeNode.buildMesh(vertices, texCoords, vertices.length / 3);
                fireballSmokeNode.setTextureResource(327790);
                fireballSmokeNode.disableCulling();
                chainSmokeNode = new ShapeNode();
                chainSmokeNode.buildMesh(vertices, texCoords, vertices.length / 3);
                chainSmokeNode.setTextureResource(327791);
                chainSmokeNode.disableCulling();
                return;
            }
            case 3:
                // Four fire frames, indexed 0-3 by the ping-pong frame counter in paint.
                fireballTextures = new Texture2D[4];
                fireballTextures[0] = ShapeNode.loadTexture(327773, false);
                fireballTextures[1] = ShapeNode.loadTexture(327774, false);
                fireballTextures[2] = ShapeNode.loadTexture(327775, false);
                fireballTextures[3] = ShapeNode.loadTexture(327776, false);
                return;
            case 4:
                pulseNode = new ShapeNode(131079);
                pulseNode.applyTexture(ShapeNode.loadTexture(327780, false));
                // End and link nodes share one texture resource, loaded once for each.
                tetherEndNode = new ShapeNode(131080);
                tetherLinkNode = new ShapeNode(131081);
                tetherEndNode.applyTexture(ShapeNode.loadTexture(327781, false));
                tetherLinkNode.applyTexture(ShapeNode.loadTexture(327781, false));
                auraNode = new ShapeNode(196608);
                auraNode.applyTexture(ShapeNode.loadTexture(327779, false));
                launchNode = new ShapeNode(196610);
                launchTrailNode = new ShapeNode(196609);
                launchNode.applyTexture(ShapeNode.loadTexture(327782, false));
                launchTrailNode.applyTexture(ShapeNode.loadTexture(327782, false));
                return;
            case 5:
                // Built only once. buildBox gets 2 for class 0, 1 for class 1 and 0 for class 2,
                // so the first argument counts the other way from the class index.
                if (brickModels == null) {
                    brickModels = new SpriteModel[3][8];
                    for (int i = 0; i < 8; i++) {
                        if (i == 7) {
                            brickModels[0][i] = new SpriteModel();
                            brickModels[0][i].buildBox(2, i);
                            brickModels[1][i] = new SpriteModel();
                            brickModels[1][i].buildBox(1, i);
                        }
                        if (i == 7 || i == 0 || i == 5) {
                            brickModels[2][i] = new SpriteModel();
                            brickModels[2][i].buildBox(0, i);
                        }
                    }
                }
                return;
            case 6:
                // Either appearance may already exist, and only the missing one is built, so this
                // step is safe to repeat.
                if (cellAppearances == null || fadeAppearance == null) {
                    CompositingMode mode = new CompositingMode();
                    mode.setBlending(68);
                    mode.setDepthTestEnable(true);
                    mode.setDepthWriteEnable(true);
                    mode.setAlphaWriteEnable(false);
                    PolygonMode polygonMode = new PolygonMode();
                    polygonMode.setCulling(161);
                    if (fadeAppearance == null) {
                        // fadeAppearance carries no texture; paint swaps it onto brick models to
                        // draw fading ghosts.
                        fadeAppearance = new Appearance();
                        fadeAppearance.setPolygonMode(polygonMode);
                        fadeAppearance.setCompositingMode(mode);
                    }
                    if (cellAppearances == null) {
                        cellAppearances = new Appearance[appearanceIds.length];
                        for (int i = 0; i < 16; i++) {
                            cellAppearances[i] = new Appearance();
                            cellAppearances[i].setPolygonMode(polygonMode);
                            Image image = Draw.getImage(appearanceIds[i]);
                            cellAppearances[i].setTexture(0, new Texture2D(new Image2D(99, image)));
                            cellAppearances[i].setCompositingMode(mode);
                        }
                    }
                }
                return;
            case 7:
                initExtraAppearances();
                return;
            case 8:
                loadBackground();
                return;
            case 9:
                // Four layers of the pickup marker: the base layer under every pickup, and one of
                // three tier layers on top chosen by pickup type.
                pickupSpecialBank = new SequencePlayer(Draw.load(new int[]{327703}));
                pickupCommonBank = new SequencePlayer(Draw.load(new int[]{327704}));
                pickupRareBank = new SequencePlayer(Draw.load(new int[]{327705}));
                pickupBaseBank = new SequencePlayer(Draw.load(new int[]{327706}));
                return;
            case 10:
                // One bank per icon id at the same index; tick advances them and drawSlotFrame and
                // the pickups paint them.
                iconBanks = new SequencePlayer[iconIds.length];
                for (int i = 0; i < iconIds.length; i++) {
                    if (iconIds[i] != -1) {
                        iconBanks[i] = new SequencePlayer(Draw.load(new int[]{iconIds[i]}));
                    }
                }
                break;
            case 11: {
                // The step between border tiles comes from the frame info of frame 1 (x) and frame
                // 3 (y); paint uses them to tile the popup frame.
                frameBank = new SequencePlayer(Draw.load(327794), true);
                frameBank.resetToFrame(1);
                Point3 info = frameBank.getFrameInfo();
                frameStepX = info.x;
                frameBank.resetToFrame(3);
                frameStepY = frameBank.getFrameInfo().y;
                marathonPalette = 3;
                return;
            }
            case 12:
                // The particle bank is reloaded on every call; the sprite batch is built only
                // once.
                screenParticleBank = new SequencePlayer(Draw.load(327792), true);
                if (spriteBatch == null) {
                    spriteBatch = new SpriteModel();
                    spriteBatch.initBatch();
                    return;
                }
                break;
            case 13:
                // Ring texture for the blast; paint scales it with the blast timer.
                blastNode = new ShapeNode(196615);
                blastNode.setTextureResource(327784);
                break;
            default:
                break;
        }
    }

    /**
     * Puts all 50 smoke spawn points at ball 0's current world position, so puffs start at the
     * ball until new points are written.
     */
    private static void initSpawnPoints() {
        for (int i = 0; i < 50; i++) {
            int spawnX = (int) (AchievementMenu.ballStates[0][4] * 0.277F);
            int spawnZ = (int) (AchievementMenu.ballStates[0][5] * 0.277F);
            int base = i << 1;
            spawnData[base] = spawnX;
            spawnData[base + 1] = spawnZ;
        }
    }

    private static boolean isFireballActive() {
        if (AchievementMenu.fireballTimer > 0) {
            return true;
        }
        return false;
    }

    private static boolean isChainActive() {
        if (AchievementMenu.chainTimer > 0) {
            return true;
        }
        return false;
    }

    private static void resetSpawnData() {
        for (int i = 0; i < 5; i++) {
            // Sets index (i << 2) + 2 of the first five groups of four ints to -100.
            smokeData[(i << 2) + 2] = -100;
        }
    }

    /**
     * Uses the first live ball, or ball 0 when none is live.
     */
    private static final float activeBallX() {
        return AchievementMenu.ballStates[findActiveBall()][4] * 0.277F;
    }

    // height of the current jump arc
    private static final float jumpHeight() {
        // Parabola p - p² peaks at 0.25 when p = 0.5: jumpTimer 500 gives 0.25 * 2000 = 500, and 0
        // or 1000 give 0.
        float progress = AchievementMenu.jumpTimer / 1000.0F;
        return (-progress * progress + progress) * 2000.0F;
    }

    private static final float activeBallZ() {
        // Adds 50 board units to z before scaling, the same offset paint uses when drawing the
        // ball.
        return (AchievementMenu.ballStates[findActiveBall()][5] + 50) * 0.277F;
    }

    /**
     * Draws a white two-pixel border with the corners cut, fills the inside with color and paints
     * icon icon on top.
     */
    private static void drawSlotFrame(int x, int y, int width, int height, int icon, int color, Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(x - 1, y - 1, width + 2, 1);
        graphics.fillRect(x, y - 2, width, 1);
        graphics.fillRect(x - 1, y, 1, height);
        graphics.fillRect(x - 2, y + 1, 1, height - 2);
        graphics.fillRect(x + width, y, 1, height);
        graphics.fillRect(x + width + 1, y + 1, 1, height - 2);
        graphics.fillRect(x - 1, y + height, width + 2, 1);
        graphics.fillRect(x, y + height + 1, width, 1);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        // Every icon is offset by bank 6's origin, so all slot icons line up the same way inside
        // their frames.
        int offsetX = iconBanks[6].getX();
        int offsetY = iconBanks[6].getY();
        iconBanks[icon].paint(graphics, x + offsetX, y + offsetY);
    }

    /**
     * Linear search; true when item appears anywhere in upgradeKinds.
     */
    public static final boolean isUnlocked(int item) {
        for (int i = 0; i < AchievementMenu.upgradeKinds.length; i++) {
            if (AchievementMenu.upgradeKinds[i] == item) {
                return true;
            }
        }
        return false;
    }

    public static final void refreshView() {
        Renderer3D.init(Device.getScreenWidth(), Device.getScreenHeight());
    }

    /**
     * Draws a non-negative number digit by digit with the 3D digit nodes, one step of 1.8 cells
     * per digit; the y argument is not used.
     */
    private static final void drawNumber(int value, float x, float y, float z, boolean alignRight) {
        int digits = 0;
        int divisor = 1;
        // Counts digits, with at least one so that 0 draws a single digit; divisor ends at
        // 10^digits.
        for (int rest = value; rest > 0 || digits == 0; rest /= 10) {
            divisor *= 10;
            digits++;
        }
        float step = cellsToWorldX(1) * 1.8F;
        // Without alignRight the last digit sits one step left of x; with it the first digit does.
        // For 42: digits at x - 2s and x - s, or at x - s and x.
        float cursor = x - digits * step;
        if (alignRight) {
            cursor += (digits - 1) * step;
        }
        for (int i = 0; i < digits; i++) {
            divisor /= 10;
            // Takes digits from the most significant down by shrinking divisor: for 42, 42 / 10 %
            // 10 = 4, then 42 / 1 % 10 = 2.
            int digit = value / divisor % 10;
            digitGroups[digit].setIdentity();
            digitGroups[digit].postTranslate(cursor, 0.0F, z);
            digitGroups[digit].postScale(0.7F, 0.7F, 0.7F);
            digitGroups[digit].renderNode();
            cursor += step;
        }
    }

    /**
     * Game mode 2 cycles through the colour table; other modes use the chosen palette.
     */
    private static int currentPalette() {
        if (AchievementMenu.gameMode == 2) {
            return marathonPalette % AchievementMenu.colorTable.length;
        }
        return selectedPalette;
    }

    private static final void showPopup(int value, int duration) {
        popupValue = value;
        popupDuration = duration;
        popupElapsed = 0;
        popupActive = true;
    }

    public static final void setHitGlowTimer(int time) {
        hitGlowTimer = time;
    }

    /**
     * A request for a slot already running is ignored, so the first schedule wins until
     * clearEffects.
     */
    private static final void scheduleEffect(int slot, boolean fadeIn, int duration, int color) {
        if (!effectEnabled[slot]) {
            effectEnabled[slot] = true;
            effectFadeIn[slot] = fadeIn;
            effectElapsed[slot] = 0;
            effectDuration[slot] = duration;
            effectTime[slot] = 1;
            effectColor[slot] = color;
        }
    }

    private static final void clearEffects() {
        for (int i = 0; i < 7; i++) {
            effectEnabled[i] = false;
        }
    }

    /**
     * index addresses messageTexts directly, so loadStrings must have run; tick moves state 1 to
     * the visible state on its next call.
     */
    public static final void showMessage(int index) {
        messageState = 1;
        currentMessage = messageTexts[index];
        messageDelay = 0;
    }

    /**
     * State 2 waits 500 ms in tick before the text becomes visible.
     */
    public static final void showMessageDelayed(int index) {
        messageState = 2;
        currentMessage = getMessage(index);
        messageDelay = 0;
    }

    public static final String getMessage(int index) {
        // Offsets into the last eight texts: with 39 ids, index 0 reads entry 31 and index 7 entry
        // 38.
        return messageTexts[index + messageTextIds.length - 8];
    }

    // draws the vector commands of the player's current frame
    private static void drawVectorFrame(SequencePlayer player, Graphics graphics, int x, int y, int scale) {
        FrameData data;
        // Returns without drawing when the player has no sequence.
        if ((data = player.getSequence()) == null) {
            return;
        }
        // Each command row holds the type at [0] and four coordinates at [2..5], scaled by scale /
        // 256: 256 draws at 1:1 and 512 at double size.
        int[][] commands = data.getFrame(player.getFrameIndex()).getCommands();
        int count = commands.length;
        for (int i = 0; i < count; i++) {
            int type = commands[i][0];
            int x1 = commands[i][2] * scale >> 8;
            int y1 = commands[i][3] * scale >> 8;
            int x2 = commands[i][4] * scale >> 8;
            int y2 = commands[i][5] * scale >> 8;
            // Type 4 is a line between two points, type 3 an outline and type 2 a filled
            // rectangle, where the last two coordinates are width and height; other types are
            // skipped.
            if (type == 4) {
                graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
            } else if (type == 3) {
                graphics.drawRect(x + x1, y + y1, x2, y2);
            } else if (type == 2) {
                graphics.fillRect(x + x1, y + y1, x2, y2);
            }
        }
    }

    private static final void addEffectEntry(int worldX, int worldZ, int startSize, int endSize, int duration,
            int thickness, int delay, int shape) {
        // Writes over the oldest of 15 slots; tick waits out delay before growing elapsed, and
        // paint draws the ring only between those points.
        int base = effectIndex * 10;
        fxData[base] = worldX;
        fxData[base + 1] = worldZ;
        fxData[base + 2] = startSize;
        fxData[base + 3] = endSize;
        fxData[base + 4] = 0;
        fxData[base + 5] = duration;
        fxData[base + 7] = thickness;
        fxData[base + 6] = shape;
        fxData[base + 8] = delay;
        fxData[base + 9] = 0;
        effectIndex = ++effectIndex % 15;
    }

    /**
     * Entering phase 2 clears warnFlag so the countdown can set it again after 500 ms.
     */
    public static final void setPhase(int newPhase) {
        switch (newPhase) {
            case 2:
                warnFlag = false;
                break;
            default:
                break;
        }
        phase = newPhase;
        phaseTimer = 0;
    }

    /**
     * Every timer moves by a fixed 25 per call; the delta argument is not read. Needs the pickup
     * banks, icon banks and sparkData to exist.
     */
    public static void tick(int delta) {
        pickupRareBank.update(25);
        pickupCommonBank.update(25);
        pickupSpecialBank.update(25);
        // Combo count resets when its timer runs out; passing 10 resets it and starts 10 s of
        // background wobble.
        comboTimer = Math.max(0, comboTimer - 25);
        wobbleTimer = Math.max(0, wobbleTimer - 25);
        if (comboTimer <= 0) {
            comboCount = 0;
        }
        if (comboCount > 10) {
            comboCount = 0;
            wobbleTimer = 10000;
        }
        phaseTimer += 25;
        // Phase exits: phase 2 starts board play after 1300 ms, phase 3 ends after 1000 ms and
        // phase 4 after 500 ms, all returning to phase 1.
        switch (phase) {
            case 2:
                if (phaseTimer > 500 && !warnFlag) {
                    warnFlag = true;
                }
                if (phaseTimer > 1300) {
                    AchievementMenu.startBoardPlay();
                    setPhase(1);
                }
                break;
            case 3:
                if (phaseTimer > 1000) {
                    setPhase(1);
                }
                break;
            case 4:
                if (phaseTimer > 500) {
                    setPhase(1);
                }
                break;
            default:
                break;
        }
        // The camera eases with the same fixed 25 ms step.
        updateCamera(25);
        collectTimer = Math.max(0, collectTimer - 25);
        for (int i = 0; i < wallHighlights.length; i++) {
            wallHighlights[i] = Math.max(0, wallHighlights[i] - 25);
        }
        // tick only adds to flashTimer while a flash is active.
        if (flashActive != 0 && (flashTimer += 25) >= flashDuration) {
            flashActive = 0;
        }
        emitTimer += 25;
        // While game state 14 or 15 runs, or nitro is on, a screen particle is emitted once
        // emitTimer passes 100, which with steps of 25 is every fifth tick (125 ms).
        if (AchievementMenu.gameState == 14) {
            if (emitTimer > 100) {
                emitTimer = 0;
                spawnParticles(3, 0, 0, 0, 1, 1);
            }
        } else if (AchievementMenu.gameState == 15) {
            if (emitTimer > 100) {
                emitTimer = 0;
                spawnParticles(2, 0, 0, 0, 1, 1);
            }
        } else if (nitroFlag && emitTimer > 100) {
            emitTimer = 0;
            spawnParticles(4, 0, 0, 0, 1, 1);
        }
        // trailTimer reloads to 100 when it reaches 0, so trails fire every fourth tick; each live
        // ball spawns type 5 + i at its last drawn position while fire or chain is active.
        if ((trailTimer = Math.max(0, trailTimer - 25)) == 0) {
            trailTimer = 100;
            for (int i = 0; i < 3; i++) {
                if (AchievementMenu.ballStates[i][1] != 0 && (isFireballActive() || isChainActive())) {
                    spawnParticles(i + 5, ballWorldPositions[i][0], ballWorldPositions[i][1], ballWorldPositions[i][2], 1, 1);
                }
            }
        }
        // Shake is rebuilt from zero each tick: randomPositive() % 2000 - 1000 lies in -1000..999,
        // times at most 500 / 10000 gives up to ±50 units; frenzy replaces it with a fixed
        // strength of 800, up to ±80.
        shakeX = 0.0F;
        shakeZ = 0.0F;
        if (shakeAmount > 0) {
            int amount = Math.min(500, shakeAmount);
            shakeX = (AchievementMenu.randomPositive() % 2000 - 1000) * amount / 10000.0F;
            shakeZ = (AchievementMenu.randomPositive() % 2000 - 1000) * amount / 10000.0F;
        }
        if (AchievementMenu.frenzyTimer > 0) {
            shakeX = (AchievementMenu.randomPositive() % 2000 - 1000) * 800 / 10000.0F;
            shakeZ = (AchievementMenu.randomPositive() % 2000 - 1000) * 800 / 10000.0F;
        }
        shakeAmount = Math.max(0, shakeAmount - 25);
        // Advances every loaded icon bank so pickup and slot icons animate.
        for (int i = 0; i < iconIds.length; i++) {
            if (iconBanks[i] != null) {
                iconBanks[i].update(25);
            }
        }
        idleTimer += 25;
        // A ghost first waits out its delay, then fades for 600 ms and is freed; source 1 ghosts
        // start two square rings at the moment the delay ends.
        for (int i = 0; i < 30; i++) {
            int base = i * 10;
            if (ghostData[base] == 1) {
                if (ghostData[base + 6] < ghostData[base + 5]) {
                    ghostData[base + 6] += 25;
                    if (ghostData[base + 6] >= ghostData[base + 5]) {
                        int source = ghostData[base + 8] >> 16 & 0xffff;
                        if (source == 1) {
                            addEffectEntry(ghostData[base + 1], ghostData[base + 2], 10, 200,
                                    300 + Math.abs(AchievementMenu.nextRandom() % 200), 10, 0, 1);
                            addEffectEntry(ghostData[base + 1], ghostData[base + 2], 10, 200,
                                    300 + Math.abs(AchievementMenu.nextRandom() % 200), 15,
                                    150 + Math.abs(AchievementMenu.nextRandom() % 100), 1);
                        }
                    }
                } else {
                    ghostData[base + 4] += 25;
                    if (ghostData[base + 4] > 600) {
                        ghostData[base] = 0;
                    }
                }
            }
        }
        // The offset follows the timer down linearly: strength 30 gives 26 after one tick (175 *
        // 30 / 200), keeps its last value on the tick the timer reaches 0, and is zeroed on the
        // next.
        for (int i = 0; i < 2; i++) {
            if (hitTimers[i] > 0) {
                hitTimers[i] -= 25;
                if (hitTimers[i] > 0) {
                    paddleOffsets[i] = hitTimers[i] * hitStrengths[i] / hitMaxes[i];
                }
            } else {
                paddleOffsets[i] = 0;
            }
        }
        // Each ring first counts its delay, then its elapsed time; unused slots are advanced too,
        // which paint ignores once elapsed passes duration.
        for (int i = 0; i < 15; i++) {
            int base = i * 10;
            if (fxData[base + 9] < fxData[base + 8]) {
                fxData[base + 9] += 25;
            } else {
                fxData[base + 4] += 25;
            }
        }
        smokeClock += 25;
        // One puff per 30 units of clock, so with 25 per tick about five puffs come in six ticks
        // and the leftover is carried over.
        while (smokeClock > 30) {
            int spawnBase = spawnCursor * 3;
            int spawnX = spawnData[spawnBase];
            int spawnY = spawnData[spawnBase + 1];
            int spawnZ = spawnData[spawnBase + 2];
            int smokeBase = smokeCursor * 5;
            // Fire jitters each coordinate by nextRandom() % 3 and lives 150-349 ms; otherwise
            // puffs sit exactly on the spawn point and live 100-299 ms.
            if (isFireballActive()) {
                smokeData[smokeBase] = spawnX + AchievementMenu.nextRandom() % 3;
                smokeData[smokeBase + 1] = spawnY + AchievementMenu.nextRandom() % 3;
                smokeData[smokeBase + 2] = spawnZ + AchievementMenu.nextRandom() % 3;
            } else {
                smokeData[smokeBase] = spawnX;
                smokeData[smokeBase + 1] = spawnY;
                smokeData[smokeBase + 2] = spawnZ;
            }
            if (isFireballActive()) {
                smokeData[smokeBase + 3] = 150 + Math.abs(AchievementMenu.nextRandom() % 200);
            } else {
                smokeData[smokeBase + 3] = 100 + Math.abs(AchievementMenu.nextRandom() % 200);
            }
            smokeData[smokeBase + 4] = smokeData[smokeBase + 3];
            smokeCursor = ++smokeCursor % 5;
            smokeClock -= 30;
        }
        // The spawn cursor moves once per tick, independent of how many puffs were made.
        spawnCursor = ++spawnCursor % 50;
        for (int i = 0; i < 5; i++) {
            smokeData[i * 5 + 3] -= 25;
        }
        // Message state machine: 1 becomes 3 at once, 2 becomes 3 after 500 ms, 3 hides after 2000
        // ms and 4 hides after 500 ms.
        messageDelay += 25;
        switch (messageState) {
            case 1:
                messageState = 3;
                messageDelay = 0;
                break;
            case 2:
                if (messageDelay >= 500) {
                    messageDelay = 0;
                    messageState = 3;
                }
                break;
            case 3:
                if (messageDelay >= 2000) {
                    messageDelay = 0;
                    messageState = 0;
                }
                break;
            case 4:
                if (messageDelay >= 500) {
                    messageDelay = 0;
                    messageState = 0;
                }
                break;
            default:
                break;
        }
        // Integrates live particles with the velocity from before this tick: position += old
        // velocity * 25, then velocity += acceleration * 25.
        for (int i = 0; i < 15; i++) {
            int base = i * 15;
            if (sparkData[base + 10] > 0) {
                int velocityX = sparkData[base + 3];
                int velocityY = sparkData[base + 4];
                int velocityZ = sparkData[base + 5];
                sparkData[base + 3] += sparkData[base + 6] * 25;
                sparkData[base + 4] += sparkData[base + 7] * 25;
                sparkData[base + 5] += sparkData[base + 8] * 25;
                sparkData[base] += velocityX * 25;
                sparkData[base + 1] += velocityY * 25;
                sparkData[base + 2] += velocityZ * 25;
                sparkData[base + 9] -= 25;
                // When life runs out [10] is decremented and the slot is re-initialised with the
                // same type; at 0 the slot counts as free again.
                if (sparkData[base + 9] < 0) {
                    sparkData[base + 10]--;
                    initParticle(i, sparkData[base + 11]);
                }
            }
        }
        // Popup times keep falling below zero; paint shows a popup only while its time is above
        // zero.
        for (int i = 0; i < 5; i++) {
            comboPopups[(i << 2) + 2] -= 25;
        }
        if ((popupElapsed += 25) > popupDuration) {
            popupActive = false;
        }
        hitGlowTimer = Math.max(0, hitGlowTimer - 25);
        // Nitro lasts 2000 ms and then clears along with its timer.
        if (nitroFlag && (nitroTimer += 25) > 2000) {
            nitroFlag = false;
            nitroTimer = 0;
        }
    }

    public static final int packRgb(int red, int green, int blue) {
        // Channels are not masked, so each must be in 0..255 to stay in its own byte.
        return red << 16 | green << 8 | blue;
    }

    /**
     * index selects one of the four walls; 300 ms matches the divisor paint uses to blend the
     * highlight.
     */
    public static final void flashWall(int index) {
        wallHighlights[index] = 300;
    }

    private static int blendColor(int from, int to, int amount) {
        // amount 0..255 weights to over from. Green is done alone, while red and blue share one
        // multiply under the 0xff00ff mask without overlapping; black to white at 128 gives 0x7f00
        // and 0x7f007f, that is 0x7f7f7f.
        return ((to >> 8 & 0xff) * amount + (from >> 8 & 0xff) * (255 - amount) & 0xff00)
                + ((to & 0xff00ff) * amount + (from & 0xff00ff) * (255 - amount) >> 8 & 0xff00ff);
    }

    /**
     * Draws value with the 3D digit nodes from the last digit leftward, centred on x; the y and
     * scale arguments are not used and the height is fixed at -1500.
     */
    private static void drawDigits3D(SequencePlayer bank, ShapeNode[] digits, int x, int y, int z, int value,
            int scale) {
        bank.resetToFrame(5);
        // The glyph width comes from frame 5 of the bank, times 5; the shift pair leaves small
        // widths unchanged.
        int glyphWidth = bank.getWidth() * 5;
        int spacing = glyphWidth << 8 >> 8;
        int left = x - spacing / 2;
        int digitCount = 0;
        if (value == 0) {
            digitCount = 1;
        } else {
            int rest = value;
            while (rest != 0) {
                rest /= 10;
                digitCount++;
            }
        }
        // Starts at the right end of the centred run: for 305 with spacing 50 and x 1000, left is
        // 975 and cursor 975 + (150 + 20) / 2 = 1060, so digits land at 1060, 1000 and 940.
        int cursor = left + (digitCount * spacing + (digitCount - 1) * 10 >> 1);
        if (value == 0) {
            digits[0].setIdentity();
            digits[0].postTranslate(cursor, -1500, z);
            digits[0].renderNode();
            return;
        }
        while (value > 0) {
            int digit = value % 10;
            value /= 10;
            if (digit >= 0 && digit < 10) {
                digits[digit].setIdentity();
                digits[digit].postTranslate(cursor, -1500, z);
                digits[digit].renderNode();
            }
            cursor -= spacing + 10;
        }
    }

    /**
     * Draws value with the vector frames of bank, last digit first and moving left; frame 10 is
     * added as the sign when withSign is set.
     */
    private static void drawNumber2D(Graphics graphics, SequencePlayer bank, int x, int y, int value, int scale,
            boolean withSign, boolean centered) {
        int width = bank.getWidth();
        int scaledWidth = width * scale >> 8;
        if (centered) {
            int digits = 0;
            if (value == 0) {
                digits = 1;
            } else {
                int rest = value;
                while (rest != 0) {
                    rest /= 10;
                    digits++;
                }
            }
            // With centered, x moves right by half the total width; for 3 digits of width 10 at
            // scale 256 that is (30 + 2) >> 1 = 16.
            x += digits * scaledWidth + (digits - 1) >> 1;
        }
        int cursorX = x;
        int cursorY = y;
        // Zero draws frame 0 once; otherwise each digit d draws frame d.
        if (value == 0) {
            bank.resetToFrame(0);
            drawVectorFrame(bank, graphics, cursorX, cursorY, scale);
        } else {
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                if (digit >= 0 && digit < 10) {
                    bank.resetToFrame(digit);
                    drawVectorFrame(bank, graphics, cursorX, cursorY, scale);
                }
                cursorX -= scaledWidth + 1;
            }
        }
        if (withSign) {
            bank.resetToFrame(10);
            drawVectorFrame(bank, graphics, cursorX, cursorY, scale);
        }
    }

    /**
     * Returns 0..0.8: how far the camera leans toward the active ball as it nears the final brick,
     * from the 3D distance between the two.
     */
    public static float computeCameraBlend(boolean fromPlayer) {
        float dx;
        float dy;
        float dz;
        if (fromPlayer) {
            dx = cellsToWorldX(AchievementMenu.getColumn(AchievementMenu.finalBrick)) - activeBallX();
            dy = -jumpHeight();
            dz = cellsToWorldZ(AchievementMenu.getRow(AchievementMenu.finalBrick)) - activeBallZ();
        } else {
            // Without fromPlayer the ball position is stepped back by one 25 ms frame of its
            // velocity ([6], [7] scaled by 25 / 256).
            int ballX = AchievementMenu.ballStates[findActiveBall()][4]
                    - (AchievementMenu.ballStates[findActiveBall()][6] * 25 >> 8);
            int ballZ = AchievementMenu.ballStates[findActiveBall()][5]
                    - (AchievementMenu.ballStates[findActiveBall()][7] * 25 >> 8);
            dx = cellsToWorldX(AchievementMenu.getColumn(AchievementMenu.finalBrick)) - ballX * 0.277F;
            dy = -jumpHeight();
            dz = cellsToWorldZ(AchievementMenu.getRow(AchievementMenu.finalBrick)) - ballZ * 0.277F;
        }
        float closeness;
        // Closeness is 1 at the brick and 0 at three rows or more away.
        if ((closeness = 1.0F - (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / cellsToWorldZ(3)) < 0.0F) {
            closeness = 0.0F;
        }
        float remoteness = 1.0F - closeness;
        // Eases as 0.8 * (1 - (1 - c)²): distance 0 gives 0.8, half of three rows gives 0.8 * 0.75
        // = 0.6, three rows or more gives 0.
        return (1.0F - remoteness * remoteness) * 0.8F;
    }

    private static float cameraFocusX() {
        // Sits 60% of the way from the board centre column (10) toward paddle 0's centre, plus the
        // current shake.
        float focus = cellsToWorldX(10) + (paddleCenterX(0) - cellsToWorldX(10)) * 0.6F + shakeX;
        // With only the last brick left the focus moves toward the ball by the blend from
        // computeCameraBlend.
        if (AchievementMenu.isLastBrickLeft()) {
            return focus + (activeBallX() - focus) * computeCameraBlend(true);
        }
        return focus;
    }

    private static float cameraFocusY() {
        // Fixed eye height, pulled toward the jump height on the last brick.
        float focus = 2810.0F;
        if (AchievementMenu.isLastBrickLeft()) {
            return focus + (jumpHeight() - focus) * computeCameraBlend(true);
        }
        return focus;
    }

    private static float cameraFocusZ() {
        // Ten rows in, plus 1551, plus a tenth of ball 0's world z and the shake.
        float base = 1551.0F + cellsToWorldZ(10);
        float focus = base + AchievementMenu.ballStates[0][5] * 0.277F * 0.1F + shakeZ;
        if (AchievementMenu.isLastBrickLeft()) {
            return focus + (activeBallZ() - focus) * computeCameraBlend(true);
        }
        return focus;
    }

    private static float fromBelowCamY() {
        // Time left as a fraction of the entrance: 1 at its start and 0 at its end.
        int remaining = AchievementMenu.phaseDuration - AchievementMenu.phaseElapsed;
        float fraction = (float) remaining / AchievementMenu.phaseDuration;
        // Starts 4000 below the normal height and rises on a squared curve, so most of the climb
        // comes early.
        return cameraFocusY() - fraction * fraction * 4000.0F;
    }

    private static float fromBelowCamZ() {
        int remaining = AchievementMenu.phaseDuration - AchievementMenu.phaseElapsed;
        // Starts 15 rows further back and moves in linearly as time runs out.
        return cameraFocusZ() + cellsToWorldZ(15) * remaining / AchievementMenu.phaseDuration;
    }

    private static float bottomExitCamY() {
        // At transitionTime 1000 the eye has dropped the whole 2810 to height 0.
        return cameraFocusY() - AchievementMenu.transitionTime * 2810 / 1000;
    }

    private static float bottomExitCamZ() {
        // Moves 510 further back by transitionTime 1000.
        return cameraFocusZ() + AchievementMenu.transitionTime * 510 / 1000;
    }

    private static float fromAboveCamY() {
        int remaining = AchievementMenu.phaseDuration - AchievementMenu.phaseElapsed;
        // Starts 2510 below the normal height and rises linearly over the phase.
        return cameraFocusY() - remaining * 2510 / AchievementMenu.phaseDuration;
    }

    private static float fromAboveCamZ() {
        int remaining = AchievementMenu.phaseDuration - AchievementMenu.phaseElapsed;
        // Starts 510 nearer and moves back linearly over the phase.
        return cameraFocusZ() - remaining * 510 / AchievementMenu.phaseDuration;
    }

    public static void applyCamera() {
        // Shake moves the eye only; the target stays put, so shaking tilts the view.
        Renderer3D.lookAt(camX + shakeX, camY, camZ + shakeZ, targetX, targetY, targetZ, 0.0F, 1.0F, 0.0F);
    }

    /**
     * First ball whose [1] is non-zero, or 0 when none is live.
     */
    private static int findActiveBall() {
        for (int i = 0; i < 3; i++) {
            if (AchievementMenu.ballStates[i][1] != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Works out where the eye and target should be for the current game state, then either snaps
     * to them or moves a share of the way there.
     */
    public static void updateCamera(int dt) {
        float desiredSmoothing = 4.0F;
        boolean forceSnap = false;
        float desiredCamX = cameraFocusX();
        float desiredCamY = cameraFocusY();
        float desiredCamZ = cameraFocusZ();
        // The target leans 40% toward paddle 0, less than the eye's 60%.
        float desiredTargetX = cellsToWorldX(10) + (paddleCenterX(0) - cellsToWorldX(10)) * 0.4F;
        float desiredTargetY = 0.0F;
        float desiredTargetZ = cellsToWorldZ(10);
        // With the last brick left and exactly one ball live, the camera eases more slowly and the
        // target is pulled toward the ball.
        if (AchievementMenu.isLastBrickLeft()) {
            int activeBalls = 0;
            for (int i = 0; i < 3; i++) {
                if (AchievementMenu.ballStates[i][1] != 0) {
                    activeBalls++;
                }
            }
            if (activeBalls == 1) {
                desiredSmoothing = 3.0F;
                desiredTargetX += (activeBallX() - desiredTargetX) * computeCameraBlend(true);
                desiredTargetY = 0.0F + jumpHeight() * computeCameraBlend(true);
                desiredTargetZ += (activeBallZ() - desiredTargetZ) * computeCameraBlend(true);
            }
        }
        // State 14 slides eye and target 3700 units by transitionTime 1000 and shrinks the zoom
        // scale by 2.5 per second, 0.0625 for a 25 ms step.
        if (AchievementMenu.gameState == 14) {
            desiredCamZ -= AchievementMenu.transitionTime * 3700 / 1000;
            desiredTargetZ -= AchievementMenu.transitionTime * 3700 / 1000;
            AchievementMenu.scale = Math.max(AchievementMenu.scale - 2.5F * dt / 1000.0F, 0.0F);
        } else if (AchievementMenu.gameState == 15) {
            // State 15 follows the bottom exit path while the target drops by ten rows' depth over
            // the transition.
            desiredCamX = cameraFocusX();
            desiredCamY = bottomExitCamY();
            desiredCamZ = bottomExitCamZ();
            desiredTargetY -= AchievementMenu.transitionTime * cellsToWorldZ(10) / 1000.0F;
            desiredTargetZ = cellsToWorldZ(10) - AchievementMenu.transitionTime * 1000 / 1000;
        } else if (AchievementMenu.gameState != 16 && AchievementMenu.gameState != 17) {
            int centerX = (int) cellsToWorldX(10);
            int centerZ = (int) cellsToWorldZ(8);
            // scale 0..1 moves the camera from its normal view toward a close-up behind the first
            // live ball.
            if (AchievementMenu.scale > 0.01F) {
                int activeBall;
                for (activeBall = 0; activeBall < 3 && AchievementMenu.ballStates[activeBall][1] == 0; activeBall++) {
                }
                if (activeBall == 3) {
                    activeBall = 0;
                }
                float worldX = AchievementMenu.ballStates[activeBall][4] * 0.277F;
                float worldZ = AchievementMenu.ballStates[activeBall][5] * 0.277F;
                float zoomCamX = worldX + (paddleCenterX(0) - worldX) * 0.3F;
                float zoomCamY = 0.4F * cameraFocusY();
                float zoomCamZ = worldZ + 7 * AchievementMenu.cellHeight * 0.277F;
                desiredCamX += (zoomCamX - desiredCamX) * AchievementMenu.scale;
                desiredCamY += (zoomCamY - desiredCamY) * AchievementMenu.scale;
                desiredCamZ += (zoomCamZ - desiredCamZ) * AchievementMenu.scale;
                desiredTargetX += (worldX - desiredTargetX) * AchievementMenu.scale;
                desiredTargetZ += (worldZ - desiredTargetZ) * AchievementMenu.scale;
            }
            if (AchievementMenu.spinTimer > 0) {
                // orbit the camera around the board centre
                int angle = (AchievementMenu.spinTimer << 9 << 1) / 8000;
                // radiusScale is 8.8 fixed point, 256 keeping the radius unchanged; slow level 1
                // replaces the linear angle with an eased one and lets the radius swell and
                // shrink.
                int radiusScale = 256;
                if (AchievementMenu.slowLevel == 1) {
                    float progress = angle / 1024.0F;
                    float eased;
                    angle = AchievementMenu.sineAt((int) (eased = progress * progress * 2048.0F)) * 48 >> 12;
                    radiusScale = (AchievementMenu.sineAt((int) eased << 1) << 6 >> 12) + 256;
                }
                // Rotates the eye's offset from board centre with sine and cosine values scaled by
                // 4096 (>> 12), then moves it back around the centre.
                int dx = (int) (desiredCamX - centerX) * radiusScale >> 8;
                int dz = (int) (desiredCamZ - centerZ) * radiusScale >> 8;
                float rotatedX = (AchievementMenu.cosineAt(angle) * dx >> 12)
                        - (AchievementMenu.sineAt(angle) * dz >> 12);
                float rotatedZ = (AchievementMenu.sineAt(angle) * dx >> 12)
                        + (AchievementMenu.cosineAt(angle) * dz >> 12);
                desiredCamX = rotatedX + centerX;
                desiredCamZ = rotatedZ + centerZ;
            }
            // During the countdown the eye rises linearly from height 500 at phaseTimer 0 to the
            // normal height at 1300, when tick ends the phase.
            if (phase == 2) {
                forceSnap = true;
                desiredCamY = 500.0F + (desiredCamY - 500.0F) * phaseTimer / 1300.0F;
            }
            // Entrance styles 1 and 2 snap to the paths from below and from above, with the target
            // starting 2000 lower or higher.
            if (AchievementMenu.phaseDuration != 0) {
                switch (AchievementMenu.entranceStyle) {
                    case 1: {
                        forceSnap = true;
                        float fraction = (float) (AchievementMenu.phaseDuration - AchievementMenu.phaseElapsed)
                                / AchievementMenu.phaseDuration;
                        float lowered = desiredTargetY - fraction * 2000.0F;
                        desiredCamX = cameraFocusX();
                        desiredCamY = fromBelowCamY();
                        desiredCamZ = fromBelowCamZ();
                        desiredTargetY = lowered;
                        break;
                    }
                    case 2: {
                        forceSnap = true;
                        float fraction = (float) (AchievementMenu.phaseDuration - AchievementMenu.phaseElapsed)
                                / AchievementMenu.phaseDuration;
                        float raised = desiredTargetY + fraction * 2000.0F;
                        desiredCamX = cameraFocusX();
                        desiredCamY = fromAboveCamY();
                        desiredCamZ = fromAboveCamZ();
                        desiredTargetY = raised;
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            // States 16 and 17 lift eye and target by 20 rows' depth at transitionTime 1000.
            desiredCamY += AchievementMenu.transitionTime * cellsToWorldZ(20) / 1000.0F;
            desiredTargetY += AchievementMenu.transitionTime * cellsToWorldZ(20) / 1000.0F;
        }
        // dt 25 with smoothing 4 moves 0.1 of the remaining gap per call, 3 gives 0.075; the
        // factor is capped at 0.5.
        float smoothing = Math.min(0.5F, desiredSmoothing * dt / 1000.0F);
        // A snap also zeroes the zoom scale so the close-up does not carry into later frames.
        if (forceSnap) {
            AchievementMenu.scale = 0.0F;
            camX = desiredCamX;
            camY = desiredCamY;
            camZ = desiredCamZ;
            targetX = desiredTargetX;
            targetY = desiredTargetY;
            targetZ = desiredTargetZ;
            return;
        }
        camX = camX * (1.0F - smoothing) + desiredCamX * smoothing;
        camY = camY * (1.0F - smoothing) + desiredCamY * smoothing;
        camZ = camZ * (1.0F - smoothing) + desiredCamZ * smoothing;
        targetX = targetX * (1.0F - smoothing) + desiredTargetX * smoothing;
        targetY = targetY * (1.0F - smoothing) + desiredTargetY * smoothing;
        targetZ = targetZ * (1.0F - smoothing) + desiredTargetZ * smoothing;
    }

    /**
     * Sets one colour on every node of the array.
     */
    private static final void setColorAll(int color, ShapeNode[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].setColor(color);
        }
    }

    /**
     * Clears to black, and does nothing more while loading or suspended. Otherwise it renders the
     * 3D scene between Renderer3D.beginFrame and endFrame, then draws the 2D layers on top; later
     * steps draw over earlier ones.
     */
    public static void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
        if (!AchievementMenu.loading && !AchievementMenu.suspended) {
            System.currentTimeMillis();
            screenWidth = Device.getScreenWidth();
            screenHeight = Device.getScreenHeight();
            Renderer3D.beginFrame(graphics);
            // A sine of ±4096 gives a wave of -100..0, so sway runs 0..1 and tilts the background
            // camera for a slow idle swing.
            int wave = (AchievementMenu.sineAt(idleTimer >> 5) * 50 >> 12) - 50;
            float sway = -wave / 100.0F;
            Renderer3D.lookAt(cellsToWorldX(10) + shakeX, 6400.0F - sway * 4000.0F,
                    cellsToWorldZ(17) + shakeZ - sway * cellsToWorldZ(8), cellsToWorldX(10), sway * 2000.0F,
                    cellsToWorldZ(13) - sway * cellsToWorldZ(8), 0.0F, 1.0F, 0.0F);
            // The background uses its own fixed camera; applyCamera is called only after it is
            // drawn.
            backgroundNode.setIdentity();
            backgroundNode.postTranslate(cellsToWorldX(10), -4000.0F, cellsToWorldZ(8));
            if (phase != 3) {
                // Scroll wraps every 25.6 s of idleTimer and runs 0..819.
                int scroll = (idleTimer % 25600 << 5) / 1000;
                // Normal boards wobble only while wobbleTimer runs; bonus boards, state 16 and
                // entrance style 4 always wobble, at twice the rate.
                if (AchievementMenu.levelKind != 3 && AchievementMenu.gameState != 16
                        && AchievementMenu.entranceStyle != 4) {
                    backgroundNode.setColor(0);
                    int wobble = 0;
                    if (wobbleTimer > 0) {
                        wobble = AchievementMenu.sineAt(idleTimer >> 3) << 5 >> 12;
                    }
                    backgroundNode.setScroll(scroll + wobble);
                    backgroundNode.renderNode();
                } else {
                    int wobble = AchievementMenu.sineAt(idleTimer >> 2) << 5 >> 12;
                    backgroundNode.setColor(0);
                    backgroundNode.setScroll(scroll + wobble);
                    backgroundNode.renderNode();
                }
                applyCamera();
                projectBuffer[0] = cellsToWorldX(10);
                projectBuffer[1] = cellsToWorldZ(-25);
                projectBuffer[2] = cellsToWorldZ(1);
                projectBuffer[3] = 1.0F;
                Renderer3D.project(projectBuffer);
                cameraFocusX();
                int textColor = 268435455;
                int centerX = (int) cellsToWorldX(10);
                int centerZ = (int) cellsToWorldZ(8);
                graphics.setColor(textColor);
                setColorAll(textColor, fontGroups);
                setColorAll(textColor, digitGroups);
                // Moves the text one unit in z.
                centerZ++;
                if (messageState != 0) {
                    // Only the visible message state draws text; while any message is pending, the
                    // score is not drawn.
                    if (messageState == 3) {
                        String text = currentMessage;
                        int length = text.length();
                        // Each glyph is ten times the font bank width with a gap of a sixth of
                        // that; each space takes half a letter's advance out of the total.
                        int glyphWidth = fontBank.getWidth() * 5 << 1;
                        int gap = glyphWidth / 6;
                        int totalWidth = length * glyphWidth + (length - 1) * gap;
                        for (int i = 0; i < length; i++) {
                            if (text.toUpperCase().charAt(i) == ' ') {
                                totalWidth -= (gap + glyphWidth) / 2;
                            }
                        }
                        int cursor = centerX - (totalWidth >> 1);
                        for (int i = 0; i < length; i++) {
                            char letter = text.toUpperCase().charAt(i);
                            if (letter != ' ') {
                                // Letters map A to 0; the two umlaut capitals use glyphs 26 and
                                // 27; other characters draw nothing but still advance the cursor.
                                int glyph = letter - 65;
                                if (letter == '\u00d6') {
                                    glyph = 26;
                                }
                                if (letter == '\u00dc') {
                                    glyph = 27;
                                }
                                if (glyph >= 0 && glyph < fontGroups.length) {
                                    fontGroups[glyph].setIdentity();
                                    fontGroups[glyph].postTranslate(cursor, -1500.0F, centerZ);
                                    fontGroups[glyph].postScale(2.0F, 1.0F, 2.0F);
                                    fontGroups[glyph].renderNode();
                                }
                                cursor += gap + glyphWidth;
                            } else {
                                cursor += (gap + glyphWidth) / 2;
                            }
                        }
                    }
                } else if (AchievementMenu.gameMode == 3) {
                    drawDigits3D(digitBank, digitGroups, centerX, -1500, centerZ, AchievementMenu.quartersLeft / 4, 100);
                } else if (AchievementMenu.displayedScore > 0) {
                    drawDigits3D(digitBank, digitGroups, centerX, -1500, centerZ, AchievementMenu.displayedScore, 100);
                }
            } else {
                applyCamera();
            }
            if (phase != 3) {
                int boardIndex = AchievementMenu.currentBoard;
                int palette = currentPalette();
                // distanceFromTop is half the screen in pixels, and percent is the same point as a
                // share of the height, about 50.
                int horizon = screenHeight / 2;
                int distanceFromTop = screenHeight - horizon;
                // Hit glow adds up to 42 and shake up to 30 to each channel; a running blast adds
                // up to 255 as its timer falls from 1600.
                int brighten = hitGlowTimer * 60 / 1000 + Math.min(shakeAmount, 500) * 60 / 1000;
                if (AchievementMenu.blastTimer > 0) {
                    brighten += (1600 - AchievementMenu.blastTimer) * 255 / 1600;
                }
                int percent = distanceFromTop * 100 / screenHeight;
                int[] gradient = AchievementMenu.colorTable[palette];
                if (AchievementMenu.levelKind == 3 || AchievementMenu.gameState == 16) {
                    gradient = AchievementMenu.bonusBoardGradient;
                }
                // gradient holds pairs of (color, percent of screen height)
                int band = 1;
                int skyColor;
                // Moves through the bands until distanceFromTop is below a stop's share of the
                // height, then interpolates each channel between the previous stop and that one.
                // On a 320 pixel screen with stops 0, 40 and 80, 160 pixels passes 40% (128),
                // falls short of 80% (256), and lies 10 of 40 points, a quarter, into the last
                // band.
                while (true) {
                    if (band >= gradient.length / 2) {
                        // Past the last stop the final array element is used as the colour.
                        skyColor = gradient[gradient.length - 1];
                        break;
                    }
                    if (distanceFromTop >= gradient[(band << 1) + 1] * screenHeight / 100) {
                        band++;
                        continue;
                    }
                    int from = gradient[band - 1 << 1];
                    int to = gradient[band << 1];
                    int fromRed = from >> 16;
                    int fromGreen = from >> 8 & 0xff;
                    int fromBlue = from & 0xff;
                    int toRed = to >> 16;
                    int toGreen = to >> 8 & 0xff;
                    int toBlue = to & 0xff;
                    int span = gradient[(band << 1) + 1] - gradient[(band - 1 << 1) + 1];
                    int offset = percent - gradient[(band - 1 << 1) + 1];
                    skyColor = Math.max(0, Math.min(255, brighten + fromRed + (toRed - fromRed) * offset / span)) << 16
                            | Math.max(0, Math.min(255, brighten + fromGreen + (toGreen - fromGreen) * offset / span)) << 8
                            | Math.max(0, Math.min(255, brighten + fromBlue + (toBlue - fromBlue) * offset / span));
                    break;
                }
                // Walls and floor use the sky colour lightened by 24 per channel, capped at 255.
                int lightColor = Math.min(255, (skyColor >> 16) + 24) << 16
                        | Math.min(255, (skyColor >> 8 & 0xff) + 24) << 8 | Math.min(255, (skyColor & 0xff) + 24);
                int white = 16777215;
                setColorAll(16777215, digitGroups);
                // Game modes 1 and 2 show a lives icon and the lives count.
                if (AchievementMenu.gameMode == 2 || AchievementMenu.gameMode == 1) {
                    livesIconNode.setIdentity();
                    livesIconNode.setColor(white);
                    livesIconNode.postTranslate(cellsToWorldX(1), 0.0F, cellsToWorldZ(16) - cellsToWorldZ(1) * 0.5F);
                    livesIconNode.renderNode();
                    drawNumber(AchievementMenu.livesLeft, cellsToWorldX(5), 0.0F, cellsToWorldZ(15), true);
                }
                // Mode 2 shows the wall counter as a number, a divider and 99, except in level
                // kind 1; mode 1 and mode 2 in level kind 1 show a banner or the level number.
                if (AchievementMenu.gameMode != 1 && (AchievementMenu.gameMode != 2 || AchievementMenu.levelKind != 1)) {
                    if (AchievementMenu.gameMode == 2) {
                        drawNumber(AchievementMenu.marathonWall + 1, cellsToWorldX(16), 0.0F, cellsToWorldZ(15), false);
                        dividerNode.setIdentity();
                        dividerNode.postTranslate(cellsToWorldX(15), 0.0F, cellsToWorldZ(15));
                        dividerNode.setColor(white);
                        dividerNode.postRotate(-0.05F, 0.0F, 1.0F, 0.0F);
                        dividerNode.renderNode();
                        drawNumber(99, cellsToWorldX(21), 0.0F, cellsToWorldZ(15), false);
                    }
                } else {
                    float bannerX = cellsToWorldX(18);
                    float bannerZ = cellsToWorldZ(15);
                    if (AchievementMenu.levelKind == 3) {
                        bonusBannerNode.setIdentity();
                        bonusBannerNode.setColor(white);
                        bonusBannerNode.postTranslate(bannerX, 0.0F, bannerZ + cellsToWorldZ(1) * 0.5F);
                        bonusBannerNode.renderNode();
                    } else if (AchievementMenu.levelKind == 1) {
                        bossBannerNode.setIdentity();
                        bossBannerNode.setColor(white);
                        bossBannerNode.postTranslate(bannerX, 0.0F, bannerZ + cellsToWorldZ(1) * 0.5F);
                        bossBannerNode.renderNode();
                    } else {
                        int level = AchievementMenu.careerLevel + AchievementMenu.currentBoard + 1;
                        drawNumber(level, cellsToWorldX(20), 0.0F, cellsToWorldZ(15), false);
                    }
                }
                int floorColor = lightColor;
                int panelColor = lightColor;
                wallMesh.setIdentity();
                // A full 300 ms highlight gives an amount of 256 and 150 ms gives 128.
                wallMesh.setQuadColors(blendColor(panelColor, 16777215, (wallHighlights[0] << 8) / 300),
                        blendColor(panelColor, 16777215, (wallHighlights[1] << 8) / 300),
                        blendColor(panelColor, 16777215, (wallHighlights[2] << 8) / 300),
                        blendColor(panelColor, 16777215, (wallHighlights[3] << 8) / 300), floorColor);
                // The exits are left out of the walls while they are open.
                wallMesh.renderWalls(!exitsOpen);
                if (AchievementMenu.boardHiddenTimer <= 0) {
                    // Board record field 1 is the cell count and field 7 the first cell index.
                    int cellCount = AchievementMenu.boards[boardIndex][1];
                    int firstCell = AchievementMenu.boards[boardIndex][7];
                    // Negative lifts shared by all cells; they are set outside the loop, so each
                    // cell's ripple and drop add to the lift of every later cell this frame.
                    float smallLift = -50.0F;
                    float mediumLift = -75.0F;
                    float largeLift = -100.0F;
                    // Fixed seed, so each cell gets the same pseudo-random delay of 0-999 ms in
                    // every frame and the drop-in looks steady.
                    int seed = 49344;
                    batchSize = 0;
                    for (int cellIndex = firstCell; cellIndex < firstCell + cellCount; cellIndex++) {
                        Object[] cell;
                        if (AchievementMenu.isVisible(cell = AchievementMenu.cells[cellIndex])) {
                            int cellX = ((int[]) cell[1])[1];
                            int cellZ = ((int[]) cell[1])[2];
                            float worldX = cellX * 0.277F;
                            float worldZ = cellZ * 0.277F;
                            if (AchievementMenu.blastTimer > 0) {
                                // Ripple is 20 at the wave front and falls by 1 per 20 units away
                                // from it; for a cell 5 units from centre the front arrives at
                                // blastTimer 800.
                                float ripple = 20.0F - Math.abs(AchievementMenu.distance(10 - AchievementMenu.getColumn(cell),
                                        8 - AchievementMenu.getRow(cell)) * 80 - AchievementMenu.blastTimer + 400) / 20.0F;
                                if (ripple > 0.0F) {
                                    smallLift -= ripple;
                                    mediumLift -= ripple;
                                    largeLift -= ripple;
                                }
                            }
                            // Until a cell's delay has passed it is moved in height: by delay * 4
                            // during the countdown, by -delay * 10 in entrance style 4.
                            if (phase == 2 || AchievementMenu.entranceStyle == 4) {
                                int random = Math.abs(seed = seed * 71 + 1377) % 1000;
                                if (AchievementMenu.entranceStyle == 4) {
                                    float delay = random - AchievementMenu.phaseElapsed;
                                    float drop = -delay * 10.0F;
                                    if (delay > 0.0F) {
                                        smallLift -= drop;
                                        mediumLift -= drop;
                                        largeLift -= drop;
                                    }
                                } else {
                                    float delay = random - phaseTimer;
                                    float drop = delay * 4.0F;
                                    if (delay > 0.0F) {
                                        smallLift -= drop;
                                        mediumLift -= drop;
                                        largeLift -= drop;
                                    }
                                }
                            }
                            // No-damage time makes every cell type 2; one-hit time makes every
                            // cell except types 1 and 6 type 3.
                            int state = AchievementMenu.getType(cell);
                            if (AchievementMenu.noDamageTimer > 0) {
                                state = 2;
                            }
                            if (AchievementMenu.oneHitTimer > 0 && state != 1 && state != 6) {
                                state = 3;
                            }
                            int sizeClass;
                            float offsetX;
                            float lift;
                            float offsetZ;
                            // Shape chooses the model size class, the offset from the cell corner
                            // to its centre and which lift to use.
                            switch (AchievementMenu.getShape(cell)) {
                                case 2:
                                    sizeClass = 1;
                                    offsetX = 100.0F;
                                    lift = -mediumLift;
                                    offsetZ = 75.0F;
                                    break;
                                case 3:
                                    sizeClass = 0;
                                    offsetX = 100.0F;
                                    lift = -largeLift;
                                    offsetZ = 150.0F;
                                    break;
                                default:
                                    sizeClass = 2;
                                    offsetX = 50.0F;
                                    lift = -smallLift;
                                    offsetZ = 75.0F;
                                    break;
                            }
                            // Height is capped at 15000.
                            float height = Math.min(15000.0F, lift);
                            // Chain-marked cells draw as batch frame 26 while the chain runs.
                            if (AchievementMenu.chainTimer > 0 && AchievementMenu.chainMarks[cellIndex] == 1) {
                                batchData[batchSize++] = 26;
                                batchData[batchSize++] = (int) (worldX + offsetX);
                                batchData[batchSize++] = (int) height;
                                batchData[batchSize++] = (int) (worldZ + offsetZ);
                                batchData[batchSize++] = sizeClass;
                            } else if (state == 3) {
                                int bossBoard = AchievementMenu.levelKind == 1 ? 1 : 0;
                                // Frame is the subtype plus four per palette: subtype 1 on palette
                                // 2 gives 9. One-hit time turns frames 16, 17 and 18 into 15, and
                                // a boss board's subtype 2 uses frame 25.
                                int frame = AchievementMenu.getSubType(cell) + (currentPalette() << 2);
                                if (AchievementMenu.oneHitTimer > 0) {
                                    if (frame == 16) {
                                        frame--;
                                    } else if (frame == 17) {
                                        frame -= 2;
                                    } else if (frame == 18) {
                                        frame -= 3;
                                    }
                                }
                                if (bossBoard != 0 && AchievementMenu.getSubType(cell) == 2) {
                                    frame = 25;
                                }
                                // Moving cells are drawn one at a time so they can turn; the rest
                                // join the batch.
                                if (((boolean[]) cell[0])[0] && AchievementMenu.oneHitTimer <= 0
                                        && AchievementMenu.noDamageTimer <= 0) {
                                    VertexBuffer vertexBuffer = brickModels[sizeClass][7].getVertexBuffer();
                                    vertexBuffer.setDefaultColor(16777215);
                                    brickModels[sizeClass][7].setIdentity();
                                    brickModels[sizeClass][7].setFrame(frame);
                                    brickModels[sizeClass][7].postTranslate(worldX + offsetX, height, worldZ + offsetZ);
                                } else {
                                    batchData[batchSize++] = frame;
                                    batchData[batchSize++] = (int) (worldX + offsetX);
                                    batchData[batchSize++] = (int) height;
                                    batchData[batchSize++] = (int) (worldZ + offsetZ);
                                    batchData[batchSize++] = sizeClass;
                                }
                                if (((boolean[]) cell[0])[0] && AchievementMenu.oneHitTimer <= 0
                                        && AchievementMenu.noDamageTimer <= 0) {
                                    // flip animation between the face and the back frame (18)
                                    int flipTime;
                                    // Before moveRange the face shows and turns in over the first
                                    // 150 ms, from -0.5 at time 0 to 0 at 150, with the back frame
                                    // 18 drawn half a turn further; after moveRange the two frames
                                    // swap roles.
                                    if ((flipTime = AchievementMenu.getMoveOffset(cell)) < AchievementMenu.moveRange) {
                                        float pastEnd = flipTime - AchievementMenu.moveRange - 150;
                                        float intoFlip;
                                        if ((intoFlip = flipTime - 150) < 0.0F) {
                                            brickModels[sizeClass][7].postRotate(intoFlip * 0.5F / 150.0F, 1.0F, 0.0F, 0.0F);
                                        }
                                        brickModels[sizeClass][7].renderNode();
                                        if (intoFlip < 0.0F || pastEnd > 0.0F) {
                                            brickModels[sizeClass][7].postRotate(0.5F, 1.0F, 0.0F, 0.0F);
                                            brickModels[sizeClass][7].setFrame(18);
                                            brickModels[sizeClass][7].renderNode();
                                        }
                                    } else {
                                        brickModels[sizeClass][7].setFrame(18);
                                        float pastEnd = flipTime
                                                - (AchievementMenu.moveRange + AchievementMenu.movePause - 150);
                                        float intoFlip;
                                        if ((intoFlip = flipTime - (AchievementMenu.moveRange + 150)) < 0.0F) {
                                            brickModels[sizeClass][7].postRotate(intoFlip * 0.5F / 150.0F, 1.0F, 0.0F, 0.0F);
                                        }
                                        brickModels[sizeClass][7].renderNode();
                                        if (intoFlip < 0.0F || pastEnd > 0.0F) {
                                            brickModels[sizeClass][7].postRotate(-0.5F, 1.0F, 0.0F, 0.0F);
                                            brickModels[sizeClass][7].setFrame(frame);
                                            brickModels[sizeClass][7].renderNode();
                                        }
                                    }
                                }
                            } else if (state != 6 && state != 1) {
                                // Types 2, 4 and 5 use the fixed frames 18-24; type 4 with hits
                                // left other than 1 uses 20, type 5 uses 21, 22, 23 or 24 for 3 or
                                // more, 2, 1 or 0 hits left, and no frame when hits left is -1.
                                if (state == 4 || state == 5 || state == 2) {
                                    int hitsLeft = AchievementMenu.getHitsLeft(cell);
                                    int frame = -1;
                                    switch (state) {
                                        case 2:
                                            frame = 18;
                                            break;
                                        case 4:
                                            frame = 19;
                                            if (hitsLeft > -1 && hitsLeft != 1) {
                                                frame = 20;
                                            }
                                            break;
                                        case 5:
                                            if (hitsLeft > -1) {
                                                frame = 21;
                                                if (hitsLeft == 2) {
                                                    frame = 22;
                                                }
                                                if (hitsLeft == 1) {
                                                    frame = 23;
                                                }
                                                if (hitsLeft == 0) {
                                                    frame = 24;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (frame >= 0) {
                                        batchData[batchSize++] = frame;
                                        batchData[batchSize++] = (int) (worldX + offsetX);
                                        batchData[batchSize++] = (int) height;
                                        batchData[batchSize++] = (int) (worldZ + offsetZ);
                                        batchData[batchSize++] = sizeClass;
                                    }
                                }
                            } else {
                                // Type 1 batches frame 16 and type 6 frame 17, each with its own
                                // floating marker above.
                                int frame = state == 1 ? 16 : 17;
                                batchData[batchSize++] = frame;
                                batchData[batchSize++] = (int) (worldX + offsetX);
                                batchData[batchSize++] = (int) height;
                                batchData[batchSize++] = (int) (worldZ + offsetZ);
                                batchData[batchSize++] = sizeClass;
                                if (state == 1) {
                                    // For a size of 100 and a sine running ±4096 the bob runs
                                    // 25..75, so the marker floats between heights 125 and 275.
                                    float bob = ((AchievementMenu.sineAt(idleTimer >> 2) * (int) brickSize(cell) >> 12)
                                            * 0.5F + brickSize(cell)) * 0.5F;
                                    keyMarkerX = (int) (worldX + 100.0F);
                                    keyMarkerUpperY = (int) (brickSize(cell) * 2.0F + bob);
                                    keyMarkerZ = (int) (worldZ + 150.0F);
                                    keyMarkerLowerY = (int) (brickSize(cell) * 2.0F - bob);
                                    keyMarkerNode.setIdentity();
                                    keyMarkerNode.setIdentity();
                                    keyMarkerNode.postTranslate(keyMarkerX, keyMarkerUpperY, keyMarkerZ);
                                    keyMarkerNode.postRotate(1.0F * idleTimer / 4000.0F, 0.0F, 1.0F, 0.0F);
                                    keyMarkerNode.postScale(0.7F, 0.7F, 0.7F);
                                    keyMarkerNode.renderNode();
                                } else if (state == 6) {
                                    float bob = ((AchievementMenu.sineAt(idleTimer >> 2) * (int) brickSize(cell) >> 12)
                                            * 0.5F + brickSize(cell)) * 0.5F;
                                    bonusNode.setIdentity();
                                    bonusNode.postTranslate(worldX + 100.0F, brickSize(cell) + bob, worldZ + 150.0F);
                                    bonusNode.postRotate(idleTimer / 1500.0F, 0.0F, 1.0F, 0.0F);
                                    bonusNode.renderNode();
                                }
                            }
                        }
                    }
                    // Groups queued cells by frame, up to 150 per frame, and draws each non-empty
                    // group with one commit and render; count * 14 is passed to addSprite for each
                    // sprite's place.
                    spriteBatch.spriteCount = 0;
                    for (int frame = 0; frame < cellAppearances.length; frame++) {
                        int count = 0;
                        for (int i = 0; i < batchSize; i += 5) {
                            if (batchData[i] == frame && count < 150) {
                                spriteBatch.addSprite((short) batchData[i + 1], (short) batchData[i + 2],
                                        (short) batchData[i + 3], (short) batchData[i + 4], frame, count * 14);
                                count++;
                            }
                        }
                        if (count != 0) {
                            spriteBatch.spriteCount = count;
                            spriteBatch.commitBatch();
                            spriteBatch.setFrame(frame);
                            spriteBatch.renderNode();
                        }
                    }
                }
                int markerColor = lightColor;
                // collectSq runs from 1 at a fresh collect to 0: at collectTimer 750 it is 0.25,
                // so the markers are a quarter of the way from their resting spots toward the key
                // marker.
                if (exitsOpen) {
                    float bounce = AchievementMenu.sineAt(idleTimer >> 2) * (int) cellsToWorldZ(1) >> 12 >> 1;
                    float collect = collectTimer / 1500.0F;
                    float collectSq = collect * collect;
                    float remain = 1.0F - collectSq;
                    float markerX = cellsToWorldX(10) + (keyMarkerX - cellsToWorldX(10)) * collectSq;
                    exitMarkerNode.setColor(markerColor);
                    // The far marker at row 18 is drawn only when the current board is not the
                    // first.
                    if (AchievementMenu.currentBoard != 0) {
                        float startZ = cellsToWorldZ(18) + bounce;
                        float markerY = keyMarkerLowerY * collectSq;
                        float markerZ = startZ + (keyMarkerZ - startZ) * collectSq;
                        exitMarkerNode.setIdentity();
                        exitMarkerNode.postTranslate(markerX, markerY, markerZ);
                        exitMarkerNode.postRotate(0.5F + collectSq * 0.25F, 1.0F, 0.0F, 0.0F);
                        exitMarkerNode.postScale(0.5F + remain * 0.5F, 0.5F + remain * 0.5F, 0.5F + remain * 0.5F);
                        exitMarkerNode.renderNode();
                    }
                    float startZ = cellsToWorldZ(-1) - bounce;
                    float markerY = keyMarkerUpperY * collectSq;
                    float markerZ = startZ + (keyMarkerZ - startZ) * collectSq;
                    exitMarkerNode.setIdentity();
                    exitMarkerNode.postTranslate(markerX, markerY, markerZ);
                    exitMarkerNode.postRotate(collectSq * 0.25F, 1.0F, 0.0F, 0.0F);
                    exitMarkerNode.postScale(0.5F + remain * 0.5F, 0.5F + remain * 0.5F, 0.5F + remain * 0.5F);
                    exitMarkerNode.renderNode();
                }
            }
            // Ghosts show only in their first 150 ms of fading, greying from 255 toward about 192,
            // drawn with the untextured appearance on the model for their shape.
            for (int i = 0; i < 30; i++) {
                int base = i * 10;
                if (ghostData[base] == 1) {
                    int kind = ghostData[base + 8] & 0xffff;
                    ShapeNode model = brickModels[2][7];
                    switch (kind) {
                        case 2:
                            model = brickModels[1][7];
                            break;
                        case 3:
                            model = brickModels[0][7];
                            break;
                        default:
                            break;
                    }
                    if (ghostData[base + 6] >= ghostData[base + 5] && ghostData[base + 4] < 150) {
                        scratchTransform.setIdentity();
                        scratchTransform.postTranslate(ghostData[base + 1], ghostData[base + 2], ghostData[base + 3]);
                        int shade = 255 - ghostData[base + 4] * 255 / 600;
                        model.setColor(shade << 16 | shade << 8 | shade);
                        model.setIdentity();
                        model.postTranslate(ghostData[base + 1], ghostData[base + 2], ghostData[base + 3]);
                        model.setAppearance(fadeAppearance);
                        model.renderNode();
                        model.setColor(16777215);
                    }
                }
            }
            // Auras show when upgrade 11 is owned and selected, or while the power-ball timer
            // runs; each live powered ball gets one.
            if (AchievementMenu.upgradeOwned[11] && AchievementMenu.itemAt(AchievementMenu.upgradeCursor) == 11
                    || AchievementMenu.powerBallTimer != 0) {
                for (int i = 0; i < 3; i++) {
                    if (AchievementMenu.ballStates[i][1] != 0 && AchievementMenu.ballPowered[i]) {
                        auraNode.setIdentity();
                        float auraX = AchievementMenu.getAuraX(i) * 0.277F;
                        float auraZ = AchievementMenu.getAuraZ(i) * 0.277F;
                        auraNode.postTranslate(auraX, 0.0F, auraZ);
                        // The aura turns once per 1000 ms of play time.
                        float spin = AchievementMenu.playTime % 1000;
                        auraNode.postRotate(spin / 1000.0F, -1.0F, 0.0F, 0.0F);
                        auraNode.renderNode();
                    }
                }
            }
            // The laser stretches from start to end of laser 0 above paddle 0's centre; its depth
            // scale is the length in rows and its width swings by up to a third.
            if (AchievementMenu.laserStates[0][0] == 1) {
                int beamX = (int) paddleCenterX(0);
                int beamStart = (int) (AchievementMenu.laserStates[0][2] * 0.277F);
                int beamEnd = (int) (AchievementMenu.laserStates[0][3] * 0.277F);
                float widthScale;
                beamWidth = (widthScale = 1.0F + (AchievementMenu.sineAt(idleTimer >> 2) * 100 >> 12) / 300.0F)
                        * AchievementMenu.cellWidth;
                beamNode.setIdentity();
                beamNode.facesCamera = false;
                beamNode.postTranslate(beamX, 0.0F, beamStart);
                beamNode.postScale(widthScale, 0.0F, (beamStart - beamEnd) / cellsToWorldZ(1));
                beamNode.setColor(16777215);
                beamNode.renderNode();
            }
            for (int i = 0; i < 1; i++) {
                // Only ring slot 0 in mode 1 is drawn; its width pulses 0.3 ± 0.11.
                int active = AchievementMenu.ringStates[0][0] == 1 ? 1 : 0;
                int ringMode = AchievementMenu.ringStates[0][6];
                if (active != 0 && ringMode == 1) {
                    int ringX = (int) (AchievementMenu.ringStates[0][1] * 0.277F);
                    int ringZ = (int) (AchievementMenu.ringStates[0][2] * 0.277F);
                    float pulse = 0.3F + (AchievementMenu.sineAt(idleTimer) * 100 >> 12) / 900.0F;
                    pulseNode.setIdentity();
                    pulseNode.postTranslate(ringX, 0.0F, ringZ);
                    pulseNode.postScale(pulse, 0.0F, 15.0F);
                    pulseNode.renderNode();
                }
            }
            for (int i = 0; i < 1; i++) {
                // Ten links are spread from paddle 0's centre (step 0) to 90% of the way to the
                // tether end.
                if (AchievementMenu.tetherStates[0][0] == 1) {
                    float endX = AchievementMenu.tetherStates[0][1] * 0.277F;
                    float endZ = AchievementMenu.tetherStates[0][3] * 0.277F;
                    float startX = (AchievementMenu.paddleStates[0][4] + AchievementMenu.paddleStates[0][14] / 2) * 0.277F;
                    float startZ = AchievementMenu.paddleStates[0][5] * 0.277F;
                    int wobble = AchievementMenu.sineAt((idleTimer << 9) / 2000) * 30 >> 12;
                    tetherEndNode.setIdentity();
                    tetherEndNode.postTranslate(endX, 0.0F, endZ);
                    tetherEndNode.postRotate(wobble / 4000.0F, 0.2F, 1.0F, 0.2F);
                    tetherEndNode.renderNode();
                    for (int step = 0; step < 10; step++) {
                        float linkX = endX * step / 10.0F + startX * (10 - step) / 10.0F;
                        float linkZ = endZ * step / 10.0F + startZ * (10 - step) / 10.0F;
                        tetherLinkNode.setIdentity();
                        tetherLinkNode.postTranslate(linkX, 0.0F, linkZ);
                        tetherLinkNode.renderNode();
                    }
                }
            }
            for (int i = 0; i < 2; i++) {
                // Once launchTimer passes 200, one launch marker is drawn at each paddle edge,
                // turned by the launch angle around 128 and scaled by 1.4 * sin(3π/4 * p). p
                // reaches 1 at 900 ms; the size peaks at 1.4 near p = 2/3 and settles near 0.99.
                if (AchievementMenu.launchTimer > 200) {
                    int launchX = AchievementMenu.paddleStates[0][4] + (i == 1 ? AchievementMenu.paddleStates[0][14] : 0);
                    int launchZ = AchievementMenu.paddleStates[0][5];
                    float angle = 1.0F * (AchievementMenu.getLaunchAngle(i) - 128) / 512.0F;
                    float size = 1.4F * (float) Math.sin(2.356194490192345
                            * Math.min(1000, 1000 * (AchievementMenu.launchTimer - 200) / 700) / 1000.0);
                    launchNode.setIdentity();
                    launchNode.postTranslate(launchX * 0.277F, 100.0F, launchZ * 0.277F + 20.0F);
                    launchNode.postRotate(angle, 0.0F, 1.0F, 0.0F);
                    launchNode.postScale(size, size, size);
                    launchNode.renderNode();
                }
            }
            // Shots draw with depth testing on; it is switched off again afterwards for the laser
            // and the other beamNode users.
            beamNode.enableDepthState();
            for (int i = 0; i < AchievementMenu.shotStates.length; i++) {
                if (AchievementMenu.shotStates[i][3] == 1) {
                    float shotX = AchievementMenu.shotStates[i][0] * 0.277F;
                    float shotZ = AchievementMenu.shotStates[i][1] * 0.277F;
                    beamNode.setIdentity();
                    beamNode.postTranslate(shotX, 0.0F, shotZ);
                    beamNode.postScale(0.2F, 0.2F, 0.2F);
                    beamNode.renderNode();
                }
            }
            beamNode.disableDepthState();
            for (int i = 0; i < AchievementMenu.debrisStates.length; i++) {
                if (AchievementMenu.debrisStates[i][3] == 1) {
                    float debrisX = AchievementMenu.debrisStates[i][0] * 0.277F;
                    float debrisZ = AchievementMenu.debrisStates[i][1] * 0.277F;
                    // Height follows 200 + v * t - 100 * t² with t in hundredths of [4]; below
                    // zero the debris is marked 2 but still drawn this frame.
                    float time = 1.0F * AchievementMenu.debrisStates[i][4] / 100.0F;
                    float height;
                    if ((height = 200.0F + AchievementMenu.debrisStates[i][6] * time - 100.0F * time * time) < 0.0F) {
                        AchievementMenu.debrisStates[i][3] = 2;
                    }
                    float debrisY = height * 0.277F;
                    debrisNode.setIdentity();
                    debrisNode.postTranslate(debrisX, debrisY, debrisZ);
                    debrisNode.postScale(0.1F, 0.1F, 0.1F);
                    // Colour fades from red to yellow with whole t: t = 5 gives an amount of 128
                    // and t of 10 or more 256.
                    debrisNode.setColor(blendColor(16711680, 16776960, Math.min(256, 25600 * (int) time / 1000)));
                    debrisNode.renderNode();
                }
            }
            for (int i = 0; i < 15; i++) {
                int base = i * 15;
                if (sparkData[base + 10] > 0) {
                    // Position is the stored origin plus 15 times the 16-bit offset: an offset of
                    // 65536 adds 15 units.
                    int sparkX = sparkData[base + 12] + (sparkData[base] * 15 >> 16);
                    int sparkY = sparkData[base + 13] + (sparkData[base + 1] * 15 >> 16);
                    int sparkZ = sparkData[base + 14] + (sparkData[base + 2] * 15 >> 16);
                    int life = sparkData[base + 9];
                    int kind;
                    switch (kind = sparkData[base + 11] & 0xff) {
                        case 0:
                            placeNode(sparkX, sparkY, sparkZ, 0.75F, smokeNode);
                            break;
                        case 1: {
                            int grow = (400 - sparkData[base + 12] << 8) / 400;
                            ringNode.setIdentity();
                            ringNode.postTranslate(sparkX, sparkY, sparkZ);
                            ringNode.postScale(0.1F + grow * 0.0078125F, 1.0F, 0.1F + grow * 0.0078125F);
                            ringNode.renderNode();
                            break;
                        }
                        case 5:
                        case 6:
                        case 7: {
                            // Trail puffs shrink from 1 + 2 * life / 1000 as life falls; fire and
                            // chain use different smoke nodes.
                            float size = 1.0F + life / 1000.0F * 2.0F;
                            if (isFireballActive()) {
                                placeNode(sparkX, sparkY, sparkZ, size, fireballSmokeNode);
                            }
                            if (isChainActive()) {
                                placeNode(sparkX, sparkY, sparkZ, 0.75F + life / 1000.0F * 2.0F, chainSmokeNode);
                            }
                            break;
                        }
                        case 8:
                            placeNode(sparkX, sparkY, sparkZ, 0.7F, smokeNode);
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12: {
                            float size = 0.5F;
                            if (kind == 10) {
                                size = 1.0F;
                            } else if (kind == 9) {
                                size = 2.0F;
                            } else if (kind == 12) {
                                size = 3.0F;
                            }
                            // Debris sizes 2, 1, 0.5 and 3 for types 9-12 grow from 0 at life 400
                            // to the full size at life 0; type 9 at life 200 is 1.
                            placeNode(sparkX, sparkY, sparkZ, size - size * life / 400.0F, smokeNode);
                            break;
                        }
                        case 13:
                            placeNode(sparkX, sparkY, sparkZ, 0.7F, smokeNode);
                            break;
                        case 14:
                        case 15:
                            placeNode(sparkX, sparkY, sparkZ, 0.75F, smokeNode);
                            break;
                        case 16:
                            // Type 16 discs shrink from 1.3 at full life (1400) to 0.5.
                            placeNode(sparkX, sparkY, sparkZ, 0.5F + 0.8F * life / 1400.0F, discNode);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Each live ball is placed from its board position and jump arc, then moved along the
            // transition or entrance path so it travels with the camera.
            for (int i = 0; i < 3; i++) {
                int[] ball = AchievementMenu.ballStates[i];
                if (ball[1] != 0) {
                    float jump = AchievementMenu.jumpTimer / 1000.0F;
                    float ballX = ball[4] * 0.277F;
                    float ballY = (-jump * jump + jump) * 2000.0F;
                    float ballZ = (ball[5] + 50) * 0.277F;
                    if (AchievementMenu.gameState == 14) {
                        float startZ = ballZ;
                        float endZ = AchievementMenu.cellHeight * 15 * 0.277F - 3700.0F;
                        // State 14 slides the ball to 15 rows minus 3700 over the transition.
                        ballZ = startZ + (endZ - startZ) * AchievementMenu.transitionTime / 1000.0F;
                    } else if (AchievementMenu.gameState == 15) {
                        float progress = AchievementMenu.transitionTime / 1000.0F;
                        float eased = progress * progress;
                        ballX += (cameraFocusX() - ballX) * eased;
                        ballY += (-500.0F + bottomExitCamY() - ballY) * AchievementMenu.transitionTime / 1000.0F;
                        ballZ += (-(3 * 0.277F) + bottomExitCamZ() - ballZ) * eased;
                    } else if (AchievementMenu.phaseDuration != 0) {
                        if (AchievementMenu.entranceStyle == 1) {
                            int remaining = AchievementMenu.phaseDuration - AchievementMenu.phaseElapsed;
                            // Entrance styles start the ball at the camera and ease it linearly
                            // onto the board as time runs out.
                            ballX += (cameraFocusX() - ballX) * remaining / AchievementMenu.phaseDuration;
                            ballY += (500.0F + fromBelowCamY() - ballY) * remaining / AchievementMenu.phaseDuration;
                            ballZ += (-(1.0F * 0.277F) + fromBelowCamZ() - ballZ) * remaining / AchievementMenu.phaseDuration;
                        } else if (AchievementMenu.entranceStyle == 2) {
                            int remaining = AchievementMenu.phaseDuration - AchievementMenu.phaseElapsed;
                            ballX += (cameraFocusX() - ballX) * remaining / AchievementMenu.phaseDuration;
                            ballY += (700.0F + fromAboveCamY() - ballY) * remaining / AchievementMenu.phaseDuration;
                            ballZ += (-(1.0F * 0.277F) + fromAboveCamZ() - ballZ) * remaining / AchievementMenu.phaseDuration;
                        }
                    }
                    // Saved for tick, which spawns the ball's trail particles here.
                    ballWorldPositions[i][0] = (int) ballX;
                    ballWorldPositions[i][1] = (int) ballY;
                    ballWorldPositions[i][2] = (int) ballZ;
                    if (!isFireballActive() && !isChainActive()) {
                        float size = 1.0F;
                        if (AchievementMenu.frenzyTimer > 0) {
                            size = 2.0F;
                        }
                        // Tilt follows a sine of the ball's position, up to ±32.
                        float tilt = AchievementMenu.sineAt((int) (ballX + ballZ) >> 1) << 5 >> 12;
                        ballSpriteNode.setIdentity();
                        ballSpriteNode.postTranslate(ballX, ballY + 54, ballZ);
                        ballSpriteNode.applyTexture(ballTextures[currentPalette()]);
                        ballSpriteNode.angle = tilt;
                        ballSpriteNode.facesCamera = true;
                        ballSpriteNode.postScale(size, size, size);
                        ballSpriteNode.renderNode();
                        // Shadow leans ±45 with distance from the board centre: at x = 0 it leans
                        // -45, at the centre 0.
                        float offset = cellsToWorldX(10) - ballX;
                        float lean = offset * -45.0F / cellsToWorldX(10);
                        ballShadowNode.setIdentity();
                        ballShadowNode.postTranslate(ballX, ballY + 54, ballZ);
                        ballShadowNode.facesCamera = true;
                        ballShadowNode.angle = lean;
                        ballShadowNode.renderNode();
                    } else {
                        ballSpriteNode.setIdentity();
                        ballSpriteNode.postTranslate(ballX, ballY + 54, ballZ);
                        int frame;
                        // idleTimer % 1000 / 125 gives 0..7, folded to 0,1,2,3,3,2,1,0, a
                        // ping-pong of 125 ms frames.
                        if ((frame = idleTimer % 1000 / 125) > 3) {
                            frame = 7 - frame;
                        }
                        if (isFireballActive()) {
                            ballSpriteNode.applyTexture(fireballTextures[frame]);
                        } else if (isChainActive()) {
                            ballSpriteNode.applyTexture(chainBallTexture);
                        }
                        ballSpriteNode.angle = 0.0F;
                        // A sine of ±4096 gives 320 ± 64, so the size pulses between 1.0 and 1.5,
                        // doubled during frenzy.
                        int pulse = (AchievementMenu.sineAt(idleTimer) << 6 >> 12) + 256 + 64;
                        float size = pulse / 256.0F;
                        if (AchievementMenu.frenzyTimer > 0) {
                            size *= 2.0F;
                        }
                        ballSpriteNode.postScale(size, size, size);
                        ballSpriteNode.facesCamera = true;
                        ballSpriteNode.renderNode();
                    }
                }
            }
            for (int i = 0; i < 2; i++) {
                int[] paddle = AchievementMenu.paddleStates[i];
                if (paddle[1] != 0) {
                    // A pending reset places the paddle centre on the left edge (0) or the right
                    // edge (20 cells), once.
                    if (paddleResetSide == 0) {
                        paddle[4] = -(paddle[14] / 2);
                        paddleResetSide = -1;
                    } else if (paddleResetSide == 1) {
                        int half = paddle[14] / 2;
                        paddle[4] = AchievementMenu.cellWidth * 20 - half;
                        paddleResetSide = -1;
                    }
                    int paddleWidth = paddle[14];
                    float paddleX = paddleCenterX(i);
                    float paddleY = 0.0F;
                    float paddleZ = paddle[5] * 0.277F;
                    float spin = 0.0F;
                    float turn = 0.5F;
                    // In state 14 the second paddle slides back to 16 rows minus 3700 and turns
                    // from 0.5 to 0 over the transition.
                    if (AchievementMenu.gameState == 14) {
                        if (i == 1) {
                            float startZ = AchievementMenu.paddleStates[1][5] * 0.277F;
                            float endZ = (AchievementMenu.cellHeight << 4) * 0.277F - 3700.0F;
                            paddleZ = startZ + (endZ - startZ) * AchievementMenu.transitionTime / 1000.0F;
                            turn = 0.5F - 0.5F * AchievementMenu.transitionTime / 1000.0F;
                        }
                    } else if (phase == 3) {
                        paddleX += (cameraFocusX() - paddleX) * phaseTimer / 1000.0F;
                        paddleY = 0.0F + (cameraFocusY() + cellsToWorldZ(5)) * phaseTimer / 1000.0F;
                        paddleZ += (cameraFocusZ() - paddleZ - cellsToWorldZ(4)) * phaseTimer / 1000.0F;
                        spin = 360 * phaseTimer / 1000;
                    }
                    // Knock pushes paddle 0 down and paddle 1 up.
                    int knock = paddleOffsets[i] * (i == 0 ? 1 : -1);
                    paddleNode.setIdentity();
                    paddleNode.postTranslate(paddleX, paddleY - knock, paddleZ);
                    paddleNode.postRotate(spin / 360.0F, 1.0F, 0.1F, 0.5F);
                    // A width of 1380 board units draws at scale 1.
                    paddleNode.postScale(paddleWidth / 1380.0F, 1.0F, 1.0F);
                    if (i > 0) {
                        paddleNode.postTranslate(0.0F, 0.0F, 50.0F);
                        paddleNode.postRotate(turn, 0.0F, 1.0F, 0.0F);
                    }
                    paddleNode.renderNode();
                    // The launch trail grows with a sine reaching its index 128 at 250 ms of
                    // launchTimer.
                    if (i == 0 && AchievementMenu.launchTimer > 0) {
                        float stretch = 1.0F * AchievementMenu.sineAt(Math.min(128, 128 * AchievementMenu.launchTimer / 250))
                                / 4096.0F;
                        launchTrailNode.setIdentity();
                        launchTrailNode.postTranslate(paddleX, paddleY - knock + 60.0F, paddleZ + 100.0F);
                        launchTrailNode.postScale(paddleWidth / 1380.0F, 1.0F, stretch);
                        launchTrailNode.postTranslate(0.0F, 0.0F, -30.0F);
                        launchTrailNode.renderNode();
                    }
                }
            }
            if (AchievementMenu.blastTimer > 0) {
                // Radius is blastTimer * 4 * 300 / 1600: 1200 at 1600, 600 at 800; the ring scale
                // is 0.1 + radius / 128.
                int radius = (AchievementMenu.blastTimer << 2) * 300 / 1600;
                int lead = AchievementMenu.getLeadBall();
                float blastX = AchievementMenu.ballStates[lead][4] * 0.277F;
                float blastZ = AchievementMenu.ballStates[lead][5] * 0.277F;
                blastNode.facesCamera = false;
                blastNode.setIdentity();
                blastNode.postTranslate(blastX, 0.0F, blastZ);
                blastNode.postScale(0.1F + radius * 0.0078125F, 1.0F, 0.1F + radius * 0.0078125F);
                blastNode.renderNode();
            }
            // Everything after this draws in 2D with Graphics over the finished 3D frame.
            Renderer3D.endFrame(graphics);
            for (int i = 0; i < 15; i++) {
                int base = i * 10;
                // Rings show after their delay and until their duration, centred on their
                // projected world point.
                if (fxData[base + 4] < fxData[base + 5] && fxData[base + 9] >= fxData[base + 8]) {
                    int elapsed = fxData[base + 4];
                    int duration = fxData[base + 5];
                    int startSize = fxData[base + 2];
                    int endSize = fxData[base + 3];
                    int worldX = fxData[base];
                    int worldZ = fxData[base + 1];
                    projectBuffer[0] = worldX;
                    projectBuffer[1] = 0.0F;
                    projectBuffer[2] = worldZ;
                    projectBuffer[3] = 1.0F;
                    Renderer3D.project(projectBuffer);
                    int screenX = (int) projectBuffer[0];
                    int screenY = (int) projectBuffer[1];
                    int thickness = fxData[base + 7];
                    int shape = fxData[base + 6];
                    graphics.setColor(16777215);
                    if (shape == 2) {
                        // Shape 2 maps size to 8192 / size pixels, so the square frame grows on
                        // screen as size shrinks: size 100 with thickness 24 gives an inner half
                        // of 81 and an outer half of 8192 / 76 = 107.
                        int size = startSize + (endSize - startSize) * elapsed / duration;
                        int innerX = 8192 / size;
                        int innerY = 8192 / size;
                        int outerX = 8192 / (size - thickness);
                        int outerY = 8192 / (size - thickness);
                        graphics.fillRect(screenX - outerX, screenY - outerY, 2 * Math.abs(outerX), Math.abs(outerY - innerY));
                        graphics.fillRect(screenX - outerX, screenY + innerY, 2 * Math.abs(outerX), Math.abs(outerY - innerY));
                        graphics.fillRect(screenX - outerX, screenY - innerY, outerX - innerX, innerY << 1);
                        graphics.fillRect(screenX + innerX, screenY - innerY, outerX - innerX, innerY << 1);
                    } else if (shape == 1) {
                        // Shape 1 draws a square outline whose inner half-size is size pixels with
                        // thickness t outside it.
                        int size = startSize + (endSize - startSize) * elapsed / duration;
                        graphics.fillRect(screenX - size - thickness, screenY - size - thickness, size + thickness << 1, thickness);
                        graphics.fillRect(screenX - size - thickness, screenY + size, size + thickness << 1, thickness);
                        graphics.fillRect(screenX - size - thickness, screenY - size, thickness, size << 1);
                        graphics.fillRect(screenX + size, screenY - size, thickness, size << 1);
                    }
                }
            }
            graphics.setColor(16777215);
            // Screen particles (types 2, 3, 4) use their offsets as 16-bit fractions of the
            // screen, so 32768 is the middle; they share one bank image.
            for (int i = 0; i < 15; i++) {
                int base = i * 15;
                if (sparkData[base + 10] > 0) {
                    int sparkX = sparkData[base + 12] + (sparkData[base] * screenWidth >> 16);
                    int sparkY = sparkData[base + 13] + (sparkData[base + 1] * screenHeight >> 16);
                    int kind;
                    if ((kind = sparkData[base + 11] & 0xff) == 3 || kind == 2 || kind == 4) {
                        screenParticleBank.paint(graphics, sparkX, sparkY);
                    }
                }
            }
            // Pickups are projected to the screen and drawn only within 50 pixels of it, 11 pixels
            // higher, as base layer, tier layer by type and the type's icon.
            for (int i = 0; i < AchievementMenu.pickupLimit; i++) {
                if (pickupsShown) {
                    int[] pickup = AchievementMenu.pickups[i];
                    if (pickup[1] != 0) {
                        projectBuffer[0] = pickup[4] * 0.277F;
                        projectBuffer[1] = 0.0F;
                        projectBuffer[2] = pickup[5] * 0.277F;
                        projectBuffer[3] = 1.0F;
                        Renderer3D.project(projectBuffer);
                        int pickupX = (int) projectBuffer[0];
                        int pickupY = (int) projectBuffer[1];
                        if (pickupX >= -50 && pickupX <= screenWidth + 50 && pickupY >= -50 && pickupY <= screenHeight + 50) {
                            pickupY -= 11;
                            int type = pickup[2];
                            pickupBaseBank.paint(graphics, pickupX, pickupY);
                            switch (type) {
                                case 1:
                                case 13:
                                case 17:
                                case 19:
                                case 22:
                                case 23:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                    pickupRareBank.paint(graphics, pickupX, pickupY);
                                    break;
                                case 20:
                                    pickupSpecialBank.paint(graphics, pickupX, pickupY);
                                    break;
                                default:
                                    pickupCommonBank.paint(graphics, pickupX, pickupY);
                                    break;
                            }
                            iconBanks[type].paint(graphics, pickupX, pickupY);
                        }
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                int base = i << 2;
                if (comboPopups[base + 2] > 0) {
                    // Scale 0 at a fresh popup grows to 1000 as its 500 ms run out; 256 is 1:1, so
                    // popups grow to about four times size.
                    int scale = 1000 - 1000 * comboPopups[base + 2] / 500;
                    graphics.setColor(16777215);
                    float[] point = new float[]{comboPopups[base], 0.0F, comboPopups[base + 1], 1.0F};
                    Renderer3D.project(point);
                    int pointX = (int) point[0];
                    int pointY = (int) point[1];
                    drawNumber2D(graphics, hudBank, pointX, pointY, comboPopups[base + 3], scale, true, false);
                }
            }
            // While no popup panel is open, active effects stack as a column of slots on the left
            // and owned, unlocked upgrades run along the bottom.
            if (!AchievementMenu.popupOpen) {
                int iconWidth = iconBanks[6].getWidth() - 1;
                int iconHeight;
                int rowStep = (iconHeight = iconBanks[6].getHeight()) * 3 / 2;
                int top = 2;
                for (int i = 0; i < 30; i++) {
                    if (AchievementMenu.isEffectActive(i)) {
                        drawSlotFrame(2, top, iconWidth, iconHeight, i, 0, graphics);
                        top += rowStep + 2;
                    }
                }
                Device.getScreenWidth();
                int left = 2;
                int bottom = screenHeight - iconHeight - 2;
                for (int i = 0; i < AchievementMenu.countEnabled(); i++) {
                    // Starts the row at the upgrade cursor and wraps, so the selected item is
                    // first and framed in a green fill.
                    int slot = (i + AchievementMenu.upgradeCursor) % AchievementMenu.countEnabled();
                    int item = AchievementMenu.itemAt(slot);
                    if (AchievementMenu.upgradeOwned[item] && isUnlocked(item)) {
                        drawSlotFrame(left, bottom, iconWidth, iconHeight, item, i == 0 ? 104448 : 0, graphics);
                        left += iconWidth + 2;
                    }
                }
            }
            if (popupActive) {
                // Scale grows from 128 (half size) to 768 (triple size) over the popup's duration.
                int scale = 128 + 640 * popupElapsed / popupDuration;
                int value = popupValue;
                if (value != 0) {
                    int glyphWidth = digitBank.getWidth();
                    int glyphHeight = digitBank.getHeight();
                    int scaledWidth = glyphWidth * scale >> 8;
                    int scaledHeight = glyphHeight * scale >> 8;
                    int digits = 0;
                    int rest = value;
                    while (rest != 0) {
                        rest /= 10;
                        digits++;
                    }
                    // One extra place for the sign; the run is centred by starting at (screen
                    // width + total width) / 2 and moving left.
                    digits++;
                    int totalWidth = digits * scaledWidth + (digits - 1);
                    // Sign frame 10 for positive values, 11 for negative, drawn left of the
                    // digits.
                    int signFrame = value > 0 ? 10 : 11;
                    int remaining = Math.abs(value);
                    int cursor = screenWidth + totalWidth >> 1;
                    int top = (screenHeight >> 1) - (scaledHeight - glyphHeight >> 1);
                    graphics.setColor(16777215);
                    while (remaining != 0) {
                        int digit = remaining % 10;
                        remaining /= 10;
                        digitBank.resetToFrame(digit);
                        drawVectorFrame(digitBank, graphics, cursor, top, scale);
                        cursor -= scaledWidth + 1;
                    }
                    digitBank.resetToFrame(signFrame);
                    drawVectorFrame(digitBank, graphics, cursor, top, scale);
                }
            }
            // The fade-out phase fades over 900 ms; otherwise a blast fades over 800 ms of its
            // timer.
            if (phase == 3) {
                drawFade(graphics, phaseTimer, 900);
            } else if (AchievementMenu.blastTimer > 0) {
                drawFade(graphics, AchievementMenu.blastTimer, 800);
            }
            graphics.setColor(0);
            System.currentTimeMillis();
            if (AchievementMenu.resumeCountdown > 0) {
                // 2999 ms shows 3 and 999 ms shows 1; each second the digit shrinks from scale
                // 1255 to 256 as the fraction falls.
                int number = 1 + AchievementMenu.resumeCountdown / 1000;
                int fraction = AchievementMenu.resumeCountdown % 1000;
                digitBank.resetToFrame(number);
                int numberX = screenWidth >> 1;
                int numberY = screenHeight / 3;
                graphics.setColor(16777215);
                drawNumber2D(graphics, digitBank, numberX, numberY, number, fraction + 256, false, true);
            }
            // The popup panel gets the shaded background, a tiled border and corners from
            // frameBank, then the achievement or tip content.
            if (AchievementMenu.popupOpen) {
                int width = AchievementMenu.tipPopup.getWidth();
                int height = AchievementMenu.tipPopup.getHeight();
                if (AchievementMenu.achievementPending) {
                    width = AchievementMenu.achievementPopup.getWidth();
                    height = AchievementMenu.achievementPopup.getHeight();
                }
                int panelX = AchievementMenu.panelX;
                int panelY = AchievementMenu.panelY;
                drawDisplayBackground(graphics, panelX, panelY, width, height);
                if (frameBank != null) {
                    // Top (frame 1) and bottom (frame 7) edges are tiled under a clip to the
                    // panel's columns, left (3) and right (5) edges under a clip to its rows, then
                    // corners 0, 2, 6 and 8 with the clip reset.
                    graphics.setClip(panelX, 0, width, Device.getScreenHeight());
                    for (int x = panelX; x <= panelX + width; x += frameStepX) {
                        frameBank.resetToFrame(1);
                        frameBank.paint(graphics, x, panelY);
                        frameBank.resetToFrame(7);
                        frameBank.paint(graphics, x, panelY + height);
                    }
                    graphics.setClip(0, panelY, Device.getScreenWidth(), height);
                    for (int y = panelY; y <= panelY + height; y += frameStepY) {
                        frameBank.resetToFrame(3);
                        frameBank.paint(graphics, panelX, y);
                        frameBank.resetToFrame(5);
                        frameBank.paint(graphics, panelX + width, y);
                    }
                    graphics.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
                    frameBank.resetToFrame(0);
                    frameBank.paint(graphics, panelX, panelY);
                    frameBank.resetToFrame(2);
                    frameBank.paint(graphics, panelX + width, panelY);
                    frameBank.resetToFrame(6);
                    frameBank.paint(graphics, panelX, panelY + height);
                    frameBank.resetToFrame(8);
                    frameBank.paint(graphics, panelX + width, panelY + height);
                }
                if (AchievementMenu.achievementPending) {
                    AchievementMenu.achievementPopup.paint(graphics, AchievementMenu.panelX, AchievementMenu.panelY);
                    return;
                }
                AchievementMenu.tipPopup.paint(graphics, AchievementMenu.panelX, AchievementMenu.panelY);
            }
            return;
        }
    }

    // tiles a translucent block over the given area
    public static final void drawDisplayBackground(Graphics graphics, int x, int y, int width, int height) {
        // Tiles one cached translucent block over the area with alpha blending, under a clip that
        // stays set after return.
        int screenW = Device.getScreenWidth();
        int screenH = Device.getScreenHeight();
        if (shadePixels == null) {
            // Tile size is an eighth of the screen plus the remainder: 250 wide gives 31 + 250 %
            // 31 = 33, while 240 gives 30.
            shadeTileW = screenW >> 3;
            shadeTileW = shadeTileW + screenW % shadeTileW;
            shadeTileH = screenH >> 3;
            shadeTileH = shadeTileH + screenH % shadeTileH;
            shadePixels = new int[shadeTileW * shadeTileH];
            int index = shadePixels.length;
            while (--index >= 0) {
                shadePixels[index] = -1509947318;
            }
        }
        graphics.setClip(x, y, width, height);
        for (int row = y; row < y + height; row += shadeTileH) {
            for (int column = x; column < x + width; column += shadeTileW) {
                // The last tile in a row or column is cut to what is left of the area.
                graphics.drawRGB(shadePixels, 0, shadeTileW, column, row, Math.min(shadeTileW, x + width - column),
                        Math.min(shadeTileH, y + height - row), true);
            }
        }
    }

    /**
     * Zeroes all 225 ints, so every slot is free and at the origin.
     */
    private static final void clearParticles() {
        for (int i = 0; i < 225; i++) {
            sparkData[i] = 0;
        }
    }

    /**
     * Fills the first free slots (alive at 0 or below) at the given origin until count are placed;
     * a full pool spawns fewer without notice. A count of zero or less still spawns one when slot
     * 0 is free.
     */
    public static final void spawnParticles(int type, int x, int y, int z, int count, int unused) {
        int remaining = count;
        for (int slot = 0; slot < 15; slot++) {
            int base = slot * 15;
            if (sparkData[base + 10] <= 0) {
                remaining--;
                sparkData[base + 12] = x;
                sparkData[base + 13] = y;
                sparkData[base + 14] = z;
                sparkData[base + 10] = 1;
                initParticle(slot, type);
            }
            if (remaining <= 0) {
                break;
            }
        }
    }

    // particle slot layout: 0-2 offset, 3-5 velocity, 6-8 acceleration, 9 life, 10 alive, 11 type, 12-14 origin
    private static void initParticle(int slot, int type) {
        // Sets the motion and life of one slot by type; the origin and alive count were already
        // set by the caller.
        int base = slot * 15;
        sparkData[base + 11] = type;
        int trailBall = 0;
        int kind;
        switch (kind = type & 0xff) {
            case 0: {
                sparkData[base] = 0;
                sparkData[base + 1] = 0;
                sparkData[base + 2] = 0;
                // Type 0 bursts outward in a random direction at up to 3000 and upward at
                // 2000-5000, pulled down by -10 per ms, living 500-999 ms.
                int angle = AchievementMenu.randomPositive() % 512;
                int speed = AchievementMenu.randomPositive() % 3000;
                sparkData[base + 3] = AchievementMenu.cosineAt(angle) * speed >> 12;
                sparkData[base + 4] = Math.min(2000 + Math.abs(AchievementMenu.sineAt(angle) * speed * 6 >> 12), 5000);
                sparkData[base + 5] = AchievementMenu.sineAt(angle) * speed >> 12;
                sparkData[base + 6] = 0;
                sparkData[base + 7] = -10;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 500 + AchievementMenu.randomPositive() % 500;
                return;
            }
            case 1:
                // Type 1 sits still for 400 ms.
                sparkData[base] = 0;
                sparkData[base + 1] = 0;
                sparkData[base + 2] = 0;
                sparkData[base + 3] = 0;
                sparkData[base + 4] = 0;
                sparkData[base + 5] = 0;
                sparkData[base + 6] = 0;
                sparkData[base + 7] = 0;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 400;
                return;
            case 2:
                // Types 2 and 4 start at a random screen column below the bottom and rise, type 4
                // at half speed; type 3 starts above the top and falls. All live 1000-1499 ms.
                sparkData[base] = AchievementMenu.randomPositive() % 65536;
                sparkData[base + 1] = 65536 + AchievementMenu.randomPositive() % 65536;
                sparkData[base + 2] = 0;
                sparkData[base + 3] = 0;
                sparkData[base + 4] = -100 - Math.abs(AchievementMenu.randomPositive() % 100);
                sparkData[base + 5] = 0;
                sparkData[base + 6] = 0;
                sparkData[base + 7] = 0;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 1000 + AchievementMenu.randomPositive() % 500;
                return;
            case 3:
                sparkData[base] = AchievementMenu.randomPositive() % 65536;
                sparkData[base + 1] = 0 - AchievementMenu.randomPositive() % 65536;
                sparkData[base + 2] = 0;
                sparkData[base + 3] = 0;
                sparkData[base + 4] = 100 + Math.abs(AchievementMenu.randomPositive() % 100);
                sparkData[base + 5] = 0;
                sparkData[base + 6] = 0;
                sparkData[base + 7] = 0;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 1000 + AchievementMenu.randomPositive() % 500;
                return;
            case 4:
                sparkData[base] = AchievementMenu.randomPositive() % 65536;
                sparkData[base + 1] = 65536 + AchievementMenu.randomPositive() % 65536;
                sparkData[base + 2] = 0;
                sparkData[base + 3] = 0;
                sparkData[base + 4] = (-100 - Math.abs(AchievementMenu.randomPositive() % 100)) / 2;
                sparkData[base + 5] = 0;
                sparkData[base + 6] = 0;
                sparkData[base + 7] = 0;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 1000 + AchievementMenu.randomPositive() % 500;
                return;
            // Types 7 and 6 fall through to 5 to choose which ball's velocity to drift against: 5
            // uses ball 0, 6 ball 1, 7 ball 2.
            case 7:
                trailBall = 2;
            case 6:
                if (kind != 7) {
                    trailBall = 1;
                }
            case 5: {
                sparkData[base] = 0;
                sparkData[base + 1] = 0;
                sparkData[base + 2] = 0;
                int angle = AchievementMenu.randomPositive() % 512;
                int speed = AchievementMenu.randomPositive() % 3000;
                // Trails move against the ball's velocity plus a random spread, rise slightly and
                // live 200-399 ms.
                int driftX = -AchievementMenu.ballStates[trailBall][6];
                int driftZ = -AchievementMenu.ballStates[trailBall][7];
                sparkData[base + 3] = driftX + (AchievementMenu.cosineAt(angle) * speed >> 12);
                sparkData[base + 4] = 0;
                sparkData[base + 5] = driftZ + (AchievementMenu.sineAt(angle) * speed >> 12);
                sparkData[base + 6] = 0;
                sparkData[base + 7] = 1;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 200 + AchievementMenu.randomPositive() % 200;
                break;
            }
            case 8: {
                sparkData[base] = 0;
                sparkData[base + 1] = 0;
                sparkData[base + 2] = 0;
                int angle = AchievementMenu.randomPositive() % 512;
                int speed = AchievementMenu.randomPositive() % 3000;
                // Type 8 drifts against ball 0 like a trail but lives 250-499 ms.
                int driftX = -AchievementMenu.ballStates[0][6];
                int driftZ = -AchievementMenu.ballStates[0][7];
                sparkData[base + 3] = driftX + (AchievementMenu.cosineAt(angle) * speed >> 12);
                sparkData[base + 4] = 0;
                sparkData[base + 5] = driftZ + (AchievementMenu.sineAt(angle) * speed >> 12);
                sparkData[base + 6] = 0;
                sparkData[base + 7] = 1;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 250 + AchievementMenu.randomPositive() % 250;
                return;
            }
            case 9:
            case 10:
            case 11:
            case 12:
                // Types 9-12 stay still for 400 ms while paint grows them.
                sparkData[base] = 0;
                sparkData[base + 1] = 0;
                sparkData[base + 2] = 0;
                sparkData[base + 3] = 0;
                sparkData[base + 4] = 0;
                sparkData[base + 5] = 0;
                sparkData[base + 6] = 0;
                sparkData[base + 7] = 0;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 400;
                return;
            case 13: {
                sparkData[base] = 0;
                sparkData[base + 1] = 0;
                sparkData[base + 2] = 0;
                int angle = AchievementMenu.randomPositive() % 512;
                int speed = AchievementMenu.randomPositive() % 3000;
                // Type 13 spreads sideways, rises at up to 499 and falls back at -5 per ms over
                // 200 ms.
                sparkData[base + 3] = AchievementMenu.cosineAt(angle) * speed >> 12;
                sparkData[base + 4] = AchievementMenu.randomPositive() % 500;
                sparkData[base + 5] = AchievementMenu.sineAt(angle) * speed >> 12;
                sparkData[base + 6] = 0;
                sparkData[base + 7] = -5;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 200;
                return;
            }
            case 14:
            case 15: {
                sparkData[base] = 0;
                sparkData[base + 1] = 0;
                sparkData[base + 2] = 0;
                int angle = AchievementMenu.randomPositive() % 512;
                int speed;
                // Type 14 spreads fast (5000-7999) and 15 slower (2000-2999); both stay level and
                // live 500-999 ms.
                if (type == 14) {
                    speed = 5000 + AchievementMenu.randomPositive() % 3000;
                } else {
                    speed = 2000 + AchievementMenu.randomPositive() % 1000;
                }
                sparkData[base + 3] = AchievementMenu.cosineAt(angle) * speed >> 12;
                sparkData[base + 4] = 0;
                sparkData[base + 5] = AchievementMenu.sineAt(angle) * speed >> 12;
                sparkData[base + 6] = 0;
                sparkData[base + 7] = 0;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 500 + AchievementMenu.randomPositive() % 500;
                return;
            }
            case 16: {
                sparkData[base] = 0;
                sparkData[base + 1] = 0;
                sparkData[base + 2] = 0;
                int angle = AchievementMenu.randomPositive() % 512;
                // Type 16 moves at 1000 in the x and y plane and lives 1400 ms.
                sparkData[base + 3] = AchievementMenu.cosineAt(angle) * 1000 >> 12;
                sparkData[base + 4] = AchievementMenu.sineAt(angle) * 1000 >> 12;
                sparkData[base + 5] = 0;
                sparkData[base + 6] = 0;
                sparkData[base + 7] = 0;
                sparkData[base + 8] = 0;
                sparkData[base + 9] = 1400;
                return;
            }
            default:
                break;
        }
    }

    private static void placeNode(float x, float y, float z, float scale, ShapeNode node) {
        // Resets the node, then moves and uniformly scales it before drawing.
        node.setIdentity();
        node.postTranslate(x, y, z);
        node.postScale(scale, scale, scale);
        node.renderNode();
    }

    public static final void paintOverlay(Graphics graphics) {
        OverlayScreen.paint(graphics);
    }

    public static final void drawSplash(Graphics graphics, SequencePlayer bank) {
        // Fills the screen with a fixed colour and centres the bank over it when one is given.
        graphics.setColor(1578190);
        graphics.fillRect(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
        if (bank != null) {
            bank.paint(graphics, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1);
        }
    }

    public static final void addBonus(int amount) {
        // Adds to a running total kept in bonusTotal.
        bonusTotal += amount;
    }

    public static void loadSplashBank() {
        // Loads the looping splash bank that drawSplash can be given.
        splashBank = new SequencePlayer(Draw.load(327686), true);
    }

    // the menu commands AchievementMenu.onMenuCommand hands on act through the start class's screens
    public static final void setScreen(int screen) {
        DCWall3D.showScreen(screen);
    }

    public static final void openDialog() {
        // -1 is passed as the dialog number when none is given.
        DCWall3D.showDialog(-1);
    }

    public static final void openDialog(int dialog) {
        DCWall3D.showDialog(dialog);
    }

    public static final void openLevel(int level) {
        AchievementMenu.loadLevel(level);
    }

    public static final void closeDialog() {
        DCWall3D.closeDialog();
    }

    // advances the looping banks the menus draw; nothing else advances them
    public static final void advanceMenuBanks(int amount) {
        leftArrowBank.update(amount);
        rightArrowBank.update(amount);
        cardBank.update(amount);
        pageBackBank.update(amount);
        pageForwardBank.update(amount);
        lockedIconBank.update(amount);
        unlockedIconBank.update(amount);
    }

    /**
     * Same background fill as drawSplash; anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the
     * image is centred on the screen.
     */
    public static final void drawCenteredImage(Graphics graphics, Image image) {
        graphics.setColor(1578190);
        graphics.fillRect(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
        graphics.drawImage(image, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1, 3);
    }
}
