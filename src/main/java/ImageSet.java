/**
 * Wraps a FrameData array, stored as passed in, not copied.
 */
public final class ImageSet {
    FrameData[] sequences;

    public ImageSet(FrameData[] sequences) {
        this.sequences = sequences;
    }
}
