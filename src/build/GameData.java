import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: turns the text data under src/data into the game's binary files, in the formats
 * ResourceArchive, ImageFont, KeyedArrayTable, FrameSet and GameWorld.loadMap read. Art is a
 * blank placeholder: solid-colour blocks of the sizes the code needs.
 * <p>
 * Usage: java GameData.java SOURCE_DIR OUTPUT_DIR
 * <ul>
 * <li>files.txt: loose files, one per line: NAME image W H COLOUR</li>
 * <li>any other NAME.txt but mapN.txt: the archive NAME, one entry per line: INDEX KIND ARGS.
 * Kinds: image W H COLOUR; strip CELL_W H COUNT COLOUR (cells side by side, shaded apart);
 * text, then indented lines KEY TEXT; font DATA_INDEX HEIGHT COLOUR, then indented lines
 * "width W", "space W" or "W CHARS"; frames SHEET_INDEX COLOUR, then one indented line per frame:
 * ANCHOR_X ANCHOR_Y A B CELL_W CELL_H [DX DY].</li>
 * <li>mapN.txt: a map; see map0.txt.</li>
 * </ul>
 * "//" starts a comment. Colours are RRGGBB in hex.
 */
public class GameData {

    static File out;

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        for (File file : src.listFiles()) {
            String name = file.getName();
            if (!name.endsWith(".txt")) continue;
            String base = name.substring(0, name.length() - 4);
            List<String> lines = read(file);
            if (base.equals("files")) {
                for (String line : lines) {
                    String[] t = line.trim().split("\\s+");
                    write(t[0], image(t, 2));
                }
            } else if (base.matches("map\\d+")) {
                write(base + ".bin", map(lines));
            } else {
                archive(base, entries(lines));
            }
        }
    }

    /** Lines without comments and without blank lines. */
    static List<String> read(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int comment = line.indexOf("//");
            if (comment >= 0) line = line.substring(0, comment);
            if (!line.trim().isEmpty()) lines.add(line.replaceAll("\\s+$", ""));
        }
        return lines;
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(data);
        }
    }

    // ---- archives ----

    static TreeMap<Integer, byte[]> entries(List<String> lines) throws IOException {
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] t = lines.get(i).trim().split("\\s+");
            int index = Integer.parseInt(t[0]);
            List<String> body = new ArrayList<>();
            while (i + 1 < lines.size() && Character.isWhitespace(lines.get(i + 1).charAt(0))) {
                body.add(lines.get(++i).trim());
            }
            switch (t[1]) {
            case "image": entries.put(index, image(t, 2)); break;
            case "strip": entries.put(index, strip(t)); break;
            case "text": entries.put(index, text(body)); break;
            case "font": font(entries, index, t, body); break;
            case "frames": frames(entries, index, t, body); break;
            default: throw new IOException("unknown kind " + t[1]);
            }
        }
        return entries;
    }

    /**
     * Index: u16 block buffer size, u16 entry count, per entry u8 block, u16 offset, u16 length.
     * Block NNN: u16 byte count and the bytes. Entries are packed in index order.
     */
    static void archive(String name, TreeMap<Integer, byte[]> entries) throws IOException {
        final int blockLimit = 4096;
        int count = entries.lastKey() + 1;
        int[][] table = new int[count][3];
        List<ByteArrayOutputStream> blocks = new ArrayList<>();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        blocks.add(block);
        for (int index = 0; index < count; index++) {
            byte[] data = entries.get(index);
            if (data == null) continue;
            if (block.size() > 0 && block.size() + data.length > blockLimit) {
                block = new ByteArrayOutputStream();
                blocks.add(block);
            }
            table[index][0] = blocks.size() - 1;
            table[index][1] = block.size();
            table[index][2] = data.length;
            block.write(data);
        }
        int bufferSize = 0;
        for (int i = 0; i < blocks.size(); i++) {
            byte[] bytes = blocks.get(i).toByteArray();
            bufferSize = Math.max(bufferSize, bytes.length);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(file);
            stream.writeShort(bytes.length);
            stream.write(bytes);
            write(name + "." + String.format("%03d", i), file.toByteArray());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(file);
        stream.writeShort(bufferSize);
        stream.writeShort(count);
        for (int[] entry : table) {
            stream.writeByte(entry[0]);
            stream.writeShort(entry[1]);
            stream.writeShort(entry[2]);
        }
        write(name + ".idx", file.toByteArray());
    }

    // ---- images ----

    static Color colour(String hex) {
        return new Color(Integer.parseInt(hex, 16));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** W H COLOUR at t[from]: a solid block. */
    static byte[] image(String[] t, int from) throws IOException {
        BufferedImage image = new BufferedImage(Integer.parseInt(t[from]), Integer.parseInt(t[from + 1]), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour(t[from + 2]));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return png(image);
    }

    /** CELL_W H COUNT COLOUR: equal cells side by side, each a shade darker, a 1 px gap right. */
    static byte[] strip(String[] t) throws IOException {
        int cellW = Integer.parseInt(t[2]), h = Integer.parseInt(t[3]), n = Integer.parseInt(t[4]);
        BufferedImage image = new BufferedImage(cellW * n, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color base = colour(t[5]);
        for (int i = 0; i < n; i++) {
            float shade = 1f - 0.08f * (i % 8);
            g.setColor(new Color((int)(base.getRed() * shade), (int)(base.getGreen() * shade), (int)(base.getBlue() * shade)));
            g.fillRect(i * cellW, 0, Math.max(1, cellW - 1), h);
        }
        return png(image);
    }

    // ---- text tables ----

    /** u16 count, then per record u16 key, u16 length and that many u8 char codes. */
    static byte[] text(List<String> body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeShort(body.size());
        for (String line : body) {
            int space = line.indexOf(' ');
            byte[] text = line.substring(space + 1).getBytes(StandardCharsets.ISO_8859_1);
            stream.writeShort(Integer.parseInt(line.substring(0, space)));
            stream.writeShort(text.length);
            stream.write(text);
        }
        return bytes.toByteArray();
    }

    // ---- fonts ----

    /**
     * The image goes to index, the data to DATA_INDEX: u8 rows (1), u8 char count, the codes and
     * the widths. The space comes first, as wrapLines takes index 0 for the word break; then the
     * printable codes 33..125. Each glyph is a solid block one pixel narrower than its width.
     */
    static void font(TreeMap<Integer, byte[]> entries, int index, String[] t, List<String> body) throws IOException {
        int height = Integer.parseInt(t[3]);
        int[] widths = new int[126];
        for (String line : body) {
            String[] w = line.split(" ", 2);
            if (w[0].equals("width")) java.util.Arrays.fill(widths, Integer.parseInt(w[1]));
            else if (w[0].equals("space")) widths[32] = Integer.parseInt(w[1]);
            else for (char c : w[1].toCharArray()) widths[c] = Integer.parseInt(w[0]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeByte(1);
        stream.writeByte(126 - 32);
        int total = 0;
        for (int code = 32; code < 126; code++) {
            stream.writeByte(code);
            total += widths[code];
        }
        for (int code = 32; code < 126; code++) stream.writeByte(widths[code]);
        entries.put(Integer.parseInt(t[2]), bytes.toByteArray());

        BufferedImage image = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour(t[4]));
        int x = widths[32];
        for (int code = 33; code < 126; code++) {
            g.fillRect(x, 1, widths[code] - 1, height - 2);
            x += widths[code];
        }
        entries.put(index, png(image));
    }

    // ---- frame sets ----

    /**
     * The data goes to index, the sheet to SHEET_INDEX. Data: u8 frame count; per frame u8
     * anchorX, u8 anchorY, u8 A, u8 B and A*B cells of clip w, clip h, x offset, y offset, sheet
     * x, sheet y. Every cell of a frame shows the sheet's top left corner; the sheet is solid.
     */
    static void frames(TreeMap<Integer, byte[]> entries, int index, String[] t, List<String> body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeByte(body.size());
        int sheetW = 1, sheetH = 1;
        for (String line : body) {
            String[] f = line.split("\\s+");
            int a = Integer.parseInt(f[2]), b = Integer.parseInt(f[3]);
            int w = Integer.parseInt(f[4]), h = Integer.parseInt(f[5]);
            int dx = f.length > 6 ? Integer.parseInt(f[6]) : 0, dy = f.length > 7 ? Integer.parseInt(f[7]) : 0;
            stream.writeByte(Integer.parseInt(f[0]));
            stream.writeByte(Integer.parseInt(f[1]));
            stream.writeByte(a);
            stream.writeByte(b);
            for (int cell = 0; cell < a * b; cell++) {
                stream.write(new byte[] {(byte)w, (byte)h, (byte)dx, (byte)dy, 0, 0});
            }
            sheetW = Math.max(sheetW, w);
            sheetH = Math.max(sheetH, h);
        }
        entries.put(index, bytes.toByteArray());
        entries.put(Integer.parseInt(t[2]), image(new String[] {"" + sheetW, "" + sheetH, t[3]}, 0));
    }

    // ---- maps ----

    /** Record types by name, with the byte sizes of one entry's fields. */
    static final String[][] RECORDS = {
        {"trap2", "1", "22"}, {"monster", "11", "2222"}, {"trap", "14", "22"}, {"enemy", "15", "2222"},
        {"hotspot", "25", "221"}, {"crawler", "26", "22"}, {"skip27", "27", "1111"}, {"skip28", "28", "1111"},
        {"dialog", "29", "2221"}, {"enemymanager", "30", "221"}, {"projectiles", "31", "22"},
        {"pickup", "32", "221"}, {"updatable", "33", "221"}, {"itembox", "34", "221"}, {"effect", "36", "22"},
        {"spikes", "37", "222"}, {"slider", "38", "22221"}, {"walker", "40", "221"},
    };

    /**
     * u8 unused, u8 width, u8 height, u16 strip image, 3 u8 top colour, 3 u8 bottom colour, u8
     * banner numbers, u8 stage-clear number, the tiles row by row, the back and front layers and
     * the object records.
     */
    static byte[] map(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        List<String> tiles = new ArrayList<>();
        List<int[]> back = new ArrayList<>(), front = new ArrayList<>();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream recordStream = new DataOutputStream(records);
        int recordCount = 0;
        int strip = 0, clear = 0;
        int[] top = new int[3], bottom = new int[3], banner = new int[2];
        for (int i = 0; i < lines.size(); i++) {
            String[] t = lines.get(i).trim().split("\\s+");
            int[] n = new int[t.length - 1];
            for (int k = 1; k < t.length; k++) n[k - 1] = t[k].equals("|") ? -1 : Integer.parseInt(t[k]);
            switch (t[0]) {
            case "strip": strip = n[0]; break;
            case "top": top = n; break;
            case "bottom": bottom = n; break;
            case "banner": banner = n; break;
            case "clear": clear = n[0]; break;
            case "tiles":
                while (!lines.get(++i).trim().equals("end")) tiles.add(lines.get(i).trim());
                break;
            case "back": back.add(n); break;
            case "front": front.add(n); break;
            case "runner":
                // u16 base y, u8 marker count, the markers, u16 stop x
                recordStream.writeByte(51);
                recordStream.writeShort(n[0]);
                recordStream.writeByte(n.length - 2);
                for (int k = 1; k < n.length; k++) recordStream.writeShort(n[k]);
                recordCount++;
                break;
            case "boss":
                recordStream.writeByte(54);
                for (int v : n) recordStream.writeShort(v);
                recordCount++;
                break;
            case "start":
                recordStream.writeByte(254);
                recordStream.writeByte(0);
                recordStream.writeShort(n[0]);
                recordStream.writeShort(n[1]);
                recordCount++;
                break;
            default:
                record(recordStream, t[0], n);
                recordCount++;
            }
        }
        int width = tiles.get(0).length();
        stream.writeByte(0);
        stream.writeByte(width);
        stream.writeByte(tiles.size());
        stream.writeShort(strip);
        for (int v : top) stream.writeByte(v);
        for (int v : bottom) stream.writeByte(v);
        stream.writeByte(banner[0]);
        stream.writeByte(banner[1]);
        stream.writeByte(clear);
        for (String row : tiles) {
            if (row.length() != width) throw new IOException("ragged tile row: " + row);
            for (char c : row.toCharArray()) stream.writeByte(c == '.' ? 0 : c == '#' ? 15 : c == '-' ? 4 : Character.digit(c, 16));
        }
        for (List<int[]> layers : List.of(back, front)) {
            stream.writeByte(layers.size());
            for (int[] layer : layers) for (int v : layer) stream.writeShort(v);
        }
        stream.writeByte(recordCount);
        stream.write(records.toByteArray());
        return bytes.toByteArray();
    }

    /** A counted record: u8 type, u8 entry count, the entries ('|' parts) with their field sizes. */
    static void record(DataOutputStream stream, String name, int[] n) throws IOException {
        for (String[] record : RECORDS) {
            if (!record[0].equals(name)) continue;
            String sizes = record[2];
            List<Integer> values = new ArrayList<>();
            for (int v : n) if (v != -1) values.add(v);
            if (values.size() % sizes.length() != 0) throw new IOException("bad " + name + " record");
            stream.writeByte(Integer.parseInt(record[1]));
            stream.writeByte(values.size() / sizes.length());
            for (int k = 0; k < values.size(); k++) {
                if (sizes.charAt(k % sizes.length()) == '1') stream.writeByte(values.get(k));
                else stream.writeShort(values.get(k));
            }
            return;
        }
        throw new IOException("unknown record " + name);
    }
}
