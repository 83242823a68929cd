// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public class VertexBuffer {
    VertexArray positions;
    float positionScale = 1.0F;
    float[] positionBias;
    VertexArray[] texCoords = new VertexArray[2];
    float[] texCoordScale = new float[2];
    float[][] texCoordBias = new float[2][];
    VertexArray colors;
    int defaultColor = 0xFFFFFFFF;

    public VertexBuffer() {
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias == null ? null : bias.clone();
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        this.texCoordScale[index] = scale;
        this.texCoordBias[index] = bias == null ? null : bias.clone();
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }
}
