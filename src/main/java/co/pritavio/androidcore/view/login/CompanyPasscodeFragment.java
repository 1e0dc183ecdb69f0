/*
 * Handles the company passcode step of anonymous onboarding. The typed passcode is first checked
 * against the tenant's onboarding password, and only when that check does not succeed is the same
 * text retried as an onboarding code to fetch onboarding info. Both requests run asynchronously
 * through the inherited user service, read the tenant id from the inherited preferences and are
 * added to the inherited mCalls list. Success on either path ends in
 * mListener.onAnonymousOnboardingValidated(); the info path first hands the first onboarding entry
 * to the listener, and its failures surface as snackbars in mParentContainer.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanyPasscodeFragment extends BaseLoginFragment {

    private static final String TAG = CompanyPasscodeFragment.class.getCanonicalName();
    /**
     * Server error code that gets its own snackbar message; any other code falls back to the
     * invalid-password message.
     */
    private static final String ERROR_CODE_ONB_COMPLETE = "ONBOARDING_COMPLETE";
    private TextInputEditText mPasscodeView;
    private Button mNextButton;

    public static CompanyPasscodeFragment newInstance() {
        return new CompanyPasscodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_passcode, container, false);

        mPasscodeView = view.findViewById(R.id.passcode);
        mPasscodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int imeID, KeyEvent keyEvent) {
                // Submits on the configured login IME action or on IME_NULL, which Android reports
                // for a hardware Enter key; returning true consumes the event, while any other
                // action is left to the default handling.
                if (imeID == getResources().getInteger(R.integer.login_ime_id) || imeID == EditorInfo.IME_NULL) {
                    validatePasscode();
                    return true;
                }
                return false;
            }
        });

        mNextButton = view.findViewById(R.id.next_button);
        mNextButton.setOnClickListener(view1 -> validatePasscode());

        Utils.setColors(getActivity(), mProgressDialog, mPasscodeView, mNextButton);
        return view;
    }

    private void validatePasscode() {
        // The field text is sent as-is, with no trimming or empty check, so an empty passcode
        // still makes a request.
        final Call<ResponseBody> call = mUserService.validateOnboardingPassword(mPrefs.getConfig().tenant_id, mPasscodeView.getText().toString());
        mCalls.add(call);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Every non-success outcome here (an HTTP error, an unreadable error body, or a
                // network failure below) falls through to getOnboardingInfo instead of showing an
                // error, so the user sees a message only if that second lookup also fails.
                try {
                    if (response.isSuccessful()) {
                        mListener.onAnonymousOnboardingValidated();
                    } else {
                        Log.e(TAG, "error validating anonymous onboarding password: " + response.errorBody().string());
                        getOnboardingInfo();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    getOnboardingInfo();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, t.getMessage());
                getOnboardingInfo();
            }
        });
    }

    private void getOnboardingInfo() {
        Utils.hideKeyboard(mPasscodeView);
        // Reuses the passcode text as the onboarding code; here it is passed first and the tenant
        // id second.
        final Call<ResponseBody> call = mUserService.getOnboardingInfo(mPasscodeView.getText().toString(), mPrefs.getConfig().tenant_id);
        mCalls.add(call);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        GetOnboardingInfoResponse getOnboardingInfoResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), GetOnboardingInfoResponse.class);
                        // Only the first onboarding entry is used; a null parse result or an empty
                        // list leaves the screen as it is, with no message.
                        if (getOnboardingInfoResponse != null && !getOnboardingInfoResponse.onboarding.isEmpty()) {
                            mListener.setOnboardingInfo(getOnboardingInfoResponse.onboarding.get(0));
                            mListener.onAnonymousOnboardingValidated();
                        }
                    } else {
                        // With no error body no snackbar appears; with one, a parsed code picks
                        // the message, and an unparsable body or a missing code shows the
                        // invalid-password text.
                        if (response.errorBody() != null) {
                            ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
                            if (errorBody != null && errorBody.code != null) {
                                Log.e(TAG, String.format("code: %s, detail: %s ", errorBody.code, errorBody.detail));
                                switch (errorBody.code) {
                                    case ERROR_CODE_ONB_COMPLETE:
                                        Snackbar.make(mParentContainer, R.string.error_onboarding_complete, SNACKBAR_DURATION).show();
                                        break;
                                    default:
                                        Snackbar.make(mParentContainer, R.string.invalid_onboarding_password, SNACKBAR_DURATION).show();
                                        break;
                                }
                            } else {
                                Snackbar.make(mParentContainer, R.string.invalid_onboarding_password, SNACKBAR_DURATION).show();
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    // Reading either body can throw IOException; that case is logged and shown
                    // with the onboarding-complete message.
                    Snackbar.make(mParentContainer, R.string.error_onboarding_complete, SNACKBAR_DURATION).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network-level failure, with no HTTP response at all, shows the generic error.
                Log.e(TAG, t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_generic, SNACKBAR_DURATION).show();
            }
        });
    }
}
