package unnamed;

import javax.bluetooth.RemoteDevice;

final class DeviceNameTask implements Runnable
{
    private RemoteDevice device;
    private BluetoothServerSearch server;

    DeviceNameTask(final RemoteDevice device,
            final BluetoothServerSearch server)
    {
        this.device = device;
        this.server = server;
    }

    /**
     * Task body: resolves the remote device name, falling back to
     * its address, and passes address and name to the search.
     */
    public final void run()
    {
        String resolvedName = null;

        try
        {
            // Passing true asks the remote device instead of a cached name; any failure leaves the
            // name null.
            resolvedName = this.device.getFriendlyName(true);
        }
        catch (Exception e)
        {
        }

        if (resolvedName == null)
        {
            resolvedName = this.device.getBluetoothAddress().toString();
        }

        final String address = this.device.getBluetoothAddress().toString();
        // Always called, even when the name lookup fails, so the search never stalls on one
        // device.
        this.server.storeDeviceAndNext(address, resolvedName);
    }
}
