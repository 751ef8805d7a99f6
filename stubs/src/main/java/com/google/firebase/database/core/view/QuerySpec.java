package com.google.firebase.database.core.view;

/** Plain stand-in: Firebase is not served here, so this only lets the Firebase half of the code
 * build, with the members it calls, none of which works; the app runs on RainbowDB (DatabaseManager). */
public class QuerySpec {
    public boolean isDefault() { throw new UnsupportedOperationException("Firebase is not served"); }
    public Object getParams() { throw new UnsupportedOperationException("Firebase is not served"); }
}
