package remote;

import java.util.Collections;
import java.util.Map;

/** Plain stand-in for Firebase's server-value map, which the Firebase mode of ServerValues loads:
 * Firebase is not served here; the app runs on RainbowDB (DatabaseManager). */
public class ServerValueMap {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
