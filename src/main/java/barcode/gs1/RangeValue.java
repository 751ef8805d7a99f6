/*
 * Holds a position and two values, each from 0 to 10, with 10 reported as the maximum by
 * isFirstMax and isSecondMax.
 */
package barcode.gs1;

import com.google.zxing.FormatException;

final class RangeValue extends ValueHolder {

  private final int first;
  private final int second;

  RangeValue(int position, int first, int second) throws FormatException {
    super(position);
    // A value such as 11 or -1 fails with FormatException.
    if (first < 0 || first > 10 || second < 0 || second > 10) {
      throw FormatException.getFormatInstance();
    }
    this.first = first;
    this.second = second;
  }

  int getFirst() {
    return first;
  }

  int getSecond() {
    return second;
  }

  boolean isFirstMax() {
    return first == 10;
  }

  boolean isSecondMax() {
    return second == 10;
  }
}
