// Stand-in for the QQ SDK: an installed QQ that signs in a test identity and completes every share.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

public class Tencent {
    private static final String EXPIRES_IN = "7776000";

    private final QQAuth mQQAuth;

    private Tencent(QQAuth qqAuth) {
        mQQAuth = qqAuth;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(QQAuth.createInstance(appId, context));
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        // Signs in at once without opening QQ or a login page, as the QQ SDK would; the activity
        // and scope are ignored.
        QQToken token = mQQAuth.getQQToken();
        // each sign-in is another test identity, as WeChat's fresh code is
        token.setOpenId(UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
        token.setAccessToken(UUID.randomUUID().toString().replace("-", ""), EXPIRES_IN);
        JSONObject values = new JSONObject();
        try {
            values.put("ret", 0);
            values.put("openid", token.getOpenId());
            values.put("access_token", token.getAccessToken());
            values.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, values);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        // The share parameters are ignored and every share reports success, where the QQ SDK hands
        // them to QQ.
        JSONObject values = new JSONObject();
        try {
            values.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, values);
    }

    /** Calls the listener on the main thread, as QQ does when it returns to the app. */
    public static void complete(final IUiListener listener, final Object response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response instanceof UiError) {
                    listener.onError((UiError) response);
                } else {
                    listener.onComplete(response);
                }
            }
        });
    }
}
