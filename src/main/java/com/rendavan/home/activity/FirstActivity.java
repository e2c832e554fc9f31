/*
 * Launch activity that starts RendaVanHomeActivity and finishes itself, so Back from home does not
 * return here.
 */
package com.rendavan.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：打开首页后关闭
 */
public class FirstActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, RendaVanHomeActivity.class);
		startActivity(intent);
		finish();
	}
}
