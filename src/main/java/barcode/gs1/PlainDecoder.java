package barcode.gs1;

import P3.f_2;
import P3.i_2;

import d4.a_2;

final class PlainDecoder extends Gs1Decoder {

  PlainDecoder(a_2 information) {
    super(information);
  }

  @Override
  public String decodeInformation() throws i_2, f_2 {
    StringBuilder buff = new StringBuilder();
    // General-field decoding starts at bit 5 with an empty buffer.
    String result = this.getGeneralDecoder().decodeAll(buff, 5);
    return result;

  }
}
