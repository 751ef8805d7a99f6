package barcode.gs1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

import org.junit.Test;

/**
 * The bits follow the GS1 DataBar Expanded encodation: a linkage bit, the method header, then
 * compressed fields or the general-purpose data. Numeric pairs take 7 bits as 11 * d1 + d2 + 8
 * (digit 10 is FNC1); in alphanumeric, digits and FNC1 take 5 bits (value + 5, FNC1 15) and A-Z
 * 6 bits from 32; in ISO/IEC 646, a-z take 7 bits from 90. Latches: numeric to alphanumeric 0000,
 * alphanumeric to ISO/IEC 646 00100.
 */
public class Gs1DecoderTest {

    private final StringBuilder bits = new StringBuilder();

    private Gs1DecoderTest put(int value, int width) {
        for (int i = width - 1; i >= 0; i--) {
            bits.append((value >> i & 1) == 1 ? '1' : '0');
        }
        return this;
    }

    private Gs1DecoderTest pairs(int... digits) {
        for (int i = 0; i < digits.length; i += 2) {
            put(11 * digits[i] + digits[i + 1] + 8, 7);
        }
        return this;
    }

    private String decode() throws Exception {
        BitArray array = new BitArray(bits.length());
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') {
                array.set(i);
            }
        }
        return Gs1Decoder.create(array).decodeInformation();
    }

    @Test
    public void gtinThenGeneralFieldInAllThreeEncodations() throws Exception {
        // Linkage 0, method 1, length bits 00; first GTIN digit 1, then 234 567 890 123.
        put(0b0100, 4).put(1, 4).put(234, 10).put(567, 10).put(890, 10).put(123, 10);
        // 17 250630 10 (numeric), latch, A B - 1 2 FNC1 (alphanumeric, back to numeric) ...
        pairs(1, 7, 2, 5, 0, 6, 3, 0, 1, 0).put(0, 4);
        put(32, 6).put(33, 6).put(60, 6).put(6, 5).put(7, 5).put(15, 5);
        // ... 21 (numeric), latch to alphanumeric, latch to ISO/IEC 646, x y z.
        pairs(2, 1).put(0, 4).put(0b00100, 5).put(113, 7).put(114, 7).put(115, 7);

        assertEquals("(01)12345678901231(17)250630(10)AB-12(21)xyz", decode());
    }

    @Test
    public void fnc1BeforeADigitEndsTheFieldAndTheDigitStartsTheNext() throws Exception {
        // Linkage 0, method 00, length bits 00; then 21 12, FNC1 3, 0 5.
        put(0, 5).pairs(2, 1, 1, 2, 10, 3, 0, 5);

        assertEquals("(21)12(30)5", decode());
    }

    @Test
    public void weightAndDateMethodPicksTheAiFromTheCode() throws Exception {
        // Linkage 0, method 0111000 (310x with date 11); GTIN 9 501 234 567 890; weight 312345;
        // date (24 * 12 + 5) * 32 + 15 for 24-06-15.
        put(0, 1).put(0b0111000, 7).put(501, 10).put(234, 10).put(567, 10).put(890, 10);
        put(312345, 20).put((24 * 12 + 5) * 32 + 15, 16);

        assertEquals("(01)95012345678903(3103)012345(11)240615", decode());
    }

    @Test
    public void missingBitsAreNotFound() {
        // Method 0100 (3103) needs exactly 60 bits.
        put(0b00100, 5).put(0, 54);
        assertThrows(NotFoundException.class, this::decode);

        // AI 17 is of predefined length 6, and only 4 digits follow it.
        bits.setLength(0);
        put(0, 5).pairs(1, 7, 2, 5, 0, 6);
        assertThrows(NotFoundException.class, this::decode);
    }
}
