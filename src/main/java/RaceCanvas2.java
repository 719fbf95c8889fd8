/*
 * Runs one motorbike race on an M3G scene: loadResources loads the models and textures, reads the
 * track's edge, AI-path and sign tables from a text resource, and places the player, camera, rival
 * and traffic car. After that, each paint call runs a whole frame: ramp jumps, finish checks,
 * tracking the current road segment, rival AI and collisions, wall response, steering and camera
 * follow. It then renders the world and draws the HUD, pause menu and finish panel on top.
 * keyPressed and keyReleased only set flags and menu cursors that the next paint reads. Shared
 * state lives in fields: posX/posY/heading for the player, segment/nextSegment/prevSegment with
 * edgeX/edgeY for the walls, and aiIndex/aiNext/aiPrev for the rival.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * All race state sits in package-private fields that paint and the key handlers read and write on
 * the same object. The 3D view is always rendered into a fixed 176 by 208 viewport, whatever the
 * real canvas size.
 */
public final class RaceCanvas2 extends Canvas {
    /**
     * Child of rivalGroup holding the rival's bike and rider meshes; updateJump pitches and lifts
     * this inner group, so jumps add to the path-following transform that paint keeps on
     * rivalGroup.
     */
    Group rivalBikeGroup = new Group();
    /**
     * Set by paint when the rival comes near a ramp, and cleared by updateJump on landing.
     */
    boolean rivalJumping;
    /**
     * Distance covered on the current ramp jump; updateJump adds the rival's speed each frame and
     * stops rising once it reaches 16.
     */
    float rivalJumpProgress;
    /**
     * Height gained so far, in rivalBikeGroup's parent units; updateJump uses a non-positive
     * height after progress 16 as the landing test.
     */
    float rivalJumpHeight;
    /**
     * Vertical step for the descending part of the jump; it starts equal to the take-off rise and
     * shrinks by 1 each frame.
     */
    float rivalJumpStep;
    /**
     * Ramp angle picked from rampAngles when the jump starts; updateJump knows only 30, 40, 50 and
     * 60.
     */
    int rivalRampAngle;
    /**
     * Axis-angle orientation (angle, x, y, z) saved by updateJump at take-off and written back on
     * landing, so any tilt left from the jump is removed exactly.
     */
    float[] rivalJumpOrientation = new float[4];
    /**
     * Points to one of the three track ramp tables, chosen in loadResources by track number. A
     * bike counts as on a ramp when its squared distance to (rampX[i], rampY[i]) is below 330,
     * about 18 units.
     */
    int[] rampX;
    int[] rampY;
    int[] rampAngles;
    /**
     * Track 1 ramp positions; track1RampX, track1RampY and track1RampAngles are parallel arrays of
     * 22 entries, and index i in all three describes one ramp.
     */
    int[] track1RampX = {0, 0, 0, -77, -20, 146, 343, 382, 308, 219, 138, 63, 89, 17, -111, -55, 45, -130, -219, -488,
            -376, -265};
    int[] track1RampY = {-2293, -2233, -2091, -1912, -1701, -1685, -1521, -1162, -620, -593, -569, -544, -176, 12, 294,
            378, 532, 1152, 1831, 2760, 2761, 2758};
    /**
     * Track 1 uses only the 30 and 50 degree rows of updateJump's table.
     */
    int[] track1RampAngles = {30, 30, 50, 30, 30, 50, 30, 30, 50, 50, 30, 30, 30, 30, 50, 30, 30, 50, 50, 50, 30, 30};
    /**
     * Track 2 ramp X coordinates; with track2RampY and track2RampAngles these form 39 parallel
     * entries.
     */
    int[] track2RampX = {-1109, -1109, -1109, -1109, -1010, -940, -845, -846, -846, -847, -941, -951, -827, -660, -568,
            -502, -294, -294, -182, -111, -42, 100, 171, 305, 451, 642, 775, 989, 1237, 1308, 1377, 1678, 1678, 1807,
            1878, 2196, 2196, 2196, 2196};
    int[] track2RampY = {-2081, -2012, -1941, -1873, -1776, -1776, -1681, -1611, -1541, -1412, -1315, -914, -902, -721,
            -415, -404, -181, -112, -7, -7, -8, 23, 59, 185, 262, 275, 247, 407, 583, 584, 584, 618, 687, 794, 795,
            978, 1048, 1098, 1148};
    /**
     * Track 2 uses the 40 and 60 degree rows of updateJump's table.
     */
    int[] track2RampAngles = {40, 40, 60, 40, 40, 60, 40, 60, 60, 40, 40, 40, 60, 40, 60, 40, 40, 60, 40, 60, 40, 60,
            40, 40, 60, 40, 60, 40, 40, 60, 40, 40, 40, 60, 60, 40, 60, 40, 40};
    /**
     * Track 3 ramp X coordinates; with track3RampY and track3RampAngles these form 46 parallel
     * entries, and the angles are 30 or 60.
     */
    int[] track3RampX = {-450, -357, -365, -507, -578, -648, -899, -913, -924, -924, -911, -904, -897, -888, -698,
            -648, -598, -363, -208, -72, -158, -113, 14, 89, 225, 296, 366, 504, 523, 447, 399, 347, 422, 491, 561, 709,
            709, 740, 740, 737, 732, 505, 506, 352, 200, 214};
    int[] track3RampY = {-2268, -2168, -2058, -1940, -1940, -1940, -1803, -1733, -1608, -1539, -1357, -1218, -1159,
            -1090, -967, -968, -967, -725, -617, -498, -119, -73, 15, 134, 335, 336, 336, 409, 456, 643, 694, 841, 1067,
            1067, 1067, 1211, 1281, 1470, 1540, 1668, 1737, 2091, 2161, 2306, 2440, 2509};
    int[] track3RampAngles = {30, 60, 30, 30, 60, 30, 60, 30, 30, 60, 30, 30, 60, 30, 30, 30, 60, 30, 60, 30, 30, 60,
            30, 60, 60, 30, 30, 30, 30, 60, 30, 30, 30, 60, 30, 30, 60, 30, 30, 60, 30, 30, 60, 30, 60, 30};
    /**
     * Player counterpart of rivalJumping; while it is set, keyPressed ignores steering and
     * braking.
     */
    boolean playerJumping;
    /**
     * Ramp angle for the player's current jump.
     */
    int playerRampAngle;
    /**
     * Player jump progress, fed to updateJump and stored back each frame.
     */
    float playerJumpProgress;
    /**
     * Rider mesh taken from the bike model; it sits beside playerBikeMesh in playerBodyGroup, so
     * it leans with the bike.
     */
    Mesh playerRiderMesh;
    /**
     * Offset copies of the AI path, built only for track indices 1 and 2 in loadResources.
     */
    int[][] laneX;
    int[][] laneY;
    int[][] laneTurns;
    float[] playerJumpOrientation = new float[4];
    /**
     * Minimum time in milliseconds between two counted crashes. A crash adds to crashCount only if
     * more than this much time has passed since lastCrashTime, so the default of 1000000 needs
     * over 1000 seconds between counts.
     */
    int crashInterval = 1000000;
    /**
     * Descent step for the player's jump; see rivalJumpStep.
     */
    float playerJumpStep;
    /**
     * Player jump height; paint lifts the camera by 0.02 times this value.
     */
    float playerJumpHeight;
    /**
     * Middle node of the player hierarchy, between playerGroup and playerBodyGroup; updateJump
     * pitches it, so jump tilt and steering lean act on different nodes.
     */
    Group playerTiltGroup = new Group();
    /**
     * Frames left in which paint keeps applying steerAngle after a steering key is released;
     * keyReleased sets it to steerReleaseFrames and paint counts it down.
     */
    int steerRelease;
    /**
     * Length of that steering tail, 10 frames.
     */
    int steerReleaseFrames;
    /**
     * Starts true and is cleared the first time the rival enters the finish radius, so it tells
     * whether the player finished first.
     */
    boolean playerWinning;
    /**
     * Cleared on the rival's second arrival inside the finish radius.
     */
    boolean rivalLapPending;
    /**
     * Fifteen 7-pixel-wide glyphs cut from font_1.png; the HUD indexes them directly with
     * lapNumber or crashCount.
     */
    Image[] fontImages;
    /**
     * Seven 12-pixel-wide gear glyphs cut from speed_g.png.
     */
    Image[] gearImages;
    /**
     * Digit glyphs 0 to 9 cut from speed_c.png with the widths in speedDigitWidths.
     */
    Image[] speedDigitImages;
    Image redLight;
    Image greenLight;
    /**
     * Pixel width of each digit glyph in the speed_c.png strip, in digit order.
     */
    int[] speedDigitWidths;
    /**
     * Per-gear speed offsets used by the rpm formula in paint, indexed by gear - 1.
     */
    float[] gearBaseSpeeds;
    /**
     * Per-gear multipliers for the same rpm formula, indexed by gear - 1.
     */
    float[] gearRpmFactors;
    /**
     * Vertical shift applied to the pause and finish panels.
     */
    int menuOffsetY;
    /**
     * Toggled between 0 and 1 by the up and down keys once the race is finished.
     */
    int finishSelection;
    /**
     * Filled in loadResources by getTransform; resetRival copies it back into rivalGroup before
     * placing the rival.
     */
    Transform rivalStartTransform;
    /**
     * Crashes counted so far. The alt-mode HUD draws fontImages[crashCount], so it must stay below
     * 15.
     */
    int crashCount;
    /**
     * Crash count at which the player is disqualified; loadResources sets it to 10 in alt mode and
     * leaves it 0 otherwise.
     */
    int maxCrashes;
    /**
     * Time of the last counted crash, in milliseconds cut to int.
     */
    int lastCrashTime;
    /**
     * Side-slip multiplier used by the drift formula at speeds above 12; loadResources ends by
     * setting it to 1.
     */
    float grip;
    Mesh rivalBikeMesh;
    Mesh landmarkMesh;
    Mesh playerShadow;
    Mesh rivalShadow;
    /**
     * When set, the camera sits on the bike (cameraDistance 0); the finish sequence clears it.
     */
    boolean firstPersonView;
    /**
     * Set when crashCount reaches maxCrashes; it switches the pause panel to its disqualified
     * layout and blocks the pause key.
     */
    boolean disqualified;
    /**
     * Off-screen 160x110 image whose pixels, read into menuPixels, become the translucent panel
     * behind the pause and finish text.
     */
    Image menuBackground;
    int pauseFrames;
    /**
     * Scene that is rendered. The constructor's World is replaced by the track file's World in
     * loadResources.
     */
    World world;
    /**
     * Intro camera angle in degrees; paint grows it by a tenth of itself on each of the 30 intro
     * frames.
     */
    float introAngle;
    /**
     * Running total of every yaw applied to the camera, in degrees; the lens flare on the first
     * track reads its cosine and sine.
     */
    float cameraYaw;
    /**
     * Extra yaw added to heading in every camera placement; the reverse-turn in keyPressed
     * subtracts 180 so the camera stays behind the turned bike.
     */
    float cameraYawOffset;
    /**
     * Cosine of the dot product between the move direction and the heading saved at the key press,
     * clamped at 0; it weights the drift term.
     */
    float driftFactor;
    /**
     * Grows by 0.4 in the two roll-slide branches of the steering code.
     */
    float slideAmount;
    /**
     * Length of the combined forward and drift vector, used to scale that vector back to speed.
     */
    float driftLength;
    /**
     * Lean of playerBodyGroup about its X axis, in degrees; steering adds 4 per frame while its
     * size is below 44, and release removes 5 per frame.
     */
    float leanAngle;
    /**
     * Unit heading captured when a steering key goes down; keyReleased resets it to zero.
     */
    float steerDirX;
    /**
     * Y part of that captured heading.
     */
    float steerDirY;
    /**
     * Roll of playerBodyGroup about its Z axis, in degrees; paint unwinds it by 1 per frame once
     * both steering keys are up.
     */
    float rollAngle;
    /**
     * Animation counter that cycles 0, 1, 2, 3 while speed is not zero.
     */
    int wheelFrame;
    /**
     * Race time in milliseconds, excluding paused time.
     */
    int raceTime;
    /**
     * Lap shown on the HUD as fontImages[lapNumber]; a value of 1 makes the finish set bestLapTime
     * directly.
     */
    int lapNumber;
    /**
     * Best lap in milliseconds.
     */
    int bestLapTime;
    /**
     * Race time at which the current lap began.
     */
    int lapStartTime;
    /**
     * Duration of the lap just finished, in milliseconds.
     */
    int lastLapTime;
    /**
     * Frames per second, from the time since the previous paint.
     */
    int fps;
    /**
     * Cursor row in the pause menu: 0 resume, 1 restart, 2 exit, 3 vibration toggle, as handled in
     * keyPressed.
     */
    int menuSelection;
    /**
     * Wall-clock time read at the start of the HUD timer update.
     */
    int currentTime;
    /**
     * Total milliseconds spent paused; subtracting it from the elapsed time keeps raceTime running
     * only while racing.
     */
    int pausedTime;
    /**
     * Time at which the current pause began.
     */
    int pauseStartTime;
    /**
     * Time of the last resume; the gap from pauseStartTime is added to pausedTime.
     */
    int resumeTime;
    private Graphics3D g3d;
    /**
     * Ambient light created in the constructor after loadResources, so it is added to the track
     * world.
     */
    private Light light;
    /**
     * Screen X of the sun flare's centre.
     */
    int flareX;
    /**
     * Screen Y of the sun flare, fixed at 40.
     */
    int flareY;
    /**
     * Focal distance in pixels that turns the camera's yaw into the sun's horizontal screen
     * offset.
     */
    int flareDistance;
    /**
     * Horizontal pixel offset of the sun from the screen centre.
     */
    float flareOffset;
    /**
     * Length in pixels of the line along which the three secondary flare sprites are spaced.
     */
    float flareLength;
    /**
     * Cosine of cameraYaw; the flare is drawn only while it lies between 0.7 and 1.
     */
    float sunCos;
    /**
     * Slope of the line from the sun toward the screen centre.
     */
    float flareSlope;
    /**
     * Unit direction of that line; X part.
     */
    float flareDirX;
    /**
     * Y part of the flare direction.
     */
    float flareDirY;
    /**
     * True when the sine of cameraYaw is positive, which puts the sun right of the centre.
     */
    boolean sunOnRight;
    /**
     * M3G background whose crop window scrollBackground moves sideways as the camera turns.
     */
    private Background background;
    /**
     * Single camera for race, intro and finish views; it is oriented 90 degrees about X, so each
     * postRotate about its local Y turns it about the world's vertical Z axis.
     */
    private Camera camera;
    /**
     * Rises by 2 per frame while boosting and caps the boost at 42; it drains by 2 every fifth
     * frame.
     */
    int boostLevel;
    /**
     * Counts 0 to 4 to pace that drain.
     */
    int boostTimer;
    /**
     * Time at the end of the previous paint, used for the fps figure.
     */
    int lastFrameTime;
    /**
     * Time the green light came on.
     */
    int raceStartTime;
    /**
     * Counter that cycles 0, 1, 2 while offRoad is set.
     */
    int brakeFrame;
    /**
     * Gear from 1 up, derived from speed each frame and used to index the gear tables.
     */
    int gear;
    /**
     * Initialised to 300.
     */
    int minRpm;
    /**
     * Initialised to 6.
     */
    int gearCount;
    /**
     * Engine revs computed each frame from speed and gear; the speedometer needle angle comes from
     * it.
     */
    int rpm;
    /**
     * Player speed in world units per frame; the HUD shows speed * 40.
     */
    float speed;
    /**
     * Unit vector of heading + steerAngle, recomputed each frame before the probe step. Free roam
     * overwrites it with the position.
     */
    double moveDirX;
    /**
     * Y part of the steered move direction.
     */
    double moveDirY;
    /**
     * Unit vector of heading alone, used in the direction, wall and collision tests.
     */
    double headingX;
    /**
     * Y part of the heading vector.
     */
    double headingY;
    /**
     * Base acceleration that accelerationFor scales down as speed nears maxSpeed.
     */
    float acceleration;
    /**
     * Speed added per frame while accelerating; accelerationFor recomputes it every driving frame.
     */
    float accelerationStep;
    /**
     * Top speed set by carIndex in loadResources: 4, 5 or 6.
     */
    float maxSpeed;
    /**
     * Player position in world units; the ground plane is X-Y, and Z is height.
     */
    float posX;
    float posY;
    /**
     * Camera height for the race; the player group sits bikeHeightOffset below it.
     */
    float posZ;
    /**
     * Player facing in degrees, measured from +X toward +Y.
     */
    float heading;
    /**
     * +1 or -1 depending on which steering key was last pressed; it picks the direction in which
     * steerAngle grows and the bike leans.
     */
    float steerSign;
    /**
     * Degrees added to heading on each steered frame. It grows while a key is held, up to about
     * 9.5 at speed, and decays after release.
     */
    float steerAngle;
    /**
     * Degrees by which the camera trails the bike's heading; each camera placement uses heading +
     * cameraYawOffset - cameraLag, and the release code feeds it back into camera yaw in steps.
     */
    float cameraLag;
    /**
     * Distance from bike to camera, recomputed each frame from speed, or set to 0 in first-person
     * view.
     */
    float cameraDistance;
    /**
     * Added to the base camera distance; starts at 0.
     */
    float cameraHeight;
    /**
     * Vertical gap between the camera height posZ and the bike group, 2.05 units.
     */
    float bikeHeightOffset;
    /**
     * Cosine of the needle's drawing angle.
     */
    float needleCos;
    /**
     * Sine of the needle's drawing angle.
     */
    float needleSin;
    /**
     * Needle angle in degrees, from rpm.
     */
    float needleAngle;
    /**
     * Camera translation read right after loadResources sets its orientation; each start position
     * is an offset from it.
     */
    float[] cameraStart;
    /**
     * When set, the two steering keys swap roles and the up key brakes, as handled in keyPressed
     * and keyReleased.
     */
    boolean reversing;
    /**
     * Set when the rival enters the finish radius; it stops the rival's path following.
     */
    boolean rivalFinished;
    /**
     * Mirrors !paused at the start of the driving block.
     */
    boolean driving;
    /**
     * Switches paint to a separate movement model that drives freeRoamMesh.
     */
    boolean freeRoam;
    /**
     * False while its steering key is held; paint steers whenever either flag is false.
     */
    boolean leftReleased;
    /**
     * Partner flag of leftReleased for the other steering key.
     */
    boolean rightReleased;
    /**
     * While set and boostLevel is at most 42, paint adds twice accelerationStep per frame.
     */
    boolean boostActive;
    /**
     * True until the first paint stores the start orientation and clears the screen.
     */
    boolean firstFrame;
    /**
     * Brake input; paint also forces it on after the finish so the bike slows down.
     */
    boolean braking;
    /**
     * Throttle input set by the up key.
     */
    boolean accelerating;
    /**
     * While set, it cycles brakeFrame and cuts speed harder in a rival collision.
     */
    boolean offRoad;
    /**
     * Cleared when the player first accelerates.
     */
    boolean canStart;
    /**
     * Set by a wall hit and cleared again at the start of the driving block.
     */
    boolean collided;
    /**
     * Marks that the steering key was pressed while steerAngle already pointed its way; used to
     * lock the camera when steering reverses.
     */
    boolean steeringStarted;
    /**
     * While set, the camera does not follow the steering angle.
     */
    boolean cameraLocked;
    /**
     * Model file world holding the player's bike; its bike and rider meshes are detached and moved
     * into playerBodyGroup.
     */
    World bikeWorld;
    /**
     * Mesh moved by the free-roam branch of paint.
     */
    Mesh freeRoamMesh;
    /**
     * Player bike body mesh, re-textured with the selected colour.
     */
    Mesh playerBikeMesh;
    /**
     * Hundreds, tens and units of the displayed speed.
     */
    int[] speedDigits;
    /**
     * Holder for the background image while it is built; slot 0 is cleared again once the
     * Background has it.
     */
    Image2D[] backgroundImages;
    /**
     * 128x96 image that becomes the M3G background image.
     */
    Image backgroundCanvas;
    /**
     * Track preview image drawn into the background buffers.
     */
    Image trackPreview;
    /**
     * 128x96 scratch image the preview is drawn into first.
     */
    Image backgroundBuffer;
    /**
     * Speedometer dial; its pixels are copied into speedometerPixels with alpha lowered.
     */
    Image speedometerImage;
    /**
     * Reused to load each of the four flare sprites.
     */
    Image flareImage;
    Image leftArrow;
    Image rightArrow;
    /**
     * Drawn centred at the top while wrongWay is set.
     */
    Image wrongWayImage;
    Graphics menuGraphics;
    Graphics bufferGraphics;
    Graphics canvasGraphics;
    /**
     * Outermost player node: it carries position, heading turns and the 0.035 scale, and holds
     * playerTiltGroup and the shadow.
     */
    Group playerGroup;
    /**
     * Innermost player node with the bike and rider; steering lean and roll rotate it.
     */
    Group playerBodyGroup;
    /**
     * Rival root node carrying AI position and heading, with rivalBikeGroup and the rival's
     * shadow.
     */
    Group rivalGroup;
    /**
     * Holds the traffic car mesh at scale 0.07.
     */
    Group trafficGroup;
    /**
     * Localised strings, one per line of the language file; at most 50 are loaded into 100 slots.
     */
    String[] texts;
    /**
     * Race time split into mm, ss and hundredths-tens digits.
     */
    int[] timeDigits;
    /**
     * Best lap split the same way.
     */
    int[] bestLapDigits;
    /**
     * Race time digits for the HUD; slots 2 and 5 are set to 113 but are not drawn, since paint
     * draws separator glyphs there.
     */
    int[] timeDisplay;
    /**
     * Current lap time split the same way.
     */
    int[] lapDigits;
    /**
     * Frame rate digits, each offset by 100 when set.
     */
    int[] fpsDigits;
    /**
     * Speedometer ARGB pixels with the alpha byte ANDed with 0xEE, drawn with drawRGB alpha
     * processing.
     */
    int[] speedometerPixels;
    /**
     * Flare sprite pixels, 45x45 each; the first keeps alpha at most 0xEE and the other three at
     * most 0xAA.
     */
    int[] flarePixels1;
    int[] flarePixels2;
    int[] flarePixels3;
    int[] flarePixels4;
    /**
     * ARGB panel pixels, all 0x99000000: black at alpha 0x99.
     */
    int[] menuPixels;
    /**
     * Left road edge points per track index; only the slot of the loaded track is allocated. Index
     * i of left and right edges forms the crossing line that closes segment i - 1 and opens
     * segment i.
     */
    int[][] leftEdgeX;
    int[][] leftEdgeY;
    /**
     * Right road edge points, parallel to the left edge arrays and of the same length.
     */
    int[][] rightEdgeX;
    int[][] rightEdgeY;
    /**
     * Rival path points per track index.
     */
    int[][] aiPathX;
    int[][] aiPathY;
    /**
     * Turn marker per AI path point: 0 means drive straight to it; any other value starts a turn
     * there, and paint overwrites that entry with the turn's frame count.
     */
    int[][] aiPathTurns;
    /**
     * Road sign positions per track index, with signDirections giving each sign's turn side by its
     * sign.
     */
    int[][] signX;
    int[][] signY;
    int[][] signDirections;
    /**
     * Index of the current segment: the quad between edge points segment and nextSegment in which
     * the bike should be. It wraps at the array ends.
     */
    int segment;
    /**
     * Closest right edge point found in loadResources.
     */
    int nearestRightSegment;
    /**
     * Closest left edge point found in loadResources.
     */
    int nearestLeftSegment;
    /**
     * Squared distance to that left point; paint resets it to 1000 each frame.
     */
    int nearestLeftDistance;
    int nearestRightDistance;
    /**
     * Frames since the finish; frame 0 runs the one-time finish actions and the parity makes the
     * panel colour alternate.
     */
    int finishFrames;
    /**
     * Left edge of the background crop; scrollBackground keeps it between 2 and 122 once it has
     * moved.
     */
    int backgroundOffset;
    /**
     * trackNumber - 1, the slot used in every per-track array.
     */
    int trackIndex;
    /**
     * Orbit angle for the finish camera, lowered by 6 per frame.
     */
    int finishCameraAngle;
    /**
     * Pre-start rev level, 0 to about 8000, raised by 700 per frame while revving.
     */
    int engineRevs;
    /**
     * Current wall segments relative to the player, cut to int: row 0 is the wall that must lie
     * left of the bike, row 1 the one to its right, and each row holds a start and end point. When
     * the bike runs against the edge order, rows and point order are swapped so the side tests in
     * paint keep the same signs.
     */
    int[][] edgeX;
    int[][] edgeY;
    /**
     * Neighbour indices of segment with wrap-around: 0 gets prevSegment length - 1, and the last
     * index gets nextSegment 0.
     */
    int nextSegment;
    int prevSegment;
    /**
     * AI path point the rival last reached.
     */
    int aiIndex;
    /**
     * Next AI point when driving in array order.
     */
    int aiNext;
    /**
     * End point, two steps ahead, of the turn in progress.
     */
    int aiTurnEnd;
    /**
     * Next AI point when driving against array order.
     */
    int aiPrev;
    /**
     * Turn end point two steps back, for reverse-order turns.
     */
    int aiTurnEndBack;
    /**
     * Integer distance to the AI target or turn chord.
     */
    int aiDistance;
    /**
     * Frames since the start lights began; the race starts at 100.
     */
    int countdown;
    /**
     * Current frame within a rival turn, from 1 to the count stored in aiPathTurns.
     */
    int aiTurnStep;
    /**
     * Current road sign; advanced or stepped back when the bike comes within about 49.5 units of
     * the next sign.
     */
    int signIndex;
    int nextSign;
    int prevSign;
    /**
     * Negated cross product for the left wall; non-negative means the bike is on the inside of it.
     */
    int leftSide;
    /**
     * Cross product for the right wall; non-negative means the bike is on the inside of it.
     */
    int rightSide;
    /**
     * Set by the up key before the start to raise engineRevs.
     */
    boolean revving;
    /**
     * True while the pause panel is shown; paint then holds speed at zero.
     */
    boolean paused;
    boolean lapFinished;
    boolean raceFinished;
    boolean countdownActive;
    /**
     * Whether the bike's heading agrees with the race direction in the current segment; recomputed
     * every frame.
     */
    boolean movingForward;
    /**
     * Whether the race runs in the order of the edge arrays; fixed in loadResources from the start
     * position test.
     */
    boolean forwardTrack;
    /**
     * True while the rival is following a curve between AI points.
     */
    boolean aiTurning;
    boolean rivalHit;
    boolean trafficHit;
    /**
     * Gates the realignment block that pulls the bike back along the left wall.
     */
    boolean needsRealign;
    /**
     * Set on a frame where the bike is outside a wall.
     */
    boolean hitWall;
    /**
     * Makes the one-unit push away from a wall happen once per contact; cleared when the bike is
     * back inside.
     */
    boolean pushedBack;
    /**
     * Set when the heading runs against the race direction; it shows wrongWayImage and hides the
     * turn arrows.
     */
    boolean wrongWay;
    boolean showRightSign;
    boolean showLeftSign;
    /**
     * Set when a wall hit is shallow enough to deflect instead of stop.
     */
    boolean wallGlance;
    /**
     * True between the green light and the finish, pause or disqualification; it gates the race
     * clock and steering.
     */
    boolean raceRunning;
    float[] rivalStartOrientation;
    float[] playerStartOrientation;
    /**
     * Rival world position, refreshed from rivalGroup each frame and then moved by the AI.
     */
    float[] rivalPos;
    float[] trafficPos;
    /**
     * Unit vector of the player's heading, used to push the rival in a collision.
     */
    float[] pushVector;
    /**
     * Scratch 4x4 matrix in M3G's row-major order; paint and resetRival fill it as a rotation
     * about Z with cosAngle and sinAngle.
     */
    float[] matrix;
    /**
     * Scratch transforms used to post-multiply that rotation into rivalGroup's transform.
     */
    Transform rotTransformA;
    Transform rotTransformB;
    /**
     * How far the finish camera has sunk, up to 0.4.
     */
    float finishDrop;
    /**
     * Intro counter: 30 down to 0 for the sweep, then -1 to -60 for the turn-back; below -59 the
     * intro is over.
     */
    float introFrames;
    float cosAngle;
    float sinAngle;
    /**
     * Product of the two vector lengths, dividing the dot and cross products so that cosAngle and
     * sinAngle are unit values.
     */
    float normProduct;
    /**
     * Current AI steering vector from the rival toward its moving target.
     */
    float aiDirX;
    float aiDirY;
    /**
     * Length of aiDir, used to scale the rival's step to rivalSpeed.
     */
    float aiDirLength;
    /**
     * Rival's previous heading vector; the turn between it and aiDir is applied to the model each
     * frame.
     */
    float rivalDirX;
    float trafficDirX;
    float rivalDirY;
    float trafficDirY;
    float realignAngle;
    /**
     * Player-to-rival distance.
     */
    float rivalDistance;
    float trafficDistance;
    /**
     * Yaw in degrees given to the player in a rival collision.
     */
    float bounceAngle;
    /**
     * Rival speed per frame; it climbs by rivalAcceleration up to rivalMaxSpeed and is held at 2
     * during turns.
     */
    float rivalSpeed;
    /**
     * Projection of the player onto the left wall line, used in the realignment block.
     */
    float projX;
    float projY;
    float edgeLengthSq;
    float edgeDistance;
    float wallCos;
    float wallLength;
    /**
     * 0.1 per frame, so the rival reaches its top speed of 2.83 in about 29 frames.
     */
    float rivalAcceleration;
    float rivalMaxSpeed;
    /**
     * Track progress summed per frame along the sign line.
     */
    float playerDistance;
    float rivalTravelled;
    float totalDistance;
    float progressStep;
    float signSpan;
    /**
     * Speed stored when pausing or disqualifying, and restored on resume.
     */
    float savedSpeed;
    /**
     * Cosine between the player's offset from the rival and the rival's direction; negative means
     * the player is behind the rival.
     */
    float rivalAlignment;
    float trafficAlignment;
    /**
     * Shared stream used to read each resource in turn.
     */
    InputStream resourceStream;
    /**
     * Buffer the size of stream.available(), filled by a single read.
     */
    byte[] resourceBytes;

    /**
     * Sets every default before loadResources runs, because loading reads several of them, such as
     * cameraHeight and bikeHeightOffset, and overwrites others.
     */
    public RaceCanvas2() {
        steerRelease = 0;
        steerReleaseFrames = 10;
        playerWinning = true;
        rivalLapPending = true;
        fontImages = new Image[15];
        gearImages = new Image[7];
        speedDigitImages = new Image[10];
        // A glyph's start in the strip is the sum of the widths before it; for example, digit 2
        // starts at 8 + 4 = 12.
        speedDigitWidths = new int[]{8, 4, 8, 7, 8, 8, 8, 6, 8, 8};
        // rpm = 100 + factor[g-1] * (speed*40 - g*base[g-1]). Example: speed 4 gives 160 on the
        // HUD and gear 2, so rpm = 100 + 20 * (160 - 100) = 1300.
        gearBaseSpeeds = new float[]{1.0F, 50.0F, 43.0F, 40.0F, 38.0F, 36.0F, 30.0F};
        gearRpmFactors = new float[]{7.0F, 20.0F, 20.0F, 20.0F, 20.0F, 20.0F, 14.0F};
        rivalStartTransform = new Transform();
        grip = 1.0F;
        disqualified = false;
        world = new World();
        introAngle = 2.0F;
        lapNumber = 1;
        bestLapTime = 0;
        // Used as the lap time until the first finish.
        lastLapTime = 1000;
        flareY = 40;
        flareDistance = 100;
        sunCos = 0.8F;
        background = new Background();
        camera = new Camera();
        brakeFrame = 0;
        gear = 1;
        minRpm = 300;
        gearCount = 6;
        rpm = 700;
        speed = 0.0F;
        steerAngle = 0.0F;
        cameraLag = 0.0F;
        cameraDistance = 3.5F;
        cameraHeight = 0.0F;
        bikeHeightOffset = 2.05F;
        cameraStart = new float[3];
        leftReleased = true;
        rightReleased = true;
        firstFrame = true;
        canStart = true;
        steeringStarted = false;
        speedDigits = new int[3];
        playerGroup = new Group();
        playerBodyGroup = new Group();
        rivalGroup = new Group();
        trafficGroup = new Group();
        // 100 slots, but loadResources fills at most 50 and blanks slots 1 to 50.
        texts = new String[100];
        timeDigits = new int[]{0, 0, 0, 0, 0, 0};
        bestLapDigits = new int[]{0, 0, 0, 0, 0, 0};
        timeDisplay = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        lapDigits = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        fpsDigits = new int[]{0, 0, 6, 16, 19};
        // Three slots, one per track; loadResources allocates only the slot of the selected track.
        leftEdgeX = new int[3][];
        leftEdgeY = new int[3][];
        rightEdgeX = new int[3][];
        rightEdgeY = new int[3][];
        aiPathX = new int[3][];
        aiPathY = new int[3][];
        aiPathTurns = new int[3][];
        signX = new int[3][];
        signY = new int[3][];
        signDirections = new int[3][];
        // 127 is outside the 2 to 122 cycle: the first negative scroll snaps it to 2, and a
        // positive one lowers it to 125.
        backgroundOffset = 127;
        edgeX = new int[2][2];
        edgeY = new int[2][2];
        // Makes the start lights run until the countdown reaches 100.
        countdownActive = true;
        rivalStartOrientation = new float[4];
        playerStartOrientation = new float[4];
        rivalPos = new float[3];
        trafficPos = new float[3];
        pushVector = new float[3];
        matrix = new float[16];
        rotTransformA = new Transform();
        rotTransformB = new Transform();
        // Length of the intro sweep in frames.
        introFrames = 30.0F;
        rivalSpeed = 0.0F;
        setFullScreenMode(true);
        try {
            loadResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Milliseconds cut to int can wrap, but differences between two such values still come out
        // right while they are under 2^31 ms apart.
        lastFrameTime = (int) System.currentTimeMillis();
        // The light is added after loadResources, so it goes into the world loaded from the track
        // file, which replaced the one created above.
        light = new Light();
        // White at intensity 1.9 in AMBIENT mode, so it lights every surface evenly regardless of
        // direction.
        light.setColor(0xffffff);
        light.setIntensity(1.9F);
        light.setMode(Light.AMBIENT);
        world.addChild(light);
    }

    /**
     * Builds the scene graph, HUD images, strings and track tables, then places player, camera,
     * rival and traffic at the start. Most steps sit in one try block, so an exception skips every
     * later step in it, while the placement code after the block still runs.
     */
    private void loadResources() throws Exception {
        g3d = Graphics3D.getInstance();
        // The rounded rectangle is drawn and read back, but the loop below writes every pixel, so
        // the panel ends up uniform 0x99000000 whatever the drawing produced.
        menuBackground = Image.createImage(160, 110);
        menuGraphics = menuBackground.getGraphics();
        menuGraphics.setColor(0, 0, 0);
        menuGraphics.fillRoundRect(0, 0, 160, 110, 20, 20);
        menuPixels = new int[menuBackground.getWidth() * menuBackground.getHeight()];
        menuBackground.getRGB(menuPixels, 0, menuBackground.getWidth(), 0, 0, menuBackground.getWidth(),
                menuBackground.getHeight());
        for (int i = 0; i < menuBackground.getWidth() * menuBackground.getHeight(); i++) {
            menuPixels[i] = 0x99000000;
        }
        // When flagU is set, two settings entries are forced; settings[7] = 2 then selects track 3
        // below in the showResult path.
        if (Moto.getInstance().flagU) {
            ConfigStore.getInstance().settings[26] = 1;
            ConfigStore.getInstance().settings[7] = 2;
        }
        try {
            // The aspect ratio 176 / 208 matches the viewport set in paint; the near and far
            // planes are 1 and 200 world units.
            camera.setPerspective(55.0F, 176.0F / 208.0F, 1.0F, 200.0F);
            // With showResult, the track and mode come from settings: track = settings[7] + 1, and
            // settings[8] == 1 turns on alt mode with a crash interval of 1000 ms. Otherwise the
            // race is track 2 in alt mode, and crashInterval keeps its 1000000 default.
            if (Moto.getInstance().showResult) {
                Moto.getInstance().trackNumber = ConfigStore.getInstance().settings[7] + 1;
                trackIndex = Moto.getInstance().trackNumber - 1;
                if (ConfigStore.getInstance().settings[8] == 1) {
                    Moto.getInstance().altMode = true;
                    crashInterval = 1000;
                } else {
                    Moto.getInstance().altMode = false;
                    crashInterval = 1000000;
                }
            } else {
                Moto.getInstance().trackNumber = 2;
                trackIndex = Moto.getInstance().trackNumber - 1;
                Moto.getInstance().altMode = true;
            }
            // trackNumber outside 1 to 3 leaves rampX null, and paint's first loop reads its
            // length.
            if (Moto.getInstance().trackNumber == 1) {
                rampX = track1RampX;
                rampY = track1RampY;
                rampAngles = track1RampAngles;
            }
            if (Moto.getInstance().trackNumber == 2) {
                rampX = track2RampX;
                rampY = track2RampY;
                rampAngles = track2RampAngles;
            }
            if (Moto.getInstance().trackNumber == 3) {
                rampX = track3RampX;
                rampY = track3RampY;
                rampAngles = track3RampAngles;
            }
            // Outside alt mode maxCrashes stays 0; there crashInterval is 1000000 ms, set just
            // above.
            if (Moto.getInstance().altMode) {
                maxCrashes = 10;
            }
            // Bumps Moto's progress counter; it rises at several points through loading.
            Moto.getInstance().progress++;
            // rot.m3g is loaded three times to get three separate meshes with user ID 12: a
            // landmark and two shadows. An M3G node can have only one parent, so each is detached
            // with removeChild before being added elsewhere.
            World landmarkWorld = (World) Loader.load("/res/rot.m3g")[0];
            landmarkMesh = (Mesh) landmarkWorld.find(12);
            landmarkWorld.removeChild(landmarkMesh);
            World shadowWorld = (World) Loader.load("/res/rot.m3g")[0];
            playerShadow = (Mesh) shadowWorld.find(12);
            shadowWorld.removeChild(playerShadow);
            // If forbike.png fails to load, shadowImage stays null and the Image2D constructor
            // below throws to the outer catch, skipping everything after it in the block.
            Image shadowImage = null;
            try {
                shadowImage = Image.createImage("/res/forbike.png");
            } catch (Exception e) {}
            // One texture object serves both shadows; the rival's appearance below binds the same
            // shadowTexture.
            Image2D shadowImage2D = new Image2D(Image2D.RGB, shadowImage);
            Texture2D shadowTexture = new Texture2D(shadowImage2D);
            Appearance playerShadowAppearance = playerShadow.getAppearance(0);
            playerShadowAppearance.setTexture(0, shadowTexture);
            CompositingMode playerShadowMode = new CompositingMode();
            // MODULATE multiplies the texture into what is already drawn, so the shadow only
            // darkens the ground.
            playerShadowMode.setBlending(CompositingMode.MODULATE);
            playerShadowAppearance.setCompositingMode(playerShadowMode);
            playerShadow.setAppearance(0, playerShadowAppearance);
            World rivalShadowWorld = (World) Loader.load("/res/rot.m3g")[0];
            rivalShadow = (Mesh) rivalShadowWorld.find(12);
            rivalShadowWorld.removeChild(rivalShadow);
            // The rival shadow gets its own CompositingMode with the same MODULATE blending.
            Appearance rivalShadowAppearance = rivalShadow.getAppearance(0);
            rivalShadowAppearance.setTexture(0, shadowTexture);
            CompositingMode rivalShadowMode = new CompositingMode();
            rivalShadowMode.setBlending(CompositingMode.MODULATE);
            rivalShadowAppearance.setCompositingMode(rivalShadowMode);
            rivalShadow.setAppearance(0, rivalShadowAppearance);
            // carIndex 0 and 2 share yam.m3g and carIndex 1 uses yam2.m3g; any other value leaves
            // bikeWorld null for the find below.
            if (Moto.getInstance().carIndex == 0 || Moto.getInstance().carIndex == 2) {
                bikeWorld = (World) Loader.load("/res/cars/yam.m3g")[0];
            }
            if (Moto.getInstance().carIndex == 1) {
                bikeWorld = (World) Loader.load("/res/cars/yam2.m3g")[0];
            }
            // The bike body has user ID 12 and the rider user ID 22 in these model files.
            playerBikeMesh = (Mesh) bikeWorld.find(12);
            try {
                // available() is taken as the whole resource length, and one read is expected to
                // fill the array; the colour name comes from colorNames[carIndex].
                resourceStream = getClass().getResourceAsStream(
                        "/res/cars/" + Moto.getInstance().colorNames[Moto.getInstance().carIndex] + "_.png");
                resourceBytes = new byte[resourceStream.available()];
                resourceStream.read(resourceBytes);
                resourceStream.close();
                // the first 100 bytes of the texture files are skipped
                Image bikeImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                // Any failure while texturing is printed and the mesh keeps its original texture,
                // since this inner catch lets loading continue.
                Image2D bikeImage2D = new Image2D(Image2D.RGB, bikeImage);
                Texture2D bikeTexture = new Texture2D(bikeImage2D);
                Appearance bikeAppearance = playerBikeMesh.getAppearance(0);
                bikeAppearance.setTexture(0, bikeTexture);
                playerBikeMesh.setAppearance(0, bikeAppearance);
            } catch (Exception e) {
                e.printStackTrace();
            }
            playerRiderMesh = (Mesh) bikeWorld.find(22);
            // Hierarchy: playerGroup holds playerTiltGroup (jump pitch), which holds
            // playerBodyGroup (lean and roll) with bike and rider. The shadow hangs straight off
            // playerGroup, so it follows position and heading but not tilt or lean.
            bikeWorld.removeChild(playerBikeMesh);
            bikeWorld.removeChild(playerRiderMesh);
            playerBodyGroup.addChild(playerBikeMesh);
            playerBodyGroup.addChild(playerRiderMesh);
            playerTiltGroup.addChild(playerBodyGroup);
            playerGroup.addChild(playerTiltGroup);
            playerGroup.addChild(playerShadow);
            // The rival model is picked by carIndex the same way as the player's; the first
            // yam.m3g load is replaced when carIndex is 0, 1 or 2.
            World rivalWorld = (World) Loader.load("/res/cars/yam.m3g")[0];
            if (Moto.getInstance().carIndex == 0 || Moto.getInstance().carIndex == 2) {
                rivalWorld = (World) Loader.load("/res/cars/yam.m3g")[0];
            }
            if (Moto.getInstance().carIndex == 1) {
                rivalWorld = (World) Loader.load("/res/cars/yam2.m3g")[0];
            }
            rivalBikeMesh = (Mesh) rivalWorld.find(12);
            // The rival uses the same colour texture as the player.
            try {
                resourceStream = getClass().getResourceAsStream(
                        "/res/cars/" + Moto.getInstance().colorNames[Moto.getInstance().carIndex] + "_.png");
                resourceBytes = new byte[resourceStream.available()];
                resourceStream.read(resourceBytes);
                resourceStream.close();
                Image bikeImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                Image2D bikeImage2D = new Image2D(Image2D.RGB, bikeImage);
                Texture2D bikeTexture = new Texture2D(bikeImage2D);
                Appearance bikeAppearance = rivalBikeMesh.getAppearance(0);
                bikeAppearance.setTexture(0, bikeTexture);
                rivalBikeMesh.setAppearance(0, bikeAppearance);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // rivalGroup holds rivalBikeGroup (bike and rider, moved by jumps) and the rival
            // shadow.
            Mesh rivalRiderMesh = (Mesh) rivalWorld.find(22);
            rivalWorld.removeChild(rivalBikeMesh);
            rivalWorld.removeChild(rivalRiderMesh);
            rivalBikeGroup.addChild(rivalBikeMesh);
            rivalBikeGroup.addChild(rivalRiderMesh);
            rivalGroup.addChild(rivalBikeGroup);
            rivalGroup.addChild(rivalShadow);
            rivalMaxSpeed = 2.83F;
            rivalAcceleration = 0.1F;
            // The traffic car comes from niss.m3g, mesh user ID 12, textured from Primera_.png
            // with the same 100-byte skip.
            World carWorld = (World) Loader.load("/res/cars/niss.m3g")[0];
            Mesh carMesh = (Mesh) carWorld.find(12);
            try {
                resourceStream = getClass().getResourceAsStream("/res/cars/Primera_.png");
                resourceBytes = new byte[resourceStream.available()];
                resourceStream.read(resourceBytes);
                resourceStream.close();
                Image carImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                Image2D carImage2D = new Image2D(Image2D.RGB, carImage);
                Texture2D carTexture = new Texture2D(carImage2D);
                Appearance carAppearance = carMesh.getAppearance(0);
                carAppearance.setTexture(0, carTexture);
                carMesh.setAppearance(0, carAppearance);
            } catch (Exception e) {
                e.printStackTrace();
            }
            carWorld.removeChild(carMesh);
            trafficGroup.addChild(carMesh);
            Moto.getInstance().progress++;
            Moto.getInstance().progress++;
            // The track file's World replaces the field, so the camera and groups must be added
            // after this point; the constructor adds its light later for the same reason.
            if (trackIndex == 0) {
                world = (World) Loader.load("/res/tr5/tr1.m3g")[0];
            }
            if (trackIndex == 1) {
                world = (World) Loader.load("/res/tr6/tr2.m3g")[0];
            }
            if (trackIndex == 2) {
                world = (World) Loader.load("/res/tr7/tr3.m3g")[0];
            }
            Moto.getInstance().progress++;
            // The camera must be a child of the rendered world and set as its active camera for
            // render(world) to use it.
            world.addChild(camera);
            world.setActiveCamera(camera);
            world.addChild(playerGroup);
            world.addChild(rivalGroup);
            world.addChild(trafficGroup);
            world.addChild(landmarkMesh);
            // Four slots; only slot 0 is used below.
            backgroundImages = new Image2D[4];
            Moto.getInstance().progress++;
            // ANDing with 0xEEFFFFFF keeps colour and lowers full alpha from 0xFF to 0xEE, so the
            // dial is drawn slightly see-through.
            speedometerImage = Image.createImage("/res/speed.png");
            speedometerPixels = new int[speedometerImage.getWidth() * speedometerImage.getHeight()];
            speedometerImage.getRGB(speedometerPixels, 0, speedometerImage.getWidth(), 0, 0,
                    speedometerImage.getWidth(), speedometerImage.getHeight());
            for (int i = 0; i < speedometerImage.getWidth() * speedometerImage.getHeight(); i++) {
                speedometerPixels[i] = speedometerPixels[i] & 0xeeffffff;
            }
            // The first flare keeps alpha up to 0xEE; the other three are cut to at most 0xAA by
            // ANDing with 0xAAFFFFFF, so the trailing sprites are fainter.
            flareImage = Image.createImage("/res/blick1.png");
            flarePixels1 = new int[flareImage.getWidth() * flareImage.getHeight()];
            flareImage.getRGB(flarePixels1, 0, flareImage.getWidth(), 0, 0, flareImage.getWidth(),
                    flareImage.getHeight());
            for (int i = 0; i < flareImage.getWidth() * flareImage.getHeight(); i++) {
                flarePixels1[i] = flarePixels1[i] & 0xeeffffff;
            }
            flareImage = Image.createImage("/res/blick2.png");
            flarePixels2 = new int[flareImage.getWidth() * flareImage.getHeight()];
            flareImage.getRGB(flarePixels2, 0, flareImage.getWidth(), 0, 0, flareImage.getWidth(),
                    flareImage.getHeight());
            for (int i = 0; i < flareImage.getWidth() * flareImage.getHeight(); i++) {
                flarePixels2[i] = flarePixels2[i] & 0xaaffffff;
            }
            flareImage = Image.createImage("/res/blick3.png");
            flarePixels3 = new int[flareImage.getWidth() * flareImage.getHeight()];
            flareImage.getRGB(flarePixels3, 0, flareImage.getWidth(), 0, 0, flareImage.getWidth(),
                    flareImage.getHeight());
            for (int i = 0; i < flareImage.getWidth() * flareImage.getHeight(); i++) {
                flarePixels3[i] = flarePixels3[i] & 0xaaffffff;
            }
            flareImage = Image.createImage("/res/blick4.png");
            flarePixels4 = new int[flareImage.getWidth() * flareImage.getHeight()];
            flareImage.getRGB(flarePixels4, 0, flareImage.getWidth(), 0, 0, flareImage.getWidth(),
                    flareImage.getHeight());
            for (int i = 0; i < flareImage.getWidth() * flareImage.getHeight(); i++) {
                flarePixels4[i] = flarePixels4[i] & 0xaaffffff;
            }
            resourceStream = getClass().getResourceAsStream(
                    "/text" + Moto.getInstance().languageCodes[Moto.getInstance().languageIndex] + ".txt");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            // Parsing starts at index 1, so the buffer's first character is never part of any
            // string.
            StringBuffer textBuffer = new StringBuffer(new String(resourceBytes, "UTF-8"));
            int textPos = 1;
            int line = 0;
            int lineStart = 1;
            texts[0] = "" + textBuffer.charAt(1);
            // Slots 1 to 50 are blanked so a short file leaves empty strings rather than nulls.
            for (int i = 1; i < 51; i++) {
                texts[i] = "";
            }
            // one text per line, the character before each line break is dropped
            while (textPos != textBuffer.length() && line != 50) {
                // Each pass scans to the next '\n' or the last character and keeps the text from
                // lineStart up to two places before it. Example: "Xab?\n..." with lineStart 1
                // stops at index 4 and keeps 4 - 1 - 1 = 2 characters, "ab". Parsing stops at the
                // end of the buffer or after 50 lines.
                for (; textBuffer.charAt(textPos) != '\n' && textPos != textBuffer.length() - 1; textPos++) {}
                char[] chars = new char[textPos - lineStart - 1];
                textBuffer.getChars(lineStart, textPos - 1, chars, 0);
                texts[line] = new String(chars);
                line++;
                textPos++;
                lineStart = textPos;
            }
            // Array sizes are fixed per track and must match the counts in the track file; a
            // longer list throws ArrayIndexOutOfBoundsException to the outer catch.
            if (Moto.getInstance().trackNumber == 1) {
                rightEdgeX[0] = new int[121];
                rightEdgeY[0] = new int[121];
                leftEdgeX[0] = new int[121];
                leftEdgeY[0] = new int[121];
                aiPathX[0] = new int[197];
                aiPathY[0] = new int[197];
                aiPathTurns[0] = new int[197];
                signX[0] = new int[12];
                signY[0] = new int[12];
                signDirections[0] = new int[12];
            }
            if (Moto.getInstance().trackNumber == 2) {
                rightEdgeX[1] = new int[78];
                rightEdgeY[1] = new int[78];
                leftEdgeX[1] = new int[78];
                leftEdgeY[1] = new int[78];
                aiPathX[1] = new int[116];
                aiPathY[1] = new int[116];
                aiPathTurns[1] = new int[116];
                signX[1] = new int[12];
                signY[1] = new int[12];
                signDirections[1] = new int[12];
            }
            if (Moto.getInstance().trackNumber == 3) {
                rightEdgeX[2] = new int[114];
                rightEdgeY[2] = new int[114];
                leftEdgeX[2] = new int[114];
                leftEdgeY[2] = new int[114];
                aiPathX[2] = new int[158];
                aiPathY[2] = new int[158];
                aiPathTurns[2] = new int[158];
                signX[2] = new int[15];
                signY[2] = new int[15];
                signDirections[2] = new int[15];
            }
            // track data: ten comma separated lists, each closed by ';'
            resourceStream = getClass().getResourceAsStream("/tr" + Moto.getInstance().trackNumber + ".txt");
            // The file is tr<n>.txt at the resource root, and parsing starts at index 1, like the
            // language file.
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            StringBuffer trackBuffer = new StringBuffer(new String(resourceBytes, "UTF-8"));
            int pos = 1;
            int index = 0;
            int start = 1;
            // Each field runs to the next ',' or ';' or the last character and is parsed with
            // Long.parseLong and cut to int. A ';' ends the list and leaves pos on it, so the
            // pos++ before the next list steps over it. A field holding anything but an optional
            // sign and digits, such as a space or line break, makes parseLong throw.
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                leftEdgeX[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            // Second list: left edge Y values, parallel to the X values just read.
            index = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                leftEdgeY[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            // Third and fourth lists: right edge X and Y.
            index = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                rightEdgeX[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            index = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                rightEdgeY[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            // Fifth to seventh lists: AI path X, Y and turn markers.
            index = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                aiPathX[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            index = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                aiPathY[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            index = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                aiPathTurns[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            // Last three lists: sign X, sign Y and sign direction, whose sign picks the arrow.
            index = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                signX[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            index = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                signY[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            index = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1
                        && trackBuffer.charAt(pos) != ';'; pos++) {}
                char[] chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                signDirections[Moto.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';') {
                    break;
                }
                index++;
                pos++;
                start = pos;
            }
            // Only track indices 1 and 2 get a lane: 5 units to one side on track index 1 and to
            // the other on track index 2.
            if (trackIndex == 2 || trackIndex == 1) {
                int laneOffset = 0;
                if (trackIndex == 2) {
                    laneOffset = -5;
                }
                if (trackIndex == 1) {
                    laneOffset = 5;
                }
                laneX = new int[3][aiPathX[trackIndex].length];
                laneY = new int[3][aiPathX[trackIndex].length];
                laneTurns = new int[3][aiPathX[trackIndex].length];
                // This shares the array rather than copying it, so later writes to aiPathTurns in
                // paint also show through laneTurns.
                laneTurns[trackIndex] = aiPathTurns[trackIndex];
                // shift the AI path sideways along its normal
                for (int n = 1; n < aiPathX[trackIndex].length; n++) {
                    // The offset is the segment direction turned a quarter turn, (dy, -dx), scaled
                    // to laneOffset. Example: a segment along +X with dx 10, dy 0 and offset 5
                    // gives a normal of (0, -5). Point 0 uses the first segment's normal, and
                    // every later point uses the segment that ends at it.
                    float dx = aiPathX[trackIndex][n] - aiPathX[trackIndex][n - 1];
                    float dy = aiPathY[trackIndex][n] - aiPathY[trackIndex][n - 1];
                    float length = (float) Math.sqrt(dx * dx + dy * dy);
                    float normalX = dy * laneOffset / length;
                    float normalY = -dx * laneOffset / length;
                    if (n == 1) {
                        laneX[trackIndex][n - 1] = aiPathX[trackIndex][n - 1] + (int) normalX;
                        laneY[trackIndex][n - 1] = aiPathY[trackIndex][n - 1] + (int) normalY;
                    }
                    laneX[trackIndex][n] = aiPathX[trackIndex][n] + (int) normalX;
                    laneY[trackIndex][n] = aiPathY[trackIndex][n] + (int) normalY;
                }
            }
            // The arrow and wrong-way images use the same 100-byte skip as the bike textures.
            resourceStream = getClass().getResourceAsStream("/res/left1.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            leftArrow = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
            resourceStream = getClass().getResourceAsStream("/res/right1.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            rightArrow = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
            resourceStream = getClass().getResourceAsStream("/res/X.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            wrongWayImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
            backgroundBuffer = Image.createImage(128, 96);
            bufferGraphics = backgroundBuffer.getGraphics();
            // Gear glyphs sit 12 pixels apart in one strip, so glyph n starts at x = 12n.
            Image gearStrip = Image.createImage("/res/speed_g.png");
            for (int n = 0; n < 7; n++) {
                gearImages[n] = Image.createImage(gearStrip, n * 12, 0, 12, gearStrip.getHeight(), 0);
            }
            // Digit glyphs have varying widths, so digitX accumulates them.
            Image digitStrip = Image.createImage("/res/speed_c.png");
            int digitX = 0;
            for (int n = 0; n < 10; n++) {
                speedDigitImages[n] = Image.createImage(digitStrip, digitX, 0, speedDigitWidths[n],
                        digitStrip.getHeight(), 0);
                digitX += speedDigitWidths[n];
            }
            // Font glyphs are a fixed 7 pixels wide.
            Image fontStrip = Image.createImage("/res/font_1.png");
            for (int n = 0; n < 15; n++) {
                fontImages[n] = Image.createImage(fontStrip, n * 7, 0, 7, fontStrip.getHeight(), 0);
            }
            redLight = Image.createImage("/res/s_red.png");
            greenLight = Image.createImage("/res/s_green.png");
            // The crop below is 187 rows high, taller than this 96-row image. Until
            // scrollBackground sets REPEAT on X, both axes use M3G's default BORDER mode, so crop
            // areas outside the image show the background colour set below.
            backgroundCanvas = Image.createImage(128, 96);
            canvasGraphics = backgroundCanvas.getGraphics();
            trackPreview = Image.createImage("/res/tr" + Moto.getInstance().trackNumber + "/t1p.png");
            // The preview goes through backgroundBuffer into backgroundCanvas, and that image
            // becomes the M3G background.
            bufferGraphics.drawImage(trackPreview, 0, 0, Graphics.TOP | Graphics.LEFT);
            canvasGraphics.drawImage(backgroundBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            backgroundImages[0] = new Image2D(Image2D.RGB, backgroundCanvas);
            background.setImage(backgroundImages[0]);
            background.setCrop(0, 0, 128, 187);
            // The Background keeps its own reference to the Image2D, so the local slot can be
            // cleared before System.gc().
            backgroundImages[0] = null;
            System.gc();
            Moto.getInstance().progress++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The 90-degree turn about X makes the camera look along the ground plane, with its local
        // Y as world up; the start offsets below are taken from its translation after this turn.
        camera.setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
        camera.getTranslation(cameraStart);
        // Each mode starts where the other finishes. When the camera loads at x = y = 0, these are
        // the finish points paint tests, swapped: for track 1, the normal race starts at (1,
        // -2323) and alt mode finishes there.
        if (Moto.getInstance().trackNumber == 1) {
            if (Moto.getInstance().altMode) {
                posX = cameraStart[0] - 166.0F;
                posY = cameraStart[1] + 2758.0F;
            } else {
                posX = cameraStart[0] + 1.0F;
                posY = cameraStart[1] - 2323.0F;
            }
        }
        if (Moto.getInstance().trackNumber == 2) {
            if (Moto.getInstance().altMode) {
                posX = cameraStart[0] + 2196.0F;
                posY = cameraStart[1] + 1128.0F;
            } else {
                posX = cameraStart[0] - 1107.0F;
                posY = cameraStart[1] - 2103.0F;
            }
        }
        if (Moto.getInstance().trackNumber == 3) {
            if (Moto.getInstance().altMode) {
                posX = cameraStart[0] - 0.0F;
                posY = cameraStart[1] + 2678.0F;
            } else {
                posX = cameraStart[0] - 661.0F;
                posY = cameraStart[1] - 2411.0F;
            }
        }
        // posZ ends 2.0 above the camera's loaded height: + 2.1 - cameraHeight + 0.2 - 0.3, with
        // cameraHeight 0.
        posZ = cameraStart[2] + 2.1F - cameraHeight + 0.2F;
        posZ = (float) (posZ - 0.3);
        // 90 degrees faces +Y; alt mode turns it below.
        heading = 90.0F;
        // Placeholders only; paint replaces moveDirX and moveDirY with a unit vector before using
        // them.
        moveDirX = posX;
        moveDirY = posY;
        if (Moto.getInstance().trackNumber == 1) {
            background.setColor(0x442200);
        }
        if (Moto.getInstance().trackNumber == 2) {
            background.setColor(0x65543f);
        }
        if (Moto.getInstance().trackNumber == 3) {
            background.setColor(0x936839);
        }
        world.setBackground(background);
        // The shadow offset of 5 is in model units, so under the group's 0.035 scale it is 0.175
        // world units.
        playerShadow.translate(0.0F, 0.0F, 5.0F);
        playerGroup.setTranslation(posX, posY, posZ - bikeHeightOffset);
        playerGroup.setOrientation(90.0F, 0.0F, 0.0F, -1.0F);
        playerGroup.setScale(0.035F, 0.035F, 0.035F);
        playerShadow.setScale(0.65F, 0.3F, 1.0F);
        rivalShadow.translate(0.0F, 0.0F, 5.0F);
        rivalGroup.setScale(0.035F, 0.035F, 0.035F);
        // Rival and traffic start at the same spot; the code below either places the rival beside
        // the player or moves both far away.
        rivalGroup.setTranslation(-3.0F, 0.0F, posZ - bikeHeightOffset);
        rivalShadow.setScale(0.65F, 0.3F, 1.0F);
        trafficGroup.setScale(0.07F, 0.07F, 0.07F);
        trafficGroup.setTranslation(-3.0F, 0.0F, posZ - bikeHeightOffset);
        // Landmark placement is fixed in world coordinates and the same for every track.
        landmarkMesh.setTranslation(494.0F, -108.0F, 1.0F);
        landmarkMesh.setScale(0.04F, 0.04F, 0.04F);
        landmarkMesh.postRotate(45.0F, 0.0F, 1.0F, 0.0F);
        // Camera sits cameraDistance behind the bike along the heading. With heading 90 that is
        // (posX + 0.3, posY - 3.5, posZ).
        camera.setTranslation(posX + 0.3F - (float) (cameraDistance * Math.cos(Math.toRadians(heading))),
                posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading))), posZ);
        // In alt mode heading, camera and bike turn together so the race runs the other way: track
        // 1 turns to 180, track 2 to -90 and track 3 to 0. The camera turns about its local Y,
        // which is world Z after the 90-degree tilt.
        if (Moto.getInstance().trackNumber == 1 && Moto.getInstance().altMode) {
            heading += 90.0F;
            camera.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
            playerGroup.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
        }
        if (Moto.getInstance().trackNumber == 2 && Moto.getInstance().altMode) {
            heading -= 180.0F;
            camera.postRotate(-180.0F, 0.0F, 1.0F, 0.0F);
            playerGroup.postRotate(-180.0F, 0.0F, 0.0F, 1.0F);
        }
        if (Moto.getInstance().trackNumber == 3 && Moto.getInstance().altMode) {
            heading -= 90.0F;
            camera.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
            playerGroup.postRotate(-90.0F, 0.0F, 0.0F, 1.0F);
        }
        // Finds the edge points nearest the start; for track numbers 1 to 3 the branches below
        // replace this choice with a fixed start segment.
        nearestLeftDistance = 3000000;
        nearestRightDistance = 3000000;
        for (int n = 0; n < leftEdgeX[trackIndex].length; n++) {
            int distance = (int) ((leftEdgeX[trackIndex][n] - posX) * (leftEdgeX[trackIndex][n] - posX)
                    + (leftEdgeY[trackIndex][n] - posY) * (leftEdgeY[trackIndex][n] - posY));
            if (nearestLeftDistance >= distance) {
                nearestLeftDistance = distance;
                nearestLeftSegment = n;
            }
        }
        for (int n = 0; n < rightEdgeX[trackIndex].length; n++) {
            int distance = (int) ((rightEdgeX[trackIndex][n] - posX) * (rightEdgeX[trackIndex][n] - posX)
                    + (rightEdgeY[trackIndex][n] - posY) * (rightEdgeY[trackIndex][n] - posY));
            if (nearestRightDistance >= distance) {
                nearestRightDistance = distance;
                nearestRightSegment = n;
            }
        }
        if (nearestLeftDistance < nearestRightDistance) {
            segment = nearestLeftSegment;
        } else {
            segment = nearestRightSegment;
        }
        // The start segment is 1, or the second-to-last index in alt mode. Both leave a valid
        // neighbour on each side for the tests below.
        if (Moto.getInstance().trackNumber == 1) {
            if (Moto.getInstance().altMode) {
                segment = leftEdgeX[trackIndex].length - 2;
            } else {
                segment = 1;
            }
        }
        if (Moto.getInstance().trackNumber == 2) {
            if (Moto.getInstance().altMode) {
                segment = leftEdgeX[trackIndex].length - 2;
            } else {
                segment = 1;
            }
        }
        if (Moto.getInstance().trackNumber == 3) {
            if (Moto.getInstance().altMode) {
                segment = leftEdgeX[trackIndex].length - 2;
            } else {
                segment = 1;
            }
        }
        nextSegment = segment + 1;
        prevSegment = segment - 1;
        // Picks the direction from where the left edge points lie along the heading. If point
        // segment is behind and segment + 1 ahead, the bike runs with the arrays. If segment is
        // ahead and segment - 1 behind, it steps back one segment. The right-edge test and the
        // final else cover running against the arrays, with rows and point order swapped.
        if ((leftEdgeX[trackIndex][segment] - posX) * Math.cos(Math.toRadians(heading))
                + (leftEdgeY[trackIndex][segment] - posY) * Math.sin(Math.toRadians(heading)) < 0.0
                && (leftEdgeX[trackIndex][segment + 1] - posX) * Math.cos(Math.toRadians(heading))
                + (leftEdgeY[trackIndex][segment + 1] - posY) * Math.sin(Math.toRadians(heading)) > 0.0) {
            movingForward = true;
            edgeX[1][0] = rightEdgeX[trackIndex][segment] - (int) posX;
            edgeX[1][1] = rightEdgeX[trackIndex][segment + 1] - (int) posX;
            edgeY[1][0] = rightEdgeY[trackIndex][segment] - (int) posY;
            edgeY[1][1] = rightEdgeY[trackIndex][segment + 1] - (int) posY;
            edgeX[0][0] = leftEdgeX[trackIndex][segment] - (int) posX;
            edgeX[0][1] = leftEdgeX[trackIndex][segment + 1] - (int) posX;
            edgeY[0][0] = leftEdgeY[trackIndex][segment] - (int) posY;
            edgeY[0][1] = leftEdgeY[trackIndex][segment + 1] - (int) posY;
        } else if ((leftEdgeX[trackIndex][segment] - posX) * Math.cos(Math.toRadians(heading))
                + (leftEdgeY[trackIndex][segment] - posY) * Math.sin(Math.toRadians(heading)) > 0.0
                && (leftEdgeX[trackIndex][segment - 1] - posX) * Math.cos(Math.toRadians(heading))
                + (leftEdgeY[trackIndex][segment - 1] - posY) * Math.sin(Math.toRadians(heading)) < 0.0) {
            movingForward = true;
            // Stepping back keeps the bike inside the segment whose start is behind it.
            segment--;
            prevSegment = segment - 1;
            nextSegment = segment + 1;
            edgeX[1][0] = rightEdgeX[trackIndex][segment] - (int) posX;
            edgeX[1][1] = rightEdgeX[trackIndex][nextSegment] - (int) posX;
            edgeY[1][0] = rightEdgeY[trackIndex][segment] - (int) posY;
            edgeY[1][1] = rightEdgeY[trackIndex][nextSegment] - (int) posY;
            edgeX[0][0] = leftEdgeX[trackIndex][segment] - (int) posX;
            edgeX[0][1] = leftEdgeX[trackIndex][nextSegment] - (int) posX;
            edgeY[0][0] = leftEdgeY[trackIndex][segment] - (int) posY;
            edgeY[0][1] = leftEdgeY[trackIndex][nextSegment] - (int) posY;
        } else if ((rightEdgeX[trackIndex][segment] - posX) * Math.cos(Math.toRadians(heading))
                + (rightEdgeY[trackIndex][segment] - posY) * Math.sin(Math.toRadians(heading)) > 0.0
                && (rightEdgeX[trackIndex][segment + 1] - posX) * Math.cos(Math.toRadians(heading))
                + (rightEdgeY[trackIndex][segment + 1] - posY) * Math.sin(Math.toRadians(heading)) < 0.0) {
            // Running against the arrays, the left edge array feeds row 1 and the right edge array
            // feeds row 0, in reverse order, so the same sign tests work.
            movingForward = false;
            edgeX[1][0] = leftEdgeX[trackIndex][segment + 1] - (int) posX;
            edgeX[1][1] = leftEdgeX[trackIndex][segment] - (int) posX;
            edgeY[1][0] = leftEdgeY[trackIndex][segment + 1] - (int) posY;
            edgeY[1][1] = leftEdgeY[trackIndex][segment] - (int) posY;
            edgeX[0][0] = rightEdgeX[trackIndex][segment + 1] - (int) posX;
            edgeX[0][1] = rightEdgeX[trackIndex][segment] - (int) posX;
            edgeY[0][0] = rightEdgeY[trackIndex][segment + 1] - (int) posY;
            edgeY[0][1] = rightEdgeY[trackIndex][segment] - (int) posY;
        } else {
            movingForward = false;
            edgeX[1][0] = leftEdgeX[trackIndex][segment] - (int) posX;
            edgeX[1][1] = leftEdgeX[trackIndex][segment - 1] - (int) posX;
            edgeY[1][0] = leftEdgeY[trackIndex][segment] - (int) posY;
            edgeY[1][1] = leftEdgeY[trackIndex][segment - 1] - (int) posY;
            edgeX[0][0] = rightEdgeX[trackIndex][segment] - (int) posX;
            edgeX[0][1] = rightEdgeX[trackIndex][segment - 1] - (int) posX;
            edgeY[0][0] = rightEdgeY[trackIndex][segment] - (int) posY;
            edgeY[0][1] = rightEdgeY[trackIndex][segment - 1] - (int) posY;
        }
        // forwardTrack keeps this initial answer for the whole race; movingForward is recomputed
        // every frame.
        forwardTrack = movingForward;
        // Per-car values; the three assignments after this table set acceleration,
        // accelerationStep and grip the same for every car, so only maxSpeed still depends on
        // carIndex.
        if (Moto.getInstance().carIndex == 0) {
            maxSpeed = 4.0F;
            grip = 1.0F;
            acceleration = 0.08F;
            accelerationStep = 0.15F;
        }
        if (Moto.getInstance().carIndex == 1) {
            acceleration = 0.11F;
            accelerationStep = 0.2F;
            maxSpeed = 5.0F;
            grip = 0.8F;
        }
        if (Moto.getInstance().carIndex == 2) {
            maxSpeed = 6.0F;
            grip = 2.0F;
            acceleration = 0.14F;
            accelerationStep = 0.08F;
        }
        acceleration = 0.23F;
        accelerationStep = 0.23F;
        grip = 1.0F;
        rivalGroup.getTransform(rivalStartTransform);
        trafficGroup.getTransform(rivalStartTransform);
        // The rival is placed and aimed only in alt mode with results shown, the only case in
        // which paint runs its AI.
        if (Moto.getInstance().showResult && Moto.getInstance().altMode) {
            resetRival(1);
        }
        // Baseline for crashInterval, so a crash right after the start is counted only once
        // crashInterval has passed.
        lastCrashTime = (int) System.currentTimeMillis();
        // Outside showResult or alt mode, the rival and traffic car are parked 1000 units away and
        // hidden, so the distance tests in paint never trigger.
        if (!Moto.getInstance().showResult) {
            trafficGroup.setTranslation(1000.0F, 1000.0F, 0.0F);
            trafficGroup.setRenderingEnable(false);
            rivalGroup.setTranslation(1000.0F, 1000.0F, 0.0F);
            rivalGroup.setRenderingEnable(false);
        }
        if (!Moto.getInstance().altMode) {
            trafficGroup.setTranslation(1000.0F, 1000.0F, 0.0F);
            trafficGroup.setRenderingEnable(false);
            rivalGroup.setTranslation(1000.0F, 1000.0F, 0.0F);
            rivalGroup.setRenderingEnable(false);
        }
    }

    /**
     * Resets the rival to its start transform, sets its first AI indices, places it 3.5 units to
     * the side of the player and turns the model toward its first AI target. It must run after
     * posX, posY, heading and forwardTrack are set.
     */
    private void resetRival(int lap) {
        rivalGroup.setTransform(rivalStartTransform);
        rivalDirX = 0.0F;
        rivalDirY = 1.0F;
        aiIndex = aiPathX[trackIndex].length - 1 - 0 - 3 * lap;
        aiIndex = 0;
        // Alt mode starts at the last AI point, with aiNext equal to it and aiPrev one before;
        // otherwise it starts at point 0 with aiNext 1.
        if (Moto.getInstance().trackNumber == 3) {
            if (Moto.getInstance().altMode) {
                aiIndex = aiPathX[trackIndex].length - 1;
                aiNext = aiIndex;
                aiPrev = aiIndex - 1;
            } else {
                aiIndex = 0;
                aiNext = aiIndex + 1;
                aiPrev = aiIndex;
            }
        }
        if (Moto.getInstance().trackNumber == 1) {
            if (Moto.getInstance().altMode) {
                aiIndex = aiPathX[trackIndex].length - 1;
                aiNext = aiIndex;
                aiPrev = aiIndex - 1;
            } else {
                aiIndex = 0;
                aiNext = aiIndex + 1;
                aiPrev = aiIndex;
            }
        }
        if (Moto.getInstance().trackNumber == 2) {
            if (Moto.getInstance().altMode) {
                aiIndex = aiPathX[trackIndex].length - 1;
                aiNext = aiIndex;
                aiPrev = aiIndex - 1;
            } else {
                aiIndex = 0;
                aiNext = aiIndex + 1;
                aiPrev = aiIndex;
            }
        }
        // Side offset along heading + 90 degrees. Example: heading 180 gives (cos 270, sin 270)
        // times 3.5, that is (0, -3.5).
        rivalGroup.setTranslation(posX + (float) (3.5 * Math.cos(Math.toRadians(heading + 90.0F))),
                posY + (float) (3.5 * Math.sin(Math.toRadians(heading + 90.0F))), posZ - bikeHeightOffset);
        rivalGroup.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
        // The forward branch reads aiIndex + 1 and the backward branch aiIndex - 1, so the start
        // index needs a neighbour on that side.
        if (forwardTrack) {
            rivalGroup.getTranslation(rivalPos);
            normProduct = (float) Math.sqrt((rivalDirX * rivalDirX + rivalDirY * rivalDirY)
                    * ((aiPathX[trackIndex][aiIndex + 1] - rivalPos[0]) * (aiPathX[trackIndex][aiIndex + 1] - rivalPos[0])
                    + (aiPathY[trackIndex][aiIndex + 1] - rivalPos[1]) * (aiPathY[trackIndex][aiIndex + 1] - rivalPos[1])));
            // cosAngle and sinAngle are the dot and cross products of the current facing and the
            // target offset, over their lengths. Example: facing (0, 1) with the target straight
            // along +X gives cos 0 and sin -1.
            cosAngle = ((aiPathX[trackIndex][aiIndex + 1] - rivalPos[0]) * rivalDirX
                    + (aiPathY[trackIndex][aiIndex + 1] - rivalPos[1]) * rivalDirY) / normProduct;
            sinAngle = (rivalDirX * (aiPathY[trackIndex][aiIndex + 1] - rivalPos[1])
                    - (aiPathX[trackIndex][aiIndex + 1] - rivalPos[0]) * rivalDirY) / normProduct;
            aiNext = aiIndex + 1;
            rivalDirX = aiPathX[trackIndex][aiNext] - rivalPos[0];
            rivalDirY = aiPathY[trackIndex][aiNext] - rivalPos[1];
        } else {
            rivalGroup.getTranslation(rivalPos);
            normProduct = (float) Math.sqrt((rivalDirX * rivalDirX + rivalDirY * rivalDirY)
                    * ((aiPathX[trackIndex][aiIndex - 1] - rivalPos[0]) * (aiPathX[trackIndex][aiIndex - 1] - rivalPos[0])
                    + (aiPathY[trackIndex][aiIndex - 1] - rivalPos[1]) * (aiPathY[trackIndex][aiIndex - 1] - rivalPos[1])));
            cosAngle = ((aiPathX[trackIndex][aiIndex - 1] - rivalPos[0]) * rivalDirX
                    + (aiPathY[trackIndex][aiIndex - 1] - rivalPos[1]) * rivalDirY) / normProduct;
            sinAngle = (rivalDirX * (aiPathY[trackIndex][aiIndex - 1] - rivalPos[1])
                    - (aiPathX[trackIndex][aiIndex - 1] - rivalPos[0]) * rivalDirY) / normProduct;
            aiPrev = aiIndex - 1;
            rivalDirX = aiPathX[trackIndex][aiPrev] - rivalPos[0];
            rivalDirY = aiPathY[trackIndex][aiPrev] - rivalPos[1];
        }
        // Rotation about Z in row-major form [[c, -s], [s, c]]. With c 0 and s -1 it maps the
        // facing (0, 1) to (1, 0), straight at the target.
        for (int i = 0; i < 16; i++) {
            matrix[i] = 0.0F;
        }
        matrix[0] = cosAngle;
        matrix[1] = -sinAngle;
        matrix[4] = sinAngle;
        matrix[5] = cosAngle;
        matrix[10] = 1.0F;
        matrix[15] = 1.0F;
        // getTransform and setTransform touch only the generic matrix component, which M3G applies
        // innermost, below the orientation, so the turn happens in the model's own frame.
        rivalGroup.getTransform(rotTransformA);
        rotTransformB.set(matrix);
        rotTransformA.postMultiply(rotTransformB);
        rivalGroup.setTransform(rotTransformA);
        // Stored for later use as the rival's start orientation.
        rivalGroup.getOrientation(rivalStartOrientation);
        aiTurning = false;
    }

    /**
     * Advances a ramp jump by one frame. The state vector holds the ramp angle, progress, height,
     * vertical step, the group to move, its saved orientation, the speed and the active flag.
     */
    private static Vector updateJump(Vector state) {
        // Climb, pitch, landing tilt and speed loss stay 0 for an angle not in the table: the bike
        // neither tilts nor rises, and the jump ends as soon as progress reaches 16.
        float climb = 0.0F;
        float pitch = 0.0F;
        float speedLoss = 0.0F;
        Vector result = new Vector();
        int landingTilt = 0;
        // The state vector's element order is fixed and matches the result built at the end;
        // callers unpack by position.
        int rampAngle = ((Integer) state.elementAt(0)).intValue();
        float progress = ((Float) state.elementAt(1)).floatValue();
        float height = ((Float) state.elementAt(2)).floatValue();
        float step = ((Float) state.elementAt(3)).floatValue();
        Group group = (Group) state.elementAt(4);
        float[] orientation = (float[]) state.elementAt(5);
        float speed = ((Float) state.elementAt(6)).floatValue();
        boolean active = ((Boolean) state.elementAt(7)).booleanValue();
        // Per-ramp values: climb sets the per-frame rise 4 * speed * climb, landingTilt is the
        // nose-down degrees per descending frame, and speedLoss comes off the speed each frame.
        if (rampAngle == 30) {
            pitch = 30.0F;
            climb = 0.577F;
            landingTilt = 5;
            speedLoss = 0.1F;
        }
        if (rampAngle == 40) {
            pitch = 40.0F;
            climb = 0.84F;
            landingTilt = 5;
            speedLoss = 0.1F;
        }
        if (rampAngle == 50) {
            pitch = 50.0F;
            climb = 1.1F;
            landingTilt = 2;
            speedLoss = 0.15F;
        }
        if (rampAngle == 60) {
            pitch = 60.0F;
            climb = 1.73F;
            landingTilt = 2;
            speedLoss = 0.15F;
        }
        // Speed is cut only while it exceeds the loss plus 0.8. Example: 0.95 with a loss of 0.15
        // is not greater than 0.95, so it stays.
        if (speed > speedLoss + 0.8) {
            speed -= speedLoss;
        }
        // Take-off frame: saves the orientation and pitches the group. The descent step starts
        // equal to the rise, so the bike keeps climbing for a while after progress 16, then falls.
        // Example: angle 30 at speed 2 drops speed to 1.9 and gives a rise and step of 4 * 1.9 *
        // 0.577, about 4.39.
        if (progress == 0.0F) {
            height = 0.0F;
            step = 4.0F * speed * climb;
            group.getOrientation(orientation);
            group.postRotate(pitch, 0.0F, 1.0F, 0.0F);
        }
        // Climbing phase: the group rises each frame until progress reaches 16.
        if (progress < 16) {
            group.translate(0.0F, 0.0F, 4.0F * speed * climb);
            height += 4.0F * speed * climb;
        }
        // Descending phase: the step shrinks by 1 each frame, so height follows a parabola, and
        // the bike tips back by landingTilt each frame.
        if (progress >= 16 && height > 0.0F) {
            group.translate(0.0F, 0.0F, step);
            height += step;
            step -= 1.0F;
            group.postRotate(landingTilt, 0.0F, -1.0F, 0.0F);
        }
        // Progress advances by the current speed, so a bike at speed 0 never finishes the jump.
        float nextProgress = progress + speed;
        // Landing: the group is moved back by whatever height is left, undoing any overshoot below
        // 0, and the saved orientation is restored, so no tilt remains.
        if (nextProgress >= 16 && height <= 0.0F) {
            group.translate(0.0F, 0.0F, -height);
            group.setOrientation(orientation[0], orientation[1], orientation[2], orientation[3]);
            height = 0.0F;
            active = false;
            nextProgress = 0.0F;
        }
        // The group and orientation array are the same objects that came in; only the numbers and
        // the flag are new.
        result.addElement(new Integer(rampAngle));
        result.addElement(new Float(nextProgress));
        result.addElement(new Float(height));
        result.addElement(new Float(step));
        result.addElement(group);
        result.addElement(orientation);
        result.addElement(new Float(speed));
        result.addElement(new Boolean(active));
        return result;
    }

    /**
     * Runs one frame in a fixed order: ramp checks and jumps, camera distance, finish checks, a
     * probe step and segment update, rival AI and collisions, wall response, driving and steering,
     * finish and intro camera, rendering, and the HUD. Each stage reads fields the earlier ones
     * set in this frame.
     */
    protected final void paint(Graphics graphics) {
        // Every ramp is tested and the last one within range wins; no new jump starts while one is
        // running.
        if (!playerJumping) {
            for (int i = 0; i < rampX.length; i++) {
                if ((posX - rampX[i]) * (posX - rampX[i])
                        + (posY - rampY[i]) * (posY - rampY[i]) < 330.0F) {
                    playerRampAngle = rampAngles[i];
                    playerJumping = true;
                }
            }
        }
        // rivalPos still holds last frame's rival position here; it is refreshed further down.
        if (!rivalJumping) {
            for (int i = 0; i < rampX.length; i++) {
                if ((rivalPos[0] - rampX[i]) * (rivalPos[0] - rampX[i])
                        + (rivalPos[1] - rampY[i]) * (rivalPos[1] - rampY[i]) < 330.0F) {
                    rivalRampAngle = rampAngles[i];
                    rivalJumping = true;
                }
            }
        }
        // Braking is cancelled in the air; while reversing, the jump state is left frozen.
        if (playerJumping) {
            braking = false;
            if (!reversing) {
                Vector state = new Vector();
                state.addElement(new Integer(playerRampAngle));
                state.addElement(new Float(playerJumpProgress));
                state.addElement(new Float(playerJumpHeight));
                state.addElement(new Float(playerJumpStep));
                state.addElement(playerTiltGroup);
                state.addElement(playerJumpOrientation);
                state.addElement(new Float(speed));
                state.addElement(new Boolean(playerJumping));
                Vector result = updateJump(state);
                playerRampAngle = ((Integer) result.elementAt(0)).intValue();
                playerJumpProgress = ((Float) result.elementAt(1)).floatValue();
                playerJumpHeight = ((Float) result.elementAt(2)).floatValue();
                // The camera rises by 0.02 units per unit of jump height, so the view follows the
                // bike up.
                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading - cameraLag))),
                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading - cameraLag))),
                        posZ + 0.02F * playerJumpHeight);
                playerJumpStep = ((Float) result.elementAt(3)).floatValue();
                playerTiltGroup = (Group) result.elementAt(4);
                playerJumpOrientation = (float[]) result.elementAt(5);
                speed = ((Float) result.elementAt(6)).floatValue();
                playerJumping = ((Boolean) result.elementAt(7)).booleanValue();
            }
        }
        // The rival's jump runs on rivalSpeed, so ramp speed loss also slows its path following.
        if (rivalJumping) {
            Vector state = new Vector();
            state.addElement(new Integer(rivalRampAngle));
            state.addElement(new Float(rivalJumpProgress));
            state.addElement(new Float(rivalJumpHeight));
            state.addElement(new Float(rivalJumpStep));
            state.addElement(rivalBikeGroup);
            state.addElement(rivalJumpOrientation);
            state.addElement(new Float(rivalSpeed));
            state.addElement(new Boolean(rivalJumping));
            Vector result = updateJump(state);
            rivalRampAngle = ((Integer) result.elementAt(0)).intValue();
            rivalJumpProgress = ((Float) result.elementAt(1)).floatValue();
            rivalJumpHeight = ((Float) result.elementAt(2)).floatValue();
            rivalJumpStep = ((Float) result.elementAt(3)).floatValue();
            rivalBikeGroup = (Group) result.elementAt(4);
            rivalJumpOrientation = (float[]) result.elementAt(5);
            rivalSpeed = ((Float) result.elementAt(6)).floatValue();
            rivalJumping = ((Boolean) result.elementAt(7)).booleanValue();
        }
        // Camera distance grows with speed. Example: speed 4 gives 5.5 * (1 + 4/20) = 6.6.
        if (!firstPersonView) {
            cameraDistance = (5.5F + cameraHeight) * (1.0F + speed / 20.0F);
        } else {
            cameraDistance = 0.0F;
        }
        // Finish checks stop once raceFinished is set.
        if (!raceFinished) {
            rivalGroup.getTranslation(rivalPos);
            trafficGroup.getTranslation(trafficPos);
            int finishX = 0;
            int finishY = 0;
            // Alt mode finishes where the normal race starts, and the normal race where alt mode
            // starts.
            if (Moto.getInstance().altMode) {
                if (trackIndex == 0) {
                    finishX = 1;
                    finishY = -2323;
                }
                if (trackIndex == 1) {
                    finishX = -1107;
                    finishY = -2103;
                }
                if (trackIndex == 2) {
                    finishX = -661;
                    finishY = -2411;
                }
            } else {
                if (trackIndex == 0) {
                    finishX = -166;
                    finishY = 2758;
                }
                if (trackIndex == 1) {
                    finishX = 2196;
                    finishY = 1128;
                }
                if (trackIndex == 2) {
                    finishX = 0;
                    finishY = 2678;
                }
            }
            // Squared distance under 900 means within 30 units. The rival is checked before the
            // player, so if both arrive in the same frame the rival's arrival clears playerWinning
            // first.
            if ((rivalPos[0] - finishX) * (rivalPos[0] - finishX)
                    + (rivalPos[1] - finishY) * (rivalPos[1] - finishY) < 900.0F) {
                rivalSpeed = 0.0F;
                rivalFinished = true;
                if (playerWinning) {
                    playerWinning = false;
                } else if (rivalLapPending) {
                    rivalLapPending = false;
                }
            }
            // The first finish sets bestLapTime directly; with lapNumber above 1 only a shorter
            // lap replaces it. Setting raceFinished ends the finish checks.
            if ((posX - finishX) * (posX - finishX) + (posY - finishY) * (posY - finishY) < 900.0F) {
                lastLapTime = raceTime - lapStartTime;
                if (lapNumber != 1) {
                    if (lastLapTime < bestLapTime) {
                        bestLapTime = lastLapTime;
                    }
                } else {
                    bestLapTime = raceTime - lapStartTime;
                }
                lapStartTime = raceTime;
                lapFinished = true;
                raceRunning = false;
                raceFinished = true;
            }
        }
        if (raceFinished) {
            // One-time finish actions: back to third-person view, bike shown, and the settings
            // store updated and saved when results are shown.
            if (finishFrames == 0) {
                firstPersonView = false;
                cameraDistance = (5.0F + cameraHeight) * (1.0F + speed / 20.0F);
                playerBikeMesh.setRenderingEnable(true);
                camera.setTranslation(
                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                        posZ);
                if (Moto.getInstance().showResult) {
                    if (!Moto.getInstance().altMode) {
                        ConfigStore.getInstance().settings[8] = 1;
                    } else {
                        // Only a winning alt-mode race changes the track entries; settings[7]
                        // becomes the next track's index for track numbers below 3.
                        if (playerWinning) {
                            if (Moto.getInstance().trackNumber == 1) {
                                ConfigStore.getInstance().settings[4] = 1;
                            }
                            if (Moto.getInstance().trackNumber < 3) {
                                ConfigStore.getInstance().settings[7] = (byte) (trackIndex + 1);
                            }
                            if (Moto.getInstance().trackNumber < 3) {
                                ConfigStore.getInstance().settings[8] = 0;
                            }
                        }
                    }
                    ConfigStore.getInstance().save();
                }
            }
            // Braking is forced on every frame after the finish, so the bike rolls to a stop.
            finishFrames++;
            braking = true;
        }
        // moveDir includes the steering angle and heading does not; the probe step below moves
        // along moveDir.
        moveDirX = Math.cos(Math.toRadians(heading + steerAngle));
        moveDirY = Math.sin(Math.toRadians(heading + steerAngle));
        headingX = Math.cos(Math.toRadians(heading));
        headingY = Math.sin(Math.toRadians(heading));
        nearestLeftDistance = 1000;
        nearestRightDistance = 1000;
        // Probe step: the bike is moved ahead by one frame's travel so that the segment and wall
        // tests see where it is going. It is taken back below, at the wall hit or at the !hitWall
        // check, before the real move in the driving block.
        posX += (float) (speed * moveDirX);
        posY += (float) (speed * moveDirY);
        // The left edge direction of the current segment, dotted with the heading, gives the
        // travel direction. On a forward track a negative dot means wrong way; on a reversed track
        // the meanings swap.
        if (forwardTrack) {
            if ((leftEdgeX[trackIndex][nextSegment] - leftEdgeX[trackIndex][segment]) * headingX
                    + (leftEdgeY[trackIndex][nextSegment] - leftEdgeY[trackIndex][segment]) * headingY < 0.0) {
                movingForward = false;
                wrongWay = true;
            } else {
                movingForward = true;
                wrongWay = false;
            }
        } else if ((leftEdgeX[trackIndex][nextSegment] - leftEdgeX[trackIndex][segment]) * headingX
                + (leftEdgeY[trackIndex][nextSegment] - leftEdgeY[trackIndex][segment]) * headingY < 0.0) {
            movingForward = false;
            wrongWay = false;
        } else {
            movingForward = true;
            wrongWay = true;
        }
        // advance the current track segment once the bike crosses its boundary
        if (forwardTrack) {
            if (movingForward) {
                // The cross product of (pos - right[next]) with (left[next] - right[next]) gives
                // the side of the crossing line at nextSegment. Zero or more means the bike has
                // passed it, so segment moves on, wrapping at the end. The segment can move at
                // most one step per frame, so the bike must cover less than one segment per frame.
                if ((int) ((posX - rightEdgeX[trackIndex][nextSegment])
                        * (leftEdgeY[trackIndex][nextSegment] - rightEdgeY[trackIndex][nextSegment])
                        - (posY - rightEdgeY[trackIndex][nextSegment])
                        * (leftEdgeX[trackIndex][nextSegment] - rightEdgeX[trackIndex][nextSegment])) >= 0) {
                    if (segment == rightEdgeX[trackIndex].length - 1) {
                        segment = 0;
                    } else {
                        segment++;
                    }
                }
            } else {
                // Moving backwards, the test uses the crossing line at segment itself, and zero or
                // less means the bike is behind it.
                if ((int) ((posX - rightEdgeX[trackIndex][segment])
                        * (leftEdgeY[trackIndex][segment] - rightEdgeY[trackIndex][segment])
                        - (posY - rightEdgeY[trackIndex][segment])
                        * (leftEdgeX[trackIndex][segment] - rightEdgeX[trackIndex][segment])) <= 0) {
                    if (segment == 0) {
                        segment = rightEdgeX[trackIndex].length - 1;
                    } else {
                        segment--;
                    }
                }
            }
        } else if (!movingForward) {
            if ((int) ((posX - rightEdgeX[trackIndex][segment])
                    * (leftEdgeY[trackIndex][segment] - rightEdgeY[trackIndex][segment])
                    - (posY - rightEdgeY[trackIndex][segment])
                    * (leftEdgeX[trackIndex][segment] - rightEdgeX[trackIndex][segment])) <= 0) {
                if (segment == 0) {
                    segment = rightEdgeX[trackIndex].length - 1;
                } else {
                    segment--;
                }
            }
        } else {
            if ((int) ((posX - rightEdgeX[trackIndex][segment])
                    * (leftEdgeY[trackIndex][segment] - rightEdgeY[trackIndex][segment])
                    - (posY - rightEdgeY[trackIndex][segment])
                    * (leftEdgeX[trackIndex][segment] - rightEdgeX[trackIndex][segment])) >= 0) {
                if (segment == rightEdgeX[trackIndex].length - 1) {
                    segment = 0;
                } else {
                    segment++;
                }
            }
        }
        // Neighbours wrap around both array ends, so the walls stay defined across the lap seam.
        if (segment == 0) {
            nextSegment = 1;
            prevSegment = rightEdgeX[trackIndex].length - 1;
        } else if (segment == rightEdgeX[trackIndex].length - 1) {
            nextSegment = 0;
            prevSegment = rightEdgeX[trackIndex].length - 2;
        } else {
            nextSegment = segment + 1;
            prevSegment = segment - 1;
        }
        // Walls are rebuilt relative to the new position, with the row and point order matching
        // each direction case.
        if (forwardTrack) {
            if (movingForward) {
                edgeX[1][0] = rightEdgeX[trackIndex][segment] - (int) posX;
                edgeX[1][1] = rightEdgeX[trackIndex][nextSegment] - (int) posX;
                edgeY[1][0] = rightEdgeY[trackIndex][segment] - (int) posY;
                edgeY[1][1] = rightEdgeY[trackIndex][nextSegment] - (int) posY;
                edgeX[0][0] = leftEdgeX[trackIndex][segment] - (int) posX;
                edgeX[0][1] = leftEdgeX[trackIndex][nextSegment] - (int) posX;
                edgeY[0][0] = leftEdgeY[trackIndex][segment] - (int) posY;
                edgeY[0][1] = leftEdgeY[trackIndex][nextSegment] - (int) posY;
            } else {
                edgeX[1][0] = leftEdgeX[trackIndex][nextSegment] - (int) posX;
                edgeX[1][1] = leftEdgeX[trackIndex][segment] - (int) posX;
                edgeY[1][0] = leftEdgeY[trackIndex][nextSegment] - (int) posY;
                edgeY[1][1] = leftEdgeY[trackIndex][segment] - (int) posY;
                edgeX[0][0] = rightEdgeX[trackIndex][nextSegment] - (int) posX;
                edgeX[0][1] = rightEdgeX[trackIndex][segment] - (int) posX;
                edgeY[0][0] = rightEdgeY[trackIndex][nextSegment] - (int) posY;
                edgeY[0][1] = rightEdgeY[trackIndex][segment] - (int) posY;
            }
        } else if (!movingForward) {
            edgeX[1][1] = leftEdgeX[trackIndex][segment] - (int) posX;
            edgeX[1][0] = leftEdgeX[trackIndex][nextSegment] - (int) posX;
            edgeY[1][1] = leftEdgeY[trackIndex][segment] - (int) posY;
            edgeY[1][0] = leftEdgeY[trackIndex][nextSegment] - (int) posY;
            edgeX[0][1] = rightEdgeX[trackIndex][segment] - (int) posX;
            edgeX[0][0] = rightEdgeX[trackIndex][nextSegment] - (int) posX;
            edgeY[0][1] = rightEdgeY[trackIndex][segment] - (int) posY;
            edgeY[0][0] = rightEdgeY[trackIndex][nextSegment] - (int) posY;
        } else {
            edgeX[1][0] = rightEdgeX[trackIndex][prevSegment] - (int) posX;
            edgeX[1][1] = rightEdgeX[trackIndex][segment] - (int) posX;
            edgeY[1][0] = rightEdgeY[trackIndex][prevSegment] - (int) posY;
            edgeY[1][1] = rightEdgeY[trackIndex][segment] - (int) posY;
            edgeX[0][0] = leftEdgeX[trackIndex][prevSegment] - (int) posX;
            edgeX[0][1] = leftEdgeX[trackIndex][segment] - (int) posX;
            edgeY[0][0] = leftEdgeY[trackIndex][prevSegment] - (int) posY;
            edgeY[0][1] = leftEdgeY[trackIndex][segment] - (int) posY;
        }
        if (Moto.getInstance().showResult && Moto.getInstance().altMode) {
            // rival bike follows the AI path
            if (raceRunning && !rivalFinished) {
                // Rival speed ramps up to rivalMaxSpeed, but is held at 2 while turning.
                if (rivalSpeed < rivalMaxSpeed) {
                    rivalSpeed += rivalAcceleration;
                }
                if (aiTurning) {
                    rivalSpeed = 2.0F;
                }
                rivalTravelled += rivalSpeed;
                // Straight driving: the rival heads for the next point unless that point is marked
                // as a turn.
                if (!aiTurning) {
                    if (forwardTrack) {
                        if (aiPathTurns[trackIndex][aiNext] == 0) {
                            aiDistance = (int) Math.sqrt((aiPathX[trackIndex][aiNext] - rivalPos[0])
                                    * (aiPathX[trackIndex][aiNext] - rivalPos[0])
                                    + (aiPathY[trackIndex][aiNext] - rivalPos[1])
                                    * (aiPathY[trackIndex][aiNext] - rivalPos[1]));
                            // A full step is taken while the target is at least one step away;
                            // otherwise the rival snaps onto it and the indices advance. At the
                            // second-to-last point, aiIndex becomes the last index and aiNext
                            // wraps to 0; at the last point, aiIndex wraps to 0.
                            if (aiDistance >= rivalSpeed) {
                                rivalPos[0] = rivalPos[0] + (aiPathX[trackIndex][aiNext] - rivalPos[0]) * rivalSpeed / aiDistance;
                                rivalPos[1] = rivalPos[1] + (aiPathY[trackIndex][aiNext] - rivalPos[1]) * rivalSpeed / aiDistance;
                                rivalGroup.setTranslation(rivalPos[0], rivalPos[1], posZ - bikeHeightOffset);
                            } else {
                                rivalPos[0] = aiPathX[trackIndex][aiNext];
                                rivalPos[1] = aiPathY[trackIndex][aiNext];
                                rivalGroup.setTranslation(rivalPos[0], rivalPos[1], posZ - bikeHeightOffset);
                                if (aiIndex < aiPathX[trackIndex].length - 2) {
                                    aiIndex++;
                                    aiNext++;
                                } else if (aiIndex == aiPathX[trackIndex].length - 2) {
                                    aiIndex = aiPathX[trackIndex].length - 1;
                                    aiNext = 0;
                                } else {
                                    aiIndex = 0;
                                    aiNext++;
                                }
                            }
                        } else {
                            // Turn start: the turn ends two points ahead, with wrap-around. The
                            // marker at aiNext is overwritten with the number of frames the turn
                            // takes, the chord length over rivalSpeed. Example: a 40-unit chord at
                            // speed 2 gives 20 frames, and the point stays marked as a turn on
                            // later laps.
                            aiTurning = true;
                            aiTurnStep = 1;
                            if (aiIndex < aiPathX[trackIndex].length - 2) {
                                aiTurnEnd = aiIndex + 2;
                            } else if (aiIndex == aiPathX[trackIndex].length - 2) {
                                aiTurnEnd = 0;
                            } else {
                                aiTurnEnd = 1;
                            }
                            if (aiTurning) {
                                rivalSpeed = 2.0F;
                            }
                            aiDistance = (int) Math.sqrt((aiPathX[trackIndex][aiTurnEnd] - aiPathX[trackIndex][aiIndex])
                                    * (aiPathX[trackIndex][aiTurnEnd] - aiPathX[trackIndex][aiIndex])
                                    + (aiPathY[trackIndex][aiTurnEnd] - aiPathY[trackIndex][aiIndex])
                                    * (aiPathY[trackIndex][aiTurnEnd] - aiPathY[trackIndex][aiIndex]));
                            if (rivalSpeed != 0.0F) {
                                aiPathTurns[trackIndex][aiNext] = (int) (aiDistance / rivalSpeed);
                            }
                        }
                    } else if (aiPathTurns[trackIndex][aiPrev] == 0) {
                        // Same straight-line following against array order, heading for aiPrev and
                        // stepping indices down with wrap-around.
                        aiDistance = (int) Math.sqrt((aiPathX[trackIndex][aiPrev] - rivalPos[0])
                                * (aiPathX[trackIndex][aiPrev] - rivalPos[0])
                                + (aiPathY[trackIndex][aiPrev] - rivalPos[1])
                                * (aiPathY[trackIndex][aiPrev] - rivalPos[1]));
                        if (aiDistance >= rivalSpeed) {
                            rivalPos[0] = rivalPos[0] + (aiPathX[trackIndex][aiPrev] - rivalPos[0]) * rivalSpeed / aiDistance;
                            rivalPos[1] = rivalPos[1] + (aiPathY[trackIndex][aiPrev] - rivalPos[1]) * rivalSpeed / aiDistance;
                            rivalGroup.setTranslation(rivalPos[0], rivalPos[1], posZ - bikeHeightOffset);
                        } else {
                            rivalPos[0] = aiPathX[trackIndex][aiPrev];
                            rivalPos[1] = aiPathY[trackIndex][aiPrev];
                            rivalGroup.setTranslation(rivalPos[0], rivalPos[1], posZ - bikeHeightOffset);
                            if (aiIndex > 1) {
                                aiIndex--;
                                aiPrev--;
                            } else if (aiIndex == 1) {
                                aiIndex = 0;
                                aiPrev = aiPathX[trackIndex].length - 1;
                            } else {
                                aiIndex = aiPathX[trackIndex].length - 1;
                                aiPrev--;
                            }
                        }
                    } else {
                        // Reverse-order turn start: the end point is two steps back, wrapping to
                        // the last or second-to-last index near 0.
                        aiTurning = true;
                        aiTurnStep = 1;
                        if (aiIndex > 1) {
                            aiTurnEndBack = aiIndex - 2;
                        } else if (aiIndex == 1) {
                            aiTurnEndBack = aiPathX[trackIndex].length - 1;
                        } else {
                            aiTurnEndBack = aiPathX[trackIndex].length - 2;
                        }
                        if (aiTurning) {
                            rivalSpeed = 2.0F;
                        }
                        aiDistance = (int) Math.sqrt((aiPathX[trackIndex][aiTurnEndBack] - aiPathX[trackIndex][aiIndex])
                                * (aiPathX[trackIndex][aiTurnEndBack] - aiPathX[trackIndex][aiIndex])
                                + (aiPathY[trackIndex][aiTurnEndBack] - aiPathY[trackIndex][aiIndex])
                                * (aiPathY[trackIndex][aiTurnEndBack] - aiPathY[trackIndex][aiIndex]));
                        if (rivalSpeed != 0.0F) {
                            aiPathTurns[trackIndex][aiPrev] = (int) (aiDistance / rivalSpeed);
                        }
                    }
                }
                // Turn interpolation: the target slides from aiNext toward aiTurnEnd by aiTurnStep
                // / turns of the gap each frame. The blend term is int arithmetic and truncates;
                // for example, a gap of 30 at step 1 of 20 adds 30 * 1 / 20 = 1.
                if (aiTurning && forwardTrack) {
                    // On the first turn frame, rivalDir still holds the straight-line heading;
                    // after that it takes the previous frame's aiDir, so each frame rotates only
                    // by the change.
                    if (aiTurnStep != 1) {
                        rivalDirX = aiDirX;
                        rivalDirY = aiDirY;
                    }
                    aiDirX = aiPathX[trackIndex][aiNext] - rivalPos[0]
                            + (aiPathX[trackIndex][aiTurnEnd] - aiPathX[trackIndex][aiNext]) * aiTurnStep
                            / aiPathTurns[trackIndex][aiNext];
                    aiDirY = aiPathY[trackIndex][aiNext] - rivalPos[1]
                            + (aiPathY[trackIndex][aiTurnEnd] - aiPathY[trackIndex][aiNext]) * aiTurnStep
                            / aiPathTurns[trackIndex][aiNext];
                    for (int i = 0; i < 16; i++) {
                        matrix[i] = 0.0F;
                    }
                    // The rotation between the old and new direction is built as in resetRival and
                    // post-multiplied into the rival's transform, so the model turns a little each
                    // frame.
                    normProduct = (float) Math.sqrt((rivalDirX * rivalDirX + rivalDirY * rivalDirY)
                            * (aiDirX * aiDirX + aiDirY * aiDirY));
                    cosAngle = (aiDirX * rivalDirX + aiDirY * rivalDirY) / normProduct;
                    sinAngle = (rivalDirX * aiDirY - aiDirX * rivalDirY) / normProduct;
                    matrix[0] = cosAngle;
                    matrix[1] = -sinAngle;
                    matrix[4] = sinAngle;
                    matrix[5] = cosAngle;
                    matrix[10] = 1.0F;
                    matrix[15] = 1.0F;
                    rivalGroup.getTransform(rotTransformA);
                    rotTransformB.set(matrix);
                    rotTransformA.postMultiply(rotTransformB);
                    rivalGroup.setTransform(rotTransformA);
                    // The rival moves rivalSpeed units along the current steering vector.
                    aiDirLength = (float) Math.sqrt(aiDirX * aiDirX + aiDirY * aiDirY);
                    rivalPos[0] += aiDirX * rivalSpeed / aiDirLength;
                    rivalPos[1] += aiDirY * rivalSpeed / aiDirLength;
                    rivalGroup.setTranslation(rivalPos[0], rivalPos[1], posZ - bikeHeightOffset);
                    // After the last turn frame, the indices jump by two past the turn's end
                    // point, with separate wrap cases for the last three indices.
                    if (aiTurnStep < aiPathTurns[trackIndex][aiNext]) {
                        aiTurnStep++;
                    } else {
                        aiTurning = false;
                        rivalDirX = aiDirX;
                        rivalDirY = aiDirY;
                        if (aiIndex < aiPathX[trackIndex].length - 3) {
                            aiIndex += 2;
                            aiNext += 2;
                        } else if (aiIndex == aiPathX[trackIndex].length - 3) {
                            aiIndex = aiPathX[trackIndex].length - 1;
                            aiNext = 0;
                        } else if (aiIndex == aiPathX[trackIndex].length - 2) {
                            aiIndex = 0;
                            aiNext = 1;
                        } else {
                            aiIndex = 1;
                            aiNext = 2;
                        }
                        // Final alignment toward the new aiNext, so the rival faces its next
                        // straight.
                        aiDirX = aiPathX[trackIndex][aiNext] - rivalPos[0];
                        aiDirY = aiPathY[trackIndex][aiNext] - rivalPos[1];
                        for (int i = 0; i < 16; i++) {
                            matrix[i] = 0.0F;
                        }
                        normProduct = (float) Math.sqrt((rivalDirX * rivalDirX + rivalDirY * rivalDirY)
                                * (aiDirX * aiDirX + aiDirY * aiDirY));
                        cosAngle = (aiDirX * rivalDirX + aiDirY * rivalDirY) / normProduct;
                        sinAngle = (rivalDirX * aiDirY - aiDirX * rivalDirY) / normProduct;
                        matrix[0] = cosAngle;
                        matrix[1] = -sinAngle;
                        matrix[4] = sinAngle;
                        matrix[5] = cosAngle;
                        matrix[10] = 1.0F;
                        matrix[15] = 1.0F;
                        rivalGroup.getTransform(rotTransformA);
                        rotTransformB.set(matrix);
                        rotTransformA.postMultiply(rotTransformB);
                        rivalGroup.setTransform(rotTransformA);
                        rivalDirX = aiDirX;
                        rivalDirY = aiDirY;
                    }
                }
                // Mirror of the forward turn for reverse-order driving, using aiPrev and
                // aiTurnEndBack.
                if (aiTurning && !forwardTrack) {
                    if (aiTurnStep != 1) {
                        rivalDirX = aiDirX;
                        rivalDirY = aiDirY;
                    }
                    aiDirX = aiPathX[trackIndex][aiPrev] - rivalPos[0]
                            + (aiPathX[trackIndex][aiTurnEndBack] - aiPathX[trackIndex][aiPrev]) * aiTurnStep
                            / aiPathTurns[trackIndex][aiPrev];
                    aiDirY = aiPathY[trackIndex][aiPrev] - rivalPos[1]
                            + (aiPathY[trackIndex][aiTurnEndBack] - aiPathY[trackIndex][aiPrev]) * aiTurnStep
                            / aiPathTurns[trackIndex][aiPrev];
                    for (int i = 0; i < 16; i++) {
                        matrix[i] = 0.0F;
                    }
                    normProduct = (float) Math.sqrt((rivalDirX * rivalDirX + rivalDirY * rivalDirY)
                            * (aiDirX * aiDirX + aiDirY * aiDirY));
                    cosAngle = (aiDirX * rivalDirX + aiDirY * rivalDirY) / normProduct;
                    sinAngle = (rivalDirX * aiDirY - aiDirX * rivalDirY) / normProduct;
                    matrix[0] = cosAngle;
                    matrix[1] = -sinAngle;
                    matrix[4] = sinAngle;
                    matrix[5] = cosAngle;
                    matrix[10] = 1.0F;
                    matrix[15] = 1.0F;
                    rivalGroup.getTransform(rotTransformA);
                    rotTransformB.set(matrix);
                    rotTransformA.postMultiply(rotTransformB);
                    rivalGroup.setTransform(rotTransformA);
                    aiDirLength = (float) Math.sqrt(aiDirX * aiDirX + aiDirY * aiDirY);
                    rivalPos[0] += aiDirX * rivalSpeed / aiDirLength;
                    rivalPos[1] += aiDirY * rivalSpeed / aiDirLength;
                    rivalGroup.setTranslation(rivalPos[0], rivalPos[1], posZ - bikeHeightOffset);
                    if (aiTurnStep < aiPathTurns[trackIndex][aiPrev]) {
                        aiTurnStep++;
                    } else {
                        aiTurning = false;
                        rivalDirX = aiDirX;
                        rivalDirY = aiDirY;
                        // Indices step down by two, with wrap cases for aiIndex 2, 1 and 0.
                        if (aiIndex > 2) {
                            aiIndex -= 2;
                            aiPrev -= 2;
                        } else if (aiIndex == 2) {
                            aiIndex = 0;
                            aiPrev = aiPathX[trackIndex].length - 1;
                        } else if (aiIndex == 1) {
                            aiIndex = aiPathX[trackIndex].length - 1;
                            aiPrev = aiPathX[trackIndex].length - 2;
                        } else {
                            aiIndex = aiPathX[trackIndex].length - 2;
                            aiPrev = aiPathX[trackIndex].length - 3;
                        }
                        aiDirX = aiPathX[trackIndex][aiPrev] - rivalPos[0];
                        aiDirY = aiPathY[trackIndex][aiPrev] - rivalPos[1];
                        for (int i = 0; i < 16; i++) {
                            matrix[i] = 0.0F;
                        }
                        normProduct = (float) Math.sqrt((rivalDirX * rivalDirX + rivalDirY * rivalDirY)
                                * (aiDirX * aiDirX + aiDirY * aiDirY));
                        cosAngle = (aiDirX * rivalDirX + aiDirY * rivalDirY) / normProduct;
                        sinAngle = (rivalDirX * aiDirY - aiDirX * rivalDirY) / normProduct;
                        matrix[0] = cosAngle;
                        matrix[1] = -sinAngle;
                        matrix[4] = sinAngle;
                        matrix[5] = cosAngle;
                        matrix[10] = 1.0F;
                        matrix[15] = 1.0F;
                        rivalGroup.getTransform(rotTransformA);
                        rotTransformB.set(matrix);
                        rotTransformA.postMultiply(rotTransformB);
                        rivalGroup.setTransform(rotTransformA);
                        rivalDirX = aiDirX;
                        rivalDirY = aiDirY;
                    }
                }
            }
            // collision with the rival bike
            rivalDistance = (float) Math.sqrt((posX - rivalPos[0]) * (posX - rivalPos[0])
                    + (posY - rivalPos[1]) * (posY - rivalPos[1]));
            // Alignment is the cosine between the player's offset from the rival and the rival's
            // direction.
            rivalAlignment = (float) (((posX - rivalPos[0]) * rivalDirX + (posY - rivalPos[1]) * rivalDirY)
                    / (rivalDistance * Math.sqrt(rivalDirX * rivalDirX + rivalDirY * rivalDirY)));
            // The hit radius grows along the rival's line: 1 unit beside it and up to 4 units
            // straight ahead or behind. Example: alignment 0.5 gives 1 + 3 * 0.125 = 1.375.
            if (rivalDistance < 1.0F + 3.0F * Math.abs(rivalAlignment * rivalAlignment * rivalAlignment)) {
                rivalHit = true;
            }
            if (rivalHit) {
                // Vibration is used only when vibrationMode is 0.
                if (Moto.getInstance().vibrationMode == 0) {
                    Display.getDisplay(Moto.getInstance()).vibrate(500);
                }
                rivalHit = false;
                // Player behind the rival: the rival is shoved one unit along the player's
                // heading, and the player bounces 20 degrees one way or the other, 50 when stopped
                // and turning the positive way. The player is also moved back 0.5 units with model
                // and camera.
                if (rivalAlignment < 0.0F) {
                    pushVector[0] = (float) headingX;
                    pushVector[1] = (float) headingY;
                    rivalTravelled += 1.0F;
                    if (!aiTurning) {
                        rivalPos[0] += pushVector[0];
                        rivalPos[1] += pushVector[1];
                        if (forwardTrack) {
                            aiDirX = aiPathX[trackIndex][aiNext] - rivalPos[0];
                            aiDirY = aiPathY[trackIndex][aiNext] - rivalPos[1];
                        } else {
                            aiDirX = aiPathX[trackIndex][aiPrev] - rivalPos[0];
                            aiDirY = aiPathY[trackIndex][aiPrev] - rivalPos[1];
                        }
                    } else {
                        // During a turn, the shove also shifts the steering vector by the push, so
                        // the turn's rotation picks it up.
                        rivalDirX = aiDirX;
                        rivalDirY = aiDirY;
                        aiDirX -= pushVector[0];
                        aiDirY -= pushVector[1];
                        rivalPos[0] += pushVector[0];
                        rivalPos[1] += pushVector[1];
                    }
                    normProduct = (float) Math.sqrt((rivalDirX * rivalDirX + rivalDirY * rivalDirY)
                            * (aiDirX * aiDirX + aiDirY * aiDirY));
                    cosAngle = (aiDirX * rivalDirX + aiDirY * rivalDirY) / normProduct;
                    sinAngle = (rivalDirX * aiDirY - aiDirX * rivalDirY) / normProduct;
                    if (sinAngle > 0.0F) {
                        bounceAngle = 20.0F;
                        if (speed == 0.0F) {
                            bounceAngle += 30.0F;
                        }
                    } else {
                        bounceAngle = -20.0F;
                    }
                    heading += bounceAngle;
                    matrix[0] = cosAngle;
                    matrix[1] = -sinAngle;
                    matrix[4] = sinAngle;
                    matrix[5] = cosAngle;
                    matrix[10] = 1.0F;
                    matrix[15] = 1.0F;
                    rivalGroup.getTransform(rotTransformA);
                    rotTransformB.set(matrix);
                    rotTransformA.postMultiply(rotTransformB);
                    rivalGroup.setTransform(rotTransformA);
                    rivalDirX = aiDirX;
                    rivalDirY = aiDirY;
                    // Only a nearly head-on hit with the rival more than 1.7 units ahead cuts
                    // speed: speed becomes |speed - 0.5 * speed * |cos||. Example: speed 3 with
                    // |cos| 1 gives 1.5, and off-road leaves a tenth of that.
                    if (Math.abs(cosAngle) > 0.9F
                            && (rivalPos[0] - posX) * headingX + (rivalPos[1] - posY) * headingY > 1.7F) {
                        speed = Math.abs(speed - 0.5F * speed * Math.abs(cosAngle));
                        if (offRoad) {
                            speed = 0.1F * speed;
                        }
                    }
                    posX -= (float) (0.5 * moveDirX);
                    posY -= (float) (0.5 * moveDirY);
                    playerGroup.setTranslation(posX, posY, posZ - bikeHeightOffset);
                    playerGroup.postRotate(bounceAngle, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading - cameraLag))),
                            posZ + 0.02F * playerJumpHeight);
                    camera.postRotate(bounceAngle, 0.0F, 1.0F, 0.0F);
                    scrollBackground(bounceAngle);
                } else {
                    // Player ahead: the rival loses 30 percent of its speed and is pushed back one
                    // unit, and the player is not slowed.
                    pushVector[0] = (float) headingX;
                    pushVector[1] = (float) headingY;
                    rivalSpeed -= rivalSpeed * 0.3F;
                    rivalPos[0] -= pushVector[0];
                    rivalPos[1] -= pushVector[1];
                    rivalTravelled -= 1.0F;
                }
            }
            // collision with the traffic car
            trafficDistance = (float) Math.sqrt((posX - trafficPos[0]) * (posX - trafficPos[0])
                    + (posY - trafficPos[1]) * (posY - trafficPos[1]));
            trafficAlignment = (float) (((posX - trafficPos[0]) * trafficDirX + (posY - trafficPos[1]) * trafficDirY)
                    / (trafficDistance * Math.sqrt(trafficDirX * trafficDirX + trafficDirY * trafficDirY)));
            // Same distance test for the traffic car, but a hit only counts toward the crash limit
            // and does not move anything.
            if (trafficDistance < 1.0F + 3.0F * Math.abs(trafficAlignment * trafficAlignment * trafficAlignment)) {
                trafficHit = true;
            }
            if (trafficHit) {
                if (Moto.getInstance().vibrationMode == 0) {
                    Display.getDisplay(Moto.getInstance()).vibrate(500);
                }
                trafficHit = false;
                // A hit counts only once crashInterval has passed since the last counted one.
                // Reaching maxCrashes disqualifies the player: speed is saved and zeroed, and the
                // pause panel opens on row 1.
                if ((int) System.currentTimeMillis() - lastCrashTime > crashInterval) {
                    crashCount++;
                    lastCrashTime = (int) System.currentTimeMillis();
                    if (crashCount >= maxCrashes) {
                        disqualified = true;
                        pauseStartTime = (int) System.currentTimeMillis();
                        paused = true;
                        savedSpeed = speed;
                        speed = 0.0F;
                        raceRunning = false;
                        menuSelection = 1;
                    }
                }
            }
        }
        try {
            if (speed != 0.0F) {
                // Counter cycles 0 to 3 while the bike moves.
                if (wheelFrame < 3) {
                    wheelFrame++;
                } else {
                    wheelFrame = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (offRoad) {
            brakeFrame++;
            if (brakeFrame > 2) {
                brakeFrame = 0;
            }
        }
        // which side of each road edge the bike is on
        rightSide = edgeX[1][0] * edgeY[1][1] - edgeY[1][0] * edgeX[1][1];
        leftSide = -(edgeX[0][0] * edgeY[0][1] - edgeY[0][0] * edgeX[0][1]);
        // Inside both walls, or anywhere once the race is finished, the wall flags are cleared.
        if (rightSide >= 0 && leftSide >= 0 || raceFinished) {
            pushedBack = false;
            hitWall = false;
            if (needsRealign && speed < 0.5F) {
                needsRealign = false;
                edgeLengthSq = (edgeX[0][1] - edgeX[0][0]) * (edgeX[0][1] - edgeX[0][0])
                        + (edgeY[0][1] - edgeY[0][0]) * (edgeY[0][1] - edgeY[0][0]);
                projX = (edgeX[0][1] - edgeX[0][0])
                        * ((edgeX[0][1] - edgeX[0][0]) * -edgeX[0][0] + (edgeY[0][1] - edgeY[0][0]) * -edgeY[0][0])
                        / edgeLengthSq;
                projY = (edgeY[0][1] - edgeY[0][0])
                        * ((edgeX[0][1] - edgeX[0][0]) * -edgeX[0][0] + (edgeY[0][1] - edgeY[0][0]) * -edgeY[0][0])
                        / edgeLengthSq;
                edgeDistance = (float) Math.sqrt((-edgeX[0][0] - projX) * (-edgeX[0][0] - projX)
                        + (-edgeY[0][0] - projY) * (-edgeY[0][0] - projY));
                posX += (10.0F / edgeDistance - 1.0F) * (-edgeX[0][0] - projX);
                posY += (10.0F / edgeDistance - 1.0F) * (-edgeY[0][0] - projY);
                edgeDistance = (float) Math.sqrt(edgeLengthSq);
                cosAngle = (float) (((edgeX[0][1] - edgeX[0][0]) * headingX + (edgeY[0][1] - edgeY[0][0]) * headingY)
                        / edgeDistance);
                sinAngle = (float) (((edgeY[0][1] - edgeY[0][0]) * headingX - (edgeX[0][1] - edgeX[0][0]) * headingY)
                        / edgeDistance);
                realignAngle = (float) Math.toDegrees(arcCos(cosAngle));
                if (sinAngle < 0.0F) {
                    realignAngle = -realignAngle;
                }
                heading += realignAngle;
                playerGroup.postRotate(realignAngle, 0.0F, 0.0F, 1.0F);
                playerGroup.setTranslation(posX, posY, posZ - bikeHeightOffset);
                camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                cameraYaw += cameraLag;
                scrollBackground(cameraLag);
                cameraLag = 0.0F;
                camera.setTranslation(
                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                        posZ + 0.02F * playerJumpHeight);
                camera.postRotate(realignAngle, 0.0F, 1.0F, 0.0F);
                cameraYaw += realignAngle;
                scrollBackground(realignAngle);
            }
        } else {
            // Outside a wall: the crash may count toward the limit, the probe step is taken back,
            // and the bike either glances off or stops.
            hitWall = true;
            collided = true;
            if ((int) System.currentTimeMillis() - lastCrashTime > crashInterval) {
                crashCount++;
                lastCrashTime = (int) System.currentTimeMillis();
                if (crashCount >= maxCrashes) {
                    disqualified = true;
                    pauseStartTime = (int) System.currentTimeMillis();
                    paused = true;
                    savedSpeed = speed;
                    speed = 0.0F;
                    raceRunning = false;
                    menuSelection = 1;
                }
            }
            if (Moto.getInstance().vibrationMode == 0) {
                Display.getDisplay(Moto.getInstance()).vibrate(500);
            }
            posX -= (float) (speed * moveDirX);
            posY -= (float) (speed * moveDirY);
            playerGroup.setTranslation(posX, posY, posZ - bikeHeightOffset);
            camera.setTranslation(
                    posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                    posZ + 0.02F * playerJumpHeight);
            wallGlance = false;
            // A shallow hit, where the wall direction dotted with the heading is above 0.7,
            // deflects the bike 10 degrees back inward and cuts speed by 10 percent above 0.5.
            // Hitting the right wall turns the heading positive and the left wall negative.
            if (rightSide < 0) {
                wallLength = (float) Math.sqrt((edgeX[1][1] - edgeX[1][0]) * (edgeX[1][1] - edgeX[1][0])
                        + (edgeY[1][1] - edgeY[1][0]) * (edgeY[1][1] - edgeY[1][0]));
                wallCos = (float) (((edgeX[1][1] - edgeX[1][0]) * headingX + (edgeY[1][1] - edgeY[1][0]) * headingY)
                        / wallLength);
                if (wallCos > 0.7F) {
                    wallGlance = true;
                    if (speed > 0.5F) {
                        speed *= 0.9F;
                    }
                    heading += 10.0F;
                    playerGroup.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(
                            posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posZ + 0.02F * playerJumpHeight);
                    camera.postRotate(10.0F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += 10.0F;
                    scrollBackground(10.0F);
                }
            } else if (leftSide < 0) {
                wallLength = (float) Math.sqrt((edgeX[0][1] - edgeX[0][0]) * (edgeX[0][1] - edgeX[0][0])
                        + (edgeY[0][1] - edgeY[0][0]) * (edgeY[0][1] - edgeY[0][0]));
                wallCos = (float) (((edgeX[0][1] - edgeX[0][0]) * headingX + (edgeY[0][1] - edgeY[0][0]) * headingY)
                        / wallLength);
                if (wallCos > 0.7F) {
                    wallGlance = true;
                    if (speed > 0.5F) {
                        speed *= 0.9F;
                    }
                    heading -= 10.0F;
                    playerGroup.postRotate(-10.0F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(
                            posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posZ + 0.02F * playerJumpHeight);
                    camera.postRotate(-10.0F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += -10.0F;
                    scrollBackground(-10.0F);
                }
            }
            // A steeper hit stops the bike dead, then recomputes direction, segment and walls at
            // the corrected position.
            if (!wallGlance) {
                speed = 0.0F;
                if (forwardTrack) {
                    if ((leftEdgeX[trackIndex][nextSegment] - leftEdgeX[trackIndex][segment]) * headingX
                            + (leftEdgeY[trackIndex][nextSegment] - leftEdgeY[trackIndex][segment]) * headingY < 0.0) {
                        movingForward = false;
                    } else {
                        movingForward = true;
                    }
                } else if ((leftEdgeX[trackIndex][prevSegment] - leftEdgeX[trackIndex][segment]) * headingX
                        + (leftEdgeY[trackIndex][prevSegment] - leftEdgeY[trackIndex][segment]) * headingY < 0.0) {
                    movingForward = true;
                } else {
                    movingForward = false;
                }
                if (forwardTrack) {
                    if (movingForward) {
                        if ((int) ((posX - rightEdgeX[trackIndex][nextSegment])
                                * (leftEdgeY[trackIndex][nextSegment] - rightEdgeY[trackIndex][nextSegment])
                                - (posY - rightEdgeY[trackIndex][nextSegment])
                                * (leftEdgeX[trackIndex][nextSegment] - rightEdgeX[trackIndex][nextSegment])) >= 0) {
                            if (segment == rightEdgeX[trackIndex].length - 1) {
                                segment = 0;
                            } else {
                                segment++;
                            }
                        }
                    } else {
                        if ((int) ((posX - rightEdgeX[trackIndex][segment])
                                * (leftEdgeY[trackIndex][segment] - rightEdgeY[trackIndex][segment])
                                - (posY - rightEdgeY[trackIndex][segment])
                                * (leftEdgeX[trackIndex][segment] - rightEdgeX[trackIndex][segment])) <= 0) {
                            if (segment == 0) {
                                segment = rightEdgeX[trackIndex].length - 1;
                            } else {
                                segment--;
                            }
                        }
                    }
                } else if (!movingForward) {
                    if ((int) ((posX - rightEdgeX[trackIndex][prevSegment])
                            * (leftEdgeY[trackIndex][prevSegment] - rightEdgeY[trackIndex][prevSegment])
                            - (posY - rightEdgeY[trackIndex][prevSegment])
                            * (leftEdgeX[trackIndex][prevSegment] - rightEdgeX[trackIndex][prevSegment])) <= 0) {
                        if (segment == 0) {
                            segment = rightEdgeX[trackIndex].length - 1;
                        } else {
                            segment--;
                        }
                    }
                } else {
                    if ((int) ((posX - rightEdgeX[trackIndex][segment])
                            * (leftEdgeY[trackIndex][segment] - rightEdgeY[trackIndex][segment])
                            - (posY - rightEdgeY[trackIndex][segment])
                            * (leftEdgeX[trackIndex][segment] - rightEdgeX[trackIndex][segment])) >= 0) {
                        if (segment == rightEdgeX[trackIndex].length - 1) {
                            segment = 0;
                        } else {
                            segment++;
                        }
                    }
                }
                if (segment == 0) {
                    nextSegment = 1;
                    prevSegment = rightEdgeX[trackIndex].length - 1;
                } else if (segment == rightEdgeX[trackIndex].length - 1) {
                    nextSegment = 0;
                    prevSegment = rightEdgeX[trackIndex].length - 2;
                } else {
                    nextSegment = segment + 1;
                    prevSegment = segment - 1;
                }
                if (forwardTrack) {
                    if (movingForward) {
                        edgeX[1][0] = rightEdgeX[trackIndex][segment] - (int) posX;
                        edgeX[1][1] = rightEdgeX[trackIndex][nextSegment] - (int) posX;
                        edgeY[1][0] = rightEdgeY[trackIndex][segment] - (int) posY;
                        edgeY[1][1] = rightEdgeY[trackIndex][nextSegment] - (int) posY;
                        edgeX[0][0] = leftEdgeX[trackIndex][segment] - (int) posX;
                        edgeX[0][1] = leftEdgeX[trackIndex][nextSegment] - (int) posX;
                        edgeY[0][0] = leftEdgeY[trackIndex][segment] - (int) posY;
                        edgeY[0][1] = leftEdgeY[trackIndex][nextSegment] - (int) posY;
                    } else {
                        edgeX[1][0] = leftEdgeX[trackIndex][nextSegment] - (int) posX;
                        edgeX[1][1] = leftEdgeX[trackIndex][segment] - (int) posX;
                        edgeY[1][0] = leftEdgeY[trackIndex][nextSegment] - (int) posY;
                        edgeY[1][1] = leftEdgeY[trackIndex][segment] - (int) posY;
                        edgeX[0][0] = rightEdgeX[trackIndex][nextSegment] - (int) posX;
                        edgeX[0][1] = rightEdgeX[trackIndex][segment] - (int) posX;
                        edgeY[0][0] = rightEdgeY[trackIndex][nextSegment] - (int) posY;
                        edgeY[0][1] = rightEdgeY[trackIndex][segment] - (int) posY;
                    }
                } else if (!movingForward) {
                    edgeX[1][1] = leftEdgeX[trackIndex][segment] - (int) posX;
                    edgeX[1][0] = leftEdgeX[trackIndex][nextSegment] - (int) posX;
                    edgeY[1][1] = leftEdgeY[trackIndex][segment] - (int) posY;
                    edgeY[1][0] = leftEdgeY[trackIndex][nextSegment] - (int) posY;
                    edgeX[0][1] = rightEdgeX[trackIndex][segment] - (int) posX;
                    edgeX[0][0] = rightEdgeX[trackIndex][nextSegment] - (int) posX;
                    edgeY[0][1] = rightEdgeY[trackIndex][segment] - (int) posY;
                    edgeY[0][0] = rightEdgeY[trackIndex][nextSegment] - (int) posY;
                } else {
                    edgeX[1][0] = rightEdgeX[trackIndex][prevSegment] - (int) posX;
                    edgeX[1][1] = rightEdgeX[trackIndex][segment] - (int) posX;
                    edgeY[1][0] = rightEdgeY[trackIndex][prevSegment] - (int) posY;
                    edgeY[1][1] = rightEdgeY[trackIndex][segment] - (int) posY;
                    edgeX[0][0] = leftEdgeX[trackIndex][prevSegment] - (int) posX;
                    edgeX[0][1] = leftEdgeX[trackIndex][segment] - (int) posX;
                    edgeY[0][0] = leftEdgeY[trackIndex][prevSegment] - (int) posY;
                    edgeY[0][1] = leftEdgeY[trackIndex][segment] - (int) posY;
                }
                // Speed was zeroed just above, so this push is exactly one unit back along the
                // move direction, and pushedBack limits it to once per wall contact.
                if (!pushedBack) {
                    posX -= (float) ((0.2 * speed + 1.0) * moveDirX);
                    posY -= (float) ((0.2 * speed + 1.0) * moveDirY);
                    pushedBack = true;
                }
            }
        }
        // No wall hit: the probe step is taken back here, and the real move happens in the driving
        // block.
        if (!hitWall) {
            posX -= (float) (speed * moveDirX);
            posY -= (float) (speed * moveDirY);
        }
        // road sign tracking
        if (forwardTrack) {
            // A sign is passed when the bike comes within about 49.5 units of it, squared distance
            // 2450; signIndex then moves on, wrapping, with nextSign kept one ahead.
            if (movingForward) {
                if ((signX[trackIndex][signIndex] - posX) * (signX[trackIndex][signIndex] - posX)
                        + (signY[trackIndex][signIndex] - posY) * (signY[trackIndex][signIndex] - posY) <= 2450.0F) {
                    if (signIndex < signX[trackIndex].length - 1) {
                        signIndex++;
                    } else {
                        signIndex = 0;
                    }
                    if (signIndex < signX[trackIndex].length - 1) {
                        nextSign = signIndex + 1;
                    } else {
                        nextSign = 0;
                    }
                }
            } else {
                // Moving backwards on a forward track steps back to the previous sign when near
                // it, but never below index 0.
                if (signIndex == 0) {
                    prevSign = signX[trackIndex].length - 1;
                } else {
                    prevSign = signIndex - 1;
                }
                if ((signX[trackIndex][prevSign] - posX) * (signX[trackIndex][prevSign] - posX)
                        + (signY[trackIndex][prevSign] - posY) * (signY[trackIndex][prevSign] - posY) <= 2450.0F) {
                    if (signIndex > 0) {
                        signIndex--;
                    }
                    if (signIndex > 0) {
                        prevSign = signIndex - 1;
                    }
                }
            }
        } else if (movingForward) {
            if (signIndex == signX[trackIndex].length - 1) {
                nextSign = 0;
            } else {
                nextSign = signIndex + 1;
            }
            if ((signX[trackIndex][nextSign] - posX) * (signX[trackIndex][nextSign] - posX)
                    + (signY[trackIndex][nextSign] - posY) * (signY[trackIndex][nextSign] - posY) <= 2450.0F) {
                if (signIndex < signX[trackIndex].length - 1) {
                    signIndex++;
                } else {
                    signIndex = 0;
                }
                if (signIndex < signX[trackIndex].length - 1) {
                    nextSign = signIndex + 1;
                } else {
                    nextSign = 0;
                }
            }
        } else if ((signX[trackIndex][signIndex] - posX) * (signX[trackIndex][signIndex] - posX)
                + (signY[trackIndex][signIndex] - posY) * (signY[trackIndex][signIndex] - posY) <= 2450.0F) {
            if (signIndex > 0) {
                signIndex--;
            } else {
                signIndex = signX[trackIndex].length - 1;
            }
            if (signIndex > 0) {
                prevSign = signIndex - 1;
            } else {
                prevSign = signX[trackIndex].length - 1;
            }
        }
        // Arrows show within 100 units of the current sign, squared distance 10000, and only when
        // not going the wrong way. The direction's sign picks the arrow, mirrored on a reversed
        // track.
        if (!wrongWay) {
            if (forwardTrack) {
                if ((signX[trackIndex][signIndex] - posX) * (signX[trackIndex][signIndex] - posX)
                        + (signY[trackIndex][signIndex] - posY) * (signY[trackIndex][signIndex] - posY) <= 10000.0F) {
                    if (signDirections[trackIndex][signIndex] > 0) {
                        showRightSign = true;
                        showLeftSign = false;
                    } else {
                        showRightSign = false;
                        showLeftSign = true;
                    }
                } else {
                    showRightSign = false;
                    showLeftSign = false;
                }
            } else if ((signX[trackIndex][signIndex] - posX) * (signX[trackIndex][signIndex] - posX)
                    + (signY[trackIndex][signIndex] - posY) * (signY[trackIndex][signIndex] - posY) <= 10000.0F) {
                if (signDirections[trackIndex][signIndex] < 0) {
                    showRightSign = true;
                    showLeftSign = false;
                } else {
                    showRightSign = false;
                    showLeftSign = true;
                }
            } else {
                showRightSign = false;
                showLeftSign = false;
            }
        } else {
            showRightSign = false;
            showLeftSign = false;
        }
        if (paused) {
            driving = false;
        } else {
            driving = true;
        }
        // A stopped bike gets a kick of 0.1, and below speed 1 the normal step is added, so
        // acceleration never starts from exactly 0.
        if (driving) {
            if (speed < 0.1F && !braking && accelerating) {
                if (speed == 0.0F) {
                    speed = 0.1F;
                } else if (speed < 1.0F) {
                    speed += accelerationStep;
                }
            }
            collided = false;
            // Recomputed each driving frame, so the throttle step shrinks as speed nears maxSpeed.
            accelerationStep = accelerationFor(speed);
            if (!collided && speed >= 0.1F) {
                if (Math.abs(steerAngle) >= 0.0F) {
                    driftFactor = (float) Math.cos(moveDirX * steerDirX + moveDirY * steerDirY);
                    if (driftFactor < 0.0F) {
                        driftFactor = 0.0F;
                    }
                    // The drift term applies only above speed 12; at lower speeds the bike moves
                    // straight along the steered direction.
                    if (speed > 12.0F) {
                        driftLength = (float) Math.sqrt((speed * moveDirX
                                + grip * Math.abs(driftFactor) * Math.abs(driftFactor) * steerDirX * speed / 3.0F)
                                * (speed * moveDirX
                                + grip * Math.abs(driftFactor) * Math.abs(driftFactor) * steerDirX * speed / 3.0F)
                                + grip * (speed * moveDirY
                                + Math.abs(driftFactor) * Math.abs(driftFactor) * steerDirY * speed / 3.0F)
                                * (speed * moveDirY
                                + grip * Math.abs(driftFactor) * Math.abs(driftFactor) * steerDirY * speed / 3.0F));
                        posX += (float) (speed * moveDirX
                                + grip * Math.abs(driftFactor) * Math.abs(driftFactor) * steerDirX * speed / 3.0F
                                * speed / driftLength);
                        posY += (float) (speed * moveDirY
                                + grip * Math.abs(driftFactor) * Math.abs(driftFactor) * steerDirY * speed / 3.0F
                                * speed / driftLength);
                    } else {
                        posX += (float) (speed * moveDirX);
                        posY += (float) (speed * moveDirY);
                    }
                } else {
                    posX += (float) (speed * moveDirX);
                    posY += (float) (speed * moveDirY);
                }
                // Neighbour signs wrap around the array ends.
                if (signIndex > 0) {
                    prevSign = signIndex - 1;
                } else {
                    prevSign = signX[trackIndex].length - 1;
                }
                if (signIndex < signX[trackIndex].length - 1) {
                    nextSign = signIndex + 1;
                } else {
                    nextSign = 0;
                }
                // Each frame's progress is the average of the speed projected on the line between
                // the last two signs and the raw speed. Example: driving along the line gives
                // speed; driving across it gives speed / 2. A zero-length sign span keeps the
                // previous progressStep.
                if (forwardTrack) {
                    signSpan = (float) Math.sqrt((signX[trackIndex][signIndex] - signX[trackIndex][prevSign])
                            * (signX[trackIndex][signIndex] - signX[trackIndex][prevSign])
                            + (signY[trackIndex][signIndex] - signY[trackIndex][prevSign])
                            * (signY[trackIndex][signIndex] - signY[trackIndex][prevSign]));
                    if (signSpan != 0.0F) {
                        progressStep = (float) (((speed * headingX * (signX[trackIndex][signIndex] - signX[trackIndex][prevSign])
                                + speed * headingY * (signY[trackIndex][signIndex] - signY[trackIndex][prevSign])) / signSpan
                                + speed) / 2.0);
                    }
                    totalDistance += progressStep;
                    playerDistance += progressStep;
                } else {
                    signSpan = (float) Math.sqrt((signX[trackIndex][signIndex] - signX[trackIndex][nextSign])
                            * (signX[trackIndex][signIndex] - signX[trackIndex][nextSign])
                            + (signY[trackIndex][signIndex] - signY[trackIndex][nextSign])
                            * (signY[trackIndex][signIndex] - signY[trackIndex][nextSign]));
                    if (signSpan != 0.0F) {
                        progressStep = (float) (((speed * headingX * (signX[trackIndex][signIndex] - signX[trackIndex][nextSign])
                                + speed * headingY * (signY[trackIndex][signIndex] - signY[trackIndex][nextSign])) / signSpan
                                + speed) / 2.0);
                    }
                    totalDistance += progressStep;
                    playerDistance += progressStep;
                }
                playerGroup.setTranslation(posX, posY, posZ - bikeHeightOffset);
                camera.setTranslation(
                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                        posZ + 0.02F * playerJumpHeight);
                if (steerRelease > 0) {
                    steerRelease--;
                }
                // Steering also runs for the steerRelease frames after a key is let go, so turns
                // ease out.
                if (!leftReleased || !rightReleased || steerRelease > 0) {
                    heading += steerAngle;
                    playerGroup.postRotate(steerAngle, 0.0F, 0.0F, 1.0F);
                    cameraLag += steerAngle;
                    // Steering bleeds speed in proportion to the angle; for example, 10 degrees
                    // removes 5 percent per frame.
                    if (speed >= 0.0F) {
                        if (speed >= speed * Math.abs(steerAngle / 200.0F)) {
                            speed -= speed * Math.abs(steerAngle / 200.0F);
                        } else {
                            speed = 0.0F;
                        }
                    }
                    // Lean grows 4 degrees per frame until its size reaches 44 (11 steps), and the
                    // shadow slides 1.8181819 units per step, 20 in all. Straightening uses 5
                    // degrees and 2.2727273 units per step, the same 5/11 unit per degree.
                    if (steerSign > 0.0F) {
                        if (Math.abs(leanAngle) < 44.0F) {
                            playerBodyGroup.postRotate(4.0F, 1.0F, 0.0F, 0.0F);
                            leanAngle += 4.0F;
                            playerShadow.translate(0.0F, -1.8181819F, 0.0F);
                        }
                    } else if (Math.abs(leanAngle) < 44.0F) {
                        playerBodyGroup.postRotate(-4.0F, 1.0F, 0.0F, 0.0F);
                        leanAngle -= 4.0F;
                        playerShadow.translate(0.0F, 1.8181819F, 0.0F);
                    }
                    float slideStep = 3.0F;
                    if (speed != 0.0F) {
                        if (steerSign > 0.0F) {
                            if (Math.abs(steerAngle) > 9.5 && Math.abs(steerAngle) < -14.5) {
                                playerBodyGroup.postRotate(1.0F, 0.0F, 0.0F, 1.0F);
                                rollAngle += 1.0F;
                            }
                            if (Math.abs(rollAngle) > 15.0F && speed > 1.5F && Math.abs(rollAngle) < -15.0F) {
                                playerBodyGroup.postRotate(2.0F * speed, 0.0F, 0.0F, 1.0F);
                                rollAngle += 2.0F * speed;
                                cameraLag -= slideStep;
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(slideStep, 0.0F, 1.0F, 0.0F);
                                cameraYaw += slideStep;
                                scrollBackground(slideStep);
                                slideAmount += 0.4F;
                            }
                        } else {
                            if (Math.abs(steerAngle) > 9.5 && Math.abs(steerAngle) < -14.5) {
                                playerBodyGroup.postRotate(-1.0F, 0.0F, 0.0F, 1.0F);
                                rollAngle -= 1.0F;
                            }
                            if (Math.abs(rollAngle) > 15.0F && speed > 1.5F && Math.abs(rollAngle) < -20.0F) {
                                playerBodyGroup.postRotate(-2.0F * speed, 0.0F, 0.0F, 1.0F);
                                rollAngle -= 2.0F * speed;
                                cameraLag += slideStep;
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(-slideStep, 0.0F, 1.0F, 0.0F);
                                cameraYaw -= slideStep;
                                scrollBackground(-slideStep);
                                slideAmount += 0.4F;
                            }
                        }
                    }
                    // steerAngle grows toward the pressed side: above speed 0.4 by (3 + speed) /
                    // (1 + 1.5 * speed) per frame while below 9.5 degrees, so speed 2 adds 1.25.
                    // Below that speed it grows by 0.4 + 0.9 * |angle| while below 2. If the angle
                    // points the other way, it moves back 1 degree per frame and the camera locks
                    // while its lag is outside plus or minus 5.
                    if (steerSign > 0.0F) {
                        if (steerAngle >= 0.0F) {
                            if (speed > 0.4F) {
                                if (Math.abs(steerAngle) < 9.5) {
                                    steerAngle += (3.0F + speed) / (1.0F + 1.5F * speed);
                                }
                            } else if (Math.abs(steerAngle) < 2.0F) {
                                steerAngle += 0.4F + 0.9F * Math.abs(steerAngle);
                            }
                            if (cameraLag <= 5.0F && cameraLag >= -5.0F) {
                                cameraLocked = false;
                            }
                            steeringStarted = true;
                        } else {
                            if (steeringStarted) {
                                cameraLocked = true;
                                steeringStarted = false;
                            }
                            if (cameraLag <= 5.0F && cameraLag >= -5.0F) {
                                cameraLocked = false;
                            } else {
                                cameraLocked = true;
                            }
                            steerAngle += 1.0F;
                        }
                    } else if (steerAngle <= 0.0F) {
                        if (speed > 0.4F) {
                            if (Math.abs(steerAngle) < 9.5) {
                                steerAngle -= (3.0F + speed) / (1.0F + 1.5F * speed);
                            }
                        } else if (Math.abs(steerAngle) < 2.0F) {
                            steerAngle -= 0.4F + 0.9F * Math.abs(steerAngle);
                        }
                        if (cameraLag <= 3.0F && cameraLag >= -5.0F) {
                            cameraLocked = false;
                        }
                        steeringStarted = true;
                    } else {
                        if (steeringStarted) {
                            cameraLocked = true;
                            steeringStarted = false;
                        }
                        if (cameraLag <= 5.0F && cameraLag >= -5.0F) {
                            cameraLocked = false;
                        } else {
                            cameraLocked = true;
                        }
                        steerAngle -= 1.0F;
                    }
                    // Lag is wrapped into plus or minus 180 so the catch-up below turns the short
                    // way.
                    if (cameraLag > 180.0F) {
                        cameraLag = -(360.0F - cameraLag);
                        cameraLocked = false;
                    } else if (cameraLag < -180.0F) {
                        cameraLag = 360.0F + cameraLag;
                        cameraLocked = false;
                    }
                    // The camera follows by |lag| / (1 + 1 / (1 + speed) + |lag|) times
                    // steerAngle. Example: lag 10, speed 2 and steer 5 give 10 / 11.33 * 5, about
                    // 4.4 degrees.
                    if (!cameraLocked && speed >= 0.01F) {
                        float follow = Math.abs(cameraLag) / (1.0F + 1.0F / (1.0F + speed) + Math.abs(cameraLag)) * steerAngle;
                        cameraLag -= follow;
                        camera.postRotate(follow, 0.0F, 1.0F, 0.0F);
                        cameraYaw += follow;
                        scrollBackground(follow);
                        // Lag past 125 degrees either way is cut to 25 with one large camera turn.
                        if (!(cameraLag <= 15.0F) || !(cameraLag >= -15.0F)) {
                            if (cameraLag > 125.0F) {
                                camera.postRotate(cameraLag - 25.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += cameraLag - 25.0F;
                                scrollBackground(0.5F * steerAngle);
                                cameraLag = 25.0F;
                            }
                            if (cameraLag < -125.0F) {
                                camera.postRotate(cameraLag + 25.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += cameraLag + 25.0F;
                                scrollBackground(0.5F * steerAngle);
                                cameraLag = -25.0F;
                            }
                        }
                    }
                    camera.setTranslation(
                            posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posZ + 0.02F * playerJumpHeight);
                }
                // With both steering keys up, lean and roll unwind and the throttle or brake
                // applies.
                if (leftReleased && rightReleased) {
                    // straighten the bike back up
                    if (leanAngle > 0.0F) {
                        // Lean returns 5 degrees per frame, and the last part under 5 is removed
                        // in one step, with the shadow slid back to match.
                        if (leanAngle > 5.0F) {
                            playerBodyGroup.postRotate(-5.0F, 1.0F, 0.0F, 0.0F);
                            playerShadow.translate(0.0F, 2.2727273F, 0.0F);
                            leanAngle -= 5.0F;
                        } else {
                            playerBodyGroup.postRotate(-leanAngle, 1.0F, 0.0F, 0.0F);
                            playerShadow.translate(0.0F, 4.0F * (5.0F * Math.abs(leanAngle)) / 44.0F, 0.0F);
                            leanAngle = 0.0F;
                        }
                    }
                    if (leanAngle < 0.0F) {
                        if (leanAngle < -5.0F) {
                            playerBodyGroup.postRotate(5.0F, 1.0F, 0.0F, 0.0F);
                            playerShadow.translate(0.0F, -2.2727273F, 0.0F);
                            leanAngle += 5.0F;
                        } else {
                            playerBodyGroup.postRotate(-leanAngle, 1.0F, 0.0F, 0.0F);
                            playerShadow.translate(0.0F, -4.0F * (5.0F * Math.abs(leanAngle)) / 44.0F, 0.0F);
                            leanAngle = 0.0F;
                        }
                    }
                    // Roll unwinds 1 degree per frame and snaps to 0 below that.
                    if (rollAngle > 0.0F) {
                        if (rollAngle >= 1.0F) {
                            playerBodyGroup.postRotate(-1.0F, 0.0F, 0.0F, 1.0F);
                            rollAngle -= 1.0F;
                        } else {
                            playerBodyGroup.postRotate(-rollAngle, 0.0F, 0.0F, 1.0F);
                            rollAngle = 0.0F;
                        }
                    } else if (rollAngle <= -1.0F) {
                        playerBodyGroup.postRotate(1.0F, 0.0F, 0.0F, 1.0F);
                        rollAngle += 1.0F;
                    } else {
                        playerBodyGroup.postRotate(-rollAngle, 0.0F, 0.0F, 1.0F);
                        rollAngle = 0.0F;
                    }
                    // Forward driving: the throttle adds accelerationStep up to maxSpeed, and the
                    // brake removes 0.15 only while speed exceeds 0.2.
                    if (!reversing) {
                        if (!braking && accelerating) {
                            if (speed == 0.0F) {
                                speed = 0.1F;
                            } else if (speed < maxSpeed) {
                                speed += accelerationStep;
                            }
                        } else if (braking) {
                            if (speed > 0.2) {
                                speed -= 0.15F;
                            }
                            if (speed < 0.0F) {
                                speed = 0.0F;
                            }
                        }
                    } else if (!braking && accelerating) {
                        if (speed == 0.0F) {
                            speed = 0.1F;
                        } else if (speed < 0.5F) {
                            speed += accelerationStep;
                        }
                    } else {
                        if (braking) {
                            if (speed > 0.0F) {
                                speed -= 0.2F;
                            }
                            if (speed < 0.0F) {
                                speed = 0.0F;
                            }
                        }
                        if (speed > 0.0F) {
                            speed -= 0.01F;
                        }
                        if (speed < 0.0F) {
                            speed = 0.0F;
                        }
                    }
                    // Steering decays by dividing by (1 + 2.228|s|) / (0.8 + |s|) and is zeroed
                    // below 1.1; for example, s = 5 becomes about 2.39. The camera lag is then
                    // paid back in 3, 1.5 or 0.75 degree steps.
                    if (Math.abs(cameraLag) > 0.0F) {
                        if (steerAngle != 0.0F) {
                            steerAngle /= (1.0F + 2.228F * Math.abs(steerAngle)) / (0.8F + Math.abs(steerAngle));
                        }
                        if (Math.abs(steerAngle) < 1.1) {
                            steerAngle = 0.0F;
                            steerRelease = 0;
                        }
                        if (cameraLag > 0.0F) {
                            // Below speed 0.1, positive lag is paid back in speed-scaled steps of
                            // 2 * speed, speed and speed / 2 degrees.
                            if (speed >= 0.1F) {
                                if (cameraLag >= 3.0F) {
                                    cameraLag -= 3.0F;
                                    camera.setTranslation(
                                            posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posZ + 0.02F * playerJumpHeight);
                                    camera.postRotate(3.0F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 3.0F;
                                    scrollBackground(3.0F);
                                } else if (cameraLag >= 1.5F) {
                                    cameraLag -= 1.5F;
                                    camera.setTranslation(
                                            posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posZ + 0.02F * playerJumpHeight);
                                    camera.postRotate(1.5F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 1.5F;
                                    scrollBackground(3.0F);
                                } else if (cameraLag >= 0.75F) {
                                    cameraLag -= 0.75F;
                                    camera.setTranslation(
                                            posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posZ + 0.02F * playerJumpHeight);
                                    camera.postRotate(0.75F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 0.75F;
                                    scrollBackground(3.0F);
                                } else {
                                    camera.setTranslation(
                                            posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posZ + 0.02F * playerJumpHeight);
                                    camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += cameraLag;
                                    scrollBackground(3.0F);
                                    cameraLag = 0.0F;
                                }
                            } else if (cameraLag >= 2.0F * speed) {
                                cameraLag -= 2.0F * speed;
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(2.0F * speed, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed;
                                scrollBackground(2.0F * speed);
                            } else if (cameraLag >= 2.0F * speed / 2.0F) {
                                cameraLag -= 2.0F * speed / 2.0F;
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(2.0F * speed / 2.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed / 2.0F;
                                scrollBackground(speed);
                            } else if (cameraLag >= 2.0F * speed / 4.0F) {
                                cameraLag -= 2.0F * speed / 4.0F;
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(2.0F * speed / 4.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed / 4.0F;
                                scrollBackground(speed);
                            } else {
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                                cameraYaw += cameraLag;
                                scrollBackground(speed);
                                cameraLag = 0.0F;
                            }
                        } else if (speed >= 1.0F) {
                            if (cameraLag <= -3.0F) {
                                cameraLag += 3.0F;
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(-3.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -3.0F;
                                scrollBackground(-3.0F);
                            } else if (cameraLag <= -1.5F) {
                                cameraLag += 1.5F;
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(-1.5F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -1.5F;
                                scrollBackground(-3.0F);
                            } else if (cameraLag <= -0.75F) {
                                cameraLag += 0.75F;
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(-0.75F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -0.75F;
                                scrollBackground(-3.0F);
                            } else {
                                camera.setTranslation(
                                        posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posZ + 0.02F * playerJumpHeight);
                                camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                                cameraYaw += cameraLag;
                                scrollBackground(-3.0F);
                                cameraLag = 0.0F;
                            }
                        } else if (cameraLag <= -2.0F * speed) {
                            cameraLag += 2.0F * speed;
                            camera.setTranslation(
                                    posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posZ + 0.02F * playerJumpHeight);
                            camera.postRotate(-2.0F * speed, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed;
                            scrollBackground(-speed);
                        } else if (cameraLag <= -2.0F * speed / 2.0F) {
                            cameraLag += 2.0F * speed / 2.0F;
                            camera.setTranslation(
                                    posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posZ + 0.02F * playerJumpHeight);
                            camera.postRotate(-2.0F * speed / 2.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed / 2.0F;
                            scrollBackground(-speed);
                        } else if (cameraLag <= -2.0F * speed / 4.0F) {
                            cameraLag += 2.0F * speed / 4.0F;
                            camera.setTranslation(
                                    posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posZ + 0.02F * playerJumpHeight);
                            camera.postRotate(-2.0F * speed / 4.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed / 4.0F;
                            scrollBackground(-speed);
                        } else {
                            camera.setTranslation(
                                    posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posZ + 0.02F * playerJumpHeight);
                            camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                            cameraYaw += cameraLag;
                            scrollBackground(-speed);
                            cameraLag = 0.0F;
                        }
                    } else {
                        // Zero lag: steering drops by 15 / (2 * speed), then 15 / (4 * speed),
                        // then 15 / (8 * speed). Example: speed 2 and steer 5 drop 3.75, leaving
                        // 1.25. At speed 0 the divisions give infinity, no test passes, and
                        // steering is set to 0.
                        if (steerAngle > 0.0F) {
                            if (steerAngle >= 15.0F / (2.0F * speed)) {
                                steerAngle -= 15.0F / (2.0F * speed);
                            } else if (steerAngle >= 15.0F / (4.0F * speed)) {
                                steerAngle -= 15.0F / (4.0F * speed);
                            } else if (steerAngle >= 15.0F / (8.0F * speed)) {
                                steerAngle -= 15.0F / (8.0F * speed);
                            } else {
                                steerAngle = 0.0F;
                            }
                        } else if (steerAngle < 0.0F) {
                            if (steerAngle <= -15.0F / (2.0F * speed)) {
                                steerAngle += 15.0F / (2.0F * speed);
                            } else if (steerAngle <= -15.0F / (4.0F * speed)) {
                                steerAngle += 15.0F / (4.0F * speed);
                            } else if (steerAngle <= -15.0F / (8.0F * speed)) {
                                steerAngle += 15.0F / (8.0F * speed);
                            } else {
                                steerAngle = 0.0F;
                            }
                        }
                        camera.setTranslation(
                                posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                posZ + 0.02F * playerJumpHeight);
                    }
                }
            }
        } else if (!freeRoam) {
            speed = 0.0F;
        }
        if (freeRoam) {
            // Free roam speeds up by 0.25 per frame to 10 and brakes by 1 per frame.
            if (!braking && accelerating) {
                if (speed < 10.0F) {
                    speed += 0.25F;
                }
            } else if (braking) {
                if (speed > 0.0F) {
                    speed -= 1.0F;
                }
                if (speed < 0.0F) {
                    speed = 0.0F;
                }
            }
            // Free roam moves opposite to the heading vector and stores the position in moveDirX
            // and moveDirY.
            posX -= (float) (speed * Math.cos(Math.toRadians(heading + steerAngle)))
                    + (float) (sideSlip() * speed * Math.cos(Math.toRadians(heading)));
            posY -= (float) (speed * Math.sin(Math.toRadians(heading + steerAngle)))
                    + (float) (sideSlip() * speed * Math.sin(Math.toRadians(heading)));
            heading += steerAngle;
            moveDirX = posX;
            moveDirY = posY;
            freeRoamMesh.setTranslation(posX, posY, posZ - 0.5F);
            freeRoamMesh.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
            if (!leftReleased || !rightReleased) {
                // Lag grows with steering until it reaches 20 degrees; beyond that the camera
                // turns with the bike instead.
                if (Math.abs(cameraLag) < 20.0F) {
                    cameraLag += steerAngle;
                    camera.setTranslation(
                            posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posZ + 0.02F * playerJumpHeight);
                } else {
                    camera.setTranslation(
                            posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posZ + 0.02F * playerJumpHeight);
                    camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                    if (Math.abs(steerAngle) < 12.0F) {
                        steerAngle = 4.0F * steerSign;
                    }
                }
            }
            // On release, free-roam lag returns 1 degree per frame.
            if (leftReleased && rightReleased) {
                if (Math.abs(cameraLag) > 0.0F) {
                    if (cameraLag > 0.0F) {
                        if (cameraLag >= 1.0F) {
                            camera.setTranslation(
                                    posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posZ + 0.02F * playerJumpHeight);
                            camera.postRotate(1.0F, 0.0F, 1.0F, 0.0F);
                            cameraLag -= 1.0F;
                        } else {
                            camera.setTranslation(
                                    posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posZ + 0.02F * playerJumpHeight);
                            camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                            cameraLag = 0.0F;
                        }
                    } else if (cameraLag <= -1.0F) {
                        camera.setTranslation(
                                posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                posZ + 0.02F * playerJumpHeight);
                        camera.postRotate(-1.0F, 0.0F, 1.0F, 0.0F);
                        cameraLag += 1.0F;
                    } else {
                        camera.setTranslation(
                                posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                posZ + 0.02F * playerJumpHeight);
                        camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                        cameraLag = 0.0F;
                    }
                } else {
                    steerAngle = 0.0F;
                    camera.setTranslation(
                            posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posZ + 0.02F * playerJumpHeight);
                }
            }
        }
        if (raceFinished) {
            // camera circles around the bike after the finish
            if (finishDrop < 0.4F) {
                // The finish camera sinks by 0.05 per frame to about 0.4 below posZ and orbits 6
                // degrees per frame, one full turn in 60 frames.
                finishDrop += 0.05F;
            }
            cameraDistance = 5.0F - finishDrop;
            finishCameraAngle -= 6;
            camera.postRotate(6.0F, 0.0F, 1.0F, 0.0F);
            cameraYaw += 6.0F;
            scrollBackground(6.0F);
            camera.setTranslation(
                    posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - finishCameraAngle))),
                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - finishCameraAngle))),
                    posZ - finishDrop);
        }
        // intro camera sweep before the start
        if (introFrames > 0.0F) {
            // The camera is flipped to face back on the first intro frame.
            if (introFrames == 30.0F) {
                camera.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            }
            // Intro angle grows by 10 percent per frame, from 2.2 to about 35 degrees over 30
            // frames. Camera distance 1.5 / sin(angle) falls from about 39 to about 2.6, so the
            // camera swoops in.
            introAngle += introAngle / 10.0F;
            cameraDistance = (float) (1.5 / Math.sin(Math.toRadians(introAngle)));
            introFrames -= 1.0F;
            camera.setTranslation(posX - (float) (3.0 * Math.cos(Math.toRadians(heading)))
                    - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset + introAngle + 180.0F))),
                    posY - (float) (3.0 * Math.sin(Math.toRadians(heading)))
                    - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset + introAngle + 180.0F))),
                    posZ);
        }
        // At the end of the sweep the camera sits 5 units off on the opposite side, and cameraYaw
        // records the 180-degree flip.
        if (introFrames == 0.0F) {
            cameraDistance = 5.0F + cameraHeight;
            camera.setTranslation(
                    posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset + 180.0F))),
                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset + 180.0F))),
                    posZ);
            cameraYaw -= 180.0F;
            introFrames -= 1.0F;
        }
        // The turn-back runs on frames -1 to -59, 3 degrees each, 177 degrees in all, keeping the
        // camera circling at the same distance.
        if (introFrames > -60.0F && introFrames < 0.0F) {
            introFrames -= 1.0F;
            camera.postRotate(-3.0F, 0.0F, 1.0F, 0.0F);
            cameraYaw -= 3.0F;
            scrollBackground(-3.0F);
            camera.setTranslation(
                    posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - 180.0F + 3.0F * introFrames))),
                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - 180.0F + 3.0F * introFrames))),
                    posZ);
        }
        // MIDP starts a Graphics in black, so this first fill blanks the screen.
        if (firstFrame) {
            playerGroup.getOrientation(playerStartOrientation);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            firstFrame = false;
        }
        // The world is drawn into a fixed 176 by 208 viewport before any 2D HUD drawing, so the
        // HUD lies on top.
        g3d.bindTarget(graphics);
        g3d.setViewport(0, 0, 176, 208);
        g3d.render(world);
        g3d.releaseTarget();
        graphics.setColor(255, 0, 0);
        // Boost adds twice the throttle step while staying 0.2 under maxSpeed.
        if (boostLevel <= 42 && boostActive) {
            if (speed < maxSpeed - 0.2F) {
                speed += accelerationStep * 2.0F;
            }
            boostLevel += 2;
        }
        if (!paused && !raceFinished) {
            if (boostTimer < 4) {
                boostTimer++;
            } else {
                boostTimer = 0;
                if (boostLevel > 0) {
                    boostLevel -= 2;
                }
            }
        }
        // Gear rises every 30 HUD speed units above 140. Gear 7 is reached at 290, and at 320 or
        // more gear - 1 would pass the end of the 7-entry gear tables.
        if (speed * 40.0F > 140.0F) {
            gear = 2 + (int) ((speed * 40.0F - 140.0F) / 30.0F);
        } else {
            gear = 1;
        }
        rpm = (int) (100.0F + gearRpmFactors[gear - 1] * (speed * 40.0F - gear * gearBaseSpeeds[gear - 1]));
        // Before the start, revving raises engineRevs by 700 up to about 8000 and letting go
        // lowers it; gear is held at 1.
        if (!raceRunning) {
            if (revving) {
                if (engineRevs < 8000) {
                    engineRevs += 700;
                }
            } else if (engineRevs > 30) {
                engineRevs -= 700;
            } else {
                engineRevs = 0;
            }
            gear = 1;
        } else {
            engineRevs = 0;
        }
        // rpm / 7 is int division. Example: rpm 1300 gives 185 - 40 = 145, drawn at 145 - 40 = 105
        // degrees.
        needleAngle = rpm / 7 - 40;
        needleCos = (float) Math.cos(Math.toRadians(needleAngle - 65.0F + 25.0F));
        needleSin = (float) Math.sin(Math.toRadians(needleAngle - 65.0F + 25.0F));
        graphics.setColor(0, 0, 0);
        // lens flare on the first track
        if (trackIndex == 0) {
            sunCos = (float) Math.cos(Math.toRadians(cameraYaw));
            if ((float) Math.sin(Math.toRadians(cameraYaw)) > 0.0F) {
                sunOnRight = true;
            } else {
                sunOnRight = false;
            }
            if (sunOnRight) {
                if (sunCos <= 1.0F && sunCos >= 0.7) {
                    flareOffset = (float) (flareDistance * Math.sqrt(1.0F - sunCos * sunCos) / sunCos);
                    flareX = (int) (getWidth() / 2 + flareOffset);
                    flareLength = 1.6F * getWidth() * (1.5F - 1.3F * sunCos);
                    // At cosine 1 the offset is 0, the float slope becomes infinite, and the
                    // direction comes out as (0, 1), straight down.
                    flareSlope = (getHeight() / 2 - flareY) / flareOffset;
                    flareDirX = (float) (1.0 / Math.sqrt(1.0F + flareSlope * flareSlope));
                    flareDirY = (float) Math.sqrt(1.0F - flareDirX * flareDirX);
                    // Sprites are 45x45 with scan length 45, drawn 22 pixels up and left so that
                    // (flareX, flareY) is their centre.
                    graphics.drawRGB(flarePixels1, 0, 45, flareX - 22, flareY - 22, 45, 45, true);
                    graphics.drawRGB(flarePixels2, 0, 45, (int) (flareX - flareLength * flareDirX / 3.0F) - 22,
                            (int) (flareY + flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                    graphics.drawRGB(flarePixels3, 0, 45, (int) (flareX - 2.0F * flareLength * flareDirX / 3.0F) - 22,
                            (int) (flareY + 2.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                    graphics.drawRGB(flarePixels4, 0, 45, (int) (flareX - 3.0F * flareLength * flareDirX / 3.0F) - 22,
                            (int) (flareY + 3.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                }
            } else if (sunCos <= 1.0F && sunCos >= 0.7) {
                flareOffset = (float) (flareDistance * Math.sqrt(1.0F - sunCos * sunCos) / sunCos);
                flareX = (int) (getWidth() / 2 - flareOffset);
                flareLength = 1.6F * getWidth() * (1.5F - 1.3F * sunCos);
                flareSlope = (getHeight() / 2 - flareY) / flareOffset;
                flareDirX = (float) (1.0 / Math.sqrt(1.0F + flareSlope * flareSlope));
                flareDirY = (float) Math.sqrt(1.0F - flareDirX * flareDirX);
                graphics.drawRGB(flarePixels1, 0, 45, flareX - 22, flareY - 22, 45, 45, true);
                graphics.drawRGB(flarePixels2, 0, 45, (int) (flareX + flareLength * flareDirX / 3.0F) - 22,
                        (int) (flareY + flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                graphics.drawRGB(flarePixels3, 0, 45, (int) (flareX + 2.0F * flareLength * flareDirX / 3.0F) - 22,
                        (int) (flareY + 2.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                graphics.drawRGB(flarePixels4, 0, 45, (int) (flareX + 3.0F * flareLength * flareDirX / 3.0F) - 22,
                        (int) (flareY + 3.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
            }
        }
        graphics.setColor(0, 0, 0);
        graphics.setColor(255, 0, 0);
        speedDigits[0] = (int) (1.25 * speed * 40.0) / 100;
        speedDigits[1] = (int) (1.25 * speed * 40.0) % 100 / 10;
        speedDigits[2] = (int) (1.25 * speed * 40.0) % 100 % 10;
        // The dial is drawn with alpha processing at (130, 160), 46 by 50.
        graphics.drawRGB(speedometerPixels, 0, 46, 130, 160, 46, 50, true);
        graphics.setColor(255, 0, 0);
        graphics.translate(0, 10);
        // The needle is two triangles forming a 3-pixel-wide, 21-pixel-long quad. Its pivot is
        // (154, 184): the -22 + 12 offsets and the translate of 10 cancel out.
        if (!firstFrame) {
            // speedometer needle
            graphics.fillTriangle(154 - (int) (21.0F * needleCos) + (int) (3.0F * needleSin / 2.0F),
                    184 - (int) (21.0F * needleSin) - 22 - (int) (3.0F * needleCos / 2.0F) + 12,
                    154 - (int) (3.0F * needleSin / 2.0F),
                    184 + (int) (3.0F * needleCos / 2.0F) - 22 + 12, 154 + (int) (3.0F * needleSin / 2.0F),
                    184 - (int) (3.0F * needleCos / 2.0F) - 22 + 12);
            graphics.fillTriangle(154 - (int) (21.0F * needleCos) + (int) (3.0F * needleSin / 2.0F),
                    184 - (int) (21.0F * needleSin) - 22 - (int) (3.0F * needleCos / 2.0F) + 12,
                    154 - (int) (3.0F * needleSin / 2.0F),
                    184 + (int) (3.0F * needleCos / 2.0F) - 22 + 12,
                    154 - (int) (21.0F * needleCos) - (int) (3.0F * needleSin / 2.0F),
                    184 - (int) (21.0F * needleSin) - 22 + (int) (3.0F * needleCos / 2.0F) + 12);
        }
        graphics.translate(0, -10);
        // HUD speed is speed * 40 split into digits; for example, 4.2 gives 168, that is 1, 6, 8.
        speedDigits[0] = (int) (speed * 40.0F) / 100;
        speedDigits[1] = (int) (speed * 40.0F) % 100 / 10;
        speedDigits[2] = (int) (speed * 40.0F) % 100 % 10;
        // The translate moves the digits to x from 147 and y 187; leading zeros are dropped, and a
        // leading 1 is nudged right by 2 pixels because its glyph is only 4 wide.
        graphics.translate(23, -20);
        if (speedDigits[0] != 0) {
            if (speedDigits[0] == 1) {
                graphics.drawImage(speedDigitImages[speedDigits[0]], 126, 207, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(speedDigitImages[speedDigits[0]], 124, 207, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(speedDigitImages[speedDigits[1]], 132, 207, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(speedDigitImages[speedDigits[2]], 141, 207, Graphics.TOP | Graphics.LEFT);
        } else if (speedDigits[1] != 0) {
            graphics.drawImage(speedDigitImages[speedDigits[1]], 132, 207, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(speedDigitImages[speedDigits[2]], 141, 207, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(speedDigitImages[speedDigits[2]], 136, 207, Graphics.TOP | Graphics.LEFT);
        }
        graphics.translate(-23, 20);
        if (wrongWay) {
            graphics.drawImage(wrongWayImage, getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
        }
        // Turn arrows are drawn only on the first track.
        if (trackIndex == 0) {
            if (forwardTrack) {
                if (showRightSign) {
                    graphics.drawImage(rightArrow, getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
                }
                if (showLeftSign) {
                    graphics.drawImage(leftArrow, getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                if (showLeftSign) {
                    graphics.drawImage(leftArrow, getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
                }
                if (showRightSign) {
                    graphics.drawImage(rightArrow, getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // start lights
        if (!raceRunning && countdownActive) {
            // Red lights show on frames 21 to 80, green on 81 to 99, and frame 100 starts the race
            // clock.
            countdown++;
            if (countdown <= 80 && countdown > 20) {
                graphics.drawImage(redLight, getWidth() / 2 - 21, 84, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(redLight, getWidth() / 2 - 7, 84, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(redLight, getWidth() / 2 + 7, 84, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(redLight, getWidth() / 2 - 21, 98, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(redLight, getWidth() / 2 - 7, 98, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(redLight, getWidth() / 2 + 7, 98, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(redLight, getWidth() / 2 - 21, 112, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(redLight, getWidth() / 2 - 7, 112, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(redLight, getWidth() / 2 + 7, 112, Graphics.TOP | Graphics.LEFT);
            }
            if (countdown < 100 && countdown > 80) {
                graphics.drawImage(greenLight, getWidth() / 2 - 21, 84, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(greenLight, getWidth() / 2 - 7, 84, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(greenLight, getWidth() / 2 + 7, 84, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(greenLight, getWidth() / 2 - 21, 98, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(greenLight, getWidth() / 2 - 7, 98, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(greenLight, getWidth() / 2 + 7, 98, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(greenLight, getWidth() / 2 - 21, 112, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(greenLight, getWidth() / 2 - 7, 112, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(greenLight, getWidth() / 2 + 7, 112, Graphics.TOP | Graphics.LEFT);
            }
            if (countdown == 100) {
                countdownActive = false;
                raceRunning = true;
                raceStartTime = (int) System.currentTimeMillis();
            }
        }
        if (Moto.getInstance().showFps) {
            // Frames per second from the gap since the last paint; for example, 50 ms gives 20.
            fps = 1000 / ((int) System.currentTimeMillis() - lastFrameTime);
            if (fps >= 10) {
                fpsDigits[0] = fps / 10 + 100;
                fpsDigits[1] = fps % 10 + 100;
            } else {
                fpsDigits[0] = 0;
                fpsDigits[1] = fps + 100;
            }
        }
        // Race time is split into mm, ss and the tens of milliseconds. Example: 83456 ms gives 0,
        // 1, 2, 3, 4, 5, shown as 01:23:45.
        if (raceRunning) {
            currentTime = (int) System.currentTimeMillis();
            raceTime = currentTime - raceStartTime - pausedTime;
            timeDigits[0] = raceTime / 1000 / 60 / 10;
            timeDigits[1] = raceTime / 1000 / 60 % 10;
            timeDigits[2] = raceTime / 1000 % 60 / 10;
            timeDigits[3] = raceTime / 1000 % 60 % 10;
            timeDigits[4] = (currentTime - raceStartTime - pausedTime) % 1000 / 100;
            timeDigits[5] = (currentTime - raceStartTime - pausedTime) % 1000 % 100 / 10;
            timeDisplay[0] = timeDigits[0];
            timeDisplay[1] = timeDigits[1];
            timeDisplay[2] = 113;
            timeDisplay[3] = timeDigits[2];
            timeDisplay[4] = timeDigits[3];
            timeDisplay[5] = 113;
            timeDisplay[6] = timeDigits[4];
            timeDisplay[7] = timeDigits[5];
            lapDigits[0] = (raceTime - lapStartTime) / 1000 / 60 / 10;
            lapDigits[1] = (raceTime - lapStartTime) / 1000 / 60 % 10;
            lapDigits[2] = (raceTime - lapStartTime) / 1000 % 60 / 10;
            lapDigits[3] = (raceTime - lapStartTime) / 1000 % 60 % 10;
            lapDigits[4] = (currentTime - raceStartTime - pausedTime - lapStartTime) % 1000 / 100;
            lapDigits[5] = (currentTime - raceStartTime - pausedTime - lapStartTime) % 1000 % 100 / 10;
            bestLapDigits[0] = bestLapTime / 1000 / 60 / 10;
            bestLapDigits[1] = bestLapTime / 1000 / 60 % 10;
            bestLapDigits[2] = bestLapTime / 1000 % 60 / 10;
            bestLapDigits[3] = bestLapTime / 1000 % 60 % 10;
            bestLapDigits[4] = bestLapTime % 1000 / 100;
            bestLapDigits[5] = bestLapTime % 1000 % 100 / 10;
        }
        // After a lap, the best-lap digits are refreshed even though raceRunning is now false.
        if (lapFinished) {
            bestLapDigits[0] = bestLapTime / 1000 / 60 / 10;
            bestLapDigits[1] = bestLapTime / 1000 / 60 % 10;
            bestLapDigits[2] = bestLapTime / 1000 % 60 / 10;
            bestLapDigits[3] = bestLapTime / 1000 % 60 % 10;
            bestLapDigits[4] = bestLapTime % 1000 / 100;
            bestLapDigits[5] = bestLapTime % 1000 % 100 / 10;
        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Time digits reuse the speedometer glyphs, with fontImages 11 and 10 as separators.
        graphics.drawImage(speedDigitImages[timeDisplay[0]], 57, 12, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(speedDigitImages[timeDisplay[1]], 65, 12, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(fontImages[11], 73, 12, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(speedDigitImages[timeDisplay[3]], 81, 12, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(speedDigitImages[timeDisplay[4]], 89, 12, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(fontImages[10], 97, 12, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(speedDigitImages[timeDisplay[6]], 105, 12, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(speedDigitImages[timeDisplay[7]], 113, 12, Graphics.TOP | Graphics.LEFT);
        // The bottom-left counter shows the lap number in a normal race and the crash count in alt
        // mode. It indexes the 15 font glyphs, so the value must stay below 15.
        if (!Moto.getInstance().altMode) {
            // In both modes, the counter is glyph 0, the value's glyph, glyph 14, then glyphs 0
            // and 3.
            graphics.drawImage(fontImages[0], 6, 205, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(fontImages[lapNumber], 14, 205, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(fontImages[14], 22, 205, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(fontImages[0], 30, 205, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(fontImages[3], 38, 205, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawImage(fontImages[0], 6, 205, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(fontImages[crashCount], 14, 205, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(fontImages[14], 22, 205, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(fontImages[0], 30, 205, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(fontImages[3], 38, 205, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Panel text is drawn twice, black one pixel down and right, then white, for a drop
        // shadow. The cursor's y of 74 + 20 * row - 9 lines up with text rows 65, 85, 105 and 125.
        if (paused) {
            graphics.drawRGB(menuPixels, 0, 160, 9, 59 + menuOffsetY, 160, 110, true);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(6, 59 + menuOffsetY, 164, 110, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(9, 61 + menuOffsetY, 158, 106, 20, 20);
            pauseFrames++;
            if (!disqualified) {
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[12], getWidth() / 2 - 55 + 5 + 1, 66, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[13], getWidth() / 2 - 55 + 5 + 1, 86, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[14], getWidth() / 2 - 55 + 5 + 1, 106, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[30] + ": " + texts[6 + Moto.getInstance().vibrationMode],
                        getWidth() / 2 - 55 + 5 + 1, 126, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[12], getWidth() / 2 - 55 + 5, 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[13], getWidth() / 2 - 55 + 5, 85, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[14], getWidth() / 2 - 55 + 5, 105, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[30] + ": " + texts[6 + Moto.getInstance().vibrationMode],
                        getWidth() / 2 - 55 + 5 + 1, 126, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 0, 0);
                graphics.drawString(">", getWidth() / 2 - 50 - 10, 74 + 20 * menuSelection - 9, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 255, 255);
            } else if (Moto.getInstance().altMode) {
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[36], getWidth() / 2 + 1, 66, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[37], getWidth() / 2 + 1, 86, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[13], getWidth() / 2, 106, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[14], getWidth() / 2, 126, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[36], getWidth() / 2, 65, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[37], getWidth() / 2, 85, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[13], getWidth() / 2, 105, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[14], getWidth() / 2, 125, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 0, 0);
                graphics.drawString(">", getWidth() / 2 - 50 - 10, 74 + 20 * (menuSelection + 1) - 9, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[36], getWidth() / 2 + 1, 86, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[37], getWidth() / 2 + 1, 106, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[36], getWidth() / 2, 85, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[37], getWidth() / 2, 106, Graphics.TOP | Graphics.HCENTER);
                menuSelection = 2;
            }
        }
        // The finish panel sits 25 pixels higher than the pause panel.
        if (raceFinished) {
            graphics.setColor(0, 0, 0);
            graphics.drawRGB(menuPixels, 0, 160, 9, 59 + menuOffsetY - 25, 160, 110, true);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(6, 59 + menuOffsetY - 25, 164, 110, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(9, 61 + menuOffsetY - 25, 158, 106, 20, 20);
            if (Moto.getInstance().showResult) {
                if (!Moto.getInstance().altMode) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(texts[41], getWidth() / 2, 62, Graphics.TOP | Graphics.HCENTER);
                } else if (playerWinning) {
                    // A win on the last track index, 2, shows texts[25] instead of texts[41].
                    if (trackIndex != 2) {
                        graphics.drawString(texts[41], getWidth() / 2, 62, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawString(texts[25], getWidth() / 2, 62, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    graphics.drawString(texts[42], getWidth() / 2, 82, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                graphics.drawString(texts[41], getWidth() / 2, 62, Graphics.TOP | Graphics.HCENTER);
            }
            if (finishFrames % 2 == 0) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(255, 0, 0);
            }
        }
        // Stored last, so the next frame's fps covers the whole frame including drawing.
        lastFrameTime = (int) System.currentTimeMillis();
    }

    /**
     * Releases steering, brake and revving; the other codes in each group trigger the same
     * action as KEY_NUM6, KEY_NUM8, KEY_NUM2 and KEY_NUM4. While reversing, the two steering
     * keys swap roles.
     */
    public final void keyReleased(int keyCode) {
        // Each branch covers three key codes for one direction.
        if (keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) {
            if (!reversing) {
                if (!leftReleased) {
                    steerDirY = 0.0F;
                    steerDirX = 0.0F;
                    leftReleased = true;
                    // Paint keeps steering for steerRelease frames after this, so the turn fades
                    // instead of stopping; the reversed-case release below has no such tail.
                    steerRelease = steerReleaseFrames;
                }
            } else if (!rightReleased) {
                steerDirY = 0.0F;
                steerDirX = 0.0F;
                rightReleased = true;
            }
        }
        if (keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2) {
            braking = false;
            // Letting go of the brake resumes the throttle only if the bike is moving.
            if (speed != 0.0F) {
                accelerating = true;
            }
        }
        // Revving applies only before the race starts.
        if ((keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1) && !raceRunning) {
            revving = false;
        }
        if (keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) {
            if (reversing) {
                if (!leftReleased) {
                    steerDirY = 0.0F;
                    steerDirX = 0.0F;
                    leftReleased = true;
                    return;
                }
            } else if (!rightReleased) {
                steerDirY = 0.0F;
                steerDirX = 0.0F;
                rightReleased = true;
                steerRelease = steerReleaseFrames;
            }
        }
    }

    /**
     * Sets the input flags paint reads and moves the menu cursors.
     */
    public final void keyPressed(int keyCode) {
        // The steering keys also toggle vibration when the pause cursor is on row 3.
        if (keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) {
            if (paused && menuSelection == 3) {
                if (Moto.getInstance().vibrationMode == 0) {
                    Moto.getInstance().vibrationMode = 1;
                } else {
                    Moto.getInstance().vibrationMode = 0;
                }
            }
            // Steering starts only during the race and not mid-jump. The other key must be
            // released first, so holding both never sets both flags.
            if (raceRunning && !playerJumping) {
                if (!reversing) {
                    if (rightReleased) {
                        if (!freeRoam) {
                            steerSign = -1.0F;
                            steerDirX = (float) Math.cos(Math.toRadians(heading));
                            steerDirY = (float) Math.sin(Math.toRadians(heading));
                        }
                        leftReleased = false;
                    }
                } else if (leftReleased) {
                    if (!freeRoam) {
                        steerSign = 1.0F;
                        steerDirX = (float) Math.cos(Math.toRadians(heading));
                        steerDirY = (float) Math.sin(Math.toRadians(heading));
                    }
                    rightReleased = false;
                }
            }
        }
        // Down brakes while racing, or acts as the throttle while reversing; it is ignored in the
        // air.
        if (keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2) {
            if (!paused && !raceFinished) {
                if (!reversing) {
                    if (!playerJumping) {
                        braking = true;
                        accelerating = false;
                    }
                } else {
                    driving = true;
                    freeRoam = false;
                    accelerating = true;
                    canStart = false;
                }
            }
            // In menus, down cycles the cursor: rows 0 to 3 normally, and 1 to 2 when disqualified
            // in alt mode.
            if (!paused) {
                if (raceFinished) {
                    if (finishSelection == 1) {
                        finishSelection = 0;
                    } else {
                        finishSelection = 1;
                    }
                }
            } else if (!disqualified) {
                if (menuSelection < 3) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
            } else if (Moto.getInstance().altMode) {
                if (menuSelection < 2) {
                    menuSelection++;
                } else {
                    menuSelection = 1;
                }
            }
        }
        // Up toggles the finish selection, revs before the start, and gives throttle once the race
        // runs.
        if (keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1) {
            if (raceFinished) {
                if (finishSelection == 1) {
                    finishSelection = 0;
                } else {
                    finishSelection = 1;
                }
            }
            if (!paused && !raceFinished) {
                if (!raceRunning && !raceFinished) {
                    revving = true;
                }
                if (!reversing) {
                    // The throttle engages from a stop, or at any speed once canStart has been
                    // cleared.
                    if ((speed == 0.0F || !canStart) && raceRunning && !playerJumping) {
                        driving = true;
                        freeRoam = false;
                        accelerating = true;
                        canStart = false;
                    }
                } else {
                    // While reversing, up brakes, and at a full stop it turns the bike 180
                    // degrees. cameraYawOffset shifts by the same amount so the camera stays
                    // behind it.
                    braking = true;
                    accelerating = false;
                    if (speed == 0.0F) {
                        heading += 180.0F;
                        cameraYawOffset -= 180.0F;
                        reversing = false;
                        braking = false;
                        driving = true;
                        freeRoam = false;
                        accelerating = true;
                        canStart = false;
                    }
                }
            } else if (!disqualified) {
                if (menuSelection > 0) {
                    menuSelection--;
                } else {
                    menuSelection = 3;
                }
            } else if (Moto.getInstance().altMode) {
                if (menuSelection > 1) {
                    menuSelection--;
                } else {
                    menuSelection = 2;
                }
            }
        }
        if (keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) {
            if (paused && menuSelection == 3) {
                if (Moto.getInstance().vibrationMode == 0) {
                    Moto.getInstance().vibrationMode = 1;
                } else {
                    Moto.getInstance().vibrationMode = 0;
                }
            }
            if (raceRunning && !playerJumping) {
                if (reversing) {
                    if (rightReleased) {
                        if (!freeRoam) {
                            steerSign = -1.0F;
                            steerDirX = (float) Math.cos(Math.toRadians(heading));
                            steerDirY = (float) Math.sin(Math.toRadians(heading));
                        }
                        leftReleased = false;
                    }
                } else if (leftReleased) {
                    if (!freeRoam) {
                        steerSign = 1.0F;
                        steerDirX = (float) Math.cos(Math.toRadians(heading));
                        steerDirY = (float) Math.sin(Math.toRadians(heading));
                    }
                    rightReleased = false;
                }
            }
        }
        // Select: after the finish it leaves through finishRace or straight to the menu; in the
        // pause menu, row 0 or 3 resumes, 1 restarts and 2 exits.
        if (keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5) {
            if (!paused) {
                if (raceFinished) {
                    if (Moto.getInstance().showResult) {
                        finishRace();
                    } else {
                        Moto.getInstance().exitToMenu();
                    }
                }
            } else {
                if (menuSelection == 0 || menuSelection == 3 || menuSelection == 4) {
                    // Resuming adds the pause length to pausedTime, so the race clock skips it,
                    // and restores the saved speed.
                    resumeTime = (int) System.currentTimeMillis();
                    pausedTime += resumeTime - pauseStartTime;
                    paused = false;
                    speed = savedSpeed;
                    raceRunning = true;
                }
                if (menuSelection == 1) {
                    Moto.getInstance().restartRace();
                }
                if (menuSelection == 2) {
                    if (Moto.getInstance().musicEnabled) {
                        Moto.getInstance().stopMusic();
                    }
                    Moto.getInstance().exitToMenu();
                }
            }
        }
        // The pause key works only after countdown frame 40 and not once disqualified or finished;
        // a second press resumes.
        if (keyCode == -6) {
            pauseFrames = 0;
            if (!disqualified && !raceFinished && countdown > 40) {
                if (!paused) {
                    pauseStartTime = (int) System.currentTimeMillis();
                    paused = true;
                    savedSpeed = speed;
                    speed = 0.0F;
                    raceRunning = false;
                    pauseFrames = 0;
                    return;
                }
                resumeTime = (int) System.currentTimeMillis();
                pausedTime += resumeTime - pauseStartTime;
                paused = false;
                speed = savedSpeed;
                raceRunning = true;
            }
        }
    }

    private float sideSlip() {
        Math.abs((float) (speed * Math.tan(Math.toRadians(steerAngle))));
        return 0.0F;
    }

    /**
     * Scrolls the background crop 2 pixels per call in the direction of the turn, whatever the
     * angle's size, wrapping between 2 and 122.
     */
    private void scrollBackground(float angle) {
        // The scroll only moves by a fixed 2 pixels, so it tracks the direction of the turn, not
        // its size.
        if (Moto.getInstance().scrollBackground) {
            if (angle > 0.0F) {
                if (backgroundOffset > 2) {
                    backgroundOffset -= 2;
                } else {
                    backgroundOffset = 122;
                }
            } else if (backgroundOffset < 122) {
                backgroundOffset += 2;
            } else {
                backgroundOffset = 2;
            }
            // REPEAT on X lets the 128-wide crop wrap around the image as it scrolls.
            background.setImageMode(Background.REPEAT, Background.BORDER);
            background.setCrop(backgroundOffset, 0, 128, 187);
        }
    }

    /** Arc cosine by bisection, in radians. */
    private static float arcCos(float value) {
        // Bisection from pi/2 with steps pi/4, pi/8 and pi/16, stopping once the step is no longer
        // above pi/10, so the result lies within about 0.2 rad. Example: an input of 1 goes to
        // pi/4, then pi/8, and returns pi/16, about 0.196 rather than 0.
        float angle = 1.5707964F;
        float step = 1.5707964F;
        float limit = 0.31415927F;
        do {
            step /= 2.0F;
            float cos = (float) Math.cos(angle);
            if (value < cos) {
                angle += step;
            }
            if (value > cos) {
                angle -= step;
            }
            // An exact match ends the loop at once.
            if (value == cos) {
                step = limit;
            }
        } while (step > limit);
        return angle;
    }

    /**
     * Stops music and saves settings, then leaves the race. Outside alt mode it restarts. In alt
     * mode, a win moves on to the next track, or to the menu after the last track index 2, and a
     * loss restarts.
     */
    private void finishRace() {
        if (Moto.getInstance().musicEnabled) {
            Moto.getInstance().stopMusic();
        }
        ConfigStore.getInstance().save();
        if (!Moto.getInstance().altMode && disqualified) {
            Moto.getInstance().exitToMenu();
        }
        if (!Moto.getInstance().altMode) {
            Moto.getInstance().restartRace();
            return;
        }
        if (playerWinning) {
            if (trackIndex != 2) {
                Moto.getInstance().nextTrack();
                return;
            }
            Moto.getInstance().exitToMenu();
            return;
        }
        Moto.getInstance().restartRace();
    }

    /**
     * Returns a throttle step that shrinks as speed nears maxSpeed. Example: acceleration 0.23,
     * speed 1 and maxSpeed 4 give 0.23 * (1 - 0.5) = 0.115. At maxSpeed it is 0, and above
     * maxSpeed it turns negative.
     */
    private float accelerationFor(float currentSpeed) {
        return acceleration * (1.0F - (float) Math.sqrt(currentSpeed / maxSpeed));
    }
}
