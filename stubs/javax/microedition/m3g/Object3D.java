/*
 * Stand-in for the M3G API (JSR 184), which no registry serves. It renders nothing; it keeps
 * the scene graph and transform state that the game reads back.
 */
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    /** Returns this object when its user ID matches; Group also searches its children. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
