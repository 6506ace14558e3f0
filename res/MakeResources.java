/*
 * Builds the game's binary resource files from text sources: a bitmap font with its character map,
 * the string tables of two languages, a sine table with placeholder images, the course data and a
 * silent sound. main calls font() first because it fills the static glyph maps that digits() reads
 * while pack() builds the gauge strips. Every image goes through writeImage, so all files share
 * one image layout after any raw header. Numbers are big-endian as DataOutputStream writes them,
 * except in the WAV header.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources from the plain sources beside it: java MakeResources.java SOURCE
 * TARGET. Images are stored as an int length and that many bytes of PNG; the art is blank
 * placeholders, a flat fill of the size the drawing code uses.
 */
public class MakeResources {

	/**
	 * Added to every glyph's top offset; also gives the two height bytes of the font header, 3 + 7
	 * + 2 = 12 and 3 + 7 = 10.
	 */
	static final int TOP = 3;
	static final Map<Character, BufferedImage> glyphs = new HashMap<>();
	static final Map<Character, Integer> glyphTops = new HashMap<>();
	/**
	 * Glyphs in font.txt line order; a glyph's index here plus 2 is its code in the character map.
	 */
	static final List<Character> order = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		Path src = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);
		// Must run before pack(), whose digit strips copy the '0'..'9' glyphs this call stores.
		Files.write(out.resolve("font"), font(src.resolve("font.txt")));
		for (String language : new String[] { "english", "deutsch" }) {
			Files.write(out.resolve(language), texts(src.resolve(language + ".txt")));
		}
		Files.write(out.resolve("pack.res"), pack());
		Files.write(out.resolve("mc.res"), images(new byte[0], flat(16, 31, 0x3a6ea5), flat(16, 19, 0x3a6ea5), flat(1, 1, 0),
			flat(7, 7, 0xd02020)));
		Files.write(out.resolve("levels.res"), levels(src.resolve("levels.txt")));
		Files.write(out.resolve("splash.png"), png(flat(240, 160, 0xb0d8f0)));
		Files.write(out.resolve("waves.wav"), silence(4000));
	}

	/**
	 * Blank lines and lines starting with "## " are dropped; a line of just "##" with no space is
	 * kept.
	 */
	static List<String> lines(Path file) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("## ")) {
				result.add(line);
			}
		}
		return result;
	}

	/** The layout BitmapFont.loadFont reads. */
	static byte[] font(Path file) throws IOException {
		for (String line : lines(file)) {
			// A line is the character, its top offset, then one word per pixel row with '#' for
			// ink, so "i 0 # . # # #" gives a 1x5 glyph.
			String[] parts = line.split(" ");
			char c = parts[0].charAt(0);
			// Width comes from the first row word alone, height from the number of row words.
			BufferedImage image = new BufferedImage(parts[2].length(), parts.length - 2, BufferedImage.TYPE_INT_ARGB);
			for (int row = 2; row < parts.length; row++) {
				for (int col = 0; col < parts[row].length(); col++) {
					image.setRGB(col, row - 2, parts[row].charAt(col) == '#' ? 0xff000000 : 0);
				}
			}
			glyphs.put(c, image);
			glyphTops.put(c, TOP + Integer.parseInt(parts[1]));
			order.add(c);
		}
		// Code 0 marks a character without a glyph, 1 the space, and glyphs take 2 upward.
		byte[] charMap = new byte[256];
		byte[] secondary = new byte[256 - 192];
		charMap[' '] = 1;
		for (int i = 0; i < order.size(); i++) {
			charMap[order.get(i)] = (byte) (i + 2);
		}
		Map<Character, Character> accents = Map.of('\u0300', '`', '\u0301', '\u00b4', '\u0302', '^', '\u0303', '~', '\u0308', '\u00a8');
		// Each Latin-1 letter from 192 to 255 that NFD splits into a known glyph plus one of these
		// accents borrows the base's code and records its accent in secondary; U+00E9 splits into
		// 'e' and U+0301, so charMap[0xE9] = charMap['e'] and secondary[41] = 0xB4.
		for (char c = 192; c < 256; c++) {
			String parts = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
			if (parts.length() == 2 && glyphs.containsKey(parts.charAt(0)) && accents.containsKey(parts.charAt(1))) {
				charMap[c] = charMap[parts.charAt(0)];
				secondary[c - 192] = (byte) (char) accents.get(parts.charAt(1));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// A zero int, the 256-byte map, then 192 as the first code the 64 secondary entries cover.
		data.writeInt(0);
		data.write(charMap);
		data.writeByte(192);
		data.write(secondary);
		// The glyph count fits one byte; then the two heights from TOP, two constants and two zero
		// bytes.
		data.writeByte(order.size());
		data.writeByte(TOP + 7 + 2);
		data.writeByte(TOP + 7);
		data.writeByte(3);
		data.writeByte(1);
		data.write(new byte[2]);
		// Tops and images both follow order, so the i-th top belongs to the i-th image.
		for (char c : order) {
			data.writeByte(glyphTops.get(c));
		}
		for (char c : order) {
			writeImage(data, glyphs.get(c));
		}
		return bytes.toByteArray();
	}

	/** 202 entries, each a short length and its ISO8859_1 bytes. */
	static byte[] texts(Path file) throws IOException {
		// All 202 entries are written, ids without a line as zero length, so the reader can count
		// through them by index; a repeated id keeps its last line.
		byte[][] entries = new byte[202][0];
		for (String line : lines(file)) {
			int space = line.indexOf(' ');
			// Splits at the first space, and the id must lie in 0..201; a literal backslash-n
			// becomes a newline, and characters outside ISO-8859-1 are encoded as '?'.
			String text = line.substring(space + 1).replace("\\n", "\n");
			entries[Integer.parseInt(line.substring(0, space))] = text.getBytes(StandardCharsets.ISO_8859_1);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (byte[] entry : entries) {
			data.writeShort(entry.length);
			data.write(entry);
		}
		return bytes.toByteArray();
	}

	/** A header int, the sine table and the images in RaceGame.loadImages' order. */
	static byte[] pack() throws IOException {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(table);
		data.writeInt(0);
		// 1024 steps per turn, scaled by 256: i = 256 gives 256, i = 512 rounds to 0, i = 768
		// gives -256, stored as the short 0xFF00.
		for (int i = 0; i < 1024; i++) {
			data.writeShort((int) Math.round(256 * Math.sin(2 * Math.PI * i / 1024)));
		}
		List<BufferedImage> images = new ArrayList<>();
		images.add(flat(240, 128, 0x9fd0f0)); // sky
		images.add(flat(240, 170, 0x2a6fa8)); // sea, the back buffer's height
		images.add(flat(240, 91, 0x404850)); // HUD panel under the 90x90 map at y 229
		images.add(digits(0xffffff)); // gauge digits
		images.add(digits(0xffffff)); // timer digits
		images.add(flat(76, 76, -1)); // compass frame, drawn over the compass
		images.add(flat(5, 5, 0xffe040)); // map buoy
		images.add(flat(5, 5, 0xff2020)); // map buoy, highlighted
		for (int i = 0; i < 28; i++) {
			images.add(flat(7, 7, 0xffffff)); // map faces of the player
		}
		for (int i = 0; i < 28; i++) {
			images.add(flat(7, 7, 0x80ff80)); // map faces of the ghost
		}
		images.add(flat(16, 6, 0x203040)); // banner shadow
		images.add(flat(3, 3, 0xff2020)); // needle
		images.add(flat(12, 16, 0x8a6a40)); // object 10 on screen
		images.add(flat(12, 16, 0x1a4f78)); // object 10 reflected
		images.add(flat(16, 10, 0x507040)); // object 11 on screen
		images.add(flat(16, 10, 0x1a4f78)); // object 11 reflected
		images.add(flat(240, 40, 0x2a6fa8)); // menu backdrop
		images.add(flat(54, 5, 0xffffff)); // menu emblem
		images.add(flat(240, 280, 0x9fd0f0)); // menu background strip
		images.add(flat(240, 12, 0xffe080)); // focus stripe
		images.add(flat(5, 5, 0x40c040)); // course map buoy
		for (int i = 0; i < 32; i++) {
			images.add(flat(24, 8, 0x303030)); // hull frames
		}
		// 23 images for sizes 2 to 24, half as wide as tall and at least 1 px: size 3 gives 1x3,
		// size 24 gives 12x24.
		for (int size = 2; size <= 24; size++) {
			images.add(flat(Math.max(1, size / 2), size, 0xff8020)); // buoys by apparent size
		}
		return images(table.toByteArray(), images.toArray(new BufferedImage[0]));
	}

	/** A strip of 5-px digit cells from x 3, after a minus sign in the first 3 px. */
	static BufferedImage digits(int color) {
		// 3 px for the minus sign plus ten 5-px cells is 3 + 10 * 5 = 53.
		BufferedImage strip = new BufferedImage(53, 7, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 3; x++) {
			strip.setRGB(x, 3, 0xff000000 | color);
		}
		for (int d = 0; d < 10; d++) {
			BufferedImage glyph = glyphs.get((char) ('0' + d));
			// Reads 7 rows of each digit glyph, so those glyphs need at least 7 rows; any
			// non-transparent pixel becomes opaque color.
			for (int y = 0; y < 7; y++) {
				for (int x = 0; x < glyph.getWidth(); x++) {
					if (glyph.getRGB(x, y) != 0) {
						strip.setRGB(3 + d * 5 + x, y, 0xff000000 | color);
					}
				}
			}
		}
		return strip;
	}

	/** The courses of levels.txt, each a block: its length, then the fields RaceGame.loadLevel reads. */
	static byte[] levels(Path file) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		List<List<int[]>> courses = new ArrayList<>();
		List<int[]> course = null;
		for (String line : lines(file)) {
			String[] parts = line.split(" ");
			int[] values = new int[parts.length];
			// The keyword becomes its index here, 0 for course to 5 for route; an unknown keyword
			// gives -1 and its line is never written.
			values[0] = List.of("course", "start", "ghoststart", "radius", "point", "route").indexOf(parts[0]);
			for (int i = 1; i < parts.length; i++) {
				values[i] = Integer.parseInt(parts[i]);
			}
			// A course line opens a new course, so the file must start with one; later lines join
			// the latest course.
			if (values[0] == 0) {
				courses.add(course = new ArrayList<>());
			}
			course.add(values);
		}
		for (List<int[]> c : courses) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			// The course line's six numbers: three ints, a flag as a boolean, and two values moved
			// to 16.16 fixed point, so 5 becomes 327680.
			int[] head = c.get(0);
			data.writeInt(head[1]);
			data.writeInt(head[2]);
			data.writeInt(head[3]);
			data.writeBoolean(head[4] != 0);
			data.writeInt(head[5] << 16);
			data.writeInt(head[6] << 16);
			List<int[]> points = new ArrayList<>();
			int[] route = null;
			for (int[] values : c) {
				// start, ghoststart and radius lines go out in file order with all their numbers
				// as ints; points and the route are gathered for after.
				if (values[0] == 1 || values[0] == 2 || values[0] == 3) {
					for (int i = 1; i < values.length; i++) {
						data.writeInt(values[i]);
					}
				} else if (values[0] == 4) {
					points.add(values);
				} else if (values[0] == 5) {
					route = values;
				}
			}
			data.writeInt(points.size());
			for (int[] p : points) {
				data.writeByte(p[1]);
				data.writeInt(p[2]);
				data.writeInt(p[3]);
			}
			// Only the last route line counts, and every course needs one; its numbers go out as a
			// count and one byte each.
			data.writeInt(route.length - 1);
			for (int i = 1; i < route.length; i++) {
				data.writeByte(route[i]);
			}
			// Each course is prefixed with its byte length, the int-then-bytes block
			// Util.skipBlock steps over.
			new DataOutputStream(all).writeInt(bytes.size());
			bytes.writeTo(all);
		}
		return all.toByteArray();
	}

	/** A flat fill; a colour of -1 gives a fully transparent image. */
	static BufferedImage flat(int w, int h, int color) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Any value but -1 is read as 24-bit RGB and forced opaque.
				image.setRGB(x, y, color == -1 ? 0 : 0xff000000 | color);
			}
		}
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static void writeImage(DataOutputStream data, BufferedImage image) throws IOException {
		byte[] bytes = png(image);
		data.writeInt(bytes.length);
		data.write(bytes);
	}

	/**
	 * head is copied unchanged before the images; mc.res passes an empty one, pack() its sine
	 * table.
	 */
	static byte[] images(byte[] head, BufferedImage... images) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(head);
		DataOutputStream data = new DataOutputStream(bytes);
		for (BufferedImage image : images) {
			writeImage(data, image);
		}
		return bytes.toByteArray();
	}

	/** A silent mono 8-bit WAV of the given number of samples at 8000 Hz. */
	static byte[] silence(int samples) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		try {
			data.writeBytes("RIFF");
			// WAV fields are little-endian, so each is byte-reversed before the big-endian write;
			// 36 + samples counts "WAVE", the 24-byte fmt chunk and the 8-byte data header.
			data.writeInt(Integer.reverseBytes(36 + samples));
			data.writeBytes("WAVEfmt ");
			data.writeInt(Integer.reverseBytes(16));
			// PCM format 1, one channel, 8000 samples and 8000 bytes per second, 1 byte per frame
			// at 8 bits.
			data.writeShort(Short.reverseBytes((short) 1));
			data.writeShort(Short.reverseBytes((short) 1));
			data.writeInt(Integer.reverseBytes(8000));
			data.writeInt(Integer.reverseBytes(8000));
			data.writeShort(Short.reverseBytes((short) 1));
			data.writeShort(Short.reverseBytes((short) 8));
			data.writeBytes("data");
			data.writeInt(Integer.reverseBytes(samples));
			for (int i = 0; i < samples; i++) {
				// Unsigned 8-bit samples centre on 128, so this is silence; main's 4000 samples
				// last half a second.
				data.writeByte(128);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}
}
