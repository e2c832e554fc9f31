/*
 * Birthday editor. It seeds a DatePicker from a "yyyy-MM-dd" birthday extra. Save formats the
 * picked date the same way, sends it as content in a local broadcast with action
 * rendavan.save.birthday.action, and closes. The date is delivered only through
 * LocalBroadcastManager, so only receivers registered with it inside this app get it, and no
 * activity result is set.
 */
package com.rendavan.activity.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.rendavan.home.activity.R;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

/**
 * 修改生日：保存时发送 rendavan.save.birthday.action 广播
 */
public class UpdateIndividualActivity extends Activity implements View.OnClickListener {

	private String mPageName = "UpdateIndividualActivity";
	private DatePicker datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_individual_layout);

		((TextView) findViewById(R.id.rendavan_header_name)).setText("修改生日");
		findViewById(R.id.back).setOnClickListener(this);
		TextView functionName = (TextView) findViewById(R.id.function_name);
		functionName.setText("保存");
		findViewById(R.id.function_layout).setOnClickListener(this);

		datePicker = (DatePicker) findViewById(R.id.birthday_picker);
		CharSequence birthday = getIntent().getCharSequenceExtra("birthday");
		// An empty or missing extra keeps the picker at its default date.
		if (!TextUtils.isEmpty(birthday)) {
			String[] date = birthday.toString().split("-");
			// DatePicker months are zero-based, so "1990-05-20" sets year 1990, month 4, day 20.
			datePicker.updateDate(Integer.valueOf(date[0]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[2]));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.function_layout:
			Intent intent = new Intent("rendavan.save.birthday.action");
			// The month is turned back to one-based and each part is zero-padded, so year 2001,
			// month index 0, day 3 gives "2001-01-03"; Locale.US keeps ASCII digits whatever the
			// device language.
			intent.putExtra("content", String.format(Locale.US, "%04d-%02d-%02d",
					datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			finish();
			break;
		default:
			break;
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
