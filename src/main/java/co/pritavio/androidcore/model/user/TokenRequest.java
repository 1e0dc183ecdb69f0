/*
 * Token request body holding a code or token plus device, OS, app version and remember-me details.
 */
package co.pritavio.androidcore.model.user;

public class TokenRequest {

    public String code;
    public String app_version;
    public String protocol;
    public String device_model;
    public String os_version;
    public String device_id;
    public String platform;
    public boolean remember_me;
    public String token;
}
