/*
 * Lets the user edit an email address and phone number, prefilled from the fragment arguments, and
 * sends them as a communication-preferences update. Validation requires a non-empty email matching
 * EMAIL_PATTERN, and a phone number when the MFA choice argument is "sms". The request uses the
 * basic-auth argument and the tenant id from the stored config, and AuthCallback splits the reply
 * into onSuccess and onFail with a parsed ErrorBody. Success notifies the target fragment with
 * RESULT_OK and closes the dialog. Failure restores the inputs and shows a toast. As in the other
 * dialogs, OK is rewired in onStart so that failed validation doesn't close the dialog.
 */
package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateCommPrefsDialog extends DialogFragment {

    private static final String TAG = UpdateCommPrefsDialog.class.getCanonicalName();

    /**
     * Compared with errorBody.code in onFail to choose the specific toast.
     */
    private static final String ERROR_CODE_INVALID = "BAD_COMM_PREFS";

    private static final Pattern EMAIL_PATTERN = Pattern.compile("(.+)@(.{2,})\\.(.{2,})");

    /**
     * Passed unchanged as the first argument of updateCommprefs.
     */
    public static final String ARG_BASIC_AUTH = "UpdateCommPrefsDialog.BasicAuth";
    public static final String ARG_EMAIL = "UpdateCommPrefsDialog.Email";
    public static final String ARG_PHONE = "UpdateCommPrefsDialog.Phone";
    /**
     * Compared, case-sensitively, with "sms"; any other value lets the phone stay empty.
     */
    public static final String ARG_MFA_CHOICE = "UpdateCommPrefsDialog.MFAChoice";

    private PreferenceHelper mPrefs;

    private TextInputLayout mEmailLayout;
    private TextInputLayout mPhoneLayout;
    private AppCompatEditText mEmailView;
    private AppCompatEditText mPhoneView;
    private ProgressBar mProgressBar;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_update_commprefs, null);
        mEmailLayout = dialogView.findViewById(R.id.email_address_layout);
        mEmailView = dialogView.findViewById(R.id.email_address);
        mPhoneLayout = dialogView.findViewById(R.id.phone_number_layout);
        mPhoneView = dialogView.findViewById(R.id.phone_number);
        mProgressBar = dialogView.findViewById(R.id.progress_bar);

        // Prefill is skipped without arguments, but updateCommPrefs reads ARG_MFA_CHOICE and
        // ARG_BASIC_AUTH from them, so a submission needs them set.
        if (getArguments() != null) {
            mEmailView.setText(getArguments().getString(ARG_EMAIL));
            mPhoneView.setText(getArguments().getString(ARG_PHONE));
        }

        Utils.setColors(getActivity(), null, mEmailView, mPhoneView, mProgressBar);
        // Kept for the tenant id read when the update is sent.
        mPrefs = PreferenceHelper.getInstance(getActivity());
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(dialogView).setMessage(R.string.update_commprefs)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only after super.onStart has shown the dialog; null means the fragment
        // isn't shown as a dialog.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d == null) {
            return;
        }
        Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);
        int color = ColorHelper.getPrimaryColor(getActivity());
        positive.setTextColor(color);
        negative.setTextColor(color);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCommPrefs();
            }
        });
    }

    private void updateCommPrefs() {
        // The keyboard is hidden before validation, so it closes even when the input is rejected.
        Utils.hideKeyboard(mPhoneView);
        String email = mEmailView.getText().toString();
        String phone = mPhoneView.getText().toString();
        // Emptiness is tested first so an empty field gets the "required" message rather than "not
        // valid".
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), R.string.error_email_required, Toast.LENGTH_LONG).show();
            mEmailView.requestFocus();
            return;
        }
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            Toast.makeText(getActivity(), R.string.email_not_valid, Toast.LENGTH_LONG).show();
            mEmailView.requestFocus();
            return;
        }
        // A null MFA choice would throw here, so callers must always supply ARG_MFA_CHOICE.
        if (getArguments().getString(ARG_MFA_CHOICE).equals("sms") && TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), R.string.error_phone_number_required_mfa, Toast.LENGTH_LONG).show();
            mPhoneView.requestFocus();
            return;
        }
        // Busy mode disables OK, so no second request starts while this one runs.
        toggleVisibility(false);
        AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();
        UpdateCommprefsRequest requestBody = new UpdateCommprefsRequest();
        requestBody.email = email;
        // The phone number may be an empty string when MFA isn't "sms".
        requestBody.mobile = phone;
        UserService service = Utils.getUserService(getActivity());
        service.updateCommprefs(getArguments().getString(ARG_BASIC_AUTH),
                mPrefs.getConfig().tenant_id, requestBody).enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The result goes only to a target fragment, with the request code from
                // setTargetFragment and no data; without one the dialog just closes.
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
                dismiss();
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                // Cancelled while the request ran: the dialog and its views are gone.
                if (getDialog() == null) return;
                toggleVisibility(true);
                Log.e(TAG, "error changing commprefs: " + t.getMessage());
                // Only BAD_COMM_PREFS gets a specific message; every other code, and a failure
                // without an error body, falls back to the generic error.
                switch (errorBody == null || errorBody.code == null ? "" : errorBody.code) {
                    case ERROR_CODE_INVALID:
                        Toast.makeText(getActivity(), R.string.error_commprefs_invalid, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    /**
     * true means input mode (fields shown, OK enabled, progress hidden); false is the busy state
     * used while the request runs.
     */
    private void toggleVisibility(boolean visible) {
        mProgressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        mEmailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        mPhoneLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(visible);
    }

}
