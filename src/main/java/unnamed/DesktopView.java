/*
 * Full-screen canvas that shows the latest desktop frame and turns keys, taps and drags into
 * numbered mouse and action messages for the MIDlet. Keys and taps go through dispatch with the
 * immediate flag; drags go without it, so they are parked in pendingMessage with active set, for
 * ConnectionWatchTask, which the constructor schedules every 100 ms. The pointer position px, py
 * is kept only here, clamped by moveTo, and every mouse message carries it. Opening an action's
 * text box sends type 6 before it and type 7 after it closes.
 */
package unnamed;

import incendo.vectir.btremote.ui.BTRemoteMidlet;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/** Remote desktop screen: shows the server's frames and sends mouse messages. */
public final class DesktopView extends Canvas implements CommandListener {

	private BTRemoteMidlet remote; // To send messages to the MIDlet.
	private String title;

	Display display;
	TextBox textBox; // Text entry for kind-1 actions (see TextBoxShowTask)
	private String actionTitle; // Action whose text box is open

	static final Command okCommand = new Command("OK", Command.OK, 0);
	static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	private static final Command backCommand = new Command("Back", Command.BACK, 0);

	private Image frame; // Latest desktop frame
	/**
	 * Any of these icons is null when its path is null or fails to load; paint and pointerReleased
	 * then skip it and its hit area.
	 */
	private Image navImage, exitImage, showImage, hideImage;
	private boolean navShown = true;

	private Dialog[] actions;
	/**
	 * 65535 stands for no back key; handleKey stores any other code here for keyPressed to match.
	 */
	private int backKey = 65535;

	// Pointer position (the server draws the pointer itself)
	private int px, py;
	private int downX, downY; // Where the stylus went down
	/**
	 * Set once a drag passes the tap threshold; pointerReleased then skips the click, so a drag
	 * ends without one.
	 */
	private boolean dragged;

	// Throttling of drag messages, driven by ConnectionWatchTask
	boolean active, timedOut, pendingFlag;
	RemoteMessage pendingMessage;
	/**
	 * Only scheduled in the constructor; once back cancels it, this view cannot schedule the watch
	 * task again, as java.util.Timer rejects tasks after cancel.
	 */
	private Timer watchTimer = new Timer();

	public DesktopView(Display display, String title, String navIcon, String exitIcon, String showIcon, String hideIcon) {
		this.display = display;
		this.title = title;
		setFullScreenMode(true);
		navImage = load(navIcon);
		exitImage = load(exitIcon);
		showImage = load(showIcon);
		hideImage = load(hideIcon);
		px = getWidth() / 2;
		py = getHeight() / 2;
		watchTimer.schedule(new ConnectionWatchTask(this, this), 100L, 100L);
	}

	private static Image load(String path) {
		try {
			return path == null ? null : Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	public final void setRemote(BTRemoteMidlet remote) { this.remote = remote; }

	public final void handleKey(int keyCode) {
		// A code of 65535 means no back key: a Back command is added instead, handled by
		// commandAction.
		if (keyCode != 65535) {
			backKey = keyCode;
		} else {
			addCommand(backCommand);
			setCommandListener(this);
		}
	}

	public final void stop() { send(6); } // Stop frame polling

	public final void setBgImage(Image image) {
		// A null frame, such as from an image that failed to decode, keeps the last good frame on
		// screen.
		if (image != null) {
			frame = image;
			repaint();
		}
	}

	public final void setActions(Dialog[] actions) { this.actions = actions; }

	private void send(int type) {
		remote.handleCommand(new RemoteMessage(type, title));
	}

	// Mouse message at the pointer position
	private RemoteMessage mouse(int type) {
		RemoteMessage rm = new RemoteMessage(type, title);
		rm.valueC = px;
		rm.valueD = py;
		return rm;
	}

	/** Send now (immediate or timed out), or keep it for the watch task's next tick. */
	final synchronized void dispatch(RemoteMessage message, boolean immediate) {
		// timedOut is not set in this class; when it is true, the next message goes out at once
		// and both flags are cleared.
		if (immediate || timedOut) {
			active = false;
			timedOut = false;
			if (message != null)
				remote.handleCommand(message);
		} else {
			// A newer drag replaces any message still parked, so only the latest position waits.
			pendingMessage = message;
			pendingFlag = immediate;
			active = true;
		}
	}

	private void back() {
		watchTimer.cancel();
		active = false;
		remote.handleCommand(new RemoteMessage(3, title, "Back"));
	}

	private void moveTo(int x, int y) { // Clamped to the screen
		// Example on a 240x320 screen: moveTo(-5, 400) gives (0, 319).
		px = Math.max(0, Math.min(getWidth() - 1, x));
		py = Math.max(0, Math.min(getHeight() - 1, y));
	}

	public final void commandAction(Command command, Displayable screen) {
		if (screen == textBox) {
			if (command == okCommand) {
				String text = textBox.getString();
				// Empty text sends nothing, but the canvas comes back and polling resumes either
				// way.
				if (text.length() > 0)
					remote.handleCommand(new RemoteMessage(2, actionTitle, text));
			}
			display.setCurrent(this);
			send(7); // Resume frame polling
		} else if (command == backCommand) {
			back();
		}
	}

	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
			// Keys 5, 1, 3, 7 and 9 map to message types 13 to 17 and are checked first, so they
			// never reach the back key or action lookup.
			case KEY_NUM5: dispatch(mouse(13), true); return;
			case KEY_NUM1: dispatch(mouse(14), true); return;
			case KEY_NUM3: dispatch(mouse(15), true); return;
			case KEY_NUM7: dispatch(mouse(16), true); return;
			case KEY_NUM9: dispatch(mouse(17), true); return;
		}
		if (keyCode == backKey) {
			back();
			return;
		}
		// Action shortcut: open its text box
		if (actions != null) {
			for (int i = 0; i < actions.length; i++) {
				Dialog action = actions[i];
				// The first action of kind 1 whose key matches wins; other kinds are ignored here.
				if (action != null && action.kind == 1 && action.key == keyCode) {
					actionTitle = action.title;
					send(6);
					RemoteMessage log = new RemoteMessage(8, title);
					log.data = "Action: " + action.title;
					remote.handleCommand(log);
					new TextBoxShowTask(this, action.title).start();
					return;
				}
			}
		}
		if (!movePointer(keyCode) && gameAction(keyCode) == FIRE)
			dispatch(mouse(13), true);
	}

	// Move the pointer with the direction keys; false if not a direction
	private boolean movePointer(int keyCode) {
		switch (gameAction(keyCode)) {
			// Each press moves 8 pixels; from px 4, LEFT gives -4, clamped to 0.
			case LEFT: moveTo(px - 8, py); break;
			case RIGHT: moveTo(px + 8, py); break;
			case UP: moveTo(px, py - 8); break;
			case DOWN: moveTo(px, py + 8); break;
			default: return false;
		}
		dispatch(mouse(11), true);
		return true;
	}

	private int gameAction(int keyCode) {
		try {
			// getGameAction throws for invalid key codes; 0 matches no game action, so such keys
			// neither move nor click.
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	protected final void pointerPressed(int x, int y) {
		downX = x;
		downY = y;
		dragged = false;
	}

	protected final void pointerDragged(int x, int y) {
		// Ignore jitter of a tap
		if (!dragged && Math.abs(x - downX) + Math.abs(y - downY) < 4)
			return;
		// Example: down at (10, 10), a move to (12, 11) is distance 3 and ignored, to (12, 12) is
		// 4 and starts the drag; after that every move counts.
		dragged = true;
		moveTo(x, y);
		dispatch(mouse(11), false); // Throttled
	}

	protected final void pointerReleased(int x, int y) {
		if (dragged)
			return;
		// Hit areas match where paint anchors the icons: exit in the top-right corner, the toggle
		// icon in the bottom-right, checked in that order.
		int w = getWidth(), h = getHeight();
		Image icon = navShown ? hideImage : showImage;
		if (exitImage != null && x >= w - exitImage.getWidth() && y < exitImage.getHeight()) {
			back();
		} else if (icon != null && x >= w - icon.getWidth() && y >= h - icon.getHeight()) {
			navShown = !navShown;
			repaint();
		} else {
			moveTo(x, y);
			dispatch(mouse(13), true);
		}
	}

	protected final void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(0);
		// Black fill first so any area the unscaled frame does not cover is cleared; the icons
		// drawn after it sit on top.
		g.fillRect(0, 0, w, h);
		if (frame != null)
			g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (navShown && navImage != null)
			g.drawImage(navImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		Image icon = navShown ? hideImage : showImage;
		if (icon != null)
			g.drawImage(icon, w, h, Graphics.BOTTOM | Graphics.RIGHT);
		if (exitImage != null)
			g.drawImage(exitImage, w, 0, Graphics.TOP | Graphics.RIGHT);
	}
}
