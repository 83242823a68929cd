import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DCWall3D extends GameMidlet {
    static BitmapFont font;
    static Image backgroundImage;
    static Image headerImage;
    static int margin;
    static int screenState;
    static int currentStage;
    static int credits;

    public final void paint(Graphics g) {
        throw new RuntimeException("not yet");
    }

    public final void tick(int dt) {
        throw new RuntimeException("not yet");
    }

    public final void onPointer(int x, int y) {
        throw new RuntimeException("not yet");
    }

    public final void setState(int state) {
        throw new RuntimeException("not yet");
    }

    public final String[][] getLinks() {
        throw new RuntimeException("not yet");
    }

    public final String getLink(int index) {
        throw new RuntimeException("not yet");
    }

    static final void saveFlags() {
        throw new RuntimeException("not yet");
    }

    static final void saveRecords() {
        throw new RuntimeException("not yet");
    }

    static final void finishDialog() {
        throw new RuntimeException("not yet");
    }

    static final void resetRound() {
        throw new RuntimeException("not yet");
    }

    static final void handleStep(Object[] args, int slot, int step) {
        throw new RuntimeException("not yet");
    }
}
