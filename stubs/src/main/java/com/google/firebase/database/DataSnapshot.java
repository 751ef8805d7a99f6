package com.google.firebase.database;

/** Plain stand-in: Firebase is not served here, so this only lets the Firebase half of the code
 * build, with the members it calls, none of which works; the app runs on RainbowDB (DatabaseManager). */
public class DataSnapshot {
    public DataSnapshot child(String path) { throw new UnsupportedOperationException("Firebase is not served"); }
    public boolean exists() { throw new UnsupportedOperationException("Firebase is not served"); }
    public Iterable<DataSnapshot> getChildren() { throw new UnsupportedOperationException("Firebase is not served"); }
    public long getChildrenCount() { throw new UnsupportedOperationException("Firebase is not served"); }
    public String getKey() { throw new UnsupportedOperationException("Firebase is not served"); }
    public DatabaseReference getRef() { throw new UnsupportedOperationException("Firebase is not served"); }
    public Object getValue() { throw new UnsupportedOperationException("Firebase is not served"); }
    public boolean hasChild(String path) { throw new UnsupportedOperationException("Firebase is not served"); }
    public boolean hasChildren() { throw new UnsupportedOperationException("Firebase is not served"); }
}
