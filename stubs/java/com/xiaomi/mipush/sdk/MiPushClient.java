// Stand-in for the MiPush SDK: register and alias commands succeed locally; results and messages
// reach the app's PushMessageReceiver as broadcasts.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String EXTRA_PAYLOAD = "mipush_payload";

    private static String sAlias;

    public static void registerPush(Context context, String appId, String appKey) {
        // The app id and key are ignored and a random registration id is made locally, where
        // MiPush registers with its server.
        String regId = UUID.randomUUID().toString().replace("-", "");
        send(context, ACTION_RECEIVE_MESSAGE, command("register", regId));
    }

    public static void setAlias(Context context, String alias, String category) {
        sAlias = alias;
        send(context, ACTION_RECEIVE_MESSAGE, command("set-alias", alias));
    }

    public static void unsetAlias(Context context, String alias, String category) {
        if (alias != null && alias.equals(sAlias)) {
            sAlias = null;
        }
        send(context, ACTION_RECEIVE_MESSAGE, command("unset-alias", alias));
    }

    /** The alias the device is known by now, or null. */
    public static String getAlias() {
        return sAlias;
    }

    /**
     * Delivers a message as the push service would: arrived messages as MESSAGE_ARRIVED, the
     * others as RECEIVE_MESSAGE (pass-through when getPassThrough() is 1, else a clicked notification).
     */
    public static void deliver(Context context, MiPushMessage message) {
        send(context, message.isArrivedMessage() ? ACTION_MESSAGE_ARRIVED : ACTION_RECEIVE_MESSAGE, message);
    }

    private static MiPushCommandMessage command(String name, String argument) {
        return new MiPushCommandMessage(name, Collections.singletonList(argument), 0);
    }

    private static void send(Context context, String action, Serializable payload) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_PAYLOAD, payload);
        context.sendBroadcast(intent);
    }
}
