/*
 * Checks that ConfigStore keeps its settings in the settings record store between starts. Each new
 * ConfigStore also becomes the instance getInstance returns, so both tests leave a freshly loaded
 * store in place.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ConfigStoreTest {

    @Test
    public void theFirstStartWithNothingSavedHasTheStartingValues() throws Exception {
        try {
            // With the store deleted, the constructor opens an empty one, finds no record and
            // keeps its starting values.
            RecordStore.deleteRecordStore("settings");
        } catch (RecordStoreNotFoundException e) {
            // nothing saved yet
        }
        byte[] settings = new ConfigStore().settings;
        assertEquals(1, settings[2]);
        assertEquals(1, settings[3]);
        assertEquals(0, settings[4]);
        assertEquals(0, settings[7]);
        assertEquals(0, settings[8]);
        assertEquals(0, settings[13]);
    }

    @Test
    public void savedSettingsComeBackAfterANewStart() {
        byte[] settings = ConfigStore.getInstance().settings;
        settings[4] = 1;
        settings[7] = 1;
        settings[8] = 0;
        ConfigStore.getInstance().save();
        // saved again, so the stored record is replaced rather than added to
        settings[8] = 1;
        settings[13] = 3;
        ConfigStore.getInstance().save();
        // what Moto's static initializer reads at the next start
        byte[] loaded = new ConfigStore().settings;
        assertEquals(1, loaded[4]);
        assertEquals(1, loaded[7]);
        // A 1 here, not the first save's 0, shows that record 1 now holds the second save, since
        // the constructor reads only record 1.
        assertEquals(1, loaded[8]);
        assertEquals(3, loaded[13]);
    }
}
