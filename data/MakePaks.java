// Builds the game's .pak resources from the spec files in data/: java data/MakePaks.java data target/classes
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class MakePaks {

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] files = in.listFiles((dir, name) -> name.endsWith(".txt"));
        Arrays.sort(files);
        for (File spec : files) {
            List<String> lines = specLines(spec);
            // A pak spec starts with an entry line; other .txt files (help.txt) are entry data.
            if (lines.isEmpty() || !lines.get(0).matches("(png|wav|text|-)(\\s.*)?")) {
                continue;
            }
            String name = spec.getName().replaceFirst("\\.txt$", ".pak");
            Files.write(new File(out, name).toPath(), pak(in, lines));
        }
    }

    /** The entry lines of a spec: '#' starts a comment, blank lines are skipped. */
    static List<String> specLines(File spec) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(spec.toPath())) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Pak layout, big-endian: short count, count int lengths, then the entries' bytes. */
    static byte[] pak(File dir, List<String> lines) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (String line : lines) {
            entries.add(entry(dir, line.split("\\s+")));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(entries.size());
        for (byte[] e : entries) {
            data.writeInt(e.length);
        }
        for (byte[] e : entries) {
            data.write(e);
        }
        return bytes.toByteArray();
    }

    static byte[] entry(File dir, String[] f) throws IOException {
        switch (f[0]) {
            case "png":
                return png(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16));
            case "wav":
                return wav(Integer.parseInt(f[1]));
            case "text":
                return Files.readAllBytes(new File(dir, f[1]).toPath());
            case "-":
                return new byte[0];
            default:
                throw new IOException("unknown entry: " + String.join(" ", f));
        }
    }

    /** A w x h PNG of one colour (ImageIO writes no time chunk, so the bytes are stable). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A silent WAV of ms milliseconds: 8 kHz, 8-bit unsigned, mono, so 8 samples of 0x80 per ms. */
    static byte[] wav(int ms) {
        int n = 8 * ms;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("RIFF".getBytes());
        le(b, 36 + n, 4);
        b.writeBytes("WAVEfmt ".getBytes());
        le(b, 16, 4);     // fmt chunk size
        le(b, 1, 2);      // PCM
        le(b, 1, 2);      // channels
        le(b, 8000, 4);   // sample rate
        le(b, 8000, 4);   // bytes per second
        le(b, 1, 2);      // block align
        le(b, 8, 2);      // bits per sample
        b.writeBytes("data".getBytes());
        le(b, n, 4);
        for (int i = 0; i < n; i++) {
            b.write(0x80);
        }
        return b.toByteArray();
    }

    /** Writes the low size bytes of v, little-endian. */
    static void le(ByteArrayOutputStream b, int v, int size) {
        for (int i = 0; i < size; i++) {
            b.write(v >> (8 * i));
        }
    }
}
