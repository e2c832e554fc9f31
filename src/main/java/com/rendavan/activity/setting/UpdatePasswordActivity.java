/*
 * Password change screen with fields for the old password, the new password and the new password
 * repeated. On confirm, confirmationPassword checks its rules in a fixed order and writes the
 * first failure message into the shared toast text. When every rule passes, both passwords are
 * hashed by MethodUtil.md5, placed in a JSON body in the json field, and sent with PUT by
 * mUpdatePasswordRun. The reply's message is always shown, and the screen closes on success.
 */
package com.rendavan.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.squareup.okhttp.Request;

public class UpdatePasswordActivity extends Activity implements View.OnClickListener {
	private Context mContext;
	private EditText oldPasswordText;
	private EditText passwordText;
	private EditText againPasswordText;
	private TextView update;
	private Toast t;
	private TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password_layout);
		((TextView) findViewById(R.id.rendavan_header_name)).setText("修改密码");
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
		t = MethodUtil.getToast(this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		mContext = this;
		oldPasswordText = (EditText) findViewById(R.id.old_password_edit);
		againPasswordText = (EditText) findViewById(R.id.again_password_edit);
		passwordText = (EditText) findViewById(R.id.password_edit);
		passwordText.setHint("请输入6-18位新密码");
		againPasswordText.setHint("请再输入一次新密码");
		
		update = (TextView) findViewById(R.id.update);
		update.setOnClickListener(this);
		update.setText("确认修改");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;

		case R.id.update:
			if (!confirmationPassword()) {
				// confirmationPassword has already put the failure message into tv, so only show()
				// is needed here.
				t.show();
				break;
			}
			// Only MD5 hashes are sent, never the typed text. The resulting body reads
			// {"request":{"oldMd5Password":"<hash>", "newMd5Password":"<hash>" }  }.
			String oldPassword = "\"oldMd5Password\":\"" + MethodUtil.md5(oldPasswordText.getText().toString()) + "\", ";
			String newPassword = "\"newMd5Password\":\"" + MethodUtil.md5(passwordText.getText().toString()) + "\"";
			json = "{\"request\":{" + oldPassword + newPassword + " }  }";
			mUpdatePasswordRun.run();

			break;

		default:
			break;
		}
	}

	private Runnable mUpdatePasswordRun = new Runnable() {

		@Override
		public void run() {
			OkHttpClientService.putJson(updatePasswordUrl, json, new ResultCallback<ResponseObject>() {

				@Override
				public void onError(Request request, Exception e) {

				}

				@Override
				public void onResponse(ResponseObject response) {
						// The message is set whether or not the change succeeded. On success the
						// activity finishes and the toast is still shown.
						tv.setText(response.getResponse().getMessage());
						if (response.getResponse().isSuccess()) {
							((Activity) mContext).finish();
						}
						t.show();
				}
			});
		}
	};

	private String json = "";

	/**
	 * The else-if chain stops at the first broken rule. For example, a new password "abc" (length
	 * 3) yields the 6-18 message even when the repeat field is empty. Lengths 6 and 18 both pass.
	 */
	private boolean confirmationPassword() {
		boolean result = true;
		if (TextUtils.isEmpty(oldPasswordText.getText().toString())) {
			result = false;
			tv.setText("请输入密码");
		} else if (TextUtils.isEmpty(passwordText.getText().toString())) {
			result = false;
			tv.setText("请输入新密码");
		} else if (passwordText.length() < 6 || passwordText.length() > 18) {
			result = false;
			tv.setText("请输入6-18位新密码");
		} else if (TextUtils.isEmpty(againPasswordText.getText().toString())) {
			result = false;
			tv.setText("请再次输入新密码");
		} else if (!passwordText.getText().toString().equals(againPasswordText.getText().toString())) {
			result = false;
			tv.setText("两次新密码不一致，请重新输入");
		}
		return result;

	}

	/**
	 * This field initializer runs when the activity object is built, before onCreate, so it
	 * captures the token present at that moment, or nothing if no user is set.
	 */
	private String updatePasswordUrl = "http://api.service.example/am-v30/api/UpdatePassword/"+(MethodUtil.user == null ? "" : MethodUtil.user.getToken());

}
