import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The save: record stores named GameScreen2.SAVE_PREFIX and their number, one record each.
 */
public class RecordReader {

    /** The record's bytes, or a single -1 when there is none. */
    static byte[] readRecord(byte store, int recordId) {
        try {
            RecordStore records = RecordStore.openRecordStore(GameScreen2.SAVE_PREFIX + store, false);
            try {
                return records.getRecord(recordId);
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // No such store or record: nothing is saved.
        }
        return new byte[] { -1 };
    }

    static void writeRecord(byte store, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(GameScreen2.SAVE_PREFIX + store, true);
            try {
                if (records.getNumRecords() == 0) {
                    records.addRecord(data, 0, data.length);
                } else {
                    records.setRecord(1, data, 0, data.length);
                }
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // The phone has no room for the save; the game goes on unsaved.
        }
    }
}
