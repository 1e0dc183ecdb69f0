/*
 * Checks what HomeActivity does when it comes back to the foreground after time has passed. Past
 * the inactivity limit it hides its content and asks for the password or the device credential;
 * past the refresh interval it finishes, so the app goes through login again and fetches the
 * application anew. No clock is moved: leaveFor stops the home screen, shifts the stored timestamp
 * in SecureSharedPreferences back by the given seconds and restarts the screen, so the return sees
 * an older time. homeOf rebuilds the home screen under an ActivityController from the intent login
 * used, which puts its lifecycle in the test's hands.
 */
package co.pritavio.androidcore.jobs;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.PasswordActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.github.rtoshiro.secure.SecureSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager;

import static co.pritavio.androidcore.jobs.PushMessageJobTest.prefs;
import static co.pritavio.androidcore.jobs.SettingsJobTest.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Session timeout and content refresh, when the user comes back to the home screen. */
public class SessionTimeoutJobTest extends AppTestCase {

    /** PreferenceHelper's keys in the secure store for the two times. */
    private static final String INACTIVE_TIME = "AppInactiveTime";
    private static final String REFRESH_TIME = "ContentRefreshTime";

    @Test
    public void asksForThePasswordAfterTheTimeout() {
        ActivityController<HomeActivity> home = homeOf(loginAs("alice.walker", "Sunrise2024"));
        leaveFor(home, 301, INACTIVE_TIME);
        View content = home.get().findViewById(R.id.fragment_container);
        // While the password is asked for, the content stays INVISIBLE.
        assertEquals(View.INVISIBLE, content.getVisibility());

        // startedForResult skips plain starts, so this is the request waiting for an answer.
        Intent ask = startedForResult(home.get()).intent;
        assertEquals(PasswordActivity.class.getName(), ask.getComponent().getClassName());
        // The home screen is stopped while PasswordActivity covers it.
        home.pause().stop();
        PasswordActivity password = start(PasswordActivity.class, ask);
        type(password, R.id.password, "Sunrise2024");
        // the keyboard's Done key
        ((EditText) password.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the password to be accepted", password::isFinishing);
        // The password activity finishes with RESULT_OK once the right password is entered.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(password).getResultCode());

        // After RESULT_OK is delivered and the screen resumes, the content shows again and no
        // second request is made.
        Shadows.shadowOf(home.get()).receiveResult(ask, Activity.RESULT_OK, null);
        home.restart().resume();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertNull(startedForResult(home.get()));
    }

    @Test
    public void asksForTheDeviceCredentialWhenEnabledAndARefusalLogsOut() {
        // The device-credential path is switched on in the server config before login, so the app
        // picks it up with the application.
        server.config("pritavio-demo").getAsJsonObject("application").getAsJsonObject("login_timeout")
                .addProperty("fingerprint_auth_enabled", true);
        ShadowKeyguardManager keyguard = Shadows.shadowOf((KeyguardManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE));
        // A secure keyguard makes a device credential available to confirm.
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
        ActivityController<HomeActivity> home = homeOf(loginAs("alice.walker", "Sunrise2024"));

        // Under the timeout nothing is asked.
        leaveFor(home, 290, INACTIVE_TIME);
        assertNull(startedForResult(home.get()));

        // 290 seconds asks nothing and 301 seconds asks, so the configured limit lies between
        // them.
        leaveFor(home, 301, INACTIVE_TIME);
        Intent ask = startedForResult(home.get()).intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.getAction());
        // RESULT_CANCELED stands for the user refusing the credential, which must end the session
        // on the server, clear the API token and finish the home screen.
        Shadows.shadowOf(home.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        waitFor("the server to end the session", () -> !server.isSignedIn("alice.walker"));
        assertNull(prefs().getApiToken());
        assertTrue(home.get().isFinishing());
        LogoutJobTest.waitForLogin();
    }

    @Test
    public void fetchesTheApplicationAgainAfterTheRefreshInterval() {
        ActivityController<HomeActivity> home = homeOf(loginAs("alice.walker", "Sunrise2024"));
        // The application has changed on the server since it was stored.
        prefs().setUserApplicationHash("outdated");
        // 3540 seconds is 59 minutes, and the home screen stays.
        leaveFor(home, 3540, REFRESH_TIME);
        assertFalse(home.get().isFinishing());
        // leaveFor moves the already shifted time back again, so the two calls add up to 3601
        // seconds, past an hour, and the home screen finishes.
        leaveFor(home, 61, REFRESH_TIME);
        assertTrue(home.get().isFinishing());
        // The app passes through login and back to home, and the hash it stores is the server's
        // current one.
        follow(LoginActivity.class);
        follow(HomeActivity.class);
        assertNotEquals("outdated", prefs().getUserApplicationHash());
    }

    /** The home screen as Android starts it from the login, under the test's control. */
    private static ActivityController<HomeActivity> homeOf(HomeActivity first) {
        // Reusing the first home screen's intent gives the rebuilt screen the same extras login
        // passed.
        return Robolectric.buildActivity(HomeActivity.class, first.getIntent()).setup();
    }

    /** Leaves the app, moves the stored time back by that many seconds, and comes back. */
    private static void leaveFor(ActivityController<HomeActivity> home, int seconds, String key) {
        home.pause().stop();
        SecureSharedPreferences store = new SecureSharedPreferences(RuntimeEnvironment.getApplication());
        // A missing key reads as 0; the assert stops the test from shifting a time that was never
        // stored.
        long time = store.getLong(key, 0);
        assertNotEquals(key + " is stored", 0, time);
        // The L suffix makes the product a long before the subtraction, so large second counts
        // cannot overflow int.
        store.edit().putLong(key, time - seconds * 1000L).commit();
        home.restart().resume();
    }
}
