/*
 * Wraps an Image, its Graphics when the image is mutable, and an optional logical size that
 * overrides the image's own width and height, so a larger image can serve as a smaller buffer.
 * setClipSize sets that size and clips drawing to it, and getWidth and getHeight report it. getRGB
 * reads pixels by drawing the image onto a shared static scratch image over a magenta fill, then
 * turns the magenta pixels into 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {
    Image image;
    Graphics graphics;
    int[] pixels;
    int[][] pixelRows;
    int clipWidth;
    int clipHeight;
    /**
     * Shared by all instances and replaced whenever a request is larger than it in either
     * dimension.
     */
    private static Image scratchImage;
    private static Graphics scratchGraphics;

    public ImageBuffer(Image image) {
        this.image = image;
        if (image.isMutable()) {
            this.graphics = image.getGraphics();
        }
    }

    public ImageBuffer(int width, int height) {
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
    }

    public ImageBuffer(int imageId) {
        this(Device.getImage(imageId));
    }

    public final void getRGB(int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        // The replacement takes exactly the requested size, so it can shrink in the other
        // dimension; for example, a 100x20 scratch asked for 50x40 becomes 50x40.
        if (scratchImage == null || width > scratchImage.getWidth() || height > scratchImage.getHeight()) {
            scratchImage = Image.createImage(width, height);
            scratchGraphics = scratchImage.getGraphics();
            scratchGraphics.setColor(-65281);
        }
        // magenta background marks the pixels that become transparent
        scratchGraphics.fillRect(0, 0, width, height);
        scratchGraphics.drawImage(this.image, -x, -y, 20);
        scratchImage.getRGB(rgb, offset, scanLength, 0, 0, width, height);
        int row = 0;
        while (row < height) {
            int rowEnd = offset + width;
            int i = offset;
            while (i < rowEnd) {
                // -65281 is 0xFFFF00FF; any pixel still holding it, including a genuinely magenta
                // image pixel, becomes 0.
                if (rgb[i] == -65281) {
                    rgb[i] = 0;
                }
                ++i;
            }
            // Rows are scanLength apart in the array, and only the first width entries of each row
            // are checked.
            offset += scanLength;
            ++row;
        }
    }

    /**
     * Zero in either dimension means no logical size, and the clip then covers the whole image;
     * immutable images only record the size.
     */
    public final void setClipSize(int width, int height) {
        this.clipWidth = width;
        this.clipHeight = height;
        if (!this.image.isMutable()) {
            return;
        }
        if (this.hasClip()) {
            this.graphics.setClip(0, 0, width, height);
        } else {
            this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
        }
    }

    public final boolean hasClip() {
        return this.clipWidth != 0 && this.clipHeight != 0;
    }

    /**
     * Each dimension falls back separately, so a nonzero width with a zero height still reports
     * that width even though hasClip is false.
     */
    public final int getWidth() {
        return this.clipWidth != 0 ? this.clipWidth : this.image.getWidth();
    }

    public final int getHeight() {
        return this.clipHeight != 0 ? this.clipHeight : this.image.getHeight();
    }
}
