/*
 * Holds one inbox entry from JSON. Identity rests on id alone: equals compares ids and hashCode
 * mixes only the id, so two entries with the same id but a different read_status count as one in
 * sets and maps.
 */
package co.pritavio.androidcore.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Minimal model for an InboxMessage.
 */
public class InboxMessage implements Serializable {

    public String id, title, body, type;
    public Date created_at;
    public Map<String, String> metadata;
    public boolean read_status;

    @Override
    public String toString() {
        return "id: " + id + ", read_status: " + read_status + ", title: " + title + ", body: " + body + ", metadata: " + metadata;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof InboxMessage)) {
            return false;
        }

        InboxMessage other = (InboxMessage) obj;
        return other.id.equals(id);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // A null id hashes to 53 * 3 = 159.
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
}
