/*
 * Follows the guest path. Starting the login screen with no intent and no session ends on the home
 * screen in guest mode, with no API token, the public home page and the menus for guests. It then
 * checks that settings hide the user-only categories, and that the drawer's log-in item finishes
 * the home screen and opens the login form directly. A user who logs in there gets their own menus
 * in place of the guests'. The PreferenceHelper read at the start is read again after login, so
 * the later checks see the updated application.
 */
package co.pritavio.androidcore.jobs;


import androidx.preference.PreferenceFragmentCompat;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.SettingsFragment;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Without a session the app opens the public application as a guest. */
public class GuestModeJobTest extends AppTestCase {

    @Test
    public void guestGetsPublicPagesAndWayToLogin() {
        // A null intent starts the login screen as a plain launch, which without a session leads
        // to the guest home screen.
        startLogin(null);
        HomeActivity home = follow(HomeActivity.class);
        PreferenceHelper prefs = PreferenceHelper.getInstance(home);
        assertTrue(prefs.isGuestMode());
        assertNull(prefs.getApiToken());
        // Pages and menus for guest_users only.
        assertEquals("page-home-guests", prefs.getHomePage().id);
        List<Menu> menus = prefs.getApplication().structures;
        // Top-level menu names for guests, in order.
        assertEquals("[Home, Components, About]", names(menus).toString());
        assertEquals("page-home-guests", menus.get(0).page);
        // For guests, the second menu has a single child.
        assertEquals("[Visit us]", names(menus.get(1).children).toString());

        clickDrawerItem(home, "Settings");
        waitFor("settings", () -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The user and communication categories are absent for a guest, while the version entry
        // stays.
        assertNull(settings.findPreference(home.getString(R.string.settings_user_category)));
        assertNull(settings.findPreference(home.getString(R.string.settings_communication_category)));
        assertNotNull(settings.findPreference(home.getString(R.string.settings_version_key)));

        // "Log in" opens the login form without the splash, and no guest login starts again.
        clickDrawerItem(home, home.getString(R.string.log_in));
        LoginActivity login = follow(LoginActivity.class);
        // The home screen finishes rather than staying behind the login form.
        assertTrue(home.isFinishing());
        waitFor("the login form", () -> visible(login, R.id.login_button));
        // After settling, the login form is still shown and no other activity was started, so the
        // guest login did not start again.
        settle();
        assertTrue(visible(login, R.id.login_button));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A user of another group logs in there and gets their own menus, not the guests'.
        type(login, R.id.username, "alice.walker");
        type(login, R.id.password, "Sunrise2024");
        login.findViewById(R.id.login_button).performClick();
        follow(HomeActivity.class);
        // Read again from the same helper, now holding the logged-in user's application.
        menus = prefs.getApplication().structures;
        assertEquals("page-home-employees", menus.get(0).page);
        // The employee's second menu has a different child from the guests' one.
        assertEquals("[Benefits]", names(menus.get(1).children).toString());
    }

    /**
     * Names of the given menus, in list order.
     */
    private static List<String> names(List<Menu> menus) {
        List<String> names = new ArrayList<>();
        for (Menu menu : menus) {
            names.add(menu.name);
        }
        return names;
    }
}
