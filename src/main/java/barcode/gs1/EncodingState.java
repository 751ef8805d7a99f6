/*
 * Mutable parse state: a read position starting at 0 and one of three modes, starting numeric.
 * Numeric is the case where neither isAlpha nor isIsoIec646 holds.
 */
package barcode.gs1;

/**
 * Decoding parameters while parsing.
 */
final class EncodingState {

  private int position = 0;
  private EncodingState.Mode mode = EncodingState.Mode.NUMERIC;

  int getPosition() {
    return position;
  }

  /**
   * Relative move, unlike setPosition, which replaces the value.
   */
  void advance(int count) {
    position += count;
  }

  boolean isAlpha() {
    return mode == EncodingState.Mode.ALPHA;
  }

  boolean isIsoIec646() {
    return mode == EncodingState.Mode.ISO_IEC_646;
  }

  void setAlpha() {
    mode = EncodingState.Mode.ALPHA;
  }

  void setIsoIec646() {
    mode = EncodingState.Mode.ISO_IEC_646;
  }

  void setNumeric() {
    mode = EncodingState.Mode.NUMERIC;
  }

  void setPosition(int position) {
    this.position = position;
  }

  private enum Mode {
    NUMERIC,
    ALPHA,
    ISO_IEC_646
  }
}
