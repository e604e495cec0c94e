/*
 * Keeps string settings in a record store, each addressed by record id. The constructor opens the
 * store, creating it if absent, and adds four default records when it is empty. get and set then
 * read and overwrite records by id, and close releases the store. Every store error is swallowed:
 * get returns an empty string and set does nothing.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Persistent key-value record store for app settings.
 */
public final class SettingsStore
{
    private RecordStore store = null;

    public SettingsStore()
    {
        try
        {
            this.store = RecordStore.openRecordStore("bt_app_settings", true);
        }
        catch (Exception e)
        {
        }

        // If the open failed, store stays null, the count stays 0 and initDefaults fails without
        // effect.
        int count = 0;

        try
        {
            count = this.store.getNumRecords();
        }
        catch (Exception e)
        {
        }

        if (count == 0)
        {
            this.initDefaults();
        }
    }

    public final void close()
    {
        try
        {
            this.store.closeRecordStore();
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    /**
     * The records are added in order, so a new store gives them ids 1 to 4, and get(1) returns
     * AUTO.
     */
    private void initDefaults()
    {
        try
        {
            // Default values for the first four records
            byte[] connectionType = "AUTO".getBytes();
            this.store.addRecord(connectionType, 0, connectionType.length);

            byte[] suspend = "False".getBytes();
            this.store.addRecord(suspend, 0, suspend.length);

            byte[] autoConn = "False".getBytes();
            this.store.addRecord(autoConn, 0, autoConn.length);

            byte[] lastServer = "False".getBytes();
            this.store.addRecord(lastServer, 0, lastServer.length);
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    public final String get(int recordId)
    {
        String value = "";

        try
        {
            byte[] record = this.store.getRecord(recordId);
            // Decodes with the platform default encoding, the same one getBytes uses when writing.
            value = new String(record);
        }
        catch (Exception e)
        {
        }

        return value;
    }

    public final void set(int recordId, String value)
    {
        // value must be non-null, since getBytes runs outside the try; an id with no record is
        // ignored.
        byte[] bytes = value.getBytes();

        try
        {
            this.store.setRecord(recordId, bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
        }
    }
}
