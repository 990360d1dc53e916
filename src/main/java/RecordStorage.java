import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Record stores (RMS) by name. A failure reads as no data and a failed write is reported on the
 * console.
 */
final class RecordStorage {

	/**
	 * Returns the store's first record, or null when the store or the record is missing.
	 */
	static byte[] read(String store) {
		byte[][] records = loadAll(store);
		return records == null || records.length == 0 ? null : records[0];
	}

	/**
	 * Makes data the store's one record.
	 */
	static void write(String store, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				if(rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(ids(rs)[0], data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every record of the store, oldest first, or null when the store cannot be opened.
	 */
	static byte[][] loadAll(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				int[] ids = ids(rs);
				byte[][] records = new byte[ids.length][];
				for(int i = 0; i < ids.length; i++) {
					records[i] = rs.getRecord(ids[i]);
				}
				return records;
			} finally {
				rs.closeRecordStore();
			}
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Deletes the record shown at row index of the list that loadAll gives.
	 */
	static void delete(String store, int index) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				rs.deleteRecord(ids(rs)[index]);
			} finally {
				rs.closeRecordStore();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record ids in ascending order, which is the order they were added in.
	 */
	private static int[] ids(RecordStore rs) throws Exception {
		RecordEnumeration e = rs.enumerateRecords(null, null, false);
		int[] ids = new int[e.numRecords()];
		for(int i = 0; i < ids.length; i++) {
			ids[i] = e.nextRecordId();
		}
		e.destroy();
		// insertion sort: the enumeration order is not specified
		for(int i = 1; i < ids.length; i++) {
			for(int j = i; j > 0 && ids[j - 1] > ids[j]; j--) {
				int t = ids[j];
				ids[j] = ids[j - 1];
				ids[j - 1] = t;
			}
		}
		return ids;
	}
}
