/*
 * Wraps one storage location from either Firebase or the native backend; each constructor sets its
 * own field and nulls the other. putFile downloads the location into a local file and adapts the
 * backend's callbacks into calls on a StorageTaskHandle. Firebase reports completion, cancel,
 * failure and success separately. The native request reports only finished stats or a failure,
 * each followed by a result notification.
 */
package storage.tasks;

import app.storage.StorageRequest;

import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;

import java.io.File;

public class StorageReference implements Comparable<StorageReference> {
    /**
     * Only one of these is non-null; both instance methods branch on firebaseReference.
     */
    com.google.firebase.storage.StorageReference firebaseReference;
    app.storage.StorageReference nativeReference;

    public StorageReference(com.google.firebase.storage.StorageReference firebaseReference) {
        this.firebaseReference = firebaseReference;
        this.nativeReference = null;
    }

    public StorageReference(app.storage.StorageReference nativeReference){
        this.firebaseReference = null;
        this.nativeReference = nativeReference;
    }


    /** Reports finished native transfer stats as success and as result. */
    private static void deliverResult(StorageTaskHandle handler, StorageRequest.TransferStats data) {
        // Builds a separate holder for each notification, both wrapping the same stats.
        handler.notifySuccess(new StorageResultHolder(data));
        handler.notifyResult(new StorageResultHolder(data));
    }

    /** Reports a native failure, followed by an empty result. */
    private static void deliverFailure(StorageTaskHandle handler, Exception failure) {
        // The null result marks the request as done with nothing to return.
        handler.notifyFailure(failure);
        handler.notifyResult(null);
    }

    /** Reports the completed Firebase task's snapshot, or null when it failed or has no result. */
    private static void deliverTask(StorageTaskHandle handler, Task firebaseTask){
        // The exception is checked first because getResult on a failed Task throws instead of
        // returning.
        if(firebaseTask.getException() == null){
            if(firebaseTask.getResult() != null) {
                // The cast holds since the only task passed here comes from getFile, a
                // FileDownloadTask.
                handler.notifyResult(new StorageResultHolder((FileDownloadTask.TaskSnapshot) firebaseTask.getResult()));
            }else{
                handler.notifyResult(null);
            }
        }else{
            handler.notifyResult(null);
        }

    }

    private static void deliverCancel(StorageTaskHandle handler){
        // Forwards cancellation to the handle's cancel listener, if one is set.
        handler.cancel();
    }

    private static void deliverException(StorageTaskHandle handler, Exception e){
        handler.notifyFailure(e);
    }

    private static void deliverSuccess(StorageTaskHandle handler, FileDownloadTask.TaskSnapshot ev){
        handler.notifySuccess(new StorageResultHolder(ev));
    }


    // ------------------------------------------------------------------------------------------
    // --------------------------- LOGIC
    // ------------------------------------------------------------------------------------------

    @Override
    public int compareTo(StorageReference other) {
        // Compares within this reference's backend, so other must wrap the same kind; its matching
        // field is the one passed on.
        if(this.firebaseReference != null){
            return firebaseReference.compareTo(other.firebaseReference);
        }else{
            return nativeReference.comparePath(other.nativeReference);
        }
    }

    /**
     * Downloads this location into file, through getFile on Firebase and downloadTo natively, and
     * returns the handle once the listeners are wired.
     */
    public StorageTaskHandle putFile(File file){
        if(firebaseReference != null){
            FileDownloadTask data = firebaseReference.getFile(file);
            StorageTaskHandle handler = new StorageTaskHandle(data);
            // Completion yields the snapshot result or null; cancel, failure and success go to the
            // matching handle methods.
            data.addOnCompleteListener((task)-> deliverTask(handler, task));
            data.addOnCanceledListener(()-> deliverCancel(handler));
            data.addOnFailureListener((e) -> deliverException(handler, e));
            data.addOnSuccessListener((ev) -> deliverSuccess(handler, ev));
            return handler;
        }else{

            StorageRequest stf = nativeReference.downloadTo(file);
            StorageTaskHandle handler = new StorageTaskHandle(stf);
            // Natively, finished stats become success plus result, and a failure becomes failure
            // plus a null result.
            stf.setStatsListener((dat)-> deliverResult(handler, dat));
            stf.setFailureListener((e)-> deliverFailure(handler, e));
            return handler;
        }
    }
}
