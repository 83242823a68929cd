// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

// Row-major 4x4 matrix: m[row * 4 + col]; vectors are columns (v' = M * v).
public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        // M = M * T: only the last column changes.
        for (int r = 0; r < 4; r++) {
            m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
        }
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4] *= sx;
            m[r * 4 + 1] *= sy;
            m[r * 4 + 2] *= sz;
        }
    }

    // Rotation of angle degrees about the axis (ax, ay, az), counter-clockwise
    // when looking from the axis tip towards the origin.
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0F) {
            return;
        }
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double x = ax / len;
        double y = ay / len;
        double z = az / len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double t = 1.0 - c;
        postMultiply3(
                t * x * x + c, t * x * y - s * z, t * x * z + s * y,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c);
    }

    // Rotation given by the quaternion (qx, qy, qz, qw); it is normalised first.
    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        double len = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (len == 0.0) {
            throw new IllegalArgumentException("zero quaternion");
        }
        double x = qx / len;
        double y = qy / len;
        double z = qz / len;
        double w = qw / len;
        postMultiply3(
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y));
    }

    // M = M * R, where R is the 3x3 rotation (row-major) padded to 4x4.
    private void postMultiply3(double r00, double r01, double r02,
                               double r10, double r11, double r12,
                               double r20, double r21, double r22) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            double a = m[i];
            double b = m[i + 1];
            double c = m[i + 2];
            m[i] = (float) (a * r00 + b * r10 + c * r20);
            m[i + 1] = (float) (a * r01 + b * r11 + c * r21);
            m[i + 2] = (float) (a * r02 + b * r12 + c * r22);
        }
    }

    // General 4x4 inverse (Gauss-Jordan with partial pivoting).
    public void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            inv[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = r;
                }
            }
            if (Math.abs(a[pivot * 4 + col]) < 1e-30) {
                throw new ArithmeticException("matrix is not invertible");
            }
            if (pivot != col) {
                for (int k = 0; k < 4; k++) {
                    double tmp = a[col * 4 + k];
                    a[col * 4 + k] = a[pivot * 4 + k];
                    a[pivot * 4 + k] = tmp;
                    tmp = inv[col * 4 + k];
                    inv[col * 4 + k] = inv[pivot * 4 + k];
                    inv[pivot * 4 + k] = tmp;
                }
            }
            double d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                inv[col * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col) {
                    double f = a[r * 4 + col];
                    if (f != 0.0) {
                        for (int k = 0; k < 4; k++) {
                            a[r * 4 + k] -= f * a[col * 4 + k];
                            inv[r * 4 + k] -= f * inv[col * 4 + k];
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }

    // Treats vectors as consecutive (x, y, z, w) and replaces each v by M * v.
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("vectors.length is not a multiple of 4");
        }
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i];
            float y = vectors[i + 1];
            float z = vectors[i + 2];
            float w = vectors[i + 3];
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }
}
