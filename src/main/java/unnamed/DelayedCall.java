/*
 * Calls connect on a protocol from its own thread after a 300 ms pause, passing the stored address
 * and reconnect flag through unchanged.
 */
package unnamed;

final class DelayedCall implements Runnable
{
    private AbstractProtocol client;
    private String address;
    private boolean reconnect;

    DelayedCall(final AbstractProtocol client, final String address, final boolean reconnect)
    {
        this.client = client;
        this.address = address;
        this.reconnect = reconnect;
    }

    public final void run()
    {
        try
        {
            // An interrupted sleep is ignored and the connect still runs.
            Thread.sleep(300L);
        }
        catch (Exception ex)
        {
        }

        this.client.connect(this.address, this.reconnect);
    }
}
