/*
 * Decodes exactly 60 bits: AI 01 as '9' plus four padded groups from bits 5 to 44 and a check
 * digit, then a subclass prefix and value from bits 45 to 59.
 */
package barcode.gs1;

import com.google.zxing.NotFoundException;

import com.google.zxing.common.BitArray;

abstract class AbstractAiDecoder extends AbstractValueDecoder {

  AbstractAiDecoder(BitArray information) {
    super(information);
  }

  @Override
  public String decodeInformation() throws NotFoundException {
    // Any size other than 60 stops decoding with NotFoundException.
    if (getInformation().getSize() != 60) {
      throw NotFoundException.getNotFoundInstance();
    }

    StringBuilder buf = new StringBuilder();
    appendAi01(buf, 5);
    appendValueWithPrefix(buf, 45, 15);
    return buf.toString();
  }
}
