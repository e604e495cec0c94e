package unnamed;

import java.util.TimerTask;

/**
 * Counts the L2CAP receive retries down and ends the wait at 0.
 */
final class CountdownTask extends TimerTask
{
    private L2capChannel channel;

    CountdownTask(final L2capChannel channel, final L2capChannel channel2)
    {
        this.channel = channel2;
    }

    public final void run()
    {
        if (this.channel.receiving && --this.channel.retries <= 0)
        {
            this.channel.receiving = false;
        }
    }
}
