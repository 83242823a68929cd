// a sprite of a SpriteSequence: its state
public final class Actor {
    int state;

    public final int getState() {
        return this.state;
    }

    public final void release() {
    }
}
