// Stand-in for the phone's M3G (JSR-184) API, with only the members this game calls.
// It draws nothing.
package javax.microedition.m3g;

public class Camera {
    public static final int PERSPECTIVE = 48;

    float fovy;
    float aspectRatio;
    float near;
    float far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0F || fovy >= 180.0F || aspectRatio <= 0.0F
                || near <= 0.0F || far <= 0.0F || near == far) {
            throw new IllegalArgumentException();
        }
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    // Writes the row-major OpenGL-style perspective matrix into transform.
    public int getProjection(Transform transform) {
        if (transform != null) {
            float h = (float) (1.0 / Math.tan(Math.toRadians(fovy) * 0.5));
            float[] m = new float[16];
            m[0] = h / aspectRatio;
            m[5] = h;
            m[10] = -(far + near) / (far - near);
            m[11] = -2.0F * far * near / (far - near);
            m[14] = -1.0F;
            transform.set(m);
        }
        return PERSPECTIVE;
    }
}
