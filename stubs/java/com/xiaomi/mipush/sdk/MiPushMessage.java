// Stand-in for the MiPush SDK: a push message as the push service hands it to the app's receiver.
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private String content;
    /**
     * Nothing in this stub sets topic or userAccount, so they stay null, whereas the SDK class
     * fills them from the pushed message.
     */
    private String topic;
    private String alias;
    private String userAccount;
    private int passThrough;
    private boolean arrivedMessage;
    private final HashMap<String, String> extra = new HashMap<String, String>();

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getUserAccount() {
        return userAccount;
    }

    /** 1: a pass-through message; 0: a notification (delivered as clicked, or as arrived). */
    public int getPassThrough() {
        return passThrough;
    }

    public void setPassThrough(int passThrough) {
        this.passThrough = passThrough;
    }

    public boolean isArrivedMessage() {
        return arrivedMessage;
    }

    public void setArrivedMessage(boolean arrivedMessage) {
        this.arrivedMessage = arrivedMessage;
    }

    /** The message's key-value extras; a sender fills them through this map. */
    public Map<String, String> getExtra() {
        return extra;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putString("topic", topic);
        bundle.putString("alias", alias);
        bundle.putString("user_account", userAccount);
        bundle.putInt("pass_through", passThrough);
        bundle.putSerializable("extra", extra);
        return bundle;
    }
}
