public final class Actor {
    public final int getState() {
        throw new RuntimeException("not yet");
    }

    public final void release() {
        throw new RuntimeException("not yet");
    }
}
