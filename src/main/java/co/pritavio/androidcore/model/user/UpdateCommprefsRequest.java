package co.pritavio.androidcore.model.user;

/**
 * New contact details. No constructor; callers set the fields they send.
 */
public class UpdateCommprefsRequest {

    public String email;
    public String mobile;

}
