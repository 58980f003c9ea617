import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A sprite of a resource pack: frames with their boxes, and animations that list frames with an
 * offset, flags and a duration. The art is blank: drawing a frame fills its box in the frame's
 * one plain colour, a placeholder that a player can see; palettes and image layers only keep the
 * state their callers query. The font sprite (Board.sprites[69]) draws
 * the game's text with the MIDP system font, in the colour of its current palette.
 *
 * Byte format read by load(data, offset): signed 16-bit little-endian values (low byte first),
 * one after another, with no header and nothing in between:
 *
 *   frameCount
 *   frameCount times, one frame:
 *     colour            the colour its placeholder box is filled with, 0xRGB as for the font below
 *     x, y, w, h        frame bounds relative to the sprite origin (x, y = top-left corner); a
 *                       frame of width or height 0 draws nothing
 *     boxCount
 *     boxCount times:  x, y, w, h   a collision box relative to the origin
 *   animCount
 *   animCount times, one animation:
 *     count             frames in the animation
 *     count times:      frame, offsetX, offsetY, flags, duration
 *                       frame = index into the frames above; offsetX/offsetY move the frame;
 *                       flags bit 0 mirrors horizontally, bit 1 vertically, bit 2 turns it a
 *                       quarter (GameState.computeRect reads bit 2);
 *                       duration = how many ticks the frame is shown
 *
 * Example, one white 16x32 frame with one box and one animation of that frame for 1 tick (as shorts):
 *   1,  0xFFF, -8,-32,16,32,  1,  -8,-32,16,32,   1,  1,  0,0,0,0,1
 *
 * Font colours: the short[] given to setPaletteTable holds one colour per palette as 0xRGB
 * (4 bits each, so 0x0FFF is white); the font uses palettes 0 (text), 2 (disabled), 3 (selected)
 * and 5 (titles), so it needs at least 6 entries. Until it is set, text is white.
 *
 * Text layouts (wrapText(s, width, x)) are short[]: [0] is the line count, then three shorts per
 * line i: [1 + 3i] the index in s just past the line's last character, [2 + 3i] the index of its
 * first character, [3 + 3i] its width in pixels.
 */
public class Sprite {

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Size of the text last measured by measureText. */
    private static int textWidth;
    private static int textHeight;

    /** frames[f] = {x, y, w, h, boxCount, then x, y, w, h per box}. */
    private short[][] frames;
    /** The colour of each frame, 0xRGB. */
    private short[] fills;
    /** anims[a] = {count, then frame, offsetX, offsetY, flags, duration per frame}. */
    private short[][] anims;
    private int palette;
    /** Bit i is set while the images of layer (palette) i are built. */
    private int layers;
    private short[] colours;
    private int lineSpacing;

    public void load(byte[] data, int offset) {
        int p = offset;
        frames = new short[readShort(data, p)][];
        fills = new short[frames.length];
        p += 2;
        for (int f = 0; f < frames.length; f++) {
            fills[f] = readShort(data, p);
            p = read(frames[f] = new short[5 + 4 * readShort(data, p + 10)], data, p + 2);
        }
        anims = new short[readShort(data, p)][];
        p += 2;
        for (int a = 0; a < anims.length; a++) {
            p = read(anims[a] = new short[1 + 5 * readShort(data, p)], data, p);
        }
    }

    private static short readShort(byte[] data, int p) {
        return (short) ((data[p] & 255) | data[p + 1] << 8);
    }

    private static int read(short[] to, byte[] data, int p) {
        for (int i = 0; i < to.length; i++, p += 2) {
            to[i] = readShort(data, p);
        }
        return p;
    }

    // ---- frames and animations

    public int getFrameWidth(int frame) {
        return frames[frame][2];
    }

    public int getFrameHeight(int frame) {
        return frames[frame][3];
    }

    public int getBoxCount(int frame) {
        return frames[frame][4];
    }

    public int getFrameCount(int anim) {
        return anims[anim][0];
    }

    public int getFrameId(int anim, int frame) {
        return anims[anim][1 + 5 * frame];
    }

    public int getOffsetX(int anim, int frame) {
        return anims[anim][2 + 5 * frame];
    }

    public int getOffsetY(int anim, int frame) {
        return anims[anim][3 + 5 * frame];
    }

    public int getFrameFlags(int anim, int frame) {
        return anims[anim][4 + 5 * frame];
    }

    public int getFrameDuration(int anim, int frame) {
        return anims[anim][5 + 5 * frame];
    }

    /** Box number box of the frame shown by the animation frame, as {x, y, w, h}, mirrored by flags bits 0 and 1. */
    public void getBox(int anim, int frame, int box, int[] rect, int flags) {
        short[] f = frames[getFrameId(anim, frame)];
        for (int i = 0; i < 4; i++) {
            rect[i] = f[5 + 4 * box + i];
        }
        if ((flags & 1) != 0) {
            rect[0] = -rect[0] - rect[2];
        }
        if ((flags & 2) != 0) {
            rect[1] = -rect[1] - rect[3];
        }
    }

    /** Bounds of the animation frame, with its offset, at x, y as {left, top, right, bottom}, mirrored by flags bits 0 and 1. */
    public void getBounds(int[] rect, int anim, int frame, int x, int y, int flags) {
        short[] f = frames[getFrameId(anim, frame)];
        int left = f[0] + getOffsetX(anim, frame);
        int top = f[1] + getOffsetY(anim, frame);
        rect[0] = (flags & 1) != 0 ? x - left - f[2] : x + left;
        rect[1] = (flags & 2) != 0 ? y - top - f[3] : y + top;
        rect[2] = rect[0] + f[2];
        rect[3] = rect[1] + f[3];
    }

    /** Fills the frame's box at x, y, mirrored by flags bits 0 and 1, in the frame's colour. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        short[] f = frames[frame];
        fill(g, fills[frame], (flags & 1) != 0 ? x - f[0] - f[2] : x + f[0], (flags & 2) != 0 ? y - f[1] - f[3] : y + f[1], f[2], f[3]);
    }

    /** Fills the box of the animation frame, with its offset, at x + dx, y + dy (see getBounds) in its frame's colour. */
    public void drawAnimated(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        getBounds(bounds, anim, frame, x + dx, y + dy, flags);
        fill(g, fills[getFrameId(anim, frame)], bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }

    private static final int[] bounds = new int[4];

    private static void fill(Graphics g, int c, int x, int y, int w, int h) {
        int colour = g.getColor();
        g.setColor(rgb(c));
        g.fillRect(x, y, w, h);
        g.setColor(colour);
    }

    /** A 0xRGB colour (4 bits each) as the 0xRRGGBB that Graphics takes. */
    private static int rgb(int c) {
        return (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
    }

    // ---- palettes, image layers and caches (blank art: only the state is kept)

    public int getPalette() {
        return palette;
    }

    public void setPalette(int palette) {
        this.palette = palette;
    }

    /** Colours of the blank art: nothing to store. */
    public void setPaletteData(int palette, byte[] data) {
    }

    public void setPaletteTable(short[] colours) {
        this.colours = colours;
    }

    public void buildLayer(int layer, int first, int last, int frame) {
        layers |= 1 << layer;
    }

    public boolean isLayerBuilt(int layer) {
        return (layers & 1 << layer) != 0;
    }

    /** Drops the images of layer; frame -1 means all its frames, the only use. */
    public void dropLayer(int layer, int frame) {
        layers &= ~(1 << layer);
    }

    // The art is blank, so there are no images to cache, turn, free or set up.
    public void buildRotations() {
    }

    public void buildCache(int palette) {
    }

    public void release() {
    }

    public void setAnimation(int anim, int frame) {
    }

    public static void setMaxCache(int cache, int size) {
    }

    public static void flushCaches(int cache) {
    }

    public static void setDefaultMode(int mode) {
    }

    public static void setOrigin(int x, int y) {
    }

    /**
     * Returns the w x h pixels of the picture in pixels turned by transform: bit 2 turns it a
     * quarter clockwise (the source is then h wide and w high), bit 0 mirrors it horizontally and
     * bit 1 vertically afterwards.
     */
    public static int[] transformPixels(int[] pixels, int w, int h, int transform) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = (transform & 1) != 0 ? w - 1 - x : x;
                int sy = (transform & 2) != 0 ? h - 1 - y : y;
                out[y * w + x] = (transform & 4) != 0 ? pixels[(w - 1 - sx) * h + sy] : pixels[sy * w + sx];
            }
        }
        return out;
    }

    // ---- text

    /** Extra pixels between lines of text. */
    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /** Height of lines lines of text. */
    public int linesHeight(int lines) {
        return lines * (FONT.getHeight() + lineSpacing);
    }

    /** Breaks s at '\n' and, where a line grows wider than width, at its last space; see the layout format above. */
    public short[] wrapText(String s, int width, int unused) {
        short[] layout = new short[4 + 3 * s.length()];
        int start = 0;
        int n = 0;
        while (true) {
            int end = start;
            int space = -1;
            while (end < s.length() && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    space = end;
                } else if (space > start && FONT.substringWidth(s, start, end + 1 - start) > width) {
                    end = space;
                    break;
                }
                end++;
            }
            layout[1 + 3 * n] = (short) end;
            layout[2 + 3 * n] = (short) start;
            layout[3 + 3 * n] = (short) FONT.substringWidth(s, start, end - start);
            n++;
            if (end >= s.length()) {
                break;
            }
            start = end + 1;
        }
        layout[0] = (short) n;
        return layout;
    }

    /** s with a '\n' at each line break of wrapText(s, width, 0). */
    public String wrapText(String s, int width) {
        short[] layout = wrapText(s, width, 0);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < layout[0]; i++) {
            b.append(i > 0 ? "\n" : "").append(s.substring(layout[2 + 3 * i], layout[1 + 3 * i]));
        }
        return b.toString();
    }

    /** Measures s (lines split at '\n') for getTextWidth and getTextHeight. */
    public void measureText(String s) {
        short[] layout = wrapText(s, Integer.MAX_VALUE, 0);
        textWidth = 0;
        for (int i = 0; i < layout[0]; i++) {
            textWidth = Math.max(textWidth, layout[3 + 3 * i]);
        }
        textHeight = linesHeight(layout[0]);
    }

    public static int getTextWidth() {
        return textWidth;
    }

    public static int getTextHeight() {
        return textHeight;
    }

    /** Draws s, split at '\n'; anchor as for Graphics, and VCENTER centres the whole text. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawWrapped(g, s, wrapText(s, Integer.MAX_VALUE, 0), x, y, 0, -1, anchor, s.length());
    }

    public void drawNumber(Graphics g, int number, int digits, int x, int y, int anchor) {
        String s = String.valueOf(number);
        while (s.length() < digits) {
            s = "0" + s;
        }
        drawString(g, s, x, y, anchor);
    }

    public void drawWrapped(Graphics g, String s, short[] layout, int x, int y, int first, int count, int anchor) {
        drawWrapped(g, s, layout, x, y, first, count, anchor, s.length());
    }

    /**
     * Draws count lines (-1: all) of layout from line first, showing only the characters before
     * index limit. Each line is placed by anchor as a whole line would be, so revealed text
     * does not move.
     */
    public void drawWrapped(Graphics g, String s, short[] layout, int x, int y, int first, int count, int anchor, int limit) {
        if (count < 0 || first + count > layout[0]) {
            count = layout[0] - first;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= linesHeight(count) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= linesHeight(count);
        }
        int colour = g.getColor();
        Font font = g.getFont();
        g.setFont(FONT);
        g.setColor(rgb(colours == null ? 0xFFF : colours[palette]));
        for (int i = first; i < first + count; i++, y += linesHeight(1)) {
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= layout[3 + 3 * i] / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= layout[3 + 3 * i];
            }
            int end = Math.min(layout[1 + 3 * i], limit);
            if (end > layout[2 + 3 * i]) {
                g.drawSubstring(s, layout[2 + 3 * i], end - layout[2 + 3 * i], lx, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(colour);
        g.setFont(font);
    }

    /** drawWrapped keeps no clip or reveal state, so there is nothing to undo. */
    public void resetClip() {
    }

    public void endFrame() {
    }
}
