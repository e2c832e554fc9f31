// Stand-in for the Easemob chat SDK: a small in-memory chat service. Every user's conversations
// live in this process; a message sent to a user lands in that user's conversation with the sender.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private static final EMChatManager INSTANCE = new EMChatManager();

    /** Ordered broadcast sent for each message the signed-in user receives; extras msgid, from. */
    public static final String NEW_MESSAGE_ACTION = "com.easemob.chat.NEW_MESSAGE";

    private final Map<String, Hashtable<String, EMConversation>> conversations = new HashMap<String, Hashtable<String, EMConversation>>();
    private final Map<String, EMMessage> messages = new HashMap<String, EMMessage>();
    private final List<EMEventListener> eventListeners = new CopyOnWriteArrayList<EMEventListener>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private Context context;
    private String currentUser;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    void setContext(Context context) {
        this.context = context;
    }

    synchronized String getCurrentUser() {
        return currentUser;
    }

    /**
     * The password is never checked and any non-empty name signs in at once, unlike Easemob, whose
     * server checks the credentials.
     */
    public void login(String username, String password, final EMCallBack callback) {
        if (TextUtils.isEmpty(username)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, "invalid user name");
                }
            });
            return;
        }
        synchronized (this) {
            currentUser = username;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
            }
        });
    }

    public void logout(final EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /** Conversations are held in memory, so they are loaded already. */
    public void loadAllConversations() {
    }

    public void registerEventListener(EMEventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void unregisterEventListener(EMEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** The signed-in user's conversation with username, made when there is none yet. */
    public synchronized EMConversation getConversation(String username) {
        return conversationOf(currentUser, username);
    }

    /**
     * The type is ignored and a plain per-user conversation is returned, unlike Easemob, which
     * keeps chat and group conversations apart.
     */
    public EMConversation getConversationByType(String username, EMConversation.EMConversationType type) {
        return getConversation(username);
    }

    public synchronized EMMessage getMessage(String msgId) {
        return messages.get(msgId);
    }

    /** The signed-in user's conversations that hold a message, keyed by the peer's user name. */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        Hashtable<String, EMConversation> result = new Hashtable<String, EMConversation>();
        for (EMConversation conversation : conversationsOf(currentUser).values()) {
            if (conversation.getLastMessage() != null) {
                result.put(conversation.getUserName(), conversation);
            }
        }
        return result;
    }

    /** The peers whose conversation with the signed-in user has unread messages. */
    public synchronized List<String> getConversationsUnread() {
        List<String> result = new ArrayList<String>();
        for (EMConversation conversation : conversationsOf(currentUser).values()) {
            if (conversation.getUnreadMsgCount() > 0) {
                result.add(conversation.getUserName());
            }
        }
        return result;
    }

    /** Sends from the signed-in user to the message's recipient (setReceipt). */
    public void sendMessage(EMMessage message, final EMCallBack callback) {
        final boolean sent;
        synchronized (this) {
            sent = currentUser != null && message.getTo() != null;
            if (sent) {
                message.setFrom(currentUser);
                conversationOf(currentUser, message.getTo()).addMessage(message);
                message.status = EMMessage.Status.SUCCESS;
                deliver(message.received());
            } else {
                message.status = EMMessage.Status.FAIL;
            }
        }
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (sent) {
                        callback.onSuccess();
                    } else {
                        callback.onError(-1, "not signed in or no recipient");
                    }
                }
            });
        }
    }

    /**
     * Delivers a text message from one user to another, as the chat server would. Attributes set on
     * the returned message before the main looper runs reach the listeners too.
     */
    public EMMessage deliverIncoming(String from, String to, String text) {
        EMMessage message = new EMMessage(EMMessage.Type.TXT, EMMessage.Direct.RECEIVE, UUID.randomUUID().toString());
        message.setFrom(from);
        message.setReceipt(to);
        message.addBody(new TextMessageBody(text));
        message.status = EMMessage.Status.SUCCESS;
        synchronized (this) {
            deliver(message);
        }
        return message;
    }

    /** Stores a received message; tells the listeners and the app's receiver when its user is signed in. */
    private void deliver(final EMMessage message) {
        conversationOf(message.getTo(), message.getFrom()).addMessage(message);
        messages.put(message.getMsgId(), message);
        if (!message.getTo().equals(currentUser)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                EMNotifierEvent event = new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message);
                for (EMEventListener listener : eventListeners) {
                    listener.onEvent(event);
                }
                if (context != null) {
                    Intent intent = new Intent(NEW_MESSAGE_ACTION);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("msgid", message.getMsgId());
                    intent.putExtra("from", message.getFrom());
                    context.sendOrderedBroadcast(intent, null);
                }
            }
        });
    }

    private Hashtable<String, EMConversation> conversationsOf(String user) {
        String key = user == null ? "" : user;
        Hashtable<String, EMConversation> table = conversations.get(key);
        if (table == null) {
            table = new Hashtable<String, EMConversation>();
            conversations.put(key, table);
        }
        return table;
    }

    private EMConversation conversationOf(String user, String peer) {
        Hashtable<String, EMConversation> table = conversationsOf(user);
        EMConversation conversation = table.get(peer);
        if (conversation == null) {
            conversation = new EMConversation(peer);
            table.put(peer, conversation);
        }
        return conversation;
    }

    /**
     * Callbacks and events all run on the main looper here, while Easemob calls them on its own
     * background threads.
     */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
