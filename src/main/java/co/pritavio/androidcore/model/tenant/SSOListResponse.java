package co.pritavio.androidcore.model.tenant;

import java.util.List;

/**
 * The SSO configurations available to the user.
 */
public class SSOListResponse {

    public List<SSO> sso_configs;

}
