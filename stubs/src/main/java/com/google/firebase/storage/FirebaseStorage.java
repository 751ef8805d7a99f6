package com.google.firebase.storage;

/** Plain stand-in: Firebase is not served here, so this only lets the Firebase half of the code
 * build, with the members it calls, none of which works; the app runs on RainbowDB (DatabaseManager). */
public class FirebaseStorage {
    public static FirebaseStorage getInstance() { throw new UnsupportedOperationException("Firebase is not served"); }
    public StorageReference getReference(String location) { throw new UnsupportedOperationException("Firebase is not served"); }
}
