/*
 * Background loop that calls onPoll(7) every 20 ms while the owner is running and wakeRequested is
 * set; it ends once running is cleared.
 */
package unnamed;

final class PollThread extends Thread
{
    private AbstractProtocol owner;

    PollThread(final AbstractProtocol owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        while (this.owner.running)
        {
            if (this.owner.wakeRequested && this.owner.running)
            {
                this.owner.onPoll(7);
            }

            try
            {
                sleep(20L);
            }
            catch (Exception ex)
            {
            }
        }
    }
}
