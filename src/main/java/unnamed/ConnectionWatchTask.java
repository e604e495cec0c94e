/*
 * Timer task that, if the owning view is still active when it fires, marks the view as timed out
 * and dispatches the view's pending message and flag again.
 */
package unnamed;

import java.util.TimerTask;

final class ConnectionWatchTask extends TimerTask
{
  private DesktopView owner;
  
  ConnectionWatchTask(DesktopView outer, DesktopView owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    if (owner.active)
    {
      owner.timedOut = true;
      owner.dispatch(owner.pendingMessage, owner.pendingFlag);
    }
  }
}
