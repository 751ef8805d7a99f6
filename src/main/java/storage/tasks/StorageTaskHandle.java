/*
 * Collects caller listeners for one download and is fed by StorageReference through cancel and the
 * notify methods. Each setter stores one listener of its kind, replacing any earlier one, and
 * returns this for chaining. cancel, notifyFailure and notifySuccess reach their listener only if
 * one is set, so events arriving before a listener is set are dropped.
 */
package storage.tasks;

import app.storage.StorageRequest;

import com.google.firebase.storage.FileDownloadTask;

public class StorageTaskHandle {
    private FileDownloadTask firebaseTask;
    private StorageRequest nativeTask;
    private SuccessListener successListener = null;
    private FailureListener failureListener = null;
    private CancelListener cancelListener = null;

    public StorageTaskHandle(FileDownloadTask task) {
        this.firebaseTask = task;
        this.nativeTask = null;
    }

    public StorageTaskHandle(StorageRequest task) {
        this.firebaseTask = null;
        this.nativeTask = task;
    }

    public StorageTaskHandle setCancelListener(CancelListener listener){
        cancelListener = listener;
        return this;
    }

    public StorageTaskHandle setFailureListener(FailureListener listener){
        failureListener = listener;
        return this;
    }

    public StorageTaskHandle setSuccessListener(SuccessListener listener){
        successListener = listener;
        return this;
    }

    /**
     * Notifies the cancel listener that the task was canceled.
     */
    public void cancel(){
        if(this.cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    /**
     * both success and failure: when it's done.
     * result is null if failed
     */
    public void notifyResult(StorageResultHolder result){

    }

    /**
     * failed
     */
    public void notifyFailure(Exception failure){
        if(this.failureListener != null){
            // The storage exceptions of both backends are wrapped in this package's
            // StorageException, keeping the original; any other exception passes through
            // unwrapped.
            if(failure instanceof app.storage.StorageException){
                failureListener.onFailure(new StorageException((app.storage.StorageException) failure));
            }else if(failure instanceof com.google.firebase.storage.StorageException){
                failureListener.onFailure(new StorageException((com.google.firebase.storage.StorageException) failure));
            }else{
                failureListener.onFailure(failure);
            }
        }
    }

    /**
     * Success
     */
    public void notifySuccess(StorageResultHolder result){
        // The holder reaches the listener unchanged, null included.
        if(this.successListener != null) {
            successListener.onSuccess(result);
        }
    }


    /**
     * Each listener interface has a single method, so lambdas can be passed to the setters.
     */
    public interface CancelListener{
        void onCancel();
    }
    public interface FailureListener{
        void onFailure(Exception failure);
    }

    public interface SuccessListener{
        void onSuccess(StorageResultHolder result);
    }
}
