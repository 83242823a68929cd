/*
 * Lays out, animates and draws a scrollable panel made of an optional title and stacked items,
 * each an optional picture over wrapped text, and turns key codes into selections. Callers set it
 * up through init and the setters, then call show, which runs layout, resets scrolling, picks the
 * first selectable entry and installs the soft keys. After that, handleInput moves the selection
 * or the scroll target and reports a chosen soft key or fire. tick advances animations and eases
 * the scroll toward its target, and paint draws the panel. Layout must run before paint; paint
 * runs it itself whenever lines is null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// soft-key menu, dialog and text form
public final class Controller {
    private String title;
    private Image titleIcon;
    /**
     * Soft-key ids for slots 0 and 1; -1 leaves a slot empty, as init sets both.
     */
    private int[] softKeys = new int[2];
    private int width;
    private int height;
    private int style;
    /**
     * Left, top, right, bottom, in the order setMargins stores them.
     */
    private int[] margins = new int[4];
    // kind 0: a list of selectable entries; otherwise a text form
    private int kind;
    // bit 0: lines centred across the width; bit 1: content centred down the height when it fits
    private int flags;
    // 0: least height of the title row; 1: gap between items
    private int[] insets = new int[2];
    /**
     * Per item; only type 0 entries can be selected in a list.
     */
    private int[] types;
    private String[] texts;
    // per item null, an Image[] picture strip or a SequencePlayer
    private Object[] pictures;
    private int[] ids;
    /**
     * Wrapped title text and per-item wrapped text, rebuilt by layout; init nulls lines so the
     * next paint lays everything out again.
     */
    private String[] titleLines;
    private String[][] lines;
    /**
     * Each item's top, measured from the start of the content before scrolling and centring are
     * applied.
     */
    private int[] itemTops;
    private int titleHeight;
    private int contentHeight;
    /**
     * Index of the highlighted entry, -1 when none; scroll is the offset drawn now and
     * scrollTarget is where tick moves it.
     */
    int selected;
    int scroll;
    int scrollTarget;

    /**
     * Allocates the item arrays anew, so every later setItem index must be below itemCount; soft
     * keys and selection go back to none.
     */
    public final void init(int kind, int itemCount, int flags) {
        this.kind = kind;
        this.flags = flags;
        this.types = new int[itemCount];
        this.texts = new String[itemCount];
        this.pictures = new Object[itemCount];
        this.ids = new int[itemCount];
        this.softKeys[0] = -1;
        this.softKeys[1] = -1;
        this.selected = -1;
        this.lines = null;
    }

    public final void setTitle(String text, Image icon) {
        this.title = text;
        this.titleIcon = icon;
    }

    public final void setItem(int index, int type, String text, Image[] images, int id) {
        // The cast routes to the Object overload, which stores the array itself as the item's
        // picture.
        this.setItem(index, type, text, (Object) images, id);
    }

    // an animation in the image slot; typed Object so that a bare null still selects the Image[] form
    public final void setItem(int index, int type, String text, Object animation, int id) {
        this.types[index] = type;
        this.texts[index] = text;
        this.pictures[index] = animation;
        this.ids[index] = id;
    }

    public final void setSoftKey(int id, int slot) {
        this.softKeys[slot] = id;
    }

    public final void setInset(int pixels, int which) {
        this.insets[which] = pixels;
    }

    public final void setMargins(int left, int top, int right, int bottom) {
        this.margins[0] = left;
        this.margins[1] = top;
        this.margins[2] = right;
        this.margins[3] = bottom;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    /**
     * Measures everything paint and viewHeight need: titleHeight, the wrapped lines, itemTops and
     * contentHeight. It must follow setSize and setMargins, since the text width comes from them.
     */
    public final void layout() {
        BitmapFont font = DCWall3D.font;
        int lineHeight = font.getHeight();
        int textWidth = this.textWidth();
        this.titleLines = null;
        this.titleHeight = 0;
        if (this.title != null || this.titleIcon != null) {
            int iconWidth = 0;
            int iconHeight = 0;
            if (this.titleIcon != null) {
                // The 4 extra pixels are the gap between the icon and the title text, the same gap
                // paint leaves.
                iconWidth = this.titleIcon.getWidth() + 4;
                iconHeight = this.titleIcon.getHeight();
            }
            if (this.title != null) {
                this.titleLines = wrapText(this.title, font, textWidth - iconWidth);
            }
            int textHeight = this.titleLines == null ? 0 : this.titleLines.length * lineHeight;
            // Example: inset 0, a 16-pixel icon and two 10-pixel lines give max(0, max(16, 20)) +
            // 2 = 22.
            this.titleHeight = Math.max(this.insets[0], Math.max(iconHeight, textHeight)) + 2;
        }
        int count = this.texts.length;
        this.lines = new String[count][];
        this.itemTops = new int[count];
        int y = 0;
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                // The gap goes only between items, so three items with a gap of 5 add 10 pixels.
                y += this.insets[1];
            }
            this.itemTops[i] = y;
            y += pictureHeight(this.pictures[i]);
            if (this.texts[i] != null) {
                this.lines[i] = wrapText(this.texts[i], font, textWidth);
                y += this.lines[i].length * lineHeight;
            }
        }
        this.contentHeight = y;
    }

    public final void show() {
        this.layout();
        this.scroll = 0;
        this.scrollTarget = 0;
        this.selected = -1;
        // The kind test in the loop condition skips the search entirely for text forms, which keep
        // selected at -1.
        for (int i = 0; i < this.types.length && this.kind == 0; ++i) {
            if (this.types[i] == 0) {
                this.selected = i;
                break;
            }
        }
        // Slots left at -1 are not installed, so they stay blank after the clear.
        Device.clearSoftKeys();
        for (int slot = 0; slot < 2; ++slot) {
            if (this.softKeys[slot] != -1) {
                Device.setSoftKeys(this.softKeys[slot], slot);
            }
        }
    }

    /**
     * Returns {id, key} for a soft key, {id, -1} for fire, or null when the key only moved things;
     * id is -1 when nothing is selected.
     */
    public final int[] handleInput(int key) {
        int id = this.selected >= 0 ? this.ids[this.selected] : -1;
        // The key >= 0 test keeps a negative key from matching an empty slot's -1.
        if (key >= 0 && (key == this.softKeys[0] || key == this.softKeys[1])) {
            return new int[] { id, key };
        }
        int gameKey = Device.getGameKey(key);
        // 53, 50 and 56 are the characters '5', '2' and '8': fire, up and down.
        if (gameKey == 53) {
            if (this.selected >= 0) {
                return new int[] { id, -1 };
            }
            return null;
        }
        if (gameKey != 50 && gameKey != 56) {
            return null;
        }
        int step = gameKey == 50 ? -1 : 1;
        int viewHeight = this.viewHeight();
        if (this.kind == 0) {
            // the next selectable entry that way, brought into view
            for (int i = this.selected + step; i >= 0 && i < this.types.length; i += step) {
                if (this.types[i] == 0) {
                    this.selected = i;
                    break;
                }
            }
            // If no selectable entry lies that way, the selection stays where it is but is still
            // scrolled into view.
            if (this.selected >= 0) {
                int top = this.itemTops[this.selected];
                int bottom = this.itemBottom(this.selected);
                // Example: view 100, an entry spanning 180 to 220 and scrollTarget 50. The bottom
                // passes 150, so the target becomes 120.
                if (top < this.scrollTarget) {
                    this.scrollTarget = top;
                } else if (bottom > this.scrollTarget + viewHeight) {
                    this.scrollTarget = bottom - viewHeight;
                }
            }
        } else {
            this.scrollTarget += step * DCWall3D.font.getHeight();
        }
        // Clamps the target to 0 through contentHeight - viewHeight, so content 300 in a view of
        // 200 allows 0 to 100. When the content is shorter than the view, the upper bound is
        // negative and the max pins the target at 0.
        this.scrollTarget = Math.max(0, Math.min(this.scrollTarget, this.contentHeight - viewHeight));
        return null;
    }

    /**
     * Only type 0 events are acted on, and any selection handleInput reports is dropped here.
     */
    public final void handleKey(int key, int type) {
        if (type == 0) {
            this.handleInput(key);
        }
    }

    public final void tick(int ms) {
        for (int i = 0; i < this.pictures.length; ++i) {
            if (this.pictures[i] instanceof SequencePlayer) {
                ((SequencePlayer) this.pictures[i]).update(ms);
            }
        }
        // glide towards the scroll position the keys asked for, half a pixel a millisecond
        int step = (ms >> 1) + 1;
        // The +1 moves at least one pixel even when ms is 0 or 1, and 40 ms gives 21 pixels;
        // Math.min and Math.max stop exactly on the target.
        if (this.scroll < this.scrollTarget) {
            this.scroll = Math.min(this.scrollTarget, this.scroll + step);
        } else if (this.scroll > this.scrollTarget) {
            this.scroll = Math.max(this.scrollTarget, this.scroll - step);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        // init sets lines to null, so a form changed since its last layout is laid out here before
        // drawing.
        if (this.lines == null) {
            this.layout();
        }
        BitmapFont font = DCWall3D.font;
        int lineHeight = font.getHeight();
        int left = x + this.margins[0] + 2;
        int textWidth = this.textWidth();
        int top = y + this.margins[1];
        // Style 2 draws no background or title band, leaving what is already on screen beneath the
        // form.
        if (this.style != 2) {
            g.setColor(0x101830);
            g.fillRect(x, y, this.width, this.height);
            if (this.titleHeight > 0) {
                g.setColor(0x304880);
                g.fillRect(x, y, this.width, this.margins[1] + this.titleHeight);
            }
        }
        if (this.titleIcon != null) {
            // Shift binds looser than minus, so this is (titleHeight - icon height) / 2, which
            // centres the icon in the title row; anchor 20 is TOP | LEFT.
            g.drawImage(this.titleIcon, left, top + (this.titleHeight - this.titleIcon.getHeight() >> 1), 20);
        }
        if (this.titleLines != null) {
            int iconWidth = this.titleIcon == null ? 0 : this.titleIcon.getWidth() + 4;
            int lineY = top + (this.titleHeight - this.titleLines.length * lineHeight >> 1);
            this.drawLines(g, font, this.titleLines, left + iconWidth, lineY, textWidth - iconWidth);
        }
        int viewTop = top + this.titleHeight;
        int viewHeight = this.viewHeight();
        // The caller's clip is saved so it can be restored after the items, which are clipped to
        // the view below the title.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, viewTop, this.width, viewHeight);
        int originY = viewTop - this.scroll;
        // Flags bit 1 centres short content: a view of 100 with content of 60 moves it down by 20.
        if ((this.flags & 2) != 0 && this.contentHeight < viewHeight) {
            originY += viewHeight - this.contentHeight >> 1;
        }
        for (int i = 0; i < this.texts.length; ++i) {
            int itemY = originY + this.itemTops[i];
            int pictureHeight = pictureHeight(this.pictures[i]);
            if (i == this.selected) {
                g.setColor(0x5070C0);
                // The highlight runs to the next item's top, so it also covers the gap after the
                // entry.
                g.fillRect(left, itemY, textWidth, originY + this.itemBottom(i) - itemY);
            }
            if (this.pictures[i] instanceof SequencePlayer) {
                SequencePlayer player = (SequencePlayer) this.pictures[i];
                // An animation is centred on its width in the text column, then shifted by its own
                // x and y offsets.
                player.paint(g, left + (textWidth - player.getWidth() >> 1) + player.getX(), itemY + player.getY());
            } else if (this.pictures[i] != null) {
                Image[] images = (Image[]) this.pictures[i];
                int stripWidth = 0;
                for (int j = 0; j < images.length; ++j) {
                    stripWidth += images[j].getWidth();
                }
                // A picture strip is laid side by side and centred as a whole: widths 20 and 30 in
                // a 100-wide column start 25 pixels in.
                int imageX = left + (textWidth - stripWidth >> 1);
                for (int j = 0; j < images.length; ++j) {
                    g.drawImage(images[j], imageX, itemY, 20);
                    imageX += images[j].getWidth();
                }
            }
            if (this.lines[i] != null) {
                this.drawLines(g, font, this.lines[i], left, itemY + pictureHeight, textWidth);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // a scroll bar at the right edge when the content does not fit
        int maxScroll = this.contentHeight - viewHeight;
        if (maxScroll > 0) {
            // The thumb is the view squared over the content, at least 4 pixels. View 200 and
            // content 400 give 100, and at scroll 100 of 200 it sits 100 * 100 / 200 = 50 down.
            int barHeight = Math.max(4, viewHeight * viewHeight / this.contentHeight);
            g.setColor(0x404040);
            g.fillRect(x + this.width - 3, viewTop, 3, viewHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(x + this.width - 3, viewTop + this.scroll * (viewHeight - barHeight) / maxScroll, 3, barHeight);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Splits text into lines no wider than width. Paragraphs break at the two-character sequence
     * backslash n, hence end + 2, and words break at single spaces.
     */
    public static final String[] wrapText(String text, BitmapFont font, int width) {
        Vector result = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int pos = 0;
            while (pos < paragraph.length()) {
                int space = paragraph.indexOf(' ', pos);
                if (space < 0) {
                    space = paragraph.length();
                }
                String word = paragraph.substring(pos, space);
                pos = space + 1;
                // Runs of spaces give empty words, which are skipped.
                if (word.length() == 0) {
                    continue;
                }
                String joined = line.length() == 0 ? word : line + " " + word;
                if (font.stringWidth(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (line.length() > 0) {
                    result.addElement(line);
                }
                // a word wider than the line is broken by characters
                while (font.stringWidth(word) > width) {
                    int fitLength = 1;
                    while (fitLength < word.length() - 1 && font.stringWidth(word.substring(0, fitLength + 1)) <= width) {
                        ++fitLength;
                    }
                    result.addElement(word.substring(0, fitLength));
                    word = word.substring(fitLength);
                }
                line = word;
            }
            // Each paragraph adds its last line even when it is empty, so an empty text yields one
            // empty line.
            result.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }

    // 2 pixels free on the left, 4 on the right where the scroll bar goes
    private int textWidth() {
        return this.width - this.margins[0] - this.margins[2] - 6;
    }

    // where item i ends: the next item's top, or the end of the content
    private int itemBottom(int i) {
        return i + 1 < this.itemTops.length ? this.itemTops[i + 1] : this.contentHeight;
    }

    /**
     * Valid only after layout, since titleHeight is set there.
     */
    private int viewHeight() {
        return this.height - this.margins[1] - this.margins[3] - this.titleHeight;
    }

    private void drawLines(Graphics g, BitmapFont font, String[] text, int x, int y, int lineWidth) {
        for (int i = 0; i < text.length; ++i) {
            int lineX = x;
            // Flags bit 0 centres each line in lineWidth: a width of 100 and a 60-pixel line start
            // 20 pixels in.
            if ((this.flags & 1) != 0) {
                lineX += lineWidth - font.stringWidth(text[i]) >> 1;
            }
            font.drawString(g, text[i], lineX, y, 20);
            y += font.getHeight();
        }
    }

    /**
     * Returns a SequencePlayer's own height, the tallest image of a strip, or 0 when there is no
     * picture.
     */
    private static int pictureHeight(Object picture) {
        if (picture instanceof SequencePlayer) {
            return ((SequencePlayer) picture).getHeight();
        }
        int h = 0;
        if (picture != null) {
            Image[] images = (Image[]) picture;
            for (int i = 0; i < images.length; ++i) {
                h = Math.max(h, images[i].getHeight());
            }
        }
        return h;
    }
}
