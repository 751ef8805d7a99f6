/*
 * Receives the outcome of one storage read and finishes the matching StorageRequest. It
 * unregisters the request from its Storage, writes the decoded bytes to the target stream on
 * success, closes the stream, and reports completion or failure to the request.
 */
package app.storage;

import android.util.Base64;

import app.database.WrappedValue;

import app.tasks.Operation;

import java.io.OutputStream;

class StreamReadCallback implements Operation.OperationCallback<Object> {

    final Storage storage;
    final StorageReference reference;
    final StorageRequest request;
    final OutputStream stream;

    StreamReadCallback(Storage storage, StorageReference r, StorageRequest rq, OutputStream psi) {
        this.storage = storage;
        this.reference = r;
        request = rq;
        stream = psi;
    }

    @Override
    public void onError(Object error, Operation operation) {

        // A close error is ignored so the request is still failed. The error is cast to
        // StorageException, the type handleResponse builds.
        try {
            Storage.detachRequest(this.storage, this.reference.getPath(), this.request);
            stream.close();
        } catch (Exception ee) {
        }

        request.fail((StorageException) error);
    }

    @Override
    public void onSuccess(Object object, Operation operation) {
        try {
            Storage.detachRequest(this.storage, this.reference.getPath(), this.request);
            // The payload arrives as Base64 text in the response value
            byte[] content = Base64.decode((String) ((WrappedValue) object).getValue(), Base64.NO_WRAP);
            // The total is the decoded byte length, not the Base64 text length; for example,
            // "AAAA" decodes to 3 bytes.
            request.getStats().setTotalBytes(content.length);
            request.getStats().setTotalBytes(content.length);
            stream.write(content);
            stream.close();
            request.complete();
        } catch (Exception e) {

            // A decode, cast or write failure closes the stream and fails the request with code
            // -13000 and status 500.
            try {
                stream.close();
            } catch (Exception ee) {
            }

            request.fail(new StorageException(-13000, 500, e));
        }
    }
}
