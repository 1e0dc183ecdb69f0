/*
 * Asks for a new password twice, checks that the two entries match and are at least 8 characters,
 * then sends a reset request carrying that password and the token from the fragment arguments.
 * Both the OK button, wired in onStart, and the confirm field's keyboard action go through
 * changePassword. While the request runs, toggleVisibility(false) hides the inputs, shows the
 * progress bar and disables OK. A successful response goes, with the username from the reply, to
 * the listener found in onAttach, and then the dialog closes. Error paths restore the inputs so
 * the user can retry.
 */
package co.pritavio.androidcore.view.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.ResetPasswordRequest;
import co.pritavio.androidcore.model.user.ResetPasswordResponse;
import co.pritavio.androidcore.view.custom.MyDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordDialog extends DialogFragment {

    private static final String TAG = ResetPasswordDialog.class.getCanonicalName();

    /**
     * Argument keys read from getArguments: the token goes into the request, and the request code
     * is handed back with the result.
     */
    public static final String ARG_REQUEST_CODE = "ResetPasswordDialog.RequestCode";
    public static final String ARG_TOKEN = "ResetPasswordDialog.Token";

    /**
     * Extra keys for the result Intent that is passed to the listener on success.
     */
    public static final String EXTRA_NEW_PASSWORD = "ResetPasswordDialog.NewPassword";
    public static final String EXTRA_USERNAME = "ResetPasswordDialog.Username";

    private TextInputLayout mOldPasswordLayout;
    private TextInputLayout mNewPasswordLayout;
    private TextInputLayout mConfirmLayout;
    private AppCompatEditText mNewPasswordView;
    private AppCompatEditText mConfirmView;
    private ProgressBar mProgressBar;
    /**
     * Set only when there is no target fragment and the host context implements the interface;
     * otherwise null, and a successful reset sends no result.
     */
    private MyDialog.OnDialogResultListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With a target fragment set, mListener stays null: results here go only through
        // mListener, never to the target fragment.
        if (getTargetFragment() == null) {
            try {
                mListener = (MyDialog.OnDialogResultListener) context;
            } catch (ClassCastException e) {
                // A host that doesn't implement the listener is only logged; the reset still works
                // but no result is delivered.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        mOldPasswordLayout = dialogView.findViewById(R.id.current_password_layout);
        // The shared layout's current-password field is hidden because this request uses the token
        // instead of the old password.
        mOldPasswordLayout.setVisibility(View.GONE);
        mNewPasswordLayout = dialogView.findViewById(R.id.new_password_layout);
        mNewPasswordView = dialogView.findViewById(R.id.new_password);
        mConfirmLayout = dialogView.findViewById(R.id.confirm_layout);
        mConfirmView = dialogView.findViewById(R.id.confirm_password);
        mProgressBar = dialogView.findViewById(R.id.progress_bar);
        mConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The hardware Enter key arrives as IME_NULL, and login_ime_id is the layout's
                // custom action; both run the same validation as OK.
                if (actionId == getResources().getInteger(R.integer.login_ime_id) || actionId == EditorInfo.IME_NULL) {
                    Utils.hideKeyboard(mConfirmView);
                    changePassword();
                    return true;
                }
                return false;
            }
        });
        Utils.setColors(getActivity(), null, mNewPasswordView, mConfirmView, mProgressBar);
        // Null button listeners here still let AlertDialog dismiss on click; onStart replaces the
        // positive listener so a failed validation keeps the dialog open.
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(dialogView).setMessage(R.string.enter_new_password)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once the dialog has been shown, which super.onStart does, so this
        // lookup must follow it; the dialog is null when the fragment isn't shown as a dialog.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d == null) {
            return;
        }
        Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);
        int color = ColorHelper.getPrimaryColor(getActivity());
        positive.setTextColor(color);
        negative.setTextColor(color);
        // This listener doesn't dismiss, so the dialog closes only in the success branch of
        // changePassword.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        final String password = mNewPasswordView.getText().toString();
        // Matching is checked before length, so "abc" typed once and "abd" the second time reports
        // the mismatch, not the short length.
        if (!password.equals(mConfirmView.getText().toString())) {
            Toast.makeText(getActivity(), R.string.passwords_do_not_match, Toast.LENGTH_LONG).show();
            mNewPasswordView.requestFocus();
            return;
        }
        // Length counts chars: "abcdefg" (7) is rejected and "abcdefgh" (8) passes.
        if (password.length() < 8) {
            Toast.makeText(getActivity(), R.string.password_length_error, Toast.LENGTH_LONG).show();
            mNewPasswordView.requestFocus();
            return;
        }
        // Entering busy mode disables OK, so a second tap can't send another request while this
        // one is in flight.
        toggleVisibility(false);
        Utils.hideKeyboard(mConfirmView);
        AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();
        ResetPasswordRequest requestBody = new ResetPasswordRequest(
                password, getArguments().getString(ARG_TOKEN));
        UserService service = Utils.getUserService(getActivity());
        service.resetPassword(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cancelled while the request ran: the dialog and its views are gone.
                if (getDialog() == null) return;
                try {
                    if (response.isSuccessful()) {
                        // The body is parsed only when someone will receive the result. Its
                        // username goes back alongside the password typed here; without one the
                        // user signs in by hand.
                        if (mListener != null) {
                            // The body stream is read once here; an IOException from reading it
                            // falls through to the catch below.
                            ResetPasswordResponse body = GsonHelper.getInstance()
                                    .getObjectFromJson(response.body().string(), ResetPasswordResponse.class);
                            // A body that doesn't parse sends no result, but the toast and dismiss
                            // below still run.
                            if (body != null) {
                                Intent result = new Intent();
                                result.putExtra(EXTRA_NEW_PASSWORD, password);
                                result.putExtra(EXTRA_USERNAME, body.username);
                                mListener.onDialogResult(getArguments()
                                        .getInt(ARG_REQUEST_CODE), true, result);
                            }
                        }
                        Toast.makeText(getActivity(), R.string.password_changed, Toast.LENGTH_LONG).show();
                        dismiss();
                    } else if (response.errorBody() != null) {
                        ErrorBody errorBody = GsonHelper.getInstance()
                                .getObjectFromJson(response.errorBody().string(), ErrorBody.class);
                        if (errorBody != null) {
                            Log.e(TAG, String.format("error calling reset password, code: %s, detail: %s ",
                                    errorBody.code, errorBody.detail));
                        }
                        // The error is logged, then the inputs come back so the user can try
                        // another password.
                        toggleVisibility(true);
                        Toast.makeText(getActivity(), R.string.error_reset_password, Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    // Reached when reading either body fails, including on a successful response,
                    // in which case the dialog stays open for retry.
                    toggleVisibility(true);
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network or conversion failure restores the inputs, guarded like onResponse
                // against a dismissed dialog.
                if (getDialog() == null) return;
                toggleVisibility(true);
                Log.e(TAG, t.getMessage());
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * true means input mode (fields shown, OK enabled, progress hidden); false is the reverse busy
     * mode.
     */
    private void toggleVisibility(boolean visible) {
        mProgressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        mNewPasswordLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        mConfirmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(visible);
    }

}
