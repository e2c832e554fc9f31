// Stand-in for the Easemob chat SDK: one user's messages with one peer, and the unread count.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    public enum EMConversationType {
        Chat
    }

    private final String username;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unread;

    EMConversation(String username) {
        this.username = username;
    }

    public String getUserName() {
        return username;
    }

    /** Adds the message once; a received one counts as unread. */
    public synchronized void addMessage(EMMessage message) {
        if (messages.contains(message)) {
            return;
        }
        messages.add(message);
        if (message.direct == EMMessage.Direct.RECEIVE) {
            unread++;
        }
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized List<EMMessage> getAllMessages() {
        return messages;
    }

    public synchronized int getAllMsgCount() {
        return messages.size();
    }

    /** Every message is held in memory already, so there is nothing older to load. */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        return new ArrayList<EMMessage>();
    }

    public synchronized int getUnreadMsgCount() {
        return unread;
    }

    public synchronized void markAllMessagesAsRead() {
        unread = 0;
    }
}
