/*
 * Stand-in for the M3G API (JSR 184), which no registry serves.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;

    int blending = 68;

    public void setBlending(int mode) {
        blending = mode;
    }
}
