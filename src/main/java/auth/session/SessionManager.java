package auth.session;

import app.database.Prefs;

import android.content.Context;
import android.util.Base64;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Persists credentials on the device. It provides
 * storage options of local, session and none.
 */
public class SessionManager {

    private final PersistedState state;
    private final Context context;

    // The `SessionManager` constructor loads any saved state from persistent storage.
    public SessionManager(Context context) {
        this.context = context;
        // Falls back to a fresh PersistedState when nothing is stored under "persistence"; the
        // cast assumes the stored value is that type.
        this.state = (PersistedState) Prefs.getValue(this.context, "persistence", new PersistedState());
        // only "local" storage keeps values across instances
        if (!state.storageType.equals("local")) {
            // remove values
            this.state.clear();
        }
    }

    private void save() {
        Prefs.putSerializable(context,"persistence",state);
    }

    public void reset() {
        this.state.clear();
        save();
    }

    /**
     * Returns null when idToken is empty, or when any failure occurs, such as a null idToken.
     */
    public Credentials getCredentials() {
        try {
            // No credentials saved if there's no idToken
            if (!this.state.idToken.equals("")) {
                Credentials credentials = new Credentials();
            credentials.accessToken = this.state.accessToken;
            credentials.idToken = this.state.idToken;
            credentials.refreshToken = this.state.refreshToken;
            return credentials;
            }
        } catch (Exception e) {
            //return for no active user
        }
        return null;
    }

    public PersistedState getState() {
        return this.state;
    }

    /**
     * Builds entries in map iteration order, so the order is not fixed; a non-String claim value
     * throws ClassCastException. The result is not saved here.
     */
    public void saveClaims(JwtToken rawIdTokenClaims) {
        this.state.claims = "";
        for (Map.Entry<String, Object> entry : rawIdTokenClaims.getClaims().entrySet()) {
            // store each claim as base64 "key=value", joined by "#"
            String key = entry.getKey();
            String value = (String) entry.getValue();
            if (key != null && !key.equals("")) {
                // For example, claim sub=42 becomes base64 of "sub=42"; entries are joined with
                // "#", which base64 never produces.
                String entryEncoded = Base64.encodeToString((key + "=" + value).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                if (!this.state.claims.equals("")) {
                    entryEncoded = this.state.claims + "#" + entryEncoded;
                }
                this.state.claims = entryEncoded;
            }
        }
    }

    /**
     * A null credentials stores empty strings, while a non-null one may copy a null accessToken.
     */
    public void setCredentials(Credentials credentials, String userId) {
        this.state.accessToken = credentials != null ? credentials.accessToken : "";
        this.state.userId = userId;
        this.state.idToken = credentials != null ? credentials.idToken : "";
        this.state.refreshToken = credentials !=null ? credentials.refreshToken : "";
        this.state.scope = credentials != null ? credentials.scope : "";
        // since we're setting credentials ensure we clear the old claims info
        this.state.claims = "";
        save();
    }

    public void setStorageType(String storageType) {
        // Any unknown or null type falls back to "local".
        if (storageType != null && (storageType.equals("local") || storageType.equals("session") || storageType.equals("none"))) {
            this.state.storageType = storageType;
        } else {
            this.state.storageType = "local";
        }
        if (this.state.storageType.equals("none")){
            // reset() clears and saves, which also resets storageType to "local"; "none" is
            // restored so the following save stores "none".
            this.reset();
            this.state.storageType = "none";
        }
        this.save();
    }

    /*
     The persisted session state: storage type, tokens, user id, encoded claims and scope.
     */
    public static class PersistedState implements Serializable {

        String storageType = "local";
        String accessToken = "";
        String userId = "";
        String idToken = "";
        String refreshToken = "";
        String claims = "";
        String scope = "";

        public void clear() {
            storageType = "local";
            accessToken = "";
            userId = "";
            idToken = "";
            refreshToken = "";
            claims = "";
            scope = "";
        }

        /**
         * Ignores idToken and expiry; only storageType and accessToken are checked.
         */
        public boolean isValid() {
            // Consider valid if the storage type is not none and an access token is set
            return (!this.storageType.equals("none") &&
                    !this.accessToken.equals(""));
        }
    }
}
