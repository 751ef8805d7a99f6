/*
 * Decodes exactly 84 bits: AI 01 from bits 8 to 47, a weight AI from 20 bits at 48 whose top digit
 * completes the AI, and a date AI packed into 16 bits at 68.
 */
package barcode.gs1;

import com.google.zxing.NotFoundException;

import com.google.zxing.common.BitArray;

final class AiWeightDateDecoder extends AbstractValueDecoder {

  private final String dateAI;
  private final String weightPrefix;

  AiWeightDateDecoder(BitArray information, String weightPrefix, String dateAI) {
    super(information);
    this.dateAI = dateAI;
    this.weightPrefix = weightPrefix;
  }

  private void appendDate(StringBuilder buf, int offset) {
    int numericDate = getGeneralDecoder().extractNumericValue(offset, 16);
    // A raw value of 38400 omits the date, AI included.
    if (numericDate == 38400) {
      return;
    }
    buf.append('(');
    buf.append(dateAI);
    buf.append(')');

    // Worked example: 1000 gives day 1000 % 32 = 8 and leaves 31, so month is 31 % 12 + 1 = 8 and
    // year is 2, written 020808.
    int day = numericDate % 32;
    numericDate /= 32;
    int month = numericDate % 12 + 1;

    int year = numericDate / 12;
    if (year / 10 == 0) {
      buf.append('0');
    }
    buf.append(year);
    if (month / 10 == 0) {
      buf.append('0');
    }
    buf.append(month);
    if (day / 10 == 0) {
      buf.append('0');
    }
    buf.append(day);

  }

  @Override
  public String decodeInformation() throws NotFoundException {
    if (getInformation().getSize() != 84) {
      throw NotFoundException.getNotFoundInstance();
    }

    StringBuilder buf = new StringBuilder();

    appendAi01(buf, 8);
    appendValueWithPrefix(buf, 48, 20);
    appendDate(buf, 68);

    return buf.toString();
  }

  @Override
  protected void appendPrefix(StringBuilder buf, int value) {
    buf.append('(');
    buf.append(weightPrefix);
    // With prefix 310, raw 312345 gives (3103), and remainder leaves 12345, written 012345.
    buf.append(value / 100000);
    buf.append(')');
  }

  @Override
  protected int remainder(int value) {
    return value % 100000;
  }
}
