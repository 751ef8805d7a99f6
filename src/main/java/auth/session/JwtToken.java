/*
 * Wraps a raw token string and parses it with the auth0 JWT class. If parsing throws, jwt stays
 * null, getClaims returns an empty map and isExpired returns false.
 */
package auth.session;

import com.auth0.android.jwt.JWT;
import com.auth0.android.jwt.Claim;

import java.util.HashMap;
import java.util.Map;

public class JwtToken {

    public String token;
    private JWT jwt;

    public JwtToken(String token) {
        this.token = token;
        try {
            this.jwt = new JWT(token);
        } catch (Exception e) {
            this.jwt = null;
        }
    }

    /**
     * Assumes jwt is non-null, which isExpired checks first; an exp of 10 seconds becomes 10000
     * ms.
     */
    private long expiryMillis() {
        Map<String, Claim> allClaims = jwt.getClaims();
        if (allClaims.containsKey("exp")) {
            return allClaims.get("exp").asLong() * 1000L;
        }
        // Missing `exp` is treated as token "doesn't expire"
        return 0;
    }

    public Map<String, Object> getClaims() {
        if (this.jwt != null) {
            Map<String, Object> claimsMap = new HashMap<>();
            Map<String, Claim> allClaims = jwt.getClaims();
            for (Map.Entry<String, Claim> entry : allClaims.entrySet()) {
                Claim c = entry.getValue();
                Object cValue = c.asString();
                claimsMap.put(entry.getKey(), cValue);
            }
            return claimsMap;
        } else {
            return new HashMap<String, Object>();
        }
    }

    public boolean isExpired() {
        if (this.jwt != null) {
            // Expiry time from the claim is in seconds, converted to ms
            long expiry = expiryMillis();
            long now = System.currentTimeMillis();
            // Expired only when expiry is non-zero and now has reached it, so a missing exp, or an
            // exp of 0, never expires.
            return !(expiry==0 || now < expiry);
        } else {
            return false;
        }
    }
}
