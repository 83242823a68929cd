/*
 * Checks that every resource and text id the game code uses resolves and parses, once the headless
 * emulator and Device are up. Ids come from the static tables here and from private static fields
 * of GameView, Hud and AchievementMenu read by reflection. Images must load, some as exact 64×64
 * squares. Meshes must give a vertex buffer, sounds must carry a RIFF/WAVE header, and animation
 * banks must hold at least the frames listed. Texts must contain each placeholder for their
 * parameter count and keep no '{' after Device.format.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    // meshes GameView (loadStage, loadBackground) and Hud load
    static final int[] MESHES = {131076, 131077, 131078, 131079, 131080, 131081, 196608, 196609, 196610, 196611,
            196612, 196613, 196614, 196615, 196616, 196617, 196618, 196619, 196620, 196621, 196622, 196623, 196624};
    // textures of ShapeNode.loadTexture / setTextureResource (GameView, Hud) and LinkMenu's arrows
    static final int[] IMAGES = {327764, 327765, 327766, 327767, 327768, 327769, 327770, 327771, 327772, 327773,
            327774, 327775, 327776, 327777, 327778, 327779, 327780, 327781, 327782, 327783, 327784, 327785, 327786,
            327787, 327788, 327789, 327790, 327791, 65536, 65537};
    // animation banks of GameView and AchievementMenu, with the frame count the code indexes
    static final int[][] ANIMATIONS = {{327700, 28}, {327701, 12}, {327702, 11}, {327794, 9}, {327686, 1},
            {327687, 1}, {327689, 1}, {327691, 1}, {327692, 1}, {327696, 1}, {327697, 1}, {327698, 1}, {327699, 1},
            {327703, 1}, {327704, 1}, {327705, 1}, {327706, 1}, {327792, 1}};
    // texts and the number of parameters Device.format fills in
    static final int[][] TEXTS = {{141, 0}, {142, 6}, {143, 2}, {144, 5}, {145, 1}, {146, 3}, {147, 0}, {148, 1},
            {149, 3}, {150, 1}, {151, 2}, {152, 3}, {306, 0}, {327, 0}, {328, 0}, {329, 0}, {330, 0}, {358, 0},
            {359, 0}, {380, 1}, {381, 3}, {382, 1}, {383, 1}, {384, 1}, {386, 4}, {387, 1}, {388, 1}, {389, 1},
            {390, 1}, {391, 1}, {392, 1}, {393, 1}, {394, 1}, {406, 0}, {459, 0}, {460, 0}, {461, 0}, {469, 0},
            {470, 0}, {471, 0}, {472, 1}, {473, 0}, {474, 0}, {475, 0}, {476, 0}, {477, 0}, {478, 0}, {479, 0},
            {480, 0}, {-2, 0}};

    @BeforeClass
    public static void start() {
        // The emulator is started before Device.initialize so that the lcdui classes Device relies
        // on work.
        Emulator.start();
        Device.initialize();
    }

    /**
     * Reads a static field, private or not, by reflection; f.get(null) only suits static fields,
     * so an instance field name would throw here.
     */
    static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * A positive size demands an exact square of that side; 0 accepts any non-empty image, so
     * checkImage(id, 64) fails a 64×32 image.
     */
    static void checkImage(int id, int size) {
        Image image = Device.getImage(id);
        assertNotNull("image " + id, image);
        int w = image.getWidth();
        int h = image.getHeight();
        assertTrue("size of " + id, size > 0 ? w == size && h == size : w > 0 && h > 0);
    }

    @Test
    public void everyIdTheCodeLoadsParses() throws Exception {
        int[] bricks = (int[]) field(GameView.class, "appearanceIds");
        for (int i = 0; i < bricks.length; i++) {
            checkImage(bricks[i], 64);
        }
        for (int i = 0; i < IMAGES.length; i++) {
            // id >> 16 is the file number of id (file << 16) | index, so 327764 >> 16 = 5 must be
            // 64×64 while 65536 >> 16 = 1 need only be non-empty.
            checkImage(IMAGES[i], IMAGES[i] >> 16 == 5 ? 64 : 0);
        }
        for (int i = 65538; i <= 65541; i++) {
            checkImage(i, 0);
        }
        for (int i = 0; i < MESHES.length; i++) {
            // Each mesh id must build a ShapeNode with a non-null vertex buffer.
            assertNotNull("mesh " + MESHES[i], new ShapeNode(MESHES[i]).getVertexBuffer());
        }
        Hud.init();
        Object[] keyframes = (Object[]) field(Hud.class, "animations");
        for (int i = 0; i < keyframes.length; i++) {
            assertTrue("keyframes of model " + i, ((ModelData) keyframes[i]).keyframeValues.length >= 441 * 10);
        }
        // the level music AchievementMenu plays, then the game sounds
        for (int i = -1; i < Game.sounds.length; i++) {
            // i = -1 checks the music id 65550 first, then indices 0 up to Game.sounds.length - 1
            // check each game sound.
            byte[] wav = Device.loadData(i < 0 ? 65550 : Game.sounds[i]);
            // Bytes 0–3 and 8–11 of a WAV file are "RIFF" and "WAVE", joined here into one string
            // to compare.
            assertEquals("sound " + i, "RIFFWAVE", new String(wav, 0, 4) + new String(wav, 8, 4));
        }
        int[] icons = (int[]) field(GameView.class, "iconIds");
        // One index runs over two tables: the first icons.length values check icon ids for one
        // frame, the rest ANIMATIONS rows; with 3 icons, i = 4 checks 327701 for at least 12
        // frames.
        for (int i = 0; i < icons.length + ANIMATIONS.length; i++) {
            int id = i < icons.length ? icons[i] : ANIMATIONS[i - icons.length][0];
            int frames = i < icons.length ? 1 : ANIMATIONS[i - icons.length][1];
            assertTrue("animation " + id, Draw.load(id).getFrameCount() >= frames);
        }
    }

    @Test
    public void everyTextTheCodeShowsTakesItsParameters() throws Exception {
        for (int i = 0; i < TEXTS.length; i++) {
            int id = TEXTS[i][0];
            String text = Device.getText(id);
            assertNotNull("text " + id, text);
            // Arguments are "#0", "#1" and so on; text 142 with 6 parameters must contain {0}
            // through {5}.
            String[] args = new String[TEXTS[i][1]];
            for (int k = 0; k < args.length; k++) {
                args[k] = "#" + k;
                assertTrue("{" + k + "} in text " + id, text.indexOf("{" + k + "}") >= 0);
            }
            // No '{' may survive formatting, so a placeholder beyond the parameter count, or any
            // brace in a text taking 0 parameters, fails.
            assertTrue("text " + id, Device.format(text, args).indexOf('{') < 0);
        }
        int[][] defs = AchievementMenu.achievementDefs;
        for (int i = 0; i < defs.length; i++) {
            assertNotNull("achievement " + i, Device.getText(defs[i][2]));
            // An achievement's text at index 3 must take a {0} argument; the text at index 2 need
            // only exist.
            assertTrue("achievement " + i, Device.getText(defs[i][3]).indexOf("{0}") >= 0);
        }
        String[] tables = {"encouragementIds", "praiseIds", "tipTextIds"};
        for (int t = 0; t < tables.length; t++) {
            int[] table = (int[]) field(AchievementMenu.class, tables[t]);
            for (int i = 0; i < table.length; i++) {
                assertNotNull(tables[t] + " " + table[i], Device.getText(table[i]));
            }
        }
        assertNotNull(Device.getSuffix(2));
        // the pickup names and messages GameView turns into 3-D letters
        GameView.loadStrings();
        String[] letters = (String[]) field(GameView.class, "messageTexts");
        for (int i = 0; i < letters.length; i++) {
            String s = letters[i];
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                // Only A–Z, space, Ö and Ü may appear in strings that become 3-D letters.
                assertTrue("3-D text " + s, c >= 'A' && c <= 'Z' || c == ' ' || c == '\u00D6' || c == '\u00DC');
            }
        }
    }
}
