/*
 * Measures and draws byte strings using either a per-slot bitmap font or the shared system font.
 * init sizes the per-slot tables. loadFont fills one slot from Util.resourceStream, or marks it as
 * system text in a color. select copies a slot's tables into the current-font fields that
 * measureRange, charWidth and drawBytes read, so a slot must be selected before text is measured
 * or drawn. drawQuad, drawTriple and drawPair nest, and each places its next string one pixel past
 * the width drawn so far.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String charset = "ISO8859_1";
    /**
     * Per-slot mode flag: -1, set by init, means a bitmap font, and a value of 0 or more is the
     * system-font color.
     */
    private static int[] colors;
    public static Image[][] glyphImages;
    private static byte[][] charMaps;
    private static byte[][] glyphWidths;
    private static byte[][] glyphOffsets;
    private static byte[] heights;
    private static byte[] baselines;
    private static byte[] spacings;
    /**
     * Shared by all slots, not stored per slot, so each bitmap load that reaches these reads
     * replaces the values every bitmap slot then uses.
     */
    private static int splitIndex;
    private static byte[] secondaryMap;
    /**
     * Starts at -1 so the first select of any slot copies its tables.
     */
    private static int currentIndex = -1;
    private static Image[] images;
    private static byte[] charMap;
    private static byte[] widths;
    private static byte[] offsets;
    public static byte height;
    public static byte baseline;
    private static byte spacing;
    private static int color;
    private static boolean useSystemFont;
    private static byte[] singleByte = new byte[1];

    /**
     * Must run before loadFont or select. Until loaded, each slot is a bitmap slot with null
     * tables.
     */
    public static final void init(int count) {
        glyphImages = new Image[count][];
        colors = new int[count];
        glyphWidths = new byte[count][];
        charMaps = new byte[count][];
        glyphOffsets = new byte[count][];
        heights = new byte[count];
        baselines = new byte[count];
        spacings = new byte[count];
        for (int i = 0; i < count; i++) {
            colors[i] = -1;
        }
    }

    // A non-negative value makes this slot use the system font in that color;
    // otherwise the bitmap font is read from the resource stream.
    public static final void loadFont(int index, int size) {
        if (size >= 0) {
            colors[index] = size;
            return;
        }
        DataInputStream stream = Util.resourceStream;
        try {
            // Skips a 4-byte header before the 256-entry map from byte code to glyph index.
            stream.skip(4L);
            charMaps[index] = Util.readBytes(256);
            splitIndex = stream.readUnsignedByte();
            // Covers codes splitIndex..255, indexed by code - splitIndex. For example, splitIndex
            // 200 gives 56 entries.
            secondaryMap = Util.readBytes(256 - splitIndex);
            int count;
            // Glyph slots 0 and 1 are reserved and images start at slot 2. Glyph 0 means no glyph,
            // and glyph 1 is an imageless blank whose width is read separately.
            int imageCount = (count = stream.readUnsignedByte()) + 2;
            glyphImages[index] = new Image[imageCount];
            heights[index] = stream.readByte();
            baselines[index] = stream.readByte();
            glyphWidths[index] = new byte[imageCount];
            glyphWidths[index][1] = stream.readByte();
            spacings[index] = stream.readByte();
            glyphOffsets[index] = Util.readBytes(imageCount);
            for (int ci = 0; ci < count; ci++) {
                int slot = ci + 2;
                glyphImages[index][slot] = Util.readImageOrNull(true);
                // If readImageOrNull returns null, getWidth throws and the catch below turns the
                // slot into black system text.
                glyphWidths[index][slot] = (byte) glyphImages[index][slot].getWidth();
            }
            return;
        } catch (Exception ex) {
            // A read failure turns the partly filled slot into the system font in black.
            colors[index] = 0;
            return;
        }
    }

    /**
     * Returns the previously selected slot so a caller can restore it. Reselecting the current
     * slot returns that same index and changes nothing.
     */
    public static final int select(int index) {
        if (index == currentIndex) {
            return index;
        }
        int previous = currentIndex;
        currentIndex = index;
        // In system mode the bitmap fields keep their old values, but no code reads them while
        // useSystemFont is set.
        useSystemFont = colors[index] >= 0;
        if (useSystemFont) {
            color = colors[index];
            height = (byte) font.getHeight();
            baseline = (byte) font.getBaselinePosition();
        } else {
            images = glyphImages[index];
            widths = glyphWidths[index];
            charMap = charMaps[index];
            offsets = glyphOffsets[index];
            height = heights[index];
            baseline = baselines[index];
            spacing = spacings[index];
        }
        return previous;
    }

    public static final int measureText(byte[] bs) {
        if (bs == null) {
            return 0;
        }
        return measureRange(bs, 0, bs.length);
    }

    public static final int measureRange(byte[] bs, int start, int end) {
        if (bs == null) {
            return 0;
        }
        if (useSystemFont) {
            try {
                // The text is trimmed, so outer spaces count only in bitmap mode.
                String text = new String(bs, start, end - start, charset).trim();
                return font.stringWidth(text);
            } catch (Exception ex) {
                return 0;
            }
        }
        int width = 0;
        for (int i = start; i < end; i++) {
            int code;
            if ((code = bs[i] & 0xff) != 0) {
                width += widths[charMap[code] & 0xff] + spacing;
            }
        }
        // Each glyph adds its width plus the spacing, and 1 is taken off as drawBytes does: widths
        // 4 and 5 with spacing 1 give 4+1+5+1-1 = 10. An empty range gives -1.
        return width - 1;
    }

    public static final int charWidth(byte ch) {
        if (useSystemFont) {
            return font.charWidth((char) (ch & 0xff));
        }
        // Adds a fixed 1 rather than the slot's spacing.
        return widths[charMap[ch & 0xff] & 0xff] + 1;
    }

    /**
     * A flags value of 0 becomes TOP|LEFT, matching the untranslated bitmap path.
     */
    private static final int drawSystemText(Graphics graphics, String text, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        return font.stringWidth(text);
    }

    /**
     * bs must be non-null because bs.length is read before drawBytes checks it. Trace: a first
     * width of 10 gives w = 11, the second string starts at x + 11, and the total is 11 plus the
     * second width.
     */
    public static final int drawPair(Graphics graphics, byte[] bs, byte[] bs1, int x, int y) {
        int w = 1 + drawBytes(graphics, bs, 0, bs.length, x, y, 0);
        if (bs1 == null) {
            return w;
        }
        int total;
        return total = w + drawBytes(graphics, bs1, 0, bs1.length, x + w, y, 0);
    }

    private static int drawTriple(Graphics graphics, byte[] bs, byte[] bs1, byte[] bs2, int x, int y) {
        int w = 1 + drawPair(graphics, bs, bs1, x, y);
        if (bs2 == null) {
            return w;
        }
        int total;
        return total = w + drawBytes(graphics, bs2, 0, bs2.length, x + w, y, 0);
    }

    /**
     * Each later string starts one pixel after the running total of the earlier ones, and a null
     * later array ends the chain early.
     */
    public static final int drawQuad(Graphics graphics, byte[] bs, byte[] bs1, byte[] bs2, byte[] bs3, int x, int y) {
        int w = 1 + drawTriple(graphics, bs, bs1, bs2, x, y);
        if (bs3 == null) {
            return w;
        }
        int total;
        return total = w + drawBytes(graphics, bs3, 0, bs3.length, x + w, y, 0);
    }

    public static final int drawText(Graphics graphics, byte[] bs, int x, int y, int flags) {
        if (bs == null) {
            return 0;
        }
        return drawBytes(graphics, bs, 0, bs.length, x, y, flags);
    }

    public static final int drawBytes(Graphics graphics, byte[] bs, int start, int end, int x, int y, int flags) {
        if (bs == null) {
            return 0;
        }
        int count = 0;
        int result;
        if (useSystemFont) {
            try {
                result = drawSystemText(graphics, new String(bs, start, end - start, charset).trim(), x, y, flags);
            } catch (Exception ex) {
                return 0;
            }
        } else {
            // Translate the anchor into a top-left drawing position
            if (flags > 0) {
                // The width is measured before any shift. With width 10 at x = 50, RIGHT starts
                // drawing at 40 and HCENTER at 45.
                int width = measureRange(bs, start, end);
                int savedY;
                int shift;
                // BOTTOM lifts y by the full height, VCENTER by half of it and BASELINE by the
                // baseline. TOP leaves y unchanged.
                if ((flags & Graphics.BOTTOM) > 0) {
                    savedY = y;
                    shift = height;
                    y = savedY - shift;
                } else if ((flags & Graphics.VCENTER) > 0) {
                    savedY = y;
                    shift = height >>> 1;
                    y = savedY - shift;
                } else if ((flags & Graphics.BASELINE) > 0) {
                    savedY = y;
                    shift = baseline;
                    y = savedY - shift;
                }
                int savedX;
                int widthShift;
                if ((flags & Graphics.RIGHT) > 0) {
                    savedX = x;
                    widthShift = width;
                    x = savedX - widthShift;
                } else if ((flags & Graphics.HCENTER) > 0) {
                    savedX = x;
                    widthShift = width >>> 1;
                    x = savedX - widthShift;
                }
            }
            int startX = x;
            for (int index = start; index < end; index++) {
                int code;
                int glyph;
                // A zero byte, or a code whose map entry is glyph 0, draws nothing and does not
                // advance x.
                if ((code = bs[index] & 0xff) != 0 && (glyph = charMap[code] & 0xff) != 0) {
                    byte glyphWidth = widths[glyph];
                    // Each glyph carries its own vertical offset from the top line.
                    int imgY = y + offsets[glyph];
                    // Glyph 1 has no image, so it only advances x.
                    if (glyph != 1) {
                        graphics.drawImage(images[glyph], x, imgY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Codes at or above splitIndex also draw a second glyph, found through
                    // secondaryMap and then charMap. It is centered over the main glyph with its
                    // bottom one pixel above the main glyph's top. Main width 6 and second width 4
                    // give secX = x + 1.
                    if (code >= splitIndex) {
                        int sec = secondaryMap[code - splitIndex] & 0xff;
                        int secGlyph;
                        if ((secGlyph = charMap[sec] & 0xff) > 0) {
                            int secX = x + (glyphWidth - widths[secGlyph]) / 2;
                            graphics.drawImage(images[secGlyph], secX, imgY - 1, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    // Drawing advances by spacing, as measureRange counts.
                    x += glyphWidth + spacing;
                }
            }
            // Subtracting 1 matches measureRange, so an empty range returns -1.
            result = x - startX - 1;
        }
        return result;
    }

    /**
     * Uses the shared one-byte buffer, so each call overwrites the byte stored by the previous
     * call.
     */
    public static final int drawChar(Graphics graphics, byte ch, int x, int y, int flags) {
        singleByte[0] = ch;
        return drawBytes(graphics, singleByte, 0, 1, x, y, flags);
    }
}
