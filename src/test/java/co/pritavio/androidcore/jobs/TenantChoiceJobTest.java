/*
 * Tests the tenant chooser against the backend server that AppTestCase starts. A password entered
 * in the dialog tagged "password" fetches the tenant list, and picking a tenant finishes the
 * chooser, starts LoginActivity and stores the tenant id and password. A stored tenant skips the
 * chooser. "Select tenant" on the login form clears the id but keeps the password, so the list
 * loads again without the dialog. A rejected password shows the server's message as a toast and
 * leaves the dialog open for another try.
 */
package co.pritavio.androidcore.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.login.LoginActivity;
import co.pritavio.androidcore.view.login.MultiTenantActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MultiTenantActivity fetches the tenants with the multi-tenant password and restarts login for one. */
public class TenantChoiceJobTest extends AppTestCase {

    /**
     * First entry of the spinner. Its text appearing is the sign that the tenant list has come
     * back from the server.
     */
    private static final String PLACEHOLDER = "Select a tenant...";

    @Test
    public void pickedTenantRestartsLoginForIt() {
        MultiTenantActivity chooser = start(MultiTenantActivity.class, MultiTenantActivity.newIntent(RuntimeEnvironment.getApplication()));
        enterPassword(passwordDialog(chooser), "mt-pritavio-7781");
        // The tenants are fetched while waitFor idles the main looper, so the test waits on the
        // spinner text instead of checking it at once.
        waitFor("the tenants", () -> PLACEHOLDER.contentEquals(spinner(chooser).getText()));

        spinner(chooser).performClick();
        // The spinner's list dialog holds the placeholder at index 0 and then the tenants. So
        // clickOnItem(2) picks the second tenant, whose id the later assertions expect.
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(PLACEHOLDER, "Pritavio Demo", "Pritavio North"), Arrays.asList(list.getItems()));
        list.clickOnItem(2);
        // The chooser finishes as soon as a tenant is picked. The LoginActivity it starts is
        // picked up by follow.
        assertTrue(chooser.isFinishing());

        follow(LoginActivity.class);
        PreferenceHelper prefs = PreferenceHelper.getInstance(chooser);
        // The tenant's config loads after LoginActivity starts, so the test waits for its
        // tenant_id before checking the stored id and password.
        waitFor("the tenant's config", () -> prefs.getConfig() != null && "pritavio-north".equals(prefs.getConfig().tenant_id));
        assertEquals("pritavio-north", prefs.getMultiTenantID());
        assertEquals("mt-pritavio-7781", prefs.getMultiTenantPassword());
    }

    @Test
    public void storedTenantGoesStraightOnAndLoginCanSwitch() {
        // Storing both an id and a password before the chooser starts makes it finish during
        // creation, without showing the dialog or the list.
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.setMultiTenantId("pritavio-north");
        prefs.setMultiTenantPassword("mt-pritavio-7781");
        MultiTenantActivity chooser = start(MultiTenantActivity.class, MultiTenantActivity.newIntent(RuntimeEnvironment.getApplication()));
        assertTrue(chooser.isFinishing());
        follow(LoginActivity.class);
        waitFor("the tenant's config", () -> prefs.getConfig() != null && "pritavio-north".equals(prefs.getConfig().tenant_id));

        // "Select tenant" on the login form forgets the tenant; the stored password lists them again.
        LoginActivity form = startLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true));
        waitFor("select tenant", () -> visible(form, R.id.select_tenant));
        form.findViewById(R.id.select_tenant).performClick();
        assertTrue(form.isFinishing());
        // Clearing the tenant leaves an empty string, not null, as the stored id.
        assertEquals("", prefs.getMultiTenantID());
        MultiTenantActivity again = follow(MultiTenantActivity.class);
        waitFor("the tenants", () -> PLACEHOLDER.contentEquals(spinner(again).getText()));
        // No password dialog appears, because the kept password is reused to fetch the list.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("password"));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndAsksAgain() {
        MultiTenantActivity chooser = start(MultiTenantActivity.class, MultiTenantActivity.newIntent(RuntimeEnvironment.getApplication()));
        DialogFragment dialog = passwordDialog(chooser);
        enterPassword(dialog, "wrong-key");
        // String.valueOf turns a missing toast into the text "null" instead of throwing, so the
        // condition simply stays false until the message arrives.
        waitFor("the server's message", () -> "That password is not valid.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A wrong password keeps the dialog open, with its field shown and its button enabled, so
        // the user can retry at once.
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(dialog.getDialog().findViewById(R.id.password).isShown());
        assertTrue(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // A rejected password is not stored.
        assertEquals("", PreferenceHelper.getInstance(chooser).getMultiTenantPassword());

        // A stored password the server no longer takes: its message, then the dialog.
        PreferenceHelper.getInstance(chooser).setMultiTenantPassword("stale-key");
        // Clears the earlier toast, so the check after the second chooser sees only its own
        // message.
        ShadowToast.reset();
        MultiTenantActivity next = start(MultiTenantActivity.class, MultiTenantActivity.newIntent(RuntimeEnvironment.getApplication()));
        // Waiting for the dialog also waits for the failed attempt with the stored password, since
        // its message comes before the dialog.
        passwordDialog(next);
        assertEquals("That password is not valid.", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Idles the main looper until the fragment tagged "password" has been added, then returns it.
     * Fails after 20 s through waitFor.
     */
    private static DialogFragment passwordDialog(MultiTenantActivity chooser) {
        waitFor("the password dialog", () -> chooser.getSupportFragmentManager().findFragmentByTag("password") != null);
        return (DialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("password");
    }

    /**
     * Needs the dialog to be showing already, since it reads the field and the positive button
     * through getDialog.
     */
    private static void enterPassword(DialogFragment dialog, String password) {
        ((EditText) dialog.getDialog().findViewById(R.id.password)).setText(password);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Read as a TextView, whose text is the current selection.
     */
    private static TextView spinner(MultiTenantActivity chooser) {
        return chooser.findViewById(R.id.tenant_spinner);
    }
}
