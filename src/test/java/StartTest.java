/*
 * Checks the start: the splash shows first, then one main menu stays current for half a second and
 * is the same screen Moto keeps as raceScreen.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartTest {

    @Test
    public void theGameOpensWithTheSplashThenShowsTheMainMenuOnce() throws Exception {
        assertTrue(Screens.current() instanceof SplashCanvas);
        RaceCanvas menu = (RaceCanvas) Screens.await(RaceCanvas.class);
        Thread.sleep(500);
        assertSame(menu, Screens.current());
        assertSame(menu, Moto.raceScreen);
    }
}
