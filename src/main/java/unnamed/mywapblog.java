/*
 * Wraps a MIDP RecordStore and forwards each operation to it unchanged. The exception is deletion:
 * deleting a record or a store is refused when the store name starts with "k", and a notice is
 * printed instead. The static openRecordStore overloads open the underlying store and wrap it, and
 * the instance methods then act on that one store. A private helper parses a count and that many
 * brace-delimited items out of a string.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class mywapblog {
	/**
	 * The wrapped store that every instance method calls through to.
	 */
	RecordStore store;
	public mywapblog(RecordStore recordStore) {
		store = recordStore;
	}
	public static mywapblog openRecordStore(String recordStoreName,
			boolean createIfNecessary) throws RecordStoreException,
			RecordStoreFullException, RecordStoreNotFoundException {

		return new mywapblog(RecordStore.openRecordStore(recordStoreName,
				createIfNecessary));
	}
	public static mywapblog openRecordStore(String recordStoreName,
			boolean createIfNecessary, int authmode, boolean writable)
			throws RecordStoreException, RecordStoreFullException,
			RecordStoreNotFoundException {
		return new mywapblog(RecordStore.openRecordStore(recordStoreName, createIfNecessary, authmode,
				writable));
	}
	/**
	 * Opens a store that belongs to another MIDlet suite, identified by vendor and suite name.
	 */
	public static mywapblog openRecordStore(String recordStoreName,
			String vendorName, String suiteName) throws RecordStoreException,
			RecordStoreNotFoundException {
		return new mywapblog(RecordStore.openRecordStore(recordStoreName, vendorName, suiteName));

	}

	public void deleteRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		// Store names starting with "k" are protected: the call prints a notice instead of
		// deleting the record.
		if(store.getName().startsWith("k"))
		System.out.println("不删除");
		else
		store.deleteRecord(recordId);
	}

	public static void deleteRecordStore(String recordStoreName)
			throws RecordStoreException, RecordStoreNotFoundException {
		// The same "k" rule, applied to the given name rather than to an open store.
		if(recordStoreName.startsWith("k"))
		System.out.println("不删除");
		else
		RecordStore.deleteRecordStore(recordStoreName);
	}

	public static String[] listRecordStores() {
		return RecordStore.listRecordStores();
	}


	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, RecordStoreException,
			RecordStoreFullException {
		return store.addRecord(data, offset, numBytes);
	}

	public void addRecordListener(RecordListener listener) {
		store.addRecordListener(listener);
	}

	public void closeRecordStore()
			throws RecordStoreNotOpenException, RecordStoreException {
		store.closeRecordStore();
	}

	public RecordEnumeration enumerateRecords(RecordFilter filter,
			RecordComparator comparator, boolean keepUpdated)
			throws RecordStoreNotOpenException {
		return store.enumerateRecords(filter, comparator, keepUpdated);
	}

	public long getLastModified() throws RecordStoreNotOpenException {
		return store.getLastModified();
	}

	public String getName() throws RecordStoreNotOpenException {
		return store.getName();
	}

	public int getNextRecordID()
			throws RecordStoreNotOpenException, RecordStoreException {
		return store.getNextRecordID();
	}

	public int getNumRecords()
			throws RecordStoreNotOpenException {
		return store.getNumRecords();
	}

	public int getRecord(int recordId, byte[] buffer, int offset)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		return store.getRecord(recordId, buffer, offset);
	}

	public byte[] getRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		return store.getRecord(recordId);
	}

	public int getRecordSize(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		return store.getRecordSize(recordId);
	}

	public int getSize()
			throws RecordStoreNotOpenException {
		return store.getSize();
	}

	public int getSizeAvailable()
			throws RecordStoreNotOpenException {
		return store.getSizeAvailable();
	}

	public int getVersion()
			throws RecordStoreNotOpenException {
		return store.getVersion();
	}

	public void removeRecordListener(RecordListener listener) {
		store.removeRecordListener(listener);
	}

	public void setMode(int authmode, boolean writable)
			throws RecordStoreException {
		store.setMode(authmode, writable);
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException, RecordStoreFullException {
		store.setRecord(recordId, newData, offset, numBytes);
	}

	/**
	 * Finds b in a, reads the integer between the end of b and the first "{", then collects that
	 * many {...} items. For a = "n 2{x}{y}" and b = "n", the count is 2 and the result holds x and
	 * y. Returns null if b is absent, the first "{" isn't past it, the count isn't a number, the
	 * braces run out, or the count is 0 (the loop writes one item before checking).
	 */
	private static String[] getString(String a, String b) {
		int po;
		po = a.indexOf(b);
		int opo = a.indexOf("{");
		if (opo > po + 1 && po > -1) {

			int so;
			try {
				so = Integer.parseInt(a.substring((po + b.length()), opo)
						.trim());
				String[] de = new String[so];

				int ti, ki;
				// Starting one before the first brace makes the first search land on it.
				ti = opo - 1;
				int sos = 0;
				do {
					ti = a.indexOf("{", ti);
					ki = a.indexOf("}", ti);
					de[sos++] = a.substring(ti + 1, ki);
					System.out.println(a + ":" + de[sos - 1]);
					ti = ki;
				}
				while (sos < so);
				return de;
			} catch (Exception dw) {
				System.out.println("出错1");
				return null;
			}
		}
		return null;

	}

}
