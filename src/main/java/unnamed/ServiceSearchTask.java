package unnamed;

/**
 * Runnable wrapper for BT service search.
 */
final class ServiceSearchTask implements Runnable
{
    private BluetoothServerSearch owner;

    ServiceSearchTask(final BluetoothServerSearch owner)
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
