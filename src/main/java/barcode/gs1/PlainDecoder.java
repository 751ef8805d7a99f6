/*
 * Decodes everything from bit 5 as general-field data with no AI prefix, returning what the
 * general decoder builds in a fresh buffer.
 */
package barcode.gs1;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import com.google.zxing.common.BitArray;

final class PlainDecoder extends Gs1Decoder {

  PlainDecoder(BitArray information) {
    super(information);
  }

  @Override
  public String decodeInformation() throws NotFoundException, FormatException {
    StringBuilder buff = new StringBuilder();
    String result = this.getGeneralDecoder().decodeAll(buff, 5);
    return result;

  }
}
