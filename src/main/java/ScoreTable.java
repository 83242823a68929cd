import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class ScoreTable {
    static String[][] labels;
    static int[][][] scores;
    static int[] tableInfo;
    Controller menu;
    Controller[] menus;
    int[] menuCursors;

    public ScoreTable() {
        ScoreTable.tableInfo = new int[5];
        String[][] tableLabels = GameMidlet.instance.getScoreTableLabels();
        ScoreTable.tableInfo[0] = tableLabels.length;
        ScoreTable.tableInfo[1] = 1;
        ScoreTable.scores = new int[ScoreTable.tableInfo[0]][2][ScoreTable.tableInfo[1]];
        ScoreTable.loadScores();
    }

    public static int insertScore(int table, int[] score, String name) {
        ScoreTable.tableInfo[2] = table;
        int[] state = ScoreTable.tableInfo;
        int rank = 2;
        int[] entry = new int[1];
        int i = 0;
        while (i < score.length) {
            entry[i] = score[i];
            ++i;
        }
        if (entry[0] > ScoreTable.scores[table][0][0]) {
            int slot = 0;
            while (slot >= 0) {
                if (entry[0] > ScoreTable.scores[table][slot][0]) {
                    ScoreTable.scores[table][slot + 1] = ScoreTable.scores[table][slot];
                    --rank;
                    if (slot == 0) {
                        ScoreTable.scores[table][slot] = entry;
                        break;
                    }
                }
                if (entry[0] <= ScoreTable.scores[table][slot][0]) {
                    ScoreTable.scores[table][slot + 1] = entry;
                    break;
                }
                --slot;
            }
            ScoreTable.saveScores();
        } else {
            rank = -1;
        }
        state[4] = rank;
        return ScoreTable.tableInfo[4];
    }

    static String formatScore(int index, int count) {
        String text = 1 + ". ";
        int i = 0;
        while (i < 1) {
            text = text + GameMidlet.instance.scoreText(ScoreTable.scores[index][0][0]);
            text = text + " ";
            ++i;
        }
        return text;
    }

    static void saveScores() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            int table = 0;
            while (table < ScoreTable.tableInfo[0]) {
                int slot = 0;
                while (slot < 1) {
                    int value = 0;
                    while (value < ScoreTable.tableInfo[1]) {
                        dataOutputStream.writeInt(ScoreTable.scores[table][slot][value]);
                        ++value;
                    }
                    ++slot;
                }
                ++table;
            }
            Device.saveRecord("hs", byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
            byteArrayOutputStream.close();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void loadScores() {
        try {
            byte[] data;
            if ((data = Device.loadRecord("hs")) != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                int table = 0;
                while (table < ScoreTable.tableInfo[0]) {
                    int slot = 0;
                    while (slot < 1) {
                        int value = 0;
                        while (value < ScoreTable.tableInfo[1]) {
                            ScoreTable.scores[table][slot][value] = dataInputStream.readInt();
                            ++value;
                        }
                        ++slot;
                    }
                    ++table;
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void initMenus() {
        ScoreTable.labels = GameMidlet.instance.getScoreTableLabels();
        this.menus = new Controller[2];
        this.menuCursors = new int[2];
        if (ScoreTable.tableInfo[0] != 1) {
            this.menus[0] = new Controller();
            this.menuCursors[0] = -7;
            this.menus[0].init(0, ScoreTable.tableInfo[0], 0);
            this.menus[0].setTitle(Device.getText(461), (Image)null);
            int i = 0;
            while (i < ScoreTable.tableInfo[0]) {
                this.menus[0].setItem(i, 0, ScoreTable.labels[i][0], (Image[])null, i);
                ++i;
            }
            this.menus[0].setSoftKey(0, 0);
            this.menus[0].setSoftKey(5, 1);
            this.menus[0].setSize(Device.getScreenWidth(), Device.getScreenHeight());
        }
        this.menus[1] = new Controller();
        this.menus[1].init(1, 1, 0);
        this.menus[1].setSoftKey(5, 1);
    }
}
