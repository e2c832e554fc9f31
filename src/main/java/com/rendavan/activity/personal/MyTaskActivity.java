/*
 * Shows the signed-in user's joined tasks as a paged list with pull-to-refresh and
 * scroll-to-load-more. Every fetch goes through myTaskRun, and the callback appends to or replaces
 * the shared tasks list. Two flags, isLoading and isLoadMore, block overlapping requests:
 * onResume, onRefresh, onLoadMore and a tap on the hint layout only start a request when the flags
 * allow it. Each callback ends in accessState, which switches between the list and the empty or
 * offline hint and posts delayed handler messages that stop the refresh header and close the
 * loading dialog.
 */
package com.rendavan.activity.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * 类名：MyTaskActivity 功能描述：我的任务界面
 */
public class MyTaskActivity extends Activity implements View.OnClickListener, PulltoRefreshListener,
        AbsListView.OnScrollListener {

    private LoadingListView taskListView;
    private TaskAdapter adapter;
    private View footerHeaderView;
    private ImageView footerImgView;
    private TextView footerTextView;
    private View footerView;
    private AnimationDrawable animation1;
    private View hintLayout; // 提示 的布局
    private ImageView hintImg; // 提示布局的图片
    private TextView hintText; // 提示布局的文本
    /**
     * Set to 1 only when a request fails while the list is empty; a tap on the hint layout retries
     * only while it is non-zero.
     */
    private int error; // 错误码
    private String noNetWorkStr; // 无网络文字
    private String noDataStr; // 无数据文字
    private Bitmap noNetWorkBm; // 无网络图片
    private Bitmap noDataBm; // 无数据图片
    private int bmSize; // 图片宽度
    private String mPageName = "MyTaskActivity";
    /**
     * One list shared by the adapter and the callbacks; refreshes clear it and load-more appends
     * to it.
     */
    private List<TaskEntity> tasks = new ArrayList<TaskEntity>();
    private String url = "";
    /**
     * Either empty or "/" followed by the user token, so it can be appended straight onto the
     * request path.
     */
    private String token = "";
    /**
     * One-based page number; pageSize * pageIndex is how many items a full set of loaded pages
     * would hold.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    private HeaderView mHeaderView = null;
    private Scroller mScroller = null;
    /**
     * Starts true because onResume fires the first request, so a pull-to-refresh before that reply
     * arrives is ignored.
     */
    private boolean isLoading = true; // 处理刷新冲突
    private boolean isLoadMore = false; // 处理加载中的刷新冲突
    private AlertDialog loadingDlg; // 加载对话框
    // 我的任务
    private Runnable myTaskRun = new Runnable() {

        @Override
        public void run() {
            // The path is built from page index, page size and the optional token suffix.
            OkHttpClientService.getAsyn("http://api.example/am-v30/api/MyJoinedVotes/" + pageIndex + "/" + pageSize + token,
                    new ResultCallback<ResponseObject<List<TaskEntity>>>() {

                @Override
                public void onError(Request request, Exception exception) {
                    // Step back the page counter so the next load-more asks for the same page
                    // again.
                    if (isLoadMore) {
                        pageIndex--;
                    }
                    isLoading = false;
                    isLoadMore = false;
                    // Stores the current item count as the hint layout's tag.
                    hintLayout.setTag(tasks.size());
                    if (tasks.size() == 0) {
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
                public void onResponse(ResponseObject<List<TaskEntity>> response) {
                    // A refresh or first load replaces the list; only load-more keeps the earlier
                    // pages.
                    if (!isLoadMore) {
                        tasks.clear();
                    }
                    if (response.getResponse().getResult() != null) {
                        for (int i = 0; i < response.getResponse().getResult().size(); i++) {
                            tasks.add(response.getResponse().getResult().get(i));
                        }

                        adapter.setList(tasks);
                        adapter.notifyDataSetChanged();
                    }
                    isLoading = false;
                    isLoadMore = false;
                    hintLayout.setTag(tasks.size());
                    if (tasks.size() == 0) {
                        hintLayout.setVisibility(View.VISIBLE);
                        hintImg.setImageBitmap(noDataBm);
                        hintText.setText(noDataStr);
                    } else {
                        hintLayout.setVisibility(View.GONE);
                        // A short page means the server has no more items, e.g. pageIndex 2,
                        // pageSize 10 and 17 items gives 17 < 20, so the footer shows the finished
                        // message.
                        if (tasks.size() < pageSize * pageIndex) {
                            footerHeaderView.setVisibility(View.VISIBLE);
                            footerTextView.setText("已经全部加载完毕");
                            footerImgView.setVisibility(View.GONE);
                        }
                    }
                    accessState();
                }

            });
        }
    };
    /**
     * Message 1 closes the loading dialog and message 2 ends the pull-to-refresh animation; both
     * are posted with a delay from accessState and dissDialog.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                loadingDlg.dismiss();
                break;
            case 2:
                taskListView.stopRefresh();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_task_layout);
        ((TextView) findViewById(R.id.rendavan_header_name)).setText("我的任务");
        // With no user, token stays empty and the request path ends at the page size.
        if (MethodUtil.user != null) {
            token = "/" + MethodUtil.user.getToken();
        }
        findViewById(R.id.back).setOnClickListener(this);
        bmSize = (int) getResources().getDimension(R.dimen.no_hint_bm_size);
        noNetWorkStr = getResources().getString(R.string.no_network_hint);
        noDataStr = "你还没有去参加任务呢！";
        noDataBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_data_hint);
        // Both hint bitmaps are scaled to the square bmSize once here and recycled in onDestroy.
        noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
        noNetWorkBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_network_hint);
        noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize, bmSize);
        initView();
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void initView() {
        taskListView = (LoadingListView) findViewById(R.id.my_task_listView);
        taskListView.setDividerHeight(0);

        initHeaderView(this);
        initFooterView(this);
        adapter = new TaskAdapter(this, tasks);
        taskListView.setAdapter(adapter);
        hintLayout = findViewById(R.id.hint_layout);
        hintLayout.setOnClickListener(this);
        hintImg = (ImageView) findViewById(R.id.hint_img);
        hintText = (TextView) findViewById(R.id.hint_text);
    }

    private void initHeaderView(Context context) {
        mHeaderView = new HeaderView(context);
        // The list gets the header view and scroller it needs, and this activity becomes its
        // refresh and scroll listener.
        taskListView.addHeaderView(mHeaderView);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        taskListView.setmScroller(mScroller);
        taskListView.setmHeaderView(mHeaderView);
        taskListView.setListener(this);
        taskListView.setOnScrollListener(this);
    }

    private void initFooterView(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.footer_header, null);
        footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
        footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
        // The footer spinner is the animation drawable from rf_anim; onLoadMore starts it while a
        // page is loading.
        footerImgView.setImageResource(R.drawable.rf_anim);
        animation1 = (AnimationDrawable) footerImgView.getDrawable();
        footerHeaderView = footerView.findViewById(R.id.header_content);
        taskListView.addFooterView(footerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
        TCAgent.onPageStart(this, mPageName);
        // Fetching only when the list is empty keeps the loaded pages when the user returns to
        // this screen.
        if (tasks.size() == 0) {
            myTaskRun.run();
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
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            onBackPressed();
            break;
        case R.id.hint_layout:
            // Retries only after a failure on an empty list; a tap on the empty-data hint does
            // nothing.
            if (error != 0) {
                error = 0;
                isLoading = true;
                isLoadMore = false;
                loadingDlg = MethodUtil.creatDialog(this, hintLayout);
                myTaskRun.run();
            }
            break;
        }
    }

    @Override
    public void onRefresh() {
        if (!isLoading && !isLoadMore) {
            isLoading = true;
            isLoadMore = false;
            // Going back to page 1 with isLoadMore false makes the reply replace the whole list.
            pageIndex = 1;
            myTaskRun.run();
        }
    }

    @Override
    public void onLoadMore() {
        if (!isLoading && !isLoadMore) {
            footerHeaderView.setVisibility(View.VISIBLE);
            // Load more only when every loaded page was full, e.g. 10 items on page 1 asks for
            // page 2; fewer means the end was reached.
            if (tasks.size() == pageSize * pageIndex) {
                isLoading = false;
                isLoadMore = true;
                pageIndex++;
                myTaskRun.run();
                animation1.start();
                footerImgView.setVisibility(View.VISIBLE);
                footerTextView.setText("加载中");
            } else if (tasks.size() < pageSize * pageIndex) {
                footerTextView.setText("已经全部加载完毕");
                footerImgView.setVisibility(View.GONE);
            }
        }
    }

    private void dissDialog() {
        if (loadingDlg.isShowing()) {
            // Closed half a second later through the handler and only if still showing;
            // accessState checks first that a dialog exists.
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }

    private void accessState() {
        // Both callbacks clear isLoading before calling this, so the refresh header is stopped one
        // second after every reply.
        if (!isLoading) {
            handler.sendEmptyMessageDelayed(2, 1000);
        }
        if (hintLayout != null) {
            if (tasks.size() != 0) {
                taskListView.setVisibility(View.VISIBLE);
                hintLayout.setVisibility(View.GONE);
            } else {
                taskListView.setVisibility(View.GONE);
                hintLayout.setVisibility(View.VISIBLE);
            }
        }
        if (loadingDlg != null) {
            dissDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (noDataBm != null) {
            noDataBm.recycle();
            noDataBm = null;
        }
        if (noNetWorkBm != null) {
            noNetWorkBm.recycle();
            noNetWorkBm = null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() == view.getCount() - 1) {
            onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
}
