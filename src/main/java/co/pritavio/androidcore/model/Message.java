/*
 * Holds an in-app message for display, either built directly or converted from an InboxMessage by
 * fromInboxMessage. That method copies the core fields and reads the link, campaign and partner
 * details from the inbox metadata map by fixed keys. Identity rests on id alone, as in
 * InboxMessage.
 */
package co.pritavio.androidcore.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Data model for an in-app message.
 */
public class Message implements Serializable {

    public String message_id, title, message, deep_link, web_link, campaign_id, partner_logo_url, partner_name;
    public boolean read;
    public long date;
    public String id;

    /**
     * Marked transient, so a serialized Message never carries its selection state, and it reads
     * false after deserialization.
     */
    public transient boolean selected;

    @Override
    public String toString() {
        return "title: " + title + ", message: " + message + ", deep_link: " + deep_link + ", web_link: " + web_link;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Message)) {
            return false;
        }

        Message other = (Message) obj;
        return other.id.equals(id);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either link field holding text makes this
     * true.
     */
    public boolean containsLink() {
        return !TextUtils.isEmpty(deep_link) || !TextUtils.isEmpty(web_link);
    }

    public static Message fromInboxMessage(InboxMessage inboxMessage) {
        Message result = new Message();
        result.id = inboxMessage.id;
        // created_at and metadata are dereferenced, so both must be non-null; a key absent from
        // metadata just leaves that field null.
        result.date = inboxMessage.created_at.getTime();
        result.title = inboxMessage.title;
        result.message = inboxMessage.body;
        result.read = inboxMessage.read_status;
        result.message_id = inboxMessage.metadata.get("message_id");
        result.campaign_id = inboxMessage.metadata.get("campaign_id");
        result.deep_link = inboxMessage.metadata.get("deep_link");
        result.web_link = inboxMessage.metadata.get("web_link");
        result.partner_name = inboxMessage.metadata.get("partner_name");
        result.partner_logo_url = inboxMessage.metadata.get("partner_logo_url");
        return result;
    }

}
