/*
 * Stores the position each subclass passes in, fixed at construction.
 */
package barcode.gs1;

abstract class ValueHolder {

  private final int value;

  ValueHolder(int value) {
    this.value = value;
  }

  final int getValue() {
    return value;
  }
}
