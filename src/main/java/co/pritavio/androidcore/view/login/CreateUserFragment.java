/*
 * Collects a username, password, email and phone number to finish onboarding for the code given at
 * creation, then submits them to the user service. The listener supplies the onboarding info
 * fetched earlier: its email and phone prefill the form, and its MFA methods decide whether an MFA
 * radio group is shown and which choice is preselected. validateUser checks the fields locally in
 * a fixed order and stops at the first failure; only a fully valid form shows the progress dialog
 * and sends the request. On success the entered contact details are written back to the onboarding
 * info, the credentials are stored through the listener and the MFA choice is passed on; server
 * errors map to snackbars.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.CompleteOnboardingRequest;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateUserFragment extends BaseLoginFragment {

    private static final String TAG = CreateUserFragment.class.getCanonicalName();
    private static final int MINIMUM_LENGTH_USERNAME = 6;
    private static final int MINIMUM_LENGTH_PASSWORD = 8;
    private static final Pattern EMAIL_PATTERN = Pattern.compile("(.+)@(.{2,})\\.(.{2,})");
    private static final String ARG_ONBOARDING_CODE = "CreateUserFragment.OnboardingCode";
    private static final String ERROR_CODE_USERNAME_TAKEN = "USERNAME_TAKEN";
    private static final String ERROR_CODE_PHONE_INVALID = "MOBILE_PHONE_VALIDATION";
    private TextInputEditText mUsernameView;
    private TextInputEditText mPasswordView;
    private TextInputEditText mConfirmPasswordView;
    private TextInputEditText mEmailView;
    private TextInputEditText mPhoneNumberView;
    private Button mNextButton;
    private View mMFALayout;
    private RadioGroup mMFAGroup;
    /**
     * The MFA method passed to the listener on success. It is empty when the onboarding has no
     * MFA, the sole method when there is exactly one, and otherwise the tag of the checked radio
     * button. It stays null if no button is ever checked.
     */
    private String mMFAChoice;
    private AppCompatRadioButton mMFAEmailView;
    private AppCompatRadioButton mMFASMSView;
    private AppCompatRadioButton mMFAOTPView;
    private String mOnboardingCode;

    /**
     * The onboarding code travels in the arguments bundle so it survives the fragment being
     * recreated; onCreateView reads it back into mOnboardingCode.
     */
    public static CreateUserFragment newInstance(String onboardingCode) {
        CreateUserFragment createUserFragment = new CreateUserFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ONBOARDING_CODE, onboardingCode);
        createUserFragment.setArguments(bundle);
        return createUserFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_user, container, false);

        mUsernameView = view.findViewById(R.id.username);
        mPasswordView = view.findViewById(R.id.password);
        mConfirmPasswordView = view.findViewById(R.id.confirm_password);
        mEmailView = view.findViewById(R.id.email_address);
        mPhoneNumberView = view.findViewById(R.id.phone_number);
        mMFALayout = view.findViewById(R.id.mfa_layout);
        mMFAGroup = view.findViewById(R.id.mfa_group);
        mMFAEmailView = view.findViewById(R.id.mfa_email_option);
        mMFASMSView = view.findViewById(R.id.mfa_sms_option);
        mMFAOTPView = view.findViewById(R.id.mfa_otp_option);

        mNextButton = view.findViewById(R.id.next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateUser();
            }
        });

        // Requires mListener to already hold onboarding info, which defaultFields reads both for
        // the prefill and for the MFA setup.
        defaultFields();

        Utils.setColors(getActivity(), mProgressDialog, mUsernameView, mPasswordView, mConfirmPasswordView,
                mEmailView, mPhoneNumberView, mMFAEmailView, mMFASMSView, mMFAOTPView, mNextButton);

        // Arguments are read after the views are set up; mOnboardingCode is only needed later,
        // when validateUser sends the request.
        final Bundle args = getArguments();
        if (args != null) {
            mOnboardingCode = args.getString(ARG_ONBOARDING_CODE);
        }

        return view;
    }

    private void defaultFields() {
        mEmailView.setText(mListener.getOnboardingInfo().email);
        mPhoneNumberView.setText(mListener.getOnboardingInfo().mobile_phone_number);

        // Shared by the email and SMS options. Only the checked event records a choice, so when
        // the group unchecks the previous button, that event does not overwrite the new choice.
        final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mMFAChoice = buttonView.getTag().toString();
                }
            }
        };

        final GetOnboardingInfoResponse.Onboarding onboarding = mListener.getOnboardingInfo();
        if (onboarding.mfa == null) {
            mMFAChoice = "";
            mMFALayout.setVisibility(View.GONE);
        } else if (onboarding.mfa.methods.size() == 1) {
            mMFALayout.setVisibility(View.GONE);
            mMFAChoice = onboarding.mfa.methods.get(0);
        } else {
            mMFALayout.setVisibility(View.VISIBLE);
            // Only "email" and "sms" entries reveal and wire up a radio button; any other method
            // name is ignored here, and buttons not matched keep the visibility set in the layout.
            for (String mfaMethod : onboarding.mfa.methods) {
                switch (mfaMethod) {
                    case "email":
                        mMFAEmailView.setVisibility(View.VISIBLE);
                        mMFAEmailView.setOnCheckedChangeListener(onCheckedChangeListener);
                        break;
                    case "sms":
                        mMFASMSView.setVisibility(View.VISIBLE);
                        mMFASMSView.setOnCheckedChangeListener(onCheckedChangeListener);
                }
            }
            // Preselects email when an address was prefilled and email is allowed, or else SMS
            // when a phone number was prefilled and SMS is allowed. setChecked fires the listener
            // attached above, so this also sets mMFAChoice; if neither condition holds, no button
            // is checked.
            if (!TextUtils.isEmpty(mListener.getOnboardingInfo().email) && onboarding.mfa.methods.contains("email")) {
                mMFAEmailView.setChecked(true);
            } else if (!TextUtils.isEmpty(mListener.getOnboardingInfo().mobile_phone_number) && onboarding.mfa.methods.contains("sms")) {
                mMFASMSView.setChecked(true);
            }
        }
    }

    private void validateUser() {
        // The checks run in this order, and the first failure shows its message, focuses the field
        // at fault and returns without a request. For example, a 6-character username with a
        // 7-character password passes the username check but stops at the 8-character password
        // minimum.
        Utils.hideKeyboard(mConfirmPasswordView);

        final String username = mUsernameView.getText().toString();
        final String password = mPasswordView.getText().toString();
        final String confirmPassword = mConfirmPasswordView.getText().toString();
        final String email = mEmailView.getText().toString();
        final String phoneNumber = mPhoneNumberView.getText().toString();

        if (username.length() < MINIMUM_LENGTH_USERNAME) {
            Snackbar.make(mParentContainer, R.string.username_length_error, SNACKBAR_DURATION).show();
            mUsernameView.requestFocus();
            return;
        }

        if (password.length() < MINIMUM_LENGTH_PASSWORD) {
            Snackbar.make(mParentContainer, R.string.password_length_error, SNACKBAR_DURATION).show();
            mPasswordView.requestFocus();
            return;
        }

        if (!password.equals(confirmPassword)) {
            Snackbar.make(mParentContainer, R.string.passwords_do_not_match, SNACKBAR_DURATION).show();
            mConfirmPasswordView.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(email)) {
            Snackbar.make(mParentContainer, R.string.error_email_required, SNACKBAR_DURATION).show();
            mEmailView.requestFocus();
            return;
        } else if (!EMAIL_PATTERN.matcher(email).matches()) {
            Snackbar.make(mParentContainer, R.string.email_not_valid, SNACKBAR_DURATION).show();
            mEmailView.requestFocus();
            return;
        }

        // A phone number is required only when SMS is the chosen MFA method; otherwise it may be
        // blank and is sent empty.
        if ("sms".equals(mMFAChoice) && TextUtils.isEmpty(phoneNumber)) {
            Snackbar.make(mParentContainer, R.string.error_phone_number_required_mfa, SNACKBAR_DURATION).show();
            mPhoneNumberView.requestFocus();
            return;
        }

        // The dialog is hidden at the start of both callbacks, so every response path dismisses
        // it.
        mProgressDialog.setMessage(getString(R.string.verifying));
        mProgressDialog.show();
        // Email and phone come from the form, so any edits to the prefilled values are what gets
        // submitted.
        final CompleteOnboardingRequest completeOnboardingRequest = new CompleteOnboardingRequest(
                mPrefs.getConfig().tenant_id,
                username,
                password,
                email,
                phoneNumber,
                true
        );
        final Call<ResponseBody> call = mUserService.completeOnboarding(mOnboardingCode, completeOnboardingRequest);

        mCalls.add(call);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    mProgressDialog.hide();
                    if (response.isSuccessful()) {
                        // Writes the submitted email and phone back into the shared onboarding
                        // info so later steps see what was actually sent. It then stores the
                        // credentials before signalling the listener with the MFA choice.
                        GetOnboardingInfoResponse.Onboarding onboarding = mListener.getOnboardingInfo();
                        onboarding.email = email;
                        onboarding.mobile_phone_number = phoneNumber;
                        mListener.setOnboardingInfo(onboarding);
                        mListener.setCredentials(username, password);
                        mListener.onCreateUserValidated(mMFAChoice);
                    } else {
                        // USERNAME_TAKEN and MOBILE_PHONE_VALIDATION move focus back to the field
                        // to correct. Every other code, an unparsable body or a missing code shows
                        // the generic creation error, and a null error body shows nothing.
                        if (response.errorBody() != null) {
                            ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
                            if (errorBody != null && errorBody.code != null) {
                                Log.e(TAG, String.format("code: %s, detail: %s ", errorBody.code, errorBody.detail));
                                switch (errorBody.code) {
                                    case ERROR_CODE_USERNAME_TAKEN:
                                        Snackbar.make(mParentContainer, R.string.error_username_taken, SNACKBAR_DURATION).show();
                                        mUsernameView.requestFocus();
                                        break;
                                    case ERROR_CODE_PHONE_INVALID:
                                        Snackbar.make(mParentContainer, R.string.error_phone_invalid, SNACKBAR_DURATION).show();
                                        mPhoneNumberView.requestFocus();
                                        break;
                                    default:
                                        Snackbar.make(mParentContainer, R.string.error_creating_user, SNACKBAR_DURATION).show();
                                        break;
                                }

                            } else {
                                Snackbar.make(mParentContainer, R.string.error_creating_user, SNACKBAR_DURATION).show();
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_creating_user, SNACKBAR_DURATION).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure also counts as a creation error, shown after the dialog is
                // hidden.
                mProgressDialog.hide();
                Log.e(TAG, t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_creating_user, SNACKBAR_DURATION).show();
            }
        });
    }
}
