/*
 * Prompt activity for a new version. It reads download_url from the intent; confirming opens that
 * address with an ACTION_VIEW intent and closes the prompt, and cancelling only closes it.
 */
package com.rendavan.activity.brooderbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.rendavan.home.activity.R;

/**
 * 新版本提示，确认后打开下载地址
 */
public class UpdateAppDialog extends Activity implements View.OnClickListener {

	private String mDownloadUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_app_dialog);
		mDownloadUrl = getIntent().getStringExtra("download_url");
		findViewById(R.id.update_yes).setOnClickListener(this);
		findViewById(R.id.update_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_yes:
			// ACTION_VIEW lets the system choose the app that handles the address.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDownloadUrl));
			startActivity(intent);
			finish();
			break;
		case R.id.update_cancel:
			finish();
			break;
		default:
			break;
		}
	}
}
