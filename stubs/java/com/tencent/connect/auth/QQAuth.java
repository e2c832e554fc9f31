// Stand-in for the QQ SDK: session holder; all instances of one app id share the session a login made.
package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QQAuth {
    private static final Map<String, QQToken> SESSIONS = new HashMap<String, QQToken>();

    private final QQToken mToken;

    private QQAuth(QQToken token) {
        mToken = token;
    }

    public static synchronized QQAuth createInstance(String appId, Context context) {
        QQToken token = SESSIONS.get(appId);
        if (token == null) {
            token = new QQToken();
            SESSIONS.put(appId, token);
        }
        return new QQAuth(token);
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }

    public void logout(Context context) {
        mToken.setAccessToken(null, null);
        mToken.setOpenId(null);
    }
}
