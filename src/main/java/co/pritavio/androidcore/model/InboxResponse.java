package co.pritavio.androidcore.model;

import java.util.ArrayList;

/**
 * One page of the user's inbox. pagination.count of 0 means the inbox is empty.
 */
public class InboxResponse {

    public ArrayList<InboxMessage> inbox_messages = new ArrayList<>();
    public Pagination pagination;

    public static class Pagination {
        public int count;
    }
}
