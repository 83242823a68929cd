// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

/**
 * A too-short values array or a negative count throws arraycopy's IndexOutOfBoundsException here,
 * where the real class throws IllegalArgumentException.
 */
public class VertexArray {
    int numVertices;
    int numComponents;
    int componentSize;
    short[] shortValues;
    byte[] byteValues;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535
                || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        if (componentSize == 1) {
            byteValues = new byte[numVertices * numComponents];
        } else {
            shortValues = new short[numVertices * numComponents];
        }
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        if (componentSize != 2) {
            throw new IllegalStateException("not a 2-byte array");
        }
        System.arraycopy(values, 0, shortValues, firstVertex * numComponents, numVertices * numComponents);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        if (componentSize != 1) {
            throw new IllegalStateException("not a 1-byte array");
        }
        System.arraycopy(values, 0, byteValues, firstVertex * numComponents, numVertices * numComponents);
    }
}
