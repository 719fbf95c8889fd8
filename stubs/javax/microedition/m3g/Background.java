/*
 * Stand-in for the M3G API (JSR 184), which no registry serves. Graphics3D.render fills the
 * viewport with its colour; the image and crop are kept but not drawn.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;
    Image2D image;
    int[] imageMode = {BORDER, BORDER};
    int[] crop = new int[4];

    public void setColor(int argb) {
        color = argb;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setImageMode(int modeX, int modeY) {
        imageMode = new int[] {modeX, modeY};
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        crop = new int[] {cropX, cropY, width, height};
    }
}
