/*
 * Drives the main menu with key codes: -2 moves down, -3 and -4 step left and right, and -5
 * confirms. Each test opens the menu through Moto, steps to a row and checks the Moto or
 * ConfigStore state that row changes. The sound and language tests expect the music on and the
 * first language chosen when they begin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The main menu's rows; the exit row ends the MIDlet, so its test runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(EmulatorRunner.class)
public class MainMenuTest {

    /** Opens the main menu and moves its cursor to the row given. */
    private static RaceCanvas menuAt(int row) throws InterruptedException {
        Moto.getInstance().showRaceScreen();
        // Awaits the very screen Moto holds as raceScreen, not just any main menu.
        RaceCanvas menu = (RaceCanvas) Screens.await(Moto.raceScreen);
        for (int i = 0; i < row; i++) {
            // Each -2 moves down a row, wrapping from 4 to 0, counting from where the cursor
            // stood.
            menu.keyPressed(-2);
        }
        return menu;
    }

    /** Chooses the row, then the first bike and the briefing's OK, and returns the race. */
    private static RaceCanvas2 raceFrom(int row) throws InterruptedException {
        menuAt(row).keyPressed(-5);
        ((CarSelectCanvas) Screens.await(CarSelectCanvas.class)).keyPressed(-5);
        ((MenuCanvas) Screens.await(MenuCanvas.class)).keyPressed(-5);
        return (RaceCanvas2) Screens.await(RaceCanvas2.class);
    }

    @Test
    public void careerAndSingleRaceLeadThroughTheCarScreenToTheirRace() throws Exception {
        ConfigStore.getInstance().settings[7] = 0;
        ConfigStore.getInstance().settings[8] = 0;
        raceFrom(0);
        assertTrue(Moto.getInstance().showResult);
        assertEquals(1, Moto.getInstance().trackNumber);
        assertFalse(Moto.getInstance().altMode);
        raceFrom(1);
        assertFalse(Moto.getInstance().showResult);
        assertEquals(2, Moto.getInstance().trackNumber);
        assertTrue(Moto.getInstance().altMode);
    }

    @Test
    public void theSoundRowStopsAndStartsTheMenuMusic() throws Exception {
        RaceCanvas menu = menuAt(2);
        assertTrue(Moto.getInstance().musicEnabled);
        assertEquals(Player.STARTED, Moto.getInstance().player.getState());
        menu.keyPressed(-5);
        assertFalse(Moto.getInstance().musicEnabled);
        // Below STARTED lie the prefetched, realized, unrealized and closed states, so the check
        // passes whichever of them stopMusic leaves the player in.
        assertTrue(Moto.getInstance().player.getState() < Player.STARTED);
        menu.keyPressed(-4);
        assertTrue(Moto.getInstance().musicEnabled);
        assertEquals(Player.STARTED, Moto.getInstance().player.getState());
    }

    @Test
    public void theLanguageRowSwitchesAndSavesTheLanguageOfEveryScreen() throws Exception {
        RaceCanvas menu = menuAt(3);
        String english = menu.texts[2];
        // Right steps 0 to 1; the saved byte is read back by a new ConfigStore, which also
        // replaces the shared instance.
        menu.keyPressed(-4);
        assertEquals(1, Moto.getInstance().languageIndex);
        assertEquals(1, new ConfigStore().settings[13]);
        assertFalse(english.equals(menu.texts[2]));
        // Confirm also steps forward, to language 2, before two screens are built that load their
        // texts from it.
        menu.keyPressed(-5);
        CarSelectCanvas cars = new CarSelectCanvas();
        assertEquals(menu.texts[2], new RaceCanvas().texts[2]);
        assertEquals("Zpět", cars.lines[22]);
        // left steps back, from the first language round to the last
        menu.keyPressed(-3);
        menu.keyPressed(-3);
        menu.keyPressed(-3);
        // Three left presses go 2, 1, 0 and then 5, since adding 5 modulo 6 steps back one.
        assertEquals(5, Moto.getInstance().languageIndex);
        menu.keyPressed(-4);
        assertEquals(0, Moto.getInstance().languageIndex);
    }

    @Test
    public void zTheExitRowEndsTheMidlet() throws Exception {
        menuAt(4).keyPressed(-5);
        assertNull(Moto.getInstance());
    }
}
