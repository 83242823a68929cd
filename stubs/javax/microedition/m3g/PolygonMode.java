// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public class PolygonMode {
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
    }
}
