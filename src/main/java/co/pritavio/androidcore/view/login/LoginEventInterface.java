/*
 * Callback contract through which the login screens report each step to their host and read or
 * update shared state such as credentials and onboarding data.
 */
package co.pritavio.androidcore.view.login;

import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;

public interface LoginEventInterface {
    GetOnboardingInfoResponse.Onboarding getOnboardingInfo();
    void setOnboardingInfo(GetOnboardingInfoResponse.Onboarding onboarding);
    void sendMFA(String method);
    void onMFAVerified();
    void onMFASent(String method);
    void onPasswordChanged();
    void onMFARequired();
    void onCreateUserSuccess();
    void onCreateUserValidated(String mfaChoice);
    void onLookupUserValidated(String onboardingCode);
    void onAnonymousOnboardingValidated();
    void onProceedToCreateAccount();
    void onEmailConfirmed(String email);
    void onAutoLoginFailed();
    void onEmailRequired();
    void showRetry();
    /**
     * Stores the pair that getCredentials later returns, for example for basic-auth headers.
     */
    void setCredentials(String username, String password);
    Credentials getCredentials();
}
