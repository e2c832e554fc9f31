/*
 * Base class for Weibo Open API wrappers. Subclasses build WeiboParameters and call requestAsync,
 * which adds the access token and hands the request to AsyncWeiboRunner; the result comes back
 * through the RequestListener.
 */
package com.rendavan.util;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博开放接口的基类：请求时带上access_token，异步执行
 */
public abstract class AbsOpenAPI {
	protected static final String API_SERVER = "https://api.weibo.com/2";

	protected Context mContext;
	protected String mAppKey;
	protected Oauth2AccessToken mAccessToken;

	public AbsOpenAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		mContext = context;
		mAppKey = appKey;
		mAccessToken = accessToken;
	}

	protected void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
		// With no token the request is still sent, just without access_token.
		if (mAccessToken != null) {
			// This writes into the caller's params object, so a WeiboParameters that is reused
			// still carries the token.
			params.put("access_token", mAccessToken.getToken());
		}
		new AsyncWeiboRunner(mContext).requestAsync(url, params, httpMethod, listener);
	}
}
