/*
 * Turns Serializable objects into strings of letters and back, using Java serialization and an
 * encoding of two letters per byte.
 */
package app.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerialCodec {

    /**
     * Returns null for a null or empty string, and retval when decoding or reading the object
     * fails; this includes an odd-length string, whose last pair is incomplete.
     */
    public static Object deserialize(String str, Object retval) throws IOException {
        if(str != null && str.length() != 0) {
            try {
                ByteArrayInputStream b = new ByteArrayInputStream(decodeHex(str));
                ObjectInputStream o = new ObjectInputStream(b);
                return o.readObject();
            } catch (Exception e) {
                return retval;
            }
        } else {
            return null;
        }
    }

    // Each byte is stored as two characters 'a'..'p', high nibble first
    public static byte[] decodeHex(String str) {
        byte[] bytes = new byte[str.length() / 2];

        int i;
        for(i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            // Example: the byte -1 is stored as "pp"; 'p' minus 97 is 15, 15 * 16 = 240 casts to
            // -16, and adding 15 gives -1 again.
            bytes[i / 2] = (byte)((c - 97) * 16);
            c = str.charAt(i + 1);
            bytes[i / 2] += c - 97;
        }

        return bytes;
    }

    public static String encodeHex(byte[] bytes) {
        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < bytes.length; ++i) {
            // The shift sign-extends negative bytes, so & 15 is needed to keep the high nibble in
            // 0..15.
            buf.append((char)(97 + (bytes[i] >> 4 & 15)));
            buf.append((char)(97 + (bytes[i] & 15)));
        }

        return buf.toString();
    }

    public static String serialize(Serializable o) throws IOException {
        if(o == null) {
            // An empty string is returned both for null and on failure, and deserialize turns it
            // back into null.
            return "";
        } else {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ObjectOutputStream t = new ObjectOutputStream(b);
                t.writeObject(o);
                t.close();
                return encodeHex(b.toByteArray());
            } catch (Exception e) {
                return "";
            }
        }
    }
}
