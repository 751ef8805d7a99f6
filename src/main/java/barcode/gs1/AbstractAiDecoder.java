package barcode.gs1;

import P3.i_2;

import d4.a_2;

abstract class AbstractAiDecoder extends AbstractValueDecoder {

  AbstractAiDecoder(a_2 information) {
    super(information);
  }

  @Override
  public String decodeInformation() throws i_2 {
    // Exactly 60 bits are required: the GTIN blocks start at bit 5, and a 15-bit value follows at
    // bit 45.
    if (getInformation().h() != 60) {
      throw i_2.a();
    }

    StringBuilder buf = new StringBuilder();
    appendAi01(buf, 5);
    appendValueWithPrefix(buf, 45, 15);
    return buf.toString();
  }
}
