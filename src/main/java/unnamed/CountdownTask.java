package unnamed;

import java.util.TimerTask;

/**
 * Counts the L2CAP receive retries down and ends the wait at 0.
 */
final class CountdownTask extends TimerTask
{
    private L2capChannel channel;

    CountdownTask(final L2capChannel outer, final L2capChannel channel)
    {
        this.channel = channel;
    }

    public final void run()
    {
        // Each tick spends one retry, and only while a receive runs; at 0 the wait ends.
        if (this.channel.receiving && --this.channel.retries <= 0)
        {
            this.channel.receiving = false;
        }
    }
}
