/*
 * Decodes AI 01 from bits 8 to 47, then AI 392 with its last digit from 2 bits at offset 48, then
 * general-field text read from bit 50.
 */
package barcode.gs1;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import com.google.zxing.common.BitArray;

final class Ai392xDecoder extends AbstractGtinDecoder {

  Ai392xDecoder(BitArray information) {
    super(information);
  }

  @Override
  public String decodeInformation() throws NotFoundException, FormatException {
    // Bits below 48 hold the GTIN groups, so shorter input fails with NotFoundException.
    if (getInformation().getSize() < 48) {
      throw NotFoundException.getNotFoundInstance();
    }

    StringBuilder buf = new StringBuilder();
    appendAi01(buf, 8);

    int lastAI = this.getGeneralDecoder().extractNumericValue(48, 2);
    buf.append("(392").append(lastAI).append(')');

    StringValue firstThreeDigits = getGeneralDecoder().decodeGeneralField(50, null);
    buf.append(firstThreeDigits.getString());

    return buf.toString();
  }
}
