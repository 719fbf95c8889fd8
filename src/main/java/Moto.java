/*
 * A MIDlet that owns the app's screens and one shared Timer, which repaints whichever screen is
 * current. Each show method cancels the timer, drops the screens being left, makes a new canvas
 * current and schedules a new repaint task. The period is 40 ms, or 10 ms for the race started by
 * resumeRace. Screens reach the MIDlet and its shared state, such as carIndex, difficulty,
 * progress and the language, through the static instance set in the constructor. startApp opens
 * the splash screen and loads the music.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Moto extends MIDlet {

    /**
     * Set by the constructor and set back to null by exitApp. Screens calling getInstance outside
     * that span get null.
     */
    static Moto instance = null;

    static SplashCanvas splashScreen = null;
    static MenuCanvas menuScreen = null;
    static RaceCanvas2 gameScreen = null;
    static RaceCanvas raceScreen = null;
    static CarSelectCanvas carScreen = null;

    public VolumeControl volumeControl;
    public Player player;

    boolean paused = false;
    public boolean musicEnabled = true;
    int vibrationMode;
    boolean showFps, scrollBackground;

    String[] colorNames = new String[3];

    // create the shared settings store before anything reads it
    static {
        new ConfigStore();
    }

    /**
     * A cancelled Timer cannot accept new tasks, so every screen switch replaces it with a new
     * one.
     */
    static Timer timer = new Timer();

    String[] languageCodes = new String[6];
    int languageIndex;

    String[] carNames = new String[3];
    int carIndex;
    int progress;
    int trackNumber;
    int difficulty;
    int volume;
    int counter;
    boolean flagU, gameStarted, flagW, flagX, flagY;
    boolean altMode;
    boolean showResult, stopMusicOnExit, flagC, flagD, ready;

    public final void openUrl(String urlText) {
        try {
            // exitApp runs after the request whether or not platformRequest throws.
            platformRequest(urlText);
        } catch (ConnectionNotFoundException e) {
            System.out.println("ZHOPA");
        }
        exitApp();
    }

    public static Moto getInstance() {
        return instance;
    }

    /**
     * Builds the race screen without showing it or touching the timer. gameStarted is the signal
     * MenuCanvas waits for before it calls resumeRace.
     */
    public final void createGameScreen() {
        raceScreen = null;
        carScreen = null;
        gameScreen = null;
        gameScreen = new RaceCanvas2();
        gameStarted = true;
    }

    public final void showCarScreen() {
        // The timer of the screen left behind is cancelled, and a tick of it already under way
        // skips the dropped screen; the new screen repaints on a new timer, as in showMenu.
        timer.cancel();
        gameScreen = null;
        raceScreen = null;
        carScreen = new CarSelectCanvas();
        Display.getDisplay(this).setCurrent(carScreen);
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public final void run() {
                if (carScreen != null) {
                    carScreen.repaint();
                }
            }
        }, 0L, 40L);
    }

    public final void showRaceScreen() {
        timer.cancel();
        gameScreen = null;
        carScreen = null;
        raceScreen = new RaceCanvas();
        Display.getDisplay(this).setCurrent(raceScreen);
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public final void run() {
                if (raceScreen != null) {
                    raceScreen.repaint();
                }
            }
        }, 0L, 40L);
        // Progress is reset only after the new screen and its timer are in place.
        progress = 0;
    }

    /**
     * Cancels the shared timer and replaces it with a new one, then schedules the menu repaint
     * every 40 ms.
     */
    public final void showMenu() {
        timer.cancel();
        timer = null;
        carScreen = null;
        raceScreen = null;
        menuScreen = new MenuCanvas();
        Display.getDisplay(this).setCurrent(menuScreen);
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public final void run() {
                if (menuScreen != null) {
                    menuScreen.repaint();
                }
            }
        }, 0L, 40L);
    }

    /**
     * Stopping and then deallocating releases the player's resources, so startMusic realizes and
     * prefetches it again before starting.
     */
    public final void stopMusic() {
        try {
            this.player.stop();
            this.player.deallocate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startMusic() {
        try {
            this.player.realize();
            this.player.prefetch();
            this.volumeControl = (VolumeControl)player.getControl("VolumeControl");
            // The VolumeControl level runs from 0 to 100, and the constructor's default is 60.
            this.volumeControl.setLevel(volume);

            // A loop count of -1 makes the player repeat indefinitely.
            this.player.setLoopCount(-1);
            this.player.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void loadMenuMusic() {
        try {
            // Stores the menu player used by startMusic and stopMusic. If creation fails, player
            // keeps its previous value.
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/res/menu.mid"), "audio/midi");
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    final void loadGameMusic() {
        try {
            InputStream in = this.getClass().getResourceAsStream("/res/ingame.mid");
            Manager.createPlayer(in, "audio/midi");
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    public final void showSplash() {
        timer.cancel();
        splashScreen = new SplashCanvas();
        Display.getDisplay(this).setCurrent(splashScreen);
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public final void run() {
                // Unlike the other repaint tasks, this one has no null check. splashScreen is set
                // just before the timer is scheduled.
                splashScreen.repaint();
            }
        }, 0L, 40L);
    }

    public Moto() {
        difficulty = 1;
        volume = 60;
        counter = 0;
        flagU = false;
        gameStarted = false;
        flagW = false;
        flagX = false;
        flagY = true;
        altMode = false;
        showResult = false;
        stopMusicOnExit = false;
        flagC = false;
        flagD = false;
        ready = false;
        showFps = false;
        scrollBackground = true;
        colorNames[0] = "2008 YZ450F 128 blue";
        colorNames[1] = "red";
        colorNames[2] = "white";
        languageCodes[0] = "eng";
        languageCodes[1] = "rus";
        languageCodes[2] = "cz";
        languageCodes[3] = "grm";
        languageCodes[4] = "esp";
        languageCodes[5] = "pl";
        languageIndex = 1;
        carNames[0] = "2008 YZ450F 128 blue";
        carNames[1] = "red";
        carNames[2] = "white";
        carIndex = 0;
        instance = this;
        ready = true;
        // The defaults above are replaced by ConfigStore settings 13 and 8. This depends on the
        // static block having created the store.
        languageIndex = ConfigStore.getInstance().settings[13];
        difficulty = ConfigStore.getInstance().settings[8];
    }

    public final void pauseApp() {
    }

    public final void startApp() {
        showSplash();
        loadMenuMusic();
        loadGameMusic();
    }

    public final void resumeRace() {
        timer.cancel();
        gameStarted = false;
        menuScreen = null;
        // Shows the screen that createGameScreen built, and repaints it every 10 ms instead of
        // every 40.
        Display.getDisplay(this).setCurrent(gameScreen);
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public final void run() {
                if (gameScreen != null) {
                    gameScreen.repaint();
                }
            }
        }, 0L, 10L);
        progress = 0;
        if (stopMusicOnExit) {
            stopMusic();
        }
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void exitToMenu() {
        showRaceScreen();
    }

    /**
     * Goes back through the briefing, whose OK builds a new race from the saved settings. The
     * race screen is dropped, and showMenu cancels its repaint timer, before the new race starts.
     */
    public final void restartRace() {
        gameScreen = null;
        showMenu();
    }

    public final void nextTrack() {
        restartRace();
    }

    public static void exitApp() {
        // instance is cleared after notifyDestroyed, so later getInstance calls return null.
        gameScreen = null;
        System.gc();
        instance.notifyDestroyed();
        instance = null;
    }
}
