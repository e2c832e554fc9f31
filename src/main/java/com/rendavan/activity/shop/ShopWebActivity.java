/*
 * Shop page in a WebView. onCreate loads the url extra with the user's token appended and exposes
 * a ShopJsMethod object to page scripts under the name rendavan. When that object's login flow
 * comes back to onActivityResult with ShopJsMethod.LOGIN_ACTIVTIY and RESULT_OK, the page's
 * isAppLogin function is called with the js_login value. Back leaves the activity rather than
 * stepping through the page history.
 */
package com.rendavan.activity.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rendavan.activity.shop.js.ShopJsMethod;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.util.MethodUtil;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * 商城页面
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class ShopWebActivity extends Activity implements View.OnClickListener {

	private String mPageName = "ShopWebActivity";
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_web_layout);

		((TextView) findViewById(R.id.rendavan_header_name)).setText("聚叶城");
		findViewById(R.id.back).setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.web_view);
		WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new WebViewClient());
		// Page scripts reach this object as window.rendavan, so the name must match what the page
		// calls.
		mWebView.addJavascriptInterface(new ShopJsMethod(this), "rendavan");

		String url = getIntent().getStringExtra("url");
		String token = "";
		if (MethodUtil.user != null) {
			token = MethodUtil.user.getToken();
		}
		// A url that already contains token= is left unchanged; otherwise "?" or "&" is chosen by
		// whether a query exists, so "list?x=1" becomes "list?x=1&token=T". With no logged-in user
		// the token is empty.
		if (!url.contains("token=")) {
			url = url + (url.contains("?") ? "&" : "?") + "token=" + token;
		}
		mWebView.loadUrl(OkHttpClientService.serverUrl(url));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode && requestCode == ShopJsMethod.LOGIN_ACTIVTIY) {
			// 2 is used when no data or no js_login extra comes back.
			int type = 2;
			if (data != null) {
				type = data.getIntExtra("js_login", 2);
			}
			// Runs a script function in the current page, so the page must define isAppLogin.
			mWebView.loadUrl("javascript:isAppLogin(" + type + ")");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, mPageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}
}
