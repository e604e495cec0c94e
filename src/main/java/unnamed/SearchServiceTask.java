/*
 * Runnable that runs a service search on one remote device and passes any exception from it, as
 * text, to the search owner's reportError.
 */
package unnamed;

import javax.bluetooth.RemoteDevice;

final class SearchServiceTask implements Runnable
{		
  private BluetoothServerSearch owner;
  private RemoteDevice device;
	
  SearchServiceTask(BluetoothServerSearch owner, RemoteDevice device)
  {
    this.owner = owner;
    this.device = device;
  }
	
	public final void run() {
	    try
	    {
	      owner.findServices(device);
	    }
	    catch(Exception ex)
	    {
		  owner.reportError("startSearchService exception: " +ex);
	    }
	}

}
