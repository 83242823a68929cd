// The sound player AchievementMenu.playSound uses: sounds[id] is the resource of sound id (WAV, played once)
public final class Game {
    static Game soundPlayer;
    static int[] sounds;
    static SequencePlayer dialogAnimation;
    static int levelSound;

    static {
        soundPlayer = new Game();
        // Entries 10 to 12 repeat entries 0 to 2, so those ids play identical resources.
        sounds = new int[]{65551, 65552, 65553, 65554, 65555, 65556, 65557, 65558, 65559, 65560, 65551, 65552, 65553};
    }

    final void play(int soundId) {
        Device.playMusic(soundId, 1);
    }
}
