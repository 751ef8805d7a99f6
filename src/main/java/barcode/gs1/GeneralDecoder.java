package barcode.gs1;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

/**
 * Reads the general-purpose data of an RSS Extended code: numeric, alphanumeric and ISO/IEC 646
 * encodation with their latches, FNC1 ending each field, and the element strings with each AI in
 * parentheses.
 */
final class GeneralDecoder {

  private final BitArray information;
  private final EncodingState state = new EncodingState();
  private final StringBuilder buffer = new StringBuilder();

  GeneralDecoder(BitArray information) {
    this.information = information;
  }

  /**
   * Reads the bits from pos as an unsigned number, most significant bit first.
   */
  static int readNumericValue(BitArray information, int pos, int bits) {
    int value = 0;
    for (int i = 0; i < bits; i++) {
      value = (value << 1) | (information.get(pos + i) ? 1 : 0);
    }
    return value;
  }

  int extractNumericValue(int pos, int bits) {
    return readNumericValue(information, pos, bits);
  }

  /**
   * Appends the element strings of every field from initialPosition to the end of the data.
   */
  String decodeAll(StringBuilder buf, int initialPosition) throws NotFoundException, FormatException {
    int position = initialPosition;
    String remaining = null;
    while (true) {
      StringValue field = decodeGeneralField(position, remaining);
      appendElements(buf, field.getString());
      remaining = field.isCountSet() ? String.valueOf(field.getCount()) : null;
      if (field.getValue() == position) {
        return buf.toString();
      }
      position = field.getValue();
    }
  }

  /**
   * Decodes one field from pos, up to an FNC1 or the end of the data. A digit paired with a leading
   * FNC1 begins the next field and comes back as the count.
   */
  StringValue decodeGeneralField(int pos, String remaining) throws FormatException {
    buffer.setLength(0);
    if (remaining != null) {
      buffer.append(remaining);
    }
    state.setPosition(pos);
    DecodedResult result;
    int start;
    do {
      start = state.getPosition();
      if (state.isAlpha()) {
        result = parseCharacters(false);
      } else if (state.isIsoIec646()) {
        result = parseCharacters(true);
      } else {
        result = parseNumeric();
      }
    } while (!result.isValid() && state.getPosition() != start);
    return result.isValid() ? result.getValue() : new StringValue(state.getPosition(), buffer.toString());
  }

  /**
   * Numeric encodation: seven bits hold two digits as 11 * first + second + 8, where 10 stands for
   * FNC1. With only four to six bits left, four bits hold one last digit plus one.
   */
  private DecodedResult parseNumeric() throws FormatException {
    int size = information.getSize();
    while (state.getPosition() + 4 <= size) {
      int pos = state.getPosition();
      RangeValue pair;
      if (pos + 7 <= size) {
        int value = extractNumericValue(pos, 7);
        // A value below 8 starts with four 0 bits, the latch to alphanumeric.
        if (value < 8) {
          break;
        }
        pair = new RangeValue(pos + 7, (value - 8) / 11, (value - 8) % 11);
      } else {
        int value = extractNumericValue(pos, 4);
        if (value == 0) {
          break;
        }
        pair = new RangeValue(size, value - 1, 10);
      }
      state.setPosition(pair.getValue());
      if (pair.isFirstMax()) {
        StringValue field = pair.isSecondMax()
            ? new StringValue(pair.getValue(), buffer.toString())
            : new StringValue(pair.getValue(), buffer.toString(), pair.getSecond());
        return new DecodedResult(field, true);
      }
      buffer.append(pair.getFirst());
      if (pair.isSecondMax()) {
        return new DecodedResult(new StringValue(pair.getValue(), buffer.toString()), true);
      }
      buffer.append(pair.getSecond());
    }
    if (latch("0000")) {
      state.setAlpha();
    }
    return new DecodedResult();
  }

  /**
   * Alphanumeric or ISO/IEC 646 encodation. FNC1 ends the field and implies a latch to numeric;
   * 000 latches to numeric and 00100 to the other character set.
   */
  private DecodedResult parseCharacters(boolean iso) {
    CharacterValue c;
    while ((c = iso ? readIsoIec646(state.getPosition()) : readAlphanumeric(state.getPosition())) != null) {
      state.setPosition(c.getValue());
      if (c.isDollar()) {
        state.setNumeric();
        return new DecodedResult(new StringValue(c.getValue(), buffer.toString()), true);
      }
      buffer.append(c.getCharacter());
    }
    if (latch("000")) {
      state.setNumeric();
    } else if (latch("00100")) {
      if (iso) {
        state.setAlpha();
      } else {
        state.setIsoIec646();
      }
    }
    return new DecodedResult();
  }

  /**
   * Consumes the latch when the bits at the position match it, or as much of it as the data
   * still holds.
   */
  private boolean latch(String pattern) {
    int pos = state.getPosition();
    int size = information.getSize();
    if (pos >= size) {
      return false;
    }
    for (int i = 0; i < pattern.length() && pos + i < size; i++) {
      if (information.get(pos + i) != (pattern.charAt(i) == '1')) {
        return false;
      }
    }
    state.setPosition(Math.min(pos + pattern.length(), size));
    return true;
  }

  /**
   * Five bits 5 to 14 are the digits and 15 is FNC1, in both character sets.
   */
  private CharacterValue readDigit(int pos) {
    if (pos + 5 > information.getSize()) {
      return null;
    }
    int value = extractNumericValue(pos, 5);
    if (value == 15) {
      return new CharacterValue(pos + 5, '$');
    }
    return value >= 5 && value < 15 ? new CharacterValue(pos + 5, (char) ('0' + value - 5)) : null;
  }

  /**
   * Six bits 32 to 57 are A to Z, and 58 to 62 the punctuation * , - . /
   */
  private CharacterValue readAlphanumeric(int pos) {
    CharacterValue digit = readDigit(pos);
    if (digit != null || pos + 6 > information.getSize()) {
      return digit;
    }
    int value = extractNumericValue(pos, 6);
    if (value >= 32 && value < 58) {
      return new CharacterValue(pos + 6, (char) ('A' + value - 32));
    }
    return value >= 58 && value < 63 ? new CharacterValue(pos + 6, "*,-./".charAt(value - 58)) : null;
  }

  /**
   * Seven bits 64 to 89 are A to Z and 90 to 115 a to z; eight bits 232 to 252 are punctuation
   * and the space.
   */
  private CharacterValue readIsoIec646(int pos) {
    CharacterValue digit = readDigit(pos);
    if (digit != null || pos + 7 > information.getSize()) {
      return digit;
    }
    int value = extractNumericValue(pos, 7);
    if (value >= 64 && value < 90) {
      return new CharacterValue(pos + 7, (char) ('A' + value - 64));
    }
    if (value >= 90 && value < 116) {
      return new CharacterValue(pos + 7, (char) ('a' + value - 90));
    }
    if (pos + 8 > information.getSize()) {
      return null;
    }
    value = extractNumericValue(pos, 8);
    return value >= 232 && value < 253
        ? new CharacterValue(pos + 8, "!\"%&'()*+,-./:;<=>?_ ".charAt(value - 232)) : null;
  }

  /**
   * Appends one field as element strings. Data of an AI of predefined length is followed directly
   * by the next AI; any other data runs to the end of the field.
   */
  private static void appendElements(StringBuilder buf, String field) throws NotFoundException {
    int pos = 0;
    while (pos < field.length()) {
      String firstTwo = field.substring(pos, Math.min(pos + 2, field.length()));
      int prefix = firstTwo.matches("[0-9]{2}") ? Integer.parseInt(firstTwo) : -1;
      int aiLength = aiLength(prefix);
      int end = predefinedLength(prefix) == 0 ? field.length() : pos + aiLength + predefinedLength(prefix);
      if (aiLength == 0 || pos + aiLength > field.length() || end > field.length()) {
        throw NotFoundException.getNotFoundInstance();
      }
      buf.append('(').append(field, pos, pos + aiLength).append(')').append(field, pos + aiLength, end);
      pos = end;
    }
  }

  /**
   * Digits of the AIs that start with these two digits, or 0 where GS1 assigns none.
   */
  private static int aiLength(int prefix) {
    if (prefix >= 0 && prefix <= 4 || prefix >= 10 && prefix <= 22 && prefix != 14 && prefix != 18
        && prefix != 19 || prefix == 30 || prefix == 37 || prefix >= 90) {
      return 2;
    }
    if (prefix >= 23 && prefix <= 25 || prefix >= 40 && prefix <= 42 || prefix == 71) {
      return 3;
    }
    if (prefix >= 31 && prefix <= 36 || prefix == 39 || prefix == 43 || prefix == 70
        || prefix == 72 || prefix >= 80 && prefix <= 82) {
      return 4;
    }
    return 0;
  }

  /**
   * Data length of the AIs of predefined length, which need no FNC1 after them; 0 for the others.
   */
  private static int predefinedLength(int prefix) {
    if (prefix == 0) {
      return 18;
    }
    if (prefix >= 1 && prefix <= 3) {
      return 14;
    }
    if (prefix == 4) {
      return 16;
    }
    if (prefix >= 11 && prefix <= 19 || prefix >= 31 && prefix <= 36) {
      return 6;
    }
    return prefix == 20 ? 2 : prefix == 41 ? 13 : 0;
  }
}
