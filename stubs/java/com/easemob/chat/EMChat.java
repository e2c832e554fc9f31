// Stand-in for the Easemob chat SDK: one-time set-up; the context sends the new-message broadcast.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat INSTANCE = new EMChat();

    public static EMChat getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        EMChatManager.getInstance().setContext(context.getApplicationContext());
    }
}
