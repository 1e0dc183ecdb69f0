/*
 * Collects a last name, a birth date split over three fields, an employee ID and, when the tenant
 * config enables it, a PIN, then resolves an anonymous user to an onboarding record in two chained
 * network calls. lookupUser turns the date fields into a yyyy-MM-dd string and sends the lookup
 * request. On success it passes the first onboarding link's code to getOnboardingInfo, which
 * fetches the onboarding details and hands them to the inherited listener. Both requests are added
 * to the inherited mCalls list, and each error path reports to the user through a Snackbar on
 * mParentContainer.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;
import co.pritavio.androidcore.model.user.OnboardingLookupResponse;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LookupAnonymousUserFragment extends BaseLoginFragment {
    private static final String TAG = LookupAnonymousUserFragment.class.getCanonicalName();

    /**
     * Date format sent to the server, for example 1985-03-07.
     */
    private static final String LOOKUP_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Month-first order, matching how getBirthdayString joins the MM, DD and YYYY fields with
     * hyphens.
     */
    private static final String ENTRY_DATE_FORMAT = "MM-dd-yyyy";

    /**
     * Server error codes compared with ErrorBody.code in the response switches; the match is exact
     * and case-sensitive.
     */
    private static final String ERROR_CODE_ONB_COMPLETE = "ONBOARDING_COMPLETE";
    private static final String ERROR_CODE_ONB_PIN_ERROR = "ONBOARD_PIN_MISMATCH";


    private AppCompatEditText mBirthdayMMView;
    private AppCompatEditText mBirthdayDDView;
    private AppCompatEditText mBirthdayYYYYView;
    private TextInputEditText mEmployeeIDView;
    private TextInputEditText mLastNameView;
    /**
     * Shown or hidden in onCreateView depending on the tenant's use_onboarding_pin setting.
     */
    private TextInputLayout mPinLayout;

    private TextInputEditText mPinView;

    private Button mNextButton;

    public static LookupAnonymousUserFragment newInstance() {
        return new LookupAnonymousUserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lookup_anonymous_user, container, false);
        mLastNameView = v.findViewById(R.id.last_name);
        mBirthdayMMView = v.findViewById(R.id.birthday_mm);
        mBirthdayDDView = v.findViewById(R.id.birthday_dd);
        mBirthdayYYYYView = v.findViewById(R.id.birthday_yyyy);
        TextView employeeIdHintLabel = v.findViewById(R.id.employee_id_hint_label);
        TextInputLayout employeeIdLayout = v.findViewById(R.id.employee_id_layout);
        mEmployeeIDView = v.findViewById(R.id.employee_id);
        mPinLayout = v.findViewById(R.id.pin_layout);
        mPinView = v.findViewById(R.id.pin);

        // With a PIN, the employee ID key shows "next" and moves focus to the PIN field, and the
        // PIN field's editor action starts the lookup. Without a PIN, the employee ID field gets
        // "done" and starts the lookup itself, with forward focus going to the next button.
        if(mPrefs.getConfig().application.use_onboarding_pin) {
            mPinLayout.setVisibility(View.VISIBLE);
            mEmployeeIDView.setImeActionLabel(getString(R.string.next), R.integer.login_ime_id);
            mEmployeeIDView.setImeOptions(mEmployeeIDView.getImeOptions() | EditorInfo.IME_ACTION_NEXT);
            mEmployeeIDView.setNextFocusForwardId(R.id.pin);
            mPinView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Matches the custom action id set above, or IME_NULL for a hardware Enter
                    // key. Returning true consumes the event so the keyboard takes no further
                    // default action.
                    if (actionId == R.integer.login_ime_id || actionId == EditorInfo.IME_NULL) {
                        lookupUser();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            mPinLayout.setVisibility(View.GONE);
            mEmployeeIDView.setImeActionLabel(getString(R.string.done), R.integer.login_ime_id);
            mEmployeeIDView.setNextFocusForwardId(R.id.next_button);
            mEmployeeIDView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == R.integer.login_ime_id || actionId == EditorInfo.IME_NULL) {
                        lookupUser();
                        return true;
                    }
                    return false;
                }
            });
        }
        // A resource flag can replace the floating hint with a separate label above the employee
        // ID field; the hint is disabled so the two don't show at once.
        if(getResources().getBoolean(R.bool.show_eeid_hint_label)) {
            employeeIdHintLabel.setVisibility(View.VISIBLE);
            employeeIdLayout.setHintEnabled(false);
        }
        mBirthdayMMView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { /* NO-OP */ }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { /* NO-OP */ }

            @Override
            public void afterTextChanged(Editable editable) {
                // Moves focus to the day once the month holds two characters, so the date can be
                // typed in one go; the day and year watchers below chain the same way to the year
                // and then to the employee ID.
                if(editable.length() == 2) {
                    mBirthdayDDView.requestFocus();
                }
            }
        });
        mBirthdayDDView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { /* NO-OP */ }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { /* NO-OP */ }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() == 2) {
                    mBirthdayYYYYView.requestFocus();
                }
            }
        });
        mBirthdayYYYYView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { /* NO-OP */ }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { /* NO-OP */ }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() == 4) {
                    mEmployeeIDView.requestFocus();
                }
            }
        });
        mNextButton = v.findViewById(R.id.next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupUser();
            }
        });

        Utils.setColors(getActivity(), mProgressDialog, mLastNameView, mBirthdayMMView, mBirthdayDDView, mBirthdayYYYYView, mEmployeeIDView,
                mPinView, mNextButton);
        return v;
    }

    /**
     * Returns the entered birth date in the server's format, or null when the three fields don't
     * form a real date. Example: "03", "07" and "1985" join to "03-07-1985", which parses and
     * formats as "1985-03-07". "02", "30", "1990", or any empty field, fails to parse.
     */
    private String getBirthdayString() {
        String entryDateString = mBirthdayMMView.getText().toString() + "-" + mBirthdayDDView.getText().toString() + "-" + mBirthdayYYYYView.getText().toString();
        SimpleDateFormat entryDate = new SimpleDateFormat(ENTRY_DATE_FORMAT);
        // Strict parsing rejects values such as month 13 or February 30 instead of rolling them
        // over into a later month or year.
        entryDate.setLenient(false);
        // ASCII digits whatever the device locale, as the server compares the text.
        SimpleDateFormat outputDate = new SimpleDateFormat(LOOKUP_DATE_FORMAT, Locale.US);

        try
        {
            Date date = entryDate.parse(entryDateString);
            return outputDate.format(date);
        }
        catch (ParseException pe) {
            // lookupUser treats this null as an invalid birthday and sends no request.
            Log.d(TAG, String.format("un-parsable date: %s", entryDateString));

            return null;
        }
    }

    private void lookupUser() {
        // if we got here by keyboard, make sure the keyboard is hidden now
        Utils.hideKeyboard(mEmployeeIDView);

        String dob_string = getBirthdayString();
        // Stops before any network call, so a bad date never reaches the server.
        if(TextUtils.isEmpty(dob_string)) {
            Snackbar.make(mParentContainer, R.string.error_invalid_birthday, SNACKBAR_DURATION).show();
            return;
        }

        // The PIN field's text is sent in both modes, including when the PIN layout is GONE.
        Call<ResponseBody> call = mUserService.lookupAnonymousUser(mPrefs.getConfig().tenant_id, mLastNameView.getText().toString(), dob_string,
                mEmployeeIDView.getText().toString(), mPinView.getText().toString());
        // The call is tracked in the inherited mCalls list before it is enqueued.
        mCalls.add(call);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        // Reading the body with string() can throw an IOException; the catch below
                        // handles it, along with failures reading the error body.
                        OnboardingLookupResponse lookupResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), OnboardingLookupResponse.class);
                        if(lookupResponse != null && !lookupResponse.onboarding_links.isEmpty()) {
                            // Only the first link is used; its onboarding_code starts the second
                            // request.
                            OnboardingLookupResponse.OnboardingLink link = lookupResponse.onboarding_links.get(0);
                            getOnboardingInfo(link.onboarding_code);
                        }
                    } else if (response.errorBody() != null) {
                        // The error body is parsed as JSON into ErrorBody, and its code selects
                        // the message shown.
                        ErrorBody body = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
                        if (body != null && body.code != null) {
                            Log.e(TAG, String.format("code: %s, detail: %s ", body.code, body.detail));
                            // The lookup step distinguishes a PIN mismatch and already completed
                            // onboarding. A missing or unparsable error body, or one without a code,
                            // falls back to the generic message.
                            switch (body.code) {
                                case ERROR_CODE_ONB_PIN_ERROR: Snackbar.make(mParentContainer, R.string.error_invalid_pin, SNACKBAR_DURATION).show(); break;
                                case ERROR_CODE_ONB_COMPLETE: Snackbar.make(mParentContainer, R.string.error_onboarding_complete, SNACKBAR_DURATION).show(); break;
                                default: Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show(); break;
                            }
                        } else {
                            Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
                        }
                    }
                } catch (IOException e) {
                    // A failure to read either the body or the error body falls back to the
                    // generic lookup message.
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Called when no HTTP response arrives, for example on a network error; the user
                // sees the generic message.
                Log.e(TAG, t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
            }
        });
    }

    /**
     * Second step of the lookup: fetches the onboarding details for the code returned by
     * lookupUser, scoped to the configured tenant.
     */
    private void getOnboardingInfo(final String onboarding_code) {
        Call<ResponseBody> call = mUserService.getOnboardingInfo(onboarding_code, mPrefs.getConfig().tenant_id);
        mCalls.add(call);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        GetOnboardingInfoResponse onboardingResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), GetOnboardingInfoResponse.class);
                        // Only the first onboarding entry is passed on.
                        if (onboardingResponse != null && !onboardingResponse.onboarding.isEmpty()) {
                            // The info is set before onLookupUserValidated, so the listener
                            // already holds the details when it is told the lookup succeeded.
                            mListener.setOnboardingInfo(onboardingResponse.onboarding.get(0));
                            mListener.onLookupUserValidated(onboarding_code);
                        }
                    } else if (response.errorBody() != null) {
                        ErrorBody body = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
                        if (body != null && body.code != null) {
                            Log.e(TAG, String.format("code: %s, detail: %s ", body.code, body.detail));
                            // This step gives ONBOARDING_COMPLETE its own message; every other
                            // code, PIN mismatch included, falls to the generic message.
                            switch (body.code) {
                                case ERROR_CODE_ONB_COMPLETE: Snackbar.make(mParentContainer, R.string.error_onboarding_complete, SNACKBAR_DURATION).show(); break;
                                default: Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show(); break;
                            }
                        } else {
                            Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Log.e(TAG, t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, SNACKBAR_DURATION).show();
            }
        });
    }
}
