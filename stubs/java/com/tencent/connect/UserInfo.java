// Stand-in for the QQ SDK: profile of the signed-in test QQ account.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (!mToken.isSessionValid()) {
            Tencent.complete(listener, new UiError(100030, "not signed in", null));
            return;
        }
        // The profile is built locally from the open id, where the QQ SDK fetches it from QQ's
        // servers.
        String openId = mToken.getOpenId();
        JSONObject info = new JSONObject();
        try {
            info.put("ret", 0);
            info.put("nickname", "QQ用户" + openId.substring(openId.length() - 4));
            info.put("figureurl_qq_2", "");
            info.put("gender", "男");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Tencent.complete(listener, info);
    }
}
