package com.google.firebase.database;

import com.google.firebase.database.core.view.QuerySpec;

import remote.RemoteValueListener;

/** Plain stand-in: Firebase is not served here, so this only lets the Firebase half of the code
 * build, with the members it calls, none of which works; the app runs on RainbowDB (DatabaseManager). */
public class Query {
    public QuerySpec getSpec() { throw new UnsupportedOperationException("Firebase is not served"); }
    public DatabaseReference getRef() { throw new UnsupportedOperationException("Firebase is not served"); }
    public void addListenerForSingleValueEvent(RemoteValueListener listener) { throw new UnsupportedOperationException("Firebase is not served"); }
    public RemoteValueListener addValueEventListener(RemoteValueListener listener) { throw new UnsupportedOperationException("Firebase is not served"); }
    public void removeEventListener(RemoteValueListener listener) { throw new UnsupportedOperationException("Firebase is not served"); }
    public void keepSynced(boolean keepSynced) { throw new UnsupportedOperationException("Firebase is not served"); }
    public Query startAt(String value) { throw new UnsupportedOperationException("Firebase is not served"); }
}
