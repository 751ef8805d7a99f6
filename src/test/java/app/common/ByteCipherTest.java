package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ByteCipherTest {

    @Test
    public void exportedFileTextDecryptsBackWithTheSameKey() {
        byte[] key = "FILE_KEY_PLACEHOLDER".getBytes();
        String json = "{\"name\":\"Ana\",\"categories\":[\"ads\",\"porn\"],\"pin\":\"0000\"}";
        String hex = ByteCipher.encryptToHex(key, json);
        assertFalse(hex.contains("Ana"));
        assertEquals(json.length() * 2, hex.length());
        assertEquals(json, ByteCipher.decryptFromHex(key, hex));
    }
}
