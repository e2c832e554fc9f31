// Stand-in for the Weibo SDK: an installed Weibo app that signs in a test identity at once.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {
    /**
     * Both arguments are ignored here, unlike the Weibo SDK, which uses them to start the sign-in.
     */
    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    /** Completes on the main thread, as Weibo does when it returns to the app. */
    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", "157679999");
        // each sign-in is another test identity, as WeChat's fresh code is
        values.putString("uid", String.valueOf(1000000000L + new Random().nextInt(900000000)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** authorize has already answered, so the activity result carries nothing more. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
