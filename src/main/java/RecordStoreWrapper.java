/*
 * Stores typed values in one RMS record store, one value per record id: ints and longs as decimal
 * text, strings as their default-encoded bytes, and booleans and bytes as a single byte. A write
 * to an id that does not exist yet first appends filler records so setRecord can reach it. Reads
 * return whatever bytes the record holds.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreWrapper {
  /**
   * Fallback store name, used when the constructor is given null or an empty name.
   */
  String storeName = "def";

  public static final int TYPE_SHORT   = 2;
  public static final int TYPE_LONG    = 3;
  public static final int TYPE_FLOAT   = 4;
  public static final int TYPE_BYTE    = 5;
  public static final int TYPE_DOUBLE  = 6;
  public static final int TYPE_CHAR    = 7;
  public static final int TYPE_STRING  = 8;  
  public static final int TYPE_INT     = 10;
  public static final int TYPE_BOOLEAN = 11;

  private RecordStore recordStore = null;

  public int getRecordCount() throws RecordStoreException {
  	return recordStore.getNumRecords();
  }

  public RecordStoreWrapper(String storeName) throws RecordStoreException
  {
    if (storeName != null && storeName.length() > 0) {
      this.storeName = storeName;
    }
    // Creates the store if it is absent; a failure to open propagates as RecordStoreException.
    recordStore = RecordStore.openRecordStore(this.storeName, true);
  }
  
  public void reopen() throws RecordStoreException {
  	recordStore = RecordStore.openRecordStore(this.storeName, true);
  }

  public void close() {
  	try {
  		recordStore.closeRecordStore();
  	} catch (RecordStoreException e) { }
  }

  public void delete() throws RecordStoreException {
    // RMS refuses to delete a store that is still open, so call close() first.
    RecordStore.deleteRecordStore(storeName);
  }
  
  private void writeRecord(int index, byte[] buffer) throws RecordStoreException {
  	// Record ids are handed out in order, so an id at or past getNextRecordID does not exist yet;
  	// e.g. with next id 3 and index 5, ids 3, 4 and 5 are added before the write.
  	if (index >= recordStore.getNextRecordID()) {
		  ensureRecords(index);
  	}
  	recordStore.setRecord(index, buffer, 0, buffer.length);
  }

	public void putByte(int index, byte value) throws RecordStoreException {
    byte[] byteArray = new byte[1];
    byteArray[0] = value;
    writeRecord(index, byteArray);
  }
  
	public void putInt(int index, int val) throws RecordStoreException {
    // Stored as decimal text, which getInt reads back with Integer.parseInt; e.g. -42 is stored as
    // the bytes of "-42".
    putString(index, Integer.toString(val));
  }
  
  public void putLong(int index, long val) throws RecordStoreException {
    putString(index, Long.toString(val));
  }

  public void putString(int index, String value) throws RecordStoreException {
  	writeRecord(index, value.getBytes());
  }
	
	public void putBytes(int index, byte[] byteArray) throws RecordStoreException {
  	writeRecord(index, byteArray);
  }
  
  public void putBoolean(int index, boolean val) throws RecordStoreException {
    byte boolVal = (val ? (byte) 1 : (byte) 0);
    putByte(index, boolVal);
  }

  private byte[] readRecord(int index) throws RecordStoreException {
  	return recordStore.getRecord(index);
  }

  public String getString(int index) throws RecordStoreException {
    return new String(readRecord(index));
  }
  
  public byte[] getBytes(int index) throws RecordStoreException {
  	return readRecord(index);
  }

	public byte getByte(int index) throws RecordStoreException {
    return readRecord(index)[0];
  }
  
  public int getInt(int index) throws RecordStoreException {
    return Integer.parseInt(getString(index));
  }
  
  public long getLong(int index) throws RecordStoreException {
    return Long.parseLong(getString(index));
  }
  
  public boolean getBoolean(int index) throws RecordStoreException {
    // Only a first byte of exactly 1 reads as true, matching putBoolean; any other value gives
    // false.
    return readRecord(index)[0] == 1;
  }
  
  // Appends one-byte placeholder records until the given id exists.
  private void ensureRecords(int index) throws RecordStoreException {
    byte[] b = new byte[1];
    
    // Starting at the current next id means each addRecord creates exactly that id; the loop stops
    // once index exists.
    for (int id = recordStore.getNextRecordID(); index >= id; id++) {
      recordStore.addRecord(b, 0, b.length);
    }
  }
}
