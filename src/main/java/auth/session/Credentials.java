/*
 * Holds a session's token strings and compares two sets by id token, treating a null id token as
 * empty; requestCredentials passes its forceNew flag and callback straight on to RainbowAuth's
 * fetchUserProfile.
 */
package auth.session;

import app.database.BridgeException;

public class Credentials {

    public String accessToken;
    public String idToken = "";
    public String scope = "";
    public String refreshToken = "";

    /**
     * Two nulls compare equal and exactly one null compares unequal; for example, idToken null
     * against idToken "" is equal.
     */
    public static boolean equalIdTokens(Credentials one, Credentials two) {
        if (one != null && two != null) {
            String oneToken = one.idToken == null ? "" : one.idToken;
            String twoToken = two.idToken == null ? "" : two.idToken;
            return oneToken.equals(twoToken);
        } else {
            return one == null && two == null;
        }
    }

    public interface Callback {
        // Called with the token on success
        void onSuccess(JwtToken idTokenClaims);
        void onFailure(BridgeException error);
    }

    public void requestCredentials(boolean forceNew, Credentials.Callback callback) {
        RainbowAuth.getInstance().fetchUserProfile(forceNew, callback);
    }
}
