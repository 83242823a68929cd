/*
 * Wraps a DataInputStream so reads declare no checked exceptions: end of data still escapes as the
 * original EOFException, while any other I/O error yields zero or false.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DataStream {
    boolean loaded;
    int size;
    DataInputStream input;

    DataStream() {
    }

    /**
     * With loaded set the stored size is returned; otherwise available() gives the byte count, or
     * 0 if it fails.
     */
    public final int getSize() {
        if (loaded) {
            return size;
        }
        try { return input.available(); } catch (IOException e) { return 0; }
    }

    public final boolean readBoolean() {
        try { return input.readBoolean(); } catch (EOFException e) { throw rethrow(e); } catch (IOException e) { return false; }
    }

    public final byte readByte() {
        try { return input.readByte(); } catch (EOFException e) { throw rethrow(e); } catch (IOException e) { return 0; }
    }

    public final int readUnsignedByte() {
        try { return input.readUnsignedByte(); } catch (EOFException e) { throw rethrow(e); } catch (IOException e) { return 0; }
    }

    public final short readShort() {
        try { return input.readShort(); } catch (EOFException e) { throw rethrow(e); } catch (IOException e) { return 0; }
    }

    public final int readInt() {
        try { return input.readInt(); } catch (EOFException e) { throw rethrow(e); } catch (IOException e) { return 0; }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception is thrown unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
