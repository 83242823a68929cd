import javax.microedition.lcdui.Graphics;

// 2D renderer shared by the animations: origin, tint, scale, rotation, effects and render target
public final class Graphics2 {
    private Graphics graphics;
    private int originX;
    private int originY;
    private int flags;
    private int tint = -8355712;
    private int flipX;
    private int flipY;
    private int effect;
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int rotation;

    public final Graphics getGraphics() {
        return this.graphics;
    }

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final int getTint() {
        return this.tint;
    }

    public final int getFlipX() {
        return this.flipX;
    }

    public final int getFlipY() {
        return this.flipY;
    }

    public final int getEffect() {
        return this.effect;
    }

    public final int getScaleX() {
        return this.scaleX;
    }

    public final int getScaleY() {
        return this.scaleY;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final void reset() {
        throw new RuntimeException("not yet");
    }

    public final void pushState() {
        throw new RuntimeException("not yet");
    }

    public final void popState() {
        throw new RuntimeException("not yet");
    }

    public final boolean isUpToDate(ImageBuffer buffer) {
        throw new RuntimeException("not yet");
    }

    public static final void clearBuffer(ImageBuffer buffer, int width, int height) {
        throw new RuntimeException("not yet");
    }

    public final void setTarget(ImageBuffer buffer) {
        throw new RuntimeException("not yet");
    }

    public final void drawImage(ImageBuffer buffer, int x, int y, int flags, int anchor) {
        throw new RuntimeException("not yet");
    }

    public final void drawBuffer(ImageBuffer buffer, int x, int y, int flags, int anchor) {
        throw new RuntimeException("not yet");
    }

    public final int getClipX() {
        throw new RuntimeException("not yet");
    }

    public final int getClipY() {
        throw new RuntimeException("not yet");
    }

    public final int getClipWidth() {
        throw new RuntimeException("not yet");
    }

    public final int getClipHeight() {
        throw new RuntimeException("not yet");
    }

    public final void setColor(int argb) {
        throw new RuntimeException("not yet");
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        throw new RuntimeException("not yet");
    }

    public final void drawRect(int x, int y, int width, int height) {
        throw new RuntimeException("not yet");
    }

    public final void fillRect(int x, int y, int width, int height) {
        throw new RuntimeException("not yet");
    }
}
