/*
 * Describes one single sign-on entry with URL patterns and a reauthenticate flag.
 */
package co.pritavio.androidcore.model.tenant;

import java.util.List;

public class SSO {

    public String id;
    public String url_pattern;
    public List<String> url_patterns;
    public boolean reauthenticate;

}
