import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicsTest {
    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    private static Image canvas(int width, int height) {
        Image image = Image.createImage(width, height);
        image.getGraphics().setColor(0);
        image.getGraphics().fillRect(0, 0, width, height);
        return image;
    }

    // the confetti (4 frames of 80 ms) steps its frames by time (one frame a call at most) and starts over
    // after the last; played once it stays on the last
    @Test
    public void playsFramesByTimeAndLoops() {
        FrameData data = Draw.load(327792);
        assertEquals(320, data.getDuration());
        assertEquals(160, data.getFrameStart(2));
        SequencePlayer player = new SequencePlayer(data, true);
        player.update(79);
        assertEquals(0, player.getFrameIndex());
        player.update(1);
        assertEquals(1, player.getFrameIndex());
        player.update(200);
        assertEquals(2, player.getFrameIndex());
        player.update(80);
        player.update(80);
        assertEquals(0, player.getFrameIndex());
        assertFalse(player.isFinished());
        SequencePlayer once = new SequencePlayer(data, false);
        for (int i = 0; i < 5; i++) {
            once.update(100);
        }
        assertEquals(3, once.getFrameIndex());
        assertTrue(once.isFinished());
    }

    // the text banks that become 3-D quads hold only shape commands (ShapeNode and drawVectorFrame read cmd[5]);
    // the border's frames 1 and 3 give its step sizes
    @Test
    public void textBanksAreShapesAndBorderGivesItsSteps() {
        for (int id = 327700; id <= 327702; id++) {
            FrameData data = Draw.load(id);
            for (int f = 0; f < data.getFrameCount(); f++) {
                int[][] commands = data.getFrame(f).getCommands();
                assertTrue(id + " frame " + f, commands.length > 0);
                for (int c = 0; c < commands.length; c++) {
                    assertTrue(id + " frame " + f, commands[c].length == 6 && commands[c][0] == 2);
                }
            }
        }
        SequencePlayer border = new SequencePlayer(Draw.load(327794), true);
        border.resetToFrame(1);
        assertEquals(8, border.getFrameInfo().x);
        border.resetToFrame(3);
        assertEquals(8, border.getFrameInfo().y);
    }

    // border frame 1 is a filled rectangle (0,-2,8,4) with a line along its top; frame 0 a drawRect corner
    @Test
    public void drawsRectangleAndLinePixelsAtTheOrigin() {
        Image image = canvas(40, 40);
        Graphics g = image.getGraphics();
        SequencePlayer border = new SequencePlayer(Draw.load(327794), true);
        border.resetToFrame(1);
        border.paint(g, 10, 20);
        assertEquals(0xFFA0C0FF, pixel(image, 10, 18));
        assertEquals(0xFFA0C0FF, pixel(image, 17, 18));
        assertEquals(0xFF3050A0, pixel(image, 12, 19));
        assertEquals(0xFF3050A0, pixel(image, 17, 21));
        assertEquals(0xFF000000, pixel(image, 18, 20));
        assertEquals(0xFF000000, pixel(image, 12, 22));
        border.resetToFrame(0);
        border.paint(g, 30, 30);
        assertEquals(0xFFA0C0FF, pixel(image, 26, 30));
        assertEquals(0xFFA0C0FF, pixel(image, 33, 33));
        assertEquals(0xFF3050A0, pixel(image, 30, 30));
        assertEquals(0, Device.getRenderer().getOriginX());
    }

    // RGBA bytes come back from the PNG unchanged, also over several stored blocks
    @Test
    public void encodedImageDecodesToTheSamePixels() {
        int width = 150;
        int height = 120;
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < rgba.length; i++) {
            rgba[i] = (byte) (i % 4 == 3 ? 255 - i / 4 % 200 : i * 7);
        }
        byte[] png = Draw.encodeImage(null, rgba, width, height, 255, 0, 0, 1024);
        Image image = Image.createImage(png, 0, png.length);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; i += 97) {
            int alpha = rgba[i * 4 + 3] & 255;
            int expected = alpha << 24 | (rgba[i * 4] & 255) << 16 | (rgba[i * 4 + 1] & 255) << 8 | rgba[i * 4 + 2] & 255;
            assertEquals("pixel " + i, expected, argb[i]);
        }
    }

    // loads are cached by id; an image of a frame is dropped when the last player of its animation lets go,
    // and an animation nobody plays leaves the cache
    @Test
    public void cacheKeepsAnimationsAndDropsUnusedImages() {
        FrameData splash = Draw.load(327686);
        assertSame(splash, Draw.load(327686));
        new SequencePlayer(splash, true).release();
        assertNotSame(splash, Draw.load(327686));
        // one frame of 0 ms whose only command is image 327737 at (0,0), mirrored: u8 options (loop, compact),
        // bounds, 1 frame, then the frame record
        byte[] bytes = {5, 0, 0, 0, 0, 0, 64, 0, 64, 0, 1, 0, 0, 64, 64, 0, 0, 1, 1, 0, 0, 1, 0, 5, 0, 57, 0};
        DataStream stream = new DataStream();
        stream.input = new DataInputStream(new ByteArrayInputStream(bytes));
        FrameData data = new FrameData(stream);
        assertEquals(1, data.getFrameDuration(0));
        int slot = data.getFrame(0).getCommands()[0][3];
        SequencePlayer player = new SequencePlayer(data, true);
        ImageBuffer loaded = Draw.getImageBuffer(slot);
        Image image = canvas(64, 64);
        player.paint(image.getGraphics(), 0, 0);
        assertEquals(pixel(loaded.image, 63, 5), pixel(image, 0, 5));
        Draw.releaseUnused();
        assertSame(loaded, Draw.getImageBuffer(slot));
        player.release();
        assertNotSame(loaded, Draw.getImageBuffer(slot));
    }
}
