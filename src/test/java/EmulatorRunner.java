import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator, as the game runs: the Moto MIDlet is started once,
 * headless, and the test class is loaded through the MIDlet's own class loader, so the tests
 * reach the same classes, and the same rewritten timers, as the game. JUnit's annotations stay
 * with the system class loader, where the runner looks for them.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader midletLoader;

    public EmulatorRunner(Class testClass) throws Exception {
        super(load(testClass));
    }

    private static synchronized Class load(Class testClass) throws Exception {
        if (midletLoader == null) {
            Headless.main(new String[] {"--appclasspath",
                    "target/classes" + File.pathSeparator + "target/test-classes", "Moto"});
            midletLoader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            String[] shared = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After",
                    "org.junit.runner.RunWith", "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters"};
            for (int i = 0; i < shared.length; i++) {
                midletLoader.disableClassPreporcessing(shared[i]);
            }
        }
        return midletLoader.loadClass(testClass.getName());
    }
}
