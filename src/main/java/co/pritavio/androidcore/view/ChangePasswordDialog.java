/*
 * Dialog for changing the signed-in user's password: it collects the current, new and confirmed
 * passwords, checks them locally, then sends them with the stored API token and the Firebase
 * instance ID through UserService. The OK button and the confirm field's IME action both lead to
 * changePassword. The OK button's listener is set in onStart, so a failed check keeps the dialog
 * open; the dialog only closes after the server reports success. While the request runs,
 * toggleVisibility swaps the form for a progress bar and disables OK, and a failure swaps them
 * back.
 */
package co.pritavio.androidcore.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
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
import co.pritavio.androidcore.model.user.ChangePasswordRequest;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ChangePasswordDialog extends DialogFragment {
    private static final String TAG = ChangePasswordDialog.class.getCanonicalName();
    /**
     * The only server error code that gets its own message; other codes fall to the generic error.
     */
    private static final String ERROR_CODE_INVALID_PASSWORD = "INVALID_PASSWORD";

    private PreferenceHelper mPrefs;
    private AppCompatEditText mOldPasswordView;
    private AppCompatEditText mNewPasswordView;
    private AppCompatEditText mConfirmView;

    private TextInputLayout mOldPasswordLayout;
    private TextInputLayout mNewPasswordLayout;
    private TextInputLayout mConfirmLayout;

    private ProgressBar mProgressBar;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null root because the AlertDialog built below hosts the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        mOldPasswordLayout = view.findViewById(R.id.current_password_layout);
        mOldPasswordView = view.findViewById(R.id.current_password);
        mNewPasswordLayout = view.findViewById(R.id.new_password_layout);
        mNewPasswordView = view.findViewById(R.id.new_password);
        mConfirmLayout = view.findViewById(R.id.confirm_layout);
        mConfirmView = view.findViewById(R.id.confirm_password);
        mProgressBar = view.findViewById(R.id.progress_bar);

        mConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts the configured login IME action id or IME_NULL, which arrives for a
                // hardware Enter key; returning true consumes the event so nothing else handles
                // it.
                if (id == getResources().getInteger(R.integer.login_ime_id) || id == EditorInfo.IME_NULL) {
                    Utils.hideKeyboard(mConfirmView);
                    changePassword();
                    return true;
                }
                return false;
            }
        });

        Utils.setColors(getActivity(), null, mOldPasswordView, mNewPasswordView, mConfirmView, mProgressBar);

        mPrefs = PreferenceHelper.getInstance(getActivity());

        // The positive button gets a null listener here; the real listener is set on the button in
        // onStart.
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(view)
                .setMessage(R.string.enter_new_password)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        //don't set the onclick listener until this is shown, otherwise it auto dismisses without checking password
        AlertDialog d = (AlertDialog) getDialog();
        // getDialog can be null, for example when the fragment is not shown as a dialog, and then
        // there is no button to set up.
        if (d == null)
            return;

        Button positive = d.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = d.getButton(AlertDialog.BUTTON_NEGATIVE);

        @ColorInt int color = ColorHelper.getPrimaryColor(getActivity());
        positive.setTextColor(color);
        negative.setTextColor(color);

        // A listener set on the Button itself replaces the AlertDialog's dismiss-on-click, so the
        // dialog stays open until dismiss() runs after a successful change.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * Attempts to change the password via the API if the new and confirmed passwords match.
     */
    private void changePassword() {
        String oldPass = mOldPasswordView.getText().toString();
        String newPass = mNewPasswordView.getText().toString();
        String newPassConfirm = mConfirmView.getText().toString();

        // The match check runs first, then the length check: "abc" typed twice passes the first
        // check but fails the second because 3 < 8, while "abcdefgh" against "abcdefgi" fails on
        // the mismatch.
        if (!newPass.equals(newPassConfirm)) {
            Toast.makeText(getActivity(), R.string.passwords_do_not_match, Toast.LENGTH_LONG).show();
            mNewPasswordView.requestFocus();
        } else if (newPass.length() < 8) {
            Toast.makeText(getActivity(), R.string.password_length_error, Toast.LENGTH_LONG).show();
            mNewPasswordView.requestFocus();
        } else {
            // Hides the fields, shows the progress bar and disables OK, so the request cannot be
            // sent twice while it runs.
            toggleVisibility(false);
            Utils.hideKeyboard(mConfirmView);
            AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();

            // The Firebase instance ID goes into the request together with both passwords.
            String token = FirebaseInstanceId.getInstance().getId();
            ChangePasswordRequest request = new ChangePasswordRequest(oldPass, newPass, token);

            UserService userService = Utils.getUserService(getActivity());
            // The stored API token is sent as the authorization value for this call.
            userService
                    .changePassword(mPrefs.getApiToken().getTokenForAuthorization(), request)
                    .enqueue(new AuthCallback(getActivity()) {
                        @Override
                        public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Cancelled while the request ran: the dialog and its views are gone.
                            if (getDialog() == null) return;
                            Toast.makeText(getActivity(), R.string.password_changed, Toast.LENGTH_LONG).show();
                            // Success is the only path that closes the dialog.
                            dismiss();
                        }

                        @Override
                        public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable error) {
                            // Same guard as onSuccess: the views may be gone when the response
                            // arrives.
                            if (getDialog() == null) return;
                            // Restores the form and re-enables OK so the user can correct the
                            // input and try again.
                            toggleVisibility(true);
                            Log.e(TAG, "error changing password: " + error.getMessage());

                            // Only INVALID_PASSWORD gets a specific message. Every other code, and a
                            // failure without an error body, gets the generic error.
                            switch (errorBody == null || errorBody.code == null ? "" : errorBody.code) {
                                case ERROR_CODE_INVALID_PASSWORD:
                                    Toast.makeText(getActivity(), R.string.error_change_password_current, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * With show true the three fields appear, the progress bar hides and OK is enabled; with false
     * all of it is reversed.
     */
    private void toggleVisibility(boolean show) {
        mProgressBar.setVisibility(show ? View.GONE : View.VISIBLE);
        mOldPasswordLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mNewPasswordLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mConfirmLayout.setVisibility(show ? View.VISIBLE : View.GONE);

        AlertDialog d = (AlertDialog) getDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(show);
    }

}
