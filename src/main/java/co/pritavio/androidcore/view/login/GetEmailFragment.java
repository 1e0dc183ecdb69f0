/*
 * Asks for an email address twice, checks its format and that both entries match, then sends it as
 * a communication-preferences update. The confirm field's editor action and the next button both
 * call saveEmail, which calls updateEmail only when both checks pass. updateEmail relies on state
 * inherited from the base fragment: the progress dialog, user service, listener, stored config and
 * the list of pending calls. On success the listener receives the saved address.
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

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Asks the user for an email address and stores it via the commprefs service.
 * */
public class GetEmailFragment extends BaseLoginFragment {
    private static final Pattern EMAIL_PATTERN = Pattern.compile("(.+)@(.{2,})\\.(.{2,})");
    private final static String TAG = GetEmailFragment.class.getCanonicalName();
    private TextInputEditText mEmailView;
    private TextInputEditText mConfirmView;
    private Button mNextButton;

    public static GetEmailFragment newInstance() {
        return new GetEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_email, container, false);
        mEmailView = view.findViewById(R.id.email);
        mConfirmView = view.findViewById(R.id.confirm_email);
        mNextButton = view.findViewById(R.id.next_button);

        mConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent keyEvent) {
                // Both the configured IME action id and IME_NULL, sent for a hardware Enter key,
                // submit; returning true marks the event handled.
                if(id == getResources().getInteger(R.integer.login_ime_id) || id == EditorInfo.IME_NULL) {
                    Utils.hideKeyboard(mConfirmView);
                    saveEmail();
                    return true;
                }
                return false;
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEmail();
            }
        });

        Utils.setColors(getActivity(), mProgressDialog, mEmailView, mConfirmView, mNextButton);
        return view;
    }

    private void saveEmail() {
        // Lowercasing makes the format check and the match with the confirm field
        // case-insensitive, and the address is sent lowercased.
        String email = mEmailView.getText().toString().toLowerCase();
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            Snackbar.make(mParentContainer, R.string.email_not_valid, SNACKBAR_DURATION).show();
            mEmailView.requestFocus();
            return;
        }

        // A format check on the first field is enough because the confirm field must equal it
        // exactly after lowercasing.
        if (!email.equals(mConfirmView.getText().toString().toLowerCase())) {
            Snackbar.make(mParentContainer, R.string.emails_do_not_match, SNACKBAR_DURATION).show();
            mConfirmView.requestFocus();
        }
        else {
            updateEmail(email);
        }
    }

    /**
     * email is final so the callback can pass it to the listener.
     */
    private void updateEmail(final String email) {
        mProgressDialog.setMessage(getString(R.string.verifying));
        mProgressDialog.show();
        Utils.hideKeyboard(mConfirmView);

        UpdateCommprefsRequest req = new UpdateCommprefsRequest();
        req.email = email;

        // Authenticates with the listener's basic-auth credentials, and the call is recorded in
        // mCalls with the fragment's other requests.
        Call<ResponseBody> call = mUserService.updateCommprefs(mListener.getCredentials().getBasicAuth(), mPrefs.getConfig().tenant_id, req);
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The progress dialog is dismissed on both outcomes so it never stays on screen.
                mProgressDialog.dismiss();
                mListener.onEmailConfirmed(email);
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                mProgressDialog.dismiss();
                Log.e(TAG, "error soliciting user email: " + t.getMessage());
                // The server's errorBody is not shown here; every failure gets the generic
                // message.
                Snackbar.make(mParentContainer, R.string.error_generic, SNACKBAR_DURATION).show();
            }
        });
    }
}
