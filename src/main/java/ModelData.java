import java.io.DataInputStream;
import java.io.IOException;

public final class ModelData {
    float minX;
    float minY;
    float minZ;
    float maxX;
    float maxY;
    float maxZ;
    float scaleX;
    float scaleY;
    float scaleZ;
    float radius;

    // keyframes, 10 values each: position (3), rotation quaternion w, x, y, z (4), scale (3)
    float[] keyframeValues;

    float x;
    float y;
    float z;
    float quatX;
    float quatY;
    float quatZ;
    float quatW;

    // the pose before the first keyframe: origin, no rotation, unit scale
    final void reset() {
        x = 0.0F;
        y = 0.0F;
        z = 0.0F;
        quatX = 0.0F;
        quatY = 0.0F;
        quatZ = 0.0F;
        quatW = 1.0F;
        scaleX = 1.0F;
        scaleY = 1.0F;
        scaleZ = 1.0F;
    }

    /**
     * Mirrors the position y and sets rotation components below 0.001 in magnitude to zero. Floats
     * beyond the last full group of 10 are left untouched.
     */
    final void normalizeKeyframes() {
        int count = keyframeValues.length / 10; // stride 10 floats per vertex
        for (int i = 0; i < count; i++) {
            // x
            keyframeValues[i * 10] = keyframeValues[i * 10];

            // y is mirrored
            keyframeValues[i * 10 + 1] = -keyframeValues[i * 10 + 1];

            // z
            keyframeValues[i * 10 + 2] = keyframeValues[i * 10 + 2];

            for (int v = 0; v < 4; v++) {
                float val;
                if (Math.abs((val = keyframeValues[i * 10 + 3 + v])) < 0.001F) {
                    val = 0.0F;
                }

                keyframeValues[i * 10 + 3 + v] = val;
            }
        }
    }

    // reads a little-endian 16-bit value
    public static final short readShort(DataInputStream is) throws IOException {
        short value = 0;
        int shift = 0;
        while (shift < 16) {
            value = (short)(value | (is.readByte() & 0xFF) << shift);
            shift += 8;
        }
        return value;
    }
}
