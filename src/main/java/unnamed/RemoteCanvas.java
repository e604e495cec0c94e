package unnamed;

import incendo.vectir.btremote.ui.BTRemoteMidlet;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Canvas that draws the remote's background and widgets, and turns key presses, pointer input and
 * received packets into RemoteMessage objects passed to the BTRemoteMidlet.
 */
public final class RemoteCanvas extends Canvas implements Listener, CommandListener {
	
	private BTRemoteMidlet remote; // To send messages to the MIDlet.

	private Image bgImage;

	// All items in this section.
	private Widget [] items;
	
	// Items for which we can expect image data
	private int [] itemIds;
	// and the index for the item for which data is currently expected
	private int loadIndex;
	
	// Text entry widget
	protected TextBox textBox;
	
	private SearchListCanvas listScreen = new SearchListCanvas(0);
	private SearchListCanvas detailScreen = new SearchListCanvas(1);
	
	protected int pendingCount = 0;
	
	protected Display display;
	private int screenState = 0;
		
	private boolean running = false; // Is the remote on screen?
	private int backKey = 65535;
	
	// Is the remote currently servicing a request?
	private boolean busy = false;
	
	// Storage for the current screen. All actions will use the context of this screen.
	private ConfigData currentPage;
			
	protected Vector queue = new Vector();
	protected Object queueLock = new Object();                  
		
	protected static final Command okCommand = new Command("OK", Command.OK, 0);
	protected static final Command backCommand = new Command("Back", Command.BACK, 0);
	
	private static final int HIDDEN = 0;
	private static final int LIST = 1;
	private static final int MENU = 2;
	
	// Buttons and interactive progress bars that expect images
	private Widget [] buttonsAndBars;
	
	// For input purposes:
	private ButtonWidget [] buttons;
	private ButtonWidget pressedButton;
	
	// Is a key press currently being handled?
	private boolean processing = false;
	
	// Key capture
	private int lastKey;
	private boolean keyHeld = false;
	
	private Timer pollTimer = null;
	private Timer keyTimer = null;	
	
	private KeyRepeatTask task;
	
	// Menu configuration
	
	private ConfigData [] pages;
	private Dialog [] actions;
	
	// Tree storage
	private TreeNode [] currentOptions;
		

	/**
	 * The width and height are read after switching to full-screen mode, and the results are
	 * discarded.
	 */
	public RemoteCanvas (Display display, String deviceId) {
		this.display = display;
		this.deviceId = deviceId;
		setFullScreenMode(true);
		
		// Priming
		getWidth();
		getHeight();
		
		running = true;
	}
	
	private int sectionIndex = 0;
	
	private int itemIndex = 0;
	
	/** Stop the remote client. */
	public final void stop() {
		running = false;
		if(pollTimer != null)
			pollTimer.cancel();
	}
	
	private String deviceId;
	
	public final String getDeviceId() {
		return deviceId;
	}
	
	public final void setBgImage (Image image) {
		bgImage = image;
	}
	
	/**
	 * 65535 is the same value backKey starts with. Passing it stores no key code, so back arrives
	 * as backCommand and commandAction sends "Back".
	 */
	public final void setSoftKeyMode (int keyCode) {
		if(keyCode != 65535) {
			backKey = keyCode;
		}
		else {
			addCommand(backCommand);
			setCommandListener(this);
		}
	}
	
	/**
	 * Makes two passes over the items. The first sizes the arrays and the second fills them, so
	 * the counting rules in both passes must stay the same. Every progress bar gets this canvas as
	 * owner, because pointerDragged reports values through p.owner.
	 */
	public final void setItems (Widget[] items) {
		this.items = items;
		
		// Count buttons and interactive progress bars, and the images they expect.
		int numButtonsAndBars = 0;
		int imageCount = 0;
		int numButtons = 0;
		for(int i = 0; i < this.items.length; i++) {
			if(this.items[i].getName().equals("Button")) {
				numButtons++;
				numButtonsAndBars++;
				ButtonWidget b = (ButtonWidget) this.items[i];
				// For example, a button with imageCount 1, one with imageCount 2 and one
				// interactive bar give 1 + 2 + 1 = 4 expected ids.
				imageCount += b.imageCount;
			}
			else if(this.items[i].getName().equals("ProgressBar")) {
				ProgressItem p = (ProgressItem) this.items[i];
				p.owner = this;
				if(p.interactive) {
					numButtonsAndBars++;
					++imageCount;
				}
			}
		}
		
		// With nothing expecting images, the refresh and polling start here. Otherwise they start
		// in updateItemImage once the last expected image has arrived.
		if(numButtonsAndBars > 0) {
			
			// Set up storage for buttons, images and IDs so we don't need to keep
			// iterating over all the items.
			if(numButtons > 0)
				buttons = new ButtonWidget[numButtons];
			int buttonIndex = 0;
			itemIds = new int[imageCount];
			int idIndex = 0;
			
			buttonsAndBars = new Widget[numButtonsAndBars];
			int buttonsAndBarsIndex = 0;
			for(int i = 0; i < this.items.length; i++) {
				if(this.items[i].getName().equals("Button")) {
					ButtonWidget b = (ButtonWidget) this.items[i];
					// Store for painting/input
					buttons[buttonIndex++] = b;
					buttonsAndBars[buttonsAndBarsIndex++] = b;
					// Store IDs for expected image transfers
					itemIds[idIndex++] = b.imageId;
					if(b.imageCount == 2) {
						itemIds[idIndex++] = b.pressedImageId;
					}
				}
				else if(this.items[i].getName().equals("ProgressBar")) {
					ProgressItem p = (ProgressItem) this.items[i];
					if(p.interactive) {
						buttonsAndBars[buttonsAndBarsIndex++] = p;
						itemIds[idIndex++] = p.itemId;
					}
				}
			}
			loadIndex = 0;
			// Query for all itemIds
			sendItemQuery(itemIds);
		}
		else {
			sendRefresh();
			// Start keep-alive task
			pollTimer = new Timer();
			// Runs QueueDrainTask every 200 ms, starting at once.
			pollTimer.schedule(new QueueDrainTask(this, this), 0, 200);
		}
	}
	
	// Update image
	public final void updateItemImage (Image image, int id) {
		boolean imageSet = false;
		
		if(id>=1000) {
			busy = false;
			// Ids from 1000 on belong to image boxes. Find the correct image box and set the image.
			for(int i = 0; i < items.length; ++i) {
				if(items[i].getName().equals("ImageBox")) {
					ImageBox ibox = (ImageBox) items[i];
					if(ibox.imageId == id) {
						ibox.image = image;
						repaint();
						return;
					}
				}
			}
			return;
		}
		
		for(int i = 0; i < buttonsAndBars.length; i++) {
			if (buttonsAndBars[i].getName().equals("Button")) {
				ButtonWidget b = (ButtonWidget) buttonsAndBars[i];
				if (b.imageId == id) {
					// Assume this was normal image
					b.image = image;
					imageSet = true;
				} else if (b.imageCount == 2 && b.pressedImageId == id) {
					// Assume this was pressed image
					b.pressedImage = image;
					imageSet = true;
				}
			}
			else if(buttonsAndBars[i].getName().equals("ProgressBar")) {
				ProgressItem p = (ProgressItem) buttonsAndBars[i];
				if(p.itemId == id) {
					p.thumbImage = image;
					imageSet = true;
				}
			}
			if(imageSet)
				break;
		}
		
		// loadIndex counts replies even when no widget matched the id. With 4 expected ids, the
		// first three replies only repaint, and the fourth (loadIndex is 3, which is at least 3)
		// sends the refresh and starts polling.
		if(loadIndex++ >= itemIds.length - 1) {
			sendRefresh();
			// Start keep-alive task
			pollTimer = new Timer();
			pollTimer.schedule(new QueueDrainTask(this, this), 0, 200);
			return;
		}
		repaint();
	}
	
	public final void setActions (Dialog[] actions) {
		this.actions = actions;
	}
	
	public final boolean isRunning () {
		return running;
	}
	
	public final void setPages (ConfigData[] pages) {
		this.pages = pages;
	}
	
	public final void setSectionIndex (int index) {
		sectionIndex = index;
	}
	
	public final int getSectionIndex () {
		return sectionIndex;
	}
	
	public final void setItemIndex (int index) {
		itemIndex = index;
	}
	
	public final int getItemIndex () {
		return itemIndex;
	}
	
	/**
	 * Nothing is drawn until a background image is set. Widgets are only painted on top of it.
	 */
	protected final void paint(Graphics g) {
		if(bgImage != null) {
			g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			// Draw the changing parts, if any
			if(items != null && items.length > 0) {
				for(int i = 0; i < items.length; i++) {
					items[i].paint(g);
				}
			}
		}
	}

	// Interface to the MIDlet itself
	public final void setRemote (BTRemoteMidlet remoteMidlet) {
		remote = remoteMidlet;
	}

	protected final void sendItemQuery (int[] ids) {
		RemoteMessage rm = new RemoteMessage(9, deviceId, ids);
		remote.handleCommand(rm);
	}
	
	protected final void sendButtonState (int keyCode, boolean pressed) {
		RemoteMessage rm = new RemoteMessage(1, deviceId, keyCode, pressed);
		remote.handleCommand(rm);
	}
	
	private void sendCommand (String command) {
		RemoteMessage rm = new RemoteMessage(3, deviceId, command);
		remote.handleCommand(rm);
	}

	protected final void sendRefresh () {
		RemoteMessage rm = new RemoteMessage(4, deviceId);
		remote.handleCommand(rm);
	}
	
	protected final void sendDetailsRequest () {
		RemoteMessage rm = new RemoteMessage(5, deviceId);
		remote.handleCommand(rm);
	}
	
	public final void sendValue(int item, int value) {
		RemoteMessage rm = new RemoteMessage(deviceId, 10, item, value);
		remote.handleCommand(rm);
	}
	

	public final void onEvent (int command, SearchListCanvas screen) {
		if(screen == listScreen) {
			// 0: OK, 1: back
			if(command == 0) {
				// Get index of selected item
				if(screen != null) {
					int index = screen.getSelectedIndex();
					// Guards against a selection beyond the current options.
					if(currentOptions != null && index < currentOptions.length) {
						TreeNode selected = currentOptions[index];
						if(selected.depth == 1) {
							// Handle top-level element - send a command to the MIDlet to say we've picked this option
							remote.handleCommand(new RemoteMessage(0, deviceId, currentPage.name, currentOptions[index].id, currentOptions[index].label));
							// Close the list
							screenState = HIDDEN;
							listScreen.showBlankScreen();
							listScreen.serviceRepaints();
							display.setCurrent(this);
						}
						else if(selected.depth == 2) {
							// Saves the list position so that back from the MENU state can restore
							// it.
							currentPage.selectedIndex = listScreen.getSelectedIndex();
							currentPage.topIndex = listScreen.getTopIndex();
							// Trigger showing of sub options
							currentOptions = selected.children;
							// Update UI with sub options
							String [] o = null;
							if(currentOptions != null) {
								o = new String[currentOptions.length];
								for(int i = 0; i < currentOptions.length; i++) {
									o[i] = currentOptions[i].label;
								}
							}
							screen.setStatusText(selected.label);
								
							screen.setTopIndex(0);
							screen.setSelectedIndex(0);
								
							screen.setItems(o);
							screen.repaint();
							screen.serviceRepaints();
							screenState = MENU;
						}
					}
				}
			}
			else if(command == 1) {
				if(screenState == MENU) {
					// Move back up one level
					screenState = LIST;
					currentOptions = currentPage.items;
					// Get ready to present list data
					String [] o = null;
					if(currentOptions != null) {
						o = new String[currentOptions.length];
						for(int i = 0; i < currentOptions.length; i++) {
							o[i] = currentOptions[i].label;
						}
					}
					screen.setStatusText(currentPage.name);

					screen.setItems(o);
					screen.repaint();
					screen.setSelectedIndex(currentPage.selectedIndex);
					screen.setTopIndex(currentPage.topIndex);
					
					display.setCurrent(screen);
				}
				else if(screenState == LIST) {
					// Close the list
					screenState = HIDDEN;
					listScreen.showBlankScreen();
					listScreen.serviceRepaints();
					display.setCurrent(this);
				}
			}
		}
		else if(screen == detailScreen) {
			if(command == 1) {
				display.setCurrent(this);
			}
		}
	}
	
	/**
	 * Empty text is not sent. A Back command coming from this canvas, not from the text box,
	 * forwards "Back" to the MIDlet.
	 */
	public final void commandAction (Command command, Displayable screen) {
		if (screen == textBox) {
			if (command == okCommand) {
				// Extract the entered text and pass it back to the MIDlet, then
				// display the main screen.
				String text = textBox.getString();
				if (text.length() > 0) {
					RemoteMessage rm = new RemoteMessage(2, deviceId, text);
					remote.handleCommand(rm);
				}
				display.setCurrent(this);
			} else if (command == backCommand) {
				// Just go back to the main screen
				display.setCurrent(this);
			}
		} else {
			if(command == backCommand) {
				sendCommand("Back");
			}
		}
	}
	
	protected final void keyPressed (int keyCode) {
		handleKey(keyCode);
	}
	
	/**
	 * The processing flag drops calls that arrive while a key is being handled. The checks run in
	 * this priority: page shortcut, dialog key, back key, held-key repeat. If several pages share
	 * a key code, the last one in the array ends up current.
	 */
	private void handleKey (int keyCode) {
		if(processing)
			return;
		processing = true;
		
		boolean matchFound = false;
		
		// Is the key code a page shortcut?
		if(pages != null) {
			for(int i = 0; i < pages.length; i++) {
				if(pages[i] != null && pages[i].keyCode == keyCode) {
					matchFound = true;
					// Found matching page! Load new page settings.
					currentPage = pages[i];
					// Shown when the page has no items. Null entries in the items leave null
					// labels in the options.
					String [] options = new String[1];
					options[0] = "Empty";	

					currentOptions = currentPage.items;

					if(currentOptions != null) {
						options = new String[currentOptions.length];
						for(int j = 0; j < currentOptions.length; j++) {
							if(currentOptions[j] != null) {
								if(currentOptions[j].label != null)
									options[j] = currentOptions[j].label;
								else {
									options[j] = "Unknown item!";
								}
							}
						}
					}
					
					listScreen.setDisplay(display);
					
					if(currentPage.name != null) {
						listScreen.setStatusText(currentPage.name);
					}
					else {
						listScreen.setStatusText("Name not found");
					}
					if(currentPage.description != null) {
						listScreen.setFooterRightText(currentPage.description);
					}
					if(currentPage.key != null) {
						listScreen.setFooterLeftText(currentPage.key);
					}
					
					listScreen.setItems(options);
					listScreen.setSelectedIndex(0);
					listScreen.setTopIndex(0);
					listScreen.setColors(currentPage.backgroundColor, currentPage.highlightBackground, currentPage.foregroundColor, currentPage.highlightForeground);
					// The title font combines both style fields. The small font is always bold.
					Font font = Font.getFont(currentPage.fontFace, currentPage.style | currentPage.fontStyle, currentPage.fontSize);
					listScreen.setTitleFont(font);
					font = Font.getFont(currentPage.fontFace, Font.STYLE_BOLD | currentPage.fontStyle, currentPage.fontSize);
					listScreen.setSmallFont(font);
					listScreen.repaint();
					listScreen.setListener(this);
					listScreen.serviceRepaints();
					listScreen.setTitleAlignment(currentPage.titleAlignment);
					listScreen.setItemAlignment(currentPage.itemAlignment);
					listScreen.hideBlankScreen();
					display.setCurrent(listScreen);
					listScreen.hideBlankScreen();
					screenState = LIST;
				}
			}
		}
		
		// Is the key a detail view key?
		boolean dialogMatch = false;
		if(matchFound == false && actions != null) {
			for(int i = 0; i < actions.length; i++) {
				if(actions[i] != null && actions[i].key == keyCode) {
					dialogMatch = true;
					Dialog dialog = actions[i];
					if(dialog.kind == 0) {
						// Show the detail dialog
						detailScreen.setStatusText(dialog.title);
						detailScreen.setColors(dialog.bgColor, dialog.textColor, dialog.textColor, dialog.textColor);
						detailScreen.setItems(dialog.items);
						detailScreen.setSmallFont(Font.getFont(dialog.titleFont.x, dialog.titleFont.width | dialog.titleFont.height, dialog.titleFont.y));
						detailScreen.setTitleFont(Font.getFont(dialog.smallFont.x, dialog.smallFont.width | dialog.smallFont.height, dialog.smallFont.y));
						detailScreen.setStatusText(dialog.statusText);
						detailScreen.setItemsFromText(dialog.itemsText);
						detailScreen.setStatusText(dialog.subtitle);
						detailScreen.setMenuKey(dialog.menuKey);
						detailScreen.setItemsFromText(dialog.hint);
						detailScreen.setFooterRightText(dialog.footerRight);
						detailScreen.setListener(this);
						detailScreen.resetState();
						display.setCurrent(detailScreen);
					}
					else if(dialog.kind == 1) {
						// Dialog kind 1 opens text entry through TextBoxOpener instead of showing
						// detailScreen.
						TextBoxOpener t = new TextBoxOpener(this, dialog);
						t.start();
					}
				}
			}
		}
					
		// Is the key a command key?
		if(matchFound == false && dialogMatch == false) {
			// Is this the back key?
			if(keyCode == backKey) {
				// Polling stops and running is cleared before "Back" is sent.
				if(pollTimer != null)
					pollTimer.cancel();
				running = false;
				sendCommand("Back");
			}
			else {
				// Starts only one repeat timer while a key is held. It fires every 150 ms from now
				// until the key or pointer is released.
				if(keyHeld == false) {
					keyHeld = true;
					lastKey = keyCode;
					keyTimer = new Timer();
					task = new KeyRepeatTask(this, this);
					keyTimer.schedule(task, 0, 150);
				}
			}
		}
		processing = false;
	}
	
	/**
	 * The release is sent for lastKey, not for the keyCode passed in.
	 */
	protected final void keyReleased (int keyCode) {
		keyHeld = false;
		if(keyTimer != null)
			keyTimer.cancel();
		sendButtonState(lastKey, false);
	}
	
	/**
	 * Packet layout read here: char 4 holds the response count and responses start at char 5. Each
	 * response is 'U', a name ended by 0, a type char, the value, and then 0x56. Parsing stops at
	 * the first response that breaks this layout or runs past the end.
	 */
	public final void parsePacket (char [] packet) {
		int idIndex = 0;
		int [] pendingIds = new int[items.length];
		
		boolean detailItemExists = false;
		if(pages != null) {
			for(int i = 0; i < pages.length; ++i) {
				if(pages[i].flags == 1) {
					detailItemExists = true;
				}
				else if(pages[i].items != null) {
					TreeNode [] items = pages[i].items;
					for(int j = 0; j < items.length; ++j) {
						if(items[j].depth == 2)
							detailItemExists = true;
					}
				}
			}
		}
		
		if(packet.length < 5)
			return;
		char numResponses = packet[4];
		int pos = 5;
		
		for(int i=0;i<numResponses && pos < packet.length;i++) {
			if(packet[pos++] == 'U') {
				// Next is string, up to 256 characters. End denoted by 0x0, followed by the data type.
				String name = new String();
				int nameLen = 0;
				while (pos < packet.length && packet[pos] != 0x0 && nameLen++ <= 256) {
					name = name + String.valueOf(packet[pos++]);
				}
				// At least the name terminator and the type char must follow.
				if(nameLen > 256 || pos + 1 >= packet.length)
					break;
				pos++;
				// Now check data type
				if(packet[pos] == 0x81) {
					// String!
					String text = new String();
					nameLen = 0;
					pos++;
					while (pos < packet.length && packet[pos] != 0x0 && nameLen++ <= 256) {
						text = text + String.valueOf(packet[pos++]);
					}
					if(nameLen > 256 || pos >= packet.length)
						break;
					pos++;
					setTextBoxValue(name, text);
				}
				else if(packet[pos] == 0x80) {
					// Round to int
					pos++;
					if(pos + 1 >= packet.length)
						break;
					
					// First byte
					int val = packet[pos++] << 8;
					// Second byte
					val = val | packet[pos++];
					
					boolean itemFound = false;
					// Look for an image box with this name
					for(int j = 0; j < items.length; j++) {
						if(items[j].getName().equals("ImageBox") && items[j].title.equals(name)) {
							itemFound = true;
							// Found the control - update
							if(val == 1 && idIndex < pendingIds.length) {
								pendingIds[idIndex++] = ((ImageBox) items[j]).imageId;
							}
						}
					}
					// Otherwise update a progress bar with this name
					if(itemFound == false)
						setProgressValue(name, val);
				}
				
				if(pos >= packet.length || packet[pos++] != 0x56)
					break;
			}
		}
		// The ids are copied into an array of the exact count. The queued IntHolder(1) marks that
		// image ids are pending, and IntHolder(0) marks a detail refresh. Both are added under
		// queueLock.
		if(idIndex > 0) {
			// Image boxes that need new images
			pendingImageIds = new int[idIndex];
			for(int i=0;i<idIndex;i++) {
				pendingImageIds[i] = pendingIds[i];
			}
			synchronized (queueLock) {
				queue.addElement(new IntHolder(1));
			}
		}
		
		if(detailItemExists) {
			// Queue a refresh of the detail panels
			synchronized (queueLock) {
				queue.addElement(new IntHolder(0));
			}
		}
	}
	
	private void setTextBoxValue (String label, String value) {
		for(int i = 0; i < items.length; i++) {
			if(items[i].getName().equals("TextBox") && items[i].title.equals(label)) {
				// Found the control - update
				((TextBox2) items[i]).text = value;
				break;
			}
		}
	}
	
	/**
	 * A remote value is ignored while the user drags, and for 2 s after the last local change
	 * (pointerDragged sets lastUpdate), so the thumb does not jump back.
	 */
	private void setProgressValue (String label, int value) {
		for(int i = 0; i < items.length; i++) {
			if(items[i].getName().equals("ProgressBar") && items[i].title.equals(label)) {
				// Found the control - update
				ProgressItem p = (ProgressItem) items[i];
				// Don't update if still dragging, and only
				// if the value has been static for two seconds
				if(!p.dragging && System.currentTimeMillis() - p.lastUpdate > 2000)
					p.value = value;
				break;
			}
		}
	}
	
	/**
	 * Clears busy even when the packet is too short or holds no responses. The copy lets the
	 * caller reuse its buffer while a separate thread parses the packet.
	 */
	public final void handlePacketAsync (char [] packet) {
		busy = false;
		if(packet.length < 5)
			return;
		char numResponses = packet[4];
		if(numResponses > 0) {
			char [] copy = new char[packet.length];
			System.arraycopy(packet, 0, copy, 0, packet.length);
			new Thread(new PacketWorker(this, copy)).start();
		}
	}
	
	static int getLastKey (RemoteCanvas canvas) {
		return canvas.lastKey;
	}
	
	static boolean isBusy (RemoteCanvas canvas) {
		return canvas.busy;
	}
	
	static boolean setBusy (RemoteCanvas canvas, boolean flag) {
		canvas.busy = flag;
		return flag;
	}
	
	static int[] getPendingImageIds (RemoteCanvas canvas) {
		return canvas.pendingImageIds;
	}
	
	// For storage of the currently expected image item IDs
	private int [] pendingImageIds = null;
	
	/**
	 * Every page with a matching name is updated, not just the first.
	 */
	protected final void setPageItems (String pageName, TreeNode [] options) {
		// Find the page that this data belongs to
		if(pages != null) {
			for(int i = 0; i < pages.length; i++) {
				if(pages[i].name.equals(pageName)) {
					// Found the correct page, set the page data
					pages[i].items = options;
				}
			}
		}
	}
	
	protected final void setSubItems (String pageName, int id, TreeNode [] options) {
		// Find the page that this data belongs to
		if(pages != null) {
			for(int i = 0; i < pages.length; i++) {
				if(pages[i].name.equals(pageName)) {
					// Found the correct page, search subelements
					if(pages[i].items != null) {
						TreeNode [] items = pages[i].items;
						for(int j = 0; j < items.length; j++) {
							if(items[j].id == id) {
								// Found the correct element! set nodes
								items[j].children = options;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The hit test includes the edges. If buttons overlap, the last match wins. A button press
	 * goes through handleKey with its keyCode, so it behaves like that key. Thumbs get 2 pixels of
	 * slack on each side.
	 */
	protected final void pointerPressed (int x, int y) {
		pressedButton = null;
		// Check what was pressed
		if(buttons != null) {
			for(int i = 0; i < buttons.length; i++) {
				boolean imageHit = false;
				
				if(x >= buttons[i].x && x <= buttons[i].x + buttons[i].width && y >= buttons[i].y && y <= buttons[i].y + buttons[i].height)
					imageHit = true;
				
				if(imageHit == true) {
					pressedButton = buttons[i];
				}
			}
		}
		
		if(pressedButton != null) {
			pressedButton.pressed = true;
			handleKey(pressedButton.keyCode);
			repaint();
		}
		else {
			// Not a command. Select a nearby progress bar, if any.
			for(int i=0;i<items.length;++i) {
				if(items[i].getName().equals("ProgressBar")) {
					ProgressItem p = (ProgressItem) items[i];
					if(p.thumbImage != null && (x > p.thumbX - 2 && x < p.thumbX + p.thumbImage.getWidth() + 2 &&
						y > p.thumbY - 2 && y < p.thumbY + p.thumbImage.getHeight() + 2)) {
						p.dragging = true;
						p.lastPointerX = x;
						p.lastPointerY = y;
						p.dragX = p.thumbX;
						p.dragY = p.thumbY;
					}
				}
			}
		}
	}
	
	/**
	 * Releases lastKey and ends dragging on every progress bar.
	 */
	protected final void pointerReleased (int x, int y) {
		if(pressedButton != null) {
			pressedButton.pressed = false;
			keyHeld = false;
			if(keyTimer != null)
				keyTimer.cancel();
			sendButtonState(lastKey, false);
		}
			
		pressedButton = null;
		
		// Deselect progress bars
		for(int i=0;i<items.length;++i) {
			if(items[i].getName().equals("ProgressBar")) {
				ProgressItem p = (ProgressItem) items[i];
				p.dragging = false;
			}
		}
	}
	
	/**
	 * Updates are throttled to one per 100 ms. lastPointerX and lastPointerY only advance on an
	 * accepted update, so movement during the wait is applied at the next one.
	 */
	protected final void pointerDragged (int x, int y) {
		// Move the thumb of any progress bar being dragged
		for(int i=0;i<items.length;++i) {
			if(items[i].getName().equals("ProgressBar")) {
				ProgressItem p = (ProgressItem) items[i];
				if(p.dragging) {
					// Throttle updates
					if(System.currentTimeMillis() - p.lastUpdate > 100) {
						if(p.vertical) {
							int topMargin = p.y + p.trackOffset - (p.thumbImage.getHeight() / 2);
							int bottomMargin = p.y + p.trackHeight - (p.thumbImage.getHeight() / 2);
							if(y > p.lastPointerY) {
								// Y increased
								if((p.dragY + (y- p.lastPointerY)) < bottomMargin)
									p.dragY += (y - p.lastPointerY);
								else
									p.dragY = bottomMargin;
							}
							else if(y < p.lastPointerY) {
								// Y decreased
								if((p.dragY - (p.lastPointerY - y)) > topMargin)
									p.dragY -= (p.lastPointerY - y);
								else
									p.dragY = topMargin;
							}
							// A vertical bar is inverted, so the top end gives 100. With y 0,
							// trackOffset 0, trackHeight 100, a thumb 10 high and dragY 20, the
							// centre is at 25 and the value is 75.
							p.value = 100 - (((p.dragY + (p.thumbImage.getHeight() /2)) - (p.y + p.trackOffset)) * 100 / p.trackHeight); 
						}
						else {
							int firstMargin = p.x + p.trackOffset - (p.thumbImage.getWidth() / 2);
							int lastMargin = p.x + p.trackWidth - (p.thumbImage.getWidth() / 2);
							if(x > p.lastPointerX) {
								// X increased
								if((p.dragX + (x - p.lastPointerX)) < lastMargin)
									p.dragX += (x - p.lastPointerX);
								else
									p.dragX = lastMargin;
							}
							else if(x < p.lastPointerX) {
								// X decreased
								if((p.dragX - (p.lastPointerX - x)) > firstMargin)
									p.dragX -= (p.lastPointerX - x);
								else
									p.dragX = firstMargin;
							}
							
							// The value is the thumb centre's percentage along the track. With x
							// 10, trackOffset 5, trackWidth 100, a thumb 10 wide and dragX 60: w =
							// 65 - 15 = 50, so the value is 50.
							int w = (p.dragX + (p.thumbImage.getWidth() / 2)) - (p.x + p.trackOffset);
							p.value = w * 100 / p.trackWidth;
						}
						p.lastUpdate = System.currentTimeMillis();
						p.owner.sendValue(p.controlId, p.value);
						p.lastPointerX = x;
						p.lastPointerY = y;
					}
					repaint();
				}
			}
		}
	}
	
}
