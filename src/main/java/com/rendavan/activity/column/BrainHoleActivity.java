/*
 * Shows a paged list of creative topics fetched from a web service, with pull-to-refresh from a
 * header and automatic loading of the next page when the list is scrolled to its bottom. onStart,
 * onRefresh and onLoadMore all go through one Runnable that sends an asynchronous GET for the
 * current pageIndex and pageSize. Its callback either replaces or appends to mList, which the
 * inner adapter reads directly. The isLoading and isLoadMore flags are shared by these paths so
 * that only one request runs at a time, and the header's refresh state is closed by a delayed
 * message to the handler. Tapping a row opens the detail screen with that topic's id.
 */
package com.rendavan.activity.column;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.rendavan.entity.BrainHoleEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * description:创意脑洞界面
 */

public class BrainHoleActivity extends Activity implements View.OnClickListener, PulltoRefreshListener, AbsListView.OnScrollListener {

    private Context mContext;//上下文
    private LoadingListView mLoadingListView;//列表控件
    /**
     * Message code the handler answers by calling stopRefresh on the list.
     */
    private final int STOP_REFRESH = 1;//加载完数据后终止加载以及刷新给的提示
    private HeaderView mHeaderView = null;//刷新布局
    private Scroller mScroller = null;//滑动

    private BrainHoleAdapter mAdapter;//适配器

    private List<BrainHoleEntity> mList = new ArrayList<BrainHoleEntity>();//数据列表

    /**
     * isLoading marks a first load or pull-to-refresh, and isLoadMore marks appending the next
     * page. Every entry point checks that both are false before starting a request, and the
     * callbacks clear both.
     */
    private boolean isLoading = false, isLoadMore = false;//正在加载中或者正在刷新中

    /**
     * pageIndex is 1-based and names the last page requested; with pageSize 10, page 3 covers
     * items 21 to 30.
     */
    private int pageIndex = 1, pageSize = 10;

    private View mHintView, mFooterHeaderView;//提示布局,加载更多布局
    private ImageView mHintImageView;//提示图
    private TextView mHintTextView;//提示文本框
    private View mFooterView;//加载更多脚布局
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
        mContext = this;
        ((TextView) findViewById(R.id.rendavan_header_name)).setText("脑洞专题");
        findViewById(R.id.back).setOnClickListener(this);

        mHintView = findViewById(R.id.hint_layout);
        mHintImageView = (ImageView) mHintView.findViewById(R.id.hint_img);
        mHintTextView = (TextView) mHintView.findViewById(R.id.hint_text);

        mLoadingListView = (LoadingListView) findViewById(R.id.task_list);
        mLoadingListView.setOnScrollListener(this);
        mLoadingListView.setDividerHeight(0);
        mAdapter = new BrainHoleAdapter();

        // initHeaderView also attaches the adapter, after the header has been added.
        initHeaderView();//初始化头布局
        initFooterView();//初始化底部布局
    }

    /**
     * 初始化头布局
     */
    private void initHeaderView() {
        // The list gets the same header and a decelerating Scroller so it can animate the pull,
        // and this activity becomes its listener for onRefresh and onLoadMore.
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
        // The footer icon is a frame animation, started only while a next page is being fetched.
        mFooterImgView.setImageResource(R.drawable.rf_anim);
        mAnimation = (AnimationDrawable) mFooterImgView.getDrawable();
        mFooterHeaderView = mFooterView.findViewById(R.id.header_content);
        mLoadingListView.addFooterView(mFooterView);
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
        // getCount includes the header and footer views, so this fires once the footer row is the
        // last visible one and the scroll has come to rest.
        if ((scrollState == SCROLL_STATE_IDLE) && (view.getLastVisiblePosition() == view.getCount() - 1)) {
            //已经滑到底部,自动加载更多
            onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onRefresh() {
        // Ignored while any request is in flight. Resetting pageIndex to 1 with isLoadMore false
        // makes the response clear mList before adding the first page.
        if (!isLoading && !isLoadMore) {
            isLoading = true;
            isLoadMore = false;
            pageIndex = 1;
            brainHoleRun.run();
        }
    }

    @Override
    public void onLoadMore() {
        if (!isLoading && !isLoadMore) {
            mFooterHeaderView.setVisibility(View.VISIBLE);
            // A list of exactly pageSize times pageIndex items means the last page came back full:
            // with pageIndex 2 and 20 items, page 3 is requested. With 17 items, the footer
            // reports that everything is loaded. isLoadMore stops the response from clearing the
            // list.
            if (mList.size() == pageSize * pageIndex) {
                pageIndex++;
                isLoading = false;
                isLoadMore = true;
                brainHoleRun.run();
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
    protected void onStart() {
        super.onStart();
        // Loads only when nothing has been fetched yet and no request is running, so coming back
        // to this screen keeps the existing list. pageIndex is not reset here.
        if (mList.size() == 0 && !isLoading && !isLoadMore) {
            isLoading = true;
            isLoadMore = false;
            brainHoleRun.run();
        }
    }

    /**
     * 请求脑洞数据
     */
    private Runnable brainHoleRun = new Runnable() {
        @Override
        public void run() {
            OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/getTopicCreative/" + pageIndex + "/" + pageSize, new ResultCallback<ResponseObject<List<BrainHoleEntity>>>() {
                @Override
                public void onError(Request request, Exception e) {
                    // Only a first load or refresh needs the header closed, which happens one
                    // second later through the handler.
                    if (isLoading) {
                        mHandler.sendEmptyMessageDelayed(STOP_REFRESH, 1000);
                    }
                    isLoading = false;
                    isLoadMore = false;
                    // Rolls back the page that failed so the next scroll asks for it again: after
                    // page 3 fails, pageIndex returns to 2, mList still holds 20 items, and
                    // onLoadMore requests page 3 once more.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    // The no-network hint covers the screen only when there are no rows; existing
                    // rows stay visible.
                    if (mList.size() == 0) {
                        mHintImageView.setImageResource(R.drawable.no_network_hint);
                        mHintTextView.setText(R.string.no_network_hint);
                        mHintView.setVisibility(View.VISIBLE);
                    } else {
                        mHintView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onResponse(ResponseObject<List<BrainHoleEntity>> response) {
                    // A refresh or first load replaces the list, and a load-more appends to it.
                    if (!isLoadMore) {
                        mList.clear();
                    }
                    // A missing response or result leaves mList as the clear above left it. A
                    // refresh that returns nothing therefore empties the list and shows the
                    // no-data hint.
                    if (response.getResponse() != null) {
                        if (response.getResponse().getResult() != null) {
                            for (int i = 0; i < response.getResponse().getResult().size(); i++) {
                                mList.add(response.getResponse().getResult().get(i));
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    if (isLoading) {
                        mHandler.sendEmptyMessageDelayed(STOP_REFRESH, 1000);
                    }
                    if (mList.size() == 0) {
                        mHintImageView.setImageResource(R.drawable.no_data_hint);
                        mHintTextView.setText(R.string.no_data_hint);
                        mHintView.setVisibility(View.VISIBLE);
                    } else {
                        mHintView.setVisibility(View.GONE);
                    }
                    // The flags are cleared last, after the isLoading check above has decided
                    // whether to close the header.
                    isLoading = false;
                    isLoadMore = false;
                }
            });
        }
    };

    /**
     * 脑洞适配器
     */
    private class BrainHoleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads mList directly, so every change to mList must be followed by
            // notifyDataSetChanged.
            return mList.size() == 0 ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when there are no rows.
            return mList.size() == 0 ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is stored as the row view's tag, so recycled rows skip the view lookups.
            BrainHoleChildView brainHoleChildView = null;
            if (convertView == null) {
                brainHoleChildView = new BrainHoleChildView();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.brain_hole_layout, null);
                brainHoleChildView.brainImgView = (ImageView) convertView.findViewById(R.id.brain_hole_img);
                brainHoleChildView.brainTextView = (TextView) convertView.findViewById(R.id.brain_hole_name);
                convertView.setTag(brainHoleChildView);
            } else {
                brainHoleChildView = (BrainHoleChildView) convertView.getTag();
            }
            final BrainHoleEntity brainHole = mList.get(position);
            if (!TextUtils.isEmpty(brainHole.getImgUrl())) {
                String url = brainHole.getImgUrl();
                // An image path that does not start with "http:" is treated as relative to the
                // service base and prefixed with it. An empty path falls back to a bundled
                // drawable.
                if (url.indexOf("http:") != 0)
                    url = "http://app.service.example/am-v30/" + brainHole.getImgUrl();
                Glide.with(mContext).load(url).placeholder(R.color.card_list_line_color).centerCrop().error(R.color.card_list_line_color).into(brainHoleChildView.brainImgView);
            } else {
                brainHoleChildView.brainImgView.setImageResource(R.drawable.brain1);
            }
            brainHoleChildView.brainTextView.setText(brainHole.getTitle());
            // The listener is replaced on every bind, so a recycled row opens the topic it now
            // shows.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, SpecialDetailsActivity.class);
                    intent.putExtra("id", brainHole.getId());
                    BrainHoleActivity.this.mContext.startActivity(intent);
                }
            });
            return convertView;
        }

        private class BrainHoleChildView {
            private ImageView brainImgView;
            private TextView brainTextView;
        }
    }

    /**
     * 主线程，主要用来更新界面
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created the activity, which lets the delayed STOP_REFRESH
            // touch the list view.
            super.handleMessage(msg);
            switch (msg.what) {
                case STOP_REFRESH:
                    mLoadingListView.stopRefresh();
                    break;
            }
        }
    };
}
