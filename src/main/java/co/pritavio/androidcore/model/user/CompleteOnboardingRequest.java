/*
 * Request body for finishing onboarding, holding tenant, credentials, contact details and a verify
 * flag.
 */
package co.pritavio.androidcore.model.user;

import android.text.TextUtils;

public class CompleteOnboardingRequest {
    public String tenant;
    public String username;
    public String password;
    public String email;
    public String mobile_phone_number;
    public boolean verify;

    public CompleteOnboardingRequest(String tenant, String username, String password, String email, String mobilePhoneNumber, boolean verify) {
        this.tenant = tenant;
        this.username = username;
        this.password = password;
        this.email = email;
        this.verify = verify;

        // An empty or null phone number leaves mobile_phone_number null rather than storing an
        // empty string.
        if(!TextUtils.isEmpty(mobilePhoneNumber)) {
            this.mobile_phone_number = mobilePhoneNumber;
        }
    }
}
