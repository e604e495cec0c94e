/*
 * Timer task that sends the owner canvas's last key again as pressed each time it fires.
 */
package unnamed;

import java.util.TimerTask;

final class KeyRepeatTask extends TimerTask
{
    private RemoteCanvas owner;

    KeyRepeatTask(final RemoteCanvas outer, final RemoteCanvas owner)
    {
        this.owner = owner;
    }

    /**
     * Sends the held key's state again.
     */
    public final void run()
    {
        this.owner.sendButtonState(RemoteCanvas.getLastKey(this.owner), true);
    }
}
