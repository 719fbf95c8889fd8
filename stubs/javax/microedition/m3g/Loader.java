/*
 * Stand-in for the M3G API (JSR 184), which no registry serves. The game's models are missing
 * art (the .m3g files are blank placeholders), so load opens the resource as the real loader
 * does, and returns a World holding the two meshes every model in the game is searched for:
 * user IDs 12 and 22, each with an Appearance.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        in.close();
        World world = new World();
        world.addChild(new Mesh(12, new Appearance()));
        world.addChild(new Mesh(22, new Appearance()));
        return new Object3D[] {world};
    }
}
