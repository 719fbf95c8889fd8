import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu, opened by the splash and returned to from the car screen and the race. Its rows:
 * career, single race, sound, language and exit. The menu music plays here while sound is on.
 */
public final class RaceCanvas extends Canvas {
    Image menuBackground;
    int[] boxPixels;
    String[] texts;
    int selection;

    public RaceCanvas() {
        setFullScreenMode(true);
        // The same translucent box as the briefing and the pause menu, about 60% opaque black.
        boxPixels = new int[160 * 110];
        for (int i = 0; i < boxPixels.length; i++) {
            boxPixels[i] = 0x99000000;
        }
        loadTexts();
        try {
            menuBackground = Image.createImage("/res/menu_pic.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Moto.getInstance().musicEnabled) {
            Moto.getInstance().startMusic();
        }
    }

    /**
     * Reads the texts of the current language. As in the other screens, the file's first
     * character is skipped and the character before each line break is dropped.
     */
    private void loadTexts() {
        texts = new String[46];
        try {
            InputStream in = getClass().getResourceAsStream(
                    "/text" + Moto.getInstance().languageCodes[Moto.getInstance().languageIndex] + ".txt");
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            in.close();
            String content = new String(bytes, "UTF-8");
            int start = 1;
            for (int i = 0; i < texts.length; i++) {
                int end = content.indexOf('\n', start);
                texts[i] = content.substring(start, end - 1);
                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawRGB(boxPixels, 0, 160, 9, 59, 160, 110, true);
        g.setColor(130, 130, 130);
        g.drawRoundRect(6, 59, 164, 110, 20, 20);
        g.setColor(230, 230, 230);
        g.drawRoundRect(9, 61, 158, 106, 20, 20);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Labels: 2 career, 3 single race, 4 sound, 5 language, 8 exit; 9 names the language.
        String[] rows = {texts[2], texts[3], texts[4] + ": " + texts[Moto.getInstance().musicEnabled ? 6 : 7],
                texts[5] + ": " + texts[9], texts[8]};
        for (int i = 0; i < rows.length; i++) {
            g.setColor(0, 0, 0);
            g.drawString(rows[i], getWidth() / 2 - 55 + 5 + 1, 66 + 20 * i, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            g.drawString(rows[i], getWidth() / 2 - 55 + 5, 65 + 20 * i, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(255, 0, 0);
        g.drawString(">", getWidth() / 2 - 50 - 10, 65 + 20 * selection, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int keyCode) {
        Moto moto = Moto.getInstance();
        if (keyCode == -1 || keyCode == KEY_NUM2) {
            selection = selection > 0 ? selection - 1 : 4;
        }
        if (keyCode == -2 || keyCode == KEY_NUM8) {
            selection = selection < 4 ? selection + 1 : 0;
        }
        boolean fire = keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -26 || keyCode == -7;
        boolean left = keyCode == -3 || keyCode == KEY_NUM4;
        boolean right = keyCode == -4 || keyCode == KEY_NUM6;
        if (fire && selection < 2) {
            // Career or single race: the briefing and the race read which one from showResult.
            moto.showResult = selection == 0;
            moto.showCarScreen();
        }
        if ((fire || left || right) && selection == 2) {
            moto.musicEnabled = !moto.musicEnabled;
            if (moto.musicEnabled) {
                moto.startMusic();
            } else {
                moto.stopMusic();
            }
        }
        if ((fire || left || right) && selection == 3) {
            // Steps through the six languages, saves the choice and reloads the labels.
            moto.languageIndex = (moto.languageIndex + (left ? 5 : 1)) % 6;
            ConfigStore.getInstance().settings[13] = (byte) moto.languageIndex;
            ConfigStore.getInstance().save();
            loadTexts();
        }
        if (fire && selection == 4) {
            Moto.exitApp();
        }
    }
}
