package cloud;

import android.content.Context;

/** Plain stand-in for the Firebase app that DatabaseManager's Firebase flow starts: Firebase is not
 * served here, so none of these works; the app runs on RainbowDB (DatabaseManager's rule). */
public class CloudApp {
    public static CloudApp initialize(Context context) { throw new UnsupportedOperationException("Firebase is not served"); }
    public static CloudApp initializeWithOptions(Context context, CloudOptions options) { throw new UnsupportedOperationException("Firebase is not served"); }
    public static CloudApp initializeWithName(Context context, CloudOptions options, String name) { throw new UnsupportedOperationException("Firebase is not served"); }
}
