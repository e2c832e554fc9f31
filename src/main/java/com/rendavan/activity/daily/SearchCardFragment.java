/*
 * Shows search results for one keyword: a scrolling list of cards, topped by a header that shows
 * related users and themes. setKey stores the keyword, clears earlier results and calls the shared
 * Runnable run, which posts a JSON paging cursor to the search endpoint. Its callback fills cards,
 * rebuilds the header through updateTopSearchData and switches between the list and the no-result
 * hint. Scrolling to the bottom while idle calls onLoadMore, which builds a cursor from the last
 * card and calls run again. The isLoading and isLoadMore flags allow one load-more request at a
 * time, and pageIndex is rolled back when a load-more fails.
 */
package com.rendavan.activity.daily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.CardDetailActivity;
import com.rendavan.activity.brooderbox.ImagePagerActivity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.SearchResultEntity;
import com.rendavan.entity.ThemeDetailEntity;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.IntegralStatusUtil;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CircularImageView;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 搜索 -- card 碎片
 */
@SuppressLint({ "InflateParams", "HandlerLeak", "RtlHardcoded" })
public class SearchCardFragment extends Fragment implements PulltoRefreshListener, OnScrollListener{
	// Passed to both analytics agents, as the page start in onResume and the page end in onPause,
	// so each start is matched by an end with the same name.
	private String mPageName = "SearchCardFragment"; // 碎片页面name(用于友盟和talkingData)
	private View view;		 								// 根view
	// The adapter reads this list directly. It is cleared by setKey and by every first-page
	// response, and load-more responses append to it, so adapter.notifyDataSetChanged must follow
	// each change.
	private List<CardDetailEntity> cards = new ArrayList<CardDetailEntity>(); // 推荐主题列表
	// Replaced on every response that has a result, load-more included, and read again by the
	// empty-result check.
	private List<ThemeDetailEntity> themes; // 相关主题列表
	private List<UserEntity> users; // 相关会员列表
	private HeaderView mHeaderView = null; // 列表头部视图(下拉刷新时使用)
	private Scroller mScroller = null;		// scroller(用于滑动)
	private LoadingListView listView; // 列表listView
	private SearchCardAdapter adapter;  	// 列表适配器
	private View footerView, footerHeaderView; // 列表脚部视图
	private ImageView footerImgView; 		// 列表脚部图片视图
	private TextView footerTextView; 		// 列表脚部文本视图
	private AnimationDrawable animation1; 	// 脚部加载动画
	// Starts true, so onLoadMore returns at once until the first response or error sets it to
	// false; that also stops the first response from posting the stopRefresh message.
	private boolean isLoading = true; 		// 是否正在加载数据
	private boolean isLoadMore = false; 	// 是否加载更多数据
	// Counts the pages requested so far. onLoadMore goes on only while every earlier page came
	// back full: with pageSize 10, pageIndex 2 and 20 cards it asks for page 3; with 17 cards it
	// shows the end-of-list text.
	private int pageIndex = 1; 	// 列表查询页码
	private int pageSize = 10; 	// 查询数量
	private String key = ""; 	// 搜索关键字
	// Holds "/" plus the token so it can be appended straight to request URLs; it stays empty when
	// no user is logged in.
	private String token = ""; 	// userId/token
	// The request body: a cursor with beforeTopicId and beforeDateTime. Empty values ask for the
	// first page, and onLoadMore fills them from the last card.
	private String json = "";	// 用于查询的json
	private int margin = 0; 	// 左右到边间隙距离
	private int marginBg = 0; 	// 图片左右间隙距离
	// Static, so it is shared by every instance of the fragment and replaced each time a root view
	// is inflated.
	private static ImageLoadingListenerImpl imageLoadingListener;	// 图片加载监听
	private View searchTopView;	//搜索列表头部视图
	private View avatarLayout;  // 会员列表根布局（用于控制显隐）
	private TextView avatarTotal;//会员列表标题提示（一共多少条）
	private LinearLayout avatarView;//存放会员头像容器
	private View themeLayout;  // 主题列表根布局（用于控制显隐）
	private LinearLayout themeListView;  // 主题列表容器
	private int childImgW, childImgH; //相关主题图片宽高
	private View hintLayout; //无数据提示布局
	private ImageView hintImg;
	private TextView hintText; 
	private int bmSize; 		//无搜索结果提示图片规格
	private String noDataStr; 	//无搜索结果提示文本
	private Bitmap noDataBm; 	//无搜索结果提示图片
	
	/**
	 * 碎片创建执行方法
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState){
		// Inflates and wires the views only once per fragment instance; later calls return the
		// same root view, so the fields keep pointing at live views.
		if(inflater != null && view == null){
			view = inflater.inflate(R.layout.search_list, null);
			
			// 相关主题图片宽高
			childImgW = (int)getContext().getResources().getDimension(R.dimen.theme_pic_size1);
			childImgH = (int)getContext().getResources().getDimension(R.dimen.theme_pic_size1);
			imageLoadingListener = new ImageLoadingListenerImpl();	// 用户头像显示监听实例
			
			// Order matters: initView creates listView, adapter and the hint views, and
			// initTopSearch creates searchTopView. initData may start a request whose callback
			// uses all of them.
			initView(); 		// 初始化view
			initTopSearch();	// 初始相关会员和主题首部列表
			initData();			// 初始数据
		}
		return view;
	}
	
	/**
	 * 初始化
	 */
	private void initData(){
		// 如果用户信息不为空，则获取用户id+token
		if(MethodUtil.user != null){
			token = "/" + MethodUtil.user.getToken();
		}
		
		// Requests only when nothing is loaded yet. The key is empty unless setKey ran before the
		// view existed; in that case setKey stored the key without requesting, and this call sends
		// it.
		if(cards.size() == 0){
			run.run();
		}
	}
	
	/**
	 * 初始化view
	 */
	private void initView(){
		// The hint bitmap is decoded and scaled to a bmSize square once, then reused by both the
		// error path and the empty-result path.
		bmSize = (int)getResources().getDimension(R.dimen.no_hint_bm_size); // 无搜索结果提示图片规格
		noDataStr = "未搜到您想要的结果..."; //无搜索结果提示文本
		noDataBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_data_hint);//无搜索结果提示图片
		noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
		
		margin = (int)getContext().getResources().getDimension(R.dimen.card_margin_left);
		marginBg = (int)getContext().getResources().getDimension(R.dimen.card_img_bg_margin);
		listView = (LoadingListView)view.findViewById(R.id.search_list);
		adapter = new SearchCardAdapter(getContext(), false);
		// Header and footer are added before setAdapter. Because the pull-down HeaderView goes in
		// first, it stays above searchTopView, which is added as a header later.
		initHeaderView(getContext());
		initFooterView(getContext());
		// Zero divider height; each card row shows or hides its own top and bottom lines instead.
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		listView.setNoRefresh(true);
		
		hintLayout = view.findViewById(R.id.hint_layout);
		hintImg = (ImageView)view.findViewById(R.id.hint_img);
		hintText = (TextView)view.findViewById(R.id.hint_text);
	}
	
	/**
	 * 初始化头view(下拉刷新)
	 */
	private void initHeaderView(Context context){
		mHeaderView = new HeaderView(context);
		listView.addHeaderView(mHeaderView);
		mScroller = new Scroller(getContext(), new DecelerateInterpolator());
		listView.setmScroller(mScroller);
		listView.setmHeaderView(mHeaderView);
		// The fragment is both the pull listener and the scroll listener. Bottom detection in
		// onScrollStateChanged is what starts load-more.
		listView.setListener(this);
		listView.setOnScrollListener(this);
	}
	
	/**
	 * 初始化加载脚部视图
	 */
	private void initFooterView(Context context){
		// The footer is added once. onLoadMore and the response callback only change its
		// visibility, text and animation.
		footerView = LayoutInflater.from(context).inflate(R.layout.footer_header, null);
		footerImgView = (ImageView)footerView.findViewById(R.id.pull_icon);
		footerTextView = (TextView)footerView.findViewById(R.id.pull_text);
		footerImgView.setImageResource(R.drawable.rf_anim);
		// The rf_anim resource is assumed to be an animation list; the cast fails if it yields any
		// other drawable type.
		animation1 = (AnimationDrawable) footerImgView.getDrawable();
		footerHeaderView = footerView.findViewById(R.id.header_content);
		listView.addFooterView(footerView);
	}
	
	/**
	 * 初始化相关主题和相关会员列表
	 */
	private void initTopSearch(){
		// Inflated once and reused for every search. It is attached to the list only by
		// updateTopSearchData, after a first-page response that has users or themes.
		searchTopView = LayoutInflater.from(getContext()).inflate(R.layout.search_top_layout, null);
		avatarLayout = searchTopView.findViewById(R.id.account_layout);
		avatarView = (LinearLayout)searchTopView.findViewById(R.id.user_avatar_layout);
		avatarTotal = (TextView)searchTopView.findViewById(R.id.account_total);
		themeLayout = searchTopView.findViewById(R.id.theme_layout);
		themeListView = (LinearLayout)searchTopView.findViewById(R.id.theme_list);
	}
	
	@Override
	public void onRefresh() {
		
	}
	
	/**
	 * 碎片恢复执行方法
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Must stay paired with the onPageEnd calls in onPause.
		MobclickAgent.onPageStart(mPageName); 	// 友盟
		TCAgent.onPageStart(getContext(), mPageName); // talkingData
	}
	
	/**
	 * 碎片暂停执行方法
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);		// 友盟
		TCAgent.onPageEnd(getContext(), mPageName);	// talkingData
	}
	
	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore(){
		// Refuses while the first load is still pending or another load-more is in flight;
		// otherwise the footer is made visible.
		if(this.isLoading || this.isLoadMore){return;}	// 正在加载则返回
		footerHeaderView.setVisibility(View.VISIBLE);
		String beforeTopicId = ""; // 起始id
		String beforeDateTime = ""; // 起始时间
		// The page was full, so more may exist. Example: pageSize 10, pageIndex 1 and 10 cards.
		if(cards.size() == pageSize * pageIndex){
			// Marks this request as load-more: the response then appends instead of clearing, and
			// an error rolls pageIndex back.
			isLoading = false;
			isLoadMore = true; // 加载更多
			pageIndex ++;		// 页码++
			
			// 如果列表>0则获取最后一条为起始id和时间
			for(int i = 0; i < cards.size(); i++){
				if(i == cards.size() - 1){
					beforeTopicId = cards.get(i).getId() + "";
					beforeDateTime = cards.get(i).getCreatedDate();
				}
			}
			// The server pages by the last card's id and time; pageIndex is never sent and is only
			// used locally for the full-page check.
			json = "{\"request\":{\"beforeTopicId\":\"" + beforeTopicId + "\", "
					+ "\"beforeDateTime\":\"" + beforeDateTime + "\"}}";
			run.run();
			animation1.start();
			footerImgView.setVisibility(View.VISIBLE);
			footerTextView.setText("加载中");
		}else{
			// The last page was short, so everything has been loaded and no request is made.
			footerTextView.setText("已经全部加载完毕");
			footerImgView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置搜索关键字
	 */
	public void setKey(String key){
		// searchTopView is non-null only once the view exists. The old header, cards and avatars
		// are cleared before the new keyword is searched.
		if(searchTopView != null){
			listView.removeHeaderView(searchTopView);
			cards.clear();
			avatarView.removeAllViews();
		}
		
		this.key = key;
		// An empty cursor and pageIndex 1 make the next request fetch the first page of the new
		// keyword.
		json = "{\"request\":{\"beforeTopicId\":\"\", "
				+ "\"beforeDateTime\":\"\"}}";
		pageIndex = 1;
		
		// 如果用户信息不为空，则获取用户id+token
		if(MethodUtil.user != null){
			token = "/" + MethodUtil.user.getToken();
		}
		// Before the view exists only the key is stored; initData sends the request when
		// onCreateView runs.
		if(view != null){
			run.run();
		}
	}
	
	// The single search request, shared by initData, setKey and onLoadMore. The URL is built from
	// key, pageSize and token at the moment run() is called; the body is the current json cursor.
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.postJson("http://app.service.example/am-v30/api/SearchTopics_v2/" + key + "/" + pageSize + token,
					json, new ResultCallback<ResponseObject<SearchResultEntity>>() {
				@Override
				public void onError(Request request, Exception e) {
					// A failed load-more takes back the pageIndex increment, so the next scroll to
					// the bottom asks for the same page again. A failed first page shows the
					// no-result hint instead of the list.
					if(isLoadMore){
						pageIndex --;
					}else{
						listView.setVisibility(View.GONE);
						hintLayout.setVisibility(View.VISIBLE);
						hintImg.setImageBitmap(noDataBm);
						hintText.setText(noDataStr);
					}
					// Both flags are cleared on every outcome so that a later scroll can load
					// more.
					isLoadMore = false;
					isLoading = false;
				}

				@Override
				public void onResponse(ResponseObject<SearchResultEntity> response) {
					// For a first page the old cards are dropped and the list jumps to the first
					// row below its headers.
					if(!isLoadMore){
						cards.clear();
						listView.setSelectionAfterHeaderView();
					}
					// With a null result, themes and users keep their earlier values and no cards
					// are added.
					if(response.getResponse().getResult() != null){
						themes = response.getResponse().getResult().getThemes();
						users = response.getResponse().getResult().getUsers();
						// The header is rebuilt only for a first page; load-more results replace
						// themes and users without redrawing it.
						if(!isLoadMore){
							updateTopSearchData();
						}
						for(int i = 0; i < response.getResponse().getResult().getTopics().size(); i++){
							cards.add(response.getResponse().getResult().getTopics().get(i));
						}
						adapter.notifyDataSetChanged();
					}
					// True for every response except the very first, while isLoading still has its
					// initial value; the message stops the list's refresh state after one second.
					if(!isLoading){
						handler.sendEmptyMessageDelayed(2, 1000);
					}
					isLoadMore = false;
					isLoading = false;
					// The hint replaces the list only when cards, themes and users are all empty,
					// so a keyword that matches only users still shows the header.
					if(cards.size() == 0 && (themes == null || themes.size() == 0) &&
							(users == null || users.size() == 0)){
						listView.setVisibility(View.GONE);
						hintLayout.setVisibility(View.VISIBLE);
						hintImg.setImageBitmap(noDataBm);
						hintText.setText(noDataStr);
					}else{
						hintLayout.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// A short page means the end was reached. Example: pageIndex 1 with 7
						// cards, and 7 < 10, shows the end-of-list text right away.
						if(cards.size() < pageSize * pageIndex){
							footerHeaderView.setVisibility(View.VISIBLE);
							footerTextView.setText("已经全部加载完毕");
							footerImgView.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	};
	
	/**
	 * 更新相关会员和主题列表
	 */
	private void updateTopSearchData(){
		// Removing before adding keeps searchTopView from being attached twice and places it after
		// the pull-down HeaderView.
		if(users == null && themes == null){
			return;
		}
		listView.removeHeaderView(searchTopView);
		listView.addHeaderView(searchTopView);
		if(users != null && users.size() > 0){
			addAccountView();
		}else{
			avatarLayout.setVisibility(View.GONE);
		}
		if(themes != null && themes.size() > 0){
			addThemeView();
		}else{
			themeLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 添加相关主题
	 */
	private void addThemeView(){
		themeLayout.setVisibility(View.VISIBLE);
		// Clears the rows from the previous search before inflating one row per theme.
		themeListView.removeAllViews();
		for(int i = 0; i < themes.size(); i++){
			final ThemeDetailEntity theme = themes.get(i);
			View themeView = LayoutInflater.from(getContext()).inflate(R.layout.search_theme_child, null);
			ImageView themePic = (ImageView)themeView.findViewById(R.id.follow_pic);
			TextView themeName = (TextView)themeView.findViewById(R.id.follow_name);
			TextView followView = (TextView)themeView.findViewById(R.id.follow_view);
			
			// Without an image URL the row keeps the picture defined in its layout.
			if(themes.get(i).getImage() != null){
				OkHttpClientService.displayAvatar(themePic, theme.getImage(), childImgW, childImgH);
			}
			themeName.setText(themes.get(i).getTitle());
			followView.setVisibility(View.GONE);
			
			// theme is final so that each click opens the theme it was built from.
			themeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), ThemeActivity.class);
					intent.putExtra("themeId", theme.getId());
					intent.putExtra("themeName", theme.getTitle());
					getContext().startActivity(intent);
				}
			});
			themeListView.addView(themeView);
		}
	}
	
	// Handles only message 2, which onResponse posts with a one-second delay to end the list's
	// refresh state.
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 2:
					listView.stopRefresh();
					break;
			}
		};
	};

	/**
	 * 列表滑动改变监听
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 当不滚动时
	    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
	        // 判断是否滚动到底部
	        if (view.getLastVisiblePosition() == view.getCount() - 1) {
	        	onLoadMore();
	        }
	    }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	}
	
	/**
	 * 添加相关会员列表
	 */
	private void addAccountView(){
		avatarLayout.setVisibility(View.VISIBLE);
		// The title is formatted with the number of users returned.
		avatarTotal.setText(getContext().getResources().getString(
				R.string.search_account_total, users.size()));
		avatarView.removeAllViews();
		
		// Screen width minus padding is split into five equal slots. Example: width 1080 and
		// padding 40 give 208 px for each avatar.
		WindowManager manager = getActivity().getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics(); 
		manager.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int padding = (int)getContext().getResources().getDimension(R.dimen.margin_theme);
		int length = (width - padding) / 5;
		
		// The same LayoutParams object is shared by every avatar, since all slots have the same
		// size.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(length, LinearLayout.LayoutParams.MATCH_PARENT);
		for(int i = 0; i < users.size(); i++){
			View userAvatar = LayoutInflater.from(getContext()).inflate(R.layout.user_avatar, null);
			userAvatar.setLayoutParams(params);
			ImageView userImg = (ImageView)userAvatar.findViewById(R.id.user_img);
			ImageView vipView = (ImageView)userAvatar.findViewById(R.id.vip_img);
			
			final UserEntity user = users.get(i);
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.user_test) // 设置图片在下载期间显示的图片
	        .showImageOnFail(R.drawable.user_test)  // 设置图片加载/解码过程中错误时候显示的图片
	        .cacheInMemory(true)    // 设置下载的图片是否缓存在内存中
	        .cacheOnDisk(true)      // 设置下载的图片是否缓存在SD卡中
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .build();
			ImageLoader.getInstance().displayImage(users.get(i).getAvatar(), userImg, options, new ImageLoadingListener() {
        		
        		@Override
        		public void onLoadingStarted(String imageUri, View view) {}
        		
        		@Override
        		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        			
        		}
        		
        		@Override
        		public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
        			ImageView iv = (ImageView)view;
        			iv.setImageBitmap(MethodUtil.getIconBitmap(bm, 80, 80));
        		}
        		
        		@Override
        		public void onLoadingCancelled(String imageUri, View view) {
        			
        		}
        	});
			
			// The VIP badge is hidden when specialMark is empty or "0", and shown for any other
			// value.
			if(TextUtils.isEmpty(user.getSpecialMark()) || "0".equals(user.getSpecialMark())){
				vipView.setVisibility(View.GONE);
			}else{
				vipView.setVisibility(View.VISIBLE);
			}
			userAvatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), AuthorDetailActivity.class);
					intent.putExtra("userId", user.getId());
					getContext().startActivity(intent);
				}
			});
			avatarView.addView(userAvatar);
		}
	}
	
	/**
	 * 图片加载监听(用户头像显示)
	 */
	public static class ImageLoadingListenerImpl extends SimpleImageLoadingListener {
	    /**
	     * A static synchronized list of URIs that have already faded in, shared by all listener
	     * instances, so each URI animates only the first time it is shown in the process.
	     */
	    public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	    @Override
	    public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
	        if (loadedBitmap != null) {
	            ImageView imageView = (ImageView) view;
	            boolean firstDisplay = !displayedImages.contains(imageUri);
	            if (firstDisplay) {
	                FadeInBitmapDisplayer.animate(imageView, 500);
	                displayedImages.add(imageUri);
	                System.out.println("===> loading " + imageUri);
	            }
	        }
	    }
	}
	
	/**
	 * 列表适配器
	 */
	private class SearchCardAdapter extends BaseAdapter implements OnClickListener{
		private Context context;
		private LayoutInflater layoutInflater;
		private Animation animation;
		private Toast t;
		private boolean isShowTopLine;
		/**
		 * Set by onClick just before greatRun runs: 1 when liking and 3 when unliking. The
		 * response callback reads it again to pick the toast text.
		 */
		private int type = 0; // 操作类型(1：欧呐 3：啊嘞)
		private int id = 0; // 推荐主题id
		private TextView tv_one; // 欧呐图标
		/**
		 * Builds the like request from the id, type and token fields at call time. Only a
		 * successful response shows the toast, and onError does nothing.
		 */
		private Runnable greatRun = new Runnable() {
			@Override
			public void run() {
				OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/ActTopic/" + id + "/" + type + token, 
						new ResultCallback<ResponseObject>() {

					@Override
					public void onError(Request request, Exception e) {
						
					}
					
					@Override
					public void onResponse(ResponseObject response) {
						if (response.getResponse().isSuccess()) {
							TextView tv = (TextView) SearchCardAdapter.this.t.getView().findViewById(
									R.id.toast_text);
							if (type == 3) {
								tv.setText("啊嘞？");
							} else {
								tv.setText("阿里嘎多");
							}
							SearchCardAdapter.this.t.show();
						}
					}
				});
			}
		};
		
		public SearchCardAdapter(Context context, boolean isShowTopLine){
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
			animation = AnimationUtils.loadAnimation(context, R.anim.show_one);
			this.isShowTopLine = isShowTopLine;
			t = MethodUtil.getToast(context);
		}
		
		@Override
		public int getCount() {
			return cards != null ? cards.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return cards != null ? cards.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CardView cardView = null;
			// View holder: the child views are looked up once per inflated row, and recycled rows
			// reuse them through the tag.
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.card_child, null);
				cardView = new CardView();
				cardView.cardImgLayout = (LinearLayout)convertView.findViewById(R.id.card_img_layout);
				cardView.cardTitle = (TextView)convertView.findViewById(R.id.card_title);
				cardView.cardContent = (TextView)convertView.findViewById(R.id.card_content);
				cardView.cardTheme = (TextView)convertView.findViewById(R.id.label_name);
				cardView.themeLayout = convertView.findViewById(R.id.theme_layout);
				cardView.cardTime = (TextView)convertView.findViewById(R.id.time);
				cardView.cardUserImg = (CircularImageView)convertView.findViewById(R.id.user_img);
				cardView.cardUserName = (TextView)convertView.findViewById(R.id.user_name);
				cardView.greatTotal = (TextView)convertView.findViewById(R.id.great_total);
				cardView.replyTotal = (TextView)convertView.findViewById(R.id.reply_total);
				cardView.replyLayout = convertView.findViewById(R.id.reply_layout);
				cardView.cardDetail = convertView.findViewById(R.id.card_content_layout);
				cardView.greatView = convertView.findViewById(R.id.great_layout);
				cardView.tv_one = (TextView) convertView.findViewById(R.id.tv_one);
				cardView.greatImg = (ImageView) convertView.findViewById(R.id.great_img);
				cardView.line = convertView.findViewById(R.id.bottom_line);
				cardView.line1 = convertView.findViewById(R.id.top_line);
				cardView.vipView = convertView.findViewById(R.id.vip_img);
				cardView.lvText = (TextView)convertView.findViewById(R.id.lv_num_text);
				convertView.setTag(cardView);
			}else{
				cardView = (CardView)convertView.getTag();
			}
			final CardDetailEntity card = cards.get(position);
			
			// Listeners are set again on every bind so that recycled rows open the card and
			// position they currently show.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CardDetailActivity.class);
					intent.putExtra("cardId", card.getId());
					intent.putExtra("cardDate", card.getCreatedDate());
					intent.putExtra("position", position);
					context.startActivity(intent);
				}
			});
			
			//设置用户等级数字和底色
			String lv=card.getUser().getMemberLevel();
			// The member level string is mapped by IntegralStatusUtil to both the badge background
			// and the number shown.
			cardView.lvText.setBackgroundResource(IntegralStatusUtil.getLvDrawable(lv));
			cardView.lvText.setText(IntegralStatusUtil.getLvNum(lv)+"");
			
			if(card.getImages().size() == 0){
				cardView.cardImgLayout.setVisibility(View.GONE);
			}else{
				cardView.cardImgLayout.setVisibility(View.VISIBLE);
				cardView.cardImgLayout.removeAllViews();
				// Casts context to Activity; the adapter is built from the fragment's
				// getContext(), which is the hosting activity.
				WindowManager manager = ((Activity)context).getWindowManager();
				DisplayMetrics outMetrics = new DisplayMetrics(); 
				manager.getDefaultDisplay().getMetrics(outMetrics);
				int width = outMetrics.widthPixels;
				int maxSize = 0;
				
				// 4张时每行两张，3张及以上时每行三张
				if(card.getImages().size() == 4){
					maxSize = 2;
				}else if(card.getImages().size() > 2 && card.getImages().size() != 4){
					maxSize = 3;
				}else{
					maxSize = card.getImages().size();
				}

				// Example: width 1080, margin 30 and three per row give (1080 - 60) / 3 = 340 px
				// per cell, and the image side is 340 minus twice marginBg.
				int length = (width - margin * 2) / maxSize;
				int length1 = length - marginBg * 2;
				LinearLayout.LayoutParams params = null;
				
				int size = card.getImages().size();
				LinearLayout imgLayout = null;
				final ArrayList<String> imageUrls = new ArrayList<String>();
				
				// 动态添加布局
				for(int i = 0; i < size; i++){
					if(card.getImages().size() > 1){
						params = new LinearLayout.LayoutParams(length1, length1);
					}else{
						// A lone image takes 60% of the usable width: (1080 - 60) * 0.6 = 612 px
						// square.
						int width1 = (int)((width - margin * 2) * 0.6);
						params = new LinearLayout.LayoutParams(width1, width1);
					}
					// Rows are filled in order. Each index that is a multiple of maxSize flushes
					// the previous row and starts a new one, and the last index flushes the final
					// row. Example: 5 images with maxSize 3 give rows [0,1,2] and [3,4].
					if(i == 0){
						imgLayout = new LinearLayout(context);
					}else if(i % maxSize == 0){
						cardView.cardImgLayout.addView(imgLayout);
						imgLayout = new LinearLayout(context);
					}
					
					View cardImgView = layoutInflater.inflate(R.layout.card_img_child, null);
					
					// 加载图片
					String imgUrl = card.getImages().get(i).getPath();
					ImageView cardImg = (ImageView)cardImgView.findViewById(R.id.card_img);
					cardImg.setScaleType(ScaleType.CENTER_CROP);
					// With three per row the inner gaps are doubled. With one per row, i % 1 is
					// always 0, so only the first margin branch is used.
					int res = 1;
					if(maxSize == 3){
						res = 2;
					}else if(maxSize == 2){
						res = 1;
					}
					
					
					// The first image in a row gets the left margin and the last gets no right
					// margin; middle images of a three-image row get no horizontal margin.
					if(i % maxSize == 0){ 
						params.setMargins(marginBg, marginBg, marginBg * res, marginBg * 2);
					}else if(i % maxSize == maxSize - 1){
						params.setMargins(marginBg * res, marginBg, 0, marginBg * 2);
					}else{
						params.setMargins(0, marginBg, 0, marginBg * 2);
					}
					cardImg.setLayoutParams(params);
					// imageUrls is filled during this loop and shared by every image's click
					// listener, so any image opens the pager with the full list and its own index.
					final int imageIndex = i;
					imageUrls.add(card.getImages().get(i).getPath());
					cardImg.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, ImagePagerActivity.class);
							intent.putExtra("image_urls", imageUrls);
							intent.putExtra("image_index", imageIndex);
							context.startActivity(intent);
							((Activity)context).overridePendingTransition(R.anim.img_out, R.anim.img_in);
						}
					});
					Glide.with(context)
				    .load(imgUrl)
				    .placeholder(R.color.card_list_line_color)
				    .centerCrop()
				    .error(R.color.card_list_line_color).into(cardImg);
					
					// A single image is aligned left; any larger grid is centered.
					if(card.getImages().size() == 1){
						cardView.cardImgLayout.setGravity(Gravity.LEFT);
					}else{
						cardView.cardImgLayout.setGravity(Gravity.CENTER);
					}
					
					imgLayout.addView(cardImgView);
					if(i == size - 1){
						cardView.cardImgLayout.addView(imgLayout);
					}
				}
			}
			
			if(card.getUser().getAvatar() != null){
				MethodUtil.setImgBitmap(cardView.cardUserImg, card.getUser().getAvatar(),
						R.drawable.user_test);
			}
			if(TextUtils.isEmpty(card.getUser().getSpecialMark())
					|| "0".equals(card.getUser().getSpecialMark())){
				cardView.vipView.setVisibility(View.GONE);
			}else{
				cardView.vipView.setVisibility(View.VISIBLE);
			}
			cardView.cardUserImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, AuthorDetailActivity.class);
					intent.putExtra("userId", card.getUser().getId());
					context.startActivity(intent);
				}
			});
			cardView.themeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ThemeActivity.class);
					intent.putExtra("themeId", card.getTheme().getId());
					intent.putExtra("themeName", card.getTheme().getTitle());
					context.startActivity(intent);
				}
			});
			cardView.replyLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CardDetailActivity.class);
					intent.putExtra("intentType", "reply");
					intent.putExtra("cardId", card.getId());
					context.startActivity(intent);
				}
			});
			cardView.tv_one.setTag(card);
			cardView.greatView.setTag(cardView.tv_one);
			if(card.getTitle() != null){
				String titleStr1 = "";
				try {
					// Escapes any "%" that is not followed by two hex digits, so that URLDecoder
					// does not reject it. Example: "50%off" becomes "50%25off", which decodes back
					// to "50%off". All the text below is set only when the title is non-null.
					titleStr1 = URLDecoder.decode(card.getTitle().replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				cardView.cardTitle.setText(titleStr1);
				MethodUtil.updateTextViewColor(cardView.cardTitle, key, context);
				
				String contentStr = MethodUtil.getHtmlStr(card.getContent());
				if(contentStr == null){
					contentStr = "";
				}
				
				// 获得关键字所在的位置
				ForegroundColorSpan yellowSpan = new ForegroundColorSpan(
						ContextCompat.getColor(context, R.color.orange));
				SpannableString spannableString = ParseEmojiMsgUtil.getExpressionString(
						context, contentStr, "", "", R.color.orange);
				// Case-insensitive search; only the first match of the key is colored orange.
				int start = contentStr.toLowerCase().indexOf(key.toLowerCase());
				if(start > -1){
					spannableString.setSpan(yellowSpan, start,
							start + key.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				cardView.cardContent.setText(spannableString);
				// Compares the raw content length with the length of the text the view now holds.
				// When the raw text is longer, it is cut to that length plus "...", and an
				// unclosed "[" left by the cut is dropped with everything after it. Example:
				// "ab[sm..." becomes "ab...".
				if(contentStr.length() > cardView.cardContent.length()){
					contentStr = contentStr.substring(0, cardView.cardContent.length()) + "...";
					if(contentStr.lastIndexOf("[") > contentStr.lastIndexOf("]")){
						contentStr = contentStr.substring(0, contentStr.lastIndexOf("[")) + "...";
					}
					// The LengthFilter caps the view's text at the truncated length.
					cardView.cardContent.setFilters(new InputFilter[]{new LengthFilter(contentStr.length())});
					spannableString = ParseEmojiMsgUtil.getExpressionString(
							context, contentStr, "", "", R.color.orange);
					cardView.cardContent.setFilters(new InputFilter[]{new LengthFilter(contentStr.length())});
					// The highlight is applied again only when the whole keyword lies inside the
					// truncated text.
					if(start > -1 && start < contentStr.length() && key.length()
							+ start < contentStr.length()){
						spannableString.setSpan(yellowSpan, start,
								start + key.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					cardView.cardContent.setText(spannableString);
				}
				cardView.greatTotal.setText(card.getPraiseCount() + "");
				cardView.replyTotal.setText(card.getCommentCount() + "");
				cardView.cardTheme.setText(card.getTheme().getTitle());
				String date = MethodUtil.getPostTime(card.getCreatedDate());
				cardView.cardTime.setText(date);
				cardView.cardUserName.setText(card.getUser().getNickName());
			}
			
			cardView.greatView.setOnClickListener(this);
			cardView.cardDetail.setTag(card);
			// The like icon reflects hasActed, which onClick updates locally when the user taps
			// it.
			if(card.getHasActed() == 1){
				cardView.greatImg.setImageResource(R.drawable.great_on);
			}else{
				cardView.greatImg.setImageResource(R.drawable.great_off);
			}
			
			// 添加分割线，显示隐藏
			if(position == cards.size() - 1){
				cardView.line.setVisibility(View.GONE);
			}else{
				cardView.line.setVisibility(View.VISIBLE);
			}
			if(position == 0 && isShowTopLine){
				cardView.line1.setVisibility(View.VISIBLE);
			}else{
				cardView.line1.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		@Override
		public void onClick(View view) {
			switch(view.getId()){
				case R.id.great_layout: // 点欧
					// getView stores tv_one as the tag of great_layout and the card as the tag of
					// tv_one; this chain is how the clicked card is found.
					tv_one = (TextView) view.getTag();
					final CardDetailEntity card1 = (CardDetailEntity)tv_one.getTag();
					View toastView = layoutInflater.inflate(R.layout.toast_text_layout, null);
					TextView toastText = (TextView)toastView.findViewById(R.id.toast_text);
					
					// Not logged in: shows the hint toast and sends nothing.
					if(MethodUtil.user == null){
						toastText.setText(R.string.great_hint_text);
						t.setView(toastView);
						t.show();
						return;
					}
					if(MethodUtil.user != null && MethodUtil.isFreeze()){
						MethodUtil.showFreezeToast(toastText, t, context);
						return;
					}
					
					tv_one = (TextView) view.getTag();
					// The pop-up animation plays only when liking, not when unliking.
					if(card1.getHasActed() == 0){
						tv_one.setVisibility(View.VISIBLE);
						tv_one.startAnimation(animation);
					}
					TextView total = (TextView)view.findViewById(R.id.great_total);
					ImageView totalImg = (ImageView)view.findViewById(R.id.great_img);
					id = card1.getId();
					// Toggles the like state on the local card before the request is sent: type 1
					// adds one to the count and type 3 subtracts one.
					if(card1.getHasActed() == 0){
						type = 1;
						card1.setHasActed(1);
						card1.setPraiseCount(card1.getPraiseCount() + 1);
						totalImg.setImageResource(R.drawable.great_on);
					}else{ // 点啊嘞
						type = 3;
						card1.setHasActed(0);
						card1.setPraiseCount(card1.getPraiseCount() - 1);
						totalImg.setImageResource(R.drawable.great_off);
					}
					total.setText(card1.getPraiseCount() + "");
					// The token is read again here, since a user may have logged in after the
					// fragment was created.
					token = "/" + MethodUtil.user.getToken();
					
					// 点欧
					greatRun.run();
					
					// 1秒后消失
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							tv_one.setVisibility(View.GONE);
						}
					}, 1000);
					break;
				
			}
		}
		
		/**
		 * Holder for one card row's child views, stored as the row view's tag.
		 */
		private class CardView{
			public LinearLayout cardImgLayout;
			public TextView cardTitle;
			public TextView cardContent;
			public TextView cardTheme;
			public View themeLayout;
			public TextView cardTime;
			public CircularImageView cardUserImg;
			public TextView cardUserName;
			public TextView greatTotal;
			public TextView replyTotal;
			public TextView tv_one;
			public ImageView greatImg;
			public View replyLayout;
			public View cardDetail;
			public View greatView;
			public View line, line1;
			public View vipView;
			public TextView lvText;
		}
	}
	
	/**
	 * 相关主题列表适配器
	 */
	private class ThemeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reads the fragment's themes field, so its rows follow the latest response.
			return themes == null ? 0 : themes.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the same view-holder pattern as SearchCardAdapter, with the my_follow_child row
			// layout.
			ThemeView tView = null;
			
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.my_follow_child, null);
				tView = new ThemeView();
				tView.themePic = (ImageView)convertView.findViewById(R.id.follow_pic);
				tView.themeName = (TextView)convertView.findViewById(R.id.follow_name);
				tView.followView = (TextView)convertView.findViewById(R.id.follow_view);
				tView.line1 = convertView.findViewById(R.id.line1);
				convertView.setTag(tView);
				
			}else{
				tView = (ThemeView)convertView.getTag();
			}
			final ThemeDetailEntity theme = themes.get(position);
			if(theme.getImage() != null){
				OkHttpClientService.displayAvatar(tView.themePic, theme.getImage(), childImgW, childImgH);
			}
			tView.themeName.setText(theme.getTitle());
			tView.followView.setVisibility(View.GONE);
			
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), ThemeActivity.class);
					intent.putExtra("themeId", theme.getId());
					intent.putExtra("themeName", theme.getTitle());
					getContext().startActivity(intent);
				}
			});
			
			// The last theme row hides its divider line.
			if(position == themes.size() - 1){
				tView.line1.setVisibility(View.GONE);
			}else{
				tView.line1.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		private class ThemeView{
			private ImageView themePic;
			private TextView themeName;
			private TextView followView;
			private View line1;
		}
	}
}
