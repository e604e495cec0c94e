/*
 * Lets a Bluetooth RemoteDevice be created directly from an address string.
 */
package unnamed;

import javax.bluetooth.RemoteDevice;

public final class BtRemoteDevice extends RemoteDevice
{
	  public BtRemoteDevice(String address)
	  {
	    super(address);
	  }

}
