// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public class Background {
    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
    }

    public void setDepthClearEnable(boolean enable) {
    }
}
