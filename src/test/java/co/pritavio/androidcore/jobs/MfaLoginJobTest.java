/*
 * Tests multi-factor login through LoginActivity's method choice and code screen, and a new user
 * who arrives from an onboarding link. codeScreen logs in and brings LoginActivity to the code
 * field for the chosen method. Codes are read from the test server's records and either typed in
 * or delivered through an SMS_RETRIEVED broadcast. lastSent returns the newest outbox entry, whose
 * bracketed prefix names the channel and the recipient.
 */
package co.pritavio.androidcore.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;
import co.pritavio.androidcore.view.login.TermsOfUseActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Multi-factor login (method choice, code by mail or SMS, resend, contact update). */
public class MfaLoginJobTest extends AppTestCase {

    @Test
    public void codeByEmailCompletesTheLogin() {
        LoginActivity login = codeScreen(R.id.email_button);
        assertTrue(lastSent().startsWith("[mail to bob.mfa@pritavio.test]"));

        // Only the code is typed and no button is pressed; entering the code is enough for
        // HomeActivity to follow.
        type(login, R.id.code, server.lastMfaCode("bob.mfa"));
        HomeActivity home = follow(HomeActivity.class);
        assertTrue(server.isSignedIn("bob.mfa"));
        assertEquals("bob.mfa", PreferenceHelper.getInstance(home).getUser().username);
        // One login chain: no second home screen follows.
        settle();
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertNotEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** A resent SMS code, read by MySMSBroadcastReceiver, is verified once and the login goes on. */
    @Test
    public void resentCodeReadFromTheSmsIsVerified() {
        LoginActivity login = codeScreen(R.id.sms_button);
        login.findViewById(R.id.resend).performClick();
        // The snackbar masks the phone number down to its last four digits.
        waitFor("the resend message", () -> "We sent a code to ******0102.".equals(snackbar(login)));
        String sms = lastSent();
        // Two entries in the outbox: the first code and the resent one.
        assertEquals(2, server.outbox().size());
        assertTrue(sms.startsWith("[sms to +15555550102]"));

        // What Play services sends once the SMS has arrived.
        Context app = RuntimeEnvironment.getApplication();
        // The message body is the outbox entry after its "] ", so "[sms to +15555550102] Your ..."
        // yields the text starting at "Your".
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .setPackage(app.getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms.substring(sms.indexOf("] ") + 2)));

        follow(HomeActivity.class);
        assertTrue(server.isSignedIn("bob.mfa"));
        // Home follows and no generic verify error shows, so the code read from the SMS was not
        // refused by a second check.
        assertNotEquals(string(R.string.error_mfa_verify_generic), snackbar(login));
    }

    @Test
    public void wrongCodeIsRefused() {
        LoginActivity login = codeScreen(R.id.email_button);
        String code = server.lastMfaCode("bob.mfa");
        // Changes the sixth character so the code is surely wrong: '0' becomes '1' and anything
        // else becomes '0', so "123450" is typed as "123451". This needs a code of at least six
        // characters.
        type(login, R.id.code, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        waitFor("the wrong code message", () -> string(R.string.error_mfa_verify_generic).equals(snackbar(login)));
        // A refused code clears the field, leaves the user signed out and keeps the code screen
        // showing.
        assertEquals("", ((TextView) login.findViewById(R.id.code)).getText().toString());
        assertFalse(server.isSignedIn("bob.mfa"));
        assertTrue(visible(login, R.id.code));
    }

    /**
     * The update link shows after onboarding (grace.lee gets email and sms codes): a new address
     * is stored on the server and the code is sent there.
     */
    @Test
    public void updatedAddressGetsTheResentCode() {
        // The onboarding link is aimed at LoginActivity explicitly, so the controller can build
        // the activity from it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example.test/onboarding/ONB-8M3P"))
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, link).setup();
        LoginActivity login = controller.get();
        waitFor("the create user form", () -> visible(login, R.id.confirm_password));
        type(login, R.id.username, "grace.lee");
        type(login, R.id.password, "Lantern2024");
        type(login, R.id.confirm_password, "Lantern2024");
        login.findViewById(R.id.next_button).performClick();

        TermsOfUseActivity terms = follow(TermsOfUseActivity.class);
        terms.findViewById(R.id.accept).performClick();
        waitFor("the terms to be accepted", terms::isFinishing);
        // Pausing before receiveResult and resuming after delivers the result between pause and
        // resume, as Android does.
        controller.pause();
        Shadows.shadowOf(login).receiveResult(terms.getIntent(), Shadows.shadowOf(terms).getResultCode(), null);
        controller.resume();

        waitFor("the code screen", () -> visible(login, R.id.update_commprefs));
        login.findViewById(R.id.update_commprefs).performClick();
        waitFor("the update dialog", () -> login.getSupportFragmentManager().findFragmentByTag("update_commprefs") != null);
        // The update dialog lives in a DialogFragment tagged update_commprefs, and its AlertDialog
        // holds the email field and the positive button.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("update_commprefs")).getDialog();
        ((EditText) dialog.findViewById(R.id.email_address)).setText("grace.l@pritavio.test");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The resent code goes to the new address, and the server record now holds that address.
        waitFor("the resent code", () -> lastSent().startsWith("[mail to grace.l@pritavio.test]"));
        assertEquals("grace.l@pritavio.test", server.user("grace.lee").get("email").getAsString());
        type(login, R.id.code, server.lastMfaCode("grace.lee"));
        follow(HomeActivity.class);
        assertTrue(server.isSignedIn("grace.lee"));
    }

    /** Logs in as bob.mfa, picks a method and returns once the code screen shows. */
    private static LoginActivity codeScreen(int methodButton) {
        LoginActivity login = startLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true));
        waitFor("the login form", () -> visible(login, R.id.login_button));
        type(login, R.id.username, "bob.mfa");
        type(login, R.id.password, "Harbor2024");
        login.findViewById(R.id.login_button).performClick();
        // Both method buttons must show before one is picked, because the method choice loads
        // after the password is accepted.
        waitFor("the method choice", () -> visible(login, R.id.email_button) && visible(login, R.id.sms_button));
        login.findViewById(methodButton).performClick();
        waitFor("the code screen", () -> visible(login, R.id.code));
        return login;
    }

    /**
     * Returns "" when the outbox is empty, so startsWith checks fail instead of throwing.
     */
    private String lastSent() {
        List<String> outbox = server.outbox();
        return outbox.isEmpty() ? "" : outbox.get(outbox.size() - 1);
    }
}
