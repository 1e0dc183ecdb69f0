/*
 * Builds the screen where the user picks how to receive an MFA code. It reads the MFA settings
 * from prefs and checks for each of "email", "sms" and "otp" in their method list. For each one
 * present, it makes the matching button visible and wires it to pass that same string to the
 * listener's sendMFA.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.user.MFA;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

public class MFASendFragment extends BaseLoginFragment {
    private static final String TAG = MFASendFragment.class.getCanonicalName();

    private IconTextView mLockImage;
    private TextView mDescription;

    private Button mEmailButton;
    private Button mSMSButton;
    private Button mOTPButton;

    public static MFASendFragment newInstance() {
        return new MFASendFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mfa_send, container, false);

        mLockImage = v.findViewById(R.id.lock_image);
        mDescription = v.findViewById(R.id.description);
        mEmailButton = v.findViewById(R.id.email_button);
        mSMSButton = v.findViewById(R.id.sms_button);
        mOTPButton = v.findViewById(R.id.otp_button);

        // The lock glyph is a Font Awesome key wrapped by Utils into Iconify's bracketed text
        // form, tinted with the primary color.
        mLockImage.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_lock.key()));
        mLockImage.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
        mDescription.setText(getString(R.string.mfa_choose_description, getString(R.string.app_name)));

        MFA mfaSettings = mPrefs.getMFASettings();

        // Method names are matched as exact strings, and the same literal is passed to sendMFA;
        // the email button's label includes the sanitized email from the settings.
        if(mfaSettings.methods.contains("email")) {
            mEmailButton.setVisibility(View.VISIBLE);
            mEmailButton.setText(getString(R.string.mfa_button_email, mfaSettings.sanitized_email));
            mEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.sendMFA("email");
                }
            });
        }

        if(mfaSettings.methods.contains("sms")) {
            mSMSButton.setVisibility(View.VISIBLE);
            mSMSButton.setText(getString(R.string.mfa_button_sms, mfaSettings.sanitized_sms));
            mSMSButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.sendMFA("sms");
                }
            });
        }

        // Unlike email and SMS, the OTP button keeps its layout text, since there is no
        // destination to display.
        if(mfaSettings.methods.contains("otp")) {
            mOTPButton.setVisibility(View.VISIBLE);
            mOTPButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.sendMFA("otp");
                }
            });
        }


        // null fills the progress-dialog slot, as this screen has no dialog.
        Utils.setColors(getActivity(), null, mLockImage, mEmailButton, mSMSButton, mOTPButton);

        return v;
    }
}
