// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public class Appearance {
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Texture2D[] textures = new Texture2D[2];

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= textures.length) {
            throw new IndexOutOfBoundsException("texture unit " + index);
        }
        textures[index] = texture;
    }
}
