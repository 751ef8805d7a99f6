/*
 * Calls named server-side services over HTTP. init stores the base URL, app name and context in
 * static fields that every instance reads. callService turns the input into JSON, asks RainbowAuth
 * for the current token, posts the JSON to the service URL on a background thread and turns the
 * JSON reply into a map of strings. Results reach a RequestCallback: onResult on the background
 * thread, then onSuccess or onError on the main thread.
 */
package app.database;

import auth.session.RainbowAuth;
import auth.session.Credentials;
import auth.session.JwtToken;

import app.tasks.Scheduler;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RequestBridge {
    private static String baseUrl = "";
    private static String appName = "";
    public AppLog.LogLevel logLevel = AppLog.LogLevel.ERROR;
    public static OkHttpClient httpClient;
    private static Context context;
    private static RequestBridge instance;

    static String getAppName() {
        return appName;
    }

    static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Builds the shared client on first use with 10-second connect, read and write timeouts and a
     * 60-second limit on the whole call; a client already assigned to the public field is kept as
     * it is.
     */
    static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = (new OkHttpClient.Builder()).connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).callTimeout(60L, TimeUnit.SECONDS).build();
        }

        return httpClient;
    }

    public static RequestBridge getInstance() {
        if (instance == null) {
            instance = new RequestBridge();
        }

        return instance;
    }

    /**
     * Null arguments become empty strings so that URL building never meets null.
     */
    public static void init(Context app, String _baseUrl, String _appName) {
        context = app;
        baseUrl = _baseUrl != null ? _baseUrl : "";
        appName = _appName != null ? _appName : "";
    }

    /**
     * data must be a Map or a JSONObject; anything else fails the cast and is reported through
     * onError. Map values are sent in their toString form, so numbers and nested maps arrive as
     * strings.
     */
    public void callService(Context ctx, final String serviceName, Object data, final RequestBridge.RequestCallback callback) {
        try {
            final JSONObject oData;
            if (data instanceof Map) {
                Map<String, Object> inputData = (Map)data;
                oData = new JSONObject();

                Map.Entry pair;
                for(Iterator entryIterator = inputData.entrySet().iterator(); entryIterator.hasNext(); oData.put((String)pair.getKey(), pair.getValue().toString())) {
                    pair = (Map.Entry)entryIterator.next();
                }
            } else {
                oData = (JSONObject)data;
            }

            RainbowAuth.getInstance().fetchUserProfile(false, new Credentials.Callback() {
                // Runs the request synchronously, so it must be kept off the main thread; a
                // non-2xx status gives onError. Each top-level field of the JSON reply is stored
                // as its string form, and a field that fails is logged and skipped. A body that
                // cannot be read or parsed as a JSON object ends in onError.
                private void execute(OkHttpClient client, Request request, RequestBridge.RequestCallback callback) {
                    try {
                        Response response = client.newCall(request).execute();
                        if (!response.isSuccessful()) {
                            Scheduler.runOnMain(callback::onError);
                            return;
                        }

                        JSONObject serverResponse = new JSONObject(response.body().string());
                        HashMap<String, Object> outputData = new HashMap();
                        Iterator objKeys = serverResponse.keys();

                        // The outer loop runs only once; the break follows the callbacks.
                        while(true) {
                            while(objKeys.hasNext()) {
                                String szKey = (String)objKeys.next();

                                try {
                                    outputData.put(szKey, serverResponse.get(szKey).toString());
                                } catch (Exception e) {
                                    AppLog.error(RequestBridge.this.logLevel, "RBFunctions", e.toString());
                                }
                            }

                            // onResult runs on this background thread, before onSuccess is posted
                            // to the main thread.
                            callback.onResult(outputData);
                            Scheduler.runOnMain(callback::onSuccess);
                            break;
                        }
                    } catch (Exception e) {
                        AppLog.error(RequestBridge.this.logLevel, "RBFunctions", e.toString());
                        Scheduler.runOnMain(callback::onError);
                    }

                }

                @Override
                public void onSuccess(JwtToken jwtToken) {
                    try {
                        String authToken = "";
                        if (jwtToken != null) {
                            authToken = jwtToken.token;
                        }

                        MediaType JSON = MediaType.get("application/json; charset=utf-8");
                        OkHttpClient client = RequestBridge.getHttpClient();
                        // No slash is added between the base URL and "service/", so the base must
                        // end in one: base "B/", app "demo" and service "sum" give
                        // "B/service/demo/sum".
                        String host_url = RequestBridge.getBaseUrl() + "service/" + RequestBridge.getAppName() + "/" + serviceName;
                        RequestBody body = RequestBody.create(oData.toString(), JSON);
                        Request request;
                        // A missing or empty token sends the request without an Authorization
                        // header.
                        if (authToken.isEmpty()) {
                            request = (new Request.Builder()).url(host_url).post(body).build();
                        } else {
                            request = (new Request.Builder()).url(host_url).addHeader("Authorization", "Bearer " + authToken).post(body).build();
                        }

                        Request finalRequest = request;
                        // execute blocks on the network call, so it is moved to a background
                        // thread.
                        Scheduler.runInBackground(() -> {
                            this.execute(client, finalRequest, callback);
                        });
                    } catch (Exception e) {
                        AppLog.error(RequestBridge.this.logLevel, "RBFunctions", e.toString());
                        Scheduler.runOnMain(callback::onError);
                    }

                }

                // A failed profile lookup ends in onError, and the error detail is dropped.
                @Override
                public void onFailure(BridgeException error) {
                    Scheduler.runOnMain(callback::onError);
                }
            });
        } catch (Exception e) {
            AppLog.error(this.logLevel, "RBFunctions", e.toString());
            Scheduler.runOnMain(callback::onError);
        }

    }

    public void setLogLevel(AppLog.LogLevel level) {
        this.logLevel = level;
    }

    /**
     * onResult receives the parsed reply on the request thread; onSuccess and onError are posted
     * to the main thread.
     */
    public interface RequestCallback {
        void onSuccess();

        void onError();

        String onResult(HashMap<String, Object> result);
    }
}
