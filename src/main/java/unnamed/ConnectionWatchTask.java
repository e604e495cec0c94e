package unnamed;

import java.util.TimerTask;

final class ConnectionWatchTask extends TimerTask
{
  private DesktopView owner;
  
  ConnectionWatchTask(DesktopView owner, DesktopView owner2)
  {
    this.owner = owner2;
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
