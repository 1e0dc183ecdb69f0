package co.pritavio.androidcore.model.user;

/**
 * Error body of a token request for an account with multi-factor authentication (code
 * MFA_ENABLED): the methods a code can be sent by.
 */
public class TokenResponseMFA {

    public MFA mfa;

}
