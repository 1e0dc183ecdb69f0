/*
 * Drives the Firebase messaging service inside Robolectric and checks what each push does to local
 * storage, the notification shade, notification channels and the stub server. Each test creates
 * the service with Robolectric.setupService and calls onMessageReceived or onNewToken directly, in
 * place of the platform. Results are read back through state shared by the Robolectric
 * application: PreferenceHelper's instance, the shadowed NotificationManager and the default
 * shared preferences. The helpers prefs, manager and push are package-visible, and other job tests
 * reuse prefs.
 */
package co.pritavio.androidcore.jobs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.MyFirebaseMessagingService;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Instant;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Push messages and push tokens. */
public class PushMessageJobTest extends AppTestCase {

    @Test
    public void storesShowsAndOpensAPushMessage() throws Exception {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        // The inbox is opened before the push arrives, so the wait below shows that a list already
        // on screen picks up the new message.
        RecyclerView openInbox = InboxJobTest.openMessages(home);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(push("m-201", "Open enrollment starts Monday", "page-benefits"));

        assertEquals("m-201", prefs().getMessages().get(0).id);
        waitFor("the open inbox to show it", () -> openInbox.getAdapter().getItemCount() == 1);
        // notification() looks the notification up under CAMPAIGN_MESSAGE_NOTIFICATION_ID, so a
        // message posted under any other id would not be found here.
        Notification notification = notification();
        assertEquals("Open enrollment starts Monday", title(notification));
        // The channel is fetched by the id the notification carries, so the checks cover the
        // channel actually used. With default settings it vibrates and plays the system default
        // notification sound.
        NotificationChannel channel = manager().getNotificationChannel(notification.getChannelId());
        assertTrue(channel.shouldVibrate());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());

        // A tap opens the home screen on the message: read here and on the server, its page shown.
        notification.contentIntent.send();
        HomeActivity opened = follow(HomeActivity.class);
        waitFor("the message's page", () -> "Benefits".equals(String.valueOf(opened.getSupportActionBar().getTitle())));
        // The first inbox entry of the user's record on the stub server must report read_status
        // true; this is polled because the report travels over the network.
        waitFor("read on the server", () -> server.user("alice.walker").getAsJsonArray("inbox")
                .get(0).getAsJsonObject().get("read_status").getAsBoolean());
        // The local copy of the message is marked read as well.
        assertTrue(prefs().getMessages().get(0).read);
    }

    @Test
    public void groupsUnreadMessagesFollowsTheSettingsAndDropsMessagesWithoutId() {
        loginAs("alice.walker", "Sunrise2024");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A null deep link makes push leave the deep_link key out.
        service.onMessageReceived(push("m-a", "First", null));
        service.onMessageReceived(push("m-b", "Second", null));
        // Two messages give one posted notification, because both use the same fixed id.
        assertEquals(1, Shadows.shadowOf(manager()).size());
        // The summary counts unread messages in its title and lists one text line per message: 2
        // messages give "2 new messages" and two lines.
        assertEquals("2 new messages", title(notification()));
        assertEquals(2, notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // A data message with no id key is dropped, so the stored count below stays at 2.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "No id").build());
        assertEquals(2, prefs().getMessages().size());

        // Vibrate off and silent: a channel made for these settings replaces the old one.
        setting(R.string.settings_vibrate_key, false);
        // A null ringtone URI means silent.
        prefs().setRingtoneUri(null);
        service.onMessageReceived(push("m-c", "Third", null));
        assertEquals("3 new messages", title(notification()));
        NotificationChannel channel = manager().getNotificationChannel(notification().getChannelId());
        assertFalse(channel.shouldVibrate());
        // Silent appears as a sound Uri whose string is empty, not as a null sound.
        assertEquals("", channel.getSound().toString());
        // Counting every channel shows the channel for the old settings was deleted, not just left
        // unused.
        assertEquals(1, manager().getNotificationChannels().size());

        // Push off: stored, not shown.
        setting(R.string.settings_push_key, false);
        // The shade is emptied first, so the zero below counts only what m-d would have posted.
        manager().cancelAll();
        service.onMessageReceived(push("m-d", "Fourth", null));
        // Four are stored: m-a, m-b, m-c and m-d. The id-less message was never kept.
        assertEquals(4, prefs().getMessages().size());
        assertEquals(0, Shadows.shadowOf(manager()).size());
    }

    @Test
    public void aNewPushTokenIsKeptAndSentWithASession() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // With no session, the token is only stored locally.
        service.onNewToken("token-before-login");
        assertEquals("token-before-login", prefs().getFirebasePushToken());
        loginAs("alice.walker", "Sunrise2024");
        // Checked without waiting: once loginAs returns, the token stored before login is already
        // on the server.
        assertTrue(serverHasToken("token-before-login"));

        service.onNewToken("token-after-login");
        assertEquals("token-after-login", prefs().getFirebasePushToken());
        // A token that arrives during a session reaches the server later, so it is polled for.
        waitFor("the new token on the server", () -> serverHasToken("token-after-login"));
    }

    @Test
    public void aUtcDateKeepsItsInstantInAnyZone() {
        loginAs("alice.walker", "Sunrise2024");
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone is changed only around the receive and restored in finally, so
            // later tests run in the original zone.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("id", "m-z").addData("date", "2030-03-01T12:00:00Z").build());
        } finally {
            TimeZone.setDefault(zone);
        }
        // The stored millis must equal the instant written with Z. Reading the same clock time in
        // New York on that date (UTC-5) would give a value 18,000,000 ms too large.
        assertEquals(Instant.parse("2030-03-01T12:00:00Z").toEpochMilli(), prefs().getMessages().get(0).date);
    }

    static PreferenceHelper prefs() {
        // The PreferenceHelper instance of the Robolectric application; the service and the tests
        // share it.
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a data-only message with id, title and a body of the title plus " body". The
     * deep_link key is added only when deepLink is non-null.
     */
    static RemoteMessage push(String id, String title, String deepLink) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", id).addData("title", title).addData("body", title + " body");
        return (deepLink == null ? builder : builder.addData("deep_link", deepLink)).build();
    }

    private static String title(Notification notification) {
        // Calls toString on EXTRA_TITLE, so a notification without a title throws
        // NullPointerException here.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Notification notification() {
        return Shadows.shadowOf(manager()).getNotification(MyFirebaseMessagingService.CAMPAIGN_MESSAGE_NOTIFICATION_ID);
    }

    private static void setting(int key, boolean on) {
        // Writes the switch under the key's string with commit, which is synchronous, so the
        // service reads the new value on its next call.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(string(key), on).commit();
    }

    private boolean serverHasToken(String token) {
        // JsonArray.contains compares elements by value, so a new JsonPrimitive matches the stored
        // token string.
        return server.user("alice.walker").getAsJsonArray("push_tokens").contains(new JsonPrimitive(token));
    }
}
