package barcode.gs1;

import P3.f_2;
import P3.i_2;

import d4.a_2;

final class Ai01Decoder extends AbstractGtinDecoder {

  Ai01Decoder(a_2 information) {
    super(information);
  }

  @Override
  public String decodeInformation() throws i_2, f_2 {

    StringBuilder buf = new StringBuilder();
    buf.append("(01)");
    int initialPosition = buf.length();
    // Four bits give the first GTIN digit, whereas appendAi01 fixes it at 9. The blocks follow
    // from bit 8.
    int firstDigit = this.getGeneralDecoder().extractNumericValue(4, 4);
    buf.append(firstDigit);

    this.appendPaddedGroups(buf, 8, initialPosition);

    // General-field parsing continues from bit 48, after the four GTIN blocks.
    return this.getGeneralDecoder().decodeAll(buf, 48);
  }
}
