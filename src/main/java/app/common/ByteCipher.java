/*
 * Converts text to a hex string and back with a repeating byte key. encryptToHex reverses the
 * text, subtracts the key bytes modulo 256 and writes two hex digits per byte. decryptFromHex
 * parses the digits, adds the key bytes back, removes tab characters and reverses again. Text
 * bytes use the platform default charset.
 */
package app.common;

/**
 * Byte-level obfuscation cipher. Each byte is combined modulo 256
 * with a cyclic key; strings are reversed and hex-encoded.
 */
public class ByteCipher {

    /**
     * Reads the byte as 0..255 rather than signed, so the modulo sums stay non-negative.
     */
    private static int uint(byte iByte) {
        return iByte & 0xff;
    }

    public static String encryptToHex(byte[] key, String input) {
        if(input.equals("")) return "";

        StringBuilder hex = new StringBuilder();

        String inputRev = new StringBuilder(input).reverse().toString();
        byte[] bytes = inputRev.getBytes();

        ByteCipher.decryptBytes(key, bytes, 0);
        for(byte i: bytes) {
            String hexVal = Integer.toHexString(ByteCipher.uint(i));
            if(hexVal.length() < 2) hexVal = '0' + hexVal;
            hex.append(hexVal);
        }

        return hex.toString();
    }

    public static void encryptBytes(byte[] key, byte[] bytes, int offset) {
        int len = bytes.length, keyLen = key.length, mod = 0;
        for(int i = offset; i < len; i++) {
            bytes[i] = (byte)((uint(bytes[i]) + uint(key[mod])) % 256);
            mod++;
            mod = mod%keyLen;
        }
    }

    public static void decryptBytes(byte[] key, byte[] bytes, int offset) {
        int len = bytes.length, keyLen = key.length, mod = 0;
        for(int i = offset; i < len; i++) {
            // Adding 256 keeps the sum non-negative: 0x10 with key byte 0x20 gives 0xF0, and
            // encryptBytes turns 0xF0 back into 0x10.
            bytes[i] = (byte)((uint(bytes[i]) + 256 - uint(key[mod])) % 256);
            mod++;
            mod = mod%keyLen;
        }
    }

    public static String decryptFromHex(byte[] key, String hexStr) {
        if(hexStr.equals("")) return "";

        // An odd-length string drops its last digit.
        byte[] bytes = new byte[hexStr.length()/2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
        }

        encryptBytes(key, bytes, 0);
        String[] strings = new String(bytes).split("\t");

        StringBuilder s = new StringBuilder();
        for (String string : strings) s.append(string);
        s = new StringBuilder(s.toString()).reverse();
        return s.toString();
    }
}
