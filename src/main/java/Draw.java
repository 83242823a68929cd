import javax.microedition.lcdui.Image;

// cache of animations, images and the players nested in animations
public final class Draw {
    private Draw() {
    }

    public static final FrameData load(int resId) {
        throw new RuntimeException("not yet");
    }

    public static final FrameData[] load(int[] resIds) {
        throw new RuntimeException("not yet");
    }

    public static final void addReference(FrameData frameData, int count) {
        throw new RuntimeException("not yet");
    }

    public static final void releaseUnused() {
        throw new RuntimeException("not yet");
    }

    public static final void computeOffsets(int imageId, int format, int low, int high, boolean flag, int[] out) {
        throw new RuntimeException("not yet");
    }

    public static final ImageBuffer getImageBuffer(int slot) {
        throw new RuntimeException("not yet");
    }

    public static final int lookupOverlay(int resId, boolean flag) {
        throw new RuntimeException("not yet");
    }

    public static final SequencePlayer getSequencePlayer(int slot) {
        throw new RuntimeException("not yet");
    }

    public static final Image getImage(int resId) {
        throw new RuntimeException("not yet");
    }

    public static final FrameData[] loadImageSet(int[] resIds, boolean flag) {
        throw new RuntimeException("not yet");
    }

    public static final byte[] encodeImage(int[] palette, byte[] pixels, int width, int height, int a, int b, int c, int d) {
        throw new RuntimeException("not yet");
    }
}
