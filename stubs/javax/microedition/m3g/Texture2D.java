// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public class Texture2D {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_REPLACE = 228;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
    }

    public void setBlending(int func) {
    }
}
