package co.pritavio.androidcore.model.user;

/**
 * Answer of a sent multi-factor code; mfa_info says where it went, for the user to read.
 */
public class SendMFAResponse {

    public String mfa_info;

}
