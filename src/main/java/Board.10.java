/*
 * Gathers the static services the rest of the program relies on: a little-endian reader over a
 * shared asset stream, a recursive decoder for typed nested arrays, string tables held in numbered
 * chunks, a single-record save slot, and thin wrappers over the shared Graphics, plus a
 * fixed-point gradient filler. Reading goes through the shared assetStream field, with assetCursor
 * and encodingIndex counting consumed bytes, so readers must run in stream order; loadStrings
 * swaps the stream out and back. Chunk strings are looked up by a packed key that picks a chunk
 * and an entry in its offset table. Every drawing helper targets the static graphics field, which
 * must be set before any of them runs.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Board extends Canvas
  implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {
     private static int lastKey;
     public static int currentScreen;
     /**
      * Boolean and int fields here hold UI and animation state; none of the methods below read
      * them.
      */
     private static int[] scratchInts;
     private static int[] angleTable;
     private static int[] offsetTable;
     private static int[] helpMenu;
     private static Graphics backBufferGraphics;
     public static int[] cursorCells;
     public static boolean debugMode;
     private static boolean showingCredits;
     public static boolean animating2;
     public static Counter animation;
     private static String[] stringTable;
     private static byte[][][] chunkData;
     private static Object[][] menuLabels;
     public static Sprite[] sprites;
     private static Sprite overlaySprite;
     private static byte[] dataBuffer2;
     /**
      * Target of all drawing helpers that take no Graphics argument; it stays null until assigned,
      * so calling those helpers earlier throws.
      */
     public static Graphics graphics = null;
     /**
      * Default canvas size of 176 by 220, returned by getScreenWidth and getScreenHeight.
      */
     private static int screenWidth2 = 176;
     private static int screenHeight = 220;
     private static Display display;
     private static MIDlet midlet;
     private long lastTick;
     static Board instance;
     private static Hashtable cache;
     private static Random random;
     private static InputStream assetStream;
     /**
      * A value of 3 makes skipBytes use the stream's own skip instead of reading and discarding.
      */
     private static int assetOffset;
     /**
      * Running count of bytes consumed from assetStream; each reader adds to it whether or not the
      * read actually succeeded.
      */
     private static int assetCursor;
     /**
      * Scratch buffer of up to 256 bytes that skipBytes reads into and throws away.
      */
     private static byte[] paletteBytes;
     /**
      * Raw UTF-8 bytes of each string loaded by loadStrings, indexed by string number.
      */
     private static byte[][] frameBytes;
     /**
      * Byte counter used by readValue and its helpers, reset before each decode so the total can
      * be added to assetCursor.
      */
     private static int encodingIndex;
     private static String encoding;
     /**
      * Maps a channel (0 to 31) to the chunk id loaded for it, or -1 when that channel is empty.
      */
     private static int[] chunkIndex;
     private static byte[][] chunkData2;
     private static int[] chunkLength;
     /**
      * Per chunk, an offset table with one more entry than strings; entry 0 stays 0, so string i
      * spans offsets i to i+1.
      */
     private static int[][] chunkOffsets2;
     private static String label0;
     private static String label1;
     private static String label2;
     private static String label3;
     private static String label4;
     private static String label5;
     private static String label6;
     private static String label7;
     private static String label8;
     private static String label9;
     private static String label10;
     private static String label11;
     private static String label12;
     private static String label13;
     private static String label14;
     private static RecordStore recordStore;
     /**
      * Allocates an array of the length that seekAndRead returns, then fills it from the asset
      * stream.
      */
     static final byte[] readByteArray(int size) {
        int v = size;
        int len = seekAndRead(size);
        byte[] b;
        readFully(b = new byte[len], 0, b.length);
        return b;
     }

     /**
      * Zero returns at once; otherwise the bytes are either skipped on the stream or read in
      * 256-byte pieces into a scratch buffer. Example: count 600 reads 256, then 256, then 88.
      */
     private static void skipBytes(int count) {
        if (count == 0) {
           return;
        }

        if (assetOffset == 3) {
           // The cursor moves by the full count before skipping, so it advances even if a skip
           // fails.
           assetCursor += count;

           try {
              do {
                 if (count <= 0) {
                    return;
                 }

                 // skip may move fewer bytes than asked for, so the loop repeats until count
                 // reaches zero.
                 count -= (int)assetStream.skip((long)count);
              } while (true);
           } catch (Exception e) {
              return;
           }
        }

        if (paletteBytes == null) {
           paletteBytes = new byte[256];
        }

        while (count > 256) {
           readFully(paletteBytes, 0, 256);
           count -= 256;
        }

        if (count > 0) {
           readFully(paletteBytes, 0, count);
        }
     }

     /**
      * Any I/O error is swallowed and 0 is returned; at end of stream the value is -1. The cursor
      * advances by one either way.
      */
     private static int readByte() {
        int v = 0;

        try {
           v = assetStream.read();
        } catch (Exception e) {
        }

        assetCursor++;
        return v;
     }

     /**
      * Little-endian: the first byte read is the low byte, because Java evaluates the left operand
      * first. Example: bytes 0x34 then 0x12 give 0x1234.
      */
     private static int readUnsignedShort() {
        return readByte() & 0xff | (readByte() & 255) << 8;
     }

     /**
      * Loops because a single read may return fewer bytes than asked for; the cursor advances by
      * len even when an error stops the loop early.
      */
     private static int readFully(byte[] b, int off, int len) {
        int o = 0;
        int l = len;

        try {
           while (l > 0) {
              int n = assetStream.read(b, o, l);
              l -= n;
              o += n;
           }
        } catch (Exception e) {
        }

        assetCursor += len;
        return len;
     }

     /**
      * Positions the stream through seekAndRead, then decodes one value with readValue, adding the
      * bytes it counted to assetCursor so the cursor stays in step with the stream.
      */
     private static Object readObject(int offset) {
        int o = offset;
        seekAndRead(offset);
        encodingIndex = 0;

        Object temp = readValue(assetStream);
        assetCursor += encodingIndex;
        return temp;
     }

     /**
      * Loads only once: after frameBytes is set, later calls do nothing, even with a different
      * file. The table format is a count byte, then for each entry a length byte and that many
      * bytes, so there are at most 255 entries of at most 255 bytes each.
      */
     private static void loadStrings(String file) {
        InputStream oldAsset;
        if (frameBytes == null) {
           oldAsset = assetStream;
           // The readers always use assetStream, so the file's stream is swapped in here and the
           // previous one is put back after closing.
           assetStream = openStream(file);

           frameBytes = new byte[readByte()][];
           int count;
           for (int i = 0; i < (count = frameBytes.length); i++) {
              frameBytes[i] = new byte[readByte()];
              readFully(frameBytes[i], 0, frameBytes[i].length);
           }

           try {
              assetStream.close();
           } catch (Exception e) {
           }

           assetStream = oldAsset;
        }
     }

     /**
      * Requires loadStrings to have run. An index at or past the end, or a decoding failure,
      * yields an empty string rather than null.
      */
     static String getString2(int index) {
        int i = index;
        if (i >= frameBytes.length) {
           return "";
        } else {
           try {
              return new String(frameBytes[i], "UTF-8");
           } catch (Exception e) {
              return "";
           }
        }
     }

     static final int getScreenWidth() {
        return screenWidth2;
     }

     static final int getScreenHeight() {
        return screenHeight;
     }

     static final void collectGarbage() {
        System.gc();
     }

     static final void setColor2(int rgb) {
        int c = rgb;
        graphics.setColor(c);
     }

     /**
      * Packs the components into an opaque ARGB value; each must lie in 0 to 255 or its bits spill
      * into the next channel. Example: 255, 128, 0 gives 0xFFFF8000.
      */
     private static void setColorRgb(int r, int g, int b) {
        graphics.setColor(0xff000000 | (r << 16) | (g << 8) | b);
     }

     static final void setClip(int x, int y, int width, int height) {
        setClipRect(graphics, x, y, width, height);
     }

     static final int getClipX2(Graphics g) {
        return g.getClipX();
     }

     static final int getClipY2(Graphics g) {
        return g.getClipY();
     }

     static final int getClipWidth2(Graphics g) {
        return g.getClipWidth();
     }

     static final int getClipHeight2(Graphics g) {
        return g.getClipHeight();
     }

     static final void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
     }

     static final void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
     }

     static final boolean isNotNull(Graphics g) {
        return g != null;
     }

     private static void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
     }

     static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
     }

     static final void fillRect(int x, int y, int width, int height) {
        fillRect(graphics, 0, y, width, height);
     }

     static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
     }

     static final void drawRect(int x, int y, int width, int height) {
        final Graphics g = graphics;
        final int h = height;
        final int w = width;
        final int y2 = y;
        final int x2 = x;
        g.drawRect(x2, y2, w, h);
     }

     static final void fillArc(int x, int y, int width, int height, int start, int angle) {
        final Graphics g = graphics;
        final int a = angle;
        final int s = start;
        final int h = height;
        final int w = width;
        final int y2 = y;
        final int x2 = x;
        g.fillArc(x2, y2, w, h, s, a);
     }

     static final void drawArc(int x, int y, int width, int height, int start, int angle) {
        final Graphics g = graphics;
        final int a = angle;
        final int s = start;
        final int h = height;
        final int w = width;
        final int y2 = y;
        final int x2 = x;
        g.drawArc(x2, y2, w, h, s, a);
     }

     static final void drawImage(Graphics g, Image img, int x, int y, int align) {
        // the align argument is ignored; images are always anchored top-left
        final int c = Graphics.TOP | Graphics.LEFT;
        final int ypos = y;
        final int xpos = x;
        final Image i = img;
        final Graphics gr = g;
        try {
           gr.drawImage(i, xpos, ypos, c);
        } catch (Exception e) {
        }
     }

     /**
      * Thin wrapper over the MIDP RGB image factory; processAlpha decides whether the top byte of
      * each pixel is used as transparency.
      */
     static final Image createImage(int[] imageData, int imageWidth, int imageHeight, boolean processAlpha) {
        return Image.createRGBImage(imageData, imageWidth, imageHeight, processAlpha);
     }

     /**
      * With a nonzero transform, the pixels are first passed through Sprite.transformPixels;
      * without one, the caller's scan length is used unchanged.
      */
     static final void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean usePalette, int transform) {
        final boolean b = usePalette;
        final int t = transform;
        final boolean p = processAlpha;
        int h = height;
        int w = width;
        final int iy = y;
        final int ix = x;
        int s = scanlength;
        final int o = offset;
        final int[] rgb = rgbData;
        final Graphics gr = g;
        int[] pixels = rgb;
        Graphics tmpG = gr;
        if (t != 0) {
           if ((t & 4) != 0) {
              // transforms with this bit swap width and height
              int i2 = w;
              w = h;
              h = i2;
              // The transformed buffer has no padding, so the scan length becomes the new width.
              s = w;
           }

           pixels = Sprite.transformPixels(pixels, w, h, t);
        }

        // The translation is removed, the pixels are drawn at coordinates shifted by it, and then
        // it is restored, so they land at the same spot relative to the caller's origin and the
        // caller's translation is left unchanged.
        int tx = tmpG.getTranslateX();
        int ty = tmpG.getTranslateY();
        tmpG.translate(-tx, -ty);
        tmpG.drawRGB(pixels, o, s, ix + tx, iy + ty, w, h, p);
        tmpG.translate(tx, ty);
     }

     /**
      * Returns the MIDlet's answer, or false if the request throws.
      */
     private static boolean platformRequest(String url) {
        try {
           return midlet.platformRequest(url);
        } catch (Exception e) {
           return false;
        }
     }

     /**
      * Stores the value low byte first and returns the offset just past it, so calls can be
      * chained.
      */
     static int writeShort(byte[] data, int offset, short val) {
        int o = offset;
        byte[] d = data;
        d[o++] = (byte)val;
        d[o++] = (byte)(val >>> 8);
        return o;
     }

     /**
      * Little-endian, returning the next offset. Example: 0x01020304 at offset 0 writes 04 03 02
      * 01 and returns 4.
      */
     static int writeInt(byte[] data, int offset, int val) {
        int o = offset;
        byte[] d = data;
        d[o++] = (byte)val;
        d[o++] = (byte)(val >>> 8);
        d[o++] = (byte)(val >>> 16);
        d[o++] = (byte)(val >>> 24);
        return o;
     }

     /**
      * The cast to short sign-extends, so bytes FF FF read back as -1.
      */
     static short readShort(byte[] data, int offset) {
        int o = offset;
        byte[] b = data;
        return (short)((b[o++] & 255) | (b[o] & 255) << 8);
     }

     static int readInt(byte[] data, int offset) {
        int o = offset;
        byte[] b = data;
        return b[o++] & 255
            | (b[o++] & 255) << 8
            | (b[o++] & 255) << 16
            | (b[o] & 255) << 24;
     }

     /**
      * Decodes one self-describing array. Example: header 0x21 gives element width 2 and kind 1
      * with a one-byte count, so it reads that many 16-bit little-endian shorts. Any exception
      * makes the whole value, or that nested element, null.
      */
     private static Object readValue(InputStream is) {
        int s1 = 0;

        try {
           // header: high nibble is the element width, bit 3 selects a two-byte count,
           // the low bits select the kind of array
           int hb = readUnsignedByte(is);
           int dtype = hb >> 4;
           int dlayer = hb & 7;
           if ((hb & 8) != 0) {
              s1 = readStreamShort(is);
           } else {
              s1 = readUnsignedByte(is);
           }

           int s;
           // Kind 0 always reads plain bytes whatever the width. Kind 1 reads sign-extended bytes
           // when the width is 0 and shorts otherwise. Kind 2 reads bytes, shorts or 32-bit ints
           // for widths 0, 1 and other values.
           switch (dlayer) {
              case 0:
                 byte[] b = new byte[s1];
                 for (s = 0; s < b.length; s++) {
                    b[s] = (byte)readUnsignedByte(is);
                 }

                 return b;
              case 1:
                 short[] sh = new short[s1];
                 Object areas = sh;
                 if (dtype == 0) {
                    for (s = 0; s < sh.length; s++) {
                       sh[s] = (short)((byte)readUnsignedByte(is));
                    }
                 } else {
                    for (s = 0; s < sh.length; s++) {
                       sh[s] = (short)readStreamShort(is);
                    }
                 }

                 return areas;
              case 2:
                 int[] int_s = new int[s1];
                 Object cs = int_s;
                 if (dtype == 0) {
                    for (s = 0; s < int_s.length; s++) {
                       int_s[s] = (byte)readUnsignedByte(is);
                    }
                 } else if (dtype == 1) {
                    for (s = 0; s < int_s.length; s++) {
                       int_s[s] = (short)readStreamShort(is);
                    }
                 } else {
                    for (s = 0; s < int_s.length; s++) {
                       int_s[s] = readStreamInt(is);
                    }
                 }

                 return cs;
              default:
                 Object[] odata;
                 // Kinds 3 to 7 build an outer array whose element type comes from the low two
                 // bits: 0 for bytes, 1 for shorts, 2 or 3 for ints. Width 2 makes it
                 // two-dimensional and any other width three-dimensional.
                 switch (dlayer & 3) {
                    case 0:
                       if (dtype == 2) {
                          byte[][] bytes;
                          odata = bytes = new byte[s1][];
                       } else {
                          byte[][][] bytes;
                          odata = bytes = new byte[s1][][];
                       }
                       break;
                    case 1:
                       if (dtype == 2) {
                          short[][] shorts;
                          odata = shorts = new short[s1][];
                       } else {
                          short[][][] shorts;
                          odata = shorts = new short[s1][][];
                       }
                       break;
                    default:
                       if (dtype == 2) {
                          int[][] ints;
                          odata = ints = new int[s1][];
                       } else {
                          int[][][] ints;
                          odata = ints = new int[s1][][];
                       }
                 }

                 for (int i = 0; i < odata.length; i++) {
                    // Each element is a complete value with its own header, read recursively.
                    odata[i] = readValue(is);
                 }

                 return odata;
           }
        } catch (Exception ex) {
           return null;
        }
     }

     /**
      * Counts only bytes actually read; at end of stream it returns -1 without counting.
      */
     private static int readUnsignedByte(InputStream is) throws IOException {
        int c;
        if ((c = is.read()) >= 0) {
           encodingIndex++;
        }

        return c;
     }

     private static int readStreamShort(InputStream is) throws IOException {
        return readUnsignedByte(is) & 0xff
            | (readUnsignedByte(is) & 255) << 8;
     }

     private static int readStreamInt(InputStream is) throws IOException {
        return readUnsignedByte(is) & 0xff
            | (readUnsignedByte(is) & 255) << 8
            | (readUnsignedByte(is) & 255) << 16
            | (readUnsignedByte(is) & 255) << 24;
     }

     /**
      * Adds len to the counter even when the read stops early.
      */
     private static int readStreamFully(InputStream is, byte[] b, int off, int len) {
        int l = len;

        try {
           int o = 0;
           while (l > 0) {
              int n = is.read(b, o, l);
              l -= n;
              o += n;
           }
        } catch (Exception e) {
        }

        encodingIndex += len;
        return len;
     }

     /**
      * Indices outside 0 to 14 yield null.
      */
     private static String getLabel(int index) {
        switch (index) {
           case 0: return label0;
           case 1: return label1;
           case 2: return label2;
           case 3: return label3;
           case 4: return label4;
           case 5: return label5;
           case 6: return label6;
           case 7: return label7;
           case 8: return label8;
           case 9: return label9;
           case 10: return label10;
           case 11: return label11;
           case 12: return label12;
           case 13: return label13;
           case 14: return label14;
        }

        return null;
     }

     /**
      * Reads a chunk id byte, a 32-bit string count capped at 1024, that many end offsets, then a
      * data block sized by the last offset. It returns the id, which is 0 if the first read
      * failed.
      */
     private static int readChunk(InputStream is) {
        int chunk = 0;

        try {
           chunk = readUnsignedByte(is);
           chunkLength[chunk] = readStreamInt(is);
           // The cap matches the 10-bit string index used by getChunkString.
           if (chunkLength[chunk] > 1024) {
              chunkLength[chunk] = 1024;
           }

           chunkOffsets2[chunk] = new int[chunkLength[chunk] + 1];

           for (int i = 1; i < chunkLength[chunk] + 1; i++) {
              chunkOffsets2[chunk][i] = readStreamInt(is);
           }

           chunkData2[chunk] = new byte[chunkOffsets2[chunk][chunkLength[chunk]]];
           readStreamFully(is, chunkData2[chunk], 0, chunkData2[chunk].length);
        } catch (Exception e) {
        }

        return chunk;
     }

     /**
      * Any chunk already on this channel is released first. The channel tables are created on
      * first use with every slot set to -1.
      */
     private static void loadChunk(String file, int chunk) {
        int channels = chunk;
        String fn = file;
        releaseChunk(channels);
        loadResource(fn);
        seekAndRead(channels);
        if (chunkIndex == null) {
           chunkIndex = new int[32];

           for (int j = 0; j < 32; j++) {
              chunkIndex[j] = -1;
           }

           chunkData2 = new byte[32][];
           chunkOffsets2 = new int[32][];
           chunkLength = new int[32];
        }

        chunkIndex[channels] = readChunk(assetStream);
        releaseResource();
     }

     /**
      * Decodes one-, two- and three-byte UTF-8 sequences into chars. A malformed or truncated
      * sequence makes the whole result an empty string. The char array needs no more than length
      * slots because each char uses at least one byte.
      */
     private static String decodeUtf8(byte[] buffer, int offset, int length) {
        char[] chars = new char[length];
        int used = 0;

        int p;
        for (p = offset; p < offset + length; used++) {
           if ((buffer[p] & 128) == 0) {
              chars[used] = (char)buffer[p++];
           } else if ((buffer[p] & 224) == 224 && p + 2 < offset + length && (buffer[p + 1] & 192) == 128 && (buffer[p + 2] & 192) == 128) {
              chars[used] = (char)(((buffer[p] & 15) << 12) | ((buffer[p + 1] & 63) << 6) | (buffer[p + 2] & 63));
              p += 3;
           } else {
              if ((buffer[p] & 192) != 192 || p + 1 >= offset + length || (buffer[p + 1] & 192) != 128) {
                 return "";
              }

              chars[used] = (char)(((buffer[p] & 31) << 6) | (buffer[p + 1] & 63));
              p += 2;
           }
        }

        return new String(chars, 0, used);
     }

     /**
      * The key packs the chunk id above bit 10 and the string index in the low 10 bits. Example:
      * 2051 is chunk 2, string 3. A zero-length entry, or any failure such as an unloaded chunk,
      * returns null.
      */
     private static String getChunkString(int key) {
        int c = key >> 10;
        int i = key & 1023;

        try {
           int length;
           if ((length = chunkOffsets2[c][i + 1] - chunkOffsets2[c][i]) == 0) {
              return null;
           } else if (!encoding.equals("UTF-8")) {
              return new String(chunkData2[c], chunkOffsets2[c][i], length, encoding);
           } else {
              return decodeUtf8(chunkData2[c], chunkOffsets2[c][i], length);
           }
        } catch (Exception localException) {
           return null;
        }
     }

     /**
      * Drops the chunk's arrays so they can be collected and marks the channel empty; an empty
      * channel, or tables never created, is left alone.
      */
     private static void releaseChunk(int channel) {
        if (chunkIndex != null) {
           int i;
           if ((i = chunkIndex[channel]) == -1) {
              return;
           }

           chunkOffsets2[i] = null;
           chunkData2[i] = null;
           chunkLength[i] = 0;
           chunkIndex[channel] = -1;
        }
     }

     /**
      * Replaces each %sN, where N is a digit from 0 to 9, with arguments[N]. Example: "Hit %s0 of
      * %s1" with {"3","5"} gives "Hit 3 of 5". A % not followed by s and a digit is kept as it is,
      * and a pattern with no % is returned unchanged.
      */
     private static String formatMessage(String pattern, String[] arguments) {
        String f = "";
        int start = 0;
        int i;
        if ((i = pattern.indexOf('%')) < 0) {
           return pattern;
        } else {
           do {
              // With no more markers, or a % as the last character, the rest of the pattern after
              // the last replacement is appended.
              if ((i = pattern.indexOf('%', i)) < 0 || i == pattern.length() - 1) {
                 f = f + pattern.substring(start);
                 break;
              }

              if (pattern.charAt(i + 1) != 's') {
                 i++;
                 continue;
              }

              int j = -1;
              if (i + 2 < pattern.length()) {
                 j = pattern.charAt(i + 2) - '0';
              }

              if (j < 0 || j > 9) {
                 i++;
              } else {
                 f = f + pattern.substring(start, i);
                 f = f + arguments[j];
                 // Skips the three marker characters, and the next literal run starts after them.
                 start = i = i + 3;
              }
           } while (i >= 0);

           return f;
        }
     }

     /**
      * The field is cleared even if closing fails, so the next open starts fresh.
      */
     private static void closeStore() {
        if (recordStore == null) {
           return;
        }

        try {
           recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        recordStore = null;
     }

     private static void openStore(String recordStoreName) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(recordStoreName, true);
     }

     /**
      * Opens the store, creating it if it is missing, and returns record 1 if there are any
      * records, or null otherwise. The store is always closed afterwards.
      */
     private static byte[] readRecord(String recordStoreName) {
        byte[] b = null;

        try {
           openStore(recordStoreName);
           if (recordStore.getNumRecords() > 0) {
              b = recordStore.getRecord(1);
           }
        } catch (RecordStoreException e) {
           b = null;
        }

        closeStore();
        return b;
     }

     /**
      * Overwrites record 1 when the store has records and adds a new one otherwise; failures are
      * swallowed and the store is always closed.
      */
     private static void writeRecord(String recordStoreName, byte[] data) {
        int len = data.length;
        int off = 0;
        byte[] b = data;
        String name = recordStoreName;

        try {
           openStore(name);
           if (recordStore.getNumRecords() > 0) {
              recordStore.setRecord(1, b, off, len);
           } else {
              recordStore.addRecord(b, off, len);
           }
        } catch (RecordStoreException e) {
        }

        closeStore();
     }

     /**
      * Fills the area with one line per row or column, stepping each color channel in 16.16 fixed
      * point. Direction 4 runs right to left, 8 left to right, 16 bottom to top and 32 top to
      * bottom; any other value draws nothing. Example: red from 0 to 255 over 256 columns gives
      * 255 steps of 65536, so the red value rises by 1 per column.
      */
     public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int direction) {
        int sr = startColor >> 16 & 0xff;
        int sg = startColor >> 8 & 0xff;
        int sb = startColor & 0xff;
        int er = endColor >> 16 & 0xff;
        int eg = endColor >> 8 & 0xff;
        int eb = endColor & 0xff;
        int dr = er - sr;
        int dg = eg - sg;
        int db = eb - sb;
        int w = x + width - 1;
        int h = y + height - 1;
        int fr = sr << 16;
        int fg = sg << 16;
        int fb = sb << 16;
        switch (direction) {
           case 4: {
              int steps = w - x;
              // Steps is the extent minus one, so the area must be at least 2 pixels along the
              // gradient or this division throws.
              int sdr = (dr << 16) / steps;
              int sdg = (dg << 16) / steps;
              int sdb = (db << 16) / steps;

              // Loops steps plus one times, and integer division can leave the last line slightly
              // short of the end color.
              for (int ix = w; ix >= x; fb += sdb) {
                 setColorRgb(fr >> 16, fg >> 16, fb >> 16);
                 drawLine(ix, y, ix, h);
                 ix--;
                 fr += sdr;
                 fg += sdg;
              }
              break;
           }
           case 8: {
              int steps = w - x;
              int sdr = (dr << 16) / steps;
              int sdg = (dg << 16) / steps;
              int sdb = (db << 16) / steps;

              for (int ix = x; ix <= w; fb += sdb) {
                 setColorRgb(fr >> 16, fg >> 16, fb >> 16);
                 drawLine(ix, y, ix, h);
                 ix++;
                 fr += sdr;
                 fg += sdg;
              }
              break;
           }
           case 16: {
              int steps = h - y;
              int sdr = (dr << 16) / steps;
              int sdg = (dg << 16) / steps;
              int sdb = (db << 16) / steps;

              for (int iy = h; iy >= y; fb += sdb) {
                 setColorRgb(fr >> 16, fg >> 16, fb >> 16);
                 drawLine(x, iy, w, iy);
                 iy--;
                 fr += sdr;
                 fg += sdg;
              }
              break;
           }
           case 32: {
              int steps = h - y;
              int sdr = (dr << 16) / steps;
              int sdg = (dg << 16) / steps;
              int sdb = (db << 16) / steps;

              for (int iy = y; iy <= h; fb += sdb) {
                 setColorRgb(fr >> 16, fg >> 16, fb >> 16);
                 drawLine(x, iy, w, iy);
                 iy++;
                 fr += sdr;
                 fg += sdg;
              }
           }
        }
     }

   /**
    * Pointer presses, releases and drags are accepted and have no effect.
    */
   protected final void pointerReleased(int x, int y) {
   }

   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerDragged(int x, int y) {
   }

}
