/*
 * Drives an AuthCallback subclass directly with hand-built Retrofit responses and failures, and
 * checks which of its two hooks each case reaches and what stays stored afterwards. Outcome
 * records whatever reaches onSuccess or onFail, so each case is one onResponse or onFailure call
 * followed by assertions on that Outcome. A user is stored first because a 401 is recognised by
 * that user being cleared, while every other case must leave it in place. Every call passes a null
 * Call, so the paths tested here run without the call object.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** How every backend call's result reaches the app: success, failure, or logout on 401. */
public class AuthCallbackTest extends AppTestCase {

    /**
     * Media type given to every response body built in these tests.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    /** Keeps what reached each outcome. */
    private static class Outcome extends AuthCallback {
        /**
         * Set only by onSuccess; stays null when a response goes to onFail or ends in the 401
         * logout.
         */
        Response<ResponseBody> success;
        /**
         * Needed apart from body and error because a failure can arrive with a null body, and a
         * 401 reaches neither hook, so only this flag tells onFail was called.
         */
        boolean failed;
        ErrorBody body;
        Throwable error;

        /**
         * The context decides what a 401 does: with an Activity it is finished and login is
         * started, with the Application only the stored user is cleared.
         */
        Outcome(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            success = response;
        }

        @Override
        public void onFail(Call<ResponseBody> call, ErrorBody body, Throwable t) {
            failed = true;
            this.body = body;
            error = t;
        }
    }

    @Test
    public void answersAndFailuresReachTheirHandlers() {
        Application app = RuntimeEnvironment.getApplication();
        // A stored user lets the last assertion prove that none of the four outcomes below ended
        // the session.
        PreferenceHelper.getInstance(app).setUser(new User());

        Outcome created = new Outcome(app);
        // A 201, not only 200, goes to onSuccess, and the very same Response object is handed
        // over.
        Response<ResponseBody> answer = Response.success(201, ResponseBody.create(JSON, "{}"));
        created.onResponse(null, answer);
        assertSame(answer, created.success);
        assertFalse(created.failed);

        Outcome refused = new Outcome(app);
        // A 400 with a JSON body: its code and detail fields reach onFail as an ErrorBody, and the
        // Throwable's message starts with the status, here "HTTP 400".
        refused.onResponse(null, Response.error(400, ResponseBody.create(JSON, "{\"code\": \"INVALID_PASSWORD\", \"detail\": \"Too short\"}")));
        assertNull(refused.success);
        assertEquals("INVALID_PASSWORD", refused.body.code);
        assertEquals("Too short", refused.body.detail);
        assertTrue(refused.error.getMessage(), refused.error.getMessage().startsWith("HTTP 400"));

        // the connection drops while the error body is read
        Outcome cut = new Outcome(app);
        // A source whose every read throws, so reading the error body fails at its first byte.
        BufferedSource broken = Okio.buffer(Okio.source(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        }));
        // Length -1 marks the body's size as unknown; the read error does not escape onResponse,
        // onFail still runs with no ErrorBody and an error naming HTTP 500.
        cut.onResponse(null, Response.error(500, ResponseBody.create(JSON, -1, broken)));
        assertTrue(cut.failed);
        assertNull(cut.body);
        assertTrue(cut.error.getMessage(), cut.error.getMessage().startsWith("HTTP 500"));

        Outcome offline = new Outcome(app);
        IOException noRoute = new IOException("no route to host");
        // A transport failure reaches onFail with the very exception passed in, and no body.
        offline.onFailure(null, noRoute);
        assertTrue(offline.failed);
        assertNull(offline.body);
        assertSame(noRoute, offline.error);

        // none of these ends the session
        assertNotNull(PreferenceHelper.getInstance(app).getUser());
    }

    @Test
    public void unauthorizedLogsOutAndAScreenReturnsToLogin() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.setUser(new User());
        // A tenant id is stored so the test can show that a 401 keeps it.
        prefs.setMultiTenantId("pritavio-demo");

        // from a service or receiver: the secure store is cleared, nothing is started
        Outcome background = new Outcome(app);
        // A 401 calls neither hook: success stays null and failed stays false.
        background.onResponse(null, Response.error(401, ResponseBody.create(JSON, "{}")));
        assertNull(background.success);
        assertFalse(background.failed);
        assertNull(prefs.getUser());
        // Only the user is cleared; the tenant id survives the 401.
        assertEquals("pritavio-demo", prefs.getMultiTenantID());
        // With the Application as context nothing is started, as no screen exists to close.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        // from a screen: it closes and the login screen opens
        prefs.setUser(new User());
        // A plain Activity is enough as the context; it need not be one of the app's own screens.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty 401 body is handled the same as the JSON one above.
        new Outcome(screen).onResponse(null, Response.error(401, ResponseBody.create(JSON, "")));
        assertNull(prefs.getUser());
        assertTrue(screen.isFinishing());
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
