/*
 * Handle for one download. It holds the transfer stats and at most one failure listener and one
 * stats listener, each set fluently. fail and complete post the matching listener call to the main
 * thread through Scheduler. They do nothing when that listener is unset or the completed flag is
 * true.
 */
package app.storage;

import app.tasks.Scheduler;

public class StorageRequest {

    public static class TransferStats {

        /**
         * Byte counts, both zero until the reader sets them.
         */
        private long transferredBytes = 0L;
        private long totalBytes = 0L;

        public void setTotalBytes(long size) {
            this.totalBytes = size;
        }

        public void setTransferredBytes(long bytes) {
            transferredBytes = bytes;
        }
    }

    public interface StatsListener {
        void onStatsReady(TransferStats stats);
    }

    public interface FailureListener {
        void onFailure(Exception exception);
    }

    private StorageReference location;
    private boolean completed = false;
    private TransferStats stats = new TransferStats();
    private StatsListener statsListener = null;
    private FailureListener failureListener = null;

    public StorageRequest(StorageReference location) {
        this.location = location;
    }

    private void notifyFailure(Exception e) {
        this.failureListener.onFailure(e);
    }

    private void notifyStats() {
        this.statsListener.onStatsReady(this.stats);
    }

    public StorageRequest setFailureListener(FailureListener failureListener) {
        this.failureListener = failureListener;
        return this;
    }

    public StorageRequest setStatsListener(StatsListener statsListener) {
        this.statsListener = statsListener;
        return this;
    }

    /**
     * The listener is checked when fail runs, so a listener set afterwards is not called for this
     * failure.
     */
    public void fail(StorageException exception) {
        if ((this.failureListener != null) && !this.completed) {
            Scheduler.runOnMain(() -> notifyFailure(exception));
        }
    }

    public void complete() {
        if ((this.statsListener != null) && !this.completed) {
            // The listener receives the stats object itself, so it sees the values as they are
            // when the main thread runs the callback.
            Scheduler.runOnMain(this::notifyStats);
        }
    }

    public TransferStats getStats() {
        return this.stats;
    }
}
