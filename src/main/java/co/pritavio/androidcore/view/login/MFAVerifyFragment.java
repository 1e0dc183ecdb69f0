package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.MySMSBroadcastReceiver;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.SendMFARequest;
import co.pritavio.androidcore.model.user.SendMFAResponse;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.TokenResponse;

import com.chaos.view.PinView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fragment to verify MFA (Multi-Factor Authentication).
 * Prompts user for code sent to their email/sms, sends the code to the API to verify it, and updates any needed local
 * state and continues the Login flow.
 * Registers a BroadcastReceiver to listen for the code read from an incoming SMS, and automatically sets the
 * verification code in the EditText field.
 * Also lets the user resend the code if needed, and update their communication preferences, such as if they mistyped
 * their email or number, etc.
 */
public class MFAVerifyFragment extends BaseLoginFragment {
    private static final String TAG = MFAVerifyFragment.class.getCanonicalName();
    /**
     * Argument key for the verification method. newInstance stores it and onCreateView reads it
     * back; the values handled there are "email", "sms" and "otp".
     */
    private static final String ARG_MFA_METHOD = "MFAVerifyFragment.MFAMethod";

    /**
     * Request code given to UpdateCommPrefsDialog through setTargetFragment; onActivityResult
     * matches on it to decide whether to resend.
     */
    private static final int REQUEST_CODE_UPDATE_COMMPREFS = 1;

    private IconTextView mLockImage;
    private TextView mDescription;
    private PinView mCodeView;
    private AppCompatCheckBox mRememberMe;
    private Button mContinueButton;
    private TextView mResendButton;
    private TextView mUpdateButton;

    private String mMFAMethod;

    /**
     * method must not be null, because onCreateView switches on it and switching on a null String
     * throws NullPointerException. A value other than the three handled ones keeps the description
     * text from the layout.
     */
    public static MFAVerifyFragment newInstance(String method) {
        MFAVerifyFragment fragment = new MFAVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MFA_METHOD, method);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * BroadcastReceiver to listen for the MFA code that is automatically read from the SMS message, so that it can be
     * set in the EditText field (and start the verification flow automatically).
     */
    private BroadcastReceiver mMFACodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MySMSBroadcastReceiver.ACTION_MFA_CODE_RECEIVED.equals(intent.getAction())) {
                // Setting the text fires afterTextChanged below, so a 6-character code from the
                // SMS starts verification with no tap. The extra key must match the one the sender
                // puts in the intent.
                String code = intent.getExtras().getString("MySMSBroadcastReceiver.Code");
                mCodeView.setText(code);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mfa_verify, container, false);

        // Runs before the code is sent, so a message arriving soon after the screen opens can
        // still be read automatically.
        initSMSRetriever();

        Bundle args = getArguments();
        if (args != null) {
            mMFAMethod = args.getString(ARG_MFA_METHOD);
        }

        mLockImage = view.findViewById(R.id.lock_image);
        mDescription = view.findViewById(R.id.description);
        mCodeView = view.findViewById(R.id.code);
        mRememberMe = view.findViewById(R.id.remember_me);
        mContinueButton = view.findViewById(R.id.continue_button);
        mResendButton = view.findViewById(R.id.resend);
        mUpdateButton = view.findViewById(R.id.update_commprefs);

        mLockImage.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_lock.key()));
        mLockImage.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
        mCodeView.setContentDescription("Authentication code");
        mCodeView.setLineColor(ColorHelper.getPrimaryColorStateList(getActivity()));

        // On PIN field selection, always show the soft keyboard
        mCodeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.showKeyboard(v.getContext());
                }
            }
        });

        mCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showKeyboard(v.getContext());
            }
        });

        mCodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            /**
             * Automatically verify code entry after 6-digit code has been entered.
             * For SMS, the code obtained from BroadcastReceiver is set in the EditText field which kicks off the
             * verification.
             */
            @Override
            public void afterTextChanged(Editable editable) {
                // Only an exact trimmed length of 6 triggers verification. For example, "123456"
                // verifies, while "12345" or "1234567" waits for Continue. Clearing the field
                // after a failure gives length 0, so it does not retrigger.
                if (editable.toString().trim().length() == 6) {
                    verifyMFA();
                }
            }
        });

        // Let user press Continue button to verify code
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyMFA();
            }
        });

        // Resend button to request to resend a code
        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMFA();
            }
        });

        // The option to update phone/email is only available once the user has filled out the onboarding
        // questionnaire
        mUpdateButton.setVisibility(mListener.getOnboardingInfo() != null ? View.VISIBLE : View.GONE);

        // Kick up dialog to collect updated info from user
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateCommPrefsDialog dialog = new UpdateCommPrefsDialog();
                Bundle args = new Bundle();
                args.putString("UpdateCommPrefsDialog.BasicAuth", mListener.getCredentials().getBasicAuth());
                args.putString("UpdateCommPrefsDialog.MFAChoice", mMFAMethod);
                args.putString("UpdateCommPrefsDialog.Email", mListener.getOnboardingInfo().email);
                args.putString("UpdateCommPrefsDialog.Phone", mListener.getOnboardingInfo().mobile_phone_number);
                dialog.setArguments(args);
                // With the target fragment set, the dialog's result comes back through
                // onActivityResult with REQUEST_CODE_UPDATE_COMMPREFS.
                dialog.setTargetFragment(MFAVerifyFragment.this, REQUEST_CODE_UPDATE_COMMPREFS);
                dialog.show(getFragmentManager(), "update_commprefs");
            }
        });

        // Set default text based on verification method.
        switch (mMFAMethod) {
            case "email":
                mDescription.setText(getString(R.string.mfa_verify_instructions_email, mPrefs.getMFASettings().sanitized_email));
                break;
            case "sms":
                mDescription.setText(getString(R.string.mfa_verify_instructions_sms, mPrefs.getMFASettings().sanitized_sms));
                break;
            case "otp":
                mDescription.setText(R.string.mfa_verify_instructions_otp);
                break;
        }

        Utils.setColors(getActivity(), null, mLockImage, mCodeView, mRememberMe,
                mContinueButton, mResendButton, mUpdateButton);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs once the view exists, so the PIN field has focus and the keyboard is open when the
        // screen appears.
        mCodeView.requestFocus();
        mCodeView.requestFocusFromTouch();
        Utils.showKeyboard(mCodeView.getContext());
    }

    /**
     * Get the SMSRetrieverClient ready to receive the code in this fragment's BroadcastReceiver, since we're (likely)
     * about to send the code via SMS.
     */
    private void initSMSRetriever() {
        // Start listening for SMS so that code can be automatically read after it's received
        final Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // successfully set up listener
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, e.getMessage());
            }
        });

        // Registered once: a resend calls this again, and a second registration would verify
        // each code twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMFACodeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMFACodeReceiver,
                new IntentFilter(MySMSBroadcastReceiver.ACTION_MFA_CODE_RECEIVED));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A screen that is gone must not verify codes that arrive later.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMFACodeReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_UPDATE_COMMPREFS:
                // Only RESULT_OK resends. A cancelled update leaves the earlier code in force.
                if (resultCode == Activity.RESULT_OK) {
                    // comm prefs have been updated, resend code
                    sendMFA();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Verify MFA code entered by the user.
     */
    private void verifyMFA() {
        // Used by both the 6-digit auto trigger and the Continue button. The code is sent at
        // whatever length it has when called.
        Utils.hideKeyboard(mCodeView);
        mProgressDialog.setMessage(getString(R.string.verifying));
        mProgressDialog.show();

        // The stored login request is sent again with the MFA fields added, so the same
        // credentials and the code travel in one token call.
        TokenRequest request = mPrefs.getTokenRequest();
        // Add MFA request params to existing login request
        request.code = mCodeView.getText().toString();
        request.protocol = mMFAMethod;
        request.remember_me = mRememberMe.isChecked();

        Call<ResponseBody> call = mUserService.getToken(mListener.getCredentials().getBasicAuth(),
                mPrefs.getConfig().tenant_id,
                request);
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    mProgressDialog.dismiss();
                    // The body is read exactly once; string() may throw IOException, which is
                    // reported below. A null parse result leaves the user on this screen with no
                    // message.
                    TokenResponse tokenResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), TokenResponse.class);
                    if (tokenResponse != null) {
                        // Set the token for future auth requests
                        mPrefs.setApiToken(tokenResponse);
                        mListener.onMFAVerified();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_generic, SNACKBAR_DURATION).show();
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                mProgressDialog.dismiss();
                Log.e(TAG, "error verifying MFA code: " + t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_mfa_verify_generic, SNACKBAR_DURATION).show();
                // Clearing the field lets the next 6 digits typed or received trigger verification
                // again.
                mCodeView.setText("");
            }
        });
    }

    /**
     * Resend a code to the user.
     */
    private void sendMFA() {
        // Uses the current method, including after the user updates their email or phone.
        SendMFARequest request = new SendMFARequest(mMFAMethod);
        Call<ResponseBody> call = mUserService.sendMFA(
                mListener.getCredentials().getBasicAuth(),
                mPrefs.getConfig().tenant_id,
                request);
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    SendMFAResponse sendMFAResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), SendMFAResponse.class);
                    if (sendMFAResponse != null) {
                        Snackbar.make(mParentContainer, sendMFAResponse.mfa_info, SNACKBAR_DURATION).show();
                        // A retriever session ends after one matching message or its timeout, so a
                        // new session is started for the resent code.
                        initSMSRetriever();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_mfa_send_generic, SNACKBAR_DURATION).show();
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                Log.e(TAG, "error sending MFA code: " + t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_mfa_send_generic, SNACKBAR_DURATION).show();
            }
        });
    }
}
