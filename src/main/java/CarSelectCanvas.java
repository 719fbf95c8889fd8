/*
 * Shows a spinning 3D model for the choice stored in Moto's carIndex and lets the user step
 * through three choices with a sliding camera. The constructor builds the scene once through
 * initScene, which loads the models, the language text lines and the UI images. Moto's 40 ms timer
 * drives paint, which spins the model group, advances any slide, renders the world and then draws
 * soft-key boxes, arrows and a lock badge on top. keyPressed changes carIndex and starts a slide.
 * paint then calls updateCarTexture when the camera reaches the far edge, and that call applies
 * the new texture and model visibility.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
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
import javax.microedition.m3g.World;

public final class CarSelectCanvas extends Canvas {

    World scene;
    private Graphics3D graphics3D;
    private Background background;
    private Light light;
    private Camera camera;
    /**
     * Camera X offset during a slide. It moves in steps of 0.5 between -17 and 17, so it lands
     * exactly on 0, which is where a slide ends.
     */
    float slideOffset;
    float camX;
    float camY;
    float[] cameraPos;
    float spinAngle;
    Mesh selectedMesh;
    /**
     * Only indices 0 to 3 of these arrays are filled by initScene. Groups 0 and 1 hold meshes from
     * the first model file, and groups 2 and 3 hold meshes from the second.
     */
    Mesh[] carBodies;
    Mesh[] carWheels;
    Appearance bodyAppearance;
    StringBuffer textBuffer;
    String[] lines;
    Image arrowRight;
    Image arrowLeft;
    Image lockedImage;
    /**
     * Set by a left or right key and cleared in paint once slideOffset returns to 0. While it is
     * set, further left and right keys are ignored.
     */
    boolean animating;
    boolean movingRight;
    Texture2D carTexture;
    Image menuUp;
    Image2D carImage2D;
    Image carImage;
    Group carGroup;
    Group[] carGroups;
    InputStream stream;
    byte[] buffer;

    public CarSelectCanvas() {
        scene = new World();
        background = new Background();
        camera = new Camera();
        spinAngle = 5f;
        cameraPos = new float[3];
        carBodies = new Mesh[6];
        carWheels = new Mesh[6];
        lines = new String[150];
        carGroup = new Group();
        carGroups = new Group[6];
        setFullScreenMode(true);
        try {
            initScene();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The light is created after initScene because initScene replaces scene with the loaded
        // World. Adding it earlier would attach it to the discarded constructor World.
        light = new Light();
        light.setColor(0xffffff);
        light.setIntensity(1.9F);
        light.setMode(Light.AMBIENT);
        scene.addChild(light);
    }

    private void initScene() throws Exception {
        Moto.getInstance().carIndex = 0;
        graphics3D = Graphics3D.getInstance();
        // Replaces the World made in the constructor. The file's first root object is cast to
        // World.
        scene = (World) Loader.load("/res/rot.m3g")[0];
        // The aspect ratio 176/208 matches the fixed 176x208 viewport that paint sets.
        camera.setPerspective(55f, 176.0F / 208.0F, 1.0F, 200.0F);
        scene.setActiveCamera(camera);
        for (int i = 0; i < 4; i++) {
            carGroups[i] = new Group();
            World bikeWorld = null;
            // Passes 0 and 1 load the first file and passes 2 and 3 load the second. Each pass
            // loads the file again, so every group gets its own mesh objects.
            if (i <= 1) {
                bikeWorld = (World) Loader.load("/res/cars/yam.m3g")[0];
            } else {
                bikeWorld = (World) Loader.load("/res/cars/yam2.m3g")[0];
            }
            // The body and wheel meshes are found by their user IDs 12 and 22.
            carBodies[i] = (Mesh) bikeWorld.find(12);
            carWheels[i] = (Mesh) bikeWorld.find(22);
            // An M3G node can have only one parent, so each mesh is detached from its loaded world
            // before it is added to its group.
            bikeWorld.removeChild(carBodies[i]);
            bikeWorld.removeChild(carWheels[i]);
            carGroups[i].addChild(carBodies[i]);
            carGroups[i].addChild(carWheels[i]);
            carGroup.addChild(carGroups[i]);
            // Every group starts hidden and is shrunk to 0.16 scale. updateCarTexture later
            // decides which pair is shown.
            carGroups[i].setRenderingEnable(false);
            carGroups[i].setTranslation(0, 0, 0);
            carGroups[i].setScale(0.16f, 0.16f, 0.16f);
        }
        Moto.getInstance().carIndex = 0;
        // The texture file is named by carNames at carIndex, which was just reset to 0.
        stream = getClass().getResourceAsStream("/res/cars/" + Moto.getInstance().carNames[Moto.getInstance().carIndex] + "_.png");
        buffer = new byte[stream.available()];
        stream.read(buffer);
        stream.close();
        // image data starts after a 100-byte header
        carImage = Image.createImage(buffer, 100, buffer.length - 100);
        carImage2D = new Image2D(Image2D.RGB, carImage);
        carTexture = new Texture2D(carImage2D);
        // One Appearance object, taken from body 0 and given the new texture, is shared by bodies
        // 0 and 1.
        bodyAppearance = carBodies[0].getAppearance(0);
        bodyAppearance.setTexture(0, carTexture);
        carBodies[0].setAppearance(0, bodyAppearance);
        carBodies[1].setAppearance(0, bodyAppearance);
        carGroups[0].setRenderingEnable(true);
        carGroups[1].setRenderingEnable(true);
        // Groups 1 and 3 are turned 180 degrees about X, relative to their partners 0 and 2.
        carGroups[1].setOrientation(180f, 1.0F, 0.0F, 0.0F);
        carGroups[3].setOrientation(180f, 1.0F, 0.0F, 0.0F);
        // Reloads the texture from colorNames, puts it on all four bodies, and sets which pair is
        // visible for carIndex 0.
        updateCarTexture();
        // selectedMesh is the node with ID 12 in the rot.m3g world. The bike meshes with that ID
        // were taken from other worlds.
        selectedMesh = (Mesh) scene.find(12);
        scene.addChild(camera);
        scene.addChild(carGroup);
        lockedImage = Image.createImage("/res/locked.png");
        menuUp = Image.createImage("/res/menu_up665.png");
        arrowLeft = Image.createImage("/res/s_left.png");
        arrowRight = Image.createImage("/res/s_right.png");

        try {
            // The file name comes from the language code. For example, code "eng" gives
            // "/texteng.txt".
            stream = getClass().getResourceAsStream("/text" + Moto.getInstance().languageCodes[Moto.getInstance().languageIndex] + ".txt");
            buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            textBuffer = new StringBuffer(new String(buffer, "UTF-8"));
            // Parsing starts at index 1, so the first decoded character never becomes part of a
            // line.
            int pos = 1;
            int startPos = 1;
            int lineIdx = 0;
            lines[0] = "" + textBuffer.charAt(1);
            // Entries 1 to 113 are preset to "", so lines the file does not reach draw as empty
            // text.
            for (int j = 1; j < 114; j++) {
                lines[j] = "";
            }
            // split the text into lines, dropping the character before each line break
            do {
                if (pos == textBuffer.length() || lineIdx == 114) {
                    break;
                }
                while (textBuffer.charAt(pos) != '\n' && pos != textBuffer.length() - 1) {
                    pos++;
                }
                // Traced example: for the text "Xab\r\ncd", with startPos 1, pos stops at the '\n'
                // at index 4. The array length is 4-1-1=2, and indices 1 to 2 give "ab". Then pos
                // and startPos both become 5.
                char[] charArray = new char[(pos - startPos) - 1];
                textBuffer.getChars(startPos, pos - 1, charArray, 0);
                lines[lineIdx] = new String(charArray);
                lineIdx++;
                pos++;
                startPos = pos;
            } while (true);
        } catch (Exception e) {
        }
        // This 90-degree turn about X is combined later with the -20-degree postRotate, leaving
        // the camera tilted 70 degrees about X.
        camera.setOrientation(90f, 1.0F, 0.0F, 0.0F);
        camera.getTranslation(cameraPos);
        camX = cameraPos[0];
        camY = cameraPos[1];
        camX = 0;
        camY = 0;
        // Builds a 64x64 texture. The image is filled grey, and then semi-transparent white
        // (0x55ffffff) is drawn over it with alpha processing, so the white blends onto the grey.
        Image imgBase = Image.createImage(64, 64);
        Graphics gBase = imgBase.getGraphics();
        gBase.setColor(150, 150, 150);
        gBase.fillRect(0, 0, 64, 64);
        int[] imgData = new int[imgBase.getWidth() * imgBase.getHeight()];
        imgBase.getRGB(imgData, 0, imgBase.getWidth(), 0, 0, imgBase.getWidth(), imgBase.getHeight());
        for (int k = 0; k < imgBase.getWidth() * imgBase.getHeight(); k++) {
            imgData[k] = 0x55ffffff;
        }
        gBase.drawRGB(imgData, 0, 64, 0, 0, 64, 64, true);
        background.setColor(0);
        scene.setBackground(background);
        selectedMesh.setTranslation(0, 0, 0);
        selectedMesh.setScale(0.85F, 0.85F, 0.85F);
        selectedMesh.postRotate(90f, 0, 0, 1);
        // These Y and Z values are the ones paint reuses. A slide changes only X.
        camera.setTranslation(0, -20, 13.5F);
        camera.postRotate(-20f, 1, 0, 0);
        Image2D rgbImg = new Image2D(Image2D.RGBA, imgBase);
        Texture2D texRgb = new Texture2D(rgbImg);
        Appearance ap = selectedMesh.getAppearance(0);
        ap.setTexture(0, texRgb);
        CompositingMode cm = new CompositingMode();
        // The texture on selectedMesh is applied with ALPHA_ADD blending. The mesh is then hidden
        // by the last line.
        cm.setBlending(CompositingMode.ALPHA_ADD);
        ap.setCompositingMode(cm);
        selectedMesh.setAppearance(0, ap);
        selectedMesh.setRenderingEnable(false);
    }

    /**
     * Loads colorNames at carIndex, skipping the same 100-byte header, and shares the new texture
     * across all four bodies. It then shows groups 0 and 1 for carIndex 0 or 2, and groups 2 and 3
     * for carIndex 1. If loading fails, the texture stays as it was, but visibility is still
     * updated.
     */
    private void updateCarTexture() {
        try {
            stream = getClass().getResourceAsStream("/res/cars/" + Moto.getInstance().colorNames[Moto.getInstance().carIndex] + "_.png");
            buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            Image img = Image.createImage(buffer, 100, buffer.length - 100);
            Image2D img2D = new Image2D(Image2D.RGB, img);
            Texture2D tex2D = new Texture2D(img2D);
            Appearance app = carBodies[0].getAppearance(0);
            app.setTexture(0, tex2D);
            carBodies[0].setAppearance(0, app);
            carBodies[1].setAppearance(0, app);
            carBodies[2].setAppearance(0, app);
            carBodies[3].setAppearance(0, app);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Everything is hidden first, so switching from one pair to the other never leaves both
        // visible.
        carGroups[0].setRenderingEnable(false);
        carGroups[1].setRenderingEnable(false);
        carGroups[2].setRenderingEnable(false);
        carGroups[3].setRenderingEnable(false);
        if (Moto.getInstance().carIndex == 0) {
            carGroups[0].setRenderingEnable(true);
            carGroups[1].setRenderingEnable(true);
        }
        if (Moto.getInstance().carIndex == 1) {
            carGroups[2].setRenderingEnable(true);
            carGroups[3].setRenderingEnable(true);
        }
        if (Moto.getInstance().carIndex == 2) {
            carGroups[0].setRenderingEnable(true);
            carGroups[1].setRenderingEnable(true);
        }
    }

    protected final void paint(Graphics g) {
        // Adds 5 degrees per paint. At 40 ms per frame, that is 72 frames, about 2.9 seconds, per
        // full turn.
        carGroup.postRotate(spinAngle, 0.0F, 0.0F, 1.0F);
        // Traced slide to the right: the offset rises from 0 to 17 over 34 frames, then jumps to
        // -17 and reloads the texture. It then rises back to 0 over another 34 frames, 68 frames
        // in all.
        if (animating) {
            if (!movingRight) {
                if (slideOffset > -17) {
                    slideOffset -= 0.5;
                    // The exact comparison with 0 works because steps of 0.5 are exact in float.
                    // The first step away from 0 gives -0.5 or 0.5, so a slide never ends on its
                    // first frame.
                    if (slideOffset == 0) {
                        animating = false;
                    }
                } else {
                    // The texture and visibility switch happens while the camera is at its far
                    // edge, and the camera then re-enters from the opposite side.
                    slideOffset = 17.0F;
                    updateCarTexture();
                }
            } else if (slideOffset < 17) {
                slideOffset += 0.5;
                if (slideOffset == 0) {
                    animating = false;
                }
            } else {
                slideOffset = -17.0F;
                updateCarTexture();
            }
            camera.setTranslation(slideOffset, -20, 13.5F);
        }
        graphics3D.bindTarget(g);
        // The viewport stays 176x208 whatever getWidth and getHeight report.
        graphics3D.setViewport(0, 0, 176, 208);
        graphics3D.render(scene);
        graphics3D.releaseTarget();
        g.setColor(0, 0, 0);
        // Draws the left soft-key box, labelled with lines[22]. The box on the right is anchored
        // to the screen's right edge and labelled with lines[23].
        g.fillRoundRect(2 , 184, 66, 21, 18, 8);
        g.setColor(100, 100, 100);
        g.drawRoundRect(2, 184, 66, 21, 18, 8);
        g.setColor(230, 230, 230);
        g.drawRoundRect(3, 185, 64, 19, 18, 8);
        g.setColor(0, 0, 0);
        g.fillRoundRect(getWidth() - 2 - 60 - 6, 184, 66, 21, 18, 8);
        g.setColor(100, 100, 100);
        g.drawRoundRect(getWidth() - 2 - 60 - 6, 184, 66, 21, 18, 8);
        g.setColor(230, 230, 230);
        g.drawRoundRect(getWidth() - 1 - 60 - 6, 185, 64, 19, 18, 8);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(255, 255, 255);
        g.drawString(lines[22], 35, 202, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(lines[23], getWidth() - 31 - 3, 202, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(menuUp, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(arrowLeft, 2, 103, Graphics.TOP | Graphics.LEFT);
        g.drawImage(arrowRight, 164, 103, Graphics.TOP | Graphics.LEFT);
        // Settings entries 2 to 4 hold the unlock flags for carIndex 0 to 2. A value of 0 draws
        // the lock badge, and keyPressed accepts selection only on a value of 1.
        if (ConfigStore.getInstance().settings[Moto.getInstance().carIndex + 2] == 0) {
            g.drawImage(lockedImage, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(230, 230, 230);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
        // Ignored while sliding, because the texture reload at mid-slide reads carIndex. The index
        // wraps from 2 to 0 and from 0 to 2.
        if ((keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) && !animating) {
            if (Moto.getInstance().carIndex < 2) {
                Moto.getInstance().carIndex++;
                animating = true;
                movingRight = true;
            } else {
                Moto.getInstance().carIndex = 0;
                animating = true;
                movingRight = true;
            }
        }
        if ((keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) && !animating) {
            if (Moto.getInstance().carIndex > 0) {
                Moto.getInstance().carIndex--;
                animating = true;
                movingRight = false;
            } else {
                Moto.getInstance().carIndex = 2;
                animating = true;
                movingRight = false;
            }
        }
        // The select keys open the menu screen only if the current choice is unlocked. They are
        // not blocked while a slide is running.
        if ((keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) && ConfigStore.getInstance().settings[Moto.getInstance().carIndex + 2] == 1) {
            Moto.getInstance().showMenu();
        }
        // Key -6 goes to the race screen whatever the lock or slide state.
        if (keyCode == -6) {
            Moto.getInstance().showRaceScreen();
        }
    }
}
