/*
 * Stand-in for the M3G API (JSR 184), which no registry serves. The state is kept as M3G keeps
 * it: a translation, an orientation (a unit quaternion, read and written as an angle in degrees
 * about an axis), a scale, and a separate general matrix read and written by getTransform and
 * setTransform.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float[] translation = new float[3];
    float[] scale = {1, 1, 1};
    /** x, y, z, w */
    double[] rotation = {0, 0, 0, 1};
    Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        setTranslation(translation[0] + tx, translation[1] + ty, translation[2] + tz);
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        rotation = quaternion(angle, ax, ay, az);
    }

    /** Multiplies the rotation on the right: R = R * rotation(angle, axis). */
    public void postRotate(float angle, float ax, float ay, float az) {
        double[] a = rotation;
        double[] b = quaternion(angle, ax, ay, az);
        rotation = new double[] {
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    /** Fills angle (degrees), ax, ay, az; a zero angle comes with the axis (0, 0, 1). */
    public void getOrientation(float[] angleAxis) {
        double w = Math.max(-1, Math.min(1, rotation[3]));
        double s = Math.sqrt(1 - w * w);
        angleAxis[0] = (float) Math.toDegrees(2 * Math.acos(w));
        angleAxis[1] = s < 1e-9 ? 0 : (float) (rotation[0] / s);
        angleAxis[2] = s < 1e-9 ? 0 : (float) (rotation[1] / s);
        angleAxis[3] = s < 1e-9 ? 1 : (float) (rotation[2] / s);
    }

    public void getTransform(Transform t) {
        t.set(transform.m);
    }

    public void setTransform(Transform t) {
        transform.set(t == null ? new Transform().m : t.m);
    }

    private static double[] quaternion(float angle, float ax, float ay, float az) {
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0 || length == 0) {
            return new double[] {0, 0, 0, 1};
        }
        double half = Math.toRadians(angle) / 2;
        double s = Math.sin(half) / length;
        return new double[] {ax * s, ay * s, az * s, Math.cos(half)};
    }
}
