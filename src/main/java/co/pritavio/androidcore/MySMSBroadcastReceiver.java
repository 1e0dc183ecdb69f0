package co.pritavio.androidcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS that the SMS Retriever API (started by MFAVerifyFragment) hands to the app,
 * takes the 6-digit MFA code out of the message and sends it in a local ACTION_MFA_CODE_RECEIVED
 * broadcast, with the code in EXTRA_CODE. Declared in the manifest for SmsRetriever's
 * SMS_RETRIEVED action.
 */
public class MySMSBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = MySMSBroadcastReceiver.class.getCanonicalName();

    public static final String ACTION_MFA_CODE_RECEIVED = MySMSBroadcastReceiver.class.getCanonicalName() + ".ACTION_MFA_CODE_RECEIVED";
    public static final String EXTRA_CODE = "MySMSBroadcastReceiver.Code";

    /**
     * Six digits standing on their own, not part of a longer number.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // A TIMEOUT status means no matching SMS arrived within five minutes.
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            Log.d(TAG, "SMS retriever status: " + status);
            return;
        }
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        Matcher matcher = CODE_PATTERN.matcher(message == null ? "" : message);
        if (matcher.find()) {
            Intent codeIntent = new Intent(ACTION_MFA_CODE_RECEIVED);
            codeIntent.putExtra(EXTRA_CODE, matcher.group());
            LocalBroadcastManager.getInstance(context).sendBroadcast(codeIntent);
        } else {
            Log.d(TAG, "no code in SMS");
        }
    }
}
