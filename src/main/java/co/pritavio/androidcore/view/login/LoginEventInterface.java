package co.pritavio.androidcore.view.login;

import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;

/**
 * Events the login screens report to their host, plus state the host keeps across screens:
 * credentials and onboarding info.
 */
public interface LoginEventInterface {
    GetOnboardingInfoResponse.Onboarding getOnboardingInfo();
    void setOnboardingInfo(GetOnboardingInfoResponse.Onboarding ob);
    void sendMFA(String code);
    void onMFAVerified();
    void onMFASent(String credential);
    void onPasswordChanged();
    void onMFARequired();
    void onCreateUserSuccess();
    void onCreateUserValidated(String app_type);
    void onLookupUserValidated(String app_type);
    void onAnonymousOnboardingValidated();
    void onProceedToCreateAccount();
    void onEmailConfirmed(String email);
    void onAutoLoginFailed();
    void onEmailRequired();
    void showRetry();
    void setCredentials(String id, String password);
    Credentials getCredentials();
}
