/*
 * Stand-in for the M3G API (JSR 184), which no registry serves. A mesh here has no geometry,
 * only its appearances; Loader makes them.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    Appearance[] appearances;

    Mesh(int userID, Appearance appearance) {
        this.userID = userID;
        appearances = new Appearance[] {appearance};
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
