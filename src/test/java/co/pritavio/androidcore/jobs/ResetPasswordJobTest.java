/*
 * Runs the reset-password link end to end against the stub server. requestResetToken posts to the
 * forgot endpoint and reads back the token the server issued. openLink starts LoginActivity with a
 * VIEW intent whose path ends in that token and waits for the dialog fragment tagged
 * reset_password. submit fills both password fields and presses the positive button. The refusal
 * test reuses one dialog for three submissions, so each refusal must leave it open.
 */
package co.pritavio.androidcore.jobs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A reset-password link opens ResetPasswordDialog, sets the password and logs in. */
public class ResetPasswordJobTest extends AppTestCase {

    @Test
    public void resetLinkSetsPasswordAndLogsIn() throws Exception {
        // The token comes from the server, so the link is one the server accepts.
        DialogFragment dialog = openLink(requestResetToken("alice.walker"));
        submit(dialog, "NewHarbor99", "NewHarbor99");

        HomeActivity home = follow(HomeActivity.class);
        // The stub server keeps the password as sent, so it can be compared as plain text.
        assertEquals("NewHarbor99", server.user("alice.walker").get("password").getAsString());
        // A stored user shows that the reset also logged the user in.
        assertEquals("alice.walker", PreferenceHelper.getInstance(home).getUser().username);
    }

    @Test
    public void refusesMismatchShortPasswordAndStaleLink() {
        // The token was never issued, so any failure on the last submission can only come from the
        // server.
        DialogFragment dialog = openLink("0123456789abcdef");

        // Mismatched fields are refused with a toast.
        submit(dialog, "NewHarbor99", "NewHarbor98");
        assertEquals(string(R.string.passwords_do_not_match), String.valueOf(ShadowToast.getTextOfLatestToast()));
        // "Short12" has seven characters and gets the length error, even though both fields match.
        submit(dialog, "Short12", "Short12");
        assertEquals(string(R.string.password_length_error), String.valueOf(ShadowToast.getTextOfLatestToast()));

        // A token the server never issued (or already used) is refused there.
        submit(dialog, "NewHarbor99", "NewHarbor99");
        // Polled, because the server's refusal arrives asynchronously.
        waitFor("the reset error", () -> string(R.string.error_reset_password).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The dialog stays open so the user can try again.
        assertTrue(dialog.getDialog().isShowing());
        // The password is unchanged on the server after all three refusals.
        assertEquals("Sunrise2024", server.user("alice.walker").get("password").getAsString());
    }

    /** Starts LoginActivity on the link as Android does for a VIEW intent; returns the dialog it opens. */
    private DialogFragment openLink(String token) {
        // setClass gives the VIEW intent an explicit component, so it reaches LoginActivity with
        // the link as its data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example.test/reset-password/reset/" + token))
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity login = startLogin(intent);
        waitFor("the reset dialog", () -> login.getSupportFragmentManager().findFragmentByTag("reset_password") != null);
        return (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("reset_password");
    }

    private static void submit(DialogFragment fragment, String password, String confirm) {
        Dialog dialog = fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.new_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText(confirm);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The forgot-password call, as the mail's sender sees it; returns the token the link carries. */
    private String requestResetToken(String username) throws Exception {
        // The path is appended directly to baseUrl, so baseUrl must end in a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "v1/auth/user/forgot").openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput is needed before getOutputStream can send a POST body.
        connection.setDoOutput(true);
        // Closing the stream in try-with-resources ends the body before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"tenant_id\":\"pritavio-demo\",\"username\":\"" + username + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request; anything other than 200 fails the test
        // here.
        assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
        // The token is read from the server's own record instead of from a mail.
        return server.lastResetToken(username);
    }
}
