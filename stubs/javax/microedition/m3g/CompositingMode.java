// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }
}
