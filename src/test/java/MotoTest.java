/*
 * Drives races through the pause menu and the career's finish: -6 toggles the pause, while -2, -3,
 * -4 and -5 move and confirm as in the menus. Tests put the bike or the rival at the finish by
 * writing positions directly, then poll every 20 ms, for up to 10 s, until the race reacts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MotoTest {

    /** Frames the race paints in half a second while paused; F1 pauses and resumes it. */
    private static int pace(RaceCanvas2 race) throws InterruptedException {
        race.keyPressed(-6);
        // pauseFrames counts the frames painted while paused, so its difference over 500 ms
        // measures how often the race's repaint task fires.
        int frames = race.pauseFrames;
        Thread.sleep(500);
        frames = race.pauseFrames - frames;
        race.keyPressed(-6);
        return frames;
    }

    /** Pauses the race and confirms the given row of the pause menu. */
    private static void choose(RaceCanvas2 race, int row) {
        race.keyPressed(-6);
        for (int i = 0; i < row; i++) {
            race.keyPressed(-2);
        }
        race.keyPressed(-5);
    }

    @Test
    public void exitInThePauseMenuBringsBackTheMainMenu() throws Exception {
        choose(Screens.startRace(false), 2);
        Screens.await(RaceCanvas.class);
        // gameScreen is expected to be null once the main menu is back.
        assertNull(Moto.gameScreen);
    }

    @Test
    public void restartBringsTheBriefingThenAFreshRaceAtTheSamePace() throws Exception {
        RaceCanvas2 first = Screens.startRace(false);
        int firstPace = pace(first);
        // Row 1 of the pause menu is restart, which opens the briefing again.
        choose(first, 1);
        ((MenuCanvas) Screens.await(MenuCanvas.class)).keyPressed(-5);
        RaceCanvas2 second = Screens.awaitRunning((RaceCanvas2) Screens.await(RaceCanvas2.class));
        assertNotSame(first, second);
        int secondPace = pace(second);
        // two repaint tasks would paint about twice as many frames
        assertTrue(firstPace + " frames, then " + secondPace, secondPace * 5 < firstPace * 8);
    }

    @Test
    public void finishingANormalCareerRaceLeadsToTheRivalRaceOfTheSameTrack() throws Exception {
        // A zeroed track and rival flag make track 1's normal race the next career race.
        ConfigStore.getInstance().settings[7] = 0;
        ConfigStore.getInstance().settings[8] = 0;
        RaceCanvas2 race = Screens.startRace(true);
        assertFalse(Moto.getInstance().altMode);
        // just before the finish of track 1
        race.posX = -184;
        race.posY = 2758;
        // Up to 500 waits of 20 ms, 10 s in all, for the race to see the finish.
        for (int i = 0; i < 500 && !race.raceFinished; i++) {
            Thread.sleep(20);
        }
        // Byte 8 at 1 means the next career race is the rival race of the same track.
        assertEquals(1, ConfigStore.getInstance().settings[8]);
        race.keyPressed(-5);
        ((MenuCanvas) Screens.await(MenuCanvas.class)).keyPressed(-5);
        RaceCanvas2 rivalRace = (RaceCanvas2) Screens.await(RaceCanvas2.class);
        assertNotSame(race, rivalRace);
        assertTrue(Moto.getInstance().altMode);
        assertEquals(1, Moto.getInstance().trackNumber);
        assertEquals(180, rivalRace.heading, 0.01);
    }

    @Test
    public void aRivalRaceLostToTheRivalKeepsTheSettingsAndIsRacedAgain() throws Exception {
        byte[] settings = ConfigStore.getInstance().settings;
        // Bike 2 locked, track 1, rival race next: a loss must leave these three bytes as they
        // are.
        settings[4] = 0;
        settings[7] = 0;
        settings[8] = 1;
        RaceCanvas2 race = Screens.startRace(true);
        assertTrue(Moto.getInstance().altMode);
        // the rival, then the player, at the finish of track 1's rival race
        race.rivalGroup.setTranslation(1, -2323, 0);
        for (int i = 0; i < 500 && !race.rivalFinished; i++) {
            Thread.sleep(20);
        }
        race.posX = 1;
        race.posY = -2323;
        // The loop stops once finishFrames is nonzero, as it is after the player's finish.
        for (int i = 0; i < 500 && race.finishFrames == 0; i++) {
            Thread.sleep(20);
        }
        assertFalse(race.playerWinning);
        assertEquals(0, settings[4]);
        assertEquals(0, settings[7]);
        assertEquals(1, settings[8]);
        race.keyPressed(-5);
        ((MenuCanvas) Screens.await(MenuCanvas.class)).keyPressed(-5);
        RaceCanvas2 again = (RaceCanvas2) Screens.await(RaceCanvas2.class);
        assertNotSame(race, again);
        assertTrue(Moto.getInstance().altMode);
        assertEquals(1, Moto.getInstance().trackNumber);
    }

    /** Whether the timer was cancelled: MicroEmulator's timer keeps that in a private field. */
    private static boolean cancelled(Timer timer) throws Exception {
        // getDeclaredField looks only at the timer's own class and throws NoSuchFieldException if
        // it has no such field.
        Field field = timer.getClass().getDeclaredField("cancelled");
        field.setAccessible(true);
        return field.getBoolean(timer);
    }

    /**
     * Each screen repaints on a timer of its own, and the timer of the screen left behind is
     * cancelled: its task, which repaints the dropped screen, would throw.
     */
    @Test
    public void eachScreenRepaintsOnATimerOfItsOwn() throws Exception {
        Moto.getInstance().showRaceScreen();
        // Moto.timer holds the timer of the screen shown last, so each one is read before the next
        // screen replaces it.
        Timer mainMenu = Moto.timer;
        ((RaceCanvas) Screens.await(Moto.raceScreen)).keyPressed(-5);
        CarSelectCanvas cars = (CarSelectCanvas) Screens.await(CarSelectCanvas.class);
        Timer carScreen = Moto.timer;
        assertNotSame(mainMenu, carScreen);
        cars.keyPressed(-5);
        ((MenuCanvas) Screens.await(MenuCanvas.class)).keyPressed(-5);
        Timer briefing = Moto.timer;
        RaceCanvas2 race = (RaceCanvas2) Screens.await(RaceCanvas2.class);
        assertNotSame(briefing, Moto.timer);
        Timer racing = Moto.timer;
        choose(Screens.awaitRunning(race), 2);
        Screens.await(RaceCanvas.class);
        assertNotSame(racing, Moto.timer);
        // By the time the main menu is back, all four timers left behind must be cancelled.
        assertTrue(cancelled(mainMenu) && cancelled(carScreen) && cancelled(briefing) && cancelled(racing));
    }

    @Test
    public void theF1KeyPausesAndTheVibrationRowSwitches() throws Exception {
        RaceCanvas2 race = Screens.startRace(false);
        race.keyPressed(-6);
        assertTrue(race.paused);
        // Three presses from the pause menu's first row reach row 3, the vibration row.
        for (int i = 0; i < 3; i++) {
            race.keyPressed(-2);
        }
        int vibration = Moto.getInstance().vibrationMode;
        race.keyPressed(-4);
        // vibrationMode flips between 0 and 1, so right from 0 gives 1 and left returns it.
        assertEquals(1 - vibration, Moto.getInstance().vibrationMode);
        race.keyPressed(-3);
        assertEquals(vibration, Moto.getInstance().vibrationMode);
        race.keyPressed(-6);
        assertFalse(race.paused);
        assertTrue(race.raceRunning);
    }
}
