/*
 * Shows one topic: a pull-to-refresh list of cards, with a header block holding the topic's title,
 * text and image. onCreate builds the views and starts the info request, then onStart fetches the
 * first card page if the list is empty. Further pages load from onLoadMore, which the scroll
 * listener calls when the list stops at its last row. The isLoading and isLoadMore flags and
 * pageIndex are shared between these entry points and the asynchronous cardRun callbacks, which
 * reset the flags when a request ends. One request can run at a time.
 */
package com.rendavan.activity.column;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.rendavan.adapter.CardAdapter;
import com.rendavan.entity.BrainHoleEntity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

public class SpecialDetailsActivity extends Activity implements
		PulltoRefreshListener, View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Topic id from the launching intent's "id" extra, or 0 when absent; it is part of both
	 * request paths.
	 */
	private int mSpecialId;
	
	private LoadingListView mLoadingListView;
	private CardAdapter mAdapter;
	
	private TextView specialTitleView;
	private TextView specialContentView;
	private ImageView specialImageView;
	
	private String mSpecialTitle;
	private String mSpecialContent;
	private String mSpecialImageUrl;
	

	private View mFooterView;
	private ImageView mFooterImgView;
	private TextView mFooterTextView;
	private View mFooterHeaderView;
	private AnimationDrawable mAnimation;

	/**
	 * Message code that mHandler turns into stopRefresh on the list.
	 */
	private final int STOP_REFRESH = 0x01;
	
	private HeaderView mHeaderView = null;;
	private Scroller mScroller = null;

	/**
	 * Backing list shared with mAdapter; cardRun appends to it or clears it, so its size also
	 * drives paging in onLoadMore.
	 */
	private List<CardDetailEntity> mList = new ArrayList<CardDetailEntity>();
	/**
	 * isLoading marks a first-page load or refresh and isLoadMore marks a next-page load; while
	 * either is set, new requests are ignored.
	 */
	private boolean isLoading = false;
	private boolean isLoadMore = false;

	private String mJson = "";
	private String beforeTopicId = "";
	private String beforeDateTime = "";

	/**
	 * 1-based page number sent to the server; onRefresh and onLoadMore move it and a failed
	 * load-more rolls it back.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_layout);

		if (getIntent() != null) {
			mSpecialId = getIntent().getIntExtra("id", 0);
		}

		initView();
		// Runs synchronously but only starts an asynchronous request; initData fills the topic
		// header later, from the callback.
		topicInfoRun.run();

	}

	private void initView() {
		TextView mHeaderNameTextView = (TextView) findViewById(R.id.rendavan_header_name);
		mHeaderNameTextView.setText("专题详情");
		findViewById(R.id.back).setOnClickListener(this);

		mLoadingListView = (LoadingListView) findViewById(R.id.task_list);
		mLoadingListView.setOnScrollListener(this);
		mLoadingListView.setDividerHeight(0);
		mAdapter = new CardAdapter(this, mList, false);
		
		// The pull header is added before the topic block, so it sits above it; the footer goes
		// below all cards.
		initHeaderView();
		initFooterView();

		View topView = LayoutInflater.from(this).inflate(
				R.layout.special_details_layout, null);
		specialTitleView = (TextView) topView.findViewById(R.id.special_title);
		specialContentView = (TextView) topView.findViewById(R.id.special_content);
		specialImageView = (ImageView) topView.findViewById(R.id.special_img);
		mLoadingListView.addHeaderView(topView);
	}

	private void initData() {
		specialTitleView.setText(mSpecialTitle);
		specialContentView.setText(mSpecialContent);
		// With no image URL a bundled drawable is shown instead of loading anything.
		if (!TextUtils.isEmpty(mSpecialImageUrl)) {
			String imgUrl = mSpecialImageUrl;
			// Relative paths are prefixed with the server base path; only a URL beginning with
			// "http:" is used as is.
			if (imgUrl.indexOf("http:") != 0) {
				imgUrl = "http://app.sample.example/am-v30/" + imgUrl;
			}
			Glide.with(SpecialDetailsActivity.this).load(imgUrl).placeholder(R.color.card_list_line_color).centerCrop().error(R.color.card_list_line_color).into(specialImageView);
		}
		else {
			specialImageView.setImageResource(R.drawable.brain1);
		}
	}
	
	private void initHeaderView() {
		mHeaderView = new HeaderView(this);
		mLoadingListView.addHeaderView(mHeaderView);
		mScroller = new Scroller(this, new DecelerateInterpolator());
		mLoadingListView.setmScroller(mScroller);
		mLoadingListView.setmHeaderView(mHeaderView);
		mLoadingListView.setListener(this);

		// The adapter is attached here, before the footer and the topic block are added to the
		// list.
		mLoadingListView.setAdapter(mAdapter);
	}

	private void initFooterView() {
		mFooterView = LayoutInflater.from(this)
				.inflate(R.layout.footer_header, null);
		mFooterImgView = (ImageView) mFooterView.findViewById(R.id.pull_icon);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_text);
		mFooterImgView.setImageResource(R.drawable.rf_anim);
		// The footer spinner is an AnimationDrawable; it is started only when a further page is
		// requested.
		mAnimation = (AnimationDrawable) mFooterImgView.getDrawable();
		mFooterHeaderView = (View) mFooterView.findViewById(R.id.header_content);
		mLoadingListView.addFooterView(mFooterView);
	}

	@Override
	public void onRefresh() {
		if (!isLoading && !isLoadMore) {
			isLoading = true;
			isLoadMore = false;
			// A refresh always goes back to page 1; because isLoadMore is false, the response
			// clears mList before adding.
			pageIndex = 1;
			cardRun.run();
		}
	}

	@Override
	public void onLoadMore() {
		
		if (!isLoading && !isLoadMore) {
			mFooterHeaderView.setVisibility(View.VISIBLE);
			// 这里添加判断加载更多，用Page方式实现。
			if(mList.size()==pageSize*pageIndex) {
				pageIndex++;
				isLoading = false;
				isLoadMore = true;
				
				// Only the last item matters: its id and creation date are recorded as the point
				// to continue from.
				for (int i = 0; i < mList.size(); i++) {
					if (i == mList.size() - 1) {
						beforeTopicId = mList.get(i).getId()  + "";
						beforeDateTime = mList.get(i).getCreatedDate();
					}
				}
				
				mJson = "{\"request\":{\"beforeTopicId\":\"" + beforeTopicId
						+ "\", \"beforeDateTime\":\"" + beforeDateTime + "\"}}";
				cardRun.run();
				
				mAnimation.start();
				mFooterImgView.setVisibility(View.VISIBLE);
				mFooterTextView.setText("加载中");
			}
			else if(mList.size()<pageSize*pageIndex) {
				mFooterTextView.setText("已经全部加载完毕");
				mFooterImgView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.back:
			onBackPressed();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Fetches the topic info and uses only the first result; an empty or missing result leaves the
	 * header blank, and errors are ignored.
	 */
	private Runnable topicInfoRun = new Runnable() {
		
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.sample.example/am-v30/api/getTopicCreativeInfo/"+mSpecialId,
					new ResultCallback<ResponseObject<List<BrainHoleEntity>>>() {
						@Override
						public void onError(Request request, Exception e) {
							
						}

						@Override
						public void onResponse(ResponseObject<List<BrainHoleEntity>> response) {
							if (response != null && response.getResponse() != null && response.getResponse().getResult() != null && !response.getResponse().getResult().isEmpty()) {
								mSpecialTitle = response.getResponse().getResult().get(0).getTitle();
								mSpecialContent = response.getResponse().getResult().get(0).getContent();
								// Newlines and existing breaks are removed, then each paragraph
								// end becomes a break and each paragraph opening becomes a span,
								// so after Html.fromHtml paragraphs are separated by line breaks
								// and the edges are trimmed.
								mSpecialContent = mSpecialContent.replace("\n", "");
								mSpecialContent = mSpecialContent.replace("<br/>", "");
								mSpecialContent = mSpecialContent.replace("</p>", "<br/>");
								mSpecialContent = mSpecialContent.replace("<p", "<span");
								mSpecialContent = Html.fromHtml(mSpecialContent).toString().trim();;
								mSpecialImageUrl = response.getResponse().getResult().get(0).getImgUrl();
								initData();
							}
						}
					});
		}
	};

	private Runnable cardRun = new Runnable() {

		@Override
		public void run() {
			// The path carries topic id, page, page size and the user's token, which is empty when
			// no user is logged in.
			OkHttpClientService.getAsyn("http://app.sample.example/am-v30/api/getCreativeTopic/"+mSpecialId+"/"+pageIndex+"/"+pageSize+"/"+ (MethodUtil.user != null?MethodUtil.user.getToken():""),
					new ResultCallback<ResponseObject<List<CardDetailEntity>>>() {
						@Override
						public void onError(Request request, Exception e) {
							if (isLoading)
								mHandler.sendEmptyMessageDelayed(STOP_REFRESH,1000);
							// Undoes the increment from onLoadMore, so the next scroll to the
							// bottom asks for the same page again.
							if (isLoadMore)
								pageIndex--;
							isLoading = false;
							isLoadMore = false;
						}

						@Override
						public void onResponse(ResponseObject<List<CardDetailEntity>> response) {
							// A first-page response replaces the list, while a load-more response
							// is appended.
							if(!isLoadMore)
								mList.clear();
							
							if (response != null && response.getResponse() != null && response.getResponse().getResult() != null) {
								for (int i = 0; i < response.getResponse().getResult().size(); i++) {
									mList.add(response.getResponse().getResult().get(i));
								}
								mAdapter.setList(mList);
								mAdapter.notifyDataSetChanged();
							}

							// The refresh indicator is closed one second after the response,
							// through mHandler.
							if (isLoading)
								mHandler.sendEmptyMessageDelayed(STOP_REFRESH,1000);
							isLoading = false;
							isLoadMore = false;
						}
					});
		}
	};

	/**
	 * Created on the main thread, so stopRefresh runs on the UI thread even though it is posted
	 * from network callbacks.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case STOP_REFRESH:
				mLoadingListView.stopRefresh();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer rows, so this fires when the footer row is the
		// last visible one.
		if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& view.getLastVisiblePosition() == view.getCount() -1) {
			onLoadMore();
		}
		
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Loads only while the list is empty, so coming back to the activity does not reload cards
		// that are already shown.
		if(mList.size()==0 && !isLoading && !isLoadMore) {
			isLoading = true;
			isLoadMore = false;
			mJson = "{\"request\":{\"beforeTopicId\":\"\", \"beforeDateTime\":\"\"}}";
			cardRun.run();
		}
	}

}
