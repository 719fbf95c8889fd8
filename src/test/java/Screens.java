import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Helpers for tests that drive the running game: the current screen, waits, key presses. */
final class Screens {

    static Displayable current() {
        return Display.getDisplay(Moto.getInstance()).getCurrent();
    }

    /**
     * Waits up to 15 s for a screen to be current, and returns it: a screen of the given class, or
     * the given screen itself. Display.setCurrent takes effect later, not at once.
     */
    static Displayable await(Object screen) throws InterruptedException {
        for (int i = 0; i < 750 && !shown(screen); i++) {
            Thread.sleep(20);
        }
        if (!shown(screen)) {
            throw new AssertionError("expected " + screen + " but was " + current());
        }
        return current();
    }

    private static boolean shown(Object screen) {
        return screen instanceof Class ? ((Class) screen).isInstance(current()) : screen == current();
    }

    /**
     * Opens the briefing of the race kind given, as a race's restart does (so a race left running
     * stops painting), confirms it, and waits until the race runs.
     */
    static RaceCanvas2 startRace(boolean career) throws InterruptedException {
        Moto.getInstance().showResult = career;
        Moto.getInstance().restartRace();
        ((MenuCanvas) await(MenuCanvas.class)).keyPressed(-5);
        return awaitRunning((RaceCanvas2) await(RaceCanvas2.class));
    }

    /** Waits up to 15 s for the race's start lights to end, and returns the race. */
    static RaceCanvas2 awaitRunning(RaceCanvas2 race) throws InterruptedException {
        for (int i = 0; i < 750 && !race.raceRunning; i++) {
            Thread.sleep(20);
        }
        return race;
    }
}
