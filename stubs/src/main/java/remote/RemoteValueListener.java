package remote;

import com.google.firebase.database.DataSnapshot;

/** Plain stand-in for the Firebase value listener that the wrappers' Firebase half names: Firebase
 * is not served here; the app runs on RainbowDB (DatabaseManager). */
public interface RemoteValueListener {
    void onCancelled(RemoteError error);
    void onDataChange(DataSnapshot snapshot);
}
