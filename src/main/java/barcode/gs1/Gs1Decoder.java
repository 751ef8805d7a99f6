package barcode.gs1;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import com.google.zxing.common.BitArray;

/**
 * Parses strings of digits that represent a RSS Extended code.
 */
public abstract class Gs1Decoder {

  private final BitArray information;
  private final GeneralDecoder generalDecoder;

  Gs1Decoder(BitArray information) {
    this.information = information;
    this.generalDecoder = new GeneralDecoder(information);
  }

  public static Gs1Decoder create(BitArray information) {
    // When information.get(1) holds, AI 01 is decoded with its first digit taken from the stream.
    if (information.get(1)) {
      return new Ai01Decoder(information);
    }
    // Without bit 2, the whole payload is read as plain general-field data.
    if (!information.get(2)) {
      return new PlainDecoder(information);
    }

    // Codes are tried at 4, then 5, then 7 bits. Longer codes start differently, since 12 begins
    // 0110 (6) and 56 begins 0111 (7), so they never match 4 or 5.
    int fourBitEncodationMethod = GeneralDecoder.readNumericValue(information, 1, 4);
    switch (fourBitEncodationMethod) {
      case 4:
        return new Ai3103Decoder(information);
      case 5:
        return new Ai3202Decoder(information);
    }

    int fiveBitEncodationMethod = GeneralDecoder.readNumericValue(information, 1, 5);
    switch (fiveBitEncodationMethod) {
      case 12:
        return new Ai392xDecoder(information);
      case 13:
        return new Ai393xDecoder(information);
    }

    int sevenBitEncodationMethod = GeneralDecoder.readNumericValue(information, 1, 7);
    switch (sevenBitEncodationMethod) {
      // Even codes pair with 310 and odd codes with 320, and each pair moves the date AI through
      // 11, 13, 15 and 17.
      case 56:
        return new AiWeightDateDecoder(information, "310", "11");
      case 57:
        return new AiWeightDateDecoder(information, "320", "11");
      case 58:
        return new AiWeightDateDecoder(information, "310", "13");
      case 59:
        return new AiWeightDateDecoder(information, "320", "13");
      case 60:
        return new AiWeightDateDecoder(information, "310", "15");
      case 61:
        return new AiWeightDateDecoder(information, "320", "15");
      case 62:
        return new AiWeightDateDecoder(information, "310", "17");
      case 63:
        return new AiWeightDateDecoder(information, "320", "17");
    }

    // An unmatched code throws an unchecked exception, unlike the NotFoundException and
    // FormatException thrown while decoding.
    throw new IllegalStateException("unknown decoder: " + information);
  }

  public abstract String decodeInformation() throws NotFoundException, FormatException;

  protected final GeneralDecoder getGeneralDecoder() {
    return generalDecoder;
  }

  protected final BitArray getInformation() {
    return information;
  }
}
