/*
 * Asks the signed-in user to re-enter their password and checks it with the user service before
 * letting the caller go on. A caller builds the launch intent with newIntent, whose title and
 * message extras onCreate copies into the header views. The keyboard submit action and the
 * continue button both call checkPassword, which sends the stored username, the typed password and
 * the configured tenant id. On success the activity sets RESULT_OK and finishes; on failure it
 * shows a snackbar and stays open. Both logout controls finish without setting a result, so the
 * caller gets the default RESULT_CANCELED.
 */
package co.pritavio.androidcore.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.fragment.app.FragmentActivity;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.view.custom.IconDrawable;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class PasswordActivity extends FragmentActivity {

    private static final String TAG = PasswordActivity.class.getCanonicalName();
    /**
     * Extra keys written by newIntent and read back in onCreate; both sides must use the same
     * constants for the title and message to appear.
     */
    private static final String EXTRA_TITLE = "PasswordActivity.Title";
    private static final String EXTRA_MESSAGE = "PasswordActivity.Message";

    /**
     * Passed to Snackbar.make as a custom duration in milliseconds, so the error stays up for six
     * seconds.
     */
    private static final int SNACKBAR_DURATION = 6000;

    /**
     * Gives checkPassword the stored user and tenant id; it is set in onCreate before any listener
     * can fire.
     */
    private PreferenceHelper mPrefs;

    private TextInputEditText mPasswordView;
    private Button mNextView;
    private TextView mForgotPasswordView;
    private TextView mLogoutView;
    private ImageView mLogoutImageView;

    /**
     * Preferred way to start this screen, since onCreate only fills the header from these two
     * extras.
     */
    public static Intent newIntent(Context context, String title, String message) {
        Intent intent = new Intent(context, PasswordActivity.class);
        intent.putExtra(PasswordActivity.EXTRA_TITLE, title);
        intent.putExtra(PasswordActivity.EXTRA_MESSAGE, message);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        mPrefs = PreferenceHelper.getInstance(this);

        TextView titleView = findViewById(R.id.title);
        TextView messageView = findViewById(R.id.message);
        mPasswordView = findViewById(R.id.password);
        mNextView = findViewById(R.id.continue_button);
        mForgotPasswordView = findViewById(R.id.forgot_password);
        mLogoutView = findViewById(R.id.logout);
        mLogoutImageView = findViewById(R.id.logout_image);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView p_v, int p_id, KeyEvent p_event) {
                // Accepts either the layout's configured IME action id or IME_NULL, which a
                // hardware enter key sends; returning true consumes the event, and any other
                // action returns false so default handling still runs.
                if (p_id == getResources().getInteger(R.integer.login_ime_id) || p_id == EditorInfo.IME_NULL) {
                    checkPassword(mPasswordView.getText().toString());
                    return true;
                }
                return false;
            }
        });

        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword(mPasswordView.getText().toString());
            }
        });

        // Both logout controls just close the screen without setResult, which the caller sees as a
        // cancel.
        mLogoutImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLogoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The logout icon takes the same primary color that setColors applies to the other
        // controls.
        IconDrawable icon = new IconDrawable(this, FontAwesomeIcons.fa_sign_out);
        icon.color(ColorHelper.getPrimaryColor(this));
        mLogoutImageView.setImageDrawable(icon);

        // Extras are null when the activity is started without newIntent, and the layout's own
        // title and message text then stays.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            titleView.setText(extras.getString(EXTRA_TITLE));
            messageView.setText(extras.getString(EXTRA_MESSAGE));
        }

        setColors(mPasswordView, mNextView, mForgotPasswordView, mLogoutView);
    }

    @SuppressLint("RestrictedApi")
    protected void setColors(View... views) {
        // The order of the instanceof checks matters: Button and EditText both extend TextView, so
        // they must be matched first to get a background tint rather than a text color. For
        // example, the TextInputEditText password field takes the EditText branch, while the
        // forgot-password TextView only has its text recolored. Views that are not TextViews are
        // left untouched.
        final int color = ColorHelper.getPrimaryColor(this);
        final PorterDuffColorFilter colorFilter = AppCompatDrawableManager.getPorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

        for (View v : views) {
            if (v instanceof Button) {
                Button b = (Button) v;
                b.getBackground().setColorFilter(colorFilter);
            } else if (v instanceof EditText) {
                EditText e = (EditText) v;
                e.getBackground().setColorFilter(colorFilter);
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(color);
            }
        }
    }

    private void checkPassword(String password) {
        // Builds basic-auth credentials from the stored username and the typed password; the
        // request runs asynchronously, and AuthCallback routes the outcome to onSuccess or onFail.
        Credentials credentials = new Credentials(mPrefs.getUser().username, password);
        Utils.getUserService(this).validateCredentials(credentials.getBasicAuth(), mPrefs.getConfig().tenant_id).enqueue(new AuthCallback(this) {
            @Override
            public void onSuccess(Call<ResponseBody> p_call, Response<ResponseBody> p_response) {
                // Hides the keyboard before finishing so it does not stay over the calling screen.
                Utils.hideKeyboard(mPasswordView);
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFail(Call<ResponseBody> p_call, ErrorBody p_errorBody, Throwable p_t) {
                // The typed password is kept in the field, so the user can correct it and try
                // again.
                Snackbar.make(findViewById(R.id.coordinator), R.string.error_invalid_credentials, SNACKBAR_DURATION).show();
            }
        });
    }
}
