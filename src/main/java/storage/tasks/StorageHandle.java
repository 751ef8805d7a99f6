/*
 * Picks a storage backend once at creation: Firebase when DatabaseManager reports it initialized,
 * the native default otherwise. It then hands out references on that backend.
 */
package storage.tasks;

import app.storage.Storage;
import database.wrapper.DatabaseManager;

import com.google.firebase.storage.FirebaseStorage;

public class StorageHandle {

    private FirebaseStorage firebaseStorage;
    private Storage nativeStorage;

    public static StorageHandle create () {
        if (DatabaseManager.isInitialized())
        {
            return new StorageHandle(FirebaseStorage.getInstance());
        }
        else
        {
            return new StorageHandle(Storage.getDefault());
        }
    }

    public StorageReference getReference(String path){
        // Branches on which field is set, so a path resolves on the same backend as the handle.
        if(firebaseStorage != null){
            return new StorageReference(firebaseStorage.getReference(path));
        }else{
            return new StorageReference(nativeStorage.createLocation(path));
        }
    }

    public StorageHandle(FirebaseStorage storage) {
        this.firebaseStorage = storage;
        this.nativeStorage = null;
    }

    public StorageHandle(Storage storage) {
        this.firebaseStorage = null;
        this.nativeStorage = storage;
    }
}
