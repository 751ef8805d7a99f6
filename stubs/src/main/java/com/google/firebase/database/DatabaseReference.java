package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Map;

/** Plain stand-in: Firebase is not served here, so this only lets the Firebase half of the code
 * build, with the members it calls, none of which works; the app runs on RainbowDB (DatabaseManager). */
public class DatabaseReference extends Query {
    public Query orderByKey() { throw new UnsupportedOperationException("Firebase is not served"); }
    public DatabaseReference push() { throw new UnsupportedOperationException("Firebase is not served"); }
    public DatabaseReference getRoot() { throw new UnsupportedOperationException("Firebase is not served"); }
    public DatabaseReference child(String path) { throw new UnsupportedOperationException("Firebase is not served"); }
    public String getKey() { throw new UnsupportedOperationException("Firebase is not served"); }
    public Task<Void> setValue(Object value) { throw new UnsupportedOperationException("Firebase is not served"); }
    public Task<Void> updateChildren(Map<String, Object> update) { throw new UnsupportedOperationException("Firebase is not served"); }
    public Task<Void> removeValue() { throw new UnsupportedOperationException("Firebase is not served"); }
}
