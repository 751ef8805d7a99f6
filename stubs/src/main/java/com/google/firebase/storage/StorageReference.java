package com.google.firebase.storage;

import java.io.File;

/** Plain stand-in: Firebase is not served here, so this only lets the Firebase half of the code
 * build, with the members it calls, none of which works; the app runs on RainbowDB (DatabaseManager). */
public class StorageReference implements Comparable<StorageReference> {
    public FileDownloadTask getFile(File destinationFile) { throw new UnsupportedOperationException("Firebase is not served"); }
    @Override
    public int compareTo(StorageReference other) { throw new UnsupportedOperationException("Firebase is not served"); }
}
