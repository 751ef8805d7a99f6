package barcode.gs1;

import P3.f_2;
import P3.i_2;

import d4.a_2;

final class Ai392xDecoder extends AbstractGtinDecoder {

  Ai392xDecoder(a_2 information) {
    super(information);
  }

  @Override
  public String decodeInformation() throws i_2, f_2 {
    // At least 48 bits must exist, because the GTIN blocks end at bit 47.
    if (getInformation().h() < 48) {
      throw i_2.a();
    }

    StringBuilder buf = new StringBuilder();
    appendAi01(buf, 8);

    // Two bits give the last AI digit, 0 to 3, so a value of 2 yields (3922).
    int lastAI = this.getGeneralDecoder().extractNumericValue(48, 2);
    buf.append("(392").append(lastAI).append(')');

    StringValue firstThreeDigits = getGeneralDecoder().decodeGeneralField(50, null);
    buf.append(firstThreeDigits.getString());

    return buf.toString();
  }
}
