package remote;

/** Plain stand-in for the Firebase database error that the wrappers' Firebase half names: Firebase
 * is not served here; the app runs on RainbowDB (DatabaseManager). */
public class RemoteError {
}
