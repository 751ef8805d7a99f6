package app.attrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void appLabelComesFromTheLinkedResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Lugus", AppConfig.getAppLabel(context));
    }

    @Test
    public void qrCodeMustStartWithLowerCaseCAndHave32Or33Characters() {
        String body = "0123456789abcdef0123456789abcde";
        assertTrue(AppConfig.isValidCode(null, "c" + body));
        assertTrue(AppConfig.isValidCode(null, "c" + body + "f"));
        assertFalse(AppConfig.isValidCode(null, "C" + body));
        assertFalse(AppConfig.isValidCode(null, "c" + body.substring(1)));
        assertFalse(AppConfig.isValidCode(null, "c" + body + "ff"));
    }

    @Test
    public void signInPasswordIsLowerCaseMd5OfLowerCaseEmailAndPin() {
        assertEquals("8a9cf43afd5dee5564c6abebb1ec5aba", AppConfig.md5KeyedHash("Parent@Mail.com", "1234"));
    }
}
