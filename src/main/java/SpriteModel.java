/*
 * Batches up to 150 box-shaped sprites into one shared mesh of short vertices, drawn with the
 * single appearance chosen by setFrame. initBatch allocates arrays for 2100 vertices, 14 per
 * sprite, and builds the index sets once. addSprite writes one sprite's vertices and texture
 * coordinates into a given slot. commitBatch uploads the arrays and selects the index set for
 * spriteCount, so the order is initBatch, addSprite per sprite, setting spriteCount, then
 * commitBatch.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SpriteModel extends ShapeNode {
    public int spriteCount;
    private static TriangleStripArray[] stripArrays;

    public final void setFrame(int index) {
        setAppearance(GameView.cellAppearances[index]);
    }

    public final void initBatch() {
        int max = 151;
        // The strip sets are static and built once for counts 1 to 150; index 0 stays null, so a
        // spriteCount of 0 selects no index set.
        if (stripArrays == null) {
            stripArrays = new TriangleStripArray[max];
            // one strip set per sprite count: 6 + 4 + 4 vertices per sprite
            for (int count = 1; count < max; count++) {
                int[] stripLengths = new int[count * 3];
                int p = 0;
                for (int i = 0; i < count; ++i) {
                    stripLengths[p++] = 6;
                    stripLengths[p++] = 4;
                    stripLengths[p++] = 4;
                }
                // Strips use consecutive implicit indices from 0, so sprite n must occupy vertices
                // 14n to 14n + 13.
                stripArrays[count] = new TriangleStripArray(0, stripLengths);
            }
        }

        // 6300 shorts hold 2100 xyz vertices and 4200 shorts their uv pairs, enough for 150
        // sprites of 14 vertices.
        vertices = new short[6300];
        texCoords = new short[4200];

        vertexPositions = new VertexArray(vertices.length / 3, 3, 2);
        texArray = new VertexArray(texCoords.length / 2, 2, 2);
        vertexBuffer = new VertexBuffer();
    }

    public final void commitBatch() {
        float texScale = 64.0F;
        vertexPositions.set(0, vertices.length / 3, vertices);
        texArray.set(0, texCoords.length / 2, texCoords);
        vertexBuffer.setPositions(vertexPositions, 1.0F, null);
        // Texture coordinates are scaled by 1/64, so 64 spans the full texture; whole arrays are
        // uploaded, but only spriteCount sprites are indexed.
        vertexBuffer.setTexCoords(0, texArray, 1.0F / texScale, null);
        indices = stripArrays[spriteCount];
    }

    /**
     * vertexSlot is a vertex index, so the caller passes 14 times the sprite number; coordinates
     * plus half-sizes must stay within short range.
     */
    public final void addSprite(int x, int y, int z, int sizeType, int visualType, int vertexSlot) {
        int[] width = new int[] { 50, 100, 100 };
        int[] depth = new int[] { 75, 75, 150 };
        int[] height = new int[] { 50, 75, 100 };

        // sizeType 0 picks the largest half-extents (width 100, height 100, depth 150) and 2 the
        // smallest (50, 50, 75); values outside 0 to 2 index out of bounds.
        int sizeIndex = 2 - sizeType;

        int bounceOffset = 0;
        if (visualType == 25) {
            long totalTime = 5000L;
            long elapsed = (int)(System.currentTimeMillis() % totalTime);
            // Bounce follows |sin| over a 5000 ms cycle, peaking at 1.7 halfway: at 2500 ms the
            // largest box's top is raised 1.7 × 100 = 170, and since bottom vertices stay put, the
            // box stretches.
            float bounce = 1.7F * (float)Math.abs(Math.sin(3.141592653589793 * elapsed / totalTime));
            bounceOffset = (int)(height[sizeIndex] * bounce);
        }

        // The first strip of six covers the top face and, with two bottom-front vertices, the
        // front face; left and right faces follow as strips of four, with no back or bottom face.
        int vIdx = vertexSlot * 3;
        int uvIdx = vertexSlot << 1;

        // --- Vertices (x, y, z interleaved) ---
        // Top face with vertical bounce offset
        vertices[vIdx++] = (short)(x - width[sizeIndex]);
        vertices[vIdx++] = (short)(y + height[sizeIndex] + bounceOffset);
        vertices[vIdx++] = (short)(z - depth[sizeIndex]);

        vertices[vIdx++] = (short)(x + width[sizeIndex]);
        vertices[vIdx++] = (short)(y + height[sizeIndex] + bounceOffset);
        vertices[vIdx++] = (short)(z - depth[sizeIndex]);

        vertices[vIdx++] = (short)(x - width[sizeIndex]);
        vertices[vIdx++] = (short)(y + height[sizeIndex] + bounceOffset);
        vertices[vIdx++] = (short)(z + depth[sizeIndex]);

        vertices[vIdx++] = (short)(x + width[sizeIndex]);
        vertices[vIdx++] = (short)(y + height[sizeIndex] + bounceOffset);
        vertices[vIdx++] = (short)(z + depth[sizeIndex]);

        // Top face UVs
        texCoords[uvIdx++] = 0;
        // The top face uses v 0 to 40, the front face continues to 56 and the sides take 56 to 64,
        // i.e. up to 0.625, 0.875 and 1.0 of the texture.
        texCoords[uvIdx++] = 0;
        texCoords[uvIdx++] = 64;
        texCoords[uvIdx++] = 0;
        texCoords[uvIdx++] = 0;
        texCoords[uvIdx++] = 40;
        texCoords[uvIdx++] = 64;
        texCoords[uvIdx++] = 40;

        // Front face: lower edge continuing the strip (no y offset)
        vertices[vIdx++] = (short)(x - width[sizeIndex]);
        vertices[vIdx++] = (short)(y - height[sizeIndex]);
        vertices[vIdx++] = (short)(z + depth[sizeIndex]);

        vertices[vIdx++] = (short)(x + width[sizeIndex]);
        vertices[vIdx++] = (short)(y - height[sizeIndex]);
        vertices[vIdx++] = (short)(z + depth[sizeIndex]);

        texCoords[uvIdx++] = 0;
        texCoords[uvIdx++] = 56;
        texCoords[uvIdx++] = 64;
        texCoords[uvIdx++] = 56;

        // Left face: top-back, top-front, bottom-back, bottom-front
        vertices[vIdx++] = (short)(x - width[sizeIndex]);
        vertices[vIdx++] = (short)(y + height[sizeIndex] + bounceOffset);
        vertices[vIdx++] = (short)(z - depth[sizeIndex]);

        vertices[vIdx++] = (short)(x - width[sizeIndex]);
        vertices[vIdx++] = (short)(y + height[sizeIndex] + bounceOffset);
        vertices[vIdx++] = (short)(z + depth[sizeIndex]);

        vertices[vIdx++] = (short)(x - width[sizeIndex]);
        vertices[vIdx++] = (short)(y - height[sizeIndex]);
        vertices[vIdx++] = (short)(z - depth[sizeIndex]);

        vertices[vIdx++] = (short)(x - width[sizeIndex]);
        vertices[vIdx++] = (short)(y - height[sizeIndex]);
        vertices[vIdx++] = (short)(z + depth[sizeIndex]);

        // Left face UVs
        texCoords[uvIdx++] = 0;
        texCoords[uvIdx++] = 56;
        texCoords[uvIdx++] = 64;
        texCoords[uvIdx++] = 56;
        texCoords[uvIdx++] = 0;
        texCoords[uvIdx++] = 64;
        texCoords[uvIdx++] = 64;
        texCoords[uvIdx++] = 64;

        // Right face: top-front, top-back, bottom-front, bottom-back
        vertices[vIdx++] = (short)(x + width[sizeIndex]);
        vertices[vIdx++] = (short)(y + height[sizeIndex] + bounceOffset);
        vertices[vIdx++] = (short)(z + depth[sizeIndex]);

        vertices[vIdx++] = (short)(x + width[sizeIndex]);
        vertices[vIdx++] = (short)(y + height[sizeIndex] + bounceOffset);
        vertices[vIdx++] = (short)(z - depth[sizeIndex]);

        vertices[vIdx++] = (short)(x + width[sizeIndex]);
        vertices[vIdx++] = (short)(y - height[sizeIndex]);
        vertices[vIdx++] = (short)(z + depth[sizeIndex]);

        vertices[vIdx++] = (short)(x + width[sizeIndex]);
        vertices[vIdx++] = (short)(y - height[sizeIndex]);
        vertices[vIdx] = (short)(z - depth[sizeIndex]);

        // Right face UVs
        texCoords[uvIdx++] = 0;
        texCoords[uvIdx++] = 56;
        texCoords[uvIdx++] = 64;
        texCoords[uvIdx++] = 56;
        texCoords[uvIdx++] = 0;
        texCoords[uvIdx++] = 64;
        texCoords[uvIdx++] = 64;
        texCoords[uvIdx] = 64;
    }
}
