/*
 * Runs a device search on a thread and turns any exception it throws into an error report on the
 * same search object.
 */
package unnamed;

/**
 * Runnable wrapper for BT device search.
 */
final class DeviceSearchTask implements Runnable
{
    private BluetoothServerSearch owner;

    DeviceSearchTask(final BluetoothServerSearch owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        try
        {
            this.owner.searchDevices();
        }
        catch (Exception ex)
        {
            this.owner.reportError("startSearchService exception: " + ex);
        }
    }
}
