/*
 * Shows a paged list of forum posts of the kind chosen by type, loaded from a web API, with
 * pull-to-refresh at the top and load-more at the bottom. getData, onRefresh, onLoadMore and the
 * hint tap set the isLoading or isLoadMore flag and call loadingCard, which builds url through
 * updateUrl and runs the GET or POST runnable. Their callbacks fill the shared list, reset both
 * flags and call accessState, which switches between the list and the hint view and posts delayed
 * messages to handler. Post broadcasts put a new card at the top through setHeaderPostCard, and
 * postMap tracks it until success or failure arrives. onDestroy writes the adapter list to ACache
 * under cacheType.
 */
package com.rendavan.activity.brooderbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.adapter.CardAdapter;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.CardImageEntity;
import com.rendavan.entity.ThemeDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.ACache;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.JsonCards;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class FindCardFragment extends Fragment implements
		PulltoRefreshListener, View.OnClickListener, AbsListView.OnScrollListener {

	private Context mContext;
	private View view;
	private LoadingListView cardList;
	private CardAdapter adapter;
	// The same list object is given to the adapter in initView, so the network callbacks change it
	// in place and then only need notifyDataSetChanged.
	private List<CardDetailEntity> list = new ArrayList<CardDetailEntity>();
	// For type 1 a copy of the last loaded content; setHeaderPostCard prepends new posts to it,
	// and findCardRunV2 appends to it when it is not empty, so prepended cards stay on top.
	private List<CardDetailEntity> oldList = new ArrayList<CardDetailEntity>();
	private List<CardDetailEntity> postList = new ArrayList<CardDetailEntity>();
	// Maps the caller's postKey to the placeholder card shown while a post is being sent; the
	// success or fail broadcast with the same key updates or removes that card.
	private Map<Integer, CardDetailEntity> postMap = new HashMap<Integer, CardDetailEntity>();
	// One-based page number: onLoadMore increments it, and it is decremented again when the
	// request fails or no more pages exist.
	private int pageIndex = 1;
	private int pageSize = 10;
	// 1新帖优先   2最热  3我的关注
	private int type = 1;
	private View hintLayout;
	private ImageView hintImg;
	private TextView hintText;
	private String noNetWorkStr;
	private String noDataStr;
	private Bitmap noNetWorkBm;
	private Bitmap noDataBm;
	// Set to 1 only when a request fails while the list is empty; onClick retries only while it is
	// nonzero.
	private int error;
	private View updateLayout;
	private TextView updateSizeText;

	private HeaderView mHeaderView = null;
	private Scroller mScroller = null;
	private View footerView;
	private ImageView footerImgView;
	private TextView footerTextView;
	private AnimationDrawable animation1;
	// isLoading marks a first or refresh load and isLoadMore a next-page load; both false means
	// idle, and every callback resets both.
	private boolean isLoading = false;
	private boolean isLoadMore = false;
	private View footerHeaderView;
	// 请求参数
	private String url;
	// POST body: loadingCard resets it to an empty cursor for a fresh load, and onLoadMore fills
	// it with the last item's id and date.
	private String json = "";

	private String beforeDateTime = "";
	private String beforeTopicId = "";
	// 时间计数类
	private TimeCount time;
	// 加载弹框
	private AlertDialog loadingDlg;

	// Count of new posts from the refresh check; handler message 3 shows it and then resets it to
	// 0.
	private int updateSize;
	// 是否对用户可见
	private boolean isVisibleToUser;
	// 创建数据缓存对象
	private ACache mCache;
	// Gson
	private Gson gson;

	// ACache key chosen from type by getCacheType; onDestroy stores the list under it.
	private String cacheType = "";

	private Boolean misRegister = false;
	// Last login token seen by isTokenStatus, used to notice a change of signed-in user.
	private String token;

	public FindCardFragment() {

	}

	@SuppressLint("ValidFragment")
	public FindCardFragment(int type) {
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept and returned on later calls, so inflation, receiver registration and
		// the rest of the setup run once per fragment instance.
		if (null != inflater && null == view) {
			view = inflater.inflate(R.layout.tab_findcard_layout, null);
			mInflater = inflater;
			mContext = getContext();
			// Registered here and unregistered in onDestroy; misRegister records that this
			// happened.
			registerBoradcastReceiver();
			mCache = ACache.get(getContext());
			gson = new Gson();
			// Needs type to be set already, so a type passed to the constructor or to setType
			// before this call decides the cache key.
			getCacheType();
			initView(view);
		}
		return view;
	}
	// 初始化数据
	private void initData() {
		String cards = mCache.getAsString(cacheType);
		if (!TextUtils.isEmpty(cards)) {
			JsonCards jsonCards = gson.fromJson(cards, JsonCards.class);
			if (jsonCards != null) {
				for (int i = 0; i < jsonCards.getResult().size(); i++) {
					list.add(jsonCards.getResult().get(i));
				}
			}

		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// 用户已退出时清空需要登录的列表
		if (type == 4 || type == 3) {
			// With no signed-in user the login-only lists are emptied, so accessState shows the
			// hint view instead of stale posts.
			if (MethodUtil.user == null) {
				list.clear();
				adapter.notifyDataSetChanged();
				accessState();
			}
		}
	}
	private void initView(View view) {
		t = MethodUtil.getToast(getContext());
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		// 2000 ms in total with a 1000 ms tick; only onFinish does anything, so the update banner
		// hides two seconds after it is shown.
		time = new TimeCount(2000, 1000);
		cardList = (LoadingListView) view.findViewById(R.id.findcard_list);
		// Both hint bitmaps are scaled to a bmSize by bmSize square taken from a dimension
		// resource.
		bmSize = (int) getResources().getDimension(R.dimen.no_hint_bm_size);
		noNetWorkStr = getResources().getString(R.string.no_network_hint);
		noDataStr = "还没有帖子哟，请去逛逛吧！";
		noDataBm = BitmapFactory.decodeResource(getResources(),
				R.drawable.no_data_hint);
		noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
		noNetWorkBm = BitmapFactory.decodeResource(getResources(),
				R.drawable.no_network_hint);
		noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize, bmSize);
		hintLayout = view.findViewById(R.id.hint_layout);
		hintLayout.setOnClickListener(this);
		hintImg = (ImageView) view.findViewById(R.id.hint_img);
		hintText = (TextView) view.findViewById(R.id.hint_text);
		adapter = new CardAdapter(getContext(), list, false, this);
		// Header and footer are added before setAdapter, which older ListView versions require.
		initHeaderView(getContext());
		initFooterView(getContext());
		cardList.setAdapter(adapter);
		cardList.setOnScrollListener(this);
		// 更新
		updateLayout = view.findViewById(R.id.update_layout);
		updateSizeText = (TextView) view.findViewById(R.id.update_size);
	}
	// Hands the scroller and header to the list widget and registers this fragment as its
	// listener, so pull gestures reach onRefresh and onLoadMore.
	private void initHeaderView(Context context) {
		mHeaderView = new HeaderView(context);
		cardList.addHeaderView(mHeaderView);
		mScroller = new Scroller(getContext(), new DecelerateInterpolator());
		cardList.setmScroller(mScroller);
		cardList.setmHeaderView(mHeaderView);
		cardList.setListener(this);
	}
	// The footer's content view stays hidden until onLoadMore shows it; animation1 is the frame
	// animation drawn from rf_anim.
	private void initFooterView(Context context) {
		footerView = LayoutInflater.from(context).inflate(
				R.layout.footer_header, null);
		footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
		footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
		footerImgView.setImageResource(R.drawable.rf_anim);
		animation1 = (AnimationDrawable) footerImgView.getDrawable();
		footerHeaderView = footerView.findViewById(R.id.header_content);
		cardList.addFooterView(footerView);
	}

	// 获取帖子
	public void getData() {
		// Loads only when idle, visible, and either the login changed or nothing is shown. For
		// example, a visible page with 10 posts and the same token sends no request. isTokenStatus
		// is called first because it also records the new token.
		if (isLoading == false && isLoadMore == false
				&& (isTokenStatus() || list.size() == 0) && isVisibleToUser == true) {
			isLoading = true;
			loadingCard();
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Stored so that getData, also called from onStart, only loads while this page is the one
		// the user sees.
		this.isVisibleToUser = isVisibleToUser;
		// 当用户正在浏览该页面时才去加载
		if (isVisibleToUser) {
			getData();
		}
	}

	// Returns false when nobody is signed in. Otherwise it returns true when the stored token is
	// empty or differs from the user's, and then saves the user's token. Example: token empty and
	// user token "abc" gives true and stores "abc"; the next call gives false.
	private boolean isTokenStatus() {
		boolean result = false;
		if (MethodUtil.user == null) {
			return result;
		}
			// 用户登陆状态改变
		if (TextUtils.isEmpty(token) && MethodUtil.user == null) {
			result = false;
		} else if (TextUtils.isEmpty(token) && MethodUtil.user != null) {
			result = true;
		} else if (!TextUtils.isEmpty(token) && MethodUtil.user == null) {
			result = true;
		} else if (MethodUtil.user != null) {
			if (!TextUtils.isEmpty(token)) {
				if (!token.equals(MethodUtil.user.getToken())) {
					result = true;
				}
			}
		}
		if (result) {
			token = MethodUtil.user.getToken();
		}
		return result;
	}


	// 下拉加载
	@Override
	public void onRefresh() {
		// Resets the page and cursor so the load below fetches the first page again.
		pageIndex = 1;
		pageSize = 10;
		beforeTopicId = "";
		beforeDateTime = "";
		String refreshDateTime = "";
		// For type 1, asks for posts newer than the top item's creation date; freshGetNewTopicsRun
		// only counts them for the banner. The URL is read inside run, so loadingCard overwriting
		// url afterwards does not change that request.
		if (type == 1) {
			if (list.size() > 0) {
				refreshDateTime = list.get(0).getCreatedDate();
			}
			url = "http://app.host.example/am-v30/api/FreshGetNewTopics_v2/"
					+ refreshDateTime + "/";
			freshGetNewTopicsRun.run();
		}
		if (isLoading == false && isLoadMore == false) {
			if (type == 3) {
				url = "http://app.host.example/am-v30/api/GetTopicsByFollowThemes/1/"
						+ pageIndex + "/" + pageSize;
			}
			isLoading = true;
			isLoadMore = false;
			loadingCard();
		}
	}
	
	// Always rebuilds url first. Types 2 and 3 use GET. Others use POST unless type 4 has no
	// signed-in user, in which case no request is sent and accessState shows the hint.
	private void loadingCard() {
		this.updateUrl();
		// 2最热、3我的关注用GET请求，其余用POST请求
		if (type == 3 || type == 2) {
			findCardRunV2.run();
		} else if ((type != 4 && type != 3) || MethodUtil.user != null) {
			// isLoading means a fresh load, so the cursor is emptied; during load-more isLoading
			// is false and json keeps the cursor built in onLoadMore.
			if (isLoading) {
				json = "{\"request\":{\"beforeTopicId\":\"\", \"beforeDateTime\":\"\"}}";
			}
			findCardRun.run();
		} else {
			accessState();
		}
	}
	// 上拉加载
	@Override
	public void onLoadMore() {
		footerHeaderView.setVisibility(View.VISIBLE);
		if (isLoadMore == false && isLoading == false) {
			// The hot list comes from one request with a fixed count, so there is never a next
			// page.
			if (type == 2) {
				footerTextView.setText("已经全部加载完毕");
				footerImgView.setVisibility(View.GONE);
				return;
			}
			// A full last page means another may exist. Example: pageIndex 1 with 10 items moves
			// to page 2 with the tenth item as cursor, while 7 items (fewer than 10) shows the
			// end-of-list text.
			if (list.size() == pageSize * pageIndex) {
				isLoading = false;
				isLoadMore = true;
				pageIndex++;
				if (type == 3) {
					url = "http://app.host.example/am-v30/api/GetTopicsByFollowThemes/1/"
							+ pageIndex + "/" + pageSize;
				} 
				// Only the last index matches, so the cursor is the id and creation date of the
				// last item shown.
				for (int i = 0; i < list.size(); i++) {
					if (i == list.size() - 1) {
						beforeTopicId = list.get(i).getId() + "";
						beforeDateTime = list.get(i).getCreatedDate();
					}
				}
				animation1.start();
				footerImgView.setVisibility(View.VISIBLE);
				footerTextView.setText("加载中");
				json = "{\"request\":{\"beforeTopicId\":\"" + beforeTopicId
						+ "\", \"beforeDateTime\":\"" + beforeDateTime + "\"}}";
				loadingCard();
			} else if (list.size() < pageSize * pageIndex) {
				footerTextView.setText("已经全部加载完毕");
				footerImgView.setVisibility(View.GONE);
				pageIndex--;
			}
		}
	}

	
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.hint_layout:
			// Retries only after a network failure with an empty list; the loading dialog created
			// here is dismissed through accessState.
			if (error != 0) {
				error = 0;
				isLoading = true;
				isLoadMore = false;
				loadingDlg = MethodUtil.creatDialog(getContext(),
						hintLayout);
				loadingCard();
			}
			break;
		}

	}

	// Dismisses after 500 ms by posting message 1, so the dialog does not just flash.
	private void dissDialog() {
		if (loadingDlg != null) {
			if (loadingDlg.isShowing()) {
				handler.sendEmptyMessageDelayed(1, 500);
			}
		}
	}

	// Ends any load: clears both flags, stops the pull header after one second with message 2,
	// shows the list or the hint depending on whether it is empty, and stores the item count as
	// the hint's tag.
	private void accessState() {
		isLoading = false;
		isLoadMore = false;
		if (isLoading == false) {
			handler.sendEmptyMessageDelayed(2, 1000);
		}
		if (hintLayout != null) {
			hintLayout.setTag(list.size());
			if (list.size() == 0) {
				cardList.setVisibility(View.GONE);
				hintLayout.setVisibility(View.VISIBLE);
			} else {
				cardList.setVisibility(View.VISIBLE);
				hintLayout.setVisibility(View.GONE);
			}
		}
		if (null != loadingDlg) {
			dissDialog();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getData();
	}


	/**
	 * POST请求帖子列表
	 */
	private Runnable findCardRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.postJson(url + (MethodUtil.user == null ? "" : MethodUtil.user.getToken()), json,
					new ResultCallback<ResponseObject<List<CardDetailEntity>>>() {

						@Override
						public void onError(Request request, Exception e) {
							// Undoes the page increment so the next load-more asks for the same
							// page again.
							if (isLoadMore) {
								pageIndex--;
							}
							isLoading = false;
							isLoadMore = false;
							// The network hint and retry flag are used only when nothing is shown;
							// otherwise the old posts stay visible.
							if (list.size() == 0) {
								hintImg.setImageBitmap(noNetWorkBm);
								hintText.setText(noNetWorkStr);
								error = 1;
							} else {
								hintLayout.setVisibility(View.GONE);
							}
							accessState();
						}

						@Override
						public void onResponse(ResponseObject<List<CardDetailEntity>> response) {
							// A fresh load replaces the list; load-more appends to it.
							if (!isLoadMore) {
								list.clear();
							}
							if (response != null && response.getResponse() != null
									&& response.getResponse().getResult() != null) {
								for (int i = 0; i < response.getResponse().getResult()
										.size(); i++) {
									list.add(response.getResponse().getResult().get(i));
								}
								if (adapter != null) {
									adapter.setList(list);
									adapter.notifyDataSetChanged();
								}
							}
							// Keeps a copy for type 1 so setHeaderPostCard can prepend to the
							// loaded content.
							if (type == 1) {
								oldList.clear();
								for (int i = 0; i < list.size(); i++) {
									oldList.add(list.get(i));
								}
								
							}
							isLoading = false;
							isLoadMore = false;
							if (list.size() == 0) {
								hintImg.setImageBitmap(noDataBm);
								hintText.setText(noDataStr);
							}
							accessState();
						}

					});
		}
	};

	/**
	 * 请求数据
	 */
	private Runnable findCardRunV2 = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn(url + (MethodUtil.user == null ? "" : MethodUtil.user.getToken()),
					new ResultCallback<ResponseObject<List<CardDetailEntity>>>() {

						@Override
						public void onError(Request request, Exception e) {
							if (isLoadMore) {
								pageIndex--;
							}
							isLoading = false;
							isLoadMore = false;
							if (list.size() == 0) {
								hintImg.setImageBitmap(noNetWorkBm);
								hintText.setText(noNetWorkStr);
								error = 1;
							} else {
								hintLayout.setVisibility(View.GONE);
							}
							accessState();
						}

						@Override
						public void onResponse(
								ResponseObject<List<CardDetailEntity>> response) {
							// A fresh load empties both lists, so the first page is appended
							// straight into list.
							if (!isLoadMore) {
								list.clear();
								oldList.clear();
							}
							if (response != null && response.getResponse() != null
									&& response.getResponse().getResult() != null) {
								for (int i = 0; i < response.getResponse().getResult()
										.size(); i++) {
									// After a card was prepended (oldList not empty), each item
									// goes into oldList and list is rebuilt from it, keeping the
									// prepended cards first; the adapter is refreshed after every
									// item.
									if (oldList.size() == 0) {
										list.add(response.getResponse().getResult().get(i));
									} else {
										oldList.add(response.getResponse().getResult().get(i));
										list.clear();
										for (int j = 0; j < oldList.size(); j++) {
											list.add(oldList.get(j));
										}
									}
									
									if (adapter != null) {
										adapter.setList(list);
										adapter.notifyDataSetChanged();
									}
								}
							}
							isLoading = false;
							isLoadMore = false;
							if (list.size() == 0) {
								hintImg.setImageBitmap(noDataBm);
								hintText.setText(noDataStr);
							}
							accessState();
						}

					});
		}
	};
	// Only counts new posts for the banner and ignores errors; message 3 shows the banner after
	// one second.
	private Runnable freshGetNewTopicsRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn(url + (MethodUtil.user == null ? "" : MethodUtil.user.getToken()),
					new ResultCallback<ResponseObject<List<CardDetailEntity>>>() {
						@Override
						public void onError(Request request, Exception e) {
						}
						@Override
						public void onResponse(ResponseObject<List<CardDetailEntity>> response) {
							if (response != null && response.getResponse() != null
									&& response.getResponse().getResult() != null) {
								updateSize = response.getResponse().getResult().size();
							}
							isLoading = false;
							isLoadMore = false;
							accessState();
							handler.sendEmptyMessageDelayed(3, 1000);
						}
					});
		}
	};
	
	private int bmSize;
	private TextView tv;
	private Toast t;
	// Message 1 dismisses the loading dialog, 2 ends the pull-refresh animation, and 3 shows the
	// update banner and starts the timer that hides it.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 弹框消失
			case 1:
				loadingDlg.dismiss();
				break;
			case 2:
				cardList.stopRefresh();
				break;
			case 3:
				if (updateSize > 0) {
					updateSizeText.setText("更新了" + updateSize + "条新帖子");
				} else {
					updateSizeText.setText("暂无帖子更新");
				}
				// Reset so a later banner does not repeat an old count.
				updateSize = 0;
				updateLayout.setVisibility(View.VISIBLE);
				time.start();
				break;
			default:
				break;
			}
		}
	};

	private LayoutInflater mInflater;

	// 帖子详情返回后更新列表
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				int position = data.getExtras().getInt("position");
				if (data.getExtras().getInt("delete_card") == 1) {
					adapter.getList().remove(position);
					adapter.notifyDataSetChanged();
					return;
				}
				int commentCount = data.getExtras().getInt("commentcount");
				int praiseCount = data.getExtras().getInt("praisecount");
				int hasActed = data.getExtras().getInt("hasacted");
				String name = data.getExtras().getString("name");
				String avatar = data.getExtras().getString("avatar");
				// adapter数据更新
				if (adapter.getList().size() > position) {
					CardDetailEntity item = adapter.getItem(position);
					item.setCommentCount(commentCount);
					item.setPraiseCount(praiseCount);
					item.setHasActed(hasActed);
					item.getUser().setNickName(name);
					item.getUser().setAvatar(avatar);
					// item更新
					adapter.updateItem(position, cardList);
				}
				break;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Triggers load-more when scrolling stops with the last row visible; getCount includes the
		// header and footer.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			onLoadMore();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		cardList.setmTotalNumber(totalItemCount);
	}

	/**
	 * 时间计时类
	 */
	private class TimeCount extends CountDownTimer {

		/**
		 * @param millisInFuture
		 *            :回调函数onFinish的总时间，countDownInterval:回调onTick的时间间隔
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			updateLayout.setVisibility(View.GONE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}
	// 更新url
	private void updateUrl() {
		if (type == 1) {
			url = "http://app.host.example/am-v30/api/GetNewOrHotTopics_v2/" + type + "/" + pageSize
					+ "/";
		} else if (type == 2) {
			url = "http://app.host.example/am-v30/api/GetHotTopics_v2/50/";
		} else if (type == 3) {
			url = "http://app.host.example/am-v30/api/GetTopicsByFollowThemes/1/"
					+ pageIndex + "/" + pageSize + "/";
		} else {
			url = "http://app.host.example/am-v30/api/GetUserTopics_v2/" + pageSize 
					+ "/";
		}
	}

	
	private void getCacheType() {
		if (type == 1) {
			cacheType = "NewOrTopics";
		} else if (type == 2) {
			cacheType = "GetHotTopics";
		} else if (type == 3) {
			cacheType = "GetTopicsByFollowThemes";
		} else {
			cacheType = "GetUserTopics";
		}
	}
	// Builds postList from the new card followed by the current content (oldList if not empty,
	// else list), copies it back into oldList and shows it. Example: 10 shown posts become 11 with
	// the new card first. setSelection(1) targets the first row after the header. postKey -1
	// leaves the card untracked.
	public void setHeaderPostCard(CardDetailEntity card, int postKey) {
		if (postKey != -1) {
			postMap.put(postKey, card);
		}
		postList.clear();
		postList.add(card);
		if (oldList.size() == 0) {
			for (int i = 0; i < list.size(); i++) {
				postList.add(list.get(i));
			}
		} else {
			for (int i = 0; i < oldList.size(); i++) {
				postList.add(oldList.get(i));
			}
		}
		oldList.clear();
		for (int i = 0; i < postList.size(); i++) {
			oldList.add(postList.get(i));
		}
		
		if (adapter == null) {
			adapter = new CardAdapter(mContext, postList, false, this);
		}
		adapter.setList(postList);
		adapter.notifyDataSetChanged();
		cardList.setSelection(1);
	}
	
	private void registerBoradcastReceiver() {  
	  IntentFilter intentFilter = new IntentFilter();  
	  intentFilter.addAction("com.post.card.brooderbox");
	  intentFilter.addAction("com.post.card.draft");
	  intentFilter.addAction("com.post.card.brooderbox.fail");
	  // Listens for post success, saved draft and post failure.
	  getActivity().registerReceiver(mBroadcastReceiver, intentFilter);  
	  misRegister = true;
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {  
	  
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	  
	      String action =intent.getAction();  
	      // Success: finds the placeholder stored under postKey, gives it the server id and the
	      // display date, and drops the map entry.
	      if(action.equals("com.post.card.brooderbox")){
	    	  int postKey = intent.getIntExtra("postKey", 0);
	    	  int cardId = intent.getIntExtra("cardId", 0);
	    	  CardDetailEntity cardPost = postMap.get(postKey);
	    	  int pos = adapter.getList().indexOf(cardPost);
	    	  if (pos >= 0) {
	    		  adapter.getList().get(pos).setId(cardId);
	    		  adapter.getList().get(pos).setCreatedDate("刚刚");
	    	  }
	    	  postMap.remove(postKey);
	    	  adapter.notifyDataSetChanged();
	    	  
	      }else if(action.equals("com.post.card.draft")){
	    	  // Builds a card from the draft extras. The comma-separated image paths are used for
	    	  // both the full image and the thumbnail, and the signed-in user is set as the
	    	  // author.
	    	  CardDetailEntity cardDetailEntity = new CardDetailEntity();
	    	  String title = intent.getStringExtra("title");
	    	  String content = intent.getStringExtra("content");
	    	  String themeName = intent.getStringExtra("themeName");
	    	  int themeId = intent.getIntExtra("themeId", 0);
	    	  String images = intent.getStringExtra("images");
	    	  String[] imageArray = null;
	    	  if (!TextUtils.isEmpty(images)) {
        		imageArray = images.split(",");
        	  }
	    	  cardDetailEntity.setTitle(title);
	    	  cardDetailEntity.setContent(content);
	    	  
	    	  List<CardImageEntity> imageEntities = new ArrayList<CardImageEntity>();
	    	  if (null != imageArray) {
		    	  for (int i = 0; i < imageArray.length; i++) {
		    		 CardImageEntity image = new CardImageEntity();
		    		 image.setPath(imageArray[i]);
		    		 image.setThumbnailPath(imageArray[i]);
		    		 imageEntities.add(image);
		    	  }
		      }
	    	  cardDetailEntity.setImages(imageEntities);
	    	  
	    	  ThemeDetailEntity theme = new ThemeDetailEntity();
	    	  theme.setTitle(themeName);
	    	  theme.setId(themeId);
	    	  cardDetailEntity.setTheme(theme);
	    	  cardDetailEntity.setUser(MethodUtil.user);
	    	  cardDetailEntity.setCreatedDate("刚刚");
	    	  int cardId = intent.getIntExtra("cardId", 0);
	    	  cardDetailEntity.setId(cardId);
	    	  // mContext is set only in onCreateView, so a draft that arrives before the view
	    	  // exists is not added.
	    	  if (null != mContext) {
	    		  setHeaderPostCard(cardDetailEntity, -1);
	    	  }
	    	  
	      } else if(action.equalsIgnoreCase("com.post.card.brooderbox.fail")){
	    	  // Failure: removes the placeholder from both oldList and the adapter list so it
	    	  // cannot come back through a later rebuild.
	    	  int postKey = intent.getIntExtra("postKey", 0);
	    	  CardDetailEntity fail = postMap.get(postKey);
	    	  oldList.remove(fail);
	    	  adapter.getList().remove(fail);
	    	  postMap.remove(postKey);
	    	  adapter.notifyDataSetChanged();
	      }
	        
	    }  
	};
	
	@Override
	public void onDestroy() {
	  super.onDestroy();
	  // Unregisters only once; the flag and null check stop a second unregister call.
	  if(misRegister && mBroadcastReceiver != null){
		  getActivity().unregisterReceiver(mBroadcastReceiver);  
		  mBroadcastReceiver = null;
		  misRegister = false;
	  }
	  // 退出缓存
	  String str = gson.toJson(adapter.getList());
	  // Wraps the array as an object with a result field, the shape that JsonCards is parsed from,
	  // and stores it with a save time of 86400.
	  str = "{\"result\":" + str + "}";
	  mCache.put(cacheType, str, 86400);
	}
}
