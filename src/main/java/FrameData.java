// one animation: its frames, their durations, the loop flag and the bounds
public final class FrameData {
    private Animation[] animations;
    private int[] frameDurations;
    private int[] frameStarts;
    private int duration;
    private boolean looping;
    private boolean frameCache;
    private int originX;
    private int originY;
    private int bufferWidth;
    private int bufferHeight;
    private int x;
    private int y;
    private int width;
    private int height;

    public final int getFrameCount() {
        return this.animations.length;
    }

    public final Animation getAnimation(int index) {
        return this.animations[index];
    }

    public final int getDuration() {
        return this.duration;
    }

    public final int getFrameDuration(int index) {
        return this.frameDurations[index];
    }

    public final int getFrameStart(int index) {
        return this.frameStarts[index];
    }

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    public final int getBufferWidth() {
        return this.bufferWidth;
    }

    public final int getBufferHeight() {
        return this.bufferHeight;
    }

    public final void drawFrame(int x, int y, int time) {
        throw new RuntimeException("not yet");
    }

    public final boolean usesFrameCache() {
        return this.frameCache;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void release() {
        throw new RuntimeException("not yet");
    }
}
