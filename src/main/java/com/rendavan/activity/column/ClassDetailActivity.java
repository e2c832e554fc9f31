/*
 * Shows a class page inside a WebView and connects the page's scripts to native screens. Creation
 * reads the id, url, title and image from the launching intent and builds the page address with
 * the logged-in user's token. It then wires the header menu, the share sheet and the share
 * payload. The page calls the @JavascriptInterface methods through the "rendavan" object to open
 * comments, login, an image pager or an author page, or to show a toast. Login and comment screens
 * both return on request code 5, and that result decides whether the page reloads with a fresh
 * token or is told that a reply finished.
 */
package com.rendavan.activity.column;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.CommentActivity;
import com.rendavan.activity.brooderbox.ImagePagerActivity;
import com.rendavan.activity.daily.AuthorDetailActivity;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.home.activity.R;
import com.rendavan.third.ShareObject;
import com.rendavan.third.qq.QQBaseFunction;
import com.rendavan.third.weibo.WeiboBaseFunction;
import com.rendavan.third.wx.WXBaseFunction;
import com.rendavan.util.MethodUtil;
import com.google.gson.Gson;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;

@SuppressLint({ "NewApi", "JavascriptInterface" })
public class ClassDetailActivity extends Activity implements OnClickListener {

	private WebView webView;
	private Context mContext;
	private LayoutInflater layoutInflater;
	private View maskLayout;
	private PopupWindow popWindow;

	// Class id from the intent; it stays 0 when no extras arrive, so both the page URL and the
	// share URL then end in 0.
	private int id;
	private String title;
	// Either empty or "/" plus the user's token, so it can be appended straight after the id
	// segment of the page URL.
	private String token = "";
	private String url = "";
	private String imgUrl;
	private ShareObject mShareObject;
	private Toast mToast;
	private TextView toastText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_detail_web_layout);

		layoutInflater = LayoutInflater.from(this);
		mContext = this;
		// Order matters: the intent data must be read before initView builds the page URL and
		// before initShareObject copies title, image and shareUrl. initView must also run before
		// initOnClick, which registers a listener on maskLayout1, assigned only in initView.
		initTaskDetailData();
		initView();
		initOnClick();
		initShareObject();
	}

	private View taskMenu;
	private View maskLayout1;

	private void initTaskDetailData() {
		if (MethodUtil.user != null)
			token = "/" + MethodUtil.user.getToken();

		if (getIntent().getExtras() != null) {
			id = getIntent().getExtras().getInt("id");
			// The id is appended as text to the url extra, so a url "class/" with id 12 becomes
			// "class/12".
			url = getIntent().getExtras().getString("url") + id;
			title = getIntent().getExtras().getString("title");
			imgUrl = getIntent().getExtras().getString("img");
		}

		shareUrl = "http://app.example/am-v30/api/shareClassInfo/" + id;
	}

	@SuppressLint("NewApi")
	private void initView() {
		TextView headerName = (TextView) findViewById(R.id.rendavan_header_name);
		headerName.setText("详细内容");

		ImageView header = (ImageView) findViewById(R.id.function_img);
		header.setBackgroundResource(R.drawable.post_detail_menu);
		header.setVisibility(View.VISIBLE);

		mToast = MethodUtil.getToast(ClassDetailActivity.this);
		toastText = (TextView) mToast.getView().findViewById(R.id.toast_text);

		taskMenu = (View) findViewById(R.id.class_menu);

		webView = (WebView) findViewById(R.id.class_web);

		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		setting.setDisplayZoomControls(false);
		// Below KitKat, image loading stays off until onPageFinished turns it on, so text appears
		// before images; from KitKat on, images load from the start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			webView.getSettings().setLoadsImagesAutomatically(true);
		else
			webView.getSettings().setLoadsImagesAutomatically(false);

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!webView.getSettings().getLoadsImagesAutomatically()) {
					webView.getSettings().setLoadsImagesAutomatically(true);
				}
			}
		});
		// Refreshes the token just before loading, so a user who logged in since
		// initTaskDetailData ran gets an authenticated page. Example: url "class/12" with token
		// "abc" loads serverUrl("class/12/abc").
		if (MethodUtil.user != null) {
			token = "/" + MethodUtil.user.getToken();
		}
		// Exposes this activity to page scripts as "rendavan"; every method marked
		// @JavascriptInterface below becomes callable from the page.
		webView.addJavascriptInterface(this, "rendavan");
		webView.loadUrl(OkHttpClientService.serverUrl(url + token));

		maskLayout = findViewById(R.id.mask_layout);
		maskLayout1 = findViewById(R.id.mask_layout1);
	}

	private void initOnClick() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.class_share).setOnClickListener(this);
		maskLayout1.setOnClickListener(this);
		findViewById(R.id.function_layout).setOnClickListener(this);
	}

	// These indexes follow the order of mShareBitmaps and mShareNames, so the three must be
	// changed together.
	private final int SHARE_WB = 0;
	private final int SHARE_CHAT = 1;
	private final int SHARE_PERSON = 2;
	private final int SHARE_QQ = 3;
	private final int SHARE_ZONE = 4;

	private String mPageName = "TaskDetailActivity";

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

	@Override
	public void onClick(View v) {
		TranslateAnimation mShowAction = null;
		TranslateAnimation mHiddenAction = null;
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;

		case R.id.function_layout:
			// Toggles the drop-down menu. Showing slides it from one full height above (-1.0 of
			// its own height) down to its place; hiding runs the reverse, and maskLayout1 shows
			// with the menu so a tap outside closes it.
			if (taskMenu.getVisibility() == View.GONE) {
				mShowAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				mShowAction.setDuration(500);

				taskMenu.setAnimation(mShowAction);
				taskMenu.setVisibility(View.VISIBLE);
				maskLayout1.setVisibility(View.VISIBLE);
			} else {
				mHiddenAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
				mHiddenAction.setDuration(500);

				taskMenu.setAnimation(mHiddenAction);
				taskMenu.setVisibility(View.GONE);
				maskLayout1.setVisibility(View.GONE);
			}
			break;
		// A tap on the mask always closes the menu with the same slide-up animation as the header
		// toggle.
		case R.id.mask_layout1:
			mHiddenAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f);
			mHiddenAction.setDuration(500);

			taskMenu.setAnimation(mHiddenAction);
			taskMenu.setVisibility(View.GONE);
			maskLayout1.setVisibility(View.GONE);
			break;
		case R.id.class_share:
			maskLayout.setVisibility(View.VISIBLE);
			// A fresh popup is built on every share tap; maskLayout is hidden again by the popup's
			// dismiss listener.
			initPopWindow();
			break;
		// The cancel button inside the popup is routed here because initPopWindow registers this
		// activity as its listener.
		case R.id.cancleBtn:
			popWindow.dismiss();
			break;
		default:
			break;
		}
	}

	private String shareUrl;
	private int[] mShareBitmaps = new int[] { R.drawable.share_wb,
			R.drawable.share_chat, R.drawable.share_person, R.drawable.share_qq,
			R.drawable.share_zone, R.drawable.copy_link };
	private String[] mShareNames = new String[] { "微博", "微信好友", "朋友圈", "QQ", "QQ空间",
			"复制链接" };
	// Matches the sixth entry of the icon and name arrays.
	private final int COPY_LINK = 5;

	private void initPopWindow() {

		View parent = ((ViewGroup) findViewById(android.R.id.content))
				.getChildAt(0);
		View view = layoutInflater.inflate(R.layout.pop_share, null);

		WindowManager wm = this.getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;

		final int padding = (int) getResources().getDimension(
				R.dimen.post_card_padding);

		// Each share cell is sized so five fit across the screen minus padding on both sides. The
		// division is done on ints before the BigDecimal is built, so with width 1080 and padding
		// 30 the cell is 1020 / 5 = 204 px, and rounding to two places leaves 204.
		BigDecimal b = new BigDecimal((width - padding * 2) / 5);

		double length = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

		LinearLayout shareLayout = (LinearLayout) view
				.findViewById(R.id.share_layout);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) length, ViewGroup.LayoutParams.MATCH_PARENT);

		for (int i = 0; i < mShareBitmaps.length; i++) {
			View shareView = LayoutInflater.from(this).inflate(
					R.layout.share_child_layout, null);
			shareView.setLayoutParams(params);

			ImageView shareImg = (ImageView) shareView
					.findViewById(R.id.share_img);
			TextView shareName = (TextView) shareView
					.findViewById(R.id.share_name);

			// Copied into a final local so each click listener keeps its own position in the loop.
			final int index = i;
			shareView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					switch (index) {
					case SHARE_WB:
						WeiboBaseFunction.WBShare(mContext, mShareObject);
						popWindow.dismiss();
						break;
					case SHARE_CHAT:
						WXBaseFunction.WXShare(mContext, mShareObject, 0);
						popWindow.dismiss();
						break;
					case SHARE_PERSON:
						WXBaseFunction.WXShare(mContext, mShareObject, 1);
						popWindow.dismiss();
						break;
					case SHARE_QQ:
						QQBaseFunction.QQShare(mContext, mShareObject, 3);
						popWindow.dismiss();
						break;
					case SHARE_ZONE:
						QQBaseFunction.QQShare(mContext, mShareObject, 4);
						popWindow.dismiss();
						break;
					case COPY_LINK:
						// With an empty shareUrl nothing is copied, yet the success toast below is
						// still shown.
						if (!TextUtils.isEmpty(shareUrl)) {
							ClipboardManager cbm = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("uri",
									shareUrl);
							cbm.setPrimaryClip(clip);
						}
						toastText.setText("复制成功");
						mToast.show();
						popWindow.dismiss();
						break;
					}

				}
			});

			shareImg.setImageResource(mShareBitmaps[i]);
			shareName.setText(mShareNames[i]);

			shareLayout.addView(shareView);
		}

		TextView cancleBtn = (TextView) view.findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);

		popWindow = new PopupWindow(view, width, (int) getResources()
				.getDimension(R.dimen.pop_height));
		popWindow.setAnimationStyle(R.style.animPop);
		popWindow.setFocusable(true);
		// A fully transparent background lets outside touches reach the popup so
		// setOutsideTouchable can dismiss it, without drawing any colour behind the sheet.
		ColorDrawable dw = new ColorDrawable(0x00ffffff);
		popWindow.setBackgroundDrawable(dw);
		popWindow.setOutsideTouchable(true);
		popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				maskLayout.setVisibility(View.GONE);
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}


	// The share payload is built once, at creation, from the intent data; later changes to title
	// or shareUrl are not picked up.
	private void initShareObject() {
		mShareObject = new ShareObject();
		mShareObject.setAppName(getResources().getString(R.string.app_name));
		mShareObject.setImageUrl(imgUrl);
		mShareObject.setUrl(shareUrl);
		mShareObject.setContent("@all, 分享我最喜爱的课堂给小伙伴们, 希望你们喜欢!");
		mShareObject.setTitle(title);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Keeps the token current after returning from another screen, but the page is not
		// reloaded here; only onActivityResult reloads it.
		if (MethodUtil.user != null)
			token = "/" + MethodUtil.user.getToken();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@JavascriptInterface
	public void comment(String uId, String commentId) {
		// Both the login and the comment screens start with request code 5, so onActivityResult
		// tells them apart only by the js_login extra.
		if (MethodUtil.user == null) {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.putExtra("shop_login", "true");
			startActivityForResult(loginIntent, 5);
		} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
			MethodUtil.showFreezeToast(toastText, mToast,
					mContext);
		} else {
			final Intent addPostIntent = new Intent(this, CommentActivity.class);
			addPostIntent.putExtra("classId", id);
			addPostIntent.putExtra("picPath", imgUrl);
			addPostIntent.putExtra("title", title);
			// Empty ids become 0, meaning a top-level comment rather than a reply. Any other value
			// must be numeric, or Integer.valueOf throws NumberFormatException.
			addPostIntent.putExtra("replyUserId", TextUtils.isEmpty(uId) ? 0
					: Integer.valueOf(uId));// 回复用户ID
			addPostIntent.putExtra("replyCommentId", TextUtils
					.isEmpty(commentId) ? 0 : Integer.valueOf(commentId));// 回复评论ID
			startActivityForResult(addPostIntent, 5);
		}

	}

	private class JsonImageUrl {
		public ArrayList<ImageUrl> result = new ArrayList<ImageUrl>();
	}

	private class ImageUrl {
		public String url;
	}

	@JavascriptInterface
	public void headerStatus(String index, String str) {
		if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(index)) {
			// The page sends a bare JSON array; wrapping it as {"result": ...} lets Gson fill
			// JsonImageUrl.result. Example: [{"url":"a"},{"url":"b"}] yields the list a, b.
			str = "{\"result\":" + str + "}";
			Gson gson = new Gson();

			JsonImageUrl ju = gson.fromJson(str, JsonImageUrl.class);
			ArrayList<String> actualImageUrls = new ArrayList<String>();

			if (ju != null) {
				for (int i = 0; i < ju.result.size(); i++) {
					ImageUrl u = ju.result.get(i);

					actualImageUrls.add(u.url);
				}
				Intent imageIntnet = new Intent(mContext,
						ImagePagerActivity.class);
				imageIntnet.putExtra("image_urls", actualImageUrls);

				// The page's index counts from 1 and the pager counts from 0, so index "2" opens
				// the second image at position 1.
				imageIntnet.putExtra("image_index", index != null ? Integer
						.valueOf(index) - 1 : 0);
				startActivity(imageIntnet);
				overridePendingTransition(R.anim.img_out, R.anim.img_in);
			}
		}
	}

	@JavascriptInterface
	public String getFreeze() {
		// Returns text rather than a boolean so the page script can compare it with "true" or
		// "false".
		if (MethodUtil.user != null && MethodUtil.isFreeze()) {
			return "true";
		} else {
			return "false";
		}
	}

	@JavascriptInterface
	public void showPrompt(final String str) {
		// Bridge calls arrive off the UI thread, so the toast text is changed and shown on the UI
		// thread. Codes other than 0, 1 and 2 reuse the toast's last text, and an empty or null
		// code shows nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("0".equals(str)) {
					toastText.setText(R.string.great_hint_text);
				} else if ("1".equals(str)) {
					toastText.setText("阿里嘎多");
				} else if ("2".equals(str)) {
					toastText.setText("啊嘞？");
				}
				if (!TextUtils.isEmpty(str)) {
					mToast.show();
				}
			}
		});
	}

	@JavascriptInterface
	public void enterLogin() {
		// Only opens the login screen when no user is logged in; otherwise the call has no effect.
		if (MethodUtil.user == null) {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.putExtra("shop_login", "true");
			startActivityForResult(loginIntent, 5);
		}
	}

	@JavascriptInterface
	public void avatar(String userId) {
		Intent authorIntent = new Intent(this, AuthorDetailActivity.class);
		// An empty userId opens nothing; a non-numeric one makes Integer.valueOf throw.
		if (!TextUtils.isEmpty(userId)) {
			authorIntent.putExtra("userId", Integer.valueOf(userId));
			startActivity(authorIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 同步javascript数据
			case 5:
				// js_login 1 reloads the page with the new token and 2 does nothing. Any other
				// value, including 0 when the extra is missing, calls the page's
				// isReplyFinish('1'). The code reads the extra directly, so a RESULT_OK return
				// must include an intent.
				int flag = data.getIntExtra("js_login", 0);
				if (flag != 2) {
					if (flag == 1) {
						if (MethodUtil.user != null) {
							token = "/" + MethodUtil.user.getToken();
						}
						webView.loadUrl(OkHttpClientService.serverUrl(url + token));
					} else {
						webView.loadUrl("javascript:isReplyFinish('1')");
					}
				}
				break;
			}
		}
	}
}
