import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AchievementMenuTest {
    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    // a brick's packed word: size, type, variant and the hits that its type gives, on one cell
    @Test
    public void cellPacking() {
        Object[] cell = new Object[2];
        AchievementMenu.allocCell(cell);
        AchievementMenu.configure(cell, 2, 5, 3, 0, 7, 9);
        assertEquals(2, AchievementMenu.getKind(cell));
        assertEquals(5, AchievementMenu.getType(cell));
        assertEquals(3, AchievementMenu.getSubType(cell));
        assertEquals(3, AchievementMenu.getHitsLeft(cell));
        assertEquals(7, AchievementMenu.getColumn(cell));
        assertEquals(9, AchievementMenu.getRow(cell));
        assertTrue(AchievementMenu.isVisible(cell));
        AchievementMenu.setKind(cell, 1);
        assertEquals(1, AchievementMenu.getHitsLeft(cell));
        assertEquals(5, AchievementMenu.getType(cell));
        AchievementMenu.configure(cell, 1, 4, 0, 0, 0, 0);
        assertEquals(1, AchievementMenu.getHitsLeft(cell));
        assertFalse(AchievementMenu.getType(cell) == 5);
    }
}
