import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Resources, saves, text and drawing helpers shared by every screen.
 * <p>
 * A pak is a resource at the jar root holding entries addressed by index. Its layout, big-endian
 * as DataInputStream reads it: a short entry count, then one int per entry giving its length,
 * then the entries' bytes in order. Images are PNG, sounds WAV, texts UTF-8.
 */
public final class Assets {

    public static MIDlet midlet;
    public static int frameCounter;
    // The loading screen's progress moves toward this target, 0 to 100.
    public static int targetProgress;
    public static Font font = Font.getDefaultFont();
    // Line height of font.
    public static int spacing = font.getHeight();

    private static byte[] pakData;
    private static int[] pakOffsets;
    private static final Random random = new Random();

    private Assets() {
    }

    /**
     * Opens the pak for entry and loadImage(int) until unloadPak. A missing pak is fatal, as
     * for any resource the game ships with.
     */
    public static void loadPak(String name) {
        pakData = readResource(name);
        pakOffsets = offsets(pakData);
    }

    public static void unloadPak() {
        pakData = null;
        pakOffsets = null;
    }

    public static byte[] entry(int i) {
        return copyEntry(pakData, pakOffsets, i);
    }

    public static Image loadImage(int i) {
        return Image.createImage(pakData, pakOffsets[i], pakOffsets[i + 1] - pakOffsets[i]);
    }

    /**
     * Reads one entry of a pak without touching the one that is open.
     */
    public static byte[] readEntry(String name, int i) {
        byte[] data = readResource(name);
        return copyEntry(data, offsets(data), i);
    }

    public static Image loadImage(String name, int i) {
        byte[] data = readEntry(name, i);
        return Image.createImage(data, 0, data.length);
    }

    // Entry i runs from offsets[i] to offsets[i + 1].
    private static int[] offsets(byte[] data) {
        int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        int[] result = new int[count + 1];
        result[0] = 2 + count * 4;
        for (int i = 0; i < count; i++) {
            int at = 2 + i * 4;
            int length = (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16
                    | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
            result[i + 1] = result[i] + length;
        }
        return result;
    }

    private static byte[] copyEntry(byte[] data, int[] offsets, int i) {
        byte[] result = new byte[offsets[i + 1] - offsets[i]];
        System.arraycopy(data, offsets[i], result, 0, result.length);
        return result;
    }

    static byte[] readResource(String name) {
        try {
            InputStream in = Assets.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    public static String decodeText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * Each save group is the first record of its own record store. Returns null when the group
     * was never written.
     */
    public static byte[] readSave(int group) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + group, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void writeSave(int group, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + group, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Picks the system font of the given size for text and spacing.
     */
    public static void selectFont(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        spacing = font.getHeight();
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    // Inclusive at both ends, in either order.
    public static int randomBetween(int a, int b) {
        int low = Math.min(a, b);
        return low + random.nextInt(Math.max(a, b) - low + 1);
    }

    public static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    // True when any of the bits is set.
    public static boolean test(int flags, int bits) {
        return (flags & bits) != 0;
    }

    public static boolean inRect(int px, int py, int x, int y, int width, int height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * A positive n inserts n empty slots at index at; a negative n removes -n entries there.
     */
    public static int[][] resize(int[][] array, int at, int n) {
        return (int[][]) resize(array, array.length, new int[array.length + n][], at, n);
    }

    // Copies an array of the given length into resized, n longer, as resize(int[][]) does.
    static Object resize(Object array, int length, Object resized, int at, int n) {
        System.arraycopy(array, 0, resized, 0, at);
        if (n > 0) {
            System.arraycopy(array, at, resized, at + n, length - at);
        } else {
            System.arraycopy(array, at - n, resized, at, length - at + n);
        }
        return resized;
    }

    /**
     * Fills with an ARGB colour. Opaque colours use fillRect; others are blended row by row
     * with drawRGB.
     */
    public static void fillRect(Graphics g, int x, int y, int width, int height, int argb) {
        int alpha = argb >>> 24;
        if (width <= 0 || height <= 0 || alpha == 0) {
            return;
        }
        if (alpha == 0xFF) {
            g.setColor(argb);
            g.fillRect(x, y, width, height);
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < height; j++) {
            g.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }

    // Draws at (x, y) top-left with a Sprite transform: 0 none, 2 mirrored.
    public static void drawImage(Graphics g, Image image, int x, int y, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Places the image inside the box by a Graphics anchor. Transforms with bit 4 set turn the
     * image a quarter, swapping its width and height.
     */
    public static void drawImage(Graphics g, Image image, int x, int y, int width, int height,
            int transform, int anchor) {
        int w = (transform & 4) != 0 ? image.getHeight() : image.getWidth();
        int h = (transform & 4) != 0 ? image.getWidth() : image.getHeight();
        drawImage(g, image, alignX(x, width, w, anchor), alignY(y, height, h, anchor), transform);
    }

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int width, int height,
            int x, int y) {
        // An empty gauge has no width to draw.
        if (width > 0 && height > 0) {
            g.drawRegion(image, sx, sy, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text with one image per character, frame c - firstChar of the strip, gap pixels
     * apart, placed in the box by the anchor.
     */
    public static void drawStripText(Graphics g, ImageStrip strip, char firstChar, int gap,
            String text, int x, int y, int width, int height, int anchor) {
        int textWidth = 0;
        int textHeight = 0;
        for (int i = 0; i < text.length(); i++) {
            int frame = text.charAt(i) - firstChar;
            textWidth += strip.frameWidth(frame) + (i > 0 ? gap : 0);
            textHeight = Math.max(textHeight, strip.frameHeight(frame));
        }
        int drawX = alignX(x, width, textWidth, anchor);
        int drawY = alignY(y, height, textHeight, anchor);
        for (int i = 0; i < text.length(); i++) {
            int frame = text.charAt(i) - firstChar;
            strip.drawAt(g, frame, drawX, drawY);
            drawX += strip.frameWidth(frame) + gap;
        }
    }

    /**
     * Tiles fill over the box, then runs border round its edges, so the border image's size
     * is the frame's width.
     */
    public static void drawFrames(Graphics g, Image fill, Image border, int x, int y, int width,
            int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int ty = y; ty < y + height; ty += fill.getHeight()) {
            for (int tx = x; tx < x + width; tx += fill.getWidth()) {
                g.drawImage(fill, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int tx = x; tx < x + width; tx += border.getWidth()) {
            g.drawImage(border, tx, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(border, tx, y + height - border.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        for (int ty = y; ty < y + height; ty += border.getHeight()) {
            g.drawImage(border, x, ty, Graphics.TOP | Graphics.LEFT);
            g.drawImage(border, x + width - border.getWidth(), ty, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Left edge of something width wide placed in the box by the anchor's LEFT, RIGHT or
    // HCENTER bit.
    public static int alignX(int x, int boxWidth, int width, int anchor) {
        if ((anchor & Graphics.LEFT) != 0) {
            return x;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x + boxWidth - width;
        }
        return x + (boxWidth - width >> 1);
    }

    public static int alignY(int y, int boxHeight, int height, int anchor) {
        if ((anchor & Graphics.TOP) != 0) {
            return y;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y + boxHeight - height;
        }
        return y + (boxHeight - height >> 1);
    }
}
