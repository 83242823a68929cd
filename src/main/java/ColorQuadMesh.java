/*
 * Builds a flat mesh of four rectangular bands lying in the y = 0 plane, each 56 units wide and
 * straddling one edge of a 20 by 17 cell area, coloured with per-vertex RGB. buildGeometry creates
 * the positions, two index sets and the vertex buffer, so it must run before renderWalls or
 * setQuadColors. renderWalls switches between drawing all four bands and drawing only the first
 * two, then hands over to ShapeNode.updateMesh. setQuadColors paints each band in one colour.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ColorQuadMesh
extends ShapeNode {
    private TriangleStripArray fullStrips;
    private TriangleStripArray halfStrips;
    private byte[] colorBytes;
    private VertexArray colorArray;

    @Override
    public final void buildGeometry() {
        // Covers the 20 by 17 cell area in world units, plus 14.
        short width = (short)(GameView.cellsToWorldX(20) + 14);
        short depth = (short)(GameView.cellsToWorldZ(17) + 14);
        this.vertices = new short[48];
        this.colorBytes = new byte[48];
        // x, z, size along x, size along z of each border quad
        int[][] rects = new int[][]{{-28, 0, 56, depth}, {width - 28, 0, 56, depth}, {0, -28, width, 56}, {0, depth - 28, width, 56}};
        int index = 0;
        for (int i = 0; i < 4; ++i) {
            short minX = (short)rects[i][0];
            short minZ = (short)rects[i][1];
            short maxX = (short)(minX + (short)rects[i][2]);
            short maxZ = (short)(minZ + (short)rects[i][3]);
            // The corner order min/min, max/min, min/max, max/max forms a four-vertex strip of two
            // triangles; 4 bands × 4 vertices × 3 components fill the 48 shorts.
            this.vertices[index++] = minX;
            this.vertices[index++] = 0;
            this.vertices[index++] = minZ;
            this.vertices[index++] = maxX;
            this.vertices[index++] = 0;
            this.vertices[index++] = minZ;
            this.vertices[index++] = minX;
            this.vertices[index++] = 0;
            this.vertices[index++] = maxZ;
            this.vertices[index++] = maxX;
            this.vertices[index++] = 0;
            this.vertices[index++] = maxZ;
        }
        this.fullStrips = new TriangleStripArray(0, new int[]{4, 4, 4, 4});
        // The strips are consecutive from vertex 0, so two strips cover only the first 8 vertices,
        // which are the left and right bands.
        this.halfStrips = new TriangleStripArray(0, new int[]{4, 4});
        this.indices = this.fullStrips;
        // Both arrays hold 16 vertices with 3 components, positions as 2-byte shorts and colours
        // as 1-byte values.
        this.vertexPositions = new VertexArray(this.vertices.length / 3, 3, 2);
        this.colorArray = new VertexArray(this.colorBytes.length / 3, 3, 1);
        this.vertexBuffer = new VertexBuffer();
        this.vertexPositions.set(0, this.vertices.length / 3, this.vertices);
        this.vertexBuffer.setPositions(this.vertexPositions, 1.0f, null);
        this.applyDefaultAppearance();
    }

    public final void renderWalls(boolean full) {
        this.indices = full ? this.fullStrips : this.halfStrips;
        super.updateMesh();
    }

    /**
     * Each colour is read as 0xRRGGBB and fills the four vertices of one band, in the same order
     * as the rectangles; for example, 0x336699 gives the bytes 0x33, 0x66 and 0x99.
     */
    public final void setQuadColors(int color1, int color2, int color3, int color4, int extra) {
        int index = 0;
        for (int i = 0; i < 4; ++i) {
            this.colorBytes[index++] = (byte)(color1 >> 16);
            this.colorBytes[index++] = (byte)(color1 >> 8);
            this.colorBytes[index++] = (byte)color1;
        }
        for (int i = 0; i < 4; ++i) {
            this.colorBytes[index++] = (byte)(color2 >> 16);
            this.colorBytes[index++] = (byte)(color2 >> 8);
            this.colorBytes[index++] = (byte)color2;
        }
        for (int i = 0; i < 4; ++i) {
            this.colorBytes[index++] = (byte)(color3 >> 16);
            this.colorBytes[index++] = (byte)(color3 >> 8);
            this.colorBytes[index++] = (byte)color3;
        }
        for (int i = 0; i < 4; ++i) {
            this.colorBytes[index++] = (byte)(color4 >> 16);
            this.colorBytes[index++] = (byte)(color4 >> 8);
            this.colorBytes[index++] = (byte)color4;
        }
        this.colorArray.set(0, this.colorBytes.length / 3, this.colorBytes);
        this.vertexBuffer.setColors(this.colorArray);
    }
}
