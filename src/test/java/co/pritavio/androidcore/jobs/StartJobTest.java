/*
 * Starts LoginActivity as the launcher does and checks the start-up sequence against the stub
 * BackendServer: the tenant config and branding are fetched and stored, a guest session opens
 * HomeActivity, a too-old app version gets an update dialog, and a failed config fetch offers a
 * retry dialog unless an application is already cached. dialog waits for a DialogFragment by tag
 * and returns the AlertDialog it shows. Tests that stop the server start a new one on the default
 * port before they end and assign it to server, so the field again points at a running server.
 */
package co.pritavio.androidcore.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;
import co.pritavio.stubserver.BackendServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher start (config, branding, guest login, version check, retry). */
public class StartJobTest extends AppTestCase {

    @Test
    public void firstStartStoresConfigBrandsScreenAndEntersAsGuest() {
        // A null intent is a start from the launcher, with no link.
        LoginActivity login = startLogin(null);
        HomeActivity home = follow(HomeActivity.class);

        PreferenceHelper prefs = PreferenceHelper.getInstance(login);
        assertEquals("pritavio-demo", prefs.getConfig().tenant_id);
        // The stored API base is the stub server's own address.
        assertEquals(server.baseUrl(), prefs.getConfig().api_base_url);
        // The privacy text takes the brand colour from the config.
        assertEquals(Color.parseColor("#1F6FB2"), ((TextView) login.findViewById(R.id.privacy)).getCurrentTextColor());
        assertTrue(prefs.isGuestMode());
        assertTrue(login.isFinishing());
        waitFor("the guest home page", () -> "Guest home".equals(String.valueOf(home.getSupportActionBar().getTitle())));
    }

    @Test
    public void olderThanMinimumVersionMustUpdate() {
        // The app is 1.11.16: numerically older than 1.12, though "11" > "1" as text.
        server.config("pritavio-demo").getAsJsonObject("application").addProperty("minimum_android_version", "1.12");
        LoginActivity login = startLogin(null);

        AlertDialog dialog = dialog(login, "force_update");
        assertEquals(string(R.string.force_update_message), Shadows.shadowOf(dialog).getMessage().toString());
        // No login screen is loaded behind the update dialog.
        assertNull("no login behind the dialog", login.getSupportFragmentManager().findFragmentById(R.id.fragment_container));

        // Accepting opens the store listing for the app and finishes the activity, with no
        // application stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the activity to finish", login::isFinishing);
        Intent store = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=co.pritavio.androidapp"), store.getData());
        assertNull(PreferenceHelper.getInstance(login).getApplication());
    }

    @Test
    public void unreachableServerOffersRetryUnlessSomethingIsCached() {
        // The server is stopped before the first start, so nothing can have been cached.
        server.stop();
        LoginActivity login = startLogin(null);
        AlertDialog retry = dialog(login, "retry");
        assertEquals(string(R.string.error_generic), Shadows.shadowOf(retry).getMessage().toString());
        // A failed fetch stores no config.
        assertNull(PreferenceHelper.getInstance(login).getConfig());

        // The new server is assigned to the field, so later calls in this test reach it.
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
        // Retry repeats the fetch, which now succeeds and leads to home.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(HomeActivity.class);

        // Offline again: the cached application opens straight away, without the dialog.
        server.stop();
        LoginActivity offline = startLogin(null);
        follow(HomeActivity.class);
        // With a cached application, the offline start goes straight to home without the retry
        // dialog.
        assertNull(offline.getSupportFragmentManager().findFragmentByTag("retry"));
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @Test
    public void anErrorStatusForTheConfigOffersRetry() {
        // A stored tenant the server does not know: 404, with no config in the answer.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setMultiTenantId("gone-tenant");
        LoginActivity login = startLogin(null);
        // A 404 is handled like an unreachable server.
        assertEquals(string(R.string.error_generic), Shadows.shadowOf(dialog(login, "retry")).getMessage().toString());
    }

    @Test
    public void anUnknownAnalyticsRegionLeavesTheAppWorking() {
        // An analytics region that matches no known region must not stop the start-up.
        server.config("pritavio-demo").getAsJsonObject("aws_analytics").addProperty("region", "nowhere-1");
        startLogin(null);
        HomeActivity home = follow(HomeActivity.class);
        waitFor("the guest home page", () -> "Guest home".equals(String.valueOf(home.getSupportActionBar().getTitle())));
    }

    private static AlertDialog dialog(LoginActivity login, String tag) {
        waitFor("the " + tag + " dialog", () -> login.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The fragment is cast to DialogFragment, and its dialog to AlertDialog, so the message
        // and buttons can be read.
        return (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
