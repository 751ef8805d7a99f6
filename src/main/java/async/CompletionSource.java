package async;

/**
 * The outcome of a write that ReferenceWrapper.updateChildrenTask hands back: a result, a failure
 * or a cancel, then completion.
 */
public class CompletionSource<T> {
    private T result;
    private Exception error;
    private boolean canceled;
    private boolean completed;

    public void succeed(T value) {
        result = value;
    }

    public void fail(Exception exception) {
        error = exception;
    }

    public void cancel(Object reason) {
        canceled = true;
    }

    public void complete(T value) {
        completed = true;
    }
}
