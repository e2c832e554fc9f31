/*
 * Shows a paged list of task entries fetched for the user whose token MethodUtil.user holds, with
 * pull-to-refresh and load-more. onCreateView only builds the views; the first page is fetched
 * when the public getData is called while the list is empty. Every fetch runs the shared Runnable,
 * whose callback replaces or extends the list the adapter holds, clears the isLoading and
 * isLoadMore flags that keep requests from overlapping, and shows a no-data or no-network hint
 * when nothing is listed. A delayed handler message then ends the list's refresh state.
 */
package com.rendavan.activity.personal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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

public class MyCollectionTaskFragment extends Fragment implements PulltoRefreshListener, OnScrollListener {
    // 当前页面名称描述
    private String mPageName = "MyCollectionTaskFragment";
    /**
     * One-based number of the last page requested; a list made only of full pages holds exactly
     * pageSize * pageIndex entries, which decides whether load-more may ask for another page.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    private TaskAdapter adapter;
    /**
     * Shared with the adapter, so entries added here appear once notifyDataSetChanged runs.
     */
    private List<TaskEntity> cards = new ArrayList<TaskEntity>();
    private LoadingListView cardList;
    private View view;
    // 顶栏View
    private HeaderView mHeaderView = null;
    // Header滚动器
    private Scroller mScroller = null;
    // 底栏View
    private View footerView;
    private ImageView footerImgView;
    private TextView footerTextView;
    // 底栏动画
    private AnimationDrawable footerAnimation;
    // 底栏Header
    private View footerHeaderView;
    /**
     * isLoading starts true, so refresh and load-more do nothing until the first fetch has
     * answered.
     */
    private boolean isLoading = true, isLoadMore = false;
    private View hintView;
    private ImageView hintImg;
    private TextView hintText;
    // 无网络时显示图片
    private Bitmap noNetWorkBm;
    // 无数据时显示图片
    private Bitmap noDataBm;
    // 无网络时显示文字
    private String noNetWorkStr;
    // 无数据时显示文字
    private String noDataStr;
    // 暗示图标宽度和高度
    private int bmSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept, so a second call returns the same view without
        // rebuilding it.
        if (inflater != null && view == null) {
            view = inflater.inflate(R.layout.tab_task_layout, null);
            initView(view);
        }
        return view;
    }

    private void initView(View view) {
        // The two hint bitmaps are scaled to bmSize pixels square and recycled in onDestroy.
        bmSize = (int) getResources().getDimension(R.dimen.no_hint_bm_size);
        noNetWorkStr = getResources().getString(R.string.no_network_hint);
        noDataStr = "你还没有收藏，快去逛逛吧！";
        noDataBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_data_hint);
        noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
        noNetWorkBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_network_hint);
        noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize, bmSize);
        cardList = (LoadingListView) view.findViewById(R.id.task_list);
        hintView = view.findViewById(R.id.hint_layout);
        hintImg = (ImageView) view.findViewById(R.id.hint_img);
        hintText = (TextView) view.findViewById(R.id.hint_text);
        initHeaderView(getContext());
        initFooterView(getContext());
        adapter = new TaskAdapter(getContext(), cards, true);
        cardList.setAdapter(adapter);
    }

    private void initHeaderView(Context context) {
        mHeaderView = new HeaderView(context);
        cardList.addHeaderView(mHeaderView);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        cardList.setmScroller(mScroller);
        cardList.setmHeaderView(mHeaderView);
        // Besides the shared header setup, rows here are drawn with no divider.
        cardList.setDividerHeight(0);
        cardList.setListener(this);
        cardList.setOnScrollListener(this);
    }

    private void initFooterView(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.footer_header, null);
        footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
        footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
        footerImgView.setImageResource(R.drawable.rf_anim);
        footerAnimation = (AnimationDrawable) footerImgView.getDrawable();
        footerHeaderView = footerView.findViewById(R.id.header_content);
        cardList.addFooterView(footerView);
    }

    /**
     * Must run after onCreateView, because the callback uses the adapter and hint views set up in
     * initView; it does nothing once entries are listed.
     */
    public void getData() {
        if (cards.size() == 0) {
            run.run();
        }
    }

    private Runnable run = new Runnable() {
        @Override
        public void run() {
            OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/GetCollectedVotes/"
                    + pageIndex + "/" + pageSize + "/"
                    + MethodUtil.user.getToken(), new ResultCallback<ResponseObject<List<TaskEntity>>>() {
                @Override
                public void onError(Request request, Exception e) {
                    if (isLoadMore) {
                        // Returns pageIndex to the last page that arrived, so a retry requests the
                        // failed page again.
                        pageIndex--;
                    }
                    isLoading = false;
                    isLoadMore = false;
                    // Message 2 stops the list's refresh state after a one-second delay.
                    handler.sendEmptyMessageDelayed(2, 1000);
                    if (cards.size() == 0) {
                        hintView.setVisibility(View.VISIBLE);
                        hintImg.setImageBitmap(noNetWorkBm);
                        hintText.setText(noNetWorkStr);
                    }
                }

                @Override
                public void onResponse(ResponseObject<List<TaskEntity>> response) {
                    if (!isLoadMore) {
                        // Only a load-more keeps earlier entries; a refresh or first load starts
                        // from an empty list, and a null result then leaves it empty with the
                        // no-data hint shown.
                        cards.clear();
                    }
                    if (response.getResponse().getResult() != null) {
                        for (int i = 0; i < response.getResponse().getResult().size(); i++) {
                            cards.add(response.getResponse().getResult().get(i));
                        }
                        adapter.setList(cards);
                        adapter.notifyDataSetChanged();
                    }
                    isLoading = false;
                    isLoadMore = false;
                    if (cards.size() == 0) {
                        hintView.setVisibility(View.VISIBLE);
                        hintImg.setImageBitmap(noDataBm);
                        hintText.setText(noDataStr);
                    } else {
                        hintView.setVisibility(View.GONE);
                        // Fewer entries than full pages would hold means the last page was short;
                        // e.g. 23 entries at pageIndex 3 is below 30, so the footer reports that
                        // everything has loaded.
                        if (cards.size() < pageSize * pageIndex) {
                            footerHeaderView.setVisibility(View.VISIBLE);
                            footerTextView.setText("已经全部加载完毕");
                            footerImgView.setVisibility(View.GONE);
                        }
                    }
                    // Always true here, since isLoading was cleared just above.
                    if (!isLoading) {
                        handler.sendEmptyMessageDelayed(2, 1000);
                    }
                }
            });
        }
    };

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    cardList.stopRefresh();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        TCAgent.onPageStart(getContext(), mPageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        TCAgent.onPageEnd(getContext(), mPageName);
    }

    @Override
    public void onRefresh() {
        // Skipped while a fetch is running; pageIndex goes back to 1 and isLoadMore stays false,
        // so the callback replaces the list.
        if (!isLoading && !isLoadMore) {
            isLoading = true;
            isLoadMore = false;
            pageIndex = 1;
            run.run();
        }
    }

    @Override
    public void onLoadMore() {
        if (!isLoading && !isLoadMore) {
            footerHeaderView.setVisibility(View.VISIBLE);
            // With pageSize 10 and pageIndex 2, exactly 20 entries requests page 3 and starts the
            // footer animation, while fewer than 20 only shows the end text.
            if (cards.size() == pageSize * pageIndex) {
                isLoading = false;
                isLoadMore = true;
                pageIndex += 1;
                run.run();
                footerAnimation.start();
                footerImgView.setVisibility(View.VISIBLE);
                footerTextView.setText("加载中");
            } else if (cards.size() < pageSize * pageIndex) {
                footerTextView.setText("已经全部加载完毕");
                footerImgView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (noDataBm != null) {
            noDataBm.recycle();
        }
        if (noNetWorkBm != null) {
            noNetWorkBm.recycle();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // The count includes the header and footer rows, so load-more runs once scrolling
            // stops with the footer in view.
            if (view.getLastVisiblePosition() == (view.getCount() - 1))
                onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
