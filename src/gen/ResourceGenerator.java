/*
 * Turns plain-text descriptions into binary resource files, each named by the decimal file number
 * held in a resource id. main sets the shared source and output folders and then runs four stages
 * in a fixed order: resources, string tables, layouts and levels. Each stage reads its text,
 * builds byte records in memory with ByteArrayOutputStream, and writes them out. Resources go
 * through writeSized, which demands the exact size the id gives; packs and string tables are only
 * capped at that size. Names from kind lines of levels.txt go into the shared NAMES map that
 * number() consults, so they resolve only in lines read after them.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource files into the jar's root from the plain-text
 * sources in src/main/res (the build runs it at generate-resources):
 * resources.txt (images, sprites, fonts, palettes, sounds), layouts.txt (the
 * screen layouts of pack /16), levels.txt (the level packs /75../145) and
 * strings/*.txt (the string tables /289../293).
 *
 * <p>A resource id holds the file name in its low 12 bits and the size the
 * game reads in the rest; each file is made exactly that size. Art is a
 * placeholder: each image a flat one-colour rectangle; only the two fonts get
 * glyphs, drawn from a standard font. Sounds are silent WAV clips.
 *
 * <p>Usage: java ResourceGenerator.java &lt;source folder&gt; &lt;output folder&gt;
 */
public class ResourceGenerator {

    /**
     * Set once by main before any stage runs, so no other method may be called first; every reader
     * resolves against source and write() against output.
     */
    private static Path source;
    private static Path output;

    /** Level object and layout resource names. */
    private static final Map<String, Integer> NAMES = new HashMap<>();

    /**
     * Expects two arguments, the source folder and then the output folder, and creates the output
     * folder if it is missing. Only levels() fills NAMES, and it runs last, so names given by kind
     * lines resolve in none of the earlier stages.
     */
    public static void main(String[] args) throws IOException {
        source = Paths.get(args[0]);
        output = Paths.get(args[1]);
        Files.createDirectories(output);
        resources();
        strings();
        layouts();
        levels();
    }

    // ===== Files =====

    private static int fileOf(int id) {
        // The low 12 bits give the file number, 0 to 4095; for example, id 0x00064005 names file
        // 5.
        return id & 0xFFF;
    }

    private static int sizeOf(int id) {
        // The unsigned shift leaves the upper 20 bits as the size and never yields a negative
        // value, so id 0x00064005 asks for 0x64 = 100 bytes.
        return id >>> 12;
    }

    private static void write(int file, byte[] data) throws IOException {
        // The file is named by the decimal number alone, with no extension, and replaces any
        // existing file of that name.
        Files.write(output.resolve(Integer.toString(file)), data);
    }

    /** Writes the resource {@code id}, checking that it is exactly the size the id gives. */
    private static void writeSized(int id, byte[] data) throws IOException {
        // The size must match exactly, so a builder whose content comes out smaller must pad it
        // before this call, as image() and sprite() do.
        if (data.length != sizeOf(id)) {
            throw new IOException("resource /" + fileOf(id) + " is " + data.length + " bytes, its id says " + sizeOf(id));
        }
        write(fileOf(id), data);
    }

    /** A pack: a count, the offsets of its parts and the parts; at most {@code size} bytes. */
    private static void writePack(int file, int size, List<byte[]> parts) throws IOException {
        // The header is a 16-bit count followed by count + 1 16-bit offsets, each measured from
        // the start of the pack. For parts of 10, 20 and 5 bytes, the first part starts at 2 + 2 *
        // 4 = 10.
        int offset = 2 + 2 * (parts.size() + 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(parts.size() >> 8);
        out.write(parts.size());
        // The loop runs one step past the last part so that the final offset marks the end of the
        // data; the example gives offsets 10, 20, 40 and 45. Offsets are written as 16 bits, so
        // they hold only while a pack stays under 65536 bytes.
        for (int i = 0; i <= parts.size(); i++) {
            out.write(offset >> 8);
            out.write(offset);
            if (i < parts.size()) {
                offset += parts.get(i).length;
            }
        }
        for (byte[] part : parts) {
            out.write(part);
        }
        // Unlike writeSized, this accepts a pack smaller than its size and rejects only a larger
        // one.
        if (out.size() > size) {
            throw new IOException("pack /" + file + " is " + out.size() + " bytes, more than " + size);
        }
        write(file, out.toByteArray());
    }

    /**
     * Everything from a '#' to the end of a line is dropped, so no value can contain '#'. Blank
     * lines are skipped, and the rest is split on runs of whitespace into tokens, the keyword
     * first.
     */
    private static List<String[]> lines(String name) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(source.resolve(name), StandardCharsets.UTF_8)) {
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            if (!line.trim().isEmpty()) {
                result.add(line.trim().split("\\s+"));
            }
        }
        return result;
    }

    private static int number(String text) {
        // A name registered by a kind line wins over numeric parsing, so a registered name never
        // reaches parseInt.
        if (NAMES.containsKey(text)) {
            return NAMES.get(text);
        }
        // Hex goes through Long so that values with the top bit set still fit; 0xFFFFFFFF parses
        // and casts to -1 with its bits kept. Decimal text goes through Integer.parseInt, which
        // throws on anything else.
        return text.startsWith("0x") ? (int) Long.parseLong(text.substring(2), 16) : Integer.parseInt(text);
    }

    /**
     * Takes a comma-separated list of hex RGB values without a 0x prefix, such as "000000,ffffff",
     * and parses each to an int.
     */
    private static int[] colours(String list) {
        String[] parts = list.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i], 16);
        }
        return result;
    }

    // ===== PNG =====

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        // Follows the PNG chunk layout: a big-endian data length, the four-character type, the
        // data, then a CRC-32 computed over type and data but not over the length. A chunk
        // therefore takes 12 bytes more than its data, which is the count that image() and
        // sprite() use when padding.
        byte[] head = type.getBytes(StandardCharsets.ISO_8859_1);
        int32(out, data.length);
        out.write(head, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    /**
     * Writes 32 bits big-endian; ByteArrayOutputStream.write keeps only the low eight bits of each
     * shifted value.
     */
    private static void int32(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * Produces thirteen data bytes: width, height, bit depth and colour type, then the
     * compression, filter and interlace methods, all 0. With chunk overhead the IHDR chunk is 25
     * bytes.
     */
    private static byte[] ihdr(int width, int height, int depth) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int32(data, width);
        int32(data, height);
        data.write(depth);
        data.write(3); // indexed colour
        data.write(0);
        data.write(0);
        data.write(0);
        return data.toByteArray();
    }

    private static byte[] plte(int[] palette) {
        // Writes three bytes per entry, red, green and blue, taken from bits 16-23, 8-15 and 0-7
        // of each int; any higher bits are ignored.
        byte[] data = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            data[i * 3] = (byte) (palette[i] >> 16);
            data[i * 3 + 1] = (byte) (palette[i] >> 8);
            data[i * 3 + 2] = (byte) palette[i];
        }
        return data;
    }

    /** The zlib stream of an indexed image, {@code pixels} one palette index a pixel. */
    private static byte[] idat(int width, int height, int depth, byte[] pixels) {
        // Row bytes round the bit count up: width 5 at depth 2 is 10 bits, so 2 bytes. Each row in
        // raw also gets one leading byte, left at 0, which is PNG filter type None.
        int rowBytes = (width * depth + 7) / 8;
        byte[] raw = new byte[(rowBytes + 1) * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int bit = x * depth;
                // Packs pixels from the high bit down. At depth 2, x = 5 starts at bit 10, so it
                // lands in the row's second data byte shifted left by 8 - 2 - 2 = 4. Each index
                // must fit the depth, or it spills into the neighbouring pixel.
                raw[y * (rowBytes + 1) + 1 + bit / 8] |= pixels[y * width + x] << (8 - depth - bit % 8);
            }
        }
        // Compresses in a single deflate call and then trims the buffer to the length produced;
        // end() frees the deflater's native resources.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    /**
     * Picks the smallest PNG palette depth among 1, 2 and 4 that holds the colour count. Two
     * colours give 1 bit, three or four give 2, and anything above gives 4, so palettes over 16
     * entries are not covered.
     */
    private static int depthFor(int colours) {
        return colours <= 2 ? 1 : colours <= 4 ? 2 : 4;
    }

    /** A flat one-colour PNG image padded to exactly the size of its id. */
    private static void image(int id, int width, int height, int colour) throws IOException {
        // Every pixel is index 0 of a one-entry palette at depth 1, so the whole image takes the
        // given colour.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
        chunk(out, "IHDR", ihdr(width, height, 1));
        chunk(out, "PLTE", plte(new int[] { colour }));
        chunk(out, "IDAT", idat(width, height, 1, new byte[width * height]));
        // Computes the room left after the chunks so far and two more 12-byte chunk overheads, one
        // for paDd and one for IEND. PNG decoders skip an unknown chunk whose type starts with a
        // lowercase letter. If padding is negative, no paDd is written and writeSized throws,
        // except at exactly -12, where the image already fits without it.
        int padding = sizeOf(id) - out.size() - 12 - 12;
        if (padding >= 0) {
            chunk(out, "paDd", new byte[padding]);
        }
        chunk(out, "IEND", new byte[0]);
        writeSized(id, out.toByteArray());
    }

    /** One frame of a sprite: its size, origin and pixels. */
    private static final class Frame {
        /**
         * Sizes are in pixels, and pixels hold one palette index per pixel, row by row. originX
         * and originY are written only when a sprite has origins on. A width of 0 marks a frame
         * with no image.
         */
        int width, height, originX, originY;
        byte[] pixels;
        /**
         * Frames with equal keys share one compressed image in sprite(), so the key must change
         * whenever the pixels do.
         */
        String key;
    }

    /**
     * A sprite: a PNG chunk stream with an mANM chunk that lists its
     * sequences and frames, one IDAT a distinct frame image; padded to
     * exactly the size of its id inside the mANM chunk.
     */
    private static byte[] sprite(int id, int[] palette, boolean transparent, List<List<Frame>> sequences,
            int[] fps, boolean origins) throws IOException {
        // Frames of all sequences are flattened in order, so a frame's global index is its
        // sequence's start plus its position within that sequence.
        int count = sequences.size();
        List<Frame> frames = new ArrayList<>();
        for (List<Frame> sequence : sequences) {
            frames.addAll(sequence);
        }
        Map<String, Integer> images = new LinkedHashMap<>();
        List<byte[]> idats = new ArrayList<>();
        int[] imageOf = new int[frames.size()];
        int depth = depthFor(palette.length);
        Frame first = null;
        // Zero-width frames get no image and keep image number 0 in imageOf. The first frame with
        // a width sets the size written to IHDR and to the mANM header.
        for (int i = 0; i < frames.size(); i++) {
            Frame frame = frames.get(i);
            if (frame.width == 0) {
                continue;
            }
            if (first == null) {
                first = frame;
            }
            // The first appearance of a key assigns the next image number and compresses its
            // pixels. A later frame with the same key reuses that number, so the IDAT chunks
            // follow order of first use.
            Integer image = images.get(frame.key);
            if (image == null) {
                image = images.size();
                images.put(frame.key, image);
                idats.add(idat(frame.width, frame.height, depth, frame.pixels));
            }
            imageOf[i] = image;
        }
        ByteArrayOutputStream anim = new ByteArrayOutputStream();
        // The mANM header holds a 0 byte, the first frame's width and height as single bytes (only
        // their low eight bits survive), the sequence count, the origins flag and three zero
        // bytes, eight bytes in all.
        anim.write(0);
        anim.write(first.width);
        anim.write(first.height);
        anim.write(count);
        anim.write(origins ? 1 : 0);
        anim.write(0);
        anim.write(0);
        anim.write(0);
        // After the header come, in order: each sequence's frame count as one byte, each
        // sequence's rate as one byte, and each sequence's 16-bit start in the flat frame list.
        // Then each frame's 16-bit image number, all frame widths and all frame heights. With
        // origins on, one x-origin byte per frame follows, then one y-origin byte per frame.
        for (List<Frame> sequence : sequences) {
            anim.write(sequence.size());
        }
        for (int i = 0; i < count; i++) {
            anim.write(fps[i]);
        }
        // Starts accumulate sequence sizes: sequences of 3, 1 and 2 frames start at 0, 3 and 4.
        int start = 0;
        for (List<Frame> sequence : sequences) {
            anim.write(start >> 8);
            anim.write(start);
            start += sequence.size();
        }
        for (int i = 0; i < frames.size(); i++) {
            anim.write(imageOf[i] >> 8);
            anim.write(imageOf[i]);
        }
        for (Frame frame : frames) {
            anim.write(frame.width >> 8);
            anim.write(frame.width);
        }
        for (Frame frame : frames) {
            anim.write(frame.height >> 8);
            anim.write(frame.height);
        }
        if (origins) {
            for (Frame frame : frames) {
                anim.write(frame.originX);
            }
            for (Frame frame : frames) {
                anim.write(frame.originY);
            }
        }
        // The remaining chunks are built first so that their total size is known before the
        // padding is fixed.
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        chunk(tail, "PLTE", plte(palette));
        // The one-byte tRNS chunk makes palette entry 0 fully transparent and leaves the other
        // entries opaque.
        if (transparent) {
            chunk(tail, "tRNS", new byte[] { 0 });
        }
        for (byte[] data : idats) {
            chunk(tail, "IDAT", data);
        }
        chunk(tail, "IEND", new byte[0]);
        int size = sizeOf(id);
        // The fixed parts are the 8-byte signature, the 25-byte IHDR chunk and the 12 bytes that
        // wrap mANM. Whatever is left of the id's size is appended as zeros at the end of mANM.
        // The error reports size - padding, the number of bytes actually needed.
        int padding = size - (8 + 25 + 12 + anim.size() + tail.size());
        if (padding < 0) {
            throw new IOException("sprite /" + fileOf(id) + " needs " + (size - padding) + " bytes, its id says " + size);
        }
        anim.write(new byte[padding], 0, padding);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
        // IHDR carries the depth derived from the whole palette, the same depth every IDAT was
        // compressed with.
        chunk(out, "IHDR", ihdr(first.width, first.height, depth));
        chunk(out, "mANM", anim.toByteArray());
        tail.writeTo(out);
        return out.toByteArray();
    }

    /**
     * Every pixel takes the given palette index. Centred frames put the origin at the middle,
     * rounding down, so a 7 x 5 frame gets origin 3, 2; corner frames keep 0, 0.
     */
    private static Frame flatFrame(int width, int height, int colour, boolean centred) {
        Frame frame = new Frame();
        frame.width = width;
        frame.height = height;
        if (centred) {
            frame.originX = width / 2;
            frame.originY = height / 2;
        }
        frame.pixels = new byte[width * height];
        java.util.Arrays.fill(frame.pixels, (byte) colour);
        // The key holds only size and colour, so two flat frames that agree on all three share one
        // image.
        frame.key = width + "x" + height + ":" + colour;
        return frame;
    }

    // ===== resources.txt =====

    private static void resources() throws IOException {
        // Lines are handled in file order. Palette lines fill the map that a later palettes line
        // reads, so each palette must come before the pack that uses it.
        List<String[]> lines = lines("resources.txt");
        TreeMap<Integer, byte[]> palettes = new TreeMap<>();
        // An index loop is used instead of for-each because a sprite line consumes the seq lines
        // after it by advancing n.
        for (int n = 0; n < lines.size(); n++) {
            String[] line = lines.get(n);
            switch (line[0]) {
                case "image":
                    // Line format: image <id> <width> <height> <colour>, with the colour in hex
                    // without 0x.
                    image(number(line[1]), number(line[2]), number(line[3]), Integer.parseInt(line[4], 16));
                    break;
                case "font":
                    // Line format: font <id> <family> <plain|bold> <pixel size> <palette>; any
                    // style other than bold is treated as plain.
                    font(number(line[1]), line[2], line[3], number(line[4]), colours(line[5]));
                    break;
                case "sprite": {
                    // sprite <id> <centre|corner> <palette>, then one "seq <fps> <w>x<h>:<colour>..." line a sequence
                    int id = number(line[1]);
                    boolean centred = line[2].equals("centre");
                    int[] palette = colours(line[3]);
                    List<List<Frame>> sequences = new ArrayList<>();
                    List<Integer> fps = new ArrayList<>();
                    // Collects seq lines until a line with another keyword or the end of the file.
                    // A sprite needs at least one sized frame, because that frame gives the sprite
                    // its width and height.
                    while (n + 1 < lines.size() && lines.get(n + 1)[0].equals("seq")) {
                        String[] seq = lines.get(++n);
                        List<Frame> frames = new ArrayList<>();
                        for (int f = 2; f < seq.length; f++) {
                            // Splitting on x or colon turns "16x8:2" into width 16, height 8 and
                            // palette index 2. Token 1 of the seq line is its rate, so frames
                            // start at token 2.
                            String[] spec = seq[f].split("[x:]");
                            frames.add(flatFrame(Integer.parseInt(spec[0]), Integer.parseInt(spec[1]),
                                    Integer.parseInt(spec[2]), centred));
                        }
                        fps.add(Integer.parseInt(seq[1]));
                        sequences.add(frames);
                    }
                    int[] rates = new int[fps.size()];
                    for (int i = 0; i < rates.length; i++) {
                        rates[i] = fps.get(i);
                    }
                    // Sprites built here are opaque, with no tRNS chunk, and carry origins only
                    // when centred.
                    writeSized(id, sprite(id, palette, false, sequences, rates, centred));
                    break;
                }
                case "palette":
                    // palette <sub> <16 colours>: a PLTE chunk of pack /155
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole chunk, with length, type and CRC, becomes the pack part, not just
                    // the colour bytes.
                    chunk(out, "PLTE", plte(colours(line[2])));
                    palettes.put(number(line[1]), out.toByteArray());
                    break;
                case "palettes": {
                    // palettes <pack id> <count>: writes the pack, unlisted subs repeat the first palette
                    List<byte[]> parts = new ArrayList<>();
                    // Builds parts 0 to count - 1 in order. A sub with no palette line takes the
                    // palette with the lowest sub number, so at least one palette line must come
                    // before this line.
                    for (int i = 0; i < number(line[2]); i++) {
                        parts.add(palettes.containsKey(i) ? palettes.get(i) : palettes.firstEntry().getValue());
                    }
                    writePack(fileOf(number(line[1])), sizeOf(number(line[1])), parts);
                    break;
                }
                case "sounds": {
                    // sounds <pack id> <milliseconds of each clip...>: silent 8 kHz WAV clips
                    List<byte[]> parts = new ArrayList<>();
                    for (int i = 2; i < line.length; i++) {
                        // At 8 kHz there are eight samples per millisecond. A 250 ms clip has 2000
                        // samples and, with the 44-byte header, takes 2044 bytes.
                        parts.add(wav(number(line[i]) * 8));
                    }
                    writePack(fileOf(number(line[1])), sizeOf(number(line[1])), parts);
                    break;
                }
                default:
                    throw new IOException("resources.txt: unknown line " + String.join(" ", line));
            }
        }
    }

    /**
     * Writes the 44-byte RIFF header for mono 8-bit PCM, little-endian throughout. The RIFF size
     * counts everything after its own field: 36 header bytes plus the samples.
     */
    private static byte[] wav(int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        int32le(out, 36 + samples);
        out.write("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1), 0, 8);
        int32le(out, 16);
        // Format 1 (PCM) and one channel follow, each as 16 bits little-endian. Next come the
        // sample rate and byte rate, equal because each sample is one byte, then block align 1 and
        // 8 bits per sample.
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        int32le(out, 8000);
        int32le(out, 8000);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        out.write("data".getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        int32le(out, samples);
        for (int i = 0; i < samples; i++) {
            // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
            out.write(0x80);
        }
        return out.toByteArray();
    }

    private static void int32le(ByteArrayOutputStream out, int value) {
        // Writes the low byte first, the reverse of int32.
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    /**
     * A bitmap font drawn from a standard font: sequences 0-9 hold the digits
     * '0'-'9' (so that the HUD can show a digit as a sequence), sequence 9+k
     * the character codes 32k to 32k+31; a character without a glyph is a
     * frame of width 0. Indexed, 16 colours: 0 transparent, 1 the text.
     */
    private static void font(int id, String family, String style, int pixels, int[] palette) throws IOException {
        // The pixel size is passed straight through as the AWT font's point size, with no
        // conversion.
        int styles = style.equals("bold") ? Font.BOLD : Font.PLAIN;
        Font awtFont = new Font(family, styles, pixels);
        // The one-pixel image exists only to supply a Graphics2D for metrics. Height is ascent
        // plus descent, with leading left out, and every glyph is this tall.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scratch.createGraphics();
        g.setFont(awtFont);
        FontMetrics metrics = g.getFontMetrics();
        int ascent = metrics.getAscent();
        int height = ascent + metrics.getDescent();
        g.dispose();
        String used = usedCharacters();
        List<List<Frame>> sequences = new ArrayList<>();
        // The first pass finds the widest digit ink. The second pass redraws each digit centred in
        // that width, so all digits come out equally wide.
        int digitWidth = 0;
        for (int d = 0; d < 10; d++) {
            digitWidth = Math.max(digitWidth, glyph(awtFont, (char) ('0' + d), ascent, height, 0).width);
        }
        for (int d = 0; d < 10; d++) {
            List<Frame> digit = new ArrayList<>();
            digit.add(glyph(awtFont, (char) ('0' + d), ascent, height, digitWidth));
            sequences.add(digit);
        }
        // Blocks 1 to 7 cover codes 32 to 255 as sequences 10 to 16, with 32 frames each before
        // trimming. Block 0, the codes below 32, has no sequence.
        for (int block = 1; block < 8; block++) {
            List<Frame> frames = new ArrayList<>();
            for (int c = block * 32; c < block * 32 + 32; c++) {
                // Printable ASCII other than the digits, which have their own sequences, is always
                // drawn. Codes 127 to 159 never are, and 160 to 255 only when some string file
                // contains them. Every other code gets an empty zero-width frame, so frame
                // positions stay aligned with codes.
                boolean wanted = c < 127 && !(c >= '0' && c <= '9') || c >= 160 && used.indexOf(c) >= 0;
                frames.add(wanted ? glyph(awtFont, (char) c, ascent, height, 0) : new Frame());
            }
            // Trailing empty frames are dropped, keeping at least one, so each sequence is only as
            // long as its last glyph needs.
            while (frames.size() > 1 && frames.get(frames.size() - 1).width == 0) {
                frames.remove(frames.size() - 1);
            }
            sequences.add(frames);
        }
        // Rates are all zero for font sequences.
        int[] fps = new int[sequences.size()];
        int[] sixteen = new int[16];
        // The palette is widened to 16 entries, the unused ones 0, which matches depth 4. A
        // palette of more than 16 colours makes arraycopy throw.
        System.arraycopy(palette, 0, sixteen, 0, palette.length);
        writeSized(id, sprite(id, sixteen, true, sequences, fps, false));
    }

    /** The glyph of {@code c}, as wide as its ink or, centred, {@code width} pixels wide (the digits). */
    private static Frame glyph(Font font, char c, int ascent, int height, int width) {
        Frame frame = new Frame();
        // The canvas is twice the line height wide, with the pen at x = 1 and the baseline at the
        // ascent; any ink beyond the canvas is lost.
        BufferedImage image = new BufferedImage(height * 2, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.drawString(String.valueOf(c), 1, ascent);
        g.dispose();
        int left = image.getWidth();
        int right = -1;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < height; y++) {
                // A pixel counts as ink when its alpha is above 127; with antialiasing off, glyph
                // edges are hard.
                if ((image.getRGB(x, y) >>> 24) > 127) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        if (right < 0) {
            // a blank glyph (space) keeps a quarter of the height as its width
            left = 0;
            // A blank glyph gets width height / 4, so a 16-pixel line gives a 4-pixel space.
            right = height / 4 - 1;
        }
        if (width > 0) {
            // Centring spreads the spare columns on both sides. Ink in columns 3 to 7 (5 wide) in
            // a width of 9 moves left by (9 - 5) / 2 = 2, to column 1, and right becomes 9. left
            // can drop below 0, which the ink test below guards.
            left -= (width - (right - left + 1)) / 2;
            right = left + width - 1;
        }
        frame.width = right - left + 1;
        frame.height = height;
        frame.pixels = new byte[frame.width * height];
        StringBuilder key = new StringBuilder(frame.width + "x" + height + ":");
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < frame.width; x++) {
                // Columns left of the canvas count as blank. Index 1 is ink and index 0
                // background, which the font's tRNS makes transparent.
                boolean ink = left + x >= 0 && (image.getRGB(left + x, y) >>> 24) > 127;
                frame.pixels[y * frame.width + x] = (byte) (ink ? 1 : 0);
                // The key is the size plus every pixel bit, so only identical glyphs share an
                // image.
                key.append(ink ? '1' : '0');
            }
        }
        frame.key = key.toString();
        return frame;
    }

    /** The characters that the string tables use. */
    private static String usedCharacters() throws IOException {
        // Concatenates the contents of every file in the strings folder, comment lines and numbers
        // included, so any character anywhere in them counts as used.
        StringBuilder used = new StringBuilder();
        try (java.util.stream.Stream<Path> files = Files.list(source.resolve("strings"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                used.append(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        }
        return used.toString();
    }

    // ===== strings/*.txt =====

    private static final String[][] LANGUAGES = {
        { "en", "0x01dcf121" }, { "fr", "0x0229d122" }, { "de", "0x021f3123" }, { "it", "0x02106124" }, { "es", "0x02183125" },
    };

    /** A string table: a byte, the count, count + 1 offsets and the Latin-1 texts. */
    private static void strings() throws IOException {
        for (String[] language : LANGUAGES) {
            // The TreeMap keeps texts sorted by number; when a number repeats, its last line wins.
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : Files.readAllLines(source.resolve("strings/" + language[0] + ".txt"), StandardCharsets.UTF_8)) {
                // Here only lines that begin with '#' are comments, unlike in lines(). The number
                // is the text before the first space, and the text is everything after it,
                // untrimmed.
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    int space = line.indexOf(' ');
                    texts.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
                }
            }
            // The count runs to the highest number present, so missing numbers still get a slot.
            int count = texts.lastKey() + 1;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(count >> 8);
            out.write(count);
            // Offsets count from the file start, past the 3-byte head and the count + 1 offsets.
            // With texts 0 "Hi" and 2 "Go", count is 3, slot 1 gets "-", and the offsets are 11,
            // 13, 14 and 16.
            int offset = 3 + 2 * (count + 1);
            for (int i = 0; i <= count; i++) {
                out.write((offset + body.size()) >> 8);
                out.write(offset + body.size());
                if (i < count) {
                    // Encoding to Latin-1 replaces any character it cannot hold with '?'.
                    byte[] text = texts.getOrDefault(i, "-").getBytes(StandardCharsets.ISO_8859_1);
                    body.write(text, 0, text.length);
                }
            }
            body.writeTo(out);
            // A trailing 0 byte follows the last text, beyond the last offset, so the example file
            // totals 17 bytes.
            out.write(0);
            int id = number(language[1]);
            // Like a pack, a table may be smaller than its id's size but not larger.
            if (out.size() > sizeOf(id)) {
                throw new IOException("strings " + language[0] + " are " + out.size() + " bytes, more than " + sizeOf(id));
            }
            write(fileOf(id), out.toByteArray());
        }
    }

    // ===== layouts.txt =====

    /**
     * The screen layouts of pack /16. "layout &lt;sub&gt; [&lt;width&gt; &lt;height&gt;]"
     * starts one (full screen by default), then one entity a line:
     * "&lt;kind&gt; &lt;state&gt; &lt;x&gt; &lt;y&gt; key=value...", x and y its centre; kinds
     * sprite (res=, seq=), text (w=, h=, str=, font=3|4, align=, valign=,
     * tint=, sx=, sy=), field (a text that shows a caret) and rect (w=, h=,
     * tile=); z= sets the depth.
     */
    private static void layouts() throws IOException {
        List<String[]> lines = lines("layouts.txt");
        // Subs are keyed by number, so the pack lists them in numeric order whatever order the
        // file uses.
        TreeMap<Integer, ByteArrayOutputStream> subs = new TreeMap<>();
        TreeMap<Integer, int[]> headers = new TreeMap<>();
        ByteArrayOutputStream entities = null;
        int pack = 0;
        // These are the default screen size for layouts that give none. A pack line replaces them
        // and also sets the pack id, so it must come before the first layout that relies on its
        // size.
        int width = 176;
        int height = 220;
        for (String[] line : lines) {
            if (line[0].equals("pack")) {
                pack = number(line[1]);
                width = number(line[2]);
                height = number(line[3]);
                continue;
            }
            if (line[0].equals("layout")) {
                int sub = number(line[1]);
                // Entity lines after this belong to this sub until the next layout line; a
                // repeated sub number replaces that sub's earlier entities.
                entities = new ByteArrayOutputStream();
                subs.put(sub, entities);
                int w = line.length > 2 ? number(line[2]) : width;
                int h = line.length > 3 ? number(line[3]) : height;
                headers.put(sub, new int[] { w, h });
                continue;
            }
            Map<String, String> keys = new HashMap<>();
            // Key=value tokens start after kind, state, x and y. Splitting at the first '=' lets a
            // value itself contain '='.
            for (int i = 4; i < line.length; i++) {
                String[] pair = line[i].split("=", 2);
                keys.put(pair[0], pair[1]);
            }
            int type;
            int res;
            switch (line[0]) {
                case "sprite":
                    type = 2;
                    res = number(keys.get("res"));
                    break;
                case "text":
                case "field":
                    // Text is type 3 and field type 4. Both put the font in the upper 16 bits of
                    // res and the string number in the lower, so font=4 str=12 gives 0x0004000C;
                    // with no str the lower half is 0xFFFF.
                    type = line[0].equals("text") ? 3 : 4;
                    res = number(keys.getOrDefault("font", "3")) << 16 | number(keys.getOrDefault("str", "65535"));
                    break;
                case "rect":
                    type = 5;
                    res = 0;
                    break;
                default:
                    throw new IOException("layouts.txt: unknown entity " + line[0]);
            }
            int state = number(line[1]);
            // The tint is hex without 0x and defaults to 0.
            int tint = Integer.parseInt(keys.getOrDefault("tint", "0"), 16);
            // Entity record, big-endian: state at 0-1, res at 2-5, type at 6, x at 7-8, y at 9-10,
            // z at 11, w at 12-13, h at 14-15, tile at 16-17, tint RGB at 18-20, a mode byte at
            // 21, and sx and sy at 22 and 23.
            byte[] e = new byte[24];
            short16(e, 0, state);
            e[2] = (byte) (res >> 24);
            e[3] = (byte) (res >> 16);
            e[4] = (byte) (res >> 8);
            e[5] = (byte) res;
            e[6] = (byte) type;
            short16(e, 7, number(line[2]));
            short16(e, 9, number(line[3]));
            e[11] = (byte) number(keys.getOrDefault("z", "1"));
            short16(e, 12, number(keys.getOrDefault("w", "0")));
            short16(e, 14, number(keys.getOrDefault("h", "0")));
            short16(e, 16, number(keys.getOrDefault("tile", "0")));
            e[18] = (byte) (tint >> 16);
            e[19] = (byte) (tint >> 8);
            e[20] = (byte) tint;
            // Byte 21 holds the sequence for sprites; for the other kinds it holds valign in the
            // high nibble and align in the low.
            e[21] = (byte) (type == 2 ? number(keys.getOrDefault("seq", "0"))
                    : number(keys.getOrDefault("valign", "0")) << 4 | number(keys.getOrDefault("align", "0")));
            // Both scales default to 128.
            e[22] = (byte) number(keys.getOrDefault("sx", "128"));
            e[23] = (byte) number(keys.getOrDefault("sy", "128"));
            entities.write(e, 0, 24);
        }
        List<byte[]> parts = new ArrayList<>();
        // Subs must run from 0 to the highest number without a gap.
        for (int sub = 0; sub <= subs.lastKey(); sub++) {
            ByteArrayOutputStream body = subs.get(sub);
            if (body == null) {
                throw new IOException("layouts.txt: no layout " + sub);
            }
            int[] size = headers.get(sub);
            // Each part opens with a 24-byte record in the entity format: x and y are the screen
            // centre, w and h the screen size, and byte 21 the entity count. All its other fields
            // stay 0. For a 176 x 220 screen the centre is 88, 110.
            byte[] part = new byte[24 + body.size()];
            short16(part, 7, size[0] / 2);
            short16(part, 9, size[1] / 2);
            short16(part, 12, size[0]);
            short16(part, 14, size[1]);
            // The count is one byte, so it holds up to 255 entities.
            part[21] = (byte) (body.size() / 24);
            System.arraycopy(body.toByteArray(), 0, part, 24, body.size());
            parts.add(part);
        }
        writePack(fileOf(pack), sizeOf(pack), parts);
    }

    /**
     * Writes 16 bits big-endian at offset; any higher bits of the value are dropped.
     */
    private static void short16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    // ===== levels.txt =====

    /**
     * The levels, ten a pack. A level starts with "level &lt;n&gt;"; its lines are
     * "flags &lt;n&gt;" (the start mode), "bonus &lt;mask&gt;" (the capsules of its
     * bonus bricks), grid rows "| &lt;one character a 16 x 8 cell&gt;" from the
     * top of the play area down, "obj &lt;kind&gt; &lt;x&gt; &lt;y&gt; key=value..."
     * (ch=, link=, slot=, z=, seq=, bits=), "path &lt;id&gt; &lt;x,y,wait,travel&gt;..."
     * and "poly &lt;id&gt; &lt;x,y&gt;...".
     */
    private static void levels() throws IOException {
        List<String[]> lines = lines("levels.txt");
        // The legend maps a grid character to its whole cell line, so later tokens can be read by
        // position.
        Map<Character, String[]> legend = new HashMap<>();
        int[] packs = null;
        int gridTop = 0;
        List<byte[]> levels = new ArrayList<>();
        Level level = null;
        for (String[] line : lines) {
            switch (line[0]) {
                // Lists the pack ids; each takes ten consecutive levels in the order of their
                // level lines.
                case "packs":
                    packs = new int[line.length - 1];
                    for (int i = 1; i < line.length; i++) {
                        packs[i - 1] = number(line[i]);
                    }
                    break;
                case "kind":
                    // The line kind <name> <number> registers a name for number() from this point
                    // on, so a kind must be declared before any line that uses it.
                    NAMES.put(line[1], number(line[2]));
                    break;
                case "cell":
                    // cell <character> <kind> [seq] [bits]
                    legend.put(line[1].charAt(0), line);
                    break;
                // Sets the y where the grid starts; grid rows use whatever value is in force when
                // they are read.
                case "top":
                    gridTop = number(line[1]);
                    break;
                case "level":
                    // A level's bytes are taken when the next level line, or the end of the file,
                    // closes it, so every line in between belongs to it.
                    if (level != null) {
                        levels.add(level.bytes());
                    }
                    level = new Level();
                    break;
                case "flags":
                    level.flags = number(line[1]);
                    break;
                case "bonus":
                    level.bonus = number(line[1]);
                    break;
                case "|": {
                    // A bare "|" is an empty row that still advances the row count.
                    String row = line.length > 1 ? line[1] : "";
                    for (int col = 0; col < row.length(); col++) {
                        String[] cell = legend.get(row.charAt(col));
                        if (cell == null) {
                            // '.' is the only character that may be missing from the legend, and
                            // it places nothing.
                            if (row.charAt(col) != '.') {
                                throw new IOException("levels.txt: no cell " + row.charAt(col));
                            }
                            continue;
                        }
                        int seq = cell.length > 3 ? number(cell[3]) : 0;
                        // Explicit bits on the cell line win. Otherwise a cell whose kind equals
                        // the one registered as bonus takes the level's bonus mask, so that mask
                        // must be set before the grid rows; every other cell gets 0.
                        int bits = cell.length > 4 ? number(cell[4]) : number(cell[2]) == number("bonus") ? level.bonus : 0;
                        // Objects sit at cell centres in a grid of 16 x 8 cells: x = 8 + 16 * col
                        // and y = gridTop + 4 + 8 * row. With top 32, column 3 of row 2 lands at
                        // 56, 52. Grid objects have channel, link and z 0.
                        level.object(number(cell[2]), 0, 0, 8 + 16 * col, gridTop + 4 + 8 * level.rows, 0, seq, bits);
                    }
                    level.rows++;
                    break;
                }
                case "obj": {
                    Map<String, String> keys = new HashMap<>();
                    for (int i = 4; i < line.length; i++) {
                        String[] pair = line[i].split("=", 2);
                        keys.put(pair[0], pair[1]);
                    }
                    // link keeps its low 16 bits and slot goes above them. object() writes the low
                    // 16 bits and then bits 16-23, so only one byte of slot is kept.
                    int link = number(keys.getOrDefault("link", "0")) | number(keys.getOrDefault("slot", "0")) << 16;
                    level.object(number(line[1]), number(keys.getOrDefault("ch", "0")), link, number(line[2]),
                            number(line[3]), number(keys.getOrDefault("z", "0")), number(keys.getOrDefault("seq", "0")),
                            number(keys.getOrDefault("bits", "0")));
                    break;
                }
                case "path": {
                    // Path record: a 16-bit id, three zero bytes and a one-byte point count, then
                    // every comma field of every point as 16 bits, with "-" standing for 0xFFFF.
                    // The number of fields per point is not checked.
                    ByteArrayOutputStream path = level.paths;
                    path.write(number(line[1]) >> 8);
                    path.write(number(line[1]));
                    path.write(new byte[3], 0, 3);
                    path.write(line.length - 2);
                    for (int i = 2; i < line.length; i++) {
                        String[] point = line[i].split(",");
                        for (String value : point) {
                            int v = value.equals("-") ? 0xFFFF : number(value);
                            path.write(v >> 8);
                            path.write(v);
                        }
                    }
                    level.pathCount++;
                    break;
                }
                case "poly": {
                    ByteArrayOutputStream poly = level.polygons;
                    // Polygon record: a 16-bit id and a one-byte point count, then the x and y of
                    // each point as one byte each.
                    poly.write(number(line[1]) >> 8);
                    poly.write(number(line[1]));
                    poly.write(line.length - 2);
                    for (int i = 2; i < line.length; i++) {
                        String[] point = line[i].split(",");
                        poly.write(number(point[0]));
                        poly.write(number(point[1]));
                    }
                    level.polygonCount++;
                    break;
                }
                default:
                    throw new IOException("levels.txt: unknown line " + String.join(" ", line));
            }
        }
        // The last level is closed here, since no further level line follows it.
        levels.add(level.bytes());
        for (int p = 0; p < packs.length; p++) {
            // Pack p takes levels 10p to 10p + 9, so there must be at least ten levels for each
            // pack id.
            writePack(fileOf(packs[p]), sizeOf(packs[p]), levels.subList(p * 10, p * 10 + 10));
        }
    }

    /** One level: its header, paths, 18-byte objects and polygons. */
    private static final class Level {
        /**
         * flags is written as 32 bits; bonus is read only while grid rows are placed.
         */
        int flags;
        int bonus;
        int rows;
        /**
         * bytes() writes each of these counts as a single byte.
         */
        int pathCount;
        int objectCount;
        int polygonCount;
        ByteArrayOutputStream paths = new ByteArrayOutputStream();
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        ByteArrayOutputStream polygons = new ByteArrayOutputStream();

        /**
         * Appends an 18-byte big-endian record: type at 0-3, channel at 4-5, link's low 16 bits at
         * 6-7 and bits 16-23 at 8, x at 9-10, y at 11-12, z at 13, seq at 14, and bits as 24 bits
         * at 15-17.
         */
        void object(int type, int channel, int link, int x, int y, int z, int seq, int bits) {
            byte[] o = new byte[18];
            o[0] = (byte) (type >> 24);
            o[1] = (byte) (type >> 16);
            o[2] = (byte) (type >> 8);
            o[3] = (byte) type;
            short16(o, 4, channel);
            short16(o, 6, link);
            o[8] = (byte) (link >> 16);
            short16(o, 9, x);
            short16(o, 11, y);
            o[13] = (byte) z;
            o[14] = (byte) seq;
            o[15] = (byte) (bits >> 16);
            o[16] = (byte) (bits >> 8);
            o[17] = (byte) bits;
            objects.write(o, 0, 18);
            objectCount++;
        }

        byte[] bytes() {
            // Writes an eleven-byte header: flags as 32 bits, two zeros, path count, object count,
            // two zeros and polygon count. Paths, objects and polygons follow in that order, each
            // in the order its lines were read.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int32(out, flags);
            out.write(0);
            out.write(0);
            out.write(pathCount);
            out.write(objectCount);
            out.write(0);
            out.write(0);
            out.write(polygonCount);
            out.write(paths.toByteArray(), 0, paths.size());
            out.write(objects.toByteArray(), 0, objects.size());
            out.write(polygons.toByteArray(), 0, polygons.size());
            return out.toByteArray();
        }
    }
}
