/*
 * Shows one post by its id: its author, text, images, praise and collection state, and a paged
 * list of comments inside a pull-to-refresh LoadingListView. onStart fetches the post through
 * cardDetailRun and, when no comments are held, the first comment page through loadCommentRun;
 * both callbacks write the shared fields card and comments and then update the views. Praise,
 * collect, report and share act only once card is loaded, and most need a logged-in
 * MethodUtil.user; each sends a further request whose response updates card and the icons. A
 * Handler gets message 2 to end the refresh animation and message 3 once every post image has
 * settled, to scroll to the comments when asked. Leaving through back or the back key returns the
 * praise count, comment count, deletion flag and list position to the caller.
 */
package com.rendavan.activity.brooderbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.daily.AuthorDetailActivity;
import com.rendavan.activity.daily.ThemeActivity;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.adapter.CommentsAdapter;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.CommentEntity;
import com.rendavan.entity.SigninStatus;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.IntegralStatusUtil;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CircularImageView;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.HttpTextView;
import com.rendavan.widget.InputMethodRelativeLayout.OnSizeChangedListener;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.rendavan.widget.largeimage.LargeImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Lint checks are silenced for the whole class: the inflations with a null parent, the
 * SimpleDateFormat built without a locale, and calls to newer APIs.
 */
@SuppressLint({"UseSparseArrays", "InflateParams", "SimpleDateFormat", "NewApi"})
@SuppressWarnings({"unchecked", "rawtypes"})
public class CardDetailActivity extends Activity implements OnClickListener, PulltoRefreshListener, 
OnSizeChangedListener, IWXAPIEventHandler, OnScrollListener{
	// Page key passed to both analytics SDKs in onResume and onPause; start and end must use the
	// same key.
	private String mPageName = "CardDetailActivity";
	private LayoutInflater layoutInflater;
	private TextView postTime;
	private TextView postTheme;
	private CircularImageView userPic;
	private TextView userName;
	private TextView cardTitle;
	private HttpTextView cardContext;
	private LinearLayout cardImgLayout;
	private TextView greatNum;
	private ImageView greatImg;
	private TextView totalText;
	private TextView collectionText;
	private ImageView collectionImg;
	private Context mContext;
	// Null until the first detail response that carries a result; most click handlers check it
	// first, and later responses replace it only when they carry a non-null result.
	private CardDetailEntity card;
	private LoadingListView cardDetailListView;
	private AlertDialog dlg;
	private View maskLayout, maskLayout1;
	// Either empty or "/" followed by the user token, appended as the last path segment so that
	// anonymous requests simply drop it. For example, cardId 42 with token "abc" requests
	// GetTopicInfo/42/abc, and with no user it requests GetTopicInfo/42.
	private String token = "";
	private PopupWindow popWindow;
	private View menulayout;
	// Bounds for resizing downloaded post images: the width is the screen width minus 60 px (1080
	// gives 1020), and the height comes from a dimension resource.
	private int detailImgH = 0, detailImgW = 0;
	// One-based page number sent to the comment request; a full last page is detected by
	// comments.size() == pageSize * pageIndex.
	private int pageIndex = 1;
	private int pageSize = 20;
	private String cardDate;
	private CommentsAdapter adapter;
	// The same list object is handed to the adapter, so edits here show after
	// notifyDataSetChanged. onDestroy sets it to null, which is why late callbacks test it for
	// null.
	private List<CommentEntity> comments = new ArrayList<CommentEntity>();
	// Holding list that loadCommentRun uses to keep whole pages when it rebuilds comments.
	private List<CommentEntity> afterComments = new ArrayList<CommentEntity>();
	private List<UserEntity> users = new ArrayList<UserEntity>();
	private int hasactedPadding;
	private int deleteCard;
	// Chosen in onClick from card.getHasActed() just before hasActed runs, and sent as a path
	// segment of the praise request.
	private int hasType = 1;//1为赞，3取消赞
	// Chosen from card.getHasCollected() before collectionRun runs; the response handler reads it
	// again to decide which icon to show.
	private int type;//1为收藏，2取消收藏
	private View toastView;
	private TextView toastText;
	private Toast t;
	private int imgPaddingTop;
	private HeaderView mHeaderView = null;
	private Scroller mScroller = null;
	// isLoading starts true, so a scroll to the bottom before the first comment response does not
	// trigger onLoadMore, and the first load does not send the stop-refresh message. isLoadMore
	// tells loadCommentRun to append to the list instead of replacing it.
	private boolean isLoading = true, isLoadMore = false;
	private View dataLayout, hintLayout;
	private ImageView hintImg;
	private TextView hintText;
	private View footerView;
	private ImageView footerImgView;
	private TextView footerTextView;
	private View footerHeaderView;
	private AnimationDrawable animation1;
	private View topCardDetailView;
	private int topCommentH;
	private IWeiboShareAPI mWeiboShareAPI = null;
	private IWXAPI wxApi;
	// Static and so shared by every instance: loadView creates or clears it, and onDestroy clears
	// it and sets it to null.
	public static ArrayList<Bitmap> bitmaps;
	// Read from the launching intent; the Weibo request is sent only when this equals
	// SHARE_CLIENT.
	private int mShareType = SHARE_CLIENT;
	private Bitmap mShareBitmap;
	// integral and integralType make up the experience request after a QQ share; reportType is the
	// 1-based reason picked in the report dialog.
	private int integral, integralType, reportType;
	private String url = "http://app.host.example/am-v30/api/goGetTopicInfo/", json;
	// Incremented once per image, whether it loaded or failed; when it reaches the image count,
	// handler message 3 is sent.
	private int loadImgNum;//统计下载照片的个数
	// Draft text and send time are passed to CommentActivity and read back from its result, so an
	// unsent comment survives between visits.
	private String mOldComment;//上次评论
	private long mSendTime;//上次评论时间
	// isComment is set after returning from CommentActivity, and isComment1 comes from the
	// launching intent; each causes one scroll to the comments and is then cleared.
	private boolean isComment, isComment1;
	private Tencent mTencent;
	public static final String KEY_SHARE_TYPE = "key_share_type";
	public static final int SHARE_CLIENT = 1;
	public static final int SHARE_ALL_IN_ONE = 2;
	// The caller's list position, echoed back unchanged in the result intent.
	private int position;
	private int bmSize;
	private String noNetWorkStr;
	private Bitmap noNetWorkBm;
	private ImageView mVipView;
	private TextView mLvText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The header is configured first: the title text, a visible menu icon, and click handling
		// for the menu and back views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_detail_layout);
		ImageView function = (ImageView) findViewById(R.id.function_img);
		function.setBackgroundResource(R.drawable.post_detail_menu);
		function.setVisibility(View.VISIBLE);
		TextView rendavanName = (TextView) findViewById(R.id.rendavan_header_name);
		rendavanName.setText("详细内容");
		findViewById(R.id.function_layout).setOnClickListener(this);
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
		mContext = this;
		// Pixel sizes are read once from dimension resources and reused for image margins and for
		// the scroll offset to the comments.
		hasactedPadding = (int) mContext.getResources().getDimension(R.dimen.detail_hasacted_user_pic_padding);
		imgPaddingTop = (int) mContext.getResources().getDimension(R.dimen.detail_img_padding);
		topCommentH = (int) mContext.getResources().getDimension(R.dimen.top_comment_h);
		DisplayMetrics metric = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		detailImgH = (int) mContext.getResources().getDimension(R.dimen.detail_img_h);
		detailImgW = metric.widthPixels - 60;
		// One Toast instance is reused for every message; initView gives it a custom view, and
		// later code changes only that view's text.
		t = MethodUtil.getToast(this);
		// Without extras, cardId stays 0 and position stays 0.
		if (getIntent().getExtras() != null) {
			cardId = getIntent().getExtras().getInt("cardId");
			cardDate = getIntent().getExtras().getString("cardDate");
			position = getIntent().getExtras().getInt("position");
			isComment1 = getIntent().getExtras().getBoolean("isComment", false);
		}
		bmSize = (int) getResources().getDimension(R.dimen.no_hint_bm_size);
		noNetWorkStr = getResources().getString(R.string.no_network_hint);
		noNetWorkBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_network_hint);
		// The no-network image is scaled once to a bmSize square and reused by every error path.
		noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize, bmSize);
		mShareType = getIntent().getIntExtra(KEY_SHARE_TYPE, SHARE_CLIENT);
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		// Both share SDKs are registered before any share can run; handleIntent passes the
		// launching intent to this activity's onReq and onResp, which do nothing.
		mWeiboShareAPI.registerApp();
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// initData must run before initView, because initView sets the adapter created here on the
		// list.
		initData();
		initView();
	}

	private void initData() {
		// The adapter gets the shared comments list and the post id; setComment(true) switches it
		// into comment mode.
		adapter = new CommentsAdapter(this, comments, cardId);
		adapter.setComment(true);
	}

	private void initView() {
		dataLayout = findViewById(R.id.data_layout);
		hintLayout = findViewById(R.id.hint_layout);
		layoutInflater = LayoutInflater.from(this);
		toastView = layoutInflater.inflate(R.layout.toast_text_layout, null);
		toastText = (TextView)toastView.findViewById(R.id.toast_text);
		// The toast text view is kept so any handler can change the message before calling
		// t.show().
		t.setView(toastView);
		hintLayout.setOnClickListener(this);
		hintImg = (ImageView) findViewById(R.id.hint_img);
		hintText = (TextView) findViewById(R.id.hint_text);
		cardDetailListView = (LoadingListView) findViewById(R.id.card_detail_list);
		cardDetailListView.setDividerHeight(0);
		cardDetailListView.setOnScrollListener(this);
		// The order of the headers fixes the list positions: 0 is the pull-to-refresh HeaderView
		// and 1 is the post view, so position 2 is the first comment, which the scroll code uses.
		initHeaderView(this);
		initFooterView(this);
		topCardDetailView = LayoutInflater.from(this).inflate(R.layout.card_detail_top_layout, null);
		// Header and footer views are added around setAdapter; footerView and loadingView sit
		// after the last comment.
		cardDetailListView.addHeaderView(topCardDetailView);
		cardDetailListView.setAdapter(adapter);
		loadingView = LayoutInflater.from(this).inflate(R.layout.loading_must_layout, null);
		cardDetailListView.addFooterView(loadingView);
		userPic = (CircularImageView) findViewById(R.id.post_user_picture);
		userPic.setOnClickListener(this);
		userName = (TextView) findViewById(R.id.post_user_name);
		collectionImg = (ImageView) findViewById(R.id.collection_img);
		collectionText = (TextView) findViewById(R.id.collection_text);
		findViewById(R.id.collection_layout).setOnClickListener(this);
		cardTitle = (TextView) findViewById(R.id.post_card_title);
		mVipView = (ImageView) findViewById(R.id.vip_img);
		mLvText = (TextView) findViewById(R.id.lv_num_text);
		cardContext = (HttpTextView) findViewById(R.id.post_card_context);
		postTime = (TextView) findViewById(R.id.post_time);
		postTheme = (TextView) findViewById(R.id.post_theme);
		cardImgLayout = (LinearLayout) findViewById(R.id.card_img_layout);
		greatNum = (TextView) findViewById(R.id.great_num);
		totalText = (TextView) findViewById(R.id.comments_total);
		// Counts show "0" until loadView fills in the real numbers.
		greatNum.setText(getResources().getString(R.string.card_detail_great, "0"));
		totalText.setText(getResources().getString(R.string.card_detail_comment_total, "0"));
		greatView = findViewById(R.id.great_view);
		greatView.setOnClickListener(this);
		greatImg = (ImageView) findViewById(R.id.great_img);
		maskLayout = findViewById(R.id.mask_layout);
		maskLayout1 = findViewById(R.id.mask_layout1);
		maskLayout1.setOnClickListener(this);
		menulayout = findViewById(R.id.menu_layout);
		findViewById(R.id.share_layout).setOnClickListener(this);
		View reportView = findViewById(R.id.report_layout);
		// The report entry and its divider are hidden for anonymous users; loadView also hides
		// them when the viewer wrote the post.
		if (MethodUtil.user == null) {
			reportView.setVisibility(View.GONE);
			findViewById(R.id.report_line).setVisibility(View.GONE);
		}
		reportView.setOnClickListener(this);
		findViewById(R.id.comment_view).setOnClickListener(this);
		greatLine = findViewById(R.id.great_line);
		commenLine = findViewById(R.id.comment_line);
	}

	private void initHeaderView(Context context) {
		mHeaderView = new HeaderView(context);
		cardDetailListView.addHeaderView(mHeaderView);
		// The decelerating Scroller and the HeaderView are handed to the list so that it can
		// animate the pull-to-refresh header back into place.
		mScroller = new Scroller(context, new DecelerateInterpolator());
		cardDetailListView.setmScroller(mScroller);
		cardDetailListView.setmHeaderView(mHeaderView);
		// Registers this activity so that the list's pull and load-more events arrive at onRefresh
		// and onLoadMore.
		cardDetailListView.setListener(this);
	}
	
	private void initFooterView(Context context) {
		footerView = LayoutInflater.from(context).inflate(R.layout.footer_header, null);
		footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
		footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
		footerImgView.setImageResource(R.drawable.rf_anim);  
		// The AnimationDrawable is kept so that onLoadMore can start the spinner while a page
		// loads.
		animation1 = (AnimationDrawable) footerImgView.getDrawable();
		footerHeaderView = footerView.findViewById(R.id.header_content);
		cardDetailListView.addFooterView(footerView);
	}
	
	// The counts are updated on every call. Everything else runs only while the title view is
	// still empty, that is, on the first load, so the re-fetch after a praise changes only the
	// counts. A post whose title is empty is rebuilt in full on every response.
	private void loadView(final CardDetailEntity card) {
		greatNum.setText(getResources().getString(R.string.card_detail_great, "" + card.getPraiseCount()));
		totalText.setText(getResources().getString(R.string.card_detail_comment_total, "" + card.getCommentCount()));
		if (TextUtils.isEmpty(cardTitle.getText().toString())) {
			View reportView = findViewById(R.id.report_layout);
			// Users cannot report their own post, so the report entry is hidden when the logged-in
			// id equals the author id.
			if (MethodUtil.user != null && MethodUtil.user.getId() == card.getUser().getId()) {
				reportView.setVisibility(View.GONE);
				findViewById(R.id.report_line).setVisibility(View.GONE);
			}
			// The VIP badge shows only for a non-empty special mark other than "0".
			if (TextUtils.isEmpty(card.getUser().getSpecialMark()) || "0".equals(card.getUser().getSpecialMark())) {
				mVipView.setVisibility(View.GONE);
			} else {
				mVipView.setVisibility(View.VISIBLE);
			}
			String lv = card.getUser().getMemberLevel();
			mLvText.setBackgroundResource(IntegralStatusUtil.getLvDrawable(lv));
			mLvText.setText(IntegralStatusUtil.getLvNum(lv) + "");
			cardImgLayout.removeAllViews();
			adapter.setCard(card);
			MethodUtil.setImgBitmap(userPic, card.getUser().getAvatar(), R.drawable.user_test);
			userName.setText(card.getUser().getNickName());
			// Only the collected state is set here; the layout already shows the uncollected state
			// by default.
			if (card.getHasCollected() == 1) {
				collectionImg.setImageResource(R.drawable.ic_collection_on);
				collectionText.setText("取消收藏");
			}
			cardTitle.setText(card.getTitle());
			// The content is passed through MethodUtil.getHtmlStr and then through the emoji
			// parser, which turns it into spannable text before the link-aware text view shows it.
			String contentStr = MethodUtil.getHtmlStr(card.getContent());
			SpannableString spannableString = ParseEmojiMsgUtil.getExpressionString(mContext, contentStr, "", "", R.color.orange); 
			cardContext.setUrlText(spannableString);
			cardDate = card.getCreatedDate();
			// A time in the form yyyy-MM-dd HH:mm:ss is shown as MM-dd HH:mm, without year or
			// seconds; if parsing fails, the raw string is shown instead.
			if (cardDate != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					date = sdf.parse(cardDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd HH:mm");
				postTime.setText(date == null ? cardDate : sdf1.format(date));
			}
			postTheme.setText(card.getTheme().getTitle());
			findViewById(R.id.card_theme_layout).setOnClickListener(this);
			if (card.getHasActed() == 1) {
				greatImg.setImageResource(R.drawable.detail_great_on);
			} else {
				greatImg.setImageResource(R.drawable.detail_great_off);
			}
			// The static bitmap list is reset for this post, whether or not an earlier instance
			// left data in it.
			if (bitmaps == null) {
				bitmaps = new ArrayList<Bitmap>();
			} else {
				bitmaps.clear();
			}
			LargeImageView img;
			final ArrayList<String> imageUrls = new ArrayList<String>();
			// The condition checks for a null image list on every pass, so a post without images
			// skips the loop.
			for (int i = 0; card.getImages() != null && i < card.getImages().size(); i++) {
				img = (LargeImageView) LayoutInflater.from(mContext).inflate(R.layout.detail_img_view, null);
				// Each image view first shows a placeholder bitmap, then is laid out full width
				// with side margins and a bottom gap, capped at detailImgW.
				Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.show_none_img)).getBitmap();
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(hasactedPadding, 0, hasactedPadding, imgPaddingTop);
				img.setLayoutParams(lp);
				img.setImageBitmap(b);
				img.setAdjustViewBounds(true);
				img.setMaxWidth(detailImgW);
				img.setScaleType(ScaleType.FIT_XY);
				String imgUrl = card.getImages().get(i).getPath();
				imageUrls.add(imgUrl);
				// Images are cached in memory and on disk, decoded without scaling and in RGB_565,
				// which uses 2 bytes per pixel instead of ARGB_8888's 4.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.show_none_img)
		        .showImageOnFail(R.drawable.show_none_img)
		        .cacheInMemory(true)
		        .cacheOnDisk(true)
		        .imageScaleType(ImageScaleType.NONE)
		        .bitmapConfig(Bitmap.Config.RGB_565)
		        .build();
				ImageLoader.getInstance().displayImage(imgUrl, img, options, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {
						// Failures count as settled images, so message 3 still arrives when some
						// images fail to load.
						loadImgNum ++;
						if (loadImgNum == card.getImages().size()) {
							handler.sendEmptyMessage(3);
						}
					}
					
					@Override
					public void onLoadingComplete(String arg0, View view, final Bitmap bm) {
						final LargeImageView iv = (LargeImageView) view;
						// Resizing and setImage run on a new thread. The counter is raised after
						// each image, so after the last one message 3 goes through handler to the
						// main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (bm != null) {
									InputStream is = MethodUtil.resizeBigImage(bm, detailImgW, detailImgH);
									iv.setImage(is);
								}
								loadImgNum ++;
								if (loadImgNum == card.getImages().size()) {
									handler.sendEmptyMessage(3);
								}
							}
						}).start();
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						
					}
				});
				// The tag holds the image index, so a tap opens ImagePagerActivity at that image
				// with the full list of URLs.
				img.setTag(i);
				img.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mContext, ImagePagerActivity.class);
						intent.putExtra("image_urls", imageUrls);
						intent.putExtra("image_index", (Integer) arg0.getTag());
						mContext.startActivity(intent);
						((Activity)mContext).overridePendingTransition(R.anim.img_out, R.anim.img_in);
					}
				});
				cardImgLayout.addView(img);
			}
			// With no images, no loading callback will fire, so message 3 is sent directly.
			if (card.getImages() == null || card.getImages().size() == 0) {
				handler.sendEmptyMessage(3);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The result carries the deletion flag and position. Without a loaded post, it is set only
		// when the post was found deleted; otherwise onBackPressed finishes with no result set.
		// With a post, its counts, praise state, author name and avatar are added.
		case R.id.back:
			Intent intent1 = new Intent();
			intent1.putExtra("delete_card", deleteCard);
			intent1.putExtra("position", position);
			if (card == null) {
				if (deleteCard == 1) {
					setResult(RESULT_OK, intent1);
					finish();
				} else {
					onBackPressed();
				}
			} else {
				intent1.putExtra("praisecount", card.getPraiseCount());
				intent1.putExtra("commentcount", card.getCommentCount());
				intent1.putExtra("hasacted", card.getHasActed());
				intent1.putExtra("name", card.getUser().getNickName());
				intent1.putExtra("avatar", card.getUser().getAvatar());
				setResult(RESULT_OK, intent1);
				finish();
			}
			break;
		// Toggles the drop-down menu: it slides down from one own height above into place, or back
		// up, over 500 ms, and the tap-catching mask is shown or hidden with it.
		case R.id.function_layout:
			if (menulayout.getVisibility() == View.GONE) {
				TranslateAnimation mShowAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);   
					mShowAction.setDuration(500);
					menulayout.setAnimation(mShowAction);
					menulayout.setVisibility(View.VISIBLE);
					maskLayout1.setVisibility(View.VISIBLE);
			} else {
				TranslateAnimation mHiddenAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
					mHiddenAction.setDuration(500);
					menulayout.setAnimation(mHiddenAction);
					menulayout.setVisibility(View.GONE);
					maskLayout1.setVisibility(View.GONE);
			}
			break;
		// Anonymous users are sent to login, frozen users get a toast, and everyone else opens
		// CommentActivity with the post's title, author and first thumbnail plus the saved draft.
		case R.id.comment_view:
			if (MethodUtil.user == null) {
				Intent intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
				MethodUtil.showFreezeToast(toastText, t, this);
			} else if (card != null) {
				Intent intent = new Intent(mContext, CommentActivity.class);
				intent.putExtra("cardId", cardId);
				String picPath = "";
				if (card.getImages() != null) {
					// The loop breaks after its first pass, so only the first thumbnail is used;
					// an empty list leaves picPath empty.
					for (int i = 0; i < card.getImages().size(); i++) {
						picPath = card.getImages().get(i).getThumbnailPath();
						break;
					}
				}
				intent.putExtra("picPath", picPath);
				intent.putExtra("title", card.getTitle());
				intent.putExtra("comment", mOldComment);
				intent.putExtra("send_time", mSendTime);
				intent.putExtra("name", card.getUser().getNickName());
				// Request code 1 is what onActivityResult checks to take back the draft and reload
				// the comments.
				startActivityForResult(intent, 1);
			}
			break;
		// A post not yet praised sends type 1 and a praised one sends type 3; hasActed reads
		// hasType when it builds the URL.
		case R.id.great_view:
			if (MethodUtil.user == null) {
				toastText.setText(R.string.great_hint_text);
				t.show();
			} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
				MethodUtil.showFreezeToast(toastText, t, this);
			} else if (card != null) {
				if (card.getHasActed() == 0) {
					hasType = 1;
				} else {
					hasType = 3;
				}
				hasActed.run();
			}
			break;
		// Tapping the mask outside the menu hides the menu with the same upward slide as the
		// toggle.
		case R.id.mask_layout1:
			TranslateAnimation mHiddenAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f);
				mHiddenAction.setDuration(500);
				menulayout.setAnimation(mHiddenAction);
				menulayout.setVisibility(View.GONE);
				maskLayout1.setVisibility(View.GONE);
			break;
			
		// Needs a user who is logged in and not frozen; the type is 2 to remove the post from the
		// collection when already collected, and 1 to add it.
		case R.id.collection_layout:
			if (MethodUtil.user == null) {
				toastText.setText(R.string.collection_toast_text);
				t.show();
			} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
				MethodUtil.showFreezeToast(toastText, t, this);
			} else if (card != null) {
				if (card.getHasCollected() == 1) {
					type = 2;
				} else {
					type = 1;
				}
				collectionRun.run();
			}
			break;
		case R.id.share_layout:
			if (card != null) {
				maskLayout.setVisibility(View.VISIBLE);
				initPopwindow();
			}
			break;
		// The token is refreshed before the freeze check; the menu slides away and the report
		// dialog opens.
		case R.id.report_layout:
			if (MethodUtil.user != null) {
				token = "/" + MethodUtil.user.getToken();
				if (MethodUtil.isFreeze()) {
					MethodUtil.showFreezeToast(toastText, t, this);
				} else {
					TranslateAnimation mHiddenAction1 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f);
						mHiddenAction1.setDuration(500);
						menulayout.setAnimation(mHiddenAction1);
						menulayout.setVisibility(View.GONE);
					creatDialog();
				}
			}
			break;
		case R.id.post_user_picture:
			Intent intent = new Intent(mContext, AuthorDetailActivity.class);
			if (card != null) {
				intent.putExtra("userId", card.getUser().getId());
				mContext.startActivity(intent);
			}
			break;
		case R.id.card_theme_layout:
			if (card != null) {
				intent = new Intent(this, ThemeActivity.class);
				intent.putExtra("themeId", card.getTheme().getId());
				intent.putExtra("themeName", card.getTheme().getTitle());
				startActivity(intent);
			}
			break;
		case R.id.cancleBtn:
			popWindow.dismiss();
			break;
		// Tapping the error hint retries both requests: the post and the first comment page.
		case R.id.hint_layout:
			if (MethodUtil.user != null) {
				token = "/" + MethodUtil.user.getToken();
			} else {
				token = "";
			}
			cardDetailRun.run();
			pageIndex = 1;
			loadCommentRun.run();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking starts here and ends in onPause with the same page key.
		MobclickAgent.onPageStart(mPageName); //统计页面
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, mPageName);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (MethodUtil.user != null) {
			token = "/" + MethodUtil.user.getToken();
		} else {
			token = "";
		}
		cardDetailRun.run();
		if (comments.size() == 0) {
			pageIndex = 1;
			loadCommentRun.run();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}

	@Override
	public void onRefresh() {
		isLoading = false;
		isLoadMore = false;
		pageIndex = 1;
		loadCommentRun.run();
		cardDetailRun.run();
	}

	@Override
	public void onLoadMore() {
		if (!isLoading && !isLoadMore) {
			footerHeaderView.setVisibility(View.VISIBLE);
			if (comments.size() == pageSize * pageIndex) {
				isLoading = false;
				isLoadMore = true;
				pageIndex++;
				loadCommentRun.run();
				animation1.start();
				footerImgView.setVisibility(View.VISIBLE);
				footerTextView.setText("加载中");
			} else if (comments.size() < pageSize * pageIndex) {
				footerTextView.setText("已经全部加载完毕");
				footerImgView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSizeChange(boolean flag) {
		
	}

	//popWindow显示
	private void initPopwindow() {
		// The popup is anchored to the first child of the content view, so it is placed relative
		// to the whole screen layout.
		final View parent = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
		View view = layoutInflater.inflate(R.layout.pop_share, null);
		WindowManager manager = getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int padding = (int) getResources().getDimension(R.dimen.post_card_padding);
		// The integer division runs before BigDecimal, so rounding to two places never adds a
		// fraction. For example, width 1080 and padding 30 give 1020 / 5 = 204 px per share cell.
		BigDecimal b  = new BigDecimal((width - padding * 2) / 5);
		double length = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		LinearLayout shareLayout = (LinearLayout) view.findViewById(R.id.share_layout);
		
		LayoutParams params = new LayoutParams((int) length, LayoutParams.MATCH_PARENT);
		// The index of each entry matches the SHARE_* constants, because shareBitmaps and
		// shareNames are listed in the same order.
		for (int i = 0; i < shareBitmaps.length; i++) {
			final View shareView = LayoutInflater.from(this).inflate(R.layout.share_child_layout, null);
			shareView.setLayoutParams(params);
			ImageView shareImg = (ImageView) shareView.findViewById(R.id.share_img);
			TextView shareName = (TextView) shareView.findViewById(R.id.share_name);
			final int index = i;
			shareView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (index) {
					case SHARE_WB:
						sendMultiMessage();
						popWindow.dismiss();
						break;
					case SHARE_CHAT:
						shareWX(SendMessageToWX.Req.WXSceneSession);
						popWindow.dismiss();
						break;
					case SHARE_PERSON:
						shareWX(SendMessageToWX.Req.WXSceneTimeline);
						popWindow.dismiss();
						break;
					case SHARE_QQ:
						shareQQ(SHARE_QQ);
						popWindow.dismiss();
						break;
					case SHARE_ZONE:
						shareQQ(SHARE_ZONE);
						popWindow.dismiss();
						break;
					case COPY_LINK:
						ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						// The copied link is the share URL followed by the post id, the same link
						// the other share targets use.
						ClipData clip = ClipData.newPlainText("uri", url + card.getId());
						cbm.setPrimaryClip(clip);
						TextView tv = (TextView)t.getView().findViewById(R.id.toast_text);
						tv.setText("复制成功");
						t.show();
						popWindow.dismiss();
						break;
					default:
						break;
					}
				}
			});
			shareImg.setImageResource(shareBitmaps[i]);
			shareName.setText(shareNames[i]);
			shareLayout.addView(shareView);
		}
		TextView cancleBtn = (TextView) view.findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		popWindow = new PopupWindow(view, width, (int) getResources().getDimension(R.dimen.pop_height));
		//设置动画
		popWindow.setAnimationStyle(R.style.animPop);
		//设置可获得焦点
		popWindow.setFocusable(true);
		//设置PopupWindow背景色，来屏蔽掉窗口下面的Activity  
		ColorDrawable dw = new ColorDrawable(0xffffff);
		popWindow.setBackgroundDrawable(dw);
		//设置点击窗口外边窗口消失  
		popWindow.setOutsideTouchable(true);
		//设置popupWindow位置，这里设置在底部居中  
		popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Dismissing the popup, by cancel, outside tap or a share choice, hides the dimming mask
		// shown in onClick.
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				maskLayout.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmaps != null) {
			bitmaps.clear();
			bitmaps = null;
		}
		if (comments != null) {
			comments.clear();
			comments = null;
		}
		if (afterComments != null) {
			afterComments.clear();
			afterComments = null;
		}
		if (users != null) {
			users.clear();
			users = null;
		}
		if (mShareBitmap != null) {
			mShareBitmap.recycle();
			mShareBitmap = null;
		}
	}
	
	// WeChat request and response callbacks are empty, so the outcome of a share is ignored.
	@Override
	public void onReq(BaseReq arg0) {
		
	}

	@Override
	public void onResp(BaseResp arg0) {
		
	}
	
	/*腾讯分享 */
	private class BaseUiListener implements IUiListener {
		
		@Override
		public void onError(UiError e) {
		}
	
		@Override
		public void onCancel() {
		}
	
		@Override
		public void onComplete(Object arg0) {
				integralType = 7;
				// integral is an int, so building the JSON by concatenation cannot break quoting;
				// it reads {"request":{"integral" : "2"}} for a plain QQ share.
				json = "{\"request\":{\"integral\" : \"" + integral + "\"}}";
				if (MethodUtil.experience) {//是否开启体验
					mIntegralSaveRun.run();
				}
		}
	
		protected void doComplete(JSONObject values) {
		}
	}
	
	// Builds the QQ share bundle from the post title, link and first image, with a fixed logo when
	// there is none. A QZone share sets cflag 1 and is worth 3 points instead of 2.
	private void shareQQ(int type) {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", card.getTitle());// 标题
		params.putString("summary", "@all, 分享我最喜爱的帖子给小伙伴们, 希望你们喜欢!");// 摘要
		params.putString("targetUrl", url + card.getId());// 内容地址
		String imgUrl = "";
		if (card.getImages() != null && card.getImages().size() > 0) {
			imgUrl = card.getImages().get(0).getPath();
		}
		if (TextUtils.isEmpty(imgUrl)) {
			imgUrl = "http://img.host.example/images/logo/share_square.png";
		}
		params.putString("imageUrl", imgUrl);// 网络图片地址
		params.putString("appName", getResources().getString(R.string.app_name));// 应用名称
		integral = 2;
		if (type == SHARE_ZONE) {
			integral = 3;
			params.putInt("cflag", 1);
		}
		mTencent.shareToQQ(this, params, new BaseUiListener());
	}
	
    // Loading more starts only once scrolling stops with the last row, the last footer, in view.
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滑到底部后自动加载，判断listview已经停止滚动并且最后可视的条目等于adapter的条目  
        if(scrollState == OnScrollListener.SCROLL_STATE_IDLE&&view.getLastVisiblePosition()==view.getCount()-1 ){  
        	
        onLoadMore();
        }  
    }
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {  }
	
	// Without the WeChat app installed, only a toast is shown; otherwise it sends a web page
	// message with a 140 px thumbnail cropped from the centre of the first image, or a 100 px app
	// icon.
	private void shareWX(int flag) {
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url + card.getId();
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = card.getTitle();
            if (card.getImages() != null && card.getImages().size() > 0) {
	            // The first image is loaded synchronously through ImageLoader on the calling
	            // thread, so a cached copy returns quickly.
	            Bitmap bm1 = ImageLoader.getInstance().loadImageSync(card.getImages().get(0).getPath());
	            if (bm1 != null) {
		            float scaleWidth = (float)140 / bm1.getWidth();
		            float scaleHeight = (float)140 / bm1.getHeight();
		            // The larger scale covers the 140 square and the crop takes the centre. For
		            // 1000x500: scales 0.14 and 0.28 give 0.28, and 140/0.28 = 500, so a 500x500
		            // crop at x 250, y 0 scales to 140x140.
		            float scale = Math.max(scaleWidth, scaleHeight);
		            Matrix matrix = new Matrix();
		            matrix.postScale(scale, scale);
		            int h = (int) (140 / scale) > bm1.getHeight() ? bm1.getHeight() : (int) (140 / scale);
		            int width = (int) (140 / scale) > bm1.getWidth() ? bm1.getWidth() : (int) (140 / scale);
		            Bitmap thumbBmp = Bitmap.createBitmap(bm1, (bm1.getWidth() - width) / 2, bm1.getHeight() / 2 - h / 2, width, h, matrix, true);
		            // The source bitmap is recycled once the cropped thumbnail exists; the
		            // thumbnail is converted to bytes with its recycle flag set.
		            bm1.recycle();
		            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
	            }
            } else {
            	Bitmap bm1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.share_app);
            	Bitmap thumbBmp = Bitmap.createScaledBitmap(bm1, 100, 100, true);
            	bm1.recycle();
            	msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }
            msg.description = "@all, 分享我最喜爱的帖子给小伙伴们, 希望你们喜欢!";
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            String wxType = "wxchat";
            if (flag == SendMessageToWX.Req.WXSceneTimeline) {
            	wxType = "wxperson";
            }
            // The scene prefix plus the current time makes each transaction id distinct.
            req.transaction = wxType + String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = flag;
            wxApi.sendReq(req);
        }
    }
	
	//微博分享
    private void sendMultiMessage() {  
        // 1. 初始化微博的分享消息
    	WeiboMultiMessage weiboMessage = new WeiboMultiMessage(); 
        // The text object always goes in; an image object is added only when the post has
        // pictures.
        weiboMessage.textObject = getTextObj();
        if (card.getImages() != null && card.getImages().size() > 0) {
            weiboMessage.imageObject = getImageObj();
        }
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        // The request is sent only in client mode; otherwise the message is built but not sent.
        if (mShareType == SHARE_CLIENT) {
            // 3. 发送请求消息到微博，唤起微博分享界面
            mWeiboShareAPI.sendRequest(this, request);
        }
       }  
  
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // Title and link are joined with no separator.
        textObject.text = card.getTitle() + url + card.getId();
        return textObject;
    }
  
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	// The first image is loaded synchronously; if it fails to load, the object is returned
    	// without an image.
    	Bitmap bm1 = ImageLoader.getInstance().loadImageSync(card.getImages().get(0).getPath());
    	if (bm1 != null) {
    		bm1.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    		imageObject.setImageObject(bm1);
    	}
        return imageObject;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode == RESULT_OK) {
    		switch (requestCode) {
    		case 1:
    			if (data.getExtras() != null) {
    				mOldComment = data.getStringExtra("comment");
    				mSendTime = data.getLongExtra("send_time", 0);
    			}
    			adapter.setmOldComment(mOldComment);
    			new Runnable() {
					
					@Override
					public void run() {
						isComment = true;
						pageIndex = 1;
						loadCommentRun.run();
					}
				}.run();
				break;
			default:
				break;
			}
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK 
                            && event.getRepeatCount() == 0) {  
            Intent intent1 = new Intent();
            intent1.putExtra("delete_card", deleteCard);
            intent1.putExtra("position", position);
            if (card == null) {
    			if (deleteCard == 1) {
    				setResult(RESULT_OK, intent1);
    				finish();
    			} else {
    				onBackPressed();
    			}
    			return false;
            } else {
				intent1.putExtra("praisecount", card.getPraiseCount());
				intent1.putExtra("commentcount", card.getCommentCount());
				intent1.putExtra("hasacted", card.getHasActed());
				intent1.putExtra("name", card.getUser().getNickName());
				intent1.putExtra("avatar", card.getUser().getAvatar());
	            setResult(RESULT_OK, intent1);
	            finish();
            }
    }
            return super.onKeyDown(keyCode, event);
    }

	// Builds the report dialog: picking item n of the first five sets reportType to n + 1 and
	// sends the report, while the last item only closes the dialog. The mask is shown while the
	// dialog is open.
	private void creatDialog() {
		dlg = new AlertDialog.Builder(this, R.style.loadingdialog).create();  
		dlg.show();
		View view = LayoutInflater.from(this).inflate(R.layout.report_dialog, null);
		ListView listView = (ListView) view.findViewById(R.id.report_list);
		final String[] strs = {"广告等垃圾信息", "色情信息", "不友善信息", "盗文盗图", "其他", "取消"};
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.report_item, strs));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position != strs.length - 1) {
					reportType = position + 1;
					reportRun.run();
					dlg.dismiss();
				} else {
					dlg.dismiss();
				}
			}
		});
		dlg.setContentView(view);
		dlg.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				maskLayout.setVisibility(View.GONE);
			}
		});
		maskLayout.setVisibility(View.VISIBLE);
	}
	
	// Fetches the post with the current token. A missing post keeps the error hint visible, and a
	// loaded post shows the data layout.
	private Runnable cardDetailRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.host.example/am-v30/api/GetTopicInfo/" + cardId + token, 
					new ResultCallback<ResponseObject<CardDetailEntity>>() {

				@Override
				public void onError(Request request, Exception e) {
					isLoading = false;
					isLoadMore = false;
					if (card == null) {
						dataLayout.setVisibility(View.GONE);
						hintLayout.setVisibility(View.VISIBLE);
						hintImg.setImageBitmap(noNetWorkBm);
						// On error, the hint text changes only when MethodUtil.network reports no
						// network; otherwise the image shows with whatever text was there.
						if (MethodUtil.network == 0) {// 无网络
							hintText.setText(noNetWorkStr);
						}
					} else {
						hintLayout.setVisibility(View.GONE);
						dataLayout.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onResponse(ResponseObject<CardDetailEntity> response) {
					// card is replaced only by a non-null result, so a failed refresh keeps the
					// post already shown.
					if (response.getResponse().getResult() != null) {
						card = response.getResponse().getResult();
						loadView(card);
					}
					if (card == null) {
						dataLayout.setVisibility(View.GONE);
						hintLayout.setVisibility(View.VISIBLE);
						hintImg.setImageBitmap(noNetWorkBm);
						// An unsuccessful response with no post sets deleteCard to 1, which the
						// back handling returns to the caller.
						if (!response.getResponse().isSuccess()) {
							deleteCard = 1;
							hintText.setText("该帖子已被删除");
						}
					} else {
						hintLayout.setVisibility(View.GONE);
						dataLayout.setVisibility(View.VISIBLE);
					}
				}
			}); 
	}};
	
	// Posts the experience award for the current integralType and json; a positive award shows a
	// toast, and a changed level code with a higher total opens UpgradeDialog before the user's
	// status is replaced.
	private Runnable mIntegralSaveRun = new Runnable() {

		@Override
		public void run() {
			if (MethodUtil.user != null) {
				OkHttpClientService.postJson("http://app.host.example/am-v30/api/IntegralSave/" + MethodUtil.user.getToken() + "/" + integralType, 
						json, new ResultCallback<ResponseObject<SigninStatus>>() {

					@Override
					public void onError(Request request, Exception e) {
					}

					@Override
					public void onResponse(ResponseObject<SigninStatus> response) {
						if (response != null && response.getResponse() != null 
								&& response.getResponse().getResult() != null) {
							SigninStatus signinStatus = response.getResponse().getResult();
							if (signinStatus.getAddIntegral() > 0) {
								toastText.setText("EXP +" + signinStatus.getAddIntegral());
								String text = toastText.getText().toString();
								SpannableStringBuilder builder = SpannableStringBuilder.valueOf(text);
								ForegroundColorSpan yellowSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.orange));
								// The span covers characters 0 to 3, which is the "EXP" prefix.
								builder.setSpan(yellowSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//前不包括，后包括
								toastText.setText(builder);
								t.show();
								if (MethodUtil.user.getSigninStatus() != null) {
									// Compared with the status stored before this award; it must
									// run before setSigninStatus replaces that status.
									if (signinStatus.getTotalIntegral() > MethodUtil.user.getSigninStatus().getTotalIntegral()
											&& !signinStatus.getMemberLevel().getCode().equals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode())) {//是否升级
										Intent intent = new Intent(mContext, UpgradeDialog.class);
										intent.putExtra("lv", signinStatus.getMemberLevel().getName());
										intent.putExtra("code", signinStatus.getMemberLevel().getCode());
										startActivity(intent);
									}
								}
								MethodUtil.user.setSigninStatus(signinStatus);
							}
						}
					}
				});
			}
		}
	};
	
	// Requests one comment page by post id, page number and page size, then merges it into
	// comments as set by isLoadMore.
	private Runnable loadCommentRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.host.example/am-v30/api/GetTopicComments_v2/" 
					+ cardId + "/" + pageIndex + "/" + pageSize, 
					new ResultCallback<ResponseObject<List<CommentEntity>>>() {

				@Override
				public void onError(Request request, Exception e) {
				}

				@Override
				public void onResponse(ResponseObject<List<CommentEntity>> response) {
					if (comments != null) {
						// A refresh or first load replaces the list; a load-more keeps the
						// existing entries.
						if (!isLoadMore) {
							comments.clear();
						}
						if (response.getResponse().getResult() != null) {
							// Only whole pages are kept before appending. With 45 comments held on
							// load-more, the first 40 go into afterComments, comments is emptied
							// and refilled from afterComments, and then the new page is appended.
							if (comments.size() % pageSize != 0) {
								for (int i = 0; i < comments.size() / pageSize * pageSize; i++) {
									afterComments.add(comments.get(i));
								}
								comments.clear();
							}
							for (int i = 0; i < afterComments.size(); i++) {
								comments.add(afterComments.get(i));
							}
								for (int i = 0; i < response.getResponse().getResult().size(); i++) {
									comments.add(response.getResponse().getResult().get(i));
								}
							adapter.setList(comments);
							adapter.notifyDataSetChanged();
						}
						// With one to five comments, the list moves to the position given by
						// getBottom(); with more, it moves to position 2, the first comment after
						// the two headers, offset by topCommentH on API 21 and above.
						if (isComment) {
							if (comments.size() > 0 && comments.size() < 6) {
								cardDetailListView.setSelection(cardDetailListView.getBottom());
							} else if (comments.size() > 5) {
								if (Build.VERSION.SDK_INT > 20) {
									
									cardDetailListView.setSelectionFromTop(2, topCommentH);
								} else {
									cardDetailListView.setSelection(2);
								}
							}
							isComment = false;
						}
						// The refresh header stops one second later, and only when the load came
						// from onRefresh or another load that cleared isLoading.
						if (!isLoading) {
							handler.sendEmptyMessageDelayed(2, 1000);
						}
						isLoading = false;
						isLoadMore = false;
					}
				}
			});
		}
	};
	
	// Created on the main thread, so the image threads can send it message 3 and the view changes
	// run on the UI thread.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				cardDetailListView.stopRefresh();
				break;
			// Scrolls to the comments once, for a launch that asked for it, using the same rule as
			// the scroll after a new comment.
			case 3://等待图片加载完，控件才刷新
				if (comments != null) {
					if (isComment1) {
						if (comments.size() > 0 && comments.size() < 6) {
							cardDetailListView.setSelection(cardDetailListView.getBottom());
						} else if (comments.size() > 5) {
							if (Build.VERSION.SDK_INT > 20) {
								
								cardDetailListView.setSelectionFromTop(2, topCommentH);
							} else {
								cardDetailListView.setSelection(2);
							}
						}
						isComment1 = false;
					}
				}
				break;
			}
		}
	};
	
	// Adds or removes the post from the collection; the URL uses the user token directly, so
	// onClick lets it run only for a logged-in user. On success, the icon, text and card state
	// follow type.
	private Runnable collectionRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.host.example/am-v30/api/CollectTopic/" + cardId + "/"
					+ type + "/" + MethodUtil.user.getToken(), 
					new ResultCallback<ResponseObject>() {

				@Override
				public void onError(Request request, Exception e) {
				}

				@Override
				public void onResponse(ResponseObject response) {
					if (response.getResponse().isSuccess()) {
						if (type == 2) {
							collectionImg.setImageResource(R.drawable.ic_collection_off);
							collectionText.setText("收藏");
							toastText.setText(R.string.collection_fail_toast_text);
							card.setHasCollected(0);
						} else {
							collectionImg.setImageResource(R.drawable.ic_collection_on);
							collectionText.setText("取消收藏");
							toastText.setText(R.string.collection_success_toast_text);
							card.setHasCollected(1);
						}
						t.show();
					}
				}
			});
		}
	};
	
	// Praises or unpraises the post. On success it fetches the post again, which updates the
	// counts through loadView, then sets the icon and toast from hasType.
	private Runnable hasActed = new Runnable() {
		
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.host.example/am-v30/api/ActTopic/" + cardId + "/"
					+ hasType + token, 
					new ResultCallback<ResponseObject>() {

				@Override
				public void onError(Request request, Exception e) {
				}

				@Override
				public void onResponse(ResponseObject response) {
					if (response.getResponse().isSuccess()) {
						cardDetailRun.run();
						TextView tv = (TextView) t.getView().findViewById(R.id.toast_text);
						if (hasType == 1) {
							card.setHasActed(1);
							greatImg.setImageResource(R.drawable.detail_great_on);
							tv.setText("阿里嘎多");
						} else {
							card.setHasActed(0);
							greatImg.setImageResource(R.drawable.detail_great_off);
							tv.setText("啊嘞？");
						}
						t.show();
					}
				}
			});
		}
	};
	
	// Reports the post with the device code from MethodUtil.getOnlyCode, the token and the reason.
	// A failed or unsuccessful response shows a fixed message; a success shows the server's
	// message.
	private Runnable reportRun = new Runnable() {
		
		@Override
		public void run() {
			OkHttpClientService.postAsyn("http://app.host.example/am-v30/api/ReportTopic/" 
					+ cardId + "/" + MethodUtil.getOnlyCode(mContext) 
					+ token + "/" + reportType, 
					new ResultCallback<ResponseObject>() {

				@Override
				public void onError(Request request, Exception e) {
					TextView tv = (TextView) t.getView().findViewById(R.id.toast_text);
					tv.setText("举报失败");
					t.show();
				}

				@Override
				public void onResponse(ResponseObject response) {
					TextView tv = (TextView) t.getView().findViewById(R.id.toast_text);
					if (response != null && response.getResponse() != null && response.getResponse().isSuccess()) {
						tv.setText(response.getResponse().getMessage());
					} else {
						tv.setText("您已举报过该贴");
					}
					t.show();
				}
			});
		}
	};

	// Icons and labels are listed in the order of the SHARE_* indices below; adding an entry means
	// extending both arrays and the switch in initPopwindow.
	private int[] shareBitmaps = {R.drawable.share_wb, R.drawable.share_chat, R.drawable.share_person, R.drawable.share_qq, R.drawable.share_zone, R.drawable.copy_link};
	
	private String[] shareNames = {"微博", "微信好友", "朋友圈", "QQ", "QQ空间", "复制链接"};
	
	private final int SHARE_WB = 0;
	private final int SHARE_CHAT = 1;
	private final int SHARE_PERSON = 2;
	private final int SHARE_QQ = 3;
	private final int SHARE_ZONE = 4;
	private final int COPY_LINK = 5;
	
	// Set from the "cardId" extra in onCreate and used in every request URL; 0 when the intent has
	// no extras.
	private int cardId;
	
	private View greatView;
	private View greatLine;
	private View commenLine;
	private View loadingView;

}
