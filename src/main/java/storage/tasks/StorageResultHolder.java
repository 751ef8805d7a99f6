/*
 * Carries the finished outcome of one download from either backend, a Firebase task snapshot or
 * native transfer stats, with the other backend's field left null.
 */
package storage.tasks;

import app.storage.StorageRequest;

import com.google.firebase.storage.FileDownloadTask;

public class StorageResultHolder {
    FileDownloadTask.TaskSnapshot storageResult;
    StorageRequest.TransferStats nativeResult;

    public StorageResultHolder(FileDownloadTask.TaskSnapshot storageResult) {
        this.storageResult = storageResult;
        this.nativeResult = null;
    }

    public StorageResultHolder(StorageRequest.TransferStats storageResult) {
        this.storageResult = null;
        this.nativeResult = storageResult;
    }
}
