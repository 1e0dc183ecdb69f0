/*
 * Runs the login screen: it fetches the tenant's public config, enforces a minimum app version,
 * then shows a LoginFragment in the fragment container. It also handles deep links for onboarding
 * and password reset. onCreate starts getPublicConfig, whose callbacks lead to
 * navigateFromSplashToLogin, which is where any deep link on the intent gets processed. The
 * LoginEventInterface methods swap fragments in one container and share state through this
 * activity's fields: the credentials, the onboarding code and record, and the chosen MFA method.
 * Dialogs report back through onDialogResult and the terms screen through onActivityResult, each
 * keyed by the request codes declared below.
 */
package co.pritavio.androidcore.view.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.LinkHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentSet;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;
import co.pritavio.androidcore.model.user.SendMFARequest;
import co.pritavio.androidcore.model.user.SendMFAResponse;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.custom.MyDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements MyDialog.OnDialogResultListener, LoginEventInterface {
    /**
     * Boolean extra read as "skip splash": when true, the login fields are revealed at once and
     * navigateFromSplashToLogin always takes its short branch.
     */
    private static final String EXTRA_SKIP_SPLASH    = "LoginActivity.ShowSplash";
    private static final String EXTRA_COMPONENTS     = "LoginActivity.Components";
    /**
     * Compared with ErrorBody.code from a failed onboarding lookup; a match gets its own message
     * instead of the generic lookup error.
     */
    private static final String ERROR_CODE_ONB_COMPLETE = "ONBOARDING_COMPLETE";
    private static final String TAG                  = LoginActivity.class.getCanonicalName();

    /**
     * RETRY_LOGIN, UPDATE_APP and RESET_PASSWORD travel in dialog arguments and come back through
     * onDialogResult; ACCEPT_TERMS is used with startActivityForResult and checked in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_RETRY_LOGIN = 2;
    private static final int REQUEST_CODE_UPDATE_APP = 3;
    private static final int REQUEST_CODE_ACCEPT_TERMS = 4;
    private static final int REQUEST_CODE_RESET_PASSWORD = 5;
    /**
     * Snackbar.make accepts a custom duration in milliseconds, so every error snackbar here stays
     * up for six seconds.
     */
    private final static int SNACKBAR_DURATION       = 6000;
    /**
     * Milliseconds the splash stays alone before playIntroAnimation reveals the fields and terms
     * footer.
     */
    private final static int SPLASH_DURATION         = 1250;
    /**
     * Passed to the Play Services error dialog as its request code.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1;
    /**
     * Static, so it is shared by all instances; only playIntroAnimation posts to it, to delay
     * revealing the fields.
     */
    private static final Handler mSplashHandler = new Handler();

    private PreferenceHelper mPrefs;
    private TextView mSelectTenantView;
    private Dialog mGooglePlayDialog;

    private View mParentContainer;
    private ViewGroup mFieldsContainer, mTermsContainer;
    private ImageView mSplashImage;
    private ProgressDialog mProgressDialog;
    private TextView mPrivacyView, mTermsView;

    /**
     * Null until setCredentials runs; sendMFA, onCreateUserValidated and every method that
     * rebuilds LoginFragment from stored credentials dereference it.
     */
    private Credentials mCredentials;
    /**
     * The code is set in onLookupUserValidated and forwarded to the terms screen. The MFA choice
     * is set in onCreateUserValidated; when it is non-empty, onMFARequired sends a code with that
     * method instead of showing the method picker.
     */
    private String mOnboardingCode, mOnboardingMFAChoice;
    /**
     * Onboarding record whose email and mobile number are passed to the terms screen in
     * onCreateUserValidated.
     */
    private GetOnboardingInfoResponse.Onboarding mOnboardingInfo;
    /**
     * Carries a successful terms result from onActivityResult to onPostResume, where it is acted
     * on once and then cleared.
     */
    private boolean mTermsAccepted = false;

    /**
     * Generate an Intent for this Activity.
     *
     * @param context the calling context
     * @param components a HashMap of Component classes by their string key
     * @return an Intent to be used in startActivity()
     */
    public static Intent newIntent(Context context, HashMap<String, Class<? extends Component>> components, boolean skipSplash) {
        // The components map is a Serializable HashMap, so onCreate can read it back with
        // getSerializableExtra.
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra(EXTRA_SKIP_SPLASH, skipSplash);
        i.putExtra(EXTRA_COMPONENTS, components);

        return i;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent() calls see the new skip-splash flag and link
        // data; refetching the config then runs navigation again for the new intent.
        setIntent(intent);
        getPublicConfig();
    }

    /**
     * onCreate. Required method for Activity lifecycle.
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Assigned before anything else because the click listeners, the tenant checks and
        // getPublicConfig all read preferences.
        mPrefs = PreferenceHelper.getInstance(this);

        // Not cancelable, so only code can close it: the network callbacks and onDestroy dismiss
        // it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        mParentContainer = findViewById(R.id.coordinator);
        mSplashImage = findViewById(R.id.splash_image);
        mFieldsContainer = findViewById(R.id.fields_container);
        mTermsContainer = findViewById(R.id.terms_container);
        mPrivacyView = findViewById(R.id.privacy);
        mPrivacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkHelper.openLink(LoginActivity.this, mPrefs.getPrivacyUri());
            }
        });
        mTermsView = findViewById(R.id.terms);
        mTermsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkHelper.openLink(LoginActivity.this, mPrefs.getTermsUri());
            }
        });

        // The cast is unchecked because the extra comes back as a plain Serializable; it is null
        // when the intent lacks the extra, and then registration is skipped.
        @SuppressWarnings("unchecked")
        HashMap<String, Class<? extends Component>> components = (HashMap<String, Class<? extends Component>>) getIntent().getSerializableExtra(EXTRA_COMPONENTS);
        if (components != null)
            ComponentSet.getInstance().registerComponents(components);

        checkGooglePlayServicesAvailable();

        mSelectTenantView = findViewById(R.id.select_tenant);
        // The divider and the tenant selector are shown only when a multi-tenant ID is stored.
        findViewById(R.id.divider1).setVisibility(TextUtils.isEmpty(mPrefs.getMultiTenantID()) ? View.GONE : View.VISIBLE);
        mSelectTenantView.setVisibility(TextUtils.isEmpty(mPrefs.getMultiTenantID()) ? View.GONE : View.VISIBLE);
        mSelectTenantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // user wants to select a new tenant
                mPrefs.setMultiTenantId("");

                startActivity(MultiTenantActivity.newIntent(LoginActivity.this));
                finish();
            }
        });

        // Runs independently of the config fetch; the token is saved only on success, and a failed
        // lookup leaves the stored token as it was.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        Log.i("initial FCM token", instanceIdResult.getToken());
                        mPrefs.setFirebasePushToken(instanceIdResult.getToken());
                    }
                });
        // Starts the chain that ends in navigateFromSplashToLogin, postLoginNavigation or the
        // retry dialog.
        getPublicConfig();
    }


    private void processIntent(Uri data) {
        // Accepts only two https link forms on the configured hostname, with path
        // "/onboarding/{id}" or "/reset-password/reset/{token}". For example, path
        // "/onboarding/abc" gives segments [onboarding, abc] and fetches onboarding "abc"; any
        // other segment count or mismatch is ignored.
        List<String> segments = data.getPathSegments();
        if (segments.size() == 2) {
            String segment1 = segments.get(0);
            String segment2 = segments.get(1);
            if (data.getScheme().equals("https") && data.getHost().equals(getString(R.string.hostname)) && segment1.equals("onboarding")) {
                fetchOnboardingInfo(segment2);
            }
        } else if (segments.size() == 3) {
            String segment1 = segments.get(0);
            String segment2 = segments.get(1);
            String segment3 = segments.get(2);
            if (data.getScheme().equals("https") && data.getHost().equals(getString(R.string.hostname))
                    && segment1.equals("reset-password") && segment2.equals("reset")) {
                // this is a password reset link, so let's show the dialog
                showResetPasswordDialog(segment3);
            }
        }
    }

    private void showResetPasswordDialog(String token) {
        // The token and request code go in through the arguments; the result returns through
        // onDialogResult under REQUEST_CODE_RESET_PASSWORD.
        ResetPasswordDialog dialog = new ResetPasswordDialog();
        Bundle b = new Bundle();
        b.putString("ResetPasswordDialog.Token", token);
        b.putInt("ResetPasswordDialog.RequestCode", REQUEST_CODE_RESET_PASSWORD);
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), "reset_password");
    }

    private void fetchOnboardingInfo(String onboardingID) {
        mProgressDialog.show();

        UserService userService = Utils.getUserService(this);
        // The tenant comes from the stored config. That config is present here because this method
        // is only reached through navigateFromSplashToLogin, which runs only after a config has
        // been stored.
        Call<ResponseBody> call = userService.getOnboardingInfo(onboardingID, mPrefs.getConfig().tenant_id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Dismissed before any branch so every outcome, including an early exception,
                // clears the spinner.
                mProgressDialog.dismiss();
                try {
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        GetOnboardingInfoResponse onboardingResponse = GsonHelper.getInstance().getObjectFromJson(json, GetOnboardingInfoResponse.class);
                        // Only the first onboarding record is used; a null parse or an empty list
                        // leaves the screen unchanged with no message.
                        if (onboardingResponse != null && !onboardingResponse.onboarding.isEmpty()) {
                            setOnboardingInfo(onboardingResponse.onboarding.get(0));
                            // Reuses the fragment callback: it stores the onboarding code and
                            // moves on to CreateUserFragment.
                            onLookupUserValidated(onboardingID);
                        }
                    } else {
                        // A failed response with no error body shows no message at all.
                        if (response.errorBody() != null) {
                            String errorStr = response.errorBody().string();
                            ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(errorStr, ErrorBody.class);
                            if (errorBody != null && errorBody.code != null) {
                                Log.e(TAG, String.format("code: %s, detail: %s ", errorBody.code, errorBody.detail));
                                // ONBOARDING_COMPLETE gets its own message; every other code, and
                                // an unparsable error body or one without a code, shows the
                                // generic lookup error.
                                switch(errorBody.code) {
                                    case ERROR_CODE_ONB_COMPLETE:
                                        Snackbar.make(mParentContainer, R.string.error_onboarding_complete, SNACKBAR_DURATION).show();
                                        break;
                                    default:
                                        Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
                                        break;
                                }
                            } else
                                Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
                        }
                    }
                } catch (IOException e) {
                    // Reached when reading either the success body or the error body fails.
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failure (no HTTP response at all); handled like an unknown lookup
                // error.
                mProgressDialog.dismiss();
                Log.e(TAG, t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // TODO kind of cheesy to do it this way
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f.isVisible()) {
                    if (f instanceof MFASendFragment) {
                        // back press from MFASendFragment cancels the login process
                        Utils.logout(this);
                        return;
                    }
                    else if (f instanceof MFAVerifyFragment) {
                        // Looks at the entry just below the top one. With a back stack [mfa_send,
                        // mfa_verify] the count is 2 and the index is 0, so the name "mfa_send"
                        // finds the send screen, and back returns to it. When onMFARequired
                        // skipped the send screen, the entry below has another name, so back logs
                        // out.
                        int index = getSupportFragmentManager().getBackStackEntryCount() - 2;
                        FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(index);
                        Fragment frag = getSupportFragmentManager().findFragmentByTag(backEntry.getName());
                        if (!(frag instanceof MFASendFragment)) { // back press from MFAVerifyFragment if MFASendFragment is missing cancels the login process
                            Utils.logout(this);
                            return;
                        }
                    }
                    else if (f instanceof CreateUserFragment) {
                        // onLookupUserValidated hid the splash and the terms footer, so they are
                        // shown again before popping back out of account creation.
                        mSplashImage.setVisibility(View.VISIBLE);
                        mTermsContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // In every other case the default behaviour pops the back stack, or finishes when it is
        // empty.
        super.onBackPressed();
    }

    private void getPublicConfig() {
        // Built from the base URL resource instead of Utils.getUserService(this). A stored
        // multi-tenant ID overrides the tenant_id resource.
        UserService userService = Utils.getUserServiceWithURL(getString(R.string.base_api_url));
        String tenantID = getString(R.string.tenant_id);
        if (!TextUtils.isEmpty(mPrefs.getMultiTenantID()))
            tenantID = mPrefs.getMultiTenantID();

        Call<ResponseBody> call = userService.getConfig(tenantID);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // For an error status the body is null, so string() throws and falls into the
                    // catch below.
                    PublicConfig config = GsonHelper.getInstance().getObjectFromJson(response.body().string(), PublicConfig.class);
                    // Without a fresh config, a previously stored one is enough to continue; only
                    // a first launch with nothing stored shows the retry dialog.
                    if (config == null) {
                        // unable to fetch updated config
                        if (mPrefs.getConfig() == null) {
                            showRetryDialog();
                        } else {
                            navigateFromSplashToLogin();
                        }
                    } else {
                        // Stored before use because setColors, the version check and all later
                        // navigation read the config from preferences.
                        mPrefs.setConfig(config);
                        Utils.setColors(LoginActivity.this, mProgressDialog, mPrivacyView, mTermsView, mSelectTenantView);

                        // The minimum-version check runs only when the config sets a non-empty
                        // minimum.
                        if (!TextUtils.isEmpty(mPrefs.getConfig().application.minimum_android_version)) {
                            // Used only when this package's info cannot be found.
                            String appVersion = "1.0.0";
                            try {
                                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                appVersion = packageInfo.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            // Example: app "1.2" against minimum "1.10" compares 2 with 10, gives
                            // -1 and forces the update. Returning skips navigation, so only the
                            // update dialog is left on screen.
                            if (versionCompare(appVersion, mPrefs.getConfig().application.minimum_android_version) < 0) {
                                // force user to update before proceeding
                                showForceUpdateDialog();
                                return;
                            }
                        }

                        navigateFromSplashToLogin();
                    }
                } catch (Exception e) {
                    // No body (an error status) or a version that is not numeric: handled as an
                    // unparsable config.
                    Log.e(TAG, e.getMessage());
                    if (mPrefs.getConfig() == null) {
                        showRetryDialog();
                    } else {
                        navigateFromSplashToLogin();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {  // network error
                // With no network, postLoginNavigation decides from stored preferences alone:
                // home, login or retry.
                Log.e(TAG, "unable to fetch config: " + t.getMessage());
                postLoginNavigation();
            }
        });
    }

    // returns -1 if version1 < version2, 0 if equal, 1 if version1 > version2
    public static int versionCompare(String version1, String version2) {
        // Skips the leading segments that match as strings, then compares the first differing pair
        // as integers. If one version runs out first, the longer one is greater, so "1.2.0" vs
        // "1.2" gives 1. "1.02" vs "1.2" gives 0, because "02" and "2" differ as text but parse to
        // the same number.
        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i = 0;
        while(i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // Both indexes are in range only when a real differing pair was found; otherwise one list
        // was a prefix of the other.
        if (i < vals1.length && i < vals2.length)
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        else
            return Integer.signum(vals1.length - vals2.length);
    }

    /**
     * Dialog displayed when we were unable to fetch public config or do something else
     */
    private void showRetryDialog() {
        // Not cancelable, so the user must pick Retry, which refetches the config, or Cancel,
        // which finishes the activity; both come back through onDialogResult.
        MyDialog myDialog = new MyDialog();
        Bundle b = new Bundle();
        b.putString("MyDialog.Message", getString(R.string.error_generic));
        b.putString("MyDialog.YesMessage", getString(R.string.dialog_retry));
        b.putString("MyDialog.NoMessage", getString(android.R.string.cancel));
        b.putInt("MyDialog.RequestCode", REQUEST_CODE_RETRY_LOGIN);
        myDialog.setArguments(b);
        myDialog.setCancelable(false);
        myDialog.show(getSupportFragmentManager(), "retry");
    }

    /**
     * Dialog displayed when the app is out of date
     */
    private void showForceUpdateDialog() {
        // Not cancelable; both buttons end in finish() inside onDialogResult, so an outdated app
        // cannot get past this point.
        MyDialog myDialog = new MyDialog();
        Bundle b = new Bundle();
        b.putString("MyDialog.Message", getString(R.string.force_update_message));
        b.putString("MyDialog.YesMessage", getString(R.string.force_update_update));
        b.putString("MyDialog.NoMessage", getString(android.R.string.cancel));
        b.putInt("MyDialog.RequestCode", REQUEST_CODE_UPDATE_APP);
        myDialog.setArguments(b);
        myDialog.setCancelable(false);
        myDialog.show(getSupportFragmentManager(), "force_update");
    }

    /**
     * Called by a Dialog when a request is complete.
     * @param requestCode the requestCode passed to the dialog
     * @param yes if the Positive button was clicked
     * @param extras an Intent containing relevant information
     */
    @Override
    public void onDialogResult(int requestCode, boolean yes, Intent extras) {
        switch (requestCode) {
            case REQUEST_CODE_RETRY_LOGIN:       // got a response from retry dialog
                if (yes)
                    getPublicConfig();
                else
                    finish();
                break;

            case REQUEST_CODE_UPDATE_APP:       // got a response from the force update dialog
                if (yes)
                    LinkHelper.openLink(this, Uri.parse(mPrefs.getConfig().application.android_app_store_link));
                // Finishes whatever the choice, so declining the update also closes the login.
                finish();
                break;

            case REQUEST_CODE_RESET_PASSWORD: // got a response from the reset password dialog
                if (yes) {
                    // The reset dialog returns the username and new password in its extras; they
                    // are stored so that onPasswordChanged can rebuild LoginFragment with them.
                    setCredentials(extras.getStringExtra("ResetPasswordDialog.Username"), extras.getStringExtra("ResetPasswordDialog.NewPassword"));
                    onPasswordChanged();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Check if Google Play Services is available; if not, prompt the user to install it.
     */
    private void checkGooglePlayServicesAvailable() {
        // check if this device has Google Play services
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);

        // When the error cannot be resolved by the user, nothing is shown and startup continues.
        if (result != ConnectionResult.SUCCESS && apiAvailability.isUserResolvableError(result)) {
            // Kept in a field so that onDestroy can dismiss it.
            mGooglePlayDialog = apiAvailability.getErrorDialog(this, result, REQUEST_GOOGLE_PLAY_SERVICES);
            mGooglePlayDialog.show();
        }
    }

    /**
     * Non-required helper method to navigate from the splash to the login Fragment.
     */
    private void navigateFromSplashToLogin() {
        // Has three outcomes. Without the skip flag and with no API token, a deep link plays the
        // delayed intro and is processed, and no link replaces the fragment again with
        // newInstance(true). With a token, a plain LoginFragment is shown and the splash is left
        // as it is. With the skip flag, the fields appear at once. Commits allow state loss
        // because this runs from network callbacks that may arrive after the state is saved.
        if (!getIntent().getBooleanExtra(EXTRA_SKIP_SPLASH, false)) {
            if (mPrefs.getApiToken() == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,LoginFragment.newInstance()).commitAllowingStateLoss();
                Uri data = getIntent().getData();
                if (data != null) {
                    playIntroAnimation();
                    processIntent(data);
                } else {
                    // This second replace supersedes the one just committed, so the container ends
                    // up with the newInstance(true) fragment.
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LoginFragment.newInstance(true)).commitAllowingStateLoss();
                }
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,LoginFragment.newInstance()).commitAllowingStateLoss();
            }
        } else {
            playIntroAnimation();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,LoginFragment.newInstance()).commitAllowingStateLoss();
        }
    }

    private void playIntroAnimation() {
        // The skip flag reveals the fields at once; otherwise they appear after SPLASH_DURATION,
        // which here is 1250 ms.
        if (getIntent().getBooleanExtra(EXTRA_SKIP_SPLASH, false)) {
            mFieldsContainer.setVisibility(View.VISIBLE);
            mTermsContainer.setVisibility(View.VISIBLE);
        } else {
            mSplashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFieldsContainer.setVisibility(View.VISIBLE);
                    mTermsContainer.setVisibility(View.VISIBLE);
                }
            }, SPLASH_DURATION);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an accepted result sets the flag; cancelling the terms screen leaves the current
        // fragment in place.
        if (requestCode == REQUEST_CODE_ACCEPT_TERMS && resultCode == RESULT_OK) {
            mTermsAccepted = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mTermsAccepted) {
            // Navigation happens here rather than in onActivityResult; onCreateUserSuccess reopens
            // LoginFragment with the stored credentials.
            onCreateUserSuccess();
        }

        // Cleared on every resume so a later resume does not navigate again.
        mTermsAccepted = false;
    }

    /**
     * onDestroy. Required method for lifecycle of an Activity.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Dismissing open dialogs as the activity is destroyed keeps their windows from outliving
        // it.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        if (mGooglePlayDialog != null)
            mGooglePlayDialog.dismiss();
    }


    /******************************************************************************************/
    /*********************************** LoginActivity Methods ********************************/
    /******************************************************************************************/

    /**
     * Show a retry dialog (called by a Fragment)
     */
    @Override
    public void showRetry() {
        // The same dialog as a failed config fetch, with the same results: Retry refetches the
        // config and Cancel finishes.
        showRetryDialog();
    }


    /**
     * Navigate from the LoginFragment towards account creation.
     */
    @Override
    public void onProceedToCreateAccount() {
        // navigate to the Create User screen
        if (mPrefs.getConfig().application.onboarding_password_enabled) {
            // Needs the stored config: when the onboarding password flag is on, the company
            // passcode step comes first; otherwise the flow goes straight to the anonymous lookup.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, CompanyPasscodeFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
        } else {
            onAnonymousOnboardingValidated();
        }
    }

    /**
     * Called by a Fragment if the auto login fails.
     */
    @Override
    public void onAutoLoginFailed() {
        // Reveals the login fields, either at once or after the splash delay, depending on the
        // skip flag.
        playIntroAnimation();
    }

    /**
     * Called by the LoginFragment if MFA is required to proceed.
     */
    @Override
    public void onMFARequired() {
        // A method chosen during user creation sends the code right away and skips the picker.
        // onMFASent then stacks the verify screen with no "mfa_send" entry beneath it, so back
        // from verify logs out.
        if (!TextUtils.isEmpty(mOnboardingMFAChoice)) {
            sendMFA(mOnboardingMFAChoice);
        } else {
            // navigate to the MFASendFragment
            mSplashImage.setVisibility(View.GONE);
            // The fields and terms footer are shown directly, without the splash delay.
            mFieldsContainer.setVisibility(View.VISIBLE);
            mTermsContainer.setVisibility(View.VISIBLE);

            // Uses the same tag and back-stack name so that onBackPressed can find this screen by
            // the entry's name.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, MFASendFragment.newInstance(), "mfa_send")
                    .addToBackStack("mfa_send")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Called by the MFASendFragment to navigate to the MFAVerifyFragment.
     */
    @Override
    public void onMFASent(String method) {
        // navigate to the MFAVerifyFragment
        mSplashImage.setVisibility(View.GONE);
        mFieldsContainer.setVisibility(View.VISIBLE);
        mTermsContainer.setVisibility(View.VISIBLE);

        // Tagged "mfa_verify" for the same back-stack lookup; the method is passed on to the
        // verify screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, MFAVerifyFragment.newInstance(method), "mfa_verify")
                .addToBackStack("mfa_verify")
                .commitAllowingStateLoss();
    }

    /**
     * navigate back to the LoginFragment if MFA code was verified
     */
    @Override
    public void onMFAVerified() {
        mSplashImage.setVisibility(View.VISIBLE);
        mFieldsContainer.setVisibility(View.GONE);
        mTermsContainer.setVisibility(View.GONE);

        // Needs credentials stored by setCredentials; passes true as the last argument, where the
        // email, create-user and password-change paths pass false.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                LoginFragment.newInstance(getCredentials().username,  getCredentials().password, true))
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Store the provided Onboarding object
     */
    @Override
    public void setOnboardingInfo(GetOnboardingInfoResponse.Onboarding onboarding) {
        // Set by fetchOnboardingInfo after a deep-link lookup; onCreateUserValidated later reads
        // its email and mobile number.
        mOnboardingInfo = onboarding;
    }

    /**
     * Used by a Fragment to fetch onboarding info stored here.
     *
     * @return the Onboarding object
     */
    @Override
    public GetOnboardingInfoResponse.Onboarding getOnboardingInfo() {
        return mOnboardingInfo;
    }

    /**
     * Called when the anonymous onboarding password check was validated.
     */
    @Override
    public void onAnonymousOnboardingValidated() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LookupAnonymousUserFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Called by the LookupAnonymousUserFragment if the user was validated.
     */
    @Override
    public void onLookupUserValidated(String onboardingCode) {
        // Kept for the terms screen, which receives it in onCreateUserValidated.
        mOnboardingCode = onboardingCode;

        mSplashImage.setVisibility(View.GONE);
        mFieldsContainer.setVisibility(View.VISIBLE);
        // The terms footer stays hidden during account creation; onBackPressed shows it again when
        // leaving CreateUserFragment.
        mTermsContainer.setVisibility(View.GONE);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, CreateUserFragment.newInstance(onboardingCode)).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Called by the CreateUserFragment after the call to create user succeeds.
     */
    @Override
    public void onCreateUserValidated(String mfaChoice) {
        // Stored before the terms screen opens, so the later onMFARequired can send the code
        // without the picker.
        mOnboardingMFAChoice = mfaChoice;

        mSplashImage.setVisibility(View.GONE);
        mFieldsContainer.setVisibility(View.VISIBLE);
        mTermsContainer.setVisibility(View.GONE);

        // Needs mCredentials and mOnboardingInfo to be set; acceptance comes back through
        // onActivityResult and then onPostResume.
        startActivityForResult(TermsOfUseActivity.newIntent(this, mOnboardingCode, mCredentials.username,
                                                mCredentials.password, mOnboardingInfo.email,
                                                mOnboardingInfo.mobile_phone_number), REQUEST_CODE_ACCEPT_TERMS);
    }

    /**
     * Called by a Fragment to navigate to the Get Email Fragment if the user hasn't yet supplied
     * an email address.
     */
    @Override
    public void onEmailRequired() {
        mFieldsContainer.setVisibility(View.VISIBLE);
        mTermsContainer.setVisibility(View.VISIBLE);
        // Pushed onto the back stack so back returns to the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, GetEmailFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Called after the getEmail endpoint has been successfully called. Navigate back to the Login
     * Fragment.
     */
    @Override
    public void onEmailConfirmed(String email) {
        mSplashImage.setVisibility(View.VISIBLE);
        mFieldsContainer.setVisibility(View.GONE);
        mTermsContainer.setVisibility(View.GONE);

        // Rebuilds LoginFragment from stored credentials; the confirmed email itself is not used
        // here.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                LoginFragment.newInstance(getCredentials().username,  getCredentials().password, false))
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Navigate back to the LoginFragment with the stored credentials.
     */
    @Override
    public void onCreateUserSuccess() {
        mSplashImage.setVisibility(View.VISIBLE);
        mFieldsContainer.setVisibility(View.GONE);
        mTermsContainer.setVisibility(View.GONE);

        // Reached from onPostResume once the terms screen returns RESULT_OK.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                LoginFragment.newInstance(getCredentials().username, getCredentials().password, false))
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Called if the password for this account was changed. Navigate back to the LoginFragment with
     * the stored credentials.
     */
    @Override
    public void onPasswordChanged() {
        mSplashImage.setVisibility(View.VISIBLE);
        mFieldsContainer.setVisibility(View.GONE);
        mTermsContainer.setVisibility(View.GONE);

        // Reached from the reset-password dialog result after the new credentials were stored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                LoginFragment.newInstance(getCredentials().username,  getCredentials().password, false))
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Store the username and password input fields.
     */
    @Override
    public void setCredentials(String username, String password) {
        // Replaces any earlier credentials; every later rebuild of LoginFragment reads this
        // object.
        mCredentials = new Credentials(username, password);
    }

    /**
     * Used by a Fragment to fetch the username and password stored here.
     * @return the Credentials object
     */
    @Override
    public Credentials getCredentials() {
        return mCredentials;
    }


    /**
     * Send the MFA code to the user.
     */
    @Override
    public void sendMFA(final String method) {
        // The progress message is switched to the MFA text, and the same dialog instance is
        // reused.
        mProgressDialog.setMessage(getString(R.string.sending_mfa));
        mProgressDialog.show();
        UserService userService = Utils.getUserService(this);
        SendMFARequest data = new SendMFARequest(method);
        // Authenticates with a basic-auth value built from the stored credentials, plus the tenant
        // ID from the stored config.
        Call<ResponseBody> call = userService.sendMFA(getCredentials().getBasicAuth(), mPrefs.getConfig().tenant_id, data);
        call.enqueue(new AuthCallback(this) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    mProgressDialog.dismiss();
                    String responseBody = response.body().string();
                    SendMFAResponse mfaResponse = GsonHelper.getInstance().getObjectFromJson(responseBody, SendMFAResponse.class);
                    // A null parse only closes the spinner, with no navigation and no message.
                    if (mfaResponse != null)
                        onMFASent(method);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_mfa_send_generic, SNACKBAR_DURATION).show();
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                mProgressDialog.dismiss();
                // Every failure reported through onFail shows the same generic MFA error.
                Log.e(TAG, "error sending MFA code: " + t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_mfa_send_generic, SNACKBAR_DURATION).show();
            }
        });
    }

    private void postLoginNavigation() {
        // Reached only when the config request fails. A stored application with a home page opens
        // the home screen and closes this one. A stored application without a home page only logs
        // the error, so the screen does not change.
        if (mPrefs.getApplication() != null) {
            if (mPrefs.getHomePage() == null) {
                // no home page set
                Log.e(TAG, String.format("no home page set for application version %d", mPrefs.getApplicationVersion()));
            } else {
                startActivity(HomeActivity.newIntent(this));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        } else if (mPrefs.getConfig() != null) {
            // With no stored application but a cached config, the normal login navigation
            // proceeds.
            navigateFromSplashToLogin();
        } else {
            showRetryDialog();
        }
    }
}
