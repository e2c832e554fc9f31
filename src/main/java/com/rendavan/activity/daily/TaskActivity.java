/*
 * Shows a paged list of tasks fetched over HTTP, with pull-to-refresh on a header and load-more on
 * a footer. onStart, onRefresh, onLoadMore and a tap on the hint view all run taskRun, which
 * builds the request from pageIndex, pageSize and token. Its callback either replaces or appends
 * to tasks and notifies the adapter, then posts delayed handler messages to stop the header
 * refresh and close the loading dialog. The flags isLoading and isLoadMore, shared by these paths,
 * choose between replacing and appending and block overlapping load-more requests.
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

import com.rendavan.adapter.TaskAdapter;
import com.rendavan.entity.TaskEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 全部活动的页面
 */
public class TaskActivity extends Activity implements View.OnClickListener,PulltoRefreshListener, AbsListView.OnScrollListener {

	private String mPageName = "TaskActivity";
	/**
	 * Matched against requestCode in onActivityResult to update one row's collected state.
	 */
	private final int UPDATE_TASK_STATUS = 1;// 更新活动状态的请求码
	private LoadingListView taskListView;// 活动的列表类
	private TaskAdapter adapter;// 活动的数据源
	private List<TaskEntity> tasks = new ArrayList<TaskEntity>();// 活动的数据源
	private View hintView;// 没有网络下面的界面
	private AlertDialog loadingDlg;// 加载对话框
	private String token = "";// 用户的token
	private int pageIndex = 1;// 当前在第几页
	private int pageSize = 10;// 每页条数
	// 滚动相关的参数
	private HeaderView mHeaderView = null;
	private View footerView;// 加载更多的footer
	private ImageView footerImgView;// 加载图标
	private TextView footerTextView;// 加载提示文字
	private Scroller mScroller = null;
	private AnimationDrawable animation1;
	/**
	 * Starts true, so onLoadMore does nothing until the first response or error clears it; while
	 * true, onResponse also posts the stop-refresh message.
	 */
	private boolean isLoading = true;
	/**
	 * True only while a next page is in flight: onResponse then appends instead of clearing, and
	 * onError steps pageIndex back.
	 */
	private boolean isLoadMore = false;
	private View footerHeaderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_layout);
		TextView header_name = (TextView) findViewById(R.id.rendavan_header_name);
		header_name.setText("全部任务");
		View backView = findViewById(R.id.back);
		backView.setOnClickListener(this);

		initView();
	}

	/**
	 * 关闭对话框
	 */
	private void dissDialog() {
		if (loadingDlg.isShowing()) {
			// Dismissal waits one second through message 1; if the dialog is already hidden,
			// nothing is posted.
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}
	/**
	 * 初始化组件
	 */
	private void initView() {
		taskListView = (LoadingListView) findViewById(R.id.task_list);
		taskListView.setDividerHeight(0);
		hintView = findViewById(R.id.hint_layout);
		hintView.setOnClickListener(this);
		initHeaderView(this);
		initFooterView(this);

		adapter = new TaskAdapter(this, tasks);
		loadingDlg = MethodUtil.creatDialog(this, hintView);
		taskListView.setAdapter(adapter);// 设置界面的数据

	}
	/**
	 * 添加滚动的header
	 * 
	 * @param context
	 *            上下文
	 */
	private void initHeaderView(Context context) {
		mHeaderView = new HeaderView(context);
		taskListView.addHeaderView(mHeaderView);
		// The decelerating scroller and the header are handed to the list, and this activity is
		// registered to receive onRefresh and onLoadMore.
		mScroller = new Scroller(context, new DecelerateInterpolator());
		taskListView.setmScroller(mScroller);
		taskListView.setmHeaderView(mHeaderView);
		taskListView.setListener(this);
		taskListView.setOnScrollListener(this);
	}
	/**
	 * 添加footerView
	 * 
	 * @param context
	 */
	private void initFooterView(Context context) {
		footerView = LayoutInflater.from(context).inflate(
				R.layout.footer_header, null);
		footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);// 图标
		footerTextView = (TextView) footerView.findViewById(R.id.pull_text);// 字体
		footerImgView.setImageResource(R.drawable.rf_anim);
		// Cast from the rf_anim drawable; it is started when a next page is requested.
		animation1 = (AnimationDrawable) footerImgView.getDrawable();
		footerHeaderView = footerView.findViewById(R.id.header_content);//内容的界面
		taskListView.addFooterView(footerView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (MethodUtil.user != null) {
			token = MethodUtil.user.getToken();
		}
		// Loads only while the list is empty, so returning to this screen keeps the pages already
		// loaded.
		if (tasks.size() == 0) {
			taskRun.run();// 加载网络数据
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.hint_layout:
			// A new dialog is created before retrying; pageIndex and the flags are left as they
			// are.
			loadingDlg = MethodUtil.creatDialog(TaskActivity.this, hintView);
			taskRun.run();// 重新加载网络数据
			break;
		}
	}

	// 友盟统计计数
	@Override
	protected void onResume() {
		super.onResume();
		// umeng
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		// talkingdata
		TCAgent.onPageStart(this, mPageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// umeng
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		// talkingdata
		TCAgent.onPageEnd(this, mPageName);
	}

	/**
	 * 接收传递activity的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {// 成功是-1
			switch (requestCode) {
			case UPDATE_TASK_STATUS:// 更新活动状态
				int position = data.getExtras().getInt("position");
				int hasacted = data.getExtras().getInt("hasacted");
				// A position beyond the current list, for example after a refresh shortened it, is
				// ignored.
				if (adapter.getList().size() > position) {
					TaskEntity task = adapter.getItem(position);

					// The returned hasacted value becomes the entity's collected flag, and then
					// only that row is redrawn.
					task.setHasCollected(hasacted);

					adapter.updateItem(position, taskListView);
				}
				break;
			}
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// isLoading makes onResponse stop the header animation, and isLoadMore false makes it
		// clear the old items first.
		isLoading = true;
		isLoadMore = false;
		pageIndex = 1;
		taskRun.run();// 重新加载第一页
	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public void onLoadMore() {
		// Refuses while any request is running.
		if (!isLoading && !isLoadMore) {
			footerHeaderView.setVisibility(View.VISIBLE);
			// The last page was full only if the count equals pageSize*pageIndex. With 10 and page
			// 2, 20 tasks requests page 3, while 17 tasks means all are loaded. A larger count
			// takes neither branch.
			if (tasks.size() == pageSize * pageIndex) {
				// Kept false so the load-more response does not post the stop-refresh message.
				isLoading = false;
				isLoadMore = true;
				pageIndex += 1;
				taskRun.run();// 加载下一页
				animation1.start();// 开启动画
				footerImgView.setVisibility(View.VISIBLE);
				footerTextView.setText("加载中");
			} else if (tasks.size() < (pageSize * pageIndex)) {
				footerTextView.setText("已经全部加载完毕");
				footerImgView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 加载活动列表
	 */
	private Runnable taskRun = new Runnable() {

		@Override
		public void run() {
			// Path segments are page index, page size and token. The token is an empty string when
			// no user is set.
			String url = "https://api.app.example/am-v30/api/GetVotes/" + pageIndex + "/" + pageSize
					+ "/" + token;
			OkHttpClientService.getAsyn(url,
					new ResultCallback<ResponseObject<List<TaskEntity>>>() {
						@Override
						public void onError(Request request, Exception e) {
							// The hint view's tag records the current task count, on failure as on
							// success.
							hintView.setTag(tasks.size());
							// A failed next page steps pageIndex back, so the next load-more asks
							// for it again.
							if (isLoadMore) {
								pageIndex -= 1;
							}
							isLoading = false;
							isLoadMore = false;
							if (!isLoading) {
								handler.sendEmptyMessageDelayed(2, 1000);// 终止刷新事件
							}
							dissDialog();
						}

						@Override
						public void onResponse(
								ResponseObject<List<TaskEntity>> response) {
							// Only the first load or a refresh clears the list; a next page adds
							// to it.
							if (!isLoadMore) {
								tasks.clear();// 清空原始的数据，防止重复加载
							}

							if (response != null
									&& response.getResponse() != null
									&& response.getResponse().getResult() != null) {
								for (int i = 0; i < response.getResponse()
										.getResult().size(); i++) {
									tasks.add(response.getResponse()
											.getResult().get(i));
								}

								// The adapter gets the same list instance and is told to redraw.
								adapter.setList(tasks);
								adapter.notifyDataSetChanged();// adapter刷新
							}
							hintView.setTag(tasks.size());// 设置页面多少有数据
							// True for the first load and for a refresh, false for a load-more.
							if (isLoading) {
								handler.sendEmptyMessageDelayed(2, 1000);// 终止刷新事件
							}
							isLoading = false;
							isLoadMore = false;
							dissDialog();
						}

					});
		}
	};

	/**
	 * 主线程处理ui事件
	 */
	private Handler handler = new Handler() {
		// Created with the activity on the main thread, so both messages run on the UI thread.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 关闭加载对话框
				loadingDlg.dismiss();
				break;
			case 2:
				taskListView.stopRefresh();// 终止刷新事件
				break;
			}
		};
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) // 滚动停止
		{
			// The count includes the header and footer rows, so this fires when scrolling stops
			// with the footer in view.
			if (view.getLastVisiblePosition() == (view
					.getCount() - 1)) {
				onLoadMore();
			}
		}
	}

	/**
	 * Scroll position is acted on only when scrolling stops, in onScrollStateChanged.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
