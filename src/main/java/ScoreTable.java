/*
 * Keeps a single best score for each table in static arrays, stored as ints in the record "hs"
 * through Device.saveRecord and Device.loadRecord. The constructor allocates tableInfo and scores
 * from the label count and loads the saved values, so it must run before any of the static
 * methods. insertScore replaces a table's top score only when the new one is strictly higher, then
 * saves. initMenus builds a table-selection Controller only when there is more than one table,
 * plus a second Controller.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class ScoreTable {
    static String[][] labels;
    /**
     * The array is indexed as [table][slot][value], with 2 slots of 1 value each; slot 1 receives
     * the score pushed down by insertScore, but only slot 0 is saved and loaded.
     */
    static int[][][] scores;
    /**
     * Index 0 holds the table count, 1 the number of values per score, 2 the table last inserted
     * into, and 4 the rank of the last insert.
     */
    static int[] tableInfo;
    Controller menu;
    Controller[] menus;
    int[] menuCursors;

    public ScoreTable() {
        tableInfo = new int[5];
        String[][] tableLabels = GameMidlet.instance.getScoreTableLabels();
        tableInfo[0] = tableLabels.length;
        tableInfo[1] = 1;
        scores = new int[tableInfo[0]][2][tableInfo[1]];
        loadScores();
    }

    /**
     * Returns 1 when the score beats the table's top and -1 otherwise, so a tie also gives -1. For
     * example, with a top of 500, a score of 700 moves the old {500} array into slot 1 and puts
     * {700} in slot 0. score must hold at most one value, since entry has length 1.
     */
    public static int insertScore(int table, int[] score, String name) {
        tableInfo[2] = table;
        int rank = 2;
        int[] entry = new int[1];
        int i = 0;
        while (i < score.length) {
            entry[i] = score[i];
            ++i;
        }
        if (entry[0] > scores[table][0][0]) {
            int slot = 0;
            while (slot >= 0) {
                if (entry[0] > scores[table][slot][0]) {
                    scores[table][slot + 1] = scores[table][slot];
                    --rank;
                    if (slot == 0) {
                        scores[table][slot] = entry;
                        break;
                    }
                }
                if (entry[0] <= scores[table][slot][0]) {
                    scores[table][slot + 1] = entry;
                    break;
                }
                --slot;
            }
            saveScores();
        } else {
            rank = -1;
        }
        tableInfo[4] = rank;
        return tableInfo[4];
    }

    static String formatScore(int index, int count) {
        // Builds "1. " followed by the table's top score as text from scoreText and a trailing
        // space; the loop runs once.
        String text = 1 + ". ";
        int i = 0;
        while (i < 1) {
            text = text + GameMidlet.instance.scoreText(scores[index][0][0]);
            text = text + " ";
            ++i;
        }
        return text;
    }

    /**
     * Writes the ints table by table for slot 0 only, and the order must match loadScores. Any
     * exception ends the save silently.
     */
    static void saveScores() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            int table = 0;
            while (table < tableInfo[0]) {
                int slot = 0;
                while (slot < 1) {
                    int value = 0;
                    while (value < tableInfo[1]) {
                        dataOutputStream.writeInt(scores[table][slot][value]);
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

    /**
     * A missing record leaves every score at 0; a record that is too short throws an EOFException,
     * which is caught, leaving the tables filled up to that point.
     */
    private static void loadScores() {
        try {
            byte[] data;
            if ((data = Device.loadRecord("hs")) != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                int table = 0;
                while (table < tableInfo[0]) {
                    int slot = 0;
                    while (slot < 1) {
                        int value = 0;
                        while (value < tableInfo[1]) {
                            scores[table][slot][value] = dataInputStream.readInt();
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
        labels = GameMidlet.instance.getScoreTableLabels();
        this.menus = new Controller[2];
        this.menuCursors = new int[2];
        // The table-selection menu is built only when there is more than one table; each item
        // shows the table's first label and carries the table number as its value.
        if (tableInfo[0] != 1) {
            this.menus[0] = new Controller();
            this.menuCursors[0] = -7;
            this.menus[0].init(0, tableInfo[0], 0);
            this.menus[0].setTitle(Device.getText(461), (Image)null);
            int i = 0;
            while (i < tableInfo[0]) {
                this.menus[0].setItem(i, 0, labels[i][0], (Image[])null, i);
                ++i;
            }
            this.menus[0].setSoftKey(0, 0);
            this.menus[0].setSoftKey(5, 1);
            this.menus[0].setSize(Device.getScreenWidth(), Device.getScreenHeight());
        }
        // The second menu is always created, with one item and soft key 5.
        this.menus[1] = new Controller();
        this.menus[1].init(1, 1, 0);
        this.menus[1].setSoftKey(5, 1);
    }
}
