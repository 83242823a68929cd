// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public abstract class IndexBuffer {
    IndexBuffer() {
    }
}
