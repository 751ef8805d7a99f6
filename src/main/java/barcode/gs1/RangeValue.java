package barcode.gs1;

import P3.f_2;

final class RangeValue extends ValueHolder {

  private final int first;
  private final int second;

  RangeValue(int position, int first, int second) throws f_2 {
    super(position);
    // Both values must lie between 0 and 10 inclusive, and 10 is the maximum that isFirstMax and
    // isSecondMax report.
    if (first < 0 || first > 10 || second < 0 || second > 10) {
      throw f_2.a();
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
