/*
 * Shows one theme's page: a summary block with a follow toggle, above a paged list of cards loaded
 * from the backend. onResume calls initData while the list is empty, and initData starts two
 * asynchronous GETs, one for a page of cards and one for the theme info that feeds initTheme.
 * Pull-to-refresh goes back to page 1 and replaces the list. Reaching the bottom calls onLoadMore,
 * which fetches the next page and appends it. The shared fields pageIndex, isLoading and
 * isLoadMore coordinate these callbacks. Cards posted from here are inserted at the top at once
 * and tracked by postKey until a broadcast reports success or failure.
 */
package com.rendavan.activity.daily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.login.LoginActivity;
import com.rendavan.activity.post.PostInterfaceActivity;
import com.rendavan.adapter.CardAdapter;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.CardImageEntity;
import com.rendavan.entity.ThemeDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专题详情页
 * 
 */
@SuppressLint("NewApi")
public class ThemeActivity extends Activity implements View.OnClickListener,PulltoRefreshListener,AbsListView.OnScrollListener{
	private Context mContext;
	/**
	 * Request code for PostInterfaceActivity and LoginActivity launches; onActivityResult handles
	 * it by inserting the new card, and handles request code 0 by updating counts on an existing
	 * card.
	 */
	private final int POST_CARD_RESULT = 1;//页面返回跳转请求码
	private Toast t;
	private TextView tv;
	private String mPageName = "ThemeActivity";
	private View themeHeader;
	private View themeTopLayout;
	private LoadingListView replyListView;//列表
	private View hintView;
	private View themeBg;
	private ImageView themeImg;
	
	private ThemeDetailEntity theme;//专题实体
	private CardAdapter adapter;//adapter
	/**
	 * Stays 0 when the launching intent has no extras.
	 */
	private int themeId = 0;//专题ID
	private String themeName = "";//专题name
	private int pageIndex = 1;//当前页
	private int pageSize = 10;//每页数量
	private List<CardDetailEntity> list;//保存列表数据
	private TextView speakTotal;//帖子总数
	private TextView accountTotal;//熊孩子数量
	private TextView themeDescribe;//关于
	private TextView collectionText;//关注按钮文字
	/**
	 * Empty for guests; otherwise a slash plus the user token, appended as the last path segment
	 * of both GET URLs.
	 */
	private String token = "";//Token
	private TextView themeNameText;
	private View collectionTheme;//关注按钮
	private ImageView collectionImg;//关注按钮图标
	/**
	 * Sent as "type" in the follow request. initTheme sets it from hasFollowed, and it flips only
	 * after a successful follow response.
	 */
	private int type = 1;//关注1/取消关注0
	private HeaderView mHeaderView;
	private Scroller mScroller;
	private View footerView;
	private AnimationDrawable animation1;
	private View footerHearView;
	private ImageView footerImgView;
	private TextView footerTextView;
	/**
	 * Starts true, so onLoadMore does nothing until the first page request answers (success or
	 * error) or onRefresh clears it.
	 */
	private boolean isLoading = true;
	/**
	 * True while an appended page is in flight. It tells onResponse to append rather than replace,
	 * and tells onError to roll back pageIndex.
	 */
	private boolean isLoadMore = false;
	
	/**
	 * Cards posted from this screen, keyed by postKey, kept until the success or failure broadcast
	 * for that key removes them.
	 */
	private Map<Integer, CardDetailEntity> postMap = new HashMap<Integer, CardDetailEntity>();
	/**
	 * Scratch list used only to rebuild list with a newly posted card first.
	 */
	private List<CardDetailEntity> postList = new ArrayList<CardDetailEntity>();
	private View collectionLayout;
	private int themePicSize;
	private int themeTopBgSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_layout);
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
		mContext = this;
		themePicSize = (int) getResources().getDimension(R.dimen.theme_pic_size);
		themeTopBgSize = (int) getResources().getDimension(R.dimen.theme_top_bg_size);
		
		if (getIntent().getExtras() != null) {
			themeId = getIntent().getExtras().getInt("themeId");
			themeName = getIntent().getExtras().getString("themeName");
		}
		themeNameText = (TextView) findViewById(R.id.theme_name);
		// getString returns null when the extra is missing, which would otherwise put "null" in
		// the title.
		themeNameText.setText(themeName == null?"":themeName);
		if (MethodUtil.user != null) {
			// The leading slash makes the token its own URL path segment; guests send no segment
			// at all.
			token = "/"+MethodUtil.user.getToken();
		}
		t = MethodUtil.getToast(this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		list = new ArrayList<CardDetailEntity>();
		initView();
		findViewById(R.id.theme_header).setOnClickListener(this);
		registerBoradcastReceiver();
	
	}	
	
	/**
	 * 页面数据请求
	 */
	private void initData(){
		// Both requests are asynchronous, so either callback may run first; initTheme does not
		// depend on the card list.
		run.run();
		themeDetailRun.run();
		
	}
	
	/**
	 * 页面专题信息处理
	 */
	@SuppressWarnings("deprecation")
	private void initTheme(){
		accountTotal.setText("熊宝 "+theme.getFollowCount());//显示关注数量
		speakTotal.setText("帖子 "+theme.getTopicCount());//显示帖子数量
		// Counts refresh on every call, but title, follow state, description and images are set
		// only while the description text is empty. A description or the "暂无介绍" fallback is always
		// written, so only the first successful theme response reaches this block; later calls
		// after a follow or refresh update counts only.
		if (TextUtils.isEmpty(themeDescribe.getText().toString())) {
			themeNameText.setText(theme.getTitle());
			if (theme.getHasFollowed() == 1) {
				collectionImg.setImageResource(R.drawable.collection_yes);
				collectionText.setText("已关注");//判断是否关注专题
				// 0 means the next tap on the button sends an unfollow.
				type = 0;
				collectionLayout.setBackgroundResource(R.drawable.collection_theme_off);
			}else {
				collectionImg.setImageResource(R.drawable.collection_no);
				collectionText.setText("关注");
				type = 1;
				collectionLayout.setBackgroundResource(R.drawable.collection_theme_on);
			}
			if (theme.getDescription() != null&&!TextUtils.isEmpty(theme.getDescription().trim())) {
				themeDescribe.setText(theme.getDescription());
			}else {
				themeDescribe.setText("暂无介绍");
			}	
			WindowManager manager = getWindowManager();
			DisplayMetrics outMetrics = new DisplayMetrics();
			manager.getDefaultDisplay().getMetrics(outMetrics);
			// The banner is requested at full screen width and theme_top_bg_size height.
			int width = outMetrics.widthPixels;
			
			OkHttpClientService.displayPic(themeBg,theme.getBanner(),width,themeTopBgSize);//专题大图
			// The placeholder covers both loading and failure. RGB_565 stores two bytes per pixel
			// instead of four, with no alpha.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.theme_pic)
			.showImageOnFail(R.drawable.theme_pic)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			ImageLoader.getInstance().displayImage(theme.getImage(), themeImg,options,new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap bm) {
					ImageView iv = (ImageView) view;
					// The loaded bitmap is replaced by MethodUtil.getIconBitmap's result at
					// themePicSize by themePicSize.
					iv.setImageBitmap(MethodUtil.getIconBitmap(bm,themePicSize , themePicSize));
					
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}
	}
	
	private Runnable run = new Runnable() {

		@Override
		public void run() {
			// Example: theme 7, page 2, guest gives ".../GetTopicsByTheme/7/2/10"; a logged-in
			// user adds "/<token>".
			OkHttpClientService.getAsyn("http://app.backend.example/am-v30/api/" +"GetTopicsByTheme/"+ themeId +"/"+ pageIndex + "/"+ pageSize +token,
					new ResultCallback<ResponseObject<List<CardDetailEntity>>>() {

						@Override
						public void onError(Request request, Exception e) {
							// A failed append rolls pageIndex back, so the next onLoadMore asks
							// for the same page again. Both flags are cleared so paging is not
							// blocked.
							if(isLoadMore){
								pageIndex--;
							}
							isLoading = false;
							isLoadMore=false;	
						}

						@SuppressWarnings({ "unchecked", "rawtypes" })
						@Override
						public void onResponse(
								ResponseObject<List<CardDetailEntity>> response) {
							// A first load or refresh replaces the cards; an append keeps them and
							// adds the new page after.
							if(!isLoadMore){
								list.clear();
							}
							if (response.getResponse().getResult() != null) {
								for (int i = 0; i < response.getResponse().getResult().size(); i++) {
									list.add(response.getResponse().getResult().get(i));
								}
								adapter.setList(list);
								adapter.notifyDataSetChanged();
							}
							if (list.size() == 0) {
							}
							isLoading = false;
							isLoadMore=false;
							if(!isLoading){
								// Message 2 is posted one second later to collapse the
								// pull-to-refresh header.
								handler.sendEmptyMessageDelayed(2, 1000);
							}
						}
					});
		}
	}; 
	
	private Runnable themeDetailRun = new Runnable() {

		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.backend.example/am-v30/api/" +"GetThemeInfo_v2/"+ themeId + token,
					new ResultCallback<ResponseObject<ThemeDetailEntity>>() {

						@Override
						public void onError(Request request, Exception e) {
							
						}

						@Override
						public void onResponse(
								ResponseObject<ThemeDetailEntity> response) {
							// A null result leaves theme and the header views unchanged.
							if (response.getResponse().getResult() != null) {
								theme = response.getResponse().getResult();
								initTheme();
							}
						}
					});
		}
	}; 
	
	private void initView(){
		replyListView = (LoadingListView) findViewById(R.id.theme_reply_list);
		replyListView.setOnScrollListener(this);
		themeHeader = (View) findViewById(R.id.theme_header);
		// Inflated without a parent and added as the first list header, so it scrolls with the
		// cards; the pull-to-refresh HeaderView is added after it.
		themeTopLayout = LayoutInflater.from(this).inflate(R.layout.theme_top_layout,null);
		collectionTheme = (View) themeTopLayout.findViewById(R.id.collection_theme);
		collectionTheme.setOnClickListener(this);
		collectionImg = (ImageView) themeTopLayout.findViewById(R.id.collection_img);
		themeImg = (ImageView) themeTopLayout.findViewById(R.id.theme_pic);
		themeBg = themeTopLayout.findViewById(R.id.theme_top_layout);
		TextView themeTitleText = (TextView) themeTopLayout.findViewById(R.id.theme_title);
		themeTitleText.setText(themeName);
		collectionText = (TextView) themeTopLayout.findViewById(R.id.collection_text);
		speakTotal = (TextView) themeTopLayout.findViewById(R.id.speak_total);
		accountTotal = (TextView) themeTopLayout.findViewById(R.id.account_total);
		themeDescribe = (TextView) themeTopLayout.findViewById(R.id.theme_describe);
		hintView = LayoutInflater.from(this).inflate(R.layout.hint_layout, null).findViewById(R.id.hint_layout);
		replyListView.addHeaderView(themeTopLayout);
		initHeaderView(this);
		initFooterView(this);
		// The adapter is built over the same list that the request callbacks fill.
		adapter = new CardAdapter(this, list,true,1);
		replyListView.setAdapter(adapter);
		View editPost = findViewById(R.id.edit_post);
		editPost.setOnClickListener(this);
		// Same view id as collectionTheme, so background changes apply to the tapped follow
		// button.
		collectionLayout = (View) themeTopLayout.findViewById(R.id.collection_theme);
	}
	
	private void initHeaderView(Context mContext){
		mHeaderView = new HeaderView(mContext);
		mHeaderView.getMHeader().setBackgroundResource(R.color.card_list_line_color);
		replyListView.addHeaderView(mHeaderView);
		// The list gets a decelerating Scroller and the header view, and this activity becomes its
		// PulltoRefreshListener, receiving onRefresh and onLoadMore.
		mScroller = new Scroller(mContext, new DecelerateInterpolator());
		replyListView.setmScroller(mScroller);
		replyListView.setmHeaderView(mHeaderView);
		replyListView.setListener(this);
	}
	
	private void initFooterView(Context context) {
		footerView = LayoutInflater.from(context).inflate(R.layout.footer_header,null);
		footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
		footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
		footerImgView.setImageResource(R.drawable.rf_anim);
		// The cast requires rf_anim to be an animation-list drawable; onLoadMore starts it while a
		// page loads.
		animation1 = (AnimationDrawable) footerImgView.getDrawable();
		footerHearView = footerView.findViewById(R.id.header_content);
		replyListView.addFooterView(footerView);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;

		case R.id.edit_post:
			// Guests go to login instead. The extras and request code below apply to both targets.
			if (MethodUtil.user == null) {
				intent = new Intent(this, LoginActivity.class);
			}else {
				if (MethodUtil.user != null) {
					//被異常凍結
					if(MethodUtil.isFreeze()) {
						LayoutInflater inflater = LayoutInflater.from(this);
						View layout = inflater.inflate(R.layout.toast_text_layout, null);
						TextView toastText = (TextView) layout.findViewById(R.id.toast_text);
						t.setView(layout);
						MethodUtil.showFreezeToast(toastText, t, this);
						break;
					}
				}
				intent = new Intent(this, PostInterfaceActivity.class);
			}
			intent.putExtra("themeId", themeId);
			intent.putExtra("themeName", themeName);
			startActivityForResult(intent,POST_CARD_RESULT);
			
			break;
		case R.id.collection_theme:
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.toast_text_layout, null);
			TextView toastText = (TextView) layout.findViewById(R.id.toast_text);
			// Each tap installs a freshly inflated toast layout, whose text view the guest and
			// freeze messages below write into.
			t.setView(layout);
			if (MethodUtil.user == null) {
				toastText.setText(R.string.follow_theme_toast_text);
				t.show();
				break;
			}else {
				if (MethodUtil.user != null) {
					//被異常凍結
					if(MethodUtil.isFreeze()) {
						MethodUtil.showFreezeToast(toastText, t, this);
						break;
					}
				}
			}
			
			// Built just before the run so the request sends the current type. Example: theme 7,
			// type 1 gives {"request":{"themeIds":["7"],"type":"1"}}, with both values quoted as
			// strings.
			json = "{ \"request\":{ \"themeIds\":[\"" + themeId + "\"],"
					+ "\"type\" : \"" + type + "\"}}";
			mfollowThemeRun.run();
			break;

		default:
			break;
		}
		
	}
	/**
	 * Body of the most recent follow tap, read by mfollowThemeRun when it builds the POST.
	 */
	private String json;
	
	private Runnable mfollowThemeRun = new Runnable() {
		
		@Override
		public void run() {
			// Reached only after onClick has checked for a logged-in user, so the token is used
			// directly as a path segment.
			OkHttpClientService.postJson("http://app.backend.example/am-v30/api/"
					+ "FollowThemes_v2/" + MethodUtil.user.getToken(), json,
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {
							tv.setText("点击过快,请稍后再试");
							t.show();
						}

						@Override
						public void onResponse(
								ResponseObject response) {
							// A null or unsuccessful response leaves the button and type
							// untouched, so the next tap repeats the same request.
							if (response == null || response.getResponse() == null || !response.getResponse().isSuccess()){
								return;
							}else {
								TextView tv = (TextView) t.getView()
										.findViewById(R.id.toast_text);
								// type 1 means a follow just succeeded, so the button switches to
								// followed and the next tap will unfollow; the else branch mirrors
								// this.
								if (type == 1) {
									type = 0;
									collectionImg.setImageResource(R.drawable.collection_yes);
									collectionText.setText("已关注");
									collectionLayout.setBackgroundResource(R.drawable.collection_theme_off);
									tv.setText("恭喜找到熊（zu）窝（zhi）");
								}else {
									collectionImg.setImageResource(R.drawable.collection_no);
									collectionText.setText("关注");
									collectionLayout.setBackgroundResource(R.drawable.collection_theme_on);
									type = 1;
									tv.setText("知道你要远行，我们会想你的");
								}
								t.show();
								// Refetches theme info; initTheme now only updates the counts.
								themeDetailRun.run();
							}
						}
					});
		}
	};  

	@Override
	public void onRefresh() {
		// Clearing both flags and returning to page 1 makes the page response replace the list.
		isLoading = false;
		isLoadMore = false;
		pageIndex = 1;
		run.run();
		themeDetailRun.run();
	}

	@Override
	public void onLoadMore() {
		if (!isLoadMore && !isLoading) {
			footerHearView.setVisibility(View.VISIBLE);
			// A next page is requested only when the previous one came back full. With pageSize 10
			// and pageIndex 2, a list of 20 items (21 with a card posted here put first) means more
			// may exist, so page 3 is fetched; a list of 17 means everything is loaded.
			if (list.size() >= pageSize*pageIndex) {
				pageIndex++;
				isLoading = false;
				isLoadMore = true;
				run.run();
				animation1.start();
				footerImgView.setVisibility(View.VISIBLE);
				footerTextView.setText("加载中");
			}else if (list.size() < pageSize*pageIndex) {
				footerTextView.setText("已经全部加载完毕");
				footerImgView.setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动时到了最底部也触发加载事件
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
			this.onLoadMore();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				int position = data.getExtras().getInt("position");
				int commentCount = data.getExtras().getInt("commentcount");
				int praiseCount = data.getExtras().getInt("praisecount");
				int hasActed = data.getExtras().getInt("hasacted");
				// Positions beyond the current list size are skipped, as when a refresh has
				// shortened the list.
				if(list.size()>position){
					CardDetailEntity card = adapter.getItem(position);
					card.setCommentCount(commentCount);
					card.setPraiseCount(praiseCount);
					card.setHasActed(hasActed);
					adapter.updateItem(position,replyListView);
				}
				break;
				
			case POST_CARD_RESULT:
				if (data != null) {
					CardDetailEntity card = new CardDetailEntity();
					String title = data.getStringExtra("title");
					String content = data.getStringExtra("content");
					String themeName = data.getStringExtra("themeName");
					int themeId = data.getIntExtra("themeId", 0);
					String imageStr = data.getStringExtra("images");
					String[] imagePaths = null;
					// Example: "a.jpg,b.jpg" yields two image entities, each using its path as
					// both full and thumbnail path.
					if (!TextUtils.isEmpty(imageStr)) {
						imagePaths = imageStr.split(",");
					}
					card.setTitle(title);
					card.setContent(content);
					
					List<CardImageEntity> images = new ArrayList<CardImageEntity>();
					if (imagePaths != null) {
						for(int i = 0;i<imagePaths.length;i++){
							CardImageEntity image = new CardImageEntity();
							image.setPath(imagePaths[i]);
							image.setThumbnailPath(imagePaths[i]);
							images.add(image);
						}
					} 
					
					card.setImages(images);
					ThemeDetailEntity theme = new ThemeDetailEntity();
					theme.setTitle(themeName);
					theme.setId(themeId);
					card.setTheme(theme);
					card.setUser(MethodUtil.user);
					// The date stays empty until the success broadcast for this postKey sets it.
					card.setCreatedDate("");
				
					// Defaults to 0 when absent; the broadcasts look the card up by this same key.
					int postKey = data.getIntExtra("postKey", 0);
					postMap.put(postKey, card);
					// list is refilled in place with the new card first. Example: [A,B] becomes
					// [N,A,B].
					postList.clear();
					postList.add(card);//添加新帖子在最上面
					for(int i = 0;i<list.size();i++){
						postList.add(list.get(i));
					}
					list.clear();
					for(int i = 0;i<postList.size();i++){
						list.add(postList.get(i));
					}
					adapter.notifyDataSetChanged();
				}
				
				break;
			default:
				break;
			}
		}
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.post.card.theme")){
				int postKey = intent.getIntExtra("postKey", 0);
				int cardId = intent.getIntExtra("cardId", 0);
				// The pending card is looked up by key and found with indexOf. If present, it
				// receives the server id and the "刚刚" date; the key is dropped either way.
				CardDetailEntity card = postMap.get(postKey);
				int index = adapter.getList().indexOf(card);
				if(index>=0){
					adapter.getList().get(index).setId(cardId);
					adapter.getList().get(index).setCreatedDate("刚刚");
				}
				postMap.remove(postKey);
				adapter.notifyDataSetChanged();
			}else if(action.equals("com.post.card.theme.fail")){
				int postKey = intent.getIntExtra("postKey", 0);
				CardDetailEntity card = postMap.get(postKey);
				// A failed post removes the card that was inserted at once.
				adapter.getList().remove(card);
				postMap.remove(postKey);
				adapter.notifyDataSetChanged();
			}
		}
		
	};
	
	private Handler handler = new Handler(){
		 @Override   
		 public void handleMessage(Message msg) {   
		     super.handleMessage(msg);   
		     switch(msg.what){   
		        case 2:
		        	replyListView.stopRefresh();  
		            break;
		     }
		 }
	};
	
	private void registerBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter(); 
		myIntentFilter.addAction("com.post.card.theme");//发帖成功
		myIntentFilter.addAction("com.post.card.theme.fail");//发帖失败
		// Registered in onCreate and unregistered in onDestroy, which then nulls the field.
		registerReceiver(mBroadcastReceiver, myIntentFilter); 
	}
	
   @Override
    protected void onDestroy() {
     	super.onDestroy();
     	if(mBroadcastReceiver!=null)
     	  unregisterReceiver(mBroadcastReceiver);
     	mBroadcastReceiver = null;
    }
   
   @Override
	protected void onResume() {
		super.onResume();
		// Analytics page start here pairs with the page end in onPause.
		MobclickAgent.onPageStart(mPageName); 
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, mPageName);
		// Fetching only while the list is empty keeps loaded cards on return. A theme whose first
		// load returned no cards refetches on every resume.
		if(list.size() == 0){
			initData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName); 
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd( this, mPageName );
	}
   
}
