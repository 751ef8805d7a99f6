package app.attrs;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.parent.R;

/**
 * Holds static configuration tables and helpers; the MD5 helpers and defaultFlag come from
 * Md5Hasher.
 */
public class AppConfig extends Md5Hasher {

    /** Interval steps in increasing order; the last entry is unbounded. */
    public static final int retryIntervals[] = { 10, 30, 60, Integer.MAX_VALUE };

    /** Interval steps in increasing order; the last entry is unbounded. */
    public static final int pollIntervals[] = { 10, 30, 60, Integer.MAX_VALUE };

    /** Package names handled specially by the app. */
    public static final String blockedPackages[] = {
            "com.pelrelio.lugusstabdbg", "com.pelrelio.lugusstab", "com.pelrelio.lugusttab",
            "com.android.settings", "com.google.android.apps.work.clouddpc",
            "com.apo.apotests", "com.pelrelio.genio",
            "com.pelrelio.knoxsdk",
            "com.samsung.android.kidsinstaller", "com.sec.kidsplat.kidsbrowser",
            "com.pelrelio.systemapps" };
    /** Firebase database URLs. */
    public static final String firebaseUrls[] = {
        "https://realtime-db.example",
        "https://realtime-db-1.example",
        "https://realtime-db-2.example",
        "https://realtime-db-3.example",
        "https://realtime-db-4.example",
    };

    /** Application name. */
    public static String getAppLabel(Context context) { return context.getString(R.string.app_name); }
    /** Font bundled as a resource. */
    public static Typeface getTypeface(Context c) { return ResourcesCompat.getFont(c, R.font.w6); }
    /** Checks that the code starts with "c" and has 32 or 33 characters. */
    public static boolean isValidCode(Context context, String code) { 
        // A null code throws NullPointerException here; the context argument is not used.
        int len = code.length();
        // Example: "c" followed by 31 more characters (32 in all) passes; the same string starting
        // with "C" fails, because the check is case-sensitive.
        return code.startsWith("c") && (len == 32 || len == 33); }

}
