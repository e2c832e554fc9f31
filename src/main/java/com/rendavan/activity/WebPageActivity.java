/*
 * Base screen for a fixed title bar above one server page shown in a WebView. Each subclass passes
 * a title and a page name to the constructor. onCreate puts the title in the header, wires the
 * back button and loads the page. onResume and onPause report page start and end to MobclickAgent
 * and TCAgent under the runtime class's simple name, so each subclass is counted as its own page.
 */
package com.rendavan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rendavan.http.OkHttpClientService;
import com.rendavan.home.activity.R;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * 服务器上的说明页：标题栏加一个WebView
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class WebPageActivity extends Activity implements View.OnClickListener {

	/**
	 * Evaluated per instance, so for AccountAgreementWebActivity this holds that subclass's name,
	 * not WebPageActivity.
	 */
	private final String mPageName = getClass().getSimpleName();
	private final String mTitle;
	private final String mPage;

	protected WebPageActivity(String title, String page) {
		mTitle = title;
		mPage = page;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page_layout);

		((TextView) findViewById(R.id.rendavan_header_name)).setText(mTitle);
		findViewById(R.id.back).setOnClickListener(this);

		WebView webView = (WebView) findViewById(R.id.web_view);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every opening fetch the page from the network, so edits on the
		// server show at once.
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an outside browser.
		webView.setWebViewClient(new WebViewClient());
		// The page name is appended to a fixed base path, and the result goes through
		// OkHttpClientService.serverUrl before loading.
		webView.loadUrl(OkHttpClientService.serverUrl("http://app.example/am-v30/api/" + mPage));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			onBackPressed();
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
