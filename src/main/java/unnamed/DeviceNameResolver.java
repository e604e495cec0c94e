/*
 * Finds a device model name from system properties, trying microedition.platform, then
 * device.model, then model, and falling back to a fixed placeholder string.
 */
package unnamed;

public final class DeviceNameResolver
{
  public static String getDeviceName() {
    String deviceName = null;
    // try microedition.platform first
    deviceName = System.getProperty("microedition.platform");
    if (deviceName != null) {
      int index = deviceName.indexOf("/");
      
      // A platform value keeps only the part before its first slash. A value with no slash, or one
      // that starts with a slash, is discarded unless it is exactly the RIM handheld name.
      if (index > 0) deviceName = deviceName.substring(0, index);
      else if (!deviceName.equals("RIM Wireless Handheld")){
        deviceName = null;
      }
    }
    
    if (deviceName == null) deviceName = System.getProperty("device.model");
    if (deviceName == null) deviceName = System.getProperty("model");
    if (deviceName == null) deviceName = "Unknown device name"; 
    
    return deviceName;
  }
}
