/*
 * Checks that logging out, whether the user picks it in settings or a 401 answer forces it, clears
 * the stored session. The push helpers, the notification manager and the preferences come from
 * PushMessageJobTest. waitForLogin drains the application's started-activity queue until it finds
 * LoginActivity. assertSignedOut checks that the token, user, application and messages were
 * emptied.
 */
package co.pritavio.androidcore.jobs;

import android.content.Intent;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.MyFirebaseMessagingService;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import static co.pritavio.androidcore.jobs.PushMessageJobTest.manager;
import static co.pritavio.androidcore.jobs.PushMessageJobTest.prefs;
import static co.pritavio.androidcore.jobs.PushMessageJobTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log out, by the user or after a 401. */
public class LogoutJobTest extends AppTestCase {

    @Test
    public void logOutEndsTheSessionEverywhere() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        // One push makes one notification, so the later count of 0 shows that logout cancelled it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push("m-9", "Hi", null));
        assertEquals(1, Shadows.shadowOf(manager()).size());

        SettingsJobTest.pref(SettingsJobTest.openSettings(home), R.string.settings_logout_key).performClick();
        assertTrue(home.isFinishing());
        waitForLogin();
        waitFor("the server to end the session", () -> !server.isSignedIn("alice.walker"));
        assertSignedOut();
        assertEquals(0, Shadows.shadowOf(manager()).size());
        // The newest recorded analytics event must be a LoginEvent whose LoginEventType attribute
        // is LoggedOut.
        List<AnalyticsEvent> events = MobileAnalyticsManager.getInstance("3b8e5f0c2d9a4e7b9c1d0f6a2b4c8e13")
                .getEventClient().getRecordedEvents();
        assertEquals("LoginEvent", events.get(events.size() - 1).getEventType());
        assertEquals("LoggedOut", events.get(events.size() - 1).getAllAttributes().get("LoginEventType"));
    }

    @Test
    public void anUnauthorizedAnswerLogsOut() {
        // The server no longer knows the stored token: a call from a screen returns to the login...
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        // Replaces the stored token so that the server answers the next call with 401.
        expireToken();
        InboxJobTest.openMessages(home);
        Shadows.shadowOf(home).clickMenuItem(R.id.refresh);
        waitForLogin();
        assertTrue(home.isFinishing());
        assertSignedOut();

        // ...and one from the push service, without a screen, still clears the session.
        loginAs("alice.walker", "Sunrise2024");
        expireToken();
        // onNewToken makes a call with no activity in front, which shows the session is cleared
        // without a screen.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token");
        waitFor("the session to be cleared", () -> prefs().getApiToken() == null);
        assertSignedOut();
    }

    /** Waits until the app starts LoginActivity (which is not run here). */
    static void waitForLogin() {
        // Each poll pops every queued intent. Any that is not LoginActivity is discarded, so
        // intents started before it are gone for later checks.
        waitFor("LoginActivity to be started", () -> {
            Intent next;
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents without a component are skipped.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * The changed token is written back with setApiToken so that the preferences hold the expired
     * value.
     */
    private static void expireToken() {
        TokenResponse token = prefs().getApiToken();
        token.token = "expired";
        prefs().setApiToken(token);
    }

    private static void assertSignedOut() {
        assertNull(prefs().getApiToken());
        assertNull(prefs().getUser());
        assertNull(prefs().getApplication());
        assertTrue(prefs().getMessages().isEmpty());
    }
}
