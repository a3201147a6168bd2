/*
 * Writes one record of each typed kind, closes and reopens the store and reads every value back,
 * then deletes the store and checks that opening the name again gives an empty one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RecordStoreWrapperTest {

  @Test
  public void typedRecordsOutliveReopenUntilDeleted() throws Exception {
    GameCanvasTest.startPhone();
    RecordStoreWrapper store = new RecordStoreWrapper("wrapper");
    store.putByte(1, (byte) -7);
    store.putInt(2, 42);
    store.putLong(3, 1L << 40);
    store.putString(4, "gold");
    store.putBytes(5, new byte[] { 1, 2, 3 });
    store.putBoolean(6, true);
    store.putInt(9, 5);
    // Nine records are expected after writing ids 1 to 6 and 9.
    assertEquals(9, store.getRecordCount());
    store.close();
    store.reopen();
    assertEquals(-7, store.getByte(1));
    assertEquals(42, store.getInt(2));
    assertEquals(1L << 40, store.getLong(3));
    assertEquals("gold", store.getString(4));
    assertArrayEquals(new byte[] { 1, 2, 3 }, store.getBytes(5));
    assertTrue(store.getBoolean(6));
    assertEquals(5, store.getInt(9));
    store.close();
    store.delete();
    assertEquals(0, new RecordStoreWrapper("wrapper").getRecordCount());
  }
}
