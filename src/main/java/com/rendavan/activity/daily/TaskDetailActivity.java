/*
 * Shows one vote task as a web page inside a WebView and adds native controls around it for
 * collecting, sharing, contributing and commenting. onCreate reads the task id, page URL and
 * collected flag from the intent extras. It loads the page and exposes this activity to the page's
 * JavaScript as "vote". The page can then call back into it to open login, comment, contribute,
 * image pager and author screens. The collected flag hasCollected is shared state: the toggle
 * request, the detail refresh in onStart and the result returned to the caller on back all read or
 * write it. Child screens report back through onActivityResult, which reloads the page or rebuilds
 * its URL with fresh credentials.
 */
package com.rendavan.activity.daily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.CommentActivity;
import com.rendavan.activity.brooderbox.ImagePagerActivity;
import com.rendavan.activity.brooderbox.UpgradeDialog;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.entity.ContributeEntity;
import com.rendavan.entity.SigninStatus;
import com.rendavan.entity.TaskEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.third.ShareObject;
import com.rendavan.third.qq.QQBaseFunction;
import com.rendavan.third.weibo.WeiboBaseFunction;
import com.rendavan.third.wx.WXBaseFunction;
import com.rendavan.util.MethodUtil;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;

@SuppressLint({ "NewApi", "JavascriptInterface" })
public class TaskDetailActivity extends Activity implements View.OnClickListener {

	// taskMenu is the slide-down menu opened from the header button, and maskLayout1 is the dim
	// layer tapped to close it. maskLayout dims the screen while the share popup or contribute
	// dialog is up.
	private View taskMenu, maskLayout, maskLayout1;

	private PopupWindow popWindow;
	private TextView toastText;

	// hasCollected is 0 or 1, and the collect request sends hasCollected + 1. type 1 hides the
	// contribute entry. position is never changed here, only handed back in the result.
	private int hasCollected, id, type, position;
	// CONTRIBUTE_CODE_RESULT and REFRESH are the request codes that onActivityResult switches on.
	private final int CONTRIBUTE_CODE_RESULT = 6, REFRESH = 5, TASK_VOTE = 1;
	private String url = "", title, imgUrl, mPageName = "TaskDetailActivity";
	// Both start empty and get a leading "/" once a user exists, so appending them adds whole path
	// segments, or nothing for a guest.
	private String token = "", mac = "";
	private Toast mToast;
	private TaskEntity task;
	private ImageView collectionImg;
	private TextView collectionText;
	private Context mContext;
	private WebView webView;
	private LayoutInflater layoutInflater;
	private View contributionLin, contributionView;
	private AlertDialog dlg;
	private ShareObject mShareObject;
	// mShareBitmaps and mShareNames are parallel arrays indexed by the SHARE_* and COPY_LINK
	// constants, so all three must keep the same order.
	private int[] mShareBitmaps = { R.drawable.share_wb, R.drawable.share_chat, R.drawable.share_person, R.drawable.share_qq,
			R.drawable.share_zone, R.drawable.copy_link };
	private String[] mShareNames = { "微博", "微信好友", "朋友圈", "QQ", "QQ空间", "复制链接" };
	private final int SHARE_WB = 0, SHARE_CHAT = 1, SHARE_PERSON = 2, SHARE_QQ = 3, SHARE_ZONE = 4, COPY_LINK = 5;
	// addVoteIntegral sets integralType and json just before mIntegralSaveRun reads them.
	private int integralType;
	private String json;
	private String shareUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The init calls must stay in this order: data first, because initView loads the URL built
		// there, and views before initViewStatus touches them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_detail_web_layout);
		layoutInflater = LayoutInflater.from(this);
		mContext = this;
		initTaskDetailData();
		initView();
		initOnClick();
		initViewStatus();
		initShareObject();
	}

	// If the intent has no extras, id stays 0 and url stays empty. shareUrl is still built, then
	// from id 0.
	private void initTaskDetailData() {
		// The device code is added only when a user is logged in, so a guest's page URL carries
		// neither segment.
		if (MethodUtil.user != null) {
			token = "/" + MethodUtil.user.getToken();
			mac = "/" + MethodUtil.getOnlyCode(mContext);
		}
		if (getIntent().getExtras() != null) {
			id = getIntent().getExtras().getInt("id");
			// The id is appended straight to the "url" extra, so that extra must end where the id
			// belongs, for example ".../detail/" plus 42 gives ".../detail/42".
			url = getIntent().getExtras().getString("url") + id;
			title = getIntent().getExtras().getString("title");
			imgUrl = getIntent().getExtras().getString("img");
			hasCollected = getIntent().getExtras().getInt("hasCollected");
			type = getIntent().getExtras().getInt("type");
			position = getIntent().getExtras().getInt("position");
		}
		shareUrl = "http://app.example/am-v30/api/shareVoteInfo/" + id;
	}

	@SuppressLint("NewApi")
	private void initView() {
		((TextView) findViewById(R.id.rendavan_header_name)).setText("任务详情");
		ImageView function = (ImageView) findViewById(R.id.function_img);
		function.setBackgroundResource(R.drawable.post_detail_menu);
		function.setVisibility(View.VISIBLE);
		mToast = MethodUtil.getToast(this);
		// The toast and its text view are reused for every message in this screen, so each caller
		// sets the text before calling show().
		toastText = (TextView) mToast.getView().findViewById(R.id.toast_text);
		taskMenu = findViewById(R.id.task_menu);
		contributionLin = findViewById(R.id.contribution_line);
		contributionView = findViewById(R.id.task_contribution);
		collectionImg = (ImageView) findViewById(R.id.collection_img);
		collectionText = (TextView) findViewById(R.id.collection_text);
		webView = (WebView) findViewById(R.id.task_web);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load and reload fetch fresh vote counts and comments instead
		// of a cached copy.
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		setting.setDisplayZoomControls(false);// 不展示缩放工具
		// Below KitKat, image loading starts off so the text renders first. onPageFinished turns
		// it back on after the first load.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLoadsImagesAutomatically(true);
		} else {
			webView.getSettings().setLoadsImagesAutomatically(false);
		}
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A page off the task page's own host gets no "vote" bridge: it opens in the browser.
				if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(OkHttpClientService.serverUrl(TaskDetailActivity.this.url)).getHost())) {
					// Returning false lets the WebView load same-host links itself, where the
					// "vote" bridge stays available.
					return false;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// This runs only once on older devices; after the first page the setting is
				// already true.
				if (!webView.getSettings().getLoadsImagesAutomatically()) {
					webView.getSettings().setLoadsImagesAutomatically(true);
				}
			}
		});
		// Every @JavascriptInterface method below becomes callable from the page as
		// vote.methodName(...), and the calls run off the UI thread.
		webView.addJavascriptInterface(this, "vote");
		// For a URL whose path starts with the API prefix, the device code and token follow the
		// id. For example, with mac "/m1" and token "/t9", ".../api/X/42" becomes
		// ".../api/X/42/m1/t9".
		webView.loadUrl(OkHttpClientService.serverUrl(isApiHost(url) ? url + mac + token : url));
		maskLayout = findViewById(R.id.mask_layout);
		maskLayout1 = findViewById(R.id.mask_layout1);
	}

	// Despite its name, it checks only the path prefix, never the host. A URL with no path returns
	// false.
	private boolean isApiHost(String pageUrl) {
		String path = Uri.parse(pageUrl).getPath();
		return path != null && path.startsWith("/am-v30/api/");
	}

	// The popup's cancel button is registered in initPopWindow, because that view exists only
	// after the popup is inflated.
	private void initOnClick() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.task_collection).setOnClickListener(this);
		findViewById(R.id.task_share).setOnClickListener(this);
		contributionView.setOnClickListener(this);
		maskLayout1.setOnClickListener(this);
		findViewById(R.id.function_layout).setOnClickListener(this);
	}

	private void initViewStatus() {
		// type 1 hides both the contribute divider and its button. Any other value shows them.
		if (type == 1) {

			contributionLin.setVisibility(View.GONE);
			contributionView.setVisibility(View.GONE);
		} else {

			contributionLin.setVisibility(View.VISIBLE);
			contributionView.setVisibility(View.VISIBLE);
		}
		if (hasCollected == 1) {
			collectionImg.setImageResource(R.drawable.ic_collection_on);
			collectionText.setText("取消收藏");
		} else {
			collectionImg.setImageResource(R.drawable.ic_collection_off);
			collectionText.setText("收藏");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each start call here pairs with an end call in onPause under the same page name, so the
		// time spent on this screen is counted between them.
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
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.back:

			// The caller receives its list position and the current collected flag under
			// "hasacted", including a change made on this screen.
			Intent intent = new Intent();
			intent.putExtra("position", position);
			intent.putExtra("hasacted", hasCollected);
			this.setResult(Activity.RESULT_OK, intent);
			finish();

			break;
		case R.id.function_layout:
			// The same header button toggles the menu. Opening slides it down from one full height
			// above its place, and closing slides it back up.
			if (taskMenu.getVisibility() == View.GONE) {
				TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				mShowAction.setDuration(500);
				taskMenu.setAnimation(mShowAction);
				taskMenu.setVisibility(View.VISIBLE);
				maskLayout1.setVisibility(View.VISIBLE);
			} else {
				TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
				mHiddenAction.setDuration(500);
				taskMenu.setAnimation(mHiddenAction);
				taskMenu.setVisibility(View.GONE);
				maskLayout1.setVisibility(View.GONE);
			}
			break;

		case R.id.mask_layout1:
			// Tapping the dim layer closes the menu the same way the second header tap does.
			TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
			mHiddenAction.setDuration(500);
			taskMenu.setAnimation(mHiddenAction);
			taskMenu.setVisibility(View.GONE);
			maskLayout1.setVisibility(View.GONE);
			break;
		case R.id.cancleBtn:
			// This id exists only in the share popup, so popWindow has been created whenever this
			// case runs.
			popWindow.dismiss();
			break;
		case R.id.task_collection:

			// A guest gets a prompt toast, a frozen account gets the freeze toast, and only an
			// active user reaches the network toggle. taskCollectedRun relies on that, since it
			// reads the user's token without a null check.
			if (MethodUtil.user == null) {
				toastText.setText(R.string.collection_toast_text);
				mToast.show();
			} else {
				if (MethodUtil.user != null && MethodUtil.isFreeze()) {
					MethodUtil.showFreezeToast(toastText, mToast, mContext);
				} else {
					taskCollectedRun.run();
				}
			}
			break;

		case R.id.task_share:
			// The mask is shown before the popup opens and hidden again by the popup's dismiss
			// listener.
			maskLayout.setVisibility(View.VISIBLE);
			initPopWindow(); // 征集投票页弹窗设计
			break;

		case R.id.task_contribution:// 投稿

			contribute();
			break;
		default:
			break;
		}
	}

	private void initPopWindow() {

		// The popup anchors to the first child of the content frame, which is this activity's own
		// layout root.
		View parent = ((ViewGroup) TaskDetailActivity.this.findViewById(android.R.id.content)).getChildAt(0);
		View view = layoutInflater.inflate(R.layout.pop_share, null);

		WindowManager manager = getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;

		int padding = (int) getResources().getDimension(R.dimen.post_card_padding);
		// The division is done in int before BigDecimal, so the fraction is already gone and the
		// rounding keeps the whole number. For example, width 1080 and padding 30 give (1080 - 60)
		// / 5 = 204.
		BigDecimal b = new BigDecimal((width - padding * 2) / 5);
		double length = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

		LinearLayout shareLayout = (LinearLayout) view.findViewById(R.id.share_layout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) length, LinearLayout.LayoutParams.MATCH_PARENT);
		// The popup and its cells are rebuilt every time the share button is pressed.
		for (int i = 0; i < mShareBitmaps.length; i++) {
			View shareView = LayoutInflater.from(TaskDetailActivity.this).inflate(R.layout.share_child_layout, null);
			shareView.setLayoutParams(params);
			ImageView shareImg = (ImageView) shareView.findViewById(R.id.share_img);
			TextView shareName = (TextView) shareView.findViewById(R.id.share_name);
			// The loop index is copied into a final local so each click listener keeps its own
			// slot.
			final int index = i;
			shareView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (index) {
					case SHARE_WB:
						WeiboBaseFunction.WBShare(mContext, mShareObject);
						popWindow.dismiss();
						break;
					case SHARE_CHAT:
						// The chat and timeline entries call the same WX helper and differ only in
						// the last argument, 0 or 1. The two QQ entries below differ the same way,
						// with 3 and 4.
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

						ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// The copied link is shareUrl, the share page built from id, not the URL
						// loaded in the WebView.
						ClipData clip = ClipData.newPlainText("uri", shareUrl);
						cbm.setPrimaryClip(clip);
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

		TextView cancelBtn = (TextView) view.findViewById(R.id.cancleBtn);
		// The cancel button routes to this activity's onClick, which handles it under the
		// cancleBtn case.
		cancelBtn.setOnClickListener(this);

		// The popup spans the full screen width and takes a fixed height from dimens.
		popWindow = new PopupWindow(view, width, (int) getResources().getDimension(R.dimen.pop_height));
		popWindow.setAnimationStyle(R.style.animPop);
		popWindow.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00ffffff);
		popWindow.setBackgroundDrawable(dw);

		popWindow.setOutsideTouchable(true); // 设置popupwindow外部可点击
		popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// popupWindow消失屏幕变为不透明
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				maskLayout.setVisibility(View.GONE);
			}
		});
	}

	private void createContributeDialog() {

		// show() is called before setContentView because AlertDialog installs its own layout when
		// first shown, which would replace a view set earlier.
		dlg = new AlertDialog.Builder(this, R.style.updialog).create();
		dlg.show();
		dlg.setCancelable(true);

		View view = LayoutInflater.from(this).inflate(R.layout.contribute_share_pop_layout, null);
		view.findViewById(R.id.close).setOnClickListener(this);
		view.findViewById(R.id.share_wb).setOnClickListener(this);
		view.findViewById(R.id.share_chat).setOnClickListener(this);
		view.findViewById(R.id.share_chat_friend).setOnClickListener(this);
		view.findViewById(R.id.share_qq).setOnClickListener(this);
		view.findViewById(R.id.share_zone).setOnClickListener(this);
		view.findViewById(R.id.copy_link).setOnClickListener(this);

		dlg.setContentView(view);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				maskLayout.setVisibility(View.GONE);
			}
		});
		maskLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void initShareObject() {
		// The share data is built once in onCreate from the intent values. Later changes to title
		// or imgUrl from taskDetailRun don't update it.
		mShareObject = new ShareObject();
		mShareObject.setAppName(getResources().getString(R.string.app_name));
		mShareObject.setImageUrl(imgUrl);
		mShareObject.setUrl(shareUrl);
		mShareObject.setContent("@all, 分享我最喜爱的任务给小伙伴们, 希望你们喜欢!");
		mShareObject.setTitle(title);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only the token is refreshed here; mac is set in initTaskDetailData and onActivityResult.
		if (MethodUtil.user != null) {
			token = "/" + MethodUtil.user.getToken();
		}
		// Guests never fetch vote info, because token stays empty until a user has been seen.
		if (!TextUtils.isEmpty(token)) {
			taskDetailRun.run();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@JavascriptInterface
	public void contribute() {

		if (MethodUtil.user == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
			MethodUtil.showFreezeToast(toastText, mToast, mContext);
		} else {
			Intent intent = new Intent(this, ContributeActivity.class);
			intent.putExtra("id", id);
			startActivityForResult(intent, CONTRIBUTE_CODE_RESULT);
		}
	}

	@JavascriptInterface
	public void headerStatus(String index, String json) {
		if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(index)) {
			String s = "{\"result\":" + json + "}";
			Gson gson = new Gson();
			JsonContribute contributes = gson.fromJson(s, JsonContribute.class);
			if (contributes != null) {
				Intent intent = new Intent(TaskDetailActivity.this, ImagePagerActivity.class);
				intent.putExtra("contributes", contributes.getResult());
				// Integer.valueOf throws NumberFormatException for a non-numeric index. The null
				// branch can't be reached, because of the isEmpty check above.
				intent.putExtra("image_index", index != null ? Integer.valueOf(index) - 1 : 0);
				startActivity(intent);
				this.overridePendingTransition(R.anim.img_out, R.anim.img_in);
			}
		}
	}

	@JavascriptInterface
	public void comment(String replyUserId, String replyCommentId) {

		if (MethodUtil.user == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
			MethodUtil.showFreezeToast(toastText, mToast, mContext);
		} else {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("voteId", id);
			intent.putExtra("picPath", imgUrl);
			intent.putExtra("title", title);
			intent.putExtra("replyUserId", TextUtils.isEmpty(replyUserId) ? 0 : Integer.valueOf(replyUserId));
			intent.putExtra("replyCommentId", TextUtils.isEmpty(replyCommentId) ? 0 : Integer.valueOf(replyCommentId));
			startActivityForResult(intent, REFRESH);
		}
	}

	@JavascriptInterface
	public String getFreeze() {
		if (MethodUtil.user != null && MethodUtil.isFreeze()) {
			return "true";
		}
		return "false";
	}

	@JavascriptInterface
	public void addVoteIntegral() {
		integralType = 5;
		json = "{\"request\":{\"integral\" : \"10\"}}";
		if (MethodUtil.experience) {
			mIntegralSaveRun.run();
		}
	}

	@JavascriptInterface
	public void enterLogin() {
		if (MethodUtil.user == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("shop_login", "true");
			startActivityForResult(intent, REFRESH);
		}
	}

	@JavascriptInterface
	public String vote(String num) {
		return MethodUtil.getOnlyCode(mContext);
	}

	@JavascriptInterface
	public void avatar(String authorId) {

		Intent intent = new Intent(this, AuthorDetailActivity.class);
		if (!TextUtils.isEmpty(authorId)) {
			intent.putExtra("userId", Integer.valueOf(authorId));
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored, so cancelling a child screen leaves the page
		// as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REFRESH:
				if (data != null) {
					// A js_login of 2 leaves the page alone. A value of 1 rebuilds the token and
					// device code and loads the full URL again, because reload() would repeat the
					// old URL without them. Any other value, or no data, just reloads.
					int jsLogin = data.getIntExtra("js_login", 0);
					if (jsLogin == 2) {
						break;
					} else if (jsLogin == 1) {
						if (MethodUtil.user != null) {
							token = "/" + MethodUtil.user.getToken();
							mac = "/" + MethodUtil.getOnlyCode(mContext);
						}
						webView.loadUrl(OkHttpClientService.serverUrl(isApiHost(url) ? url + mac + token : url));
						break;
					}
				}
				webView.reload();
				break;
			case CONTRIBUTE_CODE_RESULT:
				webView.reload();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press returns the result; repeated key events are skipped. super
		// still handles the key afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent = new Intent();
			intent.putExtra("position", position);
			intent.putExtra("hasacted", hasCollected);
			this.setResult(Activity.RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// Gson fills result from the "result" key that headerStatus wraps around the page's array.
	private class JsonContribute {

		public ArrayList<ContributeEntity> result;

		public ArrayList<ContributeEntity> getResult() {
			return result;
		}

		public void setResult(ArrayList<ContributeEntity> result) {
			this.result = result;
		}
	}

	private Runnable taskCollectedRun = new Runnable() {

		@Override
		public void run() {

			// The action segment is hasCollected + 1, so it is 1 when not collected and 2 when
			// collected. The user's token ends the path.
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/CollectVote/" + id + "/" + (hasCollected + 1) + "/"
					+ MethodUtil.user.getToken(), new ResultCallback<ResponseObject>() {

				@Override
				public void onError(Request request, Exception e) {

				}

				@Override
				public void onResponse(ResponseObject response) {

					// The flag, icon and label flip only on success. Network errors and
					// unsuccessful responses change nothing and show no toast.
					if (response.getResponse().isSuccess()) {

						if (hasCollected == 0) {
							hasCollected = 1;
							toastText.setText(R.string.collection_success_toast_text);
							collectionImg.setImageResource(R.drawable.ic_collection_on);
							collectionText.setText("取消收藏");
						} else {
							hasCollected = 0;
							toastText.setText(R.string.collection_fail_toast_text);
							collectionImg.setImageResource(R.drawable.ic_collection_off);
							collectionText.setText("收藏");
						}
						mToast.show();
					}
				}
			});
		}
	};

	private Runnable mIntegralSaveRun = new Runnable() {

		@Override
		public void run() {

			// The path carries the user's token and integralType, and json is the POST body.
			OkHttpClientService.postJson("http://app.example/am-v30/api/IntegralSave/" + MethodUtil.user.getToken() + "/" + integralType, json,
					new ResultCallback<ResponseObject<SigninStatus>>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@SuppressWarnings("rawtypes")
						@SuppressLint("NewApi")
						@Override
						public void onResponse(final ResponseObject<SigninStatus> response) {

							// Nothing happens unless the response carries a result with a positive
							// added integral.
							if (response != null && response.getResponse() != null && response.getResponse().getResult() != null) {

								SigninStatus mSigninStatus = response.getResponse().getResult();
								if (mSigninStatus.getAddIntegral() > 0) {

									toastText.setText("EXP +" + mSigninStatus.getAddIntegral());

									// highlight the leading "EXP" in orange
									String text = toastText.getText().toString();
									SpannableStringBuilder spannable = SpannableStringBuilder.valueOf(text);
									ForegroundColorSpan yellowSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.orange));
									// The span covers indexes 0 to 3, the "EXP" prefix of the text
									// set just above.
									spannable.setSpan(yellowSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
									toastText.setText(spannable);

									mToast.show();
									// The upgrade screen opens only when a cached status exists,
									// the total grew and the member level code changed. The new
									// status is then cached, so the next award compares against
									// it.
									if (MethodUtil.user.getSigninStatus() != null
											&& mSigninStatus.getTotalIntegral() > MethodUtil.user.getSigninStatus().getTotalIntegral()
											&& !mSigninStatus.getMemberLevel().getCode().equals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode())) {
										Intent intent = new Intent(mContext, UpgradeDialog.class);
										intent.putExtra("lv", mSigninStatus.getMemberLevel().getName());
										intent.putExtra("code", mSigninStatus.getMemberLevel().getCode());
										mContext.startActivity(intent);
									}
									MethodUtil.user.setSigninStatus(mSigninStatus);
								}
							}
						}
					});
		}
	};

	private Runnable taskDetailRun = new Runnable() {

		@Override
		public void run() {

			// token already begins with "/", so it forms the last path segment after the id.
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/GetVoteInfo/" + id + token,
					new ResultCallback<ResponseObject<TaskEntity>>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject<TaskEntity> response) {

							if (response != null && response.getResponse() != null && response.getResponse().getResult() != null) {

								// The server's values replace the intent's id, title, image and
								// collected flag. The collect button is redrawn to match, so a
								// collect made elsewhere shows here on every onStart.
								task = response.getResponse().getResult();
								id = task.getId();
								title = task.getTitle();
								imgUrl = task.getImage();
								hasCollected = task.getHasCollected();
								if (hasCollected == 1) {
									collectionImg.setImageResource(R.drawable.ic_collection_on);
									collectionText.setText("取消收藏");
								} else {
									collectionImg.setImageResource(R.drawable.ic_collection_off);
									collectionText.setText("收藏");
								}
							}
						}
					});
		}
	};

}
