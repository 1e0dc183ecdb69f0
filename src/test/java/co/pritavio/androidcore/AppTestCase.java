package co.pritavio.androidcore;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.model.component.ComponentSet;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;
import co.pritavio.androidcore.view.login.TermsOfUseActivity;
import co.pritavio.stubserver.BackendServer;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Base of the tests: a fresh backend stand-in on the port that R.string.base_api_url names, the
 * app's singletons cleared (Robolectric keeps static fields between tests), and helpers that run
 * the main looper while the app talks to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static {
        // As on Android, where Retrofit hands its results to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        clearStatic(PreferenceHelper.class, "mPreferenceHelper");
        clearStatic(AnalyticsHelper.class, "mAnalyticsHelper");
        clearStatic(AnalyticsHelper.class, "mAnalytics");
        clearStatic(ComponentSet.class, "mInstance");
        // Receivers of earlier tests' screens would still hear this test's broadcasts.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        Field managers = MobileAnalyticsManager.class.getDeclaredField("sInstances");
        managers.setAccessible(true);
        ((Map<?, ?>) managers.get(null)).clear();
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's pending calls and delayed work finish. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Starts the launcher activity as Android does. */
    protected static LoginActivity startLogin(Intent intent) {
        return start(LoginActivity.class, intent != null ? intent
                : new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Waits until the app starts an activity of the given class, then starts it as Android would. */
    protected static <T extends Activity> T follow(Class<T> activityClass) {
        Intent[] next = new Intent[1];
        waitFor(activityClass.getSimpleName() + " to be started", () -> {
            Intent intent;
            while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return start(activityClass, next[0]);
    }

    /**
     * Logs in through the login form, opened as the guest home's "Log in" opens it, and returns
     * the home screen it leads to.
     */
    protected HomeActivity loginAs(String username, String password) {
        LoginActivity login = startLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true));
        waitFor("the login form", () -> visible(login, R.id.login_button));
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        return follow(HomeActivity.class);
    }

    protected static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    protected static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        assertNotNull("no field " + activity.getResources().getResourceEntryName(id), field);
        field.setText(text);
    }

    /** The text of the snackbar shown in the activity, or null. */
    protected static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static String title(HomeActivity home) {
        return String.valueOf(home.getSupportActionBar().getTitle());
    }

    /** The screen shown in the home screen's container. */
    protected static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A component's fragment on a page, by the tag it was added with. */
    protected static Fragment child(Fragment page, String tag) {
        return page.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** From the user's home page, follows its page link to the page of every component. */
    protected static Fragment openComponentsPage(HomeActivity home) {
        waitFor("the home page", () -> "Employee home".equals(title(home)));
        child(content(home), "e-components").getView().performClick();
        waitFor("the components page", () -> "All components".equals(title(home)));
        return content(home);
    }

    protected static void clickDrawerItem(HomeActivity home, String itemName) {
        RecyclerView drawer = home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // A row only takes clicks once the selection changes of the last screen are laid out.
        waitFor("the drawer", () -> !drawer.hasPendingAdapterUpdates() && !drawer.isLayoutRequested());
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View child = drawer.getChildAt(i);
            TextView name = child.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name);
            if (name != null && name.getText().toString().equals(itemName)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no drawer item " + itemName);
    }

    /** Accepts in TermsOfUseActivity (started for a result) and hands its result back as Android does. */
    protected static void acceptTerms(ActivityController<LoginActivity> login) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("the terms screen", () -> (started[0] = Shadows.shadowOf(login.get()).getNextStartedActivityForResult()) != null);
        assertEquals(TermsOfUseActivity.class.getName(), started[0].intent.getComponent().getClassName());
        login.pause().stop();
        TermsOfUseActivity terms = start(TermsOfUseActivity.class, started[0].intent);
        terms.findViewById(R.id.accept).performClick();
        waitFor("the terms screen to finish", terms::isFinishing);
        login.restart();
        Shadows.shadowOf(login.get()).receiveResult(started[0].intent, Shadows.shadowOf(terms).getResultCode(),
                Shadows.shadowOf(terms).getResultIntent());
        login.resume();
    }
}
