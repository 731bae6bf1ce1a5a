/*
 * Generates the binary resource pack and an all-zero intro blob at build time. main loads one
 * properties file per language and collects every character the strings use into a sorted Latin-1
 * glyph set. It then fills 54 Group buffers with the per-language string groups and the shared
 * placeholder art, and pack() joins them behind a header and an offset table. Each Group appends
 * typed objects (strings, int arrays, sounds, indexed images, frame sprites, fonts) to its own
 * byte buffer and counts its top-level and pooled objects as it goes. The static glyphs string
 * must be built before sharedGroups runs, because font() reads it for the glyph count and order.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Build-time generator of the resource pack that ResourceCanvas.loadResource reads (/res.0) and of
 * the intro blob (/jd.blob). It is not part of the MIDlet: the build runs it as
 * "java PackBuilder.java SOURCE_DIR OUTPUT_DIR". The strings come from one properties file per
 * language in SOURCE_DIR; the art is flat placeholders, with the glyphs, the result digits and the
 * card marks drawn from the JVM's own sans-serif font.
 */
public class PackBuilder {
    /** The languages in the order of their group ids (en 6, 13, 14, ...; fr 26, 30, 34, ...). */
    static final String[] LANGUAGES = {"en", "fr", "es", "de", "it"};
    /** Per language: the ok, menu, resume, help, back, quit and title groups (JAMDATSolitaire2.setLanguage). */
    static final int[][] LANGUAGE_GROUPS = {
        {6, 13, 14, 17, 18, 19, 22},
        {26, 30, 34, 38, 42, 46, 50},
        {27, 31, 35, 39, 43, 47, 51},
        {28, 32, 36, 40, 44, 48, 52},
        {29, 33, 37, 41, 45, 49, 53},
    };
    /**
     * Column indexes into each LANGUAGE_GROUPS row; for example, French MENU is
     * LANGUAGE_GROUPS[1][1], which is group 30.
     */
    static final int OK = 0, MENU = 1, RESUME = 2, HELP = 3, BACK = 4, QUIT = 5, TITLE = 6;
    /**
     * The highest group id used is 53, so there are 54 slots. pack() writes this count and
     * reserves four offset bytes for each slot.
     */
    static final int GROUPS = 54;

    /** The string tables of a language file and their lengths, in the order the groups hold them. */
    static final String[][] MENU_TABLES = {{"games", "11"}, {"options", "17"}, {"scores", "7"},
        {"count.prefix", "1"}, {"count.suffix", "1"}, {"keys", "11"}};

    /**
     * Filled by main in LANGUAGES order; table() reads each language by the same index.
     */
    static Properties[] texts = new Properties[LANGUAGES.length];
    /**
     * Every character the fonts draw, sorted by code point and without duplicates. It is set once
     * in main before sharedGroups, and its order becomes the glyph order of each font.
     */
    static String glyphs;

    public static void main(String[] args) throws IOException {
        // args[0] holds the <lang>.properties files and args[1] receives res.0 and jd.blob; if
        // either argument is missing, the build fails with ArrayIndexOutOfBoundsException.
        String source = args[0];
        String output = args[1];
        // The TreeSet keeps the glyph order sorted by code point, whatever order the properties
        // files list their values in.
        TreeSet<Character> chars = new TreeSet<>();
        // Printable ASCII (32 to 126) is always present, even if no string uses it.
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        for (int i = 0; i < LANGUAGES.length; i++) {
            texts[i] = new Properties();
            try (InputStream in = new FileInputStream(source + "/" + LANGUAGES[i] + ".properties")) {
                texts[i].load(in);
            }
            for (Object value : texts[i].values()) {
                for (char c : ((String) value).toCharArray()) {
                    // '|' and newline characters in the values get no glyph.
                    if (c != '|' && c != '\n') {
                        chars.add(c);
                    }
                }
            }
        }
        StringBuilder all = new StringBuilder();
        for (char c : chars) {
            // Each glyph's character code is written as a short, but the build accepts only
            // Latin-1. Any higher character stops the build and names the character in the
            // message.
            if (c > 255) {
                throw new IllegalStateException("not Latin-1: " + c);
            }
            all.append(c);
        }
        glyphs = all.toString();

        // Creates the output directory and any missing parents. The result is not checked, so an
        // existing directory is fine.
        new java.io.File(output).mkdirs();
        Group[] groups = new Group[GROUPS];
        for (int i = 0; i < GROUPS; i++) {
            groups[i] = new Group();
        }
        // Each language writes only its own seven groups, which are disjoint from the groups
        // sharedGroups fills.
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            languageGroups(groups, lang);
        }
        sharedGroups(groups);

        // The whole pack is built in memory, so the file is written only if every group was built
        // without an exception.
        try (FileOutputStream out = new FileOutputStream(output + "/res.0")) {
            out.write(pack(groups));
        }
        try (FileOutputStream out = new FileOutputStream(output + "/jd.blob")) {
            // The intro logo: 71 + 7 + 10 + 15 rectangles of four bytes, all empty.
            out.write(new byte[412]);
        }
    }

    /**
     * A one-entry table uses the bare name as its key, and longer tables use name.0 up to
     * name.(length-1). For example, table(0, "pause", 2) reads pause.0 and pause.1 from the
     * English file. Any missing key aborts the build with the language and the key.
     */
    static String[] table(int lang, String name, int length) {
        String[] values = new String[length];
        for (int i = 0; i < length; i++) {
            String key = length == 1 ? name : name + "." + i;
            values[i] = texts[lang].getProperty(key);
            if (values[i] == null) {
                throw new IllegalStateException(LANGUAGES[lang] + ": missing " + key);
            }
        }
        return values;
    }

    /**
     * The order of the calls below fixes each object's top-level position in its group. That
     * position is what a dependent group's ref() numbers count.
     */
    static void languageGroups(Group[] groups, int lang) throws IOException {
        int[] ids = LANGUAGE_GROUPS[lang];
        Group menu = groups[ids[MENU]];
        for (String[] t : MENU_TABLES) {
            String[] values = table(lang, t[0], Integer.parseInt(t[1]));
            // The one-entry tables (count.prefix and count.suffix) become lone strings of type 35.
            // The others become string arrays of type 34.
            if (values.length == 1) {
                menu.string(values[0]);
            } else {
                menu.strings(values);
            }
        }
        groups[ids[QUIT]].strings(table(lang, "main", 10));
        Group back = groups[ids[BACK]];
        // The two pause lines go in as two separate string objects, not as one array.
        for (String line : table(lang, "pause", 2)) {
            back.string(line);
        }
        // The title group holds two lone strings, prefix then suffix.
        groups[ids[TITLE]].string(table(lang, "score.prefix", 1)[0]);
        groups[ids[TITLE]].string(table(lang, "score.suffix", 1)[0]);
        groups[ids[RESUME]].strings(table(lang, "result", 2));
        groups[ids[OK]].strings(table(lang, "about", 3));
        // The help group holds two arrays, help first and then rules.
        groups[ids[HELP]].strings(table(lang, "help", 2));
        groups[ids[HELP]].strings(table(lang, "rules", 6));
    }

    /**
     * 24-bit RGB values with no alpha bits; flat() and Color make them fully opaque.
     */
    static final int DARK = 0x0a3a20, PANEL = 0x14663a, TILE = 0x0b4d2a, WHITE = 0xffffff;
    static final int[] SIX = {0xe03030, 0xe0a020, 0x30b040, 0x3080e0, 0x9040d0, 0xe0e0e0};

    /**
     * A group's deps list group ids whose top-level objects come before its own in the pool, in
     * the order given, so ref(n) picks the n-th of them. Groups 1, 2 and 3 are fonts over the same
     * glyph set: each cell is as wide as the glyph's advance and as tall as the given line height.
     */
    static void sharedGroups(Group[] groups) throws IOException {
        // 0, 16, 20 and 25 stay empty: nothing is read from them.
        groups[1].font(new Font(Font.SANS_SERIF, Font.BOLD, 14), 18);
        groups[2].font(new Font(Font.SANS_SERIF, Font.BOLD, 11), 14);
        groups[3].font(new Font(Font.SANS_SERIF, Font.PLAIN, 13), 20);

        // Group 4 takes the menu group's six tables, then the quit group's main strings.
        Group g = groups[4];
        // Pool numbering: en menu group 13 has six top-level tables (pool 0 to 5), en quit group
        // 19 has one array (pool 6), and groups 20 and 0 add nothing. So ref(0), ref(6), then
        // ref(1) to ref(5) take the games table, the main strings and then the remaining menu
        // tables.
        g.deps = new int[] {13, 19, 20, 0};
        // A null takes a top-level slot but adds nothing to stored.
        g.nul();
        g.ref(0);
        g.ref(6);
        g.ref(1);
        g.ref(2);
        g.ref(3);
        g.ref(4);
        g.ref(5);
        // A three-element int array.
        g.ints(0x0b6623, 0x1b3f8f, 0x7a1020);
        g.nul();
        g.nul();
        // One sprite of six flat frames, each given as width, height and colour.
        g.frames(new int[][] {{194, 60, PANEL}, {194, 200, PANEL}, {194, 60, PANEL}, {194, 60, PANEL},
            {110, 22, DARK}, {110, 22, DARK}});
        g.image(flat(26, 34, TILE));
        // Two five-element int arrays, one after the other.
        g.ints(50, 50, 50, 50, 50);
        g.ints(150, 150, 150, 150, 150);
        // A 0.1 s silent clip.
        g.sound();

        // Group 5 holds one sprite of six 28x18 swatches, one for each SIX colour. Group 12
        // reaches it as pool 0 through its deps.
        int[][] swatches = new int[6][];
        for (int i = 0; i < 6; i++) {
            swatches[i] = new int[] {28, 18, SIX[i]};
        }
        groups[5].frames(swatches);

        groups[7].sprite(arrows());
        // Twenty 14x18 frames: the first ten are white, and the rest share a second colour.
        int[][] cursor = new int[20][];
        for (int i = 0; i < 20; i++) {
            cursor[i] = new int[] {14, 18, i < 10 ? WHITE : 0x3040c0};
        }
        groups[8].frames(cursor);
        groups[9].image(flat(236, 170, DARK));
        // Group 10 ends up with two sprites: a single-frame panel, then five headers.
        groups[10].frames(new int[][] {{206, 30, 0x1f7a47}});
        int[][] headers = new int[5][];
        for (int i = 0; i < 5; i++) {
            headers[i] = new int[] {200, 30, SIX[i]};
        }
        groups[10].frames(headers);
        // Group 11: two nulls, then five identical sprites of five pictures, one sprite per pass
        // of the loop.
        groups[11].nul();
        groups[11].nul();
        for (int game = 0; game < 5; game++) {
            int[][] pictures = new int[5][];
            for (int i = 0; i < 5; i++) {
                pictures[i] = new int[] {50, 40, SIX[i]};
            }
            groups[11].frames(pictures);
        }

        // Group 12 takes 16, the swatches of 5, 20, then the back and title groups.
        g = groups[12];
        // Pool numbering: group 16 is empty, the swatch sprite of group 5 is pool 0, group 20 is
        // empty, en back group 18 gives pool 1 and 2, and en title group 22 gives pool 3 and 4.
        g.deps = new int[] {16, 5, 20, 18, 22};
        g.sprite(cards());
        int[][] watermark = new int[9][];
        for (int i = 0; i < 9; i++) {
            // A colour of -1 makes flat() skip the fill, so these nine 150x14 frames are fully
            // transparent.
            watermark[i] = new int[] {150, 14, -1};
        }
        g.frames(watermark);
        g.sprite(marks());
        g.image(flat(240, 27, DARK));
        g.sprite(patterns());
        // Three three-element int arrays.
        g.ints(0x0b6623, 0x1b3f8f, 0x7a1020);
        g.ints(0x0f7a2e, 0x2450a8, 0x8e2030);
        g.ints(0x9fd5a8, 0xa8c0f0, 0xf0a8b0);
        // Three silent clips in a row.
        g.sound();
        g.sound();
        g.sound();
        // These refs skip pool 0 (the swatches) and pick the two pause strings, then the score
        // prefix and suffix.
        g.ref(1);
        g.ref(2);
        g.ref(3);
        g.ref(4);

        // A single full 240x320 image.
        groups[15].image(flat(240, 320, TILE));
        groups[15].sound();

        // Group 21 takes 16, 25 and the resume group.
        g = groups[21];
        // Groups 16 and 25 are empty, so pool 0 is the result array of en resume group 14.
        g.deps = new int[] {16, 25, 14};
        g.sprite(digits());
        // A sprite of two flat frames, 1x1 and 240x27.
        g.frames(new int[][] {{1, 1, DARK}, {240, 27, DARK}});
        int[][] banners = new int[6][];
        for (int i = 0; i < 6; i++) {
            banners[i] = new int[] {100, 20, SIX[i]};
        }
        // A sprite of six 100x20 banners, one in each SIX colour.
        g.frames(banners);
        g.sound();
        g.ref(0);

        // ref(0) here is the about array of en ok group 6. In group 24, ref(0) and ref(1) are the
        // help and rules arrays of en help group 17.
        groups[23].deps = new int[] {6};
        groups[23].ref(0);
        groups[24].deps = new int[] {17};
        groups[24].ref(0);
        groups[24].ref(1);
    }

    /** The file: header, group offsets, then each group. */
    static byte[] pack(Group[] groups) throws IOException {
        // The header is an int, an int and a short (10 bytes), plus one int offset per group. With
        // 54 groups that is 10 + 216 = 226, so the first group starts at byte 226.
        int offset = 10 + 4 * groups.length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            // Offsets are absolute positions in the file, taken before the group is written.
            offsets[i] = offset + body.size();
            Group g = groups[i];
            // DataOutputStream writes straight through to body, so body.size() is current when the
            // next iteration reads it.
            DataOutputStream out = new DataOutputStream(body);
            // Each group is laid out as an int dep count, a short per dep, an int top count, an
            // int stored count, and then the object bytes.
            out.writeInt(g.deps.length);
            for (int dep : g.deps) {
                out.writeShort(dep);
            }
            out.writeInt(g.top);
            out.writeInt(g.stored);
            out.write(g.bytes.toByteArray());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(0);
        // The second header int is the total file length, header included.
        out.writeInt(offset + body.size());
        out.writeShort(groups.length);
        for (int o : offsets) {
            out.writeInt(o);
        }
        out.write(body.toByteArray());
        return file.toByteArray();
    }

    /** One group's objects as readObject reads them, counting the ones it stores in the pool. */
    static class Group {
        /**
         * An empty deps array is written as a count of 0.
         */
        int[] deps = {};
        /**
         * Counts top-level objects, which come from begin, nul and ref. Dependent groups number
         * their pool refs by this count.
         */
        int top;
        /**
         * Counts typed objects that get a pool entry, including nested ones. For example, one
         * sprite adds 4: begin, its inner marker, the stored sheet and the sheet's palette.
         */
        int stored;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        /**
         * Object tags: 0 starts a new typed object, 1 is null, and n+2 refers to pool entry n.
         */
        void begin(int type) throws IOException {
            out.writeShort(0);
            out.writeShort(type);
            stored++;
            top++;
        }

        void nul() throws IOException {
            out.writeShort(1);
            top++;
        }

        /** A pool entry: the dependencies' top-level objects come first, in the order given. */
        void ref(int pool) throws IOException {
            // The +2 keeps refs clear of tags 0 and 1, so ref(0) writes 2.
            out.writeShort(pool + 2);
            top++;
        }

        void string(String s) throws IOException {
            // writeUTF writes modified UTF-8 behind a two-byte length, so one string can hold at
            // most 65535 encoded bytes.
            begin(35);
            out.writeUTF(s);
        }

        void strings(String[] values) throws IOException {
            // An array object: the element type (35, string), the count, then each string.
            begin(34);
            out.writeShort(35);
            out.writeShort(values.length);
            for (String s : values) {
                out.writeUTF(s);
            }
        }

        void ints(int... values) throws IOException {
            begin(34);
            // The same array layout with element type 5: each value is a big-endian four-byte int.
            out.writeShort(5);
            out.writeShort(values.length);
            for (int v : values) {
                out.writeInt(v);
            }
        }

        /** A short silent WAV: 8 kHz, 8 bits, mono. */
        void sound() throws IOException {
            // The sound object's body is an int length followed by a complete WAV file.
            begin(57);
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(wav);
            // 800 samples at 8000 Hz make 0.1 s.
            int samples = 800;
            w.writeBytes("RIFF");
            // RIFF fields are little-endian, but DataOutputStream writes big-endian, hence
            // reverseBytes. The RIFF size is 36 + 800 = 836.
            w.writeInt(Integer.reverseBytes(36 + samples));
            w.writeBytes("WAVEfmt ");
            w.writeInt(Integer.reverseBytes(16));
            // PCM format 1, then one channel.
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeShort(Short.reverseBytes((short) 1));
            // Sample rate, then byte rate (8000 samples x 1 channel x 1 byte = 8000).
            w.writeInt(Integer.reverseBytes(8000));
            w.writeInt(Integer.reverseBytes(8000));
            // Block align 1 byte, then 8 bits per sample.
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeShort(Short.reverseBytes((short) 8));
            w.writeBytes("data");
            w.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) {
                // In unsigned 8-bit PCM, 128 is the zero line, so every sample is silent.
                w.writeByte(128);
            }
            out.writeInt(wav.size());
            out.write(wav.toByteArray());
        }

        void image(BufferedImage image) throws IOException {
            begin(21);
            writeImage(image);
        }

        /** An image inside another object, stored with its type but not top-level. */
        void storedImage(BufferedImage image) throws IOException {
            // Counted in stored but not in top, because the object sits inside a sprite or a font.
            out.writeShort(0);
            out.writeShort(21);
            stored++;
            writeImage(image);
        }

        /** The image body: IHDR, tRNS and IDAT pieces, then the palette stored of known type 33. */
        void writeImage(BufferedImage image) throws IOException {
            // Each pixel becomes an 8-bit palette index in the order PNG scanlines use.
            int w = image.getWidth();
            int h = image.getHeight();
            List<Integer> palette = new ArrayList<>();
            Map<Integer, Integer> index = new LinkedHashMap<>();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                // Each scanline starts with filter byte 0 (no filter), as PNG requires.
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    int argb = image.getRGB(x, y);
                    // Alpha is reduced to two levels: below 128 becomes 0 (all such pixels share
                    // one entry), and anything else becomes fully opaque.
                    if ((argb >>> 24) < 128) {
                        argb = 0;
                    } else {
                        argb |= 0xff000000;
                    }
                    // Indexes are assigned in first-seen order. For example, flat(26, 34, TILE)
                    // gives a one-entry palette, with index 0 for every pixel.
                    Integer i = index.get(argb);
                    if (i == null) {
                        i = palette.size();
                        index.put(argb, i);
                        palette.add(argb);
                    }
                    raw.write(i);
                }
            }
            // The limit is checked only after the scan, once the palette size is known.
            if (palette.size() > 256) {
                throw new IllegalStateException("more than 256 colours");
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            // DeflaterOutputStream writes a zlib stream, the format PNG expects in IDAT. Closing
            // it finishes the stream before idat is read.
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
                z.write(raw.toByteArray());
            }
            byte[] alpha = new byte[palette.size()];
            byte[] rgb = new byte[palette.size() * 3];
            for (int i = 0; i < palette.size(); i++) {
                int c = palette.get(i);
                // Given the reduction above, each alpha entry is either 0 or 255.
                alpha[i] = (byte) (c >>> 24);
                rgb[3 * i] = (byte) (c >> 16);
                rgb[3 * i + 1] = (byte) (c >> 8);
                rgb[3 * i + 2] = (byte) c;
            }
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            // Bit depth 8 and colour type 3 (indexed), then default compression and filter, and no
            // interlace.
            d.write(new byte[] {8, 3, 0, 0, 0});

            // IHDR is 13 bytes of data plus a 4-byte CRC, which gives 17. Then come the tRNS data
            // and its CRC, and the IDAT length int, data and CRC. For a one-colour image this is
            // 17 + 4 + idat + 4 + 1 + 4 = 30 + idat.
            int dataLength = 17 + 4 + idat.size() + 4 + alpha.length + 4;
            out.writeInt(dataLength);
            // The palette count and the alpha count are always equal here.
            out.writeShort(palette.size());
            out.writeShort(alpha.length);
            out.writeBoolean(false);
            chunkBody("IHDR", ihdr.toByteArray());
            chunkBody("tRNS", alpha);
            // Only IDAT's length is written here: IHDR's size is fixed, and the tRNS length equals
            // the alpha count written above.
            out.writeInt(idat.size());
            chunkBody("IDAT", idat.toByteArray());
            // The palette follows as its own pooled object: tag 0, no type short, then the entry
            // count and the PLTE data with its CRC.
            out.writeShort(0);
            stored++;
            out.writeShort(palette.size());
            chunkBody("PLTE", rgb);
        }

        /** A chunk's data and its CRC; the loader writes the length and the name itself. */
        void chunkBody(String name, byte[] data) throws IOException {
            // As in PNG, the CRC covers the chunk name followed by the data.
            CRC32 crc = new CRC32();
            crc.update(name.getBytes("ISO-8859-1"));
            crc.update(data);
            out.write(data);
            // The cast keeps all 32 bits of the unsigned CRC value.
            out.writeInt((int) crc.getValue());
        }

        /** The frame table: atlas x, y, width, height, then offsets x, y and two unused columns. */
        void frameTable(int[][] rects) throws IOException {
            // The count is followed by a zero short. Each row has eight shorts, and the offsets
            // and the unused columns are all written as 0.
            out.writeShort(rects.length);
            out.writeShort(0);
            for (int[] r : rects) {
                out.writeShort(r[0]);
                out.writeShort(r[1]);
                out.writeShort(r[2]);
                out.writeShort(r[3]);
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(0);
            }
        }

        /** A frame sprite from frames laid side by side on one sheet. */
        void sprite(BufferedImage[] frames) throws IOException {
            // Frames are laid left to right and top-aligned. The sheet is as tall as the tallest
            // frame and never less than 1. An empty frame array leaves width 0, which
            // BufferedImage rejects.
            begin(37);
            int[][] rects = new int[frames.length][];
            int width = 0;
            int height = 1;
            for (int i = 0; i < frames.length; i++) {
                // For two 28-wide frames, the rects start at x = 0 and x = 28.
                rects[i] = new int[] {width, 0, frames[i].getWidth(), frames[i].getHeight()};
                width += frames[i].getWidth();
                height = Math.max(height, frames[i].getHeight());
            }
            BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            for (int i = 0; i < frames.length; i++) {
                // Shorter frames leave the sheet transparent below them.
                g.drawImage(frames[i], rects[i][0], 0, null);
            }
            g.dispose();
            // A nested tag 0 (counted in stored) comes before the frame table. The sheet follows
            // as a stored image.
            out.writeShort(0);
            stored++;
            frameTable(rects);
            storedImage(sheet);
        }

        /** A frame sprite of flat frames: width, height and colour each (-1 is transparent). */
        void frames(int[][] frames) throws IOException {
            // Converts each width, height and colour triple into a flat image, then writes them
            // all as one sprite.
            BufferedImage[] images = new BufferedImage[frames.length];
            for (int i = 0; i < frames.length; i++) {
                images[i] = flat(frames[i][0], frames[i][1], frames[i][2]);
            }
            sprite(images);
        }

        /** A font: glyph rows (char, advance, overlap), one frame per glyph, and the glyph sheet. */
        void font(Font font, int lineHeight) throws IOException {
            // Every glyph gets a cell as wide as its advance and lineHeight tall, with cells laid
            // left to right in glyphs order.
            begin(36);
            FontMetrics metrics = metrics(font);
            int n = glyphs.length();
            int[][] rects = new int[n][];
            int x = 0;
            for (int i = 0; i < n; i++) {
                // The minimum of 1 gives zero-width characters a cell of their own.
                int advance = Math.max(1, metrics.charWidth(glyphs.charAt(i)));
                rects[i] = new int[] {x, 0, advance, lineHeight};
                x += advance;
            }
            BufferedImage sheet = new BufferedImage(x, lineHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            g.setFont(font);
            g.setColor(new Color(WHITE));
            // The ascent is capped so the descent still fits in the line. Then half the difference
            // between the line height and the font height is added, which is negative when the
            // font is taller than the line.
            int baseline = Math.min(metrics.getAscent(), lineHeight - metrics.getDescent()) + (lineHeight - metrics.getHeight()) / 2;
            for (int i = 0; i < n; i++) {
                g.drawString(String.valueOf(glyphs.charAt(i)), rects[i][0], baseline);
            }
            g.dispose();
            out.writeShort(0);
            stored++;
            // Font header: line height, ascent, glyph count and a zero byte. Then each glyph row
            // gives the character, its advance and a zero.
            out.writeShort(lineHeight);
            out.writeShort(metrics.getAscent());
            out.writeShort(n);
            out.writeByte(0);
            for (int i = 0; i < n; i++) {
                out.writeShort(glyphs.charAt(i));
                out.writeShort(rects[i][2]);
                out.writeShort(0);
            }
            frameTable(rects);
            storedImage(sheet);
        }
    }

    /**
     * Metrics come from a 1x1 scratch graphics, which is disposed before they are returned.
     */
    static FontMetrics metrics(Font font) {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = g.getFontMetrics(font);
        g.dispose();
        return metrics;
    }

    /**
     * A negative colour skips the fill and leaves the ARGB image fully transparent. Other values
     * are filled opaque.
     */
    static BufferedImage flat(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (rgb >= 0) {
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, w, h);
            g.dispose();
        }
        return image;
    }

    /** Text in one colour on a transparent frame. */
    static BufferedImage text(String s, int w, int h, int rgb, Font font) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setColor(new Color(rgb));
        FontMetrics m = g.getFontMetrics();
        g.drawString(s, (w - m.stringWidth(s)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
        g.dispose();
        return image;
    }

    /** Arrows: left and right moving, then left and right still. */
    static BufferedImage[] arrows() {
        // Each frame is an 8x11 triangle. Even frames have the tip at x 0 (left) and odd frames at
        // x 8 (right). Frames 0 and 1 use one colour, and frames 2 and 3 another.
        BufferedImage[] frames = new BufferedImage[4];
        for (int i = 0; i < 4; i++) {
            frames[i] = new BufferedImage(8, 11, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = frames[i].createGraphics();
            g.setColor(new Color(i < 2 ? 0xffd040 : 0x90a090));
            g.fillPolygon(i % 2 == 0 ? new Polygon(new int[] {8, 0, 8}, new int[] {0, 5, 11}, 3)
                    : new Polygon(new int[] {0, 8, 0}, new int[] {0, 5, 11}, 3));
            g.dispose();
        }
        return frames;
    }

    /**
     * Cards: 0/1 dimmed backs, 2/3 backs, 4 highlighted back, 5/6 turning backs, 7 turning face,
     * 8 cursor, 9 carry mark, 10 dimmed face, 11 face, 12 highlighted face.
     */
    static BufferedImage[] cards() {
        // Frames 8 and 9 are small (10x8) with no border. The rest are 29x37, and drawRect(0, 0,
        // 28, 36) outlines exactly their edge pixels.
        int[] colours = {0x202868, 0x681818, 0x3040c0, 0xc03030, 0x6080ff, 0x5060d0, 0xd05050, 0xdddddd,
            0xffd040, 0xffd040, 0xb0b0b0, 0xffffff, 0xffffa0};
        BufferedImage[] frames = new BufferedImage[13];
        for (int i = 0; i < 13; i++) {
            boolean small = i == 8 || i == 9;
            frames[i] = flat(small ? 10 : 29, small ? 8 : 37, colours[i]);
            if (!small) {
                Graphics2D g = frames[i].createGraphics();
                g.setColor(new Color(0x404040));
                g.drawRect(0, 0, 28, 36);
                g.dispose();
            }
        }
        return frames;
    }

    /** Ranks A to K in black, then in red, then club, spade, heart and diamond. */
    static BufferedImage[] marks() {
        // i % 13 picks the rank. Frames 0 to 12 are black and 13 to 25 red.
        String[] ranks = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        BufferedImage[] frames = new BufferedImage[30];
        for (int i = 0; i < 26; i++) {
            frames[i] = text(ranks[i % 13], 12, 13, i < 13 ? 0x000000 : 0xd00000, font);
        }
        // The suits are drawn straight into images, so they never pass through the Latin-1 glyph
        // check. The first two are black and the last two red.
        String suits = "\u2663\u2660\u2665\u2666";
        for (int i = 0; i < 4; i++) {
            frames[26 + i] = text(suits.substring(i, i + 1), 12, 13, i < 2 ? 0x000000 : 0xd00000, font);
        }
        return frames;
    }

    /** The board's pattern marks: a checker of each pattern's colour, transparent between. */
    static BufferedImage[] patterns() {
        BufferedImage[] frames = new BufferedImage[6];
        for (int i = 0; i < 6; i++) {
            frames[i] = new BufferedImage(84, 30, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < 84; x++) {
                    // A checker of 3x3 cells: pixel (0,0) is set, (3,0) is clear and (3,3) is set.
                    if ((x / 3 + y / 3) % 2 == 0) {
                        // setRGB takes ARGB, so the alpha byte is ORed in to make the cell opaque.
                        frames[i].setRGB(x, y, 0xff000000 | SIX[i]);
                    }
                }
            }
        }
        return frames;
    }

    /** The result digits 0 to 9, the score sign and ':'. */
    static BufferedImage[] digits() {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 13);
        BufferedImage[] frames = new BufferedImage[12];
        for (int i = 0; i < 12; i++) {
            // Frames 0 to 9 are the digits, frame 10 is "$" and frame 11 is ":", all white on 9x14
            // transparent frames.
            frames[i] = text(i < 10 ? String.valueOf(i) : i == 10 ? "$" : ":", 9, 14, WHITE, font);
        }
        return frames;
    }
}
