package co.pritavio.androidcore.model.user;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding links found for a person; each carries the code that fetches the onboarding info.
 */
public class OnboardingLookupResponse {

    public List<OnboardingLink> onboarding_links = new ArrayList<>();

    public static class OnboardingLink {
        public String onboarding_code;
    }
}
