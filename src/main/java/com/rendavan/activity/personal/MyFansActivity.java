/*
 * Shows the signed-in user's fans as a paged list that supports pull-to-refresh and loading more
 * rows when the user scrolls to the end. Refresh, load-more and a tap on the hint panel after a
 * failed load all set pageIndex and the isLoading/isLoadMore flags, then run followUserRun to
 * request one page. When the request returns, its callbacks replace or append to users, clear the
 * flags, and schedule the end of the refresh spinner and the loading dialog through handler. They
 * also switch between the list and a hint panel showing either a no-data or a no-network picture.
 * The users list is shared by the adapter, the paging check and the hint logic.
 */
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
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.rendavan.activity.daily.AuthorDetailActivity;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CircularImageView;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers getView, which inflates rows without a parent.
 */
@SuppressLint("ViewHolder")
public class MyFansActivity extends Activity implements OnClickListener,PulltoRefreshListener, OnScrollListener{

	private Context mContext;
	private String mPageName = "MyFansActivity";
	/**
	 * pageIndex counts from 1, so after page n loads with pageSize 15, users holds at most 15 * n
	 * entries.
	 */
	private int pageIndex = 1,pageSize = 15;
	private View hintLayout;
	private ImageView hintImg;
	private TextView hintText;
	private LoadingListView listView;
	private AuthorAdapter adapter;
	private int userId;
	private String token,noDataStr,noNetWorkStr;
	/**
	 * error is set to 1 only when a request fails while no rows are shown, and only then does
	 * tapping the hint panel retry.
	 */
	private int bmSize,error,userIndex,userPicSize;
	private Bitmap noDataBm,noNetWorkBm;
	private AlertDialog loadingDlg;

	private HeaderView mHeaderView = null;
	private Scroller mScroller = null;

	private View footerView;
	private ImageView footerImgView;
	private TextView footerTextView;
	private AnimationDrawable animation1;
	private View footerHeaderView;
	/**
	 * isLoading marks a full reload in flight and isLoadMore marks an append of the next page.
	 * Either flag blocks new refresh and load-more requests, and onResponse reads isLoadMore to
	 * decide between clearing and appending.
	 */
	private boolean isLoading = false,isLoadMore = false;
	/**
	 * Backs the adapter and is changed only in onResponse.
	 */
	private List<UserEntity> users = new ArrayList<UserEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_follow_author_layout);
		init();
	}

	private void init() {
		mContext = this;
		((TextView)findViewById(R.id.rendavan_header_name)).setText("我的粉丝");
		findViewById(R.id.back).setOnClickListener(this);
		listView = (LoadingListView) findViewById(R.id.author_listview);
		listView.setDividerHeight(0);
		adapter = new AuthorAdapter();
		// With no signed-in user, token stays null.
		if (MethodUtil.user!=null){
			token = MethodUtil.user.getToken();
		}

		// Both hint bitmaps are decoded and scaled to a bmSize square once, reused on every state
		// change, and recycled in onDestroy.
		bmSize = (int) getResources().getDimension(R.dimen.no_hint_bm_size);
		noNetWorkStr = getResources().getString(R.string.no_network_hint);
		noDataStr = "你还没有任何粉丝…！";
		noDataBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_data_hint);
		noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
		noNetWorkBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_network_hint);
		noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize, bmSize);
		userPicSize = (int) getResources().getDimension(R.dimen.theme_avatar_size);
		// On older platform versions ListView accepts headers only before setAdapter, so the
		// header is added first.
		initHeaderView(this);
		listView.setAdapter(adapter);

		hintLayout = findViewById(R.id.hint_layout);
		hintLayout.setOnClickListener(this);
		hintImg = (ImageView) findViewById(R.id.hint_img);
		hintText = (TextView) findViewById(R.id.hint_text);

		// The first page loads at once with both flags false, so the response fills the empty
		// list.
		followUserRun.run();
	}

	private void initHeaderView(Context context){
		mHeaderView = new HeaderView(context);
		listView.addHeaderView(mHeaderView);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		listView.setmScroller(mScroller);
		listView.setmHeaderView(mHeaderView);
		listView.setListener(this);
		listView.setOnScrollListener(this);
	}

	/**
	 * Inflates the footer row, keeps its icon's frame animation in animation1, and adds the row as
	 * a list footer.
	 */
	private void initFooterView(Context context){
		footerView = LayoutInflater.from(context).inflate(R.layout.footer_header, null);
		footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
		footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
		footerImgView.setImageResource(R.drawable.rf_anim);
		animation1 = (AnimationDrawable) footerImgView.getDrawable();
		footerHeaderView = footerView.findViewById(R.id.header_content);
		listView.addFooterView(footerView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking for the analytics agents is paired here and in onPause under mPageName.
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
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header row, so this fires when scrolling stops on the very last
		// row. For example, a header plus 15 users gives a count of 16 and a last visible position
		// of 15.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			onLoadMore();
		}
	}

	private class AuthorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the UserEntity, so code that needs the entity reads users
			// directly.
			return position;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserView uView = null;
			// New rows cache their child views in a UserView tag and recycled rows reuse it. Each
			// field below is therefore set again on every bind so that a recycled row does not
			// keep another row's data.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.my_follow_child2, null);
				uView = new UserView();
				uView.userPic = (CircularImageView) convertView
						.findViewById(R.id.follow_pic);
				uView.userName = (TextView) convertView
						.findViewById(R.id.follow_name);
				uView.followView = (TextView) convertView
						.findViewById(R.id.follow_view);
				uView.userSig = (TextView) convertView
						.findViewById(R.id.follow_hint);
				uView.line1 = convertView.findViewById(R.id.line1);
				uView.vipView = (ImageView) convertView.findViewById(R.id.vip_img);
				convertView.setTag(uView);
			} else {
				uView = (UserView) convertView.getTag();
			}
			final UserEntity user = users.get(position);
			if (user.getAvatar() != null) {
				String avatarUrl = user.getAvatar();
				// Relative avatar paths get the server base prepended, and any value containing
				// "http:" is used as it is.
				if (avatarUrl.indexOf("http:")<0){
					avatarUrl = "http://app.fanservice.example/am-v30/"+avatarUrl;
				}
				MethodUtil.setImgBitmap(uView.userPic, avatarUrl,R.drawable.user_test);
			}
			// The badge is hidden when specialMark is null, empty or "0", and any other value
			// shows it.
			if (TextUtils.isEmpty(user.getSpecialMark())||"0".equals(user.getSpecialMark())){
				uView.vipView.setVisibility(View.GONE);
			}else {
				uView.vipView.setVisibility(View.VISIBLE);
			}

			uView.userName.setText(user.getNickName());
			uView.userSig.setText(user.getSignature());

			uView.userSig.setVisibility(View.VISIBLE);
			uView.followView.setVisibility(View.GONE);
			// The listener captures this row's user on every bind, so a recycled row opens the
			// correct profile by passing the id to AuthorDetailActivity.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mContext, AuthorDetailActivity.class);
					intent.putExtra("userId", user.getId());
					mContext.startActivity(intent);
				}
			});
			// The separator is hidden under the last row only.
			if (position == users.size() - 1) {
				uView.line1.setVisibility(View.GONE);
			} else {
				uView.line1.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private class UserView {
			private CircularImageView userPic;
			private TextView userName;
			private TextView userSig, followView;
			private View line1;
			private ImageView vipView;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.hint_layout:
			// This path clears the error, shows a loading dialog, and runs a reload with
			// isLoadMore false so the response replaces the list. pageIndex is left unchanged.
			if (error != 0) {
				error = 0;
				isLoading = true;
				isLoadMore = false;
				loadingDlg = MethodUtil
						.creatDialog(this, hintLayout);
				followUserRun.run();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Ignored while any request is running; otherwise it restarts from page 1.
		if (!isLoading&&!isLoadMore) {
			isLoading = true;
			isLoadMore = false;
			pageIndex = 1;
			followUserRun.run();
		}
	}

	@Override
	public void onLoadMore() {
		if (!isLoading&&!isLoadMore) {
			// The next page is requested only if every page so far came back full. With 30 users
			// at pageIndex 2, page 3 is requested; with 27 users the last page was short, so
			// nothing more loads.
			if (users.size() == (pageSize*pageIndex)) {
				isLoading = false;
				isLoadMore = true;
				pageIndex++;
				followUserRun.run();
			} else if (users.size() < (pageSize*pageIndex)) {
				//没有可加载的数据了
			}
		}
	}
	private Runnable followUserRun = new Runnable() {

		@Override
		public void run() {
			// The path carries page number, page size and token as segments.
			OkHttpClientService.getAsyn("http://app.fanservice.example/am-v30/api/MyFans_v2/"
					+ pageIndex + "/" + pageSize + "/" + token,
					new ResultCallback<ResponseObject<List<UserEntity>>>() {

						@Override
						public void onError(Request request, Exception e) {
							hintLayout.setTag(users.size());
							// A failed append undoes the pageIndex increment from onLoadMore, so
							// the same page is requested next time.
							if (isLoadMore) {
								pageIndex--;
							}
							isLoading = false;
							isLoadMore = false;
							// The no-network panel appears only when nothing is shown; otherwise
							// the rows already loaded stay visible.
							if (users.size() == 0) {
								hintLayout.setVisibility(View.VISIBLE);
								hintImg.setImageBitmap(noNetWorkBm);
								hintText.setText(noNetWorkStr);
								error = 1;
							} else {
								hintLayout.setVisibility(View.GONE);
							}
							accessState();
						}

						@Override
						public void onResponse(ResponseObject<List<UserEntity>> response) {
							// A reload clears the list before adding the new page, and an append
							// keeps the existing rows.
							if (!isLoadMore) {
								users.clear();
							}
							// A null response or result adds nothing, so a reload then ends with
							// an empty list and the no-data panel.
							if (response != null) {
								if (response.getResponse().getResult() != null) {
									for (int i = 0; i < response.getResponse()
											.getResult().size(); i++) {
										users.add(response.getResponse().getResult()
												.get(i));
									}
									adapter.notifyDataSetChanged();
								}
							}
							isLoading = false;
							isLoadMore = false;
							hintLayout.setTag(users.size());
							// Called after the flags are cleared, so isLoading is false here and
							// the spinner stop is always scheduled.
							accessState();
							if (users.size() == 0) {
								hintLayout.setVisibility(View.VISIBLE);
								hintImg.setImageBitmap(noDataBm);
								hintText.setText(noDataStr);
							} else {
								hintLayout.setVisibility(View.GONE);
							}
						}
					});
		}

	};
	/**
	 * what 1 dismisses the loading dialog and what 2 ends the list's refresh state. Both are
	 * posted with a 1000 ms delay.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				//关闭加载提示框
				loadingDlg.dismiss();
				break;
			case 2:
				//关闭listview刷新状态
				listView.stopRefresh();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Dismissal is scheduled only while the dialog is showing.
	 */
	private void dissDialog() {
		if (loadingDlg.isShowing()) {
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	private void accessState() {
		if (!isLoading) {
			handler.sendEmptyMessageDelayed(2, 1000);
		}
		if (hintLayout != null) {
			// The list is shown only when users has rows, leaving the hint panel as the sole
			// content otherwise.
			if (users.size() != 0) {
				listView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.GONE);
			}
		}
		if (loadingDlg != null) {
			dissDialog();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//回收图片
		if (noDataBm != null) {
			// Frees the bitmaps decoded in init, and the fields are nulled so they are not used
			// again.
			noDataBm.recycle();
			noDataBm = null;
		}
		if (noNetWorkBm != null) {
			noNetWorkBm.recycle();
			noNetWorkBm = null;
		}
	}

}
