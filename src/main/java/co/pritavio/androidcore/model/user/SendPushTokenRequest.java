/*
 * Request body sending a push token with user and numeric tenant ids.
 */
package co.pritavio.androidcore.model.user;

public class SendPushTokenRequest {

    public String user_id;
    public String token;
    public int tenant_id;
}
