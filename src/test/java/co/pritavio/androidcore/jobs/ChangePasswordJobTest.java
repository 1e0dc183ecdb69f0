package co.pritavio.androidcore.jobs;

import android.app.AlertDialog;
import android.widget.EditText;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Change password, from Settings. */
public class ChangePasswordJobTest extends AppTestCase {

    @Test
    public void changesThePasswordOnTheServer() {
        AlertDialog dialog = openDialog();
        submit(dialog, "Sunrise2024", "Moon2025", "Moon2025");
        waitFor("the new password on the server", () -> "Moon2025".equals(serverPassword()));
        waitFor("the confirmation", () -> string(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog closes once the change succeeds.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusesMismatchShortPasswordAndWrongCurrentPassword() {
        AlertDialog dialog = openDialog();
        // Both local refusals show their toast at once, without running the looper or reaching the
        // server.
        submit(dialog, "Sunrise2024", "Moon2025", "Moon2026");
        assertEquals(string(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        submit(dialog, "Sunrise2024", "Moon202", "Moon202");
        assertEquals(string(R.string.password_length_error), ShadowToast.getTextOfLatestToast());

        // A wrong current password is refused by the server; the dialog stays open with the
        // positive button enabled again and the form still shown, and the server keeps the old
        // password.
        submit(dialog, "Sunset2024", "Moon2025", "Moon2025");
        waitFor("the server's refusal",
                () -> string(R.string.error_change_password_current).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(dialog.findViewById(R.id.new_password_layout).isShown());
        assertEquals("Sunrise2024", serverPassword());
    }

    @Test
    public void cancelWhileTheRequestRunsClosesTheDialog() {
        AlertDialog dialog = openDialog();
        // the server answers only once the dialog is gone
        synchronized (server) {
            submit(dialog, "Sunset2024", "Moon2025", "Moon2025");
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            settle();
        }
        // The late refusal is handled after the dialog is gone and must not show it again.
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("Sunrise2024", serverPassword());
    }

    private AlertDialog openDialog() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        SettingsFragment settings = SettingsJobTest.openSettings(home);
        SettingsJobTest.pref(settings, R.string.settings_change_password_key).performClick();
        // Both checks are needed: the latest dialog must be the AlertDialog and already showing
        // before its views are used.
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fields are found by id in the dialog's own view tree; the positive button submits.
     */
    private static void submit(AlertDialog dialog, String current, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.current_password)).setText(current);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String serverPassword() {
        return server.user("alice.walker").get("password").getAsString();
    }
}
