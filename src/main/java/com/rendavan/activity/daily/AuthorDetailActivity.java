/*
 * Shows one author's profile and lets a logged-in user follow them. onCreate wires the views and
 * the shared custom toast, reads userId from the intent and runs authorRun. Its asynchronous GET
 * returns a UserEntity, which initAuthor writes into the views. The follow button runs followRun
 * only after onClick has checked that MethodUtil.user is set and the account is not frozen. A
 * successful follow reply shows the server's message and relabels the button; a network error on
 * either request shows the no-network hint.
 */
package com.rendavan.activity.daily;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * 作者详情：头像、昵称、个性签名，关注作者
 */
public class AuthorDetailActivity extends Activity implements View.OnClickListener {

	// 页统计名称
	private String mPageName = "AuthorDetailActivity";

	// 作者id
	private int userId;

	private ImageView authorImg, mVipView;

	private TextView authorSignatureView, authorName;

	// 关注按钮
	private TextView followView;

	/**
	 * One toast is reused for every message; callers set the text on toastText and then call show.
	 */
	private Toast toast;

	private TextView toastText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.author_detail_layout);

		((TextView) findViewById(R.id.rendavan_header_name)).setText("作者详情");
		findViewById(R.id.back).setOnClickListener(this);

		toast = MethodUtil.getToast(this);
		toastText = (TextView) toast.getView().findViewById(R.id.toast_text);

		authorSignatureView = (TextView) findViewById(R.id.author_signature);
		authorImg = (ImageView) findViewById(R.id.author_img);
		mVipView = (ImageView) findViewById(R.id.vip_img);
		authorName = (TextView) findViewById(R.id.author_name);
		followView = (TextView) findViewById(R.id.follow_author);
		followView.setOnClickListener(this);

		// Defaults to 0 when the extra is missing, and the request is still sent with that value.
		userId = getIntent().getIntExtra("userId", 0);

		// run() is called directly rather than posted, so the request starts during onCreate.
		authorRun.run();
	}

	/**
	 * 获取作者信息
	 */
	private Runnable authorRun = new Runnable() {

		@Override public void run() {
			// With no logged-in user the token segment is empty, so the path ends in a slash.
			OkHttpClientService.getAsyn("http://api.example/am-v30/api/GetAuthorInfo/" + userId + "/"
					+ (MethodUtil.user != null ? MethodUtil.user.getToken() : ""), new ResultCallback<ResponseObject<UserEntity>>() {

				@Override public void onError(Request request, Exception e) {
					toastText.setText(R.string.no_network_hint);
					toast.show();
				}

				@Override public void onResponse(ResponseObject<UserEntity> response) {
					// If any level of the reply is missing, the views keep their layout defaults
					// and no message is shown.
					if(response != null && response.getResponse() != null && response.getResponse().getResult() != null) {
						initAuthor(response.getResponse().getResult());
					}
				}
			});
		}
	};

	/**
	 * 关注作者
	 */
	private Runnable followRun = new Runnable() {

		@Override public void run() {
			// Requires MethodUtil.user to be non-null; onClick, the only caller, checks this
			// first.
			OkHttpClientService.getAsyn("http://api.example/am-v30/api/FollowUser_v2/" + userId + "/1/"
					+ MethodUtil.user.getToken(), new ResultCallback<ResponseObject>() {

				@Override public void onError(Request request, Exception e) {
					toastText.setText(R.string.no_network_hint);
					toast.show();
				}

				@Override public void onResponse(ResponseObject response) {
					// Only a successful reply relabels the button; an unsuccessful reply shows
					// nothing.
					if(response != null && response.getResponse() != null && response.getResponse().isSuccess()) {
						toastText.setText(response.getResponse().getMessage());
						toast.show();
						followView.setText("已关注");
					}
				}
			});
		}
	};

	/**
	 * 初始化作者信息
	 */
	private void initAuthor(UserEntity author) {
		// A null signature or avatar leaves whatever the layout already shows.
		if(author.getSignature() != null) {
			authorSignatureView.setText(author.getSignature());
		}

		authorName.setText(author.getNickName());

		if(author.getAvatar() != null) {
			MethodUtil.setImgBitmap(authorImg, author.getAvatar(), R.drawable.user_test);
		}

		// An empty or "0" special mark hides the VIP badge; any other value, for example "1",
		// shows it.
		if(!TextUtils.isEmpty(author.getSpecialMark()) && !"0".equals(author.getSpecialMark())) {
			mVipView.setVisibility(View.VISIBLE);
		} else {
			mVipView.setVisibility(View.GONE);
		}
	}

	@Override public void onClick(View view) {
		if(view.getId() == R.id.back) {
			onBackPressed();
		} else if(view.getId() == R.id.follow_author) {
			// Login is checked before freeze status, so a logged-out user always gets the login
			// hint.
			if(MethodUtil.user == null) {
				toastText.setText("登录后才能关注作者哦");
				toast.show();
			} else if(MethodUtil.isFreeze()) {
				//被異常凍結
				MethodUtil.showFreezeToast(toastText, toast, this);
			} else {
				followRun.run();
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();

		// 页统计
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, mPageName);
	}

	@Override protected void onPause() {
		super.onPause();

		// 页统计
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}
}
