/*
 * Adds a step to the GTIN helpers. It reads a numeric field and lets the subclass write a prefix
 * from the raw value, then writes what remainder leaves of it, zero-padded.
 */
package barcode.gs1;

import com.google.zxing.common.BitArray;

abstract class AbstractValueDecoder extends AbstractGtinDecoder {

  AbstractValueDecoder(BitArray information) {
    super(information);
  }

  final void appendValueWithPrefix(StringBuilder buf, int currentPos, int weightSize) {
    int originalWeightNumeric = this.getGeneralDecoder().extractNumericValue(currentPos, weightSize);
    appendPrefix(buf, originalWeightNumeric);

    int weightNumeric = remainder(originalWeightNumeric);

    // Pads to six digits: 42 gets a zero for each divisor from 100000 to 100, giving 000042.
    int currentDivisor = 100000;
    for (int i = 0; i < 5; ++i) {
      if (weightNumeric / currentDivisor == 0) {
        buf.append('0');
      }
      currentDivisor /= 10;
    }
    buf.append(weightNumeric);
  }

  protected abstract void appendPrefix(StringBuilder buf, int value);

  protected abstract int remainder(int value);
}
