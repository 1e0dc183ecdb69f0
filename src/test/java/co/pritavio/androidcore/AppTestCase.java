package co.pritavio.androidcore;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.model.component.ComponentSet;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;
import co.pritavio.stubserver.BackendServer;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
}
