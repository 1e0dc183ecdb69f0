/*
 * Follows onboarding links into LoginActivity under Robolectric: through the create-user form and
 * the terms to the home screen or the code screen. link builds the view intent for an onboarding
 * code, fill types the three form fields, and refuses presses Next and waits for a given snackbar
 * message. The refusals, whether from the form's own checks or from the server, are expected to
 * leave the server without the user.
 */
package co.pritavio.androidcore.jobs;

import android.content.Intent;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.TextView;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An onboarding link leads through CreateUserFragment and the terms to a new, logged-in user. */
public class OnboardingLinkJobTest extends AppTestCase {

    @Test
    public void onboardingLinkCreatesUserAndLogsIn() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, link("ONB-7Q2K")).setup();
        LoginActivity activity = login.get();
        waitFor("the create-user form", () -> visible(activity, R.id.email_address));
        // The email field comes filled in from the onboarding record.
        assertEquals("frank.miller@pritavio.test", ((TextView) activity.findViewById(R.id.email_address)).getText().toString());
        fill(activity, "frank.miller", "Liberty2024", "Liberty2024");
        activity.findViewById(R.id.next_button).performClick();
        acceptTerms(login);

        HomeActivity home = follow(HomeActivity.class);
        JsonObject user = server.user("frank.miller");
        // The server stores the chosen password and the groups from the onboarding, here only
        // "employees".
        assertEquals("Liberty2024", user.get("password").getAsString());
        assertEquals("[\"employees\"]", user.get("group_ids").toString());
        assertEquals("frank.miller", PreferenceHelper.getInstance(home).getUser().username);
    }

    @Test
    public void mfaChoiceSendsTheCodeWithoutAskingAgain() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, link("ONB-8M3P")).setup();
        LoginActivity activity = login.get();
        waitFor("the create-user form", () -> visible(activity, R.id.email_address));
        fill(activity, "grace.lee", "Garden2024", "Garden2024");
        // SMS is chosen in the form itself, before Next.
        activity.findViewById(R.id.mfa_sms_option).performClick();
        activity.findViewById(R.id.next_button).performClick();
        acceptTerms(login);

        waitFor("the code screen", () -> visible(activity, R.id.continue_button));
        // With no mfa_send fragment shown, the method picked in the form is used without a second
        // choice.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("mfa_send"));
        List<String> outbox = server.outbox();
        // The newest outbox entry is the SMS to the onboarding number, carrying the code the
        // server holds for the user.
        assertEquals("[sms to +15555550107] Your Pritavio verification code is " + server.lastMfaCode("grace.lee"),
                outbox.get(outbox.size() - 1));
    }

    @Test
    public void createUserFormRefusesBadInput() {
        LoginActivity login = startLogin(link("ONB-8M3P"));
        waitFor("the create-user form", () -> visible(login, R.id.email_address));
        // Grace may use email or sms; email is offered first and chosen.
        assertTrue(((RadioButton) login.findViewById(R.id.mfa_email_option)).isChecked());

        // Each refusal is fixed before the next case, so every check below meets exactly one bad
        // field.
        fill(login, "grace", "Garden2024", "Garden2024");
        refuses(login, R.string.username_length_error);
        fill(login, "grace.lee", "Garden", "Garden");
        refuses(login, R.string.password_length_error);
        fill(login, "grace.lee", "Garden2024", "Garden2025");
        refuses(login, R.string.passwords_do_not_match);
        fill(login, "grace.lee", "Garden2024", "Garden2024");
        type(login, R.id.email_address, "");
        refuses(login, R.string.error_email_required);
        type(login, R.id.email_address, "grace@nowhere");
        refuses(login, R.string.email_not_valid);
        type(login, R.id.email_address, "grace.lee@pritavio.test");
        // Choosing SMS makes the phone number required, so an empty one is refused.
        login.findViewById(R.id.mfa_sms_option).performClick();
        type(login, R.id.phone_number, "");
        refuses(login, R.string.error_phone_number_required_mfa);

        // No terms screen was started and the server has no user, so every refusal stopped before
        // the user was created.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertNull(server.user("grace.lee"));
    }

    @Test
    public void serverErrorsShowTheirMessages() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, link("ONB-DONE")).setup();
        LoginActivity activity = login.get();
        // The ONB-DONE link belongs to a finished onboarding, so only its message shows and no
        // form appears.
        waitFor("the completed-onboarding message", () -> string(R.string.error_onboarding_complete).equals(snackbar(activity)));

        // The next link reaches the running activity, as Android delivers it to a singleTask one.
        login.newIntent(link("ONB-7Q2K"));
        waitFor("the create-user form", () -> visible(activity, R.id.email_address));
        // The username is already taken on the server, which refuses it.
        fill(activity, "alice.walker", "Liberty2024", "Liberty2024");
        refuses(activity, R.string.error_username_taken);
        fill(activity, "frank.miller", "Liberty2024", "Liberty2024");
        // The phone number "12345" passes the form and is refused with the invalid-phone message.
        type(activity, R.id.phone_number, "12345");
        refuses(activity, R.string.error_phone_invalid);

        assertNull(server.user("frank.miller"));
    }

    /**
     * Builds a view intent for an onboarding code, aimed explicitly at LoginActivity.
     */
    private static Intent link(String code) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example.test/onboarding/" + code))
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
    }

    private static void fill(LoginActivity login, String username, String password, String confirm) {
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        type(login, R.id.confirm_password, confirm);
    }

    /** Presses Next and waits for the refusal's message. */
    private static void refuses(LoginActivity login, int message) {
        login.findViewById(R.id.next_button).performClick();
        // The resource entry name serves as the waitFor label, and the snackbar must match the
        // resolved string.
        waitFor(login.getResources().getResourceEntryName(message), () -> string(message).equals(snackbar(login)));
    }
}
