package co.pritavio.androidcore.model.tenant;

/**
 * One published version of the application: its number, the hash of its content and the URL of
 * its JSON.
 */
public class ApplicationVersion {

    public int version;
    public String hash;
    public String url;

}
