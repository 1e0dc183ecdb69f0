/*
 * Runs the sign-in screen and the chain of network calls that follows sign-in. A login starts from
 * the form, from prefilled fragment arguments, from a stored API token, or, for guest mode, from a
 * public application fetch. The chain is: token, then user, then an optional locale update, then
 * the SSO list, then the application, then the home screen. Each step starts the next from its
 * callback and adds its call to the inherited mCalls list. The steps share state through mPrefs.
 * Errors lead either to loginFailure, which logs out and reports to mListener, or to
 * postLoginNavigation, which still opens home when an application is already stored.
 */
package co.pritavio.androidcore.view.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;
import co.pritavio.androidcore.model.tenant.ApplicationVersionsResponse;
import co.pritavio.androidcore.model.tenant.SSOListResponse;
import co.pritavio.androidcore.model.user.ChangeSettingsRequest;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.model.user.TokenResponseMFA;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.model.user.UserResponse;
import co.pritavio.androidcore.view.HomeActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends BaseLoginFragment {
    private static final String TAG = LoginFragment.class.getCanonicalName();
    /**
     * Camera permission requests use this code, and onRequestPermissionsResult matches it before
     * starting the scanner.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    /**
     * Scanner activity results use this code, and onActivityResult matches it.
     */
    private static final int REQUEST_CODE_BARCODE_SCAN = 2;

    private static final String ARG_GUEST_LOGIN = "LoginFragment.GuestLogin";
    private static final String ARG_USERNAME = "LoginFragment.Username";
    private static final String ARG_PASSWORD = "LoginFragment.Password";
    /**
     * When true, onCreateView skips the stored-token branch and, with a non-empty username
     * argument, calls getUser instead of requesting a token.
     */
    private static final String ARG_POST_MFA = "LoginFragment.PostMFA";

    private TextInputEditText mUsernameView;
    private TextInputEditText mPasswordView;
    private TextView mForgotPasswordView;
    private Button mLoginButton;
    private IconButton mScannerButton;
    private TextView mCreateAccountView;

    /**
     * Set true just before the token request is enqueued and cleared in both onResponse and
     * onFailure, so attemptLogin ignores repeated taps or IME actions while a token request is in
     * flight.
     */
    private boolean mLoggingIn;

    /**
     * Generic constructor.
     */
    public LoginFragment() {}

    /**
     * Factory method for default login.
     * @return an instance of a LoginFragment
     */
    public static LoginFragment newInstance() {
        // With no arguments set, getArguments returns null in onCreateView, so only a stored API
        // token can start a login.
        return new LoginFragment();
    }

    /**
     * Factory method for guest or default login.
     * @param guestLogin true for guest login, false for default
     * @return an instance of a LoginFragment
     */
    public static LoginFragment newInstance(boolean guestLogin) {
        // The guest flag is only acted on when no username argument is present; then onCreateView
        // calls fetchApplication(true).
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_GUEST_LOGIN, guestLogin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory method for post-MFA or new credential login.
     * @param username      the login username
     * @param password      the login password
     * @param postMFA       true to indicate this post-MFA login; false otherwise
     * @return an instance of a LoginFragment
     */
    public static LoginFragment newInstance(String username, String password, boolean postMFA) {
        // A non-empty username makes onCreateView fill the form and start either getUser (postMFA
        // true) or login (postMFA false) without user input.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        args.putBoolean(ARG_POST_MFA, postMFA);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Besides inflating and wiring the form, this may start network work before the view is
        // returned, depending on the stored token and the arguments.
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Set up the login form.
        mForgotPasswordView = view.findViewById(R.id.forgot_username);
        mForgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });
        mCreateAccountView = view.findViewById(R.id.create_account_button);
        mCreateAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onProceedToCreateAccount();
            }
        });
        mUsernameView = view.findViewById(R.id.username);
        mPasswordView = view.findViewById(R.id.password);
        mLoginButton = view.findViewById(R.id.login_button);
        mScannerButton = view.findViewById(R.id.scanner_button);
        mScannerButton.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_qrcode.key()));
        mScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateBarcodeScanner();
            }
        });

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either the layout's configured IME action id or IME_NULL submits the form;
                // returning true consumes the event so no further default editor handling runs.
                if (id == getResources().getInteger(R.integer.login_ime_id) || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // The create-account link is hidden unless onboarding is enabled in the tenant config.
        if (!mPrefs.getConfig().application.app_onboarding_enabled) { mCreateAccountView.setVisibility(View.GONE); }

        Bundle args = getArguments();
        // A stored token with a non-zero expires_in requests a new token. One with expires_in of
        // zero is reused directly to fetch the user. After MFA the branch below fetches the user.
        if (mPrefs.getApiToken() != null && (args == null || !args.getBoolean(ARG_POST_MFA))) {
            if (mPrefs.getApiToken().expires_in != 0) {
                login();
            } else {
                getUser();
            }
        }

        if (args != null) {
            // Prefilled credentials start the flow straight away. After MFA the token is assumed
            // to be stored already, so only the user is fetched.
            if (!TextUtils.isEmpty(args.getString(ARG_USERNAME, ""))) {
                mUsernameView.setText(args.getString(ARG_USERNAME));
                mPasswordView.setText(args.getString(ARG_PASSWORD));
                if (args.getBoolean(ARG_POST_MFA)) {
                    getUser();
                } else {
                    login();
                }
            } else if (args.getBoolean(ARG_GUEST_LOGIN)) {
                fetchApplication(true);
            }
        }

        // Applies the app's colour scheme to the progress dialog and every interactive view of the
        // form.
        Utils.setColors(
                getActivity(),
                mProgressDialog,
                mUsernameView,
                mPasswordView,
                mForgotPasswordView,
                mLoginButton,
                mScannerButton,
                mCreateAccountView
        );

        return view;
    }

    /**
     * When the camera permission is missing, this only requests it; onRequestPermissionsResult
     * calls this method again after a grant, and that second call starts the scanner.
     */
    private void initiateBarcodeScanner() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
        } else {
            startActivityForResult(BarcodeScannerActivity.getIntent(getActivity()), REQUEST_CODE_BARCODE_SCAN);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initiateBarcodeScanner();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful scan with data restarts LoginActivity with the scanned URI as its intent
        // data, finishing the current activity first. Any other request code or result goes to
        // super.
        if (requestCode == REQUEST_CODE_BARCODE_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            loginIntent.setData(data.getData());
            getActivity().finish();
            startActivity(loginIntent);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing username or password), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Validation and the request are skipped entirely while a token request is outstanding.
        if (mLoggingIn) {
            return;
        }

        Utils.hideKeyboard(mPasswordView);

        // TextUtils.isEmpty only checks for null or zero length, so a username of spaces passes
        // and is sent as is.
        if (TextUtils.isEmpty(mUsernameView.getText().toString())) {
            Snackbar.make(mParentContainer, R.string.error_username_required, SNACKBAR_DURATION).show();
            return;
        }

        if (TextUtils.isEmpty(mPasswordView.getText().toString())) {
            Snackbar.make(mParentContainer, R.string.error_password_required, SNACKBAR_DURATION).show();
            return;
        }

        login();
    }

    /**
     * The dialog's message, hint and empty-input error are passed as string arguments under the
     * ForgotPasswordDialog.* keys.
     */
    private void showForgotPasswordDialog() {
        ForgotPasswordDialog dialog = new ForgotPasswordDialog();
        Bundle args = new Bundle();
        args.putString("ForgotPasswordDialog.Message", getString(R.string.forgot_username_password_message));
        args.putString("ForgotPasswordDialog.Hint", getString(R.string.hint_username_or_email));
        args.putString("ForgotPasswordDialog.EmptyError", getString(R.string.error_username_required));
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "forgot_password");
    }

    /**
     * Requests an API token with Basic auth built from the credentials, the config's tenant id and
     * mPrefs.getTokenRequest(). The response decides among getUser, the email-required screen, the
     * MFA screen and loginFailure.
     */
    private void login() {
        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        mProgressDialog.setMessage(getString(R.string.logging_in));
        mProgressDialog.show();
        // A stored password takes precedence over the form: the stored user's username and that
        // password are sent instead. The password is cleared after any response or failure, so it
        // serves one attempt only.
        if (!TextUtils.isEmpty(mPrefs.getPassword())) {
            username = mPrefs.getUser().username;
            password = mPrefs.getPassword();
        }
        final Credentials creds = new Credentials(username, password);
        Call<ResponseBody> call = mUserService.getToken(creds.getBasicAuth(), mPrefs.getConfig().tenant_id, mPrefs.getTokenRequest());
        mCalls.add(call);
        mLoggingIn = true;
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                mLoggingIn = false;
                try {
                    mPrefs.clearPassword();
                    // HTTP 403 is treated as wrong credentials. handleError removes the API token
                    // before showing the invalid-credentials message.
                    if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                        handleError(getString(R.string.error_invalid_credentials));
                    } else {
                        if (response.isSuccessful()) {
                            TokenResponse responseObject = GsonHelper.getInstance().getObjectFromJson(response.body().string(), TokenResponse.class);
                            if (responseObject != null) {
                                // The token is only stored and the user fetched when contact is
                                // absent or lists email. Otherwise the dialog is dismissed, the
                                // credentials are handed to the listener, and the email-required
                                // step is shown without storing the token.
                                if (responseObject.contact == null || responseObject.contact.contains("email")) {
                                    mPrefs.setApiToken(responseObject);
                                    getUser();
                                } else {
                                    // we need the users email address before proceeding with login
                                    mProgressDialog.dismiss();
                                    mListener.setCredentials(creds.username, creds.password);
                                    mListener.onEmailRequired();
                                }
                            } else {
                                // failed to parse response
                                mAnalytics.sendLoginErrorEvent();
                                handleError(getString(R.string.error_generic));
                            }
                        } else {
                            // Any other non-success status is read from the error body. Only
                            // bodies containing MFA_ENABLED are parsed further; all others are
                            // logged and end in the generic error.
                            String body;
                            if (response.errorBody() != null) {
                                body = response.errorBody().string();

                                // an MFA-enabled account gets an error body holding a TokenResponseMFA
                                if (body.contains("MFA_ENABLED")) {
                                    TokenResponseMFA mfaResponse = GsonHelper.getInstance().getObjectFromJson(body, TokenResponseMFA.class);

                                    if (mfaResponse != null) {
                                        mProgressDialog.dismiss();
                                        mListener.setCredentials(creds.username, creds.password);
                                        // Both MFA branches hand the listener the credentials used
                                        // for this request, which may be the stored ones rather
                                        // than the form's.
                                        if (!mfaResponse.mfa.methods.contains("email")) {
                                            // email is a prerequisite for requesting MFA OTPs
                                            mListener.onEmailRequired();
                                        } else {
                                            // we have a contact email on file
                                            mPrefs.setMFASettings(mfaResponse.mfa);
                                            mListener.onMFARequired();
                                        }
                                    } else {
                                        mAnalytics.sendLoginErrorEvent();
                                        Log.e(TAG, "error while attempting to get API token: " + body);
                                        handleError(getString(R.string.error_generic));
                                    }
                                } else {
                                    mAnalytics.sendLoginErrorEvent();
                                    Log.e(TAG, "error while attempting to get API token: " + body);
                                    handleError(getString(R.string.error_generic));
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    handleError(getString(R.string.error_generic));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure does not log out. It goes to postLoginNavigation, which
                // opens home if an application is already stored and otherwise only shows a
                // generic snackbar.
                mLoggingIn = false;
                mPrefs.clearPassword();
                postLoginNavigation();
                Log.e(TAG, t.getMessage());
            }

            // Removes the token, then loginFailure also calls mPrefs.logout, dismisses the
            // progress dialog and tells the listener.
            private void handleError(String message) {
                mPrefs.removeApiToken();
                loginFailure(message);
            }
        });
    }

    private void getUser() {
        // Uses the stored API token for authorization, so callers must have stored one first:
        // login does so on success, and the post-MFA and stored-token paths expect it to be
        // present.
        Call<ResponseBody> call = mUserService.getUser(mPrefs.getApiToken().getTokenForAuthorization());
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    UserResponse userResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), UserResponse.class);
                    if (userResponse != null) {
                        // Only the first user in the response is used.
                        if (!userResponse.users.isEmpty()) {
                            User user = userResponse.users.get(0);
                            // The login analytics event is sent only when no user was stored
                            // before this fetch.
                            if (mPrefs.getUser() == null) {
                                // First run
                                mAnalytics.sendLoginEvent(user.id);
                            }
                            mPrefs.setUser(user);
                            // readAgain is true, so defaults from R.xml.prefs are applied on every
                            // successful user fetch. Per the Android API, this does not overwrite
                            // values already set.
                            PreferenceManager.setDefaultValues(getActivity(), R.xml.prefs, true);

                            // The device locale is converted and compared with the user's stored
                            // locale. For example, if the conversion gives "fr-CA" and user.locale
                            // is "en-US", changeUserSettings("fr-CA") runs before the SSO list is
                            // fetched. When they match, the SSO list is fetched directly.
                            String languageCode = Utils.toBcp47LanguageCode(Locale.getDefault());
                            if (!languageCode.equals(user.locale)) {
                                changeUserSettings(languageCode);
                            } else {
                                getSSOList();
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    loginFailure(getString(R.string.error_generic));
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                // A failed user fetch does not log out; it falls through to the navigation check
                // on stored application data.
                Log.e(TAG, "unable to get user: " + t.getMessage());
                postLoginNavigation();
            }
        });
    }

    /**
     * Sends the device locale as the user's locale setting. Success and failure both continue to
     * getSSOList, so this step never stops the login.
     */
    private void changeUserSettings(String languageCode) {
        ChangeSettingsRequest request = new ChangeSettingsRequest();
        request.locale = languageCode;
        Call<ResponseBody> call = mUserService.changeSettings(mPrefs.getApiToken().getTokenForAuthorization(), request);
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                getSSOList();
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "error updating user settings: " + t.getMessage());
                // The locale is not needed to sign in: the login goes on.
                getSSOList();
            }
        });
    }

    /**
     * Fetches the tenant's SSO configurations and always continues to fetchApplication(false),
     * whether the fetch succeeds, fails or cannot be read.
     */
    private void getSSOList() {
        Call<ResponseBody> call = mUserService.getSSOs(mPrefs.getApiToken().getTokenForAuthorization());
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    SSOListResponse ssoListResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), SSOListResponse.class);
                    // Only a non-empty list is saved, so an empty, null or unparsable result
                    // leaves any previously saved list untouched.
                    if (ssoListResponse != null && ssoListResponse.sso_configs != null && !ssoListResponse.sso_configs.isEmpty()) {
                        mPrefs.saveSSOList(ssoListResponse.sso_configs);
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                fetchApplication(false);
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "error getting SSOList from API: " + t.getMessage());
                fetchApplication(false);
            }
        });
    }

    /**
     * Retrieves an application version. Will only download app contents if the application hash has changed.
     * @param guestMode     true for guest; false otherwise
     */
    private void fetchApplication(final boolean guestMode) {
        // An application stored for the other mode was pruned for other groups: forget its hash
        // so that it is downloaded again.
        if (mPrefs.isGuestMode() != guestMode) {
            mPrefs.setUserApplicationHash("");
        }
        // The mode is stored before the request, so it is recorded even if the fetch fails.
        mPrefs.setGuestMode(guestMode);
        Call<ResponseBody> call;
        // Guest mode needs no token: the public application is requested by tenant id and device
        // language. Signed-in mode uses the stored API token.
        if (guestMode) {
            String languageCode = Utils.toBcp47LanguageCode(Locale.getDefault());
            call = mUserService.getPublicApplication(mPrefs.getConfig().tenant_id, languageCode);
        } else {
            String authToken = mPrefs.getApiToken().getTokenForAuthorization();
            call = mUserService.getApplication(authToken);
        }
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    ApplicationVersionsResponse appsResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(),
                            ApplicationVersionsResponse.class);
                    // Only the first application in the response is considered.
                    if (appsResponse != null && !appsResponse.applications.isEmpty()) {
                        final ApplicationVersion applicationVersion = appsResponse.applications.get(0);
                        // Contents are downloaded again when either the version number or the
                        // content hash differs from what is stored. For example, stored version 3
                        // with hash "abc" and a response of version 3 with hash "abd" triggers a
                        // download.
                        if ((applicationVersion.version != mPrefs.getApplicationVersion()) ||
                                (!applicationVersion.hash.equals(mPrefs.getUserApplicationHash())) ){
                            // need to download app contents and store it
                            Log.d(TAG, String.format("Application version updated from %d to %d.",
                                    mPrefs.getApplicationVersion(),
                                    applicationVersion.version));
                            // Navigation waits for onPostExecute, so the home screen opens only
                            // after the download task has finished.
                            new DownloadAndSanitizeApplicationTask(getActivity(), guestMode) {
                                @Override
                                protected void onPostExecute(Void result) {
                                    postLoginNavigation();
                                }
                            }.execute(applicationVersion);
                        } else {
                            // we already have the latest app contents  stored
                            Log.d(TAG, String.format("Application version still %d.", applicationVersion.version));
                            postLoginNavigation();
                        }
                        // The refresh time is recorded as soon as the response is handled. In the
                        // download branch, that is before the asynchronous download has finished.
                        mPrefs.setContentRefreshTime();
                    } else {
                        // unparsable, or no application to show
                        loginFailure(getString(R.string.error_generic));
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    loginFailure(getString(R.string.error_generic));
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "unable to fetch application: " + t.getMessage());
                // On fetch failure, the navigation check decides: a previously stored application
                // still opens home.
                postLoginNavigation();
            }
        });
    }

    /**
     * Shows the message, clears the stored session via mPrefs.logout, dismisses the progress
     * dialog and reports the failure to the listener.
     */
    private void loginFailure(final String message) {
        Snackbar.make(mParentContainer, message, SNACKBAR_DURATION).show();
        mPrefs.logout();
        mProgressDialog.dismiss();
        mListener.onAutoLoginFailed();
    }

    /**
     * Always dismisses the progress dialog first. Home opens only when both an application and its
     * home page are stored; a missing home page asks the listener to show a retry. With no
     * application, only a generic snackbar appears and the user stays on this screen.
     */
    private void postLoginNavigation() {
        mProgressDialog.dismiss();
        if (mPrefs.getApplication() != null) {
            if (mPrefs.getHomePage() == null) {
                Log.e(TAG, String.format("no home page set for application version %d", mPrefs.getApplicationVersion()));
                mListener.showRetry();
            } else {
                startActivity(HomeActivity.newIntent(getActivity()));
                // fade into the home screen
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing after starting HomeActivity removes the login screen from the back
                // stack.
                getActivity().finish();
            }
        } else {
            // display error message
            Snackbar.make(mParentContainer, R.string.error_generic, SNACKBAR_DURATION).show();
        }
    }
}
