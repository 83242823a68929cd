import javax.microedition.lcdui.Graphics;

// draws whatever overlay is up (modal form, soft keys) over the game view
public final class OverlayScreen {
    private OverlayScreen() {
    }

    public static final void paint(Graphics g) {
        throw new RuntimeException("not yet");
    }
}
