/*
 * A dialog-style screen whose message depends on the "type" extra: 1 means frozen, 2 means
 * unfrozen, and any other value means logged in elsewhere. Only that last case clears the local
 * session, by logging out of chat, unbinding the push alias, nulling MethodUtil.user and removing
 * the stored token and user id. The OK button finishes the screen. When mType is 0, onDestroy then
 * opens LoginActivity with type 2.
 */
package com.rendavan.activity.brooderbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.rendavan.activity.login.LoginActivity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.JsonObject;
import com.rendavan.util.MethodUtil;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.squareup.okhttp.Request;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 账号状态提示框（冻结、解冻、异地登录）
 */
@SuppressLint("NewApi")
public class LoginHintDialog extends Activity {
	private int mType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_pop_dialog);

		// mType stays 0 when no extras are present, which selects the logged-elsewhere branch.
		if (getIntent() != null && getIntent().getExtras() != null) {
			mType = getIntent().getIntExtra("type", 0);
		}

		TextView hintText = (TextView) findViewById(R.id.hint_text);

		if (mType == 1) {
			hintText.setText("o(≧口≦)o已被萌热娘关进小黑屋，\n时间到了再放你出来！");
		} else if (mType == 2) {
			hintText.setText("账号被解冻啦o(*￣▽￣*)ゞ \n下次不要再犯错咯！");
		} else {
			hintText.setText("你的账号在其他手机上进行登录，\n请确认是否为本人登录，谢谢！");
			backAccount();
		}

		findViewById(R.id.yes).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void backAccount() {
			// The chat logout callbacks do nothing. The steps below run straight away without
			// waiting for the logout result.
			EMChatManager.getInstance().logout(new EMCallBack() {

				@Override
				public void onSuccess() {

				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String message) {

				}
			});

			// The alias is unset before MethodUtil.user is nulled, because it needs the user's
			// token.
			if (MethodUtil.user != null) {
				MiPushClient.unsetAlias(this, MethodUtil.user.getToken(), null);// 解绑推送别名
			}

		MethodUtil.user = null;

		SharedPreferences userSPF = getSharedPreferences("loginToken", MODE_PRIVATE);
		SharedPreferences userSPF1 = getSharedPreferences("loginId", MODE_PRIVATE);
		// commit writes synchronously, removing the token and userId keys from their two separate
		// preference files.
		userSPF.edit().remove("token").commit();
		userSPF1.edit().remove("userId").commit();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only type 0 leads to the login screen. For example, type 3 shows the same
		// logged-elsewhere text and clears the session, but opens nothing when closed.
		if (mType == 0) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("type", 2);
			startActivity(intent);
		}

	}

	/**
	 * Posts an empty body to the logout path using the current token, and nulls MethodUtil.user on
	 * success. It requires a non-null user when run.
	 */
	private Runnable mBackRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.postJson("http://app.example/am-v30/api/"
					+ "Logout/" + MethodUtil.user.getToken(), "",
					new ResultCallback<JsonObject>() {
						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(JsonObject response) {
							MethodUtil.user = null;
						}
					});
		}
	};

}
