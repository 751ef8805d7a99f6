/*
 * Labels the 15-bit value read by AbstractAiDecoder as AI 3103 and writes it whole, padded to six
 * digits.
 */
package barcode.gs1;

import com.google.zxing.common.BitArray;

final class Ai3103Decoder extends AbstractAiDecoder {

  Ai3103Decoder(BitArray information) {
    super(information);
  }

  @Override
  protected void appendPrefix(StringBuilder buf, int firstAIdigits) {
    buf.append("(3103)");
  }

  @Override
  protected int remainder(int fourStreamDigits) {
    return fourStreamDigits;
  }
}
