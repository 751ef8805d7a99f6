/*
 * Labels the 15-bit value as AI 3202 below 10000 and as AI 3203 otherwise, subtracting 10000 in
 * that case; 12345 becomes (3203)002345.
 */
package barcode.gs1;

import com.google.zxing.common.BitArray;

final class Ai3202Decoder extends AbstractAiDecoder {

  Ai3202Decoder(BitArray information) {
    super(information);
  }

  @Override
  protected void appendPrefix(StringBuilder buf, int firstAIdigits) {
    if (firstAIdigits < 10000) {
      buf.append("(3202)");
    } else {
      buf.append("(3203)");
    }
  }

  @Override
  protected int remainder(int fourStreamDigits) {
    if (fourStreamDigits < 10000) {
      return fourStreamDigits;
    } else {
      return fourStreamDigits - 10000;
    }
  }
}
