import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class AchievementMenu {
    public static int motionRange;
    public static int motionSpeed;
    private static int layoutCounter;
    public static Object[] heldTile;
    public static int collisionLevel;
    public static float scale;
    public static int gameMode;
    public static int stage;
    public static boolean dialogActive;
    public static boolean tipsEnabled;
    private static int currentTip;
    public static boolean[] tipShown;
    public static boolean[] flags;
    public static Controller messageDialog;
    public static Controller animatedDialog;
    public static int levelNumber;
    public static int dialogX;
    public static int dialogY;
    private static int[] sineTable;
    public static Random random;
    private static int randomSeed;
    private static int speedUnit;
    public static final int cellWidth;
    public static final int cellHeight;
    private static boolean redrawPending;
    private static final int[] tileValues;
    private static int tipModify;
    public static int currentMusic;
    public static boolean useAnimatedDialog;
    private static boolean hasSpecialTiles;
    private static int[] scratchValues;
    private static final int[] tipTextIds;
    public static int[][] panels;
    public static int[][] panelBounds;
    private static boolean boardReady;
    public static int screenState;
    private static int bonusTimer;
    private static boolean[] availableItems;
    private static int[][] stageValues;
    private static int stageTotal;
    private static int[][] grid;
    private static boolean boardLocked;
    private static int layoutOffset;
    private static boolean selectionActive;
    public static int[][] boards;
    public static Object[][] tiles;
    public static int[] tileMap;
    private static int remainingTiles;
    public static int tipAppeared;
    public static int playState;
    public static int boardState;
    public static int boardMode;
    private static int[] normalItems;
    private static int normalItemCount;
    private static int[] bonusItems;
    private static int bonusItemCount;
    private static char[] textBuffer;
    private static Controller[] forms;
    private static Vector events;
    private static Element[] elements;

    private static void resetLayout() {
        int spacing = (panels[0][14] - 1380) / 2;
        panels[0][4] += spacing;
        panels[0][14] = 1380;
        panels[1][4] += spacing;
        panels[1][14] = 1380;
        layoutCounter = 0;
        layoutOffset = 0;
    }

    private static void playMessage(int id) {
        if (Game.soundPlayer != null) {
            if (boardMode != 3 && screenState != 16 && playState != 4) {
                Game.soundPlayer.play(Game.sounds[id]);
            } else {
                Game.soundPlayer.play(Game.sounds[4]);
            }
        }
    }

    private static void enterPage(int index, boolean inPlace) {
        tipAppeared = index;
        remainingTiles = boards[tipAppeared][2];
        boardState = 1;
        boardMode = gameMode == 2 && levelNumber >= 99 ? 1 : boards[tipAppeared][0];
        if (tipModify != -1) {
            int music = tipModify;
            if (currentMusic != music) {
                currentMusic = music;
                Engine.playMusic(music, -1);
            }
        }
        boolean keepTiles = inPlace;
        int activated = 0;
        hasSpecialTiles = false;
        int firstTile = boards[tipAppeared][7];
        int tileCount = boards[tipAppeared][1];
        int foundTypeOne = 0;
        int singleIndex = -1;
        int multiple = 0;
        int typeOneCount = 0;
        int lastIndex = -1;
        for (int tileIndex = firstTile; tileIndex < firstTile + tileCount; tileIndex++) {
            Object[] tile = tiles[tileIndex];
            setTileState(tile, 0);
            setTileTimer(tile, 0);
            if (gameMode != 2 && getTileType(tile) == 1) {
                if (!isActive(tile)) {
                    boards[tipAppeared][2]++;
                    remainingTiles++;
                    activateTile(tile);
                    activated = 1;
                }

                selectionActive = false;
                foundTypeOne = 1;
                singleIndex = tileIndex;
                typeOneCount++;
                if (typeOneCount > 1) {
                    multiple = 1;
                    lastIndex = tileIndex;
                }
            }

            if ((getTileType(tiles[tileIndex]) == 4 || getTileType(tiles[tileIndex]) == 5 ||
                    getTileType(tiles[tileIndex]) == 2) && isActive(tiles[tileIndex])) {
                hasSpecialTiles = true;
            }

            tiles[tileIndex] = tile;
        }

        if (gameMode != 2) {
            if (remainingTiles == 1 && foundTypeOne != 0 && activated != 0 && !keepTiles) {
                hide(tiles[singleIndex]);
                layoutHud();
                boardState = 2;
                boards[tipAppeared][2] = 0;
                remainingTiles = 0;
            }

            if (multiple != 0) {
                hide(tiles[lastIndex]);
            }
        }
    }

    // True when the point lies inside the board's packed rectangle or outside the play field
    private static boolean isBlocked(int x, int y) {
        int rect = boards[tipAppeared][3];
        int left = (0xff & rect >> 24) * cellWidth;
        int top = (0xff & rect >> 16) * cellHeight + boards[tipAppeared][4];
        int width = (0xff & rect >> 8) * cellWidth;
        int height = (0xff & rect) * cellHeight;
        return x >= left && x <= left + width && y >= top && y <= top + height || x <= 0 ||
            x >= 20 * cellWidth || y - boards[tipAppeared][4] <= 0 || y - boards[tipAppeared][4] >= 17 * cellHeight;
    }

    private static int hitTestCell(int xp, int yp) {
        return hitTestPixel(xp * cellWidth, yp * cellHeight);
    }

    // Returns 1-4 for the field edges, or (tile index << 16 | contact code) when a tile is hit
    private static int hitTestPixel(int xp, int yp) {
        int result = 0;
        if (yp < 0) {
            result = 3;
        } else if (yp > 17 * cellHeight) {
            result = 4;
        } else if (xp < 0) {
            result = 1;
        } else if (xp > 20 * cellWidth) {
            result = 2;
        } else {
            int firstTile = boards[tipAppeared][7];
            int tileCount = boards[tipAppeared][1];
            for (int tileIndex = firstTile; tileIndex < firstTile + tileCount; tileIndex++) {
                Object[] tile = tiles[tileIndex];
                if (isActive(tile)) {
                    int left = ((int[]) tile[1])[1];
                    int top = ((int[]) tile[1])[2];
                    int right = left + getTileWidth(tile);
                    int bottom = top + getTileHeight(tile);
                    if (xp >= left && xp < right && yp >= top && yp < bottom) {
                        switch (getTileSize(tile)) {
                            case 1:
                                return tileIndex << 16 | 5;
                            case 2:
                                if (xp < left + cellWidth) {
                                    return tileIndex << 16 | 6;
                                }
                                return tileIndex << 16 | 7;
                            case 3:
                                if (xp < left + cellWidth) {
                                    if (yp < top + cellHeight) {
                                        return tileIndex << 16 | 8;
                                    }
                                    return tileIndex << 16 | 0xa;
                                }
                                if (yp < top + cellHeight) {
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
    private static boolean findPath(int[] path, int xs, int ys, int xe, int ye, boolean checkEdges) {
        int curX = xs;
        int curY = ys;
        int rowX = xs;
        int rowY = ys;
        int colX = xs;
        int colY = ys;
        int deltaX = xe - xs;
        int deltaY = ye - ys;
        int stepX = deltaX >= 0 ? cellWidth : -cellWidth;
        int stepY = deltaY >= 0 ? cellHeight : -cellHeight;
        boolean found = false;
        int nearEdge = 0;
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

        if (deltaY != 0) {
            rowY = snapCoord(ys, cellHeight, deltaY > 0);
            rowX = (xe - xs) * (rowY - ys) / (ye - ys) + xs;
        }

        if (deltaX != 0) {
            colX = snapCoord(xs, cellWidth, deltaX > 0);
            colY = (ye - ys) * (colX - xs) / (xe - xs) + ys;
        }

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

            rowY = rowStep != 0 ? rowY + stepY : rowY;
            rowX = rowStep != 0 ? (xe - xs) * (rowY - ys) / (ye - ys) + xs : rowX;
            colX = colStep != 0 ? colX + stepX : colX;
            colY = colStep != 0 ? (ye - ys) * (colX - xs) / (xe - xs) + ys : colY;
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

            while (true) {
                if (probing != 0) {
                    int testY = probeY;
                    int hit = hitTestPixel(curX, testY);
                    int code = hit & 0xffff;
                    Object[] tile = tiles[hit >> 16 & 0xffff];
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

                    if (code != 0 && (code <= 4 || collisionLevel <= 100)) {
                        int relY = testY - tileY;
                        int relX = curX - tileX;
                        int prevRelY = prevY - tileY;
                        int prevRelX = prevX - tileX;
                        boolean moved = true;
                        switch (code) {
                            case 0:
                                moved = false;
                                break;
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
                            case 5:
                                moved = tryMove(path, tileX, tileY, prevRelX, prevRelY, relX, relY, true, true, true, true);
                                break;
                            case 6:
                                moved = tryMove(path, tileX, tileY, prevRelX, prevRelY, relX, relY, true, false, true, true);
                                break;
                            case 7:
                                moved = tryMove(path, tileX, tileY, prevRelX, prevRelY, relX, relY, false, true, true, true);
                                break;
                            case 8:
                                moved = tryMove(path, tileX, tileY, prevRelX, prevRelY, relX, relY, true, false, true, false);
                                break;
                            case 9:
                                moved = tryMove(path, tileX, tileY, prevRelX, prevRelY, relX, relY, false, true, true, false);
                                break;
                            case 10:
                                moved = tryMove(path, tileX, tileY, prevRelX, prevRelY, relX, relY, true, false, false, true);
                                break;
                            case 11:
                                moved = tryMove(path, tileX, tileY, prevRelX, prevRelY, relX, relY, false, true, false, true);
                                break;
                            default:
                                break;
                        }
                        found = moved;
                    }

                    if (found && path != null) {
                        int distX = path[1] - xs;
                        int distY = path[2] - ys;
                        path[0] = distX * distX + distY * distY;
                        path[7] = hit;
                    } else if (testY != curY) {
                        probing = 0;
                        continue;
                    }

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

    private static int snapCoord(int c, int sz, boolean grow) {
        int sign = c >= 0 ? 1 : -1;
        if (c >= 0 && !grow || c < 0 && grow) {
            return c / sz * sz;
        }
        return ((c - sign) / sz + sign) * sz;
    }

    private static int adjustY(int boardIndex, int y, boolean absolute) {
        if (absolute) {
            return y;
        }
        return boards[boardIndex][4] + y;
    }

    private static void selectMenuItem(int tip) {
        if (!tipShown[tip] && !dialogActive && tipsEnabled) {
            pauseGame();
            useAnimatedDialog = false;
            showDialog(Engine.getText(tipTextIds[tip]), null);
            currentTip = tip;
        }
    }

    public static void initForms() {
        animatedDialog = new Controller();
        animatedDialog.setup(1, 3, 3);
        animatedDialog.setStyle(2);
        Game.dialogAnimation = new SequencePlayer(Resources.load(327696), true);
        animatedDialog.setItem(0, 1, null, Game.dialogAnimation, 0);
        animatedDialog.setItem(1, 1, Engine.getText(306), (Image[]) null, 0);
    }

    private static void showDialog(String message, String title) {
        dialogActive = true;
        Engine.clearInput();
        if (useAnimatedDialog) {
            animatedDialog.setItem(2, 1, message, (Image[]) null, 0);
            layoutForms();
            animatedDialog.show();
        } else {
            messageDialog.setItem(0, 1, title, (Image[]) null, 0);
            messageDialog.setItem(1, 1, message, (Image[]) null, 0);
            layoutForms();
            messageDialog.show();
        }

        Engine.setState(1, 0);
    }

    private static void layoutForms() {
        int width = Engine.getScreenWidth();
        int height = Engine.getScreenHeight();
        int wid = width * 75 / 100;
        int hei = height >> 1;
        dialogX = width - wid >> 1;
        dialogY = height - hei >> 1;
        if (useAnimatedDialog) {
            animatedDialog.setSize(wid, hei);
        } else {
            messageDialog.setSize(wid, hei);
        }
    }

    public static final int randomPositive() {
        return Math.abs(random.nextInt());
    }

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

    private static boolean tryMove(int[] path, int tileX, int tileY, int fromX, int fromY, int toX, int toY,
                                   boolean left, boolean right, boolean up, boolean down) {
        boolean moved = true;
        int dirX = 0;
        int dirY = 0;
        if (fromX == toX) {
            right = false;
            left = false;
        }

        if (fromY == toY) {
            down = false;
            up = false;
        }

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
        if (sineTable == null) {
            sineTable = new int[512];
            // Builds the sine table by stepping a rotation in 4096 fixed point
            for (int step = 0; step < 512; step++) {
                sineTable[step] = sine;
                cosine -= sine * 50 >> 12;
                sine += cosine * 50 >> 12;
            }
        }
        stageTotal = 0;
        stage = 1;
        for (int row = 0; row < stageValues.length; row++) {
            stageTotal += stageValues[row][stage - 1];
        }
    }

    // Linear congruential generator
    public static final int nextRandom() {
        return randomSeed = -1644122275 * randomSeed - 1644122275;
    }

    public static final int sin(int angle) {
        return sineTable[angle & 0x1ff];
    }

    public static final int cos(int angle) {
        return sineTable[angle + 128 & 0x1ff];
    }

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

    private static int dot(int ax, int ay, int bx, int by) {
        return (ax * bx + ay * by) / speedUnit;
    }

    // True when the segment crosses the vertical line x = lineX strictly between lineY1 and lineY2
    private static boolean crossesVerticalLine(int x1, int y1, int x2, int y2, int lineX, int lineY1, int lineY2) {
        int min = Math.min(x1, x2);
        int max = Math.max(x1, x2);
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
        if (level < 99) {
            loadBoard(Engine.openResource(131074), level, 0, 0, 0);
            return;
        }
        switchScreen(0, 6);
    }

    private static void loadBoard(DataInputStream stream, int levelIndex, int boardIndex, int firstTile, int boardType) {
        try {
            stream.read();
            stream.skip(levelIndex << 2);
            stream.skip(stream.readInt());
            int columns = stream.read();
            int rows = stream.read();
            int tileCount = 0;
            int numOfTiles = 0;
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    byte value = stream.readByte();
                    if (value > 0) {
                        int variant = (value - 1) % 3 + 1;
                        int kind = (value - 1) / 3;
                        int type;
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
                        initTile(tile);
                        tiles[firstTile + tileCount] = tile;
                        setupTile(tiles[firstTile + tileCount], variant, type, kind, 0, x, y);
                        tileCount++;
                    }
                }
            }
            boards[boardIndex][0] = boardType == 3 ? 3 : 0;
            boards[boardIndex][1] = tileCount;
            boards[boardIndex][2] = numOfTiles;
            boards[boardIndex][4] = 0;
            boards[boardIndex][7] = firstTile;
            boards[boardIndex][3] = 0 | columns << 8 | rows;
            short sectionCount = stream.readShort();
            for (int section = 0; section < sectionCount; section++) {
                if (stream.read() == 0) {
                    Game.levelSound = stream.read();
                    if (boardType != 2) {
                        int itemCount = stream.read();
                        int[] items = boardType == 1 ? bonusItems : normalItems;
                        int kept = 0;
                        for (int n = 0; n < itemCount; n++) {
                            int item = stream.read();
                            if (availableItems[item]) {
                                items[kept] = item;
                                kept++;
                            }
                        }
                        if (kept == 0) {
                            items[kept++] = 9;
                        }
                        if (boardType == 1) {
                            bonusTimer = 10;
                            bonusItemCount = kept;
                        } else {
                            normalItemCount = kept;
                        }
                        motionRange = stream.readShort();
                        motionSpeed = stream.readShort();
                        int motionCount = stream.read();
                        for (section = 0; section < motionCount; section++) {
                            int motionType = stream.read();
                            short group = stream.readShort();
                            int boardTiles = boards[boardIndex][1];
                            int boardFirst = boards[boardIndex][7];
                            int range = motionRange;
                            for (int tileIndex = boardFirst; tileIndex < boardFirst + boardTiles; tileIndex++) {
                                Object[] tile = tiles[tileIndex];
                                int column = getTileColumn(tile);
                                if (getTileGroup(tile) == group) {
                                    ((boolean[]) tile[0])[0] = true;
                                    if (motionType == 1) {
                                        ((int[]) tile[1])[3] = range * ((column << 2) / 20) / 2;
                                    } else if (motionType == 2) {
                                        ((int[]) tile[1])[3] = range * ((column << 2) / 20) / 4;
                                    } else if (motionType == 3) {
                                        ((int[]) tile[1])[3] = range - range * ((column << 2) / 20) / 4;
                                    } else if (motionType == 4) {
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
            playMessage(Game.levelSound);
            stream.close();
            new StringBuffer().append("tileIndex:").append(tileCount).append(" numOfTiles:").append(numOfTiles).toString();
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static void copyBoard(int source, int target) {
        int sourceFirst = boards[source][7];
        int count = boards[source][1];
        int targetFirst = boards[target][7];
        for (int n = 0; n < count; n++) {
            tiles[targetFirst + n] = tiles[sourceFirst + n];
        }
        for (int n = 0; n < 8; n++) {
            boards[target][n] = boards[source][n];
        }
        boards[target][7] = targetFirst;
    }

    private static void clearTileMap() {
        for (int n = 0; n < 600; n++) {
            tileMap[n] = -1;
        }
    }

    private static int getTileKind(int index) {
        return getTileType(tiles[index]);
    }
}
