package barcode.gs1;

import d4.a_2;

final class Ai3103Decoder extends AbstractAiDecoder {

  Ai3103Decoder(a_2 information) {
    super(information);
  }

  @Override
  protected void appendPrefix(StringBuilder buf, int firstAIdigits) {
    buf.append("(3103)");
  }

  @Override
  protected int remainder(int fourStreamDigits) {
    // The whole value is the weight, since no offset selects a different AI.
    return fourStreamDigits;
  }
}
