public final class Game {
    static Game soundPlayer;
    static int[] sounds;
    static SequencePlayer dialogAnimation;
    static int levelSound;

    final void play(int soundId) {
        throw new RuntimeException("not yet");
    }
}
