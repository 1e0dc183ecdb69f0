package co.pritavio.androidcore.model.user;

/**
 * Answer of a password reset: whose password was reset.
 */
public class ResetPasswordResponse {

    public String username;

}
