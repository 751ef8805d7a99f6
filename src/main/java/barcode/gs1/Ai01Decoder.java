/*
 * Decodes AI 01 with its first digit from 4 bits at offset 4 and four padded groups from bit 8. It
 * adds the check digit over those thirteen digits, then lets the general decoder continue from bit
 * 48.
 */
package barcode.gs1;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import com.google.zxing.common.BitArray;

final class Ai01Decoder extends AbstractGtinDecoder {

  Ai01Decoder(BitArray information) {
    super(information);
  }

  @Override
  public String decodeInformation() throws NotFoundException, FormatException {

    StringBuilder buf = new StringBuilder();
    buf.append("(01)");
    int initialPosition = buf.length();
    int firstDigit = this.getGeneralDecoder().extractNumericValue(4, 4);
    buf.append(firstDigit);

    this.appendPaddedGroups(buf, 8, initialPosition);

    return this.getGeneralDecoder().decodeAll(buf, 48);
  }
}
