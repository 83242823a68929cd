// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public class Texture2D {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_REPLACE = 228;

    Image2D image;
    int blending = 227; // FUNC_MODULATE, the JSR-184 default

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
