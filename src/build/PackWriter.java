import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Builds the game's resource packs from the readable sources in src/main/data.
 *
 *   java src/build/PackWriter.java src/main/data target/classes
 *
 * Every file NAME.txt of the source directory becomes the class-path resource /NAME (no extension).
 * Numbers are little-endian, as Board reads them. A pack is:
 *
 *   u16 entry count, u16 chunk count (always 1 here), u16 first entry of chunk 0 (0),
 *   (entry count + 1) u32 offsets, each the file position where an entry starts (the last one is
 *   the end of the file), then the entries one after another.
 *
 * Board.seekEntry drops the first byte of a non-empty entry (a header byte that nothing reads;
 * the writer puts 0 there) before the reader sees the rest. All entries fit in chunk 0, so no
 * "/NAME.k" chunk files are written.
 * A file that starts with "format strings" is instead Board.loadStrings' table: a count byte,
 * then per string a length byte and its UTF-8 bytes.
 *
 * Source lines ('#' starts a comment; numbers may be decimal, -decimal or 0x hex):
 *   entry [label]          starts the next entry (entries are numbered 0, 1, 2 ... in file order);
 *                          its header byte 0 is written first
 *   empty [label]          an entry of no bytes at all (seekEntry then reads nothing)
 *   bytes N ...            / shorts N ... / ints N ...   raw values of 1, 2 or 4 bytes
 *   fill COUNT N           COUNT bytes of value N
 *   value TYPE COUNT N ... one Board.readValue array of TYPE byte[], short[] or int[] with COUNT
 *                          elements; continue the elements on "more N ..." lines
 *   sprite F A X Y W H B C [T]  a blank Sprite (format at the top of Sprite.java): F frames, each the
 *                          box X,Y,W,H with B collision boxes equal to it, and A animations, where
 *                          animation a shows frame a % F for T ticks (default 1). C lists the
 *                          frames' colours (0xRGB), separated by commas: frame f takes the f-th,
 *                          and the frames past the list take its last
 *   legend C N             in maps, character C stands for cell value N
 *   map W H                a map layer: u16 W, u16 H, then the next H "row" lines, W cells each
 *   row CELLS              one map row, one legend character per cell
 *   record T ID X Y P ...  a level object for Board.parseLevelObjects: u8 type, u16 id, u16 x, u16 y,
 *                          u8 parameter count, the parameters as u16
 *   chunk ID               a string chunk for Board.loadChunk: u8 id, u32 count, count u32 end
 *                          offsets, the UTF-8 bytes; filled by the "string" lines that follow
 *   string N TEXT          string number N of the chunk (the rest of the line; \n is a line break).
 *                          Numbers must run 0, 1, 2 ... without gaps
 *   string TEXT            in a "format strings" file, the next string of the table
 */
public class PackWriter {

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        List<Path> files = new ArrayList<>();
        try (var stream = Files.list(src)) {
            stream.filter(p -> p.toString().endsWith(".txt")).sorted().forEach(files::add);
        }
        for (Path file : files) {
            String name = file.getFileName().toString().replaceFirst("\\.txt$", "");
            byte[] pack = build(file);
            Files.write(out.resolve(name), pack);
        }
        System.out.println("PackWriter: " + files.size() + " packs written to " + out);
    }

    static byte[] build(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<ByteArrayOutputStream> entries = new ArrayList<>();
        ByteArrayOutputStream cur = null;
        Map<Character, Integer> legend = new HashMap<>();
        TreeMap<Integer, String> chunk = null;
        int chunkId = 0;
        boolean stringTable = false;
        List<String> table = new ArrayList<>();
        int mapRowsLeft = 0;
        int mapWidth = 0;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            String where = file.getFileName() + ":" + (n + 1);
            String cmd = line.strip();
            if (cmd.isEmpty() || cmd.startsWith("#")) {
                continue;
            }
            String[] w = cmd.split("\\s+");
            if (!w[0].equals("string")) {
                int hash = cmd.indexOf('#');
                w = (hash < 0 ? cmd : cmd.substring(0, hash)).strip().split("\\s+");
            }
            if (mapRowsLeft > 0 && !w[0].equals("row")) {
                throw new IOException(where + ": " + mapRowsLeft + " map rows missing");
            }
            if (chunk != null && !w[0].equals("string")) {
                writeChunk(cur, chunkId, chunk, where);
                chunk = null;
            }
            switch (w[0]) {
                case "format":
                    stringTable = w[1].equals("strings");
                    break;
                case "entry":
                case "empty":
                    cur = new ByteArrayOutputStream();
                    entries.add(cur);
                    if (w[0].equals("entry")) {
                        cur.write(0);
                    }
                    break;
                case "bytes":
                    for (int i = 1; i < w.length; i++) cur.write(num(w[i]));
                    break;
                case "shorts":
                    for (int i = 1; i < w.length; i++) le(cur, num(w[i]), 2);
                    break;
                case "ints":
                case "more":
                    int size = w[0].equals("ints") ? 4 : moreSize;
                    for (int i = 1; i < w.length; i++) le(cur, num(w[i]), size);
                    break;
                case "fill":
                    for (int i = num(w[1]); i > 0; i--) cur.write(num(w[2]));
                    break;
                case "value":
                    value(cur, w, where);
                    break;
                case "sprite":
                    sprite(cur, num(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5]), num(w[6]), num(w[7]),
                            w[8].split(","), w.length > 9 ? num(w[9]) : 1);
                    break;
                case "legend":
                    legend.put(w[1].charAt(0), num(w[2]));
                    break;
                case "map":
                    mapWidth = num(w[1]);
                    mapRowsLeft = num(w[2]);
                    le(cur, mapWidth, 2);
                    le(cur, mapRowsLeft, 2);
                    break;
                case "row":
                    if (mapRowsLeft == 0 || w[1].length() != mapWidth) {
                        throw new IOException(where + ": row outside a map or not " + mapWidth + " cells wide");
                    }
                    for (char c : w[1].toCharArray()) {
                        Integer v = legend.get(c);
                        if (v == null) throw new IOException(where + ": no legend for '" + c + "'");
                        cur.write(v);
                    }
                    mapRowsLeft--;
                    break;
                case "record":
                    cur.write(num(w[1]));
                    le(cur, num(w[2]), 2);
                    le(cur, num(w[3]), 2);
                    le(cur, num(w[4]), 2);
                    cur.write(w.length - 5);
                    for (int i = 5; i < w.length; i++) le(cur, num(w[i]), 2);
                    break;
                case "chunk":
                    chunkId = num(w[1]);
                    chunk = new TreeMap<>();
                    break;
                case "string":
                    String text = cmd.substring(6).strip();
                    if (stringTable) {
                        table.add(unescape(text));
                        break;
                    }
                    int space = text.indexOf(' ');
                    int id = num(space < 0 ? text : text.substring(0, space));
                    if (chunk == null || chunk.put(id, space < 0 ? "" : unescape(text.substring(space + 1).strip())) != null) {
                        throw new IOException(where + ": string outside a chunk, or given twice");
                    }
                    break;
                default:
                    throw new IOException(where + ": unknown line: " + cmd);
            }
        }
        if (mapRowsLeft > 0) {
            throw new IOException(file + ": map rows missing at the end");
        }
        if (chunk != null) {
            writeChunk(cur, chunkId, chunk, file.toString());
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        if (stringTable) {
            pack.write(table.size());
            for (String s : table) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                pack.write(b.length);
                pack.writeBytes(b);
            }
            return pack.toByteArray();
        }
        le(pack, entries.size(), 2);
        le(pack, 1, 2);
        le(pack, 0, 2);
        int offset = 6 + 4 * (entries.size() + 1);
        for (ByteArrayOutputStream e : entries) {
            le(pack, offset, 4);
            offset += e.size();
        }
        le(pack, offset, 4);
        for (ByteArrayOutputStream e : entries) {
            pack.writeBytes(e.toByteArray());
        }
        return pack.toByteArray();
    }

    /** Element size of the last "value", for its "more" lines. */
    static int moreSize = 4;

    /**
     * One array in Board.readValue's encoding: a header byte (element width in the high nibble,
     * bit 3 for a two-byte count, the kind in the low bits: 0 byte[], 1 short[], 2 int[]), the
     * count, the elements. Width 0 stores bytes, 1 shorts, 2 ints.
     */
    static void value(ByteArrayOutputStream cur, String[] w, String where) throws IOException {
        int kind;
        int width;
        switch (w[1]) {
            case "byte[]": kind = 0; width = 0; moreSize = 1; break;
            case "short[]": kind = 1; width = 1; moreSize = 2; break;
            case "int[]": kind = 2; width = 2; moreSize = 4; break;
            default: throw new IOException(where + ": value of unknown type " + w[1]);
        }
        int count = Integer.parseInt(w[2]);
        boolean wide = count > 255;
        cur.write(width << 4 | (wide ? 8 : 0) | kind);
        le(cur, count, wide ? 2 : 1);
        for (int i = 3; i < w.length; i++) le(cur, num(w[i]), moreSize);
    }

    static void sprite(ByteArrayOutputStream cur, int frames, int anims, int x, int y, int w, int h, int boxes, String[] colours, int ticks) {
        le(cur, frames, 2);
        for (int f = 0; f < frames; f++) {
            le(cur, num(colours[Math.min(f, colours.length - 1)]), 2);
            le(cur, x, 2); le(cur, y, 2); le(cur, w, 2); le(cur, h, 2);
            le(cur, boxes, 2);
            for (int b = 0; b < boxes; b++) {
                le(cur, x, 2); le(cur, y, 2); le(cur, w, 2); le(cur, h, 2);
            }
        }
        le(cur, anims, 2);
        for (int a = 0; a < anims; a++) {
            le(cur, 1, 2);
            // frame, offsetX, offsetY, flags, duration
            le(cur, a % frames, 2); le(cur, 0, 2); le(cur, 0, 2); le(cur, 0, 2); le(cur, ticks, 2);
        }
    }

    static void writeChunk(ByteArrayOutputStream cur, int id, TreeMap<Integer, String> strings, String where) throws IOException {
        if (!strings.isEmpty() && strings.lastKey() != strings.size() - 1) {
            throw new IOException(where + ": chunk " + id + " has gaps in its string numbers");
        }
        cur.write(id);
        le(cur, strings.size(), 4);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String s : strings.values()) {
            data.writeBytes(s.getBytes(StandardCharsets.UTF_8));
            le(cur, data.size(), 4);
        }
        cur.writeBytes(data.toByteArray());
    }

    static String unescape(String s) {
        return s.replace("\\n", "\n");
    }

    static int num(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static void le(ByteArrayOutputStream out, int v, int size) {
        for (int i = 0; i < size; i++) {
            out.write(v >> 8 * i);
        }
    }
}
