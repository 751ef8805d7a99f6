package app.attrs;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Abstract only so it cannot be instantiated; all members are static.
 */
public abstract class Md5Hasher {

    public static final Boolean defaultFlag = true;

    /** Uppercase hex MD5 of the given string, padded to 32 digits; empty if MD5 is unavailable. */
    public static String md5Hex(String str) {
        String hex = "";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // Hashes every byte of the string in the platform charset.
            digest.update(str.getBytes());
            // The signum of 1 keeps the digest non-negative, so no minus sign appears; leading
            // zero bytes are dropped, and the loop below restores them.
            hex = new BigInteger(1, digest.digest()).toString(16).toUpperCase();
            while (hex.length() < 32) hex = "0" + hex;
        } catch (NoSuchAlgorithmException e) { }
        // Stays empty only if MD5 is unavailable.
        return hex;
    }

    /** MD5 of the lowercased key followed by the value, as lowercase hex. */
    public static String md5KeyedHash(String key, String value) {
        // Only the key is lowercased, so the hash depends on the value's case but not the key's.
        return md5Hex(key.toLowerCase() + value).toLowerCase();
    }

}
