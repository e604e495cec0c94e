package unnamed;

final class DelayedCall implements Runnable
{
    private AbstractProtocol client;
    private String address;
    private boolean secure;

    DelayedCall(final AbstractProtocol client1, final String address1, final boolean secure1)
    {
        this.client = client1;
        this.address = address1;
        this.secure = secure1;
    }

    public final void run()
    {
        try
        {
            Thread.sleep(300L);
        }
        catch (Exception ex)
        {
        }

        this.client.connect(this.address, this.secure);
    }
}
