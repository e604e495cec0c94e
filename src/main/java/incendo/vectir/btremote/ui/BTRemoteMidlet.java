package incendo.vectir.btremote.ui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import unnamed.AbstractProtocol;
import unnamed.BluetoothServerSearch;
import unnamed.ConfigData;
import unnamed.StoredServer;
import unnamed.Dialog;
import unnamed.DesktopView;
import unnamed.DisconnectTask;
import unnamed.DeviceNameResolver;
import unnamed.MapLoader;
import unnamed.Message;
import unnamed.MessageDispatcher;
import unnamed.RgbColor;
import unnamed.ProgressCanvas;
import unnamed.RemoteCanvas;
import unnamed.RemoteMessage;
import unnamed.SettingsStore;
import unnamed.TreeNode;
import unnamed.Widget;

/**
 * Main MIDlet class for the remote client UI.
 * 
 */
public class BTRemoteMidlet extends MIDlet implements CommandListener {
	
	/** The MIDlet version. */
	private static String version = "2.3.0";
	
	/** The client protocol version. */
	private static int protocolId = 4;
	
	private boolean paused = false;
	
	private boolean pointerEvents = false;
	
	/** The main menu list. */
	public List menuList;
	
	/** The server list (Bluetooth port). */
	private List serverList;
	
	/** The COM port list. */
	private List comPortList;
	
	/** The profile list. */
	private List profileList;
	
	/** The settings list. */
	private List settingsList;
	
	/** The connection type list. */
	private List connectionTypeList;
	
	/** The connecting form. */
	private Form connectingForm;
	
	private Form disconnectForm;
	
	private Form downloadForm;
	
	private Form helpForm;
	
	private Form logForm;
	
	private List appSettingsList;
	
	
	private Alert reconnectAlert;
	
	/** The save settings alert. */
	private Alert appSaveAlert;
	
	private Alert connectionSaveAlert;
	
	/** The ticker. */
	private Ticker ticker;

	/** The exit command. */
	private Command exitCommand;
	
	/** The cancel command. */
	private Command cancelCommand;
	
	/** The back command. */
	private Command backCommand;
	
	/** The ok command. */
	private Command okCommand;
	
	/** The yes command. */
	private Command yesCommand;

	/** The no command. */
	private Command noCommand;
	
	/** The Bluetooth client. */
	private BluetoothServerSearch client = null;
	
	
	/** The client mode. */
	private int clientMode;
	
	/** The bit map screen */
	private DesktopView desktopView = null;
	
	/** The profile canvas. */
	private RemoteCanvas profileCanvas = null;
	
	/** The screen mode. */
	private int screenMode;
	
	/** The selected profile. */
	private String selectedProfile;
	
	/** The screen width. */
	private int screenWidth;
	
	/** The screen height. */
	private int screenHeight;
	
	/** Flag indicating whether the client was connected when the application was paused */
	private boolean wasConnected = false;
	
	public boolean suspended = false;
	
	private boolean desktopOpen = false;
	
	/** The splash screen form */
	private ProgressCanvas splashScreen = null;
	
	/** The client log */
	private String[] logLines = new String[20];
	private int logCount = 0;
	
	/** The settings/preferences store */
	private SettingsStore settingsStore;
	
	/**
	 * Instantiates a new BTRemote client.
	 */
	public BTRemoteMidlet() {
		super();
	}

	/**
	 * Initializes the application's canvas when the Canvas inits.
	 */
	public final void initScreen() {
		screenWidth = splashScreen.getWidth();
        screenHeight = splashScreen.getHeight();
        pointerEvents = splashScreen.hasPointerEvents();
        
        // Connect automatically if auto connect is allowed!
		if (settingsStore.get(3).equals("True") && settingsStore.get(4).equals("True")) {
			// The menu is the screen that follows an error alert
			createMenu();
			connect(false);
		} else { // Otherwise display menu
			showScreen(null, createMenu());
		}
	}
	
	/**
	 * Connects to a Bluetooth server.
	 * 
	 * @param forceSearch If false, checks for a saved server and connects to it.
	 * @return True if the connection or search was successfully started.
	 */
	private boolean connect(boolean forceSearch) {
		boolean started = true;
		
		try {
			client = new BluetoothServerSearch(version, protocolId, screenWidth, screenHeight,
					pointerEvents);
			
			// Connect by expected connection type
			if (settingsStore.get(1).equals("AUTO")) {
				client.saveConnectionType((byte) 0);
			} else {
				client.saveConnectionType((byte) 1);
			}
			
			// Set up listener
			client.listener = this;
			
			clientMode = 1;
			
			boolean saved = false;
			
			if (client.storedServers != null) {
				for (int i=0; i<client.storedServers.size(); i++) {
					StoredServer server = (StoredServer) client.storedServers.elementAt(i);
					
					if (server.remember) {
						saved = true;
					}
				}
			}
			
			// If forcing a search, leave out the saved server, otherwise find it
			if (saved == true && !forceSearch) {
				reconnect();
			} else {
				// No saved server found, so display search form 
				if (comPortList != null) {
					comPortList.deleteAll();
				}
				if (serverList == null) {
					serverList = new List("Searching for devices...", List.IMPLICIT);
					serverList.addCommand(getCancelCommand());
					serverList.setCommandListener(this);
				}
				showScreen(null, serverList);
				serverList.setTitle("Searching...");
				serverList.deleteAll();
				serverList.setTicker(updateTicker("Searching for devices"));
				client.startServerSearch();
			}
		}
		catch (Exception ex) {
			started = false;
		}
		
		if (!started) {
			showError("Please check that Bluetooth is turned on.");
		}
		
		return started;
	}
	
	/**
	 * Shows a screen
	 * @param loadingAlert A loading alert
	 * @param target The target screen 
	 */
	private void showScreen(Alert loadingAlert, Displayable target) {
		Display display = Display.getDisplay(this);
		if (loadingAlert == null) {
			display.setCurrent(target);
		} else {
			display.setCurrent(loadingAlert, target);
		}
	}

	/**
	 * commandAction for the Screens which implement CommandListener
	 */
	public void commandAction(Command command, Displayable displayable) {
		
		if (command == exitCommand) {
			exitApp();
		}
		else if (displayable == menuList) {
			if (command == List.SELECT_COMMAND) {
				// Get the selected menu item
				String item = null;
		    	if ((item=menuList.getString(menuList.getSelectedIndex())) != null) {
		    		if (item.equals("Connect to last server")) { 
		    			connect(false);
		    		}
		    		else if (item.equals("Search for server")) {
		    			connect(true);
		    		}
		    		else if (item.equals("Disconnect")) { // Disconnect
		    			disconnectForm = new Form("Disconnecting");
		    			disconnectForm.append("Disconnecting from server...");
		    			disconnectForm.addCommand(getExitCommand());
		    			disconnectForm.setCommandListener(this);
		    			showScreen(null, disconnectForm);
		    			
		    			if (client != null) {
		    				// Disconnect from the server
		    				Thread disconnectThread = new Thread(new DisconnectTask(client));
		    				disconnectThread.start();
		    			}
		    		}
		    		else if (item.equals("Profiles")) {
		    			if (profileList != null) {
		    				showScreen(null, profileList);
		    			}
		    		}
		    		else if (item.equals("Log")) { // Display the client log
		    			showScreen(null, createLogForm());
		    		}
		    		else if (item.equals("Settings")) { // Show the settings page
		    			showScreen(null, getSettingsList());
		    		}
		    		else if (item.equals("Help")) { // Show the help form
		    			if (helpForm == null) {
		    				helpForm = new Form("Help");
		    				helpForm.append("Please check: \n1. Phone Bluetooth is on \n2. PC Bluetooth is on \n3. Phone is paired with PC \n4. PC BT is discoverable \n5. COM port is open on PC" +
		    						"\nSee www.remote-support.example/support/ for more help.");
		    				helpForm.addCommand(getBackCommand());
		    				helpForm.setCommandListener(this);
		    			}
		    			showScreen(null, helpForm);
		    		}
		    		else if (item.equals("Exit")) {
		    			exitApp();
		    		}
		    	}
			}
		}
		// Application settings
		else if (displayable == appSettingsList) {
			// Cancel the Settings page, revert to default
			if (command == cancelCommand) {
				// Check if any settings have changed or not
				boolean changed = false;
				
				boolean[] selected = new boolean[2];
				appSettingsList.getSelectedFlags(selected);
				
				String reconnect = "False";
				if (selected[0] == true) {
					reconnect = "True";
				}
				
				if (settingsStore.get(3).equals(reconnect)) {
					
				} else {
					changed = true;
				}
				
				String suspend = "False";
				if (selected[1] == true) {
					suspend = "True";
				}
				
				if (settingsStore.get(2).equals(suspend)) {
					
				} else {
					changed = true;
				}
				
				// If they have changed, create the save alert
				if (changed == true) {
					appSaveAlert = createSaveAlert();
					showScreen(appSaveAlert, getSettingsList());
				} else { // If not, return user to the settings list
					showScreen(null, getSettingsList());
				}
			}
			// Complete the modal operation
			else if (command == okCommand) {
				// Save the settings
				saveAppSettings();
				// Return the user to the menu
				showScreen(null, createMenu());
			}
			
		}
		// Settings screen
		else if (displayable == settingsList) {
			// Handle select events
			if (command == List.SELECT_COMMAND) {
				// Get the selected menu item
		    	String item = null;
		    	if ((item=settingsList.getString(settingsList.getSelectedIndex())) != null) {
		    		if (item.equals("Connection Type")) { // Open Connection Type Screen
		    			// Build up the connection type screen
		    			connectionTypeList = new List("Connection type", List.EXCLUSIVE);
		    			connectionTypeList.append("Automatic", null);
		    			connectionTypeList.append("COM Port", null);
		    			if (settingsStore.get(1).equals("AUTO")) {
		    				connectionTypeList.setSelectedIndex(0, true);
		    			} else {
		    				connectionTypeList.setSelectedIndex(1, true);
		    			}
		    			connectionTypeList.addCommand(getOkCommand());
		    			connectionTypeList.addCommand(getCancelCommand());
		    			connectionTypeList.setCommandListener(this);
		    			showScreen(null, connectionTypeList);
		    		}
		    		else if (item.equals("Application")) { // Open Application Settings
		    			// Build the list
		    			appSettingsList = new List("Application Settings", List.MULTIPLE);
		    			appSettingsList.append("Enable Auto-Connect", null);
		    			appSettingsList.append("Enable Suspend", null);
		    			// Set the flags
		    			boolean[] flags = new boolean[2];
		    			
		    			if (settingsStore.get(3).equals("True")) {
		    				flags[0] = true;
		    			} else {
		    				flags[0] = false;
		    			}
		    			
		    			if (settingsStore.get(2).equals("True")) {
		    				flags[1] = true;
		    			} else {
		    				flags[1] = false;
		    			}
		    			appSettingsList.setSelectedFlags(flags);
		    			// Add commands and show
		    			appSettingsList.addCommand(getOkCommand());
		    			appSettingsList.addCommand(getCancelCommand());
		    			appSettingsList.setCommandListener(this);
		    			showScreen(null, appSettingsList);
		    		}
		    	}
			}
			// Return to main menu
			else if (command == backCommand) {
				showScreen(null, createMenu());
			}	
		}
		// The SaveSettings alert
		else if (displayable == appSaveAlert) {
			// If the use hits Yes (Save the settings), then save settings
			if (command == yesCommand) {
				// Save the settings
				saveAppSettings();
				// Return the user to the menu
				showScreen(null, createMenu());
			} else { // Otherwise just return them to the settings menu
				showScreen(null, getSettingsList());
			}
		}
		// The SaveSettings Alert
		else if (displayable == connectionSaveAlert) {
			// Save the settings
			if (command == yesCommand) {
				// Save the settings
				saveConnectionType();
				showScreen(null, createMenu());
				
			} else { // Otherwise just return them to the settings menu
				showScreen(null, getSettingsList());
			}
		}
		else if (displayable == reconnectAlert) {
			if (command == okCommand) {
				// No client if it could not be made again when the connection was lost
				if (client == null) {
					connect(false);
				} else {
					reconnect();
				}
			} else {
				showScreen(null, createMenu());
			}
		}
		// connecting screen
		else if (displayable == connectingForm) {
			if (command == cancelCommand) {
				if (clientMode == 1) {
					client.cancelServiceSearch();
				}
				showScreen(null, createMenu());
				
			}
		}
		// Bluetooth server list
		else if (displayable == serverList) {
			if (command == List.SELECT_COMMAND) {
				// Get the selected parent node
		    	String item = null;
		    	if ((item=serverList.getString(serverList.getSelectedIndex())) != null) {
		    		// Show connecting form and initiate connection
		    		showScreen(null, createConnectingForm());
		    		if (clientMode == 1) {
		    			client.connectToDeviceAt(serverList.getSelectedIndex());
		    		}
		    	}
			}
			else if (command == cancelCommand) {
				// Cancel inquiry
				if (clientMode == 1) {
					client.cancelInquiry();
				}
				
				// Return to the main menu
				showScreen(null, createMenu());
			}
		}
		// COM port list
		else if (displayable == comPortList) {
			if (command == List.SELECT_COMMAND) {
				// Get the selected parent node
		    	String item = null;
		    	if ((item=comPortList.getString(comPortList.getSelectedIndex())) != null) {
		    		showScreen(null, createConnectingForm());
		    		// Connect to the specific port
		    		client.connectToService(comPortList.getSelectedIndex());
		    	}
			}
			else if (command == cancelCommand) {
				// Cancel inquiry
				if (clientMode == 1) {
					client.cancelServiceSearch();
				}
				
				// Return to the main menu
				showScreen(null, createMenu());
			}
		}
		// Client log
		else if (displayable == logForm) {
			if (command == backCommand) {
				showScreen(null, createMenu());
				logForm = null;
			}
		}
		// Help form
		else if (displayable == helpForm) {
			// Return to the main menu
			if (command == backCommand) {
				showScreen(null, createMenu());
			}
		}
		// Profile list
		else if (displayable == profileList) {
			if (command == List.SELECT_COMMAND) {
				// Get the selected parent node
		    	String item = null;
		    	if ((item=profileList.getString(profileList.getSelectedIndex())) != null) {
		    		if (downloadForm == null) {
		    			downloadForm = new Form("Downloading profile");
		    			downloadForm.append("Downloading profile...");
		    			downloadForm.addCommand(getCancelCommand());
		    			downloadForm.setCommandListener(this);
		    		}
		    		showScreen(null, downloadForm);
		    		// Request the selected profile from the server
		    		selectedProfile = item;
		    		if (client.connection != null) {
		    			client.connection.requestProfile(item);
		    		}
		    	}
			}
			else if (command == backCommand) {
				showScreen(null, createMenu());
			}
		}
		// The download profile screen
		else if (displayable == downloadForm) {
			// Return to the profile list
			if (command == cancelCommand) {
				showScreen(null, profileList);
			}
		}
		// The connection type screen
		else if (displayable == connectionTypeList) {
			// Close without saving
			if (command == cancelCommand) {
				// Check if the connection type has changed or not
				boolean changed = false;
			
				String selected = "";
				if (connectionTypeList.getSelectedIndex() == 0) {
					selected = "AUTO";
				} else if (connectionTypeList.getSelectedIndex() == 1) {
					selected = "COM";
				}
				
				if (settingsStore.get(1).equals(selected)) {
				
				} else {
					changed = true;
				}
				// If they have changed, show an alert
				if (changed == true) {
					connectionSaveAlert = createSaveAlert();
					showScreen(connectionSaveAlert, getSettingsList());
				}
				else { // return to previous screen
					showScreen(null, settingsList);
				}
			}
			// Save and quit
			else if (command == okCommand) {
				// Save the type and return the user to the main menu
				saveConnectionType();
				showScreen(null, createMenu());
			}
			
		}
		
	}

	/**
	 * Creates the save settings alert.
	 * 
	 * @return The new save settings alert.
	 */
	private Alert createSaveAlert() {
		Alert saveAlert = new Alert("Save changes?", "Do you wish to save the changed settings?", null, AlertType.WARNING);
		saveAlert.setCommandListener(this);
		if (yesCommand == null) {
			yesCommand = new Command("Yes", Command.OK, 0);
		}
		saveAlert.addCommand(yesCommand);
		if (noCommand == null) {
			noCommand = new Command("No", Command.CANCEL , 0);
		}
		saveAlert.addCommand(noCommand);
		saveAlert.setTimeout(Alert.FOREVER);
		return saveAlert;
	}
	
	/**
	 * Creates the main menu.
	 * 
	 * @return The new main menu.
	 */
	private List createMenu() {
		menuList = new List("Menu", List.IMPLICIT);
		
		boolean connected = false;
		if (client != null) {
			connected = client.isPaired();
		}
		
		// If connected, only show Disconnect and Profiles
		
		if (connected) {
			menuList.append("Disconnect", null);
			menuList.append("Profiles", null);
		} else {
			// if not connected, show reconnect and search
			if (settingsStore.get(4).equals("True")) {
				menuList.append("Connect to last server", null);
			}
			menuList.append("Search for server", null);			
		}
	
		// Show the rest of the menu items
		menuList.append("Settings", null);
		menuList.append("Log", null);
		menuList.append("Help", null);
		menuList.append("Exit", null);
		menuList.addCommand(getExitCommand());
		menuList.setCommandListener(this);
		return menuList;
	}
	
	/**
	 * Creates the connecting form, initializing it if it doesn't exist.
	 * 
	 * @return The connecting form
	 */
	private Form createConnectingForm() {
		if (connectingForm == null) {
			connectingForm = new Form("Connecting to server...");
			connectingForm.append("Connecting to server...");
			connectingForm.addCommand(getCancelCommand());
			connectingForm.setCommandListener(this);
		}
		return connectingForm;
	}
	
	/**
	 * Saves the Connection Type setting
	 */
	private void saveConnectionType() {
		if (connectionTypeList.getSelectedIndex() == 0) {
			settingsStore.set(1, "AUTO");
		} else if (connectionTypeList.getSelectedIndex() == 1) {
			settingsStore.set(1, "COM");
		}
	}
	
	/**
	 * Save the Application Settings
	 */
	private void saveAppSettings() {
		// Get the list of flags from the Settings menu
		boolean[] selected = new boolean[2];
		appSettingsList.getSelectedFlags(selected);
		if (selected[0]) {
			settingsStore.set(3, "True");
		} else {
			settingsStore.set(3, "False");
		}
		if (selected[1]) {
			settingsStore.set(2, "True");
		} else {
			settingsStore.set(2, "False");
		}
	}
	
	/**
	 * Updates the list ticker.
	 * 
	 * @param message The new message to display in a ticker.
	 * @return The ticker to add to the list.
	 */
	
	private Ticker updateTicker(String message) {
		if (ticker == null) {
			ticker = new Ticker("");
		}
		ticker.setString(message);
		return ticker;
	}

	/**
	 * Gets the settings list, initializing it if it doesn't exist.
	 * 
	 * @return The settings list
	 */
	private List getSettingsList() {
		if (settingsList == null) {
			settingsList = new List("Settings", List.IMPLICIT);
			settingsList.append("Connection Type", null);
			settingsList.append("Application", null);
			settingsList.addCommand(getBackCommand());
			settingsList.setCommandListener(this);
		}
		return settingsList;
	}
	
	/**
	 * Gets the exit command, initializing it if it doesn't exist.
	 * 
	 * @return The exit command.
	 */
	private Command getExitCommand() {
		if (exitCommand == null) {
	    	exitCommand = new Command("Exit", Command.EXIT, 0);
	    }
		return exitCommand;
	}
	
	/**
	 * Gets the cancel command, initializing it if it doesn't exist.
	 * 
	 * @return The cancel command.
	 */
	private Command getCancelCommand() {
		if (cancelCommand == null) {
			cancelCommand = new Command("Cancel", Command.CANCEL, 0);
		}
		return cancelCommand;
	}
	
	/**
	 * Gets the back command, initializing it if it doesn't exist.
	 * 
	 * @return The back command.
	 */
	private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 0);
		}
		return backCommand;
	}
	
	/**
	 * Gets the ok command, initializing it if it doesn't exist.
	 * 
	 * @return The ok command.
	 */
	private Command getOkCommand() {
		if (okCommand == null) {
			okCommand = new Command("OK", Command.OK, 0);
		}
		return okCommand;
	}
	
	/**
	 * Called when the connection is lost.  Shows a warning to the user telling them
	 * the connection has been lost and allowing them to reconnect.
	 */
	public final void onConnectionLost(String reason) {
		// Delete items from the lists
		if (profileList != null) {
			profileList.deleteAll();
		}
		
		// Close the current client
		if (client != null) {
			client.close(false);
		}
		
		client = null;
		
		// Clear the canvas
		if (profileCanvas != null) {
			profileCanvas.stop();
			profileCanvas = null;
		}
		
		desktopView = null;
		
		try {
			Thread.sleep(200);
		} catch (Exception e) {
			
		}
		
		if (clientMode == 1) {
        	try {
				client = new BluetoothServerSearch(version, protocolId, screenWidth, screenHeight,
						pointerEvents);
				// Set up listener
				client.listener = this;
			} catch (Exception e) {
				
			}
		}
		
		// If the user is closing, then show them the menu, otherwise offer a reconnect
		if (reason.equals("CloseRequest")) {
			showScreen(null, createMenu());
		} else {
			reconnectAlert = new Alert("Server connection", "The server connection has been lost. Select OK to reconnect.", null, AlertType.WARNING);
			reconnectAlert.setCommandListener(this);
			reconnectAlert.addCommand(getOkCommand());
			reconnectAlert.addCommand(getCancelCommand());
			reconnectAlert.setTimeout(Alert.FOREVER);
			showScreen(reconnectAlert, createMenu());
		}
		
	}
	
	/**
	 * Reconnect to the last server
	 */
	private void reconnect() {
		// Show the connecting from
		if (profileList != null) {
			profileList.deleteAll();
		}
		
		if (comPortList != null) {
			comPortList.deleteAll();
		}
		showScreen(null, createConnectingForm());
		// Reconnect
		client.searchLastServer();
	}
	
	/**
	 * Handles the Java Message events being issued.
	 * 
	 * @param message The message to handle
	 */
	public final void handleEvent(Message message) {
		
		// Desktop background image
		if (message.type == 13) {
			Image image = message.icon;
			if (desktopView != null) {
				desktopView.setBgImage(image);
			}
			return;
		}
		// Background image
		if (message.type == 15) {
			Image image = message.icon;
			int imageId = message.imageId;
			if (imageId == 0){
				profileCanvas.setBgImage(image);
				showScreen(null, profileCanvas);
				
				// Load the profile if selected
				if (profileCanvas.getItemIndex() > 0) {
					if (client.connection != null) {
						client.connection.sendCommand(profileCanvas.getDeviceId(), 70, 71);
					}
					return;
				}
				if (profileCanvas.getSectionIndex() > 0) {
					// Load the subcategory
					client.sendString(profileCanvas.getDeviceId());
					return;
				}
			} else {
				// Update the profile canvas
				profileCanvas.updateItemImage(image, imageId);
			}
			return;
		}
		// Async canvas packets
		if (message.type == 19) {
			char[] packet = message.data;
			
			// Send the packet to the RemoteCanvas
			if (profileCanvas != null) {
				if (profileCanvas.isRunning()) {
					profileCanvas.handlePacketAsync(packet);
				}
			}
			return;
		}
		// COM port name
		if (message.type == 5) {
			String item = message.text;
			
			Display display = Display.getDisplay(this);
			if (!display.getCurrent().equals(comPortList)) {
				if (comPortList == null) {
					comPortList = new List("Select COM Port", List.IMPLICIT);
					comPortList.addCommand(getCancelCommand());
					comPortList.setCommandListener(this);
				}
				showScreen(null, comPortList);
			}
			comPortList.append(item, null);
			
			// Connect directly to the BTRemote serial port
			if (item.equals("BTRemote Serial Port")) {
				client.connectToService(comPortList.size() - 1);
			}
			
			return;
		}
		
		
		// Handle all other messages on a separate thread
		Thread t = new Thread(new MessageDispatcher(this, message));
		t.start();
		
	}
	
	/**
	 * Adds a server name to the list of servers.
	 * 
	 * @param serverName The name of the server.
	 */
	public final void addServerName(String serverName) {
		Display display = Display.getDisplay(this);
		if (display.getCurrent().equals(serverList)) {
			serverList.append(serverName, null);
		}
	}
	
	/**
	 * Show "no services found" warnings.
	 */
	public final void showNoServices() {
		showWarning("No services found. Make sure Vectir is running on your PC. ", menuList);
	}
	
	/**
	 * Shows the server selection UI and ticker change
	 */
	public final void showServerSelect() {
		serverList.setTitle("Select server");
		serverList.setTicker(updateTicker("Select Vectir server"));
	}
	
	/**
	 * Replaces all the server names with the given name.
	 * 
	 * @param oldName The old server name.
	 * @param serverName The new server name.
	 */
	public final void replaceServerName(String oldName, String serverName) {
		for (int i=0; i < serverList.size(); i++) {
			if (serverList.getString(i).equals(oldName)) {
				serverList.set(i, serverName , null);
			}
		}
	}
	
	/**
	 * Called once connected; requests the profile list from the server.
	 */
	public final void onConnected() {
		addLog("Connected to server");
		// Set the reconnect save flag to true
		settingsStore.set(4, "True");
		boolean success;
		if (client.connection != null) {
			// Profile list request packet
			char[] request = new char[4];
			request[0] = '\u0003';
			request[1] = '\0';
			request[2] = '\u0004';
			request[3] = '1';
			success = client.connection.sendPacket(request, 49, 50);
		} else {
			success = false;
		}
		if (success) {
			addLog("Requesting profile list");
		} else {
			addLog("Error requesting profile list");
		}
	}

	/**
	 * Shows a list of profiles for the user to select.
	 * 
	 * @param names a vector of profile names
	 */
	public final void showProfiles(Vector names) {
		if (profileList == null) {
			profileList = new List("Select profile", List.IMPLICIT);
			profileList.addCommand(getBackCommand());
			profileList.addCommand(getExitCommand());
			profileList.setCommandListener(this);
		}
		for (int i=0; i<names.size(); i++) {
			// Load the list of profile names
			profileList.append(names.elementAt(i).toString(), null);
		}
		showScreen(null, profileList);
		
	}
	
	/**
	 * Handles a screen mode packet from the client.
	 * 
	 * @param packet the packet
	 */
	public final void handlePacket(char[] packet) {
		
		if (packet == null || packet.length < 11) {
			return;
		}
		
		if (packet[4] == 80) { // (P) Screen mode
			screenMode = packet[5];
			
			int keyCode = 65535;
			if (packet[10] == 98 && packet.length >= 15) { // (b) key code indicator
				keyCode = (packet[11] << 24) | (packet[12] << 16) | (packet[13] << 8) | packet[14];
			}
			
			switch (screenMode) {
				case 1: // Profile
					profileCanvas = new RemoteCanvas(Display.getDisplay(this), selectedProfile);
					profileCanvas.setRemote(this);
					// Find and set the screen index
					if (packet[6] == 81) { // (Q) screen index indicator
						profileCanvas.setSectionIndex(packet[7]);
					}
					if (packet[8] == 87) { // (W) item index indicator
						profileCanvas.setItemIndex(packet[9]);
					}
					profileCanvas.setSoftKeyMode(keyCode);
					// Download the profile for the selected device
					if (client.connection != null) {
						client.connection.sendRequest(profileCanvas.getDeviceId(), 0);
					}
					return;
				case 2: // Desktop mode
					String title = "Desktop";
					String background = "/incendo/vectir/btremote/ui/desktop-nav.png";
					String showIcon = "/incendo/vectir/btremote/ui/show-nav.png";
					String hideIcon = "/incendo/vectir/btremote/ui/hide-nav.png";
					String exitIcon = null;
					 // Handle Nokia's broken close key
					if (DeviceNameResolver.getDeviceName().toLowerCase().indexOf("nokia") > -1) {
						exitIcon = "/incendo/vectir/btremote/ui/close-btn.png";
					}
					desktopView = new DesktopView(Display.getDisplay(this), title, background, exitIcon, showIcon, hideIcon);
					desktopView.setRemote(this);
					showScreen(null, desktopView);
					desktopView.handleKey(keyCode);
					desktopView.stop();
					// Download the profile layout for the selected device
					client.sendString(selectedProfile);
					desktopOpen = true;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handles data from the client.
	 * 
	 * @param data the data string
	 */
	public final void handleData(char[] data) {
		// Load the widgets from the packet
		
		Vector widgetList = new Vector();
		Vector dialogList = new Vector();
		MapLoader.loadElements(data ,widgetList, dialogList);
		
		Widget[] widgets = new Widget[widgetList.size()];
		for (int i=0; i<widgetList.size(); i++) {
			widgets[i] = (Widget) widgetList.elementAt(i);
		}
		
		// Load the dialogs from the packet
		Dialog[] actions = null;
		if (dialogList.size() > 0) {
			actions = new Dialog[dialogList.size()];
			for (int i=0; i<dialogList.size(); i++) {
				actions[i] = (Dialog) dialogList.elementAt(i);
			}
		}
		
		// Load the profile
		if (screenMode == 1 && profileCanvas != null) {
			profileCanvas.setItems(widgets);
			if (actions != null ) {
				profileCanvas.setActions(actions);
			}
			client.sendSetting(profileCanvas.getDeviceId(), true);
		} else if (screenMode == 2) { // Profile Layout
			if (actions != null ) {
				desktopView.setActions(actions);
			}
			client.sendSetting(selectedProfile, true);
			client.startPolling();
		}
	}

	/**
	 * Sends a packet to the RemoteCanvas.
	 * 
	 * @param packet A Command Packet to send to the canvas
	 */
	public final void forwardToCanvas(char[] packet) {
		if (profileCanvas != null) {
			if (profileCanvas.isRunning()) {
				profileCanvas.parsePacket(packet);
			}
		}
	}

	/**
	 * Parses a packet into ConfigData objects and passes them to the profile canvas.
	 * 
	 * @param data the packet to parse
	 */
	public final void parseProfiles(char[] data) {
		if (profileCanvas != null) {
			if (profileCanvas.isRunning()) {
				// Parse out the config data
				int i = 4;
				
				// Parse the response
				ConfigData[] configData = new ConfigData[(data != null && data.length > i) ? (int) data[i++] : 0];
				for (int j=0;j<configData.length;j++) {
					if (i >= data.length) {
						break;
					}
					if (data[i++] == 88) { // X
						if (i + 28 > data.length) { // Server format Error
							break;
						}
						configData[j] = new ConfigData();
						configData[j].keyCode = (data[i++] << 24) | (data[i++] << 16) | (data[i++] << 8) | data[i++];
						configData[j].titleAlignment = (data[i++] << 24) | (data[i++] << 16) | (data[i++] << 8) | data[i++];
						// Add the background color
						configData[j].backgroundColor = new RgbColor(data[i++], data[i++], data[i++], data[i++]);
						// Add the highlight background color
						configData[j].highlightBackground = new RgbColor(data[i++], data[i++], data[i++], data[i++]);
						// Add the foreground color
						configData[j].foregroundColor = new RgbColor(data[i++], data[i++], data[i++], data[i++]);
						// Add the highlight foreground color
						configData[j].highlightForeground = new RgbColor(data[i++], data[i++], data[i++], data[i++]);
						
						// Load the font face
						configData[j].fontFace = MapLoader.decodeFontFace(data[i++]);
						
						// Load the font size
						configData[j].fontSize = MapLoader.decodeFontSize(data[i++]);
						
						configData[j].flags = MapLoader.decodeBit(data[i++]);
						
						configData[j].fontStyle = MapLoader.decodeFontStyle(data[i++]);
						
						String textbuffer = new String();
						int count = 0;
						while (i < data.length && data[i] != '\0' && count++<100) {
							textbuffer += String.valueOf(data[i++]);
						}
						if (count >= 100 || i + 2 > data.length) { // Server format Error
							break;
						}
						configData[j].name = textbuffer;
						
						i++;
						if (data[i++] == '\0') {
							configData[j].padding = 0;
							if (i + 2 > data.length) { // Server format Error
								break;
							}
							// Load the dialog blocks for each button
							int ad_count = (data[i++] << 8) | data[i++];
							if (ad_count > 0) {
								TreeNode[] ad_array = new TreeNode[ad_count];
								try {
									i = MapLoader.readAdArray(i, ad_array, data);
								} catch (ArrayIndexOutOfBoundsException e) { // Server format Error
									break;
								}
								configData[j].items = ad_array;
							}
						} else {
							// Has padding
							configData[j].padding = 1;
						}
						
						// Load the descr
						String descrbuffer = new String();
						count = 0;
						while (i < data.length && data[i] != '\0' && count++<100) {
							descrbuffer += String.valueOf(data[i++]);
						}
						
						if (count >= 100 || i >= data.length) { // Server format Error
							break;
						}
						
						// Set the description
						configData[j].description = descrbuffer;
						i++;
						
						// Load the key string
						String keybuffer = new String();
						count = 0;
						while (i < data.length && data[i] != '\0' && count++<100) {
							keybuffer += String.valueOf(data[i++]);
						}
						
						if (count >= 100 || i + 6 > data.length) { // Server format Error
							break;
						}
						
						configData[j].key = keybuffer;
						i++;
						
						// Load the item alignment
						configData[j].itemAlignment = (data[i++] << 24) | (data[i++] << 16) | (data[i++] << 8) | data[i++];
						
						// Found Y, Close this configData
						if (data[i++] != 89) {
							break;
						}
					}
					
				}
				
				profileCanvas.setPages(configData);
				
				// Load the subcategory if selected
				if (profileCanvas.getSectionIndex() > 0) {
					client.sendString(profileCanvas.getDeviceId());
				}
				
				
			}
		}
		
		
	}

	/**
	 * Handles an incoming RemoteMessage from the Desktop canvas.
	 * 
	 * @param remoteMessage the message
	 */
	public final void handleCommand(RemoteMessage remoteMessage) {
		
		switch (remoteMessage.type) {
			case 0:
				if (client.connection != null) {
					client.connection.sendOption(remoteMessage.target, 112, remoteMessage.value, remoteMessage.text, remoteMessage.extra);
				}
				return;
			case 1:
				if (client.connection != null) {
					if (remoteMessage.flag) {
						client.connection.sendOption(remoteMessage.target, 113, remoteMessage.value, "true", null);
					} else {
						client.connection.sendOption(remoteMessage.target, 113, remoteMessage.value, "false", null);
					}
				}
				return;
			case 2:
				if (client.connection != null) {
					client.connection.sendOption(remoteMessage.target, 114, 0, remoteMessage.option, null);
				}
				return;
			case 3:
				if (remoteMessage.command.equals("Back")) {
					showScreen(null, profileList);
					if (desktopOpen) {
						client.sendSetting(selectedProfile, false);
						desktopOpen = false;
						client.stopPolling();
						desktopView = null;
						return;
					}
					if (profileCanvas != null) {
						profileCanvas.stop();
					}
				
					profileCanvas = null;
				
					client.sendSetting(selectedProfile, false);
					return;
				}
				break;
			case 4:
				if (profileCanvas != null) {
					if (client.connection != null) {
						// Build the request packet: header, length, 'C', target and terminator
						String target = remoteMessage.target;
						int length = 4 + target.length() + 1;
						char[] request = new char[length];
						request[0] = '\u0003';
						request[1] = '\0';
						request[2] = (char) length;
						request[3] = 'C';
						int pos = 4;
						char[] chars = target.toCharArray();
						for (int i = 0; i < chars.length; i++) {
							request[pos++] = chars[i];
						}
						request[pos] = '\0';
						client.connection.sendPacket(request, 67, 68);
					}
					return;
				}
				break;
			case 5:
				if (client.connection != null) {
					client.connection.sendCommand(remoteMessage.target, 72, 73);
				}
				return;
			case 6:
				client.stopPolling();
				return;
			case 7:
				client.startPolling();
				return;
			case 8:
				addLog(remoteMessage.data);
				return;
			case 9: {
				AbstractProtocol protocol = client.connection;
				if (protocol != null) {
					int[] options = remoteMessage.options;
					protocol.pendingOptions = options;
					protocol.optionIndex = 0;
					if (options.length > 1) {
						protocol.multiOption = true;
						protocol.sendRequest(remoteMessage.target, options[protocol.optionIndex++]);
					} else {
						protocol.multiOption = false;
						protocol.sendRequest(remoteMessage.target, options[0]);
					}
				}
				break;
			}
			case 10:
				client.sendEvent(remoteMessage.target, remoteMessage.valueA, remoteMessage.valueB, 116);
				return;
			case 11:
				client.sendEvent(remoteMessage.target, remoteMessage.valueC, remoteMessage.valueD, 65534);
				return;
			case 13:
				client.sendEvent(remoteMessage.target, remoteMessage.valueC, remoteMessage.valueD, 65533);
				return;
			case 14:
				client.sendEvent(remoteMessage.target, remoteMessage.valueC, remoteMessage.valueD, 65532);
				return;
			case 15:
				client.sendEvent(remoteMessage.target, remoteMessage.valueC, remoteMessage.valueD, 65531);
				return;
			case 16:
				client.sendEvent(remoteMessage.target, remoteMessage.valueC, remoteMessage.valueD, 65530);
				return;
			case 17:
				client.sendEvent(remoteMessage.target, remoteMessage.valueC, remoteMessage.valueD, 65529);
				return;
			default:
				break;
		}
		
	}
	
	/**
	 * Shows an alert with the text.
	 * 
	 * @param text the text
	 */
	public final void showWarning(String text, Displayable nextScreen) {
		// Creates a new screen and text
		Alert alert = new Alert("Warning", text, null, AlertType.WARNING);
		alert.setTimeout(Alert.FOREVER);
		showScreen(alert, nextScreen);
	}
	
	/**
	 * Shows an error message alert, then returns to the menu.
	 * 
	 * @param text the text
	 */
	public final void showError(String text) {
		// Creates a new screen and text
		Alert alert = new Alert("Error", text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		showScreen(alert, menuList);
	}
	
	/**
	 * Adds a log message.  Only stores the last 20 messages.
	 * @param message The log message to add.
	 */
	public final void addLog(String message) {
		// If there are less than 20 messages in the log, just add the new one.
		if (logCount < 20) {
			logLines[logCount] = message;
			logCount++;
		} else { // Otherwise remove the oldest one and add the new one.
			for (int i = 0; i< 19; i++) {
				logLines[i] = logLines[i+1];
			}
			logLines[19] = message;
		}
	}
	
	/**
	 * Creates the Client Log form.
	 * 
	 * @return The client log form.
	 */
	private Form createLogForm() {
		logForm = new Form("Client Log");
		logForm.addCommand(getBackCommand());
		logForm.setCommandListener(this);
		
		for (int i=0; i< logCount; i++) {
			logForm.append(logLines[i] + "\n");
		}
		
		return logForm;
	}
	
	private void exitApp() {
		showScreen(null, null);
		destroyApp(true);
		if (settingsStore != null) {
			settingsStore.close();
		}
		settingsStore.close();
		notifyDestroyed();
	}
	
	public void startApp() {
		if (paused) {
			// Retrieve the client
			try {
				client = new BluetoothServerSearch(version, protocolId, screenWidth, screenHeight,
							pointerEvents);
				// Set up listener
				client.listener = this;
			} catch (Exception e) {
				showError("Resume error - " + e.getMessage());
			}
			
			if (wasConnected) {
				wasConnected = false;
				suspended = false;
				// No forced search, if not connected
				if (client != null) {
					reconnect();
				}
			} else {
				showScreen(null, createMenu());
			}
			
		} else {
			if (settingsStore == null) {
				settingsStore = new SettingsStore();
			}
			
			if (client == null) {
				Display display = Display.getDisplay(this);
				if (display != null) {
					try {
						splashScreen = new ProgressCanvas(display, 4000, Image.createImage("/incendo/vectir/btremote/ui/splash-bt.png"));
						splashScreen.midlet = this;
						showScreen(null, splashScreen);
					} catch (Exception e) {
						
					}
				}
			}
		}
		paused = false;
	}
	
	public void pauseApp() {
		if (client != null) {
			wasConnected = client.isPaired();
			suspended = true;
			client.close(true);
			
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				
			}
			client = null;
		}
		
		paused = true;
		
		if (settingsStore.get(2).equals("False")) {
			exitApp();
		}
	}
	
	public void destroyApp(boolean unconditional) {
		
		if (client != null) {
			client.close(true);
		}
		
		client = null;
		
		try {
			Thread.sleep(400);
		} catch (Exception e) {
			
		}
	}
	
}
