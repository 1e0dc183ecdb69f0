package co.pritavio.androidcore.model.user;

/**
 * No constructor. Callers set the fields they change.
 */
public class ChangeSettingsRequest {

    public String locale;

}
