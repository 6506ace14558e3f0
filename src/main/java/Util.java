import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Shared helpers: resource reading, zero-padded byte texts, drawing, keypad text entry and the
 * phone's contact list.
 */
public final class Util {

	/**
	 * The resource opened by openResource. Images in it are stored as an int length followed by
	 * that many bytes of PNG.
	 */
	public static DataInputStream resourceStream;

	public static long lastKeyTime = Long.MIN_VALUE;
	/**
	 * One row per key 0..9. digitKeyMap types digits only, letterKeyMap cycles through the letters
	 * of a key, its digit and the capitals.
	 */
	public static byte[][] digitKeyMap = new byte[10][];
	public static byte[][] letterKeyMap = new byte[10][];
	private static byte[][] keyMap;
	private static byte[] editBuffer;
	private static int lastKey = -1;
	private static int tapIndex;
	private static Vector contacts;
	private static int[] crcTable;

	static {
		String[] letters = { " 0", ".,?!-'@&1", "abc\u00e42ABC\u00c4", "def3DEF", "ghi4GHI", "jkl5JKL", "mno\u00f66MNO\u00d6",
			"pqrs\u00df7PQRS", "tuv\u00fc8TUV\u00dc", "wxyz9WXYZ" };
		for (int i = 0; i < 10; i++) {
			digitKeyMap[i] = new byte[] { (byte) ('0' + i) };
			letterKeyMap[i] = bytes(letters[i]);
		}
	}

	public static void openResource(String name) {
		resourceStream = new DataInputStream(Main.instance.getClass().getResourceAsStream(name));
	}

	public static void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception e) {
		}
		resourceStream = null;
	}

	/**
	 * Reads the next image of the open resource; each one is a tick of the loading bar.
	 */
	public static Image readImage() {
		return readImageOrNull(false);
	}

	/**
	 * Reads the next image, or gives null when it can't be read. A quiet read does not tick the
	 * loading bar.
	 */
	public static Image readImageOrNull(boolean quiet) {
		if (!quiet) {
			GameCanvas2.requestRepaint();
		}
		try {
			byte[] data = readBytes(resourceStream.readInt());
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readBytes(int length) throws IOException {
		byte[] data = new byte[length];
		resourceStream.readFully(data);
		return data;
	}

	/**
	 * Skips one block of the open resource: an int with the block's length, then its bytes.
	 */
	public static void skipBlock() {
		try {
			resourceStream.skipBytes(resourceStream.readInt());
		} catch (Exception e) {
		}
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] bytes(String text) {
		try {
			return text.getBytes(BitmapFont.charset);
		} catch (Exception e) {
			return text.getBytes();
		}
	}

	/**
	 * A null part counts as empty.
	 */
	public static byte[] concatBytes(byte[] first, byte[] second) {
		int a = first == null ? 0 : first.length;
		int b = second == null ? 0 : second.length;
		byte[] result = new byte[a + b];
		if (a > 0) {
			System.arraycopy(first, 0, result, 0, a);
		}
		if (b > 0) {
			System.arraycopy(second, 0, result, a, b);
		}
		return result;
	}

	public static byte[] intToDigits(int value) {
		return Integer.toString(value).getBytes();
	}

	/**
	 * Copies the text of src into the zero-padded buffer dst, cut to its size; the rest of dst
	 * is cleared.
	 */
	public static void copyBytes(byte[] src, byte[] dst) {
		clearBytes(dst);
		System.arraycopy(src, 0, dst, 0, Math.min(nonZeroLength(src), dst.length));
	}

	public static void clearBytes(byte[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
	}

	/**
	 * The text of a zero-padded buffer: the bytes before the first zero.
	 */
	public static byte[] trimZeros(byte[] buffer) {
		byte[] text = new byte[nonZeroLength(buffer)];
		System.arraycopy(buffer, 0, text, 0, text.length);
		return text;
	}

	public static int nonZeroLength(byte[] buffer) {
		int length = 0;
		while (length < buffer.length && buffer[length] != 0) {
			length++;
		}
		return length;
	}

	public static byte[] toUtf8(byte[] text) throws IOException {
		return new String(text, BitmapFont.charset).getBytes("UTF-8");
	}

	public static byte[] fromUtf8(byte[] data) throws IOException {
		return new String(data, "UTF-8").getBytes(BitmapFont.charset);
	}

	/**
	 * CRC-32 (polynomial 0xEDB88320) of data, continued from seed; a seed of 0 starts a new
	 * checksum.
	 */
	public static int crc32(int seed, byte[] data) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		int crc = ~seed;
		for (int i = 0; i < data.length; i++) {
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * A date as "dd.mm. hh:mm", or with the year when full is set.
	 */
	public static String formatTime(long millis, boolean full) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		String text = twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(calendar.get(Calendar.MONTH) + 1) + ".";
		if (full) {
			text += calendar.get(Calendar.YEAR);
		}
		return text + " " + twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
	}

	private static String twoDigits(int value) {
		return (value < 10 ? "0" : "") + value;
	}

	/**
	 * Breaks text into lines no wider than width in the current font, at spaces where it can and
	 * at each newline. Each line takes two entries: its start and its end.
	 */
	public static short[] wrapLines(int width, byte[] text) {
		short[] lines = new short[2 * (text.length + 1)];
		int count = 0;
		int start = 0;
		while (start < text.length) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length && text[end] != 10) {
				if (text[end] == 32) {
					lastSpace = end;
				}
				if (end > start && BitmapFont.measureRange(text, start, end + 1) > width) {
					if (lastSpace > start) {
						end = lastSpace;
					}
					break;
				}
				end++;
			}
			lines[count++] = (short) start;
			lines[count++] = (short) end;
			start = end < text.length && (text[end] == 10 || text[end] == 32) ? end + 1 : end;
		}
		short[] result = new short[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	/**
	 * Draws the wrapped lines from firstLine on, one font height apart, as many as fit in height;
	 * centered lines are centered in width.
	 */
	public static void drawLines(Graphics g, byte[] text, short[] lines, int firstLine, int x, int y, int width, int height,
		boolean centered) {
		for (int line = firstLine; line < lines.length / 2 && (line - firstLine + 1) * BitmapFont.height <= height; line++) {
			int lineY = y + (line - firstLine) * BitmapFont.height;
			if (centered) {
				BitmapFont.drawBytes(g, text, lines[2 * line], lines[2 * line + 1], x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
			} else {
				BitmapFont.drawBytes(g, text, lines[2 * line], lines[2 * line + 1], x, lineY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * A filled box with a light top and left edge and a shaded bottom and right edge, inside a
	 * border line unless border is -1.
	 */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int border, int light, int fill, int shade) {
		if (border != -1) {
			g.setColor(border);
			g.drawRect(x, y, w - 1, h - 1);
			x++;
			y++;
			w -= 2;
			h -= 2;
		}
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(light);
		g.fillRect(x, y, w, 1);
		g.fillRect(x, y, 1, h);
		g.setColor(shade);
		g.fillRect(x, y + h - 1, w, 1);
		g.fillRect(x + w - 1, y, 1, h);
	}

	/**
	 * A shadow of size pixels below and right of the box.
	 */
	public static void fillBlock(Graphics g, int x, int y, int w, int h, int size, int color) {
		g.setColor(color);
		g.fillRect(x + w, y + size, size, h);
		g.fillRect(x + size, y + h, w - size, size);
	}

	/**
	 * Repeats an image from x across width, each copy drawn with the given anchor.
	 */
	public static void tileImage(Graphics g, Image image, int x, int y, int width, int anchor) {
		for (int tx = x; tx < x + width; tx += image.getWidth()) {
			g.drawImage(image, tx, y, anchor);
		}
	}

	/**
	 * Draws an image scaled by scale (16.16, 1.0 is its own size) with its bottom centre at x, y.
	 */
	public static void drawScaledImage(Graphics g, Image image, int scale, int x, int y, int transform) {
		int w = image.getWidth();
		int h = image.getHeight();
		int sw = (int) ((long) w * scale >> 16);
		int sh = (int) ((long) h * scale >> 16);
		if (sw < 1 || sh < 1 || sw > 480 || sh > 640) {
			return;
		}
		int[] source = new int[w * h];
		image.getRGB(source, 0, w, 0, 0, w, h);
		int[] scaled = new int[sw * sh];
		for (int row = 0; row < sh; row++) {
			for (int col = 0; col < sw; col++) {
				scaled[row * sw + col] = source[row * h / sh * w + col * w / sw];
			}
		}
		Image result = Image.createRGBImage(scaled, sw, sh, true);
		g.drawRegion(result, 0, 0, sw, sh, transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Shows the characters of the key last typed above the text cursor, the current one framed.
	 */
	public static void drawKeyHint(Graphics g, int x, int y) {
		if (lastKey < 0) {
			return;
		}
		byte[] chars = keyMap[lastKey];
		int w = 4;
		for (int i = 0; i < chars.length; i++) {
			w += BitmapFont.charWidth(chars[i]) + 1;
		}
		g.setClip(0, 0, 240, 320);
		drawBox(g, x, y, w, BitmapFont.height + 2, 0, 16777215, 16777215, 12767183);
		int cx = x + 2;
		for (int i = 0; i < chars.length; i++) {
			int cw = BitmapFont.charWidth(chars[i]);
			if (i == tapIndex) {
				g.setColor(0);
				g.drawRect(cx - 1, y + 1, cw, BitmapFont.height - 1);
			}
			BitmapFont.drawChar(g, chars[i], cx, y + 1, Graphics.TOP | Graphics.LEFT);
			cx += cw + 1;
		}
	}

	/**
	 * Starts typing into the zero-padded buffer with the given key map; clear empties it first.
	 */
	public static void setText(byte[] buffer, byte[][] map, boolean clear) {
		editBuffer = buffer;
		keyMap = map;
		lastKey = -1;
		if (clear) {
			clearBytes(buffer);
		}
	}

	/**
	 * Types the key '0'..'9'. The same key again within 900 ms replaces the last character with
	 * the next one of that key where it holds more than one; otherwise a character is added while
	 * the buffer has room.
	 */
	public static void pressKey(int key) {
		long now = System.currentTimeMillis();
		int length = nonZeroLength(editBuffer);
		key -= '0';
		if (key == lastKey && now - lastKeyTime < 900L && length > 0 && keyMap[key].length > 1) {
			tapIndex = (tapIndex + 1) % keyMap[key].length;
			length--;
		} else if (length < editBuffer.length) {
			tapIndex = 0;
		} else {
			return;
		}
		editBuffer[length] = keyMap[key][tapIndex];
		lastKey = key;
		lastKeyTime = now;
	}

	public static void backspace() {
		int length = nonZeroLength(editBuffer);
		if (length > 0) {
			editBuffer[length - 1] = 0;
		}
		lastKey = -1;
	}

	/**
	 * Switches between the letters and the digits.
	 */
	public static void toggleKeyMap() {
		keyMap = keyMap == digitKeyMap ? letterKeyMap : digitKeyMap;
		lastKey = -1;
	}

	/**
	 * Whether text starts with the typed text, letters compared without case.
	 */
	public static boolean matchesIgnoreCase(byte[] text, byte[] typed) {
		try {
			String start = new String(trimZeros(typed), BitmapFont.charset).toLowerCase();
			return new String(text, BitmapFont.charset).toLowerCase().startsWith(start);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A menu of the phone's contacts by name, or null when there are none or the list can't be
	 * read.
	 */
	public static MenuItem loadContacts() {
		contacts = new Vector();
		MenuItem menu = MenuItem.createMenu(0, (short) 5, (short) 146, null, 153, -1, Main.canvas);
		try {
			ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			for (Enumeration e = list.items(); e.hasMoreElements();) {
				Contact contact = (Contact) e.nextElement();
				if (contact.countValues(Contact.TEL) > 0) {
					contacts.addElement(contact);
					menu.addItem(MenuItem.textOne(bytes(contact.getString(Contact.FORMATTED_NAME, 0)), -1, -1, null));
				}
			}
			list.close();
		} catch (Exception e) {
		}
		return contacts.isEmpty() ? null : menu;
	}

	/**
	 * The popup of a contact's numbers; selecting one reports action 15 with the number in oo[0].
	 */
	public static MenuItem loadContactDetails(int index) {
		Contact contact = (Contact) contacts.elementAt(index);
		MenuItem menu = MenuItem.createMenu(0, (short) 22, (short) 148, null, -1, -1, Main.canvas);
		for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
			menu.addItem(MenuItem.createIconBytes(bytes(contact.getString(Contact.TEL, i)), 15, -1, Main.canvas));
		}
		return menu;
	}

	public static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
