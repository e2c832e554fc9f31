package com.rendavan.activity.personal;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.daily.ALLThemeListActivity;
import com.rendavan.activity.daily.ThemeActivity;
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
import java.util.List;

@SuppressLint({"ViewHolder", "InflateParams"})
public class MyFollowThemeActivity extends Activity implements View.OnClickListener, PulltoRefreshListener, AbsListView.OnScrollListener {

	private String mPageName = "MyFollowThemeActivity";

	private Context mContext;

	private LoadingListView themeList;
	private ThemeAdapter adapter;
	
	private View hintLayout;
	private ImageView hintImg;
	private TextView hintText;
	private TextView tv;
	private Bitmap noDataBm;
	private Bitmap noNetWorkBm;
	private String noDataStr;
	private String noNetWorkStr;
	
	private Toast t;
	
	private int pageIndex = 1;
	private int pageSize = 10;
	
	private int themeId;
	private int themeIndex;
	
	private HeaderView mHeaderView = null;
	private Scroller mScroller = null;
	
	private List<ThemeDetailEntity> themes = new ArrayList<ThemeDetailEntity>();
	
	private String token;
	
	private boolean isLoading = false;
	private boolean isLoadMore = false;
	private boolean isFollow;
	
	private View footerView;
	private ImageView footerImgView;
	private TextView footerTextView;
	private View footerHeaderView;
	private AnimationDrawable animation1;
	
	private int themePicSize;
	private int bmSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_theme_layout);
		((TextView)findViewById(R.id.rendavan_header_name)).setText("关注的熊窝");
		findViewById(R.id.back).setOnClickListener(this);
		mContext = this;
		
		themePicSize = (int)getResources().getDimension(R.dimen.theme_avatar_size);
		if (MethodUtil.user != null) {
			token = MethodUtil.user.getToken();
		}
		bmSize = (int)getResources().getDimension(R.dimen.no_hint_bm_size);
		
		t = MethodUtil.getToast(mContext);
        // 获取toast上的文字TextView
        tv = (TextView) t.getView().findViewById(R.id.toast_text);
		
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		noNetWorkStr = getResources().getString(R.string.no_network_hint);
		noDataStr = "你还没有关注，快去逛逛吧！";
		noDataBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_data_hint);
		noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
		noNetWorkBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_network_hint);
		noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize, bmSize);
		hintLayout = findViewById(R.id.hint_layout);
		hintLayout.setOnClickListener(this);
        hintImg = (ImageView)findViewById(R.id.hint_img);
        hintText = (TextView)findViewById(R.id.hint_text);
		
		findViewById(R.id.more_theme).setOnClickListener(this);
		
		themeList = (LoadingListView)findViewById(R.id.my_theme_list);
		adapter = new ThemeAdapter();
		themeList.setDividerHeight(0);
		themeList.setOnScrollListener(this);
		initHeaderView(this);
		themeList.setAdapter(adapter);
	}

	private void initHeaderView(Context context) {
		mHeaderView = new HeaderView(context);
		themeList.addHeaderView(mHeaderView);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		themeList.setmScroller(mScroller);
		themeList.setmHeaderView(mHeaderView);
		themeList.setListener(this);
	}
	
	private void initFooterView(Context context) {
		footerView = LayoutInflater.from(context).inflate(
				R.layout.footer_header, null);
		footerImgView = (ImageView) footerView
				.findViewById(R.id.pull_icon);
		footerTextView = (TextView) footerView
				.findViewById(R.id.pull_text);
		footerImgView.setImageResource(R.drawable.rf_anim);
		animation1 = (AnimationDrawable) footerImgView.getDrawable();
		footerHeaderView = footerView.findViewById(R.id.header_content);
		themeList.addFooterView(footerView);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		isLoading = true;
		isLoadMore = false;
		pageIndex = 1;
		myThemeRun.run();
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
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			onBackPressed();
			break;
		case R.id.hint_layout:
			if(MethodUtil.network != 0){
				isLoading = true;
				isLoadMore = false;
				myThemeRun.run();
			}
			break;
		case R.id.more_theme:
			Intent intent = new Intent(this, ALLThemeListActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public void onRefresh() {
		if(!isLoading && !isLoadMore){
			isLoading = true;
			isLoadMore = false;
			pageIndex = 1;
			myThemeRun.run();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			onLoadMore();
		}
	}
	
	
	@Override
	public void onLoadMore() {
		if(!isLoading && !isLoadMore){
			if(themes.size() == pageSize * pageIndex){
				isLoading = false;
				isLoadMore = true;
				pageIndex++;
				myThemeRun.run();
			}else if(themes.size() < pageSize * pageIndex){
			}
		}
	}
	
	private Runnable myThemeRun = new Runnable() {
		
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.host.example/am-v30/api/MyFollowThemes/" + pageIndex + "/" + pageSize + "/" + token, new ResultCallback<ResponseObject<List<ThemeDetailEntity>>>() {
				@Override
				public void onError(Request request, Exception e) {
					if(!isLoadMore)
						handler.sendEmptyMessageDelayed(2, 1000);
					// 加载失败时恢复页码和加载状态，以便再次刷新或加载更多
					if(isLoadMore)
						pageIndex--;
					isLoading = false;
					isLoadMore = false;
					if (themes.size() == 0) {
						if (MethodUtil.network == 0) {
							hintImg.setImageBitmap(noNetWorkBm);
							hintText.setText(noNetWorkStr);
						} else {
							hintImg.setImageBitmap(noDataBm);
							hintText.setText(noDataStr);
						}
						hintLayout.setVisibility(View.VISIBLE);
					} else {
						hintLayout.setVisibility(View.GONE);
					}
				}
				@Override
				public void onResponse(ResponseObject<List<ThemeDetailEntity>> response) {
					if(!isLoadMore)
						themes.clear();
					if(response != null && response.getResponse().getResult() != null){
						for(int i = 0; i < response.getResponse().getResult().size(); i++){
							themes.add(response.getResponse().getResult().get(i));
						}
						adapter.notifyDataSetChanged();
					}
					if(isLoading){
						handler.sendEmptyMessageDelayed(2, 1000);
					}
					isLoading = false;
					isLoadMore = false;
					if (themes.size() == 0) {
						hintImg.setImageBitmap(noDataBm);
						hintText.setText(noDataStr);
						hintLayout.setVisibility(View.VISIBLE);
					} else {
						hintLayout.setVisibility(View.GONE);
					}
				}
			});
		}
	};
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 2:
				themeList.stopRefresh();
				break;
			}
		}
	};
	
	private class ThemeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return themes.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ThemeView tView;
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.my_follow_child, null);
				tView = new ThemeView();
				tView.themePic = (ImageView) convertView.findViewById(R.id.follow_pic);
				tView.themeName = (TextView) convertView.findViewById(R.id.follow_name);
				tView.followView = (TextView)convertView.findViewById(R.id.follow_view);
				tView.line1 = convertView.findViewById(R.id.line1);
				convertView.setTag(tView);
			}else{
				tView = (ThemeView) convertView.getTag();
			}
			final ThemeDetailEntity theme = themes.get(position);
			if (theme.getImage() != null) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.theme_pic)
						.showImageOnFail(R.drawable.theme_pic).cacheInMemory(true)
						.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				String imageUrl = theme.getImage();
				if (imageUrl.indexOf("http:") < 0) {
					imageUrl = "http://app.host.example/am-v30/" + imageUrl;
				}
				ImageLoader.getInstance().displayImage(imageUrl, tView.themePic, options,
						new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String arg0, View arg1) {

							}
							
							@Override
							public void onLoadingFailed(String arg0, View arg1,
									FailReason arg2) {

										}
							
							@Override
							public void onLoadingComplete(String arg0, View view,
									Bitmap bm) {
								ImageView iv = (ImageView)view;
								iv.setImageBitmap(MethodUtil.getIconBitmap(bm, themePicSize, themePicSize));
							}
							
							@Override
							public void onLoadingCancelled(String arg0, View arg1) {

							}
						});
			}
			tView.themeName.setText(theme.getTitle());
			tView.followView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isFollow){
						if(MethodUtil.user != null && MethodUtil.isFreeze()){
							MethodUtil.showFreezeToast(
									tv, t, mContext);
						}else{
							isFollow = true;
							themeId = theme.getId();
							themeIndex = position;
							if(themeIndex < themes.size())
								cancelFollowRun.run();
						}
					}
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ThemeActivity.class);
					intent.putExtra("themeId", theme.getId());
					intent.putExtra("themeName", theme.getTitle());
					mContext.startActivity(intent);
				}
			});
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
	
	private Runnable cancelFollowRun = new Runnable() {
		
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.host.example/am-v30/api/FollowTheme/" + themeId + "/" + 2 + "/" + MethodUtil.user.getToken(), new ResultCallback<ResponseObject>() {
				@Override
				public void onError(Request request, Exception e) {
					isFollow = false;
				}
				@Override
				public void onResponse(ResponseObject response) {
					if(response.getResponse().isSuccess()){
						tv.setText("知道你要远行，我们会想你的");
						themes.remove(themeIndex);
						adapter.notifyDataSetChanged();
						t.show();
					}
					if (themes.size() == 0) {
						hintImg.setImageBitmap(noDataBm);
						hintText.setText(noDataStr);
						hintLayout.setVisibility(View.VISIBLE);
					} else {
						hintLayout.setVisibility(View.GONE);
					}
					isFollow = false;
				}
			});
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (noDataBm != null)
			noDataBm.recycle();
		if (noNetWorkBm != null)
			noNetWorkBm.recycle();
	}
}
