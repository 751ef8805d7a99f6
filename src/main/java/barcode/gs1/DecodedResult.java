/*
 * Holds a decoded StringValue and whether it is valid; the no-argument form gives null, invalid.
 */
package barcode.gs1;

final class DecodedResult {

  private final StringValue value;
  private final boolean valid;

  DecodedResult() {
    this(null, false);
  }

  StringValue getValue() {
    return value;
  }

  boolean isValid() {
    return valid;
  }

  DecodedResult(StringValue value, boolean valid) {
    this.valid = valid;
    this.value = value;
  }
}
