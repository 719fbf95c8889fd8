/*
 * Stand-in for the M3G API (JSR 184), which no registry serves.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective = new float[] {fovy, aspectRatio, near, far};
    }
}
