package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/** Plain stand-in: Firebase is not served here, so this only lets the Firebase half of the code
 * build, with the members it calls, none of which works; the app runs on RainbowDB (DatabaseManager). */
public abstract class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot {
    }
}
