/*
 * Shows a briefing panel over a menu picture, with an OK soft key that starts the race. The
 * constructor reads the difficulty and the mode flag from ConfigStore, builds a translucent panel
 * as a pixel array, and splits the language text file into texts. paint wraps the chosen text once
 * and then reuses it, and draws the title, the wrapped lines and a progress bar. paint also
 * advances a small state counter: keyPressed sets state to 1, each paint moves it forward, and at
 * 3 paint has Moto build the race screen and switch to it.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas {
    Image menuBackground;
    InputStream textStream;
    StringBuffer textContent;
    String[] texts;
    int scrollY;
    /**
     * True until the first paint wraps the text. After that, every frame reuses wrappedLines.
     */
    boolean linesDirty;
    String[] wrappedLines;
    int[] backgroundPixels;
    /**
     * 0 while idle. After OK it counts up by one per paint, and the race is built at 3.
     */
    int state;
    byte[] textBytes;
    int frameCount;

    public MenuCanvas() {
        linesDirty = true;
        texts = new String[100];
        setFullScreenMode(true);
        // The stored value is shifted by one, so a stored 0 gives difficulty 1. paint uses it to
        // pick texts[38 + difficulty - 1].
        Moto.getInstance().difficulty = ConfigStore.getInstance().settings[7] + 1;
        if (ConfigStore.getInstance().settings[8] == 1) {
            Moto.getInstance().altMode = true;
        } else {
            Moto.getInstance().altMode = false;
        }
        Image boxImage = Image.createImage(160, 110);
        Graphics boxGraphics = boxImage.getGraphics();
        boxGraphics.setColor(0, 0, 0);
        boxGraphics.fillRoundRect(0, 0, 160, 110, 20, 20);
        backgroundPixels = new int[boxImage.getWidth() * boxImage.getHeight()];
        boxImage.getRGB(backgroundPixels, 0, boxImage.getWidth(), 0, 0, boxImage.getWidth(), boxImage.getHeight());
        // Every pixel becomes 0x99000000, which is black at an alpha of 0x99 out of 0xFF. paint
        // draws it with alpha processing as a translucent panel.
        for (int i = 0; i < boxImage.getWidth() * boxImage.getHeight(); i++) {
            backgroundPixels[i] = 0x99000000;
        }
        try {
            textStream = getClass().getResourceAsStream("/text" + Moto.getInstance().languageCodes[Moto.getInstance().languageIndex] + ".txt");
            textBytes = new byte[textStream.available()];
            textStream.read(textBytes);
            textStream.close();
            textContent = new StringBuffer(new String(textBytes, "UTF-8"));
            // Same line format as the car screen: parsing starts at index 1, stops after 46 lines,
            // and entries 1 to 45 default to "".
            texts[0] = "" + textContent.charAt(1);
            for (int i = 1; i < 46; i++) {
                texts[i] = "";
            }
            int startPos = 1;
            int lineIdx = 0;
            int pos = 1;
            // split the text into lines, dropping the character before each line break
            do {
                if (pos == textContent.length() || lineIdx == 46) {
                    break;
                }
                while (textContent.charAt(pos) != '\n' && pos != textContent.length() - 1) {
                    pos++;
                }
                char[] lineChars = new char[(pos - startPos) - 1];
                textContent.getChars(startPos, pos - 1, lineChars, 0);
                texts[lineIdx] = new String(lineChars);
                lineIdx++;
                pos++;
                startPos = pos;
            } while (true);
            // The picture is loaded inside the same try block, so a failure while reading the text
            // also skips loading the picture.
            menuBackground = Image.createImage("/res/menu_pic.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String[] wrapText(String text, int maxWidth, Font font) {
        String[] words = splitWords(text);
        String[] resultLines = null;
        Vector lines = new Vector();
        String currentLine = null;
        int wordIdx = 0;
        int lineIdx = 0;
        boolean wrapping = true;
        while (wrapping) {
            if (wordIdx >= words.length) {
                break;
            }
            lines.addElement(words[wordIdx]);
            // The width test is strict, so a line exactly maxWidth wide counts as too long.
            while (wrapping && font.stringWidth((String)lines.elementAt(lineIdx)) < maxWidth) {
                currentLine = (String)lines.elementAt(lineIdx);
                if (wordIdx < words.length - 1) {
                    wordIdx++;
                    String newText = ((String)lines.elementAt(lineIdx)).concat(" ").concat(words[wordIdx]);
                    lines.setElementAt(newText, lineIdx);
                } else {
                    wrapping = false;
                }
            }
            // Restores the last text that was under the width, which drops the overflowing word
            // that the outer loop adds next.
            lines.setElementAt(currentLine, lineIdx);
            lineIdx++;
        }
        lines.trimToSize();
        resultLines = new String[lines.size()];
        lines.copyInto(resultLines);
        return resultLines;
    }

    /**
     * Splits on single spaces only. Two spaces in a row produce an empty word, and text of length
     * 0 or 1 yields an empty array.
     */
    private static String[] splitWords(String text) {
        StringBuffer sb = new StringBuffer(text);
        int startIdx = 0;
        // endIdx starts at 1, so the first character is always part of the first word, even if it
        // is a space.
        int endIdx = 1;
        Vector words = new Vector();
        while (true) {
            if (endIdx >= sb.length()) {
                break;
            }
            while (endIdx != sb.length() && sb.charAt(endIdx) != ' ') {
                endIdx++;
            }
            char[] chars = new char[endIdx - startIdx];
            sb.getChars(startIdx, endIdx, chars, 0);
            words.addElement(new String(chars));
            endIdx++;
            startIdx = endIdx;
        }
        words.trimToSize();
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    protected final void paint(Graphics g) {
        g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 0);
        g.fillRoundRect(getWidth() - 2 - 60 - 6, 184, 66, 21, 18, 8);
        g.setColor(100, 100, 100);
        g.drawRoundRect(getWidth() - 2 - 60 - 6, 184, 66, 21, 18, 8);
        g.setColor(230, 230, 230);
        g.drawRoundRect(getWidth() - 1 - 60 - 6, 185, 64, 19, 18, 8);
        g.setColor(255, 255, 255);
        g.drawRGB(backgroundPixels, 0, 160, 9, 59 + scrollY, 160, 110, true);
        g.setColor(130, 130, 130);
        g.drawRoundRect(6, 59 + scrollY, 164, 110, 20, 20);
        g.setColor(230, 230, 230);
        g.drawRoundRect(9, 61 + scrollY, 158, 106, 20, 20);
        // OK is drawn white only while idle, and grey once it has been pressed.
        if (state == 0) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(100, 100, 100);
        }
        g.drawString("OK", getWidth() - 31, 202, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(255, 255, 255);
        // showResult decides the text: texts[27] or texts[26] by altMode, under a title chosen by
        // difficulty. Otherwise texts[28] is shown under texts[1].
        if (Moto.getInstance().showResult) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (linesDirty) {
                if (Moto.getInstance().altMode) {
                    wrappedLines = wrapText(texts[27], 120, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                } else {
                    wrappedLines = wrapText(texts[26], 120, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                }
                linesDirty = false;
            }
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            String winText = texts[38 + Moto.getInstance().difficulty - 1];
            g.drawString(winText, getWidth() / 2, 70, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            for (int i = 0; i < wrappedLines.length; i++) {
                // Wrapped lines are placed 12 px apart, starting at y 90.
                g.drawString(wrappedLines[i], 30, 90 + i * 12, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (linesDirty) {
                wrappedLines = wrapText(texts[28], 120, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                linesDirty = false;
            }
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(texts[1], getWidth() / 2, 70, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            for (int i = 0; i < wrappedLines.length; i++) {
                g.drawString(wrappedLines[i], 30, 90 + i * 12, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(255, 255, 255);
        // The bar is 15 px wide per unit of progress; for example, progress 4 gives 60 px. Moto's
        // screen switches reset progress to 0.
        g.fillRect(25, 150, Moto.getInstance().progress * 15, 10);
        g.setColor(0, 0, 0);
        g.drawRect(25, 150, Moto.getInstance().progress * 15, 10);
        frameCount++;
        // Traced after OK: the paint at state 1 moves it to 2. The next paint moves it to 3,
        // because gameStarted is still false. The following paint builds the race, which sets
        // gameStarted, and resumeRace then switches to it in the same frame.
        if (state == 3) {
            Moto.getInstance().createGameScreen();
        }
        if (Moto.getInstance().gameStarted && state >= 2) {
            Moto.getInstance().resumeRace();
        }
        if (state > 0) {
            state++;
        }
    }

    public final void keyPressed(int keyCode) {
        // These are the same select keys that the car screen uses.
        if (keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) {
            state = 1;
        }
    }
}
