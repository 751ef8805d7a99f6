package app.tasks;

/**
 * One request waiting for its reply. It settles once: complete reaches onSuccess, cancel onFailure
 * and fail onError; settling takes it out of its Logger.
 */
public class Operation<T> {
    public interface OperationCallback<T> {
        void onSuccess(T data, Operation op);
        default void onFailure(Object data, Operation op) {}
        default void onError(Object error, Operation op) {}
    }

    public final String id;
    private final Logger<T> owner;
    private final OperationCallback<T> callback;

    Operation(Logger<T> owner, String id, OperationCallback<T> callback) {
        this.owner = owner;
        this.id = id;
        this.callback = callback;
    }

    public void complete(T data) {
        owner.take(id);
        callback.onSuccess(data, this);
    }

    public void cancel(Object data) {
        owner.take(id);
        callback.onFailure(data, this);
    }

    public void fail(Exception error) {
        owner.take(id);
        callback.onError(error, this);
    }
}
