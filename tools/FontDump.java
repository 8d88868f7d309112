/*
 * Renders every character of CHARS with AWT text antialiasing off, once per listed font. For each
 * it finds the bounding box of the inked pixels and prints that box as a hex bit string, one line
 * per character, to standard output. Each character is drawn alone into the same 64x64 image at a
 * fixed origin, so every printed offset is measured from that origin.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
// Draws the characters of CHARS once from a system font into 1-bit glyph bitmaps (tools/glyphs.txt).
// Run: javac FontDump.java && java -Djava.awt.headless=true FontDump > glyphs.txt
// Output per font: "F name size ascent descent", then per char: code adv xo yo w h hexbits (row-major, whole cell packed)
public class FontDump {
    // ASCII, Latin-1, the Polish and Turkish letters beyond Latin-1, Cyrillic
    static final String CHARS = range(32, 126) + range(0xA1, 0xFF) + "\u0104\u0105\u0106\u0107\u0118\u0119\u0141\u0142"
            + "\u0143\u0144\u015A\u015B\u0179\u017A\u017B\u017C\u011E\u011F\u0130\u0131\u015E\u015F\u0401\u0451"
            + range(0x410, 0x44F);

    /**
     * Both ends are included: range(32, 126) gives the 95 printable ASCII characters.
     */
    static String range(int first, int last) {
        StringBuilder sb = new StringBuilder();
        for (int c = first; c <= last; c++) sb.append((char) c);
        return sb.toString();
    }

    public static void main(String[] a) {
        // Each entry is family, AWT style (0 plain, 1 bold) and point size. The header line prints
        // only the size, ascent and descent, not the family.
        String[][] fonts = {{"DejaVu Sans", "0", "18"}, {"DejaVu Sans", "0", "22"}, {"DejaVu Sans", "1", "26"}};
        for (String[] f : fonts) {
            Font font = new Font(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setFont(font);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            FontMetrics fm = g.getFontMetrics();
            System.out.println("F " + f[2] + " " + fm.getAscent() + " " + fm.getDescent());
            for (int k = 0; k < CHARS.length(); k++) {
                int c = CHARS.charAt(k);
                // Clearing to transparent before each character keeps the previous glyph's pixels
                // out of the scan.
                g.setComposite(AlphaComposite.Clear); g.fillRect(0, 0, 64, 64);
                g.setComposite(AlphaComposite.SrcOver); g.setColor(Color.WHITE);
                int bx = 8, by = 44;
                g.drawString(String.valueOf((char) c), bx, by);
                int x0 = 64, y0 = 64, x1 = -1, y1 = -1;
                // A pixel counts as ink when its alpha is above 127. x1 stays -1 when no pixel is
                // inked.
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++)
                    if ((img.getRGB(x, y) >>> 24) > 127) { x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y); }
                StringBuilder sb = new StringBuilder();
                int w = 0, h = 0;
                if (x1 >= 0) {
                    w = x1 - x0 + 1; h = y1 - y0 + 1;
                    int n = w * h, acc = 0, bits = 0;
                    // Bits go most significant first, row after row with no padding between rows.
                    // A 3x3 box gives 9 bits: the first 8 form one byte, and the last is shifted
                    // to the top of a second byte (0x80 or 0x00).
                    for (int i = 0; i < n; i++) {
                        int x = x0 + i % w, y = y0 + i / w;
                        acc = acc << 1 | ((img.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
                        if (++bits == 8) { sb.append(String.format("%02x", acc)); acc = 0; bits = 0; }
                    }
                    if (bits > 0) sb.append(String.format("%02x", acc << (8 - bits)));
                } else { x0 = bx; y0 = by; }
                // Offsets are from the drawing origin (8, 44): a glyph whose top ink row is 30
                // prints a y offset of -14.
                System.out.println(c + " " + fm.charWidth(c) + " " + (x0 - bx) + " " + (y0 - by) + " " + w + " " + h + " " + sb);
            }
        }
    }
}
