package com.rendavan.activity.login;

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
 * 用户协议
 */
@SuppressLint("SetJavaScriptEnabled")
public class AccountAgreementWebActivity extends Activity implements View.OnClickListener {

	private String mPageName = "AccountAgreementWebActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_agreement_web_layout);

		((TextView) findViewById(R.id.rendavan_header_name)).setText("用户协议");
		findViewById(R.id.back).setOnClickListener(this);

		WebView webView = (WebView) findViewById(R.id.web_view);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(OkHttpClientService.serverUrl("http://app.example/am-v30/api/goGetAgreement"));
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
