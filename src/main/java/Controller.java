import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// soft-key menu, dialog and text form
public final class Controller {
    private String title;
    private Image titleIcon;
    private int[] softKeys = new int[2];
    private int width;
    private int height;
    private int style;
    private int[] margins = new int[4];

    public final void init(int kind, int itemCount, int flags) {
        throw new RuntimeException("not yet");
    }

    public final void setTitle(String text, Image icon) {
        this.title = text;
        this.titleIcon = icon;
    }

    public final void setItem(int index, int type, String text, Image[] images, int id) {
        throw new RuntimeException("not yet");
    }

    // an animation in the image slot; typed Object so that a bare null still selects the Image[] form
    public final void setItem(int index, int type, String text, Object animation, int id) {
        throw new RuntimeException("not yet");
    }

    public final void setSoftKey(int id, int slot) {
        this.softKeys[slot] = id;
    }

    public final void setInset(int pixels, int which) {
        throw new RuntimeException("not yet");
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

    public final void layout() {
        throw new RuntimeException("not yet");
    }

    public final void show() {
        throw new RuntimeException("not yet");
    }

    public final int[] handleInput(int key) {
        throw new RuntimeException("not yet");
    }

    public final void handleKey(int key, int type) {
        throw new RuntimeException("not yet");
    }

    public final void tick(int ms) {
        throw new RuntimeException("not yet");
    }

    public final void paint(Graphics g, int x, int y) {
        throw new RuntimeException("not yet");
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public static final String[] wrapText(String text, BitmapFont font, int width) {
        throw new RuntimeException("not yet");
    }
}
