/*
 * Settings screen offering logout, password change, feedback, a version check, an about page and a
 * store rating link. onCreate reads the version name, then initView finds the views and builds the
 * shared toast before initOnClickListener attaches listeners to those views. A single onClick
 * serves both the screen rows and the yes/cancel buttons of the logout dialog built by
 * creatDialog. The yes button runs mBackRun, which posts a logout request and, only on a
 * successful reply, clears the session in chat, push, analytics, stored preferences and QQ before
 * finishing. updateAppRun sends mVersion to the server and opens UpdateAppDialog when a download
 * URL comes back.
 */
package com.rendavan.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rendavan.activity.brooderbox.UpdateAppDialog;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.squareup.okhttp.Request;
import com.tencent.connect.auth.QQAuth;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Set;

public class SettingActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private View maskLayout;
	private QQAuth mQQAuth;
	private View feedback;
	private TextView out;
	private View updatePassword;
	private TextView mVersionName;
	private String mVersion;
	private Toast t;
	private TextView tv;
	/**
	 * Set by creatDialog. The yes and cancel cases in onClick can only fire from this dialog's
	 * view, so dlg is already assigned when they dismiss it.
	 */
	private AlertDialog dlg;
	private Switch mMessageSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		mContext = this;
		// Read once here and used by updateAppRun in the version request path.
		mVersion = getVersion(this);
		((TextView) findViewById(R.id.rendavan_header_name)).setText("设置");
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
		initView();
		initOnClickListener();
	}
	
	private void initOnClickListener() {
		out.setOnClickListener(this);
		feedback.setOnClickListener(this);
		updatePassword.setOnClickListener(this);
		mMessageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		findViewById(R.id.about_rendavan).setOnClickListener(this);
		findViewById(R.id.update_version).setOnClickListener(this);
		findViewById(R.id.go_score).setOnClickListener(this);
	}

	private void initView() {
		out = (TextView) findViewById(R.id.out_account);
		feedback = findViewById(R.id.feedback);
		updatePassword = findViewById(R.id.update_password);
		mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", this);
		maskLayout = findViewById(R.id.mask_layout);
		mVersionName = (TextView) findViewById(R.id.version_name);
		mVersionName.setText(getVersion(this));
		t = MethodUtil.getToast(this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		mMessageSwitch=(Switch) findViewById(R.id.message_prompt);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The paired page start and end calls in onResume and onPause use the same page name,
		// "setting", so each visible period is bracketed.
		TCAgent.onPageStart(this, "setting");
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "setting");
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// The yes and cancel ids belong to the out_dialog layout, whose buttons register this
		// activity as their click listener in creatDialog.
		case R.id.yes:
			dlg.dismiss();
			mBackRun.run();
			break;
		case R.id.back:
			onBackPressed();
			break;
		case R.id.cancel:
			dlg.dismiss();
			break;
		case R.id.update_password:
			// The freeze check runs only when a user is logged in. Without a user, the password
			// screen opens directly.
			if(MethodUtil.user != null){
				if(MethodUtil.isFreeze()){
					MethodUtil.showFreezeToast(tv, t, this);
					return;
				}
			}
			intent = new Intent(this, UpdatePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.feedback:
			if(MethodUtil.user != null){
				if(MethodUtil.isFreeze()){
					MethodUtil.showFreezeToast(tv, t, this);
					return;
				}
			}
			intent = new Intent(this, FeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.update_version:
			updateAppRun.run();
			break;
		case R.id.about_rendavan:
			intent = new Intent(this, AboutRendavanWebActivity.class);
			startActivity(intent);
			break;
		case R.id.go_score:
			// The market: URI asks a store app to show this package's own page.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			intent = new Intent(Intent.ACTION_VIEW,uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.out_account:
			creatDialog();
			break;
		default:
			break;
		}
	}

	private Runnable mBackRun = new Runnable() {

		@Override
		public void run() {
			// This is the logout request, which sends an empty body with the token in the path.
			// When no user is set, the path ends at the slash.
			OkHttpClientService.postJson("http://api.service.example/am-v30/api/Logout/"+(MethodUtil.user == null ? "" : MethodUtil.user.getToken()), "",
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject response) {

							// When the reply is missing or unsuccessful nothing is changed; the
							// session stays and the screen stays open.
							if (response == null || response.getResponse() == null || !response.getResponse().isSuccess()) {

							} else {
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
								MobclickAgent.onProfileSignOff();
								// MiPush reads MethodUtil.user's token here, so this call must
								// stay before the next line sets user to null, or it would throw a
								// NullPointerException.
								MiPushClient.unsetAlias(mContext, MethodUtil.user.getToken(), null);
								MethodUtil.user = null;
								MethodUtil.status = 1;
								// The token and user id live in two separate preference files.
								// Each is removed with a synchronous commit, so the next launch
								// finds no stored login.
								SharedPreferences userSPF = getSharedPreferences("loginToken", Context.MODE_PRIVATE);
								SharedPreferences userSPF1 = getSharedPreferences("loginId", Context.MODE_PRIVATE);
								userSPF.edit().remove("token").commit();
								userSPF1.edit().remove("userId").commit();
								
								TagAliasCallback mAliasCallback = new TagAliasCallback() {
									
									@Override
									public void gotResult(int responseCode, String alias, Set<String> tags) {
										
									}
								};
								
								JPushInterface.setAlias(mContext,"", mAliasCallback);
								// QQ logout is attempted only when mQQAuth reports a valid
								// session.
								if(mQQAuth.isSessionValid())
									mQQAuth.logout(mContext);
								finish();
							}
						}
					});
		}
	};

	private Runnable updateAppRun = new Runnable() {

		@Override
		public void run() {

			OkHttpClientService.getAsyn("http://api.service.example/am-v30/api/GetAPPVersion/1/" + mVersion,
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {
							tv.setText("版本检查失败");
							t.show();
						}

						@Override
						public void onResponse(ResponseObject response) {
							// A missing response, or one with no inner response, is treated the
							// same as an empty URL: the user is told the app is up to date.
							if (response == null || response.getResponse() == null) {
								tv.setText("已是最新版本");
								t.show();
							} else {
								if (TextUtils.isEmpty(response.getResponse().getUrl())) {
									tv.setText("已是最新版本");
									t.show();
								} else {
									Intent intent = new Intent(mContext, UpdateAppDialog.class);
									// UpdateAppDialog receives the server's URL under the extra
									// key "download_url".
									intent.putExtra("download_url", response.getResponse().getUrl());
									startActivity(intent);
								}

							}
						}
					});
		}
	};

	private void creatDialog() {
		// setContentView is called after show(), since AlertDialog installs its own layout when
		// first shown and would replace a view set earlier.
		dlg = new AlertDialog.Builder(this, R.style.hintdialog).create();
		dlg.show();
		// With cancelling turned off, back presses and outside touches leave the dialog open; only
		// the yes or cancel button closes it.
		dlg.setCancelable(false);
		View view = LayoutInflater.from(this).inflate(R.layout.out_dialog, null);
		view.findViewById(R.id.yes).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		dlg.setContentView(view);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	/**
	 * 获取应用版本名称
	 * 
	 * @return 当前应用的版本名称
	 */
	public static String getVersion(Context context) {
		// Any failure, such as PackageManager.NameNotFoundException, returns the
		// can_not_find_version_name string resource instead of throwing.
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info;
			info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;

		} catch (Exception e) {
			e.printStackTrace();
			return context.getString(R.string.can_not_find_version_name);
		}
	}

}
