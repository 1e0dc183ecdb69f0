/*
 * Request body pairing a new password with a reset token.
 */
package co.pritavio.androidcore.model.user;

public class ResetPasswordRequest {

    public String new_password;
    public String token;

    public ResetPasswordRequest(String new_password, String token) {
        this.new_password = new_password;
        this.token = token;
    }
}
