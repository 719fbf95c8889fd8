/*
 * Stand-in for the M3G API (JSR 184), which no registry serves: a 4x4 row-major matrix.
 */
package javax.microedition.m3g;

public class Transform {
    float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** this = this * transform */
    public void postMultiply(Transform transform) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * transform.m[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        m = r;
    }
}
