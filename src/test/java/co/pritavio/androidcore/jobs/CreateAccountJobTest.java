/*
 * Drives account creation from the login screen under Robolectric. The create-account button leads
 * to a passcode form. A passcode or onboarding code leads to a lookup form (last name, birthday,
 * employee id, PIN). A matching lookup leads to the create-user form, and accepting the terms ends
 * on the home screen. The private helpers follow that order, and openLookup calls openPasscode
 * first, so every step reaches its form before typing into it.
 */
package co.pritavio.androidcore.jobs;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Create account from the login form: passcode, lookup, create user, terms, login. */
public class CreateAccountJobTest extends AppTestCase {

    @Test
    public void createsAccountFromLoginForm() {
        // The ActivityController is kept, not just the activity, because acceptTerms takes the
        // controller.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true)).setup();
        LoginActivity activity = login.get();
        openLookup(activity, "JoinPritavio");
        lookUp(activity, "Berg", "11", "23", "1979", "E1003", "1357");
        // Waiting on the email field confirms that the lookup matched; the failing-lookup test
        // checks that this field stays hidden.
        waitFor("the create-user form", () -> visible(activity, R.id.email_address));
        type(activity, R.id.username, "hanna.berg");
        type(activity, R.id.password, "Fjord2024");
        type(activity, R.id.confirm_password, "Fjord2024");
        activity.findViewById(R.id.next_button).performClick();
        acceptTerms(login);

        HomeActivity home = follow(HomeActivity.class);
        // No email was typed in the create-user form, yet the server record carries one that
        // matches the username.
        assertEquals("hanna.berg@pritavio.test", server.user("hanna.berg").get("email").getAsString());
        assertEquals("hanna.berg", PreferenceHelper.getInstance(home).getUser().username);
    }

    @Test
    public void lookupRefusesBadBirthdayPinMismatchAndUnknownPerson() {
        // All three lookups run in turn on one lookup form, and each waits for its own snackbar
        // message before the next is submitted.
        LoginActivity login = startLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true));
        openLookup(login, "JoinPritavio");
        // A day that does not exist in its month must give the birthday error.
        lookUp(login, "Miller", "02", "30", "1990", "E1001", "4321");
        waitFor("the birthday error", () -> string(R.string.error_invalid_birthday).equals(snackbar(login)));
        // A valid birthday with a wrong PIN must give the PIN error, not the birthday one.
        lookUp(login, "Miller", "07", "04", "1990", "E1001", "0000");
        waitFor("the PIN error", () -> string(R.string.error_invalid_pin).equals(snackbar(login)));
        // An unknown last name with otherwise valid data gets the generic lookup error.
        lookUp(login, "Nobody", "07", "04", "1990", "E1001", "4321");
        waitFor("the not-found error", () -> string(R.string.error_onboarding_lookup_generic).equals(snackbar(login)));
        // None of the three refused lookups may reach the create-user form.
        assertFalse(visible(login, R.id.email_address));
    }

    @Test
    public void wrongPasscodeIsTriedAsOnboardingCode() {
        LoginActivity login = startLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true));
        openPasscode(login);
        // Neither a passcode nor a code: refused as a wrong passcode, the form stays.
        type(login, R.id.passcode, "Nope");
        login.findViewById(R.id.next_button).performClick();
        waitFor("the invalid-passcode message", () -> string(R.string.invalid_onboarding_password).equals(snackbar(login)));
        // Settling before the checks below lets pending work finish, so the form seen is the final
        // one, not one from just before a late change.
        settle();
        assertTrue(visible(login, R.id.passcode));
        // A refused entry leaves no onboarding record on the activity.
        assertNull(login.getOnboardingInfo());

        // An onboarding code is taken as such: its record is kept and the lookup follows.
        type(login, R.id.passcode, "ONB-8M3P");
        login.findViewById(R.id.next_button).performClick();
        waitFor("the lookup form", () -> visible(login, R.id.last_name));
        // The kept record comes from the server's answer for the code, as the email it carries
        // shows.
        assertEquals("grace.lee@pritavio.test", login.getOnboardingInfo().email);
    }

    /**
     * Needs the login form; the passcode form is reached only through the create-account button.
     */
    private static void openPasscode(LoginActivity login) {
        waitFor("the login form", () -> visible(login, R.id.create_account_button));
        login.findViewById(R.id.create_account_button).performClick();
        waitFor("the passcode form", () -> visible(login, R.id.passcode));
    }

    /**
     * Returns once the lookup form shows its last-name field, so callers must pass a passcode that
     * leads there.
     */
    private static void openLookup(LoginActivity login, String passcode) {
        openPasscode(login);
        type(login, R.id.passcode, passcode);
        login.findViewById(R.id.next_button).performClick();
        waitFor("the lookup form", () -> visible(login, R.id.last_name));
    }

    /**
     * Fills every lookup field, with the birthday split into month, day and four-digit year, and
     * submits. It does not wait, so each caller waits for its own outcome.
     */
    private static void lookUp(LoginActivity login, String lastName, String mm, String dd, String yyyy, String employeeId, String pin) {
        type(login, R.id.last_name, lastName);
        type(login, R.id.birthday_mm, mm);
        type(login, R.id.birthday_dd, dd);
        type(login, R.id.birthday_yyyy, yyyy);
        type(login, R.id.employee_id, employeeId);
        type(login, R.id.pin, pin);
        login.findViewById(R.id.next_button).performClick();
    }
}
