/*
 * Sends requests to named server functions through one shared, lazily created client, and turns
 * each reply into exactly one method on a caller-supplied callback interface. Each public method
 * first calls ensureFunctions. It then fills a map with underscore-keyed parameters plus the
 * device language as "_l_" and calls one function by name. An anonymous ResultCallback parses the
 * reply's "code" entry and switches on it. Transport failures and codes that are not listed go to
 * onError. getDeviceHomeFilter and getDeviceHomeProfile also unpack the reply's "data" object into
 * filter settings before choosing a callback. Each onResult hands the code back to the client as a
 * string.
 */
package com.pelrelio.sync;

import com.google.gson.Gson;

import android.content.Context;
import android.util.Log;

import com.pelrelio.parent.internetperms.MarkersItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudFunctions {

    /**
     * Shared client for every call. It is null until the first ensureFunctions call creates it and
     * is reused from then on.
     */
    private static cloud.FunctionsClient functions;

    /**
     * Reply of checkDeviceHome. Code 0 is onSuccess, 1 onAlreadyLinked, 2 onExpired, 3 onDenied, 4
     * onLimit and 15 onBlocked. Any other code, and any transport failure, is onError.
     */
    public interface DeviceHomeCallback {
        void onError();
        void onSuccess();
        void onLimit();
        void onAlreadyLinked();
        void onDenied();
        void onExpired();
        void onBlocked();
    }

    /**
     * Reply of unlinkDeviceRemote. Code 0 is onSuccess, 16 onNotLinked, and anything else onError.
     */
    public interface DeviceUnlinkCallback {
        void onError();
        void onSuccess();
        void onNotLinked();
    }

    /**
     * Reply of linkDevice. Code 0 is onSuccess, 4 onAlreadyLinked, 11 onInvalidCode, and anything
     * else onError.
     */
    public interface DeviceLinkCallback {
        void onError();
        void onSuccess();
        void onAlreadyLinked();
        void onInvalidCode();
    }

    /**
     * Reply of requestNewParentPin. Code 0 is onSuccess, 4 onCodeSent, 5 onRetryLater, 8
     * onBlocked, and anything else onError.
     */
    public interface RequestPinCallback {
        void onError();
        void onSuccess();
        void onCodeSent();
        void onRetryLater();
        void onBlocked();
    }

    /**
     * Reply of requestParentChangePin. Code 0 is onSuccess, 4 onWrongPin, 6 onRetryLater, 13
     * onLocked, 14 onExpired, and anything else onError.
     */
    public interface ParentChangePinCallback {
        void onError();
        void onSuccess();
        void onWrongPin();
        void onRetryLater();
        void onExpired();
        void onLocked();
    }

    /**
     * Reply of requestParentForgotPin. Code 0 is onSuccess, 4 onCodeSent, 5 onRetryLater, 12
     * onSecurityFailed, and anything else onError.
     */
    public interface ForgotPinCallback {
        void onError();
        void onSuccess();
        void onCodeSent();
        void onRetryLater();
        void onSecurityFailed();
    }

    /**
     * Reply of restoreParentUser. The same code maps to different callbacks than in the other
     * interfaces: here 4 is onNotFound, while for createParentUser 4 is onAlreadyExists.
     */
    public interface RestoreUserCallback {
        void onError();
        void onSuccess();
        void onNotFound();
        void onInvalidEmail();
        void onLimit();
        void onAlreadyRestored();
        void onDisabled();
        void onWrongCode();
    }
    /**
     * Reply of createParentUser, which maps codes 0 and 4 to 11 onto these methods. Any other code
     * is onError.
     */
    public interface ParentUserCallback {
        void onError();
        void onSuccess();
        void onAlreadyExists();
        void onInvalidInput();
        void onNotFound();
        void onLimitReached();
        void onPinMismatch();
        void onPinRequired();
        void onExpired();
    }

    public interface SerialCheckCallback {
        void onError();
        void onPending();
        void onRequested();
        void onRegistered();
    }

    /**
     * Shared by getDeviceHomeFilter and getDeviceHomeProfile. Code 17 is onCode17 and 18 is
     * onFilterReady. onFilterReady receives back the context and section the caller passed in.
     */
    public interface DeviceHomeFilterCallback {
        void onError();
        void onCode17();
        void onFilterReady(Context context, String deviceSection, int deviceKind, ArrayList<MarkersItem> webMarkers, ArrayList<String> blackedWeb, String baseFilter, String filter, int securityLevel);
    }

    /**
     * Sends s as "_s_" and p as "_e_". The letters of the parameter names do not match the map
     * keys, so keep this pairing when changing a call site.
     */
    public static void checkDeviceHome(Context context, String p, String s, DeviceHomeCallback callback) {
        ensureFunctions(context);

        Map<String, Object> data = new HashMap<>();
        data.put("_s_", s);
        data.put("_e_", p);
        // Each function gets its own fixed "_k_" string, which is sent exactly as written.
        data.put("_k_", "lu..kkejmdjkwmmehncmsndfq.dddd.e");
        // Three-letter language code of the current default locale, read fresh on every call.
        data.put("_l_", Locale.getDefault().getISO3Language());

        functions.call("checkdevicehome", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                // Only a failed call reaches onFailure, and onResult is then not run, so the
                // caller gets exactly one onError.
                callback.onError();
            }
            @Override
            public String onResult(HashMap<String, Object> codeResult) {
                // The code must print as a plain integer. A missing "code" entry throws
                // NullPointerException, and a form such as "4.0" makes parseInt throw
                // NumberFormatException. Either way onResult ends before any callback runs.
                String codeString = codeResult.get("code").toString();
                int code = Integer.parseInt(codeResult.get("code").toString());
                switch (code) {
                    case 0:
                        callback.onSuccess();
                        break;
                    case 1:
                        callback.onAlreadyLinked();
                        break;
                    case 2:
                        callback.onExpired();
                        break;
                    case 3:
                        callback.onDenied();
                        break;
                    case 4:
                        callback.onLimit();
                        break;
                    case 15:
                        callback.onBlocked();
                        break;
                    default:
                        callback.onError();
                        break;
                }
                // The unparsed code text is returned to the client, including for codes that fell
                // through to onError.
                return codeString;
            }
        });
    }

    /**
     * Unlinks without deleting data (deleteAllData is false). It gives no feedback, since all
     * three callback methods do nothing.
     */
    public static void unlinkDevice(Context context, String deviceSection) {
        unlinkDeviceRemote(context, deviceSection, false, new DeviceUnlinkCallback() {
            @Override
            public void onError() { }
            @Override
            public void onSuccess() { }
            @Override
            public void onNotLinked() { }
        });
    }

    /**
     * Asks "devicehomefilter" for a section's filter. Only codes 17 and 18 reach the dedicated
     * callbacks.
     */
    public static void getDeviceHomeFilter(Context context, String section, DeviceHomeFilterCallback callback) {
        ensureFunctions(context);

        Map<String, Object> data = new HashMap<>();
        data.put("_s_", section);
        data.put("_k_", "dsk.cxm.mlkklmlme.me.w.");
        data.put("_l_", Locale.getDefault().getISO3Language());

        functions.call("devicehomefilter", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                callback.onError();
            }
            @Override
            public String onResult(HashMap<String, Object> codeResult) {
                String codeString = codeResult.get("code").toString();
                int code = Integer.parseInt(codeResult.get("code").toString());

                JSONObject snapData = null;
                try {
                    Gson n = new Gson();
                    // Gson serialises the reply map to JSON text, so org.json can walk the nested
                    // "data" object with typed getters.
                    String builtJSONString = n.toJson(codeResult);
                    JSONObject jsonObject = new JSONObject(builtJSONString);
                    // Throws if "data" is absent or is not an object. The error is only logged and
                    // snapData stays null.
                    snapData = jsonObject.getJSONObject("data");
                } catch(Exception error) {
                    Log.d("FUNCTIONS", error.toString());
                } finally {
                    String deviceName = "";
                    try {
                        deviceName = snapData.getString("name");
                    } catch(Exception ignored) {}

                    String baseFilter = "";
                    try {
                        baseFilter = snapData.getString("basefilter");
                    } catch(Exception ignored) {}

                    int deviceKind = -1;
                    try {
                        deviceKind = snapData.getInt("kind");
                    } catch(Exception ignored) {}

                    String filter = "";
                    try {
                        // The filter passed to the callback comes from the "schoolfilter" key.
                        filter = snapData.getString("schoolfilter");
                    } catch(Exception ignored) {}

                    switch (code) {
                        case 17:
                            callback.onCode17();
                            break;
                        case 18:
                            // For code 18, the callback receives null marker and blacklist lists,
                            // an empty base filter and -1 as the last value. Only the kind and the
                            // filter come from the reply.
                            callback.onFilterReady(context, section, deviceKind, null, null, "", filter, -1);
                            break;
                        default:
                            callback.onError();
                            break;
                    }
                }
                return codeString;
            }
        });
    }

    /**
     * Asks "devicehomeprofile" for a section's full profile and passes it to the same callback
     * type as getDeviceHomeFilter.
     */
    public static void getDeviceHomeProfile(Context context, String section, DeviceHomeFilterCallback callback) {
        ensureFunctions(context);

        Map<String, Object> data = new HashMap<>();
        data.put("_s_", section);
        data.put("_k_", "dsk.cxm.mlkklmlme.me.w.");
        data.put("_l_", Locale.getDefault().getISO3Language());

        functions.call("devicehomeprofile", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                callback.onError();
            }
            @Override
            public String onResult(HashMap<String, Object> codeResult) {
                String codeString = codeResult.get("code").toString();
                int code = Integer.parseInt(codeResult.get("code").toString());

                JSONObject snapData = null;
                // These defaults reach onFilterReady whenever the reply or a key is missing. For
                // example, a reply without "age" still yields 2 as the last argument.
                ArrayList<String> webBlacklist = new ArrayList<>();
                ArrayList<MarkersItem> webMarkers = new ArrayList<>();
                String baseFilter = "";
                String filter = "";
                int deviceSecurity = -1;
                int deviceKind = -1;
                int deviceAge = 2;

                try {
                    Gson n = new Gson();
                    String builtJSONString = n.toJson(codeResult);
                    JSONObject jsonObject = new JSONObject(builtJSONString);
                    snapData = jsonObject.getJSONObject("data");
                    try {
                        // A missing "bl" array leaves the blacklist empty. A bad element stops the
                        // loop but keeps the entries read before it.
                        JSONArray webBlacklistArr = snapData.getJSONArray("bl");
                        for (int idx = 0; idx < webBlacklistArr.length(); idx++) {
                            webBlacklist.add(webBlacklistArr.getString(idx));
                        }
                    } catch(Exception error) {
                        Log.d("FUNCTIONS", error.toString());
                    }

                    try {
                        // Each marker is built from an element's "url" and "description". An
                        // element missing either key ends the loop, and only the earlier markers
                        // are kept.
                        JSONArray webMarkersArr = snapData.getJSONArray("marked");
                        for (int idx = 0; idx < webMarkersArr.length(); idx++) {
                            String siteURL = webMarkersArr.getJSONObject(idx).getString("url");
                            String siteName = webMarkersArr.getJSONObject(idx).getString("description");
                            webMarkers.add(new MarkersItem(siteURL, siteName,0 , 2));
                        }
                    } catch(Exception error) {
                        Log.d("FUNCTIONS", error.toString());
                    }

                    try {
                        filter = snapData.getString("filter");
                    } catch(Exception ignored) {}

                    try {
                        baseFilter = snapData.getString("basefilter");
                    } catch(Exception ignored) {}

                    try {
                        deviceSecurity = snapData.getInt("security");
                    } catch(Exception ignored) {}

                    try {
                        deviceKind = snapData.getInt("kind");
                    } catch(Exception ignored) {}

                    // Each scalar has its own try, so one absent key does not stop the keys after
                    // it from being read.
                    try {
                        deviceAge = snapData.getInt("age");
                    } catch(Exception ignored) {}

                } catch(Exception error) {
                    Log.d("ERROR", error.toString());
                }

                switch (code) {
                    case 17:
                        callback.onCode17();
                        break;
                    case 18:
                        // The last argument is the "age" value, not the "security" value read
                        // above.
                        callback.onFilterReady(context, section, deviceKind, webMarkers, webBlacklist, baseFilter, filter, deviceAge);
                        break;
                    default:
                        callback.onError();
                        break;
                }

                return codeString;
            }
        });
    }

    /**
     * Links the given section. Note that here code 4 means already linked, whereas checkDeviceHome
     * uses 1 for that.
     */
    public static void linkDevice(Context context, String section, DeviceLinkCallback callback) {
        ensureFunctions(context);

        Map<String, Object> data = new HashMap<>();
        data.put("_s_", section);
        data.put("_k_", "lu.dkkedmmd,eeeee");
        data.put("_l_", Locale.getDefault().getISO3Language());

        functions.call("devicelink", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() { }

            @Override
            public void onFailure() {
                callback.onError();
            }
            @Override
            public String onResult(HashMap<String, Object> codeResult) {
                String codeString = codeResult.get("code").toString();
                int code = Integer.parseInt(codeResult.get("code").toString());
                switch (code) {
                    case 0:
                        callback.onSuccess();
                        break;
                    case 4:
                        callback.onAlreadyLinked();
                        break;
                    case 11:
                        callback.onInvalidCode();
                        break;
                    default:
                        callback.onError();
                        break;
                }
                return codeString;
            }
        });
    }

    /**
     * "_d_" carries deleteAllData as a boolean. When true, it asks the server to delete the
     * device's data as well as unlink it.
     */
    public static void unlinkDeviceRemote(Context context, String section, boolean deleteAllData, DeviceUnlinkCallback callback) {
        ensureFunctions(context);
        Map<String, Object> data = new HashMap<>();
        data.put("_s_", section);
        data.put("_d_", deleteAllData);
        data.put("_k_", "ulu.dkkedmmd,eeeee");
        data.put("_l_", Locale.getDefault().getISO3Language());

        functions.call("deviceunlink", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                callback.onError();
            }
            @Override
            public String onResult(HashMap<String, Object> codeResult) {
                // Unlike the other methods, this whole block is guarded, so a missing or
                // non-numeric code does not escape onResult.
                try {
                    String codeString = codeResult.get("code").toString();
                    int code = Integer.parseInt(codeResult.get("code").toString());

                    switch (code) {
                        case 0:
                            callback.onSuccess();
                            break;
                        case 16:
                            callback.onNotLinked();
                            break;
                        default:
                            callback.onError();
                            break;
                    }
                    return codeString;
                } catch(Exception error) {

                }
                // Returned when anything inside the try throws, whether while reading the code or
                // in the callback. In the first case no callback has run.
                return "505";
            }
        });
    }

    /**
     * configCode goes out as "_s_", p as "_e_" and s as "_p_". restoreParentUser and
     * requestParentChangePin use the same key pairing.
     */
    public static void createParentUser(Context context, String p, String s, String configCode, ParentUserCallback callback) {
        ensureFunctions(context);
        Map<String, Object> data = new HashMap<>();
        data.put("_e_", p);
        data.put("_p_", s);
        data.put("_s_", configCode);
        data.put("_k_", "lu.dkkedeee3mmd,eeeee");
        data.put("_l_", Locale.getDefault().getISO3Language());

        functions.call("createparentuser", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                callback.onError();
            }

            @Override
            public String onResult(HashMap<String, Object> codeResult) {

                String codeString = codeResult.get("code").toString();
                int code = Integer.parseInt(codeResult.get("code").toString());
                // Codes 1 to 3, 5 and any code above 11 fall through to onError.
                switch (code) {
                    case 0:
                        callback.onSuccess();
                        break;
                    case 4:
                        callback.onAlreadyExists();
                        break;
                    case 6:
                        callback.onInvalidInput();
                        break;
                    case 7:
                        callback.onPinMismatch();
                        break;
                    case 8:
                        callback.onLimitReached();
                        break;
                    case 9:
                        callback.onPinRequired();
                        break;
                    case 10:
                        callback.onExpired();
                        break;
                    case 11:
                        callback.onNotFound();
                        break;
                    default:
                        callback.onError();
                        break;
                }

                return codeString;

            }
        });
    }

    /**
     * Alongside the code, the PIN request methods send a fixed "_m_" value of "i".
     */
    public static void requestNewParentPin(Context context, String p, String configCode, RequestPinCallback callback) {
        ensureFunctions(context);
        Map<String, Object> data = new HashMap<>();
        String iso3Language = Locale.getDefault().getISO3Language();

        data.put("_s_", configCode);
        data.put("_e_", p);
        data.put("_k_", "la.dkkedeee3mmd,eeeee");
        data.put("_m_", "i");
        data.put("_l_", iso3Language);

        functions.call("requestnewparentpin", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                callback.onError();
            }

            @Override
            public String onResult(HashMap<String, Object> codeResult) {

                String codeString = codeResult.get("code").toString();
                int code = Integer.parseInt(codeResult.get("code").toString());
                // The case order does not affect matching. Code 8 (onBlocked) is listed before 4
                // and 5.
                switch (code) {
                    case 0:
                        callback.onSuccess();
                        break;
                    case 8:
                        callback.onBlocked();
                        break;
                    case 4:
                        callback.onCodeSent();
                        break;
                    case 5:
                        callback.onRetryLater();
                        break;
                    default:
                        callback.onError();
                        break;
                }

                return codeString;

            }
        });
    }

    /**
     * Sends s as "_p_". A wrong value returns code 4 (onWrongPin), and repeated attempts can end
     * in code 13 (onLocked).
     */
    public static void requestParentChangePin(Context context, String p, String configCode, String s, ParentChangePinCallback callback) {

        ensureFunctions(context);
        Map<String, Object> data = new HashMap<>();

        data.put("_s_", configCode);
        data.put("_e_", p);
        data.put("_p_", s);
        data.put("_k_", "lcgddddq.dkkedeee3mmd,eeeee");
        data.put("_m_", "i");
        data.put("_l_", Locale.getDefault().getISO3Language());

        functions.call("requestparentchangepin", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() { }

            @Override
            public void onFailure() {
                callback.onError();
            }

            @Override
            public String onResult(HashMap<String, Object> codeResult) {

                String codeString = codeResult.get("code").toString();
                int code = Integer.parseInt(codeResult.get("code").toString());
                switch (code) {
                    case 0:
                        callback.onSuccess();
                        break;
                    case 4:
                        callback.onWrongPin();
                        break;
                    case 6:
                        callback.onRetryLater();
                        break;
                    case 13:
                        callback.onLocked();
                        break;
                    case 14:
                        callback.onExpired();
                        break;
                    default:
                        callback.onError();
                        break;
                }

                return codeString;

            }
        });
    }

    /**
     * Unlike requestNewParentPin, this request sends no "_p_", only the configuration code and p.
     */
    public static void requestParentForgotPin(Context context, String p, String configCode, ForgotPinCallback callback) {
        ensureFunctions(context);
        String iso3Language = Locale.getDefault().getISO3Language();
        Map<String, Object> data = new HashMap<>();
        data.put("_s_", configCode);
        data.put("_e_", p);
        data.put("_k_", "lq.dkkedeee3mmd,eeeee");
        data.put("_m_", "i");
        data.put("_l_", iso3Language);

        functions.call("requestparentforgotpin", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                callback.onError();
            }

            @Override
            public String onResult(HashMap<String, Object> codeResult) {

                String codeString = codeResult.get("code").toString();
                int code = Integer.parseInt(codeResult.get("code").toString());
                switch (code) {
                    case 0:
                        callback.onSuccess();
                        break;
                    case 4:
                        callback.onCodeSent();
                        break;
                    case 5:
                        callback.onRetryLater();
                        break;
                    case 12:
                        callback.onSecurityFailed();
                        break;
                    default:
                        callback.onError();
                        break;
                }

                return codeString;

            }
        });
    }

    /**
     * restoreParentUser maps the most codes of any method here: seven separate outcomes before the
     * onError default.
     */
    public static void restoreParentUser(Context context, String p, String configCode, String s, RestoreUserCallback callback) {
        ensureFunctions(context);
        Map<String, Object> data = new HashMap<>();
        data.put("_s_", configCode);
        data.put("_e_", p);
        data.put("_p_", s);
        data.put("_k_", "mmehncmsndfq.dd");
        data.put("_l_", Locale.getDefault().getISO3Language());

        functions.call("restoreparentuser", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                callback.onError();
            }

            @Override
            public String onResult(HashMap<String, Object> codeResult) {

                String codeString = codeResult.get("code").toString();
                int code = Integer.parseInt(codeResult.get("code").toString());
                switch (code) {
                    case 0:
                        callback.onSuccess();
                        break;
                    case 4:
                        callback.onNotFound();
                        break;
                    case 6:
                        callback.onInvalidEmail();
                        break;
                    case 7:
                        callback.onDisabled();
                        break;
                    case 12:
                        callback.onWrongCode();
                        break;
                    case 13:
                        callback.onAlreadyRestored();
                        break;
                    case 14:
                        callback.onLimit();
                        break;
                    default:
                        callback.onError();
                        break;
                }

                return codeString;

            }
        });
    }

    /**
     * Asks "checkdeviceserial" where the link of a device serial stands, sending the serial as
     * "_s_": code 0 registered, 1 pending, 2 requested, any other code onError.
     */
    public static void checkDeviceSerial(Context context, String serial, SerialCheckCallback callback) {
        // Unlike the other calls, this one sends no "_k_" entry.
        ensureFunctions(context);
        Map<String, Object> data = new HashMap<>();
        data.put("_s_", serial);
        data.put("_l_", Locale.getDefault().getISO3Language());

        functions.call("checkdeviceserial", data, "-5", new cloud.FunctionsClient.ResultCallback() {
            @Override
            public void onStart() { }

            @Override
            public void onFailure() {
                callback.onError();
            }

            @Override
            public String onResult(HashMap<String, Object> codeResult) {
                String codeString = codeResult.get("code").toString();
                // The code text is parsed once and the same string is returned, so any non-numeric
                // code throws before a callback runs.
                switch (Integer.parseInt(codeString)) {
                    case 0:
                        callback.onRegistered();
                        break;
                    case 1:
                        callback.onPending();
                        break;
                    case 2:
                        callback.onRequested();
                        break;
                    default:
                        callback.onError();
                        break;
                }
                return codeString;
            }
        });
    }

    /**
     * Lazily creates the shared client on the first call. Later calls reuse it and ignore their
     * own context.
     */
    private static void ensureFunctions(Context context) {
        if (functions == null) {
            // Builds the client for a fixed region string. Only the context of the very first
            // caller is used to create it.
            functions = cloud.FunctionsClient.getInstance(context, "europe-west1");
        }
    }

}
