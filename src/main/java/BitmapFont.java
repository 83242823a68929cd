/*
 * Draws text in one of two modes chosen at construction: from a glyph atlas image whose metrics
 * come from a binary stream, or through a platform Font with an optional one-pixel outline in a
 * shadow colour. In atlas mode the constructor fills parallel per-glyph metric arrays and an
 * open-addressing hash table from char to glyph index, and every measure and draw call resolves
 * characters through that table. Every public method branches on whether fontImage is set. A
 * character missing from the table resolves to the space glyph, and that index is used directly on
 * the metric arrays, so the atlas is expected to contain a space.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image fontImage;
    private Font font;
    private int color;
    private int shadowColor;
    private boolean shadowed;
    private int spacing;
    private byte ascent;
    private byte descent;
    private byte[] xOffsets;
    private short[] yOffsets;
    private byte[] advances;
    private byte[] glyphHeights;
    private byte[] glyphTops;
    static int instances;
    /**
     * Each slot packs the char in the upper 16 bits and the glyph index in the lower 16 bits, and
     * a zero slot marks an empty one; the length is always a power of two, so masking with length
     * - 1 picks a slot.
     */
    private int[] hashTable;

    public BitmapFont(Image image, DataInputStream dataInputStream, Font font, int color, int shadowColor) throws IOException {
        if (image != null) {
            this.fontImage = image;
            // The stream starts with a short glyph count and then signed bytes for spacing, ascent
            // and descent, followed by the glyph runs.
            int glyphCount = dataInputStream.readShort();
            this.spacing = dataInputStream.readByte();
            this.ascent = dataInputStream.readByte();
            this.descent = dataInputStream.readByte();
            // smallest power of two not below 4/3 of the glyph count
            int tableSize = 1;
            // For example, 96 glyphs give (96 * 4) / 3 = 128, so the table grows to 128 slots; for
            // any count of at least 1 the size is never below the glyph count, so insertEntry
            // always finds a free slot.
            while (tableSize < (glyphCount << 2) / 3) {
                tableSize <<= 1;
            }
            this.hashTable = new int[tableSize];
            this.xOffsets = new byte[glyphCount];
            this.yOffsets = new short[glyphCount];
            this.advances = new byte[glyphCount];
            this.glyphHeights = new byte[glyphCount];
            this.glyphTops = new byte[glyphCount];
            // glyphs come in runs of consecutive characters
            while (glyphCount > 0) {
                // Each run is an unsigned length byte and a starting char, followed by six bytes
                // per glyph; characters in a run are consecutive, starting at that char.
                int runLength = dataInputStream.read();
                char c = dataInputStream.readChar();
                while (runLength-- > 0) {
                    // Indices are handed out from the end, so the first glyph read gets glyphCount
                    // - 1 and the last one gets 0.
                    --glyphCount;
                    this.xOffsets[glyphCount] = dataInputStream.readByte();
                    this.yOffsets[glyphCount] = dataInputStream.readShort();
                    this.advances[glyphCount] = dataInputStream.readByte();
                    this.glyphHeights[glyphCount] = dataInputStream.readByte();
                    this.glyphTops[glyphCount] = dataInputStream.readByte();
                    this.insertEntry(c, (short)glyphCount);
                    ++c;
                }
            }
            return;
        }
        this.font = font;
        this.color = color;
        this.shadowColor = shadowColor;
        // A shadow colour of -1 turns the outline off.
        this.shadowed = shadowColor != -1;
    }

    private int glyphIndex(char c) {
        int index = this.lookupEntry(c);
        if (index == -1) {
            index = this.lookupEntry(' ');
        }
        return index;
    }

    /**
     * In atlas mode each character adds its advance plus spacing, and a negative spacing is added
     * back once; for example, advances 5 and 6 with spacing -1 give 4 + 5 = 9, then 10. In font
     * mode the 2 extra pixels cover the one-pixel outline on each side.
     */
    public final int stringWidth(String text) {
        if (this.fontImage != null) {
            int width = 0;
            int i = 0;
            while (i < text.length()) {
                int index = this.glyphIndex(text.charAt(i));
                width += this.advances[index] + this.spacing;
                ++i;
            }
            if (this.spacing < 0) {
                width -= this.spacing;
            }
            return width;
        }
        return this.font.stringWidth(text) + (this.shadowed ? 2 : 0);
    }

    public final int charWidth(char c) {
        if (this.fontImage != null) {
            int index = this.glyphIndex(c);
            return this.advances[index] + this.spacing;
        }
        return this.font.charWidth(c);
    }

    public final int getShadowMargin() {
        if (this.fontImage != null) {
            return 0;
        }
        if (this.shadowed) {
            return 2;
        }
        return 0;
    }

    public final int getHeight() {
        if (this.fontImage != null) {
            // The atlas height is ascent plus descent only; in font mode the outline adds 2, as in
            // stringWidth.
            return this.ascent + this.descent;
        }
        return this.font.getHeight() + (this.shadowed ? 2 : 0);
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if (this.fontImage != null) {
            // The anchor uses the standard Graphics bits (1 HCENTER, 2 VCENTER, 8 RIGHT, 16 TOP,
            // 32 BOTTOM), and these steps turn y into the baseline and x into the left edge; a
            // VCENTER anchor draws nothing in atlas mode.
            if ((anchor & 1) != 0) {
                x -= this.stringWidth(text) >> 1;
            } else if ((anchor & 8) != 0) {
                x -= this.stringWidth(text);
            }
            if ((anchor & 16) != 0) {
                y += this.ascent;
            } else if ((anchor & 32) != 0) {
                y -= this.descent;
            }
            if ((anchor & 2) != 0) {
                return;
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                int index = this.glyphIndex(c);
                byte advance = this.advances[index];
                // Spaces are not drawn but still advance x.
                if (c != ' ') {
                    byte top = this.glyphTops[index];
                    byte height = this.glyphHeights[index];
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    // The clip becomes the glyph cell, from x to x + advance and from baseline -
                    // top over height, intersected with the caller's clip. The Math.max calls keep
                    // the width and height from going negative when the cell lies outside the
                    // clip.
                    int left = Math.max(clipX, x);
                    int upper = Math.max(clipY, y - top);
                    int right = Math.max(left, Math.min(clipRight, x + advance));
                    int lower = Math.max(upper, Math.min(clipBottom, y - top + height));
                    graphics.setClip(left, upper, right - left, lower - upper);
                    // The whole atlas is drawn shifted so that only this glyph shows through the
                    // clip; the x offset is read as unsigned 0..255 and the y offset as a signed
                    // short.
                    graphics.drawImage(this.fontImage, x - (this.xOffsets[index] & 255), y - this.yOffsets[index] - top, 20);
                }
                x += advance + this.spacing;
                ++i;
            }
            // Restores the caller's clip, which each glyph overwrote.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        graphics.setFont(this.font);
        int previousColor = graphics.getColor();
        if (this.shadowed) {
            // With the outline on, a LEFT or RIGHT anchor moves the text one pixel inward, and TOP
            // or BOTTOM does the same vertically, so the outline stays inside the 2 pixels added
            // by stringWidth and getHeight.
            if ((anchor & 4) != 0) {
                ++x;
            } else if ((anchor & 8) != 0) {
                --x;
            }
            if ((anchor & 16) != 0) {
                ++y;
            } else if ((anchor & 32) != 0) {
                --y;
            }
            // The shadow is drawn four times, one pixel up, left, right and down, and the text in
            // the main colour is drawn over it; the caller's colour is then restored.
            graphics.setColor(this.shadowColor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(this.color);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(previousColor);
    }

    public final void drawChar(Graphics graphics, char c, int x, int y, int anchor) {
        if (this.fontImage != null) {
            // Ignores the anchor: y is always treated as the top of the line, so the baseline is y
            // + ascent, and font mode always draws TOP|LEFT (20) with the outline shifted one
            // pixel right and down.
            int baseline = y + this.ascent;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int index = this.glyphIndex(c);
            byte advance = this.advances[index];
            if (c != ' ') {
                byte top = this.glyphTops[index];
                byte height = this.glyphHeights[index];
                int clipRight = clipX + clipWidth;
                int clipBottom = clipY + clipHeight;
                int left = Math.max(clipX, x);
                int upper = Math.max(clipY, baseline - top);
                int right = Math.max(left, Math.min(clipRight, x + advance));
                int lower = Math.max(upper, Math.min(clipBottom, baseline - top + height));
                graphics.setClip(left, upper, right - left, lower - upper);
                graphics.drawImage(this.fontImage, x - (this.xOffsets[index] & 255), baseline - this.yOffsets[index] - top, 20);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        graphics.setFont(this.font);
        int previousColor = graphics.getColor();
        if (this.shadowed) {
            ++x;
            ++y;
            graphics.setColor(this.shadowColor);
            graphics.drawChar(c, x, y - 1, 20);
            graphics.drawChar(c, x - 1, y, 20);
            graphics.drawChar(c, x + 1, y, 20);
            graphics.drawChar(c, x, y + 1, 20);
        }
        graphics.setColor(this.color);
        graphics.drawChar(c, x, y, 20);
        graphics.setColor(previousColor);
    }

    /**
     * Linear probing: starting from the hashed slot, steps forward one slot at a time, wrapping
     * through the mask, until it finds an empty slot.
     */
    private void insertEntry(char c, short index) {
        int hash = hashChar(c);
        int i = 0;
        while (i < this.hashTable.length) {
            if (this.hashTable[hash & this.hashTable.length - 1] == 0) {
                this.hashTable[hash & this.hashTable.length - 1] = c << 16 | index & 0xFFFF;
                return;
            }
            ++hash;
            ++i;
        }
    }

    /**
     * Probes the same sequence as insertEntry and stops at the first empty slot (-1) or at a slot
     * whose upper 16 bits match c, returning its lower 16 bits; the loop is bounded by the table
     * length, so a full table cannot spin forever.
     */
    private int lookupEntry(char c) {
        int hash = hashChar(c);
        int i = 0;
        while (i < this.hashTable.length) {
            int entry;
            if ((entry = this.hashTable[hash & this.hashTable.length - 1]) == 0) {
                return -1;
            }
            if (entry >>> 16 == c) {
                return entry & 65535;
            }
            ++hash;
            ++i;
        }
        return -1;
    }

    private static int hashChar(char c) {
        // The product may overflow; only its low bits matter, because callers mask it with the
        // table size.
        return (c + 4660) * (c + 17185);
    }
}
