/*
 * Holds a decoded string with its position; only the three-argument form sets a count, so
 * isCountSet tells a count of 0 from none set.
 */
package barcode.gs1;

final class StringValue extends ValueHolder {

  private final String string;
  private final boolean hasCount;
  private final int count;

  StringValue(int position, String value) {
    super(position);
    this.string = value;
    this.hasCount = false;
    count = 0;
  }

  String getString() {
    return string;
  }

  int getCount() {
    return count;
  }

  boolean isCountSet() {
    return hasCount;
  }

  StringValue(int position, String string, int count) {
    super(position);
    this.hasCount = true;
    this.count = count;
    this.string = string;
  }
}
