package co.pritavio.androidcore.model.user;

import java.util.List;

/**
 * API token issued for a login.
 */
public class TokenResponse {

    public String token;
    /**
     * 0 for a token that is reused as is; any other value makes the next start request a new one.
     */
    public int expires_in;
    /**
     * Contact channels on file for the user ("email", "sms").
     */
    public List<String> contact;

    /**
     * @return the Authorization header value for the user calls.
     */
    public String getTokenForAuthorization() {
        return "Bearer " + token;
    }
}
