/*
 * Checks the login screen's forgot-password dialog against the stub server. A username or an email
 * address leads to a reset token and a confirmation toast; empty or unknown input leaves the
 * dialog open with a toast and queues no mail. The @Before method starts the login screen before
 * each test. openDialog taps the link and returns the AlertDialog behind the forgot_password
 * fragment, and send types into its field and presses the positive button without waiting.
 */
package co.pritavio.androidcore.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The forgot-password dialog of the login form. */
public class ForgotPasswordJobTest extends AppTestCase {

    private LoginActivity mLogin;

    @Before
    public void openLoginForm() {
        mLogin = startLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true));
        waitFor("the login form", () -> visible(mLogin, R.id.forgot_username));
    }

    @Test
    public void usernameOrEmailGetsAResetLink() {
        send(openDialog(), "alice.walker");
        // A successful request closes the dialog, which removes its fragment.
        waitFor("the dialog to close", () -> mLogin.getSupportFragmentManager().findFragmentByTag("forgot_password") == null);
        assertNotNull(server.lastResetToken("alice.walker"));
        assertEquals(string(R.string.forgot_password_sent), ShadowToast.getTextOfLatestToast());

        send(openDialog(), "bob.mfa@pritavio.test");
        // Input given as an email address must also produce a reset token for the account that
        // owns it.
        waitFor("a reset token for bob.mfa", () -> server.lastResetToken("bob.mfa") != null);
    }

    @Test
    public void emptyOrUnknownInputIsRefused() {
        AlertDialog dialog = openDialog();
        send(dialog, "");
        // The empty-input toast is checked without waiting, so it has to appear as soon as the
        // button is pressed.
        assertEquals(string(R.string.error_username_required), ShadowToast.getTextOfLatestToast());

        send(dialog, "nobody.here");
        String detail = "We could not find an account for nobody.here.";
        // The toast carries the server's own message for the unknown account, not a fixed app
        // string.
        waitFor("the server's message", () -> detail.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("the dialog stays open for another try", dialog.isShowing() && dialog.findViewById(R.id.edit_layout).isShown());
        // No reset mail was queued for either refused input.
        assertTrue(server.outbox().isEmpty());
    }

    private AlertDialog openDialog() {
        mLogin.findViewById(R.id.forgot_username).performClick();
        waitFor("the forgot password dialog", () -> mLogin.getSupportFragmentManager().findFragmentByTag("forgot_password") != null);
        // The fragment's dialog is cast to the platform AlertDialog to reach its buttons and
        // field.
        return (AlertDialog) ((DialogFragment) mLogin.getSupportFragmentManager().findFragmentByTag("forgot_password")).getDialog();
    }

    private static void send(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
