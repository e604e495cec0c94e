package unnamed;

import incendo.vectir.btremote.ui.BTRemoteMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.rms.RecordStore;

public final class BluetoothServerSearch implements DiscoveryListener
{
    public BTRemoteMidlet listener;

	private DiscoveryAgent discoveryAgent;
	private int deviceIndex=0;
    private int transactionId;	
	private boolean serviceSearchPending = false;
	private boolean deviceFound = false;
	private boolean searchCompleted = false;
	private ServiceRecord serviceRecord;
	private Vector devices;
	public Vector storedServers;
	private Vector services;
	private boolean searchingLastServer = false;
	private StoredServer lastServer = null;
	private RemoteDevice remoteDevice = null;
	private String deviceStoreName = "btDevices";
	private String serviceName=null;
	private String connectionUrl=null;
	
	public AbstractProtocol connection;
	private int screenHeight;
	private int screenWidth;
	private String version;
	private int protocolId;
	private boolean pointerEvents;
    
	public BluetoothServerSearch(String version, int protocolId, int screenWidth, int screenHeight, boolean pointerEvents) throws BluetoothStateException
	{
		this.version = version;
		this.protocolId = protocolId;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.pointerEvents = pointerEvents;
		discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		loadStoredServers();
		services = new Vector();
		serviceRecord = null;
		devices = new Vector();
	}

	public final void close(boolean disconnect) {
    	//Cancel the Inquiry
    	refreshDiscoveryAgent();
        if(discoveryAgent!=null) {
            cancelInquiry();
            if(transactionId>=0) discoveryAgent.cancelServiceSearch(transactionId);
            try {Thread.sleep(250);} catch (Exception e) {}
        }
        
        if(disconnect && connection != null) 
        {
        	connection.disconnect();
        }
        
        connection = null;
        discoveryAgent = null;
	}
	
	public final boolean sendString(final String string)
	{
		final int HEADER_SIZE = 4;
		
		if(connection != null)
		{
			// Header, string characters and a terminating zero
			final int length = HEADER_SIZE + string.length() + 1;
			final char[] packet = new char[length];
			packet[0] = '\u0003';
			packet[1] = '\0';
			packet[2] = (char) length;
			packet[3] = 'A';
			int pos = HEADER_SIZE;
			final char[] chars = string.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				packet[pos++] = chars[i];
			}
			packet[pos] = '\0';
			return connection.sendPacket(packet, 65, 66); 
		}
		return false;
	}
	
	public final boolean sendSetting(final String name, final boolean set)
	{
		final int HEADER_SIZE = 4;
		
		if(connection != null)
		{
			// Header, setting name, a terminating zero and the on/off flag
			final int length = HEADER_SIZE + name.length() + 2;
			final char[] packet = new char[length];
			packet[0] = '\u0082';
			packet[1] = '\0';
			packet[2] = (char) length;
			packet[3] = 'E';
			int pos = HEADER_SIZE;
			final char[] chars = name.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				packet[pos++] = chars[i];
			}
			packet[pos++] = '\0';
			if(set)
			{
				packet[pos] = '\u0001';
			}
			else
			{
				packet[pos] = '\0';
			}
			return connection.sendPacket(packet, 69, 160);
		}
		return false;
	}
	
	public final boolean sendEvent(final String name, final int valueA, final int valueB, final int code)
	{
		if(connection != null)
		{
			// Header, target name, a terminating zero and the two values
			final char[] packet = AbstractProtocol.request(code & 0xFF, name, 4);
			int pos = packet.length - 4;
			packet[pos++] = (char) (valueA >> 8 & 0xFF);
			packet[pos++] = (char) (valueA & 0xFF);
			packet[pos++] = (char) (valueB >> 8 & 0xFF);
			packet[pos] = (char) (valueB & 0xFF);
			return connection.sendPacket(packet, code, 160);
		}
		return false;
	}
	
	public final boolean startPolling()
	{
		if(connection != null)
			return connection.startPolling();
		else
			return false;
	}
	
	public final boolean stopPolling()
	{
		if(connection != null)
			return connection.stopPolling();
		else
			return false;
	}
	
	public final boolean configure(final String version, final int screenWidth, final int screenHeight, final int protocolId)
	{
		if(connection != null)
			return connection.configure(version, screenWidth, screenHeight, protocolId);
		else
			return false;
	}
	
	public final boolean isPaired() {
		if(connection != null) return connection.paired;
	    return false;
	}
	
	/** 
	 * Starts a new thread to perform Service Search
	 */
	public final void startServerSearch() {
		refreshDiscoveryAgent();
		logMessage("Starting server search");
		new Thread (new DeviceSearchTask(this)).start();
	}
	
	protected final void searchDevices() {

		try {
			long startTime = System.currentTimeMillis();
			long endTime = 0;
			deviceFound = false;
			boolean firstPass = true;

	    	//Start Inquiry
	    	do {
		    	if(firstPass == false) logMessage("Restarting device search");
		    	refreshDiscoveryAgent();
		    	if(discoveryAgent.startInquiry(DiscoveryAgent.GIAC,this))
		    	{
		    		//will wait for inquiryCompleted() in the DiscoveryListener
		    		synchronized(this) {
		    			//Wait for the Inquiry completed callback.
		    			try {
		    				this.wait();
		    			} catch (Exception e) {
		    			}
		    		}
		    	}
		    	else {
		    		logMessage("Device search failed to start");
		    	}
		    	
	    		if(!deviceFound) discoveryAgent.cancelInquiry(this);
	    		
		    	endTime = System.currentTimeMillis();
		    	firstPass = false;
	    	}
	    	while(!deviceFound && endTime - startTime < 1000 * 20);

			
		} 
		catch (BluetoothStateException e) {
			logMessage("Unable to find devices to search");
		}
		
		logMessage("Device search finished");
		
		if (devices.size() > 0) 
		{
			RemoteDevice[] devArray = new RemoteDevice[devices.size()];
			devices.copyInto(devArray);

			if (searchingLastServer == false) 
			{
				deviceIndex = 0;
				
		    	if(devices.size() > 0)
				{
					RemoteDevice device = (RemoteDevice)devices.elementAt(0);
					Thread thread = new Thread(new DeviceNameTask(device, this));
					thread.start();
				}
			} 
			else 
			{
				boolean foundMatch = false;
				for (int i = 0; i < devArray.length; i++) 
				{
					String address = lastServer.address;
					if (devArray[i].getBluetoothAddress().equals(address)) 
					{
						remoteDevice = devArray[i];
						foundMatch = true;
					}
				}
				if (foundMatch) 
				{
					logMessage("Last server found");
					connectDevice(remoteDevice);
				} 
				else 
				{
					postEvent(new Message(10));
				}
			}
		} 
		else 
		{
			reportError("No devices found! - Make sure Bluetooth has discovery enabled on your PC.");
		}
	}

	
	private void refreshDiscoveryAgent() {
		try {
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		} catch (Exception e) {
			logMessage("Discovery agent exception");
		}
	}

	public final boolean searchLastServer() 
	{
		refreshDiscoveryAgent();

		boolean result = false;
		logMessage("Searching for last server");
		StoredServer theLastServer = null;
		
		if(storedServers != null)
		{
			for (int i = 0; i < storedServers.size(); i++) 
			{
				StoredServer entry = (StoredServer) storedServers.elementAt(i);
				if(entry.remember)
				{
					theLastServer = entry;
				}
			}
		}
		this.lastServer = theLastServer;
		
		if (this.lastServer != null) 
		{
			searchingLastServer = true;

			RemoteDevice retrievedDevice = null;
			boolean bOK = true;
				
			try {
				retrievedDevice = new BtRemoteDevice(lastServer.address);
			} catch (Exception e) { }

			if (retrievedDevice == null) 
			{
				logMessage("Stealth connect failed");
				bOK = false;
			}
			
			if (bOK) 
			{
				remoteDevice = retrievedDevice;
				connectDevice(remoteDevice);
			} 
			else 
			{
				try 
				{
					startServerSearch();
					result = true;
				} 
				catch (Exception e) 
				{
					reportError("FindDevice error - " + e.getMessage());
				}
			}
		} 
		else 
		{
			logMessage("Stored server not found!");
		}
		
		return result;
	}
	
	public final void connectToDeviceAt(int deviceIndex) {
		if (deviceIndex <= devices.size() - 1) {
			logMessage("Starting server connection...");
			RemoteDevice device = (RemoteDevice) devices.elementAt(deviceIndex);
			connectDevice(device);
		} else {
			reportError("Incorrect server index");
		}
	}

	private void connectToRecord(final ServiceRecord record) {
		discoveryAgent.cancelServiceSearch(transactionId);
		
		if(record != null) 
		{
			// 256 is the service name attribute
			DataElement element = record.getAttributeValue(256);
			serviceName = (String)element.getValue();
			serviceName = serviceName.trim();
			
			connectionUrl = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			
			logMessage("Service type 1");
			logMessage("Connecting to "+serviceName);
			
			connection = new NetClient();
			connection.setListener(this);
			connection.startSession(connectionUrl, version, protocolId, screenWidth, screenHeight, pointerEvents, null, getLocalAddress());
		}
	}
	
	private static String getLocalAddress()
	{
		String address = "Unknown address";
		
		try {
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			address = localDevice.getBluetoothAddress();
		}	catch (Exception e) { }
		
		return address;
	}
	
	public final void connectToService(final int serviceIndex) {
    	final ServiceRecord record = (ServiceRecord)services.elementAt(serviceIndex);
    
    	// Make a connection to the service...
    	connectToRecord(record);
	}
	
	// Find the Services for this remote device
	protected final void findServices(RemoteDevice remoteDevice) {
		int count = 0;

		if (remoteDevice != null) {
			while ((count++ < 5) && (!trySearchServices(remoteDevice))) {
				logMessage("Restarting service search");
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
			}

			if (count > 5) 
			{
				postEvent(new Message(11));
			}
		}
	}
	
	private void connectDevice(RemoteDevice device) {
		if (device != null) {
			this.remoteDevice = device;
			serviceSearchPending = true;

			if (cancelInquiry() == false) 
			{
				serviceSearchPending = false;
				Thread thread = new Thread ( new SearchServiceTask(this, device) );
				thread.start();
			}
		}
	}
	
	private void postEvent(Message message)
	{
		listener.handleEvent(message);
	}

	protected final void reportError(String message) {
		postEvent(new Message(0,message));
	}
	
	private void logMessage(String text)
	{
		postEvent(new Message(3,text));
	}
	
	/**
	 * Search the remote device for a usable service
	 * @param remoteDevice the device to search
	 * @return if a service was found
	 */
	private boolean trySearchServices(RemoteDevice remoteDevice) {
		boolean success = false;
		boolean found = false;
		UUID[] uuidSet;
		searchCompleted = false;
		
		if (getConnectionType() == 0)
		{
			uuidSet = new UUID[1];
			uuidSet[0] = new UUID("BE4486AF70E04E21A66E7E3EE2BBB12E", false);
		
			try {
				logMessage("Starting Service Search on " + remoteDevice.getBluetoothAddress());
				this.remoteDevice = remoteDevice;
				transactionId = discoveryAgent.searchServices(null, uuidSet, remoteDevice, this);
				found = transactionId >= 0;
				if(!found) reportError("-ve search transaciton ID error");
			}
			catch (BluetoothStateException e) {
				reportError("BluetoothStateException a: " + e.getMessage());
			}

			if(found == true) success = connectAutoService(remoteDevice);
		}
		else if(getConnectionType() == 1)
		{
			uuidSet = new UUID[2];
			// Serial port service class and RFCOMM protocol
			uuidSet[0] = new UUID(4353L);
			uuidSet[1] = new UUID(3L);
			
			int[] attributes = new int[1];
			attributes[0] = 256;
			
			services.removeAllElements();
			
			try {
				logMessage("Starting Service Search on " + remoteDevice.getBluetoothAddress());
				transactionId = discoveryAgent.searchServices(attributes,uuidSet,remoteDevice,this);
		   }
		   catch(BluetoothStateException e) {
		       reportError("BluetoothStateException b: " + e.getMessage());
		       return false;
		   }

			synchronized(this) {
			    logMessage("Waiting for services (com)");
			    //Wait for the Service Seach callback.
			    try {
			        while (!searchCompleted) wait();
			    } catch (Exception e) {
			    }
			}

			if(services.size() == 0) 
			{
				success = false;
			}
			else 
			{
				success = true;
			}
		}
		
		return success;
	}

	private boolean connectAutoService(final RemoteDevice remoteDevice) 
	{
		String con_url = null;

		logMessage("Waiting for services (auto)");
		//Wait for service record callback.
		synchronized(this) {
			try {
				while (!searchCompleted) wait();
			} catch (Exception e) {
			}
		}
		
		boolean result = false;
		
		if(serviceRecord != null) 
		{
			try {Thread.sleep(250);} catch (Exception e) {} 
			logMessage("Service found");
	
			con_url = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			int index = con_url.indexOf(':');
			String con_type = con_url.substring(0, index);
			result = true;
			
			if(con_type.equals("btl2cap"))
			{
				logMessage("Service type 2");
	        	this.remoteDevice = remoteDevice;
				connection = new L2capChannel();
				connection.setListener(this);
				connection.startSession(con_url, version, protocolId, screenWidth, screenHeight, pointerEvents, null, getLocalAddress());
			}
			else if(con_type.equals("btspp"))
			{
				logMessage("Service type 3");
	        	this.remoteDevice = remoteDevice;
				connection = new NetClient();
				connection.setListener(this);
				connection.startSession(con_url, version, protocolId, screenWidth, screenHeight, pointerEvents, null, getLocalAddress());
			}
		}
		else 
		{
			logMessage("Record is null");
		}
		
		return result;
	}
	
	// Handle device inquiry
    public final boolean cancelInquiry()
    {
    	boolean result = true;
    	try
    	{
    	    result = discoveryAgent.cancelInquiry(this);
    	}
    	catch(Exception x)
    	{
    		result = true;
    	}
    	return result;
    }

	public final void inquiryCompleted(int discType) 
	{
		synchronized(this) 
		{
			try 
			{
				this.notifyAll(); //unlock caller
			} 
			catch (Exception e) 
			{
			}
			switch (discType) 
			{
				case DiscoveryListener.INQUIRY_COMPLETED: 
				{
					logMessage("Inquiry completed ok");
					break;
				}
				case DiscoveryListener.INQUIRY_ERROR: 
				{
					logMessage("Inquiry error");
					break;
				}
				case DiscoveryListener.INQUIRY_TERMINATED: 
				{
					logMessage("Inquiry terminated");
		        	if(serviceSearchPending)
		        	{
		        		logMessage("Device discovery cancelled");
		        		serviceSearchPending = false;
						Thread thread = new Thread(new SearchServiceTask(this, remoteDevice));
						thread.start();
		        	}
					break;
				}
				default: 
				{
					logMessage("Inquiry code - " + discType);
					break;
				}
			}
		}
	}

    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
    	
    	if(getConnectionType() == 0)
    	{
    		for (int i = 0; i < servRecord.length; i++) {
    			if (serviceRecord == null) {
    				serviceRecord = servRecord[i];
    	
    				if (serviceRecord == null)
    				{
    					logMessage("Service record " + i + " is null");
    				}
    			}
    		}
			discoveryAgent.cancelServiceSearch(transactionId);
    	}
    	else if(getConnectionType() == 1)
    	{
            for(int i = 0; i < servRecord.length; i++)
            {
            	if(servRecord[i] != null) 
            	{
            		ServiceRecord record = servRecord[i];
                	services.addElement(record);
                	
                	DataElement element = record.getAttributeValue(256);
                	String text = (String)element.getValue();
                	
                	text = text.trim();
                	
                	if(!searchingLastServer)
                	{
                		String port = text;
                		final int atLoc = text.indexOf("COM");
                		if(atLoc > 0)
                		{
                			port = port.substring(atLoc);
                			final int endLoc = port.indexOf(")");
                			if(endLoc > 0)
                			{
                				port = port.substring(0, endLoc);
                			}
                		}
                		postEvent(new Message(5, port));
                	}
                	else
                	{
                		if(lastServer.serviceName.equals(text))
                		{
                			logMessage("Last port = " + lastServer.serviceName);
                			connectToRecord(record);
							discoveryAgent.cancelServiceSearch(transactionId);
                			break;
                		}
                	}
            	}
            }
		}
    }

    public final void cancelServiceSearch()
    {
    	discoveryAgent.cancelServiceSearch(transactionId);
    }

	public final void serviceSearchCompleted(int transID, int respCode) {
		synchronized(this) {
		    searchCompleted = true;
		    notifyAll(); //unlock caller
		}
		switch (respCode) {
			case SERVICE_SEARCH_COMPLETED: {
			logMessage("Service search completed");
			break;
			}
			case SERVICE_SEARCH_TERMINATED: {
			logMessage("Service search termintated");
			break;
			}
			case SERVICE_SEARCH_ERROR: {
			logMessage("Service search error");
			break;
			}
			case SERVICE_SEARCH_NO_RECORDS: {
			logMessage("No service records");
			break;
			}
			case SERVICE_SEARCH_DEVICE_NOT_REACHABLE: {
				logMessage("Service device not reachable");
				break;
			}
		}
    }
		
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
	{
		// 256 is the computer major device class
		if(cod.getMajorDeviceClass() == 256)
		{
			deviceFound = true;
			
			if (searchingLastServer)
			{
				String address = btDevice.getBluetoothAddress();
				if(address.equals(lastServer.address)) 
				{
					// searchDevices connects to it once the inquiry has ended
					devices.addElement(btDevice);
					cancelInquiry();
				}
				return;
			}
			
			devices.addElement(btDevice);
			String address = String.valueOf(btDevice.getBluetoothAddress());
			postEvent(new Message(4,address));
		}
	}
	
	protected final void storeDeviceAndNext(String address, final String name) {
		
		if(deviceIndex < devices.size())
		{
			// Report when the device name differs from its address
			if(!name.equals(address))
			{
				postEvent(new Message(6, address, name));
			}
			
			boolean found = false;
			
			for (int i = 0; i < storedServers.size(); i++) 
			{
				StoredServer entry = (StoredServer) storedServers.elementAt(i);
				if (entry.address.equals(address)) 
				{
					found = true;
				}
			}
			
			if(found == true) // set existing name
			{
				for (int i = 0; i < storedServers.size(); i++) 
				{
					StoredServer entry = (StoredServer) storedServers.elementAt(i);
					if (entry.address.equals(address)) 
					{
						entry.deviceName = name;
					}
				}
			}
			else
			{
				StoredServer entry = new StoredServer();
				entry.address = address;
				entry.deviceName = name;
				storedServers.addElement(entry);
			}
	
			deviceIndex++;
			
			if(deviceIndex >= devices.size())
			{
				postEvent( new Message(7) );
				saveStoredServers();
			}
			else
			{
				RemoteDevice device = (RemoteDevice)devices.elementAt(deviceIndex);
				Thread thread = new Thread(new DeviceNameTask(device, this));
				thread.start();
			}
		}
	}
	
	private void loadStoredServers() 
	{
		storedServers = new Vector();

		if (hasDeviceStore()) 
		{
			RecordStore rs = null;

			try 
			{
				rs = RecordStore.openRecordStore(deviceStoreName, false);
			}
			catch (Exception e) 
			{
				return;
			}

			try 
			{
				int nHosts = rs.getNumRecords();

				for (int i = 0; i < nHosts; i++) 
				{
					try 
					{
						byte[] serviceData = rs.getRecord(i + 1);
						StoredServer entry = new StoredServer();
						
						if (serviceData != null) 
						{
							ByteArrayInputStream bais = new ByteArrayInputStream(serviceData);
							DataInputStream dis = new DataInputStream(bais);
							
							int nLength = dis.readInt();
							
							if(nLength > 0)
							{
								entry.deviceName = dis.readUTF();
							}
							else
							{
								entry.deviceName = null;
							}
							
							nLength = dis.readInt();
							if(nLength > 0)
							{
								entry.address = dis.readUTF();
							}
							else
							{
								entry.address = null;
							}

							nLength = dis.readInt();
							if(nLength > 0)
							{
								entry.serviceName = dis.readUTF();
							}
							else
							{
								entry.serviceName = null;
							}

							nLength = dis.readInt();
							if(nLength > 0)
							{
								entry.connectionUrl = dis.readUTF();
							}
							else
							{
								entry.connectionUrl = null;
							}
							
							entry.remember = dis.readBoolean();
							storedServers.addElement(entry);
						}
					} 
					catch (Exception e) 
					{
					}
				}
				rs.closeRecordStore();
			}
			catch (Exception e) 
			{
			}
		} 
	}
		
	/**
	 * Check if Device Store RecordStore exists
	 * @return if Device Store exist
	 */
	private boolean hasDeviceStore() 
	{
		boolean hasStore = false;
		String[] curRecordStores = null;

		curRecordStores = RecordStore.listRecordStores();

		if (curRecordStores != null) 
		{
			for (int i = 0; i < curRecordStores.length; i++) 
			{
				if (curRecordStores[i].equals(deviceStoreName)) 
				{
					hasStore = true;
				}
			}
		}
		return hasStore;
	}
	
	private void saveStoredServers() {
		RecordStore rs = null;
		
		try {
			if(hasDeviceStore())
	        {
	            RecordStore.deleteRecordStore(deviceStoreName);
	        }
			
		    rs = RecordStore.openRecordStore(deviceStoreName, true);
		    for (int i = 0; i < storedServers.size(); i++) {
		        StoredServer entry = (StoredServer)storedServers.elementAt(i);
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        DataOutputStream dos = new DataOutputStream(baos);
		        if(entry.deviceName == null)
		        {
		        	dos.writeInt(0);
		        }
		        else
		        {
			        dos.writeInt(entry.deviceName.length());
			        dos.writeUTF(entry.deviceName);
		        }
		        if(entry.address == null)
		        {
		        	dos.writeInt(0);
		        }
		        else
		        {
			        dos.writeInt(entry.address.length());
			        dos.writeUTF(entry.address);
		        }
		        if(entry.serviceName == null)
		        {
		        	dos.writeInt(0);
		        }
		        else
		        {
			        dos.writeInt(entry.serviceName.length());
			        dos.writeUTF(entry.serviceName);
		        }
		        if(entry.connectionUrl == null)
		        {
		        	dos.writeInt(0);
		        }
		        else
		        {
			        dos.writeInt(entry.connectionUrl.length());
			        dos.writeUTF(entry.connectionUrl);
		        }
		        dos.writeBoolean(entry.remember);
		        dos.flush();
		        byte[] data = baos.toByteArray();
		        rs.addRecord(data, 0, data.length);
		    }
		    rs.closeRecordStore();
		} catch (Exception e) {
		    reportError("Store device error - " + e.getMessage());
		}
	}
    
    // Connection type storage
    public final void saveConnectionType(byte type)
    {
	    RecordStore rs = null;
	    final String strConnectionTypeStore = "btConnectionType";
	    
    	try {
    		if(hasConnectionTypeStore())
    		{
    			RecordStore.deleteRecordStore(strConnectionTypeStore);
    		}
    		rs = RecordStore.openRecordStore(strConnectionTypeStore, true);
    		byte[] data = new byte[1];
    		data[0] = type;
    		rs.addRecord(data, 0, 1);
    		rs.closeRecordStore();
    	} catch (Exception e) {
    		reportError("StoreConnectionType error - " + e.getMessage());
    	}
    }
    
    private byte getConnectionType()
    {
	    RecordStore rs = null;
	    final String strConnectionTypeStore = "btConnectionType";
	    byte bResult = 0;

	    if(!hasConnectionTypeStore())
	    {
	    	saveConnectionType((byte) 0);
	    }
	    
	    try {
	        rs = RecordStore.openRecordStore(strConnectionTypeStore, false);
	        byte[] type = rs.getRecord(1);
		    bResult = type[0];
	        rs.closeRecordStore();
	    } catch (Exception e) {
	        reportError("GetConnectionType error - " + e.getMessage());
	    }
	    
	    return bResult;
	}

    private static boolean hasConnectionTypeStore() 
    {
    	final String strConnectionTypeStore = "btConnectionType";
    	boolean hasStore = false;
        String[] curRecordStores = null;

        curRecordStores = RecordStore.listRecordStores();

        if(curRecordStores != null) 
        {
            for (int i = 0; i < curRecordStores.length; i++) 
            {
                if (curRecordStores[i].equals(strConnectionTypeStore)) 
                {
                    hasStore = true;
                }
            }
        }
        return hasStore;
    }
	
	public final void handleMessage(Event eventObject)
	{
        Message msg = null;

        switch(eventObject.type)        
        {
    		case 5:
    		{
    			if(eventObject.text != null)
    			{
    				logMessage(eventObject.text);
    			}
    			break;
    		}
        	case 6:
        		msg = new Message(12);
        		msg.items = eventObject.items;
        		break;
        	case 7:
        		msg = new Message(13);
        		msg.icon = eventObject.icon;
        		break;
        	case 8:
        		msg = new Message(14);
        		msg.data = eventObject.data;
				break;
        	
        	case 9:
        		msg = new Message(15);
        		msg.icon = eventObject.icon;
        		msg.imageId = eventObject.value;
        		break;
        	
        	case 10:
        		msg = new Message(16);
        		msg.data = eventObject.data;
        		break;

        	case 11:
        		msg = new Message(17);
        		msg.data = eventObject.data;
        		break;

        	case 12:
        		msg = new Message(18);
        		msg.data = eventObject.data;
        		break;

        	case 13:
        		msg = new Message(19);
        		msg.data = eventObject.data;
        		break;

        	case 14:
        		msg = new Message(20);
        		break;
        
			case 3:
			{
				serviceRecord = null;
				msg = new Message(9, eventObject.text);
				break;
			}

			case 1:
			{
				String deviceStr = remoteDevice.getBluetoothAddress().toString();
				for(int i=0;i<storedServers.size();i++)
					{
				        StoredServer entry = (StoredServer)storedServers.elementAt(i);
						if(entry.address != null)
						{
					        if(entry.address.equals(deviceStr))
					        {
								entry.remember = true;
								saveStoredServers();
					        }
					        else
					        {
					        	entry.remember = false;
								saveStoredServers();
					        }		
						}
						else
						{
							entry.remember = false;
							saveStoredServers();
						}
					}
					
					if(getConnectionType() == 1)
					{
						final String serviceName = this.serviceName;
						final String connectionUrl = this.connectionUrl;
						
						for(int i=0;i<storedServers.size();i++)
						{
					        StoredServer entry = (StoredServer)storedServers.elementAt(i);
					        if(entry.address.equals(deviceStr))
					        {
				    			entry.serviceName = serviceName;
				    			entry.connectionUrl = connectionUrl;
					        	
								entry.remember = true;
								saveStoredServers();					        	
					        }
					        else
					        {
								entry.remember = false;
								saveStoredServers();
					        }
						}
					}
					msg = new Message(8);
				break;
			}
			case 2:
			{
				msg = new Message(1,"Failed to connect. Check your BT connection and make sure Vectir is running on your PC.");
				break;
			}
		}
        
        if(msg != null) postEvent(msg);
	}
}
