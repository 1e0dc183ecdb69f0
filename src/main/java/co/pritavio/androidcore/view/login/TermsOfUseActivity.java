/*
 * Shows the terms of use in a WebView and, when the user accepts, completes onboarding by sending
 * the onboarding code and the account details from the launch Intent, plus the tenant id from the
 * stored config. Callers build the Intent with newIntent and start the activity for a result.
 * Success sets RESULT_OK and finishes. A failure keeps the screen open and shows a snackbar picked
 * by searching the raw error body text. A non-cancelable progress dialog covers the screen while
 * the request runs.
 */
package co.pritavio.androidcore.view.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.user.CompleteOnboardingRequest;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TermsOfUseActivity extends AppCompatActivity {

    private static final String TAG = TermsOfUseActivity.class.getCanonicalName();

    /**
     * These keys are private, so code outside this class fills them through newIntent.
     */
    private static final String EXTRA_ONBOARDING_CODE = "TermsOfUseActivity.OnboardingCode";
    private static final String EXTRA_USERNAME = "TermsOfUseActivity.Username";
    private static final String EXTRA_PASSWORD = "TermsOfUseActivity.Password";
    private static final String EXTRA_EMAIL_ADDRESS = "TermsOfUseActivity.EmailAddress";
    private static final String EXTRA_PHONE_NUMBER = "TermsOfUseActivity.PhoneNumber";

    /**
     * Passed to Snackbar as a custom duration in milliseconds, i.e. six seconds.
     */
    protected static final int SNACKBAR_DURATION = 6000;

    private CoordinatorLayout mParentContainer;
    private WebView mWebView;
    private Button mAcceptButton;
    private ProgressDialog mProgressDialog;
    private PreferenceHelper mPrefs;
    private UserService mUserService;

    public static Intent newIntent(Context c, String onboardingCode, String username,
            String password, String emailAddress, String phoneNumber) {
        Intent intent = new Intent(c, TermsOfUseActivity.class);
        intent.putExtra(EXTRA_ONBOARDING_CODE, onboardingCode);
        intent.putExtra(EXTRA_USERNAME, username);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_EMAIL_ADDRESS, emailAddress);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_accept_terms);
        // The up arrow this enables is handled in onOptionsItemSelected, which just finishes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mPrefs = PreferenceHelper.getInstance(this);
        mUserService = Utils.getUserService(this);
        mParentContainer = findViewById(R.id.coordinator);
        mAcceptButton = findViewById(R.id.accept);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createUser();
            }
        });
        mWebView = findViewById(R.id.webview);
        // The page comes from the terms_of_use_url of the stored config.
        mWebView.loadUrl(mPrefs.getConfig().terms_of_use_url);
        mProgressDialog = new ProgressDialog(this);
        // Neither back nor an outside touch closes the progress dialog, so only the dismiss calls
        // in the callbacks end the blocked state.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.creating_account));
        Utils.setColors(this, mProgressDialog, mAcceptButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createUser() {
        // Every account field comes from the launch Intent; a missing extra is read as null and
        // sent that way.
        CompleteOnboardingRequest body = new CompleteOnboardingRequest(mPrefs.getConfig().tenant_id,
                getIntent().getStringExtra(EXTRA_USERNAME),
                getIntent().getStringExtra(EXTRA_PASSWORD),
                getIntent().getStringExtra(EXTRA_EMAIL_ADDRESS),
                getIntent().getStringExtra(EXTRA_PHONE_NUMBER),
                false);
        mProgressDialog.show();
        // The onboarding code is a separate argument to the service call, not part of the request
        // body.
        mUserService.completeOnboarding(getIntent().getStringExtra(EXTRA_ONBOARDING_CODE), body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                mProgressDialog.dismiss();
                try {
                    if (response.isSuccessful()) {
                        // RESULT_OK must be set before finish so the caller receives it.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        String error = response.errorBody().string();
                        Log.e(TAG, "error during user creation: " + error);
                        // Plain substring search on the raw body, tested in order: a body holding
                        // both "USERNAME_TAKEN" and "PASSWORD_LENGTH" gets the username message.
                        if (error.contains("USERNAME_TAKEN")) {
                            Snackbar.make(mParentContainer,
                                    R.string.error_username_taken, SNACKBAR_DURATION).show();
                        } else if (error.contains("PASSWORD_LENGTH")) {
                            Snackbar.make(mParentContainer,
                                    R.string.password_length_error, SNACKBAR_DURATION).show();
                        } else {
                            Snackbar.make(mParentContainer,
                                    R.string.error_creating_user, SNACKBAR_DURATION).show();
                        }
                    }
                } catch (IOException e) {
                    // Reading the error body failed, so the generic creation error is shown.
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer,
                            R.string.error_creating_user, SNACKBAR_DURATION).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failure: the dialog is dismissed and the user may tap
                // Accept again.
                mProgressDialog.dismiss();
                Log.e(TAG, t.getMessage());
                Snackbar.make(mParentContainer,
                        R.string.error_creating_user, SNACKBAR_DURATION).show();
            }
        });
    }
}
