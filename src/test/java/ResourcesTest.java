/*
 * Loads every screen's texts in each of the six languages, and the race's HUD art, by building
 * screens directly on the running MIDlet and painting them into off-screen images. The language
 * index is shared Moto state, so the first test sets it back to 0 at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ResourcesTest {

    private static void assertTexts(String language, String[] texts, int[] lines) {
        for (int i = 0; i < lines.length; i++) {
            assertFalse(language + " line " + lines[i], texts[lines[i]].length() == 0);
        }
    }

    @Test
    public void everyScreenShowsItsTextsInEachOfTheSixLanguages() {
        String[] names = new String[6];
        for (int language = 0; language < 6; language++) {
            Moto.getInstance().languageIndex = language;
            // Each screen reads its text file at construction, from the code at languageIndex, so
            // setting the index before building them switches every file.
            String code = Moto.getInstance().languageCodes[language];
            MenuCanvas menuCanvas = new MenuCanvas();
            String[] briefing = menuCanvas.texts;
            assertTexts(code, briefing, new int[] {1, 26, 27, 28, 38, 39, 40});
            // the single race's briefing wraps its text, keeping the last word whole
            Moto.getInstance().showResult = false;
            menuCanvas.paint(Image.createImage(menuCanvas.getWidth(), menuCanvas.getHeight()).getGraphics());
            assertTrue(code, briefing[28].endsWith(menuCanvas.wrappedLines[menuCanvas.wrappedLines.length - 1]));
            assertTexts(code, new CarSelectCanvas().lines, new int[] {22, 23});
            assertTexts(code, new RaceCanvas2().texts, new int[] {6, 7, 12, 13, 14, 25, 30, 36, 37, 41, 42});
            String[] menu = new RaceCanvas().texts;
            assertTexts(code, menu, new int[] {2, 3, 4, 5, 8, 9});
            names[language] = menu[9];
            for (int i = 0; i < language; i++) {
                // Comparing with every earlier name, 15 pairs over six languages, catches two
                // files giving the same language name.
                assertFalse(names[i].equals(names[language]));
            }
        }
        Moto.getInstance().languageIndex = 0;
    }

    @Test
    public void theRaceLoadsTheArtOfItsHudAndDrawsIt() {
        // track 1 starts facing the sun: its lens flare is drawn on the intro's frames
        Moto.getInstance().showResult = true;
        ConfigStore.getInstance().settings[7] = 0;
        ConfigStore.getInstance().settings[8] = 0;
        RaceCanvas2 race = new RaceCanvas2();
        Graphics g = Image.createImage(race.getWidth(), race.getHeight()).getGraphics();
        for (int i = 0; i < 30; i++) {
            race.paint(g);
        }
        // the start lights count the frames drawn to the end
        assertEquals(30, race.countdown);
        // The speedometer's pixels cover 46 by 50, 2300 values, and the fourth flare's cover 45 by
        // 45, 2025.
        assertEquals(46 * 50, race.speedometerPixels.length);
        assertEquals(45 * 45, race.flarePixels4.length);
        assertNotNull(race.redLight);
        assertNotNull(race.greenLight);
        // Indexes 6, 9 and 14 are the last entries checked, so there are at least seven gear
        // images, ten speed digits and fifteen font images.
        assertNotNull(race.gearImages[6]);
        assertNotNull(race.speedDigitImages[9]);
        assertNotNull(race.fontImages[14]);
        assertNotNull(race.wrongWayImage);
        assertNotNull(race.trackPreview);
    }
}
