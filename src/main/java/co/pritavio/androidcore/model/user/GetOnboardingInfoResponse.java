/*
 * Holds onboarding entries, each with a user's name, contact details and MFA methods, and can also
 * be built locally around a single entry.
 */
package co.pritavio.androidcore.model.user;

import java.util.ArrayList;
import java.util.List;

public class GetOnboardingInfoResponse {

    public List<Onboarding> onboarding = new ArrayList<>();

    public static class Onboarding {
        public String id;
        public String email;
        public String first_name;
        public String last_name;
        public String mobile_phone_number;
        public MFA mfa;
    }

    /**
     * Non-static, unlike Onboarding, so code can only create it through an enclosing response.
     */
    public class MFA {
        public List<String> methods;
    }

    // Builds a response locally holding a single onboarding entry.
    public GetOnboardingInfoResponse(String first_name, String last_name, String email, String mobile_phone_number) {
        // The local entry's id and mfa stay null.
        Onboarding fakeOnboarding = new Onboarding();
        fakeOnboarding.first_name = first_name;
        fakeOnboarding.last_name = last_name;
        fakeOnboarding.email = email;
        fakeOnboarding.mobile_phone_number = mobile_phone_number;

        onboarding.add(fakeOnboarding);
    }

}
