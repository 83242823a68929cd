/*
 * Keeps loaded data keyed by resource id so that repeated requests reuse one copy. Animations sit
 * in a Hashtable, and images sit in three parallel Vectors indexed by the slot number that
 * registerImage hands out. Nested animation players sit in two more Vectors. addReference changes
 * the count of an animation and of each image drawn by a type 1 command in its frames.
 * releaseUnused then drops images and animations whose count is zero or below, and getImageBuffer
 * and load bring them back on demand. encodeImage builds an uncompressed PNG from raw RGBA bytes,
 * and writeChunk adds the CRC to each chunk.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// cache of animations, images and the players nested in animations
public final class Draw {
    /**
     * Resource id to FrameData; an entry stays until releaseUnused finds its references at zero or
     * below.
     */
    private static Hashtable animations = new Hashtable();
    // image cache slots: resource id, reference count (int[1]) and the image while it is loaded
    private static Vector imageIds = new Vector();
    /**
     * The three image vectors grow together, so one index names the same image in each; slots are
     * only added, and releasing drops just the image.
     */
    private static Vector imageReferences = new Vector();
    private static Vector imageBuffers = new Vector();
    // nested animation slots: resource id and player
    private static Vector nestedIds = new Vector();
    private static Vector nestedPlayers = new Vector();
    /**
     * CRC-32 lookup table, built on the first writeChunk call.
     */
    private static int[] crcTable;

    private Draw() {
    }

    public static final FrameData load(int resId) {
        Integer key = new Integer(resId);
        // A cached animation is returned as it is, and its reference count is left unchanged.
        FrameData frameData = (FrameData) animations.get(key);
        if (frameData == null) {
            byte[] data = Device.loadData(resId);
            DataStream stream = new DataStream();
            stream.input = new DataInputStream(new ByteArrayInputStream(data));
            frameData = new FrameData(stream);
            animations.put(key, frameData);
        }
        return frameData;
    }

    public static final FrameData[] load(int[] resIds) {
        FrameData[] frameData = new FrameData[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            frameData[i] = load(resIds[i]);
        }
        return frameData;
    }

    // counts the players of an animation and of the images its frames draw
    public static final void addReference(FrameData frameData, int count) {
        // A command whose element 0 is 1 draws an image, and element 3 is that image's slot from
        // registerImage. For example, two such commands on one image, added with count 1, raise
        // that image's count by 2.
        frameData.references += count;
        for (int i = frameData.getFrameCount() - 1; i >= 0; i--) {
            int[][] commands = frameData.getFrame(i).getCommands();
            for (int j = 0; j < commands.length; j++) {
                if (commands[j][0] == 1) {
                    ((int[]) imageReferences.elementAt(commands[j][3]))[0] += count;
                }
            }
        }
    }

    public static final void releaseUnused() {
        // Only the image is dropped; the slot, its id and its count remain, so getImageBuffer can
        // load the image again.
        for (int slot = imageIds.size() - 1; slot >= 0; slot--) {
            if (((int[]) imageReferences.elementAt(slot))[0] <= 0) {
                imageBuffers.setElementAt(null, slot);
            }
        }
        Vector unused = new Vector();
        // Keys are gathered first and removed afterwards, so the table does not change while it is
        // being enumerated.
        for (Enumeration keys = animations.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            if (((FrameData) animations.get(key)).references <= 0) {
                unused.addElement(key);
            }
        }
        for (int i = 0; i < unused.size(); i++) {
            animations.remove(unused.elementAt(i));
        }
    }

    // out[0] is the cache slot of the image, out[1] its flip bits (the low nibble of the packed byte);
    // the format byte, the high nibble and flag are not used
    public static final void registerImage(int imageId, int format, int low, int high, boolean flag, int[] out) {
        Integer key = new Integer(imageId);
        // indexOf compares Integers by value, so the same id always gets the same slot; a new slot
        // starts with count 0 and no image.
        int slot = imageIds.indexOf(key);
        if (slot < 0) {
            slot = imageIds.size();
            imageIds.addElement(key);
            imageReferences.addElement(new int[1]);
            imageBuffers.addElement(null);
        }
        out[0] = slot;
        out[1] = low;
    }

    public static final ImageBuffer getImageBuffer(int slot) {
        ImageBuffer buffer = (ImageBuffer) imageBuffers.elementAt(slot);
        // Loads the image on first use, and again after releaseUnused has cleared the slot.
        if (buffer == null) {
            buffer = new ImageBuffer(getImage(((Integer) imageIds.elementAt(slot)).intValue()));
            imageBuffers.setElementAt(buffer, slot);
        }
        return buffer;
    }

    public static final int registerNested(int resId, boolean flag) {
        Integer key = new Integer(resId);
        // One shared player per nested resource; releaseUnused leaves these slots alone.
        int slot = nestedIds.indexOf(key);
        if (slot < 0) {
            slot = nestedIds.size();
            nestedIds.addElement(key);
            nestedPlayers.addElement(new SequencePlayer(load(resId)));
        }
        return slot;
    }

    public static final SequencePlayer getSequencePlayer(int slot) {
        return (SequencePlayer) nestedPlayers.elementAt(slot);
    }

    public static final Image getImage(int resId) {
        return Device.getImage(resId);
    }

    // the animations of the ids that are not -1
    public static final FrameData[] loadImageSet(int[] resIds, boolean flag) {
        FrameData[] frameData = new FrameData[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            if (resIds[i] != -1) {
                frameData[i] = load(resIds[i]);
            }
        }
        return frameData;
    }

    // RGBA bytes to a PNG (8-bit RGBA, no filter, zlib stored blocks); the palette and the last four values are
    // not used
    public static final byte[] encodeImage(int[] palette, byte[] pixels, int width, int height, int a, int b, int c, int d) {
        // Each row holds a filter byte and four bytes per pixel: width 2 and height 3 give 9-byte
        // rows and 27 bytes of raw data.
        int rowLength = width * 4 + 1;
        int rawLength = rowLength * height;
        // The zlib header and the Adler-32 take 2 and 4 bytes, and each stored block of at most
        // 65535 bytes adds 5 header bytes; 27 raw bytes need one block, 38 bytes in all.
        byte[] zlib = new byte[2 + rawLength + (rawLength + 65534) / 65535 * 5 + 4];
        // 0x78 0x01 is a zlib header for deflate with a 32K window, and its check bits make the
        // pair a multiple of 31.
        zlib[0] = 0x78;
        zlib[1] = 1;
        int p = 2;
        int s1 = 1;
        int s2 = 0;
        for (int start = 0; start < rawLength; start += 65535) {
            int blockLength = Math.min(65535, rawLength - start);
            // Each block header is the final-block flag on the last block, then the length and its
            // one's complement, low byte first as deflate requires.
            zlib[p++] = (byte) (start + blockLength == rawLength ? 1 : 0);
            zlib[p++] = (byte) blockLength;
            zlib[p++] = (byte) (blockLength >> 8);
            zlib[p++] = (byte) ~blockLength;
            zlib[p++] = (byte) (~blockLength >> 8);
            // each row is a 0 filter byte and the row's pixels
            for (int i = start; i < start + blockLength; i++) {
                int column = i % rowLength;
                // Byte i lies in row i / rowLength; column 0 is the filter byte, and other columns
                // copy pixels while skipping one byte per earlier row. For example, width 2 and i
                // = 10 give row 1, column 1, pixels[8].
                zlib[p] = column == 0 ? 0 : pixels[i / rowLength * (rowLength - 1) + column - 1];
                // Adler-32 runs over the raw bytes as written: s1 starts at 1 and s2 sums the s1
                // values, both modulo 65521, and both go out big-endian after the data.
                s1 = (s1 + (zlib[p++] & 255)) % 65521;
                s2 = (s2 + s1) % 65521;
            }
        }
        int adler = s2 << 16 | s1;
        for (int i = 0; i < 4; i++) {
            zlib[p++] = (byte) (adler >> 24 - 8 * i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            // Writes the PNG signature, then a header chunk with width, height, bit depth 8,
            // colour type 6 (RGBA), default compression and filter and no interlace, then the zlib
            // data and an empty end chunk.
            data.writeInt(0x89504E47);
            data.writeInt(0x0D0A1A0A);
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.writeInt(0x08060000);
            headerData.writeByte(0);
            writeChunk(data, 0x49484452, header.toByteArray());
            writeChunk(data, 0x49444154, zlib);
            writeChunk(data, 0x49454E44, new byte[0]);
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    private static final void writeChunk(DataOutputStream data, int type, byte[] body) throws IOException {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int k = 0; k < 8; k++) {
                    // Bit-reversed CRC-32 polynomial, which processes the low bits first.
                    value = (value & 1) != 0 ? 0xEDB88320 ^ value >>> 1 : value >>> 1;
                }
                crcTable[n] = value;
            }
        }
        int crc = -1;
        // The CRC covers the four type bytes, high byte first, and then the body, but not the
        // length; masking with 255 makes sign-extended bytes harmless.
        for (int i = 0; i < 4 + body.length; i++) {
            int value = i < 4 ? type >> 24 - 8 * i : body[i - 4];
            crc = crcTable[(crc ^ value) & 255] ^ crc >>> 8;
        }
        data.writeInt(body.length);
        data.writeInt(type);
        data.write(body);
        // Starting at -1 and writing the complement give the standard CRC-32 value.
        data.writeInt(~crc);
    }
}
