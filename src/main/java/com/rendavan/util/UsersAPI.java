/*
 * Wraps the Weibo users/show endpoint: show builds parameters from the app key and uid, then sends
 * a GET through the base class, which adds the access token.
 */
package com.rendavan.util;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博用户接口
 */
public class UsersAPI extends AbsOpenAPI {
	private static final String SHOW_URL = API_SERVER + "/users/show.json";

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		super(context, appKey, accessToken);
	}

	/**
	 * 根据用户ID获取用户信息
	 */
	public void show(String uid, RequestListener listener) {
		WeiboParameters params = new WeiboParameters(mAppKey);
		params.put("uid", uid);
		requestAsync(SHOW_URL, params, "GET", listener);
	}
}
