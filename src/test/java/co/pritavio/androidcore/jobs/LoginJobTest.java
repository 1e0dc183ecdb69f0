/*
 * Logs in through the app's login screen under Robolectric and checks what PreferenceHelper holds
 * afterwards. One test logs in with credentials, one starts login again with the token kept from
 * the earlier login, and one submits bad form input and checks that no token, server session or
 * started activity results.
 */
package co.pritavio.androidcore.jobs;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Logging in with username and password, and again with the stored token. */
public class LoginJobTest extends AppTestCase {

    @Test
    public void loginOpensTheUsersHomeWithTheApplicationPrunedToTheirGroups() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        waitFor("the employee home page", () -> "Employee home".equals(title(home)));

        PreferenceHelper prefs = PreferenceHelper.getInstance(home);
        assertEquals("alice.walker", prefs.getUser().username);
        assertFalse(prefs.isGuestMode());
        // menu-home is present and menu-managers is null, because the stored application keeps
        // only the menus of the user's groups.
        assertNotNull(prefs.getMenuById("menu-home"));
        assertNull("menu of the managers group", prefs.getMenuById("menu-managers"));
    }

    @Test
    public void storedTokenLogsInAgainOnTheNextStart() {
        // finish() closes the home screen, while the token stays in the preferences for the
        // restart below.
        loginAs("alice.walker", "Sunrise2024").finish();
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        String token = prefs.getApiToken().token;

        // Login is started with no explicit intent; with a stored token the app goes on to
        // HomeActivity without the form.
        startLogin(null);
        HomeActivity home = follow(HomeActivity.class);
        waitFor("the employee home page", () -> "Employee home".equals(title(home)));
        assertFalse(prefs.isGuestMode());
        // The token is the same before and after, so the restart reused it.
        assertEquals(token, prefs.getApiToken().token);
    }

    @Test
    public void formRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = startLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true));
        waitFor("the login form", () -> visible(login, R.id.login_button));

        submit(login, "", "Sunrise2024", R.string.error_username_required);
        submit(login, "alice.walker", "", R.string.error_password_required);
        submit(login, "alice.walker", "Sunset2024", R.string.error_invalid_credentials);

        // After the three refusals, no token is stored, the server holds no session and no
        // activity was started.
        assertNull(PreferenceHelper.getInstance(login).getApiToken());
        assertFalse(server.isSignedIn("alice.walker"));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Fills both fields, presses login and waits until the snackbar shows the given message; the
     * message text also serves as the waitFor label.
     */
    private static void submit(LoginActivity login, String username, String password, int message) {
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login.getString(message), () -> login.getString(message).equals(snackbar(login)));
    }
}
