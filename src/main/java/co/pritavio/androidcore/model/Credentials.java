package co.pritavio.androidcore.model;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Username and password, as typed or as kept between the login steps.
 */
public class Credentials {

    public String username;
    public String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * @return the HTTP Basic Authorization value: "Basic " and base64 of "username:password".
     */
    public String getBasicAuth() {
        String pair = username + ":" + password;
        return "Basic " + Base64.encodeToString(pair.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
