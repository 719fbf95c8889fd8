import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
            String code = Moto.getInstance().languageCodes[language];
            String[] briefing = new MenuCanvas().texts;
            assertTexts(code, briefing, new int[] {1, 26, 27, 28, 38, 39, 40});
            // the briefing's word wrap drops the last character of these texts
            assertTrue(code, briefing[26].endsWith(" ") && briefing[27].endsWith(" ") && briefing[28].endsWith(" "));
            assertTexts(code, new CarSelectCanvas().lines, new int[] {22, 23});
            assertTexts(code, new RaceCanvas2().texts, new int[] {6, 7, 12, 13, 14, 25, 30, 36, 37, 41, 42});
            String[] menu = new RaceCanvas().texts;
            assertTexts(code, menu, new int[] {2, 3, 4, 5, 8, 9});
            names[language] = menu[9];
            for (int i = 0; i < language; i++) {
                assertFalse(names[i].equals(names[language]));
            }
        }
        Moto.getInstance().languageIndex = 0;
    }

    @Test
    public void theRaceLoadsTheArtOfItsHud() {
        RaceCanvas2 race = new RaceCanvas2();
        assertEquals(46 * 50, race.speedometerPixels.length);
        assertEquals(45 * 45, race.flarePixels4.length);
        assertNotNull(race.redLight);
        assertNotNull(race.greenLight);
        assertNotNull(race.gearImages[6]);
        assertNotNull(race.speedDigitImages[9]);
        assertNotNull(race.fontImages[14]);
        assertNotNull(race.wrongWayImage);
        assertNotNull(race.trackPreview);
    }
}
