/*
 * Walks the login form's scan button through the camera permission request, the
 * BarcodeScannerActivity started for a result, and the return of that result to the form. openForm
 * builds LoginActivity under an ActivityController, so the test can take it through pause, stop,
 * restart and resume around the scanner. answerCameraRequest gives the user's answer to the
 * permission dialog, startedScanner finds the scanner among the activities started for a result,
 * and scanAndReturn runs the scanner and delivers its result back. The permission must be answered
 * before startedScanner is called, because the scanner starts only after the grant.
 */
package co.pritavio.androidcore.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.login.BarcodeScannerActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login form's scanner reads an onboarding or reset link and restarts login on it. */
public class ScanCodeJobTest extends AppTestCase {

    /**
     * An onboarding link: once scanned, login restarts on it and shows the create-user form.
     */
    private static final String LINK = "https://portal.example.test/onboarding/ONB-7Q2K";

    @Test
    public void scannedLinkRestartsLoginOnIt() throws Exception {
        ActivityController<LoginActivity> login = openForm();
        LoginActivity form = login.get();
        // The camera is not granted yet, so the first click asks for it.
        form.findViewById(R.id.scanner_button).performClick();
        answerCameraRequest(form, true);

        scanAndReturn(login, startedScanner(form), LINK);

        // The form finishes itself and a new LoginActivity carries the scanned link as its data.
        assertTrue(form.isFinishing());
        LoginActivity next = follow(LoginActivity.class);
        assertEquals(Uri.parse(LINK), next.getIntent().getData());
        // The email_address field appears only on the create-user form, which the link selects.
        waitFor("the create-user form", () -> visible(next, R.id.email_address));
    }

    @Test
    public void deniedCameraOrCancelledScanStaysOnForm() throws Exception {
        ActivityController<LoginActivity> login = openForm();
        LoginActivity form = login.get();
        form.findViewById(R.id.scanner_button).performClick();
        // A denial starts no scanner, so startedScanner drains the queue and finds nothing.
        answerCameraRequest(form, false);
        assertNull(startedScanner(form));

        // Once granted, the button opens the scanner without asking again; backing out changes nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.scanner_button).performClick();
        // A null text makes scanAndReturn press Back instead of decoding.
        scanAndReturn(login, startedScanner(form), null);

        settle();
        // After a cancelled scan the form neither finishes nor leaves its login view.
        assertFalse(form.isFinishing());
        assertTrue(visible(form, R.id.login_button));
    }

    /** The login form, as the guest home's "Log in" opens it. */
    private static ActivityController<LoginActivity> openForm() {
        // setup() runs the activity through create, start and resume. The wait then makes sure the
        // form with the scan button is on screen.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, true)).setup();
        waitFor("the login form", () -> visible(login.get(), R.id.scanner_button));
        return login;
    }

    /** The system's permission dialog: the user's answer, then the result the activity gets. */
    private static void answerCameraRequest(LoginActivity form, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        // Only CAMERA may be requested, and in a single request.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The grant goes into the shadow application before the callback runs, so any permission
        // check made inside onRequestPermissionsResult already sees it.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // The request code is passed back unchanged so the activity can match the answer to its
        // own request.
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The scanner the form started for a result (the permission request is one too), or null. */
    private static ShadowActivity.IntentForResult startedScanner(LoginActivity form) {
        ShadowActivity.IntentForResult started;
        // Each call consumes one queued entry. Entries that are not the scanner, including the
        // permission request, are discarded, so a later call sees only activities started after
        // this one.
        while ((started = shadowOf(form).getNextStartedActivityForResult()) != null) {
            // Implicit intents have no component, so the null check comes before the class-name
            // comparison.
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(BarcodeScannerActivity.class.getName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * Runs the scanner over the login form; it decodes text (or is left with Back when null), and
     * its result goes back to the form as Android delivers it.
     */
    private static void scanAndReturn(ActivityController<LoginActivity> login, ShadowActivity.IntentForResult scan, String text)
            throws Exception {
        // The form is paused and stopped, as when the scanner covers it.
        login.pause().stop();
        // The scanner is built from the intent the form started, so it gets the same extras.
        ActivityController<BarcodeScannerActivity> scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan.intent).setup();
        if (text != null) {
            // The private field mCallback holds the callback the decoder would call; reflection
            // lets a decoded result be injected without a camera.
            Field callback = BarcodeScannerActivity.class.getDeclaredField("mCallback");
            callback.setAccessible(true);
            ((BarcodeCallback) callback.get(scanner.get()))
                    .barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        } else {
            scanner.get().onBackPressed();
        }
        assertTrue(scanner.get().isFinishing());
        // A decoded scan must finish with RESULT_OK and Back with RESULT_CANCELED.
        assertEquals(text != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
        // The scanner is torn down, then the form restarts, receives the result and resumes, in
        // the order a real return follows.
        scanner.pause().stop().destroy();
        login.restart();
        // The original intent is passed so the form sees its own request code; the result intent
        // is passed through as the scanner left it.
        shadowOf(login.get()).receiveResult(scan.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        login.resume();
    }
}
