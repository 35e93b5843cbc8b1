/*
 * Wraps one MIDP RecordStore, opened by name and created if missing. Every operation catches
 * RecordStoreException, so failures show only as a null record, an id of 0, or a write that
 * silently did nothing.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStorage {
    private RecordStore store;
    private String storeName;

    public RecordStorage(String name) {
        try {
            this.storeName = name;
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (RecordStoreFullException ignored) {
        } catch (RecordStoreException ignored) {
        }
    }

    /**
     * index is an RMS record ID, which starts at 1; a missing or unreadable record returns null.
     */
    public final byte[] readRecord(int index) {
        byte[] data = null;
        try {
            data = this.store.getRecord(index);
        } catch (RecordStoreFullException ignored) {
        } catch (RecordStoreException ignored) {
        }
        return data;
    }

    public final void writeRecord(int index, byte[] buffer, int offset, int length) {
        try {
            this.store.setRecord(index, buffer, offset, length);
        } catch (RecordStoreFullException ignored) {
        } catch (RecordStoreException ignored) {
        }
    }

    /**
     * Returns the new record's ID from addRecord, or 0 if the add failed, which no real record ID
     * can be.
     */
    public final int appendRecord(byte[] data, int offset, int length) {
        int result = 0;
        try {
            result = this.store.addRecord(data, offset, length);
        } catch (RecordStoreFullException ignored) {
        } catch (RecordStoreException ignored) {
        }
        return result;
    }
}
