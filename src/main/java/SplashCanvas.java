/*
 * Shows an ad image for four seconds, then slides a logo in from the right edge and hands over to
 * the race screen. All timing happens in paint, which Moto's timer calls every 40 ms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    int startTime;
    int slideX;
    boolean showAd;
    boolean showLogo;
    Image adImage;
    Image logoImage;

    public SplashCanvas() {
        showAd = true;
        setFullScreenMode(true);
        try {
            loadImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Truncated to int. The elapsed time in paint is a difference of two truncated values, so
        // it stays correct while the interval fits in an int.
        startTime = (int)System.currentTimeMillis();
    }

    private void loadImages() throws Exception {
        try {
            adImage = Image.createImage("/reclama.png");
            logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (showAd) {
            g.drawImage(adImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int currentTime = (int)System.currentTimeMillis();
            if (currentTime - startTime >= 4000) {
                showAd = false;
                showLogo = true;
            }
        } else if (showLogo) {
            // Traced: slideX goes 0, 4, ..., 144, then 148, which is 37 steps, leaving the logo at
            // x 28. The next paint opens the race screen, whose switch cancels this repaint timer.
            if (slideX < 147) {
                slideX += 4;
            } else {
                openRace();
            }
            g.drawImage(logoImage, 176 - slideX, 44, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(255, 0, 0);
        g.setColor(0, 0, 0);
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
    }

    private static void openRace() {
        Moto.getInstance().showRaceScreen();
    }
}
