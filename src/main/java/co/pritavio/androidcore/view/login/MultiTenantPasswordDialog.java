/*
 * Asks for the multi-tenant password, checks it by requesting the tenant list, and reports the
 * outcome to a listener. The host activity becomes the listener in onAttach. onStart replaces the
 * button handlers, so OK runs submitPassword and keeps the dialog open, while Cancel reports
 * RESULT_CANCELED. submitPassword swaps the form for a progress bar through toggleVisibility. Its
 * callback then either saves the password, reports RESULT_OK with the tenants and dismisses, or
 * restores the form so the user can try again.
 */
package co.pritavio.androidcore.view.login;

import android.app.Activity;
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

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.TenantsResponse;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog to support entering a multi-tenant password for the app.
 */
public class MultiTenantPasswordDialog extends DialogFragment {
    private static final String TAG = MultiTenantPasswordDialog.class.getCanonicalName();

    /**
     * Argument key for the request code that is echoed back in every onDialogResult call.
     */
    public static final String ARG_REQUEST_CODE = "MultiTenantPasswordDialog.RequestCode";
    private static final String ERROR_CODE_INVALID_PASSWORD = "INVALID_PASSWORD";

    public interface OnDialogResultListener {
        void onDialogResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Stays null when a target fragment is set or when the host does not implement the interface.
     * Results are then dropped and only dismiss takes effect.
     */
    private OnDialogResultListener mListener;

    private TextInputLayout mPasswordLayout;
    private AppCompatEditText mPasswordView;
    private ProgressBar mProgressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the host context is taken as listener; a failed cast is logged instead of thrown.
        if (getTargetFragment() == null) {
            try {
                mListener = (OnDialogResultListener) context;
            } catch (ClassCastException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_multi_tenant_password, null);

        mPasswordLayout = view.findViewById(R.id.password_layout);
        mPasswordView = view.findViewById(R.id.password);
        mProgressBar = view.findViewById(R.id.progress_bar);

        // Submit entered password if user taps "Go" button on keyboard
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts the IME action id from resources as well as IME_NULL, which a hardware
                // Enter key sends, so both submit like the OK button.
                if (id == getResources().getInteger(R.integer.login_ime_id) || id == EditorInfo.IME_NULL) {
                    Utils.hideKeyboard(mPasswordView);
                    submitPassword();
                    return true;
                }

                return false;
            }
        });

        Utils.setColors(getActivity(), null, mPasswordView, mProgressBar);

        // The null button listeners here are replaced in onStart. AlertDialog's own handlers would
        // dismiss on any tap, closing the dialog before the request returns.
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(view)
                .setMessage("Enter multi-tenant app password")
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }

        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        int primaryColor = ColorHelper.getPrimaryColor(getActivity());

        positiveButton.setTextColor(primaryColor);
        negativeButton.setTextColor(primaryColor);

        // Because this listener replaces the default one, tapping OK does not close the dialog;
        // dismissal happens only in the success callback.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // return RESULT_CANCELED when canceled; without a listener nobody is told
                if (mListener != null) mListener.onDialogResult(getArguments().getInt(ARG_REQUEST_CODE),
                        Activity.RESULT_CANCELED,
                        null);
                dismiss();
            }
        });
    }

    /**
     * Try to retrieve a list of valid tenants with the given password.
     * If the password works, save it for future use and continue app flow.
     */
    private void submitPassword() {
        final String password = mPasswordView.getText().toString();

        // Hides the form and disables OK before the request, so a second tap cannot start a second
        // request while this one runs.
        toggleVisibility(false);

        Utils.hideKeyboard(mPasswordView);

        // MultiTenantActivity builds its service from the base_api_url string; this one builds the
        // service from the activity instead.
        Call<ResponseBody> call = Utils.getUserService(getActivity()).getTenants(password);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cancelled while the request ran: the dialog and its views are gone.
                if (getDialog() == null) return;
                try {
                    if (response.isSuccessful()) {
                        // Save password for future use
                        PreferenceHelper.getInstance(getActivity()).setMultiTenantPassword(password);

                        TenantsResponse tenantsResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), TenantsResponse.class);
                        if (tenantsResponse != null) {
                            Intent data = new Intent();
                            // Copied into an ArrayList so it can go into the Intent as a
                            // Serializable extra; MultiTenantActivity casts it back to ArrayList.
                            data.putExtra(MultiTenantActivity.EXTRA_TENANTS, new ArrayList(tenantsResponse.tenants));

                            // return RESULT_OK when finished successfully
                            if (mListener != null) mListener.onDialogResult(getArguments().getInt(ARG_REQUEST_CODE), Activity.RESULT_OK, data);
                            // Dismissed only after the listener has been called, so the activity
                            // already has the tenants when the dialog goes away.
                            dismiss();
                        } else {
                            // A body that parses to null brings the form back, so the user can
                            // resubmit.
                            toggleVisibility(true);
                            Log.e(TAG, "empty tenants response");
                        }
                    } else {
                        // With an error body, the form returns and the server's detail text is
                        // shown in a toast.
                        if (response.errorBody() != null) {
                            toggleVisibility(true);
                            ErrorBody error = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
                            if (error != null) {
                                Toast.makeText(getActivity(), error.detail, Toast.LENGTH_SHORT).show();
                                Log.e(TAG, String.format("code: %s, detail: %s ", error.code, error.detail));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any read or parse failure also restores the form, so the dialog does not
                    // stay on the progress bar.
                    toggleVisibility(true);
                    Log.e(TAG, String.format("error parsing response: %s ", e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Same guard as onResponse: after dismissal getDialog is null, and
                // toggleVisibility would cast and dereference it.
                if (getDialog() == null) return;
                toggleVisibility(true);
                Log.e(TAG, "error changing password: " + t.getMessage());
            }

        });
    }

    /**
     * Set the visibility of the progress/password views as appropriate (so they aren't doubled-up)
     * @param visible Whether to show the main body (set password fields), or the progress bar (don't show editable
     *                fields in this case).
     */
    private void toggleVisibility(boolean visible) {
        // Each call flips three things together. true shows the password field and enables OK
        // while hiding the progress bar; false does the reverse.
        mProgressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        mPasswordLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(visible);
    }
}
