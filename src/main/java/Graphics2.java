/*
 * Draws lines, rectangles and buffered images either onto an lcdui Graphics or onto the graphics
 * of an ImageBuffer set as target, shifting each drawing coordinate by the current origin.
 * Primitives apply the stored color just before drawing. pushState and popState save and restore
 * graphics, target, origin, color and flags as a stack, so each push needs a matching pop.
 * drawImage copies a mutable buffer's pixels into buffer.pixels once and reuses them until
 * clearBuffer drops that cache, which isUpToDate reports.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 2D renderer shared by the animations: origin, tint, scale, rotation, effects and render target
public final class Graphics2 {
    private Graphics graphics;
    private int originX;
    private int originY;
    /**
     * Set by setFlags, cleared by reset and saved with the state; drawing uses its own flags
     * argument instead.
     */
    private int flags;
    /**
     * Set on the current Graphics before each line or rectangle, since the target's graphics and
     * the lcdui graphics keep separate colors.
     */
    private int color;
    private ImageBuffer target;
    /**
     * Saved states, each an Object[] of graphics, target and an int[] of originX, originY, color
     * and flags.
     */
    private Vector states = new Vector();
    // lcdui transforms for the flip bits: 1 mirrors left to right, 2 turns upside down
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180};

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

    // nothing tints, flips, scales, rotates or filters the animations: these stay at their neutral values
    public final int getTint() {
        return -8355712;
    }

    public final int getFlipX() {
        return 0;
    }

    public final int getFlipY() {
        return 0;
    }

    public final int getEffect() {
        return 0;
    }

    public final int getScaleX() {
        return 1024;
    }

    public final int getScaleY() {
        return 1024;
    }

    public final int getRotation() {
        return 0;
    }

    /**
     * Only flags are cleared; origin, color, target and the state stack stay as they are.
     */
    public final void reset() {
        this.flags = 0;
    }

    public final void pushState() {
        // The ints go into a new array, so later setOrigin or setColor calls leave the saved state
        // unchanged; graphics and target are saved by reference.
        this.states.addElement(new Object[]{this.graphics, this.target, new int[]{this.originX, this.originY,
                this.color, this.flags}});
    }

    public final void popState() {
        // Vector.lastElement throws NoSuchElementException on an empty stack, so a pop without a
        // push fails here.
        Object[] state = (Object[]) this.states.lastElement();
        this.states.removeElementAt(this.states.size() - 1);
        this.graphics = (Graphics) state[0];
        this.target = (ImageBuffer) state[1];
        int[] values = (int[]) state[2];
        this.originX = values[0];
        this.originY = values[1];
        this.color = values[2];
        this.flags = values[3];
    }

    /**
     * True once drawImage has cached the buffer's pixels and no clearBuffer has dropped them
     * since; the buffer must not be null.
     */
    public final boolean isUpToDate(ImageBuffer buffer) {
        // a drawn buffer keeps its pixels until it is cleared
        return buffer.pixels != null;
    }

    /**
     * Drops the pixel cache so the next drawImage reads the buffer again, then fills from 0,0
     * through the buffer's own graphics whatever the target is, leaving 0xFF00FF set as that
     * graphics' color.
     */
    public static final void clearBuffer(ImageBuffer buffer, int width, int height) {
        buffer.pixels = null;
        buffer.graphics.setColor(0xFF00FF);
        buffer.graphics.fillRect(0, 0, width, height);
    }

    public final void setTarget(ImageBuffer buffer) {
        this.target = buffer;
    }

    public final void drawImage(ImageBuffer buffer, int x, int y, int flags, int anchor) {
        Image image = buffer.image;
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        // An immutable image is drawn directly, with no pixel copy.
        if (image.isMutable()) {
            // the magenta of a cleared buffer becomes transparent
            if (buffer.pixels == null) {
                // For example, a 16 by 8 buffer gets 128 ints, read once and reused on later draws
                // until cleared.
                buffer.pixels = new int[width * height];
                buffer.getRGB(buffer.pixels, 0, width, 0, 0, width, height);
            }
            // A new RGB image with alpha processing is still built from the cached pixels on every
            // draw.
            image = Image.createRGBImage(buffer.pixels, width, height, true);
        }
        // flags & 3 picks the transform, so higher bits are ignored: 0 none, 1 mirror, 2 mirror
        // rotated 180, 3 rotate 180. The anchor is passed through unchanged.
        this.current().drawRegion(image, 0, 0, width, height, TRANSFORMS[flags & 3], this.originX + x, this.originY + y,
                anchor);
    }

    public final void drawBuffer(ImageBuffer buffer, int x, int y, int flags, int anchor) {
        this.drawImage(buffer, x, y, flags, anchor);
    }

    /**
     * Clip values come from the current graphics and are not shifted by the origin.
     */
    public final int getClipX() {
        return this.current().getClipX();
    }

    public final int getClipY() {
        return this.current().getClipY();
    }

    public final int getClipWidth() {
        return this.current().getClipWidth();
    }

    public final int getClipHeight() {
        return this.current().getClipHeight();
    }

    public final void setColor(int argb) {
        // the alpha byte is not used
        this.color = argb;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        Graphics g = this.current();
        g.setColor(this.color);
        g.drawLine(this.originX + x1, this.originY + y1, this.originX + x2, this.originY + y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        Graphics g = this.current();
        g.setColor(this.color);
        g.drawRect(this.originX + x, this.originY + y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        Graphics g = this.current();
        g.setColor(this.color);
        g.fillRect(this.originX + x, this.originY + y, width, height);
    }

    // the graphics of the target buffer, else the lcdui graphics
    private final Graphics current() {
        return this.target != null ? this.target.graphics : this.graphics;
    }
}
