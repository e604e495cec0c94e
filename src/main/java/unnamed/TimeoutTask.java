package unnamed;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask
{
    private TimerOwner owner;

    TimeoutTask(final TimerOwner outer, final TimerOwner owner)
    {
        this.owner = owner;
    }

    /**
     * Hands the owner's current timer value back to the owner.
     */
    public final void run()
    {
        this.owner.onTimer(TimerOwner.getTimerValue(this.owner));
    }
}
