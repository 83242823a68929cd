import javax.microedition.lcdui.Graphics;

// draws the modal form that is up over the game view (the canvas draws the soft keys)
public final class OverlayScreen {
    // the modal form shown over the game view (set by the start class), null when none is up
    static Controller form;

    private OverlayScreen() {
    }

    public static final void paint(Graphics g) {
        if (form != null) {
            int width = form.getWidth();
            int height = form.getHeight();
            int x = Device.getScreenWidth() - width >> 1;
            int y = Device.getScreenHeight() - height >> 1;
            GameView.drawDisplayBackground(g, x, y, width, height);
            g.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
            form.paint(g, x, y);
        }
    }
}
