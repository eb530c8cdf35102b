/*
 * Keeps string values in an RMS record store, one record per name, each holding the name's bytes
 * followed by the value's. Every operation swallows exceptions, so a failure shows only as an
 * unchanged store or an empty load.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {

	// Fields

	private RecordStore store;

	// Constructors

	public SaveStore(String fileName) {
		try {
			store = RecordStore.openRecordStore(fileName, true);
		} catch (Exception ex) {
		}
	}

	// Methods

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public final void save(final String recordName, final String recordData) {
		try {
			int i = findRecord(recordName);
			// Saving "Score" with "120" writes the bytes of "Score120".
			byte[] buffer = (recordName + recordData).getBytes();
			if (i == -1) {
				store.addRecord(buffer, 0, buffer.length);
			} else {
				store.setRecord(i, buffer, 0, buffer.length);
			}
		} catch (Exception ex) {
		}
	}

	public final String load(final String recordName) {
		String recordData = "";
		try {
			int i;
			if ((i = findRecord(recordName)) >= 0) {
				byte[] buffer = store.getRecord(i);
				// The name's length is cut from the front, so "Score120" yields "120"; with no
				// match the result stays "".
				recordData = new String(buffer, 0, buffer.length).substring(recordName.length());
			}
		} catch (Exception ex) {
		}
		return recordData;
	}

	private int findRecord(final String recordName) {
		int i = -1;
		try {
			RecordEnumeration en = store.enumerateRecords(null, null, true);
			String recordData;
			int id;
			while (en.hasNextElement()) {
				id = en.nextRecordId();
				byte[] buffer = store.getRecord(id);
				recordData = new String(buffer, 0, buffer.length);
				// Matching is by prefix, so a name that begins another record's text matches that
				// record too; the first one found wins.
				if (recordData.startsWith(recordName)) {
					i = id;
					break;
				}
			}
			en.destroy();
		} catch (Exception ex) {
		}
		return i;
	}
}
