/*
 * Timer task that, while the canvas is not busy, takes the oldest queued request code and starts
 * it: 0 sends a details request, 1 queries the pending image ids, and any other code is dropped.
 * Starting a request marks the canvas busy. pendingCount counts ticks: on the second idle tick in
 * a row, the task repaints and sends a refresh. Once the count passes 20 while the canvas is still
 * busy, the task clears the busy flag.
 */
package unnamed;

import java.util.TimerTask;

final class QueueDrainTask extends TimerTask
{
  private RemoteCanvas owner;
  private final RemoteCanvas owner2;
  
  QueueDrainTask(RemoteCanvas owner2, RemoteCanvas owner)
  {
    this.owner2 = owner2;
    this.owner = owner;
  }

  public final void run()
  {
    if (!RemoteCanvas.isBusy(owner2))
    {
      synchronized (owner.queueLock)
      {
        if (owner.queue.size() > 0)
        {
          IntHolder h = (IntHolder)owner.queue.elementAt(0);
          owner.queue.removeElementAt(0);
          RemoteCanvas.setBusy(owner2, true);
          
          switch (h.value)
          {
            case 0:
              owner.sendDetailsRequest();
              break;
            case 1:
              owner.sendItemQuery(RemoteCanvas.getPendingImageIds(owner));
              break;
            default:
              RemoteCanvas.setBusy(owner2, false);
          }
        }
      }
    }
    if (!RemoteCanvas.isBusy(owner2))
    {
      if (owner2.pendingCount++ > 0)
      {
        owner2.pendingCount = 0;
        owner.repaint();
        owner.sendRefresh();
      }
    }
    else
    {
      if (owner2.pendingCount++ > 20)
      {
        RemoteCanvas.setBusy(owner2, false);
      }
    }
  }
}
