/*
 * Holds a tenant's public configuration parsed from JSON: tenant id, API base URL, legal links,
 * brand colors, analytics settings and app settings such as minimum version, refresh interval,
 * onboarding flags and login timeout.
 */
package co.pritavio.androidcore.model.tenant;

public class PublicConfig {

    public String tenant_id;
    /**
     * Within this file, Application means the nested class below, not
     * co.pritavio.androidcore.model.Application.
     */
    public Application application;
    public PublicBrand public_brand;
    public AWSAnalytics aws_analytics;
    public String api_base_url;
    public String terms_of_use_url;
    public String privacy_policy_url;

    /**
     * A non-static inner class, so code can only create it through an enclosing PublicConfig.
     */
    public class Application {
        public String minimum_android_version;
        public String android_app_store_link;
        public int content_refresh_interval;
        public boolean use_onboarding_pin;
        public boolean onboarding_password_enabled;
        public boolean app_onboarding_enabled;
        public LoginTimeout login_timeout;
        public boolean solid_navigation_bar;
    }

    public class PublicBrand {
        public String primary_color;
        public String secondary_color;
        public String tertiary_color;
    }

    public class AWSAnalytics {
        public String region;
        public String idp_id;
        public String application_id;
    }

    public class LoginTimeout {
        public int timeout;
        public boolean fingerprint_auth_enabled;
    }

}
