/*
 * Guide screen for a first install. The start button only finishes it, and page timing goes to two
 * analytics agents in onResume and onPause.
 */
package com.rendavan.home.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * 首次安装的引导页
 */
public class SecondLayoutIntro extends Activity implements View.OnClickListener {

	/**
	 * The same page name goes to both agents, so start and end events pair up.
	 */
	private String mPageName = "SecondLayoutIntro";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.second_layout_intro);
		findViewById(R.id.intro_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.intro_start) {
			finish();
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
		// End calls mirror the start calls in onResume, so each visit is closed.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}
}
