// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public class Appearance {
    public Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
