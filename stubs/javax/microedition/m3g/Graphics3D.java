/*
 * Stand-in for the M3G API (JSR 184), which no registry serves. It draws no 3D: render fills the
 * viewport with the World's Background colour (black without one), so the 2D drawing that the
 * game puts on top shows on a plain ground.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;

    Graphics target;
    int[] viewport = new int[4];

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport = new int[] {x, y, width, height};
    }

    public void render(World world) {
        target.setColor(world.background == null ? 0 : world.background.color & 0xffffff);
        target.fillRect(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    public void releaseTarget() {
        target = null;
    }
}
