// one animation: its frames, their durations, the loop flag and the bounds
public final class FrameData {
    private Animation[] frameList;
    private int[] frameDurations;
    private int[] frameStarts;
    private int duration;
    private boolean looping;
    private boolean frameCache;
    private int x;
    private int y;
    private int width;
    private int height;
    int references;

    // reads the container: u8 options (bit 0 loop, 1 frame cache, 2 compact frames, 3 the flag Animation.load takes),
    // s16 x, y, width, height (the bounds; left = drawX - x), u16 frame count, the frame durations in ms (u16 each),
    // then the frames as the records Animation.load reads
    FrameData(DataStream stream) {
        int options = stream.readUnsignedByte();
        this.looping = (options & 1) != 0;
        this.frameCache = (options & 2) != 0;
        this.x = stream.readShort();
        this.y = stream.readShort();
        this.width = stream.readShort();
        this.height = stream.readShort();
        int count = stream.readShort();
        this.frameList = new Animation[count];
        this.frameDurations = new int[count];
        this.frameStarts = new int[count];
        for (int i = 0; i < count; i++) {
            // Starts are cumulative: durations 100, 0, 50 become 100, 1, 50 with starts 0, 100,
            // 101 and a total of 151.
            this.frameStarts[i] = this.duration;
            // a 0 in the data lasts 1 ms: the player divides by the duration
            this.frameDurations[i] = Math.max(1, stream.readShort() & 0xFFFF);
            this.duration += this.frameDurations[i];
        }
        // The frames follow all the durations in the data, so they are read in a second pass.
        for (int i = 0; i < count; i++) {
            this.frameList[i] = new Animation(false, this);
            this.frameList[i].load(stream, (options & 4) != 0, (options & 8) != 0);
        }
    }

    public final int getFrameCount() {
        return this.frameList.length;
    }

    public final Animation getFrame(int index) {
        return this.frameList[index];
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

    // the frame buffer holds the bounds, the pivot at (x, y) inside it
    public final int getOriginX() {
        return this.x;
    }

    public final int getOriginY() {
        return this.y;
    }

    public final int getBufferWidth() {
        return this.width;
    }

    public final int getBufferHeight() {
        return this.height;
    }

    public final void drawFrame(int x, int y, int time) {
        int index = this.frameList.length - 1;
        // The time wraps on the total duration and the frame is the last one starting at or before
        // it: 400 with a total of 151 is 98, frame 0.
        while (this.frameStarts[index] > time % this.duration) {
            --index;
        }
        this.frameList[index].paint(x, y, time);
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
        // Drops one reference to this animation and its images; Draw.releaseUnused frees whatever
        // reaches 0.
        Draw.addReference(this, -1);
    }
}
