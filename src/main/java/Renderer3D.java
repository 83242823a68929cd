/*
 * Wraps one M3G Graphics3D and a perspective camera for drawing 3D scenes onto a 2D Graphics
 * target. init must run first. Each frame sits between beginFrame, which clips, binds and clears
 * depth, and endFrame, which releases the target and restores the clip. lookAt builds and installs
 * the camera transform, and project reuses that transform to map a world point to pixels.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public final class Renderer3D {
    private Renderer3D() {
    }

    private static Graphics3D graphics3d;
    private static Background background;
    private static Camera camera;
    private static Transform cameraTransform;
    private static Transform scratchTransform;
    private static float[] matrixBuffer;
    private static float fov;
    private static float defaultFov = 45.0F;
    private static float aspect;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewportHeight;

    public static final void init(int width, int height) {
        // created but not kept
        new Hashtable();
        new Hashtable();
        new Group();
        graphics3d = Graphics3D.getInstance();
        background = new Background();
        // Only depth is cleared each frame, so colour already on the target stays beneath the 3D
        // output.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        viewWidth = width;
        viewHeight = height;
        viewportHeight = height;
        aspect = (float)viewWidth / viewportHeight;
        camera = new Camera();
        fov = defaultFov;
        // Near plane 150, far plane 15000.
        camera.setPerspective(fov, aspect, 150.0F, 15000.0F);
        cameraTransform = new Transform();
        scratchTransform = new Transform();
        matrixBuffer = new float[16];
    }

    public static final Graphics3D getGraphics3D() {
        return graphics3d;
    }

    public static final void beginFrame(Object target) {
        ((Graphics)target).setClip(0, 0, viewWidth, viewportHeight);
        // Binds with a depth buffer and no hints; releaseTarget in endFrame must follow before the
        // Graphics is used for 2D again.
        graphics3d.bindTarget(target, true, 0);
        graphics3d.clear(background);
        graphics3d.resetLights();
    }

    public static final void endFrame(Object target) {
        graphics3d.releaseTarget();
        ((Graphics)target).setClip(0, 0, viewWidth, viewHeight);
    }

    // world point to screen coordinates, in place
    public static final void project(float[] point) {
        // point needs four floats with w = 1; the inverse camera transform takes it to eye space,
        // then the projection gives clip space.
        scratchTransform.set(cameraTransform);
        scratchTransform.invert();
        scratchTransform.transform(point);
        camera.getProjection(scratchTransform);
        scratchTransform.transform(point);
        // Divides by w and maps -1..1 to pixels with y flipped: with viewWidth 240, x = 0 lands at
        // 120 and x = 1 at 240; point[2] stays in clip space.
        point[0] = 0.5F * viewWidth * point[0] / point[3] + (viewWidth >> 1);
        point[1] = -0.5F * viewportHeight * point[1] / point[3] + (viewportHeight >> 1);
    }

    public static final Transform getTransform() {
        return cameraTransform;
    }

    // only the y component of the up vector is used
    public static final void lookAt(float ex, float ey, float ez, float lx, float ly, float lz, float ux, float uy, float uz) {
        // Forward vector from eye to target, normalized, with near-zero components snapped to zero
        // and normalized again.
        float fx = lx - ex;
        float fy = ly - ey;
        float fz = lz - ez;
        float flen = 1.0F / (float)Math.sqrt(fx * fx + fy * fy + fz * fz);
        float fxn = fx * flen;
        float fyn = fy * flen;
        float fzn = fz * flen;
        if (fxn < 0.0001F && fxn > -0.0001F) fxn = 0.0F;
        if (fyn < 0.0001F && fyn > -0.0001F) fyn = 0.0F;
        if (fzn < 0.0001F && fzn > -0.0001F) fzn = 0.0F;
        flen = 1.0F / (float)Math.sqrt(fxn * fxn + fyn * fyn + fzn * fzn);
        fxn *= flen;
        fyn *= flen;
        fzn *= flen;
        // Right is forward crossed with (0, uy, 0); a vertical forward or a uy of 0 gives a
        // zero-length vector that cannot be normalized.
        float rx = fyn * 0.0F - fzn * uy;
        float ry = fzn * 0.0F - fxn * 0.0F;
        float rz = fxn * uy - fyn * 0.0F;
        float rlen = 1.0F / (float)Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx *= rlen;
        ry *= rlen;
        rz *= rlen;
        float crosX = ry * fzn - rz * fyn;
        float crosY = rz * fxn - rx * fzn;
        float crosZ = rx * fyn - ry * fxn;
        // Row-major matrix whose columns are right, up and -forward with the eye as translation,
        // so the camera looks down its local -Z.
        matrixBuffer[0] = rx;
        matrixBuffer[1] = crosX;
        matrixBuffer[2] = -fxn;
        matrixBuffer[3] = ex;
        matrixBuffer[4] = ry;
        matrixBuffer[5] = crosY;
        matrixBuffer[6] = -fyn;
        matrixBuffer[7] = ey;
        matrixBuffer[8] = rz;
        matrixBuffer[9] = crosZ;
        matrixBuffer[10] = -fzn;
        matrixBuffer[11] = ez;
        matrixBuffer[12] = 0.0F;
        matrixBuffer[13] = 0.0F;
        matrixBuffer[14] = 0.0F;
        matrixBuffer[15] = 1.0F;
        cameraTransform.set(matrixBuffer);
        graphics3d.setCamera(camera, cameraTransform);
    }
}
