// Stand-in for the Easemob chat SDK: a chat message with its text body and string attributes.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    public enum Type {
        TXT
    }

    public enum ChatType {
        Chat, GroupChat
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        CREATE, INPROGRESS, SUCCESS, FAIL
    }

    /** SEND for a message this user wrote, RECEIVE for one delivered to this user. */
    public Direct direct;
    public Status status = Status.CREATE;

    private final Type type;
    private final String msgId;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private ChatType chatType = ChatType.Chat;
    private String from;
    private String to;
    private long msgTime;
    private TextMessageBody body;

    EMMessage(Type type, Direct direct, String msgId) {
        this.type = type;
        this.direct = direct;
        this.msgId = msgId;
        this.msgTime = System.currentTimeMillis();
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND, UUID.randomUUID().toString());
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    /** The copy the recipient receives: same id, text and attributes. */
    EMMessage received() {
        EMMessage copy = new EMMessage(type, Direct.RECEIVE, msgId);
        copy.chatType = chatType;
        copy.from = from;
        copy.to = to;
        copy.msgTime = msgTime;
        copy.body = body;
        copy.status = Status.SUCCESS;
        copy.attributes.putAll(attributes);
        return copy;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public String getStringAttribute(String key) throws EaseMobException {
        if (!attributes.containsKey(key)) {
            throw new EaseMobException("attribute " + key + " not found");
        }
        return attributes.get(key);
    }

    public void addBody(TextMessageBody body) {
        this.body = body;
    }

    public TextMessageBody getBody() {
        return body;
    }

    /** Sets the recipient. */
    public void setReceipt(String to) {
        this.to = to;
    }

    void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getMsgId() {
        return msgId;
    }
}
