/**
 * Holds a mutable integer position in three dimensions.
 */
public final class Point3 {
    int x, y, z;

    public Point3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
