package unnamed;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask
{
    private RemoteCanvas owner;

    TimeoutTask(final RemoteCanvas outer, final RemoteCanvas owner)
    {
        this.owner = owner;
    }

    /**
     * Hands the owner's current timer value back to the owner.
     */
    public final void run()
    {
        this.owner.sendButtonState(RemoteCanvas.getLastKey(this.owner), true);
    }
}
