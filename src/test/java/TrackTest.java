import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class TrackTest {
    private static final float[] RIVAL_RACE_HEADING = {180, -90, 0};

    /** Builds a career race on the track, as the briefing's OK does from the saved settings. */
    private static RaceCanvas2 race(int track, boolean rivalRace) {
        Moto.getInstance().showResult = true;
        Moto.getInstance().carIndex = 0;
        ConfigStore.getInstance().settings[7] = (byte) (track - 1);
        ConfigStore.getInstance().settings[8] = (byte) (rivalRace ? 1 : 0);
        return new RaceCanvas2();
    }

    private static void frame(RaceCanvas2 race, Graphics g) {
        try {
            race.paint(g);
        } catch (ArrayIndexOutOfBoundsException e) {
            // MicroEmulator's drawRGB does not clip, and the lens flare of track 1 can reach past
            // the screen; the frame's riding is done before that.
        }
    }

    /** The point of the road's middle that lies the given distance ahead of the bike. */
    private static float[] ahead(RaceCanvas2 race, double distance) {
        int t = race.trackIndex;
        int j = race.forwardTrack ? race.segment + 1 : race.segment;
        float[] p = new float[2];
        for (; j >= 0 && j < race.leftEdgeX[t].length; j += race.forwardTrack ? 1 : -1) {
            p[0] = (race.leftEdgeX[t][j] + race.rightEdgeX[t][j]) / 2f;
            p[1] = (race.leftEdgeY[t][j] + race.rightEdgeY[t][j]) / 2f;
            if (Math.hypot(p[0] - race.posX, p[1] - race.posY) >= distance) {
                break;
            }
        }
        return p;
    }

    private static double angle(double degrees) {
        return ((degrees % 360) + 540) % 360 - 180;
    }

    /**
     * Rides the race with the keys a player uses: throttle, steering toward the road's middle 40
     * units ahead (70 just before a ramp, since the bike flies straight until it lands), and the
     * brake before sharp bends. Returns the frames that hit an edge and the jumps.
     */
    private static int[] ride(RaceCanvas2 race) {
        Graphics g = Image.createImage(race.getWidth(), race.getHeight()).getGraphics();
        int walls = 0;
        int jumps = 0;
        for (int frames = 0; !race.raceFinished && frames < 10000; frames++) {
            boolean jumping = race.playerJumping;
            frame(race, g);
            walls += race.hitWall ? 1 : 0;
            jumps += race.playerJumping && !jumping ? 1 : 0;
            if (!race.raceRunning) {
                continue;
            }
            double ramp = 1e9;
            for (int i = 0; i < race.rampX.length; i++) {
                ramp = Math.min(ramp, Math.hypot(race.rampX[i] - race.posX, race.rampY[i] - race.posY));
            }
            float[] near = ahead(race, ramp < 18 + 5 * race.speed ? 70 : 40);
            float[] far = ahead(race, 100);
            double bend = angle(Math.toDegrees(Math.atan2(far[1] - near[1], far[0] - near[0])
                    - Math.atan2(near[1] - race.posY, near[0] - race.posX)));
            boolean slow = Math.abs(bend) > 30 && race.speed > 2.2f;
            if (slow && !race.braking) {
                race.keyPressed(-2);
            }
            if (!slow && !race.accelerating) {
                race.keyReleased(-2);
                race.keyPressed(-1);
            }
            // Released, the steering still turns the bike by about 1.8 times its angle.
            double error = angle(Math.toDegrees(Math.atan2(near[1] - race.posY, near[0] - race.posX))
                    - race.heading - 1.8 * race.steerAngle);
            boolean leftDown = !race.rightReleased;
            boolean rightDown = !race.leftReleased;
            boolean left = error > 3 && race.steerAngle > -1;
            boolean right = error < -3 && race.steerAngle < 1;
            if (leftDown && !left) {
                race.keyReleased(-3);
            }
            if (rightDown && !right) {
                race.keyReleased(-4);
            }
            if (left && !leftDown) {
                race.keyPressed(-3);
            }
            if (right && !rightDown) {
                race.keyPressed(-4);
            }
        }
        return new int[] {walls, jumps};
    }

    @Test
    public void eachTrackLoadsItsRoadAndTheRideAlongItsMiddleJumpsTheRampsToTheFinish() {
        for (int track = 1; track <= 3; track++) {
            RaceCanvas2 race = race(track, false);
            assertTrue(race.forwardTrack);
            assertEquals(1, race.segment);
            int[] ride = ride(race);
            assertTrue("track " + track, race.raceFinished);
            assertEquals("edges hit on track " + track, 0, ride[0]);
            assertTrue(ride[1] > 10);
        }
    }

    @Test
    public void theRivalRaceStartsAtTheFinishFacingBackAndTheRivalRacesToTheOtherEnd() {
        for (int track = 1; track <= 3; track++) {
            RaceCanvas2 race = race(track, true);
            assertFalse(race.forwardTrack);
            assertEquals(race.leftEdgeX[track - 1].length - 2, race.segment);
            assertEquals(0, angle(race.heading - RIVAL_RACE_HEADING[track - 1]), 0.01);
            float[] rival = new float[3];
            race.rivalGroup.getTranslation(rival);
            assertEquals(3.5, Math.hypot(rival[0] - race.posX, rival[1] - race.posY), 0.01);
            int[] ride = ride(race);
            assertTrue("track " + track, race.raceFinished);
            assertEquals("edges hit on track " + track, 0, ride[0]);
            // the rival alone, while the player stays at the start
            race = race(track, true);
            Graphics g = Image.createImage(race.getWidth(), race.getHeight()).getGraphics();
            for (int frames = 0; !race.rivalFinished && frames < 10000; frames++) {
                frame(race, g);
            }
            assertTrue("rival on track " + track, race.rivalFinished);
        }
    }
}
