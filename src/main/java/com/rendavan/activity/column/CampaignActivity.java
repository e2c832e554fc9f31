/*
 * Shows a paged list of campaign topics with pull-to-refresh and automatic next-page loading, with
 * rows drawn by CampaignAdapter. onStart, onRefresh and onLoadMore all go through one Runnable
 * that sends an asynchronous GET built from pageIndex, pageSize and an optional user token. Its
 * callback clears or appends to mList and passes the list to the adapter. The isLoading and
 * isLoadMore flags keep one request in flight at a time. When a detail screen returns a result,
 * the matching card's comment, praise and like values are written back and the row is given to the
 * adapter's updateItem.
 */
package com.rendavan.activity.column;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.rendavan.adapter.CampaignAdapter;
import com.rendavan.entity.Campaign;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * description:活动专区
 */

public class CampaignActivity extends Activity implements PulltoRefreshListener, View.OnClickListener, AbsListView.OnScrollListener {

    private LoadingListView mLoadingListView;//列表控件
    private final int STOP_REFRESH = 1;//加载完数据后终止加载以及刷新给的提示
    private HeaderView mHeaderView = null;//刷新布局
    private Scroller mScroller = null;//滑动

    private CampaignAdapter mAdapter;//适配器

    private List<Campaign> mList = new ArrayList<Campaign>();//数据列表

    private boolean isLoading = false, isLoadMore = false;//正在加载中或者正在刷新中

    private int pageIndex = 1, pageSize = 10;

    /**
     * Either empty or a "/" followed by the logged-in user's token, appended as the last path
     * segment of the request. It is set in onStart.
     */
    private String mToken;

    private View mFooterView, mFooterHeaderView;//加载更多脚布局
    private ImageView mFooterImgView;//加载更多图
    private TextView mFooterTextView;//加载更多文本框
    private AnimationDrawable mAnimation;//帧动画

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_layout);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        ((TextView) findViewById(R.id.rendavan_header_name)).setText("活动专区");
        findViewById(R.id.back).setOnClickListener(this);

        mLoadingListView = (LoadingListView) findViewById(R.id.task_list);
        mLoadingListView.setOnScrollListener(this);
        mLoadingListView.setDividerHeight(0);
        // The adapter is handed mList itself, and setList is called again after each response.
        mAdapter = new CampaignAdapter(this, mList);

        initHeaderView();//初始化头布局
        initFooterView();//初始化底部布局
    }

    /**
     * 初始化头布局
     */
    private void initHeaderView() {
        // The header is added before setAdapter. The list receives the header, a decelerating
        // Scroller and this activity as its refresh and load-more listener.
        mHeaderView = new HeaderView(this);
        mLoadingListView.addHeaderView(mHeaderView);
        mScroller = new Scroller(this, new DecelerateInterpolator());
        mLoadingListView.setmScroller(mScroller);
        mLoadingListView.setmHeaderView(mHeaderView);
        mLoadingListView.setListener(this);
        mLoadingListView.setAdapter(mAdapter);
    }

    /**
     * 初始化底部布局
     */
    private void initFooterView() {
        mFooterView = LayoutInflater.from(this).inflate(R.layout.footer_header, null);
        mFooterImgView = (ImageView) mFooterView.findViewById(R.id.pull_icon);
        mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_text);
        mFooterImgView.setImageResource(R.drawable.rf_anim);
        mAnimation = (AnimationDrawable) mFooterImgView.getDrawable();
        mFooterHeaderView = mFooterView.findViewById(R.id.header_content);
        mLoadingListView.addFooterView(mFooterView);
    }

    @Override
    public void onRefresh() {
        // Skipped while a request is running. pageIndex 1 with isLoadMore false makes the response
        // clear mList first.
        if (!isLoading && !isLoadMore) {
            isLoading = true;
            isLoadMore = false;
            pageIndex = 1;
            cardRun.run();
        }
    }

    @Override
    public void onLoadMore() {
        if (!isLoading && !isLoadMore) {
            mFooterHeaderView.setVisibility(View.VISIBLE);
            // With pageIndex 1 and 10 items, the first page came back full, so page 2 is
            // requested. With 6 items, the footer says all is loaded and hides its icon.
            if (mList.size() == pageSize * pageIndex) {
                pageIndex++;
                isLoading = false;
                isLoadMore = true;
                cardRun.run();
                mAnimation.start();
                mFooterImgView.setVisibility(View.VISIBLE);
                mFooterTextView.setText("加载中");
            } else if (mList.size() < pageSize * pageIndex) {
                mFooterTextView.setText("已经全部加载完毕");
                mFooterImgView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount counts the header and footer, so this fires once the footer is the last visible
        // row and scrolling has stopped.
        if ((scrollState == SCROLL_STATE_IDLE) && (view.getLastVisiblePosition() == view.getCount() - 1)) {
            //已经滑到底部,自动加载更多
            onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The token is read on every start, so a login made on another screen is used by the next
        // request.
        if (MethodUtil.user != null) {
            mToken = "/" + MethodUtil.user.getToken();
        } else {
            mToken = "";
        }
        // Fetches only when the list is still empty and no request is running. Returning here does
        // not reload the list or reset pageIndex.
        if (mList.size() == 0 && !isLoading && !isLoadMore) {
            isLoading = true;
            isLoadMore = false;
            cardRun.run();
        }
    }

    /**
     * 获取卡片列表
     */
    private Runnable cardRun = new Runnable() {

        @Override
        public void run() {
            OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/getActivityTopic/" + pageIndex + "/" + pageSize + mToken, new ResultCallback<ResponseObject<List<Campaign>>>() {

                @Override
                public void onError(Request request, Exception e) {
                    // Closes the header only for a first load or refresh. A failed load-more also
                    // rolls pageIndex back by one so the same page is requested next time: a
                    // failed page 2 leaves pageIndex 1 with a 10-item list.
                    if (isLoading) {
                        mHandler.sendEmptyMessageDelayed(STOP_REFRESH, 1000);
                    }
                    isLoading = false;
                    isLoadMore = false;
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                }

                @Override
                public void onResponse(ResponseObject<List<Campaign>> response) {
                    // A refresh or first load replaces the list, and a load-more appends to it.
                    if (!isLoadMore) {
                        mList.clear();
                    }
                    if (response.getResponse() != null) {
                        if (response.getResponse().getResult() != null) {
                            for (int i = 0; i < response.getResponse().getResult().size(); i++) {
                                mList.add(response.getResponse().getResult().get(i));
                            }
                            mAdapter.setList(mList);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    // Both flags are cleared before the check, so the stop message is sent after
                    // every response, load-more included.
                    isLoading = false;
                    isLoadMore = false;
                    if (!isLoading) {
                        mHandler.sendEmptyMessageDelayed(STOP_REFRESH, 1000);
                    }
                }
            });
        }
    };

    /**
     * 主线程，主要用来更新界面
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created the activity, so the delayed message can touch the
            // list view.
            super.handleMessage(msg);
            switch (msg.what) {
                case STOP_REFRESH:
                    mLoadingListView.stopRefresh();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 carries a row position and new counts from the detail screen. The size
        // check skips a position no longer in the list, for example after a refresh has shrunk it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    int position = data.getExtras().getInt("position");
                    int commentCount = data.getExtras().getInt("commentcount");
                    int praiseCount = data.getExtras().getInt("praisecount");
                    int hasActed = data.getExtras().getInt("hasacted");
                    if (mList.size() > position) {
                        // Edits the card in place, then passes the position and list view to
                        // updateItem rather than calling notifyDataSetChanged for the whole list.
                        Campaign card = mAdapter.getItem(position);
                        card.setCommentCount(commentCount);
                        card.setPraiseCount(praiseCount);
                        card.setIsLike(hasActed);
                        mAdapter.updateItem(position, mLoadingListView);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
