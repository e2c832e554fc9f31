/*
 * Shows a list of hot discussion cards that are fetched in one request and reloaded by pulling
 * down. onStart builds the token suffix and runs findCardRunV2, but only while the list is empty.
 * Its callback fills the shared list and hands it to the adapter. accessState then resets
 * isLoading, shows or hides the list, and posts delayed messages to handler, which dismisses the
 * loading dialog and stops the refresh header a second later. isLoading marks a full reload, so a
 * reload response replaces the list instead of appending to it.
 */
package com.rendavan.activity.daily;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.adapter.CardAdapter;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.util.MethodUtil;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多热议
 */
public class MoreHotCardActivity extends Activity implements View.OnClickListener, PulltoRefreshListener, AbsListView.OnScrollListener {

	private Toast t;

	private CardAdapter adapter;
	private LoadingListView cardList;

	private View hintLayout;
	private AlertDialog loadingDlg;

	/**
	 * Backs the adapter, and the request callback, accessState and onActivityResult all read or
	 * change it. Its size decides whether loadingCard fetches and whether the list is shown.
	 */
	private List<CardDetailEntity> list = new ArrayList<CardDetailEntity>();

	private HeaderView mHeaderView = null;
	private Scroller mScroller = null;

	private TextView tv;
	/**
	 * True while a full reload is pending; set by onRefresh and loadingCard, cleared by the
	 * response and again by accessState.
	 */
	private boolean isLoading = false;
	private String mPageName = "MoreHotCardActivity";

	private View footerView;
	private TextView footerTextView;
	private ImageView footerImgView;
	private AnimationDrawable animation1;
	private View footerHeaderView;
	/**
	 * Either empty or "/" plus the user token, appended to the request URL; rebuilt on every
	 * onStart so a login or logout between visits changes the next request.
	 */
	private String token = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_layout);
		TextView headerText = (TextView) findViewById(R.id.rendavan_header_name);
		headerText.setText("更多热议");
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);

		initView();
	}

	private void initView() {
		t = MethodUtil.getToast(this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		cardList = (LoadingListView) findViewById(R.id.task_list);
		cardList.setOnScrollListener(this);

		cardList.setDividerHeight(0);
		cardList.setOnScrollListener(this);
		adapter = new CardAdapter(this, list, false);
		hintLayout = findViewById(R.id.hint_layout);
		hintLayout.setOnClickListener(this);

		loadingDlg = MethodUtil.creatDialog(this,hintLayout);
		initHeaderView(this);
		initFooterView(this);
	}

	/**
	 * init header view
	 *
	 * @param context
     */
	private void initHeaderView(Context context) {
		mHeaderView = new HeaderView(context);
		// The header is added before setAdapter, which older ListView versions require for headers
		// to be wrapped around the adapter; the activity also registers itself as the list's
		// refresh listener.
		cardList.addHeaderView(mHeaderView);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		cardList.setmScroller(mScroller);
		cardList.setmHeaderView(mHeaderView);
		cardList.setListener(this);
		cardList.setAdapter(adapter);
	}

	/**
	 * init footer view
	 *
	 * @param context
     */
	private void initFooterView(Context context) {
		footerView = LayoutInflater.from(context).inflate(R.layout.footer_header, null);
		footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
		footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
		footerImgView.setImageResource(R.drawable.rf_anim);
		// getDrawable returns the rf_anim drawable just set, and the cast fails at runtime if that
		// resource is not an AnimationDrawable.
		animation1 = (AnimationDrawable) footerImgView.getDrawable();
		footerHeaderView = footerView.findViewById(R.id.header_content);
		cardList.addFooterView(footerView);
	}

	/**
	 * dissmiss dialog
     */
	private void dissDialog() {
		if (loadingDlg != null) {
			if (loadingDlg.isShowing()) {
				// Dismissal goes through message 1 a second later, so the dialog stays up at least
				// that long; nothing is posted when the dialog is null or already hidden.
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	}

	/**
	 * load state
     */
	private void accessState() {
		// Runs after every response and every error; isLoading has just been cleared, so message 2
		// is always posted and the refresh header stops one second later.
		isLoading = false;
		if (!isLoading) {
			handler.sendEmptyMessageDelayed(2, 1000);
		}

		if (hintLayout != null) {
			// The tag holds the current item count; e.g. 0 after an empty or failed first load
			// sets the list GONE, leaving hintLayout, whose click retries the request.
			hintLayout.setTag(list.size());
			if (list.size() != 0) {
				cardList.setVisibility(View.VISIBLE);
			} else {
				cardList.setVisibility(View.GONE);
			}
		}

		dissDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The user is read on every start, so the token suffix follows the current login state.
		if (MethodUtil.user != null) {
			token = "/" + MethodUtil.user.getToken();
		} else {
			token = "";
		}
		// Fetches only when the list is empty, so returning from another screen keeps the loaded
		// cards and any counts updated in onActivityResult.
		loadingCard();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are reported to both analytics agents under the same mPageName,
		// paired between onResume and onPause.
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
	public void onRefresh() {
		// Pulls are ignored while a load is pending; setting isLoading first makes the response
		// clear the list before adding the fresh results.
		if (!isLoading) {
			isLoading = true;
			findCardRunV2.run();
		}
	}

	@Override
	public void onLoadMore() {
		// Nothing is fetched here: all cards come in the single request, so reaching the end only
		// shows the footer text and hides its icon.
		footerHeaderView.setVisibility(View.VISIBLE);
		footerTextView.setText("已经全部加载完毕");
		footerImgView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.hint_layout: {
			// A new dialog is created for the retry; isLoading is left as it is, so the response
			// clears the list only if another load has set it, otherwise results are appended.
			loadingDlg = MethodUtil.creatDialog(MoreHotCardActivity.this, hintLayout);
			findCardRunV2.run();
		}
			break;
		}
	}

	/**
	 * load hot card
     */
	private void loadingCard() {
		if (list.size() == 0) {
			isLoading = true;
			findCardRunV2.run();
		}
	}

	// 查询热议
	private Runnable findCardRunV2 = new Runnable() {
		@Override
		public void run() {
			// The path ends in the fixed value 50 followed by the token suffix, e.g.
			// ".../GetHotTopics_v2/50/abc" for token abc, or ".../GetHotTopics_v2/50" with no
			// user.
			OkHttpClientService.getAsyn("http://203.0.113.10/am-v27/api/GetHotTopics_v2/" + 50 + token,
					new ResultCallback<ResponseObject<List<CardDetailEntity>>>() {
						@Override
						public void onError(Request request, Exception e) {
							// An error leaves the list untouched but still runs accessState, which
							// clears isLoading and schedules the refresh stop and dialog
							// dismissal.
							accessState();
						}

						@Override
						public void onResponse(ResponseObject<List<CardDetailEntity>> response) {
							// Only a flagged reload replaces the list; otherwise results are added
							// after the existing cards.
							if(isLoading) {
								list.clear();
							}
							// A null wrapper, inner response or result list leaves the list and
							// adapter unchanged, but the loading state is still reset below.
							if (response != null && response.getResponse() != null
									&& response.getResponse().getResult() != null) {
								for (int i = 0; i < response.getResponse().getResult().size(); i++) {
									list.add(response.getResponse().getResult().get(i));
								}
								if (adapter != null) {
									adapter.setList(list);
									adapter.notifyDataSetChanged();
								}
							}

							isLoading = false;
							accessState();
						}
					});
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 comes from dissDialog and message 2 from accessState, each posted with a
			// one-second delay.
			switch (msg.what) {
			case 1:
				loadingDlg.dismiss();
				break;
			case 2:
				cardList.stopRefresh();
				break;
			}
		}
	};


	@Override
	public void onScroll(AbsListView absListView, int i, int i1, int i2) {

	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {
		// getCount includes the header and footer rows, so this fires when scrolling stops with
		// the footer row as the last visible one.
		if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
			onLoadMore();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 returns updated counts for one card; e.g. position 3 is applied only when
		// at least four cards are loaded.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: {
				Bundle bundle;
				// 列表点赞数量,评论数量
				bundle = data.getExtras();
				int position = bundle.getInt("position");
				int commentCount = bundle.getInt("commentcount");
				int praiseCount = bundle.getInt("praisecount");
				int hasacted = bundle.getInt("hasacted");

				if (list.size() > position) {
					CardDetailEntity card = adapter.getItem(position);
					card.setCommentCount(commentCount);
					card.setPraiseCount(praiseCount);
					card.setHasActed(hasacted);

					// The entity was changed in place just above, so the adapter's item already
					// holds the new counts when updateItem receives the position and list view.
					adapter.updateItem(position, cardList);
				}
				break;
			}
			}
		}
	}
}
