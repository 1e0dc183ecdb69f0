/*
 * Parses a three-entry inbox JSON with GsonHelper into InboxResponse and converts each entry with
 * Message.fromInboxMessage. The checks cover the mapping: body becomes message, read_status
 * becomes read, created_at becomes epoch milliseconds in date, and the metadata fields are copied
 * onto the message. The entries cover full metadata, a web link only, and an empty deep link, to
 * exercise containsLink. It runs under Robolectric without the backend server.
 */
package co.pritavio.androidcore.model;

import co.pritavio.androidcore.model.parser.GsonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Inbox entries from the server become the stored messages the Messages screen lists and opens. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * The second and third entries leave out type, title, body and most metadata keys. The
     * assertions show that such keys come out null in the Message.
     */
    private static final String INBOX = "{\"inbox_messages\": ["
            + "{\"id\": \"m-201\", \"type\": \"push\", \"title\": \"Open enrollment\", \"body\": \"Review your benefits.\","
            + " \"created_at\": \"2024-05-06T09:00:00Z\", \"read_status\": false, \"metadata\": {\"message_id\": \"msg-201\","
            + " \"campaign_id\": \"c-17\", \"deep_link\": \"page-benefits\", \"web_link\": \"\","
            + " \"partner_name\": \"Pritavio\", \"partner_logo_url\": \"https://images.example.test/team.png\"}},"
            + " {\"id\": \"m-202\", \"created_at\": \"2024-05-02T14:30:00Z\", \"read_status\": true,"
            + " \"metadata\": {\"web_link\": \"https://secure.example.test/payroll\"}},"
            + " {\"id\": \"m-203\", \"created_at\": \"2024-04-20T08:15:00Z\", \"read_status\": true,"
            + " \"metadata\": {\"message_id\": \"msg-203\", \"deep_link\": \"\"}}],"
            + " \"pagination\": {\"count\": 3}}";

    @Test
    public void inboxMessagesBecomeStoredMessages() {
        InboxResponse inbox = GsonHelper.getInstance().getObjectFromJson(INBOX, InboxResponse.class);
        Message full = Message.fromInboxMessage(inbox.inbox_messages.get(0));
        assertEquals("m-201", full.id);
        assertEquals("Open enrollment", full.title);
        assertEquals("Review your benefits.", full.message);
        assertFalse(full.read);
        // date holds the created_at instant, read as UTC, as epoch milliseconds.
        assertEquals(Instant.parse("2024-05-06T09:00:00Z").toEpochMilli(), full.date);
        assertEquals("msg-201", full.message_id);
        assertEquals("c-17", full.campaign_id);
        assertEquals("page-benefits", full.deep_link);
        assertEquals("Pritavio", full.partner_name);
        assertEquals("https://images.example.test/team.png", full.partner_logo_url);
        // This entry's web link is empty, so containsLink is true here because of its non-empty
        // deep link.
        assertTrue(full.containsLink());

        Message webOnly = Message.fromInboxMessage(inbox.inbox_messages.get(1));
        assertTrue(webOnly.read);
        assertNull(webOnly.deep_link);
        assertNull(webOnly.message_id);
        // Only a web link is set here, so either kind of link is enough for containsLink.
        assertTrue(webOnly.containsLink());

        // an empty link is no link
        assertFalse(Message.fromInboxMessage(inbox.inbox_messages.get(2)).containsLink());
    }
}
