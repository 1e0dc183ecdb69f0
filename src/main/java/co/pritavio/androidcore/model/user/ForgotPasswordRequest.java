/*
 * Password reset request, built through newPasswordRequest.
 */
package co.pritavio.androidcore.model.user;

public class ForgotPasswordRequest {

    public String username;
    public String email_address;
    public String tenant_id;

    public static ForgotPasswordRequest newPasswordRequest(String emailAddress, String tenantID) {
        ForgotPasswordRequest result = new ForgotPasswordRequest();
        // The email address fills both username and email_address, so this factory always sends
        // the same value in both.
        result.username = emailAddress;
        result.email_address = emailAddress;
        result.tenant_id = tenantID;
        return result;
    }
}
