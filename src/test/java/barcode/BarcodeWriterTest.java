package barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.common.BitArray;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeWriterTest {
    private static final int START = 16;
    private static final int QUIET = 64;

    private static BarcodeWriter encode(final int type, final String data, final EncodingMode mode) {
        final BarcodeWriter writer = new BarcodeWriter(START, type);
        writer.encode(data.getBytes(StandardCharsets.ISO_8859_1), mode);
        return writer;
    }

    /** Reads bits from..to as bars (set bits) between quiet zones and decodes them with reader. */
    private static String read(final BarcodeWriter writer, final int from, final int to, final OneDReader reader)
            throws Exception {
        final BitArray row = new BitArray(to - from + 2 * QUIET);
        for (int i = from; i < to; i++) {
            if ((writer.bits[i / 8] & (0x80 >> (i % 8))) != 0) {
                row.set(i - from + QUIET);
            }
        }
        return reader.decodeRow(0, row, null).getText();
    }

    /** Each pair is data and the text zxing reads back, tried in a wide and a narrow mode. */
    private static void assertDecodes(final int type, final OneDReader reader, final String... pairs)
            throws Exception {
        for (final EncodingMode mode : new EncodingMode[] {EncodingMode.Mode2, EncodingMode.ExtMode7}) {
            for (int i = 0; i < pairs.length; i += 2) {
                final BarcodeWriter writer = encode(type, pairs[i], mode);
                assertEquals(pairs[i] + " " + mode, pairs[i + 1], read(writer, START, writer.bitOffset, reader));
            }
        }
    }

    @Test
    public void nw7Decodes() throws Exception {
        assertDecodes(0, new CodaBarReader(), "A1234B", "1234", "c-$:/.+90d", "-$:/.+90");
    }

    @Test
    public void interleaved2of5Decodes() throws Exception {
        // An odd length gets a leading '0'.
        assertDecodes(1, new ITFReader(), "12345678", "12345678", "98765", "098765");
    }

    @Test
    public void jan13Decodes() throws Exception {
        // The 13th byte, if given, is replaced by the computed check digit.
        assertDecodes(2, new EAN13Reader(), "490123456789", "4901234567894", "9876543210981", "9876543210982");
    }

    @Test
    public void code128Decodes() throws Exception {
        // Set C takes one byte per digit pair; {1 (FNC1) at the start of data is not text.
        assertDecodes(3, new Code128Reader(), "{BHello{4a", "Hello\u00e1",
                "{C{1\014\042{Bx{S\011{A_{Sb", "1234x\t_b");
    }

    @Test
    public void jan8Decodes() throws Exception {
        assertDecodes(4, new EAN8Reader(), "4901234", "49012347", "56789015", "56789010");
    }

    @Test
    public void code39Decodes() throws Exception {
        assertDecodes(5, new Code39Reader(), "CODE39", "CODE39", "A-1. $/+%Z", "A-1. $/+%Z");
    }

    @Test
    public void code93Decodes() throws Exception {
        assertDecodes(6, new Code93Reader(), "CODE-93", "CODE-93", "Full ascii!\001", "Full ascii!\001");
    }

    @Test
    public void upcADecodes() throws Exception {
        assertDecodes(7, new UPCAReader(), "03600029145", "036000291452", "123456789010", "123456789012");
    }

    @Test
    public void upcEDecodes() throws Exception {
        // UPC-A numbers that shorten to six digits; zxing reads number system, six digits, check digit.
        assertDecodes(8, new UPCEReader(), "01200000345", "01234505", "01234500007", "01234572");
    }

    /** The glyph of each code, clusterTable row code - 32, metrics modules apart and centred as renderMatrix says. */
    private static void assertText(final BarcodeWriter writer, final int... codes) {
        final int metrics = writer.moduleLength / codes.length;
        final int first = START + (writer.moduleLength % codes.length + metrics - 12) / 2;
        final int rowBytes = (writer.bitOffset + 7) / 8;
        final byte[] expected = new byte[24 * rowBytes];
        for (int i = 0; i < codes.length; i++) {
            final int[] glyph = BarcodeWriter.clusterTable[Math.max(codes[i] - 32, 0)];
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 16; x++) {
                    if ((glyph[y] & (0x8000 >> x)) != 0) {
                        final int column = first + i * metrics + x;
                        expected[y * rowBytes + column / 8] |= (byte) (0x80 >> (column % 8));
                    }
                }
            }
        }
        assertArrayEquals(expected, writer.matrix);
    }

    @Test
    public void textShowsOneCentredGlyphPerCharacter() {
        // Code93 brackets its text with the 128 box; escapes show as F1 to F4 (codes 129 to 132).
        assertText(encode(6, "A1", EncodingMode.Mode1), 128, 'A', '1', 128);
        assertText(encode(3, "{C\042{1{B{4x{2", EncodingMode.Mode3), '3', '4', 129, 132, 'x', 130);
        // JAN-13 at one module per bar has 95 / 13 < 12 modules a character: no room, no matrix.
        final BarcodeWriter narrow = encode(2, "490123456789", EncodingMode.Mode6);
        assertEquals(95, narrow.moduleLength);
        assertNull(narrow.matrix);
    }

    @Test
    public void invalidInputLeavesTheWriterAsItWas() {
        final Object[][] cases = {
            // a byte with no pattern
            {0, "A12E4B"}, {1, "12a4"}, {4, "123456X"}, {5, "code"}, {6, "\u0080"}, {7, "1234567890A"},
            // a wrong length, or UPC-A digits that do not shorten to UPC-E
            {2, "12345678901"}, {4, "123456789"}, {7, "1234567890"}, {8, "11200000345"}, {8, "0123456"},
            // a bad Code128 escape or start
            {3, "{BAB{X"}, {3, "{AB{"}, {3, "{Aab"}, {3, "{C\144"}, {3, "AB"},
        };
        for (final Object[] c : cases) {
            final BarcodeWriter writer = encode((Integer) c[0], (String) c[1], EncodingMode.Mode1);
            assertEquals(c[1].toString(), START, writer.bitOffset);
            assertEquals(c[1].toString(), 0, writer.moduleLength);
            assertArrayEquals(c[1].toString(), new byte[256], writer.bits);
        }
    }

    @Test
    public void secondEncodeContinuesAfterTheFirst() throws Exception {
        final BarcodeWriter writer = encode(3, "{BAB", EncodingMode.Mode1);
        final int end = writer.bitOffset;
        writer.encode("{C\014\042".getBytes(StandardCharsets.ISO_8859_1), EncodingMode.Mode1);
        assertEquals("AB", read(writer, START, end, new Code128Reader()));
        assertEquals("1234", read(writer, end, writer.bitOffset, new Code128Reader()));
        assertEquals(writer.bitOffset - START, writer.moduleLength);
    }

    @Test
    public void encodingNoTextAfterBarsKeepsTheText() {
        // Code39 of no data still draws its start and stop bars, but has no text.
        final BarcodeWriter writer = encode(5, "12", EncodingMode.Mode2);
        final byte[] text = writer.matrix;
        writer.encode(new byte[0], EncodingMode.Mode2);
        assertEquals(text, writer.matrix);
    }
}
