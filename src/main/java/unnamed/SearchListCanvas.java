package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class SearchListCanvas extends Canvas implements CommandListener
{

	/**
	 * Command on the search form that runs the search.
	 */
	private static Command searchCommand = new Command("Search", Command.OK, 0);

	/**
	 * Command on the search form that returns from searching to the canvas.
	 */
	private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);

	/**
	 * The input mode: 0 highlights the selected item, 1 shows a draggable scrollbar,
	 * 2 shows a draggable scrollbar with arrows.
	 */
	private int inputMode;

	/**
	 * The text to be displayed in the status bar at the top of the page. Initially is empty.
	 * This text can be changed by accessing the setStatusText(java.lang.String) method.
	 */
	private String statusText;

	/**
	 * Array for the texts which have to be displayed. Initially is empty.
	 * The text can be changed with the setItems(java.lang.String[] items) method.
	 */
	private String[] items;

	/**
	 * The selected list item.
	 */
	private int selectedIndex;

	/**
	 * The font of the list item texts. Initially the font is set to the device's default font.
	 * The font can be changed by accessing the setTitleFont(Font) method.
	 */
	private Font titleFont = Font.getDefaultFont();

	/**
	 * The font of the status and footer texts.
	 * Initially the font smallFont is set to SYSTEM, BOLD and MEDIUM.
	 * The font can be changed by accessing the setSmallFont(Font) method.
	 */
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * Receives the menu and open events.
	 */
	private Listener listener;

	/**
	 * The horizontal inset of aligned texts and the vertical padding of the list rows.
	 */
	private int edgeInset = 5;

	/**
	 * The vertical padding of the header.
	 */
	private int headerPadding = 7;

	/**
	 * The footer padding.
	 */
	private int footerPadding = 4;
	/**
	 * The index of the first visible list item.
	 */
	private int topIndex = 0;

	/**
	 * The max rows of each screen page.
	 */
	private int visibleRows = 0;

	/**
	 * The width of the scrollbar.
	 */
	private int scrollbarWidth = 7;

	/**
	 * The horizontal space reserved for the scrollbar, 0 when no scrollbar is shown.
	 */
	private int scrollbarSpace;

	/**
	 * The width of the scrollbar thumb.
	 */
	private int thumbWidth = 3;

	/**
	 * The scroll position in percent.
	 */
	private int scrollPercent = 0;

	/**
	 * The length of the scrollbar thumb.
	 */
	private int thumbLength;

	/**
	 * The length of the scrollbar track, used for hit testing while dragging.
	 */
	private int scrollTrackTotal;

	/**
	 * The top of the scrollbar track.
	 */
	private int scrollTop;

	/**
	 * The calculated font metrics for the list item font.
	 */
	private FontMetrics titleMetrics;

	/**
	 * The calculated font metrics for the status and footer font.
	 */
	private FontMetrics smallMetrics;

	/**
	 * The color of the status text.
	 */
	private int textColor;

	/**
	 * The color of the header area.
	 */
	private int headerColor;

	/**
	 * The anchor of the status title text at the top of the page, set with setTitleAlignment(int):
	 * 0 = left, 1 = center, 2 = right.
	 *
	 * Defaults to center.
	 */
	private int titleAlignFlags;

	/**
	 * Stores the x-coordinate of the status title. Either edgeInset, getWidth / 2
	 * or getWidth - edgeInset, depending on the title alignment.
	 */
	private int titleX;

	/**
	 * The color of the normal items.
	 */
	private int backgroundColor;

	/**
	 * The color of the selected item.
	 */
	private int highlightBackground;

	/**
	 * The color of the footer items and scrollbar.
	 */
	private int foregroundColor;

	/**
	 * The highlight foreground color (selected text)
	 */
	private int highlightForeground;

	/**
	 * The anchor of the list items, set with setItemAlignment(int): 0 = left,
	 * 1 = center,
	 * 2 = right. Defaults to left.
	 */
	private int itemAlignFlags;

	/**
	 * Stores the x-coordinate of the list items. Either the edgeInset, getWidth / 2
	 * or getWidth - edgeInset, depending on the item alignment.
	 */
	private int itemX;

	/**
	 * The height of the list item rows.
	 */
	private int rowHeight;

	/**
	 * The y-coordinate of the first list row.
	 */
	private int listTop;

	/**
	 * The width of the selection rectangle.
	 */
	private int itemWidth;

	private Timer repeatTimer = null;
	private PollTask repeatTask;
	private boolean repeating = false;
	private int repeatAction; // Game action being repeated
	protected int repeatTick;
	private int repeatCount; // Countdown used by the repeat task

	/**
	 * The text to be displayed in the footer on the right. The text can be changed with the setFooterRightText(java.lang.String) method.
	 */
	private String footerRightText;

	// Hit area of the right footer text.
	private int footerRightX;
	private int footerRightY;
	private int footerRightWidth;
	private int footerRightHitHeight;

	/**
	 * The text to be displayed in the footer on the left; pressing it opens the search form.
	 * This can be changed with setFooterLeftText(java.lang.String).
	 */
	private String footerLeftText;

	// Hit area of the left footer text.
	private int footerLeftX;
	private int footerLeftY;
	private int footerLeftWidth;
	private int footerLeftHitHeight;

	private int pressStartY;

	private int scrollMode;

	private boolean dragging = false;

	private int thumbPosition = 0;

	private int dragOffset;

	private int savedDragOffset;

	private int trackLength;

	private int lastPointerY;

	private boolean dragEnded;

	private Display display;

	//----------------------------------------------------------------Search form variables
	/**
	 * Stores a Form object as container for the search.
	 */
	private Form searchForm;

	/**
	 * Stores a TextField object for the search text.
	 */
	private TextField searchField;

	/**
	 * Stores a ChoiceGroup object with the search options.
	 */
	private ChoiceGroup searchOptions;

	/**
	 * Set after a successful search so the next paint syncs the saved scrollbar drag offset.
	 */
	private boolean scrollToSelection = false;

	private static Command backCommand = new Command("Back", Command.BACK, 0);

	private int menuKey;
	private int searchKey;
	private int pressedIndex;
	private boolean blankScreen;

	// Sub-Routines (Public)
	// =================================================================================================================

	public final void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public SearchListCanvas(int inputMode)
	{
		blankScreen = false;

		// Set the input mode (0 = auto detect: mode 2 with pointer events, else mode 0).
		switch (inputMode)
		{
			case 0:
				if (hasPointerEvents())
				{
					this.inputMode = 2;
				}
				else
				{
					this.inputMode = 0;
				}
				break;

			case 1:
				this.inputMode = 1;
				break;

			case 2:
				this.inputMode = 2;
				break;

			default:
				this.inputMode = 0;
				break;
		}

		this.setTitleAlignment(1);
		this.setItemAlignment(0);

		statusText = "";
		items = new String[0];
		menuKey = -7;
		scrollPercent = 1;

		this.setFullScreenMode(true);

		if (hasPointerEvents())
		{
			this.scrollbarWidth = 13;
		}
		else
		{
			// This is 4% of the width. For example, 240 px gives 9, then it is clamped to 7..13.
			this.scrollbarWidth = (getWidth() << 2) / 100; // 4% of the screen width
		}

		if (this.scrollbarWidth < 7)
		{
			this.scrollbarWidth = 7;
		}
		else if (this.scrollbarWidth > 13)
		{
			this.scrollbarWidth = 13;
		}

		// The thumb is 4 px narrower than the bar, so 3..9 px.
		this.thumbWidth = this.scrollbarWidth - 4;

		titleMetrics = new FontMetrics(titleFont);
		smallMetrics = new FontMetrics(smallFont);

		backgroundColor = 0xffffff;
		highlightBackground = 0x0000ff;
		foregroundColor = 0x000000;
		highlightForeground = 0xffffff;

		pressedIndex = -1;

		resetState();
	}

	public final void setDisplay(Display d)
	{
		display = d;
	}

	public final void commandAction(Command c, Displayable d)
	{
		//If Back is pressed then notify the listener
		if (c == backCommand)
		{
			if (listener != null)
			{
				listener.onEvent(1, this);
			}
		}
		//If Search is pressed then gets the search options and returns the search results
		else if (c == searchCommand)
		{
			String searchText = searchField.getString();

			// Check that there is something to search for;
			// if not, warn the user and return to search form.
			if (searchText.length() == 0)
			{
				Alert warningNoSearchTextEntered = new Alert("Warning", "Please enter a search term", null, AlertType.WARNING);
				warningNoSearchTextEntered.setTimeout(Alert.FOREVER);
				display.setCurrent(warningNoSearchTextEntered, searchForm);
			}
			else
			{
				search(searchText);
			}

		}

		//If Cancel is pressed then return to the list
		else if (c == cancelCommand)
		{
			display.setCurrent(this);
		}
	}

	public final void setItems(String[] items)
	{
		// The array is kept as given. resetState moves the selection and view back to the top.
		this.items = items;
		resetState();
	}

	public final void setItemsFromText(String itemsText)
	{
		// Count the number of lines in the text.
		int count = 1;
		for (int i = 0; i < itemsText.length(); i++)
		{
			if (itemsText.charAt(i) == '\r')
			{
				count++;
			}
		}

		// Initialise lines.
		items = new String[count];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = "";
		}

		// Split by lines: '\r' starts a new line, '\n' is ignored.
		int lineNumber = 0;
		for (int i = 0; i < itemsText.length(); i++)
		{
			switch (itemsText.charAt(i))
			{
				case '\n':
					break;

				case '\r':
					lineNumber++;
					break;

				default:
					items[lineNumber] = items[lineNumber] + itemsText.charAt(i);
			}
		}

		resetState();
	}

	public final void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public final void setTitleFont(Font titleFont)
	{
		this.titleFont = titleFont;
		this.titleMetrics = new FontMetrics(this.titleFont);
	}

	public final void setSmallFont(Font smallFont)
	{
		this.smallFont = smallFont;
		this.smallMetrics = new FontMetrics(this.smallFont);
	}

	public final void setTitleAlignment(int align)
	{
		switch (align)
		{
			case 0:
				titleAlignFlags = Graphics.LEFT;
				titleX = edgeInset;
				break;

			case 1:
				titleAlignFlags = Graphics.HCENTER;
				// The x position is taken from the width at call time and is not recomputed in
				// paint.
				titleX = getWidth() / 2;
				break;

			case 2:
				titleAlignFlags = Graphics.RIGHT;
				titleX = getWidth() - edgeInset;
				break;

			default:
				titleAlignFlags = Graphics.LEFT;
				titleX = getWidth() / 2;
		}
	}

	public final void setItemAlignment(int align)
	{
		switch (align)
		{
			case 0:
				itemAlignFlags = Graphics.LEFT;
				itemX = edgeInset;
				break;

			case 1:
				itemAlignFlags = Graphics.HCENTER;
				itemX = getWidth() / 2;
				break;

			case 2:
				itemAlignFlags = Graphics.RIGHT;
				itemX = getWidth() - edgeInset;
				break;

			default:
				itemAlignFlags = Graphics.LEFT;
				itemX = getWidth() / 2;
		}
	}

	public final void setMenuKey(int menuKey)
	{
		// 65535 selects the Back command instead of a key
		if (menuKey != 65535)
		{
			this.menuKey = menuKey;
		}
		else
		{
			this.addCommand(SearchListCanvas.backCommand);
			this.setCommandListener(this);
		}
	}

	public final void setFooterRightText(String text)
	{
		footerRightText = text;
	}

	public final void setSearchKey(int searchKey)
	{
		this.searchKey = searchKey;
	}

	public final void setFooterLeftText(String text)
	{
		footerLeftText = text;
	}

	public final void showBlankScreen()
	{
		blankScreen = true;

		// Without this, the blank screen is not visible
		// until the next user interaction happens...
		repaint();
	}

	public final void resetState()
	{
		scrollPercent = 1;
		selectedIndex = 0;
		topIndex = 0;
		dragOffset = 0;
		savedDragOffset = 0;
		lastPointerY = 0;
		scrollMode = DOWN;
		dragEnded = false;
	}

	public final void hideBlankScreen()
	{
		blankScreen = false;

		// Without this, the blank screen is not hidden
		// (showing the original items) until the next user
		// interaction happens...
		repaint();
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final void setSelectedIndex(int index)
	{
		selectedIndex = index;
	}

	public final int getTopIndex()
	{
		return topIndex;
	}

	public final void setTopIndex(int index)
	{
		topIndex = index;
	}

	public final void setColors(RgbColor backgroundColor, RgbColor highlightBackground, RgbColor foregroundColor, RgbColor highlightForeground)
	{
		// This packs the colour as 0xRRGGBB. For example, (255, 128, 0) gives 0xFF8000.
		this.backgroundColor = backgroundColor.red << 16;
		this.backgroundColor |= backgroundColor.green << 8;
		this.backgroundColor |= backgroundColor.blue;
		this.highlightBackground = highlightBackground.red << 16;
		this.highlightBackground |= highlightBackground.green << 8;
		this.highlightBackground |= highlightBackground.blue;
		// setColors also overwrites the header and text colours, so call setHeaderColor and
		// setTextColor after it.
		this.headerColor = this.highlightBackground;
		this.foregroundColor = foregroundColor.red << 16;
		this.foregroundColor |= foregroundColor.green << 8;
		this.foregroundColor |= foregroundColor.blue;
		this.highlightForeground = highlightForeground.red << 16;
		this.highlightForeground |= highlightForeground.green << 8;
		this.highlightForeground |= highlightForeground.blue;
		this.textColor = this.highlightForeground;
	}

	public final void setTextColor(RgbColor textColor)
	{
		this.textColor = textColor.red << 16;
		this.textColor |= textColor.green << 8;
		this.textColor |= textColor.blue;
	}

	public final void setHeaderColor(RgbColor headerColor)
	{
		this.headerColor = headerColor.red << 16;
		this.headerColor |= headerColor.green << 8;
		this.headerColor |= headerColor.blue;
	}

	protected final void keyPressed(int keyCode)
	{
		if (keyCode == searchKey)
		{
			display.setCurrent(getSearchForm());
		}
		else if (keyCode == menuKey && listener != null)
		{
			listener.onEvent(1, this);
		}
		else
		{
			int action = getGameAction(keyCode);

			if (action == FIRE)
			{
				listener.onEvent(0, this);
			}
			else if (items.length > 1)
			{
				if ((action == UP) || (action == DOWN))
				{
					startRepeat(action, 6);
				}
			}
		}
	}

	protected final void keyReleased(int keyCode)
	{
		stopRepeat();
	}

	private void stopRepeat()
	{
		repeating = false;

		if (repeatTimer != null)
		{
			// This stops the timer thread. repeatTimer keeps the cancelled instance until the next
			// start.
			repeatTimer.cancel();
		}
	}

	private void startRepeat(int gameAction, int count)
	{
		// This guard keeps a second press from starting another timer.
		if (!repeating)
		{
			repeating = true;
			repeatAction = gameAction;
			repeatCount = 6;
			repeatTick = 0;

			// A new Timer is made each time because a cancelled java.util.Timer cannot schedule
			// again.
			repeatTimer = new Timer();
			repeatTask = new PollTask(this, this);
			// The task runs every 100 ms from now. The direct move below makes a single short
			// press move one row.
			repeatTimer.schedule(repeatTask, 0, 100);

			moveSelection(repeatAction);
		}
	}

	//==================================================================================Search Form
	/**
	 * Creates and stores the search form if required and then returns it.
	 */
	private Form getSearchForm()
	{
		if (searchForm == null)
		{
			searchForm = new Form("Search");
			searchField = new TextField("Enter search term:\n", "", 60, TextField.ANY);
			searchForm.append(searchField);
			searchOptions = new ChoiceGroup("Search options", Choice.EXCLUSIVE);
			searchOptions.append("Starts with search term", null);
			searchOptions.append("Contains search term", null);
			boolean[] selected = new boolean[2];
			selected[0] = true;
			selected[1] = false;
			searchOptions.setSelectedFlags(selected);
			searchForm.append(searchOptions);
			searchForm.addCommand(searchCommand);
			searchForm.addCommand(cancelCommand);
			searchForm.setCommandListener(this);
		}
		return searchForm;
	}

	/**
	 * Implements the search on the item array and sets the match as current selection.
	 */
	private void search(String searchText)
	{
		// The search starts after the current selection and wraps, so repeated searches step
		// through the matches. If the only match is the current item, the wrap loop finds it
		// again.
		int startIndex = selectedIndex + 1;
		int foundIndex = -1;

		if (startIndex > items.length - 1)
		{
			startIndex = 0;
		}

		// Both the term and the items are lower-cased, so matching ignores case.
		searchText = searchText.toLowerCase();

		// First matching search.
		if (searchOptions.isSelected(0))
		{
			for (int i = startIndex; i < items.length; i++)
			{
				if (items[i].toLowerCase().startsWith(searchText))
				{
					foundIndex = i;
					break;
				}
			}

			// Wrap around to beginning.
			if (foundIndex == -1 && startIndex > 0)
			{
				for (int i = 0; i < startIndex; i++)
				{
					if (items[i].toLowerCase().startsWith(searchText))
					{
						foundIndex = i;
						break;
					}
				}
			}
		}
		else
		{
			for (int i = startIndex; i < items.length; i++)
			{
				if (items[i].toLowerCase().indexOf(searchText) > -1)
				{
					foundIndex = i;
					break;
				}
			}

			// Wrap around to beginning.
			if (foundIndex == -1 && startIndex > 0)
			{
				for (int i = 0; i < startIndex; i++)
				{
					if (items[i].toLowerCase().indexOf(searchText) > -1)
					{
						foundIndex = i;
						break;
					}
				}
			}
		}

		if (foundIndex > -1)
		{
			//When a search succeeds return from the search form to the list, highlighting the found item
			scrollToSelection = true;

			display.setCurrent(this);

			selectedIndex = foundIndex;

			// This keeps the last page full. For example, 20 items with 5 rows and a match at 18
			// give topIndex 15. visibleRows comes from the last paint.
			if (selectedIndex > items.length - visibleRows)
			{
				topIndex = items.length - visibleRows;
			}
			else
			{
				topIndex = selectedIndex;
			}

			dragging = false;

			repaint();
		}
		else
		{
			Alert warningNoMatchFound = new Alert("Search result", "Your search term was not found", null, AlertType.WARNING);
			warningNoMatchFound.setTimeout(Alert.FOREVER);
			display.setCurrent(warningNoMatchFound, searchForm);
		}
	}

	// Sub-Routines (Private)
	// =================================================================================================================

	private boolean isInItemArea(int x, int y)
	{
		boolean inItemArea = false;

		int height = visibleRows * rowHeight;

		// The bounds are strict, and x < itemWidth keeps the scrollbar column out of the item
		// area.
		if (y > listTop && y < listTop + height &&
				x < itemWidth)
		{
			inItemArea = true;
		}

		return inItemArea;
	}

	// Up arrow area above the scrollbar track.
	private boolean isInUpArrow(int x, int y)
	{
		boolean inArea = false;

		// These 15 px match the arrow margin drawn in paint for mode 2.
		if (x > getWidth() - scrollbarWidth && y > listTop && y < listTop + 15)
		{
			inArea = true;
		}

		return inArea;
	}

	// Down arrow area below the scrollbar track.
	private boolean isInDownArrow(int x, int y)
	{
		boolean inArea = false;

		if (x > getWidth() - scrollbarWidth && y > scrollTop + 3 + trackLength && y < scrollTop + 3 + trackLength + 15)
		{
			inArea = true;
		}

		return inArea;
	}

	// Event Handlers
	// =================================================================================================================

	protected final void pointerPressed(int px, int py)
	{
		pressStartY = py;

		//--------------------
		// save the point
		//--------------------
		lastPointerY = py;

		//----------------------------------
		//check if the Menu item is pressed
		//----------------------------------
		boolean menuPressed = false;

		if	(
				(px > footerRightX)
						&&
						(px < footerRightX + footerRightWidth)
						&&
						(py > footerRightY)
						&&
						(py < footerRightY + footerRightHitHeight)
				)
		{
			menuPressed = true;
		}

		//---------------------------------
		// Check if the Search item is pressed
		//---------------------------------
		boolean searchPressed = false;

		if	(	(px > footerLeftX)
				&&
				(px < footerLeftX + footerLeftWidth)
				&&
				(py > footerLeftY)
				&&
				(py < footerLeftY + footerLeftHitHeight)
				)
		{
			searchPressed = true;
		}

		// The right footer is checked before the left footer. Both hit areas are filled in by
		// paint, so before the first paint (or with a null left text) the width is 0 and nothing
		// matches.
		if (menuPressed == true)
		{
			//If Menu is pressed then notify the listener
			listener.onEvent(1, this);
		}
		else if (searchPressed == true)
		{
			//If Search is pressed then shows the search screen
			display.setCurrent(getSearchForm());
		}
		else if (this.isInItemArea(px, py))
		{
			//If a list item is pressed then enter the correct index to pressedIndex variable
			pressedIndex = (py - listTop) / rowHeight + topIndex;
		}
		else if (isInUpArrow(px, py))
		{
			// Key Auto-Repeating code
			startRepeat(UP, 6);
		}
		else if (isInDownArrow(px, py))
		{
			// Key Auto-Repeating code
			startRepeat(DOWN, 6);
		}
	}

	protected final void pointerReleased(int px, int py)
	{
		// The offset is kept so the next drag continues from where this one stopped.
		savedDragOffset = dragOffset;

		dragging = false;

		stopRepeat();

		if (pressedIndex != -1 && this.isInItemArea(px, py))
		{
			int index = (py - listTop) / rowHeight + topIndex;

			if (index == pressedIndex)
			{
				selectedIndex = index;
				listener.onEvent(0, this);
			}
		}

		// Dragging inside the item area moves the selection only after a release since the last
		// resetState.
		dragEnded = true;

		pressedIndex = -1;
	}

	protected final void pointerDragged(int px, int py)
	{
		boolean onScrollBar = false;

		if (scrollbarSpace > 0 && px > getWidth() - scrollbarSpace)
		{
			// Dragged scrollbar
			if (py >= scrollTop + dragOffset &&
					py <= scrollTop + dragOffset + thumbLength)
			{
				onScrollBar = true;
			}
			// Still dragging within the track
			else if	(
					dragging
							&&
							py > scrollTop
							&&
							py < scrollTop + 15 + scrollTrackTotal
					)
			{
				onScrollBar = true;
			}
		}

		if (onScrollBar)
		{
			dragging = true;

			final int maxY = trackLength - thumbLength;

			// The offset is measured from the press point and added to the offset kept at the last
			// release. For example, press at y=100, drag to 130 with 20 saved gives 50.
			dragOffset = py - pressStartY + savedDragOffset;

			// Cap the drag.
			if (dragOffset > maxY)
			{
				dragOffset = maxY;
			}

			int percentScroll = dragOffset * 100 / maxY;

			// The divisor is always positive here: scrollbarSpace is set only when items.length >
			// visibleRows, and onScrollBar needs scrollbarSpace > 0.
			int currentScroll = topIndex * 100 / (items.length - visibleRows);

			// Moving in the current scrollMode direction follows every event. Reversing needs more
			// than 2 px since lastPointerY, so small jitter does not flip direction.
			if (currentScroll < percentScroll)
			{
				if (scrollMode == DOWN)
				{
					scrollToPercent(percentScroll, DOWN);
					lastPointerY = py;
				}
				else if (py - lastPointerY > 2)
				{
					scrollToPercent(percentScroll, DOWN);
					lastPointerY = py;
				}
			}
			else
			{
				if (scrollMode == UP)
				{
					scrollToPercent(percentScroll, UP);
					lastPointerY = py;
				}
				else if (lastPointerY - py > 2)
				{
					scrollToPercent(percentScroll, UP);
					lastPointerY = py;
				}
			}
		}
		else if	(	isInItemArea(px, py)
					&&
					dragEnded	)
		{

			// Each full row height of movement moves the selection one row.
			if (py >= lastPointerY + rowHeight)
			{
				moveSelection(DOWN);
				lastPointerY = py;
			}
			else if (py <= lastPointerY - rowHeight)
			{
				moveSelection(UP);
				lastPointerY = py;
			}
		}
	}

	private void scrollToPercent(int percentScroll, int mode)
	{
		int percentIndex;
		int i;
		scrollMode = mode;

		if (percentScroll <= 100)
		{
			if (mode == DOWN)
			{
				//----------------
				// get the current scrollPercentage
				//----------------
				percentIndex = topIndex * 100 / (items.length - visibleRows);

				if (percentIndex < percentScroll)
				{
					i = 0;
					// The loop is capped at 2002 steps. When the cap is hit, the target and
					// reached percentages are shown in the status bar instead of looping on.
					while (percentIndex < percentScroll && i <= 2001)
					{
						moveSelection(DOWN);
						percentIndex = topIndex * 100 / (items.length - visibleRows);
						i++;
					}

					if (i > 2001)
					{
						statusText = "Break Down "
								+ String.valueOf(percentScroll)
								+ " "
								+ String.valueOf(percentIndex);
						repaint();
					}

				}
			}
			else if (mode == UP)
			{
				//----------------
				// get the current scrollPercentage
				//----------------
				percentIndex = topIndex * 100 / (items.length - visibleRows);
				// This sets the lowest target percent when scrolling up. For example, 50 items
				// give 2, so a target of 0 becomes 2.
				int minPercent = 100 / items.length;

				if (percentScroll < minPercent)
				{
					percentScroll = minPercent;
				}

				if (percentIndex > percentScroll)
				{
					i = 0;
					while (percentIndex > percentScroll && i <= 2001)
					{
						moveSelection(UP);
						percentIndex = topIndex * 100 / (items.length - visibleRows);
						i++;
					}

					if (i > 2001)
					{
						statusText = "Break Up "
								+ String.valueOf(percentScroll)
								+ " "
								+ String.valueOf(percentIndex);
						repaint();
					}

				}
			}
		}
		repaint();
	}

	protected final void moveSelection(int action)
	{
		boolean refresh = false;

		if (action == UP)
		{
			if (inputMode == 1 || inputMode == 2)
			{
				if (items.length > visibleRows)
				{
					// In the scrollbar modes the selection is not highlighted, so UP selects the
					// row just above the page. The refresh step below then moves topIndex up one
					// row.
					if (selectedIndex >= topIndex && topIndex > 0)
					{
						selectedIndex = topIndex - 1;
					}
					else if (selectedIndex > 0)
					{
						selectedIndex--;
					}
					refresh = true;
				}
			}
			else if (inputMode == 0) {
				if (selectedIndex > 0)
				{
					selectedIndex--;
				}
				refresh = true;
			}
		}
		else if (action == DOWN)
		{
			if (inputMode == 1 || inputMode == 2)
			{
				if (items.length > visibleRows)
				{
					// DOWN selects the row just below the page so the view advances one row. For
					// example, top 10 with 5 rows selects 15, then topIndex becomes 11. Near the
					// end it selects the last item.
					if (selectedIndex < topIndex + visibleRows	&&
							topIndex + visibleRows <= items.length - 1		)
					{
						selectedIndex = topIndex + visibleRows;
					}
					else
					{
						selectedIndex = items.length - 1;
					}

					refresh = true;
				}
			}
			else if (inputMode == 0) {

				if (selectedIndex < items.length - 1)
				{
					selectedIndex++;
				}
				refresh = true;
			}
		}

		if (refresh)
		{
			// topIndex moves at most one row per call, which is why scrollToPercent loops.
			if (selectedIndex >= (topIndex + visibleRows))
			{
				topIndex++;
			}
			else if (selectedIndex < topIndex)
			{
				topIndex--;
			}

			repaint();
		}

		repaint();
	}

	protected final void paint(Graphics g)
	{
		if (blankScreen)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}

		// Fill the entire screen.
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(smallFont);

		// Header.
		int headerHeight = smallMetrics.lineHeight + (headerPadding * 2);
		int statusTextY = (headerHeight / 2) - (smallMetrics.labelHeight / 2) - smallMetrics.ascent;

		g.setColor(headerColor);
		g.fillRect(1, 1, getWidth() - 2, headerHeight - 3);

		g.setColor(textColor);
		g.drawString(statusText, titleX, statusTextY, Graphics.TOP | titleAlignFlags);

		// Footer.
		int footerHeight = (smallMetrics.lineHeight + (footerPadding * 2));

		g.setColor(foregroundColor);

		//-----------------------------
		// Footer Right (Menu item)
		//-----------------------------
		g.drawString(footerRightText, getWidth() - 4, getHeight() - footerHeight, Graphics.TOP | Graphics.RIGHT);
		int footerRightWidth = smallFont.stringWidth(footerRightText);
		this.footerRightX = getWidth() - 4 - footerRightWidth;
		this.footerRightY = this.getHeight() - footerHeight;
		this.footerRightWidth = footerRightWidth;
		// The hit height is lineHeight plus ascent, taller than the text, to ease tapping.
		this.footerRightHitHeight = smallMetrics.lineHeight + smallMetrics.ascent;

		//-----------------------------
		// Footer Left (Search item)
		//-----------------------------
		if (footerLeftText != null)
		{
			g.drawString(footerLeftText, 4, getHeight() - footerHeight, Graphics.TOP | Graphics.LEFT);
			int footerLeftWidth = smallFont.stringWidth(footerLeftText);
			this.footerLeftX = 4;
			this.footerLeftY = this.getHeight() - footerHeight;
			this.footerLeftWidth = footerLeftWidth;
			this.footerLeftHitHeight = smallMetrics.lineHeight + smallMetrics.ascent;
		}

		// Item List.
		g.setFont(titleFont);
		rowHeight = titleMetrics.lineHeight + (edgeInset * 2);
		int itemTextY = (rowHeight / 2) - (titleMetrics.labelHeight / 2) - titleMetrics.ascent;
		// The row count is recomputed on every paint and read by moveSelection, search and the
		// pointer handlers, so it stays 0 until the first paint. The +3 lets the last row use the
		// 3 px the header fill leaves unpainted. For example, height 320, header 30, footer 26 and
		// row 24 give (320 - 56 + 3) / 24 = 11 rows.
		visibleRows = (getHeight() - (headerHeight + footerHeight) + 3) / rowHeight;

		// Don't show blank rows if few items.
		if (visibleRows > items.length)
		{
			visibleRows = items.length;
		}

		// Center the list vertically.
		int itemsHeight = rowHeight * visibleRows;
		listTop = headerHeight;

		scrollbarSpace = 0;

		if (items.length > visibleRows)
		{
			scrollbarSpace = scrollbarWidth + 2;

			// The clip keeps row fills off the scrollbar column.
			g.setClip(0, 0, getWidth() - scrollbarSpace - 2, getHeight());

			int extraSpace = getHeight() - itemsHeight - footerHeight - headerHeight;

			// The list is only shifted down when the spare height is at least 4 px.
			if (extraSpace >= 4)
			{
				listTop += extraSpace / 2;
			}
		}

		g.translate(0, listTop);

		if (items.length > 0)
		{
			for (int idx = topIndex; idx < topIndex + visibleRows; idx++)
			{
				if (idx == selectedIndex && inputMode == 0)
				{
					g.setColor(highlightBackground);
				}
				else
				{
					g.setColor(backgroundColor);
				}

				itemWidth = getWidth() - scrollbarSpace - 2;

				g.fillRect(1, 0, itemWidth, rowHeight);

				if (idx == selectedIndex && inputMode == 0)
				{
					g.setColor(highlightForeground);
				}
				else
				{
					g.setColor(foregroundColor);
				}

				g.drawString(items[idx], itemX, itemTextY, Graphics.TOP | itemAlignFlags);
				g.translate(0, rowHeight);
			}
		}

		// This undoes the per-row translations regardless of how many rows were drawn.
		g.translate(0, -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());

		// Draw scrollbar.
		if (items.length > visibleRows)
		{
			int percentSelection;
			int scrollbarX;

			g.setColor(foregroundColor); // Text Color
			// left, top, width, height.
			g.drawRect(		getWidth() - scrollbarWidth - 2,
					listTop,
					scrollbarWidth - 1,
					itemsHeight - 1);

			// Start of the track.
			scrollTop = listTop + 1;
			trackLength = itemsHeight - 5; // 5 scrollbar padding

			// Make the track length even.
			if (((trackLength) & 1) == 1)
			{
				trackLength++;
			}

			scrollTrackTotal = trackLength; // for dragging on the scrollbar

			thumbLength = 0;
			thumbPosition = 0;

			if (inputMode == 1)
			{
				// Geometric scrollbar drawing
				int scrollThumbProportion = (visibleRows * 100) / items.length;
				// The thumb is sized to the visible share of the list. For example, 5 of 20 items
				// on a 100 px track gives 25 px, raised to the 26 px minimum.
				thumbLength = trackLength * scrollThumbProportion / 100;

				if (thumbLength < 26)
				{
					thumbLength = 26;
				}

				scrollPercent = topIndex * 100 / (items.length - visibleRows);
				final int MAX = trackLength - thumbLength;
				percentSelection = MAX * scrollPercent / 100;
				thumbPosition = listTop + percentSelection;
			}
			else if (inputMode == 2)
			{
				int scrollThumbProportion = (visibleRows * 100) / items.length;

				// This leaves 15 px for each arrow, matching isInUpArrow and isInDownArrow.
				trackLength -= 30;

				thumbLength = trackLength * scrollThumbProportion / 100;

				if (thumbLength < 26)
				{
					thumbLength = 26;
				}

				scrollPercent = topIndex * 100 / (items.length - visibleRows);

				final int MAX = trackLength - thumbLength;
				percentSelection = MAX * scrollPercent / 100;
				thumbPosition = listTop + 15 + percentSelection;

				scrollTop = listTop + 15 + 1; // 15 arrow marging
				// In mode 2 the drag offset is rebuilt from topIndex on every paint, so keyboard
				// or search scrolling moves the thumb the pointer will drag next.
				dragOffset = thumbPosition - listTop - 15;

				if (scrollToSelection)
				{
					scrollToSelection = false;
					savedDragOffset = dragOffset;
				}

				g.setColor(foregroundColor);

				scrollbarX = getWidth() - scrollbarWidth - 2;

				// Lines
				g.drawLine(scrollbarX, scrollTop - 1, scrollbarX + scrollbarWidth - 1, scrollTop - 1);
				g.drawLine(scrollbarX, scrollTop + 2 + trackLength, scrollbarX + scrollbarWidth - 1, scrollTop + 2 + trackLength);

				g.setColor(highlightBackground);

				// Arrows
				g.fillTriangle(scrollbarX + 2, scrollTop - 3, scrollbarX + 2 + thumbWidth / 2, scrollTop - 15 + 2, scrollbarX + 1 + thumbWidth, scrollTop - 3);
				g.fillTriangle(scrollbarX + 2, scrollTop + 4 + trackLength, scrollbarX + 2 + thumbWidth / 2, scrollTop + trackLength + 15 - 1, scrollbarX + 1 + thumbWidth, scrollTop + 4 + trackLength);
			}
			else if (inputMode == 0)
			{
				// Thumb follows the selected item
				thumbLength = trackLength / items.length;

				if (thumbLength < 2)
				{
					thumbLength = 2;
				}

				// In mode 0 the thumb tracks selectedIndex rather than topIndex.
				scrollPercent = selectedIndex * 100 / items.length;

				final int MAX = itemsHeight - 2;
				percentSelection = MAX * scrollPercent / 100;

				thumbPosition = listTop + percentSelection;
			}

			// This offsets the thumb inside the scrollbar outline.
			thumbPosition += 2;

			g.setColor(highlightBackground);
			g.fillRect(getWidth() - scrollbarWidth, thumbPosition, thumbWidth, thumbLength);
		}
	}

	/**
	 * These static accessors let the repeat task read and count down this canvas's repeat state.
	 */
	static int decrementRepeatCount(SearchListCanvas canvas)
	{
		return --canvas.repeatCount;
	}

	static int getRepeatAction(SearchListCanvas canvas)
	{
		return canvas.repeatAction;
	}

	static int setRepeatCount(SearchListCanvas canvas, int count)
	{
		return canvas.repeatCount = count;
	}
}
