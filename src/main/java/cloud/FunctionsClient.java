package cloud;

import android.content.Context;

import app.database.RequestBridge;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's client for its cloud functions (CloudFunctions). The app runs on RainbowDB, so each
 * call goes through RequestBridge, which posts it to the server's service/&lt;app&gt;/&lt;name&gt; with the
 * signed-in user's token; the region is the server's business.
 */
public class FunctionsClient {

    public interface ResultCallback {
        void onStart();

        void onFailure();

        String onResult(HashMap<String, Object> result);
    }

    private final Context context;

    private FunctionsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FunctionsClient getInstance(Context context, String region) {
        return new FunctionsClient(context);
    }

    /**
     * Calls the named function with data. The reply reaches onResult on the main thread, each top-level
     * value as RequestBridge gives it, as text, except objects and lists, which are read back as JSON
     * so that they keep their shape; a reply without "code" gets defaultCode. A call that fails
     * reaches onFailure.
     */
    public void call(String name, Map<String, Object> data, String defaultCode, ResultCallback callback) {
        callback.onStart();
        final HashMap<String, Object> reply = new HashMap<>();
        RequestBridge.getInstance().callService(context, name, data, new RequestBridge.RequestCallback() {
            @Override
            public void onSuccess() {
                callback.onResult(reply);
            }

            @Override
            public void onError() {
                callback.onFailure();
            }

            @Override
            public String onResult(HashMap<String, Object> result) {
                for (Map.Entry<String, Object> entry : result.entrySet()) {
                    String text = entry.getValue().toString();
                    reply.put(entry.getKey(), text.startsWith("{") || text.startsWith("[") ? JsonParser.parseString(text) : text);
                }
                reply.putIfAbsent("code", defaultCode);
                return null;
            }
        });
    }
}
