/*
 * Revokes the current Weibo OAuth2 authorization by sending an asynchronous POST to the revoke
 * endpoint through the inherited request helper, with the result delivered to the caller's
 * listener.
 */
package com.rendavan.third.weibo;

import android.content.Context;

import com.rendavan.util.AbsOpenAPI;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class LogoutAPI extends AbsOpenAPI{
	/**
	 * 退出登录接口
	 */
	private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";
	
	/**
	 * The base class keeps the context, app key and token; logout reads the app key back from it.
	 */
	public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		super(context, appKey, accessToken);
	}
	
	public void logout(RequestListener requestListener){
		WeiboParameters params = new WeiboParameters(mAppKey);
		requestAsync(REVOKE_OAUTH_URL, params, "POST", requestListener);
	}
}
