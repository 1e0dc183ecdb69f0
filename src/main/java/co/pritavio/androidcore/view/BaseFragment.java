/*
 * Base for the app's fragments: onCreate sets up the preference, analytics and user-service
 * helpers, a progress dialog and a list of network calls, and onDestroy cancels every call in that
 * list. handleLink sends each clicked URL one of three ways: a plain open, a direct SSO open, or a
 * re-authentication screen whose result comes back to onActivityResult. The URL waiting for
 * re-authentication is saved in the instance state and matched again on recreation, so the open
 * can still go ahead after the result returns.
 */
package co.pritavio.androidcore.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.LinkHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.tenant.SSO;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public abstract class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getCanonicalName();

    /**
     * One request code for both re-auth screens, so onActivityResult handles the device-credential
     * result and the in-app password result in the same branch.
     */
    private static final int REQUEST_CODE_CONFIRM_CREDENTIALS = 11;
    /**
     * Bundle key for the pending SSO link; its value is null when no link is waiting, and onCreate
     * only restores it when it is non-null.
     */
    private static final String STATE_SSO_URL = "BaseFragment.SSOURL";
    protected static final int SNACKBAR_DURATION = 6000;

    protected PreferenceHelper mPrefs;
    protected AnalyticsHelper mAnalytics;
    protected UserService mUserService;
    /**
     * Calls in this list are cancelled in onDestroy, so their callbacks do not reach a destroyed
     * fragment.
     */
    protected List<Call> mCalls;
    protected ProgressDialog mProgressDialog;
    protected View mParentContainer;
    /**
     * URL and matched SSO for a link waiting for re-authentication; handleLink sets both, and
     * onCreate restores both after recreation.
     */
    private String mCurrentSSOURL;
    private SSO mCurrentSSO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up in the activity's layout, not this fragment's; used as the Snackbar anchor
        // when re-authentication fails.
        mParentContainer = getActivity().findViewById(R.id.coordinator);
        mPrefs = PreferenceHelper.getInstance(getActivity());
        mAnalytics = AnalyticsHelper.getInstance(getActivity());
        mUserService = Utils.getUserService(getActivity());
        mCalls = new ArrayList<>();

        // The dialog cannot be cancelled by back or an outside tap, so whoever shows it must also
        // dismiss it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        Utils.setColors(getActivity(), mProgressDialog);

        // A link waiting for re-auth when the fragment was recreated, e.g. after a rotation.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_SSO_URL) != null) {
            mCurrentSSOURL = savedInstanceState.getString(STATE_SSO_URL);
            // Only the URL is saved, so the SSO entry is found again by matching that URL against
            // preferences.
            mCurrentSSO = mPrefs.matchSSO(mCurrentSSOURL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null; onCreate ignores a null value.
        outState.putString(STATE_SSO_URL, mCurrentSSOURL);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (hasOptionsMenu()) {
            // Hides the messages item whenever this fragment has an options menu.
            menu.findItem(R.id.messages).setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        for (Call call : mCalls) {
            call.cancel();
        }
    }

    /**
     * Handles a page link click.
     *
     * @param url The URL of the link clicked.
     */
    protected void handleLink(String url) {
        // matchSSO gives null when no SSO configuration matches the URL, and the URL then opens as
        // an ordinary link.
        mCurrentSSO = PreferenceHelper.getInstance(getActivity()).matchSSO(url);

        if (mCurrentSSO == null) {
            LinkHelper.openLink(getActivity(), Uri.parse(url));
        } else {
            mCurrentSSOURL = url;
            // The matched entry's reauthenticate flag decides between a credential prompt first
            // and opening the SSO link straight away.
            if (mCurrentSSO.reauthenticate) {
                showSSOAuthScreen();
            } else {
                LinkHelper.openSSOLink(getActivity(), Uri.parse(mCurrentSSOURL), mCurrentSSO.id);
            }
        }
    }

    /**
     * Shows the device credential screen for SSO re-auth, or the in-app password screen if it is unavailable.
     */
    private void showSSOAuthScreen() {
        final String reauthMessage = getString(R.string.sso_reauth_message);

        // createConfirmDeviceCredentialIntent needs API 21, so older devices go straight to the
        // in-app password screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            // With no secure lock screen, or a null intent, control falls through to the password
            // screen below.
            if (keyguardManager.isKeyguardSecure()) {
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.reauth_device_title), reauthMessage);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CODE_CONFIRM_CREDENTIALS);
                    // Returning here stops the password screen from starting as well.
                    return;
                }
            }
        }

        // Unable to start device credential intent, start in app password screen.
        Intent intent = PasswordActivity.newIntent(getActivity(), getString(R.string.reauth_password_title), reauthMessage);
        startActivityForResult(intent, REQUEST_CODE_CONFIRM_CREDENTIALS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONFIRM_CREDENTIALS) {
            if (resultCode == Activity.RESULT_OK) {
                // Uses the URL and SSO kept by handleLink, or restored in onCreate after a
                // rotation.
                LinkHelper.openSSOLink(getActivity(), Uri.parse(mCurrentSSOURL), mCurrentSSO.id);
            } else {
                Snackbar.make(mParentContainer, R.string.error_invalid_credentials, SNACKBAR_DURATION).show();
            }
        }
        // Passed to super for every request code, not only the re-auth one.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
