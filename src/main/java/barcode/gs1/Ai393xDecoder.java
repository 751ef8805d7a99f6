/*
 * Decodes AI 01 from bits 8 to 47, then AI 393 with its last digit from 2 bits at 48. Three digits
 * follow from 10 bits at 50, then general-field text from bit 60.
 */
package barcode.gs1;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import com.google.zxing.common.BitArray;

final class Ai393xDecoder extends AbstractGtinDecoder {

  Ai393xDecoder(BitArray information) {
    super(information);
  }

  @Override
  public String decodeInformation() throws NotFoundException, FormatException {
    if (getInformation().getSize() < 48) {
      throw NotFoundException.getNotFoundInstance();
    }

    StringBuilder buf = new StringBuilder();
    appendAi01(buf, 8);

    int lastAI = this.getGeneralDecoder().extractNumericValue(48, 2);
    buf.append("(393").append(lastAI).append(')');

    int firstThreeDigits = getGeneralDecoder().extractNumericValue(50, 10);
    // Pads to three digits: 7 becomes 007 and 45 becomes 045, while 100 or more is written as it
    // is.
    if (firstThreeDigits / 100 == 0) {
      buf.append('0');
    }
    if (firstThreeDigits / 10 == 0) {
      buf.append('0');
    }
    buf.append(firstThreeDigits);

    StringValue lastDigits = getGeneralDecoder().decodeGeneralField(60, null);
    buf.append(lastDigits.getString());

    return buf.toString();
  }
}
