/*
 * Tests the Messages screen of a logged-in user against the stub server's inbox. The list is empty
 * until the first refresh, then shows the server's messages with relative times, and titles of
 * unread ones are bold. Tapping a message opens its target and marks it read both locally and on
 * the server, and a swipe or a confirmed clear-all deletes on both sides. The second test checks
 * that refresh follows the inbox hash and that clearing needs both the dialog's confirmation and a
 * reachable server. Local state is read through PushMessageJobTest.prefs(); serverInbox and
 * serverMessage return the stub's JSON, which the tests edit in place.
 */
package co.pritavio.androidcore.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.MessagesFragment;
import co.pritavio.androidcore.view.custom.recyclerview.SimpleTouchCallback;
import co.pritavio.stubserver.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import static co.pritavio.androidcore.jobs.PushMessageJobTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Messages screen. */
public class InboxJobTest extends AppTestCase {

    @Test
    public void listsRefreshesOpensAndDeletesMessages() {
        // The creation time is set 181 minutes back and truncated to seconds, so the row reads "3
        // hours ago" with a minute of slack for the run time.
        serverMessage("m-201").addProperty("created_at", Instant.now().minus(181, ChronoUnit.MINUTES)
                .truncatedTo(ChronoUnit.SECONDS).toString());
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        RecyclerView list = openMessages(home);
        // Login alone does not fill the list; it stays empty until a refresh.
        assertEquals(0, list.getAdapter().getItemCount());

        refresh(home);
        // After the refresh the adapter holds all three server messages.
        waitFor("the server's inbox", () -> list.getAdapter().getItemCount() == 3);
        // Row 0 is m-201, the message with the shifted creation time, which is opened below.
        assertEquals("Open enrollment starts Monday", row(list, 0).mTitleView.getText().toString());
        assertEquals("3 hours ago", row(list, 0).mTimeView.getText().toString());
        assertEquals("Welcome to Pritavio", row(list, 2).mTitleView.getText().toString());
        // The first two messages are unread and bold; the third is read and drawn plain.
        assertTrue(bold(row(list, 0).mTitleView) && bold(row(list, 1).mTitleView));
        assertFalse(bold(row(list, 2).mTitleView));

        // A deep link opens its page; the message is read here and on the server.
        row(list, 0).itemView.performClick();
        waitFor("the benefits page", () -> "Benefits".equals(String.valueOf(home.getSupportActionBar().getTitle())));
        waitFor("m-201 read on the server", () -> serverMessage("m-201").get("read_status").getAsBoolean());
        // The opened message, first in local storage as well, is also marked read there.
        assertTrue(stored().get(0).read);

        // A web link opens in the browser.
        home.onBackPressed();
        RecyclerView back = messagesList(home);
        // Waiting for position 2 makes sure all three rows are laid out before rows are used.
        waitFor("the list again", () -> back.findViewHolderForAdapterPosition(2) != null);
        row(back, 1).itemView.performClick();
        // Under Robolectric the browser intent is only recorded, so it can be read back here.
        Intent browser = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://secure.example.test/payroll/statements", browser.getDataString());
        waitFor("m-202 read on the server", () -> serverMessage("m-202").get("read_status").getAsBoolean());

        // A swipe deletes on the server and here; clear all, after the dialog, deletes the rest.
        new SimpleTouchCallback(home, back, 0, ItemTouchHelper.LEFT)
                .onSwiped(back.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        // The swiped row, position 2, is m-203; two messages are left locally, on the server and
        // in the adapter.
        waitFor("m-203 deleted", () -> stored().size() == 2);
        assertEquals(2, serverInbox().size());
        assertEquals(2, back.getAdapter().getItemCount());
        // Confirming the dialog deletes the two remaining messages.
        clearAll(home, DialogInterface.BUTTON_POSITIVE);
        waitFor("the inbox cleared", () -> stored().isEmpty());
        assertEquals(0, serverInbox().size());
        // The empty view appears once nothing is left.
        assertTrue(home.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void refreshFollowsTheInboxHashAndClearingNeedsDialogAndServer() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        RecyclerView list = openMessages(home);
        refresh(home);
        // Waiting on local storage holding three messages sets the baseline for the refreshes
        // below.
        waitFor("the server's inbox", () -> stored().size() == 3);

        // Same ids and read states: the server answers "unchanged", so other edits are not fetched.
        serverMessage("m-202").addProperty("title", "Edited");
        // m-203 was already read, so the read states stay as they were and only the title edit
        // differs.
        serverMessage("m-203").addProperty("read_status", true);
        refresh(home);
        // After settling, the old title is still stored, so the edited title was not fetched.
        settle();
        assertEquals("New pay statements", stored().get(1).title);
        // A changed read state changes the hash.
        serverMessage("m-201").addProperty("read_status", true);
        // This refresh also brings the earlier title edit, as the check after it shows.
        refresh(home);
        waitFor("the new read state", () -> stored().get(0).read);
        assertEquals("Edited", stored().get(1).title);
        // An inbox emptied elsewhere empties the list.
        server.user("alice.walker").add("inbox", new JsonArray());
        refresh(home);
        waitFor("the empty inbox", () -> stored().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());

        // Cancel keeps the messages; so does a server that cannot be reached.
        Message kept = new Message();
        kept.id = "m-local";
        prefs().addMessage(kept);
        // The negative button cancels the dialog, so the local message stays.
        clearAll(home, DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertEquals(1, stored().size());
        // With the server stopped, a confirmed clear fails and the local message stays.
        server.stop();
        clearAll(home, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(1, stored().size());
        // A new server is started on the default port and stored in the shared field, so the
        // server is running again for the rest of the run.
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    /** Opens the Messages screen from the home screen's toolbar. */
    static RecyclerView openMessages(HomeActivity home) {
        // Clicks the toolbar item through the activity's shadow instead of a view.
        Shadows.shadowOf(home).clickMenuItem(R.id.messages);
        return messagesList(home);
    }

    private static RecyclerView messagesList(HomeActivity home) {
        // The one-element array lets the lambda hand back the fragment it found.
        Fragment[] shown = new Fragment[1];
        // The fragment must be resumed as well as shown, so that its view exists when the list is
        // read.
        waitFor("the messages screen", () -> (shown[0] = home.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)) instanceof MessagesFragment && shown[0].isResumed());
        return shown[0].getView().findViewById(R.id.recycler_view);
    }

    private static void refresh(HomeActivity home) {
        Shadows.shadowOf(home).clickMenuItem(R.id.refresh);
    }

    private static void clearAll(HomeActivity home, int button) {
        Shadows.shadowOf(home).clickMenuItem(R.id.clear_all);
        // Waits until the latest dialog is an AlertDialog that is showing, then presses the given
        // button.
        waitFor("the clear dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private static MessagesFragment.MessagesAdapter.ViewHolder row(RecyclerView list, int position) {
        // Returns null for a position that is not laid out.
        return (MessagesFragment.MessagesAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static boolean bold(TextView view) {
        // A title counts as bold when its typeface has the bold style or its paint fakes bold; the
        // && binds first, so a null typeface falls through to the paint check.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0
                || view.getPaint().isFakeBoldText();
    }

    private static List<Message> stored() {
        // Messages as stored locally, in stored order.
        return prefs().getMessages();
    }

    private JsonArray serverInbox() {
        return server.user("alice.walker").getAsJsonArray("inbox");
    }

    private JsonObject serverMessage(String id) {
        for (JsonElement message : serverInbox()) {
            if (message.getAsJsonObject().get("id").getAsString().equals(id)) {
                return message.getAsJsonObject();
            }
        }
        // Fails the test with the missing id named, instead of returning null to the caller.
        throw new AssertionError("no message " + id + " on the server");
    }
}
