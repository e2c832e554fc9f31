/*
 * Revokes the user's Weibo OAuth2 authorization by posting to the revoke endpoint through the
 * inherited asynchronous request helper, with parameters built from the inherited app key; the
 * given listener receives the outcome.
 */
package com.rendavan.activity.login;

import android.content.Context;

import com.rendavan.util.AbsOpenAPI;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class LogoutAPI extends AbsOpenAPI
{
    private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";

    public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void logout(RequestListener listener) {
        requestAsync(REVOKE_OAUTH_URL, new WeiboParameters(mAppKey), "POST", listener);
    }
}
