/*
 * Drives the home screen's SSO links under Robolectric and checks the intents they start. Each
 * test logs in as the same SSO user and clicks components found by id. Started activities are
 * taken off the application's shadow queue by nextStarted, which polls until one appears. Each
 * test must take every intent from that queue in the order it was started, or a later check reads
 * an earlier intent. The re-authentication tests switch the shadow keyguard to choose between the
 * system credential screen and PasswordActivity.
 */
package co.pritavio.androidcore.jobs;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.PasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Links that match a stored SSO pattern open the server's SSO login link in a Custom Tab,
 * after the user confirms who they are when the SSO asks for it; other links open directly.
 */
public class LinksSsoJobTest extends AppTestCase {

    @Test
    public void ssoLinkOpensTheServersLoginLinkOtherLinksOpenDirectly() {
        HomeActivity home = loginAs("dave.sso", "Summit2024");
        waitFor("the home page", () -> "Employee home".equals(String.valueOf(home.getSupportActionBar().getTitle())));

        // The e-sso component matches an SSO pattern, so the click is expected to start a Custom
        // Tab: a view intent carrying CustomTabsIntent.EXTRA_SESSION.
        child(content(home), "e-sso").getView().performClick();
        Intent tab = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        Uri login = tab.getData();
        // Clearing the query leaves only the login path to compare; the per-user parameters are
        // then checked one by one: user holds the username and target holds the app URL.
        assertEquals("https://sso.example.test/idp/benefits/login", login.buildUpon().clearQuery().build().toString());
        assertEquals("dave.sso", login.getQueryParameter("user"));
        assertEquals("https://sso.example.test/apps/benefits", login.getQueryParameter("target"));

        // A link that matches no SSO pattern starts a plain view intent whose data is the link
        // itself.
        Fragment page = openComponentsPage(home);
        child(page, "c-link-news").getView().performClick();
        assertEquals("https://www.example.test/news", nextStarted().getDataString());
    }

    @Test
    public void reauthenticatingSsoAsksForTheDeviceCredentialOrThePassword() {
        HomeActivity home = loginAs("dave.sso", "Summit2024");
        Fragment page = openComponentsPage(home);

        // With a device lock, its confirmation screen asks; backing out of it opens nothing.
        KeyguardManager keyguard = (KeyguardManager) home.getSystemService(Context.KEYGUARD_SERVICE);
        // Both keyguard flags are set, so the device counts as secured whichever of the two
        // queries is made.
        Shadows.shadowOf(keyguard).setIsKeyguardSecure(true);
        Shadows.shadowOf(keyguard).setIsDeviceSecure(true);
        child(page, "c-link-secure").getView().performClick();
        Intent confirm = nextStarted();
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", confirm.getAction());
        // Delivering RESULT_CANCELED stands for backing out of the confirmation screen; the
        // snackbar then shows the invalid-credentials message, and the empty queue shows that no
        // Custom Tab was started.
        Shadows.shadowOf(home).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(string(R.string.error_invalid_credentials), snackbar(home));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Without one, PasswordActivity asks: a wrong password shows its message, the right one goes on.
        Shadows.shadowOf(keyguard).setIsKeyguardSecure(false);
        // With both flags cleared, the same click leads to PasswordActivity instead.
        Shadows.shadowOf(keyguard).setIsDeviceSecure(false);
        child(page, "c-link-secure").getView().performClick();
        PasswordActivity password = follow(PasswordActivity.class);
        type(password, R.id.password, "Wrong2024");
        password.findViewById(R.id.continue_button).performClick();
        waitFor("the wrong password's message", () -> string(R.string.error_invalid_credentials).equals(snackbar(password)));
        type(password, R.id.password, "Summit2024");
        password.findViewById(R.id.continue_button).performClick();
        // PasswordActivity finishes with RESULT_OK, and the test hands that result to home itself,
        // because Robolectric does not route results between activities.
        waitFor("the password to be confirmed", password::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(password).getResultCode());
        Shadows.shadowOf(home).receiveResult(password.getIntent(), Activity.RESULT_OK, null);

        // The payroll SSO login starts only after the OK result, and its target is the secure
        // link's URL.
        Uri login = nextStarted().getData();
        assertEquals("https://sso.example.test/idp/payroll/login", login.buildUpon().clearQuery().build().toString());
        assertEquals("https://secure.example.test/payroll", login.getQueryParameter("target"));
    }

    @Test
    public void aLinkWaitingForThePasswordOpensAfterARotation() {
        // A controller is built from the logged-in home's intent so that the screen can be
        // recreated later, as a rotation does.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                loginAs("dave.sso", "Summit2024").getIntent()).setup();
        child(openComponentsPage(home.get()), "c-link-secure").getView().performClick();
        // The password screen is started for result; its requestCode is kept so that the result
        // can be sent to the new instance.
        ShadowActivity.IntentForResult ask = Shadows.shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), ask.intent.getComponent().getClassName());
        // The same start also sits in the application's queue; taking it here keeps the final
        // nextStarted from returning it.
        nextStarted();
        // recreate() destroys the instance and builds a new one. The pending link has to outlive
        // the old instance for the result below to open it.
        home.recreate();
        // the password is confirmed: the result reaches the recreated screen
        ReflectionHelpers.callInstanceMethod(home.get(), "onActivityResult", ClassParameter.from(int.class, ask.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        assertEquals("https://secure.example.test/payroll", nextStarted().getData().getQueryParameter("target"));
    }

    /**
     * Returns the next intent started on the application, waiting until there is one. The
     * one-element array lets the lambda keep what it popped, since a local captured by a lambda
     * must be effectively final. Popping inside the condition takes each intent off the queue
     * exactly once.
     */
    private static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor("an activity to be started",
                () -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
