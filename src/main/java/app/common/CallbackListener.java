/*
 * Callback contract for retry, close, back and selection-with-data events.
 */
package app.common;

public interface CallbackListener {
    void onRetry();
    void onClose();
    void onBack();
    void onSelected(String data);
}
