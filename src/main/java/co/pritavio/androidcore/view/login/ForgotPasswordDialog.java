/*
 * Collects an account identifier in a dialog and asks the user service to start a password reset,
 * reporting the result with a toast. onCreateDialog builds the view and reads its message and hint
 * from the fragment arguments. onStart then takes over the positive button so that an empty field
 * keeps the dialog open. forgotPassword swaps the input for a progress bar and enqueues the
 * request. Its callbacks either dismiss the dialog on success or restore the input and show an
 * error.
 */
package co.pritavio.androidcore.view.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordDialog extends DialogFragment {

    /**
     * Tag for the error logs written by the request callbacks.
     */
    private final static String TAG = ForgotPasswordDialog.class.getCanonicalName();

    /**
     * Argument keys; getArguments() is dereferenced without a null check, so the dialog must be
     * created with an arguments bundle.
     */
    public final static String ARG_MESSAGE = "ForgotPasswordDialog.Message";
    public final static String ARG_HINT = "ForgotPasswordDialog.Hint";
    public final static String ARG_EMPTY_ERROR = "ForgotPasswordDialog.EmptyError";

    /**
     * Views captured in onCreateDialog and reused by onStart and the asynchronous callbacks to
     * toggle input and progress.
     */
    private ProgressBar mProgressBar;
    private TextInputLayout mEditLayout;
    private TextInputEditText mEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String msg = getArguments().getString(ARG_MESSAGE);
        // Inflated with a null root because the builder attaches the view to the dialog through
        // setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        mEditLayout = v.findViewById(R.id.edit_layout);
        mEditText = v.findViewById(R.id.edit);
        mProgressBar = v.findViewById(R.id.progress_bar);
        mEditLayout.setHint(getArguments().getString(ARG_HINT));
        // The hint doubles as the content description so the field is announced even when the hint
        // is not shown.
        mEditText.setContentDescription(getArguments().getString(ARG_HINT));

        Utils.setColors(getActivity(), null, mEditText, mProgressBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        // Null listeners leave the default close behaviour on both buttons; onStart later replaces
        // the positive one so validation can keep the dialog open.
        return builder
                .setView(v)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The buttons exist only once the dialog is shown, which is why they are styled and wired
        // here rather than in onCreateDialog.
        AlertDialog d = (AlertDialog)getDialog();
        if(d == null)
            return;

        Button positive_button = d.getButton(Dialog.BUTTON_POSITIVE);
        Button negative_button = d.getButton(Dialog.BUTTON_NEGATIVE);
        int primaryColor = ColorHelper.getPrimaryColor(getActivity());
        positive_button.setTextColor(primaryColor);
        negative_button.setTextColor(primaryColor);

        // Setting the listener on the Button itself replaces AlertDialog's own handler, so OK no
        // longer closes the dialog automatically and only a successful request calls dismiss().
        positive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty treats null and "" as empty; text of only spaces still counts
                // as filled and is sent.
                if(!TextUtils.isEmpty(mEditText.getText())) {
                    forgotPassword(mEditText.getText().toString());
                }
                else {
                    Toast.makeText(getActivity(), getArguments().getString(ARG_EMPTY_ERROR),
                            Toast.LENGTH_LONG).show();
                    mEditText.requestFocus();
                }
            }
        });
    }

    private void forgotPassword(String idvalue) {
        // Input is hidden and progress shown while the request runs; every error path below
        // reverses both visibilities.
        mProgressBar.setVisibility(View.VISIBLE);
        mEditLayout.setVisibility(View.GONE);
        Utils.hideKeyboard(mEditText);
        AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();

        // The request pairs the typed identifier with the tenant id from the stored config.
        ForgotPasswordRequest request = ForgotPasswordRequest.newPasswordRequest(idvalue, PreferenceHelper.getInstance(getActivity()).getConfig().tenant_id);

        Call<ResponseBody> call = Utils.getUserService(getActivity()).forgotPassword(request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cancelled while the request ran: the dialog and its views are gone.
                if (getDialog() == null) return;
                try {
                    if (response.isSuccessful()) {
                        Toast.makeText(getActivity(), R.string.forgot_password_sent, Toast.LENGTH_LONG).show();
                        // No need to restore the views here because the dialog closes.
                        dismiss();
                    } else if (response.errorBody() != null) {
                        // string() consumes the error body and can throw IOException, which the
                        // catch below turns into the generic error.
                        ErrorBody body = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
                        mProgressBar.setVisibility(View.GONE);
                        mEditLayout.setVisibility(View.VISIBLE);
                        // A null parse result falls back to the generic error text instead of the
                        // server's detail.
                        if (body != null) {
                            Log.e(TAG, String.format("error calling forgot username, code: %s, detail: %s ",
                                    body.code, body.detail));

                            Toast.makeText(getActivity(), body.detail, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                catch (IOException io) {
                    // Reached when reading the error body fails; the input is restored so the user
                    // can try again.
                    mProgressBar.setVisibility(View.GONE);
                    mEditLayout.setVisibility(View.VISIBLE);
                    Log.e(TAG, io.getMessage());
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Same guard as onResponse: a closed dialog means there are no views left to
                // update.
                if (getDialog() == null) return;
                mProgressBar.setVisibility(View.GONE);
                mEditLayout.setVisibility(View.VISIBLE);
                Log.e(TAG, t.getMessage());
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        });
    }
}
