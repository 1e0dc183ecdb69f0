/*
 * Logout request body; the constructor fixes platform to "android" and takes the device id and
 * token.
 */
package co.pritavio.androidcore.model.user;

public class LogoutRequest {

    public String platform;
    public String token;
    public String device_id;

    public LogoutRequest(String device_id, String token) {
        this.platform = "android";
        this.device_id = device_id;
        this.token = token;
    }
}
