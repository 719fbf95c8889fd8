import javax.microedition.rms.RecordStore;

/**
 * The saved settings every screen reads. Moto's static initializer creates it; the constructor
 * loads the settings from the record store, or keeps the starting values when nothing is saved
 * yet, and save writes them back as one record.
 */
public final class ConfigStore {
    static ConfigStore instance = null;

    // settings[2..4]: bike 0..2 unlocked (1); [7]: career track, zero-based; [8]: 1 when the
    // rival race of that track is next; [13]: language index into Moto.languageCodes.
    byte[] settings = new byte[27];

    public ConfigStore() {
        instance = this;
        settings[2] = 1;
        settings[3] = 1;
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                System.arraycopy(saved, 0, settings, 0, saved.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ConfigStore getInstance() {
        return instance;
    }

    public final void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, settings, 0, settings.length);
            } else {
                store.addRecord(settings, 0, settings.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
