package barcode.gs1;

import com.google.zxing.common.BitArray;

/**
 * Contains utility functions common to handling GTIN values.
 */
abstract class AbstractGtinDecoder extends Gs1Decoder {

  AbstractGtinDecoder(BitArray information) {
    super(information);
  }

  /**
   * Appends the appropriate check digit to the provided buffer, using the GS1 algorithm.
   */
  private static void appendCheckDigit(StringBuilder buf, int currentPos) {
    int checkDigit = 0;
    // The weights alternate 3,1,3,... over the 13 digits after "(01)". For example, 9 followed by
    // twelve zeros sums to 27, giving check digit 3.
    for (int i = 0; i < 13; i++) {
      int digit = buf.charAt(i + currentPos) - '0';
      checkDigit += (i & 0x01) == 0 ? 3 * digit : digit;
    }
    checkDigit = 10 - (checkDigit % 10);
    // A sum divisible by 10 yields 10 here, and that maps to 0.
    if (checkDigit == 10) {
      checkDigit = 0;
    }
    buf.append(checkDigit);
  }

  final void appendAi01(StringBuilder buf, int currentPos) {
    buf.append("(01)");
    int initialPosition = buf.length();
    // The first GTIN digit is always 9 here, and only Ai01Decoder reads it from the stream.
    buf.append('9');

    this.appendPaddedGroups(buf, currentPos, initialPosition);
  }

    /**
     * Appends four zero-padded three-digit groups, then the check digit.
     */
  final void appendPaddedGroups(StringBuilder buf, int currentPos, int initialPosition) {
    for (int i = 0; i < 4; ++i) {
      // Each 10-bit block prints as three padded digits, so 5 becomes 005. Four blocks plus the
      // leading digit make 13 digits before the check digit.
      int currentBlock = this.getGeneralDecoder().extractNumericValue(currentPos + 10 * i, 10);
      if (currentBlock / 100 == 0) {
        buf.append('0');
      }
      if (currentBlock / 10 == 0) {
        buf.append('0');
      }
      buf.append(currentBlock);
    }

    appendCheckDigit(buf, initialPosition);
  }
}
