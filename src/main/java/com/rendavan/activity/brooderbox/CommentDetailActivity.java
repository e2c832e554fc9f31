/*
 * Shows one top-level comment and its replies, fetched from a comment API, and opens a reply
 * screen for a logged-in user who is not frozen. onCreate reads the topic and comment fields from
 * the intent, builds the list (pull-to-refresh header, top-comment header and loading footer) and
 * then runs mCommentDetailRun. Its callback replaces mCommentEntity and mReplyList, fills the
 * header through initData and refreshes ReplyAdapter. mIsLoading and mIsMove are shared guards:
 * onRefresh and onLoadMore start a request only while both are false, and the callback clears
 * both. A RESULT_OK reply from CommentActivity stores the returned draft fields and reloads.
 */
package com.rendavan.activity.brooderbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.rendavan.activity.daily.AuthorDetailActivity;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.entity.CommentEntity;
import com.rendavan.entity.ReplyCommentEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.IntegralStatusUtil;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.HttpTextView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * 详细评论页面
 */
public class CommentDetailActivity extends Activity implements View.OnClickListener, PulltoRefreshListener, AbsListView.OnScrollListener {
	/**
	 * Set to this in initHeaderView and used by the adapter and click handlers to inflate rows and
	 * start activities.
	 */
	private Context mContext;
	/**
	 * mCommentId comes from the "commentId" extra (default 0) and forms part of the request path.
	 * mTopicId comes from "cardId" and is passed on to CommentActivity under the same key.
	 */
	private int mCommentId, mTopicId;
	// 分页数据
	private int mPageIndex = 1, mPageSize = 20;
	/**
	 * mIsLoading starts true, so no refresh or load-more can start before the first response.
	 * mIsMove marks a load-more request in flight that has already raised mPageIndex.
	 */
	private boolean mIsLoading = true, mIsMove;
	/**
	 * The whole list is replaced by each response rather than appended to.
	 */
	private List<CommentEntity> mReplyList = new ArrayList<CommentEntity>();
	private ReplyAdapter mReplyAdapter;
	private LoadingListView mReplyListView;
	private Scroller mScroller;
	private HeaderView mHeaderView;
	private View mFooterView, mCommentLayout;
	private ImageView mFooterImgView, mAvatarView;
	/**
	 * Frame animation from the footer icon, started when a load-more request begins.
	 */
	private AnimationDrawable mAnimation;

	// 顶楼评论View
	private View mHeaderCommentView;
	private TextView mFooterTextView, mLvText, mTimeView, mNameView;
	private HttpTextView mContentView;
	private ImageView mVipView;
	private View mFooterHeaderView;
	private LinearLayout mCommentImgLayout;
	/**
	 * Stays null until the first successful response. onClick checks it before opening the reply
	 * screen from the header.
	 */
	private CommentEntity mCommentEntity;
	// 评论图片大小
	private int mDetailImgW;
	// 回复需要新闻中转参数
	private String mOldComment, mTopicPicPath, mTopicTitle, mTopicName,
			mLv;
	/**
	 * mOldComment and mSendTime default to null and 0. They are filled from the "comment" and
	 * "send_time" extras of a RESULT_OK reply result and put into the next CommentActivity intent.
	 */
	private long mSendTime;

	/**
	 * Builds the URL from mCommentId, mPageIndex and mPageSize at the moment run() is called, so
	 * raising mPageIndex first requests the next page. For example, comment 57, page 2 and size 20
	 * give a path ending in /57/2/20.
	 */
	private Runnable mCommentDetailRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn(
					"http://app.comments-api.example/am-v30/api/GetMoreComment_v2/" + mCommentId + "/"
							+ mPageIndex + "/" + mPageSize,
					new ResultCallback<ResponseObject<ReplyCommentEntity>>() {
						@Override
						public void onError(Request request, Exception e) {
							// Steps the page index back so the failed page is requested again, when
							// load more raised it (mIsMove); refresh does not raise it.
							if (mIsMove) {
								mPageIndex--;
							}
							// Message 2 makes the handler stop the list's refresh header after one
							// second. Both the error path and the success path send it.
							handler.sendEmptyMessageDelayed(2, 1000);
							mIsLoading = false;
							mIsMove = false;
						}

						@Override
						public void onResponse(
								ResponseObject<ReplyCommentEntity> response) {
							// If any level of the response is missing, the header and the list
							// keep their previous contents, but the end check and flag reset below
							// still run.
							if (response != null
									&& response.getResponse() != null
									&& response.getResponse().getResult() != null) {
								mCommentEntity = response.getResponse()
										.getResult().getTopicComment();
								mReplyList = response.getResponse().getResult()
										.getReplyList();
								initData();
								mReplyAdapter.notifyDataSetChanged();
							}
							// Fewer items than mPageIndex * mPageSize means the last page came
							// back short. For example, page 2 of 20 with 35 items is below 40, so
							// the end is shown. The index stays at 2: each page carries all the
							// replies before it, so a refresh or a new reply reloads all 35.
							if (mReplyList.size() < mPageIndex * mPageSize) {
								mFooterHeaderView.setVisibility(View.VISIBLE);
								mFooterTextView.setText("已经全部加载完毕");
								mFooterImgView.setVisibility(View.GONE);
							}
							handler.sendEmptyMessageDelayed(2, 1000);
							// Clearing both flags re-enables onRefresh and onLoadMore. mIsLoading
							// starts true, so both stay blocked until the first response or failure.
							mIsLoading = false;
							// 重置移动状态
							mIsMove = false;
						}
					});
		}
	};

	// 停止刷新
	private Handler handler = new Handler() {
		// Only what == 2 is handled; any other message is ignored.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				mReplyListView.stopRefresh();
				break;
			}
		}
	};

	/**
	 * initHeaderView must run before initView, because initView reads mLv for the level badge. The
	 * anonymous Runnable is run directly, so the first request starts from onCreate on the calling
	 * thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_detail_layout);
		initHeaderView();
		initView();
		// 进入立即加载数据
		new Runnable() {
			@Override
			public void run() {
				mCommentDetailRun.run();
			}
		}.run();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// Both headers and the footer are added before setAdapter, which ListView on older Android
		// versions requires. Because the refresh header is added first, it sits above the
		// top-comment header.
		mReplyListView = (LoadingListView) findViewById(R.id.comment_reply_list);
		// 取消即表项之间的分割线
		mReplyListView.setDividerHeight(0);
		addHeaderView();
		addFooterView();
		// 初始化头部数据
		mHeaderCommentView = LayoutInflater.from(CommentDetailActivity.this)
				.inflate(R.layout.comment_detail_header_layout, null);
		mReplyListView.addHeaderView(mHeaderCommentView);
		mReplyAdapter = new ReplyAdapter();
		mReplyListView.setAdapter(mReplyAdapter);
		// The activity is its own scroll listener; onScrollStateChanged is what starts load-more.
		mReplyListView.setOnScrollListener(this);

		mAvatarView = (ImageView) mHeaderCommentView
				.findViewById(R.id.comments_avatar);
		mTimeView = (TextView) mHeaderCommentView
				.findViewById(R.id.comments_time);
		mNameView = (TextView) mHeaderCommentView
				.findViewById(R.id.comments_name);
		mContentView = (HttpTextView) mHeaderCommentView
				.findViewById(R.id.comments_context);
		mCommentImgLayout = (LinearLayout) mHeaderCommentView
				.findViewById(R.id.image_layout);
		mLvText = (TextView) mHeaderCommentView.findViewById(R.id.lv_num_text);
		mVipView = (ImageView) findViewById(R.id.vip_img);
		mCommentLayout = mHeaderCommentView.findViewById(R.id.comment_layout);
		// A tap on the top comment's row goes to onClick and opens the reply screen.
		mCommentLayout.setOnClickListener(this);

		// The level badge comes from the "lv" extra, not from the loaded comment, and is set only
		// once here.
		mLvText.setBackgroundResource(IntegralStatusUtil.getLvDrawable(mLv));
		mLvText.setText("" + IntegralStatusUtil.getLvNum(mLv));
	}

	/**
	 * 初始化头
	 */
	private void initHeaderView() {
		// Without extras, mCommentId stays 0 and the topic fields stay null.
		if (getIntent().getExtras() != null) {
			// 获取回复评论相关信息
			mCommentId = getIntent().getIntExtra("commentId", 0);

			mTopicId = getIntent().getExtras().getInt("cardId");
			mTopicTitle = getIntent().getExtras().getString("title");
			mTopicPicPath = getIntent().getExtras().getString("picPath");
			mTopicName = getIntent().getExtras().getString("name");
			mLv = getIntent().getExtras().getString("lv");
		}
		mContext = this;

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The image width is 60% of the screen width after the padding. For example, with a width
		// of 1080 px and padding of 40 px, (1080 - 40) * 0.6 gives 624.
		mDetailImgW = (int) ((metric.widthPixels - (int) mContext
				.getResources().getDimension(R.dimen.comment_img_padding)) * 0.6);

		TextView headerName = (TextView) findViewById(R.id.rendavan_header_name);
		findViewById(R.id.function_layout).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		headerName.setText("详细内容");
	}

	/**
	 * 添加刷新头
	 */
	private void addHeaderView() {
		// The list receives this HeaderView and Scroller, and setListener(this) lets it call
		// onRefresh and onLoadMore.
		mHeaderView = new HeaderView(CommentDetailActivity.this);
		mScroller = new Scroller(CommentDetailActivity.this,
				new DecelerateInterpolator());

		mReplyListView.addHeaderView(mHeaderView);
		mReplyListView.setmScroller(mScroller);
		mReplyListView.setmHeaderView(mHeaderView);
		mReplyListView.setListener(this);
	}

	/**
	 * 添加加载完毕视图
	 */
	private void addFooterView() {
		// 添加加载更多
		mFooterView = LayoutInflater.from(CommentDetailActivity.this).inflate(
				R.layout.footer_header, null);
		// 获取底部图片
		mFooterImgView = (ImageView) mFooterView.findViewById(R.id.pull_icon);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_text);
		// The cast just below succeeds only if rf_anim is an animation-list drawable.
		mFooterImgView.setImageResource(R.drawable.rf_anim);
		// 获取动画
		mAnimation = (AnimationDrawable) mFooterImgView.getDrawable();
		// The inner content of the footer, which onLoadMore and the end-of-list branch make
		// visible.
		mFooterHeaderView = mFooterView.findViewById(R.id.header_content);
		mReplyListView.addFooterView(mFooterView);
	}

	/**
	 * 初始化详细主评论数据
	 */
	private void initData() {
		// Runs on every successful response, so each header view is set again rather than only
		// once.
		MethodUtil.setImgBitmap(mAvatarView, mCommentEntity
				.getUser().getAvatar(), R.drawable.user_test);
		mTimeView.setText(mCommentEntity.getCreatedDate());
		mNameView.setText(mCommentEntity.getUser().getNickName());
		String content = mCommentEntity.getContent();
		if (content != null) {
			mContentView.setVisibility(View.VISIBLE);

			// 替换回车符号
			content = content.replace("\n", "<br/>").replace("</p><p>",
					"<br/>");
			content = ParseEmojiMsgUtil.convertToMsg(content, mContext);
			SpannableString spannableString = ParseEmojiMsgUtil
					.getExpressionString(mContext,
							Html.fromHtml(content).toString(), "", "",
							R.color.orange);
			mContentView.setUrlText(spannableString, true);
		} else {
			mContentView.setVisibility(View.GONE);
			mContentView.setUrlText("", true);
		}
		// The VIP mark is hidden when the user's special mark is empty or "0"; any other value
		// shows it.
		if (TextUtils.isEmpty(mCommentEntity.getUser()
				.getSpecialMark())
				|| "0".equals(mCommentEntity.getUser()
				.getSpecialMark())) {
			mVipView.setVisibility(View.GONE);
		} else {
			mVipView.setVisibility(View.VISIBLE);
		}
		mContentView.setOnClickListener(this);
		mNameView.setOnClickListener(this);
		mAvatarView.setOnClickListener(this);

		// 取出图片路径
		mCommentImgLayout.removeAllViews();
		if (mCommentEntity.getImage() != null) {
			ImageView img = new ImageView(this);
			img.setAdjustViewBounds(true);
			img.setMaxWidth(mDetailImgW);
			// The placeholder bitmap shows until ImageLoader replaces it with the downloaded
			// image.
			Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(
					this, R.drawable.show_none_img)).getBitmap();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			img.setLayoutParams(lp);
			img.setImageBitmap(b);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String imgUrl = mCommentEntity.getImage();
			final ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls.add(imgUrl);
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.show_none_img)
					.showImageOnFail(R.drawable.show_none_img)
					.cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			// 加载网络图片
			ImageLoader.getInstance().displayImage(imgUrl, img, options);
			// Tag 0 is the index into imageUrls, which holds one URL. ImagePagerActivity opens at
			// that index.
			img.setTag(0);
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext,
							ImagePagerActivity.class);
					intent.putExtra("image_urls", imageUrls);
					intent.putExtra("image_index", ((Integer) arg0.getTag()).intValue());
					mContext.startActivity(intent);
					// 设置Activity切换动画
					((Activity) mContext).overridePendingTransition(
							R.anim.img_out, R.anim.img_in);
				}
			});
			mCommentImgLayout.addView(img);
			// A tap on the image layout itself also reaches onClick's reply case.
			mCommentImgLayout.setOnClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {
		// The three reply targets share one path. With no user it opens login. A frozen user, or a
		// top comment that is not loaded yet, gets nothing. Otherwise CommentActivity starts with
		// request code 1, and onActivityResult handles its result.
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.comment_layout:
		case R.id.comments_context:
		case R.id.image_layout:
			if (MethodUtil.user == null) {
				Intent intent = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(intent);
			} else {
				// 如果被禁言,不让转向评论页面
				if (MethodUtil.user != null
						&& MethodUtil.isFreeze()) {
					break;
				}
				// 主评论未加载时无可回复
				if (mCommentEntity == null) {
					break;
				}
				Intent intent = new Intent(mContext, CommentActivity.class);
				intent.putExtra("cardId", mTopicId);
				intent.putExtra("replyUserId", mCommentEntity
						.getUser().getId());
				intent.putExtra("replyCommentId", mCommentEntity.getId());
				intent.putExtra("picPath", mTopicPicPath);
				intent.putExtra("title", mTopicTitle);
				intent.putExtra("name", mTopicName);
				intent.putExtra("comment", mOldComment);
				intent.putExtra("send_time", mSendTime);
				((Activity) mContext).startActivityForResult(intent, 1);
			}
			break;
		// The avatar and the name open the author page of the top comment's user.
		case R.id.comments_avatar:
		case R.id.comments_name:
			Intent intent = new Intent(mContext,
					AuthorDetailActivity.class);
			intent.putExtra("userId", mCommentEntity.getUser().getId());
			mContext.startActivity(intent);
			break;
		}
	}

	/**
	 * A refresh refetches the current mPageIndex without resetting it.
	 */
	@Override
	public void onRefresh() {
		// 请求数据
		if (!mIsLoading && !mIsMove) {
			mIsLoading = true;
			mCommentDetailRun.run();
		}
	}

	@Override
	public void onLoadMore() {
		// 在执行刷新动作的时候，不进行加载更多操作
		if (mIsLoading || mIsMove) {
			return;
		}
		// A full list, exactly mPageSize * mPageIndex long, means another page may exist. For
		// example, 40 replies at page 2 request page 3. mIsMove is set so onError can step the
		// index back.
		mFooterHeaderView.setVisibility(View.VISIBLE);
		// 在停止刷新的时候，判断是否有加载更多操作
		if (mReplyList != null
				&& mReplyList.size() == mPageSize * mPageIndex) {

			mIsMove = true;
			mPageIndex++;
			mCommentDetailRun.run();
			mAnimation.start();
			mFooterImgView.setVisibility(View.VISIBLE);
			mFooterTextView.setText("加载中");
		} else if (mReplyList == null
				|| mReplyList.size() < mPageSize * mPageIndex) {
			mFooterTextView.setText("已经全部加载完毕");
			mFooterImgView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads mReplyList directly, so the callback's reassignment followed by notifyDataSetChanged
	 * is what updates the rows.
	 */
	private class ReplyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mReplyList == null ? 0 : mReplyList.size();
		}

		@Override
		public Object getItem(int position) {
			return mReplyList == null ? null : mReplyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommentEntity replyUser;
			HttpTextView relayTextView;
			// Keeps the reply HttpTextView as the row's tag so a recycled row skips findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.relay_layout, null);
				relayTextView = (HttpTextView) convertView
						.findViewById(R.id.reply_text);
				convertView.setTag(relayTextView);
			} else {
				relayTextView = (HttpTextView) convertView.getTag();
			}
			replyUser = mReplyList.get(position);
			// 获取内容
			String content = replyUser.getContent() == null ? "" : replyUser.getContent();
			String date = MethodUtil.getPostTime(replyUser
					.getCreatedDate());

			// 替换回车符号
			content = content.replace("\n", "<br/>").replace("</p><p>",
					"<br/>");
			content = ParseEmojiMsgUtil.convertToMsg(content, mContext);
			// Four non-breaking spaces and the formatted post time are appended to the HTML, so
			// the date follows the text after conversion.
			content += "&nbsp;&nbsp;&nbsp;&nbsp;" + date;

			String replayUserName = "";
			// "@name" is added only when the reply target differs from the author; a reply to
			// oneself shows no target.
			if (replyUser.getReplyUser() != null
					&& replyUser.getReplyUser().getId() != replyUser
					.getUser().getId()) {
				replayUserName = "@"
						+ replyUser.getReplyUser().getNickName();
			}
			// The row text is "author : @target", a carriage return, then the body. For example,
			// Ann replying to Bo gives "Ann : @Bo\r" plus the body. The same prefix, the date and
			// R.color.orange are passed along for styling.
			SpannableString spannableString = ParseEmojiMsgUtil
					.getExpressionString(mContext, replyUser
							.getUser().getNickName()
							+ " : "
							+ replayUserName
							+ "\r"
							+ Html.fromHtml(content).toString(), replyUser
							.getUser().getNickName()
							+ " : " + replayUserName, date, R.color.orange);
			relayTextView.setCommentUrlText(spannableString, replyUser
							.getUser().getNickName()
							+ " : " + replayUserName, date, R.color.orange);
			// A new listener is set on each getView, so it captures this row's replyUser. Unlike
			// the header path, it also sends "replyCommentName".
			relayTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MethodUtil.user == null) {
						Intent intent = new Intent(mContext,
								LoginActivity.class);
						mContext.startActivity(intent);
					} else {
						// 如果被禁言,不让转向评论页面
						if (MethodUtil.user != null
								&& MethodUtil.isFreeze()) {
							return;
						}
						Intent intent = new Intent(mContext,
								CommentActivity.class);
						intent.putExtra("cardId", mTopicId);
						intent.putExtra("replyUserId", replyUser
								.getUser().getId());
						intent.putExtra("replyCommentId", replyUser.getId());
						intent.putExtra("picPath", mTopicPicPath);
						intent.putExtra("title", mTopicTitle);
						intent.putExtra("name", mTopicName);
						intent.putExtra("replyCommentName", replyUser
								.getUser().getNickName());
						intent.putExtra("comment", mOldComment);
						intent.putExtra("send_time", mSendTime);
						((Activity) mContext).startActivityForResult(
								intent, 1);
					}
				}
			});

			return convertView;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// ListView's count includes the headers and the footer, so load-more starts when scrolling
		// stops with the footer, the last item, in view.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == (view.getCount() - 1)) {
			onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Only a RESULT_OK result for request code 1 is handled. The draft fields are stored when
	 * extras exist, and the reload runs either way.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 if(resultCode==RESULT_OK){
		        switch (requestCode) {
		            case 1:
		            	if (data.getExtras() != null) {
		            		mOldComment = data.getStringExtra("comment");
		            		mSendTime = data.getLongExtra("send_time", 0);
		            	}
		            	// Calls mCommentDetailRun directly, bypassing the guards in onRefresh, so
		            	// the reply just posted shows up.
		            	new Runnable() {
		    				
		    				@Override
		    				public void run() {
		    					mCommentDetailRun.run();
		    				}
		    			}.run();
		                 break;
		        }
		    }
	}
	
}
