/*
 * Keeps string settings in a record store: open loads the first record into a table, writeString
 * changes only the table, and close writes the whole table back as one record and closes the
 * store, so changes are lost unless close follows.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class Settings
{
  /**
   * Static, so readInt works without an instance and sees the table the last open loaded.
   */
  private static Hashtable values = new Hashtable();
  private RecordStore store;

  public final void open(String name)
    throws Exception
  {
    store = RecordStore.openRecordStore(name, true);
    values = new Hashtable();
    if(store.getNumRecords() > 0)
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      for(int n = in.readByte(); n > 0; n--)
        values.put(in.readUTF(), in.readUTF());
    }
  }

  public final void writeString(String key, String value)
  {
    values.put(key, value);
  }

  public static int readInt(String key, int defaultValue)
  {
    String text = (String)values.get(key);
    return text == null ? defaultValue : Integer.parseInt(text);
  }

  public final void close()
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The entry count is a single byte, which open reads back before that many key and value
    // pairs.
    out.writeByte(values.size());
    Enumeration keys = values.keys();
    while(keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      out.writeUTF(key);
      out.writeUTF((String)values.get(key));
    }
    byte data[] = bytes.toByteArray();
    try
    {
      if(store.getNumRecords() > 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
    }
    finally
    {
      // The store is closed even when writing fails.
      store.closeRecordStore();
    }
  }
}
