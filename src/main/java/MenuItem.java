/*
 * Implements every menu widget as one class: a byte type picks how many int slots (ii) and object
 * slots (oo) an item gets, and switches on that type to size, paint and route keys for menus,
 * commands, choices, input fields, gauges, lists, dialogs and text rows. Factory methods fill the
 * slots and measure the item; a type-1 menu stacks children in a Vector through insertItem, keeps
 * the focused index in ii[1] and 16.16 fixed-point highlight targets and animated values in
 * ii[2..5]. Callers run animate, then setBounds and paint; paint writes the shared pb* panel
 * rectangle that each child's draw method reads. Key presses go to onKey, which routes them to the
 * open popup (pressedItem), the focused child, or the item's own handler, and handlers record
 * selections in GameSession. Static state also holds a ten-slot back history and a modal scrolling
 * text box driven by showText, paintTextBox and handleKey.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
	/**
	 * Set by paint from column 0 of the painted menu's typeConfig row and read by paintMenu, so it
	 * holds the value from the most recent paint call.
	 */
	public static boolean drawFrame = true;
	/**
	 * Number of equal-width frames laid side by side in TextBox_BarImage; one frame's width is the
	 * image width divided by this.
	 */
	public static int nstripes = 6;
	/**
	 * Index of the row paintMenu is drawing; odd values get the shaded row background.
	 */
	public static int stripeIndex = 0;
	/**
	 * pbX, pbY, pbWidth and pbHeight form one shared panel rectangle: paint loads it from
	 * ii[7..10] and trims header and footer, paintMenu shrinks it by the border, and every child
	 * draw method positions itself from it plus its own tx and ty. A popup painted afterwards
	 * overwrites it.
	 */
	public static int pbX;
	public static int pbY;
	public static int pbWidth;
	public static int pbHeight;
	/**
	 * While true, onKey sends keys to pressedItem and paint draws pressedItem on top at showMenuX,
	 * showMenuY, hiding the bottom labels of the menu underneath.
	 */
	public static boolean menuVisible = false;
	public static MenuItem pressedItem = null;
	public static short showMenuX = 0;
	public static short showMenuY = 0;
	/**
	 * Item set by enter and back; back also copies it to GameSession.currentView.
	 */
	public static MenuItem currentMenu = null;
	public static Image menuIcon;

	// Each row is {drawFrame, focusStyle, hasHeader, unused}
	public static final int[][] typeConfig = new int[][] {
		{ 1, 0, 1, 0 },
		{ 0, 2, 0, 0 },
		{ 0, 2, 0, 1 },
		{ 0, 2, 0, 0 }
	};

	/**
	 * Per-type int slots; for a type-1 menu: [0] typeConfig row, [1] focused child index, [2]
	 * target highlight top and [3] its animated value, [4] target highlight height and [5] its
	 * animated value (all shifted left 16), [6] vertical scroll offset, [7..10] bounds from
	 * setBounds.
	 */
	public int[] ii;
	public Object[] oo;
	/**
	 * Slot counts indexed by type: N_OF_II sizes ii and N_OF_OO sizes oo. Only type 1 gets 11
	 * ints, so setBounds, paint and animate work only on menus.
	 */
	private static final int[] N_OF_II = { 0, 11, 0, 0, 0, 0, 5, 0, 3, 0, 0, 4, 5, 5, 0, 2 };
	private static final int[] N_OF_OO = { 0, 3, 1, 2, 0, 1, 1, 0, 2, 2, 1, 2, 2, 5, 1, 1 };
	
	public byte type;
	public boolean showIcon;
	public MenuItem parent;
	public boolean isFocused = false;
	public boolean isFootItem = false;
	/**
	 * ty and tx place the item inside its parent panel: ty is the running top offset set by
	 * insertItem, tx the horizontal indent.
	 */
	public short ty;
	public short tx;
	public int textalign;
	/**
	 * Text index into GameCanvas2.texts used as the label, or -1 for none; on a menu with a
	 * listener a non-negative value also adds the bottom-left footer label.
	 */
	public short ri;
	public short height = 0;
	public short width = 0;
	public int action;
	public int actionValue;
	public EventListener listener;

	/**
	 * historyTop indexes the newest slot of the ring below and backSteps counts how many earlier
	 * slots back can still restore; reset sets both to -1.
	 */
	public static int historyTop = -1;
	public static int backSteps = -1;
	public static MenuItem[] history = new MenuItem[10];
	public static MenuItem[] savedSelectedRow = new MenuItem[10];
	public static MenuItem[] savedSelectedItem = new MenuItem[10];
	public static MenuItem[] savedSelectedGroup = new MenuItem[10];
	public static MenuItem[] savedSelectedCategory = new MenuItem[10];
	public static MenuItem[] savedMainMenu = new MenuItem[10];
	public static Image TextBox_MapImage = null;
	public static Image TextBox_BackImage = null;
	public static Image TextBox_BarImage = null;
	public static boolean menuActive = false;
	/**
	 * Text shown by the modal box; showText compares it by reference to skip re-wrapping.
	 */
	public static byte[] cbString;
	public static int cbMapIndex;
	public static int cbHoveredIndex;
	public static int cbTouchedIndex = 0;
	public static int cbStringCallback;
	public static EventListener cbKeyCallback;
	/**
	 * Wrap result for cbString with two values per line, so its length halved is the line count
	 * used throughout paintTextBox.
	 */
	public static short[] cbStringLineLen;
	/**
	 * Number of lines the text box is scrolled down; handleKey moves it by one and paintTextBox
	 * clamps it.
	 */
	public static int moveTotalY;
	public static boolean cbShowScroll = false;
	public static boolean hasTyped = false;
	public static int textcursorx;
	public static int textcursory;
	private static byte[] ellipsis = { 46, 46 };
	/**
	 * Letters typed so far for the jump-to-row search in handleTextInput; it is reset after a
	 * three-second pause.
	 */
	private static byte[] keySequence = new byte[10];
	/**
	 * Frame time of the last search key; starting at Long.MIN_VALUE makes the first digit always
	 * begin a new sequence.
	 */
	private static long delay = Long.MIN_VALUE;

	/**
	 * Records item in the history together with the current GameSession selections, then makes it
	 * current; re-entering the item already on top adds no entry.
	 */
	public static void enter(MenuItem item) {
		backstatePush(item);

		currentMenu = item;
	}

	private static void backstatePush(MenuItem item) {
		if (historyTop > -1 && history[historyTop] == item) {
			return;
		}
		// Ring of 10 history slots. Pushing the item already on top is ignored. backSteps
		// counts the steps back and is capped at 9, so older entries are overwritten.
		historyTop = (historyTop + 1) % 10;
		backSteps++;
		history[historyTop] = item;
		// The GameSession selections are saved per slot so back can restore them along with the
		// item.
		savedSelectedRow[historyTop] = GameSession.selectedRow;
		savedSelectedItem[historyTop] = GameSession.selectedItem;
		savedSelectedGroup[historyTop] = GameSession.selectedGroup;
		savedSelectedCategory[historyTop] = GameSession.selectedCategory;
		savedMainMenu[historyTop] = GameSession.mainMenu;
		if (backSteps >= 9) {
			backSteps = 9;
		}
	}

	/**
	 * Empties the history; the next enter starts again at slot 0 with backSteps 0.
	 */
	public static void reset() {
		backSteps = -1;
		historyTop = -1;
		GameSession.resetState();
	}

	/**
	 * Steps back one history entry, restoring the item and the GameSession selections saved with
	 * it, then repaints. ghostX is cleared on every call.
	 */
	public static void back(MenuItem home) {
		RaceGame.ghostX = null;
		// With no earlier entry, back either opens the main menu or resets to home and
		// clears the history.
		if (backSteps <= 0) {
			if (GameSession.playerId == 0) {
				GameCanvas2.openMenu(RaceGame.mainMenu);
			} else {
				GameSession.currentView = home;
				currentMenu = home;
				reset();
			}
		} else {
			backSteps--;
			// Adding 10 before the modulo keeps the index non-negative: from slot 0 it wraps to
			// slot 9.
			historyTop = (historyTop + 10 - 1) % 10;
			GameSession.selectedRow = savedSelectedRow[historyTop];
			GameSession.selectedItem = savedSelectedItem[historyTop];
			GameSession.selectedGroup = savedSelectedGroup[historyTop];
			GameSession.selectedCategory = savedSelectedCategory[historyTop];
			GameSession.mainMenu = savedMainMenu[historyTop];
			currentMenu = history[historyTop];
			GameSession.currentView = currentMenu;
			if (currentMenu.ii[0] == 1)
				Main.canvas.onTouch(null, 155, -1);
		}
		((Canvas) Main.canvas).repaint();
	}

	/**
	 * Reads images from the resource in stored order, so the sequence of readImage calls must
	 * match the file.
	 */
	public static void loadImages() {
		Util.openResource("/mc.res");

		TextBox_MapImage = Util.readImage();
		TextBox_BackImage = Util.readImage();
		// the third image of the resource is skipped
		Util.readImage();
		menuIcon = Util.readImage();

		Util.closeResource();
	}

	/**
	 * Opens the modal text box: mapIndex and hoveredIndex are text indexes for the left and right
	 * buttons (-1 for none), and the scroll offset and button choice start at zero.
	 */
	public static void showText(byte[] string, int mapIndex, int hoveredIndex, boolean showScroll, int stringCallback, EventListener keyCallback) {
		menuActive = true;

		cbMapIndex = mapIndex;
		cbHoveredIndex = hoveredIndex;
		cbShowScroll = showScroll;
		cbStringCallback = stringCallback;
		cbKeyCallback = keyCallback;
		cbTouchedIndex = 0;
		moveTotalY = 0;

		// Wrapping to 210 pixels is done only when a different array is passed; changing the same
		// array in place keeps the old line table.
		if (cbString != string) {
			cbString = string;
			cbStringLineLen = Util.wrapLines(210, string);
		}

		((Canvas) Main.canvas).repaint();
	}

	public static void paintTextBox(Graphics graphics) {
		// Box height is a 2-pixel border on each side plus one font height per line, with two more
		// font heights when a button row is shown.
		int h1 = 2 + 2 + BitmapFont.height * cbStringLineLen.length / 2;
		if (cbMapIndex != -1 || cbHoveredIndex != -1) {
			h1 += BitmapFont.height * 2;
		}

		int startY = 10;
		int startX = 10;
		int width = 220;
		// A box taller than 300 pixels would not fit with 10-pixel margins on the 320-pixel
		// screen, so its height becomes 304 and the text scrolls.
		if (h1 + startY + 10 > 320) {
			h1 = 304;
		}
		// h2 is the text area: box height less the borders and the button row.
		int h2 = h1 - 2 - 2;
		if (cbMapIndex != -1 || cbHoveredIndex != -1) {
			h2 -= BitmapFont.height * 2;
		}
		// Keeps the last line from scrolling above the bottom: with font height 10, 40 lines and
		// h2 300, a moveTotalY of 20 leaves (40-20+1)*10 = 210 < 300, so it becomes (41*10-300)/10
		// = 11.
		if (BitmapFont.height * (cbStringLineLen.length / 2 - moveTotalY + 1) < h2) {
			moveTotalY = ((cbStringLineLen.length / 2 + 1) * BitmapFont.height - h2) / BitmapFont.height;
		}
		Util.fillBlock(graphics, startX, startY, width, h1, 6, 4210752);
		Util.drawBox(graphics, startX, startY, width, h1, 9741453, 16777215, 14739431, 12767183);
		Util.drawLines(graphics, cbString, cbStringLineLen, moveTotalY, 10 + 5, startX, width - 10, h2, false);

		// The button row sits one and a half font heights above the box bottom; with two buttons
		// each takes half the width and cbTouchedIndex picks which half is highlighted.
		int ypos = startY + h1 - BitmapFont.height * 3 / 2;
		graphics.setColor(14148303);
		if (cbMapIndex != -1 && cbHoveredIndex != -1) {
			drawHighlight(graphics, startX + cbTouchedIndex * width / 2 + 2, ypos, 106, BitmapFont.height);
			BitmapFont.drawText(graphics, GameCanvas2.texts[cbMapIndex], startX + width / 4, ypos, Graphics.TOP | Graphics.HCENTER);
			BitmapFont.drawText(graphics, GameCanvas2.texts[cbHoveredIndex], startX + width * 3 / 4, ypos, Graphics.TOP | Graphics.HCENTER);
		} else if (cbMapIndex != -1) {
			drawHighlight(graphics, startX + 2, ypos, 216, BitmapFont.height);
			BitmapFont.drawText(graphics, GameCanvas2.texts[cbMapIndex], startX + width / 2, ypos, Graphics.TOP | Graphics.HCENTER);
		}

		// The scroll bar at x 226 appears only when the text is taller than h2; thumb position and
		// height are the visible fraction of the text scaled to h2.
		if (h2 < BitmapFont.height * (cbStringLineLen.length / 2)) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(226, startY + 2 + moveTotalY * BitmapFont.height * h2 / (BitmapFont.height * (cbStringLineLen.length / 2)), 2, 
				h2 * h2 / (BitmapFont.height * (cbStringLineLen.length / 2)));
		}

		// Activity strip: a 36-pixel block slides across a thin box below the text, its x taken
		// from the frame time modulo 256 and clipped to the box interior.
		if (cbShowScroll) {
			graphics.setClip(0, 0, 240, 320);
			int h3 = BitmapFont.height / 3;
			Util.fillBlock(graphics, startX, startY + h1 + 4, width, h3 + 4, 6, 4210752);
			Util.drawBox(graphics, startX, startY + h1 + 4, width, h3 + 4, 9741453, 16777215, 14739431, 12767183);
			graphics.setColor(0);
			graphics.setClip(0 + 2 + 10, 0, 240 - 4 - 10 * 2, 320);
			graphics.fillRect(-26 + (int) (GameCanvas2.frameStartTime * 240 & 0xffffff) / 2000 % 256, startY + h1 + 6, 36, h3);
		}
	}

	/**
	 * Three-band button highlight: a 1-pixel light line on top, a filled middle of height h-2 and
	 * a 1-pixel darker line at the bottom.
	 */
	private static void drawHighlight(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(16777215);
		graphics.fillRect(x, y, w, 1);
		graphics.setColor(14739431);
		graphics.fillRect(x, y + 1, w, h - 2);
		graphics.setColor(12767183);
		graphics.fillRect(x, y + h - 1, w, 1);
	}

	/**
	 * Key handling for the text box. With a right button present, codes -3 and -4 flip the choice
	 * between 0 and 1; -5 reports the callback id and chosen index to cbKeyCallback, or closes the
	 * box when there is none; -1 and -2 scroll by one line, with the lower bound at 0 and the
	 * upper one applied by paintTextBox.
	 */
	public static void handleKey(int key) {
		if (cbHoveredIndex != -1) {
			if (key == -3 || key == -4) {
				cbTouchedIndex ^= 1;
			}
		}

		if (key == -5) {
			if (cbKeyCallback != null) {
				cbKeyCallback.onKey(cbStringCallback, cbTouchedIndex);
			} else {
				menuActive = false;
			}
		} else if (key == -1) {
			if (--moveTotalY <= 0) {
				moveTotalY = 0;
			}
		} else if (key == -2) {
			moveTotalY++;
		}
	}

	// Call this method after .*One() methods for update
	// all size related to this MenuItem.
	private void updateSize() {
		width = (short) getWidth();
		height = (short) getHeight();
	}

	// Private constructor used by the factory methods below.
	private MenuItem(byte componentType, short componentRi, int componentAction, int componentActionValue, EventListener componentListener) {
		// action and actionValue are passed as the last two arguments of listener.onTouch.
		if (N_OF_OO[componentType] > 0)
			oo = new Object[N_OF_OO[componentType]];
		// Types whose count is 0 leave ii or oo null, so their factories and handlers must not
		// touch that array.
		if (N_OF_II[componentType] > 0)
			ii = new int[N_OF_II[componentType]];
		this.type = componentType;
		ri = componentRi;
		action = componentAction;
		actionValue = componentActionValue;
		listener = componentListener;
	}

	/**
	 * Builds a type-1 menu of typeConfig row 0 whose title is the given bytes instead of a text
	 * index; stringID becomes ri.
	 */
	public static MenuItem groupOne(short stringID, byte[] string,
		MenuItem parent, int action, int actionValue, EventListener listener) {
		MenuItem myGroup = createMenu(0, stringID, (short) -1, parent, action, actionValue, listener);
		myGroup.oo[0] = string;
		myGroup.updateSize();
		return myGroup;
	}
	
	// Create new MenuItem of type TEXT.
	public static MenuItem textOne(byte[] str, int action, int actionValue, EventListener listener) {
		MenuItem c = new MenuItem((byte) 10, (short) -1, action, actionValue, listener);
		c.oo[0] = str;
		c.updateSize();
		return c;
	}

	/**
	 * Builds a type-1 container: mType picks the typeConfig row, string is a text index for the
	 * title (-1 for none), and string2 is the item whose text is drawn at the bottom right and
	 * that code -7 activates. It starts with only its own frame size; children added with
	 * insertItem grow its height and width.
	 */
	public static MenuItem createMenu(int mType, short stringID, short string, MenuItem string2, int action, int actionValue, EventListener listener) {
		MenuItem c = new MenuItem((byte) 1, stringID, action, actionValue, listener);
		c.ii[0] = mType;
		if (string != -1)
			c.oo[0] = GameCanvas2.texts[string];
		c.oo[2] = string2;
		if (string2 != null) {
			string2.parent = c;

		}
		c.oo[1] = new Vector();
		c.isFocused = true;
		c.updateSize();
		return c;
	}
	
	/**
	 * Builds a type-13 dialog row: ii[0] selects the heading and the height, oo[0] and oo[1] are
	 * the two values drawn in the quad row, and oo[2] and oo[3] are command texts, oo[3] also
	 * setting the width.
	 */
	public static MenuItem createDialog(int type,int msgType, byte[] string, 
		int titleType, byte[] content, int contentType, byte[] okString, byte[] cancelString, String cb, int i, int action, int actionValue, EventListener listener) {
		MenuItem c = new MenuItem((byte) 13, (short) -1, action, actionValue, listener);
		c.ii[0] = type;
		c.ii[1] = msgType;
		c.oo[0] = string;
		c.ii[2] = titleType;
		c.oo[1] = content;
		c.ii[3] = contentType;
		c.oo[2] = okString;
		c.oo[3] = cancelString;
		c.oo[4] = cb;
		c.ii[4] = i;
		c.updateSize();
		return c;
	}
	
	/**
	 * Builds a type-12 list row; ii[0] becomes GameSession.challengeId when chosen, ii[1] is
	 * compared with the player id to pick the marker text, and ii[4] > 0 opens exitPanel instead
	 * of backPanel.
	 */
	public static MenuItem createList(int mType, byte[] nameList, int selectedIdx, byte[] statusList, byte backgroundMode, int startRowIdx, int maxRow, int action, int actionValue, EventListener listener) {
		MenuItem c = new MenuItem((byte) 12, (short) -1, action, actionValue, listener);
		c.ii[0] = mType;
		c.oo[0] = nameList;
		c.ii[1] = selectedIdx;
		c.oo[1] = statusList;
		c.ii[2] = backgroundMode;
		c.ii[3] = startRowIdx;
		c.ii[4] = maxRow;
		c.updateSize();
		return c;
	}

	/**
	 * Builds a type-11 row whose ii[2] is drawn right-aligned and whose oo[1] popup opens on -5.
	 */
	public static MenuItem createOption(int optionType, byte[] string, byte group, int min, boolean generateUrl, MenuItem initItem, int action, int actionValue, EventListener listener) {
		MenuItem c = new MenuItem((byte) 11, (short) -1, action, actionValue, listener);
		c.ii[0] = optionType;
		c.oo[0] = string;
		c.ii[1] = (byte) group;
		c.ii[2] = min;
		c.ii[3] = generateUrl ? 1 : 0;
		c.oo[1] = initItem;
		c.updateSize();
		return c;
	}
	
	/**
	 * Builds a type-9 row labelled by texts[stringID]; on -5 it closes any popup and enters
	 * initItem.
	 */
	public static MenuItem createLink(short stringID, MenuItem initItem, int action, int actionValue, EventListener listener) {
		MenuItem c = new MenuItem((byte) 9, stringID, action, actionValue, listener);
		c.oo[1] = initItem;
		c.oo[0] = GameCanvas2.texts[stringID];
		c.updateSize();
		return c;
	}
	
	/**
	 * Builds a type-15 row; ii[0] equal to 1 makes -5 open the store or shop panel, any other
	 * value the tip or help panel.
	 */
	public static MenuItem createPlainText(int selectMode, int id, byte[] string, int action, int actionValue, EventListener listener) {
		MenuItem c = new MenuItem((byte) 15, (short) -1, action, actionValue, listener);
		c.ii[0] = selectMode;
		c.ii[1] = id;
		c.oo[0] = string;
		c.updateSize();
		return c;
	}

	/**
	 * Builds a type-8 row showing ii[1] as a number, then string, with the formatted max in the
	 * right column.
	 */
	public static MenuItem createSelector(int mType, int min, int max, byte[] string, int action, int actionValue, EventListener listener) {
		MenuItem item = new MenuItem((byte) 8, (short) -1, action, actionValue, listener);
		item.ii[0] = mType;
		item.ii[1] = min;
		item.ii[2] = max;
		item.oo[0] = string;
		item.oo[1] = RaceGame.formatTime(max);
		item.updateSize();
		return item;
	}

	/**
	 * Type-2 command whose text comes from texts[stringID]; createIconBytes takes the bytes
	 * directly and keeps ri at -1.
	 */
	public static MenuItem createIconById(short stringID, int action, int actionValue, EventListener listener) {
		MenuItem item = new MenuItem((byte) 2, stringID, action, actionValue, listener);
		item.oo[0] = GameCanvas2.texts[stringID];
		item.updateSize();
		return item;
	}
	
	public static MenuItem createIconBytes(byte[] stringID, int action,
		int actionValue, EventListener listener) {
		MenuItem item = new MenuItem((byte) 2, (short) -1, action, actionValue, listener);
		item.oo[0] = stringID;
		item.updateSize();
		return item;
	}

	/**
	 * Type-3 choice: strings are text indexes and selected[0] is the current one. The array is
	 * stored, not copied, so the caller sees handleChoice's changes.
	 */
	public static MenuItem createChoice(short stringID, short[] strings,
		int[] selected, int action, int actionValue, EventListener listener) {
		MenuItem item = new MenuItem((byte) 3, stringID, action, actionValue, listener);
		item.oo[0] = strings;
		item.oo[1] = selected;
		item.updateSize();
		return item;
	}

	/**
	 * Type-14 checkbox whose state is checked[0], 1 meaning ticked; the array is kept so toggles
	 * show up in the caller's array.
	 */
	public static MenuItem createCheckbox(short string, int[] checked, int action, int actionValue, EventListener listener) {
		MenuItem item = new MenuItem((byte) 14, string, action, actionValue, listener);
		item.oo[0] = checked;
		item.updateSize();
		return item;
	}

	/**
	 * Type-6 input field: ii[0] max length, ii[1] min length, ii[2] numeric flag choosing the
	 * digit key map, ii[3] masked flag, ii[4] edit mode, set by handleField.
	 */
	public static MenuItem createField(short stringID, byte[] string, byte minLength, byte maxLength, boolean masked, boolean numeric, int action, int actionValue, EventListener listener) {
		MenuItem item = new MenuItem((byte) 6, stringID, action, actionValue, listener);
		item.oo[0] = string;
		item.ii[1] = minLength;
		item.ii[0] = maxLength;
		item.ii[3] = masked ? 1 : 0;
		item.ii[2] = numeric ? 1 : 0;
		item.updateSize();
		return item;
	}

	/**
	 * Type-5 gauge whose level is value[0], changed by 10 per key in handleSlider.
	 */
	public static MenuItem createBarChart(short stringBarChannel, int[] value, int action, int actionValue, EventListener listener) {
		MenuItem item = new MenuItem((byte) 5, stringBarChannel, action, actionValue, listener);
		item.oo[0] = value;
		item.updateSize();
		return item;
	}

	public final void addItem(MenuItem item) {
		appendItem(item, false);
	}

	/**
	 * Appends with no offset and top-left text alignment; a foot item is skipped by focus moves.
	 */
	public final void appendItem(MenuItem item, boolean isFootItem) {
		insertItem(item, isFootItem, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Stacks item below the current last child: its ty is the last child's ty plus height plus the
	 * extra ty, the menu's height grows by the same amount and its width becomes the widest child
	 * plus tx. Only type-1 menus can take children.
	 */
	public final void insertItem(MenuItem item, boolean isFootItem, int tx, int ty, int textalign) {
		int cfg[] = typeConfig[ii[0]];
		Vector v = (Vector) oo[1];
		item.parent = this;
		item.isFootItem = isFootItem;
		item.textalign = textalign;
		boolean prevWasFootFocused = false;
		// The first child takes focus and the highlight height is set directly in both target and
		// animated slots, so it appears without sliding.
		if (v.isEmpty()) {
			item.isFocused = true;
			item.ty = 0;
			ii[4] = ii[5] = item.height << 16;
		} else {
			MenuItem _lastItem = (MenuItem) v.lastElement();
			item.ty = (short) (_lastItem.ty + _lastItem.height);
			prevWasFootFocused = _lastItem.isFootItem && _lastItem.isFocused;
		}
		item.ty += ty;
		item.tx = (short) tx;
		// With the bar-image focus style, rows are indented by one bar frame width, the width
		// drawTextPanel draws at pbX.
		if (cfg[1] == 1 && TextBox_BarImage != null)
			item.tx += TextBox_BarImage.getWidth() / nstripes;
		v.addElement(item);
		height += item.height + ty;
		int w = item.width + tx;
		if (width < w) {
			width = (short) w;
		}
		// If the previous last child was a focused foot item, focus moves to the index after the
		// current one.
		if (prevWasFootFocused) {
			setFocusIndex(ii[1] + 1);
		}
	}

	/**
	 * Moves focus forward with wrap-around, clearing isFocused on each row passed and skipping
	 * foot items; the counter ends the loop after about itemCount+2 steps when every row is a foot
	 * item. Example: with 4 rows, focus 3 and row 0 a foot item, focus lands on 1.
	 */
	private void focusNext() {
		int hoveredIndex = ii[1];
		Vector v = (Vector) oo[1];
		int itemCount = v.size();
		int i = itemCount;
		do {
			((MenuItem) v.elementAt(hoveredIndex)).isFocused = false;
			hoveredIndex = (short) ((hoveredIndex + 1) % v.size());
		} while (((MenuItem) v.elementAt(hoveredIndex)).isFootItem &&
			i-- >= 0);
		setFocusIndex(hoveredIndex);
	}

	/**
	 * Same as focusNext going backward; adding size before the modulo wraps index 0 to the last
	 * row.
	 */
	private void focusPrev() {
		int hoveredIndex = ii[1];
		Vector v = (Vector) oo[1];
		int itemCount = v.size();
		int i = itemCount;
		do {
			((MenuItem) v.elementAt(hoveredIndex)).isFocused = false;
			hoveredIndex = (short) ((hoveredIndex + v.size() - 1) % v.size());
		} while (((MenuItem) v.elementAt(hoveredIndex)).isFootItem &&
			i-- >= 0);
		setFocusIndex(hoveredIndex);
	}

	/**
	 * Sets the focused index and the highlight targets ii[2] (row top) and ii[4] (row height) in
	 * 16.16 form; animate then slides the drawn highlight toward them. item.parent is this menu
	 * when the row came through insertItem.
	 */
	public final void setFocusIndex(int hoveredIndex) {
		Vector v = (Vector) oo[1];

		ii[1] = (short) hoveredIndex;

		MenuItem item = (MenuItem) v.elementAt(hoveredIndex);
		item.isFocused = true;

		item.parent.ii[2] = item.ty << 16;
		item.parent.ii[4] = item.height << 16;
	}

	/**
	 * Width is 12 pixels of padding plus measured text; which text depends on the type, and types
	 * with no case fall to the default, which measures texts[ri] when set.
	 */
	private int getWidth() {
		int w = 2 + 10;
		byte[] string = null;
		switch (type) {
		case 1:
			string = (byte[]) oo[0];
			break;
		case 2:
			string = (byte[]) oo[0];
			break;
		// Choice width: padding plus label plus the widest option, so the row keeps its width as
		// the choice cycles.
		case 3: {
			int width = 2 + 10;
			w += BitmapFont.measureText(GameCanvas2.texts[ri]);
			short strings[] = (short[]) oo[0];
			int string_max_w = 0;
			for (int i = 0; i < strings.length; i++)
				if ((width = BitmapFont.measureText(GameCanvas2.texts[strings[i]])) > string_max_w) {
					string_max_w = width;
				}
			w += string_max_w;
			return w;
		}
		// A labelled field is measured by its label only; an unlabelled one by its current text.
		case 6:
			string = (byte[]) oo[0];
			if (ri != -1) {
				w += BitmapFont.measureText(GameCanvas2.texts[ri]);
				return w;
			} else if (string == null) {
				return w;
			}
			break;
		case 8:
			string = (byte[]) oo[0];
			break;
		case 9:
			string = (byte[]) oo[0];
			break;
		case 10:
			string = (byte[]) oo[0];
			break;
		case 11:
			string = (byte[]) oo[0];
			break;
		case 12:
			string = (byte[]) oo[0];
			break;
		// Dialog width follows oo[3], the cancel text.
		case 13:
			string = (byte[]) oo[3];
			break;
		// Checkbox: the box takes one and a half font heights, then the default case adds the
		// label. With font height 12 and a 40-pixel label: 12 + 18 + 40 = 70.
		case 14:
			w = 2 + 10 + BitmapFont.height * 3 / 2;
			// falls through
		default:
			if (ri != -1) {
				w += BitmapFont.measureText(GameCanvas2.texts[ri]);
			}
			return w;
		case 15:
			string = (byte[]) oo[0];
			break;
		}

		if (string != null) {
			w += BitmapFont.measureText(string);
		}

		return w;
	}

	/**
	 * Most types are one font line high; gauges and lists take two (label plus bar or quad row)
	 * and dialogs two or three.
	 */
	private int getHeight() {
		switch (type) {
		// Menu frame height: 4 for borders, 31 more for a title when the typeConfig row has a
		// header, 19 more for a footer label. Example: header, title and footer give 4 + 31 + 19 =
		// 54 before children.
		case 1: {
			int[] cfg = typeConfig[ii[0]];
			boolean drawHeaderOrFooter = cfg[2] != 0;
			int h = 4;
			if (drawHeaderOrFooter && oo[0] != null) {
				h += 31;
			}
			if (oo[2] != null || ri != -1 && listener != null) {
				h += 19;
			}
			return h;
		}
		case 5:
			return BitmapFont.height * 2;
		case 12:
			return BitmapFont.height * 2;
		case 13: {
			int t = ii[0];
			if (t == 1 || t == 2 || t == 4) {
				return BitmapFont.height * 3;
			}

			return BitmapFont.height * 2;
		}
		case 0:
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:
		case 11:
		case 9:
		case 10:
		case 14:
		case 15:
		default:
			return BitmapFont.height;
		}
	}

	/**
	 * Draws a menu's focus highlight at the animated top ii[3] and height ii[5], both shifted
	 * right 16 to get pixels; column 1 of the typeConfig row picks a three-band bar, an animated
	 * frame of TextBox_BarImage, or a tiled stripe image.
	 */
	private void drawTextPanel(Graphics g) {
		int direction = ii[3];
		int stripeOffset = ii[5];
		int[] cfg = typeConfig[ii[0]];
		if (cfg[1] == 0) {
			g.setColor(16777215);
			g.fillRect(pbX, pbY + (direction >> 16), pbWidth, 1);
			g.setColor(14739431);
			g.fillRect(pbX, pbY + (direction >> 16) + 1, pbWidth, (stripeOffset >> 16) - 2);
			g.setColor(12767183);
			g.fillRect(pbX, pbY + (direction >> 16) + (stripeOffset >> 16) - 1, pbWidth, 1);
			return;
		}
		if (cfg[1] == 1) { // Animated frame from the bar image strip
			// The frame index advances every 100 time units: at frameStartTime 1750 with 6 frames
			// it is 17 % 6 = 5, so the strip is shifted left by five frame widths inside the
			// one-frame clip.
			int offsetIndex = (int) (GameCanvas2.frameStartTime / 100 % nstripes);
			int width = TextBox_BarImage.getWidth() / nstripes;
			int height = TextBox_BarImage.getHeight();
			int x = pbX;
			// Shifting by 17 gives half the highlight height, the centre line the VCENTER anchor
			// needs.
			int y = pbY + (direction >> 16) + (stripeOffset >> 17);
			g.setClip(x, y, width, height);
			g.drawImage(TextBox_BarImage, x - offsetIndex * width, y, Graphics.VCENTER | Graphics.LEFT);
		} else { // Horizontal stripe
			g.setClip(0, 0, 240, 320);
			int stripeW = RaceGame.stripeImage.getWidth();
			for (int i = pbX; i <= pbX + pbWidth + stripeW; i += stripeW) {
				g.drawImage(RaceGame.stripeImage, i, pbY + (direction >> 16) + (stripeOffset >> 17), Graphics.VCENTER | Graphics.LEFT);
			}
		}
	}

	// This method must be called before paint(Graphics) is called to
	// update its animation.

	public final void animate(long delta) {
		// An open popup is animated along with its owner. Each slot pair moves its animated value
		// (ii[3], ii[5]) toward its target (ii[2], ii[4]) by 1/256 of the gap plus 1000 per unit
		// of delta, stopping exactly on the target; any movement requests a repaint.
		if (menuVisible && this != pressedItem) {
			pressedItem.animate(delta);
		}

		boolean needRepaint = false;
		int x1 = ii[2], x2 = ii[3];
		int y1 = ii[4], y2 = ii[5];

		// Example: a gap of 20 pixels is 1310720; with delta 16 the step is 5120*16 + 16000 =
		// 97920, about 1.5 pixels.
		int dx = (x2 - x1) >> 8;
		if (x2 < x1) {
			if ((x2 -= (dx * delta - 1000L * delta)) > x1) {
				x2 = x1;
			}
			needRepaint = true;
		} else if (x2 > x1) {
			if ((x2 -= (dx * delta + 1000L * delta)) < x1) {
				x2 = x1;
			}
			needRepaint = true;
		}

		int dy = (y2 - y1) >> 8;
		if (y2 < y1) {
			if ((y2 -= (dy * delta - 1000L * delta)) > y1) {
				y2 = y1;
			}
			needRepaint = true;
		} else if (y2 > y1) {
			if ((y2 -= (dy * delta + 1000L * delta)) < y1) {
				y2 = y1;
			}
			needRepaint = true;
		}

		ii[2] = x1;
		ii[3] = x2;
		ii[4] = y1;
		ii[5] = y2;

		if (needRepaint) {
			((Canvas) Main.canvas).repaint();
		}

		// A focused field in edit mode repaints on every call so its blinking cursor updates.
		Vector v = (Vector) oo[1];
		MenuItem selectedItem = (MenuItem) v.elementAt(ii[1]);
		if (selectedItem != null && selectedItem.type == 6 && selectedItem.ii[4] != 0) {
			((Canvas) Main.canvas).repaint();
		}
	}

	/**
	 * Stores the frame rectangle read by paint; only menus have these slots.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		ii[7] = x;
		ii[8] = y;
		ii[9] = width;
		ii[10] = height;
	}

	/**
	 * Paints a menu: frame, content shifted by the scroll offset, title bar, footer strip and the
	 * two bottom labels, then any open popup on top. Returns pbY as left by the content painter.
	 */
	public final int paint(Graphics g) {
		int frameX = pbX = ii[7];
		int frameY = pbY = ii[8];
		int frameW = pbWidth = ii[9];
		int frameH = pbHeight = ii[10];

		MenuItem selectedItem = (MenuItem) oo[2];
		int direction = ii[3], stripeOffset = ii[5];
		int[] cfg = typeConfig[ii[0]];

		boolean hasHeader = cfg[2] != 0;
		// Footer height comes from TextBox_BackImage, so loadImages must have run before any
		// paint.
		int footerHeight = TextBox_BackImage.getHeight();
		drawFrame = cfg[0] != 0;

		if (drawFrame) {
			Util.drawBox(g, frameX, frameY, frameW, frameH, 9741453, 16777215, 14739431, 12767183);
		}

		if (drawFrame) {
			Util.fillBlock(g, frameX, frameY, frameW, frameH, 7, 4210752);
		}

		// The content panel loses 31 pixels at the top for a title and the footer image height at
		// the bottom when a footer label exists.
		if (hasHeader && oo[0] != null) {
			pbHeight -= 31;
			pbY += 31;
		}

		if (selectedItem != null || ri != -1 && listener != null) {
			pbHeight -= footerHeight;
		}

		// ii[6] is a non-positive scroll offset that moves only as far as needed to show the
		// highlight: when its bottom passes pbHeight-4 the offset becomes the overflow, and when
		// its top is above the view it becomes minus the top. Example: pbHeight 100 and a
		// highlight at 110 with height 20 give 96 - 130 = -34.
		int moveVerticalFactor = (direction + stripeOffset) >> 16;
		if (moveVerticalFactor > (pbHeight - 2 - 2)) {
			moveVerticalFactor = pbHeight - 2 - 2 - moveVerticalFactor;
			if (moveVerticalFactor < ii[6]) {
				ii[6] = (short) moveVerticalFactor;
			}

		}
		if ((direction >> 16) < -ii[6]) {
			moveVerticalFactor = -(direction >> 16);
			if (moveVerticalFactor > ii[6]) {
				ii[6] = (short) moveVerticalFactor;
			}
		}

		if (ii[6] != 0) {
			g.translate(0, ii[6]);
		}

		int result = drawContainerBox(g);

		if (ii[6] != 0) {
			g.translate(0, -ii[6]);
		}

		// The title is drawn in a 31-pixel band clipped to the inside of the border and centred
		// horizontally.
		if (hasHeader && oo[0] != null) {
			g.setClip(frameX + 2, frameY + 2, frameW - 2 - 2, 31);
			if (drawFrame) {
				Util.tileImage(g, TextBox_MapImage, frameX + 2, frameY + 2, frameW - 2 - 2, 36);
			}

			int center = frameW / 2;
			int anchor = Graphics.TOP | Graphics.HCENTER;
			int yoff = BitmapFont.height / 2;
			BitmapFont.drawText(g, (byte[]) oo[0], frameX + center, frameY + 13 - yoff, anchor);
		}

		if (selectedItem != null || ri != -1 && listener != null) {
			g.setClip(frameX + 2, frameY + 2, frameW - 2 - 2, frameH - 2 - 2);
			if (drawFrame) {
				Util.tileImage(g, TextBox_BackImage, frameX + 2, frameY + 2 + frameH - 2 - 2 - footerHeight, frameW - 2 - 2, 20);
			}
		}

		// oo[2]'s text is right-aligned at the bottom; both bottom labels are hidden while another
		// item's popup is open.
		if (selectedItem != null) {
			g.setClip(frameX, frameY, frameW, frameH);
			byte[] aStr = (byte[]) selectedItem.oo[0];
			int imgW = 4 + BitmapFont.measureText(aStr);
			int anchorH = Graphics.TOP | Graphics.HCENTER;
			int offsetX = 2, offsetY = 2;
			int centerX = frameX + frameW - imgW - offsetX;
			int yoff = -BitmapFont.height;
			int centerY = frameY + frameH + yoff - offsetY;
			if (!menuVisible || this == pressedItem) {
				BitmapFont.drawText(g, aStr, centerX + imgW / 2, centerY, anchorH);
			}
		}

		if (ri != -1 && listener != null) {
			g.setClip(frameX, frameY, frameW, frameH);
			int imgW = 4 + BitmapFont.measureText(GameCanvas2.texts[ri]);
			int anchorH = Graphics.TOP | Graphics.HCENTER;
			int offsetX = 2, offsetY = 2;
			int centerX = frameX + offsetX;
			int yoff = -BitmapFont.height;
			int centerY = frameY + frameH + yoff - offsetY;

			if (!menuVisible || this == pressedItem) {
				// The ri 5 label matches the key -11 that handleMenuKey accepts only while history
				// exists; with no history, texts[86] is shown instead.
				if (ri == 5 && historyTop == -1) {
					imgW = 4 + BitmapFont.measureText(GameCanvas2.texts[86]);
					BitmapFont.drawText(g, GameCanvas2.texts[86], centerX + imgW / 2, centerY, anchorH);
				} else {
					BitmapFont.drawText(g, GameCanvas2.texts[ri], centerX + imgW / 2, centerY, anchorH);
				}

			}
		}

		// The popup is painted last at its stored position and own size, so it covers the menu and
		// leaves the pb* fields holding its own panel.
		if (menuVisible && this != pressedItem) {
			pressedItem.setBounds(showMenuX, showMenuY, pressedItem.width, pressedItem.height);
			pressedItem.paint(g);
		}
		return result;
	}

	/**
	 * Dispatches to the type's draw method; types without a case draw nothing. Every draw method
	 * positions itself from the shared pb* panel.
	 */
	private int drawContainerBox(Graphics g) {
		switch (type) {
		case 1:
			paintMenu(g);
			break;
		case 2:
		case 9:
			paintCmd(g);
			break;
		case 3:
			paintRadio(g);
			break;
		case 5:
			paintGauge(g);
			break;
		case 6:
			paintInput(g);
			break;
		case 8:
			paintSelect(g);
			break;
		case 10:
			paintText(g);
			break;
		case 11:
			paintOption(g);
			break;
		case 12:
			paintList(g);
			break;
		case 13:
			paintMessageBox(g);
			break;
		case 14:
			paintCheckBox(g);
			break;
		case 15:
			paintTextSelection(g);
			break;
		}
		return pbY;
	}

	/**
	 * Dialog row: the heading comes from ii[0] (3, 4, 2 or 1), followed on the next line by a quad
	 * of oo[1] and oo[0] with their labels, and for ii[0] other than 3 a further line pairing a
	 * navigation label with the command text when that text is not empty.
	 */
	private void paintMessageBox(Graphics g) {
		byte[] leftCmd = (byte[]) oo[3];
		byte[] rightCmd = (byte[]) oo[2];
		byte[] cmd = (byte[]) oo[1];
		byte[] greetingText = (byte[]) oo[0];
		// An empty or missing oo[2] falls back to oo[3].
		if (rightCmd == null || rightCmd.length == 0) {
			rightCmd = leftCmd;
		}
		int xlinewithx = contentX();
		int ylinewithx = pbY + ty;

		byte[] threeBtnCmd = null;
		byte[] twoBtnCmd = null;
		byte[] navBtnString = GameCanvas2.texts[191];
		if (ii[0] == 3) {
			threeBtnCmd = GameCanvas2.texts[7];
		} else {
			if (ii[0] == 4) {
				threeBtnCmd = GameCanvas2.texts[50];
				navBtnString = GameCanvas2.texts[68];
			} else if (ii[0] == 2) {
				threeBtnCmd = GameCanvas2.texts[43];
			} else if (ii[0] == 1) {
				threeBtnCmd = GameCanvas2.texts[143];
			}
			twoBtnCmd = rightCmd;
		}

		if (threeBtnCmd != null) {
			BitmapFont.drawText(g, threeBtnCmd, xlinewithx, ylinewithx, textalign);
			ylinewithx += BitmapFont.height;
			xlinewithx = contentX();
			BitmapFont.drawQuad(g, GameCanvas2.texts[44], cmd, GameCanvas2.texts[23], greetingText, xlinewithx, ylinewithx);
		}

		if (twoBtnCmd != null && twoBtnCmd.length > 0) {
			ylinewithx += BitmapFont.height;
			BitmapFont.drawPair(g, navBtnString, rightCmd, contentX(), ylinewithx);
		}
	}

	private void paintTextSelection(Graphics g) {
		BitmapFont.drawText(g, (byte[]) oo[0], contentX(), pbY + ty, textalign);
	}

	/**
	 * Checkbox: a box one font height square at the left, the label one and a half heights to the
	 * right, and a tick when checked[0] is 1.
	 */
	private void paintCheckBox(Graphics g) {
		int xOffset = contentX();
		int yOffset = pbY + ty;
		int labelTextWidth = BitmapFont.height * 3 / 2;
		BitmapFont.drawText(g, GameCanvas2.texts[ri], xOffset + labelTextWidth, yOffset, textalign);
		int cx = xOffset, cy = yOffset;
		byte hw = BitmapFont.height;
		Util.drawBox(g, cx, cy, hw, hw, -1, 11579568, 6316128, 0);

		if (((int[]) oo[0])[0] == 1) {
			g.setColor(65280);

			// The tick is thickened by drawing hw/2 lines per arm, each ending one pixel lower.
			for (int i = 0; i < hw / 2; i++) {
				g.drawLine(cx, cy + hw / 2, cx + hw / 2, cy + hw / 2 + i);
				g.drawLine(cx + hw, cy - hw / 4, cx + hw / 2, cy + hw / 2 + i);
			}
		}
	}

	/**
	 * Label on the left; on the right ii[2] is drawn right-aligned 4 pixels inside the edge and
	 * texts[51] right-aligned just before it, using the width drawText returns.
	 */
	private void paintOption(Graphics g) {
		byte[] mainText = (byte[]) oo[0];
		int xOffset = contentX();
		int yOffset = pbY + ty;
		BitmapFont.drawText(g, mainText, xOffset, yOffset, textalign);
		int optionWidth = pbX + tx + pbWidth - 4;
		int itemWidth = BitmapFont.drawText(g, Util.intToDigits(ii[2]), optionWidth, yOffset, Graphics.RIGHT | Graphics.TOP);
		BitmapFont.drawText(g, GameCanvas2.texts[51], optionWidth - itemWidth, yOffset, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * List row: texts[13] marks the row whose ii[1] equals the player id and texts[12] the others,
	 * with oo[0] and oo[1] below as a labelled quad.
	 */
	private void paintList(Graphics g) {
		byte[] first = (byte[]) oo[0];
		byte[] second = (byte[]) oo[1];
		int num = ii[1];
		int xOffset = contentX();
		int yOffset = pbY + ty;
		byte[] marker = GameCanvas2.texts[12];
		if (num == GameSession.playerId) {
			marker = GameCanvas2.texts[13];
		}

		if (marker != null) {
			BitmapFont.drawText(g, marker, xOffset, yOffset, textalign);
			yOffset += BitmapFont.height;
			xOffset = contentX();
			BitmapFont.drawQuad(g, GameCanvas2.texts[44], first, GameCanvas2.texts[23], second, xOffset, yOffset);
		}
	}

	private void paintText(Graphics g) {
		BitmapFont.drawText(g, (byte[]) oo[0], contentX(), pbY + ty, textalign);
	}

	/**
	 * Selector row: ii[1] as digits, a dot, the name starting three dot widths later, and oo[1]
	 * right-aligned in a right column. The name is clipped so it stops 8 pixels before that
	 * column.
	 */
	private void paintSelect(Graphics g) {
		int entryCount = ii[1];
		byte[] prefix = (byte[]) oo[0];

		int xOffset = pbX + tx + 4;
		int yOffset = pbY + ty;

		// Right column value, drawn right-aligned
		int rightColWidth = 10 + BitmapFont.drawText(g, (byte[]) oo[1], pbX + pbWidth - 4 - 4, yOffset,
			Graphics.RIGHT | Graphics.TOP);

		// Number followed by dots
		int numberX = xOffset;
		xOffset += 1 + BitmapFont.drawText(g, Util.intToDigits(entryCount), numberX, yOffset, textalign);
		int nameX = xOffset + 3 * BitmapFont.drawChar(g, (byte) '.', xOffset, yOffset, textalign);

		// Name, clipped before the right column
		int savedX = g.getClipX();
		int savedY = g.getClipY();
		int savedWidth = g.getClipWidth();
		int savedHeight = g.getClipHeight();
		// setClip then clipRect with the saved rectangle yields their intersection, so the name
		// stays inside the caller's clip; the saved clip is restored after.
		g.setClip(pbX, savedY, pbWidth - rightColWidth - 4 - 4, savedHeight);
		g.clipRect(savedX, savedY, savedWidth, savedHeight);
		int itemWidth = nameX + BitmapFont.drawText(g, prefix, nameX, yOffset, textalign);
		g.setClip(savedX, savedY, savedWidth, savedHeight);

		// Example: pbX 10, pbWidth 200 and a right column 40 wide (10 plus the value's width) put
		// the cut at 10 + 200 - 8 - 40 = 162; a name ending past 162 gets the ellipsis there.
		int ellipsisX = pbX + pbWidth - 4 - 4 - rightColWidth;
		// When the name reached the right column, ellipsis is drawn at the cut.
		if (itemWidth > ellipsisX) {
			BitmapFont.drawText(g, ellipsis, ellipsisX, yOffset, textalign);
		}
	}

	/**
	 * Draws a menu's rows inside its 2-pixel border. paint has already translated by the scroll
	 * offset ii[6], so the clip is set with that translation undone to keep it fixed on screen
	 * while the rows move.
	 */
	private void paintMenu(Graphics g) {
		int scroll = ii[6];
		g.translate(0, -scroll);
		pbX += 2;
		pbY += 2;
		pbWidth -= 4;
		pbHeight -= 4;
		g.setClip(pbX, pbY, pbWidth, pbHeight);
		g.translate(0, scroll);
		Vector v = (Vector) oo[1];
		int itemCount = v.size();
		MenuItem item = null;
		// Row shading: only rows intersecting the view are considered; a foot item keeps the
		// stripe index of the last normal row, and odd indexes are filled.
		if (drawFrame) {
			// Alternating row background
			g.setColor(8820096);
			stripeIndex = 1;
			for (int i = 0; i < itemCount; i++) {
				item = (MenuItem) v.elementAt(i);
				short itemHeight = item.height;
				if (item.ty + itemHeight >= -scroll && item.ty < pbHeight - scroll) {
					if (!item.isFootItem) {
						stripeIndex = i;
					}
					if ((stripeIndex & 1) == 1) {
						g.fillRect(pbX, pbY + item.ty, pbWidth, itemHeight);
					}
				}
			}
		}
		// The highlight is drawn after the shading and before the rows so row text lands on top of
		// it.
		drawTextPanel(g);
		g.setClip(pbX, pbY - scroll, pbWidth, pbHeight);
		for (int i = 0; i < itemCount; i++) {
			item = (MenuItem) v.elementAt(i);
			short itemHeight = item.height;
			// Each visible row draws itself at pbY plus its ty, reading this menu's pb* values.
			if (item.ty + itemHeight >= -scroll && item.ty < pbHeight - scroll) {
				stripeIndex = i;
				item.drawContainerBox(g);
			}
		}
		// After the loop item is the last row, so its bottom is the content height; the bar
		// appears only when that exceeds the panel.
		int scrollPos = -scroll;
		int contentHeight = item.ty + item.height;
		if (contentHeight > pbHeight) {
			// Scroll bar
			g.translate(0, -scroll);
			// Example: panel 100, content 200, scrolled 50: thumb height 100*100/200 = 50 and top
			// pbY + (100-50)*50/(200-100) = pbY + 25. The translate pair cancels the scroll so the
			// bar stays put.
			int thumbH = pbHeight * pbHeight / contentHeight;
			int thumbY = pbY + (pbHeight - thumbH) * scrollPos / (contentHeight - pbHeight);
			g.setColor(6780003);
			g.fillRect(pbX + pbWidth - 4, pbY, 4, contentHeight);
			g.setColor(14148303);
			g.fillRect(pbX + pbWidth - 4, thumbY, 4, thumbH);
			g.translate(0, scroll);
		}
	}

	/**
	 * Text anchor x for the row's alignment: 4 pixels in from the left, the panel centre, or 4
	 * pixels in from the right, each offset by tx.
	 */
	private int contentX() {
		int x = pbX + tx;
		if ((textalign & Graphics.RIGHT) != 0) {
			x += pbWidth - 4;
		} else if ((textalign & Graphics.HCENTER) != 0) {
			x += pbWidth / 2;
		} else {
			x += 4;
		}
		return x;
	}

	/**
	 * Returns the icon width plus one, the advance callers add before the text.
	 */
	private static int drawMenuIcon(Graphics g, int x, int y) {
		g.drawImage(menuIcon, x, y + BitmapFont.height / 2, Graphics.VCENTER | Graphics.LEFT);
		return menuIcon.getWidth() + 1;
	}

	private void paintCmd(Graphics g) {
		byte[] text = (byte[]) oo[0];
		int xOffset = contentX();
		int yOffset = pbY + ty;
		if (showIcon) {
			xOffset += drawMenuIcon(g, xOffset, yOffset);
		}
		BitmapFont.drawText(g, text, xOffset, yOffset, textalign);
	}

	/**
	 * Field row: label, then the value. A masked field not in edit mode shows texts[142] in place
	 * of a non-empty value; otherwise the value is drawn, with a cursor while editing.
	 */
	private void paintInput(Graphics g) {
		boolean editing = ii[4] != 0;
		byte[] text = (byte[]) oo[0];
		int xOffset = contentX();
		int yOffset = pbY + ty;
		int textX = xOffset + BitmapFont.drawText(g, GameCanvas2.texts[ri], xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
		if (ii[3] != 0 && !editing) {
			// Masked content
			if (Util.nonZeroLength(text) != 0) {
				BitmapFont.drawText(g, GameCanvas2.texts[142], textX, yOffset, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			int textW = BitmapFont.measureText(text);
			int maxX = pbX + pbWidth - BitmapFont.charWidth((byte) '_') * 2;
			// When the edited text would pass maxX, it is right-aligned at maxX and clipped to
			// start at textX, so its start scrolls out of view and the end with the cursor stays
			// visible.
			if (textX + textW > maxX && editing) {
				int savedX = g.getClipX();
				int savedY = g.getClipY();
				int savedWidth = g.getClipWidth();
				int savedHeight = g.getClipHeight();
				g.setClip(textX, 0, maxX, 320);
				BitmapFont.drawText(g, text, maxX, yOffset, Graphics.TOP | Graphics.RIGHT);
				// Blinking cursor
				if ((GameCanvas2.frameStartTime & 0x1ffL) < 255L) {
					BitmapFont.drawChar(g, (byte) '_', maxX, yOffset, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(savedX, savedY, savedWidth, savedHeight);
			} else {
				int endX = textX + BitmapFont.drawText(g, text, textX, yOffset, Graphics.TOP | Graphics.LEFT);
				// The cursor shows while the low 9 bits of the frame time are under 255, about
				// half of every 512 units.
				if (editing && (GameCanvas2.frameStartTime & 0x1ffL) < 255L) {
					BitmapFont.drawChar(g, (byte) '_', endX, yOffset, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// While editing, textcursorx and textcursory mark a point one font height plus 2 pixels
		// above the row.
		if (editing) {
			textcursorx = textX;
			textcursory = yOffset - BitmapFont.height - 2;
		}
	}

	/**
	 * Shows the label and the text of the currently selected option as a pair.
	 */
	private void paintRadio(Graphics g) {
		int xOffset = contentX();
		int yOffset = pbY + ty;
		short[] strings = (short[]) oo[0];
		int[] selected = (int[]) oo[1];
		BitmapFont.drawPair(g, GameCanvas2.texts[ri], GameCanvas2.texts[strings[selected[0]]], xOffset, yOffset);
	}

	/**
	 * Ten bars of rising height: the bar for i is i*barHeight/100+1 pixels high and gets the
	 * brighter colour when the level exceeds i. Example: level 30 brightens the bars for i = 0, 10
	 * and 20. Each bar is drawn over a shadow offset by one pixel.
	 */
	private void paintGauge(Graphics g) { // Progress bar
		int xOffset = contentX();
		int yOffset = pbY + ty;
		BitmapFont.drawText(g, GameCanvas2.texts[ri], xOffset, yOffset, textalign);

		yOffset += BitmapFont.height;
		int barWidth = (BitmapFont.height - 1) / 2;
		int barHeight = BitmapFont.height - 1;
		int rx = xOffset;

		for (int level = ((int[]) oo[0])[0], i = 0; i < 100; i += 10) {
			// Background
			g.setColor(5263440);
			g.fillRect(rx + (i / 10) * (barWidth + 1) + 1, yOffset + barHeight - i * barHeight / 100 - 1 + 1, barWidth, i * barHeight / 100 + 1);
			// Progression
			g.setColor(level > i ? 65280 : 43520);
			g.fillRect(rx + (i / 10) * (barWidth + 1), yOffset + barHeight - i * barHeight / 100 - 1, barWidth, i * barHeight / 100 + 1);
		}
	}

	/**
	 * Centres popup mi on dragEnd + half this item's width and clamps it between x 17 and 223.
	 * Example: from handleMenuKey dragEnd 240 always lands past the right bound, so a popup 80
	 * wide starts at 143.
	 */
	private short computeX(int dragEnd, MenuItem mi) {
		short w = mi.width;
		int midX = (int) (dragEnd + width / 2);
		int startX = midX - w / 2;
		if (startX + w > 223) {
			startX = 223 - w;
		}
		if (startX < 17) {
			startX = 17;
		}
		return (short) startX;
	}

	/**
	 * Same clamp vertically, between 17 and 303, using this item's height.
	 */
	private short computeY(int dragEnd, MenuItem mi) {
		short h = mi.height;
		int midY = (int) (dragEnd + height / 2);
		int startY = midY - h / 2;
		if (startY + h > 303) {
			startY = 303 - h;
		}
		if (startY < 17) {
			startY = 17;
		}
		return (short) startY;
	}

	/**
	 * Routes a key: while a popup is open, items other than the popup and its direct children
	 * forward to it, and the popup itself closes on code -6, -7 or key -11. Otherwise the type's
	 * handler runs; true means the key was consumed.
	 */
	public final boolean onKey(int key, int code) {
		if (menuVisible && this != pressedItem && (parent == null || parent != pressedItem))
			return pressedItem.onKey(key, code);
		else if (this == pressedItem && (code == -6 || code == -7 || key == -11)) { // close menu
			menuVisible = false;
			return true;
		}
		switch (type) {
		case 1:
			return handleMenuKey(key, code);
		case 2:
			return handleConfirm(code);
		case 3:
			return handleChoice(code);
		case 5:
			return handleSlider(code);
		case 6:
			return handleField(key, code);
		case 9:
			return handleClose(code);
		case 10:
			return handleTextInput(key, code);
		case 11:
			return handleSubmenu(code);
		case 12:
			return handleCommand(code);
		case 13:
			return handleSelect(code);
		case 14:
			return handleToggle(code);
		case 15:
			return handleLink(code);
		}
		return false;
	}

	/**
	 * The focused child sees the key first; if it does not consume it, -1 and -2 move focus, -7
	 * activates oo[2], and -6 fires this menu's action. An empty menu consumes nothing.
	 */
	private boolean handleMenuKey(int key, int code) {
		Vector v = (Vector) oo[1];
		if (v.isEmpty())
			return false;
		MenuItem inputHandled = (MenuItem) v.elementAt(ii[1]);
		if (inputHandled.onKey(key, code))
			return true;
		if (code == -1) {
			focusPrev();
			return true;
		} else if (code == -2) {
			focusNext();
			return true;
		} else if (code == -7) {
			// A menu in oo[2] opens as a popup at the bottom right; any other item receives -5 as
			// if chosen.
			MenuItem leftChild = (MenuItem) oo[2];
			if (leftChild != null) {
				if (leftChild.type == 1) {
					showMenuX = computeX(240, leftChild);
					showMenuY = computeY(320, leftChild);
					pressedItem = leftChild;
					menuVisible = true;
					return true;
				} else {
					return leftChild.onKey(-5, -5);
				}
			}
		} else if ((code == -6 || code == -11 && ri == 5 && historyTop != -1) && action != -1 && listener != null) { // Default action when confirmed
			// Key -11 fires the action only for the ri 5 footer while history exists, matching the
			// label paint shows.
			listener.onTouch(this, action, actionValue);
			return true;
		}
		return false;
	}

	/**
	 * Opens item as the popup near this row. The position uses pbX and pbY from the last paint and
	 * the parent's width, so the parent must be set.
	 */
	private void showPopup(MenuItem item) {
		pressedItem = item;
		showMenuX = computeX(pbX + tx + parent.width / 2, pressedItem);
		showMenuY = computeY(pbY + ty, pressedItem);
		menuVisible = true;
	}

	/**
	 * Flips checked[0] between 0 and 1 on -5 and notifies; other codes pass through.
	 */
	private boolean handleToggle(int code) {
		if (code == -5) {
			((int[]) oo[0])[0] = ((int[]) oo[0])[0] ^ 1;
			if (listener != null)
				listener.onTouch(this, action, actionValue);
		} else
			return false;
		return true;
	}

	/**
	 * On -5, dialog types 3 and 4 store this row as selectedCategory and open the hint panel, and
	 * types 1 and 2 show oo[3] in the text box with a single texts[128] button. -5 is consumed for
	 * any dialog type.
	 */
	private boolean handleSelect(int code) {
		if (code == -5) {
			switch (ii[0]) {
			case 3:
			case 4: {
				GameSession.selectedCategory = this;
				showPopup(GameSession.hintPanel);
				break;
			}
			case 1:
			case 2: {
				showText((byte[]) oo[3], 128, -1, false, -1, null);
				break;
			}
			}
		} else
			return false;
		return true;
	}

	/**
	 * On -5 stores this row as selectedRow; the popup depends on ii[0] and on whether
	 * GameSession.selectedItem is already set.
	 */
	private boolean handleLink(int code) {
		if (code == -5) {
			GameSession.selectedRow = this;
			if (ii[0] == 1) {
				showPopup(GameSession.selectedItem != null ? GameSession.storePanel : GameSession.shopPanel);
			} else {
				showPopup(GameSession.selectedItem != null ? GameSession.tipPanel : GameSession.helpPanel);
			}
		} else
			return false;
		return true;
	}

	/**
	 * Stores this row as selectedItem and opens its oo[1] popup.
	 */
	private boolean handleSubmenu(int code) {
		if (code == -5) {
			GameSession.selectedItem = this;
			showPopup((MenuItem) oo[1]);
		} else
			return false;
		return true;
	}

	/**
	 * Stores this row as selectedGroup, takes ii[0] as the challenge id, and opens exitPanel when
	 * ii[4] > 0, else backPanel.
	 */
	private boolean handleCommand(int code) {
		if (code == -5) {
			GameSession.selectedGroup = this;
			GameSession.challengeId = GameSession.selectedGroup.ii[0];
			showPopup(this.ii[4] > 0 ? GameSession.exitPanel : GameSession.backPanel);
		} else
			return false;
		return true;
	}

	/**
	 * Type-ahead search for text rows: digits feed Util.pressKey and the first sibling whose text
	 * matches keySequence gets focus. -5 with any key except 53 opens the contact details for the
	 * parent's focused index; key 53 lies in the '0' to '9' range and so is handled as a digit.
	 */
	private boolean handleTextInput(int key, int code) {
		boolean valid = false;

		if (code == -5 && key != 53) {
			showPopup(Util.loadContactDetails(parent.ii[1]));
			return true;
		} else if (key >= '0' && key <= '9') {
			// Start a new search sequence after a pause
			if (GameCanvas2.frameStartTime > delay + 3000L) {
				// More than 3000 time units since the last digit starts a new sequence with the
				// letter key map and moves the cursor a third of the way across the parent.
				Util.setText(keySequence, Util.letterKeyMap, true);
				textcursorx = parent.tx + parent.width / 3;
				textcursory = parent.ty + BitmapFont.height;
			}
			Util.pressKey(key);
			valid = true;
		}
		if (valid) {
			hasTyped = true;
			delay = GameCanvas2.frameStartTime;

			// Only the first match is focused, so earlier rows win when several match.
			Vector v = (Vector) parent.oo[1];
			for (int i = 0; i < v.size(); i++) {
				MenuItem item = (MenuItem) v.elementAt(i);
				if (Util.matchesIgnoreCase((byte[]) item.oo[0], keySequence)) {
					item.parent.setFocusIndex(i);
					break;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * On -5 closes any popup, enters oo[1] (adding a history entry) and then notifies the
	 * listener.
	 */
	private boolean handleClose(int code) {
		if (code == -5) {
			menuVisible = false;
			enter((MenuItem) oo[1]);
			if (listener != null)
				listener.onTouch(this, action, actionValue);
		} else
			return false;
		return true;
	}

	/**
	 * Notifies the listener on -5; with no listener the key is still consumed.
	 */
	private boolean handleConfirm(int code) {
		if (code == -5) {
			if (listener != null)
				listener.onTouch(this, action, actionValue);
		} else
			return false;
		return true;
	}

	/**
	 * In edit mode every key is consumed: digits are typed, -5 leaves edit mode and notifies with
	 * action value -1, key -8 or code -3 deletes, and '*' switches key map. Outside edit mode only
	 * -5 acts, loading oo[0] into the editor.
	 */
	private boolean handleField(int key, int code) {
		if (ii[4] != 0) { // edit mode is on
			if (key >= '0' && key <= '9') {
				Util.pressKey(key);
				hasTyped = true;
			} else if (code == -5) { // leave edit mode
				ii[4] = 0;
				if (listener != null)
					listener.onTouch(this, action, -1);
			} else if (key == -8 || code == -3) { // clear
				Util.backspace();
			} else if (key == '*') {
				Util.toggleKeyMap();
			}
			return true;
		}
		if (code == -5) { // enter edit mode
			Util.setText(((byte[]) oo[0]), ii[2] != 0 ? Util.digitKeyMap : Util.letterKeyMap, false);
			ii[4] = 1;
			return true;
		}
		return false;
	}

	/**
	 * Cycles the selection with wrap-around: -3 back, -4 or -5 forward; with 3 options index 0
	 * goes back to 2. It returns false even after a change, so the caller keeps handling the code.
	 */
	private boolean handleChoice(int code) {
		int index[] = (int[]) oo[1]; // Array with only one integer at index 0.
		short[] strings = (short[]) oo[0];
		if (code == -3) {
			index[0] = (index[0] + strings.length - 1) % strings.length; // CIRCULARLY
			return false;
		} else if (code == -4 || code == -5) {
			index[0] = (index[0] + 1) % strings.length; // CIRCULARLY
			return false;
		}
		return false;
	}

	/**
	 * Moves the level by 10 per key: -3 only while above 0, -4 only while below 100. The listener
	 * receives the value read before the change, so going down from 40 stores 30 but reports 40.
	 */
	private boolean handleSlider(int code) {
		int percentage = ((int[]) oo[0])[0];
		if (code == -3 && percentage > 0) {
			((int[]) oo[0])[0] -= 10;
			if (listener != null)
				listener.onTouch(this, action, percentage);
		} else if (code == -4 && percentage < 100) {
			((int[]) oo[0])[0] += 10;
			if (listener != null)
				listener.onTouch(this, action, percentage);
		} else
			return false;
		return true;
	}
}
