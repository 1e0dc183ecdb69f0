/*
 * Checks the extra step that a login without an email on file must pass. After username and
 * password are submitted, an email and confirmation form appears, and a matching, well-formed
 * address is stored on the server before the login goes on. submitLogin starts the login screen
 * and submits the credentials without waiting; enterEmail then waits for the email form and
 * submits it, so the two are called in that order. Outcomes are read from the stub server's user
 * record, the locally stored user and the snackbar.
 */
package co.pritavio.androidcore.jobs;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A login without an email address on file asks for one first. */
public class EmailRequiredJobTest extends AppTestCase {

    @Test
    public void addressIsStoredAndTheLoginGoesOn() {
        LoginActivity login = submitLogin("carol.noemail", "Meadow2024");
        // The address is typed in mixed case and confirmed in lower case; the pair is accepted and
        // stored in lower case, so the comparison ignores case.
        enterEmail(login, "Carol.Noemail@Pritavio.test", "carol.noemail@pritavio.test");

        HomeActivity home = follow(HomeActivity.class);
        assertEquals("carol.noemail@pritavio.test", server.user("carol.noemail").get("email").getAsString());
        assertEquals("carol.noemail", PreferenceHelper.getInstance(home).getUser().username);
        // Her fr-CA setting differed from the device's language.
        assertEquals("en-US", server.user("carol.noemail").get("locale").getAsString());
    }

    @Test
    public void mfaWithoutEmailAsksForTheAddressBeforeTheMethodChoice() {
        LoginActivity login = submitLogin("erin.smsonly", "Canyon2024");
        // This account also has multi-factor login, and the email step still comes before the
        // method choice.
        enterEmail(login, "erin@pritavio.test", "erin@pritavio.test");

        waitFor("the method choice", () -> visible(login, R.id.email_button) && visible(login, R.id.sms_button));
        assertEquals("erin@pritavio.test", server.user("erin.smsonly").get("email").getAsString());
    }

    @Test
    public void mismatchAndBadAddressAreRefused() {
        LoginActivity login = submitLogin("carol.noemail", "Meadow2024");
        // The confirmation differs only in the last part of the domain, which must still count as
        // a mismatch.
        enterEmail(login, "carol@pritavio.test", "carol@pritavio.tst");
        waitFor("the mismatch message", () -> string(R.string.emails_do_not_match).equals(snackbar(login)));

        // Both entries match but have no at sign, so the address itself is refused as not valid.
        enterEmail(login, "carol.pritavio.test", "carol.pritavio.test");
        waitFor("the bad address message", () -> string(R.string.email_not_valid).equals(snackbar(login)));

        // Neither refused attempt may write an email to the server, and the email form stays up
        // for another try.
        assertFalse(server.user("carol.noemail").has("email"));
        assertTrue(visible(login, R.id.confirm_email));
    }

    /**
     * Submits the credentials and returns at once; whatever screen follows is left for the caller
     * to wait for.
     */
    private static LoginActivity submitLogin(String username, String password) {
        LoginActivity login = startLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true));
        waitFor("the login form", () -> visible(login, R.id.login_button));
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /**
     * Waits for the email form, fills both fields and submits without waiting for the result.
     */
    private static void enterEmail(LoginActivity login, String email, String confirm) {
        waitFor("the email form", () -> visible(login, R.id.confirm_email));
        type(login, R.id.email, email);
        type(login, R.id.confirm_email, confirm);
        login.findViewById(R.id.next_button).performClick();
    }
}
