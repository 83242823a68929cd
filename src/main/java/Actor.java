// a sprite of a SpriteSequence: its state and the player that draws it
public final class Actor {
    int state;
    SequencePlayer player;

    public final int getState() {
        return this.state;
    }

    public final void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }
}
