/*
 * Plays frame animations from FrameData, tracking the current frame and the fixed-point time spent
 * in it, and draws that frame either straight to the renderer or through an offscreen ImageBuffer
 * when the renderer state requires it. A player holds either one sequence or an array to choose
 * from with setSequenceIndex. setSequences takes a reference to each sequence through
 * Draw.addReference, and release gives them back. update advances time and wraps or stops
 * according to the repeat count, advanceTo seeks from the start, renderAt chooses the drawing
 * path, and paint runs renderAt against a given Graphics. The two static buffer pools are shared
 * by all players.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SequencePlayer {
    private int frameIndex;
    /**
     * Time within the current frame, in frame units scaled by 1024 (10 fractional bits).
     */
    private int frameTime;
    private int loopCount;
    private boolean looping;
    /**
     * -2 takes the repeat count from the sequence's isLooping, -1 repeats forever, and a positive
     * value is the number of plays.
     */
    private int loopMode;
    /**
     * -1 means endless and 0 means finished; it counts down each time the last frame is passed.
     */
    private int repeatsLeft;
    private FrameData sequence;
    private FrameData[] sequences;
    private static boolean frameCacheOn = true;
    /**
     * Offscreen buffers for uncached frames: renderAt moves one from the free list to the busy
     * list for a single draw and back again afterwards.
     */
    private static Vector busyBuffers;
    private static Vector freeBuffers;
    private static final int FRAME_SHIFT = 10;
    private static final int FRAME_SCALE_ONE = 1 << FRAME_SHIFT;
    /**
     * 1024 means normal speed.
     */
    private int timeScale = FRAME_SCALE_ONE;

    public SequencePlayer(FrameData frameData) {
        this.setSequences(null, frameData, -2);
    }

    public SequencePlayer(FrameData[] frameDataArray) {
        // A one-element array is treated as a single sequence that loops forever.
        if (frameDataArray.length == 1) {
            this.setSequences(null, frameDataArray[0], -1);
        } else {
            this.setSequences(frameDataArray, null, -1);
        }
    }

    public SequencePlayer(FrameData frameData, boolean loop) {
        this.setSequences(null, frameData, loop ? -1 : 1);
    }

    public SequencePlayer() {
    }

    /**
     * Releases the previously held sequences before taking references to the new ones, then
     * selects index 0 with looping set, which makes update drop leftover time at each frame
     * change.
     */
    private void setSequences(FrameData[] frameDataArray, FrameData frameData, int mode) {
        if (this.sequences != null) {
            this.release();
        } else if (this.sequence != null) {
            this.sequence.release();
        }
        this.sequences = frameDataArray;
        if (frameDataArray != null) {
            int index = frameDataArray.length;
            while (--index >= 0) {
                Draw.addReference(frameDataArray[index], 1);
            }
        } else {
            Draw.addReference(frameData, 1);
            this.sequence = frameData;
        }
        this.setSequenceIndex(0, mode, true);
    }

    public final int getFrameCount() {
        return this.sequence.getFrameCount();
    }

    public final FrameData getSequence() {
        return this.sequence;
    }

    public final Point3 getFrameInfo() {
        Animation animation = this.sequence.getFrame(this.frameIndex);
        return animation.findMarker(0);
    }

    public final void advanceTo(int time) {
        int clamped = time;
        // For example, with a duration of 1000 and a repeating sequence, time 2500 is reduced to
        // 500, replayed from frame 0 at normal speed with leftover time kept across frames, and
        // loopCount becomes 2; a non-repeating sequence is clamped to 1000.
        int duration = this.sequence.getDuration();
        boolean repeating = this.repeatsLeft == -1 || this.repeatsLeft > 1;
        if (repeating) {
            clamped %= duration;
        } else if (clamped > duration) {
            clamped = duration;
        }
        this.resetToFrame(0);
        boolean savedLooping = this.looping;
        int savedScale = this.timeScale;
        this.looping = false;
        this.timeScale = FRAME_SCALE_ONE;
        this.update(clamped);
        this.timeScale = savedScale;
        this.looping = savedLooping;
        if (!repeating) return;
        this.loopCount = time / duration;
    }

    public final void update(int time) {
        // The step is multiplied by timeScale; a positive step whose product comes out as zero
        // still advances by one unit.
        if (time > 0 && (time *= this.timeScale) == 0 && this.timeScale > 0) {
            time = 1;
        }
        int frameDuration = this.sequence.getFrameDuration(this.frameIndex);
        this.frameTime += time;
        // wrap an overflowed time back into the positive range
        if (this.frameTime < 0) {
            // Subtracting Integer.MIN_VALUE flips the sign bit, so for example -5 becomes
            // 2147483643.
            this.frameTime -= Integer.MIN_VALUE;
        }
        // For example, with a 100-unit frame and frameTime 150 * 1024, 100 * 1024 is removed,
        // leaving 50 * 1024 in the next frame, unless looping resets it to 0.
        while (this.frameTime >> FRAME_SHIFT >= frameDuration) {
            int elapsed = frameDuration << FRAME_SHIFT;
            this.frameTime -= elapsed;
            if (this.looping) {
                this.frameTime = 0;
            }
            int frameCount = this.sequence.getFrameCount();
            this.frameIndex++;
            if (this.frameIndex >= frameCount) {
                if (this.repeatsLeft > 0) {
                    --this.repeatsLeft;
                }
                // With no repeats left, playback holds on the last frame one scaled unit before
                // its end; since repeatsLeft stays at 0, later updates land back here.
                if (this.repeatsLeft == 0) {
                    this.frameIndex = frameCount - 1;
                    this.frameTime = elapsed - 1;
                    return;
                }
                this.frameIndex = 0;
                ++this.loopCount;
            }
            frameDuration = this.sequence.getFrameDuration(this.frameIndex);
        }
    }

    /**
     * Draws nothing for an empty frame or a tint with zero alpha. A single command of type 1 draws
     * its own image buffer directly, using flip bits taken from the command. Otherwise the frame
     * is drawn straight to the renderer unless the tint, flip or effect differ from their plain
     * state, or unless scale or rotation are set and a command of type 1, 5, 7 or 9 is present; in
     * those cases it is rendered into an offscreen buffer first.
     */
    public final void renderAt(int x, int y) {
        FrameData frameData = this.sequence;
        Animation animation = frameData.getFrame(this.frameIndex);
        int[][] commands = animation.getCommands();
        int commandCount = commands.length;
        if (commandCount == 0) {
            return;
        }
        Graphics2 graphics2 = Device.getRenderer();
        int tint = graphics2.getTint();
        // The frame's start plus the whole units spent in it.
        int time = this.sequence.getFrameStart(this.frameIndex) + (this.frameTime >> FRAME_SHIFT);
        // fully transparent tint draws nothing
        if ((tint & ~0xFFFFFF) == 0) {
            return;
        }
        int originX = frameData.getOriginX();
        int originY = frameData.getOriginY();
        boolean direct = false;
        int flags = 0;
        boolean buffered = false;
        ImageBuffer buffer = null;
        int[] command;
        if (commandCount == 1 && (command = commands[0])[0] == 1) {
            buffered = true;
            direct = true;
            originX = -command[1];
            originY = -command[2];
            buffer = Draw.getImageBuffer(command[3]);
            int flipBits = command[4];
            if ((flipBits & 1) != 0) {
                flags = 1;
            }
            if ((flipBits & 2) != 0) {
                flags |= 2;
            }
        }
        if (!buffered) {
            // 0xFF808080 is the untinted state
            if (tint == -8355712 && graphics2.getFlipX() <= 1 && graphics2.getFlipY() <= 1 && graphics2.getEffect() == 0) {
                if (graphics2.getScaleX() != 1024 || graphics2.getScaleY() != 1024 || graphics2.getRotation() != 0) {
                    for (int i = 0; i < commandCount; ++i) {
                        switch (commands[i][0]) {
                            case 1: 
                            case 5: 
                            case 7: 
                            case 9: {
                                buffered = true;
                                // Setting i past the end makes the for loop stop once the break
                                // leaves the switch.
                                i = commandCount;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            } else {
                buffered = true;
            }
        }
        // Adding the completed loops keeps the time passed to drawFrame growing across
        // repetitions.
        int animationTime = time + this.loopCount * frameData.getDuration();
        if (!buffered) {
            frameData.drawFrame(x, y, animationTime);
            return;
        }
        // A cached frame keeps its own buffer from Animation.getCacheBuffer, and that buffer is
        // redrawn only when the renderer does not report it as up to date or the frame has a
        // nested player.
        boolean cached = frameCacheOn && frameData.usesFrameCache();
        if (!direct) {
            int bufferWidth = frameData.getBufferWidth();
            int bufferHeight = frameData.getBufferHeight();
            boolean ready = false;
            if (!cached) {
                animation.dropCacheBuffer();
                if (busyBuffers == null) {
                    busyBuffers = new Vector();
                    freeBuffers = new Vector();
                }
                boolean found = false;
                buffer = null;
                int size = freeBuffers.size();
                while (--size >= 0) {
                    buffer = (ImageBuffer)freeBuffers.elementAt(size);
                    // The logical size is cleared first, so that the fit test compares against the
                    // full image size.
                    buffer.setClipSize(0, 0);
                    if (bufferWidth <= buffer.getWidth() && bufferHeight <= buffer.getHeight()) {
                        freeBuffers.removeElementAt(size);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // extra room so the buffer can be reused for slightly larger frames
                    buffer = new ImageBuffer(bufferWidth * 12 / 10, bufferHeight * 12 / 10);
                }
                // The logical size is set to exactly the frame, so clearing and drawing stay
                // within the frame's bounds.
                if (bufferWidth != buffer.getWidth() || bufferHeight != buffer.getHeight()) {
                    buffer.setClipSize(bufferWidth, bufferHeight);
                }
                busyBuffers.addElement(buffer);
            } else {
                buffer = animation.getCacheBuffer();
                if (!animation.hasNestedPlayer()) {
                    ready = graphics2.isUpToDate(buffer);
                }
            }
            if (!ready) {
                // Saves the renderer state, resets it while keeping its flags, clears the buffer
                // and draws the frame into it at its origin offset; popState then restores the
                // previous target and state.
                graphics2.pushState();
                int stateFlags = graphics2.getFlags();
                graphics2.reset();
                graphics2.setFlags(stateFlags);
                Graphics2.clearBuffer(buffer, bufferWidth, bufferHeight);
                graphics2.setOrigin(0, 0);
                graphics2.setTarget(buffer);
                frameData.drawFrame(originX, originY, animationTime);
                graphics2.popState();
            }
        }
        int previousX = graphics2.getOriginX();
        int previousY = graphics2.getOriginY();
        // The buffer is drawn TOP|LEFT (20), shifted back by the origin, with the caller's
        // position as the temporary renderer origin; the previous origin is restored afterwards.
        graphics2.setOrigin(x, y);
        graphics2.drawImage(buffer, -originX, -originY, flags, 20);
        graphics2.setOrigin(previousX, previousY);
        // Only pooled buffers go back to the free list; cached and direct buffers belong to their
        // Animation or command.
        if (!cached && !direct) {
            busyBuffers.removeElement(buffer);
            freeBuffers.addElement(buffer);
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        Graphics2 graphics2 = Device.getRenderer();
        Graphics previousGraphics = graphics2.getGraphics();
        // The renderer's Graphics is swapped only for the length of this draw.
        graphics2.setGraphics(graphics);
        this.renderAt(x, y);
        graphics2.setGraphics(previousGraphics);
    }

    /**
     * When an array is held, index must lie within it; every call restarts from frame 0 and resets
     * the loop count.
     */
    public final void setSequenceIndex(int index, int mode, boolean loop) {
        if (this.sequences != null) {
            this.sequence = this.sequences[index];
        }
        this.loopMode = mode;
        this.looping = loop;
        this.resetToFrame(0);
    }

    public final int getSequenceIndex() {
        if (this.sequences == null) {
            return 0;
        }
        int index = 0;
        // Searches by identity and assumes the current sequence is one of the array's elements.
        while (this.sequence != this.sequences[index]) {
            ++index;
        }
        return index;
    }

    public final int getSequenceCount() {
        if (this.sequences == null) {
            return this.sequence != null ? 1 : 0;
        }
        return this.sequences.length;
    }

    public final void resetToFrame(int frame) {
        this.frameIndex = frame;
        this.loopCount = 0;
        if (this.loopMode == -2) {
            this.repeatsLeft = this.sequence.isLooping() ? -1 : 1;
        } else {
            this.repeatsLeft = this.loopMode;
        }
        this.frameTime = 0;
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    public final boolean isFinished() {
        return this.repeatsLeft == 0;
    }

    public final int getX() {
        return this.sequence.getX();
    }

    public final int getY() {
        return this.sequence.getY();
    }

    public final int getWidth() {
        return this.sequence.getWidth();
    }

    public final int getHeight() {
        return this.sequence.getHeight();
    }

    /**
     * Releases every held sequence, then calls Draw.releaseUnused, and leaves the player empty.
     */
    public final void release() {
        if (this.sequences != null) {
            int index = this.sequences.length;
            while (--index >= 0) {
                this.sequences[index].release();
            }
            Draw.releaseUnused();
            this.sequences = null;
        } else if (this.sequence != null) {
            this.sequence.release();
            Draw.releaseUnused();
        }
        this.sequence = null;
    }
}
