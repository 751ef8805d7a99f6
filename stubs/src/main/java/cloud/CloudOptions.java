package cloud;

/** Plain stand-in for the Firebase type of this role that database.wrapper names: Firebase is not
 * served here; the app runs on RainbowDB (DatabaseManager). */
public class CloudOptions {
}
