package com.google.firebase.database;

/** Plain stand-in: Firebase is not served here, so this only lets the Firebase half of the code
 * build, with the members it calls, none of which works; the app runs on RainbowDB (DatabaseManager). */
public class FirebaseDatabase {
    public static FirebaseDatabase getInstance() { throw new UnsupportedOperationException("Firebase is not served"); }
    public static FirebaseDatabase getInstance(String url) { throw new UnsupportedOperationException("Firebase is not served"); }
    public DatabaseReference getReference() { throw new UnsupportedOperationException("Firebase is not served"); }
    public void goOffline() { throw new UnsupportedOperationException("Firebase is not served"); }
}
